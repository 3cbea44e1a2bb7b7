package solrafen.frameworks.io.gathering;

import solrafen.frameworks.io.ByteRateLimiter;
import solrafen.frameworks.io.InputStreamProvider;
import solrafen.frameworks.io.ThrottlingInputStream;
import solrafen.frameworks.io.buffer.DataBuffer;
import solrafen.frameworks.io.gathering.cache.DiskCache;
import solrafen.frameworks.io.gathering.cache.DiskCacheHelper;
import solrafen.frameworks.util.ByteSizeSpec;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A stream part implemented with {@link OrderedChunkQueue}.
 * The corresponding {@link Chunk} objects are backed up (on disk cache).
 * It also supports early (chunk) ack.
 *
 */
public class GatheringPart implements InputStreamProvider {
    private static final Logger sLog = LoggerFactory.getLogger(GatheringPart.class);

    /** Default minimum rate (no throttling is triggered below this value). No limit by default.
     * In this implementation 0 or positive value will trigger throttling. */
    public static double DEFAULT_MINIMUM_THROTTLED_RATE = -1.0d;

    private final DestinationPart mDestinationPart;
    private final DiskCache mDiskCache;
    private final OrderedChunkQueue mChunkQueue;
    private final double mMinThrottledRate;
    private final ChunkEventForwarder mChunkEventForwarder = new ChunkEventForwarder();
    private final Lock mStreamLock; 

    // this can be cleaned up during transfer
    private volatile GatheringChunkInputStream mStream;
    private volatile ChunkUploadListener<?> mChunkListener;
    private volatile Object mJobOwner;
    private volatile ThrottlingStateObserver mThrottlingStateObserver;

    /** CTOR with no early-ack.
     * @param pTransferId the transfer-id to which this destination part belongs.
     * @param pPartIndex the index of this part, within the transfer.
     * @param pDestOffset the destination offset (where it should go).
     * @param pPartLength the part length.
     * @param pMinimumThrottledRate the minimum rate (in bps since start) below which throttling is not triggered.
     *        0 or positive value will trigger throttling.
     * @param pDiskCache the "disk" cache.
     */
    GatheringPart(String pTransferId, int pPartIndex, long pDestOffset, long pPartLength, double pMinimumThrottledRate,
            DiskCache pDiskCache) { 
        // Early-ack stays off here, so the queue keeps its early-ack limit at -1 and never
        // acknowledges chunks on arrival.
        this(pTransferId, pPartIndex, pDestOffset, pPartLength, pMinimumThrottledRate, false, pDiskCache);
    }

    /** CTOR.
     * @param pTransferId the transfer-id to which this destination part belongs.
     * @param pPartIndex the index of this part, within the transfer.
     * @param pDestOffset the destination offset (where it should go).
     * @param pPartLength the part length.
     * @param pMinimumThrottledRate the minimum rate (in bps since start) below which throttling is not triggered.
     *        0 or positive value will trigger throttling.
     * @param pEarlyAck whether to support early-ack, then received chunks will be acknowledged while the queued bytes
     *        stay within {@link OrderedChunkQueue#LIMIT_FOR_EARLY_ACK}.
     * @param pDiskCache the "disk" cache.
     */
    public GatheringPart(String pTransferId, int pPartIndex, long pDestOffset, long pPartLength,
            double pMinimumThrottledRate, boolean pEarlyAck, DiskCache pDiskCache) {
        // Checked first, because the backup prefix and the queue memory limit below both come from
        // the cache.
        if (pDiskCache == null) throw new IllegalArgumentException("Null disk cache not allowed.");
        mDiskCache = pDiskCache;
        mDestinationPart = new DestinationPart(pTransferId, pPartIndex, pDestOffset, pPartLength);
        mDestinationPart.setFileNamePrefix(mDiskCache.getBackupPrefix());
        mChunkQueue = new OrderedChunkQueue();
        // This replaces the queue's 64 MiB default with the cache's own in-memory budget.
        mChunkQueue.setMemoryLimit(mDiskCache.getMaxBytesInMemory());
        if (pEarlyAck) mChunkQueue.setEarlyAckLimit(OrderedChunkQueue.LIMIT_FOR_EARLY_ACK);
        mMinThrottledRate = pMinimumThrottledRate;
        mStreamLock = new ReentrantLock();
    }

    /** Set to ack immediately all chunks (the early-ack limit becomes the part length). */
    public void setEarlyAck() {
        // No queued bytes can exceed the part length, so from now on every added chunk causes one
        // acknowledgement. A zero-length part gives a limit of 0, which leaves early-ack disabled.
        mChunkQueue.setEarlyAckLimit(getPartLength());
    }

    public DestinationPart getDestinationPart() {
        return mDestinationPart;
    }

    /** The queue of chunks (and corresponding read buffers) assembled by this part. The class allows internal access. */
    OrderedChunkQueue getChunkQueue() {
        return mChunkQueue;
    }

    @Override
    public long getSize() {
        return getPartLength();
    }

    public long getPartLength() {
        return mDestinationPart.getLength();
    }

    public int getPartIndex() {
        return mDestinationPart.getPartIndex();
    }

    public long getDestOffset() {
        return mDestinationPart.getDestOffset();
    }

    public boolean hasJobOwner() {
        return mJobOwner != null;
    }

    /** Set the job which owns this part (a bit "upside down" dependency, but it helps). The owner is only used as an opaque
     * object here. */
    public void setJobOwner(Object pJobOwner) {
        mJobOwner = pJobOwner;
    }

    public void setChunkListener(ChunkUploadListener<?> pChunkListener) {
        mChunkListener = pChunkListener;
        // A chunk that finished while no listener was set is reported now. Only one such chunk is
        // held, so any earlier one was already overwritten with a warning.
        mChunkEventForwarder.ackLast();
    }

    /** The callback (ad-hoc) object that receive throttling upcalls. */
    public interface ThrottlingStateObserver {
        /** Hook called when streaming is (un)throttled.
         * @param pThrottlingOn whether we start throttling (false means we stop throttling). */
        void streamThrottlingChanged(boolean pThrottlingOn);
    }

    public void setThrottlingStateObserver(ThrottlingStateObserver pObserver) {mThrottlingStateObserver = pObserver;}

    public boolean hasChunkListener() {
        return mChunkListener != null;
    }

    public void addBuffer(DataBuffer pBuffer, long pChunkId, long pDestOffset) throws IOException {
        addBuffer(pBuffer, pChunkId, 0, (int) pBuffer.getLength(), pDestOffset);
    }

    public void addBuffer(DataBuffer pBuffer, long pChunkId, int pBufOffset, int pBufLen,
            long pDestOffset) throws IOException {
        addBuffer(pBuffer, pChunkId, pBufOffset, pBufLen, pDestOffset, null);
    }

    public void addBuffer(DataBuffer pBuffer, long pChunkId, int pBufOffset, int pBufLen,
            long pDestOffset, AtomicInteger pSharedCount) throws IOException {
        if (sLog.isTraceEnabled()) sLog.trace("Add-buffer, chunk [" + pChunkId + "], dest-offset [" + pDestOffset
                + "], buffer-offset [" + pBufOffset + "], buffer-len [" + pBufLen + "] to [" + this
                + "], buffer [" + pBuffer + "]");
        // The buffer must lie wholly inside the part. For a part at offset 1000 with size 500, a
        // buffer at 1400 of length 100 ends at 1500 and is accepted; length 101 is rejected.
        if (pDestOffset < getDestOffset() || pDestOffset + pBufLen > getDestOffset() + getSize())
            throw new IllegalArgumentException("Buffer for dest-offset [" + pDestOffset + "] and length ["
                    + pBufLen + "] is out of part range: [" + getDestOffset() + ", "
                    + (getDestOffset() + getSize()) + "]");
        Chunk c = new Chunk(mDestinationPart, pChunkId, pBuffer, pBufOffset, pBufLen, pDestOffset, pSharedCount);
        // add listener
        c.setChunkListener(mChunkEventForwarder);
        addChunk(c);
    }

    /** Tell whether both all chunks have been received and saved into the backup. */
    public boolean allSaved() {
        return mChunkQueue.isAllChunkReceived() && mChunkQueue.isAllChunkSaved();
    }

    public boolean isAllChunkReceived() {
        return mChunkQueue.isAllChunkReceived();
    }

    /** Truncate this part (to the last contiguous wrt. the destination offset).
     * Note the truncated length is also set on the wrapped object ({@link DestinationPart} at 
     * {@link #getDestinationPart()}).
     * @return the new (truncated) length (and -1 if no truncation was done). */
    public long truncate() {
        // Uses the same lock as openStream and close, so truncation cannot interleave with opening
        // or closing a stream.
        mStreamLock.lock();
        try {
            long length = mChunkQueue.truncateAndFlush();
            // A result of -1 means every chunk was received, and the destination part keeps its
            // length.
            if (length >= 0) mDestinationPart.setTruncatedLength(length);
            return length;
        } finally {
            mStreamLock.unlock();
        }
    }

    /** Tell if we have a truncated part. Note the truncation query (this method) does not clear the part's truncated
     * status.
     * @see #truncate() */
    public boolean isTruncated() {
        mStreamLock.lock();
        try {
            return mChunkQueue.isTruncated();
        } finally {
            mStreamLock.unlock();
        }
    }

    /** Adding the chunk cascades through {@link DiskCache#backup(OrderedChunkQueue, Chunk)} and the
     * {@link OrderedChunkQueue}.
     * @param pChunk to add.
     * @throws IOException if the backup for this chunk failed, or if the queue was destroyed. */
    void addChunk(Chunk pChunk) throws IOException {
        // The first backup failure is rethrown in preference to a generic error, so callers see
        // the original cause.
        if (mChunkQueue.isDestroyed()) {
            if (mChunkQueue.getBackupFailure() != null) throw mChunkQueue.getBackupFailure();
            throw new IOException("Closed: cannot handle [" + pChunk + "]");
        }
        try {
            // Backup comes first: a chunk only reaches the queue once its backup succeeded.
            mDiskCache.backup(mChunkQueue, pChunk);
        } catch (Exception e) {
            String msg = "Failed to backup chunk [" + pChunk + "], error: " + e;
            sLog.warn(msg);
            if (sLog.isDebugEnabled()) sLog.debug("Stack trace for: " + msg, e);
            IOException io = DiskCacheHelper.toIOException(e);
            // This destroys the queue, so every later addChunk or openStream fails with this same
            // failure.
            mChunkQueue.backupFailed(pChunk, io);
            throw io;
        }
        // Duplicate or overlapping chunks fail here with IllegalArgumentException, not
        // IOException.
        mChunkQueue.addChunk(pChunk);
    }

    /** Open an input stream for consuming from the {@link OrderedChunkQueue}.
     * @return an input stream for retrieving the data.
     * @throws IOException on I/O error. */
    @Override
    public GatheringChunkInputStream openStream() throws IOException {
        mStreamLock.lock();
        try {
            // Only one stream per part at a time; close() clears mStream so a new one can be
            // opened.
            if (mStream != null) {
                sLog.warn("Input stream already open for " + this + ", chunk-reader: " + mChunkQueue);
                throw new IllegalStateException("An input stream was already open (for " + this + ")");
            }
            if (mChunkQueue.isDestroyed()) {
                if (mChunkQueue.getBackupFailure() != null) throw new IOException(
                        "No Data available. Backup failed and queue was destroyed - error [" + mChunkQueue.getBackupFailure() + "]",
                        mChunkQueue.getBackupFailure());
                throw new IOException("Ordered chunk queue was destroyed.");
            }
            if (sLog.isTraceEnabled()) sLog.trace("Opening input stream open for " + this);
            // Both paths clear the truncated flag and re-flush from the first chunk, so each new
            // stream starts at the beginning of the part. A truncation recorded before this call
            // is therefore not reported to the new stream.
            if (mChunkQueue.isClosed()) mChunkQueue.reopen();
            else mChunkQueue.reset();
            mStream = new GatheringChunkInputStream(mChunkQueue, mMinThrottledRate, new ByteRateLimiter());
            // A fresh observer per stream means each stream starts in the unthrottled state.
            mStream.setThrottlingObserver(new ThrottlingIsObserver());
            return mStream;
        } finally {
            mStreamLock.unlock();
        }
    }

    public void close() {
        mStreamLock.lock();
        try {
            if (mStream != null) {
                mStream.close();
                mStream = null;
            }
            // Closing keeps the ordered chunks, so a later openStream can replay them.
            mChunkQueue.close();
        } finally {
            mStreamLock.unlock();
        }
    }

    /** Calls {@link OrderedChunkQueue#destroy()} and <strong>always</strong> calls
     * {@link DiskCache#rmBackup(OrderedChunkQueue, DestinationPart)} for proper backup cleanup. */
    public void destroy() throws IOException {
        mStreamLock.lock();
        try {
            // The lock is reentrant, so close() can take it again while it is held here.
            close();
            try {
                mChunkQueue.destroy();
            } finally {
                // Runs even when destroying the queue throws, so the backup is always removed.
                mDiskCache.rmBackup(mChunkQueue, mDestinationPart);
            }
        } finally {
            mStreamLock.unlock();
        }
    }

    @Override
    public String toString() {
        return "GatheringPart - [" + mDestinationPart + "], index [" + getPartIndex() + "], size [" + getSize()
                + "], is-streaming [" + (mStream != null) + "], has-listener [" + hasChunkListener() + "], has-owner ["
                + hasJobOwner() + "]";
    }

    public String toLogString() {
        return toString() + ", queue [" + mChunkQueue + "]";
    }

    public String dumpState() {
        String avail = "";
        if (mStream != null) {
            try {
                avail = "closed [" + mStream.isClosed() + "], " + "[" + ByteSizeSpec.format(mStream.available())
                    + "]";
            } catch (Exception e) {}
        }
        return toString() + ", stream " + avail + ", reader's detail [" + mChunkQueue.dumpState() + "]";
    }

    /** Keep track of stream throttling calls, calling {@link ThrottlingStateObserver#streamThrottlingChanged(boolean)}
     * on the current observer, however only when the state changes (not when it stays the same). */
    private class ThrottlingIsObserver implements ThrottlingInputStream.ThrottlingObserver {
        private final AtomicBoolean mThrottled = new AtomicBoolean();
        @Override
        public void throttling(boolean pThrottling) {
            // The compareAndSet only succeeds on a real transition. Two calls with true notify
            // once, and an initial call with false notifies nothing. With no observer set, the
            // state is not recorded, so the first transition after one is attached is still
            // reported.
            if (mThrottlingStateObserver != null && mThrottled.compareAndSet(!pThrottling, pThrottling)) {
                try {
                    mThrottlingStateObserver.streamThrottlingChanged(pThrottling);
                } catch (Throwable t) {
                    sLog.warn("Error calling streamThrottlingChanged: " + t);
                }
            }
        }
    }

    /** The makeshift class to forward chunk callback event. */
    private class ChunkEventForwarder implements Chunk.ChunkTransferListener {
        /**
         * At most one chunk is parked here, waiting for a listener.
         */
        private Chunk mLast;

        void ackLast() {
            Chunk last;
            synchronized (this) {
                last = mLast;
                mLast = null;
            }
            if (last != null) {
                chunkTransferred(last);
            }
        }

        @Override
        public void chunkTransferred(Chunk pChunk) {
            // Read once, so the null check and the call use the same listener.
            ChunkUploadListener<?> listener;
            synchronized (this) {
                listener = mChunkListener;
                if (sLog.isTraceEnabled()) sLog.trace("chunk transferred [" + pChunk + "] - chunkListener [" + listener + "]");
                if (listener == null) {
                    if (mLast != null) sLog.warn("Last chunk already set to [" + mLast + "] when trying to set it to [" + pChunk + "]");
                    mLast = pChunk;
                    return;
                }
            }
            listener.chunkUploaded(mDestinationPart.getTransferId(), pChunk.getChunkId(), pChunk.getLength(),
                    pChunk.getStartTs(), pChunk.getEndTs());
        }
    }
}
