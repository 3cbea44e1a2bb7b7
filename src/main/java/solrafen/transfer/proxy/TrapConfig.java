/*
 * Holds the trap settings: six scalar values read from properties plus three nested sub-configs
 * (buffer pool, proxy session, disk cache), all built from the same Properties. Keys and fallbacks
 * come from TrapDefaults, which the class implements so the constants are used unqualified.
 * initFrom fills the scalars from defaults, doUpdateFrom overlays changes on the current values,
 * and doUpdatedFrom passes the update to the sub-configs. doToProperties writes the scalars, and
 * toProperties appends each sub-config's entries to the base result. clone also clones the
 * sub-configs, and Builder edits a single TrapConfig in place before handing it out.
 */
package solrafen.transfer.proxy;

import solrafen.frameworks.config.BaseConfig;
import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.io.gathering.cache.DiskCacheConfig;
import solrafen.frameworks.io.pool.NativeBufferPoolConfig;
import solrafen.transfer.proxy.session.ProxySessionConfig;

import java.util.Properties;

public class TrapConfig
		extends BaseConfig
		implements
		TrapDefaults,
		Cloneable
{

	/* Properties configuration */

	private NativeBufferPoolConfig mBufferPoolConfig;

	private ProxySessionConfig mProxySessionConfig;

	private DiskCacheConfig mDiskCacheConfig;

	private boolean mBufferSizeFromUacDisabled;

	private int mBrowseMaxThreads;

	/**
	 * Byte count parsed with getByteSizeProperty; the default is 4*1024*1024.
	 */
	private long mReadContentMaxLength;
	/**
	 * Null is allowed, for example via the Builder; doToProperties then omits the key, and the
	 * same holds for the connectors folder.
	 */
	private String mAvroClasspathFolder;
	private String mConnectorsClasspathFolder;
	private int mSmallUploadThreads;


	/**
	 * The sub-configs are built from the same Properties after super(pProps) returns, so while the
	 * base constructor runs these three fields are still null.
	 */
	public TrapConfig(Properties pProps)
	{
		super(pProps);
		mBufferPoolConfig = new NativeBufferPoolConfig(pProps);
		mProxySessionConfig = new ProxySessionConfig(pProps);
		mDiskCacheConfig = new DiskCacheConfig(pProps);
	}

	/**
	 * Each missing key falls back to its TrapDefaults constant; for example, with no browse
	 * max-thread key, mBrowseMaxThreads becomes 300.
	 */
	@Override
	protected void initFrom(ConfigProps pProps)
	{
		super.initFrom(pProps);
		mBufferSizeFromUacDisabled =
				pProps.getBoolProperty(TRAP_BUFFER_SIZE_DISABLE_UAC_PROP,
						TRAP_BUFFER_SIZE_DISABLE_UAC_DEF);

		mBrowseMaxThreads = pProps.getIntProperty(TRAP_BROWSE_MAX_THREAD_COUNT_PROP, TRAP_BROWSE_MAX_THREAD_COUNT_DEF);
		mReadContentMaxLength =
				pProps.getByteSizeProperty(TRAP_BROWSE_READ_CONTENT_MAX_LENGTH_PROP, TRAP_BROWSE_READ_CONTENT_MAX_LENGTH_DEF);

		mAvroClasspathFolder = pProps.getStringProperty(TRAP_AVRO_CLASSPATH_FOLDER_PROP, TRAP_AVRO_CLASSPATH_FOLDER_DEF);
		mConnectorsClasspathFolder =
				pProps.getStringProperty(TRAP_CONNECTORS_CLASSPATH_FOLDER_PROP, TRAP_CONNECTORS_CLASSPATH_FOLDER_DEF);
		mSmallUploadThreads = pProps.getIntProperty(TRAP_SMALL_FILES_MAX_THREAD_COUNT_PROP, TRAP_SMALL_FILES_MAX_THREAD_COUNT_DEF);
	}

	/**
	 * Unlike initFrom, a missing key falls back to the current getter value, so an absent key
	 * leaves the setting as it was: a browse thread count of 50 stays 50 instead of returning to
	 * 300.
	 */
	@Override
	protected void doUpdateFrom(ConfigProps pProps)
	{
		super.doUpdateFrom(pProps);
		mBufferSizeFromUacDisabled =
				pProps.getBoolProperty(TRAP_BUFFER_SIZE_DISABLE_UAC_PROP,
						isBufferSizeFromUacDisabled());
		mBrowseMaxThreads = pProps.getIntProperty(TRAP_BROWSE_MAX_THREAD_COUNT_PROP, getBrowseMaxThreads());

		mReadContentMaxLength = pProps
				.getByteSizeProperty(TRAP_BROWSE_READ_CONTENT_MAX_LENGTH_PROP, getReadContentMaxLength());

		mAvroClasspathFolder = pProps.getStringProperty(TRAP_AVRO_CLASSPATH_FOLDER_PROP, getAvroClasspathFolder());
		mConnectorsClasspathFolder =
				pProps.getStringProperty(TRAP_CONNECTORS_CLASSPATH_FOLDER_PROP, getConnectorsClasspathFolder());

		mSmallUploadThreads = pProps.getIntProperty(TRAP_SMALL_FILES_MAX_THREAD_COUNT_PROP, getSmallUploadThreads());

	}

	@Override
	protected void doToProperties(Properties pProps)
	{

		super.doToProperties(pProps);
		pProps.setProperty(TRAP_BUFFER_SIZE_DISABLE_UAC_PROP, String.valueOf(isBufferSizeFromUacDisabled()));
		pProps.setProperty(TRAP_BROWSE_MAX_THREAD_COUNT_PROP, String.valueOf(getBrowseMaxThreads()));
		pProps.setProperty(TRAP_BROWSE_READ_CONTENT_MAX_LENGTH_PROP, String.valueOf(getReadContentMaxLength()));

		// Without the null check, String.valueOf would store the four-letter text null as the
		// folder.
		if (getAvroClasspathFolder() != null)
		{
			pProps.setProperty(TRAP_AVRO_CLASSPATH_FOLDER_PROP, String.valueOf(getAvroClasspathFolder()));
		}
		if (getConnectorsClasspathFolder() != null)
		{
			pProps.setProperty(TRAP_CONNECTORS_CLASSPATH_FOLDER_PROP, String.valueOf(getConnectorsClasspathFolder()));
		}
		pProps.setProperty(TRAP_SMALL_FILES_MAX_THREAD_COUNT_PROP, String.valueOf(getSmallUploadThreads()));
	}

	public boolean isBufferSizeFromUacDisabled()
	{
		return mBufferSizeFromUacDisabled;
	}

	public int getBrowseMaxThreads()
	{
		return mBrowseMaxThreads;
	}

	public long getReadContentMaxLength()
	{
		return mReadContentMaxLength;
	}

	public String getAvroClasspathFolder()
	{
		return mAvroClasspathFolder;
	}

	public String getConnectorsClasspathFolder()
	{
		return mConnectorsClasspathFolder;
	}

	public int getSmallUploadThreads()
	{
		return mSmallUploadThreads;
	}

	@Override
	public TrapConfig clone()

	{
		// super.clone copies the scalar fields as they are, and the sub-configs are cloned, so
		// changing a sub-config of the copy leaves the original untouched.
		TrapConfig result = (TrapConfig) super.clone();
		result.mBufferPoolConfig = mBufferPoolConfig.clone();
		result.mProxySessionConfig = mProxySessionConfig.clone();
		result.mDiskCacheConfig = mDiskCacheConfig.clone();
		return result;
	}

	/**
	 * The scalar fields are handled in doUpdateFrom; this step applies the same ConfigProps to the
	 * three sub-configs.
	 */
	@Override
	protected void doUpdatedFrom(ConfigProps pProps)
	{
		mBufferPoolConfig.updateFrom(pProps);
		mProxySessionConfig.updateFrom(pProps);
		mDiskCacheConfig.updateFrom(pProps);
	}

	/**
	 * Flattens everything into one Properties: the base result first, then the buffer pool, proxy
	 * session and disk cache entries, in that order.
	 */
	@Override
	public Properties toProperties()
	{
		Properties result = super.toProperties();
		addAllProperties(mBufferPoolConfig.toProperties(), result);
		addAllProperties(mProxySessionConfig.toProperties(), result);
		addAllProperties(mDiskCacheConfig.toProperties(), result);
		return result;
	}

	/**
	 * Overridden only to narrow the return type, so callers such as TrapServices.createConfig get
	 * a TrapConfig without a cast.
	 */
	@Override
	public TrapConfig mergeTo(Properties pProperties, boolean pOverwrite)
	{
		return (TrapConfig) super.mergeTo(pProperties, pOverwrite);
	}

	public NativeBufferPoolConfig getBufferPoolConfig()
	{
		return mBufferPoolConfig;
	}

	public ProxySessionConfig getProxySessionConfig()
	{
		return mProxySessionConfig;
	}

	public DiskCacheConfig getDiskCacheConfig()
	{
		return mDiskCacheConfig;
	}

	/**
	 * The Builder wraps a clone, so its with-calls never touch this instance or its sub-configs.
	 */
	public Builder copy()
	{
		return new Builder(this.clone());
	}

	/**
	 * Starts from a TrapConfig made from an empty Properties.
	 */
	public static Builder builder()
	{
		return new Builder();
	}

	/**
	 * Single-use: build hands out the wrapped object and clears the reference, so a later
	 * with-call throws NullPointerException and a second build returns null.
	 */
	public static class Builder
	{
		private TrapConfig mDelegate;

		private Builder()
		{
			this(new TrapConfig(new Properties()));
		}

		private Builder(TrapConfig pDelegate)
		{
			mDelegate = pDelegate;
		}

		public TrapConfig build()
		{
			TrapConfig tmp = mDelegate;
			mDelegate = null;
			return tmp;
		}

		/**
		 * The given sub-config is stored without copying, so later changes to it show through the
		 * built TrapConfig.
		 */
		public Builder withBufferPoolConfig(NativeBufferPoolConfig pBufferPoolConfig)
		{
			mDelegate.mBufferPoolConfig = pBufferPoolConfig;
			return this;
		}

		public Builder withProxySessionConfig(ProxySessionConfig pProxySessionConfig)
		{
			mDelegate.mProxySessionConfig = pProxySessionConfig;
			return this;
		}

		public Builder withDiskCacheConfig(DiskCacheConfig pDiskCacheConfig)
		{
			mDelegate.mDiskCacheConfig = pDiskCacheConfig;
			return this;
		}

		public Builder withmBufferSizeFromUacDisabled(boolean pBufferSizeFromUacDisabled)
		{
			mDelegate.mBufferSizeFromUacDisabled = pBufferSizeFromUacDisabled;
			return this;
		}

		public Builder withBrowseMaxThreads(int pBrowseMaxThreads)
		{
			mDelegate.mBrowseMaxThreads = pBrowseMaxThreads;
			return this;
		}

		public Builder withSmallUploadThreads(int pSmallFilesMaxThreads)
		{
			mDelegate.mSmallUploadThreads = pSmallFilesMaxThreads;
			return this;
		}

		public Builder withReadContentMaxLength(long pReadContentMaxLength)
		{
			mDelegate.mReadContentMaxLength = pReadContentMaxLength;
			return this;
		}

		public Builder withAvroClasspathFolder(String pAvroClasspathFolder)
		{
			mDelegate.mAvroClasspathFolder = pAvroClasspathFolder;
			return this;
		}

		public Builder withConnectorsClasspathFolder(String pConnectorsClasspathFolder)
		{
			mDelegate.mConnectorsClasspathFolder = pConnectorsClasspathFolder;
			return this;
		}
	}
}
