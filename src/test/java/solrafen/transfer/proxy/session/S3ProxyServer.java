/*
 * Runs S3Proxy as a separate Java process on a loopback port, waits until it accepts connections,
 * and builds s3 URIs with credentials for it.
 */
package solrafen.transfer.proxy.session;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;

/**
 * Starts S3Proxy (stubs/s3proxy.conf) on a free loopback port for a test class, and stops it.
 */
public class S3ProxyServer
{
  public static final String ID = "local-id";
  public static final String SECRET = "local-secret";

  private final Process mProcess;
  private final int mPort;

  public S3ProxyServer() throws Exception
  {
    // Binding port 0 lets the system pick a free port; the socket is closed again so the child
    // process can bind it.
    try (ServerSocket s = new ServerSocket(0)) {
      mPort = s.getLocalPort();
    }
    // Uses the test JVM's own java binary; paths are relative to the working directory, and output
    // and errors go to one log file.
    mProcess = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-Ds3proxy.endpoint=http://127.0.0.1:" + mPort, "-jar", "target/s3proxy/s3proxy.jar",
        "--properties", "stubs/s3proxy.conf")
        .redirectErrorStream(true).redirectOutput(new File("target/s3proxy/s3proxy.log")).start();
    // Polls every 100 ms for up to 60 seconds; the first accepted connection ends the constructor.
    for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(100)) {
      try (Socket s = new Socket("127.0.0.1", mPort)) {
        return;
      } catch (IOException e) {
        // Stops waiting early once the process has exited, and destroys it before throwing so it
        // is not left running.
        if (System.currentTimeMillis() > end || !mProcess.isAlive()) {
          mProcess.destroy();
          throw new IllegalStateException("S3Proxy did not start, see target/s3proxy/s3proxy.log", e);
        }
      }
    }
  }

  /** @return s3://ID:SECRET@127.0.0.1:PORT + pPath */
  public URI uri(String pPath)
  {
    return uri(ID, SECRET, pPath);
  }

  public URI uri(String pId, String pSecret, String pPath)
  {
    return URI.create("s3://" + pId + ":" + pSecret + "@127.0.0.1:" + mPort + pPath);
  }

  public void stop()
  {
    mProcess.destroy();
  }
}
