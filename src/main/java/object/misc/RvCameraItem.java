/*
 * Camera item that keeps a field of view beside the inherited matrix and draws a wire pyramid from
 * its local origin. setParameters_DUM sets the matrix and the angle, then marks the item valid and
 * recomputes its inner fields. createGeometryInstance builds lines only once the item is valid.
 * The angle goes into the text description as "FOV" and into binary records as one float after the
 * matrix, and it is read back through the hooks RvOrientedPointItem calls.
 */
package object.misc;

import app.appstate.RvAppState;
import app.project.RvProject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.LineArray;

import tuples.Matrices.Mat4f;
import tuples.Points.Point3f;

/**
 * A camera of the 4D planning: its matrix places it (looking along its local -Z, up along local
 * Y) and it has a field of view (radians). Drawn as the pyramid of its view, 1 m deep.
 */
public class RvCameraItem extends RvOrientedPointItem {

	public static final int classId = 1003;

	private float m_fieldOfView = (float) Math.toRadians(60);

	public RvCameraItem() {
	}

	public RvCameraItem(RvAppState appState, RvProject project) {
		super(appState, project);
	}

	@Override public int classId() { return classId; }
	@Override public String type() { return "Camera"; }

	public void setParameters_DUM(Mat4f mtx, float fieldOfView) {
		setTransformationMatrix_DUM(mtx);
		m_fieldOfView = fieldOfView;
		// The validity flag and calculateInnerFields come only after both the matrix and the angle
		// are set.
		m_isValid = true;
		calculateInnerFields();
	}

	public float fieldOfView() {
		return m_fieldOfView;
	}

	@Override
	public Object createGeometryInstance() {
		if (!m_isValid) return null;
		// Half-width of the far square at depth 1 is tan(fov/2): for 60°, t = tan(30°) ≈ 0.577, so
		// the corners are (±0.577, ±0.577, -1).
		float t = (float) Math.tan(m_fieldOfView / 2);
		Point3f O = new Point3f();
		Point3f[] C = { new Point3f(-t, -t, -1), new Point3f(t, -t, -1), new Point3f(t, t, -1), new Point3f(-t, t, -1) };
		// 16 vertices make 4 segment pairs, one per corner i: origin to corner i, then corner i to
		// corner (i+1)%4, so corner 3 links back to corner 0 and closes the square.
		LineArray la = new LineArray(16, GeometryArray.COORDINATES);
		for (int i = 0; i < 4; i++) {
			la.setCoordinate(4 * i, O);
			la.setCoordinate(4 * i + 1, C[i]);
			la.setCoordinate(4 * i + 2, C[i]);
			la.setCoordinate(4 * i + 3, C[(i + 1) % 4]);
		}
		return la;
	}

	@Override
	public List<String> getMyInnerDescription() {
		List<String> lines = super.getMyInnerDescription();
		// The parent splits this line on "::" and trims the value, so it reads back as tag "FOV".
		lines.add("FOV:: " + m_fieldOfView);
		return lines;
	}

	@Override
	protected void readDescriptionLine(String tag, String value) {
		// Other tags are ignored; a value that is not a float throws NumberFormatException.
		if ("FOV".equals(tag)) m_fieldOfView = Float.parseFloat(value);
	}

	@Override
	protected void writeBinaryOwnData(DataOutputStream dos) throws IOException {
		dos.writeFloat(m_fieldOfView);
	}

	@Override
	protected void readBinaryOwnData(DataInputStream dis) throws IOException {
		// Reads the single float that writeBinaryOwnData wrote, in the same place after the
		// matrix.
		m_fieldOfView = dis.readFloat();
	}
}
