package solrafen.frameworks.util.classloader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Searches its ByteCodeLoaders in the order their paths were added. The first loader that returns
 * bytes or a URL wins.
 */
public class MultiSourceClassLoader
    extends ClassLoader {
  private final static Logger sLog = LoggerFactory.getLogger(MultiSourceClassLoader.class);

  /**
   * <code>ByteCodeLoader</code> interface implementations are used by
   * the <code>MultiSourceClassLoader</code>
   * to load byte codes from some source (e.g. from a file on disk, or a URL).
   * @see JarByteCodeLoader
   * @see FileByteCodeLoader
   */
  public static interface ByteCodeLoader {
    /* Load byte codes for the given class.
     * @param className class to load.
     */
    public byte[] loadClassBytes(String className);

    /* Find a given resource.
     * @param resourceName resource to find.
     */
    public URL findResource(String resourceName);

    /**
     * Release file handles held by this loader.
     */
    public void releaseFileHandles();
  }

  private static MultiSourceClassLoader cClassLoader;

  private Vector<ByteCodeLoader> m_ByteCodeLoaders = new Vector<ByteCodeLoader>();

  /**
   * Absolute paths already added, so the same jar or folder is never added twice.
   */
  private Map<String, String> m_ClasspathItems = new Hashtable<String, String>();

  protected boolean m_MonitorOn = false;

  /**
   * Constructor using the given classpath (may be <code>null</code>).
   */
  public MultiSourceClassLoader(String pClasspath) {
    if (pClasspath != null) {
      addClasspath(pClasspath);
    }
  }

  public MultiSourceClassLoader(ClassLoader pParent, String pClasspath) {
    super(pParent);
    if (pClasspath != null) {
      addClasspath(pClasspath);
    }
  }

  /**
   * Extend the classpath with new jars or dirs.
   * <p>
   * Extension is only
   * possible for not yet existing classpath entries.
   *
   * @param pClasspath list of classpath directories and/or jars, separated by
   *                   the platform path separator.
   */
  public synchronized void addClasspath(final String pClasspath) {
    sLog.debug("Add to to classpath [" + pClasspath + "] .");

    if (pClasspath == null) {
      return;
    }

    // Each token is resolved to an absolute path, so relative and absolute spellings of one path
    // count as the same entry.
    StringTokenizer st = new StringTokenizer(pClasspath, File.pathSeparator);
    while (st.hasMoreTokens()) {
      File filePath = new File(st.nextToken());
      String path = filePath.getAbsolutePath();

      if (m_ClasspathItems.get(path) != null) {
        continue;
      }

      try {
        // Any existing plain file is treated as a jar. If opening it fails, the error is only
        // printed and the path is not recorded, so a later call tries it again.
        if (filePath.isFile()) {
          sLog.trace("Adding file [" + path + "].");
          m_ByteCodeLoaders.addElement(new JarByteCodeLoader(path));
          m_ClasspathItems.put(path, path);
        }
        else if (filePath.isDirectory()) {
          sLog.trace("Adding folder [" + path + "].");
          m_ByteCodeLoaders.addElement(new FileByteCodeLoader(path));
          m_ClasspathItems.put(path, path);
        }
        else if (!filePath.exists()) {
          sLog.warn("MultiSourceClassLoader: File " + filePath + " not found");
        }
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * ClassLoader.loadClass calls this after the parent has failed to find the class.
   */
  @Override
  public Class<?> findClass(String className) throws ClassNotFoundException {
    byte[] classBytes = null;

    // The count is read once, so loaders added during this loop are not searched in this call.
    final int numLoaders = m_ByteCodeLoaders.size();
    for (int i = 0; i < numLoaders; i++) {
      final ByteCodeLoader bcLoader = m_ByteCodeLoaders.elementAt(i);
      classBytes = bcLoader.loadClassBytes(className);

      if (classBytes != null) {
        break;
      }
    }

    if (classBytes == null) {
      throw new ClassNotFoundException(className);
    }

    Class<?> result = null;
    result = defineClass(className, classBytes, 0, classBytes.length);

    if (result == null) {
      throw new ClassFormatError();
    }

    return (result);
  }

  @Override
  protected URL findResource(String p_ResouceName) {
    URL resourceURL = null;

    final int numLoaders = m_ByteCodeLoaders.size();
    for (int i = 0; i < numLoaders; i++) {
      final ByteCodeLoader bcLoader = m_ByteCodeLoaders.elementAt(i);
      resourceURL = bcLoader.findResource(p_ResouceName);

      if (resourceURL != null) {
        return resourceURL;
      }
    }

    return null;
  }

  @Override
  protected Enumeration<URL> findResources(final String name) throws IOException {
    // Walks all loaders lazily. url holds a found but not yet returned value, so repeated
    // hasMoreElements calls do not skip one. The loader count is reread on every step.
    return new Enumeration<URL>() {
      private int index = 0;
      private URL url = null;

      private boolean next() {
        if (url != null) {
          return true;
        }
        ByteCodeLoader loader = null;
        while (index < m_ByteCodeLoaders.size()) {
          loader = m_ByteCodeLoaders.get(index++);
          url = loader.findResource(name);
          if (url != null) {
            return true;
          }
        }
        return false;
      }

      @Override
      public boolean hasMoreElements() {
        return next();
      }

      @Override
      public URL nextElement() {
        if (!next()) {
          throw new NoSuchElementException();
        }
        URL u = url;
        url = null;
        return u;
      }
    };
  }

  /**
   * This method tries to release the filehandles used by the byte-code
   * loaders.
   */
  public void releaseFileHandles() {
    final int numLoaders = m_ByteCodeLoaders.size();
    for (int i = 0; i < numLoaders; i++) {
      final ByteCodeLoader bcLoader = m_ByteCodeLoaders.elementAt(i);
      bcLoader.releaseFileHandles();
    }
  }

  protected void monitor(String text) {
    if (m_MonitorOn) {
      print(text);
    }
  }

  protected static void print(String text) {
    System.out.println(text);
  }

  /**
   * Created on first call with an empty classpath and the system class loader as parent, then
   * shared.
   */
  public static synchronized MultiSourceClassLoader getDefaultInstance() {
    if (cClassLoader == null) {
      cClassLoader = new MultiSourceClassLoader(null);
    }

    return cClassLoader;
  }
}
