package solrafen.frameworks.io.gathering;

import solrafen.frameworks.job.JobListener;

/**
 * Listener notified about uploaded chunks.
 *
 * @param <V>
 */
public interface ChunkUploadListener<V>
extends JobListener<V> {

    /**
     * @param pPath                Path (logical) to the file
     * @param pOffset              Offset of chunk
     * @param pLength              Length of chunk
     * @param pTotalLength         Total length of logical file
     * @param pChunkId             Id of chunk
     */
    void chunkUploaded(
            String pPath,
            long   pOffset,
            long   pLength,
            long   pTotalLength,
            long   pChunkId);
}
