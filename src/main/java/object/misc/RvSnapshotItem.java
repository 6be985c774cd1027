package object.misc;

import app.appstate.RvAppState;
import app.project.RvProject;
import app.site.RvSiteStructure;

import demolition.RvVirtualStationBuilder;

import io.LocSourceType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import notifications.IRvNotifProgress;
import notifications.RvNotificationsManager;

import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.LineArray;

import pov.RvLocator;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

import util.geom.RvMatrixTransformation;
import util.logging.Rvlog;

/**
 * A saved view: the eye is the item's point, the view frame its matrix (looking along local -Z,
 * up along local Y), with the distance to the point in sight, the field of view (radians) and
 * the station the view was taken from, if any.
 */
public class RvSnapshotItem extends RvOrientedPointItem {

	public static final int classId = 1002;

	private double m_fieldOfView = Math.toRadians(60);
	private double m_distanceInSight = 1;

	public RvSnapshotItem() {
	}

	public RvSnapshotItem(RvAppState appState, RvProject project) {
		super(appState, project);
	}

	@Override public int classId() { return classId; }
	@Override public String type() { return "Snapshot"; }

	/**
	 * The view from the eye towards the point in sight (data system), with the data system's Y
	 * as up, taken from the named station (empty: none).
	 */
	public void set_DUM(Point3d eye, Point3d pointInSight, double fieldOfView, String locatorName) {
		Vector3d dir = new Vector3d(pointInSight.x - eye.x, pointInSight.y - eye.y, pointInSight.z - eye.z);
		m_distanceInSight = dir.length();
		if (m_distanceInSight == 0) {
			dir.set(0, 0, -1);
			m_distanceInSight = 1;
		}
		dir.normalize();
		Vector3d Z = new Vector3d(-dir.x, -dir.y, -dir.z);
		Vector3d up = Math.abs(dir.y) > 0.999 ? new Vector3d(0, 0, 1) : new Vector3d(0, 1, 0);
		Vector3d X = new Vector3d();
		X.cross(up, Z);
		X.normalize();
		Vector3d Y = new Vector3d();
		Y.cross(Z, X);
		setTransformationMatrix_DUM(new Mat4f(RvMatrixTransformation.getTransformationMatrix_4d(eye, X, Y, Z)));
		m_fieldOfView = fieldOfView;
		m_srcLocatorName = locatorName;
		m_isValid = true;
		calculateInnerFields();
	}

	public double fieldOfView() {
		return m_fieldOfView;
	}

	/** The point the view looks at, local or in the data system. */
	public Point3f getPointInSight(boolean bInLocalSystem) {
		Point3f P = new Point3f(0, 0, (float) -m_distanceInSight);
		if (!bInLocalSystem) getTransformationMatrixByRef().transform(P);
		return P;
	}

	/** The station the view was taken from, if it is in the site. */
	public RvLocator getHookedLocator() {
		RvSiteStructure ss = getRelatedSiteStructure();
		return (ss == null || m_srcLocatorName == null || m_srcLocatorName.isEmpty()) ? null : ss.getLocator(m_srcLocatorName);
	}

	/** Whether the view can be shown in its station's panoramic view. */
	public boolean isAvailableInPOV() {
		return getHookedLocator() != null;
	}

	/**
	 * Makes a point-of-interest station at the view (named and commented after the snapshot);
	 * the station is saved in the background. Returns the line reporting the conversion.
	 */
	public String convertToPOI() {
		RvProject project = getRelatedProject();
		Mat4d matInCommon = RvMatrixTransformation.prod(new Mat4d[] { project.getMatDataToCommon(false), getTransformMatrix_4d() });
		RvVirtualStationBuilder builder = RvVirtualStationBuilder.create(project, matInCommon, LocSourceType.POI, getName(), true);
		builder.setComment(comments());
		IRvNotifProgress notif = (IRvNotifProgress) RvNotificationsManager.createNotif("", builder.getName(), 0f);
		builder.calculate()
				.thenCompose(v -> builder.saveStation(null, null, builder.getNodeParent(), true, notif))
				.exceptionally(t -> {
					Rvlog.logger.error(Rvlog.toString(t));
					notif.fail(t.getMessage());
					return null;
				});
		return getName() + " -> " + builder.getName();
	}

	/** The eye and the line of sight. */
	@Override
	public Object createGeometryInstance() {
		if (!m_isValid) return null;
		LineArray la = new LineArray(2, GeometryArray.COORDINATES);
		la.setCoordinate(0, new Point3f());
		la.setCoordinate(1, getPointInSight(true));
		return la;
	}

	@Override
	public List<String> getMyInnerDescription() {
		List<String> lines = super.getMyInnerDescription();
		lines.add("FOV:: " + m_fieldOfView);
		lines.add("DISTANCE IN SIGHT:: " + m_distanceInSight);
		return lines;
	}

	@Override
	protected void readDescriptionLine(String tag, String value) {
		switch (tag) {
		case "FOV" -> m_fieldOfView = Double.parseDouble(value);
		case "DISTANCE IN SIGHT" -> m_distanceInSight = Double.parseDouble(value);
		default -> { }
		}
	}

	@Override
	protected void writeBinaryOwnData(DataOutputStream dos) throws IOException {
		dos.writeDouble(m_fieldOfView);
		dos.writeDouble(m_distanceInSight);
	}

	@Override
	protected void readBinaryOwnData(DataInputStream dis) throws IOException {
		m_fieldOfView = dis.readDouble();
		m_distanceInSight = dis.readDouble();
	}
}
