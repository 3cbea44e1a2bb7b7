/*
 * Routes logging events to per-value sub-appenders chosen by a discriminator, then samples
 * finished per-session files. Values that parse as UUIDs are kept when their hash code falls into
 * the sample, and a newly created sub-appender for them gets its threshold filters set to the
 * sampling level; other new sub-appenders lose the session-id prefix from their pattern. When an
 * event ends a UUID sub-appender's life, its file appender is queued as sampled or unsampled.
 * After each append while started, queued appenders that have stopped are handed to the matching
 * action: nothing, delete or move.
 */
package solrafen.frameworks.util.log;

import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.filter.ThresholdFilter;
import ch.qos.logback.classic.sift.MDCBasedDiscriminator;
import ch.qos.logback.classic.sift.SiftingAppender;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.joran.spi.DefaultClass;
import ch.qos.logback.core.sift.Discriminator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.MDC;

public class AsSiftingAppender extends SiftingAppender {

	public enum ActionType {
		NONE,
		DELETE,
		MOVE
	};

	/**
	 * Text removed from the layout pattern of new sub-appenders whose sessions are not sampled.
	 */
	private static final String PATTERN_SESSION_ID = "@session_id: {%X{sessionid}} ";

	public static class Action {

		public Action() {

		}

		Action(ActionType pType, String pDestination) {

			mType = pType;
			mDestination = pDestination;
		}

		public ActionType getType() {

			return mType;
		}

		/**
		 * Case-insensitive through upper-casing in Locale.US; a null or unknown name leaves the
		 * type unchanged, since the exception from valueOf is swallowed.
		 */
		public void setType(String pType) {

			if (pType == null) {
				return;
			}
			ActionType type = null;
			try {
				type = ActionType.valueOf(pType.toUpperCase(Locale.US));
				setType(type);
			} catch (Exception e) {
			}
		}

		public void setType(ActionType pType) {

			mType = pType;
		}

		public String getDestination() {
			return mDestination;
		}

		public void setDestination(String pDestination) {

			mDestination = pDestination;
		};

		private ActionType mType;
		private String mDestination;
	}

	private static final int DEFAULT_SAMPLING = 16;

	/**
	 * Appenders of finished sessions wait here, sampled or not, until they stop and getFiles
	 * drains them; append and getFiles touch these lists only while holding mLock.
	 */
	private final List<FileAppender<ILoggingEvent>> mNoSampleFiles = new ArrayList<FileAppender<ILoggingEvent>>();
	private final List<FileAppender<ILoggingEvent>> mSampleFiles = new ArrayList<FileAppender<ILoggingEvent>>();
	private final Lock mLock = new ReentrantLock();

	/**
	 * Kept alongside the superclass copy so append can compute the discriminating value itself.
	 */
	private Discriminator<ILoggingEvent> mDiscriminator;
	private boolean mPreserveAll;
	private int mSampling = DEFAULT_SAMPLING;
	private String mSamplingLevel = "TRACE";
	/**
	 * By default sampled session files stay where they are and unsampled ones are deleted.
	 */
	private Action mSampleAction = new Action(ActionType.NONE, null);
	private Action mNonSampleAction = new Action(ActionType.DELETE, null);

	public int getSampling() {

		return mSampling;
	}

	/**
	 * Zero or a negative value switches to keeping every session and leaves mSampling as it was,
	 * so the modulo in preserveLog never divides by zero.
	 */
	public void setSampling(int pSampling) {

		if (pSampling <= 0) {
			mPreserveAll = true;
			return;
		}
		mSampling = pSampling;
	}

	public boolean isPreserveAll() {
		return mPreserveAll;
	}

	public String getSamplingLevel() {

		return mSamplingLevel;
	}

	public void setSamplingLevel(String pSamplingLevel) {

		mSamplingLevel = pSamplingLevel;
	}

	@DefaultClass(value = Action.class)
	public void setSampleAction(Action pSampleAction) {

		mSampleAction = pSampleAction;
	}

	@DefaultClass(value = Action.class)
	public void setNonSampleAction(Action pNonSampleAction) {

		mNonSampleAction = pNonSampleAction;
	}

	@Override
	@DefaultClass(MDCBasedDiscriminator.class)
	public void setDiscriminator(Discriminator<ILoggingEvent> pDiscriminator) {

		mDiscriminator = pDiscriminator;
		super.setDiscriminator(pDiscriminator);
	}

	List<FileAppender<ILoggingEvent>> getFiles(boolean pSamples) {

		List<FileAppender<ILoggingEvent>> list = pSamples ? mSampleFiles
				: mNoSampleFiles;
		List<FileAppender<ILoggingEvent>> result = new ArrayList<FileAppender<ILoggingEvent>>();

		mLock.lock();
		// Walking backwards lets list.remove(i) drop stopped appenders without shifting elements
		// not yet visited; appenders still started stay listed for a later call.
		try {
			// Reverse iteration
			for (int i = list.size() - 1; i >= 0; i--) {
				final FileAppender<ILoggingEvent> onFile = list.get(i);
				if (!onFile.isStarted()) {
					result.add(list.remove(i));
				}
			}
		} finally {
			mLock.unlock();
		}

		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void append(ILoggingEvent pEvent) {

		if (!isStarted()) {
			return;
		}

		// The discriminating value names the sub-appender in appenderTracker and decides whether
		// the event belongs to a session; only values that parse as UUIDs can be sampled.
		String uuid = mDiscriminator.getDiscriminatingValue(pEvent);
		long timestamp = getTimestamp(pEvent);
		boolean isuuid = isSessionUuid(uuid);
		boolean preserveLog = false;

		if (isuuid && preserveLog(uuid)) {
			preserveLog = true;

			// Only a newly created sub-appender is adjusted; the copied filter list still holds
			// the live filter objects, so setting each ThresholdFilter level changes the
			// sub-appender itself.
			Appender<ILoggingEvent> appender = appenderTracker.find(uuid);
			if (appender == null) {

				appender = appenderTracker.getOrCreate(uuid, timestamp);
				if (appender instanceof FileAppender) {
					FileAppender<ILoggingEvent> fapp = (FileAppender<ILoggingEvent>) appender;
					List<Filter<ILoggingEvent>> filters = fapp
							.getCopyOfAttachedFiltersList();
					for (Filter<ILoggingEvent> f : filters) {
						if (f instanceof ThresholdFilter) {
							((ThresholdFilter) f).setLevel(mSamplingLevel);
						}

					}
				}

			}
		} else {
			Appender<ILoggingEvent> appender = appenderTracker.find(uuid);
			if (appender == null) {
				appender = appenderTracker.getOrCreate(uuid, timestamp);
				if (appender instanceof FileAppender) {
					FileAppender<ILoggingEvent> fapp = (FileAppender<ILoggingEvent>) appender;
					// A new sub-appender whose pattern contains PATTERN_SESSION_ID has that text
					// removed and its layout restarted so the changed pattern takes effect; e.g.
					// "@session_id: {%X{sessionid}} %msg" becomes "%msg".
					if (fapp.getEncoder() instanceof PatternLayoutEncoder
							&& ((PatternLayoutEncoder) fapp
									.getEncoder()).getLayout() instanceof PatternLayout) {
						PatternLayout lay = (PatternLayout) ((PatternLayoutEncoder) fapp
								.getEncoder()).getLayout();
						String pattern = lay.getPattern();
						if (pattern.contains(PATTERN_SESSION_ID)) {
							pattern = pattern.replace(PATTERN_SESSION_ID, "");
							lay.setPattern(pattern);
							lay.start();
						}
					}
				}
			}
		}
		super.append(pEvent);

		try {
			if (!eventMarksEndOfLife(pEvent)) {
				return;
			}
			if (isuuid) {
				Appender<ILoggingEvent> appender = appenderTracker
						.getOrCreate(uuid, timestamp);
				if (appender instanceof FileAppender) {
					// The ternary binds after ||, so a session joins the sampled list when the
					// session-error flag in the calling thread's MDC reads "true" or it was
					// sampled above; an unsampled session with an error still goes to
					// mSampleFiles.
					List<FileAppender<ILoggingEvent>> list = Boolean
							.parseBoolean(MDC.get(
									NamedLoggers.MDC_KEY_SESSION_ERROR))
											|| preserveLog ? mSampleFiles
													: mNoSampleFiles;
					mLock.lock();
					try {
						list.add((FileAppender<ILoggingEvent>) appender);
					} finally {
						mLock.unlock();
					}

				}
			}
		} finally {
			// Runs even when the event ends no life, so appenders queued earlier and stopped since
			// then are processed; getFiles removes them from the lists as it hands them over.
			performSampleAction(mSampleAction, getFiles(true));
			performSampleAction(mNonSampleAction, getFiles(false));
		}
	}

	private boolean isSessionUuid(String pValue) {

		try {
			UUID.fromString(pValue);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private boolean preserveLog(String pValue) {

		// Keeps a session when its hash code is a multiple of mSampling: with the default 16, a
		// hash of 48 or -32 is kept and 50 is not, so the same id gets the same choice on every
		// event.
		if (pValue == null) {
			return true;
		}
		// alea hash value
		return mPreserveAll || pValue.hashCode() % mSampling == 0;
	}

	private void performSampleAction(Action pAction,
			List<FileAppender<ILoggingEvent>> pAppenders) {

		// NONE leaves the files in place; MOVE needs the destination folder to exist or be
		// creatable, otherwise it logs an error and handles none of the files.
		if (pAction.getType() == ActionType.NONE) {
			return;
		}
		File destFolder = null;
		if (pAction.getType() == ActionType.MOVE) {
			destFolder = new File(pAction.getDestination());
			if (!destFolder.isDirectory() && !destFolder.mkdirs()) {
				addError("Could not create directory: " + destFolder);
				return;
			}
		}
		for (FileAppender<ILoggingEvent> fapp : pAppenders) {
			File f = new File(fapp.getFile());
			try {
				if (pAction.getType() == ActionType.DELETE) {
					f.delete();
					continue;
				}
				// Moving keeps the file name and places it directly in destFolder; a failed rename
				// is reported and the loop goes on with the next file.
				File dest = new File(destFolder, f.getName());
				if (!f.renameTo(dest)) {
					addError("Could not move file from: "
							+ f.getAbsolutePath() + ", to: "
							+ dest.getAbsolutePath());
				}
			} catch (Exception e) {

			}

		}

	}
}
