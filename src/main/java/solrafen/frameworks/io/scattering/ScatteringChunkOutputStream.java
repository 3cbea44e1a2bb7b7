package solrafen.frameworks.io.scattering;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Helps to provide an output stream that writes data into source part chunks.
 *
 */
public class ScatteringChunkOutputStream extends OutputStream
{
    private final ChunkWriter mChunkWriter;
    private volatile Chunk mCurrentChunk;
    private volatile ByteBuffer mCurrent;
    protected volatile boolean mClosed;
    
    
    /**
     * Opens the first chunk right away. The constructor throws EOFException if the writer has no
     * chunk left.
     */
    public ScatteringChunkOutputStream(final ChunkWriter pWriter)
    throws IOException
    {
        mChunkWriter = pWriter;
        reset();
    }
    
    @Override
    public void close()
    {
        // Closing completes the current chunk only if it is full. A partly written chunk is never
        // marked transferred.
        mClosed = true;
        checkCurrentFinished();
    }
    
    private boolean isClosed()
    {
        // The stream is closed if either this stream or its writer is closed.
        return mClosed || mChunkWriter.isClosed();
    }

    public void reset() throws IOException
    {
        mClosed = false;
        mChunkWriter.reset();
        mCurrent = next();
    }

    /**
     * Running out of chunks ends the stream with EOFException.
     */
    protected ByteBuffer next() throws IOException
    {
        ByteBuffer result = null;
        mCurrentChunk = mChunkWriter.getNext();
        if(mCurrentChunk != null)
        {
            result = mCurrentChunk.openBuffer();
        }
        if(result == null)
        {
            throw new EOFException("No buffer available.");
        }
        return result;
    }
    
    protected ByteBuffer getCurrent() throws IOException
    {
        // Every put is followed by checkCurrentFinished, which clears a full buffer. So a full
        // mCurrent is never left behind.
        if(mCurrent != null && mCurrent.remaining() == 0)
        {
            throw new IllegalStateException("Should not happen - remaining == 0");
        }
        if(mCurrent == null)
        {
            mCurrent = next();
        }
        return mCurrent;
    }

    protected void checkCurrentFinished()
    {
        // A chunk becomes transferred exactly when its window is full. The next write opens the
        // following chunk.
        if(mCurrent != null && mCurrent.remaining() == 0)
        {
            mCurrentChunk.transferred();
            mCurrent = null;
        }
    }
    
    /**
     * {@inheritDoc}
     * Writes the contents to the current buffer. If the buffer is full
     * a next one is acquired and assigned with the current OutputStream instance.
     * 
     * @throws IOException Is thrown when an error occurs during borrowing of internal
     *         buffers.
     */
    @Override
    public void write(final int b) throws IOException
    {
        if(isClosed())
        {
            throw new EOFException("Stream closed.");
        }
        final ByteBuffer buffer = getCurrent();
        if(buffer == null)
        {
            throw new IOException("No buffer to write a byte to.");
        }
        buffer.put((byte) b);
        checkCurrentFinished();
    }

    /**
     * {@inheritDoc}
     * Writes the contents to the current buffer. If the buffer is full
     * a next one is acquired and assigned with the current OutputStream instance.
     * 
     * @throws IOException Is thrown when an error occurs during borrowing of internal
     *         buffers.
     */
    @Override
    public void write(final byte[] b, int off, int len) throws IOException
    {
        if(isClosed())
        {
            throw new EOFException("Stream closed.");
        }
        ByteBuffer buffer = getCurrent();
        if(buffer == null)
        {
            throw new IOException("No buffer to write to.");
        }
        int remaining = buffer.remaining();
        // The strict comparison lets an exact fill finish with the final put below. For example,
        // with 100 bytes remaining and len 250, 100 bytes go to this chunk and 150 to the next.
        while(len > remaining)
        {
            buffer.put(b, off, remaining);
            checkCurrentFinished();
            len -= remaining; 
            off += remaining;
            buffer = getCurrent();
            if(buffer == null)
            {
                throw new IOException("No more buffer to write to.");
            }
            remaining = buffer.remaining();
        }
        
        buffer.put(b, off, len);
        checkCurrentFinished();
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()) + "writer: " + mChunkWriter;
    }
}
