/*
 * Job listener that is also told of each downloaded chunk and returns a boolean result.
 */
package solrafen.frameworks.io.scattering;

import solrafen.frameworks.job.JobListener;

public interface ChunkDownloadListener<V> extends JobListener<V>
{
    boolean chunkDowloaded(final ChunkDownloadedEvent pEvent);
}
