/*
 * Wraps one AtomicLong so each operation is a single atomic step; the increment and decrement
 * methods return the value after the change, the reset methods the value before it.
 */
package solrafen.frameworks.stats;

import java.util.concurrent.atomic.AtomicLong;

public class LongCounter {

    private final AtomicLong mCount;

    public LongCounter() {
        mCount = new AtomicLong();
    }

    public long increment() {
        return mCount.incrementAndGet();
    }

    public long decrement() {
        return mCount.decrementAndGet();
    }

    public long increment(final long pValue) {
        return mCount.addAndGet(pValue);
    }

    public long getValue() {
        return mCount.get();
    }

    public long getAndResetValue() {
        return getAndResetValue(0);
    }

    public long getAndResetValue(final long pValue) {
        return mCount.getAndSet(pValue);
    }
}
