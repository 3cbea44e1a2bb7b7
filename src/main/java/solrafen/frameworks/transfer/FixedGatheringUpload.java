/*
 * Splits incoming buffers across a fixed array of equal-size parts defined by the base class's
 * total size, part size and start offset. A buffer is first clipped to the transfer's start, then
 * its first and last bytes are mapped to part slots, and slots are filled lazily under the
 * object's lock. A buffer crossing a part boundary is wrapped in a shared buffer and handed to
 * both parts with a common reference counter, each part getting its own byte range.
 */
package solrafen.frameworks.transfer;

import solrafen.frameworks.io.buffer.DataBuffer;
import solrafen.frameworks.io.buffer.SharedDataBuffer;
import solrafen.frameworks.io.gathering.GatheringPart;
import solrafen.frameworks.io.gathering.cache.DiskCache;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FixedGatheringUpload extends GatheringUpload {

    private final static Logger sLog = LoggerFactory.getLogger(FixedGatheringUpload.class);

    /**
     * One slot per part, null until the first buffer for that part arrives.
     */
    private GatheringPart[] mParts;

    public FixedGatheringUpload(final String pTransferId, final long pTotalSize, final long pPartSize, final double pMinThrottle, final boolean pEarlyUploadAck
            , final DiskCache pDiskCache) {
        super(pTransferId, pTotalSize, pPartSize, pMinThrottle, pEarlyUploadAck, pDiskCache);
        configureParts();
    }

    @Override
    protected void createParts(final int pCount) {
        if (sLog.isDebugEnabled()) {
            sLog.debug("Creating [" + pCount + "] gathering parts.");
        }
        // Only allocates empty slots; addPart fills them.
        mParts = new GatheringPart[pCount];
    }

    @Override
    int getPartCount() {
        return mParts.length;
    }

    GatheringPart[] getParts() {
        return mParts;
    }

    @Override
    void checkPartsBeforeReconfigure() {
        // cannot be reconfigured once a part has been created!
        for (GatheringPart p : mParts) {
            // A created part blocks reconfiguration because it already holds a size and offset.
            if (p != null) {
                throw new IllegalStateException("Already in use, cannot reconfigure. Part [" + p + "]");
            }
        }
    }

    private GatheringPart getPart(final long pDestOffset) {
        final int index = getPartNum(pDestOffset);
        // A negative slot means the offset maps to no part.
        if (index < 0) {
            return null;
        }
        return mParts[index];
    }

    /**
     * @param pPartOffset The part start/dest. offset in absolute file position
     * @return The created part.
     */
    private GatheringPart addPart(final long pPartOffset) {
        final int k = getPartNum(pPartOffset);
        if (k < 0) {
            throw new IllegalArgumentException("Cannot add part at offset [" + pPartOffset + "]");
        }
        // Both callers check the slot under the object's lock first, so this only fires if that
        // order is broken.
        if (mParts[k] != null) {
            throw new IllegalArgumentException("Part already exist at offset [" + pPartOffset + "]");
        }
        final GatheringPart g = new GatheringPart(mTransferId, toPartIndex(k),
                pPartOffset, getPartLength(pPartOffset),
                getMinThrottle(), isEarlyUploadAck(), getDiskCache());
        if (sLog.isDebugEnabled()) {
            sLog.debug("Added gathering part for dest-offset [" + pPartOffset + "]: [" + g + "]");
        }
        mParts[k] = g;
        return g;
    }

    /**
     * Package-visible factory, so a same-package subclass can replace the wrapper used for split
     * buffers.
     */
    DataBuffer createSharedBuffer(final DataBuffer pBuffer, final int pRefCount) {
        return new SharedDataBuffer(pBuffer, pRefCount);
    }

    @Override
    public GatheringPart[] addBuffer(DataBuffer pBuffer, final long pChunkId, final long pDestOffset)
            throws IOException {

        if (sLog.isTraceEnabled())
            sLog.trace("Add buffer for chunk ID [" + pChunkId + "] at dest-offset [" + pDestOffset + "] buffer [" + pBuffer + "] to [" + this + "]");

        // Rejects only buffers ending before the start; a buffer that straddles the start is
        // clipped below.
        if (pDestOffset + pBuffer.getLength() < mStartOffset) {
            throw new IllegalArgumentException("Buffer out of transfer range starting at [" + mStartOffset +
                    "], dest-offset [" + pDestOffset + "] buffer-length [" + pBuffer.getLength() + "]");
        }

        // the buffer may start before the transfer range
        long partOffset = pDestOffset;
        int bufferOffset = 0;
        int bufferLength = (int) pBuffer.getLength();
        // Example: start 100 and a buffer at 90 with length 30 give part offset 100, buffer offset
        // 10 and length 20.
        if (pDestOffset < mStartOffset) {
            // adjust the offsets...
            partOffset = mStartOffset;
            // adjust length too so that only the in-range part of the buffer is read.
            bufferOffset = (int) (mStartOffset - pDestOffset);
            bufferLength -= bufferOffset;
        }

        // part num. for start of the buffer
        int partIndex = getPartNum(partOffset);
        // may be null too, see below
        GatheringPart part;
        // A part is looked up and created under one lock, so two buffers for it create it once.
        synchronized (this) {
            part = getPart(partOffset);
            if (part == null) {
                part = addPart(getStartOffset(partIndex));
            }
        }
        // might be null, see below
        GatheringPart endPart = null;
        // maybe the buffer spans two parts
        final int otherIndex = getPartNum(partOffset + bufferLength - 1);
        if (otherIndex != partIndex) {
            if (Math.abs(otherIndex - partIndex) > 1) {
                // a buffer may span at most two parts
                throw new IllegalArgumentException("Buffer at destination offset [" + pDestOffset + "] with length ["
                        + pBuffer.getLength() + "] and ID ["+pChunkId+"] would cover more than two parts [" + partIndex + "," + otherIndex + "].");
            }
            // create if necessary
            GatheringPart p = null;
            // When the last byte maps past the last slot, no end part is made and the buffer goes
            // whole to the first part.
            if (otherIndex < mParts.length) {
                synchronized (this) {
                    p = mParts[otherIndex];
                    if (p == null) {
                        p = addPart(getStartOffset(otherIndex));
                    }
                }
            }
            endPart = p;
        }

        // add the buffer
        if (endPart == null) {
            // only one part!
            part.addBuffer(pBuffer, pChunkId, bufferOffset, bufferLength, partOffset);
        } else {
            final long totalBufferLen = pBuffer.getLength();
            // two parts - share the buffer between them
            pBuffer = this.createSharedBuffer(pBuffer, 2);
            final long nextPartOffset = part.getDestOffset() + part.getPartLength();
            final long bufLen = nextPartOffset - partOffset;
            // Guards the int casts below.
            if (bufLen > (long) Integer.MAX_VALUE) {
                throw new IllegalStateException();
            }
            // reference count shared by both parts
            final AtomicInteger count = new AtomicInteger(2);
            // Example: a part at 0 of length 1000 and a buffer at 900 of length 300 give bufLen
            // 100, so bytes 0 to 99 go to this part at 900 and the remaining 200 go to the next
            // part at 1000.
            part.addBuffer(pBuffer, pChunkId, bufferOffset, (int) bufLen, partOffset, count);
            // Its length is the whole buffer minus the clipped front and minus the first part's
            // share.
            endPart.addBuffer(pBuffer, pChunkId, bufferOffset + (int) bufLen, (int) (totalBufferLen - bufferOffset - bufLen), nextPartOffset,
                    count);
        }
        // Tells callers which parts now hold data, first part before end part.
        return endPart == null ? new GatheringPart[]{part} : new GatheringPart[]{part, endPart};
    }

    @Override
    public void destroy() throws IOException {
        // Empty slots were never created, so they are skipped.
        for(GatheringPart p:mParts) {
            if(p != null) {
                p.destroy();
            }
        }
    }
}
