/*
 * Abstract base for upload strategies that turns incoming data buffers into write jobs and
 * finalizes them according to the transfer's upload policy: single put, multipart or dynamic.
 * startTransfer builds and runs an upload starter job. If that job's result is an UploadResume, it
 * configures resume on the gathering upload, and resumeStartTransfer reruns the same starter.
 * createWriteJob sends each buffer either straight to a write call or through the GatheringUpload,
 * which maps buffers onto GatheringParts, and only parts with no job owner yet get a new
 * GatheringWriteJob. For the dynamic policy, the lock-guarded DynamicUploadState holds back the
 * first part so that a small upload can still end as a single write once the multipart upload is
 * aborted.
 */
package solrafen.transfer.proxy.tx;

import solrafen.clouds.storage.Connector;
import solrafen.frameworks.concurrent.ResumableRunnable;
import solrafen.frameworks.io.buffer.DataBuffer;
import solrafen.frameworks.io.gathering.ChunkUploadListener;
import solrafen.frameworks.io.gathering.GatheringPart;
import solrafen.frameworks.job.AsJob;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.job.ThreadedJobExecutor;
import solrafen.frameworks.transfer.GatheringUpload;
import solrafen.frameworks.transfer.UploadPolicy;
import solrafen.frameworks.transfer.UploadResume;
import solrafen.frameworks.transfer.job.BaseWriteJob;
import solrafen.frameworks.transfer.job.GatheringWriteJob;
import solrafen.frameworks.transfer.job.WriteJobWCall;
import solrafen.frameworks.transfer.proc.WriteCall;
import solrafen.transfer.proxy.TrapError;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for upload strategy.
 */
public abstract class UploadStrategy
    extends TransferStrategy {

    //~ Static constants -------------------------------------------------------

    private static final Logger sLog = LoggerFactory.getLogger(UploadStrategy.class);

    //~ Instance fields --------------------------------------------------------

    private GatheringUpload mGathering;
    /**
     * Created in startTransfer and kept so that resumeStartTransfer can rerun it and
     * doRemoteCancel can cancel it; while it is null, both resuming and uploadStarted throw.
     */
    private AsJob<?> mUploadStarter;
    /**
     * Set from the starter's result in uploadStarted; configureResume requires it, and the finish
     * and abort logs print it.
     */
    private UploadResume<?> mResumeInfo;
    /**
     * Non-null only when the transfer's policy was DYNAMIC at construction, so
     * createDynamicPartJob and doFinishDynamic rely on being reached only under that policy.
     */
    private final DynamicUploadState mDynamicState;
    /**
     * One observer is shared by every gathering part this strategy creates a job for, so all
     * throttling changes resize the same executor pool.
     */
    private final GatheringPart.ThrottlingStateObserver mThrottlingStateObserver;

    //~ Constructors -----------------------------------------------------------

    public UploadStrategy(TrapTransfer pTransfer,
                          Connector pSession,
                          JobExecutor pExecutor,
                          GatheringUpload pGathering) {
        super(pTransfer, pSession, pExecutor);
        mGathering = pGathering;
        DynamicUploadState dyn = null;
        if (pTransfer.getUploadPolicy() == UploadPolicy.DYNAMIC) {
            dyn = new DynamicUploadState();
        }
        mDynamicState = dyn;
        mThrottlingStateObserver = new GatheringPart.ThrottlingStateObserver() {
            // Evaluated once when the observer is built; for any other executor type the callback
            // does nothing.
            final boolean mTje = mExecutor instanceof ThreadedJobExecutor;

            @Override
            public void streamThrottlingChanged(boolean pThrottled) {
                if (!mTje) {
                    return;
                }
                // A throttled stream grows the thread pool, and an unthrottled one shrinks it
                // again.
                if (pThrottled) {
                    ((ThreadedJobExecutor)mExecutor).growPool();
                } else {
                    ((ThreadedJobExecutor)mExecutor).shrinkPool();
                }
            }
        };
    }

    //~ Methods ----------------------------------------------------------------

    /**
     * @see solrafen.transfer.proxy.tx.TransferStrategy#destroy()
     */
    @Override
    public void destroy() {
        super.destroy();
        // A failure to destroy the gathering upload is only logged at debug level, so destroy
        // itself never throws for it.
        if (mGathering != null) {
            try {
                mGathering.destroy();
            } catch (IOException io) {
                if (sLog.isDebugEnabled()) {
                    sLog.debug("Error destroying [" + mGathering + "]: " + io, io);
                }
            }
        }
    }

    DynamicUploadState getDynamicUploadState() {
        return mDynamicState;
    }

    protected GatheringUpload getGatheringUpload() {
        return mGathering;
    }

    /**
     * Only a non-null value can be set here, but the constructor accepts null, and a null
     * gathering makes the job factories build plain write jobs that bypass gathering.
     */
    protected void setGatheringUpload(GatheringUpload pGathering) {
        if (pGathering == null) {
            throw new IllegalArgumentException("Null gathering not allowed.");
        }
        mGathering = pGathering;
    }

    protected abstract AsJob<?> createUploadStarter() throws Exception;

    protected void setUploadResume(UploadResume<?> pUploadResume) {
        mResumeInfo = pUploadResume;
    }

    protected void cancelUpload() throws Exception {}

    /**
     * Precondition: an UploadResume must already be set, normally by uploadStarted. The gathering
     * upload is repositioned at the lowest contiguous byte and lowest part id recorded in it.
     */
    protected void configureResume() {
        if (mResumeInfo == null) {
            throw new IllegalStateException("No resume info.");
        }
        TrapTransferConfigurator.configureResume(getGatheringUpload(),
                                                 getRemoteSession().getStorageSpec(),
                                                 mResumeInfo.getLowestContiguousByte(),
                                                 mResumeInfo.getLowestPartId(),
                                                 getTransfer());
        if (sLog.isDebugEnabled()) {
            sLog.debug("Started upload to [" + getTransfer().getURI() + "], resume-allowed [" + getTransfer().isAllowResume()
                            + "], lowest-byte [" + mResumeInfo.getLowestContiguousByte() + "], upload-resume [" + mResumeInfo
                            + "], transfer [" + getTransfer() + "]");

        }
    }

    /**
     * Runs after the starter has run or resumed. assertNoError is called before the result is
     * read, and resume is configured only when the result is an UploadResume; any other result
     * leaves the gathering upload untouched.
     */
    protected void uploadStarted() throws Exception {
        if (mUploadStarter == null) {
            throw new IllegalStateException("No upload starter !");
        }
        assertNoError(mUploadStarter);
        Object resume = mUploadStarter.getResult();
        if (resume instanceof UploadResume) {
            setUploadResume((UploadResume)resume);
            configureResume();
        }
    }

    /**
     * @see solrafen.transfer.proxy.tx.TransferStrategy#startTransfer()
     */
    @Override
    protected void startTransfer() throws Exception {
        super.startTransfer();
        // A subclass may return null here, and then no starter runs and no resume is configured.
        mUploadStarter = createUploadStarter();
        if (mUploadStarter != null) {
            mUploadStarter.run();
            uploadStarted();
        }
    }

    @Override
    protected void resumeStartTransfer() throws Exception {
        if (mUploadStarter == null) {
            throw new IllegalStateException("No upload starter found for resuming transfer start!");
        }
        // Resuming reruns the same starter object, so it must implement ResumableRunnable; any
        // other starter is rejected.
        if (!(mUploadStarter instanceof ResumableRunnable)) {
            throw new IllegalStateException("Upload starter [" + mUploadStarter + "] is not resumable!");
        }
        ((ResumableRunnable)mUploadStarter).runResume();
        uploadStarted();
    }

    /**
     * @see solrafen.transfer.proxy.tx.TransferStrategy#doRemoteCancel()
     */
    @Override
    protected void doRemoteCancel() throws Exception {
        super.doRemoteCancel();
        if (mUploadStarter == null) {
            return;
        }
        // While the starter is still running, cancelling it is enough; once it has finished, the
        // upload it began is cancelled through cancelUpload, which is a no-op by default.
        if (!mUploadStarter.isDone()) {
            mUploadStarter.cancel();
        } else {
            cancelUpload();
        }
    }

    //~ File transfer ----------------------------------------------------------

    protected abstract WriteCall<?> createWriteFileCall(long pLength);

    /**
     * Default null: a subclass that must write at a non-zero offset has to override this, or
     * createWriteFileCall throws.
     */
    protected WriteCall<?> createRafWriteFileCall(long pDstOffset,
                                                  long pLength) {
        return null;
    }

    protected WriteCall<?> createWriteFileCall(long pDstOffset,
                                               long pLength) {
        // Example: offset 0 with length 500 goes to createWriteFileCall(500); offset 4096 needs a
        // random-access call, and a null one raises IllegalStateException.
        if (pDstOffset > 0) {
            WriteCall<?> result = createRafWriteFileCall(pDstOffset, pLength);
            if (result == null) {
                throw new IllegalStateException("No Random access write call for writing at offset [" + pDstOffset + "], length [" + pLength + "] in ["
                                + getClass().getSimpleName() + "]");
            }
            return result;
        }
        return createWriteFileCall(pLength);
    }

    protected BaseWriteJob<?> createDefaultWriteJob(long pBlock,
                                                    long pDestOffset,
                                                    DataBuffer pBuffer) {
        // The write call is sized from the buffer length, so each default job writes exactly one
        // buffer at its destination offset.
        return new WriteJobWCall<>(pBuffer, pBlock, pDestOffset, createWriteFileCall(pDestOffset, pBuffer.getLength()));
    }

    protected WriteCall<?> createWriteFileCall(GatheringPart pPart) {
        return createWriteFileCall(pPart.getDestOffset(), pPart.getSize());
    }

    /**
     * Single-put path. It returns null when the buffer's part already has a job owner, meaning an
     * earlier job is already writing that part.
     */
    protected BaseWriteJob<?> createWriteFileJob(long pBlock,
                                                 long pDestOffset,
                                                 DataBuffer pBuffer) {
        if (getGatheringUpload() == null) {
            return createDefaultWriteJob(pBlock, pDestOffset, pBuffer);
        }
        GatheringPart[] gbs = null;
        try {
            gbs = getGatheringUpload().addBuffer(pBuffer, pBlock, pDestOffset);
            if (sLog.isTraceEnabled()) {
                sLog.trace("create write job, got: " + Arrays.toString(gbs));
            }
        } catch (IOException e) {
            String msg = "Could not add buffer to gathering transfer: " + e;
            sLog.warn(msg);
            throw new IllegalStateException(msg, e);
        }
        // Single put expects addBuffer to yield exactly one part; more than one is rejected.
        if (gbs.length > 1) {
            throw new IllegalStateException("Multiple gathering buffers are unexpected for a single upload, but retrieved: " + Arrays.toString(gbs));
        }
        final GatheringPart gb = gbs[0];
        // Only the first buffer to reach a part creates its job; the observer is attached at the
        // same moment, so throttling on that part resizes the pool.
        if (!gb.hasJobOwner()) {
            gb.setThrottlingStateObserver(mThrottlingStateObserver);
            return new GatheringWriteJob<>(gb.getPartIndex(), gb.getDestOffset(), gb, createWriteFileCall(gb));
        }
        return null;
    }

    //~ Multipart upload -------------------------------------------------------

    protected UploadResume<?> getResumeInfo() {
        return mResumeInfo;
    }

    protected abstract WriteCall<?> createWritePartCall(int pPartIndex,
                                                        long pDestOffset,
                                                        long pPartLength);

    /**
     * The block number is cast to an int and used as the part index.
     */
    protected BaseWriteJob<?> createDefaultMultipartWriteJob(long block,
                                                             long destOffset,
                                                             DataBuffer buffer) {
        return new WriteJobWCall<>(buffer, block, destOffset, createWritePartCall((int)block, destOffset, buffer.getLength()));
    }

    protected WriteCall<?> createWritePartCall(GatheringPart pGatheringPart) {
        return createWritePartCall(pGatheringPart.getPartIndex(), pGatheringPart.getDestOffset(), pGatheringPart.getPartLength());
    }

    /**
     * One buffer may touch several parts. A GatheringWriteJob is built for each part not yet
     * owned, and already owned parts are skipped.
     */
    protected BaseWriteJob<?> createWritePartJob(long block,
                                                 long destOffset,
                                                 DataBuffer buffer) {
        if (getGatheringUpload() == null) {
            return createDefaultMultipartWriteJob(block, destOffset, buffer);
        }
        GatheringPart[] gbs = null;
        try {
            gbs = getGatheringUpload().addBuffer(buffer, block, destOffset);
            if (sLog.isTraceEnabled()) {
                sLog.trace("create write job, got: " + Arrays.toString(gbs));
            }
        } catch (IOException e) {
            String msg = "Could not add buffer to gathering transfer: " + e;
            sLog.warn(msg);
            throw new IllegalStateException(msg, e);
        }
        GatheringWriteJob<?>[] jobs = new GatheringWriteJob[gbs.length];
        int count = 0;
        for (int i = 0; i < gbs.length; i++) {
            final GatheringPart gb = gbs[i];
            if (!gb.hasJobOwner()) {
                gb.setThrottlingStateObserver(mThrottlingStateObserver);
                jobs[count++] = new GatheringWriteJob<>(gb, createWritePartCall(gb));
            }
        }
        // Shrinks the array to the jobs actually created. Example: three parts, one already owned,
        // gives two jobs, returned in a ContainerOfWriteJob; zero jobs gives null and one gives
        // that job alone.
        if (count < gbs.length) {
            GatheringWriteJob<?>[] tmp = new GatheringWriteJob[count];
            System.arraycopy(jobs, 0, tmp, 0, count);
            jobs = tmp;
        }
        if (jobs.length == 0) {
            return null;
        }
        if (jobs.length == 1) {
            return jobs[0];
        }
        return new BaseWriteJob.ContainerOfWriteJob(jobs);
    }

    protected BaseWriteJob<?> createDynamicPartJob(long block,
                                                   long destOffset,
                                                   DataBuffer buffer) {
        // A first buffer at offset 0 that is shorter than the chunk size is written as one single
        // write, and the multipart upload is aborted. Failure to abort is only logged by
        // doAbortMultipartUpload, so this path still returns its job.
        if ((destOffset == 0) && (buffer.getLength() < getTransfer().getChunkSize())) {
            BaseWriteJob<?> result = createDefaultWriteJob(block, destOffset, buffer);
            result.setSingleWrite(true);
            doAbortMultipartUpload();
            return result;
        }

        BaseWriteJob<?> result = createWritePartJob(block, destOffset, buffer);
        // verifyJob returns null when it holds the first part back. In that case early
        // acknowledgement is enabled on that part if the gathering upload asks for it, so chunks
        // can be acknowledged before the part is written.
        if (result instanceof GatheringWriteJob) {
            GatheringWriteJob gwj = (GatheringWriteJob)result;
            result = mDynamicState.verifyJob((GatheringWriteJob)result);
            if (result == null) {
                if ((gwj == mDynamicState.mFirstPartJob)
                    && getGatheringUpload().isEarlyUploadAck()) {
                    gwj.getGatheringPart().setEarlyAck();
                }
            } else {
                // The buffer that created a later part may also have completed the held first
                // part, which is then released together with it.
                GatheringWriteJob ready = mDynamicState.getReadyJob();
                if (ready != null) {
                    result = new BaseWriteJob.ContainerOfWriteJob(new GatheringWriteJob<?>[] {ready, gwj});
                }
            }
        } else {
            // Here createWritePartJob gave null (part already owned) or a container. A null result
            // is replaced by the held first part if it has become complete, so a buffer that only
            // filled that part still releases it.
            if (result == null) {
                result = mDynamicState.getReadyJob();
            }
        }
        return result;
    }

    /**
     * Does nothing unless the upload is dynamic and uses early acknowledgement; otherwise a held
     * first part gets the listener so its chunks are still acknowledged.
     */
    void ensureChunksAck4DynUpload(ChunkUploadListener<?> pChunkListener) {
        if ((mDynamicState == null) || !getGatheringUpload().isEarlyUploadAck()) {
            return;
        }
        mDynamicState.ensureChunksAck(pChunkListener);
    }

    protected BaseWriteJob<?> createWriteJob(long block,
                                             long destOffset,
                                             DataBuffer buffer) {
        // The policy is read on every call, and each branch must match the branch doRemoteFinish
        // takes for the same policy.
        switch (getTransfer().getUploadPolicy()) {
            case SINGLE_PUT:
                return createWriteFileJob(block, destOffset, buffer);
            case MULTIPART:
                return createWritePartJob(block, destOffset, buffer);
            case DYNAMIC:
                return createDynamicPartJob(block, destOffset, buffer);
        }
        throw new IllegalArgumentException("Unknown upload policy [" + getTransfer().getUploadPolicy() + "]");
    }

    //~ Finalization -----------------------------------------------------------

    protected void uploadTransferJobFinished(AsJob<?> pJob) throws Exception {}

    protected abstract AsJob<?> createMultipartFinalizer(BaseWriteJob<?>[] pJobs);

    protected abstract void abortMultipartUpload() throws Exception;

    /**
     * Abort failures are logged and swallowed, because callers go on with a single-part write
     * either way.
     */
    private void doAbortMultipartUpload() {
        try {
            abortMultipartUpload();
        } catch (Exception e) {
            sLog.warn("Unable to abort multipart [" + mResumeInfo + "], error: " + e);
            if (sLog.isDebugEnabled()) {
                sLog.debug("stack trace for " + e, e);
            }
        }
    }

    /**
     * Single put has no part assembly step, so the superclass's finish logic is reused unchanged.
     */
    protected AsJob<?> createFileFinalizer(AsJob<?>[] pJobs) throws InvalidRequestException {
        return super.doRemoteFinish(pJobs);
    }

    /**
     * Finalizes the multipart upload.
     */
    protected AsJob<?> doFinishMultipart(AsJob<?>[] pJobs) throws InvalidRequestException {
        if (sLog.isInfoEnabled()) {
            if (mResumeInfo != null) {
                sLog.info("Finalizing transfer with [" + mResumeInfo.getParts().length + "] finished parts.");
            } else {
                sLog.info("Finalizing transfer with no resume info");
            }
        }
        try {
            // Every pending job is cast to BaseWriteJob; a job of another type ends up wrapped as
            // a finalize error by the catch below.
            int len = pJobs == null ? 0 : pJobs.length;
            BaseWriteJob<?>[] partJobs = new BaseWriteJob[len];
            if ((pJobs != null) && (pJobs.length > 0)) {
                if (sLog.isInfoEnabled()) {
                    sLog.info("Creating finalizer for multipart transfer with [" + pJobs.length + "] pending parts.");
                }
                for (int i = 0; i < pJobs.length; i++) {
                    partJobs[i] = (BaseWriteJob<?>)pJobs[i];
                }
            }
            AsJob<?> finish = createMultipartFinalizer(partJobs);
            // With no pending parts and no transfer section, the finalizer runs right here and
            // null is returned; otherwise the finalizer is returned for the caller to run after
            // the pending parts.
            if (((pJobs == null) || (pJobs.length == 0)) && (getTransfer().getTransferSection() == null)) {
                finish.run();
                if (sLog.isInfoEnabled()) {
                    sLog.info("Finished multipart transfer [" + finish.getResult() + "]");
                }
                return null;
            }
            return finish;
        } catch (Exception e) {
            // Any failure, including one from the subclass finalizer factory, reaches the caller
            // as an InvalidRequestException tagged FINALIZE_EXCEPTION.
            throw new InvalidRequestException(TrapError.FINALIZE_EXCEPTION, e.getMessage(), e);
        }
    }

    protected AsJob<?> doFinishDynamic(AsJob<?>[] pJobs) throws InvalidRequestException {
        // A non-null result from the dynamic state replaces multipart finalization entirely; null
        // falls back to the normal multipart finish.
        AsJob<?> result = mDynamicState.getJobToFinish(pJobs);
        if (result != null) {
            return result;
        }
        return doFinishMultipart(pJobs);
    }

    @Override
    protected AsJob<?> doRemoteFinish(AsJob<?>[] pJobs) throws InvalidRequestException {
        // Dispatch mirrors createWriteJob, so each policy finishes the way its jobs were created.
        TrapTransfer transfer = getTransfer();
        switch (transfer.getUploadPolicy()) {
            case SINGLE_PUT:
                return createFileFinalizer(pJobs);
            case MULTIPART:
                return doFinishMultipart(pJobs);
            case DYNAMIC:
                return doFinishDynamic(pJobs);
        }
        throw new IllegalArgumentException("Unknown upload policy [" + getTransfer().getUploadPolicy() + "]");
    }

    //~ Inner Classes ----------------------------------------------------------

    /**
     * Tracks the first and last part jobs of a dynamic upload.
     */
    class DynamicUploadState {
        //~ Instance fields ----------------------------------------------------

        final Lock mPartLock = new ReentrantLock();
        /**
         * The part at offset 0 while it is held back; cleared once it is released as a normal part
         * job.
         */
        GatheringWriteJob<?> mFirstPartJob;
        /**
         * Job for the part with the highest destination offset seen so far; it is truncated at
         * finish.
         */
        GatheringWriteJob<?> mLastJob;

        //~ Methods ------------------------------------------------------------

        void ensureChunksAck(ChunkUploadListener<?> pChunkListener) {
            // Only the held first part needs a listener, and one that is already set is kept, so
            // repeated calls are harmless.
            mPartLock.lock();
            try {
                if ((mFirstPartJob == null) || mFirstPartJob.getGatheringPart().hasChunkListener()) {
                    return;
                }
                mFirstPartJob.getGatheringPart().setChunkListener(pChunkListener);
            } finally {
                mPartLock.unlock();
            }
        }

        /**
         * Records the job as the new last job when its offset is beyond the current last. Only a
         * job at offset 0 arriving before any other becomes the held first part. While the first
         * part is still also the last and has not received all its chunks, null is returned so it
         * is not written yet. Example: part at 0 incomplete gives null; a later part at offset 8
         * MiB is returned at once and becomes the last job.
         */
        GatheringWriteJob verifyJob(GatheringWriteJob pJob) {
            GatheringWriteJob result = pJob;
            mPartLock.lock();
            try {
                GatheringPart part = pJob.getGatheringPart();
                if ((mLastJob == null) || (part.getDestOffset() > mLastJob.getGatheringPart().getDestOffset())) {
                    if ((mLastJob == null) && (part.getDestOffset() == 0)) {
                        // it is first part
                        mFirstPartJob = pJob;
                    }
                    mLastJob = pJob;
                }
                // A first part that is complete while still the last is returned as an ordinary
                // part and stops being held.
                if (mLastJob == mFirstPartJob) {
                    if (!part.isAllChunkReceived()) {
                        result = null;
                    } else {
                        mFirstPartJob = null;
                    }
                }
            } finally {
                mPartLock.unlock();
            }
            return result;
        }

        /**
         * Hands over the held first part only once all its chunks are received, and clears it so
         * it is handed out at most once.
         */
        GatheringWriteJob getReadyJob() {
            GatheringWriteJob result = null;
            mPartLock.lock();
            try {
                if ((mFirstPartJob != null) && mFirstPartJob.getGatheringPart().isAllChunkReceived()) {
                    result = mFirstPartJob;
                    mFirstPartJob = null;
                }
            } finally {
                mPartLock.unlock();
            }
            return result;
        }

        /**
         * With no part job ever created, the upload finishes with NO_FINALIZATION. Otherwise the
         * last job is truncated to the data actually received.
         */
        AsJob<?> getJobToFinish(AsJob<?>[] pJobs) {
            mPartLock.lock();
            try {
                if (mLastJob == null) {
                    return NO_FINALIZATION;
                }
                mLastJob.truncate();

                // If the first part is still held and nothing else is pending, the data fits in
                // that one part, so the multipart upload is aborted and the part is written as a
                // single file instead.
                if ((mFirstPartJob != null) && ((pJobs == null) || (pJobs.length == 0))) {
                    // replace the multipart upload by a single part upload
                    doAbortMultipartUpload();
                    GatheringPart part = mFirstPartJob.getGatheringPart();
                    return new GatheringWriteJob<>(part, createWriteFileCall(part));
                }
            } finally {
                mPartLock.unlock();
            }
            return null;
        }
    }
}
