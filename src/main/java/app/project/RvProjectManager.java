/*
 * Keeps one session-wide manager, reached through getCurrent, that owns the ordered list of
 * projects, the main and active project among them, and the site's unloaded projects and
 * campaigns, which sit outside that list. Adding, removing, reloading and unloading projects keep
 * main and active consistent, mirror the active one into the selection manager and notify project
 * listeners with generic events. Every change to the project list empties the cache of transition
 * matrices, which are then rebuilt per ordered pair of projects on demand. Static helpers walk
 * from items, groups, site nodes, povs and locators to their owning project, and convert points
 * and vectors between projects through those cached matrices.
 */
package app.project;

import object.misc.RvPovItemHelper;

import app.appstate.RvAppState;
import app.appstate.RvAppState.OperationType;
import app.appstate.RvSelectionManager;
import app.de.RvDEListener;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureListener;
import app.group.RvGroupStructureNode;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureListener;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;
import campaign.RvAcquisitionCampaign;
import app.de.RvDE;
import database.RvDatabaseHelper;
import io.project.IRvProject;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import notifications.IRvNotification;
import octree.RvOctreeContext;
import org.w3c.dom.Element;
import pov.RvLocator;
import properties.IRvPropertyProvider;
import rv3D.NotNull;
import rv3D.Nullable;
import tasks.RvTask;
import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;
import util.RvTranslation;
import util.geom.IRvCoordinateSystem;
import util.geom.RvCoordinateSystem;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import app.RvGenericEvent;
import util.orga.RvConfigurationManager;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;

/**
 * The projects of the session: the main one (whose data system the views use), the active one
 * (where new items go), and the listeners of their projects, sites, groups and data
 * environments. It also converts coordinates between the data systems of two projects, through
 * the common system.
 */
public class RvProjectManager
{
	/** A project of a site, read from disk only when it is asked for. */
	public static class ProjectInfo
	{
		/**
		 * Called at most once per successful read: getProject keeps what it returns.
		 */
		private final Supplier<MySurveyProject> m_getter;
		/**
		 * Both flags are stored as given; this class only exposes them.
		 */
		private final boolean m_bToLoad;
		private final boolean m_bActive;
		/**
		 * Null until the first getProject; if the getter yields null, the next call runs it again.
		 */
		private MySurveyProject m_project;

		public ProjectInfo(Supplier<MySurveyProject> getter, boolean bToLoad, boolean bActive)
		{
			m_getter = getter;
			m_bToLoad = bToLoad;
			m_bActive = bActive;
		}

		public boolean isToLoad() { return m_bToLoad; }

		public boolean isActive() { return m_bActive; }

		/** The project, read the first time it is asked for. */
		public synchronized MySurveyProject getProject()
		{
			// Synchronized so two threads asking at once do not both run the getter.
			if (m_project == null) m_project = m_getter.get();
			return m_project;
		}
	}

	/**
	 * Created eagerly with the class, so getCurrent never returns null.
	 */
	private static final RvProjectManager s_current = new RvProjectManager();

	/**
	 * Copy-on-write: loops here and in listeners work on a snapshot, so a listener may add or
	 * remove projects while an event is being fired without breaking the loop. Order is the order
	 * of addition, which decides the fallback main project and every lookup by name or ID.
	 */
	private final List<IRvProject> m_projects = new CopyOnWriteArrayList<>();
	/**
	 * The first project added; when it is removed, the first one left takes its place, or null if
	 * none is left.
	 */
	private @Nullable IRvProject m_mainProject;
	/**
	 * Each time this changes here, the selection manager is given the same project.
	 */
	private @Nullable IRvProject m_activeProject;
	/**
	 * Projects that reported their transient data loaded; a plain set, not synchronized.
	 */
	private final Set<IRvProject> m_transiantLoaded = new LinkedHashSet<>();
	/**
	 * Cache of source project to destination project to matrix, filled by getTransitionMatrixFast
	 * and emptied by calcTransitionTable; every access locks on the map itself.
	 */
	private final Map<IRvProject, Map<IRvProject, Mat4d>> m_transitions = new HashMap<>();
	/**
	 * Listener lists are copy-on-write, so firing iterates a snapshot even if a listener
	 * unregisters itself.
	 */
	private final List<RvProjectListener> m_projectListeners = new CopyOnWriteArrayList<>();
	private final List<RvGroupStructureListener> m_groupListeners = new CopyOnWriteArrayList<>();
	private final List<RvSiteStructureListener> m_siteListeners = new CopyOnWriteArrayList<>();
	private final List<RvDEListener> m_deListeners = new CopyOnWriteArrayList<>();
	private String m_userName = "";
	/**
	 * Written only by setSiteMode; read by both the instance and the static accessor.
	 */
	private boolean m_bSiteMode = false;
	/**
	 * Duplicates are refused on add; emptied by clear.
	 */
	private final List<RvMultiCampaign> m_multiCampaigns = new CopyOnWriteArrayList<>();
	/** The site's projects not loaded: out of the projects, a row each in the site browser, whose menu loads them. */
	private final List<IRvProject> m_unloadedProjects = new CopyOnWriteArrayList<>();
	private RvAppState m_appState;

	public static RvProjectManager getCurrent() { return s_current; }

	public void connectToCurrentAppState() { m_appState = RvAppState.getCurrent(); }

	// ------------------------------------------------------------------ projects

	/** Adds the project; the first one becomes the main and active project. */
	public void addProject(IRvProject project)
	{
		// Null and already-listed projects are ignored, so no second projectAdded event is fired
		// for the same project.
		if (project == null || m_projects.contains(project)) return;
		m_projects.add(project);
		// Only the first project sets main and active; later ones leave both unchanged.
		if (m_mainProject == null) m_mainProject = project;
		if (m_activeProject == null) {
			m_activeProject = project;
			RvSelectionManager.getCurrent().setActiveProject(project);
		}
		// Drops every cached matrix before listeners run, so conversions they request are computed
		// from the current projects.
		calcTransitionTable();
		// The event goes out after the list, main and active are updated, so listeners see the new
		// state.
		RvGenericEvent e = new RvGenericEvent("PROJECT", project);
		m_projectListeners.forEach(l -> l.projectAdded(e));
	}

	public void removeProject(IRvProject project)
	{
		// A project not in the list changes nothing and fires no event.
		if (!m_projects.remove(project)) return;
		// Forgotten here so that, if it is added again, it must acknowledge its transient data
		// again.
		m_transiantLoaded.remove(project);
		// Example: with A, B, C listed and main A removed, the list is B, C and B becomes main.
		if (m_mainProject == project) m_mainProject = m_projects.isEmpty() ? null : m_projects.get(0);
		// The active project falls back to the new main, which can be null; the selection manager
		// is told either way.
		if (m_activeProject == project) {
			m_activeProject = m_mainProject;
			RvSelectionManager.getCurrent().setActiveProject(m_activeProject);
		}
		calcTransitionTable();
		RvGenericEvent e = new RvGenericEvent("PROJECT", project);
		m_projectListeners.forEach(l -> l.projectRemoved(e));
	}

	/**
	 * A copy, so callers may change it freely.
	 */
	public List<IRvProject> getProjects() { return new ArrayList<>(m_projects); }

	/** The projects, only the loaded ones if asked. */
	public List<IRvProject> getProjects(boolean bLoadedOnly)
	{
		List<IRvProject> res = new ArrayList<>();
		// Example: with A loaded and B not, true gives [A] and false gives [A, B].
		for (IRvProject p : m_projects) if (!bLoadedOnly || p.isLoaded()) res.add(p);
		return res;
	}

	public <T extends IRvProject> List<T> getProjects(Class<T> cls)
	{
		List<T> res = new ArrayList<>();
		// Matches by runtime class, so subclasses of the class are included.
		for (IRvProject p : m_projects) if (cls.isInstance(p)) res.add(cls.cast(p));
		return res;
	}

	public @Nullable IRvProject getMainProject() { return m_mainProject; }

	/**
	 * Null when there is no main project, since isInstance of null is false, or when it is of
	 * another class.
	 */
	public <T extends IRvProject> @Nullable T getMainProject(Class<T> cls) { return cls.isInstance(m_mainProject) ? cls.cast(m_mainProject) : null; }

	public @Nullable IRvProject getActiveProject() { return m_activeProject; }

	/**
	 * Minus one when the project is not listed.
	 */
	public int getProjectIndex(IRvProject project) { return m_projects.indexOf(project); }

	public @Nullable IRvProject getProjectByName(String name)
	{
		// The first match in addition order; Objects.equals lets a null name match a null project
		// name.
		return m_projects.stream().filter(p -> Objects.equals(p.getName(), name)).findFirst().orElse(null);
	}

	public @Nullable IRvProject getProjectByID(String id)
	{
		return m_projects.stream().filter(p -> Objects.equals(p.getProjectID(), id)).findFirst().orElse(null);
	}

	public List<RvSiteStructure> getSiteStructures()
	{
		List<RvSiteStructure> res = new ArrayList<>();
		// Projects without a site structure are skipped.
		for (IRvProject p : m_projects) if (p.getSiteStructure() != null) res.add(p.getSiteStructure());
		return res;
	}

	public boolean hasPointCloudOctrees(boolean bMainCampaignOnly)
	{
		return m_projects.stream().anyMatch(p -> p.hasPointCloudOctrees(bMainCampaignOnly));
	}

	public boolean isVisitingModeAvailable()
	{
		IRvProject main = getMainProject();
		// False when there is no main project or it has no main campaign.
		RvAcquisitionCampaign campaign = (main == null) ? null : main.getMainAcquisitionCampaign();
		return campaign != null && campaign.isVisitingModeAvailable();
	}

	/** The octree contexts of the main campaigns of the projects that have one. */
	public List<RvOctreeContext> getOctreesContexts()
	{
		List<RvOctreeContext> res = new ArrayList<>();
		for (IRvProject p : m_projects) {
			// Projects whose main campaign has no octree context add nothing.
			RvOctreeContext c = p.getMainOctreeContext();
			if (c != null) res.add(c);
		}
		return res;
	}

	/** Asks the views to rebuild what they show of the octrees; false when there is none. */
	public boolean updateAllOctreeDisplayedNodesBranchGroups()
	{
		List<RvOctreeContext> contexts = getOctreesContexts();
		// No contexts: nothing is marked and the 3D view is not asked to update.
		if (contexts.isEmpty()) return false;
		// Each context is marked changed before the single view update below, so the update sees
		// all of them.
		for (RvOctreeContext c : contexts) c.changed();
		// Without a current app state the contexts stay marked but no update is requested.
		RvAppState.maybeCurrent().ifPresent(as -> as.processChangeInApplication(OperationType.UPDATE_3DVIEW, null));
		return true;
	}

	public static List<RvSpatialIndexingHelper> getAllLoadedSpatialIndexingHelpers()
	{
		List<RvSpatialIndexingHelper> res = new ArrayList<>();
		// Static, through the singleton; only loaded projects whose main campaign has an indexing
		// helper count.
		for (IRvProject p : getCurrent().getProjects(true)) {
			RvAcquisitionCampaign c = p.getMainAcquisitionCampaign();
			if (c != null && c.spatialIndexingHelper() != null) res.add(c.spatialIndexingHelper());
		}
		return res;
	}

	public void initializePointClouds(RvTask task)
	{
		// Only projects still lacking a main campaign are hydrated, each with the caller's task
		// and a progress of zero.
		for (IRvProject p : m_projects) if (p.getMainAcquisitionCampaign() == null) p.hydrate(false, true, false, task, 0);
	}

	public boolean isModeSite() { return m_bSiteMode; }

	/**
	 * Static twin of isModeSite, reading the same flag.
	 */
	public static boolean isSiteMode() { return getCurrent().m_bSiteMode; }

	public void setSiteMode(boolean bSiteMode) { m_bSiteMode = bSiteMode; }

	/** A site's campaigns shown together (under their name, by level) in the site browser. */
	public void addMultiCampaign(RvMultiCampaign campaign) { if (!m_multiCampaigns.contains(campaign)) m_multiCampaigns.add(campaign); }

	/** A project of the site that is not loaded (its site structure read, its data not). */
	public void addUnloadedProject(IRvProject project) { if (!m_unloadedProjects.contains(project)) m_unloadedProjects.add(project); }

	public List<IRvProject> getUnloadedProjects() { return new ArrayList<>(m_unloadedProjects); }

	public String getUserName() { return m_userName; }

	public void setUserName(String userName) { m_userName = (userName == null) ? "" : userName; }

	// ------------------------------------------------------------------ loading

	public void acknowledgeTransiantDataLoaded(RvProject project) { m_transiantLoaded.add(project); }

	/**
	 * True when the list is empty, since containsAll of nothing holds.
	 */
	public boolean areAllTransiantDataLoaded() { return m_transiantLoaded.containsAll(m_projects); }

	/**
	 * The task and progression are accepted for callers; the activation itself is immediate.
	 */
	public void setActiveProject(RvProject project, @Nullable RvTask task, int progression, boolean bInformWorld)
	{
		// an unloaded project of the site becomes active once loaded ("Load the project")
		if (m_unloadedProjects.contains(project)) return;
		// A project not yet listed is added first, which fires projectAdded and, if it is the
		// first, also makes it main.
		if (!m_projects.contains(project)) addProject(project);
		m_activeProject = project;
		RvSelectionManager.getCurrent().setActiveProject(project);
		// Only with bInformWorld do listeners hear projectIsActiveModified; the selection manager
		// is told regardless.
		if (bInformWorld) {
			RvGenericEvent e = new RvGenericEvent("PROJECT", project);
			m_projectListeners.forEach(l -> l.projectIsActiveModified(e));
		}
	}

	/** The project of the group becomes the active one, and the group the active group of its data. */
	public void setActiveProjectAndGroup(RvGroupStructureNode node, @Nullable RvTask task, int progression, boolean bInformWorld)
	{
		// Nothing happens when the node's project is not an RvProject or there is none.
		RvProject project = getRelatedProject(node, RvProject.class);
		if (project == null) return;
		setActiveProject(project, task, progression, bInformWorld);
		// The group becomes active only when the project has a data environment.
		if (project.getDE() != null) project.getDE().setItemGroupActive(node.getItemGroup(), bInformWorld);
	}

	public void reloadProject(IRvProject project, @Nullable RvTask task, int progression, boolean bInformWorld)
	{
		// A null task is replaced so unload and load always get one.
		RvTask t = (task == null) ? RvTask.NULL() : task;
		// an unloaded project of the site is one of the projects again
		if (m_unloadedProjects.remove(project)) addProject(project);
		// Unloaded then loaded again with the same task and starting progression.
		project.unload(t);
		project.load(t, progression);
		// the unload took the cloud off the 3D views: it is shown again, as the start shows it
		RvAppState.maybeCurrent().ifPresent(as -> as.doDisplayMainCampaignPointCloud(project, true, RvAppState.FrameType.VIEW3D));
		// One event for everything: no specific project, with site, groups and point clouds all
		// flagged.
		if (bInformWorld) fireEventProjectsLoaded(null, true, true, true);
	}

	public void unloadProject(RvProject project, boolean bInformWorld, RvTask task)
	{
		// Data goes first; removeProject then reassigns main and active and fires projectRemoved
		// whatever bInformWorld says.
		project.unload(task);
		// it leaves the projects: its row in the site browser only loads it again
		removeProject(project);
		// Added to the unloaded list after removal, so the project is never both listed and
		// unloaded.
		addUnloadedProject(project);
		if (bInformWorld) {
			RvGenericEvent e = new RvGenericEvent("PROJECT", project);
			m_projectListeners.forEach(l -> l.projectUnloaded(e));
		}
	}

	public void fireEventProjectsLoaded(@Nullable IRvProject project, boolean bSite, boolean bGroups, boolean bPointClouds)
	{
		// Each flag is stored under its own key in the event's configuration; PROJECT only when a
		// project is given.
		RvConfigurationManager mgr = new RvConfigurationManager();
		if (project != null) mgr.setConfigurationItem("PROJECT", project);
		mgr.setConfigurationItem("SITE", bSite);
		mgr.setConfigurationItem("GROUPS", bGroups);
		mgr.setConfigurationItem("POINTCLOUDS", bPointClouds);
		RvGenericEvent e = new RvGenericEvent(mgr);
		m_projectListeners.forEach(l -> l.projectsLoaded(e));
	}

	/** Saves the site structure of the project; false if it could not be written. */
	public boolean saveSiteStructureFile(IRvProject project, boolean bInformWorld, @Nullable IRvNotification notif)
	{
		// A project without a site structure counts as saved.
		RvSiteStructure ss = project.getSiteStructure();
		if (ss == null) return true;
		boolean bOk = ss.save();
		// The notification gets an error only on failure and only when one was given.
		if (!bOk && notif != null) notif.addError("couldn't save the site structure of " + project.getName());
		// Listeners hear of the structure only after a successful save.
		if (bOk && bInformWorld) ss.fireEventStructureModified();
		return bOk;
	}

	/** Saves the project's site structure in a background task. */
	public void saveSiteTask(RvProject project, RvTranslation title)
	{
		// The task's result is 0 when the save succeeded and 1 when it failed; nobody is notified
		// of errors here.
		RvTask task = new RvTask() {
			@Override
			public Integer doInBackground() { return saveSiteStructureFile(project, true, null) ? 0 : 1; }
		};
		// The title goes to the task through accept before it is started.
		task.accept(null, title.toString());
		task.execute();
	}

	/** Publishes the project in a background task. */
	public void publishTask(RvProject project)
	{
		// Same result convention as saveSiteTask: 0 on success, 1 on failure; no title is set.
		RvTask task = new RvTask() {
			@Override
			public Integer doInBackground() { return project.publish(this) ? 0 : 1; }
		};
		task.execute();
	}

	public void shutdownAllDatabases()
	{
		for (IRvProject p : m_projects) {
			// Projects without a data environment are skipped.
			if (p.getDE() != null) p.getDE().shutdownDataBase(null);
		}
	}

	/** Writes the ID and data environment of each project under the element. */
	public boolean writeIDDEToXML(Element parent)
	{
		// One PROJECT element per listed project, in list order; unloaded projects are not
		// written.
		for (IRvProject p : m_projects) {
			Element e = parent.getOwnerDocument().createElement("PROJECT");
			// A null ID or directory is written as an empty attribute.
			e.setAttribute("ID", Objects.toString(p.getProjectID(), ""));
			e.setAttribute("DE", Objects.toString(p.getDEDirectory(), ""));
			parent.appendChild(e);
		}
		// Always true: nothing here reports a failure.
		return true;
	}

	public RvTreeTableUserObjectStructure getTreeTableUserObjectStructure(IRvProject.TreeTableType type)
	{
		// The root itself holds no user object; each project adds a subtree under it.
		RvTreeTableUserObjectStructure root = new RvTreeTableUserObjectStructure();
		for (IRvProject p : m_projects) {
			// Site mode adds the full site tree of every listed project; group mode only projects
			// whose group structure has a root.
			if (type == IRvProject.TreeTableType.SITE_STRUCTURE && p.getSiteStructure() != null)
				root.addSubTree(p.getSiteStructure().getRoot().toTreeTableUserObjectStructure(true));
			else if (type == IRvProject.TreeTableType.GROUP_STRUCTURE && p.getGroupStructure() != null && p.getGroupStructure().root() != null) // none while unloaded
				root.addSubTree(p.getGroupStructure().root().toTreeTableUserObjectStructure(true));
		}
		// Unloaded projects and campaigns appear only in the site tree, after the listed projects.
		if (type == IRvProject.TreeTableType.SITE_STRUCTURE) {
			for (IRvProject p : m_unloadedProjects)
				if (p.getSiteStructure() != null && p.getSiteStructure().getRoot() != null) {
					// the project's row alone, without its levels and stations
					RvTreeTableUserObjectStructure row = new RvTreeTableUserObjectStructure();
					row.setMe(new RvTreeTableUserObject(p.getSiteStructure().getRoot()));
					// Sized on its own, as the full subtrees above are sized when built.
					row.calculateSize();
					root.addSubTree(row);
				}
			// Campaigns come last, after the listed and the unloaded projects.
			for (RvMultiCampaign campaign : m_multiCampaigns) root.addSubTree(campaign.toTreeTableUserObjectStructure(type, true));
		}
		return root;
	}

	// ------------------------------------------------------------------ locators

	public Set<RvLocator> getAllLocatorsFlatList(boolean bWithHighReso)
	{
		// Linked set: duplicates across site structures are kept once, in project order.
		Set<RvLocator> res = new LinkedHashSet<>();
		for (RvSiteStructure ss : getSiteStructures()) res.addAll(getLocators(bWithHighReso, ss));
		return res;
	}

	public static Set<RvLocator> getLocators(boolean bWithHighReso, RvSiteStructure ss)
	{
		// Copied, so the caller's set is independent of the structure's list.
		return new LinkedHashSet<>(ss.allLocatorsFlatList(bWithHighReso));
	}

	public @Nullable RvLocator getLocatorWhetherStandardOrHighReso(String definingPath)
	{
		for (RvSiteStructure ss : getSiteStructures()) {
			// The first structure, in project order, that finds the path wins.
			RvLocator loc = ss.getLocatorWhetherStandardOrHighReso(definingPath);
			if (loc != null) return loc;
		}
		return null;
	}

	public @Nullable RvLocator getFirstLocator(boolean bWithHighReso)
	{
		Set<RvLocator> all = getAllLocatorsFlatList(bWithHighReso);
		// Null when no project has a locator; otherwise the first in project order.
		return all.isEmpty() ? null : all.iterator().next();
	}

	/** The path that finds the locator again: its project's name, then its name. */
	public String getDefiningPath(RvLocator locator)
	{
		IRvProject p = locator.getRelatedProject();
		// Example: locator L of project P gives "P/L"; with no project it is just "L".
		return (p == null ? "" : p.getName() + "/") + locator.getName();
	}

	// ------------------------------------------------------------------ coordinate systems

	public void calcTransitionTable() { synchronized (m_transitions) { m_transitions.clear(); } }

	/** Nothing is cached for the float conversions: they follow the transition table. */
	public void calcCommonToFloat() { calcTransitionTable(); }

	/** The matrix from the data system of the source project to that of the destination. */
	public static Mat4d getTransitionMatrix(@Nullable IRvProject src, @Nullable IRvProject dst)
	{
		// A fresh identity each call, so callers may change it.
		Mat4d m = Mat4d.identity();
		// Same project on both sides, including both null, converts nothing.
		if (src == dst) return m;
		// The destination's common-to-data matrix is multiplied in before the source's
		// data-to-common one; a side that is null or has no such matrix is skipped, which counts
		// as identity for it.
		if (dst != null && dst.matrixDataToCommonExists()) m.mul(dst.getMatCommonToData(false));
		if (src != null && src.matrixDataToCommonExists()) m.mul(src.getMatDataToCommon(false));
		return m;
	}

	/** As {@link #getTransitionMatrix}, kept until the coordinate systems change. */
	public Mat4d getTransitionMatrixFast(@Nullable IRvProject src, @Nullable IRvProject dst)
	{
		// A null side is computed each time and never cached.
		if (src == null || dst == null) return getTransitionMatrix(src, dst);
		// The lock keeps a computation from interleaving with calcTransitionTable clearing the
		// map.
		synchronized (m_transitions) {
			// Cached per ordered pair, so A to B and B to A are separate entries. The cached
			// instance itself is returned, so callers must not modify it.
			return m_transitions.computeIfAbsent(src, k -> new HashMap<>()).computeIfAbsent(dst, k -> getTransitionMatrix(src, dst));
		}
	}

	public static Point3d getPoint(Point3d p, @Nullable IRvProject src, @Nullable IRvProject dst)
	{
		// The point is copied so the caller's point is left unchanged.
		Point3d res = new Point3d(p);
		getCurrent().getTransitionMatrixFast(src, dst).transform(res);
		return res;
	}

	public static tuples.Points.Point3f getPoint(tuples.Points.Point3f p, @Nullable IRvProject src, @Nullable IRvProject dst)
	{
		// Converted through double precision, then back to float.
		return new tuples.Points.Point3f(getPoint(new Point3d(p), src, dst));
	}

	public static List<Point3d> getPoints(List<Point3d> points, @Nullable IRvProject src, @Nullable IRvProject dst)
	{
		// Looked up once and applied to each copy, so the input list and its points are left
		// unchanged.
		Mat4d m = getCurrent().getTransitionMatrixFast(src, dst);
		List<Point3d> res = new ArrayList<>(points.size());
		for (Point3d p : points) {
			Point3d q = new Point3d(p);
			m.transform(q);
			res.add(q);
		}
		return res;
	}

	/** v in the destination's system; no vector (an optional direction not given) stays none. */
	public static @Nullable Vector3d getVector(@Nullable Vector3d v, @Nullable IRvProject src, @Nullable IRvProject dst)
	{
		// No vector gives no vector without touching the matrix cache.
		if (v == null) return null;
		Vector3d res = new Vector3d(v);
		getCurrent().getTransitionMatrixFast(src, dst).transform(res);
		return res;
	}

	public @Nullable IRvCoordinateSystem getCommonSystem()
	{
		// The common system is the main project's; null when there is no main project.
		IRvProject main = getMainProject();
		return (main == null) ? null : main.getNativeToCommonCS();
	}

	public List<IRvCoordinateSystem> getAllProjectCoordinateSystems(boolean bAvoidDuplicates)
	{
		List<IRvCoordinateSystem> res = new ArrayList<>();
		for (IRvProject p : m_projects) {
			List<IRvCoordinateSystem> l = p.getCommonToLocalCoordinateSystems();
			// Projects returning no list are skipped.
			if (l == null) continue;
			for (IRvCoordinateSystem cs : l) {
				// Example: two projects both listing the same-named system with equal world
				// matrices give one entry when avoiding duplicates, two otherwise.
				if (bAvoidDuplicates) addAvoidingDuplication(res, cs);
				else res.add(cs);
			}
		}
		return res;
	}

	/** Adds the system unless one of the same name and matrix is there already. */
	public static void addAvoidingDuplication(List<IRvCoordinateSystem> list, IRvCoordinateSystem cs)
	{
		// A null system is never added.
		if (cs == null) return;
		for (IRvCoordinateSystem c : list) {
			// Both the name and the inner-to-world matrix must be equal, per their equals, for a
			// system to count as already there.
			if (Objects.equals(c.getName(), cs.getName())
					&& Objects.equals(c.getInnerToAncsetor(IRvCoordinateSystem.Basis.WORLD), cs.getInnerToAncsetor(IRvCoordinateSystem.Basis.WORLD)))
				return;
		}
		list.add(cs);
	}

	// ------------------------------------------------------------------ related projects

	public static @Nullable IRvProject getRelatedProject(@Nullable RvSiteStructure ss) { return (ss == null) ? null : ss.getProject(); }

	public static @Nullable IRvProject getRelatedProject(@Nullable RvSiteStructureNode node)
	{
		// Goes through the node's site structure, whose project is the answer.
		return (node == null) ? null : getRelatedProject(node.getRelatedSiteStructure());
	}

	public static @Nullable IRvProject getRelatedProject(@Nullable RvSiteStructurePov pov)
	{
		if (pov == null) return null;
		Object parent = pov.getParent();
		// A pov whose parent is not a site node has no project here.
		return (parent instanceof RvSiteStructureNode node) ? getRelatedProject(node) : null;
	}

	public static @Nullable IRvProject getRelatedProject(@Nullable RvLocator locator)
	{
		return (locator == null) ? null : getRelatedProject(locator.siteStructurePov());
	}

	public static @Nullable IRvProject getRelatedProject(@Nullable RvGroupStructureNode node)
	{
		// A node without a structure belongs to no project.
		if (node == null || node.structure() == null) return null;
		return node.structure().getRelatedProject();
	}

	public static @Nullable IRvProject getRelatedProject(@Nullable RvDEItemGroup group)
	{
		// Goes through the group's node in the group structure.
		return (group == null) ? null : getRelatedProject(group.getGroupStructureNode());
	}

	public static @Nullable IRvProject getRelatedProject(@Nullable RvDEItem item) { return (item == null) ? null : item.getRelatedProject(); }

	public static @Nullable IRvProject getRelatedProject(@Nullable IRvPropertyProvider provider)
	{
		// Checks run in this order and the first matching type decides.
		if (provider instanceof RvDEItem item) return getRelatedProject(item);
		if (provider instanceof RvDEItemGroup group) return getRelatedProject(group);
		if (provider instanceof RvGroupStructureNode node) return getRelatedProject(node);
		if (provider instanceof RvSiteStructureNode node) return getRelatedProject(node);
		if (provider instanceof RvSiteStructurePov pov) return getRelatedProject(pov);
		if (provider instanceof IRvProject p) return p;
		return null;
	}

	/**
	 * Null when the project is null or of another class.
	 */
	private static <T extends IRvProject> @Nullable T as(@Nullable IRvProject p, Class<T> cls) { return cls.isInstance(p) ? cls.cast(p) : null; }

	public static <T extends IRvProject> @Nullable T getRelatedProject(RvSiteStructure ss, Class<T> cls) { return as(getRelatedProject(ss), cls); }
	public static <T extends IRvProject> @Nullable T getRelatedProject(RvSiteStructureNode node, Class<T> cls) { return as(getRelatedProject(node), cls); }
	public static <T extends IRvProject> @Nullable T getRelatedProject(RvGroupStructureNode node, Class<T> cls) { return as(getRelatedProject(node), cls); }
	public static <T extends IRvProject> @Nullable T getRelatedProject(RvDEItemGroup group, Class<T> cls) { return as(getRelatedProject(group), cls); }
	public static <T extends IRvProject> @Nullable T getRelatedProject(RvDEItem item, Class<T> cls) { return as(getRelatedProject(item), cls); }
	public static <T extends IRvProject> @Nullable T getRelatedProject(RvLocator loc, Class<T> cls) { return as(getRelatedProject(loc), cls); }

	/**
	 * False when either side has no project, so two elements without a project never count as
	 * together.
	 */
	public static boolean belongToTheSameProject(@Nullable IRvProject project, @Nullable RvSiteStructureNode node) { return project != null && project == getRelatedProject(node); }
	public static boolean belongToTheSameProject(@Nullable RvLocator loc, @Nullable RvSiteStructureNode node) { return loc != null && getRelatedProject(loc) != null && getRelatedProject(loc) == getRelatedProject(node); }
	public static boolean belongToTheSameProject(@Nullable RvLocator loc, @Nullable RvLocator other) { return loc != null && other != null && getRelatedProject(loc) != null && getRelatedProject(loc) == getRelatedProject(other); }
	/** Is the group node in the project? The node of a structure made for an import belongs to no project (null). */
	public static boolean belongToTheSameProject(@Nullable RvGroupStructureNode node, @Nullable IRvProject project) { return node != null && project == getRelatedProject(node); }
	/** Is the element (item, group, station, data environment or project) in the database's project? */
	public static boolean belongToTheSameProject(@Nullable Object element, @NotNull RvDatabaseHelper db)
	{
		// Unlisted element types leave p null, and the answer is false.
		IRvProject p = null;
		if (element instanceof IRvProject proj) p = proj;
		else if (element instanceof RvDEItem item) p = getRelatedProject(item);
		else if (element instanceof RvDEItemGroup group) p = getRelatedProject(group);
		else if (element instanceof RvLocator loc) p = getRelatedProject(loc);
		else if (element instanceof RvDE de) p = de.getRelatedProject();
		// Compared by identity with the database's project.
		return p != null && p == db.getRelatedProject();
	}

	// ------------------------------------------------------------------ listeners

	public void addProjectListener(RvProjectListener l) { if (l != null && !m_projectListeners.contains(l)) m_projectListeners.add(l); }
	/**
	 * Adds ignore null and duplicates; removes ignore absent listeners.
	 */
	public void removeProjectListener(RvProjectListener l) { m_projectListeners.remove(l); }
	public void addGroupStructureListener(RvGroupStructureListener l) { if (l != null && !m_groupListeners.contains(l)) m_groupListeners.add(l); }
	public void removeGroupStructureListener(RvGroupStructureListener l) { m_groupListeners.remove(l); }
	/**
	 * The live list is returned, not a copy; its copy-on-write type keeps callers' iteration safe.
	 */
	public List<RvGroupStructureListener> getGroupStructureListeners() { return m_groupListeners; }
	public void addSiteStructureListener(RvSiteStructureListener l) { if (l != null && !m_siteListeners.contains(l)) m_siteListeners.add(l); }
	public void removeSiteStructureListener(RvSiteStructureListener l) { m_siteListeners.remove(l); }
	public List<RvSiteStructureListener> getSiteStructureListeners() { return m_siteListeners; }
	public void addDEListener(RvDEListener l) { if (l != null && !m_deListeners.contains(l)) m_deListeners.add(l); }
	public void removeDEListener(RvDEListener l) { m_deListeners.remove(l); }
	public List<RvDEListener> getDEListeners() { return m_deListeners; }

	/** Forgets every project (a new session starts). */
	public void clear()
	{
		// Listeners are kept and none is told; the site-mode flag and user name are left as they
		// are.
		m_projects.clear();
		m_unloadedProjects.clear();
		m_multiCampaigns.clear();
		m_mainProject = null;
		m_activeProject = null;
		m_transiantLoaded.clear();
		// The cache is emptied so no matrix of a forgotten project outlives it.
		calcTransitionTable();
	}
	/** Distance between two points, each given in its project's system, measured in the second's system. */
	public static double distance(Point3d a, IRvProject projA, Point3d b, IRvProject projB)
	{
		// Example: a is converted from projA's system into projB's, then measured against b, which
		// is already in projB's system.
		return getPoint(a, projA, projB).distance(b);
	}
}
