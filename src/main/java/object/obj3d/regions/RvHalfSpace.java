/*
 * A region that holds an origin and a unit normal, with its inside on the normal side. The signed
 * distance is the negated projection onto the normal, and containment, the unsigned distance and
 * box classification are all built on it. The matrix view of the region is built on demand from
 * the origin and normal, and setting a matrix reads them back from its translation and Z column.
 */
package object.obj3d.regions;

import algo.IRvRegion;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

import util.gen.RvBoundingBox;
import util.geom.RvMatrixTransformation;

/**
 * The half of space on the side the normal points to from the plane through the origin: inside
 * the signed distance (along the normal, negated) is negative. Its matrix places the plane
 * (origin, Z the normal).
 */
public class RvHalfSpace implements IRvRegion {

	private Point3d m_origin;
	private Vector3d m_normal;

	public RvHalfSpace(Point3d origin, Vector3d normal) {
		m_origin = new Point3d(origin);
		m_normal = new Vector3d(normal);
		// The normal is normalized so that the projection is a true distance.
		m_normal.normalize();
	}

	@Override
	public double distanceToSigned_raw(double x, double y, double z) {
		// Example: with the origin at (0,0,0) and a normal of (0,0,1), the point (0,0,2) gives -2,
		// which is inside, and (0,0,-3) gives 3, which is outside.
		return -((x - m_origin.x) * m_normal.x + (y - m_origin.y) * m_normal.y + (z - m_origin.z) * m_normal.z);
	}

	@Override
	public boolean contains_raw(double x, double y, double z) {
		// Points on the plane count as inside.
		return distanceToSigned_raw(x, y, z) <= 0;
	}

	@Override
	public double distanceTo_raw(double x, double y, double z) {
		// Zero inside; outside, the distance to the plane.
		return Math.max(0, distanceToSigned_raw(x, y, z));
	}

	@Override
	public double distanceToApprox_raw(double x, double y, double z) {
		return distanceTo_raw(x, y, z);
	}

	@Override
	public IntersectState contains3_raw(RvBoundingBox bb) {
		// A null or invalid box cannot be classified.
		if (bb == null || !bb.isValid()) return IntersectState.UNKNOWN;
		int nbIn = 0;
		for (int i = 0; i < 8; i++) {
			Point3d C = bb.corner(i, true);
			if (contains_raw(C.x, C.y, C.z)) nbIn++;
		}
		// Both the half-space and its complement are convex, so the eight corners are enough: all
		// eight inside means the box is included, and none inside means it is excluded.
		return nbIn == 8 ? IntersectState.INCLUDED : (nbIn == 0 ? IntersectState.EXCLUDED : IntersectState.PARTIALLY);
	}

	/** Origin on the plane, Z along the normal. */
	@Override
	public Mat4f getTransformationMatrix() {
		// The helper axis is chosen away from the normal: once the normal's x exceeds 0.9 in
		// absolute value, the Y axis is used instead of X.
		Vector3d X = Math.abs(m_normal.x) < 0.9 ? new Vector3d(1, 0, 0) : new Vector3d(0, 1, 0);
		// Subtracting the normal component leaves X in the plane (a Gram-Schmidt step).
		X.scaleAdd(-X.dot(m_normal), m_normal, X);
		X.normalize();
		Vector3d Y = new Vector3d();
		// Y = normal × X, which completes a right-handed frame with Z along the normal.
		Y.cross(m_normal, X);
		return new Mat4f(RvMatrixTransformation.getTransformationMatrix_4d(m_origin, X, Y, m_normal));
	}

	@Override
	public void setTransformationMatrix_DUM(Mat4f mtx) {
		m_origin = new Point3d(mtx.m03, mtx.m13, mtx.m23);
		// The third column is the Z axis; it is normalized so that a scaled matrix still gives a
		// unit normal.
		m_normal = new Vector3d(mtx.m02, mtx.m12, mtx.m22);
		m_normal.normalize();
	}

	@Override
	public Mat4f applyTransform(Mat4d mtx, Object referencePropertie, boolean isRelativeTransform, boolean isInnerSystem, boolean bFireEvent, boolean bLightOperation) {
		Mat4f m = getTransformationMatrix();
		if (isRelativeTransform) {
			Mat4f t = new Mat4f(mtx);
			// A relative transform is applied after the current frame, as mtx × current.
			t.mul(m);
			m = t;
		} else {
			m = new Mat4f(mtx);
		}
		setTransformationMatrix_DUM(m);
		return m;
	}

	@Override
	public boolean setCenter_raw(float x, float y, float z, boolean bInformWorld) {
		// Only the plane moves; the normal is kept.
		m_origin = new Point3d(x, y, z);
		return true;
	}

	@Override
	public Point3f getCenter() {
		return new Point3f(m_origin);
	}
}
