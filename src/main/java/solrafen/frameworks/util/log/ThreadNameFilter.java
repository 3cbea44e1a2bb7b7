/*
 * Replies to events by whether the whole thread name matches a regular expression, returning the
 * configured match or mismatch reply; it answers NEUTRAL by default and when stopped, given no
 * expression or given a null event.
 */
package solrafen.frameworks.util.log;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ThreadNameFilter extends Filter<ILoggingEvent> {

	protected FilterReply mOnMatch = FilterReply.NEUTRAL;
	protected FilterReply mOnMismatch = FilterReply.NEUTRAL;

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

	private Matcher mThreadName;

	private boolean mCaseSensitive;

	/**
	 * The case flag is read only here, so setCaseSensitive must come before setThreadName to take
	 * effect; the default is case-insensitive.
	 */
	public void setThreadName(String pRegex) {

		final Pattern p = mCaseSensitive ? Pattern.compile(pRegex)
				: Pattern.compile(pRegex, Pattern.CASE_INSENSITIVE);
		mThreadName = p.matcher("");
	}

	public void setCaseSensitive(boolean pValue) {

		mCaseSensitive = pValue;
	}

	@Override
	public FilterReply decide(ILoggingEvent pEvent) {

		if (!isStarted() || mThreadName == null || pEvent == null) {
			return FilterReply.NEUTRAL;
		}
		boolean matches = false;
		// One Matcher is shared by all callers, so reset and matches run under its lock to keep
		// threads from overwriting each other's input.
		synchronized (mThreadName) {
			mThreadName.reset(pEvent.getThreadName());
			matches = mThreadName.matches();
		}
		return matches ? mOnMatch : mOnMismatch;
	}

}
