/*
 * Runs the back end either embedded, as TrapHost uses it, or as its own process through main. The
 * constructor does all the setup and starts the report timer at once. stop() tears everything down
 * once and releases the mStopped latch on which awaitStop() blocks.
 */
package solrafen.transfer.proxy;

import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.util.log.StdStreams;
import solrafen.transfer.proxy.mngmt.statistics.TransferStatsCollector;
import solrafen.transfer.proxy.mngmt.statistics.TransferStatsLogger;
import solrafen.transfer.proxy.session.ProxySessionManagerImpl;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The back-end daemon: builds the services from trap.properties in server mode, the session
 * manager over them, and reports the transfer statistics and the sessions' status periodically,
 * until stopped.
 */
public class Trapd
{
	private static final Logger sLog = LoggerFactory.getLogger(Trapd.class);

	/** Milliseconds between two periodic reports. */
	public static final String REPORT_PERIOD_PROP = "solrafen.trapd.report-period";

	private final TrapServices mTrapServices;
	private final ProxySessionManagerImpl mSessionManager;
	private final TransferStatsLogger mStatsLogger;
	private final Timer mReports;
	private final CountDownLatch mStopped = new CountDownLatch(1);

	public Trapd()
	{
		// A configuration issue is only logged; construction goes on with the services as they
		// are.
		mTrapServices = new TrapServices(new TransferStatsCollector(), true);
		if (mTrapServices.getConfigurationIssue() != null)
		{
			sLog.warn("Configuration issue: " + mTrapServices.getConfigurationIssue());
		}
		mSessionManager = new ProxySessionManagerImpl(mTrapServices);
		mSessionManager.initializeServices();

		mStatsLogger = new TransferStatsLogger(mTrapServices.getTransferStatsCollector());
		// The report period comes from a system property, 60000 ms by default; the first report
		// runs right away, with no delay.
		final long period = ConfigProps.getLongProperty(System.getProperties(), REPORT_PERIOD_PROP, 60000L);
		// A daemon timer never keeps the JVM alive by itself; main stays up through awaitStop()
		// instead.
		mReports = new Timer("trapd-reports", true);
		mReports.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				mStatsLogger.getTransferStatsReport();
				mSessionManager.reportSessionsStatus();
			}
		}, 0, period);
		sLog.info("Trapd started");
	}

	public ProxySessionManagerImpl getSessionManager()
	{
		return mSessionManager;
	}

	public TrapServices getTrapServices()
	{
		return mTrapServices;
	}

	/** Destroys the session manager, then the services; later calls do nothing. */
	public synchronized void stop()
	{
		// The latch doubles as the stopped flag, and synchronized keeps a shutdown hook and a
		// direct caller from tearing down twice.
		if (mStopped.getCount() == 0)
		{
			return;
		}
		// The timer is cancelled first so no new report starts while the manager and services are
		// destroyed.
		mReports.cancel();
		mStatsLogger.destroy();
		mSessionManager.destroy();
		mTrapServices.destroy();
		sLog.info("Trapd stopped");
		mStopped.countDown();
	}

	public void awaitStop() throws InterruptedException
	{
		mStopped.await();
	}

	public static void main(String[] pArgs) throws Exception
	{
		// the daemon's standard streams go to its log
		StdStreams.redirectStandardIoStreams();
		final Trapd trapd = new Trapd();
		Runtime.getRuntime().addShutdownHook(new Thread("trapd-stop")
		{
			@Override
			public void run()
			{
				trapd.stop();
			}
		});
		// The main thread blocks here until the shutdown hook's stop() counts the latch down when
		// the JVM shuts down.
		trapd.awaitStop();
	}
}
