package solrafen.examples;

import solrafen.frameworks.browse.AsyncBrowseSession;
import solrafen.frameworks.browse.FileSet;
import solrafen.frameworks.browse.RemoteLs;
import solrafen.frameworks.io.RemoteFile;
import solrafen.frameworks.io.buffer.ByteBufferDataBuffer;
import solrafen.frameworks.io.buffer.DataBuffer;
import solrafen.frameworks.transfer.TransferDirection;
import solrafen.frameworks.transfer.TransferSection;
import solrafen.frameworks.util.log.NamedLoggers;
import solrafen.transfer.proxy.Trapd;
import solrafen.transfer.proxy.session.ProxySession;
import solrafen.transfer.proxy.session.ProxySessionManager;
import solrafen.transfer.proxy.session.ProxySessionManagerImpl;
import solrafen.transfer.proxy.session.TransferSessionConfig;
import solrafen.transfer.proxy.tx.TrapTransfer;
import solrafen.transfer.proxy.tx.TxListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import ch.qos.logback.classic.ClassicConstants;

/**
 * Example host: starts the back end through Trapd in this JVM and drives it as the transfer engine
 * would, from the command line.
 *
 * <pre>
 * upload LOCAL_FILE|- S3_URI | download S3_URI LOCAL_FILE | cancel LOCAL_FILE S3_URI
 * crash LOCAL_FILE S3_URI | resume LOCAL_FILE S3_URI | sections N LOCAL_FILE S3_URI
 * ls URI [INCLUDE_GLOB [EXCLUDE_GLOB]] | lsbatch URI [MARKER] | stat URI | du URI | mkdir URI | rm URI
 * mv SRC DST | cp SRC DST | read URI | create URI TEXT | info URI | df URI | md5sum URI
 * </pre>
 */
public class TrapHost implements TxListener.Writing, TxListener.Reading {

  private static final Logger sLog = LoggerFactory.getLogger(TrapHost.class);

  private static final long WAIT_SECONDS = 60;
  private static final AtomicInteger sIds = new AtomicInteger();

  private final Trapd mTrapd;
  private final int mChunkSize;
  private final String mSessionUuid = UUID.randomUUID().toString();
  private final Map<String, Tx> mTransfers = new ConcurrentHashMap<String, Tx>();
  private final Map<ProxySession, ProxySessionManager> mSessions = new ConcurrentHashMap<ProxySession, ProxySessionManager>();
  private volatile boolean mFailed;

  /** What the host knows of one transfer: its start, its blocks and its end. */
  static class Tx {
    final CountDownLatch mStarted = new CountDownLatch(1);
    final CountDownLatch mDone = new CountDownLatch(1);
    final Map<Long, byte[]> mBlocks = new ConcurrentHashMap<Long, byte[]>();
    final AtomicInteger mParts = new AtomicInteger();
    final ProxySession mSession;
    volatile TrapTransfer mTransfer;
    volatile Throwable mError;

    Tx(final ProxySession pSession) {
      mSession = pSession;
    }
  }

  public static void main(final String[] pArgs) throws Exception {
    if (pArgs.length < 2) {
      System.err.println("usage: TrapHost COMMAND ARGS..., see the README");
      System.exit(2);
    }
    final Trapd trapd = new Trapd();
    final TrapHost host = new TrapHost(trapd, 1024 * 1024);
    int status = 0;
    try {
      System.out.println(host.run(pArgs));
    } catch (Exception e) {
      System.err.println(pArgs[0] + " failed: " + e);
      status = 1;
    } finally {
      host.close();
      trapd.stop();
    }
    System.exit(status);
  }

  /** Runs one command line, and tells what came back. */
  public String run(final String[] pArgs) throws Exception {
    final String command = pArgs[0];
    final boolean fromLocal = command.equals("upload") || command.equals("cancel") || command.equals("crash")
        || command.equals("resume");
    final URI uri = URI.create(fromLocal ? pArgs[2] : command.equals("sections") ? pArgs[3] : pArgs[1]);
    switch (command) {
    case "crash":
      final long size = new File(pArgs[1]).length();
      try (InputStream in = new FileInputStream(pArgs[1])) {
        crash(uri, in, size, (int) ((size + mChunkSize - 1) / mChunkSize / 2));
      }
      // no clean stop: the multipart upload stays at the storage
      System.out.println("stopped the upload of [" + pArgs[1] + "] halfway, as a crashed host");
      System.out.flush();
      Runtime.getRuntime().halt(0);
      return null;
    case "resume":
      try (InputStream in = new FileInputStream(pArgs[1])) {
        final long from = resume(uri, in, new File(pArgs[1]).length());
        return "uploaded [" + pArgs[1] + "] to [" + uri.getPath() + "], going on from byte [" + from + "]";
      }
    case "sections":
      uploadSections(uri, new File(pArgs[2]), Integer.parseInt(pArgs[1]));
      return "uploaded [" + pArgs[2] + "] to [" + uri.getPath() + "] in [" + pArgs[1] + "] sections";
    case "upload":
    case "cancel":
      // "-" reads standard input, an upload of unknown size
      final boolean stdin = pArgs[1].equals("-");
      try (InputStream in = stdin ? System.in : new FileInputStream(pArgs[1])) {
        final boolean canceled = upload(uri, in, stdin ? -1 : new File(pArgs[1]).length(),
            command.equals("cancel") ? 2 : -1);
        return (canceled ? "canceled upload of [" : "uploaded [") + pArgs[1] + "] to [" + uri.getPath() + "]";
      }
    case "download":
      try (OutputStream out = new FileOutputStream(pArgs[2])) {
        download(uri, out);
      }
      return "downloaded [" + uri.getPath() + "] to [" + pArgs[2] + "]";
    case "ls":
      final FileSet filters = pArgs.length < 3 ? null
          : new FileSet(new String[] { pArgs[2] }, pArgs.length < 4 ? null : new String[] { pArgs[3] }, null, null, null);
      return list(browse(uri).remoteLs(uri, filters, null).getResult(-1));
    case "lsbatch":
      final RemoteLs batch = browse(uri).remoteLsBatch(uri, pArgs.length < 3 ? null : pArgs[2], false, false, null)
          .getResult(-1);
      return list(batch) + "next marker: " + batch.getNextMarker();
    case "stat":
      return list(stat(uri));
    case "du":
      return String.valueOf(browse(uri).remoteDu(uri, null, null).getResult(-1).getRemoteDu());
    case "mkdir":
      return "created [" + browse(uri).remoteMkdir(uri, true, null, null).getResult(-1) + "]";
    case "rm":
      browse(uri).remoteRm(uri, true, null).getResult(-1);
      return "removed [" + uri.getPath() + "]";
    case "mv":
      browse(uri).remoteMv(new URI[] { uri }, URI.create(pArgs[2]), null).getResult(-1);
      return "moved [" + uri.getPath() + "]";
    case "cp":
      browse(uri).remoteCp(new URI[] { uri }, URI.create(pArgs[2]), null).getResult(-1);
      return "copied [" + uri.getPath() + "]";
    case "read":
      return new String(browse(uri).remoteRead(uri, null, 0, -1, null).getResult(-1).asByteArray(), StandardCharsets.UTF_8);
    case "create":
      browse(uri).remoteCreate(uri, new ByteBufferDataBuffer(pArgs[2].getBytes(StandardCharsets.UTF_8)), null, null)
          .getResult(-1);
      return "created [" + uri.getPath() + "]";
    case "info":
      return browse(uri).remoteInfo(uri, null).getResult(-1);
    case "df":
      return browse(uri).remoteDf(uri, null).getResult(-1);
    case "md5sum":
      return browse(uri).remoteMd5sum(uri, null).getResult(-1);
    default:
      throw new IllegalArgumentException("Unknown command [" + command + "]");
    }
  }

  private static String list(final RemoteLs pLs) {
    final StringBuilder sb = new StringBuilder();
    for (RemoteFile f : pLs.getAllFiles()) {
      sb.append(f.getFileInfo().isDirectory() ? "d " : "- ").append(f.getFileInfo().getLength()).append('\t')
          .append(f.getPath(true)).append('\n');
    }
    return sb.toString();
  }

  public TrapHost(final Trapd pTrapd, final int pChunkSize) {
    mTrapd = pTrapd;
    mChunkSize = pChunkSize;
  }

  public ProxySessionManager getSessionManager() {
    return mTrapd.getSessionManager();
  }

  private TransferSessionConfig config(final TransferDirection pDirection) {
    final TransferSessionConfig result = new TransferSessionConfig(mChunkSize, pDirection, mSessionUuid);
    result.setTxListener(this);
    return result;
  }

  private ProxySession session(final ProxySessionManager pManager, final URI pUri,
      final TransferDirection pDirection) throws Exception {
    final ProxySession result = pManager.getOrCreate(pUri, config(pDirection));
    mSessions.put(result, pManager);
    return result;
  }

  protected ProxySession session(final URI pUri, final TransferDirection pDirection) throws Exception {
    return session(getSessionManager(), pUri, pDirection);
  }

  /**
   * Tells the session manager that this host is done with its sessions, and logs the end of its
   * session (sessionerror when a transfer failed), which ends the session's log file.
   */
  public void close() {
    for (Map.Entry<ProxySession, ProxySessionManager> s : mSessions.entrySet()) {
      s.getValue().finishedWith(s.getKey(), this);
    }
    mSessions.clear();
    MDC.put(NamedLoggers.MDC_KEY_SESSION_ID, mSessionUuid);
    MDC.put(NamedLoggers.MDC_KEY_SESSION_ERROR, String.valueOf(mFailed));
    sLog.info(ClassicConstants.FINALIZE_SESSION_MARKER, "End of session [" + mSessionUuid + "]");
    MDC.remove(NamedLoggers.MDC_KEY_SESSION_ERROR);
    MDC.remove(NamedLoggers.MDC_KEY_SESSION_ID);
  }

  private Tx start(final ProxySession pSession, final TrapTransfer pTransfer) throws Exception {
    final Tx tx = new Tx(pSession);
    mTransfers.put(pTransfer.getId(), tx);
    pSession.startTransfer(pTransfer, this);
    await(tx.mStarted);
    if (tx.mError != null) {
      mTransfers.remove(pTransfer.getId());
      throw new IOException("Transfer start failed: " + tx.mError, tx.mError);
    }
    return tx;
  }

  private void end(final ProxySession pSession, final String pId, final Tx pTx) throws Exception {
    // a transfer with nothing left to finalize ends at once, others tell their end
    if (pSession.finishTransfer(pId) == null) await(pTx.mDone);
    pSession.transferFinished(pId);
    mTransfers.remove(pId);
    if (pTx.mError != null) throw new IOException("Transfer failed: " + pTx.mError, pTx.mError);
  }

  private static void await(final CountDownLatch pLatch) throws Exception {
    if (!pLatch.await(WAIT_SECONDS, TimeUnit.SECONDS)) throw new IOException("No answer from the back end");
  }

  private String newId(final TransferDirection pDirection) {
    return sIds.incrementAndGet() + ":" + (pDirection == TransferDirection.UPLOAD ? "u:" : "d:") + mSessionUuid;
  }

  /**
   * Uploads pIn to pUri.
   * @param pSize the size, or -1 when unknown
   * @param pCancelAfter cancels the upload after that many blocks, or never when negative
   * @return true when the upload was canceled
   */
  public boolean upload(final URI pUri, final InputStream pIn, final long pSize, final int pCancelAfter)
      throws Exception {
    return upload(session(pUri, TransferDirection.UPLOAD), newUpload(pUri, pSize), pIn, pCancelAfter, false) < 0;
  }

  /**
   * Uploads pIn to pUri with resume allowed: the back end finds what an interrupted upload left.
   * @return the byte that the upload went on from
   */
  public long resume(final URI pUri, final InputStream pIn, final long pSize) throws Exception {
    final TrapTransfer transfer = newUpload(pUri, pSize);
    transfer.setAllowResume(true);
    return upload(session(pUri, TransferDirection.UPLOAD), transfer, pIn, -1, false);
  }

  /**
   * Sends the first pBlocks blocks of pIn through a back end of its own, waits for their whole
   * parts, then leaves the upload as a crashed host would: its multipart upload stays at the storage.
   */
  public void crash(final URI pUri, final InputStream pIn, final long pSize, final int pBlocks) throws Exception {
    final ProxySession session = new ProxySessionManagerImpl(mTrapd.getTrapServices()).getOrCreate(pUri,
        config(TransferDirection.UPLOAD));
    upload(session, newUpload(pUri, pSize), pIn, pBlocks, true);
  }

  /**
   * Uploads pFile to pUri in pCount sections in parallel, each from its own session (of a back end
   * of its own), with one unique id. The sections start on the part boundaries of the part size that
   * the back end configures for them.
   */
  public void uploadSections(final URI pUri, final File pFile, final int pCount) throws Exception {
    final long size = pFile.length();
    final String uniqueId = UUID.randomUUID().toString();
    final TrapTransfer probe = newUpload(pUri, size);
    probe.setChunkSize(mChunkSize);
    probe.setTransferSection(new TransferSection(uniqueId, 0, size));
    session(pUri, TransferDirection.UPLOAD).getUploadConfig(probe, this);
    final long part = probe.getPartSize();
    final long length = ((size + pCount - 1) / pCount + part - 1) / part * part;
    final ExecutorService sections = Executors.newCachedThreadPool();
    try {
      final List<Future<Long>> done = new ArrayList<Future<Long>>();
      for (long start = 0; start < size; start += length) {
        final TrapTransfer transfer = newUpload(pUri, size);
        transfer.setTransferSection(new TransferSection(uniqueId, start, Math.min(length, size - start)));
        final ProxySession session = session(new ProxySessionManagerImpl(mTrapd.getTrapServices()), pUri,
            TransferDirection.UPLOAD);
        done.add(sections.submit(() -> {
          try (InputStream in = new FileInputStream(pFile)) {
            return upload(session, transfer, in, -1, false);
          }
        }));
      }
      for (Future<Long> f : done) f.get();
    } finally {
      sections.shutdown();
    }
  }

  private TrapTransfer newUpload(final URI pUri, final long pSize) {
    return new TrapTransfer(newId(TransferDirection.UPLOAD), pUri, TransferDirection.UPLOAD, pSize);
  }

  /**
   * Starts pTransfer and writes pIn (a whole file) from the byte that the back end gives (0, the
   * section's start, or where a resume goes on from) to the end of the file or of the section, in
   * chunks of write buffers borrowed from the upload pool, then ends it.
   * @param pStopAfter stops after that many blocks when not negative: cancels the upload, or with
   * pCrash leaves it once its whole parts are sent
   * @return the byte the upload went on from, -1 when it stopped
   */
  private long upload(final ProxySession pSession, final TrapTransfer pTransfer, final InputStream pIn,
      final int pStopAfter, final boolean pCrash) throws Exception {
    final String id = pTransfer.getId();
    final Tx tx = start(pSession, pTransfer);
    final long from = tx.mTransfer.getLowestContiguousByte();
    final TransferSection section = pTransfer.getTransferSection();
    long left = section == null ? Long.MAX_VALUE : section.getStartOffset() + section.getLength() - from;
    pIn.skipNBytes(from);
    final byte[] chunk = new byte[mChunkSize];
    long block = from / mChunkSize;
    for (int n, sent = 0; left > 0 && (n = pIn.readNBytes(chunk, 0, (int) Math.min(chunk.length, left))) > 0;
        block++, sent++) {
      if (sent == pStopAfter) {
        if (pCrash) {
          final long parts = (long) sent * mChunkSize / tx.mTransfer.getPartSize();
          while (tx.mParts.get() < parts && tx.mError == null) Thread.sleep(2);
          return -1;
        }
        pSession.cancelTransfer(id);
        final boolean canceled = pSession.isTransferCanceled(id);
        pSession.transferFinished(id);
        mTransfers.remove(id);
        if (!canceled) throw new IOException("Transfer not canceled: " + id);
        return -1;
      }
      left -= n;
      final DataBuffer buffer = mTrapd.getTrapServices().getUploadSystemPool().borrowBuffer(n);
      buffer.clear();
      buffer.asByteBuffer().put(chunk, 0, n);
      buffer.flip();
      pSession.write(id, block, buffer);
    }
    end(pSession, id, tx);
    return from;
  }

  /** Downloads pUri into pOut. */
  public void download(final URI pUri, final OutputStream pOut) throws Exception {
    final long size = stat(pUri).getTargetFile().getFileInfo().getLength();
    final ProxySession session = session(pUri, TransferDirection.DOWNLOAD);
    final String id = newId(TransferDirection.DOWNLOAD);
    final Tx tx = start(session, new TrapTransfer(id, pUri, TransferDirection.DOWNLOAD, size));
    final long blocks = (size + mChunkSize - 1) / mChunkSize;
    for (long b = 0; b < blocks && tx.mError == null; b++) {
      session.read(id, b);
    }
    for (long b = 0; b < blocks && tx.mError == null; b++) {
      while (!tx.mBlocks.containsKey(b) && tx.mError == null) Thread.sleep(2);
      if (tx.mError == null) pOut.write(tx.mBlocks.remove(b));
    }
    end(session, id, tx);
  }

  public AsyncBrowseSession browse(final URI pUri) throws Exception {
    return session(pUri, TransferDirection.DOWNLOAD).getBrowseSession();
  }

  public RemoteLs stat(final URI pUri) throws Exception {
    return browse(pUri).remoteStat(pUri, true, null).getResult(-1);
  }

  // --- TxListener ---------------------------------------------------------------------------

  @Override
  public void transferStarted(final TrapTransfer pTransfer, final Throwable pError) {
    if (pError != null) mFailed = true;
    final Tx tx = mTransfers.get(pTransfer.getId());
    if (tx != null) {
      tx.mTransfer = pTransfer;
      tx.mError = pError;
      tx.mStarted.countDown();
    }
  }

  @Override
  public void transferFinalized(final TrapTransfer pTransfer, final long pEndTime) {
    final Tx tx = mTransfers.get(pTransfer.getId());
    if (tx != null) tx.mDone.countDown();
  }

  @Override
  public void transferFinalizationError(final String pFileId, final long pStartTransferTime, final Throwable pError) {
    fail(pFileId, pError);
  }

  private void fail(final String pFileId, final Throwable pError) {
    mFailed = true;
    final Tx tx = mTransfers.get(pFileId);
    if (tx != null) {
      tx.mError = pError;
      tx.mStarted.countDown();
      tx.mDone.countDown();
    }
  }

  @Override
  public boolean isAutoReleaseBuffer() {
    return false;
  }

  @Override
  public String getBufferDestinationOwnerUuid() {
    return null;
  }

  @Override
  public void blockTransferStarted(String pFileId, long pOffset, long pStartTopStreamTime, int pInflightBlockCount) {}

  /** A block read: pOffset is the block id. */
  @Override
  public void blockTransferFinished(String pFileId, long pOffset, DataBuffer pBuffer, long pStartWriteTime,
      long pEndWriteTime, int pInflightBlockCount, int pCallCount) {
    final Tx tx = mTransfers.get(pFileId);
    if (tx == null) return;
    tx.mBlocks.put(pOffset, pBuffer.asByteArray());
    try {
      tx.mSession.releaseData(pFileId, pOffset);
    } catch (Exception e) {
      fail(pFileId, e);
    }
  }

  @Override
  public void blockTransferError(String pFileId, long pOffset, long pStartWriteTime, Throwable pError,
      int pInflightBlockCount, int pCallCount) {
    fail(pFileId, pError);
  }

  @Override
  public void partTransferFinished(String pFileId, long pPartId, long pOffset, long pStartWriteTime,
      long pEndWriteTimestamp, int pInflightBlockCount, int pCallCount) {
    final Tx tx = mTransfers.get(pFileId);
    if (tx != null) tx.mParts.incrementAndGet();
  }

  @Override
  public void blockTransferStarted(String pFileId, long pOffset, long pLen, long pStartWriteTime,
      int pInflightBlockCount) {}

  @Override
  public void blockTransferFinished(String pFileId, long pOffset, long pLen, long pStartTransferTime,
      long pEndTransferTime, int pInflightBlockCount) {}

  @Override
  public void blockTransferError(String pFileId, long pOffset, long pLen, long pStartWriteTimestamp, Throwable pError,
      int pInflightBlockCount, int pCallCount) {
    fail(pFileId, pError);
  }
}
