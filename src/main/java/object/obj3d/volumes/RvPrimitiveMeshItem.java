package object.obj3d.volumes;

import app.appstate.RvAppState;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.site.RvSiteStructure;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import rv3D.NotNull;

import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.geom.RvMatrixTransformation;
import util.logging.Rvlog;
import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.model.primitives.RvPrimIndexedMesh;

/**
 * A volume of a few dimensions (dish, pyramid, torus, box...) shown and exported as the mesh its
 * dimensions give. Its descriptions and binary records hold the matrix and the dimensions; the
 * mesh is rebuilt from them.
 */
abstract class RvPrimitiveMeshItem extends RvMeshItem {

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
		RvPrimIndexedMesh prim = buildMesh();
		compileWithThisPrimitive(prim, false);
		m_persistantPrimitive = prim;
		calculateInnerFields();
		makeShapeObsolete();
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
	protected boolean readBinarySpecificData(DataInputStream dis, String versionId, String format, boolean bAllowTexture) {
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

	@Override
	public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format) {
		return readBinarySpecificData(dis, versionId, format, true);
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
