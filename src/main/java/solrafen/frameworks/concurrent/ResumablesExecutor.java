/*
 * Wraps a ScheduledThreadPoolExecutor so each task runs inside an Attempt. A first Attempt calls
 * run(), and later ones call runResume() on the ResumableRunnable named by the exception. An
 * Attempt reschedules a fresh Attempt after each ResumableException whose resumable still asks to
 * resume.
 */
package solrafen.frameworks.concurrent;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs submitted tasks; a task that throws a {@link ResumableException} whose resumable needs a
 * run-resume gets its runResume() run again after the resumable's delay, for as long as it keeps
 * asking. Idle threads end, so the executor holds the JVM only while work is pending.
 */
public class ResumablesExecutor {

	private static final Logger sLog = LoggerFactory.getLogger(ResumablesExecutor.class);

	private final ScheduledThreadPoolExecutor mExecutor;

	public ResumablesExecutor(final int pThreads, final ThreadFactory pThreadFactory) {
		mExecutor = new ScheduledThreadPoolExecutor(pThreads, pThreadFactory);
		mExecutor.setKeepAliveTime(200, TimeUnit.MILLISECONDS);
		mExecutor.allowCoreThreadTimeOut(true);
	}

	public void submit(final Runnable pTask) {
		// The first attempt is not a resume, so it calls the task's plain run().
		mExecutor.execute(new Attempt(pTask, false));
	}

	public void shutdownNow() {
		mExecutor.shutdownNow();
	}

	private class Attempt implements Runnable {
		private final Runnable mTask;
		private final boolean mResume;

		Attempt(final Runnable pTask, final boolean pResume) {
			mTask = pTask;
			mResume = pResume;
		}

		@Override
		public void run() {
			try {
				if (mResume) {
					((ResumableRunnable) mTask).runResume();
				} else {
					mTask.run();
				}
			} catch (final ResumableException e) {
				// The resumable to retry comes from the exception, not from mTask; only
				// ResumableException is caught, and any other exception leaves run() without a
				// retry.
				final ResumableRunnable resumable = e.getResumable();
				if (!resumable.needRunResume()) {
					sLog.warn("Resumable [" + resumable + "] stopped: " + e);
					return;
				}
				final long delay = resumable.getRunResumeDelay(TimeUnit.MILLISECONDS);
				if (sLog.isDebugEnabled()) {
					sLog.debug("Resuming [" + resumable + "] in [" + delay + "] ms: " + e);
				}
				// Each retry is a new Attempt, so the chain goes on for as long as each run throws
				// again and still needs a resume.
				mExecutor.schedule(new Attempt(resumable, true), delay, TimeUnit.MILLISECONDS);
			}
		}
	}
}
