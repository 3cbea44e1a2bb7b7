package solrafen.frameworks.io;

import java.util.Locale;

/**
 * Helper class to limit the data rate (throttle) to a maximum value. The rate is expressed in
 * Megabits per second. The default is {@link Double#MAX_VALUE} which <i>mean</i> 'unlimited'.
 */
public class ByteRateLimiter {
  public static final double ONE_BPS = 0.000001D;
  public static final double EPSILON = 0.0000001D;
  public static final double UNLIMITED = Double.MAX_VALUE;

  private volatile double mMbps;
  private volatile double mNanosPerByte;
  /**
   * The clock starts at construction, so the first throttle call earns credit for all time since
   * the limiter was created.
   */
  private volatile long mLastNanos = System.nanoTime();

  public ByteRateLimiter() {
    this(UNLIMITED);
  }

  public ByteRateLimiter(double pMbps) {
    setRate(pMbps);
  }

  public double getRate() {
    return mMbps;
  }

  double getNanosPerByte() {
    return mNanosPerByte;
  }

  void setLastNanos(long pLastNanos) {
    mLastNanos = pLastNanos;
  }

  long getLastNanos() {
    return mLastNanos;
  }

  public double setRate(double pMbps) {
    if (pMbps <= 0D) {
      throw new IllegalArgumentException("Target throughput must be positive not: " + pMbps);
    }

    // Read before mMbps is overwritten; on the constructor's first call mMbps is still 0, so delta
    // equals the new rate.
    double delta = pMbps - mMbps;

    mMbps = pMbps;
    // 8 bits per byte, 1 Mbps = 1e6 bits per second -> 8000 ns per byte at 1 Mbps
    mNanosPerByte = 8000D / pMbps;

    return delta;
  }

  /**
   * Determine the number of bytes which can be 'sent' without exceeding the target bandwidth.
   * If less data than available can be given it means that the current thread can be paused for some time, thus regulating the bandwidth.
   *
   * @param pBytes Number of bytes which could be 'sent'
   * @return A value less or equal than <code>pBytes</code>.
   * @see #UNLIMITED
   */
  public int throttle(int pBytes) {
    // Exact match only: any finite rate, however large, goes through timing. This path leaves
    // mLastNanos untouched.
    if (mMbps == UNLIMITED) {
      return pBytes;
    }

    long curNS = System.nanoTime();

    // A zero or negative request resets the clock, discarding any credit built up so far.
    if (pBytes <= 0) {
      mLastNanos = curNS;
      return pBytes;
    }

    // At 8 Mbps mNanosPerByte is 1000, so 5000 ns since the last send allows 5 bytes.
    double throttled = throttledBytes(curNS);
    long result = (long) Math.floor(throttled);

    if (result >= pBytes) {
      // throttled bytes are greater, no pause
      mLastNanos = curNS;
      return pBytes;
    }

    if (result == 0) {
      try {
        // we can send less than 1 byte, force to 1
        pause(curNS, getTargetNS(1));
      } catch (InterruptedException e) {
        /* user thread may have been interrupted */
      }

      result = 1;
    }

    // Taken after any pause, so time spent sleeping is not counted as credit for the next call.
    mLastNanos = System.nanoTime();
    return (int) result;
  }

  /**
   * Compute the number of bytes allowed since the last send operation.
   *
   * @param pCurrNanos Current time
   * @return The number of bytes which can be sent at the target rate
   * @see System#nanoTime()
   */
  protected double throttledBytes(final long pCurrNanos) {
    return ((double) (pCurrNanos - mLastNanos)) / mNanosPerByte;
  }

  protected long getTargetNS(int pBytes) {
    // At 8 Mbps, one byte gives a target 1000 ns after the last send, not after now.
    return mLastNanos + ((long) (pBytes * mNanosPerByte));// start at last send operation
  }

  /**
   * Pause (throttle) the thread.
   *
   * @param pCurrNanos    The current time
   * @param pTargetNanos The time to at least wait for
   * @return Time taken doing the operation
   * @throws InterruptedException {@link Thread#sleep(long, int)} was interrupted.
   */
  protected long pause(final long pCurrNanos, final long pTargetNanos) throws InterruptedException {
    long startNS = pCurrNanos;
    long curNS = pCurrNanos;

    long pauseNS = 0;

    // Loop because sleep may return early; the time is read again until the target is reached.
    // Example: 2,500,000 ns sleeps as 2 ms plus 500,000 ns.
    while (true) {
      pauseNS = pTargetNanos - curNS;

      if (pauseNS <= 0) {
        break; // nothing to do
      }

      Thread.sleep((int) (pauseNS / 1000000L), (int) (pauseNS % 1000000L));
      curNS = System.nanoTime();
    }

    return curNS - startNS;
  }

  public static String formatMbps(double pMbps) {
    if (pMbps == UNLIMITED) {
      return "unlimited bw";
    }

    // Example: 1500 gives "1.50 Gbps" and 0.5 gives "500.00 Kbps".
    if (pMbps >= 1000D * 1000D) {
      return String.format(Locale.US, "%1$.2g Gbps", (pMbps / 1000D));
    } else if (pMbps >= 1000D) {
      return String.format(Locale.US, "%1$.2f Gbps", (pMbps / 1000D));
    } else if (pMbps >= 1) {
      return String.format(Locale.US, "%1$.2f Mbps", pMbps);
    } else if (pMbps >= 0.001D) {
      return String.format(Locale.US, "%1$.2f Kbps", (pMbps * 1000D));
    } else {
      return String.format(Locale.US, "%1$.2f bps", (pMbps * (1D * 1000 * 1000)));
    }
  }
}
