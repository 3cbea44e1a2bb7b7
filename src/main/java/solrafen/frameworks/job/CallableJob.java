package solrafen.frameworks.job;

import solrafen.frameworks.httpclient.HttpLocalContext;
import solrafen.frameworks.httpclient.HttpThreadLocal;
import solrafen.frameworks.httpclient.JobHttpContext;

import java.util.concurrent.Callable;

/**
 * A job that calls a Callable.
 *
 * @param <V> the return type of the call operation
 */
public class CallableJob<V> extends BaseJob<V>
{
	private final JobHttpContext mParentContext;
	
	private final Callable<V> mCallable;
	private V mResult;

	/**
	 * Constructs a job that when started will run the given callable.
	 * @param pCallable Callable to be run when the job is started.
	 */
	public CallableJob(Callable<V> pCallable)
	{
		this(pCallable, null);
	}

	public CallableJob(Callable<V> pCallable, JobRetryHandler pRetryHandler)
	{
		mCallable = pCallable;
		setRetryHandler(pRetryHandler);
		// The HTTP context of the constructing thread is captured here, so contexts made later on
		// the worker thread can be linked to it as children.
		HttpLocalContext ctx = HttpThreadLocal.get();
		mParentContext = (ctx != null) ? ctx.getJobHttpContext() : null;
	}

	@Override
	protected JobContext initializeContext()
	{
		// The new context is registered under the parent, if there is one, and set as the worker's
		// thread-local. The returned value becomes the job's context.
		final TransferJobContext ctx = new TransferJobContext(null);
		if (mParentContext != null)
		{
			mParentContext.addChild(ctx);
		}
		return HttpThreadLocal.set(ctx);
	}

	@Override
	protected void removeContext()
	{
		// This clears the running thread's thread-local. The child is unlinked only when there is
		// both a parent and a thread-local value.
		HttpLocalContext httpCtx = HttpThreadLocal.remove();
		if ((mParentContext != null) && (httpCtx != null))
		{
			mParentContext.removeChild((TransferJobContext)(httpCtx.getJobHttpContext()));
		}
		super.removeContext();
	}

	@Override
    protected void runImpl() throws Exception
	{
		mResult = mCallable.call();
	}

	@Override
	public V getResult()
	{
		return mResult;
	}

	@Override
	protected String getDescription()
	{
		return "CallableJob -> " + mCallable;
	}
}
