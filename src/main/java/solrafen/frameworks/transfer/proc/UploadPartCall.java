package solrafen.frameworks.transfer.proc;

import solrafen.clouds.storage.Connector;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.transfer.UploadResume;

//================================================================================================
/**
 * Uploads/writes a single part in a multipart upload.
 *
 * @param <FOBJECT> the type of the session-specific representation of a file or object
 * @param <E>       the type of exception the {@link Connector} implementation throws
 */
public class UploadPartCall<FOBJECT, E extends Exception>
        extends BaseWriteCall<FOBJECT, E> {
    //............................................................................................
    private final UploadResume<?> mUpload;
    /**
     * Stored as given; no range or sign check is made.
     */
    private final int mPartIndex;
    //............................................................................................
    /**
     * @param pSession is the session with the HCS service to send data to.
     * @param pTranslator to translate errors
     * @param pUpload represents the multi part upload resume state, providing an identifier
     * @param pPartInd the part index
     * @param pPartLength the part size
     */
    public UploadPartCall(
        final Connector<FOBJECT, E> pSession,
        final ErrorTranslator pTranslator,
        final UploadResume<?> pUpload,
        final int pPartInd,
        final long pPartLength) {
        // The part length becomes the size, which setNewLength may later replace.
        super(pSession, pTranslator, pPartLength);
        // Neither the upload state nor the part index is checked; a null upload makes toString
        // throw NullPointerException through getUpload().getPath().
        this.mUpload = pUpload;
        this.mPartIndex = pPartInd;
    }
    //............................................................................................
    protected UploadResume<?> getUpload() {
        return mUpload;
    }
    //............................................................................................
    /**
     * @return the part index
     */
    protected int getPartIndex() {
        return mPartIndex;
    }
    //............................................................................................
    @Override
    public String toString() {
        // super.getClass gives the runtime class, so subclasses print their own name. The path
        // comes from the upload resume state, not from a URI.
        return super
            .getClass()
            .getSimpleName() + " to [" + getUpload().getPath() + "]";
    }
    //............................................................................................
}
