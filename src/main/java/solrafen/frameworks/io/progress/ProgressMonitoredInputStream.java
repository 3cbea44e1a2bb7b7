/*
 * Wraps the jets3t monitored stream so that closing it also tells this package's watcher through
 * streamClosed().
 */
package solrafen.frameworks.io.progress;

import java.io.IOException;
import java.io.InputStream;

/**
 * The jets3t progress monitored stream, telling its watcher when the stream closes.
 */
public class ProgressMonitoredInputStream extends org.jets3t.service.io.ProgressMonitoredInputStream
{
    public ProgressMonitoredInputStream(final InputStream pInputStream, final BytesProgressWatcher pProgressWatcher)
    {
        super(pInputStream, pProgressWatcher);
    }

    @Override
    public void close() throws IOException
    {
        // The finally runs streamClosed() even when closing the wrapped stream throws; the cast
        // holds while progressWatcher is the watcher given to the constructor.
        try
        {
            super.close();
        }
        finally
        {
            ((BytesProgressWatcher) progressWatcher).streamClosed();
        }
    }
}
