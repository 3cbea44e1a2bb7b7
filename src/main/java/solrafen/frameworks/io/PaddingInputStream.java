/*
 * Wraps an input stream and, once the wrapped stream reports end of data, returns a fixed number
 * of zero bytes before returning -1. A volatile end flag skips further reads of the wrapped
 * stream, and a lock guards the count of zeros already returned. Mark and reset save and restore
 * that count along with the wrapped stream's position.
 */
package solrafen.frameworks.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class wraps another stream and after end of the stream this stream will add some 0 to file.
 */
public class PaddingInputStream extends InputStream {
    private static final int PADD_VALUE = 0;
    private final InputStream mIs;
    private final int mPadding;
    /**
     * Count of zero bytes returned so far, from 0 up to mPadding.
     */
    private int mPadded = 0;
    private volatile boolean mEofReached = false;
    private final Object mLock = new Object();
    private int mMarkedPadded = 0;

    public PaddingInputStream(InputStream pIs, int pPadding) {
        this.mIs = pIs;
        if (pPadding < 0) {
            throw new IllegalArgumentException("A positive padding is expected, not: " + pPadding);
        }
        mPadding = pPadding;
    }

    @Override
    public int read() throws IOException {
        int result = -1;
        // The wrapped stream is read only until it first returns -1; after that, every call goes
        // straight to padding.
        if (!mEofReached) {
            result = mIs.read();

            if (result >= 0) {
                // first, read all data
                return result;
            }
            mEofReached = true;
        }

        synchronized (mLock) {
            if (mPadded < mPadding) {
                result = PADD_VALUE;
                mPadded++;
            }
        }

        return result;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int result = -1;
        if (!mEofReached) {
            result = mIs.read(b, off, len);
            if (result >= 0) {
                // first, read all data
                return result;
            }
            mEofReached = true;
        }

        synchronized (mLock) {
            int pos = off;
            if (mPadded < mPadding) {
                // Starting at 0 lets the loop count zeros, and the result stays -1 once all
                // padding is used.
                result = 0;
            }

            // The loop stops at the end of the array or after len bytes, so leftover zeros come
            // out on later calls.
            while (mPadded < mPadding && pos < b.length && (pos - off) < len) {
                b[pos++] = PADD_VALUE;
                mPadded++;
                result++;
            }
        }

        return result;
    }

    @Override
    public boolean markSupported() {
        return mIs.markSupported();
    }

    @Override
    public void reset() throws IOException {
        mIs.reset();
        synchronized (mLock) {
            mPadded = mMarkedPadded;
        }
        // Clearing the flag sends reads back to the wrapped stream, which may have data again
        // after its reset.
        mEofReached = false;
    }

    @Override
    public void mark(int pReadlimit) {
        mIs.mark(pReadlimit);
        synchronized (mLock) {
            mMarkedPadded = mPadded;
        }
    }

    @Override
    public void close() throws IOException {
        mIs.close();
        // Marks all padding as used, so padding adds nothing to available() after close.
        mPadded = mPadding;
    }

    @Override
    public int available() throws IOException {
        // Unread padding is added to what the wrapped stream reports.
        return mIs.available() + (mPadding - mPadded);
    }
}
