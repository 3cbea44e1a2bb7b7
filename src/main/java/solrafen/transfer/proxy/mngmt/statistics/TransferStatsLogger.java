/*
 * Wraps a TransferStatsCollector. Each call to getTransferStatsReport asks it for a report
 * covering the millis since the previous call, and logs reports that have transfers at info level.
 */
package solrafen.transfer.proxy.mngmt.statistics;

import solrafen.frameworks.util.log.NamedLoggers;

import org.slf4j.Logger;

public class TransferStatsLogger{
    public static final Logger TRANSFER_STATS_LOG = NamedLoggers.TRANSFER_STATS_LOG;

    private long mTs = -1;
    private final TransferStatsCollector mCollector;
    public TransferStatsLogger(final TransferStatsCollector pCollector){
        mCollector = pCollector;
    }
    public void destroy(){
    }
    public TransferStatsReport getTransferStatsReport(){
        final long now = System.currentTimeMillis();
        // The first call, and any call within the same millisecond as the last one, gives 0. It
        // then returns NOT_STARTED and only records the time.
        final long poll = (mTs == -1) ? 0 : now - mTs;
        mTs = now;
        TransferStatsReport log = null;
        if (poll > 0){
            try{
                log = mCollector.getReport(poll);
                if (log != null && log.hasTransfer()){
                    if (TRANSFER_STATS_LOG.isInfoEnabled()){
                        TRANSFER_STATS_LOG.info(log.toString());
                    }
                }
            }catch(final Throwable ex){
                TRANSFER_STATS_LOG.error("Can't get transfer statistics: " + ex);
            }
        }else{
            log = TransferStatsReport.NOT_STARTED;
        }
        return log;
    }
}
