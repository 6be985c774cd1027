package system;

import main.MySurveyAppState;
import app.project.MySurveyProject;
import java.nio.file.Path;

public class UserHostconfig
{

	// main/MySurveyAppState.java:2219: String userHomeDir = currentHostConfig.userHomeDir();
	public String userHomeDir() { return null; }
	// main/MySurveyAppState.java:2225: currentHostConfig = UserHostconfig.create(projectToLoad,mySurveyConfig);
	public static Object create(MySurveyProject a0, MySurveyConfiguration a1) { return null; }
	// main/MySurveyAppState.java:2231: Path userFolderPath = currentHostConfig.getUserPath(); (+1)
	public Path getUserPath() { return null; }
	// main/MySurveyAppState.java:2240: currentHostConfig.setPathUser(userFolderPath);
	public void setPathUser(Path a0) { }
}
