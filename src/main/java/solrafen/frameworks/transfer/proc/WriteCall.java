package solrafen.frameworks.transfer.proc;

import solrafen.frameworks.job.JobRetryHandler;

import java.io.InputStream;
import java.util.concurrent.Callable;

//================================================================================================
/**
 * Interface object for writing to a cloud write handler.
 */
public interface WriteCall<V>
        extends Callable<V> {
    /**
     * Sets the input stream to read the upload from, so the framework can use it.
     *
     * @param pStream the local object data to upload
     */
    void setInputStream(InputStream pStream);

    /**
     * Replaces the number of bytes to write after construction, without building a new call.
     */
    void setNewLength(long pLength);

    /**
     * The retry handler that applies to this call.
     */
    JobRetryHandler getRetryHandler();
}
//================================================================================================
