/*
 * Rejects files whose name ends with any given suffix, while directories always pass. The
 * constructor drops null and empty suffixes and lowercases the rest when matching is
 * case-insensitive. mFilters stays null when no suffixes are given, and then every entry is
 * accepted.
 */
package solrafen.frameworks.io.filter;

import solrafen.frameworks.io.RemoteFile;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

public class ExcludedSuffixFilter extends AbstractRFFilter {
  private final String[] mFilters;
  private final boolean mCaseInsensitive;
  
  public ExcludedSuffixFilter(String... pFilters) {
    this(false, pFilters);
  }

  public ExcludedSuffixFilter(boolean pCaseInsensitive, String... pFilters) {
    String[] filters = null;
    
    if(pFilters != null && pFilters.length > 0) {
      filters = new String[pFilters.length];
      
      int count = 0;
      
      for(int i = 0; i < filters.length; i++) {
        if(pFilters[i] != null && pFilters[i].length() > 0) {
          if(pCaseInsensitive) {
            filters[count++] = pFilters[i].toLowerCase(Locale.US);
          } else { 
            filters[count++] = pFilters[i];
          }
        }
      }
      
      // Example: {"log", null, ""} gives a count of 1 and is trimmed to {"log"}. If every suffix
      // is dropped, the array is empty rather than null, and the loop accepts every file.
      if(count < filters.length) {
        String[] tmp = new String[count];
        System.arraycopy(filters, 0, tmp, 0, count);
        filters = tmp;
      }
    }
    
    mFilters = filters;
    mCaseInsensitive = pCaseInsensitive;
  }

  @Override
  public boolean accept(RemoteFile pFile) {
    if(mFilters == null) {
      return true;
    }
    
    if(pFile.getFileInfo().isDirectory()) {
      return true;
    }
    
    return accept(pFile.getBaseName(true));
  }
  
  @Override
  public boolean accept(File pFile) {
    if(mFilters == null) {
      return true;
    }
    
    if(pFile.isDirectory()) {
      return true;
    }
    
    return accept(pFile.getName());
  }
  
  boolean accept(String pPath) {
    if(mCaseInsensitive) {
      // The name is lowercased in the US locale to match the stored suffixes, so "A.LOG" is
      // rejected by ".log".
      pPath = pPath.toLowerCase(Locale.US);
    }
    
    for(String p : mFilters) {
      // A plain endsWith on the whole name: the suffix "log" without a dot also rejects "backlog".
      if(pPath.endsWith(p)) {
        return false;
      }
    }
    
    return true;
  }
  
  @Override
  public String toString() {
    return getClass().getSimpleName() + "  " + Arrays.toString(mFilters);
  }
  
}
