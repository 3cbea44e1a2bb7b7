/*
 * Adds a reposition operation that moves an input stream's read position to an absolute index. The
 * nested byte-array version sets the inherited position field directly.
 */
package solrafen.frameworks.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public interface PositionableInputStream {
	public void reposition(long pPosition) throws IOException;
	
	public static class PositionableBAIStream extends ByteArrayInputStream implements PositionableInputStream {
		public PositionableBAIStream(byte[] pBuf) {
			super(pBuf);
		}

		public PositionableBAIStream(byte[] pBuf, int pOff, int pLen) {
			super(pBuf, pOff, pLen);
		}

		@Override
		public synchronized void reposition(long pPosition) throws IOException {
			// Valid positions run from 0 to buf.length - 1 over the whole array, whatever offset
			// and length the constructor was given.
			if (pPosition < 0 || pPosition >= buf.length)
				throw new IOException("Position [" + pPosition + "] out of range.");
			this.pos = (int) pPosition;
		}
	}
}
