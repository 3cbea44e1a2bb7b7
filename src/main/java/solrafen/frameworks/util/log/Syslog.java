package solrafen.frameworks.util.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * Shared syslog logger and marker. Either one reaches SyslogFilter, by logger name or by marker.
 */
public class Syslog {

	private static final String SYSLOG_MARKER = "syslog";

	private Syslog() {
	}

	private static final Logger sLog = LoggerFactory
			.getLogger(Syslog.class);

	/**
	 * 
	 * @return the 'syslog' logger singleton. This will log under the given
	 *         "Logger" name "solrafen.frameworks.util.log.Syslog"
	 */
	public static Logger getSyslog() {
		return sLog;
	}

	/**
	 * 
	 * @return the 'syslog' marker. Alternatively - one can use getSyslog()
	 * 
	 * <pre>
	 * <code>
	 * 
	 * static final Logger log = LoggerFactory.getLogger(Main.class);
	 * 
	 * static final Logger syslog = Syslog.getSyslog();
	 * 
	 * log.debug("test");
	 * syslog.debug("test");
	 * log.debug(Syslog.getSyslogMarker(), "test");
	 * </code>
	 * </pre>
	 * 
	 * The three calls above are equivalent.
	 *
	 */
	public static Marker getSyslogMarker() {
		// Matches a SyslogFilter whose marker is set to "syslog".
		return MarkerFactory.getMarker(SYSLOG_MARKER);
	}
}
