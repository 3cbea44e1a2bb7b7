package solrafen.frameworks.util;

import java.util.TreeSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Special Sorted Set.
 * <p>
 * Keeps the ongoing (unfinished) entries in a tree and tracks the finished
 * orders, together with the highest order up to which all entries starting at
 * 0 are finished ("lowest contiguous").
 *
 * @param <T> The class used in the set. Must implement <code>Comparable</code>
 *            and <code>Ordered</code>
 */
public class SmallOrderedSet<T extends SmallOrderedSet.Ordered> {
  /**
   * Guards mList, mFinished and mLowCont. mLastIn is volatile instead, so getLastIn reads it
   * without the lock.
   */
  private final Lock mLock = new ReentrantLock();

  public interface Ordered extends Comparable<Ordered> {
    long getOrder();

    boolean isFinished();
  }

  /**
   * Holds the lowest contiguous order. It always reports finished and compares by order only.
   */
  private class LowCont implements Ordered {
    private long mOrder;

    LowCont(final long pOrder) {
      setOrder(pOrder);
    }

    @Override
    public long getOrder() {
      return mOrder;
    }

    void setOrder(final long pOrder) {
      mOrder = pOrder;
    }

    @Override
    public boolean isFinished() {
      return true;
    }

    @Override
    public int compareTo(Ordered pO) {
      return Long.compare(mOrder, pO.getOrder());
    }
  }

  private final TreeSet<T> mList = new TreeSet<>();

  private final OrderedIntervalSet mFinished;

  private volatile long mLastIn;

  private final LowCont mLowCont = new LowCont(-1);

  /**
   * Creates a new object.
   */
  public SmallOrderedSet() {
    mFinished = new OrderedIntervalSet(10);
  }

  /**
   * Gives the position of pId relative to the first order after the lowest contiguous, or relative
   * to 0 while there is none. Example: with lowest contiguous 4, index(7) = 2 and index(4) = -1.
   */
  private int index(long pId) {
    return (int)
        (pId - (nullLowCont() ? 0 : (mLowCont.getOrder() + 1)));
  }

  /**
   * Get the id of the last relevant item (that can be added to the set).
   *
   * @return The last id.
   */
  public long getLastIn() {
    return mLastIn;
  }

  /**
   * Add an entry to the set.
   *
   * @param pStats Object to be added.
   * @return <code>false</code> if the entry's order is not above the lowest
   * contiguous, <code>true</code> otherwise.
   */
  public boolean add(final T pStats) {
    mLock.lock();
    try {
      // A negative index means the order is at or below the lowest contiguous, so it is already
      // finished. It is rejected and mLastIn is not touched.
      int index = index(pStats.getOrder());
      if (index < 0) {
        return false;
      }
      mLastIn = pStats.getOrder();
      mList.add(pStats);
      return true;
    } finally {
      mLock.unlock();
    }
  }

  /**
   * Update an entry. The id must be the same as previously added.
   *
   * @param pStats Object to be updated.
   */
  public void finished(final T pStats) {
    // Entries that do not report themselves finished are ignored and stay in mList.
    if (!pStats.isFinished()) {
      return;
    }

    mLock.lock();
    try {
      mFinished.add(pStats.getOrder());
      // TreeSet removes by compareTo, so pStats only has to compare equal to the entry added
      // earlier.
      mList.remove(pStats);
      if (mFinished.getIntervals().isEmpty()) {
        return;
      }

      // The lowest contiguous only moves once the finished orders form a first interval starting
      // at 0. The interval's upper bound becomes the new value, so until order 0 finishes it stays
      // -1.
      if (mFinished.getIntervals().get(0).getMin() == 0) {
        mLowCont.setOrder(mFinished.getIntervals().get(0).getMax());
      }
    } finally {
      mLock.unlock();
    }
  }

  /**
   * mLowCont starts at -1, meaning no lowest contiguous yet.
   */
  private boolean nullLowCont() {
    return mLowCont == null || mLowCont.getOrder() < 0;
  }

  /**
   * Get the value of the lowest contiguous: all orders from 0 up to and
   * including this value have been finished.
   *
   * @return The value of the current lowest contiguous, or -1 if there is none.
   */
  public long getLowestContiguous() {
    return nullLowCont() ? -1 : mLowCont.getOrder();
  }

  /**
   * Get the first entry in the set. This entry is always unfinished (finished
   * entries are simply removed).
   *
   * @return The first entry or <code>null</code> if there are none or the list
   * is empty.
   */
  public T getFirst() {
    mLock.lock();
    try {
      if (mList.isEmpty()) {
        return null;
      }
      return mList.first();
    } finally {
      mLock.unlock();
    }
  }

  /**
   * Get the last entry in the set. Does not ensure that the entry is finished.
   *
   * @return The last entry or <code>null</code> if the set is empty.
   */
  public T getLast() {
    mLock.lock();
    try {
      if (mList.isEmpty()) {
        return null;
      }
      return mList.last();
    } finally {
      mLock.unlock();
    }

  }

  /**
   * For unit tests: Return the highest entry equal to or lower than pElem. If
   * there are no such entries, return <code>null</code>.
   *
   * @param pElem Value that other entries are compared with.
   * @return The highest entry equal to or lower than the parameter.
   */
  T floor(T pElem) {
    mLock.lock();
    try {
      return mList.floor(pElem);
    } finally {
      mLock.unlock();
    }
  }

  /**
   * For unit tests: Return the lowest entry equal to or higher than pElem. If
   * there are no such entries, return <code>null</code>.
   *
   * @param pElem Value that other entries are compared with.
   * @return The lowest entry equal to or higher than the parameter.
   */
  T ceiling(T pElem) {
    mLock.lock();
    try {
      return mList.ceiling(pElem);
    } finally {
      mLock.unlock();
    }
  }

  /**
   * Gives the number of ongoing (unfinished) queries.
   *
   * @return The number of unfinished queries in the set.
   */
  public long getOngoingCount() {
    mLock.lock();
    try {
      return mList.size();
    } finally {
      mLock.unlock();
    }
  }

  /**
   * Get the finished queries.
   *
   * @return The number of finished queries in the set.
   */
  public long getFinishedCount() {
    mLock.lock();
    try {
      return mFinished.getSize();
    } finally {
      mLock.unlock();
    }
  }
}
