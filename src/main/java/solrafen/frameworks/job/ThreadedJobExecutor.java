package solrafen.frameworks.job;

import solrafen.frameworks.concurrent.ThreadedExecutor;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Threaded executor, setting the future on the job when submitting.
 * 
 */
public class ThreadedJobExecutor extends ThreadedExecutor<AsJob<?>> implements JobExecutor
{

    /* Constructors ----------------------------------------- */
    /**
     * Forwarded constructor, default queue.
     * @param pThNamePrefix
     * @param pMaxThread
     */
    public ThreadedJobExecutor(String pThNamePrefix, int pMaxThread)
    {
        // Defaults to a queue of 1024 tasks, with core and max thread counts both set to
        // pMaxThread.
        this(1024, pThNamePrefix, pMaxThread);
    }

    /**
     * Forwarded constructor.
     * @param pQueueSize
     * @param pThNamePrefix
     * @param pMaxThread
     */
    public ThreadedJobExecutor(int pQueueSize, String pThNamePrefix, int pMaxThread)
    {
        this(pQueueSize, pThNamePrefix, pMaxThread, pMaxThread);
    }

    /**
     * Forwarded constructor.
     * @param pQueueSize
     * @param pThNamePrefix
     * @param pCoreThread
     * @param pMaxCoreThreads
     */
    public ThreadedJobExecutor(int pQueueSize, String pThNamePrefix, int pCoreThread, int pMaxCoreThreads)
    {
        super(pQueueSize, pThNamePrefix, pCoreThread, pMaxCoreThreads, pCoreThread);
    }

    /**
     * Cached thread executor.
     * @param pThNamePrefix
     * @param pMaxThread
     * @param pThreadTTL
     */
    public ThreadedJobExecutor(String pThNamePrefix, int pMaxThread, long pThreadTTL)
    {
        super(-1, pThNamePrefix, pMaxThread, pMaxThread, pThreadTTL, null);
    }

    /* Submit jobs ------------------------------------------- */
    /**
     *
     * {@inheritDoc}
     */

    @Override
    public Future<AsJob<?>> submit(Callable<AsJob<?>> pTask)
    {
        // The future is attached only after super.submit returns, so a BaseJob may start running
        // before setFuture is called. Tasks that are not BaseJob get no future attached.
        Future<AsJob<?>> result = super.submit(pTask);
        if (pTask instanceof BaseJob<?>)
        {
            ((BaseJob) pTask).setFuture(result);
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public Future<AsJob<?>> submit(AsJob<?> pTask)
    {
        // Same order as the Callable variant: the job may already be running when its future is
        // set.
        Future<AsJob<?>> result = super.submit(pTask);
        if (pTask instanceof BaseJob<?>)
        {
            ((BaseJob) pTask).setFuture(result);
        }
        return result;
    }
}
