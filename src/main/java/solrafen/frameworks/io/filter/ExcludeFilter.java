/*
 * Rejects entries whose name matches any glob pattern, and everything below a rejected directory.
 * It relies on parents being checked before their children. A rejected directory's path is stored,
 * and a later entry whose direct parent is stored is rejected; if that entry is a directory, it is
 * stored in turn. The set only grows, so one instance carries this state across all calls.
 */
package solrafen.frameworks.io.filter;

import solrafen.frameworks.io.RemoteFile;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Pattern;

public class ExcludeFilter extends AbstractRFFilter {
  /**
   * Holds rejected directory paths: remote paths without trailing slashes, and absolute paths for
   * local files.
   */
  private HashSet<String> mExcludedDirectories = new HashSet<String>();
  private Pattern[] mPatterns;
  
  public ExcludeFilter(String... pFilters) {
    this(false, pFilters);
  }
  
  public ExcludeFilter(boolean pCaseInsensitive, String... pFilters) {
    mPatterns = GlobPattern.createPattern(pCaseInsensitive, pFilters);
  }
  
  @Override
  public boolean accept(RemoteFile pFile) {
    // Without built patterns every entry passes and no directory is recorded.
    if(mPatterns == null) {
      return true;
    }
    
    /*
     * Our direct parent is in the excluded directories set: exclude this entry too,
     * and remember it if it is a directory
     */
    String parent = RemoteFile.parentFromUnixPath(pFile.getPath(true));
    // Example: after /a/tmp is rejected, /a/tmp/x is rejected through its parent, and /a/tmp/x/y
    // through /a/tmp/x, without any pattern being tried.
    if(mExcludedDirectories.contains(parent)) {
      if(pFile.getFileInfo().isDirectory()) {
        mExcludedDirectories.add(RemoteFile.stripTrailingSlashes(pFile.getPath(true)));
      }
      
      return false;
    }
    
    boolean result = accept(pFile.getBaseName(true));
    
    if(!result && pFile.getFileInfo().isDirectory()) {
      mExcludedDirectories.add(RemoteFile.stripTrailingSlashes(pFile.getPath(true)));
    }
    
    return result;
  }
  
  @Override
  public boolean accept(File pFile) {
    if(mPatterns == null) {
      return true;
    }
    
    // The same absolute path serves both the parent lookup and the stored entry, so a child's
    // parent lookup can find it later.
    String absPath = pFile.getAbsolutePath();
    
    /*
     * Our direct parent is in the excluded directories set: exclude this entry too,
     * and remember it if it is a directory
     */
    String parent = RemoteFile.parentFromUnixPath(absPath);
    if(mExcludedDirectories.contains(parent)) {
      if(pFile.isDirectory()) {
        mExcludedDirectories.add(absPath);
      }
      
      return false;
    }
    
    boolean result = accept(pFile.getName());
    
    if(!result && pFile.isDirectory()) {
      mExcludedDirectories.add(absPath);
    }
    
    return result;
  }
  
  /**
   * Only the bare name is matched. The first matching pattern rejects the entry.
   */
  private boolean accept(String pFile) {
    boolean result = true;
    
    for(Pattern p : mPatterns) {
      if(p.matcher(pFile).matches()) {
        result = false;
        break;
      }
    }
    
    return result;
  }
  
  @Override
  public String toString() {
    return getClass().getSimpleName() + "  " + Arrays.toString(mPatterns);
  }
}
