/*
 * Prepares a backup directory for chunk files. initBackupFolder makes sure the directory exists,
 * deletes leftover files whose names start with a given prefix, and then logs the free disk space.
 * Deletion goes down into subfolders and removes each one if it ends up empty. When a folder
 * cannot be removed, a warning lists what it still holds. getBackupFileNamePrefix builds the
 * prefix these files carry, and toIOException turns any exception into an IOException.
 */
package solrafen.frameworks.io.gathering.cache;

import solrafen.frameworks.util.ByteSizeSpec;
import solrafen.frameworks.util.log.NamedLoggers;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class DiskCacheHelper
{

    private DiskCacheHelper() {
        
    }
    
    /**
     * Free space is logged only when getFreeSpace reports more than zero. Any Throwable is caught
     * and logged as a warning, with the stack trace only at debug level, so a failed check never
     * reaches the caller.
     */
    static void checkDiskSpace(File pDir)
    {
        try {
            long freeDisk = pDir.getFreeSpace();
            if (freeDisk > 0) {
                NamedLoggers.START_LOG.info("Disk space for chunks-backup [" + ByteSizeSpec.format(freeDisk) + "] at [" + pDir.getAbsolutePath()+"]");
            }
        } catch (Throwable e) {
            NamedLoggers.START_LOG.warn("Could not verify disk space. Error: "+e);
            if (NamedLoggers.START_LOG.isDebugEnabled()) {
                NamedLoggers.START_LOG.debug("Could not verify disk space. Error: "+e, e);
            }
        }
    }

    /**
     * Missing directories are created before the isDirectory test. A path that could not be
     * created, or an existing regular file, therefore ends in IllegalArgumentException.
     */
    static void verifyDirectory(File pDir)
    {
        if (pDir == null) {
            throw new IllegalArgumentException("Null directory not allowed.");
        }
        if (!pDir.exists()) {
            pDir.mkdirs();
        }
        if (!pDir.isDirectory()) {
            throw new java.lang.IllegalArgumentException("Not a directory: " + pDir.getAbsolutePath());
        }
    }

    /**
     * Subfolders are always entered with pDeleteRoot true, whatever their names, but plain files
     * are deleted only when the prefix is null or matches. With prefix "bk-", "bk-1.dat" is
     * removed and "notes.txt" is kept, so its folder then fails to delete.
     */
    static void recursivelyDeleteFolder(File pFolder, String pNamePrefix, boolean pDeleteRoot)
    {
        File[] files = pFolder.listFiles();

        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                recursivelyDeleteFolder(files[i], pNamePrefix, true);
            }
            else
                if ( pNamePrefix == null || files[i].getName().startsWith(pNamePrefix)) {
                    if (!files[i].delete()) {
                        NamedLoggers.START_LOG.warn("Cannot delete: " + files[i].getAbsolutePath());
                    }
                }
        }
        // report why the folder could not be removed
        if (pDeleteRoot && !pFolder.delete()) {
            // The folder is listed again to build the warning. The scan stops at the first hidden
            // file and, when a prefix is given, also flags names that don't match it.
            files = pFolder.listFiles();
            boolean hasHidden = false;;
            boolean hasOthers = false;;
            for (int i = 0; i < files.length; i++) {
                if (files[i].isHidden()) {
                    hasHidden = true;
                    break;
                }
                else if (pNamePrefix != null && !files[i].getName().startsWith(pNamePrefix)) {
                    hasOthers = true;
                }
            }
            String err = hasHidden ? "(hidden files)" : " ";
            if (hasOthers) {
                err += " (contains unrelated files)";
            }
            err = "Cannot delete: " + pFolder.getAbsolutePath() + ", list: " + Arrays.toString(files) + err;
            NamedLoggers.START_LOG.warn(err);
        }
    }
    
    public static String getBackupFileNamePrefix(String pNamePrefix, String pTransferId) {
        // Each run of non-word characters becomes one dash, and a trailing dash is appended. For
        // example, prefix "chunk-" and id "a/b:c" give "chunk-a-b-c-".
        return pNamePrefix+pTransferId.replaceAll("\\W+", "-")+"-";
    }
    
    /**
     * The folder itself is kept and only matching content is removed.
     */
    static void cleanupFolder(File pFolder, String pNamePrefix)
    {
        recursivelyDeleteFolder(pFolder, pNamePrefix, false);
    }

    /**
     * The directory must exist before it can be cleaned, and free space is measured only after the
     * leftover files are gone.
     */
    static void initBackupFolder(File pDir, String pNamePrefix)
    {
        verifyDirectory(pDir);
        cleanupFolder(pDir, pNamePrefix);
        checkDiskSpace(pDir);

    }
    
    /**
     * An IOException is returned as is. Any other exception is wrapped, using its message or, when
     * that is null, "Error: " plus its toString, and is kept as the cause.
     */
    public static IOException toIOException(Exception e) {
        return (e instanceof IOException) ? (IOException) e : new IOException( (e.getMessage() == null ? "Error: "+e :  e.getMessage()), e);
    }
}
