package solrafen.frameworks.job;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Interface for a Fasp transfer job that <b>may</b> be executed in 
 * a separate thread using the Fasp thread service, and provide feedback
 * to a calling program by a polling or callback mechanism.
 *
 *
 * @param <V> the type of the transfer operation's result
 */
public interface AsJob<V> extends Runnable
{
	/**
	 * Cancel this job.
	 * @throws UnsupportedOperationException if cancel cannot be called
	 * for this job
	 */
	void cancel() throws UnsupportedOperationException;

	/**
	 * Tells whether this job was cancelled before it completed
	 * normally.
	 * @return true if this job was cancelled, false otherwise
	 */
	boolean isCancelled();

	/**
	 * Tells whether this job is completed. Completion may be due to
	 * normal termination, an exception, or cancellation;
	 * in all of these cases, this method will return true.
	 * @return true if this job is completed
	 */
	boolean isDone();
	
	/**
	 * Tells whether this job entered the handler's 
	 * run() method.
	 * @return true if the job has started
	 */
	boolean hasStarted();
	
	/**
	 * Returns the creation time as returned by
	 * <code>System.currentTimeMillis</code>.
	 */
	long getCreationTime();
	
	/**
	 * Returns the start time as returned by
	 * <code>System.currentTimeMillis</code>.
	 */
	long getStartTime();
	
	/**
	 * Returns the end time as returned by
	 * <code>System.currentTimeMillis</code>.
	 */
	long getEndTime();
	
	/**
	 * Adds a JobListener.
	 * @param pListener
	 */
	void addJobListener(final JobListener<V> pListener);
	
	/**
	 * Removes a JobListener.
	 * @param pListener
	 */
	void removeJobListener(final JobListener<V> pListener);
	
	/**
	 * Returns the number of attempts made to execute the job.
	 * @return the number of attempts made to execute the job
	 */
	int getAttemptCount();

	/**
	 * Returns the result of the asynchronous operation.
	 * @return the result of the asynchronous operation
	 */
	V getResult();

	/**
	 * Returns the Throwable corresponding to an error
	 * that was thrown from the asynchronous operation,
	 * or null if no such error was thrown. 
	 */
	Throwable getError();

	/**
	 * Convenience method for getting the future of this job and getting the job 
	 * on which cancel or the exception could have occurred.
	 */
	AsJob<V> getFutureThis() throws InterruptedException, ExecutionException;

	/**
	 * Returns the job's future. The future will not be available
	 * until the executor service has set it, which may be a long
	 * time after the job entered the run() method.
	 * @return the job's future
	 */
	Future<AsJob<V>> getFuture() throws InterruptedException;

	/**
	 * Special exception thrown when an error occurred because the job was cancelled.
	 *
	 */
	public static class CanceledException extends RuntimeException
	{
		/**
		 * Used when an operation fails because its job was cancelled. It is unchecked, so it can
		 * pass through run() and other code that declares no checked exceptions.
		 */
		public CanceledException()
		{
			super();
		}

		/**
		 * pMsg becomes the exception message.
		 */
		public CanceledException(String pMsg)
		{
			super(pMsg);
		}
	}
}
