/*
 * Declares a checked IOException subtype built from a message and an optional cause, both passed
 * straight to IOException.
 */
package solrafen.frameworks.io.progress;

import java.io.IOException;

/**
 * An {@link IOException} signalling an unrecoverable error.
 */
public class UnrecoverableIOException extends IOException
{
    private static final long serialVersionUID = 1423979730178522822L;

    public UnrecoverableIOException(String pMessage)
    {
        // Passes a null cause, so getCause() returns null for an exception built from a message
        // alone.
        this(pMessage, null);
    }

    public UnrecoverableIOException(String pMessage, Throwable pCause)
    {
        super(pMessage, pCause);
    }
}
