package solrafen.frameworks.io.gathering;

import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.io.ByteRateLimiter;
import solrafen.frameworks.io.PositionableInputStream;
import solrafen.frameworks.io.ThrottlingInputStream;
import solrafen.frameworks.util.ByteSizeSpec;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides an input stream view of on top of an {@linkplain OrderedChunkQueue}.
 * <p>
 * Supports throttling (up-to 1bps) and positioning.
 */
public class GatheringChunkInputStream extends InputStream implements ThrottlingInputStream,
        PositionableInputStream {

    private static final Logger sLog = LoggerFactory.getLogger(GatheringChunkInputStream.class);

    /** 1 bit per second, in megabytes per second. */
    final static double ONE_BPS = 0.000001D;

    final static long MB = 1024L * 1024L;

    /** 100 ms. */
    final static long MAX_WAIT_POLL_MILLIS = 100L;

    final static String LIMIT_FOR_NO_THROTTLING_PROP = "solrafen.io.throttling.limit";
    final static long LIMIT_FOR_NO_THROTTLING_DEF = 4L * MB;

    /**
     * the minimum number of bytes at the exit to use some throttling. Should be large enough to
     * avoid issues with race conditions. Configurable through a system property.
     */
    final static long LIMIT_FOR_NO_THROTTLING = ConfigProps
            .getLongProperty(System.getProperties(), LIMIT_FOR_NO_THROTTLING_PROP,
                    LIMIT_FOR_NO_THROTTLING_DEF);

    /** available bytes above which no throttling is applied. */
    private long mLimitForNoThrottling = LIMIT_FOR_NO_THROTTLING;
    /** by default 3 hours. */
    private long mLimitForFirstLevelThrottling = 3L * 60L * 60L;
    /** by default 90 mins. */
    private long mLimitForSecondLevelThrottling = 3L * 30L * 60L;

    private double mFirstLevelThrottling = 1D;

    /**
     * Where the actual data is read from.
     */
    private final OrderedChunkQueue mChunkQueue;

    /** the minimum throttling rate. */
    private final double mMinThrottledRate;

    private final ByteRateLimiter mRateLimiter;

    private volatile boolean mClosed;
    private volatile Chunk mCurrentChunk;
    private volatile Chunk.ChunkInputStream mCurrent;
    private final ThrottlingState mThrottlingState = new ThrottlingState();
    private ThrottlingObserver mThrottlingObserver;

    /** also used to reset earlier position. */
    private volatile long mPosition, mMark;

    enum ThrottledState {
        NOT_THROTTLED, THROTTLED, RECOVERING;
    }

    static class ThrottlingState {
        private volatile ThrottledState mState = ThrottledState.NOT_THROTTLED;

        boolean isNotThrottled() {
            return mState == ThrottledState.NOT_THROTTLED;
        }

        synchronized void reset() {
            mState = ThrottledState.NOT_THROTTLED;
        }

        synchronized void throttled() {
            mState = ThrottledState.THROTTLED;
        }

        synchronized void rateRecovered() {
            if (mState == ThrottledState.THROTTLED) {
                mState = ThrottledState.RECOVERING;
            }
        }

        synchronized void notThrottled() {
            // avoids race condition when the http transfer only recovers a few bytes before
            // returning to the filter that checks.
            if (mState == ThrottledState.RECOVERING) {
                mState = ThrottledState.NOT_THROTTLED;
            }
        }

        /**
         * either it did throttle and is still recovering or it did throttle
         * 
         * @see ThrottlingInputStream#didThrottle()
         */
        synchronized boolean didThrottle() {
            return mState == ThrottledState.THROTTLED || mState == ThrottledState.RECOVERING;
        }

        public String toString() {
            return String.valueOf(mState);
        }
    }

    /**
     * @param pMinThrottledRate minimum throttling rate; non-positive values fall back to 1bps.
     */
    public GatheringChunkInputStream(final OrderedChunkQueue pChunkQueue,
            final double pMinThrottledRate,
            final ByteRateLimiter pRateLimiter) {
        if (pChunkQueue == null)
            throw new IllegalArgumentException("Null chunk queue not allowed.");
        mChunkQueue = pChunkQueue;
        mMinThrottledRate = pMinThrottledRate <= 0 ? ONE_BPS : pMinThrottledRate;
        mRateLimiter = pRateLimiter;
        // must not be throttling at start
        noThrottle(-1L);
    }

    /**
     * Set the (maximum) limit (available bytes) for when the rate going under 1M will be reached.
     */
    void setLimits(final long pLimit4NoThrottling, final long pLimitForFirstLevelThrottling,
            final long pLimitForSecondLevelThrottling, final double pFirstLevelThrottling) {
        mLimitForNoThrottling = pLimit4NoThrottling;
        mLimitForFirstLevelThrottling = pLimitForFirstLevelThrottling;
        mLimitForSecondLevelThrottling = pLimitForSecondLevelThrottling;
        mFirstLevelThrottling = pFirstLevelThrottling;
    }

    long getLimit4NoThrottling() {
        return mLimitForNoThrottling;
    }

    OrderedChunkQueue getChunkQueue() {
        return mChunkQueue;
    }

    ByteRateLimiter getRateLimiter() {
        return mRateLimiter;
    }

    private void startingCurrent() {
        mCurrentChunk.setTransferring();
    }

    private void releaseCurrent() throws IOException {
        mCurrent.close();
        // sets removing or removed.
        mChunkQueue.setTransferred(mCurrentChunk);
    }

    boolean mayLimitRate() {
        // not the last chunk present or still expected, thus not throttle if the last
        // chunk is being read.
        if (!(mCurrentChunk.isLast() || mChunkQueue.isAllChunkReceived())) {
            return true;
        }
        return false;
    }

    private void reportRateChanged(final double pDelta, final long pAllAvailable) {
        if (sLog.isTraceEnabled()) {
            if (pDelta < (-ONE_BPS / 10D) || pDelta > (ONE_BPS / 10D)) {
                sLog.trace("Changed throttling rate to ["
                        + ByteRateLimiter.formatMbps(mRateLimiter.getRate())
                        + "], available bytes ["
                        + ByteSizeSpec.format(pAllAvailable) + "]");
            }
        }
    }

    private boolean limitRate(final long pAllAvailable) {
        // no throttling above the limit or when the minimum rate exceeds the first level.
        if (pAllAvailable > mLimitForNoThrottling || mMinThrottledRate > mFirstLevelThrottling) {
            return false;
            // 3 hours: 1bps <=> at least 3 hours to get under 1 megabyte using the default chunk
            // size.
        } else if (pAllAvailable > mLimitForFirstLevelThrottling) {
            final double delta = mRateLimiter.setRate(mFirstLevelThrottling);
            if (sLog.isTraceEnabled()) {
                reportRateChanged(delta, pAllAvailable);
            }
            return true;
        } else {
            // twice the minimum rate above the second level, the minimum rate below it.
            final int factor = pAllAvailable > this.mLimitForSecondLevelThrottling ? 2 : 1;
            final double delta = mRateLimiter.setRate(mMinThrottledRate * factor);
            if (sLog.isTraceEnabled()) {
                reportRateChanged(delta, pAllAvailable);
            }
            return true;
        }
    }

    /**
     * Returns the number of bytes to read considering the max rate as configured and the current
     * total available.
     */
    protected int throttle(final int pBytes, final long pAllAvailable) {

        if (mRateLimiter != null && limitRate(pAllAvailable)) {
            final int result = mRateLimiter.throttle(pBytes);
            if (result != pBytes) {
                mThrottlingState.throttled();
                if (mThrottlingObserver != null) {
                    mThrottlingObserver.throttling(true);
                }
            } else {
                mThrottlingState.notThrottled();
                if (mThrottlingObserver != null) {
                    mThrottlingObserver.throttling(false);
                }
            }
            return result;
        } else {
            noThrottle(pAllAvailable);
            return pBytes;
        }
    }

    /**
     * Releases throttling
     */
    protected void noThrottle(final long pAllAvailable) {
        if (mThrottlingState.isNotThrottled()) {
            // nothing to do
            return;
        }
        if (mRateLimiter != null) {
            final double delta = mRateLimiter.setRate(Double.MAX_VALUE);
            // -1 if not set
            if (sLog.isTraceEnabled() && pAllAvailable >= 0) {
                reportRateChanged(delta, pAllAvailable);
            }
            // reset its timer.
            mRateLimiter.throttle(0);
        }
        // set the state first, since the observer may invoke throttling.
        mThrottlingState.notThrottled();
        if (mThrottlingObserver != null) {
            mThrottlingObserver.throttling(false);
        }
    }

    ThrottlingObserver getThrottlingObserver() {
        return mThrottlingObserver;
    }

    void setThrottlingObserver(final ThrottlingObserver pObserver) {
        mThrottlingObserver = pObserver;
    }

    /**
     * @return true if a throttling was triggered.
     */
    @Override
    public boolean didThrottle() {
        return mThrottlingState.didThrottle();
    }

    /**
     * Flags that the throttling rate recovered and reset on the next check.
     */
    @Override
    public void rateRecovered() {
        mThrottlingState.rateRecovered();
    }

    @Override
    public int read() throws IOException {
        final Chunk.ChunkInputStream isbuffer = getStream();
        if (isbuffer == null)
            return -1;

        final int result = isbuffer.read();
        // last chunk is being read or set the last one?
        if (mayLimitRate()) {
            // read byte and return
            throttle(1, mChunkQueue.getAllAvailable() + isbuffer.remaining());
        } else {
            noThrottle(mChunkQueue.getAllAvailable() + isbuffer.remaining());
        }
        // didn't buffer finish?
        if (!isbuffer.hasRemaining()) {
            // release
            releaseCurrent();
        }

        mPosition++;
        return result;
    }

    /**
     * throttles the read bytes and can return less bytes than what was asked if the rate is too
     * high!
     */
    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        // contract prescribes
        if (isClosed() || mChunkQueue.isClosed())
            return -1;

        // contract prescribes that this method returns 0 in such a case
        if (len == 0)
            return 0;

        // get stream
        Chunk.ChunkInputStream isbuffer = getStream();
        // contract prescribes
        if (isbuffer == null)
            return -1;

        // can read via this stream up-to
        final long availableGlobal = mChunkQueue.getAllAvailable() + isbuffer.remaining();
        int result = len > availableGlobal ? (int) availableGlobal : len;

        if (mayLimitRate()) {
            // throttle the result.
            result = throttle(result, availableGlobal);
        } else {
            noThrottle(availableGlobal);
        }

        int count = 0;
        // start reading from current buffer stream and continue
        // with others if needed.
        while (count < result && isbuffer != null) {
            // can read only up-to how much is still in this instance.
            final int remaining = isbuffer.remaining();
            // doesn't even fit what is remaining in this entry
            final int toRead = result - count > remaining ? remaining : result - count;
            count += isbuffer.read(b, off + count, toRead);
            // buffer finished?
            if (!isbuffer.hasRemaining()) {
                releaseCurrent();
            }
            // to read more and the last buffer has been replaced
            if (count < result) {
                isbuffer = getStream();
            }
        }
        // this happens if the incoming stream was closed or the buffer has been closed
        // and returned earlier than had the bytes reported as available
        if (count < result)
            return -1;

        mPosition += result;
        return result;
    }

    /**
     * Gets a stream with data available or {@code null} if the buffer has been closed or it is
     * fully consumed.
     */
    private Chunk.ChunkInputStream getStream() throws IOException {
        if (mClosed)
            return null;

        if (mCurrent != null && mCurrent.hasRemaining())
            return mCurrent;

        mCurrent = null;
        while (mCurrent == null) {

            // nothing or the last has been read
            if (mClosed || mChunkQueue.isClosed())
                return null;

            try {
                mCurrentChunk = mChunkQueue.poll(MAX_WAIT_POLL_MILLIS, TimeUnit.MILLISECONDS);
                // EOF and match!
                if (mCurrentChunk == null && mChunkQueue.isAllChunkReceived())
                    return null;
                if (mClosed) {
                    // buffer queue maybe not yet closed, but these do.
                    mCurrentChunk = null;
                }
                if (mCurrentChunk != null) {
                    // mark reading any data if needed
                    startingCurrent();
                    mCurrent = mCurrentChunk.openStream();
                    // since it was read, if there is nothing there, then remove.
                    // read only once, no need to investigate the mCurrent reading.
                    // Note that in some cases an empty entry might be there.
                    if (!mCurrent.hasRemaining()) {
                        releaseCurrent();
                        mCurrent = null;
                    }
                }
            } catch (final InterruptedException e) {
                // just treat it as EOF and continue
                return null;
            }

        }
        return mCurrent;
    }

    /** Forwards to the given position and returns the current chunk. */
    private Chunk skipChunksTo(long pPosition) throws IOException {
        if (mClosed)
            return null;

        // this is caused by a previous bad condition reported about this.
        // this only shows up here after a reposition, since usually the code is
        // in reading mode, not skipping chunks to get to an earlier position.
        if (mCurrent != null || mCurrentChunk != null)
            throw new IllegalStateException("Expected current to be null.");

        long pos = 0L; int skiped = 0;

        // stops when a chunk was found, the stream or queue is closed, or at EOF
        while (mCurrentChunk == null && !mClosed && !mChunkQueue.isClosed()) {

            try {
                mCurrentChunk = mChunkQueue.poll(MAX_WAIT_POLL_MILLIS, TimeUnit.MILLISECONDS);
                // EOF and match!
                if (mCurrentChunk == null && mChunkQueue.isAllChunkReceived())
                    break;
                if (mClosed) {
                    // buffer queue maybe not yet closed, but these do.
                    mCurrentChunk = null;
                }
                if (mCurrentChunk != null) {
                    // skip next chunk?
                    if (pos + mCurrentChunk.getLength() < pPosition) {
                        pos += mCurrentChunk.getLength();
                        mCurrentChunk = null;
                        skiped++;
                        continue;
                    }
                    // now start skipping to get to the desired position.
                    startingCurrent();
                    mCurrent = mCurrentChunk.openStream();
                    // since it was read, if there is nothing there, then remove.
                    // read only once, no need to investigate the mCurrent reading.
                    // Note that in some cases an empty entry might be there.
                    if (!mCurrent.hasRemaining()) {
                        releaseCurrent();
                        mCurrent = null;
                        mCurrentChunk = null;
                    }
                }
            } catch (final InterruptedException e) {
                // just treat it as EOF and continue
                return null;
            }

        }

        mPosition = pos;
        skip(pPosition - mPosition);
        return mCurrentChunk;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ", current: " + mCurrent
                + ", closed: " + mClosed + ", buffer-queue: "
                + mChunkQueue;
    }

    @Override
    public long skip(final long len) throws IOException {

        // contract prescribes
        if (isClosed() || mChunkQueue.isClosed())
            return 0L;

        // contract prescribes that this method returns 0 in such a case
        if (len == 0L)
            return 0L;

        // get stream
        Chunk.ChunkInputStream isbuffer = getStream();
        // contract prescribes
        if (isbuffer == null)
            return -1;

        // can read via this stream up-to
        final long availableGlobal = mChunkQueue.getAllAvailable() + isbuffer.remaining();
        long result = len > availableGlobal ? availableGlobal : len;

        int count = 0;
        // start skipping in current buffer stream and continue
        // with others if needed.
        while (count < result && isbuffer != null) {
            // can read only up-to how much is still in this instance.
            final int remaining = isbuffer.remaining();
            // doesn't even fit what is remaining in this entry
            final long toRead = result - count > remaining ? remaining : result - count;
            final long skipped = isbuffer.skip(toRead);
            if (skipped < 0) {
                mPosition += count;
                return count;
            }
            count += skipped;
            // buffer finished?
            if (!isbuffer.hasRemaining()) {
                releaseCurrent();
            }
            // to read more and the last buffer has been replaced
            if (count < result) {
                isbuffer = getStream();
            }
        }
        // this happens if the incoming stream was closed or the buffer has been closed
        // and returned earlier than had the bytes reported as available
        if (count < result) {
            mPosition += count;
            return count;
        }

        mPosition += result;
        return result;
    }

    @Override
    public int available() throws IOException {
        if (isClosed() || mChunkQueue.isClosed())
            return 0;

        // last buffer.
        long result = mChunkQueue.getAllAvailable();
        if (mCurrent != null) {
            // also consider if there is stuff to buffer.
            result += mCurrent.remaining();
        }

        return result > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) result;
    }

    @Override
    public void close() {
        if (sLog.isTraceEnabled()) {
            sLog.trace("Closing at position [" + mPosition + "] state [" + mThrottlingState
                    + "]");
        }
        mClosed = true;
        if (mCurrent != null) {
            try {
                mCurrent.close();
            } catch (final IOException e) {
                // ignore
            }
        }
        mThrottlingState.reset();
        if (mThrottlingObserver != null) {
            mThrottlingObserver.throttling(false);
        }
        mThrottlingObserver = null;
    }

    /**
     * True if closed.
     */
    public boolean isClosed() {
        return mClosed;
    }

    @Override
    public void mark(final int pReadlimit) {
        mMark = mPosition;
    }

    @Override
    public void reset() throws IOException {
        // back to the mark position
        mPosition = 0L;
        mCurrent = null;
        // since chunks are transient (care should be taken to NOT allow mark and position after some gaps because they will just not be there).
        mCurrentChunk = null;
        mChunkQueue.reset();
        // advance to desired mark position: need to consume all chunks before currentChunk
        skipChunksTo(mMark);
        if (sLog.isTraceEnabled()) {
            sLog.trace("Reset at position [" + mPosition + "]");
        }
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public void reposition(long pPosition) throws IOException {
        mMark = pPosition;
        reset();
    }

}
