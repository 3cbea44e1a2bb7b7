/*
 * Forwards every BufferPool call to the wrapped pool. The one change is that each
 * PoolableDataBuffer it lends is given this adapter as its pool instead of the inner one. Returns,
 * close and the capacity queries go straight to the wrapped pool.
 */
package solrafen.frameworks.io.pool;

import solrafen.frameworks.io.buffer.DataBuffer;
import solrafen.frameworks.io.buffer.PoolableDataBuffer;

/**
 * Wraps another {@link BufferPool}
 *
 */
public class BufferPoolAdapter implements BufferPool
{

    private final BufferPool mPool;

    public BufferPoolAdapter(BufferPool pPool)
    {
        super();
        mPool = pPool;
    }

    public BufferPool getAdaptedPool()
    {
        return mPool;
    }

    @Override
    public int getBufferMaxCapacity()
    {
        return mPool.getBufferMaxCapacity();
    }

    @Override
    public int getMaxActive()
    {
        return mPool.getMaxActive();
    }

    @Override
    public DataBuffer borrowBuffer(long pSize) throws BufferPoolException
    {
        // The null wait condition is passed through, so the inner pool gets no condition to stop
        // its wait.
        return borrowBuffer(pSize, null);
    }

    @Override
    public DataBuffer borrowBuffer(long pSize, WaitCondition pCond) throws BufferPoolException
    {
        // A null result, such as one from a closed pool, is returned unchanged because instanceof
        // is false for null.
        DataBuffer result = mPool.borrowBuffer(pSize, pCond);
        if (result instanceof PoolableDataBuffer) {
            // associate with the pool by back referencing
            ((PoolableDataBuffer) result).setBufferPool(this);
        }
        return result;
    }

    @Override
    public void returnBuffer(DataBuffer pBorrowed) throws BufferPoolException
    {
        mPool.returnBuffer(pBorrowed);
    }

    @Override
    public void close() throws BufferPoolException
    {
        mPool.close();
    }

    @Override
    public boolean isClosed()
    {
        return mPool.isClosed();
    }

}
