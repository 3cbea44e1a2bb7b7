/*
 * Base for transfer jobs that carry a block ID and tie each run's job context to the HTTP job
 * context of the job's creator. The parent is read from HttpThreadLocal in the constructor, so it
 * belongs to the constructing thread, not the running one. initializeContext registers a new
 * TransferJobContext as that parent's child and installs it in the thread-local; removeContext
 * undoes both steps. The progress listener set when the context is initialized goes into that
 * context, and the current listener is told about retries.
 */
package solrafen.frameworks.transfer.job;

import solrafen.frameworks.httpclient.HttpLocalContext;
import solrafen.frameworks.httpclient.HttpThreadLocal;
import solrafen.frameworks.httpclient.JobHttpContext;
import solrafen.frameworks.io.progress.TxProgressListener;
import solrafen.frameworks.job.AsJob;
import solrafen.frameworks.job.BaseJob;
import solrafen.frameworks.job.JobContext;
import solrafen.frameworks.job.TransferJobContext;

public abstract class BaseTransferJob<V> extends BaseJob<V> implements AsJob<V> {

    private final long mBlockId;
    private final JobHttpContext mParentContext;

    private volatile TxProgressListener mTxProgressListener;

    /**
     * Creates a job with block id 0.
     */
    protected BaseTransferJob() {
        this(0);
    }

    protected BaseTransferJob(final long pBlockId) {
        mBlockId = pBlockId;
        final HttpLocalContext ctx = HttpThreadLocal.get();
        mParentContext = ctx != null ? ctx.getJobHttpContext() : null;
    }

    /**
     * 
     * @return true if the job owning this transfer job has been aborted
     */
    protected boolean isParentAborted() {
        // With no parent captured, the job is never seen as aborted by a parent.
        return mParentContext == null ? false : mParentContext.isAborted();
    }

    public long getBlockId() {
        return mBlockId;
    }

    public TxProgressListener getTxProgressListener() {
        return mTxProgressListener;
    }

    public void setTxProgressListener(final TxProgressListener pTxProgressListener) {
        mTxProgressListener = pTxProgressListener;
    }

    @Override
    protected JobContext initializeContext() {
        final TransferJobContext ctx = new TransferJobContext(mTxProgressListener);
        if (mParentContext != null) {
            mParentContext.addChild(ctx);
        }
        return HttpThreadLocal.set(ctx);
    }

    @Override
    protected void removeContext() {
        final HttpLocalContext httpCtx = HttpThreadLocal.remove();
        if (mParentContext != null && httpCtx != null) {
            // The cast relies on the thread-local still holding the TransferJobContext installed
            // by initializeContext.
            mParentContext.removeChild((TransferJobContext) httpCtx.getJobHttpContext());
        }
        super.removeContext();
    }

    @Override
    protected void willRetry() {
        super.willRetry();
        if (mTxProgressListener != null) {
            mTxProgressListener.willRetry();
        }
    }

    @Override
    protected void toStringImpl(final StringBuffer pBuf) {
        pBuf.append(", block-id: " + mBlockId);
        super.toStringImpl(pBuf);
    }
}
