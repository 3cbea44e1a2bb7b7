/*
 * Tracks the jobs of one file transfer and turns job callbacks into statistics and listener
 * events. The abstract base keeps a map of live part jobs with their start-report markers, a map
 * from block id to job, an active-job counter and per-file statistics. Two nested subclasses bind
 * it to uploads (write jobs) and downloads (read jobs). Callers start the transfer through the
 * strategy, request per-block jobs with startWriteJob or startReadJob, then call finish to submit
 * a finalizer, or call cancel; destroy releases jobs, strategy, submitter and pool. The manager
 * registers itself as JobListener on submitted parts, so jobStarted, jobFinished and jobError
 * update the maps, retry counts and bytes, while ReceiverTx may queue completed chunks through a
 * ChunkSender built with a comparator on block id.
 */
package solrafen.transfer.proxy.tx;

import solrafen.frameworks.io.buffer.DataBuffer;
import solrafen.frameworks.io.buffer.NativeDataBuffer;
import solrafen.frameworks.io.buffer.PoolableDataBuffer;
import solrafen.frameworks.io.gathering.ChunkUploadListener;
import solrafen.frameworks.io.pool.BufferPool;
import solrafen.frameworks.io.pool.BufferPoolException;
import solrafen.frameworks.io.scattering.ChunkDownloadListener;
import solrafen.frameworks.io.scattering.ChunkDownloadedEvent;
import solrafen.frameworks.job.AsJob;
import solrafen.frameworks.job.BaseJob;
import solrafen.frameworks.job.CompositeJob;
import solrafen.frameworks.job.JobListener;
import solrafen.frameworks.transfer.TransferDirection;
import solrafen.frameworks.transfer.UploadPolicy;
import solrafen.frameworks.transfer.job.BaseReadJob;
import solrafen.frameworks.transfer.job.BaseTransferJob;
import solrafen.frameworks.transfer.job.BaseWriteJob;
import solrafen.frameworks.transfer.job.GatheringWriteJob;
import solrafen.frameworks.transfer.job.ReadJob;
import solrafen.frameworks.transfer.job.ScatteringReadJob;
import solrafen.frameworks.transfer.job.WriteJob;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapException;
import solrafen.transfer.proxy.mngmt.statistics.TransferStatsCollector;
import solrafen.transfer.proxy.session.stats.FileTransferStatistics;
import solrafen.transfer.proxy.session.stats.TransferSessionStatistics;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each subclass fixes one transfer direction through expectedDirectionOfTransfer, which the
 * constructor checks against the transfer, and the manager itself is the JobListener attached to
 * ordinary part jobs.
 */
public abstract class TxManager implements JobListener
{
    protected static final Logger sLog = LoggerFactory.getLogger(TxManager.class);
    /**
     * Marker values kept in mParts: sPresent means the part is tracked but its start bytes were
     * not reported, sStarted means reportStatsTransferStarted counted it. Moving a job out of
     * sStarted in cancel or removePart triggers the finish report, and since both moves are atomic
     * map operations only one of them reports a given start.
     */
    private static final Object sPresent = new Object();
    private static final Object sStarted = new Object();

    protected final TrapTransfer mTransfer;
    protected final TransferStrategy mStrategy;
    private final TxListener mListener;
    protected final ErrorPolicy mErrorPolicy;
    /**
     * Keys are the tracked part jobs and values are the sPresent or sStarted markers; finish,
     * cancel, destroy and toString read it while worker callbacks remove entries.
     */
    private final ConcurrentMap<AsJob, Object> mParts;
    /**
     * Filled together with mParts by addPart, keyed by getBlockOf, so jobs that are not
     * BaseTransferJob sit under their identity hash instead of a block id.
     */
    protected final Map<Long, AsJob> mBlocks;
    protected final BufferPool mBufferPool;
    /**
     * Incremented in jobStarted and decremented in jobFinished; its current value is passed along
     * in listener notifications as the number of active jobs.
     */
    protected final AtomicInteger mActiveJobs = new AtomicInteger();
    /**
     * Volatile so a cancel on one thread is seen by submitJob and by job callbacks running on
     * executor threads.
     */
    private volatile boolean mCancelled;
    /**
     * May be null; submitJob then calls JobSubmission.submit directly instead of handing the
     * submission over.
     */
    private final JobSubmitter mJobSubmitter;
    /**
     * May be null, in which case the byte start and finish reports are skipped.
     */
    private final TransferStatsCollector mTransferStatsCollector;
    /**
     * May be null; when present it receives this file's statistics and serves as progress listener
     * for prepared jobs.
     */
    protected final TransferSessionStatistics mSessionStats;
    /**
     * Created from the file order and chunk count, added to the session statistics here and
     * removed again by setEndState.
     */
    protected final FileTransferStatistics mFileStats;

    /**
     * Rejects a null transfer, strategy, error policy or buffer pool and a transfer of the wrong
     * direction; the job submitter, stats collector and session statistics may be null, and a null
     * listener is replaced by a NullListener so later getTxListener calls need no null check.
     */
    protected TxManager(
            JobSubmitter pJobSubmitter,
            final TrapTransfer pTransfer,
            final TransferStrategy pStrategy,
            final BufferPool pBufferPool,
            final TxListener pListener,
            final ErrorPolicy pErrorPolicy,
            TransferStatsCollector pTransferStatsCollector,
            TransferSessionStatistics pSessionStats)
    {
        if (pTransfer == null)
            throw new IllegalArgumentException("Null transfer not allowed.");

        // This calls the subclass override while the subclass constructor has not yet run, so an
        // override must not rely on subclass fields; both subclasses return a constant.
        if (pTransfer.getDirection() != expectedDirectionOfTransfer())
            throw new IllegalArgumentException("Wrong transfer direction: " + pTransfer.getDirection());

        if (pStrategy == null)
            throw new IllegalArgumentException("Null transfer strategy not allowed.");

        if (pErrorPolicy == null)
            throw new IllegalArgumentException("Null error policy not allowed.");

        if (pBufferPool == null)
            throw new IllegalArgumentException("Null buffer pool not allowed.");

        mJobSubmitter = pJobSubmitter;
        mTransfer = pTransfer;
        mStrategy = pStrategy;
        mBufferPool = pBufferPool;
        mListener = pListener != null ? pListener : new TxListener.NullListener();

        mErrorPolicy = pErrorPolicy;
        mTransferStatsCollector = pTransferStatsCollector;
        mSessionStats = pSessionStats;
        mFileStats = new FileTransferStatistics(pTransfer.getFileOrder(), pTransfer.getChunkCount());
        if (mSessionStats != null)
        {
            mSessionStats.addFile(mFileStats);
        }

        // Concurrent maps are needed because API calls add parts while job callbacks remove them
        // from worker threads.
        mParts = new ConcurrentHashMap<AsJob, Object>();
        mBlocks = new ConcurrentHashMap<Long, AsJob>();
    }

    /**
     * Always ends by throwing: an ExecutionException is unwrapped by one level first, a
     * TrapException keeps its error hint, an InvalidRequestException is rethrown unchanged, and
     * anything else becomes TRANSFER_INIT_ERROR with the transfer in the message.
     */
    private void handleStartError(Throwable t) throws InvalidRequestException
    {
        if (t instanceof ExecutionException)
        {
            t = t.getCause();
        }
        if (t instanceof TrapException)
        {
            throw new InvalidRequestException(((TrapException)t).getErrorHint(),
                "Error [" + t.getMessage() + "] initializing transfer [" + mTransfer + "]", t);
        }
        else if (t instanceof InvalidRequestException)
        {
            throw (InvalidRequestException)t;
        }
        else
        {
            throw new InvalidRequestException(TrapError.TRANSFER_INIT_ERROR,
                "Error [" + t.getMessage() + "] initializing transfer [" + mTransfer + "]", t);
        }
    }

    /**
     * Any Throwable from the strategy, Errors included, is turned into an InvalidRequestException
     * by handleStartError.
     */
    public void start() throws InvalidRequestException
    {
        try
        {
            mStrategy.startTransfer();
        }
        catch (Throwable t)
        {
            handleStartError(t);
        }
    }

    /**
     * Same conversion as start, but the strategy is asked to resume the transfer rather than begin
     * it.
     */
    public void resumeStart() throws InvalidRequestException
    {
        try
        {
            mStrategy.resumeStartTransfer();
        }
        catch (Throwable t)
        {
            handleStartError(t);
        }
    }

    protected abstract TransferDirection expectedDirectionOfTransfer();

    public TrapTransfer getTransfer()
    {
        return mTransfer;
    }

    private void clear()
    {
        mBlocks.clear();
        mParts.clear();
    }

    TransferStrategy getStrategy()
    {
        return mStrategy;
    }

    /**
     * Hook applied to the finalizer before it is submitted; the base returns it unchanged, and
     * ReceiverTx may wrap it so finalization waits for queued chunk notifications.
     */
    AsJob dataSentVerifier(final AsJob pFinalizer)
    {
        return pFinalizer;
    }

    /**
     * Returns the transfer when there is nothing to finalize and the file is marked FINISHED at
     * once; returns null when a finalizer was submitted, whose listener later sets the end state,
     * or when the strategy answers NO_FINALIZATION. Example: the strategy returns null and
     * ReceiverTx has no pending chunks, so the result is the transfer; a GatheringWriteJob
     * finalizer is submitted and the result is null.
     */
    public TrapTransfer finish() throws InvalidRequestException
    {
        AsJob finalizer = null;
        try
        {
            if (sLog.isDebugEnabled())
            {
                sLog.debug("finish called for: " + getId() + ", with parts: " + mParts.size());
            }
            // The strategy receives an array snapshot of the parts, so removals by concurrent
            // callbacks do not change what it sees.
            finalizer = mStrategy.finish(getId(), mParts.keySet().toArray(new AsJob[0]));
        }
        catch (InvalidRequestException inv)
        {
            // A terminate on a transfer still in progress is forgiven when, after a 5 ms pause,
            // every remaining part reports done; the exception is then dropped, the finalizer
            // stays null and the transfer is treated as finished.
            if (inv.getTrapIssue() == TrapError.TERMINATE_CALLED_FOR_ON_GOING_TRANSFER)
            {
                if (sLog.isTraceEnabled())
                {
                    sLog.trace("Checking for unfinished or waiting transfer jobs.");
                }
                boolean finished = true;
                try
                {
                    // The pause gives jobs that are just completing time to reach the done state;
                    // an interrupt only ends it early.
                    Thread.sleep(5);
                }
                catch (InterruptedException ie)
                {}
                // Every part that is still not done is logged, and a single one is enough to keep
                // the exception and rethrow it.
                for (Iterator<AsJob> it = mParts.keySet().iterator(); it.hasNext();)
                {
                    AsJob tr = it.next();
                    if (!tr.isDone())
                    {
                        finished = false;
                        sLog.warn("Unfinished transfer job: " + tr);
                    }
                }
                if (finished)
                {
                    inv = null;
                }
            }
            if (inv != null)
            {
                throw inv;
            }
        }

        // A GatheringWriteJob finalizer also gets this manager as listener, so besides the
        // finalization listener below it goes through the same part bookkeeping, statistics and
        // block notifications as an ordinary upload part.
        if (finalizer instanceof GatheringWriteJob)
        {
            ((GatheringWriteJob)finalizer).addJobListener(this);
        }

        finalizer = dataSentVerifier(finalizer);

        // NO_FINALIZATION means there is nothing to run: it is not submitted and, not being null,
        // the end state is left unchanged here.
        if (finalizer != null && finalizer != TransferStrategy.NO_FINALIZATION)
        {
            try
            {
                // The finalizer bypasses the job submitter and is started immediately; because a
                // listener is given, it is also recorded as a part through addPart.
                submitJob(true, finalizer, new JobListener()
                        {
                            public void jobStarted(AsJob pJob)
                            {
                                if (sLog.isTraceEnabled())
                                {
                                    sLog.trace("Transfer finalization started: " + pJob);
                                }
                            }


                            // Retries are attempts minus one, added only when there was more than
                            // one attempt. An incomplete result, or any result after the manager
                            // was cancelled, ends quietly with at most a warning; otherwise the
                            // transfer is marked FINISHED and reported finalized with the job end
                            // time, unless the job itself was cancelled.
                            public void jobFinished(AsJob pJob, boolean pCompleted)
                            {
                                if (sLog.isDebugEnabled())
                                {
                                    sLog.debug("Transfer finalization finished - completed: " + pCompleted + ", with job: " + pJob);
                                }
                                if (pJob.getAttemptCount() > 1)
                                {
                                    getTransfer().addRetries(pJob.getAttemptCount() - 1);
                                }
                                if (!pCompleted || mCancelled)
                                {
                                    if (!mCancelled)
                                    {
                                        sLog.warn("Transfer finalization finished and didn't complete: " + pJob);
                                    }
                                    return;
                                }
                                if (!pJob.isCancelled())
                                {
                                    setEndState(FileTransferStatistics.EndState.FINISHED);
                                    getTxListener().transferFinalized(getTransfer(), pJob.getEndTime());
                                }
                                else
                                {
                                    sLog.warn("Transfer finalization finished but has been cancelled " + pJob);
                                }
                            }


                            // Marks the file FAILED and passes the job start time and error to the
                            // listener; here retries are added as attempts minus one without the
                            // check used in jobFinished, so one attempt adds zero.
                            public void jobError(AsJob pJob)
                            {
                                if (sLog.isWarnEnabled())
                                {
                                    sLog.warn("Transfer finalization error: " + pJob);
                                }
                                getTransfer().addRetries(pJob.getAttemptCount() - 1);
                                setEndState(FileTransferStatistics.EndState.FAILED);
                                getTxListener().transferFinalizationError(getId(), pJob.getStartTime(), pJob.getError());
                            }


                            public void jobTerminated(AsJob pJob)
                            {
                            }
                        }
                        );
            }
            catch (RejectedExecutionException e)
            {
                throw new InvalidRequestException(TrapError.REJECTED_EXECUTION,
                    "Transfer finalization rejected - id: " + getId() + ", parts: " + mParts.size(), e);
            }
        }
        if (finalizer == null)
        {
            setEndState(FileTransferStatistics.EndState.FINISHED);
        }
        return finalizer == null ? getTransfer() : null;
    }

    public boolean isCancelled()
    {
        return mCancelled;
    }

    /**
     * Only the first end state sticks because an already finished record is left alone, while the
     * file is removed from the session statistics on each call. Example: a FAILED file that is
     * later cancelled stays FAILED.
     */
    protected void setEndState(FileTransferStatistics.EndState pEndState)
    {
        if (!(mFileStats.isFinished()))
        {
            mFileStats.setEndState(pEndState);
        }
        if (mSessionStats != null)
        {
            mSessionStats.removeFile(mFileStats);
        }
    }

    /**
     * Sets the flag first so submitJob rejects new jobs and callbacks stop reporting, records
     * CANCELLED, and for each part sends the finish statistics if its start had been counted
     * before cancelling it. The strategy's futures are then cancelled, and destroy releases the
     * remaining resources.
     */
    public void cancel()
    {
        mCancelled = true;
        setEndState(FileTransferStatistics.EndState.CANCELLED);
        for (AsJob j : mParts.keySet())
        {
            if (sLog.isTraceEnabled())
            {
                sLog.trace("Cancelling part job: " + j);
            }
            // The swap back to sPresent both reports this start and makes a later removePart find
            // sPresent, so the finish bytes are not reported a second time.
            if (mParts.replace(j, sStarted, sPresent))
            {
                reportStatsTransferFinished(j);
            }
            j.cancel();
        }

        @SuppressWarnings("unchecked")
        final Future<AsJob<?>>[] parts = (Future[])mStrategy.cancel();
        cancelJobs(parts);
        destroy();
    }

    /**
     * A null array means there is nothing to cancel; otherwise each future is cancelled with
     * interruption allowed. ReceiverTx overrides this to release its kept buffers first.
     */
    @SuppressWarnings("unchecked")
    protected void cancelJobs(Future<AsJob<?>>[] parts)
    {
        if (parts == null)
        {
            return;
        }
        for (Future<AsJob<?>> job : parts)
        {
            job.cancel(true);
        }
    }

    /**
     * The base manager holds no buffers; subclasses return job buffers to the pool here.
     */
    protected void releaseBuffer(AsJob pJob)
    {
    }

    /**
     * Cancels the parts, clears both maps, destroys the job submitter only when it is not shared,
     * then destroys the strategy and closes the buffer pool. Submitter errors are ignored and
     * strategy and pool errors are logged, so a failure in one step does not stop the following
     * ones.
     */
    public void destroy()
    {
        if (sLog.isDebugEnabled())
        {
            String summary = mSessionStats != null ? mSessionStats.getApiStats() : "";
            sLog.debug(
                    "Closing [" + mFileStats.getFileStatsReport()
                    + "], transfer [" + getTransfer()
                    + "], with [" + mParts.size()
                    + "] jobs, session [" + mSessionStats
                    + "], summary [" + summary + "]"
                      );
        }
        for (AsJob j : mParts.keySet())
        {
            j.cancel();
        }
        clear();
        if (mJobSubmitter != null)
        {
            // A shared submitter also serves other managers, so only a submitter owned by this
            // transfer is destroyed.
            if (!mJobSubmitter.isShared())
            {
                try
                {
                    mJobSubmitter.destroy();
                }
                catch (Exception e)
                {
                }
            }
        }

        try
        {
            mStrategy.destroy();
        }
        catch (Exception e)
        {
            sLog.error("Error destroying transfer strategy: " + e, e);
        }

        try
        {
            mBufferPool.close();
        }
        catch (BufferPoolException e)
        {
            sLog.error("Error closing buffer pool: " + e, e);
        }
    }

    public TxListener getTxListener()
    {
        return mListener;
    }

    /**
     * Reports whether the strategy's executor still has pending work, read through its field
     * directly.
     */
    public boolean isPending()
    {
        return mStrategy.mExecutor.isPending();
    }

    /**
     * BaseTransferJob instances give their block id; any other job falls back to its identity hash
     * code widened to long, which is only unique among live objects.
     */
    protected long getBlockOf(AsJob pJob)
    {
        if (pJob == null)
        {
            throw new IllegalArgumentException("Can't find id for null Job.");
        }
        return (pJob instanceof BaseTransferJob
            ? ((BaseTransferJob)pJob).getBlockId()
            : System.identityHashCode(pJob));
    }

    AsJob getJobByBlock(long pBlock)
    {
        return mBlocks.get(pBlock);
    }

    /**
     * Puts the job in with the sPresent marker, so adding an already tracked job again resets its
     * start marker, and replaces any other job stored under the same block.
     */
    public void addPart(final AsJob<?> pJob)
    {
        mParts.put(pJob, sPresent);
        mBlocks.put(getBlockOf(pJob), pJob);
        if (sLog.isTraceEnabled())
        {
            sLog.trace("Transfer job added: " + pJob);
        }
    }

    /**
     * Reports the finish statistics only when the job was in the sStarted state; a second removal
     * finds no entry and reports nothing.
     */
    public void removePart(final AsJob pJob)
    {
        Object o = mParts.remove(pJob);
        if (o == sStarted)
        {
            reportStatsTransferFinished(pJob);
        }
        mBlocks.remove(getBlockOf(pJob));
        if (sLog.isTraceEnabled())
        {
            sLog.trace("Transfer job removed: " + pJob);
        }
    }

    String getId()
    {
        return getTransfer().getId();
    }

    /**
     * Joins transfer id and block with a dash; transfer T1 and block 7 give T1-7, used as the
     * job's thread name.
     */
    String getJobId(long pBlock)
    {
        return getId() + "-" + pBlock;
    }

    /**
     * The job must be a BaseTransferJob or the cast throws ClassCastException; it gets its thread
     * name and the session statistics, possibly null, as progress listener.
     */
    protected void prepareJob(long pBlock, AsJob<?> pJob)
    {
        BaseTransferJob<?> job = (BaseTransferJob<?>)pJob;
        job.setThreadName(getJobId(pBlock));
        job.setTxProgressListener(mSessionStats);
    }

    /**
     * A null job raises NullPointerException. A CompositeJob is split into its parts, and only the
     * parts it marks as transfer notifiers get this manager as listener and are tracked; the other
     * parts run untracked. Any other job is submitted with this manager as listener.
     */
    protected void submitJob(AsJob<?> pJob)
    {
        if (pJob == null)
        {
            throw new NullPointerException("A Null Job is not allowed.");
        }
        if (pJob instanceof CompositeJob)
        {
            CompositeJob<?> comp = (CompositeJob<?>)pJob;
            AsJob<?>[] jobs = comp.getPartsToSubmit();
            for (int i = 0; i < jobs.length; i++)
            {
                submitJob(false, jobs[i], comp.isTransferNotifier(jobs[i]) ? this : null);
            }
        }
        else
        {
            submitJob(false, pJob, this);
        }
    }

    /**
     * The cancel check runs before the listener is attached, so a rejected job never enters
     * mParts. With a listener the job is registered through addPart before submission, so
     * callbacks can already find it in the maps. An InterruptedException from the submitter is
     * logged and swallowed, leaving a registered job tracked in mParts.
     */
    private void submitJob(boolean pImmediately, AsJob<?> pJob, JobListener pJobListener)
    {
        if (sLog.isDebugEnabled())
        {
            sLog.debug("Submitting [" + pJob + "] to [" + this + "], session [" + getTransfer().getSessionId() + "]");
        }

        if (mCancelled)
        {
            throw new RejectedExecutionException("Transfer was cancelled: " + mTransfer);
        }

        ((BaseJob)pJob).setMdcSessionId(getTransfer().getSessionId());

        if (pJobListener != null)
        {
            pJob.addJobListener(pJobListener);
            addPart(pJob);
        }

        JobSubmission submission = new JobSubmission(this, pJob);
        if (pImmediately)
        {
            submission.submitImmediately();
            return;
        }
        if (mJobSubmitter == null)
        {
            submission.submit();
        }
        else
        {
            try
            {
                mJobSubmitter.submit(submission);
            }
            catch (InterruptedException e)
            {
                sLog.info("Failed to submit because " + e + ", job: " + pJob);
            }
        }
    }

    /**
     * Counts the job as active and reports its start bytes; subclasses call this first and then
     * notify their listener.
     */
    public void jobStarted(final AsJob pJob)
    {
        mActiveJobs.incrementAndGet();
        reportStatsTransferStarted(pJob);
        if (sLog.isTraceEnabled())
        {
            sLog.trace("Transfer started: " + pJob + "(actives: " + mActiveJobs + ").");
        }
    }

    /**
     * Adds attempts minus one as retries, untracks the job (which may report its finish bytes) and
     * lowers the active count; a job that did not complete is logged at info only when debug
     * logging is off.
     */
    public void jobFinished(final AsJob pJob, boolean pCompleted)
    {
        getTransfer().addRetries(pJob.getAttemptCount() - 1);
        removePart(pJob);
        mActiveJobs.decrementAndGet();
        if (sLog.isDebugEnabled())
        {
            sLog.debug("Transfer job finished with completion: " + pCompleted + ", job: " + pJob + " (actives: " + mActiveJobs + ").");
        }
        else if (sLog.isInfoEnabled() && !pCompleted)
        {
            sLog.info("Transfer job didn't complete: " + pJob + " (actives: " + mActiveJobs + ").");
        }
    }

    /**
     * Adds retries and untracks the job like jobFinished but leaves the active count unchanged;
     * the log falls back to the job's own error when no throwable is given, and a missing message
     * becomes an empty string.
     */
    void jobError(final AsJob pJob, final String pMessage, final Throwable pT)
    {
        getTransfer().addRetries(pJob.getAttemptCount() - 1);
        removePart(pJob);
        if (sLog.isDebugEnabled())
        {
            sLog.debug("Transfer error: " + (pMessage == null ? "" : pMessage) + pJob, (pT != null ? pT : pJob.getError()));
        }
    }

    /**
     * Listener entry point, delegating with neither message nor throwable.
     */
    public void jobError(final AsJob pJob)
    {
        jobError(pJob, null, null);
    }

    public void jobTerminated(final AsJob pJob)
    {
    }

    private TransferStatsCollector getTransferStats()
    {
        return mTransferStatsCollector;
    }

    /**
     * Called when a block is requested through startWriteJob or startReadJob; the matching
     * outApiCalled comes from reportStatsChunkFinished.
     */
    protected void reportStatsNewApiCall(long pChunkId)
    {
        mFileStats.inApiCalled(pChunkId);
    }

    protected void reportStatsChunkFinished(long pChunkId)
    {
        mFileStats.outApiCalled(pChunkId);
    }

    /**
     * Finds the job size and whether it holds a pool-backed buffer; gathering jobs and read jobs
     * other than ReadJob count as holding one. Only a started job with a buffer is reported.
     * Example: a started WriteJob of 4096 bytes with a pooled buffer moves to sStarted and reports
     * 4096 start bytes.
     */
    protected void reportStatsTransferStarted(AsJob pJob)
    {
        boolean hasBuffer = false;
        long wrSize = 0;
        if (pJob instanceof WriteJob)
        {
            final WriteJob wJob = (WriteJob)pJob;
            wrSize = wJob.getSize();
            if (wJob.getDataBuffer() != null)
            {
                DataBuffer b = wJob.getDataBuffer();
                hasBuffer = b instanceof PoolableDataBuffer && ((PoolableDataBuffer)b).getBufferPool() != null;
            }
        }
        else if (pJob instanceof GatheringWriteJob)
        {
            hasBuffer = true;
            wrSize = ((GatheringWriteJob)pJob).getSize();
        }
        else if (pJob instanceof ReadJob)
        {
            final ReadJob rJob = (ReadJob)pJob;
            wrSize = rJob.getSrcLength();
            if (rJob.getDataBuffer() != null)
            {
                DataBuffer b = rJob.getDataBuffer();
                hasBuffer = b instanceof PoolableDataBuffer && ((PoolableDataBuffer)b).getBufferPool() != null;
            }
        }
        else if (pJob instanceof BaseReadJob)
        {
            hasBuffer = true;
            wrSize = ((BaseReadJob)pJob).getSrcLength();
        }

        if (pJob.hasStarted() && hasBuffer)
        {
            // The replace fails for a job that is not tracked or was already counted, so start
            // bytes are reported at most once per stay in mParts.
            if (mParts.replace(pJob, sPresent, sStarted))
            {
                if (getTransferStats() != null)
                {
                    getTransferStats().bytesTransferStart(mTransfer, wrSize);
                }
            }
        }
    }

    /**
     * Size comes from BaseWriteJob or BaseReadJob and is 0 for other jobs; the transferred amount
     * equals the size only if the job started, else 0, and creation, start and end times are
     * passed along.
     */
    protected void reportStatsTransferFinished(AsJob pJob)
    {
        long wrSize = 0;
        if (pJob instanceof BaseWriteJob)
        {
            final BaseWriteJob wJob = (BaseWriteJob)pJob;
            wrSize = wJob.getSize();
        }
        else if (pJob instanceof BaseReadJob)
        {
            final BaseReadJob rJob = (BaseReadJob)pJob;
            wrSize = rJob.getSrcLength();
        }
        if (sLog.isDebugEnabled())
        {
            sLog.debug("reportStatsTransferFinished for: " + pJob);
        }

        if (getTransferStats() != null)
        {
            getTransferStats().bytesTransferFinish(
                mTransfer,
                wrSize,
                pJob.hasStarted() ? wrSize : 0,
                pJob.getCreationTime(),
                pJob.getStartTime(),
                pJob.getEndTime()
            );
        }
    }

    public String toString()
    {
        return getClass().getSimpleName() + ", transfer: " + getId() + ", parts: " + mParts.size();
    }
    // ------------------------------------------------------------------------------------------
    // ------------ Sender related stuff --------------------------------------------------------
    // ------------------------------------------------------------------------------------------

    public static class SenderTx
        extends TxManager
        implements ChunkUploadListener
    {
        /**
         * Convenience constructor without job submitter, stats collector or session statistics, so
         * jobs are submitted directly through JobSubmission.submit.
         */
        SenderTx(
                 final TrapTransfer pTransfer,
                 final UploadStrategy pStrategy,
                 final BufferPool pPool,
                 final TxListener.Writing pListener,
                 final ErrorPolicy pErrorPolicy)
        {
            this(null, pTransfer, pStrategy, pPool, pListener, pErrorPolicy, null, null);
        }

        /**
         * A null pool is replaced by NULL_BUFFER_POOL so that destroy can close the pool without a
         * null check.
         */
        public SenderTx(
                JobSubmitter pJobSubmitter,
                final TrapTransfer pTransfer,
                final UploadStrategy pStrategy,
                final BufferPool pBufferPool,
                final TxListener.Writing pListener,
                final ErrorPolicy pErrorPolicy,
                final TransferStatsCollector pTransferStatsCollector,
                final TransferSessionStatistics pSessionStats)
        {
            super(
                pJobSubmitter,
                pTransfer,
                pStrategy,
                pBufferPool == null ? BufferPool.NULL_BUFFER_POOL : pBufferPool,
                pListener,
                pErrorPolicy,
                pTransferStatsCollector,
                pSessionStats);
        }

        UploadStrategy getStrategy()
        {
            return (UploadStrategy)mStrategy;
        }

        protected final TransferDirection expectedDirectionOfTransfer()
        {
            return TransferDirection.UPLOAD;
        }

        /**
         * Narrows the base lookup; a block held by a job that is not a BaseWriteJob makes the cast
         * throw ClassCastException.
         */
        BaseWriteJob getJobByBlock(long pBlock)
        {
            return (BaseWriteJob)super.getJobByBlock(pBlock);
        }

        public void submit(final BaseWriteJob pWrite)
        {
            submitJob(pWrite);
        }

        /**
         * Gathering write jobs are skipped. Synchronizing on the job keeps releases from
         * jobFinished, jobError and the rejection path from interleaving, and pool errors are only
         * logged: a buffer not belonging to the pool at debug level, others as errors.
         */
        protected void releaseBuffer(AsJob pJob)
        {
            if (pJob instanceof GatheringWriteJob)
            {
                return;
            }
            synchronized (pJob)
            {
                WriteJob wJob = (WriteJob)pJob;
                if (sLog.isDebugEnabled())
                {
                    sLog.debug("Returning buffer to pool " + mBufferPool + " for job: " + wJob);
                }
                try
                {
                    wJob.releaseDataBuffer();
                }
                catch (BufferPoolException bpm)
                {
                    if (bpm.getHint() == BufferPoolException.Hint.ON_RETURN_BUFFER_NOT_BELONG)
                    {
                        sLog.debug("Returning buffer " + wJob.getDataBuffer() + " to the pool, for transfer job: " + wJob + ", got: " + bpm);
                    }
                    else
                    {
                        sLog.error("Error returning buffer " + wJob.getDataBuffer() + " to the pool, for transfer job: " + wJob, bpm);
                    }
                }
            }
        }

        /**
         * An existing non-gathering job for the block goes to the error policy and null is
         * returned unless the policy throws; an existing GatheringWriteJob does not stop a new
         * write. Otherwise the strategy creates the job, which is prepared, submitted and
         * returned.
         */
        public BaseWriteJob startWriteJob(
                long pBlock,
                final DataBuffer pBuffer,
                long pDestOffset)
            throws InvalidRequestException
        {
            reportStatsNewApiCall(pBlock);
            BaseWriteJob wjob = getJobByBlock(pBlock);
            final String id = getId();

            if (wjob != null && !(wjob instanceof GatheringWriteJob))
            {
                TrapError err = wjob.isDone()
                    ? TrapError.WRITE_TRANSFER_PART_ALREADY_FINISHED
                    : TrapError.WRITE_TRANSFER_PART_ALREADY_STARTED;
                sLog.warn("Found already " + (wjob.isDone() ? "finished" : "started") + " job: " + wjob);
                mErrorPolicy.maybeReject(new InvalidRequestException(
                        err,
                        "Invalid Write execution - id [" + id + "]"
                            + ", dest-block [" + pBlock + "]"));
                return null;
            }

            try
            {
                wjob = getStrategy().createWriteJob(pBlock, pDestOffset, pBuffer);
                // With no job to run, the strategy is asked to make sure chunk acknowledgements
                // for a dynamic upload are sent, and the caller gets null.
                if (wjob == null)
                {
                    getStrategy().ensureChunksAck4DynUpload(this);
                    return null;
                }
                // A gathering job of size zero has nothing to write, so it is cancelled before
                // submission and null is returned.
                if (wjob instanceof GatheringWriteJob && ((GatheringWriteJob)wjob).getSize() == 0)
                {
                    wjob.cancel();
                    return null;
                }
                // With one part and the SINGLE_PUT policy the job is a single write, so
                // jobFinished finalizes the whole transfer instead of sending a block
                // notification.
                if (getTransfer().getPartCount() == 1
                    && getTransfer().getUploadPolicy() == UploadPolicy.SINGLE_PUT)
                {
                    if (sLog.isTraceEnabled())
                    {
                        sLog.trace("setting single write for: " + wjob);
                    }
                    wjob.setSingleWrite(true);
                }
                prepareJob(pBlock, wjob);
            }
            catch (Exception e)
            {
                // No job took over the caller's buffer, so it is released here before the failure
                // is rethrown as TRANSFER_ERROR.
                sLog.error("Error creating write job - block [" + pBlock + "]", e);
                try
                {
                    pBuffer.release();
                }
                catch (BufferPoolException ex)
                {
                    sLog.warn("Error returning error to pool: " + ex);
                    if (sLog.isDebugEnabled())
                    {
                        sLog.debug("Stack trace for: " + ex, ex);
                    }
                }
                throw new InvalidRequestException(TrapError.TRANSFER_ERROR,
                    "Write job creation failure - id [" + id + "], dest-block [" + pBlock + "], error: " + e, e);
            }

            try
            {
                submit(wjob);
                return wjob;
            }
            catch (RejectedExecutionException e)
            {
                // The job was created but never ran, so its buffer goes back to the pool before
                // the rejection is reported as REJECTED_EXECUTION.
                releaseBuffer(wjob);
                throw new InvalidRequestException(TrapError.REJECTED_EXECUTION,
                    "Write execution rejected - id: " + id + ", dest-block: " + pBlock, e);
            }
        }

        public TxListener.Writing getTxListener()
        {
            return (TxListener.Writing)super.getTxListener();
        }

        /**
         * The listener is told after the base bookkeeping, so the active count it receives already
         * includes this job.
         */
        public void jobStarted(final AsJob pJob)
        {
            super.jobStarted(pJob);
            final BaseWriteJob wr = (BaseWriteJob)pJob;
            getTxListener().blockTransferStarted(getId(), wr.getBlockId(), wr.getSize(), wr.getStartTime(), mActiveJobs.get());
        }

        /**
         * Counts the block as answered in the file statistics and forwards it to the listener with
         * the current active count.
         */
        void blockTransferFinished(long pChunkId, long pLen, long pStartTime, long pEndTime)
        {
            reportStatsChunkFinished(pChunkId);
            getTxListener().blockTransferFinished(getId(), pChunkId, pLen, pStartTime, pEndTime, mActiveJobs.get());
        }

        /**
         * Chunk events arriving after a cancel are dropped.
         */
        public void chunkUploaded(String pTransferId, long pChunkId, long pChunkSize, long pStartTime, long pEndTime)
        {
            if (isCancelled())
            {
                return;
            }
            if (sLog.isTraceEnabled())
            {
                sLog.trace(new StringBuilder()
                    .append("Chunk was read for transfer [").append(pTransferId).append("],")
                    .append(", chunk [").append(pChunkId).append("], chunk-size [").append(pChunkSize).append("]")
                    .toString());
            }
            blockTransferFinished(pChunkId, pChunkSize, pStartTime, pEndTime);
        }

        /**
         * The buffer is returned even for cancelled jobs, which stop there. A completed job is
         * first reported to the strategy, and if that fails the file is marked FAILED and a block
         * error sent without counting bytes. Otherwise the bytes are added and a WriteJob gets a
         * block notification, a GatheringWriteJob a part notification, and a single write
         * finalizes the transfer.
         */
        public void jobFinished(final AsJob pJob, boolean pCompleted)
        {
            super.jobFinished(pJob, pCompleted);
            final BaseWriteJob wr = (BaseWriteJob)pJob;
            // The size is read before releaseBuffer returns the buffer to the pool.
            final long wrSize = wr.getSize();
            releaseBuffer(wr);

            if (pJob.isCancelled())
                return;

            if (pCompleted)
            {
                try
                {
                    ((UploadStrategy)mStrategy).uploadTransferJobFinished(pJob);
                }
                catch (Exception rt)
                {
                    sLog.error("Caught exception in transferJobFinished for " + pJob, rt);
                    setEndState(FileTransferStatistics.EndState.FAILED);
                    getTxListener().blockTransferError(getId(), wr.getBlockId(), wrSize, wr.getStartTime(), rt, mActiveJobs.get(), wr.getAttemptCount());
                    return;
                }

                getTransfer().addAndGet(wrSize);

                if (!wr.isSingleWrite())
                {
                    if (wr instanceof WriteJob)
                    {
                        blockTransferFinished(wr.getBlockId(), wrSize, wr.getStartTime(), wr.getEndTime());
                    }
                    else if (wr instanceof GatheringWriteJob)
                    {
                        getTxListener().partTransferFinished(getId(), wr.getBlockId(), wrSize, wr.getStartTime(), wr.getEndTime(), mActiveJobs.get(),
                            wr.getAttemptCount());
                    }
                }
                else
                {
                    if (sLog.isTraceEnabled())
                    {
                        sLog.trace("Notifying finished for single write : " + pCompleted + ", with job: " + pJob);
                    }
                    setEndState(FileTransferStatistics.EndState.FINISHED);
                    getTxListener().transferFinalized(getTransfer(), pJob.getEndTime());
                }
            }
        }

        /**
         * The finally block returns the buffer on every path, including the early returns for a
         * cancelled manager or job; otherwise the file is marked FAILED and the block error is
         * reported with the given throwable or the job's own error.
         */
        void jobError(final AsJob pJob, final String pMessage, final Throwable pT)
        {
            super.jobError(pJob, pMessage, pT);
            final BaseWriteJob wr = (BaseWriteJob)pJob;
            try
            {
                if (isCancelled())
                {
                    return;
                }
                if (pJob.isCancelled())
                {
                    return;
                }
                setEndState(FileTransferStatistics.EndState.FAILED);
                getTxListener().blockTransferError(getId(), wr.getBlockId(), wr.getSize(), wr.getStartTime(), (pT != null ? pT : wr.getError()),
                    mActiveJobs.get(), wr.getAttemptCount());
            }
            finally
            {
                releaseBuffer(wr);
            }
        }

    }

    // ------------------------------------------------------------------------------------------
    // ------------ Receiver related stuff ------------------------------------------------------
    // ------------------------------------------------------------------------------------------
    private final static ByBlockId sByBlockId = new ByBlockId();

    /**
     * Download side: read jobs and scattering reads are kept after completion in mFinished until
     * the caller releases them, and finished blocks are handed to the listener directly or through
     * a ChunkSender.
     */
    public static class ReceiverTx
        extends TxManager
        implements ChunkDownloadListener
    {
        /**
         * Completed read jobs and scattering jobs by block id, kept after they leave mParts so
         * finishedWith, cancelJobs or destroy can release their buffers and startReadJob can
         * replay a finished ReadJob.
         */
        private final Map<Long, BaseReadJob> mFinished = new ConcurrentHashMap<Long, BaseReadJob>();
        /**
         * Null for a single-chunk transfer, in which case finished blocks are always reported
         * directly.
         */
        private final ChunkSender mSender;

        ReceiverTx(
                   final TrapTransfer pTransfer,
                   final DownloadStrategy pStrategy,
                   final BufferPool pPool,
                   final TxListener.Reading pListener,
                   final ErrorPolicy pPolicy)
        {
            this(null, pTransfer, pStrategy, pPool, pListener, pPolicy, null, null);
        }

        public ReceiverTx(
                JobSubmitter pSubmitter,
                final TrapTransfer pTransfer,
                final DownloadStrategy pStrategy,
                final BufferPool pPool,
                final TxListener.Reading pListener,
                final ErrorPolicy pPolicy,
                final TransferStatsCollector pTransferStatsCollector,
                final TransferSessionStatistics pSessionStats)
        {
            super(pSubmitter, pTransfer, pStrategy, pPool, pListener, pPolicy, pTransferStatsCollector, pSessionStats);
            ChunkSender sender = null;
            final int chunks = pTransfer.getChunkCount();
            // A sender is built only for a chunk count below zero or above one. Example: a count
            // of 1 or 0 leaves mSender null, a count of 5 creates one.
            if (chunks < 0 || chunks > 1)
            {
                sender = new ChunkSender();
            }
            mSender = sender;
        }

        DownloadStrategy getStrategy()
        {
            return (DownloadStrategy)mStrategy;
        }

        protected final TransferDirection expectedDirectionOfTransfer()
        {
            return TransferDirection.DOWNLOAD;
        }

        /**
         * Without a sender the finalizer passes through unchanged. A null finalizer with an empty,
         * idle queue, checked again after a 2 ms pause, stays null so finish completes at once;
         * otherwise the finalizer, possibly null, is wrapped in a DataSentVerifier that finish
         * then submits.
         */
        @Override
        AsJob dataSentVerifier(AsJob pFinalizer)
        {
            if (mSender == null)
            {
                return pFinalizer;
            }

            if (pFinalizer == null)
            {
                if (mSender.isQueueEmpty() && !(mSender.isSending()))
                {
                    try
                    {
                        Thread.sleep(2);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
                if (mSender.isQueueEmpty() && !(mSender.isSending()))
                {
                    return null;
                }
            }

            return new DataSentVerifier(mSender, pFinalizer);
        }

        /**
         * Stops the sender before anything else. For a scattering strategy the strategy is
         * destroyed here; otherwise the buffers of kept read jobs are returned. The kept jobs are
         * then dropped and the base cleanup runs, which destroys the strategy again.
         */
        @Override
        public void destroy()
        {
            if (mSender != null)
            {
                mSender.destroy();
            }

            if (getStrategy().isScattering())
            {
                mStrategy.destroy();
            }
            else
            {
                // The values are copied to an array so the map is not iterated while buffers are
                // released.
                final BaseReadJob[] finished = mFinished.values().toArray(new BaseReadJob[mFinished.size()]);
                for (final BaseReadJob rd : finished)
                {
                    releaseBuffer(rd);
                }
            }
            mFinished.clear();
            super.destroy();
        }

        /**
         * Returns the buffers of kept read jobs before the strategy's futures are cancelled by the
         * base method.
         */
        protected void cancelJobs(Future<AsJob<?>>[] pParts)
        {
            if (sLog.isTraceEnabled())
            {
                sLog.trace("cancelling receiver jobs: " + mFinished.size());
            }
            final BaseReadJob[] finished = mFinished.values().toArray(new BaseReadJob[mFinished.size()]);
            for (final BaseReadJob rd : finished)
            {
                releaseBuffer(rd);
            }
            super.cancelJobs(pParts);
        }

        BaseReadJob getJobByBlock(long pBlock)
        {
            return (BaseReadJob)super.getJobByBlock(pBlock);
        }

        public void submit(final BaseReadJob pRead)
        {
            submitJob(pRead);
        }

        /**
         * Only ReadJob instances hold a releasable buffer here, and one without a buffer is left
         * alone. The job lock keeps concurrent releases apart; a buffer not belonging to the pool
         * is logged as a warning and other pool errors as errors.
         */
        protected void releaseBuffer(AsJob pJob)
        {
            if (!(pJob instanceof ReadJob))
            {
                return;
            }
            synchronized (pJob)
            {
                final ReadJob rJob = (ReadJob)pJob;
                if (rJob == null || rJob.getDataBuffer() == null)
                {
                    return;
                }
                if (sLog.isDebugEnabled())
                {
                    sLog.debug("Returning buffer to pool " + mBufferPool + " for job: " + rJob);
                }
                try
                {
                    rJob.releaseDataBuffer();
                }
                catch (BufferPoolException bpm)
                {
                    if (bpm.getHint() == BufferPoolException.Hint.ON_RETURN_BUFFER_NOT_BELONG)
                    {
                        sLog.warn("Returning buffer " + rJob.getDataBuffer() + " to the pool, for transfer job: " + rJob + ", got: " + bpm);
                    }
                    else
                    {
                        sLog.error("Error returning buffer " + rJob.getDataBuffer() + " to the pool, for transfer job: " + rJob, bpm);
                    }
                }
            }
        }

        /**
         * Called when the caller is done with a block. The kept job is dropped; a scattering
         * strategy releases the chunk buffer at the given offset itself, otherwise a kept ReadJob
         * returns its buffer, and an unknown block releases nothing.
         */
        public void finishedWith(final long pSrcBlock, final long pSrcOffset)
        {
            final BaseReadJob rd = mFinished.remove(pSrcBlock);
            if (getStrategy().isScattering())
            {
                try
                {
                    getStrategy().releaseChunkBuffer(pSrcBlock, pSrcOffset);
                }
                catch (Exception e)
                {
                    sLog.error(
                        "Error releasing buffer for chunk "
                            + pSrcBlock
                            + " to the pool, for transfer: "
                            + getTransfer()
                            + ", error "
                            + e
                        );
                    if (sLog.isDebugEnabled())
                    {
                        sLog.debug("Stack trace for error releasing buffer for chunk " + pSrcBlock, e);
                    }
                }
            }
            else if (rd instanceof ReadJob)
            {
                releaseBuffer(rd);
            }
        }

        /**
         * The strategy builds the job from this manager's pool; a null result is returned
         * unprepared, and any exception becomes TRANSFER_ERROR.
         */
        public BaseReadJob createReadJob(
                final long pSrcBlock,
                final long pSrcOffset)
            throws InvalidRequestException
        {
            try
            {
                final BaseReadJob rjob = getStrategy().createReadJob(pSrcBlock, pSrcOffset, mBufferPool);
                if (rjob != null)
                {
                    prepareJob(pSrcBlock, rjob);
                }
                if (sLog.isTraceEnabled())
                {
                    sLog.trace("createReadJob returning [" + rjob + "]");
                }
                return rjob;
            }
            catch (Exception e)
            {
                sLog.error("Error creating read job - " + pSrcBlock, e);
                throw new InvalidRequestException(TrapError.TRANSFER_ERROR,
                    "Read job creation failure - id: " + getId() + ", src-block: " + pSrcBlock + ", error: " + e, e);
            }
        }

        /**
         * A tracked job that is not done is rejected through the error policy when it is a ReadJob
         * or has already started; a tracked job of another kind that has not started is submitted
         * again. A done ReadJob that still holds its buffer is replayed through jobFinished, and
         * otherwise a new job is created and submitted.
         */
        public BaseReadJob startReadJob(
                final long pSrcBlock,
                final long pSrcOffset)
            throws InvalidRequestException
        {
            reportStatsNewApiCall(pSrcBlock);
            BaseReadJob rjob = getJobByBlock(pSrcBlock);
            final String id = getId();

            if (rjob != null && !rjob.isDone() && (rjob instanceof ReadJob || rjob.hasStarted()))
            {
                mErrorPolicy
                    .maybeReject(new InvalidRequestException(TrapError.READ_TRANSFER_PART_ALREADY_STARTED,
                    "Invalid Read request - id [" + id + "], src-block [" + pSrcBlock + "]")
                        );
                return null;
            }

            // With no active job, a finished job kept from an earlier request is taken up. A
            // ReadJob goes on to the checks below, which replay it or read the block again. Any
            // other kept job is cancelled and dropped, so the block is read again from scratch.
            if (rjob == null)
            {
                rjob = mFinished.get(pSrcBlock);
                if (rjob != null && !(rjob instanceof ReadJob))
                {
                    rjob.cancel();
                    mFinished.remove(pSrcBlock);
                    rjob = null;
                }
            }
            // A finished ReadJob whose buffer was already released has no data to replay, so a
            // fresh job reads the block again.
            if (rjob instanceof ReadJob
                && rjob.isDone()
                && ((ReadJob)rjob).getDataBuffer() == null)
            {
                rjob = null;
            }

            if (rjob == null)
            {
                rjob = createReadJob(pSrcBlock, pSrcOffset);
                if (rjob == null)
                {
                    return null;
                }
                try
                {
                    submit(rjob);
                }
                catch (RejectedExecutionException e)
                {
                    throw new InvalidRequestException(
                        TrapError.REJECTED_EXECUTION, "Read execution rejected - id: " + id + ", src-block: " + pSrcBlock, e);
                }
            }
            else if (rjob.isDone())
            {
                // Runs the full completion path again, base bookkeeping included, so the bytes are
                // added again and the listener receives the block again.
                jobFinished(rjob, true);
            }
            else
            {
                // Only a job of another kind that has not started reaches here, because a not-done
                // ReadJob or started job was rejected above.
                try
                {
                    submit(rjob);
                }
                catch (RejectedExecutionException e)
                {
                    throw new InvalidRequestException(
                        TrapError.REJECTED_EXECUTION, "Read execution rejected - id: " + id + ", src-block: " + pSrcBlock, e);
                }
            }
            return rjob;
        }

        public TxListener.Reading getTxListener()
        {
            return (TxListener.Reading)super.getTxListener();
        }

        /**
         * Counts the block as answered and hands its buffer and timing to the listener with the
         * current active count.
         */
        void blockTransferFinished(long pChunkId, DataBuffer pBuffer, long pStartTime, long pEndTime, int pAttemptCount)
        {
            reportStatsChunkFinished(pChunkId);
            getTxListener().blockTransferFinished(getId(), pChunkId, pBuffer, pStartTime, pEndTime, mActiveJobs.get(), pAttemptCount);
        }

        /**
         * Adds the chunk length to the transfer, and when the listener names an owner uuid and the
         * buffer is native, gives the buffer to that owner and returns true. The chunk is then
         * queued in the sender, or reported directly with attempt count 0.
         */
        public boolean chunkDowloaded(final ChunkDownloadedEvent pChunk)
        {
            getTransfer().addAndGet(pChunk.getBuffer().getLength());
            boolean result = false;
            final String uuid = getTxListener().getBufferDestinationOwnerUuid();
            if (sLog.isDebugEnabled())
            {
                sLog.debug("Giving native buffer to uuid: " + uuid + ", native: " + (pChunk.getBuffer() instanceof NativeDataBuffer));
            }
            if (uuid != null && pChunk.getBuffer() instanceof NativeDataBuffer)
            {
                ((NativeDataBuffer)pChunk.getBuffer()).giveTo(uuid);
                result = true;
            }
            // A missing sender or a refused queue entry means the block is reported directly on
            // the calling thread.
            if (mSender == null || !mSender.sendBlock(new ChunkWrittenNotification(pChunk)))
            {
                blockTransferFinished(
                    pChunk.getChunkId(),
                    pChunk.getBuffer(),
                    pChunk.getStartTime(),
                    pChunk.getEndTime(),
                    0);
            }
            return result;
        }

        public void jobStarted(final AsJob pJob)
        {
            super.jobStarted(pJob);
            final BaseReadJob rd = (BaseReadJob)pJob;
            getTxListener().blockTransferStarted(getId(), rd.getBlockId(), rd.getStartTime(), mActiveJobs.get());
        }

        /**
         * A cancelled job only returns its buffer. A completed ReadJob is kept for replay, its
         * bytes are counted, its native buffer may go to the listener's owner, and it is queued or
         * reported; an incomplete one returns its buffer. A scattering job is kept and reported as
         * a finished part whatever pCompleted says, adding no bytes here because chunkDowloaded
         * counts them per chunk.
         */
        public void jobFinished(final AsJob pJob, boolean pCompleted)
        {
            super.jobFinished(pJob, pCompleted);
            if (pJob.isCancelled())
            {
                releaseBuffer(pJob);
                return;
            }
            if (pJob instanceof ReadJob)
            {
                final ReadJob rd = (ReadJob)pJob;
                if (pCompleted)
                {
                    mFinished.put(rd.getBlockId(), rd);
                    getTransfer().addAndGet(rd.getDataBuffer().getLength());
                    final String uuid = getTxListener().getBufferDestinationOwnerUuid();
                    if (sLog.isDebugEnabled())
                    {
                        sLog.debug("Giving native buffer to uuid: " + uuid + ", native: " + (rd.getDataBuffer() instanceof NativeDataBuffer));
                    }
                    if (uuid != null && rd.getDataBuffer() instanceof NativeDataBuffer)
                    {
                        ((NativeDataBuffer)rd.getDataBuffer()).giveTo(uuid);
                    }
                    if (mSender == null || !mSender.sendBlock(new ReadJobNotification(rd)))
                    {
                        blockTransferFinished(rd.getBlockId(), rd.getDataBuffer(), pJob.getStartTime(), pJob.getEndTime(), pJob.getAttemptCount());
                    }
                }
                else
                {
                    releaseBuffer(rd);
                }
            }
            else if (pJob instanceof ScatteringReadJob)
            {
                final ScatteringReadJob srj = (ScatteringReadJob)pJob;
                mFinished.put(srj.getBlockId(), srj);
                getTxListener().partTransferFinished(
                    getId(),
                    srj.getBlockId(),
                    srj.getSrcLength(),
                    srj.getStartTime(),
                    srj.getEndTime(),
                    mActiveJobs.get(),
                    srj.getAttemptCount()
                );
            }
        }

        /**
         * The finally block returns the buffer on every path, including the early returns for a
         * cancelled manager or job; otherwise the file is marked FAILED and the listener receives
         * the block error without a size.
         */
        void jobError(final AsJob pJob, final String pMessage, final Throwable pT)
        {
            super.jobError(pJob, pMessage, pT);
            final BaseReadJob rd = (BaseReadJob)pJob;
            try
            {
                if (isCancelled())
                    return;
                if (pJob.isCancelled())
                    return;
                setEndState(FileTransferStatistics.EndState.FAILED);
                getTxListener().blockTransferError(
                    getId(), rd.getBlockId(), rd.getStartTime(), (pT != null ? pT : rd.getError()), mActiveJobs.get(), pJob.getAttemptCount());
            }
            finally
            {
                releaseBuffer(rd);
            }
        }

        /**
         * Common view of a finished block, so the sender can queue read-job completions and
         * scattered chunk events alike and compare them by chunk id.
         */
        abstract static class ChunkNotification
        {
            abstract long getChunkId();

            abstract DataBuffer getBuffer();

            abstract long getStartTime();

            abstract long getEndTime();

            abstract int getAttemptCount();
        }

        /**
         * Keeps the whole ReadJob so doReleaseBuffer can return its buffer to the pool.
         */
        static class ReadJobNotification
            extends ChunkNotification
        {
            private final ReadJob mReadJob;

            ReadJobNotification(final ReadJob pReadJob)
            {
                mReadJob = pReadJob;
            }

            ReadJob getReadJob()
            {
                return mReadJob;
            }

            long getChunkId()
            {
                return mReadJob.getBlockId();
            }

            DataBuffer getBuffer()
            {
                return mReadJob.getDataBuffer();
            }

            long getStartTime()
            {
                return mReadJob.getStartTime();
            }

            long getEndTime()
            {
                return mReadJob.getEndTime();
            }

            int getAttemptCount()
            {
                return mReadJob.getAttemptCount();
            }
        }

        static class ChunkWrittenNotification
            extends ChunkNotification
        {
            private final ChunkDownloadedEvent mChunk;

            ChunkWrittenNotification(final ChunkDownloadedEvent pChunk)
            {
                mChunk = pChunk;
            }

            long getChunkId()
            {
                return mChunk.getChunkId();
            }

            DataBuffer getBuffer()
            {
                return mChunk.getBuffer();
            }

            long getStartTime()
            {
                return mChunk.getStartTime();
            }

            long getEndTime()
            {
                return mChunk.getEndTime();
            }

            /**
             * Chunk events carry no attempt count, so 0 is reported, the same value chunkDowloaded
             * uses for direct reports.
             */
            int getAttemptCount()
            {
                return 0;
            }
        }

        /**
         * Inner class that uses the outer transfer id and listener; it is built in the ReceiverTx
         * constructor after the base constructor, so the listener is already set when its
         * auto-release flag is read.
         */
        class ChunkSender
            extends ChunkNotifier<ChunkNotification>
        {
            ChunkSender()
            {
                super(ReceiverTx.this.getId(), sByBlockId, ReceiverTx.this.getTxListener().isAutoReleaseBuffer());
            }

            void doNotifyChunk(final ChunkNotification pJob)
            {
                // Delivers a dequeued block the same way a direct report would, through
                // blockTransferFinished.
                ReceiverTx.this.blockTransferFinished(pJob.getChunkId(), pJob.getBuffer(), pJob.getStartTime(), pJob.getEndTime(), pJob.getAttemptCount());
            }

            void doReleaseBuffer(final ChunkNotification pJob)
            {
                // Only read-job notifications own a buffer returned here; buffers of chunk events
                // are not released by this method.
                if (pJob instanceof ReadJobNotification)
                {
                    ReceiverTx.this.releaseBuffer(((ReadJobNotification)pJob).getReadJob());
                }
            }
        }
    }

    /**
     * Orders notifications by chunk id ascending through boxed Long comparison; chunk 3 against
     * chunk 7 gives a negative result.
     */
    private static class ByBlockId
        implements Comparator<ReceiverTx.ChunkNotification>
    {
        public int compare(final ReceiverTx.ChunkNotification pO1, final ReceiverTx.ChunkNotification pO2)
        {
            return new Long(pO1.getChunkId()).compareTo(pO2.getChunkId());
        }
    }
}
