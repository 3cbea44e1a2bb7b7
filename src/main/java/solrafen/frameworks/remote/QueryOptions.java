package solrafen.frameworks.remote;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for parsing query-based options for transfer connectors.
 *
 * @param <OBJECT>
 *      type of object to configure from the parsed query options
 *
 */
public abstract class QueryOptions<OBJECT>
{
    /**
     * Option separator.
     */
    static final char OPTIONS_SEPARATOR = '&';

    static final Logger sLog = LoggerFactory.getLogger(QueryOptions.class);

    /**
     * Checked exception for invalid query options.
     */
    public static class InvalidQueryOptions
        extends Exception
    {
        /**
         * Only created inside this package, for example by QueryOption.throwInvalid.
         */
        InvalidQueryOptions(String pMessage)
        {
            this(pMessage, null);
        }

        InvalidQueryOptions(String pMessage, Throwable pCause)
        {
            super(pMessage, pCause);
        }
    }

    /**
     * Constructs a query string from a sequence of query options.
     *
     * @param pValues
     *      values to include in the query option
     *
     * @return
     *      query option that can be appended to a URI to specify the target object
     *      specified key/value pairs
     */
    public static String toQueryString(KeyValue... pValues)
    {
        return toQueryString(false, pValues);
    }

    /**
     * Constructs a query string from a sequence of query options.
     *
     * @param p4Append
     *      if true, query options will be preceded by &amp; instead of ?
     * @param pValues
     *      values to include in the query option
     *
     * @return
     *      query option that can be appended to a URI to specify the target objects
     *      specified key/value pairs
     */
    public static String toQueryString(boolean p4Append, KeyValue... pValues)
    {
        // A null array gives an empty string. Null entries are skipped below.
        if (pValues == null) {
            return "";
        }

        StringBuffer result = new StringBuffer();
        int count = 0;

        for (int i = 0; i < pValues.length; i++) {
            if (pValues[i] == null) continue;

            String opt = pValues[i].toKeyValue().trim();

            if (opt.length() > 0) {
                // Only non-empty options are counted, so the '?' goes before the first option
                // actually written. Options a=1, a null-valued one and b=2 give "?a=1&b=2", or
                // "&a=1&b=2" when appending.
                if ((++count == 1) && !p4Append) {
                    result.append('?');
                } else {
                    result.append(OPTIONS_SEPARATOR);
                }
                result.append(opt);
            }
        }

        return result.toString();
    }

    /**
     * Constructs a query string from a properties object.
     *
     * @param pValues
     *      query opts
     *
     * @return
     *      query opts as a query string
     */
    public static String toQueryString(Properties pValues)
    {
        if (pValues == null) {
            return "";
        }

        StringBuffer result = new StringBuffer();
        int count = 0;

        // propertyNames also lists keys from the defaults. The order is that of the Properties
        // table, not insertion order.
        for (Enumeration<?> en = pValues.propertyNames(); en.hasMoreElements();) {
            String k = (String) en.nextElement();

            if (++count == 1) {
                result.append('?');
            } else {
                result.append(OPTIONS_SEPARATOR);
            }

            // Both key and value are encoded.
            result.append(encode(k) + "=" + encode(pValues.getProperty(k)));
        }

        return result.toString();
    }

    /**
     * @return currently available query options.
     */
    protected abstract QueryOption<OBJECT>[] getAvailableQueryOptions();

    /**
     * Key and value for a query option.
     *
     */
    public final static class KeyValue
    {
        private final QueryOption<? extends Object> mKey;
        private final Object mValue;

        /**
         * Creates a new instance of <code>KeyValue</code> for the given
         * <code>QueryOption</code> and its corresponding <code>Value</code>
         *
         * @param pKey
         * @param pValue
         */
        public KeyValue(QueryOption<? extends Object> pKey, Object pValue)
        {
            // The key is required. A null value is allowed and produces an empty option that
            // toQueryString leaves out.
            if (pKey == null) {
                throw new IllegalArgumentException("Null key not allowed.");
            }

            this.mKey = pKey;
            this.mValue = pValue;
        }

        /**
         * @return a query option that can be appended to a URI to specify
         *      the specified key/value pair.
         */
        String toKeyValue()
        {
            return mKey.createQueryOption(mValue);
        }
    }

    /**
     * Represents a query option accepted as part of the URI specifying the
     * remote object.
     * @param <OBJECT>
     *      type of object to configure
     */
    public static abstract class QueryOption<OBJECT>
    {
        /**
         * @return corresponding object property that this query option configures in the client object.
         */
        protected abstract String getPropName();

        /**
         * Configures the specified object from the current query option and its value.
         *
         * @param pObject
         *
         * @param pValue
         *
         * @throws InvalidQueryOptions
         */
        protected abstract void configure(OBJECT pObject, String pValue)
            throws InvalidQueryOptions;

        /**
         * Call this to throw an {@link InvalidQueryOptions} for the specified
         * query option value.
         *
         * @param pValue
         *      query option value
         *
         * @throws InvalidQueryOptions
         */
        protected void throwInvalid(String pValue)
            throws InvalidQueryOptions
        {
            // The message holds the option name and the raw value.
            throw new InvalidQueryOptions(getPropName() + "=" + pValue);
        }

        /**
         * Configures corresponding parameter for this option, if specified.
         *
         * @param pObject
         * @param pProperties
         *
         * @throws InvalidQueryOptions
         */
        protected void configureOptions(OBJECT pObject, Properties pProperties)
            throws InvalidQueryOptions
        {
            // An absent option leaves the object unchanged. A present but empty one is passed on
            // as "".
            String prop = pProperties.getProperty(getPropName());

            if (prop != null) {
                configure(pObject, prop);
            }
        }

        /**
         * @param pValue
         *      value for query option specified by this option
         *
         * @return
         *      string query option value to be accepted by {@link #configure(Object, String)}.
         */
        protected String toQueryValue(Object pValue)
        {
            // Null means no option. Any other value is written in its String.valueOf form.
            if (pValue == null) {
                return null;
            }

            return String.valueOf(pValue);
        }

        /**
         * Creates a new query option from the specified value.
         *
         * @param pValue
         *      value of query option
         *
         * @return
         *      a query option that can be appended to a URI to specify the
         *      specified value.
         */
        public String createQueryOption(Object pValue)
        {
            String value = toQueryValue(pValue);

            // Callers treat "" as nothing to add.
            if (value == null) {
                return "";
            }

            return encode(getPropName()) + "=" + encode(value);
        }
    }

    /**
     * A generic String option that does not configure anything.
     *
     */
    public static class StringQueryOption
        extends QueryOption<Void>
    {
        private final String mPropName;

        public StringQueryOption(String pPropName)
        {
            this.mPropName = pPropName;
        }

        /**
         * There is nothing to configure. The option serves only to build or read query strings by
         * name.
         */
        @Override
        protected void configure(Void pObject, String pValue)
            throws InvalidQueryOptions
        {
            // pass
        }

        @Override
        protected String getPropName()
        {
            return this.mPropName;
        }
    }

    /**
     * Configures all query options specified by the programmer, as well as the
     * query-based options specified in the specified URI.
     *
     * @param pURI
     *      URI with properties specifying the object to configure
     * @param pObject
     *      object to configure
     *
     * @throws InvalidQueryOptions
     */
    public void configureOptions(URI pURI, OBJECT pObject)
        throws InvalidQueryOptions
    {
        // A null URI or object is a silent no-op.
        if ((pURI == null) || (pObject == null)) {
            return;
        }

        Properties props = withURI(pURI);

        // Options are applied in the order returned. The first invalid one stops the loop, and the
        // earlier ones stay applied to the object.
        for (QueryOption<OBJECT> opt : getAvailableQueryOptions()) {
            opt.configureOptions(pObject, props);
        }
    }

    /**
     * Returns the value for the specified property for the given URI as a Query-string.
     *
     * @param pURI
     *      URI from which to obtain the value
     * @param pPropName
     *      property name to retrieve
     * @return
     *      value of property with that name
     */
    public String getOption(URI pURI, String pPropName)
    {
        if ((pURI == null) || (pPropName == null)) {
            return null;
        }

        Properties props = withURI(pURI);

        return props.getProperty(pPropName);
    }

    /**
     * <p>
     * Returns the properties for the query options specified in the given URI.
     * </p>
     *
     * @param pURI
     *      URI to parse
     *
     * @return
     *      properties specified as query options in the URI, which may be empty.
     */
    public static Properties withURI(URI pURI)
    {
        // The raw query is split before decoding, so an encoded '&' or '=' stays inside its value:
        // "a=x%26y" gives a = "x&y". pURI must not be null.
        return withRawQuery(pURI.getRawQuery());
    }

    /**
     * <p>
     * Returns the <i>decoded</i> properties corresponding to the specified raw
     * query string.
     * </p>
     * <p>
     * All values will be <i>decoded</i> using UTF-8.
     * </p>
     *
     * @param pQuery
     *      raw and possibly <i>encoded</i> query options param (QueryString, optionally prefixed with a applicable separator)
     *
     * @return
     *      <i>decoded</i> properties whose values are the encoded ones in the query.
     */
    public static Properties withRawQuery(String pQuery)
    {
        return parseOptionsString(pQuery, OPTIONS_SEPARATOR, true);
    }

    /**
     * <p>
     * Determines the <i>decoded</i> value for the specified <i> encoded</i> argument
     * using UTF-8, or throws an instance of <code>Error</code> if the UTF-8 encoding is
     * required and not supported.
     * </p>
     *
     * @param pValue
     *      value to decode
     *
     * @return
     *      decoded value
     */
    static String decode(String pValue)
    {
        try {
            // URLDecoder also turns '+' into a space. It throws IllegalArgumentException on a bad
            // escape such as "%zz", which parseOptionsString reports as an invalid query.
            return URLDecoder.decode(pValue, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 encoding is required so
            // we should never get here
            throw new Error(e);
        }
    }

    /**
     * <p>
     * Determines the <i>encoded</i> value using UTF-8 for the specified <i>decoded</i> argument
     * , or throws a <code>RuntimeException</code> if the UTF-8 encoding is
     * required and not supported.
     * </p>
     *
     * @param pValue
     *      value to encode
     *
     * @return
     *      encoded value
     */
    static String encode(String pValue)
    {
        try {
            // URLEncoder writes form encoding, with '+' for a space and '*' unescaped. The
            // replacements give "%20" and "%2A", so "a b*" becomes "a%20b%2A".
            return URLEncoder.encode(pValue, "UTF-8").replace("+", "%20").replace("*", "%2A");
        } catch (UnsupportedEncodingException ex) {
            // UTF-8 encoding is required so
            // we should never get here
            throw new RuntimeException(ex);
        }
    }

    /**
     * Parses the specified query options string and returns the corresponding
     * properties.
     *
     * @param pQuery
     *      query string to parse
     * @param pSeparator
     *      separator to delimit string options
     * @param pDecode
     *      if true, property values are decoded with UTF-8
     *
     * @return
     *      the properties represented by the string query options param
     *
     * @exception IllegalArgumentException
     *      if the specified string options are not valid
     */
    static Properties parseOptionsString(String pQuery, char pSeparator, boolean pDecode)
    {
        if ((pQuery == null) || (pQuery.length() == 0)) {
            return new Properties();
        }

        // Only one leading '?' or '&' is dropped. A query of just "?" gives no properties.
        if ((pQuery.charAt(0) == OPTIONS_SEPARATOR) || (pQuery.charAt(0) == '?')) {
            pQuery = pQuery.substring(1);

            if (pQuery.length() == 0) {
                return new Properties();
            }
        }

        try {
            Properties props = new Properties();
            // split takes a regex, so the separator is quoted. Trailing empty segments are
            // dropped.
            String[] kvs = pQuery.split(Pattern.quote(String.valueOf(pSeparator)));

            for (int i = 0; i < kvs.length; i++) {
                String[] kv = kvs[i].split(Pattern.quote("="), 2);
                // A segment without '=' maps its key to "", as in "flag" giving flag = "". An
                // empty segment between two separators adds the empty key. A repeated key keeps
                // its last value.
                String val = kv.length > 1 ? kv[1] : "";

                if (pDecode) {
                    props.put(decode(kv[0]), decode(val));
                } else {
                    props.put(kv[0], val);
                }
            }

            return props;
        } catch (RuntimeException ex) {
            // The reported query has its leading separator already removed.
            throw new IllegalArgumentException("Invalid query: " + pQuery, ex);
        }
    }
}
