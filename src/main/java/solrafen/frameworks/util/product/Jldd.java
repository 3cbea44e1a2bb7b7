/*
 * Prints a report of jar versions for the running class path. main reads the flags and an optional
 * class name. When a class is given, getMainVersion finds the file that served its .class resource
 * and prints that file's version. getResources then picks the URL roots, and getLibraries turns
 * them into a de-duplicated, name-sorted set of files. getLibraryVersion reads each jar's manifest
 * into a padded "name => version" line, and all output goes to standard out through the debug,
 * info and error wrappers.
 */
package solrafen.frameworks.util.product;

import java.io.File;
import java.io.FileFilter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Print versions of jar libraries present on the classpath. Current used jars may be modified by the class path to load
 * the printed classes.
 */
public class Jldd {
  private static final String UNKNOWN = "unknown";

  /**
   * Compares simple names only, so jars from different directories interleave alphabetically and
   * two files with the same name compare as equal.
   */
  private static class FileByName implements Comparator<File> {
    @Override
    public int compare(File pO1, File pO2) {
      return pO1.getName().compareTo(pO2.getName());
    }
  }

  private static final FileByName FILE_BY_NAME = new FileByName();

  private static void debug(Object pMsg) {
    System.out.println(String.valueOf(pMsg));
  }

  private static void info(Object pMsg) {
    System.out.println(String.valueOf(pMsg));
  }

  private static void error(Object pMsg) {
    System.out.println(String.valueOf(pMsg));
  }

  private static String getSystemInfo() {
    String java = "Java " + System.getProperty("java.runtime.version") + " " + System.getProperty("java.vendor");
    String os = System.getProperty("os.name") + ", " + System.getProperty("os.version") + ", "
            + System.getProperty("os.arch");
    return java + " / " + os;
  }

  /**
   * For a jar entry the path part looks like "file:/lib/a.jar!/pkg/C.class", so everything before
   * the first '!' is parsed as the jar's URI; a URL without '!' (or with it at position 0) is
   * converted whole. An unparsable URI is reported and gives null.
   */
  private static File getResourceFile(URL pResource) {
    URI uri = null;
    String fname = pResource.getFile();
    int pos = fname.indexOf('!');
    try {
      uri = (pos > 0) ? new URI(fname.substring(0, pos)) : pResource.toURI();
    } catch (URISyntaxException ex) {
      error("Could not access: " + pResource + ", error: " + ex);
      return null;
    }
    return new File(uri);
  }

  /**
   * A directory yields its direct children whose names end in ".jar" when scanning is on, and null
   * otherwise so the caller skips it; any other path, existing or not, comes back as a one-element
   * array.
   */
  private static File[] getLibraries(URL pResource, boolean pScanFolders, boolean pVerbose) {
    if (pVerbose) {
      debug("> " + pResource);
    }
    File f = getResourceFile(pResource);
    if (f.isDirectory()) {
      if (pScanFolders) {
        return f.listFiles(new FileFilter() {
          @Override
          public boolean accept(File pPathname) {
            return pPathname.getName().endsWith(".jar");
          }
        });
      } else {
        return null;
      }
    } else {
      return new File[] { f};
    }
  }

  /**
   * The set drops a file reached through two URLs or through both a URL and a scanned folder;
   * sorting by name afterwards makes the output order independent of class path order. Returns
   * null only for a null array.
   */
  private static File[] getLibraries(URL[] pResources, boolean pScanFolders, boolean pVerbose) {
    if (pResources == null) {
      return null;
    }
    HashSet<File> hresult = new HashSet<File>(pResources.length);
    for (URL url : pResources) {
      File[] libs = getLibraries(url, pScanFolders, pVerbose);
      if (libs != null) {
        hresult.addAll(Arrays.asList(libs));
      }
    }
    File[] result = hresult.toArray(new File[hresult.size()]);
    Arrays.sort(result, FILE_BY_NAME);
    return result;
  }

  /**
   * Gives "Name: value" when the attribute is present, null for a missing attribute or null
   * arguments.
   */
  private static String attributeAsProperty(Attributes pAtts, String pName) {
    if ((pAtts == null) || (pName == null)) {
      return null;
    }
    String val = pAtts.getValue(pName);
    return (val == null) ? null : (pName + ": " + val);
  }

  /**
   * Precedence is Solrafen-Version (with svn-version appended when present), then
   * Implementation-Version, then Bundle-Version. Each value comes back as "Name: value", e.g.
   * "Bundle-Version: 2.0".
   */
  private static String getVersionFromAttributes(Attributes pAtts) {
    String version = attributeAsProperty(pAtts, "Solrafen-Version");
    if (version != null) {
      String svn = attributeAsProperty(pAtts, "svn-version");
      if (svn != null) {
        version += (", " + svn);
      }
    }
    if (version == null) {
      version = attributeAsProperty(pAtts, Attributes.Name.IMPLEMENTATION_VERSION.toString());
    }
    if (version == null) {
      version = attributeAsProperty(pAtts, "Bundle-Version");
    }
    return version;
  }

  /**
   * Names that don't end in ".jar" return null, which callers use to drop directories and other
   * files. The base name without ".jar" is padded with spaces to 40 characters so the versions
   * line up, e.g. "a.jar" becomes "a" plus 39 spaces; longer names stay as they are. The main
   * manifest section is checked first, then the per-entry sections.
   */
  private static String getLibraryVersion(File pJar, boolean pPrintJarName, boolean pVerbose) {
    if (pJar == null) {
      throw new IllegalArgumentException("Null jar file not allowed.");
    }
    String jarName = pJar.getName();
    if (!jarName.endsWith(".jar")) {
      return null;
    }
    Throwable err = null;
    String version = null;
    Manifest mnf = null;
    try {
      jarName = jarName.substring(0, jarName.length() - 4);
      while (jarName.length() < 40) {
        jarName += " ";
      }
      JarFile jar = new JarFile(pJar);
      mnf = jar.getManifest();
    } catch (Throwable t) {
      err = t;
    }
    if (mnf != null) {
      Attributes atts = mnf.getMainAttributes();
      version = getVersionFromAttributes(atts);
      if (version == null) {
        // Every entry section is visited, but only the first one that yields a version is kept.
        String[] names = mnf.getEntries().keySet().toArray(new String[0]);
        for (String name : names) {
          if (version == null) {
            version = getVersionFromAttributes(mnf.getAttributes(name));
          }
        }
      }
    }
    if (pPrintJarName) {
      if ((version != null) && (version.length() > 0)) {
        version = " => " + version;
      }
      // With the jar name the line reads "<padded name> => Implementation-Version: 2.4", or
      // "<padded name>unknown" when no version attribute was found.
      version = jarName + ((version == null) ? UNKNOWN : version);
    } else if ((version == null) || (version.length() == 0)) {
      version = UNKNOWN;
    }
    // Any failure while opening the jar or reading its manifest replaces the whole line with an
    // error message naming the absolute path.
    version = (err == null) ? version : ("Error opening jar <" + pJar.getAbsolutePath() + ">: " + err);
    return version;
  }

  /**
   * Prints a notice and returns null when there are no URLs or no file list; files that aren't
   * jars are dropped because their version comes back null.
   */
  private static String[] getLibrariesVersion(URL[] pResources, boolean pScanFolders, boolean pVerbose) {
    if ((pResources == null) || (pResources.length == 0)) {
      info("No resource found.");
      return null;
    }
    File[] jars = getLibraries(pResources, pScanFolders, pVerbose);
    if (jars != null) {
      ArrayList<String> deps = new ArrayList<String>(jars.length);
      String v;
      for (File jar : jars) {
        v = getLibraryVersion(jar, true, pVerbose);
        if (v != null) {
          deps.add(v);
        }
      }
      return deps.toArray(new String[deps.size()]);
    } else {
      info("No jar library found.");
      return null;
    }
  }

  /**
   * A null class gives the classpath roots of the system loader. Otherwise the URLs of the class's
   * own loader are returned: the class path for the application loader, else a URLClassLoader's.
   */
  private static URL[] getResources(Class<?> pClass) throws Exception {
    if (pClass == null) {
      List<URL> result = new ArrayList<URL>();
      Enumeration<URL> en = ClassLoader.getSystemResources("");
      while (en.hasMoreElements()) {
        result.add(en.nextElement());
      }
      return result.toArray(new URL[result.size()]);
    }
    ClassLoader cl = pClass.getClassLoader();
    // Since Java 9 the application class loader is no URLClassLoader: its URLs are the class path.
    if (cl == ClassLoader.getSystemClassLoader() && !(cl instanceof URLClassLoader)) {
      // Each class path entry, split on the platform path separator, becomes a file URL, whether
      // it names a jar or a directory.
      String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
      URL[] result = new URL[entries.length];
      for (int i = 0; i < entries.length; i++) {
        result[i] = new File(entries[i]).toURI().toURL();
      }
      return result;
    }
    if (!(cl instanceof URLClassLoader)) {
      throw new IllegalStateException("Cannot deal with non URLClassLoader, found: " + cl);
    }
    URLClassLoader ucl = (URLClassLoader) cl;
    return ucl.getURLs();
  }

  /**
   * The class's own .class resource locates the jar or directory it was loaded from; when that
   * file doesn't exist, a notice is printed and null is returned. The line is the product or
   * simple class name, two spaces, then the version without the jar name, e.g. "MyApp
   * Bundle-Version: 2.0".
   */
  private static String getMainVersion(Class<?> pClass, String pProduct) throws Exception {
    if (pClass == null) {
      return null;
    }
    URL url = pClass.getResource(pClass.getSimpleName() + ".class");
    File f = getResourceFile(url);
    if ((f == null) || !f.exists()) {
      info("Solrafen-Version unavailable, started from: " + url);
      return null;
    }
    String name = (pProduct != null) ? pProduct : pClass.getSimpleName();
    return name + "  " + getLibraryVersion(f, false, false);
  }

  /**
   * Exits the JVM with status 0, so the remaining arguments are never parsed.
   */
  private static void usage() {
    info("Usage: " + Jldd.class.getName() + " [options] [class-name]");
    info("       Print versions of jar libraries present on the classpath");
    info("   class-name: (optional) is the fully qualified name of a class.");
    info("       When present: first prints the version for this class");
    info("   where options are:");
    info("      -h: print this help and exit ('/?' is an equivalent of '-h').");
    info("      -v: verbose.");
    info("      -p=product. Used when 'class-name' is present to print the version as the 'product' version. Otherwise the class name is used.");
    info("      -s: also scan folders (NOT recursively) present on the class path and print information for jars present in the folders.");
    System.exit(0);
  }

  /**
   * Run the version extraction for the parameters.
   *
   * @param pArgs Command line arguments.
   */
  public static void main(String[] pArgs) {
    boolean verbose = false;
    boolean scanFolders = false;
    String fclass = null;
    String product = null;
    // Flags match case-insensitively except "-p=", which is case-sensitive; any other argument
    // becomes the class name, and the last such argument wins.
    for (int i = 0; i < pArgs.length; i++) {
      if (pArgs[i].equalsIgnoreCase("-v")) {
        verbose = true;
      } else if (pArgs[i].equalsIgnoreCase("-s")) {
        scanFolders = true;
      } else if (pArgs[i].equalsIgnoreCase("-h") || pArgs[i].equalsIgnoreCase("/?")) {
        usage();
      } else if (pArgs[i].startsWith("-p=")) {
        product = pArgs[i].substring("-p=".length());

      } else {
        fclass = pArgs[i];
      }
    }
    Class<?> clzz = null;
    if (fclass != null) {
      try {
        // On any loading failure the error is reported and nothing else is printed.
        clzz = Class.forName(fclass);
      } catch (Throwable t) {
        error("Couldn't find class: " + fclass + " (error:" + t + ").");
        return;
      }
    }
    try {
      info("---");
      if (clzz != null) {
        info(getMainVersion(clzz, product));
      }
      info(getSystemInfo());
      info("---\nJava Library dependencies" + ((clzz != null) ? (" for " + clzz) : ""));
      // With no class given, getResources lists the system loader's roots instead of a class
      // loader's URLs.
      String[] nfos = getLibrariesVersion(getResources(clzz), scanFolders, verbose);
      if (nfos != null) {
        for (String nfo : nfos) {
          if (nfo != null) {
            info(nfo);
          }
        }
      }
    } catch (Throwable t) {
      // Any failure during the report prints a stack trace instead of ending main with an
      // exception.
      t.printStackTrace();
    }
  }
}
