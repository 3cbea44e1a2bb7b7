/*
 * STAND-IN: part of the in-process replacement for the native shared-memory buffer library,
 * which can't be had here. See README, "Stand-ins".
 */
package solrafen.frameworks.util.nativex.memory;

import java.nio.ByteBuffer;

/**
 * One buffer of a pool: a direct byte buffer, its pool key and its index in the pool.
 */
public class NativeBuffer
{
    private final ByteBuffer mBuffer;
    private final long mPoolKey;
    private final long mBufferId;
    private final long mAllocatedAt = System.currentTimeMillis();
    // guarded by the pool
    String mOwner;
    long mTakenAt;

    NativeBuffer(final ByteBuffer pBuffer, final long pPoolKey, final long pBufferId)
    {
        mBuffer = pBuffer;
        mPoolKey = pPoolKey;
        mBufferId = pBufferId;
    }

    /** @return a view of the whole buffer, positioned at pPosition and limited at pLimit */
    public ByteBuffer getByteBuffer(final int pPosition, final int pLimit)
    {
        final ByteBuffer view = mBuffer.duplicate();
        view.limit(pLimit).position(pPosition);
        return view;
    }

    public long getPoolKey()
    {
        return mPoolKey;
    }

    public long getBufferId()
    {
        return mBufferId;
    }

    public String getId()
    {
        return mPoolKey + ":" + mBufferId;
    }

    long getAllocatedAt()
    {
        return mAllocatedAt;
    }

    @Override
    public String toString()
    {
        return "NativeBuffer " + getId() + " (" + mBuffer.capacity() + " bytes)";
    }
}
