/*
 * Holds the two settings that decide how MimeTypes builds its map: whether the mime types resource
 * is loaded, off by default, and which classpath resource to load, mime-types.prop by default.
 * initFrom sets both from the given properties, falling back to these defaults. doUpdateFrom
 * instead falls back to the current values. doToProperties writes both back out.
 */
package solrafen.frameworks.httpclient.entity;

import solrafen.frameworks.config.BaseConfig;
import solrafen.frameworks.config.ConfigProps;

import java.util.Properties;

public class MimeTypesConfig extends BaseConfig {
	/** Property enabling the loading of the mime types resource. */
	public static final String MIME_TYPES_ENABLED_PROP = "solrafen.mime-types.enabled";
	/** Default for whether the mime types resource is loaded. */
	public static final boolean MIME_TYPES_ENABLED_DEF = false;
	
	/** Property naming the mime types resource on the classpath. */
	public static final String MIME_TYPES_RESOURCE_PROP = "solrafen.mime-types.file";
	/** Default mime types resource. */
	public static final String MIME_TYPES_RESOURCE_DEF = "mime-types.prop";
	
	private boolean mMimeTypesEnabled;
	private String mMimeTypesResourcePath;
	
	/**
	 * Uses the JVM system properties, so -Dsolrafen.mime-types.enabled=true turns on loading for
	 * the no-argument MimeTypes constructor.
	 */
	public MimeTypesConfig() {
		this(System.getProperties());
	}

	public MimeTypesConfig(Properties pProps) {
		super(pProps);
	}
	
	@Override
	protected void initFrom(ConfigProps pProps) {
		super.initFrom(pProps);
		mMimeTypesEnabled = pProps.getBoolProperty(MIME_TYPES_ENABLED_PROP, MIME_TYPES_ENABLED_DEF);
		mMimeTypesResourcePath = pProps.getStringProperty(MIME_TYPES_RESOURCE_PROP, MIME_TYPES_RESOURCE_DEF);
	}
	
	@Override
	protected void doUpdateFrom(ConfigProps pProps) {
		super.doUpdateFrom(pProps);
		// The current values serve as defaults, so an update lacking a key leaves that setting
		// unchanged instead of resetting it.
		mMimeTypesEnabled = pProps.getBoolProperty(MIME_TYPES_ENABLED_PROP, isMimeTypesEnabled());
		mMimeTypesResourcePath = pProps.getStringProperty(MIME_TYPES_RESOURCE_PROP, getMimeTypesResourcePath());
	}
	
	@Override
	protected void doToProperties(Properties pProps) {
		super.doToProperties(pProps);
		pProps.setProperty(MIME_TYPES_ENABLED_PROP, String.valueOf(isMimeTypesEnabled()));
		// Skipped when null, so the text "null" is never written as a path.
		if (getMimeTypesResourcePath() != null) pProps.setProperty(MIME_TYPES_RESOURCE_PROP, String.valueOf(getMimeTypesResourcePath()));
	}
	
	public boolean isMimeTypesEnabled() {
		return mMimeTypesEnabled;
	}
	
	public String getMimeTypesResourcePath() {
		return mMimeTypesResourcePath;
	}
	
	@Override
	public MimeTypesConfig clone() {
		return (MimeTypesConfig) super.clone();
	}
	
	public void setMimeTypesEnabled(boolean pMimeTypesEnabled) {
		this.mMimeTypesEnabled = pMimeTypesEnabled;
	}
	
	public void setMimeTypesResourcePath(String pMimeTypesResourcePath) {
		this.mMimeTypesResourcePath = pMimeTypesResourcePath;
	}
}
