/*
 * Routes each incoming buffer to an upload part whose size comes from a text specification instead
 * of one fixed part size. The specification is parsed once into sorted entries, each giving a
 * starting part index, a size rounded down to whole chunks and a computed starting offset.
 * DynPartConfig maps any destination offset to the entry covering it, and from there to a concrete
 * part index and offset. Parts are created lazily in a map the first time a buffer lands in them,
 * and the fixed-size hooks of the base class become no-ops.
 */
package solrafen.frameworks.transfer;

import solrafen.frameworks.io.buffer.DataBuffer;
import solrafen.frameworks.io.gathering.GatheringPart;
import solrafen.frameworks.io.gathering.cache.DiskCache;
import solrafen.frameworks.util.ByteSizeSpec;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gathering upload with a dynamic part size.<br/>
 * NOTE: chunk size is mandatory for this implementation (-1 won't work)
 */
public class DynGatheringUpload extends GatheringUpload {

    private static final ByIndex DYN_PART_BY_INDEX = new ByIndex();

    private final String mDynPartSizeSpec;
    /**
     * Built from the parsed spec and never changed after construction, so lookups need no lock.
     */
    private final DynPartConfig mDynPartConfig;
    /**
     * Keyed by concrete part index; holds only parts that have received a buffer.
     */
    private final Map<Integer, GatheringPart> mParts;

    public DynGatheringUpload(final String pTransferId, final int pChunkSize, final String pDynPartSizeSpec, final double pMinThrottle, final boolean pEarlyUploadAck, final DiskCache pDiskCache) {
        // VERY IMPORTANT: we pass -1 for the total/part length sizes...
        super(pTransferId, -1L, -1L, pMinThrottle, pEarlyUploadAck, pDiskCache);
        // A positive chunk size is required because parsing rounds every part size down to a
        // multiple of it.
        if (pChunkSize <= 0) {
            throw new IllegalArgumentException("Fixed part size not [yet] supported, please provide a chunk size.");
        }
        mDynPartSizeSpec = pDynPartSizeSpec;
        // parses and adjust parts len. based on chunk size
        mDynPartConfig = new DynPartConfig(parseDynamicPartSpec(pDynPartSizeSpec, pChunkSize));
        // parts can be created concurrently
        mParts = new ConcurrentHashMap<>();
    }

    @Override
    void checkSizes(final long pTotalSize, final long pPartSize) {
        // SKIP: we don't know tr/part sizes, we only have a part specification
    }

    @Override
    int getPartCount() {
        // Parts are created on demand and there is no total size, so callers must not ask for a
        // count.
        throw new IllegalStateException("Part count is undefined.");
    }

    @Override
    protected void createParts(final int pCount) {
        // done on-demand, see addBuffer and mParts.get(partIndex)
    }

    @Override
    void configureParts() {
        // SKIP: Parts do not exist yet.
    }

    @Override
    protected String getPartsDescription() {
        return mDynPartSizeSpec;
    }

    @Override
    long getPartLength(final long pDestOffset) {
        // dynamic: the size of the part spec covering the offset
        return mDynPartConfig.getPartSize(pDestOffset);
    }

    @Override
    public GatheringPart[] addBuffer(final DataBuffer pBuffer, final long pChunkId, final long pDestOffset) throws IOException {
        // compute the part containing the offset
        final DynPart part = mDynPartConfig.getPart(pDestOffset);
        // get the gather part (or create it if it doesn't exist)
        GatheringPart result;
        // Lookup and insert run under one lock so two buffers for the same new part create it only
        // once; the concurrent map alone would not make the get-then-put atomic.
        synchronized (mParts) {
            result = mParts.get(part.getPartIndex());
            if (result == null) {
                result = new GatheringPart(
                        mTransferId, part.getPartIndex(),
                        part.getPartOffset(), part.getPartSize(),
                        getMinThrottle(), isEarlyUploadAck(), getDiskCache());
                mParts.put(part.getPartIndex(), result);
            }
        }
        // Sizes are whole chunk multiples, so a chunk-sized buffer starting on a chunk boundary
        // lies inside one part; the buffer is passed whole and never split here.
        result.addBuffer(pBuffer, pChunkId, pDestOffset);
        return new GatheringPart[]{result};
    }

    @Override
    public void destroy() throws IOException {
        // Copies the values first so destroy runs over a fixed snapshot.
        final GatheringPart[] parts = mParts.values().toArray(new GatheringPart[mParts.size()]);
        for (GatheringPart p : parts)
            p.destroy();
    }

    /**
     * Either a spec entry, whose index is the first part it covers, or a concrete part built by
     * getPart.
     */
    static class DynPart {
        private final int mPartIndex;
        private final long mPartSize;
        /**
         * Not final: parseDynamicPartSpec sets it after sorting, once the sizes of earlier entries
         * are known.
         */
        private long mPartOffset;

        DynPart(final int pPartIndex, final long pPartSize) {
            this(pPartIndex, pPartSize, 0);
        }

        DynPart(final int pPartIndex, final long pPartSize, final long pOffset) {
            mPartIndex = pPartIndex;
            mPartSize = pPartSize;
            mPartOffset = pOffset;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + mPartIndex;
            result = prime * result + (int) (mPartOffset ^ (mPartOffset >>> 32));
            result = prime * result + (int) (mPartSize ^ (mPartSize >>> 32));
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            final DynPart other = (DynPart) obj;
            if (mPartIndex != other.mPartIndex)
                return false;
            if (mPartOffset != other.mPartOffset)
                return false;
            if (mPartSize != other.mPartSize)
                return false;
            return true;
        }

        public int getPartIndex() {
            return mPartIndex;
        }

        public long getPartSize() {
            return mPartSize;
        }

        public long getPartOffset() {
            return mPartOffset;
        }

        void setPartOffset(final long pOffset) {
            mPartOffset = pOffset;
        }

        @Override
        public String toString() {
            return "DynPart - index [" + mPartIndex + "], size [" + mPartSize + "], offset [" + mPartOffset + "]";
        }
    }

    /**
     * Same ordering as Long.compare: -1, 0 or 1.
     */
    private static int Long_compare(long x, long y) {
        return (x < y) ? -1 : ((x == y) ? 0 : 1);
    }

    static class ByIndex implements Comparator<DynPart> {
        @Override
        public int compare(DynPart pO1, DynPart pO2) {
            return Long_compare(pO1.getPartIndex(), pO2.getPartIndex());
        }
    }

    /**
     * Parses comma-separated index:size entries, skipping blank ones. Each size goes through
     * ByteSizeSpec.parse and is rounded down to a multiple of the chunk size, and a size that
     * becomes zero or less is rejected; for example, 10 with chunk 4 becomes 8, while 3 becomes 0
     * and fails.
     */
    static DynPart[] parseDynamicPartSpec(final String pPartSpec, final int pChunkSize) {
        if (pPartSpec == null || pPartSpec.isEmpty()) {
            throw new IllegalArgumentException("Null or empty spec. not allowed.");
        }


        final String[] split = pPartSpec.split(",");
        DynPart[] result = new DynPart[split.length];
        int count = 0;
        for (int i = 0; i < split.length; ++i) {
            final String s = split[i].trim();
            if (s.isEmpty()) {
                continue;
            }
            final String[] ss = s.split(":");
            if (ss.length != 2) {
                throw new IllegalArgumentException("Invalid part specification [" + s + "] (missing argument)");
            }

            try {
                final int index = Integer.parseInt(ss[0].trim());
                if (index < 0) {
                    throw new IllegalArgumentException("Invalid part specification [" + s + "] (invalid index)");
                }

                long size = ByteSizeSpec.parse(ss[1].trim());
                if (pChunkSize > 0) {
                    // adjust size to have integral part size
                    size = (size / pChunkSize) * pChunkSize;
                }
                if (size <= 0) {
                    throw new IllegalArgumentException("Invalid part specification [" + s + "] (invalid size)");
                }
                result[count++] = new DynPart(index, size);
            } catch (Exception e) {
                throw new IllegalArgumentException("Invalid part specification [" + s + "], error: " + e);
            }
        }

        if (count == 0) {
            throw new IllegalArgumentException("Invalid part specification [" + pPartSpec + "] (no part found)");
        }

        // Trims unused slots so sorting and the index check see only parsed entries.
        if (count < split.length) {
            final DynPart[] tmp = new DynPart[count];
            System.arraycopy(result, 0, tmp, 0, count);
            // happens if there's an empty entry between parts
            result = tmp;
        }

        // The sort is stable, so entries with equal index keep their spec order.
        Arrays.sort(result, DYN_PART_BY_INDEX);
        // Offsets are computed from index 0 upward, so the spec must start there.
        if (result[0].getPartIndex() != 0) {
            throw new IllegalArgumentException("Invalid part specification [" + pPartSpec + "] (no part at index 0)");
        }

        if (result.length > 1) {
            long offset = 0;
            for (int i = 1; i < result.length; ++i) {
                // Each entry starts where the previous one ends after repeating its size once per
                // index in between; entries index 0 size 8 and index 3 size 16 give the second
                // entry offset 24, with parts 0 to 2 being 8 each.
                offset += (result[i].getPartIndex() - result[i - 1].getPartIndex()) * result[i - 1].getPartSize();
                result[i].setPartOffset(offset);
            }
        }
        return result;

    }

    /**
     * Verifies that the provided parts are valid for the specified storage
     *
     * @param pSpec                    The storage
     * @param pDynamicPartSizeSpec     The parts specification
     * @param pChunkSize               The chunk size for this transfer
     */
    public static void verifyPartsLength(final StorageSpec pSpec, final String pDynamicPartSizeSpec, final int pChunkSize) {
        // part 0 cannot exceed the no-multipart max size
        final DynPart[] dps = parseDynamicPartSpec(pDynamicPartSizeSpec, pChunkSize);
        // The first part must fit both the single-put limit and the part limit.
        final long maxFileSize = Math.min(pSpec.getMaximumPutSize(), pSpec.getMaximumPartSize());
        if (dps[0].mPartSize > maxFileSize) {
            throw new IllegalArgumentException("Dynamic spec specifies a first part size [" + ByteSizeSpec.formatMinimal(dps[0].mPartSize)
                    + "] greater than allowed for a no-multipart file [" + ByteSizeSpec.formatMinimal(maxFileSize) + "]");
        }
        // all parts must be in range
        for (DynPart p : dps) {
            // Checks the chunk-rounded sizes, not the raw ones in the spec.
            if (p.mPartSize < pSpec.getMinimumPartSize() ||
                    p.mPartSize > pSpec.getMaximumPartSize()) {
                throw new IllegalArgumentException("The storage allows a part to be in range [" + ByteSizeSpec.formatMinimal(pSpec.getMinimumPartSize()) + "," + ByteSizeSpec.formatMinimal(pSpec.getMaximumPartSize())
                        + "] but spec. specifies part [" + p + "]");
            }
        }
    }

    /**
     * Implem. assumes that the parts array is sorted by part index (the first part index, at least, is zero) and
     * that parts are sorted by part-offset too.
     */
    static class DynPartConfig {
        /**
         * Not re-sorted here; relies on the caller passing entries ordered by index with offsets
         * set, as parseDynamicPartSpec returns them.
         */
        private final DynPart[] mDynParts;

        DynPartConfig(final DynPart[] pDynParts) {
            if (pDynParts == null || pDynParts.length == 0) {
                throw new IllegalArgumentException("Invalid parts array.");
            }
            if (pDynParts[0].getPartIndex() != 0) {
                throw new IllegalArgumentException("no part at index 0");
            }
            mDynParts = pDynParts;
        }

        /**
         * Linear scan for the entry whose offset range contains pOffset; anything past the last
         * entry's start falls to the last entry, which repeats its size without end.
         */
        DynPart getDynPartSpec(final long pOffset) {
            for (int i = 0; i < mDynParts.length - 1; ++i) {
                if (pOffset >= mDynParts[i].getPartOffset() &&
                        pOffset < mDynParts[i + 1].getPartOffset()) {
                    return mDynParts[i];
                }
            }
            return mDynParts[mDynParts.length - 1];
        }

        DynPart getPart(final long pOffset) {
            final DynPart dpart = getDynPartSpec(pOffset);
            final long doffset = pOffset - dpart.getPartOffset();
            // Example with entries 0 size 8 and 3 size 16 at offset 24: offset 10 gives part 1 at
            // 8 with size 8, and offset 60 gives part 5 at 56 with size 16.
            final int dindex = (int) (doffset / dpart.getPartSize());
            return new DynPart(
                    dpart.getPartIndex() + dindex,
                    dpart.getPartSize(),
                    dpart.getPartOffset() + dindex * dpart.getPartSize());
        }

        long getPartSize(final long pOffset) {
            // Size of the covering entry; every part generated from an entry shares it.
            return getDynPartSpec(pOffset).getPartSize();
        }
    }
}
