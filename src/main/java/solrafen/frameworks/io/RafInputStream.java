/*
 * Reads a window of a RandomAccessFile as an InputStream, from a start offset up to offset plus
 * length. The stream's position is the file's own pointer, so every read, skip and seek moves that
 * shared pointer, and each read is clipped at the window end. Mark and reset return to a saved
 * pointer, or to the window start if nothing is marked.
 */
package solrafen.frameworks.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * This is an InputStream for RandomAccessFile, permit to define the position and the length of the stream in the file.
 */
public class RafInputStream extends InputStream implements PositionableInputStream {
  private final RandomAccessFile mRaf;
  private final long mOffset;
  private final long mEnd;
  private long mMark = -1;

  protected volatile boolean mClosed;

  public RafInputStream(RandomAccessFile pRAF, long pOffset, long pLength) throws IOException {
    long length = pRAF.length();
    if (pOffset > length) {
      throw new IOException("Offset larger than file size");
    }

    if (pOffset + pLength > length) {
      throw new IOException("Offset+length larger than file size");
    }
    mRaf = pRAF;
    mOffset = pOffset;
    mEnd = pOffset + pLength;
    // The seek puts the file pointer at the window start, so the first read begins there.
    mRaf.seek(mOffset);
  }

  public int available() throws IOException {
    if (mClosed) {
      return 0;
    }
    long amount = mEnd - mRaf.getFilePointer();
    // A window larger than an int can hold is reported as Integer.MAX_VALUE.
    if (amount > Integer.MAX_VALUE) {
      return Integer.MAX_VALUE;
    }
    return (int) amount;
  }

  public int read() throws IOException {
    if (mRaf.getFilePointer() >= mEnd) {
      return -1;
    }
    return mRaf.read();
  }

  public int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

  public int read(byte[] b, int off, int len) throws IOException {
    if (len == 0) {
      return 0;
    }
    // Clips the request at the window end. With the end at 100 and the pointer at 95, a request
    // for 10 bytes becomes 5, and at pointer 100 it becomes 0 and the method returns -1.
    if (mRaf.getFilePointer() + len > mEnd) {
      len = (int) (mEnd - mRaf.getFilePointer());
      if (len == 0) {
        return -1;
      }
    }
    return mRaf.read(b, off, len);
  }

  public long skip(long amount) throws IOException {
    if (amount < 0) {
      throw new IllegalArgumentException("Skip amount must be > 0");
    }
    // Skips never go past the window end, and each call skips at most Integer.MAX_VALUE bytes.
    if (amount > mEnd - mRaf.getFilePointer()) {
      amount = mEnd - mRaf.getFilePointer();
    }
    return mRaf.skipBytes((int) Math.min(amount, Integer.MAX_VALUE));
  }

  public void close() throws IOException {
    // Once set, the flag makes available() return 0.
    mClosed = true;

    super.close();
    mRaf.close();
  }

  @Override
  public boolean markSupported() {
    return true;
  }

  @Override
  public void mark(int pReadLimit) {
    try {
      mMark = mRaf.getFilePointer();
    } catch(IOException e) {
      throw new IllegalStateException("Unable to 'mark' stream [" + this + "]");
    }
  }

  @Override
  public void reset() throws IOException {
    // With no mark set (-1), reset returns to the window start.
    mRaf.seek(mMark >= 0 ? mMark : mOffset);
  }

  /**
   * The position is an absolute file position, not relative to the window start. Clearing the mark
   * makes a later reset return to the window start.
   */
  public void reposition(long pPosition) throws IOException {
    mMark = -1;
    mRaf.seek(pPosition);
  }
}
