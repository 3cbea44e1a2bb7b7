package solrafen.frameworks.net;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;

/**
 * User info, as in user-info part of a URI.
 * 
 */
public class UserInfo
{

    // Attributes
    /** Access key */
    private final String mAccessId;

    /** Secret key */
    private final String mSecretKey;

    /* Constructor -------------------------------------------- */
    public UserInfo(String pAccessId, String pSecretKey)
    {
        mAccessId = pAccessId;
        mSecretKey = pSecretKey;
    }

    /**
     * Simple constructor from the URI.
     * @param pUri
     */
    public UserInfo(URI pUri)
    {
        this(pUri, false);
    }

    /**
     * Simple constructor from the URI.
     * @param pUri
     */
    public UserInfo(URI pUri, boolean pAllowNoUsrPassws)
    {
        String usrNfo = pUri.getRawUserInfo(); // May be null, fall back to the authority
        if (usrNfo == null)
        {
            String auth = pUri.getRawAuthority();
            // Falls back to the raw authority when it ends with '@'. For example, "id:key@" gives
            // "id:key". A bare "@" leaves no user info.
            if (auth != null && auth.endsWith("@"))
            {
                auth = auth.substring(0, auth.length() - 1);
                if (auth.length() > 0) usrNfo = auth;
            }
        }

        // No user found
        if (usrNfo == null)
        {
            if (pAllowNoUsrPassws)
            {
                mAccessId = "";
                mSecretKey = "";
                // In lenient mode both fields become empty strings, never null.
                return;
            } else throw new IllegalArgumentException("No login/password.");
        }

        // Split at each colon
        String usrPss[] = usrNfo.split(":");
        // split drops trailing empty parts, so "id:" gives one element and is reported as no
        // password. A raw colon inside the secret gives three parts, which strict mode rejects.
        String msg = null;

        // Decode URL all sub-fields
        if (usrPss != null)
        {
            for (int i = 0; i < usrPss.length; i++)
            {
                // Decode with URL encoding
                try
                {
                    // '+' is escaped first so URLDecoder keeps it as a plus, not a space. For
                    // example, "a+b%3Ac" decodes to "a+b:c". Splitting happens before decoding, so
                    // an encoded colon stays in the value.
                    usrPss[i] = URLDecoder.decode(usrPss[i].trim().replace("+", "%2B"), "UTF-8");
                } catch (UnsupportedEncodingException e)
                {
                    throw new Error("UTF-8 encoding not found", e);
                }

                // Check non 0 length
                if (usrPss[i].length() == 0) msg = (i == 0) ? "(No login)" : "(No password)";
            }
        }

        // Produce message
        if (usrPss == null || usrPss.length != 2 || usrPss[0].length() == 0 || usrPss[1].length() == 0)
        {
            // Build message
            if (usrPss == null || usrPss.length == 0) msg = "(No login/password)";
            else if (usrPss.length == 1) msg = "(No password)";
            else if (usrPss[0].length() == 0) msg = "(empty login)";
            else if (usrPss[1].length() == 0) msg = "(empty password)";
            else msg = "(multiple login/passwords)";

            // Build error
            if (!pAllowNoUsrPassws) throw new IllegalArgumentException("Invalid login/password " + msg);

            // Allow - try to build what we can
            if (usrPss == null) usrPss = new String[] {"", ""};
            else if (usrPss.length < 2)
            {
                // In lenient mode a single part becomes the login with an empty secret. With more
                // than two parts, only the first two are kept.
                String tmp[] = new String[2];
                tmp[0] = usrPss.length == 1 ? usrPss[0] : "";
                tmp[1] = "";
                usrPss = tmp;
            }
        }

        // Keep info
        mAccessId = usrPss[0];
        mSecretKey = usrPss[1];
    }

    /* Getters -------------------------------------------------- */
    /**
     * Getter.<br>
     * @return the access id
     */
    public String getAccessId()
    {
        return mAccessId;
    }

    /**
     * Getter.<br>
     * @return the secret key
     */
    public String getSecretKey()
    {
        return mSecretKey;
    }
}
