package util.graphics;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TriangleArray;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point2d;
import org.jogamp.vecmath.Point2f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.TexCoord2f;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;

import tuples.Points.Point2i;
import util.gen.RvArrayPoint3f;
import util.geom.RvCartesianSystem;
import util.logging.Rvlog;
import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.model.primitives.RvPrimIndexedMesh;

/**
 * Builds the Java3D geometries of the items: cylinders, cones, spheres, extruded polygons, swept
 * sections along a curve ("snakes"), triangulated polygons with holes and wire boxes, and shares
 * the template geometries named "TYPE_N" (SPHERE_32, CYLINDER_BODY_64...).
 */
public class RvGeometryManager
{
	private static final Map<String, Geometry> s_templates = new HashMap<>();

	// ------------------------------------------------------------------ shapes

	/**
	 * Replaces the geometries of the shape by a geometry, a list of geometries or of
	 * {@link RvGeometryInstance}s.
	 */
	public static void assignGeometryToShape(Shape3D shape, Object geometry)
	{
		if (shape == null)
			return;
		try
		{
			if (!shape.isLive())
			{
				shape.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
				shape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
			}
			shape.removeAllGeometries();
			for (Geometry g : toGeometries(geometry))
				shape.addGeometry(g);
		}
		catch (RuntimeException e)
		{
			Rvlog.logger.error("Cannot assign geometry: " + e.getMessage());
		}
	}

	private static List<Geometry> toGeometries(Object geometry)
	{
		final List<Geometry> list = new ArrayList<>();
		if (geometry instanceof Geometry)
			list.add((Geometry) geometry);
		else if (geometry instanceof RvGeometryInstance && ((RvGeometryInstance) geometry).getGeometry() != null)
			list.add(((RvGeometryInstance) geometry).getGeometry());
		else if (geometry instanceof List)
			for (Object o : (List<?>) geometry)
				list.addAll(toGeometries(o));
		return list;
	}

	public static Shape3D createShape(Object geometry, Appearance appearance)
	{
		final Shape3D shape = new Shape3D();
		assignGeometryToShape(shape, geometry);
		if (appearance != null)
			shape.setAppearance(appearance);
		return shape;
	}

	/**
	 * The list with the geometries of the second argument added.
	 */
	public static List<Geometry> appendGeometryList(List<Geometry> list, Object geometry)
	{
		final List<Geometry> res = list == null ? new ArrayList<>() : list;
		res.addAll(toGeometries(geometry));
		return res;
	}

	/**
	 * The shared template geometry of this name, "TYPE_N": SPHERE_N (radius 1), CYLINDER_N and
	 * CYLINDER_BODY_N (diameter 1, height 1, along Y, with or without caps), CONE_N; N sides.
	 */
	public static synchronized Object getGeometryInstance(String name)
	{
		if (name == null)
			return null;
		return s_templates.computeIfAbsent(name, n -> {
			final int i = n.lastIndexOf('_');
			int nb = 32;
			String type = n;
			if (i > 0)
			{
				try
				{
					nb = Integer.parseInt(n.substring(i + 1));
					type = n.substring(0, i);
				}
				catch (NumberFormatException e)
				{ /* no count */ }
			}
			switch (type)
			{
				case "SPHERE": return createSphereGeometry(1f, nb);
				case "CYLINDER": return (Geometry) createCylinderGeometry(1f, 1f, nb, new boolean[] { true, true });
				case "CYLINDER_BODY": return (Geometry) createCylinderGeometry(1f, 1f, nb, new boolean[] { false, false });
				case "CONE": return (Geometry) getConeGeometry(1f, 0f, 1f, 0f, 0f, 0f, 0f, 0f, 0f, nb, new boolean[] { true, false });
				default:
					Rvlog.logger.error("Unknown geometry template: " + n);
					return null;
			}
		});
	}

	// ------------------------------------------------------------------ triangles

	/**
	 * Triangles with normals (and texture coordinates when given) from a flat list of corners.
	 */
	static GeometryArray triangles(List<Point3f> corners, List<TexCoord2f> texCoords)
	{
		final int n = corners.size() - corners.size() % 3;
		if (n == 0)
			return null;
		final GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
		gi.setCoordinates(corners.subList(0, n).toArray(new Point3f[0]));
		if (texCoords != null && texCoords.size() >= n)
		{
			gi.setTextureCoordinateParams(1, 2);
			gi.setTextureCoordinates(0, texCoords.subList(0, n).toArray(new TexCoord2f[0]));
		}
		new NormalGenerator(Math.toRadians(44)).generateNormals(gi);
		return gi.getGeometryArray();
	}

	/**
	 * The unit sphere of this radius, nb meridians and nb/2 parallels.
	 */
	static Geometry createSphereGeometry(float radius, int nb)
	{
		final int nbLat = Math.max(2, nb / 2), nbLon = Math.max(3, nb);
		final List<Point3f> tri = new ArrayList<>();
		for (int i = 0; i < nbLat; i++)
		{
			final double t0 = Math.PI * i / nbLat, t1 = Math.PI * (i + 1) / nbLat;
			for (int j = 0; j < nbLon; j++)
			{
				final double p0 = 2 * Math.PI * j / nbLon, p1 = 2 * Math.PI * (j + 1) / nbLon;
				final Point3f a = sph(radius, t0, p0), b = sph(radius, t1, p0), c = sph(radius, t1, p1), d = sph(radius, t0, p1);
				quad(tri, a, d, c, b);
			}
		}
		final TriangleArray ta = new TriangleArray(tri.size(), GeometryArray.COORDINATES | GeometryArray.NORMALS);
		for (int k = 0; k < tri.size(); k++)
		{
			ta.setCoordinate(k, tri.get(k));
			final Vector3f n = new Vector3f(tri.get(k));
			if (n.lengthSquared() > 0)
				n.normalize();
			ta.setNormal(k, n);
		}
		return ta;
	}

	private static Point3f sph(float r, double theta, double phi)
	{ return new Point3f((float) (r * Math.sin(theta) * Math.cos(phi)), (float) (r * Math.cos(theta)), (float) (r * Math.sin(theta) * Math.sin(phi))); }

	/**
	 * Two triangles of the quad a b c d (in that turning order).
	 */
	private static void quad(List<Point3f> tri, Point3f a, Point3f b, Point3f c, Point3f d)
	{
		tri.add(a); tri.add(b); tri.add(c);
		tri.add(a); tri.add(c); tri.add(d);
	}

	/**
	 * A cylinder along Y, centred on the origin.
	 * 
	 * @param bSections whether the bottom ([0]) and top ([1]) discs are closed
	 */
	public static Object createCylinderGeometry(float diameter, float height, int nbSides, boolean[] bSections)
	{ return getConeGeometry(diameter, diameter, height, 0f, 0f, 0f, 0f, 0f, 0f, nbSides, bSections); }

	/**
	 * A generic cone along Y: bottom disc of diaBottom centred at -height/2, top disc of diaTop
	 * centred at height/2 moved by (xOffset, yOffset) in X and Z; each disc can be tilted by its
	 * angles (radians) around Z (x tilt) and X (y tilt).
	 */
	public static Object getConeGeometry(float diaBottom, float diaTop, float height, float xOffset, float yOffset, float xTiltBottom, float yTiltBottom,
		float xTiltTop, float yTiltTop, int nbSides, boolean[] bSections)
	{
		final int n = Math.max(3, nbSides);
		final Point3f[] bottom = new Point3f[n], top = new Point3f[n];
		for (int i = 0; i < n; i++)
		{
			final double a = 2 * Math.PI * i / n;
			final float cx = (float) Math.cos(a), cz = (float) Math.sin(a);
			final float xb = diaBottom / 2 * cx, zb = diaBottom / 2 * cz, xt = diaTop / 2 * cx, zt = diaTop / 2 * cz;
			bottom[i] = new Point3f(xb, (float) (-height / 2 + Math.tan(xTiltBottom) * xb + Math.tan(yTiltBottom) * zb), zb);
			top[i] = new Point3f(xt + xOffset, (float) (height / 2 + Math.tan(xTiltTop) * xt + Math.tan(yTiltTop) * zt), zt + yOffset);
		}
		final List<Point3f> tri = new ArrayList<>();
		for (int i = 0; i < n; i++)
		{
			final int j = (i + 1) % n;
			quad(tri, bottom[i], top[i], top[j], bottom[j]);
		}
		if (bSections != null && bSections.length > 0 && bSections[0] && diaBottom > 0)
		{
			final Point3f c = new Point3f(0f, -height / 2, 0f);
			for (int i = 0; i < n; i++)
			{ tri.add(c); tri.add(bottom[i]); tri.add(bottom[(i + 1) % n]); }
		}
		if (bSections != null && bSections.length > 1 && bSections[1] && diaTop > 0)
		{
			final Point3f c = new Point3f(xOffset, height / 2, yOffset);
			for (int i = 0; i < n; i++)
			{ tri.add(c); tri.add(top[(i + 1) % n]); tri.add(top[i]); }
		}
		return triangles(tri, null);
	}

	// ------------------------------------------------------------------ polygons

	/**
	 * The triangles of a planar polygon with holes, with their normals (and texture
	 * coordinates).
	 */
	public static GeometryArray getTriangulatedPolygon(List<? extends Point3f> polygon, List<RvArrayPoint3f> holes)
	{
		final List<Point3f> corners = triangulate(polygon, holes);
		return corners == null ? null : triangles(corners, null);
	}

	public static GeometryArray getTriangulatedPolygon(List<? extends Point3f> polygon)
	{ return getTriangulatedPolygon(polygon, null); }

	public static GeometryArray getTriangulatedPolygon(Point3f[] polygon)
	{ return polygon == null ? null : getTriangulatedPolygon(java.util.Arrays.asList(polygon), null); }

	/**
	 * @param texCoords one texture coordinate per polygon vertex
	 */
	public static GeometryArray getTriangulatedPolygon(Point3f[] polygon, Point2f[] texCoords)
	{
		if (polygon == null || polygon.length < 3)
			return null;
		final GeometryInfo gi = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
		gi.setCoordinates(polygon);
		gi.setStripCounts(new int[] { polygon.length });
		if (texCoords != null && texCoords.length == polygon.length)
		{
			final TexCoord2f[] tc = new TexCoord2f[texCoords.length];
			for (int i = 0; i < tc.length; i++)
				tc[i] = new TexCoord2f(texCoords[i].x, texCoords[i].y);
			gi.setTextureCoordinateParams(1, 2);
			gi.setTextureCoordinates(0, tc);
		}
		new NormalGenerator().generateNormals(gi);
		return gi.getGeometryArray();
	}

	/**
	 * The corners (by three) of the triangles of a planar polygon with holes; null for fewer
	 * than three points.
	 */
	public static List<Point3f> triangulate(List<? extends Point3f> polygon, List<RvArrayPoint3f> holes)
	{
		if (polygon == null || polygon.size() < 3)
			return null;
		final List<Point3f> coords = new ArrayList<>(polygon);
		final List<Integer> strips = new ArrayList<>();
		strips.add(polygon.size());
		if (holes != null)
			for (RvArrayPoint3f h : holes)
				if (h != null && h.size() >= 3)
				{
					coords.addAll(h);
					strips.add(h.size());
				}
		final GeometryInfo gi = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
		gi.setCoordinates(coords.toArray(new Point3f[0]));
		gi.setStripCounts(strips.stream().mapToInt(Integer::intValue).toArray());
		gi.setContourCounts(new int[] { strips.size() });
		gi.convertToIndexedTriangles();
		final Point3f[] all = gi.getCoordinates();
		final int[] idx = gi.getCoordinateIndices();
		final List<Point3f> res = new ArrayList<>(idx.length);
		for (int i : idx)
			res.add(new Point3f(all[i]));
		return res;
	}

	/**
	 * The mesh of a planar polygon with holes: its vertices, its normal and one triangle face each.
	 */
	public static RvPrimIndexedMesh toPrimIndexedMesh(List<? extends Point3f> polygon, List<RvArrayPoint3f> holes)
	{
		final List<Point3f> corners = triangulate(polygon, holes);
		if (corners == null || corners.isEmpty())
			return null;
		final RvPrimIndexedMesh mesh = new RvPrimIndexedMesh(null);
		mesh.verticesLocal = new ArrayList<>();
		final Map<Point3f, Integer> index = new HashMap<>();
		final RvIndexedGroup group = new RvIndexedGroup("");
		final Vector3f normal = normalOf(corners);
		mesh.normalsLocal = new ArrayList<>();
		mesh.normalsLocal.add(new tuples.Vectors.Vector3f(normal));
		for (int t = 0; t + 2 < corners.size(); t += 3)
		{
			final RvIndexedFace face = new RvIndexedFace();
			for (int k = 0; k < 3; k++)
			{
				final Point3f p = corners.get(t + k);
				final Integer i = index.computeIfAbsent(p, q -> {
					mesh.verticesLocal.add(new tuples.Points.Point3d(q));
					return mesh.verticesLocal.size() - 1;
				});
				face.addVertexIndex(i);
				face.addNormalIndex(0);
			}
			group.addFace(face);
		}
		mesh.indexedGroups.add(group);
		mesh.compile();
		return mesh;
	}

	private static Vector3f normalOf(List<Point3f> corners)
	{
		final Vector3f n = new Vector3f();
		for (int t = 0; t + 2 < corners.size(); t += 3)
		{
			final Vector3f u = new Vector3f(), v = new Vector3f(), c = new Vector3f();
			u.sub(corners.get(t + 1), corners.get(t));
			v.sub(corners.get(t + 2), corners.get(t));
			c.cross(u, v);
			n.add(c);
		}
		if (n.lengthSquared() > 0)
			n.normalize();
		return n;
	}

	/**
	 * An extruded polygon: the bottom (face 0), the top moved by height along the normal of the
	 * bottom (face 1), then one side face per edge of the outline and of the holes. Only the
	 * faces listed are made (all for null).
	 */
	public static List<Geometry> createExtrudedPolygonGeometry(List<? extends Point3f> bottom, List<RvArrayPoint3f> holes, float height,
		List<Integer> faceIndices)
	{
		final List<Geometry> list = new ArrayList<>();
		final List<Point3f> corners = triangulate(bottom, holes);
		if (corners == null)
			return list;
		final Vector3f n = normalOf(corners);
		final Vector3f up = new Vector3f(n);
		up.scale(height);
		int face = 0;
		final List<Point3f> tri = new ArrayList<>();
		if (faceIndices == null || faceIndices.contains(face))
			for (int t = 0; t + 2 < corners.size(); t += 3)
			{ tri.add(corners.get(t)); tri.add(corners.get(t + 2)); tri.add(corners.get(t + 1)); }
		face++;
		if (faceIndices == null || faceIndices.contains(face))
			for (Point3f p : corners)
				tri.add(moved(p, up));
		face++;
		final List<List<? extends Point3f>> loops = new ArrayList<>();
		loops.add(bottom);
		if (holes != null)
			loops.addAll(holes);
		for (List<? extends Point3f> loop : loops)
			for (int i = 0; loop != null && i < loop.size(); i++, face++)
				if (faceIndices == null || faceIndices.contains(face))
				{
					final Point3f a = loop.get(i), b = loop.get((i + 1) % loop.size());
					quad(tri, a, b, moved(b, up), moved(a, up));
				}
		final GeometryArray ga = triangles(tri, null);
		if (ga != null)
			list.add(ga);
		return list;
	}

	private static Point3f moved(Point3f p, Vector3f v)
	{ final Point3f q = new Point3f(p); q.add(v); return q; }

	// ------------------------------------------------------------------ snakes

	/**
	 * The frames (tangent, normal, binormal) along a curve, carried from point to point so the
	 * section does not twist.
	 */
	static Vector3d[][] frames(List<? extends Point3f> curve)
	{
		final int n = curve.size();
		final Vector3d[][] f = new Vector3d[n][];
		Vector3d normal = null;
		for (int i = 0; i < n; i++)
		{
			final Vector3d t = new Vector3d();
			final Point3f prev = curve.get(Math.max(0, i - 1)), next = curve.get(Math.min(n - 1, i + 1));
			t.sub(new Point3d(next), new Point3d(prev));
			if (t.lengthSquared() == 0)
				t.set(0, 0, 1);
			t.normalize();
			if (normal == null)
			{
				normal = Math.abs(t.z) < 0.9 ? new Vector3d(0, 0, 1) : new Vector3d(1, 0, 0);
			}
			final Vector3d b = new Vector3d();
			b.cross(t, normal);
			if (b.lengthSquared() == 0)
				b.cross(t, new Vector3d(1, 0, 0));
			b.normalize();
			normal = new Vector3d();
			normal.cross(b, t);
			normal.normalize();
			f[i] = new Vector3d[] { t, new Vector3d(normal), b };
		}
		return f;
	}

	/**
	 * A section (u along the normal, v along the binormal) swept along a curve, with end caps
	 * when bClose.
	 */
	static Object sweep(List<? extends Point3f> curve, List<Point2d> section, boolean bClose)
	{
		if (curve == null || curve.size() < 2 || section == null || section.size() < 2)
			return null;
		final Vector3d[][] f = frames(curve);
		final int ns = section.size();
		final Point3f[][] rings = new Point3f[curve.size()][ns];
		for (int i = 0; i < curve.size(); i++)
			for (int k = 0; k < ns; k++)
			{
				final Point2d s = section.get(k);
				rings[i][k] = new Point3f((float) (curve.get(i).x + s.x * f[i][1].x + s.y * f[i][2].x),
					(float) (curve.get(i).y + s.x * f[i][1].y + s.y * f[i][2].y), (float) (curve.get(i).z + s.x * f[i][1].z + s.y * f[i][2].z));
			}
		final List<Point3f> tri = new ArrayList<>();
		for (int i = 0; i + 1 < curve.size(); i++)
			for (int k = 0; k < ns; k++)
				quad(tri, rings[i][k], rings[i][(k + 1) % ns], rings[i + 1][(k + 1) % ns], rings[i + 1][k]);
		if (bClose)
		{
			final int last = curve.size() - 1;
			for (int k = 0; k < ns; k++)
			{
				tri.add(new Point3f(curve.get(0))); tri.add(rings[0][(k + 1) % ns]); tri.add(rings[0][k]);
				tri.add(new Point3f(curve.get(last))); tri.add(rings[last][k]); tri.add(rings[last][(k + 1) % ns]);
			}
		}
		return triangles(tri, null);
	}

	private static List<Point2d> circle(double radius, int nb)
	{
		final List<Point2d> s = new ArrayList<>();
		for (int k = 0; k < nb; k++)
			s.add(new Point2d(radius * Math.cos(2 * Math.PI * k / nb), radius * Math.sin(2 * Math.PI * k / nb)));
		return s;
	}

	public static Object createCircularSnakeGeometry(List<? extends Point3f> curve, float radius, int nbSides, boolean bClose)
	{ return sweep(curve, circle(radius, Math.max(3, nbSides)), bClose); }

	/**
	 * A rectangular section from uMin to uMax (along the normal) and vMin to vMax.
	 */
	public static Object createRectangleSnakeGeometry(List<? extends Point3f> curve, float uMin, float uMax, double vMin, double vMax, boolean bClose)
	{
		final List<Point2d> s = new ArrayList<>();
		s.add(new Point2d(uMin, vMin));
		s.add(new Point2d(uMax, vMin));
		s.add(new Point2d(uMax, vMax));
		s.add(new Point2d(uMin, vMax));
		return sweep(curve, s, bClose);
	}

	public static Object createGenericSnakeGeometry(List<? extends Point3f> curve, List<? extends Point2d> section, boolean bClose)
	{ return section == null ? null : sweep(curve, new ArrayList<>(section), bClose); }

	/**
	 * The number of points and of triangles of a swept section: x points, y triangles.
	 */
	public static Point2i getGenericSnakeMeshNbPointsAndTriangles(int nbCurve, int nbSection, boolean bClosed)
	{
		if (nbCurve < 2 || nbSection < 2)
			return new Point2i(0, 0);
		final int nbPoints = nbCurve * nbSection + (bClosed ? 2 : 0);
		final int nbTriangles = 2 * (nbCurve - 1) * nbSection + (bClosed ? 2 * nbSection : 0);
		return new Point2i(nbPoints, nbTriangles);
	}

	public static Point2i getCircularSnakeMeshNbPointsAndTriangles(int nbCurve, int nbSides, boolean bClosed)
	{ return getGenericSnakeMeshNbPointsAndTriangles(nbCurve, Math.max(3, nbSides), bClosed); }

	public static Point2i getRectangularSnakeMeshNbPointsAndTriangles(int nbCurve, boolean bClosed)
	{ return getGenericSnakeMeshNbPointsAndTriangles(nbCurve, 4, bClosed); }

	/**
	 * A tube through the origins of the frames, of circular section in the plane of their X and
	 * Y axes, its radius going linearly from one given radius to the next.
	 * 
	 * @param bClose whether the ends are closed
	 */
	public static RvPrimIndexedMesh createCircularSnakeMesh(List<RvCartesianSystem> frames, List<Double> radii, int nbSides, boolean bClose)
	{
		if (frames == null || frames.size() < 2 || radii == null || radii.isEmpty())
			return null;
		final int ns = Math.max(3, nbSides), nf = frames.size();
		final RvPrimIndexedMesh mesh = new RvPrimIndexedMesh(null);
		mesh.verticesLocal = new ArrayList<>();
		mesh.normalsLocal = new ArrayList<>();
		for (int i = 0; i < nf; i++)
		{
			final RvCartesianSystem cs = frames.get(i);
			final double r = radii.get(Math.min(i, radii.size() - 1));
			final Vector3d x = cs.axisX_double(), y = cs.axisY_double();
			for (int k = 0; k < ns; k++)
			{
				final double a = 2 * Math.PI * k / ns;
				final Vector3d dir = new Vector3d();
				dir.scaleAdd(Math.cos(a), x, new Vector3d());
				dir.scaleAdd(Math.sin(a), y, dir);
				final tuples.Points.Point3d p = cs.getOrigin();
				p.scaleAdd(r, dir, p);
				mesh.verticesLocal.add(p);
				mesh.normalsLocal.add(new tuples.Vectors.Vector3f(dir));
			}
		}
		final RvIndexedGroup group = new RvIndexedGroup("");
		for (int i = 0; i + 1 < nf; i++)
			for (int k = 0; k < ns; k++)
			{
				final int a = i * ns + k, b = (i + 1) * ns + k, c = (i + 1) * ns + (k + 1) % ns, d = i * ns + (k + 1) % ns;
				final RvIndexedFace face = new RvIndexedFace();
				for (int v : new int[] { a, d, c, b })
				{
					face.addVertexIndex(v);
					face.addNormalIndex(v);
				}
				group.addFace(face);
			}
		if (bClose)
			for (int end : new int[] { 0, nf - 1 })
			{
				final RvIndexedFace face = new RvIndexedFace();
				final tuples.Vectors.Vector3f n = frames.get(end).axisZ();
				if (end == 0)
					n.negate();
				mesh.normalsLocal.add(n);
				for (int k = 0; k < ns; k++)
				{
					face.addVertexIndex(end * ns + (end == 0 ? ns - 1 - k : k));
					face.addNormalIndex(mesh.normalsLocal.size() - 1);
				}
				group.addFace(face);
			}
		mesh.indexedGroups.add(group);
		mesh.compile();
		return mesh;
	}

	// ------------------------------------------------------------------ wire box

	/**
	 * The twelve edges of a box of this size centred on the origin, in this colour.
	 */
	public static List<Geometry> createWiredBoxGeometry(int size, Color color)
	{
		final float h = size / 2f;
		final Point3f[] c = new Point3f[8];
		for (int i = 0; i < 8; i++)
			c[i] = new Point3f((i & 1) == 0 ? -h : h, (i & 2) == 0 ? -h : h, (i & 4) == 0 ? -h : h);
		final int[][] edges = { { 0, 1 }, { 2, 3 }, { 4, 5 }, { 6, 7 }, { 0, 2 }, { 1, 3 }, { 4, 6 }, { 5, 7 }, { 0, 4 }, { 1, 5 }, { 2, 6 }, { 3, 7 } };
		final LineArray la = new LineArray(24, GeometryArray.COORDINATES | GeometryArray.COLOR_3);
		final Color c0 = color == null ? Color.WHITE : color;
		final Color3f col = new Color3f(c0.getRed() / 255f, c0.getGreen() / 255f, c0.getBlue() / 255f);
		for (int e = 0; e < edges.length; e++)
		{
			la.setCoordinate(2 * e, c[edges[e][0]]);
			la.setCoordinate(2 * e + 1, c[edges[e][1]]);
			la.setColor(2 * e, col);
			la.setColor(2 * e + 1, col);
		}
		final List<Geometry> list = new ArrayList<>();
		list.add(la);
		return list;
	}
}
