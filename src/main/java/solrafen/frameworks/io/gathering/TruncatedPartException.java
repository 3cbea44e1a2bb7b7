/*
 * IOException subtype that only carries a message, adding nothing else.
 */
package solrafen.frameworks.io.gathering;

import java.io.IOException;

public class TruncatedPartException extends IOException
{

  public TruncatedPartException(String pMessage)
  {
    super(pMessage);
  }

}
