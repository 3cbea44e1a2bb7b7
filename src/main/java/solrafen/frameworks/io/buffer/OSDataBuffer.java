/*
 * Adapts an OutputStream into a write-only DataBuffer. openOutputStream returns the stream passed
 * in, and getLength, asByteArray, asByteBuffer and openInputStream throw
 * UnsupportedOperationException. release, clear and flip do nothing, so the caller keeps the
 * stream's lifetime.
 */
package solrafen.frameworks.io.buffer;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class OSDataBuffer implements DataBuffer {
  /**
   * Returned unchanged by every openOutputStream call. Nothing in this class ever closes it.
   */
  private final OutputStream mOutputStream;
  
  public OSDataBuffer(OutputStream pOutputStream) {
    mOutputStream = pOutputStream;
  }
  
  @Override
  public void release() {
    // do nothing
  }

  @Override
  public long getLength() {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public byte[] asByteArray() {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public ByteBuffer asByteBuffer() {
    throw new UnsupportedOperationException();
  }

  @Override
  public OutputStream openOutputStream() {
    return mOutputStream;
  }
  
  @Override
  public InputStream openInputStream() {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public void clear() {
    // do nothing
  }
  
  @Override
  public void flip() {
    // do nothing
  }
  
  @Override
  public String toString() {
    return getClass().getSimpleName() + "- output-stream: " + mOutputStream;
  }
  
}
