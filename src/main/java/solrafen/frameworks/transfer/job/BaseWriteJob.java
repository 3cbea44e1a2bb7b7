/*
 * Base for jobs that write an input stream, held in mIs, to a destination block at a fixed offset;
 * subclasses report the size, run the write and give the result. Cancel and finalization close
 * that stream, ignore any close error and clear the field. ContainerOfWriteJob wraps several such
 * jobs so that a composite submitter sends its parts instead of running it.
 */
package solrafen.frameworks.transfer.job;

import solrafen.frameworks.job.AsJob;
import solrafen.frameworks.job.CompositeJob;

import java.io.InputStream;

/**
 * Maps contiguous data from an InputStream to an equivalent range in a target location.
 * 
 * 
 * @param <V> the result type
 */
public abstract class BaseWriteJob<V> extends BaseTransferJob<V> {
    private final long mDestOffset;

    protected volatile InputStream mIs;
    private boolean mSingleWrite;

    protected BaseWriteJob(final long pDestBlock, final long pDestOffset) {
        super(pDestBlock);
        mDestOffset = pDestOffset;
    }

    public long getDestOffset() {
        return mDestOffset;
    }

    public boolean isSingleWrite() {
        return mSingleWrite;
    }

    public void setSingleWrite(final boolean pSingleWrite) {
        mSingleWrite = pSingleWrite;
    }

    protected void releaseResources() {
        try {
            if (mIs != null) {
                mIs.close();
            }
        } catch (final Exception e) {
            // ignored
        } finally {
            mIs = null;
        }
    }

    @Override
    protected void finalized() {
        // Base finalization runs first; the stream is closed and cleared afterwards.
        super.finalized();
        releaseResources();
    }

    @Override
    public void cancel() {
        super.cancel();
        releaseResources();
    }

    public abstract long getSize();

    @Override
    protected abstract void runImpl() throws Throwable;

    @Override
    protected void toStringImpl(final StringBuffer pBuf) {
        super.toStringImpl(pBuf);
        // getSize is abstract, so the length shown comes from the subclass.
        pBuf.append(", dst-offset: " + mDestOffset).append(", length: " + getSize());
    }

    @Override
    public abstract V getResult();

    /**
     * Artificial job submitter that does not call method run(), rather submits its parts normally.
     * 
     * @param <V> the result type
     */
    public static class ContainerOfWriteJob<V> extends BaseWriteJob<V> implements CompositeJob<V> {
        private final BaseWriteJob<V>[] mParts;

        public ContainerOfWriteJob(final BaseWriteJob<V>[] pParts) {
            // Passes -2 and -1 as block ID and destination offset; the container writes nothing
            // itself and reports a size of 0.
            super(-2, -1);
            mParts = pParts;
        }

        @Override
        public long getSize() {
            return 0;
        }

        @Override
        public BaseWriteJob<V>[] getParts() {
            return mParts;
        }

        @Override
        public BaseWriteJob<V>[] getPartsToSubmit() {
            // Submits exactly the wrapped array; runImpl throws, so the container itself must
            // never be run.
            return getParts();
        }

        @Override
        protected void runImpl() throws Throwable {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isTransferNotifier(final AsJob<?> pJob) {
            // Any job, the container included, is accepted as a transfer notifier.
            return true;
        }

        @Override
        public V getResult() {
            return null;
        }

    }
}
