package solrafen.frameworks.transfer.job;

import solrafen.frameworks.io.gathering.ChunkUploadListener;
import solrafen.frameworks.io.gathering.GatheringPart;
import solrafen.frameworks.job.JobListener;
import solrafen.frameworks.transfer.proc.WriteCall;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A WriteJob class that has a GatheringPart as its input-stream provider, which requires a special
 * destruction handling as well as specific listeners.
 * 
 * @param <V> the result type
 */
public class GatheringWriteJob<V> extends SimpleWriteJob<V> {
    private static final Logger sLog = LoggerFactory.getLogger(GatheringWriteJob.class);

    public GatheringWriteJob(final GatheringPart pPart, final WriteCall<V> pCall) {
        // The part index becomes the block id.
        this(pPart.getPartIndex(), pPart.getDestOffset(), pPart, pCall);
    }

    public GatheringWriteJob(final long pDestBlock, final long pDestOffset, final GatheringPart pPart, final WriteCall<V> pCall) {
        super(pDestBlock, pDestOffset, pPart, pCall);

        // set the job in the part to indicate this write-job owns the part
        pPart.setJobOwner(this);
    }

    /**
     * Truncates the gathering part and, if a new length results, passes it on to the write call.
     */
    public void truncate() {
        // A negative result leaves the write call unchanged; zero is still passed on.
        final long len = getGatheringPart().truncate();
        if (len >= 0) {
            getWriteCall().setNewLength(len);
        }
    }

    public GatheringPart getGatheringPart() {
        return (GatheringPart) getInputStreamProvider();
    }

    @Override
    protected void releaseResources() {
        // The stream is closed first, then the part is destroyed. A destroy failure is only
        // logged, so cancel and finalization still complete.
        super.releaseResources();
        try {
            getGatheringPart().destroy();
        } catch (final IOException e) {
            sLog.warn("Error destroying [" + getGatheringPart() + "]: " + e);
            if (sLog.isDebugEnabled()) {
                sLog.debug("Stack trace for error destroying [" + getGatheringPart() + "]: " + e, e);
            }
        }
    }

    @Override
    public void addJobListener(final JobListener<V> pListener) {
        super.addJobListener(pListener);
        // The part holds a single chunk listener, so adding another replaces the previous one.
        if (pListener instanceof ChunkUploadListener) {
            getGatheringPart().setChunkListener((ChunkUploadListener) pListener);
        }
    }

    @Override
    public void removeJobListener(final JobListener<V> pListener) {
        super.removeJobListener(pListener);
        if (pListener instanceof ChunkUploadListener) {
            // Removing any ChunkUploadListener clears the part's listener, even if another one was
            // added later.
            getGatheringPart().setChunkListener(null);
        }
    }

    @Override
    protected void willRetry() {
        super.willRetry();

        // useful to debug gathering scenarios
        if (sLog.isTraceEnabled()) {
            // Dumped before close, so the trace shows the state that led to the retry.
            sLog.trace(getGatheringPart().dumpState());
        }

        // close input-stream because we know we'll need to reopen it
        getGatheringPart().close();
    }

    @Override
    protected void toStringImpl(final StringBuffer pBuf) {
        super.toStringImpl(pBuf);
        pBuf.append(", with [" + getGatheringPart().toLogString() + "]");
    }
}
