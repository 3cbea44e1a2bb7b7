package solrafen.frameworks.browse;

import solrafen.frameworks.plugin.InterfaceAudience;
import solrafen.frameworks.plugin.InterfaceStability;

/**
 * Definition of error codes related to {@link BrowseException}.
 */
@InterfaceAudience.Public
@InterfaceStability.Evolving
public enum BrowseErrCode {
    /**
     * Operation succeeded.
     */
    BROWSE_OK("ok"),
    /**
     * Failure when creating or initializing the session.
     */
    SESSION_INITIATION_ERROR(""),
    /**
     * Authentication failure, invalid credentials.
     */
    SESSION_AUTHENTICATION_FAILURE(""),
    /**
     * General error related to an operation.
     */
    SESSION_OPERATION_ERROR(""),
    /**
     * General IO Error.
     */
    IO_ERROR("IO error"),
    /**
     * Operation failed because file/directory not found on remote system.
     */
    NO_SUCH_FILE_OR_DIRECTORY("No such file or directory."),
    /**
     * Operation failed because remote directory is not empty.
     */
    DIRECTORY_NOT_EMPTY("Directory not empty."),
    /**
     * Operation failed for memory allocation.
     */
    OUT_OF_MEMORY("Memory Allocation failed."),
    /**
     * Session could not access the defined bucket.
     */
    INVALID_OR_INACCESSIBLE_BUCKET("Bucket may not be accessed."),
    /**
     * Operation failed because parent directory is missing.
     */
    NO_PARENT_DIRECTORY("No parent directory"),
    /**
     * Failure when creating because file/directory already exists.
     */
    PATH_ALREADY_EXISTS("Path already exists"),
    /**
     * Connection to remote file system timed out.
     */
    CONNECT_TIMED_OUT("Connection timed out");

    /**
     * Human readable message describing the error, may be empty.
     */
    String mMsg;

    /**
     * Internal constructor to build an error code.
     * @param pMsg the message associated to error.
     */
    BrowseErrCode(final String pMsg) {
        // An empty message means BrowseException.getMessage appends nothing for this code.
        mMsg = pMsg;
    }

    /**
     * Accessor to the exception message (if defined).
     * @return a human readable String describing the error, or an empty String.
     */
    public String getMessage() {
        // This is never null for the constants declared here. Several codes return an empty
        // string, and BROWSE_OK returns "ok".
        return mMsg;
    }
}
