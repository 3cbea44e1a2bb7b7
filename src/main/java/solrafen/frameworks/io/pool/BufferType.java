package solrafen.frameworks.io.pool;

import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.util.log.NamedLoggers;

enum BufferType {
    /**
     * Internal buffers will be backed by heap-allocated byte arrays
     */
    BYTE_ARRAY,
    /**
     * Internal buffers will be heap byte buffers
     */
    BYTE_BUFFER,
    /**
     * Internal buffers will be direct byte buffers
     */
    DIRECT_BYTE_BUFFER;

    /**
     * Default buffer type
     */
    static final BufferType DEFAULT_BUFFER_TYPE;

    static {
        // DIRECT_BYTE_BUFFER is the fallback when the property is missing or cannot be converted.
        // A conversion failure is logged and never stops class loading.
        BufferType type = BufferType.DIRECT_BYTE_BUFFER;
        try {
            type = (BufferType) ConfigProps.getEnumProperty(System.getProperties(), "system.buffer-pool.buffer-type", BufferType.DIRECT_BYTE_BUFFER);
        } catch (Throwable t) {
            NamedLoggers.START_LOG.error("Unable to convert system.buffer-pool.buffer-type=" +
                    System.getProperty("system.buffer-pool.buffer-type")+" to BufferType", t);

        }
        DEFAULT_BUFFER_TYPE = type;
    }
}
