package solrafen.frameworks.io.progress;

import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.httpclient.AsHttpRequest;
import solrafen.frameworks.httpclient.HttpLocalContext;
import solrafen.frameworks.httpclient.HttpThreadLocal;
import solrafen.frameworks.io.ThrottlingInputStream;
import solrafen.frameworks.job.TransferJobContext;
import solrafen.frameworks.util.clock.Chrono;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Monitors the throughput of streams and halts a stream when its throughput drops below a threshold of the target throughput.
 * <p>
 * When a monitored stream starts on a thread that carries an HTTP request in its {@link HttpThreadLocal} context, a weak reference to
 * that request is registered with the stream, and the request is aborted when the stream is halted.
 * <p>
 * Streams that have been throttled (see {@link ThrottlingInputStream}) are only halted if the property
 * {@code solrafen.io-monitor.stop-throttled-stream} is set to true.
 */
public class SlowStreamMonitor
{
    private static final Logger sLog = LoggerFactory.getLogger(SlowStreamMonitor.class);

    /**
     * Property specifying whether a stream that was throttled (see {@link ThrottlingInputStream}) is halted when its throughput drops
     * below the threshold.
     */
    private static final String STOP_THROTTLED_STREAM_PROP = "solrafen.io-monitor.stop-throttled-stream";
    private static final boolean STOP_THROTTLED_STREAM_DEF = false;
    /**
     * Read once when the class loads, so changing the system property later has no effect.
     */
    private static final boolean STOP_THROTTLED_STREAM = ConfigProps.getBoolProperty(
            System.getProperties(), STOP_THROTTLED_STREAM_PROP, STOP_THROTTLED_STREAM_DEF);
    private final Timer mTimer;
    private final long mInitialDelay;
    private final long mCheckPeriod;
    private final double mTargetThroughput;
    private final double mHaltThreshold;

    private volatile boolean mDestroyed;
    private final Map<MonitoredStream, WeakReference<AsHttpRequest>> mRequests;

    /**
     * @param pTargetThroughput
     *            The target throughput in <b>kilobits per second</b> (kbps). If the throughput falls below
     *            {@code (pHaltThreshold / 100) * pTargetThroughput}, the stream is halted.
     * @param pHaltThreshold
     *            Percent of target at which to consider the stream too slow and halt it. For example, if this is set to 50, the monitor
     *            halts the stream when its throughput drops below half the target throughput. This value should be in the range (0,100].
     * @param pInitialDelay
     *            The number of milliseconds to wait before checking the stream throughput for the first time.
     * @param pCheckPeriod
     *            The period in milliseconds at which to check the stream throughput.
     */
    public SlowStreamMonitor(double pTargetThroughput, double pHaltThreshold, long pInitialDelay, long pCheckPeriod)
    {
        if (pInitialDelay < 0) throw new IllegalArgumentException("Initial delay must be >=0, but is: " + pInitialDelay);
        // The check period and target throughput are not validated here; a check period of zero or
        // less means only the first check runs.
        if (pHaltThreshold <= 0 || pHaltThreshold > 100) throw new IllegalArgumentException("Threshold must be in [0.0, 100], not: " + pHaltThreshold);
        mTargetThroughput = pTargetThroughput;
        // Stored as a fraction: 50 becomes 0.5, so with a target of 1000 kbps a stream is halted
        // below 500 kbps.
        mHaltThreshold = pHaltThreshold / 100;
        mInitialDelay = pInitialDelay;
        mCheckPeriod = pCheckPeriod;
        if (sLog.isInfoEnabled()) sLog.info("Initialized: " + this);
        mRequests = new ConcurrentHashMap<MonitoredStream, WeakReference<AsHttpRequest>>();
        // Daemon timer, so it does not keep the JVM alive. Every monitored stream shares this one
        // timer thread, so a slow check delays all the others.
        mTimer = new Timer("slow-stream-monitor", true);
    }

    /**
     * Monitors events on the given stream and checks the stream throughput at the given target rate and delay.
     *
     * @param pStream
     *            The stream to monitor.
     * @return The progress listener.
     */
    public StreamProgressListener monitorStream(MonitoredStream pStream)
    {
        if (sLog.isDebugEnabled()) sLog.debug("Monitoring stream: " + pStream);
        StreamProgressListener spl = new StreamProgressListener(pStream);
        return spl;
    }

    public void destroy()
    {
        // Set before the timer is cancelled, so that reschedule() and streamStarted() stop
        // scheduling work on a timer that would reject it.
        mDestroyed = true;
        mTimer.cancel();
        if (sLog.isInfoEnabled()) sLog.info("Destroyed: " + this);
    }

    @Override
    public String toString()
    {
        return "Slow-stream monitoring - target-throughput [" + mTargetThroughput + "], halt-threshold [" + mHaltThreshold + "], initial-delay ["
                + mInitialDelay + "], checking-period [" + mCheckPeriod + "], " + "destroyed [" + mDestroyed + "]";
    }

    Timer getTimer()
    {
        return mTimer;
    }

    /**
     * On {@link #streamStarted(long) streamStarted}, a monitoring task is scheduled that checks the stream throughput after the initial
     * delay and then at every check period.
     */
    class StreamProgressListener implements TxProgressListener
    {
        /**
         * The same Chrono is passed to every task this listener creates and is never reset here,
         * so a restarted stream keeps being measured from the same start.
         */
        private final Chrono mStartTimeChrono = new Chrono();
        /**
         * Weak, so neither the listener nor its tasks keep the stream reachable; a task cancels
         * itself once the stream is collected.
         */
        private final WeakReference<MonitoredStream> mStream;
        private final TxProgressListener mStatsListener;
        private SlowStreamMonitorTask mTask;

        StreamProgressListener(MonitoredStream pStream)
        {
            pStream.getProgressWatcher().addProgressListener(this);

            mStream = new WeakReference<MonitoredStream>(pStream);
            TxProgressListener statsListener = null;
            // The stats listener comes from the thread that creates this listener, not the one
            // that later starts the stream.
            HttpLocalContext tx = HttpThreadLocal.get();
            if (tx != null && tx.getJobHttpContext() instanceof TransferJobContext)
            {
                TransferJobContext ctx = (TransferJobContext) tx.getJobHttpContext();
                statsListener = ctx.getTxProgressListener();
            }
            mStatsListener = statsListener;
        }

        private MonitoredStream getStream()
        {
            return mStream.get();
        }

        /**
         * Drops entries whose request has been collected. Entries whose request is still reachable
         * keep their stream key strongly referenced until streamClosed or a halt removes them.
         */
        private void purgeHttpUriRequests()
        {
            // ConcurrentHashMap iterators are weakly consistent, so removing through them is fine
            // while other threads modify the map.
            Iterator<MonitoredStream> it = mRequests.keySet().iterator();
            while (it.hasNext())
            {
                MonitoredStream ms = it.next();
                WeakReference<AsHttpRequest> r = mRequests.get(ms);
                if (r != null && r.get() == null)
                {
                    it.remove();
                }
            }
        }

        SlowStreamMonitorTask newSlowStreamMonitorTask(WeakReference<MonitoredStream> pStream, Chrono pStartTimeChrono)
        {
            return new SlowStreamMonitorTask(pStream, pStartTimeChrono);
        }

        private void startMonitoringTask()
        {
            MonitoredStream stream = getStream();
            if (null == stream) return;
            mTask = newSlowStreamMonitorTask(mStream, mStartTimeChrono);
            // Only the first check is scheduled here; each later check is scheduled by the task
            // itself in reschedule().
            mTimer.schedule(new SlowStreamTimerTask(mTask), mInitialDelay);
            if (sLog.isDebugEnabled())
                sLog.debug("Stream started - starting monitoring task: " + mTask + " for stream " + stream);
        }

        SlowStreamMonitorTask getSlowStreamMonitorTask()
        {
            return mTask;
        }

        @Override
        public void streamStarted(long pTimeStamp)
        {
            MonitoredStream stream = getStream();
            if (null == stream) return; // we are gone!
            String err = "";
            if (!mDestroyed)
            {
                // A restart cancels the previous task, so a listener never has two checks running.
                if (mTask != null) mTask.cancel();
                if (null != mStatsListener) mStatsListener.streamStarted(pTimeStamp);

                // keep a weak ref to the request so that it can be aborted when the stream is halted
                HttpLocalContext tx = HttpThreadLocal.get();
                if (tx != null && tx.getHttpUriRequest() != null)
                {
                    if (sLog.isDebugEnabled()) sLog.debug("registering request: " + tx.getHttpUriRequest() + ", with " + stream);
                    // Replaces any request registered earlier for the same stream.
                    mRequests.put(stream, new WeakReference<AsHttpRequest>(tx.getHttpUriRequest()));
                    purgeHttpUriRequests();
                }
                try
                {
                    startMonitoringTask();
                    return;
                }
                catch (Exception e)
                {
                    err = "Error: " + e;
                }
            }
            // Reached when the monitor is destroyed or scheduling failed, for example because the
            // timer was already cancelled.
            sLog.info("Stream started - but monitoring halted. " + err);
        }

        @Override
        public void streamClosed(long pTimeStamp)
        {
            MonitoredStream s = getStream();
            if (mTask != null) mTask.reportThroughputKbps("Stopping stream monitoring - ");
            if (null != s)
            {
                s.getProgressWatcher().removeProgressListener(this);
                // Unregisters the request, so a later halt cannot abort the request of a closed
                // stream.
                mRequests.remove(s);
                purgeHttpUriRequests();
            }
            if (mTask == null) return;
            mTask.cancel();
            mTask = null;
        }

        @Override
        public void progress(long pByteCount)
        {
            if (null != mStatsListener) mStatsListener.progress(pByteCount);
        }

        @Override
        public void willRetry()
        {
        }
    }

    class SlowStreamTimerTask extends TimerTask
    {
        private final SlowStreamMonitorTask mTask;

        SlowStreamTimerTask(SlowStreamMonitorTask pTask)
        {
            mTask = pTask;
            // The back-link lets SlowStreamMonitorTask.cancel() remove this entry from the timer
            // queue.
            mTask.setTimerTask(this);
        }

        @Override
        public boolean cancel()
        {
            boolean cancelled = super.cancel(); // removes this task from the queue
            // Drops cancelled entries from the queue now, rather than holding them until they fall
            // due.
            mTimer.purge();
            return cancelled;
        }

        @Override
        public void run()
        {
            try
            {
                // Clears any sessionid left in the MDC of the shared timer thread, so this check
                // is not logged under an unrelated session.
                MDC.remove("sessionid");
                mTask.run();
            }
            catch (Throwable t)
            {
                // task doesn't bubble up exceptions, they kill the timer.
                String err = "Error running slow stream monitor task: " + t;
                sLog.warn(err);
                if (sLog.isDebugEnabled()) sLog.debug(err, t);
            }
        }
    }

    /**
     * Executes the check at the given rate.
     */
    class SlowStreamMonitorTask
    {
        private final Chrono mStartChrono;
        private final WeakReference<MonitoredStream> mStream;
        private TimerTask mTimerTask;
        private volatile boolean mCancelled;

        SlowStreamMonitorTask(WeakReference<MonitoredStream> pStream, Chrono pStartChrono)
        {
            mStream = pStream;
            mStartChrono = pStartChrono;
        }

        TimerTask getTimerTask()
        {
            return mTimerTask;
        }

        void setTimerTask(TimerTask pTimerTask)
        {
            mTimerTask = pTimerTask;
        }

        public void cancel()
        {
            // Set first, so a check that is running right now does not reschedule itself in
            // reschedule().
            mCancelled = true;
            // Local copy because reschedule() on the timer thread may null mTimerTask at the same
            // moment.
            TimerTask task = mTimerTask;
            if (null != task) task.cancel(); // removes this task from the queue
        }

        long getElapsedTimeMS()
        {
            return mStartChrono.elapsedMillis();
        }

        /**
         * Computes the average throughput in kbps from the number of bytes transferred thus far and the time elapsed since the start.
         */
        double getThroughputKbps(StreamProgressWatcher w)
        {
            long elapsed = getElapsedTimeMS();
            // A zero result is below any positive threshold, so a check at zero elapsed time
            // counts as too slow.
            if (elapsed <= 0L) return 0.0;
            // Bytes times 8 over milliseconds gives kilobits per second: 1,000,000 bytes in 2000
            // ms is 8,000,000 / 2000 = 4000 kbps.
            return (double) (w.getBytesTransferred() * 8) / elapsed;
        }

        void reportThroughputKbps(String pMsg)
        {
            MonitoredStream stream = mStream.get();
            if (stream == null) return;
            StreamProgressWatcher w = stream.getProgressWatcher();
            if (sLog.isDebugEnabled())
            {
                String msg = pMsg
                             + " [" + this + "] for stream [" + stream + "] throughput (kbps): " + getThroughputKbps(w)
                             + (w.getBytesTransferred() == w.getBytesToTransfer() ? ", all-transferred: " : ", transferred: ")
                             + w.getBytesTransferred()
                             + ", elapsed: " + getElapsedTimeMS()
                             + ", lower-threshold: " + (mTargetThroughput * mHaltThreshold);
                sLog.debug(msg);
            }
        }

        /**
         * Returns the wrapped throttling input stream if the given stream has one.
         */
        @SuppressWarnings("resource")
        private ThrottlingInputStream getThrottlingInputStream(MonitoredStream pStream)
        {
            if (!(pStream instanceof InputStream)) return null;
            ThrottlingInputStream is = null;
            if (pStream instanceof ThrottlingInputStream)
            {
                is = (ThrottlingInputStream) pStream;
            }
            else if (pStream instanceof InputStreamWrapper && ((InputStreamWrapper) pStream).getWrappedInputStream() instanceof ThrottlingInputStream)
            {
                is = (ThrottlingInputStream) ((InputStreamWrapper) pStream).getWrappedInputStream();
            }
            return is;
        }

        /**
         * Returns true if the stream is throttlable (see {@link ThrottlingInputStream}) and has throttled.
         */
        private boolean didThrottle(MonitoredStream pStream)
        {
            ThrottlingInputStream is = getThrottlingInputStream(pStream);
            if (is != null && is.didThrottle()) return true;
            return false;
        }

        /**
         * Notifies the throttling stream, if any, that the throughput has recovered.
         */
        private void rateRecovered(MonitoredStream pStream)
        {
            ThrottlingInputStream is = getThrottlingInputStream(pStream);
            if (is != null) is.rateRecovered();
        }

        public void run()
        {
            @SuppressWarnings("resource")
            MonitoredStream stream = mStream.get();
            if (stream == null)
            {
                cancel();
                return;
            }
            if (sLog.isTraceEnabled()) sLog.trace("Stream monitoring task " + this + " running for: " + stream);
            reportThroughputKbps("Stream monitoring check - ");
            StreamProgressWatcher w = stream.getProgressWatcher();
            // This is only logged; a fully transferred stream still goes through the throughput
            // check below.
            if (w.getBytesTransferred() == w.getBytesToTransfer())
            {
                if (sLog.isDebugEnabled())
                {
                    sLog.debug("Stream monitoring [" + this + "] all bytes transferred for [" + stream + "]");
                }
            }
            double kbps = getThroughputKbps(w);
            // This is the average since the start, not the current rate. With a target of 1000 and
            // a fraction of 0.5, 499.9 kbps halts the stream.
            if (kbps < (mTargetThroughput * mHaltThreshold)) // below low-threshold -> kill stream
            {
                boolean throttled = didThrottle(stream);
                // A throttled stream is kept alive unless STOP_THROTTLED_STREAM is set; monitoring
                // then goes on.
                if (!throttled || STOP_THROTTLED_STREAM)
                {
                    if (sLog.isWarnEnabled())
                    {
                        sLog.warn("Stream monitoring [" + this + "] halting stream [" + stream
                                  + "], elapsed time [" + getElapsedTimeMS() + "], bytes transferred [" + w.getBytesTransferred() + "]"
                                  + ", throughput(kbps) [" + String.format(Locale.US, "%1$.2f", kbps)
                                  + (w.getBytesTransferred() == w.getBytesToTransfer() ? "], all bytes transferred." : "].")
                                    );
                    }
                    // Halt happens before the abort. The return below skips reschedule(), so a
                    // halted stream is never checked again.
                    stream.halt();
                    // Removing the entry ensures the request is aborted at most once.
                    WeakReference<AsHttpRequest> whttp = mRequests.remove(stream);
                    AsHttpRequest http = whttp != null ? whttp.get() : null;
                    if (http != null)
                    {
                        http.abort();
                        if (sLog.isDebugEnabled()) sLog.debug("Aborted request: " + http);
                    }
                    else
                    {
                        if (sLog.isWarnEnabled()) sLog.warn("No request to abort found.");
                    }
                    return;
                }
                else if (sLog.isInfoEnabled())
                {
                    sLog.info("Not stopping stream monitoring [" + this + "] for throttled stream [" + stream
                              + "], elapsed time [" + getElapsedTimeMS() + "], bytes transferred [" + w.getBytesTransferred() + "]"
                              + ", throughput(kbps) [" + String.format(Locale.US, "%1$.2f", kbps)
                              + (w.getBytesTransferred() == w.getBytesToTransfer() ? "], all bytes transferred." : "].")
                                );
                }
            }
            else
            {
                // Called on every check that reaches the threshold, not only on the first one
                // after a slow period.
                rateRecovered(stream);
            }
            // schedule() throws IllegalStateException if destroy() cancels the timer after the
            // mDestroyed check.
            try
            {
                reschedule();
            }
            catch (Exception e)
            {
                sLog.info("Couldn't reschedule. Monitoring stopped: " + e);
            }
        }

        private void reschedule()
        {
            if (SlowStreamMonitor.this.mDestroyed) return;
            // The timer task that just ran is spent. A cancel() arriving before the next schedule
            // finds null and relies on mCancelled.
            mTimerTask = null;
            if (SlowStreamMonitor.this.mCheckPeriod <= 0 || mCancelled) return;
            // Delay-based scheduling, so each check starts one period after the previous check
            // ran.
            mTimer.schedule(new SlowStreamTimerTask(this), SlowStreamMonitor.this.mCheckPeriod);
        }

        @Override
        public String toString()
        {
            return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
        }
    }
}
