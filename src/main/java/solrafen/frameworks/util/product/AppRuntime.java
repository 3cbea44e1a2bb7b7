package solrafen.frameworks.util.product;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Provide access to the application runtime.
 */
public class AppRuntime {
  public static final String SOLRAFEN_HOME_PROP = "solrafen.home";

  public static final String SOLRAFEN_HOME_ENV_PROP = "SOLRAFEN_HOME";

  /**
   * A concurrent map is used because findAppFolder runs unsynchronized. Two callers may resolve
   * the same path at once and store equal values.
   */
  private final Map<String, File> mApplicationPaths = new ConcurrentHashMap<String, File>();
  private static AppRuntime sAppRuntime;

  private AppRuntime() {
    // Empty
  }

  private File getAppFolder(String pPath) {
    return mApplicationPaths.get(pPath);
  }

  private File setAppFolder(String pPath, File pFolder) {
    mApplicationPaths.put(pPath, pFolder);
    return pFolder;
  }

  /*
   * Access the unique instance of this runtime.
   */
  private static synchronized AppRuntime getAppRuntime() {
    if (sAppRuntime == null) {
      sAppRuntime = new AppRuntime();
    }
    return sAppRuntime;
  }

  private static File findFirstOnClasspath(String[] pFolders) throws Exception {
    if ((pFolders == null) || (pFolders.length == 0)) {
      throw new IllegalArgumentException("Need at least one folder name, not: "
              + ((pFolders == null) ? "null" : "empty"));
    }
    Enumeration<URL> en = ClassLoader.getSystemResources("");
    while (en.hasMoreElements()) {
      File dir = null;
      try {
        dir = new File(en.nextElement().toURI());
      } catch (URISyntaxException ex) {
        throw new IOException(ex.getLocalizedMessage());
      }
      for (String folder : pFolders) {
        if (dir.getName().equals(folder)) {
          return dir;
        }
      }
    }
    return null;
  }

  /**
   * Find an application folder using its path, as given or relative to SOLRAFEN_HOME.
   *
   * @param pPath Relative application folder path.
   * @return The discovered directory, a file that doesn't exist when not found under SOLRAFEN_HOME, or null.
   */
  public static File findAppFolder(String pPath) {
    // Lookup runs in this order: the path as given, then SOLRAFEN_HOME + "/" + path for relative
    // paths. Only directories that are found get cached, keyed by the path string as given, so
    // misses are resolved again on every call.
    if (pPath == null) {
      throw new IllegalArgumentException("Null path not allowed.");
    }
    AppRuntime app = getAppRuntime();
    File result = app.getAppFolder(pPath);
    if (result != null) {
      return result;
    }
    String inPath = pPath;
    result = new File(pPath);
    if (result.exists() && result.isDirectory()) {
      return app.setAppFolder(inPath, result);
    }
    String solrafenHome = getSolrafenHome();
    if (!result.isAbsolute() && (solrafenHome != null)) {
      result = new File(solrafenHome + "/" + pPath);
      if (result.exists() && result.isDirectory()) {
        return app.setAppFolder(inPath, result);
      } else if (!result.exists()) {
        // Not found, return a file that doesn't exist.
        return result;
      }
    }
    // Null is returned when nothing matched and either the path is absolute, SOLRAFEN_HOME is unset,
    // or the home-relative path exists but is not a directory.
    return null;
  }

  /**
   * Access SOLRAFEN_HOME.
   *
   * @return SOLRAFEN_HOME the java property takes precedence over the environment.
   */
  public static String getSolrafenHome() {
    // The system property takes precedence over the environment variable.
    String solrafenHome = System.getProperty(SOLRAFEN_HOME_PROP);
    if (solrafenHome == null) {
      solrafenHome = System.getenv().get(SOLRAFEN_HOME_ENV_PROP);
    }
    return solrafenHome;
  }

  /**
   * Access a file using its relative name, if relative is SOLRAFEN_HOME otherwise by default relative to the working
   * directory.
   *
   * @param pRelativePath Relative path to access.
   * @return The accessed file.
   */
  public static File getFile(String pRelativePath) {
    String home = getSolrafenHome();
    if (home != null) {
      File dir = new File(home);
      // Home is used only when it names an existing directory. Otherwise the path is taken
      // relative to the working directory.
      if (dir.isDirectory()) {
        return new File(dir, pRelativePath);
      }
    }
    return new File(pRelativePath);
  }
}
