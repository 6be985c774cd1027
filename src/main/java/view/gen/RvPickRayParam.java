package view.gen;

import io.project.IRvProject;

import tuples.Matrices.Mat4d;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

/**
 * The picking rays of a mouse position and of the pivot position (where the drag started), in
 * the data system of one project: origin (eye) and direction to the point seen at the sighting
 * distance.
 */
public class RvPickRayParam {

	public Point3d eye;
	public Vector3d clickedDirection;
	/** ray of the pivot position; null without a pivot position */
	public Point3d eyePivot;
	public Vector3d clickedDirectionPivot;

	private RvPickRayParam() {
	}

	public RvPickRayParam(RvCanvas3D canvas, Point2d mousePositionPivot, Point2d mousePosition, IRvProject project) {
		if (mousePosition != null) {
			eye = canvas.getRayOrigin(mousePosition.x, mousePosition.y, project);
			clickedDirection = canvas.getClickedDirection(mousePosition.x, mousePosition.y, project);
		}
		if (mousePositionPivot != null) {
			eyePivot = canvas.getRayOrigin(mousePositionPivot.x, mousePositionPivot.y, project);
			clickedDirectionPivot = canvas.getClickedDirection(mousePositionPivot.x, mousePositionPivot.y, project);
		}
	}

	/** the point seen at the mouse position, at the sighting distance */
	public Point3d getPointAt() {
		return pointAt(eye, clickedDirection);
	}

	/** the point seen at the pivot position, at the sighting distance */
	public Point3d getPointAtPivot() {
		return pointAt(eyePivot, clickedDirectionPivot);
	}

	private static Point3d pointAt(Point3d origin, Vector3d dir) {
		if (origin == null || dir == null)
			return null;
		Point3d p = new Point3d(origin);
		p.add(dir);
		return p;
	}

	/** A copy of these rays, taken from the common system to the data system of the project. */
	public RvPickRayParam commonToData(IRvProject project) {
		RvPickRayParam r = new RvPickRayParam();
		r.eye = eye == null ? null : IRvProject.common2Data(eye, project);
		r.clickedDirection = clickedDirection == null ? null : IRvProject.common2Data(clickedDirection, project);
		r.eyePivot = eyePivot == null ? null : IRvProject.common2Data(eyePivot, project);
		r.clickedDirectionPivot = clickedDirectionPivot == null ? null : IRvProject.common2Data(clickedDirectionPivot, project);
		return r;
	}

	/** Moves the rays by the matrix (a null matrix leaves them). */
	public void applyMatrix(Mat4d m) {
		if (m == null)
			return;
		if (eye != null)
			m.transform(eye);
		if (clickedDirection != null)
			m.transform(clickedDirection);
		if (eyePivot != null)
			m.transform(eyePivot);
		if (clickedDirectionPivot != null)
			m.transform(clickedDirectionPivot);
	}
}
