/*
 * Collects session-level transfer metrics as a TxProgressListener. It records the stream start
 * time, the time of the last progress, the bytes and retries counted per period, and the last
 * server activity, and it keeps a SmallOrderedSet of per-file statistics. getProgressStat is meant
 * to be polled. Each call moves the period start to now, zeroes the byte and retry counters, and
 * returns a ProgressSessionStatistic with duration, bytes, rate and a file API report from
 * getApiStats. Each result therefore covers only the activity since the previous poll. NO_PROGRESS
 * is returned before any stream has started and for periods with no bytes and no retries.
 */
package solrafen.transfer.proxy.session.stats;

import solrafen.frameworks.io.progress.TxProgressListener;
import solrafen.frameworks.stats.LongCounter;
import solrafen.frameworks.util.SmallOrderedSet;
import solrafen.frameworks.util.clock.Clock;

import java.util.concurrent.atomic.AtomicLong;

public class TransferSessionStatistics extends AbstractSessionStatistics implements TxProgressListener
{
  /*
   * session id:
   */
  private final Clock                       mClock;
  private final String                      mUuid;
  private volatile boolean  mFinished;

  public static final String  ID_IS         = "id=";
  public static final String  SESSION_VALUES = " retry/api/bytes/millis/mbps=";
  /*
   * session level stats
   */
  private volatile long                     mLastServerActivityTs;
  private final AtomicLong                  mFirstTs;
  private final AtomicLong                  mLastTs;
  private final AtomicLong                  mRetryCount;
  private final LongCounter                 mPeriodBytesTransferred;

  /*
   * file-level stats:
   */
  private final SmallOrderedSet<FileTransferStatistics>  mFileStats;

  public final static String  FAPI_VALUES     = "fid/fin/count/lc=";

  /**
   * Shared result with an empty id, zero counts and an empty report, handed out whenever a poll
   * has nothing to report.
   */
  public final static ProgressSessionStatistic NO_PROGRESS = new ProgressSessionStatistic("", 0,0,0,0, "");


  public TransferSessionStatistics(String pUuid)
  {
    this(pUuid, null);
  }

  public TransferSessionStatistics(String pUuid, Clock pClock)
  {
    super();

    // A null clock falls back to the wall clock. This must happen before recordServerActivity
    // below reads mClock.
    if(pClock == null)
      pClock = Clock.WALL_CLOCK;

    if(pUuid == null)
      throw new IllegalArgumentException("Null UUID not allowed.");

    mUuid               = pUuid;
    mClock              = pClock;

    // The construction time counts as the first server activity, so the no-activity age starts at
    // zero and not at the epoch.
    recordServerActivity();

    mPeriodBytesTransferred = new LongCounter();

    // -1 marks that no stream has started yet; getProgressStat checks this before measuring
    // anything.
    mFirstTs          = new AtomicLong(-1);
    mLastTs           = new AtomicLong(-1);
    mRetryCount       = new AtomicLong();
    mFileStats        = new SmallOrderedSet<FileTransferStatistics>();
  }

  public boolean isFinished()
  {
    return this.mFinished;
  }

  public void setFinished(boolean pFinished)
  {
    this.mFinished = pFinished;
  }

  public String getUuid()
  {
    return mUuid;
  }

  public void recordServerActivity()
  {
    mLastServerActivityTs = mClock.currentTimeMillis();
  }

  @Override
  public void streamClosed(long pTimeStamp)
  {
  }

  @Override
  public void streamStarted(long pTimeStamp)
  {
    final long ts = mFirstTs.get();
    // Only the first stream start is kept. If two starts race, the compare-and-set lets one value
    // win and later calls see a non-negative value and leave it alone.
    if(ts < 0)
      mFirstTs.compareAndSet(ts, pTimeStamp);
  }

  @Override
  public void progress(long pByteCount)
  {
    final long now = mClock.currentTimeMillis();
    final long ts = mLastTs.get();
    // The compare-and-set replaces the last-progress time only if no other thread changed it since
    // the read. A concurrent caller's timestamp, equally recent, may be kept instead.
    mLastTs.compareAndSet(ts, now);
    mPeriodBytesTransferred.increment(pByteCount);
  }

  @Override
  public void willRetry()
  {
    mRetryCount.incrementAndGet();
  }

  public long getLastServerActivityTs()
  {
    return mLastServerActivityTs;
  }

  public void addFile(FileTransferStatistics pFileStats)
  {
    mFileStats.add(pFileStats);
  }

  public void removeFile(FileTransferStatistics pFileStats)
  {
    // The file is marked finished in the ordered set rather than taken out, so it still counts in
    // the finished total of getApiStats.
    mFileStats.finished(pFileStats);
  }

  public String getApiStats()
  {
    final long lastIn    = mFileStats.getLastIn();
    final long finished  = mFileStats.getFinishedCount();
    final long count     = mFileStats.getOngoingCount();
    final long lc        = mFileStats.getLowestContiguous();
    final FileTransferStatistics first = mFileStats.getFirst();
    final FileTransferStatistics last  = mFileStats.getLast();

    return FAPI_VALUES
        + lastIn
        + "/" + finished + "/" + count + "/" + (lc < 0 ? "-" : String.valueOf(lc))
        + (first == null ? "" : (" first" + first.getFileStatsReport()))
        + ((last == null || last == first) ? "" : (" last" + last.getFileStatsReport()));
  }

  public ProgressSessionStatistic getProgressStat()
  {
    long first = mFirstTs.get();
    if(first < 0)
      return NO_PROGRESS;

    final long now = mClock.currentTimeMillis();
    // getAndSet returns the start of the period that is ending and makes now the start of the next
    // one. The counters below are reset the same way, so this call consumes the period.
    first = mFirstTs.getAndSet(now);
    final long retryCount = mRetryCount.getAndSet(0);
    final long bytes = mPeriodBytesTransferred.getAndResetValue();

    // The period start was already moved above, so an idle poll still starts a fresh period.
    if(bytes == 0 && retryCount == 0)
      return NO_PROGRESS;

    // Duration runs from the period start to the last progress time, not to now. For example,
    // start 1000, last progress 1800 and now 2000 give 800 ms. If a period had retries but no
    // progress, the last progress time can lie before the start. The duration is then negative and
    // the rate becomes 0.
    final long duration = mLastTs.get() - first;

    // Age of the last server activity in clock milliseconds at the time of this poll.
    final long lastActSince = now - this.mLastServerActivityTs;

    return new ProgressSessionStatistic(this.mUuid, duration, bytes, retryCount, lastActSince, getApiStats());
  }

  @Override
  public String toString()
  {
    return
        "session-stats for [" + this.mUuid + "]"
        + " finished [" + this.mFinished + "]"
        + " period-bytes [" + this.mPeriodBytesTransferred.getValue() + "]"
        + " retry-count [" + this.mRetryCount + "]"
        + " @" + Integer.toHexString(System.identityHashCode(this));
  }

  // =========================================================================

  public static class ProgressSessionStatistic
  {
    private final String mUuid;
    private final long mDuration;
    private final long mBytes;
    private final double mMbps;
    private final long mRetryCount;
    private final long mNoServerActivitySince;
    private final String mFileApiReport;

    ProgressSessionStatistic(String pUuid,
                             long pDuration,
                             long  pBytes,
                             long pRetryCount,
                             long pNoServerActivitySince,
                             String pFileApiReport)
    {
      super();

      mUuid                   = pUuid;
      mDuration               = pDuration;
      mBytes                  = pBytes;
      // mbps() reads mDuration and mBytes, so it must run after both are assigned.
      mMbps                   = mbps();
      mRetryCount             = pRetryCount;
      mNoServerActivitySince  = pNoServerActivitySince;
      mFileApiReport          = pFileApiReport;
    }

    public String getSessionId()
    {
      return mUuid;
    }

    public long getDuration()
    {
      return mDuration;
    }

    public long getBytes()
    {
      return mBytes;
    }

    public double getMbps()
    {
      return mMbps;
    }

    public long getRetryCount()
    {
      return mRetryCount;
    }

    public long getNoServerActivitySince()
    {
      return mNoServerActivitySince;
    }

    private double mbps()
    {
      if(mDuration > 0)
        return Double.valueOf(mBytes * 8) / (mDuration * 1000);
      else
        return 0;
    }

    /**
     * Stays 0 until adjustPolledMbps is called.
     */
    private double mPolledMbps;

    public double getPolledMbps()
    {
      return mPolledMbps;
    }

    public double adjustPolledMbps(long pPollPeriod)
    {
      double smbps = 0.0d;

      if(pPollPeriod > 0)
      {
        /*
         * scale the rate of the measured period to the poll period:
         */
        smbps = getMbps() * (Double.valueOf(getDuration()) / pPollPeriod);
      }

      mPolledMbps = smbps;

      return this.mPolledMbps;
    }

    @Override
    public String toString()
    {
      // The rate is cut to a whole number here, so values below 1 Mbps print as 0.
      return ID_IS + mUuid
          + SESSION_VALUES
          + getRetryCount() + "/" + getNoServerActivitySince()
          + "/" + getBytes()
          + "/" + getDuration()
          + "/" + (long)getMbps()
          + " " + mFileApiReport;
    }
  }
}
