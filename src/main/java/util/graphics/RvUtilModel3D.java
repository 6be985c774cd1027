package util.graphics;

import app.project.RvProjectManager;

import io.project.IRvProject;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.BiPredicate;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.OrientedShape3D;
import org.jogamp.java3d.PointArray;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.Cylinder;
import org.jogamp.vecmath.TexCoord2f;

import pov.RvLocator;

import rv3D.NotNull;

import tuples.Col3f;
import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;

/**
 *  utilities that deal with java3D graphics
 *
 *
 */
public class RvUtilModel3D {

	/**
	 * Static utility class; it is never instantiated.
	 */
	private RvUtilModel3D() {
	}

	/**
	 * returns a point shaped 3D object
	 *
	 * @param x the x coordinate of the point
	 * @param y the y coordinate of the point
	 * @param z the z coordinate of the point
	 * @param col the desired color for the point
	 * @param papp specify the desired appearance for the point
	 * @param bSetPickable true if the point is pickable.
	 * @return a point shaped 3D object
	 */
	public static Shape3D getPointShape(double x, double y, double z, Col3f col, Appearance papp, boolean bSetPickable) {
		Shape3D shp = null;
		PointArray pArray = new PointArray(1, PointArray.COORDINATES | PointArray.COLOR_3);

		pArray.setCapability(PointArray.ALLOW_COORDINATE_READ);
		pArray.setCapability(PointArray.ALLOW_COORDINATE_WRITE);
		pArray.setCapability(PointArray.ALLOW_COLOR_READ);
		pArray.setCapability(PointArray.ALLOW_COLOR_WRITE);
		pArray.setCapability(PointArray.ALLOW_COUNT_READ);
		pArray.setCapability(PointArray.ALLOW_COUNT_WRITE);
		pArray.setCapability(PointArray.ALLOW_REF_DATA_READ);
		pArray.setCapability(PointArray.ALLOW_REF_DATA_WRITE);
		pArray.setCapability(PointArray.ALLOW_TEXCOORD_READ);
		pArray.setCapability(PointArray.ALLOW_TEXCOORD_WRITE);
		pArray.setCapability(PointArray.ALLOW_INTERSECT);
		pArray.setCapability(PointArray.ALLOW_FORMAT_READ);

		int[] stripVertexCount = new int[1];
		stripVertexCount[0] = 1;


		pArray.setCoordinate(0, new Points.Point3f((float) x, (float) y, (float) z));
		pArray.setColor(0, col);

		shp = new Shape3D(pArray, papp);
		shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		shp.setPickable(bSetPickable);
		return shp;
	}

	/**
	 * returns a point set shaped 3D object using one highlighted vertex with
	 * a specific color
	 *
	 * @param vertices the list of vertices that will be displayed
	 * @param selectedVertexIndex the index of the highlighted vertex
	 * @param col the color of the vertices
	 * @param selectedVertexColor the color of the highlighted vertex
	 * @param papp the appearance of the pointSet shape
	 * @param bSetPickable true is the shape is pickable
	 * @return a point set 3Dobject
	 */
	public static Shape3D getPointSetShape(List<Points.Point3f> vertices,
			int selectedVertexIndex, Col3f col, Col3f selectedVertexColor, Appearance papp,
			boolean bSetPickable) {
		return getPointSetShape(vertices, 0, 0, 0, selectedVertexIndex, col, selectedVertexColor, papp, bSetPickable);
	}

	/**
	 * returns a transformed point set shaped 3D object using one highlighted
	 * vertex with a specific color
	 *
	 * @param vertices the list of vertices that will be displayed
	 * @param offsetX the offset to add to every point along X axis
	 * @param offsetY the offset to add to every point along Y axis
	 * @param offsetZ the offset to add to every point along Z axis
	 * @param selectedVertexIndex the index of the highlighted vertex
	 * @param col the color of the vertices
	 * @param selectedVertexColor the color of the highlighted vertex
	 * @param papp the appearance of the pointSet shape
	 * @param bSetPickable true is the shape is pickable
	 * @return a point set 3Dobject
	 */
	public static Shape3D getPointSetShape(List<Points.Point3f> vertices,
			double offsetX, double offsetY, double offsetZ, int selectedVertexIndex, Col3f col, Col3f selectedVertexColor, Appearance papp,
			boolean bSetPickable) {
		Shape3D shp = null;
		// A null or empty list yields null rather than an empty shape.
		if (RvUtil.isNullOrEmpty(vertices)) {
			return shp;
		}
		PointArray pArray = new PointArray(vertices.size(), PointArray.COORDINATES | PointArray.COLOR_3);

		pArray.setCapability(PointArray.ALLOW_COORDINATE_READ);
		pArray.setCapability(PointArray.ALLOW_COORDINATE_WRITE);
		pArray.setCapability(PointArray.ALLOW_COLOR_READ);
		pArray.setCapability(PointArray.ALLOW_COLOR_WRITE);
		pArray.setCapability(PointArray.ALLOW_COUNT_READ);
		pArray.setCapability(PointArray.ALLOW_COUNT_WRITE);
		pArray.setCapability(PointArray.ALLOW_REF_DATA_READ);
		pArray.setCapability(PointArray.ALLOW_REF_DATA_WRITE);
		pArray.setCapability(PointArray.ALLOW_TEXCOORD_READ);
		pArray.setCapability(PointArray.ALLOW_TEXCOORD_WRITE);
		pArray.setCapability(PointArray.ALLOW_INTERSECT);
		pArray.setCapability(PointArray.ALLOW_FORMAT_READ);

		int[] stripVertexCount = new int[1];
		stripVertexCount[0] = vertices.size();

		int ctr = 0;
		Iterator itr = vertices.iterator();
		float[] coords = new float[3];
		while (itr.hasNext()) {
			Points.Point3f aPoint3f = (Points.Point3f) itr.next();
			// The offsets are added in double precision, then narrowed to float.
			coords[0] = (float) (aPoint3f.x + offsetX);
			coords[1] = (float) (aPoint3f.y + offsetY);
			coords[2] = (float) (aPoint3f.z + offsetZ);
			pArray.setCoordinate(ctr, coords);
			// The index is only compared with the running counter, so an index outside the list
			// highlights no vertex.
			if (ctr == selectedVertexIndex) {
				pArray.setColor(ctr, selectedVertexColor);
			} else {
				pArray.setColor(ctr, col);
			}
			ctr++;
		}

		shp = new Shape3D(pArray, papp);
		shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		shp.setPickable(bSetPickable);

		return shp;
	}
	
	/**
	 * returns a set of successive 3D segments
	 *
	 * @param vertices the list of vertices of the polyline
	 * @param bJoinExtremities true if the polyline is a closed polygon
	 * @param col the color of the 3D segments of the polyline
	 * @param epsilon the distance removed at each end of a 3D segment, unless the segment is shorter than twice this value
	 * @param lapp the appearance of the polyline
	 * @param bSetPickable true if the polyline shape is pickable
	 * @return a set of successive 3D segments (a polyline)
	 */
	public static Shape3D getPolylineShape(List<?> vertices,
			boolean bJoinExtremities, Col3f col,
			float epsilon, Appearance lapp, boolean bSetPickable) {
		Shape3D shp = null;
		// A polyline needs at least two vertices; otherwise null is returned.
		if (vertices.size() <= 1) {
			return shp;
		}
		LineArray lArray = getPolyline(vertices, bJoinExtremities, col, epsilon);
		shp = new Shape3D(lArray, lapp);
		shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		shp.setPickable(bSetPickable);

		return shp;
	}

	/**
	 * returns a set of successive transformed 3D segments.
	 *
	 * @param vertices the list of vertices of the polyline
	 * @param offsetX the offset to add to every point along X axis
	 * @param offsetY the offset to add to every point along Y axis
	 * @param offsetZ the offset to add to every point along Z axis
	 * @param bJoinExtremities true if the polyline is a closed polygon
	 * @param col the color of the 3D segments of the polyline
	 * @param epsilon the distance removed at each end of a 3D segment, unless the segment is shorter than twice this value
	 * @param lapp the appearance of the polyline
	 * @param bSetPickable true if the polyline shape is pickable
	 * @return a set of successive 3D segments (a polyline)
	 */
	public static Shape3D getPolylineShape(List<?> vertices,
			double offsetX, double offsetY, double offsetZ, boolean bJoinExtremities, Col3f col,
			float epsilon, Appearance lapp, boolean bSetPickable) {
		Shape3D shp = null;
		if (vertices.size() <= 1) {
			return shp;
		}
		LineArray lArray = getPolyline(vertices, offsetX, offsetY, offsetZ, bJoinExtremities, col, epsilon);
		shp = new Shape3D(lArray, lapp);
		shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		shp.setPickable(bSetPickable);

		return shp;
	}

	/**
	 * returns a set of successive 3D segments
	 *
	 * @param vertices the vertices of the polyline
	 * @param bJoinExtremities true if the polyline is a closed polygon
	 * @param col the color of the 3D segments of the polyline
	 * @param epsilon the distance removed at each end of a 3D segment, unless the segment is shorter than twice this value
	 * @param lapp the appearance of the polyline
	 * @param bSetPickable true if the polyline shape is pickable
	 * @return a set of successive 3D segments (a polyline)
	 */
	public static Shape3D getPolylineShape(Points.Point3f vertices[],
			boolean bJoinExtremities, Col3f col,
			float epsilon, Appearance lapp, boolean bSetPickable) {
		Shape3D shp = null;
		if (vertices.length <= 1) {
			return shp;
		}
		LineArray lArray = getPolyline(vertices, bJoinExtremities, col, epsilon);
		shp = new Shape3D(lArray, lapp);
		shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		shp.setPickable(bSetPickable);

		return shp;
	}

	/**
	 * returns a straight 3D segment
	 *
	 * @param x1 x coordinate of the first extremity of the segment
	 * @param y1 y coordinate of the first extremity of the segment
	 * @param z1 z coordinate of the first extremity of the segment
	 * @param x2 x coordinate of the second extremity of the segment
	 * @param y2 y coordinate of the second extremity of the segment
	 * @param z2 z coordinate of the second extremity of the segment
	 * @param col the color of the segment
	 * @param epsilon the distance removed at each end of the segment, unless the segment is shorter than twice this value
	 * @param lapp the appearance of the segment
	 * @param bSetPickable true if the segment shape is pickable
	 * @return a 3D segment
	 */
	public static Shape3D getSegmentShape(double x1, double y1, double z1,
			double x2, double y2, double z2, Col3f col,
			float epsilon, Appearance lapp, boolean bSetPickable) {
		Shape3D shp = null;
		LineArray lArray = getSegment(x1, y1, z1, x2, y2, z2, col, epsilon);
		shp = new Shape3D(lArray, lapp);
		shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		shp.setPickable(bSetPickable);

		return shp;
	}

	/**
	 * returns a set of successive 3D segments
	 *
	 * @param vertices the vertices of the polyline
	 * @param bJoinExtremities true if the polyline is a closed polygon
	 * @param col the color of the 3D segments of the polyline
	 * @param epsilon the distance removed at each end of a 3D segment, unless the segment is shorter than twice this value
	 * @return a set of successive 3D segments (a polyline)
	 */
	public static LineArray getPolyline(Points.Point3f vertices[],
			boolean bJoinExtremities, Col3f col, float epsilon) {
		// A null or empty array yields null. A single vertex also yields null through the list
		// overload.
		if ((vertices == null) || (vertices.length == 0)) {
			return null;
		}
		return getPolyline(Arrays.asList(vertices), 0, 0, 0, bJoinExtremities, col, epsilon);
	}

	/**
	 * returns a set of successive 3D segments
	 *
	 * @param vertices the vertices of the polyline
	 * @param bJoinExtremities true if the polyline is a closed polygon
	 * @param col the color of the 3D segments of the polyline
	 * @param epsilon the distance removed at each end of a 3D segment, unless the segment is shorter than twice this value
	 * @return a set of successive 3D segments (a polyline)
	 */
	private static LineArray getPolyline(List<?> vertices,
			boolean bJoinExtremities, Col3f col, float epsilon) {
		return getPolyline(vertices, 0, 0, 0, bJoinExtremities, col, epsilon);
	}

	/**
	 * returns a set of successive 3D segments
	 *
	 * @param vertices the vertices of the polyline
	 * @param offsetX the offset to add to every point along X axis
	 * @param offsetY the offset to add to every point along Y axis
	 * @param offsetZ the offset to add to every point along Z axis
	 * @param bJoinExtremities true if the polyline is a closed polygon
	 * @param col the color of the 3D segments of the polyline
	 * @param epsilon the distance removed at each end of a 3D segment, unless the segment is shorter than twice this value
	 * @return a set of successive 3D segments (a polyline)
	 */
	private static LineArray getPolyline(List<?> vertices,
			double offsetX, double offsetY, double offsetZ, boolean bJoinExtremities, Col3f col,
			float epsilon) {
		if (vertices.size() <= 1) {
			return null;
		}
		// Returns null when no point parser is found for the kind of elements in the list.
		BiPredicate<Object, double[]> visitor = RvUtil.getPointParser(vertices);
		if (visitor == null) {
			return null;
		}

		// deux vertex par segment.
		int vertexFormat = LineArray.COORDINATES;
		int nbLines = 0;
		// A closed polygon has one segment per vertex, the last one wrapping back to vertex 0
		// through the modulo below. With 4 vertices, closed gives 4 segments (8 LineArray
		// vertices) and open gives 3 (6 vertices).
		if (bJoinExtremities) {
			nbLines = vertices.size();
		} else {
			nbLines = vertices.size() - 1;
		}
		Points.Point3f[] points = new Points.Point3f[2 * nbLines];
		Col3f[] colors = col != null ? new Col3f[2 * nbLines]: null;
		for (int i = 0; i < nbLines; i++) {
			Points.Point3d P1 = RvUtil.getCoordinates(vertices.get(i), visitor);
			Points.Point3d P2 = RvUtil.getCoordinates(vertices.get((i+1) % vertices.size()), visitor);
		
			double x1 = P1.x;
			double y1 = P1.y;
			double z1 = P1.z;
			double x2 = P2.x;
			double y2 = P2.y;
			double z2 = P2.z;

			float delta = 0;
			float segmentUnitX = (float) (x2 - x1);
			float segmentUnitY = (float) (y2 - y1);
			float segmentUnitZ = (float) (z2 - z1);
			float segmentLength = (float) Math.sqrt(segmentUnitX * segmentUnitX + segmentUnitY * segmentUnitY
				+ segmentUnitZ * segmentUnitZ);
			// Segments no longer than 2*epsilon are kept whole, so the trimmed ends can never
			// cross. This also avoids dividing by a zero length. The direction then stays
			// unnormalised, but it is multiplied by delta = 0.
			if (segmentLength <= 2 * epsilon) {
				delta = 0;
			} else {
				segmentUnitX /= segmentLength;
				segmentUnitY /= segmentLength;
				segmentUnitZ /= segmentLength;
				delta = epsilon;
			}

			// The offsets are applied before trimming, and each segment gets its own pair of
			// vertices, so shared polyline vertices are duplicated.
			points[2 * i] = new Points.Point3f((float) (x1 + offsetX) + delta * segmentUnitX, (float) (y1 + offsetY) + delta * segmentUnitY,
				(float) (z1 + offsetZ) + delta * segmentUnitZ);
			points[2 * i + 1] = new Points.Point3f((float) (x2 + offsetX) - delta * segmentUnitX, (float) (y2 + offsetY) - delta * segmentUnitY,
				(float) (z2 + offsetZ) - delta * segmentUnitZ);
			if (colors != null) colors[2 * i] = new Col3f(col);
			if (colors != null) colors[2 * i + 1] = new Col3f(col);
		}
		if (colors != null) {
			// COLOR_3 is added to the format only when colours exist. The format has to match the
			// setColors call below.
			vertexFormat = LineArray.COORDINATES | LineArray.COLOR_3;
		}

		LineArray lArray = new LineArray(nbLines * 2, vertexFormat);
		lArray.setCapability(LineArray.ALLOW_COORDINATE_READ);
		lArray.setCapability(LineArray.ALLOW_COORDINATE_WRITE);
		lArray.setCapability(LineArray.ALLOW_COLOR_READ);
		lArray.setCapability(LineArray.ALLOW_COLOR_WRITE);
		lArray.setCapability(LineArray.ALLOW_COUNT_READ);
		lArray.setCapability(LineArray.ALLOW_COUNT_WRITE);
		lArray.setCapability(LineArray.ALLOW_REF_DATA_READ);
		lArray.setCapability(LineArray.ALLOW_REF_DATA_WRITE);
		lArray.setCapability(LineArray.ALLOW_TEXCOORD_READ);
		lArray.setCapability(LineArray.ALLOW_TEXCOORD_WRITE);
		lArray.setCapability(LineArray.ALLOW_INTERSECT);
		lArray.setCapability(LineArray.ALLOW_FORMAT_READ);

		lArray.setCoordinates(0, points);
		if (colors != null) lArray.setColors(0, colors);

		return lArray;
	}

	/**
	 * returns a set of successive 3D segments.
	 *
	 * @param vertices the vertices of the polyline
	 * @param bJoinExtremities true if the polyline is a closed polygon
	 * @param col the color of the 3D segments of the polyline
	 * @return a set of successive 3D segments (a polyline)
	 */
	public static LineArray getPolyline(List<?> vertices,
			boolean bJoinExtremities, Col3f col) {
		// An epsilon of 0 keeps every segment at its full length.
		return getPolyline(vertices, 0, 0, 0, bJoinExtremities, col, 0f);
	}
	/**
	 * returns a straight 3D segment
	 *
	 * @param x1 the x coordinate of the first extremity of the 3D segment along the x axis
	 * @param y1 the y coordinate of the first extremity of the 3D segment along the y axis
	 * @param z1 the z coordinate of the first extremity of the 3D segment along the z axis
	 * @param x2 the x coordinate of the second extremity of the 3D segment
	 * along the x axis
	 * @param y2 the y coordinate of the second extremity of the 3D segment
	 * along the y axis
	 * @param z2 the z coordinate of the second extremity of the 3D segment
	 * along the z axis
	 * @param col the color of the segment
	 * @param epsilon the distance removed at each end of the segment, unless the segment is shorter than twice this value
	 * @return a straight 3D segment
	 */
	public static LineArray getSegment(double x1, double y1, double z1,
			double x2, double y2, double z2, Col3f col, float epsilon) {
		double offsetX = 0, offsetY = 0, offsetZ = 0;
		// An epsilon of 0 skips the length computation and leaves the segment untrimmed.
		if (epsilon != 0) {
			double segX = x2 - x1;
			double segY = y2 - y1;
			double segZ = z2 - z1;
			double segmentLength = Math.sqrt(segX * segX + segY * segY + segZ * segZ);

			// Same trimming rule as getPolyline, computed in double. For example, from (0,0,0) to
			// (3,4,0) with epsilon 1: the length is 5, the offset is (0.6,0.8,0), and the ends
			// become (0.6,0.8,0) and (2.4,3.2,0).
			if (segmentLength > 2 * epsilon) {
				offsetX = epsilon * segX / segmentLength;
				offsetY = epsilon * segY / segmentLength;
				offsetZ = epsilon * segZ / segmentLength;
			}
		}
		Points.Point3f[] points = new Points.Point3f[2];
		points[0] = new Points.Point3f((float) (x1 + offsetX), (float) (y1 + offsetY), (float) (z1 + offsetZ));
		points[1] = new Points.Point3f((float) (x2 - offsetX), (float) (y2 - offsetY), (float) (z2 - offsetZ));
		Col3f[] colors = null;
		if (col != null) {
			colors = new Col3f[2];
			colors[0] = new Col3f(col);
			colors[1] = new Col3f(col);
		}
		int vertexFormat = LineArray.COORDINATES;
		if (colors != null) {
			vertexFormat = LineArray.COORDINATES | LineArray.COLOR_3;
		}
		LineArray lArray = new LineArray(2, vertexFormat);
		lArray.setCapability(LineArray.ALLOW_COORDINATE_READ);
		lArray.setCapability(LineArray.ALLOW_COORDINATE_WRITE);
		lArray.setCapability(LineArray.ALLOW_REF_DATA_READ);
		lArray.setCapability(LineArray.ALLOW_REF_DATA_WRITE);
		lArray.setCapability(LineArray.ALLOW_INTERSECT);
		lArray.setCapability(LineArray.ALLOW_FORMAT_READ);
		lArray.setCoordinates(0, points);
		if (colors != null) {
			lArray.setColors(0, colors);
		}
		return lArray;
	}

	/**
	 * returns a straight 3D segment
	 *
	 * @param P1 the first extremity of the 3D segment
	 * @param P2 the second extremity of the 3D segment
	 * @param col the color of the segment
	 * @return a straight 3D segment
	 */
	public static LineArray getSegment(Points.Point3d P1, Points.Point3d P2, Col3f col) {
		// Either end missing yields null. This overload never trims the segment.
		if ((P1 == null) || (P2 == null)) {
			return null;
		}
		return getSegment(P1.x, P1.y, P1.z, P2.x, P2.y, P2.z, col, 0f);
	}

	/**
	 * return the shape of a disc
	 *
	 * @param cartesian gives the coordinate system where the disc should be
	 * created. the origin is used as the center of the discs and it axisZ is
	 * used as its normal
	 * @param radius the radius of the disk
	 * @param granularity360 the number of extremity points used to define the shape
	 * @param lapp the appearance of the shape
	 * @param bSetPickable true if the returned shape is pickable
	 * @return returns a Shape representing a circle with properties defined
	 * in cartesian coordinates
	 */
	@NotNull
	public static Shape3D getCircleSurfaceShape(RvCartesianSystem cartesian, float radius, int granularity360, Appearance lapp, boolean bSetPickable) {

		Points.Point3f[] points = getCircle(cartesian, radius, granularity360);
		return getPolygonSurfaceShape(points, lapp, bSetPickable);
	}

	/**
	 * return the shape of a disc
	 *
	 * @param center the center of the discs
	 * @param normal the normal of the disc
	 * @param radius the radius of the disk
	 * @param granularity360 the number of extremity points used to define the shape
	 * @param lapp the appearance of the shape
	 * @param bSetPickable true if the returned shape is pickable
	 * @return returns a Shape representing a circle
	 */
	@NotNull
	public static Shape3D getCircleSurfaceShape(Points.Point3f center, Vectors.Vector3f normal,
			float radius, int granularity360, Appearance lapp, boolean bSetPickable) {

		Points.Point3f[] points = getCircle(center, normal, radius, granularity360);
		return getPolygonSurfaceShape(points, lapp, bSetPickable);
	}

	private static Shape3D getPolygonSurfaceShape(Points.Point3f[] points, Points.Point2f[] textureCoords, Appearance lapp, boolean bSetPickable) {
		GeometryArray ga = RvGeometryManager.getTriangulatedPolygon(points, textureCoords);
		Shape3D shp = new Shape3D();
		shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		shp.setPickable(bSetPickable);
		shp.setAppearance(lapp);
		shp.setGeometry(ga);
		return shp;
	}

	/**
	 * returns  a Shape representing a polygon
	 * @param points the vertices of the polygon
	 * @param textureCoords the texture coordinates corresponding to each of the vertex
	 * @param lapp the appearance of the shape
	 * @param bSetPickable true if the returned shape is pickable
	 * @return a Shape representing the polygon
	 */
	public static Shape3D getPolygonSurfaceShape(List<Points.Point3f> points, List<Points.Point2f> textureCoords, Appearance lapp, boolean bSetPickable) {
		Points.Point3f[] pts = new Points.Point3f[points.size()];
		for (int i = 0; i < points.size(); i++) {
			// Each point is copied into a new array before triangulation.
			pts[i] = new Points.Point3f(points.get(i));
		}
		// The texture array is sized by the point count. Fewer texture coordinates leave trailing
		// nulls, and more than there are points throws.
		Points.Point2f[] texCoords = new Points.Point2f[points.size()];
		for (int i = 0; i < textureCoords.size(); i++) {
			texCoords[i] = new Points.Point2f(textureCoords.get(i));
		}
		return getPolygonSurfaceShape(pts, texCoords, lapp, bSetPickable);
	}

	/**
	 * returns  a Shape representing a polygon
	 * @param points the vertices of the polygon
	 * @param lapp the appearance of the shape
	 * @param bSetPickable true if the returned shape is pickable
	 * @return a Shape representing the polygon
	 */
	@NotNull
	public static Shape3D getPolygonSurfaceShape(Points.Point3f[] points, Appearance lapp, boolean bSetPickable) {
		GeometryArray ga = RvGeometryManager.getTriangulatedPolygon(points);
		Shape3D shp = new Shape3D();
		shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		shp.setPickable(bSetPickable);
		shp.setAppearance(lapp);
		shp.setGeometry(ga);
		return shp;
	}

	// direction and normal are assumed to be perpendicular
	public static Points.Point3f[] getArcCircle(Points.Point3f center, boolean bJoinCenter,
			Vectors.Vector3f direction, Vectors.Vector3f normal, float halfAngle, float length,
			int granularity360) {
		Vectors.Vector3f d = new Vectors.Vector3f(direction);
		// A zero direction or a zero normal cannot be normalised, so null is returned.
		if (d.length() == 0) {
			return null;
		} else {
			d.normalize();
		}

		Vectors.Vector3f n = new Vectors.Vector3f(normal);
		if (n.length() == 0) {
			return null;
		} else {
			n.normalize();
		}
		// dOrtho completes the in-plane basis together with d. The points are center +
		// length*(cos·d + sin·dOrtho).
		Vectors.Vector3f dOrtho = RvUtilGeom.produitVectoriel(n, d);
		dOrtho.normalize();

		// The number of points is proportional to the angular span relative to a full turn. With
		// halfAngle π/2 and granularity360 36, nbPtsArc is 18 and deltaAngle is π/18 (10°). Angles
		// then run from -90° to 80°.
		float ratio = halfAngle / (float) Math.PI;
		int nbPtsArc = (int) Math.ceil((granularity360 * ratio));
		float deltaAngle = 2 * halfAngle / nbPtsArc;

		int nbPts = nbPtsArc;
		if (bJoinCenter) {
			nbPts++;
		}
		if (nbPts < 0) {
			nbPts = -nbPts;
		}
		Points.Point3f points[] = new Points.Point3f[nbPts];

		float currAngle = -halfAngle;
		for (int i = 0; i < nbPtsArc; i++) {
			Points.Point3f aPoint = new Points.Point3f();
			float sinAngle = (float) Math.sin(currAngle);
			float cosAngle = (float) Math.cos(currAngle);
			aPoint.x = center.x + length * (cosAngle * d.x + sinAngle * dOrtho.x);
			aPoint.y = center.y + length * (cosAngle * d.y + sinAngle * dOrtho.y);
			aPoint.z = center.z + length * (cosAngle * d.z + sinAngle * dOrtho.z);
			points[i] = aPoint;

			currAngle += deltaAngle;
		}
		// The centre is appended after the arc points, as the last entry.
		if (bJoinCenter) {
			Points.Point3f aPoint = new Points.Point3f(center);

			points[nbPts - 1] = aPoint;
		}
		return points;
	}

	public static Points.Point3f[] getCircle(Points.Point3f center, Vectors.Vector3f normal,
			float radius, int granularity360) {

		Vectors.Vector3f n = new Vectors.Vector3f(normal);
		// A zero normal cannot define the disc plane, so null is returned.
		if (n.length() == 0) {
			return null;
		} else {
			n.normalize();
		}

		RvCartesianSystem cartesian = new RvCartesianSystem();
		cartesian.setOrigin(center);
		cartesian.setVerticalAxis(n, false);

		return getCircle(cartesian, radius, granularity360);
	}

	public static Points.Point3f[] getCircle(RvCartesianSystem cartesian, double radius, int granularity360) {

		int nbPtsArc = granularity360;
		// A granularity360 of 0 gives an empty array. A negative value throws on the array
		// allocation.
		float deltaAngle = 2 * (float) Math.PI / nbPtsArc;

		int nbPts = nbPtsArc;

		Points.Point3f points[] = new Points.Point3f[nbPts];

		// The first point lies on the local +Y axis, and the following points proceed by
		// increasing angle. With granularity360 4, the local points are (0,r), (-r,0), (0,-r) and
		// (r,0), with z=0 in the cartesian frame.
		float currAngle = (float) Math.PI / 2;
		for (int i = 0; i < nbPtsArc; i++) {
			Points.Point3f aPoint = new Points.Point3f();
			float sinAngle = (float) Math.sin(currAngle);
			float cosAngle = (float) Math.cos(currAngle);

			aPoint.x = (float) cartesian.getGlobalX(radius * cosAngle, radius * sinAngle, 0);
			aPoint.y = (float) cartesian.getGlobalY(radius * cosAngle, radius * sinAngle, 0);
			aPoint.z = (float) cartesian.getGlobalZ(radius * cosAngle, radius * sinAngle, 0);

			points[i] = aPoint;

			currAngle += deltaAngle;
		}
		return points;
	}

	public static TransformGroup createSegment3D(Points.Point3f P1, Points.Point3f P2, float epsilon, float radius, int nbSubdivSection, Appearance lapp, boolean bSetPickable) {
		// on crérra un cylindre autour de l'axe Y , centré sur 0,0,0
		Vectors.Vector3f axisYinCylinderRef = new Vectors.Vector3f(0, 1, 0);
		Vectors.Vector3f axisYinCylinderRefTransf = new Vectors.Vector3f(P2.x - P1.x, P2.y - P1.y, P2.z - P1.z);
		axisYinCylinderRefTransf.normalize();

		Points.Point3f P1star = new Points.Point3f();
		P1star.set(P1.x + epsilon * axisYinCylinderRefTransf.x, P1.y + epsilon * axisYinCylinderRefTransf.y,
			P1.z + epsilon * axisYinCylinderRefTransf.z);
		Points.Point3f P2star = new Points.Point3f();
		P2star.set(P2.x - epsilon * axisYinCylinderRefTransf.x, P2.y - epsilon * axisYinCylinderRefTransf.y,
			P2.z - epsilon * axisYinCylinderRefTransf.z);

		// epsilon is removed at both ends before measuring, so height = |P2-P1| - 2*epsilon.
		float height = RvUtilGeom.distance(P1star, P2star);

		Cylinder anEdge = new Cylinder(radius, height, Cylinder.GENERATE_NORMALS | Cylinder.ENABLE_APPEARANCE_MODIFY, nbSubdivSection, 1, lapp);
		anEdge.setCapability(76);
		anEdge.setAppearance(lapp);

		anEdge.setPickable(bSetPickable);

		Matrices.Mat4f mtx = new Matrices.Mat4f();

		Vectors.Vector3f rotAxis = RvUtilGeom.produitVectoriel(axisYinCylinderRef, axisYinCylinderRefTransf);
		// When the segment direction is parallel to Y, the cross product is zero and there is no
		// rotation axis, so the identity is used. This also covers the -Y direction, because the
		// cylinder is symmetric about its centre.
		if (rotAxis.length() == 0) {
			mtx.m00 = 1;
			mtx.m10 = 0;
			mtx.m20 = 0;
			mtx.m01 = 0;
			mtx.m11 = 1;
			mtx.m21 = 0;
			mtx.m02 = 0;
			mtx.m12 = 0;
			mtx.m22 = 1;
		} else {
			rotAxis.normalize();
			Vectors.Vector3f axisZ = RvUtilGeom.produitVectoriel(rotAxis, axisYinCylinderRefTransf);
			axisZ.normalize();
			// The three columns form an orthonormal frame. X is rotAxis, Y is the segment
			// direction (the cylinder's axis) and Z is rotAxis x direction, so the local Y of the
			// cylinder lands on P1P2.
			mtx.m00 = rotAxis.x;
			mtx.m10 = rotAxis.y;
			mtx.m20 = rotAxis.z;
			mtx.m01 = axisYinCylinderRefTransf.x;
			mtx.m11 = axisYinCylinderRefTransf.y;
			mtx.m21 = axisYinCylinderRefTransf.z;
			mtx.m02 = axisZ.x;
			mtx.m12 = axisZ.y;
			mtx.m22 = axisZ.z;
		}
		// The cylinder is centred on its local origin, so the frame is moved to the midpoint of
		// the trimmed segment. For example, with P1=(0,0,0), P2=(0,10,0) and epsilon 1, P1star.y
		// is 1, the height is 8 and the centre is at y = 1 + 4 = 5.
		mtx.m03 = P1star.x + 0.5f * height * axisYinCylinderRefTransf.x;
		mtx.m13 = P1star.y + 0.5f * height * axisYinCylinderRefTransf.y;
		mtx.m23 = P1star.z + 0.5f * height * axisYinCylinderRefTransf.z;
		mtx.m33 = 1;

		Transform3D transform = new Transform3D();
		transform.set(mtx);
		TransformGroup TG = new TransformGroup(transform);
		TG.addChild(anEdge);

		return TG;
	}

	public static TransformGroup createPointLikeShapeTG(Points.Point3f CinDataSyst, Points.Point2d anchor,
			Vectors.Vector3d offsetAxisU, Vectors.Vector3d offsetAxisV, double offsetScaleFactor, double halfSizeU, double halfSizeV,
			Points.Point3d eyeInDataSyst, IRvProject centerAndEyeRefProject, RvLocator attachedLocator,
			Appearance app1, boolean bPickable) {
		// Both the centre and the eye are required to orient the quad.
		if ((CinDataSyst == null) || (eyeInDataSyst == null)) {
			return null;
		}

		QuadArray square = new QuadArray(4, QuadArray.COORDINATES | QuadArray.TEXTURE_COORDINATE_2);
		// genere les points

		square.setCoordinate(0, new Points.Point3d(-halfSizeU, -halfSizeV, 0));
		square.setCoordinate(1, new Points.Point3d(halfSizeU, -halfSizeV, 0));
		square.setCoordinate(2, new Points.Point3d(halfSizeU, halfSizeV, 0));
		square.setCoordinate(3, new Points.Point3d(-halfSizeU, halfSizeV, 0));

		square.setTextureCoordinate(0, 0, new TexCoord2f(0, 0));
		square.setTextureCoordinate(0, 1, new TexCoord2f(1, 0));
		square.setTextureCoordinate(0, 2, new TexCoord2f(1, 1));
		square.setTextureCoordinate(0, 3, new TexCoord2f(0, 1));

		Points.Point3d eyeToConsider = eyeInDataSyst;
		Vectors.Vector3d vToConsider = RvUtilGeom.axisY();
		if (attachedLocator != null) {
			eyeToConsider = RvProjectManager.getPoint(attachedLocator.position(), attachedLocator.getRelatedProject(), centerAndEyeRefProject);
			vToConsider = RvProjectManager.getVector(attachedLocator.axisY(), attachedLocator.getRelatedProject(), centerAndEyeRefProject);
		}

		Vectors.Vector3d dir = RvUtilGeom.vecteur(eyeToConsider, CinDataSyst);
		if (dir.length() == 0) {
			return null;
		}

		dir.normalize();
		Vectors.Vector3d u = RvUtilGeom.produitVectoriel(dir, vToConsider);
		u.normalize();
		vToConsider = RvUtilGeom.produitVectoriel(u, dir);
		vToConsider.normalize();
		RvCartesianSystem cartesian = new RvCartesianSystem();
		cartesian.setOrigin(CinDataSyst);
		cartesian.setAxis(u, vToConsider, false, false);
		Matrices.Mat4d mtx = getPointLikeShapeMatrix(CinDataSyst, anchor,
			offsetAxisU, offsetAxisV, offsetScaleFactor, halfSizeU, halfSizeV,
			eyeInDataSyst, centerAndEyeRefProject, attachedLocator);

		Transform3D transf = new Transform3D(mtx);
		// La position en coord locales dans squareTG du point qui va servir de centre de rotation
		Points.Point3f rotationPoint = new Points.Point3f();
		if (anchor != null) {
			double anchorPercentx = anchor.x - 0.5;
			double anchorPercenty = anchor.y - 0.5;

			// The U offset is negated and the V offset is not. Anchor (0.5,0.5) gives the centre
			// (0,0). Anchor (0,0) gives anchorPercent -0.5, so the rotation point is (halfSizeU,
			// -halfSizeV).
			double deltaU = -anchorPercentx * 2 * halfSizeU;
			double deltaV = anchorPercenty * 2 * halfSizeV;

			rotationPoint.set((float) deltaU, (float) deltaV, 0);
		}

		TransformGroup squareTG = new TransformGroup(transf);
		squareTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

		Shape3D shp = null;
		if (attachedLocator != null) {
			shp = new Shape3D();
		} else {
			// With no locator the quad turns to face the viewer around rotationPoint, so the
			// matrix only carries scale and translation. With a locator, the orientation comes
			// from the matrix frame.
			shp = new OrientedShape3D();
			((OrientedShape3D) shp).setAlignmentMode(OrientedShape3D.ROTATE_ABOUT_POINT);
			((OrientedShape3D) shp).setRotationPoint(rotationPoint);
		}
		shp.addGeometry(square);

		// A default Appearance is used when none is given.
		shp.setAppearance(app1 != null ? app1 : new Appearance());
		shp.setPickable(bPickable);
		shp.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);

		squareTG.addChild(shp);
		return squareTG;
	}

	public static Matrices.Mat4d getPointLikeShapeMatrix(Points.Point3f CinDataSyst,
			Points.Point2d anchor, Vectors.Vector3d offsetAxisU, Vectors.Vector3d offsetAxisV,
			double offsetScaleFactor, double halfSizeU, double halfSizeV,
			Points.Point3d eyeInDataSyst, IRvProject centerAndEyeRefProject,
			RvLocator attachedLocator) {
		if ((CinDataSyst == null) || (eyeInDataSyst == null)) {
			return null;
		}

		Points.Point3d eyeToConsider = eyeInDataSyst;
		Vectors.Vector3d vToConsider = RvUtilGeom.axisY();
		// With a locator, its position and Y axis are expressed in centerAndEyeRefProject and
		// replace the eye and the up vector. eyeInDataSyst must still be non-null, because it is
		// checked first.
		if (attachedLocator != null) {
			eyeToConsider = RvProjectManager.getPoint(attachedLocator.position(), attachedLocator.getRelatedProject(), centerAndEyeRefProject);
			vToConsider = RvProjectManager.getVector(attachedLocator.axisY(), attachedLocator.getRelatedProject(), centerAndEyeRefProject);
		}

		Vectors.Vector3d dir = RvUtilGeom.vecteur(eyeToConsider, CinDataSyst);
		// When the eye coincides with the point, there is no viewing direction and no frame can be
		// built, so null is returned.
		if (dir.length() == 0) {
			return null;
		}

		dir.normalize();
		// u = dir x up and v = u x dir give an orthonormal basis perpendicular to the viewing
		// direction. In that basis, v is the component of the up vector that is orthogonal to dir.
		Vectors.Vector3d u = RvUtilGeom.produitVectoriel(dir, vToConsider);
		u.normalize();
		vToConsider = RvUtilGeom.produitVectoriel(u, dir);
		vToConsider.normalize();
		RvCartesianSystem cartesian = new RvCartesianSystem();
		cartesian.setOrigin(CinDataSyst);

		cartesian.setAxis(u, vToConsider, false, false);
		// La position en coord locales dans squareTG du point qui va servir de centre de rotation
		Points.Point3f rotationPoint = new Points.Point3f();
		Points.Point3d anchorPos = new Points.Point3d(CinDataSyst);
		if (anchor != null) {
			double anchorPercentx = anchor.x - 0.5;
			double anchorPercenty = anchor.y - 0.5;

			double deltaU = -anchorPercentx * 2 * halfSizeU;
			double deltaV = anchorPercenty * 2 * halfSizeV;

			rotationPoint.set((float) deltaU, (float) deltaV, 0);
			// The anchor shift is scaled by offsetScaleFactor along the given offset axes, or
			// along the view-facing u and v when those are null.
			Vectors.Vector3d axisU = offsetAxisU != null ? offsetAxisU : u;
			Vectors.Vector3d axisV = offsetAxisV != null ? offsetAxisV : vToConsider;
			anchorPos = RvUtilGeom.additionne(anchorPos, axisU, offsetScaleFactor * deltaU);
			anchorPos = RvUtilGeom.additionne(anchorPos, axisV, offsetScaleFactor * deltaV);
			cartesian.setOrigin(anchorPos);
		}

		Matrices.Mat4d mtx = null;
		// With a locator, the whole local frame, with its orientation and its origin at the anchor
		// position, becomes the matrix, scaled by offsetScaleFactor.
		if (attachedLocator != null) {
			mtx = cartesian.getTransformInnerToParent();
			mtx.setScale((float) offsetScaleFactor);
			Points.Point3d translation = new Points.Point3d();
			mtx.transform(translation);
		} else {
			// Without a locator, the matrix holds only a uniform scale and a translation to the
			// anchor position.
			mtx = RvMatrixTransformation.getIdentity4d();

			mtx.setScale(offsetScaleFactor);

			mtx.setTranslation(new Vectors.Vector3d(anchorPos));
		}
		
		return mtx;
	}

	public static LineArray getSegment(double x1, double y1, double z1, double x2, double y2, double z2, Col3f col) {
		// The points are stored in double precision and the segment is never trimmed.
		Points.Point3d[] points = new Points.Point3d[2];
		points[0] = new Points.Point3d(x1, y1, z1);
		points[1] = new Points.Point3d(x2, y2, z2);
		Col3f[] colors = null;
		if (col != null) {
			colors = new Col3f[2];
			colors[0] = new Col3f(col);
			colors[1] = new Col3f(col);
		}
		int vertexFormat = LineArray.COORDINATES;
		if (colors != null) {
			vertexFormat = LineArray.COORDINATES | LineArray.COLOR_3;
		}
		LineArray lArray = new LineArray(2, vertexFormat);
		lArray.setCapability(LineArray.ALLOW_COORDINATE_READ);
		lArray.setCapability(LineArray.ALLOW_COORDINATE_WRITE);
		lArray.setCapability(LineArray.ALLOW_COLOR_READ);
		lArray.setCapability(LineArray.ALLOW_COLOR_WRITE);
		lArray.setCapability(LineArray.ALLOW_COUNT_READ);
		lArray.setCapability(LineArray.ALLOW_COUNT_WRITE);
		lArray.setCapability(LineArray.ALLOW_REF_DATA_READ);
		lArray.setCapability(LineArray.ALLOW_REF_DATA_WRITE);
		lArray.setCapability(LineArray.ALLOW_TEXCOORD_READ);
		lArray.setCapability(LineArray.ALLOW_TEXCOORD_WRITE);
		lArray.setCapability(LineArray.ALLOW_INTERSECT);
		lArray.setCapability(LineArray.ALLOW_FORMAT_READ);


		lArray.setCoordinates(0, points);
		if (colors != null) {
			lArray.setColors(0, colors);
		}
		return lArray;
	}


}
