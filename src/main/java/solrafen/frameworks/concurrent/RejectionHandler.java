package solrafen.frameworks.concurrent;

/**
 * A rejection handler as a single method interface implementation for
 * {@link ThreadedExecutor#setRejectionHandler(RejectionHandler)
 * }.
 * 
 * @param <T>
 *            the type of rejected tasks.
 * 
 */
public interface RejectionHandler<T extends Runnable> {
	/**
	 * Receives the rejected task on the thread that submitted it.
	 */
	void rejectedExecution(T pRunnable);
}
