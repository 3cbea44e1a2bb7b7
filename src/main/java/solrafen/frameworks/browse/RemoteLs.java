/*
 * Holds the result of listing or stat-ing one remote path: the target file, its children when the
 * target is a directory, how many children filters dropped, and a marker for the next batch.
 * isDirectory, derived from the target, decides how the accessors answer: a directory exposes its
 * children, while a file exposes itself as a one-element array. Filtering returns a new instance,
 * whereas sortByPath and setNextMarker change this one in place.
 */
package solrafen.frameworks.browse;

import solrafen.frameworks.io.RemoteFile;
import solrafen.frameworks.io.filter.RemoteFileFilter;
import solrafen.frameworks.plugin.InterfaceAudience;
import solrafen.frameworks.plugin.InterfaceStability;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

@InterfaceAudience.Public
@InterfaceStability.Evolving
public class RemoteLs implements HasDu {

	private static final RemoteFile[] EMPTY_FILES = new RemoteFile[0];
	private final URI mURI;
	private final RemoteFile mTargetFile;
	private final RemoteFile[] mRemoteFiles;
	private final int mExcludedCount;
	/**
	 * No constructor sets this, so it stays null until setNextMarker is called.
	 */
	private String mNextMarker;

	public RemoteLs(final URI pURI, final RemoteFile pTargetFile,
			final RemoteFile[] pRemoteFiles, final int pExcludedCount) {
		mURI = pURI;
		mTargetFile = pTargetFile;
		mRemoteFiles = pRemoteFiles;
		mExcludedCount = pExcludedCount;
	}

	public RemoteLs(final URI pURI, final RemoteFile pTargetFile,
			final RemoteFile[] pRemoteFiles) {
		this(pURI, pTargetFile, pRemoteFiles, 0);
	}

	public RemoteLs(final URI pURI, final RemoteFile pTargetFile,
			final List<RemoteFile> pRemoteFiles) {
		this(pURI, pTargetFile, pRemoteFiles.toArray(new RemoteFile[pRemoteFiles
				.size()]));
	}

	/**
	 * @return the URI
	 */
	public URI getURI() {
		return mURI;
	}

	/**
	 * Returns false when there is no target, so a listing without a target behaves as an empty
	 * file.
	 */
	public boolean isDirectory() {
		return mTargetFile == null ? false : mTargetFile.getFileInfo()
				.isDirectory();
	}

	/**
	 * @return the targetFile
	 */
	public RemoteFile getTargetFile() {
		return mTargetFile;
	}

	public long getLastModified() {
		return mTargetFile == null ? -1L : mTargetFile.getFileInfo()
				.getLastModified();
	}

	/**
	 * @return the remoteFiles
	 */
	public RemoteFile[] getRemoteFiles() {
		// For a directory, a null child array becomes an empty one. For a file, the target is
		// wrapped in a one-element array, or an empty array is returned when there is no target.
		return isDirectory() ? mRemoteFiles == null ? EMPTY_FILES
				: mRemoteFiles
				: mTargetFile == null ? EMPTY_FILES : new RemoteFile[] {
					mTargetFile
				};
	}

	/**
	 * @return all the files which are lower than the receiver; i.e. if the
	 *         receiver is a file in particular, then return the file itself.
	 */
	public RemoteFile[] getAllFiles() {
		// A directory yields itself first, then its children: a directory with 2 children gives 3
		// entries, and an empty directory gives just itself.
		final RemoteFile[] files = getRemoteFiles();
		// check if the receiver is a leaf.
		if (isDirectory()) {
			// not a leaf
			if (files.length == 0) {
				// ... but contains nothing.
				return new RemoteFile[] {
					mTargetFile
				};
			} else {
				final RemoteFile[] all = new RemoteFile[files.length + 1];
				all[0] = mTargetFile; // first item.
				System.arraycopy(files, 0, all, 1, files.length);
				return all;
			}
		} else {
			return files;
		}
	}

	/**
	 * Dump details.
	 */
	public String getDetails() {
		final StringBuffer result = new StringBuffer(isDirectory() ? "directory"
				: "file").append(" - ");
		if (isDirectory()) {
			result.append(getTargetFile() + ", " + getTargetFile().getFileInfo());
			result.append("\n  children: \n");
			if (mRemoteFiles == null || mRemoteFiles.length == 0) {
				result.append("empty");
			} else {
				int nbDir = 0;
				for (int i = 0; i < mRemoteFiles.length; i++) {
					if (mRemoteFiles[i].getFileInfo().isDirectory()) {
						nbDir++;
					}
					result.append(mRemoteFiles[i] + ", "
							+ mRemoteFiles[i].getFileInfo());
					if (i < mRemoteFiles.length - 1) {
						result.append("\n");
					}
				}
				result.append("\n children: " + mRemoteFiles.length).append(
						" (directories: " + nbDir + ")");
			}
		} else {
			result.append(getTargetFile() + ", " + getTargetFile().getFileInfo());
		}
		return result.toString();
	}

	/**
	 * @see solrafen.frameworks.browse.HasDu#getStatistics()
	 */
	@Override
	public String getStatistics() {
		final StringBuffer result = new StringBuffer(isDirectory() ? "directory"
				: "file").append(" - ");
		if (isDirectory()) {
			if (mRemoteFiles == null || mRemoteFiles.length == 0) {
				result.append("empty");
			} else {
				int nbDir = 0;
				for (int i = 0; i < mRemoteFiles.length; i++) {
					if (mRemoteFiles[i].getFileInfo().isDirectory()) {
						nbDir++;
					}
				}
				result.append("children: " + mRemoteFiles.length).append(
						" (directories: " + nbDir + ")");
			}
		} else if (mTargetFile == null) {
			result.append("empty");
		} else {
			result.append(getTargetFile() + ", " + getTargetFile().getFileInfo());
		}
		return result.toString();
	}

	/**
	 * @see solrafen.frameworks.browse.HasDu#getRemoteDu()
	 */
	@Override
	public RemoteDu getRemoteDu() {
		if (!isDirectory()) {
			// A file's size is the length of its single entry, or 0 when there is no target.
			final long length =
					(getRemoteFiles().length > 0) ? getRemoteFiles()[0].getFileInfo()
							.getLength() : 0;
			return RemoteDu.withFile(length);
		} else {
			int files = 0;
			int dirs = 0;
			long length = 0;
			// Counts the listed directory itself, then only its direct children, without
			// descending into them. For example, files of 5 and 7 bytes plus one subdirectory give
			// size 12, 2 files and 2 directories.
			dirs += (isDirectory()) ? 1 : 0;
			for (final RemoteFile f : getRemoteFiles()) {
				if (f.getFileInfo().isDirectory()) {
					dirs++;
				} else {
					files++;
					length += f.getFileInfo().getLength();
				}
			}
			return RemoteDu.withDirectory(length, files, dirs, getExcludedCount());
		}
	}

	/**
	 * Filters the children; marks the source base as a directory when a child
	 * path matches it with a trailing separator.
	 */
	public RemoteLs filter(FileSet pFilters) {
		if (pFilters == null) {
			return this;
		}
		// A child whose path equals the base plus a separator shows that the base is a directory.
		// The shared FileSet is changed, so later calls with it see "base/" and skip this search.
		if (isDirectory() && mRemoteFiles != null && pFilters != null && pFilters.getSourceBase() != null && !pFilters.isSourceBaseDirectory()) {
			String srcBase = pFilters.getSourceBase() + '/';
			for (RemoteFile rf : mRemoteFiles) {
				if (srcBase.equals(rf.getPath())) {
					pFilters.setSourceBaseDirectory();
					break;
				}
			}

		}
		// Passing isDirectory makes the partial and resume suffix exclusion apply only to
		// directory listings.
		return filter(pFilters.createRemoteFileFilter(isDirectory()));
	}

	public RemoteLs filter(RemoteFileFilter pFilter) {
		if (mRemoteFiles == null || pFilter == null) {
			return this;
		}
		// The excluded count is the drop in length, so 10 children with 7 kept gives 3. The new
		// instance does not carry over the next marker.
		final RemoteFile[] slct = pFilter.filter(mRemoteFiles);
		return new RemoteLs(mURI, mTargetFile, slct, mRemoteFiles.length
				- slct.length);
	}

	public void sortByPath() {
		if (mRemoteFiles != null) {
			// Sorts the stored array in place; this is the same array that was passed to the array
			// constructor.
			Arrays.sort(mRemoteFiles, new RemoteFile.ByPath());
		}
	}

	public int getExcludedCount() {
		return mExcludedCount;
	}

	public String getNextMarker() {
		return mNextMarker;
	}

	public void setNextMarker(String pNextMarker) {
		this.mNextMarker = pNextMarker;
	}
}
