package util;

import java.lang.management.ManagementFactory;

import util.logging.Rvlog;

/** Memory figures of the machine, and timing traces. */
public final class RvMemoryUtil
{
	private RvMemoryUtil() {}

	private static com.sun.management.OperatingSystemMXBean os()
	{
		java.lang.management.OperatingSystemMXBean b = ManagementFactory.getOperatingSystemMXBean();
		return b instanceof com.sun.management.OperatingSystemMXBean ? (com.sun.management.OperatingSystemMXBean) b : null;
	}

	/** Physical memory of the machine, in bytes (-1 when unknown). */
	public static long Get_OSTotalMemory_bytes()
	{
		com.sun.management.OperatingSystemMXBean o = os();
		return o == null ? -1 : o.getTotalMemorySize();
	}

	/** Free physical memory, in bytes (-1 when unknown). */
	public static long Get_OSFreeMemory_bytes()
	{
		com.sun.management.OperatingSystemMXBean o = os();
		return o == null ? -1 : o.getFreeMemorySize();
	}

	/** bytes in megabytes, e.g. "1536 MO". */
	public static String bytesToStringMO(long bytes)
	{
		return (bytes / (1024L * 1024L)) + " MO";
	}

	/** Logs how long what took since startMillis (System.currentTimeMillis()). */
	public static void writeTimespan(String what, long startMillis)
	{
		Rvlog.logger.debug(String.format("%s : %d ms", what, System.currentTimeMillis() - startMillis));
	}
}
