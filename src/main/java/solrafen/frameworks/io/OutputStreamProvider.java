/*
 * Supplies an OutputStream on request, opened through openStream.
 */
package solrafen.frameworks.io;

import java.io.IOException;
import java.io.OutputStream;

public interface OutputStreamProvider {
    public OutputStream openStream() throws IOException;
}
