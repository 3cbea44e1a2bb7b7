package solrafen.clouds.storage;

import solrafen.frameworks.io.progress.MonitoredStream;
import solrafen.frameworks.io.progress.SlowStreamMonitor;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.job.JobRetryHandler;
import solrafen.frameworks.transfer.TransferConfig;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractConnector<FOBJECT, E extends Exception> implements Connector<FOBJECT, E>
{
	/**
	 * Default logger 
	 */
	static final Logger sLog = LoggerFactory.getLogger(AbstractConnector.class);
	
	private SlowStreamMonitor	mSlowStreamMonitor;

	// If executor is owned by this, it is shutdown at disconnection. If assigned, it is not released
	private volatile boolean	mOwnedExecutor;
	private volatile JobExecutor			mExecutor;
	
	/* (non-Javadoc)
	 * @see solrafen.frameworks.remote.RemoteSession#connect()
	 */
	@Override
	public void connect() throws Exception
	{
		configureStreamMonitoring();
	}

	/* (non-Javadoc)
	 * @see solrafen.frameworks.remote.RemoteSession#disconnect()
	 */
	@Override
	public boolean disconnect()
	{
		if (mSlowStreamMonitor != null) mSlowStreamMonitor.destroy();
		// Only an executor created by getOrCreateBrowseExecutor is shut down; one passed to
		// setExecutor stays with the caller. The reference is cleared either way, so a later call
		// creates a fresh one.
		if (mExecutor != null && mOwnedExecutor) mExecutor.shutdown();
		
		mExecutor = null;
		
		return true;
	}
	
	public void configureStreamMonitoring()
	{
		TransferConfig lConfig = getServiceConfig().getTransferConfig();
		int lExpectedRate = lConfig.getIoMonitoringExpectedRateKbps();
		
		// Any previous monitor is destroyed first, so calling connect again does not leave an old
		// monitor running.
		if (mSlowStreamMonitor != null)
		{
			mSlowStreamMonitor.destroy();
			mSlowStreamMonitor = null;
		}
		
		// A rate of zero or below turns slow-stream monitoring off.
		if (lExpectedRate > 0)
		{
			mSlowStreamMonitor = new SlowStreamMonitor(lExpectedRate,lConfig.getIoMonitoringHaltThreshold(), lConfig.getIoMonitoringFirstDelay(), lConfig.getIoMonitoringPeriod());
		}
		
		if (mSlowStreamMonitor == null && sLog.isDebugEnabled()) sLog.debug("Slow stream monitoring is disabled.");
		
	} // method
	
	protected MonitoredStream	prepareStreamMonitoring(	MonitoredStream pIs, long pFileLength)
	{
		// A negative length means the size is unknown, and such streams are always monitored.
		// Known sizes below the configured minimum are not.
		boolean lMonitor = (mSlowStreamMonitor != null) &&
				((pFileLength < 0) || 
				(pFileLength >= getServiceConfig().getTransferConfig().getIoMonitoringMinSize()));
		
		if (sLog.isTraceEnabled()) sLog.trace("Prepared data stream: " + pIs + " (will" + (lMonitor ? "" : " NOT") + " be monitored).");
			
		if (lMonitor) mSlowStreamMonitor.monitorStream(pIs);
		
		return pIs;
	} // method
	
	/**
	 * Sets executor framework. It can be only set at start up. If already set, it raises a <code>IllegalStateException</code> 
	 * @param pExecutor tool to parallel browse directories
	 */
	public synchronized void setExecutor(JobExecutor pExecutor)
	{
		// Null is always accepted and clears the executor. A non-null executor is refused once any
		// is set, including a lazily created one.
		if (mExecutor != null && pExecutor != null) throw new IllegalStateException("Executor already set.");
		
		mOwnedExecutor = false;
		mExecutor = pExecutor;
	} // method
	
	protected JobExecutor getExecutor()
	{
		return mExecutor;
	} // method

	protected abstract JobExecutor createBrowseExecutor();
	
	@Override
	public synchronized JobExecutor getOrCreateBrowseExecutor()
	{
		// Created lazily, at most once until disconnect, and marked as owned so disconnect shuts
		// it down.
		if (mExecutor == null)
		{
			mExecutor = createBrowseExecutor();
			
			mOwnedExecutor = true;
		}
		
		return mExecutor;
	} // method
	
	@Override
	abstract public JobRetryHandler getJobRetryHandler();

	/**
	 * Downloads data from the remote object whose URI is <code>pRemoteObjectPath</code>.
	 * @param pRemoteObjectPath URI to remote object
	 * @param pStart start offset (inclusive)
	 * @param pEnd end offset (inclusive)
	 * @param pHandler where downloaded data is sent
	 * @return the downloaded object (usually the connector specific object, e.g. the HTTP(s) connection) of, <code>null</code> if there is no target data.
	 * @throws IOException on I/O error
	 * @throws E or any error on connector failure
	 */
	@Override
	abstract public	 FOBJECT	download(	URI pRemoteObjectPath, Long pStart, Long pEnd, OutputStream pHandler)	throws IOException, E;
	
	@Override
	public boolean supportMetadata()
	{
		return false;
	} // method
	
} // class
