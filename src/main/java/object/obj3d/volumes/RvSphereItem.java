/*
 * Models a sphere as a center plus a local radius `m_radius`, scaled into the data system by the
 * item's transformation matrix, and derives its area, volume, bounding boxes, hit tests, mesh and
 * export text from those two values. The sphere is created with two clicks: addVertex places the
 * center, then turns the second click into a radius through adjustRadius. After creation the
 * center and the eight corners of the local bounding cube serve as handles. Vertex index 0 is the
 * center, index 1 has no position, and indices 2 to 9 are corners 0 to 7. In "autofit" create
 * mode, a box is fitted to nearby cloud points and kept in metadata. When the modification is
 * acknowledged, that box replaces the sphere.
 */
package object.obj3d.volumes;

import algo.detection.RvAlgoSphere;
import algo.detection.RvMeanSquareFitParameters;

import app.appstate.RvAppState;
import app.appstate.RvAppState.OperationType;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemHelper;
import app.project.RvProject;
import app.site.RvSiteStructure;

import demolition.ClippingContainer;
import demolition.RvClippingManager;

import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;
import io.util.RvUtilFormat;

import java.awt.Graphics2D;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Stream;

import octree.RvOctreeContext;
import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransformGroup;

import pov.RvLocator;

import properties.IProperty;
import properties.IProperty.EditableState;
import properties.TypeField;

import settings.RvAlgoSettings;

import tag.object.RvSegmentationItem;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

import util.RvSystemDef;
import util.RvTranslation;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvGeometryManager;
import util.graphics.RvUtilJava2D;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.model.primitives.RvPrimSphere;
import util.orga.RvConfigurationManager;
import util.units.DimensionUniverse;
import util.units.RvMeasurement;
import util.units.UnitOfSurface;
import util.units.UnitOfVolume;

import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DHelper;
import view.gen.RvCanvas3DSupportFields;
import view.gen.RvPanelActionHelper.RvPanelMouseEvent;

import lorranix.RegionContainer;

/**
 * Primitive spherique.
 */
public class RvSphereItem extends RvCircleItem {
	/**
	 * Numeric class identifier, returned by classId() for this subclass.
	 */
	public final static int classId = 3408;

	public int classId() {
		return classId;
	}

	/**
	 * Sphere-only derived measures. getAllPropertiesStream appends them after the inherited circle
	 * properties, and they are computed on demand from the radius.
	 */
	public enum SphereProperty implements IProperty {
		@Scriptable(aliases = "AREA", providerClass = RvSphereItem.class) AREA(TypeField.SURFACE),
		@Scriptable(aliases = "VOLUME", providerClass = RvSphereItem.class) VOLUME(TypeField.VOLUME);

		/**
		 * CSV or field type reported for the property, fixed per enum constant.
		 */
		private TypeField m_typeField;

		SphereProperty(TypeField typeField) {
			m_typeField = typeField;
		}

		public TypeField getTypeField() {
			return m_typeField;
		}
	}

	/*******************************************************************************************************************
	 * * P R O P E R T I E S * *******************************************************************************************************************
	 */
	@Deprecated
	public static final String PROP_CENTER = "center";

	@Deprecated
	public static final String PROP_RADIUS = "radius";

	@Deprecated
	public static final String PROP_DIAMETER = "diameter";

	@Deprecated
	public static final String PROP_AREASURF = "area";

	@Deprecated
	public static final String PROP_AREAUV = "areauv";

	@Deprecated
	public static final String PROP_VOLUME = "volume";

	/**
	 * Pivots can be edited on spheres.
	 */
	@Override
	public boolean canEditPivots() {
		return true;
	}

	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		// Inherited properties come first, then AREA and VOLUME, so the sphere columns follow the
		// circle columns.
		return Stream.concat(super.getAllPropertiesStream(), Stream.of(SphereProperty.values()));
	}

	@Override
	public Map<IProperty, String> getHeadersCSV() {
		// The inherited circle area keeps its column under a UV-surface label, while the sphere's
		// own surface area gets the plain surface label.
		Map<IProperty, String> vHeaders = super.getHeadersCSV();
		vHeaders.put(CircleProperty.AREA, RvTranslation.getString("PM_RvDEItem.ttc.labelsurfaceuv")); //$NON-NLS-1$
		vHeaders.put(SphereProperty.AREA, RvTranslation.getString("PM_RvDEItem.ttc.labelsurface")); //$NON-NLS-1$
		vHeaders.put(SphereProperty.VOLUME, RvTranslation.getString("Items.ttc.Volume")); //$NON-NLS-1$
		return vHeaders;
	}

	@Override
	public Map<IProperty, String> getValuesAsMapStrings() {
		Map<IProperty, String> mValues = super.getValuesAsMapStrings();
		// Fills the sphere area column, with the inherited circle area as reference, then adds the
		// volume so every header declared in getHeadersCSV has a value.
		insertValuesAsMapStrings(mValues, CircleProperty.AREA, SphereProperty.AREA);
		addPropertyToLineCSV(SphereProperty.VOLUME, mValues);
		return mValues;
	}

	/*******************************************************************************************************************
	 * * M E M B E R S * *******************************************************************************************************************
	 */
	private static final int nbClicksNeededForCreation = 2;
	// Eventuelle sph√®re servant de mod√®le √† la cr√©ation de toutes les
	// sph√®res
	private static final String sphereTemplate = "SPHERE_32"; //$NON-NLS-1$
	/**
	 * The value of m_createMode that switches on the fitted-box behaviour in moveVertex, creation
	 * finish, drawing and acknowledgement.
	 */
	private static final String createModeAutofit = "autofit";

	/**
	 * Only set from the "createmode" parameter in setParameters_DUM. It stays null otherwise, so
	 * every autofit test is false by default.
	 */
	private String m_createMode;
	/**
	 * Number of creation clicks already applied by addVertex (0, 1 or 2). moveVertex rejects
	 * indices at or above it, so an item read from a description, where it stays 0, ignores
	 * moveVertex.
	 */
	private int m_nbVertices = 0;

	/*******************************************************************************************************************
	 * * C O N S T R U C T E U R S * *******************************************************************************************************************
	 */
	public RvSphereItem() {
	}

	/**
	 * appState may be null, as the helper spheres built in computeFitResults and createEnhanced
	 * show.
	 */
	public RvSphereItem(final RvAppState appState, final RvProject project) {
		super(appState, project);
	}

	/*******************************************************************************************************************
	 * * M E T H O D E S * *******************************************************************************************************************
	 */

	@Override
	public int nbVertices() {
		// Reports placed creation clicks, not the ten handle indices used by getCopyVertex.
		return m_nbVertices;
	}

	@Override
	public boolean allowsVertexInsertionOrDeletion() {
		// The handle layout is fixed, so vertices cannot be inserted or deleted.
		return false;
	}

	@Override
	public boolean isValid() {
		// A sphere counts only once its center is set and its local radius is non-zero. setRadius
		// and calculateInnerFields both keep the radius above zero once they run.
		if (m_isCenterValid && m_radius != 0)
			return true;
		else
			return false;
	}

	@Override
	public void calculateInnerFields() {
		// La premiere √©tape consiste √† red√©finir la matrice de transformation afin de fixer la direction
		setTransformationMatrix_DUM(getTransformationMatrix());
		// Calculer la bounding box dans le syst√®me local
		m_innerBB = new RvBoundingBox();
		// Calculer de la bounding box dans le syst√®me de donn√©es
		m_BB = new RvBoundingBox();
		// A zero radius would leave isValid false forever. Forcing it to geometryEpsilon lets the
		// empty-radius sphere still get bounding boxes and be drawn.
		if (m_radius == 0)
			// On ne calcule pas la bounding box mais on applique un rayon minimal pour qu'elle soit dessin√©e.
			m_radius = (float) RvAlgoSettings.geometryEpsilon;
		// Provisional handle size, set before the validity check so an invalid sphere still has
		// one.
		m_manipulatorSize = 1.1f * getTransformationScale() * m_radius;

		// An invalid sphere keeps both bounding boxes empty and skips the octree link update.
		if (!isValid())
			return;
		// Somme des bounding boxes:
		m_innerBB.add(-m_radius, -m_radius, -m_radius);
		// Local box is the cube [-r, r] on each axis around the local origin, for example [-0.5,
		// 0.5] for r = 0.5.
		m_innerBB.add(+m_radius, +m_radius, +m_radius);

		Point3f center = getCenter();
		final double cx = center.x;
		final double cy = center.y;
		final double cz = center.z;

		// Data-system radius, used because the global box is built around the data-system center.
		final float rGlobal = getRadius(false);
		// On ajoute cette bounding box globale:
		m_BB.add(cx - rGlobal, cy - rGlobal, cz - rGlobal);
		m_BB.add(cx + rGlobal, cy + rGlobal, cz + rGlobal);

		// For the cube, all lengths equal 2r, so the size becomes 1.1 × scale × 2r. For r = 0.5
		// and scale 1 it goes from 0.55 to 1.1.
		if (m_BB.isValid()) {
			// On d√©finit la taille de la poign√©e par d√©faut:
			m_manipulatorSize = 1.1f * getTransformationScale() *
					(float) Math.min(m_innerBB.lengthX(), Math.max(m_innerBB.lengthY(), m_innerBB.lengthZ()));
		}

		// Runs last, after both boxes hold their final extents.
		updateModelOctreeLink();
	}

	/**
	 * If this method returned false, then some parameters must have been missed.
	 * 
	 * @param params
	 */
	@Override
	@Deprecated
	public boolean setParameters_DUM(final String params) {
		// Scan every line of the parameters
		if (params == null || "".equals(params))
			return true;
		// Parameters arrive as tag/value entries. A null manager skips the loop and returns true.
		final RvConfigurationManager paramMgr = RvDEItemHelper.parseItemParameters(params);
		// Becomes false when any tag is unknown, but the remaining tags are still applied.
		boolean bEverythingCouldBeAnalyzed = true;
		if (paramMgr != null) {
			final Set<Entry<Object, Object>> set = paramMgr.getiterableSet();
			for (final Entry<Object, Object> entry : set) {
				final String tag = (String) entry.getKey();
				final String valStr = (String) entry.getValue();
				// Tags are matched case-insensitively against the lower-case constants.
				switch (tag.toLowerCase()) {
					case RvSphereItem.PROP_CENTER:
						// La position doit √™tre en convention AVS:
						final String[] strSplit = valStr.split(" "); // 3 parties
						// Converts from the AVS convention: x is negated, and the second and third
						// values are swapped. "1 2 3" gives (-1, 3, 2).
						final float x = -Float.parseFloat(strSplit[0].trim());
						final float y = Float.parseFloat(strSplit[2].trim());
						final float z = Float.parseFloat(strSplit[1].trim());
						// Par d√©faut, ce centre est en coordonn√©es vue.
						setCenterTransformation_DUM(x, y, z);
						break;
					case RvSphereItem.PROP_RADIUS:
						// Stored directly as the local radius, with no clamping and no property
						// events.
						m_radius = Float.parseFloat(valStr);
						break;
					case "createmode":
						// Free text. Only the exact string "autofit" changes behaviour later.
						m_createMode = valStr;
						break;
					default:
						// An unknown tag does not stop parsing. It only marks the result as
						// incomplete.
						bEverythingCouldBeAnalyzed = false;
						break;
				}
			}

			// The shape is made obsolete before the fields are recomputed, so the next draw
			// rebuilds the geometry from the new center and radius.
			makeShapeObsolete();
			calculateInnerFields();
			return bEverythingCouldBeAnalyzed;
		}
		// Reached only when parsing produced no manager, and then returns true.
		return bEverythingCouldBeAnalyzed;
	}

	/******************************************************************************************************************/
	/** Comportements temporaires pour c√¥toyer le nouveau comportement par les propri√©t√©s */
	/******************************************************************************************************************/

	@Override
	public EditableState isPropertyEditable(IProperty prop, Object context) {
		// as() returns null for properties that are not SphereProperty, and those go to the circle
		// implementation.
		SphereProperty propSphere = prop.as(SphereProperty.class);
		if (propSphere == null)
			return super.isPropertyEditable(prop, context);
		switch (propSphere) {
			case AREA:
			case VOLUME:
				// Both measures are derived from the radius, so the property editor shows them as
				// read-only.
				return EditableState.READ_ONLY;
			default:
				Rvlog.logger
						.error("Unhandled " + getClass().getSimpleName() + ".isPropertyEditable(" + prop + ")"); //$NON-NLS-1$
				return EditableState.READ_ONLY;
		}
	}

	@Override
	public Object getValue(IProperty prop) {
		SphereProperty propSphere = prop.as(SphereProperty.class);
		if (propSphere == null)
			return super.getValue(prop);
		// False selects data-system values, so the reported area and volume include the
		// transformation scale.
		boolean bInLocalSystem = false;
		switch (propSphere) {
			case AREA:
				return new RvMeasurement<UnitOfSurface>(UnitOfSurface.PIVOT, getSurfaceArea(bInLocalSystem));
			case VOLUME:
				return new RvMeasurement<UnitOfVolume>(UnitOfVolume.PIVOT, volume(bInLocalSystem));
			default:
				Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValue(" + prop + ")");
				return null;
		}
	}

	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEvents) {
		SphereProperty propSphere = prop.as(SphereProperty.class);
		if (propSphere == null)
			return super.setValueDirect(prop, newValue, bFireEvents);
		// Old value captured before any change, so compileAndInformWorld can report the
		// transition.
		Object oldValue = getValue(prop);
		switch (propSphere) {
			case AREA:
				return false;
			case VOLUME: {
				if (newValue instanceof RvMeasurement<?>) {
					RvMeasurement<?> measurement = (RvMeasurement<?>) newValue;
					// Only a volume measurement is accepted. Other dimensions leave the sphere
					// unchanged and return false.
					if (!measurement.is(DimensionUniverse.VOLUME)) {
						return false;
					}
					@SuppressWarnings("unchecked")
					double newDValue = ((RvMeasurement<UnitOfVolume>) measurement)
							.convertTo(UnitOfVolume.METRE3).doubleValue();
					// Inverts V = 4/3·π·r³. For V = 4.18879 m³, r³ = 1 and r = 1.
					double radius3 = newDValue / (4d / 3d * Math.PI);
					setRadius(Math.pow(radius3, 1 / 3d), bFireEvents);
					// Event flags follow bFireEvents, so a silent set stays silent apart from the
					// inner setRadius call.
					compileAndInformWorld(prop, oldValue, true, bFireEvents, bFireEvents);
					return true;
				} else {
					return false;
				}
			}
			default:
				Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".setValue(" + prop + ")");
				return false;
		}
	}

	@Override
	public void setRadius(double val, boolean bFireEvents) {
		// A negative radius is mirrored rather than rejected, so -2 becomes 2.
		if (val < 0) {
			val = -val;
		}
		// Floors the radius at half of geometryEpsilon so the sphere never degenerates to zero and
		// isValid keeps holding.
		if (val < RvAlgoSettings.geometryEpsilon / 2.) {
			val = RvAlgoSettings.geometryEpsilon / 2.;
		}
		// Area and volume are captured before the parent changes the radius, so listeners of the
		// derived properties receive true old values.
		RvMeasurement<UnitOfSurface> oldSurface = new RvMeasurement<UnitOfSurface>(UnitOfSurface.METRE2, getSurfaceArea(false));
		RvMeasurement<UnitOfVolume> oldVolume = new RvMeasurement<UnitOfVolume>(UnitOfVolume.METRE3, volume(false));
		super.setRadius(val, bFireEvents);
		// The parent only notifies about its own properties, so the two derived measures are
		// dispatched here.
		dispatchPropertyChange(SphereProperty.AREA, oldSurface);
		dispatchPropertyChange(SphereProperty.VOLUME, oldVolume);
	}

	public double getSurfaceArea(final boolean bInLocalSystem) {
		// An invalid sphere reports 0 here, while areaSurface_raw reports -1.
		if (!isValid())
			return 0.;
		double area = areaSurface_raw();
		if (bInLocalSystem) {
			// The raw area is in the data system. Dividing by scale² gives the local value: data
			// radius 2 at scale 2 gives 16π raw and 4π local.
			area /= getTransformationScale() * getTransformationScale();
		}
		return area;
	}

	public double areaSurface_raw() {
		if (!isValid())
			return -1;
		final double r = getRadius(false);
		return (4 * Math.PI * r * r);
	}

	public double volume(final boolean bInLocalSystem) {
		if (!isValid())
			return 0.;
		// Data-system volume. The local value divides by scale³: data radius 2 at scale 2 gives
		// 32π/3 raw and 4π/3 local.
		double vol = volume_raw();
		if (bInLocalSystem) {
			vol /= getTransformationScale() * getTransformationScale() * getTransformationScale();
		}
		return vol;
	}

	@Override
	public double volume_raw() {
		if (!isValid())
			return -1;
		final double r = getRadius(false);
		// 4/3·π·r³ with the data-system radius. r = 1 gives about 4.18879.
		return (4 * Math.PI * r * r * r / 3);
	}

	public boolean setCenter(final Point3d pCenter) {
		// A null center leaves the sphere unchanged and returns false.
		if (pCenter == null)
			return false;
		// Previous center kept for the CENTER property-change event. setCenter_DUM alone would not
		// notify.
		Point3f ptCenterOld = getCenter();
		setCenter_DUM(pCenter);
		dispatchPropertyChange(RvDEItem.ItemProperty.CENTER, ptCenterOld);
		return true;
	}

	@Override
	public void addVertex(final RvEditContextManager editContextManager,
			final RvCanvas3D canvas,
			final Point3d pt,
			final Vector3d clickedDirection,
			final RvLocator locator,
			final boolean bRecalculateShape) {
		// Le SChema lit directement les structures des donnees.
		final Point3d PinDataSys = IRvProject.common2Data(pt, getRelatedProject());

		Rvlog.logger.debug("addVertex");
		// A third or later click changes nothing, because only counts 0 and 1 are handled.
		if (m_nbVertices == 0) {
			// On pose le centre de la sph√®re.
			setCenter(PinDataSys);
			m_nbVertices++;
		} else if (m_nbVertices == 1) {
			// The radius comes from the screen projection of the click, truncated to whole pixels,
			// not from the 3D point itself.
			final Point2d topLeftCorner2D = canvas.get3DTo2DPoint(pt);
			// Calcul: distance projet√©e entre le centre et le clic.
			adjustRadius(canvas, (int) topLeftCorner2D.x, (int) topLeftCorner2D.y);
			m_nbVertices++;
			// Only the radius click marks the shape obsolete. The center click relies on the later
			// calculateInnerFields call.
			makeShapeObsolete();
		}
	}

	@Override
	public void moveVertex(final RvEditContextManager editContextManager,
			final RvCanvas3D canvas,
			final Point3d toThisPosition,
			final int i,
			final RvLocator locator,
			final boolean bRecalculateShape) {

		// -1 means no vertex is selected.
		if (i == -1) {
			// error
			return;
		}
		// Only vertices already placed can move, so during creation index 1 is refused until the
		// radius click has happened.
		if (i >= nbVertices())
			return;
		// Converted once, but only used when the center (index 0) moves.
		final Point3d PinDataSys = IRvProject.common2Data(toThisPosition, getRelatedProject());
		boolean bSomethingWasDone = false;
		// Le SChema lit directement les structures des donnees.
		if (i == 0) {
			// On pose le centre de la sph√®re.
			setCenter(PinDataSys);
			bSomethingWasDone = true;
		} else {
			// Index 1 is re-derived from the screen position just like the radius click. Indices 2
			// and above do nothing here.
			if (i == 1) {
				final Point2d topLeftCorner2D = canvas.get3DTo2DPoint(toThisPosition);
				// Calcul: distance projet√©e entre le centre et le clic.
				adjustRadius(canvas, (int) topLeftCorner2D.x, (int) topLeftCorner2D.y);
				bSomethingWasDone = true;
			}
		}
		if (bSomethingWasDone) {
			makeShapeObsolete();
			// While dragging in autofit mode, the fitted box is refreshed on each move so it
			// follows the current sphere.
			if (RvSphereItem.createModeAutofit.equals(m_createMode) && isValid()) {
				// Dynamic update of the fitted box:
				POC_updatePointCloudFittedBox();
			}
		}

	}

	private void POC_updatePointCloudFittedBox() {
		// Voxel size, used both to gather nearby cloud points and to pad their box on each axis.
		final double voxelSize = 0.05;
		RvProject project = getRelatedProject();
		RvPointCloudOctree octree = project.getMainCampaignOctree();
		// Without a main campaign octree and default context there are no points to fit, so
		// nothing is created.
		RvOctreeContext context = octree != null ? octree.defaultContext() : null;

		if (context == null)
			return;
		if (!isValid())
			return;
		// Box of cloud points found around the sphere center.
		RvBoundingBox pointsBB = RvSegmentationItem.getPointCloudFormBoundingBox(voxelSize, this, new Point3d(getCenter()));

		// We put the result into metadata:
		addMetadata("pointsBB", pointsBB, false);

		if (!RvBoundingBox.isValid(pointsBB))
			return;
		// Padding by one voxel size per axis keeps points on the border inside the box.
		pointsBB.enhance(voxelSize, voxelSize, voxelSize);

		// The coordinate system is cached in metadata, so repeated drags move one system instead
		// of creating new ones.
		RvCartesianSystem cartesian = null;
		if (getMetadata("cartesianBB") instanceof RvCartesianSystem) {
			cartesian = (RvCartesianSystem) getMetadata("cartesianBB");
		} else {
			cartesian = new RvCartesianSystem();
			// We put the result into metadata:
			addMetadata("cartesianBB", cartesian, false);
		}
		// Box origin at the center of the padded point box, so the half-lengths below are
		// symmetric.
		cartesian.setOrigin(pointsBB.center());

		// Vertical: toujours Y
		cartesian.setVerticalAxis(RvUtilGeom.axisY(), false);

		// Maps the point box axes onto the box frame: Y is the vertical N axis, X is U and Z is V.
		// A 2 × 1 × 4 box gives U = 1, N = 0.5 and V = 2.
		double halfLenghtN = 0.5 * pointsBB.lengthY();
		double halfLengthU = 0.5 * pointsBB.lengthX();
		double halfLengthV = 0.5 * pointsBB.lengthZ();

		// The box is created only on the first call and cached in metadata. Later calls only
		// resize it through set_DUM.
		RvGenericBoxItem fittedBox = null;
		if (getMetadata("fittedBox") instanceof RvGenericBoxItem) {
			fittedBox = (RvGenericBoxItem) getMetadata("fittedBox");
		} else {
			fittedBox = RvGenericBoxItem.createBox(
					cartesian,
					getRelatedProject(),
					halfLengthU,
					halfLengthV,
					halfLenghtN,
					"", // name
					overridenTransparency(),
					false, // bSimulated
					false, // bAdujstedByDefault
					isDrawnOn3DView(), isDrawnOnPovView(), isDrawnOnTopView());
			fittedBox.doneCreating_DUM();
			// We put the result into metadata:
			addMetadata("fittedBox", fittedBox, false);
		}
		// Extents run from minus to plus the half-lengths around the cached system's origin.
		fittedBox.set_DUM(cartesian, -halfLengthU, -halfLengthV, -halfLenghtN, halfLengthU, halfLengthV, halfLenghtN);
		// Marks the box for redraw, since its size or origin may have changed.
		fittedBox.makeShapeObsolete();
	}


	/**
	 * Nothing to do once the creation is completed.
	 */
	@Override
	public void finishFullCreation(final Object concernedData, final RvSiteStructure siteStructure) {
	}

	/**
	 * Donne une copie de la position du sommet demand√©.
	 */
	@Override
	public Point3f getCopyVertex(final int i, final boolean bInLocalSystem) {
		// An invalid sphere has no handles, so every index returns null.
		if (!isValid())
			return null;
		// In local coordinates the center is always the origin.
		if (i == 0) {
			return bInLocalSystem ? new Point3f() : getCenter();
		}
		// Index 1 stands for the radius click, which has no stored position.
		if (i == 1) {
			return null; // Ne doit pas arriver
		}
		// Handle indices 2 to 9 map to corners 0 to 7. Higher values fall through getCopyBoxCorner
		// with the point left at the local origin.
		final int cornerInd = i - 2;
		return getCopyBoxCorner(cornerInd, bInLocalSystem);
	}

	/**
	 * Le bInLocalSystem est une id√©e directice: le faible nombre de vertex de cet objet ne n√©cessitent pas de les calculer en syst√®me local puis de les transformer vers le
	 * syst√®me de schema. Les sommets qui nous int√©ressent ici sont les coins de la bounding box (locale).
	 * @param cornerInd Index du coin (0, 1, 2, 3 pour le rectangle bas, et 4, 5, 6, 7 pour le rectangle haut).
	 */
	private Point3f getCopyBoxCorner(final int cornerInd, final boolean bInLocalSystem) {
		// Used read-only here. A null matrix makes the corners come back in local coordinates.
		final Mat4f myMtx = getTransformationMatrixByRef();
		final float r = m_radius;
		Point3f Plocal = new Point3f();
		// Corners 0 to 3 lie on z = -r and 4 to 7 on z = +r, each face going (-,-), (+,-), (+,+),
		// (-,+) in x and y. drawOverlay and getHoveredVertexIndex rely on this order.
		if (cornerInd == 0) {
			Plocal.set(-r, -r, -r);
		} else if (cornerInd == 1) {
			Plocal.set(r, -r, -r);
		} else if (cornerInd == 2) {
			Plocal.set(r, r, -r);
		} else if (cornerInd == 3) {
			Plocal.set(-r, r, -r);
		} else if (cornerInd == 4) {
			Plocal.set(-r, -r, r);
		} else if (cornerInd == 5) {
			Plocal.set(r, -r, r);
		} else if (cornerInd == 6) {
			Plocal.set(r, r, r);
		} else if (cornerInd == 7) {
			Plocal.set(-r, r, r);
		}

		// Transforms the local corner into the data system in place.
		if (!bInLocalSystem && myMtx != null) {
			myMtx.transform(Plocal);
		}

		return Plocal;
	}

	/**
	 * Les quatre coins d'une face (basse ou haute) de la bounding box locale.
	 * @param bottomOrTop 0 pour la face basse, sinon la face haute.
	 */
	private List<Point3f> getCopyBoxSurface(int bottomOrTop, final boolean bInLocalSystem) {
		final Mat4f myMtx = getTransformationMatrixByRef();
		final float r = m_radius;
		// 0 selects z = -r and any other value selects z = +r. The points follow the same order as
		// corners 0 to 3 or 4 to 7 in getCopyBoxCorner.
		final float sign = (bottomOrTop == 0) ? -1 : 1;

		Point3f Plocal = new Point3f();
		List<Point3f> poly = new ArrayList<Point3f>();
		// A fresh Point3f for each corner, so the four list entries stay distinct after in-place
		// transformation.
		Plocal = new Point3f(-r, -r, sign * r);
		if (!bInLocalSystem && myMtx != null) {
			myMtx.transform(Plocal);
		}
		poly.add(Plocal);
		Plocal = new Point3f(r, -r, sign * r);
		if (!bInLocalSystem && myMtx != null) {
			myMtx.transform(Plocal);
		}
		poly.add(Plocal);
		Plocal = new Point3f(r, r, sign * r);
		if (!bInLocalSystem && myMtx != null) {
			myMtx.transform(Plocal);
		}
		poly.add(Plocal);
		Plocal = new Point3f(-r, r, sign * r);
		if (!bInLocalSystem && myMtx != null) {
			myMtx.transform(Plocal);
		}
		poly.add(Plocal);
		return poly;
	}

	/**
	 * The local radius scales the unit sphere geometry.
	 */
	@Override
	public float getShapeScaleAdaptor() {
		return getRadius(true);
	}

	@Override
	public Object createGeometryInstance() {
		List<Geometry> geomInstanceLst = new ArrayList<Geometry>();
		// The sphere shows its own mesh unless an autofit box exists. In that case the list stays
		// empty and only the satellite box is drawn.
		if (!RvSphereItem.createModeAutofit.equals(m_createMode)
				|| !(getMetadata("fittedBox") instanceof RvGenericBoxItem)) {
			geomInstanceLst = RvGeometryManager.appendGeometryList(geomInstanceLst,
					RvGeometryManager.getGeometryInstance(RvSphereItem.sphereTemplate));
		}
		return geomInstanceLst;
	}

	@Override
	public BranchGroup getLocalGeometrySatelliteBranchGroup(final RvCanvas3D canvas) {
		// Satellite geometry exists only while an autofit box is cached in metadata, and only when
		// there is a canvas.
		if (canvas != null && getMetadata("fittedBox") instanceof RvGenericBoxItem) {
			RvGenericBoxItem fittedBox = (RvGenericBoxItem) getMetadata("fittedBox");
			final Mat4f matFromRefShapeToData = fittedBox.getCopyMatrixFromShapeToData();
			// Combines the box's shape-to-data matrix with the inverse of this sphere's
			// shape-to-data matrix, so the box geometry lands at its own place inside this
			// sphere's shape frame.
			final Mat4f matFromDataToShape = RvMatrixTransformation.invert(getCopyMatrixFromShapeToData());
			Mat4f res =
					RvMatrixTransformation
							.prod(new Mat4f[] { matFromDataToShape, matFromRefShapeToData });
			BranchGroup satelliteBG = new BranchGroup();
			TransformGroup tg =
					RvMatrixTransformation
							.createInstanceFullMatrixTransformGroup(res);
			// Capability bits of the transform group
			tg.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
			tg.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
			tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
			tg.setCapability(TransformGroup.ALLOW_PICKABLE_WRITE);
			// User data points at the sphere, so picking the box resolves to this item.
			tg.setUserData(this);
			satelliteBG.addChild(tg);
			Object referenceGeomInstance =
					fittedBox.getGeometryInstance();
			// With no box geometry, the satellite holds just the empty transform group.
			if (referenceGeomInstance != null) {
				Shape3D shp = new Shape3D();
				RvGeometryManager.assignGeometryToShape(shp, referenceGeomInstance);
				// Capability bits of the shape
				shp.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
				shp.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
				shp.setUserData(this);
				shp.setPickable(isPickable());
				boolean isSelected = isSelectedOrBelongsToSelectedAssembly();
				boolean isHovered = isHoveredOrBelongsToHoveredAssembly();
				// Uses the sphere's own selection, hover, transparency and colour, so the box
				// looks like part of this item.
				Appearance appearance = RvCanvas3D.getAppearanceInstance(getMyAppearanceKey(),
						isSelected, isHovered,
						overridenTransparency(),
						getBehaviorType((canvas != null ? canvas.panel() : null)),
						null, getBasisColor(), canvas, true);
				shp.setAppearance(appearance);
				tg.addChild(shp);
			}
			return satelliteBG;
		}
		return null;
	}

	@Override
	public void drawOverlay(final RvCanvas3D canvas, final Graphics2D draw) {
		final RvSelectionManager selectionManager = RvSelectionManager.getCurrent();
		// Decides whether handles use the selected colours or the locked grey and white pair.
		final boolean bIsEditable = isCurrentlyEditable(canvas.panel(), false, true);
		final java.awt.Color colSelected = RvCanvas3D
				.getPointColor2D(RvAppState.ElementStatus.SELECTED_VERTEX, "", getBasisColor(), null, canvas);
		final java.awt.Color colLocked = java.awt.Color.DARK_GRAY;
		final java.awt.Color colCenter = RvCanvas3D
				.getPointColor2D(RvAppState.ElementStatus.UNSELECTED, "", getBasisColor(), null, canvas);

		final RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		// Ce Point sera calcul√© puis r√©utilis√© lors de la discrimination pour
		// ne pas perdre
		Point3d Pcommun = null;
		// de temps.
		final IRvProject myProject = getRelatedProject();
		// Handles are drawn only for a selected, valid sphere outside autofit mode.
		if (isSelected() && isValid() && !RvSphereItem.createModeAutofit.equals(m_createMode)) {
			java.awt.Color poigneeFillColor = colLocked;
			java.awt.Color poigneeContourColor = java.awt.Color.WHITE;
			if (bIsEditable) {
				poigneeContourColor = getBasisColor();
				poigneeFillColor = colSelected;
			}
			// Corner handles are hidden while the mouse is dragged. The center dot is still drawn.
			if (!editContextManager.mouseIsDragged) {
				for (int k = 0; k < 2; k++) {
					// k = 0 draws corners 0 to 3 and k = 1 draws corners 4 to 7. The handle index
					// is 2 + corner, so k = 1, i = 2 gives corner 6 and handle 8.
					final int i0 = 4 * k;
					for (int i = 0; i < 4; i++) {
						Pcommun = IRvProject.data2Common(getCopyBoxCorner(i0 + i, false), myProject);
						// Compared against the selected handle index, which uses the same 2-based
						// numbering as getCopyVertex.
						if (2 + i + i0 != selectedVertexIndex()) {
							RvUtilJava2D.drawCircleVertex(Pcommun,
									6,
									canvas,
									draw,
									poigneeContourColor,
									poigneeFillColor,
									true,
									true,
									RvDisplay3DManager.fillComposite);
						} else { // The selected corner is drawn larger.
							RvUtilJava2D.drawCircleVertex(Pcommun,
									12,
									canvas,
									draw,
									poigneeContourColor,
									poigneeFillColor,
									true,
									true,
									RvDisplay3DManager.fillCompositeSelected);
						}
					}
				}
			}
			// The center is always shown as a small 3-pixel dot with the locked contour colour.
			final Point3f center = getCenter();
			final Point3d centerCommun = IRvProject.data2Common(center, myProject);
			RvUtilJava2D.drawCircleVertex(centerCommun,
					3,
					canvas,
					draw,
					colLocked,
					colCenter,
					true,
					true,
					RvDisplay3DManager.fillComposite);
			// Text appears only while a corner handle is selected, showing center coordinates and
			// the diameter 2r with three decimals.
			if (selectedVertexIndex() > 1) {
				int nbDecimals = 3;
				int metricSystem = 0;
				final String coordsStr =
					RvUtilJava2D.getStringCoordinatesInfo(centerCommun, null,
					selectionManager.getCopyCurrentCoordinateSystem());
				String info = "[ " + coordsStr + " ]";
				info += "\n" + "\u00d8: " + RvUtil.getStringDistance(2 * getRadius(false), nbDecimals, metricSystem);
				RvUtilJava2D.drawTextInfo(centerCommun, info,
						true, true,
						null, null, 0, 0,
						5, null,
						canvas, draw, true);
			}
		}

		// Pivots are drawn only when the global display flag is set.
		if (RvDEItem.displayPivots) {
			drawPivotsOverlay(canvas, draw);
		}
		// The base overlay is drawn whether or not the sphere is selected.
		drawBaseOverlay(canvas, draw);
	}

	@Override
	public void instantiateInnerFieldsWithThisDescription(final List<String> lines,
			final RvSiteStructure siteStructure) {
		// Resets to identity so the radius and center read below define the sphere directly.
		setTransformationMatrix_DUM(RvMatrixTransformation.getIdentity4fByRef());
		// False until a "COORD NATIVE" line says otherwise, so that line must come before "CENTER"
		// to matter. getMyInnerDescription writes it first.
		boolean bInProjectNativeSystem = false;
		for (final String line : lines) {
			// Lines look like "TAG:: value". A line without "::", or with more than one, leaves
			// the value empty.
			final String[] tmpSplit = line.split("::");
			final String tag = tmpSplit[0];
			String dataStr = "";
			if (tmpSplit.length == 2) {
				dataStr = tmpSplit[1];
			}
			switch (tag) {
				case "RADIUS":
					// Stored straight into the local radius. An empty value makes parseFloat
					// throw.
					m_radius = Float.parseFloat(dataStr.trim());
					break;
				case "CENTER":
					// Non-native coordinates go through the source locator named by
					// m_srcLocatorName, while native ones use a null locator.
					final RvLocator locator = (bInProjectNativeSystem) ? null : siteStructure.getLocator(m_srcLocatorName);
					final Point3d pt = RvIoBinaryRV3D.readCoordinatesRealToMotor(dataStr, locator);
					setCenter_DUM(pt);
					break;
				case "COORD NATIVE":
					// Only the exact text "1" after trimming counts as native. Unknown tags fall
					// through the switch and are ignored.
					bInProjectNativeSystem = "1".equals(dataStr.trim());
					break;
			}
		}
		// Bounding boxes are computed before the item is declared fully created.
		calculateInnerFields();
		setFullyCreated(true);
	}

	@Override
	public List<String> getMyInnerDescription() {
		List<String> lines = new ArrayList<String>();
		// Always declared native, so reloading skips the locator conversion.
		lines.add("COORD NATIVE:: 1");
		// Writes the data-system radius. The reload resets the matrix to identity, so this value
		// becomes the local radius there.
		lines.add("RADIUS:: " + getRadius(false));

		final Point3f center = getCenter();
		// A missing center is written as the origin, so the "CENTER" line is never absent.
		final Point3f P = (center != null) ? center : new Point3f();
		lines.add("CENTER:: " + RvIoBinaryRV3D.writeCoordinatesMotorToReal(P));

		return lines;
	}

	@Override
	public void acknowledgeStructureModificationDone() {
		// The parent acknowledgement runs first, whatever the create mode.
		super.acknowledgeStructureModificationDone();

		// click is done.
		if (getMetadata("fittedBox") instanceof RvGenericBoxItem) {
			RvGenericBoxItem fittedBox = (RvGenericBoxItem) getMetadata("fittedBox");
			// Metadata is cleared first, so this sphere no longer renders the satellite box or
			// reuses the cached system.
			removeMetadata("pointsBB", false);
			removeMetadata("cartesianBB", false);
			removeMetadata("fittedBox", false);
			// Modification date equals creation date, since the box is new.
			fittedBox.setDateCreation(new Date());
			fittedBox.setDateModified(fittedBox.dateCreation(), false);
			fittedBox.name("fittedBox", false);
			RvAppState appState = appState();
			if (appState != null) {
				fittedBox.setCreatorName(appState.userName());
			}
			fittedBox.setTransparency(overridenTransparency(), false);
			// The box joins the related DE's active group only when both a project and a DE exist.
			if (getRelatedProject() != null && getRelatedDE() != null) {
				fittedBox.introduceToDE(getRelatedDE().getActiveGroup(true),
						null, isDrawnOn3DView(), isDrawnOnPovView(), isDrawnOnTopView(), false);
			}
			// Comments, hyperlink and site node path carry over so the replacement keeps the
			// sphere's descriptive data.
			fittedBox.setComments(comments());
			fittedBox.setHyperlink(getHyperlink(), false);
			if (siteStructureNodePath() != null) {
				fittedBox.setSiteStructureNodePath(siteStructureNodePath(), true, false);
			}
			// Group whose structure node fires the ITEM_ADDED event, falling back to the DE
			// default group.
			RvDEItemGroup grp = getGroup();
			if (grp == null) {
				grp = getRelatedDE().getDefaultGroup();
			}

			// Creation is closed before the event and the selection, so listeners see a finished
			// box.
			fittedBox.doneCreating_DUM();
			fittedBox.makeShapeObsolete();
			// Propage l'√©v√©nement key_ajout_item (permet de mettre √† jour l'arbre, par exemple).
			grp.getGroupStructureNode().structure().fireEvent(RvDEItemEvent.Type.ITEM_ADDED,
					grp.getGroupStructureNode(), false, fittedBox);
			// The new box becomes the selection in place of the sphere.
			RvSelectionManager.getCurrent().selectElement(fittedBox);

			// déclarer l'élément
			// Les indications sur l'√©l√©ment cr√©e, doivent l'√™tre sur la derni√®re forme et non sur
			// l'autofit.
			if (appState != null) {
				// The creation operation is recorded on the box, not on the sphere.
				appState.processChangeInApplication(OperationType.CREATE_ITEM, fittedBox);
			}

			// The fitted box replaces this sphere:
			if (appState != null) {
				// Deletion comes last, after every property the box copied from the sphere has
				// been read.
				appState.deleteItemForced(this);
			}
		}
	}

	@Override
	public boolean requiresBoundingBoxDisplayWhenSelectedOrHovered() {
		// The autofit box already outlines the region, so the sphere's own bounding box is hidden.
		if (RvSphereItem.createModeAutofit.equals(m_createMode) && isValid())
			return false; // No bounding box in autofit mode.
		else
			return true; // Default case: yes

	}

	/*******************************************************************************************************************
	 * * C R E A T I O N * *******************************************************************************************************************
	 */

	@Override
	public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager,
			RvCanvas3D srcCanvas) {
		// True until the center and radius make the sphere valid, that is, during the creation
		// clicks.
		return !isValid();
	}

	/**
	 * This method is overriden to take account of the expectation of 2 clicks to creat the sphere.
	 */
	@Override
	public boolean updateStructureAtGivenStage_finish(final String stageKey,
			final RvEditContextManager editContextManager,
			final RvCanvas3D srcCanvas,
			final RvPanelMouseEvent me,
			final int mousePosPivotX,
			final int mousePosPivotY,
			final Point3d clickedPoint,
			final boolean bIsAPointOfTheCloud,
			final RvLocator locator) {
		boolean bIsNowFullyCreatedByThisAction = false;
		// Creation is complete only on exactly the second click.
		if (m_nbClicks == RvSphereItem.nbClicksNeededForCreation) {
			bIsNowFullyCreatedByThisAction = true;
			// Anticipating autofit:
			if (RvSphereItem.createModeAutofit.equals(m_createMode) && isValid()) {
				// Box fitted around the nearby points of the point cloud.
				POC_updatePointCloudFittedBox();
			}
		}
		return bIsNowFullyCreatedByThisAction;
	}

	@Override
	public boolean updateStructureAtGivenStage_createModeCreateVertex(final RvEditContextManager editContextManager,
			final RvCanvas3D srcCanvas,
			final RvPanelMouseEvent me,
			final int mousePosPivotX,
			final int mousePosPivotY,
			final Point3d clickedPoint,
			final boolean bIsAPointOfTheCloud,
			final RvLocator locator) {
		boolean bSomethingWasDone = false;
		// The click direction is passed on to addVertex with the clicked point.
		final Vector3d clickedDirection = srcCanvas.getClickedDirection(me.mouseX, me.mouseY, null);
		srcCanvas.getClickedDirection(mousePosPivotX, mousePosPivotY, null);
		// Shape recalculation is deferred, and calculateInnerFields runs right after. The method
		// always reports a change.
		this.addVertex(editContextManager, srcCanvas, clickedPoint, clickedDirection, locator, false);
		bSomethingWasDone = true;
		calculateInnerFields();
		return bSomethingWasDone;
	}

	@Override
	public boolean updateStructureAtGivenStage_createModeMoveVertex(final RvEditContextManager editContextManager,
			final RvCanvas3D srcCanvas,
			final RvPanelMouseEvent me,
			final int mousePosPivotX,
			final int mousePosPivotY,
			final Point3d clickedPoint,
			final boolean bIsAPointOfTheCloud,
			final RvLocator locator) {
		boolean bSomethingWasDone = false;
		// Moves the last placed vertex: the center after one click and the radius after two. With
		// no vertex the index is -1, which moveVertex ignores.
		this.moveVertex(editContextManager, srcCanvas, clickedPoint, nbVertices() - 1, locator, false);
		bSomethingWasDone = true;
		calculateInnerFields();
		return bSomethingWasDone;
	}

	@Override
	public boolean updateStructureAtGivenStage_modificationVertex(final RvEditContextManager editContextManager,
			final RvCanvas3D srcCanvas,
			final RvPanelMouseEvent me,
			final int mousePosPivotX,
			final int mousePosPivotY,
			final Point3d clickedPoint,
			final boolean bIsAPointOfTheCloud,
			final RvLocator locator) {
		boolean bSomethingWasDone = false;
		// No handle selected means nothing to edit.
		if (selectedVertexIndex() == -1)
			return false;
		if (selectedVertexIndex() == 1) // Le sommet 1 n'est pas manipulable.
		{
			return false;
		} else if (selectedVertexIndex() == 0 && clickedPoint != null) // Manipulation du cente
		{
			// Moves the center in the data system through setCenter_DUM, which sends no CENTER
			// property event, then recomputes the boxes.
			setCenter_DUM(IRvProject.common2Data(clickedPoint, getRelatedProject()));
			bSomethingWasDone = true;
			calculateInnerFields();
			return bSomethingWasDone;
		}
		// We get the 8 corners and modify one of them:
		final int cornerIndexToConsider = (selectedVertexIndex() >= 2) ? selectedVertexIndex() - 2 : 0;

		// We modify the radius.
		bSomethingWasDone = adjustRadiusMovingCorner(editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, cornerIndexToConsider);
		return bSomethingWasDone;
	}


	private boolean adjustRadiusMovingCorner(final RvEditContextManager editContextManager,
			final RvCanvas3D srcCanvas,
			final RvPanelMouseEvent me,
			final int mousePosPivotX,
			final int mousePosPivotY,
			final int cornerIndexToConsider) {
		// If the structure modification is not supported, we do not go on in this process:
		final RvConfigurationManager m_structureModificationManager = (editContextManager != null) ?
				editContextManager.getStructureModificationManager() : null;
		if (m_structureModificationManager == null)
			return false;
		final IRvProject myProject = getRelatedProject();
		// Both values persist for the whole drag, so each step scales from the start values and
		// scaling does not accumulate.
		Point3d pivotBoxCorner =
				(Point3d) m_structureModificationManager.getConfigurationItem("PIVOT BOX CORNER");
		float radiusOld = m_structureModificationManager.getFloat("PIVOT RADIUS", 0.0f);

		// Getting pivot coordinates:
		if (pivotBoxCorner == null) // Corner moved for the 1st time:
		{
			// First move of the drag: stores the corner's data position and the local radius as
			// the pivot.
			pivotBoxCorner = new Point3d(getCopyBoxCorner(cornerIndexToConsider, false));
			m_structureModificationManager.setConfigurationItem("PIVOT BOX CORNER", pivotBoxCorner);
			radiusOld = getRadius(true);
			m_structureModificationManager.setConfigurationItem("PIVOT RADIUS", radiusOld);
		}

		// Calculer le vecteur directeur √† la souris et au pivot.
		final double ratio = RvDEItemHelper.getScaleToApply(me.mouseX, me.mouseY, mousePosPivotX, mousePosPivotY,
				srcCanvas, pivotBoxCorner, new Point3d(getCenter()), myProject);
		boolean bSomethingWasDone = false;
		// Non-positive ratios are ignored, so the radius never flips or collapses. Radius 0.5 with
		// ratio 1.2 gives 0.6.
		if (ratio > 0) {
			// The radius must stay positive.
			final double newRadius = ratio * radiusOld;

			setRadius(newRadius, false);
			bSomethingWasDone = true;
			// Events are reported against the RADIUS property with the drag-start radius as old
			// value.
			compileAndInformWorld(CircleProperty.RADIUS, radiusOld, true, false, false);
		}
		return bSomethingWasDone;
	}

	/** Ajustement du rayon de la sph√®re avec la souris. */
	private boolean adjustRadius(final RvCanvas3D srcCanvas,
			final int mouseX,
			final int mouseY) {
		final RvProject myProject = getRelatedProject();
		// Les variables 3D
		final Point3d mousePointAtInDataSys = new Point3d();
		final Point3d mousePivotPointAtInDataSys = new Point3d();
		final Vector3d mouseDirectionInDataSys = new Vector3d();
		final Vector3d mouseDirectionPivotInDataSys = new Vector3d();
		final RvCanvas3DSupportFields supportFields = srcCanvas.getSupportFields(myProject);
		// Mouse position and direction as a ray in the data system.
		supportFields.getMouseInfoInDataSystem(mouseX, mouseY, 0, 0, myProject, mousePointAtInDataSys, mousePivotPointAtInDataSys, mouseDirectionInDataSys,
				mouseDirectionPivotInDataSys);
		// La direction indique la normale au plan qui parcourt le point.
		final Vector3d directionInDataSys = new Vector3d();
		final Vector3d upInDataSys = new Vector3d();
		final Point3d eyeInDataSys = new Point3d();
		srcCanvas.getLookAtParameters(directionInDataSys, eyeInDataSys, upInDataSys, myProject);

		final Point3d center = new Point3d(getCenter());
		// Intersects the mouse ray with the plane through the center facing the view direction.
		// The radius is the center-to-intersection distance. A ray parallel to that plane gives
		// null and leaves the radius unchanged.
		final Point3d I = RvUtilGeom.intersectionDroitePlan(center, directionInDataSys, mousePointAtInDataSys, mouseDirectionInDataSys);
		boolean bSomethingWasDone = false;
		if (I != null) {
			final double radiusOld = getRadius(true);
			final double newRadius = RvUtilGeom.distance(center, I);
			setRadius(newRadius, false);
			bSomethingWasDone = true;
			compileAndInformWorld(CircleProperty.RADIUS, radiusOld, true, false, false);
		}
		return bSomethingWasDone;
	}

	/*******************************************************************************************************************
	 * * H I T T A B I L I T Y * *******************************************************************************************************************
	 */

	@Override
	public boolean contains_raw(double x, double y, double z) {
		if (!isValid())
			return false;
		final Point3f c = getCenter();
		// Squared distances avoid a square root. A point exactly on the surface counts as inside:
		// center at origin, r = 1 and point (0.6, 0.8, 0) gives 1.0 ≤ 1.
		final double distCarree = RvUtilGeom.distanceCarree(x, y, z, c.x, c.y, c.z);
		final double radius = getRadius(false);
		if (distCarree <= radius * radius)
			return true;
		else
			return false;
	}

	@Override
	public double distanceToSigned_raw(double x, double y, double z) {
		if (!isValid())
			return Double.MAX_VALUE;
		// Works in local space, where the sphere is centered on the origin with radius m_radius.
		final Mat4f mtxInv = getTransformationMatrixInverseByRef();
		final double xLocal = RvMatrixTransformation.getTransformedX(x, y, z, 1, mtxInv);
		final double yLocal = RvMatrixTransformation.getTransformedY(x, y, z, 1, mtxInv);
		final double zLocal = RvMatrixTransformation.getTransformedZ(x, y, z, 1, mtxInv);
		final double dist = RvUtilGeom.distance(xLocal, yLocal, zLocal, 0, 0, 0);
		// Negative inside and positive outside, rescaled to the data system. Local radius 1, scale
		// 2 and a point at local distance 0.5 give 2 × (-0.5) = -1.
		return getTransformationScale() * (dist - m_radius);
	}

	@Override
	public IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(final Point3d eye, final Vector3d dir) {
		if (!isValid())
			return null;
		// The hit is computed from the data-system center and radius. A miss returns null.
		IRvMutableSpatialIndexingRecord rec = RvAlgoSphere
				.getRayCastedSurfaceElement_raw(eye, dir, getCenter_double(), getRadius(false));
		if (rec == null)
			return null;
		// The hit takes the sphere's colour, or 0 when there is none.
		rec.setColor((getBasisColor() != null) ? getBasisColor().getRGB() : 0);
		return rec;
	}

	@Override
	public boolean intersects_raw(RvBoundingBox BB) {
		if (!isValid())
			return false;
		final Point3f center = getCenter();
		// Box overlap test against the data-system sphere.
		return RvAlgoSphere.intersects_raw(BB, center.xd(), center.yd(), center.zd(), getRadius(false));
	}

	/*****************************************************************************************************************
	 * * E X P O R T * *****************************************************************************************************************
	 */

	@Override
	public String type() {
		// The presence of this metadata key alone changes the reported type.
		if (getMetadata("KEY_ANIMATED_OBJECT") != null)
			return "ANIMATED OBJECT";
		else
			return "Sphere";
	}

	@Override
	public List<String> stringForExportPDMS_Specific(final Mat4d mtxDelta,
			final boolean bModePDMSRF,
			final String levelType,
			final String path) {
		final List<String> linesSpecific = new ArrayList<String>();

		// Each dish has diameter 2r and height r, a half sphere. Two of them facing opposite ways
		// form the full sphere.
		final String diamStr = RvUtilFormat.toStringDimensionPDMS(2 * getRadius(false), mtxDelta);
		final String heightStr = RvUtilFormat.toStringDimensionPDMS(getRadius(false), mtxDelta);

		// This branch writes two dishes relative to STRUCT or EQUI, one oriented Z up and one Z
		// down.
		if (bModePDMSRF) {
			final String relativeTo = RvSystemDef.usePDMS_STRUCT ? "STRUCT" : "EQUI";
			linesSpecific.add("  new DISH" + ((path != null) ? " " + path : ""));
			linesSpecific.add("    diam " + diamStr  + " heigh " + heightStr + " radius 0.00mm");
			linesSpecific.add("    at " + toStringPDMS(getCenter(), mtxDelta, relativeTo));
			linesSpecific.add("    ori Z is E 0.0000 N 90.0000 U wrt " + relativeTo);
			linesSpecific.add("  new DISH" + ((path != null) ? " " + path : ""));
			linesSpecific.add("    diam " + diamStr  + " heigh " + heightStr + " radius 0.00mm");
			linesSpecific.add("    at " + toStringPDMS(getCenter(), mtxDelta, relativeTo));
			linesSpecific.add("    ori Z is E -180.0000 N -90.0000 U wrt " + relativeTo);
		} else {
			// Each dish repeats the optional description, position and size. Only the second gets
			// an orientation line, turning it to face the other way.
			linesSpecific.add("NEW DISH" + ((path != null) ? " " + path : ""));
			if (!RvUtil.isNullOrEmpty(comments())) {
				linesSpecific.add("  DESC |" + RvUtilFormat.toStringPDMS(comments()) + "|");
			}
			linesSpecific.add("  POS " + toStringPDMS(getCenter(), mtxDelta, null));
			linesSpecific.add("  DIAM " + diamStr);
			linesSpecific.add("  HEIG " + heightStr);
			linesSpecific.add("NEW DISH" + ((path != null) ? " " + path : ""));
			if (!RvUtil.isNullOrEmpty(comments())) {
				linesSpecific.add("  DESC |" + RvUtilFormat.toStringPDMS(comments()) + "|");
			}
			linesSpecific.add("  POS " + toStringPDMS(getCenter(), mtxDelta, null));
			linesSpecific.add("  DIAM " + diamStr);
			linesSpecific.add("  HEIG " + heightStr);
			linesSpecific.add("  ORI Y is N and Z is D");
		}
		return linesSpecific;
	}

	@Override
	public int getPrimitiveTypeRVM() {
		return 9;
	}

	@Override
	public int getHoveredVertexIndex(final int mouseX,
			final int mouseY,
			final RvCanvas3D canvas,
			final Point3d eye,
			final double distanceThresholdPix) {
		if (!isValid())
			return -1;

		final IRvProject myProject = getRelatedProject();
		// Without a data-to-common matrix, null is passed and the corners are used as they are.
		final Mat4d mtxDataToCommon = (myProject != null && myProject.matrixDataToCommonExists()) ? myProject.getMatDataToCommon(false) : null;
		// Bottom face corners first, then top face corners.
		int hoveredVertexIndex = RvCanvas3DHelper.getHoveredVertexIndex(mouseX, mouseY, getCopyBoxSurface(0, false), mtxDataToCommon, canvas, distanceThresholdPix);
		// A bottom hit at position i is handle 2 + i, and a top hit is 2 + i + 4, matching the
		// numbering in getCopyVertex.
		if (hoveredVertexIndex != -1)
			return 2 + hoveredVertexIndex;
		else {
			hoveredVertexIndex = RvCanvas3DHelper.getHoveredVertexIndex(mouseX, mouseY, getCopyBoxSurface(1, false), mtxDataToCommon, canvas, distanceThresholdPix);
			if (hoveredVertexIndex != -1)
				return 2 + hoveredVertexIndex + 4;
			else
				return -1;
		}
	}

	/***************************************************************************************************************
	 * * M E S H I N G * ***************************************************************************************************************
	 */

	@Override
	public RvPrimIndexedMesh getMesh() {
		Mat4f mtx = getTransformationMatrix();
		float scaleAdaptor = getShapeScaleAdaptor();
		// mul modifies the matrix in place, so it works on a fresh Mat4f.
		mtx = new Mat4f(mtx);
		Mat4f scaleMtx = RvMatrixTransformation.getIdentity4f();
		// Scales the unit sphere by the local radius before the item transformation is applied, as
		// the product transform × scale does.
		scaleMtx.m00 *= scaleAdaptor;
		scaleMtx.m11 *= scaleAdaptor;
		scaleMtx.m22 *= scaleAdaptor;
		mtx.mul(scaleMtx);
		// Subdivision level of the unit sphere mesh, fixed for every call.
		int recursionLevel = 3;
		RvPrimIndexedMesh prim = RvPrimSphere.getUnitSphereMesh(recursionLevel);

		// The transformation is attached to the mesh rather than baked into its vertices.
		prim.setTransformationMatrix(new Mat4d(mtx));

		return prim;
	}

	@Override
	public RvPrimIndexedMesh getMesh(final boolean bWithTexture,
			final boolean bUsingPanoForTextures,
			final double precisionTexture,
			final int maxTextureSizeAllowed,
			final double searchHalfThickness,
			final boolean withTransparency,
			final boolean colored) {
		// Texture, transparency and colour options are ignored, so both overloads return the same
		// mesh.
		return getMesh();
	}

	@Override
	public boolean isCapableOCL() {
		return true;
	}

	/** The GPU kernels read the local radius. */
	@Override
	public int getSizeInnerOCL() {
		// Must match the one float written by serializeInnerOCL.
		return 1;
	}

	@Override
	public boolean serializeInnerOCL(ByteBuffer buff) {
		// Only the local radius is written.
		buff.putFloat(m_radius);
		return true;
	}

	@Override
	public boolean canDemolish() {
		return true;
	}

	@Override
	public boolean canClip() {
		return true;
	}

	// ****************************************************************************/
	// M E T H O D E S G E N E R I Q U E S
	// R E C A L A G E S S U R L E S D O N N E E S
	// ****************************************************************************/

	/**
	 * Ajuste une sphere sur les points situes entre deux spheres concentriques, gonflee et degonflee de l'offset
	 * d'inflation.
	 * @param spatialIndexingHelpers
	 *        les points sur lesquels on ajuste cette sphere
	 * @param outsideTheseVolumes
	 *        ne conserver que les points a l'exterieur de ces volumes
	 * @param bFilteredWithMask
	 *        si un code segmentation doit etre pris en compte
	 * @param mask
	 *        le code de segmentation
	 * @return
	 *         les resultats de l'ajustement sous la forme d'un record mean square fit
	 */
	@Override
	public RvMeanSquareFitParameters computeFitResults(List<RvSpatialIndexingHelper> spatialIndexingHelpers,
			List<RegionContainer> outsideTheseVolumes,
			boolean bFilteredWithMask,
			int mask,
			Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes,
			int searchPointsNbAncestorsFromLeaf) {
		int test = 0;
		// Outer bound: points must lie inside a sphere inflated by inflateOffset around the
		// current center.
		RvSphereItem embeddingSphere = new RvSphereItem(null, getRelatedProject());
		Point3f C = getCenter();
		double radius = getRadius(false);
		double radiusInflated = radius + RvAlgoSettings.inflateOffset;
		embeddingSphere.setCenter_DUM(C);
		embeddingSphere.setRadius(radiusInflated, false);
		embeddingSphere.doneCreating_DUM();
		List<RegionContainer> insideTheseVolumes = new ArrayList<RegionContainer>();
		insideTheseVolumes.add(new ClippingContainer(embeddingSphere));

		List<RegionContainer> outsideTheseVolumesToConsider = new ArrayList<RegionContainer>();
		if (outsideTheseVolumes != null) {
			// Exclusion volumes from the caller are kept and added to.
			outsideTheseVolumesToConsider.addAll(outsideTheseVolumes); // we add other exclusions
		}
		RvSphereItem insideSphere = new RvSphereItem(null, getRelatedProject());
		// Inner bound: the sphere deflated by inflateOffset is excluded, floored at
		// geometryEpsilon. With r = 1 and offset 0.1 the fit uses the shell from 0.9 to 1.1.
		double radiusDeflated = Math.max(RvAlgoSettings.geometryEpsilon, radius - RvAlgoSettings.inflateOffset);
		insideSphere.setCenter_DUM(C);
		insideSphere.setRadius(radiusDeflated, false);
		insideSphere.doneCreating_DUM();
		outsideTheseVolumesToConsider.add(
				new ClippingContainer(insideSphere, RvClippingManager.ClippingState.EXCLUDE));

		// The current center and data-system radius are the starting point for the least-squares
		// fit.
		double[] parametresInitiaux = RvAlgoSphere.toStandardParameters(C.x, C.y, C.z, radius);

		RvMeanSquareFitParameters fitResults = new RvAlgoSphere();
		// Update with initial parameters
		fitResults.setParameters(parametresInitiaux);
		// Fits using only the points in the shell and outside the caller's exclusions.
		fitResults.compute(spatialIndexingHelpers, insideTheseVolumes, outsideTheseVolumesToConsider,
				bFilteredWithMask, mask, getRelatedProject(), temporarilyLoadedOctreeNodes, searchPointsNbAncestorsFromLeaf);

		return fitResults;
	}


	public RvDEItem createEnhanced(double offset) {
		// on retablit l'√©chelle
		double offsetInner = offset / getTransformationScale();
		RvSphereItem embeddingItem = new RvSphereItem(null, getRelatedProject());
		embeddingItem.setRadius_DUM(m_radius + offsetInner, true);
		// Uses the same transformation, so the enlarged sphere shares this sphere's center and
		// scale.
		embeddingItem.setTransformationMatrix_DUM(getTransformationMatrixByRef());
		embeddingItem.doneCreating_DUM();
		return embeddingItem;
	}

	@Override
	public boolean canBeExtruded() {
		// Spheres cannot be extruded.
		return false;
	}

}
