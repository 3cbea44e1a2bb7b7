package solrafen.frameworks.browse;

import solrafen.frameworks.plugin.InterfaceAudience;
import solrafen.frameworks.plugin.InterfaceStability;

/**
 * Exception used by the mechanism of checked exception to convey information about a remote session failure as well
 * as the underlying cause of such failure.
 */
@InterfaceAudience.Public
@InterfaceStability.Stable
public class BrowseException extends Exception {

    /**
     * The error code of current {@code BrowseException}.
     */
    private final BrowseErrCode mErrCode;

    /**
     * Constructor, message and error code.
     *
     * @param pErrCode the error code, may be {@code null}, see {@link #getBrowseErrCode()}.
     * @param pMessage the message explaining the cause of exception.
     * @see Throwable#getMessage()
     */
    public BrowseException(
        final BrowseErrCode pErrCode, 
        final String pMessage)
    {
        this(pErrCode, pMessage, null);
    }
    
    /**
     * Constructor, message, error code and exception cause. Exception cause must be used to provide exception
     * which generated inconsistent state for current operation or request.
     * <p>Method {@link #getMessage()} does not include information about underlying cause,
     * this information is provided by {@link Throwable#getCause()},
     * and is to be queried separately.
     *
     * @param pErrCode the error code, may be {@code null}, see {@link #getBrowseErrCode()}.
     * @param pMessage the message explaining the cause of exception.
     * @param pCause other exception at the origin of current one, if any.
     * @see Throwable#getCause()
     */
    public BrowseException(
        final BrowseErrCode pErrCode, 
        final String pMessage, 
        final Throwable pCause)
    {
        // The error code may be null. getMessage then returns the plain message, and callers
        // comparing codes see null.
        super(pMessage, pCause);
        mErrCode = pErrCode;
    }

    /**
     * @return the error code of current exception.
     * @see BrowseErrCode
     */
    public BrowseErrCode getBrowseErrCode() {
        return mErrCode;
    }

    /**
     * Returns the message associated to current exception. In addition to superclass behavior,
     * it appends underlying error code message (if any) to the returned message.
     *
     * @return the message, followed by the error code message in parentheses if it is not empty.
     */
    @Override
    public String getMessage() {
        String s = super.getMessage();

        // For example, message "read failed" with IO_ERROR gives "read failed (IO error)", while
        // SESSION_OPERATION_ERROR adds nothing because its message is empty.
        if (mErrCode != null) {
            final String m = mErrCode.getMessage();

            if ((m != null) && (m.length() > 0)) {
                // A null super message is joined by string concatenation, so the result begins
                // with the text "null".
                s = s + " (" + m + ")";
            }
        }

        return s;
    }
}
