package object.obj3d.lines;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.deitem.RvDEItem;
import app.project.RvProject;
import app.site.RvSiteStructure;

import io.project.IRvProject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pov.RvLocator;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Tuple3;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.gen.RvArrayPoint3f;
import util.geom.RvCartesianSystem;
import util.orga.RvConfigurationManager;

import view.gen.RvCanvas3D;
import view.gen.RvPanelActionHelper.RvPanelMouseEvent;

/**
 * The vertices of a line, polygon or rectangle, in the local system of its item. Each vertex has
 * a real position (where the user put it, null when it was computed) and a calculated one (the
 * vertex of the shape: for a rectangle, its four corners made from the first three real
 * vertices). The two lists always have the same length. A polygon may also have holes.
 */
public class RvLineEigenVertexManager {

	public static final String REAL = "REAL VERTEX";
	public static final String CALCULATED = "CALCULATED VERTEX";

	private final List<Point3f> m_real = new ArrayList<>();
	private final List<Point3f> m_calculated = new ArrayList<>();
	/** Name of the station each real vertex was picked from, or null. */
	private final List<String> m_locatorNames = new ArrayList<>();
	private final List<RvArrayPoint3f> m_holes = new ArrayList<>();
	private Vector3f m_localAxisX, m_localAxisY, m_localAxisZ;

	private List<Point3f> list(String key) {
		return REAL.equals(key) ? m_real : m_calculated;
	}

	private static Point3f transformed(Point3f P, Mat4f mtx) {
		if (P == null) return null;
		Point3f Q = new Point3f(P);
		if (mtx != null) mtx.transform(Q);
		return Q;
	}

	// --------------------------------------------------------------------------------------------
	// Reading
	// --------------------------------------------------------------------------------------------

	public int nbCalculatedVertices() {
		return m_calculated.size();
	}

	public boolean hasVertices() {
		return !m_calculated.isEmpty();
	}

	/** Copy of vertex i of the list, moved by the matrix if any; null out of range or unset. */
	public Point3f getCopyVertex(String key, int i, Mat4f mtx) {
		List<Point3f> l = list(key);
		return (i < 0 || i >= l.size()) ? null : transformed(l.get(i), mtx);
	}

	public List<Point3f> getCopyVertices(String key, Mat4f mtx) {
		List<Point3f> res = new ArrayList<>();
		for (Point3f P : list(key)) res.add(transformed(P, mtx));
		return res;
	}

	public List<Point3d> getCopyVertices3d(String key, Mat4f mtx) {
		List<Point3d> res = new ArrayList<>();
		for (Point3f P : list(key)) res.add(P == null ? null : new Point3d(transformed(P, mtx)));
		return res;
	}

	/** Unit direction from vertex i to vertex i+1, moved by the matrix if any. */
	public Vector3f getCopyAxis(String key, int i, Mat4f mtx) {
		Point3f A = getCopyVertex(key, i, mtx), B = getCopyVertex(key, i + 1, mtx);
		if (A == null || B == null || A.equals(B)) return null;
		Vector3f v = new Vector3f(B.x - A.x, B.y - A.y, B.z - A.z);
		v.normalize();
		return v;
	}

	public int nbHoles() {
		return m_holes.size();
	}

	public List<Point3f> getHoleCopyVertices(int i, Mat4f mtx) {
		List<Point3f> res = new ArrayList<>();
		for (Point3f P : m_holes.get(i)) res.add(transformed(P, mtx));
		return res;
	}

	public Vector3f localAxisZ() {
		return m_localAxisZ == null ? null : new Vector3f(m_localAxisZ);
	}

	public void setLocalAxisX(Vector3f v) { m_localAxisX = v == null ? null : new Vector3f(v); }
	public void setLocalAxisY(Vector3f v) { m_localAxisY = v == null ? null : new Vector3f(v); }
	public void setLocalAxisZ(Vector3f v) { m_localAxisZ = v == null ? null : new Vector3f(v); }

	// --------------------------------------------------------------------------------------------
	// Geometry
	// --------------------------------------------------------------------------------------------

	/** The vertices (real and calculated) are the points of the polygon, local; no holes. */
	public void setGeometry_DUM(List<?> polygon) {
		setGeometry_DUM(polygon, null);
	}

	public void setGeometry_DUM(List<?> polygon, List<RvArrayPoint3f> holes) {
		m_real.clear();
		m_calculated.clear();
		m_locatorNames.clear();
		m_holes.clear();
		for (Object o : polygon) {
			Tuple3 t = (Tuple3) o;
			m_real.add(t.toPoint3f());
			m_calculated.add(t.toPoint3f());
			m_locatorNames.add(null);
		}
		if (holes != null) {
			for (RvArrayPoint3f hole : holes) addHole_DUM(hole);
		}
	}

	public void setGeometry_DUM(RvArrayPoint3f polygon) {
		setGeometry_DUM((List<?>) polygon, null);
	}

	/** The first list is the contour, the others its holes. */
	public void setGeometry_DUM(ArrayList<RvArrayPoint3f> contourAndHoles) {
		setGeometry_DUM(contourAndHoles.get(0), contourAndHoles.subList(1, contourAndHoles.size()));
	}

	public void addHole_DUM(RvArrayPoint3f hole) {
		RvArrayPoint3f copy = new RvArrayPoint3f();
		for (Point3f P : hole) copy.add(new Point3f(P));
		m_holes.add(copy);
	}

	/** Inserts an empty vertex at index i (i = the count appends). */
	public void addVertex(int i) {
		m_real.add(i, null);
		m_calculated.add(i, null);
		m_locatorNames.add(i, null);
	}

	public void removeVertex(int i) {
		if (i < 0 || i >= m_calculated.size()) return;
		m_real.remove(i);
		m_calculated.remove(i);
		m_locatorNames.remove(i);
	}

	public void removeLastVertex() {
		removeVertex(m_calculated.size() - 1);
	}

	/** Sets vertex i of both lists (local position). */
	public void setVertex(int i, Tuple3 P) {
		m_real.set(i, P == null ? null : P.toPoint3f());
		m_calculated.set(i, P == null ? null : P.toPoint3f());
	}

	/**
	 * Sets vertex i of one list. The point is in the data system when the item's matrix is
	 * given (it is then taken back to the local system), local otherwise; a null point unsets a
	 * real vertex. The station name goes with a real vertex.
	 */
	public void setVertex(int i, String key, Tuple3 P, Mat4f mtx, String locatorName) {
		Point3f Q = P == null ? null : P.toPoint3f();
		if (Q != null && mtx != null) {
			Mat4f inv = new Mat4f(mtx);
			inv.invert();
			inv.transform(Q);
		}
		list(key).set(i, Q);
		if (REAL.equals(key) && locatorName != null) m_locatorNames.set(i, locatorName);
	}

	/**
	 * Places vertex i at the point of the data system (real and calculated), picked from the
	 * named station; a rectangle's calculated corners follow its real vertices.
	 */
	public void setVertexCoordinates(RvEditContextManager editContextManager, int i, Mat4f mtx, Mat4f mtxInverse, Vector3d clickedDirection, Point3d vertexInDataSystem, boolean bUpdateCalculated,
			boolean bIsSurface, boolean bIsRectangle, RvAppState appState, String locatorName, RvProject project) {
		Point3f P = toLocal(vertexInDataSystem, mtxInverse);
		m_real.set(i, P);
		m_locatorNames.set(i, locatorName);
		if (bUpdateCalculated) {
			m_calculated.set(i, new Point3f(P));
			if (bIsRectangle) updateRectangle();
		}
	}

	private static Point3f toLocal(Tuple3 Pdata, Mat4f mtxInverse) {
		Point3f P = Pdata.toPoint3f();
		if (mtxInverse != null) mtxInverse.transform(P);
		return P;
	}

	/**
	 * The rectangle of the first three real vertices: side P0-P1, and the width P2 gives
	 * across it. The calculated vertices become its four corners.
	 */
	private void updateRectangle() {
		if (m_real.size() < 3 || m_real.get(0) == null || m_real.get(1) == null || m_real.get(2) == null) {
			for (int i = 0; i < m_real.size(); i++) if (m_real.get(i) != null) m_calculated.set(i, new Point3f(m_real.get(i)));
			return;
		}
		Point3f P0 = m_real.get(0), P1 = m_real.get(1), P2 = m_real.get(2);
		Vector3f u = new Vector3f(P1.x - P0.x, P1.y - P0.y, P1.z - P0.z);
		Vector3f w = new Vector3f(P2.x - P1.x, P2.y - P1.y, P2.z - P1.z);
		if (u.lengthSquared() > 0) w.scaleAdd(-w.dot(u) / u.lengthSquared(), u, w);
		while (m_real.size() < 4) addVertex(m_real.size());
		m_calculated.set(0, new Point3f(P0));
		m_calculated.set(1, new Point3f(P1));
		m_calculated.set(2, new Point3f(P1.x + w.x, P1.y + w.y, P1.z + w.z));
		m_calculated.set(3, new Point3f(P0.x + w.x, P0.y + w.y, P0.z + w.z));
	}

	/**
	 * The new positions when vertex ind of the polygon moves to toHere (local), as (index, new
	 * position) pairs: the vertex alone, or for a rectangle the two corners beside it so that it
	 * stays a rectangle of the same directions with the opposite corner fixed. The point is first
	 * taken into the polygon's plane (of this normal) when there is one.
	 */
	public static RvConfigurationManager applyMoveVertex(List<Point3f> vertices, int ind, Point3d toHere, boolean bIsRectangle, boolean bIsSurface, Vector3f normal, RvCartesianSystem cartesian) {
		if (vertices == null || ind < 0 || ind >= vertices.size() || toHere == null) return null;
		RvConfigurationManager res = new RvConfigurationManager();
		Point3f Q = new Point3f(toHere);
		if (normal != null && normal.lengthSquared() > 0 && (bIsSurface || bIsRectangle)) {
			Point3f P = vertices.get(ind);
			Vector3f n = new Vector3f(normal);
			n.normalize();
			float d = (Q.x - P.x) * n.x + (Q.y - P.y) * n.y + (Q.z - P.z) * n.z;
			Q.set(Q.x - d * n.x, Q.y - d * n.y, Q.z - d * n.z);
		}
		res.setConfigurationItem(ind, Q);
		if (bIsRectangle && vertices.size() == 4) {
			Point3f O = vertices.get((ind + 2) % 4), A = vertices.get((ind + 1) % 4), B = vertices.get((ind + 3) % 4);
			Vector3f diag = new Vector3f(Q.x - O.x, Q.y - O.y, Q.z - O.z);
			for (Point3f side : new Point3f[] { A, B }) {
				Vector3f e = new Vector3f(side.x - O.x, side.y - O.y, side.z - O.z);
				if (e.lengthSquared() == 0) return null;
				e.normalize();
				float t = diag.dot(e);
				res.setConfigurationItem(side == A ? (ind + 1) % 4 : (ind + 3) % 4, new Point3f(O.x + t * e.x, O.y + t * e.y, O.z + t * e.z));
			}
		}
		return res;
	}

	/** Moves calculated vertex i to the point of the data system (see applyMoveVertex). */
	public void moveCalculatedVertex(int i, Point3d Pdata, Mat4f mtx, Mat4f mtxInverse, boolean bIsSegment, boolean bIsRectangle, boolean bIsSurface, RvCartesianSystem cartesianInner) {
		Point3f P = toLocal(Pdata, mtxInverse);
		RvConfigurationManager moves = applyMoveVertex(m_calculated, i, new Point3d(P), bIsRectangle, bIsSurface, m_localAxisZ, cartesianInner);
		if (moves == null) return;
		for (Object key : moves.getKeys()) {
			int k = (Integer) key;
			m_calculated.set(k, (Point3f) moves.getConfigurationItem(key));
			m_real.set(k, k == i ? new Point3f(P) : null);
		}
	}

	/** As above, the point being picked along this direction from the station. */
	public void moveCalculatedVertex(int i, Point3d Pdata, Vector3d clickedDirection, RvLocator locator, Mat4f mtx, Mat4f mtxInverse, boolean bIsSegment, boolean bIsRectangle, boolean bIsSurface,
			RvCartesianSystem cartesianInner) {
		moveCalculatedVertex(i, Pdata, mtx, mtxInverse, bIsSegment, bIsRectangle, bIsSurface, cartesianInner);
		if (locator != null) m_locatorNames.set(i, locator.name());
	}

	// --------------------------------------------------------------------------------------------
	// Interactive creation and edition (clicked points in the common system)
	// --------------------------------------------------------------------------------------------

	/** Adds a vertex at the clicked point; a rectangle gets its corners from its first three. */
	public boolean updateStructureAtGivenStage_createModeCreateVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY,
			Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator, RvDEItem item, Mat4f mtx, Mat4f mtxInverse, boolean bIsSegment, boolean bIsRectangle, boolean bIsSurface) {
		if (clickedPoint == null) return false;
		if (bIsRectangle && nbRealVertices() >= 3) return false;
		Point3d Pdata = IRvProject.common2Data(clickedPoint, item != null ? item.getRelatedProject() : null);
		int i = nbRealVertices();
		if (i >= m_real.size()) addVertex(i);
		setVertexCoordinates(editContextManager, i, mtx, mtxInverse, null, Pdata, true, bIsSurface, bIsRectangle, null, locator != null ? locator.name() : null, null);
		return true;
	}

	/** While the mouse is dragged, the last placed vertex follows it. */
	public boolean updateStructureAtGivenStage_createModeMoveVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY,
			Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator, RvProject project, Mat4f mtx, Mat4f mtxInverse, boolean bIsSegment, boolean bIsRectangle, boolean bIsSurface) {
		int i = nbRealVertices() - 1;
		if (clickedPoint == null || i < 0) return false;
		setVertexCoordinates(editContextManager, i, mtx, mtxInverse, null, IRvProject.common2Data(clickedPoint, project), true, bIsSurface, bIsRectangle, null,
				locator != null ? locator.name() : null, project);
		return true;
	}

	/** Moves the selected vertex to the clicked point, a rectangle staying a rectangle. */
	public boolean updateStructureAtGivenStage_modificationVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY,
			Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator, RvProject project, Mat4f mtx, Mat4f mtxInverse, boolean bIsSegment, boolean bIsRectangle, boolean bIsSurface,
			boolean bIsClosed, RvCartesianSystem cartesianInner, int selectedVertexIndex) {
		if (clickedPoint == null || selectedVertexIndex < 0 || selectedVertexIndex >= m_calculated.size()) return false;
		moveCalculatedVertex(selectedVertexIndex, IRvProject.common2Data(clickedPoint, project), null, locator, mtx, mtxInverse, bIsSegment, bIsRectangle, bIsSurface, cartesianInner);
		return true;
	}

	/** Number of real vertices placed, counted from the start up to the first unset one. */
	private int nbRealVertices() {
		int n = 0;
		while (n < m_real.size() && m_real.get(n) != null) n++;
		return n;
	}

	/**
	 * Draws the calculated vertices (the selected one filled) and the segments between them. The
	 * matrix takes the local vertices into the common system (none: they are in it).
	 */
	public void drawOverlay(RvCanvas3D canvas, Graphics2D draw, Mat4d matLocalToCommon, int selectedIndex, Color color, boolean bIsEditable) {
		List<Point2d> pts = new ArrayList<>();
		for (Point3f P : m_calculated) {
			if (P == null) {
				pts.add(null);
				continue;
			}
			Point3d Q = new Point3d(P);
			if (matLocalToCommon != null) matLocalToCommon.transform(Q);
			pts.add(canvas.get3DTo2DPoint(Q));
		}
		draw.setColor(color);
		draw.setStroke(new BasicStroke(1f));
		for (int i = 0; i + 1 < pts.size(); i++) {
			Point2d a = pts.get(i), b = pts.get(i + 1);
			if (a != null && b != null) draw.drawLine((int) a.x, (int) a.y, (int) b.x, (int) b.y);
		}
		if (!bIsEditable) return;
		final int half = 3;
		for (int i = 0; i < pts.size(); i++) {
			Point2d a = pts.get(i);
			if (a == null) continue;
			if (i == selectedIndex) draw.fillRect((int) a.x - half, (int) a.y - half, 2 * half + 1, 2 * half + 1);
			else draw.drawRect((int) a.x - half, (int) a.y - half, 2 * half, 2 * half);
		}
	}

	// --------------------------------------------------------------------------------------------
	// Descriptions and binary records (local coordinates)
	// --------------------------------------------------------------------------------------------

	/**
	 * "VERTEX:: real | calculated | station" per vertex (an unset real vertex written "-"), then
	 * "HOLE:: x y z x y z ..." per hole.
	 */
	public List<String> getMyDescriptionAsLines(RvSiteStructure siteStructure) {
		List<String> lines = new ArrayList<>();
		for (int i = 0; i < m_calculated.size(); i++) {
			lines.add("VERTEX:: " + toText(m_real.get(i)) + " | " + toText(m_calculated.get(i)) + " | " + (m_locatorNames.get(i) != null ? m_locatorNames.get(i) : ""));
		}
		for (RvArrayPoint3f hole : m_holes) {
			StringBuilder sb = new StringBuilder("HOLE::");
			for (Point3f P : hole) sb.append(' ').append(P.x).append(' ').append(P.y).append(' ').append(P.z);
			lines.add(sb.toString());
		}
		return lines;
	}

	private static String toText(Point3f P) {
		return P == null ? "-" : P.x + " " + P.y + " " + P.z;
	}

	private static Point3f fromText(String s) {
		s = s.trim();
		if (s.isEmpty() || "-".equals(s)) return null;
		String[] v = s.split("\\s+");
		return new Point3f(Float.parseFloat(v[0]), Float.parseFloat(v[1]), Float.parseFloat(v[2]));
	}

	public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure) {
		m_real.clear();
		m_calculated.clear();
		m_locatorNames.clear();
		m_holes.clear();
		for (String line : lines) {
			String[] tagVal = line.split("::", 2);
			if (tagVal.length < 2) continue;
			if ("VERTEX".equals(tagVal[0])) {
				String[] parts = tagVal[1].split("\\|", -1);
				m_real.add(fromText(parts[0]));
				m_calculated.add(fromText(parts[1]));
				String name = parts.length > 2 ? parts[2].trim() : "";
				m_locatorNames.add(name.isEmpty() ? null : name);
			} else if ("HOLE".equals(tagVal[0])) {
				String[] v = tagVal[1].trim().split("\\s+");
				RvArrayPoint3f hole = new RvArrayPoint3f();
				for (int k = 0; k + 2 < v.length; k += 3) hole.add(new Point3f(Float.parseFloat(v[k]), Float.parseFloat(v[k + 1]), Float.parseFloat(v[k + 2])));
				m_holes.add(hole);
			}
		}
	}

	/** The vertices and holes; the item's matrix and format are its own concern. */
	public void writeBinary(DataOutputStream dos, String versionId, String format, RvSiteStructure siteStructure, Mat4f mtx) throws IOException {
		dos.writeInt(m_calculated.size());
		for (int i = 0; i < m_calculated.size(); i++) {
			writePoint(dos, m_real.get(i));
			writePoint(dos, m_calculated.get(i));
			dos.writeUTF(m_locatorNames.get(i) != null ? m_locatorNames.get(i) : "");
		}
		dos.writeInt(m_holes.size());
		for (RvArrayPoint3f hole : m_holes) {
			dos.writeInt(hole.size());
			for (Point3f P : hole) writePoint(dos, P);
		}
	}

	public void readBinary(DataInputStream dis, String versionId, String format, RvSiteStructure siteStructure) throws IOException {
		m_real.clear();
		m_calculated.clear();
		m_locatorNames.clear();
		m_holes.clear();
		int n = dis.readInt();
		for (int i = 0; i < n; i++) {
			m_real.add(readPoint(dis));
			m_calculated.add(readPoint(dis));
			String name = dis.readUTF();
			m_locatorNames.add(name.isEmpty() ? null : name);
		}
		int nbHoles = dis.readInt();
		for (int h = 0; h < nbHoles; h++) {
			RvArrayPoint3f hole = new RvArrayPoint3f();
			int m = dis.readInt();
			for (int k = 0; k < m; k++) hole.add(readPoint(dis));
			m_holes.add(hole);
		}
	}

	private static void writePoint(DataOutputStream dos, Point3f P) throws IOException {
		dos.writeBoolean(P != null);
		if (P != null) {
			dos.writeFloat(P.x);
			dos.writeFloat(P.y);
			dos.writeFloat(P.z);
		}
	}

	private static Point3f readPoint(DataInputStream dis) throws IOException {
		return dis.readBoolean() ? new Point3f(dis.readFloat(), dis.readFloat(), dis.readFloat()) : null;
	}
}
