/*
 * Reads a list of ByteBuffers as one continuous stream, taking each buffer's bytes from its
 * position to its limit. An index, mCurrent, names the buffer being read, and getBuffer moves it
 * past exhausted buffers under a lock on the list, returning null once all are used. Each read,
 * skip or copy step takes bytes from one buffer only, so callers loop for more. reposition, mark
 * and reset move both that index and the buffers' own positions.
 */
package solrafen.frameworks.io.buffer;

import solrafen.frameworks.io.PositionableInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ByteBufferInputStream extends InputStream implements PositionableInputStream {
    private Mark mMark;
    /**
     * A new list holding the same buffer objects: changes to the caller's list are not seen, but
     * reading advances the shared buffers' positions.
     */
    private final List<ByteBuffer> mBuffers;
    private volatile int mCurrent;

    public ByteBufferInputStream(List<ByteBuffer> pBuffers) {
        mBuffers = new ArrayList<ByteBuffer>(pBuffers.size());
        mBuffers.addAll(pBuffers);
    }

    @Override
    public void close() throws IOException {
        super.close();
        // Emptying the list makes every later read return -1 and every skip return 0.
        mBuffers.clear();
        mMark = null;
    }

    @Override
    public int read() {
        final ByteBuffer buffer = getBuffer();
        if (buffer == null) {
            return -1;
        }
        // The mask maps the byte to 0..255, so a 0xff byte is returned as 255 rather than the
        // end-of-stream value -1.
        return ((buffer.get() & 0xff));
    }

    @Override
    public int read(byte[] b, int off, int len) {
        // A zero-length request returns 0 even at the end of the stream.
        if (len == 0) {
            return 0;
        }
        final ByteBuffer buffer = getBuffer();
        if (buffer == null) {
            return -1;
        }

        final int remaining = buffer.remaining();
        // Reads only from the current buffer; for example, asking for 100 bytes with 30 remaining
        // returns 30, and the next call moves on to the next buffer.
        if (len > remaining) {
            buffer.get(b, off, remaining);
            return remaining;
        }
        buffer.get(b, off, len);
        return len;
    }

    /**
     * Skips only within the current buffer and returns 0 once every buffer is exhausted.
     */
    @Override
    public long skip(long len) {
        if (len == 0) {
            return 0;
        }
        final ByteBuffer buffer = getBuffer();
        if (buffer == null) {
            return 0;
        }
        final int remaining = buffer.remaining();
        if (len > remaining) {
            buffer.position(buffer.position() + buffer.remaining());
            return remaining;
        }
        // The cast cannot overflow because len is at most remaining here.
        buffer.position(buffer.position() + (int) len);
        return len;
    }

    /**
     * Read buffer of specific length.
     *
     * @param length
     *            of the buffer.
     * @return ByteBuffer.
     * @throws IOException
     *             .
     */
    public ByteBuffer readBuffer(int length) throws IOException {
        if (length == 0) {
            return ByteBuffer.allocate(0);
        }

        final ByteBuffer buffer = getBuffer();
        if (buffer == null) {
            throw new EOFException("No buffer available");
        }
        // On an exact size match the stored buffer itself is returned, not a copy, and the index
        // moves past it while its position is left unchanged.
        if (buffer.remaining() == length) {
            ++mCurrent;
            return buffer;
        }
        // Otherwise bytes are gathered through repeated reads. For example, length 10 with 4 and 8
        // bytes remaining takes 4 and then 6, leaving 2 in the second buffer. The result keeps
        // position 0, since writing into its array does not move it.
        final ByteBuffer result = ByteBuffer.allocate(length);
        for (int start = 0; start < length;) {
            final int bytesRead = read(result.array(), start, length - start);
            if (bytesRead < 0) {
                // Running out before length bytes throws, and the bytes already copied stay
                // consumed.
                throw new EOFException("End of stream after " + start + " of " + length + " bytes");
            }
            start += bytesRead;
        }
        return result;
    }

    /**
     * Retrieve first not empty buffer.
     *
     * @return ByteBuffer.
     */
    private ByteBuffer getBuffer() {
        synchronized (mBuffers) {
            while (mCurrent < mBuffers.size()) {
                final ByteBuffer buffer = mBuffers.get(mCurrent);
                if (buffer.hasRemaining()) {
                    return buffer;
                }
                // An exhausted buffer is passed over for good; only reposition or reset moves the
                // index back.
                ++mCurrent;
            }
        }
        return null;
    }

    @Override
    public synchronized int available() throws IOException {
        int result = 0;
        // Works on a local copy of the index, so counting does not move the stream.
        int curr = mCurrent;
        synchronized (mBuffers) {
            while (curr < mBuffers.size()) {
                final ByteBuffer buffer = mBuffers.get(curr);
                result += buffer.remaining();
                ++curr;
            }
        }
        return result;
    }

    @Override
    public void reposition(long pPosition) throws IOException {
        if (pPosition < 0) {
            throw new IOException("Invalid new position [" + pPosition + "]");
        }
        synchronized (mBuffers) {
            // Every buffer is rewound to index 0, so positions count from the start of each
            // buffer, not from the position it had when the stream was built.
            mCurrent = 0;
            for (int i = 0; i < mBuffers.size(); i++) {
                // set buffer position to ZERO.
                final ByteBuffer buf = mBuffers.get(i);
                buf.position(0);
            }

            long count = 0;
            for (int i = 0; i < mBuffers.size(); i++) {
                final ByteBuffer buf = mBuffers.get(i);
                final int remaining = buf.remaining();
                // Using >= keeps a target at the exact end of a buffer in that buffer. With
                // buffers of 4 and 6 bytes, target 4 gives buffer 0 at position 4, which getBuffer
                // then skips, and target 7 gives buffer 1 at position 3.
                if (count + remaining >= pPosition) {
                    // found buffer
                    mCurrent = i;
                    buf.position((int) (pPosition - count));
                    return;
                }
                count += remaining;
                // Earlier buffers are set to their limit, so reading resumes only at the found
                // buffer.
                buf.position(buf.limit());
            }
            throw new IOException("New position [" + pPosition + "] after end of stream [" + count + "]");
        }
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public void mark(int readlimit) {
        synchronized (mBuffers) {
            // readlimit is ignored; the mark holds as long as the buffers keep their own marks.
            mMark = new Mark();
        }
    }

    @Override
    public void reset() throws IOException {
        if (mMark == null) {
            throw new IOException("Resetting to invalid mark");
        }
        synchronized (mBuffers) {
            mMark.reset();
        }
    }

    /**
     * Mark.
     *
     */
    private class Mark {

        private final int mMarkCurrent;

        Mark() {
            // Stores the index and sets each buffer's mark at its current position.
            mMarkCurrent = mCurrent;
            for (int i = 0; i < mBuffers.size(); i++) {
                final ByteBuffer buf = mBuffers.get(i);
                buf.mark();
            }
        }

        void reset() {
            mCurrent = mMarkCurrent;
            for (int i = 0; i < mBuffers.size(); i++) {
                final ByteBuffer buf = mBuffers.get(i);
                // ByteBuffer.reset throws InvalidMarkException for a buffer whose mark was
                // discarded, which happens when reposition moves its position below that mark.
                buf.reset();
            }
        }
    }
}
