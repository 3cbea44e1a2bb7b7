package solrafen.frameworks.concurrent;

import java.util.concurrent.TimeUnit;

/**
 * Resumable runnables are providing additional configuration options for re-running tasks.
 * 
 * 
 */
public interface ResumableRunnable extends Runnable {

	/**
	 * A flag to indicate that a resumable can be resumed in case somebody supports resuming these kind of tasks.
	 * 
	 * @return <code>true</code> if resuming is allowed.
	 */
	boolean needRunResume();

	/**
	 * Get the delay that should be waited before running the resumable again.
	 * 
	 * @param pTarget
	 *            the target time unit where the result of the delay should be returned (in the given time unit)
	 * @return the delay for a resumable in the given time unit.
	 */
	long getRunResumeDelay(TimeUnit pTarget);

	/**
	 * Resumes the current resumable once again.
	 */
	void runResume();
}
