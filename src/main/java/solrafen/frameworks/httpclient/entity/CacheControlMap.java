package solrafen.frameworks.httpclient.entity;

import solrafen.frameworks.config.ConfigProperties;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Implements a mapping of file extensions
 * to 'Cache-Control' header values.
 * 
 *  
 */
public class CacheControlMap {
	private static final Logger sLog = LoggerFactory.getLogger(CacheControlMap.class);
	
	/** Value returned when no cache-control is specified for a given file.
	 */
	private static final String NO_CACHE_CONTROL = null;
	
	/** Extension to Cache-Control mapping. */
	private final Properties mProperties;
	
	/**
	 * Construct cache-control mapping using the specified properties resource.
	 */
	public CacheControlMap(String pMapFile) throws IOException {
		// The extension keys are file extensions, with "*" as the default entry.
		mProperties = ConfigProperties.Helper.loadProperties(CacheControlMap.class, pMapFile);
	}
	
	/** Find the Cache-Control for the file. */
	public String getCacheControl(File file) {
		// File.getName() has no separator, so only the extension rules apply.
		return getCacheControl(file.getName());
	}
	
	/**
	 * Provide the cache-control based on the extension for the given file name or path.
	 * The mapping for "*" is used as the default when no extension mapping is found.
	 * @param pFileName The file name or path with extension. The extension is case insensitive.
	 * @return The Cache-Control if found for the extension.
	 * A 'null' return value indicates the empty mapping exists or the default mapping is missing/unavailable.
	 */
	public String getCacheControl(String pFileName) {
		final String defaultCache = mProperties.getProperty("*");
		
		String cacheControl = defaultCache;
		// NO_CACHE_CONTROL is null, so a missing "*" entry leaves the result null.
		if (cacheControl == null) cacheControl = NO_CACHE_CONTROL;
		
		// An empty map means no extension lookup, so the result is null.
		if (mProperties.size() == 0) return cacheControl;
		
		// try to find cache-control by file extension.
		
		// This is a directory path, so use the default.
		int lastSlash = pFileName.lastIndexOf('/');
		// A path ending in '/', such as "a/b/", is treated as a directory and gets the default. An
		// empty name also lands here, because -1 equals length-1.
		if (lastSlash == pFileName.length()-1) {
			return cacheControl;
		}
		
		// A slash at index 0 is not stripped, but the period search below still finds the
		// extension, as in "/x.txt".
		if (lastSlash > 0) pFileName = pFileName.substring(lastSlash + 1);
		
		// Only the last period is considered for extensions.
		int lastPeriodIndex = pFileName.lastIndexOf(".");
		// A period at index 0, as in ".profile", or at the end, as in "a.", means there is no
		// extension. "dir/Photo.JPG" looks up "jpg".
		if ((lastPeriodIndex > 0) && lastPeriodIndex+1 < pFileName.length()) {
			// using the string after the last period and trim to lower case.
			// (Assumes US locale)
			final String ext = pFileName.substring(lastPeriodIndex+1).toLowerCase(Locale.US);
			final String ccontrol = mProperties.getProperty(ext);
			if (ccontrol != null) {
				if (sLog.isTraceEnabled()) sLog.trace("For extension [" + ext + "], found cache-control [" + ccontrol + "]");
				// An empty mapping such as "txt=" overrides the "*" default and yields null.
				cacheControl = ccontrol.length() > 0 ? ccontrol : NO_CACHE_CONTROL;

			} else  {
				if (sLog.isTraceEnabled()) sLog.trace("Extension [" + ext + "] is unrecognized, using default mime type [" + cacheControl + "]");
			}
		} else {
			if (sLog.isTraceEnabled()) sLog.trace("File name has no extension, no mime type found for [" + pFileName + "]");
		}
		
		return cacheControl;
	}

}
