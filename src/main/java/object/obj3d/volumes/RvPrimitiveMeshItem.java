package object.obj3d.volumes;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.deitem.RvDEItem;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.site.RvSiteStructure;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import rv3D.NotNull;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.gen.RvBoundingBox;
import util.geom.RvMatrixTransformation;
import util.logging.Rvlog;
import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.model.primitives.RvPrimIndexedMesh;

import view.gen.RvCanvas3D;

/**
 * A volume of a few dimensions (dish, pyramid, torus, box...) shown and exported as the mesh its
 * dimensions give, in its local system. Its descriptions and binary records hold the matrix and
 * the dimensions; the mesh is rebuilt from them.
 */
abstract class RvPrimitiveMeshItem extends RvDEItem {

	/** The mesh of the dimensions, local; null when they make no volume. */
	protected RvPrimIndexedMesh m_mesh = null;

	RvPrimitiveMeshItem() {
	}

	RvPrimitiveMeshItem(RvAppState appState, RvProject project) {
		super(appState, project);
	}

	/** The mesh of the dimensions, in the local system; null when they make no volume. */
	protected abstract RvPrimIndexedMesh buildMesh();

	/** The dimensions as "TAG:: value" lines. */
	protected abstract List<String> getParameterDescription();

	/** Reads one line of {@link #getParameterDescription}; other tags are ignored. */
	protected abstract void readParameter(String tag, String value);

	protected abstract void writeParameters(DataOutputStream dos) throws IOException;

	protected abstract void readParameters(DataInputStream dis) throws IOException;

	/** Rebuilds the mesh from the dimensions. */
	public void rebuild() {
		calculateInnerFields();
		clearGeometryInstance();
		makeShapeObsolete();
	}

	/** The mesh from the dimensions, and the boxes (a volume finished by doneCreating_DUM has its mesh). */
	@Override
	public void calculateInnerFields() {
		m_mesh = buildMesh();
		m_innerBB = new RvBoundingBox();
		m_BB = new RvBoundingBox();
		if (m_mesh == null || !m_mesh.hasVertices()) return;
		Mat4f mtx = getTransformationMatrixByRef();
		for (Point3d P : m_mesh.tabVerticesLocal) {
			m_innerBB.add(P);
			Point3f Q = new Point3f(P);
			mtx.transform(Q);
			m_BB.add(Q);
		}
		updateModelOctreeLink();
	}

	@Override
	public float getManipulatorSize() {
		return RvBoundingBox.isValid(m_innerBB) ? manipulatorSizeRatio * getTransformationScale() * (float) m_innerBB.lengthMax() : 0f;
	}

	@Override
	public boolean isValid() {
		return m_mesh != null;
	}

	@Override
	public Object createGeometryInstance() {
		return m_mesh == null ? null : m_mesh.createGeometry(getName(), false, false);
	}

	/** The mesh placed by the item's matrix. */
	@Override
	public RvPrimIndexedMesh getMesh(boolean bWithTexture, boolean bUsingPanoForTextures, double precisionTexture, int maxTextureSizeAllowed, double searchHalfThickness, boolean withTransparency,
			boolean colored) {
		if (m_mesh != null) m_mesh.setTransformationMatrix(new Mat4d(getTransformationMatrixByRef()));
		return m_mesh;
	}

	@Override
	public boolean canProvideMesh() {
		return true;
	}

	@Override public int nbPoints3DHR() { return m_mesh == null ? 0 : m_mesh.tabVerticesLocal.length; }
	@Override public int nbTriangles3DHR() { return nbTriangles(); }
	@Override public int nbPoints3DInShape() { return nbPoints3DHR(); }
	@Override public int nbTriangles3DInShape() { return nbTriangles(); }

	private int nbTriangles() {
		int n = 0;
		if (m_mesh != null) for (RvIndexedGroup g : m_mesh.indexedGroups) for (RvIndexedFace f : g.faces) n += f.vertexIndices.size() - 2;
		return n;
	}

	/** Signed distance to the local box of the volume (exact for a box). */
	@Override
	public double distanceToSigned_raw(double x, double y, double z) {
		if (!RvBoundingBox.isValid(m_innerBB)) return Double.POSITIVE_INFINITY;
		Mat4f inv = getTransformationMatrixInverseByRef();
		return getTransformationScale() * m_innerBB.distanceToSigned_raw(RvMatrixTransformation.getTransformedX(x, y, z, 1, inv), RvMatrixTransformation.getTransformedY(x, y, z, 1, inv),
				RvMatrixTransformation.getTransformedZ(x, y, z, 1, inv));
	}

	/** The dimensions are edited through their properties, not by vertices. */
	@Override
	public int nbVertices() {
		return 0;
	}

	@Override
	public Point3f getCopyVertex(int index, boolean bInLocalSystem) {
		return null;
	}

	@Override
	public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas) {
		return false;
	}

	@Override
	public void resumeGhostMode() {
	}

	@Override
	public void setInsertVertexMode(boolean bInsertVertexMode) {
		m_bInsertVertexModeIsOn = bInsertVertexMode;
	}

	public void doneCreating_DUM(boolean bFittedToPointCloud) {
		rebuild();
		doneCreating_DUM();
	}

	@Override
	public List<String> getMyInnerDescription() {
		List<String> lines = RvMatrixTransformation.getMatrixDescriptionAsList(getTransformationMatrix());
		lines.addAll(getParameterDescription());
		return lines;
	}

	@Override
	public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure) {
		Mat4f mtx = RvMatrixTransformation.getIdentity4f();
		for (String line : lines) {
			String[] tmpSplit = line.split("::");
			switch (tmpSplit[0]) {
			case "AXIS X", "AXIS Y", "AXIS Z", "TRANSLATION" -> RvMatrixTransformation.feedMatrix(tmpSplit, mtx);
			default -> readParameter(tmpSplit[0], tmpSplit.length > 1 ? tmpSplit[1].trim() : "");
			}
		}
		setTransformationMatrix_DUM(mtx);
		rebuild();
		setFullyCreated(true);
	}

	@Override
	public void writeBinarySpecificData(@NotNull WriteBinaryParameters params) {
		try {
			RvMatrixTransformation.writeBinary(getTransformationMatrix(), params.getDataOut(), params.getVersionId(), params.getFormat());
			writeParameters(params.getDataOut());
		} catch (IOException e) {
			Rvlog.logger.error("Error while writing " + getName() + ": " + Rvlog.toString(e));
		}
	}

	@Override
	public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format) {
		try {
			Mat4f mtx = RvMatrixTransformation.readBinary(dis, false);
			if (mtx != null) setTransformationMatrix_DUM(mtx);
			readParameters(dis);
		} catch (IOException e) {
			Rvlog.logger.error("Error while reading " + getName() + ": " + Rvlog.toString(e));
			return false;
		}
		rebuild();
		setFullyCreated(true);
		return true;
	}

	/**
	 * The mesh joining the rings (each of the same number of points) by quadrilaterals, each ring
	 * closed or not, with the first and last rings as faces when asked. Faces are flat.
	 */
	protected static RvPrimIndexedMesh loft(List<List<Point3d>> rings, boolean bClosedRings, boolean bCapFirst, boolean bCapLast) {
		int n = rings.get(0).size();
		RvPrimIndexedMesh prim = new RvPrimIndexedMesh(null);
		prim.verticesLocal = new ArrayList<>();
		prim.normalsLocal = new ArrayList<>();
		for (List<Point3d> ring : rings) prim.verticesLocal.addAll(ring);
		RvIndexedGroup g = new RvIndexedGroup("");
		int nbSides = bClosedRings ? n : n - 1;
		for (int k = 0; k + 1 < rings.size(); k++) {
			for (int i = 0; i < nbSides; i++) {
				int j = (i + 1) % n;
				addFace(prim, g, new int[] { k * n + i, k * n + j, (k + 1) * n + j, (k + 1) * n + i });
			}
		}
		if (bCapFirst) {
			int[] idx = new int[n];
			for (int i = 0; i < n; i++) idx[i] = n - 1 - i;
			addFace(prim, g, idx);
		}
		if (bCapLast) {
			int base = (rings.size() - 1) * n;
			int[] idx = new int[n];
			for (int i = 0; i < n; i++) idx[i] = base + i;
			addFace(prim, g, idx);
		}
		prim.indexedGroups.add(g);
		prim.compile();
		return prim;
	}

	/** Adds the face with its normal (Newell's method over its vertices). */
	private static void addFace(RvPrimIndexedMesh prim, RvIndexedGroup g, int[] idx) {
		Vector3d n = new Vector3d();
		for (int i = 0; i < idx.length; i++) {
			Point3d a = prim.verticesLocal.get(idx[i]), b = prim.verticesLocal.get(idx[(i + 1) % idx.length]);
			n.x += (a.y - b.y) * (a.z + b.z);
			n.y += (a.z - b.z) * (a.x + b.x);
			n.z += (a.x - b.x) * (a.y + b.y);
		}
		if (n.length() > 0) n.normalize();
		prim.normalsLocal.add(new Vector3f(n));
		RvIndexedFace f = new RvIndexedFace();
		for (int i : idx) {
			f.addVertexIndex(i);
			f.addNormalIndex(prim.normalsLocal.size() - 1);
		}
		g.addFace(f);
	}

	/** The rectangle of sides (dx, dy) centered on (cx, cy) in the plane z. */
	protected static List<Point3d> rectangle(double cx, double cy, double z, double dx, double dy) {
		List<Point3d> r = new ArrayList<>();
		r.add(new Point3d(cx - dx / 2, cy - dy / 2, z));
		r.add(new Point3d(cx + dx / 2, cy - dy / 2, z));
		r.add(new Point3d(cx + dx / 2, cy + dy / 2, z));
		r.add(new Point3d(cx - dx / 2, cy + dy / 2, z));
		return r;
	}
}
