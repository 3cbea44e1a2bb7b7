package solrafen.frameworks.job;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Job waiting for another job to be done.
 * 
 */
public class WaitForJob extends BaseJob<AsJob<?>>
{

    /** Log */
    private static final Logger sLog = LoggerFactory.getLogger(WaitForJob.class);

    /** The job this job is waiting for */
    private final AsJob<?> mFuture;

    /** The waited job */
    private volatile AsJob<?> mWaited;

    /* Constructors ----------------------------------------- */
    /**
     * Job waiting for a prior job to be done.
     * @param pFuture the job this job is waiting for
     */
    public WaitForJob(AsJob<?> pFuture)
    {
        super();
        if (pFuture == null) throw new IllegalArgumentException("Null job not allowed");
        mFuture = pFuture;
    }

    /* Run job ------------------------------------------ */
    /**
     * Wait for the prior job.
     * @throws Exception 
     */
    @Override
    protected void runImpl() throws Exception
    {
        // The value from waitForResult is dropped. getResult exposes the waited job instead.
        waitForResult();
    }

    /**
     * Wait for the prior job and return its result. 
     * @return result from prior job
     * @throws Exception 
     */
    public Object waitForResult() throws Exception
    {
        Object result = null;

        // Wait for initial job
        mWaited = mFuture.getFutureThis(); // Exception if job had error

        // If initial job is done, check its error
        if (mWaited.isDone())
        {
            // Initial job did not succeed - no way to continue
            if (mWaited.getError() != null)
            {
                // Debug
                if (sLog.isDebugEnabled()) sLog.debug("Preliminary job had error: " + mWaited.getError() + ", job: " + mWaited);

                // Throw error
                throw new WaitForAll.WaitForException("Preliminary job had error: " + mWaited.getError(), mWaited.getError());
            }

            // Get result
            result = mWaited.getResult();
        }
        else
        {
            // Initial job did not complete, for example it was cancelled
            throw new WaitForAll.WaitForException("Prior job (" + mWaited + ") did not complete. ");
        }

        // Done
        return result;
    }

    /* Return result -------------------------------------------- */
    /** 
     * @return the waited job
     */
    @Override
    public AsJob<?> getResult()
    {
        // Null until waitForResult has run. The field is volatile so other threads see the
        // assignment.
        return mWaited;
    }

    /* To string methods ----------------------------------------------------- */
    /**
     * {@inheritDoc}
     */
    @Override
    protected void toStringImpl(StringBuffer pBuf)
    {
        super.toStringImpl(pBuf);
        pBuf.append(" waited-job: " + mWaited);
    }

}
