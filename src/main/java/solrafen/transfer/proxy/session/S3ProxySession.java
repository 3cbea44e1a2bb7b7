/*
 * Opens proxy sessions on S3 URIs: it builds an S3Connector from the session key's URI, the user's
 * access id and secret key, the shared service's transfer settings and the session properties, and
 * it gives uploads an S3UploadStrategy. One S3StorageService serves all sessions, and its static
 * lifecycle methods synchronize on the class so that creating and shutting it down cannot
 * interleave.
 */
package solrafen.transfer.proxy.session;

import solrafen.clouds.storage.Connector;
import solrafen.transfer.proxy.TrapServices;
import solrafen.transfer.proxy.tx.InvalidRequestException;
import solrafen.transfer.proxy.tx.UploadStrategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Proxy session on an S3 endpoint: s3://ID:SECRET@HOST:PORT/bucket/key.
 */
public class S3ProxySession extends BaseProxySession {

  private static final Logger sLog = LoggerFactory.getLogger(S3ProxySession.class);

  static final String PROPERTIES = "S3ProxySession.props";

  private static volatile S3StorageService sService;

  public S3ProxySession(final TrapServices pTrapServices, final SessionKey pKey,
      final SessionConfig pConfig, final String pProperties) throws InvalidRequestException {
    super(pTrapServices, pKey, pConfig, pProperties);
  }

  /**
   * Calling it again re-initializes the existing service rather than creating a second one.
   */
  public static synchronized void initializeService() {
    if (sService == null) {
      sService = new S3StorageService();
    }
    sService.initialize();
  }

  public static synchronized void destroyService() {
    if (sService != null) {
      sService.shutdown();
      sService = null;
    }
  }

  /**
   * A session created before any explicit initialization, or after destroyService, starts the
   * service itself.
   */
  private static synchronized S3StorageService getService() {
    if (sService == null) {
      initializeService();
    }
    return sService;
  }

  @Override
  protected String getSessionName() {
    return "s3";
  }

  /**
   * Runs inside the super constructor: only the key and the properties' name are set.
   */
  @Override
  protected Connector<?, ?> createRemoteSession(final SessionKey pKey) throws InvalidRequestException {
    final UserNfo user = new UserNfo(pKey);
    if (sLog.isDebugEnabled()) {
      sLog.debug("Creating S3 connector for [" + pKey + "]");
    }
    // The connector is only configured here; it connects later.
    return new S3Connector(pKey.getURI(), user.getAccessId(), user.getSecretKey(),
        getService().getTransferConfig(), getSessionProperties());
  }

  @Override
  protected UploadStrategy createUploadStrategy(final ConfiguredUpload pConfiguredUpload) {
    // The strategy casts this connector to S3Connector, which createRemoteSession always supplies.
    return new S3UploadStrategy(pConfiguredUpload.getTransfer(), getRemoteSession(),
        getTransferExecutor(pConfiguredUpload.getTransfer()), pConfiguredUpload.getGatheringUpload());
  }
}
