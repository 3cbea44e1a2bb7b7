package solrafen.frameworks.io.buffer;

import solrafen.frameworks.io.pool.BufferPoolException;
import solrafen.frameworks.plugin.InterfaceAudience;
import solrafen.frameworks.plugin.InterfaceStability;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Buffers alternate modes: clear() prepares for writing and flip() for reading. What getLength()
 * reports depends on the current mode, for example space left while writing and data left after
 * flip.
 */
@InterfaceAudience.Public
@InterfaceStability.Stable
public interface DataBuffer {

    /**
     * Release buffer - returns buffer back to its pool.
     *
     * @throws BufferPoolException
     *             .
     */
    public void release() throws BufferPoolException;

    /**
     * @return length of the data buffer.
     */
    public long getLength();

    /**
     * Prepare buffer for writing.
     */
    public void clear();

    /**
     * Prepare buffer for reading.
     */
    public void flip();

    /**
     * @return byte array.
     */
    public byte[] asByteArray();

    /**
     * @return byte buffer.
     */
    public ByteBuffer asByteBuffer();

    /**
     * @return output stream.
     */
    public OutputStream openOutputStream();

    /**
     * @return input stream.
     */
    public InputStream openInputStream();

    /**
     * @return string representation of the buffer.
     */
    @Override
    public String toString();
}
