package algo.segmentation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.deitem.RvDEItem;
import app.project.RvProject;
import demolition.ClippingContainer;
import lorranix.RegionContainer;
import object.obj3d.volumes.RvGenericBoxItem;
import octree.RvPointCloudOctreeNode;
import tuples.Points;
import tuples.Points.Point2i;
import tuples.Points.Point3d;
import util.gen.RvBoundingBox2D;
import util.geom.RvCartesianSystem;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.model.primitives.RvPrimIndexedMesh;
import util.pointcloud.RvUtilPointCloud;

/**
 * A square area of (2h+1)² slabs of a plane being detected, area (ix, iy) being centred on slab
 * (ix·(2h+1), iy·(2h+1)). Processing it reads the points near the plane in the area, flags the
 * slabs and their mosaics, and keeps the slabs connected to its pivot slabs (the plane's origin for
 * the first area, the slabs next to the form of a neighbour area for the others); the form then
 * spreads to the neighbour areas it touches.
 */
public class RvSlabArea {

	/** Share of the mosaics of a slab that must hold points for the slab to be in the plane. */
	static final double SLAB_FILL_RATIO_MIN = 0.1;

	private final short m_ix;
	private final short m_iy;
	private final short m_halfNb;
	private final float m_slabSize;
	private final float m_halfThickness;
	private final float m_scaleZ;
	private final RvCartesianSystem m_cartesian;
	private Point3d m_pivot;
	private final List<Point2i> m_pivotSlabIndices = new ArrayList<>();
	private final Map<String, RvSlab2D_Boolean> m_slabs = new HashMap<>();
	private List<RvSlab2D_Boolean> m_retainedForm;
	private boolean m_bProcessed;
	private final HashMap<RvSpatialIndexingHelper, Map<Integer, Point2i>> m_influenceLocatorIds = new HashMap<>();

	public RvSlabArea(short ix, short iy, short halfNbSlabsPerAreaPerAxis, float slabSize, float halfThickness,
			float scaleZ, RvCartesianSystem cartesian) {
		m_ix = ix;
		m_iy = iy;
		m_halfNb = halfNbSlabsPerAreaPerAxis;
		m_slabSize = slabSize;
		m_halfThickness = halfThickness;
		m_scaleZ = scaleZ;
		m_cartesian = cartesian;
	}

	private int side() {
		return 2 * m_halfNb + 1;
	}

	/** First slab index of the area along x (or y). */
	private int first(short i) {
		return i * side() - m_halfNb;
	}

	private static String key(int ix, int iy) {
		return ix + "#" + iy;
	}

	public boolean isProcessed() {
		return m_bProcessed;
	}

	public Point3d getPivot() {
		return m_pivot;
	}

	/** The area's pivot point (global): its slab is where the form starts. */
	public void setPivot(Point3d pivot) {
		m_pivot = pivot;
		if (pivot != null) {
			short[] idx = RvSlab2D_Boolean.getSlabIndex(pivot.x, pivot.y, pivot.z, m_cartesian, m_slabSize);
			addPivotSlab(idx[0], idx[1]);
		}
	}

	private void addPivotSlab(int ix, int iy) {
		for (Point2i p : m_pivotSlabIndices)
			if (p.x == ix && p.y == iy)
				return;
		m_pivotSlabIndices.add(new Point2i(ix, iy));
	}

	public List<Point2i> getPivotSlabIndices() {
		return m_pivotSlabIndices;
	}

	public RvSlab2D_Boolean getSlab(short ix, short iy) {
		return m_slabs.get(key(ix, iy));
	}

	public List<RvSlab2D_Boolean> getRetainedSlabForm() {
		return m_retainedForm;
	}

	/** Box of the retained slabs, in slab indices (invalid when none). */
	public RvBoundingBox2D getRetainedSlabFormBB() {
		RvBoundingBox2D bb = new RvBoundingBox2D();
		if (m_retainedForm != null)
			for (RvSlab2D_Boolean s : m_retainedForm)
				bb.add(s.ix(), s.iy());
		return bb;
	}

	/** Per point cloud, the stations (ids) whose points were read here, with how many (y). */
	public HashMap<RvSpatialIndexingHelper, Map<Integer, Point2i>> getInfluenceLocatorIds() {
		return m_influenceLocatorIds;
	}

	/**
	 * Reads the points of the area near the plane, flags its slabs and keeps those connected to the
	 * pivot slabs.
	 * @return whether some slabs were kept
	 */
	public boolean processMe(List<RvSpatialIndexingHelper> spatialIndexingHelpers, RvProject refProject,
			int searchPointsNbAncestorsFromLeaf, List<RegionContainer> excludedVolumes, boolean bFilteredWithMask, int mask) {
		m_bProcessed = true;
		double x0 = first(m_ix) * (double) m_slabSize, y0 = first(m_iy) * (double) m_slabSize;
		double x1 = x0 + side() * m_slabSize, y1 = y0 + side() * m_slabSize;
		double reach = Math.hypot(Math.max(Math.abs(x0), Math.abs(x1)), Math.max(Math.abs(y0), Math.abs(y1)));
		double thicknessMax = m_halfThickness + m_scaleZ * reach;
		RvDEItem box = RvGenericBoxItem.createBox(m_cartesian, refProject, x0, y0, -thicknessMax, x1, y1, thicknessMax);
		List<RegionContainer> inside = new ArrayList<>();
		inside.add(new ClippingContainer(box, refProject));
		Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> loaded = new HashMap<>();
		Point3d local = new Point3d();
		short[] idx = new short[2];
		try {
			for (RvSpatialIndexingHelper sih : spatialIndexingHelpers) {
				List<RvSpatialIndexingHelper> one = new ArrayList<>();
				one.add(sih);
				List<IRvSpatialIndexingRecord> pts = RvUtilPointCloud.getPoints(inside, one, excludedVolumes, refProject,
						searchPointsNbAncestorsFromLeaf, bFilteredWithMask, mask, null, 0,
						IRvSpatialIndexingRecord.Default::new, loaded);
				if (pts == null)
					continue;
				Map<Integer, Point2i> influence = new HashMap<>();
				for (IRvSpatialIndexingRecord rec : pts) {
					m_cartesian.globalToLocal(rec.getXD(), rec.getYD(), rec.getZD(), local);
					double dist = Math.hypot(local.x, local.y);
					if (Math.abs(local.z) > m_halfThickness + m_scaleZ * dist)
						continue;
					RvSlab2D_Boolean.getSlabIndex(local.x, local.y, m_slabSize, idx);
					if (idx[0] < first(m_ix) || idx[0] >= first(m_ix) + side() || idx[1] < first(m_iy) || idx[1] >= first(m_iy) + side())
						continue;
					RvSlab2D_Boolean slab = m_slabs.computeIfAbsent(key(idx[0], idx[1]),
							k -> new RvSlab2D_Boolean(idx[0], idx[1], m_slabSize));
					slab.addPoint(local.x, local.y);
					influence.computeIfAbsent(rec.getId(), k -> new Point2i(0, 0)).y++;
				}
				if (!influence.isEmpty())
					m_influenceLocatorIds.put(sih, influence);
			}
		} finally {
			for (RvPointCloudOctreeNode node : loaded.values())
				if (node != null)
					node.unloadNodeEigenPointCloud();
		}
		m_retainedForm = growForm();
		return !m_retainedForm.isEmpty();
	}

	private boolean isFilled(RvSlab2D_Boolean s) {
		return s != null && s.getFillRatio() >= SLAB_FILL_RATIO_MIN;
	}

	/** The filled slabs connected (4-neighbourhood) to the pivot slabs. */
	private List<RvSlab2D_Boolean> growForm() {
		List<RvSlab2D_Boolean> form = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		ArrayDeque<RvSlab2D_Boolean> queue = new ArrayDeque<>();
		for (Point2i p : m_pivotSlabIndices) {
			RvSlab2D_Boolean s = m_slabs.get(key(p.x, p.y));
			if (isFilled(s) && seen.add(key(p.x, p.y)))
				queue.add(s);
		}
		while (!queue.isEmpty()) {
			RvSlab2D_Boolean s = queue.poll();
			form.add(s);
			int[][] n = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } };
			for (int[] d : n) {
				String k = key(s.ix() + d[0], s.iy() + d[1]);
				RvSlab2D_Boolean t = m_slabs.get(k);
				if (isFilled(t) && seen.add(k))
					queue.add(t);
			}
		}
		return form;
	}

	/**
	 * For each slab of the form on the border of the area, the slab across the border becomes a
	 * pivot slab of the neighbour area (made when missing). Areas already processed are left.
	 */
	public void inflateSearchAreas(Map<String, RvSlabArea> searchAreaManager) {
		if (m_retainedForm == null)
			return;
		int fx = first(m_ix), fy = first(m_iy), lx = fx + side() - 1, ly = fy + side() - 1;
		for (RvSlab2D_Boolean s : m_retainedForm) {
			if (s.ix() == fx)
				pushToNeighbour(searchAreaManager, -1, 0, s.ix() - 1, s.iy());
			if (s.ix() == lx)
				pushToNeighbour(searchAreaManager, 1, 0, s.ix() + 1, s.iy());
			if (s.iy() == fy)
				pushToNeighbour(searchAreaManager, 0, -1, s.ix(), s.iy() - 1);
			if (s.iy() == ly)
				pushToNeighbour(searchAreaManager, 0, 1, s.ix(), s.iy() + 1);
		}
	}

	private void pushToNeighbour(Map<String, RvSlabArea> areas, int dx, int dy, int slabX, int slabY) {
		short nx = (short) (m_ix + dx), ny = (short) (m_iy + dy);
		RvSlabArea area = areas.computeIfAbsent(key(nx, ny),
				k -> new RvSlabArea(nx, ny, m_halfNb, m_slabSize, m_halfThickness, m_scaleZ, m_cartesian));
		if (!area.isProcessed())
			area.addPivotSlab(slabX, slabY);
	}

	/** Mesh of the retained slabs (one square each, in global coordinates), or null. */
	public RvPrimIndexedMesh getPrimitive() {
		if (m_retainedForm == null || m_retainedForm.isEmpty())
			return null;
		RvPrimIndexedMesh mesh = null;
		for (RvSlab2D_Boolean s : m_retainedForm) {
			double x = s.ix() * (double) m_slabSize, y = s.iy() * (double) m_slabSize;
			List<Points.Point3f> square = new ArrayList<>();
			square.add(m_cartesian.localToGlobal((float) x, (float) y, 0f));
			square.add(m_cartesian.localToGlobal((float) (x + m_slabSize), (float) y, 0f));
			square.add(m_cartesian.localToGlobal((float) (x + m_slabSize), (float) (y + m_slabSize), 0f));
			square.add(m_cartesian.localToGlobal((float) x, (float) (y + m_slabSize), 0f));
			RvPrimIndexedMesh one = RvPrimIndexedMesh.getMesh(square, null);
			if (mesh == null)
				mesh = one;
			else if (one != null)
				mesh.append(one, true);
		}
		return mesh;
	}
}
