package algo.primitives;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.gen.RvBoundingBox;
import util.geom.RvCartesianSystem;
import util.indexation.IRvMutableSpatialIndexingRecord;

/**
 * A planar polygon seen in the frame of its plane: U and V the coordinates in the plane, W the
 * height over it. Vertex i goes to vertex i+1 by edge i.
 */
public interface IRvPolygonCalculator {

	/** False for fewer than three vertices or vertices on one line. */
	boolean isValid();

	/** The frame of the plane: X = U, Y = V, Z = the polygon's normal. */
	RvCartesianSystem getCartesian();

	int nbVertices();

	float getVertexU(int i);

	float getVertexV(int i);

	float getEdgeU(int i);

	float getEdgeV(int i);

	/** Length of edge i. */
	float getLength(int i);

	float getMinU();

	float getMinV();

	float getMaxU();

	float getMaxV();

	RvBoundingBox getBoundingBox();

	/** Distance from the point to the polygon as a surface. */
	double distanceTo(double x, double y, double z);

	/** Whether the point is on the side of the normal (W >= 0). */
	boolean isInPositiveHalfSpace(double x, double y, double z);

	boolean intersectsBoundingBox(RvBoundingBox bb);

	/** The point of the polygon nearest to P. */
	IRvMutableSpatialIndexingRecord getClosestSurfaceElement(Point3d P);

	/** The (U, V) of the polygon nearest to (u, v), as the record's x and y. */
	IRvMutableSpatialIndexingRecord getClosestSurfaceElementUV(double u, double v);

	/**
	 * Where the ray from eye along dir meets the polygon, within distanceMaxThreshold of the eye;
	 * null when it misses, or when the hit is behind the eye and bKeepOnlyIfTowards.
	 */
	IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(Point3d eye, Vector3d dir, boolean bKeepOnlyIfTowards, double distanceMaxThreshold);
}
