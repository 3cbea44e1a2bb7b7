/*
 * Extends the jets3t byte watcher with two hooks, streamClosed and streamHalted, that do nothing
 * here and are left for subclasses to override.
 */
package solrafen.frameworks.io.progress;

/**
 * The jets3t byte progress watcher, told also when its stream closes or was halted.
 */
public class BytesProgressWatcher extends org.jets3t.service.io.BytesProgressWatcher
{
    public BytesProgressWatcher(final long pBytesToTransfer)
    {
        super(pBytesToTransfer);
    }

    /**
     * Called by {@link ProgressMonitoredInputStream#close()} once the watched stream is closed.
     */
    protected void streamClosed()
    {
    }

    /**
     * Called once a halted stream was reset, after its progress was reset.
     */
    public void streamHalted()
    {
    }
}
