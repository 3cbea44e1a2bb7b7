/*
 * Creates pooled buffers for a commons-pool object pool. makeObject builds one buffer of the
 * current capacity in the form the buffer type selects, and activateObject clears a buffer before
 * it is handed out. Allocation failures become BufferPoolException; for heap exhaustion the
 * exception carries an OUT_OF_MEMORY hint and memory figures are logged. The capacity can be
 * changed after construction, and only buffers made afterwards get the new size. The optional
 * BufferPoolImpl is passed into each buffer and supplies diagnostic text for the logs.
 */
package solrafen.frameworks.io.pool;

import solrafen.frameworks.io.buffer.ByteBufferDataBuffer;
import solrafen.frameworks.io.buffer.ByteDataBuffer;
import solrafen.frameworks.io.buffer.DataBuffer;
import solrafen.frameworks.util.ByteSizeSpec;

import java.nio.ByteBuffer;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A poolable object factory that creates fixed capacity {@link ByteDataBuffer}s or {@link ByteBufferDataBuffer}s,
 * depending on the configured buffer type.
 */
class BufferFactory extends BasePoolableObjectFactory
{
    private static final Logger sLog = LoggerFactory.getLogger(BufferFactory.class);

    private final BufferType mBufferType;
    /**
     * This field is volatile so that a capacity set through setBufferCapacity is seen by threads
     * running makeObject without a lock.
     */
    private volatile int mBufferCapacity;

    /**
     * This may be null, as the one-argument constructor passes; getPoolDiagnostic then adds no
     * text.
     */
    private final BufferPoolImpl mImpl;

    /**
     * Uses the default buffer type and no owning pool.
     */
    BufferFactory(int pBufferCapacity)
    {
        this(BufferType.DEFAULT_BUFFER_TYPE, pBufferCapacity, null);
    }

    BufferFactory(BufferType pType, int pBufferCapacity, BufferPoolImpl pImpl)
    {
        super();
        mBufferType = pType;
        mBufferCapacity = pBufferCapacity;
        mImpl = pImpl;
        if (sLog.isTraceEnabled()) {
            sLog.trace("Created BufferFactory with buffer size: " + mBufferCapacity);
        }
    }

    int getBufferCapacity()
    {
        return mBufferCapacity;
    }

    void setBufferCapacity(int pNewBufferCapacity)
    {
        mBufferCapacity = pNewBufferCapacity;
        if (sLog.isInfoEnabled()) {
            sLog.info("BufferFactory with new buffer size: " + mBufferCapacity);
        }
    }

    @Override
    public Object makeObject() throws BufferPoolException
    {
        if (sLog.isTraceEnabled()) {
            sLog.trace("makeObject: allocating a new data buffer with capacity: " + mBufferCapacity);
        }
        DataBuffer result = null;
        try {
            // BYTE_ARRAY gives a heap-array buffer. DIRECT_BYTE_BUFFER allocates off-heap memory
            // here. Every other type lets ByteBufferDataBuffer allocate from the capacity itself.
            switch (mBufferType) {
                case BYTE_ARRAY:
                    result = new ByteDataBuffer(mBufferCapacity, mImpl);
                    break;

                case DIRECT_BYTE_BUFFER:
                    ByteBuffer bb = ByteBuffer.allocateDirect(mBufferCapacity);
                    result = new ByteBufferDataBuffer(bb, mImpl);
                    break;

                default:
                    result = new ByteBufferDataBuffer(mBufferCapacity, mImpl);
                    break;
            }
        }
        catch (OutOfMemoryError e) {

            if (sLog.isErrorEnabled()) {
                sLog.warn("Memory - free:  " + ByteSizeSpec.format(Runtime.getRuntime().freeMemory()) + ", total: "
                        + ByteSizeSpec.format(Runtime.getRuntime().totalMemory()) + ", max:   "
                        + ByteSizeSpec.format(Runtime.getRuntime().maxMemory()));
                sLog.error("OOM allocating buffer (with capacity: " + mBufferCapacity + "). " + getPoolDiagnostic() + e);
            }
            if (sLog.isDebugEnabled()) {
                sLog.debug("OOM allocating buffer (with capacity: " + mBufferCapacity + "). " + getPoolDiagnostic() + e,
                        e);
            }
            // The OUT_OF_MEMORY hint lets callers tell heap exhaustion apart from other allocation
            // errors, which get UNKNOWN below.
            throw new BufferPoolException("makeObject - Out of heap space: " + e, e,
                    BufferPoolException.Hint.OUT_OF_MEMORY);
        }
        catch (Throwable t) {
            if (sLog.isErrorEnabled()) {
                sLog.error("Error allocating buffer." + getPoolDiagnostic() + t, t);
            }
            // Any other Throwable is wrapped using the two-argument constructor, so its hint is
            // UNKNOWN.
            throw new BufferPoolException("makeObject - error: " + t, t);
        }

        if (sLog.isTraceEnabled()) {
            sLog.trace("BufferFactory: " + getPoolDiagnostic());
        }

        return result;

    }

    /**
     * Returns the pool diagnostic, or an empty string when there is no pool.
     */
    private String getPoolDiagnostic()
    {
        if (mImpl != null) {
            return mImpl.getPoolDiagnostic();

        }
        else {
            return "";
        }
    }

    /**
     * Reset buffer to 0 position
     */
    @Override
    public void activateObject(Object pObj)
    {
        DataBuffer buf = (DataBuffer) pObj;
        // Commons pool calls activateObject before handing out an object, so each borrowed buffer
        // starts cleared whatever its previous user left behind.
        buf.clear();

    }


}
