/*
 * Serves class bytes and resource URLs from one jar by reading its table of contents once, at
 * construction, into a map keyed by name. Class entries are stored under dotted class names
 * without the .class suffix, and other entries under their raw path. Every lookup goes through
 * that map before the archive is touched. The archive stays open after first use and is reused for
 * each read until releaseFileHandles closes it, and a later read reopens it.
 */
package solrafen.frameworks.util.classloader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>ByteCodeLoader</code> implementation that loads byte-code
 * from a jar file on disk.
 */
public class JarByteCodeLoader implements MultiSourceClassLoader.ByteCodeLoader {
  private final static Logger sLog = LoggerFactory.getLogger(JarByteCodeLoader.class);

  private JarClassSet mClasses;

  /**
   * Constructs a <code>JarByteCodeLoader</code> for loading bytecodes
   * from the given jar file.
   *
   * @param p_JarFileName the name of the JAR file to be associated with this
   *                      loader.
   */
  public JarByteCodeLoader(String p_JarFileName) throws IOException {
    // Opens the jar and reads its entries now, so a missing or unreadable jar throws IOException
    // here rather than when a class is loaded.
    mClasses = new JarClassSet(p_JarFileName);
  }

  public byte[] loadClassBytes(String p_ClassName) {
    return mClasses.getClassBytes(p_ClassName);
  }

  public URL findResource(String p_ResourceName) {
    return mClasses.getResourceURL(p_ResourceName);
  }

  public void releaseFileHandles() {
    if (mClasses != null) {
      mClasses.closeJarFile();
    }
  }

  protected class JarClassSet {
    /**
     * Maps lookup keys to entries: com/x/Foo.class is stored under com.x.Foo, and other files such
     * as META-INF/x.txt under their unchanged path. Directory entries are left out.
     */
    private Hashtable<String, ZipEntry> m_TOC = new Hashtable<String, ZipEntry>();
    private File m_JarFileName;
    private ZipFile m_JarFile;

    /**
     * Construct a JarClassSet.
     *
     * @param p_JarFileName the path of the jar file.
     */
    public JarClassSet(String p_JarFileName)
        throws IOException {

      m_JarFileName = new File(p_JarFileName);
      readTOC();
    }

    /**
     * Get byte codes for the specified class.
     */
    public byte[] getClassBytes(String p_ClassName) {
      // p_ClassName must be the dotted name, matching how readTOC keyed class entries. Any other
      // form finds nothing and returns null.
      ZipEntry ze = m_TOC.get(p_ClassName);
      if (ze != null) {

        ZipFile zfile = null;
        InputStream is = null;
        try {
          zfile = getJarFile();
          is = zfile.getInputStream(ze);

          // Buffer size comes from the entry's recorded uncompressed size. If that size is unknown
          // (-1), the array allocation throws and the catch returns null. Because read may return
          // fewer bytes than asked, the loop keeps filling from offset rb until the buffer is full
          // or the stream ends.
          int size = (int) ze.getSize();
          byte[] buf = new byte[size];

          int rb = 0;
          int chunk = 0;
          while (( size - rb) > 0) { // read in a loop
            chunk = is.read(buf, rb, size - rb);
            if (chunk == -1) {
              break;
            }
            rb += chunk;
          }

          return buf;
        }
        catch (Exception ex) {
          // Any exception yields null. Only the entry stream is closed in finally, while the
          // archive stays open in m_JarFile.
          return null;
        }
        finally {
          if (is != null) {
            try {
              is.close();
            }
            catch (IOException ex) {
              // Should not happen.
              ex.printStackTrace();
            }
          }
        }
      }
      else {
        return null;
      }
    }

    public URL getResourceURL(String p_ResourceName) {
      if (sLog.isTraceEnabled()) {
        sLog.trace("JarByteCodeLoader: looking for resource " + p_ResourceName + " in "
            + m_JarFileName);
      }

      String lookup = p_ResourceName;

      // A name ending in .class is turned into the dotted key, so com/x/Foo.class becomes
      // com.x.Foo. Other names must match a stored entry path exactly.
      if (lookup.endsWith(".class")) {
        // Accomodate classes in the jar file, i.e. class path names xxx.class
        lookup = lookup.substring(0, lookup.length() - 6);

        // replace either slash with dot.
        lookup = lookup.replace('/', '.');
        lookup = lookup.replace('\\', '.');
      }
      ZipEntry ze = m_TOC.get(lookup);

      if (ze == null) {
        return null;
      }

      try {
        String resourceURL = m_JarFileName.toURI().toURL().toExternalForm();

        if (sLog.isTraceEnabled()) {
          sLog.trace("JarByteCodeLoader: converted to jar protocol = " + "jar:" + resourceURL
              + "!/" + p_ResourceName);
        }

        // The URL keeps the original resource name after !/. For /lib/a.jar and com/x/Foo.class it
        // is jar:file:/lib/a.jar!/com/x/Foo.class.
        return new URL("jar:" + resourceURL + "!/" + p_ResourceName);
      }
      catch (Exception ex) {
        System.err.println("Looking for " + p_ResourceName);
        ex.printStackTrace();
        return null;
      }
    }

    private void readTOC()
        throws IOException {
      Enumeration<? extends ZipEntry> e = null;

      ZipFile zf = null;
      // Opening through getJarFile leaves the archive cached in m_JarFile, so the first class read
      // needs no reopen.
      zf = getJarFile();
      e = zf.entries();

      ZipEntry zipEntry;
      while (e.hasMoreElements()) {
        zipEntry = (ZipEntry)e.nextElement();
        String className = zipEntry.getName();
        if (!zipEntry.isDirectory()) {
          if (className.endsWith(".class")) {
            // remove .class from name
            className = className.substring(0, className.length() - 6);
            className = className.replace('/', '.');
            className = className.replace('\\', '.');
            m_TOC.put(className, zipEntry);
          }
          else {
            m_TOC.put(className, zipEntry);
          }
        }
      }
    }

    /**
     * Opens the archive lazily and caches it, so every getClassBytes call shares one ZipFile until
     * closeJarFile clears it.
     */
    private ZipFile getJarFile()
        throws IOException {
      if (m_JarFile == null) {
        m_JarFile = new ZipFile(m_JarFileName);
      }
      return m_JarFile;
    }

    private void closeJarFile() {
      if (m_JarFile != null) {
        try {
          m_JarFile.close();
        }
        catch (Exception e) {
          ; // just to throw it away
        }
        // Clearing the field lets getJarFile reopen the archive on the next read, even when close
        // failed.
        m_JarFile = null;
      }
    }
  }
}
