package solrafen.frameworks.util.process;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ProcessHelper {
  /**
   * A specific exception for process execution errors, which gives access to the execution output.
   */
  public static class ProcessException extends IOException {
    private static final long serialVersionUID = 1L;

    private int m_ExitValue;
    private String m_ProcessOut, m_ProcessErr;

    public ProcessException(String p_Message, int p_ExitValue, String p_ProcessOut, String p_ProcessErr) {
      super(p_Message);
      m_ExitValue = p_ExitValue;
      m_ProcessOut = p_ProcessOut;
      m_ProcessErr = p_ProcessErr;
    }

    /**
     * Access the exit value of the process, -1 means the process has not started due to execution error.
     */
    public int getExitValue() {
      return m_ExitValue;
    }

    /**
     * Access the process stdout.
     */
    public String getProcessOut() {
      return m_ProcessOut;
    }

    /**
     * Access the process stderr.
     */
    public String getProcessErr() {
      return m_ProcessErr;
    }

    /**
     * Print the process exit value with the main exception error message.
     */
    @Override
    public String getMessage() {
      // The message always ends with the exit value, -1 included.
      return super.getMessage() + " exit value [" + m_ExitValue + "]";
    }
  }

  private final Process m_Process;
  private final InputStream m_Out;
  private final InputStream m_Err;
  private final int m_MaxOutput;
  private final boolean m_ResetStreamOnGet;
  private final StreamReader m_OutReader;
  private final StreamReader m_ErrReader;

  private final ByteArrayOutputStream m_OutBaos = new ByteArrayOutputStream();
  private final ByteArrayOutputStream m_ErrBaos = new ByteArrayOutputStream();

  /**
   * Helper to execute a process and read its stdout/stderr. Capture the default max output [64K].
   *
   * @param p_Process Instance to control.
   */
  public ProcessHelper(Process p_Process) {
    // Merges stderr into the stdout buffer, so getErr() returns nothing for helpers built this
    // way.
    this(p_Process, 65536, true, false, "ProcessController-" + Integer.toHexString(System.identityHashCode(p_Process)));
  }

  /**
   * ProcessHelper that reads data produce by a process.
   *
   * @param p_Process Instance to control.
   * @param p_MaxOutput Maximum capture if process stdout/stderr. [default:64k]
   */
  public ProcessHelper(Process p_Process, int p_MaxOutput) {
    this(p_Process, p_MaxOutput, true, false, "ProcessController-" + Integer.toHexString(System.identityHashCode(p_Process)));
  }

  /**
   * ProcessHelper constructor.
   *
   * @param p_Process Instance to control.
   * @param p_MaxOutput Maximum capture if process stdout/stderr.
   * @param p_MergeOutput Merge stdout and stderr data. Otherwise they are stored separately.
   * @param p_ResetOutputOnGet When getting stdout/stderr, reset them.
   * @param p_ThreadBaseName Thread base name. Will be used to name process stream reader threads.
   */
  public ProcessHelper(Process p_Process, int p_MaxOutput, boolean p_MergeOutput, boolean p_ResetOutputOnGet,
          String p_ThreadBaseName) {
    m_Process = p_Process;
    m_MaxOutput = p_MaxOutput;
    m_ResetStreamOnGet = p_ResetOutputOnGet;
    m_Out = m_Process.getInputStream();
    m_Err = m_Process.getErrorStream();
    m_OutReader = new StreamReader(p_ThreadBaseName + "-out", m_Out, m_OutBaos);
    m_ErrReader = new StreamReader(p_ThreadBaseName + "-err", m_Err, p_MergeOutput ? m_OutBaos : m_ErrBaos);
    m_OutReader.start();
    m_ErrReader.start();
  }

  /**
   * Gets the exit value of the subprocess. If the subprocess represented by this <code>Process</code> object has not
   * yet terminated, the calling thread will be blocked until the subprocess exits, unless a timeout is specified.
   * The process is destroyed if it times out.
   *
   * @param p_Timeout timeout in ms. 0 means infinite, -1 means don't wait, >0 specifies the maximum timeout. In that
   * case, when timed out an exception is thrown.
   * @return the exit value of the subprocess represented by this <code>Process</code> object. By convention, the value
   * <code>0</code> indicates normal termination.
   * @throws InterruptedException if the current thread is {@linkplain Thread#interrupt() interrupted} by another thread
   * while it is waiting, then the wait is ended and an {@link InterruptedException} is thrown.
   * @throws TimeoutException if timed out before the process execution ends.
   */
  public int exitValue(long p_Timeout) throws InterruptedException, TimeoutException {
    return exitValue(p_Timeout, true);
  }

  /**
   * Gets the exit value of the subprocess. If the subprocess represented by this <code>Process</code> object has not
   * yet terminated, the calling thread will be blocked until the subprocess exits, unless a timeout is specified.
   *
   * @param p_Timeout timeout in ms. 0 means infinite, -1 means don't wait, >0 specifies the maximum timeout. In that
   * case, when timed out an exception is thrown.
   * @param p_DestroyOnTimeout Destroy the process if it times out.
   * @return the exit value of the subprocess represented by this <code>Process</code> object. By convention, the value
   * <code>0</code> indicates normal termination.
   * @throws InterruptedException if the current thread is {@linkplain Thread#interrupt() interrupted} by another thread
   * while it is waiting, then the wait is ended and an {@link InterruptedException} is thrown.
   * @throws TimeoutException if timed out before the process execution ends.
   */
  public int exitValue(long p_Timeout, boolean p_DestroyOnTimeout) throws InterruptedException, TimeoutException {
    try {
      return getExitValue(p_Timeout);
    } catch (TimeoutException ex) {
      if (p_DestroyOnTimeout) {
        destroy();
      }
      throw ex;
    }
  }

  /**
   * Executes a process and returns its controller after it ends.
   *
   * @param p_Command Command to execute.
   * @param p_Timeout Timeout in ms. 0 means infinite, >0 specifies the maximum timeout. In that case, when timed out an
   * exception is thrown.
   * @param p_DestroyOnTimeout Destroy the process when it times out.
   * @return Process controller to get the process output.
   * @throws ProcessException if an error occurred while starting or executing the process. The return value if exit
   * value is not 0 or <code>-1</code> if the process could not be started or timed out.
   */
  public static ProcessHelper execute(ProcessBuilder p_Command, long p_Timeout, boolean p_DestroyOnTimeout)
          throws ProcessException {
    // Every failure ends in a ProcessException carrying the output captured so far. Its exit value
    // is -1 when the process fails to start, times out or is interrupted, and otherwise the
    // nonzero exit value.
    Process p;
    try {
      p = p_Command.start();
    } catch (IOException ex) {
      throw new ProcessException("External command execution failed. Error [" + ex.getMessage() + "] command "
              + p_Command.command(), -1, "", "");
    }

    ProcessHelper pm = new ProcessHelper(p);

    int exit = 0;
    try {
      exit = pm.getExitValue(p_Timeout);
    } catch (TimeoutException ex) {
      // Without destroy the process keeps running after the exception, and the readers keep
      // filling the buffers.
      if (p_DestroyOnTimeout) {
        pm.destroy();
      }

      throw new ProcessException("External command execution timed out after [" + p_Timeout + "] seconds. Command "
              + p_Command.command(), -1, pm.getOut(), pm.getErr());
    } catch (InterruptedException ex) {
      throw new ProcessException("External command execution interrupted. Command " + p_Command.command(), -1,
              pm.getOut(), pm.getErr());
    }

    if (exit == 0) {
      return pm;
    } else {
      throw new ProcessException("External command execution returned [" + exit + "]. Command " + p_Command.command(),
              exit, pm.getOut(), pm.getErr());
    }
  }

  /**
   * A negative timeout checks the exit once without waiting. Zero waits for both streams to end,
   * then polls the exit with no limit. A positive value bounds the two stream waits together: with
   * 5000 ms and stdout ending after 3200 ms, stderr gets at most 1800 ms.
   */
  private int getExitValue(long p_Timeout) throws InterruptedException, TimeoutException {
    long startNanos = System.nanoTime();
    if (p_Timeout < 0) {
      return exitValueWithRetry(startNanos, -1);
    } else if (p_Timeout == 0) {
      join(m_OutReader, 0L);
      join(m_ErrReader, 0L);
      return exitValueWithRetry(startNanos, 0L);
    } else {
      join(m_OutReader, p_Timeout);
      if (m_ErrReader.isAlive()) {
        long elapsed = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);
        if (elapsed >= p_Timeout) {
          throw new TimeoutException();
        }

        join(m_ErrReader, p_Timeout - elapsed);
        if (m_ErrReader.isAlive()) {
          throw new TimeoutException();
        }
      }

      // The exit poll shares the same budget, measured from the start of the call.
      return exitValueWithRetry(startNanos, p_Timeout);
    }
  }

  /**
   * Kill the controlled process.
   */
  public void destroy() {
    m_Process.destroy();
  }

  /**
   * Access the controlled process instance.
   *
   * @return Controlled process instance.
   */
  public Process getProcess() {
    return m_Process;
  }

  /**
   * Access the process out stream content.
   *
   * @return Its content as a String.
   */
  public String getOut() {
    // Bytes are decoded with the platform default charset.
    return new String(get(m_OutBaos));
  }

  /**
   * Access the process err stream content.
   *
   * @return Its content as a String.
   */
  public String getErr() {
    return new String(get(m_ErrBaos));
  }

  /**
   * Access the process out stream content.
   *
   * @return Its content as a byte array.
   */
  public byte[] getOutBytes() {
    return get(m_OutBaos);
  }

  /**
   * Access the process err stream content.
   *
   * @return Its content as a byte array.
   */
  public byte[] getErrBytes() {
    return get(m_ErrBaos);
  }

  /**
   * With m_ResetStreamOnGet set, each call returns only the bytes captured since the previous
   * call.
   */
  private byte[] get(ByteArrayOutputStream p_Baos) {
    byte[] res = null;

    synchronized (p_Baos) {
      res = p_Baos.toByteArray();
      if (m_ResetStreamOnGet) {
        p_Baos.reset();
      }
    }

    return res;
  }

  /**
   * Process.exitValue() throws IllegalThreadStateException while the process runs. A negative
   * timeout gives one try, zero retries every 100 ms forever, and a positive one shortens the last
   * sleep to what remains: 250 ms with 180 elapsed sleeps 70 ms.
   */
  private int exitValueWithRetry(long p_StartNanos, long p_Timeout) throws TimeoutException, InterruptedException {
    while (true) {
      try {
        return m_Process.exitValue();
      } catch (IllegalThreadStateException ex) {
        if (p_Timeout < 0) {
          throw new TimeoutException();
        }

        long wait = 100;
        if (p_Timeout > 0) {
          long elapsed = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - p_StartNanos);
          if (elapsed >= p_Timeout) {
            throw new TimeoutException();
          }

          wait = Math.min(wait, p_Timeout - elapsed);
        }

        Thread.sleep(wait);
      }
    }
  }

  /**
   * A negative timeout skips the join and only checks liveness. Zero waits until the thread ends,
   * as Thread.join(0) does.
   */
  private void join(StreamReader p_Reader, long p_Timeout) throws TimeoutException, InterruptedException {
    if (p_Timeout >= 0) {
      p_Reader.join(p_Timeout);
    }

    if (p_Reader.isAlive()) {
      throw new TimeoutException();
    }
  }

  private static void close(Closeable pIo) {
    if (pIo == null) {
      return;
    }

    try {
      pIo.close();
    } catch (Exception ignore) {
    }
  }

  private class StreamReader extends Thread {
    private final InputStream m_Source;
    private final ByteArrayOutputStream m_Target;
    private boolean m_HasError;

    public StreamReader(String p_ThreadName, InputStream p_Source, ByteArrayOutputStream p_Target) {
      super(p_ThreadName);
      m_Source = p_Source;
      m_Target = p_Target;
    }

    @Override
    public void run() {
      try {
        byte[] buf = new byte[1024];
        while (true) {
          int read = m_Source.read(buf);
          if (read == -1) {
            break;
          }

          // Writes lock the target buffer, which is the same lock get() takes, so a snapshot and
          // reset never interleave with a write. With merged output both readers share this buffer
          // and its lock.
          synchronized (m_Target) {
            // The cap is checked before each write, so a buffer can pass m_MaxOutput by up to one
            // read. With a cap of 65536 and 65535 bytes held, a 1024-byte read leaves 66559 bytes.
            // Past the cap, reading still goes on and the bytes are dropped, which keeps the pipe
            // drained so the process does not block on a full pipe.
            if (m_Target.size() < m_MaxOutput) {
              m_Target.write(buf, 0, read);
            }
          }
        }
      } catch (IOException ex) {
        m_HasError = true;
      } finally {
        close(m_Source);
        // Closing a ByteArrayOutputStream has no effect, so the captured data stays readable
        // through get().
        close(m_Target);
      }
    }

    public boolean hasError() {
      return m_HasError;
    }
  }
}
