package main.launch;

import main.MySurveyAppState;

public class FirstLaunch_Dialog extends javax.swing.JDialog
{

	// main/MySurveyAppState.java:2301: if(s_userLaunchForm.m_Returnstate){
	public Object m_Returnstate;
	// main/MySurveyAppState.java:2302: projectToLoad  = s_userLaunchForm.getSelectedProject();
	public Object getSelectedProject() { return null; }
}
