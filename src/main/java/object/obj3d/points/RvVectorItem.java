/*
 * A vector rooted at the item's point. Vertex 0 is the origin from the base class, and vertex 1 is
 * the origin plus m_vector. The bounding boxes are the base ones extended by that end, and the
 * drawn shape is the segment between the two vertices. The vector is stored after the position in
 * both persistence forms.
 */
package object.obj3d.points;

import app.appstate.RvAppState;
import app.project.RvProject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.LineArray;

import tuples.Points.Point3f;
import tuples.Vectors.Vector3f;

/** A vector: an origin (the item's point) and a direction with its length, drawn as a segment. */
public class RvVectorItem extends RvPointBaseItem {

	public static final int classId = 3205;

	/** In the data system. */
	private Vector3f m_vector = new Vector3f(0, 0, 1);

	public RvVectorItem() {
	}

	public RvVectorItem(RvAppState appState, RvProject project) {
		super(appState, project);
	}

	@Override public int classId() { return classId; }
	@Override public String type() { return "Vector"; }

	public Vector3f getVector() {
		return new Vector3f(m_vector);
	}

	public void setVector(Vector3f v, boolean bFireEvent) {
		// The argument is copied, so later changes to the caller's vector do not reach the item.
		m_vector = new Vector3f(v);
		// The boxes are recomputed before the shape is marked obsolete, so a rebuilt shape uses
		// the new end.
		calculateInnerFields();
		makeShapeObsolete();
		if (bFireEvent) fireEventSpecificDataModified(false);
	}

	/** The origin and the end of the vector. */
	@Override
	public int nbVertices() {
		return m_isValid ? 2 : 0;
	}

	@Override
	public Point3f getCopyVertex(int index, boolean bInLocalSystem) {
		// Index 0 and any index other than 1 fall through to the base class: the center, or null.
		if (index != 1) return super.getCopyVertex(index, bInLocalSystem);
		if (!m_isValid) return null;
		Point3f P = new Point3f(m_vector);
		// The offset is added as it is, without the item's matrix; for example, a center of
		// (1,0,0) and a vector of (0,0,1) give (0,0,1) locally and (1,0,1) in the data system.
		if (!bInLocalSystem) P.add(getCenter());
		return P;
	}

	@Override
	public void calculateInnerFields() {
		super.calculateInnerFields();
		if (m_isValid) {
			// Both boxes are extended by the end, so the whole segment falls inside them.
			m_BB.add(getCopyVertex(1, false));
			m_innerBB.add(getCopyVertex(1, true));
		}
	}

	@Override
	public Object createGeometryInstance() {
		if (!m_isValid) return null;
		LineArray la = new LineArray(2, GeometryArray.COORDINATES);
		la.setCoordinate(0, new Point3f());
		la.setCoordinate(1, new Point3f(m_vector));
		return la;
	}

	@Override
	public List<String> getMyInnerDescription() {
		List<String> lines = super.getMyInnerDescription();
		lines.add("VECTOR:: " + m_vector.x + " " + m_vector.y + " " + m_vector.z);
		return lines;
	}

	@Override
	protected void readDescriptionLine(String tag, String value) {
		if ("VECTOR".equals(tag)) {
			String[] v = value.split("\\s+");
			// Only the field is replaced here; instantiateInnerFieldsWithThisDescription
			// recomputes the boxes after all the lines are read.
			m_vector = new Vector3f(Float.parseFloat(v[0]), Float.parseFloat(v[1]), Float.parseFloat(v[2]));
		} else {
			super.readDescriptionLine(tag, value);
		}
	}

	@Override
	protected void writeBinaryOwnData(DataOutputStream dos) throws IOException {
		dos.writeFloat(m_vector.x);
		dos.writeFloat(m_vector.y);
		dos.writeFloat(m_vector.z);
	}

	@Override
	protected void readBinaryOwnData(DataInputStream dis) throws IOException {
		// readBinarySpecificData recomputes the boxes after this hook returns.
		m_vector = new Vector3f(dis.readFloat(), dis.readFloat(), dis.readFloat());
	}
}
