package solrafen.frameworks.net.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtil
{
    static final Logger sLog = LoggerFactory.getLogger(HttpUtil.class);

    /**
     * Returns total object size from the Content-Range header.
     *
     * @param pRange Range header value
     *
     * @return total file length or null if cannot parse the range.
     */
    public static Long totalSizeFromContentRange(String pRange)
    {
        if (pRange == null) {
            return null;
        }

        Pattern p = Pattern.compile("bytes[ ]+(?:(?:\\d+-\\d+)|(?:\\*))/(\\d+)");
        Matcher m = p.matcher(pRange.trim());

        if (m.matches()) {
            try {
                // Only a digit run too large for a long fails here.
                return Long.parseLong(m.group(1));
            } catch (NumberFormatException e) {
                sLog.warn("Couldn't decode total length in [Content-Range: " + pRange + "] from total [" + m.group(1) + "], error: " + e);
                return null;
            }
        } else {
            sLog.warn("Received unparseable Content-Range [" + pRange + "]");
            return null;
        }
    }

}
