/*
 * Holds immutable disk usage totals: byte size, file count, directory count and the number of
 * entries that filters left out. Instances are built by the factories for a single file or for a
 * directory. The class is its own HasDu, so getRemoteDu returns this instance and getStatistics
 * returns toString.
 */
package solrafen.frameworks.browse;

import solrafen.frameworks.plugin.InterfaceAudience;
import solrafen.frameworks.plugin.InterfaceStability;

@InterfaceAudience.Public
@InterfaceStability.Stable
public class RemoteDu implements HasDu {

	private final long mSize;
	private final long mFileCount;
	private final long mDirectoryCount;
	private final int mExcludedCount;

	/**
	 * Package-private constructor with all four totals at zero.
	 */
	RemoteDu() {
		this(0, 0, 0, 0);
	}

	private RemoteDu(final long pSize, final long pFileCount,
			final long pDirectoryCount, final int pExcludedCount) {
		mSize = pSize;
		mFileCount = pFileCount;
		mDirectoryCount = pDirectoryCount;
		mExcludedCount = pExcludedCount;
	}

	public long getSize() {
		return mSize;
	}

	public long getFileCount() {
		return mFileCount;
	}

	public long getDirectoryCount() {
		return mDirectoryCount;
	}

	public int getExcludedCount() {
		return mExcludedCount;
	}

	@Override
	public RemoteDu getRemoteDu() {
		return this;
	}

	@Override
	public String getStatistics() {
		return toString();
	}

	@Override
	public String toString() {
		// The excluded part appears only when the count is positive. For example, size 10, files
		// 2, directories 1, excluded 3 gives "remoteDu - size [10] files [2] directories [1]
		// excluded [3] ", and with excluded 0 the text ends at "[1] ".
		final String excluded = mExcludedCount > 0 ? "] excluded ["
				+ mExcludedCount : "";
		return "remoteDu - size [" + mSize + "] files [" + mFileCount
				+ "] directories [" + mDirectoryCount + excluded + "] ";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (mDirectoryCount ^ (mDirectoryCount >>> 32));
		result = prime * result + mExcludedCount;
		result = prime * result + (int) (mFileCount ^ (mFileCount >>> 32));
		result = prime * result + (int) (mSize ^ (mSize >>> 32));
		return result;
	}

	/**
	 * Two instances are equal only when they are of the exact same class and all four counts
	 * match. This agrees with hashCode, which folds the high and low halves of each long together.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final RemoteDu other = (RemoteDu) obj;
		if (mDirectoryCount != other.mDirectoryCount) {
			return false;
		}
		if (mExcludedCount != other.mExcludedCount) {
			return false;
		}
		if (mFileCount != other.mFileCount) {
			return false;
		}
		if (mSize != other.mSize) {
			return false;
		}
		return true;
	}

	/**
	 * A single file: the given size, one file, no directories and nothing excluded.
	 */
	public static RemoteDu withFile(final long pSize) {
		return new RemoteDu(pSize, 1, 0, 0);
	}

	public static RemoteDu withDirectory(final long pBytes,
			final long pFileCount, long pDirectoryCount, final int pExcludedCount) {
		return new RemoteDu(pBytes, pFileCount, pDirectoryCount, pExcludedCount);
	}

}
