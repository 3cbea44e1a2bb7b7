/*
 * A part of a transfer destination that owns at most one backup cache at a time, created lazily
 * and guarded by a file lock. getBackup(File) builds the backup file name from the name prefix,
 * transfer id and part offset, and creates the PartCache on its first call; later calls return the
 * same cache. deleteBackup deletes the cache and clears it, so the next getBackup(File) creates a
 * new one. A positive truncated length overrides the length given to the superclass.
 */
package solrafen.frameworks.io.gathering;

import solrafen.frameworks.io.StoragePart;
import solrafen.frameworks.io.gathering.cache.DiskCacheHelper;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DestinationPart
extends StoragePart {

    /**
     * Serializes creating and deleting mBackup; package-visible.
     */
    final Lock mFileLock;
    private String mFileNamePrefix = "solrafen-part-";

    /**
     * Volatile so that the lock-free hasBackup and getBackup() see the latest cache.
     */
    volatile PartCache mBackup;

    /**
     * Zero means not truncated.
     */
    private volatile long mTruncatedLength;

    public DestinationPart(
            final String pTransferId,
            final int    pPartIndex,
            final long   pDestOffset,
            final long   pLength) {

        super(pTransferId, pPartIndex, pDestOffset, pLength);

        if (pTransferId == null) {
            throw new IllegalArgumentException("Null transfer id not allowed.");
        }

        mFileLock = new ReentrantLock();
    }

    void setFileNamePrefix(final String pNamePrefix) {
        mFileNamePrefix = pNamePrefix;
    }

    /**
     * Parts of one transfer get different names through their offsets. A prefix changed after the
     * backup exists does not rename that backup.
     */
    public String getBackupFileName() {
        return DiskCacheHelper.getBackupFileNamePrefix(mFileNamePrefix, getTransferId()) + getOffset();
    }

    public long getDestOffset() {
        return getOffset();
    }

    @Override
    public long getLength() {
        // A truncated length of 0 or less falls back to the superclass length; 400, for example,
        // returns 400.
        if (mTruncatedLength > 0) {
            return mTruncatedLength;

        } else {
            return super.getLength();
        }
    }

    public void setTruncatedLength(final long pLength) {
        mTruncatedLength = pLength;
    }

    boolean hasBackup() {
        return mBackup != null;
    }

    PartCache getBackup() {
        return mBackup;
    }

    /**
     * pDir is used only when the cache is first created; later calls ignore it.
     */
    PartCache getBackup(final File pDir)
    throws IOException {

        mFileLock.lock();
        try {
            if (mBackup == null) {
                mBackup = new PartCache(BackupHelper.createBackupFile(pDir, getBackupFileName()));
            }
            return mBackup;

        } finally {
            mFileLock.unlock();
        }
    }

    void deleteBackup() {

        mFileLock.lock();
        try {
            if (mBackup != null) {
                mBackup.delete();
            }
            // Cleared even if the cache was already null, so the next getBackup(File) starts a
            // fresh file.
            mBackup = null;

        } finally {
            mFileLock.unlock();
        }
    }
}
