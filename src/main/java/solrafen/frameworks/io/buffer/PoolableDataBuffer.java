/*
 * Adds a settable owning pool and used and unused marks to a data buffer; the marks may throw
 * IllegalStateException.
 */
package solrafen.frameworks.io.buffer;

import solrafen.frameworks.io.pool.BufferPool;

public interface PoolableDataBuffer extends DataBuffer {
  public BufferPool getBufferPool();
  
  public void setBufferPool(BufferPool pPool);
  
  public void markUnused() throws IllegalStateException;
  
  public void markUsed() throws IllegalStateException;
}
