/*
 * Logs and broadcasts the progress of one stream transfer, building on the byte counting in
 * BytesProgressWatcher. The start, each update, history removals and the close are each written as
 * one tab-separated log line prefixed with the file name, and passed to the registered
 * TxProgressListener objects. Updates are logged only at debug level, while start, close and
 * removals go out at info level. A null file name turns off logging but not listener events. The
 * start is logged and fired only when resetWatcher runs on a watcher that has not started yet.
 */
package solrafen.frameworks.io.progress;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility for monitoring the progress of an InputStream.
 */
public class ISProgressWatcher extends BytesProgressWatcher
        implements StreamProgressWatcher
{
    // prefixes of the logged progress events
    private static final String START="STA:", UPDATE = "UPD:", REMOVED = "REM:", CLOSED = "CLO:", EXCEPT="EXC:";

    private static final SimpleDateFormat sDateFormat  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private static final Logger sProgressLog           = LoggerFactory.getLogger(ISProgressWatcher.class.getName());

    /**
     * SimpleDateFormat is not thread-safe, so the one shared instance is only used while holding
     * its lock.
     */
    private static String formatDate(final long pTime) {
        synchronized(sDateFormat) {
            return sDateFormat.format(new Date(pTime));
        }
    }

    private final List<TxProgressListener> mListeners;
    private final String mReportPrefix;

    public ISProgressWatcher(final long pBytesToTransfer, final String pFileName) {
        super(pBytesToTransfer);
        mReportPrefix = pFileName;
        // Logs a line with an empty prefix when the watcher is created; it runs before mListeners
        // is assigned, which works because report does not touch the listeners.
        report(false, "","");
        mListeners = new ArrayList<>();
    }

    @Override
    public void resetWatcher()
    {
        // Read before super.resetWatcher(), so the check reflects the state from before the reset.
        final boolean reportStart =  ! isStarted();
        super.resetWatcher();
        // the start is only reported if the stream had not already started
        if(reportStart) {
            report(false, START, "[" + Thread.currentThread().getName() + "] ", formatDate(getHistoricStartTimeMS()));
            report(false, START, getHistoricStartTimeMS(), getBytesToTransfer());
            try {
                fireStreamStarted(getHistoricStartTimeMS());
            } catch(Throwable t) {
                t.printStackTrace();
            }
        }
    }

    @Override
    public long getElapsedTimeMS() {
        return super.getElapsedTimeMS();
    }

    // -------- output in required format -----------
    private void report(final boolean pDebug, final String pPrefix, final Object... pMessage) {
        // A null file name disables all log output from this watcher.
        if (mReportPrefix == null) return;
        final StringBuffer buf = new StringBuffer(mReportPrefix + "\t");
        buf.append(pPrefix);
        // Each argument becomes its own tab-separated field; for example "a.bin", CLOSED, 1500
        // gives "a.bin\tCLO:\t1500".
        for (int i = 0; i < pMessage.length; i++) {
            buf.append("\t" + String.valueOf(pMessage[i]));
        }
        if (pDebug)
        {
            sProgressLog.debug(buf.toString());
        }
        else
        {
            sProgressLog.info(buf.toString());
        }
    }

    // ------------ for generating events ----------
    private TxProgressListener[] getListeners()
    {
        // Iterates over a copy, so a listener can add or remove listeners during a callback
        // without breaking the loop.
        return mListeners.toArray(new TxProgressListener[mListeners.size()]);
    }
    @Override
    public void updateBytesTransferred(final long pByteCount) {
        super.updateBytesTransferred(pByteCount);
        // The check avoids building the message when debug logging is off; listeners are notified
        // at every level.
        if(sProgressLog.isDebugEnabled())
            report(true, UPDATE, System.currentTimeMillis(), pByteCount, getBytesTransferred(), getBytesRemaining());
        for(TxProgressListener l : getListeners())
        {
            l.progress(pByteCount);
        }
    }
    @Override
    protected void streamClosed() {
        streamClosed(CLOSED);
    }
    private void streamClosed(final String pReason) {
        // The end time is taken before super.streamClosed() so the duration and the listeners see
        // the same moment.
        final long end = System.currentTimeMillis();
        super.streamClosed();
        try {
            if (mReportPrefix != null) {
                final long bytes = getBytesTransferred();
                double mbps = bytes == 0 ? 0 : bytes * 8; // bytes to bits
                long duration = 0;
                // A start time of zero or less leaves the duration at 0, so the rate is logged as
                // "n/a".
                if (getHistoricStartTimeMS() > 0) {
                    duration = end - getHistoricStartTimeMS();
                }
                if (duration > 0) {
                    // For example, 1,000,000 bytes over 2000 ms gives 8,000,000 / 2,000,000 = 4.0
                    // megabits per second.
                    mbps /= duration * 1000; // bits per millisecond to megabits per second
                }
                report(false, pReason, end);
                report(false, pReason, "[" + Thread.currentThread().getName() + "] ", formatDate(end), getBytesTransferred(), duration,
                        duration > 0 ? String.valueOf(mbps) : "n/a");
            }
        } finally {
            // Listeners are told about the close even if logging throws.
            try
            {
                fireStreamClosed(end);
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        }
    }

    public void onException() {
        // Runs the normal close path, but logs it with the exception prefix instead of the close
        // prefix.
        streamClosed(EXCEPT);
    }

    @Override
    protected void removedFromHistory(final Long pSec, final Long pBytes) {
        // Null or zero byte counts are not logged.
        if(pBytes != null && pBytes.longValue() != 0)
            report(false, REMOVED, pSec, pBytes);
    }
    protected void fireStreamStarted(final long pTimeStamp) {
        for(TxProgressListener l : getListeners())
        {
            l.streamStarted(pTimeStamp);
        }
    }
    protected void fireStreamClosed(final long pTimeStamp) {
        for(TxProgressListener l : getListeners())
        {
            l.streamClosed(pTimeStamp);
        }
    }
    @Override
    public void addProgressListener(final TxProgressListener pListener)
    {
        // Duplicates, judged by equals, are ignored, so each listener gets each event once.
        if(! mListeners.contains(pListener))
        {
            mListeners.add(pListener);
        }
    }
    @Override
    public void removeProgressListener(final TxProgressListener pListener)
    {
        // If the listener was never added, the list stays unchanged.
        mListeners.remove(pListener);
    }
}
