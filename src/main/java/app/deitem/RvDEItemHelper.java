package app.deitem;

import algo.IRvRegion;

import app.appstate.RvAppState;
import app.localarea.RvSiteLocalArea;
import app.localarea.RvSiteLocalAreaStructure;
import app.site.RvSiteStructure;

import io.project.IRvProject;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import object.obj3d.lines.RvLineItem;
import object.obj3d.volumes.RvGenericExtrudedPolygonItem;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.PointArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TriangleArray;

import pov.RvLocator;
import pov.RvPov;

import tuples.Col3f;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.gen.RvBoundingBox;
import util.orga.RvConfigurationManager;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;

/**
 * Helpers shared by the items: parsing of item and detection option strings, the display
 * criteria of the station views, the Java3D line, point and surface shapes of the items, and the
 * conversions of mouse moves into item edits.
 */
public class RvDEItemHelper {

	/**
	 * Parses an option string: options separated by ',' or ';', each "key", "key:value" or
	 * "key=value", for instance "isRectangle:1" or "withHoles,verbose,showin3d:0". A key without
	 * value is stored with a null value, which the callers read as "on". Returns null for null.
	 */
	public static RvConfigurationManager parseItemParameters(String params) {
		if (params == null) {
			return null;
		}
		RvConfigurationManager mgr = new RvConfigurationManager();
		for (String option : params.split("[,;]")) {
			String opt = option.trim();
			if (opt.isEmpty()) {
				continue;
			}
			int sep = indexOfSeparator(opt);
			if (sep < 0) {
				mgr.setConfigurationItem(opt, null);
			} else {
				mgr.setConfigurationItem(opt.substring(0, sep).trim(), opt.substring(sep + 1).trim());
			}
		}
		return mgr;
	}

	private static int indexOfSeparator(String opt) {
		int colon = opt.indexOf(':');
		int equal = opt.indexOf('=');
		if (colon < 0) return equal;
		if (equal < 0) return colon;
		return Math.min(colon, equal);
	}

	// --------------------------------------------------------------------------------------------
	// Display criteria of the station views
	// --------------------------------------------------------------------------------------------

	private static Point3d panelPosition(RvPanel panel) {
		RvPov pov = panel.canvas().getPointOfView();
		RvLocator locator = pov != null ? pov.usedLocator() : null;
		return locator != null ? locator.position() : null;
	}

	/** The item is within its display distance of the panel's station (3D distance to its box). */
	public static boolean fulfilsDisplayDetailedCriteria_distanceThreshold(RvDEItem item, RvPanel panel) {
		Point3d P = panelPosition(panel);
		return P != null && distanceToBox(item.getBoundingBox(), P, false) <= item.displayDistanceThreshold();
	}

	/** The item is within its display distance of the panel's station, measured horizontally. */
	public static boolean fulfilsDisplayDetailedCriteria_planarDistanceThreshold(RvDEItem item, RvPanel panel) {
		Point3d P = panelPosition(panel);
		return P != null && distanceToBox(item.getBoundingBox(), P, true) <= item.displayDistanceThreshold();
	}

	/**
	 * The item is within its display distance horizontally, and its height range (along Y, the
	 * vertical of the data system) meets the station's level, that is the station's height give
	 * or take the display distance.
	 */
	public static boolean fulfilsDisplayDetailedCriteria_nearestLevelsWithPlanarDistanceThreshold(RvDEItem item, RvPanel panel) {
		Point3d P = panelPosition(panel);
		RvBoundingBox bb = item.getBoundingBox();
		if (P == null || bb == null || !bb.isValid()) {
			return false;
		}
		double threshold = item.displayDistanceThreshold();
		boolean levelOk = bb.min().y <= P.y + threshold && bb.max().y >= P.y - threshold;
		return levelOk && distanceToBox(bb, P, true) <= threshold;
	}

	/** The item meets one of the site local areas the panel's station is attached to. */
	public static boolean fulfilsDisplayDetailedCriteria_attachedSiteLocalAreas(RvDEItem item, RvPanel panel) {
		RvPov pov = panel.canvas().getPointOfView();
		RvLocator locator = pov != null ? pov.usedLocator() : null;
		return locator != null && meetsOneOf(item, locator.getAttachedSiteLocalAreas());
	}

	/**
	 * The item meets one of the site local areas nearest to the panel's station: those holding
	 * it, or else the nearest one.
	 */
	public static boolean fulfilsDisplayDetailedCriteria_nearestSiteLocalAreas(RvDEItem item, RvPanel panel) {
		Point3d P = panelPosition(panel);
		RvSiteStructure ss = item.getRelatedSiteStructure();
		RvSiteLocalAreaStructure slas = ss != null ? ss.getSiteLocalAreaStructure() : null;
		if (P == null || slas == null) return false;
		List<RvSiteLocalArea> nearest = new ArrayList<>();
		RvSiteLocalArea closest = null;
		double best = Double.POSITIVE_INFINITY;
		for (RvSiteLocalArea area : slas.areas()) {
			if (area.volume() == null) continue;
			double d = area.volume().distanceToSigned_raw(P.x, P.y, P.z);
			if (d <= 0) nearest.add(area);
			if (d < best) {
				best = d;
				closest = area;
			}
		}
		if (nearest.isEmpty() && closest != null) nearest.add(closest);
		return meetsOneOf(item, nearest);
	}

	private static boolean meetsOneOf(RvDEItem item, List<RvSiteLocalArea> areas) {
		RvBoundingBox bb = item.getBoundingBox();
		if (areas == null || !RvBoundingBox.isValid(bb)) return false;
		for (RvSiteLocalArea area : areas) {
			if (area != null && area.volume() != null && area.volume().contains3_raw(bb) != IRvRegion.IntersectState.EXCLUDED) return true;
		}
		return false;
	}

	/** Distance from P to the box (0 inside), optionally ignoring the heights (Y). */
	static double distanceToBox(RvBoundingBox bb, Point3d P, boolean bPlanar) {
		if (bb == null || !bb.isValid()) {
			return Double.MAX_VALUE;
		}
		double dx = Math.max(0, Math.max(bb.min().x - P.x, P.x - bb.max().x));
		double dy = bPlanar ? 0 : Math.max(0, Math.max(bb.min().y - P.y, P.y - bb.max().y));
		double dz = Math.max(0, Math.max(bb.min().z - P.z, P.z - bb.max().z));
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	// --------------------------------------------------------------------------------------------
	// Creation of items from items
	// --------------------------------------------------------------------------------------------

	/** An extruded polygon of this height on the surface of the line item (contour and holes). */
	public static RvDEItem createExtruded(RvLineItem line, double height, RvAppState appState) {
		List<Point3f> contour = line.getCopyCalculatedVertices(false);
		if (contour == null || contour.size() < 3) {
			return null;
		}
		RvGenericExtrudedPolygonItem item = new RvGenericExtrudedPolygonItem(appState, line.getRelatedProject());
		item.setGeometry_DUM(contour, line.getHolesCopy(false), height);
		return item;
	}

	// --------------------------------------------------------------------------------------------
	// Mouse edits
	// --------------------------------------------------------------------------------------------

	/**
	 * Moves P along the axis by the drag from the pivot's screen position to the mouse: each
	 * position is taken as the point of the axis line nearest to the camera ray through it.
	 */
	public static Point3f moveAlongAxis(Point3f P, Vector3f axis, Point2d mousePosition, Point2d mousePositionPivot, RvCanvas3D canvas, IRvProject project) {
		Point3d eye = canvas.getCameraCoordinates(project);
		Vector3d dirMouse = canvas.getClickedDirection((int) mousePosition.x, (int) mousePosition.y, project);
		Vector3d dirPivot = canvas.getClickedDirection((int) mousePositionPivot.x, (int) mousePositionPivot.y, project);
		Vector3d A = new Vector3d(axis.x, axis.y, axis.z);
		if (eye == null || dirMouse == null || dirPivot == null || A.length() == 0) {
			return new Point3f(P);
		}
		A.normalize();
		Point3d O = new Point3d(P.x, P.y, P.z);
		double t = parameterOnLineNearestToRay(O, A, eye, dirMouse) - parameterOnLineNearestToRay(O, A, eye, dirPivot);
		return new Point3f((float) (P.x + t * A.x), (float) (P.y + t * A.y), (float) (P.z + t * A.z));
	}

	/** Parameter t of the point O + t*A (A unit) nearest to the ray E + s*D; 0 when parallel. */
	static double parameterOnLineNearestToRay(Point3d O, Vector3d A, Point3d E, Vector3d D) {
		Vector3d w = new Vector3d(O.x - E.x, O.y - E.y, O.z - E.z);
		double a = 1.0, b = A.dot(D), c = D.dot(D), d = A.dot(w), e = D.dot(w);
		double den = a * c - b * b;
		if (Math.abs(den) < 1e-12) {
			return 0;
		}
		return (b * e - c * d) / den;
	}

	/**
	 * The scale a drag gives to an item around its center: the screen distance from the center
	 * to the mouse over the screen distance from the center to where the drag started (the
	 * pivot, or the pivot's corner when the drag started on the center).
	 */
	public static double getScaleToApply(int mouseX, int mouseY, int mousePosPivotX, int mousePosPivotY, RvCanvas3D canvas, Point3d pivotBoxCorner, Point3d center, IRvProject project) {
		Point2d c2 = canvas.get3DTo2DPoint(center);
		if (c2 == null) {
			return 1.0;
		}
		double d0 = Math.hypot(mousePosPivotX - c2.x, mousePosPivotY - c2.y);
		if (d0 < 1e-9 && pivotBoxCorner != null) {
			Point2d k2 = canvas.get3DTo2DPoint(pivotBoxCorner);
			d0 = k2 != null ? Math.hypot(k2.x - c2.x, k2.y - c2.y) : 0;
		}
		return d0 < 1e-9 ? 1.0 : Math.hypot(mouseX - c2.x, mouseY - c2.y) / d0;
	}

	// --------------------------------------------------------------------------------------------
	// Java3D shapes
	// --------------------------------------------------------------------------------------------

	private static RvAppState.ElementStatus status(boolean isSelected, boolean isHovered) {
		return isSelected ? RvAppState.ElementStatus.SELECTED : (isHovered ? RvAppState.ElementStatus.HOVERED : RvAppState.ElementStatus.UNSELECTED);
	}

	private static Shape3D shape(GeometryArray geom, Appearance app, boolean isPickable) {
		Shape3D shp = new Shape3D(geom, app);
		shp.setPickable(isPickable);
		shp.setCapability(Shape3D.ALLOW_PICKABLE_READ);
		shp.setCapability(Shape3D.ENABLE_PICK_REPORTING);
		return shp;
	}

	/** Segment P1-P2 as a line shape, in the colors of the element's state. */
	public static Shape3D getShapeLineAsLineArray(double x1, double y1, double z1, double x2, double y2, double z2, Color basisColor, String drawStyle, boolean isPickable, float zOffset, boolean bOnlyIfSelectedOrHovered, RvCanvas3D canvas, boolean isSelected, boolean isHovered, String behaviorType) {
		if (bOnlyIfSelectedOrHovered && !isSelected && !isHovered) {
			return null;
		}
		RvAppState.ElementStatus status = status(isSelected, isHovered);
		Appearance app = RvCanvas3D.getAppearanceInstance(status, drawStyle, behaviorType, null, basisColor, canvas, false);
		Col3f col = RvCanvas3D.getLineColor(status, drawStyle, basisColor, app, canvas);
		LineArray la = new LineArray(2, GeometryArray.COORDINATES | GeometryArray.COLOR_3);
		la.setCoordinate(0, new double[] { x1, y1, z1 + zOffset });
		la.setCoordinate(1, new double[] { x2, y2, z2 + zOffset });
		la.setColor(0, col);
		la.setColor(1, col);
		return shape(la, app, isPickable);
	}

	/** The polyline (closed or not) as a line shape of this color, width and pattern. */
	public static Shape3D getShapeLinesAsLineArray(List<Point3f> pts, boolean bClosed, boolean isPickable, float zOffset, Col3f col, int lineWidth, int linePattern) {
		if (pts == null || pts.size() < 2) {
			return null;
		}
		int nbSegments = bClosed ? pts.size() : pts.size() - 1;
		LineArray la = new LineArray(2 * nbSegments, GeometryArray.COORDINATES | GeometryArray.COLOR_3);
		for (int i = 0; i < nbSegments; i++) {
			Point3f A = pts.get(i), B = pts.get((i + 1) % pts.size());
			la.setCoordinate(2 * i, new float[] { A.x, A.y, A.z + zOffset });
			la.setCoordinate(2 * i + 1, new float[] { B.x, B.y, B.z + zOffset });
			la.setColor(2 * i, col);
			la.setColor(2 * i + 1, col);
		}
		Appearance app = new Appearance();
		app.setLineAttributes(new LineAttributes(lineWidth, linePattern, true));
		return shape(la, app, isPickable);
	}

	/**
	 * The polyline translated by (dx, dy, dz) as a closed line shape, or as the triangles of a
	 * fan when it is a surface, in the colors of the element's state.
	 */
	public static Shape3D getShapeLinesAsLineArray(List<Point3f> pts, double dx, double dy, double dz, Color basisColor, String drawStyle, boolean isTriangulated, boolean isPickable, float zOffset, boolean bClosed, RvCanvas3D canvas, boolean isSelected, boolean isHovered, String behaviorType) {
		if (pts == null || pts.size() < 2) {
			return null;
		}
		RvAppState.ElementStatus status = status(isSelected, isHovered);
		Appearance app = RvCanvas3D.getAppearanceInstance(status, drawStyle, behaviorType, null, basisColor, canvas, false);
		if (isTriangulated && pts.size() >= 3) {
			return shape(fan(pts, dx, dy, dz + zOffset), app, isPickable);
		}
		Col3f col = RvCanvas3D.getLineColor(status, drawStyle, basisColor, app, canvas);
		int nbSegments = bClosed ? pts.size() : pts.size() - 1;
		LineArray la = new LineArray(2 * nbSegments, GeometryArray.COORDINATES | GeometryArray.COLOR_3);
		for (int i = 0; i < nbSegments; i++) {
			Point3f A = pts.get(i), B = pts.get((i + 1) % pts.size());
			la.setCoordinate(2 * i, new double[] { A.x + dx, A.y + dy, A.z + dz + zOffset });
			la.setCoordinate(2 * i + 1, new double[] { B.x + dx, B.y + dy, B.z + dz + zOffset });
			la.setColor(2 * i, col);
			la.setColor(2 * i + 1, col);
		}
		return shape(la, app, isPickable);
	}

	private static TriangleArray fan(List<Point3f> pts, double dx, double dy, double dz) {
		int n = pts.size() - 2;
		TriangleArray ta = new TriangleArray(3 * n, GeometryArray.COORDINATES);
		for (int i = 0; i < n; i++) {
			Point3f[] tri = { pts.get(0), pts.get(i + 1), pts.get(i + 2) };
			for (int k = 0; k < 3; k++) {
				ta.setCoordinate(3 * i + k, new double[] { tri[k].x + dx, tri[k].y + dy, tri[k].z + dz });
			}
		}
		return ta;
	}

	public static void createLineAsLineArray(Group bg, Point3f P1, Point3f P2, Color basisColor, String drawStyle, boolean isPickable, float zOffset, boolean bOnlyIfSelectedOrHovered, RvCanvas3D canvas, boolean isSelected, boolean isHovered, String behaviorType) {
		Shape3D shp = getShapeLineAsLineArray(P1.x, P1.y, P1.z, P2.x, P2.y, P2.z, basisColor, drawStyle, isPickable, zOffset, bOnlyIfSelectedOrHovered, canvas, isSelected, isHovered, behaviorType);
		if (shp != null) bg.addChild(shp);
	}

	public static void createLinesAsLineArray(Group bg, List<Point3f> pts, Color basisColor, String drawStyle, boolean bClosed, boolean isPickable, float zOffset, boolean bOnlyIfSelectedOrHovered, RvCanvas3D canvas, boolean isSelected, boolean isHovered, String behaviorType) {
		if (bOnlyIfSelectedOrHovered && !isSelected && !isHovered) {
			return;
		}
		Shape3D shp = getShapeLinesAsLineArray(pts, 0, 0, 0, basisColor, drawStyle, false, isPickable, zOffset, bClosed, canvas, isSelected, isHovered, behaviorType);
		if (shp != null) bg.addChild(shp);
	}

	/** The polygon as a surface (a fan of triangles). */
	public static void createSurface(Group bg, List<Point3f> face, Color basisColor, String drawStyle, boolean bOnlyIfSelectedOrHovered, boolean isPickable, RvCanvas3D canvas, boolean isSelected, boolean isHovered, String behaviorType) {
		if ((bOnlyIfSelectedOrHovered && !isSelected && !isHovered) || face == null || face.size() < 3) {
			return;
		}
		Appearance app = RvCanvas3D.getAppearanceInstance(status(isSelected, isHovered), drawStyle, behaviorType, null, basisColor, canvas, false);
		bg.addChild(shape(fan(face, 0, 0, 0), app, isPickable));
	}

	/** The vertices as points; the selected one is drawn in the selected-vertex color. */
	public static void createVerticesAsPoints(Group bg, List<Point3f> pts, Color basisColor, int selectedVertexIndex, String drawStyle, boolean isPickable, boolean bAlways, RvCanvas3D canvas, boolean isSelected, boolean isHovered, String behaviorType) {
		if (pts == null || pts.isEmpty() || (!bAlways && !isSelected && !isHovered)) {
			return;
		}
		RvAppState.ElementStatus status = status(isSelected, isHovered);
		Appearance app = RvCanvas3D.getAppearanceInstance(status, drawStyle, behaviorType, null, basisColor, canvas, false);
		Col3f col = RvCanvas3D.getLineColor(status, drawStyle, basisColor, app, canvas);
		Col3f colSel = RvCanvas3D.getLineColor(RvAppState.ElementStatus.SELECTED_VERTEX, drawStyle, basisColor, app, canvas);
		PointArray pa = new PointArray(pts.size(), GeometryArray.COORDINATES | GeometryArray.COLOR_3);
		for (int i = 0; i < pts.size(); i++) {
			pa.setCoordinate(i, pts.get(i));
			pa.setColor(i, i == selectedVertexIndex ? colSel : col);
		}
		bg.addChild(shape(pa, app, isPickable));
	}

	/**
	 * The polyline as tubes of this radius (prisms of nbSides faces around each segment), for
	 * the 3D exports where lines have no width.
	 */
	public static void createLinesAsCylinders(Group bg, List<Point3f> pts, Color basisColor, float radius, int nbSides, int startIndex, String drawStyle, boolean bClosed, boolean isSelected, boolean isHovered, RvCanvas3D canvas, boolean isPickable, boolean bOnlyIfSelectedOrHovered, String behaviorType) {
		if (pts == null || pts.size() < 2 || radius <= 0 || nbSides < 3 || (bOnlyIfSelectedOrHovered && !isSelected && !isHovered)) {
			return;
		}
		int nbSegments = (bClosed ? pts.size() : pts.size() - 1) - Math.max(0, startIndex);
		if (nbSegments <= 0) {
			return;
		}
		TriangleArray ta = new TriangleArray(nbSegments * nbSides * 6, GeometryArray.COORDINATES | GeometryArray.COLOR_3);
		Col3f col = new Col3f(basisColor.getRed() / 255f, basisColor.getGreen() / 255f, basisColor.getBlue() / 255f);
		int v = 0;
		for (int s = 0; s < nbSegments; s++) {
			Point3f A = pts.get((startIndex + s) % pts.size()), B = pts.get((startIndex + s + 1) % pts.size());
			Vector3d axis = new Vector3d(B.x - A.x, B.y - A.y, B.z - A.z);
			if (axis.length() == 0) {
				axis.set(0, 0, 1);
			}
			axis.normalize();
			Vector3d u = Math.abs(axis.z) < 0.9 ? new Vector3d(0, 0, 1) : new Vector3d(1, 0, 0);
			u.cross(axis, u);
			u.normalize();
			Vector3d w = new Vector3d();
			w.cross(axis, u);
			for (int k = 0; k < nbSides; k++) {
				double a0 = 2 * Math.PI * k / nbSides, a1 = 2 * Math.PI * (k + 1) / nbSides;
				double[] o0 = { radius * (Math.cos(a0) * u.x + Math.sin(a0) * w.x), radius * (Math.cos(a0) * u.y + Math.sin(a0) * w.y), radius * (Math.cos(a0) * u.z + Math.sin(a0) * w.z) };
				double[] o1 = { radius * (Math.cos(a1) * u.x + Math.sin(a1) * w.x), radius * (Math.cos(a1) * u.y + Math.sin(a1) * w.y), radius * (Math.cos(a1) * u.z + Math.sin(a1) * w.z) };
				double[][] quad = {
						{ A.x + o0[0], A.y + o0[1], A.z + o0[2] }, { B.x + o0[0], B.y + o0[1], B.z + o0[2] },
						{ B.x + o1[0], B.y + o1[1], B.z + o1[2] }, { A.x + o1[0], A.y + o1[1], A.z + o1[2] } };
				int[] order = { 0, 1, 2, 0, 2, 3 };
				for (int idx : order) {
					ta.setCoordinate(v, quad[idx]);
					ta.setColor(v++, col);
				}
			}
		}
		bg.addChild(shape(ta, new Appearance(), isPickable));
	}
}
