package algo.primitives;

import java.util.ArrayList;
import java.util.List;

import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.geom.RvCartesianSystem;
import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.model.primitives.RvPrimIndexedMesh;

/**
 * The inner geometry of a generic cone (snout) in its local system: the bottom section is
 * centered on (-xOffset/2, -yOffset/2, -height/2) and the top one on (xOffset/2, yOffset/2,
 * height/2). Each section is the circle of its diameter in the plane of its outward normal;
 * with no shear the normals are -Z and +Z, a shear (radians) tilts the section around Y (x
 * shear) and X (y shear).
 */
public class RvAlgoConeParameters {

	public float m_axisLength;
	public Vector3d m_nBottomLocal;
	public Vector3d m_nTopLocal;
	/** Origin at the bottom center, Z along the axis towards the top. */
	public RvCartesianSystem m_axisCartesian;
	/** The points of the two sections (bottom first). */
	public List<Point3f> calculatedPoints;
	/** First point of each section circle; together they lie on one line of the cone's side. */
	public Point3f cercleProjTopSeed;
	public Point3f cercleProjBotSeed;

	private List<Point3f> m_bottom;
	private List<Point3f> m_top;

	public static RvAlgoConeParameters getConeParameters(float diameterTop, float diameterBottom, float xOffset, float yOffset, float height, float xTopShear, float yTopShear, float xBottomShear,
			float yBottomShear, int nbSubdiv) {
		RvAlgoConeParameters p = new RvAlgoConeParameters();
		p.m_nBottomLocal = sectionNormal(0, xBottomShear, yBottomShear);
		p.m_nTopLocal = sectionNormal(1, xTopShear, yTopShear);
		Point3d B = center(0, xOffset, yOffset, height), T = center(1, xOffset, yOffset, height);
		Vector3d axis = new Vector3d(T.x - B.x, T.y - B.y, T.z - B.z);
		p.m_axisLength = (float) axis.length();
		if (p.m_axisLength == 0) return null;
		p.m_axisCartesian = new RvCartesianSystem();
		p.m_axisCartesian.setOrigin(B);
		p.m_axisCartesian.setVerticalAxis(axis, false);
		p.m_bottom = getSectionLocal(0, p.m_nTopLocal, p.m_nBottomLocal, diameterTop, diameterBottom, xOffset, yOffset, height, nbSubdiv);
		p.m_top = getSectionLocal(1, p.m_nTopLocal, p.m_nBottomLocal, diameterTop, diameterBottom, xOffset, yOffset, height, nbSubdiv);
		p.calculatedPoints = new ArrayList<>(p.m_bottom);
		p.calculatedPoints.addAll(p.m_top);
		p.cercleProjBotSeed = new Point3f(p.m_bottom.get(0));
		p.cercleProjTopSeed = new Point3f(p.m_top.get(0));
		return p;
	}

	private static Vector3d sectionNormal(int index, float xShear, float yShear) {
		double s = index == 0 ? -1 : 1;
		Vector3d n = new Vector3d(s * Math.tan(xShear), s * Math.tan(yShear), s);
		n.normalize();
		return n;
	}

	private static Point3d center(int index, double xOffset, double yOffset, double height) {
		double s = index == 0 ? -0.5 : 0.5;
		return new Point3d(s * xOffset, s * yOffset, s * height);
	}

	/**
	 * The section circle (index 0 bottom, 1 top) as nbSubdiv points, counterclockwise seen from
	 * the top, starting on the side of +X.
	 */
	public static List<Point3f> getSectionLocal(int index, Vector3d nTop, Vector3d nBottom, float diameterTop, float diameterBottom, float xOffset, float yOffset, float height, int nbSubdiv) {
		Vector3d n = index == 0 ? nBottom : nTop;
		Point3d C = center(index, xOffset, yOffset, height);
		double r = 0.5 * (index == 0 ? diameterBottom : diameterTop);
		// In-plane axes: X projected on the plane, then the normal's up side crossed with it.
		Vector3d u = new Vector3d(1, 0, 0);
		u.scaleAdd(-u.dot(n), n, u);
		u.normalize();
		Vector3d up = new Vector3d(n);
		if (up.z < 0) up.negate();
		Vector3d v = new Vector3d();
		v.cross(up, u);
		List<Point3f> res = new ArrayList<>();
		for (int i = 0; i < nbSubdiv; i++) {
			double a = 2 * Math.PI * i / nbSubdiv;
			double cu = r * Math.cos(a), cv = r * Math.sin(a);
			res.add(new Point3f((float) (C.x + cu * u.x + cv * v.x), (float) (C.y + cu * u.y + cv * v.y), (float) (C.z + cu * u.z + cv * v.z)));
		}
		return res;
	}

	/** The mesh of the cone's side, with its bottom (lids[0]) and top (lids[1]) sections. */
	public RvPrimIndexedMesh getMesh(boolean[] lids) {
		int n = m_bottom.size();
		RvPrimIndexedMesh prim = new RvPrimIndexedMesh(null);
		prim.verticesLocal = new ArrayList<>();
		for (Point3f P : m_bottom) prim.verticesLocal.add(new Point3d(P));
		for (Point3f P : m_top) prim.verticesLocal.add(new Point3d(P));
		prim.normalsLocal = new ArrayList<>();
		RvIndexedGroup g = new RvIndexedGroup("");
		for (int i = 0; i < n; i++) {
			int j = (i + 1) % n;
			RvIndexedFace f = new RvIndexedFace();
			int[] idx = { i, j, n + j, n + i };
			Vector3f normal = quadNormal(prim.verticesLocal.get(idx[0]), prim.verticesLocal.get(idx[1]), prim.verticesLocal.get(idx[2]));
			prim.normalsLocal.add(normal);
			for (int k : idx) {
				f.addVertexIndex(k);
				f.addNormalIndex(i);
			}
			g.addFace(f);
		}
		if (lids != null && lids.length > 0 && lids[0]) {
			prim.normalsLocal.add(new Vector3f(m_nBottomLocal));
			RvIndexedFace f = new RvIndexedFace();
			for (int i = n - 1; i >= 0; i--) { f.addVertexIndex(i); f.addNormalIndex(n); }
			g.addFace(f);
		}
		if (lids != null && lids.length > 1 && lids[1]) {
			prim.normalsLocal.add(new Vector3f(m_nTopLocal));
			RvIndexedFace f = new RvIndexedFace();
			int iNormal = prim.normalsLocal.size() - 1;
			for (int i = 0; i < n; i++) { f.addVertexIndex(n + i); f.addNormalIndex(iNormal); }
			g.addFace(f);
		}
		prim.indexedGroups.add(g);
		prim.compile();
		return prim;
	}

	private static Vector3f quadNormal(Point3d a, Point3d b, Point3d c) {
		Vector3d u = new Vector3d(b.x - a.x, b.y - a.y, b.z - a.z), v = new Vector3d(c.x - a.x, c.y - a.y, c.z - a.z);
		Vector3d w = new Vector3d();
		w.cross(u, v);
		if (w.length() > 0) w.normalize();
		return new Vector3f(w);
	}
}
