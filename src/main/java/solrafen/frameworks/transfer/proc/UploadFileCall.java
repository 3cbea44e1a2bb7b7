package solrafen.frameworks.transfer.proc;

import solrafen.clouds.storage.Connector;
import solrafen.frameworks.job.ErrorTranslator;

import java.net.URI;

//================================================================================================
/**
 * Uploads a single object, which could be a regular file, or an object via an upload session,
 * to a destination URI in one part.
 *
 * @param <FOBJECT> the type of the session-specific representation of a file or object
 * @param <E>       the type of exception the {@link Connector} implementation throws
 * @see UploadPartCall
 */
public class UploadFileCall<FOBJECT, E extends Exception>
        extends BaseWriteCall<FOBJECT, E> {
    //............................................................................................
    private final URI mUri;
    //............................................................................................
    /**
     * @param pSession is the session with the HCS service to send data to.
     * @param pTranslator to translate errors.
     * @param pDestURI the URI to use when uploading/adding a new object (as a single part)
     * @param pTotalSize the number of bytes to upload.
     */
    public UploadFileCall(
        final Connector<FOBJECT, E> pSession,
        final ErrorTranslator pTranslator,
        final URI pDestURI,
        final long pTotalSize) {
        // The superclass rejects a null session first, so when both arguments are null the session
        // error is reported.
        super(pSession, pTranslator, pTotalSize);
        // Checked here so getUri and toString never see a null URI.
        if (pDestURI == null) {
            throw new IllegalArgumentException("Null destination URI not allowed.");
        }
        this.mUri = pDestURI;
    }
    //............................................................................................
    protected URI getUri() {
        return mUri;
    }
    //............................................................................................
    @Override
    public String toString() {
        // super.getClass still gives the runtime class, so subclasses print their own simple name.
        // Only the URI path is shown, e.g. "UploadFileCall to [/dir/a.bin]".
        return super
            .getClass()
            .getSimpleName() + " to [" + mUri.getPath() + "]";
    }
    // ...........................................................................................
}
