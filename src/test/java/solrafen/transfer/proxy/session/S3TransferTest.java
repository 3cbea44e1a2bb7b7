/*
 * Runs whole transfers through a Trapd back end against an S3ProxyServer, driven by one shared
 * TrapHost with 1 MiB blocks, and checks round trips byte for byte, cancel, crash and resume,
 * parallel sections, content type and failures. start must run first: it sets the size properties
 * before the servers and Trapd are built and creates the bucket tbucket, which every test writes
 * into under its own key. Checks on what stays at the storage go past the host, straight to the
 * S3Connector behind a browse session.
 */
package solrafen.transfer.proxy.session;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import solrafen.examples.TrapHost;
import solrafen.frameworks.httpclient.entity.MimeTypes;
import solrafen.frameworks.httpclient.entity.MimeTypesConfig;
import solrafen.frameworks.io.buffer.DataBuffer;
import solrafen.frameworks.transfer.TransferDirection;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.tx.InvalidRequestException;
import solrafen.transfer.proxy.Trapd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import com.amazonaws.services.s3.model.ListMultipartUploadsRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class S3TransferTest
{
  private static final int MIB = 1024 * 1024;
  private static S3ProxyServer sS3;
  private static Trapd sTrapd;
  private static TrapHost sHost;

  @BeforeAll
  static void start() throws Exception
  {
    // The expectations below rest on these sizes: an 11 MiB file is above the single-put limit,
    // and the resume test counts on 5 MiB upload parts.
    System.setProperty("solrafen.transfer.max-single-put", "5m");
    System.setProperty("solrafen.transfer.upload.part-size", "5m");
    System.setProperty("solrafen.transfer.download.part-size", "4m");
    sS3 = new S3ProxyServer();
    sTrapd = new Trapd();
    sHost = new TrapHost(sTrapd, 1024 * 1024);
    assertTrue(sHost.browse(sS3.uri("/tbucket")).remoteMkdir(sS3.uri("/tbucket"), true, null, null).getResult(-1));
  }

  @AfterAll
  static void stop()
  {
    sTrapd.stop();
    sS3.stop();
  }

  private static byte[] bytes(int pSize)
  {
    final byte[] result = new byte[pSize];
    // Seeding with the size makes the content depend only on the size, so bytes(1000) gives the
    // same array on each call.
    new Random(pSize).nextBytes(result);
    return result;
  }

  private static byte[] download(String pPath) throws Exception
  {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    sHost.download(sS3.uri(pPath), out);
    return out.toByteArray();
  }

  private static S3Connector connector() throws Exception
  {
    // Reaches the remote session behind a browse session on the bucket, so tests can ask the
    // storage client directly about objects and multipart uploads.
    return (S3Connector) ((BaseProxySession) sTrapd.getSessionManager()
        .getOrCreate(sS3.uri("/tbucket"), new BrowseSessionConfig("test"))).getRemoteSession();
  }

  private static void upload(String pPath, byte[] pBytes, long pSize) throws Exception
  {
    // TrapHost.upload returns true only when it canceled, and a cancel count of -1 never cancels,
    // so a plain upload must return false.
    assertFalse(sHost.upload(sS3.uri(pPath), new ByteArrayInputStream(pBytes), pSize, -1));
  }

  @Test
  void uploadsAndReadsBack() throws Exception
  {
    // Below one 1 MiB block and below the single-put limit, so the whole file goes as one partial
    // block.
    final byte[] small = bytes(300 * 1024 + 7);
    upload("/tbucket/small.bin", small, small.length);
    assertArrayEquals(small, download("/tbucket/small.bin"));

    // above the single-put limit: parts of 5 MiB
    final byte[] large = bytes(11 * 1024 * 1024 + 3);
    upload("/tbucket/large.bin", large, large.length);
    assertArrayEquals(large, download("/tbucket/large.bin"));

    // unknown size
    upload("/tbucket/dynamic.bin", large, -1);
    assertArrayEquals(large, download("/tbucket/dynamic.bin"));
    final byte[] dynSmall = bytes(1000);
    upload("/tbucket/dynsmall.bin", dynSmall, -1);
    assertArrayEquals(dynSmall, download("/tbucket/dynsmall.bin"));
  }

  @Test
  void aBlockReadAgainBeforeItsReleaseIsDeliveredFromItsKeptBuffer() throws Exception
  {
    final byte[] small = bytes(1000);
    upload("/tbucket/again.bin", small, small.length);
    final List<DataBuffer> delivered = new CopyOnWriteArrayList<DataBuffer>();
    // The first delivery asks for the same block again and returns without calling super, so that
    // block is neither kept nor released; the second delivery goes through super, which stores and
    // releases it, and the download can end.
    final TrapHost host = new TrapHost(sTrapd, MIB)
    {
      @Override
      public void blockTransferFinished(String pFileId, long pOffset, DataBuffer pBuffer, long pStartWriteTime,
          long pEndWriteTime, int pInflightBlockCount, int pCallCount)
      {
        delivered.add(pBuffer);
        if (delivered.size() == 1) {
          // the host asks for the block again before it releases it
          try {
            session(sS3.uri("/tbucket/again.bin"), TransferDirection.DOWNLOAD).read(pFileId, pOffset);
          } catch (Exception e) {
            throw new IllegalStateException(e);
          }
          return;
        }
        super.blockTransferFinished(pFileId, pOffset, pBuffer, pStartWriteTime, pEndWriteTime, pInflightBlockCount,
            pCallCount);
      }
    };
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    host.download(sS3.uri("/tbucket/again.bin"), out);
    assertArrayEquals(small, out.toByteArray());
    assertEquals(2, delivered.size());
    // The second delivery must hand back the very buffer object of the first.
    assertSame(delivered.get(0), delivered.get(1));
  }

  @Test
  void uploadedObjectsTakeTheirContentTypeFromMimeTypes() throws Exception
  {
    // as TrapServices does with trap.properties
    final Properties props = new Properties();
    props.setProperty(MimeTypesConfig.MIME_TYPES_ENABLED_PROP, "true");
    MimeTypes.createInstance(props);
    try {
      upload("/tbucket/notes.txt", bytes(10), 10);
    } finally {
      // Restores MimeTypes in finally so that later uploads in the same JVM don't carry the
      // enabled setting.
      MimeTypes.createInstance(new Properties());
    }
    assertEquals("text/plain", connector().getClient().getObjectMetadata("tbucket", "notes.txt").getContentType());
  }

  @Test
  void cancelAbortsTheMultipartUpload() throws Exception
  {
    final byte[] large = bytes(11 * 1024 * 1024);
    // Cancels after 6 blocks, 6 MiB of an 11 MiB file sent as a multipart upload; the checks then
    // find no multipart upload left and no object under the key.
    assertTrue(sHost.upload(sS3.uri("/tbucket/canceled.bin"), new ByteArrayInputStream(large), large.length, 6));
    final S3Connector c = connector();
    assertTrue(c.getClient().listMultipartUploads(new ListMultipartUploadsRequest("tbucket")).getMultipartUploads()
        .isEmpty());
    assertNull(c.getObjects().getObjectProperties("tbucket", "canceled.bin"));
  }

  private static void assertNothingLeftFor(String pKey) throws Exception
  {
    assertTrue(connector().getClient().listMultipartUploads(new ListMultipartUploadsRequest("tbucket"))
        .getMultipartUploads().isEmpty());
    // Besides open multipart uploads, the key with the .partial suffix must not exist as an
    // object.
    assertNull(connector().getObjects().getObjectProperties("tbucket", pKey + ".partial"));
  }

  @Test
  void resumesAnInterruptedUploadOrStartsOver() throws Exception
  {
    final byte[] file = bytes(17 * MIB + 5);
    // two whole parts of 5 MiB sent, then the host stops as a crashed one would
    sHost.crash(sS3.uri("/tbucket/resumed.bin"), new ByteArrayInputStream(file), file.length, 10);
    assertEquals(10 * MIB, sHost.resume(sS3.uri("/tbucket/resumed.bin"), new ByteArrayInputStream(file), file.length));
    assertArrayEquals(file, download("/tbucket/resumed.bin"));
    assertNothingLeftFor("resumed.bin");

    // without resume, the upload left behind is aborted
    sHost.crash(sS3.uri("/tbucket/over.bin"), new ByteArrayInputStream(file), file.length, 10);
    upload("/tbucket/over.bin", file, file.length);
    assertArrayEquals(file, download("/tbucket/over.bin"));
    assertNothingLeftFor("over.bin");
  }

  @Test
  void uploadsAFileInParallelSections() throws Exception
  {
    final byte[] file = bytes(23 * MIB + 9);
    final File local = File.createTempFile("sections", ".bin");
    local.deleteOnExit();
    Files.write(local.toPath(), file);
    // The section length is ceil(size / 3) rounded up to the part size; with 5 MiB parts, 8039086
    // bytes round up to 10 MiB, giving sections at 0, 10 MiB and 20 MiB, the last 3 MiB + 9 bytes
    // long.
    sHost.uploadSections(sS3.uri("/tbucket/sections.bin"), local, 3);
    assertArrayEquals(file, download("/tbucket/sections.bin"));
    assertNothingLeftFor("sections.bin");
  }

  @Test
  void uploadOntoAFolderAndDownloadOfAMissingObjectFail() throws Exception
  {
    assertTrue(sHost.browse(sS3.uri("/tbucket/folder/")).remoteMkdir(sS3.uri("/tbucket/folder/"), true, null, null)
        .getResult(-1));
    final IOException onFolder = assertThrows(IOException.class,
        () -> upload("/tbucket/folder", bytes(10), 10));
    // TrapHost wraps the back end's error as the cause of the IOException it throws, so the cause
    // carries the issue code.
    assertEquals(TrapError.PATH_ALREADY_EXISTS, ((InvalidRequestException) onFolder.getCause()).getTrapIssue());
    // The missing object can already fail in the stat that download runs for the size, so any
    // Exception is accepted.
    assertThrows(Exception.class, () -> download("/tbucket/missing.bin"));
  }
}
