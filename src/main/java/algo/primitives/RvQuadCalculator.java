package algo.primitives;

import java.util.List;

import tuples.Points.Point3d;

/** The polygon calculator of a planar quadrilateral. */
public class RvQuadCalculator extends RvAlgoPolygonParameters {

	public RvQuadCalculator(Point3d P1, Point3d P2, Point3d P3, Point3d P4) {
		super(List.of(P1, P2, P3, P4), true);
	}
}
