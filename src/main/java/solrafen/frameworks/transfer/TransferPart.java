/*
 * Describes one piece of a transferred file, located either by index or by byte offset, with a
 * length, a name and a last-modified time. Comparators order pieces by either key. inSection tests
 * whether a piece lies wholly inside a TransferSection. Equality covers index, offset, length and
 * name but not the last-modified time.
 */
package solrafen.frameworks.transfer;

import solrafen.frameworks.util.ByteSizeSpec;

import java.util.Comparator;

public class TransferPart implements Cloneable {

    public static final Comparator<TransferPart> BY_INDEX = new ByIndex();
    public static final Comparator<TransferPart> BY_OFFSET = new ByOffset();
    private int mIndex;
    private String mPartName;
    /**
     * -1 marks a part built by index; toString then leaves the offset out.
     */
    private long mOffset = -1L;
    private long mLength;
    private long mLastModified;

    /**
     * Index-based form: the offset stays -1.
     */
    public TransferPart(int pIndex, long pLength, String pName) {
        this.mIndex = pIndex;
        this.mLength = pLength;
        this.mPartName = pName;
    }

    /**
     * Offset-based form: the index stays 0.
     */
    public TransferPart(long pOffset, long pLength, String pName) {
        this.mOffset = pOffset;
        this.mLength = pLength;
        this.mPartName = pName;
    }

    private TransferPart() {
    }

    public int getIndex() {
        return this.mIndex;
    }

    public long getOffset() {
        return this.mOffset;
    }

    public long getLength() {
        return this.mLength;
    }

    public long getSize() {
        return getLength();
    }

    public String getPartName() {
        return this.mPartName;
    }

    public long getLastModified() {
        return this.mLastModified;
    }

    public void setPartName(String pPartName) {
        this.mPartName = pPartName;
    }

    public void setIndex(int pPartIndex) {
        this.mIndex = pPartIndex;
    }

    public void setOffset(long pOffset) {
        this.mOffset = pOffset;
    }

    public void setLength(long pLength) {
        this.mLength = pLength;
    }

    public void setLastModified(long pLastModified) {
        this.mLastModified = pLastModified;
    }

    public boolean inSection(TransferSection pSection) {
        if (pSection == null) {
            throw new IllegalArgumentException("Null section not allowed.");
        }
        // Requires start <= offset < end and offset + size <= end, where end = start + section
        // length. For a section at 100 of length 50, a part at 120 of size 30 fits (150 <= 150),
        // but one of size 31 does not. A part with offset -1 never fits a section starting at 0 or
        // later.
        return getOffset() >= pSection.getStartOffset()
                && (getOffset() < pSection.getStartOffset() + pSection.getLength())
                && (getOffset() + getSize() <= pSection.getStartOffset() + pSection.getLength());
    }

    @Override
    public int hashCode() {
        // mLastModified is left out to match equals; the hashed fields have setters, so changing
        // one while the part is held in a hash-based collection makes it unfindable there.
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (this.mLength ^ (this.mLength >>> 32));
        result =
                prime * result + (int) (this.mOffset ^ (this.mOffset >>> 32));
        result = prime * result + this.mIndex;
        result =
                prime * result
                        + ((this.mPartName == null) ? 0 : this.mPartName.hashCode());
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
        TransferPart other = (TransferPart) obj;
        if (this.mLength != other.mLength) {
            return false;
        }
        if (this.mOffset != other.mOffset) {
            return false;
        }
        if (this.mIndex != other.mIndex) {
            return false;
        }
        if (this.mPartName == null) {
            if (other.mPartName != null) {
                return false;
            }
        } else if (!this.mPartName.equals(other.mPartName)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // The offset text starts with "]" so that it closes the index bracket. Index 3 at offset
        // 128 gives "index [3], offset [128], length [...]", and at offset -1 just "index [3],
        // length [...]".
        String offset = "";
        if (this.mOffset >= 0) {
            offset = "], offset [" + this.mOffset;
        }
        return this.getClass().getSimpleName() + ": index ["
                + this.mIndex + offset + "], length ["
                + ByteSizeSpec.formatMinimal(this.mLength) + "], name ["
                + this.mPartName + "]";
    }

    /**
     * Returns -1, 0 or 1 by comparing rather than subtracting, so large or opposite-sign values
     * cannot overflow.
     */
    private static int Integer_compare(int x, int y) {
        return (x < y) ? -1 : ((x == y) ? 0 : 1);
    }

    private static int Long_compare(long x, long y) {
        return (x < y) ? -1 : ((x == y) ? 0 : 1);
    }

    static class ByIndex implements Comparator<TransferPart> {

        @Override
        public int compare(TransferPart o1, TransferPart o2) {
            return Integer_compare(o1.getIndex(), o2.getIndex());
        }
    }

    /**
     * Parts built by index all carry offset -1 and therefore compare as equal here.
     */
    static final class ByOffset implements Comparator<TransferPart> {

        @Override
        public int compare(TransferPart o1, TransferPart o2) {
            return Long_compare(o1.getOffset(), o2.getOffset());
        }
    }
}
