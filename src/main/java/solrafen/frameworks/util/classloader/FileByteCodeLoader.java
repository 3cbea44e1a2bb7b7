/*
 * Loads class bytes and resource URLs from a directory tree whose root is fixed at construction. A
 * dotted class name is mapped to a relative .class file path under that root. No file stays open
 * between calls, so releasing file handles has nothing to do.
 */
package solrafen.frameworks.util.classloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>ByteCodeLoader</code> implementation that loads byte-code 
 * from files on disk. 
 */
  
public class FileByteCodeLoader implements
    MultiSourceClassLoader.ByteCodeLoader {

  private static final Logger sLog = LoggerFactory.getLogger(FileByteCodeLoader.class);

  private File m_Dir;

  /**
   * Construct a <code>FileByteCodeLoader</code> for loading 
   * bytecodes that are in or under the given directory.
   * @param p_Directory the directory of the subtree.
   */
  public FileByteCodeLoader(String p_Directory) {
    m_Dir = new File(p_Directory);
  }

  public byte[] loadClassBytes(String p_ClassName) {
    InputStream is = null;
    try {
      // For example, a.b.C under the root /cls resolves to /cls/a/b/C.class.
      File classFile = new File(m_Dir, p_ClassName.replace('.', File.separatorChar) + ".class");
      if (!classFile.exists()) {
        return null; //No class
      }

      is = new FileInputStream(classFile);
      // The buffer is sized from the file length before reading. read may return fewer bytes than
      // asked, so the loop moves the offset rb forward until the buffer is full or the stream
      // ends.
      int size = (int)classFile.length();

      byte[] buf = new byte[size];

      int rb = 0;
      int chunk = 0;
      while ( (size - rb) > 0) { // read in a loop
        chunk = is.read(buf, rb, size - rb);
        if (chunk == - 1) {
          break;
        }
        rb += chunk;
      }

      return buf;
    }
    catch (Exception ex) {
      // Any failure while opening or reading yields null, so MultiSourceClassLoader goes on to its
      // next loader.
      return null;
    }
    finally {
      if (is != null) {
        try {
          is.close();
        }
        catch (IOException e) {
        }
      }
    }
  }

  public URL findResource(String p_ResourceName) {
    try {
      File resourceFile = null;

      if (sLog.isTraceEnabled()) {
        sLog.trace("FileByteCodeLoader: looking for resource " + p_ResourceName);
      }

      // The resource name is used unchanged as a path relative to the root directory, without the
      // dot-to-separator mapping used for classes.
      resourceFile = new File(m_Dir, p_ResourceName);

      if (sLog.isTraceEnabled()) {
        sLog.trace("FileByteCodeLoader: resource to file " + resourceFile);
      }

      if (!resourceFile.exists()) {
        return null;
      }

      return resourceFile.toURI().toURL();
    }
    catch (Exception ex) {
      System.err.println("Looking for " + p_ResourceName);
      ex.printStackTrace();
    }

    return null;
  }

  public void releaseFileHandles() {
  }
}
