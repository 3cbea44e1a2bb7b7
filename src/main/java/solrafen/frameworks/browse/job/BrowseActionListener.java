package solrafen.frameworks.browse.job;

/**
 * Callbacks are made by AbstractBrowseAction. A canceled or dead action calls none of the end
 * callbacks.
 */
public interface BrowseActionListener<V> {

    /** @param pAction the action registered onto
     */
    void actionStarts(BrowseAction<V> pAction);

    /** @param pAction the action registered onto
     * @param pMsg the error message, may be null
     * @param pT the error
     */
    void actionFailed(BrowseAction<V> pAction, String pMsg, Throwable pT);

    /** @param pAction the action registered onto
     */
    void actionCompleted(BrowseAction<V> pAction);
}
