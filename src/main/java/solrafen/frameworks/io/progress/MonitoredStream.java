package solrafen.frameworks.io.progress;

/**
 * Classes implementing this interface need to detect when the stream is halted.
 *
 * @see ProgressMonitoredIS
 */
public interface MonitoredStream
{
    /**
     * Gets the progress watcher
     *
     * @return StreamProgressWatcher
     */
    StreamProgressWatcher getProgressWatcher();

    /**
     * Returns true if the stream has been halted.
     *
     * @return boolean
     */
    boolean isHalted();

    /**
     * Halt the stream.
     */
    void halt();
}
