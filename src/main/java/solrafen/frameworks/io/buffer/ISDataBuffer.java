/*
 * Presents a caller-supplied input stream and a declared size as a DataBuffer that can only be
 * read as a stream. The size is returned as given and is never checked against the stream.
 * release, clear and flip do nothing, and array, buffer and output stream access throw
 * UnsupportedOperationException.
 */
package solrafen.frameworks.io.buffer;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Input stream - data buffer .
 *
 */
public class ISDataBuffer implements DataBuffer {

    /**
     * input stream.
     */
    private final InputStream mInputStream;
    /**
     * mSize of the stream.
     */
    private final long mSize;

    /**
     * Constructor.
     *
     * @param pInputStream .
     * @param pSize .
     */
    public ISDataBuffer(InputStream pInputStream, long pSize) {
        mInputStream = pInputStream;
        mSize = pSize;
    }

    @Override
    public void release() {
        ;
    }

    @Override
    public long getLength() {
        return mSize;
    }

    @Override
    public byte[] asByteArray() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ByteBuffer asByteBuffer() {
        throw new UnsupportedOperationException();
    }

    @Override
    public OutputStream openOutputStream() {
        throw new UnsupportedOperationException();
    }

    @Override
    public InputStream openInputStream() {
        // Each call returns the same stream object, so bytes read through one call are gone for
        // every later caller.
        return mInputStream;
    }

    @Override
    public void clear() {
        ;
    }

    @Override
    public void flip() {
        ;
    }

    @Override
    public String toString() {
        return (this.getClass().getSimpleName() + " - length: " + getLength() + ", input-stream: " + mInputStream);
    }
}
