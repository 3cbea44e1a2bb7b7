/*
 * Checks host strings by syntax alone for the IPv4 and IPv6 literal forms. The IPv6 check reuses
 * the IPv4 check for a dotted tail.
 */
package solrafen.frameworks.net.util;

/**
 * Tells whether a host name is written as an IP address literal, without any lookup.
 */
public class IPAddressUtil
{
    private IPAddressUtil()
    {
    }

    /**
     * @return true for a dotted-decimal literal of four parts from 0 to 255, such as 10.0.0.1
     */
    public static boolean isIPv4LiteralAddress(String pSrc)
    {
        if (pSrc == null) {
            return false;
        }
        // The -1 limit keeps trailing empty parts, so "1.2.3." gives four parts with an empty last
        // one and is rejected.
        final String[] parts = pSrc.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (part.length() == 0 || part.length() > 3) {
                return false;
            }
            for (int i = 0; i < part.length(); i++) {
                if (part.charAt(i) < '0' || part.charAt(i) > '9') {
                    return false;
                }
            }
            // Only one to three digits reach parseInt, so it cannot throw; leading zeros pass,
            // with "010" read as 10.
            if (Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return true for an IPv6 literal, with or without brackets, "::" shortening and a trailing
     *         IPv4 part or scope id
     */
    public static boolean isIPv6LiteralAddress(String pSrc)
    {
        if (pSrc == null) {
            return false;
        }
        String src = pSrc;
        if (src.startsWith("[") && src.endsWith("]")) {
            src = src.substring(1, src.length() - 1);
        }
        final int scope = src.indexOf('%');
        if (scope >= 0) {
            // A scope id after '%' is dropped without being checked.
            src = src.substring(0, scope);
        }
        if (src.indexOf(':') < 0) {
            return false;
        }
        final int shortened = src.indexOf("::");
        // A second "::" anywhere, as in "1::2::3", is rejected.
        if (shortened >= 0 && src.indexOf("::", shortened + 1) >= 0) {
            return false;
        }
        final String[] groups = src.split(":", -1);
        int words = 0;
        for (int i = 0; i < groups.length; i++) {
            final String group = groups[i];
            if (group.length() == 0) {
                continue;
            }
            // Only the last group may be a dotted IPv4 part, and it counts as two 16-bit words.
            if (i == groups.length - 1 && group.indexOf('.') >= 0) {
                if (!isIPv4LiteralAddress(group)) {
                    return false;
                }
                words += 2;
            } else {
                if (group.length() > 4 || !group.matches("[0-9a-fA-F]+")) {
                    return false;
                }
                words++;
            }
        }
        // Empty groups are only allowed as part of the one "::".
        if (shortened < 0) {
            return words == 8 && groups.length == (src.indexOf('.') >= 0 ? 7 : 8);
        }
        // With "::", fewer than eight words must remain, and a single leading or trailing colon is
        // rejected: ":1::2" fails because it starts with ':' but not with "::".
        return words < 8 && (src.startsWith(":") == src.startsWith("::"))
            && (src.endsWith(":") == src.endsWith("::"));
    }
}
