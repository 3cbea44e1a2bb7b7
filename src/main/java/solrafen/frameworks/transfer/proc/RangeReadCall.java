package solrafen.frameworks.transfer.proc;

//================================================================================================
/**
 * Interface for read call that has a source offset and length.
 *
 * @param <V> the result type of the call
 * @see ReadCall
 */
public interface RangeReadCall<V>
        extends ReadCall<V> {
    /**
     * Start and length may change after construction; call uses the values set last.
     */
    void setSourceOffset(long pSrcOffset);

    void setReadLength(long pLength);
}
//================================================================================================
