/*
 * Holds the state of one file transfer: its id, target URI, direction, expected size, progress
 * counters and the upload and download settings the strategies read. At construction the id is
 * split into a numeric file order and a session id, using the session prefix for the direction.
 * Chunk and part sizes drive the derived values: counts from the expected size, byte offsets of
 * blocks, and how much of the known file length a block covers. Progress and retry counters are
 * atomic and many settings are volatile, so different threads can update and read them.
 */
package solrafen.transfer.proxy.tx;

import solrafen.frameworks.io.FileInfo;
import solrafen.frameworks.io.RemoteFile;
import solrafen.frameworks.io.StatTimes;
import solrafen.frameworks.transfer.GatheringPolicy;
import solrafen.frameworks.transfer.TransferDirection;
import solrafen.frameworks.transfer.TransferSection;
import solrafen.frameworks.transfer.TransferUtils;
import solrafen.frameworks.transfer.UploadPolicy;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class TrapTransfer
{
    private final String                mId;
    private final long                  mCreationTS;
    /**
     * Expected total bytes; -1, as set by the String constructor, makes the chunk and part counts
     * -1.
     */
    private final long                  mSizeToTransfer;
    private final RemoteFile            mFile;
    private final TransferDirection     mDirection;
    /**
     * Bytes counted so far, grown through addAndGet.
     */
    private final AtomicLong            mTransferSize;
    private final AtomicInteger         mJobsRetryCount;
    /**
     * Both come from the id through parseOrderAndSession: -1 and null when the id has no session
     * part.
     */
    private final long                  mFileOrder;
    private final String                mSessionId;

    private volatile boolean            mAllowResume;
    /**
     * Accepted only under the resume rules in setLowestContiguousByte.
     */
    private volatile long               mLowestContiguousByte;
    private volatile StatTimes          mTimeStamps;
    private volatile TransferSection    mTransferSection;
    private volatile Map<String, Object>mMetadata;

    /**
     * When set, replaces the file's URI in getURI and is shown after the file in toString.
     */
    private URI                         mLinkUri;
    private volatile boolean            mUploadStartChecksEnabled = true;
    private volatile boolean            mDeleteBeforeUploadEnabled = true;

    private boolean                     mEarlyUploadAck;
    private int                         mChunkSize;
    private GatheringPolicy             mGatheringPolicy = null;
    private UploadPolicy                mUploadPolicy = UploadPolicy.SINGLE_PUT;
    private long                        mPartSize;

    /**
     * A malformed string throws URISyntaxException; the expected size is left at -1.
     */
    public TrapTransfer(final String pId,
                        final String pUri,
                        final TransferDirection pDirection) throws URISyntaxException {
        this(pId, new URI(pUri), pDirection, -1);
    }

    public TrapTransfer(final String pId,
                        final URI pUri,
                        final TransferDirection pDirection,
                        final long pSizeToTransfer) {
        if (pUri == null) {
            throw new IllegalArgumentException("Null URI not allowed.");
        }
        mCreationTS = System.currentTimeMillis();
        mId = pId;
        mFile = new RemoteFile(pUri);
        mDirection = pDirection;
        mTransferSize = new AtomicLong();
        mJobsRetryCount = new AtomicInteger();
        mSizeToTransfer = pSizeToTransfer;
        // Needs mId and mDirection assigned first. os[0] is the order text and os[1] the session
        // id, and either may be null.
        final String[] os = parseOrderAndSession(mId, mDirection);
        mFileOrder = parseFileOrder(os[0]);
        mSessionId = os[1];
    }

    /**
     * Compares the id, the direction and the file's own URI while ignoring any link URI, so
     * transfers that use different links can still match.
     */
    public boolean similarTransfer(final TrapTransfer pOther) {
        if (pOther == this) {
            return true;
        }
        if (pOther == null || pOther.mFile == null || pOther.mDirection == null) {
            return false;
        }
        return (mId.equals(pOther.mId) &&
                mDirection.equals(pOther.mDirection) &&
                mFile.getURI().equals(pOther.mFile.getURI()));
    }

    public String getId() {
        return mId;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public long getFileOrder() {
        return mFileOrder;
    }

    public TransferDirection getDirection() {
        return mDirection;
    }

    private RemoteFile getFile() {
        return mFile;
    }

    public FileInfo getFileInfo() {
        return mFile.getFileInfo();
    }

    public void setFileInfo(final FileInfo pFileInfo) {
        mFile.setFileInfo(pFileInfo);
    }

    public long getCreationTS() {
        return mCreationTS;
    }

    /**
     * Upload fields appear only for uploads, gathering details only when a policy is set, and a
     * download's part size only when it is positive.
     */
    @Override
    public String toString() {
        String gather = "";
        if (mDirection == TransferDirection.UPLOAD && mGatheringPolicy != null) {
            gather = "], gathering [" +
                      mGatheringPolicy +
                      "], upload-policy [" +
                      mUploadPolicy +
                      "], part-size [" +
                      mPartSize;
        }
        else if (mDirection == TransferDirection.DOWNLOAD && mPartSize > 0) {
            gather = "], part-size [" + mPartSize;
        }
        String allowResume = "", lowest = "";
        if (mDirection == TransferDirection.UPLOAD) {
            allowResume = "], allow-resume [" + mAllowResume;
            lowest = "], lowest-byte [" + mLowestContiguousByte;
        }

        String sFile = mFile.toString();
        if (mLinkUri != null) {
            sFile += (" -> " + mLinkUri.getPath());
        }
        return "TrapTransfer id [" + mId +
                "], created [" + mCreationTS +
                "], file [" + sFile +
                "], size-to-transfer [" + mSizeToTransfer +
                "], direction [" + mDirection +
                allowResume +
                lowest + "] " +
                (mTimeStamps == null ? "" : mTimeStamps.toString()) +
                (mTransferSection == null ? "" : " " + mTransferSection.toString()) +
                ", chunk-size [" + mChunkSize +
                gather +
                "], early-ack [" + isEarlyUploadAck() +
                "]";
    }

    public URI getURI() {
        return (mLinkUri == null ? getFile().getURI() : mLinkUri);
    }

    public void setLinkUri(final URI pUri) {
        mLinkUri = pUri;
    }

    public long getTransferSize() {
        return mTransferSize.get();
    }

    /**
     * Adds a block's bytes atomically and returns the new total, so concurrent jobs can report
     * progress without a lock.
     */
    public long addAndGet(final long pBlockSize) {
        return mTransferSize.addAndGet(pBlockSize);
    }

    public void setTransferSize(final long pTransferSize) {
        mTransferSize.set(pTransferSize);
    }

    public int getJobsRetryCount() {
        return mJobsRetryCount.get();
    }

    public int addRetries(final int pRetryCount) {
        return mJobsRetryCount.addAndGet(pRetryCount);
    }

    public long getSizeToTransfer() {
        return mSizeToTransfer;
    }

    public GatheringPolicy getGatheringPolicy() {
        return mGatheringPolicy;
    }

    public void setGatheringPolicy(final GatheringPolicy pGatheringPolicy) {
        if (pGatheringPolicy == null) {
            throw new IllegalArgumentException("Null gathering policy not allowed.");
        }
        mGatheringPolicy = pGatheringPolicy;
    }

    public UploadPolicy getUploadPolicy() {
        return mUploadPolicy;
    }

    public void setUploadPolicy(final UploadPolicy pUploadPolicy) {
        if (pUploadPolicy == null) {
            throw new IllegalArgumentException("Null upload policy not allowed.");
        }
        mUploadPolicy = pUploadPolicy;
    }

    /**
     * An upload without gathering, or with ONE_TO_ONE, uses one chunk per part: a 4096-byte chunk
     * gives 4096 whatever setPartSize stored. Downloads always use the stored value.
     */
    public long getPartSize() {
        if (mDirection == TransferDirection.UPLOAD) {
            return (mGatheringPolicy == null || mGatheringPolicy == GatheringPolicy.ONE_TO_ONE ?
                    getChunkSize() : mPartSize);
        }
        return mPartSize;
    }

    public void setPartSize(final long pPartSize) {
        // Zero is allowed only for an empty transfer: part 0 with size 0 passes, while part 0 with
        // size -1 or 100 throws.
        if (pPartSize <= 0 && !(pPartSize == 0 && getSizeToTransfer() == 0)) {
            throw new IllegalArgumentException("Part size must be greater than 0, not [" + pPartSize + "]");
        }
        mPartSize = pPartSize;
    }

    public int getChunkSize() {
        return mChunkSize;
    }

    public void setChunkSize(final int pChunkSize) {
        if (pChunkSize <= 0) {
            throw new IllegalArgumentException("Chunk size must be greater than 0, not [" + pChunkSize + "]");
        }
        mChunkSize = pChunkSize;
    }

    public boolean isEarlyUploadAck() {
        return mEarlyUploadAck;
    }

    public void setEarlyUploadAck(final boolean pEarlyUploadAck) {
        mEarlyUploadAck = pEarlyUploadAck;
    }

    public long getLowestContiguousByte() {
        return mLowestContiguousByte;
    }

    public void setLowestContiguousByte(final long pLowestContiguousByte) {
        // A positive value needs resume enabled or a transfer section; zero or a negative value is
        // always accepted.
        if (!isAllowResume() && mTransferSection == null && pLowestContiguousByte > 0) {
            throw new IllegalStateException("Trying to set a lowest contiguous byte on a non resumable transfer.");
        }
        mLowestContiguousByte = pLowestContiguousByte;
    }

    public boolean isAllowResume() {
        return mAllowResume;
    }

    public void setAllowResume(final boolean pAllowResume) {
        mAllowResume = pAllowResume;
    }

    public StatTimes getTimeStamps() {
        return mTimeStamps;
    }

    public void setTimeStamps(final StatTimes pStamps) {
        mTimeStamps = pStamps;
    }

    public TransferSection getTransferSection() {
        return mTransferSection;
    }

    public void setTransferSection(final TransferSection pSection) {
        mTransferSection = pSection;
    }

    public Map<String, Object> getMetadata() {
        return mMetadata;
    }

    public void setMetadata(final Map<String, Object> pMetadata) {
        mMetadata = pMetadata;
    }

    public boolean isUploadStartChecksEnabled() {
        return mUploadStartChecksEnabled;
    }

    public void setUploadStartChecksEnabled(final boolean pUploadStartChecksEnabled) {
        mUploadStartChecksEnabled = pUploadStartChecksEnabled;
    }

    public boolean isDeleteBeforeUploadEnabled() {
        return mDeleteBeforeUploadEnabled;
    }

    public void setDeleteBeforeUploadEnabled(final boolean pDeleteBeforeUploadEnabled) {
        mDeleteBeforeUploadEnabled = pDeleteBeforeUploadEnabled;
    }

    /**
     * Ceiling division of the expected size by the item size: 10 bytes in 4-byte chunks gives
     * (10+3)/4 = 3. An unknown size gives -1 and a zero size gives 0 before any division, so an
     * empty transfer needs no item size. Otherwise a zero item size, the chunk size before
     * setChunkSize, makes the division throw ArithmeticException.
     */
    private int getItemCount(final long pItemSize) {
        final long size = getSizeToTransfer();
        if (size < 0) {
            return -1;
        }
        if (size == 0) {
            return 0;
        }
        final long result = (size + pItemSize - 1) / pItemSize;
        // Counts beyond the int range are refused instead of being truncated by the cast.
        if (result > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("With size to transfer [" + size + "] and element size [" + pItemSize + "], the number of " +
                                               "element [" + result + "] is greater than Integer.MAX_VALUE.");
        }
        return (int) result;
    }

    public int getChunkCount() {
        return getItemCount(getChunkSize());
    }

    public int getPartCount() {
        return getItemCount(getPartSize());
    }

    /**
     * With file length 10 and chunk size 4: block 0 gives 4, block 2 (offset 8) gives 2, block 3
     * (offset 12) gives -1. A block starting exactly at the end gives 0, and missing file info
     * gives -1.
     */
    public long getChunkReadLength(final long pBlock) {
        final FileInfo fileInfo = getFileInfo();
        if (fileInfo == null) {
            return -1L;
        }
        final long len = fileInfo.getLength() - getOffset(pBlock);
        if (len < 0) {
            return -1L;
        }
        if (len < getChunkSize()) {
            return len;
        }
        return getChunkSize();
    }

    public long getOffset(final long pBlock) {
        if (pBlock < 0) {
            throw new IllegalArgumentException("A block must be >=0, not [" + pBlock + "]");
        }
        return getOffset(getChunkSize(), pBlock);
    }

    public static long getOffset(final int pChunkSize, final long pBlock) {
        if (pBlock < 0) {
            throw new IllegalArgumentException("Block must be >=0, not [" + pBlock + "]");
        }
        // pBlock is a long, so the product uses long arithmetic: chunk 4096 and block 3 give
        // 12288.
        return pBlock * pChunkSize;
    }

    /**
     * Floor division, so any offset inside a chunk maps to that chunk: chunk 4096 and offset 5000
     * give block 1; a zero chunk size throws ArithmeticException.
     */
    public static long getBlock(final int pChunkSize, final long pOffset) {
        if (pOffset < 0) {
            throw new IllegalArgumentException("Offset must be >=0, not [" + pOffset + "]");
        }
        return pOffset / pChunkSize;
    }

    /**
     * Looks for a colon followed by the direction's session prefix. A null id, no match, or a
     * match at index 0 leaves both entries null.
     */
    static String[] parseOrderAndSession(final String pId,
                                         final TransferDirection pDirection) {
        final String[] result = new String[2];
        if (pId == null) {
            return result;
        }
        final String prefix = ":" + TransferUtils.getSessionPrefix(pDirection);
        final int pos = pId.indexOf(prefix);
        if (pos <= 0) {
            return result;
        }
        try {
            result[0] = pId.substring(0, pos);
            // The session id is the text from three characters past the colon onward. If that
            // index lies beyond the id, substring throws, the exception is swallowed, and only the
            // order part is kept.
            result[1] = pId.substring(pos + 3, pId.length());
        }
        catch (Exception e) {
        }
        return result;
    }

    /**
     * A null or non-numeric order yields -1: 12 gives 12 and abc gives -1.
     */
    static long parseFileOrder(final String pOrder) {
        if (pOrder == null) {
            return (long) -1;
        }
        try {
            return Long.parseLong(pOrder);
        }
        catch (Exception e) {
            return (long) -1;
        }
    }
}
