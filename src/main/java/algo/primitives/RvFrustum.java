package algo.primitives;

import algo.IRvRegion;

import java.util.Objects;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.Shape3D;

import tuples.Matrices.Mat4d;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.gen.RvBoundingBox;
import util.gen.RvBoundingBox2D;

/**
 * The viewing pyramid of a camera: eye, viewing direction, up vector, half fields of view
 * (radians) and near and far distances (the far one may be infinite). In the view frame the
 * camera looks along -Z, Y is up, and the image plate at 1 m spans +-tan(half fov).
 */
public class RvFrustum {

	/** Length drawn for the edges of a frustum without far plane. */
	private static final double DRAWN_LENGTH_IF_INFINITE = 10.0;

	private final Point3d m_eye;
	private final Vector3d m_dir;
	private final Vector3d m_up;
	private final double m_halfFovX, m_halfFovY;
	private final double m_zNear, m_zFar;
	/** View frame axes: X right, Y up, Z backwards. */
	private final Vector3d m_X = new Vector3d(), m_Y = new Vector3d(), m_Z = new Vector3d();

	public RvFrustum(Point3d eye, Vector3d dir, Vector3d up, double halfFovX, double halfFovY, double zNear, double zFar) {
		m_eye = new Point3d(eye);
		m_dir = new Vector3d(dir);
		m_dir.normalize();
		m_up = new Vector3d(up);
		m_halfFovX = halfFovX;
		m_halfFovY = halfFovY;
		m_zNear = zNear;
		m_zFar = zFar;
		m_Z.set(-m_dir.x, -m_dir.y, -m_dir.z);
		m_Y.scaleAdd(-m_up.dot(m_Z), m_Z, m_up);
		m_Y.normalize();
		m_X.cross(m_Y, m_Z);
	}

	/** The frustum moved by the matrix; distances follow the matrix's scale. */
	public RvFrustum(RvFrustum src, Mat4d mtx) {
		this(transformed(src.m_eye, mtx), transformed(src.m_dir, mtx), transformed(src.m_up, mtx), src.m_halfFovX, src.m_halfFovY,
				src.m_zNear * mtx.getScale(), src.m_zFar * mtx.getScale());
	}

	private static Point3d transformed(Point3d P, Mat4d mtx) {
		Point3d Q = new Point3d(P);
		mtx.transform(Q);
		return Q;
	}

	private static Vector3d transformed(Vector3d v, Mat4d mtx) {
		Vector3d w = new Vector3d(v);
		mtx.transform(w);
		return w;
	}

	/** Size of one pixel at 1 m for a view of this full field of view (radians) over W pixels. */
	public static double computePixelDimensionAt1meterDistance(double fov, int W) {
		return 2 * Math.tan(0.5 * fov) / W;
	}

	public Point3d getEye() { return new Point3d(m_eye); }
	public Vector3d getDirection() { return new Vector3d(m_dir); }
	public Vector3d getUp() { return new Vector3d(m_up); }
	public double zNear() { return m_zNear; }
	public double zFar() { return m_zFar; }

	/** The full fields of view (radians), horizontal and vertical. */
	public Point2d getFOV() { return new Point2d(2 * m_halfFovX, 2 * m_halfFovY); }

	public RvBoundingBox2D getImagePlateAt1m() {
		double tx = Math.tan(m_halfFovX), ty = Math.tan(m_halfFovY);
		return new RvBoundingBox2D(-tx, -ty, tx, ty);
	}

	public double getImagePlateNearArea() {
		return 4 * m_zNear * m_zNear * Math.tan(m_halfFovX) * Math.tan(m_halfFovY);
	}

	private Point3d toView(Point3d P) {
		double x = P.x - m_eye.x, y = P.y - m_eye.y, z = P.z - m_eye.z;
		return new Point3d(x * m_X.x + y * m_X.y + z * m_X.z, x * m_Y.x + y * m_Y.y + z * m_Y.z, x * m_Z.x + y * m_Z.y + z * m_Z.z);
	}

	/**
	 * Signed distances of the view point to the planes of the frustum, positive inside: left,
	 * right, bottom, top, near, far.
	 */
	private double[] planeDistances(Point3d V) {
		double depth = -V.z;
		double cx = Math.cos(m_halfFovX), sx = Math.sin(m_halfFovX);
		double cy = Math.cos(m_halfFovY), sy = Math.sin(m_halfFovY);
		return new double[] {
				V.x * cx + depth * sx, -V.x * cx + depth * sx,
				V.y * cy + depth * sy, -V.y * cy + depth * sy,
				depth - m_zNear, Double.isInfinite(m_zFar) ? Double.POSITIVE_INFINITY : m_zFar - depth };
	}

	/** Whether the sphere meets the frustum. */
	public boolean insideFrustum(Point3d center, double radius) {
		for (double d : planeDistances(toView(center))) {
			if (d < -radius) return false;
		}
		return true;
	}

	/** Where the box (its own frame included) lies against the frustum. */
	public IRvRegion.IntersectState contains3_raw(RvBoundingBox bb) {
		if (bb == null || !bb.isValid()) return IRvRegion.IntersectState.UNKNOWN;
		double[][] d = new double[8][];
		for (int i = 0; i < 8; i++) d[i] = planeDistances(toView(bb.corner(i, true)));
		boolean allInside = true;
		for (int p = 0; p < 6; p++) {
			int nbOut = 0;
			for (int i = 0; i < 8; i++) if (d[i][p] < 0) nbOut++;
			if (nbOut == 8) return IRvRegion.IntersectState.EXCLUDED;
			if (nbOut > 0) allInside = false;
		}
		return allInside ? IRvRegion.IntersectState.INCLUDED : IRvRegion.IntersectState.PARTIALLY;
	}

	public boolean insideFrustum_raw(RvBoundingBox bb) {
		IRvRegion.IntersectState state = contains3_raw(bb);
		return state == IRvRegion.IntersectState.INCLUDED || state == IRvRegion.IntersectState.PARTIALLY;
	}

	/**
	 * When the whole box lies beyond the near plane, sets overlap to the part of the near image
	 * plate its projection covers (invalid when none) and returns true; false otherwise.
	 */
	public boolean getOverlapNear(RvBoundingBox bb, RvBoundingBox2D overlap) {
		RvBoundingBox2D projection = new RvBoundingBox2D();
		for (int i = 0; i < 8; i++) {
			Point3d V = toView(bb.corner(i, true));
			double depth = -V.z;
			if (depth < m_zNear || depth <= 0) return false;
			projection.add(V.x * m_zNear / depth, V.y * m_zNear / depth);
		}
		double tx = m_zNear * Math.tan(m_halfFovX), ty = m_zNear * Math.tan(m_halfFovY);
		double minX = Math.max(projection.min().x, -tx), minY = Math.max(projection.min().y, -ty);
		double maxX = Math.min(projection.max().x, tx), maxY = Math.min(projection.max().y, ty);
		if (minX <= maxX && minY <= maxY) {
			overlap.add(minX, minY);
			overlap.add(maxX, maxY);
		}
		return true;
	}

	/** The edges of the frustum as lines, in a branch group whose shape updateShape rewrites. */
	public BranchGroup createShape() {
		BranchGroup bg = new BranchGroup();
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		Shape3D shp = new Shape3D(createEdges());
		shp.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		shp.setPickable(false);
		bg.addChild(shp);
		return bg;
	}

	public void updateShape(BranchGroup bg) {
		if (bg.numChildren() > 0 && bg.getChild(0) instanceof Shape3D shp) {
			shp.setGeometry(createEdges());
		}
	}

	private LineArray createEdges() {
		double far = Double.isInfinite(m_zFar) ? DRAWN_LENGTH_IF_INFINITE : m_zFar;
		Point3d[] nearC = corners(m_zNear), farC = corners(far);
		LineArray la = new LineArray(24, GeometryArray.COORDINATES);
		int v = 0;
		for (int i = 0; i < 4; i++) {
			int j = (i + 1) % 4;
			la.setCoordinate(v++, nearC[i]); la.setCoordinate(v++, nearC[j]);
			la.setCoordinate(v++, farC[i]); la.setCoordinate(v++, farC[j]);
			la.setCoordinate(v++, m_eye); la.setCoordinate(v++, farC[i]);
		}
		return la;
	}

	/** The four corners of the section at this depth, in the parent frame. */
	private Point3d[] corners(double depth) {
		double tx = depth * Math.tan(m_halfFovX), ty = depth * Math.tan(m_halfFovY);
		double[][] xy = { { -tx, -ty }, { tx, -ty }, { tx, ty }, { -tx, ty } };
		Point3d[] res = new Point3d[4];
		for (int i = 0; i < 4; i++) {
			res[i] = new Point3d(m_eye);
			res[i].scaleAdd(xy[i][0], m_X, res[i]);
			res[i].scaleAdd(xy[i][1], m_Y, res[i]);
			res[i].scaleAdd(-depth, m_Z, res[i]);
		}
		return res;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof RvFrustum f)) return false;
		return m_eye.equals(f.m_eye) && m_dir.equals(f.m_dir) && m_up.equals(f.m_up) && m_halfFovX == f.m_halfFovX && m_halfFovY == f.m_halfFovY
				&& m_zNear == f.m_zNear && m_zFar == f.m_zFar;
	}

	@Override
	public int hashCode() {
		return Objects.hash(m_eye, m_dir, m_up, m_halfFovX, m_halfFovY, m_zNear, m_zFar);
	}
}
