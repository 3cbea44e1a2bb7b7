/*
 * Adds RemoteFile and array filtering to FileFilter, so one filter can judge both local files and
 * remote entries.
 */
package solrafen.frameworks.io.filter;

import solrafen.frameworks.io.RemoteFile;
import solrafen.frameworks.plugin.InterfaceAudience;
import solrafen.frameworks.plugin.InterfaceStability;

import java.io.FileFilter;

@InterfaceAudience.Public
@InterfaceStability.Stable
public interface RemoteFileFilter extends FileFilter {
  public RemoteFile[] filter(RemoteFile[] pFiles);
  
  public boolean accept(RemoteFile pFile);
}
