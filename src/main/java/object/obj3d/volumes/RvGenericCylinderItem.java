/*
 * Models a cylinder as a transformation matrix plus a diameter and a height kept in local units,
 * with the cylinder centred on the local origin and running along local Y from -height/2 to
 * +height/2. Edits from end centres and a radius go through set_DUM, which derives the height, the
 * diameter and a new matrix. The property layer (getValue, setValueDirect) converts units,
 * captures old values and dispatches property changes before calculateInnerFields rebuilds the
 * local and data bounding boxes. Interactive creation counts clicks against a per-mode threshold
 * and keeps clicked points in a vertex manager stored as user data on the edit context. The
 * autofit modes then fit the cylinder to the point cloud in a background task and force-delete the
 * item if the fit fails. The class also serves containment, signed distance, ray casting, meshing,
 * RVM/PDMS export and binary save/load, and has a static pass that merges aligned cylinders.
 */
package object.obj3d.volumes;

import algo.detection.RvAlgoCircleDetection;
import algo.detection.RvAlgoCylinderDetection;
import algo.detection.RvAlgoCylinderLevenbergMarquardt;
import algo.detection.RvAlgoDetectionHelperCylinder;
import algo.detection.RvMeanSquareFitParameters;
import algo.primitives.RvAlgoCylinder;
import algo.primitives.RvAlgoPolyline;
import algo.segmentation.RvPanoramicSegmentationHelper;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemHelper;
import app.deitem.RvDEItemLegacyManager;
import app.deitem.RvPivot;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import app.site.RvTransformations;

import demolition.ClippingContainer;

import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;
import io.util.RvUtilFormat;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.stream.Stream;

import javax.swing.JOptionPane;

import object.obj3d.lines.RvLineEigenVertexManager;

import octree.RvPointCloudOctreeNode;

import org.jogamp.java3d.BranchGroup;

import pov.RvLocator;
import pov.RvPov;

import properties.IProperty;
import properties.TypeField;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tasks.RvTask;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Tuple3;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.RvSystemDef;
import util.RvTranslation;
import util.components.RvPointPanel;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.gen.RvUtilFrom;
import util.gen.VersionNumber;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvGeometryManager;
import util.graphics.RvUtilJava2D;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.model.primitives.RvPrimCylinder;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;
import util.picking.RvNormalTool;
import util.picking.RvPickingManager;
import util.units.DimensionUniverse;
import util.units.IRvUnit;
import util.units.RvMeasurement;
import util.units.RvUtilUnits;
import util.units.UnitOfLength;
import util.units.UnitOfSurface;
import util.units.UnitOfVolume;

import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DHelper;
import view.gen.RvCanvas3DSupportFields;
import view.gen.RvPanelActionHelper;

import lorranix.RegionContainer;

public class RvGenericCylinderItem extends RvDEItem
{

    // NB : le systeme de coordonnees local a pour origine le centre du cylindre, le long de l'axe local y, la base est
    // en-dessous, le sommet est au-dessus. [-height/2 ; +height/2]

    // creation
    public static byte CREATE_MODE_AUTOFIT_TWO_PIVOTS = 1;
    /**
     * Creation modes are plain byte values compared by equality against m_createMode; the manual
     * mode is the default and also the fallback for any unrecognised "createmode" text in
     * setParameters_DUM.
     */
    public static byte CREATE_MODE_AUTOFIT_ONE_PIVOT = 2;
    public static byte CREATE_MODE_MANUAL = 3;
    public static byte CREATE_MODE_AUTOFIT_TWO_PIVOTS_STRETCH = 4;

    /**
     * Click counts at which updateStructureAtGivenStage_finish reports the item as fully created:
     * three for manual (two axis ends plus a diameter point), two for both two-pivot autofit
     * modes, and one for the one-pivot autofit mode.
     */
    private final static int nbClicksNeededForCreation_createModeManual = 3;
	private final static int nbClicksNeededForCreation_createModeAutofit_two_pivots = 2;
	private final static int nbClicksNeededForCreation_createModeAutofit_one_pivot = 1;

    /**
     * Raised by incrementNbClicks; a value of exactly 1 makes the prepare stage install the vertex
     * manager, and the finish stage compares it for equality with the mode's threshold.
     */
    protected int m_nbClicks = 0;
    /**
     * Becomes true once a third creation point has fixed the diameter, or when the item is marked
     * fully created; while false, creation still asks for a point of the cloud.
     */
    protected boolean m_orthoDefined = false;
    /**
     * Handle size in data units, recomputed by calculateInnerFields from the local box and the
     * transformation scale; it keeps its old value when the data bounding box is invalid.
     */
    protected float m_manipulatorSize;

    /**
     * Diameter in local units; data-system values are obtained by multiplying by the
     * transformation scale, and calculateInnerFields replaces a zero with geometryEpsilon.
     */
    private float m_diameter = 0;                // diametre cylindre
	/**
	 * Height in local units along the local Y axis; like the diameter, it is scaled by the
	 * transformation scale for data values and bumped from zero to geometryEpsilon by
	 * calculateInnerFields.
	 */
	private float m_height = 0;
	/**
	 * Validity flag read by isValid; only setValid writes it, and nothing in this class sets it
	 * back to false, so getters that return null on an invalid cylinder do so only before the
	 * first set.
	 */
	private boolean m_isCenterValid = false;
    /**
     * Creation mode chosen from the parameter text; it selects the click threshold and which
     * fitting routine finishFullCreation runs.
     */
    private byte m_createMode = CREATE_MODE_MANUAL;
	/**
	 * Per-section flags passed unchanged to the geometry and mesh builders and copied to enlarged
	 * cylinders; null is passed through as is.
	 */
	private boolean [] m_bWithSections = null;


    // Sections et Pivots
    private static final int nbStructuralPivots = 2;
    /**
     * Shared template pivots for the two end sections; getStructurePivot never hands these out
     * directly but scales them by the current local radius and height.
     */
    private static final RvPivot[] STRUCTURE_PIVOTS = {
            new RvPivot(RvPivot.TypePivot.STRUCTURE, "Section 1", 0, 0, -0.5, 0, "", true),
            new RvPivot(RvPivot.TypePivot.STRUCTURE, "Section 2", 0, 0, 0.5, 0, "", true) };


    /**
     * Stores the appearance key as metadata, which getMyAppearanceKey then prefers over the
     * inherited key.
     */
    public void setAppearanceKey_DUM(String key) { addMetadata("APPEARANCE_KEY", key, false ); }

    /**
     * A non-empty APPEARANCE_KEY metadata value wins; a null or empty one falls back to the
     * inherited appearance key.
     */
    @Override
    public String getMyAppearanceKey()
    {
       String appKey = getStringMetadata("APPEARANCE_KEY");
        return RvUtil.isNullOrEmpty(appKey) ? super.getMyAppearanceKey() : appKey;

    }

    /**
     * Pivots can always be edited on this item, whatever its state.
     */
    @Override
    public boolean canEditPivots() {
        return true;
    }

    /** @param nbSubdivSection nombre de subdivisions de la section
     * @return  un index entre 0 et 5 selon le nombre de subdivisions */
    public static int nbSubdivSectionIndex(int nbSubdivSection)
    {
        // Thresholds are checked in increasing order, so the first bound that exceeds the count
        // decides: 10 subdivisions gives 1, 16 gives 3, 100 gives 5, and any count below 8
        // (including zero or negatives) gives 0.
        if (nbSubdivSection < 8) { return 0; }
        if (nbSubdivSection < 12) { return 1; }
        if (nbSubdivSection < 16) { return 2; }
        if (nbSubdivSection < 32) { return 3; }
        if (nbSubdivSection < 64) { return 4; }
        return 5;
    }

  /** @return true si a ete valide */
    @Override
    public boolean isValid() { return m_isCenterValid; }
    /**
     * The only place that marks the cylinder valid; set_DUM, the legacy centre setter and the two
     * loaders call it after giving the item its geometry.
     */
    private void setValid() { m_isCenterValid = true; }


    /**
     * Keeps the caller's array reference rather than a copy, so later changes to that array affect
     * the next geometry build.
     */
    public void setWithSections_DUM(boolean [] bWithSections ){ m_bWithSections = bWithSections;}

    /**
	 * @param val
	 *            diametre cylindre (m)
	 * @param bInLocalSystem ("diametre est deja dans le systeme local")
	 */
    public void setDiameter_DUM(double val,
                         boolean bInLocalSystem)
    {
        // An absolute value is divided by the current scale to get local units: with a scale of 2,
        // an absolute diameter of 1 is stored as 0.5.
        float scale = getTransformationScale();
        m_diameter  = bInLocalSystem ? (float) val : (float) val / scale;
    }

    /**
	 * @param val
	 *            hauteur cylindre (m)
	 * @param bInLocalSystem ("longueur est deja dans le systeme local")
	 */
    public void setHeight_DUM(double val,
                       boolean bInLocalSystem)
    {
        // Same conversion as for the diameter; the scale used is the one of the matrix in place at
        // call time.
        m_height = bInLocalSystem ? (float) val : (float) val / getTransformationScale();
    }

    @Override
    public int nbStructurePivots() { return nbStructuralPivots; }

    /**
     * Returns null for an index outside the two template pivots; otherwise the template's x and z
     * are scaled by the local radius and y by the local height, so the pivots follow any resize.
     */
    @Override
    public RvPivot getStructurePivot(int i) {
        if (i<0 || i >= STRUCTURE_PIVOTS.length) return null;
        RvPivot p = STRUCTURE_PIVOTS[i];
        float localRadius = 0.5f * getDiameter(true);
        float localHeight = getHeight(true);
        return p.scaledBy(localRadius, localHeight, localRadius);
    }


    // getAxis, getAxis_double : recupere un vecteur normalise
    public Vector3f getAxis(boolean bInLocalSystem) {
        // Starts from local +Y; in the data system it is mapped by the item's matrix and
        // renormalised, since a scaled matrix would otherwise change its length.
        Vector3f axis = RvUtilGeom.axisYf();
        if (!bInLocalSystem) {
            Mat4f myMtx = getTransformationMatrixByRef();
            myMtx.transform(axis);
            axis.normalize();
        }
        return axis;
    }

    /**
     * Widens the float axis to double and normalises again to absorb rounding from the float step.
     */
    public Vector3d getAxis_double(boolean bInLocalSystem) {
        Vector3f axisf = getAxis(bInLocalSystem);
        Vector3d axis = new Vector3d(axisf);
        axis.normalize();
        return axis;
    }

    // EDITION

    public void setCenter_DUM(int topOrBottom,  // 0 == bottom, 1 == top
                       Point3d CAbs) {
        // Replaces one end in absolute coordinates and keeps the other end and the current
        // absolute radius; both ends are read through getCenter_double, which returns null on an
        // invalid cylinder.
        Point3d C1Abs = (topOrBottom == 0) ? CAbs : getCenter_double(0, false);
        Point3d C2Abs = (topOrBottom == 1) ? CAbs : getCenter_double(1, false);
        float radiusAbs = 0.5f * getDiameter(false);
        set_DUM(C1Abs, C2Abs, radiusAbs);
    }

    /**
     * Places a frame at the given point with its second axis along data Y, without touching
     * diameter or height; the item is marked valid before the matrix is set.
     */
    public void setCenter_DUM(Point3f CAbs) { // legacy
        setValid();
        RvCartesianSystem calculatedCart = getCalculatedCartesian(new Point3d(CAbs), RvUtilGeom.axisY(), 1);
        setTransformationMatrix_DUM(calculatedCart.getTransformationMatrix());
    }

    /**
     * Height is the absolute distance between the ends stored directly as local, while the
     * diameter is converted with the scale of the matrix still in place; the new matrix from
     * getCalculatedCartesian is set only after both, with the cylinder axis in its Y slot.
     */
    public void set_DUM(Point3d C1Abs,
						Point3d C2Abs,
						double radiusAbs) // rayon absolu
	{
        setHeight_DUM((float)getCalculatedHeight(C1Abs, C2Abs), true);
        setDiameter_DUM(2f* (float)radiusAbs, false);
        RvCartesianSystem calculatedCart = getCalculatedCartesian(C1Abs, C2Abs, 1);
        setTransformationMatrix_DUM(calculatedCart.getTransformationMatrix());
        setValid();
	}

    // Affecte les deux centres et le rayon, puis notifie les changements de proprietes.
    private void set(Point3d    c1     ,
                     Point3d    c2     ,
                     double fRadius    ,
                     boolean bInLocalSystem  )
    {
        // Old centres and dimensions must be read before set_DUM replaces the matrix, otherwise
        // the change events would carry the new values as old ones.
        Point3f cOld0 = getCenter( 0, bInLocalSystem );
        Point3f cOld1 = getCenter ( 1, bInLocalSystem );
        float fDiamOld = getDiameter( bInLocalSystem );
        float fHeightOld = getHeight( bInLocalSystem );

        set_DUM( c1, c2, fRadius );

        dispatchPropertyChange(CylinderProperty.CENTER_BOTTOM, cOld0 );
        dispatchPropertyChange( CylinderProperty.CENTER_TOP, cOld1 );
        dispatchPropertyChange( CylinderProperty.DIAMETER, fDiamOld );
        dispatchPropertyChange( CylinderProperty.HEIGHT, fHeightOld );
        dispatchPropertyChange( CylinderProperty.AREA_BASE, null );
        dispatchPropertyChange( CylinderProperty.AREAUV, null );
        dispatchPropertyChange( CylinderProperty.VOLUME, null );
        dispatchPropertyChange( RvDEItem.ItemProperty.CENTER, null );

        makeShapeObsolete();
        calculateInnerFields();
    }



    /**
     * Moves both end centres while keeping the absolute radius; old centres, height, lateral area,
     * volume and matrix are captured first so each change event can report them.
     */
    private void setCenterEnds(Point3d ptBottom, Point3d ptTop, boolean bInLocalSystem)
	{
        // On stocke les valeurs originales pour dispatcher les changements de proprietes

        Point3d oldBottom = getCenter_double(0, bInLocalSystem);
        Point3d oldTop = getCenter_double(1, bInLocalSystem);

        RvMeasurement<UnitOfLength> oldHeight = new RvMeasurement<>(UnitOfLength.METRE, getHeight(bInLocalSystem));
        RvMeasurement<UnitOfSurface> oldSurfaceUV = new RvMeasurement<>(UnitOfSurface.METRE2, areaUV(bInLocalSystem));
        RvMeasurement<UnitOfVolume> oldVolume = new RvMeasurement<>(UnitOfVolume.METRE3, volume(bInLocalSystem));


        // A copy of the matrix, so the CENTER change event keeps the pre-move frame after set_DUM
        // installs a new one.
        Mat4f matOld = getTransformationMatrix();

        // The absolute radius is taken from the current diameter, so moving the ends never resizes
        // the section.
        set_DUM(ptBottom, ptTop, 0.5 * getDiameter( false ) );

        dispatchPropertyChange(CylinderProperty.CENTER_BOTTOM, oldBottom);
        dispatchPropertyChange(CylinderProperty.CENTER_TOP, oldTop);
        dispatchPropertyChange(CylinderProperty.HEIGHT, oldHeight);
        dispatchPropertyChange(CylinderProperty.AREAUV, oldSurfaceUV);
        dispatchPropertyChange(CylinderProperty.VOLUME, oldVolume);
        dispatchPropertyChange(RvDEItem.ItemProperty.CENTER, matOld);

        makeShapeObsolete();
        calculateInnerFields();

	}

 /** @return la distance entre les deux centres, au moins egale a geometryEpsilon */
    public static float getCalculatedHeight(Point3f C1Abs,
                                           Point3f C2Abs)
    {
        // Floors the distance at geometryEpsilon so coincident ends still yield a positive height;
        // with both points at (1,2,3) the result is geometryEpsilon, not zero.
        return (float) Math.max(RvUtilGeom.distance( C1Abs, C2Abs ), RvAlgoSettings.geometryEpsilon);
    }

  /** @return la distance entre les deux centres, au moins egale a geometryEpsilon */
    public static double getCalculatedHeight(Point3d C1Abs,
                                             Point3d C2Abs)
    {
        // Double version of the same rule: the end distance, floored at geometryEpsilon.
        return Math.max(RvUtilGeom.distance( C1Abs, C2Abs ), RvAlgoSettings.geometryEpsilon);
    }

    /** @return un systeme de coordonnees centre au milieu de C1C2, d'axe C1C2 (axe Y par defaut si C1 == C2)
     * @param indexAxisInCalculatedMatrix place de l'axe du cylindre dans le systeme calcule. */
    public static RvCartesianSystem  getCalculatedCartesian(Point3d C1Abs,
                                                            Point3d C2Abs,
                                                            int indexAxisInCalculatedMatrix)
    {
        // The frame origin is the midpoint of the two ends, which matches the local system where
        // the ends sit at -height/2 and +height/2.
        Point3d C = RvUtilGeom.centre( C1Abs, C2Abs );

        // vecteurUnitaire yields null when the ends coincide, in which case data Y stands in as
        // the axis.
        Vector3d U = RvUtilGeom.vecteurUnitaire( C1Abs, C2Abs );
        if ( U == null )
        { U = RvUtilGeom.axisY(); }

        return getCalculatedCartesian(C, U, indexAxisInCalculatedMatrix);
    }

    /**
     * @param axis direction de l'axe du cylindre
     * @param indexAxisInCalculatedMatrix entre 0 et 2 */
    public static RvCartesianSystem  getCalculatedCartesian(Point3d CAbs,
                                                            Vector3d axis,
                                                            int indexAxisInCalculatedMatrix)
    {
        // A first system is built with the cylinder axis as vertical axis, only to obtain two
        // perpendicular directions from which the returned frame is assembled.
        RvCartesianSystem cartesian = new RvCartesianSystem();
        cartesian.setOrigin(CAbs);

        cartesian.setVerticalAxis(axis, true);

        Vector3d cylAxisX = null;
        Vector3d cylAxisY = null;
        // The first and second axes of the result are picked so that the cylinder axis lands in
        // the requested slot: 0 puts it in X, 1 puts it in Y, and any other value keeps the
        // vertical system's X and Y so the third axis carries it.
        switch ( indexAxisInCalculatedMatrix )
        {
            case 0 :
            {
                cylAxisX = cartesian.axisZ_double();
                cylAxisY = cartesian.axisX_double();
                break;
            }
            case 1 :
            {
                cylAxisX = cartesian.axisY_double();
                cylAxisY = cartesian.axisZ_double();
                break;
            }
            default :
            {
                cylAxisX = cartesian.axisX_double();
                cylAxisY = cartesian.axisY_double();
            }
        }

        // Systeme construit a partir des axes choisis
        RvCartesianSystem calculatedCartesian = new RvCartesianSystem();
        // The returned frame shares the origin and takes the two chosen directions; its third axis
        // is derived by setAxis from them.
        calculatedCartesian.setOrigin(CAbs);
        calculatedCartesian.setAxis(cylAxisX, cylAxisY, false, false);

        return calculatedCartesian;

    }

  //	 GETTERS
  /**
	 * @param bInLocalSystem
	 *            'true' = dans le systeme local cylindres, 'false' = dans le
	 *            systeme des donnees)
	 * 
	 * @return centre des bases du cylindre bottom=0, top=1 (null si le cylindre est
	 *         invalide)
	 */
    public Point3f getCenter(int topOrBottom,  // 0 == bottom, 1 == top
                             boolean bInLocalSystem)
	{
        // Returns null until the cylinder has been made valid, so callers that dereference the
        // result must have set its geometry first.
        if (!isValid()) return null;
        // Bottom is local (0,-h/2,0) and top (0,+h/2,0): with a local height of 4 the bottom
        // centre is (0,-2,0) before mapping.
        Point3f P = (topOrBottom == 0) ? new Point3f( 0, -m_height / 2f, 0 ) : new Point3f( 0, m_height / 2f, 0 );
        // Local points are mapped to the data system by the item's matrix, which brings in
        // translation, rotation and scale.
        if (!bInLocalSystem) {
            Mat4f myMtx = getTransformationMatrixByRef();
            myMtx.transform(P);
        }
		return P;
	}

    /**
     * Double copy of the float end centre, keeping the null result for an invalid cylinder.
     */
    public Point3d getCenter_double(int topOrBottom,  // 0 == bottom, 1 == top
                                   boolean bInLocalSystem)
    {
        Point3f Pf = getCenter(topOrBottom, bInLocalSystem);
        if (Pf == null) return null;
        return new Point3d(Pf);
    }

	/**
	 * @return le centre du cylindre.
	 */
    public Point3f getCenter(boolean bInLocalSystem)
    {
        // The cylinder centre is the local origin, so the data-system centre is just the matrix
        // applied to (0,0,0); null while invalid.
        if (!isValid()) return null;
        Point3f P = new Point3f();
        if (!bInLocalSystem) {
            Mat4f myMtx = getTransformationMatrixByRef();
            myMtx.transform(P);
        }

        return P;
    }

    /**
     * Double copy of the float centre, null while invalid.
     */
    public Point3d getCenter_double(boolean bInLocalSystem)
    {
        Point3f Pf = getCenter(bInLocalSystem);
        if (Pf == null) return null;
        return new Point3d(Pf);
    }

    /**
     * Rebuilds bounding boxes before flagging the item fully created, so code reacting to full
     * creation sees up-to-date boxes.
     */
    @Override
    public void doneCreating_DUM() { calculateInnerFields(); setFullyCreated(true); }

    // CONSTRUCTORS
    public RvGenericCylinderItem() { }

    /**
     * Puts the new item in group 0 of the current project and synchronises its parameters with the
     * application state.
     */
    public RvGenericCylinderItem(RvAppState appState, RvProject project) {
        super(appState, project);

        // Group id 0 is set without firing an event, as the item is still being constructed.
        setItemGroupId_insideCurrentProject( 0, false );
        initializeCustomFields();
    }

    /**
     * Reattaching to a project synchronises the custom parameters with the application state
     * again.
     */
    @Override
    public void setProject(RvAppState appState, RvProject project) {
        super.setProject(appState, project);
        initializeCustomFields();
    }

    /** Lecture des parametres texte (center, radius, height, createmode).
     * @return vrai si tous parametres ont pu etre analyses. */
    @Override
    @Deprecated
    public boolean setParameters_DUM(String params) {
        // Null or empty parameter text counts as fully analysed, and so does text the parser
        // cannot turn into a manager.
        if (params==null || "".equals(params)) return true;

        RvConfigurationManager paramMgr = RvDEItemHelper.parseItemParameters(params );
        boolean bEverythingCouldBeAnalyzed = true;
        if (paramMgr==null) return bEverythingCouldBeAnalyzed;

        // Each tag/value pair is matched case-insensitively on the tag; an unknown tag only clears
        // the result flag and the loop goes on with the next pair.
        Set<Map.Entry<Object, Object>> set = paramMgr.getiterableSet();
        for (Map.Entry<Object, Object> entry : set) {
            String tag    = (String) entry.getKey();
            String valStr = (String) entry.getValue();

            switch (tag.toLowerCase()) {
                case "center":
                {
                    // The centre needs at least three space-separated numbers, read as x, z, y in
                    // the text and stored as (-first, third, second), which swaps Y and Z and
                    // mirrors X.
                    String [] strSplit = valStr.split( " " );
                    float x = -Float.parseFloat(strSplit[0].trim() );
                    float y = Float.parseFloat(strSplit[2].trim() ); // attention au swap axes
                    float z = Float.parseFloat(strSplit[1].trim() );
                    setCenter_DUM(new Point3f(x, y, z));
                    break;

                }
                case "radius":
                {
                    // Radius text is doubled into a diameter and stored directly as a local value.
                    setDiameter_DUM(2f * Float.parseFloat(valStr), true );
                    break;
                }
                case "height":
                {
                    setHeight_DUM( Float.parseFloat(valStr), true );
                    break;
                }
                case "createmode":
                {
                    // The mode values are compared case-sensitively, so only the exact lowercase
                    // spellings select an autofit mode; anything else selects manual creation.
                    switch (valStr) {
                        case "autofit2pivots":
                        {
                            m_createMode =  CREATE_MODE_AUTOFIT_TWO_PIVOTS;
                            break;
                        }
                        case "autofit2pivotsstretch":
                        {
                            m_createMode =  CREATE_MODE_AUTOFIT_TWO_PIVOTS_STRETCH;
                            break;
                        }
                        case "autofit1pivot":
                        {
                            m_createMode =  CREATE_MODE_AUTOFIT_ONE_PIVOT;
                            break;
                        }
                        default:
                        {
                            m_createMode = CREATE_MODE_MANUAL;
                            break;
                        }
                    }
                    break;
                }
                default : {
                    // Reached for any tag other than center, radius, height or createmode.
                    bEverythingCouldBeAnalyzed = false;
                }
            }
        }
        return bEverythingCouldBeAnalyzed;

    }

    // PROPERTIES
    public enum CylinderProperty implements IProperty
    {
        /**
         * Properties exposed by the cylinder: the scriptable ones carry aliases, and each property
         * declares the field type that drives its display and unit conversion.
         */
        @Scriptable(aliases = "DIAMETER", providerClass = RvGenericCylinderItem.class) DIAMETER(TypeField.PIPE_DIAM),
        @Scriptable(aliases = "RADIUS", providerClass = RvGenericCylinderItem.class)   RADIUS(TypeField.PIPE_DIAM),
        @Scriptable(aliases= {"LENGTH", "HEIGHT"}, providerClass = RvGenericCylinderItem.class)          HEIGHT(TypeField.LENGTH),
        @Scriptable(aliases= {"CENTER_1"}, providerClass = RvGenericCylinderItem.class) CENTER_BOTTOM(TypeField.POSITION3),
        CENTER_BOTTOM_X(TypeField.LENGTH),
        CENTER_BOTTOM_Y(TypeField.LENGTH),
        CENTER_BOTTOM_Z(TypeField.LENGTH),

        @Scriptable(aliases= {"CENTER_2"}, providerClass = RvGenericCylinderItem.class) CENTER_TOP(TypeField.POSITION3),
        CENTER_TOP_X(TypeField.LENGTH),
        CENTER_TOP_Y(TypeField.LENGTH),
        CENTER_TOP_Z(TypeField.LENGTH),

        CENTER_AND_DIMS(TypeField.SCALAR_LIST),
        @Scriptable(aliases = "AREA_UV", providerClass = RvGenericCylinderItem.class) AREAUV(TypeField.SURFACE),
        @Scriptable(aliases = "AREA_BASE", providerClass = RvGenericCylinderItem.class) AREA_BASE(TypeField.SURFACE),
        @Scriptable(aliases = "VOLUME", providerClass = RvGenericCylinderItem.class) VOLUME(TypeField.VOLUME),;



        /**
         * Field type given at declaration and returned by getTypeField.
         */
        private TypeField m_typeField;

        CylinderProperty(TypeField typeField) { m_typeField = typeField; }
        @Override
        public TypeField getTypeField() { return m_typeField; }
    }

    /**
     * Cylinder properties are appended after the inherited ones, so generic item properties are
     * listed first.
     */
    @Override
    public Stream<IProperty> getAllPropertiesStream() {
        return Stream.concat(super.getAllPropertiesStream(),
                             Stream.of(CylinderProperty.values()));
    }

    /**
     * For cylinder properties, diameter, height, both end centres and base area follow the lock
     * state (read-only when locked, enabled otherwise); every other cylinder property is
     * read-only, and non-cylinder properties are left to the parent.
     */
    @Override
    public IProperty.EditableState isPropertyEditable(IProperty prop, Object context) {
        CylinderProperty propCyl = prop.as(CylinderProperty.class);
        if (propCyl != null ) {
            IProperty.EditableState editable = isLocked() ? IProperty.EditableState.READ_ONLY : IProperty.EditableState.ENABLED;
            switch (propCyl) {
                case DIAMETER :
                case HEIGHT :
                case CENTER_BOTTOM :
                case CENTER_TOP :
                case AREA_BASE :
                    return editable;
            }
            return IProperty.EditableState.READ_ONLY;
        }

        return super.isPropertyEditable(prop, context);
    }


    /**
     * Tube diameter and length are also answered so that the cylinder can be read through tube
     * properties; anything that is neither a tube nor a cylinder property goes to the parent.
     */
    @Override
    public Object getValue(IProperty prop) {
		boolean bInLocalSystem = false;

        RvGenericTubeItem.TubeProperty propTube = prop.as(RvGenericTubeItem.TubeProperty.class);
        if (propTube != null) {
            switch (propTube) {
                case DIAMETER :
                    return RvUtilUnits.metersToUser( getDiameter( bInLocalSystem ), propTube );

                case LENGTH :
                    return RvUtilUnits.metersToUser( getHeight( bInLocalSystem ), propTube );
            }
        }


        // Lengths, areas and volume are computed in the data system and converted to user units;
        // end centres come back as raw data-system points, while their single coordinates go
        // through the GUI transformation.
        CylinderProperty propCyl = prop.as(CylinderProperty.class);
        if ( propCyl == null ) { return super.getValue(prop); }

        switch ( propCyl ) {
            case DIAMETER :
                return RvUtilUnits.motorToUser( propCyl, getDiameter( bInLocalSystem ) );
            case RADIUS :
                return RvUtilUnits.motorToUser( propCyl, getDiameter( bInLocalSystem ) / 2 );
            case HEIGHT :
                return RvUtilUnits.motorToUser( propCyl, getHeight( bInLocalSystem ) );

            case CENTER_BOTTOM : return getCenter(0, bInLocalSystem );
            case CENTER_BOTTOM_X : return getCenterLid(0, RvCartesianSystem.AxisIndex.U );
            case CENTER_BOTTOM_Y : return getCenterLid(0,  RvCartesianSystem.AxisIndex.V );
            case CENTER_BOTTOM_Z : return getCenterLid(0, RvCartesianSystem.AxisIndex.W );

            case CENTER_TOP : return getCenter(1, bInLocalSystem );
            case CENTER_TOP_X :  return getCenterLid(1, RvCartesianSystem.AxisIndex.U );
            case CENTER_TOP_Y :  return getCenterLid(1, RvCartesianSystem.AxisIndex.V );
            case CENTER_TOP_Z :  return getCenterLid(1, RvCartesianSystem.AxisIndex.W );

            case AREAUV :
                return RvUtilUnits.motorToUser( propCyl, areaUV( bInLocalSystem ) );
            case AREA_BASE :
                return RvUtilUnits.motorToUser( propCyl, areaBase( bInLocalSystem ) );
            case VOLUME :
				return RvUtilUnits.motorToUser( propCyl, volume(bInLocalSystem) );

			// An enumerated cylinder property without a case here is logged and null is returned.
			default : Rvlog.logger.error("Unhandled "+getClass().getSimpleName()+".getValue("+ prop +")");
        }
        return null;
    }


    /**
     * Every listed cylinder property is rendered from getValue with Objects.toString, so a null
     * value becomes the text "null".
     */
    @Override
    public String getValueAsString(IProperty prop) {
        CylinderProperty propCyl = prop.as(CylinderProperty.class);
        if (propCyl==null) return super.getValueAsString(prop);

        switch (propCyl) {
            case DIAMETER : case RADIUS : case HEIGHT :
            case CENTER_BOTTOM : case CENTER_BOTTOM_X : case CENTER_BOTTOM_Y : case CENTER_BOTTOM_Z :
            case CENTER_TOP    : case CENTER_TOP_X    : case CENTER_TOP_Y    : case CENTER_TOP_Z    :
            case AREAUV : case AREA_BASE : case VOLUME : return Objects.toString(getValue(propCyl));

            default : Rvlog.logger.error("Unhandled "+getClass().getSimpleName()+".getValue("+ prop +")");
        }
        return null;
    }

    /**
     * The end centre is converted to GUI coordinates for a point property and the requested
     * component returned; any other axis index gives 0.
     */
    public double getCenterLid(int i, RvCartesianSystem.AxisIndex eAxis) {
        Tuple3 pt =
            RvTransformations.providerToGUI(RvPointPanel.TupleProperty.POINT3,
                                            getCenter(i, false),
                                            getRelatedProject(),
                                            null);

        // U, V and W map to the x, y and z components of the converted point.
        switch (eAxis)
        {
            case U: return pt.xd();
            case V: return pt.yd();
            case W: return pt.zd();
            default: return 0d;
        }
    }

    /**
     * Non-cylinder properties go to the parent; for a matrix or centre change the end centres are
     * captured beforehand and their change events are fired only if the parent reports success.
     */
    @Override
    public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEvents) {

        CylinderProperty propBox = prop.as(CylinderProperty.class);
        if ( propBox == null )
        {
            Object ptOldBottom = null;
            Object ptOldTop = null;

            if ( prop == RvDEItem.ItemProperty.MATRIX || prop == RvDEItem.ItemProperty.CENTER ) {
                ptOldBottom = getValue( CylinderProperty.CENTER_BOTTOM );
                ptOldTop = getValue( CylinderProperty.CENTER_TOP );
            }
            boolean bRes = super.setValueDirect( prop, newValue, bFireEvents );
            if ( bRes && ( prop == RvDEItem.ItemProperty.MATRIX || prop == RvDEItem.ItemProperty.CENTER ) ) {
                dispatchPropertyChange(CylinderProperty.CENTER_BOTTOM, ptOldBottom );
                dispatchPropertyChange( CylinderProperty.CENTER_TOP, ptOldTop );
            }
            return bRes;
        }

        boolean bInLocalSystem = false;
        // The old value is captured in user units before any change, so compileAndInformWorld can
        // report it once the edit is applied.
        Object valOld = getValue( prop );
        switch ( propBox ) {
            case DIAMETER :
            {
                // diametre en metres
                if ( ! ( newValue instanceof RvMeasurement<?> measurement ) ) {
                    Rvlog.logger.error(getName()+" setValue "+ prop+" invalid type.");
                    return false;
                }

                // Measurements of any dimension other than length are refused without logging.
                if ( ! measurement.is( DimensionUniverse.LENGTH ) ) { return false; }

                // The measurement is converted to metres and applied as a data-system diameter,
                // which setDiameter turns into local units with the current scale.
                double fDiameter = measurement.convertTo( UnitOfLength.METRE ).doubleValue();
                setDiameter( fDiameter, bInLocalSystem );
                break;
            }
            case HEIGHT :
            {
                // longueur
                if ( ! ( newValue instanceof RvMeasurement<?> m ) )
                {
                    Rvlog.logger.error(getName()+" setValue "+ prop+" invalid type.");
                    return false;
                }

                if ( ! m.is( DimensionUniverse.LENGTH ) ) { return false; }

                getAreaBaseMeasure(bInLocalSystem);

                double fHeight = m.convertTo( UnitOfLength.METRE ).doubleValue();
                setHeight( fHeight, bInLocalSystem );
                break;
            }

            case CENTER_BOTTOM :
            {
                // The opposite end is read first so that only the chosen end moves; both float and
                // double points are accepted, other types are logged and refused.
                Point3d  ptOldTop = getCenter_double( 1, bInLocalSystem );
                if (    newValue instanceof Point3f)
                {
                    setCenterEnds( new Point3d( (Point3f) newValue), ptOldTop, bInLocalSystem );
                } else if ( newValue instanceof Point3d )
                {
                    setCenterEnds( (Point3d) newValue, ptOldTop, bInLocalSystem );
                }
                else
                {
                    Rvlog.logger.error(getName()+" setValue "+ prop+" invalid type.");
                    return false;
                }

                break;
            }
            case CENTER_TOP :
            {
                Point3d ptOldBottom = getCenter_double( 0, bInLocalSystem );
                if (    newValue instanceof Point3f )
                {
                    setCenterEnds( ptOldBottom, new Point3d( (Point3f) newValue ), bInLocalSystem );
                } else if ( newValue instanceof Point3d )
                {
                    setCenterEnds( ptOldBottom, (Point3d) newValue, bInLocalSystem );
                }
                else
                {
                    Rvlog.logger.error(getName()+" setValue "+ prop+" invalid type.");
                    return false;
                }

                break;
            }


            // The base area is turned into a radius with r = sqrt(A/π): an area of π m² gives r =
            // 1 and a diameter of 2; a value that cannot be read as square metres is refused.
            case AREA_BASE :
                RvMeasurement<IRvUnit> m = RvMeasurement.toMeasurement( newValue, UnitOfSurface.METRE2 );
                if ( m == null ) { return false; }
                double r = Math.sqrt(  m.doubleValue() / Math.PI );
                RvMeasurement<IRvUnit> oldDia = getDiameterMeasure( bInLocalSystem );

                setDiameter( 2.d*r, bInLocalSystem );

                dispatchPropertyChange(CylinderProperty.DIAMETER, oldDia );
                break;

            // Lateral area and volume are derived quantities and cannot be set directly.
            case AREAUV :
			case VOLUME :
			{
                return false;
            }

            default:
            {
                Rvlog.logger.error("Unhandled "+getClass().getSimpleName()+".setValue("+ prop +")");
                return false;
            }
		}

        // Only successful edits reach this point, where the change is compiled and the old value
        // reported to listeners.
        compileAndInformWorld(prop, valOld, true, bFireEvents, false);
		return true;
	}


  // CALCULATE
 /** Ajuste le diametre (n'affecte pas le centre ni la direction) et notifie
  * les changements des surfaces et du volume. */
  private void setDiameter(double val, boolean bInLocalSystem) {

        // The sign is dropped and the value floored at geometryEpsilon, so -0.3 becomes 0.3 and 0
        // becomes geometryEpsilon; old areas and volume are captured before the diameter changes.
        if (val<0) { val=-val; }
        if (val<RvAlgoSettings.geometryEpsilon) { val= RvAlgoSettings.geometryEpsilon; }
        // Lateral area, volume and base area all depend on the diameter, so each gets its own
        // change event with its pre-edit value.
        RvMeasurement<UnitOfSurface> oldSurfaceUV = new RvMeasurement<>(UnitOfSurface.METRE2, areaUV( bInLocalSystem ));
        RvMeasurement<UnitOfVolume> oldVolume = new RvMeasurement<>(UnitOfVolume.METRE3, volume( bInLocalSystem ));
        RvMeasurement<UnitOfSurface> oldArea = getAreaBaseMeasure( bInLocalSystem );

        setDiameter_DUM( val, bInLocalSystem );

        dispatchPropertyChange(CylinderProperty.AREAUV, oldSurfaceUV );
        dispatchPropertyChange(CylinderProperty.VOLUME, oldVolume );
        dispatchPropertyChange(CylinderProperty.AREA_BASE, oldArea );
    }

    /**
     * Same clamping as setDiameter; only lateral area and volume depend on the height, so base
     * area is not reported.
     */
    private void setHeight(double val, boolean bInLocalSystem) {
        if (val<0) { val=-val; }
        if ( val < RvAlgoSettings.geometryEpsilon ) { val = RvAlgoSettings.geometryEpsilon; }
        RvMeasurement<UnitOfSurface> oldSurfaceUV = new RvMeasurement<>(UnitOfSurface.METRE2, areaUV( bInLocalSystem ));
        RvMeasurement<UnitOfVolume> oldVolume = new RvMeasurement<>(UnitOfVolume.METRE3, volume( bInLocalSystem ));
        setHeight_DUM(val, bInLocalSystem);
        dispatchPropertyChange(CylinderProperty.AREAUV, oldSurfaceUV);
        dispatchPropertyChange(CylinderProperty.VOLUME, oldVolume);
    }

    @Override
    public boolean allowsVertexInsertionOrDeletion() { return false; }

    /**
     * Custom fields are synchronised with the application state without the flag that the parent
     * call would pass as true.
     */
    @Override public void initializeCustomFields() { synchronizeParametersWithAppState(false); }

	/**
	 * Calcule les boites englobantes locale et dans le systeme des donnees,
	 * ainsi que la taille du manipulateur.
	 */
    @Override
	public void calculateInnerFields() {
		// Zero dimensions are replaced with geometryEpsilon so boxes, geometry and divisions never
		// work on a degenerate cylinder.
		if (m_diameter == 0) { m_diameter = (float)RvAlgoSettings.geometryEpsilon; }
        if (m_height == 0) { m_height = (float)RvAlgoSettings.geometryEpsilon; }

        // Setting the current matrix again lets the setter re-derive its dependent state; any
        // exception is only logged at debug level.
        try { // Recale la matrice
            setTransformationMatrix_DUM(getTransformationMatrix());
        } catch (Exception e) { Rvlog.logger.debug( Rvlog.toString(e)); }

		Mat4f myMtx = getTransformationMatrix();

        // The inner box spans ±radius in X and Z and ±half-height in Y, all in local units.
        m_innerBB = new RvBoundingBox();
        m_BB = new RvBoundingBox();
        float halfHlocal = m_height / 2f;
        float Rlocal     = m_diameter / 2f;
        m_innerBB.add( -Rlocal, -halfHlocal, -Rlocal );
        m_innerBB.add( Rlocal, halfHlocal, Rlocal );

        // The data box is the hull of the eight transformed corners of the local box, so a rotated
        // cylinder gets an axis-aligned box that encloses it.
        Point3f P = new Point3f();
        for (int i = 0; i < 8; i++) {
            P.set(m_innerBB.corner(i, false));
            myMtx.transform(P);
            m_BB.add(P);
        }
        if ( m_BB.isValid() ) {
            // Example with scale 1, diameter 2 and height 6: the local box lengths are 2, 6 and 2,
            // so min(2, max(6, 2)) = 2 and the handle size is 2.2.
            m_manipulatorSize = 1.1f * getTransformationScale() * (float)Math.min( m_innerBB.lengthX(), Math.max( m_innerBB.lengthY(), m_innerBB.lengthZ() ) );
        }

        // Runs after the boxes are rebuilt so the octree link uses the new extent.
        updateModelOctreeLink();
	}

	/**
	 * NON SATELLITE
	 */
    @Override
	public Object createGeometryInstance() {
        // CREATION DE LA GEOMETRIE : CYLINDER REEL
        Object geometry = RvGeometryManager.createCylinderGeometry( m_diameter, m_height, 24, m_bWithSections );
		// The geometry is built from local diameter and height with 24 segments around the section
		// and the section flags.
		return geometry;
	}

	/**
     * Geometrie satellite de l'objet 3D
	 */
    @Override
    public BranchGroup getLocalGeometrySatelliteBranchGroup(RvCanvas3D canvas) {
        // Without a canvas there is no satellite branch group.
        if (canvas == null) {
			return null;
		}

        // CREATION DE LA GEOMETRIE TANDEM SATELLITE : BRANCHGROUP VIDE
        BranchGroup satelliteBG = new BranchGroup();

        MAGNET:
        {
            // MISE A JOUR DES ENVELOPPES POUR L'AIMANT
            DE:
            {
                RvDEItem userData = this;

                // The data-to-shape matrix is the inverse of a copy of the shape-to-data matrix,
                // so the item's own matrix is left untouched.
                Mat4f matFromShapeToData = getCopyMatrixFromShapeToData();
                Mat4f matFromDataToShape = new Mat4f(matFromShapeToData);
                matFromDataToShape.invert();

                // Magnet support shapes are added according to selection, hover state, behaviour
                // and colour in the given canvas.
                RvEditContextManager.addMagnetSupportShapes(satelliteBG,
                                                            canvas,
                                                            isSelected(),
                                                            isHovered(),
                                                            getBehaviorType(canvas.panel()),
                                                            getBasisColor(),
                                                            matFromDataToShape,
                                                            getRelatedProject());
            }
        }

		return satelliteBG;
	}


	/**
	 * Each line has the form TAG::value; diameter and height are read into local fields, and
	 * translation and axis lines are fed into a matrix that starts as identity.
	 */
	@Override
	public void instantiateInnerFieldsWithThisDescription(List<String> lines,
                                                          RvSiteStructure siteStructure)
	{
        // PREPROCESS
        m_diameter = 0;
        // Both dimensions start at zero, so a description without DIAMETER or HEIGHT ends up with
        // geometryEpsilon for it after calculateInnerFields.
        m_height = 0;
        Mat4f mtx = new Mat4f();
        mtx.setIdentity();
        for ( String line : lines )
		{
			// A line without "::" keeps its whole text as tag with an empty value; tags not listed
			// below are ignored.
			String[] tmpSplit = line.split("::");
			String tag = tmpSplit[0];
			String dataStr = (tmpSplit.length == 2) ? tmpSplit[1] : "";
			switch (tag) {
                case "DIAMETER" : {
                    m_diameter = Float.parseFloat(dataStr.trim());
                    break;
                }
                case "HEIGHT" : {
                    m_height = Float.parseFloat(dataStr.trim());
                    break;
                }
                case "TRANSLATION" :
                case "AXIS X"      :
                case "AXIS Y"      :
                case "AXIS Z"      : {
                    // Translation and axis lines fill the matching parts of the same matrix, so
                    // their order does not matter.
                    RvMatrixTransformation.feedMatrix(tmpSplit, mtx);
                    break;
                }
            }

        }
        // The item is marked valid and gets its matrix before the boxes are computed and the item
        // is flagged fully created.
        setValid();
        setTransformationMatrix_DUM(mtx);

        calculateInnerFields();
        setFullyCreated(true);

	}


	/**
	 * Produces the text read back by instantiateInnerFieldsWithThisDescription: matrix lines
	 * followed by DIAMETER and HEIGHT in local units.
	 */
	@Override
	public List<String> getMyInnerDescription()
	{

		List<String> lines = RvMatrixTransformation.getMatrixDescriptionAsList(getTransformationMatrixByRef());
		// The space after "::" is harmless since the reader trims the value before parsing.
		lines.add("DIAMETER:: "+m_diameter);
		lines.add("HEIGHT::"+m_height);
		return lines;
	}

	// CONSTRUCTION
	@Override
	public void resumeGhostMode() { }

    /**
     * Creation keeps asking for a cloud point until the diameter point has been given or the item
     * has been flagged fully created.
     */
    @Override
    public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager,
                                                        RvCanvas3D srcCanvas)
    {
        if (!m_orthoDefined) { return true; }
        return false;
	}

/**
 * Only records the flag; vertex insertion itself is refused by allowsVertexInsertionOrDeletion.
 */
@Override public void setInsertVertexMode( boolean val ) { m_bInsertVertexModeIsOn = val; }

/**
 * Marking the item fully created also marks the diameter as defined, so it stops requiring cloud
 * points.
 */
@Override
	public void setFullyCreated(boolean val)
	{
        if ( val ) { m_orthoDefined = true; }
        super.setFullyCreated(val);
    }

    /**
     * Counter read by the prepare and finish stages of creation.
     */
    @Override
    public void incrementNbClicks() { m_nbClicks++; }




	/**
	 * Runs before each creation stage; on the first click it installs a vertex manager as user
	 * data unless one is already there.
	 */
	@Override
	public void updateStructureAtGivenStage_prepare(
        String stageKey,
        RvEditContextManager editContextManager,
								RvCanvas3D srcCanvas,
        RvPanelActionHelper.RvPanelMouseEvent me, int mousePosPivotX,
		int mousePosPivotY, Point3d clickedPoint,
								boolean bIsAPointOfTheCloud,
        RvLocator locator) {


        // Initialisation du gestionnaire de vertex au premier clic
        if ( editContextManager != null ) {
            // The instanceof test keeps a manager from an earlier stage and replaces any other
            // kind of user data.
            if ( m_nbClicks == 1 && ! ( editContextManager.getUserData() instanceof RvLineEigenVertexManager))
            {
                RvLineEigenVertexManager vertexManagers = new RvLineEigenVertexManager();
				editContextManager.setUserData(vertexManagers);
			}

        }
    }



	/**
	 * Creation finishes exactly when the click count equals the threshold of the current mode; a
	 * count beyond the threshold does not report completion again.
	 */
	@Override
	public boolean updateStructureAtGivenStage_finish(
        String stageKey,
		RvEditContextManager editContextManager, RvCanvas3D srcCanvas,
        RvPanelActionHelper.RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY, Point3d clickedPoint,
        boolean bIsAPointOfTheCloud, RvLocator locator )
	{
        // Stays false while clicks remain, telling the caller to continue creation.
        boolean bIsNowFullyCreatedByThisAction = false;

        // CAS 1 D'ARRET DE LA CREATION
        if (m_createMode == CREATE_MODE_AUTOFIT_TWO_PIVOTS) {
            // Both two-pivot modes need two clicks, the axis ends.
            if (m_nbClicks == nbClicksNeededForCreation_createModeAutofit_two_pivots )
            {
                bIsNowFullyCreatedByThisAction = true;
            }
        }
        // CAS 1 BIS D'ARRET DE LA CREATION - MEME MODELE QUE LE CAS 1
        else if (m_createMode == CREATE_MODE_AUTOFIT_TWO_PIVOTS_STRETCH) {
            if (m_nbClicks == nbClicksNeededForCreation_createModeAutofit_two_pivots )
            {
                bIsNowFullyCreatedByThisAction = true;
            }
        }
        // CAS 2 D'ARRET DE LA CREATION
        else if (m_createMode== CREATE_MODE_AUTOFIT_ONE_PIVOT) {
            if (m_nbClicks == nbClicksNeededForCreation_createModeAutofit_one_pivot )
            {
                bIsNowFullyCreatedByThisAction = true;
            }
        }
        // CAS 3 D'ARRET DE LA CREATION
        else {
            // Manual mode and any unknown mode value need three clicks.
            if (m_nbClicks == nbClicksNeededForCreation_createModeManual)
            {
                bIsNowFullyCreatedByThisAction = true;
            }
        }

        return bIsNowFullyCreatedByThisAction;
	}


	/**
	 * Autofit modes start fitting once creation is complete; manual mode does nothing here.
	 */
	@Override
	public void finishFullCreation(Object concernedData,
							  RvSiteStructure siteStructure)
	{

        // Both two-pivot modes run the same task; only the stretch flag passed to the fit differs.
        if ( m_createMode == CREATE_MODE_AUTOFIT_TWO_PIVOTS
          || m_createMode == CREATE_MODE_AUTOFIT_TWO_PIVOTS_STRETCH) {
            // Fitting needs the canvas that carried the creation, used to get the point of view's
            // locator; other data ends the call without fitting.
            if (concernedData == null) { return; }
            if (!(concernedData instanceof RvCanvas3D)) { return; }
            RvCanvas3D canvas = (RvCanvas3D) concernedData;
            // A canvas without a point of view yields a null locator, which the fit then receives
            // as is.
            RvPov pov = canvas.getPointOfView();
            RvLocator locator = (pov != null) ? pov.usedLocator() : null;
            final RvGenericCylinderItem thisCylinder = this;
            // The fit runs in a background task with a progress bar shown during the work.
            RvTask task = new RvTask() {
                @Override
                public Integer doInBackground() {

                    super.doInBackground();

                    int progress = 0;
                    setProgress(progress);

                    if (m_progressBar != null) m_progressBar.setMyComponentsVisible(true, false, true,
                        "Fitting de cylindre",
                        0);

                    // Fits from the current axis and end centres, using the application's octree
                    // segmentation setting, the possible-cylinder field as mask and two ancestor
                    // levels for point search.
                    boolean bFitted = thisCylinder.fitToPointCloud(
                                            locator,
                                            RvAppState.POC_SETTING_USE_OCTREE_SEGMENTATION,
                                            RvPanoramicSegmentationHelper.FIELD_isPossibleCylinder,
                                            m_createMode == CREATE_MODE_AUTOFIT_TWO_PIVOTS_STRETCH,
                                            2 );

					// On failure an error dialog is shown and the cylinder is deleted by force,
					// but only when an application state exists; progress still reaches 100 either
					// way.
					if (!bFitted) {
                        if (appState() != null) {
                            String text = RvTranslation.getString("RvCylinderItem.ttc.autofitError" );
                            String title = RvTranslation.getString("RvCylinderItem.ttc.autofitErrorTitle" );
                                                  JOptionPane.showMessageDialog( appState().getApplicationFrame(), text, title, JOptionPane.ERROR_MESSAGE);
                            appState().deleteItemForced( thisCylinder );
                        }
					}

                    progress = 100;

                    setProgress(Math.min(progress, 100));
                    if(m_progressBar != null) m_progressBar.setMyComponentsVisible(false);
                    return null;
                }

            };
            task.execute();
        }

        else if ( m_createMode == CREATE_MODE_AUTOFIT_ONE_PIVOT )
        {
            // The one-pivot mode also requires a canvas as data, but it does not read a locator
            // from it.
            if (concernedData == null) { return; }
            if (!(concernedData instanceof RvCanvas3D)) { return; }
            final RvGenericCylinderItem thisCylinder = this;

            class Task extends RvTask {

                @Override
                public Integer doInBackground() {
                    super.doInBackground();

                    int progress = 0;
                    setProgress(progress);

                    if (m_progressBar != null) m_progressBar.setMyComponentsVisible(true, false, true,
                        "Fitting de cylindre",
                        0);

                    LongTask:
                    {
                        String fitType = "";
                        // The bottom centre of the item as created serves as the pivot for the
                        // detection.
                        Point3d pivotInDataSys = thisCylinder.getCenter_double(0, false);


                        boolean bUseOctreeSegmentationForDistanceCalculation = RvAppState.POC_SETTING_USE_OCTREE_SEGMENTATION;
                        RvMessageManager msgMgr = new RvMessageManager();
                        boolean bFitted =
                            thisCylinder.fitFromOnePivot( pivotInDataSys,
                                2,
                                bUseOctreeSegmentationForDistanceCalculation,
                                RvPanoramicSegmentationHelper.FIELD_isPossibleCylinder,
                                msgMgr);

                        // A failed detection shows the same error dialog and force-deletes the
                        // cylinder as the two-pivot path.
                        if (!bFitted) {
                            if (appState() != null) {
                                String text = RvTranslation.getString("RvCylinderItem.ttc.autofitError" );
                                String title = RvTranslation.getString("RvCylinderItem.ttc.autofitErrorTitle" );
                                JOptionPane.showMessageDialog( appState().getApplicationFrame(), text, title, JOptionPane.ERROR_MESSAGE);
                                appState().deleteItemForced( thisCylinder );
                            }
						}
                    }
                    progress = 100;

                    setProgress(Math.min(progress, 100));
                    if (m_progressBar != null) m_progressBar.setMyComponentsVisible(false);
                    return null;
                }
            }

            Task task = new  Task();
            task.execute();

        }

	}

	/**
	 * Reconstruit le cylindre a partir des vertex cliques : les deux premiers donnent l'axe,
	 * le troisieme (optionnel) donne le diametre.
	 */
    private boolean updateMeWithVertices(List<Point3f> calculatedVerticesSameProject) {
        // Rebuilds the cylinder from creation points; a null or empty list leaves the item
        // untouched and returns false.
        if ( RvUtil.isNullOrEmpty( calculatedVerticesSameProject )) { return false; }

        // With a single point both ends are that point, so getCalculatedHeight floors the height
        // at geometryEpsilon.
        Point3d p1 = new Point3d( calculatedVerticesSameProject.get(0) );
        Point3d p2 = new Point3d(calculatedVerticesSameProject.size() > 1 ?
                                 calculatedVerticesSameProject.get(1) :
                                 calculatedVerticesSameProject.get(0));
        // The third point, when present, sets the diameter; a fourth or later point is ignored.
        Point3d pOrtho = (calculatedVerticesSameProject.size() > 2 ?
                          new Point3d(calculatedVerticesSameProject.get(2)) :
                          null);

        Point3d c1 = null;
        Point3d c2 = null;
        double fRadius = 0.0D;

        // The second and third points are taken as opposite sides of the section: the radius is
        // half their distance, floored at geometryEpsilon.
        if ( (pOrtho != null) ) {
            fRadius = Math.max( 0.5*RvUtilGeom.distance( p2, pOrtho ), RvAlgoSettings.geometryEpsilon);

            Vector3d V = RvUtilGeom.vecteurUnitaire( p2, pOrtho );

            // Both clicked points are pushed by the radius towards the third point, so they lie on
            // the surface and the axis passes through the section centre: with the second point at
            // (0,0,0) and the third at (2,0,0), the radius is 1 and the top centre becomes
            // (1,0,0).
            c1 = RvUtilGeom.additionne( p1, V, fRadius );
            c2 = RvUtilGeom.additionne( p2, V, fRadius );
            m_orthoDefined = true;
        }
        else {
            // Without a diameter point the clicked points are used as axis ends with zero radius,
            // which calculateInnerFields then lifts to geometryEpsilon.
            c1 = p1;
            c2 = p2;
            fRadius = 0;
        }

        set(c1, c2, fRadius, true );

        return true;
    }

	// VERTEX CREATION
    @Override
    public boolean updateStructureAtGivenStage_createModeCreateVertex(RvEditContextManager editContextManager,
                                                                      RvCanvas3D srcCanvas,
                                                                      RvPanelActionHelper.RvPanelMouseEvent me,
                                                                      int mousePosPivotX,
                                                                      int mousePosPivotY,
                                                                      Point3d clickedPoint,
                                                                      boolean bIsAPointOfTheCloud,
                                                                      RvLocator locator) {
        // RvLineEigenVertexManager a ete stocke dans le contextmanager comme un UserData
        RvLineEigenVertexManager vertexManagers = null;
        // The manager installed at the first click is read back from the edit context; with none
        // there, nothing is done.
        if (editContextManager != null) { vertexManagers = (RvLineEigenVertexManager) editContextManager.getUserData(); }
        if (vertexManagers == null) { return false; }

        // The manager records the click; the cylinder is then rebuilt from its calculated vertices
        // only if something was done.
        boolean bSomethingWasDone = vertexManagers.updateStructureAtGivenStage_createModeCreateVertex(editContextManager, srcCanvas, me,
                                                                                                      mousePosPivotX, mousePosPivotY,
                                                                                                      clickedPoint, bIsAPointOfTheCloud,
                                                                                                      locator,
                                                                                                      this,
                                                                                                      null,
                                                                                                      null,
                                                                                                      false,
                                                                                                      true,
                                                                                                      true);

        if ( ! bSomethingWasDone ) { return false; }

        // Copies of the "CALCULATED VERTEX" list are used, so rebuilding cannot alter the
        // manager's own points.
        return updateMeWithVertices(vertexManagers.getCopyVertices("CALCULATED VERTEX", null));
    }

    /** Method called when the mouse is dragged. The vertex manager stored as user data
     * in editContextManager is updated */
    @Override
    public boolean updateStructureAtGivenStage_createModeMoveVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas,
                                                                    RvPanelActionHelper.RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY, Point3d clickedPoint,
                                                                    boolean bIsAPointOfTheCloud, RvLocator locator) {

        // Same lookup of the vertex manager as for vertex creation; without one the drag is
        // ignored.
        RvLineEigenVertexManager vertexManagers = null;
        if (editContextManager != null) { vertexManagers = (RvLineEigenVertexManager) editContextManager.getUserData(); }
        if (vertexManagers == null) { return false; }

        // While at most two calculated vertices exist, the moving point is flagged as needing a
        // cloud point; the diameter point after them may be free.
        boolean bNeedsRealPoint = (vertexManagers.nbCalculatedVertices() <= 2);

        boolean bSomethingWasDone = vertexManagers.updateStructureAtGivenStage_createModeMoveVertex(editContextManager,
                                                                                                    srcCanvas, me, mousePosPivotX, mousePosPivotY,
                                                                                                    clickedPoint, bNeedsRealPoint,locator,
                                                                                                    getRelatedProject(),
                                                                                                    null,
                                                                                                    null,
                                                                                                    false,
                                                                                                    true,
                                                                                                    true);

        if ( ! bSomethingWasDone ) { return false; }
        // Each drag step rebuilds the cylinder from the manager's current points, giving live
        // feedback.
        return updateMeWithVertices(vertexManagers.getCopyVertices("CALCULATED VERTEX", null));
    }

	/**
	 * Drags an end centre along the axis, or a box corner to change the diameter; it needs a
	 * selected vertex and a structure modification manager.
	 */
	@Override
	public boolean updateStructureAtGivenStage_modificationVertex(RvEditContextManager editContextManager,
                                                                  RvCanvas3D srcCanvas,
                                                                  RvPanelActionHelper.RvPanelMouseEvent me,
                                                                  int mousePosPivotX, int mousePosPivotY,
                                                                  Point3d clickedPoint,
                                                                  boolean bIsAPointOfTheCloud,
                                                                  RvLocator locator)
    {
        boolean bSomethingWasDone = false;

        // ***********************************************************************
        // Verification de la possibilite ou non de faire la modification
        // ***********************************************************************

        if (selectedVertexIndex() == -1) { return false; }
		
        // The structure modification manager holds state shared across drag steps, such as the
        // pivot vertex.
        RvConfigurationManager structureModificationManager = editContextManager != null ?
                                                              editContextManager.getStructureModificationManager() :
                                                              null;
        if (structureModificationManager == null) { return false; }

        // ***********************************************************************
        // Recherche des intersections pour manipulation des points de controle
        // ***********************************************************************

        IRvProject myProject = getRelatedProject();

        // Mouse positions and rays for both the current and the pivot mouse position are expressed
        // in the data system.
        Point3d mousePointAtInDataSys = new Point3d();
        Point3d mousePivotPointAtInDataSys = new Point3d();
        Vector3d mouseDirectionInDataSys = new Vector3d();
        Vector3d mouseDirectionPivotInDataSys = new Vector3d();
        // The canvas must be non-null here, as its support fields are read without a check.
        RvCanvas3DSupportFields supportFields = srcCanvas.getSupportFields(myProject);
        supportFields.getMouseInfoInDataSystem(me.mouseX, me.mouseY, mousePosPivotX, mousePosPivotY,
                                               myProject,
                                               mousePointAtInDataSys, mousePivotPointAtInDataSys,
                                               mouseDirectionInDataSys, mouseDirectionPivotInDataSys);


        Point2d mousePosition =  new Point2d(me.mouseX, me.mouseY);
        Point2d mousePositionPivot =  new Point2d(mousePosPivotX, mousePosPivotY);

        // ***********************************************************************
        // Application du deplacement
        // ***********************************************************************

        Point3d pivotVertex = (Point3d) structureModificationManager.getConfigurationItem("PIVOT VERTEX");
        // The selected vertex is stored as pivot on the first drag step, so each later step
        // measures the motion from where the drag started rather than accumulating.
        if (pivotVertex == null) {
            pivotVertex = new Point3d( getCopyVertex(selectedVertexIndex(),false) );
            structureModificationManager.setConfigurationItem("PIVOT VERTEX", pivotVertex );
        }

        // On deplace les points P1 et P2
        if (selectedVertexIndex()<=2) {
            // Indices 0, 1 and 2 move an end along the axis: 0 moves the bottom and the other two
            // the top.
            int bottomOrTop = (selectedVertexIndex()==0) ? 0 : 1;
            bSomethingWasDone = setCenterEnds( bottomOrTop, mousePosition, mousePositionPivot, srcCanvas);

        } else {
            // On deplace un coin : ajuste le diametre
            int bottomOrTop = ((selectedVertexIndex()-3) < 4) ? 0 : 1;

            // Corner indices 3 to 6 are bottom corners and 7 to 10 top corners; the motion is
            // measured along the line from the matching end centre through the pivot corner.
            Point3f center = getCenter( bottomOrTop, false );
            Vector3d pivotCornerDirection = RvUtilGeom.vecteurUnitaire( center, pivotVertex );

            // Both mouse rays are intersected with that line; without an intersection for the
            // pivot ray the drag step is dropped.
            Point3d pivotInter = RvUtilGeom.intersectionDroiteDroite(mousePivotPointAtInDataSys, mouseDirectionPivotInDataSys,
                                                                     center, pivotCornerDirection, false);
            if (pivotInter == null) return false;

            Point3d currentInter = RvUtilGeom.intersectionDroiteDroite(mousePointAtInDataSys, mouseDirectionInDataSys,
                                                                      center, pivotCornerDirection, false);

            // The displacement between the two intersections is projected on the corner direction,
            // so only motion away from or towards the centre counts.
            Vector3d translationProposition = RvUtilGeom.vecteur( pivotInter, currentInter );
            double scal = RvUtilGeom.produitScalaire( translationProposition, pivotCornerDirection );
            Point3f newCorner = new Point3f( RvUtilGeom.additionne( pivotVertex, pivotCornerDirection, scal ) );
            // The moved corner is brought back into the local system, where its x coordinate
            // equals the new radius.
            Mat4f myMtxInverse = getTransformationMatrixInverse();
            myMtxInverse.transform( newCorner );

            // Example: a corner moved to local x = -1.25 gives a radius of 1.25 and a diameter of
            // 2.5.
            double newRadiusLocal = Math.abs( newCorner.x );

            RvMeasurement<UnitOfLength> diameter = new RvMeasurement<>(UnitOfLength.METRE, 2d * newRadiusLocal );
            // Applied through the property setter, so unit handling, events and the world update
            // are the same as for a typed value.
            setValueDirect( CylinderProperty.DIAMETER, diameter, true );
            bSomethingWasDone = true;
        }

		return bSomethingWasDone;
	}
	

    /**
     * Moves one end along the current axis from mouse motion and keeps the other end; refuses an
     * invalid cylinder or an index other than 0 or 1.
     */
    protected boolean setCenterEnds(int bottomOrTop, // 0 == bottom, 1 == top
                                    Point2d     mousePosition,
                                    Point2d     mousePositionPivot,
                                    RvCanvas3D canvas)
    {
        if (! isValid() ) return false;
        if ( !(bottomOrTop == 0 || bottomOrTop == 1) ) return false;

        boolean bInLocalSystem = false;
        // The motion between pivot and current mouse positions is projected onto the axis line
        // through the bottom centre, whichever end is moved.
        Point3f nouvellesCoordonnees =
                RvDEItemHelper.moveAlongAxis(getCenter(0, false),
                                             getAxis(false),
                                             mousePosition,
                                             mousePositionPivot,
                                             canvas,
                                             getRelatedProject());

        Point3d ptOldBottom = getCenter_double(0, bInLocalSystem);
        Point3d ptOldTop = getCenter_double(1, bInLocalSystem);
        // The getters return fresh points, so setting one of them changes only the local copy
        // before the ends are applied together.
        if ( bottomOrTop == 0 ) {ptOldBottom.set(nouvellesCoordonnees); } else {ptOldTop.set(nouvellesCoordonnees);}

        setCenterEnds(ptOldBottom, ptOldTop,  bInLocalSystem );
        return true;
    }


	/**
	 * End centres are tested first and win over corners; corners of the bottom square map to 3 to
	 * 6 and of the top square to 7 to 10, and -1 means nothing is hovered.
	 */
	@Override
    public int getHoveredVertexIndex( int mouseX, int mouseY,
                                      RvCanvas3D canvas,
                                      Point3d eye,
                                      double distanceThresholdPix)
    {
        if (!isValid()) { return -1; }
        IRvProject myProject = getRelatedProject();
        // pointIsHovered returns positive infinity when the point is out of reach, so any finite
        // distance counts as a hover.
        if ( RvCanvas3DHelper.pointIsHovered( mouseX, mouseY, IRvProject.data2Common( getCopyVertex(0, false), myProject) , canvas, distanceThresholdPix ) != Double.POSITIVE_INFINITY ) { return 0; }
        if ( RvCanvas3DHelper.pointIsHovered( mouseX, mouseY, IRvProject.data2Common( getCopyVertex(1, false), myProject) , canvas, distanceThresholdPix ) != Double.POSITIVE_INFINITY ) { return 1; }

        // Coins des deux bases
        int hoveredVertexIndex = RvCanvas3DHelper.getHoveredVertexIndex(mouseX, mouseY,
                                                                        getCopyBoxSurfaceInCommonSystem(0),
                                                                        null,
                                                                        canvas,
                                                                        distanceThresholdPix);

        // The bottom square lists corners in the same order as corners 0 to 3, so adding 3 gives
        // the vertex index.
        if (hoveredVertexIndex != -1) { return 3 + hoveredVertexIndex; }


        hoveredVertexIndex = RvCanvas3DHelper.getHoveredVertexIndex(mouseX, mouseY,
                                                                    getCopyBoxSurfaceInCommonSystem(1),
                                                                    null,
                                                                    canvas, distanceThresholdPix);
        // Top square corners follow the four bottom ones, hence the extra 4.
        if (hoveredVertexIndex != -1) { return 3 + hoveredVertexIndex + 4; }

        return -1;
	}

    /**
     * Two end centres, one slot at index 2 that has no point, and eight box corners.
     */
    @Override
    public int nbVertices() { return 3 + 8; }

    /**
     * Index 0 and 1 give the end centres, index 2 gives null, and 3 to 10 give box corners 0 to 7;
     * an invalid cylinder gives null for all.
     */
    @Override
    public Point3f getCopyVertex(int i, boolean bInLocalSystem) {
        if ( !isValid() ) { return null; }
        if (i == 0) { return getCenter(0, bInLocalSystem); }
        if (i == 1) { return getCenter(1, bInLocalSystem); }
        if (i == 2) { return null; }

        int cornerInd = i - 3;
        return getCopyBoxCorner(cornerInd, bInLocalSystem);
    }

    /** @param cornerInd de 0 à 7, base en premier. */
    private Point3f getCopyBoxCorner(int cornerInd, boolean bInLocalSystem) {
        // Corners go round the bottom square (0 to 3) then the top square (4 to 7) in the same
        // order; an index outside 0 to 7 leaves the point at the local origin, which maps to the
        // centre.
        Mat4f myMtx = getTransformationMatrixByRef();

        float r = .5f * getDiameter( true );     // diam local
        float halfH = .5f * getHeight( true );   // height locale

        Point3f Plocal = new Point3f();
        // Corner 0 is (-r,-h/2,-r): with a local diameter of 2 and height of 4 it is (-1,-2,-1).
        if ( cornerInd == 0 ) { Plocal.set( -r, -halfH, -r ); }
        else if ( cornerInd == 1 ) { Plocal.set( r, -halfH, -r ); }
        else if ( cornerInd == 2 ) { Plocal.set( r, -halfH, r); }
        else if ( cornerInd == 3 ) { Plocal.set( -r, -halfH, r ); }
        else if ( cornerInd == 4 ) { Plocal.set( -r, halfH, -r ); }
        else if ( cornerInd == 5 ) { Plocal.set( r, halfH, -r ); }
        else if ( cornerInd == 6 ) { Plocal.set( r, halfH, r ); }
        else if ( cornerInd == 7 ) { Plocal.set( -r, halfH, r ); }

        // Without a matrix the corner is returned in local coordinates even when data coordinates
        // were asked for.
        if ( !bInLocalSystem && myMtx != null ) { myMtx.transform(Plocal); }
        return Plocal;
    }


    /**
     * Builds one end square as four corners in the order of getCopyBoxCorner, each mapped to data
     * only when a matrix exists.
     */
    @Deprecated
    private List<Point3f> getCopyBoxSurface(int bottomOrTop, boolean bInLocalSystem) { // 0 == bottom, 1 == top
        Mat4f myMtx = getTransformationMatrixByRef();

        float r = .5f * getDiameter( true );     // diam local
        float halfH = .5f * getHeight( true );   // height locale
        float sign = (bottomOrTop == 0) ? -1 : 1;

        List<Point3f> poly = new ArrayList<>();
        Point3f Plocal = new Point3f( -r, sign*halfH, -r );
        if (!bInLocalSystem && myMtx != null) { myMtx.transform(Plocal); }
        poly.add( Plocal );
        Plocal = new Point3f(  r, sign*halfH, -r );
        if (!bInLocalSystem && myMtx != null) { myMtx.transform(Plocal); }
        poly.add( Plocal );
        Plocal = new Point3f(  r, sign*halfH, r );
        if (!bInLocalSystem && myMtx != null) { myMtx.transform(Plocal); }
        poly.add( Plocal );
        Plocal = new Point3f( -r, sign*halfH, r );
        if (!bInLocalSystem && myMtx != null) { myMtx.transform(Plocal); }
        poly.add( Plocal );

        return poly;
	}

    /**
     * Same square as the box corners but mapped straight into the common system, as required by
     * the hover test.
     */
    private List<Point3d> getCopyBoxSurfaceInCommonSystem (int bottomOrTop)
    { // 0 == bottom, 1 == top
        float r = .5f * getDiameter(true);
        float halfH = .5f * getHeight( true );
        float sign = (bottomOrTop == 0) ? -1 : 1;

        // The inner-to-common matrix takes local points through the data system into common
        // coordinates in a single step.
        Mat4d mtx = getInnerToCommonMatrix();

        List<Point3d> poly = new ArrayList<>();
        Point3d Plocal = new Point3d(-r, sign*halfH, -r);
        mtx.transform(Plocal);
        poly.add( Plocal );
        Plocal = new Point3d( r, sign*halfH, -r);
        mtx.transform(Plocal);
        poly.add( Plocal );
        Plocal = new Point3d( r, sign*halfH, r);
        mtx.transform(Plocal);
        poly.add( Plocal );
        Plocal = new Point3d(-r, sign*halfH, r);
        mtx.transform(Plocal);
        poly.add( Plocal );
        return poly;
	}

	/**
	 * Draws, on top of the parent's overlay, the axis, the handles, a text label and the creation
	 * vertices of a valid cylinder.
	 */
	@Override
	public void drawOverlay(RvCanvas3D canvas, Graphics2D draw)
	{

        RvSelectionManager selectionManager = RvSelectionManager.getCurrent();

        // Editability decides handle colours, the axis stroke width and whether diameter handles
        // are drawn.
        boolean bIsEditable = isCurrentlyEditable(canvas.panel(), false, true);

        // PREPROCESS
        Color colSelected = RvCanvas3D.getPointColor2D(RvAppState.ElementStatus.SELECTED_VERTEX,
                                                        "", getBasisColor(),
                                                        null, canvas);
        Color colLocked = Color.DARK_GRAY;

        IRvProject myProject = getRelatedProject();
        List<Point3d> copyVerticesInCommonSystem = getCopyVerticesInCommonSystem();
        boolean isSelected = isSelected();
        boolean isHovered = isHovered();

        if ( isValid() ) {
////////////////////////////////////////////////////////////////////////
//// AXE ENTRE LES CENTRES 1 ET 2 QUAND SELECTED OU HOVERED
////////////////////////////////////////////////////////////////////////
            if  ((isSelected || isHovered) && m_diameter > RvAlgoSettings.geometryEpsilon ) {
                // The axis is drawn only when selected or hovered and the diameter is above
                // geometryEpsilon: white and dashed when selected, in the basis colour and solid
                // when only hovered.
                Paint hedgePaint = isSelected ? Color.WHITE : getBasisColor();
                float[] dash1 = {5.0f};
                // A selected, editable cylinder gets a 1.5 px dashed axis, a selected, locked one
                // a 0.5 px dashed axis, and a hovered one a solid 1.5 px line.
                Stroke hedgeStroke = isSelected ?
                                     new BasicStroke(bIsEditable ? 1.5f : 0.5f, BasicStroke.CAP_BUTT,
                                         BasicStroke.JOIN_MITER, 5.0f, dash1, 0.0f) :
                                     new BasicStroke(1.5f);
                Composite hedgeComposite = null;
                Point3d C1 = copyVerticesInCommonSystem.get(0);
                Point3d C2 = copyVerticesInCommonSystem.get(1);
                RvUtilJava2D.drawSegment(C1.x, C1.y, C1.z, C2.x, C2.y, C2.z,
                                         false, false, 0.0, true, true,
                                         hedgePaint, hedgePaint, null,
                                         hedgeStroke, null, hedgeComposite,
                                         canvas, draw);
            }

            // The current edit context supplies the drag state and the creation vertex manager.
            RvEditContextManager editContextManager = RvEditContextManager.getCurrent();

            // Trace des poignees pour tout mode SELECTED
            if (isSelected) {
                // Locked handles are dark grey with a white outline; editable ones take the
                // selected-vertex colour with an outline in the basis colour.
                Color poigneeFillColor = colLocked;
                Color poigneeContourColor = Color.WHITE;

                if (bIsEditable) {
                    poigneeContourColor = getBasisColor();
                    poigneeFillColor = colSelected;
                }

                // Handles are hidden while the mouse is dragged; the selected handle is drawn at
                // 12 px and the others at 6 px.
                if (! editContextManager.mouseIsDragged) {
                    for (int i = 0; i < 2; i++) {
                        Point3d P = copyVerticesInCommonSystem.get(i);
                        int vertexSize = selectedVertexIndex() == i ? 12 : 6;
                        Composite composite = selectedVertexIndex() == i ?
                                RvDisplay3DManager.fillCompositeSelected :
                                RvDisplay3DManager.fillComposite;
                        RvUtilJava2D.drawSquareVertex(P, vertexSize, canvas, draw,
                                                      poigneeContourColor,
                                                      poigneeFillColor,
                                                      true, true, composite, true);
                    }

                    // The circle handles for indices 2 to 10 are drawn only when the cylinder is
                    // editable and has a diameter above geometryEpsilon.
                    if (bIsEditable && m_diameter > RvAlgoSettings.geometryEpsilon) {
                        for (int i = 2; i < 11; i++) {
                            Point3d P = copyVerticesInCommonSystem.get(i);
                            int vertexSize = selectedVertexIndex() == i ? 12 : 6;
                            Composite composite = selectedVertexIndex() == i ?
                                                  RvDisplay3DManager.fillCompositeSelected :
                                                  RvDisplay3DManager.fillComposite;
                            RvUtilJava2D.drawCircleVertex(P, vertexSize, canvas, draw,
                                                          poigneeContourColor,
                                                          poigneeFillColor,
                                                          true,
                                                          true,
                                                          composite);
                        }
                    }
                }
            }

            // Trace des textes pour tous les cylinders selectionnes
            if (isSelected) {
                // The label sits at the end matching the selected vertex: corners 3 to 6 and index
                // 0 use the bottom, anything else the top, so no selection (-1) labels the top
                // end.
                int bottomOrTop = -1;

                if (selectedVertexIndex() >= 3) {
                    bottomOrTop = ((selectedVertexIndex() - 3) < 4) ? 0 : 1;
                } else {
                    bottomOrTop = (selectedVertexIndex() == 0) ? 0 : 1;
                }

                // The label anchor is converted to common coordinates for drawing, while the
                // printed coordinates use the GUI transformation.
                Point3f pMotor = getCenter(bottomOrTop, false);
                Point3d pMotorCommon = IRvProject.data2Common(pMotor, myProject);

                Tuple3 pReal = RvTransformations.providerToGUI(RvDEItem.ItemProperty.CENTER,
                                                               pMotor,
                                                               getRelatedProject(),
                                                               null);
                String coordsStr = RvUtilFrom.toStringTupleUnits(pReal,
                                                      RvDEItem.ItemProperty.CENTER.
                                                              getTypeField().getMeasurable(),
                                                      "; ",
                                                      true);

                // The label shows the coordinates, then Ø and the diameter, then H and the height,
                // each in user units.
                String info = "[ " + coordsStr + " ]";
                info += "\n" + "\u00d8" + ": " +
                        RvUtilUnits.prettyPrintFromMeters( getDiameter(false),
                                                           CylinderProperty.DIAMETER, true );
                info += "\nH: " + RvUtilUnits.prettyPrintFromMeters( getHeight(false),
                                                                     CylinderProperty.HEIGHT, true );

                RvUtilJava2D.drawTextInfo( pMotorCommon.xd(), pMotorCommon.yd(), pMotorCommon.zd(),
                                           info, true, true,
                                           RvDisplay3DManager.COLOR_DARK_GRAY_2D,
                                           RvDisplay3DManager.COLOR_LIGHT_GRAY_2D,
                                           30,
                                           -20,
                                           5,
                                           paramDraw2D(RvAppState.
                                                                 ElementStatus.SELECTED),
                                           canvas, draw, false);
            }

////////////////////////////////////////////////////////////////////////
//// VERTEX DU GESTIONNAIRE DE CREATION
////////////////////////////////////////////////////////////////////////

           if (isSelected) {

                // The creation vertex manager, when present as user data, draws its own points
                // over the selected cylinder.
                RvLineEigenVertexManager vertexManagers = null;
                if (editContextManager != null) { vertexManagers = (RvLineEigenVertexManager) editContextManager.getUserData(); }
                if ( vertexManagers != null ) { vertexManagers.drawOverlay(canvas, draw, null, -1, getBasisColor(), bIsEditable ); }
            }

        }
        // The parent overlay is drawn in every case, including for an invalid cylinder.
        super.drawOverlay(canvas, draw);
	}


// 3D SPACE
	/**
	 * @return true si le point est inclus dans le cylindre.
	 */
	@Override
	public boolean contains_raw(double x, double y, double z) {
        // A cylinder not yet fully created contains no point.
        if (! isFullyCreated()) {return false;}

		// The point is taken into the local system with the inverse matrix, where the test reduces
		// to an axis-aligned cylinder.
		Mat4f mtxInv = getTransformationMatrixInverseByRef();
		double yloc = RvMatrixTransformation.getTransformedY(x, y, z, 1f, mtxInv);
        // The height test runs first so the x and z transforms are skipped for points beyond
        // either end.
        if ( Math.abs( yloc ) > m_height / 2f) { return false; }

        double xloc = RvMatrixTransformation.getTransformedX(x, y, z, 1f, mtxInv);
        double zloc = RvMatrixTransformation.getTransformedZ(x, y, z, 1f, mtxInv);

        float Rlocal = m_diameter / 2f;

        // Example with local diameter 2 and height 4: local (0.5, 1, 0.5) passes |1| ≤ 2 and 0.25
        // + 0.25 ≤ 1, so it is inside; points on the surface count as inside.
        if ( xloc*xloc + zloc*zloc <= Rlocal*Rlocal ) { return true; }
        else { return false; }
    }


    /**
     * Casts a ray on the cylinder in local space and returns the hit in the data system, or null
     * when invalid or missed.
     */
    @Override
    public IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw( Point3d eye,
																		   Vector3d dir)
	{
        if ( !isValid() ) { return null; }

        Mat4f mtxInv = getTransformationMatrixInverseByRef();

        // The eye is transformed as a point (w = 1), keeping translation.
        double x0 = RvMatrixTransformation.getTransformedX(eye.x, eye.y, eye.z, 1f, mtxInv);
        double y0 = RvMatrixTransformation.getTransformedY(eye.x, eye.y, eye.z, 1f, mtxInv);
        double z0 = RvMatrixTransformation.getTransformedZ(eye.x, eye.y, eye.z, 1f, mtxInv);

        // The direction is transformed as a vector (w = 0), so translation does not shift it.
        double ux = RvMatrixTransformation.getTransformedX(dir.x, dir.y, dir.z, 0f, mtxInv);
        double uy = RvMatrixTransformation.getTransformedY(dir.x, dir.y, dir.z, 0f, mtxInv);
        double uz = RvMatrixTransformation.getTransformedZ(dir.x, dir.y, dir.z, 0f, mtxInv);

        // The local solver gets the local radius and height, with the hit range open from 0 to
        // infinity along the ray.
        IRvMutableSpatialIndexingRecord rec = RvAlgoCylinder.getRayCastedSurfaceElement_raw( x0, y0, z0,
                                                                    ux, uy, uz,
                                                                    m_diameter / 2f,
                                                                    m_height,
                                                                    true,
                                                                    0, Double.POSITIVE_INFINITY);

        if (rec != null) {
            // Retour du point d'impact et de la normale dans le systeme des donnees
            Mat4f mtx = getTransformationMatrixByRef();
            // The hit is mapped back to data coordinates as a point and coloured with the basis
            // colour, or 0 when there is none.
            Point3d HIT = rec.getCoordsD();
            double HITx_inData = RvMatrixTransformation.getTransformedX(HIT.x, HIT.y, HIT.z, 1f, mtx);
            double HITy_inData = RvMatrixTransformation.getTransformedY(HIT.x, HIT.y, HIT.z, 1f, mtx);
            double HITz_inData = RvMatrixTransformation.getTransformedZ(HIT.x, HIT.y, HIT.z, 1f, mtx);

            rec.set((float)HITx_inData, (float)HITy_inData, (float)HITz_inData, getBasisColor() != null ? getBasisColor().getRGB() : 0);

            // The normal is mapped with the forward matrix as a vector and stored in packed form.
            Vector3f N = rec.getNormal();
            if ( N != null ) {
                double Nx_inData = RvMatrixTransformation.getTransformedX(N.x, N.y, N.z, 0f, mtx);
                double Ny_inData = RvMatrixTransformation.getTransformedY(N.x, N.y, N.z, 0f, mtx);
                double Nz_inData = RvMatrixTransformation.getTransformedZ(N.x, N.y, N.z, 0f, mtx);
                rec.setNormalPacked(RvNormalTool.normal2defaultNormalPacked(Nx_inData, Ny_inData, Nz_inData, 10));
            }

        }
        return rec;
    }

    /**
     * Signed distance in data units; infinite for a cylinder not yet fully created.
     */
    @Override
    public double distanceToSigned_raw( double x,
                                        double y,
                                        double z)
    {
        // Returning positive infinity keeps an unfinished cylinder out of nearest-item searches.
        if (! isFullyCreated()) {return Double.POSITIVE_INFINITY; }
        Mat4f mtxInv = getTransformationMatrixInverseByRef();


        // 1.0 pour indiquer qu'il s'agit d'un point
        double xloc = RvMatrixTransformation.getTransformedX(x, y, z, 1.0, mtxInv);
        double yloc = RvMatrixTransformation.getTransformedY(x, y, z, 1.0, mtxInv);
        double zloc = RvMatrixTransformation.getTransformedZ(x, y, z, 1.0, mtxInv);
        // The local signed distance uses the local radius and height.
        double distLocal = RvAlgoCylinder.distanceToSigned(xloc, yloc, zloc, m_diameter / 2f, m_height);
        // The local distance is scaled back to data units: a local distance of 0.5 with a scale of
        // 2 gives 1.0.
        return getTransformationScale() * distLocal;
    }

	// CLASS INFORMATION
    @Override
    public String type() { return "Cylinder"; }

    @Override
    public String contextDependentType() { return type(); }

    /**
     * Fixed vertex and triangle counts reported for the high-resolution shape and the shape shown.
     */
    @Override
    public int nbPoints3DHR()                         { return 48; }

    @Override
    public int nbTriangles3DHR()                      { return 92; }

    @Override
    public int nbPoints3DInShape()                     { return 48; }

	@Override
	public int nbTriangles3DInShape() { return nbTriangles3DHR(); }

    /**
     * Class id returned for persistence and type checks; it comes from the static constant below.
     */
    @Override
    public int classId()                             { return RvGenericCylinderItem.classId; }
	/**
	 * Fixed identifier of this item class.
	 */
	public static final int classId = 3430;


	// GETTERS SPECIFIQUES

    public float getHeight( boolean bInLocalSystem ) { return bInLocalSystem ? m_height : m_height * getTransformationScale(); }
    /**
     * Local dimensions are stored; data dimensions multiply by the transformation scale, e.g.
     * local 0.5 with scale 2 gives 1.0.
     */
    public float getDiameter( boolean bInLocalSystem ) { return bInLocalSystem ? m_diameter : m_diameter * getTransformationScale(); }
    public float getRadius( boolean bInLocalSystem ){ return .5f * getDiameter(bInLocalSystem);  }

    /** @return l'aire de la surface laterale */
	public double areaUV( boolean bInLocalSystem ) {
        // Lateral area is computed in data units; for local units it is divided by the scale
        // squared.
        double area = areaUV_raw();
        if ( bInLocalSystem )
        {
            // Example: a data area of 8 with scale 2 gives a local area of 2.
            area /= getTransformationScale() * getTransformationScale();
        }

        return area;
    }

    /**
     * Lateral area π·D·H in data units: a diameter of 2 and a height of 3 give 6π, about 18.85.
     */
    @Override
    public double areaUV_raw() {
        return Math.PI * getDiameter(false) * getHeight(false);
    }

    /** @return l'aire d'une base */
	public double areaBase( boolean bInLocalSystem ) {
        // Base area follows the same rule: data value divided by the scale squared for local
        // units.
        double area = areaBase_raw();
        if ( bInLocalSystem )
        {
            area /= getTransformationScale() * getTransformationScale();
        }

        return area;
    }

    /**
     * Height and diameter measures are built from the metre value converted to user units.
     */
    public RvMeasurement<IRvUnit> getHeightMeasure( boolean bInLocalSystem ) { return RvUtilUnits.metersToUser( getHeight( bInLocalSystem ) ); }

    public RvMeasurement<IRvUnit> getDiameterMeasure( boolean bInLocalSystem ) { return RvUtilUnits.metersToUser( getDiameter( bInLocalSystem ) ); }

    /**
     * Base area measure, always tagged as square metres.
     */
    public RvMeasurement<UnitOfSurface> getAreaBaseMeasure( boolean bInLocalSystem ) {
        return new RvMeasurement<>( UnitOfSurface.METRE2, areaBase( bInLocalSystem ) );
    }

    /**
     * Base area π·r² in data units, with r half the data diameter: a diameter of 2 gives π.
     */
    public double areaBase_raw() {
		float r = getDiameter(false)/2;
        return Math.PI * r * r;
    }

    /**
	 * @return le volume du cylindre
	 */
    public double volume( boolean bInLocalSystem ) {
        // Volume is computed in data units; for local units it is divided by the scale cubed.
        double vol = volume_raw();
        if (bInLocalSystem)
        {
            // Example: a data volume of 16 with scale 2 gives a local volume of 2.
            vol /=  (getTransformationScale() * getTransformationScale() * getTransformationScale());
        }

        return vol;
    }

    /**
     * Volume π·R²·H in data units: radius 1 and height 3 give 3π, about 9.42.
     */
    @Override
    public double volume_raw() {
        double R = 0.5 * getDiameter(false) ;
        double H = getHeight(false);
        return Math.PI * R * R * H;
    }

    /**
     * Adds translated column headers for both end centres, the radius and the length to the
     * inherited ones.
     */
    @Override
    public Map<IProperty, String> getHeadersCSV() {
        Map<IProperty, String> vHeaders = super.getHeadersCSV();

        vHeaders.put(CylinderProperty.CENTER_BOTTOM_X, RvTranslation.getString("Items.ttc.Pt1X" ) );
        vHeaders.put(CylinderProperty.CENTER_BOTTOM_Y, RvTranslation.getString("Items.ttc.Pt1Y" ) );
        vHeaders.put(CylinderProperty.CENTER_BOTTOM_Z, RvTranslation.getString("Items.ttc.Pt1Z" ) );

        vHeaders.put(CylinderProperty.CENTER_TOP_X, RvTranslation.getString("Items.ttc.Pt2X" ) );
        vHeaders.put(CylinderProperty.CENTER_TOP_Y, RvTranslation.getString("Items.ttc.Pt2Y" ) );
        vHeaders.put(CylinderProperty.CENTER_TOP_Z, RvTranslation.getString("Items.ttc.Pt2Z" ) );

        vHeaders.put(CylinderProperty.RADIUS, RvTranslation.getString("Items.ttc.Rayon" ) );
        vHeaders.put(CylinderProperty.HEIGHT, RvTranslation.getString("Items.ttc.Longueur" )  );
        return vHeaders;
    }

    /**
     * Adds the values for the columns declared in getHeadersCSV, end centres first and then radius
     * and height.
     */
    @Override
    public Map<IProperty, String> getValuesAsMapStrings() {
        Map<IProperty, String> vValues = super.getValuesAsMapStrings();

        // End coordinates are converted to GUI coordinates before export, as in getCenterLid.
        Tuple3 pt =
            RvTransformations.providerToGUI(RvPointPanel.TupleProperty.POINT3,
                                            getCenter(0, false),
                                            getRelatedProject(),
                                            null);

        RvUtilFormat.addStringMapExport(CylinderProperty.CENTER_BOTTOM_X, pt.xd(),vValues);
        RvUtilFormat.addStringMapExport(CylinderProperty.CENTER_BOTTOM_Y, pt.yd(),vValues);
        RvUtilFormat.addStringMapExport(CylinderProperty.CENTER_BOTTOM_Z, pt.zd(),vValues);

        pt = RvTransformations.providerToGUI(RvPointPanel.TupleProperty.POINT3,
                getCenter(1, false),
                getRelatedProject(),
                null);

        RvUtilFormat.addStringMapExport(CylinderProperty.CENTER_TOP_X, pt.xd(),vValues);
        RvUtilFormat.addStringMapExport(CylinderProperty.CENTER_TOP_Y, pt.yd(),vValues);
        RvUtilFormat.addStringMapExport(CylinderProperty.CENTER_TOP_Z, pt.zd(),vValues);

        // Radius and height are written through the generic property path, in user units.
        addPropertyToLineCSV(CylinderProperty.RADIUS, vValues);
        addPropertyToLineCSV(CylinderProperty.HEIGHT, vValues);
        return vValues;
    }



	// EXPORT RVM, PDMS...
	@Override
    public int getPrimitiveTypeRVM() { return 8; }

    /**
     * RVM export uses a frame centred on the cylinder with its axis in the third slot.
     */
    @Override
    public Mat4f getCartesianForExportRVM() {
        // Index 2 keeps the two perpendicular directions in X and Y, so the height runs along Z as
        // the export box expects.
        return getCalculatedCartesian(getCenter_double(false), getAxis_double(false), 2).getTransformationMatrix();
    }

    /**
     * The export box is in data units with the height along Z, matching the export frame.
     */
    @Override
    public RvBoundingBox getInnerBoundingBoxForExportRVM() {
        float diam = getDiameter(false);
        float height = getHeight(false);
        RvBoundingBox bb = new RvBoundingBox();
        // Example: a diameter of 0.2 and a height of 2 give the box from (-0.1,-0.1,-1) to
        // (0.1,0.1,1).
        bb.add(-.5 * diam, -.5 * diam, -.5 * height);
        bb.add(.5 * diam,   .5 * diam,  .5 * height);

        return bb;
    }

   /**
    * Writes the radius and the height in millimetres with seven decimals and a dot separator.
    */
   @Override
	public List<String> stringForExportRVM_Specific() {
        // Metres are multiplied by 1000: a radius of 0.05 m prints as 50.0000000.
        float radiusMilli = .5f * getDiameter(false) * 1000f;
        float heightMilli = getHeight(false) * 1000f;

        List<String> linesSpecific = new ArrayList<>();

        // The US locale keeps a dot as decimal separator whatever the default locale.
        linesSpecific.add("\t " + String.format(Locale.US, "%.7f", radiusMilli) + "    " + String.format(Locale.US, "%.7f", heightMilli));
		return linesSpecific;
	}

	// PDMS EXPORTED AS CYLINDERS
    @Override
    public List<String> stringForExportPDMS_Specific(Mat4d mtxDelta, boolean bModePDMSRF, String levelType, String path) {
        // In the RF mode no cylinder text is produced and null is returned.
        if (bModePDMSRF) { return null; }

        List<String> linesSpecific = new ArrayList<>();

        linesSpecific.add("NEW CYLINDER" + (path != null ? (" " + path) : ""));
        if (! RvUtil.isNullOrEmpty(comments())) {linesSpecific.add("  DESC |" + RvUtilFormat.toStringPDMS(comments()) + "|"); }

        // Position, orientation, diameter and height are written relative to the delta matrix; a
        // description line is added only when comments are present.
        linesSpecific.add("  POS " + toStringPDMS(getCenter(), mtxDelta, null));
        linesSpecific.add("  ORI " + toStringOrientationPDMS( mtxDelta ));
        linesSpecific.add(  "  DIAM " + RvUtilFormat.toStringDimensionPDMS( getDiameter(false), mtxDelta ));
        linesSpecific.add(  "  HEIG " + RvUtilFormat.toStringDimensionPDMS( getHeight( false ), mtxDelta ));

		return linesSpecific;
	}



	/**
	 * The cylinder can always produce a mesh, through getMesh.
	 */
	@Override public boolean canProvideMesh() { return true; }

	/**
	 * Exposes the handle size computed by calculateInnerFields.
	 */
	@Override public float getManipulatorSize() { return m_manipulatorSize; }

	// SAVE/LOAD
	@Override
    public void writeBinarySpecificData(@NotNull WriteBinaryParameters params) {
        // The target version decides the layout: versions not strictly newer than the legacy
        // threshold get the legacy record.
        String formatVersion = params.getVersionIdSanitized();
        VersionNumber versionNumber = RvSystemDef.getVersionNumber( formatVersion );
        // The legacy record holds two end centres and a radius instead of a matrix and local
        // dimensions.
        if (!VersionNumber.isStrictlyNewer(versionNumber, RvDEItemLegacyManager.versionNumber_HandleLegacyItems) )
        {
            // ancien format
            try {
                DataOutputStream dataOut = params.getDataOut();
				// Legacy layout: two empty strings, flags false, false, true, the bottom centre,
				// flag true, the top centre, the radius as float, then flags false and true.
				dataOut.writeUTF("");
				dataOut.writeUTF("");

				dataOut.writeBoolean(false);
				dataOut.writeBoolean(false);
				dataOut.writeBoolean(true);
                RvIoBinaryRV3D.writeCoordinatesBinaryMotorToReal( getCenter(0, false),
                                                                  null,
                                                                  dataOut);
				dataOut.writeBoolean(true);
                RvIoBinaryRV3D.writeCoordinatesBinaryMotorToReal( getCenter(1, false),
                                                                  null,
                                                                  dataOut);

                // The legacy radius is written in data units, half the data diameter.
                dataOut.writeFloat((float) (0.5 * getDiameter(false) )); // rayon
                dataOut.writeBoolean(false);
				dataOut.writeBoolean(true);
			} catch (Exception e) {
				Rvlog.logger.error( Rvlog.toString(e));
			}
            return;
        }

        // Newer layout: matrix, then local diameter and local height, which readBinarySpecificData
        // reads back in the same order.
        try {
            DataOutputStream dataOut = params.getDataOut();

            // The light format stops after the dimensions; the full format adds a flag for fit
            // uncertainties.
            if (params.getFormat().equals( "light" ) ) {

                RvMatrixTransformation.writeBinary(getTransformationMatrixByRef(), dataOut,
				                                   params.getVersionId(),
                                                   params.getFormat());

                dataOut.writeFloat(getDiameter(true));
				dataOut.writeFloat(getHeight(true));

            } else {

                RvMatrixTransformation.writeBinary(getTransformationMatrixByRef(), dataOut,
				                                   params.getVersionId(),
                                                   params.getFormat());

                dataOut.writeFloat(getDiameter(true));
				dataOut.writeFloat(getHeight(true));


                // A false flag means no uncertainty block follows, which the reader relies on.
                dataOut.writeBoolean(false); // pas d'incertitudes de fit
            }
        } catch (Exception e) {
            Rvlog.logger.error(Rvlog.toString(e) );
        }

	}

	/**
	 * Reads the newer layout written above; on success the item becomes valid, gets the matrix,
	 * rebuilds its boxes and is marked fully created.
	 */
	@Override
    public boolean readBinarySpecificData(DataInputStream dis,
                                          String versionId, String format) {

        boolean bOk = false;
        Mat4f mtx = null;

		try {
            // A null format is read as the full layout.
            if (format != null && format.equals("light") ) {
                mtx = RvMatrixTransformation.readBinary(dis, false);
                m_diameter = dis.readFloat();
                m_height = dis.readFloat();
                bOk = true;
            } else {
                mtx = RvMatrixTransformation.readBinary(dis, false);
                m_diameter = dis.readFloat();
                m_height = dis.readFloat();
                // The optional block is a flag, then when set one double followed by five doubles;
                // they are read so that the stream ends after this record.
                double m_fitUncertainties[] = new double[5];
                if (dis.readBoolean()) {
                    double sigma0 = dis.readDouble();
                    for (int i = 0; i < m_fitUncertainties.length; i++)
                        m_fitUncertainties[i] = dis.readDouble();
                }
                bOk = true;
            }

            // bOk is true whenever this point is reached, so every completed read applies the
            // loaded geometry.
            if ( bOk ) {
                setValid();
                if (mtx != null) setTransformationMatrix_DUM(mtx);
                calculateInnerFields();
                setFullyCreated( true );
            }
            // Any exception while reading is logged at debug level and yields false.
            return true;

		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e) );
		}
		return false;
	}

    /**
     * Meshes the cylinder from local radius and height with 24 segments and the section flags,
     * then attaches the item's matrix.
     */
    @Override
    public RvPrimIndexedMesh getMesh(boolean bWithTexture, boolean bUsingPanoForTextures,
                                     double precisionTexture, int maxTextureSizeAllowed,
                                     double searchHalfThickness,
                                     boolean withTransparency, boolean colored){

        // A copy of the matrix is taken and converted to double for the mesh.
        Mat4f mtx =  getTransformationMatrix();

        //Cylinder
        RvPrimIndexedMesh prim =  RvPrimCylinder.getCylinderMesh(0.5f * getDiameter(true),
                                                                 getHeight(true),
                                                                 24,
                                                                 m_bWithSections);

        // The mesh stays in local coordinates and carries the matrix that places it in the data
        // system.
        prim.setTransformationMatrix( new Mat4d( mtx ) );

        return prim;

    }


    /** Detecte un cylindre dans le nuage de points a partir d'un pivot.
     * @return true si un cylindre a ete detecte */
    public boolean fitFromOnePivot( Point3d pivotInDataSys,
                                    int searchPointNbAncestorsFromLeaf,
                                    boolean bFilteredWithMask,
                                    int mask,
                                    RvMessageManager msgMgr) {

        // A null pivot ends the call with false and no detection.
        if (pivotInDataSys == null) return false;

        // Detection runs over all loaded spatial indexing helpers, with the configured radius
        // constraint and the item's group node, starting from the pivot.
        RvGenericCylinderItem itemProposition =
        RvAlgoCylinderDetection.getDetectedCylinderBody(RvProjectManager.getAllLoadedSpatialIndexingHelpers(),
        this,
                            pivotInDataSys,

                                                         getRelatedProject(),
                            bFilteredWithMask,
                                                         mask,

            RvAlgoSettings.useCylRadiusConstraint,
            RvAlgoSettings.cylRadiusAllowedMin, RvAlgoSettings.cylRadiusAllowedMax,

            true,

                                                         getRelatedProject(),
                                                         getGroup().getGroupStructureNode(),

                                                         searchPointNbAncestorsFromLeaf );

        // Only whether a proposition came back is reported; the proposition itself is not used
        // here.
        if ( itemProposition != null ) {
            return true;
        }

        return false;
    }

    /** Ajuste le cylindre au nuage de points en partant de l'axe et des extremites courants.
     * @return true si un cylindre a ete detecte */
    public boolean fitToPointCloud( RvLocator locator,
                                    boolean bFilteredWithMask, int mask,
                                    boolean bTryToStretch,
                                    int searchPointsNbAncestorsFromLeaf)
    {

        // The helper carries the configured radius constraint and the spatial indexes to search.
        RvAlgoDetectionHelperCylinder helper = new RvAlgoDetectionHelperCylinder(RvAlgoSettings.useCylRadiusConstraint,
                                                                                 RvAlgoSettings.cylRadiusAllowedMin, RvAlgoSettings.cylRadiusAllowedMax);
        // All loaded projects' indexes are used; the locator is added only when none are
        // available.
        helper.addSpatialIndexingHelpers( RvProjectManager.getAllLoadedSpatialIndexingHelpers() );
        if ( RvUtil.isNullOrEmpty( helper.getSpatialIndexingHelpers() ) ) { helper.addSpatialIndexingHelper( locator ); }

        // Algorithm output goes to the project directory only when debug mode is available.
        helper.algoResultDirectory = (Feature.DebugMode.isAvailable())  ?
                                     m_project.getDE().DEDirectory() : null;
        // The current axis and both end centres constrain the search, each tagged with the project
        // whose data system they are expressed in.
        helper.imposedSearchAxis = getAxis_double(false);
        helper.imposedSearchAxisRefProject = m_project;
        helper.imposedBoundaryC1 = getCenter_double(0, false);
        helper.imposedBoundaryC1RefProject = m_project;
        helper.imposedBoundaryC2 = getCenter_double(1, false);
        helper.imposedBoundaryC2RefProject = m_project;
        helper.bTryToStrech = bTryToStretch;
        boolean bUpdateOnTheFly = false;
        // Nodes loaded just for the detection are collected here so they can be unloaded
        // afterwards.
        Map<RvPointCloudOctreeNode,RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes = new HashMap<>();

        boolean bStoreInDB = true;
        boolean bShowIn3D = isDrawnOn3DView();
        boolean bShowInPovView =  isDrawnOnPovView();
        boolean bShowInTopView = isDrawnOnTopView();

        List<RegionContainer> outsideTheseVolumes = null;

        // Detection can store the result and show it in the views the item is drawn on; it does
        // not update on the fly.
        RvGenericCylinderItem itemProposition =
            RvAlgoCylinderDetection.detectCylinderBody(this,
                                                       helper, outsideTheseVolumes,
                                                       bFilteredWithMask, mask,
                                                       bUpdateOnTheFly,
                                                       getGroup().getGroupStructureNode(),
                                                       temporarilyLoadedOctreeNodes,
                                                       searchPointsNbAncestorsFromLeaf,
                                                       bStoreInDB,
                                                       bShowIn3D, bShowInPovView, bShowInTopView);

        // A found proposition has its shape and boxes rebuilt and listeners told of the new shape
        // and data.
        if (itemProposition != null) {
            itemProposition.makeShapeObsolete();
            itemProposition.calculateInnerFields();
            itemProposition.fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
            itemProposition.fireEventSpecificDataModified(false);
        }

        // Dechargement des noeuds charges temporairement
        for (Map.Entry<RvPointCloudOctreeNode, RvPointCloudOctreeNode> entry : temporarilyLoadedOctreeNodes.entrySet()) {
            // Temporarily loaded nodes are unloaded whether or not a cylinder was found.
            RvPointCloudOctreeNode node = entry.getValue();
            if ( node != null) node.unloadNodeEigenPointCloud();
        }


        if ( itemProposition != null ) {
            return true;
        }
        return false;
    }


    /** Applique les parametres standards (theta, phi, a, b, r) : l'axe est donne par theta/phi,
     * les extremites par projection sur les plans passant par les points des sections. */
    public void applyStandardParameters(double theta,
                                        double phi,
                                        double a,
                                        double b,
                                        double r,
                                        Point3d aPointOnSection1,
                                        Point3d aPointOnSection2) {

        // theta is the angle from Z and phi the angle in the XY plane: u is the axis, and v and w
        // complete an orthonormal frame around it.
        double cosTheta = Math.cos( theta );
        double sinTheta = Math.sin( theta );
        double cosPhi = Math.cos( phi );
        double sinPhi = Math.sin( phi );

        Vector3d u = new Vector3d();
        Vector3d v = new Vector3d();
        Vector3d w = new Vector3d();

        Vector3d w1 = new Vector3d();

        // Example with theta = 0 and phi = 0: u = (0,0,1), v = (1,0,0) and w = (0,1,0).
        u.set( cosPhi * sinTheta, sinPhi * sinTheta, cosTheta ); // direction de l'axe
        v.set( cosPhi * cosTheta, sinPhi * cosTheta, -sinTheta);
        w.set( -sinPhi, cosPhi, 0d );



        w1.set(cosPhi , sinPhi, 0d );

        // The axis passes through C = a·v + b·w, a point offset from the origin perpendicular to
        // the axis; in the example above C = (a, b, 0).
        Point3d C = new Point3d();
        C.x =  a * v.x + b * w.x;
        C.y =  a * v.y + b * w.y;
        C.z =  a * v.z + b * w.z;

        // Each end is C projected onto the plane through a section point with normal u: section
        // points at z = 1 and z = 5 give ends (a,b,1) and (a,b,5).
        Point3d C1Abs = RvUtilGeom.projectionSurPlan(C, aPointOnSection1, u, false);
        Point3d C2Abs = RvUtilGeom.projectionSurPlan(C, aPointOnSection2, u, false);

        // r is used as an absolute radius; the boxes are rebuilt right away.
        set_DUM(C1Abs, C2Abs, r);
        calculateInnerFields();

        // Marks the cylinder fully created, which also rebuilds the boxes once more.
        doneCreating_DUM();

    }

    /**
     * Unpacks theta, phi, a, b and r from the first five entries, in that order; a shorter array
     * throws.
     */
    public void applyStandardParameters( double[] standardParameters,
										 Point3d aPointOnSection1,
                                         Point3d aPointOnSection2)
	{
        double theta = standardParameters[0];
        double phi   = standardParameters[1];
        double a     = standardParameters[2];
        double b     = standardParameters[3];
        double r     = standardParameters[4];

        applyStandardParameters( theta, phi, a, b, r, aPointOnSection1, aPointOnSection2 );

	}

    /**
     * The cylinder supports OCL processing, demolition and clipping.
     */
    @Override
    public boolean isCapableOCL() { return true; }
    @Override
    public boolean canDemolish() { return true; }
    @Override
    public boolean canClip() { return true; }

    /**
     * Two floats per cylinder, written by serializeInnerOCL.
     */
    @Override
    public int getSizeInnerOCL() {
        return 2; // 2 floats par cylindre
    }

    @Override
    public boolean serializeInnerOCL( ByteBuffer buffer) {

        // Half-height then radius, both in local units, so the receiver must apply the item's
        // matrix itself.
        buffer.
            putFloat( m_height / 2f ).   // demi-hauteur
            putFloat( m_diameter / 2f ); // rayon

        return true;

    }

    /**
     * Snaps in priority to the bottom centre, then the top centre, then the axis segment, all in
     * common coordinates; an invalid cylinder never snaps.
     */
    @Override
    public boolean magnetizePickedPoint(RvPickingManager pickedPointMgr) {
        if (!isValid()) return false;
        Point3d C1 = IRvProject.data2Common( getCenter(0, false ), getRelatedProject() );
        Point3d C2 = IRvProject.data2Common( getCenter(1, false), getRelatedProject() );

        // The first successful snap ends the search, so an end centre within reach beats any point
        // on the axis.
        if (pickedPointMgr.magnetizeOnPoint(C1)) {
            return true;
        }
        if (pickedPointMgr.magnetizeOnPoint(C2)) {
            return true;
        }
        if (pickedPointMgr.magnetizeOnSegment(C1, C2)) {
            return true;
        }

        return false;
	}

    /** Fusionne les cylindres alignes et proches : le premier de chaque groupe est etendu,
     * les autres sont a supprimer.
     * @return la liste des cylindres a supprimer */
    public static List<RvGenericCylinderItem> concatenateCylindersFromSameProject(List<RvGenericCylinderItem> cylinders,
                                                                                  double distanceBetweenCylindersTolerance) {

        // Merges aligned, close cylinders: the cylinder kept in each merged group is extended in
        // place, and the others are returned for the caller to delete.
        List<RvGenericCylinderItem> cylindresASupprimer = new ArrayList<>();

        // A cylinder claimed by a class is skipped by later searches, so each cylinder ends up in
        // at most one class.
        boolean [] flagUnprocessed = new boolean[cylinders.size()];
        for (int k = 0; k < flagUnprocessed.length; k++) { flagUnprocessed[k] = true; }

        RvConfigurationManager classesEquivalence = new RvConfigurationManager();

        // Phase one groups cylinders lying on the same line with the same diameter; proximity is
        // not checked yet.
        for (int i = 0; i < cylinders.size(); i++) {
            if(flagUnprocessed[i]) {
                RvGenericCylinderItem cyl = cylinders.get(i);
                // Proximity is off at this stage; gaps are handled by the grouping in phase two.
                List<Integer> cylIndices = cyl.getAlignedCylinders(cylinders,
                                                                   flagUnprocessed,
                                                                   true, // bSameDiameter
                                                                   false, // bCloseTogether
                                                                   distanceBetweenCylindersTolerance);
                // A cylinder without aligned partners is marked processed but put in no class, so
                // it is never merged.
                flagUnprocessed[i] = false;
                // Cylindres alignes detectes : on forme une classe d'equivalence
                if (! (RvUtil.isNullOrEmpty(cylIndices))) {
                    for (int ind : cylIndices) { flagUnprocessed[ind] = false; }
                    // The searching cylinder is appended last, after its partners.
                    cylIndices.add( i );
                    
                    // La droite (point + axe) sert de cle a la classe
                    float[] droite = new float[6];
                    Point3f C1 = cyl.getCenter(0, false);
                    Vector3f axis = cyl.getAxis(false);
                    droite[0] = C1.x; droite[1] = C1.y; droite[2] = C1.z;
                    droite[3] = axis.x; droite[4] = axis.y; droite[5] = axis.z;

                    // Each class is keyed by the bottom centre and the axis of the cylinder that
                    // started it.
                    classesEquivalence.setConfigurationItem(droite, cylIndices);
                                
                }
            }
        }

        // Phase two works class by class on positions along the class axis.
        Set<Map.Entry<Object, Object>> set = classesEquivalence.getiterableSet();
        for (Map.Entry<Object, Object> entry : set) {
            float[] droite = (float[]) entry.getKey();
            List<Integer> cylIndices = (List<Integer>) entry.getValue();
            
            // The key's axis is normalised again so projections give lengths.
            Vector3f axis = new Vector3f(droite[3], droite[4], droite[5]);
            axis.normalize();
            Point3f C = new Point3f(droite[0], droite[1], droite[2]);
            
            // Indices below are positions in the class list; cylIndices maps them back to the full
            // list.
            int N = cylIndices.size();
            // Projections des cylindres sur la direction de la classe
            RvBoundingBox [] BBs = new RvBoundingBox[N];
            for (int i = 0; i < N; i++) {
                int cylInd = cylIndices.get(i);
                RvGenericCylinderItem cyl = cylinders.get(cylInd);

                // Each cylinder becomes an interval on the class axis, stored in the X range of a
                // box: both ends are projected from the key point.
                Vector3f CC1 = RvUtilGeom.vecteur(C, cyl.getCenter(0, false));
                Vector3f CC2 = RvUtilGeom.vecteur(C, cyl.getCenter(1, false));

                RvBoundingBox BB = new RvBoundingBox();
                BB.add( RvUtilGeom.produitScalaire(CC1, axis), 0, 0);
                BB.add( RvUtilGeom.produitScalaire(CC2, axis), 0, 0);
                
                BBs[i] = BB;
            }

            // Tableau des distances entre projections
            double [][] distances = new double[N][N];
            // Pairwise gaps between intervals fill a symmetric matrix; the diagonal stays 0 and is
            // never read.
            for (int i = 0; i < N; i++) {
                RvBoundingBox BB1 = BBs[i];
                for (int j = i; j < N; j++) {
                    if (j == i) continue;
                    RvBoundingBox BB2 = BBs[j];
                    // Overlapping intervals are expected to give a distance of zero, so they count
                    // as connected.
                    distances[i][j] = BB1.distanceTo_raw(BB2);
                    distances[j][i] = distances[i][j];
                }
            }
            
            // CONSOLIDATION
            // Regroupement des cylindres proches sous un meme parent
            RvConfigurationManager connectionMgr = new RvConfigurationManager();
            // -1 marks a cylinder not yet attached to a group.
            int[] connectionParentId = new int[N];
            for (int k = 0; k < N; k++) {
                connectionParentId[k] = -1;
            }
            // Each unattached cylinder starts a group keyed by its own index; an attached one
            // extends its parent's list.
            for (int i = 0; i < N; i++) {
                List<Integer> connections = null;
                int parentId = connectionParentId[i];
                if(parentId == -1) {
                    connections = new ArrayList<>();
                    parentId = i;
                } else {
                    // The same list object stays in the manager, so items added here show up under
                    // the parent's key.
                    connections = (List<Integer>) connectionMgr.getConfigurationItem(parentId);
                }
                
                for (int j = i; j < N; j++) {
                    if (j == i) continue;
                    
                    // Only later indices are tested, each pair being seen once; a gap below the
                    // tolerance joins j to the current group.
                    if (distances[i][j] < distanceBetweenCylindersTolerance) {
                        connections.add(j);
                        connectionParentId[j] = parentId;
                    }
                    
                }

                // A cylinder with no close neighbour and no existing group registers nothing and
                // is left unchanged.
                if (! RvUtil.isNullOrEmpty(connections)) {
                    // The starting index is appended after its neighbours when missing, so a new
                    // group's list begins with its first neighbour.
                    if ( ! connections.contains( i ) ) { connections.add( i ); }
                    connectionMgr.setConfigurationItem(parentId, connections);
                }
                
            }


            // CONCATENATION
            int nbConnections = connectionMgr.nbConfigurationItems() + 1;
            nbConnections = nbConnections - 1;

            // Each group is merged into the cylinder at the head of its list.
            Set<Map.Entry<Object, Object>> set2 = connectionMgr.getiterableSet();
            for (Map.Entry<Object, Object> entry2 : set2) {
                int rootEquivalentId = (int) entry2.getKey();
                List<Integer> connections = (List<Integer>) entry2.getValue();

                // The root is the first index in the group list, which for a group started here is
                // the first neighbour found.
                int firstCylIndex = cylIndices.get(connections.get(0));
                RvGenericCylinderItem cylroot = cylinders.get(firstCylIndex);
                Vector3f axisroot = cylroot.getAxis( false );

                // Extremites du groupe le long de l'axe du cylindre racine
                Point3d O = cylroot.getCenter_double( 0,
                                                      false);
                Point3d C1 = null;
                Point3d C2 = null;
                // The new ends are the extreme projected end centres on the root's axis, measured
                // from the root's bottom centre.
                double scalmin = Double.POSITIVE_INFINITY;
                double scalmax = Double.NEGATIVE_INFINITY;

                // Running sums for the length-weighted mean radius.
                double sommePondereeRayons = 0;
                double sommeLongueurs = 0;

                boolean bFirstIndex = true;
                for (int i : connections) {
                    int cylInd = cylIndices.get(i);
                    RvGenericCylinderItem cyl = cylinders.get(cylInd);
                    
                    // Every member but the first in the list goes into the deletion list.
                    if (bFirstIndex) { bFirstIndex = false; }
                    else { cylindresASupprimer.add(cyl); }

                    // Rayon moyen pondere par les longueurs
                    double H = cyl.getHeight( false );
                    sommeLongueurs += H;
                    // Example: lengths 2 and 6 with radii 0.1 and 0.2 give (0.2 + 1.2) / 8 =
                    // 0.175.
                    sommePondereeRayons += H * .5 * cyl.getDiameter( false );

                    // Both ends of each member are projected; the lowest becomes the new bottom
                    // and the highest the new top.
                    for (int iSide = 0; iSide < 2; iSide++) {
                        Point3d P = cyl.getCenter_double( iSide, false );
                        double scal = RvUtilGeom.
                            produitScalaire( RvUtilGeom.vecteur( O, P ),
                                             axisroot );
                        if( scal < scalmin ) {
                            scalmin = scal;
                            C1 = new Point3d( P );
                        }
                        if ( scal>scalmax ) {
                            scalmax = scal;
                            C2 = new Point3d( P );
                        }
                    }


                }

                double rayonMoyen = sommePondereeRayons / sommeLongueurs;
                // The root takes the extreme ends and the mean radius, then rebuilds its shape and
                // notifies listeners.
                cylroot.set_DUM( C1, C2, rayonMoyen );
                cylroot.makeShapeObsolete();
                cylroot.calculateInnerFields();
                cylroot.fireEventSpecificDataModified(false);
                cylroot.fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);

            }

        }
        
        return cylindresASupprimer;

    }

    /**
     * Returns the indices of active cylinders whose end centres lie on this cylinder's axis line,
     * with optional radius and proximity checks; this cylinder itself is excluded.
     */
    private List<Integer> getAlignedCylinders( List<RvGenericCylinderItem> cylinders,
                                               boolean [] activeCylinders,
                                               boolean bSameDiameter,
                                               boolean bCloseTogether,
                                               double distanceBetweenCylindersTolerance) {

        // This cylinder's axis and ends in data coordinates are the reference for every
        // comparison.
        Vector3f axis = getAxis(false);
        Point3f C1 = getCenter(0, false);
        Point3f C2 = getCenter(1, false);
        float radius = 0.5f * getDiameter(false);
        float height = getHeight(false);

        List<Integer> alignedCylindersIndices = new ArrayList<>();
        for (int i = 0; i < cylinders.size(); i++) {
            // Inactive entries, already claimed by a class, are skipped.
            if (! activeCylinders[i]) { continue; }

            RvGenericCylinderItem cylOther = cylinders.get(i);
            if (cylOther == this) { continue; }

            float radiusOther = .5f * cylOther.getDiameter(false);
            if (bSameDiameter) {
                // Radii must agree within the circle detection tolerance when bSameDiameter is
                // set.
                boolean bRadiusCriteriaOk = RvAlgoCircleDetection.withinTolerance(radius, radiusOther);
                if (!bRadiusCriteriaOk) {
                    continue;
                }
            }

            // Liste des centres ordonnes selon leur projection sur l'axe
            List<Point3f> listeOrdonneeDePoints = new ArrayList<>();
            // Positions along the axis start with this cylinder's ends at 0 and at its height.
            List<Double> produitsScalaires = new ArrayList<>();
            // The four centres are kept sorted by position so the collinearity test sees them in
            // order along the line.
            listeOrdonneeDePoints.add(C1);
            produitsScalaires.add(0d);
            listeOrdonneeDePoints.add(C2);
            produitsScalaires.add((double) height);

            Point3f[] Cs = new Point3f[2];
            Cs[0] = cylOther.getCenter(0, false);
            Cs[1] = cylOther.getCenter(1, false);

            double[] scals = new double[2];
            // The other cylinder's ends are projected from this bottom centre onto this axis,
            // giving their positions along the line.
            scals[0] = RvUtilGeom.produitScalaire(RvUtilGeom.vecteur(C1, Cs[0]), axis);
            scals[1] = RvUtilGeom.produitScalaire(RvUtilGeom.vecteur(C1, Cs[1]), axis);

            // Insertion triee
            for (int j = 0; j < Cs.length; j++) {
                // Each end is inserted before the first position greater than its own; equal
                // positions go after, and a position beyond all goes last.
                int insertInd = -1;
                for (int k = 0; k < produitsScalaires.size(); k++) {
                    double scal = produitsScalaires.get(k);
                    if (scals[j] < scal) { insertInd = k; break; }
                }
                if (insertInd == -1) {
                    listeOrdonneeDePoints.add(Cs[j]);
                    produitsScalaires.add(scals[j]);
                } else {
                    listeOrdonneeDePoints.add(insertInd, Cs[j]);
                    produitsScalaires.add(insertInd, scals[j]);
                }
            }

            // Critere d'alignement
            double[] tabcoord = RvUtil.toTabCoord3(listeOrdonneeDePoints);
            // The four ordered centres must be collinear within 0.05.
            boolean bAxisCriteriaOk = RvAlgoPolyline.testPointsColineaires(tabcoord, 0.05);

            if (bAxisCriteriaOk) {

                // Critere de proximite
                if (bCloseTogether) {
                    // With proximity on, the intervals [0, height] and the other's projected range
                    // must be closer than the tolerance.
                    RvBoundingBox BB1 = new RvBoundingBox();
                    BB1.add(0d, 0d, 0d);
                    BB1.add((double) height, 0d, 0d);
                    RvBoundingBox BB2 = new RvBoundingBox();
                    BB2.add(scals[0], 0d, 0d);
                    BB2.add(scals[1], 0d, 0d);
                    // Example: intervals [0, 2] and [2.5, 4] are 0.5 apart and pass with a
                    // tolerance of 0.6.
                    double distance = BB1.distanceTo_raw(BB2);
                    boolean bProximityCriteriaOk = (distance < distanceBetweenCylindersTolerance);
                    if (!bProximityCriteriaOk) {
                        continue;
                    }
                }

                alignedCylindersIndices.add(i);
            }
        }

        return alignedCylindersIndices;
    }

    /**
     * Intersects the ray from the eye along dir with the data-system cylinder; null before full
     * creation.
     */
    public Point3d getPickedCoordinates_raw( Point3d eye, Vector3d dir) {
        // Without full creation there is nothing to pick.
        if (!isFullyCreated()) return null;

        Point3d cylCenter = getCenter_double(false);
        Vector3d cylAxis = getAxis_double(false);

        double r = 0.5d * getDiameter( false );
        double h = getHeight( false );

        // A second point one dir step from the eye defines the ray for the intersection routine.
        Point3d pointInSight = RvUtilGeom.additionne( eye, dir );
        Point3d inter;
        // The data radius and height are used together with the centre and unit axis.
        inter = RvAlgoCylinder.getIntersectionWithCylinder( cylCenter, cylAxis,
            r, h,
                                                            eye, pointInSight,
                                                            true,
            0 );

        return inter;
    }

    /** @param bCommon en espace commun
     * @return l'axe dans l'espace demande
     */
    @Override
    public Vector3f getMainAxis( boolean bCommon)
    {
        // The data axis is unit length; a common-system axis is mapped by the project's
        // data-to-common matrix without renormalising.
        Vector3f axis = getAxis(false);

        RvProject project = getRelatedProject();
        if(bCommon && project != null)
        {
            // Without a project or matrix the data-system axis is returned even when the common
            // system was asked for.
            Mat4d mtx = project.getMatDataToCommon(false);
            if(mtx != null)
            {
                mtx.transform(axis);
            }
        }

        return axis;
    }

    /** Ajustement Levenberg-Marquardt sur les points situes entre un cylindre gonfle et un cylindre degonfle.
     * @return les resultats du fit */
    @Override
    public RvMeanSquareFitParameters computeFitResults(List<RvSpatialIndexingHelper> spatialIndexingHelpers,
        List<RegionContainer> outsideTheseVolumes,
        boolean bFilteredWithMask, int mask,
        Map<RvPointCloudOctreeNode,RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes,
        int searchPointsNbAncestorsFromLeaf)
    {
        // Cylindre englobant (rayon gonfle)
        RvGenericCylinderItem embeddingCylinder = new RvGenericCylinderItem( null, getRelatedProject() );
        // Fits on the points lying in a shell around the current surface: inside an inflated copy
        // and outside a deflated one.
        Point3d C1 = getCenter_double(0, false);
        Point3d C2 = getCenter_double(1, false);
        double radius = 0.5d * getDiameter(false);
        // The shell spans radius ± inflateOffset: with a radius of 0.10 and an offset of 0.02,
        // points between 0.08 and 0.12 from the axis are kept.
        double radiusInflated = radius + RvAlgoSettings.inflateOffset;
        // The inflated copy keeps the same ends, so the shell does not reach past the current end
        // sections.
        embeddingCylinder.set_DUM( C1, C2, radiusInflated);
        embeddingCylinder.doneCreating_DUM();
        List<RegionContainer> insideTheseVolumes = new ArrayList<>();
        // Points must lie inside the enlarged cylinder.
        insideTheseVolumes.add(new ClippingContainer(embeddingCylinder));

        // Cylindre interieur (rayon degonfle) exclu
        List<RegionContainer> outsideTheseVolumesToConsider = new ArrayList<>();
        // Caller exclusions are copied into a new list so the caller's list is not modified.
        if (outsideTheseVolumes != null ) { outsideTheseVolumesToConsider.addAll( outsideTheseVolumes ); }

        RvGenericCylinderItem insideCylinder = new RvGenericCylinderItem( null, getRelatedProject() );
        // The deflated radius is floored at geometryEpsilon so a thin cylinder does not get a
        // negative inner radius.
        double radiusDeflated = Math.max( RvAlgoSettings.geometryEpsilon, radius  - RvAlgoSettings.inflateOffset );
        insideCylinder.set_DUM( C1, C2, radiusDeflated );
        insideCylinder.doneCreating_DUM();
        // Points inside the shrunk cylinder are excluded, leaving only the shell.
        outsideTheseVolumesToConsider.add(new ClippingContainer(insideCylinder));

        // Parametres standards initiaux
        double[] parametresInitiaux = RvAlgoCylinderLevenbergMarquardt.axisAndRadiusToStandardParameters(C1, C2, radius);

        // MOTEUR LM
        RvMeanSquareFitParameters fitResults = new RvAlgoCylinderLevenbergMarquardt();
        // The fit starts from the current ends and radius converted to the standard parameters.
        fitResults.setParameters( parametresInitiaux );

       // Runs the fit over the given indexes within the shell, possibly loading octree nodes that
       // are recorded in temporarilyLoadedOctreeNodes.
       fitResults.compute( spatialIndexingHelpers,
                           insideTheseVolumes,
                           outsideTheseVolumesToConsider,
           bFilteredWithMask, mask,
                           getRelatedProject(),
                           temporarilyLoadedOctreeNodes,
                           searchPointsNbAncestorsFromLeaf );

        return fitResults;

    }

    /** Genere un nuage de points aleatoires sur la surface laterale du cylindre */
    @Override
    public List<IRvSpatialIndexingRecord> simulateToPointCloud( double voxelSize,
        double          coordPrecision,
        Random random)
    {

		// An invalid cylinder yields null, not an empty list.
		if (! isValid()) { return null; }

        // A frame at the centre with the axis as vertical makes local z run along the axis.
        Vector3d n = getAxis_double( false );
        Point3d C = getCenter_double(false);

        double h = getHeight( false );
        double r = .5 * getDiameter( false );

        RvCartesianSystem cartesian = new RvCartesianSystem();
        cartesian.setVerticalAxis( n, false );
        cartesian.setOrigin( C );

        // One point per voxel area of lateral surface: radius 0.5, height 2 and voxel 0.1 give
        // 6.283 / 0.01, truncated to 628 points.
        double bodySurface = 2 * Math.PI * r * h;
        double voxelSurface = voxelSize * voxelSize;

        List<IRvSpatialIndexingRecord> pointsAsList = new ArrayList<>();
        int nbPointsBody = (int) (bodySurface / voxelSurface);
				for (int i = 0; i < nbPointsBody; i++) {
            // Angle and height are drawn uniformly, height within ±h/2 about the centre.
            double angle = random.nextDouble() * 2*Math.PI;
            double height = ( random.nextDouble() - 0.5 ) * h;

            // bruit sur le rayon
            double uncertaintyR = ( random.nextDouble() - 0.5 ) * coordPrecision;

            // The radius is perturbed by up to ±precision/2, which simulates measurement noise
            // across the surface.
            double radius = r + uncertaintyR;

            double cos = Math.cos( angle );
            double sin = Math.sin( angle );

            // Local x and y span the section and z runs along the axis, matching the frame built
            // above.
            double xloc = radius * cos;
            double yloc = radius * sin;
            double zloc = height;

            // Each local point is mapped to data coordinates by the frame.
            double x = cartesian.getGlobalX( xloc, yloc, zloc );
            double y = cartesian.getGlobalY( xloc, yloc, zloc );
            double z = cartesian.getGlobalZ( xloc, yloc, zloc );

            pointsAsList.add( new IRvSpatialIndexingRecord.SimpleCoord3D(x, y, z) );

        }

        return pointsAsList;
    }

    /**
     * Returns a new cylinder with the same ends and radius increased by offset; a negative offset
     * shrinks it.
     */
    public RvDEItem createEnhanced(double offset) {
        RvGenericCylinderItem embeddingCyl = new RvGenericCylinderItem(null, getRelatedProject());
        // The radius is in data units; the copy is fully created before being returned.
        embeddingCyl.set_DUM(getCenter_double(0, false), getCenter_double(1, false),0.5 * getDiameter( false ) + offset);
        // The section flags are shared by reference with the new cylinder.
        embeddingCyl.setWithSections_DUM(m_bWithSections);
        embeddingCyl.doneCreating_DUM();

        return embeddingCyl;

    }

    /**
     * Converts the cylinder into a straight two-point tube with the same radius, copying the item
     * attributes.
     */
    public RvGenericTubeItem createTube(boolean bWithElbows) {
        // The tube's line runs from the bottom centre to the top centre in data coordinates.
        List<Point3f> line = new ArrayList<>();
        line.add(getCenter(0, false));
        line.add(getCenter(1, false));
        RvGenericTubeItem tube = new RvGenericTubeItem(null, getRelatedProject());
        // The tube radius is half the data diameter.
        tube.setGeometry_DUM( line, 0.5 * getDiameter( false ) );
        tube.setWithElbows_DUM( bWithElbows );

        // Recopie des attributs
        tube.name( name(), false );
        // Comments, source locator, creator, site structure path, links and metadata are copied
        // without firing events.
        tube.setComments( comments(), false );
        tube.setSourceLocatorName( m_srcLocatorName, false );
        tube.setCreatorId( creatorId(), false );
        tube.setCreatorName(getCreatorName());
        tube.setSiteStructureNodePath( m_siteStructureNodePath, false, false );
        // The tube gets a fresh creation date, used as its last-modified date as well.
        tube.setDateCreation(new Date());
        tube.setDateLastModified_DUM( tube.dateCreation() );
        tube.setAllowsCommentsEditing( allowsCommentsEditing() );
        tube.setHyperlink( getHyperlink(), false );
        tube.addMetadata( getMetadataSet(), false );

        // Marks the tube fully created so it is ready to insert.
        tube.doneCreating_DUM();

        return tube;
    }
}
