/*
 * A checked exception for buffer pool failures that carries a Hint classifying the cause.
 * Constructors that take no hint set UNKNOWN.
 */
package solrafen.frameworks.io.pool;

import solrafen.frameworks.plugin.InterfaceAudience;
import solrafen.frameworks.plugin.InterfaceStability;

@InterfaceAudience.Public
@InterfaceStability.Stable
public class BufferPoolException extends Exception
{

    public enum Hint
    {
        NULL_BUFFER, OUT_OF_MEMORY, BACKIN_ARRAY_NOT_ACCESSIBLE, NOT_RELEASABLE,
        POOL_EXHAUSTED, POOL_EXHAUSTED_STOP_WAIT, ON_RETURN, ON_RETURN_BUFFER_NOT_BELONG, ON_CLOSE,
        CLOSED, ON_INIT, ON_RETRIEVE, UNKNOWN;
    }

    private final Hint mHint;

    public BufferPoolException(String pMessage)
    {
        this(pMessage, null);
    }

    public BufferPoolException(Throwable pCause)
    {
        // The message is passed as null explicitly, so getMessage returns null instead of the
        // cause's text.
        this(null, pCause);
    }


    public BufferPoolException(String pMessage, Throwable pCause)
    {
        this(pMessage, pCause, Hint.UNKNOWN);
    }

    public BufferPoolException(String pMessage, Throwable pCause, Hint pHint)
    {
        super(pMessage, pCause);
        mHint = pHint;
    }

    public Hint getHint()
    {
        return mHint;
    }

}
