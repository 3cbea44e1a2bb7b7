package solrafen.frameworks.concurrent;

/**
 * An exception wrapping a resumable runnable.
 * 
 * 
 */
public class ResumableException extends RuntimeException {

	private final ResumableRunnable mResumable;

	/**
	 * Simply delegates to
	 * {@link #ResumableException(ResumableRunnable, String, Throwable)} given an
	 * empty cause.
	 * 
	 * @see #ResumableException(ResumableRunnable, String, Throwable)
	 * 
	 * @param pResumable
	 *            the paused resumable (never <code>null</code>).
	 * @param pMessage
	 *            probably saying why it has paused
	 *            
	 */
	public ResumableException(final ResumableRunnable pResumable,
			final String pMessage) {
		// A null cause makes getCause() return null.
		this(pResumable, pMessage, null);
	}

	/**
	 * An exception with the reason of the pause of the wrapped resumable.
	 * 
	 * @param pResumable
	 *            the wrapped resumable (never <code>null</code>)
	 * @param pMessage
	 *            probably saying why it was paused
	 * @param pCause
	 *            an exception causing the problem which lead to the pause
	 * @see #ResumableException(ResumableRunnable, String)
	 */
	public ResumableException(final ResumableRunnable pResumable,
			final String pMessage, final Throwable pCause) {
		// The super call must come first, so the null check can only follow it.
		super(pMessage, pCause);
		// Rejecting null here means getResumable never returns null.
		if (pResumable == null) {
			throw new IllegalArgumentException("Null resumable not allowed.");
		}
		mResumable = pResumable;
	}

	/**
	 * Returns the wrapped resumable.
	 * 
	 * @return the wrapped resumable
	 */
	public ResumableRunnable getResumable() {
		return mResumable;
	}

}
