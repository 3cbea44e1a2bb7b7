/*
 * Holds the settings of a native buffer pool, read from properties under keys such as
 * "system.buffer-pool.*", "system.total.memory" and "solrafen.trap.default.buffer-size". initFrom
 * fills each field using fixed fallback values, doUpdateFrom uses the current field values as
 * fallbacks instead, and doToProperties writes every field back under the same key it is read
 * from. The buffer type is kept as its raw name and converted only when read. The nested Builder
 * writes directly into the fields of one instance, either one created from empty Properties or a
 * clone made by copy.
 */
package solrafen.frameworks.io.pool;

import solrafen.frameworks.config.BaseConfig;
import solrafen.frameworks.config.ConfigProps;

import java.util.Properties;

public class NativeBufferPoolConfig extends BaseConfig
        implements BufferPoolConstants, Cloneable
{
    /**
     * After initFrom this is -1 when the memory key is absent, and doToProperties writes that -1
     * back as a plain number.
     */
    private long mSystemPoolMaxMemory;
    private double mSystemPoolTranslation;
    private long mSystemTotalMemory;
    /**
     * May be null only when set that way through the Builder; doToProperties skips a null name.
     */
    private String mBufferType;
    /**
     * Read as a long byte size, then narrowed; only positive values above Integer.MAX_VALUE are
     * rejected before the cast.
     */
    private int mBufferSize;
    private int mSecondaryPoolMaxCapacity;
    private long mSecondaryPoolBufferSize;
    private int mSecondaryPoolMinFreeRatio;

    public NativeBufferPoolConfig(Properties pProps)
    {
        super(pProps);
    }

    @Override
    protected void initFrom(ConfigProps pProps)
    {
        super.initFrom(pProps);

        mSystemPoolMaxMemory = parseSystemPoolMaxMemory(pProps, -1L);

        mSystemPoolTranslation = pProps.getDoubleProperty("system.buffer-pool.default.shift",
            0.5);

        mSystemTotalMemory = pProps.getByteSizeProperty("system.total.memory", 0L);

        mBufferType = pProps.getStringProperty("system.buffer-pool.buffer-type",
            SYSTEM_BUFFER_POOL_BUFFER_TYPE_DEF);

        long bufferSize = pProps.getByteSizeProperty("solrafen.trap.default.buffer-size",
            1048576L);
        // Example: 3221225472 is greater than 2147483647 and throws, while the 1048576 fallback
        // passes and casts unchanged.
        if ((bufferSize > 0) && (bufferSize > Integer.MAX_VALUE))
            throw new IllegalArgumentException("Illegal buffer size [" + bufferSize + "]");
        mBufferSize = (int)bufferSize;

        mSecondaryPoolMaxCapacity = pProps.getIntProperty("system.buffer-pool.secondary.max-capacity",
            1000);

        mSecondaryPoolBufferSize = pProps.getByteSizeProperty("system.buffer-pool.secondary.buffer-size",
            102400L);

        mSecondaryPoolMinFreeRatio = pProps.getIntProperty("system.buffer-pool.secondary.min-free.ratio",
            10);
    }

    @Override
    protected void doUpdateFrom(ConfigProps pProps)
    {
        super.doUpdateFrom(pProps);

        // Passing the current value as the fallback keeps it when pProps lacks the memory key or
        // it cannot be parsed.
        mSystemPoolMaxMemory = parseSystemPoolMaxMemory(pProps, getSystemPoolMaxMemory());

        mSystemPoolTranslation = pProps.getDoubleProperty("system.buffer-pool.default.shift",
            getSystemPoolTranslation());

        mSystemTotalMemory = pProps.getByteSizeProperty("system.total.memory", getSystemTotalMemory());

        // The current type is kept as its stored name, so an invalid stored name can still be
        // replaced when pProps sets a new one.
        mBufferType = pProps.getStringProperty("system.buffer-pool.buffer-type",
            mBufferType);

        // Same range check as in initFrom; with the key absent, the current size comes back and is
        // stored again unchanged.
        long bufferSize = pProps.getByteSizeProperty("solrafen.trap.default.buffer-size", getBufferSize());
        if ((bufferSize > 0) && (bufferSize > Integer.MAX_VALUE))
            throw new IllegalArgumentException("Illegal buffer size [" + bufferSize + "]");
        mBufferSize = (int)bufferSize;

        mSecondaryPoolMaxCapacity = pProps.getIntProperty("system.buffer-pool.secondary.max-capacity",
            getSecondaryPoolMaxCapacity());

        mSecondaryPoolBufferSize = pProps.getByteSizeProperty("system.buffer-pool.secondary.buffer-size",
            getSecondaryPoolBufferSize());

        mSecondaryPoolMinFreeRatio = pProps.getIntProperty("system.buffer-pool.secondary.min-free.ratio",
            getSecondaryPoolMinFreeRatio());
    }

    @Override
    protected void doToProperties(Properties pProps)
    {
        super.doToProperties(pProps);

        // Written as a plain decimal, so parseSystemPoolMaxMemory reads it back through
        // Long.parseLong without needing the byte-size path.
        pProps.setProperty("system.buffer-pool.memory", String.valueOf(getSystemPoolMaxMemory()));

        pProps.setProperty("system.buffer-pool.default.shift", String.valueOf(getSystemPoolTranslation()));

        pProps.setProperty("system.total.memory", String.valueOf(getSystemTotalMemory()));

        // Leaving the key out means a later initFrom from these properties falls back to
        // SYSTEM_BUFFER_POOL_BUFFER_TYPE_DEF.
        if (mBufferType != null) {
            pProps.setProperty("system.buffer-pool.buffer-type",
                mBufferType);
        }

        pProps.setProperty("solrafen.trap.default.buffer-size", String.valueOf(getBufferSize()));

        pProps.setProperty("system.buffer-pool.secondary.max-capacity",
            String.valueOf(getSecondaryPoolMaxCapacity()));

        pProps.setProperty("system.buffer-pool.secondary.buffer-size",
            String.valueOf(getSecondaryPoolBufferSize()));

        pProps.setProperty("system.buffer-pool.secondary.min-free.ratio",
            String.valueOf(getSecondaryPoolMinFreeRatio()));
    }

    public long getSystemPoolMaxMemory()
    {
        return mSystemPoolMaxMemory;
    }

    public double getSystemPoolTranslation()
    {
        return mSystemPoolTranslation;
    }

    public long getSystemTotalMemory()
    {
        return mSystemTotalMemory;
    }

    public BufferType getBufferType()
    {
        // Converted on each call, so an unknown stored name fails here rather than when the
        // properties are loaded.
        return BufferType.valueOf(mBufferType);
    }

    public int getBufferSize()
    {
        return mBufferSize;
    }

    public int getSecondaryPoolMaxCapacity()
    {
        return mSecondaryPoolMaxCapacity;
    }

    public long getSecondaryPoolBufferSize()
    {
        return mSecondaryPoolBufferSize;
    }

    public int getSecondaryPoolMinFreeRatio()
    {
        return mSecondaryPoolMinFreeRatio;
    }

    /**
     * Shared by initFrom and doUpdateFrom, which pass -1 and the current value as pDefault. The
     * raw string is tried first as a plain long, so " 4096 " gives 4096 after trimming; a value
     * such as "512m" fails that parse and is read again through getByteSizeProperty.
     */
    static long parseSystemPoolMaxMemory(ConfigProps pProps, long pDefault)
    {
        String s = pProps.getStringProperty("system.buffer-pool.memory", null);
        if (s == null)
            return pDefault;

        long result = pDefault;
        try {
            result = Long.parseLong(s.trim());
        }
        catch (Exception ignore) {
            // not a plain number, try it as a byte size such as "512m"
            result = pProps.getByteSizeProperty("system.buffer-pool.memory", pDefault);
        }

        return result;
    }

    @Override
    public NativeBufferPoolConfig clone()
    {
        // The fields are primitives or a String, so the copy shares no state with this instance
        // that a Builder could change.
        NativeBufferPoolConfig result = (NativeBufferPoolConfig)super.clone();
        return result;
    }

    /**
     * Sets the size directly, without the Integer.MAX_VALUE check applied when reading properties.
     */
    public void setBufferSize(int pBufferSize)
    {
        mBufferSize = pBufferSize;
    }

    public Builder copy()
    {
        // Working on a clone lets the Builder change fields without touching this instance.
        return new Builder(clone());
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static class Builder
    {
        /**
         * Set to null by build, so one Builder yields exactly one instance.
         */
        private NativeBufferPoolConfig mDelegate;

        private Builder()
        {
            this(new NativeBufferPoolConfig(new Properties()));
        }

        private Builder(NativeBufferPoolConfig pDelegate)
        {
            mDelegate = pDelegate;
        }

        public NativeBufferPoolConfig build()
        {
            // Handing over the instance and clearing the field means any later with call on this
            // Builder throws NullPointerException instead of altering a config already in use.
            NativeBufferPoolConfig tmp = mDelegate;
            mDelegate = null;
            return tmp;
        }

        /**
         * Each with method writes its field directly with no range or format check, unlike the
         * property readers.
         */
        public Builder withSystemPoolMaxMemory(long pSystemPoolMaxMemory)
        {
            mDelegate.mSystemPoolMaxMemory = pSystemPoolMaxMemory;
            return this;
        }

        public Builder withSystemPoolTranslation(double pSystemPoolTranslation)
        {
            mDelegate.mSystemPoolTranslation = pSystemPoolTranslation;
            return this;
        }

        public Builder withSystemTotalMemory(long pSystemTotalMemory)
        {
            mDelegate.mSystemTotalMemory = pSystemTotalMemory;
            return this;
        }

        /**
         * Takes any name, including null; it is only checked when getBufferType converts it.
         */
        public Builder withBufferType(String pBufferType)
        {
            mDelegate.mBufferType = pBufferType;
            return this;
        }

        public Builder withBufferSize(int pBufferSize)
        {
            mDelegate.mBufferSize = pBufferSize;
            return this;
        }

        public Builder withSecondaryPoolMaxCapacity(int pSecondaryPoolMaxCapacity)
        {
            mDelegate.mSecondaryPoolMaxCapacity = pSecondaryPoolMaxCapacity;
            return this;
        }

        public Builder withSecondaryPoolBufferSize(long pSecondaryPoolBufferSize)
        {
            mDelegate.mSecondaryPoolBufferSize = pSecondaryPoolBufferSize;
            return this;
        }

        public Builder withSecondaryPoolMinFreeRatio(int pSecondaryPoolMinFreeRatio)
        {
            mDelegate.mSecondaryPoolMinFreeRatio = pSecondaryPoolMinFreeRatio;
            return this;
        }
    }
}
