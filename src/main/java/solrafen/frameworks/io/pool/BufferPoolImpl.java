package solrafen.frameworks.io.pool;

import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.io.buffer.ByteBufferDataBuffer;
import solrafen.frameworks.io.buffer.DataBuffer;
import solrafen.frameworks.io.buffer.PoolableDataBuffer;
import solrafen.frameworks.util.ByteSizeSpec;

import java.util.NoSuchElementException;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of a buffer pool
 */
public class BufferPoolImpl implements SystemBufferPool {

    private static final Logger sLog = LoggerFactory.getLogger(BufferPoolImpl.class);

    /**
     * Max wait to borrow a buffer, when in BLOCKING mode.
     */
    static final long DEFAULT_MAX_WAIT = 1000;

    /**
     * Default interval to run the evictor thread.
     */
    private static final long DEFAULT_TIME_BETWEEN_EVICTION_RUNS_MILLIS = 60000;
    
    /**
     * property to set the interval to run the evictor thread.
     */
    public static final String TIME_BETWEEN_EVICTION_RUNS_MILLIS_PROP = "solrafen.frameworks.io.pool.time_between_eviction_runs_millis";
    
    /**
     * interval to run the evictor thread.
     */
    private static final long TIME_BETWEEN_EVICTION_RUNS_MILLIS = ConfigProps.getLongProperty(System.getProperties(),
            TIME_BETWEEN_EVICTION_RUNS_MILLIS_PROP, DEFAULT_TIME_BETWEEN_EVICTION_RUNS_MILLIS);

    /**
     * Read once at class load from system properties. It defaults to 100 KB.
     */
    public static final int SMALL_HEAP_BUFFER_CAPACITY_MAX = ConfigProps.getIntProperty(System.getProperties(), "system.buffer-pool.small-buffer.max-heap-size", 100 * 1024); // 100KB = 100*1024

    private final SmallBuffersPool mSmallBuffersPool = new SmallBuffersPoolImpl();

    private String mName;

    private final GenericObjectPool mPool;

    final BufferFactory mBufferFactory;

    private final int mBufferCapacity;

    @Deprecated
    public BufferPoolImpl(int pBufferCapacity, int pMaxActiveBuffers, int pMaxIdle,
                          int pMinIdle) {
        // Defaults the exhaustion policy to BLOCK.
        this(pBufferCapacity, WhenExhausted.BLOCK, pMaxActiveBuffers, pMaxIdle, pMinIdle);
    }

    /**
     * Constructs a BufferPoolImpl with specified parameters, using the default buffer type.
     *
     * @param pBufferCapacity     Specific capacity for this type of buffer
     * @param pWhenExhauted       Specify the action called (if any) when the pool has been exhausted. Either Fail, Block or
     *                            Grow. In practice only Fail and Block come
     *                            into play.
     * @param pMaxActiveBuffers   The maximum number of active buffers in the pool at any time. When exceeded the pool will either
     *                            block or fail depending on the exhaustion policy
     * @param pMaxIdle            The maximum number of idle buffers in the pool at any time. When exceeded the idle object evictor thread
     *                            will try to remove idle objects and free up heap space
     * @param pMinIdle            The minimum number of idle buffers in the pool at any time. When below this limit the pool will try to
     *                            grow again up to this number of instances
     */
    public BufferPoolImpl(int pBufferCapacity, WhenExhausted pWhenExhauted, int pMaxActiveBuffers,
                          int pMaxIdle, int pMinIdle) {

        this(BufferType.DEFAULT_BUFFER_TYPE, pBufferCapacity, pWhenExhauted, pMaxActiveBuffers, pMaxIdle, pMinIdle);

    }

    /**
     * Constructs a BufferPoolImpl with specified parameters.
     *
     * @param pBufferType         Specifies NIO BufferType (HEAP or DIRECT).
     * @param pBufferCapacity     Specific capacity for this type of buffer
     *
     * @param pWhenExhauted       Specify the action called (if any) when the pool has been exhausted. Either Fail, Block or
     *                            Grow. In practice only Fail and Block come
     *                            into play.
     * @param pMaxActiveBuffers   The maximum number of active buffers in the pool at any time. When exceeded the pool will either
     *                            block or fail depending on the exhaustion policy
     * @param pMaxIdle            The maximum number of idle buffers in the pool at any time. When exceeded the idle object evictor thread
     *                            will try to remove idle objects and free up heap space
     * @param pMinIdle            The minimum number of idle buffers in the pool at any time. When below this limit the pool will try to
     *                            grow again up to this number of instances
     */
    BufferPoolImpl(BufferType pBufferType, int pBufferCapacity,
                          WhenExhausted pWhenExhauted, int pMaxActiveBuffers, int pMaxIdle, int pMinIdle) {

        mBufferCapacity = pBufferCapacity;
        mBufferFactory = createBufferFactory(pBufferType, pBufferCapacity);

        long timeBetweenEvictionRunsMillis = TIME_BETWEEN_EVICTION_RUNS_MILLIS;
        int numTestsPerEvictionRun = 1;
        long minEvictableIdleTimeMillis = -1;
        long softMinEvictableIdleTimeMillis = 22000;
        // When min-idle equals max-idle, soft idle eviction is switched off. Since hard eviction
        // is also -1, the evictor then removes no buffers by idle time. Otherwise, idle buffers
        // above min-idle may be evicted after 22 seconds idle, examined one per run.
        if (pMinIdle == pMaxIdle) {
            softMinEvictableIdleTimeMillis = -1;
        }
        // The arguments are, in order: no test on borrow, return or while idle, and LIFO ordering
        // of idle buffers.
        mPool = new GenericObjectPool(mBufferFactory, pMaxActiveBuffers, pWhenExhauted.getWhenExhausted(),
                DEFAULT_MAX_WAIT, pMaxIdle, pMinIdle, false, false, timeBetweenEvictionRunsMillis,
                numTestsPerEvictionRun, minEvictableIdleTimeMillis, false, softMinEvictableIdleTimeMillis, true);

        // A failure to add one buffer is only logged, so the pool can start with fewer than
        // min-idle buffers.
        if (pMinIdle > 0) {
            // Prefill the pool to min-idle
            for (int i = 0; i < pMinIdle; i++) {
                try {
                    mPool.addObject();
                } catch (Exception e) {
                    String msg = "Error prefilling buffer-pool at buffer: " + i + ", and min-idle: " + pMinIdle + ", error: " + e;
                    if (sLog.isDebugEnabled()) {
                        sLog.debug(msg, e);
                    } else {
                        sLog.warn(msg);
                    }
                }
            }

        }

        if (sLog.isDebugEnabled()) {
            sLog.debug(getName() + ", created buffer pool, max-active-buffers: " + pMaxActiveBuffers + ", max-idle: "
                    + pMaxIdle + ", min-idle: " + pMinIdle);
        }

    }

    private String getName() {
        // Built once on first use. It reads mPool, so it must not be called before mPool is
        // assigned.
        if (mName == null) {
            mName = this.getClass().getName();
            mName = mName.substring(mName.lastIndexOf('.') + 1);
            mName = mName + "@" + Integer.toHexString(System.identityHashCode(this)) 
                    + " - pool-hash: "+mPool.hashCode();
        }
        return mName;
    }

    @Override
    public int getBufferMaxCapacity() {
        return mBufferCapacity;
    }

    GenericObjectPool getPool() {
        return mPool;
    }

    @Override
    public int getMaxActive() {
        return getPool().getMaxActive();
    }

    @Override
    public long getMaxMemory() {
        // The cast to long comes before the multiply so the product cannot overflow int. For
        // example, 1000 buffers of 4 MiB give 4,194,304,000, which is above Integer.MAX_VALUE.
        return ((long)getMaxActive()) * getBufferMaxCapacity();
    }

    public int getNumActive() {
        return getPool().getNumActive();
    }

    @Override
    public String getPoolDiagnostic() {
        return getName() + " - BufferPool diagnostic - " +
                ", max-active: " + getPool().getMaxActive() +
                ", active: " + getPool().getNumActive() +
                ", idle: " + getPool().getNumIdle() +
                ", buffer capacity: " + ByteSizeSpec.format(getBufferMaxCapacity());
    }

    protected BufferFactory createBufferFactory(BufferType pBufferType, int pBufferCapacity) {
        return new BufferFactory(pBufferType, pBufferCapacity, this);
    }

    @Override
    public void destroy() throws BufferPoolException {
        close();
    }

    /**
     * Close the underlying pool.
     */
    @Override
    public void close() throws BufferPoolException {
        if (sLog.isTraceEnabled()) {
            sLog.trace(getName() + ", closing buffer pool. ");
        }
        try {
            // Any Throwable, errors included, is reported with the ON_CLOSE hint.
            mPool.close();
        } catch (Throwable e) {
            throw new BufferPoolException("Error closing buffer pool: " + e, e, BufferPoolException.Hint.ON_CLOSE);
        }
    }

    @Override
    public boolean isClosed() {
        return mPool.isClosed();
    }

    /**
     * Identifies a buffer in trace logs by the identity hash of its underlying ByteBuffer.
     */
    private String hashOf(DataBuffer pBuffer) {
        if (pBuffer == null) {
            return "null";
        }
        return String.valueOf(System.identityHashCode(pBuffer.asByteBuffer()));
    }

    /**
     * Returns a subset pool for small buffers, which are allocated on demand and are not tracked by this pool.
     * @return the small buffers pool
     */
    @Override
    public SmallBuffersPool getSmallBuffersPool() {
        return mSmallBuffersPool;
    }

    @Override
    public DataBuffer borrowBuffer(long pSize) throws BufferPoolException {
        return borrowBuffer(pSize, null);
    }

    @Override
    public DataBuffer borrowBuffer(long pSize, WaitCondition pCondition) throws BufferPoolException {

        if (sLog.isTraceEnabled()) {
            sLog.trace(getName() + ", before borrow: " + getPoolDiagnostic());
        }

        PoolableDataBuffer result = null;
        int attempt = 0;
        // Retries until a buffer is obtained. An exhausted BLOCK pool with a positive max wait, an
        // out-of-memory error, or a BufferPoolException with the OUT_OF_MEMORY hint leads to a
        // backoff and another attempt. Any other failure is thrown at once. With a null condition,
        // an exhausted blocking pool is retried without limit.
        while (result == null) {
            attempt++;
            try {
                result = (PoolableDataBuffer) mPool.borrowObject();
                if (result != null) {
                    result.markUsed();
                    if (sLog.isTraceEnabled()) {
                        sLog.trace(getName() + ", borrowed buffer:: " + hashOf(result));
                    }
                }
            } catch (NoSuchElementException e) {
                // Only a BLOCK policy with a positive max wait is retried. Any other policy ends
                // the borrow with the POOL_EXHAUSTED hint.
                if (mPool.getWhenExhaustedAction() == GenericObjectPool.WHEN_EXHAUSTED_BLOCK && mPool.getMaxWait() > 0) {
                    // The condition decides whether to keep waiting. If it returns false, the
                    // caller gets POOL_EXHAUSTED_STOP_WAIT instead.
                    if (pCondition != null && !pCondition.waitForBuffer()) {
                        throw new BufferPoolException(getName() + ", pool exhausted : " + e, e,
                                BufferPoolException.Hint.POOL_EXHAUSTED_STOP_WAIT);
                    }
                } else {
                    throw new BufferPoolException(getName() + ", pool exhausted : " + e, e, BufferPoolException.Hint.POOL_EXHAUSTED);
                }
            } catch (OutOfMemoryError e) {
                sLog.warn(getName() + ", borrowBuffer - Out of heap space:: " + e);
            } catch (BufferPoolException e) {
                // Only the OUT_OF_MEMORY hint is retried. Every other hint reaches the caller
                // unchanged.
                if (e.getHint() != BufferPoolException.Hint.OUT_OF_MEMORY) {
                    throw e;
                }
                sLog.warn(getName() + ", borrowBuffer - Out of heap space: " + e);
            } catch (Throwable e) {
                throw new BufferPoolException(getName() + ", error in borrowBuffer: " + e, e);
            }

            if (result == null) {
                // back off before the next attempt
                try {
                    // The delay is chosen from the attempt count, so later attempts may wait
                    // differently from the first.
                    Thread.sleep(SysBufferPool.getBackoffMs(attempt));
                } catch (InterruptedException e) {

                }
            }
        }
        return result;
    }
 
    @Override
    public void returnBuffer(DataBuffer pBorrowed) throws BufferPoolException {
        // A null return is logged and ignored rather than thrown.
        if (pBorrowed == null) {
            sLog.warn(getName() + ", returned buffer is null.");
            return;
        }
        String id = hashOf(pBorrowed);
        if (sLog.isTraceEnabled()) {
            sLog.trace(getName() + ", returning buffer: " + id);
        }
        try {
            // The buffer is marked unused before going back into the pool. A non-poolable buffer
            // is still handed to the pool.
            if (pBorrowed instanceof PoolableDataBuffer) {
                ((PoolableDataBuffer) pBorrowed).markUnused();
            } else {
                sLog.warn(getName() + ", not a PoolableDataBuffer: " + pBorrowed); // should never happen ....
            }
            mPool.returnObject(pBorrowed);
            if (sLog.isTraceEnabled()) {
                sLog.trace(getName() + ", after return: " + getPoolDiagnostic());
            }
        } catch (BufferPoolException e) {
            throw e;
        } catch (Throwable e) {
            throw new BufferPoolException("Error in returnBuffer: " + e, e, BufferPoolException.Hint.ON_RETURN);
        }
    }

    @Override
    public String toString() {
        return getName();
    }

    private class SmallBuffersPoolImpl implements SmallBuffersPool {

        private SmallBuffersPoolImpl() {
        }

        private boolean isSmallHeapBuffer(long pSize) {
            // A size is small when it is non-negative and below the lesser of the configured
            // maximum and a twentieth of the pool capacity. For a capacity of 1 MiB, 1048576 / 20
            // = 52428, which is less than 102400, so sizes 0 to 52427 qualify. A capacity below 20
            // makes nothing small.
            return pSize >= 0 && pSize < Math.min(SMALL_HEAP_BUFFER_CAPACITY_MAX, getBufferMaxCapacity() / 20);
        }

        @Override
        public boolean isSmallBuffer(long pSize) {
            return isSmallHeapBuffer(pSize);
        }

        @Override
        public DataBuffer borrowBuffer(long pSize, WaitCondition pCond) throws BufferPoolException {
            if (isSmallHeapBuffer(pSize)) {
                try {
                    // The int cast cannot truncate, because the size is already below an int
                    // threshold. The buffer is new and not tracked by the main pool.
                    return new ByteBufferDataBuffer((int) pSize);
                } catch (OutOfMemoryError e) {
                    sLog.warn(getName() + ", borrowBuffer for size [" + pSize + "]. Out of heap space:: " + e);
                    throw new BufferPoolException("BorrowBuffer - Out of heap space for size [" + pSize + "]:" + e, e,
                            BufferPoolException.Hint.OUT_OF_MEMORY);
                } catch (Throwable t) {
                    // Other allocation failures are only logged, and the method falls through to
                    // return null.
                    sLog.warn("Error allocating buffer with size [" + pSize + "]: " + t);
                }
            }
            // Null means the size is not small or could not be allocated, so the caller must use
            // the main pool.
            return null;
        }
        @Override
        public boolean returnBuffer(DataBuffer pBorrowed) {
            // Nothing is kept. The result only tells whether the buffer's capacity counts as
            // small.
            int size = pBorrowed.asByteBuffer().capacity();
            return isSmallHeapBuffer(size);
        }

        @Override
        public DataBuffer borrowBufferIfMinFree(long pSize)
                throws BufferPoolException {
            // Same as borrowBuffer with no wait condition.
            return borrowBuffer(pSize, null);
        }
    }

}
