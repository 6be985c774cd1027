package license;

/** The version of the program, as the build stamps it in the manifest of its jar. */
public final class MySurvey_versionInfo
{
	private MySurvey_versionInfo() {}

	/** The version of the build, "dev" when not run from a built jar. */
	public static String getMySurveyVersion()
	{
		String v = MySurvey_versionInfo.class.getPackage().getImplementationVersion();
		return (v == null) ? "dev" : v;
	}

	/** The date of the build (the manifest's vendor field holds none here: empty). */
	public static String getMySurveyVersionDate()
	{
		String d = MySurvey_versionInfo.class.getPackage().getSpecificationVersion();
		return (d == null) ? "" : d;
	}

	/** The system the program runs on: its name, version and architecture. */
	public static String getMySurveyPlatform()
	{
		return System.getProperty("os.name") + " " + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")";
	}
}
