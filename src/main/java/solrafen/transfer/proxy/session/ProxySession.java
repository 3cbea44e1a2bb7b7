package solrafen.transfer.proxy.session;

import solrafen.frameworks.browse.AsyncBrowseSession;
import solrafen.frameworks.io.Connectable;
import solrafen.frameworks.io.buffer.DataBuffer;
import solrafen.transfer.proxy.tx.InvalidRequestException;
import solrafen.transfer.proxy.tx.TrapTransfer;
import solrafen.transfer.proxy.tx.TxListener;

/**
 * An interface of a Proxy session.
 */
public interface ProxySession extends Connectable {

    /**
     * Sets the configuration on the session
     * @param pConfig the configuration to switch to
     * @throws InvalidRequestException if the request is invalid
     */
    void setSessionConfig(SessionConfig pConfig) throws InvalidRequestException;

    /**
     * The boolean result reports the outcome of disconnecting the given listener.
     */
    boolean disconnect(TxListener pListener);

    /**
     * Closes the session and releases the used resources.
     */
    void destroy();
  
    boolean hasTransfers();
  
    int getActiveTransfers();
  
    SessionKey getSessionKey();
  
    void startTransfer(TrapTransfer pTrapTransfer, TxListener pListener) throws InvalidRequestException;
  
    void getUploadConfig(TrapTransfer pTrapTransfer, TxListener pListener) throws InvalidRequestException;
  
    boolean cancelTransfer(String pJobId) throws InvalidRequestException;
  
    boolean isTransferCanceled(String pJobId);
  
    /**
     * finishTransfer may reject the job id with InvalidRequestException, while transferFinished
     * declares no checked exception, so its callers need no handler.
     */
    TrapTransfer finishTransfer(String pJobId) throws InvalidRequestException;
  
    TrapTransfer transferFinished(String pJobId);
  
    /**
     * write, read and releaseData address data by job id plus stream id, and each may reject a
     * request with InvalidRequestException.
     */
    void write(String pJobId, long pStreamId, DataBuffer pData) throws InvalidRequestException;
  
    void read(String pJobId, long pStreamId) throws InvalidRequestException;
  
    void releaseData(String pJobId, long pStreamId) throws InvalidRequestException;
  
    void reportStatus();
  
    /**
     * Creates a browse session.
     * @return the browse session
     */
    AsyncBrowseSession createBrowseSession();
  
    /**
     * Gets the browse session of this session.
     * @return the browse session
     */
    AsyncBrowseSession getBrowseSession();
}
