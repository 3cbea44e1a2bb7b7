/*
 * Runs a ReadCall as the body of a buffered read job. The call writes into the job's data buffer
 * stream, and its return value becomes the job result. Its retry handler and error translator,
 * when present, are applied to the job.
 */
package solrafen.frameworks.transfer.job;

import solrafen.frameworks.io.buffer.DataBuffer;
import solrafen.frameworks.io.pool.BufferPool;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.job.HasErrorTranslator;
import solrafen.frameworks.transfer.proc.ReadCall;

public class ReadJobWCall<V> extends ReadJob<V> {
    private final ReadCall<V> mCall;
    private V mResult;

    public ReadJobWCall(
            DataBuffer pDataBuffer,
            long pSrcBlock,
            long pSrcOffset,
            long pLength,
            ReadCall<V> pCall) {
        super(pDataBuffer, pSrcBlock, pSrcOffset, pLength);

        if (pCall == null)
            throw new IllegalArgumentException("Null call not allowed.");

        mCall = pCall;
    }

    public ReadJobWCall(
            BufferPool pBufferPool,
            long pSrcBlock,
            long pSrcOffset,
            long pLength,
            ReadCall<V> pCall) {
        super(pBufferPool, pSrcBlock, pSrcOffset, pLength);

        if (pCall == null)
            throw new IllegalArgumentException("Null call not allowed.");

        mCall = pCall;
    }

    @Override
    protected void initializeTransfer() throws Exception {
        super.initializeTransfer();

        // The call's retry handler is taken only after the base initialization has allocated the
        // buffer.
        setRetryHandler(mCall.getRetryHandler());
    }

    @Override
    protected void runImpl() throws Throwable {
        // The stream is set before call(), so the call already holds the buffer's output stream
        // when it runs.
        mCall.setOutputStream(openStream());
        mResult = mCall.call();
    }

    @Override
    public V getResult() {
        return mResult;
    }

    @Override
    protected void setError(Throwable pThrowable) {
        if (mCall instanceof HasErrorTranslator) {
            ErrorTranslator tr =
                    ((HasErrorTranslator) mCall).getErrorTranslator();
            // Without a translator, the original throwable is recorded unchanged.
            if (tr != null)
                pThrowable = tr.translate(pThrowable);
        }
        super.setError(pThrowable);
    }
}
