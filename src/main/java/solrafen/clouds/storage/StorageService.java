/*
 * Loads a subclass-named properties file at construction and turns it into the service's
 * configuration through the subclass's createConfig. It then runs the subclass's
 * doInitializeService once per instance, guarded by a volatile flag and a fair lock, so concurrent
 * callers of initialize wait for the single run.
 */
package solrafen.clouds.storage;

import solrafen.frameworks.config.BaseConfig;
import solrafen.frameworks.config.ConfigProperties;

import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class StorageService
{
	/**
	 * Default logger
	 */
	static final Logger sLog = LoggerFactory.getLogger(StorageService.class);

	public static final String SECRET_KEY = "secretKey";
	private static final Set<String> WITH_SECRET_KEY;
	
	static
	{
		HashSet<String> lSet = new HashSet<String>();
		lSet.add(SECRET_KEY);
		
		// Wrapped unmodifiable because getNoLogProperties hands this one shared set to every
		// instance.
		WITH_SECRET_KEY = Collections.unmodifiableSet(lSet);
	}
	
	private final BaseConfig mConfig;
	/**
	 * Volatile so the unlocked check in initialize sees a flag set by another thread.
	 */
	private volatile boolean mInitialized;
	private final Lock mInitLock = new ReentrantLock(true);
	
	protected StorageService()
	{
		Properties lProperties = ConfigProperties.Helper.loadProperties(getClass(), getPropertiesFileName(), sLog, getNoLogProperties());
		mConfig = createConfig(lProperties);
	}
	
	protected Set<String> getNoLogProperties()
	{
		return WITH_SECRET_KEY;
	}
	
	protected abstract String getPropertiesFileName();
	protected abstract BaseConfig createConfig(Properties pProperties);
	protected abstract void doInitializeService();
	
	protected BaseConfig getConfig()
	{
		return mConfig;
	}
	
	public final void initialize()
	{
		if (mInitialized) return;
		mInitLock.lock();
		try
		{
			// Checked again under the lock because another caller may have finished initializing
			// while this one waited.
			if (mInitialized) return;
			if (sLog.isDebugEnabled()) sLog.debug("Initializing Storage Service: " + this);
			try
			{
				doInitializeService();
				if (sLog.isDebugEnabled()) sLog.debug("Storage Service initialized: " + this);
			} finally
			{
				// Set in finally, so doInitializeService runs at most once: if it throws, only the
				// first caller sees the exception and later calls return without retrying.
				mInitialized = true;
			}
		} finally
		{
			mInitLock.unlock();
		}
	}
	
	public void shutdown()
	{
		// Nothing to do
	}
} // class
