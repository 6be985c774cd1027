/*
 * Extends the circle item with a local Y semi-axis, m_radiusY, while the parent's m_radius serves
 * as the X semi-axis. Creation takes three clicks: the first two are handled by the circle logic,
 * with m_radiusY copied from m_radius so the preview stays a circle, and the third sets m_radiusY
 * from the local Y of the point. The points, bounding box, area, perimeter and vertex 2 are built
 * from both semi-axes, in the local system or scaled into the data system. Persistence appends
 * m_radiusY after the parent's data in both text and binary form. createFromRectangle builds an
 * ellipse directly from a rectangle line item.
 */
package object.obj3d.volumes;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.site.RvSiteStructure;

import io.project.IRvProject;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import object.obj3d.lines.RvLineItem;

import pov.RvLocator;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;

import util.gen.RvBoundingBox;
import util.logging.Rvlog;

import view.gen.RvCanvas3D;
import view.gen.RvPanelActionHelper.RvPanelMouseEvent;

/**
 * An ellipse: a circle whose local Y semi-axis is m_radiusY instead of the radius (the X
 * semi-axis).
 */
public class RvEllipseItem extends RvCircleItem {

	public static final int classId = 3402;

	/**
	 * Stored in local units; it stays 0 until creation or loading sets it.
	 */
	private float m_radiusY = 0f;

	public RvEllipseItem() {
	}

	public RvEllipseItem(RvAppState appState, RvProject project) {
		super(appState, project);
	}

	@Override public int classId() { return classId; }
	@Override public String type() { return "Ellipse"; }

	public float getRadiusY(boolean bInLocalSystem) {
		// The data-system value multiplies the local one by the matrix scale.
		return bInLocalSystem ? m_radiusY : m_radiusY * getTransformationScale();
	}

	@Override
	public List<Point3f> getCirclePoints(boolean bInLocalSystem) {
		List<Point3f> pts = new ArrayList<>();
		Mat4f mtx = getTransformationMatrixByRef();
		for (int i = 0; i < NB_SEGMENTS; i++) {
			double a = 2 * Math.PI * i / NB_SEGMENTS;
			// A parametric point: i = 0 gives (m_radius, 0, 0), and the first point is not
			// repeated at the end.
			Point3f P = new Point3f((float) (m_radius * Math.cos(a)), (float) (m_radiusY * Math.sin(a)), 0f);
			if (!bInLocalSystem) mtx.transform(P);
			pts.add(P);
		}
		return pts;
	}

	@Override
	public void calculateInnerFields() {
		super.calculateInnerFields();
		// Replaces the parent's box with one spanning both semi-axes in the local plane z = 0.
		if (!isValid()) return;
		m_innerBB = new RvBoundingBox();
		m_innerBB.add(-m_radius, -m_radiusY, 0);
		m_innerBB.add(m_radius, m_radiusY, 0);
	}

	/** A third click gives the Y semi-axis. */
	@Override
	protected int nbClicksNeededForCreation() {
		return 3;
	}

	/** Clicks: the center, the end of the X semi-axis (a circle until then), then of the Y one. */
	@Override
	public boolean updateStructureAtGivenStage_createModeCreateVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY,
			Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
		if (clickedPoint == null) return false;
		// Below two clicks the parent places the center and the X radius; copying that radius into
		// Y keeps the preview a circle.
		if (m_nbClicks < 2) {
			boolean bDone = super.updateStructureAtGivenStage_createModeCreateVertex(editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, bIsAPointOfTheCloud, locator);
			m_radiusY = m_radius;
			calculateInnerFields();
			return bDone;
		}
		// The third click is counted here because the parent is not called for it.
		m_nbClicks++;
		// The clicked point is converted from the common system to the data system, because
		// setRadiusYFromPoint expects data coordinates.
		setRadiusYFromPoint(IRvProject.common2Data(clickedPoint, getRelatedProject()));
		return true;
	}

	@Override
	public boolean updateStructureAtGivenStage_createModeMoveVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY,
			Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
		// A null point, or any move before the third click, keeps the circle behavior.
		if (clickedPoint == null || m_nbClicks < 3) {
			boolean bDone = super.updateStructureAtGivenStage_createModeMoveVertex(editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, bIsAPointOfTheCloud, locator);
			m_radiusY = m_radius;
			calculateInnerFields();
			return bDone;
		}
		setRadiusYFromPoint(IRvProject.common2Data(clickedPoint, getRelatedProject()));
		return true;
	}

	/** The Y semi-axis is the local Y of the point (data system). */
	private void setRadiusYFromPoint(Point3d P) {
		Point3f local = new Point3f(P);
		getTransformationMatrixInverseByRef().transform(local);
		// Only the distance matters: a point at local y = -0.7 gives 0.7. The epsilon floor keeps
		// the axis, area and perimeter above zero.
		m_radiusY = (float) Math.max(Math.abs(local.y), RvAlgoSettings.geometryEpsilon);
		calculateInnerFields();
		makeShapeObsolete();
	}

	@Override
	public double getArea(boolean bInLocalSystem) {
		// Both axes are scaled, so in the data system the area grows with the square of the scale.
		return Math.PI * getRadius(bInLocalSystem) * getRadiusY(bInLocalSystem);
	}

	/** Ramanujan's approximation. */
	@Override
	public double getPerimeter(boolean bInLocalSystem) {
		double a = getRadius(bInLocalSystem), b = getRadiusY(bInLocalSystem);
		// For a = b = 1 this gives π(6 - 4) = 2π, the circle's perimeter; for a = 2 and b = 1 it
		// gives π(9 - √35) ≈ 9.69.
		return Math.PI * (3 * (a + b) - Math.sqrt((3 * a + b) * (a + 3 * b)));
	}

	@Override
	public int nbVertices() {
		// A valid ellipse adds a third vertex, the end of the Y semi-axis.
		return isValid() ? 3 : super.nbVertices();
	}

	/** Vertex 2 is the end of the Y semi-axis. */
	@Override
	public Point3f getCopyVertex(int index, boolean bInLocalSystem) {
		if (index != 2) return super.getCopyVertex(index, bInLocalSystem);
		if (!isValid()) return null;
		Point3f P = new Point3f(0, m_radiusY, 0);
		if (!bInLocalSystem) getTransformationMatrixByRef().transform(P);
		return P;
	}

	@Override
	public List<String> getMyInnerDescription() {
		List<String> lines = super.getMyInnerDescription();
		// The line is appended to the parent's description in the same "TAG:: value" form that
		// instantiateInnerFieldsWithThisDescription parses.
		lines.add("RADIUS Y:: " + m_radiusY);
		return lines;
	}

	@Override
	public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure) {
		for (String line : lines) {
			String[] tmpSplit = line.split("::");
			// Lines with other tags are left to the parent.
			if ("RADIUS Y".equals(tmpSplit[0])) m_radiusY = Float.parseFloat(tmpSplit[1].trim());
		}
		super.instantiateInnerFieldsWithThisDescription(lines, siteStructure);
	}

	@Override
	public void writeBinarySpecificData(@NotNull WriteBinaryParameters params) {
		super.writeBinarySpecificData(params);
		try {
			// Written after the parent's data; readBinarySpecificData reads it back in the same
			// position.
			params.getDataOut().writeFloat(m_radiusY);
		} catch (Exception e) {
			Rvlog.logger.error("Error while writing " + getName() + ": " + Rvlog.toString(e));
		}
	}

	@Override
	public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format) {
		// If the parent fails, reading stops before m_radiusY.
		if (!super.readBinarySpecificData(dis, versionId, format)) return false;
		try {
			m_radiusY = dis.readFloat();
		} catch (Exception e) {
			Rvlog.logger.error("Error while reading " + getName() + ": " + Rvlog.toString(e));
			return false;
		}
		// Rebuilds the bounding box with the Y semi-axis just read.
		calculateInnerFields();
		return true;
	}

	/**
	 * The ellipse inscribed in the rectangle of the line item: same center and plane, semi-axes
	 * half its sides (X along its first side). Null if the item is not a rectangle.
	 */
	public static RvEllipseItem createFromRectangle(RvLineItem rectangle) {
		Mat4d frame = rectangleFrame(rectangle);
		// A null frame means the line item is not taken as a rectangle, so no ellipse is made.
		if (frame == null) return null;
		List<Point3f> P = rectangle.getCopyCalculatedVertices(false);
		RvEllipseItem ellipse = new RvEllipseItem(rectangle.appState(), rectangle.getRelatedProject());
		ellipse.setTransformationMatrix_DUM(new Mat4f(frame));
		ellipse.m_isCenterValid = true;
		// The vertices are taken in the data system: sides 0→1 and 1→2 give the X and Y semi-axes.
		// For example, a 4 by 2 rectangle gives 2 and 1.
		ellipse.m_radius = 0.5f * P.get(0).distance(P.get(1));
		ellipse.m_radiusY = 0.5f * P.get(1).distance(P.get(2));
		// Ends creation once the frame and both semi-axes are set.
		ellipse.doneCreating_DUM(false);
		return ellipse;
	}
}
