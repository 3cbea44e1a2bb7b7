/*
 * Builds plain-text thread dumps through the platform ThreadMXBean and reports monitor deadlocks.
 * dumpThreadInfo(StringBuilder) writes a thread count, then any deadlock section from
 * findDeadlock, then one block per live thread via printThreadInfo. The PrintStream and
 * no-argument variants build that text in a fresh StringBuilder and then print or log it. All
 * methods are static and work only through the StringBuilder they are given or create.
 */
package solrafen.frameworks.util.jmx;

import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JmxThreadMonitor {
    private static final Logger sLog = LoggerFactory.getLogger(JmxThreadMonitor.class);
    
    private static String INDENT = "    "; 
	public static void dumpThreadInfo () {
		// Falls back to System.err only when no logger is present; otherwise the whole dump goes
		// out as a single warning.
		if ( sLog == null ) {
			dumpThreadInfo(System.err);			
		} else {
			sLog.warn(doDumpThreadInfo().toString());
		}
	}


	public static void dumpThreadInfo ( final PrintStream p_Out ) {
		p_Out.println(doDumpThreadInfo());		
	}

	
	private static StringBuilder doDumpThreadInfo(){
		final StringBuilder sb = new StringBuilder();
		dumpThreadInfo(sb);
		return sb;
	}
	
	public static void dumpThreadInfo(final StringBuilder p_Buf){
		
		p_Buf.append("Full Java thread dump. ");

		final ThreadMXBean tmbean = ManagementFactory.getThreadMXBean();
		long[] tids = tmbean.getAllThreadIds();

		p_Buf.append(tids.length).append(" threads.\n\n");
		
		findDeadlock(tmbean, p_Buf);
		
		// Integer.MAX_VALUE requests every stack frame; entries come back null for threads that
		// ended after getAllThreadIds was called, hence the null check below.
		final ThreadInfo[] tinfos = tmbean.getThreadInfo(tids, Integer.MAX_VALUE);
		for (ThreadInfo ti : tinfos) {
			if (ti != null) {
				printThreadInfo(p_Buf, ti);
			}
		}
	}
	

	private static void printThreadInfo(final StringBuilder p_Builder, ThreadInfo ti) {
		final StringBuilder sb = p_Builder;

		sb.append("\"").append(ti.getThreadName()).append("\"");
		sb.append(" Id=").append(ti.getThreadId()).append(" in ");
		sb.append(ti.getThreadState());
		if (ti.getLockName() != null) {
			sb.append(" on lock=").append(ti.getLockName());
		}
		if (ti.isSuspended()) {
			sb.append(" (suspended)");
		}
		if (ti.isInNative()) {
			sb.append(" (running in native)");
		}
		sb.append("\n");
		
		// The lock owner is set only when this thread is blocked or waiting on a lock held by
		// another thread.
		if (ti.getLockOwnerName() != null) {
			sb.append(INDENT).append(" owned by ").append(ti.getLockOwnerName());
			sb.append(" Id=").append(ti.getLockOwnerId()).append("\n");
		}

		for (StackTraceElement ste : ti.getStackTrace()) {
			sb.append(INDENT).append("at ").append(ste.toString()).append("\n");
		}

		sb.append("\n");
	}


	
	

	public static boolean findDeadlock( StringBuilder p_Builder ) {
		ThreadMXBean tmbean = ManagementFactory.getThreadMXBean();
		return findDeadlock(tmbean, p_Builder);
	}
	

	public static boolean findDeadlock( ThreadMXBean p_ThreadMXBean, StringBuilder p_Builder ) {
		// Returns null, not an empty array, when no thread is deadlocked on object monitors;
		// ownable synchronizers such as ReentrantLock are not examined.
		long[] tids = p_ThreadMXBean.findMonitorDeadlockedThreads();
		if (tids == null) {
			return false;
		}
		p_Builder.append("############# Deadlock found!!! #############\n\n");
		ThreadInfo[] tinfos = p_ThreadMXBean.getThreadInfo(tids, Integer.MAX_VALUE);
		for (ThreadInfo ti : tinfos) {
			printThreadInfo(p_Builder, ti);
		}
		p_Builder.append("#############   End Deadlock    #############\n\n");
		return true;
	} 
	
	// Only checks for a deadlock, without building a report
	public static boolean findDeadlock() {
        ThreadMXBean tmbean = ManagementFactory.getThreadMXBean();
        long[] tids = tmbean.findMonitorDeadlockedThreads();
        if (tids == null) {
            return false;
        }
        return true;
    }
}
