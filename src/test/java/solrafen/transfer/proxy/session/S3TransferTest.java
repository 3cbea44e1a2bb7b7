package solrafen.transfer.proxy.session;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import solrafen.examples.TrapHost;
import solrafen.transfer.proxy.Trapd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class S3TransferTest
{
  private static S3ProxyServer sS3;
  private static Trapd sTrapd;
  private static TrapHost sHost;

  @BeforeAll
  static void start() throws Exception
  {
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
    new Random(pSize).nextBytes(result);
    return result;
  }

  private static byte[] download(String pPath) throws Exception
  {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    sHost.download(sS3.uri(pPath), out);
    return out.toByteArray();
  }

  @Test
  void uploadsAndReadsBack() throws Exception
  {
    final byte[] small = bytes(300 * 1024 + 7);
    sHost.upload(sS3.uri("/tbucket/small.bin"), new ByteArrayInputStream(small), small.length, -1);
    assertArrayEquals(small, download("/tbucket/small.bin"));
  }
}
