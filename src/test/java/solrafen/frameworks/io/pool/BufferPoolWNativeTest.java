/*
 * Exercises a buffer pool backed by a native pool, with large 64 KiB buffers in pools[0] and small
 * ones in pools[1]. It borrows until the pool is exhausted and reuses returned buffers, and it
 * checks the minimum-free rule of the small-buffer pool. It also hands a buffer to an owner and
 * releases it by owner, and reads the pool figures from a statistics report. Each test gets a
 * fresh pool from createPool, and destroyPool closes it and shuts down its native pool afterwards.
 */
package solrafen.frameworks.io.pool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import solrafen.frameworks.io.buffer.DataBuffer;
import solrafen.frameworks.io.buffer.NativeDataBuffer;
import solrafen.transfer.proxy.mngmt.statistics.TransferStatsCollector;
import solrafen.transfer.proxy.mngmt.statistics.TransferStatsReport;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BufferPoolWNativeTest
{
  private BufferPoolWNative mPool;

  @BeforeEach
  void createPool() throws Exception {
    // The small pool's capacity and buffer size are set only around construction and cleared in
    // finally, so they do not leak into other tests.
    System.setProperty("system.buffer-pool.secondary.max-capacity", "20");
    System.setProperty("system.buffer-pool.secondary.buffer-size", "1024");
    try {
      // Two large buffers of 64 KiB: the asserts below show that a third large borrow cannot be
      // served.
      mPool = new BufferPoolWNative(64 * 1024, 2);
    } finally {
      System.clearProperty("system.buffer-pool.secondary.max-capacity");
      System.clearProperty("system.buffer-pool.secondary.buffer-size");
    }
  }

  @AfterEach
  void destroyPool() throws Exception {
    mPool.close();
    mPool.getNativePool().shutDown();
  }

  @Test
  void borrowsUntilExhaustedAndReusesReturnedBuffers() throws Exception {
    final DataBuffer a = mPool.borrowBuffer(64 * 1024);
    final DataBuffer b = mPool.borrowBuffer(1000);
    assertEquals(64 * 1024, a.getLength());
    assertEquals(1000, b.getLength());
    // The two borrows land in different sub-pools, the 64 KiB one in pools[0] and the 1000-byte
    // one in pools[1], so their in-use counts are summed.
    assertEquals(2, mPool.getStatistics().getPools()[0].getInUse() + mPool.getStatistics().getPools()[1].getInUse());

    final DataBuffer c = mPool.borrowBuffer(64 * 1024);
    // Both large buffers are out, and the supplier returning false tells the pool not to wait, so
    // it throws with the stop-wait hint instead of blocking.
    final BufferPoolException stop = assertThrows(BufferPoolException.class,
        () -> mPool.borrowBuffer(64 * 1024, () -> false));
    assertEquals(BufferPoolException.Hint.POOL_EXHAUSTED_STOP_WAIT, stop.getHint());

    mPool.returnBuffer(a);
    // Returning a frees a large slot, so the next large borrow succeeds at once.
    assertNotNull(mPool.borrowBuffer(64 * 1024));
    mPool.returnBuffer(c);
    mPool.returnBuffer(b);
    assertEquals(1, mPool.getStatistics().getPools()[0].getInUse());
    // A heap buffer that the pool never issued is refused on return.
    assertThrows(IllegalArgumentException.class, () -> mPool.returnBuffer(new solrafen.frameworks.io.buffer.ByteBufferDataBuffer(4)));
  }

  @Test
  void smallBuffersKeepTheMinimumFree() throws Exception {
    // 20 small buffers with the default ratio of 10 keep 2 free
    final SystemBufferPool.SmallBuffersPool small = mPool.getSmallBuffersPool();
    // A request larger than the 1024-byte small buffer size gets null rather than a buffer.
    assertNull(small.borrowBufferIfMinFree(64 * 1024));
    for (int i = 0; i < 18; i++) {
      assertNotNull(small.borrowBufferIfMinFree(100));
    }
    // After 18 borrows only the 2 reserved buffers remain, so the conditional borrow returns null
    // while plain borrowBuffer still hands one out.
    assertNull(small.borrowBufferIfMinFree(100));
    assertNotNull(small.borrowBuffer(100, null));
  }

  @Test
  void handsBuffersOverAndReleasesThemByOwner() throws Exception {
    final NativeDataBuffer buf = (NativeDataBuffer) mPool.borrowBuffer(500);
    final NativeDataBuffer.Spec spec = buf.getSpec();
    // giveTo records client-1 as the owner, and the spec then looks up the same native buffer
    // again by its id.
    buf.giveTo("client-1");
    final NativeDataBuffer again = (NativeDataBuffer) mPool.getBuffer(spec);
    assertEquals(spec.getBufId(), again.getNativeBuffer().getBufferId());
    assertTrue(mPool.getRawStatistics().contains("client-1"));
    // Releasing by owner returns the buffer, so the small pool's in-use count drops to 0 and the
    // spec no longer resolves.
    mPool.releaseAll("client-1");
    assertEquals(0, mPool.getStatistics().getPools()[1].getInUse());
    assertThrows(BufferPoolException.class, () -> mPool.getBuffer(spec));
  }

  @Test
  void statsReportShowsEmptyPoolsAndAllocations() throws Exception {
    final TransferStatsCollector collector = new TransferStatsCollector();
    collector.setSystemBufferPool(mPool);
    // This first report is taken while the pool is still untouched, before both large buffers are
    // borrowed and held through the sleep.
    collector.getReport(1000);
    mPool.borrowBuffer(64 * 1024);
    mPool.borrowBuffer(64 * 1024);
    Thread.sleep(50);
    final TransferStatsReport report = collector.getReport(100);
    // The first space-separated token has the form key=value, and its value holds the
    // slash-separated fields.
    final String[] fields = report.toString().split(" ")[0].split("=")[1].split("/");
    // ts, cpu, threads, http avg, http max, 2 empty-pool percentages, 2 allocation counts, 2 utilizations
    assertEquals(11, fields.length, report.toString());
    // Index 5 is the large pool's empty-pool percentage, which must reach at least 40 with both
    // its buffers held; the untouched small pool stays at 0, and index 7 counts the two large
    // allocations.
    assertTrue(Double.parseDouble(fields[5]) >= 40.0, report.toString());
    assertEquals(0.0, Double.parseDouble(fields[6]));
    assertEquals("2", fields[7]);
    assertEquals("0", fields[8]);
    assertTrue(Double.parseDouble(fields[9]) > 0, report.toString());
  }
}
