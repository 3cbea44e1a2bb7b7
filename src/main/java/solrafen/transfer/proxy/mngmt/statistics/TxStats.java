/*
 * Tracks transfer activity for one direction and turns it into periodic snapshots. Callers report
 * session start and finish and the start and end of each transferred part. These reports feed a
 * session gauge, an average-count poller of parts in flight and a finished-byte counter, and each
 * session's statistics object is registered by session UUID through a weak reference.
 * getPolledStats reads and resets these counters and walks the registered sessions through
 * getPolledSessionsStats, building the immutable nested value types. Shared state sits in a
 * ConcurrentHashMap and a volatile flag, so it can be touched from different threads.
 */
package solrafen.transfer.proxy.mngmt.statistics;

import solrafen.frameworks.stats.AverageCountPoller;
import solrafen.frameworks.stats.LongCounter;
import solrafen.frameworks.stats.TideGauge;
import solrafen.frameworks.transfer.TransferDirection;
import solrafen.frameworks.util.clock.Clock;
import solrafen.transfer.proxy.session.TransferSessionConfig;
import solrafen.transfer.proxy.session.stats.TransferSessionStatistics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class TxStats 
      implements TransferStatsConstants
{
    private final static Logger sLog = LoggerFactory.getLogger(TxStats.class) ;
   
    /**
     * Per-poll result for the sessions registered in one direction: each session's progress
     * statistic, plus the sum of their retry counts and of their period-adjusted Mbps.
     */
    static class PolledProgressSessionsStats
    {   
        private final List<TransferSessionStatistics.ProgressSessionStatistic> mSessionsStats ;
        private final long mRetries ;
        private final double mAggregatedMbps ;
        
        PolledProgressSessionsStats(List<TransferSessionStatistics.ProgressSessionStatistic> pStats, long pRetries, double pAggregatedMbps)
        {    
            mSessionsStats = pStats ;
            mRetries = pRetries ;
            mAggregatedMbps = pAggregatedMbps ;
        }
        
        List<TransferSessionStatistics.ProgressSessionStatistic>  getSessionsStats()
        {   
            return mSessionsStats ;
        }
        
        double getAggregatedMbps()
        {   
            return mAggregatedMbps ;
        }
        
        public String toString()
        {
            StringBuilder result = new StringBuilder(" [") ;
            TransferSessionStatistics.ProgressSessionStatistic stat ;
            for (int i = 0 ; i < mSessionsStats.size() ; i++)
            {   
                stat = mSessionsStats.get(i) ;
                // NO_PROGRESS is a shared sentinel compared by identity; such entries stay in the
                // list and in the totals but are left out of the printed list.
                if (stat == TransferSessionStatistics.NO_PROGRESS)
                {    continue ;
                }
                result.append(stat) ;
                if (i < mSessionsStats.size() - 1)
                {    
                    result.append(", ") ;
                }
            }    
            result.append("]") ;
            // Locale.US keeps the decimal separator a dot, so two retries at 5 Mbps print as "
            // retry/mbps=2/5.0".
            result.append(" retry/mbps="+mRetries + "/" + String.format(Locale.US, "%1$.1f", mAggregatedMbps)) ;
            
            return result.toString() ;
        }
    }
        
    /**
     * Immutable snapshot of one direction's counters as read by TxStats.getPolledStats and carried
     * inside TransferStatsReport.
     */
    static class PolledStatsByDirection
    {
        private final TransferDirection mDirection ;
        private final long mFinishedBytes ;
        private final long mCurrentSessionsCount ;
        private final long mMaxSessionsCount ;
        private final double mAveragePartsCount ;
        private final long mCurrPartsCount ;
        private final PolledProgressSessionsStats mPolledSessionStats ;
        
        PolledStatsByDirection(TransferDirection pDirection, 
                                long pFinishedBytes, 
                                long pCurrentSessionsCount, 
                                long pMaxSessionsCount, 
                                double pAveragePartsCount, 
                                long pCurrPartsCount, 
                                PolledProgressSessionsStats pPolledSessionStats)
        {
            mDirection = pDirection ;
            mFinishedBytes = pFinishedBytes ;
            mCurrentSessionsCount = pCurrentSessionsCount ; 
            mMaxSessionsCount = pMaxSessionsCount ;
            mAveragePartsCount = pAveragePartsCount ;
            mCurrPartsCount = pCurrPartsCount ;
            mPolledSessionStats = pPolledSessionStats ;     
        }
        
        PolledProgressSessionsStats getPolledProgressSessionsStats()
        {
            return mPolledSessionStats ;
        }
        
        TransferDirection getDirection()
        {
            return mDirection ; 
        }
        
        long getFinishedBytes()
        {
            return mFinishedBytes ;
        }
        
        long getCurrentSessionsCount()
        {
            return mCurrentSessionsCount ;
        }
        
        long getMaxSessionsCount()
        {
            return mMaxSessionsCount ;
        }
        
        long getCurrPartsCount()
        {
            return mCurrPartsCount ;
        }
        
        /**
         * getPolledStats always supplies a PolledProgressSessionsStats, so this delegation has a
         * nested object to read.
         */
        double getAggregatedMbps()
        {
            return mPolledSessionStats.getAggregatedMbps() ;
        }
        
        double getAveragePartsCount()
        {
            return mAveragePartsCount ;
        }        
        
        /**
         * Empty means no session was open at poll time, even if bytes finished or parts moved
         * during the period.
         */
        boolean isEmpty()
        {
            return mCurrentSessionsCount == 0 ;
        }
        
        public String toString()
        {
            // Any direction other than UPLOAD is labelled as download.
            String prefix = (mDirection == TransferDirection.UPLOAD ? "up sess" : "down sess") ;
            
            StringBuilder sb = new StringBuilder(prefix + "cur/max=") ;
            sb.append(mCurrentSessionsCount).append("/").append(mMaxSessionsCount) ;

            sb.append(" parts avg/cur/bytes=").append(String.format(Locale.US, "%1$.1f", mAveragePartsCount)).
               append("/").append(mCurrPartsCount).append("/").append(mFinishedBytes) ;
            
            sb.append(mPolledSessionStats) ;
            
            return sb.toString() ;
        }
    }
    
    private final TransferDirection mDirection ;
    /**
     * Session statistics keyed by session UUID. The weak references let a statistics object be
     * garbage-collected while it is still registered, after which purgeSessions or the next poll
     * drops the entry.
     */
    private final ConcurrentMap<String, WeakReference<TransferSessionStatistics>> mTransferSessions ;
    private final TideGauge mSessionsCount ;
    private final AverageCountPoller mTransferringParts ;
    private final LongCounter mFinishedBytes ;  
    /**
     * Set once a poll has seen no open sessions and no parts in flight, and cleared by
     * startSession and bytesTransferStart. isEmpty needs it, so the direction only counts as empty
     * after an idle state has actually been polled.
     */
    private volatile boolean mReportedZero ;
      
    TxStats(TransferDirection pDirection, Clock pClock)
    { 
        mDirection = pDirection ;
        mSessionsCount = new TideGauge() ;
        mTransferringParts = new AverageCountPoller(pClock) ;
        mFinishedBytes = new LongCounter() ;
        mTransferSessions = new ConcurrentHashMap<String, WeakReference<TransferSessionStatistics>>() ; 
    }
    
    boolean isEmpty()
    { 
        return mSessionsCount.isEmpty() && 
               mTransferringParts.isEmpty() &&
               mReportedZero ;        
    }
    
    private void purgeSessions()
    { 
        Iterator<Map.Entry<String, WeakReference<TransferSessionStatistics>>> it ;
        Map.Entry<String, WeakReference<TransferSessionStatistics>> e ;
        WeakReference<TransferSessionStatistics> ws ;
        
        // ConcurrentHashMap iterators are weakly consistent, so removing entries through the map
        // while iterating is allowed, and concurrent puts may or may not be seen.
        it = mTransferSessions.entrySet().iterator() ;
        while (it.hasNext())
        {  
            e = it.next() ;  
            ws = e.getValue() ;
            // Only entries whose referent has been collected are removed; live entries, finished
            // or not, are left for the poll to handle.
            if (ws == null || ws.get() != null)
            {    continue ;
            }
            mTransferSessions.remove(e.getKey()) ;
        }
    }
    
    private WeakReference<TransferSessionStatistics> getSessionStatisticsRef(String pUuid)
    { 
        return mTransferSessions.get(pUuid) ;
    }
    
    private WeakReference<TransferSessionStatistics> getSessionStatisticsRef(TransferSessionConfig pCfg)
    { 
        // Both recordSessionActivity and finishSession reach this path, so a null config throws
        // IllegalArgumentException there.
        if (pCfg == null)
        {    throw new IllegalArgumentException("Null config not allowed.") ;
        }
        return getSessionStatisticsRef(pCfg.getSessionUuid()) ;
    }

    public void startSession(TransferSessionConfig pCfg)
    { 
        // Sessions without a statistics object are neither counted nor registered; finishSession
        // matches this by decrementing only when the config carries statistics.
        TransferSessionStatistics stats = pCfg.getSessionStats() ;
        if (stats == null)
        {   return ;  
        }
        stats.setFinished(false) ;
        mTransferringParts.getAverageCount() ;  // resets the accumulator to 0.
        
        mSessionsCount.increment() ;
        // A second start with the same UUID replaces the earlier reference, so only the newest
        // statistics object is polled.
        mTransferSessions.put(pCfg.getSessionUuid(), new WeakReference<TransferSessionStatistics>(stats)) ;
        purgeSessions() ;
        
        // After a new session, the next idle state must be polled again before isEmpty can return
        // true.
        mReportedZero = false ;
    }
    
    public void recordSessionActivity(TransferSessionConfig pCfg)
    {    
        TransferSessionStatistics stat ;
        WeakReference<TransferSessionStatistics> s = getSessionStatisticsRef(pCfg) ;
        if (s != null)
        {   
            stat = s.get() ;
            if (stat != null)
            {    stat.recordServerActivity() ;
            }
        }        
    }
    
    public void finishSession(TransferSessionConfig pCfg)
    { 
        if (pCfg != null && pCfg.getSessionStats() != null)
        {    mSessionsCount.decrement() ;
        }
        WeakReference<TransferSessionStatistics> s = getSessionStatisticsRef(pCfg) ;
        if (s != null)
        {    
            TransferSessionStatistics stat = s.get() ;
            // This identity check means that if a later session registered a different statistics
            // object under the same UUID, this finish does not mark that newer object as finished.
            if (stat != null && stat == pCfg.getSessionStats())
            {    stat.setFinished(true) ;
            }
        }
        purgeSessions() ;   // remove possible old element            
    }    
    
    public void bytesTransferStart(long pByteToTransfer)
    { 
        mReportedZero = false ;
        // Counts one more part in flight. bytesTransferFinish decrements the same poller, so each
        // start needs a matching finish for the instant count to return to zero.
        long val = mTransferringParts.increment() ;
        
        if (sLog.isTraceEnabled())
        {    sLog.trace("bytesTransferStart: "+val) ;
        }
    }
    
    public void bytesTransferFinish(long pByteToTransfer, 
                                    long pTransferredBytes, 
                                    long pCreationTime, 
                                    long pStartTime, 
                                    long pEndTime)
    {    
        // Transferred bytes accumulate until the next getPolledStats reads and resets them.
        mFinishedBytes.increment(pTransferredBytes) ;
        long val = mTransferringParts.decrement() ;
        
        if (sLog.isTraceEnabled())
        {    sLog.trace("bytesTransferFinish: "+val) ;
        }
    }    
    
    PolledProgressSessionsStats getPolledSessionsStats(long pPollPeriod)
    {   
        final List<TransferSessionStatistics.ProgressSessionStatistic> result = new ArrayList<TransferSessionStatistics.ProgressSessionStatistic>(mTransferSessions.size()) ;
        Iterator<String> it = mTransferSessions.keySet().iterator(); 
        String k ;
        TransferSessionStatistics stat ;
        TransferSessionStatistics.ProgressSessionStatistic s ;
        WeakReference<TransferSessionStatistics> ws ;
        double aggregatedMbps = 0 ;
        long retries = 0 ;
        
        while (it.hasNext())
        {   
            k = it.next() ;
            // The value is looked up again because another thread may have removed the key after
            // the iterator returned it.
            ws = mTransferSessions.get(k) ;
            if (ws == null)
            {    continue ;
            }
            stat = ws.get() ;
            if (sLog.isTraceEnabled()) sLog.trace("polled: "+stat) ;
            
            // Finished sessions are removed but still included this once, so their last progress
            // reaches this poll; collected sessions are dropped without a statistic.
            if (stat == null || stat.isFinished())
            {   
                mTransferSessions.remove(k) ;
                if (stat == null)
                {    continue ;
                }
            }    
            s = stat.getProgressStat() ;
            result.add(s) ;
            retries += s.getRetryCount() ;
            // Each session adds its rate adjusted to the poll period, so two sessions adjusting to
            // 3.5 and 1.5 give an aggregate of 5.0.
            aggregatedMbps += s.adjustPolledMbps(pPollPeriod) ;            
        }
        return new PolledProgressSessionsStats(result, retries, aggregatedMbps) ;
    }
    
    PolledStatsByDirection getPolledStats(long pTs, long pPollPeriod)
    {
        // This check runs before the counters are read below, so mReportedZero records that this
        // poll found the direction idle.
        if (mSessionsCount.isEmpty() && mTransferringParts.isEmpty())
        {    mReportedZero = true ;        
        }
        
        // Java evaluates these arguments left to right. The finished-byte counter is read and
        // reset first, the current session count is taken before getTotalAndReset, and the average
        // parts count is taken before the instant parts count.
        return new PolledStatsByDirection(mDirection, 
                                               mFinishedBytes.getAndResetValue(), 
                                               mSessionsCount.getInstantCount(), 
                                               mSessionsCount.getTotalAndReset(), 
                                               mTransferringParts.getAverageCount(), 
                                               mTransferringParts.getInstantCount(), 
                                               getPolledSessionsStats(pPollPeriod)) ;
    }
}
