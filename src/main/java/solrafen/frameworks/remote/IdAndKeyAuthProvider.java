package solrafen.frameworks.remote;

import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interface for objects providing access id and secret key. These are the two
 * standard components used in authentication of Amazon AWS requests using the
 * v4 signing authentication protocol.
 *
 */
public interface IdAndKeyAuthProvider
{
    /**
     * @return the value that will be put in AWS access id field.
     */
    public String getAccessId();

    /**
     * @return the secret key that will be used for signing.
     */
    public String getSecretKey();

    /**
     * Default implementation that wraps basic String values.
     *
     */
    public static class BasicS3AuthProvider implements IdAndKeyAuthProvider
    {
        private final String mAccessId;
        private final String mSecretKey;

        /**
         * Create a new {@linkplain IdAndKeyAuthProvider}.
         * 
         * @param pAccessId access id
         * @param pSecretKey secret key
         */
        public BasicS3AuthProvider(String pAccessId, String pSecretKey)
        {
            // Values are kept as given. Null is allowed and returned as is.
            this.mAccessId = pAccessId;
            this.mSecretKey = pSecretKey;
        }

        @Override
        public String getAccessId()
        {
            return this.mAccessId;
        }

        @Override
        public String getSecretKey()
        {
            return this.mSecretKey;
        }
    }

    /**
     * {@linkplain IdAndKeyAuthProvider} implementation that obtains access id
     * and secret key from a {@linkplain Properties} object. The keys that
     * config this provider can be specified as defined here:
     * <ul>
     * <li>accessIdKey: this is the key for ID value
     * <li>secretKeyKey: this is the key for secret value
     * </ul>
     *
     */
    public static class PropertiesS3AuthProvider implements IdAndKeyAuthProvider
    {
        /**
         * Package-visible so the class-path subclass can load entries into it after construction.
         */
        final Properties mProperties;
        private final String mAccessIdKey;
        private final String mSecretKeyKey;

        /**
         * Create a new {@linkplain PropertiesS3AuthProvider} using a custom set
         * of properties.
         * 
         * @param pAccessIdKey access id key
         * @param pSecretKeyKey secret key key
         * @param pProperties properties
         */
        public PropertiesS3AuthProvider(String pAccessIdKey, String pSecretKeyKey,
                                        Properties pProperties)
        {
            // Both keys must be non-blank. They are stored trimmed, so " id " looks up "id".
            if (pAccessIdKey == null || pAccessIdKey.trim().length() == 0) {
                throw new IllegalArgumentException("Need an access id key.");
            } else if (pSecretKeyKey == null || pSecretKeyKey.trim().length() == 0) {
                throw new IllegalArgumentException("Need a key for secret key.");
            }

            this.mAccessIdKey = pAccessIdKey.trim();
            this.mSecretKeyKey = pSecretKeyKey.trim();
            if (pProperties == null) {
                // Called during construction, so an override runs before the fields of its own
                // subclass are initialized.
                pProperties = this.loadProperties();
            }
            this.mProperties = pProperties;
        }

        /**
         * Override this to load the properties if the properties argument to
         * {@linkplain #PropertiesS3AuthProvider(String, String, Properties)} is
         * NULL.
         *
         * @return implementations must return a default constructed
         *         {@linkplain Properties} object
         */
        Properties loadProperties()
        {
            return new Properties();
        }

        @Override
        public String getAccessId()
        {
            // Read on every call, so entries loaded later are seen. Returns null when the key is
            // absent.
            return this.mProperties.getProperty(this.mAccessIdKey);
        }

        @Override
        public String getSecretKey()
        {
            return this.mProperties.getProperty(this.mSecretKeyKey);
        }
    }

    /**
     * {@linkplain IdAndKeyAuthProvider} implementation that obtains access id
     * and secret key from a {@linkplain Properties} object. The file of the
     * properties is obtained as follows:
     * <ul>
     * <li>System property: {@linkplain #getPropertiesFileName(String)} will
     * override the value set by {@code propName} and use the same as Properties
     * file path name
     * <li>Else, {@code propName}: the properties file must be on the classpath
     * (relative to the class loader that loaded the class that passed into
     * {@link #ClassPathS3AuthProvider(Class, String, String, String)}).
     * </ul>
     *
     */
    public static class ClassPathS3AuthProvider extends PropertiesS3AuthProvider
    {
        private static final Logger sLog = LoggerFactory
                .getLogger(ClassPathS3AuthProvider.class);

        /**
         * Creates a new AuthProvider using the class loader of {@code pClass}
         * to find the resource obtained by
         * {@linkplain #getPropertiesFileName(String)} with {@code pPropertiesName}.
         * 
         * @param pClass class
         * @param pAccessIdKey access id key
         * @param pSecretKeyKey secret key key
         * @param pPropertiesName properties name
         * @throws IllegalArgumentException if pPropertiesName is blank, or if
         *             pClass is null.
         * 
         */
        public ClassPathS3AuthProvider(Class<?> pClass, String pAccessIdKey, String pSecretKeyKey,
                                       String pPropertiesName)
        {
            // Passes null so mProperties starts as the empty object from loadProperties and is
            // filled at the end of this constructor. The key checks in super run first, so blank
            // keys are reported before a blank file name.
            super(pAccessIdKey, pSecretKeyKey, null);

            if (pPropertiesName == null || pPropertiesName.trim().length() == 0) {
                throw new IllegalArgumentException("Need a properties file name.");
            }

            if (pClass == null) {
                throw new IllegalArgumentException("Null class not allowed.");
            }

            this.loadClasspathProps(pClass, pPropertiesName);
        }

        /**
         * Returns the name of the properties file. The name returned is
         * obtained from the {@code pPropertiesName} system property if set, else
         * from {@code pPropertiesName} itself prefixed with a slash.
         * 
         * @param pPropertiesName The propName argument to pass into
         *            {@linkplain #loadClasspathProps(Class, String)}.
         * @return the properties file name.
         */
        protected String getPropertiesFileName(String pPropertiesName)
        {
            // A system property named after the file overrides it. Otherwise the leading '/' makes
            // the lookup start at the class-path root rather than in the package of pClass. For
            // example, "aws.properties" resolves to "/aws.properties" unless
            // -Daws.properties=/conf/other.properties is set.
            return System.getProperty(pPropertiesName, "/" + pPropertiesName);
        }

        void loadClasspathProps(Class<?> pClass, String pPropertiesName)
        {
            try {
                String awsProps = this.getPropertiesFileName(pPropertiesName);

                if (sLog.isTraceEnabled()) {
                    // The resolved resource URL is null when nothing is found.
                    sLog.trace("Loading access properties from: " + awsProps + " ("
                            + pClass.getResource(awsProps) + ").");
                }
                InputStream is = pClass.getResourceAsStream(awsProps);
                // A missing resource is not an error: the properties stay empty and both getters
                // return null.
                if (is != null) {
                    try {
                        this.mProperties.load(is);
                    } finally {
                        try {
                            // A failing close is ignored so it cannot replace the outcome of the
                            // load.
                            is.close();
                        } catch (Exception ignore) {
                        }
                    }
                }
            } catch (Throwable e) {
                // Any failure, including an unreadable file, surfaces as IllegalArgumentException
                // naming the properties name rather than the resolved path.
                throw new IllegalArgumentException("Could not launch " + pPropertiesName, e);
            }
        }
    }
}
