/*
 * Holds the include and exclude glob patterns, the partial and resume suffixes and the source base
 * that select remote files, and chains them into one RemoteFileFilter. The constructor turns blank
 * inputs into null, so later checks only need to test for null. The source base is the one mutable
 * part: setSourceBaseDirectory switches it to its directory form, and RemoteLs.filter calls that
 * before asking for the filter.
 */
package solrafen.frameworks.browse;

import solrafen.frameworks.io.filter.CompoundRFFilter;
import solrafen.frameworks.io.filter.ExcludeFilter;
import solrafen.frameworks.io.filter.ExcludedSuffixFilter;
import solrafen.frameworks.io.filter.GlobFileFilter;
import solrafen.frameworks.io.filter.RemoteFileFilter;
import solrafen.frameworks.io.filter.SourceBaseFilter;
import solrafen.frameworks.plugin.InterfaceAudience;

@InterfaceAudience.Private
public class FileSet {

	private final String[] mIncludedPatterns;
	private final String[] mExcludedPatterns;
	private final String mPartialSuffix;
	private final String mResumeSuffix;

	private String mSourceBase;

	private boolean mSourceBaseDirectory;

	public FileSet(String[] pIncludedPatterns, String[] pExcludedPatterns, String pPartialSuffix,
			String pResumeSuffix, String pSourceBase) {
		mIncludedPatterns = nullIfEmpty(pIncludedPatterns);
		mExcludedPatterns = nullIfEmpty(pExcludedPatterns);
		mPartialSuffix = nullIfEmpty(pPartialSuffix);
		mResumeSuffix = nullIfEmpty(pResumeSuffix);
		mSourceBase = nullIfEmpty(pSourceBase);
		// The base is trimmed before this check, so " docs/ " becomes "docs/" and counts as a
		// directory base, while "docs" stays a plain base until setSourceBaseDirectory is called.
		if (mSourceBase != null && mSourceBase.charAt(mSourceBase.length() - 1) == '/') {
			mSourceBaseDirectory = true;
		}
	}

	/**
	 * A non-empty array is kept as given, and its elements are neither trimmed nor checked.
	 */
	private String[] nullIfEmpty(final String[] pValue) {
		if (pValue == null || pValue.length == 0) {
			return null;
		}
		return pValue;
	}

	private String nullIfEmpty(String pValue) {
		if (pValue == null) {
			return null;
		}
		pValue = pValue.trim();
		if (pValue.length() == 0) {
			return null;
		}
		return pValue;
	}

	public String[] getIncludedPatterns() {
		return mIncludedPatterns;
	}

	public String[] getExcludedPatterns() {
		return mExcludedPatterns;
	}

	public String getPartialSuffix() {
		return mPartialSuffix;
	}

	public String getResumeSuffix() {
		return mResumeSuffix;
	}

	public String getSourceBase() {
		return mSourceBase;
	}

	public boolean isSourceBaseDirectory() {
		return mSourceBaseDirectory;
	}

	/**
	 * Marks the base as a directory and appends the separator, so "docs" becomes "docs/".
	 * RemoteLs.filter calls this only when the base is non-null and not yet a directory.
	 */
	public void setSourceBaseDirectory() {
		mSourceBaseDirectory = true;
		mSourceBase = mSourceBase + '/';
	}

	private static boolean isNullFilters(String[] pFilters) {
		return pFilters == null || pFilters.length == 0;
	}

	private static boolean isNullFilter(String pFilter) {
		return pFilter == null || pFilter.length() == 0;
	}

	public RemoteFileFilter createRemoteFileFilter() {
		return createRemoteFileFilter(true);
	}

	/**
	 * Each configured part is chained onto the result so far, in this order: included globs, then
	 * excluded patterns joined with AND, then the partial and resume suffix exclusion (only when
	 * the target is a directory), then the source base. With nothing configured the result stays
	 * null.
	 */
	public RemoteFileFilter createRemoteFileFilter(boolean pTargetIsDirectory) {
		RemoteFileFilter result = null;
		if (!isNullFilters(mIncludedPatterns)) {
			result = new GlobFileFilter(mIncludedPatterns);
		}
		if (!isNullFilters(mExcludedPatterns)) {
			result = CompoundRFFilter.with(result, new ExcludeFilter(mExcludedPatterns),
					CompoundRFFilter.Operator._AND_);
		}
		if (pTargetIsDirectory && (!isNullFilter(mPartialSuffix) || !isNullFilter(mResumeSuffix))) {
			result = CompoundRFFilter.with(result, new ExcludedSuffixFilter(new String[] {
				mPartialSuffix, mResumeSuffix
			}));
		}
		if (!isNullFilter(mSourceBase)) {
			result = CompoundRFFilter.with(result, new SourceBaseFilter(mSourceBase));
		}
		return result;
	}
}
