package solrafen.frameworks.job;

/**
 * A job that combines other jobs.
 * <p>
 * The latter may also be instances of type CompositeJob (for sub-transfers).
 * <p>
 * A composite job is finished (status is done) when all its parts are done
 * or when its status is changed to done (cancelled or error).
 * 
 */
public interface CompositeJob<V> extends AsJob<V>
{
	/**
	 * Returns the job's parts
	 * @return the job's parts
	 */
	AsJob<?>[] getParts();
	
	/**
	 * Returns the job's parts that are to submitted to the executor service.
	 * @return the job's parts submitted to the executor service
	 */
	AsJob<?>[] getPartsToSubmit();
	
	/**
	 * Tells whether the parameter is the composite job's notifier for transfer
	 * status.
	 * <p>
	 * Composite jobs often have several parts performing transfer operations, but only one of
	 * these sub-jobs is to send feedback to listeners on the status of the transfer operation.
	 * This is the <i>notifier</i>. 
	 * 
	 * @param pJob the job to test
	 * @return true if the job is the notifier, false otherwise
	 */
	boolean isTransferNotifier(AsJob<?> pJob);
	
	/**
	 * Exception thrown when a sub-job fails.
	 */
    public static class SubJobFailed extends Exception
    {
        /**
         * pMsg describes the failure and pT carries the sub-job's error as the cause. It is a
         * checked exception, so callers must declare or handle it.
         */
        public SubJobFailed(String pMsg, Throwable pT)
        {
            super(pMsg, pT);
        }
    }
}
