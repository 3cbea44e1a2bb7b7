/*
 * Hands queued jobs to doNotifyChunk on one daemon thread. Jobs are taken in FIFO order, or in
 * comparator order when a comparator is given. sendBlock enqueues only while the loop runs, and
 * mRunning is first set by the worker thread, so sends can be refused just after construction.
 * mSending is set under the queue lock on each enqueue and cleared by the worker only when the
 * queue is empty after a job. An empty queue together with !isSending therefore means every queued
 * job has been handled. destroy stops the loop; jobs still queued then get doReleaseBuffer instead
 * of a notification.
 */
package solrafen.transfer.proxy.tx;

import solrafen.frameworks.transfer.job.BaseTransferJob;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class ChunkNotifier<J>
{
  /*
   * data:
   */
  private final   String                          mId;
  private final   ChunkNotifier<J>.Notifier       mNotifier;
  private final   BlockingQueue<J>                mQueue;
  private final   boolean                         mAutoRelease;

  /*
   * thread related:
   */
  private final   Thread                          mExecutor;
  private volatile boolean                        mRunning;
  private volatile boolean                        mSending;

  /*
   * logger:
   */
  protected static final Logger sLog = LoggerFactory.getLogger(ChunkNotifier.class);

  // =========================================================================

  ChunkNotifier(String pId)
  {
    this(pId, null, false);
  }

  ChunkNotifier(String pId, Comparator<? super J> pComparator, boolean pAutoRelease)
  {
    super();

    mId             = pId;
    final BlockingQueue<J>  queue = pComparator == null
        ? new LinkedBlockingQueue<J>()
            : new PriorityBlockingQueue<J>(20, pComparator);

    mQueue          = queue;
    mAutoRelease    = pAutoRelease;
    mNotifier       = new Notifier();

    mExecutor       = new Thread(mNotifier, "chunk-notifier-" + mId);
    mExecutor.setDaemon(true);
    mExecutor.start();

    if(sLog.isTraceEnabled())
      sLog.trace("created chunk notifier [" + mId + "]");
  }

  private String getId()
  {
    return mId;
  }

  void destroy()
  {
    mRunning = false;

    if(mExecutor != null)
      mExecutor.interrupt();
  }

  boolean sendBlock(J pJob)
  {
    if(!mRunning)
      return false;

    // The lock pairs with the worker's empty check in run. Without it, the worker could clear
    // mSending between the add and the flag update, and a pending job would look finished.
    synchronized(mQueue) {
      mSending = true;
      mQueue.add(pJob);
    }

    if(sLog.isTraceEnabled()) {
      final String id = pJob instanceof BaseTransferJob
          ? String.valueOf(((BaseTransferJob<?>)pJob).getBlockId())
          : "";
          sLog.trace(" Queued job: " +  id + ", queue size: " + mQueue.size());
    }
    return true;
  }

  private void doSendBlock(J pJob)
  {
    try {
      if(mRunning)
        doNotifyChunk(pJob);
    } finally {
      // This runs in finally, so the buffer is released even when doNotifyChunk throws. It happens
      // only in auto-release mode or after the notifier has stopped; otherwise releasing is left
      // to doNotifyChunk's side.
      if(!mRunning || isAutoReleaseBuffer())
        doReleaseBuffer(pJob);
    }
  }

  int getQueueSize()
  {
    return mQueue.size();
  }

  boolean isQueueEmpty()
  {
    return mQueue.isEmpty();
  }

  boolean isSending()
  {
    return mSending;
  }

  abstract void doNotifyChunk(J pJob);

  boolean isAutoReleaseBuffer()
  {
    return mAutoRelease;
  }

  abstract void doReleaseBuffer(J pJob);

  public void run()
  {
    if(sLog.isTraceEnabled())
      sLog.trace("Starting chunk-notifier [" + getId() + "]");

    J       job     = null;

    mRunning = true;

    while(mRunning)
    {
      try {
        // take blocks until a job arrives. The interrupt sent by destroy wakes it so the loop can
        // see that mRunning is false.
        job = mQueue.take();

        try {
          if(job != null)
            doSendBlock(job);
        } finally {
          synchronized(mQueue) {
            // mSending is cleared only when nothing is left to take, whether the job succeeded or
            // failed.
            if(mQueue.isEmpty())
              mSending = false;
          }
        }

      } catch (InterruptedException e) {
        // An interrupt does not end the loop by itself; the loop stops only once mRunning is
        // false.
        if(sLog.isDebugEnabled())
          sLog.debug("Chunk-notifier [" + mExecutor.getName() + "] interrupted: " + e);

      } catch (Throwable e) {
        // Any other error from a job is logged and the loop goes on to the next job.
        sLog.info("Chunk-notifier [" + mExecutor.getName() + "] had error: " + e);
        if(sLog.isDebugEnabled())
          sLog.debug("Chunk-notifier error: " + e, e);
      }
    }

    /*
     * Release the buffers of jobs left in the queue.
     */
    if(!mQueue.isEmpty()) {
      final List<J> remaining = new ArrayList<J>(mQueue.size());
      mQueue.drainTo(remaining);
      for(J j : remaining)
        if(j != null)
          doReleaseBuffer(j);
    }

    if(sLog.isTraceEnabled())
      sLog.trace("Exiting chunk-notifier [" + getId() + "]");
  }


  private class Notifier implements Runnable
  {
    @Override
    public void run()
    {
      ChunkNotifier.this.run();
    }
  }
}
