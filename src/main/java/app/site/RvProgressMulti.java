package app.site;

import util.RvTranslation;

import beltatra.ContextualMenuManager;
import main.MySurveyAppState;
import app.appstate.RvAppState;
import tasks.RvTask;

public class RvProgressMulti implements IRvProgress
{

	// app/appstate/RvAppState.java:1566: IRvProgress prog = (task != null) ? task.getProg().getSubProg() : null;
	public Object getSubProg() { return null; }
	// tasks/RvTask.java:136: return ( m_progress == null ) ? null : m_progress.getProgLeaf();
	public Object getProgLeaf() { return null; }
	// main/MySurveyAppState.java:1244: if(progReady!=null) progReady.refreshSubProgs(s_queueReady.size());
	public Object refreshSubProgs(int a0) { return null; }
	// main/MySurveyAppState.java:1253: if(progReady!=null) progReady.step(null);
	public Object step(Object a0) { return null; }
	// beltatra/ContextualMenuManager.java:3289: progMain.setCallback((fProg, trDesc) -> {
	public Object setCallback(Object /*lambda*/ a0) { return null; }
	// main/MySurveyAppState.java:1251: if (progReady != null) progReady.setCaption(c.getCaption());
	public Object setCaption(RvTranslation a0) { return null; }
}
