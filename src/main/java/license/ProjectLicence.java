package license;

import app.project.MySurveyProject;

public class ProjectLicence
{

	// app/project/MySurveyProject.java:681: if (!projectLicence.isProjectAllowed()) {
	public boolean isProjectAllowed() { return false; }
	// app/project/MySurveyProject.java:686: setLicenceInfo(projectLicence.getLicenceInfo());
	public void getLicenceInfo() { }
}
