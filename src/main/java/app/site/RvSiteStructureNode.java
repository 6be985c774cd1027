package app.site;

import java.util.ArrayList;
import beltatra.ContextualMenuManager;
import cysabex.DF_PovView;
import IO.Export_import_Objects;
import io.files.GroupFileFormat;
import util.components.popup.IRvMenuItem;
import notifications.IRvNotification;
import io.project.IRvProject;
import main.MySurveyAppState;
import app.appstate.RvAppState;
import util.gen.RvBoundingBox;
import app.project.RvCampaignLevelNode;
import app.deitem.RvDEItem;
import app.de.RvDENode;
import pov.RvLocator;
import util.georef.RvMapGeoRef;
import util.components.popup.RvPopupMenu.RvMenuItem;
import app.project.RvMultiCampaign;
import view.gen.RvPanel;
import view.ortho.RvPanelOrtho;
import view.pov.RvPanelPointOfView;
import util.components.popup.RvPopupMenu;
import app.project.RvProject;
import app.project.RvProjectManager;
import tasks.RvTask;
import util.gen.RvUtil;
import demolition.RvVirtualStationBuilder;
import java.util.List;
import java.util.Map;
import java.nio.file.Path;

public class RvSiteStructureNode
{

	// app/appstate/RvAppState.java:3782: if (!node.allowsDelete()) { (+1)
	public boolean allowsDelete() { return false; }
	// app/appstate/RvAppState.java:3783: String notif = String.format("Cannot delete level '%s'.", node.getName()); (+2)
	public Object getName() { return null; }
	// app/appstate/RvAppState.java:3788: if ((node.children().isEmpty() && node.nodePovs().isEmpty()) && node.isIncomplete()) { (+2)
	public boolean children() { return false; }
	// app/appstate/RvAppState.java:3788: if ((node.children().isEmpty() && node.nodePovs().isEmpty()) && node.isIncomplete()) { (+2)
	public boolean nodePovs() { return false; }
	// app/appstate/RvAppState.java:3788: if ((node.children().isEmpty() && node.nodePovs().isEmpty()) && node.isIncomplete()) {
	public boolean isIncomplete() { return false; }
	// app/appstate/RvAppState.java:3795: node.forAllPOVNodes(pov -> {
	public Object forAllPOVNodes(Object /*lambda*/ a0) { return null; }
	// app/appstate/RvAppState.java:4309: List<RvLocator> attachedLocators = hookedNode.allLocatorsFlatList(); (+2)
	public List<RvLocator> allLocatorsFlatList() { return null; }
	// app/appstate/RvAppState.java:4587: bSuccess = node.delete(this);
	public boolean delete(RvTask task) { return false; }
	// app/deitem/RvDEItem.java:2710: RvBoundingBox hookedNodeBB = hookedNode.getBoundingBox(); (+1)
	public RvBoundingBox getBoundingBox() { return null; }
	// app/deitem/RvDEItem.java:2722: (RvProjectManager.getTransitionMatrix(hookedNode.getRelatedProject(), (+13)
	public Object getRelatedProject() { return null; }
	// view/gen/RvPanel.java:3846: Path siteStructureNodePath = ((m_hookedNode != null) && m_hookedNode.filename() != null) ? m_hookedNode.path().resolve(m_hookedNode.filename (+1)
	public boolean filename() { return false; }
	// view/gen/RvPanel.java:3846: Path siteStructureNodePath = ((m_hookedNode != null) && m_hookedNode.filename() != null) ? m_hookedNode.path().resolve(m_hookedNode.filename (+1)
	public Object path() { return null; }
	// view/pov/RvPanelPointOfView.java:547: return RvSiteStructureNode.TypeNodeSS.POV.name(); (+4)
	public static Object TypeNodeSS;
	// view/ortho/RvPanelOrtho.java:152: return hookedNode.displayManagerTopView2D(); (+2)
	public Object displayManagerTopView2D() { return null; }
	// view/ortho/RvPanelOrtho.java:206: nodeDisplayParams.setConfigurationItem("DEFAULT_ALTITUDE", hookedNode.getDefaultAltitudeInDataSystem());
	public Object getDefaultAltitudeInDataSystem() { return null; }
	// view/ortho/RvPanelOrtho.java:207: nodeDisplayParams.setConfigurationItem("CURRENT_ALTITUDE", hookedNode.getCurrentAltitudeInDataSystem()); (+3)
	public Object getCurrentAltitudeInDataSystem() { return null; }
	// view/ortho/RvPanelOrtho.java:601: final Map<String, RvMapGeoRef> mapGeoRefManager = hookedNode.mapGeoRefManager();
	public Map<String, RvMapGeoRef> mapGeoRefManager() { return null; }
	// view/ortho/RvPanelOrtho.java:602: final List<String> mapKeyOrderedList = hookedNode.mapKeyOrderedList();
	public List<String> mapKeyOrderedList() { return null; }
	// view/ortho/RvPanelOrtho.java:617: if (mapGeo == hookedNode.mainGeoRef()) { (+1)
	public Object mainGeoRef() { return null; }
	// view/ortho/RvPanelOrtho.java:636: final IRvProject refProject = hookedNode.getRelatedGroupStructure().getRelatedProject();
	public IRvProject getRelatedGroupStructure() { return null; }
	// view/ortho/RvPanelOrtho.java:673: if (node == null || !node.isSiteLevel2D()) {
	public boolean isSiteLevel2D() { return false; }
	// view/ortho/RvPanelOrtho.java:676: final List<String> acquisitionKeys = node.acquisitionKeys();
	public List<String> acquisitionKeys() { return null; }
	// view/ortho/RvPanelOrtho.java:739: final RvSiteStructure siteStructure = node.structure(); (+12)
	public RvSiteStructure structure() { return null; }
	// view/ortho/RvPanelOrtho.java:743: if (node.structureVectorNames() != null) { (+1)
	public boolean structureVectorNames() { return false; }
	// view/ortho/RvPanelOrtho.java:1015: ssnode.forAllPOVNodesRecursive((povNode) -> {
	public Object forAllPOVNodesRecursive(Object /*lambda*/ a0) { return null; }
	// app/site/RvSiteStructurePov.java:991: return generatePathLocatorRoot(project, m_eStatus, getParent().path(false), loc.generatePathRelative(m_eStatus)); (+2)
	public Object path(boolean a0) { return null; }
	// app/site/RvSiteStructurePov.java:1209: vPath.add(0, nodeLvl.name()); (+11)
	public Object name() { return null; }
	// app/site/RvSiteStructurePov.java:1210: nodeLvl = RvUtil.safeCastOrNull(nodeLvl.getParent(), RvSiteStructureNode.class);
	public Object getParent() { return null; }
	// app/project/RvProject.java:1045: ssnode.setCurrentAltitudeInDataSystem(currentAltitude, false);	// true provokes loop because altitude panel will call again!
	public Object setCurrentAltitudeInDataSystem(double a0, boolean a1) { return null; }
	// app/project/RvProject.java:2528: return nodeProject.removeChild_DUM(nodeChild);
	public Object removeChild_DUM(RvDENode a0) { return null; }
	// app/project/RvProject.java:3052: Runnable r = () -> RvSiteStructureNode.reloadSiteStructureFile(this);
	public static Object reloadSiteStructureFile(RvProject a0) { return null; }
	// app/project/RvProject.java:3072: IRvMenuItem menuEntry = new RvPopupMenu.RvMenuItem(tr, false, "icons/contextmenu/loadProject", () -> siteNode.addNewNodeLevel(true));
	public Object addNewNodeLevel(boolean a0) { return null; }
	// main/MySurveyAppState.java:329: locSiteName.enableImageTypes(enabledImageTypes, bPropagateToCHildren);
	public void enableImageTypes(ArrayList<String> a0, boolean a1) { }
	// beltatra/ContextualMenuManager.java:2934: String parentName = siteNode.parentname();
	public String parentname() { return null; }
	// beltatra/ContextualMenuManager.java:2999: boolean isProject = siteNode.isProject();
	public boolean isProject() { return false; }
	// beltatra/ContextualMenuManager.java:3053: if (canCollapseParent && siteNode.parent() != null) { (+1)
	public boolean parent() { return false; }
	// beltatra/ContextualMenuManager.java:3119: RvSiteStructure ss = nodeLevel.getRelatedSiteStructure(); (+3)
	public RvSiteStructure getRelatedSiteStructure() { return null; }
	// app/project/RvMultiCampaign.java:224: ssRoot.forAllNodesRecursiveIncludingMe(node -> {
	public Object forAllNodesRecursiveIncludingMe(Object /*lambda*/ a0) { return null; }
	// app/project/RvCampaignLevelNode.java:60: m_ssnode.forAllPOVNodes(pov -> {
	public Object forAllPOVNodes(Object /*lambda*/ a0) { return null; }
	// app/site/RvEditableSiteStructureNode.java:227: m_nodeSource.overwriteFrom(this);
	public void overwriteFrom(RvEditableSiteStructureNode a0) { }
	// IO/Export_import_Objects.java:81: boolean bSuccess = nodeLevel.exportPovsRecursively(format, pathOut, notif);
	public boolean exportPovsRecursively(GroupFileFormat a0, Path a1, IRvNotification a2) { return false; }
	// cysabex/DF_PovView.java:238: String title = parent.userName() + " > " + locator.name();
	public String userName() { return null; }
	// demolition/RvVirtualStationBuilder.java:366: Path pathRel = ssnode.pathRelatedToRootNode();
	public Path pathRelatedToRootNode() { return null; }
}
