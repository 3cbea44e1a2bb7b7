package solrafen.frameworks.transfer.job;

import solrafen.clouds.storage.Connector;
import solrafen.frameworks.job.WaitForAll;
import solrafen.frameworks.transfer.PartialFile;
import solrafen.frameworks.transfer.TransferConfig;
import solrafen.frameworks.transfer.TransferPart;
import solrafen.frameworks.transfer.UploadTransfer;

import java.io.IOException;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Job that waits for all part write jobs, then turns the uploaded parts into the target file.
 */
public abstract class UploadFinisher extends BaseTransferJob<UploadTransfer> {
    private static final Logger sLog
            = LoggerFactory.getLogger(UploadFinisher.class);

    protected final Connector<?, ?> mConnector;
    private final WaitForAll mWaitForParts;
    private volatile UploadTransfer mUpload;

    public UploadFinisher(
            Connector<?, ?> pConnector,
            UploadTransfer pUpload,
            BaseWriteJob<TransferPart>[] pParts) {
        super(-2);

        if (pConnector == null)
            throw new IllegalArgumentException("Null connector not allowed.");

        if (pUpload == null)
            throw new IllegalArgumentException(
                    "Null upload transfer not allowed.");

        if (pParts == null)
            throw new IllegalArgumentException(
                    "Null part list not allowed.");

        mConnector = pConnector;
        mUpload = pUpload;
        mWaitForParts = new WaitForAll(pParts, true);
    }

    protected TransferConfig getTransferConfig() {
        return mConnector.getServiceConfig().getTransferConfig();
    }

    @Override
    protected void initializeTransfer() throws Exception {
        super.initializeTransfer();

        setRetryHandler(getConnector().getJobRetryHandler());
    }

    protected Connector<?, ?> getConnector() {
        return mConnector;
    }

    protected abstract void deleteFile(URI pPath) throws Exception;

    protected abstract boolean fileExists(URI pPath) throws Exception;

    protected abstract TransferPart[] listTransferParts(PartialFile pPartial)
            throws Exception;

    protected abstract void consolidateParts() throws Exception;

    /**
     * Optional handler for section files, called after the parts of a
     * parallel upload have been consolidated.
     */
    protected void handleSectionFile() throws Exception {
        // Nothing, by default.
    }

    protected void finalizeMultipartUpload() throws Exception {
        consolidateParts();
    }

    /**
     * The target file existing is the completion test. Another session may have created it.
     */
    private boolean isTransferDone(UploadTransfer pUpload)
    throws Exception {
        return fileExists(pUpload.getPartialFile().getTargetPath());
    }

    /**
     * Lists the parts repeatedly. Consolidates once the contiguous bytes reach the final size.
     * Otherwise it waits if only a few parts are missing, or leaves the work to another session.
     * In that last case it returns normally without consolidating.
     */
    protected void finalizeParallelUpload() throws Exception {
        boolean done = false;
        long sizeToTransfer =
                mUpload.getPartialFile().getFinalSize();
        long partSize = mUpload.getPartialFile().getPartSize();

        while (!done && !isCancelled()) {
            TransferPart[] parts = null;
            try {
                // list parts
                parts = listTransferParts(mUpload.getPartialFile());
                if (sLog.isDebugEnabled())
                    sLog.debug("Found [" + (parts == null ? 0 : parts.length)
                            + "] parts");
                if (parts == null || parts.length == 0) {
                    // listing has found no part: the consolidation may
                    // already have been done, possibly by another session.
                    // Check whether the target file exists.
                    if (isTransferDone(mUpload)) {
                        done = true;
                        break;
                    }
                }
            } catch (Exception e) {
                // A listing failure is ignored only when the target file already exists. Any other
                // failure is rethrown.
                if (isTransferDone(mUpload)) {
                    // the part listing can fail if another session was
                    // finalizing the upload: if the target file is here,
                    // the upload has successfully been consolidated.
                    done = true;
                    break;
                }
                // Else, the error indicated an issue, and not
                // a successful finalization of the transfer.
                throw e;
            }

            // update parts in the upload
            mUpload.setParts(parts, true);

            // check if there is no more byte to upload
            done = isTransferDone(mUpload);

            if (sLog.isDebugEnabled())
                sLog.debug("After listing parts, lcb is ["
                    + mUpload.getLowestContiguousByte()
                    + "], for a total-size ["
                    + sizeToTransfer
                    + "], finalization done ["
                    + done + "]");
            if (done)
                break;

            // Consolidation needs every byte up to the final size to be contiguous. Gaps send the
            // loop to the wait branch.
            if (mUpload.getLowestContiguousByte() == sizeToTransfer) {
                // can consolidate
                try {
                    consolidateParts();
                    handleSectionFile();
                    done = true;
                } catch (IOException e) {
                    // A failed consolidation still counts as success if the target exists, for
                    // example because another session finished first.
                    if (!isTransferDone(mUpload))
                        throw e;
                    // Else, up and done.
                    done = true;
                } catch (Exception e) {
                    if (!isTransferDone(mUpload))
                        throw e;
                    // Else, up and done.
                    done = true;
                }

            } else {
                // Missing parts, rounded up. Example: final size 1000, parts total 650, part size
                // 100. That gives 350 + 99 = 449, and 449 / 100 = 4 parts missing.
                long bytes = sizeToTransfer -
                    UploadTransfer.getTotalBytes(parts);
                // missing bytes: check how many parts
                bytes += (partSize - 1); // round-to-ceil
                long missing = bytes/partSize;
                // Below the threshold, the loop sleeps and then lists again. An interrupt only
                // cuts the sleep short.
                if (missing < getTransferConfig().getMissingPartCountToWait()) {
                    // wait a little for more to upload
                    try {
                        Thread.sleep(getTransferConfig()
                                .getMissingPartCountWait());
                    } catch (InterruptedException ie) {
                        // continue
                    }
                } else {
                    // too many parts still remain, let another session do
                    // the consolidation
                    if (sLog.isDebugEnabled())
                        sLog.debug("Parallel upload consolidation: still ["
                                + missing + "] missing parts, "
                                + "another session will do the "
                                + "consolidation, exiting");
                    // Leaving here with done false and no cancellation ends the method without an
                    // error.
                    break;
                }
            }
        }

        if (sLog.isDebugEnabled())
            sLog.debug("finalizeParallelUpload, done: [" + done
                    + "], cancelled: [" + isCancelled() + "]");

        // Failing to finish counts as an error only when it was caused by cancellation.
        if (!done && isCancelled()) {
            throw new IOException("Finalization was cancelled"
                    + " for section ["
                    + mUpload.getTransferSection()
                    + "]");
        }
    }

    @Override
    protected void runImpl() throws Throwable {
        // Consolidation waits on the outcome of every part job.
        mWaitForParts.run();

        // Consolidates only when all parts completed. Otherwise a part error is rethrown unless
        // the job was cancelled, and a cancelled job ends silently.
        if (mWaitForParts.hasCompleted()) {
            // Consolidate only when all parallel transfers are done.

            if (mUpload.getTransferSection() == null) {
                // No section: simple multipart
                finalizeMultipartUpload();
            } else {
                // Section-aware upload
                finalizeParallelUpload();
            }

        } else if (!isCancelled()
                && mWaitForParts.getError() != null) {
            throw mWaitForParts.getError();
        }
    }

    protected UploadTransfer getUploadTransfer() {
        return mUpload;
    }

    @Override
    public UploadTransfer getResult() {
        return getUploadTransfer();
    }

    @Override
    protected String getDescription() {
        return super.getDescription() + " for [" + mUpload.getPath() + "]";
    }
}
