/*
 * Abstract base for uploads that gather incoming buffers into parts. It holds the per-part
 * settings (minimum throttle, early upload acknowledgement and disk cache) that subclasses pass to
 * each GatheringPart they create, and leaves buffer routing to addBuffer.
 */
package solrafen.frameworks.transfer;

import solrafen.frameworks.io.ByteRateLimiter;
import solrafen.frameworks.io.buffer.DataBuffer;
import solrafen.frameworks.io.gathering.GatheringPart;
import solrafen.frameworks.io.gathering.cache.DiskCache;

import java.io.IOException;

public abstract class GatheringUpload extends ScatterGatherBase {

    private final double mMinThrottle;
    private final DiskCache mDiskCache;
    private final boolean mEarlyUploadAck;

    public GatheringUpload(final String pTransferId, final long pTotalSize, final long pPartSize, final double pMinThrottle, final boolean pEarlyUploadAck
            , final DiskCache pDiskCache) {
        super(pTransferId, pTotalSize, pPartSize);
        mMinThrottle = pMinThrottle;
        mEarlyUploadAck = pEarlyUploadAck;
        mDiskCache = pDiskCache;
    }

    public boolean isEarlyUploadAck() {
        return mEarlyUploadAck;
    }

    /**
     * @return The minimum throttle for a gather part.
     */
    protected double getMinThrottle() {
        return mMinThrottle;
    }

    protected DiskCache getDiskCache() {
        return mDiskCache;
    }

    /**
     * Returns the parts the buffer was written to: one, or two when the fixed-size subclass splits
     * it across a part boundary.
     */
    public abstract GatheringPart[] addBuffer(final DataBuffer pBuffer, final long pChunkId, final long pDestOffset)
            throws IOException;

    @Override
    public String toString() {
        // Adds the throttle, formatted as a rate, to the base description.
        return super.toString() + ", min-throttle [" + ByteRateLimiter.formatMbps(mMinThrottle) + "]";

    }

}
