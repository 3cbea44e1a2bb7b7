package solrafen.frameworks.io;

/**
 * Transfer part information
 *
 */
public class StoragePart {

  private final String mTransferId;

  private final int mPartIndex;

  private final long mOffset;

  private final long mLength;

  /**
   * StoragePart constructor.
   *
   * @param pTransferId Transfer id of the storage part.
   * @param pPartIndex  Index of the storage part.
   * @param pOffset     Offset of the part in the file.
   * @param pLength     Length of the part of the file.
   */
  public StoragePart(String pTransferId, int pPartIndex, long pOffset, long pLength) {
    super();
    // Only the transfer id is checked. Index, offset and length are stored as given, negatives
    // included.
    if (pTransferId == null) {
      throw new IllegalArgumentException("Null transfer id not allowed.");
    }
    mPartIndex = pPartIndex;
    mTransferId = pTransferId;
    mOffset = pOffset;
    mLength = pLength;
  }

  /**
   * Get Transfer id of the storage part.
   *
   * @return String Transfer id.
   */
  public String getTransferId() {
    return mTransferId;
  }

  /**
   * Index of the storage part
   *
   * @return int Part index
   */
  public int getPartIndex() {
    return mPartIndex;
  }

  /**
   * Offset of the part
   *
   * @return long Offset
   */
  public long getOffset() {
    return mOffset;
  }

  /**
   * Length of the part
   *
   * @return long Length
   */
  public long getLength() {
    return mLength;
  }

  /**
   * Hashes the same four fields that equals compares, so equal parts hash alike.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + (int) (mOffset ^ (mOffset >>> 32));
    result = prime * result + (int) (mLength ^ (mLength >>> 32));
    result = prime * result + mPartIndex;
    result = prime * result + ((mTransferId == null) ? 0 : mTransferId.hashCode());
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
    // Exact class match, so a subclass instance never equals a StoragePart.
    if (getClass() != obj.getClass()) {
      return false;
    }
    StoragePart other = (StoragePart) obj;
    if (mOffset != other.mOffset) {
      return false;
    }
    if (getLength() != other.getLength()) {
      return false;
    }
    if (mPartIndex != other.mPartIndex) {
      return false;
    }
    if (mTransferId == null) {
      if (other.mTransferId != null) {
        return false;
      }
    } else if (!mTransferId.equals(other.mTransferId)) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return this.getClass().getSimpleName() + " - id [" + mTransferId + "], part-index [" + mPartIndex + "], offset [" + mOffset + "] length [" + getLength() + "]";
  }

}
