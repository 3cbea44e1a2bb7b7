/*
 * Keeps a process-wide count that callers raise with increment and lower with decrement. The
 * poller tracks an average of that count, and a separate atomic counter records the peak seen
 * since the last read.
 */
package solrafen.frameworks.httpclient;

import solrafen.frameworks.stats.AverageCountPoller;
import solrafen.frameworks.util.clock.Clock;

import java.util.concurrent.atomic.AtomicLong;

public class HttpGlobalStatistics {
	
	private static final AverageCountPoller GLOBAL_REQUEST_COUNT = new AverageCountPoller((Clock) null);
	static {
		// initial poll when the class is loaded
		GLOBAL_REQUEST_COUNT.getAverageCount();
	} 
	
	private static final AtomicLong MAX_REQUEST_COUNT = new AtomicLong();
	
	public static class HttpConnStats {
		private final double mAverageCount;
		private final long mMaxCount;
		
		public HttpConnStats(double pAverageCount, long pMaxCount) {
			mMaxCount = pMaxCount;
			mAverageCount = pAverageCount;
		}
		
		public double getAverageCount() { 
			return mAverageCount;
		}
		
		public long getMaxCount() {
			return mMaxCount;
		}
		
	}
	
	/**
	 * getAndSet(0) resets the peak on each read, so every call reports the maximum since the
	 * previous call.
	 */
	public static HttpConnStats getGlobalRequestCount() {
		return new HttpConnStats(GLOBAL_REQUEST_COUNT.getAverageCount(), MAX_REQUEST_COUNT.getAndSet(0));
	}
	
	
	public static void decrement() {
		GLOBAL_REQUEST_COUNT.decrement();
	}
	
	/**
	 * The peak is raised only when the new count exceeds it, through a single compareAndSet
	 * against the value just read.
	 */
	public static void increment() {
		long current = GLOBAL_REQUEST_COUNT.increment();
		long max = MAX_REQUEST_COUNT.get();
		if(current > max) {
			MAX_REQUEST_COUNT.compareAndSet(max, current);
		}
	}

}
