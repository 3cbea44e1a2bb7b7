/*
 * Turns flat Properties with dot-separated keys into nested HashMaps: each key segment but the
 * last names a sub-map, created on first use, and the last segment holds the string value.
 */
package solrafen.frameworks.util;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Static utilities for map related things.
 *
 */
public class MapUtil {
    @SuppressWarnings("unchecked")
    public static Map<String, Object> toHierarchicalMap(final Properties pProps) {
        // A null input yields null rather than an empty map.
        if (pProps == null) {
            return null;
        }
        final Map<String, Object> result = new HashMap<>();
        final Enumeration<?> en = pProps.propertyNames();
        while (en.hasMoreElements()) {
            final String k = (String) en.nextElement();
            final String value = pProps.getProperty(k);
            final String[] kPath = k.split("\\.");
            Map<String, Object> parent = result;
            Map<String, Object> sub = result;
            for (int i = 0; i < (kPath.length - 1); i++) {
                // The cast assumes a prefix segment was never stored as a leaf string by an
                // earlier key.
                sub = (Map<String, Object>) parent.get(kPath[i]);
                if (sub == null) {
                    sub = new HashMap<>();
                    parent.put(kPath[i], sub);
                }
                parent = sub;
            }
            // For "db.pool.size=5", this puts "5" under "size" in result's db → pool map.
            sub.put(kPath[kPath.length - 1], value);
        }
        return result;
    }
}
