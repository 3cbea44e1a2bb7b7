package solrafen.transfer.proxy.session;

/**
 * The session configuration for browse sessions.
 */
public class BrowseSessionConfig extends SessionConfig {

    /**
     * Creates a copy of the given object, expanding a null object to a new configuration.
     * @param pConfig the config to copy, can be <code>null</code>
     * @return the ensured config, never <code>null</code>
     */
    public static BrowseSessionConfig ensureDefaults(BrowseSessionConfig pConfig) {
        // A null input yields a config with a null session UUID and no listener; otherwise only
        // the session UUID and the tx listener carry over.
        BrowseSessionConfig result = new BrowseSessionConfig(pConfig == null ? null : pConfig.getSessionUuid());
        if (pConfig != null) {
            result.setTxListener(pConfig.getTxListener());
        }
        return result;
    }

    /**
     * Creates the configuration for a new session.
     * @param pSessionUuid the UUID of the session, can be <code>null</code>
     */
    public BrowseSessionConfig(String pSessionUuid) {
        super(pSessionUuid);
    }
}
