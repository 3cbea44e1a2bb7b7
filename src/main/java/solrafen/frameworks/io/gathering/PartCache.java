/*
 * Persists the chunks of one part into a single backing file and serves read streams over it.
 * write, under the instance lock, stores each chunk's buffer at its own file offset, forces it to
 * disk and adds the chunk to a sorted set, from which a marker tracks the gap-free run from the
 * first chunk. Once that run reaches the last chunk the file is closed, and a stored write failure
 * makes every later write fail.
 */
package solrafen.frameworks.io.gathering;

import solrafen.frameworks.io.RafInputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PartCache {

  private static final Logger sLog = LoggerFactory.getLogger(PartCache.class);

  /**
   * Chunks written so far, in Chunk's own ordering; advanceLastContiguous walks it with higher().
   */
  private final TreeSet<Chunk> mSavedChunks = new TreeSet<Chunk>();

  private final File mFile;
  private final RandomAccessFile mRaf;

  /**
   * Last chunk of the gap-free run that starts at the first chunk; null until the first chunk is
   * saved.
   */
  private Chunk mLastContiguous ;
  /**
   * Set by write on failure; volatile so getError sees it outside the lock.
   */
  private volatile IOException mError;


  public PartCache(File pFile)
  throws IOException
  {
    mFile = pFile;
    // "rwd" has each content update written synchronously to the storage device.
    mRaf = new RandomAccessFile(mFile, "rwd") ;
  }

  File getFile() {
    return mFile;
  }

  boolean isClosed() {
    return !mRaf.getChannel().isOpen();
  }


  /**
   * Also runs when the last chunk is saved; exceptions from closing are ignored.
   */
  void close() {
    mSavedChunks.clear();

    if (mRaf != null) {
        try {
          mRaf.getChannel().close();
          mRaf.close();
        } catch (Exception ignored) {}
    }
  }


  void delete() {
    close();

    if (mFile != null) {
      if (!mFile.delete()) {
        sLog.warn("Could not delete backup file ["+mFile.getAbsolutePath()+"].");
      } else if (sLog.isTraceEnabled()) {
        sLog.trace("Deleted backup file ["+mFile.getAbsolutePath()+"].");
      }
    }
  }


  IOException getError() {
    return mError;
  }

  void doWriteChunk(Chunk pChunk)
  throws IOException
  {
    ChunkBuffer cb = pChunk.getChunkBackup();

    // A stored failure stops every later chunk before anything is written; a chunk without a
    // backup buffer is skipped without error.
    IOException error = mError;
    if (error != null) {
      throw new IOException("Cache error: " + error, error);
    }

    if (cb != null) {
      mRaf.seek(cb.getBackupSkipOffset());
      mRaf.getChannel().write(cb.getByteBuffer());

      mRaf.getChannel().force(false);

      pChunk.setSaved();
      mSavedChunks.add(pChunk);
      advanceLastContiguous(pChunk);
    }
  }


  private boolean isNextChunk(Chunk pChunk) {
    if (mLastContiguous == null && pChunk.isFirst()) return true;
    if (mLastContiguous != null && mLastContiguous.isRightBefore(pChunk)) return true;
    return false;
  }


  /**
   * Example: with the first and third chunks saved and the marker on the first, saving the second
   * moves the marker to the second and then, via higher(), to the third, if Chunk orders them that
   * way; a chunk that does not follow the marker leaves it unchanged.
   */
  private void advanceLastContiguous(Chunk pChunk)
  {
    for (Chunk c = pChunk; c != null; c = mSavedChunks.higher(mLastContiguous)) {
      if (isNextChunk(c)) {
        mLastContiguous = c;
        if (mLastContiguous.isLast()) {
          close();
          break;
        }
      } else {
        break;
      }
    }
  }


  synchronized void write(Chunk ... pChunks)
  throws IOException
  {
    try {
      if (sLog.isTraceEnabled()) sLog.trace("Saving ["+pChunks.length+"] chunks to ["+mFile+"]");

      for (Chunk c : pChunks) {
        doWriteChunk(c);
      }

      if (sLog.isTraceEnabled()) sLog.trace("Saved ["+pChunks.length+"] chunks to ["+mFile+"]");
    } catch (IOException e) {
      mError = e;
      throw e;
    }
  }


  private static long sOpenedRaf ;

  // for tracing
  static synchronized long openedRaf()
  {
    return ++ sOpenedRaf ;
  }


  // for tracing
  static synchronized long closedRaf()
  {
    return -- sOpenedRaf ;
  }

  InputStream openInputStream(final long pBackupSkipOffset, final long pLength)
  throws IOException
  {
    final long count = openedRaf() ;
    if (sLog.isTraceEnabled()) {
      sLog.trace("Opening stream for "+this+" from backup ["+mFile+"], raf-count ["+count+"]");
    }

    // Each stream opens its own read-only handle on the file, separate from mRaf, and is counted
    // in sOpenedRaf.
    return new RafInputStream(new RandomAccessFile(mFile, "r"), pBackupSkipOffset, pLength) {
      @Override
      public void close() throws IOException {
        // Only the first close decrements the counter; if mClosed is already set, the current
        // count is just read.
        long count = mClosed ? sOpenedRaf : closedRaf() ;
        super.close();
        if (sLog.isTraceEnabled()) {
          sLog.trace("Closed backup stream for "+this+"], raf-count ["+count+"]");
        }
      }
    };
  }



  /**
   * Pairs a chunk's bytes with the file offset where doWriteChunk writes them; that write advances
   * the buffer's position.
   */
  static class ChunkBuffer
  {
    private final ByteBuffer mByteBuffer ;
    private final long mBackupSkipOffset ;


    ChunkBuffer(ByteBuffer pByteBuffer, long pBackupSkipOffset) {
      mByteBuffer = pByteBuffer;
      mBackupSkipOffset = pBackupSkipOffset;
    }

    ByteBuffer getByteBuffer() {
      return mByteBuffer;
    }

    long getBackupSkipOffset() {
      return mBackupSkipOffset;
    }

  }


}
