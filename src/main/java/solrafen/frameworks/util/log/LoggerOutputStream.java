/*
 * Collects written bytes in a 64 KiB buffer and logs each line at info level once the buffer ends
 * with the platform line separator, which is left out of the logged text.
 */
package solrafen.frameworks.util.log;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;

/*
 * 
 * Output stream which logs every written line to an slf4j logger.
 * 
 *
 */
class LoggerOutputStream extends OutputStream {

	private final Logger m_Logger;

	private final static String LINE_SEPARATOR = System.getProperty(
			"line.separator", "\n");

	private final static int LINE_SEPARATOR_LEN = LINE_SEPARATOR.length();
	private final static byte[] LINE_SEPARATOR_BYTES = LINE_SEPARATOR
			.getBytes();

	private final byte[] m_LineBuffer = new byte[65536];
	private int m_Index;

	public LoggerOutputStream(Logger p_Log) {
		super();
		this.m_Logger = p_Log;
	}

	// byte by byte scan for line separator.
	@Override
	public synchronized void write(int p_Byte) throws IOException {
		if (m_Index >= m_LineBuffer.length) {
			// buffer full without a line separator: log all buffered bytes
			flushLine(m_Index);
		}
		m_LineBuffer[m_Index++] = (byte) p_Byte;

		int i = 1;
		// Compares the buffer tail with the separator from its last byte backwards; e.g. with
		// "\r\n", writing '\n' after '\r' matches both bytes, i passes the length and the line is
		// flushed, while a '\n' after 'a' stops at the '\r' check.
		while (m_LineBuffer[m_Index - i] == LINE_SEPARATOR_BYTES[LINE_SEPARATOR_LEN
				- i]) {
			++i;
			if (i > LINE_SEPARATOR_LEN) {
				flushLine();
				break;
			}

			if (i > m_Index) {
				break;
			}
		}
	}

	protected void flushLine() {

		flushLine(m_Index - LINE_SEPARATOR_LEN);
	}

	private void flushLine(int len) {

		try {
			final String line = new String(m_LineBuffer, 0, len);
			m_Logger.info(line);
		} catch (Exception ex) {
			// Conversion failures are logged at warn as a hex dump, and the finally resets m_Index
			// either way.
			final byte[] buf = new byte[len];
			System.arraycopy(m_LineBuffer, 0, buf, 0, len);
			m_Logger.warn(
					"Cannot convert bytes: " + ex + ". Bytes ["
							+ new String(Hex.encodeHex(buf)) + "]");
		} finally {
			m_Index = 0;
		}
	}
}
