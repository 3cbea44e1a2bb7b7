/*
 * Base for jobs that read a source range, given by block, offset and length, and write it to the
 * output stream in mOs; subclasses supply runImpl and the result. Cancelling or finalizing closes
 * that stream, ignores any close error and clears the field, so a second close does nothing.
 */
package solrafen.frameworks.transfer.job;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Job reading a contiguous range of data and writing it into an OutputStream.
 * 
 * 
 * @param <V> the result type
 */
public abstract class BaseReadJob<V> extends BaseTransferJob<V> {
    protected final long mSrcOffset;
    protected final long mLength;

    /**
     * Volatile so that a close and clear made by cancel or finalized is seen by other threads.
     */
    protected volatile OutputStream mOs;

    protected BaseReadJob(final long pSrcBlock, final long pSrcOffset, final long pLength) {
        super(pSrcBlock);
        mSrcOffset = pSrcOffset;
        mLength = pLength;
    }

    public long getSrcOffset() {
        return mSrcOffset;
    }

    public long getSrcLength() {
        return mLength;
    }

    protected void releaseResources() {
        try {
            if (mOs != null) {
                mOs.close();
            }
        } catch (final Exception e) {
            // ignored
        } finally {
            mOs = null;
        }
    }

    @Override
    protected void finalized() {
        // Closes the stream before super.finalized runs, the reverse of BaseWriteJob's order.
        try {
            if (mOs != null) {
                mOs.close();
            }
        } catch (final Exception e) {
            // ignored
        } finally {
            mOs = null;
        }
        super.finalized();
    }

    @Override
    public void cancel() {
        super.cancel();
        releaseResources();
    }

    @Override
    protected abstract void runImpl() throws Throwable;

    @Override
    protected void toStringImpl(final StringBuffer pBuf) {
        super.toStringImpl(pBuf);
        // Source offset and length follow the block ID text added by the base class.
        pBuf.append(", src-offset: " + mSrcOffset + ", length: " + mLength);
    }

    @Override
    public abstract V getResult();

    // ===============================
    // Exceptions
    // ===============================

    public static class SourceNotReady extends IOException {
        public SourceNotReady(final String pMessage) {
            super(pMessage);
        }
    }

    public static class IncompleteRead extends IOException {
        public IncompleteRead(final String pMessage) {
            super(pMessage);
        }
    }

}
