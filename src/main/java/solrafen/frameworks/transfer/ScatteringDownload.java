/*
 * Serves a download as fixed-size parts over shared buffers. Each part is a LazyScatteringPart
 * that only builds its ScatteringPart on first use. read finds the part that holds a source
 * offset, creating its ScatteringPart if needed, and requests a chunk from it. releaseChunkBuffer
 * hands a chunk back, and once a part holds no chunks its ScatteringPart is destroyed; a later
 * read recreates it. Moving the start offset or calling destroy tears down every built
 * ScatteringPart.
 */
package solrafen.frameworks.transfer;

import solrafen.frameworks.io.pool.BufferPool;
import solrafen.frameworks.io.scattering.ScatteringPart;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScatteringDownload extends ScatterGatherBase {

    private static final Logger sLog = LoggerFactory.getLogger(ScatteringDownload.class);

    private final BufferPool mBufferPool;

    private final int mChunkSize;

    private LazyScatteringPart[] mParts;

    public ScatteringDownload(String pTransferId,
                              long pTotalSize,
                              long pPartSize,
                              BufferPool pBufferPool,
                              int pChunkSize) {
        super(pTransferId, pTotalSize, pPartSize);
        if (pBufferPool == null) {
            throw new IllegalArgumentException("Null buffer pool not allowed.");
        }
        if (pChunkSize > pPartSize) {
            throw new IllegalArgumentException("Chunk size [" + pChunkSize + "] must be smaller or equal to part-size [" + pPartSize + "]");
        }
        mBufferPool = pBufferPool;
        mChunkSize = pChunkSize;
        // Parts are configured here rather than in the superclass, because addPart needs the
        // buffer pool and chunk size assigned just above.
        configureParts();
    }

    @Override
    protected void createParts(int pCount) {
        mParts = new LazyScatteringPart[pCount];
        for (int i = 0; i < pCount; i++) {
            long offset = getStartOffset(i);
            addPart(offset);
        }
    }

    @Override
    int getPartCount() {
        return mParts.length;
    }

    LazyScatteringPart[] getParts() {
        return mParts;
    }

    @Override
    void checkPartsBeforeReconfigure() {
        // Called by setStartOffset before the array is rebuilt, so ScatteringParts of the old
        // layout release their buffers.
        for (LazyScatteringPart lzp : mParts) {
            if (lzp != null) lzp.destroy();
        }
    }

    private int getFirstChunkIndex(int pPartIndex) {
        // Chunk numbering runs on across parts, ceil(partSize / chunkSize) chunks per part. With
        // part size 10 and chunk size 4, each part has 3 chunks, so local part 2 starts at chunk
        // 6.
        return (int) (pPartIndex * ((mPartSize + mChunkSize - 1) / mChunkSize));
    }

    private LazyScatteringPart getLazyPart(long pSrcOffset) {
        int index = getPartNum(pSrcOffset);
        // Offsets mapping to a negative part number return null, which callers turn into
        // IllegalArgumentException.
        if (index < 0) return null;

        return mParts[index];
    }

    private ScatteringPart getPart(long pSrcOffset) {
        LazyScatteringPart lzp = getLazyPart(pSrcOffset);
        if (lzp == null) return null;
        return lzp.getScatteringPart();
    }

    private LazyScatteringPart addPart(long pPartOffset) {
        int k = getPartNum(pPartOffset);
        if (k < 0) return null;

        // createParts starts from a fresh array, so this only fires if two offsets map to the same
        // slot.
        if (mParts[k] != null) {
            throw new IllegalArgumentException("Part already exist at offset [" + pPartOffset + "]");
        }
        LazyScatteringPart g = new LazyScatteringPart(mTransferId,
            toPartIndex(k),
            pPartOffset,
            getPartLength(pPartOffset),
            getFirstChunkIndex(k),
            mBufferPool,
            mChunkSize);
        if (sLog.isTraceEnabled()) {
            sLog.trace("Scattering part for src-offset [" + pPartOffset + "]");
        }
        // The slot is indexed by local part number, while the part itself carries the shifted
        // index from toPartIndex.
        mParts[k] = g;
        return g;
    }

    public ScatteringPart read(long pChunkId, long pSrcOffset) {
        ScatteringPart result = getPart(pSrcOffset);
        if (result == null) {
            throw new IllegalArgumentException("No part found for source offset [" + pSrcOffset + "] in " + this);
        }
        // The chunk is requested before returning, so the caller gets a part already asked for
        // that chunk.
        result.requestChunk(pChunkId);
        return result;
    }

    public void releaseChunkBuffer(long pChunkId, long pSourceOffset) throws IOException {
        LazyScatteringPart lzp = getLazyPart(pSourceOffset);
        if (lzp == null) {
            throw new IllegalArgumentException("No transfer part found for source offset [" + pSourceOffset + "] in " + this);
        }

        // No ScatteringPart has been built yet, so nothing holds a buffer and the call does
        // nothing.
        if (!lzp.hasScatteringPart()) {
            return;
        }

        ScatteringPart part = lzp.getScatteringPart();
        part.releaseChunkBuffer(pChunkId);
        // With no chunks outstanding the part frees its buffers; the lazy wrapper stays, so a
        // later read rebuilds it.
        if (part.getChunkCount() == 0) {
            // safely destroy scattering part
            lzp.destroy();
        }
    }

    @Override
    public void destroy() {
        for (LazyScatteringPart lzp : mParts) {
            if (lzp != null) lzp.destroy();
        }
    }

    /**
     * Holds the info necessary to create a {@link ScatteringPart}, which is only created on first use.
     */
    static class LazyScatteringPart {

        private final String mTransferId;

        private final int mPartIndex;

        private final long mSrcOffset;

        private final long mDownloadSize;

        private final long mFirstChunkIndex;

        private final BufferPool mBufferPool;

        private final int mChunkSize;

        /**
         * Volatile so that the unsynchronized hasScatteringPart and destroy see the instance set
         * by the synchronized getScatteringPart.
         */
        private volatile ScatteringPart mScatteringPart;

        LazyScatteringPart(String pTransferId,
                           int pPartIndex,
                           long pSrcOffset,
                           long pDownloadSize,
                           long pFirstChunkIndex,
                           BufferPool pBufferPool,
                           int pChunkSize) {
            if (pBufferPool == null) {
                throw new IllegalArgumentException("Buffer pool must not be null !");
            }
            // Checked when parts are configured, so a chunk size larger than any pool buffer fails
            // at setup, not on first read.
            if (pChunkSize > pBufferPool.getBufferMaxCapacity()) {
                throw new IllegalArgumentException("Required data length greater than buffer length !");
            }
            mTransferId = pTransferId;
            mPartIndex = pPartIndex;
            mSrcOffset = pSrcOffset;
            mDownloadSize = pDownloadSize;
            mFirstChunkIndex = pFirstChunkIndex;
            mBufferPool = pBufferPool;
            mChunkSize = pChunkSize;
        }

        void destroy() {
            // Reads the field once into a local so the same instance is destroyed and then
            // cleared; the next getScatteringPart builds a fresh one.
            ScatteringPart part = mScatteringPart;
            if (part != null) {
                part.destroy();
                mScatteringPart = null;
            }
        }

        boolean hasScatteringPart() {
            return mScatteringPart != null;
        }

        synchronized ScatteringPart getScatteringPart() {
            // Synchronized creation builds at most one ScatteringPart per wrapper, even with
            // concurrent readers.
            if (mScatteringPart == null) {
                mScatteringPart = new ScatteringPart(mTransferId,
                    mPartIndex,
                    mSrcOffset,
                    mDownloadSize,
                    mFirstChunkIndex,
                    mBufferPool,
                    mChunkSize);
            }
            return mScatteringPart;
        }
    }
}
