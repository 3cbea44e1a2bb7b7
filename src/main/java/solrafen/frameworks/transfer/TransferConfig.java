/*
 * Holds the transfer settings: IO-monitor tuning, single-put and part sizes, the gathering policy,
 * the sections name, the wait schedule for parallel transfer start and the missing-part wait.
 * initFrom fills each setting from properties, using the constants below as defaults. doUpdateFrom
 * re-reads them using the current values as defaults, so absent keys keep their value.
 * doToProperties writes them back as text under the same keys. The wait schedule is kept as raw
 * text and parsed lazily by getWaitForParallelTransfer into a cached
 * TransferSection.WaitForSectionZero, which doUpdateFrom drops so the next call parses again.
 */
package solrafen.frameworks.transfer;

import solrafen.frameworks.config.BaseConfig;
import solrafen.frameworks.config.ConfigProps;

import java.util.Properties;

public class TransferConfig extends BaseConfig {

    /**
     * Keys and defaults come in _PROP/_DEF pairs, and each key is used both for reading in
     * initFrom and doUpdateFrom and for writing in doToProperties, so renaming a key changes what
     * is read and written.
     */
    public static final String AS_IO_MONITOR_EXPECTED_RATE_KBPS_PROP = "solrafen.io-monitor.expected-rate-kbps";
    public static final int AS_IO_MONITOR_EXPECTED_RATE_KBPS_DEF = 35000;
    public static final String AS_IO_MONITOR_HALT_THRESHOLD_PROP = "solrafen.io-monitor.halt-threshold";
    public static final int AS_IO_MONITOR_HALT_THRESHOLD_DEF = 15;
    public static final String AS_IO_MONITOR_FIRST_CHECK_PROP = "solrafen.io-monitor.first-check";
    public static final int AS_IO_MONITOR_FIRST_CHECK_DEF = 10000;
    public static final String AS_IO_MONITOR_PERIOD_PROP = "solrafen.io-monitor.period";
    public static final int AS_IO_MONITOR_PERIOD_DEF = 5000;
    public static final String AS_IO_MONITOR_MIN_SIZE_PROP = "solrafen.io-monitor.min-size";
    public static final long AS_IO_MONITOR_MIN_SIZE_DEF = 0;
    public static final String TRANSFER_MAX_SINGLE_PUT_PROP = "solrafen.transfer.max-single-put";
    /**
     * Read with getByteSizeProperty, so the value is a byte count; the upload and download part
     * sizes below share this same default.
     */
    public static final long TRANSFER_MAX_SINGLE_PUT_DEF = 67108864L;
    public static final String TRANSFER_GATHERING_POLICY_PROP = "solrafen.transfer.gathering-policy";
    /**
     * The enum constant's name, because the policy is held as text and turned back into a
     * GatheringPolicy with valueOf on each read.
     */
    public static final String TRANSFER_GATHERING_POLICY_DEF = GatheringPolicy.AUTO.name();
    public static final String TRANSFER_UPLOAD_PART_SIZE_PROP = "solrafen.transfer.upload.part-size";
    public static final long TRANSFER_UPLOAD_PART_SIZE_DEF = 67108864L;
    public static final String TRANSFER_DOWNLOAD_PART_SIZE_PROP = "solrafen.transfer.download.part-size";
    public static final long TRANSFER_DOWNLOAD_PART_SIZE_DEF = 67108864L;
    public static final String TRANSFER_DYNAMIC_PART_SIZE_SPEC_PROP = "solrafen.transfer.upload.dynamic-part-size";
    /**
     * Kept as unparsed text; nothing in this class checks its format.
     */
    public static final String TRANSFER_DYNAMIC_PART_SIZE_SPEC_DEF =
            "0:64MB,5120:256MB,7680:1024MB,8960:2280MB";
    public static final String TRANSFER_SECTIONS_NAME_PROP = "solrafen.section.sections-name";
    public static final String TRANSFER_SECTIONS_NAME_DEF = ".partial";
    public static final String WAIT_FOR_PARALLEL_TRANSFER_START_PROP =
            "solrafen.section.wait4start";
    /**
     * Comma-separated elapsed:delay pairs in seconds, parsed by
     * TransferSection.parseWaitForSectionZero. With this default, a wait that has run 50 s so far
     * gets a 10 s delay (the first entry at or above 50 is 80:10), and 10800 s is the largest
     * elapsed entry.
     */
    public static final String WAIT_FOR_PARALLEL_TRANSFER_START_DEF =
            "40:2,80:10,10800:30";
    public static final String MISSING_PART_COUNT_TO_WAIT_PROP =
            "solrafen.section.missing-part.max-to-wait";
    public static final int MISSING_PART_COUNT_TO_WAIT_DEF = 4;
    public static final String MISSING_PART_COUNT_WAIT_PROP =
            "solrafen.section.missing-part.wait-period";
    public static final long MISSING_PART_COUNT_WAIT_DEF = 2000L;

    /**
     * None of these fields has an initializer, so any value initFrom assigns is kept even if
     * initFrom is invoked while the superclass constructor runs; an initializer added here would
     * overwrite such values.
     */
    private int       mIoMonitoringExpectedRateKbps;
    private int       mIoMonitoringHaltThreshold;
    private int       mIoMonitoringFirstDelay;
    private int       mIoMonitoringPeriod;
    private long      mIoMonitoringMinSize;

    private long      mSinglePutMaximumSize;
    /**
     * Held as text rather than as the enum, so an invalid property value is accepted when read and
     * only fails later, when getGatheringPolicy converts it.
     */
    private String    mGatheringPolicy;

    private long      mUploadPartSize;
    private long      mDownloadPartSize;

    private String    mDynamicPartSizeSpec;

    private String    mTransferSectionsName;
    private String    mWaitForParallelTransferStart; // parsed as a WaitForSectionZero specification
    private int       mMissingPartCountToWait;
    private long      mMissingPartCountWait;

    /**
     * Parse cache for mWaitForParallelTransferStart; null means not parsed yet or cleared by
     * doUpdateFrom.
     */
    private TransferSection.WaitForSectionZero mWaitForSectionZero;

    /**
     * Hands the properties to BaseConfig; this class reads them only in initFrom and doUpdateFrom.
     */
    public TransferConfig(Properties pProps) {
        super(pProps);
    }

    @Override
    protected void initFrom(ConfigProps pProps) {
        // Base settings are loaded first, then each transfer setting falls back to its _DEF
        // constant when its key is absent; the parse cache is not touched here.
        super.initFrom(pProps);

        this.mIoMonitoringExpectedRateKbps =
                pProps.getIntProperty(AS_IO_MONITOR_EXPECTED_RATE_KBPS_PROP,
                        AS_IO_MONITOR_EXPECTED_RATE_KBPS_DEF);
        this.mIoMonitoringHaltThreshold =
                pProps.getIntProperty(AS_IO_MONITOR_HALT_THRESHOLD_PROP,
                        AS_IO_MONITOR_HALT_THRESHOLD_DEF);
        this.mIoMonitoringFirstDelay =
                pProps.getIntProperty(AS_IO_MONITOR_FIRST_CHECK_PROP,
                        AS_IO_MONITOR_FIRST_CHECK_DEF);
        this.mIoMonitoringPeriod =
                pProps.getIntProperty(AS_IO_MONITOR_PERIOD_PROP,
                        AS_IO_MONITOR_PERIOD_DEF);
        this.mIoMonitoringMinSize =
                pProps.getLongProperty(AS_IO_MONITOR_MIN_SIZE_PROP,
                        AS_IO_MONITOR_MIN_SIZE_DEF);

        // Byte sizes go through getByteSizeProperty, unlike the IO-monitor minimum size above,
        // which uses the plain long reader.
        this.mSinglePutMaximumSize =
                pProps.getByteSizeProperty(TRANSFER_MAX_SINGLE_PUT_PROP,
                        TRANSFER_MAX_SINGLE_PUT_DEF);

        this.mGatheringPolicy =
                pProps.getStringProperty(TRANSFER_GATHERING_POLICY_PROP, TRANSFER_GATHERING_POLICY_DEF);


        this.mUploadPartSize =
                pProps.getByteSizeProperty(TRANSFER_UPLOAD_PART_SIZE_PROP, TRANSFER_UPLOAD_PART_SIZE_DEF);

        this.mDownloadPartSize =
                pProps.getByteSizeProperty(TRANSFER_DOWNLOAD_PART_SIZE_PROP, TRANSFER_DOWNLOAD_PART_SIZE_DEF);

        this.mDynamicPartSizeSpec =
                pProps.getStringProperty(TRANSFER_DYNAMIC_PART_SIZE_SPEC_PROP, TRANSFER_DYNAMIC_PART_SIZE_SPEC_DEF);

        this.mTransferSectionsName =
                pProps.getStringProperty(TRANSFER_SECTIONS_NAME_PROP, TRANSFER_SECTIONS_NAME_DEF);

        this.mWaitForParallelTransferStart =
                pProps.getStringProperty(WAIT_FOR_PARALLEL_TRANSFER_START_PROP,
                        WAIT_FOR_PARALLEL_TRANSFER_START_DEF);

        this.mMissingPartCountToWait =
                pProps.getIntProperty(MISSING_PART_COUNT_TO_WAIT_PROP,
                        MISSING_PART_COUNT_TO_WAIT_DEF);

        this.mMissingPartCountWait =
                pProps.getLongProperty(MISSING_PART_COUNT_WAIT_PROP, MISSING_PART_COUNT_WAIT_DEF);
    }

    @Override
    protected void doUpdateFrom(ConfigProps pProps) {
        // Overlays pProps on the current state: each key falls back to the value already held, so
        // updating with an empty Properties leaves every setting as it was and only clears the
        // parse cache.
        super.doUpdateFrom(pProps);

        this.mIoMonitoringExpectedRateKbps =
                pProps.getIntProperty(AS_IO_MONITOR_EXPECTED_RATE_KBPS_PROP,
                        getIoMonitoringExpectedRateKbps());
        this.mIoMonitoringHaltThreshold =
                pProps.getIntProperty(AS_IO_MONITOR_HALT_THRESHOLD_PROP,
                        getIoMonitoringHaltThreshold());
        this.mIoMonitoringFirstDelay =
                pProps.getIntProperty(AS_IO_MONITOR_FIRST_CHECK_PROP,
                        getIoMonitoringFirstDelay());
        this.mIoMonitoringPeriod =
                pProps.getIntProperty(AS_IO_MONITOR_PERIOD_PROP,
                        getIoMonitoringPeriod());
        this.mIoMonitoringMinSize =
                pProps.getLongProperty(AS_IO_MONITOR_MIN_SIZE_PROP,
                        getIoMonitoringMinSize());

        this.mSinglePutMaximumSize =
                pProps.getByteSizeProperty(TRANSFER_MAX_SINGLE_PUT_PROP,
                        getSinglePutMaximumSize());


        // The fallback is the current policy converted to the enum and back to text, so an invalid
        // stored policy makes this update throw here, before any of the later settings are read.
        this.mGatheringPolicy =
                pProps.getStringProperty(TRANSFER_GATHERING_POLICY_PROP,
                        String.valueOf(getGatheringPolicy()));

        this.mUploadPartSize =
                pProps.getByteSizeProperty(TRANSFER_UPLOAD_PART_SIZE_PROP,
                        getUploadPartSize());

        this.mDownloadPartSize =
                pProps.getByteSizeProperty(TRANSFER_DOWNLOAD_PART_SIZE_PROP,
                        getDownloadPartSize());

        this.mDynamicPartSizeSpec =
                pProps.getStringProperty(TRANSFER_DYNAMIC_PART_SIZE_SPEC_PROP,
                        getDynamicPartSizeSpec());

        this.mTransferSectionsName =
                pProps.getStringProperty(TRANSFER_SECTIONS_NAME_PROP, getTransferSectionsName());

        this.mWaitForParallelTransferStart =
                pProps.getStringProperty(WAIT_FOR_PARALLEL_TRANSFER_START_PROP,
                        getWaitForParallelTransferStart());
        // The spec text may have just changed, so the cached schedule is dropped and
        // getWaitForParallelTransfer parses it again on next use.
        this.mWaitForSectionZero = null;

        this.mMissingPartCountToWait =
                pProps.getIntProperty(MISSING_PART_COUNT_TO_WAIT_PROP, getMissingPartCountToWait());

        this.mMissingPartCountWait =
                pProps.getLongProperty(MISSING_PART_COUNT_WAIT_PROP, getMissingPartCountWait());
    }

    @Override
    protected void doToProperties(Properties pProps) {
        // Each setting is written as String.valueOf text under its key, so byte sizes appear as
        // plain decimal byte counts.
        super.doToProperties(pProps);

        pProps.setProperty(AS_IO_MONITOR_EXPECTED_RATE_KBPS_PROP, String.valueOf(getIoMonitoringExpectedRateKbps()));
        pProps.setProperty(AS_IO_MONITOR_HALT_THRESHOLD_PROP, String.valueOf(getIoMonitoringHaltThreshold()));
        pProps.setProperty(AS_IO_MONITOR_FIRST_CHECK_PROP, String.valueOf(getIoMonitoringFirstDelay()));
        pProps.setProperty(AS_IO_MONITOR_PERIOD_PROP, String.valueOf(getIoMonitoringPeriod()));
        pProps.setProperty(AS_IO_MONITOR_MIN_SIZE_PROP, String.valueOf(getIoMonitoringMinSize()));

        pProps.setProperty(TRANSFER_MAX_SINGLE_PUT_PROP, String.valueOf(getSinglePutMaximumSize()));

        // Goes through getGatheringPolicy, so an invalid stored policy throws here instead of
        // being copied out.
        if (getGatheringPolicy() != null) {
            pProps.setProperty(TRANSFER_GATHERING_POLICY_PROP, String.valueOf(getGatheringPolicy()));
        }


        pProps.setProperty(TRANSFER_UPLOAD_PART_SIZE_PROP, String.valueOf(getUploadPartSize()));
        pProps.setProperty(TRANSFER_DOWNLOAD_PART_SIZE_PROP, String.valueOf(getDownloadPartSize()));

        // Text settings are written only when non-null, because Properties.setProperty rejects a
        // null value.
        if (getDynamicPartSizeSpec() != null) {
            pProps.setProperty(TRANSFER_DYNAMIC_PART_SIZE_SPEC_PROP, String.valueOf(getDynamicPartSizeSpec()));
        }

        if (getTransferSectionsName() != null) {
            pProps.setProperty(TRANSFER_SECTIONS_NAME_PROP, String.valueOf(getTransferSectionsName()));
        }
        if (getWaitForParallelTransferStart() != null) {
            pProps.setProperty(WAIT_FOR_PARALLEL_TRANSFER_START_PROP,
                    String.valueOf(getWaitForParallelTransferStart()));
        }

        pProps.setProperty(MISSING_PART_COUNT_TO_WAIT_PROP, String.valueOf(getMissingPartCountToWait()));
        pProps.setProperty(MISSING_PART_COUNT_WAIT_PROP, String.valueOf(getMissingPartCountWait()));
    }

    public int getIoMonitoringExpectedRateKbps() {
        return mIoMonitoringExpectedRateKbps;
    }

    public int getIoMonitoringHaltThreshold() {
        return mIoMonitoringHaltThreshold;
    }

    public int getIoMonitoringFirstDelay() {
        return mIoMonitoringFirstDelay;
    }

    public int getIoMonitoringPeriod() {
        return mIoMonitoringPeriod;
    }

    public long getIoMonitoringMinSize() {
        return mIoMonitoringMinSize;
    }

    public long getSinglePutMaximumSize() {
        return mSinglePutMaximumSize;
    }

    /**
     * Converts the stored text on every call and throws IllegalArgumentException when the text
     * names no constant.
     */
    public GatheringPolicy getGatheringPolicy() {
        return GatheringPolicy.valueOf(mGatheringPolicy);
    }

    /**
     * @return upload part size in bytes
     */
    public long getUploadPartSize() {
        return mUploadPartSize;
    }

    /**
     * @return download part size in bytes
     */
    public long getDownloadPartSize() {
        return mDownloadPartSize;
    }

    public String getDynamicPartSizeSpec() {
        return mDynamicPartSizeSpec;
    }

    public String getTransferSectionsName() {
        return mTransferSectionsName;
    }

    public String getWaitForParallelTransferStart() {
        return mWaitForParallelTransferStart;
    }

    public int getMissingPartCountToWait() {
        return mMissingPartCountToWait;
    }

    public long getMissingPartCountWait() {
        return mMissingPartCountWait;
    }

    @Override
    public TransferConfig clone() {
        return (TransferConfig) super.clone();
    }

    /**
     * Parses the schedule on first use and caches it. A bad spec does not throw here; it yields
     * the built-in default schedule, because the parser catches its own errors. The spec text is
     * assigned only in initFrom and doUpdateFrom, since no setter exists for it.
     */
    public TransferSection.WaitForSectionZero getWaitForParallelTransfer() {
        if (this.mWaitForSectionZero == null) {
            this.mWaitForSectionZero = new TransferSection.WaitForSectionZero(getWaitForParallelTransferStart());
        }
        return this.mWaitForSectionZero;
    }
    
    /**
     * The setters each change one field and leave the parse cache alone.
     */
    public void setIoMonitoringExpectedRateKbps(int pIoMonitorExpectRateKbps) {
    	mIoMonitoringExpectedRateKbps = pIoMonitorExpectRateKbps;
    }
    
    public void setIoMonitoringMinSize(long pIoMonitoringMinSize) {
    	mIoMonitoringMinSize = pIoMonitoringMinSize;
    }
    
    public void setSinglePutMaximumSize(long pSinglePutMaximumSize) {
    	mSinglePutMaximumSize = pSinglePutMaximumSize;
    }
    
    public void setGatheringPolicy(GatheringPolicy pGatheringPolicy) {
    	// A null argument is stored as the text "null", which getGatheringPolicy cannot convert
    	// back.
    	mGatheringPolicy = String.valueOf(pGatheringPolicy);
    }
    
    public void setUploadPartSize(long pPartSize) {
    	mUploadPartSize = pPartSize;
    }

    public void setDownloadPartSize(long pPartSize) {
    	mDownloadPartSize = pPartSize;
    }
    
    public void setDynamicPartSizeSpec(String pDynamicPartSizeSpec) {
    	mDynamicPartSizeSpec = pDynamicPartSizeSpec;
    }
}
