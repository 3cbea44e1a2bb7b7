/*
 * Tracks the progress of one file in a transfer. Chunk ids seen on the in side update the
 * last-called id, and chunk ids reported on the out side go into an interval set. That set is
 * folded into a progress state whenever a report is built and once more when an end state is set.
 * After that the set is released and later out calls are ignored. Instances sort by file order, so
 * a SmallOrderedSet can keep them ordered and can ask each whether it has finished.
 */
package solrafen.transfer.proxy.session.stats;

import solrafen.frameworks.util.OrderedIntervalSet;
import solrafen.frameworks.util.SmallOrderedSet;
import solrafen.frameworks.util.SmallOrderedSet.Ordered;

public class FileTransferStatistics implements SmallOrderedSet.Ordered
{
  public enum EndState
  {
    FINISHED, CANCELLED, FAILED
  };

  /*
   * file stats:
   */
  private final long                              mFileOrder;
  private final long                              mChunkCount;
  private final OrderedIntervalSet.ProgressState  mProgress   = new OrderedIntervalSet.ProgressState();
  private volatile OrderedIntervalSet             mOut;
  private volatile EndState                       mEndState   = null;

  private volatile long mFirstCalled = -1;
  private volatile long mLastCalled;

  public final static String  FILE_IS         = " id/tin/lid/tout/lc/lo/hi=";

  public FileTransferStatistics(long pFileOrder, long pChunkCount)
  {
    super();

    mFileOrder  = pFileOrder;
    mChunkCount = pChunkCount;

    // The interval set is sized to half the chunk count, rounded up: 5 chunks give 3 and 4 chunks
    // give 2.
    mOut = new OrderedIntervalSet((int)((pChunkCount+1)/2));
  }

  @Override
  public long getOrder()
  {
    return getFileOrder();
  }

  @Override
  public boolean isFinished()
  {
    return mEndState != null;
  }

  private static int longCompare(long x, long y)
  {
    // A three-way comparison is used instead of subtracting, so large or negative orders cannot
    // overflow the int result.
    return x < y ? -1 : x == y ? 0 : 1;
  }

  @Override
  public int compareTo(Ordered pOther)
  {
    // Only another FileTransferStatistics can be compared; any other Ordered type is rejected
    // instead of being cast.
    if(!(pOther instanceof FileTransferStatistics))
      throw new IllegalArgumentException("expected FileTransferStatistics");

    final FileTransferStatistics fs = (FileTransferStatistics)pOther;

    return longCompare(mFileOrder, fs.mFileOrder);
  }

  public long getFileOrder()
  {
    return mFileOrder;
  }

  public EndState getEndState()
  {
    return mEndState;
  }

  public void setEndState(EndState pEndState)
  {
    mEndState = pEndState;

    // The last intervals are folded into mProgress before the set is dropped. Reports made after
    // the end therefore still show the final progress.
    if(mOut != null)
      mOut.updateProgress(mProgress);

    mOut = null; // release this resource anyhow
  }

  public void inApiCalled(long pChunkId)
  {
    if(mFirstCalled < 0)
      mFirstCalled = pChunkId;

    mLastCalled = pChunkId;
  }

  public void outApiCalled(long pChunkId)
  {
    // Out calls after setEndState find mOut null and are dropped.
    if(mOut != null)
      mOut.add(pChunkId);
  }

  public String getFileStatsReport()
  {
    // mOut is read once into a local because setEndState can null the field between the null check
    // and the use.
    final OrderedIntervalSet out = mOut;
    if(out != null) {
      out.updateProgress(mProgress);
    }

    return FILE_IS
        + mFileOrder + "/" + mChunkCount + "/" + mLastCalled
        + "/" + mProgress;
  }
}
