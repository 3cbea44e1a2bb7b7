/*
 * Implements ConfigProperties over a wrapped Properties plus a per-key cache of typed results. An
 * instance getter returns a cached value when its runtime type matches. Otherwise it calls the
 * matching static getter, which reads through getString: the value is trimmed, ${name} references
 * are expanded, then the text is parsed. Most parse failures are logged and give the default; an
 * enum getter instead throws when the name matches no constant. Cache entries are removed only by
 * setProperty, clearProperty, clearAllProperties and addAllProperties.
 */
package solrafen.frameworks.config;

import solrafen.frameworks.util.ByteSizeSpec;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigProps implements ConfigProperties {

    private static final Logger sLog = LoggerFactory.getLogger(ConfigProps.class);

    private final Properties mProps;
    /**
     * The cache is keyed by property name alone and also stores defaults. If a property is missing
     * and an int getter is called with default 5, later int calls return 5 even when they pass
     * another default. A different type for the same key misses the instanceof test, recomputes,
     * and replaces the entry.
     */
    private final Map<String, Object> mCache = new HashMap<>();

    public static final String NESTED_START = "${";
    public static final String NESTED_END = "}";

    public ConfigProps() {
        this(null);
    }

    /**
     * A non-null argument is kept by reference, so changes made by the caller and by this object
     * reach each other.
     */
    public ConfigProps(Properties pProps) {
        if (pProps == null) {
            pProps = new Properties();
        }
        mProps = pProps;
    }

    /**
     * Returns the live wrapped Properties, while getProperties returns a clone whose edits don't
     * reach this instance.
     */
    Properties properties() {
        return mProps;
    }

    @Override
    public Properties getProperties() {
        return (Properties) mProps.clone();
    }

    private Object fromCache(String pPropertyName) {
        return mCache.get(pPropertyName);
    }

    /**
     * Null is never stored, so a null result, such as a missing string with a null default, is
     * recomputed on every call.
     */
    private Object toCache(String pPropertyName, Object pValue){
        if (pValue != null) mCache.put(pPropertyName, pValue);
        return pValue;
    }

    @Override
    public String getStringProperty(final String pPropertyName, String pDefaultValue) {
        Object ret = fromCache(pPropertyName);
        if (ret instanceof String) return (String) ret;
        // The default is trimmed too, so a default of " a " comes back as "a".
        return (String) toCache(pPropertyName, trim(getStringProperty(mProps, pPropertyName, pDefaultValue)));
    }

    @Override
    public boolean getBoolProperty(final String pPropertyName, final boolean pDefaultValue) {
        final Object ret = fromCache(pPropertyName);
        if (ret instanceof Boolean) return (Boolean) ret;
        return (Boolean) toCache(pPropertyName, getBoolProperty(mProps, pPropertyName, pDefaultValue));
    }

    @Override
    public int getIntProperty(final String pPropertyName, final int pDefaultValue) {
        final Object ret = fromCache(pPropertyName);
        if (ret instanceof Integer) return (Integer) ret;
        return (Integer) toCache(pPropertyName, getIntProperty(mProps, pPropertyName, pDefaultValue));
    }

    @Override
    public long getLongProperty(final String pPropertyName, final long pDefaultValue) {
        final Object ret = fromCache(pPropertyName);
        if (ret instanceof Long) return (Long) ret;
        return (Long) toCache(pPropertyName, getLongProperty(mProps, pPropertyName, pDefaultValue));
    }

    @Override
    public double getDoubleProperty(final String pPropertyName, final double pDefaultValue) {
        final Object ret = fromCache(pPropertyName);
        if (ret instanceof Double) return (Double) ret;
        return (Double) toCache(pPropertyName, getDoubleProperty(mProps, pPropertyName, pDefaultValue));
    }

    @Override
    public long getByteSizeProperty(final String pPropertyName, final long pDefaultValue) {
        final Object ret = fromCache(pPropertyName);
        if (ret instanceof Long) return (Long) ret;
        // This getter and getLongProperty both cache a Long under the same key. Whichever runs
        // first for a key supplies the value the other then returns.
        return (Long) toCache(pPropertyName, getByteSizeProperty(mProps, pPropertyName, pDefaultValue));
    }

    @Override
    public  <T extends Enum<T>> Enum<T> getEnumProperty(String pPropertyName, Enum<T> pDefaultValue) {
        Object ret = fromCache(pPropertyName);
        if (ret instanceof Enum) return (Enum<T>) ret;
        return (Enum<T>) toCache(pPropertyName, getEnumProperty(mProps, pPropertyName, pDefaultValue));
    }
    /**
     * Keys must match the whole regex, not just part of it.
     */
    public Properties thatMatch(String pRegex){
        return thatMatch(mProps, pRegex);
    }

    @Override
    public boolean containsKey(final String pPropertyName) {
        return mProps.containsKey(pPropertyName);
    }

    @Override
    public void setProperty(final String pPropertyName, String pPropertyValue) {
        mProps.setProperty(pPropertyName, pPropertyValue);
        // Dropping the cache entry makes the next typed read parse the new value.
        mCache.remove(pPropertyName);
    }

    @Override
    public void clearProperty(final String pPropertyName) {
        mProps.remove(pPropertyName);
        mCache.remove(pPropertyName);
    }

    @Override
    public void clearAllProperties() {
        mProps.clear();
        mCache.clear();
    }

    /**
     * Entries read are added to, or replace, those in the wrapped Properties; no cache entry is
     * removed here.
     */
    public void load(InputStream pInputStream) throws IOException{
        mProps.load(pInputStream);
    }

    @Override
    public void addAllProperties(Properties pProps) {
        if (pProps == null) {
            return;
        }
        Enumeration<?> names = pProps.propertyNames();
        String key;
        while (names.hasMoreElements()) {
            key = (String)names.nextElement();
            mProps.setProperty(key, pProps.getProperty(key));
            mCache.remove(key);
        }
    }

    /**
     * The catch also turns runtime errors from the lookup into IllegalStateException. A source
     * that isn't found gives an empty ConfigProps rather than null.
     */
    public static ConfigProps loadFrom(Class<?> pClass, String pPropertiesName) {
        Properties props = null;
        try {
            props = Helper.loadProperties(pClass, pPropertiesName );
        } catch (Exception e) {
            String err = "Failed to load properties from resource " + pPropertiesName + " and class " + pClass + ": " + e;
            if (sLog.isErrorEnabled()) {
                sLog.error(err, e);
            }
            throw new IllegalStateException(err, e);
        }
        if (props == null) {
            sLog.info("No config properties found with name: " + pPropertiesName);
        }
        return new ConfigProps(props);
    }

    private static String trim(String pStr) {
        return pStr == null ? pStr : pStr.trim();
    }

    /**
     * Expands the first ${name} by looking up name through getString, so the referenced value is
     * trimmed and resolved in turn. The text after the closing brace is then resolved recursively.
     * With a=x, "p${a}q${b}r" becomes "p" + "x" + resolve("q${b}r"). Since b is absent, "${b}" is
     * kept, giving "pxq${b}r". If "${" has no later "}", the rest of the string is returned as is.
     */
    static String resolve(final String pProperty, final Properties pProps) {
        String result = pProperty;
        int index, endIndex;
        if (pProperty != null) {
            index = pProperty.indexOf(NESTED_START);
            if (index >= 0) {
                endIndex = pProperty.indexOf(NESTED_END, index);
                if (endIndex > 0) {
                    String sub = pProperty.substring(index + NESTED_START.length(), endIndex);
                    String subResolved = getString(pProps, sub);
                    sub = subResolved != null ? subResolved : pProperty.substring(index, endIndex + NESTED_END.length());
                    result = pProperty.substring(0, index) + sub + resolve(pProperty.substring(endIndex + 1), pProps);
                }
            }
        }
        return result;
    }

    /**
     * The raw value is trimmed before references are expanded. An absent key gives null, which
     * resolve returns unchanged.
     */
    static String getString(final Properties pProps, final String pPropertyName) {
        if (pPropertyName == null) {
            return null;
        }
        return resolve(trim(pProps.getProperty(pPropertyName)), pProps);
    }

    public static String getStringProperty(final Properties pProps, final String pPropertyName, String pDefaultValue) {
        if (pProps == null || pPropertyName == null) {
            // A null Properties or name gives the default; every typed static getter below uses
            // the same guard.
            return pDefaultValue;
        }
        String prop = getString(pProps, pPropertyName);
        if (prop == null) {
            return pDefaultValue;
        } else {
            return prop;
        }
    }

    private static String invalid(String pType, String pProperty, String pProp, Throwable pErr) {
        return "Invalid " + pType + " value for property: " + pProperty + "=" + pProp + ", error: " + pErr;
    }

    /**
     * Always logs at warn level; the stack trace is attached only when debug is enabled.
     */
    private static void logInvalid(String pType, String pProperty, String pProp, Throwable pErr) {
        final String msg = invalid(pType, pProperty, pProp, pErr);
        if (sLog.isDebugEnabled()) {
            sLog.warn(msg, pErr);
        } else {
            sLog.warn(msg);
        }
    }

    /**
     * Only "true" or "false", in any case, are accepted. Anything else, such as "yes", "1" or an
     * empty value, logs a warning and returns the default.
     */
    public static boolean getBoolProperty(final Properties pProps, final String pPropertyName, final boolean pDefaultValue) {
        if (pProps == null || pPropertyName == null) {
            return pDefaultValue;
        }
        final String prop = getString(pProps, pPropertyName);
        if (prop == null) {
            return pDefaultValue;
        }
        if (prop.equalsIgnoreCase("true")) {
            return true;
        } else if (prop.equalsIgnoreCase("false")) {
            return false;
        } else {
            sLog.warn("Boolean value '" + prop + "' for property '" + pPropertyName + "' must be 'true' or 'false' (case-insensitive)");
            return pDefaultValue;
        }
    }

    /**
     * Text that parseInt rejects gives the default after a warning. Examples are "", "1.5" or
     * "3000000000", which is beyond int range.
     */
    public static int getIntProperty(final Properties pProps, final String pPropertyName, int pDefaultValue) {
        if (pProps == null || pPropertyName == null) {
            return pDefaultValue;
        }
        String prop = getString(pProps, pPropertyName);
        if (prop == null) {
            return pDefaultValue;
        } else {
            try {
                return Integer.parseInt(prop);
            } catch (Exception e) {
                logInvalid("integer", pPropertyName, prop, e);
                return pDefaultValue;
            }
        }
    }

    public static long getLongProperty(final Properties pProps, final String pPropertyName, final long pDefaultValue) {
        if (pProps == null || pPropertyName == null) {
            return pDefaultValue;
        }
        final String prop = getString(pProps, pPropertyName);
        if (prop == null) {
            return pDefaultValue;
        } else {
            try {
                return Long.parseLong(prop);
            } catch (Exception e) {
                logInvalid("long", pPropertyName, prop, e);
                return pDefaultValue;
            }
        }
    }

    /**
     * Double.parseDouble also accepts forms such as "1e3" and "NaN".
     */
    public static double getDoubleProperty(final Properties pProps, final String pPropertyName, final double pDefaultValue) {
        if (pProps == null || pPropertyName == null) {
            return pDefaultValue;
        }
        final String prop = getString(pProps, pPropertyName);
        if (prop == null) {
            return pDefaultValue;
        } else {
            try {
                return Double.parseDouble(prop);
            } catch (Exception e) {
                logInvalid("double", pPropertyName, prop, e);
                return pDefaultValue;
            }
        }
    }

    /**
     * Any exception from ByteSizeSpec.parse is logged and gives the default.
     */
    public static long getByteSizeProperty(final Properties pProps, final String pPropertyName, final long pDefaultValue) {
        if (pProps == null || pPropertyName == null) {
            return pDefaultValue;
        }
        final String prop = getString(pProps, pPropertyName);
        if (prop == null) {
            return pDefaultValue;
        } else {
            long size;
            try {
                size = ByteSizeSpec.parse(prop);
                return size;
            } catch (Exception e) {
                logInvalid("byte size", pPropertyName, prop, e);
                return pDefaultValue;
            }
        }
    }

    /**
     * Here a value that is not a constant name is not caught: Enum.valueOf throws
     * IllegalArgumentException, and the match is exact and case-sensitive. A null default is
     * allowed only when the property is absent.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T extends Enum<T>> Enum<T> getEnumProperty(final Properties pProps, final String pPropertyName, final Enum<T> pDefaultValue) {
        if (pProps == null || pPropertyName == null) {
            return pDefaultValue;
        }
        String prop = getString(pProps, pPropertyName);
        if (prop == null) {
            return pDefaultValue;
        } else {
            if (pDefaultValue == null) {
                throw new IllegalArgumentException("Null default value not allowed.");
            }
            Class enumClass = pDefaultValue.getClass();
            // A constant declared with a body has an anonymous subclass whose class is not itself
            // an enum. Walking up the superclasses reaches the declaring enum type, so valueOf
            // looks up the right constants.
            while (!enumClass.isEnum()) {
                if (enumClass.getSuperclass() == null) {
                    break;
                }
                enumClass = enumClass.getSuperclass();
            }
            if (!enumClass.isEnum()) {
                throw new IllegalArgumentException("Enum class expected not [" + enumClass + "]");
            }
            return Enum.valueOf(enumClass, prop);
        }
    }

    /**
     * A single Matcher is reset for each key instead of being created again. propertyNames
     * includes defaults, so matching default entries are copied too.
     */
    public static Properties thatMatch(Properties pProps, String pRegex){
        Properties result = new Properties();
        Pattern pattern = Pattern.compile(pRegex);
        Matcher matcher = pattern.matcher("");
        Enumeration<?> names = pProps.propertyNames();
        String key;
        while (names.hasMoreElements()) {
            key = (String)names.nextElement();
            matcher.reset(key);
            if (matcher.matches()) {
                result.setProperty(key, pProps.getProperty(key));
            }
        }
        return result;
    }
}
