/*
 * Decides whether an invalid request aborts processing. Both constants log the exception at error
 * level with their name. STRICT then rethrows it, while LENIENT swallows it and lets the caller go
 * on.
 */
package solrafen.transfer.proxy.tx;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum ErrorPolicy
{

  STRICT(false),
  LENIENT(true);

  private final boolean                     mLenient;

  /*
   * logger:
   */
  private static final Logger sLog = LoggerFactory.getLogger(ErrorPolicy.class);

  private ErrorPolicy(boolean pLenient)
  {
    mLenient = pLenient;
  }

  public void maybeReject(InvalidRequestException pEx) throws InvalidRequestException
  {
    logException(this, pEx);
    if(!mLenient)
      throw pEx;
  }

  // ==========================================================================

  protected static void logException(ErrorPolicy  pPolicy,
                                     Exception    pEx)
  {
    sLog.error(pPolicy.name() + ": " + pEx.getMessage(), pEx);
  }

}
