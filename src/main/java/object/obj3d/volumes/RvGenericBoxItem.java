package object.obj3d.volumes;

import app.appstate.RvAppState;
import app.project.RvProject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

import util.gen.RvBoundingBox;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.model.primitives.RvPrimIndexedMesh;

/**
 * A box: from (minX, minY, minZ) to (maxX, maxY, maxZ) in its local system, placed by the
 * item's matrix; the local system is centered on the box, so the box spans minus to plus its
 * half sizes (as the GPU kernels read it). Often a search or clipping volume of the algorithms.
 */
public class RvGenericBoxItem extends RvPrimitiveMeshItem {

	public static final int classId = 3403;

	private double m_minX, m_minY, m_minZ, m_maxX, m_maxY, m_maxZ;

	public RvGenericBoxItem() {
	}

	public RvGenericBoxItem(RvAppState appState, RvProject project) {
		super(appState, project);
	}

	/** The box of this bounding box (in its frame when it has one). */
	public RvGenericBoxItem(RvAppState appState, RvProject project, RvBoundingBox bb) {
		this(appState, project);
		RvCartesianSystem cart = bb.getCartesian() != null ? bb.getCartesian() : new RvCartesianSystem();
		set_DUM(cart, bb.min().x, bb.min().y, bb.min().z, bb.max().x, bb.max().y, bb.max().z);
	}

	@Override public int classId() { return classId; }
	@Override public String type() { return "Box"; }

	/** The box from min to max in the frame of the cartesian system. */
	public void set_DUM(RvCartesianSystem cartesian, double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
		RvCartesianSystem centered = new RvCartesianSystem(cartesian);
		centered.setOrigin(cartesian.localToGlobal(0.5 * (minX + maxX), 0.5 * (minY + maxY), 0.5 * (minZ + maxZ)));
		setTransformationMatrix_DUM(centered.getTransformationMatrix());
		m_maxX = 0.5 * Math.abs(maxX - minX);
		m_maxY = 0.5 * Math.abs(maxY - minY);
		m_maxZ = 0.5 * Math.abs(maxZ - minZ);
		m_minX = -m_maxX;
		m_minY = -m_maxY;
		m_minZ = -m_maxZ;
		rebuild();
	}

	/**
	 * The box centered on the item's origin, as the rectangles of the line items: base lu (along
	 * local X) by lv (along local Z), height ln along local Y. The lengths are local, or in the
	 * data system (divided by the matrix's scale).
	 */
	public void set_DUM(double lu, double lv, double ln, boolean bInLocalSystem) {
		double scale = bInLocalSystem ? 1 : getTransformationScale();
		m_maxX = 0.5 * Math.abs(lu) / scale;
		m_maxY = 0.5 * Math.abs(ln) / scale;
		m_maxZ = 0.5 * Math.abs(lv) / scale;
		m_minX = -m_maxX;
		m_minY = -m_maxY;
		m_minZ = -m_maxZ;
		rebuild();
	}

	/**
	 * The box on the rectangle face (four corners in order, data system), extruded by height
	 * along the face's normal (by its winding).
	 */
	public void set_DUM(List<Point3f> face, double height) {
		Point3f A = face.get(0), B = face.get(1), C = face.get(2);
		Vector3d X = new Vector3d(B.x - A.x, B.y - A.y, B.z - A.z);
		Vector3d Y = new Vector3d(C.x - B.x, C.y - B.y, C.z - B.z);
		double lx = X.length(), ly = Y.length();
		X.normalize();
		Y.scaleAdd(-Y.dot(X), X, Y);
		Y.normalize();
		RvCartesianSystem cart = new RvCartesianSystem(new Point3d(A), X, Y);
		set_DUM(cart, 0, 0, Math.min(0, height), lx, ly, Math.max(0, height));
	}

	public double lengthX() { return (m_maxX - m_minX) * getTransformationScale(); }
	public double lengthY() { return (m_maxY - m_minY) * getTransformationScale(); }
	public double lengthZ() { return (m_maxZ - m_minZ) * getTransformationScale(); }

	@Override public boolean isCapableOCL() { return true; }
	@Override public boolean canDemolish() { return true; }
	@Override public boolean canClip() { return true; }

	/** The half sizes, local. */
	@Override
	public int getSizeInnerOCL() {
		return 3;
	}

	@Override
	public boolean serializeInnerOCL(ByteBuffer buff) {
		buff.putFloat((float) m_maxX).putFloat((float) m_maxY).putFloat((float) m_maxZ);
		return true;
	}

	@Override
	public double volume_raw() {
		return lengthX() * lengthY() * lengthZ();
	}

	/**
	 * The corners of face i, local or in the data system: 0 bottom (min Z), 1 top (max Z), 2 min
	 * Y, 3 max X, 4 max Y, 5 min X; each turns around its outward normal.
	 */
	public List<Point3f> getCopyBoxFace(int iFace, boolean bInLocalSystem) {
		double[][][] faces = {
				{ { m_minX, m_minY, m_minZ }, { m_minX, m_maxY, m_minZ }, { m_maxX, m_maxY, m_minZ }, { m_maxX, m_minY, m_minZ } },
				{ { m_minX, m_minY, m_maxZ }, { m_maxX, m_minY, m_maxZ }, { m_maxX, m_maxY, m_maxZ }, { m_minX, m_maxY, m_maxZ } },
				{ { m_minX, m_minY, m_minZ }, { m_maxX, m_minY, m_minZ }, { m_maxX, m_minY, m_maxZ }, { m_minX, m_minY, m_maxZ } },
				{ { m_maxX, m_minY, m_minZ }, { m_maxX, m_maxY, m_minZ }, { m_maxX, m_maxY, m_maxZ }, { m_maxX, m_minY, m_maxZ } },
				{ { m_maxX, m_maxY, m_minZ }, { m_minX, m_maxY, m_minZ }, { m_minX, m_maxY, m_maxZ }, { m_maxX, m_maxY, m_maxZ } },
				{ { m_minX, m_maxY, m_minZ }, { m_minX, m_minY, m_minZ }, { m_minX, m_minY, m_maxZ }, { m_minX, m_maxY, m_maxZ } } };
		Mat4f mtx = getTransformationMatrixByRef();
		List<Point3f> res = new ArrayList<>();
		for (double[] c : faces[iFace]) {
			Point3f P = new Point3f((float) c[0], (float) c[1], (float) c[2]);
			if (!bInLocalSystem) mtx.transform(P);
			res.add(P);
		}
		return res;
	}

	@Override
	protected RvPrimIndexedMesh buildMesh() {
		if (m_maxX <= m_minX || m_maxY <= m_minY || m_maxZ <= m_minZ) return null;
		List<List<Point3d>> rings = new ArrayList<>();
		double cx = 0.5 * (m_minX + m_maxX), cy = 0.5 * (m_minY + m_maxY);
		rings.add(rectangle(cx, cy, m_minZ, m_maxX - m_minX, m_maxY - m_minY));
		rings.add(rectangle(cx, cy, m_maxZ, m_maxX - m_minX, m_maxY - m_minY));
		return loft(rings, true, true, true);
	}

	/**
	 * The box from min to max in the frame of the cartesian system, named, with this transparency
	 * (none if negative) and shown in the views asked. The simulated and adjusted flags are the
	 * callers' own and change nothing in the box.
	 */
	public static RvGenericBoxItem createBox(RvCartesianSystem cartesian, RvProject project, double minX, double minY, double minZ, double maxX, double maxY, double maxZ, String name,
			float transparency, boolean bSimulated, boolean bAdjustedByDefault, boolean bShowIn3D, boolean bShowInPov, boolean bShowInTop) {
		RvGenericBoxItem box = new RvGenericBoxItem(RvAppState.getCurrent(), project);
		box.set_DUM(cartesian, minX, minY, minZ, maxX, maxY, maxZ);
		if (name != null && !name.isEmpty()) box.name(name, false);
		if (transparency >= 0) box.setTransparency(transparency, false);
		box.setDrawnOn3DView_DUM(bShowIn3D);
		box.setDrawnOnPovView_DUM(bShowInPov);
		box.setDrawnOnTopView_DUM(bShowInTop);
		box.doneCreating_DUM();
		return box;
	}

	/** The box centered on the cartesian system's origin, of these half lengths. */
	public static RvGenericBoxItem createBox(RvCartesianSystem cartesian, RvProject project, double halfX, double halfY, double halfZ, String name, float transparency, boolean bSimulated,
			boolean bAdjustedByDefault, boolean bShowIn3D, boolean bShowInPov, boolean bShowInTop) {
		return createBox(cartesian, project, -halfX, -halfY, -halfZ, halfX, halfY, halfZ, name, transparency, bSimulated, bAdjustedByDefault, bShowIn3D, bShowInPov, bShowInTop);
	}

	/** A box not shown in any view, from min to max. */
	public static RvGenericBoxItem createBox(RvCartesianSystem cartesian, RvProject project, double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
		return createBox(cartesian, project, minX, minY, minZ, maxX, maxY, maxZ, "", -1f, true, false, false, false, false);
	}

	/** A box not shown in any view, of these half lengths. */
	public static RvGenericBoxItem createBox(RvCartesianSystem cartesian, RvProject project, double halfX, double halfY, double halfZ) {
		return createBox(cartesian, project, -halfX, -halfY, -halfZ, halfX, halfY, halfZ);
	}

	@Override
	protected List<String> getParameterDescription() {
		return new ArrayList<>(List.of("BOX MIN:: " + m_minX + " " + m_minY + " " + m_minZ, "BOX MAX:: " + m_maxX + " " + m_maxY + " " + m_maxZ));
	}

	@Override
	protected void readParameter(String tag, String value) {
		if (!"BOX MIN".equals(tag) && !"BOX MAX".equals(tag)) return;
		String[] v = value.trim().split("\\s+");
		double x = Double.parseDouble(v[0]), y = Double.parseDouble(v[1]), z = Double.parseDouble(v[2]);
		if ("BOX MIN".equals(tag)) { m_minX = x; m_minY = y; m_minZ = z; }
		else { m_maxX = x; m_maxY = y; m_maxZ = z; }
	}

	@Override
	protected void writeParameters(DataOutputStream dos) throws IOException {
		for (double d : new double[] { m_minX, m_minY, m_minZ, m_maxX, m_maxY, m_maxZ }) dos.writeDouble(d);
	}

	@Override
	protected void readParameters(DataInputStream dis) throws IOException {
		m_minX = dis.readDouble();
		m_minY = dis.readDouble();
		m_minZ = dis.readDouble();
		m_maxX = dis.readDouble();
		m_maxY = dis.readDouble();
		m_maxZ = dis.readDouble();
	}
}
