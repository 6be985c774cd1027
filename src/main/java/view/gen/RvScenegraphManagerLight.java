package view.gen;

import algo.octree.RvModel3DOctreeTask;

import app.RvEvent;
import app.RvGenericEvent;
import app.appstate.RvAppState;
import app.appstate.RvSelectionEvent;
import app.appstate.RvSelectionListener;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemListener;
import app.group.RvGroupStructureEvent;
import app.group.RvGroupStructureListener;
import app.project.RvProject;
import app.project.RvProjectListener;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import octree.RvOctreeContext;
import octree.RvPointCloudOctree;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;

import pov.PovRepresentation;

import tuples.Matrices.Mat4d;
import tuples.Points.Point2d;

import util.gen.RvBoundingBox;

/**
 * Holds what one canvas shows: one RvScenegraphLight per project, the station representation,
 * objects given by the user, and the tasks that choose the items and octree nodes seen. It
 * follows the projects, the selection and the items of the application once plugged.
 */
public class RvScenegraphManagerLight implements RvProjectListener, RvSelectionListener, RvDEItemListener, RvGroupStructureListener {

	private final RvCanvas3D m_canvas;
	private final BranchGroup m_root = RvScenegraphHelper.createBG("SCENEGRAPH MANAGER");
	private final BranchGroup m_povGroup = RvScenegraphHelper.createBG("POV REPRESENTATION");
	private final TransformGroup m_userObjectsTG = RvScenegraphHelper.createTG("USER DEFINED OBJECTS", true);
	private final BranchGroup m_manipulatorGroup = RvScenegraphHelper.createBG("MANIPULATOR");
	private final BranchGroup m_panelsGroup = RvScenegraphHelper.createBG("PANELS REPRESENTATIONS");
	private final Map<IRvProject, RvScenegraphLight> m_scenegraphs = new LinkedHashMap<>();
	private final Set<IRvProject> m_mainCloudShown = new HashSet<>();
	private final Set<RvPanel> m_riggedPanels = java.util.concurrent.ConcurrentHashMap.newKeySet();
	/** what each rigged panel shows here (see updatePanelRepresentations), and what it was made from */
	private final Map<RvPanel, BranchGroup> m_panelRepresentations = new java.util.HashMap<>();
	private final Map<RvPanel, List<Object>> m_panelRepresentationSources = new java.util.HashMap<>();
	private final java.util.concurrent.atomic.AtomicBoolean m_bPanelRepresentationsAsked = new java.util.concurrent.atomic.AtomicBoolean();
	private RvScenegraphLight m_noProject;
	private PovRepresentation m_shownRepresentation;
	private RvModel3DOctreeTask m_modelTask;
	private boolean m_bPlugged = false;

	RvScenegraphManagerLight(RvCanvas3D canvas) {
		m_canvas = canvas;
		riggedListener = phase -> {
			if (phase == view.threed.RvCanvas3DRenderListener.Phases.POST_SWAP) {
				canvas.redraw();
				if (m_bPanelRepresentationsAsked.compareAndSet(false, true))
					javax.swing.SwingUtilities.invokeLater(this::updatePanelRepresentations);
			}
			return false;
		};
		m_root.addChild(m_povGroup);
		m_root.addChild(m_panelsGroup);
		m_root.addChild(m_userObjectsTG);
		// the gizmo is no item: picking goes through it (a press on it is the element's, see isItemUnderTheMouse)
		m_manipulatorGroup.setPickable(false);
		m_root.addChild(m_manipulatorGroup);
	}

	BranchGroup rootGroup() { return m_root; }

	/** the scenegraph of the project (of no project for null), made when missing */
	public synchronized RvScenegraphLight getScenegraph(IRvProject project) {
		return scenegraph(project);
	}

	/** the scenegraph of the project, made when missing */
	synchronized RvScenegraphLight scenegraph(IRvProject project) {
		RvScenegraphLight sg = project == null ? m_noProject : m_scenegraphs.get(project);
		if (sg != null)
			return sg;
		sg = new RvScenegraphLight(m_canvas, project);
		if (project == null)
			m_noProject = sg;
		else
			m_scenegraphs.put(project, sg);
		m_root.addChild(sg.root());
		return sg;
	}

	public synchronized void removeScenegraph(IRvProject project) {
		RvScenegraphLight sg = project == null ? m_noProject : m_scenegraphs.remove(project);
		if (sg == null)
			return;
		sg.removeAllItemsAndOctreeContextsLight();
		sg.root().detach();
		if (project == null)
			m_noProject = null;
		m_mainCloudShown.remove(project);
	}

	synchronized List<RvScenegraphLight> scenegraphs() { return all(); }

	private synchronized List<RvScenegraphLight> all() {
		List<RvScenegraphLight> res = new ArrayList<>(m_scenegraphs.values());
		if (m_noProject != null)
			res.add(m_noProject);
		return res;
	}

	/* ------------------------------------------------------------------ application link */

	/** Follows the application: opened projects get a scenegraph and the item display task starts. */
	void plugToApplication() {
		if (m_bPlugged)
			return;
		m_bPlugged = true;
		RvProjectManager pm = RvProjectManager.getCurrent();
		if (pm != null)
			for (IRvProject p : pm.getProjects())
				showStationsOfPanel(p);
		if (m_modelTask == null)
			m_modelTask = new RvModel3DOctreeTask(m_canvas, null);
		app.appstate.RvAppState.ifCurrent(as -> as.addDEItemListener(this));
		if (pm != null)
			pm.addGroupStructureListener(this);
		refreshAll();
	}

	void unplugFromApplication() {
		m_bPlugged = false;
		app.appstate.RvAppState.ifCurrent(as -> as.removeDEItemListener(this));
		if (RvProjectManager.getCurrent() != null)
			RvProjectManager.getCurrent().removeGroupStructureListener(this);
		if (m_modelTask != null) {
			m_canvas.removeRenderListener(m_modelTask);
			m_modelTask = null;
		}
		for (RvPanel p : new ArrayList<>(m_riggedPanels))
			unRigEvents(p);
	}

	/** Asks the display tasks to bring the shown items and octree nodes up to date. */
	public void refreshAll() {
		m_canvas.updateItemsAndOctreeNodesDisplayed(true);
	}

	/** The item display task chooses again the items seen from the camera; the stations turn to it. */
	void updateDisplayedItems() {
		if (m_modelTask != null)
			m_modelTask.updateItemsDisplayed();
		recalculatePovItemsVisibility(null);
	}

	/** This canvas follows the camera of the panel: each move of it refreshes the display here. */
	public void rigEvents(RvPanel panel) {
		if (panel != null && m_riggedPanels.add(panel) && panel.canvas() != null)
			panel.canvas().addRenderListener(riggedListener);
	}

	public void unRigEvents(RvPanel panel) {
		if (panel != null && m_riggedPanels.remove(panel) && panel.canvas() != null)
			panel.canvas().removeRenderListener(riggedListener);
	}

	/** redraws this canvas after each frame of a rigged panel, and asks the rigged panels what they show here */
	private final view.threed.RvCanvas3DRenderListener riggedListener;

	/**
	 * Each rigged panel shows here what it gives for this canvas's panel (RvPanel.getRepresentation,
	 * e.g. a station view's field-of-view sector in a top view) where it should be displayed in it
	 * (RvPanel.shouldBeDisplayedIn). A panel is asked again when it gave nothing, or when its camera,
	 * its size, its being shown or (the mouse over it) the 3D cursor changed. Runs on the Swing
	 * thread.
	 */
	void updatePanelRepresentations() {
		m_bPanelRepresentationsAsked.set(false);
		RvPanel own = m_canvas.panel();
		if (own == null || !m_canvas.isShowing())
			return;
		for (RvPanel p : new ArrayList<>(m_panelRepresentations.keySet()))
			if (!m_riggedPanels.contains(p)) {
				setPanelRepresentation(p, null);
				m_panelRepresentationSources.remove(p);
			}
		RvAppState as = RvAppState.getCurrent();
		Object cursor = as != null && as.cursor3D() != null ? new tuples.Points.Point3d(as.cursor3D().target()) : null;
		for (RvPanel p : m_riggedPanels) {
			if (p == own || p.canvas() == null)
				continue;
			boolean bShown = p.shouldBeDisplayedIn(own);
			List<Object> sources = java.util.Arrays.asList(bShown, p.isShowing(), p.getSize(), p.canvas().getLookAtInCommonSystem(),
					p.canvas().fieldOfView(), p.mousePosition() != null ? cursor : null);
			BranchGroup prev = m_panelRepresentations.get(p);
			if (prev != null && sources.equals(m_panelRepresentationSources.get(p)))
				continue;
			m_panelRepresentationSources.put(p, sources);
			setPanelRepresentation(p, bShown ? p.getRepresentation(own, prev) : null);
		}
	}

	/** The panel shows this (nothing for null) here, in place of what it showed. */
	private void setPanelRepresentation(RvPanel p, BranchGroup bg) {
		BranchGroup prev = bg != null ? m_panelRepresentations.put(p, bg) : m_panelRepresentations.remove(p);
		if (prev == bg)
			return;
		if (prev != null)
			prev.detach();
		if (bg != null)
			m_panelsGroup.addChild(bg);
	}

	@Override
	public void projectAdded(RvEvent ev) {
		if (ev != null && ev.getSource() instanceof IRvProject)
			showStationsOfPanel((IRvProject) ev.getSource());
		refreshAll();
	}

	@Override
	public void projectRemoved(RvEvent ev) {
		if (ev != null && ev.getSource() instanceof IRvProject)
			removeScenegraph((IRvProject) ev.getSource());
		m_canvas.redraw();
	}

	@Override
	public void projectUpdated(RvGenericEvent ev) { refreshAll(); }

	@Override
	public void projectUnloaded(RvGenericEvent ev) {
		if (ev != null && ev.getSource() instanceof IRvProject)
			removeScenegraph((IRvProject) ev.getSource());
		m_canvas.redraw();
	}

	@Override
	public void projectIsActiveModified(RvEvent ev) { refreshAll(); }

	@Override
	public void projectsLoaded(RvGenericEvent ev) {
		RvProjectManager pm = RvProjectManager.getCurrent();
		if (pm != null)
			for (IRvProject p : pm.getProjects())
				showStationsOfPanel(p);
		refreshAll();
	}

	/** The project gets its scenegraph, with its stations of the types the panel shows. */
	private void showStationsOfPanel(IRvProject project) {
		scenegraph(project);
		if (project instanceof RvProject && m_canvas.panel() != null)
			showStations((RvProject) project, m_canvas.panel().getStationTypesToDisplay());
	}

	/** The shapes of the items whose selection or hover changed get their new appearance. */
	@Override
	public void onEventSelection(RvSelectionEvent event) {
		Set<RvDEItem> changed = new HashSet<>();
		if (event.getItemToAdd() != null)
			changed.add(event.getItemToAdd());
		if (event.getItemToRemove() != null)
			changed.add(event.getItemToRemove());
		for (RvScenegraphLight sg : all())
			for (RvDEItemShapeManager mgr : sg.shapeManagers())
				if (changed.isEmpty() || changed.contains(mgr.item))
					mgr.item.updateAppearance(mgr);
		updateManipulator();
		m_canvas.redraw();
	}

	/** A deleted item leaves the canvas; a modified one is rebuilt or gets its new appearance. */
	@Override
	public void onEventItem(RvDEItemEvent e) {
		RvDEItem item = e.item();
		if (item == null) {
			if (e.type() == RvDEItemEvent.Type.STRUCTURE_RESET)
				refreshAll();
			return;
		}
		switch (e.type()) {
		case ITEM_DELETED:
		case ITEM_REMOVED:
			for (RvScenegraphLight sg : all())
				sg.removeItem(item);
			break;
		case ITEM_ADDED:
		case DRAWN_ON_POV_MODIFIED: // shown or hidden in a view: the items shown are chosen again
		case DRAWN_ON_3D_MODIFIED:
		case DRAWN_ON_TOP_VIEW_MODIFIED:
			refreshAll();
			break;
		case APPEARANCE_MODIFIED:
		case TRANSPARENCY_MODIFIED:
			for (RvScenegraphLight sg : all())
				for (RvDEItemShapeManager mgr : sg.shapeManagers())
					if (mgr.item == item)
						item.updateAppearance(mgr);
			break;
		default:
			for (RvScenegraphLight sg : all())
				for (RvDEItemShapeManager mgr : sg.shapeManagers())
					if (mgr.item == item)
						item.updateShapeManager(mgr, 2 | 4 | 8);
			if (item.isSelected())
				updateManipulator();
			break;
		}
		m_canvas.redraw();
	}

	/** Items and groups added to a group structure (created, imported) are shown. */
	@Override
	public void onEventGroup(RvGroupStructureEvent e) {
		if (e.type() == RvDEItemEvent.Type.ITEM_ADDED || e.type() == RvDEItemEvent.Type.GROUP_ADDED)
			refreshAll();
	}

	/* ------------------------------------------------------------------ items */

	/** The items of the groups leave the canvas; the stations stay (showStations decides on them). */
	public void undisplayAllItems() {
		for (RvScenegraphLight sg : all()) {
			List<javafx.util.Pair<RvDEItem, RvDEItem.RvDEItemBranchGroup>> items = new ArrayList<>();
			sg.getCurrentlyDisplayedItemBranchGroups().forEach((item, bg) -> items.add(new javafx.util.Pair<>(item, bg)));
			sg.removeDisplayedItemsImmediateLight(items, false);
		}
	}

	public boolean isDisplayed(RvDEElement element) {
		if (!(element instanceof RvDEItem))
			return false;
		for (RvScenegraphLight sg : all())
			if (sg.isDisplayed((RvDEItem) element))
				return true;
		return false;
	}

	public int nbItems() {
		int n = 0;
		for (RvScenegraphLight sg : all())
			n += sg.nbItems();
		return n;
	}

	public void updateAllItemsOfType(List<Integer> types, int actionMask) {
		for (RvScenegraphLight sg : all())
			sg.updateItemsOfType(types, actionMask);
		m_canvas.redraw();
	}

	/**
	 * The station items of the project (all projects for null) are rebuilt: their visibility follows
	 * the station shown, and they face the eye as it is now (RvPovItem makes its shapes when built).
	 */
	public void recalculatePovItemsVisibility(RvProject project) {
		for (RvScenegraphLight sg : all()) {
			if (project != null && sg.project() != project)
				continue;
			for (RvDEItemShapeManager mgr : sg.shapeManagers())
				if (mgr.item instanceof object.misc.RvPovItem && sg.removeItem(mgr.item)) {
					freeAppearances(mgr.itemBranchGroup);
					sg.addItemImmediateLight(mgr.item, 0, false);
				}
		}
		m_canvas.redraw();
	}

	/** The shader appearances of the shapes under the (detached) node go back to their managed pool. */
	private static void freeAppearances(org.jogamp.java3d.Node node) {
		if (node instanceof org.jogamp.java3d.Shape3D && ((org.jogamp.java3d.Shape3D) node).getAppearance() instanceof org.jogamp.java3d.ShaderAppearance) {
			org.jogamp.java3d.ShaderAppearance app = (org.jogamp.java3d.ShaderAppearance) ((org.jogamp.java3d.Shape3D) node).getAppearance();
			util.appearance.RvManagedAppearance owner = util.appearance.RvManagedAppearance.getFor(app);
			if (owner != null)
				owner.free(app);
		} else if (node instanceof org.jogamp.java3d.Group) {
			for (int i = 0; i < ((org.jogamp.java3d.Group) node).numChildren(); i++)
				freeAppearances(((org.jogamp.java3d.Group) node).getChild(i));
		}
	}

	/** The shown selected items get their selection look back. */
	public void updateSelectionBBs() {
		for (RvScenegraphLight sg : all())
			for (RvDEItemShapeManager mgr : sg.shapeManagers())
				if (mgr.item.isSelected())
					mgr.item.updateAppearance(mgr);
		updateManipulator();
	}

	/**
	 * The gizmo of the current manipulator (translate or rotate) on the selected element, where a
	 * drag moves or turns it; none without a manipulator or selection.
	 */
	void updateManipulator() {
		RvAppState appState = RvAppState.getCurrent();
		ui.edition.RvManipulator manipulator = appState != null ? appState.getCurrentManipulator() : null;
		RvDEElement element = app.appstate.RvSelectionManager.getSelectedElement();
		BranchGroup handle = manipulator != null && element != null ? manipulator.getManipulatorBranchGroup(element, m_canvas,
				app.appstate.RvEditContextManager.getCurrentActionType(), ui.edition.RvManipulatorManager.getInstance().manipulatorSelectedPartKey) : null;
		m_manipulatorGroup.removeAllChildren();
		if (handle != null) {
			handle.setCapability(BranchGroup.ALLOW_DETACH);
			m_manipulatorGroup.addChild(handle);
		}
	}

	public void refreshStations() {
		recalculatePovItemsVisibility(null);
	}

	/** the station items of the project shown in this canvas */
	public Set<object.misc.RvPovItem> getDisplayedStations(IRvProject project) {
		Set<object.misc.RvPovItem> res = new java.util.LinkedHashSet<>();
		RvScenegraphLight sg = getScenegraph(project);
		for (RvDEItemShapeManager mgr : sg.shapeManagers())
			if (mgr.item instanceof object.misc.RvPovItem)
				res.add((object.misc.RvPovItem) mgr.item);
		return res;
	}

	/** the shown item whose 2D overlay is nearest to the pixel, within the overlay pick tolerance */
	public RvDEItem getOverlayItemAt(RvCanvas3D canvas, int x, int y) {
		double tol = canvas.pickToleranceOverlay();
		RvDEItem best = null;
		double bestD = tol;
		for (RvScenegraphLight sg : all()) {
			for (RvDEItemShapeManager mgr : sg.shapeManagers()) {
				RvBoundingBox bb = mgr.item.getBoundingInfluence();
				if (!RvBoundingBox.isValid(bb))
					continue;
				Point2d px = canvas.getImagePlateCoordinates(bb.center().x, bb.center().y, bb.center().z, sg.project());
				if (px == null)
					continue;
				double d = Math.hypot(px.x - x, px.y - y);
				if (d <= bestD) {
					bestD = d;
					best = mgr.item;
				}
			}
		}
		return best;
	}

	/** the box of the shown items and point clouds, in the data system of the project (common system for null) */
	public RvBoundingBox getCurrentDisplayedItemsBB(boolean bOnlyVisible, IRvProject project) {
		RvBoundingBox res = new RvBoundingBox();
		for (RvScenegraphLight sg : all()) {
			for (RvDEItemShapeManager mgr : sg.shapeManagers()) {
				RvBoundingBox bb = mgr.item.getBoundingInfluence();
				if (!RvBoundingBox.isValid(bb))
					continue;
				for (tuples.Points.Point3d c : RvCanvas3D.corners(bb))
					res.add(IRvProject.common2Data(IRvProject.data2Common(c, sg.project()), project));
			}
		}
		// the point clouds shown count too
		for (RvOctreeContext ctx : displayedOctreeContexts()) {
			RvBoundingBox bb = ctx.getStartNode() == null ? null : ctx.getStartNode().getBoundingBox(true);
			if (!RvBoundingBox.isValid(bb))
				continue;
			for (tuples.Points.Point3d c : RvCanvas3D.corners(bb))
				res.add(IRvProject.common2Data(IRvProject.data2Common(c, ctx.getProject()), project));
		}
		return res;
	}

	/** Shows these objects, placed by the matrix, instead of the previous ones. */
	public void setUserDefinedObjects(Collection<BranchGroup> objects, Mat4d matrix) {
		m_userObjectsTG.removeAllChildren();
		m_userObjectsTG.setTransform(matrix != null ? new Transform3D(matrix) : new Transform3D());
		if (objects != null)
			for (BranchGroup bg : objects) {
				if (bg.isLive() || bg.getParent() != null)
					bg.detach();
				m_userObjectsTG.addChild(bg);
			}
		m_canvas.redraw();
	}

	/** Shows this station representation in place of the previous one. */
	public void show(PovRepresentation representation) {
		if (m_shownRepresentation == representation)
			return;
		m_povGroup.removeAllChildren();
		m_shownRepresentation = representation;
		if (representation != null) {
			if (representation.root.isLive())
				representation.root.detach();
			m_povGroup.addChild(representation.root);
		}
		m_canvas.redraw();
	}

	/** The project shows its station items of these types, and no other. */
	public void showStations(RvProject project, List<pov.StationType> types) {
		if (project == null || project.getSiteStructure() == null)
			return;
		RvScenegraphLight sg = scenegraph(project);
		java.util.List<pov.RvLocator> locators = project.getSiteStructure().allLocatorsFlatList(true);
		// a station no longer in the structure (its level deleted) leaves the view
		for (object.misc.RvPovItem item : project.getSiteStructure().pointOfViewItems())
			if (!locators.contains(item.locator()))
				sg.removeItem(item);
		for (pov.RvLocator loc : locators) {
			java.nio.file.Path path = loc.getPathLocFile();
			if (path == null)
				continue;
			object.misc.RvPovItem item = project.getSiteStructure().pointOfViewItem(path);
			if (types != null && types.contains(loc.getStationType()))
				sg.addItemImmediateLight(item, 0, false);
			else
				sg.removeItem(item);
		}
	}

	/** The shapes of the item are built again wherever it is shown. */
	public void rebuildItem(RvDEItem item) {
		for (RvScenegraphLight sg : all())
			for (RvDEItemShapeManager mgr : sg.shapeManagers())
				if (mgr.item == item)
					item.updateShapeManager(mgr, 2 | 4 | 8);
	}

	/* ------------------------------------------------------------------ point clouds */

	/** Shows the main point cloud of the octree's project. */
	public void plugToPointCloudOctree(RvPointCloudOctree octree) {
		if (octree == null || octree.getProject() == null)
			return;
		m_canvas.doDisplayMainCampaignPointCloud(octree.getProject(), true);
	}

	/** The contexts of the shown projects changed: the octree nodes shown are chosen again. */
	public void onOctreeContextsChanged() {
		m_canvas.updateItemsAndOctreeNodesDisplayed(true);
	}

	synchronized void setMainPointCloudDisplayed(IRvProject project, boolean bDisplay) {
		RvScenegraphLight sg = scenegraph(project);
		RvOctreeContext ctx = project.getMainOctreeContext();
		if (bDisplay) {
			m_mainCloudShown.add(project);
			if (ctx != null)
				sg.getOctreeGroup(ctx);
		} else {
			m_mainCloudShown.remove(project);
		}
	}

	public synchronized boolean isMainPointCloudDisplayed(IRvProject project) { return m_mainCloudShown.contains(project); }

	public synchronized boolean isSomeMainPointCloudDisplayed() { return !m_mainCloudShown.isEmpty(); }

	/** the octree contexts whose point clouds are shown */
	public synchronized List<RvOctreeContext> displayedOctreeContexts() {
		List<RvOctreeContext> res = new ArrayList<>();
		for (IRvProject p : m_mainCloudShown)
			if (p.getMainOctreeContext() != null)
				res.add(p.getMainOctreeContext());
		for (RvScenegraphLight sg : all())
			for (RvOctreeContext c : sg.octreeContexts())
				if (!res.contains(c))
					res.add(c);
		return res;
	}

	/** the octree nodes attached now under the octree groups of this canvas, by context */
	public Map<RvOctreeContext, List<octree.RvPointCloudOctreeNode>> displayedOctreeNodes() {
		Map<RvOctreeContext, List<octree.RvPointCloudOctreeNode>> res = new java.util.HashMap<>();
		for (RvScenegraphLight sg : all())
			sg.collectDisplayedOctreeNodes(res);
		return res;
	}

	public long nbPoints() {
		long n = 0;
		for (Map.Entry<RvOctreeContext, List<octree.RvPointCloudOctreeNode>> e : displayedOctreeNodes().entrySet())
			for (octree.RvPointCloudOctreeNode node : e.getValue())
				n += node.numDisplayedPoints(e.getKey(), m_canvas);
		return n;
	}
}
