package cysabex;

import main.MySurveyAppState;

public class DF_3DView extends DF_Background
{

	// main/MySurveyAppState.java:1125: if(view.panel()==panel){
	public boolean panel() { return false; }
}
