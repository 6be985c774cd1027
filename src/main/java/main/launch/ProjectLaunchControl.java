package main.launch;

import app.project.MySurveyProject;

public final class ProjectLaunchControl
{

	// app/project/MySurveyProject.java:537: return ProjectLaunchControl.is_ProjectPathValid(this);
	public static Object is_ProjectPathValid(MySurveyProject a0) { return null; }
	// app/project/MySurveyProject.java:1078: mySurveyLaunch.setUpgradefeatureDate(ProjectLaunchControl.ProjectUpdateReasonEnum.SECUREDLAUNCHFILE.getName()); (+3)
	public static Object ProjectUpdateReasonEnum;
	// main/launch/MySurvey_ProjectLaunchFile.java:1158: ProjectLaunchControl.ProjectUpdateReasonEnum projectUpdate = ProjectLaunchControl.ProjectUpdateReasonEnum.fromName(nodeName); (+2)
	public static class ProjectUpdateReasonEnum {}
}
