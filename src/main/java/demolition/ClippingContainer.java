/*
 * Holds a region with a clipping state and a tolerance, and turns them into the predicate of the
 * points to keep. Constructors given no project take it from projectOf: the item's related project
 * for an RvDEItem that has one, else the current main project. A missing state defaults to ISOLATE
 * and a missing tolerance to 0. Changing the state marks the container dirty, and serialize writes
 * the state and the tolerance under the CLIPPING key.
 */
package demolition;

import java.util.function.Predicate;

import algo.IRvRegion;
import app.deitem.RvDEItem;
import app.project.RvProjectManager;
import demolition.RvClippingManager.ClippingState;
import io.project.IRvProject;
import lorranix.RegionContainer;
import util.indexation.IRvSpatialIndexingRecord;

/**
 * A region clipping the point cloud: ISOLATE keeps only the points within the region (grown by the
 * tolerance), EXCLUDE takes them away, NONE does nothing.
 */
public class ClippingContainer extends RegionContainer {

	public static final String META_KEY = "CLIPPING";

	private ClippingState m_clipping;
	private final float m_fTolerance;

	public ClippingContainer(IRvRegion region) {
		this(region, projectOf(region), ClippingState.ISOLATE, 0f);
	}

	public ClippingContainer(IRvRegion region, IRvProject project) {
		this(region, project, ClippingState.ISOLATE, 0f);
	}

	public ClippingContainer(IRvRegion region, ClippingState state) {
		this(region, projectOf(region), state, 0f);
	}

	public ClippingContainer(IRvRegion region, IRvProject project, ClippingState state) {
		this(region, project, state, 0f);
	}

	public ClippingContainer(IRvRegion region, float fTolerance) {
		this(region, projectOf(region), ClippingState.ISOLATE, fTolerance);
	}

	public ClippingContainer(IRvRegion region, IRvProject project, ClippingState state, float fTolerance) {
		super(region, project);
		m_clipping = state;
		m_fTolerance = fTolerance;
	}

	private static IRvProject projectOf(IRvRegion region) {
		if (region instanceof RvDEItem && ((RvDEItem) region).getRelatedProject() != null)
			return ((RvDEItem) region).getRelatedProject();
		return RvProjectManager.getCurrent().getMainProject();
	}

	public ClippingState getClipping() {
		return m_clipping;
	}

	public void setClipping(ClippingState state) {
		if (state != m_clipping) {
			m_clipping = state;
			setDirty(true);
		}
	}

	public float getTolerance() {
		return m_fTolerance;
	}

	/** True for the points lying in the region, grown by the tolerance. */
	public boolean isInRegion(IRvSpatialIndexingRecord rec) {
		// Only a tolerance above 0 measures the distance from the point's coordinates. At 0 or
		// below, the region's own test decides.
		if (m_fTolerance > 0)
			return m_region.withinDistance_raw(rec.getXD(), rec.getYD(), rec.getZD(), m_fTolerance);
		return m_region.test(rec);
	}

	/** The points kept by this container. */
	@Override
	public Predicate<IRvSpatialIndexingRecord> asPredicate() {
		switch (m_clipping) {
		case EXCLUDE:
			return rec -> !isInRegion(rec);
		case ISOLATE:
			return this::isInRegion;
		default:
			// NONE keeps every point.
			return rec -> true;
		}
	}

	@Override
	public boolean isParticipating() {
		return m_clipping != ClippingState.NONE;
	}

	@Override
	public boolean isIsolated() {
		return m_clipping == ClippingState.ISOLATE;
	}

	@Override
	public RegionContainer clone(IRvRegion region) {
		ClippingContainer c = new ClippingContainer(region, getRelatedProject(), m_clipping, m_fTolerance);
		// The copy keeps the dirty flag, so pending changes still get saved.
		c.setDirty(isDirty());
		return c;
	}

	@Override
	protected boolean copyFrom(RegionContainer src) {
		if (!super.copyFrom(src))
			return false;
		// Only the state is copied. The tolerance is final and keeps this container's value.
		if (src instanceof ClippingContainer)
			m_clipping = ((ClippingContainer) src).m_clipping;
		return true;
	}

	@Override
	protected String serialize(boolean bAdd) {
		// With bAdd, ISOLATE and a tolerance of 0.5 give "ISOLATE 0.5"; without it, "".
		return bAdd ? m_clipping.name() + " " + m_fTolerance : "";
	}

	@Override
	protected String getMetaKey() {
		return META_KEY;
	}

	@Override
	public Object getState(String methodAndArg) {
		// Only "clipping", in any case, gives the state; any other query gives null.
		return "clipping".equalsIgnoreCase(methodAndArg) ? m_clipping : null;
	}
}
