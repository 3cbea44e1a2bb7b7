package solrafen.transfer.proxy.mngmt.statistics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import solrafen.examples.TrapHost;
import solrafen.transfer.proxy.Trapd;
import solrafen.transfer.proxy.session.S3ProxyServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class TransferStatsLogParserTest
{
  private static List<String> parse(String pLog) throws Exception
  {
    final File log = File.createTempFile("transfer-stats", ".log");
    final File out = new File(log.getPath() + ".tab");
    Files.write(log.toPath(), pLog.getBytes(StandardCharsets.UTF_8));
    new TransferStatsLogParser(log.getPath()).report(out.getPath());
    return Files.readAllLines(out.toPath());
  }

  /** The columns of a global line: ts, cpu, http avg and max, empty pools, allocations, ... */
  private static String[] columns(String pLine)
  {
    return pLine.trim().split("\\s*\\t\\s*");
  }

  @Test
  void parsesTheLinesOfRealTransfers() throws Exception
  {
    final S3ProxyServer s3 = new S3ProxyServer();
    final Trapd trapd = new Trapd();
    try {
      // an uploading and a downloading host, whose sessions last until they close
      final TrapHost up = new TrapHost(trapd, 256 * 1024);
      final TrapHost down = new TrapHost(trapd, 256 * 1024);
      final TransferStatsLogger logger = new TransferStatsLogger(trapd.getTrapServices().getTransferStatsCollector());
      logger.getTransferStatsReport();
      up.browse(s3.uri("/stats-bucket")).remoteMkdir(s3.uri("/stats-bucket"), true, null, null).getResult(-1);
      final byte[] data = new byte[1024 * 1024];
      up.upload(s3.uri("/stats-bucket/f.bin"), new ByteArrayInputStream(data), data.length, -1);
      down.download(s3.uri("/stats-bucket/f.bin"), new ByteArrayOutputStream());
      final TransferStatsReport report = logger.getTransferStatsReport();
      assertTrue(report.hasTransfer(), report.toString());

      // the line as the TRANSFER_STATS log has it
      final String logged = Files.readAllLines(new File("logs/transfer-stats.log").toPath()).stream()
          .filter(l -> l.endsWith(report.toString())).findFirst().orElseThrow();
      final List<String> tab = parse(logged + "\n");
      final String[] written = logged.substring(logged.indexOf('=') + 1, logged.indexOf(" browse")).split("/");
      final String[] globals = columns(tab.get(1));
      assertEquals(22, globals.length, tab.get(1));
      assertEquals(written[3], globals[2]);
      assertEquals(written[4], globals[3]);
      assertEquals(written[7], globals[6]);
      assertEquals("1", globals[10]);
      assertEquals("1", globals[16]);
      // a block per session, with its line of the poll
      final String all = String.join("\n", tab);
      assertTrue(all.contains(" upload\n#    ts") && all.contains(" download\n#    ts"), all);
      assertEquals(2 + 2 * 4, tab.size(), all);
    } finally {
      trapd.stop();
      s3.stop();
    }
  }

  @Test
  void parsesIdleLinesAndRefusesAMalformedOne() throws Exception
  {
    // no transfer sections: the line is passed over
    assertEquals(1, parse("x ts/cpu/th/http-avg/max/epools/alloc/utiz=1797200000000/0.5/4/0.0/0/0.0/0.0"
        + " browse cur/max=0/0\n").size());

    final String idle = "2026-12-14 10:00:00.000 ts/cpu/th/http-avg/max/epools/alloc/utiz="
        + "1797200000000/0.50/40/1.5/3/25.0/0.0/7/1/0.3/0.0 browse cur/max=1/2"
        + " up sesscur/max=0/0 parts avg/cur/bytes=0.0/0/0 [] retry/mbps=0/0.0"
        + " down sesscur/max=0/0 parts avg/cur/bytes=0.0/0/0 [] retry/mbps=0/0.0\n";
    // cut short before its download section: passed over too
    assertEquals(1, parse(idle.substring(0, idle.indexOf(" down sess")) + "\n").size());
    final String[] globals = columns(parse("a line of another logger\n" + idle).get(1));
    assertEquals("0.50", globals[1]);
    assertEquals("1.5", globals[2]);
    assertEquals("3", globals[3]);
    assertEquals("25.00", globals[4]);
    assertEquals("7", globals[6]);
    assertEquals("1", globals[7]);
    assertEquals("2", globals[9]);

    assertThrows(NumberFormatException.class, () -> parse(idle.replace("1797200000000", "yesterday")));
  }
}
