package solrafen.frameworks.transfer.job;

import solrafen.clouds.storage.Connector;
import solrafen.frameworks.concurrent.ResumableException;
import solrafen.frameworks.concurrent.ResumableRunnable;
import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.io.StatTimes;
import solrafen.frameworks.transfer.PartialFile;
import solrafen.frameworks.transfer.TransferConfig;
import solrafen.frameworks.transfer.TransferPart;
import solrafen.frameworks.transfer.TransferSection;
import solrafen.frameworks.transfer.UploadTransfer;
import solrafen.frameworks.util.clock.Chrono;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.tx.InvalidRequestException;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Invokes the startTransfer() API call of the underlying storage service and provides the returned <code>UploadTransfer</code> object.
 * 
 *
 */
public abstract class UploadStarter extends BaseTransferJob<UploadTransfer> implements ResumableRunnable {
    private static final Logger sLog = LoggerFactory.getLogger(UploadStarter.class);
    private static final PartialFile[] NO_PARTIAL = new PartialFile[0];

    /**
     * Read once from the system properties; the default is true.
     */
    public final static boolean RESUMABLE_ENABLED =
        ConfigProps.getBoolProperty(System.getProperties(), "upload-starter.resumable.enabled", true);
    private static final String RESUMABLE_ENABLED_PROP = "upload-starter.resumable.enabled"; 
    
    
    /**
     * A partial matches only when its part size and transfer unique ID both equal this section's;
     * a null on either side never matches. The warning is logged only for a non-first section
     * whose ID matches but whose part size differs.
     */
    public static boolean sectionMatches(TransferSection pSection, long pPartSize, PartialFile pPartial) {
        if (pPartial == null || pSection == null) return false;
        if (pPartSize == pPartial.getPartSize() &&
            pSection.getTransferUniqueId().equals(pPartial.getTransferUniqueId())
            ) return true;
        if (!pSection.isFirst() &&
            pPartSize != pPartial.getPartSize() &&
            pSection.getTransferUniqueId().equals(pPartial.getTransferUniqueId())
            ) sLog.warn("Part size [" + pPartSize + "] does not match the part "
                    + "size found in partial [" + pPartial + "] (although IDs match)");
        if (sLog.isTraceEnabled()) sLog.trace("Section [" + pSection + "] does not match partial file [" + pPartial + "]");
        return false;
    }

    private boolean mDeleteBeforeUpload;
    private final boolean mAllowResume;
    private final String mTransferId;
    private final Object mAcl;
    private final Map<String, Object> mMetaData;
    private StatTimes mStamps;
    private final long mFinalSize;
    private final int mChunkSize;
    private long mPartSize;
    private final boolean mMultipart;
    private final TransferSection mTransferSection;
    private final boolean mEnableStartchecks;
    private final Connector<?, ?> mConnector;
    private final URI mPath;
    private ResumableState mResumableState;
    /**
     * Keeps the wait's chrono between resumed runs of the same job.
     */
    private class ResumableState {
        private Chrono mChrono;

        public ResumableState(Chrono pChrono) {
            super();
            mChrono = pChrono;
        }
    }
    private UploadTransfer mResult;
    
    
    
    /**
     * Construct the starter. Note that startchecks include the deletion of existing files and aborting / resuming of partial files.
     * @param pConnector the owner and handler of this action 
     * @param pTransferId transfer ID
     * @param pPath the path where the file to upload goes.
     * @param pFinalSize optional, size of the object. May be negative if unknown.
     * @param pChunkSize transfer block size
     * @param pPartSize transfer part size
     * @param pMultipart true for multipart transfers
     * @param pAllowResume true when existing partial files may be used
     * @param pEnableStartchecks if true, will look for existing files / partial files and handle according to their configs  
     * @param pDeleteBeforeUpload set true to delete any existing file from the target location before uploading a new one
     * @param pMetaData meta data dictionary
     * @param pStamps file time stamps
     * @param pAcl access control settings for the new upload
     * @param pSection allows to perform multipart / parallel transfers
     */
    public UploadStarter(Connector<?, ?> pConnector, String pTransferId, URI pPath,
            long pFinalSize, int pChunkSize, long pPartSize, boolean pMultipart, boolean pAllowResume, boolean pEnableStartchecks,
            boolean pDeleteBeforeUpload, Map<String, Object> pMetaData, StatTimes pStamps, Object pAcl, TransferSection pSection) {
        // The connector is required because it supplies the transfer config and the retry handler;
        // a null section means the transfer has no sections.
        if (pConnector == null) throw new IllegalArgumentException("Null connector not allowed.");
        mDeleteBeforeUpload = true;
        mConnector = pConnector;
        mTransferId = pTransferId;
        mPath = pPath;
        mFinalSize = pFinalSize;
        mChunkSize = pChunkSize;
        mPartSize = pPartSize;
        mMultipart = pMultipart;
        mAllowResume = pAllowResume;
        mEnableStartchecks = pEnableStartchecks;
        mDeleteBeforeUpload = pDeleteBeforeUpload;
        mMetaData = pMetaData;
        mStamps = pStamps;
        mAcl = pAcl;
        mTransferSection = pSection;
    }

    protected TransferConfig getTransferConfig() {
        return mConnector.getServiceConfig().getTransferConfig();
    }

    protected URI getTargetPath() {
        return mPath;
    }

    protected Map<String, Object> getMetaData() {
        return mMetaData;
    }

    protected StatTimes getTimeStamps() {
        return mStamps;
    }
    
    protected void setTimeStamps(StatTimes pStats) {
        mStamps = pStats;
    }

    protected int getChunkSize() {
        return mChunkSize;
    }

    protected boolean isEnableStartchecks() {
        return mEnableStartchecks;
    }

    protected boolean isDeleteBeforeUpload() {
        return mDeleteBeforeUpload;
    }

    protected void setDeleteBeforeUpload(boolean pDeleteBeforeUpload) {
        mDeleteBeforeUpload = pDeleteBeforeUpload;
    }

    protected boolean isAllowResume() {
        return mAllowResume;
    }

    public boolean isMultipart() {
        return mMultipart;
    }

    public long getPartSize() {
        return mPartSize;
    }

    protected void setPartSize(long pPartSize) {
        mPartSize = pPartSize;
    }
    
    protected long getFinalSize() {
        return mFinalSize;
    }

    protected String getTransferId() {
        return mTransferId;
    }

    protected Connector<?, ?> getConnector() {
        return mConnector;
    }

    protected TransferSection getTransferSection() {
        return mTransferSection;
    }

    /**
     * Always throws.
     */
    private void fail(String pMsg) throws InvalidRequestException {
        throw new InvalidRequestException(TrapError.PATH_ALREADY_EXISTS, pMsg);
    }
    
    // ---------------------------------------------------
    // Overridables for interfacing with the service implementation
    // ---------------------------------------------------
    
    protected abstract boolean directoryExists(URI pPath) throws Exception;
    protected abstract void deleteFile(URI pPath) throws Exception;
    protected abstract PartialFile[] listAllPartial(URI pPath) throws Exception;
    protected abstract UploadTransfer selectPartial(PartialFile[] pPartials) throws Exception;
    protected boolean sectionMatches(PartialFile pPartial) {return sectionMatches(mTransferSection, mPartSize, pPartial);}
    
    /**
     * Used for multipart transfers: wait until the "Section 0" transfer is started. 
     * NOTE this waits for any partial file selected by the implementation to appear. It does not just check
     * for the existence of a file with the specified path! 
     * @throws Exception 
     */
    protected UploadTransfer wait4SectionStarted() throws Exception {
        // The chrono is carried over from a resumed run, so the wait time adds up across resumes
        // instead of restarting at zero.
        Chrono chrono = mResumableState != null ? mResumableState.mChrono : new Chrono();
        TransferSection.WaitForSectionZero wfz = getTransferConfig().getWaitForParallelTransfer();
        // This loop ends on cancellation or once the elapsed time passes the configured maximum,
        // and then returns null.
        while (!isCancelled() && chrono.elapsedMillis() <= wfz.getMaxToWait4Start()) {
            PartialFile[] partials = listAllPartial(mPath);
            UploadTransfer partial = selectPartial(partials);
            if (partial != null) {
                // Clearing the state makes needRunResume() report false, so the job is not
                // scheduled again after the main section is found.
                mResumableState = null;
                return partial;
            }
            // When resumable runs are enabled, the thread is not held here. The chrono is kept and
            // a ResumableException is thrown so the job can be run again later; the sleep below is
            // reached only when this is disabled.
            if (RESUMABLE_ENABLED) {
                if (mResumableState == null) {
                    mResumableState = new ResumableState(chrono);
                }
                throw new ResumableException(this, "Main upload section not found for [" + mPath.getPath() +
                        "] after [" + chrono.elapsedMillis() + "] millis.");
            }
            try {
                // The delay depends on the elapsed time. An interrupt only cuts the sleep short,
                // and the loop then rechecks cancellation and the deadline.
                Thread.sleep(wfz.getWait4StartDelay(chrono.elapsedMillis()));
            } catch (InterruptedException e) {}
        }
        return null;
    }
    
    protected void verifySection(UploadTransfer pUpload) throws Exception {
        // A non-first section that may not reuse existing parts initialises its own section. The
        // first section, or any section allowed to resume, checks the parts already present.
        if (!mTransferSection.isFirst() && !mAllowResume) {
            //We're not "Section 0" and don't allow preexisting parts to be used
            pUpload.initSection(mChunkSize, mPartSize, mTransferSection);
        } else {
            pUpload.verifyMultipartParts(mChunkSize, mPartSize, mTransferSection);
        }
    }
    
    protected abstract void abortTransfer(UploadTransfer pUpload) throws Exception;
    protected abstract UploadTransfer createUploadTransfer(URI pPath, Map<String, Object> pMetaData, Object pAcl, TransferSection pSection)
            throws Exception;
    
    /**
     * Resume is refused when both final sizes are known and differ, for example 1000 against 1200;
     * a negative size on either side skips this check. For transfers without sections and with a
     * known part size, the first existing part's length must equal that part size.
     */
    protected boolean isResumePossible(UploadTransfer pUpload) {
        if (getFinalSize() >= 0 && pUpload.getPartialFile().getFinalSize() >= 0 &&
            getFinalSize() != pUpload.getPartialFile().getFinalSize()) return false;
        //Check if we can handle multipart chunks of that size
        if (pUpload != null && mPartSize > 0 && mTransferSection == null) {
            TransferPart[] parts = pUpload.getParts();
            if (parts.length > 0 && mPartSize != parts[0].getLength()) return false;
        }
        return pUpload != null;
    }

    /**
     * A value of 0 makes prepareStartTransfer() abort the partial and start over.
     */
    protected long getContentLength(UploadTransfer pTransfer) throws Exception {
        return pTransfer.getLowestContiguousByte();            
    }

    /**
     * Called with the selected (existing) transfer, or null if a new one is to be created; adopts the part size
     * of an existing transfer.
     * @param pTransfer
     * @throws Exception
     */
    protected UploadTransfer usingSelectedPartial(UploadTransfer pTransfer) throws Exception {
        // Adopting the partial's part size keeps new parts aligned with the existing ones;
        // sectionMatches() also reads this value afterwards.
        if (pTransfer != null) setPartSize(pTransfer.getPartialFile().getPartSize());
        return pTransfer;
    }
    
    // ---------------------------------------------------
    // Upload startup (with startchecks)
    // ---------------------------------------------------

    
    /**
     * Obtain an upload for this service handler.
     * @return an <code>UploadTransfer</code> instance (according to the service's transfer manager type)
     * @throws Exception
     * @throws InvalidRequestException in case we're enforcing non-existence and find an entry in the way 
     */
    UploadTransfer prepareStartTransfer() throws InvalidRequestException, Exception {
        // A directory at the target path fails with PATH_ALREADY_EXISTS.
        if (mEnableStartchecks && directoryExists(mPath)) 
            fail("A directory exists at path [" + mPath + "]");
        
        //Eventually select a compatible partial upload
        PartialFile[] partials = NO_PARTIAL;
        // Without start checks, selectPartial() still runs, but it receives an empty array.
        if (mEnableStartchecks) {
            partials = listAllPartial(mPath);
        }
        UploadTransfer partial = selectPartial(partials);
        //Abort partial if !ALLOW_RESUME (and we don't need just one section to be started)
        if (partial != null && (
               !mAllowResume || 
                getContentLength(partial) == 0) &&    //Restart zero-byte transfers just in case
                (mTransferSection == null || mTransferSection.isFirst())) {
            // In parallel/multipart transfers we don't want to abort a transfer from another session 
            // which we possibly aren't specifically matching sections for (e.g. if policy is resume=none)
            if (sLog.isInfoEnabled()) sLog.info("Aborting transfer with [" + partial + "]");
            // The partial is aborted when resume is not allowed or it holds no contiguous bytes.
            // Only a transfer without sections, or the first section, does this, so other sections
            // never abort a shared upload.
            abortTransfer(partial);
            partial = null;
        }
        //Delete any existing file before upload
        if (mEnableStartchecks && mDeleteBeforeUpload && 
                (mTransferSection == null || mTransferSection.isFirst())) {
            // Only a transfer without sections, or the first section, deletes the target, so
            // parallel sections do not remove a file their partners are writing.
            deleteFile(mPath);
        }
        //Check if resume is possible with parameters described on the partial
        if (partial != null) { 
            // An incompatible partial is aborted and dropped, so doStartTransfer() creates a new
            // upload.
            if (!isResumePossible(partial)) {
                if (sLog.isInfoEnabled()) sLog.info("Resume not possible - aborting transfer with [" + partial + "]");
                abortTransfer(partial);
                partial = null;
            }
        }
        return partial;
    }
    
    /**
     * If Section 0 has not started, wait (with timeout) for it to start
     * Otherwise perform an efficient checking of the match for all parts
     * @return Upload session
     * @throws IOException
     * @throws Exception
     */
    UploadTransfer ensureSectionsStarted(UploadTransfer pPartial) throws Exception {
        //In case of multipart / parallel transfers, we need to check if a partner is (or is to be) initiating the file
        if (mTransferSection != null) {
            // Non-first sections without a partial wait for section 0. Cancellation returns null,
            // and running out of time raises an IOException.
            if (!mTransferSection.isFirst() && pPartial == null) {
                //wait for Section 0's partner to start
                pPartial = wait4SectionStarted();
                if (isCancelled()) return null;
                if (pPartial == null) throw new IOException("No upload found for [" + mPath.getPath() +
                        "] after [" + getTransferConfig().getWaitForParallelTransfer().getMaxToWait4Start() + "] millis.");
            }
            //Verify the upload session is OK to handle the requested section
            if (pPartial != null) verifySection(pPartial);
        }
        return pPartial;
    }
    
    /**
     * Obtain an upload for this service handler.
     * @param pPartial eventual upload partial to match sections on
     * @return an <code>UploadTransfer</code> instance (according to the service's transfer manager type)
     * @throws Exception
     * @throws InvalidRequestException in case we're enforcing non-existence and find an entry in the way 
     */
    UploadTransfer doStartTransfer(UploadTransfer pPartial) throws InvalidRequestException, Exception {
        if (isCancelled()) return null;
        //Create new transfer object if no usable partial is found
        pPartial = usingSelectedPartial(pPartial);
        return pPartial != null ? pPartial : createUploadTransfer(mPath, mMetaData, mAcl, mTransferSection);
    }
    
    public UploadTransfer startTransfer() throws InvalidRequestException, Exception {
        UploadTransfer result = null; 
        // On a resumed run the abort and delete checks already happened, so only the wait for
        // section 0 continues.
        if (mResumableState == null) {
            result = prepareStartTransfer();
        }
        result = ensureSectionsStarted(result);
        return doStartTransfer(result);
    }
    
    // ---------------------------------------------------
    // << Overrides
    // ---------------------------------------------------
    
    @Override
    protected void initializeTransfer() throws Exception {
        super.initializeTransfer();
        setRetryHandler(mConnector.getJobRetryHandler());
    }
    
    @Override
    public long getRunResumeDelay(TimeUnit pUnit) {
        if (pUnit == null) pUnit = TimeUnit.MILLISECONDS;
        // This relies on mResumableState being set, which is the case only while needRunResume()
        // is true. A null unit is treated as milliseconds.
        return pUnit.convert(
                getTransferConfig().getWaitForParallelTransfer().getWait4StartDelay(
                        mResumableState.mChrono.elapsedMillis()), TimeUnit.MILLISECONDS);
    }

    @Override
    public boolean needRunResume() {
        return mResumableState != null;
    }

    @Override
    public void runResume() {
        // The whole job runs again; startTransfer() sees the saved state and skips the
        // preparation.
        run();
    }
    
    @Override
    protected final void runImpl() throws Exception {
        mResult = startTransfer();
    }

    @Override
    public UploadTransfer getResult() {
        return mResult;
    }

    @Override
    protected String getDescription() {
        return super.getDescription() + " for [" + mPath.getPath() + "]";
    }

}
