/*
 * Wraps a URI so it can serve as a map key that decides when two requests may share one
 * connection. Two keys are equal when their schemes match ignoring case, their authorities match
 * exactly and their queries give equal QueryOptions; path and fragment take no part. hashCode uses
 * only the scheme and user info, which equal keys always share, so equal keys hash alike. toString
 * rebuilds scheme and authority with the password part of the user info masked.
 */
package solrafen.transfer.proxy.session;

import solrafen.frameworks.remote.QueryOptions;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Locale;

/**
 * Class ensuring the uniqueness of connection.
 *
 */
public class SessionKey {

    private final URI mUri;

    /**
     * Package-private; keys are built through the session manager, and a null URI is rejected
     * here.
     */
    SessionKey(final URI pUri) {
        if (pUri == null) {
            throw new IllegalArgumentException("Null URI not allowed.");
        }
        mUri = pUri;
    }

    @Override
    public final boolean equals(final Object pO) {
        if (pO == this) {
            return true;
        }
        if (pO instanceof SessionKey) {
            final SessionKey k = (SessionKey) pO;
            return sameScheme(k) && sameAuthority(k) && sameQuery(k);
        }
        return false;
    }

    protected boolean sameScheme(final SessionKey pKey) {
        return getURI().getScheme().equalsIgnoreCase(pKey.getURI().getScheme());
    }

    /**
     * Connections can be shared only on same auth (user/pwd/host/port).
     * All other info is stored in query.
     */
    protected boolean sameAuthority(final SessionKey pKey) {
        if (null == getURI().getAuthority()) {
            return null == pKey.getURI().getAuthority();
        }
        // The authority string covers user info, host and port and is compared case-sensitively,
        // so u@h:21 and u@h are different keys.
        return getURI().getAuthority().equals(pKey.getURI().getAuthority());
    }

    protected boolean sameUserInfo(final SessionKey pKey) {
        if (null == getURI().getUserInfo()) {
            return null == pKey.getURI().getUserInfo();
        }
        return getURI().getUserInfo().equals(pKey.getURI().getUserInfo());
    }

    /** All other info is stored in query */
    protected boolean sameQuery(final SessionKey pKey) {
        if (null == getURI().getRawQuery()) {
            return null == pKey.getURI().getRawQuery();
        }
        // When this query is present, the two QueryOptions values built from the raw queries are
        // compared rather than the raw strings; a missing query only equals another missing query.
        return QueryOptions.withRawQuery(getURI().getRawQuery())
                .equals(QueryOptions.withRawQuery(pKey.getURI().getRawQuery()));
    }

    public URI getURI() {
        return mUri;
    }

    @Override
    public int hashCode() {
        // Lower-cases the scheme with a fixed locale to agree with the case-insensitive scheme
        // check in equals; keys that differ only in host or port land in the same hash bucket.
        int uint = null == getURI().getUserInfo() ? 0 : getURI().getUserInfo().hashCode();
        return null == getURI().getScheme() ?
                uint :
                getURI().getScheme().toLowerCase(Locale.US).hashCode() + uint;
    }

    @Override
    public String toString() {
        /*
         * URI rebuilding to only keep the scheme/host/user from it.
         */
        String authority = "";

        if (null != mUri.getAuthority()) {
            String userInfo = "";
            if (null != mUri.getUserInfo()) {
                userInfo = mUri.getRawUserInfo();
                // Only the part before the first colon is URL-decoded and kept, and the rest is
                // replaced by a fixed mask; raw user info "bob:pw" becomes "bob:XXXX@".
                if (userInfo.indexOf(':') > 0) {
                    try {
                        userInfo = URLDecoder.decode(userInfo.substring(0, userInfo.indexOf(':')), "UTF-8");
                    } catch (final UnsupportedEncodingException e) {
                        throw new Error("UTF-8 is a required encoding.", e);
                    }
                    userInfo += ":" + "XXXX" + "@";
                } else {
                    userInfo = userInfo + "@";
                }
            }
            String host = null == mUri.getHost() ? "" : mUri.getHost();
            String port = "";
            if (null != mUri.getHost()) {
                // The port is appended only for a host-based URI with an explicit port; getPort
                // returns -1 when none is given.
                if (mUri.getPort() >= 0) {
                    port = ":" + String.valueOf(mUri.getPort());
                }
            }
            authority = userInfo + host + port;
        }

        final String scheme = mUri.getScheme();
        return scheme + "://" + authority;
    }
}
