package cysabex;

import main.MySurveyAppState;

public class DF_SiteLevelView extends DF_Background
{

	// main/MySurveyAppState.java:1145: dockSiteNode.updateCurrentPanel();
	public void updateCurrentPanel() { }
	// main/MySurveyAppState.java:1146: dockSiteNode.setTitleAccordingToCurrentUrl();
	public void setTitleAccordingToCurrentUrl() { }
	// main/MySurveyAppState.java:1152: dockSiteNode.doShow(); (+1)
	public void doShow() { }
}
