package solrafen.frameworks.io;

import solrafen.frameworks.plugin.InterfaceAudience;
import solrafen.frameworks.plugin.InterfaceStability;

/**
 * <p>File timestamps object, provides :</p>
 * <ul>
 * <li>last-modified timestamp</li>
 * <li>access timestamp</li>
 * <li>creation timestamp</li>
 * </ul>
 *
 */
@InterfaceAudience.Public
@InterfaceStability.Stable
public class StatTimes {

  /**
   * Marks an unspecified timestamp. No range is checked, so any other value is stored as given.
   */
  public static final long NULL_TIME_STAMP_VALUE = -1;

  /**
   * Check if a stamp object is null, i.e. all the timestamp values are set to
   * {@link #NULL_TIME_STAMP_VALUE}.
   *
   * @param pStamp {@link StatTimes} The stamp object to evaluate
   * @return true if the stamp is null or all the timestamp values are set to
   * NULL_TIME_STAMP_VALUE, false otherwise.
   */
  public static boolean isNull(StatTimes pStamp) {
    // A missing object counts as null, the same as one whose three stamps are all unspecified. A
    // single set stamp makes it non-null.
    if (pStamp == null) {
      return true;
    }
    return pStamp.getLastModifiedTime() == NULL_TIME_STAMP_VALUE &&
      pStamp.getAccessTime() == NULL_TIME_STAMP_VALUE &&
      pStamp.getCreationTime() == NULL_TIME_STAMP_VALUE;
  }

  private final long mLastModifiedTime;

  private final long mAccessTime;

  private final long mCreationTime;

  public StatTimes(long pLastModifiedTime, long pAccessTime, long pCreationTime) {
    super();
    mLastModifiedTime = pLastModifiedTime;
    mAccessTime = pAccessTime;
    mCreationTime = pCreationTime;
  }

  /**
   * @return long time stamp or -1 if unspecified
   */
  public long getLastModifiedTime() {
    return mLastModifiedTime;
  }

  /**
   * @return long time stamp or -1 if unspecified
   */
  public long getAccessTime() {
    return mAccessTime;
  }

  /**
   * @return long time stamp or -1 if unspecified
   */
  public long getCreationTime() {
    return mCreationTime;
  }

  /**
   * Folds each long the way Long.hashCode does, over the same three fields that equals compares.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + (int) (mAccessTime ^ (mAccessTime >>> 32));
    result = prime * result + (int) (mCreationTime ^ (mCreationTime >>> 32));
    result = prime * result + (int) (mLastModifiedTime ^ (mLastModifiedTime >>> 32));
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
    // Exact class match, so a subclass instance never equals a StatTimes.
    if (getClass() != obj.getClass()) {
      return false;
    }
    StatTimes other = (StatTimes) obj;
    if (mAccessTime != other.mAccessTime) {
      return false;
    }
    if (mCreationTime != other.mCreationTime) {
      return false;
    }
    if (mLastModifiedTime != other.mLastModifiedTime) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return this.getClass().getSimpleName() + ": last-modified [" + mLastModifiedTime + "] access [" + mAccessTime + "] creation [" + mCreationTime + "]";
  }
}
