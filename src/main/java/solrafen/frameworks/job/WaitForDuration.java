package solrafen.frameworks.job;

import solrafen.frameworks.io.Connectable;
import solrafen.frameworks.util.clock.Chrono;

/**
 * Job waiting for duration.
 * 
 */
public class WaitForDuration extends BaseJob<Void>
{

    /* Statics ----------------------------------------------------- */
    /**
     * Wait duration
     */
    private static final long WAIT_DURATION = 250;

    /* Attributes ----------------------------------------------------- */
    /** Session to disconnect at end of duration */
    private final Connectable mSession;

    /** Duration to wait, in millis */
    private final long mDuration;

    /** Jobs to wait for after disconnection */
    private final AsJob<?> mParts[];

    /* Constructor ----------------------------------------------------- */
    /**
     * Simple constructor.
     * @param pSession
     * @param pDuration
     * @param pParts
     */
    public WaitForDuration(Connectable pSession, long pDuration, AsJob<?> pParts[])
    {
        super();
        mSession = pSession;
        mDuration = pDuration;
        mParts = pParts;
    }

    /* Run method ----------------------------------------------------- */
    /**
     * Wait for duration.
     */
    @Override
    protected void runImpl()
    {
        // Create chrono
        Chrono chrono = new Chrono();

        // Wait for timeout
        while (chrono.elapsedMillis() < mDuration)
        {
            // Cancelling?
            if (mCancelled) return;

            // Pause ...
            try
            {
                // Sleeps in 250 ms steps so a cancel is seen within about one step. The total wait
                // can overshoot mDuration by up to one step.
                Thread.sleep(WAIT_DURATION);
            } catch (InterruptedException e)
            {
                // An interrupt ends the job without disconnecting the session or waiting for the
                // parts.
                e.printStackTrace();
                return;
            }
        }

        // Disconnect session
        try
        {
            // Reached only once the duration has elapsed without a cancel. A failed disconnect is
            // printed, and the wait for the parts still runs.
            mSession.disconnect();
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        // Wait for jobs to be done
        if (mParts != null)
        {
            // A null array skips this wait and an empty one returns on the first pass. The loop
            // does not check mCancelled, so only completion of every part or an interrupt ends it.
            boolean done = true;
            do
            {
                done = true;
                for (AsJob<?> p : mParts)
                {
                    if (!p.isDone())
                    {
                        done = false;
                        break;
                    }
                }

                if (done) return;

                // Pause ...
                try
                {
                    Thread.sleep(WAIT_DURATION);
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                    return;
                }

            } while (!done);
        }
    }

    /* To string methods ----------------------------------------------------- */
    /**
     * {@inheritDoc}
     */
    @Override
    protected void toStringImpl(StringBuffer pBuf)
    {
        super.toStringImpl(pBuf);
        pBuf.append(", duration: " + mDuration).append(", parts: " + (mParts == null ? 0 : mParts.length));
    }

    /**
     * Nothing to return.
     * @return null
     */
    @Override
    public Void getResult()
    {
        return null;
    }

}
