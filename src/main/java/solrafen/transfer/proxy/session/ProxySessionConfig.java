package solrafen.transfer.proxy.session;

import solrafen.frameworks.config.BaseConfig;
import solrafen.frameworks.config.ConfigProps;

import java.util.Properties;

/**
 * The extended configuration for {@link ProxySession}.
 */
public class ProxySessionConfig extends BaseConfig implements Cloneable {

    /** The property to set the minimal upload rate */
    static final String MIN_UPLOAD_RATE_PROP = "solrafen.session.upload.minimum.rate";
    /** The default minimal upload rate */
    static final double MIN_UPLOAD_RATE_DEF = -1;

    /** The property to set the maximum number of parallel upload jobs */
    static final String MAX_PARALLEL_UPLOAD_JOBS_PROP = "solrafen.session.upload.max-jobs";
    /** The default number of parallel upload jobs */
    static final int MAX_PARALLEL_UPLOAD_JOBS_DEF = 15;

    /** The property to set the maximum number of additional upload jobs */
    static final String MAX_ADDITIONAL_UPLOAD_JOBS_PROP = "solrafen.session.upload.max-additional-jobs";
    /** The default number of additional upload jobs */
    static final int MAX_ADDITIONAL_UPLOAD_JOBS_DEF = 15;

    /** The property to set the maximum number of the parallel download jobs */
    static final String MAX_PARALLEL_DOWNLOAD_JOBS_PROP = "solrafen.session.download.max-jobs";
    /** The default number of parallel download jobs */
    static final int MAX_PARALLEL_DOWNLOAD_JOBS_DEF = 20;

    /** The property to set the maximum number of the tx starter threads */
    public static final String MAX_STARTER_THREADS_PROP = "solrafen.session.max-starter-threads";
    /**  The default number of the tx starter threads per session */
    public static final int MAX_STARTER_THREADS_DEF = 64;

    /** The property to set the maximum number of the command threads */
    public static final String MAX_COMMAND_THREADS_PROP = "solrafen.session.max-command-threads";
    /** The default number of command threads per session*/
    public static final int MAX_COMMAND_THREADS_DEF = 50;

    /** The property to specify whether the check-read is enabled on open */
    public static final String CHECK_READ_ON_OPEN_ENABLED_PROP = "solrafen.session.check-read.on-open.enabled";
    /** The default to specify whether the check-read is enabled on open */
    public static final boolean CHECK_READ_ON_OPEN_ENABLED_DEF = true;

    /** The property to specify whether the read-ahead for small files is enabled */
    public static final String SMALL_FILE_READ_AHEAD_ENABLED_PROP = "solrafen.session.small-file.read-ahead.enabled";
    /** The default to specify whether the read-ahead for small files is enabled */
    public static final boolean SMALL_FILE_READ_AHEAD_ENABLED_DEF = true;

    /** The property to specify whether the checks for small files are enabled */
    static final String UPLOAD_START_CHECKS_ENABLED_PROP = "solrafen.session.upload.start-check-small-file.enabled";
    /** The default to specify whether the checks for small files are enabled */
    static final boolean UPLOAD_START_CHECKS_ENABLED_DEF = true;

    /** The property to specify whether the &quot;delete before upload&quot; is enabled */
    static final String DELETE_BEFORE_UPLOAD_ENABLED_PROP = "solrafen.session.delete-before-upload.enabled";
    /** The default to specify whether the &quot;delete before upload&quot; is enabled */
    static final boolean  DELETE_BEFORE_UPLOAD_ENABLED_DEF = true;

    /** The minimal upload rate */
    private double mMinUploadRate;
    /** The maximum number of the parallel upload jobs */
    private int mMaxParallelUploadJobs;
    /** The maximum number of the additional upload jobs */
    private int mMaxAdditionalUploadJobs;
    /** The maximum number of the parallel download jobs */
    private int mMaxParallelDownloadJobs;
    /** The maximum number of the starter threads */
    private int mMaxStarterThreads;
    /** The maximum number of the command execution threads */
    private int mMaxCommandThreads;
    /** Flag whether the check-read is enabled on open */
    private boolean mCheckReadOnOpenEnabled;
    /** Flag whether the small files read-ahead is enabled */
    private boolean mSmallFilesReadAheadEnabled;
    /** Flag whether the small files upload checking is enabled */
    private boolean mSmallFilesUploadCheckingEnabled;
    /** Flag whether the &quot;delete before upload&quot; is enabled */
    private boolean mDeleteBeforeUploadEnabled;

    /**
     * Creates the predefined configuration.
     * @param pProps the properties to read the configuration from
     */
    public ProxySessionConfig(Properties pProps) {
        super(pProps);
    }

    /**
     * Reads every value afresh and runs the base-class reading first. A missing key takes its _DEF
     * constant, so a value this object held before is overwritten, not kept.
     */
    @Override
    protected void initFrom(ConfigProps pProps) {
        super.initFrom(pProps);

        mMinUploadRate = pProps.getDoubleProperty(MIN_UPLOAD_RATE_PROP, MIN_UPLOAD_RATE_DEF);
        mMaxParallelUploadJobs = pProps.getIntProperty(MAX_PARALLEL_UPLOAD_JOBS_PROP, MAX_PARALLEL_UPLOAD_JOBS_DEF);
        mMaxAdditionalUploadJobs = pProps.getIntProperty(MAX_ADDITIONAL_UPLOAD_JOBS_PROP, MAX_ADDITIONAL_UPLOAD_JOBS_DEF);
        mMaxParallelDownloadJobs = pProps.getIntProperty(MAX_PARALLEL_DOWNLOAD_JOBS_PROP, MAX_PARALLEL_DOWNLOAD_JOBS_DEF);
        mMaxStarterThreads = pProps.getIntProperty(MAX_STARTER_THREADS_PROP, MAX_STARTER_THREADS_DEF);
        mMaxCommandThreads = pProps.getIntProperty(MAX_COMMAND_THREADS_PROP, MAX_COMMAND_THREADS_DEF);
        mCheckReadOnOpenEnabled = pProps.getBoolProperty(CHECK_READ_ON_OPEN_ENABLED_PROP, CHECK_READ_ON_OPEN_ENABLED_DEF);
        mSmallFilesReadAheadEnabled = pProps.getBoolProperty(SMALL_FILE_READ_AHEAD_ENABLED_PROP, SMALL_FILE_READ_AHEAD_ENABLED_DEF);
        mSmallFilesUploadCheckingEnabled = pProps.getBoolProperty(UPLOAD_START_CHECKS_ENABLED_PROP, UPLOAD_START_CHECKS_ENABLED_DEF);
        mDeleteBeforeUploadEnabled = pProps.getBoolProperty(DELETE_BEFORE_UPLOAD_ENABLED_PROP, DELETE_BEFORE_UPLOAD_ENABLED_DEF);
   }

   /**
    * Partial update: each missing key falls back to the current getter value, so only the keys
    * present change. For example, properties holding only solrafen.session.download.max-jobs=30 set
    * the parallel download limit to 30 and keep the other nine values as they were.
    */
   @Override
   protected void doUpdateFrom(ConfigProps pProps) {
       super.doUpdateFrom(pProps);

       mMinUploadRate = pProps.getDoubleProperty(MIN_UPLOAD_RATE_PROP, getMinUploadRate());
       mMaxParallelUploadJobs = pProps.getIntProperty(MAX_PARALLEL_UPLOAD_JOBS_PROP, getMaxParallelUploadJobs());
       mMaxAdditionalUploadJobs = pProps.getIntProperty(MAX_ADDITIONAL_UPLOAD_JOBS_PROP, getMaxAdditionalUploadJobs());
       mMaxParallelDownloadJobs = pProps.getIntProperty(MAX_PARALLEL_DOWNLOAD_JOBS_PROP, getMaxParallelDownloadJobs());
       mMaxStarterThreads = pProps.getIntProperty(MAX_STARTER_THREADS_PROP, getMaxStarterThreads());
       mMaxCommandThreads = pProps.getIntProperty(MAX_COMMAND_THREADS_PROP, getMaxCommandThreads());
       mCheckReadOnOpenEnabled = pProps.getBoolProperty(CHECK_READ_ON_OPEN_ENABLED_PROP, isCheckReadOnOpenEnabled());
       mSmallFilesReadAheadEnabled = pProps.getBoolProperty(SMALL_FILE_READ_AHEAD_ENABLED_PROP, isSmallFilesReadAheadEnabled());
       mSmallFilesUploadCheckingEnabled = pProps.getBoolProperty(UPLOAD_START_CHECKS_ENABLED_PROP, isSmallFilesUploadCheckingEnabled());
       mDeleteBeforeUploadEnabled = pProps.getBoolProperty(DELETE_BEFORE_UPLOAD_ENABLED_PROP, isDeleteBeforeUploadEnabled());
   }


    /**
     * Writes all ten values, defaults included, under the same keys that initFrom and doUpdateFrom
     * read, so the output carries every key this class reads. String.valueOf gives "15" for an
     * int, "true" or "false" for a flag, and "-1.0" for the default minimum upload rate, since a
     * double always prints with a decimal point.
     */
    @Override
    protected void doToProperties(Properties pProps) {
        super.doToProperties(pProps);

        pProps.setProperty(MIN_UPLOAD_RATE_PROP, String.valueOf(getMinUploadRate()));
        pProps.setProperty(MAX_PARALLEL_UPLOAD_JOBS_PROP, String.valueOf(getMaxParallelUploadJobs()));
        pProps.setProperty(MAX_ADDITIONAL_UPLOAD_JOBS_PROP, String.valueOf(getMaxAdditionalUploadJobs()));
        pProps.setProperty(MAX_PARALLEL_DOWNLOAD_JOBS_PROP, String.valueOf(getMaxParallelDownloadJobs()));
        pProps.setProperty(MAX_STARTER_THREADS_PROP, String.valueOf(getMaxStarterThreads()));
        pProps.setProperty(MAX_COMMAND_THREADS_PROP, String.valueOf(getMaxCommandThreads()));
        pProps.setProperty(CHECK_READ_ON_OPEN_ENABLED_PROP, String.valueOf(isCheckReadOnOpenEnabled()));
        pProps.setProperty(SMALL_FILE_READ_AHEAD_ENABLED_PROP, String.valueOf(isSmallFilesReadAheadEnabled()));
        pProps.setProperty(UPLOAD_START_CHECKS_ENABLED_PROP, String.valueOf(isSmallFilesUploadCheckingEnabled()));
        pProps.setProperty(DELETE_BEFORE_UPLOAD_ENABLED_PROP, String.valueOf(isDeleteBeforeUploadEnabled()));
    }

    public double getMinUploadRate() {
        return mMinUploadRate;
    }

    public int getMaxParallelUploadJobs() {
        return mMaxParallelUploadJobs;
    }

    public int getMaxAdditionalUploadJobs() {
        return mMaxAdditionalUploadJobs;
    }

    public int getMaxParallelDownloadJobs() {
        return mMaxParallelDownloadJobs;
    }

    public int getMaxStarterThreads() {
        return mMaxStarterThreads;
    }

    public int getMaxCommandThreads() {
        return mMaxCommandThreads;
    }

    /**
     * Gets the value whether the check-read is enabled on open.
     *
     * @return the value whether the check-read is enabled on open
     */
    public boolean isCheckReadOnOpenEnabled() {
        return mCheckReadOnOpenEnabled;
    }

    /**
     * Gets the value whether the small files read-ahead is enabled.
     *
     * @return the value whether the small files read-ahead is enabled
     */
    public boolean isSmallFilesReadAheadEnabled() {
        return mSmallFilesReadAheadEnabled;
    }

    /**
     * Gets the value whether the small files upload checking is enabled.
     *
     * @return the value whether the small files upload checking is enabled
     */
    public boolean isSmallFilesUploadCheckingEnabled() {
        return mSmallFilesUploadCheckingEnabled;
    }

    /**
     * Gets the value whether the &quot;delete before upload&quot; ability is enabled.
     *
     * @return the value whether the &quot;delete before upload&quot; ability is enabled
     */
    public boolean isDeleteBeforeUploadEnabled() {
        return mDeleteBeforeUploadEnabled;
    }

    /**
     * Narrows the return type for callers. The cast relies on super.clone() returning an object of
     * this runtime class.
     */
    @Override
    public ProxySessionConfig clone() {
        return (ProxySessionConfig) super.clone();
    }

    /**
     * Hands a clone to the builder, so its with... setters change the copy and leave this config
     * as it is.
     */
    public Builder copy() {
        return new Builder(clone());
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Edits one config object in place by writing its fields directly. No range checks are
     * applied, so zero or negative limits pass through unchanged.
     */
    public static class Builder {
        private ProxySessionConfig mDelegate;

        /**
         * Fields start from whatever the base constructor sets up from an empty Properties;
         * initFrom maps each missing key to its _DEF constant.
         */
        private Builder() {
            this(new ProxySessionConfig(new Properties()));
        }

        private Builder(ProxySessionConfig pDelegate) {
            mDelegate = pDelegate;
        }

        /**
         * Clearing the delegate makes a builder yield one config only. A second build returns
         * null, and any with... call after build throws NullPointerException.
         */
        public ProxySessionConfig build() {
            ProxySessionConfig tmp = mDelegate;
            mDelegate = null;
            return tmp;
        }

        /**
         * Like the other with... setters, this bypasses properties. The value appears in
         * doToProperties output, is replaced if initFrom runs later, and survives doUpdateFrom
         * only when its key is absent.
         */
        public Builder withMinUploadRate(double pMinUploadRate) {
            mDelegate.mMinUploadRate = pMinUploadRate;
            return this;
        }

        public Builder withMaxParallelUploadJobs(int pMaxParallelUploadJobs) {
            mDelegate.mMaxParallelUploadJobs = pMaxParallelUploadJobs;
            return this;
        }

        public Builder withMaxAdditionalUploadJobs(int pMaxAdditionalUploadJobs) {
            mDelegate.mMaxAdditionalUploadJobs = pMaxAdditionalUploadJobs;
            return this;
        }

        public Builder withMaxParallelDownloadJobs(int pMaxParallelDownloadJobs) {
            mDelegate.mMaxParallelDownloadJobs = pMaxParallelDownloadJobs;
            return this;
        }

        public Builder withMaxStarterThreads(int pMaxStarterThreads) {
            mDelegate.mMaxStarterThreads = pMaxStarterThreads;
            return this;
        }

        public Builder withMaxCommandThreads(int pMaxCommandThreads) {
            mDelegate.mMaxCommandThreads = pMaxCommandThreads;
            return this;
        }

        public Builder withCheckReadOnOpenEnabled(boolean pCheckReadOnOpenEnabled) {
            mDelegate.mCheckReadOnOpenEnabled = pCheckReadOnOpenEnabled;
            return this;
        }

        public Builder withSmallFilesReadAheadEnabled(boolean pSmallFilesReadAheadEnabled) {
            mDelegate.mSmallFilesReadAheadEnabled = pSmallFilesReadAheadEnabled;
            return this;
        }

        public Builder withSmallFilesUploadCheckingEnabled(boolean pSmallFilesUploadCheckingEnabled) {
            mDelegate.mSmallFilesUploadCheckingEnabled = pSmallFilesUploadCheckingEnabled;
            return this;
        }

        public Builder withDeleteBeforeUploadEnabled(boolean pDeleteBeforeUploadEnabled) {
            mDelegate.mDeleteBeforeUploadEnabled = pDeleteBeforeUploadEnabled;
            return this;
        }
    }
}
