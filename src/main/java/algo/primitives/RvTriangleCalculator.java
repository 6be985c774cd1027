package algo.primitives;

import java.util.List;

import tuples.Points.Point3d;

/** The polygon calculator of a triangle. */
public class RvTriangleCalculator extends RvAlgoPolygonParameters {

	public RvTriangleCalculator(Point3d P1, Point3d P2, Point3d P3) {
		super(List.of(P1, P2, P3), true);
	}
}
