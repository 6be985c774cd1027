package app.site;

import beltatra.ContextualMenuManager;
import main.MySurveyAppState;
import external.MySurveyAppState_Connected;
import app.project.MySurveyProject;
import notifications.NullNotification;
import app.appstate.RvAppState;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.de.RvDENode;
import pov.RvLocator;
import view.gen.RvPanelActionHelper;
import view.ortho.RvPanelOrtho;
import octree.RvPointCloudOctree;
import app.project.RvProject;
import app.appstate.RvSelectionManager;
import app.localarea.RvSiteLocalAreaStructure;
import tasks.RvTask;
import app.de.RvTransiantDataManager;
import app.de.RvTransientData;
import demolition.RvVirtualStationBuilder;
import java.nio.file.Path;
import java.io.File;

public class RvSiteStructure
{

	// app/appstate/RvAppState.java:2088: activeSiteStructure.setAllStationsDisplayDistanceThreshold((float) val, false);
	public void setAllStationsDisplayDistanceThreshold(float a0, boolean a1) { }
	// app/appstate/RvAppState.java:3282: activeProject.getSiteStructure().fireEventSiteStructureNodeSelectionModified(siteLevel); (+3)
	public void fireEventSiteStructureNodeSelectionModified(RvSiteStructureNode a0) { }
	// app/appstate/RvAppState.java:3828: concernedProject.getSiteStructure().fireEventStructureModified(); (+4)
	public void fireEventStructureModified() { }
	// app/appstate/RvAppState.java:4283: operationnalRootName = siteStructure.operationalRootName(); (+2)
	public Object operationalRootName() { return null; }
	// app/appstate/RvAppState.java:4344: RvLocator newLocator = siteStructure.getLocator(locName); (+6)
	public RvLocator getLocator(String a0) { return null; }
	// app/de/RvDENode.java:258: ss.compile(true); (+2)
	public void compile(boolean a0) { }
	// app/de/RvDEElement.java:1843: if (siteStructure == null || siteStructure.getRoot() == null) { (+13)
	public boolean getRoot() { return false; }
	// app/de/RvDEElement.java:1873: RvProject locProject = siteStructure.getProject(); (+28)
	public RvProject getProject() { return null; }
	// app/deitem/RvDEItem.java:2971: siteStructure != null ? siteStructure.getSiteLocalAreaStructure() : null;
	public Object getSiteLocalAreaStructure() { return null; }
	// view/gen/RvPanelActionHelper.java:627: RvSiteStructureNode ssNode = siteStructure.getNodeByPath(siteStructureNodePath);
	public RvSiteStructureNode getNodeByPath(Path a0) { return null; }
	// view/ortho/RvPanelOrtho.java:746: final String structVFN = siteStructure.structureVectorFilename(structVName);
	public String structureVectorFilename(String a0) { return null; }
	// view/ortho/RvPanelOrtho.java:1079: mainSiteStructure.operationalRoot(), (+5)
	public Object operationalRoot() { return null; }
	// view/ortho/RvPanelOrtho.java:1245: ss.fireEventSiteStructureNodeSelectionModified(pov); (+1)
	public void fireEventSiteStructureNodeSelectionModified(RvSiteStructurePov a0) { }
	// app/site/RvSiteStructurePov.java:767: nodeParent = getRelatedSiteStructure().getNodeByName((String) identifier); (+4)
	public Object getNodeByName(String a0) { return null; }
	// app/project/RvProject.java:682: File f = RvSiteStructure.getCoordinateSystemsPlainFile(this);
	public static File getCoordinateSystemsPlainFile(RvProject a0) { return null; }
	// app/project/RvProject.java:1078: m_bHydratedSiteStructure = m_siteStructure.load(opRootNameDefault, task); // heavy method in this chain
	public Object load(String a0, RvTask a1) { return null; }
	// app/project/RvProject.java:1101: m_siteStructure.setSiteLocalAreaStructure(areaStructure); (+1)
	public void setSiteLocalAreaStructure(RvSiteLocalAreaStructure a0) { }
	// app/project/RvProject.java:1354: relatedLocator = m_siteStructure.initializeLocatorFromFile(parentNode, locfilePath, null);
	public Object initializeLocatorFromFile(RvSiteStructureNode a0, Path a1, Object a2) { return null; }
	// app/project/RvProject.java:1392: RvSiteStructurePov nodePOV = m_siteStructure.getPovNodeByName(sNameLoc);
	public RvSiteStructurePov getPovNodeByName(String a0) { return null; }
	// app/project/RvProject.java:1393: m_siteStructure.removeNode(nodePOV, null, bInformWorld);
	public void removeNode(RvSiteStructurePov a0, Object a1, boolean a2) { }
	// app/project/RvProject.java:1555: m_siteStructure.clear();
	public void clear() { }
	// app/project/RvProject.java:2537: if (!m_siteStructure.batchConvertNodes(task)) return false;
	public boolean batchConvertNodes(RvTask a0) { return false; }
	// app/project/RvProject.java:2539: boolean bSuccess = m_siteStructure.batchPublishNodes(task);
	public boolean batchPublishNodes(RvTask a0) { return false; }
	// app/project/RvProject.java:2562: int numStations = getSiteStructure().allLocatorsFlatList(false).size(); (+1)
	public int allLocatorsFlatList(boolean a0) { return 0; }
	// app/project/RvProject.java:2674: vLocs = siteStructure.removeNode(nodePOV, NullNotification.NULL, bInformWorld);
	public Object removeNode(RvSiteStructurePov a0, NullNotification a1, boolean a2) { return null; }
	// main/MySurveyAppState.java:1715: station = activeSiteStructure.getLocatorWhetherStandardOrHighReso(stationName); (+2)
	public Object getLocatorWhetherStandardOrHighReso(String a0) { return null; }
	// beltatra/ContextualMenuManager.java:3122: boolean bSuccess = (ss != null && ss.batchConvertNodes(nodeLevel, true, task));
	public boolean batchConvertNodes(RvSiteStructureNode a0, boolean a1, RvTask a2) { return false; }
	// beltatra/ContextualMenuManager.java:3897: locatorById = siteStructure.getLocatorById(locatorId); (+2)
	public Object getLocatorById(int a0) { return null; }
	// app/project/MySurveyProject.java:338: File cryptedFile = RvSiteStructure.getSiteStructureCryptedFile(this);
	public static File getSiteStructureCryptedFile(MySurveyProject a0) { return null; }
	// app/project/MySurveyProject.java:340: File plainFile = RvSiteStructure.getSiteStructurePlainFile(this, false);
	public static File getSiteStructurePlainFile(MySurveyProject a0, boolean a1) { return null; }
	// app/appstate/RvSelectionManager.java:1800: octree.getProject().getSiteStructure().fireEventPointCloudOctreeSelectionModified(octree);
	public void fireEventPointCloudOctreeSelectionModified(RvPointCloudOctree a0) { }
	// app/appstate/RvSelectionManager.java:1809: transiantDataMgr.getProject().getSiteStructure().fireEventTransiantDataManagerSelectionModified(transiantDataMgr);
	public void fireEventTransiantDataManagerSelectionModified(RvTransiantDataManager a0) { }
	// app/appstate/RvSelectionManager.java:1816: siteStructure.fireEventTransiantDataSelectionModified(transiantData);
	public void fireEventTransiantDataSelectionModified(RvTransientData a0) { }
	// app/site/RvEditableSiteStructurePov.java:68: if( ss.renameNodePovSimple (this, sNameNew, bInformWorld ))
	public boolean renameNodePovSimple(RvEditableSiteStructurePov a0, String a1, boolean a2) { return false; }
	// demolition/RvVirtualStationBuilder.java:173: nodeParent = m_project.getSiteStructure().getFirstChild();
	public Object getFirstChild() { return null; }
	// demolition/RvVirtualStationBuilder.java:362: getLocator().setId(siteStructure.getNewLocatorID());
	public void getNewLocatorID() { }
	// external/MySurveyAppState_Connected.java:434: file = path.getParent().resolve("DATA").resolve(RvSiteStructure.SITE_STRUCTURE_XML).toString(); (+1)
	public static Object SITE_STRUCTURE_XML;
}
