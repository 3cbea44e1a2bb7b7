/*
 * Checked exception for a rejected request that carries a TrapError issue together with the
 * message and an optional cause.
 */
package solrafen.transfer.proxy.tx;

import solrafen.transfer.proxy.TrapError;

public class InvalidRequestException extends Exception
{
  private final   TrapError  mIssue;

  public InvalidRequestException(TrapError  pIssue,
                                 String        pMessage)
  {
    // The cause is null on this path.
    this(pIssue, pMessage, null);
  }

  public InvalidRequestException(TrapError  pIssue,
                                 String        pMessage,
                                 Throwable     pCause)
  {
    super(pMessage, pCause);

    mIssue = pIssue;
  }

  public TrapError getTrapIssue()
  {
    return mIssue;
  }

}
