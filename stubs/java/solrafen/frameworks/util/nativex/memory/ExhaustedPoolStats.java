/*
 * STAND-IN: part of the in-process replacement for the native shared-memory buffer library,
 * which can't be had here. See README, "Stand-ins".
 */
package solrafen.frameworks.util.nativex.memory;

/**
 * Running totals of one pool: how long it stood empty and how many buffers it handed out, both
 * since the pool was created.
 */
public class ExhaustedPoolStats
{
    private final long mEmptyPoolDuration;
    private final long mNbAllocations;

    public ExhaustedPoolStats(final long pEmptyPoolDuration, final long pNbAllocations)
    {
        mEmptyPoolDuration = pEmptyPoolDuration;
        mNbAllocations = pNbAllocations;
    }

    /** @return milliseconds the pool stood with no free buffer */
    public long getEmptyPoolDuration()
    {
        return mEmptyPoolDuration;
    }

    public long getNbAllocations()
    {
        return mNbAllocations;
    }

    /** @return the totals since pEarlier was taken */
    public ExhaustedPoolStats diff(final ExhaustedPoolStats pEarlier)
    {
        return new ExhaustedPoolStats(mEmptyPoolDuration - pEarlier.mEmptyPoolDuration,
                                      mNbAllocations - pEarlier.mNbAllocations);
    }

    @Override
    public String toString()
    {
        return "empty-ms: " + mEmptyPoolDuration + ", allocations: " + mNbAllocations;
    }
}
