package solrafen.frameworks.io;

/**
 * Interface used to track whether bytes have been throttled.
 */
public interface ThrottlingInputStream {

  /**
   * Return truthy if the read has been throttled.
   *
   * @return true if the read has been throttled
   */
  boolean didThrottle();

  void rateRecovered();

  /**
   * Observer notified of changes in the throttling state.
   */
  public static interface ThrottlingObserver {
    /**
     * Receives the new throttling state on each change.
     */
    void throttling(boolean pThrottling);
  }

}
