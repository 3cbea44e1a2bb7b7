/*
 * Gives remote file filters their array form of filtering. Subclasses decide each file through
 * accept, and filter returns a new array of the accepted files in their original order.
 */
package solrafen.frameworks.io.filter;

import solrafen.frameworks.io.RemoteFile;

import java.io.File;
import java.util.ArrayList;

public abstract class AbstractRFFilter implements RemoteFileFilter { 
  @Override
  public RemoteFile[] filter(RemoteFile[] pFiles) {
    if(pFiles == null) {
      // A null array comes back as null. An empty array gives a new empty array.
      return pFiles;
    }
    
    ArrayList<RemoteFile> result = new ArrayList<RemoteFile>(pFiles.length);
    
    for(RemoteFile f : pFiles) {
      if(accept(f)) {
        result.add(f);
      }
    }
    
    return result.toArray(new RemoteFile[result.size()]);
  }

  @Override
  public abstract boolean accept(RemoteFile pFile);
  
  @Override
  public abstract boolean accept(File pFile);
}
