/*
 * Write counterpart of SimpleReadJob: runImpl opens an input stream from the provider, passes it
 * to the WriteCall and stores the call's return value as the result. The job's size comes from the
 * provider, and the call supplies the retry handler and an optional error translator.
 */
package solrafen.frameworks.transfer.job;

import solrafen.frameworks.io.InputStreamProvider;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.job.HasErrorTranslator;
import solrafen.frameworks.transfer.proc.WriteCall;

public class SimpleWriteJob<V> extends BaseWriteJob<V> {

    private final InputStreamProvider mIsProvider;
    private final WriteCall<V> mCall;
    private V mResult;

    public SimpleWriteJob(
            long pDestBlock,
            long pDestOffset,
            InputStreamProvider pIsProvider,
            WriteCall<V> pCall) {
        // Unlike the read jobs, no length is passed; getSize asks the input stream provider each
        // time it is called.
        super(pDestBlock, pDestOffset);

        if (pCall == null)
            throw new IllegalArgumentException("Null write call not allowed.");

        if (pIsProvider == null)
            throw new IllegalArgumentException(
                    "Null input stream provider not allowed.");

        mIsProvider = pIsProvider;
        mCall = pCall;
    }

    protected InputStreamProvider getInputStreamProvider() {
        return mIsProvider;
    }

    protected WriteCall<V> getWriteCall() {
        return mCall;
    }

    @Override
    public long getSize() {
        return mIsProvider.getSize();
    }

    @Override
    protected void initializeTransfer() throws Exception {
        super.initializeTransfer();

        setRetryHandler(mCall.getRetryHandler());
    }

    @Override
    protected void runImpl() throws Throwable {
        // The opened stream is kept in the inherited mIs field before it is handed to the call.
        mIs = mIsProvider.openStream();
        mCall.setInputStream(mIs);
        mResult = mCall.call();
    }

    @Override
    protected void setError(Throwable pThrowable) {
        // A null translator, or a call without one, leaves the throwable as given.
        if (mCall instanceof HasErrorTranslator) {
            ErrorTranslator tr =
                    ((HasErrorTranslator) mCall).getErrorTranslator();
            if (tr != null)
                pThrowable = tr.translate(pThrowable);
        }
        super.setError(pThrowable);
    }

    @Override
    public V getResult() {
        return mResult;
    }
}
