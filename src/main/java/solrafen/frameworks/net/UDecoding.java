package solrafen.frameworks.net;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/** 
 * A collection of methods for decoding unicode escapes and URL encoded strings.
 * 
 * 
 */
public class UDecoding {
    /**
     * Prevent construction.
     */
    private UDecoding() {}

    /**
     * Checks to see if a string is the start of an escaped unicode character.
     * @param pVal String to check.
     * @param pChar Character to check.
     * @param pIndex Index of substring.
     * @return True if this is the start of a unicode character.
     */
    private static boolean isStartOfUenc(String pVal, char pChar, int pIndex)
    {
        // Check to see if this is a unicode start
        if ((pChar == '\\') && 
            ((pVal.charAt(pIndex + 1) == 'u') || (pVal.charAt(pIndex + 1) == 'U')))
        {
            return true;
        }

        // Not start
        return false;
    }

    /**
     * This function performs a conditional decoding of character data containing
     * escaped unicode characters.  It ignores double-slashes (escaped).
     * @param pVal Value to decode.
     * @return Decoded form of the value.
     * @warnings Throws an illegal argument warning if there is a problem with the provided data.
     */
    public static String uDecode(String pVal)
    {
        boolean needToChange = false;
        int numChars = pVal.length();
        // This is only the initial capacity. It is halved for strings over 500 characters, so 800
        // characters start at 400.
        StringBuffer sb = new StringBuffer(numChars > 500 ? numChars / 2 : numChars);
        int i = 0;
        byte[] bytes = null;
        char c;

        // Loop through our entire character set
        while (i < numChars) 
        {
            // Check each character
            c = pVal.charAt(i);
            switch (c)
            {
                // Have match (potential)
                case '\\':
                    // If this is a double slash then keep moving
                    if (((i + 1) < numChars) && (pVal.charAt(i + 1) == '\\'))
                    {
                        // Add to the StringBuffer and step past the second slash
                        sb.append(c).append(c);
                        // An escaped backslash is copied as both characters, so a following 'u' is
                        // never read as an escape.
                        i += 2;
                    }
                    // Attempt decoding
                    else if (((i + 5) < numChars) && (isStartOfUenc(pVal, c, i)))
                    {
                        /*
                         * Allocate output byte array if necessary. This array is
                         * reused (overwritten) with each occurrence of an encoded
                         * character sequence (\\u). Each escape is truncated to one
                         * byte, and the bytes are decoded as UTF-8.
                         */
                        try
                        {
                            // Allocated once, sized (remaining characters) / 3 at the first
                            // escape. Each escape takes 6 characters and yields one byte, so
                            // later, shorter runs also fit. For example, 12 remaining characters
                            // give 4 bytes, enough for 2 escapes.
                            if (bytes == null)
                                bytes = new byte[(numChars - i) / 3];
                            int pos = 0;

                            // Loop until complete unicode sequence is processed
                            while (((i + 5) < numChars) && (isStartOfUenc(pVal, c, i)))
                            {
                                // Get the character from the hex value
                                int v = Integer.parseInt(pVal.substring(i + 2, i + 6), 16);
                                // A leading '-' among the four characters parses as negative. For
                                // example, "-0ff" gives -255.
                                if (v < 0)
                                {
                                    throw new IllegalArgumentException(
                                            "udecode: Illegal unicode characters in escape (\\u) pattern - negative value");
                                }
                                // Only the low 8 bits are kept. Digits 00C3 give byte 0xC3, and
                                // digits 0141 give 0x41. A run of escapes is read as UTF-8 bytes,
                                // so 00C3 followed by 00A9 decodes to one 'é'.
                                bytes[pos++] = (byte) v;

                                // Get the next character
                                i += 6;
                                // Updates c so the loop condition tests the next position. Past
                                // the end, c keeps the last character, and the length check stops
                                // the loop.
                                if (i < numChars) c = pVal.charAt(i);
                            }

                            // Make sure we do not have a dangling sequence
                            if (i < numChars - 1 && (isStartOfUenc(pVal, c, i)))
                                throw new IllegalArgumentException(
                                        "udecode: Incomplete trailing escape (\\u) pattern");

                            // Attempt to emit using UTF-8
                            sb.append(new String(bytes, 0, pos, "UTF-8"));
                            // Set only when an escape is decoded. Input without escapes is
                            // returned as the same instance.
                            needToChange = true;
                        }
                        catch (java.io.UnsupportedEncodingException uee)
                        {
                            // If UTF-8 is not supported, then we should die right here
                            throw new IllegalArgumentException("UTF-8 is a required encoding");
                        }
                        catch (NumberFormatException nfe)
                        {
                            throw new IllegalArgumentException(
                                    "udecode: Illegal hex characters in escape (%) pattern - "
                                            + nfe.getMessage());
                        }
                    }
                    else
                    {
                        // No substitution, add the \ to the StringBuffer and continue
                        sb.append(c);
                        // A lone backslash is copied as is. So is one with fewer than five
                        // characters after it.
                        i++;
                    }

                    break;

                default:
                    // Got among unmatched characters, add the character to the StringBuffer and continue
                    sb.append(c);
                    i++;

                    break;
            }
        }

        // If modified at all, return the new string
        return needToChange ? sb.toString() : pVal;
    }

    /**
     * URL decodes the given string, using UTF-8.
     * @param pVal String to URL decode.
     * @return The URL decoded string.
     */
    public static String urlDecode(String pVal)
    {
        try
        {
            // URLDecoder also turns '+' into a space.
            return URLDecoder.decode(pVal, "UTF-8");
        }
        catch (java.io.UnsupportedEncodingException uee)
        {
            // Let the world know that the JVM is not conformant (required to support UTF-8)
            throw new Error("UTF-8 is a required encoding");
        }
    }

}
