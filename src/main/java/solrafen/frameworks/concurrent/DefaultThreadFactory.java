package solrafen.frameworks.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A default thread factory relying on {@link #newThread(ThreadedExecutor, Runnable, String, AtomicInteger)
 * } supporting delegated thread name prefixes and maximum number of threads for a pool.
 * <p/>
 * An optional observer ({@link ThreadFactoryObserver
 * }) is supported for tracing creation, starting and finishing of threads.
 * 
 * @see DefaultThreadFactory.DelegatingThreadFactory
 * 
 */
public class DefaultThreadFactory implements ThreadFactory {

	private static final Logger sLog = LoggerFactory
			.getLogger(DefaultThreadFactory.class);

	/**
	 * Shared by every factory and every delegating factory, so each gets its own group number. For
	 * example, the first factory yields "pool-1-thread-" and a delegating factory built next
	 * yields "name-2-thread-".
	 */
	private static final AtomicInteger c_poolNumber = new AtomicInteger(1);
	private final ThreadGroup mGroup;
	private final AtomicInteger mThreadNumber = new AtomicInteger(1);
	private final String mNamePrefix;
	/**
	 * Volatile because setMaxThread is not synchronized, while canCreateThread reads the limit on
	 * creating threads.
	 */
	private volatile int mMaxThread;
	private final AtomicInteger mThreadCount = new AtomicInteger();
	private ThreadFactoryObserver mObserver;

	/**
	 * Creates a thread factory with delegated pool name and no limit on the
	 * maximum of threads as long as pool can create new threads as demanded.
	 * 
	 * @param pNamePrefix
	 */
	public DefaultThreadFactory(final String pNamePrefix) {
		// -1 means unlimited, because canCreateThread treats any negative limit as no limit.
		this(pNamePrefix, -1);
	}

	/**
	 * Creates a thread factory with delegated pool name and limit on the
	 * maximum of threads for the pool (when the maximum limit of threads is
	 * reached, the executor is not able to create any further threads anymore
	 * and will therefore keep queue requests or reject them).
	 * 
	 * @param pMaxThread
	 *            a negative value means unlimited number of threads (use core
	 *            and maximum thread settings of a corresponding executor in
	 *            order to define an upper bound).
	 * 
	 * @param pNamePrefix
	 *            the pool name, "pool" if <code>null</code> or empty.
	 */
	public DefaultThreadFactory(final String pNamePrefix, final int pMaxThread) {
		// Zero would make canCreateThread always false (0 < 0), so no thread could ever be
		// created.
		if (pMaxThread == 0) {
			throw new IllegalArgumentException(
					"max thread must not be zero.");
		}
		final SecurityManager s = System.getSecurityManager();
		// The new group's parent is the security manager's group if one is installed, otherwise
		// the caller's group.
		final ThreadGroup group = (s != null) ? s.getThreadGroup() : Thread
				.currentThread().getThreadGroup();
		final int grNum = c_poolNumber.getAndIncrement();
		final String namePrefix = pNamePrefix == null
				|| pNamePrefix.length() == 0 ? "pool" : pNamePrefix;
		this.mGroup = new ThreadGroup(group, namePrefix + "-thread-group-"
				+ grNum);
		// A non-daemon group is not destroyed when its last thread ends, so the factory can keep
		// adding threads to it.
		this.mGroup.setDaemon(false);
		// For example, prefix "io" with group number 3 gives "io-3-thread-", so the threads are
		// named "io-3-thread-1", "io-3-thread-2", and so on.
		this.mNamePrefix = namePrefix + "-" + grNum + "-thread-";
		setMaxThread(pMaxThread);
	}

	void setMaxThread(int pMaxThread) {
		this.mMaxThread = pMaxThread;
	}

	/**
	 * Returns the maximum threads used to create.
	 * @return the maximum of threads to be created.
	 */
	int getMaxThread() {
		return mMaxThread;
	}

	int getActiveThreadCount() {
		return mThreadCount.get();
	}

	void setObserver(ThreadFactoryObserver pObserver) {
		mObserver = pObserver;
	}
	
	/**
	 * Any negative limit means unlimited. The check and the later increment are only atomic under
	 * the lock held by newThread.
	 */
	boolean canCreateThread() {
		if (mMaxThread < 0 || mThreadCount.get() < mMaxThread) {
			return true;
		} else {
			return false;
		}		
	}	
	
	@Override
	public Thread newThread(final Runnable pRunnable) {
		// No executor is known here, so the observer receives null if creation is refused.
		return newThread(null, pRunnable, mNamePrefix, mThreadNumber);
	}

	/**
	 * Synchronized so the limit check and the count increment in createNewThread act as one step.
	 * Otherwise two callers could both pass the check with one slot left. Returns null at the
	 * limit, which ThreadPoolExecutor treats as a failure to add a worker, so the task is queued
	 * or rejected.
	 */
	synchronized Thread newThread(final ThreadedExecutor<?> pExec,
			final Runnable pRunnable, final String pNamePrefix,
			final AtomicInteger pNumber) {
		if (!canCreateThread()) {
			threadNotCreated(pExec);
			return null;
		}
		// A number is taken only when a thread is actually created, so names have no gaps from
		// refusals.
		return createNewThread(pRunnable,
				pNamePrefix + pNumber.getAndIncrement());
	}
	
	Thread createNewThread(final Runnable pRunnable, final String pThreadName) {
		// A stack size of 0 leaves the stack size to the JVM.
		final FThread t = new FThread(mGroup, pRunnable, pThreadName, 0,
				this);
		// New threads inherit daemon status and priority from the creating thread, so both are
		// reset here.
		if (t.isDaemon()) {
			t.setDaemon(false);
		}
		if (t.getPriority() != Thread.NORM_PRIORITY) {
			t.setPriority(Thread.NORM_PRIORITY);
		}
		// The count rises at creation, not at start. It falls only when run() ends, so a thread
		// that is created but never started stays counted.
		threadCreated(t);
		return t;
	}
	
	private void report(final String pMessage, final FThread pThread,
			int pCurrent) {
		if (sLog.isTraceEnabled()) {
			String th = pThread == null ? "" : ", thread: "
					+ pThread.getName();
			// A negative pCurrent means read the live count instead.
			final int count = pCurrent < 0 ? mThreadCount.get() : pCurrent;
			sLog.trace(pMessage + ", count: " + count + th);
		}
	}

	private void report(final String pMessage, final FThread pThread) {
		report(pMessage, pThread, -1);
	}
	
	void threadNotCreated(final ThreadedExecutor<?> pExec) {
		if (sLog.isTraceEnabled()) {
			report("threadNotCreated", null);
		}		
		if (mObserver != null) {
			mObserver.threadNotCreated(pExec);
		}
	}

	void threadCreated(final FThread pThread) {
		final int val = mThreadCount.incrementAndGet();
		if (sLog.isTraceEnabled()) {
			report("threadCreated", pThread, val);
		}
		if (mObserver != null) {
			mObserver.threadCreated();
		}
	}

	void threadStarted(final FThread pThread) {
		if (sLog.isTraceEnabled()) {
			report("threadStarted", pThread);
		}
		if (mObserver != null) {
			mObserver.threadStarted();
		}
	}

	void threadFinished(final FThread pThread) {
		// Runs from FThread.run's finally block, so the count drops even when the task throws.
		final int val = mThreadCount.decrementAndGet();
		if (mObserver != null) {
			mObserver.threadFinished();
		}
		if (sLog.isTraceEnabled()) {
			report("threadFinished", pThread, val);
		}
	}

	/**
	 * A thread factory giving the threads of an executor their own name
	 * prefix, while delegating the actual thread creation to a shared
	 * default thread factory.
	 * <p>
	 * Every new executor can request a new thread with a defined prefix (next
	 * to the one used by the default-thread factory).
	 * <p>
	 * Counting and limiting of threads is centralized in the default thread
	 * factory, while the delegating thread factory introduces the pool-name of
	 * the executor it was created for.
	 * 
	 */
	static class DelegatingThreadFactory implements ThreadFactory {

		final ThreadedExecutor<?> mExec;
		final String mNamePrefix;
		final DefaultThreadFactory mDelegate;
		final AtomicInteger mThreadNumber = new AtomicInteger(1);

		/**
		 * Creates a new delegated thread factory which is creating a new thread
		 * using the pool prefix given with pool-index on the delegated thread
		 * factory.
		 * 
		 * @param pExec
		 *            the corresponding executor, reported when no thread could
		 *            be created.
		 * 
		 * @param pNamePrefix
		 *            the pool name used when creating new threads for the
		 *            corresponding executor.
		 * 
		 * @param pDelegate
		 *            the default thread factory delegated to as a backend (and
		 *            as the creator of custom FThreads).
		 */
		DelegatingThreadFactory(final ThreadedExecutor<?> pExec,
				String pNamePrefix, final DefaultThreadFactory pDelegate) {
			mExec = pExec;
			final int grNum = DefaultThreadFactory.c_poolNumber
					.getAndIncrement();
			// The name and numbering are this executor's own. The group number comes from the
			// shared sequence, and counting and limiting stay with mDelegate. For example,
			// "io-4-thread-1".
			this.mNamePrefix = pNamePrefix + "-" + grNum + "-thread-";
			mDelegate = pDelegate;
		}

		/**
		 * Delegation based thread creation, see
		 * {@link DefaultThreadFactory#newThread(ThreadedExecutor, Runnable, String, AtomicInteger) 
		 *}.
		 *  
		 * @param pRunnable
		 *            the runnable to be executed (from the parent-executor)
		 *            
		 */
		@Override
		public Thread newThread(final Runnable pRunnable) {
			return mDelegate.newThread(mExec, pRunnable, mNamePrefix,
					mThreadNumber);
		}
	}

	/**
	 * A custom thread allowing to catch starting and finishing of a thread.
	 * 
	 * 
	 */
	static class FThread extends Thread {

		private final DefaultThreadFactory mFactory;

		/**
		 * Sole constructor used by the thread factory to create a new managed
		 * thread.
		 * 
		 * @param pGroup
		 *            the thread group of the default thread factory.
		 * 
		 * @param pTarget
		 *            the Runnable run by the thread
		 * 
		 * @param pName
		 *            the name of the thread being started
		 * 
		 * @param pStackSize
		 *            the stack size, 0 to ignore it
		 *            (see javadoc of {@link Thread})
		 * 
		 * @param pFactory
		 *            the default thread factory counting the threads it
		 *            created.
		 */
		public FThread(final ThreadGroup pGroup, final Runnable pTarget,
				final String pName, final long pStackSize,
				final DefaultThreadFactory pFactory) {
			super(pGroup, pTarget, pName, pStackSize);
			mFactory = pFactory;
		}

		@Override
		public void run() {
			// started() is inside the try, so finished() runs even if the observer throws on
			// start. This keeps the count balanced.
			try {
				started();
				super.run();
			} finally {
				finished();
			}
		}

		private void started() {
			mFactory.threadStarted(this);
		}

		private void finished() {
			mFactory.threadFinished(this);
		}
	}

	/**
	 * The observer for monitoring threads created by the factory.
	 *
	 */
	interface ThreadFactoryObserver {
		
		void threadNotCreated(ThreadedExecutor<?> pExec);

		void threadCreated();

		void threadStarted();

		void threadFinished();

	}
}
