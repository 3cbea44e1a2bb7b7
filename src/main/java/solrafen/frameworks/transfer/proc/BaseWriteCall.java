package solrafen.frameworks.transfer.proc;

import solrafen.clouds.storage.Connector;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.job.HasErrorTranslator;
import solrafen.frameworks.job.JobRetryHandler;

import java.io.InputStream;

//================================================================================================
/**
 * Provides some basic states used for both {@link UploadFileCall} and {@link UploadPartCall}.
 *
 * @param <FOBJECT> the type of the session-specific representation of a file or object
 * @param <E>       the type of exception the {@link Connector} implementation throws
 */
public abstract class BaseWriteCall<FOBJECT, E extends Exception>
        implements HasErrorTranslator {
    //............................................................................................
    private final Connector<FOBJECT, E> mSession;
    /**
     * The translator is not checked, so it may be null, and getErrorTranslator then returns null.
     */
    private final ErrorTranslator mErrorTranslator;
    /**
     * Null until setInputStream is called; getStream returns whatever was set last.
     */
    private InputStream mStream;
    /**
     * Not final: setNewLength replaces the size given at construction, and getSize returns the
     * latest value. No range check is made.
     */
    private long mSize;
    //............................................................................................
    /**
     * @param pSession is the session with the HCS service to send data to.
     * @param pErrorTranslator to translate errors
     * @param pSize the number of bytes to write
     */
    public BaseWriteCall(
        final Connector<FOBJECT, E> pSession,
        final ErrorTranslator pErrorTranslator,
        final long pSize) {
        super();
        // Rejecting a null session here lets getConnector and getRetryHandler use it without
        // further checks.
        if (pSession == null) {
            throw new IllegalArgumentException("Null session not allowed.");
        }
        this.mSession = pSession;
        this.mErrorTranslator = pErrorTranslator;
        this.mSize = pSize;
    }
    //............................................................................................
    /**
     * Obtains the {@link Connector} to use in making the upload call.
     *
     * @return the protocol session
     */
    protected Connector<FOBJECT, E> getConnector() {
        return mSession;
    }
    //............................................................................................
    public JobRetryHandler getRetryHandler() {
        // Asked of the session on every call rather than stored here.
        return mSession.getJobRetryHandler();
    }
    //............................................................................................
    public void setInputStream(final InputStream pStream) {
        this.mStream = pStream;
    }
    //............................................................................................
    protected InputStream getStream() {
        return mStream;
    }
    //............................................................................................
    protected long getSize() {
        return this.mSize;
    }
    //............................................................................................
    public void setNewLength(final long pLength) {
        this.mSize = pLength;
    }
    //............................................................................................
    @Override
    public ErrorTranslator getErrorTranslator() {
        return this.mErrorTranslator;
    }
    //............................................................................................
}
