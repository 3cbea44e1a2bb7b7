package solrafen.frameworks.browse;

import solrafen.frameworks.io.StatTimes;
import solrafen.frameworks.io.buffer.DataBuffer;
import solrafen.frameworks.plugin.InterfaceAudience;
import solrafen.frameworks.plugin.InterfaceStability;

import java.net.URI;
import java.util.Map;

/**
 * Object encapsulating the actual connection to the remote server.<br>
 * All callers need to call {@link #destroy()} to release all associated
 * resources.
 * <p>
 * <b>WARNING</b>: Separator in URI and remote files/paths is a
 * <b>UNIX/LINUX</b> separator, i.e. slash '/'.
 */
@InterfaceAudience.Public
@InterfaceStability.Stable
public interface BrowseSession {

	/**
	 * Slash separator character to use in path/URI, for Windows, Unix and Linux.<br>
	 */
	static public final char SEPARATOR_CHAR = '/';

	/**
	 * Slash separator character to use in path/URI, for Windows, Unix and Linux.<br>
	 */
	static public final String SEPARATOR = "/";

	/**
	 * Release all associated resources.
	 */
	public void destroy();

	/**
	 * @return Whether or not this storage type supports symlinks.
	 */
	boolean isSymlinkSupported();

	/**
	 * Move files from N sources to a destination.<br>
	 * URI are Linux style URI, e.g. starts with / and separator is a slash
	 * (/).
	 */
	public void remoteMv(URI[] pSrc, URI pDst) throws BrowseException;

	/**
	 * Copy files from N sources to a destination.<br>
	 * URI are Linux style URI, e.g. starts with / and separator is a slash
	 * (/).
	 */
	public void remoteCp(URI[] pSrc, URI pDst) throws BrowseException;

	/**
	 * Returns remote information.
	 * 
	 * @return free format string
	 */
	public String remoteInfo(URI uri) throws BrowseException;

	/**
	 * Returns remote file or directory information.
	 */
	public RemoteLs remoteLs(URI pURI, FileSet pFiltersFileSet) throws BrowseException;

	/**
	 * Returns remote file or directory information following a marker if
	 * any.<br>
	 * Note there is no guarantee that storage supports this call.
	 */
	public RemoteLs remoteLsBatch(URI pURI, String pMarker, boolean pRecursive, boolean phidden)
			throws BrowseException;

	/**
	 * Disk Usage.
	 */
	public HasDu remoteDu(URI pURI, FileSet pFiltersFileSet) throws BrowseException;

	/**
	 * Returns remote file or directory status.
	 */
	public RemoteLs remoteStat(URI pURI, boolean pFollowSymlinks) throws BrowseException;

	/**
	 * Creates a remote directory.
	 */
	public boolean remoteMkdir(URI pURI, boolean pForce, StatTimes pTimes) throws BrowseException;

	/**
	 * Removes a remote directory, either empty or recursively.
	 */
	public void remoteRm(URI pURI, boolean pRecursive) throws BrowseException;

	/**
	 * Disk free.
	 */
	public String remoteDf(URI pURI) throws BrowseException;

	/**
	 * MD5 Sum.
	 */
	public String remoteMd5sum(URI pURI) throws BrowseException;

	/**
	 * Reads a block of remote file. Either an error occurred and exception is
	 * thrown, or buffer is non null but data are unavailable yet, or buffer is
	 * non null and contains data, or buffer is null meaning EOF.
	 */
	public DataBuffer remoteRead(URI pURI, DataBuffer pBuffer, long pOffset, int pNbOfBlocks)
			throws BrowseException;

	/**
	 * Creates a remote file.
	 */
	public void remoteCreate(URI uri, DataBuffer buffer, StatTimes times, Map<String, Object> attributes)
			throws BrowseException;
}
