/*
 * Holds the transfer settings shared by every S3 proxy session. getPropertiesFileName names the
 * properties file, createConfig turns its properties into a TransferConfig merged with the system
 * properties, and getTransferConfig hands that config to each new connector.
 */
package solrafen.transfer.proxy.session;

import solrafen.clouds.storage.StorageService;
import solrafen.frameworks.config.BaseConfig;
import solrafen.frameworks.transfer.TransferConfig;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The S3 service settings: the transfer settings of S3ProxySession.props, merged with the system
 * properties. Started and stopped by S3ProxySession's service hooks.
 */
class S3StorageService extends StorageService
{
  private static final Logger sLog = LoggerFactory.getLogger(S3StorageService.class);

  @Override
  protected String getPropertiesFileName()
  {
    return S3ProxySession.PROPERTIES;
  }

  @Override
  protected BaseConfig createConfig(Properties pProperties)
  {
    // Null properties become empty, so only the defaults and the system properties apply.
    return new TransferConfig(pProperties == null ? new Properties() : pProperties)
        .mergeTo(System.getProperties(), false);
  }

  @Override
  protected void doInitializeService()
  {
    if (sLog.isInfoEnabled()) sLog.info("S3 service settings: " + getConfig().toProperties());
  }

  TransferConfig getTransferConfig()
  {
    // The cast relies on createConfig producing a TransferConfig.
    return (TransferConfig) getConfig();
  }
}
