/*
 * Builds and owns the shared runtime resources: the effective TrapConfig, a system buffer pool
 * with upload and download wrappers over it, a stats logger, a disk cache, and optional executors
 * and class loaders. The constructor resolves the config, queries asconfigurator for a chunk size
 * in server mode, and then creates the resources with the system pool first. Getters hand out the
 * shared instances, and destroy releases them with the system pool last. A failed chunk-size
 * lookup is stored as text instead of aborting construction.
 */
package solrafen.transfer.proxy;

import solrafen.frameworks.config.ConfigProperties;
import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.httpclient.entity.MimeTypes;
import solrafen.frameworks.io.gathering.cache.DiskCache;
import solrafen.frameworks.io.pool.BlockingBufferPool;
import solrafen.frameworks.io.pool.BufferPool;
import solrafen.frameworks.io.pool.BufferPoolWNative;
import solrafen.frameworks.io.pool.NativeBufferPoolConfig;
import solrafen.frameworks.io.pool.PoolStatsLogger;
import solrafen.frameworks.io.pool.SysBufferPool;
import solrafen.frameworks.io.pool.SystemBufferPool;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.job.ThreadedJobExecutor;
import solrafen.frameworks.net.NsLookup;
import solrafen.frameworks.util.classloader.ClassLoaderHelper;
import solrafen.frameworks.util.classloader.MultiSourceClassLoader;
import solrafen.frameworks.util.nativex.memory.NativeBufferException;
import solrafen.transfer.proxy.mngmt.statistics.TransferStatsCollector;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrapServices
{
	static final Logger sLog = LoggerFactory.getLogger(TrapServices.class);

	public static final String DEFAULT_TRAP_PROPERTIES = "trap.properties";

	private final TrapConfig mTrapConfig;

	private final TransferStatsCollector mTransferStatsCollector;

	private final SystemBufferPool mSystemBufferPool;

	private final BufferPool mUploadSystemPool;
	private final BufferPool mDownloadSystemPool;

	private final PoolStatsLogger mPoolStatsLogger;

	private final DiskCache mDiskCache;

	private final JobExecutor mBrowseExecutor;

	private final JobExecutor mSmallUploadExecutor;

	private final ClassLoader mAvroClassLoader;

	private final ClassLoader mConnectorsClassLoader;

	private String mConfigurationIssue;

	/**
	 * No constructor sets this, so it stays null until setStatusReporter is called.
	 */
	private StatusReporter mStatusReporter;

	/**
	 * Runs asconfigurator with the argument "get_node_data", including its quote marks, because
	 * ProcessBuilder uses no shell, and reads all of its output as UTF-8. The first line that
	 * contains transfer_protocol_options_ plus pOption is split on commas into a value (field 2)
	 * and a default (field 3). Quotes are turned into spaces and trimmed. Returns null when no
	 * line matches.
	 */
	static Integer withAsconfiguratorOption(String pOption)
			throws IOException
	{
		ProcessBuilder pb = new ProcessBuilder("asconfigurator", "-F", "\"get_node_data\"");
		Process p = null;
		try
		{
			p = pb.start();
		}
		catch (Exception e)
		{
			sLog.warn("Unable to start asconfigurator. Using default chunk size. Error: " + e);
			if (sLog.isDebugEnabled())
				sLog.debug("Stack Trace for " + e, e);
			// An IOException is rethrown as it is, and anything else is wrapped with the original
			// as the cause, so callers handle a single type.
			if (e instanceof IOException)
			{
				throw (IOException) e;
			}
			IOException io = new IOException("Unable to start asconfigurator: " + e);
			io.initCause(e);
			throw io;
		}
		final InputStream is = p.getInputStream();
		ByteArrayOutputStream baos = new ByteArrayOutputStream(9600);
		byte[] buf = new byte[1024];
		int count = 0;
		// The loop ends when read returns -1 at end of stream, and the whole output is held in
		// memory.
		while ((count = is.read(buf)) > 0)
		{
			baos.write(buf, 0, count);
		}
		String result = null;
		try
		{
			result = new String(baos.toByteArray(), "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new Error("UTF-8 is a required encoding", e);
		}

		BufferedReader rd = new BufferedReader(new StringReader(result));
		String line = null;
		while ((line = rd.readLine()) != null)
		{
			if (line.contains("transfer_protocol_options_" + pOption))
			{
				// Example: fields 2 and 3 of "AS_NULL" and "64" return 64, while "128" and "64"
				// return 128. A line with fewer than four fields throws
				// ArrayIndexOutOfBoundsException.
				String[] ss = line.split(",");
				int def = 0;
				try
				{
					// The default is parsed first, so an invalid default fails even when the value
					// itself is numeric.
					def = Integer.parseInt(ss[3].replace("\"", " ").trim());
				}
				catch (NumberFormatException e)
				{
					throw new IOException("Invalid asconfigurator default value: " + ss[3], e);
				}
				String val = ss[2].replace("\"", " ").trim();
				try
				{
					return Integer.parseInt(val);
				}
				catch (NumberFormatException e)
				{
					if ("AS_NULL".equals(val))
					{
						return def;
					}
					throw new IOException("Invalid asconfigurator value: " + val, e);
				}
			}
		}
		return null;
	}

	private static final String SYSTEM_PROPERTIES_PREFIX = "system.properties.";

	/**
	 * Builds the config, merges in the JVM system properties, and then exports each key
	 * system.properties.X as system property X when X is non-empty and not already set. Because
	 * the merge runs first, exported values do not reach the returned config through it.
	 */
	public static TrapConfig createConfig(Properties pProperties)
	{
		TrapConfig cfg = new TrapConfig(pProperties);
		TrapConfig result = cfg.mergeTo(System.getProperties(), false);

		if (pProperties != null)
		{
			for (Enumeration<?> en = pProperties.propertyNames(); en.hasMoreElements(); )
			{
				String name = (String) en.nextElement();
				if (name.startsWith(SYSTEM_PROPERTIES_PREFIX))
				{
					String k = name.substring(SYSTEM_PROPERTIES_PREFIX.length());
					if (k.length() > 0 && !System.getProperties().containsKey(k))
						System.getProperties().setProperty(k, pProperties.getProperty(name));
				}
			}

			MimeTypes.createInstance(pProperties);
		}

		return result;
	}

	/**
	 * Returns null when no classpath is found for the folder, so the matching getter may return
	 * null.
	 */
	private static MultiSourceClassLoader createClassLoader(String pLibName, String pLibFolder)
	{
		String classpath = ClassLoaderHelper.classPathfromFolder(pLibName, pLibFolder);
		if (classpath == null)
		{
			if (sLog.isInfoEnabled())
			{
				sLog.info("No classpath for [" + pLibName + "]");
			}
			return null;
		}

		if (sLog.isInfoEnabled())
		{
			sLog.info("Creating [" + pLibName + "] class-loader from [" + pLibFolder + "]");
		}
		if (sLog.isDebugEnabled())
		{
			sLog.debug("Creating [" + pLibName + "] class-loader with classpath [" + classpath + "]");
		}
		return new MultiSourceClassLoader(classpath);
	}


	/**
	 * Uses a fresh stats collector and non-server mode, so asconfigurator is never queried.
	 */
	public TrapServices()
	{
		this(new TransferStatsCollector(), false);
	}

	/**
	 * Loads trap.properties relative to TrapServices.class, whatever the runtime subclass.
	 */
	public TrapServices(TransferStatsCollector pCollector, boolean pIsServer)
	{
		this(createConfig(ConfigProperties.Helper.loadProperties(TrapServices.class, DEFAULT_TRAP_PROPERTIES,
				sLog, null)), pCollector, pIsServer);

	}

	public TrapServices(TrapConfig pTrapConfig, TransferStatsCollector pCollector, boolean pIsServer)
	{
		TrapConfig trapCnf = null;
		// getClass() and getPropertiesFileName() resolve on the runtime class, and that override
		// runs before the subclass's own fields are initialised.
		if (pTrapConfig == null)
		{
			trapCnf = createConfig(ConfigProperties.Helper.loadProperties(getClass(), getPropertiesFileName(),
					sLog, null));
		}
		else
		{
			trapCnf = pTrapConfig;
		}
		mTrapConfig = trapCnf;
		Integer bufferSize = null;

		// In server mode, a failed lookup is recorded in mConfigurationIssue and startup
		// continues.
		if (pIsServer)
		{
			try
			{
				bufferSize = withAsconfiguratorOption("chunk_size");
			}
			catch (IOException io)
			{
				mConfigurationIssue = "Error retrieving chunk size from asconfigurator: " + io;
			}
		}

		TrapServices.sLog.info("Retrieved from solrafen.conf, max-buffer size: " + bufferSize);

		NativeBufferPoolConfig cfg = mTrapConfig.getBufferPoolConfig();

		// Only a positive chunk size replaces the buffer size; null, zero and negative values
		// leave it unchanged. This writes into the TrapConfig's own pool config, so a
		// caller-supplied config changes too.
		if (bufferSize != null && bufferSize > 0)
		{
			cfg.setBufferSize(bufferSize);
		}

		TrapServices.sLog.info("Effective trap-config [" + mTrapConfig.toProperties() + "]");
		TrapServices.sLog.info("System properties [" + System.getProperties() + "]");

		// The system pool comes first because the logger, the collector and the wrappers use it.
		// If an Error is thrown while creating them, the pool is destroyed and the Error rethrown,
		// and a failing destroy is ignored. pCollector must be non-null.
		mSystemBufferPool = SysBufferPool.createSystemPool(cfg);
		try
		{
			mPoolStatsLogger = new PoolStatsLogger(mSystemBufferPool);
			mTransferStatsCollector = pCollector;
			mTransferStatsCollector.setSystemBufferPool(mSystemBufferPool);
			mDiskCache = DiskCache.createDiskCache(mTrapConfig.getDiskCacheConfig());
		}
		catch (Error t)
		{
			try
			{
				mSystemBufferPool.destroy();
			}
			catch (Exception e)
			{
				// the original error is rethrown below
			}
			throw t;
		}
		mUploadSystemPool = createUploadSystemPool();
		mDownloadSystemPool = createDownloadSystemPool();

		JobExecutor br = null;
		// An executor exists only when its thread count is above zero; otherwise its getter
		// returns null.
		if (mTrapConfig.getBrowseMaxThreads() > 0)
		{
			br = new ThreadedJobExecutor(-1, "browse-exe", mTrapConfig.getBrowseMaxThreads());
		}
		mBrowseExecutor = br;

		JobExecutor smup = null;
		if (mTrapConfig.getSmallUploadThreads() > 0)
		{
			smup = new ThreadedJobExecutor(-1, "smup", mTrapConfig.getSmallUploadThreads());
		}
		mSmallUploadExecutor = smup;

		mAvroClassLoader = createClassLoader("avro", mTrapConfig.getAvroClasspathFolder());
		mConnectorsClassLoader = createClassLoader("connectors", mTrapConfig.getConnectorsClasspathFolder());

	}

	/**
	 * Releases the disk cache, the stats logger, the browse and small-upload executors and DNS
	 * lookup, then the system pool.
	 */
	public void destroy()
	{
		mDiskCache.destroy();
		mPoolStatsLogger.destroy();

		if (mBrowseExecutor != null)
		{
			mBrowseExecutor.shutdown();
		}
		if (mSmallUploadExecutor != null)
		{
			mSmallUploadExecutor.shutdown();
		}
		NsLookup.stopDnsLookup();

		// The finally shuts down the native shared pool even if destroying the system pool ends in
		// an Error; exceptions from destroy are only logged.
		try
		{
			try
			{
				mSystemBufferPool.destroy();
				sLog.debug("Destroyed system buffer pool (closed [" + mSystemBufferPool.isClosed() + "])");
			}
			catch (Exception e)
			{
				sLog.warn("Error destroying buffer pool <" + mSystemBufferPool + ">, error: " + e);
				if (sLog.isDebugEnabled())
				{
					sLog.debug("Stack trace - destroying native buffer pool: " + e, e);
				}
			}
		}
		finally
		{
			if (mSystemBufferPool instanceof BufferPoolWNative)
			{
				BufferPoolWNative nativePool = (BufferPoolWNative) mSystemBufferPool;
				try
				{
					if (sLog.isDebugEnabled())
					{
						sLog.debug("Shutting down native shared memory pool.");
					}
					nativePool.getNativePool().shutDown();
				}
				catch (NativeBufferException e)
				{
					sLog.error("Error shutting down buffer pool: " + e);
					if (sLog.isDebugEnabled())
					{
						sLog.debug("Error shutting down buffer pool: " + e, e);
					}
				}
			}
		}

	}

	public String getConfigurationIssue()
	{
		return mConfigurationIssue;
	}

	public StatusReporter getStatusReporter()
	{
		return mStatusReporter;
	}

	public void setStatusReporter(StatusReporter pStatusReporter)
	{
		mStatusReporter = pStatusReporter;
	}

	/**
	 * Package-private hook that a subclass in this package can use to return another file name.
	 */
	String getPropertiesFileName()
	{
		return DEFAULT_TRAP_PROPERTIES;
	}

	public TrapConfig getTrapConfig()
	{
		return mTrapConfig;
	}

	public TransferStatsCollector getTransferStatsCollector()
	{
		return mTransferStatsCollector;
	}

	public SystemBufferPool getSystemBufferPool()
	{
		return mSystemBufferPool;
	}


	/**
	 * Capacity comes from the system property system.buffer-pool.upload.max-capacity, or 15 when
	 * absent, so it can be set through a system.properties. entry handled in createConfig. This
	 * must run after mSystemBufferPool is assigned, as the constructor ensures.
	 */
	private BufferPool createUploadSystemPool()
	{
		{
			if (sLog.isDebugEnabled())
			{
				sLog.debug("createUploadSystemPool: " + System.getProperty("system.buffer-pool.upload.max-capacity"));
			}
			return new BlockingBufferPool(ConfigProps.getIntProperty(System.getProperties(), "system.buffer-pool.upload.max-capacity", 15), mSystemBufferPool)
			{
				@Override
				public void close()
				{
					// override to avoid component to close this pool
				}
			};
		}
	}

	/**
	 * Same as the upload pool, but using system.buffer-pool.download.max-capacity with a fallback
	 * of 20.
	 */
	private BufferPool createDownloadSystemPool()
	{
		{
			if (sLog.isDebugEnabled())
			{
				sLog.debug("getDownloadSystemPool: " + System.getProperty("system.buffer-pool.download.max-capacity"));
			}
			return new BlockingBufferPool(ConfigProps.getIntProperty(System.getProperties(), "system.buffer-pool.download.max-capacity", 20), mSystemBufferPool)
			{
				@Override
				public void close()
				{
					// override to avoid component to close this pool
				}
			};
		}
	}

	public BufferPool getDownloadSystemPool()
	{
		return mDownloadSystemPool;
	}

	public BufferPool getUploadSystemPool()
	{
		return mUploadSystemPool;
	}

	public PoolStatsLogger getPoolStatsLogger()
	{
		return mPoolStatsLogger;
	}

	public DiskCache getDiskCache()
	{
		return mDiskCache;
	}

	public JobExecutor getBrowseExecutor()
	{
		return mBrowseExecutor;
	}

	public JobExecutor getSmallUploadExecutor()
	{
		return mSmallUploadExecutor;
	}

	public ClassLoader getAvroClassLoader()
	{
		return mAvroClassLoader;
	}

	public ClassLoader getConnectorsClassLoader()
	{
		return mConnectorsClassLoader;
	}

}
