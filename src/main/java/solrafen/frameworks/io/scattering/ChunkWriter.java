/*
 * Splits a source part into consecutive chunks and hands them out one at a time to a writer,
 * borrowing a buffer from the pool the first time a chunk without one is handed out. A lazily
 * created iterator marks the streaming position; reset and close drop it, so the next getNext
 * starts again at the first chunk not yet sent. Consumers request chunks by id and release them by
 * id, which destroys the chunk's buffer and removes the chunk from the list. One reentrant lock
 * guards the chunk list and the iterator, and chunk destruction runs outside it.
 */
package solrafen.frameworks.io.scattering;

import solrafen.frameworks.io.pool.BufferPool;
import solrafen.frameworks.io.pool.BufferPoolException;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that manages chunks for certain {@link SourcePart}.
 * Provides a stream of buffers where to write the chunks to.
 * Buffers are provided by the associated {@link BufferPool}.
 * 
 */
public class ChunkWriter
{
    private static final Logger sLog = LoggerFactory.getLogger(ChunkWriter.class);

    /**
     * Guards mChunkList and mChunksIterator; because it is reentrant, close can call reset and
     * destroy can call close while it is held.
     */
    private final Lock mChunksLock; 
    private final BufferPool mBufferPool;
    private final ChunkList mChunkList;
    /**
     * Null until the first getNext after construction, reset or close.
     */
    private Iterator<Chunk> mChunksIterator;
    /**
     * Volatile so isClosed, isDestroyed and the trace check can read the flags without the lock.
     */
    private volatile boolean mClosed;
    private volatile boolean mDestroyed;
    
    ChunkWriter(final SourcePart pSourcePart, final BufferPool pPool, final int pChunkSize)
    {
        if(pSourcePart == null)
        {
            throw new IllegalArgumentException("Null source part not allowed.");
        }
        if(pPool == null)
        {
            throw new IllegalArgumentException("Null buffer pool not allowed.");
        }
        if(pChunkSize <= 0)
        {
            throw new IllegalArgumentException("Illegal chunk size [" + pChunkSize + "]");
        }
        mChunksLock = new ReentrantLock();
        mBufferPool = pPool;
        mChunkList = initChunks(pSourcePart, pChunkSize);
    }
    
    /**
     * Uses ceiling division for the count, then gives every chunk the full size except possibly
     * the last. E.g. length 10 and size 4 give three chunks of 4, 4 and 2 bytes at source offsets
     * base, base + 4 and base + 8, with ids starting at the part's first chunk index. A
     * zero-length part yields no chunk and is rejected.
     */
    static ChunkList initChunks(final SourcePart pSourcePart, final long pChunkSize)
    {
        final int chunkCount = 
            (int)((pSourcePart.getLength() + pChunkSize - 1) / pChunkSize);
        if(chunkCount == 0)
        {
            throw new IllegalArgumentException(
                "NO chunk for part with length [" + pSourcePart.getLength() + 
                "] and chunk size [" + pChunkSize + "]");
                
        }
        final Chunk[] chunks = new Chunk[chunkCount];
        long offset = pSourcePart.getOffset();
        for(int i = 0; i < chunkCount; i++)
        {
            // i * pChunkSize is computed in long because pChunkSize is a long.
            long size = pSourcePart.getLength() - i * pChunkSize;
            if(size > pChunkSize)
            {
                size = pChunkSize;
            }
            final Chunk c = new Chunk(pSourcePart, pSourcePart.getFirstChunkIndex() + i, offset, (int) size);
            offset += size;
            chunks[i] = c;
        }
        return new ChunkList(chunks);
    }
    
    /**
     * Reaches only the chunks the list iterator yields, that is, from the first unsent chunk
     * onward.
     */
    void setChunkListener(final Chunk.ChunkTransferListener pChunkListener)
    {
        mChunksLock.lock();
        try
        {
            final Iterator<Chunk> chunks = mChunkList.listIterator();
            while(chunks.hasNext())
            {
                final Chunk c = chunks.next();
                c.setChunkListener(pChunkListener);
            }
        }
        finally
        {
            mChunksLock.unlock();
        }
    }
    
    boolean isClosed()
    {
        return mClosed;
    }
    
    boolean isDestroyed()
    {
        return mDestroyed;
    }
    
    /**
     * Marks the writer closed and drops the streaming position; reopen clears the flag but does
     * not restore the position, so streaming then restarts from the first unsent chunk.
     */
    void close()
    {
        mChunksLock.lock();
        try
        {
            mClosed = true;
            reset();
        }
        finally
        {
            mChunksLock.unlock();
        }    
    }
    
    void reopen()
    {
        mChunksLock.lock();
        try
        {
            mClosed = false;
        }
        finally
        {
            mChunksLock.unlock();
        }    
    }

    void reset()
    {
        mChunksLock.lock();
        try
        {
            mChunksIterator = null;    
        }
        finally
        {
            mChunksLock.unlock();
        }
    }
    
    /**
     * Snapshots and empties the list under the lock, then destroys each chunk's buffer outside it;
     * a failure on one chunk is logged and the remaining chunks are still destroyed.
     */
    void destroy()
    {
        Chunk[] all = null;
        mChunksLock.lock();
        try
        {
            mDestroyed = true;
            close();
            all = mChunkList.getChunks();
            mChunkList.destroy();
        }
        finally
        {
            mChunksLock.unlock();
        }
        for(final Chunk c : all)
        {
            try
            {
                c.destroy();
            }
            catch(Throwable e)
            {
                String msg = "Error destroying [" + c + "]: " + e;
                sLog.warn(msg);
                if(sLog.isDebugEnabled())
                {
                    sLog.debug(" Stack trace for: " + msg, e);
                }
            }
        }
    }

    
    
    BufferPool getBufferPool()
    {
        return mBufferPool;
    }
    
    Chunk[] getChunks()
    {
        mChunksLock.lock();
        try
        {
            return mChunkList.getChunks();
        }
        finally
        {
            mChunksLock.unlock();
        }
    }
    
    int getChunkCount()
    {
        mChunksLock.lock();
        try
        {
            return mChunkList.size();
        }
        finally
        {
            mChunksLock.unlock();
        }
    }
    
    /**
     * Returns null when no chunk is left. A chunk without a buffer borrows one of exactly its
     * length, and a chunk that still has one is reset so it can be written again, e.g. after reset
     * restarted the stream.
     */
    Chunk getNext() throws IOException
    {
        mChunksLock.lock();
        try
        {
            if(mChunksIterator == null)
            {
                mChunksIterator = mChunkList.listIterator();
            }
            if(!mChunksIterator.hasNext()) return null;
            
            final Chunk result = mChunksIterator.next();
            
            if(!result.hasBuffer())
            {
                try
                {
                    // Pool failures surface as an IOException with the pool exception as cause.
                    result.assignBuffer(mBufferPool.borrowBuffer(result.getLength()));
                }
                catch(BufferPoolException bpe)
                {
                    throw new IOException("Could not allocate buffer: " + bpe, bpe);
                }
            }
            else
            {
                result.reset();    
            }
            return result;
        }
        finally
        {
            mChunksLock.unlock();
        }
    }
    
    Chunk getFirst()
    {
        mChunksLock.lock();
        try
        {
            return mChunkList.getFirstChunk();
        }
        finally
        {
            mChunksLock.unlock();
        }
    }
    
    /**
     * An unknown id is an error here; the chunk's request may send it right away, so the listener
     * can run while this lock is held.
     */
    void requestChunk(final long pChunkId)
    {
        mChunksLock.lock();
        try
        {
            final Chunk c = mChunkList.getChunk(pChunkId);
            if(c == null) 
            {
                throw new IllegalArgumentException(
                    "No Chunk found with ID [" + pChunkId + "]");
            }
            c.request();
        }
        finally
        {
            mChunksLock.unlock();
        }
    }
    
    /**
     * Looks the chunk up under the lock, releases its buffer without the lock, then removes it
     * under the lock again. An unknown id is ignored, and the miss is logged at trace level only
     * before destroy, since after destroy every lookup misses.
     */
    void releaseChunkBuffer(final long pChunkId) throws IOException
    {
        Chunk c = null;
        
        mChunksLock.lock();
        try
        {
            c = mChunkList.getChunk(pChunkId);
        }
        finally
        {
            mChunksLock.unlock();
        }
            
        if(c == null)
        {
            if(sLog.isTraceEnabled() && !mDestroyed)
            {
                sLog.trace("releaseChunkBuffer: No such Chunk with id [" + pChunkId + "]");
            }
            return;
        }
        
        c.destroy();
        
        mChunksLock.lock();
        try
        {
            mChunkList.remove(c);
        }
        finally
        {
            mChunksLock.unlock();
        }
    }
    
    /**
     * Removes the chunk from the list without releasing its buffer.
     */
    void releaseChunk(final Chunk pChunk)
    {
        mChunksLock.lock();
        try
        {
            mChunkList.remove(pChunk);
        }
        finally
        {
            mChunksLock.unlock();
        }
    }
    
    @Override
    public String toString()
    {
        return getClass().getSimpleName() + " chunks-count [" + mChunkList.size() 
                + "], streaming [" + (mChunksIterator != null) + "], closed [" 
                + mClosed + "], destroyed [" + mDestroyed + "]";
    }
}
