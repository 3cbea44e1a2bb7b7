/*
 * Wraps a NativePool of fixed-size native buffers behind the SystemBufferPool interface, turning
 * each NativeBuffer it borrows or retrieves into a NativeDataBuffer that is tied to this pool and
 * marked used. The sizing constructor builds two specs, a primary one from its arguments and a
 * secondary one from system properties, and derives how many secondary buffers must stay free. The
 * UUID constructor passes no specs and switches the small-buffer helper off. Borrows retry with
 * backoff until a buffer appears or the wait condition gives up, and returns hand a buffer back to
 * the native pool only when this pool owns it. Diagnostics, statistics and close share the
 * instance lock, and the statistics calls return null once the native pool is closed.
 */
package solrafen.frameworks.io.pool;

import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.io.buffer.DataBuffer;
import solrafen.frameworks.io.buffer.NativeDataBuffer;
import solrafen.frameworks.util.nativex.memory.ExhaustedPoolStats;
import solrafen.frameworks.util.nativex.memory.NativeBuffer;
import solrafen.frameworks.util.nativex.memory.NativeBufferException;
import solrafen.frameworks.util.nativex.memory.NativePool;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provide access to shared native data buffers of predefined sizes.
 * Maintains at-most n buffers each of x bytes capacity.
 */
public class BufferPoolWNative implements SystemBufferPool {
    /** logger instance. */
    private static final Logger sLog = LoggerFactory.getLogger(BufferPoolWNative.class);

    /**
     * Every borrow, return, transfer, statistic and close call goes to this pool; the rest of the
     * class reads spec 0 as the primary size and spec 1, when present, as the small secondary
     * size.
     */
    private final NativePool mNativePool; // to work either server or client side native pools
    private final SmallNativeBuffers mSmallBuffersPool;
    /**
     * Threshold handed to borrowBufferIf; derived from the secondary buffer count in the sizing
     * constructor and fixed at 1 in the UUID constructor.
     */
    private final long mMinFreeSmallBuffers;
    /**
     * Keeps the previous exhausted-pool snapshot so each getExhaustedPoolsStatistics call can
     * report the change since the last one.
     */
    private final ExhaustedPoolsStatistics mPoolsStats = new ExhaustedPoolsStatistics();
    /**
     * Built lazily by getName and cached; null until the first call.
     */
    private String mName;

    /**
     * Creates a new pool. will create two internal pools, one with buffer size <tt>pBufferCapacity</tt>
     * the other with system.buffer-pool.secondary.buffer-size from properties.
     * @param pBufferCapacity byte capacity of each buffer.
     * @param pMaxBuffers maximum number of buffers in the pool.
     * @throws BufferPoolException on pool related exception.
     */
    public BufferPoolWNative(int pBufferCapacity, int pMaxBuffers) throws BufferPoolException {
        mSmallBuffersPool = new SmallNativeBuffers();
        // Order matters: spec 0 is the primary size reported by getBufferMaxCapacity and spec 1 is
        // the small-buffer size. The secondary size and count fall back to 102400 bytes and 1000
        // buffers when their properties are unset.
        final NativePool.PoolSpec[] specs = new NativePool.PoolSpec[] {
                newSpec(pBufferCapacity, pMaxBuffers),
                newSpec(ConfigProps.getIntProperty(System.getProperties(), "system.buffer-pool.secondary.buffer-size",
                                102400),
                        ConfigProps.getIntProperty(System.getProperties(), "system.buffer-pool.secondary.max-capacity",
                                1000))
        };
        try {
            //share memory key, for now allocate using a predefined
            final int key   = ConfigProps.getIntProperty(System.getProperties(),
                    "system.buffer-pool.native-key", 1351176773);

            mNativePool = new NativePool(key, "00000000-0000-0000-0000-000000000000", specs);
        } catch (NativeBufferException e) {
            // Native creation errors surface as BufferPoolException with the ON_INIT hint, so
            // callers only handle the pool's own exception type.
            throw new BufferPoolException("Error creating pool: " + e, e, BufferPoolException.Hint.ON_INIT);
        }
        if (sLog.isDebugEnabled()) sLog.debug("Initialized native buffers with: " + Arrays.toString(specs));
        // Read from the spec array built above, so it is the configured secondary count.
        final long maxSmallBuffers = specs[1].getMaxBufferCount(); //small or secondary buffers count of buffers
        final double minFreeRatio = ConfigProps.getDoubleProperty(System.getProperties(),
                "system.buffer-pool.secondary.min-free.ratio", 10.0); //defailt is 1/10
        // Example: 1000 secondary buffers with ratio 10.0 give round(100.0) = 100 buffers kept
        // free; 3 buffers give round(0.3) = 0, which Math.max raises to 1.
        final long minFree = Math.max(1, Math.round(maxSmallBuffers / minFreeRatio)); //min 1 buffer
        mMinFreeSmallBuffers = minFree;
        sLog.warn("Minimum free buffers for small files read ahead: " + mMinFreeSmallBuffers);
    }
    /**
     * create a pool with settings from system properties.
     * @throws BufferPoolException on internal error.
     */
    public BufferPoolWNative() throws BufferPoolException {
        // A null UUID is passed on unchanged to the native pool.
        this(null);
    }
    /**
     * create a pool with settings from system properties with UUID.
     * assume uuid is provider.
     * @param pUUID owner uuid.
     * @throws BufferPoolException on internal error.
     */
    public BufferPoolWNative(String pUUID) throws BufferPoolException {
        // Small-buffer support is disabled here: isSmallBuffer reports false for every size, so
        // the helper's two borrow methods return null and callers must use the main borrow path.
        mSmallBuffersPool = new SmallNativeBuffers(){
            @Override
            public boolean isSmallBuffer(long pSize) {
                return false;
            }
        };
        try {
            final int key   = ConfigProps.getIntProperty(System.getProperties(),
                    "system.buffer-pool.native-key", 1351176773);

            // The explicit cast fixes the type of null to the spec array.
            mNativePool = new NativePool(key, pUUID, (NativePool.PoolSpec[]) null);
        } catch (NativeBufferException e) {
            throw new BufferPoolException("Error creating pool: " + e, e, BufferPoolException.Hint.ON_INIT);
        }
        // With no specs to derive from, the min-free threshold is one buffer.
        mMinFreeSmallBuffers = 1;
    }
    private static NativePool.PoolSpec newSpec(int pBufferCapacity, int pMaxBuffers) {
        return new NativePool.PoolSpec(pBufferCapacity, pMaxBuffers);
    }
    public NativePool getNativePool() {
        return mNativePool;
    }

    /**
     * get internal active buffer key.
     * @return key used by this buffer pool.
     */
    public int getSharedMemoryKey() {
        return mNativePool.getSharedMemoryKey();
    }

    /**
     * give NativeDataBuffer to uuid.
     * @param pBuffer buffer.
     * @param pUuid uuid.
     * @return true successfully.
     */
    public boolean giveBufferTo(NativeDataBuffer pBuffer, String pUuid) {
        // Failures are logged. The method returns true only when the transfer happened.
        try {
            if (sLog.isTraceEnabled()) sLog.trace("Giving to uuid: " + pUuid + ", buffer <" + pBuffer.getNativeBuffer() + ">");
            // The transfer acts on the underlying NativeBuffer; this method does not change the
            // wrapper.
            mNativePool.giveBufferTo(pBuffer.getNativeBuffer(), pUuid);
            if (sLog.isTraceEnabled()) sLog.trace("Given to uuid: " + pUuid + ", buffer <" + pBuffer.getNativeBuffer() + ">");
        } catch (NativeBufferException e) {
            sLog.error("Error giving buffer <" + pBuffer.getNativeBuffer() + "> to new owner uuid: " + pUuid, e);
            return false;
        } catch (Throwable e) {
            // Any other throwable, errors included, also ends in a false result instead of
            // propagating.
            sLog.error("Error' giving buffer <" + pBuffer.getNativeBuffer() + "> to new owner uuid: " + pUuid , e);
            return false;
        }
        return true;
    }
    /**
     * Label of simple class name, identity hash in hex and the native pool's text, e.g.
     * "BufferPoolWNative@1b6d3586 - pool: ..."; it is cached, so later changes in the pool's text
     * are not reflected.
     */
    private String getName() {
        if (mName == null) {
            mName = getClass().getName();
            mName = mName.substring(mName.lastIndexOf('.') + 1);
            mName += '@' + Integer.toHexString(System.identityHashCode(this)) + " - pool: " + mNativePool;
        }
        return mName;
    }

    @Override
    public int getBufferMaxCapacity() {
        // Reports only the primary spec's capacity, narrowed to int.
        return (int) mNativePool.getPoolSpecs()[0].getBufferCapacity();
    }

    @Override
    public int getMaxActive() {
        // Sums the counts of all specs, e.g. 200 primary plus 1000 secondary gives 1200.
        final NativePool.PoolSpec[] specs = mNativePool.getPoolSpecs();
        int result = 0;
        for (NativePool.PoolSpec spec : specs) {
            result += spec.getMaxBufferCount();
        }
        return result;
    }
    @Override
    public long getMaxMemory() {
        final NativePool.PoolSpec[] specs = mNativePool.getPoolSpecs();
        long result = 0;
        for (NativePool.PoolSpec spec : specs) {
            // Example: 200 buffers of 1048576 bytes plus 1000 of 102400 bytes gives 209715200 +
            // 102400000 = 312115200 bytes.
            result += spec.getMaxBufferCount() * spec.getBufferCapacity();
        }
        return result;
    }
    @Override
    public SmallBuffersPool getSmallBuffersPool() {
        return mSmallBuffersPool;
    }

    @Override
    public DataBuffer borrowBuffer(long pSize) throws BufferPoolException {
        // With a null condition the borrow never stops on its own; it retries until a buffer is
        // free.
        return borrowBuffer(pSize, null);
    }
    private String idOf(NativeDataBuffer pBuf) {
        return pBuf.getNativeBuffer().getId();
    }

    @Override
    public DataBuffer borrowBuffer(final long pSize, final BufferPool.WaitCondition pCondition) throws BufferPoolException {
        if (sLog.isTraceEnabled()) sLog.trace(getName() + ", before borrow: " + getPoolDiagnostic());
        NativeDataBuffer result = null;
        // Each round tries the native pool once; on failure it either asks the condition whether
        // to keep waiting or, with no condition, just retries after a backoff sleep.
        for (int attempt = 1; result == null; attempt ++) {
            try {
                NativeBuffer nb;
                // The view starts at offset 0 and is limited to the requested size, not to the
                // native buffer's capacity.
                if ((nb = mNativePool.borrowBuffer(pSize)) != null) result = new NativeDataBuffer(nb, 0, (int) pSize, this);
                if (result != null) {
                    result.markUsed();
                    if (sLog.isTraceEnabled()) sLog.trace(getName() + ", borrowed buffer:: " + idOf(result));
                } else if (pCondition != null && ! pCondition.waitForBuffer()) {
                    // A false from waitForBuffer ends the loop with the POOL_EXHAUSTED_STOP_WAIT
                    // hint, which lets callers tell giving up apart from an internal error.
                    throw new BufferPoolException(getName() + ", pool exhausted.", null, BufferPoolException.Hint.POOL_EXHAUSTED_STOP_WAIT);
                }
            } catch (NativeBufferException e) {
                throw new BufferPoolException(getName() + ", error accessing pool : " + e, e, BufferPoolException.Hint.UNKNOWN);
            } catch (Throwable e) {
                // The exhausted exception thrown above lands in this handler, so it is rethrown as
                // is instead of being wrapped with the UNKNOWN hint.
                if (e instanceof BufferPoolException) throw (BufferPoolException) e;
                throw new BufferPoolException(getName() + ", error in borrowBuffer: " + e, e, BufferPoolException.Hint.UNKNOWN);
            }
            if (result == null) {
                // The sleep sits outside the try, and an interrupt only ends it early before the
                // next attempt; the growing attempt number is what getBackoffMs receives.
                try {Thread.sleep(SysBufferPool.getBackoffMs(attempt));} catch (InterruptedException e) {}
            }
        }
        return result;
    }
    /**
     * borrow a buffer if free buffers count stay above min-free.
     * @param pSize size of native buffer.
     * @return data buffer or null.
     */
    public DataBuffer borrowBufferIfMinFree(long pSize) throws BufferPoolException {
        NativeDataBuffer result = null;
        try {
            NativeBuffer nb;
            // A single try with no waiting: mMinFreeSmallBuffers is passed as the threshold, and a
            // null from the native pool is returned to the caller as null.
            if ((nb = mNativePool.borrowBufferIf(pSize, mMinFreeSmallBuffers)) != null) {
                result = new NativeDataBuffer(nb, 0, (int) pSize, this);
                result.markUsed();
                if (sLog.isTraceEnabled()) sLog.trace(getName() + ", borrowed buffer:: " + idOf(result));
            }
        } catch (NativeBufferException e) {
            throw new BufferPoolException(getName() + ", error accessing pool : " + e, e, BufferPoolException.Hint.UNKNOWN);
        } catch (Throwable e) {
            if (e instanceof BufferPoolException) throw (BufferPoolException) e;
            throw new BufferPoolException(getName() + ", error in borrowBufferIfMinFree: " + e, e, BufferPoolException.Hint.UNKNOWN);
        }
        return result;
    }
    /**
     * return to caller a data bufer specified by spec.
     * @param pSpec retrieval spec.
     * @return a data buffer.
     * @throws BufferPoolException on internal error.
     */
    public DataBuffer getBuffer(NativeDataBuffer.Spec pSpec) throws BufferPoolException {
        // A null spec is rejected directly with IllegalArgumentException rather than wrapped in
        // BufferPoolException.
        if (pSpec == null) throw new IllegalArgumentException("Null spec not allowed.");
        try {
            // Looks up an existing buffer by the spec's pool key and id instead of taking a free
            // one; the view is sized by the spec's buffer size.
            NativeBuffer buf = mNativePool.getBuffer(pSpec.getPoolKey(), pSpec.getBufId());
            NativeDataBuffer result = new NativeDataBuffer(buf, 0, (int) pSpec.getBufSize(), this);
            result.markUsed();
            if (sLog.isTraceEnabled()) sLog.trace(getName() + ", retrieved buffer: " + idOf(result));
            return result;
        } catch (NativeBufferException e) {
            throw new BufferPoolException("Error retrieving buffer with : " + pSpec + ", error: " + e, e, BufferPoolException.Hint.ON_RETRIEVE);
        }
    }
    private boolean isOwner(NativeDataBuffer pBuffer) {
        return pBuffer.isOwner(this);
    }
    @Override
    public void returnBuffer(DataBuffer pBorrowed) throws BufferPoolException {
        if (pBorrowed == null) {
            // A null return is only logged, so callers can pass a buffer they never obtained
            // without failing.
            sLog.warn(getName() + ", returned buffer is null.");
            return;
        }
        if (! (pBorrowed instanceof NativeDataBuffer)) throw new IllegalArgumentException(
                "Expecting a NativeDataBuffer, not: " + pBorrowed);
        NativeDataBuffer ndb = (NativeDataBuffer) pBorrowed;
        if (sLog.isTraceEnabled()) {
            String id = idOf(ndb);
            sLog.trace(getName() + ", returning (owned buffer [" + isOwner(ndb) + "]) buffer: " + id);
        }
        try {
            // The buffer is marked unused in every case, but only a buffer this pool owns goes
            // back to the native pool.
            ndb.markUnused();
            if (isOwner(ndb)) mNativePool.returnBuffer(ndb.getNativeBuffer());
            if (sLog.isTraceEnabled()) sLog.trace(getName() + ", after return: " + getPoolDiagnostic());
        } catch (NativeBufferException e) {
            throw new BufferPoolException("Error returning buffer: " + pBorrowed + ", to pool: " + e,
                    e, BufferPoolException.Hint.ON_RETURN);
        }
    }

    /**
     * release all buffers owned by uuid.
     * @param pUuid uuid.
     */
    public void releaseAll(String pUuid) {
        try {
            // Errors are logged, not thrown, so callers get no sign of a failed release.
            mNativePool.releaseAll(pUuid);
        } catch (NativeBufferException e) {
            sLog.error("Error for relase all with uuid: " +  pUuid, e);
        }
    }
    /**
     * Returns null for a closed pool, which shows as "null" in getPoolDiagnostic, and turns a
     * native error into its text so diagnostics can be built inside logging calls without
     * throwing.
     */
    private synchronized String internalGetDiagnostics() {
        try {
            if (mNativePool.isClosed()) return null;
            return mNativePool.getDiagnostics();
        } catch (NativeBufferException e) {
            sLog.error("Error for getDiagnostics: " + e, e);
            return String.valueOf(e);
        }
    }
    @Override
    public String getPoolDiagnostic() {
        return getName() + " - BufferPool diagnostic, with : " + internalGetDiagnostics();
    }

    public synchronized String getRawStatistics() throws BufferPoolException {
        try {
            // Checked first so a closed pool yields null rather than a native call.
            if (mNativePool.isClosed()) return null;
            return mNativePool.getStatistics();
        } catch (Exception e) {
            throw new BufferPoolException("Error getting raw statistics: " +  e, e, BufferPoolException.Hint.UNKNOWN);
        }
    }
    public NativePoolStatistics getStatistics() throws BufferPoolException {
        try {
            // A closed pool gives a null raw string, which is passed to
            // NativePoolStatistics.create as is.
            return NativePoolStatistics.create(getRawStatistics());
        } catch (Exception e) {
            // Exceptions from getRawStatistics keep their hint; only parsing failures are wrapped.
            if (e instanceof BufferPoolException) throw (BufferPoolException) e;
            throw new BufferPoolException("Error parsing raw statistics: " +  e, e, BufferPoolException.Hint.UNKNOWN);
        }
    }
    public synchronized ExhaustedPoolsStatistics getExhaustedPoolsStatistics() throws BufferPoolException {
        try {
            if (mNativePool.isClosed()) return null;
            ExhaustedPoolStats[] stats = mNativePool.getExhaustedPoolStats();
            if (sLog.isTraceEnabled()) sLog.trace("ExhaustedPoolsStatistics: " + Arrays.toString(stats));
            // Updating the shared holder under the lock keeps its current and delta arrays from
            // the same snapshot; the same holder object is returned each time, so its contents
            // change on the next call.
            mPoolsStats.updateStats(stats);
            return mPoolsStats;
        } catch (Exception e) {
            throw new BufferPoolException("Error getting exhausted statistics: " +  e, e, BufferPoolException.Hint.UNKNOWN);
        }
    }
    @Override
    public synchronized void close() throws BufferPoolException
    {
        try {
            mNativePool.close();
        } catch (NativeBufferException e) {
            // Native close errors carry the ON_CLOSE hint.
            throw new BufferPoolException("Error closing buffer pool: " + e, e, BufferPoolException.Hint.ON_CLOSE);
        }
    } // end close()

    @Override
    public void destroy() throws BufferPoolException
    {
        // Destroy does nothing beyond close.
        close();
    } // end destroy()

    @Override
    public boolean isClosed()
    {
        return mNativePool.isClosed();
    }

    @Override
    public String toString() {
        return getName();
    }

    /** Helper class for SmallBuffers pool. */
    private class SmallNativeBuffers implements SystemBufferPool.SmallBuffersPool
    {
        /** Exclude this buffer if is not small or not configured. */
        @Override
        public boolean isSmallBuffer(long pSize)
        {
            // Small means a non-negative size no larger than the secondary spec's capacity; with a
            // 102400-byte secondary spec, 4096 and 102400 qualify while 102401 and -1 do not, and
            // a pool with a single spec has no small buffers.
            if (pSize >= 0 && mNativePool.getPoolSpecs().length > 1
                                             && pSize <= mNativePool.getPoolSpecs()[1].getBufferCapacity())
            {
                return true;
            }
            return false;
        }

        @Override
        public DataBuffer borrowBuffer(long pSize, BufferPool.WaitCondition pCond) throws BufferPoolException {
            if (isSmallBuffer(pSize)) {
                // Goes through the outer borrow with the same size, so its wait and backoff rules
                // apply.
                return BufferPoolWNative.this.borrowBuffer(pSize, pCond);
            }
            // Null tells the caller the size is not small and another path is needed.
            return null;
        }

        @Override
        public DataBuffer borrowBufferIfMinFree(long pSize) throws BufferPoolException {
            if (isSmallBuffer(pSize)) {
                return BufferPoolWNative.this.borrowBufferIfMinFree(pSize);
            }
            return null;
        }

        @Override
        public boolean returnBuffer(DataBuffer pBorrowed) throws BufferPoolException
        {
            if (mNativePool.getPoolSpecs().length > 1) {
                // Classifies by the byte buffer's capacity, and a larger buffer is left untouched
                // with a false result so the caller can return it elsewhere.
                final int size = pBorrowed.asByteBuffer().capacity();
                if (size <= mNativePool.getPoolSpecs()[1].getBufferCapacity()) {
                    BufferPoolWNative.this.returnBuffer(pBorrowed);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Exhausted pools statistics.
     */
    public static class ExhaustedPoolsStatistics {
        /** current stats. */
        private ExhaustedPoolStats[] mStats;
        /** stats update. */
        private ExhaustedPoolStats[] mUpdate;
        /**
         * The new array must have at least as many entries as the previous one, in the same order,
         * since entries are diffed by index; on the first call the raw snapshot itself serves as
         * the update.
         */
        private ExhaustedPoolStats[] diffFrom(ExhaustedPoolStats[] pStats) {
            if (mStats == null) return pStats; // first time
            final ExhaustedPoolStats[] result = new ExhaustedPoolStats[mStats.length];
            for (int i = 0; i < mStats.length; i++) {
                result[i] = pStats[i].diff(mStats[i]);
            }
            return result;
        }
        void updateStats(ExhaustedPoolStats[] pStats) {
            // The diff has to be taken before mStats is overwritten, otherwise the snapshot would
            // be compared with itself.
            final ExhaustedPoolStats[] update = diffFrom(pStats);
            mStats = pStats;
            mUpdate = update;
        }
        /**
         * get current stats.
         * @return latest refresh..
         */
        public ExhaustedPoolStats[] getCurrentPoolStats() {
            // Null until the first update.
            return mStats;
        }
        /**
         * stats update.
         * @return stats diff from previous.
         */
        public ExhaustedPoolStats[] getPoolStatsUpdate() {
            // Null until the first update; after the first one it is the same array as the current
            // stats.
            return mUpdate;
        }
    }
}
