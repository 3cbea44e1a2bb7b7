/*
 * Holds one slice of a source part together with a pooled buffer and tracks its life through a
 * small state object. A buffer is assigned first. openBuffer then exposes a byte-buffer window of
 * the chunk's length for writing and marks the chunk transferring, transferred() marks the data
 * complete, and request() marks that a consumer wants it. Whichever of transferred() and request()
 * comes second calls send(), which hands the buffer to the chunk listener. Buffer changes and
 * state transitions run under one reentrant lock, and both shown callers of send() hold it.
 */
package solrafen.frameworks.io.scattering;

import solrafen.frameworks.io.MemoryChunk;
import solrafen.frameworks.io.buffer.ByteBufferDataBuffer;
import solrafen.frameworks.io.buffer.DataBuffer;
import solrafen.frameworks.io.pool.BufferPoolException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Chunk extends MemoryChunk
{
    private static final Logger sLog = LoggerFactory.getLogger(Chunk.class);
    
    /**
     * Receives a chunk that is both transferred and requested, with its buffer; returning true
     * makes the chunk drop its own references to that buffer.
     */
    interface ChunkTransferListener
    {
        boolean chunkTransferred(final Chunk pChunk, final DataBuffer pChunkBuffer);
    }
    
    /** Lock shared for buffer related operations. */
    private final Lock mBufferLock = new ReentrantLock(); 
    /**
     * Flags for requested, transferring, transferred and sent; each accessor synchronizes on this
     * object, separately from mBufferLock.
     */
    private final ChunkState mState = new ChunkState();
    private ChunkTransferListener mChunkListener;
    /**
     * Set by assignBuffer and cleared by a successful send or by releaseBuffer; volatile because
     * toString reads it without the lock.
     */
    private volatile DataBuffer mBuffer;
    /**
     * Window onto mBuffer created by openBuffer; getByteBuffer reads it without the lock.
     */
    private volatile ByteBuffer mByteBuffer;
    
    Chunk(final SourcePart pSrcPart, final long pChunkId, 
                  final long pSrcOffset, final int pLen)
    {
        super(pSrcPart, pChunkId, 0, pLen, pSrcOffset);
    }
    
    void setChunkListener(final ChunkTransferListener pChunkListener)
    {
        mChunkListener = pChunkListener;
    }
    
    ChunkTransferListener getChunkListener()
    {
        return mChunkListener;
    }
    
    private SourcePart getSourcePart()
    {
        return (SourcePart) getPart();
    }
    
    long getSrcOffset()
    {
        return getOffset();
    }
    
    /**
     * Fails for a chunk already transferred or for any buffer that is not a ByteBufferDataBuffer.
     */
    void assignBuffer(final DataBuffer pBuffer)
    {
        mBufferLock.lock();
        try
        {
            if(isTransferred())
            {
                throw new IllegalStateException("Already transferred " + this);
            }
            if(!(pBuffer instanceof ByteBufferDataBuffer))
            {
                throw new IllegalArgumentException("Work only with ByteBufferDataBuffer.");
            }
            mBuffer = pBuffer;
            if(sLog.isTraceEnabled())
            {
                sLog.trace("Assigned buffer [" + mBuffer + "] for " + this);
            }
        }
        finally
        {
            mBufferLock.unlock();
        }
    }

    /**
     * Clears the transferred and transferring flags so the chunk can be opened and written again;
     * requested and sent keep their values.
     */
    void reset()
    {
        mBufferLock.lock();
        try
        {
            mState.setTransferred(false);
        }
        finally
        {
            mBufferLock.unlock();
        }
    }

    boolean hasBuffer()
    {
        mBufferLock.lock();
        try
        {
            return (mBuffer != null);    
        }
        finally
        {
            mBufferLock.unlock();
        }
    }
    
    ByteBuffer getByteBuffer()
    {
        return mByteBuffer;
    }

    /**
     * Clears the buffer, then limits the returned view to positions getBufferOffset() up to
     * getBufferOffset() + getLength(), so a writer filling it until remaining() is zero writes
     * exactly this chunk's length; e.g. offset 0 and length 4096 give position 0 and limit 4096.
     */
    ByteBuffer openBuffer() throws IOException
    {
        mBufferLock.lock();
        try
        {
            if(isTransferred())
            {
                throw new IOException("Chunk already transferred " + this);
            }
            if(mBuffer == null)
            {
                throw new IOException("No buffer allocated for " + this);
            }
            mBuffer.clear();
            mByteBuffer = mBuffer.asByteBuffer();
            mByteBuffer.position(getBufferOffset());
            mByteBuffer.limit(getBufferOffset() + getLength());
            // Marks transferring and stamps the start time only after the window is set up, so an
            // exception above leaves the state untouched.
            setTransferring();
            return mByteBuffer;
        }
        finally
        {
            mBufferLock.unlock();
        }
    }

    boolean isRequested()
    {
        return mState.isRequested();
    }
    
    /**
     * Marks the chunk as wanted; if its data is already complete it is sent at once, otherwise
     * transferred() sends it later.
     */
    void request()
    {
        mBufferLock.lock();
        try
        {
            mState.setRequested();
            if(isTransferred())
            {
                send();
            }
        }
        finally
        {
            mBufferLock.unlock();
        }
    }
    
    /**
     * Stamps the start time on each call, so reopening a chunk restarts its timing.
     */
    void setTransferring()
    {
        mState.setTransferring(true);
        if(sLog.isTraceEnabled())
        {
            sLog.trace("Transferring " + this + ", buffer [" + mByteBuffer + "]");
        }
        setStartTs(System.currentTimeMillis());
    }

    boolean isTransferred()
    {
        return mState.isTransferred();
    }

    boolean isTransferring()
    {
        return mState.isTransferring();
    }

    /**
     * Sets transferred, which also clears transferring, records the end time, flips the data
     * buffer and sends it if a request already arrived.
     */
    void transferred() 
    {
        if(sLog.isTraceEnabled())
        {
            sLog.trace("Transferred [" + this + "]");
        }
        mBufferLock.lock();
        try 
        {
            mState.setTransferred(true);
            setEndTs(System.currentTimeMillis());
            mBuffer.flip();
            if(isRequested())
            {
                send();
            }
        }
        finally
        {
            mBufferLock.unlock();
        }
    }
    
    boolean isSent()
    {
        mBufferLock.lock();
        try
        {
            return mState.isSent();    
        }
        finally
        {
            mBufferLock.unlock();
        }
    }
    
    /**
     * The checks let a chunk go out at most once and only when it is both transferred and
     * requested.
     */
    void send()
    {
        if(!isTransferred())
        {
            throw new IllegalStateException("Not transferred: " + this);
        }
        if(!isRequested())
        {
            throw new IllegalStateException("Not requested: " + this);
        }
        if(mState.isSent())
        {
            throw new IllegalStateException("Already sent: " + this);
        }
        if(mChunkListener == null)
        {
            // With no listener the chunk is only logged and stays unsent, so a later request or
            // transferred can still send it.
            sLog.warn("No receiver for [" + this + "]");
        }
        if(mChunkListener != null)
        {
            // On true the chunk drops both buffer references and hasBuffer then reports false; on
            // false the buffer stays with the chunk. Either way the chunk counts as sent.
            if(mChunkListener.chunkTransferred(this, mBuffer))
            {
                mBuffer = null;
                mByteBuffer = null;
            }
            mState.setSent();
        }
    }
    
    /**
     * Returns the buffer to its pool; a pool failure becomes an IOException with the original as
     * cause, and the reference is cleared even then, so no second release is attempted.
     */
    private void releaseBuffer() throws IOException
    {
        if(mBuffer != null)
        {
            try
            {
                mBuffer.release();
            }
            catch(BufferPoolException bpe)
            {
                final IOException io = new IOException(bpe.getMessage());
                io.initCause(bpe);
                throw io;
            }
            finally
            {
                mBuffer = null;    
            }
        }
    }
    
    void destroy() throws IOException
    {
        mBufferLock.lock();
        try
        {
            releaseBuffer();
        }
        finally
        {
            mBufferLock.unlock();
        }
    }
    
    @Override
    public String toString()
    {
        return "Chunk: offset [" + getSrcOffset() + "], length [" + getLength() + 
        		"], buffer [" + mBuffer + "], from [" + getSourcePart() +
        		"], state [" + mState + "], chunk-id [" + getChunkId() + "]";
    }
    
    
    
    // ---------------------------------------------------------------------
    // --- Private ---------------------------------------------------------
    // ---------------------------------------------------------------------
    
    private class ChunkState
    {
        /**
         * Volatile and also guarded by the synchronized methods; toString reads them without the
         * monitor.
         */
        private volatile boolean mTransferred;
        private volatile boolean mTransferring;
        private volatile boolean mRequested;
        private volatile boolean mSent;
        
        ChunkState()
        {
        }
        
        synchronized boolean isRequested()
        {
            return mRequested;
        }
        
        synchronized void setRequested()
        {
            mRequested = true;
        }
        
        synchronized boolean isTransferred()
        {
            return mTransferred;
        }
        
        synchronized boolean isTransferring()
        {
            return mTransferring;
        }
        
        synchronized void setSent()
        {
            mSent = true;
        }
        
        synchronized boolean isSent()
        {
            return mSent;
        }
        
        /**
         * Setting either value ends the transferring phase.
         */
        synchronized void setTransferred(final boolean pTransferred)
        {
            mTransferred = pTransferred;
            mTransferring = false;
        }
        
        synchronized void setTransferring(final boolean pTransferring)
        {    
            mTransferring = pTransferring;
        }
        
        @Override
        public String toString()
        {
            return "transferred [" + mTransferred + "], transferring ["
                    + mTransferring + "], requested [" + mRequested + "], sent ["
                    + mSent + "]";
        }
    }
}
