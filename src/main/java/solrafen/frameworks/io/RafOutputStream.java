/*
 * Writes bytes to a RandomAccessFile, starting at an offset set by a seek in the constructor.
 * Writes go through the file's shared pointer, so each write continues where the previous one
 * ended.
 */
package solrafen.frameworks.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class RafOutputStream extends OutputStream {
  private final RandomAccessFile m_Raf;
  private final long m_Offset;

  public RafOutputStream(RandomAccessFile p_RAF) throws IOException {
    this(p_RAF, 0);
  }

  public RafOutputStream(RandomAccessFile p_RAF, long p_Offset) throws IOException {
    this.m_Raf = p_RAF;
    this.m_Offset = p_Offset;
    this.m_Raf.seek(m_Offset);
  }

  public long getOffset() {
    return m_Offset;
  }

  private void canWrite() throws IOException {
    int limit = 0;
    // Each write is refused with an IOException if the file pointer is below 0.
    if(m_Raf.getFilePointer() < limit)
      throw new IOException("Not allowed to write before: " + limit);
  }

  @Override
  public void write(int b) throws IOException {
    canWrite();

    m_Raf.write(b);
  }

  @Override
  public void write(byte[] b) throws IOException {
    canWrite();
    m_Raf.write(b);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    canWrite();
    m_Raf.write(b, off, len);
  }

  @Override
  public void flush() throws IOException {
    // Forces written content to the storage device through the file's channel, without requiring
    // metadata to be written.
    m_Raf.getChannel().force(false);
  }

  @Override
  public void close() throws IOException {
    // Closing the stream also closes the RandomAccessFile it was given.
    m_Raf.close();
  }
}
