package solrafen.frameworks.remote;

import solrafen.frameworks.httpclient.HttpClientConfig;
import solrafen.frameworks.transfer.TransferConfig;

/**
 * Storage specific configuration.
 * 
 */
public interface StorageConfig
{
    /**
     * @return parameters required to drive transfers.
     * 
     */
    public TransferConfig getTransferConfig();

    /**
     * @return HTTP client configuration, to be used to create the adaptor
     *         talking with the storage.
     * 
     */
    public HttpClientConfig getHttpConfig();
}
