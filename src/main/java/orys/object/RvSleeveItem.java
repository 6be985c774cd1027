/*
 * Represents a sleeve as a circle. processTheoricData_DUM builds a theoric cylinder and circle
 * from the theoric cartesian system and lengths, while calculateInnerFields derives the measured
 * center, radius, frame and circle from the first three calculated vertices. Drawing, distance,
 * bounding box, compliance and CSV export all read these derived fields, so each edit in this
 * class (drag, manipulator matrix, point-cloud fit) ends by calling calculateInnerFields again.
 * Loading runs theoric data, then inner fields, then fit data, in that order. Each sleeve is one
 * side of a pair found through RvDUS.getCoupledElement, and the unique-reference methods merge
 * both sides and route sided keys to the side that owns them.
 */
package orys.object;

import algo.detection.RvAlgoCircle;
import algo.detection.RvAlgoDetectionHelperRectangle2D;
import algo.primitives.IRvPolygonCalculator;
import algo.primitives.RvAlgoPolygon;
import algo.primitives.RvAlgoPolygonParameters;
import algo.primitives.RvAlgoPolyline;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemHelper;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;

import io.obj.RvWriterOBJ;
import io.project.IRvProject;
import io.util.RvUtilFormat;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javafx.util.Pair;

import javax.imageio.ImageIO;

import object.obj3d.lines.RvLineItem;
import object.obj3d.volumes.RvGenericCylinderItem;

import org.jogamp.java3d.BranchGroup;

import orys.orga.RvBoundingRectangleManager;
import orys.orga.RvComplianceRequestDUS;
import orys.orga.RvDUS;
import orys.view.RvElementGCPanelContext;

import pov.RvLocator;

import properties.IProperty;
import properties.TypeField;

import rv3D.Reflect;

import settings.RvAlgoSettings;

import tuples.Matrices.Mat4d;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import ui.edition.RvEditMode;
import ui.edition.RvEditMode.ActionType;
import ui.edition.RvManipulatorManager;
import ui.edition.RvManipulatorManager.RvManipulatorParams;

import util.RvTranslation;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvGeometryManager;
import util.graphics.RvUtilJava2D;
import util.graphics.RvUtilModel3D;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;
import util.orga.RvMethodHandler;
import util.picking.RvPickingItemElements;
import util.pointcloud.RvPointCloudNormalCalculator;

import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DHelper;
import view.gen.RvDEItemShapeManager;
import view.gen.RvPanelActionHelper.RvPanelMouseEvent;
import view.gen.RvPickRayParam;

/**
 * Relies on inherited state: m_calculatedVertices, m_theoricCartesian, m_theoricLengthU and
 * m_theoricLengthN, m_realDataAvailable and m_manipulatorSize.
 */
public class RvSleeveItem extends RvElementGCItem {

	/**
	 * Returned by classId(); toRecord stores item.classId() under CLASSID.
	 */
	public static final int classId = 3504;
	
	/**
	 * calculateInnerFields sets m_manipulatorSize to this fraction of the calculated radius, so a
	 * radius of 0.2 gives a manipulator size of 0.03.
	 */
	private static final float manipulatorSizeRatio = .15f;
	/**
	 * Point count for every circle built here: the theoric circle, the calculated circle and the
	 * snake mesh between the two faces of a pair.
	 */
	public static final int nbSubdivSection = 32;

	// calculated
	private List<Point3f> m_calculatedCircle = new ArrayList<Point3f>();
	/**
	 * m_calculatedCircle starts as an empty list, but calculateInnerFields resets it to null and
	 * rebuilds it only with at least three vertices and real data, so readers must handle null.
	 * Both circles come from Arrays.asList, which gives fixed-size lists, so points can't be added
	 * or removed.
	 */
	private List<Point3f> m_theoricCircle = new ArrayList<Point3f>();
	public List<Point3f> getTheoricCircle() { return m_theoricCircle; }
	public List<Point3f> getCalculatedCircle() { return m_calculatedCircle; }
	/**
	 * Ignores iSide because a sleeve has one calculated system. It stays null until
	 * calculateInnerFields has three vertices and real data.
	 */
	@Override
	public RvCartesianSystem getCalculatedCartesian(int iSide) { return m_calculatedCartesian; }
	/**
	 * The calculated parameters are built from the raw calculated vertices; the theoric ones are
	 * built from the sampled theoric circle.
	 */
	private IRvPolygonCalculator m_calculatedCircleParam, m_theoricCircleParam;

	/**
	 * Center and frame are reset to null on every calculateInnerFields call. The radius is not
	 * reset and keeps its last value, so getCurrentRadius and distanceToSigned_raw read it only
	 * when m_realDataAvailable is set.
	 */
	private Point3f m_calculatedCenter = null;
	private double m_calculatedRadius = 0;
	private RvCartesianSystem m_calculatedCartesian = null;

	/**
	 * Built in processTheoricData_DUM and read for drawing, the bounding box, signed distance and
	 * ray casting.
	 */
	private RvGenericCylinderItem m_theoricCylinder = null;
	/**
	 * Read from the theoric configuration; sourceLocatorName falls back to it when there is no
	 * best visible locator list.
	 */
	private String m_theoricSourceLocatorName = null;

	public RvSleeveItem() {
	}

	public RvSleeveItem(RvAppState appState, RvProject project) {
		super(appState, project);
	}

	@Override
	public void setProject(RvAppState appState, RvProject project) {
		super.setProject(appState, project);
	}

	// [theoric]

	@Override
	public void processTheoricData_DUM(RvMessageManager messageMgr) {
		// The base call may leave m_theoricDataManager null. In that case the cylinder, circle and
		// locator fallback keep their previous values.
		super.processTheoricData_DUM(messageMgr);
		if (m_theoricDataManager == null) { return; }

		double dU = RvDUS.fourreauToleranceUV;
		double dN = RvDUS.fourreauToleranceN;
		// The diameter is the U length, so U = 0.3 gives a radius of 0.15 for both the cylinder
		// and the circle.
		double theoricRadius = 0.5 * m_theoricLengthU;

		// Helper cylinder created without an app state. It is used only for the theoric shape's
		// drawing and geometric queries.
		m_theoricCylinder = new RvGenericCylinderItem(null, getRelatedProject());
		m_theoricCylinder.setName("THEORIC SLEEVE", false);

		// The axis runs from local (0,0,-N) to the origin. With N = 0.2 the face is at the theoric
		// origin and the body extends 0.2 along -Z; getDetectionEntryParameters searches from the
		// midpoint of this axis.
		Point3d C1 = m_theoricCartesian.localToGlobal(0, 0, -m_theoricLengthN);
		Point3d C2 = m_theoricCartesian.localToGlobal(0, 0, 0);
		m_theoricCylinder.setOverrideColor(Color.YELLOW, false, false);
		m_theoricCylinder.setAppearanceKey_DUM("SURFACE");
		m_theoricCylinder.set_DUM(C1, C2, theoricRadius);
		m_theoricCylinder.setWithSections_DUM(new boolean [] {false, false});
		// Inner fields are computed and the cylinder marked fully created before any drawing or
		// distance query reads it.
		m_theoricCylinder.calculateInnerFields();
		m_theoricCylinder.setFullyCreated(true);

		// Circle centered on the theoric origin, lying in the theoric XY plane, with
		// nbSubdivSection points.
		m_theoricCircle = Arrays.asList(RvUtilModel3D.getCircle(m_theoricCartesian, 0.5 * m_theoricLengthU, nbSubdivSection));
		m_theoricCircleParam = new RvAlgoPolygonParameters(m_theoricCircle, false);

		String theoricSourceLocatorName = (String) m_theoricDataManager.getConfigurationItem("SRC LOCATOR NAME");
		// The configured locator becomes the item's own source locator only when none is set yet.
		// It is stored below in every case as the fallback.
		if (sourceLocatorName() == null || sourceLocatorName() == "") {
			setSourceLocatorName(theoricSourceLocatorName, false);
		}
		m_theoricSourceLocatorName = theoricSourceLocatorName;
	}

	@Override
	public RvConfigurationManager getPositionComplianceManager() {
		// Two steps write into a fresh manager: first the rectangle position results from the base
		// helper, then the slope along the pair's axis when both calculated systems exist.
		RvConfigurationManager mgr = new RvConfigurationManager();

		// step 1 - rectangle position
		calculateRectanglePositionComplianceManager(mgr, -1, detailedFamily(), m_theoricCartesian, m_theoricLengthU, m_theoricLengthV, m_calculatedCartesian, getRelatedProject());

		// step 2 - slope
		RvElementGCItem coupledElem = RvDUS.getCoupledElement(this);
		// The coupled element is asked for its side-1 calculated system. Without a coupled
		// element, or without its measurement, the slope entries are simply absent from the
		// manager.
		RvCartesianSystem coupledCalculatedCartesian = (coupledElem != null) ? coupledElem.getCalculatedCartesian(1) : null;
		if (coupledCalculatedCartesian != null && m_calculatedCartesian != null) {
			// Get the two sides points as on the theoric axis C1C2 : P -> RP
			Point3d C1 = isSideP() ? m_calculatedCartesian.getOrigin() : coupledCalculatedCartesian.getOrigin();
			// The axis always runs from the P side origin to the other side's, and the theoric
			// frame is always the P side's. Both sleeves of a pair therefore compute the same
			// values.
			Point3d C2 = isSideP() ? coupledCalculatedCartesian.getOrigin() : m_calculatedCartesian.getOrigin();
			RvCartesianSystem theoCart = isSideP() ? m_theoricCartesian : coupledElem.m_theoricCartesian;

			// Expressed in the P theoric frame, X and Y are the lateral deviations across the
			// sleeve and Z is its depth. Example: an RP origin 0.004 off along theoric X and 0.3
			// deep gives slopeU 0.004 and slopeV 0.
			Vector3d C1C2 = RvUtilGeom.vecteur(C1, C2);
			Vector3d C1C2dansTheoCart = theoCart.globalToLocal_Vector(C1C2.x, C1C2.y, C1C2.z);
			double slopeU = Math.abs(C1C2dansTheoCart.x), slopeV = Math.abs(C1C2dansTheoCart.y);
			// Stored under the asked keys for SLOPE_U_AS_PLANNED and SLOPE_V_AS_PLANNED, with
			// every flag passed as false.
			mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("SLOPE_U_AS_PLANNED", -1, -1, false, false, false, false, false), slopeU);
			mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("SLOPE_V_AS_PLANNED", -1, -1, false, false, false, false, false), slopeV);
		}

		return mgr;
	}

	/**
	 * The allowed slope grows with the sleeve's depth: the Z component of the same P-to-RP vector
	 * times RvDUS.sleeveSlopeToleranceRatio, capped at RvDUS.sleeveSlopeToleranceMaxAllowed. It
	 * returns 0 when this sleeve lacks a calculated or theoric frame, has no coupled element, or
	 * the coupled one has no calculated frame.
	 */
	@Override
	public double getSlopeThreshold() {
		if (m_calculatedCartesian != null && m_theoricCartesian != null) {
			RvElementGCItem coupledElem = RvDUS.getCoupledElement(this);
			if (coupledElem == null) { return 0.0; }
			RvCartesianSystem coupledCalculatedCartesian = (coupledElem != null) ? coupledElem.getCalculatedCartesian(1) : null;
			if (coupledCalculatedCartesian == null) { return 0.0; }

			// Get the two sides points as on the theoric axis C1C2 : P -> RP
			Point3d C1 = isSideP() ? m_calculatedCartesian.getOrigin() : coupledCalculatedCartesian.getOrigin();
			Point3d C2 = isSideP() ? coupledCalculatedCartesian.getOrigin() : m_calculatedCartesian.getOrigin();
			RvCartesianSystem theoCart = isSideP() ? m_theoricCartesian : coupledElem.m_theoricCartesian;

			Vector3d C1C2 = RvUtilGeom.vecteur(C1, C2);
			Vector3d C1C2dansTheoCart = theoCart.globalToLocal_Vector(C1C2.x, C1C2.y, C1C2.z);
			// Origins 0.3 apart along the P theoric Z axis give a depth of 0.3, whichever side
			// this item is.
			double depth = Math.abs(C1C2dansTheoCart.z); // ici la depth - profondeur (axeZ du theoric) du fourreau !!!
			// With depth 0.3 the result is the ratio times 0.3, unless that exceeds the cap, in
			// which case the cap is returned.
			return Math.min(RvDUS.sleeveSlopeToleranceRatio * depth, RvDUS.sleeveSlopeToleranceMaxAllowed);
		}
		return 0.0;
	}

	// [editProcessControl]
	@Override
	public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas) {
		// Creation clicks pick cloud points until the item is fully created. After that, edits
		// don't need them.
		if (isFullyCreated()) { return false; }
		return true;

	}

	/**
	 * Handles one step of a vertex drag. Pick-ray points at the pivot and at the current mouse
	 * position are converted into a cartesian system, and their in-plane difference is applied to
	 * a snapshot of the vertices taken at the first call. Because each call starts from that
	 * snapshot, repeated calls during one drag don't accumulate.
	 */
	@Override
	public boolean updateStructureAtGivenStage_modificationVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas,
			RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
		boolean bSomethingWasDone = false;

		// get calculated vertices for rendering
		RvElementGCPanelContext displayContext = new RvElementGCPanelContext(srcCanvas);
		// Display mode 2 is left unchanged by the switch below; every other mode uses the global
		// case.
		int displayMode = displayContext.displayMode;
		// In an element panel the drag is measured in that view's own cartesian system; elsewhere
		// it is measured in the sleeve's calculated one.
		RvCartesianSystem cartesian = displayContext.isElementGCPanel() ? displayContext.getViewCartesianSystem(this) : m_calculatedCartesian;

		// get parameters of the current move for implementation
		RvPickRayParam pickRayParam = new RvPickRayParam(srcCanvas, new Point2d(mousePosPivotX, mousePosPivotY), new Point2d(me.mouseX, me.mouseY), getRelatedProject());
		Point3d pivot = pickRayParam.getPointAtPivot();
		Point3d current = pickRayParam.getPointAt();

		// The pivot snapshot lives in this manager for the whole drag. Without a manager there is
		// nowhere to keep it, so nothing is changed.
		RvConfigurationManager m_structureModificationManager = (editContextManager != null) ? editContextManager.getStructureModificationManager() : null;
		if (m_structureModificationManager == null) { return bSomethingWasDone; }

		switch (displayMode) {
			case 2:
				// no way to do for now
				break;
			default: // "global case"
			{
				// coord of the pivot, coord of the selected vertex - only valid parts of the process until now
				List<Point3f> pivotCalculatedVertices = (ArrayList<Point3f>) m_structureModificationManager.getConfigurationItem("PIVOT CALCULATED VERTICES");
				int pivotSelectedVertex = m_structureModificationManager.getInt("PIVOT SELECTED VERTEX", -1);

				// First call of a drag: each vertex is copied into the snapshot, so later calls
				// translate from the pivot positions and not from vertices already moved.
				if (pivotCalculatedVertices == null) {
					Rvlog.logger.debug("initializing pivot vertices");
					// if not available, initialze them
					pivotCalculatedVertices = new ArrayList<Point3f>();
					m_structureModificationManager.setConfigurationItem("PIVOT CALCULATED VERTICES", pivotCalculatedVertices);
					for (Point3f pt : m_calculatedVertices) {
						pivotCalculatedVertices.add(new Point3f(pt));
					}
					// The global picking index becomes a side index. A value of -1 means no vertex
					// is selected, and the drag then changes nothing.
					pivotSelectedVertex = globalVertexIndexToSideVertexIndex(selectedVertexIndex());
					m_structureModificationManager.setConfigurationItem("PIVOT SELECTED VERTEX", pivotSelectedVertex); // a vertex selected ?
				}

				// find the corresponding coordinates in the cartesian system
				Point3d pivotInCartesian = cartesian.globalToLocal(pivot);
				Point3d currentInCartesian = cartesian.globalToLocal(current);

				// local translation vector expressed as global delta vector
				Vector3d translation = cartesian.localToGlobal_Vector(currentInCartesian.x - pivotInCartesian.x,
						currentInCartesian.y - pivotInCartesian.y,
						0.0); // must remain flat 
				// The Z offset has already been dropped. A local move from (0,0,0) to
				// (0.02,0.01,0.05) becomes (0.02,0.01,0), turned back into a global vector, so the
				// vertices stay in their plane.
				if (pivotSelectedVertex != -1) {
					Point3f selectedVertex = pivotCalculatedVertices.get(pivotSelectedVertex);
					Point3d newP = RvUtilGeom.additionne(selectedVertex.x, selectedVertex.y, selectedVertex.z, translation.x, translation.y, translation.z);
					// With shift held, only the selected vertex moves, to its pivot position plus
					// the translation. Otherwise every vertex is translated from the snapshot.
					if (editContextManager.mouseEvent != null && editContextManager.mouseEvent.isShiftDown) {
						setCalculatedVertex(newP, pivotSelectedVertex, locator, false, false);
					} else {
						m_calculatedVertices = RvAlgoPolygon.translate_Point3f(pivotCalculatedVertices, new Vector3f(translation)); // spread the change brutally
					}
					bSomethingWasDone = true;
				}
			}
				break;
		}

		// Fit results no longer match the moved vertices, so they are dropped. The shape is then
		// marked obsolete and inner fields are recomputed, so the circle, center and radius follow
		// the vertices.
		if (bSomethingWasDone) {
			// inner fields have been updated

			// force shape recalculation next time
			removeFitAlgoData_DUM();
			makeShapeObsolete();
			calculateInnerFields();
		}

		return bSomethingWasDone;
	}

	@Override
	public ActionType[] getAvailableActionTypes(RvCanvas3D canvas) {
		// A sleeve offers only the manipulator's translate actions.
		return RvEditMode.MANIPULATOR_TRANSLATE_ACTIONS;
	}

	// [IRvVisible]
	@Override
	public void calculateInnerFields() {
		// Derived fields are reset first. With fewer than three vertices or no real data they stay
		// null rather than stale, which is why readers test them for null.
		super.calculateInnerFields();

		m_calculatedCenter = null;
		m_calculatedCartesian = null;
		m_calculatedCircle = null;
		m_calculatedCircleParam = null;
		if (m_calculatedVertices == null || m_calculatedVertices.size() <= 2 || !m_realDataAvailable) { return; }

		m_calculatedCircleParam = new RvAlgoPolygonParameters(m_calculatedVertices, false);

		// The circle passes through the first three vertices: their circumcenter is the center,
		// and its distance to vertex 0 is the radius. Any further vertices don't affect the
		// result. For (1,0,0), (0,1,0) and (-1,0,0) the center is the origin and the radius is 1.
		m_calculatedCenter = new Point3f(RvAlgoCircle.circumcenter(m_calculatedVertices.get(0), m_calculatedVertices.get(1), m_calculatedVertices.get(2)));
		m_calculatedRadius = RvUtilGeom.distance(m_calculatedCenter, m_calculatedVertices.get(0));

		// building of cartesian system
		m_calculatedCartesian = new RvCartesianSystem();
		m_calculatedCartesian.setOrigin(m_calculatedCenter);
		// build local cartesian system based on plane normal
		Vector3d nFront = RvAlgoPolygon.normaleAuPolygone(m_calculatedVertices);
		// projection of section to plane of the polygon
		Vector3d axisXFront = RvUtilGeom.projectionSurPlan(m_theoricCartesian.axisX(), nFront, false);
		// The axes are the theoric X and Y projected onto the measured plane, so the calculated
		// frame keeps the theoric orientation while lying in the vertices' plane. Projection
		// shortens an axis when the plane is tilted, so each axis is normalized back to unit
		// length.
		axisXFront.normalize();
		Vector3d axisYFront = RvUtilGeom.projectionSurPlan(m_theoricCartesian.axisY(), nFront, false);
		axisYFront.normalize();
		m_calculatedCartesian.setAxis(axisXFront, axisYFront, false, false);

		// create circle shape with this cartesian system
		m_calculatedCircle = Arrays.asList(RvUtilModel3D.getCircle(m_calculatedCartesian, m_calculatedRadius, nbSubdivSection));

		// if we are here, circles contain points that should be displayed according the
		// the cartesian system
		m_manipulatorSize = manipulatorSizeRatio * (float)  m_calculatedRadius;

		// Runs last, once center, frame, circle and manipulator size are all set.
		updateModelOctreeLink();

	}

	/**
	 * Theoric parts are drawn according to RvDUS.displayTheoric, with arrow, vertices, outlines
	 * and semi-transparency enabled and with the live selection state. The pick support shape is
	 * added afterwards.
	 */
	@Override
	public void addShapeBG(BranchGroup bg, RvCanvas3D canvas, RvDEItemShapeManager mgrShapeBG) {
		addShapeToBranchGroup(bg, canvas, RvDUS.displayTheoric, true, true, true, false, false, true);
		addPickedElementSupportShapeIfNeeded(bg, canvas);
	}

	/**
	 * Draws the sleeve for a canvas, or for a 3D export with a null canvas, and tells whether
	 * anything was added.
	 */
	private boolean addShapeToBranchGroup(BranchGroup bg, RvCanvas3D canvas, boolean bDrawTheoric, boolean bDrawArrow, boolean bDrawVertices,
			boolean bDrawOutlines, boolean bForceAsNotSelectedOrHovered, boolean bForceAsStandardBehavior, boolean bAllowSemiTransparency) {
		boolean bSomethingWasDone = false;

		// write3D passes true for both force flags, so exported geometry doesn't depend on the
		// current selection, hover or panel behavior.
		boolean isSelected = bForceAsNotSelectedOrHovered ? false : isSelected();
		boolean isHovered = bForceAsNotSelectedOrHovered ? false : isHovered();
		String behaviorType = bForceAsStandardBehavior ? "" : getBehaviorType(canvas.panel());

		RvElementGCPanelContext displayContext = new RvElementGCPanelContext(canvas);

		// In an element panel, the shared polygon routine draws the calculated and theoric circles
		// in the theoric frame, with vertex drawing turned off.
		if (displayContext.isElementGCPanel()) {
			bSomethingWasDone = addPolygonShapeToBranchGroup(bg, m_calculatedCircle, m_theoricCircle, m_theoricCartesian, canvas, bDrawTheoric,
					bDrawArrow,
					false, bDrawOutlines, isPickable(), getBehaviorType(canvas.panel()), bAllowSemiTransparency, isSelected, isHovered, isAllCompliant(true), getBasisColor(), -1);
			// bDrawVertices est a false -> les Vertices seront dessines dans la section VEUE DAC
		} else {
			// The compliance value picks the draw style: 1 is compliant, 0 is not compliant, and
			// any other value is unknown. The unselected material color for that style is used for
			// both the theoric and calculated contours.
			int compliance = isAllCompliant(true);
			String paramDrawStyle = compliance == 1 ? "CALCULATED COMPLIANT" : compliance == 0 ? "CALCULATED NOT COMPLIANT" : "CALCULATED COMPLIANCE UNKNOWN";
			Color col = RvDisplay3DManager.getColor(RvCanvas3D.getMaterialColor(RvAppState.ElementStatus.UNSELECTED, paramDrawStyle, null, canvas));

			// The theoric part consists of the cylinder's own shape group, its contour, and an
			// arrow on the theoric frame scaled to 0.3 of the smaller of U and V. For U 0.2 and V
			// 0.3 the arrow scale is 0.06.
			if (bDrawTheoric && m_theoricCylinder != null) {
				RvDEItemShapeManager mgrShapeBG = m_theoricCylinder.createAndFillShapeManager(canvas, this);

				// The cylinder may yield no branch group; in that case only the contour and arrow
				// are added.
				BranchGroup cylShp = mgrShapeBG.itemBranchGroup;
				if (cylShp != null) {
					bg.addChild(cylShp);
				}

				// contour
				RvDEItemHelper.createLinesAsLineArray(bg, m_theoricCircle, col, "THEORIC CONTOUR", true, false, 0f, false, canvas, isSelected, isHovered, behaviorType);
				bSomethingWasDone = true;
				double scal = 0.3 * Math.min(theoricLengthU(), theoricLengthV());
				addArrowShapeBG(bg, canvas, m_theoricCartesian, scal, 1, "THEORIC CONTOUR", getBasisColor(), isSelected, isHovered, getBehaviorType(canvas.panel()));
				bSomethingWasDone = true;

			}
			// calculated contour
			if (m_realDataAvailable && m_calculatedCircle != null && m_calculatedCircle.size() >= 3) {
				// The calculated contour appears only with real data, a circle of at least three
				// points, and outlines requested.
				if (bDrawOutlines) {
					RvDEItemHelper.createLinesAsLineArray(bg, m_calculatedCircle, col, paramDrawStyle, true, false, 0f, false, canvas, isSelected, isHovered, behaviorType);
					bSomethingWasDone = true;
				}
				// Vertices are drawn separately
			}
		}

		return bSomethingWasDone;
	}

	// to be overriden in children classes
	@Override
	public void drawOverlay(RvCanvas3D canvas, Graphics2D draw) {
		// Vertex markers are drawn only when vertices exist, the theoric frame is set, there is
		// more than one vertex, and the canvas is an element panel or the item is selected. The
		// base overlay is drawn in every case.
		Color baseColor = getBasisColor();

		// get the colors for selection
		RvSelectionManager selectionMgr = RvSelectionManager.getCurrent();
		Color colSelected = RvCanvas3D.getPointColor2D(RvAppState.ElementStatus.SELECTED_VERTEX, "", baseColor, null, canvas);

		// highlight vertices
		// manage line edition
		RvEditContextManager editMgr = RvEditContextManager.getCurrent();
		List<Point3d> calculatedVerticesInCommonSys = getCopyVerticesInCommonSystem(m_calculatedVertices);

		if (!RvUtil.isNullOrEmpty(calculatedVerticesInCommonSys) && m_theoricCartesian != null && nbVertices() > 1) {
			// draw points
			RvElementGCPanelContext displayContext = new RvElementGCPanelContext(canvas);
			boolean bIsPanelDAC = displayContext.isElementGCPanel();
			if (bIsPanelDAC || isSelected()) {
				// draw vertex marker
				for (int i = 0; i < calculatedVerticesInCommonSys.size(); i++) {
					// The selected vertex gets a 12-pixel marker with the selected fill; the
					// others get 6 pixels with the normal fill.
					int overlayVertexSize = (i != selectedCalculatedVertexIndex()) ? 6 : 12;
					// taille lim point vue en dac
					Composite fillComposite = (i != selectedCalculatedVertexIndex()) ? RvDisplay3DManager.fillComposite : RvDisplay3DManager.fillCompositeSelected;
					RvUtilJava2D.drawCircleVertex(calculatedVerticesInCommonSys.get(i), overlayVertexSize, canvas, draw, baseColor, colSelected, true, true, fillComposite, false);

				}
			}

			drawBaseOverlay(canvas, draw);
		} else {
			drawBaseOverlay(canvas, draw);
		}
	}

	@Override
	public List<String> getMyInnerDescription() {
		return super.getMyInnerDescription();
	}

	/**
	 * Derived data is rebuilt in a fixed order. Theoric data comes first because
	 * calculateInnerFields projects the theoric axes, then inner fields, then fit data.
	 */
	@Override
	public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure) {

		super.instantiateInnerFieldsWithThisDescription(lines, siteStructure);
		processTheoricData_DUM(null);
		calculateInnerFields();
		processFitAlgoData_DUM();
	}

	@Override
	public int classId() {
		return classId;
	}

	/**
	 * Signed distance to the circle, measured in the local XY plane with local Z ignored. It uses
	 * the calculated frame and radius when there is real data, otherwise the theoric ones. The
	 * theoric cylinder's distance replaces it when smaller in magnitude. Example: a point at local
	 * (0.25,0) with radius 0.2 is 0.05 from the circle, signed by RvAlgoCircle.
	 */
	@Override
	public double distanceToSigned_raw(double x, double y, double z) {
		RvCartesianSystem cartesian = m_realDataAvailable ? m_calculatedCartesian : m_theoricCartesian;
		double r = m_realDataAvailable ? m_calculatedRadius : (0.5 * m_theoricLengthU);

		double xloc = cartesian.getLocalX(x, y, z);
		double yloc = cartesian.getLocalY(x, y, z);

		double dSigned = RvAlgoCircle.distanceSignedToCircle(xloc, yloc, 0., 0., r);

		if (m_theoricCylinder != null) {
			double dSignedToTheo = m_theoricCylinder.distanceToSigned_raw(x, y, z);
			if (Math.abs(dSignedToTheo) < Math.abs(dSigned)) { dSigned = dSignedToTheo; }
		}
		return dSigned;
	}

	/**
	 * The box covers the theoric cylinder and the calculated circle, whichever exist. With
	 * neither, the freshly constructed box is returned.
	 */
	@Override
	public RvBoundingBox getBoundingBox() {

		RvBoundingBox boundingBox = new RvBoundingBox();

		if (m_theoricCylinder != null) {
			boundingBox.add(m_theoricCylinder.getBoundingBox());
		}
		if (!RvUtil.isNullOrEmpty(m_calculatedCircle)) {
			boundingBox.add(RvAlgoPolyline.getBoundingBox(m_calculatedCircle));
		}
		return boundingBox;
	}

	// [RvITheoricPositionComputable]
	@Override
	public List<Point3d> getUtilSurface(Point3d eye) {
		// No useful surface is given for a sleeve.
		return null;
	}

	/**
	 * Candidates are limited to the item's "local" metadata when present, otherwise null is
	 * passed. Visibility is judged from the theoric origin along the theoric Z axis.
	 */
	@Override
	public ArrayList<String> calculateBestVisibleLocatorNames(int nbMaxLocatorsAllowed, RvMessageManager messageMgr) {

		RvSiteStructure structure = getRelatedSiteStructure();
		ArrayList<String> listeDesLocaux = null;
		String myLocal = (String) getMetadata("local");
		if (myLocal != null) {
			listeDesLocaux = new ArrayList<String>();
			listeDesLocaux.add(myLocal);
		}
		Point3f anchorPos = m_theoricCartesian.origin();
		ArrayList<String> bestVisibleLocatorNames = RvDUS.getBestVisibleLocators(getName(), anchorPos, m_theoricCartesian.axisZ(), listeDesLocaux, nbMaxLocatorsAllowed, structure,
				messageMgr);
		return bestVisibleLocatorNames;

	}

	/**
	 * Reports a change when the stored list is missing, differs in size, or lacks any newly found
	 * name. Order is ignored, so [A,B] against [B,A] is no change, and duplicates aren't counted,
	 * so stored [A,B] against new [A,A] is no change either. A null manager or a null result list
	 * counts as no change.
	 */
	@Override
	public boolean checkVisibilityChanged(RvConfigurationManager visibilityResultMgr) {
		if (visibilityResultMgr == null) { return false; }

		@SuppressWarnings("unchecked")
		ArrayList<String> bestVisibleLocatorNames = (ArrayList<String>) visibilityResultMgr.getConfigurationItem("BEST VISIBLE LOCATORS");
		if (bestVisibleLocatorNames == null) { return false; }

		boolean checkVisibilityChanged = false;
		if ((m_bestVisibleLocatorNames == null) || (m_bestVisibleLocatorNames.size() != bestVisibleLocatorNames.size())) {
			checkVisibilityChanged = true;
		}
		else {
			for (String locname : bestVisibleLocatorNames) {
				if (!m_bestVisibleLocatorNames.contains(locname)) {
					checkVisibilityChanged = true;
					break;
				}
			}
		}
		return checkVisibilityChanged;
	}

	/**
	 * The side is ignored; both sides share one source locator.
	 */
	@Override
	public String sourceLocatorName(String side) { // override for theoric source locator name set at first
		return sourceLocatorName();
	}

	@Override
	public String sourceLocatorName() {
		// Returns the first best visible locator when that list has entries, else the theoric
		// locator name, else an empty string. It never returns null.
		return (RvUtil.isNullOrEmpty(m_bestVisibleLocatorNames)) ? (m_theoricSourceLocatorName != null) ? m_theoricSourceLocatorName : "" : m_bestVisibleLocatorNames.get(0);
	}

	/**
	 * The list, possibly null, goes under BEST VISIBLE LOCATORS, which is the key
	 * checkVisibilityChanged reads. When the list is non-empty, its first name also goes under SRC
	 * LOCATOR.
	 */
	@Override
	public RvConfigurationManager getVisibilityStations(int nbMaxLocatorsAllowed, String updateVisibilityFlag, RvMessageManager messageMgr) {
		RvConfigurationManager resultMgr = new RvConfigurationManager();
		ArrayList<String> bestVisibleLocatorNames = calculateBestVisibleLocatorNames(nbMaxLocatorsAllowed, messageMgr);
		resultMgr.setConfigurationItem("BEST VISIBLE LOCATORS", bestVisibleLocatorNames);
		if (bestVisibleLocatorNames != null && bestVisibleLocatorNames.size() > 0) {
			resultMgr.setConfigurationItem("SRC LOCATOR", bestVisibleLocatorNames.get(0));
		}
		return resultMgr;
	}

	/**
	 * Compliance is unknown whenever either the calculated or the theoric frame is missing,
	 * whatever the criterion.
	 */
	@Override
	public boolean complianceUnknownEarlyOut(String criteriaName) {
		if (m_calculatedCartesian == null || m_theoricCartesian == null) { return true; }
		return false;
	}

	/**
	 * Returns -1 without real data, 0 at the first failing criterion, and 1 otherwise. With a
	 * criteria list for the family, an unknown criterion makes the result -1 only when the coupled
	 * element requires real data for the couple: values [1,-1,1] give 1 normally and -1 in that
	 * case, while [1,-1,0] give 0. Without a list, the seven position keys are checked in order
	 * and the first value other than 1 is returned as it is.
	 */
	@Override
	public int isAllCompliantOnlyMe() {
		boolean bAsBuiltAvailable = realDataAvailable();
		if (!bAsBuiltAvailable) { return -1; }
		RvElementGCItem coupledElem = RvDUS.getCoupledElement(this);
		boolean bFriendAsBuiltMandatory = (coupledElem != null) ? coupledElem.isRealDataMandatoryForCoupleAssessment() : false;

		// test if this particular type of element is constraint by its own
		List<String> concernedCriteria = RvDUS.getConcernedCriteria(getEnhancedDetailedFamily());
		if (concernedCriteria != null) {
			int complianceStatus = 1; // override this only if we have unknowns
			for (String criteria : concernedCriteria) {
				int val = isCompliant(RvComplianceRequestDUS.askedComplianceKey(criteria));
				if (val == 0) { return val; }
				if (val == -1 && bFriendAsBuiltMandatory) {
					complianceStatus = -1;
				}
			}

			return complianceStatus;
		}

		int val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_X"));
		if (val != 1) { return val; }
		val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_Y"));
		if (val != 1) { return val; }
		val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_Z"));
		if (val != 1) { return val; }
		val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_U"));
		if (val != 1) { return val; }
		val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_V"));
		if (val != 1) { return val; }
		val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_N"));
		if (val != 1) { return val; }
		val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_UV"));
		if (val != 1) { return val; }

		return 1;
	}

	@Override
	public String isLocalizedString() {
		return super.isLocalizedString();
	}

	// [for theoric data]

	@Override
	@Deprecated
	public String getEnhancedDetailedFamily() { // override attributes by metadata properties
		// A "sleeveType" metadata value of fixed point sleeve, in any case, replaces the family
		// with FIXED POINT SLEEVE. Otherwise the "famille" metadata is returned.
		String familyToConsiderFinally = detailedFamily();
		String sleeveType = getStringMetadata("sleeveType");
		if (sleeveType != null && "fixed point sleeve".equalsIgnoreCase(sleeveType)) { return "FIXED POINT SLEEVE"; }
		return familyToConsiderFinally;
	}

	@Override
	public Date getUniqueRefUpdateDateP() {
		// Gives the current time only when this item is the P side with real data. The RP method
		// mirrors it for the other side.
		return (realDataAvailable() && isSideP()) ? new Date() : null;
	}

	@Override
	public Date getUniqueRefUpdateDateRP() {
		return (realDataAvailable() && !isSideP()) ? new Date() : null;
	}

	public boolean isSideP() {
		// The side is decided by name alone. "A-P" is side P, while "A-RP" and any other name
		// count as the other side.
		return name().endsWith("-P");
	}

	private static final String suffix_P = "-P", suffix_RP = "-RP";

	/**
	 * Keys owned by side P, paired with their RP counterparts. getRoutedRequest only tests
	 * membership here and answers these keys only on the P sleeve.
	 */
	private static final Map<String, String> sidedAskedKeyMap = new HashMap<>();
	static {
		sidedAskedKeyMap.put("P_X", "RP_X");
		sidedAskedKeyMap.put("P_Y", "RP_Y");
		sidedAskedKeyMap.put("P_Z", "RP_Z");
		sidedAskedKeyMap.put("D_X", "DR_X");
		sidedAskedKeyMap.put("D_Y", "DR_Y");
		sidedAskedKeyMap.put("D_Z", "DR_Z");
		sidedAskedKeyMap.put("D_U", "DR_U");
		sidedAskedKeyMap.put("D_V", "DR_V");
		sidedAskedKeyMap.put("D_UV", "DR_UV");
		sidedAskedKeyMap.put("D_N", "DR_N");
	}

	/**
	 * The reverse direction: each RP key maps to the P key that the RP sleeve answers with, so
	 * DR_X asked of the RP sleeve is evaluated as D_X.
	 */
	private static final Map<String, String> routedAskedKeyMap = new HashMap<>();
	static {
		routedAskedKeyMap.put("RP_X", "P_X");
		routedAskedKeyMap.put("RP_Y", "P_Y");
		routedAskedKeyMap.put("RP_Z", "P_Z");
		routedAskedKeyMap.put("DR_X", "D_X");
		routedAskedKeyMap.put("DR_Y", "D_Y");
		routedAskedKeyMap.put("DR_Z", "D_Z");
		routedAskedKeyMap.put("DR_U", "D_U");
		routedAskedKeyMap.put("DR_V", "D_V");
		routedAskedKeyMap.put("DR_UV", "D_UV");
		routedAskedKeyMap.put("DR_N", "D_N");
	}

	/**
	 * Full compliance requests return isAllCompliant(false). A request that doesn't ask for
	 * compliance, or that routing assigns to the other sleeve, gives -1.
	 */
	@Override
	public int isUniqueKeyCompliant(String criteriaName) {
		RvComplianceRequestDUS request = new RvComplianceRequestDUS(criteriaName);
		RvElementGCItem coupledElem = RvDUS.getCoupledElement(this);
		if (request.askFullCompliance) { return isAllCompliant(false); }
		if (!request.askCompliance) { return -1; } // a compliance value and not something else

		RvComplianceRequestDUS routedRequest = getRoutedRequest(request);
		if (routedRequest == null) { return -1; }
		return isCompliant(routedRequest.fullAskedKey);
	}

	/**
	 * Routing by field key. RP keys are rewritten to their P key on the RP sleeve and refused with
	 * null on the P sleeve. P keys are kept on the P sleeve and refused on the RP one. Any other
	 * key passes unchanged. Example: ASK_DR_U_MILLI asked of the RP sleeve becomes ASK_D_U_MILLI
	 * through String.replace.
	 */
	private RvComplianceRequestDUS getRoutedRequest(RvComplianceRequestDUS request) {
		if (request == null) { return null; }

		boolean bIsSideP = isSideP();
		RvComplianceRequestDUS routedRequest = null;
		String routedFieldKey = routedAskedKeyMap.get(request.fieldKey);
		if (routedFieldKey != null) { // as RP_X / RP_Y / ... to be asked for side P automatically...
			routedRequest = bIsSideP ? null : new RvComplianceRequestDUS(request.fullAskedKey.replace(request.fieldKey, routedFieldKey));
		} else if (sidedAskedKeyMap.containsKey(request.fieldKey)) { // asked key is sided for side RP
			routedRequest = bIsSideP ? request : null;
		} else {
			routedRequest = request;
		}
		return (routedRequest == null) ? null : routedRequest;
	}

	/**
	 * Full compliance becomes a label: NC, C, or an empty string for unknown in short form, or the
	 * longer French labels with ? for unknown. Other keys use the same routing as
	 * isUniqueKeyCompliant, and a refused key gives null.
	 */
	@Override
	public Object getUniqueRefValueDACNoUnit(String key) {
		RvComplianceRequestDUS request = new RvComplianceRequestDUS(key);
		if (request.askFullCompliance) {
			int isAllCompliant = isAllCompliant(false);
			if (isAllCompliant == 0) {
				return (request.shortString) ? "NC" : "NC-Non conforme";
			} else if (isAllCompliant == -1) {
				return (request.shortString) ? "" : "?";
			} else {
				return (request.shortString) ? "C" : "C-Conforme";
			}
		}

		RvComplianceRequestDUS routedRequest = getRoutedRequest(request);
		return (routedRequest == null) ? null : getValueDACNoUnit(routedRequest.fullAskedKey);
	}

	/**
	 * The statuses of both sides are joined as P / RP, with ? standing for a missing side.
	 */
	@Override
	public String getUniqueRefWorkflowStatus() {
		RvElementGCItem coupledElem = RvDUS.getCoupledElement(this);
		return getUniqueRefString(workflowStatus(), (coupledElem != null) ? coupledElem.workflowStatus() : null, isSideP(), " / ");
	}

	/**
	 * P comments come first and RP comments follow on a new line, so P "a" and RP "b" give "a\nb".
	 * A side with null or empty comments is left out. Both null give null, and both empty, or one
	 * null and one empty, give an empty string.
	 */
	@Override
	public String getUniqueRefComments() {
		boolean bIsSideP = isSideP();
		RvElementGCItem coupledElem = RvDUS.getCoupledElement(this);
		String commentsP = null, commentsRP = null;
		if (bIsSideP) {
			commentsP = comments();
			commentsRP = (coupledElem != null) ? coupledElem.comments() : null;
		} else {
			commentsP = (coupledElem != null) ? coupledElem.comments() : null;
			commentsRP = comments();
		}
		if (commentsP == null && commentsRP == null) { return null; }
		if ("".equals(commentsP) && "".equals(commentsRP)) { return ""; }
		String concatenatedComment = (!RvUtil.isNullOrEmpty(commentsP)) ? commentsP : "";
		if (!RvUtil.isNullOrEmpty(commentsRP)) {
			if (!RvUtil.isNullOrEmpty(concatenatedComment)) {
				concatenatedComment += "\n" + commentsRP;
			} else {
				concatenatedComment = commentsRP;
			}
		}

		return concatenatedComment;
	}

	@Override
	public String getUniqueRefLocalGEN() {
		RvElementGCItem coupledElem = RvDUS.getCoupledElement(this);
		return getUniqueRefString(localGEN(), (coupledElem != null) ? coupledElem.localGEN() : null, isSideP(), "/");
	}

	/**
	 * Orders the two values as P then RP. Both null give null and both empty give "". Otherwise a
	 * missing or empty side shows ?, so P "OK", RP null and separator " / " give "OK / ?", and P
	 * null with RP "" give "? / ?".
	 */
	private static String getUniqueRefString(String myStr, String myCoupledStr, boolean bIsSideP, String separator) {
		String statusP = null, statusRP = null;
		if (bIsSideP) {
			statusP = myStr;
			statusRP = myCoupledStr;
		} else {
			statusP = myCoupledStr;
			statusRP = myStr;
		}
		if (statusP == null && statusRP == null) { return null; }
		if ("".equals(statusP) && "".equals(statusRP)) { return ""; }
		if (RvUtil.isNullOrEmpty(statusP)) { statusP = "?"; }
		if (RvUtil.isNullOrEmpty(statusRP)) { statusRP = "?"; }
		return statusP + separator + statusRP;
	}

	// [exports]
	@Override
	public void write3D(RvWriterOBJ writer, Mat4d matDataToCS) {
		// prepare a BranchGroup to be written
		BranchGroup bg = new BranchGroup();

		// The export draws no theoric parts, arrow or vertices, only outlines, forced unselected
		// and in standard behavior, without semi-transparency and with a null canvas. When nothing
		// is drawn, nothing is written.
		boolean bWriteSomething = addShapeToBranchGroup(bg, null, false, false, false, true, true, true, false);
		if (!bWriteSomething) { return; }

		// The written transform is the project's data-to-native matrix.
		Mat4d matDataToNatifReal = IRvProject.getMatDataToNatif(getRelatedProject(), true);
		// write current Node at given matrix
		try {
			// Write failures, interruption included, are only logged, so the caller never sees an
			// exception from this method.
			writer.writeNode(bg, matDataToNatifReal);
		} catch (InterruptedIOException e) {
			Rvlog.logger.error("Item " + getName() + ": 3D export failed " + Rvlog.toString(e));
		} catch (IOException e) {
			Rvlog.logger.error("Item " + getName() + ": 3D export failed " + Rvlog.toString(e));
		}
	}

	@Override
	public Object getAttribute(String methodNameWithPossibleStringArgument) {
		return RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, this);
	}

	@Override
	public String getAttributeString(String methodNameWithPossibleStringArgument) {
		Object attrib = getAttribute(methodNameWithPossibleStringArgument);
		if (attrib == null) { return ""; }
		return attrib.toString();
	}

	@Override
	public String detailedFamily() {
		return (String) getMetadata("famille"); // when set, as imported
	}

	@Override
	@Reflect
	public String type() { return "Sleeve"; }

	@Override
	@Reflect
	public String getTranslatedName() {
		return RvTranslation.getString("ItemNames.ttc.Sleeve");
	}

	@Override
	@Reflect
	public String realDataCreationModeStr() {
		// Returns AUTO when the fit data manager marks PROCESSED as "1", even if real data isn't
		// flagged. Otherwise it returns MANUAL when real data exists, else AUCUN.
		if (m_fitAlgoDataManager != null && m_fitAlgoDataManager.containsConfigurationItem("PROCESSED") && m_fitAlgoDataManager.getConfigurationItem("PROCESSED").equals("1")) {
			return "AUTO";
		} else if (m_realDataAvailable) {
			return "MANUAL";
		} else {
			return "AUCUN";
		}
	}

	@Override
	@Reflect
	public String fitAlgoStructureComplianceFlagStr() { return super.fitAlgoStructureComplianceFlagStr(); }

	@Override
	public RvConfigurationManager getDetectionEntryParameters(String acquisitionKey, RvConfigurationManager paramManager) {
		// Without a theoric frame there are no detection parameters and null is returned.
		// Otherwise the base parameters' rectangle helper is adjusted for a sleeve.
		if (m_theoricCartesian == null) { return null; }
		RvConfigurationManager detectionEntryParamManager = super.getDetectionEntryParameters(acquisitionKey, paramManager);

		// modify for tremie, ...

		RvAlgoDetectionHelperRectangle2D helper = (RvAlgoDetectionHelperRectangle2D) detectionEntryParamManager.getConfigurationItem("HELPER");
		// modify for the particular case of tremie survey
		helper.trustTheoricOrientation = true; // ici fourreau
		helper.restrictedToSrcLocator = false; // car le fourreau sera visible souvent depuis un autre local..

		// to force write to disk, and further reading - to get as a texture (overtime it seems to be very improductive..)
		Path outputDir = Paths.get(m_project.getDE().DEDirectory(), Long.toString(this.id()));
		// Results and textures go under a folder named after the item id inside DEDirectory(),
		// with the item name as file prefix.
		helper.algoResultPath = outputDir;
		helper.algoResultPrefix = getName();

		helper.boundingTextureFnNoExtension = "BoundingTextureImage";
		helper.textureFnNoExtension = "TextureImage";
		helper.textureDirectory = outputDir;

		// get the centric cartesian system (at 50%)
		RvCartesianSystem centricCartesian = new RvCartesianSystem(m_theoricCartesian);
		// The search is centered mid-depth: the origin moves to local (0,0,-N/2), so for N 0.2 it
		// sits 0.1 behind the face, and the search runs along theoric Z.
		centricCartesian.setOrigin(m_theoricCartesian.localToGlobal(0, 0, -0.5 * m_theoricLengthN));
		helper.theoricCartesian = centricCartesian;
		helper.searchCenter = new Point3d(centricCartesian.origin());
		helper.searchDirection = new Vector3d(centricCartesian.axisZ());

		// search zones restrictive
		helper.embeddingAreaRatioU = RvDUS.embeddingAreaRatioU_tremie;
		// The search area ratios reuse the tremie values from RvDUS.
		helper.embeddingAreaRatioV = RvDUS.embeddingAreaRatioV_tremie;
		helper.innerAreaRatioU = RvDUS.innerAreaRatioU_tremie;
		helper.innerAreaRatioV = RvDUS.innerAreaRatioV_tremie;

		helper.bewareOfHolesWhenSmudging = true;

		// smudging activation / desactivation
		helper.smudge = isDetectionUsingImage() ? RvDUS.smudge_sleeves : false;
		// Smudging runs only when detection uses the image, but its range and hole settings are
		// set either way.
		helper.smudgeRange = RvDUS.smudgeRange_sleeves;
		helper.smudgeHoleRatio = RvDUS.smudgeHoleRatio_sleeves;
		helper.smudgeHoleRangeInflator = RvDUS.smudgeHoleRangeInflator_sleeves;
		helper.planeSearchInHistogramStrategy = 2; // ca change beaucoup !!!

		return detectionEntryParamManager;
	}

	/**
	 * Flattens any item into a record keyed by column names. When the item has no project, it logs
	 * and returns null. Booleans become 1 or 0, dates become SQL dates and timestamps, and a
	 * missing last-modified date falls back to the creation date.
	 */
	public static RvConfigurationManager toRecord(RvDEItem item) {
		RvConfigurationManager infoMgr = new RvConfigurationManager();
		infoMgr.setConfigurationItem("ID", (int) item.id());
		infoMgr.setConfigurationItem("CLASSNAME", item.getClass().getName());
		IRvProject project = RvProjectManager.getRelatedProject(item);
		if (project == null) {
			Rvlog.logger.error("Item " + item.getName() + ": Project is null and should not be! (aborted)");
			return null;
		}
		infoMgr.setConfigurationItem("IDDE", project.getDE().id());
		infoMgr.setConfigurationItem("CONSTITUANTID", -1);

		infoMgr.setConfigurationItem("GROUPID", (int) item.getItemGroupId());

		infoMgr.setConfigurationItem("SRCLOCATORID", 0); // retrieve from name
		infoMgr.setConfigurationItem("SRCLOCATORNAME", item.sourceLocatorName());

		infoMgr.setConfigurationItem("CREATORID", item.creatorId());
		infoMgr.setConfigurationItem("CREATORNAME", item.getCreatorName());
		infoMgr.setConfigurationItem("DATECREATION", new java.sql.Date(item.dateCreation().getTime()));
		if (item.dateLastModified() == null) {
			infoMgr.setConfigurationItem("DATELASTMODIFIED", new java.sql.Date(item.dateCreation().getTime()));
		} else {
			infoMgr.setConfigurationItem("DATELASTMODIFIED", new java.sql.Date(item.dateLastModified().getTime()));
		}
		infoMgr.setConfigurationItem("NAME", item.getName());

		int val = 0;
		if (item.isDrawnOn3DView()) {
			val = 1;
		} else {
			val = 0;
		}
		infoMgr.setConfigurationItem("DISPLAYEDIN3D", val);

		if (item.isDrawnOnTopView()) {
			val = 1;
		} else {
			val = 0;
		}
		infoMgr.setConfigurationItem("DISPLAYEDINTOPVIEW", val);

		if (item.isDrawnOnPovView()) {
			val = 1;
		} else {
			val = 0;
		}
		infoMgr.setConfigurationItem("DISPLAYEDINPOVVIEW", val);

		if (item.isDrawnByDefault()) {
			val = 1;
		} else {
			val = 0;
		}
		infoMgr.setConfigurationItem("DISPLAYEDBYDEFAULT", val);

		if (item.isPickingContributor()) {
			val = 1;
		} else {
			val = 0;
		}
		infoMgr.setConfigurationItem("PICKINGCONTRIBUTOR", val);

		infoMgr.setConfigurationItem("COMMENTS", item.comments());
		infoMgr.setConfigurationItem("HYPERLINK", item.hyperlink());
		if (item.allowsCommentsEditing()) {
			val = 1;
		} else {
			val = 0;
		}
		infoMgr.setConfigurationItem("ALLOWCOMMENTEDITING", val);

		infoMgr.setConfigurationItem("SPECIFICDATA", item.getMyDescription());
		infoMgr.setConfigurationItem("ATTACHEDFILE", item.attachedFileName());

		infoMgr.setConfigurationItem("SITENODEPATH", item.siteStructureNodePath());

		infoMgr.setConfigurationItem("DATECREATIONTS", new java.sql.Timestamp(item.dateCreation().getTime()));
		if (item.dateLastModified() == null) {
			infoMgr.setConfigurationItem("DATELASTMODIFIEDTS", new java.sql.Timestamp(item.dateCreation().getTime()));
		} else {
			infoMgr.setConfigurationItem("DATELASTMODIFIEDTS", new java.sql.Timestamp(item.dateLastModified().getTime()));
		}
		// Null serialized metadata is stored as an empty string.
		String metadata = item.getMetadataSet().serialize();
		if (metadata == null) {
			metadata = "";
		}
		infoMgr.setConfigurationItem("METADATA", metadata);
		infoMgr.setConfigurationItem("CLASSID", item.classId());

		return infoMgr;
	}

	// [fitAlgo Methods]

	@Override
	public boolean initializeRealStructureFromTheoric_DUM() {

		// Seeds three vertices on the theoric-radius circle in the XY plane of the theoric
		// bounding frame, computes inner fields, fits to the cloud and recomputes. It returns
		// false only when a theoric frame is missing; a failed fit still leaves the seeded circle
		// and returns true.
		if (m_theoricCartesian == null) { return false; }
		RvCartesianSystem referenceCartesian = theoricBoundingCartesian(); // normalement system local
		if (referenceCartesian == null) { return false; }

		double theoricLengthU = theoricLengthU();
		double theoricLengthN = theoricLengthN();
		double r = 0.5 * theoricLengthU;

		m_calculatedVertices = new ArrayList<Point3f>();
		double theta = 0.;
		// The angles are 0, 120 and 240 degrees. With r 0.1 the local points are (0.1,0),
		// (-0.05,0.0866) and (-0.05,-0.0866), whose circumcenter is the frame origin with radius
		// 0.1.
		m_calculatedVertices.add(new Point3f(referenceCartesian.localToGlobal(r * Math.cos(theta), r * Math.sin(theta), 0)));
		theta = 4.0 * Math.PI / 6.0;
		m_calculatedVertices.add(new Point3f(referenceCartesian.localToGlobal(r * Math.cos(theta), r * Math.sin(theta), 0)));
		theta = 2 * 4.0 * Math.PI / 6.0;
		m_calculatedVertices.add(new Point3f(referenceCartesian.localToGlobal(r * Math.cos(theta), r * Math.sin(theta), 0)));

		// Real data is flagged before calculateInnerFields, which otherwise returns early without
		// the calculated frame that fitToPointCloud needs.
		m_realDataAvailable = true;

		calculateInnerFields();
		fitToPointCloud();
		calculateInnerFields();

		// Marks the item as created with all clicks consumed, so creation doesn't wait for further
		// cloud picks.
		m_nbClicks = nbClicksNeededForCreation;
		m_realDataAvailable = true;
		setFullyCreated(true); // (pas convaincu d'avoir a appeler ca ici..);

		return true;
	}

	/**
	 * Snaps the vertices onto a plane fitted to cloud points read from the side-1 bounding image.
	 * It returns false and leaves the vertices unchanged when real data, the calculated frame, the
	 * rectangle manager or the image is missing, when the fit score exceeds 1e-05, or when no
	 * normal is found.
	 */
	@Override
	public boolean fitToPointCloud() {
		if (!realDataAvailable()) { return false; }
		if (m_calculatedCartesian == null) { return false; }

		// get bounding rectangle manager
		int iSide = 1;
		RvBoundingRectangleManager mgrBR = getBoundingRectangleManager(iSide);
		if (mgrBR == null) { return false; }

		RvCartesianSystem theoBoundingCartesian = theoricBoundingCartesian(iSide);

		// get image
		BufferedImage boundingPointBuffer = null;
		String bufferFilename = mgrBR.boundingPointBufferFilename;
		if (bufferFilename != null) {
			try {
				boundingPointBuffer = ImageIO.read(new File(bufferFilename));
			} catch (IOException e) {
				Rvlog.logger.error("setBufferedImage => failed loading image " + bufferFilename);
			}
		}
		if (boundingPointBuffer == null) { return false; }
		// check image size
		int W = boundingPointBuffer.getWidth();
		// Buffer precision is the rectangle's U length per pixel, so a length of 2.0 over 1000
		// pixels gives 0.002.
		double precisionBuffer = mgrBR.boundingRectangleLengthU / ((double) W);

		// For a theoric radius of 0.1, the inside and outside distances passed below are 0.25 and
		// 0.15.
		double theoricRadius = 0.5 * m_theoricLengthU;
		double insideRatio = 1.5 + 1.0; // +1 du fait que la base circulaire ne peut être recadree
		double outsideRatio = 1.5;

		double insideThisCenteredDistance = insideRatio * theoricRadius;
		double outsideThisCenteredDistance = outsideRatio * theoricRadius;
		List<Point3d> retainedPoints = RvAlgoDetectionHelperRectangle2D.getPoints(boundingPointBuffer, precisionBuffer,
				theoBoundingCartesian, RvDUS.fitToPointCloudEcartZAccepte, null, insideThisCenteredDistance, outsideThisCenteredDistance);

		// get local normal
		RvPointCloudNormalCalculator normalInfo = RvPointCloudNormalCalculator.getLocalNormal(retainedPoints, RvAlgoSettings.nbPtsMinNeededForNormalCalculation, true);
		if (normalInfo.score > 1e-05 || normalInfo.normal == null) { return false; }

		// correction points
		List<Point3f> calculatedVerticesCorr = new ArrayList<Point3f>();

		for (Point3f P : m_calculatedVertices) {
			// Each vertex moves along the fitted normal onto the plane through the barycenter. A
			// null intersection aborts before any vertex is replaced.
			Point3d Pcorr = RvUtilGeom.intersectionDroitePlan(normalInfo.barycenter, normalInfo.normal, P, normalInfo.normal);
			if (Pcorr == null) { return false; }
			calculatedVerticesCorr.add(new Point3f(Pcorr));
		}
		// The vertices are replaced all at once, so a failure above leaves the old ones in place.
		m_calculatedVertices = calculatedVerticesCorr;

		calculateInnerFields();

		m_nbClicks = nbClicksNeededForCreation;
		m_realDataAvailable = true;
		setFullyCreated(true); // (pas convaincu d'avoir a appeler ca ici..);
		makeShapeObsolete();

		return true;
	}

	@Override
	public int getHoveredVertexIndex(int mouseX, int mouseY, RvCanvas3D canvas, Point3d eye, double distanceThresholdPix) {
		// The hover test runs on the calculated vertices in the common system and gives -1 when
		// there are none.
		if (RvUtil.isNullOrEmpty(m_calculatedVertices)) { return -1; }
		List<Point3d> calculatedVerticesInCommonSys = getCopyVerticesInCommonSystem(m_calculatedVertices);
		int hoveredCalculatedVertexIndex = RvCanvas3DHelper.getHoveredVertexIndex(mouseX, mouseY, calculatedVerticesInCommonSys, null, canvas, distanceThresholdPix);

		return hoveredCalculatedVertexIndex;
	}

	@Override
	public boolean allowsVertexInsertionOrDeletion() { return false; }

	@Override
	public void acknowledgeStructureModificationDone() {
		RvManipulatorManager.getInstance().clear();
		super.acknowledgeStructureModificationDone();
	}

	@Override
	public RvConfigurationManager getCurrentProperties() {
		// Snapshot for the manipulator: copies of each vertex under PIVOT VERTICES and, when
		// something is picked, the selected calculated vertex index. multiplyMatrix reads both
		// keys back from its params.
		RvConfigurationManager myReference = super.getCurrentProperties();
		List<Point3f> calculatedVertices = new ArrayList<Point3f>(m_calculatedVertices.size());
		for (Point3f P : m_calculatedVertices) {
			calculatedVertices.add(new Point3f(P));
		}
		myReference.setConfigurationItem("PIVOT VERTICES", calculatedVertices);
		RvPickingItemElements pickedElems = getSelectedElements();
		if (pickedElems != null) {
			myReference.setConfigurationItem("SELECTED CALCULATED VERTEX", globalVertexIndexToCalculatedVertexIndex(pickedElems.getVertexIndex()));
		}

		return myReference;
	}

	@Override
	public float getManipulatorSize() {
		return m_manipulatorSize;
	}

	@Override
	public boolean allowsActionTypeManipulatorAxis(ActionType actionType, int index) {
		// all types available , at any time
		return true;
	}

	@Override
	public Point3f[] getEdge(int index, boolean bInLocalSystem) { return null; }

	@Override
	public ArrayList<Point3f> getFace(int index, boolean bInLocalSystem) { return null; }

	/**
	 * The delta is applied to the pivot snapshot and the results go into m_calculatedVertices, so
	 * successive deltas of one manipulation don't accumulate. When anything changed, the shape is
	 * refreshed, inner fields are recomputed and fit data is dropped.
	 */
	@Override
	public void multiplyMatrix(RvManipulatorParams params, Mat4d mtxDelta) {
		if (mtxDelta == null || params == null) { return; }

		@SuppressWarnings("unchecked")
		ArrayList<Point3f> pivotVertices = (ArrayList<Point3f>) params.getConfigurationItem("PIVOT VERTICES");
		if (pivotVertices == null) { return; }
		boolean bSomethingWasDone = false;

		int selectedCalculatedVertex = params.getInt("SELECTED CALCULATED VERTEX", -1);

		RvPanelMouseEvent me = params.getMe();

		ActionType actionType = params.getActionType();
		if (actionType == null) { return; }

		// Shift held is passed as false for the flag, so the shift state changes how the delta is
		// applied to the selected vertex and the rest.
		bSomethingWasDone = RvLineItem.applyMatrix(pivotVertices, mtxDelta, selectedCalculatedVertex, -1, !me.isShiftDown, null, m_calculatedVertices);

		if (bSomethingWasDone) {
			makeShapeObsolete();

			calculateInnerFields();
			removeFitAlgoData_DUM();
		}
	}

	// [IRvSpatialIndexingRecord]

	@Override
	public boolean hasCartesianSystemForEdition() {
		// The theoric frame serves as the edition frame, so edition needs processed theoric data.
		if (m_theoricCartesian != null) { return true; }
		return false;
	}

	@Override
	public RvCartesianSystem getCartesianSystemForEdition() {
		return m_theoricCartesian;
	}

	@Override
	public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format) {
		// Base reading comes first, then derived data is rebuilt in the same order as description
		// loading. Any exception there is logged at debug level and reported as false.
		super.readBinarySpecificData(dis, versionId, format);
		// version differences not handled for now

		versionId = (versionId != null) ? versionId : "V1.0";
		versionId = versionId.trim().toLowerCase();

		try {
			processTheoricData_DUM(null);
			calculateInnerFields();
			processFitAlgoData_DUM();
			return true;
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
			return false;
		}
	}

	@Override
	public double getEcartZ(Point3d P, int iSide) {
		// Without a calculated frame the gap is infinite. Otherwise it is the signed local Z of P,
		// its offset from the measured plane, with iSide ignored.
		if (m_calculatedCartesian == null) { return Double.POSITIVE_INFINITY; }
		double ecartZProjete = m_calculatedCartesian.getLocalZ(P.x, P.y, P.z);

		return ecartZProjete;
	}

	@Override
	public Map<IProperty, String> getHeadersCSV() {
		// Adds the sleeve's columns to the base headers; getValuesAsMapStrings fills the same
		// keys.
		Map<IProperty, String> vHeaders = super.getHeadersCSV();

		vHeaders.put(SleeveProperty.CENTER_X, "center.x");
		vHeaders.put(SleeveProperty.CENTER_Y, "center.y");
		vHeaders.put(SleeveProperty.CENTER_Z, "center.z");

		vHeaders.put(SleeveProperty.DIAMETER, "Diameter");

		vHeaders.put(SleeveProperty.DIR_X_X, "DirX.x");
		vHeaders.put(SleeveProperty.DIR_X_Y, "DirX.y");
		vHeaders.put(SleeveProperty.DIR_X_Z, "DirX.z");

		vHeaders.put(SleeveProperty.DIR_Y_X, "DirY.x");
		vHeaders.put(SleeveProperty.DIR_Y_Y, "DirY.y");
		vHeaders.put(SleeveProperty.DIR_Y_Z, "DirY.z");

		vHeaders.put(SleeveProperty.DIR_Z_X, "DirZ.x");
		vHeaders.put(SleeveProperty.DIR_Z_Y, "DirZ.y");
		vHeaders.put(SleeveProperty.DIR_Z_Z, "DirZ.z");

		return vHeaders;
	}

	@Override
	public Map<IProperty, String> getValuesAsMapStrings() {
		Map<IProperty, String> vValues = super.getValuesAsMapStrings();

		// Fields specific to the sleeve.
		Point3f center = null;
		Point3d centerReal = null;
		Vector3f dirX = null;
		Vector3f dirY = null;
		Vector3f dirZ = null;
		Vector3d dirRealX = null;
		Vector3d dirRealY = null;
		Vector3d dirRealZ = null;

		IRvProject myProject = getRelatedProject();

		// Gets the center and the axis of the sleeve.

		RvCartesianSystem cartesian = getCalculatedCartesian(1);
		// Values are added only when a calculated frame exists. The center and axes are converted
		// to native coordinates, and the diameter is twice the calculated radius, so a radius of
		// 0.075 exports 0.15.
		if (cartesian != null) {
			center = cartesian.origin();
			centerReal = myProject.getCopyDataToNatif(center, true);

			dirX = cartesian.axisX();
			dirY = cartesian.axisY();
			dirZ = cartesian.axisZ();

			dirRealX = myProject.getCopyDataToNatif(dirX, true);
			dirRealY = myProject.getCopyDataToNatif(dirY, true);
			dirRealZ = myProject.getCopyDataToNatif(dirZ, true);

			RvUtilFormat.addStringMapExport(SleeveProperty.CENTER_X, centerReal.x, vValues);
			RvUtilFormat.addStringMapExport(SleeveProperty.CENTER_Y, centerReal.y, vValues);
			RvUtilFormat.addStringMapExport(SleeveProperty.CENTER_Z, centerReal.z, vValues);

			RvUtilFormat.addStringMapExport(SleeveProperty.DIAMETER, m_calculatedRadius * 2.0, vValues);

			RvUtilFormat.addStringMapExport(SleeveProperty.DIR_X_X, dirRealX.x, vValues);
			RvUtilFormat.addStringMapExport(SleeveProperty.DIR_X_Y, dirRealX.y, vValues);
			RvUtilFormat.addStringMapExport(SleeveProperty.DIR_X_Z, dirRealX.z, vValues);

			RvUtilFormat.addStringMapExport(SleeveProperty.DIR_Y_X, dirRealY.x, vValues);
			RvUtilFormat.addStringMapExport(SleeveProperty.DIR_Y_Y, dirRealY.y, vValues);
			RvUtilFormat.addStringMapExport(SleeveProperty.DIR_Y_Z, dirRealY.z, vValues);

			RvUtilFormat.addStringMapExport(SleeveProperty.DIR_Z_X, dirRealZ.x, vValues);
			RvUtilFormat.addStringMapExport(SleeveProperty.DIR_Z_Y, dirRealZ.y, vValues);
			RvUtilFormat.addStringMapExport(SleeveProperty.DIR_Z_Z, dirRealZ.z, vValues);		}

		return vValues;
	}

	@Override
	public String getStructuralType() {
		return "";
	}

	@Override
	public String getStructuralPosition() {
		// Classified by the Y component of the theoric Z axis: above 0.9999 is FLOOR, below
		// -0.9999 is CEILING, and anything else is WALL. An axis (0,1,0) gives FLOOR and (1,0,0)
		// gives WALL.
		Vector3d n = getTheoricAxisZ();
		if (n == null) {
			return "";
		}
		return (n.y > 0.9999) ? "FLOOR" : (n.y < -0.9999) ? "CEILING" : "WALL";
	}

	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		// Sleeve properties are appended after the base ones.
		return Stream.concat(super.getAllPropertiesStream(), Stream.of(SleeveProperty.values()));
	}

	@Override
	public Object getValue(IProperty prop) {
		// Base properties are delegated to the base class. Sleeve properties have no value here:
		// the call logs and returns null, and their values come only through
		// getValuesAsMapStrings.
		SleeveProperty propPlate = prop.as(SleeveProperty.class);
		if (propPlate == null) { return super.getValue(prop); }

		Rvlog.logger.error("Unhandled "+getClass().getSimpleName()+".getValue("+prop+")");
		return null;
	}

	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEvents) {
		SleeveProperty propPlate = prop.as(SleeveProperty.class);
		// Sleeve properties can't be set: the call logs and returns false, while base properties
		// are delegated.
		if (propPlate == null) { return super.setValueDirect(prop, newValue, bFireEvents); }

		Rvlog.logger.error("Unhandled "+getClass().getSimpleName()+".setValue("+prop+")");
		// Value properties are read-only.
		return false;
	}

	/**
	 * Export columns for the center, the diameter and the three axes, each declared as a LENGTH
	 * field.
	 */
	public enum SleeveProperty implements IProperty {
		CENTER_X(TypeField.LENGTH),
		CENTER_Y(TypeField.LENGTH),
		CENTER_Z(TypeField.LENGTH),
		DIAMETER(TypeField.LENGTH),
		DIR_X_X(TypeField.LENGTH),
		DIR_X_Y(TypeField.LENGTH),
		DIR_X_Z(TypeField.LENGTH),
		DIR_Y_X(TypeField.LENGTH),
		DIR_Y_Y(TypeField.LENGTH),
		DIR_Y_Z(TypeField.LENGTH),
		DIR_Z_X(TypeField.LENGTH),
		DIR_Z_Y(TypeField.LENGTH),
		DIR_Z_Z(TypeField.LENGTH);

		private TypeField m_typeField;

		SleeveProperty(TypeField typeField) {
			m_typeField = typeField;
		}

		@Override
		public TypeField getTypeField() {
			return m_typeField;
		}

	}

	// [RvElementGCItem]

	@Override
	public RvPrimIndexedMesh getMesh(boolean bWithTexture, boolean bUsingPanoForTextures, double precisionTexture, int maxTextureSizeAllowed,
			double searchHalfThickness, boolean withTransparency, boolean colored) {
		// Meshes the calculated circle when present, else the theoric circle.
		RvPrimIndexedMesh prim = RvGeometryManager.toPrimIndexedMesh((m_calculatedCircle != null) ? m_calculatedCircle : m_theoricCircle, null);
		return prim;
	}

	/**
	 * @return a quadmesh to link the circles defined by the current item and its
	 *         coupling item; or the theoric ones
	 */
	public RvPrimIndexedMesh getMeshedConeBetweenFaces() {
		// Requires a coupled element that is itself a sleeve, otherwise null is returned.
		RvElementGCItem coupledElem = RvDUS.getCoupledElement(this);
		if (!(coupledElem instanceof RvSleeveItem)) {
			return null;
		}
		RvSleeveItem sleeveOther = (RvSleeveItem) coupledElem;

		// setup the markers
		RvCartesianSystem cart1 = new RvCartesianSystem(
				(m_calculatedCartesian != null) ? m_calculatedCartesian : m_theoricCartesian);
		RvCartesianSystem cart2 = new RvCartesianSystem(
				(sleeveOther.m_calculatedCartesian != null) ? sleeveOther.m_calculatedCartesian
						: sleeveOther.m_theoricCartesian);
		// Each face uses its calculated frame when present, else its theoric one; the other face's
		// frame is negated before meshing.
		cart2.negate();

		List<RvCartesianSystem> cartesians = new ArrayList<RvCartesianSystem>();
		cartesians.add(cart1);
		cartesians.add(cart2);

		// Each side's radius follows the same rule: the calculated radius with real data, else
		// half the theoric U length.
		double radius1 = (realDataAvailable()) ? m_calculatedRadius : 0.5 * m_theoricLengthU;
		double radius2 = (sleeveOther.realDataAvailable()) ? sleeveOther.m_calculatedRadius
				: 0.5 * sleeveOther.m_theoricLengthU;
		List<Double> radiusses = new ArrayList<Double>();
		radiusses.add(radius1);
		radiusses.add(radius2);
		RvPrimIndexedMesh prim = RvGeometryManager.createCircularSnakeMesh(cartesians, radiusses, nbSubdivSection,
				false);

		return prim;
	}

	/**
	 * Without real data and with U 0.16, this gives 0.08.
	 */
	public double getCurrentRadius() {
		return (m_realDataAvailable) ? m_calculatedRadius : (0.5 * m_theoricLengthU);
	}

	// One UVM export for now, differs only on the item type.
	@Override
	public List<Pair<String, String>> getExportProperties(String stype) {
		// Builds ordered name and value pairs for one export type, with the common fields first. P
		// adds this item's D values, and RP adds the coupled element's DR values, or empty strings
		// when there is none. BODY adds status and slopes only for fixed point sleeves, and any
		// other type stops after the common fields.
		RvElementGCItem coupledElem = RvDUS.getCoupledElement(this);
		String enhancedDetailedFamily = getEnhancedDetailedFamily();
		List<Pair<String,String>> properties = new ArrayList<>();
		properties.add(new Pair<>("ECS code", getUniqueReference()));

		// Common fields.
		String propertyString = "GType";
		properties.add(new Pair<>(propertyString, getStringMetadata(propertyString)));
		propertyString = "Information Source";
		properties.add(new Pair<>(propertyString, getStringMetadata(propertyString)));
		// Status is dealt with below -> use coupled status !
		properties.add(new Pair<>("Comments", getUniqueRefComments()));
		// Dimensions in millimetres, truncated toward zero: N 0.2 and U 0.1554 give 200x155.
		int dimN = (int)(1000.d * m_theoricLengthN);
		int dimU = (int)(1000.d * m_theoricLengthU);
		String dimensionsAsNormalizedInfoMilli = "" + dimN + "x" + dimU;
		properties.add(new Pair<>("Dimension", dimensionsAsNormalizedInfoMilli));
		String conformance = getStringUniqueRefDACNoUnit("ASK_IF_ALL_COMPLIANT_SHORTSTRING");
		// no real data on the exported side: conformance left empty
		if ((!m_realDataAvailable && stype.equals("P")) || (coupledElem != null && !coupledElem.realDataAvailable() && stype.equals("RP"))) {conformance = "";}
		properties.add(new Pair<>("Conformance", conformance));

		switch (stype) {
		case "P":
			properties.add(new Pair<>("Status", workflowStatus()));

			properties.add(new Pair<>("D: X (mm)", getStringUniqueRefDACNoUnit("ASK_D_X_MILLI")));
			properties.add(new Pair<>("D: Y (mm)", getStringUniqueRefDACNoUnit("ASK_D_Y_MILLI")));
			properties.add(new Pair<>("D: Z (mm)", getStringUniqueRefDACNoUnit("ASK_D_Z_MILLI")));
			properties.add(new Pair<>("D: U (mm)", getStringUniqueRefDACNoUnit("ASK_D_U_MILLI")));
			properties.add(new Pair<>("D: V (mm)", getStringUniqueRefDACNoUnit("ASK_D_V_MILLI")));
			properties.add(new Pair<>("D: IR (mm)", getStringUniqueRefDACNoUnit("ASK_D_UV_MILLI")));
			break;

		case "RP":
			properties.add(new Pair<>("Status", (coupledElem != null) ? coupledElem.workflowStatus() : ""));

			properties.add(new Pair<>("DR: X (mm)", (coupledElem != null) ? coupledElem.getStringUniqueRefDACNoUnit("ASK_DR_X_MILLI") : ""));
			properties.add(new Pair<>("DR: Y (mm)", (coupledElem != null) ? coupledElem.getStringUniqueRefDACNoUnit("ASK_DR_Y_MILLI") : ""));
			properties.add(new Pair<>("DR: Z (mm)", (coupledElem != null) ? coupledElem.getStringUniqueRefDACNoUnit("ASK_DR_Z_MILLI") : ""));
			properties.add(new Pair<>("DR: U (mm)", (coupledElem != null) ? coupledElem.getStringUniqueRefDACNoUnit("ASK_DR_U_MILLI") : ""));
			properties.add(new Pair<>("DR: V (mm)", (coupledElem != null) ? coupledElem.getStringUniqueRefDACNoUnit("ASK_DR_V_MILLI") : ""));
			properties.add(new Pair<>("DR: IR (mm)", (coupledElem != null) ? coupledElem.getStringUniqueRefDACNoUnit("ASK_DR_UV_MILLI") : ""));
			break;
		case "BODY":
			if ("FIXED POINT SLEEVE".equals(enhancedDetailedFamily)) {
				properties.add(new Pair<>("Status", getUniqueRefWorkflowStatus()));
				properties.add(new Pair<>("Slope U (mm)", getStringUniqueRefDACNoUnit("ASK_SLOPE_U_AS_PLANNED_MILLI")));
				properties.add(new Pair<>("Slope V (mm)", getStringUniqueRefDACNoUnit("ASK_SLOPE_V_AS_PLANNED_MILLI")));
			}
			break;
		default:
			break;
		}
		return properties;
	}

	// [IRvSpatialIndexingRecord]
	@Override
	public IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(Point3d eye, Vector3d dir) {
		// Ray casting uses only the theoric cylinder. Without it, or for an invalid item, nothing
		// is hit.
		if (!isValid()) { return null; }

		IRvMutableSpatialIndexingRecord rec = null;
		if (m_theoricCylinder != null) {
			rec = m_theoricCylinder.getRayCastedSurfaceElement_raw(eye, dir);
		}
		return rec;
	}

}
