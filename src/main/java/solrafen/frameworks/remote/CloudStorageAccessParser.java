package solrafen.frameworks.remote;

import solrafen.frameworks.util.MapUtil;
import solrafen.frameworks.util.json.Json;

import java.io.IOException;
import java.net.URI;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;

/**
 * Parses a configuration for a underlying cloud based technology in several
 * formats:
 * <p>
 * Query based parameters or JSON.
 * </p>
 *
 */
public class CloudStorageAccessParser<P extends CloudStorageAccess>
{

    /**
     * Reserved Query key for a URL-safe Base64 encoded JSON entry.
     */
    public static final String JSON_KEY = "json";

    /**
     * Shared lenient instance, also used by CloudStorageAccess.toString. Strict parsers get their
     * own.
     */
    static final Json JSON = new Json(false, false); // Lenient

    private final Class<P> mClass;

    private final Json mJson;

    /**
     * Creates a new instance of CloudStorageAccessParser
     * 
     * @param pClass
     */
    public CloudStorageAccessParser(Class<P> pClass)
    {
        this(pClass, false);
    }

    /**
     * Creates a new instance of CloudStorageAccessParser
     * 
     * @param pClass
     * @param pStrict
     */
    public CloudStorageAccessParser(Class<P> pClass, boolean pStrict)
    {
        this.mClass = pClass;
        this.mJson = pStrict ? new Json(true, false) : JSON;
    }

    /**
     * Parses a given configuration URI for the underlying Cloud Provider that
     * could be S3 or Azure or some other.
     * 
     * @param pUri
     * @return Parsed Provider configuration
     * @throws IOException
     */
    public P parse(URI pUri) throws IOException
    {
        if (pUri == null) return null;

        // Query values come back decoded with UTF-8.
        Properties props = QueryOptions.withURI(pUri);

        String jsonEncoded = props.getProperty(JSON_KEY);
        byte[] json = null;
        if (jsonEncoded != null) {
            Base64.Decoder decoder = Base64.getUrlDecoder();
            // A URL-safe Base64 "json" parameter replaces all other query parameters as the
            // source. Malformed Base64 throws IllegalArgumentException, not IOException.
            json = decoder.decode(jsonEncoded);
        } else {
            @SuppressWarnings("unchecked") // Properties convert to Map
            Map<String, Object> map = MapUtil.toHierarchicalMap(props);
            // Plain query parameters are turned into JSON, so both formats go through the same
            // deserializer.
            json = mJson.getMapper().writeValueAsBytes(map);
        }
        P result = mJson.deserialize(json, mClass);
        // Without an explicit type, the URI scheme is used.
        if (result.getType() == null) {
            result.setType(pUri.getScheme());
        }
        // Must come before validate, so that a bucket taken from the URI counts during validation.
        result.takeValuesFrom(pUri);
        result.validate();
        return result;
    }
}
