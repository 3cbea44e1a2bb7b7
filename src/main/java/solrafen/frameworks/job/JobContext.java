package solrafen.frameworks.job;

/**
 * Context for the thread executing the job. The context is to
 * be used by the job only, it should not expose any methods that
 * allow for modifying its state from other threads.
 *
 */
public interface JobContext
{
	/**
	 * Tells whether this job was aborted (and should immediately
	 * cease all activity).
	 * @return true if the job should be aborted, false otherwise
	 */
	boolean isAborted();

	/*
	 * Abort the associated job
	 */
	void abort();
}
