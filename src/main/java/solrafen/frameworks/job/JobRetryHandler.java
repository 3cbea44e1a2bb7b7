package solrafen.frameworks.job;

/**
 * Decides from an error and the attempt count whether a failed job runs again; NO_RETRY always
 * declines.
 */
public interface JobRetryHandler
{
	JobRetryHandler NO_RETRY = new NullRetryHandler();

	boolean retryRequest(Throwable pError, int pExecutionCount);
	
    class NullRetryHandler implements JobRetryHandler
    {
		@Override
		public boolean retryRequest(Throwable pError, int pExecutionCount)
		{
			return false;
		}
    }
}
