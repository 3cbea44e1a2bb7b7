/*
 * Tracks the parts already uploaded for one multipart transfer, optionally limited to one section
 * of the file. From those parts it derives the lowest contiguous byte, the last part ID reached
 * without a gap, and the latest modification time. The constructor, setParts,
 * setFinalMultipartParts and verifyMultipartParts each clear the list and rebuild it through
 * resetMultipartParts. That method drops empty parts, sorts the rest by index and walks forward
 * from an expected first part. The part list is guarded by its own monitor, and the derived values
 * are volatile so readers need no lock.
 */
package solrafen.frameworks.transfer;

import solrafen.frameworks.io.StatTimes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulates a partial multipart transfer, resumed or not.
 *
 */
public class UploadTransfer implements UploadResume<TransferPart> {
    private static final Logger sLog = LoggerFactory.getLogger(UploadTransfer.class);

    private final PartialFile mPartialFile;
    /**
     * Every access in this class locks this list. The lock is re-entrant, so verifyMultipartParts
     * can call getParts and resetMultipartParts while already holding it.
     */
    private final List<TransferPart> mParts;
    private final StatTimes mStamps;
    private final Map<String, Object> mMetadata;
    private final Object mAcl;
    private final TransferSection mTransferSection;

    /**
     * Index of the last part accepted without a gap, or the rank just before the first expected
     * part when no part was accepted. An empty reset leaves it untouched, so it can stay 1.
     */
    private volatile int mLowestPartId = 1;
    private volatile long mLowestContiguousByte;
    private volatile long mLastModified;

    private volatile String mCompletedMark;

    public UploadTransfer(final PartialFile pPartialFile,
                          final Map<String, Object> pMetadata,
                          final StatTimes pStamps,
                          final TransferSection pSection) {
        // With no parts, the list starts empty and the last-modified date is 0. The byte position
        // is the section start offset, or 0 without a section or partial file.
        this(pPartialFile, pMetadata, pStamps, pSection, null, false);
    }

    /**
     * 
     * @param pParts a list of parts, optional
     * @param pTruncateAtLcb if true, stop reading {@code pParts} at the first lcb
     */
    public UploadTransfer(final PartialFile pPartialFile,
                          Map<String, Object> pMetadata,
                          final StatTimes pStamps,
                          final TransferSection pTransferSection,
                          final TransferPart[] pParts,
                          final boolean pTruncateAtLcb) {
        mPartialFile = pPartialFile;
        if (pMetadata == null) {
            pMetadata = new HashMap<String, Object>();
        }
        mMetadata = pMetadata;
        mStamps = pStamps;

        mTransferSection = pTransferSection;

        mParts = new ArrayList<TransferPart>();
        int first = 0;
        long lowest = 0;
        // Without both a section and a partial file, the walk expects part 1 from byte 0. With
        // both, the section gives the rank before its first part for this part size, and a
        // negative rank is rejected before any state is built.
        if (mTransferSection != null && mPartialFile != null) {
            first = mTransferSection.getFirstPartRank(mPartialFile.getPartSize());
            if (first < 0) {
                throw new IllegalStateException("Part size [" + mPartialFile.getPartSize()
                                                + "] is incompatible with the section definition [" + mTransferSection + "]");
            }
            lowest = mTransferSection.getStartOffset();
        }
        // Runs after mPartialFile is assigned because the reset reads the initiated date, and on a
        // gap the path and upload ID, from it.
        resetMultipartParts(pParts, first, lowest, pTruncateAtLcb, false);
        mAcl = null;
    }

    @Override
    public String toString() {
        final String section = mTransferSection != null ? (" section [" + mTransferSection + "]") : "";
        final String timestamp = mStamps == null ? "" : (" times [" + mStamps + "]");
        return "UploadTransfer - partial [" + mPartialFile + "]" + " parts [" + getPartCount() + "] lowest-contiguous-byte ["
               + getLowestContiguousByte() + "]" + timestamp + "]" + section;
    }

    @Override
    public String getPath() {
        return mPartialFile.getTargetPath().getPath();
    }

    /**
     * 
     * @return epoch date in millis at which this multipart upload was supposedly created
     */
    protected long getInitiatedDate() {
        return mPartialFile.getInitiatedDate();
    }

    protected String getUploadId() {
        return mPartialFile.getUploadId();
    }

    public Map<String, Object> getMetadata() {
        return mMetadata;
    }

    public StatTimes getTimeStamps() {
        return mStamps;
    }

    public Object getAcl() {
        return mAcl;
    }

    public PartialFile getPartialFile() {
        return mPartialFile;
    }

    public Object getPartialObject() {
        return mPartialFile.getStorageObject();
    }

    public TransferSection getTransferSection() {
        return mTransferSection;
    }

    @Override
    public long getLowestContiguousByte() {
        return mLowestContiguousByte;
    }

    void setLowestContiguousByte(long pLowestByte) {
        mLowestContiguousByte = pLowestByte;
    }

    @Override
    public int getLowestPartId() {
        return mLowestPartId;
    }

    public long getLastModifiedDate() {
        return mLastModified;
    }

    protected void setLastModifiedDate(final long pLastModified) {
        mLastModified = pLastModified;
    }

    public String getCompletedMark() {
        return mCompletedMark;
    }

    public void setCompletedMark(final String pCompletedMark) {
        mCompletedMark = pCompletedMark;
    }

    /**
     * Appends without changing the lowest part ID, the byte position or the date; those change
     * only through a reset or initSection.
     */
    public boolean addPart(final TransferPart pPart) {
        synchronized (mParts) {
            return mParts.add(pPart);
        }
    }

    public int getPartCount() {
        synchronized (mParts) {
            return mParts.size();
        }
    }

    protected TransferPart[] newPartArray(final int pSize) {
        return new TransferPart[pSize];
    }

    public <T extends TransferPart> T[] toParts(final T[] a) {
        synchronized (mParts) {
            return mParts.toArray(a);
        }
    }

    @Override
    public TransferPart[] getParts() {
        synchronized (mParts) {
            return mParts.toArray(newPartArray(mParts.size()));
        }
    }

    public void setParts(final TransferPart[] pParts, final boolean pTrunkAtContiguousBytes) {
        resetMultipartParts(pParts, 0, 0, pTrunkAtContiguousBytes, false);
    }

    /**
     * Finalization starts the walk at the first sorted part, so from part 1 upward the parts must
     * be exactly 1, 2, 3 and so on. A missing part 1, a gap or a duplicate index throws.
     */
    public void setFinalMultipartParts(final TransferPart[] pParts) {
        resetMultipartParts(pParts, 0, 0, false, true);
    }

    /**
     * Moves the cursor to the section start without touching the stored parts. The lowest part ID
     * becomes the rank before the section's first part, and the byte position becomes the section
     * start offset.
     */
    public void initSection(final long pChunkSize, final long pPartSize, final TransferSection pSection) {
        final int first = pSection.getFirstPartRank(pChunkSize, pPartSize);
        if (first < 0) {
            throw new IllegalStateException("Chunk size [" + pChunkSize + "] is incompatible with the section definition [" + pSection + "]");
        }
        mLowestPartId = first;
        setLowestContiguousByte(pSection.getStartOffset());
    }

    /**
     * Example: with start offset 100 and length 50, contiguous parts reaching byte 180 are capped
     * to 150, while the log still reports 180 as the global value.
     */
    public void verifyMultipartParts(final long pChunkSize, final long pPartSize, final TransferSection pSection) {
        final int first = pSection.getFirstPartRank(pChunkSize, pPartSize);
        if (first < 0) {
            throw new IllegalStateException("Chunk size [" + pChunkSize + "] is incompatible with the section definition [" + pSection + "]");
        }

        synchronized (mParts) {
            // A snapshot is needed because resetMultipartParts clears mParts before reading its
            // input.
            final TransferPart[] parts = getParts();
            if (sLog.isDebugEnabled()) {
                final String count = parts == null ? "n/a" : "" + parts.length;
                sLog.debug("Verifying [" + count + "] parts for " + pSection);
            }
            if (sLog.isTraceEnabled()) {
                sLog.trace("First: " + first + ", start-offset: " + pSection.getStartOffset() + ", Parts: " + Arrays.toString(parts));
            }
            resetMultipartParts(parts, first, pSection.getStartOffset(), true, false);
        }
        final long maxLcb = pSection.getStartOffset() + pSection.getLength();
        final long actualLcb = getLowestContiguousByte();
        if (sLog.isTraceEnabled()) {
            sLog.trace("Found lowest contiguous byte: " + getLowestContiguousByte() + ", max LCB: " + maxLcb);
        }
        if (getLowestContiguousByte() > maxLcb) {
            setLowestContiguousByte(maxLcb);
        }
        if (sLog.isInfoEnabled()) {
            sLog.info("Verified parts for [" + pSection + "], lowest contiguous byte [" + getLowestContiguousByte() + "], global lcb [" + actualLcb
                      + "]");
        }
    }

    /**
     * 
     * @param pParts array of existing parts, not necessarily ordered
     * @param pFirst the part index preceding the first expected part
     * @param pLowest lowest contiguous byte, start-offset for the first part of any section
     * @param pTruncAtContiguousBytes adjust/truncate parts if a gap exists
     * @param pFinalization true when setting the final part list, a gap then throws
     */
    private void resetMultipartParts(TransferPart[] pParts, int pFirst, long pLowest, boolean pTruncAtContiguousBytes, boolean pFinalization) {
        synchronized (mParts) {
            mParts.clear();

            // On empty input, the byte position falls back to pLowest and the date to 0, and
            // mLowestPartId keeps its previous value.
            if (pParts == null || pParts.length == 0) {
                setLowestContiguousByte(pLowest);
                setLastModifiedDate(0);
                return;
            }

            // Remove empty parts (declared but never receiving any data) because 
            // we don't want to show gaps when truncating or verifying
            int count = 0;
            for (int i = 0; i < pParts.length; i++) {
                if (pParts[i].getSize() > 0) {
                    ++count;
                }
            }
            // A copy is made only when some part has size 0 or less. Otherwise pParts is still the
            // caller's array, and the sort below reorders it in place.
            if (count != pParts.length) {
                final TransferPart[] tmp = new TransferPart[count];
                for (int i = 0, k = 0; i < pParts.length; i++) {
                    if (pParts[i].getSize() > 0) {
                        tmp[k++] = pParts[i];
                    }
                }
                pParts = tmp;
            }

            Arrays.sort(pParts, TransferPart.BY_INDEX);

            mLowestPartId = pFirst;
            // lowest is the index expected next; the search only finds where that index sits, so
            // parts ranked below it are skipped.
            int lowest = pFirst + 1;
            long len = pLowest;
            long highest = getInitiatedDate();
            // If part pFirst+1 is absent outside finalization, k stays past the end: no part is
            // kept, the byte position is pLowest and the date is the initiated date. On
            // finalization, k starts at 0 so the missing first part is reported as a gap.
            int k = pFinalization ? 0 : pParts.length + 1;
            for (int i = 0; i < pParts.length; i++) {
                if (pParts[i].getIndex() == lowest) {
                    k = i;
                    break;
                }
            }
            lowest = mLowestPartId + 1;
            // Example with rank 0, start byte 0 and parts 1, 2 and 4 of 10 bytes each. Parts 1 and
            // 2 give byte 20 and ID 2. Part 4 then stops the walk when truncating and throws on
            // finalization. With neither flag it is kept, giving byte 30 and ID 4.
            for (int i = k; i < pParts.length; i++) {
                final TransferPart part = pParts[i];
                if (part.getIndex() != lowest) {
                    String msg = "path [" + getPath() + "]: at index [" + i + "] expecting part number [" + lowest + "] next part [" + part.getIndex()
                                 + "] total parts [" + pParts.length + "], for upload [" + getUploadId() + "] ";
                    if (pTruncAtContiguousBytes) {
                        msg += "Using lowest part ID [" + mLowestPartId + "] length [" + len + "]";
                    }
                    if (pTruncAtContiguousBytes) {
                        sLog.info(msg);
                        break;
                    }
                    if (pFinalization) {
                        sLog.error(msg);
                        throw new IllegalStateException(msg);
                    }
                }
                ++lowest;

                mParts.add(part);
                mLowestPartId = part.getIndex();
                len += part.getSize();
                // The initiated date seeds the maximum. If it is 0 or below, the first accepted
                // part's date replaces it, and later parts can only raise it.
                if (highest <= 0) {
                    highest = part.getLastModified();
                } else if (part.getLastModified() > highest) {
                    highest = part.getLastModified();
                }
            }
            setLowestContiguousByte(len);
            setLastModifiedDate(highest);
        }
    }

    public static long getTotalBytes(final TransferPart[] pParts) {
        return getTotalBytes(pParts, 1, false);
    }

    /**
     * Sorts the caller's array in place, then sums the sizes of parts whose index is at least
     * pFirst. Example: indices 1 and 3 with sizes 5 and 7 give 12 with part 2 missing, which
     * throws only when pThrowIfMissingPart is set. Indices 1, 2, 2 throw for duplicate 2. A null
     * array, an empty array, or one with every index below pFirst gives 0.
     */
    static long getTotalBytes(final TransferPart[] pParts, final int pFirst, final boolean pThrowIfMissingPart) {
        if (pParts == null) {
            return 0;
        }

        // sort
        Arrays.sort(pParts, TransferPart.BY_INDEX);

        int iFirst = -1;
        for (int i = 0; i < pParts.length; i++) {
            if (pParts[i].getIndex() >= pFirst) {
                iFirst = i;
                break;
            }
        }
        long result = 0;
        if (iFirst >= 0) {
            // check for duplicates
            final HashSet<Integer> all = new HashSet<Integer>();
            final Set<Integer> duplicates = new HashSet<Integer>();
            for (int i = iFirst; i < pParts.length; i++) {
                if (!all.add(pParts[i].getIndex())) {
                    duplicates.add(pParts[i].getIndex());
                } else {
                    result += pParts[i].getSize();
                }
            }
            if (duplicates.size() > 0) {
                throw new IllegalStateException("Found duplicate parts: " + duplicates);
            }

            // check for missing parts
            final HashSet<Integer> missing = new HashSet<Integer>();
            // The last sorted part has the highest index; iFirst being non-negative guarantees the
            // array is not empty here.
            for (int i = pFirst; i <= pParts[pParts.length - 1].getIndex(); i++) {
                missing.add(i);
            }
            for (int i = iFirst; i < pParts.length; i++) {
                missing.remove(pParts[i].getIndex());
            }
            if (pThrowIfMissingPart && missing.size() > 0) {
                throw new IllegalStateException("Found [" + missing.size() + "] missing parts: " + missing);
            }
        }
        return result;
    }
}
