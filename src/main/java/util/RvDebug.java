package util;

/**
 * Whether the program runs as in its development tree (system property "mysurvey.dev") or with
 * debugging on ("mysurvey.debug"); both are off unless set.
 */
public final class RvDebug
{
	private RvDebug() {}

	private static final boolean s_dev = Boolean.getBoolean("mysurvey.dev");
	private static final boolean s_debug = Boolean.getBoolean("mysurvey.debug");

	public static boolean isDevelopmentEnvironment() { return s_dev; }

	public static boolean isDebug() { return s_debug; }

	public static boolean isDebugOrDev() { return isDebug() || isDevelopmentEnvironment(); }

	/** An action that does nothing (a placeholder for menu entries without one). */
	public static void doNothing() {}
}
