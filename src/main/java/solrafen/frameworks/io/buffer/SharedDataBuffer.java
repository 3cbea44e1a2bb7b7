/*
 * Lets several holders share one data buffer. The count starts at the value the constructor gets
 * and each release lowers it by one. Each accessor checks that the count is not zero before
 * delegating to the wrapped buffer.
 */
package solrafen.frameworks.io.buffer;

import solrafen.frameworks.io.pool.BufferPoolException;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Reference-counted wrapper; the underlying buffer is released when the count reaches zero.
 */
public class SharedDataBuffer implements DataBuffer {
  private final DataBuffer mDataBuffer;
  /**
   * Volatile so that getRefCount and the unsynchronized accessors see the value that release
   * writes under the object lock.
   */
  private volatile int mRefCount;

  public SharedDataBuffer(DataBuffer pDataBuffer, int pRefCount) {
    mDataBuffer = pDataBuffer;
    mRefCount = pRefCount;
  }
  
  @Override
  public synchronized void release() throws BufferPoolException {
    mRefCount--;
    
    // The test is equality. With a starting count of 2, the first release only lowers the count to
    // 1 and the second frees the wrapped buffer.
    if(mRefCount == 0) {
      mDataBuffer.release();
    }
  }
  
  /**
   * @return the current reference count
   */
  public int getRefCount() {
    return mRefCount;
  }
  
  private void checkReferenceCount() {
    // Once the count has reached zero, every accessor throws here instead of reaching the freed
    // buffer.
    if(mRefCount == 0) {
      throw new IllegalStateException("Reference count is null.");
    }
  }

  @Override
  public long getLength() {
    checkReferenceCount();
    return mDataBuffer.getLength();
  }

  @Override
  public void clear() {
    checkReferenceCount();
    mDataBuffer.clear();
  }
  
  @Override
  public void flip() {
    checkReferenceCount();
    mDataBuffer.flip();
  }

  @Override
  public byte[] asByteArray() {
    checkReferenceCount();
    return mDataBuffer.asByteArray();
  }
  
  @Override
  public ByteBuffer asByteBuffer() {
    checkReferenceCount();
    return mDataBuffer.asByteBuffer();
  }
  
  @Override
  public OutputStream openOutputStream() {
    checkReferenceCount();
    return mDataBuffer.openOutputStream();
  }

  @Override
  public InputStream openInputStream() {
    checkReferenceCount();
    return mDataBuffer.openInputStream();
  }
  
  @Override
  public String toString() {
    return "Shared-buffer [" + mDataBuffer.toString() + "], ref-count [" + mRefCount + "]";
  }
}
