package solrafen.frameworks.job;

import java.util.List;
import java.util.concurrent.Future;

/**
 * Executor for AsJob instances. Its shutdown and submit methods mirror ExecutorService, but
 * submit's future yields an AsJob instead of a result value.
 */
public interface JobExecutor
{
	/**
	 * @see ExecutorService#shutdown
	 */
	void shutdown();

	/**
     * @see ExecutorService#shutdownNow
	 */
    List<Runnable> shutdownNow();

    /**
     * @see ExecutorService#isShutdown
     */
    boolean isShutdown();

    /**
     * @see ExecutorService#submit
     */
	Future<AsJob<?>> submit(AsJob<?> pJob);
		
	/**
     * Returns the approximate number of threads that are actively
     * executing tasks.
     * @return the number of threads executing tasks
	 */
	int getActiveCount();

	/**
	 * Waiting task size on the execution queue.
	 * @return Task size waiting for execution.
	 */
	int getWaitingCount();
	
	/**
	 * Says if the task queue is full or not.
	 * @return true if this executor neither accepted task anymore.
	 */
	boolean isFullQueue();

	boolean isPending();

	/**
	 * Says if one kind of transfers are allowed on this executor.
	 */
	boolean isRestricted();
}
