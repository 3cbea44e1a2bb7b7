package solrafen.frameworks.concurrent;

import solrafen.frameworks.config.ConfigProps;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A thread pooling executor delegating to a {@link ThreadPoolExecutor}, with
 * a bounded or unbounded queue, named threads and a core-pool size that can
 * be grown and shrunk between its initial and maximum core size.
 * 
 * 
 */
public class ThreadedExecutor<T extends Runnable> {

	/**
	 * Whether idle core threads time out after the keep-alive time, see
	 * {@link ThreadPoolExecutor#allowCoreThreadTimeOut(boolean)
	 * }.
	 */
    private static final String THREAD_KEEP_ALIVE_TIMEOUT_ENABLED_PROP = "solrafen.core-thread.timeout.enabled";
    private static final boolean THREAD_KEEP_ALIVE_TIMEOUT_ENABLED_DEF = true;
    /**
     * Read once at class load from the system properties, so later property changes have no
     * effect.
     */
    public static final boolean THREAD_KEEP_ALIVE_TIMEOUT_ENABLED = ConfigProps.getBoolProperty(System.getProperties(), THREAD_KEEP_ALIVE_TIMEOUT_ENABLED_PROP, THREAD_KEEP_ALIVE_TIMEOUT_ENABLED_DEF);
    
    private static final String THREAD_KEEP_ALIVE_TIMEOUT_MS_PROP = "solrafen.core-thread.timeout";
    /**
     * 20000 ms is a 20 s keep-alive for idle threads.
     */
    private static final long THREAD_KEEP_ALIVE_TIMEOUT_MS_DEF = 20000L;
	public static final long THREAD_KEEP_ALIVE_TIMEOUT_MS = ConfigProps.getLongProperty(System.getProperties(), THREAD_KEEP_ALIVE_TIMEOUT_MS_PROP, THREAD_KEEP_ALIVE_TIMEOUT_MS_DEF);

    /**
     * Use an unbounded queue.
     */
	public static final int UNBOUNDED_QUEUE_CAPACITY = -1;
	public static final int DEFAULT_QUEUE_CAPACITY = 1024;

	private static final Logger sLog = LoggerFactory
			.getLogger(ThreadedExecutor.class);

	private final Lock mCoreSizeLock = new ReentrantLock();

	private final ThreadPoolExecutor mExecutor;
	private final int mInitialCorePoolSize;
	private final int mMaxCorePoolSize;
	private final int mQueueCapacity;
	private ExecutorObserver mExecutorObserver;

	/**
	 * Creates a new executor with the default queue capacity, using the given
	 * maximum as core and maximum pool size.
	 * 
	 * @param pThNamePrefix
	 * 
	 * @param pMaxThread
	 */
	ThreadedExecutor(final String pThNamePrefix, final int pMaxThread) {
		// Core, maximum core and maximum sizes are all equal, so growPool can never raise the core
		// size.
		this(DEFAULT_QUEUE_CAPACITY, pThNamePrefix, pMaxThread, pMaxThread);
	}

	/**
	 * 
	 * Creates a new executor with a given queue capacity and core-pool
	 * property.
	 * 
	 * @param pQueueCapacity
	 *            the size of the backlog queue (0 or less for an unbounded
	 *            queue)
	 * 
	 * @param pThNamePrefix
	 * 
	 * @param pCorePoolSize
	 * 
	 * @param pMaximumPoolSize
	 */
	public ThreadedExecutor(final int pQueueCapacity,
			final String pThNamePrefix, final int pCorePoolSize,
			final int pMaximumPoolSize) {
		this(pQueueCapacity, pThNamePrefix, pCorePoolSize, pCorePoolSize,
				pMaximumPoolSize);
	}

	/**
	 * Creates new executor using the given core-pool min and max size.
	 * 
	 * @param pQueueCapacity
	 * 
	 * @param pThNamePrefix
	 * 
	 * @param pCorePoolSize
	 * 
	 * @param pMaxCorePoolSize
	 * 
	 * @param pMaximumPoolSize
	 */
	public ThreadedExecutor(final int pQueueCapacity,
			final String pThNamePrefix, final int pCorePoolSize,
			int pMaxCorePoolSize, int pMaximumPoolSize) {
		// Clamped so that core <= maximum core <= maximum, which ThreadPoolExecutor requires of
		// core and maximum. For example, (core 4, max core 2, max 3) becomes (4, 4, 4).
		if (pMaxCorePoolSize < pCorePoolSize) {
			pMaxCorePoolSize = pCorePoolSize;
		}
		if (pMaximumPoolSize < pMaxCorePoolSize) {
			pMaximumPoolSize = pMaxCorePoolSize;
		}
		this.mQueueCapacity = pQueueCapacity;
		this.mInitialCorePoolSize = pCorePoolSize;
		this.mMaxCorePoolSize = pMaxCorePoolSize;
		this.mExecutor = createExecutor(pQueueCapacity, pThNamePrefix,
				pCorePoolSize, pMaximumPoolSize);
		sLog.info("Created executor: " + this + ", prefix: " + pThNamePrefix
				+ ", queue capacity: " + pQueueCapacity + ", core-threads: "
				+ pCorePoolSize + ", max-threads: " + pMaximumPoolSize);
	}

	/**
	 * Creates a new thread-pooling executor wrapping an internal concurrent
	 * {@link ThreadPoolExecutor}.
	 * 
	 * @param pQueueCapacity
	 * 
	 * @param pThNamePrefix
	 * 
	 * @param pCorePoolSize
	 * 
	 * @param pMaximumPoolSize
	 * 
	 * @param pThreadTTL
	 *            the keep-alive time in milliseconds of idle threads
	 * 
	 * @param pFactory
	 *            a shared thread-factory creating the threads through a
	 *            delegating thread factory with this executor's name prefix,
	 *            or <code>null</code> for a new default thread factory.
	 * 
	 */
	protected ThreadedExecutor(final int pQueueCapacity,
			final String pThNamePrefix, final int pCorePoolSize,
			final int pMaximumPoolSize, final long pThreadTTL,
			final DefaultThreadFactory pFactory) {
		this.mQueueCapacity = pQueueCapacity;
		mInitialCorePoolSize = pCorePoolSize;
		// Maximum core equals initial core, so growPool has no headroom for executors built this
		// way.
		mMaxCorePoolSize = pCorePoolSize;
		if (sLog.isTraceEnabled()) {
			sLog.trace("Creating executor: " + this + ", prefix: "
					+ pThNamePrefix + ", queue capacity: " + pQueueCapacity
					+ ", core-threads: " + pCorePoolSize + ", max-threads: "
					+ pMaximumPoolSize + ", factory: " + pFactory);
		}
		mExecutor = createExecutor(pQueueCapacity, pThNamePrefix,
				pCorePoolSize, pMaximumPoolSize, pThreadTTL, pFactory);
		sLog.info("Created executor: " + this + ", prefix: " + pThNamePrefix
				+ ", queue capacity: " + pQueueCapacity + ", core-threads: "
				+ pCorePoolSize + ", max-threads: " + pMaximumPoolSize
				+ ", factory: " + pFactory);
	}

	protected ThreadPoolExecutor createExecutor(final int pQueueCapacity,
			final String pThNamePrefix, final int pCorePoolSize,
			final int pMaximumPoolSize) {
		return createExecutor(pQueueCapacity, pThNamePrefix, pCorePoolSize,
				pMaximumPoolSize, THREAD_KEEP_ALIVE_TIMEOUT_MS, null);
	}

	protected ThreadPoolExecutor createExecutor(final int pQueueCapacity,
			final String pThNamePrefix, final int pCorePoolSize,
			final int pMaximumPoolSize, final long pThreadTTL,
			final DefaultThreadFactory pFactory) {
		// A positive capacity gives a bounded, fair queue that serves blocked producers in FIFO
		// order. Zero or a negative capacity gives an unbounded queue. With an unbounded queue
		// offers never fail, so the pool never grows beyond its core size.
		final BlockingQueue<Runnable> queue = pQueueCapacity > 0 ? new ArrayBlockingQueue<Runnable>(
				pQueueCapacity, true) : new LinkedBlockingQueue<Runnable>();
		// With no shared factory, each executor gets its own unlimited factory. Otherwise its
		// threads are named by this executor but counted against the shared factory's limit.
		return new PooledExecutor(pCorePoolSize, pMaximumPoolSize, pThreadTTL,
				TimeUnit.MILLISECONDS, queue, (pFactory == null ? new DefaultThreadFactory(
						pThNamePrefix)
						: new DefaultThreadFactory.DelegatingThreadFactory(this, pThNamePrefix,
								pFactory)));
	}

	Logger getLog() {
		return sLog;
	}

	void setExecutorObserver(final ExecutorObserver pObserver) {
		mExecutorObserver = pObserver;
	}

	/**
	 * Sets a rejection handler called as soon as the executor rejects a task.
	 * 
	 * @param pRejectHandler
	 *            a rejection-handler receiving the rejected task.
	 */
	public void setRejectionHandler(final RejectionHandler<T> pRejectHandler) {
		((PooledExecutor) mExecutor).setRejectedExecutionHandler(new RejectedExecutionHandler() {

			@Override
			public void rejectedExecution(final Runnable pR,
					final ThreadPoolExecutor pExecutor) {
				// A task from submit(T) arrives wrapped in its future.
				pRejectHandler.rejectedExecution((T) (pR instanceof TaskFuture ? ((TaskFuture<?>) pR).mTask : pR));
			}
		});
	}

	class PooledExecutor extends ThreadPoolExecutor {

		/**
		 * Creates the wrapped {@link ThreadPoolExecutor}, letting core threads
		 * time out as configured.
		 * 
		 * @param pCorePoolSize
		 * 
		 * @param pMaximumPoolSize
		 * 
		 * @param pKeepAliveTime
		 * @param pUnit
		 * @param pWorkQueue
		 * @param pThreadFactory
		 * 
		 */
		public PooledExecutor(int pCorePoolSize, int pMaximumPoolSize,
				long pKeepAliveTime, TimeUnit pUnit,
				BlockingQueue<Runnable> pWorkQueue, ThreadFactory pThreadFactory) {
			super(pCorePoolSize, pMaximumPoolSize, pKeepAliveTime, pUnit, pWorkQueue,
					pThreadFactory);
			// If enabled with a keep-alive of 0 or less, ThreadPoolExecutor throws
			// IllegalArgumentException here.
			allowCoreThreadTimeOut(THREAD_KEEP_ALIVE_TIMEOUT_ENABLED);
		}

		@Override
		protected <V> RunnableFuture<V> newTaskFor(final Runnable pTask, final V pValue) {
			return new TaskFuture<V>(pTask, pValue);
		}

		@Override
		protected void beforeExecute(Thread t, Runnable r) {
			if (getLog().isTraceEnabled()) {
				getLog().trace("Executing: " + r + ", thread: " + t);
			}
		}

		@Override
		protected void afterExecute(Runnable r, Throwable t) {
			if (getLog().isTraceEnabled()) {
				String err = t == null ? "" : ", execution-error: " + t;
				getLog().trace("Executed: " + r + err);
			}
		}

	}

	/**
	 * The future of a submitted task, which keeps the task for the rejection handler.
	 */
	static class TaskFuture<V> extends FutureTask<V> {

		final Runnable mTask;

		TaskFuture(final Runnable pTask, final V pValue) {
			super(pTask, pValue);
			mTask = pTask;
		}
	}

	/**
	 * The observer for monitoring executor shutdowns.
	 * 
	 * 
	 */
	interface ExecutorObserver {

		void executorIsShutdown(final ThreadedExecutor<?> pExec);
	}

	int getInitialCorePoolSize() {
		return mInitialCorePoolSize;
	}

	/**
	 * Raising the core size starts up to (increase) threads for queued tasks. Dropping the core
	 * size to the live pool size first makes that increase equal to initial minus live threads.
	 * For example, with 1 live thread and an initial size of 3, up to 2 threads start.
	 */
	void resetCorePoolSize() {
		final ThreadPoolExecutor p = mExecutor;
		final int poolSize = getPoolSize();
		if (poolSize < mInitialCorePoolSize) {
			p.setCorePoolSize(poolSize);
		}
		p.setCorePoolSize(mInitialCorePoolSize);
	}

	private void increaseCoreSizeBy(final int pDelta) {
		mCoreSizeLock.lock();
		try {
			// The lock makes the read-modify-write atomic, so concurrent grow and shrink calls
			// cannot lose an update. A target outside [initial, max core] is ignored silently. For
			// example, with initial 2 and max core 4, growPool at 4 does nothing.
			final int target = mExecutor.getCorePoolSize() + pDelta;
			if (target < mInitialCorePoolSize || target > mMaxCorePoolSize) {
				return;
			}
			mExecutor.setCorePoolSize(target);
		} finally {
			mCoreSizeLock.unlock();
		}
	}

	public void growPool() {
		increaseCoreSizeBy(1);
	}

	public void shrinkPool() {
		increaseCoreSizeBy(-1);
	}

	/**
	 * A status indicator telling whether tasks are waiting while the pool has
	 * no thread.
	 * 
	 * @return <code>true</code> in case no pool-thread is available but you have
	 *         waiting requests in the queue
	 */
	public boolean isPending() {
		// True only while tasks wait and no thread exists, such as after every core thread has
		// timed out.
		return (getPoolSize() == 0 && getWaitingCount() > 0);
	}

	/**
	 * A status indicator telling whether the current pool size differs from
	 * the initial core-pool size.
	 * 
	 * @return <code>true</code> if the pool size is not the initial core-pool
	 *         size.
	 */
	@Deprecated
	public boolean isRestricted() {
		return (getPoolSize() != getInitialCorePoolSize());
	}
	
	public int getPoolSize() {
		return mExecutor.getPoolSize();
	}

	public int getCorePoolSize() {
		return mExecutor.getCorePoolSize();
	}

	public void setCorePoolSize(final int pSize) {
		mExecutor.setCorePoolSize(pSize);
	}

	public int getMaximumPoolSize() {
		return mExecutor.getMaximumPoolSize();
	}

	public void setMaximumPoolSize(final int pMaxSize) {
		mExecutor.setMaximumPoolSize(pMaxSize);
	}

	public ThreadFactory getThreadFactory() {
		return mExecutor.getThreadFactory();
	}

	public int getActiveCount() {
		return mExecutor.getActiveCount();
	}

	public int getWaitingCount() {
		return mExecutor.getQueue().size();
	}

	public boolean isFullQueue() {
		// Never true for an unbounded queue, since its capacity is 0 or less.
		return mQueueCapacity > 0 && getWaitingCount() == mQueueCapacity;
	}

    public void execute(T pCommand) {
        mExecutor.execute(pCommand);
    }

	@Override
	public String toString() {
		// mExecutor is still null while the constructor logs its trace message.
		final String more = mExecutor == null ? " with initial core-pool size ["
				+ mInitialCorePoolSize
				+ "]"
				: " with core-pool size ["
						+ getCorePoolSize() + "]" + " executor ["
						+ mExecutor.toString() + "]";
		return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode())
				+ more;
	}

	public void shutdown() {
		if (sLog.isDebugEnabled()) {
			sLog.debug("Shutting down executor [" + this + "].. ");
		}
		// Only shutdown() notifies the observer; shutdownNow() does not.
		mExecutor.shutdown();
		if (mExecutorObserver != null) {
			mExecutorObserver.executorIsShutdown(this);
		}
	}

	public boolean isShutdown() {
		return mExecutor.isShutdown();
	}

	public List<Runnable> shutdownNow() {
		if (sLog.isDebugEnabled()) {
			sLog.debug("Shutting down-now executor [" + this + "]..");
		}
		return mExecutor.shutdownNow();
	}

	public boolean isTerminated() {
		return mExecutor.isTerminated();
	}

	public boolean awaitTermination(final long pTimeout, final TimeUnit pUnit)
			throws InterruptedException {
		return mExecutor.awaitTermination(pTimeout, pUnit);
	}

	public Future<T> submit(final Callable<T> pTask) {
		return mExecutor.submit(pTask);
	}

	public Future<T> submit(final T pTask) {
		// The future's result is the task itself.
		return mExecutor.submit(pTask, pTask);
	}

	public int prestartAllCoreThreads() {
		return ((PooledExecutor)mExecutor).prestartAllCoreThreads();
	}

	public void allowCoreThreadTimeOut(final boolean pValue) {
		((PooledExecutor)mExecutor).allowCoreThreadTimeOut(pValue);
	}
}
