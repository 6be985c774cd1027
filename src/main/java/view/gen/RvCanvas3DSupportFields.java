package view.gen;

import app.project.RvProject;

import io.project.IRvProject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.gen.RvBoundingBox;
import util.geom.RvCartesianSystem;
import util.picking.RvPickPointInfo;

import octree.IRvOctreeComponent;

/**
 * A still copy of a camera, in the data system of one project, for the work done away from the
 * canvas (octree visibility and picking): the eye, its axes (looking along -Z), the clip
 * distances, the size in pixels and the size of a pixel at one metre.
 */
public class RvCanvas3DSupportFields {

	private final IRvProject m_project;
	private final double m_frontClip;
	private final double m_backClip;
	private final int m_width;
	private final int m_height;
	private final Point3d m_eye;
	private final Vector3d m_right;
	private final Vector3d m_up;
	private final Vector3d m_direction;
	/** size of a pixel at one metre in perspective, or in metres in orthographic */
	private final double m_pixelSize;
	private final boolean m_bOrthographic;
	private final RvCanvas3D m_canvas;

	/** A camera given by its axes: the origin of the system is the eye, its Z axis points back. */
	public RvCanvas3DSupportFields(IRvProject project, double frontClip, double backClip, int width, int height,
			RvCartesianSystem view, double pixelSize) {
		m_project = project;
		m_frontClip = frontClip;
		m_backClip = backClip;
		m_width = width;
		m_height = height;
		m_eye = view.getOrigin();
		m_right = view.axisX_double();
		m_up = view.axisY_double();
		m_direction = view.axisZ_double();
		m_direction.negate();
		m_pixelSize = pixelSize;
		m_bOrthographic = false;
		m_canvas = null;
	}

	RvCanvas3DSupportFields(RvCanvas3D canvas, IRvProject project) {
		m_canvas = canvas;
		m_project = project;
		m_frontClip = canvas.frontClipDistance();
		m_backClip = canvas.backClipDistance();
		m_width = Math.max(1, canvas.getWidth());
		m_height = Math.max(1, canvas.getHeight());
		m_eye = new Point3d();
		m_direction = new Vector3d();
		m_up = new Vector3d();
		canvas.getLookAtParameters(m_direction, m_eye, m_up, project);
		m_right = new Vector3d();
		m_right.cross(m_direction, m_up);
		m_right.normalize();
		m_bOrthographic = canvas.projectionMode() == RvCanvas3D.ProjectionMode.ORTHOGRAPHIC;
		m_pixelSize = canvas.getImagePlateWidthInMeters() / m_width;
	}

	public Point3d getEye() { return new Point3d(m_eye); }

	public Vector3d getDirection() { return new Vector3d(m_direction); }

	/**
	 * Rays of the mouse and of the pivot pixels, in the data system of the project: the point at
	 * one metre along each ray and the unit direction of each. Any output may be null.
	 */
	public void getMouseInfoInDataSystem(int mouseX, int mouseY, int pivotX, int pivotY, IRvProject project, Point3d pointAt,
			Point3d pivotPointAt, Vector3d direction, Vector3d directionPivot) {
		ray(mouseX, mouseY, project, pointAt, direction);
		ray(pivotX, pivotY, project, pivotPointAt, directionPivot);
	}

	private void ray(int px, int py, IRvProject project, Point3d pointAt, Vector3d dir) {
		double ux = (px - m_width / 2.0) * m_pixelSize;
		double uy = (m_height / 2.0 - py) * m_pixelSize;
		Point3d origin = new Point3d(m_eye);
		Vector3d d = new Vector3d(m_direction);
		if (m_bOrthographic) {
			origin.scaleAdd(ux, m_right, origin);
			origin.scaleAdd(uy, m_up, origin);
		} else {
			d.scaleAdd(ux, m_right, d);
			d.scaleAdd(uy, m_up, d);
		}
		d.normalize();
		Point3d at = new Point3d(origin);
		at.add(d);
		Point3d atOut = IRvProject.common2Data(IRvProject.data2Common(at, m_project), project);
		Vector3d dOut = IRvProject.common2Data(IRvProject.data2Common(d, m_project), project);
		if (pointAt != null)
			pointAt.set(atOut);
		if (dir != null)
			dir.set(dOut);
	}

	/**
	 * true when the box is in front of the eye, within the back clip distance, and looks at least
	 * nbPixelsMin pixels wide (radius < 0: the half diagonal of the box).
	 */
	public boolean isVisibleFromHere(RvBoundingBox bb, double radius, int nbPixelsMin) {
		if (!RvBoundingBox.isValid(bb))
			return false;
		Point3d c = new Point3d(bb.center());
		double r = radius >= 0 ? radius : new Point3d(bb.min()).distance(new Point3d(bb.max())) / 2;
		Vector3d toC = new Vector3d(m_eye, c);
		double depth = toC.dot(m_direction);
		if (depth + r < m_frontClip || depth - r > m_backClip)
			return false;
		if (nbPixelsMin <= 0)
			return true;
		double sizePx = m_bOrthographic ? 2 * r / m_pixelSize : 2 * r / (Math.max(depth, m_frontClip) * m_pixelSize);
		return sizePx >= nbPixelsMin;
	}

	/** The picked points of the models under the pixel, for the projects of the panel, nearest first. */
	public List<RvPickPointInfo> getPickResults(int x, int y, RvPanel panel, Predicate<IRvOctreeComponent> pickable,
			double tolerance, boolean bClosestOnly) {
		List<RvPickPointInfo> res = new ArrayList<>();
		// each hit's distance from the eye of its project's ray (the projects' systems keep distances)
		Map<RvPickPointInfo, Double> distances = new IdentityHashMap<>();
		if (m_canvas == null)
			return res;
		for (RvScenegraphLight sg : m_canvas.getSceneGraphManager().scenegraphs()) {
			if (!(sg.project() instanceof RvProject))
				continue;
			RvProject project = (RvProject) sg.project();
			if (project.getGroupStructure() == null || project.getGroupStructure().getModel3DOctree() == null
					|| project.getGroupStructure().getModel3DOctree().getRoot() == null)
				continue;
			RvCanvas3DSupportFields fields = new RvCanvas3DSupportFields(m_canvas, project);
			Point3d at = new Point3d();
			Vector3d dir = new Vector3d();
			fields.ray(x, y, project, at, dir);
			at.sub(dir);
			RvCanvas3DSupportFields rayFields = fields.withRay(at, dir);
			List<RvPickPointInfo> pis = project.getGroupStructure().getModel3DOctree().getRoot().getPickResults(rayFields, pickable, 0,
					null, bClosestOnly);
			if (pis != null)
				for (RvPickPointInfo pi : pis) {
					distances.put(pi, at.distance(pi.getPoint()));
					res.add(pi);
				}
		}
		res.sort(Comparator.comparingDouble(distances::get));
		if (bClosestOnly && res.size() > 1)
			res.subList(1, res.size()).clear();
		return res;
	}

	private RvCanvas3DSupportFields(RvCanvas3DSupportFields src, Point3d eye, Vector3d dir) {
		m_canvas = src.m_canvas;
		m_project = src.m_project;
		m_frontClip = src.m_frontClip;
		m_backClip = src.m_backClip;
		m_width = src.m_width;
		m_height = src.m_height;
		m_eye = new Point3d(eye);
		m_direction = new Vector3d(dir);
		m_up = src.m_up;
		m_right = src.m_right;
		m_pixelSize = src.m_pixelSize;
		m_bOrthographic = src.m_bOrthographic;
	}

	/** the same camera with its eye and sight moved onto this ray */
	RvCanvas3DSupportFields withRay(Point3d eye, Vector3d dir) {
		return new RvCanvas3DSupportFields(this, eye, dir);
	}
}
