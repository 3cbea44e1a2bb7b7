/*
 * Checked exception that carries a TrapError hint along with its cause.
 */
package solrafen.transfer.proxy;

public class TrapException
		extends Exception
{

	private final TrapError mErrorHint;

	public TrapException(TrapError pErrorHint, Throwable pThrowable)
	{
		this(pErrorHint, null, pThrowable);
	}

	public TrapException(TrapError pErrorHint, String pErrMsg, Throwable pThrowable)
	{
		// A null or empty message is replaced by the cause's message, so pThrowable must then be
		// non-null.
		super(pErrMsg != null && pErrMsg.length() != 0 ? pErrMsg : pThrowable.getMessage(), pThrowable);
		mErrorHint = pErrorHint;
	}

	public TrapError getErrorHint()
	{
		return mErrorHint;
	}

}
