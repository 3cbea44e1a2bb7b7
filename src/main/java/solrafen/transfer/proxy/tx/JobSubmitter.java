/*
 * Feeds job submissions one at a time from an unbounded queue to a single daemon thread, which
 * submits each job and then waits until the job reports that it has started or the configured wait
 * runs out. Callers only enqueue through submit. The background thread runs doSubmission, which
 * registers a JobStartListener on the job and holds its lock across both submitting and waiting. A
 * job that has not started when the wait ends is cancelled and its submission marked failed. A
 * rejected submission is marked failed and ends the thread, as does terminate through destroy.
 */
package solrafen.transfer.proxy.tx;

import solrafen.frameworks.job.AsJob;
import solrafen.frameworks.job.JobListener;
import solrafen.frameworks.util.clock.Chrono;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobSubmitter
{
    /**
     * Shared by every instance; gives each new submitter thread a distinct number, starting at 1.
     */
    private static final AtomicInteger sSubmitNumber =
            new AtomicInteger(1);

    protected final static Logger sLog = LoggerFactory.getLogger(JobSubmitter.class);

    /**
     * Milliseconds each submission may wait for its job to start; with 0 nothing is awaited, so
     * only a job that has already started by the check is kept.
     */
    private final long              mMaxWait4JobStarted;
    private final boolean           mShared;
    private final SubmitterThread   mSubmitter;
    private final BlockingQueue<JobSubmission>
                                    mQueue;

    public JobSubmitter(final long pMaxWait4JobStarted) {
        this(null, pMaxWait4JobStarted, false);
    }

    /**
     * The queue must exist before the thread starts, since run reads it at once; a negative wait
     * is rejected.
     */
    public JobSubmitter(final String pPrefix,
                        final long pMaxWait4JobStarted,
                        final boolean pShared) {
        if (pMaxWait4JobStarted < 0) {
            throw new IllegalArgumentException("Negative timeout specified: " + pMaxWait4JobStarted);
        }
        mMaxWait4JobStarted = pMaxWait4JobStarted;
        mShared = pShared;
        mQueue = new LinkedBlockingQueue<JobSubmission>();
        mSubmitter = new SubmitterThread(pPrefix);
        mSubmitter.start();
    }

    SubmitterThread getSubmitter() {
        return mSubmitter;
    }


    public boolean isShared() {
        return mShared;
    }

    /**
     * Clears pending entries first so they are dropped rather than submitted; the interrupt from
     * terminate wakes the thread from take or from the start wait.
     */
    public void destroy() {
        if (sLog.isDebugEnabled()) {
            sLog.debug("Destroying submitter: " + mSubmitter);
        }
        mQueue.clear();
        mSubmitter.terminate();
    }

    boolean isAlive() {
        return mSubmitter.isAlive();
    }

    /**
     * Only enqueues, so the job is submitted later on the submitter thread and its failures are
     * reported through the JobSubmission, not thrown here.
     */
    public void submit(final JobSubmission pJob) throws InterruptedException {
        mQueue.put(pJob);
    }

    /**
     * A null entry is ignored; a RejectedExecutionException is rethrown to run, which then stops
     * the thread.
     */
    private void doSubmission(final JobSubmission pSubmission) {
        if (pSubmission == null) {
            return;
        }

        final AsJob<?> job = pSubmission.getTransferJob();
        final JobStartListener<?> starter = new JobStartListener<>(job);
        // The listener's signal needs this same lock, so a start event between submit and waitFor
        // blocks until awaitNanos releases the lock and cannot be missed.
        starter.lock();
        try {
            boolean submitted = false;
            final Chrono chrono = new Chrono();
            try {
                if (sLog.isTraceEnabled()) {
                    sLog.trace("Submitting: " + pSubmission);
                }
                // A false result ends handling without waiting or reporting a failure.
                submitted = pSubmission.submit();
            }
            catch (RejectedExecutionException e) {
                final String msg = "Execution rejected for job.";
                pSubmission.failed(msg, e);
                throw e;
            }
            if (!submitted) {
                return;
            }
            starter.waitFor(mMaxWait4JobStarted);
            // Only an actual start counts. A job that finished or was cancelled without starting,
            // or a wait cut short by an interrupt, falls through to cancellation.
            if (job.hasStarted()) {
                return; //OK
            }
            // Measured from before submit, so it includes the time spent submitting as well as
            // waiting.
            final long elapsed = chrono.elapsedMillis();
            final String msg = "Job not started after: " + elapsed + " millis.";
            job.cancel(); //Job did not start on time... cancelling.
            pSubmission.failed(msg, new IllegalStateException(msg));
        }
        finally {
            // Also removes the listener, so the job holds no reference to it after this
            // submission.
            starter.unlock();
        }
    }

    static class JobStartListener<V> implements JobListener<V> {
        private final ReentrantLock  mLock = new ReentrantLock();
        private final Condition      mNotStarted = mLock.newCondition();
        private final AsJob<V>       mJob;

        JobStartListener(final AsJob<V> pJob) {
            if (pJob == null) {
                throw new IllegalArgumentException("Null job not allowed.");
            }
            mJob = pJob;
        }

        /**
         * Registers before locking, so from here on any job event waits in
         * jobStartedOrFinishedImpl until the waiter releases the lock.
         */
        void lock() {
            mJob.addJobListener(this);
            mLock.lock();
        }

        void unlock() {
            mJob.removeJobListener(this);
            mLock.unlock();
        }

        boolean alreadyFinished() {
            return mJob.isCancelled() || mJob.isDone();
        }

        /**
         * Must run with the lock held, since awaitNanos releases and retakes it; the caller reads
         * the outcome from the job itself.
         */
        void waitFor(final long pMaxWait4JobStarted) {
            if (alreadyFinished()) {
                return; //Already done!
            }
            if (!mJob.hasStarted()) {
                // awaitNanos returns the time left, so an early wake loops with a shrinking
                // budget: 2000 ms becomes 2,000,000,000 ns, and after a wake at 500 ms about
                // 1,500,000,000 ns remain.
                long nanosTimeout = TimeUnit.MILLISECONDS.toNanos(pMaxWait4JobStarted);
                try {
                    while (!mJob.hasStarted() && !alreadyFinished() && nanosTimeout > 0) {
                        nanosTimeout = mNotStarted.awaitNanos(nanosTimeout);
                    }
                }
                catch (InterruptedException e) {
                    // awaitNanos has cleared the interrupt flag. The caller then cancels the
                    // unstarted job.
                    return;
                }
                if (alreadyFinished()) {
                    if (mJob.isCancelled() && sLog.isInfoEnabled()) {
                        sLog.info("Job won't run, submission cancelled - job: " + mJob);
                    }
                    return; //Finished while waiting.
                }
            }
        }

        /**
         * Every callback only wakes the waiter; the event type is not kept because the waiter
         * checks the job's state directly.
         */
        private void jobStartedOrFinishedImpl(final AsJob<V> pJob) {
            mLock.lock();
            try {
                mNotStarted.signalAll();
            }
            finally {
                mLock.unlock();
            }
        }

        @Override
        public void jobStarted(final AsJob<V> pJob) {
            jobStartedOrFinishedImpl(pJob);
        }

        @Override
        public void jobFinished(final AsJob<V> pJob,
                                final boolean pCompleted) {
            jobStartedOrFinishedImpl(pJob);
        }

        @Override
        public void jobError(final AsJob<V> pJob) {
            jobStartedOrFinishedImpl(pJob);
        }

        @Override
        public void jobTerminated(final AsJob<V> pJob) {
            jobStartedOrFinishedImpl(pJob);
        }
    }

    class SubmitterThread extends Thread {
        private volatile boolean mRunning = true;

        SubmitterThread(final String pPrefix) {
            // With prefix up and number 3 the name is submitter-up-3; a null prefix gives
            // submitter-3. Being a daemon, an idle submitter does not keep the JVM alive.
            super("submitter-" + (pPrefix == null ? "" : pPrefix + "-") + JobSubmitter.sSubmitNumber.getAndIncrement());
            setDaemon(true);
        }

        /**
         * A call from the thread itself skips the interrupt, because run rechecks the flag after
         * the current step.
         */
        void terminate() {
            mRunning = false;
            if (Thread.currentThread() != this) {
                interrupt();
            }
        }

        @Override
        public void run() {
            JobSubmission sub;
            // mRunning is volatile, so a terminate from another thread is seen at the next check;
            // the interrupt is what frees a blocked take.
            while (mRunning) {
                sub = null;
                try {
                    sub = mQueue.take();
                    doSubmission(sub);
                }
                catch (InterruptedException e) {
                    //Interrupted, do nothing
                }
                catch (RejectedExecutionException e) {
                    // Stops the loop for good; entries still queued are never taken.
                    mRunning = false;
                }
            }
            if (sLog.isTraceEnabled()) {
                sLog.trace("Exiting job-submitter thread [" + this + "]");
            }
        }
    }
}
