package solrafen.frameworks.remote;

import solrafen.frameworks.browse.BrowseSession;
import solrafen.frameworks.io.Connectable;
import solrafen.frameworks.io.FileInfo;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.transfer.StorageSpec;

import java.net.URI;

/**
 * Session with a Remote that is able to provide the files and meta-data of
 * directories.
 * <p>
 * This is something like a repository, or a server or a host of files.
 * 
 */
public interface RemoteSession extends Connectable
{
    /**
     * Interface for provided capabilities.
     * 
     * 
     */
    public interface Capabilities
    {
        /**
         * This method returns TRUE if remote storage supports multi-part upload API
         *
         * @return TRUE if multi-part upload API is supported, false otherwise.
         */
        public boolean hasMultipartUploadSupport();
    }

    /**
     * Gets the file info for a specific file in the storage.
     *
     * @param pUri source URI of the file
     * @return              retrieved metadata
     */
    public FileInfo getFileInfo(URI pUri) throws

    Exception;

    /**
     * Create object for browsing the remote resource, some remotes might need
     * to do some specific stuff to be able to browse. This object should
     * include that.
     * 
     * @return The browse session for this remote.
     */
    public BrowseSession createBrowseSession();

    /**
     * @return the executor to be used for browse (getFileInfo etc) operations,
     *         or NULL if the behaviour is internal to the implementation or not
     *         available/supported. It might be different for browsing and the
     *         transfer sessions.
     */
    public JobExecutor getOrCreateBrowseExecutor();

    /**
     * Tests functions available with this remote.
     * 
     * @return getCapabilities
     * 
     */
    public Capabilities getCapabilities();

    /**
     * Service provider configuration.
     * 
     * @return configuration specific for the specify storage/transfer service
     *         provider.
     * 
     */
    public StorageConfig getServiceConfig();

    /**
     * @return information about the storage served by the remote, if applicable
     *         (null otherwise).
     * 
     */
    public StorageSpec getStorageSpec();
}
