/*
 * Supplies a fresh InputStream on request and reports the content size.
 */
package solrafen.frameworks.io;

import java.io.IOException;
import java.io.InputStream;

public interface InputStreamProvider {
    public InputStream openStream() throws IOException;
    public long getSize();
}
