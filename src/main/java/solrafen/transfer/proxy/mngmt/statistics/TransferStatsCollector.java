/*
 * Aggregates proxy runtime statistics and produces a TransferStatsReport on each poll. Session and
 * byte events are routed by transfer direction to one of two TxStats instances, and non-transfer
 * sessions go to a gauge. getReport also reads JVM load and thread count, global HTTP counts and,
 * when a native-capable buffer pool was set, pool statistics. It keeps the previous poll's pool
 * utilization and time so it can report the growth rate between consecutive polls.
 */
package solrafen.transfer.proxy.mngmt.statistics;

import solrafen.frameworks.httpclient.HttpGlobalStatistics;
import solrafen.frameworks.io.pool.BufferPoolWNative;
import solrafen.frameworks.io.pool.NativePoolStatistics;
import solrafen.frameworks.io.pool.SystemBufferPool;
import solrafen.frameworks.stats.TideGauge;
import solrafen.frameworks.transfer.TransferDirection;
import solrafen.frameworks.util.clock.Clock;
import solrafen.transfer.proxy.session.SessionConfig;
import solrafen.transfer.proxy.session.TransferSessionConfig;
import solrafen.transfer.proxy.tx.TrapTransfer;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadMXBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransferStatsCollector{
    private static final Logger sLog = LoggerFactory.getLogger(TransferStatsCollector.class);

    /**
     * Supplies the system load average for each report.
     */
    private final OperatingSystemMXBean mSystemBean = ManagementFactory.getOperatingSystemMXBean();
    private final ThreadMXBean mThreadBean = ManagementFactory.getThreadMXBean();

    /**
     * Counts sessions whose config is not a TransferSessionConfig; startSession increments it and
     * finishSession decrements it, so the two calls must be paired.
     */
    private final TideGauge mBrowseSessions = new TideGauge();

    private final TxStats mUploadStats;
    private final TxStats mDownloadStats;
    /**
     * Stays null unless a BufferPoolWNative was set; while null, getReport leaves the pool and
     * shared-memory parts of the report null.
     */
    private BufferPoolWNative mSystemBufferPool;

    /**
     * Wall-clock time of the previous pool poll; a value of 0 means no poll has happened yet.
     */
    private long mBufferUtilizationTs;

    /**
     * Utilization readings from the previous poll, used as the baseline for the next growth rate.
     */
    private long mMainPoolUtilization;

    private long mSecondPoolUtilization;

    public TransferStatsCollector()
    {
        this(null);
    }

    public TransferStatsCollector(Clock pClock)
    {
        mUploadStats = new TxStats(TransferDirection.UPLOAD, pClock);
        mDownloadStats = new TxStats(TransferDirection.DOWNLOAD,pClock);

        sLog.info("Initialized Transfer stats collector.");
    }

    public void setSystemBufferPool(SystemBufferPool pSystemBufferPool)
    {
        // Any other pool type is ignored and does not clear a pool set earlier.
        if (pSystemBufferPool instanceof BufferPoolWNative) {
            mSystemBufferPool = (BufferPoolWNative) pSystemBufferPool;
        }
    }

    private void illegal(TransferDirection pDirection){
        throw new IllegalArgumentException("Unknown transfer direction: " + pDirection);
    }

    /**
     * Java's enum switch throws NullPointerException for a null direction, and any constant other
     * than UPLOAD and DOWNLOAD reaches illegal. The trailing return is unreachable but needed
     * because illegal is declared void.
     */
    private TxStats getTxStats(TransferDirection pDirection)
    {
        switch(pDirection){
            case UPLOAD:
                return mUploadStats;
            case DOWNLOAD:
                return mDownloadStats;
        }
        illegal(pDirection);
        return null;
    }
    
    /**
     * Transfer sessions go to the TxStats for their direction, and every other config counts as a
     * browse session.
     */
    public void startSession(SessionConfig pConfig)
    {
        if( pConfig instanceof TransferSessionConfig){
            final TransferSessionConfig cfg = (TransferSessionConfig)pConfig;
            getTxStats(cfg.getTransferDirection()).startSession(cfg);
        }else{
            mBrowseSessions.increment();
        }
    }

    public void finishSession(SessionConfig pConfig)
    {
        if( pConfig instanceof TransferSessionConfig){
            final TransferSessionConfig cfg = (TransferSessionConfig)pConfig;
            getTxStats(cfg.getTransferDirection()).finishSession(cfg);
        }else{
            mBrowseSessions.decrement();
        }
    }

    public void bytesTransferStart(TrapTransfer pTransfer, long pByteToTransfer)
    {
        getTxStats(pTransfer.getDirection()).bytesTransferStart(pByteToTransfer);
    }

    public void bytesTransferFinish(TrapTransfer pTransfer,long pByteToTransfer, long pTransferredBytes
                                   ,long pCreationTime, long pStartTime, long pEndTime)
    {
        getTxStats(pTransfer.getDirection()).bytesTransferFinish(pByteToTransfer, pTransferredBytes,
                                                                   pCreationTime, pStartTime, pEndTime);

    }

    /**
     * Unlike start and finish, browse sessions record nothing here.
     */
    public void recordSessionActivity(SessionConfig pConfig)
    {
        if( pConfig instanceof TransferSessionConfig){
            final TransferSessionConfig cfg = (TransferSessionConfig)pConfig;
            getTxStats(cfg.getTransferDirection()).recordSessionActivity(cfg);
        }
    }

    public TransferStatsReport getReport(long pPollPeriod)
    {
        BufferPoolWNative.ExhaustedPoolsStatistics poolsStats = null;
        SharedMemoryStatistics sharedMemStats = null;
        if(mSystemBufferPool != null){
            try{
                // A failure here is swallowed, so the report is built with null exhausted-pool
                // statistics.
                poolsStats = mSystemBufferPool.getExhaustedPoolsStatistics();
            }catch(Exception ignore){
                // ignore
            } 
            NativePoolStatistics memStats = null;
            try{
                memStats = mSystemBufferPool.getStatistics();
            }catch(Throwable t){
                sLog.warn("Could not retrieve native pool statistics: " + t);
                if (sLog.isDebugEnabled()) {
                    sLog.debug("stack trace for: " + t, t);
                }

                // Unlike the exhausted-pool failure above, this returns no report at all, so
                // callers of getReport must handle null.
                return null;
            }
            // The code expects the pool array to contain at least two entries.
            final long mainPoolUtilization = memStats.getPools()[0].getBufferUtilization();
            final long secondPoolUtilization = memStats.getPools()[1].getBufferUtilization();
                    
            // utilization growth since the previous poll, averaged per millisecond
            double mainPoolAvgUtilization = mainPoolUtilization - mMainPoolUtilization;
            double secondPoolAvgUtilization = secondPoolUtilization - mSecondPoolUtilization;
            // The baseline is updated even on the first poll, so the second poll measures growth
            // from it.
            mMainPoolUtilization = mainPoolUtilization;
            mSecondPoolUtilization = secondPoolUtilization;

            final long newTs = System.currentTimeMillis();
            // On the first poll the stored time is 0, so deltaTs becomes 0 and both rates are
            // zeroed. Two polls within the same millisecond, or a clock that moved backwards, also
            // produce deltaTs <= 0.
            final long deltaTs = mBufferUtilizationTs <= 0 ? 0 : newTs - mBufferUtilizationTs;
            mBufferUtilizationTs = newTs;

            if(deltaTs <= 0){
                mainPoolAvgUtilization = 0;
                secondPoolAvgUtilization = 0;
            }else{
                // For example, if the value was 1000 at the previous poll and is 1500 at this one,
                // 250 ms later, the rate is 500 / 250 = 2.0 per ms.
                mainPoolAvgUtilization = mainPoolAvgUtilization / (double) deltaTs;
                secondPoolAvgUtilization = secondPoolAvgUtilization / (double) deltaTs;
            }
            
            sharedMemStats = new SharedMemoryStatistics(memStats,mainPoolAvgUtilization,
                    secondPoolAvgUtilization);
        }
        // One timestamp is shared by the report and both TxStats polls, so the upload and download
        // figures cover the same instant.
        final long ts = System.currentTimeMillis();
        final HttpGlobalStatistics.HttpConnStats http = HttpGlobalStatistics.getGlobalRequestCount();
        return new TransferStatsReport(ts, pPollPeriod,
                                       mSystemBean.getSystemLoadAverage(), mThreadBean.getThreadCount(),
                                       http.getAverageCount(), http.getMaxCount(),
                                       poolsStats,sharedMemStats, mBrowseSessions,
                                       mUploadStats.getPolledStats(ts, pPollPeriod),
                                       mDownloadStats.getPolledStats(ts, pPollPeriod));
    }
}
