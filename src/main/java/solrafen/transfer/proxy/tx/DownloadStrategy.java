/*
 * Transfer strategy for downloads that builds one read job per block. Each job is backed by a
 * ranged read of the transfer's URI through the remote session, with the strategy's error
 * translator attached. Without scattering, the job reads the block's chunk length at the given
 * offset into a buffer from the given pool. With a ScatteringDownload, the block is mapped to a
 * scattering part, and the job reads that part's own offset and length. destroy tears down the
 * base strategy first and then the scattering.
 */
package solrafen.transfer.proxy.tx;

import solrafen.clouds.storage.Connector;
import solrafen.frameworks.io.pool.BufferPool;
import solrafen.frameworks.io.scattering.ScatteringPart;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.transfer.ScatteringDownload;
import solrafen.frameworks.transfer.job.BaseReadJob;
import solrafen.frameworks.transfer.job.ReadJobWCall;
import solrafen.frameworks.transfer.job.ScatteringReadJob;
import solrafen.frameworks.transfer.proc.RangeDownload;
import solrafen.frameworks.transfer.proc.RangeReadCall;

import java.io.IOException;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadStrategy extends TransferStrategy
{
  private static final Logger sLog = LoggerFactory.getLogger(DownloadStrategy.class);

  /*
   * scattering allocated buffers:
   */
  private final ScatteringDownload  mScattering;

  public DownloadStrategy(TrapTransfer  pTransfer,
                          Connector       pSession,
                          JobExecutor       pExecutor,
                          ScatteringDownload pScattering)
  {
    super(pTransfer, pSession, pExecutor);

    // might be null
    mScattering   = pScattering;

    if(sLog.isTraceEnabled())
      sLog.trace("DownloadStrategy with scattering [" + mScattering + "]");
  }

  public boolean isScattering()
  {
    return mScattering != null;
  }

  @SuppressWarnings("unchecked")
  protected BaseReadJob<?> createReadJob(long        pBlock,
                                         long        pSrcOffset,
                                         BufferPool  pBufferPool)
  {
    if(mScattering == null)
    {
      // A negative length marks a read past the end of the file, and it is rejected with the
      // block, offset and transfer in the message.
      final long  length = getTransfer().getChunkReadLength(pBlock);
      // < 0 means EOF
      if(length < 0)
        throw new IllegalArgumentException("Invalid read at block [" + pBlock + "], offset [" + pSrcOffset + "]" +  " for transfer [" + getTransfer() + "]");

      return new ReadJobWCall(pBufferPool,
                              pBlock,
                              pSrcOffset,
                              length,
                              createReadCall(getTransfer().getURI(),
                                             pSrcOffset,
                                             length)
      );
    } else {
      // The pool argument is not used on this path.
      final ScatteringPart sc = mScattering.read(pBlock, pSrcOffset);

      // null is returned when no part is found or the part already has a job owner, so callers
      // must accept null from this method.
      return sc != null && !sc.hasJobOwner()
          ? new ScatteringReadJob(pBlock, sc, createReadCall(getTransfer().getURI(), sc.getSrcOffset(), sc.getPartLength()))
          : null;
    }
  }

  public void releaseChunkBuffer(long pChunkId, long pSrcOffset) throws IOException
  {
    // Call this only when isScattering() is true, because mScattering is used here without a null
    // check.
    mScattering.releaseChunkBuffer(pChunkId, pSrcOffset);
  }

  @Override
  public void destroy()
  {
    super.destroy();

    if(mScattering != null)
      mScattering.destroy();
  }

  // =========================================================================

  protected RangeReadCall createReadCall(URI  pURI,
                                         long pSrcOffset,
                                         long pLength)
  {
    if(sLog.isTraceEnabled())
      sLog.trace("createReadCall path [" + pURI.getPath() + "], off[" + pSrcOffset + "],len [" + pLength + "]");

    final RangeDownload<?> result = new RangeDownload(getRemoteSession(), pURI, pSrcOffset, pLength);
    // Remote read errors from this call pass through the strategy's error translator.
    result.setErrorTranslator(getErrorTranslator());
    return result;
  }
}
