package solrafen.frameworks.io.pool;

/**
 * Property names and defaults for buffer pools
 */
public interface BufferPoolConstants
{
	int     SYSTEM_BUFFER_POOL_DEFAULT_MAX_CAPACITY = 35;

    // Buffer size (legacy default)
    String DEFAULT_BUFFER_SIZE_PROP = "solrafen.trap.default.buffer-size";
    /**
     * 64 * 1024 * 1024 = 67,108,864 bytes, against 1,048,576 bytes for DEFAULT_BUFFER_SIZE_DEF
     * below.
     */
    int    LEGACY_DEFAULT_BUFFER_SIZE  = 64 * 1024 * 1024;

    // Default for the configurable buffer size
    int     DEFAULT_BUFFER_SIZE_DEF = 1024 * 1024;

    // The maximum capacity of the secondary pool
    String  SYSTEM_BUFFER_SECONDARY_POOL_MAX_CAPACITY_PROP = "system.buffer-pool.secondary.max-capacity";
    int     SYSTEM_BUFFER_SECONDARY_POOL_MAX_CAPACITY_DEF = 1000;

    String  SYSTEM_BUFFER_SECONDARY_POOL_BUFFER_SIZE_PROP = "system.buffer-pool.secondary.buffer-size";
    /**
     * 100 * 1024 = 102,400 bytes per secondary-pool buffer.
     */
    int     SYSTEM_BUFFER_SECONDARY_POOL_BUFFER_SIZE_DEF = 100 * 1024;

    String  SYSTEM_BUFFER_SECONDARY_POOL_MIN_FREE_RATIO_PROP = "system.buffer-pool.secondary.min-free.ratio";
    int     SYSTEM_BUFFER_SECONDARY_POOL_MIN_FREE_RATIO_DEF = 10;

    String SYSTEM_BUFFER_POOL_NATIVE_KEY_PROP = "system.buffer-pool.native-key";
    int SYSTEM_BUFFER_POOL_NATIVE_KEY_DEF = 1351176773;
    String SYSTEM_BUFFER_POOL_NATIVE_UUID_DEF = "00000000-0000-0000-0000-000000000000";
    
    String SYSTEM_BUFFER_POOL_BUFFER_TYPE_PROP = "system.buffer-pool.buffer-type";
    /**
     * Follows whichever constant BufferType.DEFAULT_BUFFER_TYPE names, so changing that constant
     * changes this default.
     */
    String SYSTEM_BUFFER_POOL_BUFFER_TYPE_DEF = BufferType.DEFAULT_BUFFER_TYPE.name();

    // Total memory of the system
    String SYSTEM_TOTAL_MEMORY_PROP = "system.total.memory";
    long SYSTEM_TOTAL_MEMORY_DEF = 0;
    
    /**
     * Maximum memory the pool is allowed to grow to
     */
    String SYSTEM_BUFFER_POOL_MAX_MEMORY_PROP = "system.buffer-pool.memory";
    long SYSTEM_BUFFER_POOL_MAX_MEMORY_DEF = -1;
    
    String SYSTEM_BUFFER_POOL_TRANSLATION_PROP = "system.buffer-pool.default.shift";
    double SYSTEM_BUFFER_POOL_TRANSLATION_DEF = 0.5;

}
