package license;

import util.BugReportBrowser;
import IO.CreateLogFiles;
import main.MySurveyAppState;

public final class MySurvey_versionInfo
{

	// util/BugReportBrowser.java:192: String version = MySurvey_versionInfo.getMySurveyVersion(); (+7)
	public static String getMySurveyVersion() { return null; }
	// main/MySurveyAppState.java:2356: return MySurvey_versionInfo.getMySurveyVersionDate(); (+5)
	public static Object getMySurveyVersionDate() { return null; }
	// IO/CreateLogFiles.java:61: String mySurveyPlatform = MySurvey_versionInfo.getMySurveyPlatform();
	public static String getMySurveyPlatform() { return null; }
}
