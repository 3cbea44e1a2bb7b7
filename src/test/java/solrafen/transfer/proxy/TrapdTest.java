package solrafen.transfer.proxy;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import solrafen.frameworks.io.pool.BufferPoolWNative;
import solrafen.frameworks.io.pool.SystemBufferPool;

import org.junit.jupiter.api.Test;

class TrapdTest
{
	@Test
	void startsWithShippedPropertiesAndStopsCleanly()
	{
		final Trapd trapd = new Trapd();
		final TrapServices services = trapd.getTrapServices();
		final SystemBufferPool pool = services.getSystemBufferPool();
		try
		{
			assertTrue(pool instanceof BufferPoolWNative);
			assertFalse(pool.isClosed());
			assertNotNull(services.getUploadSystemPool());
			assertNotNull(services.getDownloadSystemPool());
			assertNotNull(services.getBrowseExecutor());
			assertTrue(services.getConfigurationIssue().contains("asconfigurator"));
			assertFalse(trapd.getSessionManager().isDestroyed());
		}
		finally
		{
			trapd.stop();
		}
		assertTrue(trapd.getSessionManager().isDestroyed());
		assertTrue(pool.isClosed());
	}
}
