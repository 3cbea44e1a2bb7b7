package solrafen.frameworks.io.progress;

/**
 * Used to watch the progress of a stream transmission.
 */
public interface StreamProgressWatcher
{
    /**
     * @return the total number of bytes transferred so far.
     */
    long getBytesTransferred();

    /**
     * @return the total number of bytes to transfer <b>during this transfer</b>.
     */
    long getBytesToTransfer();

    /**
     * @return number of milliseconds since the stream was started.
     */
    long getElapsedTimeMS();

    /**
     * SlowStreamMonitor's listener registers here when it is created and removes itself on
     * streamClosed.
     */
    void addProgressListener(TxProgressListener pListener);

    void removeProgressListener(TxProgressListener pListener);
}
