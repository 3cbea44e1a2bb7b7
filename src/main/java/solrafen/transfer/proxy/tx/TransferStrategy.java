/*
 * Base for strategies that carry out one TrapTransfer against a remote Connector by submitting
 * jobs to a JobExecutor. The constructor requires a transfer, a session and an executor that is
 * not shut down. Jobs go through submitJob, or through submitImmediately when a command executor
 * is set. Subclasses fill the hooks for starting, resuming, remote cancel and remote finish:
 * cancel runs the remote cancel and then destroy, and finish asks doRemoteFinish for a job that
 * completes the transfer. assertNoError turns a job's recorded error back into a thrown exception.
 */
package solrafen.transfer.proxy.tx;

import solrafen.clouds.storage.Connector;
import solrafen.frameworks.job.AsJob;
import solrafen.frameworks.job.BaseJob;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.job.WaitForAll;
import solrafen.frameworks.transfer.job.BaseWriteJob;
import solrafen.transfer.proxy.TrapError;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TransferStrategy
{
    private static final Logger sLog = LoggerFactory.getLogger(TransferStrategy.class);

    /**
     * Shared job that does no work and yields null; it is returned when there is nothing to
     * finalize.
     */
    protected final static AsJob<Void> NO_FINALIZATION = new BaseJob<Void>() {
        @Override
        protected void runImpl() throws Throwable {
        }
        @Override
        public Void getResult() {
            return null;
        }
    };

    final TrapTransfer                  mTransfer;
    final JobExecutor                   mExecutor;
    /**
     * Optional second executor used by submitImmediately; it can be set only once, until destroy
     * clears it.
     */
    private JobExecutor                 mCommandExecutor;
    private final Connector             mRemoteSession;
    /**
     * When set, assertNoError passes each job error through it before rethrowing.
     */
    private ErrorTranslator             mErrorTranslator;

    public TransferStrategy(final TrapTransfer pTransfer,
                            final Connector pSession,
                            final JobExecutor pExecutor) {
        if (pTransfer == null) {
            throw new IllegalArgumentException("Null transfer not allowed.");
        }
        if (pExecutor == null) {
            throw new IllegalArgumentException("Null Executor not allowed.");
        }
        if (pExecutor.isShutdown()) {
            throw new IllegalArgumentException("Executor already shutdonn.");
        }
        if (pSession == null) {
            throw new IllegalArgumentException("Null Remote session not allowed.");
        }
        mTransfer = pTransfer;
        mRemoteSession = pSession;
        mExecutor = pExecutor;
    }

    protected TrapTransfer getTransfer() {
        return mTransfer;
    }

    protected Connector getRemoteSession() {
        return mRemoteSession;
    }

    protected JobExecutor getExecutor() {
        return mExecutor;
    }

    protected boolean isShutdown() {
        return mExecutor.isShutdown();
    }

    boolean isFullQueue() {
        return mExecutor.isFullQueue();
    }

    private void checkExecutorState() {
        if (isShutdown()) {
            throw new RejectedExecutionException("Executor was shutdown.");
        }
    }

    /**
     * A null job or one without an error returns normally. One ExecutionException layer is
     * unwrapped, so an ExecutionException wrapping an IOException throws the IOException. A
     * Throwable that is neither an Exception nor an Error is wrapped in a new Exception.
     */
    protected void assertNoError(final AsJob<?> pJob) throws Exception {
        if (pJob == null) {
            return;
        }
        if (pJob.getError() != null) {
            Throwable err = pJob.getError();
            if (err instanceof ExecutionException) {
                err = err.getCause();
            }
            if (mErrorTranslator != null) {
                err = mErrorTranslator.translate(err);
            }
            if (err instanceof Exception) {
                throw (Exception) err;
            }
            if (err instanceof Error) {
                throw (Error) err;
            }
            throw new Exception(err);
        }
    }

    public ErrorTranslator getErrorTranslator() {
        return mErrorTranslator;
    }

    public void setErrorTranslator(final ErrorTranslator pErrorTranslator) {
        mErrorTranslator = pErrorTranslator;
    }

    /**
     * Empty hooks that subclasses override to begin or resume the transfer.
     */
    protected void startTransfer() throws InterruptedException, ExecutionException, Exception {}
    protected void resumeStartTransfer() throws Exception {};

    public void setCommandExecutor(final JobExecutor pCommandExecutor) {
        if (mCommandExecutor != null) {
            throw new IllegalStateException("Command executor already set.");
        }
        mCommandExecutor = pCommandExecutor;
    }

    /**
     * With a command executor, jobs bypass the main executor and its shutdown check; if that
     * executor is shut down, null is returned and the main executor is not used. Without one it
     * acts like submitJob.
     */
    protected final Future<? extends AsJob<?>> submitImmediately(final AsJob<?> pJob) {
        if (mCommandExecutor != null) {
            if (mCommandExecutor.isShutdown()) {
                return null;
            }
            return mCommandExecutor.submit(pJob);
        }
        return submitJob(pJob);
    }

    /**
     * Synchronized with cancel, so a submission cannot interleave with a running cancel. Throws
     * RejectedExecutionException once the main executor is shut down.
     */
    protected final synchronized Future<? extends AsJob<?>> submitJob(final AsJob<?> pJob) {
        checkExecutorState();
        return mExecutor.submit(pJob);
    }

    /**
     * Does nothing once the main executor is shut down. A failing remote cancel is only logged, so
     * destroy still runs; every path returns null.
     */
    public synchronized Future<AsJob<?>>[] cancel() {
        if (mExecutor.isShutdown()) {
            return null;
        }
        try {
            doRemoteCancel();
        }
        catch (Exception e) {
            sLog.error("Error while cancelling: " + e, e);
        }
        destroy();
        return null;
    }

    public void destroy() {
        mCommandExecutor = null;
    }

    protected void doRemoteCancel() throws Exception {}

    /**
     * The hook's result wins. With the base doRemoteFinish, a lone single-write job yields
     * NO_FINALIZATION and several jobs yield a WaitForAll, so the throw is reached only when an
     * override returns null while jobs remain. Null or empty pJobs gives null.
     */
    public AsJob<?> finish(final String pId, final AsJob<?>[] pJobs) throws InvalidRequestException {
        final AsJob<?> result = doRemoteFinish(pJobs);
        if (result != null) {
            return result;
        }
        if (pJobs == null || pJobs.length <= 0) {
            return null;
        }
        sLog.error("finish called on strategy [" + this + "] but found [" + pJobs.length + "] " +
                   "on-going jobs and NO asynchronous 'finish' job was created.");
        throw new InvalidRequestException(TrapError.TERMINATE_CALLED_FOR_ON_GOING_TRANSFER, "Transfer with id: " + pId + " has still " + pJobs.length + " on-going jobs.");
    }

    protected AsJob<?> doRemoteFinish(final AsJob<?>[] pJobs) throws InvalidRequestException {
        if (pJobs == null || pJobs.length <= 0) {
            return null;
        }
        if (pJobs.length == 1 && pJobs[0] instanceof BaseWriteJob && ((BaseWriteJob) pJobs[0]).isSingleWrite()) {
            return NO_FINALIZATION; //No need to finalize when written at once...
        }
        // Any other non-empty job set is finished by a WaitForAll over all of its jobs.
        return new WaitForAll(pJobs, true);
    }
}
