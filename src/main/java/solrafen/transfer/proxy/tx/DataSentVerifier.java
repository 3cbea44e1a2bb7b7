/*
 * Runs an optional finalizer job to its end on the calling thread and rethrows the finalizer's
 * error if there is one. It then polls the chunk notifier every 50 ms until the notifier's queue
 * is empty and it is not sending, or until this job is cancelled. A finalizer that finishes
 * without completing and without an error is only logged as a warning. The result is the
 * finalizer's result, or null when there is no finalizer.
 */
package solrafen.transfer.proxy.tx;

import solrafen.frameworks.job.AsJob;
import solrafen.frameworks.job.BaseJob;
import solrafen.frameworks.job.JobListener;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DataSentVerifier extends BaseJob<Object>
{
  private final        ChunkNotifier<?>       mChunkNotifier;
  private final        AsJob<?>               mFinalizer;

  /*
   * logger:
   */
  protected static final Logger sLog = LoggerFactory.getLogger(DataSentVerifier.class);


  DataSentVerifier(ChunkNotifier<?> pChunkNotifier, AsJob<?> pFinalizer)
  {
    super();

    if(pChunkNotifier == null)
      throw new IllegalArgumentException("Null chunk notifier not allowed.");

    mChunkNotifier  = pChunkNotifier;
    mFinalizer      = pFinalizer;
  }

  @Override
  protected void runImpl() throws Throwable
  {
    // An AtomicBoolean lets the listener set the flag from whichever thread finishes the
    // finalizer.
    final AtomicBoolean completed = new AtomicBoolean();

    if(sLog.isDebugEnabled())
      sLog.debug("Starting DataSentVerifier with finalizer: " + mFinalizer);

    if(mFinalizer != null)
    {
      mFinalizer.addJobListener(new JobListener()
      {
        @Override
        public void jobStarted(AsJob pJob) { }

        @Override
        public void jobFinished(AsJob pJob, boolean pCompleted) {
          completed.set(pCompleted);
        }

        @Override
        public void jobError(AsJob pJob) { }

        @Override
        public void jobTerminated(AsJob pJob) { }
      });

      mFinalizer.run();
      mFinalizer.getFutureThis(); // wait for completion
      if(mFinalizer.getError() != null)
        throw mFinalizer.getError();
    }
    else
    {
      // No finalizer counts as completed, so no warning is logged.
      completed.set(true);
    }

    // false means the finalizer reported that it finished without completing, or its listener
    // never fired.
    if(!completed.get())
      sLog.warn("Finalizer did not complete and didn't have error!");

    if(sLog.isDebugEnabled())
      sLog.debug("Start checking sender queue: " + mChunkNotifier.getQueueSize() + ", sending: " + mChunkNotifier.isSending());

    boolean done = false;
    while(!done && !isCancelled())
    {
      // Both checks are needed: the queue can be empty while the worker is still notifying the
      // last job, and mSending stays true until that job is done.
      if(mChunkNotifier.isQueueEmpty() && !mChunkNotifier.isSending())
        done = true;

      if(!done && !isCancelled())
      {
        if(sLog.isTraceEnabled())
          sLog.trace("Checking sender queue: " + mChunkNotifier.getQueueSize() + ", sending: " + mChunkNotifier.isSending());

        // An interrupt is ignored here; the loop just checks for cancellation again.
        try { Thread.sleep(50); } catch(InterruptedException ignore) { }
      }
    }
  }

  @Override
  public Object getResult()
  {
    return mFinalizer == null ? null : mFinalizer.getResult();
  }
}
