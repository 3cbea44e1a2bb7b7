/*
 * Defines typed read access to string-keyed configuration: each getter takes a default, and there
 * are also mutators. The nested Helper finds a properties source by name and loads it into a
 * Properties. It can also log the loaded entries while masking the values of chosen keys.
 */
package solrafen.frameworks.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface ConfigProperties {

    /**
     * A single shared, initially empty ConfigProps, usable wherever a non-null ConfigProperties is
     * needed.
     */
    public static final ConfigProperties NULL_CONFIG_PROPS = new ConfigProps();

    Properties getProperties();

    String getStringProperty(final String pPropertyName, String pDefaultValue);

    boolean getBoolProperty(final String pPropertyName, boolean pDefaultValue) throws IllegalArgumentException;

    int getIntProperty(final String pPropertyName, int pDefaultValue) throws NumberFormatException;

    long getLongProperty(final String pPropertyName, long pDefaultValue) throws NumberFormatException;

    double getDoubleProperty(final String pPropertyName, double pDefaultValue) throws NumberFormatException;

    long getByteSizeProperty(final String pPropertyName, long pDefaultValue) throws NumberFormatException;

    <T extends Enum<T>> Enum<T> getEnumProperty(final String pPropertyName, Enum<T> pDefaultValue) throws IllegalArgumentException;

    boolean containsKey(final String pPropertyName);

    void setProperty(final String pPropertyName, String pPropertyValue);

    void addAllProperties(final Properties pProps);

    void clearProperty(final String pPropertyName);

    void clearAllProperties();

    public static final class Helper {

        private static final Logger sLog = LoggerFactory.getLogger(ConfigProperties.class);

        /**
         * Lookup order: first pClass.getResource with the name as given, so a relative name
         * resolves against the class's package. Next, a file at that path relative to the working
         * directory. Last, the classpath root with "/" prepended. For example, "app.properties"
         * tried from class x.y.C checks x/y/app.properties, then ./app.properties, then
         * /app.properties. A null name returns null.
         */
        @SuppressWarnings({"EmptyCatchBlock"})
        public static URL getPropertiesURL(Class<?> pClass, String pPropertiesName){
            if (pPropertiesName == null) {
                return null;
            }
            URL result = pClass.getResource(pPropertiesName);
            if (result == null) {
                File file = new File(pPropertiesName);
                if (file.exists()) {
                    try {
                        result = file.toURI().toURL();
                    } catch (Exception e) {
                        throw new IllegalArgumentException("Malformed URL resource for properties: " + pPropertiesName, e);
                    }
                }
                if (result == null) {
                    result = pClass.getResource("/" + pPropertiesName);
                }
            }
            return result;
        }

        /**
         * The info log line is written before the null check, so a resource that isn't found is
         * logged with a null URL. An IOException from opening or reading the stream propagates.
         * The stream is closed in finally, and any error from close is ignored.
         */
        public static Properties loadProperties(Class<?> pClass, String pPropertiesName) throws IOException{
            URL url = getPropertiesURL(pClass, pPropertiesName);
            sLog.info("Loading properties [" + pPropertiesName + "] for class ["  + pClass.getSimpleName() +"] from [" + url + "]");
            if (url == null) {
                return null;
            }
            Properties result = new Properties();
            InputStream is = null;
            try {
                is = url.openStream();
                result.load(is);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException eIgnored) {
                    }
                }
            }
            return result;

        }

        /**
         * A null logger throws IllegalArgumentException. A load IOException is logged and rethrown
         * as IllegalStateException. A source that isn't found gives a warning and returns null.
         */
        public static Properties loadProperties(Class<?> pClass, String pFilename, Logger pLogger, Set<String> pNoLog) throws IllegalStateException{
            if (pLogger == null) {
                throw new IllegalArgumentException("Null logger not allowed");
            }
            if (pNoLog == null) {
                // A null pNoLog is treated as empty, so no values are masked.
                pNoLog = Collections.emptySet();
            }
            Properties props = null;
            try {
                props = loadProperties(pClass, pFilename);
            } catch (IOException e) {
                String err = "Failed to load properties from resource: " + pFilename + ": " + e;
                if (pLogger.isErrorEnabled()) {
                    pLogger.error(err, e);
                }
                throw new IllegalStateException(err, e);
            }
            if (props == null) {
                pLogger.warn(pClass.getSimpleName() + ": No configuration " +
                        "Properties found for <" + pFilename + ">.");
            } else {
                // The debug listing is nested inside the info check, so it appears only when info
                // is enabled as well.
                if (pLogger.isInfoEnabled()) {
                    pLogger.info("== Loaded properties from: " + pFilename + ", props-count: " + props.size());
                    if (pLogger.isDebugEnabled()) {
                        Enumeration<?> all = props.propertyNames();
                        String key;
                        while (all.hasMoreElements()) {
                            key = (String)all.nextElement();
                            // Keys in pNoLog are listed with their value replaced by "..", so the
                            // key shows but the value does not.
                            if (pNoLog.contains(key)) {
                                pLogger.debug(key + "= ..");
                            } else {
                                pLogger.debug(key + "=" + props.getProperty(key));
                            }
                        }
                    }
                }
            }
            return props;
        }
    }
}
