package solrafen.frameworks.net.util;

import java.net.URI;
import java.net.URISyntaxException;

public class UriUtil
{
    public final static String JSON_ACCESS_BLOB = "json";

    private static final String JSON_ACCESS_BLOB_EQ = JSON_ACCESS_BLOB + "=";

    /**
     * Strips the json access blob parameter from a URI, if present.
     *
     * @param pUri
     * @return
     */
    static String stripJsonQuery(String pUri)
    {
        if (pUri == null) {
            return null;
        }

        int mark = pUri.indexOf('?');

        if (mark < 0) {
            return pUri;
        }

        // Only the first "json=" parameter after the '?' is removed, together with its value up to
        // the next '&'.
        int pos = pUri.indexOf(JSON_ACCESS_BLOB_EQ, mark + 1);

        while ((pos > mark + 1) && (pUri.charAt(pos - 1) != '&')) {
            pos = pUri.indexOf(JSON_ACCESS_BLOB_EQ, pos + 1);
        }

        if (pos < 0) {
            return pUri;
        }

        int pos2 = pUri.indexOf('&', pos + 1);
        pos2 = (pos2 < 0) ? pUri.length() : pos2;
        String end = "";

        if (pos2 != pUri.length()) {
            if (pos == mark + 1) {
                pos2++;
                end = "?" + pUri.substring(pos2);
            } else {
                end = pUri.substring(pos2);
            }
        }

        return pUri.substring(0, pos - 1) + end;
    }

    /**
     * Strips password in the URI.
     *
     * @param pUri
     * @return
     */
    static public String getLoggableURI(String pUri)
    {
        if ((pUri == null) || (pUri.length() == 0)) {
            return pUri;
        }

        int pos = pUri.indexOf(':');

        if ((pos < 0) || (pos == pUri.length() - 1)) {
            return pUri;
        }

        pos = pUri.indexOf(':', pos + 1);

        if (pos < 0) {
            return stripJsonQuery(pUri);
        }

        int pos2 = pUri.indexOf('@', pos);

        if (pos2 < 0) {
            return stripJsonQuery(pUri);
        }

        return pUri.substring(0, pos + 1) + "xxxxx" + stripJsonQuery(pUri.substring(pos2));
    }

    /**
     * Strips password in the URI.
     *
     * @param pUri
     * @return
     */
    static public String getLoggableURI(URI pUri)
    {
        if (pUri == null) {
            return null;
        }

        try {
            // strip json access blob if present
            pUri = URI.create(stripJsonQuery(pUri.toASCIIString()));

            // remove password
            String path = pUri.getPath();
            if (!path.endsWith("/")) path = path + "/";

            // Rebuilding from the parts drops the whole user-info, not just the password.
            return new URI(pUri.getScheme(), null, pUri.getHost(), pUri.getPort(),
                           path, pUri.getQuery(), pUri.getFragment()).toString();
        } catch (URISyntaxException ex) {
            // pUri already has the blob stripped, so the string fallback masks the password on
            // that form.
            return getLoggableURI(pUri.toString());
        }
    }

    static public String parseUriErrorMessage(String pUri, Exception e)
    {
        if ((pUri == null) || pUri.isEmpty() || (e == null) || !(e instanceof URISyntaxException)) {
            return "";
        }

        URISyntaxException use = (URISyntaxException) e;
        StringBuffer sb = new StringBuffer();

        sb.append(use.getReason());
        if ((use.getIndex() > -1) && (use.getIndex() < pUri.length())) {
            sb.append(" at index ").append(use.getIndex()).append(": [").append(pUri.charAt(use.getIndex())).append("]");
        }

        // An empty result is returned whenever the message would contain the whole URI, so the URI
        // itself never appears in it.
        if (sb.indexOf(pUri) >= 0) {
            return "";
        }

        // The leading space lets callers append the result directly to their own message.
        return " (" + sb.toString() + ")";
    }

    /**
     * Replaces underscores in the URI scheme with dashes.
     *
     * @param pUri
     * @return
     */
    static String checkUnderscoresInScheme(String pUri)
    {
        if (pUri == null) {
            return null;
        }

        int ndx = pUri.indexOf("://");

        // No "://" or an empty scheme leaves the string unchanged.
        if (ndx <= 0) {
            return pUri;
        }

        String scheme = pUri.substring(0, ndx);

        if (scheme.indexOf('_') < 0) {
            return pUri;
        }

        scheme = scheme.replace('_', '-');

        return scheme + pUri.substring(ndx, pUri.length());
    }

    /**
     * <p>
     * Creates a URI from the specified string. This is just a wrapper for URI
     * constructor that does extra validation of the server based authority.
     * </p>
     *
     * @param pUri
     * @return
     * @throws URISyntaxException
     */
    static public URI createUri(String pUri)
        throws URISyntaxException
    {
        // Has to run before new URI, which would reject an underscore in the scheme.
        pUri = checkUnderscoresInScheme(pUri);
        URI result = new URI(pUri);

        try {
            return result.parseServerAuthority();
        } catch (URISyntaxException u) {
            if (result.getRawAuthority() != null && result.getHost() == null &&
                result.getRawAuthority().endsWith("@")) {
                // no host could be parsed after the user-info; retry with a placeholder
                // host inserted after '@' to check whether the rest of the authority is valid
                int pos = pUri.indexOf('@');
                String uri2 = pUri.substring(0, pos + 1) + "x";
                if (pUri.length() > pos + 1) {
                    uri2 = uri2 + pUri.substring(pos + 1, pUri.length());
                }
                try {
                    new URI(uri2).parseServerAuthority();
                    // The retry is only a check. The URI returned is the one without a parsed
                    // server authority, and its host is null.
                    return result;
                } catch (URISyntaxException e) {}
            }
            // The original exception is rethrown, not the one from the retry.
            throw u;
        }
    }
}
