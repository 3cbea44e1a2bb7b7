/*
 * Wraps a pooled data buffer as the payload of a block write job: subclasses read it through
 * openStream, its length is the job size, and it goes back to its pool when the job releases its
 * resources.
 */
package solrafen.frameworks.transfer.job;

import solrafen.frameworks.io.buffer.DataBuffer;
import solrafen.frameworks.io.pool.BufferPoolException;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class WriteJob<V> extends BaseWriteJob<V> {
    private static final Logger sLog = LoggerFactory.getLogger(WriteJob.class);
    
    /**
     * Volatile so that getSize and getDataBuffer, which read without the lock, see the null
     * written by releaseDataBuffer.
     */
    private volatile DataBuffer mDataBuffer;

    public DataBuffer getDataBuffer() {
        return mDataBuffer;
    }

    protected WriteJob(DataBuffer pDataBuffer, long pDestBlock, long pDestOffset) {
        super(pDestBlock, pDestOffset);
        mDataBuffer = pDataBuffer;
    }

    @Override
    protected abstract void runImpl() throws Throwable;

    /**
     * Logs a pool error instead of throwing it, so a failed release does not break resource
     * cleanup.
     */
    private void internalReleaseBuffer() {
        try {
            releaseDataBuffer();
        } catch (BufferPoolException e) {
            sLog.warn("Error releasing buffer <" + mDataBuffer + "> : " + e);
        }
    }

    /**
     * After a successful release the field is null, so later calls do nothing.
     */
    public synchronized void releaseDataBuffer() throws BufferPoolException {
        if (mDataBuffer != null) {
            mDataBuffer.release();
        }
        mDataBuffer = null;
    }

    protected InputStream openStream() {
        mIs = mDataBuffer.openInputStream();
        return mIs;
    }

    @Override
    protected void releaseResources() {
        super.releaseResources();
        internalReleaseBuffer();
    }

    @Override
    public long getSize() {
        // Reports 0 once the buffer has been released.
        return mDataBuffer == null ? 0 : mDataBuffer.getLength();
    }

    @Override
    public abstract V getResult();

    
    @Override
    protected void toStringImpl(StringBuffer pBuf) {
        super.toStringImpl(pBuf);
        pBuf.append(", buffer: " + mDataBuffer);
    }
}
