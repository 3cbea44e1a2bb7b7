package solrafen.frameworks.io.pool;

import solrafen.frameworks.io.buffer.DataBuffer;

/**
 * A dispenser of {@link DataBuffer}s. The buffer size is not fixed.
 *
 */
public interface BufferPool extends BufferPoolConstants
{

    /**
     * Shared instance whose borrows always throw with the NULL_BUFFER hint, while returns and
     * close do nothing.
     */
    static final BufferPool NULL_BUFFER_POOL = new BufferPool.NullBufferPool();

    /**
     * Upload and download property keys, with default maximum capacities of 15 and 20.
     */
    String SYSTEM_BUFFER_POOL_UPLOAD_MAX_CAPACITY_PROP       = "system.buffer-pool.upload.max-capacity";
    int    SYSTEM_BUFFER_POOL_UPLOAD_MAX_CAPACITY_DEF        = 15;
    String SYSTEM_BUFFER_POOL_DOWNLOAD_MAX_CAPACITY_PROP     = "system.buffer-pool.download.max-capacity";
    int    SYSTEM_BUFFER_POOL_DOWNLOAD_MAX_CAPACITY_DEF      = 20;

    long BORROW_RETRY_INCREMENT = 1L;
    long BORROW_MAX_BACKOFF_RETRY = 15L;

    int getBufferMaxCapacity();

    int getMaxActive();

    /**
     *
     * @param pSize must be positive and non-zero
     * @return the buffer to use, wrapped in a {@link DataBuffer}. A call to {@link DataBuffer#capacity} can be used to
     *         determine
     *         the actual capacity that the borrowed buffer will have.
     */
    DataBuffer borrowBuffer(long pSize) throws BufferPoolException;

    /**
     * Borrows a buffer, possibly waiting while the wait condition allows it. When the associated system
     * buffer pool is closed the borrowed buffer may be null.
     *
     * @param pSize positive and non-zero size.
     * @param pCond may be null
     */
    DataBuffer borrowBuffer(long pSize, WaitCondition pCond) throws BufferPoolException;

    /**
     * Gives a borrowed buffer back to the pool; exceptions may be thrown to denote bookkeeping errors
     *
     * @param pBorrowed
     */
    void returnBuffer(DataBuffer pBorrowed) throws BufferPoolException;

    /**
     * Stops the vending of new buffers
     */
    void close() throws BufferPoolException;

    boolean isClosed();


    /**
     * BlockingBufferPool calls this while holding its wait lock, once each time it finds the pool
     * full.
     */
    static interface WaitCondition
    {
        /**
         * Caller has requested borrowBuffer with a wait for a buffer to be available
         * @return false to stop waiting
         */
        boolean waitForBuffer();

    }
    /**
     * The byte codes equal commons-pool GenericObjectPool's WHEN_EXHAUSTED_FAIL, BLOCK and GROW
     * values (0, 1, 2), so they must not be renumbered.
     */
    static enum WhenExhausted
    {
        /** Throw a {@link BufferPoolException} when the pool is exhausted. */
        FAIL((byte) 0),

        /**
         * Block until a new buffer becomes available.
         */
        BLOCK((byte) 1),

        /**
         * Grow the pool size to create a new buffer.
         */
        GROW((byte) 2);

        private final byte mGenericObjectPoolConstant;

        WhenExhausted(byte pGenericObjectPoolConstant)
        {
            mGenericObjectPoolConstant = pGenericObjectPoolConstant;
        }

        byte getWhenExhausted()
        {
            return mGenericObjectPoolConstant;
        }
    }

    /**
     * Facade to get a pool's diagnostic, tolerating a null pool.
     */
    static class ReportHelper
    {


        public static String getPoolDiagnostic(SystemBufferPool pPool)
        {
            // Returns null, not an empty string, for a null pool.
            return (pPool == null ? null : pPool.getPoolDiagnostic());
        }


    };

    /**
     * Reports 0 for capacity and maximum, and is never closed. Every borrow throws NULL_BUFFER,
     * while returns and close are no-ops.
     */
    static class NullBufferPool implements BufferPool
    {

        @Override
        public int getBufferMaxCapacity()
        {
            return 0;
        }

        @SuppressWarnings("unused")
        public int getNumActive()
        {
            return 0;
        }

        @Override
        public int getMaxActive()
        {
            return 0;
        }

        @Override
        public DataBuffer borrowBuffer(long pSize) throws BufferPoolException
        {
            throw new BufferPoolException("Null buffer pool", null, BufferPoolException.Hint.NULL_BUFFER);
        }

        @Override
        public DataBuffer borrowBuffer(long pSize, WaitCondition pCond) throws BufferPoolException
        {
            throw new BufferPoolException("Null buffer pool", null, BufferPoolException.Hint.NULL_BUFFER);
        }

        @Override
        public boolean isClosed()
        {
            // Never reports closed, so callers see borrow failures rather than a shut-down pool.
            return false;
        }

        @Override
        public void returnBuffer(DataBuffer borrowed)
        {
        }

        @Override
        public void close()
        {
        }

    }

}
