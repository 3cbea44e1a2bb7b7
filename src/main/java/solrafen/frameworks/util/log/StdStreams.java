package solrafen.frameworks.util.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class which redirects stdout/stderr to {@link LoggerPrintStream} and
 * friends.
 * 
 *
 */
public class StdStreams {

	/**
	 * Replaces System.out and System.err by redirecting streams to logger.
	 * 
	 */
	public static void redirectStandardIoStreams() {
		Logger stdout = LoggerFactory.getLogger("STD_OUT");
		// Redirects only when this logger is enabled for error. The confirmation line already
		// passes through the new stream.
		if (stdout.isErrorEnabled()) {
			System.setOut(new LoggerPrintStream(stdout));
			System.out.println("std-out redirected");
		}
		Logger stderr = LoggerFactory.getLogger("STD_ERR");
		if (stderr.isErrorEnabled()) {
			System.setErr(new LoggerPrintStream(stderr));
			System.err.println("std-err redirected");
		}
	}
}
