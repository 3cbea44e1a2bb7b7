package solrafen.frameworks.io.pool;

import solrafen.frameworks.io.buffer.ByteBufferDataBuffer;
import solrafen.frameworks.io.buffer.DataBuffer;
import solrafen.frameworks.io.buffer.PoolableDataBuffer;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The BufferPresenter is a pool of {@link DataBuffer}.
 * <p/>
 * DataBuffer instances are allocated when required, and need to be returned to the pool when not
 * needed anymore.
 * The DataBuffer instances are first retrieved from a wrapped {@link BufferPool}, then
 * maybe converted to different instances. In any case this class is the only entity in charge of
 * returning actual allocated buffers, unless they are explicitly marked as reserved.
 */
public class BufferPresenter implements BufferPool {

    private static final Logger sLog = LoggerFactory.getLogger(BufferPresenter.class);

    /**
     * The method {@code java.nio.DirectByteBuffer#viewedBuffer}, used to walk from a direct
     * {@link ByteBuffer} view back to the buffer it was created from, so that all views of the
     * same buffer share the same identity hash code. Null if it could not be retrieved.
     * <p/>
     * To that purpose, we use reflection to retrieve this method.
     */
    private static Method sGetViewedBuffer;
    static {
        // If any reflective step fails, the field stays null. Direct buffers are then keyed by
        // their own identity, so a view and the buffer it came from get different keys.
        try {
            Class<?> cl = Class.forName("java.nio.DirectByteBuffer");
            Method m = cl.getMethod("viewedBuffer", (Class[]) null);
            // DirectByteBuffer is not a public class, so invoking its method through reflection
            // from outside java.nio needs access checks turned off.
            m.setAccessible(true);
            sGetViewedBuffer = m;
        } catch (Exception e) {
            sLog.error("Could not retrieve method: java.nio.DirectByteBuffer#viewedBuffer: " + e);
        }
    }

    /**
     * Limit the size of the buffers to be stored in this pool
     */
    private final int mBufferCapacity;
    /**
     * Keep track of allocated buffers, keyed by the identity hash code of the
     * underlying byte buffer, so that buffers sharing the same storage are grouped together.
     */
    private final Map<Integer, AllocatedBuffers> mAllocated;
    /**
     * The wrapped pool (where this class retrieves buffers to return after having them
     * sometimes wrapped, sometimes augmented with more buffers).
     */
    private volatile BufferPool mBufferPool;
    /**
     * Keep track of whether this class is closed
     */
    private volatile boolean mClosed;
    /**
     * Serializes destroy and return of buffers
     */
    private final Lock mDestroyLock = new ReentrantLock();

    /**
     * Full configuration constructor
     * @param pBufferCapacity the maximum capacity of a buffer in this pool
     * @param pUploadPool the wrapped buffer pool
     */
    public BufferPresenter(int pBufferCapacity, BufferPool pUploadPool) {
        mBufferCapacity = pBufferCapacity;
        // A null wrapped pool is rejected here and in setBufferPool, so mBufferPool never holds
        // null in this class.
        if (pUploadPool == null) {
            String msg = "No system buffer pool available for capacity: " + pBufferCapacity;
            sLog.error(msg);
            throw new IllegalStateException(msg);
        }
        mBufferPool = pUploadPool;
        mAllocated = new ConcurrentHashMap<>();
    }

    /**
     * @param pPool the pool to set wrapped in this pool
     */
    public void setBufferPool(BufferPool pPool) {
        if (pPool == null) {
            throw new IllegalArgumentException("Null pool not allowed.");
        }
        // Buffers borrowed before the swap go to the new pool when returned, because returns read
        // this field at return time.
        if (mBufferPool != null) {
            sLog.warn("Internal buffer pool already set, replacing with: " + pPool);
        }
        mBufferPool = pPool;
    }

    /**
     * @return true if the buffer pool is started
     */
    public boolean isStarted() {
        return mBufferPool != null;
    }

    /**
     * @see solrafen.frameworks.io.pool.BufferPool#getBufferMaxCapacity()
     */
    @Override
    public int getBufferMaxCapacity() {
        // This reports the wrapped pool's capacity, which can differ from mBufferCapacity as used
        // by willAllocate.
        return mBufferPool.getBufferMaxCapacity();
    }

    /**
     * @inheritDoc
     * @see BufferPool#getMaxActive()
     */
    @Override
    public int getMaxActive() {
        return mBufferPool.getMaxActive();
    }

    /**
     * @return the wrapped buffer pool
     */
    protected BufferPool getBufferPool() {
        return mBufferPool;
    }

    /**
     * @return the set of currently allocated buffers
     */
    Map<Integer, AllocatedBuffers> getAllocated() {
        return mAllocated;
    }

    /**
     * @return the method returning the buffer viewed by a direct byte buffer, or null if not available
     * @throws Exception in case the method is not available
     */
    private static Method getViewedBuffer() throws Exception {
        return sGetViewedBuffer;
    }

    /**
     * Helper to get the identity hash of an NIO ByteBuffer that was allocated by
     * this pool or that was duplicated from a buffer allocated by this pool.
     * <p/>
     * Heap buffers are identified by their backing array, direct buffers by the
     * buffer they were originally created from.
     *
     * @param pBuffer the buffer for which the identity hash code is calculated
     * @return the identity hash code of the underlying storage
     */
    protected static int identityHashCode(ByteBuffer pBuffer) {
        // Every heap view of one array shares that array, so hashing the array groups them.
        // Read-only heap buffers report no accessible array and fall through to the code below.
        if (pBuffer.hasArray()) {
            return System.identityHashCode(pBuffer.array());
        }
        // else: direct byte buffer:
        if (pBuffer.isDirect() && sGetViewedBuffer != null) {
            // Each call returns the buffer this one was viewed from, or null at the root. The loop
            // keeps the last non-null one, so a slice of a duplicate of buffer A is keyed by A.
            try {
                Method m = getViewedBuffer();
                Object viewed = pBuffer;
                while (viewed != null) {
                    viewed = m.invoke(viewed, (Object[]) null);
                    if (viewed != null) {
                        pBuffer = (ByteBuffer) viewed;
                    }
                }
            } catch (Exception e) {
                // A failure part way leaves pBuffer at the last buffer reached, and that buffer is
                // the one hashed.
                sLog.warn("Error invoking DirectByteBuffer: " + e);
            }
        }
        // Non-direct buffers without an array, and direct buffers when the method is missing, are
        // keyed by the instance itself.
        return System.identityHashCode(pBuffer);
    }

    /**
     * Helper to find the index of the match data buffer in the allocated buffer table
     *
     * @param pBuffer the buffer for which the identity hash code is calculated
     * @return the identity hash code of the underlying byte buffer
     */
    protected static int identityHashCode(DataBuffer pBuffer) {
        return identityHashCode(pBuffer.asByteBuffer());
    }

    /**
     * Retrieves a buffer from the wrapped pool.
     *
     * @param pSize      the desired size of the returned buffer
     * @param pCondition the condition the pool must meet before returning a buffer
     * @return a buffer from the wrapped pool, or null if there is no wrapped pool
     * @throws BufferPoolException in case of error in the wrapped pool
     */
    protected DataBuffer doBorrowFromPool(long pSize, WaitCondition pCondition)
            throws BufferPoolException {
        if (mBufferPool == null) {
            return null;
        }
        DataBuffer result = mBufferPool.borrowBuffer(pSize, pCondition);
        // This points the buffer at this presenter instead of the wrapped pool, keeping this class
        // as the one place that hands storage back.
        if (result instanceof PoolableDataBuffer) {
            ((PoolableDataBuffer) result).setBufferPool(this);
        }
        return result;
    }

    /**
     * Returns the argument buffer to the wrapped pool.
     *
     * @param pBuffer the buffer to return
     * @throws BufferPoolException in case of error in the wrapped pool
     */
    protected void doReturnToPool(DataBuffer pBuffer) throws BufferPoolException {
        if (mBufferPool == null) {
            return;
        }
        mBufferPool.returnBuffer(pBuffer);
    }

    /**
     * @param pSize requested size for buffer borrowed
     * @return true if the buffer of the given size is supported by this pool, false otherwise
     */
    protected boolean willAllocate(long pSize) {
        // Worked example with a 64 MiB capacity: 67108864 / 20 = 3355443 by integer division.
        // Sizes from 3355443 to 67108864 bytes are served, and all others get null.
        return pSize >= (mBufferCapacity / LegacySysBufferPool.LOWEST_FRACTION_TO_HEAP) && pSize <= mBufferCapacity;
    }

    /**
     * @inheritDoc
     * @see BufferPool#borrowBuffer(long)
     */
    @Override
    public DataBuffer borrowBuffer(long pSize)
            throws BufferPoolException {
        return borrowBuffer(pSize, null);
    }

    /**
     * @inheritDoc
     * @see BufferPool#borrowBuffer(long, solrafen.frameworks.io.pool.BufferPool.WaitCondition)
     */
    @Override
    public DataBuffer borrowBuffer(long pSize, WaitCondition pCondition)
            throws BufferPoolException {
        // Closed pools and sizes outside the served range answer null rather than throwing.
        if (mClosed || !willAllocate(pSize)) {
            return null;
        }
        DataBuffer result = doBorrowFromPool(pSize, pCondition);
        try {
            // A null from the wrapped pool makes this throw, which surfaces below as a
            // BufferPoolException.
            int b = identityHashCode(result);
            // A live entry means derived buffers over this storage are still out. Starting a
            // second group on the same key would lose track of them.
            if (mAllocated.get(b) != null) {
                throw new BufferPoolException(
                        "IllegalState: a buffer was found in the pool, but was not completely " +
                                "returned.");
            }
            // The initial buffer is kept apart from the list, so the list starts empty and
            // returning only the initial buffer releases the whole group.
            AllocatedBuffers list = new AllocatedBuffers(result);
            mAllocated.put(b, list);
            return result;
        } catch (Exception e) {
            if (e instanceof BufferPoolException) {
                throw (BufferPoolException) e;
            }
            throw new BufferPoolException(e);
        }
    }

    /**
     * @inheritDoc
     * @see BufferPool#returnBuffer(DataBuffer)
     */
    @Override
    public void returnBuffer(DataBuffer pBorrowed)
            throws BufferPoolException {
        // After destroy, every initial buffer has already been released, so late returns are
        // dropped.
        if (mClosed) {
            if (sLog.isDebugEnabled()) {
                sLog.debug("Pool is closed. Buffer <" + pBorrowed + "> must have already been " +
                        "released.");
            }
            return;
        }
        if ((pBorrowed == null) || (mBufferPool == null)) {
            if (sLog.isTraceEnabled()) {
                sLog.trace("No buffer or no pool. Buffer [" + pBorrowed + "]. Pool [" + mBufferPool
                        + "]");
            }
            return;
        }
        // Lock order is mDestroyLock, then the mAllocated monitor, the same as in destroy. Taking
        // them the other way round anywhere could deadlock.
        mDestroyLock.lock();
        try {
            // May receive a different instance of a data buffer linked to the same byte buffer
            // so we have to use synchronization again!
            // Note here that we use the identity hash code on the byte buffer and not on the
            // data buffer
            synchronized (mAllocated) {
                try {
                    // The key comes from the storage, not the DataBuffer, so any wrapper over the
                    // same bytes finds this group.
                    int b = identityHashCode(pBorrowed);
                    AllocatedBuffers list = mAllocated.get(b);
                    if (list == null) {
                        throw new BufferPoolException(
                                "Not a borrowed buffer: " + pBorrowed, null,
                                BufferPoolException.Hint.ON_RETURN_BUFFER_NOT_BELONG);
                    }
                    // A reserved group keeps its list and stays mapped; it is released through
                    // releaseIfUnused instead. The finally block still unlocks on this return.
                    if (list.isReserved()) {
                        if (sLog.isTraceEnabled()) {
                            sLog.trace("Reserved buffer [" + pBorrowed + "] returning.");
                        }
                        return;
                    }
                    // Removal is by instance. An instance not in the list changes nothing, so the
                    // group may already count as empty.
                    list.remove(pBorrowed);
                    if (list.isEmpty()) {
                        // The entry is dropped before the storage goes back, so a borrow that
                        // receives the same storage again does not find a stale group and fail.
                        mAllocated.remove(b);
                        doReturnToPool(list.getInitial());
                    } else {
                        if (sLog.isTraceEnabled()) {
                            sLog.trace("List not empty for buffer [" + pBorrowed + "]. Returning.");
                        }
                    }
                } catch (Exception e) {
                    // BufferPoolException passes through unchanged; anything else is wrapped.
                    if (e instanceof BufferPoolException) {
                        throw (BufferPoolException) e;
                    }
                    throw new BufferPoolException(e);
                }
            }
        } finally {
            mDestroyLock.unlock();
        }
    }

    /**
     * Don't do anything for here, we won't kill the sub-pool.
     * @inheritDoc
     */
    @Override
    public void close() {
        // Intentionally left blank
    }

    /**
     * Destroys the pool. Must be the last method called on the pool.
     *
     * @throws BufferPoolException in case of issue while destroying the pool.
     */
    public void destroy() throws BufferPoolException {
        mDestroyLock.lock();
        try {
            synchronized (mAllocated) {
                // isClosed is also true when the wrapped pool reports closed. In that case destroy
                // releases nothing and leaves mClosed unchanged.
                if (isClosed()) {
                    return;
                }
                if (sLog.isDebugEnabled()) {
                    sLog.debug("Closing BufferPresenter (" + this + ") with " + mAllocated.size()
                            + " allocated buffers.");
                }
                // The snapshot is taken before the loop; the map is cleared only after every group
                // has been visited.
                AllocatedBuffers[] als = mAllocated.values().toArray(
                        new AllocatedBuffers[0]);
                for (AllocatedBuffers al : als) {
                    // Only the initial buffer of each group is released. Wrappers added by
                    // askForDuplicated are simply dropped with the map.
                    DataBuffer b = al.getInitial();
                    try {
                        // A failure is logged and the loop goes on, so one bad buffer does not
                        // stop the others being released.
                        b.release();
                    } catch (BufferPoolException e) {
                        sLog.warn("Error releasing buffer <+" + b + "> : " + e);
                    }
                }
                mAllocated.clear();
                if (mBufferPool != null) {
                    // Pools built by LegacySysBufferPool.createSystemPool ignore close(), so they
                    // keep running after this call.
                    mBufferPool.close();
                }
                mClosed = true;
            }
        } finally {
            mDestroyLock.unlock();
        }
    }

    /**
     * @return true if already closed
     */
    @Override
    public boolean isClosed() {
        return mClosed || (mBufferPool != null) && mBufferPool.isClosed();
    }

    /**
     * Try to identify the byte buffer sent as argument with a data buffer allocated by this pool.
     *
     * @param pBuffer the buffer sent as argument
     * @return either the data buffer instance associated with the argument, a new data buffer
     *         wrapping the argument, or null if the argument does not belong to this pool
     */
    public DataBuffer askForDuplicated(ByteBuffer pBuffer) {
        Integer b = null;
        try {
            // Any failure while hashing, such as a null argument, is answered with null.
            b = identityHashCode(pBuffer);
        } catch (Exception e) {
            return null;
        }
        AllocatedBuffers list = mAllocated.get(b);
        if (list == null) {
            return null;
        }
        // Asking for a duplicate lifts any reservation on the whole group.
        list.setUnreserved();
        // Lookup is by instance. An unseen view over known storage falls through and gets a new
        // wrapper.
        DataBuffer buf = list.retrieveBufferWith(pBuffer);
        if (buf != null) {
            return buf;
        }
        // The new wrapper is counted in the group, so the storage goes back to the wrapped pool
        // only after this wrapper is returned too.
        ByteBufferDataBuffer result = new ByteBufferDataBuffer(pBuffer);
        // Save in the buffers map:
        list.add(result);
        return result;
    }

    /**
     * Reserve the argument buffer, so that returning it does not release it.
     *
     * @param pBuffer the buffer to specify as not releasable
     * @throws BufferPoolException in case an error occurred when retrieving the backing array
     */
    public void reserveBuffer(ByteBuffer pBuffer)
            throws BufferPoolException {
        Integer b = null;
        try {
            // Unlike askForDuplicated, a hashing failure here is reported to the caller.
            b = identityHashCode(pBuffer);
        } catch (Exception e) {
            throw new BufferPoolException(
                    "Can't access the backing byte array", e,
                    BufferPoolException.Hint.BACKIN_ARRAY_NOT_ACCESSIBLE);
        }
        AllocatedBuffers list = mAllocated.get(b);
        // Buffers this pool does not track are ignored.
        if (list == null) {
            return;
        }
        list.setReserved();
    }

    /**
     * Release the specified argument buffer if this buffer was not reserved using the
     * #reserveBuffer method.
     * <p/>
     * <b>Note: it the argument buffer was not found, nothing is done. If the buffer was found
     * allocated but was reserved, it is not released</b>
     *
     * @param pBuffer the buffer to release
     * @throws BufferPoolException in case of additional error encountered
     */
    public void releaseUnreserved(ByteBuffer pBuffer)
            throws BufferPoolException {
        releaseIf(pBuffer, false);
    }

    /**
     * Release the specified argument buffer if this buffer was reserved using the
     * #reserveBuffer method, or simply return if not.
     *
     * @param pBuffer the buffer to release
     * @throws BufferPoolException in case of additional error encountered
     */
    public void releaseIfUnused(ByteBuffer pBuffer)
            throws BufferPoolException {
        releaseIf(pBuffer, true);
    }

    /**
     * Filter where to release or simply return if not
     *
     * @param pBuffer   the actual buffer received as argument
     * @param pReserved the buffer reservation status on which to check before releasing this buffer
     * @throws BufferPoolException in case of additional error encountered
     */
    private void releaseIf(ByteBuffer pBuffer, boolean pReserved)
            throws BufferPoolException {
        Integer b = null;
        try {
            b = identityHashCode(pBuffer);
        } catch (Exception e) {
            // A hashing failure, such as a null argument, is ignored without notice.
            return;
        }
        AllocatedBuffers list = mAllocated.get(b);
        if (list == null) {
            return;
        }
        // The caller must make sure that no other threads
        // ask for this reserved buffer while we are releasing it:
        synchronized (list.mMutex) {
            // pReserved is the state required for release: false from releaseUnreserved, true from
            // releaseIfUnused. Any other state leaves the group untouched.
            if (list.isReserved() == pReserved) {
                // The copy leaves the list intact, so after this exception the group stays mapped
                // with its wrappers.
                DataBuffer[] bufs = list.mBuffers.toArray(new DataBuffer[0]);
                if (bufs.length > 0) {
                    throw new BufferPoolException(
                            "There are allocated buffer(s): " + bufs.length + ", reserved: "
                                    + pReserved, null, BufferPoolException.Hint.NOT_RELEASABLE);
                }
                // The entry leaves the map before the storage goes back, as in returnBuffer.
                mAllocated.remove(b);
                // Let's return the underlying original data buffer back to sub-pool
                doReturnToPool(list.getInitial());
            }
        }
    }

    /**
     * Keeps reference to the buffers that were borrowed from this pool and to the data
     * buffers sharing the same underlying byte buffer, and tracks whether the group is reserved.
     */
    static class AllocatedBuffers {
        /**
         * The list of generated buffers by this class.
         */
        private final List<DataBuffer> mBuffers;
        /**
         * The initial buffer
         */
        private final DataBuffer mInitial;
        /**
         * Whether this buffer is reserved for a while (will not return
         * to the pool - the pool user is in charge of returning such kind
         * of byte buffers.
         */
        private volatile boolean mReserved;
        /**
         * Resource synchronization. The list itself is synchronized, and
         * this class provide a mutex to additionally use, which allows
         * additional actions while still being able to play with the
         * list safely.
         */
        private final Object mMutex = new Object();

        /**
         * Single constructor.
         *
         * @param pInitial the initial buffer
         */
        AllocatedBuffers(DataBuffer pInitial) {
            // The list is synchronized per call; compound steps such as search-then-remove also
            // take mMutex.
            mBuffers = Collections.synchronizedList(new ArrayList<DataBuffer>());
            mInitial = pInitial;
        }

        /**
         * @return the initial buffer
         */
        DataBuffer getInitial() {
            return mInitial;
        }

        /**
         * Retrieve the data buffer linked to the argument. When the argument is the initial
         * buffer's byte buffer, the initial buffer is added to the list again.
         *
         * @param pBuffer the buffer for which the data buffer is looked for.
         * @return the data buffer, or null if not found
         */
        DataBuffer retrieveBufferWith(ByteBuffer pBuffer) {
            synchronized (mMutex) {
                // This uses identity, not equals. ByteBuffer.equals compares remaining content, so
                // distinct views with equal bytes would match.
                if (mInitial.asByteBuffer() == pBuffer) {
                    // The initial buffer is added at the head on every match. Asking twice for its
                    // own view therefore needs two returns before the group empties.
                    mBuffers.add(0, mInitial);
                    return mInitial;
                }
                for (int i = 0; i < mBuffers.size(); i++) {
                    DataBuffer db = mBuffers.get(i);
                    if (db.asByteBuffer() == pBuffer) {
                        return db;
                    }
                }
                return null;
            }
        }

        /**
         * Returns the full buffer list, in one go, and clears it.
         *
         * @return the full list of buffers
         */
        DataBuffer[] getBuffers() {
            DataBuffer[] result = null;
            synchronized (mMutex) {
                // Copy and clear happen under one lock, so no add slips in between them.
                result = mBuffers.toArray(new DataBuffer[mBuffers.size()]);
                mBuffers.clear();
            }
            return result;
        }

        /**
         * Add a buffer in the list.
         *
         * @param pBuffer the buffer
         */
        void add(DataBuffer pBuffer) {
            synchronized (mMutex) {
                mBuffers.add(pBuffer);
            }
        }

        /**
         * The position of the specified buffer instance. Only searches
         * for instance equality, not for equals().
         *
         * @param pBuffer the buffer for which the position is sought for
         * @return the matching buffer position in the list, or -1 if
         * not found.
         */
        private int getIndex(DataBuffer pBuffer) {
            // The list is read by index; callers hold mMutex, so its size cannot change during the
            // scan.
            for (int i = 0; i < mBuffers.size(); i++) {
                if (mBuffers.get(i) == pBuffer) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Remove the buffer instance specified as argument.
         *
         * @param pBuffer the buffer to remove from list
         */
        void remove(DataBuffer pBuffer) {
            if (pBuffer == null) {
                return;
            }
            synchronized (mMutex) {
                int idx = getIndex(pBuffer);
                if (idx >= 0) {
                    mBuffers.remove(idx);
                }
            }
        }

        /**
         * @return true if the list of active buffers is empty
         */
        boolean isEmpty() {
            synchronized (mMutex) {
                return mBuffers.isEmpty();
            }
        }

        /**
         * Set the buffer reserved for a while.
         */
        void setReserved() {
            mReserved = true;
        }

        /**
         * Set the buffer unreserved.
         */
        void setUnreserved() {
            mReserved = false;
        }

        /**
         * @return whether the buffer is reserved for a while
         */
        boolean isReserved() {
            return mReserved;
        }
    }
}
