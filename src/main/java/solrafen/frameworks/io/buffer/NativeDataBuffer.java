/*
 * Wraps a native memory buffer as a ByteBuffer-backed data buffer over the range from a given
 * position to a given limit, and remembers which native pool owns it. isOwner compares that pool
 * by reference. giveTo passes the buffer to a new owner through the pool, clears the owner, calls
 * release() and detaches the inherited buffer pool. After the first call the owner is null, so
 * later calls do nothing. getSpec reports the native pool key, the native buffer id and this
 * buffer's length.
 */
package solrafen.frameworks.io.buffer;

import solrafen.frameworks.io.pool.BufferPoolException;
import solrafen.frameworks.io.pool.BufferPoolWNative;
import solrafen.frameworks.util.nativex.memory.NativeBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NativeDataBuffer extends ByteBufferDataBuffer {
  private static final Logger sLog = LoggerFactory.getLogger(NativeDataBuffer.class);
  
  private final NativeBuffer mNative;
  /**
   * Volatile owner pool, set to null by giveTo. While it is null, giveTo does nothing and isOwner
   * is true only for a null argument.
   */
  private volatile BufferPoolWNative mNativePool;
 
  public NativeDataBuffer(NativeBuffer pBuffer, int pPosition, int pLimit, BufferPoolWNative pPool) {
    super(pBuffer.getByteBuffer(pPosition, pLimit), pPool);
    mNativePool = pPool;
    mNative = pBuffer;
  }
  
  public NativeBuffer getNativeBuffer() {
    return mNative;
  }
  
  public boolean isOwner(BufferPoolWNative pNativePool) {
    return mNativePool == pNativePool;
  }
  
  /** 
   * Hands the native buffer over to the given owner and detaches it from its pool.
   */
  public void giveTo(String pUuid) {
    if(mNativePool != null) {
      mNativePool.giveBufferTo(this, pUuid);
      mNativePool = null;
      try {
        release();
      } catch (BufferPoolException e) {
        // A failed release is only logged, so setBufferPool(null) below still runs.
        sLog.warn("GiveTo error: " + e, e);
      }
      setBufferPool(null);
    }
  }
  
  @Override
  public String toString() {
    return super.toString() + ", native: " + mNative;
  }
  
  public Spec getSpec() {
    // The size comes from getLength() of this buffer, not from the native buffer.
    return new Spec(mNative.getPoolKey(), mNative.getBufferId(), getLength());
  }

  public static class Spec {
    private long mPoolKey;
    private long mBufId;
    private long mBufSize;

    public Spec(long pPoolKey, long pBufId, long pBufSize) {
      mPoolKey = pPoolKey;
      mBufId = pBufId;
      mBufSize = pBufSize;
    }
    
    public long getPoolKey() {
      return mPoolKey; 
    }
    
    public long getBufId() {
      return mBufId;
    }
    
    public long getBufSize() { 
      return mBufSize;
    }
    
    @Override
    public String toString() {
      return "NativeBuffer.Spec - pool-key: " + mPoolKey + ", buf-id: " + mBufId + ", buf-size: " + mBufSize;
    }
  }
}
