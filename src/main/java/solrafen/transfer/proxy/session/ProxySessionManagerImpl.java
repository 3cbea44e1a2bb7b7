/*
 * Keeps one connected proxy session per session key, built from a URI, and hands it to callers,
 * creating and connecting a new session through the factory when none is usable. All access to the
 * session map is serialized by synchronizing on the map itself. getOrCreate maps a URI to a key,
 * then either reuses the mapped session, waits for an unconnected one to finish connecting, or
 * creates, connects and stores a new one. finishedWith disconnects a session and drops its map
 * entry. destroy marks the manager destroyed, shuts down factory services and empties the map,
 * after which getOrCreate rejects every request.
 */
package solrafen.transfer.proxy.session;

import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.io.pool.BufferPool;
import solrafen.frameworks.io.pool.SystemBufferPool;
import solrafen.frameworks.util.clock.Chrono;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapServices;
import solrafen.transfer.proxy.tx.InvalidRequestException;
import solrafen.transfer.proxy.tx.TxListener;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of proxy protocol per session as a container / delegator. All object created are available
 * through this class to perform communication.
 */
public class ProxySessionManagerImpl implements ProxySessionManager {

    protected static final Logger sLog = LoggerFactory.getLogger(ProxySessionManager.class);

    /**
     * Read once when the class loads, from the system properties under this key, falling back to
     * 500; getOrCreate uses it as the number of milliseconds to wait for an existing session to
     * become connected.
     */
    private static final long MAX_WAIT_FOR_CONNECTION = ConfigProps.getLongProperty(System.getProperties(),
            "solrafen.transfer.proxy.session.ProxySessionManager.max_wait_for_connection", 500L);

    private final TrapServices mTrapServices;
    /**
     * Guarded by its own monitor in every method that reads or changes it; getOrCreate stores a
     * new session only after its connect call has returned without error.
     */
    private final Map<SessionKey, ProxySession> mSessions;
    private final ProxySessionFactory mProxySessionFactory;
    /**
     * Volatile so that a destroy on one thread is seen by getOrCreate and isDestroyed on other
     * threads without taking the map lock.
     */
    private volatile boolean mDestroyed;

    public ProxySessionManagerImpl(final TrapServices pTrapServices) {
        this(pTrapServices, new ProxySessionFactory(pTrapServices));
    }

    public ProxySessionManagerImpl(final TrapServices pTrapServices,
            final ProxySessionFactory pProxySessionFactory) {
        mTrapServices = pTrapServices;
        mSessions = new HashMap<>();
        mProxySessionFactory = pProxySessionFactory;
    }

    @Override
    public TrapServices getTrapServices() {
        return mTrapServices;
    }

    /**
     * No service apart from sessions is used.
     */
    public void initializeServices() {
        initializeSessionServices();
    }

    public void destroyServices() {
        destroySessionServices();
    }

    @Override
    public void destroy() {
        destroy(true);
    }

    /**
     * Removes all sessions and, if requested, destroys them.
     */
    private void destroy(final boolean pCleanupSessions) {
        // Set before any teardown so that concurrent getOrCreate calls start failing immediately
        // instead of adding sessions to a map that is being emptied.
        mDestroyed = true;
        destroyServices();
        ProxySession[] sess = null;
        synchronized (mSessions) {
            // Keys are copied and removed under the lock, so the map is emptied as one step for
            // other threads; the removed sessions are destroyed afterwards, outside the lock.
            SessionKey[] keys = mSessions.keySet().toArray(new SessionKey[mSessions.size()]);
            sess = new ProxySession[keys.length];
            for (int i = 0; i < keys.length; ++i) {
                final SessionKey sch = keys[i];
                sess[i] = mSessions.remove(sch);
            }
        }
        if (pCleanupSessions) {
            // A failing destroy on one session is swallowed so the remaining sessions are still
            // destroyed.
            for (final ProxySession s : sess) {
                try {
                    s.destroy();
                } catch (final Exception e) {
                    // ignored
                }
            }
        }
    }

    @Override
    public boolean isDestroyed() {
        return mDestroyed;
    }

    @Override
    public int reportSessionsStatus() {
        synchronized (mSessions) {
            // Works on a copy of the values and returns how many sessions were mapped at that
            // moment; a failure in one reportStatus is logged, even if it is an Error, and the
            // loop continues.
            final ProxySession[] sess = mSessions.values().toArray(new ProxySession[mSessions.size()]);
            for (ProxySession s : sess) {
                try {
                    s.reportStatus();
                } catch (final Throwable t) {
                    sLog.error("Error reporting status for session: " + s, t);
                }
            }
            // The buffer pool diagnostic is logged only when the pool exists and the helper
            // returns a non-null report.
            final SystemBufferPool sysPool = mTrapServices.getSystemBufferPool();
            if (sysPool == null) {
                sLog.info("No System buffer pool.");
            } else {
                final String r = BufferPool.ReportHelper.getPoolDiagnostic(sysPool);
                if (r != null) {
                    sLog.info("System buffer pool: " + r);
                }
            }
            return sess.length;
        }
    }

    /**
     * Package-private accessor for the wait limit, so the waiting loop in getOrCreate reads it
     * through a method call rather than the constant directly.
     */
    long getMaxWaitForSessionConnected() {
        return MAX_WAIT_FOR_CONNECTION;
    }

    /**
     * Resolves an existing proxy session for the key built from the URI. If no such
     * session is found a new session will be created.
     *
     * @param pUri the URI from which the session key will be built.
     * @return a connected ProxySession, otherwise null.
     */
    @Override
    public ProxySession getOrCreate(final URI pUri, final SessionConfig pConfig) throws Exception {

        // Checked before the key is built or the map is touched, so a destroyed manager neither
        // creates nor returns sessions.
        if (mDestroyed) {
            throw
                    new InvalidRequestException(TrapError.SESSION_INIT_FAILURE, "Proxy session manager destroyed");
        }
        final SessionKey key = createSessionKey(pUri);
        ProxySession result = null;
        boolean created = false;
        // Up to five passes: each pass either reuses or creates a session, or waits for an
        // unconnected one and retries if it never connects. On the fifth pass an unconnected
        // mapped session is no longer waited for; a new session is created and stored in its
        // place.
        final int maxTrial = 5;
        int count = 0;
        while (null == result && count < maxTrial) {
            count++;
            if (sLog.isTraceEnabled()) {
                sLog.trace("Attempt: " + count + " to create a session for: " + solrafen.frameworks.net.util.UriUtil
                        .getLoggableURI(pUri.toString()));
            }
            synchronized (mSessions) {
                result = mSessions.get(key);
                if (sLog.isTraceEnabled()) {
                    sLog.trace((result == null ?
                            "getOrCreate no session found" :
                            "getOrCreate found session: " + result + ", connected: " + result.isConnected()));
                }
                // Example: on pass 2 with a mapped session that is not connected, count is below
                // maxTrial, so the else branch only updates its config and the wait below runs; on
                // pass 5 the same state leads to a new session instead.
                if (result == null || (!result.isConnected() && count == maxTrial)) {
                    try {
                        // Creation and connection both run while holding the map lock, so other
                        // callers for any key block here and later find the stored session.
                        result = createSession(key, pConfig);
                        if (result == null) {
                            throw
                                    new InvalidRequestException(TrapError.UNKNOWN_PROTOCOL_OR_SESSION_CREATION_FAILURE,
                                    "No session created for " + solrafen.frameworks.net.util.UriUtil
                                            .getLoggableURI(pUri.toString()));
                        }
                    } catch (Throwable e) {
                        sLog.error("Error creating session for: " + solrafen.frameworks.net.util.UriUtil
                                .getLoggableURI(pUri.toString()) + ">: " + e, e);
                        // Factory failures raised through reflection are unwrapped to their cause,
                        // so an InvalidRequestException thrown by the session code reaches the
                        // caller unchanged.
                        if (e instanceof InvocationTargetException) {
                            e = e.getCause();
                        }
                        if (e instanceof InvalidRequestException) {
                            throw (InvalidRequestException) e;
                        }
                        // Any other creation failure is reported with the
                        // unknown-protocol-or-creation-failure error, keeping the original
                        // exception as cause.
                        throw new InvalidRequestException(TrapError.UNKNOWN_PROTOCOL_OR_SESSION_CREATION_FAILURE,
                                e.getMessage(), e);
                    }
                    try {
                        created = true;
                        // The session is put into the map only after connect returns, so a session
                        // whose connect failed is destroyed below and never stored.
                        result.connect();
                        mSessions.put(key, result);
                    } catch (Throwable e) {
                        // destroying a failed connection.
                        result.destroy();
                        sLog.error("Error connecting session for: " + solrafen.frameworks.net.util.UriUtil
                                .getLoggableURI(pUri.toString()) + ">: " + e, e);
                        if (e instanceof InvocationTargetException) {
                            e = e.getCause();
                        }
                        if (e instanceof InvalidRequestException) {
                            throw (InvalidRequestException) e;
                        }
                        // Connection failures use the session-init error, unlike creation failures
                        // above, so callers can tell the two cases apart.
                        throw new InvalidRequestException(TrapError.SESSION_INIT_FAILURE, e.getMessage(), e);
                    }
                } else {
                    // Existing session: only update its config.
                    result.setSessionConfig(pConfig);
                }
            }
            // Only sessions found in the map reach this block; a session created on this pass has
            // just connected and is returned as is.
            if (!created) {
                if (!result.isConnected()) {
                    final long max = getMaxWaitForSessionConnected();
                    sLog.warn("Retrieved an existing session not yet connected: <" + result + ">. Waiting the " +
                            "connection " +
                            "is established during max: " + max);
                    final Chrono chrono = new Chrono();
                    // Polls every 10 ms without holding the map lock; with the default limit of
                    // 500 ms this is roughly 50 checks before giving up.
                    while (!result.isConnected() && chrono.elapsedMillis() < max) {
                        try {
                            Thread.sleep(10L);
                        } catch (final InterruptedException e) {
                        }
                    }
                    if (!result.isConnected()) {
                        sLog.warn("An existing session <" + result + "> not yet " +
                                "connected did not complete connection within <" + max + ">. Aborting.");
                        // A null result makes the outer loop run another pass, which looks up the
                        // key again.
                        result = null;
                    } else {
                        sLog.warn("An existing session <" + result + "> not yet " +
                                "connected did complete connection within <" + chrono.elapsedMillis() + ">.");
                    }
                } else {
                    if (sLog.isTraceEnabled()) {
                        sLog.trace("Reusing session: " + result);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Protected hook so subclasses can build a different key type; getOrCreate and the map rely on
     * its equals and hashCode.
     */
    protected SessionKey createSessionKey(URI pUri) {
        return new SessionKey(pUri);
    }

    @Override
    public StorageDescriptor[] getAvailableStorages() {
        return mProxySessionFactory.getAcceptedProtocols();
    }

    /**
     * Protected hook that subclasses can override; getOrCreate treats a null return as a failure
     * to create and throws.
     */
    protected ProxySession createSession(final SessionKey pKey, final SessionConfig pConfig) throws Exception {
        return mProxySessionFactory.createProxySession(mTrapServices, pKey, pConfig);
    }

    @Override
    public void finishedWith(final ProxySession pSession, final TxListener pListener) {
        // A null session is ignored, so callers may pass the result of a failed lookup.
        if (null == pSession) {
            return;
        }
        final SessionKey key = pSession.getSessionKey();
        synchronized (mSessions) {
            // The current mapping is read before disconnecting; disconnect is called only for a
            // connected session, and a session that is already unconnected counts as disconnected.
            final ProxySession sess = mSessions.get(key);

            // if in the meantime reference replaced or connection lost:
            final boolean disconnected = !pSession.isConnected() || pSession.disconnect(pListener);
            if (sLog.isTraceEnabled()) {
                sLog.trace("finishedWith for session [" + pSession + "] with key [" + key + "] disconnected ".concat(
                        "[" + disconnected + "]") + ", mapped to [" + sess);
            }
            // The entry is removed only if it still maps to this very instance, so a newer session
            // stored under the same key in the meantime is left in place.
            if (sess == pSession && disconnected) {
                if (sLog.isTraceEnabled()) {
                    sLog.trace("Removing session for key: " + key);
                }
                mSessions.remove(key);
            }
            if (sLog.isTraceEnabled()) {
                String msg = "After finishedWith for key [" + key + "]";
                if (sess == null) {
                    msg += " (no session was found)";
                } else {
                    msg += " session [" + sess + "] is " + (sess.isConnected() ? "" : "not ") + "connected. ";
                }
                sLog.trace(msg);
            }
        }
    }

    /**
     * Delegates to the factory; initializeServices and destroyServices reach the factory only
     * through these two methods.
     */
    void initializeSessionServices() {
        mProxySessionFactory.initializeSessionServices();
    }

    void destroySessionServices() {
        mProxySessionFactory.destroySessionServices();
    }
}
