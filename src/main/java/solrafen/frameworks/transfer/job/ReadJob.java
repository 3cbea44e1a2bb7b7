/*
 * Reads a source byte range into a DataBuffer, which is either handed in when the job is built or
 * borrowed from a BufferPool during initializeTransfer. Without a pool, allocation blocks until
 * another thread supplies a buffer through setDataBuffer; a lock and a condition coordinate the
 * two threads. The buffer is cleared before a retry and released with the job's resources.
 * assertReadComplete checks its length against the source length, and subclasses write into it
 * through openStream.
 */
package solrafen.frameworks.transfer.job;

import solrafen.frameworks.io.buffer.DataBuffer;
import solrafen.frameworks.io.pool.BufferPool;
import solrafen.frameworks.io.pool.BufferPoolException;

import java.io.OutputStream;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ReadJob<V> extends BaseReadJob<V> {
    private static final Logger sLog = LoggerFactory.getLogger(ReadJob.class);

    /**
     * Volatile because setDataBuffer may run on another thread than the one blocked in
     * allocateDataBuffer; null until a buffer is supplied or borrowed, and again after a
     * successful release.
     */
    private volatile DataBuffer mDataBuffer;
    /**
     * Null only for the buffer-given constructor, and that null is what makes allocateDataBuffer
     * wait for setDataBuffer instead of borrowing.
     */
    private final BufferPool mBufferPool;

    private final Lock mBufferLock = new ReentrantLock();
    private final Condition mNoBuffer = mBufferLock.newCondition();
    /**
     * Read by the wait condition passed to borrowBuffer; setting it false turns that condition
     * false, just as cancellation does.
     */
    private volatile boolean mWaitForBuffer = true;

    protected ReadJob(
            DataBuffer pDataBuffer,
            long pSrcBlock,
            long pSrcOffset,
            long pLength) {
        super(pSrcBlock, pSrcOffset, pLength);

        mBufferPool = null;
        mDataBuffer = pDataBuffer;
    }

    protected ReadJob(
            BufferPool pBufferPool,
            long pSrcBlock,
            long pSrcOffset,
            long pLength) {
        super(pSrcBlock, pSrcOffset, pLength);

        if (pBufferPool == null)
            throw new IllegalArgumentException("Null buffer pool not allowed.");

        mBufferPool = pBufferPool;
        mDataBuffer = null;
    }

    public DataBuffer getDataBuffer() {
        return mDataBuffer;
    }

    public void setWaitForBuffer(boolean pWait) {
        mWaitForBuffer = pWait;
    }

    public boolean isWaitForBuffer() {
        return mWaitForBuffer;
    }

    public void setDataBuffer(DataBuffer pDataBuffer) {
        mDataBuffer = pDataBuffer;

        // The field is written before the lock is taken, so a waiter that rechecks under the lock
        // either sees the buffer or is already awaiting when the signal arrives.
        mBufferLock.lock();
        try {
            mNoBuffer.signal();
        } finally {
            mBufferLock.unlock();
        }
    }

    public void allocateDataBuffer() throws BufferPoolException {
        if (mDataBuffer != null)
            return;
        if (mBufferPool == null) {
            // No pool: wait for a buffer to be handed over via setDataBuffer.
            mBufferLock.lock();
            try {
                // Rechecked under the lock because setDataBuffer may have stored a buffer between
                // the unlocked check and taking the lock.
                if (mDataBuffer != null)
                    return;

                try {
                    // Loops on spurious wake-ups. An interrupt ends the wait with an error.
                    while (mDataBuffer == null)
                        mNoBuffer.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new BufferPoolException("Interrupted while waiting for a buffer", e);
                }
            } finally {
                mBufferLock.unlock();
            }
            return;
        }

        // Otherwise, obtain a fresh one from the buffer pool.
        mDataBuffer = mBufferPool.borrowBuffer(
                mLength,
                new BufferPool.WaitCondition() {
                    @Override
                    public boolean waitForBuffer() {
                        // The condition the pool evaluates is true only while the job is not
                        // cancelled and waiting has not been switched off.
                        return !isCancelled() && mWaitForBuffer;
                    }
                });
    }

    @Override
    protected void releaseResources() {
        super.releaseResources();

        internalReleaseBuffer();
    }

    private void internalReleaseBuffer() {
        try {
            // Failures are logged rather than thrown, so releaseResources still completes; the
            // field is nulled only after release succeeds, so the warning still names the buffer.
            releaseDataBuffer();
        } catch (BufferPoolException pEx) {
            sLog.warn("Error releasing buffer <" + mDataBuffer + "> : "
                    + pEx);
        }
    }

    public synchronized void releaseDataBuffer() throws BufferPoolException {
        if (mDataBuffer != null)
            mDataBuffer.release();

        mDataBuffer = null;
    }

    protected OutputStream openStream() {
        // Needs a non-null buffer, so it must follow allocateDataBuffer; the stream is also kept
        // in the inherited mOs field.
        mOs = mDataBuffer.openOutputStream();
        return mOs;
    }

    @Override
    protected void initializeTransfer() throws Exception {
        super.initializeTransfer();

        allocateDataBuffer();
    }

    @Override
    protected void willRetry() {
        // Clears whatever bytes a failed attempt left in the buffer before the read is retried.
        super.willRetry();

        if (mDataBuffer != null)
            mDataBuffer.clear();
    }

    protected void assertReadComplete() throws IncompleteRead {
        if (mDataBuffer == null)
            return;

        // For example, a source length of 4096 with 4000 bytes in the buffer throws IncompleteRead
        // reporting both counts and the limit; a job with no buffer passes silently.
        if (mDataBuffer.getLength() != getSrcLength())
            throw new IncompleteRead("Read incomplete, "
                    + "expected bytes : " + getSrcLength()
                    + ", but actual bytes: " + mDataBuffer.getLength()
                    + ", limit: " + mDataBuffer.asByteBuffer().limit());
    }

    protected abstract void runImpl() throws Throwable;

    @Override
    protected void toStringImpl(StringBuffer pBuf) {
        super.toStringImpl(pBuf);

        pBuf.append(", buf: " + mDataBuffer);
    }

    public abstract V getResult();
}
