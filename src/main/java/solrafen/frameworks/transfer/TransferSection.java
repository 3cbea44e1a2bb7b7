/*
 * Describes a byte range of a transfer (unique id, start offset, length) and, through nested
 * types, the schedule of delays used while waiting for a parallel transfer to start.
 * parseWaitForSectionZero turns "elapsed:delay" text in seconds into WaitFor entries sorted by
 * elapsed time, falling back to the built-in default on any error. WaitForSectionZero wraps that
 * result and answers which delay applies at a given elapsed time and what the largest elapsed
 * entry is. The range methods tell whether a section starts or ends the file and at which part
 * rank it starts.
 */
package solrafen.frameworks.transfer;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransferSection {

    private static final Logger sLog =
            LoggerFactory.getLogger(TransferSection.class);
    /**
     * isNull checks both the offset and the length against this -1 marker.
     */
    public static final long NULL_VALUE = -1L;
    /**
     * Built at class load by the same parser, whose error fallback returns this field, which is
     * still null at that moment; the default text must therefore stay valid.
     */
    private static final WaitFor[] DEFAULT_WAIT_4SECTION_ZERO =
            parseWaitForSectionZero(TransferConfig.WAIT_FOR_PARALLEL_TRANSFER_START_DEF);

    /**
     * Each comma-separated token must be exactly "elapsed:delay", with elapsed >= 0 and delay > 0,
     * both parsed as int; empty tokens are skipped, so ",40:2" yields a single entry. Null input
     * and any violation, including a number that does not parse, lead to the default schedule, and
     * violations are also logged.
     */
    static WaitFor[] parseWaitForSectionZero(String pConfig) {
        if (pConfig != null) {
            try {
                String[] values = pConfig.split(",");
                WaitFor[] result = new WaitFor[values.length];
                int count = 0;
                for (String s : values) {
                    if ((s == null) || s.isEmpty()) {
                        continue;
                    }
                    String[] ss = s.split(":");
                    if (ss.length != 2) {
                        throw new IllegalArgumentException(
                                "Invalid wait specification [" + s
                                        + "] (missing argument)");
                    }
                    int elapsed = Integer.parseInt(ss[0].trim());
                    if (elapsed < 0) {
                        throw new IllegalArgumentException(
                                "Invalid wait specification [" + s
                                        + "] (invalid elapsed time)");
                    }
                    // Parsed as int and then widened; WaitFor multiplies by 1000 in long
                    // arithmetic, so even the largest int cannot overflow.
                    long delay = Integer.parseInt(ss[1].trim());
                    if (delay <= 0) {
                        throw new IllegalArgumentException(
                                "Invalid wait specification [" + s
                                        + "] (invalid delay)");
                    }
                    result[count++] = new WaitFor(elapsed, delay);
                }
                if (count == 0) {
                    throw new IllegalArgumentException(
                            "Invalid wait specification [" + pConfig
                                    + "] (no wait found)");
                }
                // Shrinks the array when tokens were skipped, so no null slots reach the sort or
                // the lookup loops.
                if (count < values.length) {
                    WaitFor[] tmp = new WaitFor[count];
                    System.arraycopy(result, 0, tmp, 0, count);
                    result = tmp;
                }
                // Orders entries by elapsed time. The sort is stable, so entries with equal
                // elapsed keep their input order, and the first of them wins in
                // getWait4StartDelay.
                Arrays.sort(result);
                return result;
            } catch (Exception e) {
                sLog.warn("Error parsing [" + pConfig + "]: " + e);
                if (sLog.isDebugEnabled()) {
                    // With debug logging enabled, the warning is repeated with the stack trace.
                    sLog.warn("Error parsing [" + pConfig + "]: " + e, e);
                }
            }
        }
        return DEFAULT_WAIT_4SECTION_ZERO;
    }

    /**
     * One schedule step: up to mElapsed milliseconds of total waiting, a delay of mWait
     * milliseconds. compareTo looks only at elapsed, so two entries can compare as 0 and still be
     * unequal.
     */
    static class WaitFor implements Comparable<WaitFor> {

        private final long mElapsed;
        private final long mWait;

        public WaitFor(long pElapsed, long pWait) {
            // the configuration values are in seconds
            this.mElapsed = pElapsed * 1000;
            this.mWait = pWait * 1000;
        }

        public long getElapsed() {
            return this.mElapsed;
        }

        public long getWait() {
            return this.mWait;
        }

        @Override
        public int compareTo(WaitFor pO) {
            return Long.compare(this.mElapsed, pO.mElapsed);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result =
                    prime * result
                            + (int) (this.mElapsed ^ (this.mElapsed >>> 32));
            result =
                    prime * result
                            + (int) (this.mWait ^ (this.mWait >>> 32));
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            WaitFor other = (WaitFor) obj;
            if (this.mElapsed != other.mElapsed) {
                return false;
            }
            if (this.mWait != other.mWait) {
                return false;
            }
            return true;
        }
    }

    public static class WaitForSectionZero {

        /**
         * Never empty, because the parser returns at least one entry or else the default schedule.
         */
        private final WaitFor[] mWaitFor;

        public WaitForSectionZero(String pConfig) {
            this.mWaitFor = TransferSection.parseWaitForSectionZero(pConfig);
        }

        WaitFor[] getWaitFor() {
            return this.mWaitFor;
        }

        /**
         * The largest elapsed value, because the array is sorted: 10800000 for the default
         * schedule.
         */
        public long getMaxToWait4Start() {
            return this.mWaitFor[this.mWaitFor.length - 1].getElapsed();
        }

        /**
         * Returns the delay of the first entry whose elapsed is at or above pTotalElapsed, and the
         * last delay once past the end. With the default schedule, 40000 gives 2000, 40001 gives
         * 10000 and 20000000 gives 30000.
         */
        public long getWait4StartDelay(long pTotalElapsed) {
            for (WaitFor wf : this.mWaitFor) {
                if (pTotalElapsed <= wf.getElapsed()) {
                    return wf.getWait();
                }
            }
            return this.mWaitFor[this.mWaitFor.length - 1].getWait();
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result =
                    prime * result + Arrays.hashCode(this.mWaitFor);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            WaitForSectionZero other = (WaitForSectionZero) obj;
            if (!Arrays.equals(this.mWaitFor, other.mWaitFor)) {
                return false;
            }
            return true;
        }
    }

    /**
     * True for null or when both start and length are -1; a section at -1 with length 5 does not
     * count as null.
     */
    public static boolean isNull(TransferSection pOpts) {
        if (pOpts == null) {
            return true;
        }
        return pOpts.getStartOffset() == -1L && pOpts.getLength() == -1L;
    }
    private final String mTransferUniqueId;
    private final long mStartOffset;
    private final long mLength;

    /**
     * Constructor.
     *
     * @param pTransferUniqueId unique identifier of the transfer that this
     * section is part of; surrounding whitespace is trimmed.
     * @param pStartOffset start of section.
     * @param pLength length of section.
     */
    public TransferSection(String pTransferUniqueId, long pStartOffset,
            long pLength) {
        // Trimming here keeps equals and hashCode from telling apart ids that differ only in
        // surrounding whitespace.
        if (pTransferUniqueId != null) {
            pTransferUniqueId = pTransferUniqueId.trim();
        }
        this.mTransferUniqueId = pTransferUniqueId;
        this.mStartOffset = pStartOffset;
        this.mLength = pLength;
    }

    public String getTransferUniqueId() {
        return this.mTransferUniqueId;
    }

    public long getStartOffset() {
        return this.mStartOffset;
    }

    public long getLength() {
        return this.mLength;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result =
                prime * result + (int) (this.mLength ^ (this.mLength >>> 32));
        result =
                prime
                * result
                + (int) (this.mStartOffset ^ (this.mStartOffset >>> 32));
        result =
                prime
                * result
                + ((this.mTransferUniqueId == null) ? 0 : this.mTransferUniqueId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Uses instanceof, so a subclass instance equals a plain section with the same id, start
        // and length.
        if (!(obj instanceof TransferSection)) {
            return false;
        }
        TransferSection other = (TransferSection) obj;
        if (this.mLength != other.mLength) {
            return false;
        }
        if (this.mStartOffset != other.mStartOffset) {
            return false;
        }
        if (this.mTransferUniqueId == null) {
            if (other.mTransferUniqueId != null) {
                return false;
            }
        } else if (!this.mTransferUniqueId.equals(other.mTransferUniqueId)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "Transfer-section [ id ["
                + this.mTransferUniqueId + "], start-offset ["
                + getStartOffset() + "], length ["
                + getLength() + "]]";
    }

    public boolean isFirst() {
        return getStartOffset() == 0L;
    }

    /**
     * True when the section ends exactly at pFileSize; start 100 with length 50 is the last
     * section of a 150-byte file.
     */
    public boolean isLast(long pFileSize) {
        return getStartOffset() + getLength() == pFileSize;
    }

    /**
     * Returns the rank of the first file part of this section in the original
     * file being transferred.
     *
     * @param pChunkSize ignored.
     * @param pPartSize part size
     * @return index of file part this section starts with or -1 if section does
     * not start at beginning of file part
     */
    public int getFirstPartRank(long pChunkSize, long pPartSize) {
        return getFirstPartRank(pPartSize);
    }

    /**
     * Returns the rank of the first file part of this section in the original
     * file being transferred.
     *
     * @param pPartSize part size
     * @return index of file part this section starts with or -1 if section does
     * not start at beginning of file part
     */
    public int getFirstPartRank(long pPartSize) {
        // Zero would divide by zero, and a negative size has no meaning as a part size.
        if (pPartSize <= 0) {
            throw new IllegalArgumentException("Part size must be positive");
        }
        // Integer division followed by multiplying back detects misalignment. With part size 64,
        // start 128 gives rank 2, while start 130 gives 2*64 = 128 != 130 and so -1; an unset
        // start of -1 gives 0*64 = 0 != -1, also -1.
        long part = getStartOffset() / pPartSize;
        if ((part * pPartSize) != getStartOffset()) {
            return -1;
        }
        // Ranks beyond Integer.MAX_VALUE do not survive this cast to int.
        return (int) part;
    }
}
