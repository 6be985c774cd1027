package main.launch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;

import util.logging.Rvlog;

/**
 * Utility methods for process handling
 *
 */
public class RvUtilProcess {

	/**
	 * Makes this class non-instantiable
	 */
	private RvUtilProcess() {
		super();
		// Throwing here also blocks instantiation through reflection.
		throw new IllegalStateException("RvUtilProcess is a Utility class");
	}

	/**
	 * Get Unix PID of a process running on the local machine
	 * 
	 * @return
	 */
	public static long getPID() {
		// Get name of the current JVM process. Its format is "10496@hostname"
		String processName = ManagementFactory.getRuntimeMXBean().getName();
		// Returns 0 when the name is null or empty or the part before "@" is not a number, so
		// callers must treat 0 as unknown.
		if (processName != null && processName.length() > 0) {
			try {
				// Returns the portion before the "@" which is PID
				return Long.parseLong(processName.split("@")[0]);
			} catch (Exception e) {
				Rvlog.logger.error("Could not obtain PID of current process! " + processName);
				return 0;
			}
		}
		// Case where name of the current JVM process is not obtainable
		return 0;
	}

	public static boolean isStillAllive(String pidStr) {
		// The OS is detected by substring of the lower-cased os.name: "win" uses tasklist and
		// "nix"/"nux" use ps. Any other OS returns false without running a command.
		String os = System.getProperty("os.name").toLowerCase();
		// By default use the UNIX output (ps) to check the process status
		String[] commands = { "ps", "-p", pidStr };
		// Use the windows output (tasklist) to check the process status
		if (os.indexOf("win") >= 0) {
			// The filter is passed as one quoted argument.
			String[] comms = { "tasklist", "/FI", "\"PID eq " + pidStr + "\"" };
			commands = comms;
		} else if (os.indexOf("nix") >= 0 || os.indexOf("nux") >= 0) {
			String[] comms = { "ps", "-p", pidStr };
			commands = comms;
		} else {
			Rvlog.logger.error("Unsuported OS: Check alive for Pid: [{}] return false", pidStr);
			return false;
		}

		return isProcessIdRunning(pidStr, commands);
	}

	private static boolean isProcessIdRunning(String pid, String[] commands) {
		Rvlog.logger.debug("Command [{}]", String.join(" ", commands));
		Process p = null;
		ProcessBuilder b = new ProcessBuilder(commands);
		try {
			// If the command cannot be started, the process counts as not running.
			p = b.start();
		} catch (IOException e) {
			Rvlog.logger.error(Rvlog.toString(e));
			return false;
		}
		// Check the output
		try (BufferedReader bReader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {

			String strLine = null;
			while ((strLine = bReader.readLine()) != null) {
				// The PID must be surrounded by spaces, so 12 does not match a line containing
				// 123.
				if (strLine.contains(" " + pid + " ")) {
					return true;
				}
			}

			return false;
		} catch (Exception e) {
			Rvlog.logger.warn("Got exception using system command " + String.join(" ", commands));
			Rvlog.logger.warn(Rvlog.toString(e));
			return false;
		} finally {
			p.destroy();
		}
	}

	/**
	 * Recommended number of worker threads for parallel computation
	 * 
	 * @return
	 */
	public static int getNumProcsForJobs() {
		int processors = Runtime.getRuntime().availableProcessors();
		// Leaves two processors free but never goes below 1, e.g. 8 gives 6, and 2 or 1 gives 1.
		return Math.max(processors - 2, 1);
	}

}
