package solrafen.frameworks.io.progress;

/**
 * SlowStreamMonitor starts checks on streamStarted, stops them on streamClosed, forwards progress
 * and ignores willRetry.
 */
public interface TxProgressListener
{
    /**
     * @param pTimeStamp
     *            a ms time stamp taken as close to the beginning of the transfer as possible.
     */
    void streamStarted(long pTimeStamp);

    /**
     * @param pTimeStamp
     *            a ms time stamp taken as close to the end of the transfer as possible.
     */
    void streamClosed(long pTimeStamp);

    /**
     * @param pBytesTransferred
     *            the number of bytes transferred since the last update
     */
    void progress(long pBytesTransferred);

    /**
     * Informs the listener that a failed stream transfer will be retried.
     */
    void willRetry();
}
