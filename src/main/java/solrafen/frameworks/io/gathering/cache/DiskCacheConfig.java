/*
 * Holds the disk cache settings: type, backup file prefix, backup directory, worker count, the
 * part length above which backups happen, and a max-bytes-in-memory value. initFrom reads each
 * from its property key with a built-in default, and doUpdateFrom rereads them with the current
 * values as defaults, so absent keys leave settings unchanged. doToProperties writes them back
 * out. Builder fills a fresh or cloned instance field by field and hands it out once.
 */
package solrafen.frameworks.io.gathering.cache;

import solrafen.frameworks.config.BaseConfig;
import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.util.product.AppRuntime;

import java.util.Properties;

public class DiskCacheConfig
extends BaseConfig
implements Cloneable
{

    public static final String MAX_BYTES_IN_MEMORY_PROP = "solrafen.frameworks.io.gathering.max-bytes-in-memory";
    /**
     * 64 * 1024 * 1024 = 67,108,864 bytes.
     */
    public static final long MAX_BYTES_IN_MEMORY_DEF = 64*1024*1024L;


    public static final String MAX_PART_LENGTH_WITHOUT_BACKUP_PROP = "solrafen.frameworks.io.gathering.max-partlength-withoutbackup";
    /**
     * Same 64 MiB: with this default a part of 67,108,864 bytes is not backed up and one of
     * 67,108,865 bytes is.
     */
    public static final long MAX_PART_LENGTH_WITHOUT_BACKUP_DEF = 64*1024*1024L;

    public static final String DISK_CACHE_TYPE_PROP = "solrafen.frameworks.io.gathering.disk-cache.type";
    /**
     * ASYNC, so createDiskCache builds an AsyncDiskCache unless the type is set otherwise.
     */
    public static final String DISK_CACHE_TYPE_DEF = DiskCache.ASYNC_DISK_CACHE_TYPE;

    public static final String FILE_PREFIX_PROP = "solrafen.frameworks.io.gathering.disk-cache.file-prefix";
    public static final String FILE_PREFIX_DEF = "solrafen-part-";

    public static final String DISK_CACHE_DIRECTORY_PROP = "solrafen.frameworks.io.gathering.disk-cache.dir";

    static final String PRODUCT_DIRECTORY = "/opt/solrafen";
    /**
     * Relative; initFrom puts the home directory in front of it.
     */
    public static final String DISK_CACHE_DIRECTORY_DEF = "var/run/solrafen/trapd/.cache";

    public static final String ASYNC_WORKERS_PROP = "solrafen.frameworks.io.gathering.disk-cache.write-threads";
    /**
     * AsyncDiskCache starts this many worker threads and needs at least one.
     */
    public static final int ASYNC_WORKERS_DEF = 1;


    private String mDiskCacheType;

    private String mChunkBackupNamePrefix;

    private String mChunkBackupDirectory;

    private int mWorkerCount;

    private long mMaxPartLengthWithoutBackup;

    private long mMaxBytesInMemory;


    public DiskCacheConfig(Properties pProps) {
        super(pProps);
    }

    @Override
    protected void initFrom(ConfigProps pProps) {
        super.initFrom(pProps);
        mDiskCacheType = pProps.getStringProperty(DISK_CACHE_TYPE_PROP, DISK_CACHE_TYPE_DEF);
        mChunkBackupNamePrefix = pProps.getStringProperty(FILE_PREFIX_PROP, FILE_PREFIX_DEF);

        // Home comes from the runtime, else the fixed product directory, and gets a trailing
        // slash, so with no home set the default directory is
        // /opt/solrafen/var/run/solrafen/trapd/.cache.
        String home = AppRuntime.getSolrafenHome();
        if (home == null) {
            home = PRODUCT_DIRECTORY;
        }
        if (!home.endsWith("/")) {
            home += "/";
        }

        // An explicit directory property is used as given, with no home prefix.
        mChunkBackupDirectory = pProps.getStringProperty(DISK_CACHE_DIRECTORY_PROP, home + DISK_CACHE_DIRECTORY_DEF);
        mWorkerCount = pProps.getIntProperty(ASYNC_WORKERS_PROP, ASYNC_WORKERS_DEF);
        mMaxPartLengthWithoutBackup = pProps.getByteSizeProperty(MAX_PART_LENGTH_WITHOUT_BACKUP_PROP,
                MAX_PART_LENGTH_WITHOUT_BACKUP_DEF);
        mMaxBytesInMemory = pProps.getByteSizeProperty(MAX_BYTES_IN_MEMORY_PROP, MAX_BYTES_IN_MEMORY_DEF);
    }

    @Override
    protected void doUpdateFrom(ConfigProps pProps) {
        super.doUpdateFrom(pProps);
        // Each current value serves as the default, so only keys present in pProps change a
        // setting; the directory is not joined with the home directory here.
        mDiskCacheType = pProps.getStringProperty(DISK_CACHE_TYPE_PROP, getDiskCacheType());
        mChunkBackupNamePrefix = pProps.getStringProperty(FILE_PREFIX_PROP, getChunkBackupNamePrefix());
        mChunkBackupDirectory = pProps.getStringProperty(DISK_CACHE_DIRECTORY_PROP, getChunkBackupDirectory());
        mWorkerCount = pProps.getIntProperty(ASYNC_WORKERS_PROP, getWorkerCount());
        mMaxPartLengthWithoutBackup = pProps.getByteSizeProperty(MAX_PART_LENGTH_WITHOUT_BACKUP_PROP,
                getMaxPartLengthWithoutBackup());
        mMaxBytesInMemory = pProps.getByteSizeProperty(MAX_BYTES_IN_MEMORY_PROP, getMaxBytesInMemory());

    }

    @Override
    protected void doToProperties(Properties pProps) {
        super.doToProperties(pProps);
        // Null strings are skipped because Properties, being a Hashtable, rejects null values with
        // a NullPointerException.
        if (getDiskCacheType() != null) {
            pProps.setProperty(DISK_CACHE_TYPE_PROP, String.valueOf(getDiskCacheType()));
        }
        if (getChunkBackupNamePrefix() != null) {
            pProps.setProperty(FILE_PREFIX_PROP, String.valueOf(getChunkBackupNamePrefix()));
        }
        if (getChunkBackupDirectory() != null) {
            pProps.setProperty(DISK_CACHE_DIRECTORY_PROP, String.valueOf(getChunkBackupDirectory()));
        }
        // Numeric settings are always written, even when zero.
        pProps.setProperty(ASYNC_WORKERS_PROP, String.valueOf(getWorkerCount()));
        pProps.setProperty(MAX_PART_LENGTH_WITHOUT_BACKUP_PROP, String.valueOf(getMaxPartLengthWithoutBackup()));
        pProps.setProperty(MAX_BYTES_IN_MEMORY_PROP, String.valueOf(getMaxBytesInMemory()));

    }

    public String getDiskCacheType() {
        return mDiskCacheType;
    }

    public String getChunkBackupNamePrefix() {
        return mChunkBackupNamePrefix;
    }

    public String getChunkBackupDirectory() {
        return mChunkBackupDirectory;
    }

    public int getWorkerCount() {
        return mWorkerCount;
    }

    public long getMaxPartLengthWithoutBackup() {
        return mMaxPartLengthWithoutBackup;
    }

    public long getMaxBytesInMemory() {
        return mMaxBytesInMemory;
    }

    @Override
    public DiskCacheConfig clone() {
        return (DiskCacheConfig) super.clone();
    }


    public void setDiskCacheType(String pDiskCacheType) {
        mDiskCacheType = pDiskCacheType;
    }

    public void setChunkBackupNamePrefix(String pChunkBackupNamePrefix) {
        mChunkBackupNamePrefix = pChunkBackupNamePrefix;
    }

    public void setChunkBackupDirectory(String pChunkBackupDirectory) {
        mChunkBackupDirectory = pChunkBackupDirectory;
    }

    /**
     * Values below one make a later AsyncDiskCache constructor throw IllegalArgumentException.
     */
    public void setWorkerCount(int pWorkerCount) {
        mWorkerCount = pWorkerCount;
    }

    /**
     * Zero or less turns off size-based backup once DiskCache reads it, since the constructor maps
     * it to Long.MAX_VALUE.
     */
    public void setMaxPartLengthWithoutBackup(long pMaxPartLengthWithoutBackup) {
        mMaxPartLengthWithoutBackup = pMaxPartLengthWithoutBackup;
    }

    public void setMaxBytesInMemory(long pMaxBytesInMemory) {
        mMaxBytesInMemory = pMaxBytesInMemory;
    }

    /**
     * Starts the Builder on clone() rather than on this instance.
     */
    public Builder copy() {
        return new Builder(clone());
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        /**
         * Set to null by build, so the builder is single-use: any with* call afterwards throws
         * NullPointerException and a second build returns null.
         */
        private DiskCacheConfig mDelegate;

        /**
         * No property keys are supplied, so no setting of the fresh delegate comes from a key.
         */
        private Builder() { this(new DiskCacheConfig(new Properties())); }

        private Builder(DiskCacheConfig pDelegate) {
            mDelegate = pDelegate;
        }

        public DiskCacheConfig build() {
            DiskCacheConfig tmp = mDelegate;
            mDelegate = null;
            return tmp;
        }

        public Builder withDiskCacheType(String pDiskCacheType) {
            mDelegate.mDiskCacheType = pDiskCacheType;
            return this;
        }

        public Builder withChunkBackupNamePrefix(String pChunkBackupNamePrefix) {
            mDelegate.mChunkBackupNamePrefix = pChunkBackupNamePrefix;
            return this;
        }

        public Builder withChunkBackupDirectory(String pChunkBackupDirectory) {
            mDelegate.mChunkBackupDirectory = pChunkBackupDirectory;
            return this;
        }

        /**
         * Accepted as is; withWorkerCount(0) builds, and the failure only shows when an
         * AsyncDiskCache is created from the result.
         */
        public Builder withWorkerCount(int pWorkerCount) {
            mDelegate.mWorkerCount = pWorkerCount;
            return this;
        }

        public Builder withMaxPartLengthWithoutBackup(long pMaxPartLengthWithoutBackup) {
            mDelegate.mMaxPartLengthWithoutBackup = pMaxPartLengthWithoutBackup;
            return this;
        }

        public Builder withMaxBytesInMemory(long pMaxBytesInMemory) {
            mDelegate.mMaxBytesInMemory = pMaxBytesInMemory;
            return this;
        }

    }

}
