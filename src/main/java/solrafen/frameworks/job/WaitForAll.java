package solrafen.frameworks.job;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Job waiting for prior jobs to be done.
 * 
 */
public class WaitForAll extends BaseJob<List<AsJob<?>>>
{

    /** Log */
    private static final Logger sLog = LoggerFactory.getLogger(WaitForAll.class);

    /** The job(s) this job is waiting for */
    private final AsJob<?> mParts[];

    /** Fail fast */
    private final boolean mFailFast;

    /** The waited job(s) */
    private final List<AsJob<?>> mResult;

    /* Constructors ----------------------------------------- */
    /**
     * Job waiting for prior jobs to be done.
     * @param pParts the job(s) this job is waiting for
     */
    public WaitForAll(AsJob<?> pParts[])
    {
        this(pParts, false);
    }

    /**
     * Job waiting for prior jobs to be done.
     * @param pParts the job(s) this job is waiting for
     */
    public WaitForAll(AsJob<?> pParts[], boolean pFailFast)
    {
        super();
        // An empty array is accepted. The job then finishes at once with an empty result.
        if (pParts == null) throw new IllegalArgumentException("Need non null parts.");
        mParts = pParts;
        mFailFast = pFailFast;
        mResult = new ArrayList<AsJob<?>>();
    }

    /* Cancel ------------------------------------------ */
    /**
     *  Cancel job.
     */
    @Override
    public void cancel()
    {
        super.cancel();
    }

    /* Run job ------------------------------------------ */
    /**
     * Wait for all parts.
     * @throws Exception 
     */
    @Override
    protected void runImpl() throws Exception
    {
        waitForAll();

        // Cancellation is only logged here. The result keeps the parts collected before the
        // cancel.
        if (mCancelled)
        {
            // Debug
            if (sLog.isDebugEnabled()) sLog.debug("cancelled: " + this);
        }
    }

    /**
     * Wait for the given jobs. 
     * @throws Exception 
     */
    public void waitForAll() throws Exception
    {
        for (int i = 0; i < mParts.length; i++)
        {
            // Check if the job wants to be cancelled
            if (mCancelled) return;

            // Wait for part to be done
            AsJob<?> job = null;
            try
            {
                job = mParts[i].getFutureThis(); // Exception if job had error
            } catch (Exception e)
            {
                // Only the first error is kept as this job's error. Later ones are only logged at
                // debug level.
                if (mError == null) mError = e;
                if (mCancelled) return;
                // Without fail fast, a part whose future threw is skipped and never added to the
                // result.
                if (mFailFast) throw e;
                // Debug
                if (sLog.isDebugEnabled()) sLog.debug("Wait for all exception", e);
                continue;
            }

            // If ended with exception and fail fast is requested, throw exception
            if (job.getError() != null)
            {
                // Assign our error if none
                if (mError == null) mError = job.getError();

                // Throw exception to downstream process only if requested
                if (mFailFast)
                {
                    // Logs the stack trace at debug level, otherwise only the message at error
                    // level.
                    if (sLog.isDebugEnabled()) sLog.debug("A pending job had an error: " + job.getError() + ", job: " + job,
                            job.getError());
                    else
                        sLog.error("A pending job had an error: " + job.getError() + ", job: " + job);
                    // The part's error is passed as the cause so callers can unwrap it.
                    throw new WaitForException("A pending job had an error: " + job.getError(), job.getError());
                }
            } else if (!job.isDone())
            {
                // Cancel ourself so that no-one else than ourself should
                // have the possibility to post the result.
                cancel();

                // Create and assign exception
                if (mError == null) mError = new WaitForException("Prior job (" + job + ") did not complete. ");

                // Break iteration if fast fail, otherwise continue loop, as
                // the assignment of result is supposed to be ignored.
                if (mFailFast) break;
            }

            // Append the result
            mResult.add(job);
        }

        // After wait hook
        afterWait();
    }

    /**
     * Hook to do additions to the result.
     */
    protected void afterWait()
    {

    }

    /* To string ------------------------------------------ */
    /**
     * {@inheritDoc}
     */
    @Override
    protected void toStringImpl(StringBuffer pBuf)
    {
        super.toStringImpl(pBuf);
        pBuf.append(", parts nb: " + mParts.length + " " + Arrays.toString(mParts));
    }

    /* Return result -------------------------------------------- */
    /**
     * @return the waited jobs
     */
    @Override
    public List<AsJob<?>> getResult()
    {
        // This is the live list filled by waitForAll. Parts whose future threw are absent. Parts
        // that ended with an error, or did not complete, are present unless fail fast stopped the
        // loop first.
        return mResult;
    }

    /* Exception ------------------------------------------- */
    public static class WaitForException extends ExecutionException
    {

        public WaitForException(Throwable pCause)
        {
            super(pCause);
        }

        public WaitForException(String pMessage)
        {
            super(pMessage);
        }

        public WaitForException(String pMessage, Throwable pCause)
        {
            super(pMessage, pCause);
        }
    }
}
