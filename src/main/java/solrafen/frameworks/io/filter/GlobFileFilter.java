/*
 * Accepts entries whose name matches at least one glob pattern. Directories are judged like files,
 * and only the base name is tested.
 */
package solrafen.frameworks.io.filter;

import solrafen.frameworks.io.RemoteFile;

import java.io.File;
import java.util.Arrays;
import java.util.regex.Pattern;

public class GlobFileFilter extends AbstractRFFilter {
  private final Pattern[] mPatterns;

  public GlobFileFilter(String... pFilters) {
    this(false, pFilters);
  }

  public GlobFileFilter(boolean pCaseInsensitive, String... pGlobFilters) {
    mPatterns = GlobPattern.createPattern(pCaseInsensitive, pGlobFilters);
  }

  @Override
  public boolean accept(File pFile) {
    // A null local file is rejected.
    if(pFile != null) {
      return accept(pFile.getName());
    }
    
    return false;
  }
  
  @Override
  public boolean accept(RemoteFile pFile) {
    return accept(pFile.getBaseName(true));
  }
  
  boolean accept(String pFile) {
    // Without built patterns every name is accepted.
    if(mPatterns == null) {
      return true;
    }
    
    for(Pattern p : mPatterns) {
      if(p.matcher(pFile).matches()) {
        return true;
      }
    }

    return false;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "  " + Arrays.toString(mPatterns);
  }
}
