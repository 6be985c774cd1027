/*
 * Models a partial torus from four parameters: inside radius, outside radius, signed sweep angle
 * and a flag for end sections. buildMesh and getCurve sample the same nbSteps()+1 angles, the
 * first as cross-section rings for the mesh and the second as points of the center circle.
 * getValue reads the face centers from the two ends of that curve. The parameters are stored as
 * tagged text by getParameterDescription and readParameter, and as binary by writeParameters and
 * readParameters, which must keep the same field order.
 */
package object.obj3d.volumes;

import app.appstate.RvAppState;
import app.project.RvProject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import properties.IProperty;
import properties.TypeField;

import tuples.Points.Point3d;
import tuples.Points.Point3f;

import util.model.primitives.RvPrimIndexedMesh;
import util.units.RvUtilUnits;

/**
 * A portion of circular torus (an elbow) around local Z: its center circle of radius (inside +
 * outside) / 2 lies in the plane z = 0, its tube has the diameter outside - inside, and it
 * turns from the X axis over m_angle (radians) towards Y, closed at both ends with sections.
 */
public class RvCircularTorusItem extends RvPrimitiveMeshItem {

	public static final int classId = 3409;
	/**
	 * NB_STEPS_PER_TURN is the number of arc steps for a full turn of 2π; NB_SIDES is the number
	 * of points on each cross-section ring.
	 */
	private static final int NB_STEPS_PER_TURN = 48, NB_SIDES = 16;

	public enum CircularTorusProperty implements IProperty {
		@Scriptable(aliases = "RADIUS_AVE", providerClass = RvCircularTorusItem.class) RADIUS_AVE(TypeField.LENGTH),
		@Scriptable(aliases = "CENTER_FACE1", providerClass = RvCircularTorusItem.class) CENTER_FACE1(TypeField.POSITION3),
		@Scriptable(aliases = "CENTER_FACE2", providerClass = RvCircularTorusItem.class) CENTER_FACE2(TypeField.POSITION3);

		private final TypeField m_typeField;

		CircularTorusProperty(TypeField typeField) {
			m_typeField = typeField;
		}

		@Override
		public TypeField getTypeField() {
			return m_typeField;
		}
	}

	/**
	 * The angle is signed: a positive value turns from +X towards +Y and a negative one towards
	 * -Y.
	 */
	private double m_insideRadius, m_outsideRadius, m_angle;
	private boolean m_bWithSections = true;

	public RvCircularTorusItem() {
	}

	public RvCircularTorusItem(RvAppState appState, RvProject project) {
		super(appState, project);
	}

	@Override public int classId() { return classId; }
	@Override public String type() { return "Circular torus"; }

	public void setWithSections_DUM(boolean val) { m_bWithSections = val; }
	public void setInsideRadius_DUM(double val) { m_insideRadius = val; }
	public void setOutsideRadius_DUM(double val) { m_outsideRadius = val; }
	public void setAngle_DUM(double val) { m_angle = val; }

	private int nbSteps() {
		// The step count is proportional to the sweep, with at least 2 steps. For example, an
		// angle of π/2 gives ceil(48 * 0.25) = 12 steps, and a tiny or zero angle still gives 2
		// steps, so there are always at least 3 arc points.
		return Math.max(2, (int) Math.ceil(NB_STEPS_PER_TURN * Math.abs(m_angle) / (2 * Math.PI)));
	}

	/** The center arc of the tube, in the data system, from the first face to the second. */
	public List<Point3f> getCurve() {
		// The mean radius, halfway between the inner and outer edges of the tube.
		double R = 0.5 * (m_insideRadius + m_outsideRadius);
		List<Point3f> curve = new ArrayList<>();
		int n = nbSteps();
		for (int k = 0; k <= n; k++) {
			double a = m_angle * k / n;
			Point3f P = new Point3f((float) (R * Math.cos(a)), (float) (R * Math.sin(a)), 0f);
			// Transforms the point in place from the local system to the data system through the
			// item matrix.
			getTransformationMatrixByRef().transform(P);
			curve.add(P);
		}
		return curve;
	}

	@Override
	public double volume_raw() {
		// Uses Pappus: the section area πr² times the path length R·|angle|. For example, inside
		// 1, outside 3 and angle π give r = 1 and R = 2, so the volume is 2π².
		double r = 0.5 * Math.abs(m_outsideRadius - m_insideRadius), R = 0.5 * (m_insideRadius + m_outsideRadius);
		return Math.PI * r * r * R * Math.abs(m_angle);
	}

	@Override
	protected RvPrimIndexedMesh buildMesh() {
		double r = 0.5 * (m_outsideRadius - m_insideRadius), R = 0.5 * (m_insideRadius + m_outsideRadius);
		// Unlike volume_raw, r is not made absolute here, so an inside radius not below the
		// outside one yields no mesh.
		if (m_angle == 0 || r <= 0) return null;
		int n = nbSteps();
		List<List<Point3d>> rings = new ArrayList<>();
		for (int k = 0; k <= n; k++) {
			double a = m_angle * k / n, c = Math.cos(a), s = Math.sin(a);
			List<Point3d> ring = new ArrayList<>();
			for (int i = 0; i < NB_SIDES; i++) {
				double b = 2 * Math.PI * i / NB_SIDES;
				// The distance of the tube point from local Z: at b = 0 it is R + r, the outside
				// radius, and at b = π it is R - r, the inside radius.
				double rho = R + r * Math.cos(b);
				ring.add(new Point3d(rho * c, rho * s, r * Math.sin(b)));
			}
			rings.add(ring);
		}
		// The last two flags, one for each end, both follow m_bWithSections, so the ends are
		// capped together or not at all.
		return loft(rings, true, m_bWithSections, m_bWithSections);
	}

	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		return Stream.concat(super.getAllPropertiesStream(), Stream.of(CircularTorusProperty.values()));
	}

	@Override
	public Object getValue(IProperty prop) {
		CircularTorusProperty p = prop.as(CircularTorusProperty.class);
		if (p == null) return super.getValue(prop);
		// The curve is built before the switch, even for RADIUS_AVE, which does not use it.
		List<Point3f> curve = getCurve();
		switch (p) {
		// The local mean radius is scaled into the data system, then converted to user units.
		case RADIUS_AVE: return RvUtilUnits.motorToUser(p, 0.5 * (m_insideRadius + m_outsideRadius) * getTransformationScale());
		// Both face centers come from the curve ends and are already in the data system.
		case CENTER_FACE1: return curve.get(0);
		case CENTER_FACE2: return curve.get(curve.size() - 1);
		default: return null;
		}
	}

	@Override
	protected List<String> getParameterDescription() {
		// Each line has the form "TAG:: value", with the flag written as 1 or 0; readParameter
		// takes the same tags back.
		return new ArrayList<>(List.of("INSIDE RADIUS:: " + m_insideRadius, "OUTSIDE RADIUS:: " + m_outsideRadius, "ANGLE:: " + m_angle, "WITH SECTIONS:: " + (m_bWithSections ? 1 : 0)));
	}

	@Override
	protected void readParameter(String tag, String value) {
		// Unknown tags are ignored and absent tags leave the current values unchanged; only "1"
		// reads as true.
		switch (tag) {
		case "INSIDE RADIUS" -> m_insideRadius = Double.parseDouble(value);
		case "OUTSIDE RADIUS" -> m_outsideRadius = Double.parseDouble(value);
		case "ANGLE" -> m_angle = Double.parseDouble(value);
		case "WITH SECTIONS" -> m_bWithSections = "1".equals(value);
		default -> { }
		}
	}

	@Override
	protected void writeParameters(DataOutputStream dos) throws IOException {
		// The order is inside radius, outside radius, angle, then the flag; readParameters reads
		// them back in exactly that order.
		for (double d : new double[] { m_insideRadius, m_outsideRadius, m_angle }) dos.writeDouble(d);
		dos.writeBoolean(m_bWithSections);
	}

	@Override
	protected void readParameters(DataInputStream dis) throws IOException {
		m_insideRadius = dis.readDouble();
		m_outsideRadius = dis.readDouble();
		m_angle = dis.readDouble();
		m_bWithSections = dis.readBoolean();
	}
}
