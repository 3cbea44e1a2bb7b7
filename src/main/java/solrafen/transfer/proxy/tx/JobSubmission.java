/*
 * Wraps one transfer job and submits it through the TxManager's current strategy, either queued or
 * immediately. Jobs that are already cancelled or done are skipped, and submit returns false for
 * them. A RejectedExecutionException reaches the caller unchanged. Any other submission failure is
 * logged, reported to the manager through jobError, and answered with false.
 */
package solrafen.transfer.proxy.tx;

import solrafen.frameworks.job.AsJob;

import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class JobSubmission
{
  private final TxManager            mTxManager;
  private final AsJob<?> mTransferPart;

  /*
   * logger:
   */
  protected static final Logger sLog = LoggerFactory.getLogger(JobSubmission.class);

  // ==========================================================================

  JobSubmission(TxManager  pTxManager, AsJob<?>   pPart)
  {
    super();

    if(pTxManager == null)
      throw new IllegalArgumentException("Null manager not allowed.");

    if(pPart == null)
      throw new IllegalArgumentException("Null part not allowed.");

    mTxManager      = pTxManager;
    mTransferPart   = pPart;

  }

  AsJob<?> getTransferJob()
  {
    return mTransferPart;
  }

  boolean submitImmediately()
  {
    return submit(true);
  }

  boolean submit()
  {
    return submit(false);
  }

  private boolean submit(boolean pImmediately)
  {
    final AsJob<?> job =  getTransferJob();

    if(job.isCancelled() || job.isDone())
      return false;

    // The strategy is fetched again on each submit, so the manager's current strategy is used.
    final TransferStrategy strategy = this.mTxManager.getStrategy();
    Future<? extends AsJob<?>> fu = null;
    try {
      fu = pImmediately ? strategy.submitImmediately(job) : strategy.submitJob(job);

      if(sLog.isTraceEnabled())
        sLog.trace("Submitted <" + job + ">");

    } catch(RejectedExecutionException e) {
      // Rejection goes back to the caller and is not reported to the manager as a job error.
      throw e;

    } catch(Throwable t) {
      failed("Couldn't submit: " + job + ", error: " + t, t);
      return false;
    }

    return true;
  }

  void failed(String pMessage, Throwable t)
  {
    sLog.warn(pMessage);
    // The stack trace is logged only at debug level; the warning holds just the message.
    if(t != null && sLog.isDebugEnabled())
      sLog.debug(pMessage, t);

    // The manager is told about the failure together with this submission's job.
    this.mTxManager.jobError(getTransferJob(), pMessage, t);
  }

  @Override
  public String toString()
  {
    return
        "[JobSubmission"
            + " - part: " + this.mTransferPart
            + ", txManager: " + this.mTxManager;
  }

}
