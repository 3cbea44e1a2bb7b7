/*
 * Callbacks for a job's start, normal finish, error and termination.
 */
package solrafen.frameworks.job;

public interface JobListener<V>
{
	void jobStarted(AsJob<V> pJob);
	
	void jobFinished(AsJob<V> pJob, boolean pCompleted);
	
	void jobError(AsJob<V> pJob);

	void jobTerminated(AsJob<V> pJob);
}
