package solrafen.frameworks.util.clock;

import java.util.concurrent.TimeUnit;

/**
 * Chrono - Chronometric for time measurments
 * This class uses the underlying system.nanoTime method, making
 * it easy to keep track of elapsed time in nanoseconds.
 */
public final class Chrono {

	private final long mStartTimeNanos;

	public Chrono() {
		mStartTimeNanos = System.nanoTime();
	}

	/**
	 * Get the elapsed nanoseconds
	 * @return the difference between now and the start time
	 */
	public long elapsedNanos() {
		// Subtracting two nanoTime readings stays correct even if the counter wraps, but the
		// result only measures an interval, never wall-clock time.
		return System.nanoTime() - mStartTimeNanos;
	}

	/**
	 * Get the elapsed time in the provided unit
	 * @param pUnit the unit in which to return the result
	 */
	public long elapsedTime(TimeUnit pUnit) {
		// Conversion truncates toward zero, so 1999999 ns gives 1 ms.
		return pUnit.convert(elapsedNanos(), TimeUnit.NANOSECONDS);
	}

	/**
	 * Get the elapsed time in milliseconds
	 */
	public long elapsedMillis() {
		return this.elapsedTime(TimeUnit.MILLISECONDS);
	}

}
