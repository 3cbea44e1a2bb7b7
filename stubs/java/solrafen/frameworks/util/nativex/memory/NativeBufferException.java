/*
 * STAND-IN: part of the in-process replacement for the native shared-memory buffer library,
 * which can't be had here. See README, "Stand-ins".
 */
package solrafen.frameworks.util.nativex.memory;

public class NativeBufferException extends Exception
{
    public NativeBufferException(final String pMessage)
    {
        super(pMessage);
    }
}
