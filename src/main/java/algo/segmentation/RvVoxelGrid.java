package algo.segmentation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import app.deitem.RvDEItem;
import app.project.RvProject;
import app.project.RvProjectManager;
import io.project.IRvProject;
import object.obj3d.volumes.RvMeshItem;
import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3f;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.RvConfigurationManager;

/**
 * Points (or the surface of a mesh) put in cubic voxels of a given size, hashed by their indices
 * (voxel (ix, iy, iz) covers [ix·size, (ix+1)·size) on x, likewise y and z), in the system of
 * its project. Non-empty voxels touching each other (26-neighbourhood) make forms.
 */
public class RvVoxelGrid extends RvSpatialIndexingHelper {

	/** Status of a voxel after a deviation analysis, and its colour name in the mesh. */
	public static final String STATUS_UNDER_TOLERANCE = "UnderTolerance";
	public static final String STATUS_DEVIANT = "Deviant";
	public static final String STATUS_OUTER_LIMIT = "OuterLimit";

	/** A voxel of the grid. */
	static class Voxel implements IRvVoxel {
		final int ix, iy, iz;
		final List<IRvSpatialIndexingRecord> points = new ArrayList<>(2);
		int formId = -1;
		Object userData;

		Voxel(int ix, int iy, int iz) {
			this.ix = ix;
			this.iy = iy;
			this.iz = iz;
		}

		@Override
		public String getId() {
			return ix + "#" + iy + "#" + iz;
		}

		@Override
		public List<IRvSpatialIndexingRecord> getPoints() {
			return points;
		}

		@Override
		public IRvSpatialIndexingRecord getRepresentativeRecord() {
			return points.isEmpty() ? null : points.get(0);
		}

		@Override
		public int getFormId() {
			return formId;
		}

		@Override
		public Object getUserData() {
			return userData;
		}

		@Override
		public void setUserData(Object data) {
			userData = data;
		}
	}

	private final int m_classId;
	private final double m_voxelSize;
	private final IRvProject m_project;
	private final Map<Long, Voxel> m_voxels = new LinkedHashMap<>();
	private Map<Integer, RvVoxelForm> m_forms;
	private boolean m_bCompiled = false;

	/**
	 * @param classId top-level index of the grid (kept with it)
	 * @param pts points put in the grid at once, or null
	 * @param project project whose system the coordinates are in
	 */
	public RvVoxelGrid(int classId, double voxelSize, List<IRvSpatialIndexingRecord> pts, IRvProject project) {
		m_classId = classId;
		m_voxelSize = voxelSize;
		m_project = project;
		if (pts != null)
			for (IRvSpatialIndexingRecord p : pts)
				addPoint(p);
	}

	public RvVoxelGrid(int classId, double voxelSize, IRvProject project) {
		this(classId, voxelSize, null, project);
	}

	public int getClassId() {
		return m_classId;
	}

	public double getVoxelSize() {
		return m_voxelSize;
	}

	private static long key(int ix, int iy, int iz) {
		return (((long) ix & 0x1FFFFF) << 42) | (((long) iy & 0x1FFFFF) << 21) | ((long) iz & 0x1FFFFF);
	}

	private int index(double v) {
		return (int) Math.floor(v / m_voxelSize);
	}

	private Voxel voxel(int ix, int iy, int iz) {
		return m_voxels.get(key(ix, iy, iz));
	}

	public void addPoint(IRvSpatialIndexingRecord rec) {
		int ix = index(rec.getXD()), iy = index(rec.getYD()), iz = index(rec.getZD());
		m_voxels.computeIfAbsent(key(ix, iy, iz), k -> new Voxel(ix, iy, iz)).points.add(rec);
		m_bCompiled = false;
	}

	/**
	 * Puts the surface of the mesh (in its outer system) in the grid: each triangle is sampled
	 * finely enough that every voxel it crosses gets a point.
	 */
	public void addMesh(RvPrimIndexedMesh mesh, int classId) {
		if (mesh == null || mesh.tabVerticesLocal == null)
			return;
		Mat4d mtx = mesh.transformMatrix;
		Point3d[] v = new Point3d[mesh.tabVerticesLocal.length];
		for (int i = 0; i < v.length; i++) {
			v[i] = new Point3d(mesh.tabVerticesLocal[i]);
			if (mtx != null)
				mtx.transform(v[i]);
		}
		mesh.forAllFaces(face -> {
			List<Integer> idx = face.vertexIndices;
			if (idx == null)
				return;
			for (int k = 1; k + 1 < idx.size(); k++)
				sampleTriangle(v[idx.get(0)], v[idx.get(k)], v[idx.get(k + 1)]);
		});
	}

	private void sampleTriangle(Point3d a, Point3d b, Point3d c) {
		double len = Math.max(a.distance(b), Math.max(b.distance(c), c.distance(a)));
		int n = Math.max(1, (int) Math.ceil(2 * len / m_voxelSize));
		for (int i = 0; i <= n; i++)
			for (int j = 0; j <= n - i; j++) {
				double u = (double) i / n, w = (double) j / n, t = 1 - u - w;
				addPoint(new IRvSpatialIndexingRecord.SimpleCoord3D(t * a.x + u * b.x + w * c.x,
						t * a.y + u * b.y + w * c.y, t * a.z + u * b.z + w * c.z));
			}
	}

	/** Makes the grid ready for the neighbourhood queries (forms identified). */
	public void compile() {
		identifyDistinctForms();
		m_bCompiled = true;
	}

	public boolean hasOctree() {
		return m_bCompiled;
	}

	public void forAllVoxels(Consumer<IRvVoxel> action) {
		for (Voxel v : m_voxels.values())
			action.accept(v);
	}

	/** The non-empty voxels touching this one (26-neighbourhood). */
	public List<IRvVoxel> getAdjacentVoxels(IRvVoxel voxel) {
		Voxel v = (Voxel) voxel;
		List<IRvVoxel> list = new ArrayList<>();
		for (int dz = -1; dz <= 1; dz++)
			for (int dy = -1; dy <= 1; dy++)
				for (int dx = -1; dx <= 1; dx++) {
					if (dx == 0 && dy == 0 && dz == 0)
						continue;
					Voxel n = voxel(v.ix + dx, v.iy + dy, v.iz + dz);
					if (n != null)
						list.add(n);
				}
		return list;
	}

	/** Numbers the connected groups of non-empty voxels. */
	public void identifyDistinctForms() {
		m_forms = new HashMap<>();
		for (Voxel v : m_voxels.values())
			v.formId = -1;
		int id = 0;
		ArrayDeque<Voxel> queue = new ArrayDeque<>();
		for (Voxel start : m_voxels.values()) {
			if (start.formId != -1)
				continue;
			RvVoxelForm form = new RvVoxelForm(id);
			start.formId = id;
			queue.add(start);
			while (!queue.isEmpty()) {
				Voxel v = queue.poll();
				form.getVoxels().add(v);
				for (IRvVoxel n : getAdjacentVoxels(v))
					if (((Voxel) n).formId == -1) {
						((Voxel) n).formId = id;
						queue.add((Voxel) n);
					}
			}
			m_forms.put(id++, form);
		}
	}

	public RvVoxelForm getForm(Integer formId) {
		return m_forms != null && formId != null ? m_forms.get(formId) : null;
	}

	/** The voxel of the slice ix (along x) at (y, z), or null when empty. */
	public IRvVoxel getCell(int ix, double y, double z) {
		return voxel(ix, index(y), index(z));
	}

	/** The non-empty voxel whose centre is nearest the point, within the range, or null. */
	public IRvVoxel getClosestNonEmptyCell(double x, double y, double z, double range) {
		List<IRvVoxel> around = voxelsWithin(x, y, z, range);
		IRvVoxel best = null;
		double bestD = Double.POSITIVE_INFINITY;
		for (IRvVoxel v : around) {
			double d = center((Voxel) v).distance(new Point3d(x, y, z));
			if (d < bestD) {
				bestD = d;
				best = v;
			}
		}
		return best;
	}

	private Point3d center(Voxel v) {
		return new Point3d((v.ix + 0.5) * m_voxelSize, (v.iy + 0.5) * m_voxelSize, (v.iz + 0.5) * m_voxelSize);
	}

	/** Non-empty voxels whose centre is within the distance of the point (grid system). */
	private List<IRvVoxel> voxelsWithin(double x, double y, double z, double distance) {
		List<IRvVoxel> list = new ArrayList<>();
		int r = (int) Math.ceil(distance / m_voxelSize) + 1;
		int cx = index(x), cy = index(y), cz = index(z);
		Point3d p = new Point3d(x, y, z);
		if ((long) (2 * r + 1) * (2 * r + 1) * (2 * r + 1) > m_voxels.size()) {
			for (Voxel v : m_voxels.values())
				if (center(v).distance(p) <= distance)
					list.add(v);
			return list;
		}
		for (int iz = cz - r; iz <= cz + r; iz++)
			for (int iy = cy - r; iy <= cy + r; iy++)
				for (int ix = cx - r; ix <= cx + r; ix++) {
					Voxel v = voxel(ix, iy, iz);
					if (v != null && center(v).distance(p) <= distance)
						list.add(v);
				}
		return list;
	}

	/**
	 * The non-empty voxels whose centre is within the distance of a point given in another
	 * project's system.
	 */
	public List<IRvVoxel> getNeighborCells(double x, double y, double z, RvProject pointProject, double distance) {
		Point3d p = new Point3d(x, y, z);
		if (pointProject != null && m_project != null && pointProject != m_project) {
			Mat4d mtx = RvProjectManager.getTransitionMatrix(m_project, pointProject);
			if (mtx != null)
				mtx.transform(p);
		}
		return voxelsWithin(p.x, p.y, p.z, distance);
	}

	/**
	 * The points nearest the pivot, grown voxel by voxel from the voxel holding (or nearest) it,
	 * until at least nbPtsNeeded are gathered or the connected points run out.
	 * @return null when no point is near the pivot
	 */
	public static List<IRvSpatialIndexingRecord> getNeighborsUsingRegionGrowth(Point3d pivot, RvProject project,
			int classId, float voxelSize, List<IRvSpatialIndexingRecord> pts, int nbPtsNeeded) {
		if (pivot == null || pts == null || pts.isEmpty())
			return null;
		RvVoxelGrid grid = new RvVoxelGrid(classId, voxelSize, pts, project);
		IRvVoxel start = grid.getClosestNonEmptyCell(pivot.x, pivot.y, pivot.z, 3 * voxelSize);
		if (start == null)
			return null;
		List<IRvSpatialIndexingRecord> result = new ArrayList<>();
		RvVoxelRegionGrowthResult growth = new RvVoxelRegionGrowthResult(grid, start);
		while (result.size() < nbPtsNeeded && !growth.cannotGrowAnymore())
			for (IRvVoxel v : growth.doRegionGrowth(nbPtsNeeded - result.size()))
				result.addAll(v.getPoints());
		result.sort(Comparator.comparingDouble(r -> r.getCoordsD().distance(pivot)));
		return result;
	}

	// ---- meshes of the voxels

	/** A cube per voxel, its faces in a group named after the voxel's status (or "Voxels"). */
	private RvPrimIndexedMesh cubes(Collection<Voxel> voxels, java.util.function.Function<Voxel, String> groupOf) {
		RvPrimIndexedMesh mesh = new RvPrimIndexedMesh(null);
		mesh.verticesLocal = new ArrayList<>();
		mesh.normalsLocal = new ArrayList<>();
		Vector3f[] normals = { new Vector3f(0, 0, -1), new Vector3f(0, 0, 1), new Vector3f(0, -1, 0),
				new Vector3f(0, 1, 0), new Vector3f(-1, 0, 0), new Vector3f(1, 0, 0) };
		for (Vector3f n : normals)
			mesh.normalsLocal.add(n);
		int[][] faces = { { 0, 2, 3, 1 }, { 4, 5, 7, 6 }, { 0, 1, 5, 4 }, { 2, 6, 7, 3 }, { 0, 4, 6, 2 }, { 1, 3, 7, 5 } };
		Map<String, RvIndexedGroup> groups = new LinkedHashMap<>();
		for (Voxel v : voxels) {
			int base = mesh.verticesLocal.size();
			for (int k = 0; k < 8; k++)
				mesh.verticesLocal.add(new Point3d((v.ix + (k & 1)) * m_voxelSize, (v.iy + ((k >> 1) & 1)) * m_voxelSize,
						(v.iz + ((k >> 2) & 1)) * m_voxelSize));
			String name = groupOf.apply(v);
			RvIndexedGroup g = groups.computeIfAbsent(name, RvIndexedGroup::new);
			for (int f = 0; f < 6; f++) {
				RvIndexedFace face = new RvIndexedFace();
				for (int k : faces[f]) {
					face.addVertexIndex(base + k);
					face.addNormalIndex(f);
				}
				face.material = name;
				g.addFace(face);
			}
		}
		mesh.indexedGroups.addAll(groups.values());
		mesh.compile();
		return mesh;
	}

	/**
	 * The voxels as cubes grouped by their deviation status (set by the analysis in their user
	 * data, or worked out from the distance it stored): under tolerance, deviant, outer limit.
	 */
	public RvPrimIndexedMesh getDeviationAnalysisMesh(Object unused, double deviationTolerance, double deviationLimit) {
		return cubes(m_voxels.values(), v -> {
			RvConfigurationManager mgr = v.userData instanceof RvConfigurationManager ? (RvConfigurationManager) v.userData : null;
			if (mgr != null && mgr.getConfigurationItem("status") instanceof String)
				return (String) mgr.getConfigurationItem("status");
			Object d = mgr != null ? mgr.getConfigurationItem("distanceToPointCloud") : null;
			double dist = d instanceof Double ? (Double) d : -1;
			if (dist < 0 || dist >= deviationLimit)
				return STATUS_OUTER_LIMIT;
			return dist < deviationTolerance ? STATUS_UNDER_TOLERANCE : STATUS_DEVIANT;
		});
	}

	/** An item showing the voxels as cubes. */
	public RvDEItem getRepresentation(Object unused) {
		RvMeshItem item = new RvMeshItem(null, m_project instanceof RvProject ? (RvProject) m_project : null);
		item.compileWithThisPrimitive(cubes(m_voxels.values(), v -> "Voxels"), true);
		return item;
	}
}
