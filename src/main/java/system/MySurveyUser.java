package system;

import IO.AccessLog;
import IO.CreateLogFiles;
import main.MySurveyAppState;
import app.project.MySurveyProject;
import java.io.File;

public class MySurveyUser implements IRvUser
{

	// main/MySurveyAppState.java:2203: String launchFile =  mySurveyUser.get_User_ProjectLaunchFileName(projectToLoad); (+1)
	public String get_User_ProjectLaunchFileName(MySurveyProject a0) { return null; }
	// main/MySurveyAppState.java:2215: mySurveyUser.readMySurveyUserXML(userXmlFile, projectToLoad);
	public void readMySurveyUserXML(File a0, MySurveyProject a1) { }
	// main/MySurveyAppState.java:2217: currentHostConfig = mySurveyUser.getHostConfigForProject(hostMachineName, projectToLoad);
	public Object getHostConfigForProject(String a0, MySurveyProject a1) { return null; }
	// main/MySurveyAppState.java:2226: mySurveyUser.addHostConfig(currentHostConfig);
	public void addHostConfig(UserHostconfig a0) { }
	// main/MySurveyAppState.java:2273: if(mySurveyUser.getMSUserName().equals("")) newUserCreated = true; (+2)
	public boolean getMSUserName() { return false; }
	// main/MySurveyAppState.java:2285: mySurveyUser.setMainProjectWasNew(newUserCreated);
	public void setMainProjectWasNew(boolean a0) { }
	// main/MySurveyAppState.java:2286: mySurveyUser.setUserSelectedPath(isNewProjectPath);
	public void setUserSelectedPath(boolean a0) { }
	// IO/AccessLog.java:68: String fname = user.getOSLogin() + sepKey + config.get_HOSTCOMPUTER_NAME(); (+1)
	public String getOSLogin() { return null; }
	// IO/CreateLogFiles.java:202: msg = mySurveyUser.wasMainProjectNew() ? "New user created: "
	public Object wasMainProjectNew() { return null; }
}
