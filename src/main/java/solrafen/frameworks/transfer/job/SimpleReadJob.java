/*
 * Read job that sends its bytes to an output stream obtained from a provider rather than to a
 * buffer. runImpl opens the stream, hands it to the ReadCall and keeps the call's return value as
 * the result. The call also supplies the retry handler and may translate errors.
 */
package solrafen.frameworks.transfer.job;

import solrafen.frameworks.io.OutputStreamProvider;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.job.HasErrorTranslator;
import solrafen.frameworks.transfer.proc.ReadCall;

public class SimpleReadJob<V> extends BaseReadJob<V> {

    private final OutputStreamProvider mOsProvider;
    private final ReadCall<V> mCall;
    private V mResult;

    public SimpleReadJob(
            long pSrcBlock,
            long pSrcOffset,
            long pLength,
            OutputStreamProvider pOsProvider,
            ReadCall<V> pCall) {
        super(pSrcBlock, pSrcOffset, pLength);

        if (pCall == null)
            throw new IllegalArgumentException("Null read call not allowed.");

        if (pOsProvider == null)
            throw new IllegalArgumentException(
                    "Null output stream provider not allowed.");

        mOsProvider = pOsProvider;
        mCall = pCall;
    }

    protected OutputStreamProvider getOutputStreamProvider() {
        return mOsProvider;
    }

    protected ReadCall<V> getReadCall() {
        return mCall;
    }

    @Override
    protected void initializeTransfer() throws Exception {
        super.initializeTransfer();

        // The retry handler comes from the call, so each call type sets the job's retry policy.
        setRetryHandler(mCall.getRetryHandler());
    }

    @Override
    protected void runImpl() throws Throwable {
        // A new stream is opened each time runImpl runs and is kept in the inherited mOs field.
        mOs = mOsProvider.openStream();
        mCall.setOutputStream(mOs);
        mResult = mCall.call();
    }

    @Override
    public V getResult() {
        return mResult;
    }

    @Override
    protected void setError(Throwable pThrowable) {
        // The base records the translated throwable, not the original one.
        if (mCall instanceof HasErrorTranslator) {
            ErrorTranslator tr =
                    ((HasErrorTranslator) mCall).getErrorTranslator();
            if (tr != null)
                pThrowable = tr.translate(pThrowable);
        }
        super.setError(pThrowable);
    }
}
