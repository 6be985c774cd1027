/*
 * Models a truncated cone item whose section centres, diameters, offsets and section shear angles
 * are stored in local units and placed in the world by the item's transformation matrix. Loading
 * paths (text description, binary stream, property edits) first write the raw fields, then set the
 * matrix, then call calculateInnerFields. That last call derives the axis frame, section normals,
 * edge seeds and both bounding boxes from RvAlgoConeParameters. Distance and containment queries
 * map a world point into local space with the inverse matrix, then use a closed form for a
 * straight cone and a general path otherwise. Static helpers solve line/cone intersection and
 * signed distance for a cone aligned with Z.
 */
package object.obj3d.volumes;

import algo.primitives.IRvPolygonCalculator;
import algo.primitives.RvAlgoConeParameters;
import algo.primitives.RvAlgoPolygonParameters;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.site.RvSiteStructure;
import app.site.RvTransformations;

import gpu.computing.RvGPUManager;

import io.util.RvUtilFormat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import properties.IProperty;
import properties.TypeField;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.RvTranslation;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvGeometryManager;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.units.DimensionUniverse;
import util.units.RvMeasurement;
import util.units.RvUtilUnits;
import util.units.UnitOfAngle;
import util.units.UnitOfLength;

import view.gen.RvCanvas3D;

/*
 * Cone 3D
 */

public class RvGenericConeItem extends RvDEItem {
	/**
	 * Identifier returned by classId() to tag this item type.
	 */
	public static final int classId = 3413;
	// default enough
	private static int nbSubdiv = 24;
	
	private static final int NB_LOCAL_FIELDS = 9;
	private static final float epsilon = 0.001f;
	/**
	 * Computed in calculateInnerFields only when the absolute bounding box is valid; otherwise it
	 * keeps its previous value. getManipulatorSize returns it.
	 */
	protected float m_manipulatorSize;
	
	// extrusion
	private boolean m_bWithSections = true;
	/**
	 * Diameters are stored in local units; the getters multiply by the transformation scale when
	 * an absolute value is asked for.
	 */
	private float m_diameterTop = 0.f;
	private float m_diameterBottom = 0.f;
	/**
	 * The top centre sits at (+xOffset/2, +yOffset/2, +height/2) and the bottom centre at the
	 * negated point, as used by getAxisLength and distanceToSigned_raw.
	 */
	private float m_xOffset = 0.f;
	private float m_yOffset = 0.f;
	private float m_height = 0.f;
	/**
	 * Shear angles are kept in radians (setValueDirect converts to RADIAN) and are never scaled by
	 * the transformation.
	 */
	private float m_xTopShear = 0.f;
	private float m_yTopShear = 0.f;
	private float m_xBottomShear = 0.f;
	private float m_yBottomShear = 0.f;
	
	//////////////////////////
	// inner
	// Axe du cone
	private RvCartesianSystem m_axisCartesian = null;
	/**
	 * Section normals from RvAlgoConeParameters; they stay null until calculateInnerFields runs
	 * with a matrix set, and canProvideMesh and getMesh test them for that reason.
	 */
	private Vectors.Vector3d m_nBottomLocal = null;
	private Vectors.Vector3d m_nTopLocal = null;
	/**
	 * Copied from the computed cone parameters; distanceToSigned_raw recomputes the length with
	 * getAxisLength instead.
	 */
	private float m_axisLength;
	// liees au CS shear
	private Points.Point3f m_cercleProjTopSeed;
	/**
	 * Seed points on the two section circles, in local space; the general distance path uses them
	 * to locate the cone edge and apex.
	 */
	private Points.Point3f m_cercleProjBotSeed;
	
	//////////////////////////
	@Override public int classId() { return classId; }

	/**
	 * Editable and exported properties. The DIA and RAD pairs read and write the same stored
	 * diameter, with the radius being half of it.
	 */
	public static enum ConeProperty implements IProperty {
		DIA_BOTTOM(TypeField.LENGTH), // convention: L puis H
		DIA_TOP(TypeField.LENGTH),
		RAD_BOTTOM(TypeField.LENGTH), // convention: L puis H
		RAD_TOP(TypeField.LENGTH),
		X_OFFSET(TypeField.LENGTH),
		Y_OFFSET(TypeField.LENGTH),
		X_TILT_BOTTOM(TypeField.ANGLE),
		Y_TILT_BOTTOM(TypeField.ANGLE),
		X_TILT_TOP(TypeField.ANGLE), // convention: X puis Y
		Y_TILT_TOP(TypeField.ANGLE),
		HEIGHT(TypeField.LENGTH);
		
		
		private TypeField m_typeField;
		
		private ConeProperty(TypeField typeField) {
			m_typeField = typeField;
		}
		
		@Override public TypeField getTypeField() {
			return m_typeField;
		}
	}

	//////////////////////////
	// constructors
	public RvGenericConeItem() {
		super();
	}
	
	/**
	 * Besides the base setup, puts the item in group 0 and initialises the custom fields.
	 */
	public RvGenericConeItem(RvAppState appState, RvProject project) {
		super(appState, project);
		// tmp
		setItemGroupId_insideCurrentProject(0L, false);
		//// create parameters
		initializeCustomFields();
	}
	
	//////////////////////////
	// modificateurs
	// NB le projet est set ici!!
	@Override public void setProject(RvAppState appState, RvProject project) {
		// The base class receives the project first, so the app-state synchronisation below runs
		// against the new project.
		super.setProject(appState, project);
		//// create parameters
		initializeCustomFields();
	}
	
	//////////////////////////
	// allow virtual but not real editing (insert/delete)
	@Override public boolean allowsVertexInsertionOrDeletion() {
		return false;	
	}
	
	@Override public void initializeCustomFields() {
		// Delegates to synchronizeParametersWithAppState with false; loading paths skip this and
		// keep their own local values.
		synchronizeParametersWithAppState(false);
	}
	
	//////////////////////////
	// Measurements:
	public void setDiamBottom(double val, boolean bInLocalSystem) {
		// An absolute value is divided by the transformation scale so the stored field stays
		// local. For example, with scale 2 an absolute diameter of 4 is stored as 2, and
		// getDiameterBottom(false) gives back 4.
		setDiamBottom_DUM(val / (bInLocalSystem?1.f:getTransformationScale()));
	}
	
	public void setDiamTop(double val, boolean bInLocalSystem) {
		setDiamTop_DUM(val / (bInLocalSystem?1.f:getTransformationScale()));
	}
	
	public void setHeight(double val, boolean bInLocalSystem) {
		setHeigth_DUM(val / (bInLocalSystem?1.f:getTransformationScale()));
	}
	
	public void setXOffset(double val, boolean bInLocalSystem) {
		setXOffset_DUM(val / (bInLocalSystem?1.f:getTransformationScale()));
	}
	
	public void setYOffset(double val, boolean bInLocalSystem) {
		setYOffset_DUM(val / (bInLocalSystem?1.f:getTransformationScale()));
	}
	
	/**
	 * The _DUM setters only assign the field. Nothing is recomputed, so a caller must follow with
	 * calculateInnerFields (or compileAndInformWorld) before the shape, distances or mesh reflect
	 * the change.
	 */
	public void setDiamBottom_DUM(double val) {
		m_diameterBottom = (float)val;
	}
	
	public void setDiamTop_DUM(double val) {
		m_diameterTop = (float)val;
	}
	
	public void setHeigth_DUM(double val) {
		m_height = (float)val;
	}
	
	public void setXOffset_DUM(double val) {
		m_xOffset = (float)val;
	}
	
	public void setYOffset_DUM(double val) {
		m_yOffset = (float)val;
	}
	
	public void setXTopShear_DUM(double val) {
		m_xTopShear = (float)val;
	}
	
	public void setXBottomShear_DUM(double val) {
		m_xBottomShear = (float)val;
	}
	
	public void setYTopShear_DUM(double val) {
		m_yTopShear = (float)val;
	}
	
	public void setYBottomShear_DUM(double val) {
		m_yBottomShear = (float)val;
	}
	
	/**
	 * Height becomes the distance between the two absolute centres, and the cylinder helper builds
	 * the matrix placing the axis between them. Diameters, offsets and shears are left unchanged.
	 */
	public void setCenters_DUM(Point3d C1Abs, Point3d C2Abs) {
		m_height = (float) RvUtilGeom.distance(C1Abs, C2Abs);
		RvCartesianSystem calculatedCart = RvGenericCylinderItem.getCalculatedCartesian(C1Abs, C2Abs, 2);
		setTransformationMatrix_DUM(calculatedCart.getTransformationMatrix());
	}

	//////////////////////////
	// accesseurs
	@Override public int nbVertices() { return 0; }
	/**
	 * The cone exposes no editable vertices, matching nbVertices() returning 0.
	 */
	@Override public Point3f getCopyVertex(int i, boolean bInLocalSystem) { return null; }
	
	//////////////////////////
	// mesures
	public float getDiameterBottom(boolean bInLocalSystem) {
		// Local value times scale when bInLocalSystem is false, otherwise the raw local value.
		return m_diameterBottom * (bInLocalSystem?1.f:getTransformationScale());
	}
	
	public float getDiameterTop(boolean bInLocalSystem) {
		return m_diameterTop * (bInLocalSystem?1.f:getTransformationScale());
	}
	
	public float getHeight(boolean bInLocalSystem) {
		return m_height * (bInLocalSystem?1.f:getTransformationScale());
	}
	
	public float getXOffset(boolean bInLocalSystem) {
		return m_xOffset * (bInLocalSystem?1.f:getTransformationScale());
	}
	
	public float getYOffset(boolean bInLocalSystem) {
		return m_yOffset * (bInLocalSystem?1.f:getTransformationScale());
	}
	
	public float getXTopShear() {
		return m_xTopShear;
	}
	
	public float getXBottomShear() {
		return m_xBottomShear;
	}
	
	public float getYTopShear() {
		return m_yTopShear;
	}
	
	public float getYBottomShear() {
		return m_yBottomShear;
	}
	
	@Override public void doneCreating_DUM() {
		doneCreating_DUM(true);
	}
	
	public void doneCreating_DUM(boolean bFittedToPointCloud) {
		// Inner fields must exist before the item is flagged as fully created, because distance
		// and containment return sentinels until then.
		calculateInnerFields();
		setFullyCreated(true);
	}

	//////////////////////////
	public double getAxisLength() {
		// Distance from the bottom centre to the top centre, i.e. sqrt(xOffset² + yOffset² +
		// height²). With xOffset 3, yOffset 0 and height 4 it returns 5.
		return RvUtilGeom.distance(
				-m_xOffset/2.f, -m_yOffset/2.f,
				-m_height/2.f,
				m_xOffset/2.f, m_yOffset/2.f,
				m_height/2.f);
	}

	//////////////////////////
	// champs intermediaires
	@Override public void calculateInnerFields() {
		Mat4f myMtx = getTransformationMatrix();
		// A freshly built item may not have a matrix yet; loaders therefore set the matrix before
		// calling this.
		if (myMtx == null) {
			// retry later, when the matrix will be set.
			return;
		}
		
		// Clamping to geometryEpsilon turns zero (or negative) dimensions into a tiny positive
		// size, so the parameter computation gets a non-degenerate cone.
		m_diameterBottom = (float) Math.max(m_diameterBottom, RvAlgoSettings.geometryEpsilon);
		m_diameterTop = (float) Math.max(m_diameterTop, RvAlgoSettings.geometryEpsilon);
		m_height = (float) Math.max(m_height, RvAlgoSettings.geometryEpsilon);
		
		// All parameters are computed in local space; only the bounding box loop below applies the
		// matrix.
		RvAlgoConeParameters params = RvAlgoConeParameters.getConeParameters(
				m_diameterTop, m_diameterBottom,
				m_xOffset, m_yOffset,
				m_height,
				m_xTopShear, m_yTopShear, m_xBottomShear, m_yBottomShear,
				nbSubdiv);
		
		m_axisLength = params.m_axisLength;
		m_nBottomLocal = params.m_nBottomLocal;
		m_nTopLocal = params.m_nTopLocal;
		m_axisCartesian = params.m_axisCartesian;
		
		m_cercleProjTopSeed = params.cercleProjTopSeed;
		m_cercleProjBotSeed = params.cercleProjBotSeed;
		
		// bounding box
		m_innerBB = new RvBoundingBox();
		m_BB = new RvBoundingBox();
		// m_innerBB collects local points and m_BB their absolute images. Each point is
		// transformed as a new Point3f so the local list in params is not overwritten.
		for (Point3f Plocal : params.calculatedPoints) {
			m_innerBB.add(Plocal);
			Point3f Pabs = new Point3f(Plocal);
			myMtx.transform(Pabs);
			m_BB.add(Pabs);
		}
		
		if (m_BB.isValid()) {
			// 1.1 × scale × min(lengthX, max(lengthY, lengthZ)) of the local box. For a 2 × 3 × 5
			// box at scale 1 this is 1.1 × min(2, 5) = 2.2.
			m_manipulatorSize = 1.1f * getTransformationScale() * (float) Math.min(m_innerBB.lengthX(),
					Math.max(m_innerBB.lengthY(), m_innerBB.lengthZ()));
		}
		
		// Runs after m_BB is rebuilt, so the octree link uses the new bounds.
		updateModelOctreeLink();
	}

	//////////////////////////
	// instantiate geometry
	@Override public Object createGeometryInstance() {
		// Both lids follow the single sections flag; the array stays all false when sections are
		// off.
		boolean[] bWithSections = new boolean[2];
		if (m_bWithSections) {
			bWithSections[0] = true;
			bWithSections[1] = true;
		}
		return RvGeometryManager.getConeGeometry(
				m_diameterBottom, m_diameterTop,
				m_xOffset, m_yOffset,
				m_height,
				m_xTopShear, m_yTopShear, m_xBottomShear, m_yBottomShear,
				nbSubdiv,
				bWithSections);
	}
	
	//////////////////////////
	// instantiateInnerFieldsWithThisDescription
	@Override public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure) {
		// Fields are reset first so tags absent from the description fall back to these defaults,
		// with sections on.
		m_diameterBottom = 0.f;
		m_diameterTop = 0.f;
		m_height = 0.f;
		m_xOffset = 0.f;
		m_yOffset = 0.f;
		m_xTopShear = 0.f;
		m_yTopShear = 0.f;
		m_xBottomShear = 0.f;
		m_yBottomShear = 0.f;
		m_bWithSections = true;
		
		// Starts from identity so missing matrix tags leave that part of the transform untouched.
		Mat4f mtx = new Mat4f();
		mtx.setIdentity();
		for (String line : lines) {
			// The tag is the text before "::"; data is taken only when the line splits into
			// exactly two parts, otherwise dataStr stays empty.
			String[] tmpSplit = line.split("::");
			String tag = tmpSplit[0];
			String dataStr = "";
			if (tmpSplit.length==2) dataStr = tmpSplit[1];
			switch (tag) {
			case "DIAMETER TOP":
				m_diameterTop = Float.parseFloat(dataStr.trim());
				break;
			case "DIAMETER BOTTOM":
				m_diameterBottom = Float.parseFloat(dataStr.trim());
				break;
			case "HEIGHT":
				m_height = Float.parseFloat(dataStr.trim());
				break;
			case "X OFFSET":
				m_xOffset = Float.parseFloat(dataStr.trim());
				break;
			case "Y OFFSET":
				m_yOffset = Float.parseFloat(dataStr.trim());
				break;
			case "X TOP SHEAR":
				m_xTopShear = Float.parseFloat(dataStr.trim());
				break;
			case "Y TOP SHEAR":
				m_yTopShear = Float.parseFloat(dataStr.trim());
				break;
			case "X BOTTOM SHEAR":
				m_xBottomShear = Float.parseFloat(dataStr.trim());
				break;
			case "Y BOTTOM SHEAR":
				m_yBottomShear = Float.parseFloat(dataStr.trim());
				break;
			case "WITH SECTIONS":
				int value = Integer.parseInt(dataStr.trim());
				// Only a value of 0 turns sections off; any other number keeps the default. No
				// events are fired while loading.
				if (value==0) setWithSections(false, false, false);
				break;
			case "TRANSLATION":
			case "AXIS X":
			case "AXIS Y":
			case "AXIS Z":
				// The whole split line is passed so feedMatrix can read the tag and its values
				// together.
				RvMatrixTransformation.feedMatrix(tmpSplit, mtx);
				break;
			default:
			}
		}
		
		//// surcharges
		setTransformationMatrix_DUM(mtx);
		
		//// create fields and geometry instance
		// don't synchronize from app state - use the local values
		calculateInnerFields();
		
		// Set last, after the inner fields exist, so queries stop returning their not-created
		// sentinels.
		setFullyCreated(true);
	}
	
	@Override public List<String> getMyInnerDescription() {
		// Tags written here match those parsed by instantiateInnerFieldsWithThisDescription. WITH
		// SECTIONS is written only when false because the reader defaults to true.
		List<String> lines = RvMatrixTransformation.getMatrixDescriptionAsList(getTransformationMatrixByRef());
		lines.add("DIAMETER TOP:: "+m_diameterTop);
		lines.add("DIAMETER BOTTOM:: "+m_diameterBottom);
		lines.add("HEIGHT::"+m_height);
		lines.add("X OFFSET::"+m_xOffset);
		lines.add("Y OFFSET::"+m_yOffset);
		lines.add("X TOP SHEAR::"+m_xTopShear);
		lines.add("Y TOP SHEAR::"+m_yTopShear);
		lines.add("X BOTTOM SHEAR::"+m_xBottomShear);
		lines.add("Y BOTTOM SHEAR::"+m_yBottomShear);
		if(!m_bWithSections) lines.add("WITH SECTIONS:: 0"); // default = 1
		return lines;
	}

	@Override public Stream<IProperty> getAllPropertiesStream() {
		// Cone properties are appended after the inherited ones.
		return Stream.concat(super.getAllPropertiesStream(), Stream.of(ConeProperty.values()));
	}

	/** get the value of a property */
	@Override public Object getValue(IProperty prop) {
		ConeProperty propCone = prop.as(ConeProperty.class);
		// Properties that do not convert to ConeProperty are handled by the base class.
		if (propCone == null) return super.getValue(prop);

		// Values are always reported in absolute units, i.e. scaled by the transformation.
		boolean bInLocalSystem = false;
		
		// radius or diameter: same measure with a ratio
		switch (propCone) {
		case DIA_BOTTOM:
		case RAD_BOTTOM: {
			// A radius is half the diameter, so a 0.8 m diameter reports 0.4 m before conversion
			// to the user unit.
			double ratio = propCone == ConeProperty.DIA_BOTTOM ? 1 : 0.5;
			return RvUtilUnits.metersToUser(ratio * getDiameterBottom(bInLocalSystem));
		}
		case DIA_TOP:
		case RAD_TOP: {
			double ratio = propCone == ConeProperty.DIA_TOP ? 1 : 0.5;
			return RvUtilUnits.metersToUser(ratio * getDiameterTop(bInLocalSystem));
		}
		case X_OFFSET:
			return RvUtilUnits.metersToUser(getXOffset(bInLocalSystem));
		case Y_OFFSET:
			return RvUtilUnits.metersToUser(getYOffset(bInLocalSystem));
		case X_TILT_BOTTOM:
			// Shears are stored in radians and converted to the user's angle unit.
			return RvUtilUnits.radiansToUser(getXBottomShear());
		case Y_TILT_BOTTOM:
			return RvUtilUnits.radiansToUser(getYBottomShear());
		case X_TILT_TOP:
			return RvUtilUnits.radiansToUser(getXTopShear());
		case Y_TILT_TOP:
			return RvUtilUnits.radiansToUser(getYTopShear());
		case HEIGHT:
			return RvUtilUnits.metersToUser(getHeight(bInLocalSystem));
		default:
			Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValue(" + prop + ")");
			return null;
		}
	}

	@Override public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEvents) {
		ConeProperty propCone = prop.as(ConeProperty.class);
		if (propCone == null) return super.setValueDirect(prop, newValue, bFireEvents);
		
		boolean bInLocalSystem = false;
		
		// The old value is captured before any field changes so compileAndInformWorld can report
		// the transition.
		Object oldValue = getValue(prop);
		if (newValue instanceof RvMeasurement) {
			if (((RvMeasurement<?>) newValue).is(DimensionUniverse.LENGTH)) {
				@SuppressWarnings("rawtypes")
				RvMeasurement measurement = (RvMeasurement) newValue;
				switch (propCone) {
				case DIA_BOTTOM:
				case RAD_BOTTOM: {
					// Here the ratio is inverted: a radius of 0.4 m is stored as a diameter of 0.8
					// m, after conversion to metres and division by the scale.
					double ratio = propCone == ConeProperty.DIA_BOTTOM ? 1 : 2;
					setDiamBottom(ratio * measurement.convertTo(UnitOfLength.METRE).doubleValue(), bInLocalSystem);
					break;
				}
				case DIA_TOP:
				case RAD_TOP: {
					double ratio = propCone == ConeProperty.DIA_TOP ? 1 : 2;
					setDiamTop(ratio * measurement.convertTo(UnitOfLength.METRE).doubleValue(), bInLocalSystem);
					break;
				}
				case X_OFFSET:
					setXOffset(measurement.convertTo(UnitOfLength.METRE).doubleValue(), bInLocalSystem);
					break;
				case Y_OFFSET:
					setYOffset(measurement.convertTo(UnitOfLength.METRE).doubleValue(), bInLocalSystem);
					break;
				case HEIGHT:
					setHeight(measurement.convertTo(UnitOfLength.METRE).doubleValue(), bInLocalSystem);
					break;
				default:
					Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".setValue(" + prop + ")");
					return false;
				}
			} else if (((RvMeasurement<?>) newValue).is(DimensionUniverse.ANGLE)) {
				@SuppressWarnings("rawtypes")
				RvMeasurement measurement = (RvMeasurement) newValue;
				switch (propCone) {
				case X_TILT_BOTTOM:
					setXBottomShear_DUM(measurement.convertTo(UnitOfAngle.RADIAN).doubleValue());
					break;
				case Y_TILT_BOTTOM:
					setYBottomShear_DUM(measurement.convertTo(UnitOfAngle.RADIAN).doubleValue());
					break;
				case X_TILT_TOP:
					setXTopShear_DUM(measurement.convertTo(UnitOfAngle.RADIAN).doubleValue());
					break;
				case Y_TILT_TOP:
					setYTopShear_DUM(measurement.convertTo(UnitOfAngle.RADIAN).doubleValue());
					break;
				default:
					Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".setValue(" + prop + ")");
					return false;
				}
			}
			// Recompiles the item and optionally fires events after the field update.
			compileAndInformWorld(prop, oldValue, true, bFireEvents, bFireEvents);
			return true;
		} else {
			Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".setValue(" + prop + ")");
			return false;
		}
	}
	
	//////////////////////////
	// cycle de creation
	@Override public void resumeGhostMode() { }

	/**
	 * Returns false while a manipulator is active, so the manipulator takes the input instead of a
	 * cloud point.
	 */
	@Override public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas) {
		if (editContextManager != null) {
			if (editContextManager.isSomeManipulatorActive())
				// priorite aux manipulateurs
				return false;
		}
		return true;
	}
	
	@Override public void setInsertVertexMode(boolean val) {
		m_bInsertVertexModeIsOn = val;
	}
	
	
    //////////////////////////
    // distance - calculated in absolute system of coordinates
	//
	@Override public double distanceToSigned_raw(double x, double y, double z) {
		// 1.e10 acts as a far-away distance for items not yet fully created.
		if ( ! isFullyCreated()) return 1.e10;
		Point3f PLocal = new Point3f( (float) x, (float) y, (float) z);
		Mat4f myMtxInverse = getTransformationMatrixInverseByRef();
		// The world point is mapped into the cone's local frame, where its dimensions are defined.
		myMtxInverse.transform(PLocal);
		
		// straight cone along Z
		if (m_xOffset == 0.f && m_yOffset == 0.f
				&& m_xTopShear == 0.f && m_yTopShear == 0.f
				&& m_xBottomShear == 0.f && m_yBottomShear == 0.f) {
			// With no offset and no shear the cone is straight along local Z, so the closed-form
			// helper is used.
			double bottomPointLocalz = -m_height/2.f;
			double topPointLocalz = m_height/2.f;
			
			double distLocal = distanceSignedToConeAlongZ(
					PLocal.x, PLocal.y, PLocal.z,
					m_diameterBottom, m_diameterTop,
					bottomPointLocalz, topPointLocalz);
			
			// Local distance is multiplied by the transformation scale to return an absolute
			// distance.
			return getTransformationScale() * distLocal;
		}
		
		// Section centres in local space, symmetric about the origin.
		float bottomPointLocalx = -m_xOffset/2.f;
		float bottomPointLocaly = -m_yOffset/2.f;
		float bottomPointLocalz = -m_height/2.f;
		float topPointLocalx = m_xOffset/2.f;
		float topPointLocaly = m_yOffset/2.f;
		float topPointLocalz = m_height/2.f;
		
		// axis direction
		float nAxisLocalx = topPointLocalx - bottomPointLocalx;
		float nAxisLocaly = topPointLocaly - bottomPointLocaly;
		float nAxisLocalz = topPointLocalz - bottomPointLocalz;
		// Unit axis from the bottom centre to the top centre.
		float norm = (float) Math.sqrt(nAxisLocalx*nAxisLocalx + nAxisLocaly*nAxisLocaly + nAxisLocalz*nAxisLocalz);
		nAxisLocalx /= norm;
		nAxisLocaly /= norm;
		nAxisLocalz /= norm;
		
		// degenerated axis: distance to the bottom point
		if (RvUtilGeom.distance(bottomPointLocalx, bottomPointLocaly, bottomPointLocalz,
				topPointLocalx, topPointLocaly, topPointLocalz) == 0.) {
			double dLocal = RvUtilGeom.distance(bottomPointLocalx, bottomPointLocaly, bottomPointLocalz,
					PLocal.x, PLocal.y, PLocal.z);
			double dAbsolute = getTransformationScale() * dLocal;
			return dAbsolute;
		}
		
		Vector3f BPLocal = new Vector3f(PLocal.x - bottomPointLocalx, PLocal.y - bottomPointLocaly,
				PLocal.z - bottomPointLocalz);
		// scalU is the signed length of the point's projection on the axis, measured from the
		// bottom centre.
		double scalU = RvUtilGeom.produitScalaire(BPLocal.x, BPLocal.y, BPLocal.z,
				nAxisLocalx, nAxisLocaly, nAxisLocalz);
		double dist;
		// Inclusive range [0, axis length]: the projection falls between the sections, so the
		// lateral surface is the nearest part.
		if ( ! (scalU < 0.) && ! (scalU > getAxisLength())) {
			// projection on the axis lies between the sections
			Point3d Pproj = RvUtilGeom.additionne(bottomPointLocalx, bottomPointLocaly, bottomPointLocalz,
					nAxisLocalx, nAxisLocaly, nAxisLocalz, (float) scalU);
			double distPProj = RvUtilGeom.distance(PLocal, Pproj);
			double rayon = 0.;
			// Equal diameters give a cylinder with a constant radius.
			if (m_diameterBottom == m_diameterTop) {
				rayon = m_diameterBottom * 0.5;
			} else {
				Point3f pointNearMiddle;
				Point3f pointFarMiddle;
				Point3f pointNearEdge;
				Point3f pointFarEdge;
				// The near edge is the seed on the smaller section and the far edge the seed on
				// the larger one.
				if (m_diameterBottom > m_diameterTop) {
					pointNearMiddle = new Point3f(topPointLocalx, topPointLocaly, topPointLocalz);
					pointFarMiddle = new Point3f(bottomPointLocalx, bottomPointLocaly, bottomPointLocalz);
					pointNearEdge = m_cercleProjTopSeed;
					pointFarEdge = m_cercleProjBotSeed;
				} else {
					pointNearMiddle = new Point3f(topPointLocalx, topPointLocaly, topPointLocalz);
					pointFarMiddle = new Point3f(bottomPointLocalx, bottomPointLocaly, bottomPointLocalz);
					pointNearEdge = m_cercleProjBotSeed;
					pointFarEdge = m_cercleProjTopSeed;
				}
				// The line through the two edge seeds is a generatrix; intersecting it with the
				// axis line through the far centre gives the apex O.
				Vector3f directionDroiteBordCone = new Vector3f(pointFarEdge.x - pointNearEdge.x,
						pointFarEdge.y - pointNearEdge.y, pointFarEdge.z - pointNearEdge.z);
				// apex of the cone
				Point3d O = RvUtilGeom.intersectionDroiteDroite(
						pointFarMiddle.x, pointFarMiddle.y, pointFarMiddle.z,
						nAxisLocalx, nAxisLocaly, nAxisLocalz,
						pointFarEdge.x, pointFarEdge.y, pointFarEdge.z,
						directionDroiteBordCone.x, directionDroiteBordCone.y, directionDroiteBordCone.z,
						true);
				Point3d PprojPanNear = RvUtilGeom.projectionSurPlan(
						pointNearEdge.x, pointNearEdge.y, pointNearEdge.z,
						pointNearMiddle.x, pointNearMiddle.y, pointNearMiddle.z,
						nAxisLocalx, nAxisLocaly, nAxisLocalz,
						O.x, O.y, O.z);
				// rayNear is taken as the distance between the projected near seed and the near
				// centre.
				double rayNear = RvUtilGeom.distance(PprojPanNear, pointNearMiddle);
				// radius proportional to the distance to the apex
				rayon = rayNear * RvUtilGeom.distance(Pproj, O) / RvUtilGeom.distance(O, pointNearMiddle);
			}
			// Negative when the point is closer to the axis than the local radius.
			dist = distPProj - rayon;
		} else {
			// beyond a section: distance to the section polygon
			List<Point3f> border = null;
			// A coarse 12-sided section polygon is used here; index 0 picks the bottom section
			// when scalU < 0, index 1 the top one otherwise.
			int nbSubdivFast = 12;
			int index = scalU < 0. ? 0 : 1;
			border = RvAlgoConeParameters.getSectionLocal(index, m_nTopLocal, m_nBottomLocal,
					m_diameterTop, m_diameterBottom, m_xOffset, m_yOffset, m_height, nbSubdivFast);
			IRvPolygonCalculator polyParam = new RvAlgoPolygonParameters(border, false);
			dist = polyParam.distanceTo(PLocal.x, PLocal.y, PLocal.z);
		}
		// The local result is scaled back to absolute units, as in the straight case.
		return getTransformationScale() * dist;
	}
	
	
	
	
	
	/**
	 * Substitutes P0 + λu into x² + y² = (r1 + m(z − z1))² to get a quadratic aλ² + bλ + c that is
	 * negative inside the infinite cone. The interval of λ where it is negative is then clipped to
	 * the slab between the z planes.
	 */
	public static double[] lineIntersectionWithConeAlongZ(
			double x0, double y0, double z0,
			double ux, double uy, double uz,
			double diameterBottom, double diameterTop,
			double zBottom, double zTop
			) {
			/**
			* Checks if the segment starting at (x0, y0, z0) and going in direction (ux, uy, uz) intersects a projectedly
			* truncated cone along z. The cone is defined by two radii (bottom and top) along with an associated height
			* (defined by zBottom and zTop).
			* @param x0 x coordinate of the beginning of the segment.
			* @param y0 y coordinate of the beginning of the segment.
			* @param z0 z coordinate of the beginning of the segment.
			* @param ux unitary direction x coordinate.
			* @param uy unitary direction y coordinate.
			* @param uz unitary direction z coordinate.
			* @param diameterBottom Bottom diameter.
			* @param diameterTop Top diameter.
			* @param zBottom Bottom part height along z.
			* @param zTop Top part height along z.
			* @return New double[] containing the minimum and maximum lambda coordinates of the intersection.
			*/
			// If the starting point is lower than the bottom part, and if we're going down, no intersection can be found.
			if ((z0 < zBottom) && (uz <= 0.0))
				return null;
			// If the starting point is higher than the top part and if we're going up, no intersection can be found.
			if ((z0 > zTop) && (uz >= 0.0))
				return null;
			// Radiuses.
			double r1 = diameterBottom/2.0;
			// Near-vertical rays above the top or below the bottom have already returned null.
			double r2 = diameterTop/2.0;
			double z1 = zBottom;
			double z2 = zTop;
			// Utils.
			double m = (r2 - r1)/(z2 - z1);
			double m2 = m*m;
			double z10 = z0 - z1;
			// Return variable.
			double[] lambdaRange = null;
			// Quadratic coef.
			double a = ux*ux+uy*uy-m2*uz*uz;
			// Expanding gives a = ux² + uy² − m²uz², b = 2(x0ux + y0uy − m²uz·z10 − m·uz·r1) and c
			// = x0² + y0² − (r1 + m·z10)².
			double b = 2.0*(x0*ux+y0*uy-m2*uz*(z10)-m*uz*r1);
			double c = x0*x0+y0*y0-r1*r1-2.0*m*z10*r1-m2*z10*z10;
			// Heights.
			boolean uzNotNull = (Math.abs(uz) > RvAlgoSettings.EPSILON);
			// l1 and l2 are the λ where the line crosses z1 and z2. When uz is about zero the slab
			// is unbounded, so the allowed range becomes (−∞, +∞).
			double l1 = uzNotNull ? (z1 - z0)/uz : Double.POSITIVE_INFINITY;
			double l2 = uzNotNull ? (z2 - z0)/uz : Double.POSITIVE_INFINITY;
			double lMinAllowed = uzNotNull ? Math.min(l1, l2) : Double.NEGATIVE_INFINITY;
			double lMaxAllowed = uzNotNull ? Math.max(l1, l2) : Double.POSITIVE_INFINITY;
			// If a is null: line equation.
			if (Math.abs(a) < RvAlgoSettings.EPSILON) {
				// If b is null too: no line equation.
				if (Math.abs(b) < RvAlgoSettings.EPSILON)
					return null;
				// The line equation returns a root.
				lambdaRange = new double[2];
				// When a is about 0 the equation is linear, bλ + c < 0. With b 2 and c −4 the
				// threshold is 2, and the inside is λ < 2, so the range is [lMinAllowed, 2].
				double lambdaThreshold = -c/b;
				if (b > 0.0) {
					if (lambdaThreshold < lMinAllowed)
						return null;
					lambdaRange[0] = lMinAllowed;
					lambdaRange[1] = lambdaThreshold;
				} else {
					// For b < 0 the inside is λ above the threshold, up to the slab end.
					if (uzNotNull && (lambdaThreshold > lMaxAllowed))
						return null;
					lambdaRange[0] = lambdaThreshold;
					lambdaRange[1] = lMaxAllowed;
				}
				return lambdaRange;
			}
			// We got our quadratic equation.
			double DELTA = b*b-4.0*a*c;
			// If DELTA is negative: no roots.
			if (DELTA < 0.0) {
				// If a is positive: the equation has no root and is always positive: no intersection.
				if (a > 0.0)
					return null;
				// If the starting point is lower than the bottom part, and if we're going down, no intersection.
				if ((z0 < zBottom) && (uz <= 0.0))
					return null;
				// If the starting point is higher than the top part and if we're going up, no intersection.
				if ((z0 > zTop) && (uz >= 0.0))
					return null;
				// Else, intersection found on the whole allowed segment.
				lambdaRange = new double[2];
				lambdaRange[0] = lMinAllowed;
				lambdaRange[1] = lMaxAllowed;
				return lambdaRange;
			}
			// Else two roots.
			double D1 = Math.sqrt(DELTA);
			// Real roots of the quadratic, sorted into lmin and lmax below.
			double lambda1 = (-b-D1)/(2.0*a);
			double lambda2 = (-b+D1)/(2.0*a);
			double lmin = Math.min(lambda1, lambda2);
			double lmax = Math.max(lambda1, lambda2);
			// If a is positive: the equation is negative (inside) between the roots.
			if (a > 0.0) {
				// With a > 0 the inside lies between the roots, so the result is their overlap
				// with the slab, or null if they are disjoint.
				if ((lmin > lMaxAllowed) || (lmax < lMinAllowed))
					return null;
				lambdaRange = new double[2];
				lambdaRange[0] = Math.max(lmin, lMinAllowed);
				lambdaRange[1] = Math.min(lmax, lMaxAllowed);
			} else {
				// Else: the equation is negative: either from the beginning to the lowest, either from the highest to the end.
				// Intersection is determinated according to the vertical direction.
				if (uz * m >= 0.0) {
					// When a < 0 the inside is on both far sides of the roots. Only the side
					// that moves away from the apex, toward the real nappe, can meet the slab.
					if (lmax > lMaxAllowed)
						return null;
					lambdaRange = new double[2];
					// The upper branch starts at the larger root and runs to the slab end; the
					// else branch runs from the slab start to the smaller root.
					lambdaRange[0] = Math.max(lmax, lMinAllowed);
					lambdaRange[1] = lMaxAllowed;
				} else {
					if (lmin < lMinAllowed)
						return null;
					lambdaRange = new double[2];
					lambdaRange[0] = lMinAllowed;
					lambdaRange[1] = Math.min(lmin, lMaxAllowed);
				}
			}
			return lambdaRange;
	}
	
	
	/**
	 * Transforms both endpoints into the cone's frame when a matrix is given, then casts a
	 * unit-direction ray from the first point. The result is true when the intersection range
	 * overlaps [0, segment length].
	 */
	public static boolean segmentIntersectsCone(
			double p1x, double p1y, double p1z, double p2x, double p2y, double p2z,
			Mat4d mtxToConeInner,
			double diameterBottom, double diameterTop, double zBottom, double zTop,
			double distanceThresholdPix
			) {
		Point3d P1 = new Point3d(p1x, p1y, p1z);
		Point3d P2 = new Point3d(p2x, p2y, p2z);
		
		if (mtxToConeInner != null) {
			mtxToConeInner.transform(P1);
			mtxToConeInner.transform(P2);
		}
		
		double ux = P2.x - P1.x;
		double uy = P2.y - P1.y;
		double uz = P2.z - P1.z;
		double length = Math.sqrt(ux*ux+uy*uy+uz*uz);
		
		// A zero-length segment has no direction, so it is reported as not intersecting.
		if (length < RvAlgoSettings.EPSILON) return false;
		
		ux /= length;
		uy /= length;
		uz /= length;
		double x0 = P1.x;
		double y0 = P1.y;
		double z0 = P1.z;

		// ray algo
		double[] interRange = lineIntersectionWithConeAlongZ(
				x0,
				y0,
				z0,
				ux,
				uy,
				uz,
				diameterBottom,
				diameterTop,
				zBottom,
				zTop
				);
		
		if(interRange == null) {
			return false;
		}
		else {
			double lmin = interRange[0];
			double lmax = interRange[1];
			// The intersection begins beyond the second endpoint.
			if(lmin > length){
				return false; // Invisible
			}
			// The intersection ends before the first endpoint.
			if(lmax < 0) {
				return false;
			}
			return true;
		}
}
	
	
	/**
	 * The local radius is interpolated linearly in z and clamped at the sections; the radial gap
	 * is |xy| minus that radius. Between the planes this gap is returned as is, negative inside,
	 * with the lids ignored. Above or below, the vertical gap is combined with the outward radial
	 * gap only. Take R1 1, R2 2, z from 0 to 2: point (3, 0, 1) gives 3 − 1.5 = 1.5, and (3, 0, 3)
	 * gives sqrt(1² + 1²) ≈ 1.414.
	 */
	public static double distanceSignedToConeAlongZ(double x, double y, double z,
			double diameterBottom, double diameterTop,
			double zBottom, double zTop) {
		
		double R1 = diameterBottom/2.f;
		double R2 = diameterTop/2.f;
		
		double ratioZ = (float)(z - zBottom) / (zTop - zBottom);
		
		double Rlocal = R1 + (R2 - R1) * Math.min(Math.max(ratioZ, 0.f), 1.f);
		
		double distanceSignedToCircle = Math.sqrt(x*x+y*y) - Rlocal;
		// value at zero on the exterior
		double distanceToCircle = Math.max(distanceSignedToCircle, 0);
		// find height
		double distLocalSigned = 0.f;
		if (z > zTop) distLocalSigned = Math.sqrt(((z-zTop)*(z-zTop) + distanceToCircle*distanceToCircle));
		else if (z < zBottom) distLocalSigned = Math.sqrt(((z-zBottom)*(z-zBottom) + distanceToCircle*distanceToCircle));
		else distLocalSigned = distanceSignedToCircle;
		
		return distLocalSigned;
	}

	////////////////////////////
	@Override public boolean contains_raw(double x, double y, double z) {
		// Items not fully created contain nothing.
		if ( ! isFullyCreated()) return false;
		// not generic
		// generic algorithm for offset or sheared cones
		if (m_xOffset != 0.f || m_yOffset != 0.f
				|| m_xTopShear != 0.f || m_yTopShear != 0.f
				|| m_xBottomShear != 0.f || m_yBottomShear != 0.f) {
			// Any offset or shear means the straight-cone test below does not apply, so the base
			// class handles it.
			return super.contains_raw(x, y, z);
		}
		
		Point3f PLocal = new Point3f( (float) x, (float) y, (float) z);
		Mat4f myMtxInverse = getTransformationMatrixInverse();
		myMtxInverse.transform(PLocal);
		double xloc = PLocal.x;
		double yloc = PLocal.y;
		double zloc = PLocal.z;
		float Hlocal = m_height;
		float halfHlocal = Hlocal/2.f;
		// Outside the slab between the two sections along local Z.
		if (zloc < -halfHlocal || zloc > halfHlocal) return false;

		float R1 = m_diameterBottom/2.f;
		float R2 = m_diameterTop/2.f;
		float dR = R2-R1;
		
		// testing if we are on the outside
		float ratioZ = (float)(zloc + halfHlocal) / Hlocal;
		float Rlocal = R1 + dR * Math.min(Math.max(ratioZ, 0.f), 1.f);

		// with the radius variable, we consider the case of cylinder...
		double distanceToCircleCenter = Math.sqrt(xloc*xloc+yloc*yloc);
		// The boundary counts as inside.
		if(distanceToCircleCenter <= Rlocal) return true;
		return false;
	}
	
	//////////////////////////
	@Override public String type() { return "Cone"; }
	@Override public String contextDependentType() { return type(); }
	
	//////////////////////////
	@Override public int nbPoints3DHR() { return 2*nbSubdiv; }
	@Override public int nbTriangles3DHR() { return 2*nbSubdiv + 2 * (nbSubdiv-2); }
	@Override public int nbPoints3DInShape() { return 2*nbSubdiv; }
	@Override public int nbTriangles3DInShape() { return nbTriangles3DHR(); }
	
	//////////////////////////
	public boolean withSections() { return m_bWithSections; }
	
	public void setWithSections(boolean val, boolean bRecalculateShape, boolean bFireEvent) {
		// Unchanged values return early, so no shape invalidation or events happen.
		if (m_bWithSections == val) return;
		m_bWithSections = val;
		makeShapeObsolete();
		if (bRecalculateShape) fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
		// let's modify the status of the item
		if (bFireEvent) fireEventSpecificDataModified(false);
	}
	
	
	//////////////////////////
	// Export
	@Override public Map<IProperty, String> getHeadersCSV() {
		Map<IProperty, String> vHeaders = super.getHeadersCSV();
		// CSV exports radii rather than diameters, matching the property list in
		// getValuesAsMapStrings.
		vHeaders.put(ConeProperty.RAD_BOTTOM, RvTranslation.getString("Items.ttc.RayonBas"));
		vHeaders.put(ConeProperty.RAD_TOP, RvTranslation.getString("Items.ttc.RayonHaut"));
		vHeaders.put(ConeProperty.HEIGHT, RvTranslation.getString("Items.ttc.Hauteur"));
		vHeaders.put(ConeProperty.X_OFFSET, RvTranslation.getString("Items.ttc.Xoffset"));
		vHeaders.put(ConeProperty.Y_OFFSET, RvTranslation.getString("Items.ttc.Yoffset"));
		vHeaders.put(ConeProperty.X_TILT_BOTTOM, RvTranslation.getString("Items.ttc.AngleXBas"));
		vHeaders.put(ConeProperty.Y_TILT_BOTTOM, RvTranslation.getString("Items.ttc.AngleYBas"));
		vHeaders.put(ConeProperty.X_TILT_TOP, RvTranslation.getString("Items.ttc.AngleXHaut"));
		vHeaders.put(ConeProperty.Y_TILT_TOP, RvTranslation.getString("Items.ttc.AngleYHaut"));
		return vHeaders;
	}
	
	@Override public Map<IProperty, String> getValuesAsMapStrings() {
		Map<IProperty, String> vValues = super.getValuesAsMapStrings();
		// Same properties as the headers, so each column gets its value.
		addPropertyToLineCSV(ConeProperty.RAD_BOTTOM, vValues);
		addPropertyToLineCSV(ConeProperty.RAD_TOP, vValues);
		addPropertyToLineCSV(ConeProperty.HEIGHT, vValues);
		addPropertyToLineCSV(ConeProperty.X_OFFSET, vValues);
		addPropertyToLineCSV(ConeProperty.Y_OFFSET, vValues);
		addPropertyToLineCSV(ConeProperty.X_TILT_BOTTOM, vValues);
		addPropertyToLineCSV(ConeProperty.Y_TILT_BOTTOM, vValues);
		addPropertyToLineCSV(ConeProperty.X_TILT_TOP, vValues);
		addPropertyToLineCSV(ConeProperty.Y_TILT_TOP, vValues);
		return vValues;
	}
	
	
	//////////////////////////
	// RVM (AVEVA)
	@Override public int getPrimitiveTypeRVM() {
		return 7;
	}

	@Override public List<String> stringForExportRVM_Specific() {
		// Absolute metres times 1000 give millimetres; angles stay in radians.
		double diameterBottomMilli = getDiameterBottom(false) * 1000.f;
		double diameterTopMilli = getDiameterTop(false) * 1000.f;
		double heightMilli = getHeight(false) * 1000.f;
		double XoffsetMilli = getXOffset(false) * 1000.f;
		double YoffsetMilli = getYOffset(false) * 1000.f;
		double XBottomShear = getXBottomShear();
		double YBottomShear = getYBottomShear();
		double XTopShear = getXTopShear();
		double YTopShear = getYTopShear();
		
		List<String> linesSpecific = new ArrayList<String>();
		// Radii (half diameters), height and offsets go on the first line and the four shears on
		// the second. Locale.US keeps a dot as the decimal separator; a 0.25 m diameter is written
		// as 125.0000000.
		linesSpecific.add("\t "+String.format(Locale.US, "%.7f", diameterBottomMilli/2.) +
				"    "+String.format(Locale.US, "%.7f", diameterTopMilli/2.) +
				"    "+String.format(Locale.US, "%.7f", heightMilli) +
				"    "+String.format(Locale.US, "%.7f", XoffsetMilli) +
				"    "+String.format(Locale.US, "%.7f", YoffsetMilli));
		linesSpecific.add("\t "+String.format(Locale.US, "%.7f", XBottomShear) +
				"    "+String.format(Locale.US, "%.7f", YBottomShear) +
				"    "+String.format(Locale.US, "%.7f", XTopShear) +
				"    "+String.format(Locale.US, "%.7f", YTopShear));
		return linesSpecific;
	}

	//////////////////////////
	// PDMS
	@Override protected Mat4f getMatInnerToPDMS() { return RvTransformations.MATRIX_MOTOR2REAL_F; }
	@Override public List<String> stringForExportPDMS_Specific(Mat4d mtxDelta,
			boolean bModePDMSRF, String levelType, String path) {
		// No specific lines are produced in RF mode.
		if (bModePDMSRF) return null;
		
		List<String> linesSpecific = new ArrayList<>();
		
		// A non-zero absolute offset on either axis makes the item a SNOUT, and only then are XOFF
		// and YOFF written. Shear angles are not exported here.
		boolean bIsSnout = (Math.abs(getXOffset(false)) > 0.f
				|| Math.abs(getYOffset(false)) > 0.f);
		linesSpecific.add("NEW "+(bIsSnout?"SNOUT":"CONE")+(path!=null?" "+path:""));
		if ( ! RvUtil.isNullOrEmpty(comments()))
			linesSpecific.add("  DESC |" + RvUtilFormat.toStringPDMS(comments()) + "|");
		linesSpecific.add("  POS "+ toStringPDMS(getCenter(), mtxDelta, null));
		linesSpecific.add("  ORI "+ toStringOrientationPDMS(mtxDelta));
		linesSpecific.add("  DTOP "+RvUtilFormat.toStringDimensionPDMS(getDiameterTop(false), mtxDelta));
		linesSpecific.add("  DBOT "+RvUtilFormat.toStringDimensionPDMS(getDiameterBottom(false), mtxDelta));
		if (bIsSnout) {
			linesSpecific.add("  XOFF "+RvUtilFormat.toStringDimensionPDMS(getXOffset(false), mtxDelta));
			linesSpecific.add("  YOFF "+RvUtilFormat.toStringDimensionPDMS(getYOffset(false), mtxDelta));
		}
		linesSpecific.add("  HEIG "+RvUtilFormat.toStringDimensionPDMS(getHeight(false), mtxDelta));
		return linesSpecific;
	}	
	
	//////////////////////////
	// binary
	@Override public void writeBinarySpecificData(@NotNull WriteBinaryParameters params) {
		try {
			DataOutputStream dataOut = params.getDataOut();
			// Write order is matrix, nine floats, then the sections flag; readBinarySpecificData
			// must read in exactly this order.
			RvMatrixTransformation.writeBinary(getTransformationMatrix(), dataOut, params.getVersionId(), params.getFormat());
			dataOut.writeFloat(m_diameterTop);
			dataOut.writeFloat(m_diameterBottom);
			dataOut.writeFloat(m_height);
			dataOut.writeFloat(m_xOffset);
			dataOut.writeFloat(m_yOffset);
			dataOut.writeFloat(m_xTopShear);
			dataOut.writeFloat(m_yTopShear);
			dataOut.writeFloat(m_xBottomShear);
			dataOut.writeFloat(m_yBottomShear);
			dataOut.writeBoolean(m_bWithSections);
		} catch (Exception e) {
			// Write failures are logged, not propagated, so the caller cannot detect a partial
			// record.
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}

	@Override public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format) {
		try {
			// Reads mirror the write order in writeBinarySpecificData.
			Mat4f mtx = RvMatrixTransformation.readBinary(dis, false);
			m_diameterTop = dis.readFloat();
			m_diameterBottom = dis.readFloat();
			m_height = dis.readFloat();
			m_xOffset = dis.readFloat();
			m_yOffset = dis.readFloat();
			m_xTopShear = dis.readFloat();
			m_yTopShear = dis.readFloat();
			m_xBottomShear = dis.readFloat();
			m_yBottomShear = dis.readFloat();
			m_bWithSections = dis.readBoolean();
			
			//// surcharges
			setTransformationMatrix_DUM(mtx);
			
			//// dont require syncing the parameters
			calculateInnerFields();
			setFullyCreated(true);
			
			return true;
		} catch (Exception e) {
			// A failed read is logged at debug level and reported through the false return.
			Rvlog.logger.debug(Rvlog.toString(e));
			return false;
		}
	}
	
	//////////////////////////
	// Mesh generation
	@Override public RvPrimIndexedMesh getMesh(boolean bWithTexture,
			boolean bUsingPanoForTextures, double precisionTexture,
			int maxTextureSizeAllowed,	double searchHalfThickness,
			boolean withTransparency, boolean colored) {
		// Normals are null until calculateInnerFields has run, so no mesh is built before then.
		if (m_nTopLocal == null || m_nBottomLocal == null) return null;
		
		// adaptation to mesh
		RvAlgoConeParameters params = RvAlgoConeParameters.getConeParameters(
				m_diameterTop, m_diameterBottom,
				m_xOffset, m_yOffset,
				m_height,
				m_xTopShear, m_yTopShear, m_xBottomShear, m_yBottomShear,
				nbSubdiv);
		
		if (params == null) return null;
		
		boolean[] bWithLids = new boolean[2];
		bWithLids[0] = m_bWithSections;
		bWithLids[1] = m_bWithSections;
		// The mesh is built in local coordinates, with both lids following the sections flag.
		RvPrimIndexedMesh prim = params.getMesh(bWithLids);

		// The item's matrix is attached as a Mat4d copy so the mesh carries its placement.
		prim.setTransformationMatrix(new Mat4d(getTransformationMatrixByRef()));
		return prim;
		
	}

	@Override public boolean canProvideMesh() {
		if (m_nTopLocal == null || m_nBottomLocal == null) return false;
		return true;
	}
	
	@Override public float getManipulatorSize() {
		return m_manipulatorSize;
	}
	
	//////////////////////////
	// GPU
	@Override public int getSizeInnerOCL() {
		// Eleven floats: offsets and height (3), bottom normal and radius (4), top normal and
		// radius (4), matching serializeInnerOCL.
		return 3 + 4 + 4;
	}
	
	@Override public boolean serializeInnerOCL(ByteBuffer buffer) {
		// The normals written here come from calculateInnerFields; radii are half the stored
		// diameters.
		buffer.putFloat(m_xOffset).putFloat(m_yOffset).putFloat(m_height);
		RvGPUManager.putFloat3(buffer, new Point3f(m_nBottomLocal)).putFloat(m_diameterBottom/2.f);
		RvGPUManager.putFloat3(buffer, new Point3f(m_nTopLocal)).putFloat(m_diameterTop/2.f);
		return true;
	}
	
	/**
	 * Manual check of lineIntersectionWithConeAlongZ. Both diameters are 0.1 × z, so the cone's
	 * apex would be at the origin. The ray starts at (−1, 0, 1) along the normalised (1, 0, 10),
	 * and a segment length of 2.52 is used for the hit test; only lmin and lmax are printed.
	 */
	public static void main(String[] args) {
		/**
		 * Fonction permettant de faire des essais unitaires.
		 */
		Point3d P1 = new Point3d(-1, 0, 1);
		Vector3d u = new Vector3d(1, 0, 10);
		double length = 2.52;
		
		double diameterAt1m = 0.1;
		double zBottom = 0.1;
		double zTop = 800.0;
		double diameterBottom = zBottom*diameterAt1m;
		double diameterTop = zTop*diameterAt1m;
		
		u.normalize();
		
		double x0 = P1.x;
		double y0 = P1.y;
		double z0 = P1.z;
		double ux = u.x;
		double uy = u.y;
		double uz = u.z;
		
		double[] interRange = lineIntersectionWithConeAlongZ(x0, y0, z0, ux, uy, uz,
				diameterBottom, diameterTop, zBottom, zTop);
		boolean bIntersect = false;
		if(interRange != null){
			bIntersect = true;
			double lmin = interRange[0];
			double lmax = interRange[1];
			if(lmin > length){
				bIntersect = false;
			}
			if(lmax < 0) {
				bIntersect = false;
			}
			System.out.println("lmin = "+lmin+", lmax = "+lmax);
		}
		
	}
	

}
