/*
 * Backs up chunks to a directory on background threads. backup drops chunks whose part length is
 * at most the configured threshold and puts the rest as tasks on an unbounded queue. One worker
 * loop per configured thread takes tasks and runs them until destroy clears the running flag.
 * Tasks hold chunks weakly, so a chunk already collected is never written, and rmBackup runs
 * synchronously on the caller's thread.
 */
package solrafen.frameworks.io.gathering.cache;

import solrafen.frameworks.concurrent.DefaultThreadFactory;
import solrafen.frameworks.io.gathering.BackupHelper;
import solrafen.frameworks.io.gathering.Chunk;
import solrafen.frameworks.io.gathering.DestinationPart;
import solrafen.frameworks.io.gathering.OrderedChunkQueue;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AsyncDiskCache extends DiskCache
{

  private final File mDir ;
  private final BlockingQueue<BackupTask> mBackupQueue ;
  private final ExecutorService mExecutor ;
  /**
   * Read by every worker loop; destroy clears it before interrupting the workers.
   */
  private volatile boolean mRunning ;


  /**
   * config is required.
   * @param pConfig
   */
  public AsyncDiskCache(DiskCacheConfig pConfig) {
    super(pConfig);

    mDir = new File(pConfig.getChunkBackupDirectory());

    // A count of zero or less makes the ArrayBlockingQueue or ThreadPoolExecutor constructor throw
    // IllegalArgumentException.
    final int threadCount = pConfig.getWorkerCount();
    DiskCacheHelper.initBackupFolder(mDir, pConfig.getChunkBackupNamePrefix());

    mBackupQueue = new LinkedBlockingQueue<BackupTask>();
    // Core size equals max size, and each submit below core size starts a new thread, so the small
    // work queue stays unused and the pool just hosts threadCount long-running consumers.
    mExecutor = new ThreadPoolExecutor(threadCount, threadCount,
                                       0, TimeUnit.MILLISECONDS,
                                       new ArrayBlockingQueue(threadCount),
                                       new DefaultThreadFactory("chunks-backup"));

    mRunning = true;
    for (int i = 0; i < threadCount; i++) {
      mExecutor.submit(new BackupTaskConsumer(mBackupQueue) {
        @Override
        boolean isRunning() {
          return AsyncDiskCache.this.mRunning;
        }
      });
    }

    if (sLog.isDebugEnabled()) {
      sLog.debug("Started AsyncDiskCache - directory ["+mDir.getAbsolutePath()+"], ["+ threadCount +"] workers.");
    }
  }

  public File getBackupDirectory() { return mDir; }

  /**
   * Counts only tasks not yet taken; a task a worker is running does not count.
   */
  boolean isEmpty() { return mBackupQueue.isEmpty(); }



  @Override
  public void backup(OrderedChunkQueue pContext, Chunk pChunk)
  throws IOException
  {
    if (!mRunning) throw new IOException("AsyncDiskCache is not running.");

    // Parts at or under the threshold are not backed up: with 64 MiB, a 67,108,864-byte part is
    // skipped and a 67,108,865-byte one is queued.
    if (pChunk.getPartLength() <= mMaxPartLengthWithoutBackup) return;

    mBackupQueue.add(new SingleBackupTask(pContext, pChunk, mDir));
  }


  @Override
  public void rmBackup(OrderedChunkQueue pContext, DestinationPart pPart) {
    BackupHelper.rmBackup(pContext, pPart);
  }


  @Override
  public void destroy()
  {
    // The flag must drop first: shutdownNow interrupts each worker out of take(), and the loop
    // then exits on the false flag instead of waiting again.
    mRunning = false;
    mExecutor.shutdownNow();

    // Tasks still queued are dropped without running.
    mBackupQueue.clear();

    if (sLog.isDebugEnabled()) {
      sLog.debug("Destroyed AsyncDiskCache - directory ["+mDir.getAbsolutePath()+"]");
    }
  }



  abstract static class BackupTask implements Callable<Void> {
  }


  static class SingleBackupTask extends BackupTask
  {
    private final OrderedChunkQueue mContext ;
    /**
     * Weak so a queued task does not keep its chunk alive.
     */
    private final WeakReference<Chunk> mChunk ;
    private final File mDir;

    SingleBackupTask(OrderedChunkQueue pContext, Chunk pChunk, File pDir)
    {
      mContext = pContext ;
      mChunk = new WeakReference<Chunk>(pChunk);
      mDir = pDir ;
    }

    @Override
    public Void call()
    throws IOException
    {
      Chunk c = mChunk.get();
      if (c != null) {
        try {
          BackupHelper.backup(mContext, mDir, c);
        } catch (Exception e) {
          // The context is told before rethrowing; the consumer only logs the rethrown exception.
          IOException io = DiskCacheHelper.toIOException(e);
          if (mContext != null) {
            mContext.backupFailed(c, io) ;
          }
          throw io ;
        }
      }
      return null;
    }

    public String toString() {
      return "SingleBackupTask for ["+mChunk.get()+"]";
    }

  }


  abstract static class BackupTaskConsumer implements Runnable {

    private final BlockingQueue<BackupTask> mQueue;

    BackupTaskConsumer(BlockingQueue<BackupTask> pQueue) {
      mQueue = pQueue;
    }

    abstract boolean isRunning() ;

    public void run() {
      BackupTask task = null ;

      // Any Throwable from a task is logged and the loop goes on, so one failing backup never
      // stops a worker.
      while (isRunning()) {
        try {
          task = mQueue.take();
          if (task != null) task.call();
        } catch (InterruptedException e) {
          if (sLog.isDebugEnabled()) sLog.debug("Backup task interrupted.");
        } catch (Throwable e) {
          String msg = "Error: " + e + ", doing async backup of [" + task + "]";
          sLog.warn(msg);
          if (sLog.isDebugEnabled()) {
            sLog.debug("stack trace for: " + msg, e);
          }
        }
      }
    }
  }

}
