package solrafen.transfer.proxy.session;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import solrafen.frameworks.browse.AsyncBrowseSession;
import solrafen.frameworks.browse.BrowseErrCode;
import solrafen.frameworks.browse.BrowseException;
import solrafen.frameworks.browse.FileSet;
import solrafen.frameworks.browse.RemoteLs;
import solrafen.frameworks.browse.clouds.Browsable;
import solrafen.frameworks.io.RemoteFile;
import solrafen.frameworks.io.buffer.ByteBufferDataBuffer;
import solrafen.transfer.proxy.Trapd;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.tx.InvalidRequestException;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import org.apache.commons.codec.digest.DigestUtils;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.UploadPartRequest;

class S3BrowseTest
{
  private static S3ProxyServer sS3;
  private static Trapd sTrapd;
  private static AsyncBrowseSession sBrowse;

  @BeforeAll
  static void start() throws Exception
  {
    sS3 = new S3ProxyServer();
    sTrapd = new Trapd();
    sBrowse = sTrapd.getSessionManager().getOrCreate(sS3.uri("/"), new BrowseSessionConfig("test")).getBrowseSession();
    assertTrue(sBrowse.remoteMkdir(uri("/bbucket"), true, null, null).getResult(-1));
    assertTrue(sBrowse.remoteMkdir(uri("/bbucket/a/b"), true, null, null).getResult(-1));
    assertTrue(sBrowse.remoteMkdir(uri("/mbucket"), true, null, null).getResult(-1));
    for (String f : new String[] { "/bbucket/a/x.txt", "/bbucket/a/y.log", "/bbucket/a/b/z.txt", "/bbucket/top.txt" }) {
      create(f, f);
    }
  }

  @AfterAll
  static void stop()
  {
    sTrapd.stop();
    sS3.stop();
  }

  private static URI uri(String pPath)
  {
    return sS3.uri(pPath);
  }

  private static void create(String pPath, String pText) throws Exception
  {
    sBrowse.remoteCreate(uri(pPath), new ByteBufferDataBuffer(pText.getBytes(StandardCharsets.UTF_8)), null, null)
        .getResult(-1);
  }

  private static String read(String pPath) throws Exception
  {
    return new String(sBrowse.remoteRead(uri(pPath), null, 0, -1, null).getResult(-1).asByteArray(),
        StandardCharsets.UTF_8);
  }

  private static TreeSet<String> names(RemoteLs pLs)
  {
    final TreeSet<String> result = new TreeSet<String>();
    for (RemoteFile f : pLs.getRemoteFiles()) result.add(f.getBaseName(true));
    return result;
  }

  private static BrowseErrCode error(Exception pE)
  {
    return ((BrowseException) pE).getBrowseErrCode();
  }

  @Test
  void listsWithFiltersAndInBatches() throws Exception
  {
    assertTrue(names(sBrowse.remoteLs(uri("/"), null, null).getResult(-1)).contains("bbucket"));
    assertEquals(new TreeSet<String>(Arrays.asList("a", "top.txt")),
        names(sBrowse.remoteLs(uri("/bbucket"), null, null).getResult(-1)));
    assertEquals(new TreeSet<String>(Arrays.asList("b", "x.txt", "y.log")),
        names(sBrowse.remoteLs(uri("/bbucket/a/"), null, null).getResult(-1)));
    final FileSet txt = new FileSet(new String[] { "*.txt", "*.log" }, new String[] { "x*" }, null, null, null);
    assertEquals(new TreeSet<String>(Arrays.asList("y.log")),
        names(sBrowse.remoteLs(uri("/bbucket/a"), txt, null).getResult(-1)));
    final RemoteLs batch = sBrowse.remoteLsBatch(uri("/bbucket/"), null, true, false, null).getResult(-1);
    assertEquals(new TreeSet<String>(Arrays.asList("a", "b", "top.txt", "x.txt", "y.log", "z.txt")), names(batch));
    assertNull(batch.getNextMarker());

    // pages of one entry, a folder listed once
    final S3Connector.Objects objects = ((S3Connector) ((BaseProxySession) sTrapd.getSessionManager()
        .getOrCreate(uri("/"), new BrowseSessionConfig("test"))).getRemoteSession()).getObjects();
    final List<String> paged = new ArrayList<String>();
    String marker = null;
    do {
      final Browsable.BrowseResult<S3ObjectSummary> r = objects.listDirectory("bbucket", "a/", false, true, marker, 1, false);
      for (S3ObjectSummary o : r.getObjects()) paged.add(o.getKey());
      paged.addAll(Arrays.asList(r.getCommonPrefixes()));
      marker = r.getPriorLastKey();
    } while (marker != null);
    assertEquals(Arrays.asList("a/", "a/b/", "a/x.txt", "a/y.log"), paged);
  }

  @Test
  void statsDuAndContent() throws Exception
  {
    final RemoteLs file = sBrowse.remoteStat(uri("/bbucket/a/x.txt"), true, null).getResult(-1);
    assertFalse(file.isDirectory());
    assertEquals("/bbucket/a/x.txt".length(), file.getTargetFile().getFileInfo().getLength());
    assertTrue(sBrowse.remoteStat(uri("/bbucket/a"), true, null).getResult(-1).isDirectory());
    assertTrue(sBrowse.remoteStat(uri("/bbucket"), true, null).getResult(-1).isDirectory());
    final Exception missing = assertThrows(Exception.class,
        () -> sBrowse.remoteStat(uri("/bbucket/none"), true, null).getResult(-1));
    assertSame(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY, error(missing));

    assertEquals("/bbucket/a/b/z.txt", read("/bbucket/a/b/z.txt"));
    assertEquals(50, sBrowse.remoteDu(uri("/bbucket/a"), null, null).getResult(-1)
        .getRemoteDu().getSize());
    assertEquals(32, sBrowse.remoteMd5sum(uri("/bbucket/top.txt"), null).getResult(-1).length());
    assertTrue(sBrowse.remoteDf(uri("/bbucket"), null).getResult(-1).contains("bbucket"));
    assertNotNull(sBrowse.remoteInfo(uri("/bbucket"), null).getResult(-1));
  }

  @Test
  void md5sumOfAMultipartObjectIsThatOfItsBytes() throws Exception
  {
    final AmazonS3 client = ((S3Connector) ((BaseProxySession) sTrapd.getSessionManager()
        .getOrCreate(uri("/"), new BrowseSessionConfig("test"))).getRemoteSession()).getClient();
    final byte[] bytes = new byte[5 * 1024 * 1024 + 10];
    new Random(1).nextBytes(bytes);
    final String id = client.initiateMultipartUpload(new InitiateMultipartUploadRequest("bbucket", "parts.bin"))
        .getUploadId();
    final List<PartETag> etags = new ArrayList<PartETag>();
    for (int n = 1, off = 0; off < bytes.length; n++, off += 5 * 1024 * 1024) {
      final int len = Math.min(5 * 1024 * 1024, bytes.length - off);
      etags.add(client.uploadPart(new UploadPartRequest().withBucketName("bbucket").withKey("parts.bin")
          .withUploadId(id).withPartNumber(n).withPartSize(len)
          .withInputStream(new ByteArrayInputStream(bytes, off, len))).getPartETag());
    }
    client.completeMultipartUpload(new CompleteMultipartUploadRequest("bbucket", "parts.bin", id, etags));
    assertEquals(DigestUtils.md5Hex(bytes), sBrowse.remoteMd5sum(uri("/bbucket/parts.bin"), null).getResult(-1));
    sBrowse.remoteRm(uri("/bbucket/parts.bin"), false, null).getResult(-1);
  }

  @Test
  void movesCopiesAndRemoves() throws Exception
  {
    create("/mbucket/m/one.txt", "one");
    create("/mbucket/m/sub/two.txt", "two");
    sBrowse.remoteCp(new URI[] { uri("/mbucket/m/one.txt") }, uri("/mbucket/m/copy.txt"), null).getResult(-1);
    sBrowse.remoteMv(new URI[] { uri("/mbucket/m/copy.txt") }, uri("/mbucket/m/moved.txt"), null).getResult(-1);
    assertEquals("one", read("/mbucket/m/moved.txt"));
    assertThrows(Exception.class, () -> read("/mbucket/m/copy.txt"));
    sBrowse.remoteCp(new URI[] { uri("/mbucket/m/sub") }, uri("/mbucket/m2"), null).getResult(-1);
    assertEquals("two", read("/mbucket/m2/two.txt"));

    final Exception notEmpty = assertThrows(Exception.class,
        () -> sBrowse.remoteRm(uri("/mbucket/m"), false, null).getResult(-1));
    assertSame(BrowseErrCode.DIRECTORY_NOT_EMPTY, error(notEmpty));
    sBrowse.remoteRm(uri("/mbucket/m"), true, null).getResult(-1);
    assertThrows(Exception.class, () -> sBrowse.remoteStat(uri("/mbucket/m"), true, null).getResult(-1));
    sBrowse.remoteMv(new URI[] { uri("/mbucket/m2") }, uri("/mbucket/m3"), null).getResult(-1);
    assertEquals("two", read("/mbucket/m3/two.txt"));
    sBrowse.remoteRm(uri("/mbucket/m3/two.txt"), false, null).getResult(-1);
    assertThrows(Exception.class, () -> read("/mbucket/m3/two.txt"));
  }

  @Test
  void sessionsAndTheirErrors() throws Exception
  {
    final ProxySessionManagerImpl manager = sTrapd.getSessionManager();
    assertSame(manager.getOrCreate(uri("/bbucket/a"), new BrowseSessionConfig("test")),
        manager.getOrCreate(uri("/other"), new BrowseSessionConfig("test")));
    assertTrue(manager.reportSessionsStatus() >= 1);

    final InvalidRequestException scheme = assertThrows(InvalidRequestException.class,
        () -> manager.getOrCreate(URI.create("nope://id:key@127.0.0.1/b"), new BrowseSessionConfig("test")));
    assertEquals(TrapError.UNKNOWN_PROTOCOL_OR_SESSION_CREATION_FAILURE, scheme.getTrapIssue());
    final InvalidRequestException noUser = assertThrows(InvalidRequestException.class,
        () -> manager.getOrCreate(URI.create(uri("/b").toString().replaceFirst("local-id:local-secret@", "")),
            new BrowseSessionConfig("test")));
    assertEquals(TrapError.INVALID_LOGIN_PASSWORD, noUser.getTrapIssue());

    final AsyncBrowseSession wrong = manager.getOrCreate(sS3.uri(S3ProxyServer.ID, "wrong", "/"),
        new BrowseSessionConfig("test")).getBrowseSession();
    final Exception denied = assertThrows(Exception.class,
        () -> wrong.remoteLs(sS3.uri(S3ProxyServer.ID, "wrong", "/bbucket"), null, null).getResult(-1));
    assertSame(BrowseErrCode.SESSION_AUTHENTICATION_FAILURE, error(denied));
  }
}
