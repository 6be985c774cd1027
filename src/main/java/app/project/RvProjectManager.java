package app.project;

import pov.BestVisibleLocatorHelper;
import beltatra.ContextualMenuManager;
import util.geom.IRvCoordinateSystem;
import util.components.popup.IRvMenuItem;
import notifications.IRvNotification;
import io.project.IRvProject;
import properties.IRvPropertyProvider;
import tuples.Matrices.Mat4d;
import main.MySurveyAppState;
import main.launch.MySurvey_ProjectLaunchFile;
import tuples.Points.Point3d;
import tuples.Points;
import lorranix.RegionContainer;
import view.gen.RvActionPanel;
import algo.detection.RvAlgoCylinderDetection;
import algo.detection.RvAlgoTexture;
import app.appstate.RvAppState;
import clash.RvClashManager;
import util.config.RvConfiguration;
import app.de.RvDE;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import database.RvDatabaseManager;
import demolition.RvDemoManager;
import object.obj3d.volumes.RvGenericCylinderItem;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import io.rv3d.RvLoaderBinaryRV3D;
import pov.RvLocator;
import util.components.popup.RvPopupMenu.RvMenuItem;
import object.obj3d.volumes.RvMeshItem;
import view.ortho.RvPanelOrtho;
import util.sequential.RvPointPlaneSelector;
import properties.RvPointPropertyEditor;
import util.components.popup.RvPopupMenu;
import object.misc.RvPovItem;
import object.misc.RvPovItemHelper;
import pov.panoramic.RvProjector;
import app.appstate.RvSelectionManager;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;
import orys.object.RvSleeveItem;
import tasks.RvTask;
import app.site.RvTransformations;
import util.RvTranslation;
import lorranix.RvVolListManager;
import tuples.Vectors.Vector3d;
import java.util.List;
import java.util.Set;

public class RvProjectManager
{

	// main/launch/MySurvey_ProjectLaunchFile.java:855: private List<RvProjectManager.ProjectInfo> m_siteModeProjects; (+7)
	public static class ProjectInfo {}
	// util/config/RvConfiguration.java:939: if(!RvProjectManager.getCurrent().writeIDDEToXML( appstateElem)){ (+138)
	public static boolean getCurrent() { return false; }
	// app/appstate/RvAppState.java:576: for (IRvProject proj : man.getProjects()) (+3)
	public Object getProjects() { return null; }
	// app/appstate/RvAppState.java:1459: projectManager.connectToCurrentAppState();
	public void connectToCurrentAppState() { }
	// app/appstate/RvAppState.java:1462: projectManager.addProjectListener(selectionManager);
	public void addProjectListener(RvSelectionManager a0) { }
	// app/appstate/RvAppState.java:1464: projectManager.addGroupStructureListener(selectionManager);
	public void addGroupStructureListener(RvSelectionManager a0) { }
	// app/appstate/RvAppState.java:1465: projectManager.addSiteStructureListener(selectionManager);
	public void addSiteStructureListener(RvSelectionManager a0) { }
	// app/appstate/RvAppState.java:2917: IRvProject concernedProject = RvProjectManager.getRelatedProject(groupNode); (+4)
	public static IRvProject getRelatedProject(RvGroupStructureNode a0) { return null; }
	// app/appstate/RvAppState.java:2940: RvProject project = RvProjectManager.getRelatedProject(item, RvProject.class);
	public static RvProject getRelatedProject(RvDEItem a0, Class<RvProject> a1) { return null; }
	// app/appstate/RvAppState.java:3842: projectManager.acknowledgeTransiantDataLoaded((RvProject) concernedData);
	public void acknowledgeTransiantDataLoaded(RvProject a0) { }
	// app/appstate/RvAppState.java:3845: if (projectManager.areAllTransiantDataLoaded() && groupBrowser() != null) {
	public boolean areAllTransiantDataLoaded() { return false; }
	// app/appstate/RvAppState.java:4355: && (hookedNode == null || RvProjectManager.belongToTheSameProject(project, hookedNode))) {
	public static boolean belongToTheSameProject(IRvProject a0, RvSiteStructureNode a1) { return false; }
	// app/appstate/RvAppState.java:5151: RvProject relatedProject = RvProjectManager.getRelatedProject(transiantGroupNode, RvProject.class); (+5)
	public static RvProject getRelatedProject(RvGroupStructureNode a0, Class<RvProject> a1) { return null; }
	// app/de/RvDEElement.java:2328: IRvProject relatedProject = RvProjectManager.getRelatedProject(parentNode); (+5)
	public static IRvProject getRelatedProject(RvSiteStructureNode a0) { return null; }
	// view/ortho/RvPanelOrtho.java:188: final RvProject project = RvProjectManager.getRelatedProject(hookedNode, RvProject.class); (+4)
	public static RvProject getRelatedProject(RvSiteStructureNode a0, Class<RvProject> a1) { return null; }
	// app/deitem/RvDEItemGroup.java:1283: return RvProjectManager.getRelatedProject(this, RvProject.class);
	public static Object getRelatedProject(RvDEItemGroup a0, Class<RvProject> a1) { return null; }
	// app/deitem/RvDEItemGroup.java:2881: IRvProject project = RvProjectManager.getRelatedProject(this); (+1)
	public static IRvProject getRelatedProject(RvDEItemGroup a0) { return null; }
	// app/site/RvSiteStructurePov.java:464: final IRvProject relatedProject = RvProjectManager.getRelatedProject(this); (+3)
	public static IRvProject getRelatedProject(RvSiteStructurePov a0) { return null; }
	// app/project/RvProject.java:787: projectManager.calcTransitionTable();
	public void calcTransitionTable() { }
	// app/project/RvProject.java:788: projectManager.calcCommonToFloat();
	public void calcCommonToFloat() { }
	// app/project/RvProject.java:2411: RvProjectManager.addAvoidingDuplication(listFull, cs);
	public static void addAvoidingDuplication(List<IRvCoordinateSystem> a0, IRvCoordinateSystem a1) { }
	// app/project/RvProject.java:2876: manProj.fireEventProjectsLoaded(null, true, true, true);
	public void fireEventProjectsLoaded(Object a0, boolean a1, boolean a2, boolean a3) { }
	// app/project/RvProject.java:2965: IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText, true, "icons/contextmenu/check.png", () -> projectManager.setActiveProject(this,
	public Object setActiveProject(RvProject a0, Object a1, int a2, boolean a3) { return null; }
	// app/project/RvProject.java:2974: () -> projectManager.reloadProject(this, null, 0, true));
	public Object reloadProject(RvProject a0, Object a1, int a2, boolean a3) { return null; }
	// app/project/RvProject.java:2985: () -> projectManager.unloadProject(this, true, RvTask.NULL()));
	public Object unloadProject(RvProject a0, boolean a1, RvTask a2) { return null; }
	// app/project/RvProject.java:2991: IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem(tText, false, "icons/toolbar/managerSave", () -> projectManager.saveSiteTask(this, tText))
	public Object saveSiteTask(RvProject a0, RvTranslation a1) { return null; }
	// app/project/RvProject.java:3023: Runnable r = () -> projectManager.publishTask(this);
	public Object publishTask(RvProject a0) { return null; }
	// object/misc/RvPovItem.java:348: if (RvProjectManager.isSiteMode()) (+3)
	public static boolean isSiteMode() { return false; }
	// object/misc/RvPovItem.java:390: projectManager.reloadProject(relatedProject, null, 0, true); (+1)
	public void reloadProject(IRvProject a0, Object a1, int a2, boolean a3) { }
	// app/de/RvDE.java:197: projectManager.addDEListener(m_groupStructure);
	public void addDEListener(RvGroupStructure a0) { }
	// app/de/RvDE.java:273: projectManager.removeGroupStructureListener(m_DBManager);
	public void removeGroupStructureListener(RvDatabaseManager a0) { }
	// app/de/RvDE.java:274: projectManager.removeDEListener(m_DBManager);
	public void removeDEListener(RvDatabaseManager a0) { }
	// app/de/RvDE.java:286: projectManager.addGroupStructureListener(m_DBManager);
	public void addGroupStructureListener(RvDatabaseManager a0) { }
	// app/de/RvDE.java:287: projectManager.addDEListener(m_DBManager);
	public void addDEListener(RvDatabaseManager a0) { }
	// app/de/RvDE.java:1553: RvProject project = RvProjectManager.getRelatedProject(siteStructure, RvProject.class);
	public static RvProject getRelatedProject(RvSiteStructure a0, Class<RvProject> a1) { return null; }
	// database/RvDatabaseManager.java:890: if(!RvProjectManager.belongToTheSameProject(group, this)) { (+6)
	public static boolean belongToTheSameProject(RvDEItemGroup a0, RvDatabaseManager a1) { return false; }
	// database/RvDatabaseManager.java:927: if(!RvProjectManager.belongToTheSameProject(item, this)) { (+7)
	public static boolean belongToTheSameProject(RvDEItem a0, RvDatabaseManager a1) { return false; }
	// database/RvDatabaseManager.java:997: if(!RvProjectManager.belongToTheSameProject(locatorProject, this)) {
	public static boolean belongToTheSameProject(RvProject a0, RvDatabaseManager a1) { return false; }
	// lorranix/RegionContainer.java:94: return m_region.intersects(bb, RvProjectManager.getTransitionMatrix(getRelatedProject(), srcProject)); (+2)
	public static Object getTransitionMatrix(IRvProject a0, IRvProject a1) { return null; }
	// pov/panoramic/RvProjector.java:1306: return projectManager.getOctreesContexts();
	public Object getOctreesContexts() { return null; }
	// lorranix/RvVolListManager.java:586: final List<RvProject> projects = projectManager.getProjects(RvProject.class); (+2)
	public List<RvProject> getProjects(Class<RvProject> a0) { return null; }
	// demolition/RvDemoManager.java:647: Set<RvLocator> vLocsInSS = RvProjectManager.getLocators(false, ss); (+1)
	public static Set<RvLocator> getLocators(boolean a0, RvSiteStructure a1) { return null; }
	// view/gen/RvActionPanel.java:340: final boolean hasOctree = projectManager.hasPointCloudOctrees(false); (+4)
	public boolean hasPointCloudOctrees(boolean a0) { return false; }
	// view/gen/RvActionPanel.java:473: final IRvProject project = manager.getMainProject(); (+1)
	public IRvProject getMainProject() { return null; }
	// object/obj3d/volumes/RvMeshItem.java:597: project = m_project != null ? m_project  :  RvProjectManager.getRelatedProject(siteStructure);
	public static Object getRelatedProject(RvSiteStructure a0) { return null; }
	// util/sequential/RvPointPlaneSelector.java:116: ptPlane = RvProjectManager.getPoint(ptPlane, itemPlane.getRelatedProject(), projDest); (+12)
	public static Object getPoint(Point3d a0, RvProject a1, RvProject a2) { return null; }
	// util/sequential/RvPointPlaneSelector.java:118: n = RvProjectManager.getVector(n, itemPlane.getRelatedProject(), projDest); (+4)
	public static Object getVector(Vector3d a0, RvProject a1, RvProject a2) { return null; }
	// object/obj3d/volumes/RvGenericCylinderItem.java:2343: RvAlgoCylinderDetection.getDetectedCylinderBody(RvProjectManager.getAllLoadedSpatialIndexingHelpers(), (+8)
	public static Object getAllLoadedSpatialIndexingHelpers() { return null; }
	// main/MySurveyAppState.java:902: man.saveSiteStructureFile(proj, true, notif))
	public Object saveSiteStructureFile(IRvProject a0, boolean a1, IRvNotification a2) { return null; }
	// beltatra/ContextualMenuManager.java:395: projectManager.setActiveProjectAndGroup(gsnode, null, 0, true);
	public void setActiveProjectAndGroup(RvGroupStructureNode a0, Object a1, int a2, boolean a3) { }
	// beltatra/ContextualMenuManager.java:3829: Points.Point3d pointHovered = RvProjectManager.getPoint(pointHoveredInCommonSystem, null, project); (+1)
	public static Points.Point3d getPoint(Point3d a0, Object a1, RvProject a2) { return null; }
	// algo/detection/RvAlgoTexture.java:403: Mat4d matToProject = RvProjectManager.getTransitionMatrix(srcProject, this.textureCartesianProject);
	public static Mat4d getTransitionMatrix(IRvProject a0, RvProject a1) { return null; }
	// algo/detection/RvAlgoTexture.java:1095: Point3d CinDataSys = RvProjectManager.getPoint( (+1)
	public static Point3d getPoint(Point3d a0, IRvProject a1, IRvProject a2) { return null; }
	// orys/object/RvSleeveItem.java:984: IRvProject project = RvProjectManager.getRelatedProject(item); (+2)
	public static IRvProject getRelatedProject(RvDEItem a0) { return null; }
	// object/misc/RvPovItemHelper.java:376: List<Points.Point3d> utilSurfaceInLocProj = RvProjectManager.getPoints(utilSurfaceInMyDataSys,
	public static List<Points.Point3d> getPoints(List<Point3d> a0, IRvProject a1, IRvProject a2) { return null; }
	// app/appstate/RvSelectionManager.java:1480: RvProject mainProject = projectManager.getMainProject(RvProject.class);
	public RvProject getMainProject(Class<RvProject> a0) { return null; }
	// app/appstate/RvSelectionManager.java:1505: && (m_selectedSiteStructureNode == null || RvProjectManager.belongToTheSameProject(mainProject, m_selectedSiteStructureNode));
	public static boolean belongToTheSameProject(RvProject a0, RvSiteStructureNode a1) { return false; }
	// clash/RvClashManager.java:542: int iProject = projectManager.getProjectIndex(project);
	public int getProjectIndex(IRvProject a0) { return 0; }
	// properties/RvPointPropertyEditor.java:157: return RvTransformations.providerToGUI( getProperty(), ptDataMotor, RvProjectManager.getRelatedProject( getProvider() ), null); (+1)
	public static Object getRelatedProject(IRvPropertyProvider a0) { return null; }
	// pov/BestVisibleLocatorHelper.java:1269: Point3d pointAtInLocSys = RvProjectManager.getPoint(aPoint, relatedProject, locProject);
	public static Point3d getPoint(Point3d a0, IRvProject a1, RvProject a2) { return null; }
	// IO/rv3d/RvLoaderBinaryRV3D.java:127: if (!RvProjectManager.belongToTheSameProject(fatherGroupNode, m_project)) {
	public static boolean belongToTheSameProject(RvGroupStructureNode a0, RvProject a1) { return false; }
}
