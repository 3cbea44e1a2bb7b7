package solrafen.frameworks.io.buffer;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

/**
 * Collects written bytes in heap buffers of mChunkSize. Writes always go to the last buffer in the
 * list. Buffers stay in write mode until getBufferList or getGatheredBuffers flips them.
 */
public class ByteBufferOutputStream extends OutputStream {
    /**
     * Default chunk size.
     */
    public static final int DEFAULT_BUFFER_SIZE = 8192;

    /**
     * Buffers list.
     */
    private List<ByteBuffer> mBuffers;
    /**
     * Chunk size.
     */
    private final int mChunkSize;
    /**
     * Allow byte buffer copy.
     */
    private final boolean mAllowByteBufferCopy;

    protected volatile boolean mClosed;

    public ByteBufferOutputStream() {
        this(DEFAULT_BUFFER_SIZE, false);
    }

    /**
     * Creates a stream that allocates buffers of the given chunk size.
     *
     * @param pChunkSize chunk size, default size if not positive
     * @param pAllowByteBufferCopy Boolean
     */
    public ByteBufferOutputStream(int pChunkSize, boolean pAllowByteBufferCopy) {
        // A zero or negative chunk size falls back to 8192.
        mChunkSize = pChunkSize > 0 ? pChunkSize : DEFAULT_BUFFER_SIZE;
        mAllowByteBufferCopy = pAllowByteBufferCopy;
        reset();
    }

    /**
     * Creates a stream writing into the given buffer.
     *
     * @param pBuffer ByteBuffer
     * @param pAllowByteBufferCopy Boolean
     */

    public ByteBufferOutputStream(ByteBuffer pBuffer, boolean pAllowByteBufferCopy) {
        if (pBuffer == null) {
            throw new IllegalArgumentException("Null buffer not allowed.");
        }
        // reset() is not called here, so the given buffer is the only one and receives the writes.
        // Its limit becomes the chunk size.
        mChunkSize = pBuffer.limit();
        mAllowByteBufferCopy = pAllowByteBufferCopy;
        initBuffers();
        write(pBuffer);
    }

    /**
     * @see java.io.OutputStream#close()
     */
    @Override
    public void close() {
        mClosed = true;
    }

    /**
     * @return a buffer list
     */
    public List<ByteBuffer> getBufferList() {
        // Hands over the current list and starts a fresh one, which also reopens a closed stream.
        // Each returned buffer is flipped to 0..written end.
        final List<ByteBuffer> result = mBuffers;
        reset();
        for (ByteBuffer buffer : result) {
            buffer.flip();
        }
        return result;
    }

    /**
     * @return a single ByteBuffer.
     */
    public ByteBuffer getGatheredBuffers() {
        ByteBuffer result;
        final List<ByteBuffer> lresult = mBuffers;
        reset();
        int count = 0;
        for (ByteBuffer buffer : lresult) {
            buffer.flip();
            count += buffer.remaining();
        }
        // A single buffer is returned without copying. Otherwise everything is copied into one
        // buffer, for example 8192 + 100 bytes into 8292.
        if (lresult.size() == 1) {
            result = lresult.get(0);
        } else {
            result = ByteBuffer.allocate(count);
            for (ByteBuffer buffer : lresult) {
                result.put(buffer);
            }
            result.flip();
        }
        return result;
    }

    /**
     * prepend buffer list in the beggining.
     *
     * @param lists
     *            List<ByteBuffer>.
     */
    public void prepend(List<ByteBuffer> lists) {
        // Setting position to limit makes the later flip expose each buffer's full 0..limit
        // content.
        for (ByteBuffer buffer : lists) {
            buffer.position(buffer.limit());
        }
        mBuffers.addAll(0, lists);
    }

    /**
     * append buffer list.
     *
     * @param lists
     *            List<ByteBuffer>.
     */
    public void append(List<ByteBuffer> lists) {
        for (ByteBuffer buffer : lists) {
            buffer.position(buffer.limit());
        }
        mBuffers.addAll(lists);
    }

    /**
     * Init buffers.
     */
    protected void initBuffers() {
        mBuffers = new LinkedList<ByteBuffer>();
    }

    /**
     * Reset output stream.
     */
    public void reset() {
        mClosed = false;
        initBuffers();
        grow();
    }

    /**
     * Write buffer into output stream.
     *
     * @param buffer
     *            .
     */
    public void write(ByteBuffer buffer) {
        mBuffers.add(buffer);
    }

    /**
     * Grow the byte buffer list by one chunk.
     *
     * @return ByteBuffer.
     */
    protected ByteBuffer grow() {
        final ByteBuffer buffer = ByteBuffer.allocate(mChunkSize);
        mBuffers.add(buffer);
        return buffer;
    }

    @Override
    public void write(int b) throws IOException {
        if (mClosed) {
            throw new EOFException("Stream closed.");
        }
        ByteBuffer buffer = mBuffers.get(mBuffers.size() - 1);
        if (buffer.remaining() < 1) {
            buffer = grow();
        }
        buffer.put((byte) b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (mClosed) {
            throw new EOFException("Stream closed.");
        }
        ByteBuffer buffer = mBuffers.get(mBuffers.size() - 1);
        // Fills what is left of the current buffer, then grows. With 100 bytes free and len 300,
        // it puts 100, allocates a chunk and puts 200.
        for (int remaining = buffer.remaining(); len > remaining; remaining = buffer.remaining()) {
            buffer.put(b, off, remaining);
            len -= remaining;
            off += remaining;
            buffer = grow();
        }
        buffer.put(b, off, len);
    }

    /**
     * @param buffer
     *            ByteBuffer.
     * @throws IOException
     *             if error.
     */
    public void writeBuffer(ByteBuffer buffer) throws IOException {
        // Buffers smaller than a chunk are copied only when copying is allowed. Otherwise a
        // slice is added at its limit, so the bytes are shared and the flip later exposes
        // position..limit.
        if ((buffer.remaining() < mChunkSize) && (mAllowByteBufferCopy == true)) {
            if (buffer.hasArray()) {
                write(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
            } else {
                final byte[] copy = new byte[buffer.remaining()];
                buffer.get(copy);
                write(copy);
            }
        } else {
            final ByteBuffer dup = buffer.slice();
            dup.position(dup.limit());
            mBuffers.add(dup);
        }
    }

    @Override
    public String toString() {
        return (getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()) + "buffers: " + mBuffers);
    }

    /**
     * This output stream has one buffer its size is given as output stream size.
     *
     */
    public static class FixedBufferOS extends ByteBufferOutputStream {

        /**
         * @param pBuffer
         *            BYteBuffer.
         */
        public FixedBufferOS(ByteBuffer pBuffer) {
            super(pBuffer, false);
        }

        @Override
        public void close() {
            // Only the first close flips the single buffer, so a second close cannot flip it
            // again.
            if (mClosed == true) {
                return;
            }
            super.close();
            getBufferList();
        }

        @Override
        public void reset() {
            // A no-op, so getBufferList keeps the same fixed buffer instead of allocating a new
            // list.
            ;// keeps the single fixed buffer.
        }

        @Override
        protected ByteBuffer grow() {
            // Writing past the fixed buffer throws. write(byte[]) stores the part that fits before
            // it throws.
            throw new IllegalStateException("Buffer overflow error.");
        }
    }
}
