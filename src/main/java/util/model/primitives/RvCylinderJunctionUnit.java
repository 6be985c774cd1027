package util.model.primitives;

import tuples.Points.Point3d;

/**
 * The elbow joining two cylinders of a tube at a corner: where the incoming cylinder ends
 * (equiP_cylinder1), where the outgoing one starts (equiP_cylinder2), and the torus between them,
 * null where the line goes straight on.
 */
public class RvCylinderJunctionUnit {
	public Point3d equiP_cylinder1;
	public Point3d equiP_cylinder2;
	public RvPrimCircularTorus junction;
}
