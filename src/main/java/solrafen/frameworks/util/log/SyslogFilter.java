/*
 * Decides on logging events by logger name or marker: events from the logger named by syslogger
 * get the match reply, other events get it only when their marker is the configured marker or one
 * it references, and the mismatch reply otherwise, including events with no marker. Both replies
 * default to NEUTRAL, and the filter answers NEUTRAL until start succeeds, which needs a marker.
 */
package solrafen.frameworks.util.log;

import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class SyslogFilter extends Filter<LoggingEvent> {

	protected FilterReply mOnMatch = FilterReply.NEUTRAL;
	protected FilterReply mOnMismatch = FilterReply.NEUTRAL;
	protected Marker mMarkerToMatch;
	protected String mSyslogger;

	/**
	 * Strings other than NEUTRAL, ACCEPT or DENY, compared case-sensitively, leave the reply
	 * unchanged.
	 */
	final public void setOnMatch(String action) {
		if ("NEUTRAL".equals(action)) {
			mOnMatch = FilterReply.NEUTRAL;
		} else if ("ACCEPT".equals(action)) {
			mOnMatch = FilterReply.ACCEPT;
		} else if ("DENY".equals(action)) {
			mOnMatch = FilterReply.DENY;
		}
	}

	final public void setOnMismatch(String action) {
		if ("NEUTRAL".equals(action)) {
			mOnMismatch = FilterReply.NEUTRAL;
		} else if ("ACCEPT".equals(action)) {
			mOnMismatch = FilterReply.ACCEPT;
		} else if ("DENY".equals(action)) {
			mOnMismatch = FilterReply.DENY;
		}
	}

	@Override
	public void start() {
		if (mMarkerToMatch != null) {
			super.start();
		} else {
			addError("The marker property must be set for [" + getName() + "]");
		}
	}

	@Override
	public FilterReply decide(LoggingEvent pEvent) {
		if (!isStarted()) {
			return FilterReply.NEUTRAL;
		}
		if (mSyslogger != null && mSyslogger.equals(pEvent.getLoggerName())) {
			return mOnMatch;
		}

		Marker marker = pEvent.getMarker();
		if (marker == null) {
			return mOnMismatch;
		}

		if (mMarkerToMatch.contains(marker)) {
			return mOnMatch;
		} else {
			return mOnMismatch;
		}
	}

	public void setMarker(String markerStr) {
		if (markerStr != null) {
			this.mMarkerToMatch = MarkerFactory.getMarker(markerStr);
		}
	}

	final public void setSyslogger(String pSyslogger) {

		mSyslogger = pSyslogger;
	}
}
