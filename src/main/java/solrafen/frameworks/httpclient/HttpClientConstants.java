package solrafen.frameworks.httpclient;

/**
 * Property keys and defaults for the HTTP client. HttpClientConfig.initFrom repeats most _DEF
 * values as literals and reads only the SSL cert and host defaults from here. A changed default
 * must therefore also be changed there, or it has no effect on loading.
 */
public interface HttpClientConstants {
    /**
     * <code>http.useragent</code> - The Http User Agent string.
     * <p>default: ""
     */
    public static final String HTTP_USER_AGENT_PROP = "http.useragent";
    /**
     * The default is empty rather than null, so HttpClientConfig writes the key back and
     * hasUserAgent treats it as unset.
     */
    public static final String HTTP_USER_AGENT_DEF = "";

    /**
     * <code>http.protocol.expect-continue</code> - Whether to use Expect
     * Continue header to check if the server is accpeting requests before
     * sending the payload body.
     * It could save some bandwidth but adds 1 roundtrip.
     * <p>default: true
     */
    public static final String HTTP_PROTOCOL_EXPECT_CONTINUE_PROP = "http.protocol.expect-continue";
    public static final boolean HTTP_PROTOCOL_EXPECT_CONTINUE_DEF = true;

    /**
     * The number of times to retry a failed request in the HTTP Client.
     * <p>default: 3
     */
    public static final String HTTPCLIENT_RETRY_MAX_PROP = "httpclient.retry-max";
    public static final int HTTPCLIENT_RETRY_MAX_DEF = 3;

    /**
     * The maximum number of connections.
     * <p>default: 0
     */
    public static final String HTTPCLIENT_MAX_CONNECTIONS_PROP = "httpclient.max-connections";
    /**
     * 0 is passed through HttpClientConfig unchanged, for both the total and the per-route limit.
     */
    public static final int HTTPCLIENT_MAX_CONNECTIONS_DEF = 0;

    /**
     * The maximum number of connections to allow per route
     * <p>default: 0
     */
    public static final String HTTPCLIENT_MAX_CONNECTIONS_PER_HOST_PROP = "httpclient.max-connections-per-host";
    public static final int HTTPCLIENT_MAX_CONNECTIONS_PER_HOST_DEF = 0;

    /**
     * HTTP socket timeout in milliseconds.
     * <p>default: 10000
     */
    public static final String HTTPCLIENT_SOCKET_TIMEOUT_MS_PROP = "httpclient.socket-timeout-ms";
    public static final int HTTPCLIENT_SOCKET_TIMEOUT_MS_DEF = 10000;

    /**
     * Socket linger time.
     * <p>default: -1 (none)
     */
    public static final String HTTPCLIENT_SOCKET_LINGER_PROP = "http.socket.linger";
    /**
     * The linger and reuseaddr keys start with "http.socket.", not "httpclient.", although their
     * constant names use the HTTPCLIENT_ prefix. Use the string here, not the constant name, when
     * writing config files.
     */
    public static final int HTTPCLIENT_SOCKET_LINGER_DEF = -1;

    /**
     * Indicates whether to quickly reuse global or a local socket
     * <p>default: false
     */
    public static final String HTTPCLIENT_SOCKET_REUSEADDR_PROP = "http.socket.reuseaddr";
    public static final boolean HTTPCLIENT_SOCKET_REUSEADDR_DEF = false;

    /**
     * HTTP connection timeout in milliseconds.
     * <p>default: 20000
     */
    public static final String HTTPCLIENT_CONNECTION_TIMEOUT_MS_PROP = "httpclient.connection-timeout-ms";
    public static final int HTTPCLIENT_CONNECTION_TIMEOUT_MS_DEF = 20000;

    /**
     * HTTP Socket read buffer.
     * <p>default: 0
     */
    public static final String HTTPCLIENT_SOCKET_READ_BUFFER_PROP = "httpclient.socket-read-buffer";
    public static final int HTTPCLIENT_SOCKET_READ_BUFFER_DEF = 0;

    /**
     * HTTP Socket read throttling parameter in kb/s.
     * <p>Default: no throttle
     */
    public static final String HTTPCLIENT_READ_THROTTLE_PROP = "httpclient.read-throttle";
    /**
     * 0 is the no-throttle value, and the unit is kb/s.
     */
    public static final int HTTPCLIENT_READ_THROTTLE_DEF = 0;

    /**
     * HTTP Socket receive buffer.
     * <p>default: 0 (bytes).
     * <p>0 = let Java select appropriate size.
     */
    public static final String HTTPCLIENT_SOCKET_RECEIVE_BUFFER_PROP = "httpclient.socket-receive-buffer";
    /**
     * The value is in bytes, and 0 leaves the size to Java. The same holds for the send buffer
     * below.
     */
    public static final int HTTPCLIENT_SOCKET_RECEIVE_BUFFER_DEF = 0;

    /**
     * HTTP Socket send buffer.
     * <p>default: 0 (bytes).
     * <p>0 = let Java select appropriate size.
     */
    public static final String HTTPCLIENT_SOCKET_SEND_BUFFER_PROP = "httpclient.socket-send-buffer";
    public static final int HTTPCLIENT_SOCKET_SEND_BUFFER_DEF = 0;

    /**
     * HTTP client stale checking flag.
     * <p>Only set to true for applications where it's likely that peer mode was forcbily (abruptly) shutdown.
     * <p>Default is false
     */
    public static final String HTTPCLIENT_STALE_CHECKING_ENABLED_PROP = "httpclient.stale-checking-enabled";
    public static final boolean HTTPCLIENT_STALE_CHECKING_ENABLED_DEF = false;

    /**
     * HTTP client authentication preemptive flag.
     * <p>Default is false
     */
    public static final String HTTPCLIENT_AUTHENTICATION_PREEMPTIVE_PROP = "httpclient.authentication-preemptive";
    public static final boolean HTTPCLIENT_AUTHENTICATION_PREEMPTIVE_DEF = false;

    /**
     * Local address for the HTTP route.
     */
    public static final String HTTP_ROUTE_LOCAL_ADDRESS = "http.route.local-address";

    /**
     * Whether TCP no-delay is enabled on sockets.
     * <p>
     * default: true
     */
    public static final String HTTPCLIENT_TCP_NODELAY_PROP = "httpclient.tcp.nodelay";
    public static final boolean HTTPCLIENT_TCP_NODELAY_DEF = true;

    /**
     * httpclient.connectionReuse.
     * <P>
     * </P>
     * If false, a new HTTP connection is created for every request.
     * <p>
     * default: true
     */
    public static final String HTTPCLIENT_CONNECTION_REUSE_PROP = "httpclient.connectionReuse";
    /**
     * This key is camelCase, unlike the hyphenated keys above, so keep the exact spelling in
     * config files.
     */
    public static final boolean HTTPCLIENT_CONNECTION_REUSE_DEF = true;

    /**
     * httpclient.keepAliveStrategy.duration.
     * <P>
     * </P>
     * The time interval over which HTTP connections will be kept alive, provided connectionReuse is true
     * <p>
     * default: -1 (no time out; live until replaced)
     */
    public static final String HTTPCLIENT_KEEP_ALIVE_DURATION_PROP = "httpclient.keepAliveStrategy.duration";
    /**
     * This is a long, unlike the int settings, and is read with getLongProperty. -1 keeps
     * connections alive until replaced.
     */
    public static final long HTTPCLIENT_KEEP_ALIVE_DURATION_DEF = -1;

    /**
     * httpclient.ssl.noauth.
     * <P>
     * </P>
     * An override for a host that doesn't have a valid SSL certificate.
     * <p>
     * default: false
     */
    public static final String HTTPCLIENT_SSL_NOAUTH_PROP = "httpclient.ssl.noauth";
    public static final boolean HTTPCLIENT_SSL_NOAUTH_DEF = false;

    /**
     * httpclient.ssl.cert.
     * <P>
     * </P>
     * An SSL certificate
     * <p>
     * default: null (no certificate is added)
     */
    public static final String HTTPCLIENT_SSL_CERT_PROP = "httpclient.ssl.cert";
    /**
     * Null defaults for the cert and host are never written by HttpClientConfig.doToProperties, so
     * the key stays absent.
     */
    public static final String HTTPCLIENT_SSL_CERT_DEF = null;

    /**
     * httpclient.ssl.host.
     * <P>
     * </P>
     * The host to validate in an SSL certificate
     * <p>
     * default: null (no hostname)
     */
    public static final String HTTPCLIENT_SSL_HOST_PROP = "httpclient.ssl.host";
    public static final String HTTPCLIENT_SSL_HOST_DEF = null;

    /**
     * uploads.stream-retry-buffer-size.
     * <P>
     * </P>
     * A stream retry buffer size in bytes
     * <p>
     * default: 131072
     */
    public static final String HTTPCLIENT_STREAM_RETRY_BUFFER_SIZE_PROP = "uploads.stream-retry-buffer-size";
    /**
     * This key lives under "uploads.", not "httpclient.". 1024 * 128 = 131072 bytes.
     */
    public static final int HTTPCLIENT_STREAM_RETRY_BUFFER_SIZE_DEF = 1024 * 128;

    /**
     * httpclient.proxy-host.
     * <P>
     * </P>
     * The host portion of a proxy server URL
     * <p>
     * default: null (no proxy host)
     */
    public static final String HTTPCLIENT_PROXY_HOST_PROP = "httpclient.proxy-host";

    /**
     * httpclient.proxy-port.
     * <P>
     * </P>
     * The port of a proxy server URL
     * <p>
     * default: -1 (no port specified)
     */
    public static final String HTTPCLIENT_PROXY_PORT_PROP = "httpclient.proxy-port";

    /**
     * httpclient.proxy-user.
     * <P>
     * </P>
     * The user in a proxy server URL
     * <p>
     * default: null (no user specified)
     */
    public static final String HTTPCLIENT_PROXY_USER_PROP = "httpclient.proxy-user";

    /**
     * httpclient.proxy-password.
     * <P>
     * </P>
     * The password in a proxy server URL
     * <p>
     * default: null (no password specified)
     */
    public static final String HTTPCLIENT_PROXY_PASSWORD_PROP = "httpclient.proxy-password";

    /**
     * httpclient.proxy-domain.
     * <P>
     * </P>
     * The domain to authenticate with a proxy server URL
     * <p>
     * default: null (no domain)
     */
    public static final String HTTPCLIENT_PROXY_DOMAIN_PROP = "httpclient.proxy-domain";
}
