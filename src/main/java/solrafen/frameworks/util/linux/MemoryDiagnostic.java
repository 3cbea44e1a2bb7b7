package solrafen.frameworks.util.linux;

import solrafen.frameworks.util.ByteSizeSpec;
import solrafen.frameworks.util.process.ProcessHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MemoryDiagnostic prints warnings related to memory settings of the host
 * it runs on.
 */
public class MemoryDiagnostic {
	private static final Logger sLog = LoggerFactory.getLogger(MemoryDiagnostic.class);

	/**
	 * Prevent class instantiation.
	 */
	private MemoryDiagnostic() {
	}

	/**
	 * Perform checks and dump the results to the log interface.
	 * @param pAvailExpected the amount of memory expected to be available, in bytes
	 */
	static public void printDiagnostic(final long pAvailExpected) {
		// This matches "Linux". On any other system nothing is checked or logged.
		final String OS_NAME = System.getProperty("os.name");
		if (! OS_NAME.endsWith("inux")) {
			return;
		}
			
		sLog.info("Memory diagnostics ..");

		// If ipcs or free cannot be run, the method stops without issuing any warnings.
		SharedMemoryLimits lm = new SharedMemoryLimits();
		if (lm.getOutput() == null)
			return;

		sLog.info("\n" + lm.getOutput());

		FreeMemory free = new FreeMemory();
		if (free.getOutput() == null)
			return;

		sLog.info("\n" + free.getOutput());

		// Five is the minimum segment count checked here. A count missing from the ipcs output
		// stays 0, so it always warns.
		if (lm.getMaxSegmentCount() < 5) {
			sLog.warn("Insufficient number of segments ["
					+ lm.getMaxSegmentCount() + "]" + " (min is 5)");
		}
		// A check on a Mem or Swap line that free did not print is skipped.
		if (free.getSwap() != null && free.getSwap().getTotal() == 0) {
			sLog.warn("No Swap is available");
		}
		if (free.getSwap() != null && free.getSwap().getFree() == 0) {
			sLog.warn("No Swap is free");
		}
		// Both sides are in bytes, because the ipcs limit was converted from kilobytes when it was
		// parsed.
		if (lm.getMaxSegmentSize() < pAvailExpected) {
			sLog.warn("Shared memory maximum segment size ["
					+ ByteSizeSpec.formatMinimal(lm.getMaxSegmentSize()) + "]"
					+ " is less than expected ["
					+ ByteSizeSpec.formatMinimal(pAvailExpected) + "].\n"
					+ "     The expected amount of memory is set in '/opt/solrafen/etc/trapd/trap.properties'\n"
					+ "       See comment for property 'system.buffer-pool.memory'\n"
					+ "     Please verify or configure 'kernel.shmmax' (value in bytes))\n"
					+ "       Determine the value of SHMMAX by performing the following: \n"
					+ "       # cat /proc/sys/kernel/shmmax \n"
					+ "       Change the value of SHMMAX by performing the following: \n"
					+ "       # sysctl -w kernel.shmmax=new_value");
		}
		// Free swap counts toward the budget. For example, 3 GiB of free memory plus 2 GiB of free
		// swap against 4 GiB expected gives no warning.
		if (free.getMem() != null && free.getSwap() != null
				&& free.getMem().getFree() + free.getSwap().getFree() < pAvailExpected) {
			sLog.warn("Available free memory ["
					+ ByteSizeSpec.format(free.getMem().getFree()
							+ free.getSwap().getFree())
					+ "]" + " is insufficient\n"
					+ "     Try flushing the file system caches: \"sync; echo 3 > /proc/sys/vm/drop_caches\"\n"
					+ "     Free physical memory by stopping any unneeded processes\n"
					+ "     Decrease the shared memory settings for trap:\n"
					+ "         Edit /opt/solrafen/etc/trapd/trap.properties\n"
					+ "         Uncomment and change the value of the property \"system.buffer-pool.memory\" to a value lower than the currently expected ["
					+ ByteSizeSpec.formatMinimal(pAvailExpected) + "].\n"
					+ "         For example to use 4GB of memory use: \n"
					+ "         system.buffer-pool.memory=4GB");
		}
	}

	/**
	 * Stores information on free memory/swap.
	 */
	static class MemoryValues {
		private final long[] mValues;
		
		/**
		 * The array may be null, in which case every getter returns -1.
		 */
		MemoryValues(final long[] pMemValues) {
			mValues = pMemValues;
		}
		
		/**
		 * Get the memory value identified by the passed index.
		 * @param pIndex 0 for total, 1 for used, 2 for free
		 * @return the value in bytes, or -1 if no values are known
		 */
		long getValue(final int pIndex) {
			if (mValues == null) return -1;
			return mValues[pIndex];
		}
		long getTotal() {
			return getValue(0);
		}
		long getUsed() {
			return getValue(1);
		}
		long getFree() {
			return getValue(2);
		}
	}
	
	/**
	 * Store memory and swap usage information by running  and processing the
	 * 'free' system command.
	 */
	static class FreeMemory {
		private final String mOutput;
		private MemoryValues mMemValues;
		private MemoryValues mSwapValues;

		FreeMemory() {
			mOutput = getCommandOutput();
			parseOutput();
		}

		/**
		 * Get the system's raw output from the command.
		 */
		String getOutput() {
			return mOutput;
		}

		/**
		 * Get the memory information.
		 */
		MemoryValues getMem() {
			return mMemValues;
		}

		/**
		 * Get the swap information.
		 */
		MemoryValues getSwap() {
			return mSwapValues;
		}

		/**
		 * Takes the first three numeric columns (total, used, free) as kilobytes and scales them
		 * to bytes. For example, " 8000 3000 5000 ..." gives {8192000, 3072000, 5120000}.
		 */
		long[] parseLine(final String pValue) {
			final String[] values = pValue.split("\\s+");
			final long[] result = new long[3];
			int ndx = 0;
			for (final String s : values) {
				if (s.isEmpty())
					continue;
				try {
					// The index advances even when parsing fails, so a bad token leaves 0 in its
					// slot. Fewer than three numbers also leave trailing zeros.
					result[ndx++] = 1024 * Long.parseLong(s);
				} catch (Exception e) {
					sLog.warn("Error parsing free value [" + s + "], error: "
							+ e);
				}
				if (ndx == 3)
					break;
			}
			return result;
		}

		/**
		 * Parse output of 'free' command identifying interesting fields.
		 */
		void parseOutput() {
			if (mOutput == null)
				return;

			final BufferedReader rd = new BufferedReader(new StringReader(
					mOutput));
			String line = null;
			do {
				try {
					line = rd.readLine();
				} catch (IOException e) {
					sLog.error("Error reading free output: " + e);
				}
				if (line == null) {
					break;
				}
				// The offsets 4 and 5 skip the labels "Mem:" and "Swap:". If either line is
				// missing, the matching getter returns null.
				if (line.contains("Mem:")) {
					int pos = line.indexOf("Mem:");
					mMemValues = new MemoryValues(parseLine(line
							.substring(pos + 4)));
				} else if (line.contains("Swap:")) {
					int pos = line.indexOf("Swap:");
					mSwapValues = new MemoryValues(parseLine(line
							.substring(pos + 5)));
				}
			} while (line != null);
		}

		/**
		 * Run the system command and return its output as a String.
		 * @return The output of the command.
		 */
		String getCommandOutput() {
			final String command = "free";
			ProcessHelper proc = null;
			try {
				proc = ProcessHelper.execute(new ProcessBuilder(command),
						1000, true);
				return proc.getOut();
			} catch (Exception e) {
				sLog.warn("Could not execute 'free' command , error: " + e);
				return null;
			}
		}
	}

	/**
	 * Store shared memory related information by running and parsing the output
	 * of the 'ipcs' system command.
	 */
	static class SharedMemoryLimits {
		private final String mOutput;
		private long mMaxSegmentCount;
		private long mMaxSegmentSize;
		private long mMaxTotal;

		SharedMemoryLimits() {
			Ipcs ipcs = new Ipcs(Ipcs.Resource.SHARED_MEM, Ipcs.Output.LIMITS);
			mOutput = ipcs.getCommandOutput();
			parseLimits();
		}

		public String getOutput() {
			return mOutput;
		}

		public long getMaxSegmentCount() {
			return mMaxSegmentCount;
		}

		public long getMaxSegmentSize() {
			return mMaxSegmentSize;
		}

		public long getMaxTotal() {
			return mMaxTotal;
		}

		private long parseLong (final String pValue) {
			try {
				return Long.parseLong(pValue.trim());
			} catch (Exception e) {
				sLog.warn("Error parsing ipcs value ["+pValue+"], error: " + e);
				// An unparsable value yields 0, so the limit looks like zero rather than unknown.
				return 0;
			}
		}
		
		/**
		 * Parse output of 'ipcs' command identifying interesting fields.
		 */
		private void parseLimits() {
			if (mOutput == null)
				return;

			final BufferedReader rd = new BufferedReader(new StringReader(
					mOutput));
			String line = null;
			do {
				try {
					line = rd.readLine();
				} catch (IOException e) {
					sLog.error("Error reading ipcs output: " + e);
				}
				if (line == null) {
					break;
				}
				// Lines look like "max seg size (kbytes) = 32768". The text after the first '=' is
				// the value, and the kilobyte entries are multiplied by 1024.
				int eq = line.indexOf("=");
				if (eq > 0 && line.length() > eq) {
					String value = line.substring(eq + 1);
					if (line.contains("max number of segments")) {
						mMaxSegmentCount = parseLong(value);
					} else if (line.contains("max seg size (kbytes)")) {
						long kb = parseLong(value);
						mMaxSegmentSize = kb > Long.MAX_VALUE / 1024 ? Long.MAX_VALUE : 1024 * kb;
					} else if (line.contains("max total shared memory (kbytes)")) {
						mMaxTotal = 1024 * parseLong(value);					
					}
				}
			} while (line != null);
		}

	}

	
	/**
	 * Represents call options to use when making a call to 'ipcs' and
     * supports building a command from the options and executing it.
	 */
	static class Ipcs {
		static enum Resource {
			SHARED_MEM("m"), MESSAGES("q"), SEMAPHORES("s"), ALL("a");
			private final String mOption;

			Resource(String pOption) {
				mOption = pOption;
			}

			String getOption() {
				return mOption;
			}
		}

		static enum Output {
			TIME("t"), PID("p"), CREATOR("c"), LIMITS("l"), SUMMARY("u");
			private final String mOption;

			Output(String pOption) {
				mOption = pOption;
			}

			String getOption() {
				return mOption;
			}
		}
		private final Resource mResource;
		private final Output   mOutput;

		Ipcs(Resource pResource, Output pOutput) {
			// A null resource means all resources, which adds no resource flag to the command.
			if (pResource == null)
				pResource = Resource.ALL;
			mResource = pResource;
			mOutput = pOutput;
		}

		/**
		 * SHARED_MEM with LIMITS builds ["ipcs", "-m", "-l"]. A null output adds no output flag.
		 */
		private String[] getCommand() {
			ArrayList<String> cmd = new ArrayList<String>();
			cmd.add("ipcs");
			if (mResource != Resource.ALL) {
				cmd.add("-"+mResource.getOption());
			}
			if (mOutput != null) {
				cmd.add("-"+mOutput.getOption());
			}
			return cmd.toArray(new String[cmd.size()]);
		}

		String getCommandOutput() {
			String[] command = getCommand();
			ProcessHelper proc = null;
			try {
				proc = ProcessHelper.execute(new ProcessBuilder(command),
						1000, true);
				return proc.getOut();
			} catch (Exception e) {
				sLog.warn("Could not execute Ipcs command "+Arrays.toString(command)+", error: " + e);
				return null;
			}
		}
	}
}
