/*
 * Trihedron item drawn as three coloured axis segments. It exposes its axes as three editable
 * direction properties, read from and written into the matrix columns. createFromCS builds one
 * from a coordinate system's inner-to-parent transform and adds it to a group through the
 * project's DE. The axis length is kept in descriptions as "AXIS LENGTH" and in binary records as
 * one float after the matrix.
 */
package object.misc;

import app.appstate.RvAppState;
import app.group.RvGroupStructureNode;
import app.project.RvProject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.stream.Stream;

import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.LineArray;

import properties.IProperty;
import properties.TypeField;

import tuples.Matrices.Mat4f;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

import util.geom.RvCoordinateSystem;

/** A coordinate system shown as its three axes, of m_axisLength each, from its origin. */
public class RvTrihedronItem extends RvOrientedPointItem {

	public static final int classId = 1004;

	/**
	 * Each constant's ordinal is the matrix column it reads and writes (X 0, Y 1, Z 2), so
	 * reordering the constants changes which axis each property maps to.
	 */
	public enum TrihedronProperty implements IProperty {
		@Scriptable(aliases = "CS_AXISX", providerClass = RvTrihedronItem.class) CS_AXISX(TypeField.DIRECTION3),
		@Scriptable(aliases = "CS_AXISY", providerClass = RvTrihedronItem.class) CS_AXISY(TypeField.DIRECTION3),
		@Scriptable(aliases = "CS_AXISZ", providerClass = RvTrihedronItem.class) CS_AXISZ(TypeField.DIRECTION3);

		private final TypeField m_typeField;

		TrihedronProperty(TypeField typeField) {
			m_typeField = typeField;
		}

		@Override
		public TypeField getTypeField() {
			return m_typeField;
		}
	}

	/**
	 * Default 1; in the code shown here only reading a description or a binary record changes it.
	 */
	private float m_axisLength = 1f;

	public RvTrihedronItem() {
	}

	public RvTrihedronItem(RvAppState appState, RvProject project) {
		super(appState, project);
	}

	@Override public int classId() { return classId; }
	@Override public String type() { return "Trihedron"; }

	/** The trihedron of the coordinate system, named after it and added to the group. */
	public static RvTrihedronItem createFromCS(RvCoordinateSystem cs, RvGroupStructureNode groupNode) {
		RvProject project = (RvProject) cs.getProject();
		RvTrihedronItem item = new RvTrihedronItem(RvAppState.getCurrent(), project);
		// The coordinate system's transform is converted to a float matrix and set before the item
		// is named, finished and added.
		item.setTransformationMatrix_DUM(new Mat4f(cs.getTransformInnerToParent()));
		item.m_isValid = true;
		item.name(cs.getSystemName(), false);
		item.doneCreating_DUM();
		project.getDE().processAddItem(item, groupNode);
		return item;
	}

	@Override
	public Object createGeometryInstance() {
		if (!m_isValid) return null;
		LineArray la = new LineArray(6, GeometryArray.COORDINATES | GeometryArray.COLOR_3);
		// One colour per axis: X red, Y green, Z blue. Both ends of a segment get the same colour,
		// so each line is a single colour.
		float[][] colors = { { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 } };
		for (int i = 0; i < 3; i++) {
			// The end lies m_axisLength along axis i: for i = 1 and length 1 it is (0, 1, 0).
			Point3f end = new Point3f(i == 0 ? m_axisLength : 0, i == 1 ? m_axisLength : 0, i == 2 ? m_axisLength : 0);
			la.setCoordinate(2 * i, new Point3f());
			la.setCoordinate(2 * i + 1, end);
			la.setColor(2 * i, colors[i]);
			la.setColor(2 * i + 1, colors[i]);
		}
		return la;
	}

	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		// The parent's properties come first, with the three axis properties appended after them.
		return Stream.concat(super.getAllPropertiesStream(), Stream.of(TrihedronProperty.values()));
	}

	@Override
	public IProperty.EditableState isPropertyEditable(IProperty prop, Object context) {
		// Non-axis properties go to the parent; the axes are editable exactly when the item can be
		// edited, read-only otherwise.
		if (prop.as(TrihedronProperty.class) == null) return super.isPropertyEditable(prop, context);
		return itemCanBeEdited() ? IProperty.EditableState.ENABLED : IProperty.EditableState.READ_ONLY;
	}

	/** The axes are the unit columns of the matrix. */
	@Override
	public Object getValue(IProperty prop) {
		TrihedronProperty p = prop.as(TrihedronProperty.class);
		if (p == null) return super.getValue(prop);
		Mat4f mtx = getTransformationMatrixByRef();
		int c = p.ordinal();
		// Column c holds the axis scaled by the matrix. Normalizing gives the unit direction, and
		// a zero column is returned as the zero vector rather than normalized.
		Vector3d v = new Vector3d(mtx.getElement(0, c), mtx.getElement(1, c), mtx.getElement(2, c));
		if (v.length() > 0) v.normalize();
		return v;
	}

	/** Sets one axis; the matrix keeps its scale. */
	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEvents) {
		TrihedronProperty p = prop.as(TrihedronProperty.class);
		if (p == null) return super.setValueDirect(prop, newValue, bFireEvents);
		// Only a Tuple3d is accepted, bound through pattern matching; any other value is refused
		// with false.
		if (!(newValue instanceof org.jogamp.vecmath.Tuple3d t)) return false;
		// The old value is taken before the change so it can be passed on in
		// compileAndInformWorld.
		Object oldValue = getValue(prop);
		Vector3d v = new Vector3d(t.x, t.y, t.z);
		// A zero vector has no direction and is refused.
		if (v.length() == 0) return false;
		v.normalize();
		// The unit direction is rescaled by the current scale: (0, 2, 0) with a scale of 1.5
		// becomes (0, 1.5, 0).
		v.scale(getTransformationScale());
		// Only the rows 0 to 2 of this axis's column are rewritten; the other columns and the
		// translation keep their values.
		Mat4f mtx = getTransformationMatrix();
		mtx.setElement(0, p.ordinal(), (float) v.x);
		mtx.setElement(1, p.ordinal(), (float) v.y);
		mtx.setElement(2, p.ordinal(), (float) v.z);
		setTransformationMatrix_DUM(mtx);
		// Events follow bFireEvents.
		compileAndInformWorld(prop, oldValue, true, bFireEvents, bFireEvents);
		return true;
	}

	@Override
	public List<String> getMyInnerDescription() {
		List<String> lines = super.getMyInnerDescription();
		lines.add("AXIS LENGTH:: " + m_axisLength);
		return lines;
	}

	@Override
	protected void readDescriptionLine(String tag, String value) {
		// Other tags are ignored; a value that is not a float throws NumberFormatException.
		if ("AXIS LENGTH".equals(tag)) m_axisLength = Float.parseFloat(value);
	}

	@Override
	protected void writeBinaryOwnData(DataOutputStream dos) throws IOException {
		dos.writeFloat(m_axisLength);
	}

	@Override
	protected void readBinaryOwnData(DataInputStream dis) throws IOException {
		// Reads the float that writeBinaryOwnData wrote after the matrix.
		m_axisLength = dis.readFloat();
	}
}
