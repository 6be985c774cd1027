/*
 * Builds a pyramid frustum mesh from seven dimensions and a sections flag. buildMesh makes two
 * rectangles at z = -height/2 and z = height/2, each shifted by half the offsets in opposite
 * directions. It hands them to loft as one closed band, capped at both ends only with sections.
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
 * A pyramid frustum: the bottom rectangle (xBottom by yBottom) centered on (-xOffset/2,
 * -yOffset/2, -height/2), the top one (xTop by yTop) on (xOffset/2, yOffset/2, height/2), closed
 * by both when it has sections.
 */
public class RvPyramidItem extends RvPrimitiveMeshItem {

	public static final int classId = 3406;

	private double m_xBottom, m_yBottom, m_xTop, m_yTop, m_height, m_xOffset, m_yOffset;
	private boolean m_bWithSections = false;

	public RvPyramidItem() {
	}

	public RvPyramidItem(RvAppState appState, RvProject project) {
		super(appState, project);
	}

	@Override public int classId() { return classId; }
	@Override public String type() { return "Pyramid"; }

	/**
	 * The mesh is rebuilt only when bRecalculateShape is set; the event is fired after the
	 * rebuild, so listeners see the new mesh.
	 */
	public void setWithSections(boolean val, boolean bRecalculateShape, boolean bFireEvent) {
		m_bWithSections = val;
		if (bRecalculateShape) rebuild();
		if (bFireEvent) fireEventSpecificDataModified(false);
	}

	/**
	 * These store the value only; the mesh and boxes stay stale until rebuild runs, for instance
	 * through doneCreating_DUM.
	 */
	public void setXBottom_DUM(double val) { m_xBottom = val; }
	public void setYBottom_DUM(double val) { m_yBottom = val; }
	public void setXTop_DUM(double val) { m_xTop = val; }
	public void setYTop_DUM(double val) { m_yTop = val; }
	public void setHeight_DUM(double val) { m_height = val; }
	public void setXOffset_DUM(double val) { m_xOffset = val; }
	public void setYOffset_DUM(double val) { m_yOffset = val; }

	/** Volume of the frustum (prismatoid formula). */
	@Override
	public double volume_raw() {
		// mid is the area of the middle section, the product of the averaged sides; for a 2 by 2
		// base, a point top and height 3: mid = 2*2/4 = 1 and the volume is 3/6*(4 + 4 + 0) = 4,
		// the pyramid's 4*3/3.
		double mid = (m_xBottom + m_xTop) * (m_yBottom + m_yTop) / 4;
		return Math.abs(m_height) / 6 * (m_xBottom * m_yBottom + 4 * mid + m_xTop * m_yTop);
	}

	@Override
	protected RvPrimIndexedMesh buildMesh() {
		// A single empty rectangle, such as a point top, still makes a mesh; only both empty, or a
		// flat height, gives no volume.
		if (m_height == 0 || (m_xBottom * m_yBottom == 0 && m_xTop * m_yTop == 0)) return null;
		List<List<Point3d>> rings = new ArrayList<>();
		rings.add(rectangle(-m_xOffset / 2, -m_yOffset / 2, -m_height / 2, m_xBottom, m_yBottom));
		rings.add(rectangle(m_xOffset / 2, m_yOffset / 2, m_height / 2, m_xTop, m_yTop));
		// Both rings have 4 points and are closed, so the sides are 4 quadrilaterals; the caps are
		// the two rectangles.
		return loft(rings, true, m_bWithSections, m_bWithSections);
	}

	@Override
	protected List<String> getParameterDescription() {
		return new ArrayList<>(List.of("X BOTTOM:: " + m_xBottom, "Y BOTTOM:: " + m_yBottom, "X TOP:: " + m_xTop, "Y TOP:: " + m_yTop, "HEIGHT:: " + m_height,
				"X OFFSET:: " + m_xOffset, "Y OFFSET:: " + m_yOffset, "WITH SECTIONS:: " + (m_bWithSections ? 1 : 0)));
	}

	@Override
	protected void readParameter(String tag, String value) {
		switch (tag) {
		case "X BOTTOM" -> m_xBottom = Double.parseDouble(value);
		case "Y BOTTOM" -> m_yBottom = Double.parseDouble(value);
		case "X TOP" -> m_xTop = Double.parseDouble(value);
		case "Y TOP" -> m_yTop = Double.parseDouble(value);
		case "HEIGHT" -> m_height = Double.parseDouble(value);
		case "X OFFSET" -> m_xOffset = Double.parseDouble(value);
		case "Y OFFSET" -> m_yOffset = Double.parseDouble(value);
		// Any value other than "1" reads as false, matching the 1/0 that getParameterDescription
		// writes.
		case "WITH SECTIONS" -> m_bWithSections = "1".equals(value);
		default -> { }
		}
	}

	@Override
	protected void writeParameters(DataOutputStream dos) throws IOException {
		// The order here must match readParameters: seven doubles, then the flag.
		for (double d : new double[] { m_xBottom, m_yBottom, m_xTop, m_yTop, m_height, m_xOffset, m_yOffset }) dos.writeDouble(d);
		dos.writeBoolean(m_bWithSections);
	}

	@Override
	protected void readParameters(DataInputStream dis) throws IOException {
		m_xBottom = dis.readDouble();
		m_yBottom = dis.readDouble();
		m_xTop = dis.readDouble();
		m_yTop = dis.readDouble();
		m_height = dis.readDouble();
		m_xOffset = dis.readDouble();
		m_yOffset = dis.readDouble();
		m_bWithSections = dis.readBoolean();
	}
}
