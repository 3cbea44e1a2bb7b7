package solrafen.frameworks.httpclient;

import solrafen.frameworks.job.JobContext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A context for calling the abort method on an open
 * {@link org.apache.http.client.methods.HttpUriRequest}
 * 
 *  
 */
public class JobHttpContext {
	private static final Logger sLog = LoggerFactory.getLogger(JobHttpContext.class);
	
	private volatile AsHttpRequest mMethod;
	private volatile boolean mAborted;
	
	/** Child contexts are aborted together with this context.  If already aborted, a child context is aborted when it is added.
	 */
	private final List<JobContext> mChildren;
	private final Lock mChildrenLock = new ReentrantLock();
	
	public JobHttpContext() {
		mChildren = new ArrayList<>();
	}
	
	public void addChild(JobContext pCtx) {
		mChildrenLock.lock();
		try {
			mChildren.add(pCtx);
			// The flag is read under the lock that abort() holds while setting it, so a child
			// added during an abort is aborted either here or by abort's loop.
			if (mAborted) {
				pCtx.abort();
			}
		} finally {
			mChildrenLock.unlock();
		}
	}
	
	public void removeChild(JobContext pCtx) {
		mChildrenLock.lock();
		try {
			mChildren.remove(pCtx);
		} finally {
			mChildrenLock.unlock();
		}
	}
	
	/** Set the request to be used for this job context. 
	 * Useful when a context is used in retries and the method changes for each request. */ 
	void setRequest(AsHttpRequest pMethod) {
		mMethod = pMethod;
		if (sLog.isTraceEnabled()) {
			String sMethod = "";
			if (mMethod != null) sMethod = mMethod.getRequestLine();
			sLog.trace("set Request [" + this + "] method [" + sMethod + "]");
		}
		// A request set after an abort, for example on a retry, is aborted immediately instead of
		// being left to run.
		if (mAborted) {
			// abort immediately
			abort();
		}
	}
	
	/** Check if this job has been aborted. */
	public boolean isAborted() {
		return mAborted;
	}
	
	public void abort() {
		mChildrenLock.lock();
		try {
			// The flag is set inside the lock so addChild sees it for every child that abort's
			// loop does not reach.
			mAborted = true;
			for (JobContext c : mChildren) {
				c.abort();
			}
			
		} finally {
			mChildrenLock.unlock();
		}
		
		if (sLog.isTraceEnabled()) {
			String sMethod = "";
			if (mMethod != null) sMethod = mMethod.getRequestLine().toString();
			sLog.trace("Aborting [" + this + "] method [" + sMethod + "]");
		}

		if (mMethod != null) {
			mMethod.abort();
		}
	}

}
