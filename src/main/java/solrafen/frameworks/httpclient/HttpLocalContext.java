package solrafen.frameworks.httpclient;

/**
 * A generic HttpContext implementation.
 *  
 */
public class HttpLocalContext<CONTEXT,ROUTE,RESPONSE> {
	/** The EXTERNAL job context that holds an AsHttpRequest reference for possible abort operations. */
	private final JobHttpContext mJobContext;

	/** A specific http context.  For Http3x, see {@link org.apache.http.protocol.HttpContext}. */
	private CONTEXT mHttpContext;
	
	/**
	 * Replaced only by init with a non-null method, so it can outlive the request it came from.
	 */
	private AsHttpRequest mMethod;
	private ROUTE mHttpRoute;
	
	/** Set when a response is received. */
	private RESPONSE mResponse;
	/** If an error occurs while processing the request. */
	private Exception mError;
	
	/** 
	 * Construct the current context with an outer job context.  This context is used by the HTTP processing classes
	 * so when the method is available, it can be aborted if requested.
	 */
	HttpLocalContext(JobHttpContext pJobContext) {
		// The job context is fixed for this instance's lifetime; init later hands it each new
		// request.
		mJobContext = pJobContext;
	}
	
	/** Construct a new instance without a job context from the given http context and method. */ 
	HttpLocalContext(CONTEXT pHttpContext, AsHttpRequest pMethod) {
		// With no job context, init never calls setRequest, so this context cannot be aborted from
		// outside.
		mJobContext = null;
		init(pHttpContext, pMethod);
	}
	
	/** Reset the current context for a new request; the job context, if any, is given the new method. */
	void init(CONTEXT pHttpContext, AsHttpRequest pMethod) {
		// The job context receives pMethod before any field changes. If the job was already
		// aborted, setRequest aborts the new method at once.
		if (mJobContext != null) {
			mJobContext.setRequest(pMethod);
		}
		// A null context or method keeps the previous one, so a retry may pass only what changed.
		// Response, error and route are always cleared.
		if (pHttpContext != null) {
			this.mHttpContext = pHttpContext;
		}
		if (pMethod != null) {
			this.mMethod = pMethod;
		}
		this.mResponse = null;
		this.mError = null;
		this.mHttpRoute = null;
	}
	
	/** The external command interface for aborting a job. */
	public JobHttpContext getJobHttpContext() {
		return mJobContext; 
	}
	
	/** The current context of the request. */
	public CONTEXT getHttpContext() {
		return mHttpContext;
	}

	/** The method used for the current request. */
	public AsHttpRequest getHttpUriRequest() {
		return mMethod;
	}
	
	/** The response for this request, set after the response is received from server */
	public RESPONSE getResponse() {
		return mResponse;
	}
	
	public void setResponse(RESPONSE pResponse) {
		this.mResponse = pResponse;
	}
	
	/** Get an error exception if an error occurred. */
	public Exception getException() {
		return mError;
	}
	
	public void setError(Exception pError) {
		this.mError = pError;
	}

	public ROUTE getHttpRoute() {
		return mHttpRoute;
	}

	public void setHttpRoute(ROUTE pHttpRoute) {
		this.mHttpRoute = pHttpRoute;
	}
	
}
