package solrafen.frameworks.httpclient;

/** 
 * A thread local for the
 * {@link org.apache.http.protocol.HttpContext}
 * implementation that provides the request and response method is a thread local instance.
 */
public class HttpThreadLocal {
	/** All requests use the single instance local. */
	@SuppressWarnings("rawtypes")
	private static final ThreadLocal<HttpLocalContext> LOCAL_HTTP_CTX = new ThreadLocal<HttpLocalContext>();
	
	private HttpThreadLocal() {
		// do not allow instantiation.
	}
	
	/** Get the current context for the current thread. */
	public static HttpLocalContext get() {
		return LOCAL_HTTP_CTX.get();
	}
	
	/** Internally sets the local thread context. */
	@SuppressWarnings("unchecked")
	static void set(HttpLocalContext pContext) {
		LOCAL_HTTP_CTX.set(pContext);
	}
	
	/** Removes the current context from the current thread and returns it. */
	@SuppressWarnings("unchecked")
	public static HttpLocalContext remove() {
		// The context is read before it is removed so the caller gets what was detached. This is
		// null if nothing was set on this thread.
		HttpLocalContext result = get();
		LOCAL_HTTP_CTX.remove();
		return result;
	}
	
	
	/** Creates a new context for the current thread. */
	public static <T extends JobHttpContext> T set(T pContext) {
		set(new HttpLocalContext(pContext));
		// The same job context is returned so the caller can keep it for a later abort.
		return pContext;
	}
	
	/** Sets or resets the context for the current thread. */
	@SuppressWarnings("unchecked")
	public static void update(Object pContext, AsHttpRequest pMethod) {
		HttpLocalContext ctx = get();
		if (ctx == null) {
			// The first update on a thread creates a context with no job context. Later updates
			// reset the existing one and keep any job context installed by set(T).
			ctx = new HttpLocalContext(pContext, pMethod);
			set(ctx);
		} else {
			ctx.init(pContext, pMethod);
		}
	}
}
