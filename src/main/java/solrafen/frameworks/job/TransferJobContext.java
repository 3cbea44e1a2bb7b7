package solrafen.frameworks.job;

import solrafen.frameworks.httpclient.JobHttpContext;
import solrafen.frameworks.io.progress.TxProgressListener;

/**
 * Context for transfer jobs.
 * 
 */
public class TransferJobContext extends JobHttpContext implements JobContext
{

    /* Attributes ----------------------------------------- */
    /** TX progress listener (if present) */
    private final TxProgressListener mTxProgressListener;

    /* Constructors ----------------------------------------- */
    /**
     * Simple constructor.
     */
    public TransferJobContext(TxProgressListener pTxProgressListener)
    {
        super();
        // There is no null check because the listener is optional, so getTxProgressListener can
        // return null.
        mTxProgressListener = pTxProgressListener;
    }

    /* Return the TX progress listener --------------------------- */
    /**
     * @return tx progress listener
     */
    public TxProgressListener getTxProgressListener()
    {
        return mTxProgressListener;
    }
}
