package solrafen.frameworks.browse.job;

import solrafen.frameworks.io.Connectable;
import solrafen.frameworks.job.AsJob;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.util.clock.Chrono;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Simple framework to track a generic cloud action.
 *
 */
public abstract class AbstractBrowseAction<V> implements BrowseAction<V> {

    private static final Logger sLog = LoggerFactory.getLogger(AbstractBrowseAction.class);
    private static final long SLEEP_WAIT_GET_RESULT = 5;

    private final JobExecutor mExecutor;
    private final Connectable mConnectable;
    private final List<BrowseActionListener<?>> mListeners;
    private final List<AsJob<?>> mJobs;
    /**
     * This fair lock guards mJobs and the canceled check, so cancel() sees every job that
     * submitJob registered.
     */
    private final ReentrantLock mJobsLock = new ReentrantLock(true);

    /**
     * The value -1 means not started or not ended. actionDead() tests mEndTime>0 to detect an
     * earlier end.
     */
    private volatile long mStartTime = -1;
    private volatile long mEndTime = -1;
    private AsJob<?> mCancelJob;
    private volatile boolean mCanceled;
    private volatile boolean mDone;
    private volatile boolean mFailed;
    private volatile Exception mError;
    private volatile V mResult;

    /**
     * @param pExecutor the executor starting action's jobs.
     */
    public AbstractBrowseAction(JobExecutor pExecutor) {
        this(pExecutor, null);
    }

    /**
     * @param pExecutor the executor starting action's jobs.
     * @param pConnectable reference to a connectable, to disconnect upon completion/abortion, null if no need to disconnect
     */
    public AbstractBrowseAction(JobExecutor pExecutor, Connectable pConnectable) {
        mExecutor = pExecutor;
        mConnectable = pConnectable;
        mListeners = new ArrayList<>();
        mJobs = new ArrayList<>();
    }

    /** Sets the job that is run when the action gets canceled.
     *
     * @param pCancelJob null if no cancel job
     */
    protected void setCancelJob(AsJob<?> pCancelJob) {
        mCancelJob = pCancelJob;
    }

    /**
     * Success, failure and death all disconnect. cancel() also disconnects, so a connectable may
     * be disconnected more than once.
     */
    private void ended() {
        mEndTime = System.currentTimeMillis();
        ensureDisconnect();
    }

    /** Finishes up our life.
     *
     */
    protected void done() {
        mDone = true;
        ended();
    }

    /** Finishes up with an error.
     *
     * @param pMessage error message
     * @param pT the error
     */
    protected void failed(String pMessage, Throwable pT) {
        // Non-Exception throwables are wrapped so that getResult(long) can rethrow mError as an
        // Exception.
        mError = pT instanceof Exception ? (Exception) pT : new ExecutionException(pMessage, pT);
        mFailed = true;
        ended();
    }

    /** Cancels the submitted jobs, disconnects, then runs the cancel job if any.
     *
     */
    @Override
    public void cancel() {
        // This is an unlocked fast path. The same test is repeated under the lock so that only one
        // caller cancels the jobs.
        if (mCanceled || mDone || mFailed) { return; }
        if (sLog.isDebugEnabled()) { sLog.debug("Canceling: {}", this); }
        mJobsLock.lock();
        if (mCanceled || mDone || mFailed) {
            mJobsLock.unlock();
            return;
        }
        mCanceled = true;
        try {
            for (AsJob<?> j : mJobs) {
                j.cancel();
            }
            ensureDisconnect();
        }
        finally {
            mJobsLock.unlock();
            // The cancel job runs after the lock is released and even if a job's cancel threw. It
            // runs only for the caller that set mCanceled.
            if (mCancelJob!=null) { mCancelJob.run(); }
        }
    }

    private void ensureDisconnect() {
        if (mConnectable!=null) {
            if (sLog.isDebugEnabled()) { sLog.debug("Disconnecting connectable: {}", mConnectable); }
            mConnectable.disconnect();
        }
    }

    /** @return true when canceled
     */
    @Override
    public boolean isActionCanceled() {
        return mCanceled;
    }

    /** @return true when done
     */
    @Override
    public boolean isActionCompleted() {
        return mDone;
    }

    /** @return true when an error occurred
     */
    @Override
    public boolean isActionFailed() {
        return mFailed;
    }

    @Override
    public long getStartTime() {
        return mStartTime;
    }

    @Override
    public long getEndTime() {
        return mEndTime;
    }

    /** Starts the input job if the action is still alive.
     *
     * @param pJob the job to submit
     * @return the future of the submitted job, null if it was not submitted.
     */
    protected Future<? extends AsJob<?>> submitJob(AsJob<?> pJob) {
        // The canceled test is repeated under the lock. A job is either registered before cancel()
        // walks mJobs, or never submitted.
        if (pJob==null || mCanceled) { return null; }
        mJobsLock.lock();
        if (mCanceled) {
            mJobsLock.unlock();
            return null;
        }
        try {
            mJobs.add(pJob);
        }
        finally {
            mJobsLock.unlock();
        }
        // Submission happens outside the lock, so a job canceled in between is still handed to the
        // executor.
        return mExecutor.submit(pJob);
    }

    private void listenerError(String pWhere, Throwable pT) {
        // The throwable is passed twice: once for the placeholder and once as the trailing
        // argument, which makes SLF4J log its stack trace.
        sLog.warn("Listener error in '{}': {}", pWhere, pT, pT);
    }

    protected void starting() {
        mStartTime = System.currentTimeMillis();
        // A failing listener is logged and does not stop the remaining listeners or the action.
        for (BrowseActionListener bal : mListeners) {
            try {
                bal.actionStarts(this);
            }
            catch (Throwable t) {
                listenerError("starting", t);
            }
        }
    }

    /** The implementation for the action when it is supposed to proceed.
     *
     * @throws Exception stuff happened
     */
    protected abstract void executeImpl() throws Exception;

    /** Traces the action start, notifies listeners, then calls {@link #executeImpl()}.
     *
     * @throws Exception problem kickstarting the action
     */
    @Override
    public void start() throws Exception {
        if (sLog.isTraceEnabled()) { sLog.trace("action-start: {}, listeners: {}", this, mListeners.size()); }
        starting();
        // Listeners hear about the start before any work is launched.
        executeImpl();
    }

    /**
     * @see BrowseAction#addListener(BrowseActionListener)
     */
    @Override
    public void addListener(BrowseActionListener<?> pListener) {
        if (pListener!=null) {
            mListeners.add(pListener);
        }
    }

    /**
     * @see BrowseAction#removeListener(BrowseActionListener)
     */
    @Override
    public void removeListener(BrowseActionListener<?> pListener) {
        if (pListener!=null) {
            mListeners.remove(pListener);
        }
    }

    /** Implementations shall report the action ended without completing nor failing, for instance when canceled.
     *
     */
    protected void actionDead() {
        // This is a no-op if the action already completed, failed or died.
        if (mEndTime>0) { return; } // already ended
        ended();
        if (sLog.isTraceEnabled()) { sLog.trace("action-dead: {}, listeners: {}", this, mListeners.size()); }
        // Listeners are dropped without being notified on this path.
        mListeners.clear();
    }

    /** Implementations shall report the action successfully went to the end.
     *
     */
    protected void actionCompleted() {
        if (sLog.isTraceEnabled()) { sLog.trace("action-completed: {}, listeners: {}", this, mListeners.size()); }
        // The state is set before listeners run, so a listener already sees isActionCompleted() as
        // true. Waiters in getResult(long) may return before the listeners finish.
        done();
        for (BrowseActionListener bal : mListeners) {
            try {
                bal.actionCompleted(this);
            }
            catch (Throwable t) {
                listenerError("actionCompleted", t);
            }
        }
        mListeners.clear();
    }

    /** Implementations shall report the action ends with a failure.
     *
     * @param pMessage error description
     * @param pT the error reported
     */
    protected void actionFailed(String pMessage, Throwable pT) {
        if (sLog.isTraceEnabled()) { sLog.trace("action-failed: {}, listeners: {}", this, mListeners.size()); }
        failed(pMessage, pT);
        for (BrowseActionListener bal : mListeners) {
            try {
                bal.actionFailed(this, pMessage, pT);
            }
            catch (Throwable t) {
                listenerError("actionFailed", t);
            }
        }
        mListeners.clear();
    }

    /** Saves the input result.
     *
     * @param pResult a result object, any object
     */
    protected void setResult(V pResult) {
        mResult = pResult;
    }

    /** @return the action result if ended successfully, null otherwise
     */
    @Override
    public V getResult() {
        return mResult;
    }

    /** Waits until the action ends, and returns the result. There are 3 switches to the timeout value:
     * <ul>
     * <li>0 -> simply returns as {@link #getResult()} was called: the action may or not be completed, and the result may be null even if it succeeded.
     * <li>positive -> stop waiting after that amount of time (and a {@link TimeoutException} will be thrown)
     * <li>negative -> similar to waiting for Long.MAX_VALUE milliseconds
     * </ul>
     *
     * @param pTimeout milliseconds to wait, see details above
     * @return the result if any, and the action completed successfully, null otherwise.
     */
    @Override
    public V getResult(long pTimeout) throws Exception {
        Chrono chrono = new Chrono();
        // A zero timeout returns immediately, without rethrowing a stored error.
        if (pTimeout==0) { return getResult(); }
        if (pTimeout<0) { pTimeout = Long.MAX_VALUE; }
        // This polls every 5 ms. An interrupt is swallowed, which clears the interrupt flag and
        // keeps waiting.
        while (!mDone && !mCanceled && !mFailed && chrono.elapsedMillis()<pTimeout) {
            try {
                Thread.sleep(SLEEP_WAIT_GET_RESULT);
            }
            catch (InterruptedException e) {
                // swallowed
            }
        }
        // A failure is rethrown before the timeout test, even if it arrived right at the deadline.
        if (mError!=null) { throw mError; }
        if (!mDone && !mCanceled && !mFailed && chrono.elapsedMillis()>=pTimeout) {
            throw new TimeoutException();
        }
        return getResult();
    }
}
