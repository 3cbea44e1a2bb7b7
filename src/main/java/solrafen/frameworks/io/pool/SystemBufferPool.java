package solrafen.frameworks.io.pool;

import solrafen.frameworks.io.buffer.DataBuffer;

/**
 * The {@link SystemBufferPool} interface extends {@link BufferPool} with
 * diagnostics, a small buffers pool and destruction.
 */
public interface SystemBufferPool extends BufferPool {

  /**
   * Logged at startup by SysBufferPool.reportSystemPool.
   */
  String getPoolDiagnostic();

  /**
   * reportSystemPool uses this for the share of JVM max memory, and the over-memory warning
   * compares it against that maximum.
   */
  long getMaxMemory();
  
  // SMALL BUFFER POOL

  /**
   * Small Buffer Pool
   * - has to preserve a minimum number of free buffers
   * 
   */
  interface SmallBuffersPool {
    /**
     * - determines whether this pool should be used for a given buffer max size
     * 
     * @param pSize
     *          a buffer max capacity
     * @return true if this small buffer pool can supply a buffer of this size
     */
    boolean isSmallBuffer(long pSize);

    /**
     * - returns a data buffer of a pool if can supply or sleeps waiting for the
     * buffer while calling a supplied predicate function to determine if this
     * should wake up
     * 
     * @param pMaxCapacity a requested maximum buffer capacity
     * @param pWaitCondition
     *          a predicate to test whether this thread should continue waiting
     * @return a data buffer requested or null if the predicated instructed
     *         otherwise
     */
    DataBuffer borrowBuffer(long pMaxCapacity, WaitCondition pWaitCondition)
        throws BufferPoolException;

    /**
     * - returns a data buffer of a pool if can supply and the reserve
     * percentage was not reached, otherwise returns null
     * 
     * @param pMaxCapacity a requested maximum buffer capacity
     * @return a data buffer requested or null if this would result in reducing
     *         the reserve of small buffers below minimum
     */
    DataBuffer borrowBufferIfMinFree(long pMaxCapacity)
        throws BufferPoolException;

    /**
     * - returns a buffer to this pool
     * 
     * 
     * @return true if already returned!
     */
    boolean returnBuffer(DataBuffer pBuffer) throws BufferPoolException;

  }
  
  /**
   * Gives access to the small-buffer pool, which has to keep a minimum number of free buffers.
   */
  SmallBuffersPool getSmallBuffersPool();

  /**
   * - for pools with pre-allocated buffers (OS or ShM), we have to return ALL
   * objects borrowed from the pool before calling destroy() or the exception is
   * thrown
   * 
   */
  void destroy() throws BufferPoolException;



  }
