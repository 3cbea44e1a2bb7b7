/*
 * Wraps one ByteBuffer as a poolable data buffer, with an atomic flag for in-use state and a
 * release that hands the object back to its pool. When built with an explicit position and limit,
 * that window is what clear, flip and the output stream's close restore, instead of the buffer's
 * full range. Reading goes through a duplicate of the buffer, while writing goes through a single
 * fixed buffer output stream over the same buffer, so writing past its limit throws instead of
 * allocating more space.
 */
package solrafen.frameworks.io.buffer;

import solrafen.frameworks.io.pool.BufferPool;
import solrafen.frameworks.io.pool.BufferPoolException;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class ByteBufferDataBuffer implements PoolableDataBuffer {

    private final ByteBuffer mByteBuffer;
    private volatile BufferPool mPool;
    /**
     * Starts false; markUsed and markUnused each flip it only from the opposite state and throw
     * otherwise, so a double mark or double unmark is detected.
     */
    private final AtomicBoolean mInUse = new AtomicBoolean();
    /**
     * mPosition - not null if restore needed, not syncronized.
     */
    private Integer mPosition;
    /**
     * mLimit - not null if restore needed, not syncronized.
     */
    private Integer mLimit;

    /**
     * The array is wrapped, not copied, and no pool is set, so release does nothing until
     * setBufferPool is called.
     */
    public ByteBufferDataBuffer(byte[] pBytes) {
        mByteBuffer = ByteBuffer.wrap(pBytes);
        mPool = null;
    }

    public ByteBufferDataBuffer(int pLength) {
        this(pLength, null);
    }

    public ByteBufferDataBuffer(int pLength, BufferPool pPool) {
        this(ByteBuffer.allocate(pLength), pPool);
    }

    public ByteBufferDataBuffer(ByteBuffer pByteBuffer, BufferPool pPool) {
        if (pByteBuffer == null) {
            throw new IllegalArgumentException("Null ByteBuffer not allowed.");
        }
        mByteBuffer = pByteBuffer;
        mPool = pPool;
    }

    public ByteBufferDataBuffer(ByteBuffer pByteBuffer) {
        this(pByteBuffer, null);
    }

    /**
     * The window is applied at once and remembered; for example position 4 and limit 10 give a
     * length of 6.
     */
    public ByteBufferDataBuffer(ByteBuffer pByteBuffer, int pPosition, int pLimit) {
        this(pByteBuffer);
        mPosition = Integer.valueOf(pPosition);
        mLimit = Integer.valueOf(pLimit);
        mByteBuffer.position(mPosition.intValue());
        mByteBuffer.limit(mLimit.intValue());
    }

    @Override
    public void setBufferPool(BufferPool pPool) {
        mPool = pPool;
    }

    @Override
    public BufferPool getBufferPool() {
        return mPool;
    }

    @Override
    public void release() throws BufferPoolException {
        // Without a pool, release has no effect; with one, the return happens while holding this
        // object's lock.
        if (mPool != null) {
            synchronized (this) {
                mPool.returnBuffer(this);
            }
        }
    }

    @Override
    public long getLength() {
        // Counts only the bytes between the current position and limit, so the result changes as
        // the buffer is read or written.
        return (mByteBuffer.limit() - mByteBuffer.position());
    }

    @Override
    public void markUnused() throws IllegalStateException {
        if (!mInUse.compareAndSet(true, false)) {
            throw new IllegalStateException("Buffer already released.");
        }
    }

    @Override
    public void markUsed() throws IllegalStateException {
        if (!mInUse.compareAndSet(false, true)) {
            throw new IllegalStateException("Buffer alreay in use.");
        }
    }

    @Override
    public void clear() {
        // The limit is set before the position because ByteBuffer.position rejects a value above
        // the current limit; the reverse order could throw when the old limit is below the window
        // start.
        if ((mPosition != null) && (mLimit != null)) {
            mByteBuffer.limit(mLimit);
            mByteBuffer.position(mPosition);
            return;
        }
        // Without a saved window this resets to position 0 and limit equal to capacity.
        mByteBuffer.clear();
    }

    @Override
    public void flip() {
        // The limit becomes the end of what was written, and the read start moves back to the
        // window start. For example, with window 4..10 and 3 bytes written, position 7 flips to
        // limit 7 and position 4, giving length 3.
        mByteBuffer.flip();
        if (mPosition != null) {
            mByteBuffer.position(mPosition);
        }
    }

    @Override
    public byte[] asByteArray() {
        // The bytes are copied from the current position, and the position is then restored, so
        // the buffer is not consumed.
        final byte[] result = new byte[(int) getLength()];
        final int pos = mByteBuffer.position();
        mByteBuffer.get(result);
        mByteBuffer.position(pos);
        return result;
    }

    @Override
    public ByteBuffer asByteBuffer() {
        // Returns the live buffer itself, so position or limit changes made by the caller also
        // change this data buffer.
        return mByteBuffer;
    }

    @Override
    public OutputStream openOutputStream() {
        return new ByteBufferOutputStream.FixedBufferOS(mByteBuffer) {
            @Override
            public void close() {
                // A second close returns early, so the buffer is not flipped again.
                if (mClosed == true) {
                    return;
                }
                super.close();
                // The superclass close flips the buffer to position 0; this moves the start back
                // to the window so the written bytes read from the window start.
                if ((mPosition != null) && (mLimit != null)) {
                    mByteBuffer.position(mPosition);
                }
            }
        };
    }

    @Override
    public InputStream openInputStream() {
        // The duplicate shares content but has its own position, so reading the stream leaves this
        // buffer's position and limit unchanged.
        return new ByteBufferInputStream(Arrays.asList(new ByteBuffer[] { mByteBuffer.duplicate() }));
    }

    @Override
    public String toString() {
        return (this.getClass().getSimpleName() + " - position: " + mByteBuffer.position() + ", limit: "
                + mByteBuffer.limit() + ", capacity: " + mByteBuffer.capacity() + ", hash: "
                + System.identityHashCode(mByteBuffer) + ", id: " + System.identityHashCode(asByteBuffer()));
    }
}
