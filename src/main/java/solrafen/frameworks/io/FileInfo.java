package solrafen.frameworks.io;

import solrafen.frameworks.plugin.InterfaceAudience;
import solrafen.frameworks.plugin.InterfaceStability;

import java.io.File;

/**
 * Adaptor interface to provide information about a file or a directory.
 */
@InterfaceAudience.Public
@InterfaceStability.Stable
public interface FileInfo {
  /**
   * Also the last-modified value of the no-argument Default.
   */
  public static final long UNKNOWN_DATE = 0L;
  public static final long DEFAULT_PARTIAL_LENGTH = 0L;
  /**
   * The length for unknow size.
   */
  public static final long UNKNOWN_LENGTH = -1L;
  /**
   * Constant for no informatioin about permission
   */
  public static final int UNKNOWN_PERMISSION = -1;
  /**
   * Unix - UseR/Group/Other readable mode.
   */
  public static final int UGO_READ_PERM = 0444;
  /**
   * Write bits for user, group and other; buildPerms adds them to the read bits to give 0666.
   */
  public static final int UGO_WRITE_PERM = 0222;
  /**
   * Bit mask for special file.
   */
  public static final int SPECIAL_FILE_MASK = 0x400;

  /**
   * @return <code>true</code> if the specified entry exist.
   */
  boolean exists();

  /**
   * @return <code>true</code> if the entry is a directory.
   */
  boolean isDirectory();

  /**
   * @return <code>true</code> if the entry is a regular file.
   */
  boolean isFile();

  /**
   * @return <code>true</code> if the entry is hidden.
   */
  boolean isHidden();

  /**
   * @return <code>true</code> if the entry is something other than a file, directory or symlink.
   */
  boolean isSpecial();

  /**
   * @return <code>true</code> if the entry is a symbolic link.
   * @see #getSymLink()
   */
  boolean isSymLink();

  /**
   * @return <code>true</code> if the entry is readable.
   */
  boolean canRead();

  /**
   * @return <code>true</code> if permission allow to write the entry.
   */
  boolean canWrite();

  /**
   * @return The entry length (in byte).
   */
  long getLength();

  void setLength(long pLength);

  /**
   * @return The destination is symbolic link.
   */
  String getSymLink();

  /**
   * @return The last modification date of the entry (in milli seconds since Epoch)
   */
  long getLastModified();

  void setLastModified(long pLastModified);

  StatTimes getStatTimes();

  void setStatTimes(StatTimes pTimes);

  /**
   * @return Unix-like number encoding the read, write and execute permission for this entry. <code>-1</code> returned if no permission information.
   * @see #UNKNOWN_PERMISSION
   */
  int getPerms();

  /**
   * @return Unix-like string describing the read, write and execute permission for this entry.
   */
  String getMode();

  /**
   * Turns a numeric Unix permission into the nine-character rwx form.
   */
  static class UnixPermission {
    static final byte R = 04;
    static final byte W = 02;
    static final byte X = 01;

    /**
     * Only the low three bits are tested; higher bits of the argument are ignored.
     */
    private static char[] _mode(int pByte) {
      char[] result = new char[]{'-', '-', '-'};

      if ((pByte & R) != 0) {
        result[0] = 'r';
      }
      if ((pByte & W) != 0) {
        result[1] = 'w';
      }
      if ((pByte & X) != 0) {
        result[2] = 'x';
      }

      return result;
    }

    /**
     * Example: 0755 gives u=7, g=5, o=5, hence "rwxr-xr-x". Bits above the user triplet, such as
     * SPECIAL_FILE_MASK, stay in u and are dropped by _mode.
     */
    public static String toMode(int pPerm) {
      StringBuffer result = new StringBuffer();
      int u = pPerm / 64;
      int g = (pPerm - u * 0100) / 010;
      int o = pPerm - (u * 0100 + g * 010);
      result.append(_mode(u)).append(_mode(g)).append(_mode(o));

      return result.toString();
    }
  }

  /**
   * This is the default implementation of this interface.
   */
  final static class Default implements FileInfo {
    private final boolean mExists;
    private final boolean mIsDirectory;
    private final boolean mIsFile;
    private final boolean mIsHidden;
    private final boolean mCanRead;
    private final boolean mCanWrite;
    private boolean mSpecial;
    private boolean mIsSymLink;
    private long mLength;
    private long mLastModified;
    private int mPerms;
    private String mMode;
    private StatTimes mStatTimes;
    private String mSymlink;

    /**
     * Default is for unexisting file.
     */
    public Default() {
      // Not existing, hidden, neither readable nor writable, date 0 and length 0.
      this(false, false, false, true, false, false, UNKNOWN_DATE, DEFAULT_PARTIAL_LENGTH);
    }

    /**
     * A regular file that exists, is visible, readable and writable.
     */
    public Default(long pLastModified, long pLength) {
      this(true, false, true, false, true, true, pLastModified, pLength);
    }

    /**
     * An existing, readable and writable directory whose length is UNKNOWN_LENGTH.
     */
    public Default(long pLastModified) {
      this(true, true, false, false, true, true, pLastModified, UNKNOWN_LENGTH);
    }

    public Default(boolean pExists, boolean pIsDirectory, boolean pIsFile, boolean pIsHidden, boolean pCanRead, boolean pCanWrite, long pLastModified, long pLength) {
      mExists = pExists;
      mIsDirectory = pIsDirectory;
      mIsFile = pIsFile;
      mIsHidden = pIsHidden;
      mCanRead = pCanRead;
      mCanWrite = pCanWrite;
      mLength = pLength;
      mLastModified = pLastModified;
      // The special and symlink flags start false. With unknown perms, getPerms derives them from
      // the read and write flags.
      mPerms = UNKNOWN_PERMISSION;
    }

    public static Default asFile(int pPerms, long pLastModified, long pLength) {
      Default result = new Default(pLastModified, pLength);
      result.setPerms(pPerms);
      return result;
    }

    public static Default asDirectory(int pPerms, long pLastModified) {
      Default result = new Default(pLastModified);
      result.setPerms(pPerms);
      return result;
    }

    /**
     * A snapshot taken at call time. Special and symlink stay false, and perms stay unknown.
     */
    public static Default fromFile(File pFile) {
      return new Default(pFile.exists(), pFile.isDirectory(), pFile.isFile//
          (), pFile.isHidden(), pFile.canRead(), pFile.canWrite(), pFile.lastModified(), pFile.length());
    }

    public boolean exists() {
      return mExists;
    }

    public boolean isDirectory() {
      return mIsDirectory;
    }

    public boolean isFile() {
      return mIsFile;
    }

    public boolean isHidden() {
      return mIsHidden;
    }

    public boolean canRead() {
      return mCanRead;
    }

    public boolean isSpecial() {
      return mSpecial;
    }

    public boolean isSymLink() {
      return mIsSymLink;
    }

    public boolean canWrite() {
      return mCanWrite;
    }

    public long getLength() {
      return mLength;
    }

    public void setLength(long pLength) {
      mLength = pLength;
    }

    public long getLastModified() {
      return mLastModified;
    }

    public void setLastModified(long pLastModified) {
      mLastModified = pLastModified;
    }

    public StatTimes getStatTimes() {
      return mStatTimes;
    }

    public void setStatTimes(StatTimes pTimes) {
      mStatTimes = pTimes;
    }

    /**
     * Example: readable and writable gives 0444 + 0222 = 0666; read-only gives 0444.
     */
    private int buildPerms() {
      return (canRead() ? UGO_READ_PERM : 0) + (canWrite() ? UGO_WRITE_PERM : 0);
    }

    public void setPerms(int pPerms) {
      mPerms = pPerms;
      // Only ever sets the special flag. A later call without the mask does not clear it.
      if (mPerms != UNKNOWN_PERMISSION && 0 != (mPerms & SPECIAL_FILE_MASK)) {
        mSpecial = true;
      }
    }

    public void setSymLink(boolean pSymLink) {
      // Drops the cached mode so the next getMode recomputes the type letter.
      mMode = null;
      mIsSymLink = pSymLink;
    }

    public String getSymLink() {
      return mSymlink;
    }

    /**
     * Set the source of the symlink and set symlink flag to <code>true</code>
     *
     * @param pSymLink source of the symlink
     */
    public void setSymLink(String pSymLink) {
      // A null path leaves the symlink flag as it was.
      if (pSymLink != null) {
        setSymLink(true);
      }
      this.mSymlink = pSymLink;
    }

    public int getPerms() {
      return (mPerms != UNKNOWN_PERMISSION) ? mPerms : buildPerms();
    }

    /**
     * The result is cached. The type letter is chosen in this order: directory, then special, then
     * symlink. Only setSymLink(boolean) clears the cache, so a later setPerms does not change an
     * already computed mode.
     */
    public String getMode() {
      if (mMode == null) {
        if (isDirectory()) {
          mMode = "d";
        } else if (isSpecial()) {
          mMode = "b";
        } else if (isSymLink()) {
          mMode = "l";
        } else {
          mMode = "-";
        }

        // Example: a readable, writable directory with unknown perms gives "drw-rw-rw-".
        mMode += UnixPermission.toMode(getPerms());
      }

      return mMode;
    }

    public String toString() {
      return "FileInfo - exists: " + mExists + ", directory: " + mIsDirectory + ", is-file: "//
          + mIsFile + ", is-hidden: " + mIsHidden + ", can-read: " + mCanRead + ", can-write: "//
          + mCanWrite + ", length: " + mLength + ", last-mod: " + mLastModified//
          + ", symlink: " + mIsSymLink + ", symlink file: " + mSymlink;

    }
  }
}
