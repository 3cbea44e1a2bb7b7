package solrafen.transfer.proxy.session;

import solrafen.transfer.proxy.tx.ErrorPolicy;
import solrafen.transfer.proxy.tx.TxListener;

public class SessionConfig {

    public static final ErrorPolicy DEFAULT_ERROR_POLICY = ErrorPolicy.STRICT;

    /** An agent may set a session uuid to be used. */
    protected final String mSessionUuid;

    /**
     * Optional: Transfer listener to monitor transfer operations performed on the connection.
     */
    private TxListener mTxListener;

    /**
     * Package-private, so instances come from subclasses in this package.
     */
    SessionConfig(final String pSessionUuid) {
        mSessionUuid = pSessionUuid;
    }

    public String getSessionUuid() {
        return mSessionUuid;
    }

    /**
     * If the uuid starts with a "u:" or "d:" prefix, removes it to avoid returning a non uuid.
     *
     * @return an uuid, null if none set.
     */
    public String getNormalizedSessionUuid() {
        // Only one lowercase "u:" or "d:" prefix is stripped, so "u:1234" gives "1234". Any other
        // value, including null, is returned unchanged.
        if (null == mSessionUuid || (!mSessionUuid.startsWith("u:") && !mSessionUuid.startsWith("d:"))) {
            return mSessionUuid;
        }
        return mSessionUuid.substring(2);
    }

    protected boolean sameUuid(final SessionConfig pConfig) {
        // Two null uuids count as the same. pConfig must not be null.
        return null == mSessionUuid && null == pConfig.mSessionUuid ||
                (null != mSessionUuid && mSessionUuid.equals(pConfig.mSessionUuid));
    }


    public TxListener getTxListener() {
        return mTxListener;
    }

    public void setTxListener(final TxListener pListener) {
        mTxListener = pListener;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + Integer.toHexString(System
                .identityHashCode(this)) + "uuid [" + mSessionUuid + "]";
    }


}
