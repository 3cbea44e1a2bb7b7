/*
 * Builds a class-path string from the jar files directly inside one folder. It returns null with a
 * warning when the folder is unset, is not a directory, or holds no jars.
 */
package solrafen.frameworks.util.classloader;

import java.io.File;
import java.io.FileFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClassLoaderHelper {
  private static final Logger sLog = LoggerFactory.getLogger(ClassLoaderHelper.class);

  public static String classPathfromFolder(final String pLibName, final String pLibFolder) {
    if (pLibFolder == null || pLibFolder.isEmpty()) {
      sLog.warn("No class-path: no folder defined for [" + pLibName + "] libraries");
      return null;
    }
    if (sLog.isDebugEnabled()) {
      sLog.debug("Folder for [" + pLibName +  "] libraries: [" + pLibFolder + "]");
    }
    File dir = new File(pLibFolder);
    if (!dir.isDirectory()) {
      sLog.warn("The file [" + pLibFolder + "] for [" + pLibName +  "] libraries is not a directory.");
      return null;
    }

    // Only the folder's direct entries whose names end in .jar are kept, so subfolders are not
    // searched. listFiles returns null if the folder cannot be read.
    File files[] = dir.listFiles(new FileFilter() {
      @Override
      public boolean accept(File pathname) {
        return pathname.getName().endsWith(".jar");
      }
    });
    if (files == null || files.length == 0) {
      sLog.warn("No jar found in [" + pLibFolder + "] for [" + pLibName + "].");
      return null;
    }
    // Joins absolute paths with the platform path separator and puts none after the last. For
    // a.jar and b.jar in /lib on a Unix-like system this gives /lib/a.jar:/lib/b.jar, in the order
    // listFiles returned them.
    StringBuilder sb = new StringBuilder();
    for(int i = 0; i < files.length; i++) {
      sb.append(files[i].getAbsolutePath());
      if (i < (files.length-1)) {
        sb.append(File.pathSeparator);
      }
    }
    return sb.toString();
  }
}
