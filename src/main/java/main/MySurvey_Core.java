package main;

import preferences.AnnotationManagerDialog;
import java.awt.Component;
import preferences.Configuration_Dialog;
import beltatra.ContextualMenuManager;
import cysabex.DF_3DView;
import cysabex.DF_Background;
import cysabex.DF_PovView;
import cysabex.DF_SiteLevelView;
import notifications.IRvNotifProgress;
import properties.IRvPropertyProvider;
import components.panelStatus.MainStatusPanel;
import external.MySurveyAppState_Connected;
import app.project.MySurveyProject;
import properties.MySurveyPropertyComponent;
import main.launch.MySurveyTaskLoadApplication;
import properties.PM_RvAnnotation3DItem;
import object.obj3d.points.RvAnnotation3DItem;
import util.config.RvConfiguration;
import util.orga.RvConfigurationManager;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.appstate.RvEditContextManager;
import util.components.popup.RvPopupMenu.RvMenuItem;
import app.site.RvSiteStructureNode;
import java.util.Map;

public class MySurvey_Core
{

	// main/MySurveyAppState.java:334: DF_PovView[] povviewsDF = m_MySurveyCore.df_PovViews(); (+5)
	public DF_PovView[] df_PovViews() { return null; }
	// main/MySurveyAppState.java:414: return m_MySurveyCore.getMainPanel3D();
	public Object getMainPanel3D() { return null; }
	// main/MySurveyAppState.java:741: boolean test = m_MySurveyCore.get_MySurvey_Configuration().manager().getBoolean(RvConfiguration.Key.SAVE_ON_NAVIGATION, false); (+14)
	public boolean get_MySurvey_Configuration() { return false; }
	// main/MySurveyAppState.java:779: MySurveyViewSelectionCustomDialog customDialog = new MySurveyViewSelectionCustomDialog(m_MySurveyCore.getFrame(),this); (+13)
	public Object getFrame() { return null; }
	// main/MySurveyAppState.java:1000: getCore().updateButtons(null);
	public void updateButtons(Object a0) { }
	// main/MySurveyAppState.java:1010: if (!getCore().get_ShareBrowserDialog().getShareManager().contained(group)) { (+2)
	public boolean get_ShareBrowserDialog() { return false; }
	// main/MySurveyAppState.java:1023: m_MySurveyCore.setRotationEnabled(false); (+2)
	public void setRotationEnabled(boolean a0) { }
	// main/MySurveyAppState.java:1024: m_MySurveyCore.setTranslationEnabled(false); (+2)
	public void setTranslationEnabled(boolean a0) { }
	// main/MySurveyAppState.java:1099: m_MySurveyCore.setDrawnOnOpenViews(el, true, true);
	public void setDrawnOnOpenViews(RvDEElement a0, boolean a1, boolean a2) { }
	// main/MySurveyAppState.java:1106: DF_3DView[] vDF3D = m_MySurveyCore.getViews3D(); (+1)
	public DF_3DView[] getViews3D() { return null; }
	// main/MySurveyAppState.java:1114: if(m_MySurveyCore.isDockableShown(view)){ (+1)
	public boolean isDockableShown(DF_Background a0) { return false; }
	// main/MySurveyAppState.java:1143: DF_SiteLevelView dockSiteNode = m_MySurveyCore.getDockSiteNode(); (+2)
	public DF_SiteLevelView getDockSiteNode() { return null; }
	// main/MySurveyAppState.java:1164: core.UpdateTransformEnabled(selectedItemByAppState,editContextManager);
	public void UpdateTransformEnabled(RvDEItem a0, RvEditContextManager a1) { }
	// main/MySurveyAppState.java:1182: MainStatusPanel statusPanel = getCore().get_statusPanel(); (+1)
	public MainStatusPanel get_statusPanel() { return null; }
	// main/MySurveyAppState.java:1202: && getCore().ModuleDeviation_frame!=null (+1)
	public Object ModuleDeviation_frame;
	// main/MySurveyAppState.java:1230: getCore().createDialogDisplayParameters().updateDebugPanel();
	public void createDialogDisplayParameters() { }
	// main/MySurveyAppState.java:1259: getCore().updateButtons(""); (+2)
	public void updateButtons(String a0) { }
	// main/MySurveyAppState.java:1320: getCore().createMySurveyConfigDialog().showNow(); (+1)
	public void createMySurveyConfigDialog() { }
	// main/MySurveyAppState.java:1373: m_MySurveyCore.selectViewModeButton(); (+1)
	public void selectViewModeButton() { }
	// main/MySurveyAppState.java:1641: return (m_MySurveyCore == null ? null : m_MySurveyCore.getOnTop());
	public Object getOnTop() { return null; }
	// main/MySurveyAppState.java:1645: return m_MySurveyCore.getConformityFrame();
	public Object getConformityFrame() { return null; }
	// main/MySurveyAppState.java:1962: getCore().applyLicenseFeatures(); (+2)
	public void applyLicenseFeatures() { }
	// main/MySurveyAppState.java:2366: return m_MySurveyCore == null ? null : m_MySurveyCore.toggleFullScreen();
	public Object toggleFullScreen() { return null; }
	// main/MySurveyAppState.java:2370: return m_MySurveyCore == null ? null : m_MySurveyCore.setFullScreen(bSetToFull);
	public Object setFullScreen(boolean a0) { return null; }
	// main/MySurveyAppState.java:2394: if(m_MySurveyCore.isDockableShown(pov)) {
	public boolean isDockableShown(DF_PovView a0) { return false; }
	// properties/MySurveyPropertyComponent.java:212: this.getMySurveyAppState().getCore().setPropProvider(m_provider);
	public void setPropProvider(IRvPropertyProvider a0) { }
	// beltatra/ContextualMenuManager.java:2742: if (!appState.getCore().isDemoManFrameVisible()) { (+1)
	public boolean isDemoManFrameVisible() { return false; }
	// beltatra/ContextualMenuManager.java:3153: menuItem = new RvMenuItem(tr, false, "icons/contextmenu/loadProject", () -> this.getAppState().getCore().openImportPanoDlg(nodeLevel));
	public Object openImportPanoDlg(RvSiteStructureNode a0) { return null; }
	// beltatra/ContextualMenuManager.java:3164: IRvNotifProgress notif = this.getAppState().getCore().importLocatorsExternal(nodeLevel);
	public IRvNotifProgress importLocatorsExternal(RvSiteStructureNode a0) { return null; }
	// beltatra/ContextualMenuManager.java:4012: if(core.m_importImPanoDialog != null && core.m_importImPanoDialog.isVisible()) (+5)
	public Object m_importImPanoDialog;
	// preferences/Configuration_Dialog.java:1119: m_core.appState().ignoreApplicationKeyEvents(); (+15)
	public void appState() { }
	// preferences/Configuration_Dialog.java:1480: if (m_core.getCurrentIconSize() == 16) // 16px (+5)
	public boolean getCurrentIconSize() { return false; }
	// preferences/Configuration_Dialog.java:1634: m_core.setCurrentIconSize(48); (+2)
	public void setCurrentIconSize(int a0) { }
	// preferences/Configuration_Dialog.java:1650: m_core.createToolBarIconButton3DView(); (+1)
	public void createToolBarIconButton3DView() { }
	// preferences/Configuration_Dialog.java:1651: m_core.createToolbars(); (+1)
	public void createToolbars() { }
	// preferences/Configuration_Dialog.java:1935: RvConfiguration.set_MOUSEZOOMSPEED(m_core.m_mouseZoomSpeed);
	public Object m_mouseZoomSpeed;
	// preferences/Configuration_Dialog.java:1936: RvConfiguration.set_MOUSEZOOMSPEEDIN3D( m_core.m_mouseZoomSpeedIn3D );
	public Object m_mouseZoomSpeedIn3D;
	// preferences/Configuration_Dialog.java:1937: RvConfiguration.setHeightHuman(m_core.m_fHeightHuman);
	public Object m_fHeightHuman;
	// preferences/Configuration_Dialog.java:1938: RvConfiguration.set_MOUSEZOOMCONTROLINVERT(m_core.m_mouseZoomControlInvert);
	public Object m_mouseZoomControlInvert;
	// preferences/Configuration_Dialog.java:1939: RvConfiguration.set_MOUSEZOOMCONTROLINVERTIN3D(m_core.m_mouseZoomControlInvertIn3D);
	public Object m_mouseZoomControlInvertIn3D;
	// preferences/Configuration_Dialog.java:1976: m_core.initNavigationSettings() ;
	public void initNavigationSettings() { }
	// properties/PM_RvAnnotation3DItem.java:76: AnnotationManagerDialog dlgAnnotationManager = as.getCore().createAnnotationDialog(annItem);
	public AnnotationManagerDialog createAnnotationDialog(RvAnnotation3DItem a0) { return null; }
	// main/launch/MySurveyTaskLoadApplication.java:121: core.loadSitePathAndInitAppState(m_project, this);
	public void loadSitePathAndInitAppState(MySurveyProject a0, MySurveyTaskLoadApplication a1) { }
	// main/launch/MySurveyTaskLoadApplication.java:193: core.createDefaultApplicationGUI(this, 40, ApplicationTitle);
	public void createDefaultApplicationGUI(MySurveyTaskLoadApplication a0, int a1, String a2) { }
	// main/launch/MySurveyTaskLoadApplication.java:211: core.AcceptParams(m_args, mgr);
	public void AcceptParams(Map<String,String> a0, RvConfigurationManager a1) { }
	// main/launch/MySurveyTaskLoadApplication.java:214: if (!core.setUserContextAndLaunch(mgr, m_project)) {
	public boolean setUserContextAndLaunch(RvConfigurationManager a0, MySurveyProject a1) { return false; }
	// main/launch/MySurveyTaskLoadApplication.java:258: core.finalizeParams();
	public void finalizeParams() { }
	// main/launch/MySurveyTaskLoadApplication.java:261: core.finalizeStartup();
	public void finalizeStartup() { }
	// external/MySurveyAppState_Connected.java:292: getCore().addToolBarRight(connexionStatus);
	public void addToolBarRight(Component a0) { }
}
