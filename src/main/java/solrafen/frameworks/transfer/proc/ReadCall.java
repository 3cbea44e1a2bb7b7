package solrafen.frameworks.transfer.proc;

import solrafen.frameworks.job.JobRetryHandler;

import java.io.OutputStream;
import java.util.concurrent.Callable;

//================================================================================================
/**
 * Interface object for reading from HCS into an output stream.
 */
public interface ReadCall<V>
        extends Callable<V> {
    /**
     * Sets the output stream to write the download to, so the framework can use it.
     *
     * @param pStream the stream receiving the downloaded data
     */
    void setOutputStream(OutputStream pStream);

    /**
     * The retry handler for this call; RangeDownload asks its session for it each time rather than
     * storing it.
     */
    JobRetryHandler getRetryHandler();
}
