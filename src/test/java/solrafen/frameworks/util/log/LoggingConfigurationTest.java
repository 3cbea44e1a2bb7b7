/*
 * Drives the shipped logback configuration and an example syslog one, then checks what the log
 * files contain. Session lines carry the session id taken from the MDC and also go to a
 * per-session file under logs/sessions. A finalize marker ends a session, and a later event on the
 * SESSIONS appender removes the file of an ended session that is neither in error nor sampled. The
 * second test loads examples/logback-syslog.xml into a context of its own and checks how lines are
 * routed by logger, marker and thread name.
 */
package solrafen.frameworks.util.log;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import ch.qos.logback.classic.ClassicConstants;
import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.spi.LoggingEvent;

/** The shipped logback.xml, and the example configuration of the two filters. */
class LoggingConfigurationTest
{
  private static final Logger sLog = LoggerFactory.getLogger(LoggingConfigurationTest.class);

  /** @return a session id that is not sampled */
  private static String unsampled()
  {
    String result;
    // Redraws while the id's hash code is a multiple of 16, since those are the sampled ids whose
    // files would not be removed.
    do {
      result = UUID.randomUUID().toString();
    } while (result.hashCode() % 16 == 0);
    return result;
  }

  private static void inSession(String pId, boolean pError, boolean pEnd)
  {
    MDC.put(NamedLoggers.MDC_KEY_SESSION_ID, pId);
    // The error flag is set only when asked for, and the finally clears the whole MDC so that no
    // session id reaches later lines such as the one logged outside any session.
    if (pError) MDC.put(NamedLoggers.MDC_KEY_SESSION_ERROR, "true");
    try {
      sLog.warn("in session " + pId);
      if (pEnd) sLog.warn(ClassicConstants.FINALIZE_SESSION_MARKER, "end of " + pId);
    } finally {
      MDC.clear();
    }
  }

  private static File sessionFile(String pId)
  {
    return new File("logs/sessions/" + pId + ".log");
  }

  @Test
  void sessionLinesAndFiles() throws Exception
  {
    final String id = unsampled();
    inSession(id, false, false);
    sLog.warn("outside any session");

    final List<String> main = Files.readAllLines(new File("logs/trapd.log").toPath());
    // In the main log a session line ends with the session id in braces and then the message,
    // while a line outside a session ends with the logger name and the message.
    assertTrue(main.stream().anyMatch(l -> l.endsWith("@session_id: {" + id + "} - in session " + id)), id);
    assertTrue(main.stream().anyMatch(l -> l.endsWith("LoggingConfigurationTest - outside any session")));
    assertTrue(Files.readString(sessionFile(id).toPath()).contains("in session " + id));

    // at their end, the file of a session in error is kept and an unsampled one's deleted
    final String failed = unsampled();
    final String done = unsampled();
    inSession(failed, true, true);
    inSession(done, false, true);
    assertTrue(sessionFile(done).exists());
    // An event stamped a minute ahead goes straight to the SESSIONS appender; only after it is the
    // done session's file gone, while the file of the session in error is kept.
    final LoggingEvent later = new LoggingEvent(getClass().getName(),
        ((LoggerContext) LoggerFactory.getILoggerFactory()).getLogger(getClass()), Level.WARN, "later", null, null);
    later.setTimeStamp(System.currentTimeMillis() + 60000);
    ((LoggerContext) LoggerFactory.getILoggerFactory()).getLogger(Logger.ROOT_LOGGER_NAME).getAppender("SESSIONS")
        .doAppend(later);
    assertTrue(sessionFile(failed).exists());
    assertFalse(sessionFile(done).exists());
  }

  @Test
  void syslogAndThreadNameFilters() throws Exception
  {
    final LoggerContext ctx = new LoggerContext();
    final JoranConfigurator configurator = new JoranConfigurator();
    configurator.setContext(ctx);
    // A separate LoggerContext keeps this example setup apart from the shipped configuration used
    // by the other test.
    configurator.doConfigure("examples/logback-syslog.xml");
    final String run = UUID.randomUUID().toString();
    ctx.getLogger(Syslog.class).info("syslogger " + run);
    ctx.getLogger("other").info(Syslog.getSyslogMarker(), "marked " + run);
    ctx.getLogger("other").info("plain " + run);
    // This line is logged from a thread named buf-pool, which the example's thread-name filter
    // keeps out of the main file.
    final Thread pool = new Thread(() -> ctx.getLogger("other").info("pool " + run), "buf-pool");
    pool.start();
    pool.join();
    // Stopping the context closes its appenders before the files are read.
    ctx.stop();

    final String syslog = Files.readString(new File("logs/syslog.log").toPath());
    // The syslog file takes the Syslog logger's lines and lines from any logger that carry the
    // syslog marker, but not plain ones.
    assertTrue(syslog.contains("syslogger " + run) && syslog.contains("marked " + run), syslog);
    assertFalse(syslog.contains("plain " + run));
    final String main = Files.readString(new File("logs/example.log").toPath());
    assertTrue(main.contains("plain " + run) && main.contains("marked " + run), main);
    assertFalse(main.contains("pool " + run));
  }
}
