/*
 * Holds one immutable snapshot of proxy transfer statistics taken at a poll: timestamp, poll
 * period, CPU load, thread count, HTTP request figures, buffer-pool exhaustion data, shared-memory
 * utilization, a browse-session gauge and one upload and one download
 * TxStats.PolledStatsByDirection. Every field is set once by the package-private constructor and
 * read back through getters. The public upload and download methods delegate to the two direction
 * objects. toString flattens the snapshot into one slash-separated log line, using emptyPools to
 * turn each pool's empty duration into a percentage of the poll period.
 */
package solrafen.transfer.proxy.mngmt.statistics;

import solrafen.frameworks.io.pool.BufferPoolWNative;
import solrafen.frameworks.stats.TideGauge;
import solrafen.frameworks.util.nativex.memory.ExhaustedPoolStats;

import java.util.Locale;

public class TransferStatsReport
     implements TransferStatsConstants
{
    /**
     * Placeholder report stamped with the current time at class initialization, with a poll period
     * of -1, zero numeric values and null for every object-valued statistic.
     */
    public final static TransferStatsReport NOT_STARTED = new TransferStatsReport();
    
    /**
     * Length of the window this snapshot covers; emptyPools divides by it and treats zero or a
     * negative value as having no window.
     */
    private final long mPollPeriod ;
    private final long mTs ;
    private final double mCpuLoad ; 
    private final int mThreadCount ;
    private final double mAvgHttpRequestCount ;
    private final long mMaxHttpRequestCount ;    
    
    private final BufferPoolWNative.ExhaustedPoolsStatistics mPoolsStats ;

    private final SharedMemoryStatistics    mSharedMemoryStatistics; 
    private final TideGauge                 mBrowseSessions ;
    private final TxStats.PolledStatsByDirection mUploadStats ;
    private final TxStats.PolledStatsByDirection mDownloadStats ;
    
    private TransferStatsReport() 
    { this(System.currentTimeMillis(), -1, 0d, 0, 0d, 0, null, null, null, null, null) ;     
    }
       
    TransferStatsReport(long pTs, 
                        long pPollPeriod, 
                        double pCpuLoad, 
                        int pThreadCount, 
                        double pAvgHttpRequestCount,
                        long pMaxHttpRequestCount,                     
                        BufferPoolWNative.ExhaustedPoolsStatistics pPoolsStats, 
                        SharedMemoryStatistics pSharedMemoryStatistics, 
                        TideGauge pBrowseSessions, 
                        TxStats.PolledStatsByDirection pUploadStats, 
                        TxStats.PolledStatsByDirection pDownloadStats)
    {        
        mTs = pTs ;
        mPollPeriod = pPollPeriod ;
        mCpuLoad = pCpuLoad ;
        mThreadCount = pThreadCount ;
        mAvgHttpRequestCount = pAvgHttpRequestCount ;
        mMaxHttpRequestCount = pMaxHttpRequestCount ;
        mPoolsStats = pPoolsStats ;
        mSharedMemoryStatistics = pSharedMemoryStatistics ;
        mBrowseSessions = pBrowseSessions ;
        mUploadStats = pUploadStats ;
        mDownloadStats = pDownloadStats ;
    }
    
    long getPollPeriod()
    {
        return mPollPeriod ;
    }
    
    long getTs()
    {
        return mTs ;
    }
    
    double getCpuLoad()
    {
        return mCpuLoad ;
    }
    
    double getAvgHttpRequestCount()
    {
        return mAvgHttpRequestCount ;
    }

    long getMaxHttpRequestCount()
    {
        return mMaxHttpRequestCount ;
    }    
    
    public SharedMemoryStatistics getSharedMemoryStatistics()
    {
        return mSharedMemoryStatistics ;
    }
    
    BufferPoolWNative.ExhaustedPoolsStatistics getPoolsStats()
    {
        return mPoolsStats ;
    }
    
    TideGauge getBrowseSessions()
    {
        return mBrowseSessions ;
    }
    
    TxStats.PolledStatsByDirection getUploadStats()
    {
        return mUploadStats ; 
    }
    
    TxStats.PolledStatsByDirection getDownloadStats()
    {
        return mDownloadStats ;
    }
    
    /**
     * True when either direction had at least one open session at poll time, because
     * PolledStatsByDirection.isEmpty only checks the current sessions count; finished bytes or a
     * nonzero parts average alone do not count.
     */
    public boolean hasTransfer()
    {
        if (mUploadStats.isEmpty() && mDownloadStats.isEmpty())
        {    return false ;
        }
        return true ;
    }
    
    public double getUploadAveragePartsCount()
    {
        return mUploadStats.getAveragePartsCount() ;
    }
    
    public double getUploadAggregatedMbps()
    {
        return mUploadStats.getAggregatedMbps() ;
    }
    
    public double getDownloadAveragePartsCount()
    {
        return mDownloadStats.getAveragePartsCount() ;
    }
    
    public double getDownloadAggregatedMbps()
    {
        return mDownloadStats.getAggregatedMbps() ;
    }

    /**
     * Returns, per pool, the share of the poll period that pool spent empty, as a percentage: an
     * empty duration of 250 over a period of 1000 gives 25.0. A null array gives null, and a
     * period of zero or less gives zeros of the same length, so there is never a division by zero.
     */
    static double[] emptyPools(long pPollPeriod, ExhaustedPoolStats[] stats)
    {
        double[] result = null ;
        if (stats != null)
        {    
            result = new double[stats.length] ;
            if (pPollPeriod > 0)
            {   
                for(int i = 0 ; i < result.length ; i++)
                {   
                    // Starting with 100.0 makes the division run in floating point rather than as
                    // long division.
                    result[i] = 100.0 * (stats[i].getEmptyPoolDuration()) / pPollPeriod ;
                }
            }
        }
        return result ;
    }
    
    public String toString()
    {
        // The header names the fields in the order they are appended below: timestamp, CPU load,
        // thread count, HTTP average and max, one empty-pool percentage per pool, then one
        // allocation count per pool, then the two shared-memory utilizations.
        StringBuilder sb = new StringBuilder("ts/cpu/th/http-avg/max/epools/alloc/utiz=") ;
        sb.append(mTs).append("/").append(String.format(Locale.US, "%1$.2f", mCpuLoad)).append("/").append(mThreadCount).append("/").
        append(String.format(Locale.US, "%1$.1f", mAvgHttpRequestCount)).append("/").
        append(mMaxHttpRequestCount)  ;             
        
        // When the report has no pool statistics, null is passed, emptyPools returns null and no
        // percentages are written.
        double[] epools = emptyPools(mPollPeriod, mPoolsStats == null ? null : mPoolsStats.getPoolStatsUpdate()) ;
        if (epools != null)
        {
            for (double d : epools)
            {
                sb.append("/").append(String.format(Locale.US, "%1$.1f", d)) ;
            }
        }
        // Allocation counts come after all of the percentages rather than alternating with them,
        // matching the epools/alloc order in the header.
        if (mPoolsStats != null)
        {    
            for(ExhaustedPoolStats p : mPoolsStats.getPoolStatsUpdate())
            {   
                sb.append("/").append(p.getNbAllocations()) ; 
            }
        }            
        
        sb.append("/").
        append(String.format(Locale.US, "%1$.1f", mSharedMemoryStatistics.getMainPoolAvgUtilization())).append("/").
        append(String.format(Locale.US, "%1$.1f", mSharedMemoryStatistics.getSecondPoolAvgUtilization())) ; 
                
        // The browse gauge's getTotalAndReset is invoked while rendering, so each toString call
        // makes that call on the gauge held by this report.
        sb.append(" browse cur/max=").append(mBrowseSessions.getInstantCount()).append("/").append(mBrowseSessions.getTotalAndReset()) ; 
        // Direction details are appended only when at least one direction had open sessions, which
        // is the same test hasTransfer makes.
        if (!mUploadStats.isEmpty() || !mDownloadStats.isEmpty())
        {    sb.append(" ").append(mUploadStats).append(" ").append(mDownloadStats) ;
        }        
        
        return sb.toString() ;
    }

}
