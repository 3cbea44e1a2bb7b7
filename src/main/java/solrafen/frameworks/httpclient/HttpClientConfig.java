/*
 * Holds the HTTP client settings as plain fields and moves them between properties and this object
 * in three ways. initFrom fills every field from the given properties, falling back to fixed
 * defaults. doUpdateFrom overlays only the keys present, falling back to each field's current
 * value. doToProperties writes the fields back under the same keys. Each of the three first calls
 * the BaseConfig version, so base settings are handled before this class's keys. Getters, some
 * setters and two has-checks expose the values.
 */
package solrafen.frameworks.httpclient;

import solrafen.frameworks.config.BaseConfig;
import solrafen.frameworks.config.ConfigProps;

import java.util.Properties;

/**
 * HTTP client configuration, read from and written to properties.
 */
public class HttpClientConfig extends BaseConfig implements HttpClientConstants {
    private boolean mProtocolExpectContinue;
    /**
     * Defaults to an empty string rather than null, so after initFrom doToProperties still writes
     * this key; hasUserAgent treats empty and null alike as unset.
     */
    private String mUserAgent;
    /**
     * Null unless configured, and it has no setter, so only initFrom and doUpdateFrom assign it.
     */
    private String mHttpRouteLocalAddress;
    /**
     * Defaults to 0, as does the per-host limit; the value is kept as read, with no range check.
     */
    private int mMaxConnections;
    private int mMaxConnectionsPerHost;
    /**
     * Defaults to 3. Like the buffer, throttle, stream-retry, stale-checking, preemptive-auth and
     * no-delay fields, it has no setter, so only initFrom and doUpdateFrom assign it.
     */
    private int mRetryMax;
    private int mConnectionTimeoutMs;
    private int mSocketTimeoutMs;
    private int mSoLinger;
    private boolean mSoReuseaddr;
    private boolean mStaleCheckingEnabled;
    private boolean mAuthenticationPreemptive;
    private int mSocketReceiveBuffer;
    private int mSocketSendBuffer;
    private int mSocketReadBuffer;
    private int mReadThrottleKbps;
    /**
     * Size in bytes; defaults to 1024 * 128 = 131072.
     */
    private int mStreamRetryBufferSize;
    private boolean mTcpNoDelay;
    private boolean mConnectionReuse;
    /**
     * The only long setting, read with getLongProperty; defaults to -1.
     */
    private long mKeepAliveStrategyDuration;
    private boolean mSslNoauth;
    private String mSslCertificate;
    private String mSslHost;
    private String mProxyHost;
    /**
     * Defaults to -1; hasProxySettings requires a value above zero, so with no port key the proxy
     * counts as unset even when a host is given.
     */
    private int mProxyPort;
    private String mProxyUser;
    private String mProxyPassword;
    private String mProxyDomain;

    /**
     * Only passes the properties to BaseConfig; the fields of this class are assigned in initFrom
     * and doUpdateFrom, not here.
     */
    public HttpClientConfig(Properties pProps) {
        super(pProps);
    }

    /**
     * Sets every field from pProps with a fixed fallback, so unlike doUpdateFrom an absent key
     * resets the field to its default instead of keeping the earlier value. Where
     * HttpClientConstants has a matching _DEF constant, the literal default here equals it.
     */
    @Override
    protected void initFrom(ConfigProps pProps) {
        super.initFrom(pProps);

        mProtocolExpectContinue = pProps.getBoolProperty(HTTP_PROTOCOL_EXPECT_CONTINUE_PROP, true);
        mUserAgent = pProps.getStringProperty(HTTP_USER_AGENT_PROP, "");
        // With a null default, an absent key leaves no local address and doToProperties later
        // skips this key.
        mHttpRouteLocalAddress = pProps.getStringProperty(HTTP_ROUTE_LOCAL_ADDRESS, null);
        mMaxConnections = pProps.getIntProperty(HTTPCLIENT_MAX_CONNECTIONS_PROP, 0);
        mMaxConnectionsPerHost = pProps.getIntProperty(HTTPCLIENT_MAX_CONNECTIONS_PER_HOST_PROP, 0);
        mRetryMax = pProps.getIntProperty(HTTPCLIENT_RETRY_MAX_PROP, 3);
        mConnectionTimeoutMs = pProps.getIntProperty(HTTPCLIENT_CONNECTION_TIMEOUT_MS_PROP, 20000);
        mSocketTimeoutMs = pProps.getIntProperty(HTTPCLIENT_SOCKET_TIMEOUT_MS_PROP, 10000);
        mSoLinger = pProps.getIntProperty(HTTPCLIENT_SOCKET_LINGER_PROP, -1);
        mSoReuseaddr = pProps.getBoolProperty(HTTPCLIENT_SOCKET_REUSEADDR_PROP, false);
        mStaleCheckingEnabled = pProps.getBoolProperty(HTTPCLIENT_STALE_CHECKING_ENABLED_PROP, false);
        mAuthenticationPreemptive = pProps.getBoolProperty(HTTPCLIENT_AUTHENTICATION_PREEMPTIVE_PROP, false);
        mSocketReceiveBuffer = pProps.getIntProperty(HTTPCLIENT_SOCKET_RECEIVE_BUFFER_PROP, 0);
        mSocketSendBuffer = pProps.getIntProperty(HTTPCLIENT_SOCKET_SEND_BUFFER_PROP, 0);
        mSocketReadBuffer = pProps.getIntProperty(HTTPCLIENT_SOCKET_READ_BUFFER_PROP, 0);
        mReadThrottleKbps = pProps.getIntProperty(HTTPCLIENT_READ_THROTTLE_PROP, 0);
        // 1024 * 128 gives 131072 bytes when the key is absent.
        mStreamRetryBufferSize = pProps.getIntProperty(HTTPCLIENT_STREAM_RETRY_BUFFER_SIZE_PROP, 1024 * 128);
        mTcpNoDelay = pProps.getBoolProperty(HTTPCLIENT_TCP_NODELAY_PROP, true);
        mConnectionReuse = pProps.getBoolProperty(HTTPCLIENT_CONNECTION_REUSE_PROP, true);
        mKeepAliveStrategyDuration = pProps.getLongProperty(HTTPCLIENT_KEEP_ALIVE_DURATION_PROP, -1);
        mSslNoauth = pProps.getBoolProperty(HTTPCLIENT_SSL_NOAUTH_PROP, false);
        // The SSL certificate and host defaults are constants set to null, so with no key both
        // stay null and are not written back.
        mSslCertificate = pProps.getStringProperty(HTTPCLIENT_SSL_CERT_PROP, HTTPCLIENT_SSL_CERT_DEF);
        mSslHost = pProps.getStringProperty(HTTPCLIENT_SSL_HOST_PROP, HTTPCLIENT_SSL_HOST_DEF);
        mProxyHost = pProps.getStringProperty(HTTPCLIENT_PROXY_HOST_PROP, null);
        // Example: a proxy host key with no port key leaves the port at -1, and hasProxySettings
        // then returns false.
        mProxyPort = pProps.getIntProperty(HTTPCLIENT_PROXY_PORT_PROP, -1);
        mProxyUser = pProps.getStringProperty(HTTPCLIENT_PROXY_USER_PROP, null);
        mProxyPassword = pProps.getStringProperty(HTTPCLIENT_PROXY_PASSWORD_PROP, null);
        mProxyDomain = pProps.getStringProperty(HTTPCLIENT_PROXY_DOMAIN_PROP, null);
    }

    /**
     * Overlays pProps on the current values: each getter supplies the fallback, so a key missing
     * from pProps leaves its field unchanged. Example: if only httpclient.retry-max=5 is present,
     * mRetryMax becomes 5 and every other field keeps what initFrom or an earlier update set. The
     * getters are public and not final, so a subclass that overrides one also changes this
     * fallback.
     */
    @Override
    protected void doUpdateFrom(ConfigProps pProps) {
        super.doUpdateFrom(pProps);

        mProtocolExpectContinue = pProps.getBoolProperty(HTTP_PROTOCOL_EXPECT_CONTINUE_PROP,
                isProtocolExpectContinue());
        mUserAgent = pProps.getStringProperty(HTTP_USER_AGENT_PROP, getUserAgent());
        // A key missing from pProps never clears a value already set; the field keeps its current
        // value, null or not.
        mHttpRouteLocalAddress = pProps.getStringProperty(HTTP_ROUTE_LOCAL_ADDRESS, getHttpRouteLocalAddress());
        mMaxConnections = pProps.getIntProperty(HTTPCLIENT_MAX_CONNECTIONS_PROP, getMaxConnections());
        mMaxConnectionsPerHost = pProps.getIntProperty(HTTPCLIENT_MAX_CONNECTIONS_PER_HOST_PROP,
                getMaxConnectionsPerHost());
        mRetryMax = pProps.getIntProperty(HTTPCLIENT_RETRY_MAX_PROP, getRetryMax());
        mConnectionTimeoutMs = pProps.getIntProperty(HTTPCLIENT_CONNECTION_TIMEOUT_MS_PROP, getConnectionTimeoutMs());
        mSocketTimeoutMs = pProps.getIntProperty(HTTPCLIENT_SOCKET_TIMEOUT_MS_PROP, getSocketTimeoutMs());
        mSoLinger = pProps.getIntProperty(HTTPCLIENT_SOCKET_LINGER_PROP, getSoLinger());
        mSoReuseaddr = pProps.getBoolProperty(HTTPCLIENT_SOCKET_REUSEADDR_PROP, isSoReuseaddr());
        mStaleCheckingEnabled = pProps.getBoolProperty(HTTPCLIENT_STALE_CHECKING_ENABLED_PROP,
                isStaleCheckingEnabled());
        mAuthenticationPreemptive = pProps.getBoolProperty(HTTPCLIENT_AUTHENTICATION_PREEMPTIVE_PROP,
                isAuthenticationPreemptive());
        mSocketReceiveBuffer = pProps.getIntProperty(HTTPCLIENT_SOCKET_RECEIVE_BUFFER_PROP, getSocketReceiveBuffer());
        mSocketSendBuffer = pProps.getIntProperty(HTTPCLIENT_SOCKET_SEND_BUFFER_PROP, getSocketSendBuffer());
        mSocketReadBuffer = pProps.getIntProperty(HTTPCLIENT_SOCKET_READ_BUFFER_PROP, getSocketReadBuffer());
        mReadThrottleKbps = pProps.getIntProperty(HTTPCLIENT_READ_THROTTLE_PROP, getReadThrottleKbps());
        mStreamRetryBufferSize = pProps.getIntProperty(HTTPCLIENT_STREAM_RETRY_BUFFER_SIZE_PROP,
                getStreamRetryBufferSize());
        mTcpNoDelay = pProps.getBoolProperty(HTTPCLIENT_TCP_NODELAY_PROP, isTcpNoDelay());
        mConnectionReuse = pProps.getBoolProperty(HTTPCLIENT_CONNECTION_REUSE_PROP, isConnectionReuse());
        mKeepAliveStrategyDuration = pProps.getLongProperty(HTTPCLIENT_KEEP_ALIVE_DURATION_PROP,
                getKeepAliveStrategyDuration());
        mSslNoauth = pProps.getBoolProperty(HTTPCLIENT_SSL_NOAUTH_PROP, isSslNoauth());
        mSslCertificate = pProps.getStringProperty(HTTPCLIENT_SSL_CERT_PROP, getSslCertificate());
        mSslHost = pProps.getStringProperty(HTTPCLIENT_SSL_HOST_PROP, getSslHost());
        // An update that omits the proxy keys leaves an already configured proxy host, port and
        // credentials in place.
        mProxyHost = pProps.getStringProperty(HTTPCLIENT_PROXY_HOST_PROP, getProxyHost());
        mProxyPort = pProps.getIntProperty(HTTPCLIENT_PROXY_PORT_PROP, getProxyPort());
        mProxyUser = pProps.getStringProperty(HTTPCLIENT_PROXY_USER_PROP, getProxyUser());
        mProxyPassword = pProps.getStringProperty(HTTPCLIENT_PROXY_PASSWORD_PROP, getProxyPassword());
        mProxyDomain = pProps.getStringProperty(HTTPCLIENT_PROXY_DOMAIN_PROP, getProxyDomain());
    }

    /**
     * Writes each field back under the key it is read from. Primitive settings are always written
     * through String.valueOf. String settings are written only when non-null, because Properties
     * is a Hashtable and throws NullPointerException on a null value. A null field therefore
     * leaves whatever pProps already held for that key.
     */
    @Override
    protected void doToProperties(Properties pProps) {
        super.doToProperties(pProps);

        pProps.setProperty(HTTP_PROTOCOL_EXPECT_CONTINUE_PROP, String.valueOf(isProtocolExpectContinue()));
        // With the initFrom default of an empty string this key is written with an empty value;
        // only a null set through setUserAgent skips it.
        if (getUserAgent() != null) {
            pProps.setProperty(HTTP_USER_AGENT_PROP, String.valueOf(getUserAgent()));
        }
        if (getHttpRouteLocalAddress() != null) {
            pProps.setProperty(HTTP_ROUTE_LOCAL_ADDRESS, String.valueOf(getHttpRouteLocalAddress()));
        }
        pProps.setProperty(HTTPCLIENT_MAX_CONNECTIONS_PROP, String.valueOf(getMaxConnections()));
        pProps.setProperty(HTTPCLIENT_MAX_CONNECTIONS_PER_HOST_PROP, String.valueOf(getMaxConnectionsPerHost()));
        pProps.setProperty(HTTPCLIENT_RETRY_MAX_PROP, String.valueOf(getRetryMax()));
        pProps.setProperty(HTTPCLIENT_CONNECTION_TIMEOUT_MS_PROP, String.valueOf(getConnectionTimeoutMs()));
        pProps.setProperty(HTTPCLIENT_SOCKET_TIMEOUT_MS_PROP, String.valueOf(getSocketTimeoutMs()));
        pProps.setProperty(HTTPCLIENT_SOCKET_LINGER_PROP, String.valueOf(getSoLinger()));
        pProps.setProperty(HTTPCLIENT_SOCKET_REUSEADDR_PROP, String.valueOf(isSoReuseaddr()));
        pProps.setProperty(HTTPCLIENT_STALE_CHECKING_ENABLED_PROP, String.valueOf(isStaleCheckingEnabled()));
        pProps.setProperty(HTTPCLIENT_AUTHENTICATION_PREEMPTIVE_PROP, String.valueOf(isAuthenticationPreemptive()));
        pProps.setProperty(HTTPCLIENT_SOCKET_RECEIVE_BUFFER_PROP, String.valueOf(getSocketReceiveBuffer()));
        pProps.setProperty(HTTPCLIENT_SOCKET_SEND_BUFFER_PROP, String.valueOf(getSocketSendBuffer()));
        pProps.setProperty(HTTPCLIENT_SOCKET_READ_BUFFER_PROP, String.valueOf(getSocketReadBuffer()));
        pProps.setProperty(HTTPCLIENT_READ_THROTTLE_PROP, String.valueOf(getReadThrottleKbps()));
        pProps.setProperty(HTTPCLIENT_STREAM_RETRY_BUFFER_SIZE_PROP, String.valueOf(getStreamRetryBufferSize()));
        pProps.setProperty(HTTPCLIENT_TCP_NODELAY_PROP, String.valueOf(isTcpNoDelay()));
        pProps.setProperty(HTTPCLIENT_CONNECTION_REUSE_PROP, String.valueOf(isConnectionReuse()));
        pProps.setProperty(HTTPCLIENT_KEEP_ALIVE_DURATION_PROP, String.valueOf(getKeepAliveStrategyDuration()));
        pProps.setProperty(HTTPCLIENT_SSL_NOAUTH_PROP, String.valueOf(isSslNoauth()));
        if (getSslCertificate() != null) {
            pProps.setProperty(HTTPCLIENT_SSL_CERT_PROP, String.valueOf(getSslCertificate()));
        }
        if (getSslHost() != null) {
            pProps.setProperty(HTTPCLIENT_SSL_HOST_PROP, String.valueOf(getSslHost()));
        }
        if (getProxyHost() != null) {
            pProps.setProperty(HTTPCLIENT_PROXY_HOST_PROP, String.valueOf(getProxyHost()));
        }
        // Written even when it is the -1 default, so a round trip through properties keeps -1
        // rather than dropping the key.
        pProps.setProperty(HTTPCLIENT_PROXY_PORT_PROP, String.valueOf(getProxyPort()));
        if (getProxyUser() != null) {
            pProps.setProperty(HTTPCLIENT_PROXY_USER_PROP, String.valueOf(getProxyUser()));
        }
        // When non-null, the password goes into pProps as plain text like the other settings.
        if (getProxyPassword() != null) {
            pProps.setProperty(HTTPCLIENT_PROXY_PASSWORD_PROP, String.valueOf(getProxyPassword()));
        }
        if (getProxyDomain() != null) {
            pProps.setProperty(HTTPCLIENT_PROXY_DOMAIN_PROP, String.valueOf(getProxyDomain()));
        }
    }

    public boolean isProtocolExpectContinue() {
        return mProtocolExpectContinue;
    }

    /**
     * May be an empty string or null; hasUserAgent combines both checks.
     */
    public String getUserAgent() {
        return mUserAgent;
    }

    public String getHttpRouteLocalAddress() {
        return mHttpRouteLocalAddress;
    }

    public int getMaxConnections() {
        return mMaxConnections;
    }

    public int getMaxConnectionsPerHost() {
        return mMaxConnectionsPerHost;
    }

    public int getRetryMax() {
        return mRetryMax;
    }

    public int getConnectionTimeoutMs() {
        return mConnectionTimeoutMs;
    }

    public int getSocketTimeoutMs() {
        return mSocketTimeoutMs;
    }

    public int getSoLinger() {
        return mSoLinger;
    }

    public boolean isSoReuseaddr() {
        return mSoReuseaddr;
    }

    public boolean isStaleCheckingEnabled() {
        return mStaleCheckingEnabled;
    }

    public boolean isAuthenticationPreemptive() {
        return mAuthenticationPreemptive;
    }

    public int getSocketReceiveBuffer() {
        return mSocketReceiveBuffer;
    }

    public int getSocketSendBuffer() {
        return mSocketSendBuffer;
    }

    public int getSocketReadBuffer() {
        return mSocketReadBuffer;
    }

    public int getReadThrottleKbps() {
        return mReadThrottleKbps;
    }

    public int getStreamRetryBufferSize() {
        return mStreamRetryBufferSize;
    }

    public boolean isTcpNoDelay() {
        return mTcpNoDelay;
    }

    public boolean isConnectionReuse() {
        return mConnectionReuse;
    }

    public long getKeepAliveStrategyDuration() {
        return mKeepAliveStrategyDuration;
    }

    public boolean isSslNoauth() {
        return mSslNoauth;
    }

    public String getSslCertificate() {
        return mSslCertificate;
    }

    public String getSslHost() {
        return mSslHost;
    }

    public String getProxyHost() {
        return mProxyHost;
    }

    public int getProxyPort() {
        return mProxyPort;
    }

    public String getProxyUser() {
        return mProxyUser;
    }

    public String getProxyPassword() {
        return mProxyPassword;
    }

    public String getProxyDomain() {
        return mProxyDomain;
    }

    /**
     * Setters store values without range checks. A later doUpdateFrom overwrites a set value only
     * for keys present in its properties, while a later initFrom overwrites all of them.
     */
    public void setProtocolExpectContinue(boolean pProtocolExpectContinue) {
        mProtocolExpectContinue = pProtocolExpectContinue;
    }

    /**
     * Needs both a non-null host and a port above zero. Example: host "proxy" with port 8080 gives
     * true; the same host with the default -1, or with 0, gives false. An empty host string passes
     * the null check.
     */
    public boolean hasProxySettings() {
        return getProxyHost() != null && getProxyPort() > 0;
    }

    /**
     * Delegates to BaseConfig.clone and narrows the result, so callers get an HttpClientConfig
     * without a cast.
     */
    @Override
    public HttpClientConfig clone() {
        return (HttpClientConfig) super.clone();
    }

    /**
     * False for both null and an empty string, so the initFrom default counts as no user agent
     * even though doToProperties still writes the empty key.
     */
    public boolean hasUserAgent() {
        return mUserAgent != null && !mUserAgent.isEmpty();
    }

    /**
     * Null is accepted; it makes hasUserAgent false and makes doToProperties leave the key out.
     */
    public void setUserAgent(String pUserAgent) {
        this.mUserAgent = pUserAgent;
    }

    /**
     * Zero or negative values are stored as given.
     */
    public void setConnectionTimeoutMs(int pMillis) {
        this.mConnectionTimeoutMs = pMillis;
    }

    public void setSocketTimeoutMs(int pTimeout) {
        this.mSocketTimeoutMs = pTimeout;
    }

    public void setMaxConnections(int pMax) {
        this.mMaxConnections = pMax;
    }

    public void setMaxConnectionsPerHost(int pMax) {
        this.mMaxConnectionsPerHost = pMax;
    }

    public void setSslNoauth(boolean pSslNoauth) {
        this.mSslNoauth = pSslNoauth;
    }

    public void setSslCertificate(String pSslCertificate) {
        this.mSslCertificate = pSslCertificate;
    }

    /**
     * Setting null puts the SSL host back to its default and keeps it out of doToProperties
     * output.
     */
    public void setSslHost(String pHost) {
        this.mSslHost = pHost;
    }

    public void setProxyHost(String pProxyHost) {
        this.mProxyHost = pProxyHost;
    }

    /**
     * A value of 0 or below makes hasProxySettings false whatever the host is.
     */
    public void setProxyPort(int pProxyPort) {
        this.mProxyPort = pProxyPort;
    }

    public void setProxyUser(String pProxyUser) {
        this.mProxyUser = pProxyUser;
    }

    public void setProxyPassword(String pProxyPassword) {
        this.mProxyPassword = pProxyPassword;
    }

    public void setProxyDomain(String pProxyDomain) {
        this.mProxyDomain = pProxyDomain;
    }

    public void setConnectionReuse(boolean pConnectionReuse) {
        this.mConnectionReuse = pConnectionReuse;
    }

    /**
     * Stored as a long; -1 is the value initFrom uses when the key is absent.
     */
    public void setKeepAliveStrategyDuration(long pKeepAliveStrategyDuration) {
        this.mKeepAliveStrategyDuration = pKeepAliveStrategyDuration;
    }

    /**
     * -1 is the initFrom default; doToProperties writes whatever is stored, negative or not.
     */
    public void setSoLinger(int pSoLinger) {
        this.mSoLinger = pSoLinger;
    }

    public void setSoReuseaddr(boolean pSoReuseaddr) {
        this.mSoReuseaddr = pSoReuseaddr;
    }
}
