package solrafen.frameworks.io.progress;

import java.io.InputStream;

/**
 * An input stream wrapper for encapsulating another stream.
 */
public interface InputStreamWrapper
{

    /**
     * Returns the wrapped input stream.
     *
     * @return InputStream
     */
    InputStream getWrappedInputStream();
}
