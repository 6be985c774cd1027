/*
 * Builds a mesh for a sector of a torus with a rectangular cross-section, swept around local Z.
 * buildMesh places the same four-corner section at evenly spaced angles from 0 to m_angle and
 * joins them with loft, capping both ends only with sections. A negative angle sweeps towards -Y.
 * The _DUM setters only store values, so the mesh changes only after rebuild. The text description
 * and the binary record carry the same fields in the same order.
 */
package object.obj3d.volumes;

import app.appstate.RvAppState;
import app.project.RvProject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import tuples.Points.Point3d;

import util.model.primitives.RvPrimIndexedMesh;

/**
 * A portion of torus of rectangular section around local Z: from the inside radius to the
 * outside one, of height m_height centered on z = 0, turning from the X axis over m_angle
 * (radians) towards Y, closed at both ends when it has sections.
 */
public class RvRectangularTorusItem extends RvPrimitiveMeshItem {

	public static final int classId = 3407;
	/**
	 * The number of segments used for a full turn; a partial sweep gets a proportional share.
	 */
	private static final int NB_STEPS_PER_TURN = 48;

	private double m_insideRadius, m_outsideRadius, m_height, m_angle;
	private boolean m_bWithSections = false;

	public RvRectangularTorusItem() {
	}

	public RvRectangularTorusItem(RvAppState appState, RvProject project) {
		super(appState, project);
	}

	@Override public int classId() { return classId; }
	@Override public String type() { return "Rectangular torus"; }

	public void setWithSections(boolean val, boolean bRecalculateShape, boolean bFireEvent) {
		m_bWithSections = val;
		if (bRecalculateShape) rebuild();
		if (bFireEvent) fireEventSpecificDataModified(false);
	}

	public void setInsideRadius_DUM(double val) { m_insideRadius = val; }
	public void setOutsideRadius_DUM(double val) { m_outsideRadius = val; }
	public void setHeight_DUM(double val) { m_height = val; }
	public void setAngle_DUM(double val) { m_angle = val; }

	@Override
	public double volume_raw() {
		// The area of the annular sector times the height; for angle pi, radii 1 and 2 and height
		// 1: 0.5*pi*3*1, about 4.71.
		return 0.5 * Math.abs(m_angle) * Math.abs(m_outsideRadius * m_outsideRadius - m_insideRadius * m_insideRadius) * Math.abs(m_height);
	}

	@Override
	protected RvPrimIndexedMesh buildMesh() {
		// Any of these makes a flat section or an empty sweep, so there is no volume and isValid
		// becomes false.
		if (m_angle == 0 || m_height == 0 || m_outsideRadius == m_insideRadius) return null;
		// For angle pi/2: 48*0.25 gives 12 steps; very small angles still get 2 steps. The loop
		// below makes nbSteps + 1 sections.
		int nbSteps = Math.max(2, (int) Math.ceil(NB_STEPS_PER_TURN * Math.abs(m_angle) / (2 * Math.PI)));
		List<List<Point3d>> rings = new ArrayList<>();
		for (int k = 0; k <= nbSteps; k++) {
			double a = m_angle * k / nbSteps, c = Math.cos(a), s = Math.sin(a);
			List<Point3d> ring = new ArrayList<>();
			// The corners are ordered inside-bottom, outside-bottom, outside-top, inside-top; loft
			// joins matching corners from one section to the next.
			ring.add(new Point3d(m_insideRadius * c, m_insideRadius * s, -m_height / 2));
			ring.add(new Point3d(m_outsideRadius * c, m_outsideRadius * s, -m_height / 2));
			ring.add(new Point3d(m_outsideRadius * c, m_outsideRadius * s, m_height / 2));
			ring.add(new Point3d(m_insideRadius * c, m_insideRadius * s, m_height / 2));
			rings.add(ring);
		}
		// Each step adds 4 quadrilaterals (inner, bottom, outer, top); the caps are the first and
		// last sections.
		return loft(rings, true, m_bWithSections, m_bWithSections);
	}

	@Override
	protected List<String> getParameterDescription() {
		return new ArrayList<>(List.of("INSIDE RADIUS:: " + m_insideRadius, "OUTSIDE RADIUS:: " + m_outsideRadius, "HEIGHT:: " + m_height, "ANGLE:: " + m_angle,
				"WITH SECTIONS:: " + (m_bWithSections ? 1 : 0)));
	}

	@Override
	protected void readParameter(String tag, String value) {
		switch (tag) {
		case "INSIDE RADIUS" -> m_insideRadius = Double.parseDouble(value);
		case "OUTSIDE RADIUS" -> m_outsideRadius = Double.parseDouble(value);
		case "HEIGHT" -> m_height = Double.parseDouble(value);
		case "ANGLE" -> m_angle = Double.parseDouble(value);
		case "WITH SECTIONS" -> m_bWithSections = "1".equals(value);
		default -> { }
		}
	}

	@Override
	protected void writeParameters(DataOutputStream dos) throws IOException {
		// The order here must match readParameters: four doubles, then the flag.
		for (double d : new double[] { m_insideRadius, m_outsideRadius, m_height, m_angle }) dos.writeDouble(d);
		dos.writeBoolean(m_bWithSections);
	}

	@Override
	protected void readParameters(DataInputStream dis) throws IOException {
		m_insideRadius = dis.readDouble();
		m_outsideRadius = dis.readDouble();
		m_height = dis.readDouble();
		m_angle = dis.readDouble();
		m_bWithSections = dis.readBoolean();
	}
}
