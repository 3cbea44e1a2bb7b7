/*
 * Runs one WriteCall as a block write job: the call is handed the buffer's input stream, its
 * return value becomes the job result, and its retry handler and optional error translator decide
 * retries and the recorded error.
 */
package solrafen.frameworks.transfer.job;

import solrafen.frameworks.io.buffer.DataBuffer;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.job.HasErrorTranslator;
import solrafen.frameworks.transfer.proc.WriteCall;

/**
 * Basic block write job 
 *
 * @param <V> the type of the write result
 */
public class WriteJobWCall<V> extends WriteJob<V> {

    private final WriteCall<V> mCall;
    private V mResult;
    
    public WriteJobWCall(DataBuffer pDataBuffer, long pDestBlock, long pDestOffset, WriteCall<V> pCall) {
        super(pDataBuffer, pDestBlock, pDestOffset);
        // Rejected here because the other methods use mCall without a null check.
        if (pCall == null) throw new IllegalArgumentException("Null call not allowed.");
        mCall = pCall;
    }
    
    @Override
    protected void initializeTransfer() throws Exception {
        super.initializeTransfer();
        setRetryHandler(mCall.getRetryHandler());
    }

    @Override
    protected void runImpl() throws Throwable {
        // The stream is set on the call before call() is invoked.
        mCall.setInputStream(openStream());
        mResult = mCall.call();
    }

    @Override
    protected String getDescription() {
        return super.getDescription() + " -> [" + mCall + "]";
    }
    
    @Override
    protected void setError(Throwable pThrowable) {
        // Calls that offer a translator have the error converted before it is recorded; a null
        // translator leaves the throwable unchanged.
        if (mCall instanceof HasErrorTranslator) {
            ErrorTranslator tr = ((HasErrorTranslator)mCall).getErrorTranslator();
            if (tr != null) pThrowable = tr.translate(pThrowable);
        }
        super.setError(pThrowable);
    }

    @Override
    public V getResult() {
        return mResult;
    }
}
