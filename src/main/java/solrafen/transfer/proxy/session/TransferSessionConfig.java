/*
 * Holds the settings given when a transfer session is created: chunk size, a direction that must
 * be upload or download, error policy, early upload acknowledgement and a per-session statistics
 * object. The public constructors put a fixed placeholder in place of a missing session uuid and
 * build the statistics with that same value. Sender pool and listener stay mutable after
 * construction and are left out of equals and hashCode, which compare direction, chunk size, early
 * ack, error policy and uuid. ensureDefaults and withChunkSize build new configs, carrying the
 * pool and listener across.
 */
package solrafen.transfer.proxy.session;

import solrafen.frameworks.io.pool.BufferPool;
import solrafen.frameworks.transfer.TransferDirection;
import solrafen.transfer.proxy.session.stats.TransferSessionStatistics;
import solrafen.transfer.proxy.tx.ErrorPolicy;

/**
 * Optional information that can be provided at session creation.
 */
public class TransferSessionConfig extends SessionConfig {

    /**
     * Used as the session uuid by the public constructors whenever none is passed.
     */
    private static final String NO_UUID = "00000000-0000-0000-0000-000000000000";

    private final int mChunkSize;
    private final TransferDirection mDirection;
    private final ErrorPolicy mErrorPolicy;
    private final boolean mEarlyUploadAck;

    /**
     * Volatile because it can be set after the config has been handed out, unlike the final
     * settings above it.
     */
    private volatile BufferPool mSenderPool;
    private final TransferSessionStatistics mSessionStats;

    public TransferSessionConfig(final int pChunkSize, final TransferDirection pDirection,
                                 final String pSessionUuid) {
        this(pChunkSize, pDirection, DEFAULT_ERROR_POLICY, false, pSessionUuid);
    }

    public TransferSessionConfig(final int pChunkSize, final TransferDirection pDirection,
                                 final ErrorPolicy pErrPolicy, final boolean pEarlyAck, final String pSessionUuid) {
        // The same substituted uuid is passed both as the session uuid and to the new statistics
        // object, so they always agree for configs built here.
        this(pChunkSize, pDirection, pErrPolicy, (null == pSessionUuid ?
                        NO_UUID :
                        pSessionUuid), pEarlyAck,
                new TransferSessionStatistics(null == pSessionUuid ?
                        NO_UUID :
                        pSessionUuid)
        );
    }

    TransferSessionConfig(final int pChunkSize, final TransferDirection pDirection,
                          final ErrorPolicy pErrPolicy, final String pSessionUuid,
                          final boolean pEarlyAck, final TransferSessionStatistics pStats) {
        super(pSessionUuid);
        mChunkSize = pChunkSize;
        // A null direction also fails this check, so every constructed config has upload or
        // download as its direction.
        if (pDirection != TransferDirection.DOWNLOAD && pDirection != TransferDirection.UPLOAD) {
            throw new IllegalArgumentException("Unknown direction: " + pDirection);
        }
        mDirection = pDirection;
        // A null policy falls back to the default, so getErrorPolicy never returns null and equals
        // can call equals on it directly.
        mErrorPolicy = (null == pErrPolicy ? DEFAULT_ERROR_POLICY : pErrPolicy);
        mEarlyUploadAck = pEarlyAck;
        mSessionStats = pStats;
    }

    public int getChunkSize() {
        return mChunkSize;
    }

    /**
     * For uploads only: whether writes are acknowledged early.
     *
     * @return true if early acknowledgement is enabled for uploads, false otherwise
     */
    public boolean isEarlyUploadAck() {
        return mEarlyUploadAck;
    }

    public ErrorPolicy getErrorPolicy() {
        return mErrorPolicy;
    }

    public BufferPool getSenderPool() {
        return mSenderPool;
    }

    public void setSenderPool(final BufferPool pSenderPool) {
        this.mSenderPool = pSenderPool;
    }

    public TransferDirection getTransferDirection() {
        return mDirection;
    }

    public TransferSessionStatistics getSessionStats() {
        return mSessionStats;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mChunkSize;
        result = prime * result + ((mDirection == null) ? 0 : mDirection.hashCode());
        // Uses the same values as Boolean.hashCode for true and false.
        result = prime * result + (mEarlyUploadAck ? 1231 : 1237);
        result = prime * result + ((mErrorPolicy == null) ? 0 : mErrorPolicy.hashCode());
        result = prime * result + ((mSessionUuid == null) ? 0 : mSessionUuid.hashCode());
        return result;
    }


    @Override
    public boolean equals(final Object pObject) {
        if (pObject == this) {
            return true;
        }
        if (pObject instanceof TransferSessionConfig) {
            final TransferSessionConfig o = (TransferSessionConfig) pObject;

            // Statistics, sender pool and listener are not compared, so two configs with different
            // listeners but the same settings and uuid are equal.
            return getTransferDirection().equals(o.getTransferDirection()) &&
                    getChunkSize() == o.getChunkSize() &&
                    isEarlyUploadAck() == o.isEarlyUploadAck() &&
                    getErrorPolicy().equals(o.getErrorPolicy()) &&
                    sameUuid(o);
        }
        return false;
    }


    @Override
    public String toString() {
        String uuid = "";
        if (null != mSessionUuid) {
            uuid = ", session-uuid [" + mSessionUuid + "]";
        }
        String ackAsap = "";
        // The ack field is shown only for uploads; for an upload with chunk size 8 the text reads
        // "chunk-size [8], ack-asap [true], err-policy [...]".
        if (mDirection == TransferDirection.UPLOAD) {
            ackAsap = "], ack-asap [" + mEarlyUploadAck;
        }
        return TransferSessionConfig.class.getSimpleName() + " @" + System
                .identityHashCode(this) + ", chunk-size [" + mChunkSize + ackAsap +
                "], err-policy [" + mErrorPolicy + "], direction [" + mDirection + "]" + uuid;
    }

    /**
     * Convenient method to initialize a config when no setting required at connection time
     * in order to create it with the appropriate transfer direction.
     */
    public static TransferSessionConfig ensureDefaults(final TransferDirection pDirection,
          final TransferSessionConfig pConfig) {
        // A config that already has a positive chunk size is returned unchanged, even if its
        // direction differs from pDirection.
        if (null != pConfig && pConfig.getChunkSize() > 0) {
            return pConfig;
        }
        int chunks = pConfig == null ? 0 : pConfig.getChunkSize();
        if (chunks <= 0 || pConfig == null) {
            // Default chunk size of 256 * 1024 * 4 = 1048576 bytes, used when no config is given
            // or its chunk size is zero or negative.
            chunks = 256 * 1024 * 4;
        }
        final ErrorPolicy err = pConfig == null ? DEFAULT_ERROR_POLICY : pConfig.getErrorPolicy();
        // The result takes pDirection, resets early ack to false and gets a fresh statistics
        // object; only the error policy and uuid come from the old config.
        final TransferSessionConfig result = new TransferSessionConfig(chunks, pDirection, err, false,
                pConfig == null ? null : pConfig.getSessionUuid());
        if (null != pConfig) {
            result.setSenderPool(pConfig.getSenderPool());
            result.setTxListener(pConfig.getTxListener());
        }
        return result;
    }

    public static TransferSessionConfig withChunkSize(TransferSessionConfig pConfig, int pChunkSize) {
        // Unlike ensureDefaults, every setting is copied and the same statistics object is shared
        // with the original, so both configs report into one set of counters.
        final TransferSessionConfig result = new TransferSessionConfig(pChunkSize,
                pConfig.getTransferDirection(),
                pConfig.getErrorPolicy(),
                pConfig.getSessionUuid(),
                pConfig.isEarlyUploadAck(),
                pConfig.getSessionStats());
        result.setTxListener(pConfig.getTxListener());
        result.setSenderPool(pConfig.getSenderPool());
        return result;
    }
}
