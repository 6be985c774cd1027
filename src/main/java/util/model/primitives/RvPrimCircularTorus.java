package util.model.primitives;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.RvProject;

import object.obj3d.volumes.RvCircularTorusItem;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.orga.RvMessageManager;

/**
 * A portion of circular torus (an elbow): in its local system the torus axis is Z, the center
 * circle of radius (insideRadius + outsideRadius) / 2 lies in the XY plane, and the portion runs
 * from the X axis over the angle (radians) towards Y. The tube diameter is
 * outsideRadius - insideRadius.
 */
public class RvPrimCircularTorus extends RvPrimitive {
	public double insideRadius;
	public double outsideRadius;
	public double angle;

	public RvPrimCircularTorus(RvMessageManager mgr) {
		super("CIRCULAR TORUS", mgr);
	}

	@Override
	protected RvDEItem createDEItem_(RvAppState appState, RvProject project, boolean bCompleteCreation, boolean bTryToOptimize) {
		RvCircularTorusItem item = new RvCircularTorusItem(appState, project);
		item.setInsideRadius_DUM(insideRadius);
		item.setOutsideRadius_DUM(outsideRadius);
		item.setAngle_DUM(angle);
		item.setTransformationMatrix_DUM(transformMatrix);
		if (bCompleteCreation) {
			item.doneCreating_DUM(true);
		}
		return item;
	}

	/**
	 * The elbow at corner I of the polyline pivot1 - I - pivot2, for a tube of this radius. The
	 * bend radius (of the center circle) is bendRadius, or the tube radius when not positive.
	 * The cylinders are shortened by bendRadius * tan(deviation / 2) on each side of I.
	 */
	public static RvCylinderJunctionUnit createJunctionUnit(Point3d pivot1, Point3d pivot2, Point3d I, double radius, double bendRadius) {
		RvCylinderJunctionUnit unit = new RvCylinderJunctionUnit();
		unit.equiP_cylinder1 = new Point3d(I);
		unit.equiP_cylinder2 = new Point3d(I);
		Vector3d u1 = new Vector3d(I.x - pivot1.x, I.y - pivot1.y, I.z - pivot1.z);
		Vector3d u2 = new Vector3d(pivot2.x - I.x, pivot2.y - I.y, pivot2.z - I.z);
		if (u1.length() == 0 || u2.length() == 0) {
			return unit;
		}
		u1.normalize();
		u2.normalize();
		double deviation = u1.angle(u2);
		if (deviation < 1e-6 || Math.PI - deviation < 1e-6) {
			return unit;
		}
		double R = bendRadius > 0 ? bendRadius : radius;
		double d = R * Math.tan(deviation / 2);
		unit.equiP_cylinder1 = new Point3d(I.x - d * u1.x, I.y - d * u1.y, I.z - d * u1.z);
		unit.equiP_cylinder2 = new Point3d(I.x + d * u2.x, I.y + d * u2.y, I.z + d * u2.z);

		// Local system: origin at the bend center, X towards the start of the elbow, Z the torus
		// axis (normal of the plane of the two segments), Y along u1 so that the portion turns
		// from X towards Y.
		Vector3d n = new Vector3d(u2);
		n.scaleAdd(-u2.dot(u1), u1, n);
		n.normalize();
		Point3d C = new Point3d(unit.equiP_cylinder1.x + R * n.x, unit.equiP_cylinder1.y + R * n.y, unit.equiP_cylinder1.z + R * n.z);
		Vector3d X = new Vector3d(-n.x, -n.y, -n.z);
		Vector3d Y = new Vector3d(u1);
		Vector3d Z = new Vector3d();
		Z.cross(X, Y);
		RvPrimCircularTorus torus = new RvPrimCircularTorus(null);
		torus.insideRadius = R - radius;
		torus.outsideRadius = R + radius;
		torus.angle = deviation;
		torus.transformMatrix.setIdentity();
		torus.transformMatrix.setColumn(0, (float) X.x, (float) X.y, (float) X.z, 0f);
		torus.transformMatrix.setColumn(1, (float) Y.x, (float) Y.y, (float) Y.z, 0f);
		torus.transformMatrix.setColumn(2, (float) Z.x, (float) Z.y, (float) Z.z, 0f);
		torus.transformMatrix.setColumn(3, (float) C.x, (float) C.y, (float) C.z, 1f);
		unit.junction = torus;
		return unit;
	}
}
