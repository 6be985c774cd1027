/*
 * Builds a spherical cap from its base diameter and height, which the _DUM setters keep
 * non-negative. getSphereRadius derives the sphere radius from the base chord and the height.
 * buildMesh puts the sphere center on local Z and sweeps latitude rings from the base up to the
 * apex, then lofts them. The parameters are stored as tagged text and as binary, in the same
 * order.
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
 * A dish: the spherical cap of base diameter m_diameterCap in the local plane z = 0, rising to
 * m_height along local Z, closed by its base when it has sections.
 */
public class RvDishItem extends RvPrimitiveMeshItem {

	public static final int classId = 3404;
	/**
	 * NB_SIDES is the number of points on each ring; NB_RINGS is the number of intervals between
	 * the base and the apex.
	 */
	protected static final int NB_SIDES = 32, NB_RINGS = 8;

	protected double m_diameterCap = 0;
	protected double m_height = 0;
	protected boolean m_bWithSections = false;

	public RvDishItem() {
	}

	public RvDishItem(RvAppState appState, RvProject project) {
		super(appState, project);
	}

	@Override public int classId() { return classId; }
	@Override public String type() { return "Dish"; }

	public void setWithSections(boolean val, boolean bRecalculateShape, boolean bFireEvent) {
		m_bWithSections = val;
		// Rebuilding the shape and firing the event are each optional and left to the caller.
		if (bRecalculateShape) rebuild();
		if (bFireEvent) fireEventSpecificDataModified(false);
	}

	public void setDiameterCap_DUM(double val) { m_diameterCap = Math.abs(val); }
	public void setHeigth_DUM(double val) { m_height = Math.abs(val); }

	/** Radius of the sphere the cap is cut from. */
	public double getSphereRadius() {
		double r = m_diameterCap / 2;
		// Uses R = (r² + h²) / (2h). For example, diameter 4 and height 1 give R = 2.5, and a
		// height equal to r gives a hemisphere with R = r.
		return m_height == 0 ? Double.POSITIVE_INFINITY : (r * r + m_height * m_height) / (2 * m_height);
	}

	@Override
	protected RvPrimIndexedMesh buildMesh() {
		// Also avoids the infinite radius that a zero height would give.
		if (m_diameterCap <= 0 || m_height <= 0) return null;
		// zc is the sphere center's local z; in the example above it is 1 - 2.5 = -1.5.
		double R = getSphereRadius(), zc = m_height - R;
		// Polar angle (from the top) of the base circle.
		double theta0 = Math.atan2(m_diameterCap / 2, -zc);
		List<List<Point3d>> rings = new ArrayList<>();
		for (int k = 0; k <= NB_RINGS; k++) {
			// Ring 0 is the base circle at z = 0, and ring NB_RINGS collapses to the apex (0, 0,
			// height). In the example, theta0 = atan2(2, 1.5) ≈ 0.927, and the base point is at
			// 2.5·sin = 2, z = -1.5 + 2.5·cos = 0.
			double theta = theta0 * (1 - (double) k / NB_RINGS);
			List<Point3d> ring = new ArrayList<>();
			for (int i = 0; i < NB_SIDES; i++) {
				double a = 2 * Math.PI * i / NB_SIDES;
				ring.add(new Point3d(R * Math.sin(theta) * Math.cos(a), R * Math.sin(theta) * Math.sin(a), zc + R * Math.cos(theta)));
			}
			rings.add(ring);
		}
		// Only the base can be closed, and only when sections are on; the apex end is a single
		// repeated point.
		return loft(rings, true, m_bWithSections, false);
	}

	@Override
	protected List<String> getParameterDescription() {
		// The tags and the 1/0 flag match those that readParameter accepts.
		return new ArrayList<>(List.of("DIAMETER:: " + m_diameterCap, "HEIGHT:: " + m_height, "WITH SECTIONS:: " + (m_bWithSections ? 1 : 0)));
	}

	@Override
	protected void readParameter(String tag, String value) {
		switch (tag) {
		// Values read here are taken as they are, without the abs applied by the setters.
		case "DIAMETER" -> m_diameterCap = Double.parseDouble(value);
		case "HEIGHT" -> m_height = Double.parseDouble(value);
		case "WITH SECTIONS" -> m_bWithSections = "1".equals(value);
		default -> { }
		}
	}

	@Override
	protected void writeParameters(DataOutputStream dos) throws IOException {
		// The order is diameter, height, then the flag, the same as in readParameters.
		dos.writeDouble(m_diameterCap);
		dos.writeDouble(m_height);
		dos.writeBoolean(m_bWithSections);
	}

	@Override
	protected void readParameters(DataInputStream dis) throws IOException {
		m_diameterCap = dis.readDouble();
		m_height = dis.readDouble();
		m_bWithSections = dis.readBoolean();
	}
}
