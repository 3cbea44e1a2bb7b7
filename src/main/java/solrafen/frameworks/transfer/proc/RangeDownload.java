package solrafen.frameworks.transfer.proc;

import solrafen.clouds.storage.Connector;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.job.HasErrorTranslator;
import solrafen.frameworks.job.JobRetryHandler;

import java.io.OutputStream;
import java.net.URI;

//================================================================================================
/**
 * Reads an entire cloud object, or a range of it given by a source offset and a length, through
 * the session's download call, writing the data to the configured output stream.
 *
 * @param <FOBJECT> the type of the session-specific representation of a file or object
 */
public class RangeDownload<FOBJECT>
        implements RangeReadCall<FOBJECT>, HasErrorTranslator {
    /**
     * The session's exception type is fixed to Exception, which is why call declares Exception.
     */
    private final Connector<FOBJECT, Exception> mSession;
    private final URI mURI;
    private long mOffset;
    private long mLength;
    /**
     * Not set by the constructor; stays null until setErrorTranslator is called.
     */
    private ErrorTranslator mErrorTranslator;
    /**
     * Volatile, so a stream set by one thread is seen by the thread that runs call. It may still
     * be null if never set; it is passed to download as is.
     */
    private volatile OutputStream mStream;
    //............................................................................................
    /**
     * Constructs a new instance of this call to read only part of an HCS object.
     *
     * @param pSession   is the session with the HCS service to download data from.
     * @param pURI       is the source URI to read data from.
     * @param pSrcOffset the number of bytes from the start of the source URI
     * from which to begin reading
     * @param pLength    the number of bytes to read in total
     */
    public RangeDownload(
        final Connector<FOBJECT, Exception> pSession,
        final URI pURI, final long pSrcOffset, final long pLength) {
        super();
        if (pSession == null) {
            throw new IllegalArgumentException("Null session not allowed");
        }
        if (pURI == null) {
            throw new IllegalArgumentException("Null URI not allowed");
        }
        // Only the constructor checks ranges; setSourceOffset and setReadLength store their values
        // unchecked.
        if (pSrcOffset < 0) {
            throw new IllegalArgumentException("Offset must be >=0, not [" + pSrcOffset + "]");
        }
        if (pLength < 0) {
            throw new IllegalArgumentException("Length must be >=0, not [" + pLength + "]");
        }
        this.mSession = pSession;
        this.mURI = pURI;
        this.mOffset = pSrcOffset;
        this.mLength = pLength;
    }
    //............................................................................................
    @Override
    public void setOutputStream(final OutputStream pStream) {
        this.mStream = pStream;
    }
    //............................................................................................
    @Override
    public JobRetryHandler getRetryHandler() {
        return mSession.getJobRetryHandler();
    }
    //............................................................................................
    @Override
    public void setSourceOffset(final long pSrcOffset) {
        // The new offset takes effect on the next call; with a length of 0 it is never used.
        this.mOffset = pSrcOffset;
    }
    //............................................................................................
    @Override
    public void setReadLength(final long pLength) {
        this.mLength = pLength;
    }
    //............................................................................................
    @Override
    public FOBJECT call()
            throws Exception {
        //............................................................................................
        // do nothing if zero length
        if (mLength == 0) {
            // A zero length skips the session entirely: nothing is written to the stream, and the
            // result is null rather than a session object.
            return null;
        }
        //............................................................................................
        return mSession.download(mURI, mOffset, mLength, mStream);
    }
    //............................................................................................
    @Override
    public ErrorTranslator getErrorTranslator() {
        // Null unless setErrorTranslator was called.
        return this.mErrorTranslator;
    }
    //............................................................................................
    public void setErrorTranslator(final ErrorTranslator pErrorTranslator) {
        this.mErrorTranslator = pErrorTranslator;
    }
    //............................................................................................
}
