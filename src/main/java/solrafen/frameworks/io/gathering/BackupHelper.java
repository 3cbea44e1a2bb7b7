package solrafen.frameworks.io.gathering;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper for writing and removing chunk backups.
 *
 */
public class BackupHelper {

    private static final Logger sLog = LoggerFactory.getLogger(BackupHelper.class);

    static File createBackupFile(final File pDir, final String pFileName) {
        final File result = new File(
                pDir,
                pFileName);

        // The file is returned even when its directory could not be created; that failure is only
        // logged here.
        if (!result.getParentFile().exists() && !result.getParentFile().mkdirs()) {
            sLog.warn("Could not create parent directory for [" +
                    result.getAbsolutePath() + "]");
        }
        return result;
    }

    /**
     * Write chunks to backup store.
     *
     * @param  pContext    queue context
     * @param  pDir        directory to use for backup
     * @param  pChunks     chunks to backup
     * @throws IOException
     */
    public static void backup(
            final OrderedChunkQueue pContext,
            final File              pDir,
            final Chunk ...         pChunks)
    throws IOException {

        // A destroyed context skips the backup entirely. A null context skips both this check and
        // the buffer release below.
        if (pContext != null && pContext.isDestroyed()) {
            return;
        }

        // The backup file is chosen from the first chunk's part, so all chunks passed must belong
        // to that part. An empty array throws ArrayIndexOutOfBoundsException.
        final DestinationPart part = pChunks[0].getDestinationPart();

        final PartCache backup =
            part.getBackup(pDir);

        try {
            backup.write(pChunks);

        } finally {
            // release the chunk buffers when the memory chunks are full
            if (pContext != null && pContext.isMemoryChunksFull()) {
                for (Chunk c : pChunks) {
                    c.releaseBufferIfAllowed();
                }
            }
        }
    }

    public static void rmBackup(
            final OrderedChunkQueue pContext,
            final DestinationPart pPart) {

        // A part that still has a backup may only lose it once the context is closed. pContext
        // must not be null here.
        if (!pContext.isClosed() && pPart.hasBackup()) {
            throw new IllegalStateException("Context not closed for [" + pPart + "]");
        }

        pPart.deleteBackup();
    }
}
