package solrafen.frameworks.io.pool;

import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.util.log.NamedLoggers;
import solrafen.frameworks.util.nativex.memory.NativeBufferException;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class LegacySysBufferPool {
    private static final Logger sLog = LoggerFactory.getLogger(LegacySysBufferPool.class);
    public static final String SMALL_HEAP_BUFFER_CAPACITY_MAX_PROP = "system.buffer-pool.small-buffer.max-heap-size";
    /**
     * Default maximum size of a small heap buffer (100k).
     */
    public static final int SMALL_HEAP_BUFFER_CAPACITY_MAX_DEF = 100 * 1024;
    public static final String SYSTEM_BUFFER_POOL_MAX_CAPACITY_PROP = "system.buffer-pool.max-capacity";
    public static final String SYSTEM_BUFFER_POOL_MAX_CAPACITY_DISABLED_PROP = "system.buffer-pool.max-capacity.disabled";
    public static final String SYSTEM_BUFFER_POOL_MIN_FREE_DISABLED_PROP = "system.buffer-pool.min-free.disabled";
    public static final String SYSTEM_BUFFER_POOL_MIN_CAPACITY_PROP = "system.buffer-pool.min-capacity";
    public static final String SYSTEM_BUFFER_POOL_CAPACITY_RATIO_PROP = "system.buffer-pool.capacity.ratio";
    public static final String SYSTEM_BUFFER_POOL_MIN_IDLE_PROP = "system.buffer-pool.min.idle";
    public static final String SYSTEM_BUFFER_POOL_MIN_FREE_PROP = "system.buffer-pool.min-free";
    public static final String SYSTEM_BUFFER_POOL_MIN_FREE_LOW_MEM_PROP = SYSTEM_BUFFER_POOL_MIN_FREE_PROP + ".low-mem";
    public static final String SYSTEM_BUFFER_POOL_PREALLOCATE_PROP = "system.buffer-pool.preallocate";

    public static final int LOWEST_FRACTION_TO_HEAP = 20; // Requests smaller than buffer capacity / 20 are not served by the pool
    /**
     * Maximum number of buffers in the pool for the default 64MB buffer capacity.
     */
    public static final int SYSTEM_BUFFER_POOL_MAX_CAPACITY_DEFAULT = 35;
    public static final int SYSTEM_BUFFER_POOL_MIN_CAPACITY_DEFAULT = 3;
    public static final int SYSTEM_BUFFER_POOL_MAX_IDLE_DEFAULT = 8;
    public static final double SYSTEM_BUFFER_POOL_CAPACITY_RATIO_DEFAULT = 0.65;
    /**
     * Heap memory kept free of buffers when the max heap is above SYSTEM_BUFFER_POOL_MIN_FREE_LOW_MEM_LIMIT.
     * At or below that limit, SYSTEM_BUFFER_POOL_MIN_FREE_LOW_MEM_DEFAULT applies.
     */
    public static final long SYSTEM_BUFFER_POOL_MIN_FREE_DEFAULT = 190 * (1024 * 1024);
    public static final long SYSTEM_BUFFER_POOL_MIN_FREE_LOW_MEM_LIMIT = 1024 * (1024 * 1024);
    public static final long SYSTEM_BUFFER_POOL_MIN_FREE_LOW_MEM_DEFAULT = 126 * (1024 * 1024);

    /**
     * Factory method that instantiates system buffer pool according to
     * arguments.
     *
     * @param pType           the buffer type to use
     * @param pBufferCapacity the buffer capacity in the pool
     * @param pMaxBuffers     optional maximum number of buffers for the system pool
     * @return the system buffer pool instance
     */
    static SystemBufferPool createSystemPool(BufferType pType, int pBufferCapacity, int pMaxBuffers) {
        // A positive pMaxBuffers wins and also skips the sub-pool adjustment. Zero or a negative
        // value derives the count from memory.
        int maxActive = (pMaxBuffers > 0) ? pMaxBuffers : getPoolMaxCapacity(pBufferCapacity);
        if (pMaxBuffers <= 0) {
            // This may set process-wide system properties for the upload and download sub-pools.
            adjustSubPoolsCapacities(pBufferCapacity);
        }
        // At most 8 idle buffers are kept, and never more than maxActive.
        int maxIdle = Math.min(maxActive, LegacySysBufferPool.SYSTEM_BUFFER_POOL_MAX_IDLE_DEFAULT);
        int minIdle = ConfigProps.getIntProperty(System.getProperties(),
                SYSTEM_BUFFER_POOL_MIN_IDLE_PROP, 0);
        // Boolean.getBoolean reads a system property and is true only for the text "true", in any
        // case. Preallocation then sets both idle bounds to maxActive.
        if (Boolean.getBoolean(SYSTEM_BUFFER_POOL_PREALLOCATE_PROP)) {
            maxIdle = maxActive;
            minIdle = maxActive;
        }
        if (LegacySysBufferPool.sLog.isDebugEnabled()) {
            LegacySysBufferPool.sLog.debug("Creating system buffer pool - buffer capacity: " + pBufferCapacity +
                    ", max-active: " + maxActive + ", maxIdle: " + maxIdle + ", minIdle: " + minIdle);
        }
        try {
            BufferPoolImpl o;
            switch (pType) {
                case DIRECT_BYTE_BUFFER:
                    // Both pool variants ignore close() and map destroy() to the parent close().
                    // BufferPresenter.destroy, which calls close(), therefore leaves the system
                    // pool running; only destroy() shuts it.
                    return new BufferPoolWNative(pBufferCapacity, maxActive) {
                        @Override
                        public void close() {
                            // Intentionally left blank...
                        }

                        @Override
                        public void destroy()
                                throws BufferPoolException {
                            super.close();
                        }
                    };
                case BYTE_BUFFER:
                // BYTE_ARRAY also lands here and gets a heap BYTE_BUFFER pool.
                default:
                    o = new BufferPoolImpl(
                            BufferType.BYTE_BUFFER,
                            pBufferCapacity,
                            BufferPool.WhenExhausted.BLOCK,
                            maxActive,
                            maxIdle,
                            minIdle
                    ) {
                        @Override
                        public void close() {
                            // Intentionally left blank...
                        }

                        @Override
                        public void destroy()
                                throws BufferPoolException {
                            super.close();
                        }
                    };
                    break;
            }
            return o;
        } catch (Throwable t) {
            String err = "Unable to create system buffer pool with buffer capacity: " + pBufferCapacity +
                    ", max-active: " + maxActive;
            // Native allocation failures get a hint about shared memory limits; other failures
            // keep the idle settings in the message.
            if (t.getCause() instanceof NativeBufferException) {
                throw new IllegalStateException(err +
                        "\nEither the system is running with less memory than requested" +
                        "\nor Shared Memory is ill configured on this system." +
                        "\nPlease run 'sysctl -n kernel.shmmax', 'sysctl -n kernel.shmall'" +
                        " to check shared memory configuration.", t);
            }
            throw new IllegalStateException(err + ", maxIdle: " + maxIdle + ", minIdle: " + minIdle, t);
        }
    }

    /**
     * When the buffer capacity differs from the default 64MB, scales the upload and download
     * sub-pool max capacities accordingly, unless they are already set as system properties.
     */
    static void adjustSubPoolsCapacities(int pBufferCapacity) {
        // 67108864 bytes is 64 MiB, the capacity the base counts 15 and 20 are sized for. Example:
        // 32 MiB gives a factor of 2, so 30 upload and 40 download buffers; 128 MiB gives 0.5, so
        // 8 and 10.
        if (pBufferCapacity != BufferPoolConstants.LEGACY_DEFAULT_BUFFER_SIZE) {
            double upercent = (double) BufferPoolConstants.LEGACY_DEFAULT_BUFFER_SIZE / pBufferCapacity;
            int up = (int) Math.round(15 * upercent);
            int down = (int) Math.round(20 * upercent);
            String msg = "";
            // Values already set as system properties are kept.
            if (System.getProperty("system.buffer-pool.upload.max-capacity") == null) {
                System.setProperty("system.buffer-pool.upload.max-capacity", String.valueOf(up));
                msg = "upload buffers to: " + up;
            }
            if (System.getProperty("system.buffer-pool.download.max-capacity") == null) {
                System.setProperty("system.buffer-pool.download.max-capacity", String.valueOf(down));
                if (msg.length() > 0) {
                    msg += ", ";
                }
                msg += "download buffers to: " + down;
            }
            if (msg.length() > 0) {
                NamedLoggers.START_LOG.info("Adjusted " + msg);
            }
        }
    }

    /**
     * Adapts the capacity of the argument system pool if it meets the conditions for this
     * to happen.
     * <p/>
     * <b>Note: for simplicity of implementation, the condition to satisfy for this pool to
     * adapt is that it has no active buffers currently. </b>
     *
     * @param pSystemPool the current pool in use by the system
     * @param pNewBufferCapacity the new buffer capacity expected to be adapted to
     * @return true if the pool was adapted to the new capacity
     */
    static boolean adaptSystemPool(SystemBufferPool pSystemPool, int pNewBufferCapacity) {
        if (pSystemPool == null) {
            return false;
        }
        // Equal capacity counts as success without touching the pool.
        if (pSystemPool.getBufferMaxCapacity() == pNewBufferCapacity) { // no change
            return true;
        }
        if (pSystemPool instanceof BufferPoolImpl) {
            BufferPoolImpl impl = (BufferPoolImpl) pSystemPool;
            // We handle only the following condition, for simplicity, for now (could improve
            // slightly by handling the case where at least enough buffers are made available):
            if (impl.getPool().getNumActive() == 0) { // as of now, we clear the pool:
                impl.getPool().clear();
                impl.mBufferFactory.setBufferCapacity(pNewBufferCapacity);
                return true;
            }
        }
        return false;
    }

    /**
     * @param pBufferCapacity capacity of buffer
     * @return the maximum capacity that should not be passed by the pool max capacity, depending
     * on the size of the enclosed buffers
     */
    private static int getMaxCapacityLimit(int pBufferCapacity) {
        if (pBufferCapacity == BufferPoolConstants.LEGACY_DEFAULT_BUFFER_SIZE) {
            return LegacySysBufferPool.SYSTEM_BUFFER_POOL_MAX_CAPACITY_DEFAULT;
        } else {
            // The limit of 35 scales inversely with capacity: 32 MiB gives 70, and 128 MiB gives
            // round(17.5) = 18.
            return Math.round((float) BufferPoolConstants.LEGACY_DEFAULT_BUFFER_SIZE /
                    (float) pBufferCapacity * LegacySysBufferPool.SYSTEM_BUFFER_POOL_MAX_CAPACITY_DEFAULT);
        }
    }

    /**
     * Retrieves the maximum number of buffers for the pool of buffers.
     * The logic for returning the capacity of the pool is the following:
     * <ul>
     * <li>If the max capacity is set in system property, use the system property info only.
     * <li>Otherwise, the value is derived from the max runtime memory, the capacity ratio and the argument buffer capacity.
     * </ul>
     *
     * @param pBufferCapacity the requested buffer capacity
     * @return the maximum number of buffers
     */
    public static int getPoolMaxCapacity(int pBufferCapacity) {
        return getPoolMaxCapacity(pBufferCapacity, System.getProperties(), Runtime.getRuntime().maxMemory());
    }

    static int getPoolMaxCapacity(int pBufferCapacity, Properties pProps, long pMaxRtMemory) {
        if (pBufferCapacity <= 0) {
            throw new IllegalArgumentException("Illegal buffer capacity: " + pBufferCapacity);
        }
        if (pMaxRtMemory <= 0) {
            throw new IllegalArgumentException("Illegal max runtime memory: " + pMaxRtMemory);
        }
        String prop = pProps.getProperty(SYSTEM_BUFFER_POOL_MAX_CAPACITY_PROP);
        // A valid property wins over every other rule, including the cap and the free-memory
        // floor. A non-positive value throws, and an unparsable one is logged and ignored.
        if (prop != null) {
            try {
                int result = Integer.parseInt(prop);
                if (result <= 0) {
                    throw new IllegalStateException("No memory made available for data buffers");
                }
                return result;
            } catch (NumberFormatException e) {
                LegacySysBufferPool.sLog.error("Invalid integer value for property: " + SYSTEM_BUFFER_POOL_MAX_CAPACITY_PROP + "=" + prop, e);
            }
        }
        // Without a max heap, the count is 35 whatever the buffer capacity.
        if (pMaxRtMemory == Long.MAX_VALUE) {
            // means there is no such thing as a max heap size specified in the JVM
            return LegacySysBufferPool.SYSTEM_BUFFER_POOL_MAX_CAPACITY_DEFAULT;
        }
        int minBuffers = ConfigProps.getIntProperty(pProps,
                SYSTEM_BUFFER_POOL_MIN_CAPACITY_PROP, LegacySysBufferPool.SYSTEM_BUFFER_POOL_MIN_CAPACITY_DEFAULT);
        double ratio = ConfigProps.getDoubleProperty(pProps,
                SYSTEM_BUFFER_POOL_CAPACITY_RATIO_PROP, LegacySysBufferPool.SYSTEM_BUFFER_POOL_CAPACITY_RATIO_DEFAULT);
        if (ratio < 0 || ratio > 1) {
            sLog.warn("Invalid ratio value for property: " + SYSTEM_BUFFER_POOL_CAPACITY_RATIO_PROP + "=" + ratio +
                    " resetting to default ratio: " + LegacySysBufferPool.SYSTEM_BUFFER_POOL_CAPACITY_RATIO_DEFAULT);
            ratio = LegacySysBufferPool.SYSTEM_BUFFER_POOL_CAPACITY_RATIO_DEFAULT;
        }
        double realMax = pMaxRtMemory * ratio;
        // Example: a 1 GiB heap with ratio 0.65 gives 665.6 MiB, and 665.6 / 64 floors to 10
        // buffers of 64 MiB.
        int result = (int) Math.round(Math.floor(realMax / pBufferCapacity));
        // Cap the result unless the max capacity limit is disabled:
        int maxCapacity = getMaxCapacityLimit(pBufferCapacity);
        if (ConfigProps.getBoolProperty(pProps,
                SYSTEM_BUFFER_POOL_MAX_CAPACITY_DISABLED_PROP, false) == false
                && result > maxCapacity) {
            result = maxCapacity;
        }
        // Keep a minimum of free memory unless the min-free limit is disabled:
        if (ConfigProps.getBoolProperty(pProps, SYSTEM_BUFFER_POOL_MIN_FREE_DISABLED_PROP, false) == false) {
            // Heaps up to 1 GiB use the 126 MiB floor; larger ones use 190 MiB.
            long minFree = pMaxRtMemory <= SYSTEM_BUFFER_POOL_MIN_FREE_LOW_MEM_LIMIT ?
                    ConfigProps.getByteSizeProperty(pProps, SYSTEM_BUFFER_POOL_MIN_FREE_LOW_MEM_PROP, SYSTEM_BUFFER_POOL_MIN_FREE_LOW_MEM_DEFAULT) :
                    ConfigProps.getByteSizeProperty(pProps, SYSTEM_BUFFER_POOL_MIN_FREE_PROP, SYSTEM_BUFFER_POOL_MIN_FREE_DEFAULT);
            long free = pMaxRtMemory - (long) pBufferCapacity * result;
            // Example: a 1 GiB heap with ratio 1 gives 16 buffers leaving 0 free, below 126 MiB,
            // so the count drops to (1024 - 126) / 64 = 14. The trimmed count never goes below
            // minBuffers, even if that undercuts the floor.
            if (free < minFree && result >= minBuffers) {
                result = Math.max((int) ((pMaxRtMemory - minFree) / pBufferCapacity), minBuffers);
            }
        }
        // Zero buffers is fatal; a count under minBuffers only warns.
        if (result == 0) {
            throw new IllegalStateException("No memory is available for data buffers");
        }
        if (result < minBuffers) {
            sLog.warn("With current settings and available memory, only " + result + " buffers will be available " +
                    " (a minimmum of: " + minBuffers + " buffers " +
                    "is advised).");
        }
        return result;
    }

    /**
     * Computes the default usable shared memory:
     * usable memory in bytes = (gb - (ln(gb) + shift)) GB, where gb is the total memory in GB.
     *
     * @param pTotalSystemMemory the memory to take into account when performing computations
     * @param pShift             the shift
     * @return the default maximum usable memory (in bytes) by a pool if shared memory nio is used,
     * or 0 if the total memory is below 1 GB
     */
    static long getShmDefaultUsableMemory(long pTotalSystemMemory, double pShift) {
        // Math.log() is the natural logarithm
        double gb = 1024 * 1024 * 1024;
        // Example: 16 GiB total with shift 1 gives 16 - (ln 16 + 1), about 16 - 3.77 = 12.23 GiB
        // usable.
        double gbCount = pTotalSystemMemory / gb;
        if (gbCount < 1) {
            return 0;
        }
        return (long) Math.floor((gbCount - (Math.log(gbCount) + pShift)) * gb);
    }

    /**
     * Follow up of the computation of the default usable shared memory.
     *
     * @param pBufferCapacity    the buffer capacity for which the calculation is performed
     * @param pTotalSystemMemory the memory to take into account when performing computations
     * @param pShift             the shift
     * @return the maximum capacity of the pool of buffers if shared memory is used as
     * the type of nio buffer. See above for the method within which the actual computation of available memory
     * for the pool is performed.
     */
    static int getShmDefaultPoolMaxCapacity(int pBufferCapacity, long pTotalSystemMemory, double pShift) {
        if (pBufferCapacity <= 0) {
            throw new IllegalArgumentException("Illegal buffer capacity [" + pBufferCapacity + " ]");
        }
        // At least 1 GiB is required, so the zero result the helper gives below 1 GiB is not
        // reached from here.
        if (pTotalSystemMemory < 1024 * 1024 * 1024) {
            throw new IllegalArgumentException("Need at least 1 GB total memory, but received [" +
                    pTotalSystemMemory + "]");
        }
        long usable = getShmDefaultUsableMemory(pTotalSystemMemory, pShift);
        // Integer division drops any partial buffer.
        return (int) (usable / pBufferCapacity);
    }

    /**
     * Works out a linear backoff for the given attempt
     *
     * @param pAttemptCount, the number of attempts a caller has made
     * @return the backoff in ms, at most 15 ms
     */
    static long getBackoffMs(int pAttemptCount) {
        // Attempt 1 gives 0 ms, attempt 5 gives 4 ms, and attempt 16 onward gives 15 ms; counts
        // below 1 give negative values.
        long result = (pAttemptCount - 1) * 1L;
        return result > 15 ? 15 : result;
    }
}
