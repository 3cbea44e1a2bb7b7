/*
 * Manages one part of a transfer's source, described by a SourcePart and split into chunks by a
 * ChunkWriter whose chunk size must fit one pool buffer. Callers set a listener, then open a
 * stream that writes into the chunk writer. As each chunk arrives, the forwarder passes it to the
 * listener. A single lock guards the streaming flag, listener changes, opening, closing and
 * destroying. Only one stream may be open at a time, and a closed part can be reopened later.
 */
package solrafen.frameworks.io.scattering;

import solrafen.frameworks.io.OutputStreamProvider;
import solrafen.frameworks.io.buffer.DataBuffer;
import solrafen.frameworks.io.pool.BufferPool;

import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScatteringPart implements OutputStreamProvider
{
	private static final Logger sLog = LoggerFactory.getLogger(ScatteringPart.class);

	private final SourcePart mSourcePart;
	private final ChunkWriter mChunkWriter;
	private final ChunkEventForwarder mChunkEventForwarder = new ChunkEventForwarder();

	private final Lock mStreamLock;
	private volatile boolean mStreaming;

	private volatile ChunkDownloadListener<?> mChunkListener;
	private volatile Object mJobOwner;

	public ScatteringPart(String pTransferId, int pPartIndex, long pSrcOffset, long pDownloadSize,
	        long pFirstChunkIndex, BufferPool pBufferPool, int pChunkSize)
	{
		if (pBufferPool == null) throw new IllegalArgumentException("Buffer pool must not be null !");
		// Each chunk is stored in one pool buffer, so a chunk larger than the pool's maximum
		// capacity is rejected here.
		if (pChunkSize > pBufferPool.getBufferMaxCapacity()) throw new IllegalArgumentException("Required data length greater than buffer length !");
		mSourcePart = new SourcePart(pTransferId, pPartIndex, pSrcOffset, pDownloadSize, pFirstChunkIndex);
		mChunkWriter = new ChunkWriter(mSourcePart, pBufferPool, pChunkSize);
		mStreamLock = new ReentrantLock();
	}

	SourcePart getSourcePart()
	{
		return mSourcePart;
	}

	ChunkWriter getChunkWriter()
	{
		return mChunkWriter;
	}

	public int getChunkCount()
	{
		return mChunkWriter.getChunkCount();
	}

	/**
	 * Counts from the writer's first chunk when there is one. For example, a part at offset 1000
	 * with length 500 whose first chunk starts at 1200 gives 500 - 200 = 300.
	 */
	public long getPartLength()
	{
		long result = mSourcePart.getLength();
		Chunk chunk = mChunkWriter.getFirst();
		if (chunk == null)
		{
			return result;
		}
		return result - (chunk.getSrcOffset() - mSourcePart.getSrcOffset());
	}

	public int getPartIndex()
	{
		return mSourcePart.getPartIndex();
	}

	/**
	 * Matches getPartLength: reports the first chunk's offset when one exists, otherwise the
	 * part's own offset.
	 */
	public long getSrcOffset()
	{
		Chunk chunk = mChunkWriter.getFirst();
		return (chunk == null) ? mSourcePart.getSrcOffset() : chunk.getSrcOffset();
	}

	boolean hasChunkListener()
	{
		return mChunkListener != null;
	}

	public boolean hasJobOwner()
	{
		return mJobOwner != null;
	}

	public void setJobOwner(Object pJobOwner)
	{
		mJobOwner = pJobOwner;
	}

	/**
	 * The writer only gets the forwarder while a listener is set, so with a null listener the
	 * writer sends no events. Holding the lock keeps this change from overlapping openStream or
	 * close.
	 */
	public void setChunkListener(ChunkDownloadListener<?> pChunkListener)
	{
		mStreamLock.lock();
		try
		{
			mChunkListener = pChunkListener;
			mChunkWriter.setChunkListener((mChunkListener == null) ? null : mChunkEventForwarder);
		} finally
		{
			mStreamLock.unlock();
		}
	}

	public void requestChunk(long pChunkId)
	{
		mChunkWriter.requestChunk(pChunkId);
	}

	public void releaseChunkBuffer(long pChunkId) throws IOException
	{
		mChunkWriter.releaseChunkBuffer(pChunkId);
	}

	@Override
    public ScatteringChunkOutputStream openStream() throws IOException
	{
		// Opening without a listener only logs a warning; the stream still works, but no chunk
		// events are forwarded.
		if (!hasChunkListener())
		{
			sLog.warn("No chunk receiver set on " + this);
		}
		mStreamLock.lock();
		try
		{
			// A second open before close fails, so at most one stream writes into the writer.
			if (mStreaming)
			{
				sLog.warn("Output stream already open for " + this + ", " + mChunkWriter);
				throw new IllegalStateException("An output stream was already open (for "+this+")");
			}
			if (sLog.isTraceEnabled()) sLog.trace("Opening output stream open for " + this);
			mStreaming = true;
			// After close, the writer is reopened here so the same part can be streamed again.
			if (mChunkWriter.isClosed())
			{
				mChunkWriter.reopen();
			}
			return new ScatteringChunkOutputStream(mChunkWriter);
		} finally
		{
			mStreamLock.unlock();
		}
	}

	public void close()
	{
		mStreamLock.lock();
		try
		{
			mStreaming = false;
			mChunkWriter.close();
		} finally
		{
			mStreamLock.unlock();
		}
	}

	/**
	 * Closes the writer before destroying it and drops the owner, so hasJobOwner then reports
	 * false.
	 */
	public void destroy()
	{
		mStreamLock.lock();
		try
		{
			mJobOwner = null;
			mStreaming = false;
			mChunkWriter.close();
			mChunkWriter.destroy();
		} finally
		{
			mStreamLock.unlock();
		}
	}

	@Override
	public String toString()
	{
		return "ScatteringPart - [" + mSourcePart + "], index [" + getPartIndex() + "], size [" + getPartLength() + "]"
		        + ", is-streaming [" + mStreaming + "], has-listener [" + hasChunkListener() + "]"
		        + ", has-owner [" + hasJobOwner() + "]";
	}

	/**
	 * Reads the volatile listener for each event. The listener's boolean answer decides whether
	 * the chunk is released back to the writer. With no listener, nothing is released and false is
	 * returned.
	 */
	private class ChunkEventForwarder implements Chunk.ChunkTransferListener
    {
        @Override
        public boolean chunkTransferred(Chunk pChunk, DataBuffer pBuffer)
        {
            if (sLog.isTraceEnabled()) sLog.trace("chunkTransferred - chunkListener: [" + mChunkListener + "]");

            boolean toRelease = false;

            if (mChunkListener != null)
            {
            	toRelease = mChunkListener.chunkDowloaded(new ChunkDownloadedEvent(mSourcePart.getTransferId(),
                        pChunk.getChunkId(), pBuffer, pChunk.getStartTs(), pChunk.getEndTs()));
            }
            
            if (toRelease)
            	mChunkWriter.releaseChunk(pChunk);
            
        	return toRelease;
        }
    }
}
