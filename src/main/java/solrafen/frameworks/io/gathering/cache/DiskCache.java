/*
 * Defines the backup contract for chunks and parts and picks an implementation from configuration.
 * createDiskCache returns the shared no-op instance for type NONE or a new AsyncDiskCache for
 * ASYNC, matched case-insensitively. The base class turns the configuration into a part-length
 * threshold and a file-name prefix for subclasses; SimpleDiskCache backs up synchronously on the
 * caller's thread with no threshold check.
 */
package solrafen.frameworks.io.gathering.cache;

import solrafen.frameworks.io.gathering.BackupHelper;
import solrafen.frameworks.io.gathering.Chunk;
import solrafen.frameworks.io.gathering.DestinationPart;
import solrafen.frameworks.io.gathering.OrderedChunkQueue;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DiskCache {

  static final Logger sLog = LoggerFactory.getLogger(DiskCache.class);

  static final String ASYNC_DISK_CACHE_TYPE = "ASYNC";
  static final String NONE_DISK_CACHE_TYPE = "NONE";
  static final String LIAR_DISK_CACHE_TYPE = "LIAR";

  public static final DiskCache NO_OP = new Noop();

  public static synchronized DiskCache createDiskCache(DiskCacheConfig pConfig) {
    String type = pConfig.getDiskCacheType();

    if (NONE_DISK_CACHE_TYPE.equalsIgnoreCase(type)) {
      return NO_OP;
    } else if (ASYNC_DISK_CACHE_TYPE.equalsIgnoreCase(type)) {
      return new AsyncDiskCache(pConfig);
    } else {
      // Any other type, including null or LIAR, raises IllegalArgumentException.
      throw new IllegalArgumentException("Invalid disk cache type [" + type + "]");
    }
  }


  private final DiskCacheConfig mConfig;
  /**
   * Parts of this length or less are not backed up by AsyncDiskCache; stays zero when there is no
   * configuration.
   */
  protected long mMaxPartLengthWithoutBackup;
  protected String mBackupPrefix = "solrafen-part-";

  protected DiskCache(DiskCacheConfig pConfig) {
    mConfig = pConfig;
    if (mConfig != null) {
      long max = mConfig.getMaxPartLengthWithoutBackup();
      // Zero or negative turns the threshold off: no part length exceeds Long.MAX_VALUE, so
      // nothing is backed up asynchronously.
      if (max <= 0) max = Long.MAX_VALUE;
      mMaxPartLengthWithoutBackup = max;

      mBackupPrefix = mConfig.getChunkBackupNamePrefix();
    }
  }

  public String getBackupPrefix() {
    return mBackupPrefix;
  }

  long getMaxPartLengthWithoutBackup() {
    return mMaxPartLengthWithoutBackup;
  }

  /**
   * Falls back to the 64 MiB default when built without a configuration, as Noop is.
   */
  public long getMaxBytesInMemory() {
    return (mConfig == null) ? DiskCacheConfig.MAX_BYTES_IN_MEMORY_DEF
                             : mConfig.getMaxBytesInMemory();
  }

  /**
   * Unlike the constructor, stores the value as given: 0 here means every part longer than zero
   * bytes gets backed up.
   */
  public void setMaxPartLengthWithoutBackup(long pMaxPartLengthWithoutBackup) {
    mMaxPartLengthWithoutBackup = pMaxPartLengthWithoutBackup;
  }

  public abstract void backup(OrderedChunkQueue pContext, Chunk pChunk)
  throws IOException;

  public abstract void rmBackup(OrderedChunkQueue pContext, DestinationPart pPart)
  throws IOException;

  public abstract void destroy();


  public static class Noop extends DiskCache
  {

    Noop() { super(null); }

    @Override
    public void backup(OrderedChunkQueue pContext, Chunk pChunk) { }

    @Override
    public void rmBackup(OrderedChunkQueue pContext, DestinationPart pPart) { }

    @Override
    public void destroy() { }
  }


  public static class SimpleDiskCache extends DiskCache
  {

    private final File mDir;

    public SimpleDiskCache(DiskCacheConfig pConfig) {
      super(pConfig);
      mDir = new File(pConfig.getChunkBackupDirectory());
      DiskCacheHelper.initBackupFolder(mDir, pConfig.getChunkBackupNamePrefix());
    }


    @Override
    public void backup(OrderedChunkQueue pContext, Chunk pChunk)
      throws IOException {
      BackupHelper.backup(pContext, mDir, pChunk);
    }


    @Override
    public void rmBackup(OrderedChunkQueue pContext, DestinationPart pPart) {
      BackupHelper.rmBackup(pContext, pPart);
    }


    @Override
    public void destroy() { }

  }


}
