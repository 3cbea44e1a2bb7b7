/*
 * Encodes each logging event with one of two pattern layouts: when the event's MDC holds a
 * non-empty value under the configured key that differs from the ignored value, the key pattern
 * layout is used, otherwise the inherited layout. start has to build the key layout from
 * keyPattern before the superclass starts, and doEncode writes the chosen layout's text as bytes
 * in the encoder charset, flushing when immediate flush is on.
 */
package solrafen.frameworks.util.log;

import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Layout;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

public class AsPatternEncoder extends PatternLayoutEncoder {

	private String mKey;
	private String mIgnoredValue;
	private String mKeyPattern;
	private PatternLayout mKeyPatternLayout;

	public String getKey() {

		return mKey;
	}

	public void setKey(String pKey) {

		mKey = pKey;
	}

	public String getKeyPattern() {

		return mKeyPattern;
	}

	public void setKeyPattern(String pKeyPattern) {

		mKeyPattern = pKeyPattern;
	}

	public String getIgnoredValue() {

		return mIgnoredValue;
	}

	public void setIgnoredValue(String pIgnoredValue) {

		mIgnoredValue = pIgnoredValue;
	}

	@Override
	public void start() {

		// An unset or empty key pattern leaves mKeyPatternLayout null.
		if (mKeyPattern != null && !mKeyPattern.isEmpty()) {
			PatternLayout patternLayout = new PatternLayout();
			patternLayout.setContext(context);
			patternLayout.setPattern(mKeyPattern);
			patternLayout.start();
			mKeyPatternLayout = patternLayout;
		}

		super.start();
	}

	public boolean hasKey(ILoggingEvent event) {

		Map<String, String> mdcMap = event.getMDCPropertyMap();
		if (mdcMap == null) {
			return false;
		}
		String mdcValue = mdcMap.get(mKey);
		if (mdcValue == null || mdcValue.isEmpty()) {
			return false;
		}
		// An unset or empty ignored value disables this check; e.g. with ignored value "none", an
		// MDC value "none" counts as no key.
		if (mIgnoredValue != null && !mIgnoredValue.isEmpty()
				&& mIgnoredValue.equals(mdcValue)) {
			return false;
		}
		return true;
	}

	private byte[] convertToBytes(String s) {

		// Without a configured charset the platform default encoding is used.
		if (getCharset() == null) {
			return s.getBytes();
		}

		try {
			return s.getBytes(getCharset().name());
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(
					"An existing charset cannot possibly be unsupported.");
		}
	}

	@Override
	public void doEncode(ILoggingEvent pEvent) throws IOException {

		final Layout<ILoggingEvent> layoutToUse = hasKey(pEvent)
				? mKeyPatternLayout : layout;
		final String txt = layoutToUse.doLayout(pEvent);
		outputStream.write(convertToBytes(txt));
		if (isImmediateFlush()) {
			outputStream.flush();
		}
	}
}
