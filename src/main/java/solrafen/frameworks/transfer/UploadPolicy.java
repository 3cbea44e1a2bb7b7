package solrafen.frameworks.transfer;

import solrafen.frameworks.plugin.InterfaceAudience;
import solrafen.frameworks.plugin.InterfaceStability;

/**
 * Depending on the provider and destination configuration, AK-client-SDK can have different
 * policies when uploading files
 * 
 */
@InterfaceAudience.Public
@InterfaceStability.Evolving
public enum UploadPolicy {
    /**
     * All files will be uploaded using the “simple-put” REST API available on all providers.
     */
    SINGLE_PUT,

    /**
     * If the provider supports any form of multi-part upload mechanism, the AK-client-SDK will use
     * this mechanism to upload files greater than the (configurable) smallFileThreshold
     */
    MULTIPART,

    /**
     * Similar to MULTIPART, but handling small files in bunches using the archive-start/archive-end
     * REST APIs (configurable with archiveUpload property at SSC level.)
     */
    DYNAMIC,

}
