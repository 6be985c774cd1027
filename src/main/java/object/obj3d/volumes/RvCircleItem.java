/*
 * A circle held as a matrix and a local radius. Its radius in the data system is the local radius
 * times the matrix scale, and it is valid only once the center is placed and the radius is
 * non-zero. Each change to the geometry calls calculateInnerFields, which rebuilds both boxes from
 * 64 sampled points and sets the manipulator size. Creation takes two clicks: the first fixes a
 * horizontal frame at the center, and later clicks and moves set the radius from the projection of
 * the point onto the plane. CircleProperty exposes the radius, diameter, area and perimeter in
 * user units; only the radius and diameter can be set. The item also extrudes into a cylinder and
 * can be built as the circle inscribed in a rectangle line item.
 */
package object.obj3d.volumes;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.deitem.RvDEItem;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.site.RvSiteStructure;

import io.project.IRvProject;

import java.awt.Component;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import object.obj3d.lines.RvLineItem;

import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.LineArray;

import pov.RvLocator;

import properties.IProperty;
import properties.TypeField;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

import util.RvTranslation;
import util.components.dialogs.RvFloatFieldDialog;
import util.gen.RvBoundingBox;
import util.geom.RvMatrixTransformation;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.units.DimensionUniverse;
import util.units.RvMeasurement;
import util.units.RvUtilUnits;
import util.units.UnitOfLength;

import view.gen.RvCanvas3D;
import view.gen.RvPanelActionHelper.RvPanelMouseEvent;

/**
 * A circle (and its disk): in its local system centered on the origin, in the XY plane, of
 * local radius m_radius. The center is the translation of the item's matrix, the normal its Z
 * axis. Created by two clicks: the center, then a point of the circle, the circle lying in the
 * horizontal plane (normal along Y, the vertical of the data system).
 */
public class RvCircleItem extends RvDEItem {

	public static final int classId = 3401;

	/** Number of segments of the drawn circle and of its disk mesh. */
	protected static final int NB_SEGMENTS = 64;
	/**
	 * Read only through nbClicksNeededForCreation(), so a subclass can change the count.
	 */
	private static final int nbClicksNeededForCreation = 2;

	/** Clicks that complete the creation. */
	protected int nbClicksNeededForCreation() {
		// updateStructureAtGivenStage_finish compares the click counter against this value.
		return nbClicksNeededForCreation;
	}

	/**
	 * RADIUS and DIAMETER can be edited and are set through setValueDirect; AREA and PERIMETER are
	 * always computed and read-only.
	 */
	public enum CircleProperty implements IProperty {
		@Scriptable(aliases = "RADIUS", providerClass = RvCircleItem.class) RADIUS(TypeField.LENGTH),
		@Scriptable(aliases = "DIAMETER", providerClass = RvCircleItem.class) DIAMETER(TypeField.LENGTH),
		@Scriptable(aliases = "AREA", providerClass = RvCircleItem.class) AREA(TypeField.SURFACE),
		@Scriptable(aliases = "PERIMETER", providerClass = RvCircleItem.class) PERIMETER(TypeField.LENGTH);

		private final TypeField m_typeField;

		CircleProperty(TypeField typeField) {
			m_typeField = typeField;
		}

		@Override
		public TypeField getTypeField() {
			return m_typeField;
		}
	}

	/** Local radius. */
	protected float m_radius = 0f;
	/**
	 * Set by every call here that places the matrix: setting the center, setTransformationMatrix,
	 * the description and binary reads, and createFromRectangle; none of the shown code clears it.
	 */
	protected boolean m_isCenterValid = false;
	/**
	 * Equal to manipulatorSizeRatio times the data-system radius, and refreshed only by
	 * calculateInnerFields.
	 */
	protected float m_manipulatorSize = 0f;
	/**
	 * Raised once for each creation click, in updateStructureAtGivenStage_createModeCreateVertex.
	 */
	protected int m_nbClicks = 0;

	public RvCircleItem() {
	}

	public RvCircleItem(RvAppState appState, RvProject project) {
		super(appState, project);
	}

	@Override
	public int classId() {
		return classId;
	}

	@Override
	public String type() {
		return "Circle";
	}

	@Override
	public boolean isValid() {
		// A zero radius makes the circle invalid even when its center is placed.
		return m_isCenterValid && m_radius != 0;
	}

	// --------------------------------------------------------------------------------------------
	// Geometry
	// --------------------------------------------------------------------------------------------

	/** The radius, local or in the data system (scaled by the matrix). */
	public float getRadius(boolean bInLocalSystem) {
		// Example: a local radius of 2 with a matrix scale of 1.5 gives 3 in the data system.
		return bInLocalSystem ? m_radius : m_radius * getTransformationScale();
	}

	public void setRadius_DUM(double val, boolean bInLocalSystem) {
		// A data-system value is divided by the scale; for example, 3 with a scale of 1.5 is
		// stored as 2.
		m_radius = (float) (bInLocalSystem ? val : val / getTransformationScale());
	}

	/** Sets the radius in the data system; a negative one is taken positive. */
	public void setRadius(double val, boolean bFireEvents) {
		// The old data-system radius is captured before the change, so the event carries the
		// previous value in metres.
		float oldRadius = getRadius(false);
		setRadius_DUM(Math.abs(val), false);
		calculateInnerFields();
		makeShapeObsolete();
		if (bFireEvents) {
			dispatchPropertyChange(CircleProperty.RADIUS, new RvMeasurement<UnitOfLength>(UnitOfLength.METRE, oldRadius));
		}
	}

	public void setCenterTransformation_DUM(float x, float y, float z) {
		Mat4f mtx = getTransformationMatrix();
		// Only the translation is replaced; the axes and scale of the current matrix are kept.
		RvMatrixTransformation.setTranslation(mtx, x, y, z);
		setTransformationMatrix_DUM(mtx);
		m_isCenterValid = true;
	}

	public void setCenter_DUM(Point3d P) {
		setCenterTransformation_DUM((float) P.x, (float) P.y, (float) P.z);
	}

	public void setCenter_DUM(Point3f P) {
		setCenterTransformation_DUM(P.x, P.y, P.z);
	}

	/** A whole matrix given places the circle: its translation is the center. */
	@Override
	public void setTransformationMatrix(Mat4f mtx) {
		setTransformationMatrix_DUM(mtx);
		// Any full matrix counts as placing the center, since the center is its translation.
		m_isCenterValid = true;
	}

	/** Moves the center to P (data system of the project). */
	public boolean setCenter(Point3d P, RvProject project, boolean bInformWorld) {
		if (P == null) return false;
		// The previous center is captured for the CENTER change event.
		Point3f old = getCenter();
		setCenter_DUM(P);
		calculateInnerFields();
		if (bInformWorld) {
			dispatchPropertyChange(RvDEItem.ItemProperty.CENTER, old);
		}
		return true;
	}

	public Point3d getCenter_double() {
		return new Point3d(getCenter());
	}

	/** Unit normal of the circle's plane in the data system. */
	public Vector3d getNormal() {
		Mat4f mtx = getTransformationMatrixByRef();
		// The third column is the local Z axis in the data system; normalizing it removes the
		// scale, and a zero column is returned as it is.
		Vector3d n = new Vector3d(mtx.m02, mtx.m12, mtx.m22);
		if (n.length() > 0) n.normalize();
		return n;
	}

	public double getArea(boolean bInLocalSystem) {
		double r = getRadius(bInLocalSystem);
		// With the data-system radius the area grows with the square of the matrix scale.
		return Math.PI * r * r;
	}

	public double getPerimeter(boolean bInLocalSystem) {
		return 2 * Math.PI * getRadius(bInLocalSystem);
	}

	/** The circle's points (closed polyline without repeated end), local or in the data system. */
	public List<Point3f> getCirclePoints(boolean bInLocalSystem) {
		List<Point3f> pts = new ArrayList<>();
		Mat4f mtx = getTransformationMatrixByRef();
		for (int i = 0; i < NB_SEGMENTS; i++) {
			// The angle step is 2π/64; for example, i = 16 gives the local point (0, r, 0).
			double a = 2 * Math.PI * i / NB_SEGMENTS;
			Point3f P = new Point3f((float) (m_radius * Math.cos(a)), (float) (m_radius * Math.sin(a)), 0f);
			// Each point is transformed in place by the matrix, which includes its scale.
			if (!bInLocalSystem) mtx.transform(P);
			pts.add(P);
		}
		return pts;
	}

	@Override
	public void calculateInnerFields() {
		// Both boxes are reset before the validity check, so an invalid circle ends with empty
		// boxes.
		m_innerBB = new RvBoundingBox();
		m_BB = new RvBoundingBox();
		if (!isValid()) return;
		// The local box is a flat square of half-side m_radius in the XY plane, at z = 0.
		m_innerBB.add(-m_radius, -m_radius, 0);
		m_innerBB.add(m_radius, m_radius, 0);
		// The data-system box is built from the 64 transformed sample points.
		for (Point3f P : getCirclePoints(false)) m_BB.add(P);
		m_manipulatorSize = manipulatorSizeRatio * getRadius(false);
		updateModelOctreeLink();
	}

	@Override
	public float getManipulatorSize() {
		return m_manipulatorSize;
	}

	/** Vertices: 0 the center, 1 the point of the circle on its local X axis. */
	@Override
	public int nbVertices() {
		// Two vertices once the circle is valid, one while only the center is placed, and none
		// otherwise.
		return isValid() ? 2 : (m_isCenterValid ? 1 : 0);
	}

	@Override
	public Point3f getCopyVertex(int index, boolean bInLocalSystem) {
		if (!m_isCenterValid) return null;
		// Vertex 1 is at (m_radius, 0, 0) locally; any index other than 0 or 1 gives null.
		Point3f P = index == 0 ? new Point3f() : (index == 1 ? new Point3f(m_radius, 0, 0) : null);
		if (P != null && !bInLocalSystem) getTransformationMatrixByRef().transform(P);
		return P;
	}

	@Override
	public Object createGeometryInstance() {
		if (!isValid()) return null;
		List<Point3f> pts = getCirclePoints(true);
		// Sixty-four segments take 128 coordinates; the modulo joins the last point back to the
		// first, which closes the outline.
		LineArray la = new LineArray(2 * pts.size(), GeometryArray.COORDINATES);
		for (int i = 0; i < pts.size(); i++) {
			la.setCoordinate(2 * i, pts.get(i));
			la.setCoordinate(2 * i + 1, pts.get((i + 1) % pts.size()));
		}
		return la;
	}

	/** The disk as a mesh, placed by the item's matrix. */
	@Override
	public RvPrimIndexedMesh getMesh(boolean bWithTexture, boolean bUsingPanoForTextures, double precisionTexture, int maxTextureSizeAllowed, double searchHalfThickness, boolean withTransparency,
			boolean colored) {
		// The disk is meshed from the local points, and the matrix is passed in to place it.
		return isValid() ? RvPrimIndexedMesh.getMesh(getCirclePoints(true), getTransformationMatrixByRef()) : null;
	}

	@Override
	public boolean canProvideMesh() {
		return true;
	}

	@Override public int nbPoints3DHR() { return NB_SEGMENTS; }
	/**
	 * A convex polygon of 64 sides splits into 62 triangles.
	 */
	@Override public int nbTriangles3DHR() { return NB_SEGMENTS - 2; }
	@Override public int nbPoints3DInShape() { return NB_SEGMENTS; }
	@Override public int nbTriangles3DInShape() { return 0; }

	/** Distance to the disk. */
	@Override
	public double distanceToSigned_raw(double x, double y, double z) {
		if (!isValid()) return Double.POSITIVE_INFINITY;
		Mat4f inv = getTransformationMatrixInverseByRef();
		double xl = RvMatrixTransformation.getTransformedX(x, y, z, 1, inv);
		double yl = RvMatrixTransformation.getTransformedY(x, y, z, 1, inv);
		double zl = RvMatrixTransformation.getTransformedZ(x, y, z, 1, inv);
		// Distance is measured in the local frame: the radial excess beyond the rim is clamped at
		// zero and combined with the height off the plane. For example, with a radius of 1, the
		// local point (2,0,1) gives √2, and a point above the disk gives its height.
		double dr = Math.max(0, Math.hypot(xl, yl) - m_radius);
		// The local distance is brought back to the data system with the matrix scale; the result
		// is never negative.
		return getTransformationScale() * Math.hypot(dr, zl);
	}

	// --------------------------------------------------------------------------------------------
	// Properties
	// --------------------------------------------------------------------------------------------

	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		// The circle's four properties come after the base item's properties.
		return Stream.concat(super.getAllPropertiesStream(), Stream.of(CircleProperty.values()));
	}

	/** The exported columns: radius and area after the item's own. */
	@Override
	public Map<IProperty, String> getHeadersCSV() {
		Map<IProperty, String> vHeaders = super.getHeadersCSV();
		// Only the radius and the area are added as columns; the diameter and perimeter are not
		// exported.
		vHeaders.put(CircleProperty.RADIUS, RvTranslation.getString("Items.ttc.Rayon"));
		vHeaders.put(CircleProperty.AREA, RvTranslation.getString("PM_RvDEItem.ttc.labelsurface"));
		return vHeaders;
	}

	@Override
	public Map<IProperty, String> getValuesAsMapStrings() {
		Map<IProperty, String> mValues = super.getValuesAsMapStrings();
		insertValuesAsMapStrings(mValues, CircleProperty.RADIUS, CircleProperty.AREA);
		return mValues;
	}

	/** The RVM parameter of the primitives of this shape (the sphere's): the diameter in mm. */
	@Override
	public List<String> stringForExportRVM_Specific() {
		// The radius in metres times 2000 gives the diameter in millimetres; for example, 0.25 is
		// written as 500.0000000. Locale.US keeps the decimal point as a dot.
		return List.of("\t " + String.format(Locale.US, "%.7f", 2000. * getRadius(false)));
	}

	@Override
	public IProperty.EditableState isPropertyEditable(IProperty prop, Object context) {
		// A null here means the property is not a CircleProperty, so the base class handles it.
		CircleProperty p = prop.as(CircleProperty.class);
		if (p == null) return super.isPropertyEditable(prop, context);
		// Only RADIUS and DIAMETER can be edited, and only while the item itself can be edited.
		return (p == CircleProperty.RADIUS || p == CircleProperty.DIAMETER) && itemCanBeEdited() ? IProperty.EditableState.ENABLED : IProperty.EditableState.READ_ONLY;
	}

	@Override
	public Object getValue(IProperty prop) {
		CircleProperty p = prop.as(CircleProperty.class);
		if (p == null) return super.getValue(prop);
		switch (p) {
		case RADIUS: return RvUtilUnits.motorToUser(p, getRadius(false));
		case DIAMETER: return RvUtilUnits.motorToUser(p, 2 * getRadius(false));
		case AREA: return RvUtilUnits.motorToUser(p, getArea(false));
		case PERIMETER: return RvUtilUnits.motorToUser(p, getPerimeter(false));
		default: return null;
		}
	}

	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEvents) {
		CircleProperty p = prop.as(CircleProperty.class);
		if (p == null) return super.setValueDirect(prop, newValue, bFireEvents);
		// Only a length measurement is accepted, and only for RADIUS or DIAMETER; any other case
		// changes nothing.
		if (!(p == CircleProperty.RADIUS || p == CircleProperty.DIAMETER) || !(newValue instanceof RvMeasurement<?> m) || !m.is(DimensionUniverse.LENGTH)) {
			return false;
		}
		// The old value is read in user units before the change, for the change notification.
		Object oldValue = getValue(prop);
		double val = m.convertTo(UnitOfLength.METRE).doubleValue();
		// A diameter is halved first: 30 cm becomes 0.3 m and gives a radius of 0.15. Events are
		// fired once, by compileAndInformWorld, rather than by setRadius.
		setRadius(p == CircleProperty.DIAMETER ? val / 2 : val, false);
		compileAndInformWorld(prop, oldValue, true, bFireEvents, bFireEvents);
		return true;
	}

	// --------------------------------------------------------------------------------------------
	// Descriptions
	// --------------------------------------------------------------------------------------------

	@Override
	public List<String> getMyInnerDescription() {
		List<String> lines = RvMatrixTransformation.getMatrixDescriptionAsList(getTransformationMatrix());
		// The radius is written in the local system; the matrix lines before it carry the scale.
		lines.add("RADIUS:: " + m_radius);
		return lines;
	}

	@Override
	public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure) {
		Mat4f mtx = RvMatrixTransformation.getIdentity4f();
		for (String line : lines) {
			// The tag is not trimmed, so it must match exactly; the axis and translation lines are
			// passed whole to feedMatrix.
			String[] tmpSplit = line.split("::");
			switch (tmpSplit[0]) {
			// Tags that are not listed are ignored.
			case "AXIS X", "AXIS Y", "AXIS Z", "TRANSLATION" -> RvMatrixTransformation.feedMatrix(tmpSplit, mtx);
			case "RADIUS" -> m_radius = Float.parseFloat(tmpSplit[1].trim());
			default -> { }
			}
		}
		// The matrix is applied once, after all the lines have been read, so the order of the
		// lines does not matter.
		setTransformationMatrix_DUM(mtx);
		// The center counts as placed even when no TRANSLATION line was read, which leaves it at
		// the origin.
		m_isCenterValid = true;
		calculateInnerFields();
		setFullyCreated(true);
	}

	@Override
	public void writeBinarySpecificData(@NotNull WriteBinaryParameters params) {
		try {
			DataOutputStream dos = params.getDataOut();
			RvMatrixTransformation.writeBinary(getTransformationMatrix(), dos, params.getVersionId(), params.getFormat());
			// The layout is the matrix, then the local radius as a float; readBinarySpecificData
			// reads the same order.
			dos.writeFloat(m_radius);
		} catch (Exception e) {
			Rvlog.logger.error("Error while writing " + getName() + ": " + Rvlog.toString(e));
		}
	}

	@Override
	public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format) {
		try {
			Mat4f mtx = RvMatrixTransformation.readBinary(dis, false);
			// A null matrix keeps the current one, but the radius is still read after it.
			if (mtx != null) setTransformationMatrix_DUM(mtx);
			m_radius = dis.readFloat();
			m_isCenterValid = true;
			calculateInnerFields();
			setFullyCreated(true);
			return true;
		} catch (Exception e) {
			Rvlog.logger.error("Error while reading " + getName() + ": " + Rvlog.toString(e));
			return false;
		}
	}

	// --------------------------------------------------------------------------------------------
	// Creation and edition
	// --------------------------------------------------------------------------------------------

	/** Completes the creation; the fitted flag makes no difference for a circle. */
	public void doneCreating_DUM(boolean bFittedToPointCloud) {
		// The boxes are recomputed before the base class completes the creation.
		calculateInnerFields();
		doneCreating_DUM();
	}

	@Override
	public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas) {
		return !isValid();
	}

	@Override
	public boolean updateStructureAtGivenStage_createModeCreateVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY,
			Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
		if (clickedPoint == null) return false;
		// Every click is converted to the data system before it is used.
		Point3d P = IRvProject.common2Data(clickedPoint, getRelatedProject());
		m_nbClicks++;
		// The first click places the center in a fixed horizontal frame, which replaces any
		// earlier rotation or scale.
		if (m_nbClicks == 1) {
			// Local X along X, local Y along -Z, so the normal (local Z) is the vertical Y.
			setTransformationMatrix_DUM(new Mat4f(1, 0, 0, 0, 0, 0, 1, 0, 0, -1, 0, 0, 0, 0, 0, 1));
			setCenter_DUM(P);
			// The radius starts at geometryEpsilon, so that moves and the second click have a
			// circle to resize.
			m_radius = (float) RvAlgoSettings.geometryEpsilon;
		} else {
			setRadiusFromPointInPlane(P);
		}
		calculateInnerFields();
		makeShapeObsolete();
		return true;
	}

	@Override
	public boolean updateStructureAtGivenStage_createModeMoveVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY,
			Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
		// Moves before the first click are ignored, since there is no center yet.
		if (clickedPoint == null || m_nbClicks < 1) return false;
		setRadiusFromPointInPlane(IRvProject.common2Data(clickedPoint, getRelatedProject()));
		calculateInnerFields();
		makeShapeObsolete();
		return true;
	}

	@Override
	public boolean updateStructureAtGivenStage_finish(String stage, RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY,
			Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
		// Creation finishes only after the required clicks, and only while the circle is valid.
		return m_nbClicks >= nbClicksNeededForCreation() && isValid();
	}

	/** The radius is the distance from the center to the point's projection on the circle's plane. */
	protected void setRadiusFromPointInPlane(Point3d P) {
		Point3f C = getCenter();
		Vector3d n = getNormal();
		Vector3d CP = new Vector3d(P.x - C.x, P.y - C.y, P.z - C.z);
		// The component along the normal is removed, leaving the projection onto the plane. For
		// example, with the center at the origin, a normal along Y and P = (3,4,0), CP becomes
		// (3,0,0) and the radius is 3.
		CP.scaleAdd(-CP.dot(n), n, CP);
		// The radius is clamped at geometryEpsilon, so a point straight above the center does not
		// collapse the circle; the value is set in the data system and divided by the scale.
		setRadius_DUM(Math.max(CP.length(), RvAlgoSettings.geometryEpsilon), false);
	}

	@Override
	public void resumeGhostMode() {
	}

	@Override
	public void setInsertVertexMode(boolean bInsertVertexMode) {
		m_bInsertVertexModeIsOn = bInsertVertexMode;
	}

	@Override
	public boolean canBeExtruded() {
		return isValid();
	}

	/** Extrudes the disk along its normal into a cylinder of the height the user gives. */
	@Override
	public RvDEItem extrude(Object parentComponent) {
		RvAppState appState = appState();
		// Without an app state, or with an invalid circle, there is nothing to extrude.
		if (appState == null || !isValid()) return null;
		Component parent = parentComponent instanceof Component c ? c : null;
		RvFloatFieldDialog dialog = new RvFloatFieldDialog(appState.getApplicationFrame(), parent, 1f, new RvTranslation("RvLineItem.ttc.extrudeDialog.title"),
				new RvTranslation("RvLineItem.ttc.extrudeDialogHeight"));
		dialog.setVisible(true);
		// A cancelled dialog, a value that is not admissible or a zero height produce no cylinder.
		if (!dialog.statusIsOk() || !dialog.isValueAdmissible() || dialog.getValue() == 0) return null;
		RvGenericCylinderItem cylinder = createCylinder(dialog.getValue());
		// The cylinder joins this circle's group, or the default group when the circle has none,
		// under the same site-structure node.
		cylinder.introduceToDE(getGroup() != null ? getGroup() : getRelatedDE().getDefaultGroup(), siteStructureNodePath());
		return cylinder;
	}

	/** The cylinder of this disk's base, of this height along the normal (negative: opposite). */
	RvGenericCylinderItem createCylinder(double height) {
		Point3d C1 = getCenter_double();
		Vector3d n = getNormal();
		// C2 = C1 + height × normal; for example, a center at the origin, a normal of (0,1,0) and
		// a height of -2 give (0,-2,0).
		Point3d C2 = new Point3d(C1.x + height * n.x, C1.y + height * n.y, C1.z + height * n.z);
		RvGenericCylinderItem cylinder = new RvGenericCylinderItem(appState(), getRelatedProject());
		// The data-system radius is passed, so the cylinder matches the circle as it is seen on
		// screen.
		cylinder.set_DUM(C1, C2, getRadius(false));
		cylinder.doneCreating_DUM();
		return cylinder;
	}

	/**
	 * The circle inscribed in the rectangle of the line item: same center and plane, X along the
	 * rectangle's first side, diameter the shorter side. Null if the item is not a rectangle.
	 */
	public static RvCircleItem createFromRectangle(RvLineItem rectangle) {
		Mat4d frame = rectangleFrame(rectangle);
		if (frame == null) return null;
		List<Point3f> P = rectangle.getCopyCalculatedVertices(false);
		RvCircleItem circle = new RvCircleItem(rectangle.appState(), rectangle.getRelatedProject());
		// The axes of the frame are unit length, so the scale is 1 and the local radius equals the
		// data-system radius.
		circle.setTransformationMatrix_DUM(new Mat4f(frame));
		circle.m_isCenterValid = true;
		// Half the shorter side: for sides of 4 and 2, the radius is 1.
		circle.m_radius = 0.5f * Math.min(P.get(0).distance(P.get(1)), P.get(1).distance(P.get(2)));
		// The boxes are computed before the circle is marked as created.
		circle.doneCreating_DUM(false);
		return circle;
	}

	/**
	 * Frame of the rectangle of a line item: origin at its center, X along its first side, Z its
	 * normal. Null if the item is not a rectangle.
	 */
	static Mat4d rectangleFrame(RvLineItem rectangle) {
		// The rectangle check is what ensures that the first two sides are perpendicular.
		if (rectangle == null || !rectangle.isRectangle()) return null;
		List<Point3f> P = rectangle.getCopyCalculatedVertices(false);
		if (P == null || P.size() < 4) return null;
		// X runs along side P0→P1 and Y along side P1→P2; a side of zero length gives no frame.
		Vector3d X = new Vector3d(P.get(1).x - P.get(0).x, P.get(1).y - P.get(0).y, P.get(1).z - P.get(0).z);
		Vector3d Y = new Vector3d(P.get(2).x - P.get(1).x, P.get(2).y - P.get(1).y, P.get(2).z - P.get(1).z);
		if (X.length() == 0 || Y.length() == 0) return null;
		X.normalize();
		Y.normalize();
		Vector3d Z = new Vector3d();
		// Z = X × Y is a unit normal because the two unit sides are perpendicular.
		Z.cross(X, Y);
		// The center is the midpoint of the diagonal P0–P2; for example, (0,0,0) and (4,2,0) give
		// (2,1,0).
		Point3d C = new Point3d(0.5 * (P.get(0).x + P.get(2).x), 0.5 * (P.get(0).y + P.get(2).y), 0.5 * (P.get(0).z + P.get(2).z));
		return RvMatrixTransformation.getTransformationMatrix_4d(C, X, Y, Z);
	}
}
