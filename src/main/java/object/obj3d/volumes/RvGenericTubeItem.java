package object.obj3d.volumes;

import algo.detection.RvAlgoCircleDetection;
import algo.detection.RvAlgoCircleSearchParameters;
import algo.detection.RvAlgoCylinderDetection;
import algo.detection.RvAlgoCylinderLevenbergMarquardt;
import algo.detection.RvAlgoTubeDetection;
import algo.detection.RvDetectionEvent;
import algo.detection.RvDetectionFactory;
import algo.detection.RvDetectionProgressInfo;
import algo.detection.RvDetectionProgressInfoTube;
import algo.detection.RvMeanSquareFitParameters;
import algo.primitives.RvAlgoPolygon;
import algo.primitives.RvAlgoPolyline;
import algo.segmentation.RvPanoramicSegmentationHelper;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.de.RvDEBase;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemHelper;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;

import io.obj.RvWriterOBJ;
import io.project.IRvProject;
import io.util.RvUtilFormat;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Stroke;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import object.obj3d.lines.RvLineItem;

import octree.RvPointCloudOctreeNode;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.Cone;
import org.jogamp.vecmath.Point2i;

import pov.RvLocator;

import properties.IProperty;
import properties.TypeField;

import resource.RvDepthBuffer;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tasks.RvTask;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import ui.edition.RvEditMode;
import ui.edition.RvManipulatorManager;
import ui.edition.RvManipulatorRotate;

import util.RvTranslation;
import util.gen.ILineWriter;
import util.gen.RvBoundingBox;
import util.gen.RvHistogram;
import util.gen.RvTriplet;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvColorHelper;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvGeometryManager;
import util.graphics.RvUtilJava2D;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.model.primitives.RvCylinderJunctionUnit;
import util.model.primitives.RvPrimCircularTorus;
import util.model.primitives.RvPrimCylinder;
import util.model.primitives.RvPrimIndexedMesh;
import util.model.primitives.RvPrimitive;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.picking.RvPickElem;
import util.picking.RvPickPointInfo;
import util.picking.RvPickingItemElements;
import util.units.DimensionUniverse;
import util.units.RvMeasurement;
import util.units.RvUtilUnits;
import util.units.UnitOfLength;

import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DHelper;
import view.gen.RvCanvas3DSupportFields;
import view.gen.RvDEItemShapeManager;
import view.gen.RvPanel;
import view.gen.RvPanelActionHelper;

import lorranix.RegionContainer;

/**
 * <b>
 * Generic tube representation: a linearly segmented tubular element. In
 * general, this class will contain a set of cylinder segments and,
 * optionally elbows<br>
 * </b>
 */
public class RvGenericTubeItem
	extends RvLineItem
	implements Iterable<RvDEItem>
{
	public static final int classId = 3424;
	/* Data identifying the object */

	private float m_fRadiusTube;	// Tube radius
	/**
	 * Built by calculateInnerFields from the calculated vertices; with elbows the parts alternate
	 * cylinder, elbow, cylinder. Parts are kept out of the model octree. Null when there are fewer
	 * than two vertices or generation fails.
	 */
	protected List<RvDEItem> m_vItems;	// List of the cylinders... and optionally the elbows
	/**
	 * Local-coordinate curve, cached by getCurve and cleared on every rebuild of m_vItems.
	 */
	protected List<Points.Point3f> m_innerCurve;	// The "virtual" center line of the tube, i.e. the line that is actually used in calculations


	/**
	 * @return Radius tube
	 */
	public float getRadiusTube(boolean bInLocalSystem)
	{
		return bInLocalSystem ? m_fRadiusTube : m_fRadiusTube * getTransformationScale();
	}


	/**
	 * Sets tube radius
	 *
	 * @param radiusTube
	 */
	public void setRadiusTube_DUM(double radiusTube)
	{
		// Negative input is made positive and tiny values are raised to geometryEpsilon. Example:
		// -0.05 becomes 0.05, and 0 becomes geometryEpsilon.
		m_fRadiusTube = (float)Math.max(RvAlgoSettings.geometryEpsilon, Math.abs(radiusTube));
	}

	/**
	 * Modifies the geometry of the tube
	 *
	 * @param axisLine List of geometry points : [P0,P1,...], presence of the
	 * corresponding cylinders
	 * @param radiusTube
	 */
	public void setGeometry_DUM(List<?> axisLine, double radiusTube)
	{
		super.setGeometry_DUM(axisLine);

		// No lower bound here; calculateInnerFields applies it later.
		m_fRadiusTube = (float)radiusTube;
	}


	/**
	 * @return list of items creating the geometry
	 */
	public List<RvDEItem> getParts()
	{
		// Returns a copy, so changes to the returned list do not affect the tube's parts. An empty
		// list is returned when there are no parts.
		if (m_vItems == null)
			return new CopyOnWriteArrayList<>();
		return new CopyOnWriteArrayList<>(m_vItems);
	}


	@Override
	public Iterator<RvDEItem> iterator()
	{
		return getParts().iterator() ;
	}

	@Override
	public int classId()
	{
		return classId;
	}

	/* Rotations supplémentaires au niveau des extrémités */
	private RvCartesianSystem[] m_cartesianAbs = new RvCartesianSystem[2];
	/**
	 * Extra twist of each end frame about the tube axis. It is set during rotation drags and reset
	 * to 0 when an extension starts.
	 */
	private float[] m_cartesianAbsRot = new float[2];
	private boolean[] m_displayRotations = new boolean[2];

	/**
	 * Index 0 is the start and 1 the end. Null until calculateInnerFields has found at least one
	 * segment with a valid axis.
	 */
	public RvCartesianSystem getCartesianAbs(int iSide)
	{
		return m_cartesianAbs[iSide];
	}



	/**
	 * Sets whether this line generates elbows (stored in the metadata).
	 */
	public void setWithElbows_DUM(boolean val)
	{
		addMetadata("WITH_ELBOWS", val ? "1" : "0", false);
	}

	public boolean getWithElbows()
	{
		// A missing WITH_ELBOWS key counts as on, so tubes have elbows by default.
		String str = getStringMetadata("WITH_ELBOWS", "1");
		return "1".equals(str);
	}

	/**
	 * Sets this item to be a rail
	 */
	public void setIsRail_DUM()
	{
		addMetadata("IS_RAIL", "1", false);
		setWithElbows_DUM(false); // A rail never generates elbows
	}

	public boolean getIsRail()
	{
		String str = getStringMetadata("IS_RAIL", "0");
		return "1".equals(str);
	}

	/**
	 * Sets this item with a rectangle section
	 */
	public void setIsRectangleSection_DUM()
	{
		addMetadata("IS_RECTANGLE_SECTION", "1", false);
		setWithElbows_DUM(false); // A tube with rectangular section never generates elbows
	}

	public boolean getIsRectangleSection()
	{
		String str = getStringMetadata("IS_RECTANGLE_SECTION", "0");
		return "1".equals(str);
	}


	/**
	 * Sets the section shape
	 * @param shapeSection : polygon as a list of 2D points
	 */
	public void setShapeSection_DUM(List<Points.Point2d> shapeSection)
	{
		// Transformation de la liste en chaîne de caractères
		List<String> sectionStrAsList = new ArrayList<>();
		for (Points.Point2d P: shapeSection)
			sectionStrAsList.add(P.x+" "+P.y);
		// Stored as "x y" pairs joined by ", ". Example: (0,0),(0.1,0.2) becomes "0.0 0.0, 0.1
		// 0.2"; getShapeSection reads this format back.
		String sectionStr = String.join(", ", sectionStrAsList);
		addMetadata("SHAPE_SECTION", sectionStr, false);
		// A custom section also turns elbows off.
		addMetadata("WITH_ELBOWS", "0", false); // Do not generate elbows
	}

	public List<Points.Point2d> getShapeSection()
	{
		String str = getStringMetadata("SHAPE_SECTION", "");
		// Missing or empty metadata gives null, and so does an unparsable number.
		if (str == null || "".equals(str))
			return null;
		List<Points.Point2d> shapeSection = null;
		try {
			shapeSection = new ArrayList<>();
			String[] tmpSplit = str.split(",");
			for (int i=0; i<tmpSplit.length; i++) {
				String pointAsStr = tmpSplit[i].trim();

				String[] tmpSplit2 = pointAsStr.split(" ");
				shapeSection.add(new Points.Point2d(Double.parseDouble(tmpSplit2[0].trim()), Double.parseDouble(tmpSplit2[1].trim())));
			}
		} catch (NumberFormatException e) {
			Rvlog.logger.error("error in getShapeSection");
			Rvlog.logger.error(Rvlog.toString(e));
			return null;
		}
		return shapeSection;
	}


	/**
	 * Constructor
	 */
	public RvGenericTubeItem()
	{
		m_bIsPickableByJava = false;	// We will per force work at item level (for physical picking, rayon casting, movement, etc)
		m_bIgnoreLineLevelShapes = true;	// Ignoring the shapes of the line level itself (we will be using a geometry that is the different cylinders)
		m_bIgnoreLineLevelOverlayVertices = false;
	}

	/**
	 * Constructor
	 *
	 * @param appState
	 */
	public RvGenericTubeItem(RvAppState appState, RvProject project)
	{
		super(appState, project);

		m_bIsPickableByJava = false;	// We will per force work at item level (for physical picking, rayon casting, movement, etc)
		m_bIgnoreLineLevelShapes = true;	// Ignoring the shapes of the line level itself (we will be using a geometry that is the different cylinders)
		m_bIgnoreLineLevelOverlayVertices = false;
	}

	@Override
	public void setProject(RvAppState appState, RvProject project)
	{
		super.setProject(appState, project);
	}

	@Override
	public void doneCreating_DUM()
	{
		makeShapeObsolete(); // To ensure the shape is actually postponed at this very moment
		calculateInnerFields();

		// The item is marked created only after parts and curve exist.
		setFullyCreated(true);

	}

	/**
	 * Analyse les paramètres envoyés par l'utilisateur
	 * @return false si la création a été un échec complet
	 */
	@Override
	@Deprecated
	public boolean setParameters_DUM(String params)
	{
		// Parsing des paramètres
		if (params == null || "".equals(params))
			return true;
		// Empty or unparsable parameters are not a failure, and the current geometry is kept.
		RvConfigurationManager paramMgr = RvDEItemHelper.parseItemParameters(params);
		if (paramMgr == null)
			return true;	// S'il n'y a pas de paramètres, on joue une ligne par défaut, donc pas d'échec à ce niveau

		boolean bEverythingCouldBeAnalyzed = true;
		Set<Map.Entry<Object,Object>> set = paramMgr.getiterableSet();
		for (Map.Entry<Object,Object> entry: set) 	{
			String tag = (String)entry.getKey();
			String valStr = (String)entry.getValue();

			switch (tag.toLowerCase()) {
			case "radius":
				m_fRadiusTube = Float.parseFloat(valStr.trim());
				break;
			default:
				// Any unknown tag makes the result false, but the remaining tags are still read.
				bEverythingCouldBeAnalyzed = false;
				break;

			}
		}


		return bEverythingCouldBeAnalyzed;

	}

	@Override
	public IProperty.EditableState isPropertyEditable(IProperty prop, Object context)
	{
		final IProperty.EditableState editable = isLocked() ? IProperty.EditableState.READ_ONLY : IProperty.EditableState.ENABLED;
		// Only DIAMETER can be edited, and only while the item is unlocked; the other tube
		// properties are always read-only.
		final TubeProperty propTube = prop.as(TubeProperty.class);
		if (propTube != null)
			switch (propTube) {
				case DIAMETER:
					return editable;
				default:
					return IProperty.EditableState.READ_ONLY;
			}

		return super.isPropertyEditable(prop, context);
	}

	@Override
	public Stream<IProperty> getAllPropertiesStream()
	{
		return Stream.concat(super.getAllPropertiesStream(), Stream.of(TubeProperty.values()));
	}

	@Override
	public Object getValue(IProperty prop)
	{
		final boolean bInLocalSystem = false;
		final TubeProperty propTube = prop.as(TubeProperty.class);
		if (propTube == null)
			return super.getValue(prop);

		switch (propTube) {
			case DIAMETER:
			case RADIUS:
			{
				// Ratio 1 for the radius, 2 for the diameter
				final double ratio = (propTube == TubeProperty.RADIUS) ? 1 : 2;
				// Non-local radius, doubled for DIAMETER. Example: radius 0.05 m at scale 1 gives
				// DIAMETER 0.1 m before conversion to the user unit.
				return RvUtilUnits.metersToUser(ratio * getRadiusTube(bInLocalSystem), propTube);
			}

			default:
				Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".getValue(" + prop + ")");
				return null;
		}

	}

	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEvents)
	{
		final TubeProperty propTube = prop.as(TubeProperty.class);
		if (propTube == null)
			return super.setValueDirect(prop, newValue, bFireEvents);


		final Object oldValue = getValue(prop);

		switch (propTube) {
			case DIAMETER:
			case RADIUS:
				if (newValue instanceof RvMeasurement<?>) {
					final RvMeasurement<?> measurement = (RvMeasurement<?>)newValue;
					// Inverse of getValue: a diameter of 0.2 m sets radius 0.1 m. Non-length
					// measurements and other value types return false and change nothing.
					final double ratio = (propTube == TubeProperty.RADIUS) ? 1. : 0.5;
					if (measurement.is(DimensionUniverse.LENGTH)) {
						setRadiusTube_DUM(ratio * measurement.convertTo(UnitOfLength.METRE).doubleValue());
						compileAndInformWorld(prop, oldValue, true, bFireEvents, bFireEvents);
						return true;
					}
				}
				return false;

			default:
				Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".setValue(" + prop + ")");
				return false;
		}
	}


	/**
	 * Sets the radius of the tube, preserving the position of the axis,
	 *
	 * @param bFireEvent : true if an event must be fired
	 */
	public void setRadius(double val, boolean bFireEvent)
	{
		final RvMeasurement<UnitOfLength> mRadiusOld = new RvMeasurement<UnitOfLength>(UnitOfLength.METRE, 2f * m_fRadiusTube);
		setRadiusTube_DUM(val);
		compileAndInformWorld(TubeProperty.DIAMETER, mRadiusOld, true, bFireEvent, bFireEvent);
	}

	@Override
	public void calculateInnerFields()
	{
		// Line level geometry
		calculateInnerFields(false);

		// Stored radii that are zero or negative become geometryEpsilon here, before any part is
		// built. The file, parameter and setGeometry_DUM paths do not clamp.
		m_fRadiusTube = (float)Math.max(RvAlgoSettings.geometryEpsilon, m_fRadiusTube);

		// Detailing the  geometry

		List<Points.Point3f> calculatedVerticesRelative = m_vertexManagers.getCopyVertices("CALCULATED VERTEX", null);
		int nbCalculatedVertices = (calculatedVerticesRelative != null) ? calculatedVerticesRelative.size() : 0;
		// n calculated vertices give n-1 cylinders.
		int nbCylinders = (calculatedVerticesRelative != null) ? (calculatedVerticesRelative.size() - 1) : 0;

		// Rebuilt from scratch on each call and left null when fewer than two vertices exist or
		// generation fails, so later readers must handle null.
		m_vItems = null;
		if (m_vertexManagers.nbCalculatedVertices() >= 2) {
			List<RvPrimitive> primitivesRelative = getTubePrimitives(calculatedVerticesRelative, m_fRadiusTube, false, getWithElbows());
			if (primitivesRelative != null) {
				m_vItems = new ArrayList<>();
				int ctrCyl = 0; // Counting only cylinders, no elbows
				for (RvPrimitive prim: primitivesRelative) {
					RvDEItem item = prim.createDEItem(null, getRelatedProject(), /* bCreateFromScratch = */ false, /* bInitializePlacement = */ false);
					if (item != null) {
						// Only the tube itself is linked into the model octree
						// (updateModelOctreeLink below); its parts are not.
						item.setUnreferencedInModelOctree_DUM(); // No point in remembering the inner parts...
						if (item instanceof RvGenericCylinderItem) {
							// Only left and right sections of the first and last cylinders are visible, the other sections will never be seen since they are internal sections in the tube
							boolean[] sectionFlag = new boolean[2];
							// End caps: only the outer end of the first cylinder and of the last
							// cylinder are drawn, and a single cylinder gets both. Example with 3
							// cylinders: [true,false], [false,false], [false,true].
							sectionFlag[0] = (ctrCyl == 0) || (nbCylinders == 1);
							sectionFlag[1] = (ctrCyl == nbCylinders - 1) || (nbCylinders == 1);
							((RvGenericCylinderItem)item).setWithSections_DUM(sectionFlag);
							ctrCyl++;
						}
						else if (item instanceof RvCircularTorusItem) {
							((RvCircularTorusItem)item).setWithSections_DUM(/* bVectorized = */ false);
						}
						// Each part is fully computed and marked created before it is stored,
						// because its bounding box and curve are read just below.
						item.calculateInnerFields();
						item.doneCreating_DUM();
						m_vItems.add(item);
					}
				}

				primitivesRelative.clear();
			}
			else
				Rvlog.logger.error("Unable to generate tube structure for item " + getName() + " id#" + id());
		}

		// Inner data

		Matrices.Mat4f mtx = getTransformationMatrixByRef();	// Quick transformation
		// The curve is rebuilt only after m_vItems exists, since calculateCurve reads the parts
		// when elbows are on.
		m_innerCurve = null;

		if (m_vItems != null) {
			for (RvDEItem item: m_vItems) {
				RvBoundingBox itemBB = item.getBoundingBox(); // Already transformed
				m_innerBB.add(itemBB);

				// Part boxes are transformed corner by corner into m_BB; transforming only min and
				// max would not bound a rotated box.
				for (int i=0; i<8; i++) {
					Points.Point3f corner = new Points.Point3f(itemBB.corner(i, false));
					mtx.transform(corner);	// Local system
					m_BB.add(corner);
				}
			}

			m_innerCurve = calculateCurve(/* bInLocalSystem = */ true);
		}

		// Inner fields for the pivots at the extremities

		m_cartesianAbs[0] = null;
		m_cartesianAbs[1] = null;
		if (nbCylinders > 0) {

			// NOEUDS ADDITIONNELS AU ROTULE

			for (int iSide=0; iSide<2; iSide++) {
				// End frames: side 0 sits on the first calculated vertex with the axis of the
				// first segment, side 1 on the last vertex with the axis of the last segment
				// (index n-2). The side's extra twist is applied last.
				int indCenter = (iSide == 0) ? 0 : (nbCalculatedVertices-1);
				Points.Point3f C_abs = m_vertexManagers.getCopyVertex("CALCULATED VERTEX", indCenter, mtx);

				int indAxis = (iSide == 0) ? 0 : indCenter-1;
				Vectors.Vector3f axis_abs = m_vertexManagers.getCopyAxis("CALCULATED VERTEX", indAxis, mtx);

				if ((C_abs != null) && (axis_abs != null)) {
					m_cartesianAbs[iSide] = new RvCartesianSystem();
					m_cartesianAbs[iSide].setOrigin(C_abs);
					m_cartesianAbs[iSide].setVerticalAxis(axis_abs, /* bForce = */ false);	// false : no display now for inner computations
					m_cartesianAbs[iSide].rotate(m_cartesianAbsRot[iSide]);
				}
			}

		}

		// The octree link is refreshed only when at least one part gave a valid box.
		if (RvBoundingBox.isValid(m_innerBB))
			updateModelOctreeLink();
	}


	/**
	 * Retourne la liste des primitives tuyau occupant chacune des parties du tube
	 * @param vertices : liste des sommets
	 * @param radius : rayon du tuyau
	 * @param bCloseLine : spécifie si la ligne est fermée ou non
	 * @param bWithElbows : true si les cylindres doivent être reliés par des coudes
	 * @return liste de primitives
	 */
	private static List<RvPrimitive> getTubePrimitives(List<Points.Point3f> vertices, double radius, boolean bCloseLine, boolean bWithElbows)
	{
		// Returns null on fewer than two vertices, on any zero-length leg, or on a vertex with no
		// turn when elbows are requested. The caller then logs an error and leaves m_vItems null.
		if ((vertices == null) || (vertices.size() < 2))
			return null;

		List<RvPrimitive> primitives = new ArrayList<>();	// Liste de résultats
		int nbVertices = vertices.size();

		// Première forme possible : un seul "cylindre"

		if (nbVertices == 2) {
			// 1.1 // Le repère local du cylindre se base sur l'axe vertical

			RvCartesianSystem cartesian = new RvCartesianSystem();
			// Two vertices always give a single cylinder, whatever bWithElbows says. It is centred
			// between the points, with its axis along C1→C2 and its height equal to their
			// distance. Coincident points return null.
			Points.Point3f C1 = vertices.get(0);
			Points.Point3f C2 = vertices.get(1);
			Vectors.Vector3f axis = RvUtilGeom.vecteurUnitaire(C1, C2);
			if ((axis == null) || (axis.length() < RvAlgoSettings.EPSILON))
				return null;
			cartesian.setOrigin(RvUtilGeom.centre(C1, C2));
			cartesian.setVerticalAxis(axis, /* bForce = */ false);	// false : no display now for inner computations


			Matrices.Mat4d mtx = cartesian.getTransformInnerToParent();

			// Création du cylindre

			RvPrimCylinder prim = new RvPrimCylinder(null);	// Pas de liaison avec des paramètres métier
			prim.setName("CYL 1");
			prim.setTransformationMatrix(mtx);
			prim.diameter = 2. * radius;
			prim.height = RvUtilGeom.distance(C1, C2);

			primitives.add(prim);

			return primitives;
		}

		// Deuxième forme possible : avec coudes en sus : c'est mieux, même si le rendu avec cylindres sans coudes est plutôt grossier

		if (bWithElbows) {
			// Première passe : calcul des lignes d'extensions pour tous les coudes



			List<RvConfigurationManager> junctionParams = new ArrayList<>();

			for (int i=0; i<nbVertices; i++) {	// Courant
				Points.Point3f I = vertices.get(i);
				// Neighbours wrap around, so on an open line the first vertex sees the last one as
				// its previous vertex, and the last sees the first as its next. The length and
				// turn checks below also run on these wrapped pairs, and any failure returns null
				// for the whole tube.
				Points.Point3f previousI = vertices.get((i - 1 + nbVertices) % nbVertices);
				Points.Point3f nextI = vertices.get((i + 1) % nbVertices);

				RvConfigurationManager mgrJunction = new RvConfigurationManager();
				mgrJunction.setConfigurationItem("I", new Points.Point3d(I));
				mgrJunction.setConfigurationItem("PREVIOUS I", new Points.Point3d(previousI));
				mgrJunction.setConfigurationItem("NEXT I", new Points.Point3d(nextI));

				// Prolongation sur le tronçon suivant

				Vectors.Vector3f IC2 = RvUtilGeom.vecteur(I, nextI);
				double length2 = IC2.length();
				if (Double.isNaN(length2) || (length2 < RvAlgoSettings.EPSILON))
					return null;
				IC2.normalize();
				// PIVOT2 and PIVOT1 lie one unit along each leg from the vertex and give the
				// junction its two directions. The true leg lengths are stored next to them.
				mgrJunction.setConfigurationItem("PIVOT2", new Points.Point3d(RvUtilGeom.additionne(I, IC2)));	// 1 mètre sur l'axe du tronçon suivant
				mgrJunction.setConfigurationItem("LENGTH2", Double.valueOf(length2));

				// Prolongation sur le tronçon précédent

				Vectors.Vector3f IC1 = RvUtilGeom.vecteur(I, previousI);
				double length1 = IC1.length();
				if (Double.isNaN(length1) || (length1 < RvAlgoSettings.EPSILON))
					return null;
				IC1.normalize();

				// Rule: a vertex whose two legs point the same way (cosine above 1 - EPSILON)
				// cannot get an elbow, and the whole primitive list is abandoned. Opposite legs, a
				// straight pass-through with cosine near -1, are accepted.
				if (RvUtilGeom.produitScalaire(IC1, IC2) > 1.-RvAlgoSettings.EPSILON)	// Aucun virage à réaliser
					return null;

				mgrJunction.setConfigurationItem("PIVOT1", new Points.Point3d(RvUtilGeom.additionne(I, IC1)));	// 1 mètre sur l'axe du tronçon précédent
				mgrJunction.setConfigurationItem("LENGTH1", Double.valueOf(length1));

				// Key booleans

				if (i == 0) {
					// Flags per vertex. The first vertex always starts a cylinder but gets an
					// elbow only on a closed line. Middle vertices get both. The last vertex gets
					// neither unless the line is closed, in which case it carries the closing
					// cylinder back to vertex 0.
					mgrJunction.setConfigurationItem("CREATE CYLINDER", /* bCreate = */ true);	// Nécessairement, puisqu'on a deux sommets ou plus sur la ligne
					mgrJunction.setConfigurationItem("CREATE JUNCTION WITH PREVIOUS", bCloseLine);
				}
				else if (i<nbVertices-1) {
					mgrJunction.setConfigurationItem("CREATE CYLINDER", /* bCreate = */ true);	// Idem
					mgrJunction.setConfigurationItem("CREATE JUNCTION WITH PREVIOUS", /* bCreate = */ true);	// Sommet intermédiaire : toujours un coude
				}
				else {
					mgrJunction.setConfigurationItem("CREATE CYLINDER", /* bCreate = */ bCloseLine);
					mgrJunction.setConfigurationItem("CREATE JUNCTION WITH PREVIOUS", bCloseLine);
				}

				junctionParams.add(mgrJunction);
			}

			// Deuxième passe : calcul de tous les cylindres et coudes

			for (int i=0; i<junctionParams.size(); i++) {
				// Every elbow is computed before any cylinder is built, because each cylinder
				// needs the tangent points of the elbows at both of its ends.
				RvConfigurationManager mgrJunction = junctionParams.get(i);
				Points.Point3d I = (Points.Point3d)mgrJunction.getConfigurationItem("I");
				boolean bCreateJunction = mgrJunction.getBoolean("CREATE JUNCTION WITH PREVIOUS", /* default = */ true);
				if (bCreateJunction) {
					Points.Point3d pivot1 = (Points.Point3d)mgrJunction.getConfigurationItem("PIVOT1");
					Points.Point3d pivot2 = (Points.Point3d)mgrJunction.getConfigurationItem("PIVOT2");

					RvCylinderJunctionUnit junctionUnit = RvPrimCircularTorus.createJunctionUnit(pivot1, pivot2, I, radius, 0.);
					mgrJunction.setConfigurationItem("JUNCTION UNIT", junctionUnit);
				}
			}

			// Troisième passe : ajout des primitives

			for (int i=0; i<junctionParams.size(); i++) {
				// Parts are emitted in a fixed order: the elbow at vertex i, if any, then the
				// cylinder leaving vertex i. On an open line this gives cylinder, elbow, cylinder,
				// elbow, ..., cylinder. Cylinder k therefore sits at index 2k and the elbow after
				// it at 2k+1. split() and getPickInfoApprox_raw() index m_vItems with that layout.
				RvConfigurationManager thisJunction = junctionParams.get(i);
				// The modulo only produces a part on a closed line. On an open line the last
				// vertex has CREATE CYLINDER false, so its wrapped pairing with vertex 0 never
				// becomes a cylinder.
				RvConfigurationManager nextJunction = junctionParams.get((i+1) % junctionParams.size());

				Points.Point3d I = (Points.Point3d)thisJunction.getConfigurationItem("I");
				Points.Point3d previousI = (Points.Point3d)thisJunction.getConfigurationItem("PREVIOUS I");
				Points.Point3d nextI = (Points.Point3d)thisJunction.getConfigurationItem("NEXT I");

				boolean bCreateJunction = thisJunction.getBoolean("CREATE JUNCTION WITH PREVIOUS", /* default = */ true);
				boolean bCreateJunctionNext = nextJunction.getBoolean("CREATE JUNCTION WITH PREVIOUS", /* default = */ true);
				boolean bCreateCylinder = thisJunction.getBoolean("CREATE CYLINDER", /* default = */ true);
				// A cylinder runs from the tangent point of the elbow at its start vertex to the
				// tangent point of the elbow at its end vertex. Where a vertex has no elbow, the
				// raw vertex is used instead, as at both ends of an open line.
				Points.Point3d thisCylinderC1 = I;
				Points.Point3d thisCylinderC2 = nextI;		// Valeur par défaut si pas de coude

				if (bCreateJunction) {
					RvCylinderJunctionUnit junctionUnit = (RvCylinderJunctionUnit)thisJunction.getConfigurationItem("JUNCTION UNIT");
					thisCylinderC1 = junctionUnit.equiP_cylinder2;
					if (junctionUnit.junction != null) {
						junctionUnit.junction.setName("ELBOW " + (i+1));
						primitives.add(junctionUnit.junction);
					}
				}
				if (bCreateJunctionNext) {
					RvCylinderJunctionUnit junctionUnit = (RvCylinderJunctionUnit)nextJunction.getConfigurationItem("JUNCTION UNIT");
					thisCylinderC2 = junctionUnit.equiP_cylinder1;
				}
				if (bCreateCylinder) {
					Vectors.Vector3d axis = RvUtilGeom.vecteur(thisCylinderC1, thisCylinderC2);
					double height = axis.length();
					if (!Double.isNaN(height)) {
						axis.normalize();

						RvCartesianSystem cartesian = new RvCartesianSystem();
						cartesian.setOrigin(RvUtilGeom.centre(thisCylinderC1, thisCylinderC2));
						cartesian.setVerticalAxis(axis, /* bForce = */ false);	// false : no display now for inner computations

						Matrices.Mat4d mtx = cartesian.getTransformInnerToParent();

						RvPrimCylinder prim = new RvPrimCylinder(null);
						prim.setName("CYL " + (i+1));
						prim.setTransformationMatrix(mtx);

						prim.diameter = 2. * radius;
						prim.height = height;

						primitives.add(prim);
					}
				}

			}

			return primitives;
		}

		// Troisième forme possible : sans les coudes : générer autant de cylindres qu'il y a de segments : POUVOIR GERER ET EDITER LES TUYAUX DROITS LONGS

		for (int i=0; i<nbVertices-1; i++) {
			// One cylinder per segment, named CYL 1 to CYL n-1. bCloseLine plays no part in this
			// branch.
			RvCartesianSystem cartesian = new RvCartesianSystem();
			Points.Point3f C1 = vertices.get(i);
			Points.Point3f C2 = vertices.get(i+1);
			Vectors.Vector3f axis = RvUtilGeom.vecteurUnitaire(C1, C2);
			if ((axis == null) || (axis.length() < RvAlgoSettings.EPSILON))
				return null;
			cartesian.setOrigin(RvUtilGeom.centre(C1, C2));
			cartesian.setVerticalAxis(axis, /* bForce = */ false);	// false : no display now for inner computations

			Matrices.Mat4d mtx = cartesian.getTransformInnerToParent();

			// Création du cylindre

			RvPrimCylinder prim = new RvPrimCylinder(null);
			prim.setName("CYL " + (i+1));
			prim.setTransformationMatrix(mtx);
			prim.diameter = 2. * radius;
			prim.height = RvUtilGeom.distance(C1, C2);

			primitives.add(prim);
		}

		return primitives;
	}


	/**
	 * Crée l'instance de géométrie associée à l'item
	 */
	@Override
	public Object createGeometryInstance()
	{
		List<Points.Point3f> curve = getCurve(/* bInLocalSystem = */ true);	// Curve in local system
		if (curve == null)
			return null;

		// Section precedence: rectangle flag, then a stored custom section, then a 24-sided
		// circle. getSnakeMeshNbPointsAndTriangles uses the same order and the same 24, so the two
		// must change together for the reported counts to match this mesh.
		if (getIsRectangleSection())
			return RvGeometryManager.createRectangleSnakeGeometry(curve, -m_fRadiusTube, m_fRadiusTube, -0.02, 0.01, /* bCloseLine = */ true);

		List<Points.Point2d> shapeSection = getShapeSection();
		if (!RvUtil.isNullOrEmpty(shapeSection))
			return RvGeometryManager.createGenericSnakeGeometry(curve, shapeSection, /* bClosePerpendicularSection = */ true);

		// Polygone par défaut (circulaire)

		return RvGeometryManager.createCircularSnakeGeometry(curve, m_fRadiusTube, 24, true);
	}



	/**
	 * @return The number of vertices and/or triangles for the Java3D geometry
	 *         of the item (these numbers are used also in the display when
	 *         the item is not highlighted)
	 */
	private Point2i getSnakeMeshNbPointsAndTriangles()
	{
		List<Points.Point3f> curve = getCurve(/* bInLocalSystem = */ true);	// The calculation of the number of triangles does not depend on the points themselves
		if (curve == null)
			return new Point2i(0,0);

		if (getIsRectangleSection())
			return RvGeometryManager.getRectangularSnakeMeshNbPointsAndTriangles(curve.size(), /* bClosed = */ true);

		List<Points.Point2d> shapeSection = getShapeSection();
		if (!RvUtil.isNullOrEmpty(shapeSection))
			return RvGeometryManager.getGenericSnakeMeshNbPointsAndTriangles(curve.size(), shapeSection.size(), /* bClosed = */ true);

		// By default, circular section, and closed pipe by default

		return RvGeometryManager.getCircularSnakeMeshNbPointsAndTriangles(curve.size(), 24, /* bClosed = */ true);
	}


	@Override
	public boolean updateShapeManager (RvDEItemShapeManager mgrShapeBG, int actionMask)
	{
		// All shape management has been removed on this element, since it has no sense...
		return false;
	}

	/*
	 * Bounding box of segment i, in the inner system.
	 */
	@Override
	public RvBoundingBox getSegmentInnerBoundingBox(int i)
	{
		// Indices wrap, so segment i spans vertex i to i+1 modulo the count; with 4 vertices, i =
		// 3 gives the closing segment 3→0. The box encloses a square prism of half-width r, which
		// bounds a cylinder of radius r.
		Points.Point3f P1 = getCopyCalculatedVertex(i % nbCalculatedVertices(), /* bInLocalSystem = */ true);
		Points.Point3f P2 = getCopyCalculatedVertex((i+1) % nbCalculatedVertices(), /* bInLocalSystem = */ true);
		if ((P1 == null) ||
			(P2 == null))
			return null;
		Vectors.Vector3f n = RvUtilGeom.vecteurUnitaire(P1, P2);
		if (n == null)
			return null;
		double h = RvUtilGeom.distance(P1, P2);
		double r = getRadiusTube(true);
		RvCartesianSystem cart = new RvCartesianSystem();
		cart.setOrigin(P1);			// Inner coordinates already (the bounding boxes are calculated in the inner system)
		cart.setVerticalAxis(n, /* bForce = */ false);

		RvBoundingBox bbInner = new RvBoundingBox();
		bbInner.add(cart.localToGlobal(-r,-r,0));
		bbInner.add(cart.localToGlobal( r,-r,0));
		bbInner.add(cart.localToGlobal( r, r,0));
		bbInner.add(cart.localToGlobal(-r, r,0));

		bbInner.add(cart.localToGlobal(-r,-r,h));
		bbInner.add(cart.localToGlobal( r,-r,h));
		bbInner.add(cart.localToGlobal( r, r,h));
		bbInner.add(cart.localToGlobal(-r, r,h));

		return bbInner;
	}


	private List<Points.Point3f> calculateCurve(boolean bInLocalSystem)
	{
		if (m_vItems == null)
			return null;

		List<Points.Point3f> vertices = null;	// Axis if no elbows, or axis with elbows otherwise

		// With elbows the curve follows the real parts. Each cylinder adds its start centre, and
		// each elbow adds its arc points minus the last, which coincides with the next cylinder's
		// start. Only the final item adds its closing point. Without elbows the curve is a copy of
		// the calculated vertices.
		if (getWithElbows()) {
			vertices = new ArrayList<>();
			int index = 0;
			for (RvDEItem item: m_vItems) {
				boolean bNothingElseAfter = (index == m_vItems.size() - 1);
				Points.Point3f C1 = null;
				Points.Point3f C2 = null;

				if (item instanceof RvGenericCylinderItem) {
					RvGenericCylinderItem cyl = (RvGenericCylinderItem)item;

					C1 = cyl.getCenter(0, /* bInLocalSystem = */ false);
					vertices.add(C1);
					if (bNothingElseAfter) {
						C2 = cyl.getCenter(1, /* bInLocalSystem = */ false);
						vertices.add(C2);
					}
				}
				else if (item instanceof RvCircularTorusItem) {
					RvCircularTorusItem torus = (RvCircularTorusItem)item;
					List<Points.Point3f> curveLocal = torus.getCurve();
					int nbPtsToAdd = (bNothingElseAfter) ? curveLocal.size() : (curveLocal.size()-1);
					for (int i=0; i<nbPtsToAdd; i++)
						vertices.add(curveLocal.get(i));
				}

				index = index + 1;
			}
		}
		else
			vertices = m_vertexManagers.getCopyVertices("CALCULATED VERTEX", null);

		// Changement de repères si nécessaire

		Matrices.Mat4f mtx = getTransformationMatrixByRef();
		if (bInLocalSystem || (mtx == null)) {
			// Only change if needed
		}
		else
			for (Points.Point3f P: vertices)
				mtx.transform(P);

		return vertices;
	}

	private List<Points.Point3f> getCurve(boolean bInLocalSystem)
	{
		// Builds the cache lazily in local coordinates and retries once. A null result (no parts)
		// stays null, and the next call tries again.
		if (m_innerCurve == null) {
			m_innerCurve = calculateCurve(/* bInLocalSystem = */ true);
			return (m_innerCurve == null) ? null : this.getCurve(bInLocalSystem);
		}

		if (m_innerCurve == null)
			return null;
		// Local requests get the cached list itself, so callers must not modify it; non-local
		// requests get fresh transformed copies.
		if (bInLocalSystem)
			return m_innerCurve;

		// On part d'un repère local, il faut calculer le nouveau repère

		Matrices.Mat4f mtx = getTransformationMatrixByRef();
		// Without a matrix, the local cache is returned for a non-local request.
		if (mtx == null)
			return m_innerCurve;	// mtx is null when creating the item

		List<Points.Point3f> curveInDataSys = new ArrayList<Points.Point3f>(m_innerCurve.size());
		for (Points.Point3f P: m_innerCurve){
			Points.Point3f PinDataSys = new Points.Point3f(P);
			mtx.transform(PinDataSys);
			curveInDataSys.add(PinDataSys);
		}
		return curveInDataSys;
	}
	

	@Override
	public String contextDependentType()
	{
		return "Piping";
	}


	@Override
	public int nbVertices()
	{
		// The eight extra vertices are the extension handles, four around each end of the tube.
		return super.nbVertices() + 8;
	}


	@Override
	public void drawOverlay(RvCanvas3D canvas, Graphics2D draw)
	{
		boolean bIsEditable = isCurrentlyEditable(canvas.panel(), /* bForce4DTest = */ false, /* bCurrentPhaseMustBeInsideInitialPhase = */ true);
		final RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		boolean isSelected = isSelected();
		boolean isHovered = isHovered();

		if ((m_vItems != null) && isHovered && !isSelected) {
			// Hatch of the cylinders
			for (RvDEItem item: m_vItems) {
				if (item instanceof RvGenericCylinderItem) {
					Paint hedgePaint = (isSelected) ? Color.WHITE : getBasisColor();
					float[] dash1 = { 5f };
					Stroke hedgeStroke = (isSelected) ? new BasicStroke(bIsEditable ? 1.5f : 0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 5f, dash1, 0.0f)
														: new BasicStroke(1.5f);
					Composite hedgeComposite = null;

					Points.Point3d P1 = IRvProject.data2Common(item.getCopyVertex(0, false), getRelatedProject());
					Points.Point3d P2 = IRvProject.data2Common(item.getCopyVertex(1, false), getRelatedProject());
					RvUtilJava2D.drawSegment(P1.x, P1.y, P1.z, P2.x, P2.y, P2.z, false, false, 0, true, true,
							hedgePaint, hedgePaint, null, hedgeStroke, null, hedgeComposite, canvas, draw);
				}
			}
		}

		if ((m_vertexManagers != null) &&
			(m_vertexManagers.nbCalculatedVertices() >= 2) &&
			isSelected) {
			int nbCalculatedVertices = m_vertexManagers.nbCalculatedVertices();
			float r = getRadiusTube(false);
			// Handles are hidden while the mouse is being dragged.
			if (!editContextManager.mouseIsDragged) {
				// Petit pommeaux rouges pour l'edition
				int poigneeSize = 5;
				int poigneeSizeSelected = 8;
				for (int iSide=0; iSide<2; iSide++) {
					RvCartesianSystem cart = getCartesianAbs(iSide);
					if (cart == null)
						continue;
					for (int indCardinal=0; indCardinal<4; indCardinal++) {
						// Handle index layout: 2 * nbCalculatedVertices, then 4 per side, then the
						// cardinal position. Cardinals 0..3 sit at (-r,0), (0,r), (r,0) and (0,-r)
						// in the end frame. Example: with 3 calculated vertices, side 1, cardinal
						// 2 gives 6 + 4 + 2 = 12.
						int ind = 2 * nbCalculatedVertices + iSide * 4 + indCardinal;
						float xlocal = (indCardinal == 0) ? -r : (indCardinal == 1) ? 0 : (indCardinal == 2) ? r : 0;
						float ylocal = (indCardinal == 0) ? 0 : (indCardinal == 1) ? r : (indCardinal == 2) ? 0 : -r;
						Points.Point3d P3d = IRvProject.data2Common(cart.localToGlobal(xlocal, ylocal, 0), getRelatedProject());
						int vertexSize = (selectedVertexIndex() == ind) ? poigneeSizeSelected : poigneeSize;
						Composite composite = (selectedVertexIndex() == ind) ? RvDisplay3DManager.fillCompositeSelected : RvDisplay3DManager.fillComposite;
						// The selected handle is not drawn as a square;
						// getLocalGeometrySatelliteBranchGroup draws it as a cone instead.
						if (selectedVertexIndex() != ind) {
							RvUtilJava2D.drawSquareVertex(P3d, vertexSize,
									canvas, draw,
									Color.RED, Color.RED,
									true, /* bDrawRef = */ true,
									composite, /* bDrawPointsAsCircles = */ true);
						}
					}
				}
			}
		}
		super.drawOverlay(canvas, draw);
	}


	@Override
	public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure)
	{
		super.instantiateInnerFieldsWithThisDescription(lines, siteStructure);	// Ligne 1

		for (String line: lines) {	// Lignes suivantes

			// Tag and value are separated by "::"; a line without exactly one separator gets an
			// empty value.
			String[] tmpSplit = line.split("::");
			final String tag = tmpSplit[0];
			final String dataStr;
			if (tmpSplit.length == 2)
				dataStr = tmpSplit[1];
			else
				dataStr = "";

			switch (tag) {
				case "RADIUS":
					// Reads the value written by getMyInnerDescription as "RADIUS:: value",
					// rounded with roundMilli; the space after the separator is trimmed.
					m_fRadiusTube = Float.parseFloat(dataStr.trim());
					break;
			}
		}

		// Calcul des champs dérivés

		calculateInnerFields();
	}

	@Override
	public List<String> getMyInnerDescription()
	{
		List<String> lines = super.getMyInnerDescription();
		// Written in local units.
		lines.add("RADIUS:: " + String.valueOf(RvUtil.roundMilli(m_fRadiusTube)));

		return lines;
	}


	@Override
	public void exportBodyTXT(BufferedWriter writerTXT) throws IOException
	{
		writerTXT.write("$" + printValue(TubeProperty.DIAMETER) + "\n");
		super.exportBodyTXT(writerTXT);
	}

	@Override
	@Deprecated
	public String printValue(IProperty prop, ILineWriter writer)
	{
		final TubeProperty propTube = prop.as(TubeProperty.class);
		if (propTube == null)
			return super.printValue(prop, writer);

		final boolean bInLocalSystem = false;
		String sValue = "Undefined";
		switch (propTube) {
			case DIAMETER:
				sValue = RvMeasurement.getMeasurementAsString(getValue(TubeProperty.DIAMETER));
				break;
			case LIST_ELBOWS:
				sValue = printElbowList(bInLocalSystem, writer);
				break;
			default: {
				Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".printValue(" + prop + ")");
				final Object o = getValue(prop);
				if (o != null)
					sValue = o.toString();
				break;
			}
		}
		return writer.concatLine(prop.toString(), sValue);
	}

	private String printElbowList(boolean bInLocalSystem, ILineWriter writer)
	{
		List<RvCircularTorusItem> vElbows = getElbows();
		List<String> vLine = new ArrayList<>();

		// The first line is the elbow count, followed by four indented property lines per elbow.
		vLine.add(Integer.toString(vElbows.size()));

		for (int i = 0; i < vElbows.size(); i++) {
			RvDEItem elbow = vElbows.get(i);
			vLine.add(String.format("\tElbow%d:", i));
			vLine.add("\t\t" + elbow.printValue(RvDEItem.ItemProperty.AXISZ, writer));
			vLine.add("\t\t" + elbow.printValue(RvCircularTorusItem.CircularTorusProperty.RADIUS_AVE, writer));
			vLine.add("\t\t" + elbow.printValue(RvCircularTorusItem.CircularTorusProperty.CENTER_FACE1, writer));
			vLine.add("\t\t" + elbow.printValue(RvCircularTorusItem.CircularTorusProperty.CENTER_FACE2, writer));
		}
		return String.join("\n", vLine);
	}

	@Override
	public boolean canExportAsCirce()
	{
		// CIRCE export is offered only for tubes with elbows, because its body includes the elbow
		// list.
		return getWithElbows();
	}

	@Override
	protected void exportBodyCirce(BufferedWriter writerCirce) throws IOException
	{
		super.exportBodyCirce(writerCirce);

		writerCirce.write("$" + printValue(TubeProperty.DIAMETER) + "\n");
		writerCirce.write("$" + printValue(RvDEBase.BaseProperty.COMMENT) + "\n");
		writerCirce.write("$" + printValue(RvLineItem.LineProperty.START_VERTEX) + "\n");
		writerCirce.write("$" + printValue(RvLineItem.LineProperty.END_VERTEX) + "\n");
		writerCirce.write("$" + printValue(TubeProperty.LIST_ELBOWS) + "\n");
	}

	@Override
	public boolean contains_raw(double x, double y, double z)
	{
		// Always false until doneCreating_DUM has run.
		if ( ! isFullyCreated() ) return false ;

		List<Points.Point3f> innerCurve = getCurve(/* bInLocalSystem = */ true);	// Inner coordinates
		if (innerCurve == null)
			return false;

		Matrices.Mat4f mtxInv = getTransformationMatrixInverseByRef();
		final double xloc = RvMatrixTransformation.getTransformedX(x, y, z, 1., mtxInv);
		final double yloc = RvMatrixTransformation.getTransformedY(x, y, z, 1., mtxInv);
		final double zloc = RvMatrixTransformation.getTransformedZ(x, y, z, 1., mtxInv);
		// The query point is moved into the local system and tested against the local curve with
		// the unscaled radius, so both sides use the same units.
		return RvAlgoPolyline.estProcheDeLaPolyligne(xloc, yloc, zloc, innerCurve, m_fRadiusTube);
	}

	@Override
	public double distanceToSigned_raw(double x, double y, double z)
	{
		if (RvUtil.isNullOrEmpty(m_vItems))
			return Double.POSITIVE_INFINITY;

		// Distance at the level of the items themselves

		Matrices.Mat4f mtxInv = getTransformationMatrixInverseByRef();
		final double xloc = RvMatrixTransformation.getTransformedX(x, y, z, 1., mtxInv);
		final double yloc = RvMatrixTransformation.getTransformedY(x, y, z, 1., mtxInv);
		final double zloc = RvMatrixTransformation.getTransformedZ(x, y, z, 1., mtxInv);

		double closestSignedD = Double.POSITIVE_INFINITY;
		for (RvDEItem item: m_vItems) {
			RvBoundingBox itemBB = item.getBoundingBox();
			if (!RvBoundingBox.isValid(itemBB))
				continue;
			boolean bSkip = false;
			double approxSignedD = itemBB.distanceToSigned_raw(xloc, yloc, zloc);
			// A positive box distance means the point is outside the box. No point of the part can
			// be nearer than its box, so parts whose box is not nearer than the best so far are
			// skipped. A point inside a box always tests the part.
			if (approxSignedD > 0.) {
				// Outside the bounding box : skip the item if it cannot be closer
				if (Math.abs(approxSignedD) < Math.abs(closestSignedD)) {
				}
				else
					bSkip = true;
			}
			else
			{
			}

			if (bSkip)
				continue;
			double signedD = item.distanceToSigned_raw(xloc, yloc, zloc);
			if (Math.abs(signedD) < Math.abs(closestSignedD))
				closestSignedD = signedD;
		}
		// Distances are computed in local units and scaled back by the transformation scale.
		return getTransformationScale() * closestSignedD;
	}

	/*
	 * TODO : utiliser le même algorithme que pour l'octree et voir si c'est compatible
	 */
	@Override
	public boolean intersects_raw(RvBoundingBox BB)
	{
		if (m_vItems == null)
			return false;

		for (RvDEItem item: m_vItems)
			if (item.intersects_raw(BB))
				return true;
		return false;
	}

	@Override
	public String type()
	{
		// The presence of KEY_ANIMATED_OBJECT alone switches the type, whatever its value.
		if (getMetadata("KEY_ANIMATED_OBJECT") != null)	// To be exported as an ANIMATED OBJECT
			return "ANIMATED OBJECT";

		return "Tube";
	}




	/**
	 * @return The number of vertices for the Java3D geometry of the item
	 */
	@Override
	public int nbPoints3DHR()
	{
		return getSnakeMeshNbPointsAndTriangles().x;
	}

	/**
	 * @return The number of triangles for the Java3D geometry of the item
	 */
	@Override
	public int nbTriangles3DHR()
	{
		return getSnakeMeshNbPointsAndTriangles().y;
	}

	/**
	 * @return The number of vertices for the Java3D geometry of the item, for the shape
	 * TODO : distinguer une vraie version shape?
	 */
	@Override
	public int nbPoints3DInShape()
	{
		return nbPoints3DHR() ;
	}

	/**
	 * @return The number of triangles for the Java3D geometry of the item, for the shape
	 * TODO : distinguer une vraie version shape?
	 */
	@Override
	public int nbTriangles3DInShape()
	{
		return nbTriangles3DHR();
	}



	public List<RvGenericCylinderItem> getTubes()
	{
		List<RvGenericCylinderItem> vTubes = new ArrayList<>();

		if (m_vItems == null)
			return vTubes;
		for (RvDEItem item: m_vItems)
			if (item instanceof RvGenericCylinderItem) {
				vTubes.add((RvGenericCylinderItem)item);
			}
		return vTubes;
	}

	public List<RvCircularTorusItem> getElbows()
	{
		List<RvCircularTorusItem> vElbows = new ArrayList<>();

		if (m_vItems == null)
			return vElbows;
		for (RvDEItem item: m_vItems)
			if (item instanceof RvCircularTorusItem) {
				vElbows.add((RvCircularTorusItem)item);
			}
		return vElbows;
	}


	@Override
	public double getTotalLength()
	{
		return RvAlgoPolyline.getTotalLength(getCurve(/* bInLocalSystem = */ false), /* locked = */ false);
	}


	@Override
	public Map<IProperty, String> getHeadersCSV()
	{
		Map<IProperty, String> vHeaders = super.getHeadersCSV();
		vHeaders.put(LineProperty.NUM_POINTS,	RvTranslation.getString("Items.ttc.NbPoints"));
		vHeaders.put(TubeProperty.RADIUS, 		RvTranslation.getString("Items.ttc.Rayon"));
		vHeaders.put(TubeProperty.LENGTH,			RvTranslation.getString("Items.ttc.LinearLength"));
		vHeaders.put(TubeProperty.VOLUME,			RvTranslation.getString("Items.ttc.Volume"));

		return vHeaders;
	}


	@Override
	public Map<IProperty, String> getValuesAsMapStrings()
	{
		Map<IProperty, String> vValues = super.getValuesAsMapStrings();

        addPropertyToLineCSV(TubeProperty.RADIUS, vValues);
		RvUtilFormat.addStringMapExport(TubeProperty.LENGTH, getTotalLength(), vValues);
		RvUtilFormat.addStringMapExport(TubeProperty.VOLUME, volume(/* bInLocalSystem = */ false), vValues);

		List<Points.Point3f> calculatedVerticesAbsolute = m_vertexManagers.getCopyVertices("CALCULATED VERTEX", getTransformationMatrixByRef());
		RvUtilFormat.addStringMapExport(LineProperty.NUM_POINTS, calculatedVerticesAbsolute.size(), vValues);	// Can be bigger or smaller than nbVertices(), due to recalculation

		return vValues;
	}




	@Override
	public double area()
	{
		return 0;
	}



	@Override
	public void writeBinarySpecificData(@NotNull WriteBinaryParameters params)
	{
		super.writeBinarySpecificData(params); // Tags généraux
		// Spécifique

		try {
			// The radius follows the general tags. readBinarySpecificData reads it at the same
			// position, so the two must change together.
			params.getDataOut().writeFloat(m_fRadiusTube);	// Radius
		}
		catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}

	/**
	 * Lit une géométrie de tube en binaire
	 *
	 * @param dis : flux binaire
	 * @return true si la lecture s'est déroulée correctement, false sinon
	 */
	@Override
	public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format)
	{
		super.readBinarySpecificData(dis, versionId, format); // READ Tags généraux
		// Spécifique
		try {
			m_fRadiusTube = dis.readFloat();
			// Parts and curve are rebuilt straight after loading.
			calculateInnerFields();
			return true;
		}
		catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
			return false;
		}
	}

	@Override
	public double area_raw()
	{
		if (RvUtil.isNullOrEmpty(m_vItems))
			return 0.;
		double sum = 0.;
		for (RvDEItem item: m_vItems)
			sum = sum + item.area_raw();
		return sum;
	}


	@Override
	public double volume_raw()
	{
		if (RvUtil.isNullOrEmpty(m_vItems))
			return 0.;
		double sum = 0.;
		for (RvDEItem item: m_vItems)
			sum = sum + item.volume_raw();
		return sum;
	}


	@Override
	public RvPrimIndexedMesh getMesh(boolean bWithTexture, boolean bUsingPanoForTextures, double precisionTexture, int maxTextureSizeAllowed, double searchHalfThickness, boolean withTransparency, boolean colored)
	{
		if (m_vItems == null)
			return null;
		// The part meshes are merged into one.
		return RvMeshItem.createFusionMesh(m_vItems, bWithTexture, bUsingPanoForTextures, precisionTexture, maxTextureSizeAllowed, withTransparency, colored, /* isTransformationNeeded = */ true) ;
	}


	@Override
	public List<String> getDescriptionExportRVM(Matrices.Mat4d mtxDelta)
	{
		if (m_vItems == null)
			return null;
		List<String> lines = new ArrayList<>();
		for (RvDEItem item: m_vItems) {
			List<String> linesThisItem = item.getDescriptionExportRVM(mtxDelta);
			if (!RvUtil.isNullOrEmpty(linesThisItem))
				lines.addAll(linesThisItem);
		}
		return lines;
	}

	@Override
	public int getHoveredVertexIndex(int mouseX, int mouseY, RvCanvas3D canvas, Points.Point3d eye, double distanceThresholdPix)
	{
		int hoveredVertexIndex = super.getHoveredVertexIndex(mouseX, mouseY, canvas, eye, distanceThresholdPix);
		// Line vertices take priority; the end handles are only tested when the base class finds
		// nothing under the cursor.
		if (hoveredVertexIndex != -1)
			return hoveredVertexIndex;


		// Neud d'extension
		float r = getRadiusTube(false);
		int nbCalculatedVertices = m_vertexManagers.nbCalculatedVertices();

		double d2pixmin = Double.POSITIVE_INFINITY;
		int indmin = -1;
		for (int iSide=0; iSide<2; iSide++) {
			RvCartesianSystem cart = getCartesianAbs(iSide);
			if (cart == null)
				continue;
			for (int indCardinal=0; indCardinal<4; indCardinal++) {
				float xlocal = (indCardinal == 0) ? -r : (indCardinal == 1) ? 0 : (indCardinal == 2) ? r : 0;
				float ylocal = (indCardinal == 0) ? 0 : (indCardinal == 1) ? r : (indCardinal == 2) ? 0 : -r;
				Points.Point3f P = cart.localToGlobal(xlocal, ylocal, 0);
				Points.Point3d PinCommonSys = IRvProject.data2Common(P, getRelatedProject());
				double d2pix = RvCanvas3DHelper.pointIsHovered(mouseX, mouseY, PinCommonSys, canvas, distanceThresholdPix);
				// The value from pointIsHovered is compared with the squared pixel threshold, and
				// the nearest handle wins.
				if ((d2pix < distanceThresholdPix*distanceThresholdPix) &&
						(d2pix < d2pixmin)) {
					d2pixmin = d2pix;
					indmin = 2 * nbCalculatedVertices + iSide * 4 + indCardinal;
				}
			}
		}


		return indmin;
	}


	@Override
	public Points.Point3f getCopyVertex(int i, boolean bInLocalSystem)
	{
		// Indices below the line-level count are ordinary vertices. The eight that follow are
		// handles: 0..3 at the start, 4..7 at the end, in the same cardinal order as drawOverlay.
		// Any higher index returns null.
		int nbVerticesAtLineLevel = super.nbVertices();
		if (i<nbVerticesAtLineLevel)
			return super.getCopyVertex(i, bInLocalSystem);	// Geometry is known at the RvLineItem level

		// Pommeaux d'extension

		int indPoignee = i - nbVerticesAtLineLevel;	// De 0 à 7


		int iSide=-1;
		int indCenter=-1;
		int indAxis=-1;
		int indCardinal=-1;

		if (indPoignee < 4) {
			iSide=0;
			indCenter=0;
			indAxis=0;
			indCardinal = indPoignee;
		}
		else if (indPoignee < 8) {
			iSide=1;
			indCenter=m_vertexManagers.nbCalculatedVertices()-1;
			indAxis=indCenter-1;
			indCardinal = indPoignee - 4;
		}
		else
		{
			// Le noeud choisi n'est pas valide
		}


		if ((indCardinal == -1) || (indCenter == -1) || (indCenter == -1) || (iSide == -1))
			return null;
		RvCartesianSystem cart = getCartesianAbs(iSide);
		if (cart == null)
			return null;
		float r = getRadiusTube(bInLocalSystem);
		float xlocal = (indCardinal == 0) ? -r : (indCardinal == 1) ? 0 : (indCardinal == 2) ? r : 0;
		float ylocal = (indCardinal == 0) ? 0 : (indCardinal == 1) ? r : (indCardinal == 2) ? 0 : -r;
		return cart.localToGlobal(xlocal, ylocal, 0);
	}
	

	@Override
	public boolean updateStructureAtGivenStage_modificationVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelActionHelper.RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY, Points.Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator)
	{
		RvPanel srcPanel = srcCanvas.panel();
		// When the panel has a state manager and the mouse is not being dragged, this returns
		// false at once.
		if ((srcPanel != null) && (srcPanel.getStateManager() != null) && !editContextManager.mouseIsDragged)
			return false;	// No point in trying all this, there is no head anyway
		
		RvConfigurationManager structureModificationManager = (editContextManager != null) ? editContextManager.getStructureModificationManager() : null;
		if (structureModificationManager == null)
			return false;
		
		boolean bSomethingWasDone = false;

		// 1 - Initialisation

		Matrices.Mat4f myMtx = getTransformationMatrix();
		Matrices.Mat4f myMtxInverse = getTransformationMatrixInverse();
		IRvProject myProject = getRelatedProject();

		// 2 - Calcul des positions intéressantes de la souris, dans le repère de données local

		Points.Point3d mousePointAtInDataSys = new Points.Point3d();
		Points.Point3d mousePivotPointAtInDataSys = new Points.Point3d();
		Vectors.Vector3d mouseDirectionInDataSys = new Vectors.Vector3d();
		Vectors.Vector3d mouseDirectionPivotInDataSys = new Vectors.Vector3d();

		RvCanvas3DSupportFields supportFields = srcCanvas.getSupportFields(myProject);
		supportFields.getMouseInfoInDataSystem(me.mouseX, me.mouseY, mousePosPivotX, mousePosPivotY, myProject,
												mousePointAtInDataSys, mousePivotPointAtInDataSys, mouseDirectionInDataSys, mouseDirectionPivotInDataSys);

		Points.Point2d mousePosition = new Points.Point2d(me.mouseX, me.mouseY);
		Points.Point2d mousePositionPivot = new Points.Point2d(mousePosPivotX, mousePosPivotY);



		// Two-phase edit. The first call after a handle is picked stores ACTION and the end frame
		// in the modification manager; later calls during the drag read them back. Any other
		// stored action goes to the base class.
		String currAction = (structureModificationManager != null) ? (String)structureModificationManager.getConfigurationItem("ACTION") : null;

		if (currAction != null) {
			switch (currAction) {
			case "ROTATION":
			{
				// The drag angle is added to the angle saved when the rotation began, not to the
				// current one, so repeated calls during one drag do not accumulate.
				int iSide = structureModificationManager.getInt("PIVOT PROLONGATION SIDE", -1);
				RvCartesianSystem cart = (RvCartesianSystem)structureModificationManager.getConfigurationItem("PIVOT PROLONGATION CARTESIAN");
				float pivotAngle = structureModificationManager.getFloat("PIVOT ANGLE", 0f);
				Points.Point3f C = cart.origin();
				Vectors.Vector3f n = cart.axisZ();

				// Intersection de la souris avec le plan perpendiculaire à l'axe ZExt

				Points.Point3d eyeInDataSys = srcCanvas.getCameraCoordinates(myProject);
				Points.Point3d anchorP = RvUtilGeom.intersectionDroitePlan(C, n, eyeInDataSys, mouseDirectionPivotInDataSys);

				// (Re)initialisation du manipulateur de rotation
				double angleIncr = 5*Math.PI/180.;
				// A 5° (π/36 rad) step is passed to the rotation manipulator.
				RvManipulatorManager manipMgr = RvManipulatorRotate.getManipulatorManager(cart, anchorP, eyeInDataSys, mouseDirectionInDataSys, angleIncr);
				structureModificationManager.setConfigurationItem("MANIPULATOR MANAGER", manipMgr);	// Stocké

				// Rotation locale autour de l'axe Z
				m_cartesianAbsRot[iSide] = pivotAngle + (float)manipMgr.angle;

				this.makeShapeObsolete();
				this.calculateInnerFields();

				bSomethingWasDone = true;
				break;
			}
			case "PROLONGATION":
			{
				int iSide = structureModificationManager.getInt("PIVOT PROLONGATION SIDE", -1);
				// The frame read here is the object saved when the drag began.
				// calculateInnerFields puts new frame objects into m_cartesianAbs, so the movement
				// is always measured from the end as it was at that moment.
				RvCartesianSystem cart = (RvCartesianSystem)structureModificationManager.getConfigurationItem("PIVOT PROLONGATION CARTESIAN");
				Vectors.Vector3f pivotAxis = (Vectors.Vector3f)structureModificationManager.getConfigurationItem("PIVOT AXIS");

				// Déplacement de l'extrémité le long de l'axe du pivot

				Points.Point3f pivotVertex = cart.origin();
				Points.Point3f nouvellesCoordonnees = RvDEItemHelper.moveAlongAxis(pivotVertex, pivotAxis, mousePosition, mousePositionPivot, srcCanvas, myProject);

				// Enregistrement des nouvelles coordonnées

				int index = (iSide == 0) ? 0 : (m_vertexManagers.nbCalculatedVertices() - 1);
				// The moved vertex is the current first or last one, which is the vertex inserted
				// when the drag started.
				m_vertexManagers.moveCalculatedVertex(index, new Points.Point3d(nouvellesCoordonnees), mouseDirectionInDataSys, locator, myMtx, myMtxInverse,
						m_bisSegment, m_bisRectangle, m_bisSurface, m_cartesianInner);

				this.makeShapeObsolete();
				bSomethingWasDone = true;
				this.calculateInnerFields();

				break;
			}
			default:
				return super.updateStructureAtGivenStage_modificationVertex(editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, bIsAPointOfTheCloud, locator);
			}
			
		}
		else {
			// Pivot sélectionné

			int index = selectedCalculatedVertexIndex();
			if (index == -1) {
				Rvlog.logger.error("Aucun pivot sélectionné, il n'y a rien à faire");
			}
			else if (index < this.nbCalculatedVertices() ) {
				bSomethingWasDone = super.updateStructureAtGivenStage_modificationVertex(editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, bIsAPointOfTheCloud, locator);
			}
			else {
				// Extension

				int indPoignee = (selectedVertexIndex() - 2 * m_vertexManagers.nbCalculatedVertices());	// De 0 à 7

				// indPoignee runs from 0 to 7: 0..3 are start handles and 4..7 end handles.
				int iSide=-1;
				int indCenter=-1;
				int indAxis=-1;
				int indCardinal=-1;

				if (indPoignee < 4) {
					iSide=0;
					indCenter=0;
					indAxis=0;
					indCardinal = indPoignee;
				}
				else if (indPoignee < 8) {
					iSide=1;
					indCenter=m_vertexManagers.nbCalculatedVertices()-1;
					indAxis=indCenter-1;
					indCardinal = indPoignee - 4;
				}
				else
				{
					// Le noeud choisi n'est pas valide
				}

				RvCartesianSystem cart = getCartesianAbs(iSide);

				if (me.isShiftDown) {
					// Shift turns the drag into a twist of the end frame about the tube axis.
					// Nothing moves yet; only the starting angle is saved and the rotation display
					// is switched on.
					structureModificationManager.setConfigurationItem("ACTION", "ROTATION");
					structureModificationManager.setConfigurationItem("PIVOT PROLONGATION CARTESIAN", cart);
					structureModificationManager.setConfigurationItem("PIVOT PROLONGATION SIDE", Integer.valueOf(iSide));
					structureModificationManager.setConfigurationItem("PIVOT ANGLE", Float.valueOf(m_cartesianAbsRot[iSide]));
					m_displayRotations[iSide] = true;
					return bSomethingWasDone;
				}

				float xlocal = (indCardinal == 0) ? -1 : (indCardinal == 1) ? 0 : (indCardinal == 2) ? 1 : 0;
				float ylocal = (indCardinal == 0) ? 0 : (indCardinal == 1) ? 1 : (indCardinal == 2) ? 0 : -1;
				// Unit direction of the picked handle in the end frame (cardinal 0 is -x, 1 is +y,
				// 2 is +x, 3 is -y). The tube is extended along it.
				Vectors.Vector3f tronconAxis = cart.localToGlobal_Vector(xlocal, ylocal, 0);
				tronconAxis.normalize();


				structureModificationManager.setConfigurationItem("ACTION", "PROLONGATION");
				structureModificationManager.setConfigurationItem("PIVOT AXIS", tronconAxis);
				structureModificationManager.setConfigurationItem("PIVOT PROLONGATION SIDE", Integer.valueOf(iSide));
				structureModificationManager.setConfigurationItem("PIVOT PROLONGATION CARTESIAN", cart);

				// A cheval sur l'extrémité

				Points.Point3f newVertex = RvUtilGeom.additionne(cart.origin(), tronconAxis, 5. * RvAlgoSettings.geometryTolerance);

				// La position du nouveau sommet est à préciser

				int insertThere = (indCenter == 0) ? 0 : m_vertexManagers.nbCalculatedVertices();
				// A new end vertex is inserted, at 0 for the start or appended for the end. It
				// sits 5 × geometryTolerance from the old end, so the new segment is never zero
				// length before the drag moves it.
				m_vertexManagers.addVertex(insertThere);
								
				m_vertexManagers.setVertexCoordinates(editContextManager, insertThere, myMtx, myMtxInverse, mouseDirectionInDataSys, new Points.Point3d(newVertex),
						true, m_bisSurface, m_bisRectangle,
						appState(), (locator != null)? locator.name() : null, this.getRelatedProject());

				// A fresh extension starts with no twist on that side.
				m_cartesianAbsRot[iSide] = 0;

				this.makeShapeObsolete();
				this.calculateInnerFields();

				bSomethingWasDone = true;
			}
		}
		

		return bSomethingWasDone;
	}


	@Override
	public void acknowledgeStructureModificationDone()
	{
		// The rotation display flags are always reset when an edit ends.
		m_displayRotations[0] = false;
		m_displayRotations[1] = false;
		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		final RvConfigurationManager m_structureModificationManager = (editContextManager != null) ? editContextManager.getStructureModificationManager() : null;
		int iSide = (m_structureModificationManager != null) ? m_structureModificationManager.getInt("PIVOT PROLONGATION SIDE", -1) : -1;

		// After an end-handle drag the selection is cleared. Handle indices are offset by twice
		// the vertex count, which the drag may have changed.
		if(iSide != -1) {
			setSelectedVertexIndex(-1, /* bfireEvents = */ false);
		}
		super.acknowledgeStructureModificationDone();
	}
	
	@Override
	public BranchGroup getLocalGeometrySatelliteBranchGroup(RvCanvas3D canvas)
	{
		if (canvas == null)
			return null;

		// Optimisation

		final RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		final RvEditMode.ActionType actionType = (editContextManager != null) ? editContextManager.actionType : null;
		RvPickElem pickElem = null;
		final boolean isSelected = isSelected();
		final boolean isHovered = isHovered();
		
		if (isSelected &&
			(
				(editContextManager == null) ||	// Le mode de l'utilisateur n'est sans doute pas défini
				editContextManager.createModeIsOn() ||	// Le mode à créer est sans doute défini
				actionType == RvEditMode.ActionType.DEFAULT	// Le modificateur de l'utilisateur à créer est sans doute défini
			)) {
			pickElem = getSelectedBestElement();
		}


		Shape3D shp = null;

		BranchGroup satelliteBG = super.getLocalGeometrySatelliteBranchGroup(canvas);
		if (satelliteBG == null)
			satelliteBG = new BranchGroup();

		Object userData = this;

		if (isSelected) {
			List<Points.Point3f> calculatedVerticesLocal = m_vertexManagers.getCopyVertices("CALCULATED VERTEX", /* mtx = */ null);
			shp = RvDEItemHelper.getShapeLinesAsLineArray(calculatedVerticesLocal, 0., 0., 0., getBasisColor(), "",
					/* isTriangulated = */ false, isPickable(), /* cylinderRadius = */ 0, true, canvas, isSelected, isHovered, this.getBehaviorType(canvas.panel()));
			if (shp != null)
				satelliteBG.addChild(shp);

			if ((selectedVertexIndex() != -1) && (editContextManager != null)) {
				int selectedCalculatedVertexInd = globalVertexIndexToCalculatedVertexIndex(selectedVertexIndex());
				editContextManager.addMagnetSupportShapes_RvLineEigenVertexManagerModification(m_vertexManagers, selectedCalculatedVertexInd, /* isClosedLine = */ m_bCloseLine, satelliteBG, this.getBasisColor(), canvas);
			}
		}

		// Negative when the selection is a line vertex or nothing, so the cone is only built for
		// an end handle.
		int indPoignee = (selectedVertexIndex() - 2 * m_vertexManagers.nbCalculatedVertices());	// De 0 à 7
		if (indPoignee >= 0) {

			Matrices.Mat4f myMtxInvert = getTransformationMatrixInverseByRef();

			Matrices.Mat4f myGeomMtx = getTransformationMatrix();
			final float scaleAdaptor = getShapeScaleAdaptor();
			myGeomMtx = new Matrices.Mat4f(myGeomMtx); // copie
			Matrices.Mat4f scaleMtx = RvMatrixTransformation.getIdentity4f();

			scaleMtx.m00 *= scaleAdaptor;
			scaleMtx.m11 *= scaleAdaptor;
			scaleMtx.m22 *= scaleAdaptor;
			myGeomMtx.mul(scaleMtx);

			Matrices.Mat4f myGeomMtxInvert = new Matrices.Mat4f(myGeomMtx);
			myGeomMtxInvert.invert();

			int iSide=-1;
			int indCenter=-1;
			int indAxis=-1;
			int indCardinal=-1;

			if (indPoignee < 4) {
				iSide=0;
				indCenter=0;
				indAxis=0;
				indCardinal = indPoignee;
			}
			else if (indPoignee < 8) {
				iSide=1;
				indCenter=m_vertexManagers.nbCalculatedVertices()-1;
				indAxis=indCenter-1;
				indCardinal = indPoignee - 4;
			}
			else
			{
				// Le noeud choisi n'est pas valide
			}

			RvCartesianSystem cart_abs = getCartesianAbs(iSide);
			if (cart_abs != null) {
				float xlocal = (indCardinal == 0) ? -1 : (indCardinal == 1) ? 0 : (indCardinal == 2) ? 1 : 0;
				float ylocal = (indCardinal == 0) ? 0 : (indCardinal == 1) ? 1 : (indCardinal == 2) ? 0 : -1;
				Vectors.Vector3f tronconAxis_abs = cart_abs.localToGlobal_Vector(xlocal, ylocal, 0);
				tronconAxis_abs.normalize();
				Vectors.Vector3f tronconAxis_rel = new Vectors.Vector3f(tronconAxis_abs);
				myMtxInvert.transform(tronconAxis_rel);
				tronconAxis_rel.normalize();

				// TODO : adapter le "r" local au "r" absolu
				float r_abs = getRadiusTube(false);
				xlocal = (indCardinal == 0) ? -r_abs : (indCardinal == 1) ? 0 : (indCardinal == 2) ? r_abs : 0;
				ylocal = (indCardinal == 0) ? 0 : (indCardinal == 1) ? r_abs : (indCardinal == 2) ? 0 : -r_abs;
				Points.Point3f pivot_abs = cart_abs.localToGlobal(xlocal, ylocal, 0);
				Points.Point3f pivot_rel = new Points.Point3f(pivot_abs);	// Remettre à l'échelle
				myMtxInvert.transform(pivot_rel);
				float r_rel = getRadiusTube(true);

				// Axe et cone se situent sur le même axe

				Matrices.Mat4f mtxCart_abs = cart_abs.getTransformationMatrix();
				Matrices.Mat3f compRotation = new Matrices.Mat3f();
				mtxCart_abs.getRotationScale(compRotation);

				Transform3D translation = new Transform3D();
				translation.setRotation(compRotation);
				translation.setTranslation(new Vectors.Vector3d(pivot_rel));
				TransformGroup translationGroup = new TransformGroup(translation);
				translationGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
				translationGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
				satelliteBG.addChild(translationGroup);

				// Ajout du cone visuel

				Appearance ap = new Appearance();
				Material theMaterial = new Material();
				theMaterial.setAmbientColor(RvManipulatorManager.colAxisU);
				theMaterial.setEmissiveColor(0.f, 0.f, 0.f);
				theMaterial.setDiffuseColor(RvManipulatorManager.colAxisU);
				theMaterial.setSpecularColor(RvManipulatorManager.colAxisU);

				ap.setMaterial(theMaterial);

				// Hauteur du cone du symbole (mesurée selon l'axe Z axial)
				float coneSize = 0.2f * r_rel;

				// The Java3D Cone is centred on the origin along +Y. Its radius is 0.2 r and its
				// height four times that. Example: r = 0.1 gives radius 0.02 and height 0.08.
				Cone cone = new Cone(coneSize, 4.f * coneSize, Cone.GENERATE_NORMALS, ap);
				cone.setPickable(isPickable());
				cone.setUserData("EDITION CONE,vertex:" + selectedVertexIndex());

				// J'hésite à utiliser un transformgroup ici

				Transform3D tf = new Transform3D();
				// Turns the cone from +Y to the handle's outward direction: cardinal 0 (-x) needs
				// +π/2, 1 (+y) none, 2 (+x) -π/2, 3 (-y) -π.
				double rot = (indCardinal == 0) ? Math.PI/2. :
							(indCardinal == 1) ? 0 :
							(indCardinal == 2) ? -Math.PI/2. : -Math.PI;

				tf.rotZ(rot);
				TransformGroup tg = new TransformGroup(tf);
				tg.addChild(cone);
				RvEditContextManager.addInfiniteLine(tg, new Points.Point3d(0,0,0), new Vectors.Vector3d(0,1,0), RvDisplay3DManager.COLOR_WHITE_2D, "AXISY", RvAppState.FrameType.POV, canvas, true, true, "");

				translationGroup.addChild(tg);
			}
		}

		return satelliteBG;
	}


	@Override
	public void updateSelectedElementsAccordingToDetails(Object details, boolean bFireEvent)
	{
		if (details == null)
			return;
		if (! (details instanceof String))
			return;

		RvConfigurationManager paramMgr = RvDEItemHelper.parseItemParameters((String)details);
		if (paramMgr != null) {
			Set<Map.Entry<Object,Object>> set = paramMgr.getiterableSet();
			int vertexIndex = -1;
			for (Map.Entry<Object,Object> entry: set) 	{
				String tag = (String)entry.getKey();
				String valStr = (String)entry.getValue();

				switch (tag.toLowerCase()) {
				case "vertex":
					vertexIndex = Integer.parseInt(valStr);
					final RvPickingItemElements selectedElements = getSelectedElements();
					selectedElements.setVertexIndex(vertexIndex);
					this.setSelectedVertexIndex(vertexIndex, bFireEvent);
					break;
				default:
					break;
				}
			}
		}
	}


	@Override
	public boolean requiresBoundingBoxDisplayWhenSelectedOrHovered()
	{
		return false;
	}


	// *********************************************************************************************************************************************************************
	// Fonctions relatives à la propagation algorithmique
	// *********************************************************************************************************************************************************************




	/**
	 * Propagates the extension of the tube using algorithms
	 *
	 * @param panel : main RvPanel instance
	 */
	public void tryToPropagate(RvPanel panel)
	{
		if (panel == null)
			return;

		boolean bFilteredWithMask = RvAppState.POC_SETTING_USE_OCTREE_SEGMENTATION;
		int mask = RvPanoramicSegmentationHelper.FIELD_isPossibleCylinder;
		JFrame mainFrame = RvAppState.getCurrent().getApplicationFrame();

		// Point sous le curseur de la souris dans la vue 3D
   		Point mousePosition = panel.getMousePosition();	// Récupération des coordonnées du curseur 'pivot'
   		if (mousePosition == null) {
   			if (mainFrame != null)
       			JOptionPane.showMessageDialog(RvAppState.getCurrent().getApplicationFrame(), "Aucun point trouvé sous le curseur...");
   			return;
   		}

		RvPickPointInfo pivotRec = panel.getHoveredPointOfTheCloud(mousePosition.x, mousePosition.y, RvDepthBuffer.DepthBufferPointQuality.STANDARD, /* bAssessForceInLocalSystem = */ true,
				/* bFilteredWithMask = */ RvAppState.POC_SETTING_USE_OCTREE_SEGMENTATION, /* mask = */ RvPanoramicSegmentationHelper.FIELD_isPossibleCylinder, /* bShowPivot = */ true);

		Points.Point3d pivot = (pivotRec != null) ? pivotRec.getPoint() : null;
   		if (pivot == null) {
   			if (mainFrame != null)
       			JOptionPane.showMessageDialog(RvAppState.getCurrent().getApplicationFrame(), "Aucun point trouvé sous le curseur...");
   			return;
   		}


   		RvProject pivotRefProject = getRelatedProject();	// Le projet de l'item
   		Points.Point3d pivotInDataSys = IRvProject.common2Data(pivot, getRelatedProject());

		RvGenericTubeItem me = RvGenericTubeItem.this;

		// Lancement de l'algorithme de suivi de tuyau

		RvTask task = new RvTask() {

			@Override
			public Integer doInBackground() {
				super.doInBackground();

				int progress = 0;
		       	setProgress(0);

		       	if (m_progressBar != null) {
		       		final boolean bLaunchMonitoring = false;
		       		m_progressBar.setMyComponentsVisible(true, bLaunchMonitoring, /* bUseCount = */ true, "Extension de tuyauterie", 0);	// On réinitialise les compteurs
		       	}

		       	// Octree nodes loaded during detection are collected here and unloaded at the end
		       	// of the task, whether or not an extension was found.
		       	Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes = new HashMap<>();

				/* Pivot intérieur courant */
		       	RvGenericCylinderItem itemProposition = RvAlgoCylinderDetection.getDetectedCylinderBody(/* listHelpers = */ RvProjectManager.getAllLoadedSpatialIndexingHelpers(),
																										/* previousOctreeNode = */ null,
																										/* pivot = */ pivotInDataSys,
																										/* pivotRefProject = */ pivotRefProject,
																										/* filteredWithMask = */ bFilteredWithMask,
																										/* mask = */ mask,
																										/* bCheckRadiusRange = */ RvAlgoSettings.useCylRadiusConstraint,
																										/* tubeMinRadius = */ RvAlgoSettings.cylRadiusAllowedMin,
																										/* tubeMaxRadius = */ RvAlgoSettings.cylRadiusAllowedMax,
																										/* bProjectInDestinationSystem = */ true,
																										/* destProject = */ pivotRefProject,
																										me.getGroup().getGroupStructureNode(),
																										/* searchPointsNbAncestorsFromLeaf = */ 2);
		       	boolean bExtensionFound = false;

				int nbExtraExtensionsFound = 0;
		       	if (itemProposition != null) {
					double radiusProposition = 0.5 * itemProposition.getDiameter(/* bInLocalSystem = */ false);
					itemProposition.getAxis_double(/* bInLocalSystem = */ false);
					Points.Point3f C1Proposition = itemProposition.getCenter(0, /* bInLocalSystem = */ false);
					Points.Point3f C2Proposition = itemProposition.getCenter(1, /* bInLocalSystem = */ false);

					// Compatibilité avec ce qui l'ai déjà, condition plus drastique si le tuyau est rectiligne (échec de modification demandé)

					double myCurrentRadius = me.getRadiusTube(/* inner = */ false);

					// Needs at least two calculated vertices, since both end segments are read.
					Points.Point3f C1 = me.getCopyCalculatedVertex(0, /* bInLocalSystem = */ false);
					Points.Point3f C1after = me.getCopyCalculatedVertex(1, /* bInLocalSystem = */ false);
					Points.Point3f C2 = me.getCopyCalculatedVertex(me.nbCalculatedVertices()-1, /* bInLocalSystem = */ false);
					Points.Point3f C2prev = me.getCopyCalculatedVertex(me.nbCalculatedVertices()-2, /* bInLocalSystem = */ false);
					// axis1 and axis2 point outward from the start and the end of the tube.
					Vectors.Vector3f axis1 = RvUtilGeom.vecteurUnitaire(C1after, C1);
					Vectors.Vector3f axis2 = RvUtilGeom.vecteurUnitaire(C2prev, C2);

					double dfirst = RvUtilGeom.distance(C1, pivotInDataSys);
					double dlast = RvUtilGeom.distance(C2, pivotInDataSys);

					// The extension starts from whichever end of this tube is nearer the picked
					// point; a tie goes to the last vertex.
					int closestSideCurrent = (dfirst < dlast) ? 0 : (me.nbCalculatedVertices()-1);	// L'extension de ce côté de mon tube
					Points.Point3f closestCurrentC = (closestSideCurrent == 0) ? C1 : C2;	// Départ de l'extension

					// Plus proche extrémité de la proposition

					double distTo1 = RvUtilGeom.distance(C1Proposition, closestCurrentC);	// Distance à l'extrémité du tuyau considéré
					double distTo2 = RvUtilGeom.distance(C2Proposition, closestCurrentC);	// Distance à l'extrémité du tuyau considéré

					// The end of the proposed cylinder nearest that tube end is where it joins,
					// and its far end becomes the new tube end.
					int closestSideProposition = (distTo1 < distTo2) ? 0 : 1;	// Mon extension est de ce côté
					Points.Point3f closestPropositionC = (closestSideProposition == 0) ? C1Proposition : C2Proposition;	// Sommet d'arrivée de l'extension
					Points.Point3f otherPropositionC = (closestSideProposition == 0) ? C2Proposition : C1Proposition;	// Où il faudrait que je me porte pour créer l'extension

					Vectors.Vector3f axisSortantProposition = RvUtilGeom.vecteurUnitaire(closestPropositionC, otherPropositionC);
					Vectors.Vector3f axisSortantCurrent = (closestSideCurrent == 0) ? axis1 : axis2;

					boolean bEtirement = false;	// Simple ajout d'un point sur la ligne existante

					// Calage des rayons

					boolean bRadiusCriteriaOk = RvAlgoCircleDetection.withinTolerance(myCurrentRadius, radiusProposition);

					// Example: with ratioToleranceDesaxage 0.1 and radius 0.05, the tolerance is 3
					// × 0.1 × 0.05 = 0.015.
					double toleranceDesaxage = 3. * RvAlgoSettings.ratioToleranceDesaxage * myCurrentRadius;	// Ecart admis de 3 fois ma tolérance

					boolean bIntersectOk = false;	// Variable booléenne permettant de contrôler le déplacement du tuyau existant
					double scal = RvUtilGeom.produitScalaire(axisSortantCurrent, axisSortantProposition);
					// |cos| < 0.9 means the axes differ by about 26° to 154°; that case is joined
					// with an elbow at the meeting point of the two axes. Otherwise the axes count
					// as collinear and the tube end is stretched.
					boolean bCoudeAngleCriteriaOk = (Math.abs(scal) < 0.9);		// TODO : mettre un paramètre dans les réglages

					Points.Point3f inter = null;
					if (bCoudeAngleCriteriaOk) {
						// Both distances from the meeting point to the two axes must be within
						// tolerance, so the axes must nearly meet.
						inter = RvUtilGeom.intersectionDroiteDroite(closestCurrentC, axisSortantCurrent, closestPropositionC, axisSortantProposition, /* bSegmentMode = */ false);
						double d1 = RvUtilGeom.distanceALaDroite(inter, closestCurrentC, axisSortantCurrent);	// Distance à mon propre axe
						double d1Other = RvUtilGeom.distanceALaDroite(inter, closestPropositionC, axisSortantProposition);
						boolean bDesaxageCriteriaOk = d1 < toleranceDesaxage &&
					 				 	 	  	      d1Other < toleranceDesaxage;
						bIntersectOk = bDesaxageCriteriaOk;
					}
					else {
						// Collinear case: the proposal's near end must lie within tolerance of
						// this tube's axis line.
						double d = RvUtilGeom.distanceALaDroite(closestPropositionC, closestCurrentC, axisSortantCurrent);
						boolean bColineairesOk = d < toleranceDesaxage;

						bEtirement = bColineairesOk;
						bIntersectOk = bColineairesOk;
					}

					// Radius agreement is required in both cases.
					bExtensionFound = bRadiusCriteriaOk &&
										bIntersectOk;

					if (bExtensionFound) {
						Matrices.Mat4f mtx = me.getTransformationMatrixByRef();
						Matrices.Mat4f mtxInv = me.getTransformationMatrixInverseByRef();

						// Stretch: the tube end moves to the far end of the proposal, and the
						// vertex count is unchanged.
						if (bEtirement) {
							// Il faut étirer au lieu d'ajouter un point

							me.m_vertexManagers.moveCalculatedVertex(closestSideCurrent, new Points.Point3d(otherPropositionC), mtx, mtxInv, me.m_bisSegment, me.m_bisRectangle, me.m_bisSurface, me.m_cartesianInner);
						}
						else if (inter != null) {
							int indexCurrentVertex = closestSideCurrent;			// TODO : pas nécessairement aux extrémités si l'algo est plus intelligent
							me.m_vertexManagers.moveCalculatedVertex(indexCurrentVertex, new Points.Point3d(inter), mtx, mtxInv, me.m_bisSegment, me.m_bisRectangle, me.m_bisSurface, me.m_cartesianInner);
							// Elbow: the tube end moves to the meeting point, and the proposal's
							// far end is inserted beyond it. That is before it when the end is
							// index 0, after it when the end is the last index.
							int indexNewVertex = (indexCurrentVertex == 0) ? 0 : indexCurrentVertex + 1;
							me.m_vertexManagers.addVertex(indexNewVertex);
							me.m_vertexManagers.setVertex(indexNewVertex, "CALCULATED VERTEX", new Points.Point3d(otherPropositionC), mtx, null);
						}

						me.makeShapeObsolete();
						me.calculateInnerFields();

						// Rechercher automatiquement une propagation à la suite

						List<RvSpatialIndexingHelper> spatialIndexingHelpers = RvProjectManager.getAllLoadedSpatialIndexingHelpers();
						String algoResultDirectory = (Feature.DebugMode.isAvailable()) ? pivotRefProject.getDE().DEDirectory() : null;
						RvAlgoCircleSearchParameters circleSearchParams = new RvAlgoCircleSearchParameters(RvAlgoSettings.useCylRadiusConstraint, RvAlgoSettings.cylRadiusAllowedMin, RvAlgoSettings.cylRadiusAllowedMax);
						boolean bUpdateOnTheFlyInThisMethod = true;	// Modification intrinsèque
						List<RegionContainer> outsideTheseVolumes = new ArrayList<>();
						// The follow-up propagation is allowed only on the side that was just
						// extended.
						nbExtraExtensionsFound = RvAlgoTubeDetection.propagateTubeItem(me, outsideTheseVolumes,
								spatialIndexingHelpers, bFilteredWithMask, mask,
								algoResultDirectory, circleSearchParams,
								temporarilyLoadedOctreeNodes, /* searchPointsNbAncestorsFromLeaf = */ 2,
								bUpdateOnTheFlyInThisMethod,
								/* bAllowTroncon1 = */ closestSideCurrent == 0,
								/* bAllowTroncon2 = */ closestSideCurrent != 0,
								m_progressBar);

		       			me.acknowledgeStructureModificationDone(); // TODO : vérifier pourquoi cela marche...
					}
				}

				for (Map.Entry<RvPointCloudOctreeNode, RvPointCloudOctreeNode> entry: temporarilyLoadedOctreeNodes.entrySet()) {
					RvPointCloudOctreeNode node = entry.getValue();
					if (node != null)
						node.unloadNodeEigenPointCloud();
				}

				// Fin de l'algorithme

				RvDetectionProgressInfoTube progressInfo = new RvDetectionProgressInfoTube();
				progressInfo.setAction(RvDetectionProgressInfo.DetectionAction.PROPAG);

				String returnMsg = "";
				if (!bExtensionFound) {
					progressInfo.setState(RvDetectionProgressInfo.DetectionState.DONE_FAIL);
					returnMsg = "Aucune extension n'a pu être trouvée";
				}
				else {
					progressInfo.setState(RvDetectionProgressInfo.DetectionState.DONE_SUCCESS);
					progressInfo.setLength(me.getTotalLength());
					progressInfo.setNbPipes(me.nbCalculatedVertices() - 1);
					returnMsg = "Extension de tuyauterie";
				}

				RvDetectionFactory.fireEvent(new RvDetectionEvent(progressInfo));

				progress = 100;
				setProgress(Math.min(progress, 100));

	       		if (m_progressBar != null) {
				  	m_progressBar.setMyComponentsVisible(false);
	       		}

				return null;
			}
		};

		task.execute();




	}


	/**
	 * Adds an extension to this tube, given an extension segment [C1, C2].
	 *
	 * @param iSide : specifies on which side the extension will be added (0 or 1)
	 * @param extC1 : extension point #1
	 * @param extC2 : extension point #2
	 * @return false if the extension could not be added
	 */
	public boolean addExtension(int iSide, Points.Point3d extC1, Points.Point3d extC2, boolean bFireEvent)
	{
		if ((extC1 == null) || (extC2 == null))
			return false;

		Vectors.Vector3d extAxis = RvUtilGeom.vecteurUnitaire(extC1, extC2);
		if (extAxis == null)
			return false;

    	// indC2 is the neighbour of the chosen end, so u points inward along the end segment.
    	int indC1 = (iSide == 0) ? 0 : nbCalculatedVertices() - 1;
    	int indC2 = (iSide == 0) ? 1 : nbCalculatedVertices() - 2;

    	Points.Point3d C1 = new Points.Point3d(getCopyCalculatedVertex(indC1, /* bInLocalSystem = */ false));
    	Points.Point3d C2 = new Points.Point3d(getCopyCalculatedVertex(indC2, /* bInLocalSystem = */ false));

		Vectors.Vector3d u = RvUtilGeom.vecteurUnitaire(C1, C2);
		double scal = RvUtilGeom.produitScalaire(u, extAxis);

		List<Points.Point3d> verticesInDestProject = new ArrayList<>();


		// L'un des deux sommets étendus de la proposition est le point à ajouter à ma ligne

		if (Math.abs(scal) > RvAlgoSettings.magnetAngularThresholdCos) {

			// Colinéarité

			Vectors.Vector3d C1extC1 = RvUtilGeom.vecteur(C1, extC1);
			Vectors.Vector3d C1extC2 = RvUtilGeom.vecteur(C1, extC2);
			double scal1 = RvUtilGeom.produitScalaire(C1extC1, u);
			double scal2 = RvUtilGeom.produitScalaire(C1extC2, u);
			// Collinear case: the extension point with the smaller projection on u lies farthest
			// outward and replaces the end vertex. Example: end (0,0,0), neighbour (1,0,0),
			// extension (-0.5,0,0) to (-2,0,0). The projections are -0.5 and -2, so (-2,0,0)
			// becomes the new end.
			Points.Point3d extC = (scal1 < scal2) ? extC1 : extC2;

			if (iSide == 0) {
				verticesInDestProject.add(extC);

				for (int i=1; i<nbCalculatedVertices(); i++)
					verticesInDestProject.add(new Points.Point3d(getCopyCalculatedVertex(i, /* bInLocalSystem = */ false)));
			}
			else {
				for (int i=0; i<nbCalculatedVertices()-1; i++)
					verticesInDestProject.add(new Points.Point3d(getCopyCalculatedVertex(i, /* bInLocalSystem = */ false)));

				verticesInDestProject.add(extC);
			}
		}

		else {
			// Angle d'intersection à préciser, considérer qu'il ne faudra pas que cela soit trop précis, nullité de l'angle non prévue (encore)

			Points.Point3d I = RvUtilGeom.intersectionDroiteDroite(extC1, extAxis, C1, u, /* bSegmentMode = */ false);
			if (I == null) {
				// Ne devrait jamais se produire s'il y a une extension quand même
				return false;
			}

			double ecartement = RvUtilGeom.distanceALaDroite(I, C1, u);
			if (ecartement > RvAlgoSettings.tubeJunctionEcartementThresholdRatio * 2. * getRadiusTube(/* bInLocalSystem = */ false)) {
				// Ecartement trop important pour faire un joint
				return false;
			}

			double d1 = RvUtilGeom.distance(I, extC1);
			double d2 = RvUtilGeom.distance(I, extC2);
			Points.Point3d extC = (d1 > d2) ? extC1 : extC2;	// Extrémité la plus éloignée de l'intersection

			// Ajout du point I

			if (iSide == 0) {
				verticesInDestProject.add(extC);
				verticesInDestProject.add(I);
				for (int i=1; i<nbCalculatedVertices(); i++)
					verticesInDestProject.add(new Points.Point3d(getCopyCalculatedVertex(i, /* bInLocalSystem = */ false)));
			}
			else {
				for (int i=0; i<nbCalculatedVertices()-1; i++)
					verticesInDestProject.add(new Points.Point3d(getCopyCalculatedVertex(i, /* bInLocalSystem = */ false)));
				verticesInDestProject.add(I);
				verticesInDestProject.add(extC);
			}
		}

		if (RvUtil.isNullOrEmpty(verticesInDestProject))
			return false;	// Ne devrait jamais se produire


		// Rebuilds the whole geometry from the non-local vertex copies with the non-local radius;
		// doneCreating_DUM then recomputes parts and curve.
		setGeometry_DUM(verticesInDestProject, getRadiusTube(/* bInLocalSystem = */ false));
		doneCreating_DUM();

		if (bFireEvent) {
			this.fireEventSpecificDataModified(/* bSetProjectModified = */ false);
			this.fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, /* bSetProjectModified = */ false);
		}

		return true;
	}


	/**
	 * Returns pick informations with a tube item context :
	 * 1. Index of the sub-item on the tube (cylinder or elbow)
	 * 2. Type of the hovered part (cylindre or elbow)
	 * 3. Coordinates of the picked point (approximation, there is no precise picking using analytic geometry here)
	 * @param eye : Position of the camera
	 * @param dir : Direction of the ray-casted vector
	 * @return (index, type, coordinates)
	 */
	public RvTriplet<Integer, Part, Points.Point3d> getPickInfoApprox_raw(Points.Point3d eye, Vectors.Vector3d dir)
	{
		if ((m_vItems == null) || (m_vertexManagers == null))
			return null;

		Points.Point3d closestP = null;
		double d2min = Double.POSITIVE_INFINITY;
		Part closestElemType = Part.UNKNOWN;
		int closestElemIndex = -1;
		{
			int ctr = 0;
			for (RvDEItem item: m_vItems) {
				Points.Point3d p = null;
				Part elemType = Part.UNKNOWN;
				// ctr/2 maps the alternating order back to segment numbers: parts 0,1,2,3,4 give
				// 0,0,1,1,2, so an elbow shares the index of the cylinder before it.
				int elemIndex = ctr / 2;
				if (item instanceof RvGenericCylinderItem) {
					RvGenericCylinderItem cyl = (RvGenericCylinderItem) item;
					p = cyl.getPickedCoordinates_raw(eye, dir);
					elemType = Part.TYPE_CYLINDER;
				}
				else if (item instanceof RvCircularTorusItem) {
					// Approximation : distance of the bounding box center to the ray
					RvBoundingBox BB = item.getBoundingBox();
					if (RvBoundingBox.isValid(BB)) {
						Points.Point3d C = BB.center();
						Vectors.Vector3d EC = RvUtilGeom.vecteur(eye, C);
						double scal = RvUtilGeom.produitScalaire(EC, dir);
						if (scal > 0) {	// Droite devant soi
							// An elbow is approximated by a sphere around its box centre, with
							// radius √3/2 times the box's longest side. Example: a longest side of
							// 0.2 gives about 0.173. Only centres in front of the eye count.
							final double boundingRadius = (float)(RvUtilGeom.SQRT3 * 0.5 * BB.lengthMax());
							double dist = RvUtilGeom.distanceALaDroite(C, eye, dir);
							if (dist < boundingRadius){
								p = C;
								elemType = Part.TYPE_ELBOW;
							}
						}
					}

				}

				if (p != null) {
					// The winner is the candidate point closest to the eye, compared by squared
					// distance.
					double d2 = RvUtilGeom.distanceCarree(eye.x,  eye.y,  eye.z, p.x, p.y, p.z);
					if (d2 < d2min) {
						d2min = d2;
						closestP = p;
						closestElemIndex = elemIndex;
						closestElemType = elemType;
					}
				}

				ctr++;
			}
		}

		return new RvTriplet<>(closestElemIndex, closestElemType, closestP);
	}


	/**
	 * Splits the tube using the element index and type
	 * @param elemIndex
	 * @param elemType
	 */
	public void split(int elemIndex, Part elemType, Points.Point3d splitPivot)
	{
		if ((m_vItems == null) || (m_vertexManagers == null))
			return;
		if ((elemIndex < 0) ||
			(elemIndex >= nbCalculatedVertices()))
			return;	// Bizarre
		if ((elemType != Part.TYPE_CYLINDER) &&
			(elemType != Part.TYPE_ELBOW))
			return;	// Impossible
		if ((elemType == Part.TYPE_ELBOW) &&
			(elemIndex == nbCalculatedVertices()-1))
			return;	// Pas possible de tronçonner après le dernier coude


		List<Points.Point3f> calculatedVertices = getCopyCalculatedVertices(false);
		List<Points.Point3f> calculatedVertices1 = null;
		List<Points.Point3f> calculatedVertices2 = null;


		if (elemType == Part.TYPE_ELBOW) {
			// Couper au niveau du coude

			RvGenericCylinderItem cylBefore = (RvGenericCylinderItem)m_vItems.get(2*elemIndex);
			// These indices assume the alternating layout: cylinder k at 2k, elbow k at 2k+1, the
			// next cylinder at 2k+2.
			RvGenericCylinderItem cylAfter = (RvGenericCylinderItem)m_vItems.get(2*elemIndex + 2);	// Toujours suivi d'un cylindre s'il y a un coude

			// Extrémités des deux cylindres de part et d'autre du coude

			Points.Point3f P1 = cylBefore.getCenter(/* indVertex = */ 1, false);
			// An elbow split drops the elbow's vertex. The first tube ends at the end of the
			// cylinder before the elbow, and the second starts at the start of the cylinder after
			// it.
			Points.Point3f P2 = cylAfter.getCenter(/* indVertex = */ 0, false);

			calculatedVertices1 = new ArrayList<>();
			for (int i=0; i<=elemIndex; i++)
				calculatedVertices1.add(calculatedVertices.get(i));
			calculatedVertices1.add(P1);

			calculatedVertices2 = new ArrayList<>();
			calculatedVertices2.add(P2);
			for (int i=elemIndex+2; i<calculatedVertices.size(); i++)
				calculatedVertices2.add(calculatedVertices.get(i));
		}
		else {
			// Couper au point indiqué (projection du pivot sur l'axe du cylindre)

			RvGenericCylinderItem cylToSplit = (RvGenericCylinderItem)m_vItems.get(2*elemIndex);
			Vectors.Vector3d axis = cylToSplit.getAxis_double(/* bInLocalSystem = */ false);

			Points.Point3d inter = null;
			if (splitPivot != null) {
				Points.Point3d C1 = cylToSplit.getCenter_double(0, /* bInLocalSystem = */ false);

				// The plane through the pivot normal to the axis meets the axis line at the
				// pivot's projection.
				inter = RvUtilGeom.intersectionDroitePlan(splitPivot, axis, C1, axis);

				// Vérifier si l'intersection donne une coordonnée le long de l'axe

				if (inter != null) {
					Vectors.Vector3d V = RvUtilGeom.vecteur(C1, inter);
					double scal = RvUtilGeom.produitScalaire(V, axis);
					double h = cylToSplit.getHeight(/* bInLocalSystem = */ false);
					// A projection before the start or beyond the height falls back to the
					// cylinder's centre.
					if ((scal < 0) || (scal > h))
						inter = null;	// En dehors du cylindre
				}
			}
			if (inter == null)
				inter = cylToSplit.getCenter_double(/* bInLocalSystem = */ false);

			calculatedVertices1 = new ArrayList<>();
			for (int i=0; i<=elemIndex; i++)
				calculatedVertices1.add(calculatedVertices.get(i));
			calculatedVertices1.add(new Points.Point3f(inter));

			calculatedVertices2 = new ArrayList<>();
			calculatedVertices2.add(new Points.Point3f(inter));
			for (int i=elemIndex+1; i<calculatedVertices.size(); i++)
				calculatedVertices2.add(calculatedVertices.get(i));
		}


		if (calculatedVertices1 != null && calculatedVertices2 != null) {
			// Création de deux objets RvGenericTubeItem à partir des sommets créés

			RvDEItemGroup grp = getGroup();
			// Without a group, the new tubes go to the default group of the related data.
			if (grp == null)
				grp = getRelatedDE().getDefaultGroup();
			RvAppState appState = RvAppState.getCurrent();

			// Premier tube

			RvGenericTubeItem tube1 = new RvGenericTubeItem(null, getRelatedProject());
			tube1.name(name() + "-1", /* bFireEvent = */ false);
			tube1.setDateCreation(new Date());
			tube1.setDateLastModified_DUM(tube1.dateCreation());
			tube1.setCreatorName(appState.userName());
			tube1.setComments(comments());
			tube1.setHyperlink(getHyperlink(), /* bNotifyProject = */ false);

			tube1.setGeometry_DUM(calculatedVertices1, getRadiusTube(false));
			tube1.setStatusFlag_DUM(getStatusFlag());
			getRelatedDE().processAddItem(tube1, grp.getGroupStructureNode());

			tube1.doneCreating_DUM();
			tube1.makeShapeObsolete();

			grp.getGroupStructureNode().structure().fireEvent(RvDEItemEvent.Type.ITEM_ADDED, grp.getGroupStructureNode(), /* bFireAssociatedEvents = */ false, tube1);
			RvAppState.getCurrent().processChangeInApplication(RvAppState.OperationType.CREATE_ITEM, tube1);

			// Second tube

			RvGenericTubeItem tube2 = new RvGenericTubeItem(null, getRelatedProject());
			tube2.name(name() + "-2", /* bFireEvent = */ false);
			tube2.setDateCreation(new Date());
			tube2.setDateLastModified_DUM(tube1.dateCreation());
			tube2.setCreatorName(appState.userName());
			tube2.setComments(comments());
			tube2.setHyperlink(getHyperlink(), /* bNotifyProject = */ false);

			tube2.setGeometry_DUM(calculatedVertices2, getRadiusTube(false));
			tube2.setStatusFlag_DUM(getStatusFlag());
			getRelatedDE().processAddItem(tube2, grp.getGroupStructureNode());

			tube2.doneCreating_DUM();
			tube2.makeShapeObsolete();

			grp.getGroupStructureNode().structure().fireEvent(RvDEItemEvent.Type.ITEM_ADDED, grp.getGroupStructureNode(), /* bFireAssociatedEvents = */ false, tube2);
			RvAppState.getCurrent().processChangeInApplication(RvAppState.OperationType.CREATE_ITEM, tube2);

			// Suppression du tube d'origine

			RvAppState.getCurrent().deleteItemForced(this);
		}
	}


	public double areaUV(boolean bInLocalSystem)
	{
		double area =  this.area_raw() ;
		// Areas scale with the square of the transformation scale and volumes with the cube.
		// Example: scale 2 and a raw volume of 8 give a local volume of 1.
		if ( bInLocalSystem ) area = area / ( getTransformationScale() * getTransformationScale() ) ;
		return area ;
	}


	public double volume(boolean bInLocalSystem)
	{
		double vol =  this.volume_raw() ;
		if ( bInLocalSystem ) vol = vol / ( getTransformationScale() * getTransformationScale()  * getTransformationScale() ) ;
		return vol ;
	}


	/**
	 * An enhanced item is an item that has different dimensions than the actual item, which is very useful to compute intersections between trajectories of pipes and the real geometry of the embedding tube.
	 *
	 * @param offset : offset (must be positive) to apply to the radius of the tube, which can be useful to take into account manufacturing uncertainties
	 * @return the corresponding RvDEItem
	 */
	public RvDEItem createEnhanced(double offset)
	{
		List<Points.Point3f> calculatedVerticesAbsolute = m_vertexManagers.getCopyVertices("CALCULATED VERTEX", getTransformationMatrixByRef());
		if (RvUtil.isNullOrEmpty(calculatedVerticesAbsolute))
			return null;

		RvGenericTubeItem embeddingTube = new RvGenericTubeItem(null, getRelatedProject());
		// Example: radius 0.1 and offset 0.02 give 0.12. The new tube is not added to any group.
		embeddingTube.setGeometry_DUM(calculatedVerticesAbsolute, getRadiusTube(false) + offset);
		embeddingTube.setWithElbows_DUM(getWithElbows());
		embeddingTube.doneCreating_DUM();

		// Pas de propagation à ce niveau, c'est juste pour des calculs intermédiaires

		return embeddingTube;
	}


 @Override
 public RvMeanSquareFitParameters computeFitResults(List<RvSpatialIndexingHelper> spatialIndexingHelpers,
		 List<RegionContainer> outsideTheseVolumes,
		 boolean bFilteredWithMask,
		 int mask,
		 Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes,
		 int searchPointsNbAncestorsFromLeaf)
{
	 if (RvUtil.isNullOrEmpty(m_vItems))
		 return null;

	 // Combines the fit results of each cylinder : nb outliers, nb points, histogram, score

	 RvMeanSquareFitParameters fitResults = new RvAlgoCylinderLevenbergMarquardt();

	 double sumMeanSquare = 0;
	 int nbPtsTotal = 0;
	 int nbOutliersTotal = 0;
	 int histoSize = 100;
	 int[] histoTotal = new int[histoSize];
	 int histoNbRecordsTotal = 0; // Nb records in the histogram for non filtered distances

	 for (RvDEItem item: m_vItems) {
		 // Only cylinders are fitted; elbows add nothing.
		 if (item instanceof RvGenericCylinderItem) {
			 RvMeanSquareFitParameters fitResultsThisCyl = ((RvGenericCylinderItem)item).computeFitResults(spatialIndexingHelpers, outsideTheseVolumes,
					 bFilteredWithMask,
					 mask,
					 temporarilyLoadedOctreeNodes,
					 searchPointsNbAncestorsFromLeaf);
			 if (fitResultsThisCyl != null) {
				 nbOutliersTotal += fitResultsThisCyl.getNbOutliers();
				 nbPtsTotal += fitResultsThisCyl.getNbPoints();
				 // Scores are combined as a point-weighted mean. Example: 100 points at 0.002 and
				 // 300 at 0.004 give (0.2 + 1.2) / 400 = 0.0035.
				 sumMeanSquare += fitResultsThisCyl.getNbPoints() * fitResultsThisCyl.getScore();

				 RvHistogram distanceHisto = fitResultsThisCyl.getDistanceHistogram();
				 if (distanceHisto != null && distanceHisto.getHistogram() != null) {
					 int[] histo = distanceHisto.getHistogram();
					 // Histograms are summed bin by bin over 100 bins; bins beyond 100 in a
					 // cylinder's histogram are dropped.
					 for (int i=0; i<histoSize; i++) {
						 if (i < histo.length) {
							 histoTotal[i] += histo[i];
							 histoNbRecordsTotal += histo[i];
						 }

					 }
				 }

			 }
		 }

	 }

	 RvHistogram distanceHistoTotal = new RvHistogram(histoTotal, /* zeroAbscisse = */ 1.e-3, /* distanceNotFound = */ 0.0);

	 fitResults.setNbOutliers(nbOutliersTotal);
	 fitResults.setNbPoints(nbPtsTotal);
	 // With no points at all, the score keeps its initial value.
	 if (nbPtsTotal > 0)
	 fitResults.setScore(sumMeanSquare / nbPtsTotal);
	 fitResults.setDistanceHistogram(distanceHistoTotal);
	 return fitResults;
}


 @Override
 public void write3D(RvWriterOBJ writer)
 {
	 if (RvUtil.isNullOrEmpty(m_vItems))
		 return;
	 for (RvDEItem item: m_vItems)
		 item.write3D(writer);
 }

 // ************************************************************
 // Fonctionnalités diverses
 // ************************************************************


 /**
  * Suppression des coudes, fabrique une succession de lignes droites, le rayon restera positionné à la même valeur
  */
 public void snakify(boolean bFireEvent)
 {
	 if (!getWithElbows())
		 return;


	 // The curve must be read while elbows are still on, because turning them off changes what
	 // calculateCurve returns. The elbow arc points then become ordinary vertices.
	 List<Points.Point3f> vertices = getCurve(/* bInLocalSystem = */ false);	// Points correspondants à la "ligne médiane curviligne" de toutes les parties du tube

	 setWithElbows_DUM(false);
	 setGeometry_DUM(vertices);
	 doneCreating_DUM();

	 if (bFireEvent) {
		 this.fireEventSpecificDataModified(/* bSetProjectModified = */ false);
		 this.fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, /* bSetProjectModified = */ false);
	 }
 }

 public void simplify(double distanceToleranceRatioWrtRadius, boolean bFireEvent)
 {
	 List<Points.Point3f> line = getCopyCalculatedVertices(false);
	 // Lines of two points or fewer are left unchanged.
	 if (RvUtil.isNullOrEmpty(line) || line.size() <= 2)
		 return;

	 // The tolerance scales with the non-local radius. Example: ratio 0.5 and radius 0.1 give
	 // 0.05.
	 double distanceTolerance = distanceToleranceRatioWrtRadius * getRadiusTube(/* bInLocalSystem = */ false);
	 RvAlgoPolygon.simplifyLine3f(line, (float)distanceTolerance);
	 setGeometry_DUM(line);
	 doneCreating_DUM() ;

	 if (bFireEvent) {
		 this.acknowledgeStructureModificationDone();
		 this.fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, /* bSetProjectModified = */ false);
	 }
 }



 	// *****************************************************************************
 	// Simulation artificielle d'un scan
 	// *****************************************************************************

	@Override
	public List<IRvSpatialIndexingRecord> simulateToPointCloud(double voxelSize, double coordPrecision, Random randGen)
	{
		if (!this.isValid())
			return null;
		// A fixed light along -Y is used for shading.
		Vectors.Vector3d lightDirection = new Vectors.Vector3d(0, -1, 0);	// Try to bring some kind of 3D aspect

		List<Points.Point3f> curve = this.getCurve(/* bInLocalSystem = */ false);
		List<RvCartesianSystem> cartesians = RvCartesianSystem.getCartesians(curve);
		if (cartesians == null || cartesians.size() <= 1)
			return null;
		// absCurvs holds the cumulative length at each curve point and ends with the total L.
		double L = 0;	// Length of the curve, taking the elbows into account
		List<Double> lengths = new ArrayList<>();
		List<Double> absCurvs = new ArrayList<>();

		for (int i=0; i<cartesians.size() - 1; i++) {
			RvCartesianSystem cart1 = cartesians.get(i);
			RvCartesianSystem cart2 = cartesians.get(i+1);
			double d = RvUtilGeom.distance(cart1.getOrigin(), cart2.getOrigin());
			lengths.add(d);
			absCurvs.add(L);
			L += d;
		}
		absCurvs.add(L);


		// Simuler points sur tout le long du tube

		List<IRvSpatialIndexingRecord> pointsAsList = new ArrayList<>();
		double r = getRadiusTube(/* bInLocalSystem = */ false);
		// Points around = 2πr / voxelSize, and total = that × L / voxelSize. Example: r = 0.1 and
		// voxel 0.01 give 62 around; with L = 2 that is 12,400 points.
		int nbPointsCircum = (int)(2. * Math.PI * r / voxelSize);
		int nbPointsTotal = (int)(nbPointsCircum * L / voxelSize);
		for (int i=0; i<nbPointsTotal; i++) {
			double s = randGen.nextDouble() * L;	// Position random le long la curve

			// Tronçon contenant l'abscisse curviligne

			int indCart = absCurvs.size()-1;
			// Finds the segment whose range [start, next start) holds s; the default last index is
			// kept only when no range matches.
			for (int j=0; j<absCurvs.size() - 1; j++) {
				if ( s < absCurvs.get(j+1) &&
					 s >= absCurvs.get(j)) {
					indCart = j;
					break;
				}
			}

			RvCartesianSystem cart = cartesians.get(indCart);

			// Abscisse curviligne "dans le tronçon" --> position sur l'axe du cylindre

			double s1 = absCurvs.get(indCart);
			double zloc = s - s1;

			// Point circonférentiel

			double angle = randGen.nextDouble() * 2. * Math.PI;

			// Incertitude continue sur le rayon, pour éviter des cercles concentriques
			double uncertaintyR = ( randGen.nextDouble() - 0.5 ) * coordPrecision;
			// Radius jitter spans ±coordPrecision/2.
			double radius = r + uncertaintyR;

			double cos = Math.cos(angle);
			double sin = Math.sin(angle);
			double xloc = radius * cos;
			double yloc = radius * sin;

			double x = cart.getGlobalX(xloc, yloc, zloc);
			double y = cart.getGlobalY(xloc, yloc, zloc);
			double z = cart.getGlobalZ(xloc, yloc, zloc);

			// Un point

			Vectors.Vector3d surfN = cart.localToGlobal_Vector(cos, sin, 0.);

			Color shadedColor = RvColorHelper.getShadedColor(this.getBasisColor(), surfN, lightDirection, /* uncertaintyColor = */ null);
			pointsAsList.add(new IRvSpatialIndexingRecord.ColoredCoord3D(new Points.Point3d(x, y, z), shadedColor.getRGB()));
		}

		return pointsAsList;
	}


	@Override
	public boolean canBeExtruded() {
		return false;	// Cela n'aurait pas de sens d'extruder un tube
	}


	@Override
	public IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(Points.Point3d eye, Vectors.Vector3d dir)
	{
		if (!isValid())
			return null;

		if (RvUtil.isNullOrEmpty(m_vItems))
			return null;

		// The ray is moved into the local system, and each part is queried with the best distance
		// so far as a cutoff. The winner is moved back with the item matrix.
		Matrices.Mat4f mtxInv = getTransformationMatrixInverseByRef();
		final Points.Point3d eyeLocal = RvMatrixTransformation.getTransformed(eye, mtxInv);
		final Vectors.Vector3d dirLocal = RvMatrixTransformation.getTransformed(dir, mtxInv);

		double closestD = Double.POSITIVE_INFINITY;
		IRvMutableSpatialIndexingRecord closestRec = null;
		for (RvDEItem item: m_vItems) {
			RvBoundingBox itemBB = item.getBoundingBox();
			if (!RvBoundingBox.isValid(itemBB))
				continue;

			// Point trouvé sur un sous-objet

			IRvMutableSpatialIndexingRecord recLocal = item.getRayCastedSurfaceElement_raw(eyeLocal, dirLocal, closestD);
			if (recLocal == null)
				continue;
			double d = RvUtilGeom.distance(eyeLocal, recLocal.getCoordsD());
			if(d < closestD) {
				closestD = d;
				closestRec = recLocal;
			}
		}
		if (closestRec == null)
			return null;
		
		closestRec.applyTransform(getTransformationMatrixByRef());
		// The hit takes the basis colour, or 0 when there is none.
		closestRec.setColor((getBasisColor() != null) ? getBasisColor().getRGB() : 0);

		return closestRec;
	}

		/**
		 * Tube properties appended after the base ones by getAllPropertiesStream; DIAMETER and
		 * RADIUS share TypeField.PIPE_DIAM.
		 */
		public enum TubeProperty implements IProperty {
		@Scriptable(aliases = { "DIAMETER" }, providerClass = RvGenericTubeItem.class) DIAMETER(TypeField.PIPE_DIAM),
		@Scriptable(aliases = { "RADIUS" }, providerClass = RvGenericTubeItem.class) RADIUS(TypeField.PIPE_DIAM),
		@Scriptable(aliases = { "LENGTH" }, providerClass = RvGenericTubeItem.class) LENGTH(TypeField.LENGTH),
		@Scriptable(aliases = { "VOLUME" }, providerClass = RvGenericTubeItem.class) VOLUME(TypeField.VOLUME),
		LIST_ELBOWS(TypeField.GENERIC_LIST);

		private TypeField m_typeField;

		private TubeProperty(TypeField typeField) {
			m_typeField = typeField;
		}

		@Override
		public TypeField getTypeField() {
			return m_typeField;
		}
	}

		/**
		 * Kind of part found by getPickInfoApprox_raw; split accepts only TYPE_CYLINDER and
		 * TYPE_ELBOW.
		 */
		public enum Part {
		UNKNOWN,
		TYPE_CYLINDER,
		TYPE_ELBOW,
	}

}
