package solrafen.frameworks.transfer;

/**
 * A "resume point" object used to communicate the information between the process managing a
 * transfer, and resuming a transfer.
 * 
 * @param <PART> the part type
 */
public interface UploadResume<PART> {

    /**
     * Return the target (path to destination object)
     */
    String getPath();

    /**
     * Return the lowest contiguous byte position
     */
    long getLowestContiguousByte();

    /**
     * Return the lowest part ID missing
     */
    int getLowestPartId();

    /**
     * Return parts information, implementation-dependent
     * 
     * @return parts or null
     */
    PART[] getParts();

}
