package octree;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import algo.IRvRegion;
import algo.IRvRegion.IntersectMode;
import algo.IRvRegion.IntersectState;
import app.appstate.RvAppState;
import app.appstate.RvAppState.FrameType;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.project.RvProject;
import demolition.ClippingContainer;
import demolition.RvClippingManager;
import demolition.RvClippingManager.ClippingState;
import io.project.IRvProject;
import lorranix.RegionContainer;
import pov.panoramic.errorCodes;
import properties.IProperty;
import properties.IRvPropertyProvider;
import properties.TypeField;
import tuples.Matrices.Mat4d;
import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvPopupMenu;
import util.gen.IntRange;
import util.gen.RvBoundingBox;
import util.geom.RvMatrixTransformation;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;
import view.gen.RvCanvas3D;

/**
 * A way of using a point-cloud octree: from which node, with which clipping, colour and display
 * flags. Every octree has a default context, clipped by the application's clipping manager; the
 * algorithms make their own contexts, with their own clipping volumes. Observers are told when
 * what the context shows changes.
 */
public class RvOctreeContext extends Observable implements IRvPropertyProvider {

	/** The properties of a point cloud shown in the property panel. */
	public enum PointCloudOctreeProperty implements IProperty {
		NAME(TypeField.STRING), ACQUISITION_KEY(TypeField.STRING), ROOT_DIR(TypeField.STRING),
		NB_POINTS(TypeField.INTEGER), COLORIZED(TypeField.BOOLEAN);

		private final TypeField m_typeField;

		PointCloudOctreeProperty(TypeField typeField) {
			m_typeField = typeField;
		}

		@Override
		public TypeField getTypeField() {
			return m_typeField;
		}
	}

	private static RvClippingManager s_defaultClippingMan;

	/** The application's clipping manager, which clips every default context. */
	public static synchronized RvClippingManager getDefaultClippingMan() {
		if (s_defaultClippingMan == null)
			s_defaultClippingMan = new RvClippingManager();
		// Activated on first use once the application is there, so that it follows the items.
		if (s_defaultClippingMan.getStatus() != RvClippingManager.STATUS.READY && RvAppState.getCurrent() != null)
			s_defaultClippingMan.activate();
		return s_defaultClippingMan;
	}

	private final RvPointCloudOctree m_octree;
	private final RvOctreeNode m_startNode;
	private final boolean m_bOwnClipping;
	private final String m_name;
	private final List<RegionContainer> m_volumes = new ArrayList<>();
	private Mat4d m_matrixDataToDest = null;
	private Color m_color = Color.WHITE;
	private boolean m_bColorized = false;
	private boolean m_bShownIn3D = true;
	private short m_stateIncrement = 0;

	/** The default context of an octree: whole tree, application clipping. */
	public RvOctreeContext(RvPointCloudOctree octree, String name) {
		this(octree, null, false, name);
	}

	/**
	 * @param startNode node the walks start from, the root when null
	 * @param bOwnClipping clipped by the volumes given to this context instead of the application's
	 */
	public RvOctreeContext(RvPointCloudOctree octree, RvOctreeNode startNode, boolean bOwnClipping, String name) {
		m_octree = octree;
		m_startNode = startNode;
		m_bOwnClipping = bOwnClipping;
		m_name = name;
	}

	public RvPointCloudOctree getOctree() {
		return m_octree;
	}

	public RvProject getProject() {
		return m_octree != null ? m_octree.getProject() : null;
	}

	public String getName() {
		return m_name;
	}

	@Override
	public String toString() {
		return m_name;
	}

	public boolean isDefaultContext() {
		return m_octree != null && m_octree.defaultContext() == this;
	}

	public RvOctreeNode getStartNode() {
		return m_startNode != null ? m_startNode : (m_octree != null ? m_octree.getRoot() : null);
	}

	/** From the octree's data to where it is drawn; identity unless set. */
	public Mat4d getMatrixDataToDest() {
		return m_matrixDataToDest != null ? m_matrixDataToDest : RvMatrixTransformation.getIdentity4dByRef();
	}

	public void setMatrixDataToDest(Mat4d mtx) {
		m_matrixDataToDest = mtx == null ? null : new Mat4d(mtx);
		changed();
	}

	/** Grows each time what the context shows changes, so that shown nodes are made again. */
	public short getStateIncrement() {
		return m_bOwnClipping ? m_stateIncrement : (short) (m_stateIncrement + getDefaultClippingMan().getModificationCount());
	}

	/** Tells the observers (the views' octree tasks) that what the context shows changed: they show it again. */
	public void changed() {
		m_stateIncrement++;
		setChanged();
		notifyObservers();
	}

	// ---- clipping

	private List<RegionContainer> clippingContainers() {
		return m_bOwnClipping ? m_volumes : getDefaultClippingMan().getContList();
	}

	private List<RegionContainer> containers(ClippingState state) {
		List<RegionContainer> list = new ArrayList<>();
		for (RegionContainer c : clippingContainers())
			if (c instanceof ClippingContainer && ((ClippingContainer) c).getClipping() == state)
				list.add(c);
		return list;
	}

	/** The volumes whose points are taken away. */
	public List<RegionContainer> getExclusionVolumeList() {
		return containers(ClippingState.EXCLUDE);
	}

	/** The points of the node that the clipping keeps (all of them when the node is null: no box test). */
	public Predicate<IRvSpatialIndexingRecord> getPointPredicate(RvPointCloudOctreeNode node) {
		RvBoundingBox bb = node != null ? node.getBoundingBox(true) : null;
		IntersectMode mode = m_bOwnClipping ? IntersectMode.INTERSECTION : getDefaultClippingMan().getIntersectionMode();
		return RvClippingManager.getPointPredicate(containers(ClippingState.ISOLATE), getExclusionVolumeList(), mode, null, bb);
	}

	public boolean addVolumeClipping(IRvRegion region, ClippingState state) {
		return addVolumeClipping(region, getProject(), state, 0f);
	}

	/** Clips with this region (a null region or state NONE takes its clipping away). */
	public boolean addVolumeClipping(IRvRegion region, IRvProject project, ClippingState state, float tolerance) {
		if (region == null)
			return false;
		if (!m_bOwnClipping) {
			RvClippingManager man = getDefaultClippingMan();
			if (state == ClippingState.NONE)
				return man.remove(region);
			return man.add(new ClippingContainer(region, project, state, tolerance));
		}
		removeVolume(region);
		if (state != ClippingState.NONE)
			m_volumes.add(new ClippingContainer(region, project, state, tolerance));
		changed();
		return true;
	}

	private boolean removeVolume(IRvRegion region) {
		boolean removed = false;
		for (Iterator<RegionContainer> it = m_volumes.iterator(); it.hasNext();)
			if (it.next().getRegion() == region) {
				it.remove();
				removed = true;
			}
		return removed;
	}

	public boolean removeVolumeClipping(IRvRegion region) {
		if (!m_bOwnClipping)
			return getDefaultClippingMan().remove(region);
		boolean removed = removeVolume(region);
		if (removed)
			changed();
		return removed;
	}

	/** Replaces the clipping volumes of this context. */
	public void setVolumesClipping(List<RegionContainer> volumes) {
		if (!m_bOwnClipping) {
			RvClippingManager man = getDefaultClippingMan();
			man.removeAll();
			if (volumes != null)
				for (RegionContainer c : volumes)
					man.add(c);
			return;
		}
		m_volumes.clear();
		if (volumes != null)
			m_volumes.addAll(volumes);
		changed();
	}

	/** The points of the octree kept by the clipping that lie inside the item. */
	public List<IRvSpatialIndexingRecord> getPointsInsideVolume(RvDEItem item,
			Function<? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> mapper) {
		return getPointsInsideVolume(item, mapper, null);
	}

	/**
	 * The same, the nodes read only for this being kept loaded in temporarilyLoadedNodes (when
	 * given) for the caller to let go.
	 */
	public List<IRvSpatialIndexingRecord> getPointsInsideVolume(RvDEItem item,
			Function<? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> mapper,
			Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedNodes) {
		List<IRvSpatialIndexingRecord> result = new ArrayList<>();
		RvOctreeNode start = getStartNode();
		RvBoundingBox bbItem = item.getBoundingBox();
		if (start == null || !RvBoundingBox.isValid(bbItem))
			return result;
		List<RegionContainer> inside = new ArrayList<>(containers(ClippingState.ISOLATE));
		inside.add(new ClippingContainer(item, getProject(), ClippingState.ISOLATE, 0f));
		start.walkDescendants(n -> {
			RvPointCloudOctreeNode node = (RvPointCloudOctreeNode) n;
			if (!node.getBoundingBox(true).intersects_raw(bbItem))
				return false;
			if (node.getNbEigenPoints() > 0) {
				List<IRvSpatialIndexingRecord> pts = node.getPoints(1, false, 0, mapper, false, false, null, temporarilyLoadedNodes,
						inside, IntersectMode.INTERSECTION, getExclusionVolumeList(), null);
				if (pts != null)
					result.addAll(pts);
			}
			return true;
		});
		return result;
	}

	// ---- walks and views

	/** Walks the nodes from the start node; cbPartake says whether to go on below a node. */
	public errorCodes iterateOverNodes(Predicate<RvOctreeNode> cbPartake) {
		RvOctreeNode start = getStartNode();
		if (start == null)
			return errorCodes.SUCCESS;
		try {
			start.walkDescendants(cbPartake, new IntRange());
		} catch (RuntimeException e) {
			Rvlog.logger.error("iterateOverNodes failed: " + Rvlog.toString(e));
			return errorCodes.EXCEPTION;
		}
		return errorCodes.SUCCESS;
	}

	/**
	 * Scores the nodes from the start node (within the depth range) for the view of the scorer and
	 * adds them to the sorted list, best first, keeping at most maxDisplayNodes, with their clipping
	 * state (all their points kept, or some). A node the scorer refuses, or whose points the clipping
	 * all takes away, is not walked into.
	 */
	public void doNodeScoring(RvCanvas3D canvas, IRvNodeScorer baseScorer, boolean bSkipStartNode,
			RvOctreeNode.WalkingMethod walkMethod, IntRange depthRange, List<OctreeTask.ScoredNode> listSortedScores,
			int maxDisplayNodes, long nodeIdToCheck) {
		IRvNodeScorer scorer = relativize(baseScorer);
		RvOctreeNode start = getStartNode();
		if (scorer == null || start == null)
			return;
		start.walkDescendants(walkMethod, node -> {
			OctreeTask.ScoredNode sn = scorer.score(node);
			if (node.getNodeIntegerGlobalId() == nodeIdToCheck)
				Rvlog.logger.debug("node " + nodeIdToCheck + " of " + m_name + " scored " + (sn != null ? sn.score : "null"));
			if (sn == null)
				return false;
			Predicate<IRvSpatialIndexingRecord> clip = getPointPredicate((RvPointCloudOctreeNode) node);
			if (clip == RvClippingManager.predicateAlwaysFalse)
				return false;
			sn.setStateClipping(clip == null ? IntersectState.INCLUDED : IntersectState.PARTIALLY);
			sn.setContext(this);
			OctreeTask.addSorted(listSortedScores, sn, maxDisplayNodes);
			return true;
		}, depthRange, bSkipStartNode);
	}

	/** The scorer's view, seen from this octree's project. */
	public IRvNodeScorer relativize(IRvNodeScorer scorer) {
		if (scorer == null || scorer.getProject() == getProject())
			return scorer;
		return scorer.relativeTo(getProject(), RvMatrixTransformation.getIdentity4dByRef());
	}

	// ---- display

	public Color getColor() {
		return m_color;
	}

	public boolean setColor(Color color, boolean bInformWorld) {
		if (color == null || color.equals(m_color))
			return false;
		m_color = color;
		m_stateIncrement++;
		if (bInformWorld) {
			setChanged();
			notifyObservers();
		}
		return true;
	}

	public boolean isColorized() {
		return m_bColorized;
	}

	public boolean setColorized(boolean b) {
		if (b == m_bColorized)
			return false;
		m_bColorized = b;
		changed();
		return true;
	}

	public Boolean isShownIn3D() {
		return m_bShownIn3D;
	}

	public boolean isShownIn3D(RvAppState appState) {
		return m_bShownIn3D && appState != null
				&& appState.isMainCampaignPointCloudDisplayed(getProject(), FrameType.VIEW3D);
	}

	public boolean setShownIn3D(Boolean bShown) {
		if (bShown == null || bShown == m_bShownIn3D)
			return false;
		m_bShownIn3D = bShown;
		changed();
		return true;
	}

	private String displayedStr(FrameType type) {
		RvAppState appState = RvAppState.getCurrent();
		boolean b = appState != null && appState.isMainCampaignPointCloudDisplayed(getProject(), type);
		return RvTranslation.getString(b ? "OctreeContext.yes" : "OctreeContext.no");
	}

	public String isDisplayedInTopViewStr() {
		return displayedStr(FrameType.TOP_VIEW);
	}

	public String isDisplayedInPovViewStr() {
		return displayedStr(FrameType.POV);
	}

	public String isDisplayedIn3DViewStr() {
		return displayedStr(FrameType.VIEW3D);
	}

	public String isMainCampaignPointCloudDisplayedStr() {
		return isDisplayedIn3DViewStr();
	}

	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		return Stream.of(PointCloudOctreeProperty.values());
	}

	@Override
	public String contextDependentType() {
		return "PointCloudOctreeContext";
	}

	@Override
	public Object getValue(IProperty prop) {
		PointCloudOctreeProperty p = prop.as(PointCloudOctreeProperty.class);
		if (p == null) {
			RvDEElement.ElementProperty pe = prop.as(RvDEElement.ElementProperty.class);
			if (pe == RvDEElement.ElementProperty.COLOR)
				return getColor();
			if (pe == RvDEElement.ElementProperty.DRAWN_IN_3D)
				return isShownIn3D();
			return IRvPropertyProvider.super.getValue(prop);
		}
		switch (p) {
		case NAME:
			return m_name;
		case ACQUISITION_KEY:
			return m_octree != null ? m_octree.acquisitionKey() : null;
		case ROOT_DIR:
			return m_octree != null ? m_octree.getRootDir() : null;
		case NB_POINTS:
			return m_octree != null ? m_octree.getTotalPoints() : 0L;
		case COLORIZED:
			return isColorized();
		default:
			return null;
		}
	}

	@Override
	public boolean setValue(IProperty prop, Object value, boolean bInformWorld) {
		PointCloudOctreeProperty p = prop.as(PointCloudOctreeProperty.class);
		if (p == PointCloudOctreeProperty.COLORIZED && value instanceof Boolean)
			return setColorized((Boolean) value);
		RvDEElement.ElementProperty pe = prop.as(RvDEElement.ElementProperty.class);
		if (pe == RvDEElement.ElementProperty.DRAWN_IN_3D && value instanceof Boolean)
			return setShownIn3D((Boolean) value);
		if (pe == RvDEElement.ElementProperty.COLOR && value instanceof Color)
			return setColor((Color) value, bInformWorld);
		return false;
	}

	@Override
	public IProperty.EditableState isPropertyEditable(IProperty prop, Object context) {
		if (prop.as(PointCloudOctreeProperty.class) == PointCloudOctreeProperty.COLORIZED)
			return IProperty.EditableState.ENABLED;
		RvDEElement.ElementProperty pe = prop.as(RvDEElement.ElementProperty.class);
		if (pe == RvDEElement.ElementProperty.DRAWN_IN_3D || pe == RvDEElement.ElementProperty.COLOR)
			return IProperty.EditableState.ENABLED;
		return IProperty.EditableState.READ_ONLY;
	}

	// ---- menu entries of the main point cloud

	private static void addEntryToggle(List<IRvMenuItem> entries, RvProject project, FrameType type, String key) {
		RvAppState appState = RvAppState.getCurrent();
		if (appState == null || project == null)
			return;
		boolean bShown = appState.isMainCampaignPointCloudDisplayed(project, type);
		entries.add(new RvPopupMenu.RvMenuItem(new RvTranslation(key + (bShown ? ".hide" : ".show")), "",
				() -> appState.doDisplayMainCampaignPointCloud(project, !bShown, type)));
	}

	public static void addEntriesMainOctreeView360(List<IRvMenuItem> entries, RvProject project) {
		addEntryToggle(entries, project, FrameType.POV, "OctreeContext.view360");
	}

	public static void addEntriesMainOctreeView2D(List<IRvMenuItem> entries, RvProject project) {
		addEntryToggle(entries, project, FrameType.TOP_VIEW, "OctreeContext.view2D");
	}

	public static void addEntriesMainOctreeView3D(List<IRvMenuItem> entries, RvProject project) {
		addEntryToggle(entries, project, FrameType.VIEW3D, "OctreeContext.view3D");
	}
}
