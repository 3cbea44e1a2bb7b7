/*
 * Wraps an InputStream and adds a halt switch on top of the progress-monitored reading in
 * ProgressMonitoredInputStream. Another thread can call halt(), which sets a volatile flag. Each
 * read checks that flag first and then either reports end of stream or throws SlowStreamException,
 * depending on the constructor flag. An IOException that reaches a read after the flag is set is
 * rethrown as SlowStreamException, so callers can tell a halt apart from an ordinary I/O error.
 * reset() clears the halt and reports it to the ISProgressWatcher.
 */
package solrafen.frameworks.io.progress;

import solrafen.frameworks.httpclient.SlowStreamException;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects when a stream is halted
 */
public class ProgressMonitoredIS extends ProgressMonitoredInputStream implements MonitoredStream
{
    private static final Logger sLog = LoggerFactory.getLogger(ProgressMonitoredIS.class);

    private final boolean mThrowOnHalt;
    /**
     * Volatile so that a halt set by one thread is seen by a thread blocked in or entering a read.
     */
    private volatile boolean mHalted;
    private volatile String mId;

    /**
     * @param pInputStream         the wrapped input stream
     * @param pProgressWatcher     the progress watcher
     */
    public ProgressMonitoredIS(final InputStream pInputStream, final ISProgressWatcher pProgressWatcher)
    {
        this(pInputStream, pProgressWatcher, false);
    }

    /**
     * @param pInputStream         the wrapped input stream
     * @param pProgressWatcher     the progress watcher
     * @param pThrowWhenHalt       if true will throw an exception when halted
     */
    public ProgressMonitoredIS(final InputStream pInputStream, final ISProgressWatcher pProgressWatcher,
                               final boolean pThrowWhenHalt)
    {
        super(pInputStream, pProgressWatcher);
        mThrowOnHalt = pThrowWhenHalt;
        // The id defaults to the name of the thread that builds the stream and is added to
        // toString for logging.
        setId(Thread.currentThread().getName());
        sLog.debug("Created ProgressMonitoredIS: " + this);
    }

    /**
     * @return the ID.
     */
    public String getId()
    {
        return mId;
    }

    /**
     * Set the id (used for logging)
     *
     * @param pId id to use for logging
     */
    public void setId(final String pId)
    {
        mId = pId;
    }

    @Override
    public ISProgressWatcher getProgressWatcher()
    {
        // The cast holds because both constructors accept only an ISProgressWatcher and pass it to
        // the superclass.
        return (ISProgressWatcher) progressWatcher;
    }

    /**
     * Gets the bytes transferred.
     *
     * @return bytes transferred
     */
    public long getBytesTransferred()
    {
        return getProgressWatcher().getBytesTransferred();
    }

    @Override
    public boolean isHalted()
    {
        return mHalted;
    }

    @Override
    public void halt()
    {
        mHalted = true;
    }

    /**
     * Resets the stream and clears the halted state.
     */
    @Override
    public void reset() throws IOException
    {
        // reset the state of the halted flag
        mHalted = false;
        // The flag is cleared before the superclass reset runs, so reads right after reset are not
        // blocked.
        super.reset();
        getProgressWatcher().streamHalted();
    }

    @Override
    public int read() throws IOException
    {
        if (mHalted)
        {
            if (mThrowOnHalt)
            {
                throw new SlowStreamException();
            }
            // When not throwing, a halted stream looks to the caller like a normal end of stream.
            return -1;
        }
        try
        {
            return super.read();
        }
        catch (IOException e)
        {
            // The flag is checked again here because halt() may have been called while the read
            // was blocked.
            if (mHalted)
            {
                throw new SlowStreamException("Stream halted", e);
            }
            throw e;
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        if (mHalted)
        {
            if (mThrowOnHalt)
            {
                throw new SlowStreamException();
            }
            return -1;
        }
        try
        {
            return super.read(b, off, len);
        }
        catch (IOException e)
        {
            if (mHalted)
            {
                throw new SlowStreamException("Stream halted", e);
            }
            throw e;
        }
    }

    @Override
    public int read(byte b[]) throws IOException
    {
        if (mHalted)
        {
            if (mThrowOnHalt)
            {
                throw new SlowStreamException();
            }
            return -1;
        }

        try
        {
            return super.read(b);
        }
        catch (IOException e)
        {
            // Unlike the other read methods, this one passes a SlowStreamException through as it
            // is rather than wrapping it in a new one.
            if (e instanceof SlowStreamException)
            {
                throw e;
            }
            if (mHalted)
            {
                throw new SlowStreamException("Stream halted", e);
            }
            throw e;
        }
    }

    @Override
    public String toString()
    {
        return super.toString() + ", id: " + getId();
    }
}
