/*
 * Keeps paths that match the source base followed by a glob '*', and also directories that lead
 * down to that base, so a walk from the root can reach it. With a null or empty base every entry
 * is accepted. For case-insensitive matching the base is stored in lowercase, and candidate paths
 * are lowercased for the prefix test.
 */
package solrafen.frameworks.io.filter;

import solrafen.frameworks.io.RemoteFile;

import java.io.File;
import java.util.Locale;
import java.util.regex.Pattern;

public class SourceBaseFilter extends AbstractRFFilter {
  private final Pattern mPattern;
  private final String mSourceBase;
  private final boolean mCaseInsensitive;
  
  public SourceBaseFilter(String pSourceBase) {
    this(false, pSourceBase);
  }
  
  public SourceBaseFilter(boolean pCaseInsensitive, String pSourceBase) {
    mCaseInsensitive = pCaseInsensitive;
    
    if(pSourceBase == null || pSourceBase.length() == 0) {
      mSourceBase = null;
      mPattern = null;
    } else {
      mSourceBase = pCaseInsensitive ? pSourceBase.toLowerCase(Locale.US) : pSourceBase;
      mPattern = GlobPattern.createPattern(pCaseInsensitive, mSourceBase + '*');
    }
    
  }
  
  @Override
  public boolean accept(RemoteFile pFile) {
    if(mSourceBase == null) {
      return true;
    }
    
    // Trailing slashes are stripped, so "/data/" is compared as "/data".
    return accept(RemoteFile.stripTrailingSlashes(pFile.getPath(true)), pFile.getFileInfo().isDirectory());  
  }
  
  @Override
  public boolean accept(File pFile) {
    if(mSourceBase == null) {
      return true;
    }
    
    return accept(pFile.getAbsolutePath(), pFile.isDirectory()); 
  }
  
  boolean accept(String pPath, boolean pIsDirectory) {
    // Directories leading down to the source base are accepted
    if(pIsDirectory && pPath.length() < mSourceBase.length() && 
      mSourceBase.startsWith(mCaseInsensitive ? pPath.toLowerCase(Locale.US) : pPath)) {
      // Example with base "/data/src": directory "/data" is a shorter prefix and the base has '/'
      // at index 5, so it is accepted. "/da" is also a prefix, but the next character is 't', so
      // the pattern decides it.
      if(mSourceBase.charAt(pPath.length()) == '/') {
        return true;
      }
    }
    
    // Files, and directories that fail the test above, are decided by the prefix glob alone.
    return mPattern.matcher(pPath).matches();
  }
  
  @Override
  public String toString() {
    return getClass().getSimpleName() + "  " + mPattern;
  }
}
