package solrafen.frameworks.util.log;

import java.io.PrintStream;

import org.slf4j.Logger;

/**
 * Re-directs written text to slf4j logger.
 * 
 *
 */
public class LoggerPrintStream extends PrintStream {

	/**
	 * Each printed line becomes one info event on the given logger.
	 */
	public LoggerPrintStream(Logger p_Logger) {
		super(new LoggerOutputStream(p_Logger));
	}
}
