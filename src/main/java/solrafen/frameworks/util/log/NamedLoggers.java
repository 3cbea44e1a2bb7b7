/*
 * Holds shared MDC key names and loggers with fixed names; AsSiftingAppender reads the
 * session-error key from the MDC to choose where a finished session file is queued.
 */
package solrafen.frameworks.util.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Utility class with logger instances with well-known names.
 * 
 *
 */
public class NamedLoggers {

	public static final String MDC_KEY_SESSION_ID = "sessionid";
	public static final String MDC_KEY_SESSION_ERROR = "sessionerror";

	private NamedLoggers() {
	}

	public static final Logger START_LOG = LoggerFactory.getLogger("START_LOG");
	public static final Logger BUF_POOL_LOG = LoggerFactory
			.getLogger("BUFFER_POOL");
	public static final Logger TRANSFER_STATS_LOG = LoggerFactory
			.getLogger("TRANSFER_STATS");
}
