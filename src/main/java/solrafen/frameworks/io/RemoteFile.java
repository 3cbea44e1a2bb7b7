package solrafen.frameworks.io;

import solrafen.frameworks.plugin.InterfaceAudience;
import solrafen.frameworks.plugin.InterfaceStability;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Comparator;

/**
 * Model for a remote URI with a FileInfo object
 *
 */
@InterfaceAudience.Public
@InterfaceStability.Stable
public class RemoteFile {

  /**
   * Character used for linux/mac directory separation.
   */
  public static final char SEPARATOR_CHAR = '/';

  /**
   * String representation of the directory separation character. Should be used as a url path component separator.
   */
  public static final String SEPARATOR = "/";

  /**
   * Prefix used for the asp-trapd-lnk. Also the unique segment that identifies a path as a link.
   */
  public static final String LINK_PREFIX = ".";

  /**
   * Suffix used for the asp-trapd-lnk. Also the unique segment that identities a path as a link.
   */
  public static final String LINK_SUFFIX = ".asp-trapd-lnk";

  private final URI mURI;

  private FileInfo mFileInfo;

  /**
   * Construct a new remote file
   *
   * @param pURI      URI resource.
   */
  public RemoteFile(URI pURI) {
    // FileInfo starts out null here and can be set later through setFileInfo.
    this(pURI, null);
  }

  /**
   * Construct a new remote file
   *
   * @param pURI      URI resource.
   * @param pFileInfo The file metadata information.
   */
  public RemoteFile(URI pURI, FileInfo pFileInfo) {
    if (pURI == null) {
      throw new IllegalArgumentException("Null URI not allowed.");
    }
    // Must be assigned before setFileInfo runs, because setFileInfo reads the path to detect link
    // form.
    mURI = pURI;
    setFileInfo(pFileInfo);
  }

  /**
   * Get the URI resource.
   *
   * @return URI Entry URI.
   */
  public URI getURI() {
    return mURI;
  }

  /**
   * Get the file base name (does not strip links)
   *
   * @return String Entry File base name
   */
  public String getBaseName() {
    return getBaseName(false);
  }

  /**
   * Get the full directory path (does not strip links)
   *
   * @return String Entry directory path
   */
  public String getPath() {
    return getPath(false);
  }

  /**
   * Turns a link path back into the plain path, e.g. "/a/.b.asp-trapd-lnk" becomes "/a/b". Any
   * path not in link form is returned unchanged.
   */
  static String stripLink(String pPath) {
    String result = pPath;
    if (isLinkPath(result)) {
      String parent = parentFromUnixPath(result);
      if (parent == null) {
        parent = "";
      }
      // A root parent already ends in a slash, so "/.b.asp-trapd-lnk" becomes "/b", not "//b".
      if (parent.length() > 0 && !parent.endsWith("/")) {
        parent = parent + "/";
      }
      String name = fileNameFromUnixPath(result);
      // isLinkPath requires the name to be longer than prefix plus suffix, so this substring is
      // never empty.
      result = parent + name.substring(LINK_PREFIX.length(), name.length() - LINK_SUFFIX.length());
    }
    return result;
  }

  /**
   * Get the file base name (strip links if true).
   *
   * @param pStripLnk True to strip link metadata from path components.
   * @return String   Entry File base name
   */
  public String getBaseName(boolean pStripLnk) {
    // Stripping is applied to the whole path before the name is taken from it.
    String result = getPath(pStripLnk);
    return fileNameFromUnixPath(result);
  }

  /**
   * Get the full directory path (strip links if true).
   *
   * @param pStripLnk True to strip link metadata from path components.
   * @return String  Entry directory path
   */
  public String getPath(boolean pStripLnk) {
    String result = mURI.getPath();
    return pStripLnk ? RemoteFile.stripLink(result) : result;
  }

  /**
   * Get the file metadata.
   *
   * @return {@link FileInfo} The file metadata or null
   */
  public FileInfo getFileInfo() {
    return mFileInfo;
  }

  /**
   * Set the file metadata. Can be null if not provided by server implementation.
   *
   * @param pFileInfo {@link FileInfo} The file metadata
   */
  public void setFileInfo(FileInfo pFileInfo) {
    mFileInfo = pFileInfo;
    // Only a FileInfo.Default is flagged, and the flag is set on the object passed in. It is never
    // cleared here.
    if (RemoteFile.isLinkPath(getPath()) && (mFileInfo instanceof FileInfo.Default)) {
      ((FileInfo.Default) mFileInfo).setSymLink(true);
    }
  }

  /**
   * Generate string representation including the log form of the uri.
   */
  @Override
  public String toString() {
    return "[RemoteFile uri: " + RemoteFile.getLogURI(mURI) + "]";
  }

  /**
   * Extract a URI representation for logging that includes the following components:
   * <li>Scheme / Host / Port</li>
   * <li>Raw path</li>
   *
   * @param pURI URI to extract components.
   * @return URI URI reduced to only the 4 components described above.
   * @throws IllegalArgumentException If something goes wrong extracting components or constructing result.
   */
  public static URI getLogURI(URI pURI) {
    // User info, query and fragment are left out, so credentials in the URI do not reach log
    // output.
    try {
      return new URI(
        pURI.getScheme() + "://" + // scheme
          (pURI.getHost() == null ? "" : pURI.getHost()) + // host
          (pURI.getPort() >= 0 ? ":" + pURI.getPort() : "") + // port
          pURI.getRawPath()); // raw path
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException("Invalid URI extracting log uri (path: " + pURI.getPath() + ").");
    }
  }

  /**
   * Extract a URI representation to use as a base for path modification that includes the
   * following components:
   * <li>Scheme / User info / Host / Port</li>
   * <li>Path set to root '/'</li>
   *
   * @param pURI URI to extract components.
   * @return URI URI consisting of the 5 components described above.
   * @throws IllegalArgumentException If something goes wrong extracting components or constructing result.
   */
  public static URI getBaseURI(URI pURI) {
    try {
      // Keeps the raw user info but drops path, query and fragment, with the path set to "/".
      return new URI(
        pURI.getScheme() + "://" + // scheme
          (pURI.getRawUserInfo() == null ? "" : pURI.getRawUserInfo() + "@") + // user info
          (pURI.getHost() == null ? "" : pURI.getHost()) + // host
          (pURI.getPort() >= 0 ? ":" + pURI.getPort() : "") + // port
          '/'); // path set to root
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException("Invalid URI extracting base uri (path: " + pURI.getPath() + ").");
    }
  }

  /**
   * Build a URI using the base uri (user info / host / port) and given path.
   *
   * @param pBaseURI URI containing base components scheme / host / port / user info
   * @param pPath    Path component
   * @return URI URI of base components with path set
   * @throws IllegalArgumentException if something goes wrong constructing the result
   */
  public static URI buildURI(URI pBaseURI, String pPath) throws IllegalArgumentException {

    // pre-format path if necessary
    if (pPath != null && pPath.length() > 0 && pPath.charAt(0) != SEPARATOR_CHAR) {
      pPath = '/' + pPath;
    }

    // format the base path
    String base = stripTrailingSlashes(pBaseURI.getRawPath());
    // A root base would otherwise give a double leading slash when joined with the path.
    if (base.equals("/")) {
      base = "";
    }

    // parse the path to escape characters
    String path = "";
    if (pPath != null && pPath.length() > 0) {
      URI tmp = null;
      // The multi-argument constructor quotes illegal characters, '%' included, so pPath is taken
      // as a decoded path. "a b" gives "a%20b", and a literal "%20" stays literal.
      try {
        tmp = new URI(
          pBaseURI.getScheme(), // scheme
          null, // user info
          pBaseURI.getHost(), // host
          pBaseURI.getPort(), // port
          pPath, // path
          null, null); // query / fragment
      } catch (URISyntaxException e) {
        throw new IllegalArgumentException("Invalid URI construct with uri path [" + pPath + "]");
      }
      path = tmp.getRawPath();
    }

    // format the new path
    if (path.length() == 0 || path.charAt(0) != '/') {
      path = '/' + path;
    }
    // The http scheme only makes a parsable string with an empty authority. For example, base path
    // "/root/" and pPath "dir/a b" parse to path "/root/dir/a b", which replacePath re-encodes on
    // the original base. The base query and fragment are dropped.
    URI tmp = URI.create("http://" + base + path);
    return replacePath(pBaseURI, tmp.getPath(), false, false);
  }

  /**
   * Replace URI path with the given path.
   *
   * @param pURI      Original URI with path to replace.
   * @param pPath     The path to replace.
   * @param pQuery    True to keep the raw query string of the original URI.
   * @param pFragment True to keep the raw fragment of the original URI.
   * @return URI The URI with the path component replaced.
   * @throws IllegalArgumentException If something goes wrong parsing.
   */
  public static URI replacePath(URI pURI, String pPath, boolean pQuery, boolean pFragment) throws IllegalArgumentException {
    try {

      // parse the path to escape characters
      String path = "";
      if (pPath != null && pPath.length() > 0) {
        URI tmp = new URI(
          pURI.getScheme(), // scheme
          null, // user info
          pURI.getHost(), // host
          pURI.getPort(), // port
          pPath, // path
          null, null); // query / fragment
        path = tmp.getRawPath();
      }
      // format the new path
      if (path.length() == 0 || path.charAt(0) != '/') {
        // A null or empty path becomes the root "/".
        path = '/' + path;
      }
      StringBuilder sb = new StringBuilder(pURI.getScheme() + "://") // scheme
        .append(pURI.getRawUserInfo() == null ? "" : pURI.getRawUserInfo() + "@") // user info
        .append(pURI.getHost() == null ? "" : pURI.getHost()) // host
        .append(pURI.getPort() >= 0 ? ":" + pURI.getPort() : "") // port
        .append(path); // path
      if (pQuery && pURI.getRawQuery() != null) { // query string
        sb.append('?').append(pURI.getRawQuery());
      }
      if (pFragment && pURI.getRawFragment() != null) { // fragment string
        sb.append('#').append(pURI.getRawFragment());
      }
      // Reparsing turns a bad scheme or host into URISyntaxException, which is rethrown as
      // IllegalArgumentException.
      return new URI(sb.toString());
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException("Invalid URI construct with original path [" + pURI.getPath() + "] and new path [" + pPath + "]");
    }
  }

  /**
   * Convert the path component of the input URI into a link path (hidden part and link metadata):
   * <li>Place the link metadata on the base file name</li>
   * <li>Prepend the parent path</li>
   *
   * @param pPath The path component
   * @return String The link path.
   * @throws IllegalArgumentException If the path is null or something goes wrong parsing.
   */
  public static String buildLinkPath(String pPath) {

    // "/a/b" gives "/a/.b.asp-trapd-lnk" and "b" gives ".b.asp-trapd-lnk". A trailing slash is
    // dropped. A path already in link form is wrapped a second time.
    String name = fileNameFromUnixPath(pPath);
    if (name == null) {
      throw new IllegalArgumentException("Null path in URI not allowed.");
    }
    String parent = parentFromUnixPath(pPath);
    if (parent == null && pPath.startsWith("/")) {
      parent = "";
    }

    if (parent != null && !parent.endsWith("/")) {
      parent = parent + "/";
    }
    // The root "/" and an empty path have no name to mark and are returned unchanged.
    if (name.isEmpty() || name.equals("/")) { // if parent dir and empty name
      return pPath;
    }
    name = LINK_PREFIX + name + LINK_SUFFIX; // link prefix / suffix
    return (parent == null ? "" : parent) + name;
  }

  /**
   * Convert the path component of the input URI into a link path (hidden part and link metadata):
   * <li>Use base URI components for internal URI</li>
   * <li>Modify the path component to a link.
   * <li>Place the link metadata on the base file name</li>
   * <li>Prepend the parent path</li>
   *
   * @param pUri The original URI
   * @return URI The link URI
   * @throws IllegalArgumentException If URI has a missing path or something goes wrong parsing.
   */
  public static URI buildLinkUri(URI pUri) {
    URI result = getBaseURI(pUri);
    return buildURI(result, buildLinkPath(pUri.getPath()));
  }

  /**
   * Check if the path component is in link form.
   *
   * @param pPath Path to check
   * @return True if path part of URI is in link form.
   */
  public static boolean isLinkPath(String pPath) {
    String name = fileNameFromUnixPath(pPath);
    if (name == null) {
      return false; // null path not allowed
    }
    // At least one character must sit between prefix and suffix. ".b.asp-trapd-lnk" (16 chars)
    // qualifies, "..asp-trapd-lnk" (15) does not.
    return name.length() > LINK_PREFIX.length() + LINK_SUFFIX.length() &&
      name.startsWith(LINK_PREFIX) && name.endsWith(LINK_SUFFIX);
  }

  /**
   * Check if a URI is in link form.
   *
   * @param pUri URI to check
   * @return True if the URI is in link form.
   */
  public static boolean isLinkUri(URI pUri) {
    if (pUri == null) {
      return false; // null URI not allowed
    }
    return isLinkPath(pUri.getPath());
  }

  /**
   * Generate regular file from scheme / user info / host / port / and path component.
   *
   * @param pBaseURI      The URI that has base components set
   * @param pPath         The path to set on the base URI
   * @param pPermissions  The file permissions.
   * @param pLastModified Modification time.
   * @param pLength       The length.
   * @return {@link RemoteFile} RemoteFile with the extracted path from URI and FileInfo as given.
   */
  public static RemoteFile asRegularFile(URI pBaseURI, String pPath, int pPermissions, long pLastModified, long pLength) {
    return new RemoteFile(buildURI(pBaseURI, pPath), FileInfo.Default.asFile(pPermissions, pLastModified, pLength));
  }

  /**
   * Generate directory from scheme / user info / host / port / and path component.
   *
   * @param pBaseURI      The URI that has base components set
   * @param pPath         The path to set on the base URI
   * @param pPermissions  The file permissions.
   * @param pLastModified Modification time.
   * @return {@link RemoteFile} RemoteFile with the extracted path and FileInfo as given.
   */
  public static RemoteFile asDirectory(URI pBaseURI, String pPath, int pPermissions, long pLastModified) {
    return new RemoteFile(buildURI(pBaseURI, pPath), FileInfo.Default.asDirectory(pPermissions, pLastModified));
  }

  /**
   * Remove all trailing slashes from input string
   *
   * @param pPath String path to remove trailing slashes from
   * @return String The given path without trailing slashes
   */
  public static String stripTrailingSlashes(String pPath) {
    if (pPath == null) {
      return null;
    }
    int end = pPath.length() - 1;
    while (end > 0
      && (pPath.charAt(end) == '/' || pPath.charAt(end) == '\\')
      && !(pPath.charAt(end - 1) == ':' && end <= 2)) {
      end--;
    }
    return pPath.substring(0, end + 1);
  }

  /**
   * Gather file name component from unix(/) and windows paths. Since this is gathering
   * the name component the input must be unix-style (already converted from
   * windows if necessary). Strips trailing slashes.
   *
   * @param pPath String path to extract from
   * @return String File name component
   */
  public static String fileNameFromUnixPath(String pPath) {

    if (pPath == null) {
      return null; // null so result can be null
    }

    pPath = RemoteFile.stripTrailingSlashes(pPath);
    // A UNC share root such as "//server/share" splits into 4 parts and is returned whole as its
    // own name. "//server/share/f" gives "f".
    if (pPath.startsWith("//")) { // windows UNC path
      if (pPath.split("/").length < 5) { // known rare case of only root (more than one root is invalid)
        return pPath;
      }
    } else if (pPath.equals("/")) { // received unix root
      return "/"; // return static root path for info
    }
    // Only '/' counts as a separator here, so backslashes must already be converted.
    int lastSlashIndex = pPath.lastIndexOf('/');
    // A drive root such as "C:/" is returned whole.
    if (lastSlashIndex == -1 || // no slash or (slash at 2 with only one in string and with drive:)
      (lastSlashIndex == 2 && lastSlashIndex == pPath.length() - 1 && pPath.charAt(1) == ':')) {
      return pPath;
    }
    return pPath.substring(lastSlashIndex + 1);
  }

  /**
   * Convert input windows path to unix style path. Strips trailing slashes.
   *
   * @param pPath String path to convert
   * @return String The converted unix style path
   */
  public static String toUnixPath(String pPath) {

    if (pPath == null) {
      return null;
    }
    String result = RemoteFile.stripTrailingSlashes(pPath).replace('\\', '/');
    if (result.startsWith("//")) { // windows UNC
      // Collapsing runs leaves a single leading slash, so one is added back: "\\server\share"
      // becomes "//server/share".
      result = "/" + result.replaceAll("/+", "/"); // replace multiple separators
    } else {
      result = result.replaceAll("/+", "/"); // replace multiple separators
    }
    // A bare drive such as "C:" gets a slash so it reads as a drive root.
    if (result.length() == 2 && result.charAt(1) == ':') { // windows root
      result += '/';
    }
    return result;
  }

  /**
   * Get the unix style parent component of the given path. Full path will be converted to unix
   * style. Additionally any special path components like '.' and '..' are not resolved.
   *
   * @param pPath String path to extract parent from
   * @return String The parent path
   */
  public static String parentFromUnixPath(String pPath) {

    pPath = RemoteFile.toUnixPath(pPath);
    if (pPath == null) {
      return null;
    }
    pPath = RemoteFile.stripTrailingSlashes(pPath);
    int lastSlashIndex = pPath.lastIndexOf("/");
    // A bare name, a drive root and the unix root have no parent. "/a" has parent "/".
    if (lastSlashIndex == -1 || // no slash or (slash at 2 with one in string and [windows device:\])
      (lastSlashIndex == 2 && lastSlashIndex == pPath.length() - 1 && pPath.charAt(1) == ':')) {
      return null;
    }
    if (lastSlashIndex == 0) { // root
      if (pPath.length() == 1) {
        return null;
      }
      return "/";
    }
    // A UNC share root has no parent. "//server/share/x" splits into 5 parts and yields
    // "//server/share".
    if (pPath.startsWith("//") && pPath.split("/").length < 5) { // windows UNC
      return null;
    }
    // Reconverting keeps the UNC double slash and re-adds the slash to a bare drive, e.g. "C:/x"
    // gives "C:/".
    return RemoteFile.toUnixPath(pPath.substring(0, lastSlashIndex));
  }

  /**
   * Comparator of RemoteFiles by base name (links not stripped).
   */
  public static class ByName implements Comparator<RemoteFile> {

    /**
     * Compare remote file base names.
     * <li>Comparison uses string compareTo method</li>
     *
     * @param o1 RemoteFile One of the objects
     * @param o2 RemoteFile The other object
     * @return int The comparison value
     */
    @Override
    public int compare(RemoteFile o1, RemoteFile o2) {
      // Link names are compared as they stand, so ".b.asp-trapd-lnk" sorts apart from "b".
      return o1.getBaseName().compareTo(o2.getBaseName());
    }
  }

  /**
   * Comparator of RemoteFiles by path (links not stripped).
   */
  public static class ByPath implements Comparator<RemoteFile> {

    /**
     * Compare remote file paths.
     * <li>Comparison uses string compareTo method</li>
     *
     * @param o1 RemoteFile One of the objects
     * @param o2 RemoteFile The other object
     * @return int The comparison value
     */
    @Override
    public int compare(RemoteFile o1, RemoteFile o2) {
      return o1.getPath().compareTo(o2.getPath());
    }
  }
}
