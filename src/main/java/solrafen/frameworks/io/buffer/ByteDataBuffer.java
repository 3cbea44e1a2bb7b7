package solrafen.frameworks.io.buffer;

import solrafen.frameworks.io.pool.BufferPool;
import solrafen.frameworks.io.pool.BufferPoolException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wraps a byte array. mOffset is the write cursor while writing and the read start after flip;
 * mLength is the end. Only one stream may be open at a time.
 */
@Deprecated
public class ByteDataBuffer implements PoolableDataBuffer {

    private BufferPool mPool;
    private byte[] mBytes;
    private int mOffset;

    private final AtomicBoolean mInUse = new AtomicBoolean();

    private volatile int mLength;

    private volatile boolean mOpenRead;
    private volatile boolean mOpenWrite;

    /**
     * Constructor.
     *
     * @param pCapacity
     *            of the buffer.
     * @param pPool
     *            buffer pool.
     */
    public ByteDataBuffer(int pCapacity, BufferPool pPool) {
        this(new byte[pCapacity], 0, pCapacity, pPool);
    }

    /**
     * Constructor.
     *
     * @param pCapacity
     *            of the buffer.
     */
    public ByteDataBuffer(int pCapacity) {
        this(new byte[pCapacity]);
    }

    /**
     * Constructor.
     *
     * @param pBytes
     *            wrapped byte array.
     */
    public ByteDataBuffer(byte[] pBytes) {
        this(pBytes, 0, pBytes.length);
    }

    /**
     * @param pBytes
     *            wrapped byte array.
     * @param pOffset
     *            of buffer.
     * @param pLength
     *            of the buffer.
     */
    public ByteDataBuffer(byte[] pBytes, int pOffset, int pLength) {
        this(pBytes, pOffset, pLength, null);
    }

    /**
     * Offset and length are not checked against the array's size.
     */
    private ByteDataBuffer(byte[] pBytes, int pOffset, int pLength, BufferPool pPool) {
        if (pBytes == null) {
            throw new IllegalArgumentException("Null byte array not allowed.");
        }
        if (pLength < 0) {
            throw new IllegalArgumentException("Negative length not allowed.");
        }

        mBytes = pBytes;
        mOffset = pOffset;
        mLength = pLength;
        mPool = pPool;
    }

    @Override
    public BufferPool getBufferPool() {
        return mPool;
    }

    @Override
    public void setBufferPool(BufferPool pPool) {
        mPool = pPool;
    }

    @Override
    public void release() throws BufferPoolException {
        if (mPool != null) {
            synchronized (this) {
                mPool.returnBuffer(this);
            }
        }
    }

    @Override
    public void markUnused() throws IllegalStateException {
        if (!mInUse.compareAndSet(true, false)) {
            throw new IllegalStateException("Buffer alreay already release.");
        }
    }

    @Override
    public void markUsed() throws IllegalStateException {
        if (!mInUse.compareAndSet(false, true)) {
            throw new IllegalStateException("Buffer alreay in used.");
        }
    }

    @Override
    public void clear() {
        // Makes the whole array writable from index 0 and clears both open flags.
        mOffset = 0;
        mLength = mBytes.length;
        mOpenRead = false;
        mOpenWrite = false;
    }

    @Override
    public void flip() {
        // The write cursor becomes the end and reading starts at 0. After writing 10 bytes,
        // mLength is 10 and getLength() is 10.
        mLength = mOffset;
        mOffset = 0;
        mOpenRead = false;
        mOpenWrite = false;
    }

    public long getCapacity() {
        return (mBytes.length);
    }

    @Override
    public long getLength() {
        // While writing with mLength at capacity, this is the space left. A 64-byte array with 10
        // bytes written gives 54.
        return (mLength - mOffset);
    }

    @Override
    public byte[] asByteArray() {
        // Returns the backing array itself when the range covers all of it, so the caller then
        // shares it. Any other range is copied.
        return ((mOffset == 0) && (mLength == mBytes.length)) ? mBytes : copyOf(mBytes, mOffset, (int) getLength());
    }

    @Override
    public ByteBuffer asByteBuffer() {
        // Wraps without copying, starting at mOffset. Growth while writing replaces mBytes, so
        // earlier wrappers keep the old array.
        return ByteBuffer.wrap(mBytes, mOffset, (int) getLength());
    }

    @Override
    public OutputStream openOutputStream() {
        // Either stream blocks opening another until it is closed, or until clear() or flip()
        // resets the flags.
        if (mOpenRead || mOpenWrite) {
            throw new IllegalStateException();
        }
        mOpenWrite = true;
        return new ByteArrayOutputStream();
    }

    @Override
    public InputStream openInputStream() {
        if (mOpenRead || mOpenWrite) {
            throw new IllegalStateException();
        }
        mOpenRead = true;
        // Closing only clears the read flag. The range is fixed when the stream is opened.
        return new ByteArrayInputStream(mBytes, mOffset, (int) getLength()) {
            @Override
            public void close() {
                mOpenRead = false;
            }
        };
    }

    @Override
    public String toString() {
        if (mBytes == null) {
            return (getClass().getSimpleName() + " - closed.");
        }
        return (getClass().getSimpleName() + " - bytes: " + mBytes.length + ", offset: " + mOffset + ", curr-length: "
                + getLength());
    }

    /**
     * Copies a range of the specified array into a new array.
     *
     * @param pOriginal
     *            the array to be copied
     * @param pOffset
     *            the index to start copy.
     * @param pLength
     *            the number of bytes to copy
     * @return a new array holding the copied range
     */
    private static byte[] copyOf(byte[] pOriginal, int pOffset, int pLength) {
        byte[] result = new byte[pLength];
        System.arraycopy(pOriginal, pOffset, result, 0, pLength);
        return (result);
    }

    /**
     * Copies the specified array, truncating or padding with zeros (if necessary) so the copy has the specified length.
     *
     * @param original
     *            the array to be copied
     * @param newLength
     *            the length of the copy to be returned
     * @return a copy of the original array, truncated or padded with zeros to obtain the specified length
     */
    private static byte[] copyOf(byte[] original, int newLength) {
        // Pads with zeros when newLength is larger, and truncates when it is smaller.
        byte[] copy = new byte[newLength];
        System.arraycopy(original, 0, copy, 0, Math.min(original.length, newLength));
        return copy;
    }

    /**
     * Output stream writing into the enclosing buffer's byte array, growing it when needed.
     */
    class ByteArrayOutputStream extends OutputStream {

        @Override
        public synchronized void write(int b) {
            // Grows to double the size or to what is needed, whichever is larger. An 8-byte array
            // that is full grows to 16.
            int newcount = mOffset + 1;
            if (newcount > mBytes.length) {
                mBytes = copyOf(mBytes, Math.max(mBytes.length << 1, newcount));
            }
            mBytes[mOffset] = (byte) b;
            mOffset = newcount;
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) {
            // The last test catches int overflow of off + len.
            if ((off < 0) || (off > b.length) || (len < 0) || ((off + len) > b.length) || ((off + len) < 0)) {
                throw new IndexOutOfBoundsException();
            } else if (len == 0) {
                return;
            }
            int newcount = mOffset + len;
            if (newcount > mBytes.length) {
                // Writing 20 bytes at offset 4 into 8 bytes needs 24, which is more than 16, so
                // the array becomes 24.
                mBytes = copyOf(mBytes, Math.max(mBytes.length << 1, newcount));
            }
            System.arraycopy(b, off, mBytes, mOffset, len);
            mOffset = newcount;
        }

        public synchronized void writeTo(OutputStream out) throws IOException {
            // Writes everything from index 0 up to the cursor, including bytes that were there
            // before this stream was opened.
            out.write(mBytes, 0, mOffset);
        }

        public synchronized void reset() {
            mOffset = 0;
        }

        public synchronized int size() {
            return (mOffset);
        }

        @Override
        public synchronized String toString() {
            return (new String(mBytes, 0, mOffset));
        }

        public synchronized String toString(String charsetName) throws UnsupportedEncodingException {
            return (new String(mBytes, 0, mOffset, charsetName));
        }

        @Override
        public synchronized void close() {

            // Only the first close flips the buffer. Later closes leave the offsets alone.
            final boolean closed = !mOpenWrite;
            mOpenWrite = false;

            if (!closed) {
                flip();
            }
        }
    }
}
