/*
 * Splits a transfer of mTotalSize bytes, starting at mStartOffset, into parts of mPartSize bytes
 * each, and maps byte offsets to part numbers, part starts and part lengths. Subclasses build
 * their own part objects in createParts, which configureParts calls with the needed count.
 * setStartOffset supports resuming: it validates the new offset, lets the subclass release its old
 * parts, then rebuilds the parts for the remaining range. Part numbers are local from zero, and
 * toPartIndex shifts them by mFirstPartId.
 */
package solrafen.frameworks.transfer;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ScatterGatherBase {

    private static final Logger sLog = LoggerFactory.getLogger(ScatterGatherBase.class);

    private static final int UNKNOWN = -1;

    protected final String mTransferId;

    protected final long mPartSize;

    private final long mTotalSize;

    protected long mFirstPartId;

    protected long mStartOffset;

    public ScatterGatherBase(String pTransferId,
                             long pTotalSize,
                             long pPartSize) {
        checkSizes(pTotalSize, pPartSize);
        mTransferId = pTransferId;
        mTotalSize = pTotalSize;
        mPartSize = pPartSize;
    }

    void checkSizes(long pTotalSize, long pPartSize) {
        if ( pPartSize <= 0 ) {
            throw new IllegalArgumentException("Illegal part size value: [" + pPartSize + "]");
        }
        if (pTotalSize < 0) {
            throw new IllegalArgumentException("Illegal transfer size: [" + pTotalSize + "]");
        }
    }

    abstract int getPartCount();

    /**
     * Creates the parts of the transfer.
     *
     * @param pCount the number of elements to be created.
     */
    protected abstract void createParts(int pCount);

    void configureParts() {
        // Ceiling division: 10 bytes with 4-byte parts gives (10+3)/4 = 3 parts of 4, 4 and 2
        // bytes.
        int partCount = (int) ((getSizeToTransfer() + mPartSize - 1) / mPartSize);
        // A zero-byte transfer still gets one part.
        if (partCount == 0) partCount = 1;
        createParts(partCount);
    }

    /** Override to check parts validity before calling {@link #createParts(int)} */
    void checkPartsBeforeReconfigure() {
    }



    public void setStartOffset(long pStartOffset, long pFirstPartId) {
        if (sLog.isDebugEnabled()) sLog.debug("Setting transfer start-offset [" + pStartOffset + "], first-part-id [" + pFirstPartId + "]");
        if (pStartOffset < 0) {
            throw new IllegalArgumentException("Negative start offset not allowed: [" + pStartOffset + "]");
        }
        mStartOffset = pStartOffset;
        // A negative first-part id keeps the previous one, so only the offset changes.
        if (pFirstPartId >= 0) {
            mFirstPartId = pFirstPartId;
        }
        // Old parts are released before configureParts replaces them, which lets subclasses free
        // resources tied to the previous layout.
        checkPartsBeforeReconfigure();
        configureParts();
    }

    public long getStartOffset() {
        return mStartOffset;
    }

    public long getFirstPartId() {
        return mFirstPartId;
    }

    int getPartNum(long pDestOffset) {
        if (mTotalSize < 0) {
            throw new IllegalStateException("Please override");
        }
        // Truncating division: with start offset 100 and part size 50, offset 175 maps to part 1.
        return (int) ((pDestOffset - mStartOffset) / mPartSize);
    }

    long getStartOffset(int pIndex) {
        if (mTotalSize < 0) {
            throw new IllegalStateException("Please override");
        }
        return pIndex * mPartSize + mStartOffset;
    }

    long getSizeToTransfer() {
        if ( mTotalSize < 0 ) return UNKNOWN;

        return mTotalSize - mStartOffset;
    }

    long getPartLength(long pDestOffset) {
        if (mTotalSize < 0) {
            throw new IllegalStateException("Please override");
        }

        // Part length is the bytes left from the part's start to the total size, capped at the
        // part size. With a total of 10, start offset 0 and part size 4, offset 9 is in part 2,
        // which starts at 8 and has length 2.
        long startOffset = getStartOffset(getPartNum(pDestOffset));
        long toTransfer = mTotalSize;
        long result = toTransfer - startOffset;
        if (result > mPartSize) result = mPartSize;
        return result;
    }

    protected int toPartIndex(int k) {
        return (int) (mFirstPartId + k);
    }

    public abstract void destroy() throws IOException;

    protected String getPartsDescription() {
        // An empty transfer reports 0 parts, even though configureParts created one.
        return (getSizeToTransfer() < 0) ? "unknown" : String.valueOf((getSizeToTransfer() == 0) ? 0 : getPartCount());
    }

    @Override
    public String toString() {
        String size2Transfer = (getSizeToTransfer() < 0) ? "unknown" : String.valueOf(getSizeToTransfer());
        StringBuilder builder = new StringBuilder();
        builder.append(getClass().getSimpleName())
            .append(" - transfer-id [").append(mTransferId)
            .append("], file-size [").append(mTotalSize)
            .append("], start-offset [").append(mStartOffset)
            .append("], size-to-transfer [").append(size2Transfer)
            .append("], part-size [").append(mPartSize)
            .append("], parts [").append(getPartsDescription()).append("]");
        return builder.toString();
    }
}
