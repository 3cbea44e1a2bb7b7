/*
 * Ties a simple read job to one ScatteringPart, which supplies both the output stream and the byte
 * range. The job registers itself as the part's owner and forwards chunk listeners to it. It
 * closes the part before retries and destroys it when resources are released.
 */
package solrafen.frameworks.transfer.job;

import solrafen.frameworks.io.scattering.ChunkDownloadListener;
import solrafen.frameworks.io.scattering.ScatteringPart;
import solrafen.frameworks.job.JobListener;
import solrafen.frameworks.transfer.proc.RangeReadCall;

/**
 *
 * This read job relies internally on a scattering part
 * (as output stream provider), and expects a range read call.
 */
public class ScatteringReadJob<V> extends SimpleReadJob<V>{

    public ScatteringReadJob(
            long pSrcBlock,
            ScatteringPart pPart,
            RangeReadCall<V> pCall) {

        // Offset and length are read from the part here, and runImpl reads them again each time it
        // runs.
        super(
                pSrcBlock,
                pPart.getSrcOffset(),
                pPart.getPartLength(),
                pPart,
                pCall);

        pPart.setJobOwner(this);
    }

    private ScatteringPart getScatteringPart() {
        return (ScatteringPart) getOutputStreamProvider();
    }

    @Override
    protected RangeReadCall<V> getReadCall() {
        return (RangeReadCall<V>) super.getReadCall();
    }

    @Override
    protected void releaseResources() {
        super.releaseResources();

        getScatteringPart().destroy();
    }

    @Override
    public void addJobListener(JobListener<V> pListener) {
        super.addJobListener(pListener);

        if (pListener instanceof ChunkDownloadListener)
            getScatteringPart().setChunkListener(
                    (ChunkDownloadListener) pListener);
    }

    @Override
    public void removeJobListener(JobListener<V> pListener) {
        // Removing any ChunkDownloadListener clears the part's chunk listener, whichever listener
        // was set.
        super.removeJobListener(pListener);

        if (pListener instanceof ChunkDownloadListener)
            getScatteringPart().setChunkListener(null);
    }

    @Override
    protected void willRetry() {
        super.willRetry();

        // The part is closed before a retry, after the base retry preparation has run.
        getScatteringPart().close();
    }

    @Override
    protected void runImpl() throws Throwable {
        // before running, updating
        // the byte range, given the scattering part.
        getReadCall().setSourceOffset(
                getScatteringPart().getSrcOffset());
        getReadCall().setReadLength(
                getScatteringPart().getPartLength());

        // The base runImpl then opens the part's stream and runs the call with the updated range.
        super.runImpl();
    }

}
