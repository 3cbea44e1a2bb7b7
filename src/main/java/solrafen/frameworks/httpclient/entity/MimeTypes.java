package solrafen.frameworks.httpclient.entity;

import solrafen.frameworks.config.ConfigProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Implements a mapping of file extensions
 * to mime types.  There are two methods for determining a mime-type:
 * <ol>
 * <li><p>Use the default mime types file, <tt>mime-types.prop</tt>, when enabled by the
 *   system property <tt>solrafen.mime-types.enabled</tt>.
 *   This properties resource file can be replaced by specifying a different file on the classpath using
 *   the system property <tt>solrafen.mime-types.file</tt></p></li>
 * <li><p>Use the {@link #createInstance(java.util.Properties)} method to programatically specify the configuration properties.</p>
 * <p>For example: 
 * 
 * <pre>
 * // Create the properties in some manner...
 * Properties props = ...;
 * MimeTypes mimeTypes = MimeTypes.createInstance(props);
 * 
 * // Now subsequent calls to getInstance() will use the loaded properties.
 * // OR... get the mime type as follows:
 * String filename = ...;
 * String mimetype = mimeTypes.getMimetype(fileName);
 * </pre>
 * 
 * </p></li>
 * </ol>
 */
public class MimeTypes {
	
	private static final Logger sLog = LoggerFactory.getLogger(MimeTypes.class);
	
	/** xml mime type. */
	public static final String MIMETYPE_XML = "application/xml";
	
	/** html mime type. */
	public static final String MIMETYPE_HTML = "text/html";
	
	/** Default mime type. */
	public static final String MIMETYPE_OCTET_STREAM = "application/octet-stream";
	
	/** This mime type is also valid. */
	public static final String MIMETYPE_BINARY_OCTET_STREAM = "binary/octet-stream";

	public static final String MIMETYPE_GZIP = "application/x-gzip";
	
	public static final String MIMETYPE_DIRECTORY = "application/directory";
	
	/** The default mappings are lazily loaded. */
	private static MimeTypes sMimetypes = null;
	
	/** Extension to Mime Type mapping. */
	private final Properties mExtToMime;
	
	/**
	 * Default construction uses the system properties as the mime types configuration.
	 * <p>
	 * Once constructed, the mapping of extension to mime-type may be retrieved by calling
	 * {@link #getExtToMime()}.
	 * </p>
	 */
	public MimeTypes() {
		// Settings come from the JVM system properties. Loading is disabled by default, so this
		// usually gives an empty map and every lookup returns the default type.
		this(new MimeTypesConfig());
	}
	
	/**
	 * Construct mime type mapping using the specified properties resource.
	 * <p>
	 * Once constructed, the mapping of extension to mime-type may be retrieved by calling
	 * {@link #getExtToMime()}.
	 * </p>
	 * 
	 * @param pMimeConfig The mime type configuration to use for loading the mime types map or disable loading.
	 */
	public MimeTypes(MimeTypesConfig pMimeConfig) {
		Properties mime = null;
		// If the mime types are enabled, then try to load from the given resource.
		// A disabled mime types flag or failure to load/find mime-types in the classpath
		// causes the mime types properties to be empty/missing.
		if (pMimeConfig.isMimeTypesEnabled()) {
			final String mimeFile = pMimeConfig.getMimeTypesResourcePath();
			
			// Check the classpath for the mime types properties file.
			URL url = ConfigProperties.Helper.getPropertiesURL(MimeTypes.class, mimeFile);
			
			if (url != null) {
				if (sLog.isDebugEnabled()) sLog.debug("Loading mime types from: " + url);
				try {
					// loadProperties closes the stream whether or not loading succeeds.
					mime = loadProperties(url.openStream());
				} catch (IOException e) {
					sLog.error("Failed to load mime-types from [" + mimeFile + "]");
					if (sLog.isDebugEnabled()) sLog.debug("Stack trace for " + e, e);
				}

			} else {
				if (sLog.isWarnEnabled()) sLog.warn("Unable to find [" + mimeFile + "] in classpath");
			}
		}
		if (mime == null) mime = new Properties();
		mExtToMime = mime;
	}
	
	/**
	 * Directly constructs a mime type mapping using the given properties for the mapping.
	 * 
	 * @param pProps The properties used for the mapping of extension to mime-type.
	 * May be either programatically created or loaded from somewhere.
	 * A 'null' pProps value throws IllegalArgumentException.
	 */
	public MimeTypes(Properties pProps) {
		if (pProps == null) throw new IllegalArgumentException("Null properties not allowed.");
		// The given properties are kept by reference, not copied, so later changes to pProps alter
		// the results of lookups.
		mExtToMime = pProps;
	}
	
	/**
	 * Retrieve the backing properties map for the mime types.
	 * 
	 * @return The backing properties for mapping extension to mime-type.
	 * An empty properties instance indicates no mapping for any file.
	 */
	Properties getExtToMime() {
		// This returns the backing map itself, so changes made by callers affect getMimetype.
		return mExtToMime;
	}
	
	/**
	 * @return The shared, global mime types instance.
	 */
	public static synchronized MimeTypes getInstance() {
		// The instance is created lazily under the class lock. createInstance may replace it
		// later, but instances already returned keep their own mapping.
		if (sMimetypes == null) {
			sMimetypes = new MimeTypes();
		}
		return sMimetypes;
	}
	
	/**
	 * Creates a singleton mime types instance using the specified configuration properties.
	 * 
	 * @param pProperties The configuration properties used to load the mime types.
	 * @return The shared, global mime types instance.
	 */
	public static synchronized MimeTypes createInstance(Properties pProperties) {
		// Every call replaces the shared instance; any earlier one is not updated.
		sMimetypes = new MimeTypes(new MimeTypesConfig(pProperties));
		return sMimetypes;
	}
	
	/** Load properties from the stream and close this stream when finished. */
	static Properties loadProperties(InputStream is) throws IOException {
		if (is == null) throw new IllegalArgumentException("Null input stream not allowed.");
		try {
			final Properties props = new Properties();
			// The stream is read as UTF-8. Properties.load(InputStream) would decode it as
			// ISO-8859-1.
			final BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			props.load(br);
			return props;
			
		} finally {
			try {
				// A failure on close is ignored so it cannot hide the loaded result or an
				// exception from load.
				is.close();
			} catch (Exception e) {
				// ignore
			}
		}
	}
	
	/**
	 * Provide the mime type based on the extension for the given file name or path.
	 * @param fileName The file name or path with extension. The extension is case insensitive.
	 * @return The mime type if found for the extension; otherwise the default mime type is returned.
	 */
	public String getMimetype(String fileName) {
		// Unlike CacheControlMap, the result is never null: it falls back to "*", then to
		// octet-stream.
		String mimetype = mExtToMime.getProperty("*");
		if (mimetype == null)
			mimetype = MIMETYPE_OCTET_STREAM;
		
		if (mExtToMime.size() == 0) {
			// if the mime types could not be loaded these are not available, so use the default
			return mimetype;
		}
		
		// try to find mime-type by file extension.
		
		// This is a directory path, so use the default.
		int lastSlash = fileName.lastIndexOf('/');
		// A path ending in '/' is treated as a directory and gets the default. An empty name also
		// matches, since -1 equals length-1.
		if (lastSlash == fileName.length()-1)
			return mimetype;
		
		// For example, "docs/a.tar.GZ" becomes "a.tar.GZ", and its extension below is "gz".
		if (lastSlash > 0) fileName = fileName.substring(lastSlash + 1);
		
		// Only the last period is considered for extensions.
		int lastPeriodIndex = fileName.lastIndexOf(".");
		// A leading period, as in ".bashrc", or a trailing one, as in "a.", gives no extension.
		if ((lastPeriodIndex > 0) && lastPeriodIndex+1 < fileName.length()) {
			// using the string after the last period and trim to lower case.
			// (Assumes US locale)
			final String ext = fileName.substring(lastPeriodIndex+1).toLowerCase(Locale.US);
			String mtype = mExtToMime.getProperty(ext);
			// An empty mapping falls back to the default type, whereas in CacheControlMap an empty
			// mapping means no header at all.
			if (mtype != null && mtype.length() > 0) {
				if (sLog.isTraceEnabled()) sLog.trace("For extension [" + ext + "], found mimetype [" + mtype + "]");
				mimetype = mtype;

			} else  {
				if (sLog.isTraceEnabled()) sLog.trace("Extension [" + ext + "] is unrecognized, using default mime type [" + mimetype + "]");
			}
		} else {
			if (sLog.isTraceEnabled()) sLog.trace("File name has no extension, no mime type found for [" + fileName + "]");
		}
		
		return mimetype;
	}
	
	/** Find the mime type for the file. */
	public String getMimetype(File file) {
		return getMimetype(file.getName());
	}

}
