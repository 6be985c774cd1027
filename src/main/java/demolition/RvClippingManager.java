package demolition;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import algo.IRvRegion;
import algo.IRvRegion.IntersectMode;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import lorranix.RegionContainer;
import lorranix.RvRegionStructure;
import lorranix.RvVolListManager;
import util.gen.RvBoundingBox;
import util.indexation.IRvSpatialIndexingRecord;
import view.pov.RvPanelPointOfView;

/**
 * Clipping of the point cloud by regions ({@link ClippingContainer}s): the isolating regions keep
 * the points inside them (all of them, or any of them, after the intersection mode), the excluding
 * regions take away the points inside them. The points shown and the points the algorithms read go
 * through {@link #getPointPredicate}.
 */
public class RvClippingManager extends RvVolListManager {

	public enum ClippingState {
		NONE, ISOLATE, EXCLUDE
	}

	/** Predicate returned when no point can pass: callers skip the whole node. */
	public static final Predicate<IRvSpatialIndexingRecord> predicateAlwaysFalse = rec -> false;

	private IntersectMode m_intersectionMode = IntersectMode.UNION;
	/** Grows with each change of the clipping, so that what was drawn with the old one is made again. */
	private volatile short m_modificationCount = 0;

	public short getModificationCount() {
		return m_modificationCount;
	}

	@Override
	public boolean itemUpdated(RegionContainer cont, List<RegionContainer> listToUpdate) {
		m_modificationCount++;
		return super.itemUpdated(cont, listToUpdate);
	}

	public IntersectMode getIntersectionMode() {
		return m_intersectionMode;
	}

	public void setIntersectionMode(IntersectMode mode) {
		if (mode != m_intersectionMode) {
			m_intersectionMode = mode;
			m_modificationCount++;
			updateAllViews();
		}
	}

	/** Containers isolating, then excluding, that take part now. */
	public List<RegionContainer> getContainers(ClippingState state) {
		List<RegionContainer> list = new ArrayList<>();
		for (RegionContainer c : getContList())
			if (c instanceof ClippingContainer && ((ClippingContainer) c).getClipping() == state)
				list.add(c);
		return list;
	}

	/** Points kept by the containers of this manager (null when all pass). */
	public Predicate<IRvSpatialIndexingRecord> getPointPredicate(RvBoundingBox bb) {
		return getPointPredicate(getContainers(ClippingState.ISOLATE), getContainers(ClippingState.EXCLUDE),
				m_intersectionMode, null, bb);
	}

	/**
	 * The points that lie in the inside volumes (in all of them for INTERSECTION, in one of them for
	 * UNION), in none of the outside volumes, and that the extra predicate accepts.
	 * @param bb bounding box of the points to test, or null: volumes that cannot reach it are left
	 * aside, and {@link #predicateAlwaysFalse} is given when no point of it can pass.
	 * @return null when every point passes
	 */
	public static Predicate<IRvSpatialIndexingRecord> getPointPredicate(List<RegionContainer> insideTheseVolumes,
			List<RegionContainer> outsideTheseVolumes, IntersectMode intersectMode,
			Predicate<IRvSpatialIndexingRecord> extraPredicate, RvBoundingBox bb) {
		Predicate<IRvSpatialIndexingRecord> result = extraPredicate;
		if (insideTheseVolumes != null && !insideTheseVolumes.isEmpty()) {
			boolean bAll = intersectMode == IntersectMode.INTERSECTION;
			List<Predicate<IRvSpatialIndexingRecord>> ins = new ArrayList<>();
			for (RegionContainer c : insideTheseVolumes) {
				if (c == null)
					continue;
				if (bb != null && !c.intersectsPossibly(bb, c.getRelatedProject())) {
					if (bAll)
						return predicateAlwaysFalse;
					continue;
				}
				ins.add(insidePredicate(c));
			}
			if (ins.isEmpty())
				return predicateAlwaysFalse;
			Predicate<IRvSpatialIndexingRecord> in = bAll ? rec -> ins.stream().allMatch(p -> p.test(rec))
					: rec -> ins.stream().anyMatch(p -> p.test(rec));
			result = result == null ? in : result.and(in);
		}
		if (outsideTheseVolumes != null) {
			for (RegionContainer c : outsideTheseVolumes) {
				if (c == null || (bb != null && !c.intersectsPossibly(bb, c.getRelatedProject())))
					continue;
				Predicate<IRvSpatialIndexingRecord> out = insidePredicate(c).negate();
				result = result == null ? out : result.and(out);
			}
		}
		return result;
	}

	private static Predicate<IRvSpatialIndexingRecord> insidePredicate(RegionContainer c) {
		return c instanceof ClippingContainer ? ((ClippingContainer) c)::isInRegion : c.getRegion();
	}

	/**
	 * Clips with this item: the state asked for is set, or taken away when it is the current one.
	 */
	public void clip(RvDEItem item, ClippingState state, ClippingState stateOld, ClippingContainer cont) {
		ClippingState newState = state == stateOld ? ClippingState.NONE : state;
		if (cont == null) {
			if (newState != ClippingState.NONE)
				add(new ClippingContainer(item, item.getRelatedProject(), newState, 0f));
			return;
		}
		if (newState == ClippingState.NONE) {
			remove(cont);
		} else {
			cont.setClipping(newState);
			add(cont);
		}
	}

	/** Clips with this region in this state (grown by the tolerance). */
	public boolean add(IRvRegion region, io.project.IRvProject project, ClippingState state, float fTolerance) {
		return add(new ClippingContainer(region, project, state, fTolerance));
	}

	/** Sets the clipping of the item (NONE takes it away); the state it already has is taken away. */
	public void clip(ClippingState state, RvDEItem item) {
		setState(item, state);
	}

	public void isolate(RvDEItem item) {
		setState(item, ClippingState.ISOLATE);
	}

	public void exclude(RvDEItem item) {
		setState(item, ClippingState.EXCLUDE);
	}

	private void setState(RvDEItem item, ClippingState state) {
		RegionContainer cont = getFirstContainer(item);
		clip(item, state, cont instanceof ClippingContainer ? ((ClippingContainer) cont).getClipping() : ClippingState.NONE,
				cont instanceof ClippingContainer ? (ClippingContainer) cont : null);
	}

	public boolean isIsolated(RvDEItem item) {
		return stateOf(item) == ClippingState.ISOLATE;
	}

	public boolean isExcluded(RvDEItem item) {
		return stateOf(item) == ClippingState.EXCLUDE;
	}

	private ClippingState stateOf(IRvRegion region) {
		RegionContainer cont = getFirstContainer(region);
		return cont instanceof ClippingContainer ? ((ClippingContainer) cont).getClipping() : ClippingState.NONE;
	}

	@Override
	public RvRegionStructure createStructure() {
		return null;
	}

	@Override
	public boolean addFromDE(RvDEItem item) {
		return add(new ClippingContainer(item));
	}

	@Override
	public void onUpdateItem(RegionContainer cont, RvDEItemEvent event) {
		cont.setDirty(true);
		List<RegionContainer> list = new ArrayList<>();
		list.add(cont);
		updateItemsNow(list);
	}

	@Override
	public boolean updateItemsNow(List<RegionContainer> conts) {
		m_modificationCount++;
		return updateAllViews(conts);
	}

	@Override
	protected boolean onUpdatePanel(RvPanelPointOfView pov, boolean bUpdate) {
		return true;
	}

	@Override
	public String getMetaKey() {
		return ClippingContainer.META_KEY;
	}
}
