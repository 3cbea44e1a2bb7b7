package solrafen.frameworks.browse.job;

/** An asynchronous browse action, whose listeners are notified of its start, failure or completion.
 */
public interface BrowseAction<V> {

    /** Cancels the action.
     *
     */
    void cancel();

    /** @return true after cancel has been claimed
     */
    boolean isActionCanceled();

    /** @return true when the action went to its end with success
     */
    boolean isActionCompleted();

    /** @return true when the action failed
     */
    boolean isActionFailed();

    /** @return the timestamp of the action start, -1 if not yet started
     */
    long getStartTime();

    /** @return the timestamp of the action end, -1 if not finished yet
     */
    long getEndTime();

    /** Starts the action.
     *
     * Depending on the implementation, the actual work may be launched asynchronously.
     *
     * @throws Exception can happen when the command to start the action fails
     */
    void start() throws Exception;

    /** @param pListener a listener for the notifications of the action status
     */
    void addListener(BrowseActionListener<?> pListener);

    /** @param pListener a listener for the notifications of the action status
     */
    void removeListener(BrowseActionListener<?> pListener);

    /** @return the result produced by this action once complete and OK
     */
    V getResult();

    /** Waits until the action ends, and returns the result. There are 3 switches to the timeout value:
     * <ul>
     * <li>0 -> simply returns as {@link #getResult()} was called: the action may or not be completed, and the result may be null even if it succeeded.
     * <li>positive -> stop waiting after that amount of time (and a timeout exception will be thrown)
     * <li>negative -> wait without a practical limit
     * </ul>
     *
     * @param pTimeout milliseconds to wait, see details above
     * @return the result if any, and the action completed successfully, null otherwise.
     */
    V getResult(long pTimeout) throws Exception;
}
