package solrafen.frameworks.httpclient;

/**
 * Keys for request metadata that interceptors store in the HTTP context. Every key is built on
 * SOLRAFEN_PREFIX, so SOLRAFEN_REQUEST_SIZE is "x-asp-size" and metadata keys start with
 * "x-asp-meta-". Keep new keys on this prefix so they group with the rest.
 */
public interface AsHttpCtxConstants {

    /**
     * The value is in milliseconds, as the inline product shows. If you change the minutes, change
     * the product too.
     */
    public static final long REQUEST_TOO_OLD = 840000L; // 14 * 60 * 1000 = 840000 // 14 minutes...
    /**
     * Prefix for all metadata added to http context by interceptors
     */
    public static final String SOLRAFEN_PREFIX = "x-asp-";

    /**
     * all Metatda properties prefixed
     */
    public static final String SOLRAFEN_METADATA_PREFIX = SOLRAFEN_PREFIX + "meta-";

    /**
     * The Client IP address of the client which establishes the request connection. Only valid for server requests
     */
    public static final String SOLRAFEN_REQUEST_HOST_INET_ADDRESS = SOLRAFEN_PREFIX + "host-inet-addr";

    /**
     * The host name, determined from the incoming client's IP address. Only valid for server requests
     */
    public static final String SOLRAFEN_REQUEST_HOST_NAME = SOLRAFEN_PREFIX + "host-name";
    
    /**
     * The original URI of the request
     */
    public static final String SOLRAFEN_REQUEST_ORIGINAL_URI = SOLRAFEN_PREFIX + "original-uri";
    
    /**
     * The end point for the request, which is dependent on the context. Only valid for server requests
     */
    public static final String SOLRAFEN_REQUEST_END_POINT = SOLRAFEN_PREFIX + "end-point";

    /**
     * Aliases for the request endpoint. Only valid for virtual dirs
     */
    public static final String SOLRAFEN_REQUEST_END_POINT_ALIAS = SOLRAFEN_PREFIX + "end-point-alias";

    /**
     * The start timestamp of the request.
     */
    public static final String SOLRAFEN_REQUEST_START_TIME = SOLRAFEN_PREFIX + "start-time";

    /**
     * The end timestamp of the request's connection.
     */
    public static final String SOLRAFEN_REQUEST_END_REQ_TIME = SOLRAFEN_PREFIX + "end-req-time";
    
    /**
     * The end timestamp of the request.
     */
    public static final String SOLRAFEN_REQUEST_END_TIME = SOLRAFEN_PREFIX + "end-time";

    /**
     * The duration of the request in milliseconds.
     */
    public static final String SOLRAFEN_REQUEST_DURATION = SOLRAFEN_PREFIX + "duration";

    /**
     * The total size of bytes read/written during this request.
     */
    public static final String SOLRAFEN_REQUEST_SIZE = SOLRAFEN_PREFIX + "size";
    
    /**
     * The actual rate of the transfer in megabits per second.
     */
    public static final String SOLRAFEN_REQUEST_MBPS = SOLRAFEN_PREFIX + "mbps";

    /**
     * The HTTP status for the request.
     */
    public static final String SOLRAFEN_HTTP_STATUS = SOLRAFEN_PREFIX + "http-status";
    
    /**
     * The HTTP status line as recieved from the server.
     */
    public static final String SOLRAFEN_HTTP_STATUS_LINE = SOLRAFEN_PREFIX + "http-status-line";
    
    /**
     * The bucket name from the request. 
     */
    public static final String SOLRAFEN_REQUEST_BUCKET_NAME = SOLRAFEN_PREFIX + "bucket-name";

    /**
     * The Storage endpoint of the server. i.e. /mnt/sdc/directories
     */
    public static final String SOLRAFEN_REQUEST_STORAGE_END_POINT = SOLRAFEN_PREFIX + "storage-end-point";
}
