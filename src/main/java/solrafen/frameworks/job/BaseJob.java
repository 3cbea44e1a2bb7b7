package solrafen.frameworks.job;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * An generic Fasp job that must be executed using the Fasp 
 * thread pool service.
 * 
 * @param <V> the type of the processing operation's result
 */
public abstract class BaseJob<V> implements AsJob<V>
{
	private static final Logger sLog = LoggerFactory.getLogger(BaseJob.class);

	/**
	 * This is set only in run()'s finally block. cancel() never sets it, so a job cancelled before
	 * running stays not done until run() is invoked.
	 */
	private volatile boolean mDone = false;

	/**
	 * This is set when run() gets past its first cancel check, before any start time exists.
	 * cancel() uses it to decide whether it must notify and clear listeners itself. hasStarted()
	 * instead relies on mStartTime.
	 */
	private volatile boolean mHasStarted = false;

	/**
	 * Whether the job was cancelled.
	 */
	protected volatile boolean mCancelled = false;

	/**
	 * Latest error when job is retried.
	 */
	private volatile Throwable mPreviousError;
	
	/**
	 * The error thrown during the operation.
	 */
	protected volatile Throwable mError;

	private final List<JobListener<V>> mListeners;

	/**
	 * Retry handler on job failure.
	 */
	private JobRetryHandler mRetryHandler;

	/**
	 * Context of the running job, cleared when the run ends.
	 */
	private volatile JobContext mJobContext;

	/**
     * Job's thread name. Can be null.
     */
    private String mThreadName;

	/**
     * Job's session id.
     */
    private String mMdcSessionId;

	/**
	 * Number of attempts made to execute the job.
	 */
	private volatile int mAttemptCount;

	/**
	 * A start or end time of -1 means not yet recorded.
	 */
	private volatile long mCreationTime;//Initialized in constructor.
	private volatile long mStartTime = -1;
	private volatile long mEndTime = -1;

	/**
	 * The job's future.
	 */
	private volatile Future<AsJob<V>> mFuture;
	/**
	 * getFuture() callers wait on mNoFuture until setFuture() stores a non-null future.
	 */
	private Lock mFutureLock;
	private Condition mNoFuture;

	protected BaseJob()
	{
		mCreationTime = System.currentTimeMillis();
		// A synchronized list allows adds and removes from other threads while run() notifies from
		// a snapshot.
		mListeners = Collections.synchronizedList(new ArrayList<JobListener<V>>());
		initFuture();
	}

	/**
     * Gets job's thread name. can be null.
     * @return job's thread name.
     */
    public String getThreadName()
	{
		return mThreadName;
	}

    /**
     * Sets job's thread name. can be null.
     * @param pThreadName Thread name for the job. can be null.
     */
    public void setThreadName(String pThreadName)
	{
    	// A blank or whitespace-only name is stored as null, and run() then leaves the thread name
    	// unchanged.
    	if (pThreadName != null)
    	{
    		pThreadName = pThreadName.trim();
    		if (pThreadName.length() == 0) pThreadName = null;
    	}
		mThreadName = pThreadName;
	}

    /**
     * Gets job's session id. can be null.
     * @return job's session id.
     */
    public String getMdcSessionId()
	{
		return mMdcSessionId;
	}

    /**
     * Sets job's session id. can be null.
     * @param pMdcSessionId SessionId for the job. can be null.
     */
    public void setMdcSessionId(String pMdcSessionId)
	{
    	// Same rule as the thread name: "  " becomes null, and then no MDC entry is added.
    	if (pMdcSessionId != null)
    	{
    		pMdcSessionId = pMdcSessionId.trim();
    		if (pMdcSessionId.length() == 0) pMdcSessionId = null;
    	}
		mMdcSessionId = pMdcSessionId;
	}

	JobRetryHandler getRetryHandler()
	{
		return mRetryHandler;
	}

	/**
	 * The handler can be set only once. Setting the same one again does nothing, and a different
	 * one throws. If it is never set, it becomes NO_RETRY when run() starts.
	 */
	public void setRetryHandler(JobRetryHandler pRetryHandler)
	{
		if (mRetryHandler == pRetryHandler) return;
		if (mRetryHandler != null) throw new IllegalArgumentException(
				"For job: " + this + ", " +
				"Retry handler already set to: " + mRetryHandler);
		mRetryHandler = pRetryHandler;
	}

	public boolean isDone()
	{
		return mDone;
	}

	/**
	 * The flag is set first so the retry loop sees it. The running context is aborted, and the
	 * executor's future is cancelled with interrupt. It is then replaced by a done future so
	 * getFuture() waiters wake up.
	 */
	public void cancel()
	{
		if (isDone()) return;
		mCancelled = true;
		if (mJobContext != null) mJobContext.abort();
		mFutureLock.lock();
		try
		{
			if (mFuture != null) mFuture.cancel(true);
			doneFuture(mCancelled);
		} finally
		{
			mFutureLock.unlock();
		}
		// If run() has not yet begun, its finally block may never run, so listeners are told of
		// termination and cleared here. A later run() then returns early and notifies nobody.
		if (!mHasStarted)
		{
			finalized();
			mListeners.clear();
		}
	}

	/**
	 * Tells whether this job entered the handler's 
	 * run() method.
	 * @return true if the job has started
	 */
	public final boolean hasStarted()
	{
		// This is true only after started() records a start time. mHasStarted alone is not enough.
		return mStartTime > 0;
	}
	
	public final boolean hasCompleted()
	{
		// A job counts as completed only if it is done, not cancelled and without an error.
		return isDone() && !isCancelled() && (getError() == null);
	}
	
	public boolean isCancelled()
	{
		return mCancelled;
	}

	/**
	 * Initializes the context to be used when the job
	 * transfer is started, and returns it.
	 * <p>
	 * Called once before runImpl() is invoked
	 * for the first time, and sets the context.
	 * The default returns null.
	 *     
	 * @return the job's context 
	 */
	protected JobContext initializeContext()
	{
		return null;
	}

	/**
	 * Removes the context used by the job.
	 * <p>
	 * Called after the last attempt of runImpl() returns or
	 * throws an exception.
	 * The default removes the context (sets it to null).
	 */
	protected void removeContext()
	{
		mJobContext = null;
	}

	public void addJobListener(JobListener<V> pListener)
	{
		mListeners.add(pListener);
	}

	public void removeJobListener(JobListener<V> pListener)
	{
		mListeners.remove(pListener);
	}

	/**
	 * Each call gives a new adapter, and every one runs this same job.
	 */
	public Callable<V> asCallable()
	{
		return new InnerCallable();
	}

	/**
	 * The runStart() method is invoked at the beginning of the
	 * {@code run()} method. 
	 * <p>
	 * The default implementation does nothing.
	 */
	protected void runStart()
	{
	}

	/**
	 * The runEnd() method is invoked at the end of the
	 * {@code run()} method. 
	 * <p>
	 * The default implementation does nothing.
	 */
	protected void runEnd()
	{
	}

	/**
	 * Runs the whole job: it sets up the thread name and MDC, makes attempts through the retry
	 * handler, notifies listeners, and always publishes a done future and restores the thread
	 * state.
	 */
	public final void run()
	{
		// Manage job's thread name and mdc values.
		String threadName = null;
		if (mThreadName != null)
		{
			threadName = Thread.currentThread().getName();
			Thread.currentThread().setName(mThreadName);
		}
		if (mMdcSessionId != null)
		{
			MDC.put("sessionid", mMdcSessionId);
		}
		runStart();

		// Any error from an earlier run is moved to mPreviousError.
		resetError();
		boolean hasCompleted = false;
		try
		{

			// Cancel is checked before and after mHasStarted is set, which covers a cancel()
			// arriving in between. An early return still goes through finally, so the job is
			// marked done and its future completed.
			if (mCancelled) return;
			
			mHasStarted = true;

			// May have been cancelled while not started.
			if (mCancelled) return;

			boolean retrying = true;
			mAttemptCount = 0;
			initializeTransfer();

			// This runs after initializeTransfer(), so retryRequest() below never meets a null
			// handler.
			checkRetryHandler();
			
			if (!mCancelled)
			{
				started();
				try
				{
					// One context serves every retry attempt and is removed in the finally block,
					// even when an attempt throws.
					mJobContext = initializeContext();
	
					while (retrying && !mCancelled)
					{
						mAttemptCount++;
						
						try
						{
							if (sLog.isDebugEnabled())
							{
								if (mAttemptCount == 1)
								{
									sLog.debug("Starting job: " + this);
								}
								else if (sLog.isTraceEnabled())
								{
									sLog.trace("Retrying job: " + this);
								}
							}
							runImpl();
							retrying = false;
							hasCompleted = true;
						}
						catch (Throwable t)
						{
							// The handler sees the attempt count, starting at 1. A cancelled job
							// is never retried.
							if (!isCancelled() && mRetryHandler.retryRequest(t, mAttemptCount))
							{
								if (sLog.isDebugEnabled())
								{
									sLog.debug("Exception of class "+t.getClass().getName()
											+ " caught when executing transfer job: " + t.getMessage());
								}
								if (sLog.isTraceEnabled())
								{
									sLog.trace(t.getMessage(), t);
								}
								// If cancellation arrived during retryRequest(), the loop exits
								// without an error, and the run ends cancelled with hasCompleted
								// false.
								if (!mCancelled)
								{
									sLog.info("Will retry job: "+ this
											+ " because of <" + t.getMessage()
											+ ">, exec count: " + mAttemptCount
											+ ", millis from job start: " + (System.currentTimeMillis() - getStartTime()));
									// reset the error set by runImpl()
									willRetry();
								} 
								else
								{
									sLog.info("Job cancelled - Won't retry job: "
											+ this + " after <" + t.getMessage()
											+ ">, exec count: " + mAttemptCount
											+ ", millis from job start: " + (System.currentTimeMillis() - getStartTime()));
								}
							}
							else
							{
								// keep the error
								setError(t);
								if (isCancelled())
								{
									if (sLog.isDebugEnabled())
									{
										sLog.debug("Received error for cancelled job: <" + this + "> error: " + t.getMessage(), t);
									}
									else if (sLog.isInfoEnabled())
									{
										sLog.info("Received error for cancelled job: <" + this + "> error: " + t.getMessage());
									}
								}
								else if (sLog.isDebugEnabled())
								{
									sLog.debug("Error for <" + this + ">: " + t.getMessage(), t);
								}
								else if (sLog.isWarnEnabled())
								{
									sLog.warn("Error for <" + this + ">: " + t);
								}
								// The outer catch records the error again and calls error().
								// finished() then skips its listeners because mError is set.
								throw t;
							}
						}
					}
				}
				finally
				{
					// Remove the job's context (always).
					removeContext();
				}
			}
		}
		catch (Throwable pThrowable)
		{
			setError(pThrowable);
			error();
		}
		finally
		{
			// The done flag comes first so listeners see isDone() as true. finished() fires only
			// if the job started. The done future replaces the executor's future, and listeners
			// are cleared after finalized() so none is called again.
			mDone = true;
			if (sLog.isTraceEnabled()) sLog.trace("Ending job: " + this + ", started: " + mHasStarted
					+ ", completed: " + hasCompleted + ", with attempts: " + mAttemptCount);
			if (mHasStarted)
			{
				finished(hasCompleted);
			}
			doneFuture(mCancelled);
			finalized();
			// Clear the listeners.
			mListeners.clear();
			
			// Restore thread name and mdc.
			runEnd();
			if (threadName != null)
			{
				Thread.currentThread().setName(threadName);
			}
			if (mMdcSessionId != null)
			{
				MDC.remove("sessionid");
			}
		}
	}

	/**
	 * Called once before the listeners are notified of the start
	 * and before the first attempt.
	 * <p>
	 * The default implementation does nothing.
	 * 
	 * @throws Exception
	 */
	protected void initializeTransfer() throws Exception
	{
	}

	/**
	 * Called when the job will be retried.
	 * Reset the error flag.
	 */
	protected void willRetry()
	{
		resetError();
	}

	private void checkRetryHandler()
	{
		if (mRetryHandler == null)
		{
			mRetryHandler = JobRetryHandler.NO_RETRY;
		}
	}
	
	protected abstract void runImpl() throws Throwable;

	@SuppressWarnings("unchecked")
	private JobListener<V>[] getListeners()
	{
		// The copy is taken under the list's own lock, so listeners may add or remove themselves
		// during callbacks.
		JobListener[] result;
		synchronized (mListeners)
		{
			result = mListeners.toArray(new JobListener[mListeners.size()]);
		}
		return result;
	}

	/**
	 * Notifies all job's listeners that the job has been started.
	 */
	protected void started()
	{
		// The start time is recorded before listeners are notified, so hasStarted() is already
		// true inside jobStarted().
		setStartTime(System.currentTimeMillis());
		JobListener<V>[] listeners = getListeners();
		for (JobListener<V> listener : listeners)
		{
			try
			{
				listener.jobStarted(this);
			}
			catch (Throwable t)
			{
				// A failing listener is only logged, so other listeners and the job itself go on.
				sLog.error("Error invoking JobListener.started: " + t + ", for job: " + this, t);
			}
		}
	}

	/**
	 * Notifies all job's listeners that the job has been finished because completed or canceled.
	 * Listeners are not notified when the job ended with an error.
	 * @param pCompleted Flag telling if download completely finished
	 */
	protected void finished(boolean pCompleted)
	{
		// The end time is recorded even when listeners are skipped because of an error.
		setEndTime(System.currentTimeMillis());
    	// If there's an error, listeners are notified by error() instead.
    	if (mError == null)
		{
			JobListener<V>[] listeners = getListeners();
			for (JobListener<V> listener : listeners)
			{
				try
				{
					listener.jobFinished(this, pCompleted);
				}
				catch (Throwable t)
				{
					sLog.error("Error invoking JobListener.finished: " + t + ", for job: " + this, t);
				}
			}
		}
	}

	/**
	 * Notifies all job's listeners that the job finished with an error.
	 */
	protected void error()
	{
		JobListener<V>[] listeners = getListeners();
		for (JobListener<V> listener : listeners)
		{
			try
			{
				listener.jobError(this);
			}
			catch (Throwable t)
			{
				sLog.error("Error invoking JobListener.error: " + t + ", for job: " + this, t);
			}
		}
	}

	/**
	 * Runs once from run()'s finally block, or from cancel() when the job never started.
	 */
	protected void finalized()
	{
		JobListener<V>[] listeners = getListeners();
		for (JobListener<V> listener : listeners)
		{
			try
			{
				listener.jobTerminated(this);
			}
			catch (Throwable t)
			{
				sLog.error("Error invoking JobListener.jobTerminated: " + t + ", for job: " + this, t);
			}
		}
	}

	/* Informations */

	/**
	 * Returns the creation time as returned by
	 * <code>System.currentTimeMillis</code>.
	 */
	@Override
    public long getCreationTime()
	{
		return mCreationTime;
	}
	
	/**
	 * Returns the start time as returned by
	 * <code>System.currentTimeMillis</code>.
	 */
	@Override
    public long getStartTime()
	{
		return mStartTime;
	}

	protected void setStartTime(long pStartTime)
	{
		mStartTime = pStartTime;
	}

	/**
	 * Returns the end time as returned by
	 * <code>System.currentTimeMillis</code>.
	 */
	@Override
    public long getEndTime()
	{
		return mEndTime;
	}

	protected void setEndTime(long pEndTime)
	{
		mEndTime = pEndTime;
	}

	/**
	 * Returns an exception that was thrown during the job operation and 
	 * wasn't resolved on any following retry. 
	 * @return the error or null if there was no error.
	 */
	@Override
    public Throwable getError()
	{
		return mError;
	}

	/**
	 * Returns the error preserved when the error was last reset.
	 * This method helps diagnostic.
	 * @return Throwable the previous error, or null.
	 */
	public Throwable getPreviousError()
	{
		return mPreviousError;
	}

	/**
	 * Returns the number of attempts made to execute the job.
	 * @return the number of attempts made to execute the job
	 */
	@Override
    public int getAttemptCount()
	{
		return mAttemptCount;
	}
	
	/**
	 * Resets the error, keeping it as the previous error.
	 */
	protected void resetError()
	{
		// Preserve the last error to know the reason of a failure when there may be
		// different exception (ex: receiver side failure after sender side failure)
		mPreviousError = mError;
		mError = null;
	}

	/**
	 * Sets an exception that was thrown during the job operation and, 
	 * wasn't resolved on any following retry. 
	 * @param pError the error or null if there is no error.
	 */
	protected void setError(Throwable pError)
	{
		mError = pError;
	}
	
	protected void toStringImpl(StringBuffer pBuf)
	{
		pBuf.append(", started [" + mStartTime)
			.append("], ended [" + mEndTime)
			.append("], done [" + mDone)
			.append("], cancelled [" + mCancelled)
			.append("], err [" + mError)
			.append("]");
	}

	protected String getDescription()
	{
		return getClass().getSimpleName();
	}
	
	public final String toString()
	{
		StringBuffer buf = new StringBuffer("job ");
		buf.append("[" + getDescription() + "]");
		toStringImpl(buf);
		return buf.toString();
	}

	/**
	 * Must be overridden when the job returns a result.
	 */
	public abstract V getResult();

	/* Future features */

	private void initFuture()
	{
		// The lock is fair. Waiters on mNoFuture are woken by setFuture().
		mFutureLock = new ReentrantLock(true);
		mNoFuture = mFutureLock.newCondition();
	}

	/**
	 * Called when operation ends or is cancelled
	 */
	private void doneFuture(boolean pCancelled)
	{
		// After the job ends, getFuture() gives a future whose get() returns this job at once,
		// without blocking.
		setFuture(new FutureDone(pCancelled));
	}

	/**
	 * Convenience method for getting the future of this job and getting the job 
	 * on which cancel or the exception could have occurred.
	 */
	public AsJob<V> getFutureThis() throws InterruptedException, ExecutionException
	{
		try
		{
			// If the executor's future was cancelled while waiting, this job is returned instead
			// of an exception.
			return getFuture().get();
		}
		catch (CancellationException e)
		{
			// Canceled when waiting.
			return this;
		}
	}

	/**
	 * Returns the job's future. The future will not be available
	 * until it has been set, which may be a long
	 * time after the job entered the run() method.
	 * <p>
	 * For getting the throwable, use directly <code>BaseJob#getError()</code>.
	 * @see #getFutureThis()
	 * @return the job's future
	 */
	public final Future<AsJob<V>> getFuture() throws InterruptedException
	{
		mFutureLock.lock();
		try
		{
			// The loop guards against spurious wakeups and blocks until a future is set by the
			// executor, completion or cancel. It never returns null.
			while (mFuture == null)
			{
				mNoFuture.await();
			}
			return mFuture;
		}
		finally
		{
			mFutureLock.unlock();
		}
	}

	/**
	 * Sets the job's future. The future will now be available
	 * through a call to {@link #getFuture()}, which will no longer block.
	 * It must not be called with <code>null</code>.
	 * @param pFuture the job's future
	 */
	final void setFuture(Future<AsJob<V>> pFuture)
	{
		// null is rejected because waiters would keep blocking on it.
		if (pFuture == null) throw new IllegalArgumentException("Null Future not allowed.");
		mFutureLock.lock();
		try
		{
			mFuture = pFuture;
			mNoFuture.signalAll();
		}
		finally
		{
			mFutureLock.unlock();
		}
	}

    /**
     * A simple implementation for a finished job.
     */
    class FutureDone implements Future<AsJob<V>>
    {
        private final boolean mCancelled;

        FutureDone(boolean pCancelled)
        {
            mCancelled = pCancelled;
        }

        /**
         * This has no effect since the future is already done.
         */
        @Override
        public boolean cancel(boolean pMayInterruptIfRunning)
        {
            // The future is already done, so this changes nothing and returns the stored flag.
            return mCancelled;
        }

        @Override
        public boolean isCancelled()
        {
            return mCancelled;
        }

        @Override
        public boolean isDone()
        {
            return true;
        }

        @Override
        public AsJob<V> get()
        {
            return BaseJob.this;
        }

        @Override
        public AsJob<V> get(long pTimeout, TimeUnit pUnit)
        {
            // The timeout is ignored because the result is already there.
            return get();
        }
    }

	//Adaptater to a Callable<V> interface.
	private class InnerCallable implements Callable<V>
	{
		public V call() throws Exception
		{
			// run() keeps errors instead of throwing them. Here an Exception is rethrown as is,
			// and any other Throwable is wrapped in ExecutionException.
			BaseJob.this.run();
			Throwable t = getError();
			if (t != null)
			{
				if (t instanceof Exception)
				{
					throw (Exception) t;
				}
				throw new ExecutionException(t);
			}
			return getResult();
		}
	}
	
	private static class WithCallable<V> extends BaseJob<V>
	{
		private final Callable<V> mCallable;
		private V mResult;
		
		/**
		 * A null pRetryHandler leaves the job with NO_RETRY once it runs.
		 */
		WithCallable(Callable<V> pCallable, JobRetryHandler pRetryHandler)
		{
			mCallable = pCallable;
			setRetryHandler(pRetryHandler);
		}

		@Override
		protected void runImpl() throws Exception
		{
			mResult = mCallable.call();
		}

		@Override
		public V getResult()
		{
			return mResult;
		}
	}
	
	/**
	 * Returns a job with the given Callable and JobRetryHandler.
	 * @param <V>        Return type of the method call
	 * @param pCallable  Callable to be wrapped in a job
	 * @return AsJob<V> job that when launched will run the callable
	 */
	public static <V> BaseJob<V> withCallable(Callable<V> pCallable, JobRetryHandler pRetryHandler)
	{
		return new WithCallable<V>(pCallable, pRetryHandler);
	}
	
	/**
	 * Returns a callable that runs a job wrapping the given callable.
	 * @param <V>
	 * @param pCallable
	 */
	public static <V> Callable<V> asCallable(Callable<V> pCallable, JobRetryHandler pRetryHandler)
	{
		WithCallable<V> callable = new WithCallable<V>(pCallable, pRetryHandler);
		return callable.asCallable();
	}
}
