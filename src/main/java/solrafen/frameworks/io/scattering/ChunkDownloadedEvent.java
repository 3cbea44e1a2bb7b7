/*
 * Carries the transfer id, chunk id, data buffer and start and end times of one downloaded chunk.
 * All of these are immutable fields set once in the package-private constructor, so only code in
 * this package can create an event, while any code may read it through the getters.
 */
package solrafen.frameworks.io.scattering;

import solrafen.frameworks.io.buffer.DataBuffer;

public class ChunkDownloadedEvent
{
    private final String mTransferId;
    private final long mChunkId;
    private final DataBuffer mBuffer;
    private final long mStartTime;
    private final long mEndTime;
    
    ChunkDownloadedEvent(final String pTransferId, 
                         final long pChunkId, 
                         final DataBuffer pBuffer,
                         final long pStartTime,
                         final long pEndTime)
    {
        mTransferId = pTransferId;
        mChunkId = pChunkId;
        mBuffer = pBuffer;
        mStartTime = pStartTime;
        mEndTime = pEndTime;
    }
    
    public String getTransferId()
    {
        return mTransferId;
    }

    public long getChunkId()
    {
        return mChunkId;
    }

    public DataBuffer getBuffer()
    {
        return mBuffer;
    }
    
    public long getStartTime()
    {
        return mStartTime;
    }
    
    public long getEndTime()
    {
        return mEndTime;
    }
}
