/*
 * A chunk of a destination part whose bytes sit in a data buffer until that buffer is released;
 * after release, reads fall back to the part's backup cache. Flags in a synchronized inner state
 * object (saved, transferring, transferred, acknowledged) decide when the buffer may be freed:
 * only once saved, and then only if the chunk is not mid-transfer or is already transferred. A
 * buffer lock keeps opening a stream and releasing the buffer from interleaving. Acknowledging
 * counts down an optional counter shared between chunks, and the listener is told only when that
 * count reaches zero.
 */
package solrafen.frameworks.io.gathering;

import solrafen.frameworks.io.MemoryChunk;
import solrafen.frameworks.io.buffer.ByteBufferInputStream;
import solrafen.frameworks.io.buffer.DataBuffer;
import solrafen.frameworks.io.buffer.SharedDataBuffer;
import solrafen.frameworks.io.pool.BufferPoolException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends {@link MemoryChunk} with file and buffer information.
 *
 *
 */
public class Chunk extends MemoryChunk {

    private static final Logger sLog = LoggerFactory.getLogger(Chunk.class);

    /**
     * Guards mBuffer while it is released or while a ChunkInputStream picks its source; the flags
     * have their own monitor in ChunkState.
     */
    private final Lock mBufferLock;
    private final ChunkState mState;

    /**
     * Volatile so that lock-free readers such as isAvailableInMemory and toString see a release
     * made on another thread; null once released.
     */
    private volatile DataBuffer mBuffer;
    private ChunkTransferListener mChunkListener;
    /**
     * Countdown shared by several chunks that report as one; null means this chunk notifies the
     * listener by itself.
     */
    private final AtomicInteger mSharedCount;

    Chunk(
            final DestinationPart pDestPart, final long pChunkId,
            final DataBuffer      pBuffer,   final long pDestOffset) {

        // Covers the whole buffer. The int cast cannot hide an oversized buffer, because the
        // delegated constructor rejects lengths above Integer.MAX_VALUE.
        this(pDestPart, pChunkId, pBuffer, 0, (int) pBuffer.getLength(), pDestOffset);
    }

    Chunk(
            final DestinationPart pDestPart,   final long pChunkId,
            final DataBuffer      pBuffer,     final int  pBufOffset,
            final int             pBufLen,     final long pDestOffset) {

        this(pDestPart, pChunkId, pBuffer, pBufOffset, pBufLen, pDestOffset, null);
    }

    Chunk(
            final DestinationPart pDestPart,   final long          pChunkId,
            final DataBuffer      pBuffer,     final int           pBufOffset,
            final int             pBufLen,     final long          pDestOffset,
            final AtomicInteger   pSharedCount) {

        super(pDestPart, pChunkId, pBufOffset, pBufLen, pDestOffset);

        mBufferLock = new ReentrantLock();
        mState = new ChunkState();

        mBuffer = pBuffer;

        // Buffer offsets and lengths are later used as int ByteBuffer positions, so a buffer
        // longer than the int range cannot be addressed.
        if (mBuffer.getLength() > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Buffer length greater than Integer.MAX_VALUE !");
        }

        if (pBufLen > mBuffer.getLength()) {
            throw new IllegalArgumentException("Required data length greater than buffer length !");
        }

        mSharedCount = pSharedCount;
    }

    /**
     * @param pChunkListener the chunkListener to set
     */
    void setChunkListener(final ChunkTransferListener pChunkListener) {
        mChunkListener = pChunkListener;
    }

    DestinationPart getDestinationPart() {
        return (DestinationPart) getPart();
    }

    public long getPartLength() {
        return getDestinationPart().getLength();
    }

    long getDestOffset() {
        return getOffset();
    }

    boolean isAvailableInMemory() {
        return mBuffer != null;
    }

    /**
     * Position of this chunk inside its part's backup. For example, a part starting at 1000 and a
     * chunk at 1500 give 500.
     */
    long getBackupSkipOffset() {
        return getDestOffset() - getDestinationPart().getDestOffset();
    }

    /**
     * Returns null once the buffer is released, so callers must handle that case. The view covers
     * only this chunk's bytes, and duplicate() leaves the shared buffer's own position and limit
     * untouched.
     */
    PartCache.ChunkBuffer getChunkBackup() {
        if (mBuffer == null) {
            sLog.warn("Backup called but buffer released for: " + this);
            return null;
        }

        final ByteBuffer bb = mBuffer.asByteBuffer().duplicate();
        bb.position(getBufferOffset());
        bb.limit(getBufferOffset() + getLength());

        return new PartCache.ChunkBuffer(bb, getBackupSkipOffset());
    }

    ChunkInputStream openStream()
    throws IOException {

        return new ChunkInputStream();
    }

    /**
     * Reached only from ChunkInputStream, under mBufferLock, after mBuffer was seen to be
     * non-null.
     */
    private InputStream openBufferStream() {

        final ByteBuffer bb = mBuffer.asByteBuffer().duplicate();
        bb.position(getBufferOffset());
        bb.limit(getBufferOffset() + getLength());

        if (sLog.isTraceEnabled()) {
            sLog.trace("Opening stream for " + this + " from buffer ["+ bb + "]");
        }

        return new ByteBufferInputStream(
                Arrays.asList(bb));
    }

    /**
     * Used once the in-memory bytes are gone. It reads getLength() bytes from the part's backup,
     * starting at the backup skip offset, and fails if no backup exists or the backup recorded an
     * error.
     */
    private InputStream openBackupStream()
    throws IOException {

        final PartCache cache = getDestinationPart().getBackup();
        if (cache == null) {
            throw new IOException("No backup file available for " + this);
        }

        if (cache.getError() != null) {
            throw new IOException("Invalid backup file for " + this, cache.getError());
        }

        return cache.openInputStream(getBackupSkipOffset(), getLength());
    }

    DataBuffer getBuffer() {
        return mBuffer;
    }

    void setTransferring() {

        if (sLog.isTraceEnabled()) {
            sLog.trace("Transferring [" + this + "]");
        }

        // While transferring is set and transferred is not, releaseBufferIfAllowed keeps the
        // buffer.
        mState.setTransferring(true);

        setStartTs(System.currentTimeMillis());
    }

    boolean isTransferred() {
        return mState.isTransferred();
    }

    void setTransferred()
    throws IOException {

        setTransferred(true);
    }

    /**
     * Marks the chunk transferred before trying to release, so that the release check sees it as
     * done and can free the buffer if it is saved. The end time is then stamped, and the chunk is
     * acknowledged only when pAck is true.
     */
    void setTransferred(final boolean pAck)
    throws IOException {

        if (sLog.isTraceEnabled()) {
            sLog.trace("Transferred [" + this + "]");
        }

        mState.setTransferred(true);

        releaseBufferIfAllowed();

        // Setting the end time
        setEndTs(System.currentTimeMillis());

        if (pAck) {
            acknowledge();
        }
    }

    void acknowledge() {
        if (!mState.isAcknowledged()) {
            // With a shared count of 3, the first two acknowledgements only bring it to 2 and then
            // 1; the third reaches 0 and calls the listener. The acknowledged flag stops one chunk
            // from decrementing twice.
            if ((mSharedCount == null || mSharedCount.decrementAndGet() == 0) &&
                mChunkListener != null) {

                mChunkListener.chunkTransferred(this);
            }
            mState.setAcknowledged(true);
        }
    }

    /**
     * @return the acknowledged
     */
    boolean isAcknowledged() {
        return mState.isAcknowledged();
    }

    boolean isSaved() {
        return mState.isSaved();
    }

    void setSaved() {
        mState.setSaved(true);
    }

    /**
     * The caller must hold mBufferLock. Returns true only when the memory is really freed: always
     * for a plain buffer, and for a shared buffer only when its reference count falls to zero.
     * mBuffer is cleared in finally even if the pool throws, and the pool error is rethrown as an
     * IOException with its cause.
     */
    private boolean releaseBuffer()
    throws IOException {

        boolean result = false;
        if (mBuffer != null) {
            try {
                mBuffer.release();

                if (mBuffer instanceof SharedDataBuffer) {
                    result = ((SharedDataBuffer) mBuffer).getRefCount() == 0;

                } else {
                    result = true;
                }

            } catch (BufferPoolException bpe) {
                final IOException io = new IOException(bpe.getMessage());
                io.initCause(bpe);
                throw io;

            } finally {
                mBuffer = null;
            }
        }

        return result;
    }

    /**
     * Check if buffer can be released and do if possible.
     *
     * @throws IOException
     */
    boolean releaseBufferIfAllowed()
    throws IOException {

        // Nothing is released until the chunk is saved.
        boolean result = false;
        // do not check here first for 'mBuffer == null' as locked buffer might remove it!
        if (mState.isSaved()) {
            boolean canRelease = false;
            mBufferLock.lock();
            try {
                if (mBuffer == null) {
                    return false;
                }

                // A transfer reading from the buffer keeps it alive until setTransferred; a chunk
                // that is not in flight can be freed at once.
                if (mState.isTransferred() || !mState.isTransferring()) {
                    canRelease = true;
                }

                if (canRelease) {
                    // Chunk is transferred or not being transferred
                    result = releaseBuffer();
                }

            } finally {
                mBufferLock.unlock();
            }
        }

        return result;
    }

    /**
     * Releases without checking any state flags, but still under the lock so that it cannot
     * overlap with a stream being opened.
     */
    void destroy()
    throws IOException {
        mBufferLock.lock();
        try {
            releaseBuffer();

        } finally {
            mBufferLock.unlock();
        }
    }

    @Override
    public String toString() {
        return "Chunk - offset [" + getDestOffset()
                + "], length [" + getLength()
                + "], buffer [" + mBuffer
                + "], to [" + getDestinationPart()
                + "], state [" + mState
                + "], chunk-id [" + getChunkId()
                + "]";
    }

    /**
     * Every accessor synchronizes on this object, so flag reads and writes are consistent across
     * threads.
     */
    private class ChunkState {

        private boolean mTransferred;
        private boolean mTransferring;

        private boolean mSaved;
        private boolean mAcknowledged;

        synchronized boolean isTransferred() {
            return mTransferred;
        }

        synchronized boolean isTransferring() {
            return mTransferring;
        }

        /**
         * Clearing transferring here means a finished chunk no longer counts as in flight.
         */
        synchronized void setTransferred(final boolean pTransferred) {
            this.mTransferred = pTransferred;
            this.mTransferring = false;
        }
        synchronized void setTransferring(final boolean pTransferring) {
            this.mTransferring = pTransferring;
        }

        synchronized boolean isSaved() {
            return mSaved;
        }

        synchronized void setSaved(final boolean pSaved) {
            this.mSaved = pSaved;
        }

        synchronized boolean isAcknowledged() {
            return mAcknowledged;
        }

        synchronized void setAcknowledged(final boolean pAcknowledged) {
            this.mAcknowledged = pAcknowledged;
        }

        @Override
        public String toString() {
            return "saved [" + mSaved +
                   "], transferred [" + mTransferred +
                   "], transferring [" + mTransferring + "]";
        }
    }

    /**
     * Picks its source once, at construction: the memory buffer if it is still present, otherwise
     * the backup. Every InputStream call is passed through to that source.
     */
    class ChunkInputStream
    extends InputStream {

        private final InputStream mStream;

        ChunkInputStream()
        throws IOException {

            mBufferLock.lock();
            try {
                // Setting transferring while holding the lock means a concurrent
                // releaseBufferIfAllowed either ran first, so this stream reads the backup, or
                // will see transferring and keep the buffer.
                mState.setTransferring(true);
                mStream = mBuffer != null ? openBufferStream() : openBackupStream();

            } finally {
                mBufferLock.unlock();
            }
        }

        InputStream getStream() {
            return mStream;
        }

        boolean hasRemaining()
        throws IOException {
            return remaining() > 0;
        }

        /**
         * Relies on available() of the underlying stream, so its accuracy depends on that stream.
         */
        int remaining() throws IOException {
            return mStream.available();
        }

        @Override
        public void close()
        throws IOException {
            mStream.close();
        }

        @Override
        public int read()
        throws IOException {
            return mStream.read();
        }

        @Override
        public int read(byte[] pBytes, int pOff, int pLen)
        throws IOException {
            return mStream.read(pBytes, pOff, pLen);
        }

        @Override
        public long skip(long n)
        throws IOException {
            return mStream.skip(n);
        }

        @Override
        public int available()
        throws IOException {
            return mStream.available();
        }

        @Override
        public void mark(int pReadlimit) {
            mStream.mark(pReadlimit);
        }

        @Override
        public void reset()
        throws IOException {
            mStream.reset();
        }

        @Override
        public boolean markSupported() {
            return mStream.markSupported();
        }
    }

    /**
     * Receives a chunk when it is acknowledged, but only after any shared count it belongs to has
     * reached zero.
     */
    interface ChunkTransferListener {
        void chunkTransferred(Chunk pChunk);
    }
}
