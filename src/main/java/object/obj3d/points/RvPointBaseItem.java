/*
 * An item that stands at one point, kept as the translation of its matrix, with m_isValid gating
 * every geometric answer: bounding boxes, vertices, distance and drawn geometry. Creation takes
 * one click, which converts the clicked point from the common system to the data system and places
 * the item there; finish succeeds once the click counter has reached the required count and the
 * item has a position. Both persistence paths write the position first and then call a hook for
 * subclass data. Text description lines "TAG:: value" go through readDescriptionLine, which
 * subclasses override for their own tags. The binary form is three floats followed by
 * writeBinaryOwnData and readBinaryOwnData. Each read path ends with calculateInnerFields and
 * setFullyCreated(true).
 */
package object.obj3d.points;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.deitem.RvDEItem;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.site.RvSiteStructure;

import io.project.IRvProject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.PointArray;

import pov.RvLocator;

import rv3D.NotNull;

import tuples.Point3;
import tuples.Points.Point3d;
import tuples.Points.Point3f;

import util.gen.RvBoundingBox;
import util.geom.RvMatrixTransformation;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;

import view.gen.RvCanvas3D;
import view.gen.RvPanelActionHelper.RvPanelMouseEvent;

/**
 * An item standing at one point, the translation of its matrix: placed by one click, drawn as
 * a point, with no mesh.
 */
public abstract class RvPointBaseItem extends RvDEItem {

	/**
	 * Compared with m_nbClicks, both to decide whether a cloud point is still wanted and to decide
	 * whether creation can finish.
	 */
	protected static final int nbClicksNeededForCreation = 1;

	/** False until the item has a position. */
	protected boolean m_isValid = false;
	/**
	 * Raised only through incrementNbClicks; placing the item by a click does not count the click
	 * itself.
	 */
	protected int m_nbClicks = 0;

	protected RvPointBaseItem() {
	}

	protected RvPointBaseItem(RvAppState appState, RvProject project) {
		super(appState, project);
	}

	@Override
	public boolean isValid() {
		return m_isValid;
	}

	/** Places the item at the point (data system); a null point makes it invalid. */
	public boolean setCenter_raw(Point3 pt, boolean bInformWorld) {
		// A null point leaves the stored center as it was but marks the item as having no
		// position.
		if (pt == null) {
			m_isValid = false;
			return false;
		}
		// The flag is set before delegating, so the item counts as placed whatever the float
		// overload returns.
		m_isValid = true;
		return setCenter_raw(pt.xf(), pt.yf(), pt.zf(), bInformWorld);
	}

	/** Places the item at the point (data system) seen from this station, if any. */
	public boolean setPosition_raw(Point3d pt, RvLocator locator, boolean bInformWorld) {
		// A null locator keeps the station name recorded earlier.
		if (locator != null) {
			m_srcLocatorName = locator.getName();
		}
		boolean bRes = setCenter_raw(pt, bInformWorld);
		// With a null point the item is invalid, so this recomputation returns at once and leaves
		// the previous boxes in place.
		calculateInnerFields();
		return bRes;
	}

	@Override
	public void incrementNbClicks() {
		m_nbClicks++;
	}

	@Override
	public boolean isPointLike() {
		return true;
	}

	@Override
	public void calculateInnerFields() {
		// An item with no position keeps whatever boxes it had.
		if (!m_isValid) return;
		m_BB = new RvBoundingBox();
		// The data-system box holds only the center, and the local box only the origin, because
		// the item's one point is the local origin.
		m_BB.add(getCenter());
		m_innerBB = new RvBoundingBox();
		m_innerBB.add(0.0, 0.0, 0.0);
		updateModelOctreeLink();
	}

	/** Distance to the item's point. */
	@Override
	public double distanceToSigned_raw(double x, double y, double z) {
		// An item with no position is infinitely far from every query point.
		if (!m_isValid) return Double.POSITIVE_INFINITY;
		Point3f C = getCenter();
		// This is a plain Euclidean distance, so it is never negative despite the method's name;
		// for example, a center at (1,2,2) queried from the origin gives 3.
		return Math.sqrt((x - C.x) * (x - C.x) + (y - C.y) * (y - C.y) + (z - C.z) * (z - C.z));
	}

	@Override
	public int nbVertices() {
		// The single vertex has index 0; getCopyVertex returns null for any other index.
		return m_isValid ? 1 : 0;
	}

	@Override
	public Point3f getCopyVertex(int index, boolean bInLocalSystem) {
		if (!m_isValid || index != 0) return null;
		// In the local system the point is the origin; otherwise it is the center in the data
		// system.
		return bInLocalSystem ? new Point3f() : getCenter();
	}

	@Override
	public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas) {
		return m_nbClicks < nbClicksNeededForCreation;
	}

	/** The click places the item. */
	@Override
	public boolean updateStructureAtGivenStage_createModeCreateVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY,
			Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
		if (clickedPoint == null) return false;
		// The clicked point arrives in the common system and is converted to the data system of
		// the related project before it is placed.
		return setPosition_raw(IRvProject.common2Data(clickedPoint, getRelatedProject()), locator, false);
	}

	/** Dragging moves the item. */
	@Override
	public boolean updateStructureAtGivenStage_modificationVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY,
			Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
		// Dragging reuses the click path, so the whole item moves and the station name is recorded
		// again.
		return updateStructureAtGivenStage_createModeCreateVertex(editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, bIsAPointOfTheCloud, locator);
	}

	@Override
	public boolean updateStructureAtGivenStage_finish(String stage, RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY,
			Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
		// Both are needed: enough clicks, and a position actually set by one of them.
		return m_nbClicks >= nbClicksNeededForCreation && m_isValid;
	}

	@Override
	public void setInsertVertexMode(boolean bInsertVertexMode) {
		m_bInsertVertexModeIsOn = bInsertVertexMode;
	}

	@Override
	public void resumeGhostMode() {
	}

	/** The point, in the local system. */
	@Override
	public Object createGeometryInstance() {
		if (!m_isValid) return null;
		PointArray pa = new PointArray(1, GeometryArray.COORDINATES);
		// The vertex sits at the local origin; the item's matrix carries it to the center.
		pa.setCoordinate(0, new Point3f());
		return pa;
	}

	@Override
	public RvPrimIndexedMesh getMesh(boolean bWithTexture, boolean bUsingPanoForTextures, double precisionTexture, int maxTextureSizeAllowed, double searchHalfThickness, boolean withTransparency,
			boolean colored) {
		return null;
	}

	@Override
	public boolean canProvideMesh() {
		return false;
	}

	/** The position, as "POSITION:: x y z" in the data system. */
	@Override
	public List<String> getMyInnerDescription() {
		List<String> lines = new ArrayList<>();
		Point3f C = getCenter();
		lines.add("POSITION:: " + C.x + " " + C.y + " " + C.z);
		return lines;
	}

	@Override
	public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure) {
		// The matrix is reset to identity first, so any rotation or scale from an earlier state is
		// dropped; a POSITION line then sets only the translation.
		setTransformationMatrix_DUM(RvMatrixTransformation.getIdentity4f());
		for (String line : lines) {
			// Splitting with a limit of 2 keeps any later "::" inside the value, and a line
			// without "::" is skipped; for "POSITION:: 1 2 3" the tag is "POSITION" and the value
			// "1 2 3", but the tag is not trimmed.
			String[] tagVal = line.split("::", 2);
			if (tagVal.length == 2) {
				readDescriptionLine(tagVal[0], tagVal[1].trim());
			}
		}
		calculateInnerFields();
		setFullyCreated(true);
	}

	/** Reads one line of the description; the subclasses read their own tags. */
	protected void readDescriptionLine(String tag, String value) {
		if ("POSITION".equals(tag)) {
			// The value needs three numbers separated by whitespace; fewer numbers, or unparsable
			// text, throw out of this method.
			String[] v = value.split("\\s+");
			setCenter_raw(new Point3d(Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2])), false);
		}
	}

	@Override
	public void writeBinarySpecificData(@NotNull WriteBinaryParameters params) {
		try {
			Point3f C = getCenter();
			DataOutputStream dos = params.getDataOut();
			// The layout is x, y, z as floats, then the subclass data; readBinarySpecificData must
			// read them in this same order.
			dos.writeFloat(C.x);
			dos.writeFloat(C.y);
			dos.writeFloat(C.z);
			writeBinaryOwnData(dos);
		} catch (IOException e) {
			// The error is logged and not rethrown, so the stream may hold a partial record.
			Rvlog.logger.error("Error while writing " + getName() + ": " + Rvlog.toString(e));
		}
	}

	@Override
	public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format) {
		try {
			// Java evaluates arguments from left to right, so the three reads fill x, y and z in
			// the order they were written.
			setCenter_raw(new Point3d(dis.readFloat(), dis.readFloat(), dis.readFloat()), false);
			readBinaryOwnData(dis);
		} catch (IOException e) {
			Rvlog.logger.error("Error while reading " + getName() + ": " + Rvlog.toString(e));
			// On failure the boxes are not recomputed and the item is not marked as fully created.
			return false;
		}
		calculateInnerFields();
		setFullyCreated(true);
		return true;
	}

	/** The subclasses' own data, after the position. */
	protected void writeBinaryOwnData(DataOutputStream dos) throws IOException {
	}

	protected void readBinaryOwnData(DataInputStream dis) throws IOException {
	}

	/**
	 * These counts are fixed, whether or not the item has a position.
	 */
	@Override public int nbPoints3DHR() { return 1; }
	@Override public int nbTriangles3DHR() { return 0; }
	@Override public int nbPoints3DInShape() { return 1; }
	@Override public int nbTriangles3DInShape() { return 0; }
}
