package solrafen.frameworks.io.gathering;

import solrafen.frameworks.config.ConfigProps;

import java.io.IOException;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** To maintain the ordered chunks by destination offset, and the corresponding ordered blocks queue (which could still
 * lag behind for a while, since the following contiguous chunks have not arrived yet). This class is thread-safe. If a
 * chunk added has an overlap or is null an exception is thrown.
 *
 */
public class OrderedChunkQueue {
    private static final Logger sLog = LoggerFactory.getLogger(OrderedChunkQueue.class);

    /** The limit (in bytes) below which we acknowledge chunks immediately (when early-ack is requested). We
     * default to {@link GatheringChunkInputStream#LIMIT_FOR_NO_THROTTLING}. */
    static final String LIMIT_FOR_EARLY_ACK_PROP = "solrafen.io.early-ack.limit";
    /**
     * Read once from system properties when the class loads; later property changes have no
     * effect.
     */
    static final long LIMIT_FOR_EARLY_ACK = ConfigProps.getLongProperty(System.getProperties(),
            LIMIT_FOR_EARLY_ACK_PROP, GatheringChunkInputStream.LIMIT_FOR_NO_THROTTLING);

    private final Lock mChunksLock;
    private final TreeSet<Chunk> mChunks;
    private Chunk mLastContiguous;
    private final BlockingQueue<Chunk> mQueue;
    /**
     * 64 MiB (64 * 1024 * 1024), used until setMemoryLimit is called.
     */
    private volatile long mMemoryLimit = 67108864L;
    private volatile boolean mClosed;
    private volatile boolean mDestroyed;
    /** Whether we are truncated (at the last contiguous chunk). One time truncated query, to check away. */
    private volatile boolean mTruncated;
    /** Whether backup chunk failed; if so we destroy the queue (since we cannot accept chunks anymore). */
    private volatile IOException mBackupFailure;
    /**
     * Any value of 0 or below disables early acknowledgement.
     */
    private volatile long mEarlyAckLimit = -1L;

    /** Basic CTOR. */
    OrderedChunkQueue() {
        mChunksLock = new ReentrantLock();
        mChunks = new TreeSet<Chunk>();
        mQueue = new LinkedBlockingQueue<Chunk>();
    }

    /** Add a new chunk; if it is (by destination offset) exactly after the last contiguous chunk (if any), it and the
     * following contiguous chunks are flushed into the queue, otherwise it is held until the gap is filled.
     * @param pChunk to add to this queue.
     * @throws IllegalStateException if chunk could not be added to queue.
     * @throws IllegalArgumentException if the chunk is null, of if added twice, or overlapping existing chunks, or if
     *         the queue was destroyed. */
    public void addChunk(Chunk pChunk) throws IllegalStateException, IllegalArgumentException {
        if (pChunk == null) throw new IllegalArgumentException("Null chunk not allowed.");
        // we need to keep this part synchronized
        mChunksLock.lock();
        try {
            if (mDestroyed) throw new IllegalArgumentException("Destroyed: cannot handle [" + pChunk + "]");
            // actually this should never happen, since transfers must have no ambiguous chunk (by design)
            if (!mChunks.add(pChunk)) {
                throw new IllegalArgumentException("The queue already has a chunk for destination offset ["
                    + (pChunk).getDestOffset() + "]. Cannot add [" + (pChunk) + "]");
            }
            // Only the immediate neighbours are checked. This is enough as long as every chunk
            // already in the set passed the same check.
            verifyNoOverlap(pChunk);
            // Flushing happens before the ack check, so the new chunk counts toward the queued
            // bytes when it becomes contiguous.
            addToQueueAndFlush(pChunk);
            verifyIfChunkAckNeeded(pChunk);
        } finally {
            mChunksLock.unlock();
        }
    }

    /** The client must call this method in case of a call to {@link DiskCache#backup(OrderedChunkQueue, Chunk)} which failed.
     * Then we destroy this queue, since no further chunk should be accepted/consumed. Only the first failure is kept.
     * @param pChunk the chunk which failed to add (note we don't accept anymore anyway).
     * @param pException the exception (probably provided by the backup). */
    public void backupFailed(Chunk pChunk, IOException pException) {
        mChunksLock.lock();
        try {
            if (mBackupFailure == null) mBackupFailure = pException;
            destroy();
        } finally {
            mChunksLock.unlock();
        }
    }

    IOException getBackupFailure() {return mBackupFailure;}

    /** The memory limit set for this queue.
     * @return the memory limit in bytes.
     * @see #setMemoryLimit(long) */
    public long getMemoryLimit() {
        return mMemoryLimit;
    }

    /** The memory limit to be set for this queue. Use this method to set the memory limit {@link Chunk}s.
     * @param pMemoryLimit the memory limit in bytes.
     * @see #getMemoryLimit() */
    public void setMemoryLimit(long pMemoryLimit) {
        mMemoryLimit = pMemoryLimit;
    }

    /** Set the limit in bytes to trigger early (chunk) acknowledge. */
    void setEarlyAckLimit(long pEarlyAckLimit) {
        mEarlyAckLimit = pEarlyAckLimit;
        if (sLog.isDebugEnabled()) sLog.debug("Early ack limit set to  [" + mEarlyAckLimit + "] bytes.");
    }

    private void verifyIfChunkAckNeeded(Chunk pChunk) {
        if (mEarlyAckLimit <= 0) return; // disabled
        // Acknowledge while flushed-but-unpolled bytes stay within the limit. For example, with a
        // 1 MiB limit, three queued chunks of 256 KiB (768 KiB) still trigger an ack.
        if (getAllAvailable() <= mEarlyAckLimit) acknowledgeOneChunk(pChunk);
    }

    /** This will either ack the first none previous ack chunk found, or the given one if all chunks have been already
     * acknowledged. */
    private void acknowledgeOneChunk(Chunk pChunk) {
        // Iteration follows destination-offset order, so the lowest unacknowledged chunk is
        // acknowledged, not necessarily the given one.
        for (Iterator<Chunk> it = mChunks.iterator(); it.hasNext();) {
            Chunk c = it.next();
            if (!c.isAcknowledged()) {
                c.acknowledge();
                return;
            }
        }
        pChunk.acknowledge();
    }

    /** Mark the chunk as transferred; with early-ack enabled the chunk is not acknowledged itself, instead one
     * not yet acknowledged chunk is. */
    void setTransferred(Chunk pChunk) throws IOException {
        if (mEarlyAckLimit <= 0) {
            pChunk.setTransferred();
            return;
        }
        // With early-ack on, the chunk is marked with setTransferred(false), and one pending chunk
        // is acknowledged in its place.
        pChunk.setTransferred(false);
        mChunksLock.lock();
        try {
            acknowledgeOneChunk(pChunk);
        } finally {
            mChunksLock.unlock();
        }
    }

    private void verifyNoOverlap(Chunk pFirst, Chunk pSecond) {
        if (pFirst == null || pSecond == null) return;
        if (pFirst.overlap(pSecond)) throw new IllegalArgumentException("Chunk [ " + pFirst
            + "] overlaps chunk [" + pSecond + "]");
    }

    /** Should be called after adding a chunk to the set, assuming the previous ones held no overlap. */
    private void verifyNoOverlap(Chunk pChunk) {
        verifyNoOverlap(mChunks.lower(pChunk), pChunk);
        verifyNoOverlap(mChunks.higher(pChunk), pChunk);
    }

    /** First we check for the initial case then for the contiguity to the previous (if any). */
    private boolean isNextChunk(Chunk pChunk) {
        // A chunk flagged first only starts the sequence when nothing is contiguous yet.
        if (mLastContiguous == null && pChunk.isFirst()) return true;
        if ((mLastContiguous != null) && mLastContiguous.isRightBefore(pChunk)) {
            return true;
        }
        return false;
    }

    /** Flush all possible contiguous chunks from (ordered) chunks set to the (FIFO) chunk queue (from which
     * the output stream will be able to "poll" live buffers).
     * @param pChunk (first) to add. */
    private void addToQueueAndFlush(Chunk pChunk) {
        Chunk c = pChunk;
        while (c != null) {
            // Flushing stops at the first gap; the held chunks wait for the missing one.
            if (!isNextChunk(c)) return; // we return when there's no contiguous chunk
            mLastContiguous = c;
            mQueue.add(c);
            // Stops after the last chunk so nothing past it is looked up.
            if (mLastContiguous.isLast()) return;
            c = mChunks.higher(mLastContiguous);
        }
    }

    /** Signal that nothing should be polled anymore: the FIFO queue is cleared, while the ordered chunks are
     * kept (so that {@link #reopen()} can flush them again).
     * @see #isClosed()
     * @see #destroy() */
    void close() {
        mChunksLock.lock();
        try {
            mClosed = true;
            // Clearing this makes isAllChunkReceived return false after close, until reopen or
            // reset flushes again.
            mLastContiguous = null;
            mQueue.clear();
        } finally {
            mChunksLock.unlock();
        }
    }

    boolean isClosed() {return mClosed;}
    boolean isDestroyed() {return mDestroyed;}

    /** Basically calls {@link Chunk#destroy()} for each added {@link Chunk}, then clear all chunks list (ordered). Calling
     * this method twice will cause no harm. Never throws on a chunk destroy failure (it is logged).
     * @see #reset() */
    void destroy() {
        mChunksLock.lock();
        try {
            // Set before anything else so concurrent addChunk calls are refused once destruction
            // starts.
            mDestroyed = true;
            close();
            // Work from a snapshot and clear the set first; a second destroy finds it empty and
            // does nothing.
            Chunk[] alls = mChunks.toArray(new Chunk[0]);
            mChunks.clear();
            for (Chunk c : alls) {
                try {
                    c.destroy();
                } catch (Throwable e) {
                    String msg = "Error destroying [" + c + "]: " + e;
                    sLog.warn(msg);
                    if (sLog.isDebugEnabled()) sLog.debug(" Stack trace for: " + msg, e);
                }
            }
        } finally {
            mChunksLock.unlock();
        }
    }

    /** Clear the truncated status and the FIFO queue, then flush again into the queue what's in the ordered chunk list.
     * @see #destroy() */
    void reset() {
        mChunksLock.lock();
        try {
            mLastContiguous = null;
            mTruncated = false;
            mQueue.clear();
            // If the lowest chunk is not flagged first, nothing is flushed and the queue stays
            // empty.
            if (!mChunks.isEmpty()) addToQueueAndFlush(mChunks.first());
        } finally {
            mChunksLock.unlock();
        }
    }

    /** The "opposite" of {@link #close()}. Re-add all chunks in "ordered chunks" to "FIFO chunk queue". */
    void reopen() {
        mChunksLock.lock();
        try {
            mClosed = false;
            reset();
        } finally {
            mChunksLock.unlock();
        }
    }

    /** Poll the next contiguous chunk; returns null when closed, or when all chunks were received and the queue is empty.
     * <br>This method throws a {@link TruncatedPartException} (only once) if the part has been previously truncated (to the
     * last contiguous chunk) - that is method {@link #truncateAndFlush()} was called before. Throwing resets the
     * "truncated status" (to false). */
    public Chunk poll(long pTimeout, TimeUnit pUnit) throws InterruptedException, TruncatedPartException {
        // A closed queue, or a complete queue that is drained, returns null at once. Otherwise a
        // pending truncation is raised before any queued chunk is handed out.
        if (!mClosed) if (!isAllChunkReceived() || mQueue.size() != 0) {
            if (mTruncated) {
                mTruncated = false; // only once
                throw new TruncatedPartException("Part truncated at [" + mLastContiguous + "]");
            }
            // Returns null when no chunk arrives within the timeout.
            return mQueue.poll(pTimeout, pUnit);
        }
        return null;
    }

    /** Get whether the total in memory chunks (representing "in flight" bytes) are crossing the memory limit (that could be
     * set with {@link #setMemoryLimit(long)} or read with {@link #getMemoryLimit()}). */
    boolean isMemoryChunksFull() {
        return isMemoryChunksFull(getAllChunks(), false, mMemoryLimit);
    }

    /** Log (at debug level) if the total in memory chunks (representing "in flight" bytes) are crossing the memory limit
     * (that could be set with {@link #setMemoryLimit(long)} or read with {@link #getMemoryLimit()}). */
    void logIfMemoryChunksFull() {
        isMemoryChunksFull(getAllChunks(), true, mMemoryLimit);
    }

    static boolean isMemoryChunksFull(Chunk[] pChunks, boolean pLog, long pUpperLimit) {
        Chunk[] chunks = getInMemory(pChunks);
        long bytes = 0;
        int count = 0;
        for (Chunk c : chunks) {
            if (c.isAvailableInMemory()) {
                ++count;
                bytes += c.getLength();
            }
        }
        if (bytes > pUpperLimit) {
            // The message is only built when it will be logged. This is also the only place
            // pChunks[0] is read.
            String msg = (!pLog && !sLog.isTraceEnabled()) ? null :
                "In memory bytes [" + bytes + "] in [" + count + "] chunks for part ["
                + pChunks[0].getDestinationPart() + "]";
            if (pLog && sLog.isDebugEnabled()) sLog.debug(msg);
            if (!pLog && sLog.isTraceEnabled()) sLog.trace(msg);
        }
        return bytes > pUpperLimit;
    }

    private static Chunk[] getInMemory(Chunk[] pChunks) {
        if (pChunks == null) return null;
        Chunk[] result = new Chunk[pChunks.length];
        int count = 0;
        for (Chunk c : pChunks) if (c.isAvailableInMemory()) result[count++] = c;
        if (count < pChunks.length) {
            Chunk[] tmp = new Chunk[count];
            System.arraycopy(result, 0, tmp, 0, count);
            result = tmp;
        }
        return result;
    }

    /** Whether all chunks have been received (but they or part of them might still be waiting on a queue, and not available
     * for an input stream <b>even if this queue is closed</b>).
     * @see LinkedBlockingQueue#size()
     * @return true for all chunks received (added to queue), false otherwise (that is: false for empty queue). */
    boolean isAllChunkReceived() {
        Chunk c = null;
        mChunksLock.lock();
        try {
            // Only the highest-ordered chunk is needed; the comparison with mLastContiguous
            // happens outside the lock.
            if (!mChunks.isEmpty()) c = mChunks.last();
        } finally {
            mChunksLock.unlock();
        }
        if (c == null) return false;
        // we know mLastContiguous CANNOT be null; on the other hand last added could be out of order
        if (c.isLast() && c == mLastContiguous) return true;
        return false;
    }

    /** Truncate this queue (because part is truncated) at the last contiguous chunk; this is only performed if not all
     * chunks have been received. It will cause the next {@link #poll(long, TimeUnit)} call to throw a truncated exception.
     * @return the summed length of all chunks held; if all chunks were received it does nothing and returns -1. */
    long truncateAndFlush() {
        // A complete queue is never truncated.
        if (isAllChunkReceived()) return -1; // cheap check
        if (sLog.isDebugEnabled()) sLog.debug("Truncating at chunk [" + mLastContiguous + "]");
        Chunk[] alls = null;
        mChunksLock.lock();
        try {
            alls = mChunks.toArray(new Chunk[0]);
            // Set under the lock; the next poll throws once and clears it.
            mTruncated = true;
        } finally {
            mChunksLock.unlock();
        }
        long result = 0;
        // This sums every held chunk, including those beyond a gap. Chunks covering 0-100, 100-200
        // and 300-400 give 300.
        for (Chunk c : alls) {result += c.getLength();}
        return result;
    }

    boolean isTruncated() {return mTruncated;}

    /** Whether all chunks have been received and each of them has been transferred (see {@link Chunk#isTransferred()}). */
    boolean isAllChunkTransferred() {
        Chunk c = null;
        Chunk[] alls = null;
        mChunksLock.lock();
        try {
            if (!mChunks.isEmpty()) c = mChunks.last();
            alls = mChunks.toArray(new Chunk[0]);
        } finally {
            mChunksLock.unlock();
        }
        if (c == null) return false;
        // we know mLastContiguous CANNOT be null; on the other hand last added could be out of order
        if (c.isLast() && c == mLastContiguous) {
            // Every chunk must be transferred, not only the last one.
            for (Chunk ch : alls) if (!ch.isTransferred()) {
                return false;
            }
            return true;
        }
        return false;
    }

    /** Check whether all added (up-until-now) {@link Chunk}s in this queue have been actually saved (in memory
     * and/or on disk). Note however that, even if all chunks have been already saved this does not mean that the 
     * whole queue has "all chunk received"... */
    boolean isAllChunkSaved() {
        Chunk[] alls = null;
        mChunksLock.lock();
        try {
            alls = mChunks.toArray(new Chunk[0]);
        } finally {
            mChunksLock.unlock();
        }
        // An empty set counts as saved, which is why allSaved also requires all chunks received.
        for (Chunk c : alls) if (!c.isSaved()) return false;
        return true;
    }

    /** The "in flight" data: total length of the chunks currently in the FIFO queue. */
    long getAllAvailable() {
        // A snapshot of the FIFO queue: chunks flushed in order but not yet polled.
        Chunk[] alls = mQueue.toArray(new Chunk[0]);
        long result = 0;
        for (Chunk c : alls) {result += c.getLength();}
        return result;
    }

    Chunk[] getAllChunks() {
        mChunksLock.lock();
        try {
            return mChunks.toArray(new Chunk[0]);
        } finally {
            mChunksLock.unlock();
        }
    }

    @Override
    public String toString() {
        return "Chunk-queue, chunks [" + mChunks.size() + "], queue-size [" + mQueue.size() + "], closed ["
                + mClosed + "], destroyed [" + mDestroyed + "]";
    }

    public String dumpState() {
        mChunksLock.lock();
        try {
            return toString() + ", chunks: " + mChunks + ", queue: " + mQueue;
        } finally {
            mChunksLock.unlock();
        }
    }
}
