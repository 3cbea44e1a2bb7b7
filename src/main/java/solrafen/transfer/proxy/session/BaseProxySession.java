/*
 * Binds a remote storage connector to the transfers and browse operations of one proxy session.
 * The constructor builds the connector, the starter and job executors and the job submitters, then
 * checks the system buffer pool against the configured chunk size. startTransfer records a
 * StartingTransfer and hands a TransferStarter to an executor; the starter may wait for a free
 * slot, then startTransferImpl creates a SenderTx or ReceiverTx under the mTransfers lock, checks
 * it, starts it and reports the result to the listener. Later write, read, releaseData,
 * finishTransfer and transferFinished look the manager up by id. mTransfers is both a concurrent
 * map and the monitor for throttling waits, mStartingTransfers is locked on itself, and disconnect
 * drops listener configs until none remain, then shuts everything down.
 */
package solrafen.transfer.proxy.session;

import solrafen.clouds.storage.AbstractConnector;
import solrafen.clouds.storage.Connector;
import solrafen.clouds.storage.StorageMetaData;
import solrafen.frameworks.browse.AsyncBrowseSession;
import solrafen.frameworks.browse.BrowseException;
import solrafen.frameworks.concurrent.DefaultThreadFactory;
import solrafen.frameworks.concurrent.ResumableException;
import solrafen.frameworks.concurrent.ResumableRunnable;
import solrafen.frameworks.concurrent.ResumablesExecutor;
import solrafen.frameworks.config.ConfigProperties;
import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.io.FileInfo;
import solrafen.frameworks.io.buffer.ByteBufferDataBuffer;
import solrafen.frameworks.io.buffer.DataBuffer;
import solrafen.frameworks.io.gathering.cache.DiskCache;
import solrafen.frameworks.io.pool.BufferPool;
import solrafen.frameworks.io.pool.BufferPoolAdapter;
import solrafen.frameworks.io.pool.BufferPoolException;
import solrafen.frameworks.io.pool.BufferPoolImpl;
import solrafen.frameworks.io.pool.BufferPoolWNative;
import solrafen.frameworks.io.pool.BufferPresenter;
import solrafen.frameworks.io.pool.SystemBufferPool;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.job.ThreadedJobExecutor;
import solrafen.frameworks.net.UserInfo;
import solrafen.frameworks.plugin.InterfaceAudience;
import solrafen.frameworks.transfer.GatheringUpload;
import solrafen.frameworks.transfer.ScatteringDownload;
import solrafen.frameworks.transfer.StorageSpec;
import solrafen.frameworks.transfer.TransferConfig;
import solrafen.frameworks.transfer.TransferDirection;
import solrafen.frameworks.transfer.job.BaseReadJob;
import solrafen.frameworks.transfer.job.ReadJob;
import solrafen.frameworks.transfer.job.UploadStarter;
import solrafen.frameworks.util.clock.Chrono;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapException;
import solrafen.transfer.proxy.TrapServices;
import solrafen.transfer.proxy.tx.DownloadStrategy;
import solrafen.transfer.proxy.tx.InvalidRequestException;
import solrafen.transfer.proxy.tx.JobSubmitter;
import solrafen.transfer.proxy.tx.TransferStrategy;
import solrafen.transfer.proxy.tx.TrapTransfer;
import solrafen.transfer.proxy.tx.TrapTransferConfigurator;
import solrafen.transfer.proxy.tx.TxListener;
import solrafen.transfer.proxy.tx.TxManager;
import solrafen.transfer.proxy.tx.UploadStrategy;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Basic services for a proxy-session instance - Deals with transfer and object
 * control.
 */
public abstract class BaseProxySession implements ProxySession {

  private static final Logger   sLog    = LoggerFactory
                                            .getLogger(BaseProxySession.class);
  
  /**
   * Do not enqueue writes or reads.
   */
  public static final int       TRANSFER_QUEUE_MAX_SIZE = -1;

  /**
   * Read once, when the class loads, from the JVM system properties. The default of -1 means no
   * override; a positive value replaces the per-direction thread counts for every session.
   */
  private static final String   MAX_NUMBER_THREADS_PROP = "solrafen.session.max-threads";
  private static final int      MAX_NUMBER_THREADS_DEF  = -1;
  private static final int      MAX_NUMBER_THREADS      = ConfigProps
                                                            .getIntProperty(
                                                                System.getProperties(),
                                                                MAX_NUMBER_THREADS_PROP,
                                                                MAX_NUMBER_THREADS_DEF);

  /**
   * Services shared by all sessions: buffer pools, disk cache, executors and the transfer
   * statistics collector.
   */
  protected final TrapServices                            mTrapServices;
  protected final SessionKey                              mKey;
  /**
   * One config per connected listener. A null listener is stored under
   * TxListener.NULL_TX_LISTENER, so it never becomes a map key. canClose reports true once this
   * map is empty.
   */
  protected final Map<TxListener, SessionConfig>          mConfigs;
  /**
   * Resource name for the session properties. It is resolved against this class by
   * getPropertiesURL; null means no properties.
   */
  protected final String                                  mProperties;

  private final Connector<?, ?>                           mRemoteSession;
  /**
   * Active transfer managers keyed by transfer id. Compound steps lock on this map, and it is also
   * the monitor on which TransferStarter waits while throttled.
   */
  private final Map<String, TxManager>                    mTransfers;
  /**
   * Holds the transfers between startTransfer and the end of the start attempt. This is a plain
   * HashMap, so the start and cancel paths lock on it before touching an entry.
   */
  private final Map<String, StartingTransfer>             mStartingTransfers;
  /**
   * Replaced in the constructor by the solrafen.transfer.proxy.max-transfers system property.
   */
  private int                                             mMaxTransfers         = -1;
  
  /**
   * Runs TransferStarter for whole transfers and first sections. mSectionStarter runs non-first
   * sections when resumable uploads are enabled.
   */
  private final ExecutorService             mTransferStarter;
  private final ResumablesExecutor          mSectionStarter;
  /**
   * Passed to every transfer strategy as its command executor.
   */
  private final JobExecutor                               mCommandExecutor;
  private final JobExecutor                               mUploadExecutor;
  private final JobExecutor                               mDownloadExecutor;
  private final JobSubmitter                              mUploadSubmitter;
  private final JobSubmitter                              mDownloadSubmitter;

  /**
   * Created lazily by getBrowseSession and destroyed by a closing disconnect.
   */
  private volatile AsyncBrowseSession                     mBrowseSession;
  private DiskCache                                       mDiskCache;
  /**
   * Minimum upload rate handed to TrapTransferConfigurator.createGathering. The constructor seeds
   * it from the proxy-session config.
   */
  private double                                          mMinUploadRate;

  /**
   * Static, so the once-per-second limit in reportMemory applies across all sessions together.
   */
  private static volatile long                            sLastMemoryReport;

  /**
   * Constructor - Checks minimum config requirements.
   */
  protected BaseProxySession(final TrapServices pTrapServices,
      final SessionKey pKey, final SessionConfig pConfig,
      final String pProperties) throws InvalidRequestException {

    if (sLog.isDebugEnabled()) {
      sLog.debug("Constructing proxy-session: " + getClass());
      sLog.debug("  session-key: " + pKey);
      sLog.debug("  session-properties: " + pProperties);
      sLog.debug("  session-config: " + pConfig);
    }
    mTrapServices = pTrapServices;
    mKey = pKey;
    mProperties = pProperties;
    // Called from this base constructor, so a subclass implementation runs before the subclass's
    // own fields are initialized.
    mRemoteSession = createRemoteSession(mKey);

    if (sLog.isInfoEnabled()) {
      sLog.info("Created connector [" + mRemoteSession + "]");
    }
    // Only an AbstractConnector accepts an executor. The shared browse executor is installed only
    // when services provide one.
    if (mRemoteSession instanceof AbstractConnector
        && mTrapServices.getBrowseExecutor() != null) {
      ((AbstractConnector) mRemoteSession).setExecutor(mTrapServices
          .getBrowseExecutor());
    }
    // Must exist before setSessionConfig below, which stores the first config and starts its
    // statistics session.
    mConfigs = new ConcurrentHashMap<TxListener, SessionConfig>(2);
    setSessionConfig(pConfig);
    
    mTransfers = new ConcurrentHashMap<String, TxManager>();
    mStartingTransfers = new HashMap<String, StartingTransfer>();

    // Core and maximum sizes are equal and the queue is unbounded. At most getMaxStarterThreads()
    // starters therefore run at once, and the rest wait in the queue.
    final ThreadPoolExecutor transferStarter = new ThreadPoolExecutor(
        getProxySessionConfig().getMaxStarterThreads(),
        getProxySessionConfig().getMaxStarterThreads(), 200,
        TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
        new DefaultThreadFactory("tr-starter"));
    // Lets even core threads end after 200 ms idle, so an idle session holds no starter threads.
    transferStarter.allowCoreThreadTimeOut(true);
    mTransferStarter = transferStarter; 
    mSectionStarter = new ResumablesExecutor(
        getProxySessionConfig().getMaxStarterThreads(),
        new DefaultThreadFactory("section-starter"));
    mCommandExecutor = new ThreadedJobExecutor(-1, "session-commands",
        getProxySessionConfig().getMaxCommandThreads());
    mDiskCache = pTrapServices.getDiskCache();
    mMinUploadRate = getProxySessionConfig().getMinUploadRate();
    
    // Every session needs the system pool: it sizes the executors and serves small-buffer checks.
    // Without it the session fails with SESSION_INIT_FAILURE.
    final SystemBufferPool pool = mTrapServices.getSystemBufferPool();
    
    if (pool == null) {
      throw new InvalidRequestException(TrapError.SESSION_INIT_FAILURE,
          "Default system buffer pool not initialized");
    }
    if (pConfig instanceof TransferSessionConfig) {
      final TransferSessionConfig cfg = (TransferSessionConfig) pConfig;
      
      // A chunk must fit in one pooled buffer. For example, a pool maximum capacity of 4 MiB with
      // an 8 MiB chunk size fails with DATA_BUFFER_ALLOCATION_FAILURE.
      if (pool.getBufferMaxCapacity() < cfg.getChunkSize()) {
        final String msg = "System wrongly configured or chunk size ["
            + cfg.getChunkSize()
            + "] bigger than buffer capacity of system pool ["
            + pool.getBufferMaxCapacity() + "]";
        sLog.warn(msg);
        throw new InvalidRequestException(
            TrapError.DATA_BUFFER_ALLOCATION_FAILURE, msg);
      }
    }
    /*
     * No upload submitter when the system pool is a BufferPoolWNative.
     */
    mUploadSubmitter = pool instanceof BufferPoolWNative ? null : createJobSubmitter(getSessionName()+"-up", true);
    mDownloadSubmitter = createJobSubmitter(getSessionName()+"-dwn", true);
    // solrafen.transfer.proxy.max-transfers: zero or negative disables start throttling in
    // TransferStarter.
    mMaxTransfers = ConfigProps.getIntProperty(System.getProperties(),
        "solrafen.transfer.proxy.max-transfers", -1);
    // Upload threads are capped by the buffer count (see getMaxTransferThreads). The extra upload
    // jobs are added on top of that cap.
    int upThreads = getMaxTransferThreads(TransferDirection.UPLOAD, pool);
    
    int moreThreads = getProxySessionConfig().getMaxAdditionalUploadJobs();
    
    // A negative extra count is treated as none. For example, upThreads 8 and -3 extra yields 8
    // and 8 as the executor's two thread counts.
    if (moreThreads < 0)
      moreThreads = 0;
    mUploadExecutor = new ThreadedJobExecutor(-1, getSessionName(), upThreads, upThreads + moreThreads);
    int downThreads = getMaxTransferThreads(TransferDirection.DOWNLOAD, pool);
    mDownloadExecutor = new ThreadedJobExecutor(-1, getSessionName(),
        downThreads);
    if (sLog.isDebugEnabled()) {
      sLog.debug("Created session executors, prefix [" + getSessionName()
          + "], upload-max-threads [" + upThreads
          + "], additional upload threads [" + moreThreads
          + "], download-max-threads [" + downThreads + "]");
    }
  }

  
  /**
   * Reads the started-wait property on every call, so each submitter sees the current JVM property
   * value.
   */
  JobSubmitter createJobSubmitter(final String pPrefix, boolean pShared) {
    
    long maxWait4Job = ConfigProps.getLongProperty(System.getProperties(), "solrafen.transfer.proxy.job.started-wait-millis", Long.MAX_VALUE);
    
    // A negative wait is replaced by Long.MAX_VALUE rather than failing, and the raw property text
    // is logged.
    if (maxWait4Job < 0) {
      sLog.warn("Using default instead of invalid negative value for property solrafen.transfer.proxy.job.started-wait-millis=" + 
      System.getProperty("solrafen.transfer.proxy.job.started-wait-millis"));
      maxWait4Job = Long.MAX_VALUE;
    }
    return new JobSubmitter(pPrefix, maxWait4Job, pShared);
  }
  
  /**
   * Not cached: each call goes through the services' current trap config.
   */
  protected ProxySessionConfig getProxySessionConfig(){
    return mTrapServices.getTrapConfig().getProxySessionConfig();
  }

  /**
   * Returns the maximum number of transfer threads by transfer direction. Will
   * arrange to compute max allowed based on buffer pool configuration.
   * 
   * @param pDirection transfer direction
   * @param pBufferPool system buffer pool
   * @return maximum number of threads
   */
  protected int getMaxTransferThreads(final TransferDirection pDirection,
      SystemBufferPool pBufferPool) {

    // Worked example with no override: a BufferPoolImpl with getMaxActive() 10 gives maxBuffers
    // 20. A configured 32 parallel uploads is then cut to 20, while 8 stays 8.
    int result = MAX_NUMBER_THREADS;

    // A positive solrafen.session.max-threads overrides the per-direction value and the buffer cap
    // for both directions.
    if (result > 0)
      return result;
    // A BufferPoolImpl counts twice its active maximum; any other pool counts its maximum as is.
    final int maxBuffers = pBufferPool.getMaxActive()
        * (pBufferPool instanceof BufferPoolImpl ? 2 : 1);

    switch (pDirection) {
    case UPLOAD:
      result = getProxySessionConfig().getMaxParallelUploadJobs();
      break;
    case DOWNLOAD:
      result = getProxySessionConfig().getMaxParallelDownloadJobs();
      break;
    default:
      throw new IllegalArgumentException();
    }
    // Returns the smaller of the configured count and the buffer count.
    return result > maxBuffers ? maxBuffers : result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SessionKey getSessionKey() {
    return mKey;
  }

  /**
   * {@inheritDoc}
   */
  public TransferSessionConfig getSessionConfig(final TxListener pListener) {
    // Returns null for a listener that has no config. It throws ClassCastException when the stored
    // config is not a TransferSessionConfig.
    return (TransferSessionConfig) mConfigs.get(pListener == null ? TxListener.NULL_TX_LISTENER : pListener);
  }
  
  /**
   * This can be used to change the type of session config by subclasses. 
   * @param pConfig session config
   * @return the adapted session config
   */
  protected SessionConfig adaptSessionConfig(final SessionConfig pConfig){
    // Default hook returns the config unchanged. Whatever it returns is what gets stored and
    // keyed.
    return pConfig;
  }

  /**
   * set session config in the map.
   * @param pConfig  session config
   * @throw InvalidRequestException
   * @see solrafen.transfer.proxy.session.ProxySession#setSessionConfig(solrafen.transfer.proxy.session.SessionConfig)
   */
  @Override
  public void setSessionConfig(SessionConfig pConfig) throws InvalidRequestException {
    if (pConfig == null) {
      throw new InvalidRequestException(TrapError.SESSION_INIT_FAILURE,
          "Null session config not allowed.");
    }
    final SessionConfig old;
    // Adapted before keying, so the listener comes from the adapted config.
    pConfig = adaptSessionConfig(pConfig);
    // Replaces any earlier config of the same listener. The previous value drives the statistics
    // switch and the warning below.
    old = mConfigs.put(pConfig.getTxListener() == null ? TxListener.NULL_TX_LISTENER : pConfig.getTxListener(), pConfig);
    // The statistics count the listener's session from its config until it disconnects.
    if (old != pConfig) {
      if (old != null) mTrapServices.getTransferStatsCollector().finishSession(old);
      mTrapServices.getTransferStatsCollector().startSession(pConfig);
    }
    if (sLog.isTraceEnabled()) {
      sLog.trace("Setting session-config [" + pConfig + "] on [" + this + "]");
      if (pConfig instanceof TransferSessionConfig) {
        final TransferSessionConfig tsc = (TransferSessionConfig)pConfig;
        sLog.trace("Session-config with stats: "+ tsc.getSessionStats());
      }
    }
    // Uses equals, so a new but equal config replaces the old one without a warning.
    if (old != null && !old.equals(pConfig)) {
      sLog.warn("Session config updated - \n  previous: " + old
          + "\n  "
          + "updated to : " + pConfig);
    }
  }
  
  /**
   * The name that should be associated with the Session - Used in reporting.
   * 
   * @return session name
   */
  protected abstract String getSessionName();
  
  /**
   * Returns the remote session connector, speaking the remote protocol.
   */
  protected abstract Connector<?, ?> createRemoteSession(SessionKey pKey)
      throws InvalidRequestException;
  
  protected Connector<?, ?> getRemoteSession() {
    return this.mRemoteSession;
  }

  /**
   * property url determined by injecting the session <b<resource>mProperties</b> into the local coded rule.
   * @return URL - can be null.
   * @throws InvalidRequestException
   */
  protected URL getPropertiesURL() throws InvalidRequestException {
    try {
      // Any failure, not only a malformed URL, becomes SESSION_INIT_FAILURE with the cause
      // attached.
      return ConfigProperties.Helper.getPropertiesURL(getClass(), mProperties);
    } catch (Exception e) {
      throw new InvalidRequestException(TrapError.SESSION_INIT_FAILURE,
          "Malformed URL resource for properties of "+ getClass().getSimpleName()+": " + mProperties, e);
    }
  }

  
  /**
   * property url determined by injecting the session <b<resource>mProperties</b> into the local coded rule.
   * Load properties from the property url
   * @return Properties - can be null.
   */
  protected Properties getSessionProperties() throws InvalidRequestException {
    
    // No resource name configured gives null rather than empty properties.
    if (mProperties == null) {
      return null;
    }
    final URL url = getPropertiesURL();
    
    // A name that resolves to no resource is logged as a warning and also gives null.
    if (url == null) {
      sLog.warn("No resource found for properties of "+ getClass().getSimpleName()+" at: " + mProperties);
      return null;
    }
    final Properties props = new Properties();
    InputStream is = null;
    
    try {
      is = url.openStream();
      props.load(is);
    } catch (IOException io) {
      throw new InvalidRequestException(TrapError.SESSION_INIT_FAILURE,
          "Unable to read session properties at: "+ url, io);
    } finally {
      // Closes the stream even when loading failed, and ignores close errors so the load error
      // stays the one reported.
      if (is != null)
        try {
          is.close();
        } catch (Exception e) {}
    }
    return props;
  }

  /**
   * Connects the remote session and creates the browse session.
   * @throws Exception
   */
  @Override
  public void connect() throws Exception {
    
    // With no connector, connecting does nothing.
    if (mRemoteSession != null) {
      mRemoteSession.connect();
      // Creates the browse session right after the connector connects, so later checks find it
      // ready.
      getBrowseSession();
    }
  }

  /**
   * Disconnect the remote sessions by calling disconnect(true, null)
   * @see solrafen.transfer.proxy.session.ProxySession#disconnect()
   */
  @Override
  public void destroy() {
    
    // The forced form always shuts executors and the connector down, whatever configs remain.
    disconnect(true, null);
  }

  /**
   * report the status of the transfer sessions
   */
  @Override
  public void reportStatus() {

    sLog.info("Reporting status for session: " + this + ", with key: "
        + mKey);
    sLog.info("  connected: " + isConnected() + ", on-going transfers: "
        + mTransfers.size());
    sLog.info("  configs: " + Arrays.toString(mConfigs.values().toArray()));
    if (sLog.isDebugEnabled()) {
      if (mTransfers.size() > 0) {
        sLog.debug("  Transfers: ");
        // Works on a snapshot so the log loop is not affected by transfers ending meanwhile.
        TxManager[] all = mTransfers.values().toArray(
            new TxManager[mTransfers.size()]);
        for (TxManager tm : all) {
          sLog.debug( "  " + tm.getTransfer());
        }
      }
    }
  }

  /**
   * Disconnect the remote session by calling disconnect(false, null);
   * @see solrafen.transfer.proxy.session.ProxySession#disconnect()
   */
  @Override
  public boolean disconnect() {

    // The null listener selects the default config kept under NULL_TX_LISTENER.
    return disconnect(false, null);
  }

  /**
   * Disconnect the remote session by calling disconnect(false, pTxListener);
   */
  @Override
  public boolean disconnect(final TxListener pTxListener) {

    return disconnect(false, pTxListener);
  }

  /**
   * Check if can close
   * @return boolean canClose
   */
  protected boolean canClose() {

    // True when no listener config remains, meaning every connected listener has disconnected.
    return mConfigs.size() == 0;
  }

  /**
   * Removes the config of the listener (or the default config) from the
   * session config map and cancels the transfers of that listener. When no
   * config remains, or on force, all transfers are cancelled and the
   * executors and the remote session are shut down.
   * @param pForce
   *          boolean
   * @param pTxListener
   *          TxListener
   * @return boolean if the remote session has closed
   */
  protected boolean disconnect(final boolean pForce,
      final TxListener pTxListener) {
    sLog.info("Disconnect called for session with key: " + mKey
        + ", force-disconnect: " + pForce);
    
    boolean closeSession = false;
    SessionConfig sesscfg = null;
    ArrayList<TxManager> toCancel = new ArrayList<TxManager>();

    // Held so that config removal, transfer removal and the close decision form one step for
    // TransferStarter threads waiting on this monitor.
    synchronized (mTransfers) {
      // Only transfers whose manager holds this exact listener instance are cancelled. Transfers
      // of other listeners keep running.
      if (pTxListener != null) {
        sesscfg = mConfigs.remove(pTxListener);
        // first cancel on-going transfers
        TxManager[] all = mTransfers.values().toArray(new TxManager[0]);

        for (TxManager tm : all) {
          if (tm.getTxListener() == pTxListener) {
            sLog.info("Cancelling transfer : " + tm.getTransfer());
            mTransfers.remove(tm.getTransfer().getId());
            toCancel.add(tm);
          }
        }
      } else if (pTxListener == null) {
        // A null listener removes the default config but cancels no transfers by itself.
        sesscfg = mConfigs.remove(TxListener.NULL_TX_LISTENER);
      }
      if (sLog.isTraceEnabled()) {
        sLog.trace("Disconnect called for " + this + ", current thread: "
            + Thread.currentThread().getId() + ", for config: " + sesscfg
            + ", remaining configs: " + mConfigs.size());
      }
  
      // Ends the statistics session of the removed config. If the listener had none, nothing is
      // recorded.
      if (sesscfg != null) mTrapServices.getTransferStatsCollector().finishSession(sesscfg);
      // Closes when this was the last config or when forced. All remaining transfers of every
      // listener are then cancelled.
      if (canClose() || pForce) {
        closeSession = true;
        // if we have transfers, cancel...
        if (hasTransfers()) {
          sLog.warn("Disconnect called on a session with "
              + mTransfers.size() + " on-going transfers" + "\n"
              + "All transfers will be canceled");
          TxManager[] all = mTransfers.values().toArray(
              new TxManager[mTransfers.size()]);
          for (TxManager tm : all) {
            sLog.warn("Cancelling transfer: "
                + tm.getTransfer());
            mTransfers.remove(tm.getTransfer().getId());
            toCancel.add(tm);
          }
        }
      }
      // Wakes throttled TransferStarter threads so they re-check their wait condition against the
      // reduced map.
      mTransfers.notifyAll();
    }
    // cancel outside of the lock
    for (TxManager tm : toCancel) {
      tm.cancel();
    }
    // With a null connector, only a forced call reaches the shutdown. After it, mTransferStarter
    // is a shut-down ThreadPoolExecutor and rejects new starts.
    if ((closeSession && mRemoteSession != null) || pForce) {
      mTransferStarter.shutdownNow();
      mSectionStarter.shutdownNow();
      mCommandExecutor.shutdownNow();
      mUploadExecutor.shutdownNow();
      mDownloadExecutor.shutdownNow();
      if (mUploadSubmitter != null) {
          mUploadSubmitter.destroy();
       }
      mDownloadSubmitter.destroy();
      sLog.info("Disconnecting remote session: " + mRemoteSession);
      if (mRemoteSession != null)
        mRemoteSession.disconnect();
      if (mBrowseSession != null)
        mBrowseSession.destroy();
      return true;
    }
    return false;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isConnected() {

    // False without a connector; otherwise it reports the connector's own state.
    return mRemoteSession != null && mRemoteSession.isConnected();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasTransfers() {

    return mTransfers.size() > 0;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getActiveTransfers() {
    return mTransfers.size();
  }

  /**
   * Hook that delegates to the transfer; subclasses may return another read length per block.
   */
  protected long getChunkReadLength(final TrapTransfer pTransfer, final long pBlock) {

    return pTransfer.getChunkReadLength(pBlock);
  }

  /**
   * Returns the transfer queue max size. 0 or negative forbids queueing.
   */
  protected int getTransferQueueMaxSize(final TrapTransfer pTransfer) {

    // Hook whose default -1 forbids queueing for every transfer.
    return TRANSFER_QUEUE_MAX_SIZE;
  }

  protected JobExecutor getTransferExecutor(final TrapTransfer pTransfer) {
    
    // Small uploads go to the services' shared small-upload executor when one exists. Other
    // uploads use this session's upload executor, and downloads always use the session download
    // executor.
    boolean small = mTrapServices.getSystemBufferPool().getSmallBuffersPool().isSmallBuffer(pTransfer.getSizeToTransfer());
    switch (pTransfer.getDirection()) {
    case UPLOAD:
      return small && mTrapServices.getSmallUploadExecutor() != null ? mTrapServices.getSmallUploadExecutor() : mUploadExecutor;
    case DOWNLOAD:
      return mDownloadExecutor;
    default:
      throw new IllegalArgumentException();
    }
  }

  protected DiskCache getDiskCache() {
    return mDiskCache;
  }
  
  /**
   * Package-private setter; the new cache is used by later configureUpload calls.
   */
  void setDiskCache(final DiskCache pDiskCache) {
    mDiskCache = pDiskCache;
  }
  
  double getMinUploadRate() {
    return this.mMinUploadRate;
  }
  
  /**
   * Package-private setter read by configureUpload when it creates the gathering upload.
   */
  void setMinUploadRate(final double pMinUploadRate) {
    this.mMinUploadRate = pMinUploadRate;
  }
  
  /**
   * Configure upload, with final service config and storage spec
   */
  protected GatheringUpload configureUpload(final TrapTransfer pTransfer) {
    
    // Returns null when the connector has no service config. prepareUpload then wraps a null
    // gathering upload.
    if (getRemoteSession().getServiceConfig() != null)
      return configureUpload(getRemoteSession().getServiceConfig().getTransferConfig(), getRemoteSession().getStorageSpec(), pTransfer);
    return null;
  }
  
  /**
   *  This method configures TrapTransferConfigurator with the passed in transfer configuration 
   */
  public GatheringUpload configureUpload(final TransferConfig pConfig, final StorageSpec pSpec, final TrapTransfer pTransfer) {
    // With a null config the transfer is not configured. A gathering upload is still requested,
    // with a null dynamic part-size spec.
    if (pConfig != null) {
      if (sLog.isTraceEnabled()) {
        sLog.trace("Upload Transfer config: part-size ["
            + pConfig.getUploadPartSize() + "], gathering policy ["
            + pConfig.getGatheringPolicy() + "], max single put ["
            + pConfig.getSinglePutMaximumSize() + "]");
      }
      TrapTransferConfigurator.configureUpload(pConfig, pSpec, pTransfer);
    }
    
    if (sLog.isTraceEnabled()) {
      sLog.trace("Configured upload: " + pTransfer);
    }

    // May return null, which is then carried as the ConfiguredUpload's gathering upload.
    GatheringUpload result = TrapTransferConfigurator.createGathering(pSpec,
        pConfig == null ? null : pConfig.getDynamicPartSizeSpec(), pTransfer, getMinUploadRate(),
        getDiskCache());
    if (sLog.isTraceEnabled()) {
      String msg = (result == null ? "[No Gathering transfer]" : "["
          + result.toString() + "]")
          + " for [" + pTransfer + "]";
      sLog.trace(msg);
    }
    return result;
  }

  /**
   * Logs the configured upload transfer.
   */
  protected void verifyConfiguredUpload(final TrapTransfer pTransfer) {

    if (sLog.isInfoEnabled()) {
      sLog.info("Configured transfer: " + pTransfer);
    }
  }

  /**
   * Default hook: strategies get no error translator unless a subclass supplies one.
   */
  protected ErrorTranslator getErrorTranslator() {

    return null;
  }

  /**
   * Configure download, with final service config and storage spec
   */
  protected ScatteringDownload configureDownload(final TrapTransfer pTransfer) {

    // Returns null when the connector has no service config, and DownloadStrategy then gets a null
    // scatter.
    if (getRemoteSession().getServiceConfig() != null)
      return configureDownload(getRemoteSession().getServiceConfig()
          .getTransferConfig(), getRemoteSession().getStorageSpec(), pTransfer);
    return null;
  }

  /**
   * This method configures TrapTransferConfigurator with the passed in transfer configuration 
   */
  protected ScatteringDownload configureDownload(final TransferConfig pConfig,
      final StorageSpec pSpec, final TrapTransfer pTransfer) {
    // Without a transfer config the transfer is not configured and no scattering is made.
    if (pConfig == null) {
      return null;
    }

    if (sLog.isTraceEnabled()) {
      sLog.trace("Download Transfer config: part-size ["
          + pConfig.getDownloadPartSize() + "]");
    }
    TrapTransferConfigurator.configureDownload(pConfig, pSpec, pTransfer);

    if (sLog.isInfoEnabled()) {
      sLog.info("Configured transfer: " + pTransfer);
    }

    // A part size of 0 or a size of 0 gives null. For example, a zero-byte download never gets a
    // ScatteringDownload.
    if (pTransfer.getPartSize() != 0 && pTransfer.getSizeToTransfer() != 0) {
      ScatteringDownload result = null;
      
      try {
        // getDataReceiverBufferPool throws when the chunk exceeds the download pool capacity. That
        // failure surfaces here as IllegalStateException, not as an InvalidRequestException.
        result = new ScatteringDownload(pTransfer.getId(),
            pTransfer.getSizeToTransfer(), pTransfer.getPartSize(),
            getDataReceiverBufferPool(pTransfer), pTransfer.getChunkSize());
      } catch (InvalidRequestException shouldNotHappen) {
        // we're managing the buffer pools: This is a local fatal error...
        throw new IllegalStateException(shouldNotHappen);
      }
      if (sLog.isTraceEnabled()) {
        String msg = (result == null ? "No Scattering transfer" : result
            .toString())
            + " for ["
            + pTransfer + "]";
        sLog.trace(msg);
      }
      return result;
    }
    return null;
  }

  /**
   * Force session to configure the transfer.
   */
  protected abstract UploadStrategy createUploadStrategy(final ConfiguredUpload pConfiguredUpload);

  /**
   * Configures the transfer, then logs it. The gathering upload may be null.
   */
  protected ConfiguredUpload prepareUpload(
      final TrapTransfer pTransfer) {

    GatheringUpload gatheringUpload = configureUpload(pTransfer);
    verifyConfiguredUpload(pTransfer);
    return new ConfiguredUpload(pTransfer, gatheringUpload);
  }
  
  protected UploadStrategy createUploadStrategy(
      final TrapTransfer pTransfer) {
    // Rejects a download so the abstract factory only ever sees uploads.
    if (pTransfer.getDirection() != TransferDirection.UPLOAD) {
      throw new IllegalArgumentException("Not an upload [" + pTransfer + "]");
    }
    ConfiguredUpload cup = prepareUpload(pTransfer);
    UploadStrategy result = createUploadStrategy(cup);
    // The translator is set after the subclass factory returns, so it replaces any translator the
    // factory set.
    result.setErrorTranslator(getErrorTranslator());
    return result;
  }

  /**
   * Uses getTransferExecutor, which for a download is always the session's download executor.
   */
  protected DownloadStrategy createDownloadStrategy(
      final TrapTransfer pTransfer) {
    if (pTransfer.getDirection() != TransferDirection.DOWNLOAD) {
      throw new IllegalArgumentException("Not a download [" + pTransfer + "]");
    }
    ScatteringDownload scatter = configureDownload(pTransfer);
    DownloadStrategy result = new DownloadStrategy(pTransfer,
        getRemoteSession(), getTransferExecutor(pTransfer), scatter);
    result.setErrorTranslator(getErrorTranslator());
    return result;
  }

  /**
   * Creates the upload or download strategy for the transfer direction.
   */
  protected final TransferStrategy createTransferStrategy(
      final TrapTransfer pTransfer, final TransferSessionConfig pConfig) {
    if (sLog.isTraceEnabled()) {
      sLog.trace(pTransfer.getDirection() + " transfer strategy for size ["
          + pTransfer.getSizeToTransfer() + "]");
    }
    // Chooses the strategy only from the transfer direction; unknown directions throw
    // IllegalArgumentException.
    switch (pTransfer.getDirection()) {
    case UPLOAD:
      return createUploadStrategy(pTransfer);
    case DOWNLOAD:
      return createDownloadStrategy(pTransfer);
    default:
      throw new IllegalArgumentException("Unknown transfer direction: "
          + pTransfer.getDirection());
    }
  }

  protected BufferPool getDataReceiverBufferPool(final TrapTransfer pTransfer)
      throws InvalidRequestException {
    // Example: with a 4 MiB pool capacity, a 1 MiB chunk returns the pool, while an 8 MiB chunk
    // fails with DATA_BUFFER_ALLOCATION_FAILURE.
    final BufferPool pool = mTrapServices.getDownloadSystemPool();

    if (pTransfer.getChunkSize() <= pool.getBufferMaxCapacity()) {
      return pool;
    }
    final String msg = "Transfer chunk size (" + pTransfer.getChunkSize()
        + ") greater than buffer pool (" + pool.getBufferMaxCapacity() + ")"
        + " - Transfer: " + pTransfer;

    sLog.warn(msg);
    throw new InvalidRequestException(
        TrapError.DATA_BUFFER_ALLOCATION_FAILURE, msg);
  }

  /**
   * Creates a sender Tx. Called from the asynchronous transfer starter.
   * 
   * @throws InvalidRequestException
   */
  protected TxManager.SenderTx createSenderTx(final TrapTransfer pTransfer,
      final TxListener.Writing pListener) throws InvalidRequestException {
    // The listener's config supplies the sender pool, the error policy and the statistics.
    final TransferSessionConfig cfg = getSessionConfig(pListener);
    final BufferPool pool = cfg.getSenderPool();

    if (sLog.isTraceEnabled()) {
      sLog.trace("Creating sender-Tx with pool: " + pool);
    }
    // A BufferPresenter behind an adapter that has not started yet is backed by the upload system
    // pool. A started presenter keeps its current pool.
    if ((pool instanceof BufferPoolAdapter)
        && (((BufferPoolAdapter) pool).getAdaptedPool() instanceof BufferPresenter)) {
      final BufferPresenter bp = (BufferPresenter) ((BufferPoolAdapter) pool)
          .getAdaptedPool();

      if (!bp.isStarted()) {
        bp.setBufferPool(mTrapServices.getUploadSystemPool());
      }
    }
    final TransferStrategy tStrategy = createTransferStrategy(pTransfer, cfg);
    if (sLog.isTraceEnabled()) {
      sLog.trace("Created transfer stategy: " + tStrategy);
    }
    // The strategy gets its command executor before the manager is built around it.
    tStrategy.setCommandExecutor(mCommandExecutor);
   // The cast holds because createTransferStrategy makes an UploadStrategy for an upload transfer.
   return new TxManager.SenderTx(mUploadSubmitter,
        pTransfer, (UploadStrategy) tStrategy, pool, pListener,
        cfg.getErrorPolicy(), mTrapServices.getTransferStatsCollector(),
        cfg.getSessionStats());
  }
  

  /**
   * Creates a receiver Tx. Called from the asynchronous transfer starter.
   * 
   * @param pTransfer
   * @param pListener
   * @return the receiver Tx
   * @throws InvalidRequestException
   */
  protected TxManager.ReceiverTx createReceiverTx(final TrapTransfer pTransfer,
      final TxListener.Reading pListener) throws InvalidRequestException {
    // Unlike the sender path, the receive buffer pool comes from getDataReceiverBufferPool, which
    // checks the chunk size.
    final TransferSessionConfig cfg = getSessionConfig(pListener);
    final TransferStrategy tStrategy = createTransferStrategy(pTransfer, cfg);
    if (sLog.isDebugEnabled()) {
      sLog.debug("Created transfer stategy: " + tStrategy);
    }
    tStrategy.setCommandExecutor(mCommandExecutor);
    return new TxManager.ReceiverTx(mDownloadSubmitter, pTransfer,
        (DownloadStrategy) tStrategy, getDataReceiverBufferPool(pTransfer),
        pListener, cfg.getErrorPolicy(),
        mTrapServices.getTransferStatsCollector(), cfg.getSessionStats());
  }

  /**
   * Returns the file info from the remote session, or null without one.
   * 
   * @param pURI
   * @throws Exception
   */
  protected FileInfo getFileInfo(final URI pURI) throws Exception {
    // Null without a connector; otherwise the connector answers for the URI.
    if (mRemoteSession != null)
      return mRemoteSession.getFileInfo(pURI);
     else
      return null;
  }
  

  /**
   * Obtains file info for the passed in transfer. A known transfer size is
   * used directly; without one, or with symlink support, the remote session
   * is asked and links are resolved.
   * 
   * @param pTransfer
   * @return the file info, can be null
   * @throws InvalidRequestException
   */
  protected final FileInfo getFileInfo(final TrapTransfer pTransfer)
      throws InvalidRequestException {

    FileInfo nfo = null;

    // A known size (0 or more) gives a FileInfo built from that size without any remote call.
    if (pTransfer.getSizeToTransfer() >= 0) {
      nfo = new FileInfo.Default(0, pTransfer.getSizeToTransfer());
    }
    // Goes remote when the size is unknown or when the browse session supports symlinks, so links
    // are resolved even for sized transfers.
    if ((nfo == null || ((getBrowseSession() != null) && getBrowseSession()
        .hasSymlinkSupport()))) {
      if (sLog.isTraceEnabled()) {
        sLog.trace("Getting file info for [" + pTransfer + "] "
            + "symlink support [" + getBrowseSession().hasSymlinkSupport()
            + "]");
      }
      try {
        /*
         * Without file info from the remote session, resolve the path and use
         * the resolved link.
         */
        FileInfo nfo2 = getFileInfo(pTransfer.getURI());
        if (nfo2 == null) {
          URI uri = getBrowseSession().tryResolve(pTransfer.getURI());
          if (sLog.isTraceEnabled())
            sLog.trace("Resolved uri path [" + uri.getPath() + "]");
          if (!pTransfer.getURI().equals(uri)) {
            pTransfer.setLinkUri(uri);
            if (nfo == null) {
              nfo = getFileInfo(uri);
            }
          }
        } else if (nfo == null) {
          nfo = nfo2;
        }
      } catch (Exception e) {
        // An InvalidRequestException keeps its own error. Any other failure becomes
        // GET_FILE_INFO_FAILED.
        if (e instanceof InvalidRequestException) {
          throw (InvalidRequestException) e;
        }
        throw new InvalidRequestException(TrapError.GET_FILE_INFO_FAILED,
            "Error retrieving file info for: " + pTransfer.getURI() + " (" + e
                + ").", e);
      }
    }
    if (nfo != null) {
      if (sLog.isDebugEnabled()) {
        sLog.debug("getFileInfo [" + pTransfer.getURI().getPath() + "] => "
            + nfo);
      }
    }
    return nfo;
  }

  /**
   * Will check read on open. Small files are prefetched with a conditionally
   * allocated small buffer; otherwise, or when the pool is exhausted, one byte
   * is read.
  * @throws InvalidRequestException
   */
  protected void checkReadAccess(final TxManager.ReceiverTx pReceiver) throws InvalidRequestException {
    if (sLog.isTraceEnabled()) {
      sLog.trace("checkReadAccess enabled: " + getProxySessionConfig().isCheckReadOnOpenEnabled());
    }
    // Checks only when enabled in the proxy-session config. Without a browse session the check is
    // skipped entirely.
    if (pReceiver != null && getProxySessionConfig().isCheckReadOnOpenEnabled()) {
      if (this.getBrowseSession() == null) {
        return;
      }
      DataBuffer buf = null;
      ReadJob<?> rJob = null;
      
      // The prefetch path applies only when read-ahead is on, the whole file fits in one chunk and
      // the size counts as a small buffer. Otherwise the one-byte read below is used.
      if (getProxySessionConfig().isSmallFilesReadAheadEnabled()
          && pReceiver.getTransfer().getSizeToTransfer() <= pReceiver
              .getTransfer().getChunkSize()
          && mTrapServices.getSystemBufferPool().getSmallBuffersPool()
              .isSmallBuffer(pReceiver.getTransfer().getSizeToTransfer())) {
        try {
          if (sLog.isDebugEnabled()) {
            sLog.debug("checkReadAccess small file");
          }
          // The small buffer is borrowed only if the pool's minimum-free rule allows it. A null or
          // a failure falls back to the one-byte read.
          buf = mTrapServices
              .getSystemBufferPool()
              .getSmallBuffersPool()
              .borrowBufferIfMinFree(
                  pReceiver.getTransfer().getSizeToTransfer());
        } catch (Exception e) {
          sLog.warn("Error conditionally allocating small buffer: " + e);
          if (sLog.isDebugEnabled()) {
            sLog.debug("Stack trace for conditional buffer allocation ", e);
          }
        }
      }

      if (buf != null) {
        // Block 0 at offset 0, which covers the whole small file.
        BaseReadJob<?> r = pReceiver.createReadJob(0, 0);

        if (sLog.isTraceEnabled()) {
          sLog.trace("checkReadAccess, prefetching small file with [" + r + "]");
        }
        // A part that is not a ReadJob is attached but not run here. rJob stays null, so the
        // one-byte read still takes place.
        if (r != null) {
          if (r instanceof ReadJob<?>)
            rJob = (ReadJob<?>) r;
          else
            pReceiver.addPart(r);
        }
      }

      // The read runs synchronously on the starter thread. On success, the prefetched part stays
      // attached to the receiver and no byte read is needed.
      if (rJob != null) {
        rJob.setDataBuffer(buf);
        pReceiver.addPart(rJob);
        rJob.run();
        if (rJob.hasCompleted()) {
          return;
        }
        final Throwable t = rJob.getError();
        // Only pool exhaustion of type POOL_EXHAUSTED_STOP_WAIT is tolerated; any other error or a
        // cancelled job fails the start.
        final boolean poolExhausted = t instanceof BufferPoolException
            && ((BufferPoolException) t).getHint() == BufferPoolException.Hint.POOL_EXHAUSTED_STOP_WAIT;
        if (!poolExhausted) {
          String err = "Check-read access for: [" + pReceiver.getTransfer()
              + "]";
          if (t != null) {
            err += " had error: [" + t.getMessage() + "]";
          } else {
            err += " job cancelled: [" + rJob + "]";
          }
          if (t instanceof TrapException) {
            
            // A TrapException keeps its own error hint; other errors become TRANSFER_INIT_ERROR.
            throw new InvalidRequestException(((TrapException) t).getErrorHint(), err, t);
          }
          throw new InvalidRequestException(TrapError.TRANSFER_INIT_ERROR, err,
              t);
        }
        // Detaches the failed prefetch job before the one-byte read takes over.
        pReceiver.removePart(rJob);
        if (sLog.isTraceEnabled()) {
          sLog.trace("Buffer pool was exhausted - will read one byte");
        }
      }
      if (sLog.isTraceEnabled()) {
        sLog.trace("checkReadAccess - read one byte");
      }
      try {
        this.getBrowseSession().tryRead(pReceiver.getTransfer().getURI());
      } catch (BrowseException e) {
        final String err = "Check-read access for: [" + pReceiver.getTransfer()
            + "] had error: [" + e.getMessage() + "]";
        // Authentication failure maps to INVALID_LOGIN_PASSWORD, and BROWSE_OK is ignored. Any
        // other code fails with TRANSFER_INIT_ERROR.
        switch (e.getBrowseErrCode()) {
        case SESSION_AUTHENTICATION_FAILURE:
          throw new InvalidRequestException(TrapError.INVALID_LOGIN_PASSWORD,
              err);
        case BROWSE_OK:
          break;
        default:
          throw new InvalidRequestException(TrapError.TRANSFER_INIT_ERROR, err);
        }
      }
    }
  }
  

  /**
   * Rejects a transfer whose URI is already used by another transfer with an
   * overlapping section. When both are downloads, only a warning is logged.
   */
  protected void checkUriToAdd(final TrapTransfer pTransfer)
      throws InvalidRequestException {
    // The caller in startTransferImpl holds the mTransfers lock, so the map does not change during
    // this scan.
    Iterator<TxManager> it = mTransfers.values().iterator();

    while (it.hasNext()) {
      final TrapTransfer tr = it.next().getTransfer();
      final URI uri = tr.getURI();

      // compare against transfer to add
      if (pTransfer.getURI().equals(uri)
          && !pTransfer.getId().equals(tr.getId())
          && (pTransfer.getTransferSection() == null
              || tr.getTransferSection() == null
              || pTransfer.getTransferSection().equals(tr.getTransferSection()))) {

        InvalidRequestException ex = new InvalidRequestException(
            TrapError.TRANSFER_WITH_SAME_URI_EXISTS, "A Transfer with id: "
                + tr.getId() + " and direction: " + tr.getDirection()
                + " already exists for URI (" + tr.getURI() + ").");
        // Example: two downloads of the same URI only log a warning and scanning continues. Two
        // uploads, or an upload and a download, fail with TRANSFER_WITH_SAME_URI_EXISTS.
        if (pTransfer.getDirection().equals(tr.getDirection())) {
          if (TransferDirection.UPLOAD.equals(tr.getDirection())) {
            throw ex;
          } else {
            sLog.warn(ex.getTrapIssue() + ": " + ex.getMessage());
            continue;
          }
        }
        throw ex;
      }
    }// end while loop
  }

  private void reportMemory() {
    // Limited to one report per second across all sessions, and only when info logging is on.
    if (sLog.isInfoEnabled()
        && System.currentTimeMillis() - sLastMemoryReport > 1000) {
      sLastMemoryReport = System.currentTimeMillis();
      final String r = BufferPool.ReportHelper
          .getPoolDiagnostic(mTrapServices
              .getSystemBufferPool());

      if (r != null) {
        sLog.info(r);
      }
    }
  }

  /**
   * Prepares the upload configuration. Any failure is thrown as an
   * InvalidRequestException.
   */
  @Override
  public void getUploadConfig(final TrapTransfer pTransfer,
      final TxListener pListener) throws InvalidRequestException {
    // Catches every Throwable, including runtime errors, and reports it as SESSION_INIT_FAILURE
    // with the cause attached.
    try {
      prepareUpload(pTransfer);
    } catch (final Throwable t) {
      final String error = "Failed to configure upload to [" + pTransfer
          + "], error: " + (t.getMessage() == null ? "" : t.getMessage());
      sLog.error(error);
      if (sLog.isDebugEnabled()) {
        sLog.debug("Stack trace for: " + error, t);
      }
      throw new InvalidRequestException(TrapError.SESSION_INIT_FAILURE, error,
          t);
    }
  }

  /**
   * Transfers are scheduled for async start. In certain cases, the session
   * may immediately throw an InvalidRequestException. In that case, the error
   * is reported in the method call. In other cases, the notification is
   * accomplished via the listener.
   */
  @Override
  public void startTransfer(final TrapTransfer pTransfer,
      final TxListener pListener) throws InvalidRequestException {

    // A null transfer is a caller error and is thrown as IllegalArgumentException, not as a
    // request error.
    if (pTransfer == null) {
      throw new IllegalArgumentException("Null transfer not allowed.");
    }
    
    // Metadata needs connector support and must avoid the reserved timestamp keys. Both checks
    // fail before any starting entry is recorded.
    if (pTransfer.getMetadata() != null) {
      if (!getRemoteSession().supportMetadata())
        throw new InvalidRequestException(TrapError.TRANSFER_INIT_ERROR,
            "Custom metadata not supported with ["+ getSessionName()+"].");
      else if (StorageMetaData.hasReservedKey(pTransfer.getMetadata())) {
          throw new InvalidRequestException(TrapError.TRANSFER_INIT_ERROR,
          "metadata must not use any of the reserved key: "+
            Arrays.toString(StorageMetaData.StdTimeStamps.keys()));
      }
    }
    /*
     * Check that transfer is not already being attempted to start.
     */
    synchronized (mStartingTransfers) {
      
      // A second start with the same id is refused while the first attempt still has a starting
      // entry. That entry is removed at the end of startTransferImpl or resumeStartTransferImpl.
      if (mStartingTransfers.get(pTransfer.getId()) != null) {
        throw new InvalidRequestException(TrapError.TRANSFER_ALREADY_EXIST,
            "Found already starting transfer with id: " + pTransfer.getId());
      } else
        mStartingTransfers.put(pTransfer.getId(), new StartingTransfer(pTransfer
            .getId()));
    }
    final TransferSessionConfig config = getSessionConfig(pListener);
    if (sLog.isDebugEnabled()) {
      sLog.debug("startTransfer [" + pTransfer + "} while on-going ["
          + mTransfers.size() + "] transfers" + "], with config [" + config
          + "], session [" + this.getRemoteSession() + "], connected ["
          + isConnected() + "]");
      reportMemory();
      sLog.debug("StartTransfer called, current thread ["
          + Thread.currentThread().getId() + "]");
      if (sLog.isTraceEnabled()) {
        sLog.trace("Existing transfers: ");
        String[] keys = mTransfers.keySet().toArray(new String[0]);
        for (String k : keys) {
          sLog.trace(k);
        }
      }
    }
    // The listener's chunk size and early-ack setting are copied onto the transfer before
    // starting, so the strategies built later see them.
    pTransfer.setChunkSize(config.getChunkSize());
    pTransfer.setEarlyUploadAck(config.isEarlyUploadAck());
    if (sLog.isInfoEnabled()) {
      sLog.info("starting transfer [" + pTransfer
          + "]"
          + ((getBrowseSession() != null && getBrowseSession()
              .hasSymlinkSupport()) ? ", link [supported]" : ""));
    }
    // Non-first sections go to the ResumablesExecutor only when resumable uploads are enabled. All
    // other starts use the thread-pool starter.
    if (pTransfer.getTransferSection() != null
        && !pTransfer.getTransferSection().isFirst()
        && UploadStarter.RESUMABLE_ENABLED) {
      mSectionStarter.submit(new TransferStarter(pTransfer, pListener));
    } else {
      mTransferStarter.submit(new TransferStarter(pTransfer, pListener));
    }
  }

  /**
   * STARTING_REQUESTED is set by startTransfer, STARTING by startTransferImpl, and CANCELLED by
   * cancelTransfer.
   */
  enum StartingState {
    STARTING_REQUESTED,
    STARTING,
    CANCELLED
  }

  /**
   * Its state is read and changed inside synchronized blocks on mStartingTransfers.
   */
  class StartingTransfer {
    private final String mId;
    private StartingState mStartingState;

    StartingTransfer(final String pId) {
      mId = pId;
      mStartingState = StartingState.STARTING_REQUESTED;
    }

    String getId() {
      return mId;
    }

    void setStartingState(final StartingState pState) {
      if (pState == null)
        throw new IllegalArgumentException("Null state not allowed.");
      mStartingState = pState;
    }

    StartingState getStartingState() {
      return mStartingState;
    }
  }

  /**
   * Runs a start attempt off the caller's thread and offers a resume when the start reports a
   * ResumableStartException.
   */
  class TransferStarter implements Runnable, ResumableRunnable {

    private final TrapTransfer mTransfer;
    private final TxListener   mListener;
    /**
     * Measures how long the start waited for a throttle slot; the time is logged at debug level.
     */
    private final Chrono       mChrono = new Chrono();

    /**
     * Set while a resumable start is waiting for runResume; null otherwise.
     */
    ResumableStartException mResumableStartException;

    TransferStarter(final TrapTransfer pTransfer, final TxListener pListener) {
      mTransfer = pTransfer;
      mListener = pListener;
    }

    @Override
    public void run() {

      // Throttles only with a positive limit. It waits in 2 ms slices on the mTransfers monitor,
      // which releases the lock and lets notifyAll in cancel, finish and disconnect wake it early.
      if (mMaxTransfers > 0) {
        synchronized (mTransfers) {
          while (transferMustWait(mTransfer, mListener)) {
            try {
              mTransfers.wait(2L);
            } catch (InterruptedException e) {}
          }
          if (sLog.isDebugEnabled()) {
            sLog.debug("Starting transfer after ["
                + mChrono.elapsedMillis() + "] for [" + mTransfer + "]");
          }
        }
      }
      // A ResumableStartException is kept for runResume and rethrown as a ResumableException
      // carrying this runnable.
      try {
        startTransferImpl(mTransfer, mListener);
      } catch (final ResumableStartException t) {
        mResumableStartException = t;
        throw new ResumableException(this, t.getMessage(), t);
      } catch (final Throwable t) {
        // A ResumableException from deeper code passes through unchanged. Anything else is only
        // logged, and this catch does not notify the listener.
        if (t instanceof ResumableException)
          throw (ResumableException) t;
        sLog.error("Error when starting transfer [" + mTransfer + "]: "
            + t);
        if (sLog.isDebugEnabled()) {
          sLog.error("Stack trace for error starting transfer ["
              + mTransfer + "]: " + t, t);
        }
      }
    }

    @Override
    public long getRunResumeDelay(TimeUnit pUnit) {
      // Reads the stored exception, which is non-null only between a resumable failure and the
      // next runResume.
      return mResumableStartException.mEx.getResumable().getRunResumeDelay(
          pUnit);
    }

    @Override
    public boolean needRunResume() {

      return mResumableStartException != null;
    }

    /**
     * Clears the stored exception before resuming, so a successful resume leaves needRunResume
     * false. A new resumable failure stores it again.
     */
    @Override
    public void runResume() {
      try {
        final ResumableStartException ex = mResumableStartException;

        mResumableStartException = null;
        resumeStartTransferImpl(mTransfer, mListener, ex.mTxManager);
      } catch (final ResumableStartException t) {
        mResumableStartException = t;
        throw new ResumableException(this, t.getMessage(), t);
      } catch (final Throwable t) {
        if (t instanceof ResumableException)
          throw (ResumableException) t;
        sLog.error("Error when resuming starting transfer [" + mTransfer
            + "]: " + t);
        if (sLog.isDebugEnabled()) {
          sLog.error("Stack trace for error resuming starting transfer ["
              + mTransfer + "]: " + t, t);
        }
      }
    }
  }

  /**
   * Counts by listener identity, matching the disconnect path.
   */
  private int getTransferCount(final TxListener pListener) {
    int result = 0;
    Iterator<TxManager> it = mTransfers.values().iterator();

    while (it.hasNext()) {
      TxManager tm = it.next();
      if (tm.getTxListener() == pListener)
        ++result;
    }
    return result;
  }

  private boolean hasPendingTransfer() {

    // Works on a snapshot so managers changing state do not disturb the scan.
    TxManager[] tms = mTransfers.values().toArray(new TxManager[0]);

    for (TxManager tm : tms) {
      if (tm.isPending()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Called while holding the mTransfers lock.
   * 
   * @param pTransfer
   * @param pListener
   * @return true if the transfer must wait before starting
   */
  private boolean transferMustWait(final TrapTransfer pTransfer,
      final TxListener pListener) {

    // Example with a limit of 4: a listener already owning 4 transfers waits. With 3 session
    // transfers and none pending, the start goes ahead; with 4 transfers, or any pending one, it
    // waits.
    if (mMaxTransfers <= 0) {
      return false;
    }
    if (getTransferCount(pListener) >= mMaxTransfers) {
      return true;
    }
    if (mTransfers.size() < mMaxTransfers && !hasPendingTransfer()) {
      return false;
    }
    return true;
  }

  /**
   * Creates the transfer manager, puts it in the local list and starts it,
   * then notifies the listener of the result.
   * 
   * @throws ResumableStartException
   * 
   */
  protected void startTransferImpl(final TrapTransfer pTransfer,
      final TxListener pListener) throws ResumableStartException {

    // When disconnected the start just returns. The listener is not notified and the starting
    // entry is left in place.
    if (!isConnected()) {
      sLog.warn("Disconnected - session: " + mRemoteSession);
      sLog.warn("Disconnected - not starting transfer: " + pTransfer);
      return;
    }
    final TransferSessionConfig config = getSessionConfig(pListener);

    // Tags log lines on this thread with the session id until the finally block removes it.
    MDC.put("sessionid", config.getNormalizedSessionUuid());
    try {
      TxManager tx = null;
      InvalidRequestException startErr = null;
      StartingState startState = null;

      /*
       * Check for in-progress request cancel.
       */
      synchronized (mStartingTransfers) {
        StartingTransfer tr = mStartingTransfers.get(pTransfer.getId());
        if (tr == null) {
          sLog.warn("StartTransferImpl called but no StartingTransfer found for id: "
              + pTransfer.getId());
        } else {
          // A cancel that arrived before this point is kept. Otherwise the entry moves to STARTING
          // and the local state is cleared, so it is read again at the end.
          startState = tr.getStartingState();
          if (startState != StartingState.CANCELLED) {
            tr.setStartingState(StartingState.STARTING);
            startState = null;
          }
        }
      }
      if (startState != StartingState.CANCELLED) {

        // The label lets a matching duplicate leave the synchronized block with no manager
        // created.
        creating:
        synchronized (mTransfers) {
          try {
            final TxManager old = mTransfers.get(pTransfer.getId());

            if (old != null) {
              final InvalidRequestException ex = new InvalidRequestException(
                  TrapError.TRANSFER_ALREADY_EXIST,
                  "Found existing transfer: " + old.getTransfer());
              final TrapTransfer tr = old.getTransfer();
  
              // A duplicate that matches the existing transfer goes to the error policy, which may
              // reject it. If not rejected, nothing new is created: the starting entry is removed
              // below and the listener is told the start succeeded. A duplicate that differs fails
              // the start with TRANSFER_ALREADY_EXIST.
              if (tr.similarTransfer(pTransfer)) {
                // The error policy may throw, which turns into startErr. If it does not throw, tx
                // stays null and the listener is told the start succeeded.
                config.getErrorPolicy().maybeReject(ex);
                break creating;
              } else {
                throw ex;
              }
            }
            // Runs under the same lock as the put below, so two starts cannot both pass the URI
            // check.
            checkUriToAdd(pTransfer);
            switch (pTransfer.getDirection()) {
              case UPLOAD : {
                // The listener must be a TxListener.Writing. Any other type raises
                // ClassCastException, which the Throwable catch turns into TRANSFER_INIT_ERROR.
                tx = createSenderTx(pTransfer, (TxListener.Writing) pListener);
                mTransfers.put(pTransfer.getId(), tx);
                /**
                 * We currently do not allow issuing a transfer request on top of
                 * one already in progress.
                 */
                break;
              }
              case DOWNLOAD : {
                // A download cannot start without file info. The info is set on the transfer
                // before its receiver and strategy are built.
                final FileInfo nfo = getFileInfo(pTransfer);
                  if (nfo == null) {
                    throw new InvalidRequestException(TrapError.GET_FILE_INFO_FAILED,
                        "Failed to retrieve file info for: " + pTransfer.getURI());
                  }
                pTransfer.setFileInfo(nfo);
                tx = createReceiverTx(pTransfer, (TxListener.Reading) pListener);
                mTransfers.put(pTransfer.getId(), tx);
                /**
                 * We currently do not allow issuing a transfer request on top of
                 * one already in progress.
                 */
                break;
              }
              default :
                throw new IllegalArgumentException("Illegal direction: " + pTransfer.getDirection());
            }
          } catch (final InvalidRequestException e) {
            startErr = e;
          } catch (final Throwable t) {
            sLog.error("Error creating transfer: " + t, t);
            startErr = new InvalidRequestException(
                TrapError.TRANSFER_INIT_ERROR, "Error creating transfer: " + t);
          }
        }
        if (tx != null && startErr == null) {
          switch (pTransfer.getDirection()) {  
          case UPLOAD:
            // Small uploads skip start checks unless small-file upload checking is enabled.
            if (!getProxySessionConfig().isSmallFilesUploadCheckingEnabled() 
                && mTrapServices.getSystemBufferPool().getSmallBuffersPool().isSmallBuffer(pTransfer.getSizeToTransfer()) ) {
              pTransfer.setUploadStartChecksEnabled(false);  
            }
            pTransfer.setDeleteBeforeUploadEnabled(
                getProxySessionConfig().isDeleteBeforeUploadEnabled());
            break;
          case DOWNLOAD:
            try {
              // Runs outside the mTransfers lock because it may read remote data. On failure the
              // manager is removed and cancelled before the error is reported.
              checkReadAccess((TxManager.ReceiverTx) tx);
              if (sLog.isDebugEnabled()) {
                sLog.debug("checkReadAccess returned.");
              }
            } catch (final InvalidRequestException e) {
              startErr = e;
              mTransfers.remove(pTransfer.getId());
              tx.cancel();
            }
            break;
          default:
            break;
          }
        }
        if (tx != null && startErr == null) {
          try {
            // A zero-byte upload also creates an empty remote object through the browse session,
            // with the transfer's timestamps and metadata.
            tx.start();
            //  create empty file
            if (pTransfer.getDirection() == TransferDirection.UPLOAD
                && pTransfer.getSizeToTransfer() == 0){
              
              try {
                getBrowseSession().getBrowseSession().remoteCreate(
                    pTransfer.getURI()
                    , new ByteBufferDataBuffer(new byte[0])
                    , pTransfer.getTimeStamps()
                    , pTransfer.getMetadata());
              } catch (final BrowseException bre) {
                throw new InvalidRequestException(TrapError.TRANSFER_INIT_ERROR, "Could not create empty file.", bre);
              }
            }
          } catch (final InvalidRequestException e) {
            // A start that must be retried later becomes a ResumableStartException carrying the
            // manager. The starting entry stays, and the listener is not notified yet.
            if (e.getCause() instanceof ResumableException) {
              throw new ResumableStartException((ResumableException) e
                  .getCause(), tx);
            }
            startErr = e;
          }
        }
        // Removing the entry here ends the duplicate-id guard in startTransfer and reads the final
        // state, so a cancel that arrived during creation is seen.
        synchronized (mStartingTransfers) {
          final StartingTransfer tr = mStartingTransfers
              .remove(pTransfer.getId());
          if (tr != null) {
            startState = tr.getStartingState();
          }
        }
        if (startState == null) {
          sLog.warn("StartTransferImpl called but no StartingTransfer found for transfer id: "
              + pTransfer.getId());
        }
      }
      // A start cancelled meanwhile cancels any created manager and reports
      // TRANSFER_ALREADY_REMOVED instead of success.
      if (startState == StartingState.CANCELLED) {
        cancelTransfer(pTransfer.getId());
        mStartingTransfers.remove(pTransfer.getId());
        startErr = new InvalidRequestException(
            TrapError.TRANSFER_ALREADY_REMOVED,
            "The transfer with id: " + pTransfer.getId()
                + " was already cancelled.");
      }
      // notify the listener of the start result
      notifyTransferStarted(pListener, pTransfer, startErr);
    } finally {
      MDC.remove("sessionid");
    }
  }

  /**
   * Called from TransferStarter.runResume, which will be called by the
   * ResumablesExecutor at the appropriate delay. The actual resumption may be
   * delayed again.
   * 
   * @param pTransfer
   * @param pListener
   * @param tx
   * @throws ResumableStartException
   */
  protected void resumeStartTransferImpl(final TrapTransfer pTransfer,
      final TxListener pListener, final TxManager tx)
      throws ResumableStartException {
    if (!isConnected()) {
      sLog.warn("Disconnected - session: " + mRemoteSession);
      sLog.warn("Disconnected - not starting transfer: " + pTransfer);
      return;
    }
    final TransferSessionConfig config = getSessionConfig(pListener);

    MDC.put("sessionid", config.getNormalizedSessionUuid());
    try {
      InvalidRequestException startErr = null;
      StartingState startState = null;

      /*
       * Check for in-progress request cancel.
       */
      synchronized (mStartingTransfers) {
        // Only logs a missing entry; cancellation is read after the resume instead.
        StartingTransfer tr = mStartingTransfers.get(pTransfer.getId());
        if (tr == null) {
          sLog.warn("StartTransferImpl called but no StartingTransfer found for id ["
              + pTransfer.getId() + "]");
        }
      }
      if (startState != StartingState.CANCELLED) {
        try {
          // Continues the start on the manager created by startTransferImpl, so no new manager is
          // built.
          tx.resumeStart();
          //  create empty file
          if (pTransfer.getDirection() == TransferDirection.UPLOAD
              && pTransfer.getSizeToTransfer() == 0){
            
            try {
              getBrowseSession().getBrowseSession().remoteCreate(
                  pTransfer.getURI()
                  , new ByteBufferDataBuffer(new byte[0])
                  , pTransfer.getTimeStamps()
                  , pTransfer.getMetadata());
            } catch (final BrowseException bre) {
              throw new InvalidRequestException(TrapError.TRANSFER_INIT_ERROR, "Could not create empty file.", bre);
            }
          }
        } catch (final InvalidRequestException e) {
          if (e.getCause() instanceof ResumableException) {
            throw new ResumableStartException((ResumableException) e.getCause(), tx);
          }
          startErr = e;
        }
        // Removes the starting entry only once the resume has succeeded or failed without a
        // further delay.
        synchronized (mStartingTransfers) {
          final StartingTransfer tr = mStartingTransfers.remove(pTransfer.getId());
          if (tr != null) {
            startState = tr.getStartingState();
          }
        }
        if (startState == null) {
          sLog.warn("resumeStartTransferImpl called but no StartingTransfer found for transfer id: "
              + pTransfer.getId());
        }
      }
      if (startState == StartingState.CANCELLED) {
        cancelTransfer(pTransfer.getId());
        mStartingTransfers.remove(pTransfer.getId());
        startErr = new InvalidRequestException(
            TrapError.TRANSFER_ALREADY_REMOVED,
            "The transfer with id: " + pTransfer.getId()
                + " was already cancelled.");
      }
      notifyTransferStarted(pListener, pTransfer, startErr);
    } finally {
      MDC.remove("sessionid");
    }
  }

  @InterfaceAudience.LimitedPrivate("plugin")
  protected void notifyTransferStarted(final TxListener pListener,
      final TrapTransfer pTransfer, InvalidRequestException pStartErr) {
    // Hook open to plugins; a null pStartErr means success.
    pListener.transferStarted(pTransfer, pStartErr);
  }

  /**
   * Marks a starting transfer as cancelled, then removes the transfer from
   * the locally managed transfers and cancels it.
   */
  @Override
  public boolean cancelTransfer(final String pId) {

    if (sLog.isInfoEnabled()) {
      sLog.info("cancelTransfer - Id: " + pId);
    }
    // Marking CANCELLED first lets a start still in progress see the cancel when it finishes, even
    // though no manager exists yet.
    synchronized (mStartingTransfers) {
      final StartingTransfer tr = mStartingTransfers.get(pId);
      if (tr != null) {
        tr.setStartingState(StartingState.CANCELLED);
      }
    }
    final TxManager old;
    
    // Removal and notifyAll run under the same lock that throttled starters wait on, which frees
    // their slot.
    synchronized (mTransfers) {
      old = mTransfers.remove(pId);
      mTransfers.notifyAll();
    }
    // Returns false when only a starting entry existed; that start reports the cancel itself.
    if (old == null) {
      sLog.warn("Cancel - No transfer found with id: " + pId);
      return false;
    }
    // Cancels outside the lock, as disconnect does.
    old.cancel();
    return true;
  }

  /**
   * A transfer not in the managed transfers counts as cancelled.
   * 
   * @see solrafen.transfer.proxy.session.ProxySession#isTransferCanceled(java.lang.String)
   */
  @Override
  public boolean isTransferCanceled(final String pId) {

    synchronized (mTransfers) {
      final TxManager tx = mTransfers.get(pId);

      // An unknown id counts as cancelled.
      return tx == null ? true : tx.isCancelled();
    }
  }

  TxManager.SenderTx getWriteManager(final String pId) throws InvalidRequestException {

    TxManager tm = null;

    // Only the lookup is locked; the type checks run on the returned manager.
    synchronized (mTransfers) {
      tm = mTransfers.get(pId);
    }
    if (tm == null) {
      throw new InvalidRequestException(TrapError.TRANSFER_NOT_EXIST,
          "No write transfer found with id: " + pId);
    }
    // An existing download id fails with MISMATCH_TRANSFER_TYPE rather than TRANSFER_NOT_EXIST.
    if (!(tm instanceof TxManager.SenderTx)) {
      throw new InvalidRequestException(TrapError.MISMATCH_TRANSFER_TYPE, "Transfer with id: "
          + pId + " not scheduled for writing.");
    }
    return (TxManager.SenderTx) tm;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void write(final String pId, final long pBlock, final DataBuffer pBuffer)
      throws InvalidRequestException {
    final TxManager.SenderTx tx = getWriteManager(pId);
    // The transfer maps the client block number to the destination offset.
    final long destOffset = tx.getTransfer().getOffset(pBlock);

    if (sLog.isTraceEnabled()) {
      sLog.trace("write - Id [" + pId + "], block [" + pBlock
          + "], at-offset [" + destOffset + "]" + ", buffer [" + pBuffer
          + "]");
    }
    tx.startWriteJob(pBlock, pBuffer, destOffset);
  }

  TxManager.ReceiverTx getReadManager(final String pId) throws InvalidRequestException {

    TxManager tm = null;

    synchronized (mTransfers) {
      tm = mTransfers.get(pId);
    }
    if (tm == null) {
      throw new InvalidRequestException(TrapError.TRANSFER_NOT_EXIST,
          "No read transfer found with id: " + pId);
    }
    if (!(tm instanceof TxManager.ReceiverTx)) {
      throw new InvalidRequestException(TrapError.MISMATCH_TRANSFER_TYPE, "Transfer with id: "
          + pId + "not scheduled for reading.");
    }
    return (TxManager.ReceiverTx) tm;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void releaseData(final String pId, final long pSrcBlock)
      throws InvalidRequestException {
    if (sLog.isTraceEnabled()) {
      sLog.trace("releaseData - Id: " + pId + ", block: " + pSrcBlock);
    }
    TxManager.ReceiverTx tm = null;
    try {
      // A missing transfer is only warned about, so releasing after a transfer has finished is
      // tolerated. A type mismatch is still thrown.
      tm = getReadManager(pId);
    } catch (final InvalidRequestException e) {
      if (e.getTrapIssue() == TrapError.TRANSFER_NOT_EXIST) {
        sLog.warn(e + " was found for releaseData, block: " + pSrcBlock);
      } else {
        throw e;
      }
    }
    if (tm == null) {
      return;
    }
    final long srcOffset = tm.getTransfer().getOffset(pSrcBlock);
    
    try {
      // Release failures go to the listener's error policy, which decides whether to throw
      // DATA_BUFFER_RELEASE_FAILURE.
      tm.finishedWith(pSrcBlock, srcOffset);
    } catch (final Exception e) {
      final TransferSessionConfig config = getSessionConfig(tm.getTxListener());
      config.getErrorPolicy()
          .maybeReject(new InvalidRequestException(TrapError.DATA_BUFFER_RELEASE_FAILURE,
              "Failed to release data buffer for transfer with id: " + pId + ", src-block: " + pSrcBlock, e));
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void read(final String pId, final long pSrcBlock)
      throws InvalidRequestException {
    if (sLog.isTraceEnabled()) {
      sLog.trace("read - Id: " + pId + ", block: " + pSrcBlock);
    }

    final TxManager.ReceiverTx tx = getReadManager(pId);
    // The source offset comes from the transfer's block mapping, as in write.
    final long srcOffset = tx.getTransfer().getOffset(pSrcBlock);
    tx.startReadJob(pSrcBlock, srcOffset);
  }

  
  /**
   * {@inheritDoc}
   */
  @Override
  public TrapTransfer finishTransfer(final String pId)
      throws InvalidRequestException {
    if (sLog.isInfoEnabled()) {
      sLog.info("finishTransfer - Id: " + pId);
    }
    TxManager tm = null;
    synchronized (mTransfers) {
      // Does not remove the manager. transferFinished(String) removes it later.
      tm = mTransfers.get(pId);
    }

    if (tm == null) {
      // the transfer may already have been removed
      sLog.warn("finishTransfer: " + TrapError.TRANSFER_ALREADY_REMOVED
          + " No transfer found with id: " + pId);
      // Returns null when the id is gone, for example after a cancel.
      return null;
    }
    final TrapTransfer result = tm.finish();
    return result;
  }

  /**
   * Override to provide additional close context to service.
   */
  protected void transferFinished(final TrapTransfer pTransfer) {}

  @Override
  public TrapTransfer transferFinished(final String pId) {

    if (sLog.isDebugEnabled()) {
      sLog.debug("transferFinished - Id: " + pId);
    }
    TxManager tm = null;

    synchronized (mTransfers) {
      // Removing the manager and notifying waiters frees a throttle slot for waiting starters.
      tm = mTransfers.remove(pId);
      mTransfers.notifyAll();
    }
    TrapTransfer result = null;

    if (tm != null) {
      result = tm.getTransfer();
      // The subclass hook runs before the manager is destroyed.
      transferFinished(result);
      tm.destroy();
    }
    
    reportMemory();
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public AsyncBrowseSession createBrowseSession() {
    
    // Each call wraps a new connector browse session with the connector's browse executor and
    // retry handler. Returns null without a connector.
    if (mRemoteSession == null)
      return null;
    else
    return new AsyncBrowseSession(
        mRemoteSession.createBrowseSession(),
      mRemoteSession.getOrCreateBrowseExecutor(),
      mRemoteSession.getJobRetryHandler());
  }
  
  
  /**
   * {@inheritDoc}
   */
  @Override
  public AsyncBrowseSession getBrowseSession() {
    
    // Caches the first session created; later calls return the cached one.
    if (mBrowseSession == null) {
      mBrowseSession = createBrowseSession();
    }
    return mBrowseSession;
  }

  /**
   * An upload transfer together with its gathering upload configuration.
   */
  protected static class ConfiguredUpload {

    private final TrapTransfer   mTransfer;
    private final GatheringUpload      mGatheringUpload;

    protected ConfiguredUpload(final TrapTransfer pTransfer, final GatheringUpload pGatheringUpload) {
      mTransfer = pTransfer;
      mGatheringUpload = pGatheringUpload;
    }

    public TrapTransfer getTransfer() {
      return mTransfer;
    }

    public GatheringUpload getGatheringUpload() {
      return mGatheringUpload;
    }

  }

  /**
   * Parses credentials from the session key's URI into a UserInfo.
   */
  protected static class UserNfo {

    private final UserInfo mUserInfo;

    public UserNfo(final SessionKey pKey) throws InvalidRequestException {
      // Passes false for pAllowNoUsrPassws.
      this(pKey, false);
    }

    public UserNfo(final SessionKey pKey, final boolean pAllowNoUsrPassws)
        throws InvalidRequestException {
      try {
          mUserInfo = new UserInfo(pKey.getURI(), pAllowNoUsrPassws);
      } catch (final IllegalArgumentException e) {
        throw new InvalidRequestException(
            TrapError.INVALID_LOGIN_PASSWORD, e
                .getMessage());
      }
    }

    public String getAccessId() {
      return mUserInfo.getAccessId();
    }

    public String getSecretKey() {
      return mUserInfo.getSecretKey();
    }
  }

  /**
   * Checked carrier for a delayed start. runResume uses mTxManager to resume, and
   * getRunResumeDelay reads the delay from mEx.
   */
  protected static class ResumableStartException extends Exception {

    private final TxManager mTxManager;
    private final ResumableException  mEx;

    ResumableStartException(final ResumableException pEx, final TxManager pTxManager) {

      super(pEx.getMessage(), pEx);

      mTxManager = pTxManager;
      mEx = pEx;
    }
  }
}
