package solrafen.frameworks.io.progress;

import java.io.OutputStream;

/**
 * An output stream wrapper for encapsulating another stream.
 */
public interface OutputStreamWrapper
{

    /**
     * Returns the wrapped output stream.
     *
     * @return OutputStream
     */
    OutputStream getWrappedOutputStream();
}
