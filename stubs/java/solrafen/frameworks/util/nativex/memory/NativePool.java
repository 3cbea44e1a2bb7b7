/*
 * STAND-IN: in-process replacement for the native shared-memory buffer library, which can't be
 * had here. Pools of direct byte buffers live in this JVM, registered under the shared-memory key
 * so that a second handle (same key, other owner uuid) reaches the same buffers. See README,
 * "Stand-ins".
 */
package solrafen.frameworks.util.nativex.memory;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A handle on the pools registered under a shared-memory key, for one owner uuid. The handle that
 * passes pool specs creates the pools; a handle without specs attaches to existing ones.
 */
public class NativePool
{
    private static final Logger sLog = LoggerFactory.getLogger(NativePool.class);

    private static final Map<Integer, Segment> sSegments = new HashMap<Integer, Segment>();

    private final Segment mSegment;
    private final String mUuid;
    private volatile boolean mClosed;

    public NativePool(final int pKey, final String pUuid, final PoolSpec[] pSpecs) throws NativeBufferException
    {
        mUuid = pUuid;
        synchronized (sSegments)
        {
            if (pSpecs != null)
            {
                if (pSpecs.length == 0)
                    throw new NativeBufferException("No pool spec given for key " + pKey);
                mSegment = new Segment(pKey, pSpecs);
                sSegments.put(pKey, mSegment);
            }
            else
            {
                mSegment = sSegments.get(pKey);
                if (mSegment == null)
                    throw new NativeBufferException("No pool with key " + pKey);
            }
        }
        synchronized (mSegment)
        {
            if (!mSegment.mAttached.containsKey(pUuid))
                mSegment.mAttached.put(pUuid, System.currentTimeMillis());
        }
        if (sLog.isDebugEnabled())
            sLog.debug("Attached [" + pUuid + "] to " + this);
    }

    public int getSharedMemoryKey()
    {
        return mSegment.mKey;
    }

    public PoolSpec[] getPoolSpecs()
    {
        return mSegment.mSpecs.clone();
    }

    public boolean isClosed()
    {
        return mClosed;
    }

    /** @return a free buffer of the smallest pool that fits pSize, or null when it has none */
    public NativeBuffer borrowBuffer(final long pSize) throws NativeBufferException
    {
        return borrowBufferIf(pSize, 0);
    }

    /** @return a buffer as borrowBuffer does, if at least pMinFree buffers of its pool stay free */
    public NativeBuffer borrowBufferIf(final long pSize, final long pMinFree) throws NativeBufferException
    {
        synchronized (mSegment)
        {
            final SubPool pool = mSegment.fitting(pSize);
            final long now = System.currentTimeMillis();
            final int free = pool.mSpec.mMaxBufferCount - pool.mInUse;
            if (free <= 0 || free - 1 < pMinFree)
            {
                if (pMinFree > 0)
                    pool.mNbNotReadyWithThreshold++;
                else
                    pool.mNbNotReady++;
                return null;
            }
            NativeBuffer buf = pool.mFree.poll();
            if (buf == null)
            {
                buf = new NativeBuffer(ByteBuffer.allocateDirect((int) pool.mSpec.mBufferCapacity), pool.mPoolKey,
                                       pool.mBuffers.size());
                pool.mBuffers.add(buf);
            }
            pool.change(now, 1);
            pool.mNbAllocations++;
            buf.mOwner = mUuid;
            buf.mTakenAt = now;
            return buf;
        }
    }

    /** @return the taken buffer with that pool key and id */
    public NativeBuffer getBuffer(final long pPoolKey, final long pBufferId) throws NativeBufferException
    {
        synchronized (mSegment)
        {
            final SubPool pool = mSegment.byKey(pPoolKey);
            if (pBufferId < 0 || pBufferId >= pool.mBuffers.size() || pool.mBuffers.get((int) pBufferId).mOwner == null)
                throw new NativeBufferException("No taken buffer " + pPoolKey + ":" + pBufferId);
            return pool.mBuffers.get((int) pBufferId);
        }
    }

    public void returnBuffer(final NativeBuffer pBuffer) throws NativeBufferException
    {
        synchronized (mSegment)
        {
            release(mSegment.byKey(pBuffer.getPoolKey()), pBuffer, System.currentTimeMillis());
        }
    }

    public void giveBufferTo(final NativeBuffer pBuffer, final String pUuid) throws NativeBufferException
    {
        synchronized (mSegment)
        {
            mSegment.check();
            if (pBuffer.mOwner == null)
                throw new NativeBufferException("Buffer " + pBuffer.getId() + " is not taken");
            pBuffer.mOwner = pUuid;
        }
    }

    /** Returns every buffer that pUuid owns. */
    public void releaseAll(final String pUuid) throws NativeBufferException
    {
        synchronized (mSegment)
        {
            mSegment.check();
            final long now = System.currentTimeMillis();
            for (SubPool pool : mSegment.mPools)
            {
                for (NativeBuffer buf : pool.mBuffers)
                {
                    if (pUuid.equals(buf.mOwner))
                        release(pool, buf, now);
                }
            }
        }
    }

    private static void release(final SubPool pPool, final NativeBuffer pBuffer, final long pNow)
        throws NativeBufferException
    {
        if (pBuffer.mOwner == null)
            throw new NativeBufferException("Buffer " + pBuffer.getId() + " is not taken");
        pBuffer.mOwner = null;
        pPool.mFree.push(pBuffer);
        pPool.change(pNow, -1);
    }

    public String getDiagnostics() throws NativeBufferException
    {
        synchronized (mSegment)
        {
            mSegment.check();
            final StringBuilder sb = new StringBuilder("key: ").append(mSegment.mKey);
            for (SubPool pool : mSegment.mPools)
            {
                sb.append(", [").append(pool.mName).append(" in-use: ").append(pool.mInUse).append('/')
                  .append(pool.mSpec.mMaxBufferCount).append(", allocated: ").append(pool.mBuffers.size()).append(']');
            }
            return sb.toString();
        }
    }

    /** @return the pools and their owners' buffers as JSON, in the form NativePoolStatistics reads */
    public String getStatistics() throws NativeBufferException
    {
        synchronized (mSegment)
        {
            mSegment.check();
            final long now = System.currentTimeMillis();
            final StringBuilder sb = new StringBuilder("{\"semaphore_key\":").append(mSegment.mKey)
                .append(",\"date\":").append(now).append(",\"group_key\":").append(mSegment.mKey)
                .append(",\"version\":1,\"pools\":[");
            for (int i = 0; i < mSegment.mPools.length; i++)
            {
                final SubPool p = mSegment.mPools[i];
                sb.append(i == 0 ? "{" : ",{").append("\"name\":\"").append(p.mName)
                  .append("\",\"buffer_size\":").append(p.mSpec.mBufferCapacity)
                  .append(",\"capacity\":").append(p.mSpec.mMaxBufferCount)
                  .append(",\"in_use\":").append(p.mInUse)
                  .append(",\"exhausted_since\":").append(p.mExhaustedAt > 0 ? now - p.mExhaustedAt : 0)
                  .append(",\"exhausted_time_aggregation\":").append(p.emptyDuration(now))
                  .append(",\"nb_asenotready\":").append(p.mNbNotReady)
                  .append(",\"nb_asenotready_with_threshold\":").append(p.mNbNotReadyWithThreshold)
                  .append(",\"nb_allocations\":").append(p.mNbAllocations)
                  .append(",\"buffer_utilization\":").append(p.utilization(now)).append('}');
            }
            sb.append("],\"sessions\":[");
            boolean first = true;
            for (Map.Entry<String, Long> owner : mSegment.owners().entrySet())
            {
                // an owner is listed with the pools it holds buffers of
                final StringBuilder owned = new StringBuilder();
                for (SubPool pool : mSegment.mPools)
                {
                    final StringBuilder buffers = new StringBuilder();
                    for (NativeBuffer b : pool.mBuffers)
                    {
                        if (!owner.getKey().equals(b.mOwner))
                            continue;
                        buffers.append(buffers.length() == 0 ? "{" : ",{").append("\"index\":").append(b.getBufferId())
                          .append(",\"allocated_at\":").append(b.getAllocatedAt())
                          .append(",\"allocated_since\":").append(now - b.getAllocatedAt())
                          .append(",\"taken_at\":").append(b.mTakenAt)
                          .append(",\"taken_since\":").append(now - b.mTakenAt).append('}');
                    }
                    if (buffers.length() > 0)
                        owned.append(owned.length() == 0 ? "{" : ",{").append("\"pool\":\"").append(pool.mName)
                          .append("\",\"buffers\":[").append(buffers).append("]}");
                }
                if (owned.length() == 0)
                    continue;
                sb.append(first ? "{" : ",{").append("\"session\":\"").append(owner.getKey())
                  .append("\",\"attached_at\":").append(owner.getValue())
                  .append(",\"attached_since\":").append(now - owner.getValue())
                  .append(",\"owned_buffers\":[").append(owned).append("]}");
                first = false;
            }
            return sb.append("]}").toString();
        }
    }

    /** @return per pool, in spec order, its empty time and allocation count since creation */
    public ExhaustedPoolStats[] getExhaustedPoolStats() throws NativeBufferException
    {
        synchronized (mSegment)
        {
            mSegment.check();
            final long now = System.currentTimeMillis();
            final ExhaustedPoolStats[] result = new ExhaustedPoolStats[mSegment.mPools.length];
            for (int i = 0; i < result.length; i++)
            {
                result[i] = new ExhaustedPoolStats(mSegment.mPools[i].emptyDuration(now),
                                                   mSegment.mPools[i].mNbAllocations);
            }
            return result;
        }
    }

    /** Closes this handle; the pools stay until shutDown(). */
    public void close() throws NativeBufferException
    {
        mClosed = true;
    }

    /** Removes the pools of this key and drops their buffers. */
    public void shutDown() throws NativeBufferException
    {
        mClosed = true;
        synchronized (sSegments)
        {
            if (sSegments.get(mSegment.mKey) == mSegment)
                sSegments.remove(mSegment.mKey);
        }
        synchronized (mSegment)
        {
            mSegment.mShutDown = true;
            for (SubPool pool : mSegment.mPools)
            {
                pool.mBuffers.clear();
                pool.mFree.clear();
            }
        }
    }

    @Override
    public String toString()
    {
        return "NativePool key: " + mSegment.mKey + ", uuid: " + mUuid + ", specs: " + Arrays.toString(mSegment.mSpecs);
    }

    public static class PoolSpec
    {
        private final long mBufferCapacity;
        private final int mMaxBufferCount;

        public PoolSpec(final long pBufferCapacity, final int pMaxBufferCount)
        {
            mBufferCapacity = pBufferCapacity;
            mMaxBufferCount = pMaxBufferCount;
        }

        public long getBufferCapacity()
        {
            return mBufferCapacity;
        }

        public int getMaxBufferCount()
        {
            return mMaxBufferCount;
        }

        @Override
        public String toString()
        {
            return "PoolSpec - buffer capacity: " + mBufferCapacity + ", max buffers: " + mMaxBufferCount;
        }
    }

    /** The pools of one key, shared by every handle on it. */
    private static class Segment
    {
        final int mKey;
        final PoolSpec[] mSpecs;
        final SubPool[] mPools;
        final Map<String, Long> mAttached = new LinkedHashMap<String, Long>();
        boolean mShutDown;

        Segment(final int pKey, final PoolSpec[] pSpecs)
        {
            mKey = pKey;
            mSpecs = pSpecs.clone();
            mPools = new SubPool[pSpecs.length];
            for (int i = 0; i < pSpecs.length; i++)
                mPools[i] = new SubPool(pSpecs[i], (long) pKey + i, "pool-" + i);
        }

        void check() throws NativeBufferException
        {
            if (mShutDown)
                throw new NativeBufferException("Pool with key " + mKey + " is shut down");
        }

        SubPool fitting(final long pSize) throws NativeBufferException
        {
            check();
            SubPool result = null;
            for (SubPool pool : mPools)
            {
                if (pool.mSpec.mBufferCapacity >= pSize
                    && (result == null || pool.mSpec.mBufferCapacity < result.mSpec.mBufferCapacity))
                    result = pool;
            }
            if (result == null)
                throw new NativeBufferException("No pool with buffers of " + pSize + " bytes");
            return result;
        }

        SubPool byKey(final long pPoolKey) throws NativeBufferException
        {
            check();
            for (SubPool pool : mPools)
            {
                if (pool.mPoolKey == pPoolKey)
                    return pool;
            }
            throw new NativeBufferException("No pool with pool key " + pPoolKey);
        }

        /** @return attached uuids and owners of buffers, with the time each was first seen */
        Map<String, Long> owners()
        {
            final Map<String, Long> result = new LinkedHashMap<String, Long>(mAttached);
            for (SubPool pool : mPools)
            {
                for (NativeBuffer b : pool.mBuffers)
                {
                    if (b.mOwner != null && !result.containsKey(b.mOwner))
                        result.put(b.mOwner, b.mTakenAt);
                }
            }
            return result;
        }
    }

    private static class SubPool
    {
        final PoolSpec mSpec;
        final long mPoolKey;
        final String mName;
        final java.util.List<NativeBuffer> mBuffers = new java.util.ArrayList<NativeBuffer>();
        final ArrayDeque<NativeBuffer> mFree = new ArrayDeque<NativeBuffer>();
        int mInUse;
        long mNbAllocations;
        long mNbNotReady;
        long mNbNotReadyWithThreshold;
        long mExhaustedAt;
        long mExhaustedTotal;
        long mUtilization;
        long mLastChange = System.currentTimeMillis();

        SubPool(final PoolSpec pSpec, final long pPoolKey, final String pName)
        {
            mSpec = pSpec;
            mPoolKey = pPoolKey;
            mName = pName;
        }

        /** Moves the in-use count by pDelta, keeping the utilization and empty-time totals. */
        void change(final long pNow, final int pDelta)
        {
            mUtilization = utilization(pNow);
            mLastChange = pNow;
            mInUse += pDelta;
            final boolean empty = mInUse >= mSpec.mMaxBufferCount;
            if (empty && mExhaustedAt == 0)
            {
                mExhaustedAt = pNow;
            }
            else if (!empty && mExhaustedAt != 0)
            {
                mExhaustedTotal += pNow - mExhaustedAt;
                mExhaustedAt = 0;
            }
        }

        /** @return buffers in use times milliseconds, summed since creation */
        long utilization(final long pNow)
        {
            return mUtilization + mInUse * (pNow - mLastChange);
        }

        long emptyDuration(final long pNow)
        {
            return mExhaustedTotal + (mExhaustedAt > 0 ? pNow - mExhaustedAt : 0);
        }
    }
}
