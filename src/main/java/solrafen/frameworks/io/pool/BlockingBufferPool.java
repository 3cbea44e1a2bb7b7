package solrafen.frameworks.io.pool;

import solrafen.frameworks.io.buffer.DataBuffer;
import solrafen.frameworks.io.buffer.PoolableDataBuffer;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BufferPool that limits the number of buffers taken from the underlying system buffer pool to a maximum and
 * blocks callers asking for a buffer when none is available. Small requests are served by the system pool's small
 * buffers pool first. Borrowing returns null once this pool or the underlying pool is closed, or when the wait
 * condition says to stop waiting.
 * 
 * This class is thread-safe and can be shared by multiple threads.
 * 
 */
public class BlockingBufferPool implements BufferPool
{
    private static final Logger sLog = LoggerFactory.getLogger(BlockingBufferPool.class);

    /**
     * Maximum number of buffers to allow
     */
    private volatile int mMaxActiveBuffers;

    /**
     * Set to true when the pool is closed from outside
     */
    private volatile boolean mClosed;

    /**
     * Underlying system buffer pool
     */
    private final SystemBufferPool mPool;

    /**
     * Number of buffers currently borrowed from the underlying pool, guarded by mWaitLock
     */
    private volatile int mCount;

    private final ReentrantLock mWaitLock;

    /**
     * Signalled when a buffer is given back to the underlying pool
     */
    private final Condition mExhausted;

    /**
     * pMaxActiveBuffers limits only buffers taken from pPool itself; buffers served by the
     * small-buffers pool are not counted.
     */
    public BlockingBufferPool(int pMaxActiveBuffers, SystemBufferPool pPool)
    {
        super();
        mMaxActiveBuffers = pMaxActiveBuffers;
        mPool = pPool;
        mCount = 0;
        mWaitLock = new ReentrantLock(true); // use fair blocking
        mExhausted = mWaitLock.newCondition();
    }

    @Override
    public int getMaxActive()
    {
        // Reports the underlying pool's maximum, not mMaxActiveBuffers.
        return mPool.getMaxActive();
    }

    SystemBufferPool getSystemBufferPool()
    {
        return mPool;
    }

    @Override
    public DataBuffer borrowBuffer(long pSize) throws BufferPoolException
    {
        return borrowBuffer(pSize, null);
    }

    /**
     * @param pSize
     * @param pCond wait condition that may be used to stop waiting on the pool if the client already closed
     * @return a buffer or null if the pool returns a null due to closeness, or if the "wait for buffer" condition
     *         allows the caller to stop waiting
     */
    @Override
    public DataBuffer borrowBuffer(long pSize, WaitCondition pCond) throws BufferPoolException
    {
        // A non-null result from the small-buffers pool bypasses the limit and mCount entirely.
        // Null falls through to the limited path.
        DataBuffer sm = mPool.getSmallBuffersPool().borrowBuffer(pSize, pCond);
        if (sm != null) {
            return sm;
        }
        mWaitLock.lock();
        try {
            if (sLog.isTraceEnabled()) {
                sLog.trace("Borrow buffers: " + mCount + ", max: " + mMaxActiveBuffers);
            }
            // Re-checked after every wake-up, because a signal can be taken by another thread or
            // the wait can end through an interrupt. Close and pCond are checked before each wait.
            while (mCount >= mMaxActiveBuffers) {
                if (isClosed() || pCond != null && !pCond.waitForBuffer()) {
                    return null;
                }
                // An interrupt does not end the wait; the loop goes on waiting.
                try {
                    mExhausted.await();
                }
                catch (InterruptedException ie) {
                    // swallow
                    if (sLog.isTraceEnabled()) {
                        sLog.trace("wait was interrupted");
                    }
                }
            }
            // The slot is reserved under the lock before the real borrow, so concurrent callers
            // cannot exceed mMaxActiveBuffers.
            mCount += 1;
        } finally {
            mWaitLock.unlock();
        }
        if (isClosed()) {
            return null;
        }
        try {
            DataBuffer result = mPool.borrowBuffer(pSize, pCond);
            if (result == null) {
                // nothing was taken, so the reserved slot is released
                mWaitLock.lock();
                try {
                    mCount -= 1;
                    mExhausted.signal();
                } finally {
                    mWaitLock.unlock();
                }
                return null;
            }
            // The back reference routes the buffer's return through this pool, which releases the
            // slot.
            if (result instanceof PoolableDataBuffer) {
                // associate with the pool by back referencing
                ((PoolableDataBuffer) result).setBufferPool(this);
            }
            return result;
        } catch (BufferPoolException e) {
            // give it back
            mWaitLock.lock();
            try {
                // The borrow failed, so the reserved slot is released and one waiter woken before
                // rethrowing.
                mCount -= 1;
                mExhausted.signal();
            } finally {
                mWaitLock.unlock();
            }
            throw e;
        }
    }

    @Override
    public void returnBuffer(DataBuffer pBorrowed) throws BufferPoolException
    {
        // Small buffers never incremented mCount, so the method must return before decrementing
        // it.
        if (mPool.getSmallBuffersPool().returnBuffer(pBorrowed)) {
            return;
        }
        // If this throws, mCount is not decremented.
        mPool.returnBuffer(pBorrowed);
        mWaitLock.lock();
        try {
            mCount -= 1;
            mExhausted.signal();
        } finally {
            mWaitLock.unlock();
        }
        if (sLog.isTraceEnabled()) {
            sLog.trace("return buffers: " + mCount + ", max: " + mMaxActiveBuffers);
        }
    }

    @Override
    public void close()
    {
        // All waiting threads are woken so they notice the close.
        mClosed = true;
        mWaitLock.lock();
        try {
            mExhausted.signalAll();
        } finally {
            mWaitLock.unlock();
        }
        // further borrowBuffer calls on the main pool return null
    }

    @Override
    public boolean isClosed()
    {
        return mClosed || mPool.isClosed();
    }


    @Override
    public int getBufferMaxCapacity()
    {
        return mPool.getBufferMaxCapacity();
    }
}
