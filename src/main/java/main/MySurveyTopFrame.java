package main;

import util.orga.Feature;
import javax.swing.JFrame;

public class MySurveyTopFrame extends javax.swing.JFrame
{

	// main/MySurveyAppState.java:1264: if(Feature.TOUCH_SCREEN.isAvailable()) MySurveyTopFrame.bringFrameToTop(getApplicationFrame());
	public static Object bringFrameToTop(JFrame a0) { return null; }
}
