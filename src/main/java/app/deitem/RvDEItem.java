/*
 * Abstract base of every displayable item in the geometric model. It holds the item's identity,
 * group link, 4x4 transformation matrix with its cached inverse, status flags, metadata, comments
 * and overlay handler, and turns them into property values, events, file records and Java3D scene
 * nodes. Setters change a field and, when asked, send an RvDEItemEvent to each listener registered
 * with the current RvAppState. Persistence writes a generic header and then the subclass data
 * (writeBinary/readBinary), and also supports a tagged ASCII format and database records. Display
 * starts in checkIfShouldBeDisplayed, which filters by panel type and show mode; the shape-manager
 * methods then build or update a BranchGroup holding a TransformGroup with Shape3D children, and
 * subclasses supply the geometry, mesh, class id and specific descriptions through the abstract
 * methods.
 */
package app.deitem;

import algo.IRvRegion;
import algo.detection.RvMeanSquareFitParameters;
import algo.gen.RvAlgoConvexHull;
import algo.octree.RvModel3DOctree;
import algo.primitives.RvAlgoSegment;
import algo.segmentation.IRvVoxel;
import algo.segmentation.RvVoxelGrid;
import app.appstate.RvAppState.OperationType;
import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.de.RvDEBase;
import app.de.RvDEElement;
import app.de.RvDENode;
import app.de.RvTransientData;
import app.deitem.RvDEItemEvent.Type;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.localarea.RvSiteLocalAreaStructure;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;
import app.site.RvTransformations;
import campaign.RvAcquisitionCampaign;
import clash.RvClashManager;
import decision.IRvFilterable;
import demolition.ClippingContainer;
import demolition.RvClippingManager;
import demolition.RvDemoManager;
import deviation.RvDeviationAnalysisConfig;
import io.CountingDataInputStream;
import io.obj.RvWriterOBJ;
import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;
import io.util.RvUtilFormat;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Point;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;
import javafx.util.Pair;
import lorranix.RegionContainer;
import object.misc.RvPovItem;
import object.misc.RvSnapshotItem;
import object.obj3d.points.RvPointItem;
import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvMeshItem;
import octree.IRvOctreeComponent;
import octree.RvOctreeContext;
import octree.RvOctreeNode;
import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.SingularMatrixException;
import pov.RvLocator;
import pov.RvPov;
import properties.IProperty;
import properties.IRvPropertyProvider;
import properties.PM_Helper;
import properties.TypeField;
import rv3D.NotNull;
import rv3D.Nullable;
import rv3D.Reflect;
import settings.RvAlgoSettings;
import settings.RvColorSettings;
import settings.RvGraphicalSettings;
import tasks.RvTask;
import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Matrices.Matd;
import tuples.Matrices;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points;
import tuples.Tuple3;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;
import tuples.Vectors;
import ui.edition.RvEditMode;
import ui.edition.RvManipulatorManager;
import util.HyperPath;
import util.RvMutable;
import util.RvTranslation;
import util.components.IRvPopupProvider;
import util.components.RvPopupContent;
import util.components.RvProgressBar;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.properties.RvPropertyComponent;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.config.RvConfiguration;
import util.config.RvCustomProperty;
import util.config.RvProjectAccessConfiguration;
import util.gen.ILineWriter;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.gen.RvUtilFrom;
import util.gen.VersionNumber;
import util.geom.IRvCoordinateSystem;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvAppearanceDescriptor;
import util.graphics.RvColorHelper;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvGeometryInstance;
import util.graphics.RvGeometryManager;
import util.graphics.RvOverlayCommentHandler;
import util.graphics.RvParamDraw2D;
import util.graphics.RvUtilJava2D;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvOctreeSpatialIndexingHelper;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;
import util.orga.RvMethodHandler;
import util.picking.RvPickElem;
import util.picking.RvPickPointInfo;
import util.picking.RvPickingItemElements;
import util.picking.RvPickingManager;
import util.text.RvUtilText;
import util.units.IRvUnit;
import util.units.Measurable;
import util.units.RvUtilUnits;
import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DHelper;
import view.gen.RvDEItemShapeManager;
import view.gen.RvPanel;
import view.gen.RvPickRayParam;
import view.pov.IRvMenuProvider;
import view.pov.RvPanelPointOfView;

/**
 * Elementary class for elements used in geometrical models.<br>
 * It characterizes a particular usage of the RvDEElement: a displayable item of the DE model.
 */
public abstract class RvDEItem extends RvDEElement implements IRvFilterable, IRvTableDisplayable, IRvMenuProvider, IRvTreeTableComponent, IRvPopupProvider, IRvOctreeComponent {


	/**
	 * Tags of the ASCII item record written by writeASCII and read back by readFromStringDum and
	 * readASCII. A value line is the tag, then ':: ', then the value. The block tags (COMMENTS,
	 * SPECIFIC DATA, METADATA) open multi-line sections that run until their matching END tag.
	 */
	public static final String ASCII_TAG_ITEM_BEGIN = "ITEM"; //$NON-NLS-1$
	public static final String ASCII_TAG_ITEM_CLASSNAME = "CLASSNAME"; //$NON-NLS-1$
	public static final String ASCII_TAG_ITEM_CLASSID = "CLASSID"; //$NON-NLS-1$
	public static final String ASCII_TAG_ITEM_ID = "ID"; //$NON-NLS-1$
	public static final String ASCII_TAG_ITEM_GROUPID = "GROUP ID"; //$NON-NLS-1$
	public static final String ASCII_TAG_ITEM_LOCNAME = "ATTACHED LOCATOR NAME"; //$NON-NLS-1$
	public static final String ASCII_TAG_ITEM_CREATORID = "CREATOR ID"; //$NON-NLS-1$
	public static final String ASCII_TAG_ITEM_CREATORNAME = "CREATOR NAME"; //$NON-NLS-1$
	public static final String ASCII_TAG_ITEM_NAME = "NAME"; //$NON-NLS-1$
	public static final String ASCII_TAG_ITEM_DISPLAYED_3D = "DISPLAYED IN 3D"; //$NON-NLS-1$
	public static final String ASCII_TAG_ITEM_DISPLAYED_TOP = "DISPLAYED IN TOP VIEW"; //$NON-NLS-1$
	public static final String ASCII_TAG_ITEM_DISPLAYED_POV = "DISPLAYED IN POV VIEW"; //$NON-NLS-1$
	public static final String ASCII_TAG_ITEM_DISPLAYED_DEFAULT = "DISPLAYED BY DEFAULT"; //$NON-NLS-1$
	public static final String ASCII_TAG_ITEM_PICKING_CONTRIBUTOR = "PICKING CONTRIBUTOR"; //$NON-NLS-1$
	public static final String ASCII_TAG_ITEM_COMMENTS_BEGIN = "COMMENTS"; //$NON-NLS-1$
	public static final String ASCII_TAG_ITEM_COMMENTS_END = "END COMMENTS"; //$NON-NLS-1$
	public static final String ASCII_TAG_ITEM_HYPERLINK = "HYPERLINK"; //$NON-NLS-1$
	public static final String ASCII_TAG_ITEM_ALLOW_COMMENTS_EDITING = "ALLOW COMMENT EDITING"; //$NON-NLS-1$
	public static final String ASCII_TAG_ITEM_ATTACHED_FILE = "ATTACHED FILE"; //$NON-NLS-1$
	public static final String ASCII_TAG_ITEM_SITE_STRUCTURE_NODE_PATH = "SITE STRUCTURE NODE PATH"; //$NON-NLS-1$
	public static final String ASCII_TAG_ITEM_SRC_LOC_KEY = "SOURCE LOCATOR ACQUISITION KEY"; //$NON-NLS-1$
	public static final String ASCII_TAG_ITEM_SPECIFIC_DATA_BEGIN = "SPECIFIC DATA"; //$NON-NLS-1$
	public static final String ASCII_TAG_ITEM_SPECIFIC_DATA_END = "END SPECIFIC DATA"; //$NON-NLS-1$
	public static final String ASCII_TAG_ITEM_METADATA_BEGIN = "METADATA"; //$NON-NLS-1$
	public static final String ASCII_TAG_ITEM_METADATA_END = "END METADATA"; //$NON-NLS-1$
	public static final String ASCII_TAG_ITEM_END = "ITEM END"; //$NON-NLS-1$

	/**
	 * writeBinary and readBinaryGeneric use this same literal text to join and then split the item
	 * name and its additional info in the light binary layout, so the writer and the reader must
	 * agree on it.
	 */
	private static final String additionalInfoSeparator = "__AdditionalInfos__"; //$NON-NLS-1$

	/** 
	 * The following flags indicate which part of the geometry of an item is dirty
	 * and must be recreated.
	 */

	public static boolean displayPivots = true;
	/**
	 * Offset added to pivot indices in the overlay vertex index space.
	 * getHoveredOverlayVertexIndex returns 1000 plus the pivot index, and
	 * setSelectedVertexOverlayIndex_DUM treats any index of 1000 or more as a pivot, so
	 * comment-handler overlay indices have to stay below 1000.
	 */
	public static final int PIVOT_START_INDEX = 1000;

	/**
	 * Bit flags naming the parts of an item's 3D representation to rebuild; they combine with
	 * bitwise OR. For example UPDATE_TRANSFORM | UPDATE_APPEARANCE is 10, which moves the shape
	 * and recolors it. doActionOnGeometryTransformGroup and doActionOnEmbeddedGeometries test the
	 * same values 1, 2, 4 and 8 as literals.
	 */
	public static final int DO_NOTHING = 0;			// = 000 (default behavior, do not use)
	// --- flags that can be combined via logical operators ---		
	public static final int CREATE_GEOMETRY = 1; 	// = 001
	public static final int UPDATE_TRANSFORM = 2; 	// = 010
	public static final int UPDATE_GEOMETRY = 4; 	// = 100
	public static final int UPDATE_APPEARANCE = 8; 	// = 1000

	public static final int UPDATE_IN_DATABASE = 16; 	// = 10000

	/**
	 * Bundle of boolean states (drawn in each view, pickable, point-like, overlays shown, editing
	 * rights and more) read and written by the many is/set methods below. It is never null:
	 * setStatusFlag_DUM replaces it with either a fresh instance or a copy.
	 */
	@NotNull
	private RvElementStatusFlag m_statusFlag = new RvElementStatusFlag();

	public RvElementStatusFlag getStatusFlag() {
		return m_statusFlag;
	}

	/**
	 * Don't Use It.
	 * @param statusFlag the new status flag, or null for a fresh default one; the item keeps a copy
	 *            (one import hands the same flag to all its items)
	 */
	public void setStatusFlag_DUM(@Nullable RvElementStatusFlag statusFlag) {
		if(statusFlag == null){
			m_statusFlag = new RvElementStatusFlag();
		} else { 
			m_statusFlag = new RvElementStatusFlag(statusFlag);
		}
	}

	/**
	 * If an item should not be displayed in 3D when it is too small, set this
	 * variable to 'true'. Otherwise, leave it set to 'false'.
	 */
	public static boolean DEBUG_IGNORE_IN_3D_IF_TOO_SMALL = false;
	public static float DEBUG_IGNORE_IN_3D_IF_TOO_SMALL_SIZE_THRESHOLD = 0.5f; // in meters


	/**
	 * checkIfShouldBeDisplayed also uses this value as a camera distance: a point-like item whose
	 * center is closer than 0.1 to the eye is hidden.
	 */
	public static float POINT_LIKE_DISTANCE_THRESHOLD = 0.1f; // If item is smaller than this, it is considered point-like
	/**
	 * Behavior strings returned by getBehaviorType and getGlobalBehaviorType and accepted by
	 * setGlobalBehaviorType_DUM. Those methods compare against literal copies of these texts, so a
	 * constant and its literals must change together.
	 */
	public static final String behavior_notHoverable = "BEHAVIOR_NOT_HOVERABLE";
	public static final String behavior_HoveredOnly =  "BEHAVIOR_HOVERED_ONLY";
	/**
	 * Accepted by setGlobalBehaviorType_DUM as an alias of BEHAVIOR_HOVERED_ONLY.
	 */
	public static final String behavior_HoveredOnly_config =  "HOVERED_ONLY";
	public static final String behavior_forcedisplay =  "BEHAVIOR_FORCE_DISPLAY_ALL";
	public static final String behavior_forcedisplayPOV =  "BEHAVIOR_FORCE_DISPLAY_POV";
	public static final String behavior_forcedisplayPOV3D =  "BEHAVIOR_FORCE_DISPLAY_POV_3D";
	public static final String behavior_default = "";

	/**
	 * Version of the 3D shape taken from the clock. makeShapeObsolete sets it to the current time
	 * in milliseconds, and newShapeManager copies it into each shape manager, so every manager
	 * records which version it was built from.
	 */
	protected long shapeVersionId = 0;
	protected long overlayShapeVersionId = 0;

	/** Use this member to test if the current Java3D geometry instances need to be created or not. */
	protected WeakReference<Object> currentValidGeomInstance = null;
	
	
	public static final float manipulatorSizeRatio = 1.1f; // increases the item's bounding box by 10% to display the rotation manipulator around the item
	public static final double epsilonSizeMeter = 1e-4;

	/**
	 * Shared identity transform. It is public and mutable, so code that reads it must not modify
	 * it.
	 */
	public static final Transform3D IDENTITY = new Transform3D();
	static {
		IDENTITY.setIdentity();
	}

	/**
	 * Capability bits combined in capabilityManager: 1 move, 2 modify, 4 delete. The default value
	 * 7 allows all three. Several methods below pass the raw values (byte) 1, 2 and 4 instead of
	 * these names.
	 */
	public static final byte OPERATION_MOVE_ME   = 0b001;
	public static final byte OPERATION_MODIFY_ME = 0b010;
	public static final byte OPERATION_DELETE_ME = 0b100;

	public static final int OBJECT_TYPE_DEFAULT = 0;
	public static final int OBJECT_TYPE_HIDDEN_WHEN_NOT_SELECTED = 1;

	/**
	 * Second condition for isPickable besides the pickable status flag; both must be true for
	 * shapes to be pickable.
	 */
	protected boolean m_bIsPickableByJava = false;

	/**
	 * Cache for getVoxelGrid. It is reused while the requested voxel size stays within 1e-6 of the
	 * grid's own size, and is cleared at the end of a deviation analysis and by
	 * removeDeviationAnalysisStatus.
	 */
	protected RvVoxelGrid m_voxelGrid;
	public static final String defaultAppSurfaceKey = "SURFACE_CULL_BACK";

	protected static float lineRadiusFor3DExport = 0.01f;
	protected static float lineOffsetFor3DExport = 0.0f;
	protected static float pointRadiusFor3DExport = 0.02f;

	private boolean m_bDistanceAutoCheck = false; // If distance computation needs to be updated every frame;

	/**
	 * Set whenever m_itemGroupId changes without m_itemGroup being resolved at the same time.
	 * getGroup then looks the group up again by id instead of trusting the cached reference.
	 */
	private boolean m_isDirty_itemGroup		= false;
	private boolean m_bIsFullyCreated		= false; // Whether the item has been fully created
	protected boolean m_bInsertVertexModeIsOn = false;

	/**
	 * Forces getGeometryInstance to rebuild even when the weak cache still holds an object.
	 * makeShapeObsolete and clearGeometryInstance set it; each rebuild clears it.
	 */
	protected boolean isGeometryDirty = false; // needed for editing pivots and vertices

	/**
	 * Property that exposes the pivots as a list. The editable state of each entry comes from the
	 * static isPivotEditable, which forwards to the item's own isPivotEditable(int).
	 */
	public static final IProperty.GenericList PIVOTS = new IProperty.GenericList(TypeField.PIVOT, "PIVOTS", RvDEItem::isPivotEditable);

	/**
	 * Bounding box in the item's inner (local) system. getLocalBoundingBox calls
	 * calculateInnerFields while it is null and then hands out a copy; the inner-corner hull and
	 * getDescriptionExportRVM read it directly.
	 */
	protected RvBoundingBox m_innerBB = null; // Used for octree

	/**
	 * Bounding box in the data system, computed lazily the same way. getBoundingBox returns a
	 * copy; getBoundingSphere and getBoxLocalToDataSystem read it directly and so see null until
	 * it has been computed.
	 */
	protected RvBoundingBox m_BB = null; // Used for octree
	/**
	 * Color set on the item itself, including its alpha, which carries the transparency. Null
	 * means the group color or the default color applies (see getBasisColor). setOverrideColor
	 * stores null instead of a default color.
	 */
	@Nullable
	protected Color m_overrideColor = null;
	/* Octree */
	protected Set<RvOctreeNode> m_octreeNodes = null;

	/**
	 * Key/value metadata. Several features keep their results here, such as the deviation analysis
	 * counts, the id of the deviation result item, the compound flag and the mean square fit
	 * parameters.
	 */
	@NotNull
	private RvMetadataSet m_metadataSet = new RvMetadataSet();

	/**
	 * The handler used to display item comments in 3D view.
	 */
	protected RvOverlayCommentHandler m_commentHandler = null;

	/**
	 * Counter shared by all items that gives each instance a distinct intrinsic id. It starts at
	 * -2 and is incremented before use, so the first item gets -1 and the next 0. equals and
	 * hashCode use this id, not the persistent m_id.
	 */
	private static AtomicLong allCreated = new AtomicLong(-2L);
	private final long m_intrinsicId = allCreated.incrementAndGet();

	/**
	 * Persistent id stored in files and database records. Unlike the intrinsic id it can be forced
	 * by setIdForced_DUM, and writeBinary writes it as a 32-bit int.
	 */
	private long m_id;

	/**
	 * Starts at Float.MAX_VALUE and is replaced by the configured threshold when setProject finds
	 * an app state with a configuration manager.
	 */
	protected float m_displayDistanceThreshold = Float.MAX_VALUE; // A float used to check whether or not this item should be displayed.

	/**
	 * An ASCII string containing the name of the locator (if any) associated to the
	 * current item at its creation. This attribute cannot be modified via the GUI:
	 * it is USED ONLY TO KEEP TRACK OF THE CONTEXT OF AN ITEM.
	 */
	protected String m_srcLocatorName;

	private int m_creatorId = 0; // User id who created the item
	private String m_creatorName = ""; // User name who created the item

	protected String m_name = ""; 
	protected Date m_dateCreation;

	/**
	 * File name relative to the project's DE directory; attachedFilePath joins the two.
	 */
	private String m_attachedFileName;
	protected String m_comments = ""; 
	@NotNull
	private HyperPath m_hyperPath = new HyperPath(); 

	/**
	 * Show mode read by checkIfShouldBeDisplayed, getBestVisibleLocator, locateOnKeyPlan and
	 * itemCanBeEdited. GLOBAL by default.
	 */
	private RvAppState.ItemShowMode m_showMode = RvAppState.ItemShowMode.GLOBAL;

	/**
	 * Index of the selected vertex and of the selected pivot; -1 means none. Their setters return
	 * false when the index does not change, and the event-firing variants then skip the event.
	 */
	private int m_selectedVertexIndex = -1;
	private int m_selectedPivotIndex = -1;

	/**
	 * The identification number of the 'Item Group' (if any) this item is attached to. Otherwise,
	 * 0 is used instead.
	 */
	private long  m_itemGroupId = 0L; 
	/**
	 * Valid only while m_isDirty_itemGroup is false; otherwise getGroup resolves the group again
	 * from m_itemGroupId.
	 */
	private RvDEItemGroup m_itemGroup = null; // cache reference to itemGroup  

	private RvPopupContent m_popupContentOverride = null; // optional text displayed on popup instead of the default name/status display of the item


	/**
	 * Legacy path string that the ASCII, binary and database formats still read and write.
	 */
	@Deprecated
	protected String m_siteStructureNodePath = ""; 

	// permanent data
	@NotNull
	private Matrices.Mat4f m_transformationMatrix = RvMatrixTransformation.createIdentityMatrix_4f();
	/**
	 * Scale read back from the matrix each time setTransformationMatrix_DUM runs. getInSystem and
	 * getDescriptionExportRVM use it to convert inner lengths to data lengths.
	 */
	private float m_transformationScale = 1.0f;

	/**
	 * Inverse of the transformation matrix, kept in step by calcInverse. fromDataToInner and
	 * getEyeDirInInnerSystem use it to go from data to inner coordinates.
	 */
	private Matrices.Mat4f m_calculatedTransformationMatrixInverse = RvMatrixTransformation.createIdentityMatrix_4f();

	/**
	 *  the properties/capabilities of the {@link RvDEItem}. Via this capability manager we can (de) activate property of an item.
	 *  For example we can activate/deactivate moving, modifying or deleting the item
	 */
	private byte capabilityManager = OPERATION_DELETE_ME | OPERATION_MOVE_ME | OPERATION_MODIFY_ME;

	public static final String LEADING = "$"; //$NON-NLS-1$

	/**
	 * Ordered column titles for CSV and table export. A LinkedHashMap keeps insertion order, so
	 * the columns come out as name, station, group, origin X/Y/Z, the nine axis coefficients,
	 * rotation, comment, hyperlink and color. getHeadersCSV copies it and appends the custom
	 * properties.
	 */
	protected static final Map<IProperty, String> FIELD_NAMES;
	static {
		FIELD_NAMES = new LinkedHashMap<>();
		FIELD_NAMES.put(RvDEBase.BaseProperty.NAME, RvTranslation.getString("Items.ttc.Nom")); //$NON-NLS-1$
		FIELD_NAMES.put(ItemProperty.NAME_STATION, RvTranslation.getString("Items.ttc.Station")); //$NON-NLS-1$
		FIELD_NAMES.put(ItemProperty.GROUP_PATH, RvTranslation.getString("Items.ttc.Groupe")); //$NON-NLS-1$
		FIELD_NAMES.put(ItemProperty.CENTER_X, RvTranslation.getString("Items.ttc.OrigineX")); //$NON-NLS-1$
		FIELD_NAMES.put(ItemProperty.CENTER_Y, RvTranslation.getString("Items.ttc.OrigineY")); //$NON-NLS-1$
		FIELD_NAMES.put(ItemProperty.CENTER_Z, RvTranslation.getString("Items.ttc.OrigineZ")); //$NON-NLS-1$
		// The X axis is the first matrix column (m00, m10, m20), followed by the Y and Z columns.
		// getMapStringMatrix fills the values in the same order.
		FIELD_NAMES.put(ItemProperty.MATRIX00, RvTranslation.getString("Items.ttc.AxisXX")); //$NON-NLS-1$
		FIELD_NAMES.put(ItemProperty.MATRIX10, RvTranslation.getString("Items.ttc.AxisXY")); //$NON-NLS-1$
		FIELD_NAMES.put(ItemProperty.MATRIX20, RvTranslation.getString("Items.ttc.AxisXZ")); //$NON-NLS-1$
		FIELD_NAMES.put(ItemProperty.MATRIX01, RvTranslation.getString("Items.ttc.AxisYX")); //$NON-NLS-1$
		FIELD_NAMES.put(ItemProperty.MATRIX11, RvTranslation.getString("Items.ttc.AxisYY")); //$NON-NLS-1$
		FIELD_NAMES.put(ItemProperty.MATRIX21, RvTranslation.getString("Items.ttc.AxisYZ")); //$NON-NLS-1$
		FIELD_NAMES.put(ItemProperty.MATRIX02, RvTranslation.getString("Items.ttc.AxisZX")); //$NON-NLS-1$
		FIELD_NAMES.put(ItemProperty.MATRIX12, RvTranslation.getString("Items.ttc.AxisZY")); //$NON-NLS-1$
		FIELD_NAMES.put(ItemProperty.MATRIX22, RvTranslation.getString("Items.ttc.AxisZZ")); //$NON-NLS-1$
		FIELD_NAMES.put(ItemProperty.ROTATION, RvTranslation.getString("Items.ttc.CompassOri")); //$NON-NLS-1$
		FIELD_NAMES.put(RvDEBase.BaseProperty.COMMENT, RvTranslation.getString("Items.ttc.Commentaires")); //$NON-NLS-1$
		FIELD_NAMES.put(RvDEElement.ElementProperty.HYPERLINK, RvTranslation.getString("Items.ttc.Hyperlien")); //$NON-NLS-1$
		FIELD_NAMES.put(RvDEElement.ElementProperty.COLOR, RvTranslation.getString("Items.ttc.Couleur")); //$NON-NLS-1$
	}

	protected final static String geometryFileExtension = "";

	/**
	 * When true the item's texture root is a folder named after the item id in the project's DE
	 * directory (see getTextureRootPath).
	 */
	protected boolean deportDescriptionInAttachedFile = false;

	/**
	 * Byte offsets of this item's record inside a counting input stream, recorded by readBinary:
	 * where the generic part starts, where the specific part starts, and where the record ends.
	 * writeBinary uses the specific range to copy the original bytes straight from the transient
	 * buffer.
	 */
	private long m_transiantBufferStartIndex = -1;
	private long m_transiantBufferSpecificStartIndex = -1;
	private long m_transiantBufferEndIndex = -1;

	/**
	 * Returns the voxel grid of this item's mesh for the given voxel size, reusing
	 * the cached grid when its voxel size matches. Returns null if the item has no mesh.
	 */
	public RvVoxelGrid getVoxelGrid(double voxelSize) {
		// A cached grid is reused only if its voxel size matches within 1e-6. For example, a
		// cached 0.05 grid is returned again for 0.05, but a call with 0.1 builds a new one.
		if (m_voxelGrid != null && Math.abs(m_voxelGrid.getVoxelSize() - voxelSize) < 1e-06) {
			return m_voxelGrid;
		}
		// The new grid replaces the cache before the mesh is fetched, which is why the null-mesh
		// branch below resets m_voxelGrid to null.
		m_voxelGrid = new RvVoxelGrid(120, voxelSize, getRelatedProject());
		RvPrimIndexedMesh meshVersion = getMesh();
		if (meshVersion == null) {
			m_voxelGrid = null;
			return null;
		}
		// The mesh is added under index 0 and the grid is compiled before it is returned, so
		// callers receive a grid ready for neighbor queries.
		m_voxelGrid.addMesh(meshVersion, 0);
		m_voxelGrid.compile();
		return m_voxelGrid;
	}
	
	/**
	 * Compares this item's mesh with the main campaign point cloud. It collects points within
	 * deviationLimit of the item, stores in each mesh voxel the distance to its nearest point, and
	 * classifies voxels as under tolerance, deviant or outer limit. It then saves the three counts
	 * as metadata and adds a result mesh item under the DEVIATION_RESULTS group tree. It returns
	 * without a result when there is no octree, the task is cancelled, or the item has no mesh.
	 */
	public void doDeviationAnalysis(float voxelDim, double deviationTolerance, double deviationLimit, RvTask task,
			double progressRange, boolean bFireEvent) {
		RvProject project = getRelatedProject();
		RvPointCloudOctree octree = project.getMainCampaignOctree();
		if (octree == null)
			return;

		List<IRvSpatialIndexingRecord> retainedRecords = new ArrayList<>();
		RvMutable.Int nbVoxelsUnderTolerance = new RvMutable.Int();
		RvMutable.Int nbVoxelsOuterLimit = new RvMutable.Int();
		RvMutable.Int nbVoxelsDeviants = new RvMutable.Int();

		// The search box is the item's box grown by deviationLimit, so points up to the limit away
		// from the surface remain candidates.
		RvBoundingBox inflatedBB = new RvBoundingBox(getBoundingBox());
		inflatedBB.enhance(deviationLimit);
		List<RegionContainer> insideMe = new ArrayList<>();
		// Points are also filtered by a clipping container built from this item, with the limit as
		// its margin. The octree queries below keep only points inside it.
		insideMe.add(new ClippingContainer(this, (float) deviationLimit));

		// First pass on a coarse level: early out if no point of the cloud is near this item
		int gridSize = octree.getGridSize();
		// The coarse voxel size spreads the inflated box's longest side over the octree grid but
		// never goes below five voxel dimensions. For example, a 2 m box over a grid of 100 gives
		// 0.02, which is raised to 0.05 when voxelDim is 0.01.
		double voxelSizeGrossier = inflatedBB.lengthMax() / gridSize;
		double voxelSizeMinToConsiderForEarlyOutingAnyway = 5.0F * voxelDim;
		if (voxelSizeGrossier < voxelSizeMinToConsiderForEarlyOutingAnyway) {
			voxelSizeGrossier = voxelSizeMinToConsiderForEarlyOutingAnyway;
		}
		int depthGrossier = octree.getDepth(voxelSizeGrossier);
		RvMutable.Boolean collidesWithPointCloud = new RvMutable.Boolean(false);
		// The visitor returns false as soon as a point has been found or when the node lies deeper
		// than the coarse depth, which keeps this early-out walk short.
		octree.getRoot().walkDescendants(node -> {
			if (node.getDepth() == depthGrossier && node.getBoundingBox(true).intersects_raw(inflatedBB)) {
				List<IRvSpatialIndexingRecord> records = ((RvPointCloudOctreeNode) node)
						.getPoints(1, false, 0, false, false, null, insideMe, IRvRegion.IntersectMode.UNION, null, null);
				if (!RvUtil.isNullOrEmpty(records)) {
					collidesWithPointCloud.set(true);
				}
			}
			return !collidesWithPointCloud.get() && node.getDepth() <= depthGrossier;
		});

		// Progress is split 80% for the distance pass and 20% for classification and the result
		// mesh. With a range of 50 starting at 10, the distance pass moves progress from 10 to 50,
		// classification reports 55, and the end is 60.
		double progressRange_step1 = 0.8 * progressRange;
		double progressRange_step2 = 0.2 * progressRange;
		int progressAtStart = task != null ? task.getTaskProgress() : 0;

		// No point near the item: record the nopoints flag, drop any earlier counts and result id,
		// and complete the progress range. hasDeviationAnalysis then reports an analysis with
		// status 1. Only the last removal fires the metadata event.
		if (!collidesWithPointCloud.get()) {
			addMetadata("deviation_analysis_nopoints", "1", false);
			removeMetadata("deviation_analysis_nbVoxelsUnderTolerance", false);
			removeMetadata("deviation_analysis_nbVoxelsOuterLimit", false);
			removeMetadata("deviation_analysis_nbVoxelsDeviants", false);
			removeMetadata("deviation_analysis_voxelGrid", true);
			if (task != null) {
				task.setPercent((int) Math.min(progressAtStart + progressRange, 100.0));
			}
			return;
		}

		// Collect the points from the nodes whose granularity matches the tolerance
		octree.getRoot().walkDescendants(node -> {
			double voxelSize = node.getNodeGranularity();
			// Nodes coarser than twice the tolerance are walked through but not collected, unless
			// they are leaves (their points are the finest there). Nodes finer than the tolerance
			// are skipped along with their subtree. With tolerance 0.01, only granularities from
			// 0.01 to 0.02 contribute points, and the coarser leaves.
			if (voxelSize > 2.0 * deviationTolerance && !node.isLeaf())
				return true;
			if (voxelSize < deviationTolerance)
				return false;
			// Cancellation only stops this walk from descending; the check just after the walk
			// then leaves the method.
			if (RvProgressBar.isActionCancelled(task != null ? task.getProgressBar() : null))
				return false;
			// Nodes outside the inflated box contribute no points, but the visitor still returns
			// true, so their children are visited.
			if (node.getBoundingBox(true).intersects_raw(inflatedBB)) {
				List<IRvSpatialIndexingRecord> records = ((RvPointCloudOctreeNode) node)
						.getPoints(1, false, 0, false, false, null, insideMe, IRvRegion.IntersectMode.UNION, null, null);
				if (records != null) {
					retainedRecords.addAll(records);
				}
			}
			return true;
		});
		if (RvProgressBar.isActionCancelled(task != null ? task.getProgressBar() : null))
			return;

		// The item's mesh voxel grid at voxelDim. Each voxel will carry its distance in a
		// configuration manager stored as its user data.
		RvVoxelGrid voxelGrid = getVoxelGrid(voxelDim);
		if (voxelGrid == null)
			return;
		// A cached grid may already hold its octree, so it is compiled only when it does not.
		if (!voxelGrid.hasOctree()) {
			voxelGrid.compile();
		}

		// Store in each voxel the smallest distance to the retained points
		int nbRecords = retainedRecords.size();
		int nbRecordsProcessed = 0;
		float progressSoFar = 0.0F;
		int progressSoFarInt = 0;
		// For each retained point, every voxel within deviationLimit keeps the smallest distance
		// seen so far under the key distanceToPointCloud, with -1 meaning no distance yet. A voxel
		// that sees points at 0.03 and then 0.01 ends with 0.01.
		for (IRvSpatialIndexingRecord rec : retainedRecords) {
			if (RvProgressBar.isActionCancelled(task != null ? task.getProgressBar() : null))
				return;
			List<IRvVoxel> neighborCells = voxelGrid.getNeighborCells(rec.getXD(), rec.getYD(), rec.getZD(), project,
					deviationLimit);
			if (!RvUtil.isNullOrEmpty(neighborCells)) {
				for (IRvVoxel cell : neighborCells) {
					Points.Point3d cellP = cell.getRepresentativeRecord().getCoordsD();
					double d = RvUtilGeom.distance(rec.getCoordsD(), cellP);
					if (cell.getUserData() == null) {
						cell.setUserData(new RvConfigurationManager());
					}
					RvConfigurationManager mgr = (RvConfigurationManager) cell.getUserData();
					double pointCloudDistance = mgr.containsConfigurationItem("distanceToPointCloud")
							? ((Double) mgr.getConfigurationItem("distanceToPointCloud")).doubleValue() : -1.0;
					// The stored value is kept unless this point is strictly closer, so an equal
					// distance changes nothing.
					if (pointCloudDistance != -1.0 && !(d < pointCloudDistance))
						continue;
					mgr.setConfigurationItem("distanceToPointCloud", Double.valueOf(d));
				}
			}
			nbRecordsProcessed++;
			// Progress is logged and sent to the task only when the integer percent changes, which
			// limits updates to about one per percent of the records.
			float progressRatio = (float) nbRecordsProcessed / nbRecords;
			progressSoFar = 100.0F * progressRatio;
			if ((int) progressSoFar != progressSoFarInt) {
				progressSoFarInt = (int) progressSoFar;
				Rvlog.logger.debug("Progress ratio : " + progressSoFarInt + "%");
				if (task != null) {
					task.setPercent((int) Math.min(progressAtStart + progressRatio * progressRange_step1, 100.0));
				}
			}
		}

		// Classify each voxel according to its distance to the point cloud
		RvMutable.Boolean bTaskCancelled = new RvMutable.Boolean(false);
		// Classification: no stored distance means no point within the limit (outer limit); a
		// distance below the tolerance is under tolerance; below the limit it is deviant; anything
		// else is outer limit. With tolerance 0.01 and limit 0.05, distances 0.004, 0.03 and 0.07
		// give UnderTolerance, Deviant and OuterLimit.
		voxelGrid.forAllVoxels(voxel -> {
			if (bTaskCancelled.get())
				return;
			RvConfigurationManager mgr = (RvConfigurationManager) voxel.getUserData();
			// Voxels never reached by a point get an empty manager so that a status can still be
			// stored on them.
			if (voxel.getUserData() == null) {
				voxel.setUserData(new RvConfigurationManager());
			}
			mgr = (RvConfigurationManager) voxel.getUserData();
			double distance = mgr.containsConfigurationItem("distanceToPointCloud")
					? ((Double) mgr.getConfigurationItem("distanceToPointCloud")).doubleValue() : -1.0;
			if (distance == -1.0) {
				nbVoxelsOuterLimit.increment();
				mgr.setConfigurationItem("status", "OuterLimit");
			} else if (distance < deviationTolerance) {
				nbVoxelsUnderTolerance.increment();
				mgr.setConfigurationItem("status", "UnderTolerance");
			} else if (distance < deviationLimit) {
				nbVoxelsDeviants.increment();
				mgr.setConfigurationItem("status", "Deviant");
			} else {
				nbVoxelsOuterLimit.increment();
				mgr.setConfigurationItem("status", "OuterLimit");
			}
			// The lambda cannot return from the method, so cancellation is passed out through
			// bTaskCancelled and the remaining voxels are skipped.
			if (RvProgressBar.isActionCancelled(task != null ? task.getProgressBar() : null)) {
				bTaskCancelled.set(true);
			}
		});
		if (bTaskCancelled.get())
			return;
		if (task != null) {
			task.setPercent((int) Math.min(progressAtStart + progressRange_step1 + 0.5 * progressRange_step2, 100.0));
		}

		// The counts are stored as decimal strings without firing events. The getters parse them
		// back and treat a missing key as -1.
		addMetadata("deviation_analysis_nbVoxelsUnderTolerance", String.valueOf(nbVoxelsUnderTolerance.get()), false);
		addMetadata("deviation_analysis_nbVoxelsOuterLimit", String.valueOf(nbVoxelsOuterLimit.get()), false);
		addMetadata("deviation_analysis_nbVoxelsDeviants", String.valueOf(nbVoxelsDeviants.get()), false);

		// Build the result mesh and place it under the deviation results group, mirroring this item's path
		RvPrimIndexedMesh prim = voxelGrid.getDeviationAnalysisMesh(null, deviationTolerance, deviationLimit);
		prim.metadataset.addMetadata("APP IS CUSTOM", "1");
		// The result mesh item is named after this item with '-deviations' appended, dated now,
		// and credited to this item's name as creator.
		RvMeshItem theVoxelGridItem = new RvMeshItem(null, getRelatedProject());
		theVoxelGridItem.name(name() + "-deviations", false);
		theVoxelGridItem.setDateCreation(new Date());
		theVoxelGridItem.setDateModified(theVoxelGridItem.dateCreation(), false);
		theVoxelGridItem.setCreatorName(userName());
		theVoxelGridItem.compileWithThisPrimitive(prim, true);
		// Marks the result item as a deviation result, which also makes its isPickable return
		// false.
		theVoxelGridItem.setIsDeviationAnalysisResult(false);

		// Results live under a DEVIATION_RESULTS group, created below the default group if
		// missing, at the same relative path as this item's group. An item in default/Floor1/Pipes
		// gets its result under DEVIATION_RESULTS/Floor1/Pipes.
		RvDEItemGroup voxelResultsRootGroup = getRelatedDE()
				.getGroup_createIfNeeded("DEVIATION_RESULTS", 0, getRelatedDE().getDefaultGroup().id(), null);
		RvGroupStructureNode voxelResultsRootGsNode = voxelResultsRootGroup.getGroupStructureNode();
		RvGroupStructureNode rootGsNode = getRelatedDE().getDefaultGroup().getGroupStructureNode();
		RvGroupStructureNode myGsNode = getGroup().getGroupStructureNode();
		String path = myGsNode.pathRelativeTo(rootGsNode);
		RvGroupStructureNode voxelResultsGsNode = getRelatedDE().ensurePathExists(voxelResultsRootGsNode, path);
		// The result copies this item's 3D, point-of-view and top-view visibility and is announced
		// to the world.
		theVoxelGridItem.introduceToDE(voxelResultsGsNode.getItemGroup(), null, isDrawnOn3DView(),
				isDrawnOnPovView(), isDrawnOnTopView(), true);
		// The result item's id is linked through metadata, which getDeviationVoxelGrid reads back.
		// This is the only metadata write here whose event follows bFireEvent.
		addMetadata("deviation_analysis_voxelGrid", String.valueOf(theVoxelGridItem.id()), bFireEvent);
		// The grid is dropped so the next analysis rebuilds it from the current mesh.
		m_voxelGrid = null;
		if (task != null) {
			task.setPercent((int) Math.min(progressAtStart + progressRange, 100.0));
		}
	}
	
	/**
	 * Finds the result mesh item through the id stored in metadata. Returns null when there is no
	 * analysis, no stored id or no group structure.
	 */
	public RvDEItem getDeviationVoxelGrid() {
		if (!hasDeviationAnalysis())
			return null;
		String idStr = getStringMetadata("deviation_analysis_voxelGrid");
		if (RvUtil.isNullOrEmpty(idStr))
			return null;
		RvGroupStructure groupStructure = getRelatedGroupStructure();
		if (groupStructure == null)
			return null;
		return groupStructure.getItem(Integer.parseInt(idStr));
	}
	
	/**
	 * The flag is stored as '1' in metadata; isDeviationAnalysisResult reads it and isPickable
	 * uses it.
	 */
	public void setIsDeviationAnalysisResult(boolean bFireEvent) {
		addMetadata("deviation_analysis", "1", bFireEvent);
	}
	
	public boolean isDeviationAnalysisResult() {
		String str = getStringMetadata("deviation_analysis");
		return str != null && "1".equals(str);
	}
	
	/**
	 * Clears the stored counts, the result id and the cached grid, but leaves the nopoints flag,
	 * so an item that had no nearby points still reports an analysis.
	 */
	public void removeDeviationAnalysisStatus(boolean bFireEvent) {
		if (!hasDeviationAnalysis())
			return;
		m_voxelGrid = null;
		removeMetadata("deviation_analysis_nbVoxelsUnderTolerance", false);
		removeMetadata("deviation_analysis_nbVoxelsOuterLimit", false);
		removeMetadata("deviation_analysis_nbVoxelsDeviants", false);
		removeMetadata("deviation_analysis_voxelGrid", bFireEvent);
	}
	
	// 0: no analysis, 1: all outside the point cloud, 2: too many deviants, 3: too many outer limits, 4: ok
	public int deviationAnalysisStatus() {
		if (!hasDeviationAnalysis())
			return 0;
		if (isDeviationAnalysedAllOutsidePointCloud())
			return 1;
		// The deviant ratio is checked before the outer-limit ratio, so an item over both
		// thresholds reports 2.
		double ratioOuterLimit = getDeviationAnalysisRatioOuterLimit();
		double ratioDeviant = getDeviationAnalysisRatioDeviants();
		if (ratioDeviant > RvDeviationAnalysisConfig.ratioDeviant)
			return 2;
		if (ratioOuterLimit > RvDeviationAnalysisConfig.ratioOuterLimit)
			return 3;
		return 4;
	}
	
	/**
	 * An analysis exists when the nopoints flag is set, or when all three counts are stored; any
	 * missing count (-1) means none.
	 */
	public boolean hasDeviationAnalysis() {
		if (isDeviationAnalysedAllOutsidePointCloud())
			return true;
		if (getDeviationAnalysisNbVoxelsUnderTolerance() == -1)
			return false;
		if (getDeviationAnalysisNbVoxelsOuterLimit() == -1)
			return false;
		if (getDeviationAnalysisNbVoxelsDeviants() == -1)
			return false;
		return true;
	}
	
	public boolean isDeviationAnalysedAllOutsidePointCloud() {
		String res = getStringMetadata("deviation_analysis_nopoints");
		return !RvUtil.isNullOrEmpty(res) && res.equals("1");
	}
	
	public int getDeviationAnalysisNbVoxelsUnderTolerance() {
		if (isDeviationAnalysedAllOutsidePointCloud())
			return 0;
		String res = getStringMetadata("deviation_analysis_nbVoxelsUnderTolerance");
		return RvUtil.isNullOrEmpty(res) ? -1 : Integer.parseInt(res);
	}
	
	/**
	 * With the nopoints flag, the counts read as 0 under tolerance, 1 outer limit and 0 deviants,
	 * so the ratios come out as 0, 1 and 0.
	 */
	public int getDeviationAnalysisNbVoxelsOuterLimit() {
		if (isDeviationAnalysedAllOutsidePointCloud())
			return 1;
		String res = getStringMetadata("deviation_analysis_nbVoxelsOuterLimit");
		return RvUtil.isNullOrEmpty(res) ? -1 : Integer.parseInt(res);
	}
	
	public int getDeviationAnalysisNbVoxelsDeviants() {
		if (isDeviationAnalysedAllOutsidePointCloud())
			return 0;
		String res = getStringMetadata("deviation_analysis_nbVoxelsDeviants");
		return RvUtil.isNullOrEmpty(res) ? -1 : Integer.parseInt(res);
	}
	
	/**
	 * Each ratio divides one count by the sum of the three and is 0 if any count is missing.
	 * Counts 60, 30 and 10 give 0.6 under tolerance, 0.3 outer limit and 0.1 deviants.
	 */
	public double getDeviationAnalysisRatioUnderTolerance() {
		int underTolerance = getDeviationAnalysisNbVoxelsUnderTolerance();
		int outerLimit = getDeviationAnalysisNbVoxelsOuterLimit();
		int deviants = getDeviationAnalysisNbVoxelsDeviants();
		if (underTolerance != -1 && outerLimit != -1 && deviants != -1)
			return (double) underTolerance / (underTolerance + outerLimit + deviants);
		return 0.0;
	}
	
	public double getDeviationAnalysisRatioOuterLimit() {
		int underTolerance = getDeviationAnalysisNbVoxelsUnderTolerance();
		int outerLimit = getDeviationAnalysisNbVoxelsOuterLimit();
		int deviants = getDeviationAnalysisNbVoxelsDeviants();
		if (underTolerance != -1 && outerLimit != -1 && deviants != -1)
			return (double) outerLimit / (underTolerance + outerLimit + deviants);
		return 0.0;
	}
	
	public double getDeviationAnalysisRatioDeviants() {
		int underTolerance = getDeviationAnalysisNbVoxelsUnderTolerance();
		int outerLimit = getDeviationAnalysisNbVoxelsOuterLimit();
		int deviants = getDeviationAnalysisNbVoxelsDeviants();
		if (underTolerance != -1 && outerLimit != -1 && deviants != -1)
			return (double) deviants / (underTolerance + outerLimit + deviants);
		return 0.0;
	}
	
	/**
	 * Returns the subclass geometry, rebuilding it when it is marked dirty or when the weakly held
	 * cache has been collected. Only a weak reference is kept, so the geometry survives only while
	 * something else, such as a Java3D shape, holds it.
	 */
	public Object getGeometryInstance() {
		synchronized (this) {
			if (this.isGeometryDirty
					|| this.currentValidGeomInstance == null
					|| this.currentValidGeomInstance.get() == null
					) {
				Object geom = createGeometryInstance();
				// A null result leaves the previous reference in place but still clears the dirty
				// flag, so no rebuild happens until the item is marked dirty again.
				if (geom != null) {
					this.currentValidGeomInstance = new WeakReference<Object>(geom);
				}
				this.isGeometryDirty = false;
			}
		}
		return currentValidGeomInstance == null ? null : currentValidGeomInstance.get();
	}
	/**
	 * No geometry by default. Subclasses return either one geometry or a list of
	 * RvGeometryInstance; doActionOnEmbeddedGeometries handles both.
	 */
	public Object createGeometryInstance() {
		return null;
	}
	
	/**
	 * Drops the cache and marks it dirty, so the next getGeometryInstance call rebuilds it.
	 */
	public void clearGeometryInstance() {
		this.currentValidGeomInstance = null;
		this.isGeometryDirty = true;
	}
	
	/**
	 * Key of the appearance looked up in RvCanvas3D.getAppearanceInstance; the same text as
	 * defaultAppSurfaceKey.
	 */
	public String getMyAppearanceKey() {
		return "SURFACE_CULL_BACK";
	}
	public Color getOverrideColor() {
		return m_overrideColor;
	}
	public void setDistanceAutoCheck_DUM(boolean val) {
		m_bDistanceAutoCheck = val;
	}
	public boolean canBeSelected(RvCanvas3D canvas) {
		return isMouseReact();
	}
	public boolean isDistanceAutoCheck() {
		return m_bDistanceAutoCheck;
	}
	
	/**
	 * Static bridge used by the PIVOTS property. Providers that are not items get DISABLED.
	 */
	protected static IProperty.EditableState isPivotEditable(IRvPropertyProvider p, int i) {
		if (p instanceof RvDEItem) {
			return ((RvDEItem)p).isPivotEditable(i);
		}
		return IProperty.EditableState.DISABLED;
	}
	/**
	 * An index with no pivot is editable. Built-in kinds (default, structure, vertex) are
	 * read-only, and only user-defined pivots can be changed.
	 */
	public IProperty.EditableState isPivotEditable(int i) {
		RvPivot pivot = getPivot(i);
		if (pivot == null)
			return IProperty.EditableState.ENABLED;

		switch (pivot.getType()) {
		case DEFAULT:
		case STRUCTURE:
		case VERTEX:
			return IProperty.EditableState.READ_ONLY;
		case USER_DEFINED:
			return IProperty.EditableState.ENABLED;
		default:
			return IProperty.EditableState.DISABLED;
		}
	}
	/**
	 * Export is editable only when the export feature is available. Analysis and fit results are
	 * read-only. Other item properties follow the item's general editable state, and properties
	 * outside this enum go to the parent.
	 */
	@Override
	public IProperty.EditableState isPropertyEditable(IProperty prop, Object context) {
		ItemProperty propItem = prop.as(ItemProperty.class);
		if (propItem == null)
			return super.isPropertyEditable(prop, context);

		switch (propItem) {
		case EXPORT: {
			boolean canEnable = isExportable();
			return canEnable ? IProperty.EditableState.ENABLED : IProperty.EditableState.DISABLED;
		}
		case DEVIATION_UNDER_TOLERANCE:
		case DEVIATION_DEVIANTS:
		case DEVIATION_OUTER_LIMIT:
		case AUTOFIT_RMS:
		case AUTOFIT_RATIO:
		case FIT_NUM_PTS:
		case FIT_NUM_PTS_OUT:
			return IProperty.EditableState.READ_ONLY;
		default:
			return getEditable();
		}
	}
	/**
	 * Appends every ItemProperty, in enum order, to the parent's properties.
	 */
	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		return Stream.concat(super.getAllPropertiesStream(), Stream.of(ItemProperty.values()));
	}
	
	
	/**
	 * Transforms the eight corners of the inner bounding box into the data system and returns
	 * their convex hull as seen from the eye. Returns null without an eye or without a valid inner
	 * box.
	 */
	@Override
	public List<Points.Point3d> getUtilSurface(Points.Point3d eye) {
		if (eye == null)
			return null;

		if (!RvBoundingBox.isValid(m_innerBB))
			return null;

		List<Points.Point3d> tousLesPoints = new ArrayList<>();

		// One float point is reused for each transform, but a new double point is stored each
		// time, so the list holds eight distinct corners.
		Points.Point3f P = new Points.Point3f();
		Matrices.Mat4f myMtx = getTransformationMatrix();

		for (int i = 0; i < 8; i++) {
			Points.Point3d corner = m_innerBB.corner(i, false);
			P.set(corner);
			myMtx.transform(P);
			tousLesPoints.add(new Points.Point3d(P));
		}
		return RvAlgoConvexHull.getDirectionalConvexHull(tousLesPoints, eye);
	}
	
	
	/**
	 * Both box getters compute the boxes on first use and return copies, so callers can change the
	 * result without touching the cached box. They return null if the computation leaves the box
	 * null.
	 */
	@Override
	public RvBoundingBox getLocalBoundingBox() {
		if (m_innerBB == null) {
			calculateInnerFields();
		}
		
		return m_innerBB != null ? new RvBoundingBox(m_innerBB) : null;
	}
	@Override
	public RvBoundingBox getBoundingBox() {
		if (m_BB == null) {
			calculateInnerFields();
		}
		
		return m_BB != null ? new RvBoundingBox(m_BB) : null;
	}
	@Override
	public RvBoundingBox getBoundingInfluence() {
		return getBoundingBox();
	}
	/**
	 * Sphere packed as center x, y, z plus radius. Returns null until m_BB has been computed,
	 * because it does not call calculateInnerFields.
	 */
	public Points.Point4d getBoundingSphere() {
		if (m_BB == null)
			return null;
		Points.Point3d C = m_BB.center();
		return new Points.Point4d(C.x, C.y, C.z, m_BB.getBoundingRadius());
	}
	
	/**
	 * The center is the bounding box center when known, otherwise the matrix translation,
	 * otherwise the origin.
	 */
	@Override
	public Transform3D getBoxLocalToDataSystem() {
		Points.Point3f ptCenterF = getCenter();
		Points.Point3d ptCenter;
		if (m_BB != null)
			ptCenter = m_BB.center();
		else
			ptCenter = (ptCenterF == null) ? new Points.Point3d() : new Points.Point3d(ptCenterF);
		
		return getBoxLocalToDataSystem(ptCenter);
	}
	
	/**
	 * Subclasses can override this to exclude unusable items; display, ray casting and pivot
	 * drawing skip invalid items.
	 */
	public boolean isValid() { return true; }

  /**
   * Generic color changes are routed to the override color.
   */
  @Override
  protected void setColor(Color clr, boolean bFireEvent, boolean bFireEventRedrawShapeInPanels) {
    setOverrideColor(clr, bFireEvent, bFireEventRedrawShapeInPanels);
  }

  /**
   * Returns true only when the effective override changes. Default colors count as no override, so
   * going from none to a default color, or setting an equal color again, returns false without
   * events. The stored color is a new instance with the same RGBA; null or a default color clears
   * it.
   */
  public boolean setOverrideColor(Color color, boolean bFireEvent, boolean bFireEventRedrawShapeInPanels) {

    boolean bWasOverriden = m_overrideColor != null && !RvColorSettings.isDefaultColor(m_overrideColor);
    boolean bWillBeOverriden = color != null && !RvColorSettings.isDefaultColor(color);

    if (!bWasOverriden && !bWillBeOverriden)
      return false;

    if (bWasOverriden && bWillBeOverriden && color.equals(m_overrideColor))
      return false;

    if (color != null && !RvColorSettings.isDefaultColor(color))
      m_overrideColor = new Color(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha());
    else
      m_overrideColor = null;

    // Panel redraw (APPEARANCE_MODIFIED) and data change (a heavy SPECIFIC_DATA_MODIFIED) are
    // controlled by separate flags.
    if (bFireEventRedrawShapeInPanels)
      fireEvent(RvDEItemEvent.Type.APPEARANCE_MODIFIED, false);

    if (bFireEvent)
      fireEventSpecificDataModified(false);

    return true;
  }

  /**
   * Demolition and clipping depend on isCapableOCL from the parent; construction is off by
   * default.
   */
  public boolean canDemolish() {
    return isCapableOCL();
  }

  public boolean canConstruct() { return false; }

  public boolean canClip() {
    return canDemolish();
  }

  public boolean canBeUsedInClashDetection() {
    return true;
  }

  /**
   * Returns the nodes of the model octree that contain this item.
   */
  @Override
  public Set<RvOctreeNode> getModelOctreeNodes() {
    return m_octreeNodes;
  }

  /**
   * Participation is answered by the singleton demolition and clash managers, not stored on the
   * item.
   */
  public boolean isDemolished() {
    return RvDemoManager.getInstance().isParticipating(this);
  }

  public boolean isClashing() {
    return RvClashManager.getInstance().isParticipating(this);
  }

  /**
   * Exclusion and isolation are read from the default clipping manager of the octree context.
   */
  public boolean isExcluded() {
    RvClippingManager man = RvOctreeContext.getDefaultClippingMan();

    return man.isExcluded(this);
  }

  public boolean isIsolated() {
    RvClippingManager man = RvOctreeContext.getDefaultClippingMan();

    return man.isIsolated(this);
  }

  /**
   * Returns metadata information.
   */
  @Override
  public @NotNull RvMetadataSet getMetadataSet() {
    return m_metadataSet;
  }

  /**
   * Transparency is derived from the override color's alpha; with no override the item counts as
   * opaque (0).
   */
  public float overridenTransparency() {
    return getOverrideColor() != null ? RvColorHelper.opacityToTransparency(getOverrideColor().getAlpha()) : 0;
  }

  /**
   * Rebuilds the basis color (override, group or default) with the alpha matching the transparency
   * and stores it as the override, so an item that was using its group color ends up with that
   * color as an explicit override. A value of -1 is treated as 0, fully opaque.
   */
  protected void setOverriddenTransparency(float val) {
    Color c = getBasisColor();
    if (c == null)
      return;

    if (val == -1)
      val = 0;

    c = new Color(c.getRed(), c.getGreen(), c.getBlue(), RvColorHelper.transparencyToOpacity(val));

    setOverrideColor(c, true, false);
  }

  public float displayDistanceThreshold() {
    return m_displayDistanceThreshold;
  }

  /**
   * The compound flag is stored as metadata '1' or '0'; a missing or empty value reads as false.
   */
  public void setIsCompound_DUM(boolean val) {
    addMetadata("IS_COMPOUND", val ? "1" : "0", false);
  }

  public boolean getIsCompound() {
    String str = getStringMetadata("IS_COMPOUND");
    if ((str == null || "".equals(str)))
      return false;
    return "1".equals(str);
  }

  /**
   * Scale factor of the transformation matrix.
   */
  public float getTransformationScale() {
    return m_transformationScale;
  }

  /**
   *
   * @return true if user is allowed to insert or delete vertices of item
   */
  public boolean allowsVertexInsertionOrDeletion() {
    return true;
  }

  /**
   * Override if have to add particular property sheet entry
   */
  public void initializeCustomFields() {
  }

  /**
   * New items get the current date and the identity transformation, which also resets the scale
   * and the inverse matrix.
   */
  protected RvDEItem() {
    super();

    setDateCreation(new Date());

    setTransformationMatrix_DUM(RvMatrixTransformation.getIdentity4dByRef());
  }


  /**
   * The appState argument is accepted for older callers; setProject reads the current app state
   * itself.
   */
  protected RvDEItem (@Deprecated @Nullable RvAppState appState, @Deprecated @Nullable RvProject project) {
    this();

    setProject(appState, project);
  }

  /**
   * Links the item to its project. When an app state exists, it also reads the display distance
   * threshold, keeping the current value as fallback, and the edit rights in each view type.
   */
  public void setProject(@Deprecated @Nullable RvAppState appState, RvProject project) {
    m_project = project;

    RvAppState theAppState = appState();
    if (theAppState != null) {
      if (theAppState.configurationManager() != null) {
        // display threshold for all items
        m_displayDistanceThreshold = theAppState.configurationManager().getFloat("ITEM DISPLAY DISTANCE THRESHOLD", m_displayDistanceThreshold);
      }
      // Rights are looked up by simple class name, so each subclass can have its own rights per
      // view.
      String className = this.getClass().getSimpleName();
      setAllowsEditingInTopView(theAppState.getEditRight(className, RvAppState.FrameType.TOP_VIEW));
      setAllowsEditingInPovView(theAppState.getEditRight(className, RvAppState.FrameType.POV));
      setAllowsEditingIn3DView(theAppState.getEditRight(className, RvAppState.FrameType.VIEW3D));
    }
  }

  /**
   * @param params
   * @return true only if params is null or empty
   */
  @Deprecated
  public boolean setParameters_DUM(String params) {
    return RvUtil.isNullOrEmpty(params);
  }

  public boolean isExportable() {
    return Feature.Export.isAvailable();
  }

  /**
   * Maps each property to a value: pivots as a property list, position and axes from the matrix,
   * deviation and fit results converted to user units, station and group path as text. Unknown
   * item properties are logged and give null.
   */
  @Override
  public Object getValue(IProperty prop) {
    if (prop == PIVOTS) {
      PM_Helper.PropertyList<RvPivot> propertyList = new PM_Helper.PropertyList<>();
      for (RvPivot p : this.getPivots()) {
        propertyList.add(p);
      }
      return propertyList;
    }

    ItemProperty propItem = prop.as(ItemProperty.class);
    if (propItem == null)
      return super.getValue(prop);

    switch(propItem) {
      case PIVOTS_DRAWN:
        return displayPivots;
      case GROUP: {
        RvDEItemGroup group = getGroup();
        return (group == null ? RvDEItemGroup.NULL_GROUP : group);
      }

      // CENTER is the raw data-system translation, while the X/Y/Z entries are real coordinates in
      // the active coordinate system.
      case CENTER:
        return getCenter();
      case CENTER_X:
        return getCenterRealActive().xd();
      case CENTER_Y:
        return getCenterRealActive().yd();
      case CENTER_Z:
        return getCenterRealActive().zd();
      case EULER_ANGLES:
        return getEulerAngles();
      case AXISX:
        return getAxisX();
      case AXISY:
        return getAxisY();
      case AXISZ:
        return getAxisZ();
      // Rotation is the 3x3 part of the matrix, copied into a new object.
      case ROTATION:
        return RvMatrixTransformation.copyRotation(new Matrices.Mat3f(), getTransformationMatrixByRef());
      case MATRIX:
        return getTransformationMatrix();
      // The individual coefficients read the matrix directly, in data units.
      case MATRIX00:
        return m_transformationMatrix.m00;
      case MATRIX01:
        return m_transformationMatrix.m01;
      case MATRIX02:
        return m_transformationMatrix.m02;
      case MATRIX03:
        return m_transformationMatrix.m03;
      case MATRIX10:
        return m_transformationMatrix.m10;
      case MATRIX11:
        return m_transformationMatrix.m11;
      case MATRIX12:
        return m_transformationMatrix.m12;
      case MATRIX13:
        return m_transformationMatrix.m13;
      case MATRIX20:
        return m_transformationMatrix.m20;
      case MATRIX21:
        return m_transformationMatrix.m21;
      case MATRIX22:
        return m_transformationMatrix.m22;
      case MATRIX23:
        return m_transformationMatrix.m23;

      // Ratios go through motorToUser with their property, so they are shown in that property's
      // unit.
      case DEVIATION_UNDER_TOLERANCE:
        return RvUtilUnits.motorToUser(propItem, getDeviationAnalysisRatioUnderTolerance());
      case DEVIATION_OUTER_LIMIT:
        return RvUtilUnits.motorToUser(propItem, getDeviationAnalysisRatioOuterLimit());
      case DEVIATION_DEVIANTS:
        return RvUtilUnits.motorToUser(propItem, getDeviationAnalysisRatioDeviants());
      case AUTOFIT_RMS:
        {
          double fQuantity = (getMeanSquareFitParameters() == null ? 0 : getMeanSquareFitParameters().getRMS());
          return RvUtilUnits.motorToUser(propItem, fQuantity);
        }
      case AUTOFIT_RATIO:
        {
          double fRatio = (getMeanSquareFitParameters() == null ? 0: getMeanSquareFitParameters().getOutlierRatio());
          return RvUtilUnits.motorToUser(propItem, fRatio);
        }
      // Point counts are returned as Float, and as 0 when no fit parameters are stored.
      case FIT_NUM_PTS:
        return (Float) (getMeanSquareFitParameters() == null ? 0: (float)getMeanSquareFitParameters().getNbPoints());
      case FIT_NUM_PTS_OUT:
        return (Float) (getMeanSquareFitParameters() == null ? 0: (float)getMeanSquareFitParameters().getNbOutliers());
      // Name of the stored best visible locator, or empty.
      case NAME_STATION:
        {
          RvLocator bestVisibleLocator = getStoredBestVisibleLocator();
          return bestVisibleLocator != null ? bestVisibleLocator.name() : "";
        }
      // Group path relative to the operational root, or empty when the item has no group or the
      // group has no node.
      case GROUP_PATH: {
        RvDEItemGroup group = getGroup();
        RvGroupStructureNode gsnode = group != null ? group.getGroupStructureNode() : null;
        return gsnode != null ? gsnode.pathRelativeToOperationalRoot() : "";
      }
      default:
        Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".getValue(" + prop + ")");
    }
    return null;
  }

  /**
   * Text forms of the item properties. Grouped cases reuse getValue and its toString; properties
   * outside this enum go to the parent.
   */
  @Override
  public String getValueAsString(IProperty prop) {
    ItemProperty propItem = prop.as(ItemProperty.class);
    if (propItem == null)
      return super.getValueAsString(prop);

    switch(propItem) {
      case PIVOTS_DRAWN:
        return Objects.toString(displayPivots);
      case GROUP:
        {
          RvDEItemGroup group = getGroup();
          return group == null ? RvDEItemGroup.NULL_GROUP.name() : group.name();
        }
      case CENTER:
        return RvUtilFrom.toString(getCenter());
      case CENTER_X:
        // Center coordinates are printed with Locale.FRANCE number formatting, which uses a comma
        // as decimal separator.
        return IRvUnit.prettyPrintNumberOnly(getCenterRealActive().xd(), 5, 1, Locale.FRANCE);
      case CENTER_Y:
        return IRvUnit.prettyPrintNumberOnly(getCenterRealActive().yd(), 5, 1, Locale.FRANCE);
      case CENTER_Z:
        return IRvUnit.prettyPrintNumberOnly(getCenterRealActive().zd(), 5, 1, Locale.FRANCE);
      case EULER_ANGLES:
        return RvUtilFrom.toString(getEulerAngles());
      case AXISX:
      case AXISY:
      case AXISZ:
        return printTupleReal(propItem);
      case ROTATION:
        return RvTransformations.getRotationAsString(getTransformationMatrix(), false);

      case MATRIX:
        return "4x4 Matrix";
      case MATRIX00:
      case MATRIX01:
      case MATRIX02:
      case MATRIX03:
      case MATRIX10:
      case MATRIX11:
      case MATRIX12:
      case MATRIX13:
      case MATRIX20:
      case MATRIX21:
      case MATRIX22:
      case MATRIX23:
      case DEVIATION_UNDER_TOLERANCE:
      case DEVIATION_OUTER_LIMIT:
      case DEVIATION_DEVIANTS:
      case AUTOFIT_RMS:
      case AUTOFIT_RATIO:
      case FIT_NUM_PTS:
      case FIT_NUM_PTS_OUT:
      case NAME_STATION:
      case GROUP_PATH:
        return getValue(propItem).toString();

      default:
        Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".getValueAsString(" + prop + ")");
    }
    return null;
  }

  /**
   * Day.month.two-digit-year, then two spaces and the time; empty when there is no modification
   * date.
   */
  @Override
  public String getDateModifiedAsString() {
    SimpleDateFormat df = new SimpleDateFormat("dd.MM.yy  HH:mm:ss");

    return dateLastModified() == null ? "" : df.format(dateLastModified());
  }

  /**
   * Applies a property value and then dispatches a property change with the old value. Returns
   * false when the value has the wrong type or the property cannot be set here. Properties outside
   * ItemProperty go to the parent and always report true.
   */
  @Override
  public boolean setValueDirect(IProperty prop, Object newValue, boolean bInformWorld) {
    if (prop == PIVOTS) {
      // list actions on the pivots are accepted without changing anything
      if (newValue instanceof PM_Helper.ListAction) {
      }
      return true;
    }

    ItemProperty propItem = prop.as(ItemProperty.class);
    if (propItem == null) {
      super.setValueDirect(prop, newValue, bInformWorld);
      return true;
    }

    // The old value is read before the switch so that the final property change can report it.
    Object oldValue = getValue(prop);

    switch(propItem) {
      case PIVOTS_DRAWN:
        if (newValue instanceof Boolean) {
          // The pivot display switch is static and so affects every item; all panels are redrawn.
          displayPivots = (Boolean) newValue;
          RvAppState.maybeCurrent()
                    .ifPresent(as -> as.panels().forEach(RvPanel::forcePanelToRedraw));
        }
        break;
      // A group can be given by id or as a group object; any other value is rejected.
      case GROUP: {
        long id = -1;
        if (newValue instanceof Long) {
          id = (Long) newValue;
        } else if (newValue instanceof RvDEItemGroup) {
          RvDEItemGroup group = (RvDEItemGroup) newValue;
          id = group.id();
        } else
          return false;

        setItemGroupId_insideCurrentProject(id, bInformWorld);
      } break;

      case CENTER:
        if (!setCenter(newValue, propItem, bInformWorld, oldValue))
          return false;
        break;

      case EULER_ANGLES:
        if (!setEulerAngles(newValue, prop, bInformWorld, oldValue))
          return false;
        break;

      // Axes are derived from the matrix and cannot be set directly.
      case AXISX:
      case AXISY:
      case AXISZ:
        return false;
      // A 3x3 rotation is written into a copy of the current matrix, keeping its translation, and
      // then handled like a full matrix below.
      case ROTATION:
        if (newValue instanceof Matrices.Mat3f) {
          Matrices.Mat4f mat = getTransformationMatrix();
          RvMatrixTransformation.copyRotation(mat, (Matrices.Mat3f) newValue);
          newValue = mat;
        }
        /*@fallthrough*/
      case MATRIX:
        {
          // The old derived values are captured before the matrix changes so each dependent
          // property can report its previous value.
          Points.Point3f oldCenter = getCenter();
          Vectors.Vector3d oldEuler = getEulerAngles();
          Vectors.Vector3f oldAxisX = getAxisX();
          Vectors.Vector3f oldAxisY = getAxisY();
          Vectors.Vector3f oldAxisZ = getAxisZ();
          if (newValue instanceof Matrices.Mat4d)
            setTransformationMatrix_DUM((Matrices.Mat4d) newValue);
          else if (newValue instanceof Matrices.Mat4f)
            setTransformationMatrix_DUM((Matrices.Mat4f) newValue);
          else {
            Rvlog.logger.error("Unhandled set " + prop + " of RvDEItem value: " + newValue);
            return false;
          }
          // Boxes and other inner fields are recomputed before listeners hear about the new
          // center, angles and axes.
          calculateInnerFields();
          dispatchPropertyChange(ItemProperty.CENTER, oldCenter);
          dispatchPropertyChange(ItemProperty.EULER_ANGLES, oldEuler);
          dispatchPropertyChange(RvDEElement.ElementProperty.CENTER_PIVOT, null);
          dispatchPropertyChange(RvDEElement.ElementProperty.EULER_ANGLES_PIVOT, null);
          dispatchPropertyChange(ItemProperty.AXISX, oldAxisX);
          dispatchPropertyChange(ItemProperty.AXISY, oldAxisY);
          dispatchPropertyChange(ItemProperty.AXISZ, oldAxisZ);
          dispatchPropertyChange(ItemProperty.ROTATION, null);
          if (bInformWorld)
           fireEvent(new RvDEItemEvent(this, RvDEItemEvent.Type.MATRIX_MODIFIED));
        }
        break;

      default:
        Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".setValue(" + prop + ")");
        return false;
    }

    dispatchPropertyChange(prop, oldValue);

    return true;
  }

  /**
   * Adds the MATRIX_MODIFIED event after the parent's center change has succeeded.
   */
  @Override
  public boolean setCenter(Object newValue, IProperty propItem, boolean bInformWorld, Object oldValue) {
    if (!super.setCenter(newValue, propItem, bInformWorld, oldValue))
      return false;
    if (bInformWorld)
      fireEvent(new RvDEItemEvent(this, RvDEItemEvent.Type.MATRIX_MODIFIED));
    return true;
  }

  /**
   * Deletion is handed to the app state; true only means the request was passed on.
   */
  @Override
  public boolean removeFromDE() {
    if(appState() == null)
      return false;
    
    appState().askToDeleteItem(this);
    return true;
  }

  @Deprecated
  public String printValue(IProperty prop) {
    return printValue(prop, ILineWriter.DEFAULT);
  }

  /**
   * Axes print as real tuples; other properties fall back to getValue's text, with an error
   * logged, or to 'Undefined'.
   */
  @Override
  @Deprecated
  public String printValue(IProperty prop, ILineWriter writer) {
    ItemProperty propItem = prop.as(ItemProperty.class);
    String sValue = "Undefined";
    if (propItem == null)
      return sValue;

    switch(propItem) {
    case AXISX:
    case AXISY:
    case AXISZ:
      sValue = printTupleReal(propItem);
      break;
    default:
      Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".printValue(" + prop + ")");
      Object o = getValue(prop);
      if (o != null)
        sValue = o.toString();
    }
    return writer.concatLine(prop.toString(), sValue);
  }

  /**
   * Each axis is read from the matrix into a new vector, so callers can keep or change it freely.
   */
  private Vectors.Vector3f getAxisX() {
    Vectors.Vector3f axis = new Vectors.Vector3f();

    RvMatrixTransformation.getAxisX(m_transformationMatrix, axis);

    return axis;
  }

  private Vectors.Vector3f getAxisY() {
    Vectors.Vector3f axis = new Vectors.Vector3f();

    RvMatrixTransformation.getAxisY(m_transformationMatrix, axis);

    return axis;
  }

  private Vectors.Vector3f getAxisZ() {
    Vectors.Vector3f axis = new Vectors.Vector3f();

    RvMatrixTransformation.getAxisZ(m_transformationMatrix, axis);

    return axis;
  }

  /**
   * Shows the current item in the point-of-view, or shows the snapshot for a snapshot item.
   * @param parent component flagged as action initiator during the call, may be null
   */
  public void localize(RvPropertyComponent parent) {
    // The component is flagged as initiator before the app state call and cleared after it.
    if (parent != null)
      parent.setActionInitiator(true);

    if(appState() != null) {
      // Snapshot items open their snapshot; other items are shown in the point of view using a
      // precisely computed best locator.
      if(this instanceof RvSnapshotItem)
        appState().showSnapshot((RvSnapshotItem)this, null, null, null);
      else
        appState().showElementInPov(this, null, true, RvGraphicalSettings.AUTOCOMPUTE_PRECISE_BEST_LOCATOR);
    }

    if (parent != null)
      parent.setActionInitiator(false);
  }

  /**
   * Inner method to delete all references to this element
   */
  public void clear(boolean bUpdateModelOctree) {

    // Detaches the item from its group and, if asked, from its model octree nodes. The group id
    // becomes 0, the value updateModelOctreeLink treats as no group.
    clearGeometryInstance();

    m_itemGroupId = 0;
    m_itemGroup = null;
    m_isDirty_itemGroup = true;

    // unhook from octree
    if (!RvUtil.isNullOrEmpty(m_octreeNodes) && bUpdateModelOctree) {
      for (RvOctreeNode node : m_octreeNodes) {
        node.removeModel(this);
      }
    }
    m_octreeNodes = null;
  }

  /**
   * Answers calls made by method name. Known names are answered directly, and the date methods
   * take an optional format with 'YYYY/MM/DD' as default. Unknown names are logged at debug level
   * and give null.
   */
  @Override
  public Object invoke(String name, String... params) {
    switch (name) {
      case "name":
        return getName();
      case "type":
        return type();
      case "contextDependentType":
        return contextDependentType();

      case "dateCreationString":
        return dateCreationString(params.length > 0 ? params[0] : "YYYY/MM/DD");
      case "dateLastModifiedString":
        return dateLastModifiedString(params.length > 0 ? params[0] : "YYYY/MM/DD");

      case "id":
        return id();
      case "userName":
        return userName();
      case "comments":
        return comments();
      case "isLockedStr":
        return isLockedStr();

      case "getBestVisibleLocatorName":
        return getBestVisibleLocatorName();
      case "getBestVisibleLocatorStatus":
        return getBestVisibleLocatorStatus();

      case "getTranslatedName":
        return getTranslatedName();
      case "nbPoints3DHR":
        return nbPoints3DHR();
      case "getSharedStatus":
        return "";

      case "getAttributeString":
      case "getAttribute":
        if (params.length > 0)
          return invoke(params);
    }

    Rvlog.logger.debug(String.format("method %s of item is invoked through reflection, it'd be better to add a case in invoke()", name + "[" + String.join(", ", params) + "]"));
    return null;
  }

    // <editor-fold defaultstate="collapsed" desc="*** SHAPE VERSION ***">
    @Deprecated
    public long getShapeVersionId() {
        return shapeVersionId;
    }

    /**
     * A new version taken from the clock in milliseconds marks built shapes as out of date and
     * forces the geometry cache to rebuild. Two calls within the same millisecond give the same
     * version.
     */
    @Override
    public void makeShapeObsolete() {
        shapeVersionId = new Date().getTime();
        isGeometryDirty = true;
    }

    @Deprecated
    public long getOverlayShapeVersionId() {
        return overlayShapeVersionId;
    }
    // </editor-fold>

    //INDIVIDUAL CAPABILITIES
    //The generic capability setter
    //For current object, even if it is linked to a group or not
    public void setMyCapability(byte type, boolean val) {
        // Sets or clears the given bits. Starting from 7 (all allowed), clearing 2 gives 5: move
        // and delete allowed, modify not.
        if (val) {
            capabilityManager = (byte) (capabilityManager | type);
        } else {
            capabilityManager = (byte) (capabilityManager & ~type);
        }
    }

    /**
     * The raw values 1, 2 and 4 are OPERATION_MOVE_ME, OPERATION_MODIFY_ME and
     * OPERATION_DELETE_ME.
     */
    public void allowsAllOperations() {
        setMyCapability((byte) 1, true);
        setMyCapability((byte) 2, true);
        setMyCapability((byte) 4, true);
    }

    public void setCapabilityReadOnly() {
        setMyCapability((byte) 1, false);
        setMyCapability((byte) 2, false);
        setMyCapability((byte) 4, false);
    }

    //The generic capability getter
    //For all items
    //Does not take in account group settings, which if may prevail
    public boolean getMyCapability(byte type) {
        // Every bit of type must be set; with a combined mask such as 3, both move and modify are
        // required.
        if ((capabilityManager & type) == type) {
            return true;
        } else {
            return false;
        }
    }

    // <editor-fold defaultstate="collapsed" desc="*** CAPABILITIES (CONSIDERING GROUPS) ***">
    //Embedded capability
    //For the items
    //If associated to a group, the capability of this last takes the priority
    public boolean getEmbeddedCapability(byte type) {
        // The item's own bit can only restrict. If it is cleared the answer is false; if it is set
        // and the item has a group, the group decides, queried with codes 10 for move, 9 for
        // modify and 11 for delete. Without an app state or a group the item's own bit is the
        // answer.
        RvAppState appState = appState();
        if (appState == null) {
            return getMyCapability(type);
        }

        RvDEItemGroup group = getGroup();
        if (group == null) {
            return getMyCapability(type);
        }

        boolean bEnabledByMyself = getMyCapability(type);
        if (!bEnabledByMyself) {
            return false;
        }

        //Otherwise, the capability of the group prevails
        switch (type) {
            case 1:
                return group.getEmbeddedCapability(10);
            case 2:
                return group.getEmbeddedCapability(9);
            case 4:
                return group.getEmbeddedCapability(11);
            // Combined masks and other values give true once the item's own bits allow them.
            default:
                break;
        }
        return true;
    }
    // </editor-fold>

    @Override
    public String isLockedStr() {
        return isLocked() ? "true" : "false";
    }

    @Override
    public boolean isLocked() {
        // Locked means modification (bit 2) is not allowed, taking the group's setting into
        // account.
        return !allowsOperation((byte) 2);
    }

    // <editor-fold defaultstate="collapsed" desc="*** ALLOWS (Duplicate, delete, modify...) ***">
    public String allowsOperationStr(byte operationType) {
        return allowsOperation(operationType) ? "true" : "false";
    }

    public boolean allowsOperation(byte operationType) {
        return getEmbeddedCapability(operationType);
    }
    // </editor-fold>

    public RvGenericBoxItem getBox() {
        //Initialisation des extents dans le système courant (au lieu de global, on utilise directement le système de coordonnées contenant directement les données de l'objet)
        RvCartesianSystem cart = RvSelectionManager.getCartesianFromCurrentSystemToData(getRelatedProject());
        if (cart == null) {
            return null;
        }

        RvBoundingBox BBinCurrentSystem = getCartesianBoundingBox(cart);
        if (!RvBoundingBox.isValid(BBinCurrentSystem)) {
            return null;
        }

        Points.Point3d min = BBinCurrentSystem.min();
        Points.Point3d max = BBinCurrentSystem.max();
        RvGenericBoxItem box = RvGenericBoxItem.createBox(cart, getRelatedProject(), min.x, min.y, min.z, max.x, max.y, max.z, "", -1.0F, false, false, false, false, false);
        return box;
    }

    // <editor-fold defaultstate="collapsed" desc="*** FIRING EVENTS ***">
    @Override
    public void fireEventSpecificDataModified(boolean bLightOperation) {
        // For heavy changes the subclass first refreshes its buffers; the event then carries the
        // light flag unchanged.
        if (!bLightOperation) {
            prepareHeavySpecificDataModifiedEvent();
        }
        fireEvent(RvDEItemEvent.Type.SPECIFIC_DATA_MODIFIED, bLightOperation);
    }

    //Do nothing by default, it may be defined for specific items, to update buffers...
    public void prepareHeavySpecificDataModifiedEvent() {
    }

    /**
     * userData travels with the event, for example the previous group id for ITEM_GROUP_MODIFIED.
     */
    @Override
    public void fireEvent(RvDEItemEvent.Type typeEvent, boolean bLightOperation, Object userData) {
        RvDEItemEvent event = new RvDEItemEvent(this, typeEvent, bLightOperation);
        if (userData != null) {
            event.setUserData(userData);
        }
        fireEvent(event);
    }

    /**
     * Delivers the event synchronously to each listener registered with the current app state;
     * nothing happens without an app state or without listeners.
     */
    private void fireEvent(RvDEItemEvent event) {
        RvAppState appState = appState();
        List<RvDEItemListener> listeners = appState != null ? appState.getDEItemListeners() : null;
        if (RvUtil.isNullOrEmpty(listeners)) {
            return;
        }

        for (RvDEItemListener listener : listeners) {
            listener.onEventItem(event);
        }
    }

    public void fireEventItemDeleted() {
        fireEvent(RvDEItemEvent.Type.ITEM_DELETED, false);
    }

    /**
     * In a panel whose point of view uses a UHD locator the item is always hover-only; otherwise
     * the item's own behavior applies.
     */
    public String getBehaviorType(RvPanel panel) {
        RvPov pov = (panel != null && panel.canvas() != null) ? panel.canvas().getPointOfView() : null;
        RvLocator locator = (panel != null && panel.canvas() != null) ? (pov != null ? pov.usedLocator() : null) : null;
        if (locator != null && locator.isUHD()) {
            return "BEHAVIOR_HOVERED_ONLY";
        } else {
            return getGlobalBehaviorType();
        }
    }

    /**
     * Mouse-reactive transparent items are hover-only, non-reactive items are not hoverable, and
     * the rest use the empty default behavior. A non-reactive transparent item therefore counts as
     * not hoverable.
     */
    public String getGlobalBehaviorType() {
        if (isDisplayTransp() && isMouseReact()) {
            return "BEHAVIOR_HOVERED_ONLY";
        } else if (!isMouseReact()) {
            return "BEHAVIOR_NOT_HOVERABLE";
        }
        return "";
    }

    // <editor-fold defaultstate="collapsed" desc="*** FILTERABLE ***">
    public void setGlobalBehaviorType_DUM(String behaviorType) {
        // Mirrors getGlobalBehaviorType for the hover modes. The force-display modes turn
        // transparency off and switch on drawing in the listed views without events, leaving mouse
        // reaction as it was. Any other string, including the empty default, means reactive and
        // opaque.
        switch (behaviorType) {
            case "BEHAVIOR_NOT_HOVERABLE":
                setMouseReact_DUM(false);
                setDisplayTransp_DUM(false);
                break;
            case "BEHAVIOR_FORCE_DISPLAY_ALL":
                setDisplayTransp_DUM(false);
                setDrawnOnPovView(true, false);
                setDrawnOn3DView(true, false);
                setDrawnOnTopView(true, false);
                break;
            case "BEHAVIOR_FORCE_DISPLAY_POV_3D":
                setDisplayTransp_DUM(false);
                setDrawnOnPovView(true, false);
                setDrawnOn3DView(true, false);
                break;
            case "BEHAVIOR_FORCE_DISPLAY_POV":
                setDisplayTransp_DUM(false);
                setDrawnOnPovView(true, false);
                break;
            case "BEHAVIOR_HOVERED_ONLY":
            case "HOVERED_ONLY":
                setMouseReact_DUM(true);
                setDisplayTransp_DUM(true);
                break;
            default:
                setMouseReact_DUM(true);
                setDisplayTransp_DUM(false);
        }
    }
    // </editor-fold>

    public Matrices.Mat4f getCartesianForExportRVM() {
        // The export frame comes from the edition cartesian system, or identity when there is
        // none.
        RvCartesianSystem cartesian = getCartesianSystemForEdition();
        return cartesian != null ? cartesian.getTransformationMatrix() : RvMatrixTransformation.getIdentity4f();
    }

    public RvBoundingBox getInnerBoundingBoxForExportRVM() {
        return m_innerBB;
    }

    // <editor-fold defaultstate="collapsed" desc="*** METADATA ***">
    public Object getAttribute(String methodNameWithPossibleStringArgument) {
        // Resolves a method name, possibly with a string argument, by reflection on this item.
        return RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, this);
    }

    /**
     * A null result becomes an empty string.
     */
    @Reflect
    public String getAttributeString(String methodNameWithPossibleStringArgument) {
        Object attrib = getAttribute(methodNameWithPossibleStringArgument);
        if (attrib == null) {
            return "";
        }
        return attrib.toString();
    }

    @Override
    public Object getMetadata(String key) {
        return m_metadataSet.getMetadata(key);
    }

    /**
     * Each metadata edit fires one METADATA_SET_MODIFIED event when asked; doDeviationAnalysis
     * passes false for all writes but the last.
     */
    @Override
    public void addMetadata(String key, Object val, boolean bFireEvent) {
        m_metadataSet.addMetadata(key, val);
        if (bFireEvent) {
            fireEvent(RvDEItemEvent.Type.METADATA_SET_MODIFIED, false);
        }
    }

    /**
     * Merges another set by serializing it and parsing the text into this set; an empty
     * serialization changes nothing.
     */
    public void addMetadata(@Nullable RvMetadataSet metadataSet, boolean bFireEvent) {
        if (metadataSet == null) {
            return;
        }

        String str = metadataSet.serialize();
        if (RvUtil.isNullOrEmpty(str)) {
            return;
        }
        m_metadataSet.addFromString(str);

        if (bFireEvent) {
            fireEvent(RvDEItemEvent.Type.METADATA_SET_MODIFIED, false);
        }
    }

    @Override
    public void removeMetadata(String key, boolean bFireEvent) {
        m_metadataSet.removeMetadata(key);
        if (bFireEvent) {
            fireEvent(RvDEItemEvent.Type.METADATA_SET_MODIFIED, false);
        }
    }

    // <editor-fold defaultstate="collapsed" desc="*** OVERLAY COMMENTS ***">
    public void setDisplayDistanceThreshold(float val, boolean bFireEvent) {
        m_displayDistanceThreshold = val;
        if (bFireEvent) {
            fireEvent(RvDEItemEvent.Type.DISPLAY_DISTANCE_THRESHOLD_MODIFIED, false);
        }
    }

    public RvOverlayCommentHandler overlayCommentHandler() {
        return m_commentHandler;
    }

    /**
     * Replaces any existing handler. A null or empty description leaves the item with no handler;
     * otherwise a new handler parses the description.
     */
    public void instantiateOverlayCommentHandlerWithThisDescription(String overlayCommentHandlerDescription) {
        m_commentHandler = null;
        if (overlayCommentHandlerDescription == null || overlayCommentHandlerDescription.equals("")) {
            return;
        }
        if (m_commentHandler == null) {
            m_commentHandler = new RvOverlayCommentHandler(this);
        }
        m_commentHandler.instantiateSpecificFieldsWithThisDescription(overlayCommentHandlerDescription);
    }

    /**
     * Same as the method above, for a description held on a single line.
     */
    public void instantiateOverlayCommentHandlerWithThisDescription_singleLine(String overlayCommentHandlerDescription) {
        m_commentHandler = null;
        if (overlayCommentHandlerDescription == null || overlayCommentHandlerDescription.equals("")) {
            return;
        }
        if (m_commentHandler == null) {
            m_commentHandler = new RvOverlayCommentHandler(this);
        }
        m_commentHandler.instantiateSpecificFieldsWithThisDescription_singleLine(overlayCommentHandlerDescription);
    }

    @Deprecated
    public void setSiteStructureNodePath(String path, boolean bFireEventSiteStructureModified, boolean bFireEventSiteNodePathModified) {
        m_siteStructureNodePath = path;

        //EVENT
        if (bFireEventSiteStructureModified && bFireEventSiteNodePathModified) {
            // The event fires only when both flags are true.
            fireEvent(RvDEItemEvent.Type.SITE_STRUCTURE_NODE_PATH_MODIFIED, false);
        }
    }

    /**
     * Group path, or 'NULL' when there is no group node, with '/name' appended on request. Group
     * path A/B and item name Valve give A/B/Valve.
     */
    public String getPath(boolean bNameToo) {
        RvDEItemGroup group = getGroup();
        RvGroupStructureNode node = group != null ? group.getGroupStructureNode() : null;
        String sPath = node == null ? "NULL" : node.path();

        if (bNameToo) {
            sPath = sPath + "/" + name();
        }
        return sPath;
    }

    @SuppressWarnings("deprecation")
    @Deprecated
    public String siteStructureNodePath() {
        return m_siteStructureNodePath;
    }

    public String attachedFileName() {
        return m_attachedFileName;
    }

    /**
     * The attached file is resolved against the project's DE directory; null when no name is set.
     */
    public Path attachedFilePath() {
        if (RvUtil.isNullOrEmpty(m_attachedFileName)) {
            return null;
        }
        return Paths.get(getRelatedProject().getDEDirectory(), m_attachedFileName);
    }

    public void setAttachedFileName(String str, boolean bFireEvent) {
        m_attachedFileName = str;
        if (bFireEvent) {
            fireEvent(RvDEItemEvent.Type.ATTACHED_FILE_MODIFIED, false);
        }
    }

    /**
     * The default location is a file named after the item id in the DE directory, so id 42 gives
     * the file 42 there.
     */
    public Path defaultAttachedFilePath() {
        return Paths.get(getRelatedProject().getDEDirectory(), String.valueOf(id()));
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="*** ID ***">
    public void setIdForced_DUM(long val) {
        m_id = val;
    }

    @Override
    public long id() {
        return m_id;
    }

    /**
     * An explicit override wins over the content built from the item's properties.
     */
    public RvPopupContent popupContent() {
        if (m_popupContentOverride != null) {
            return m_popupContentOverride;
        } else {
            return createPopupContent(this);
        }
    }

    public void setPopupContent(RvPopupContent content) {
        m_popupContentOverride = content;
    }

    public int creatorId() {
        return m_creatorId;
    }

    public void setCreatorId(int id, boolean bFireEvent) {
        m_creatorId = id;
        if (bFireEvent) {
            fireEvent(RvDEItemEvent.Type.CREATOR_ID_MODIFIED, false);
        }
    }

    @Override
    public String getCreatorName() {
        return m_creatorName;
    }

    @Override
    public boolean setCreatorName(String name) {
        m_creatorName = name;
        return true;
    }

    /**
     * Sets only the id and marks the cached group stale. Unlike
     * setItemGroupId_insideCurrentProject, it neither moves the item between groups nor fires
     * events.
     */
    public void setItemGroupId_DUM(long id) {
        m_itemGroupId = id;
        m_isDirty_itemGroup = true;
    }

    /**
     * Returns the cached group unless it is stale. Otherwise it looks the group up by id in the
     * project's group structure and caches the result, which is null for an unknown id.
     */
    public RvDEItemGroup getGroup() {
        if (!m_isDirty_itemGroup && m_itemGroup != null) {
            return m_itemGroup;
        }

        // Without a project or group structure it returns null but keeps the dirty state, so the
        // lookup is retried later.
        if (m_project == null || m_project.getGroupStructure() == null) {
            return null;
        }

        m_itemGroup = m_project.getGroupStructure().getItemGroupById(m_itemGroupId);
        m_isDirty_itemGroup = false;
        return m_itemGroup;
    }

    /**
     * Only item groups can be parents of an item.
     */
    @Override
    public boolean setParent(RvDENode node) {
        if (node instanceof RvDEItemGroup) {
            return setGroup_DUM((RvDEItemGroup) node);
        } else {
            return false;
        }
    }

    /**
     * Caches the group and its id (-1 for null) and refreshes the model octree link; that refresh
     * is skipped only for group id 0.
     */
    public boolean setGroup_DUM(RvDEItemGroup group) {
        m_itemGroup = group;
        m_itemGroupId = (m_itemGroup != null ? m_itemGroup.id() : -1);
        m_isDirty_itemGroup = false;
        updateModelOctreeLink();
        return true;
    }

    public String getGroupName() {
        RvDEItemGroup g = getGroup();
        return g != null ? g.name() : "";
    }

    /**
     * Prefers the resolved group's id, falling back to the stored id.
     */
    public long getItemGroupId() {
        RvDEItemGroup g = getGroup();
        return g != null ? g.id() : m_itemGroupId;
    }

    public long getItemGroupId_DUM() {
        return m_itemGroupId;
    }
    // </editor-fold>

    @Override
    public boolean setDateModified(Date aDate, boolean bFireEvent) {
        // Updates the item's modification date and propagates it to the group. The group's result
        // is returned, so the answer is false without a group even though the item's own date
        // changed.
        if (!setDateLastModified_DUM(aDate)) {
            return false;
        }

        RvDEItemGroup group = getGroup();
        boolean bResult = false;
        if (group != null) {
            bResult = group.setDateModified(m_dateLastModified, bFireEvent);
        }

        //EVENT
        if (bFireEvent) {
            fireEvent(RvDEItemEvent.Type.DATE_LAST_MODIFIED, false);
        }
        return bResult;
    }

    @Override
    public boolean insertVertexMode() {
        return m_bInsertVertexModeIsOn;
    }

    public String sourceLocatorName() {
        return m_srcLocatorName != null ? m_srcLocatorName : "";
    }

// <editor-fold defaultstate="collapsed" desc="*** NAME ***">
    // <editor-fold defaultstate="collapsed" desc="-> Getter">
    @Override
    @Reflect
    public String name() {
        return m_name;
    }

    @Reflect
    public String userName() {
        return getName();
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="-> Setters">
    public boolean name(String s, boolean bFireEvent) {
        // A name change fires both a name event and an overlay recalculation, since the name can
        // be shown as an overlay.
        m_name = s;

        if (bFireEvent) {
            fireEvent(RvDEItemEvent.Type.NAME_MODIFIED, false);
            fireEvent(RvDEItemEvent.Type.RECALCULATE_OVERLAY_SHAPE, false);
        }
        return true;
    }

    @Override
    public boolean setName(String newValue, boolean bInformWorld) {
        return name(newValue, bInformWorld);
    }

    /**
     * Routed through selectedVertexIndex_default, which always returns the stored index, so
     * subclasses can override one and still reach the other.
     */
    @Override
    public int selectedVertexIndex() {
        return selectedVertexIndex_default();
    }

    public int selectedVertexIndex_default() {
        return m_selectedVertexIndex;
    }

    @Override
    public int selectedPivotIndex() {
        return m_selectedPivotIndex;
    }

    public RvAppState.ItemShowMode showMode() {
        return m_showMode;
    }

    @Override
    public String getComments() {
        return m_comments;
    }

    @Reflect
    public String comments() {
        return getComments();
    }

    @Deprecated
    @Reflect
    public String hyperlink() {
        return m_hyperPath.toString();
    }

    @Override
    public HyperPath getHyperlink() {
        return m_hyperPath;
    }
    // </editor-fold>

    @Override
    public boolean isFullyCreated() {
        return m_bIsFullyCreated;
    }

    @Override
    public void setFullyCreated(boolean val) {
        m_bIsFullyCreated = val;
    }

    public void finishFullCreation(Object concernedData, RvSiteStructure siteStructure) {
    }

    /**
     * Abandoning creation deletes the item through the app state without a confirmation step;
     * always returns true.
     */
    public boolean abortFullCreation() {
        RvAppState appState = appState();
        if (appState != null) {
            appState.deleteItemForced(this);
        }
        return true;
    }

    public void setSourceLocatorName(String str, boolean bFireEvent) {
        m_srcLocatorName = str;
        if (bFireEvent) {
            fireEvent(RvDEItemEvent.Type.SRC_LOCATOR_NAME_MODIFIED, false);
        }
    }

    public void setShowMode_DUM(RvAppState.ItemShowMode mode) {
        m_showMode = mode;
    }

    /**
     * Every item uses the global current app state, not one stored per item.
     */
    public RvAppState appState() {
        return RvAppState.getCurrent();
    }

    /**
     * Equal values are skipped. Otherwise the shape version is bumped first so the 3D data is
     * rebuilt, then the override alpha is set, which itself fires a specific-data event.
     */
    public void setTransparency(float val, boolean bFireEvent) {
        if (overridenTransparency() == val) {
            return;
        }
        //Modifier la version de la shape
        //Sinon, les données 3D ne sont pas mises à jour
        makeShapeObsolete();
        setOverriddenTransparency(val);
        if (bFireEvent) {
            fireEvent(RvDEItemEvent.Type.TRANSPARENCY_MODIFIED, false);
        }
    }

    /**
     * Color resolution order: the item's override, then the group's custom color, then the default
     * color.
     */
    @Override
    public Color getBasisColor() {
        RvDEItemGroup group = getGroup();
        if (m_overrideColor != null) {
            return m_overrideColor;          //surcharger par la couleur de l'objet
        } else if (group != null && group.color() != null) {
            return group.color();//couleur personnalisée du dossier
        } else {
            return RvColorSettings.DEFAULTCOLOR;
        }
    }

    /**
     * Overlay drawing parameters for each status; every other status uses the unselected style.
     */
    public RvParamDraw2D paramDraw2D(RvAppState.ElementStatus status) {
        RvAppState appState = appState();
        if (appState == null) {
            return null;
        }
        switch (status) {
            case SELECTED:
                return appState.paramDraw2DOverlayDefault(RvAppState.ElementStatus.SELECTED);
            case SELECTED_VERTEX:
                return appState.paramDraw2DOverlayDefault(RvAppState.ElementStatus.SELECTED_VERTEX);
            case HOVERED:
                return appState.paramDraw2DOverlayDefault(RvAppState.ElementStatus.HOVERED);
            default:
                return appState.paramDraw2DOverlayDefault(RvAppState.ElementStatus.UNSELECTED);
        }

    }

    // <editor-fold defaultstate="collapsed" desc="*** SETTERS ***">
    @Override
    public boolean setComments(String str, boolean bFireEvent) {
        // The single flag controls both the overlay recalculation and the comments event.
        return setComments(str, bFireEvent, bFireEvent);
    }

    /**
     * Stores the text, optionally asks for the overlay to be rebuilt, since comments can be drawn
     * there, and announces the change. Always returns true.
     */
    public boolean setComments(String str, boolean bRecalculateShape, boolean bFireEvent) {
        m_comments = str;
        if (bRecalculateShape) {
            fireEvent(RvDEItemEvent.Type.RECALCULATE_OVERLAY_SHAPE, false);
        }
        //EVENT
        if (bFireEvent) {
            fireEvent(RvDEItemEvent.Type.COMMENTS_MODIFIED, false);
        }
        return true;
    }

    public void setComments(String str) {
        setComments(str, true, true);
    }

    public void setCommentsAndRecalculateShapeAndFireEvent(String str) {
        setComments(str, true, true);
    }

    @Override
    public void setHyperlink(HyperPath lnk, boolean bInformWorld) {
        m_hyperPath = lnk;
        if (bInformWorld) {
            fireEvent(RvDEItemEvent.Type.HYPERLINK_MODIFIED, false);
        }
    }

    /**
     * Selection changes are announced as appearance changes so that panels redraw the highlights.
     */
    public void setSelectedElements(RvPickingItemElements pickElem, boolean bFireEvent) {
        setSelectedElements(pickElem);
        if (bFireEvent) {
            fireEvent(RvDEItemEvent.Type.APPEARANCE_MODIFIED, false);
        }
    }

    public void setSelectedVertexIndex(int s, boolean bFireEvent) {
        if (!setSelectedVertexIndex(s)) {
            return;
        }

        if (bFireEvent) {
            fireEvent(RvDEItemEvent.Type.SELECTED_VERTEX_INDEX_MODIFIED, false);
        }
    }

    /**
     * Returns false for an unchanged index so callers can skip their event.
     */
    @Override
    public boolean setSelectedVertexIndex(int s) {
        if (m_selectedVertexIndex == s) {
            return false;
        }

        m_selectedVertexIndex = s;
        return true;
    }

  /////////////////////////////////////////////////////////////////////////////
  // Methods

  @Override
  public boolean setSelectedPivotIndex(int s) {
    if (m_selectedPivotIndex == s) {
      return false;
    }
    m_selectedPivotIndex = s;
    return true;
  }

  /**
   * Pivot selection reuses the vertex-index event type.
   */
  public void setSelectedPivotIndex(int s, boolean bFireEvent) {
    if (!setSelectedPivotIndex(s)) {
      return;
    }

    // Event
    if (bFireEvent) {
      this.fireEvent(RvDEItemEvent.Type.SELECTED_VERTEX_INDEX_MODIFIED, false);
    }
  }

  /**
   * Builds a coordinate system at the selected vertex, or at the item's own origin when no vertex
   * is selected.
   */
  public RvCartesianSystem createCSFromVertex() {

    // Init
    RvCartesianSystem cartSys = new RvCartesianSystem(getTransformationMatrix());
    int i = this.selectedVertexIndex();
    return createCSFromVertex(i == -1 ? null : this.getCopyVertex(i, true));
  }

  @Override
  public RvDENode getParent() {
    return this.getGroup();
  }

  /**
   * Composes the item's inner-to-parent matrix with a translation to the given inner point, so the
   * new system has the item's axes and its origin at that point. Vertex (1,0,0) of an unrotated
   * item translated by (5,0,0) gives origin (6,0,0).
   */
  public RvCartesianSystem createCSFromVertex(Points.Point3f originInInnerSyst) {

    // Create a CS from the inner CS, coherently with the editor tool
    // (which displays the CS edited in the parent CS of the item).

    // Init
    RvCartesianSystem cartSys = new RvCartesianSystem(getTransformationMatrix());

    // Shift the inner CS to the given origin
    Matrices.Mat4d mtxCart = cartSys.getTransformInnerToParent();
    Matrices.Mat4d mtx = RvMatrixTransformation.getIdentity4d();
    if (originInInnerSyst != null) {
      mtx.setTranslation(new Vectors.Vector3d(originInInnerSyst));
    }

    // Update cart sys
    mtx = RvMatrixTransformation.prod(new Matrices.Mat4d[]{mtxCart, mtx});
    cartSys.setMatInnerToParentCS(mtx);

    // Return
    return cartSys;
  }

  public RvCartesianSystem createInnerCS() {
    return createCSFromVertex(null);
  }

  /**
   * Remove the shape element detected as best under the mouse front line, if
   * any.
   *
   * @param editContextManager edit context manager
   * @param bRecalculateShape whether the shape is recalculated
   */
  public void removeSelectedBestElement(RvEditContextManager editContextManager, boolean bRecalculateShape) {

    // Init
    boolean bSomethingWasDone = false;

    // Best picked element
    RvPickElem pickElem = getSelectedBestElement();
    // Only elements picked in the scene with a real index are handled. Vertices and edges are
    // removed after resetting the selection and stamping the date; faces only log a message.
    if (pickElem != null
        && pickElem.containerType == RvPickElem.ContainerType.SCENE
        && pickElem.index != -1) {
      switch (pickElem.type) {
        case VERTEX:

          // Reset the vertex index
          m_selectedVertexIndex = -1;

          // Reset the selection
          this.getSelectedElements().reset();

          // Set modified
          this.setDateModified(new Date(), false);

          // Remove
          this.removeVertex(editContextManager, pickElem.index, bRecalculateShape);
          bSomethingWasDone = true;
          break;
        case EDGE:

          // Reset the selection
          this.getSelectedElements().reset();

          // Set modified
          this.setDateModified(new Date(), false);

          // Remove
          this.removeEdge(editContextManager, pickElem.index, bRecalculateShape);
          bSomethingWasDone = true;
          break;
        case FACE:

          Rvlog.logger.debug("removeSelectedBestElement not implemented yet for faces");
          break;
      }
    }
    // Event
    if (bSomethingWasDone) {
      // Events fire only when something was removed: an optional shape recalculation, then
      // VERTEX_REMOVED, which is sent for edges as well.
      if (bRecalculateShape) {
        fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
      }
      fireEvent(RvDEItemEvent.Type.VERTEX_REMOVED, false);
    }
  }

  @Override
  public boolean checkIfShouldBeDisplayed(RvPanel panel) {
    boolean bshouldBeDisplayed = checkIfShouldBeDisplayed_private(panel);

    // Return
    return bshouldBeDisplayed;
  }

  /**
   * Decides visibility in stages. Invalid items and snapshots available in the point of view are
   * hidden; the panel's view type must be enabled for the item; a UHD locator requires a
   * UHD-displayable item; point-like items too close to the camera are hidden; the show mode then
   * decides per view type. Finally, when a locator is in use, selected items always show and the
   * rest must pass the detailed distance criteria.
   */
  protected boolean checkIfShouldBeDisplayed_private(RvPanel panel) {

    // Check
    // Invalid object case
    if (panel == null
        || !this.isValid()) {
      return false;
    }

    // Snapshot items available in the POV are not displayed
    if (this instanceof RvSnapshotItem) {
      RvSnapshotItem snapshot = (RvSnapshotItem) this;
      if (snapshot.isAvailableInPOV()) {
        return false;
      }
    }

    // Options
    switch (panel.frameType()) {
      case POV:
        if (!this.isDrawnOnPovView()) {
          return false;
        }
        // Pov item
        if (this instanceof RvPovItem) {
          // Init
          RvPovItem povItem = (RvPovItem) this;
          // Point-of-view items from another project are shown only when the app state allows
          // foreign stations.
          RvLocator locatorAttachedToPov = povItem.locator();
          RvPanelPointOfView povPanel = (RvPanelPointOfView) panel;
          RvLocator locatorAttachedToPanel;
          boolean bSameProject;

          // If pov item is related to another project we need the appstate right
          if (locatorAttachedToPov
              != null
              && povPanel != null) {

            // Case panel is pov frame
            locatorAttachedToPanel = povPanel.locator();

            // Same project ?
            bSameProject = RvProjectManager.belongToTheSameProject(locatorAttachedToPanel,
                locatorAttachedToPov);

            // If wrong project case
            if (!bSameProject
                && !appState().allowForeignStationsDisplay()) {

              // Return
              return false;
            }
          }
        }
        break;

        // Top view case

      case TOP_VIEW: {
        if (!this.isDrawnOnTopView()) {
          return false;
        }

        // The top view needs a hooked site node. Point-of-view items must have their locator at
        // this level or, in site mode, be a foreign station that passes the altitude and map-name
        // checks the project requires. Other items must overlap the node's bounding box after
        // applying the transition between the two projects.
        RvSiteStructureNode hookedNode = panel.getHookedNode();

        if (hookedNode == null) {
          return false;
        }

        boolean bAPrioriDisplayable = false;
        // Pov item case
        if (this instanceof RvPovItem) {
          bAPrioriDisplayable = false;
          RvPovItem povItem = (RvPovItem) this;

          RvLocator locatorAttachedToPov = povItem.locator();
          // == In this case, the secondary conditions also have to be checked
          // equal or foreign (with altitude or name equality control)
          // and not contained in the node : non-displayable
          if (locatorAttachedToPov != null) {
            // Case : station is in the same project & in the node
            bAPrioriDisplayable = hookedNode.containsLocatorAtThisLevel(locatorAttachedToPov);

            if (!bAPrioriDisplayable
                && RvProjectManager.getCurrent().isModeSite()
                && (appState().allowForeignStationsDisplay()
                || appState().forceForeignStationsDisplay())
                // Case : station is in another project
                && !RvProjectManager.belongToTheSameProject(locatorAttachedToPov, hookedNode)) {

              // Each check applies only when its compliant mode is on; with both modes off, any
              // foreign station is accepted.
              RvProjectAccessConfiguration projectConf =
                  RvProjectManager.getCurrent().getMainProject().getAccessConfig();
              // Altitude condition
              boolean isAltitudeOK =
                  !projectConf.is_ForeignLocatorAltitudeCompliantMode()
                  || hookedNode.locatorIsSimilarAltitude(locatorAttachedToPov);

              // Name condition
              boolean isMapNameOK =
                  !projectConf.is_ForeignLocatorMapNameCompliantMode()
                  || hookedNode.locatorBelongsToEquallyNamedMap(locatorAttachedToPov);

              // Station is displayable if all conditions are met
              bAPrioriDisplayable = (isAltitudeOK && isMapNameOK);
            }
          }
        } // Else condition : the instance is a DEItem but not a povItem
        else {
          // Case DEItem
          RvBoundingBox hookedNodeBB = hookedNode.getBoundingBox();
          if (!RvBoundingBox.isValid(hookedNodeBB)) {
            return false;
          }
          RvBoundingBox myBB = getBoundingBox();
          if (!RvBoundingBox.isValid(myBB)) {
            return false;
          }

          bAPrioriDisplayable = myBB.intersects(hookedNodeBB,
              (RvProjectManager.getTransitionMatrix(hookedNode.getRelatedProject(),
              this.getRelatedProject())));
        }
        if (!bAPrioriDisplayable) {
          return false;
        }
        break;
      }

      case VIEW3D:
        if (!this.isDrawnOn3DView()) {
          return false;
        }
        break;

      default:
        return false;
    }

    // UHD case : if no UHD element associated to this item, we discard it
    RvPov pov = panel.canvas().getPointOfView();
    RvLocator locator = pov != null ? pov.usedLocator() : null;
    // In a UHD point of view, items not displayable in UHD are dropped.
    if (locator != null
        && locator.isUHD()
        && !this.isDisplayableInUHD()) {
      return false;

    }

    // If too close point case, we discard it
    if (isPointLike()) {
      // Point-like items whose center is within 0.1 of the camera are hidden.
      Points.Point3d eye = panel.canvas().getCameraCoordinates(this.getRelatedProject());
      if (RvUtilGeom.distance(getCenter(), eye) < RvDEItem.POINT_LIKE_DISTANCE_THRESHOLD) {
        return false;
      }
    }

    // Init
    boolean bMustBeDisplayed_firstPass = false;

    // Level of availability depending on PM mode and DE display mode
    RvLocator stdVersionLocator = locator != null ? locator.getPreferStandardVersion() : null;
    RvLocator UHDVersionLocator = locator != null ? locator.getPreferHighResoVersion() : null;
    // The source locator counts as co-stationed when its name matches either the standard or the
    // high-resolution version of the current locator.
    boolean bSourceLocatorIsCostationedWithCurrentLocator =
        ((UHDVersionLocator != null
        && UHDVersionLocator.name().equals(m_srcLocatorName))
        || (stdVersionLocator != null
        && stdVersionLocator.name().equals(m_srcLocatorName)));

    // ************* According to show mode **************
    switch (showMode()) {
      // GLOBAL shows everywhere, the point of view needing a pov. LOCAL shows in the point of view
      // only at the source station and hides the item in 3D. LOCAL_INVERSE shows in the point of
      // view only away from it. LOCAL_AND_3D is LOCAL plus 3D. TOPVIEW_AND_3D and ONLY_3D hide the
      // point of view, and ONLY_3D also hides the top view. UNKNOWN frames are always hidden.
      case GLOBAL:

        switch (panel.frameType()) {
          case POV:
            if (pov != null)
            {
              bMustBeDisplayed_firstPass = true;
            }
            break;
          case TOP_VIEW:
            bMustBeDisplayed_firstPass = true;
            break;
          case VIEW3D:
            bMustBeDisplayed_firstPass = true;
            break;
          case UNKNOWN:
            bMustBeDisplayed_firstPass = false;
            break;
          default:
            break;
        }
        break;
      case LOCAL:

        // Only if source locator is currently viewed locator
        switch (panel.frameType()) {
          case POV:
            if (pov != null && bSourceLocatorIsCostationedWithCurrentLocator) {
              bMustBeDisplayed_firstPass = true;
            } else {
              bMustBeDisplayed_firstPass = false;
            }
            break;
          case TOP_VIEW:
            bMustBeDisplayed_firstPass = true;
            break;
          case VIEW3D:
            bMustBeDisplayed_firstPass = false;
            break;
          case UNKNOWN:
            bMustBeDisplayed_firstPass = false;
            break;
          default:
            break;
        }
        break;
      case LOCAL_INVERSE:
        // Only if source locator is not the used locator
        switch (panel.frameType()) {
          case POV:
            if (pov != null && !bSourceLocatorIsCostationedWithCurrentLocator) {
              bMustBeDisplayed_firstPass = true;
            } else {
              bMustBeDisplayed_firstPass = false;
            }
            break;
          case TOP_VIEW:
            bMustBeDisplayed_firstPass = true;
            break;
          case VIEW3D:
            bMustBeDisplayed_firstPass = true;
            break;
          case UNKNOWN:
            bMustBeDisplayed_firstPass = false;
            break;
          default:
            break;
        }
        break;
      case LOCAL_AND_3D:
        switch (panel.frameType()) {
          case POV:
            if (pov != null && bSourceLocatorIsCostationedWithCurrentLocator) {
              bMustBeDisplayed_firstPass = true;
            } else {
              bMustBeDisplayed_firstPass = false;
            }
            break;
          case TOP_VIEW:
            bMustBeDisplayed_firstPass = true;
            break;
          case VIEW3D:
            bMustBeDisplayed_firstPass = true;
            break;
          case UNKNOWN:
            bMustBeDisplayed_firstPass = false;
            break;
          default:
            break;
        }
        break;
      case TOPVIEW_AND_3D:

        switch (panel.frameType()) {
          case POV:
            bMustBeDisplayed_firstPass = false;
            break;
          case TOP_VIEW:
            bMustBeDisplayed_firstPass = true;
            break;
          case VIEW3D:
            bMustBeDisplayed_firstPass = true;
            break;
          case UNKNOWN:
            bMustBeDisplayed_firstPass = false;
            break;
          default:
            break;
        }
        break;
      case ONLY_3D:
        switch (panel.frameType()) {
          case POV:
            bMustBeDisplayed_firstPass = false;
            break;
          case TOP_VIEW:
            bMustBeDisplayed_firstPass = false;
            break;
          case VIEW3D:
            bMustBeDisplayed_firstPass = true;
            break;
          case UNKNOWN:
            bMustBeDisplayed_firstPass = false;
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }

    // If any failed test
    if (!bMustBeDisplayed_firstPass) {
      return false;
    }

    // If no locator, no need to go further
    if (locator == null) {
      // Without a locator in use, the show mode decides alone.
      return true;
    }

    // ************* According to display criteria **************
    // Selected case: always drawn
    if (isSelected()) {
      // Selected items bypass the distance criteria.
      return true;
    }

    // General test
    if (!isDrawnOnPovView()) {
      return false;
    }

    // Init
    boolean bMustBeDisplayed = false;

    // Detailed criteria
    if (fulfilsDisplayDetailedCriteria(panel)) {
      bMustBeDisplayed = true;
    }

    // Drawn if any condition succeeds
    return bMustBeDisplayed;
  }

  /**
   * Chooses the distance rule from the panel setting and the site's local areas: nearest levels
   * with a planar threshold when chosen; a plain distance threshold when there are no local areas;
   * otherwise the planar threshold plus the attached or nearest local-area rule, with other
   * settings accepting anything that passed the planar test. False without a locator.
   */
  public boolean fulfilsDisplayDetailedCriteria(RvPanel panel) {
    // Std
    RvPov pov = panel.canvas().getPointOfView();
    RvLocator locatorAttachedToPov = null;
    if (pov != null) {
      locatorAttachedToPov = pov.usedLocator();
    }
    // Shortcut
    if (locatorAttachedToPov == null) {
      return false;
    }

    // ********** According to display criteria ***********
    RvSiteStructure siteStructure = this.getRelatedSiteStructure();
    RvSiteLocalAreaStructure siteLocalAreaStructure =
        siteStructure != null ? siteStructure.getSiteLocalAreaStructure() : null;

    // Display detailed criteria
    if (panel.displayDetailedCriteria
        == RvPanel.DisplayCriteria.DISPLAY_NEAREST_LEVELS_WITH_PLANAR_DISTANCE_THRESHOLD) {
      return RvDEItemHelper.fulfilsDisplayDetailedCriteria_nearestLevelsWithPlanarDistanceThreshold(this, panel);
    } // No SLA
    else if (siteLocalAreaStructure == null
        || siteLocalAreaStructure.isEmpty()) {
      return RvDEItemHelper.fulfilsDisplayDetailedCriteria_distanceThreshold(this, panel);
    } // With SLAs
    else {
      // Apply planar distance threshold
      if (!RvDEItemHelper.fulfilsDisplayDetailedCriteria_planarDistanceThreshold(this, panel)) {
        return false;
      }

      // Apply display criteria
      else if (panel.displayDetailedCriteria == RvPanel.DisplayCriteria.DISPLAY_ATTACHED_SITE_LOCAL_AREAS) {
        return RvDEItemHelper.fulfilsDisplayDetailedCriteria_attachedSiteLocalAreas(this, panel);
      } else if (panel.displayDetailedCriteria == RvPanel.DisplayCriteria.DISPLAY_NEAREST_SITE_LOCAL_AREAS) {
        return RvDEItemHelper.fulfilsDisplayDetailedCriteria_nearestSiteLocalAreas(this, panel);
      } // Other criteria: accepted
      else {
        return true;
      }
    }
  }
	
	
	/** 
	 * read item from text file
	 * Deals both with unformated specific data and metadata
	 * */
	public String readFromStringDum(String[] lines){
			
		// Parses the 'TAG:: value' lines written by writeASCII one at a time, setting fields
		// directly without events. Block tags read the following lines up to their END tag:
		// comments are applied at the end, metadata replaces the whole set, and the specific data
		// text is returned for the subclass to parse. Unknown tags are ignored, and parsing stops
		// at ITEM END or at the end of the array.
		if(lines == null)
			return null;
		
		String line = null;
		boolean bDone = false;
		boolean bDone2 = false;
		
		int ctrLine = 0;
		
		String specificData = "";
		String comments = "";
		while(!bDone){

			if(ctrLine >= lines.length){
				bDone = true;
				break;
			}
			
			line = lines[ctrLine];
			// Splits on '::'. A line without a separator, or with more than one, gets an empty
			// value. 'NAME:: Pump 1' gives tag 'NAME' and, after trimming, the value 'Pump 1'.
			String[] tmpSplit = line.split("::");
			String tag =  tmpSplit[0];
			String dataStr; 

			if(tmpSplit.length == 2){
				dataStr = tmpSplit[1];
								
			}
			else
				dataStr = "";
			
			dataStr = dataStr.trim();
			
			switch (tag) {
			case "ID":
				setIdForced_DUM(Integer.parseInt(dataStr));
				break;
			case "GROUP ID":
				m_itemGroupId = Integer.parseInt(dataStr);
				break;
			case "SOURCE LOCATOR NAME":
			// Both locator tags are accepted, and the text 'null' in any letter case is read as no
			// locator.
			case "ATTACHED LOCATOR NAME":
				
				m_srcLocatorName = dataStr;
				
				if(m_srcLocatorName.toLowerCase().equals("null"))
					m_srcLocatorName = "";
				
				break;
			case "CREATOR NAME":
				m_creatorName = dataStr;
				break;
			case "CREATOR ID":
				m_creatorId = Integer.parseInt(dataStr);
				break;
			case "NAME":
				m_name = dataStr;
				break;
			case "DATE CREATION":
				m_dateCreation = new Date(Long.parseLong(dataStr)); 
				break;
			case "DATE LAST MODIFIED":
				m_dateLastModified = new Date(Long.parseLong(dataStr)); 
				break;
			case "HYPERLINK":
				m_hyperPath = new HyperPath(dataStr, URI.class);
				break;
			
			case "SPECIFIC DATA":
				
				// Lines inside a block are joined with newlines, the first without a leading one.
				specificData = ""; 
				boolean bDoneSpecific = false;
				while(!bDoneSpecific){
					if(ctrLine >= lines.length){
						bDone2 = true;
						bDone = true;
						break;
					}
					
					ctrLine++;
					line = lines[ctrLine]; 
					
					if(line.equals("END SPECIFIC DATA")){
						bDoneSpecific = true;
						break;
					}
					
					if(specificData.equals(""))
						specificData = line;
					else
						specificData += ("\n" + line);
				}
				
				break;
			case "COMMENTS":
				
				comments = ""; 
				bDone2 = false;
				while(!bDone2){
					if(ctrLine >= lines.length){
						bDone2 = true;
						bDone = true;
						break;
					}
					
					ctrLine++;
					line = lines[ctrLine]; 
					
					if(line.equals("END COMMENTS")){
						bDone2 = true;
						break;
					}
					
					if(comments.equals(""))
						comments = line;
					else
						comments += ("\n" + line);
				}
				
				break;
				
			case "DISPLAYED IN 3D":
				setDrawnOn3DView(dataStr.equals("1"), false);
				break;
				
			case "DISPLAYED IN TOP VIEW":
				setDrawnOnTopView(dataStr.equals("1"), false);
				break;
				
			case "DISPLAYED IN POV VIEW":
				setDrawnOnPovView(dataStr.equals("1"), false); 
				break;
			case "DISPLAYED BY DEFAULT":
				setDrawnByDefault_DUM(dataStr.equals("1"));
				break;
			case "PICKING CONTRIBUTOR":
				setPickingContributor(dataStr.equals("1"), false);
				break;
				
			// Recognized but ignored.
			case "CONSTITUANT ID":
				break;
				
			case "ATTACHED FILE":
				m_attachedFileName = dataStr;
				break;
				
			case "ALLOW COMMENT EDITING":
				setAllowsCommentsEditing(dataStr.equals("1"));
				break;
				
			case "METADATA":

				String metadataStr = "";
				boolean bDoneMeta = false;
				while(!bDoneMeta){
					if(ctrLine >= lines.length){
						bDone2 = true;
						bDone = true;
						break;
					}
					
					ctrLine++;
					line = lines[ctrLine]; 
					
					if(line.equals("END METADATA")){
						bDoneMeta = true;
						m_metadataSet = new RvMetadataSet();
						m_metadataSet.fromString(metadataStr);
						break;
					}
					
					if(metadataStr.equals(""))
						metadataStr = line;
					else
						metadataStr += ("\n" + line);
				}
				
				break;
			case "ITEM END":
				
				bDone = true;
				break; 
			
			case "SITE STRUCTURE NODE PATH":
				m_siteStructureNodePath = dataStr;
				break;
				
				
			default:
				
			}
		
			// Every case, block tags included, then moves past the current line; blocks have
			// already advanced to their END line.
			ctrLine++;
		
		}
		

		// Comments are applied without an overlay recalculation or events.
		setComments(comments, false, false);

		return specificData;
	
	}
	

	 
	/** 
	 * write item in ASCII text file
	 * */ 
	public void writeASCII(PrintWriter fTxt) {
		   
		 // Writes the record as tag lines in a fixed order that readFromStringDum and readASCII
		 // accept. Flags are written as 1 or 0, comments and specific data sit between their begin
		 // and end tags, and the metadata block is left out when the set is empty.
		 fTxt.println("ITEM");
		 fTxt.println("CLASSNAME:: " + getClass().getName());
		 fTxt.println("CLASSID:: " + String.valueOf(classId()));
		
		 fTxt.println("ID:: " + String.valueOf(m_id));
		 fTxt.println("GROUP ID:: " + String.valueOf(m_itemGroupId));		
		 fTxt.println("ATTACHED LOCATOR NAME:: " + (m_srcLocatorName != null ? m_srcLocatorName : ""));
		 fTxt.println("CREATOR ID:: " + m_creatorId);
		 fTxt.println("CREATOR NAME:: " + m_creatorName);
		 fTxt.println("NAME:: " + m_name);	 
		
		 int val = isDrawnOn3DView() ? (1) : 0; 
		 fTxt.println("DISPLAYED IN 3D:: " + val);
		
		 val = isDrawnOnTopView() ? (1) : 0; 
		 fTxt.println("DISPLAYED IN TOP VIEW:: " + val);  
		 
		 val = isDrawnOnPovView() ? (1) : 0; 
		 fTxt.println("DISPLAYED IN POV VIEW:: " + val);  

		 val = isDrawnByDefault() ? (1) : 0; 
		 fTxt.println("DISPLAYED BY DEFAULT:: " + val);  
		 
		 val = isPickingContributor() ? (1) : 0; 
		 fTxt.println("PICKING CONTRIBUTOR:: " + val);  
		 
		 
		 fTxt.println("COMMENTS");
		 fTxt.println(m_comments);
		 fTxt.println("END COMMENTS");
		 
		 fTxt.println("HYPERLINK:: " + m_hyperPath);
	
		 val = allowsCommentsEditing() ? (1) : 0; 
	 	 fTxt.println("ALLOW COMMENT EDITING:: " + val);
		 
	 	String str;
		if(m_attachedFileName!=null)
			str = m_attachedFileName;
		else
			str = "";
		 fTxt.println("ATTACHED FILE:: " + str);
		 
		 	if(this.m_siteStructureNodePath!=null)
		 		str = this.m_siteStructureNodePath;
		 	else
		 		str = "";
		 	fTxt.println("SITE STRUCTURE NODE PATH:: " + str);
		 
		 fTxt.println("SOURCE LOCATOR ACQUISITION KEY:: " + str);
	 		
		 fTxt.println("SPECIFIC DATA");
		 // Specific data is the subclass's inner description followed by the display lines, joined
		 // with newlines.
		 fTxt.println(getMyDescription());
		 fTxt.println("END SPECIFIC DATA");
		 
		 if(!m_metadataSet.isEmpty()){
			 fTxt.println("METADATA");
			fTxt.println(m_metadataSet.serialize());
			 
			fTxt.println("END METADATA");
		 }
		 		
		 fTxt.println("ITEM END");
		
	}	
	
	/** 
	 * read item from ascii file
	 * */
	public static RvConfigurationManager readASCII(List<String> aStringArray, RvMutable.Int iLine) {
	      
		// Reads one item record into a configuration manager keyed by tag, advancing the shared
		// line counter; it stops after ITEM END or at the last line. Block tags read their content
		// up to the END tag and then fall through to the default case, which stores the joined
		// text under the block tag.
		RvConfigurationManager mgr = new RvConfigurationManager(); 
		 boolean bDoneItemDesc = false;
		 while(!bDoneItemDesc){
			 
			if(iLine.get() >= aStringArray.size()){
				bDoneItemDesc = true;
				break;
			}
			
			   
			String line = aStringArray.get(iLine.get());
			
			iLine.increment();
			
			if(line == null)
				continue;
			
			  
			// The key/value split uses '::', the trimmed form of ':: '.
			String[] keyVal = RvDEItemGroup.getKeyVal(line, ":: ".trim());

			
			
			String tag = keyVal[0];	 
			String dataStr = keyVal[1];

			 // tags not handled in the switch below are put in mgr directly
			
			switch (tag) {
			case "ITEM END":
				bDoneItemDesc = true;
				break;
			case "METADATA":
			case "SPECIFIC DATA":
			case "COMMENTS":
				
				String tagEnd = "";
				
				if(tag.equals("COMMENTS"))
					tagEnd = "END COMMENTS";
				else if (tag.equals("METADATA"))
					tagEnd = "END METADATA";
				else if (tag.equals("SPECIFIC DATA"))
					tagEnd = "END SPECIFIC DATA";
					
				dataStr = RvDEItemGroup.readStringFieldASCII(aStringArray, iLine, tagEnd);
			default :
				mgr.setConfigurationItem(tag, dataStr);
			}	
			 
		 }
		 
		 return mgr;
	
	}		
	
	public void copyAttachedData(String outputDirectory){
		
	}
	
	/**
	 * Writes the generic header for the requested format version, then the subclass data. Version
	 * v1.0 has one fixed layout. Other versions start with a class id chosen by the legacy manager
	 * and use either the short 'light' layout or the full one, with the override color present
	 * except in v1.1. Any exception returns false, and the field order must stay the same as in
	 * readBinaryGeneric.
	 */
	public final boolean writeBinary(@NotNull WriteBinaryParameters params){ 
			
		String formatVersion = params.getVersionIdSanitized();
		// Groups can be renumbered for the output through a map; the stored id is used when the
		// group is not mapped.
		Long groupIdInMap = params.getGroupIdInMap(m_itemGroup);
		int groupId = groupIdInMap != null ? (int)(long)groupIdInMap : (int)m_itemGroupId;
		long tmp;
		Date dateModified;
		DataOutputStream dataOut = params.getDataOut();
		try{
			switch(formatVersion){
			case "v1.0": 
				dataOut.writeInt(classId());				//I 4
				dataOut.writeInt((int)m_id);						//4
				dataOut.writeInt(groupId);					//4
				dataOut.writeUTF((m_srcLocatorName != null ? m_srcLocatorName : ""));	//ltrd
				dataOut.writeInt(m_creatorId); 			//4
				dataOut.writeUTF((m_creatorName != null ? m_creatorName : "")); 	//ltrd
				dataOut.writeLong((m_dateCreation != null ? m_dateCreation.getTime() : 0)); //8
				dateModified = dateLastModified();
				tmp = dateModified != null ? dateModified.getTime() : 0; 
				dataOut.writeLong(tmp);	//8
				dataOut.writeUTF((m_name != null ? m_name : ""));			//ltrd
				dataOut.writeBoolean(isPickingContributor());	//1
				dataOut.writeUTF((m_comments != null ? m_comments : ""));	 //ltrd
				
				dataOut.writeUTF(m_hyperPath != null ? m_hyperPath.toString() : "");
				
				// Attached files are copied into the output folder before their name is written;
				// an IOException ends the write through the catch below.
				saveAttachedFiles(params.isCopyAttachedData(), params.getOutputDirectory());
				
				dataOut.writeUTF(m_attachedFileName != null ? m_attachedFileName : "");
				
				params.setProvider(this);
				// The metadata serializer receives this item as provider through params.
				dataOut.writeUTF(m_metadataSet.serialize(params));
			break; 
	 		default:
	
			VersionNumber versionNumber = params.getVersionNumber();
			boolean bOk = RvDEItemLegacyManager.writeBinaryClassId(dataOut, classId(), versionNumber); 
						
				if(!bOk){
					Rvlog.logger.error("Unable to write : " + getName() + " of class " + getClass().getName() + " (classId=" + classId() + ")");
					return false;

				}
						
				// Light layout: id, group id, creation date, the name with additional info
				// appended after the separator, and the override-color flag with its RGB value.
				if(params.getFormat().equals("light")){ 
					dataOut.writeInt((int)m_id);						//4
					dataOut.writeInt(groupId);						//4
					tmp = m_dateCreation != null ? m_dateCreation.getTime() : 0; 
					dataOut.writeLong(tmp);	//8 
					
					String nameAndAdditionalInfo = m_name != null ? m_name : "";
					
					String additionalInfoStr = getAdditionalInfo();
					if(!RvUtil.isNullOrEmpty(additionalInfoStr))
						nameAndAdditionalInfo += ("__AdditionalInfos__" +additionalInfoStr);
					
					dataOut.writeUTF(nameAndAdditionalInfo);			//ltrd
					
					if(!formatVersion.equals("v1.1")){
						dataOut.writeBoolean(m_overrideColor != null);
						if(m_overrideColor != null)
							dataOut.writeInt(m_overrideColor.getRGB());
					}
						
				}
				else
				{ 
					dataOut.writeInt((int)m_id);						//4
					dataOut.writeInt(groupId);						//4
					dataOut.writeUTF((m_srcLocatorName != null ? m_srcLocatorName : ""));	//ltrd
					dataOut.writeInt(m_creatorId); 			//4
					dataOut.writeUTF((m_creatorName != null ? m_creatorName : "")); 	//ltrd
					dataOut.writeLong((m_dateCreation != null ? m_dateCreation.getTime() : 0)); //8 
					dateModified = dateLastModified();
					tmp = dateModified != null ? dateModified.getTime() : 0; 
					dataOut.writeLong(tmp);	//8
					dataOut.writeUTF((m_name != null ? m_name : ""));			//ltrd
					
					if(!formatVersion.equals("v1.1")){
						dataOut.writeBoolean(m_overrideColor != null);
						if(m_overrideColor != null)
							dataOut.writeInt(m_overrideColor.getRGB());
					}
					
					//visibility///////////
					dataOut.writeInt(0);
					// After an order count of zero come the four view flags, read back in the same
					// order.
					dataOut.writeBoolean(isDrawnOn3DView());
					dataOut.writeBoolean(isDrawnOnTopView());			
					dataOut.writeBoolean(isDrawnOnPovView());
					
					dataOut.writeBoolean(isDrawnByDefault());
					
					dataOut.writeBoolean(isPickingContributor());
					
					dataOut.writeUTF((m_comments != null ? m_comments : ""));	 //ltrd
					dataOut.writeUTF(m_hyperPath != null ? m_hyperPath.toString() : "");
					 
					saveAttachedFiles(params.isCopyAttachedData(), params.getOutputDirectory());
						
					dataOut.writeBoolean(allowsCommentsEditing()); //1
					dataOut.writeUTF(m_attachedFileName != null ? m_attachedFileName : "");
					dataOut.writeUTF(this.m_siteStructureNodePath != null ? m_siteStructureNodePath : "");			
					// Empty placeholder that readBinaryGeneric reads and ignores.
					dataOut.writeUTF("");
					
					params.setProvider(this);
					dataOut.writeUTF(m_metadataSet.serialize(params));		
					
					dataOut.writeBoolean(isNameOverlayShown());
					dataOut.writeBoolean(isCommentOverlayShown());
					
					// The overridden-transparency flag is always false here; transparency travels
					// in the alpha of the override color's getRGB value.
					dataOut.writeBoolean(false);
					
					// Either the overlay handler record or an empty record, so the reader's layout
					// stays the same.
					if(overlayCommentHandler() != null)
						overlayCommentHandler().writeBinary(dataOut);
					else
						RvOverlayCommentHandler.writeBinaryEmptyRecord(dataOut);
					
					// Additional info (user pivots and subclass extras) closes the full layout.
					String additionalInfoStr = getAdditionalInfo(); 
					if(!RvUtil.isNullOrEmpty(additionalInfoStr))
						dataOut.writeUTF(additionalInfoStr);
					else
						dataOut.writeUTF("");
					
				}
			}
			}catch(Exception e){
				Rvlog.logger.error("writeBinary failed for item {} of type {} \n {}", getName(), type(), Rvlog.toString(e));
				return false;
			} 
 
		boolean bCouldWriteFast = false; 
		boolean bCanPossiblyUseByteArray = false;
		 
		// Fast path: an item loaded from a transient buffer copies its original specific bytes
		// when the recorded range is valid, fits an int and is non-empty, and the buffer was read
		// with the same version and format. A specific start of 1200 and an end of 1800 copy 600
		// bytes from offset 1200.
		bCanPossiblyUseByteArray = RvDE.isTransient(this) && getTransientBufferSpecificStartIndex() != -1 && getTransientBufferEndIndex() != -1 && getTransientBufferEndIndex()<Integer.MAX_VALUE  && getTransientBufferEndIndex() > getTransientBufferSpecificStartIndex();
		
		if(bCanPossiblyUseByteArray){
				
			RvTransientData transiantData = getRelatedTransientData();
			
			if(transiantData != null && transiantData.buffer != null && RvUtil.stringEqual(transiantData.versionId, params.getVersionId(), false) && RvUtil.stringEqual(transiantData.internalFormat,  params.getFormat(), false)){ 
				//transient points were already converted to a byte[],
				//so we can directly copy the byte array in file (instead of
				//going through the step of converting points from transient memory to a byte[])
				int len = (int)(getTransientBufferEndIndex() - getTransientBufferSpecificStartIndex());
				try { 
					dataOut.write(transiantData.buffer, (int)getTransientBufferSpecificStartIndex(), len); //int
					bCouldWriteFast = true; 
				
				} catch (IOException e) {
					Rvlog.logger.error("error in writeBinary");
					Rvlog.logger.error(Rvlog.toString(e));
					return false;
				}
			}
		}
		
		// Otherwise the subclass serializes its data again.
		if(!bCouldWriteFast){
			//any transient data has been invalidated and needs to be rewritten
			writeBinarySpecificData(params);
		}
		
		return true;
	 
	}

	
	/**
	 * Copies the hyperlinked file into the output folder under its own file name, replacing any
	 * existing copy, but only when copying is asked for and the link resolves to a file.
	 */
	private void saveAttachedFiles(boolean bCopyAttachedData, Path outputDirectory) throws IOException{
		
		if(RvUtil.isNullOrEmpty(m_hyperPath))
			return;
		
		if(m_hyperPath.toFile() != null && bCopyAttachedData)
			Files.copy(m_hyperPath.getPath(), outputDirectory.resolve(m_hyperPath.toFile().getName()),
			        StandardCopyOption.REPLACE_EXISTING);
	}
	
	/**
	 * Each user-defined pivot becomes a 'PIVOT::' line, followed by the subclass's own lines;
	 * readAdditionalInfo parses the same form.
	 */
	private String getAdditionalInfo(){
		String additionalInfoStr = "";
		
		if(!RvUtil.isNullOrEmpty(m_localUserDefinedPivots))
			for(RvPivot pivot : m_localUserDefinedPivots)
				additionalInfoStr += "PIVOT::" + pivot.toStringSerialize() + "\n";
		
		String specificInfo = getSpecificAdditionalInfo();
		if(!RvUtil.isNullOrEmpty(specificInfo))
			additionalInfoStr += (specificInfo + "\n");
			
		return additionalInfoStr;
	}
	
	public String getSpecificAdditionalInfo(){
		return null;
	}
	
	
	/**
	 * Writes the subclass part right after the generic header; its layout must match
	 * readBinarySpecificData.
	 */
	public abstract void writeBinarySpecificData(@NotNull WriteBinaryParameters params);
	// --------------------------------------------------------------------------------------------------
	// --                                          OPERATIONS                                          --
	// --------------------------------------------------------------------------------------------------
	/**
	 * Read the complete binary data for this item from the provided stream.
	 * Records the transient buffer indexes when the stream counts its bytes.
	 */
	public void readBinary(DataInputStream dis, String versionId, String format, boolean bSkipGeneric, boolean bAllowTexture) {
		{
			long startIndexGeneric = -1;
			// The byte counts taken before and after each part give the range later used by
			// writeBinary's fast path. With a plain stream the indexes stay unchanged.
			if(dis instanceof CountingDataInputStream countingStrean) {
				startIndexGeneric = countingStrean.getByteCount();
				setTransientBufferStartIndex(startIndexGeneric);
			}
			
			readBinaryGeneric(dis, versionId, format, bSkipGeneric);		// Reading generic data			
		}
		{
			long startIndexSpecific = -1;
			if(dis instanceof CountingDataInputStream countingStrean) {
				startIndexSpecific = countingStrean.getByteCount();
				setTransientBufferSpecificStartIndex(startIndexSpecific);
			}
				
			readBinarySpecificData(dis, versionId, format, bAllowTexture);	// Reading specific data		
		}
		{
			long endIndex = -1;
			if(dis instanceof CountingDataInputStream countingStrean) {
				endIndex = countingStrean.getByteCount();
				setTransientBufferEndIndex(endIndex);
			}
		}
	}
	/**
	 * Read generic binary fields.
	 * Handles multiple known format versions (v1.0, v1.1, light) and
	 * populates the corresponding entity fields.
	 */	
	protected void readBinaryGeneric(DataInputStream dis, String versionId, String format, boolean bSkipGeneric) {
		if(dis == null)
			return;
		// A missing version reads as v1.0, and the version is trimmed and compared in lower case.
		String formatVersion = (versionId != null ? versionId : "V1.0").trim().toLowerCase();
		try {			
			
			switch (formatVersion) {
			case "v1.0" -> {
				// With bSkipGeneric the same fields are read and discarded, which keeps the stream
				// aligned for the specific data.
				if(bSkipGeneric) {
					dis.readInt(); //m_id
					dis.readInt(); //m_itemGroupId
					dis.readUTF(); //m_srcLocatorName
					dis.readInt();//m_creatorId
					dis.readUTF(); //m_creatorName
					dis.readLong();//m_dateCreation
					dis.readLong();//m_dateLastModified
					dis.readUTF(); //m_name
					dis.readBoolean();//pickingContributor
					dis.readUTF(); //m_comments
					dis.readUTF(); //hyperpath
					dis.readUTF(); //attachedFile
					dis.readUTF(); //metadata
				} else {
					// Each RvIoBinaryRV3D helper reads one field and is given the field's name.
					setIdForced_DUM(RvIoBinaryRV3D.readInt(dis, "m_id"));
					m_itemGroupId = RvIoBinaryRV3D.readInt(dis, "m_itemGroupId");
					m_srcLocatorName = RvIoBinaryRV3D.readUTF(dis, "m_srcLocatorName");
					m_creatorId = RvIoBinaryRV3D.readInt(dis, "m_creatorId");
					m_creatorName = RvIoBinaryRV3D.readUTF(dis, "m_creatorName");
					m_dateCreation = new Date(RvIoBinaryRV3D.readLong(dis, "m_dateCreation"));
					m_dateLastModified = new Date(RvIoBinaryRV3D.readLong(dis, "m_dateLastModified"));
					m_name = RvIoBinaryRV3D.readUTF(dis, "m_name");
					setPickingContributor(RvIoBinaryRV3D.readBoolean(dis, "m_pickingContributor"), false);
					m_comments = RvIoBinaryRV3D.readUTF(dis, "m_comments");
					m_hyperPath = new HyperPath(RvIoBinaryRV3D.readUTF(dis, "m_hyperPath"), URI.class);
					m_attachedFileName = RvIoBinaryRV3D.readUTF(dis, "m_attachedFileName");
					
					// An empty metadata string leaves the current set unchanged.
					String metadataStr = RvIoBinaryRV3D.readUTF(dis, "metadataStr");
					if(metadataStr != null && !metadataStr.equals("")) {
						m_metadataSet = new RvMetadataSet();
						m_metadataSet.fromString(metadataStr);
					}
				}
				return;
			}
			// v1.1 and all other versions continue below with the light or full layout; v1.1 only
			// lacks the override color.
			case "v1.1" -> {
				//explicit case to avoid compiler warning
			}
			default -> {
				//explicit default case to avoid compiler warning
			}
			}
			
			// Any format other than 'light', including null, uses the full layout.
			if(format == null || !format.equals("light")) {
				if(bSkipGeneric) {
					dis.readInt(); //m_id
					dis.readInt(); //m_itemGroupId
					dis.readUTF(); //m_srcLocatorName
					dis.readInt();//m_creatorId
					dis.readUTF(); //m_creatorName
					dis.readLong();//m_dateCreation
					dis.readLong();//m_dateLastModified
					dis.readUTF(); //m_name
					// The override color's int follows only when its flag is true.
					if(!formatVersion.equals("v1.1") && dis.readBoolean())
						dis.readInt();//override color					 
							
					// Order entries are read and dropped.
					int nbOrders = dis.readInt();
					for(int i = 0; i < nbOrders; i++) {
						dis.readUTF();
						dis.readBoolean();
					}
										
					dis.readBoolean(); //drawnOn3DView
					dis.readBoolean(); //drawnOnTopView
					dis.readBoolean(); //drawnOnPovView
					dis.readBoolean(); //drawnByDefault
					dis.readBoolean();//pickingContributor
					dis.readUTF(); //m_comments
					dis.readUTF(); //hyperpath
					dis.readBoolean(); //allowsCommentsEditing
					dis.readUTF(); //attachedFile
					dis.readUTF(); //siteStructureNodePath
					dis.readUTF(); //m_additionalInfoStr
					dis.readUTF(); //metadata
										
					dis.readBoolean(); //displayOverlayName
					dis.readBoolean(); //displayOverlayComments
									
					// The transparency value is present only when its flag is true.
					if(dis.readBoolean()) 
						dis.readFloat(); //overriddenTransparency
										
					RvOverlayCommentHandler handler = new RvOverlayCommentHandler(this);
					handler.readBinary(dis, versionId, bSkipGeneric);
					
					dis.readUTF(); //Additional infos
				} else {
					setIdForced_DUM(RvIoBinaryRV3D.readInt(dis, "m_id"));
					m_itemGroupId = RvIoBinaryRV3D.readInt(dis, "m_itemGroupId");
					m_srcLocatorName = RvIoBinaryRV3D.readUTF(dis, "m_srcLocatorName");
					m_creatorId = RvIoBinaryRV3D.readInt(dis, "m_creatorId");
					m_creatorName = RvIoBinaryRV3D.readUTF(dis, "m_creatorName");
					m_dateCreation = new Date(RvIoBinaryRV3D.readLong(dis, "m_dateCreation"));
					m_dateLastModified = new Date(RvIoBinaryRV3D.readLong(dis, "m_dateLastModified"));
					m_name = RvIoBinaryRV3D.readUTF(dis, "m_name");
					
					// Default colors are read but not stored as override, the same rule
					// setOverrideColor applies.
					if(!formatVersion.equals("v1.1") && RvIoBinaryRV3D.readBoolean(dis, "hasOverrideColor")) {
						int[] rgba = RvColorHelper.intToRGBA(RvIoBinaryRV3D.readInt(dis, "m_overrideColor"));					 
						if(!RvColorSettings.isDefaultColor(rgba[0], rgba[1], rgba[2], rgba[3]))
							m_overrideColor = new Color(rgba[0], rgba[1], rgba[2], rgba[3]);
					}
					
					int nbOrders = RvIoBinaryRV3D.readInt(dis, "nbOrders");
					for(int i = 0; i < nbOrders; i++) {
						RvIoBinaryRV3D.readUTF(dis, null);
						RvIoBinaryRV3D.readBoolean(dis, null);
					}
					
					// View flags are set without events; the 3D flag goes through its _DUM setter.
					setDrawnOn3DView_DUM(RvIoBinaryRV3D.readBoolean(dis, "drawnOn3DView"));
					setDrawnOnTopView(RvIoBinaryRV3D.readBoolean(dis, "drawnOnTopView"), false);
					setDrawnOnPovView(RvIoBinaryRV3D.readBoolean(dis, "drawnOnPovView"), false);
					setDrawnByDefault_DUM(RvIoBinaryRV3D.readBoolean(dis, "drawnByDefault"));
					setPickingContributor(RvIoBinaryRV3D.readBoolean(dis, "m_pickingContributor"), false);
					m_comments = RvIoBinaryRV3D.readUTF(dis, "m_comments");
					m_hyperPath = new HyperPath(RvIoBinaryRV3D.readUTF(dis, "m_hyperPath"), URI.class);
					setAllowsCommentsEditing(RvIoBinaryRV3D.readBoolean(dis, "allowsCommentsEditing"));
					m_attachedFileName = RvIoBinaryRV3D.readUTF(dis, "m_attachedFileName");
					m_siteStructureNodePath = RvIoBinaryRV3D.readUTF(dis, "m_siteStructureNodePath");
					// Placeholder written empty by writeBinary; read and ignored.
					RvIoBinaryRV3D.readUTF(dis, null);				
					
					String metadataStr = RvIoBinaryRV3D.readUTF(dis, "metadataStr");
					if(metadataStr != null && !metadataStr.equals("")) {
						m_metadataSet = new RvMetadataSet();
						m_metadataSet.fromString(metadataStr);
					}
					
					setDisplayOverlayName(RvIoBinaryRV3D.readBoolean(dis, "displayOverlayName"), false, false);
					setDisplayOverlayComments(RvIoBinaryRV3D.readBoolean(dis, "displayOverlayComments"), false, false);
					
					// Transparency is applied through the override color, which fires a
					// specific-data event.
					if(RvIoBinaryRV3D.readBoolean(dis, "hasOverriddenTransparency")) 
						setOverriddenTransparency(RvIoBinaryRV3D.readFloat(dis, "overriddenTransparency"));
					
					RvOverlayCommentHandler handler = new RvOverlayCommentHandler(this);
					handler.readBinary(dis, versionId, bSkipGeneric);
					// The handler is kept only if it read something.
					m_commentHandler = handler.isEmpty() ? null : handler;
					
					String additionalInfoStr = RvIoBinaryRV3D.readUTF(dis, "additionalInfoStr");					
					readAdditionalInfo(additionalInfoStr);
				}				
			}
			else {
				if(bSkipGeneric) {
					dis.readInt(); //m_id
					dis.readInt(); //m_itemGroupId
					dis.readLong();//m_dateCreation
					dis.readUTF(); //m_name
					if(!formatVersion.equals("v1.1") && dis.readBoolean())
						dis.readInt();//override color	
				} else {
					setIdForced_DUM(RvIoBinaryRV3D.readInt(dis, "m_id"));
					m_itemGroupId = RvIoBinaryRV3D.readInt(dis, "m_itemGroupId");
					m_dateCreation = new Date(RvIoBinaryRV3D.readLong(dis, "m_dateCreation"));
					// The light layout stores no modification date, so the creation date is used
					// for both.
					m_dateLastModified = m_dateCreation;
					String nameAndAdditionalInfo = RvIoBinaryRV3D.readUTF(dis, "nameAndAdditionalInfo");
					m_name = nameAndAdditionalInfo;
					// Anything after the separator is additional info.
					// 'Pump__AdditionalInfos__PIVOT::...' gives the name 'Pump' and one pivot
					// line.
					if(nameAndAdditionalInfo.contains("__AdditionalInfos__")) {
						String[] tmpSplit = RvUtilText.splitOne(nameAndAdditionalInfo, "__AdditionalInfos__", true);
						m_name = tmpSplit[0];
						String additionalInfoStr = tmpSplit[1];
						
						readAdditionalInfo(additionalInfoStr);	
					}
					
					if(!formatVersion.equals("v1.1") && RvIoBinaryRV3D.readBoolean(dis, "hasOverrideColor")) {
						int[] rgba = RvColorHelper.intToRGBA(RvIoBinaryRV3D.readInt(dis, "m_overrideColor"));	
						if(!RvColorSettings.isDefaultColor(rgba[0], rgba[1], rgba[2], rgba[3]))
							m_overrideColor = new Color(rgba[0], rgba[1], rgba[2], rgba[3]);
					}
				}
			}
		}
		
		catch(Exception e) {    	
			// Any exception is logged and the method returns, leaving the fields read so far in
			// place.
			Rvlog.logger.error("readBinary failed for item " + getName() + " of type " + type());  
			return;
		}
	}	
	/**
	 * Installs additional pivots encoded in the provided lines and
	 * delegates to subclasses for type-specific additional info.
	 */
	private void readAdditionalInfo(String additionalInfoStr) {
		// Lines containing PIVOT are parsed, after their '::', into local user-defined pivots; all
		// lines are also passed to the subclass hook.
		if(additionalInfoStr == null)
			return;
		
		String[] lines = additionalInfoStr.split("\n");
		for(int ctr = 0 ; ctr < lines.length ; ctr++) {
			String line = lines[ctr];

			if(line.contains("PIVOT")) {
				String[] tmpSplit = line.split("::");
				RvPivot pivot = RvPivot.fromString(tmpSplit[1].trim());
				this.addLocalUserDefinedPivot_DUM(pivot);
			}
		}
		
		readSpecificAdditionalInfo(lines);
	}
	/**
	 * Hook for item subclasses to parse specific additional info lines.
	 */
	public void readSpecificAdditionalInfo(String[] lines) {

	}
	/**
	 * Read item-specific binary data for this subclass.
	 */
	public abstract boolean readBinarySpecificData(DataInputStream dis, String versionId, String format);
	
	/**
	 * The default ignores the texture flag.
	 */
	protected boolean readBinarySpecificData(DataInputStream dis, String versionId, String format, boolean bAllowTexture) {
		return readBinarySpecificData(dis, versionId, format);
	}
	
	/**
	 * Reads the same generic layouts into a configuration manager instead of into an item, under
	 * the keys instantiateFromDBRecord expects (ID, NAME, GROUPID and so on). Dates become
	 * java.sql.Date and flags 1 or 0. Colors, orders, overlay flags and transparency are read only
	 * to keep the stream aligned.
	 */
	@Deprecated
	static public void readBinaryGeneric(DataInputStream dis, String versionId, String format, RvConfigurationManager infoMgr) {		
		if(dis == null)
			return;
        String formatVersion = (versionId != null ? versionId : "V1.0").trim().toLowerCase();
        try{				
			switch(formatVersion) {
			case "v1.0" -> {
				infoMgr.setConfigurationItem("ID", dis.readInt());
				infoMgr.setConfigurationItem("GROUPID", dis.readInt());
				infoMgr.setConfigurationItem("SRCLOCATORNAME", dis.readUTF());
		
				infoMgr.setConfigurationItem("CREATORID", dis.readInt());
				infoMgr.setConfigurationItem("CREATORNAME", dis.readUTF());
				infoMgr.setConfigurationItem("DATECREATION", new java.sql.Date(new Date(dis.readLong()).getTime()));			
				infoMgr.setConfigurationItem("DATELASTMODIFIED", new java.sql.Date(new Date(dis.readLong()).getTime()));
				infoMgr.setConfigurationItem("NAME", dis.readUTF());
				infoMgr.setConfigurationItem("PICKINGCONTRIBUTOR", dis.readBoolean() ? 1 : 0);
				infoMgr.setConfigurationItem("COMMENTS", dis.readUTF());
				infoMgr.setConfigurationItem("HYPERLINK", dis.readUTF());
				infoMgr.setConfigurationItem("ATTACHEDFILE", dis.readUTF());
				
				String metadataStr = dis.readUTF();
				if(metadataStr != null && !metadataStr.equals("")) {
					RvMetadataSet metadataSet = new RvMetadataSet();
					metadataSet.fromString(metadataStr);
					String serialized = metadataSet.serialize();
					if(serialized == null)
						serialized = "";
					infoMgr.setConfigurationItem("METADATA", serialized);
				}
				return;
			}
			case "v1.1" -> {
				//explicit case to avoid compiler warning
			}
			default -> {
				//explicit default case to avoid compiler warning
			}
			}
			
			if(format == null || !format.equals("light")) {
				infoMgr.setConfigurationItem("ID", dis.readInt());
				infoMgr.setConfigurationItem("GROUPID", dis.readInt());
				infoMgr.setConfigurationItem("SRCLOCATORNAME", dis.readUTF());
		
				infoMgr.setConfigurationItem("CREATORID", dis.readInt());
				infoMgr.setConfigurationItem("CREATORNAME", dis.readUTF());
				infoMgr.setConfigurationItem("DATECREATION", new java.sql.Date(new Date(dis.readLong()).getTime()));			
				infoMgr.setConfigurationItem("DATELASTMODIFIED", new java.sql.Date(new Date(dis.readLong()).getTime()));
				infoMgr.setConfigurationItem("NAME", dis.readUTF());
				
				if(!formatVersion.equals("v1.1") && dis.readBoolean()) {
					int[] rgba = RvColorHelper.intToRGBA(dis.readInt());					 
					// The color is built and discarded; only the stream position matters.
					new Color(rgba[0], rgba[1], rgba[2], rgba[3]);
				}
			
				int nbOrders = dis.readInt();
				for(int i = 0; i < nbOrders; i++) {
					dis.readUTF();
					dis.readBoolean();
				}
				infoMgr.setConfigurationItem("DISPLAYEDIN3D", dis.readBoolean() ? 1 : 0);
				infoMgr.setConfigurationItem("DISPLAYEDINTOPVIEW", dis.readBoolean() ? 1 : 0);
				infoMgr.setConfigurationItem("DISPLAYEDINPOVVIEW", dis.readBoolean() ? 1 : 0);
				infoMgr.setConfigurationItem("DISPLAYEDBYDEFAULT", dis.readBoolean() ? 1 : 0);
				infoMgr.setConfigurationItem("PICKINGCONTRIBUTOR", dis.readBoolean() ? 1 : 0);		
				infoMgr.setConfigurationItem("COMMENTS", dis.readUTF());
				infoMgr.setConfigurationItem("HYPERLINK", dis.readUTF());
				infoMgr.setConfigurationItem("ALLOWCOMMENTEDITING", dis.readBoolean() ? 1 : 0);
				infoMgr.setConfigurationItem("ATTACHEDFILE", dis.readUTF());
				infoMgr.setConfigurationItem("SITENODEPATH", dis.readUTF());
				dis.readUTF(); //m_additionalInfoStr
				
				String metadataStr = dis.readUTF();
				if(metadataStr != null && !metadataStr.equals("")) {
					RvMetadataSet metadataSet = new RvMetadataSet();
					metadataSet.fromString(metadataStr);
					String serialized = metadataSet.serialize();
					if(serialized == null)
						serialized = "";
					infoMgr.setConfigurationItem("METADATA", serialized);
				}
				
				dis.readBoolean(); //displayOverlayName
				dis.readBoolean(); //displayOverlayComments
				
				if(dis.readBoolean()) {//hasOverriddenTransparency
					dis.readFloat(); //overriddenTransparency
				}
							
			    // A handler without an item reads the overlay record just to skip it.
			    RvOverlayCommentHandler handler = new RvOverlayCommentHandler(null);
			    handler.readBinary(dis, versionId, false);

				String afterComment = dis.readUTF();
				infoMgr.setConfigurationItem("ADDITIONALINFOSTR", afterComment);
			}
			else {//light format
				infoMgr.setConfigurationItem("ID", dis.readInt());
				infoMgr.setConfigurationItem("GROUPID", dis.readInt());
				
				infoMgr.setConfigurationItem("DATECREATION", new java.sql.Date(new Date(dis.readLong()).getTime()));
				// The light layout copies the creation date into the modification date.
				infoMgr.setConfigurationItem("DATELASTMODIFIED", infoMgr.getConfigurationItem("DATECREATION"));
				
				infoMgr.setConfigurationItem("NAME", dis.readUTF());
				if(!formatVersion.equals("v1.1") && dis.readBoolean()) {
					int[] rgba = RvColorHelper.intToRGBA(dis.readInt());					 
					new Color(rgba[0], rgba[1], rgba[2], rgba[3]);
				}
			}
		}
		catch(Exception e){
			Rvlog.logger.error("readBinary failed => " + e.getMessage()); 
			return;
		}
	}

    //////////// START 3D ASSEMBLY ////////////
    /**
     * Main BranchGroup node (calculated inner geometry is stored in its child(ren))
     */
    public static class RvDEItemBranchGroup extends BranchGroup {
        
        /**
         * Stores the ID of the item holding this BG
         */
        private final long m_itemId;

        /**
         * Stores any additional data
         */
        private Object m_additionalData;

        public long getItemId() {return m_itemId;}

        public void setAdditionalData(Object data) {m_additionalData = data;}

        public Object getAdditionalData() {return m_additionalData;}

        /**
         * Default constructor
         * @param itemId  The ID of the item holding this BG
         */
        public RvDEItemBranchGroup(long itemId) {
            m_itemId = itemId;
        }
    }

    /**
     * Fills the item from a database record. Each field is read in its own try, so a missing or
     * mistyped entry is logged and skipped. Timestamp entries, when present, replace the plain
     * dates. The result depends only on the specific-data step: false if it throws, true
     * otherwise.
     */
    public boolean instantiateFromDBRecord(RvConfigurationManager mgr, RvSiteStructure siteStructure) {
	try {
	    int val = (int) mgr.getConfigurationItem("ID");
	    setIdForced_DUM(val);
	} catch(Exception e) {
	    Rvlog.logger.debug(Rvlog.toString(e));
	}
	try {
	    String str = (String) mgr.getConfigurationItem("NAME");
	    name(str, false);
	} catch(Exception e) {
	    Rvlog.logger.debug(Rvlog.toString(e));
	}
	try {
	    int val = (int) mgr.getConfigurationItem("GROUPID");
	    setItemGroupId_DUM(val);
	} catch(Exception e) {
	    Rvlog.logger.debug(Rvlog.toString(e));
	}
	try {
	    String str = (String) mgr.getConfigurationItem("SRCLOCATORNAME");
	    m_srcLocatorName = str;
	} catch(Exception e) {
	    Rvlog.logger.debug(Rvlog.toString(e));
	}
	try {
	    int val = (int) mgr.getConfigurationItem("CREATORID");
	    setCreatorId(val, false);
	} catch(Exception e) {
	    Rvlog.logger.debug(Rvlog.toString(e));
	}
	try {
	    String str = (String) mgr.getConfigurationItem("CREATORNAME");
	    setCreatorName(str);
	} catch(Exception e) {
	    Rvlog.logger.debug(Rvlog.toString(e));
	}
	try {
	    String str = (String) mgr.getConfigurationItem("SITENODEPATH");
	    m_siteStructureNodePath = str;
	} catch(Exception e) {
	    Rvlog.logger.debug(Rvlog.toString(e));
	}
	try {
	    Date aDate = (Date) mgr.getConfigurationItem("DATECREATION");
	    setDateCreation(aDate);
	} catch(Exception e) {
	    Rvlog.logger.debug(Rvlog.toString(e));
	}
	try {
	    // A Timestamp value replaces the date read just before it.
	    Timestamp timestamp = (Timestamp) mgr.getConfigurationItem("DATECREATIONTS");
	    if (timestamp != null) {
		long milliseconds = timestamp.getTime();
		Date aDate = new Date(milliseconds);
		setDateCreation(aDate);
	    }
	} catch(Exception e) {
	    Rvlog.logger.debug(Rvlog.toString(e));
	}
	try {
	    Date aDate = (Date) mgr.getConfigurationItem("DATELASTMODIFIED");
	    setDateLastModified_DUM(aDate);
	} catch(Exception e) {
	    Rvlog.logger.debug(Rvlog.toString(e));
	}
	try {
	    Timestamp timestamp = (Timestamp) mgr.getConfigurationItem("DATELASTMODIFIEDTS");
	    if (timestamp != null) {
		long milliseconds = timestamp.getTime();
		Date aDate = new Date(milliseconds);
		setDateLastModified_DUM(aDate);
	    }
	} catch(Exception e) {
	    Rvlog.logger.debug(Rvlog.toString(e));
	}
	try {
	    // Flags are stored as integers, 1 meaning true.
	    int val = (int) mgr.getConfigurationItem("DISPLAYEDINTOPVIEW");
	    boolean bVal = false;
	    if (val == 1) bVal = true;
	    setDrawnOnTopView(bVal, false);
	} catch(Exception e) {
	    Rvlog.logger.debug(Rvlog.toString(e));
	}
	try {
	    int val = (int) mgr.getConfigurationItem("DISPLAYEDINPOVVIEW");
	    boolean bVal = false;
	    if (val == 1) bVal = true;
	    setDrawnOnPovView(bVal, false);
	} catch(Exception e) {
	    Rvlog.logger.debug(Rvlog.toString(e));
	}
	try {
	    int val = (int) mgr.getConfigurationItem("DISPLAYEDBYDEFAULT");
	    boolean bVal = false;
	    if (val == 1) bVal = true;
	    setDrawnByDefault_DUM(bVal);
	} catch(Exception e) {
	    Rvlog.logger.debug(Rvlog.toString(e));
	}
	try {
	    String str = (String) mgr.getConfigurationItem("COMMENTS");
	    m_comments = str;
	} catch(Exception e) {
	    Rvlog.logger.debug(Rvlog.toString(e));
	}
	try {
	    int val = (int) mgr.getConfigurationItem("ALLOWCOMMENTEDITING");
	    boolean bVal = false;
	    if (val == 1) bVal = true;
	    setAllowsCommentsEditing(bVal);
	} catch(Exception e) {
	    Rvlog.logger.debug(Rvlog.toString(e));
	}
	try {
	    String str = (String) mgr.getConfigurationItem("HYPERLINK");
	    m_hyperPath = new HyperPath(str, URI.class);
	} catch(Exception e) {
	    Rvlog.logger.debug(Rvlog.toString(e));
	}
	try {
	    int val = (int) mgr.getConfigurationItem("PICKINGCONTRIBUTOR");
	    boolean bVal = false;
	    if (val == 1) bVal = true;
	    setPickingContributor(bVal, false);
	} catch(Exception e) {
	    Rvlog.logger.debug(Rvlog.toString(e));
	}
	try {
	    int val = (int) mgr.getConfigurationItem("DISPLAYEDIN3D");
	    boolean bVal = false;
	    if (val == 1) bVal = true;
	    setDrawnOn3DView_DUM(bVal);
	} catch(Exception e) {
	    Rvlog.logger.debug(Rvlog.toString(e));
	}
	try {
	    String str = (String) mgr.getConfigurationItem("ATTACHEDFILE");
	    m_attachedFileName = str;
	} catch(Exception e) {
	    Rvlog.logger.debug(Rvlog.toString(e));
	}
	try {
	    // Metadata is parsed into the existing set, whereas the file readers create a new set.
	    String str = (String) mgr.getConfigurationItem("METADATA");
	    m_metadataSet.fromString(str);
	} catch(Exception e) {
	    Rvlog.logger.debug(Rvlog.toString(e));
	}
	try {
	    // Specific data goes to the subclass parser only when present.
	    String str = (String) mgr.getConfigurationItem("SPECIFICDATA");
	    if (str != null) {
		instantiateSpecificFieldsWithThisDescription(str, siteStructure);
	    }
	    return true; 
	} catch(Exception e) { 
	    Rvlog.logger.error(toString() + Rvlog.toString(e));
	    return false;
	}
    }

    /**
     * Asks the app state's contextual menu manager for menu items through its method
     * getContextualMenuItems_RvDEItem, found by reflection. The item, the source component and,
     * for a canvas, a copy of the mouse position are passed in a configuration manager. Returns
     * null when the manager or the method is missing.
     */
    @Override
    public List<IRvMenuItem> getContextualMenuItems(Object fromThisComponent) {
	RvConfigurationManager mgr = new RvConfigurationManager();
	mgr.setConfigurationItem("ITEM", this);
	mgr.setConfigurationItem("COMPONENT", fromThisComponent);
	if (fromThisComponent instanceof RvCanvas3D canvas) {
	    Point currentMousePosition = canvas.panel().getMousePosition();
	    Point mousePositionOnClick = new Point(currentMousePosition);
	    mgr.setConfigurationItem("MOUSE_POSITION", mousePositionOnClick);
	}
	RvContextualMenuManager contextualMenuManager = 
		(appState() != null) ? appState().contextualMenuManager() : null;

	if (contextualMenuManager != null) {
	    RvMethodHandler mh = new RvMethodHandler("getContextualMenuItems_RvDEItem", contextualMenuManager);
	    if (mh.getMethod(contextualMenuManager, mgr) != null) {
		@SuppressWarnings("unchecked")
		List<IRvMenuItem> res = (ArrayList<IRvMenuItem>) mh.invokeMethodWithParameter(mgr);
		return res;
	    }
	}

	return null;
    }

    /**
     * Lets the menu manager add entries for this item's class through a method named
     * addContextualMenuItems_ followed by the simple class name, for example
     * addContextualMenuItems_RvMeshItem. The source component is taken from the first existing
     * entry.
     */
    public void addContextualMenuItems(ArrayList<RvConfigurationManager> contextualMenuItems) {
	RvConfigurationManager mgr = new RvConfigurationManager();
	mgr.setConfigurationItem("ITEM", this);
	mgr.setConfigurationItem("COMPONENT", contextualMenuItems.size() > 0 ? contextualMenuItems.get(0).getConfigurationItem("COMPONENT") : null);
	if (appState() != null) {
	    RvContextualMenuManager contextualMenuManager = appState().contextualMenuManager();

	    if (contextualMenuManager != null) {
		mgr.setConfigurationItem("CONTEXTUAL MENU ITEMS", contextualMenuItems);
		String methodName = "addContextualMenuItems_" + getClass().getSimpleName();
		RvMethodHandler mh = new RvMethodHandler(methodName, contextualMenuManager);
		if (mh.getMethod(contextualMenuManager, mgr) != null) {
		    mh.invokeMethodWithParameter(mgr);
		}
	    }
	}
    }

    /**
     * Creates the top BranchGroup, tagged with the item id and allowed to detach and to have
     * children replaced and added, and a shape manager that records the item, the canvas and the
     * shape versions it was built from.
     */
    protected RvDEItemShapeManager newShapeManager(RvCanvas3D canvas, long shapeVersionId, long overlayShapeVersionId, Object referenceElement) {
	RvDEItemBranchGroup bg = new RvDEItemBranchGroup(id());
	bg.setCapability(BranchGroup.ALLOW_DETACH);
	bg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
	bg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
	bg.setUserData(referenceElement);
	RvDEItemShapeManager mgrShapeBG = new RvDEItemShapeManager();
	mgrShapeBG.item = this;
	mgrShapeBG.itemBranchGroup = bg;
	mgrShapeBG.shapeVersionId = shapeVersionId;
	mgrShapeBG.overlayShapeVersionId = overlayShapeVersionId;
	mgrShapeBG.canvas = canvas;
	return mgrShapeBG;
    }

    /**
     * Full build: a new manager, then the geometry TransformGroup added under its BranchGroup.
     */
    public RvDEItemShapeManager createAndFillShapeManager(RvCanvas3D canvas, Object referenceElement) {
	RvDEItemShapeManager mgrShapeBG = newShapeManager(canvas, shapeVersionId, overlayShapeVersionId, referenceElement);
	addGeometryToShapeManager(mgrShapeBG);
	return mgrShapeBG;
    }

    public void addGeometryToShapeManager(RvDEItemShapeManager mgrShapeBG) {
	// Parameters are synchronized first so that appearance and geometry use the app state's
	// current settings.
	synchronizeParametersWithAppState(false);
	RvDEItemBranchGroup bg = mgrShapeBG.itemBranchGroup;
	// mask 1: creation
	TransformGroup tg = doActionOnGeometryTransformGroup(mgrShapeBG, 1); 
	bg.addChild(tg);
    }

    /**
     * Optional extra branch placed under the geometry TransformGroup and tagged SATELLITE; none by
     * default.
     */
    public BranchGroup getLocalGeometrySatelliteBranchGroup(RvCanvas3D canvas) {
	return null;
    }

    /**
     * Applies an update mask (see the UPDATE_ flags) to an existing manager, then removes its
     * non-primary children. Returns false if the manager, the matrix or the canvas is missing.
     */
    public boolean updateShapeManager(RvDEItemShapeManager mgrShapeBG, int actionMask) {
	if (mgrShapeBG == null) return false;
	Matrices.Mat4f myMtx = getTransformationMatrixByRef();
	if (myMtx == null) return false;
	RvCanvas3D canvas = mgrShapeBG.canvas;
	if (canvas == null) return false;

	doActionOnGeometryTransformGroup(mgrShapeBG, actionMask);
	synchronizeSecondaryBranchGroups(mgrShapeBG);
	return true;
    }

    /**
     * Appearance-only update; returns true even when nothing could be done.
     */
    public boolean updateAppearance(RvDEItemShapeManager mgrShapeBG) {
	boolean bFonctionExists = true;
	if (mgrShapeBG == null) return bFonctionExists;
	RvCanvas3D canvas = mgrShapeBG.canvas;
	if (canvas == null) return bFonctionExists;

	// mask 8: appearance update
	doActionOnGeometryTransformGroup(mgrShapeBG, 8);
	synchronizeSecondaryBranchGroups(mgrShapeBG);
	return bFonctionExists;
    }

    /**
     * Removes every child of the top BranchGroup that is not tagged primary.
     */
    protected void synchronizeSecondaryBranchGroups(RvDEItemShapeManager mgrShapeBG) {
	if (mgrShapeBG == null) return;
	RvCanvas3D canvas = mgrShapeBG.canvas;
	if (canvas == null) return;
	removeAllSecondaryBranchGroups(mgrShapeBG);
    }

    /**
     * Finds the child TransformGroup whose user-data string contains 'geometry', ignoring case.
     */
    private TransformGroup getGeometryTransformGroup(RvDEItemShapeManager mgrShapeBG) {
	if (mgrShapeBG == null) return null;
	RvDEItemBranchGroup bg = mgrShapeBG.itemBranchGroup;
	if (bg.numChildren() == 0) return null;
	for (int i = 0; i < bg.numChildren(); i++) { 
	    Node node = bg.getChild(i);
	    if (node instanceof TransformGroup && node.getUserData() instanceof String && ((String) node.getUserData()).toLowerCase().contains("geometry")) {
		return (TransformGroup) node;
	    }
	}
	return null;
    }

    /**
     * Subclasses whose shape is built at another scale override this; 1 means the shape is in
     * inner units.
     */
    public float getShapeScaleAdaptor() {
	return 1.0f;
    }
    
    /**
     * Shape-to-data matrix: the item matrix, multiplied by a uniform scale when the adaptor is not
     * 1. An adaptor of 0.001 turns a shape built in millimeters into meters.
     */
    public Matrices.Mat4f getCopyMatrixFromShapeToData() {
	Matrices.Mat4f myGeomMtx = getTransformationMatrixByRef();
	Matrices.Mat4f scaleMtx = null;
	float scaleAdaptor = getShapeScaleAdaptor();
	if (scaleAdaptor != 1f) {
	    scaleMtx = RvMatrixTransformation.getIdentity4f();
	    scaleMtx.setScale(scaleAdaptor);
	}
	return RvMatrixTransformation.prod(myGeomMtx, scaleMtx);
    }
    
    // actionMask bits: 1 creation, 2 transform, 4 geometry, 8 appearance
    private TransformGroup doActionOnGeometryTransformGroup(RvDEItemShapeManager mgrShapeBG, int actionMask) {
	// With the create bit, builds and returns a new TransformGroup holding the shapes; without it,
	// updates the existing one in place according to the other bits.
	if (mgrShapeBG == null || mgrShapeBG.itemBranchGroup == null)	return null;

	boolean bCreate = (actionMask & 1) != 0;

	TransformGroup tg		= null;
	Matrices.Mat4f myGeomMtx	= getCopyMatrixFromShapeToData();
	RvCanvas3D canvas	= mgrShapeBG.canvas;
	boolean bIsSelected	= isSelectedOrBelongsToSelectedAssembly();
	boolean bIsHovered	= isHoveredOrBelongsToHoveredAssembly();

	// The appearance reflects selection or hover of the item or of its assembly, the transparency,
	// the behavior in the panel and the basis color.
	Appearance appearance = RvCanvas3D.getAppearanceInstance(getMyAppearanceKey(), 
		bIsSelected, bIsHovered, overridenTransparency(), getBehaviorType(canvas != null ? canvas.panel() : null), null, getBasisColor(), canvas, true);

	if (bCreate) {
	    tg = RvMatrixTransformation.createInstanceFullMatrixTransformGroup(myGeomMtx);
	    tg.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
	    tg.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
	    tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
	    tg.setCapability(TransformGroup.ALLOW_PICKABLE_WRITE);
	    // getGeometryTransformGroup finds this tag through 'geometry' and
	    // removeAllSecondaryBranchGroups keeps the node through 'primary'.
	    // doActionOnEmbeddedGeometries may switch the last part to WITH APPEARANCES.
	    tg.setUserData("PRIMARY;GEOMETRY;WITHOUT APPEARANCES");
	    doActionOnEmbeddedGeometries(tg, getGeometryInstance(), appearance, canvas, 
		    mgrShapeBG.itemBranchGroup.getUserData(), 1);
	    
	    BranchGroup satelliteBG = getLocalGeometrySatelliteBranchGroup(mgrShapeBG.canvas);
	    if (satelliteBG != null) {
		satelliteBG.setUserData("SATELLITE");
		satelliteBG.setCapability(BranchGroup.ALLOW_DETACH);
		tg.addChild(satelliteBG);
	    }
	    return tg;
	} else {
	    boolean bUpdateTransform = (actionMask & 2) != 0;
	    boolean bUpdateGeometry = (actionMask & 4) != 0;
	    boolean bUpdateAppearance = (actionMask & 8) != 0;

	    tg = getGeometryTransformGroup(mgrShapeBG);
	    if (tg == null) return null;
	    if (bUpdateTransform) {
		Transform3D transform = new Transform3D();
		transform.set(myGeomMtx);
		tg.setTransform(transform);
	    }
	    // With no children there is nothing more to update.
	    if (tg.numChildren() == 0) return tg;

	    Shape3D mainShape = null;
	    int satelliteIndex = -1;
	    BranchGroup satelliteBG = null;
	    // The first child is the main shape in the single-appearance layout; a satellite, if any,
	    // is the last child.
	    Node node = tg.getChild(0);
	    if (node instanceof Shape3D) mainShape = (Shape3D) node;
	    // When the main shape is the only child, no satellite is looked for.
	    node = (mainShape != null && tg.numChildren() <= 1) ? null : tg.getChild(tg.numChildren() - 1);
	    if (node instanceof BranchGroup && "SATELLITE".equals(node.getUserData())) {
		satelliteBG = (BranchGroup) node;
		satelliteIndex = tg.numChildren() - 1;
	    }
	    String geomInfoType = (String) tg.getUserData();
	    if (geomInfoType == null) return tg;

	    // Single-shape layout: geometry and appearance are swapped on the main shape. Multi-shape
	    // layout: each shape's geometry is updated together with its own appearance, which only
	    // happens with the geometry bit.
	    if (geomInfoType.toLowerCase().contains("WITHOUT APPEARANCES".toLowerCase())){
		if (mainShape != null) {
		    if (bUpdateGeometry) {
			Object geomInstance = getGeometryInstance();
			RvGeometryManager.assignGeometryToShape(mainShape, geomInstance);
		    }
		    if (bUpdateAppearance) {
			mainShape.setAppearance(appearance);
		    }
		}
	    } else {
		if (bUpdateGeometry) {
		    Appearance appearanceIfNotSet = appearance;
		    doActionOnEmbeddedGeometries(tg, getGeometryInstance(), appearanceIfNotSet, canvas, 
			    mgrShapeBG.itemBranchGroup.getUserData(), 4);
		}
	    }

	    // The current satellite replaces the old one at its index, or is appended when there was
	    // none.
	    BranchGroup satelliteBGCurrent = getLocalGeometrySatelliteBranchGroup(mgrShapeBG.canvas);
	    if (satelliteBGCurrent != null) {
		satelliteBGCurrent.setUserData("SATELLITE");
		satelliteBGCurrent.setCapability(BranchGroup.ALLOW_DETACH);
		try {
		    if (satelliteIndex != -1) {
			tg.setChild(satelliteBGCurrent, satelliteIndex);
		    } else {
			tg.addChild(satelliteBGCurrent);
		    }
		} catch (Exception e) {
		    Rvlog.logger.debug(Rvlog.toString(e));
		}
	    }
	    return tg;
	}
    }

    /**
     * Pickable only if the status flag and the Java flag both allow it, and never for deviation
     * analysis results.
     */
    public boolean isPickable() {
	if (m_statusFlag.isPickable() && m_bIsPickableByJava) {
	    return !isDeviationAnalysisResult();
	} else {
	    return false;
	}
    }
    /**
     * Adds/updates geometries as Shape3D nodes as children of a Group
     * @param tg  The Group node
     * @param geomInstance  The geometry (either an {@link RvGeometryInstance} or a {@link List} of {@link RvGeometryInstance}s)
     * @param appearanceIfNotSet  The Appearance node to apply when none explicitly given by in <b>geomInstance</b>
     * @param canvas  The canvas
     * @param sourceElement  The object holding the geometry (userData of the Shape3D)
     * @param actionMask  'create' (1) or 'update' (4)
     */
    @SuppressWarnings("null")
    private void doActionOnEmbeddedGeometries(Group tg, Object geomInstance, Appearance appearanceIfNotSet, RvCanvas3D canvas, Object sourceElement, int actionMask) {

        Shape3D shp = null;
        // The update path does nothing without the geometry bit.
        if (geomInstance == null) return;
        boolean bCreate = ((actionMask&1) != 0);
        if (!bCreate) {
            boolean bUpdateGeometry = ((actionMask&4) != 0);
            if (!bUpdateGeometry) return;
        }
        
        boolean isGeometryWithEmbeddedAppearances=false;
        // A list counts as carrying per-shape appearances only if its first element is exactly an
        // RvGeometryInstance and at least one element has an appearance descriptor.
        if (geomInstance instanceof List<?>) {
            List<?> theList = (List<?>) geomInstance;
            if (theList.size() > 0) {
                Class<?> srcDataType = theList.get(0).getClass();
                if (srcDataType == RvGeometryInstance.class) {
                    @SuppressWarnings("unchecked")
                    List<RvGeometryInstance> theListOfGeomInstances = (List<RvGeometryInstance>) geomInstance;
                    for(RvGeometryInstance geom : theListOfGeomInstances) {
                        // retrieve the appearance descriptor embedded in this geometry instance
                        if (geom.getAppearanceDescriptor() != null) {
                            isGeometryWithEmbeddedAppearances = true;
                            break;
                        }
                    }
                }
            }
        }
        
        // One Shape3D per geometry instance, in list order. Instances with a null geometry are
        // skipped, and on update indexInTG advances only for non-null ones, so shapes are matched
        // by position among the non-null geometries.
        if (isGeometryWithEmbeddedAppearances) {
            if (!tg.getCapability(Group.ALLOW_CHILDREN_WRITE)) tg.setCapability(Group.ALLOW_CHILDREN_WRITE);
            tg.setUserData("PRIMARY;GEOMETRY;WITH APPEARANCES");
            
            List<RvGeometryInstance> geomInstancesWithAppearances = (List<RvGeometryInstance>) geomInstance;
            int indexInTG = 0;
            for (RvGeometryInstance geomElem : geomInstancesWithAppearances) {
                Geometry geom = geomElem.getGeometry();
                if (geom == null) continue;
                RvAppearanceDescriptor appDesc = geomElem.getAppearanceDescriptor();
                // Instances with a descriptor build their own appearance, resolving textures from
                // the item's texture root; the others use the shared appearance.
                Appearance appToApply = (appDesc != null) ? appDesc.createAppearanceInstance(canvas, getTextureRootPath()) : appearanceIfNotSet;

                if (bCreate) {
                    shp = new Shape3D();
                    RvGeometryManager.assignGeometryToShape(shp, geom);
                    shp.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
                    shp.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
                    shp.setUserData(sourceElement);
                    shp.setPickable(isPickable());
                    if (appToApply != null) {
                        shp.setAppearance(appToApply);
                    }
                    tg.addChild(shp);
                } else {
                    // update the existing shape at the same position
                    Object node = (indexInTG < tg.numChildren()) ? tg.getChild(indexInTG) : null;
                    shp = (node != null && node instanceof Shape3D) ? (Shape3D) node : null;
                    if (shp != null) {
                        RvGeometryManager.assignGeometryToShape(shp, geom);
                        if (appToApply != null) {
                            shp.setAppearance(appToApply);
                        }
                    }
                    indexInTG++;
                }
            }
            
        } else {
            // Single-shape layout: one Shape3D with the shared appearance. On update the first
            // child is reused and only its geometry changes.
            tg.setUserData("PRIMARY;GEOMETRY;WITHOUT APPEARANCES");
            if (bCreate) {
                shp = new Shape3D();
                shp.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
                shp.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
                shp.setUserData(sourceElement);
                shp.setPickable(isPickable());
                shp.setAppearance(appearanceIfNotSet);
                tg.addChild(shp);
            } else {
                shp = (Shape3D) tg.getChild(0);
            }
            RvGeometryManager.assignGeometryToShape(shp, geomInstance);
        }
    }
    /**
     * Removes all children without a primary indication from the BranchGroup of a shape manager
     * @param mgrShapeBG  The shape manager holding the BranchGroup
     * @return False if the manager is null or its BranchGroup has no children, true otherwise
     */
    private static boolean removeAllSecondaryBranchGroups(RvDEItemShapeManager mgrShapeBG) {
        
        if (mgrShapeBG == null) return false;
        RvDEItemBranchGroup bg = mgrShapeBG.itemBranchGroup;
        if (bg.numChildren() == 0) return false;
        
        boolean bDone = false;
        int currChildInd = 0;
        // The index advances only past kept nodes, because removing a child shifts the next one
        // into the same index.
        while (!bDone) {
            if (currChildInd < bg.numChildren()) {
                Node node = bg.getChild(currChildInd);
                if (node.getUserData() instanceof String && ((String) node.getUserData()).toLowerCase().contains("primary")) {
                    // don't remove it
                    currChildInd++;
                } else {
                    // remove it
                    try {
                        bg.removeChild(currChildInd);
                    } catch (Exception e) {
                        Rvlog.logger.error("error trying to remove child in mgrShapeBG for item "+(mgrShapeBG.item!=null?mgrShapeBG.item.getName():"?")+" of type "+(mgrShapeBG.item!=null?mgrShapeBG.item.type():"?"));
                        Rvlog.logger.error(Rvlog.toString(e));
                    }
                }
            } else {
                // nothing else to do
                bDone = true;
            }
        }
        
        return true;
    }
    //////////// END 3D ASSEMBLY ////////////

    /**
     * Returns the vertices, all in the "common" coordinate system
     * @return The list containing all the vertices or null
     */
    @Override
    public List<Points.Point3d> getCopyVerticesInCommonSystem() {
        int nbVertices = nbVertices();
        if (nbVertices == 0) return null;
        
        Matrices.Mat4d mtx = getInnerToCommonMatrix();
        List<Points.Point3d> lst = new ArrayList<>();
        for (int i=0; i<nbVertices; i++) {
            Points.Point3f P = getCopyVertex(i, true);
            // Null vertices stay as null entries so indices remain aligned with the item's
            // vertices.
            if (P == null) {
                lst.add(null);
            } else {
                Points.Point3d PinCommon = new Points.Point3d(P);
                mtx.transform(PinCommon);
                lst.add(PinCommon);
            }
        }
        
        return lst;
    }
    public int nbHandles() {
        return nbVertices();
    }
    /**
     * Vertex editing hooks do nothing by default; editable subclasses override them.
     */
    public void moveVertex(RvEditContextManager editContextManager, RvCanvas3D canvas, Points.Point3d toThisPosition, int i, RvLocator locator, boolean bRecalculateShape) {}
    public void insertVertex(RvEditContextManager editContextManager, RvCanvas3D canvas, Points.Point3d vertex, Vectors.Vector3d clickedDirection, int i, RvLocator locator, boolean bRecalculateShape) {}
    public void removeVertex(RvEditContextManager editContextManager, int i, boolean bRecalculateShape) {}
    public void removeEdge(RvEditContextManager editContextManager, int i, boolean bRecalculateShape) {}
    public void addVertex(RvEditContextManager editContextManager, RvCanvas3D canvas, Points.Point3d pt, Vectors.Vector3d clickedDirection, RvLocator locator, boolean bRecalculateShape) {}
    //////////////////////////////////////////////////////////
    // Geometry
    //////////////////////////////////////////////////////////
    public void write3D(RvWriterOBJ writer) {
        write3D(writer, null);
    }
    /**
     * Fills a writer with the 3D model and optional transformation matrix to apply to the data system
     * @param writer  The writer
     * @param mtxDataToCS  Optional transformation matrix to apply to the data system (null if none)
     */
    public void write3D(RvWriterOBJ writer, Matrices.Mat4d mtxDataToCS) {
        // Builds a temporary shape tree without a canvas just for the export.
        RvDEItemShapeManager mgrShapeBG = createAndFillShapeManager(/*canvas*/null, this);
        mgrShapeBG.item = this;
        RvDEItemGroup group = getGroup();
        write3D(writer, mgrShapeBG, getName(), (group != null) ? group.name() : "", mtxDataToCS);
    }
    /**
     * Fills a writer with the 3D model and optional transformation matrix to apply to the data system
     * @param writer  The writer
     * @param mgrShapeBG  The RvDEItemShapeManager holding the node, in the element coordinates system
     * @param itemName  The name of the item
     * @param fatherGroupName  The name of the father group
     * @param mtxDataToCS  Optional transformation matrix to apply to the data system (null if none)
     */
    public static void write3D(RvWriterOBJ writer, RvDEItemShapeManager mgrShapeBG, String itemName, String fatherGroupName, Matrices.Mat4d mtxDataToCS) {
        if (mgrShapeBG == null || mgrShapeBG.itemBranchGroup == null || mgrShapeBG.item == null) return;

        BranchGroup bg = mgrShapeBG.itemBranchGroup;
        if (bg == null) return;
        
        // Write errors are logged, not thrown.
        try {
            writer.writeNode(bg, fatherGroupName, mtxDataToCS);
        } catch (Exception e) {
            Rvlog.logger.error(itemName+": to calculate or write a 3D model => "+e.getMessage());
            Rvlog.logger.error(Rvlog.toString(e));
        }
    }
    /**
     * Export OBJ file
     * @param file  The destination file
     * @param mtx  The transformation matrix to apply (ie matrix from the element coordinates system to some other system)
     */
    public void exportOBJ(File file, Matrices.Mat4d mtx) {
        RvWriterOBJ writer=null;
        try {
            writer=new RvWriterOBJ(file);
        } catch (IOException e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
        // If the file cannot be opened the export is skipped with only a debug log.
        if (writer == null) return;
        
        write3D(writer, mtx);
        
        try {
            writer.close();
        } catch (InterruptedIOException e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        } catch (IOException e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
    }
    /////////////////////////////////////
    // popup
    /////////////////////////////////////
    @Override
    public RvPopupContent createPopupContent(IRvPropertyProvider prov) {
        RvPopupContent menu = super.createPopupContent(prov);

        return menu;
    }
    //////////////////////////////////////////////////////////
    // Display, etc.
    //////////////////////////////////////////////////////////
    public abstract int classId();
    
    @Override
    public String printType() {return type();}
    /**
     * Get translated name based on class ID
     * @param id  Class ID
     * @return  The translated text
     */
    public static String getTranslatedNameForID(int id) {
        // The translation key is 'RvSystem.items.' followed by the class id, for example
        // 'RvSystem.items.12'.
        String mykey = "RvSystem.items."+id;
        return RvTranslation.getString(mykey);
    }
    /**
     * Get translated name
     * @return  The translated text
     */
    @Reflect
    public String getTranslatedName() {return getTranslatedNameForID(classId());}
    /////////////////////////////////////////////////////////////
    // PDMS-like 
    /////////////////////////////////////////////////////////////
    /**
     * PDMS-like string representation (overloaded method)
     * @param coordInDataSys  Coordinates in the data (<b>common</b>) system
     * @param mtxDelta  Matrix from the inner system to the <b>PDMS</b> system
     * @param relativeTo  Possible name of the relation element (null if none)
     * @return The PDMS-like string representation
     */
    protected String toStringPDMS(Points.Point3f coordInDataSys, Matrices.Mat4d mtxDelta, String relativeTo) {
        return toStringPDMS(new Points.Point3d(coordInDataSys), mtxDelta, relativeTo);
    }
    /**
     * PDMS-like string representation
     * @param coordInDataSys  Coordinates in the data (<b>common</b>) system
     * @param mtxDelta  Matrix from the inner system to the <b>PDMS</b> system
     * @param relativeTo  Possible name of the relation element (null if none)
     * @return The PDMS-like string representation
     */
    protected String toStringPDMS(Points.Point3d coordInDataSys, Matrices.Mat4d mtxDelta, String relativeTo) {
        return RvUtilFormat.toStringPDMS(coordInDataSys, getRelatedProject(), mtxDelta, relativeTo);
    }
    /**
     * Sub-item can overload this, returning the matrix which allows to transform the inner data in a "PDMS" coordinates system from which the direction can be calculated
     * @return The matrix or null (null by default)
     */
    @Nullable
    protected Matrices.Mat4f getMatInnerToPDMS() {return null;}
    /**
     * PDMS-like string representation of the orientation derived from a transformation matrix (ie matrix coeffs)
     * @param mtxDelta  Matrix from the inner system to the <b>PDMS</b> system
     * @return The PDMS-like string representation
     */
    protected String toStringOrientationPDMS(Matrices.Mat4d mtxDelta) {
        // Combines the item matrix with the optional getMatInnerToPDMS matrix before formatting.
        Matrices.Mat4f mtxToData = getTransformationMatrixByRef();
        Matrices.Mat4f mat = RvMatrixTransformation.prod(new Matrices.Mat4f[]{mtxToData, getMatInnerToPDMS()});
        return RvUtilFormat.toStringOrientationPDMS(mat, mtxDelta, getRelatedProject());
    }
    /**
     * Returns the collection of lines describing the item for a PDMS export
     * @param rootNode  The first node of the data tree
     * @param mtxDelta  Matrix from common system to the PDMS system
     * @param levelType  {SITE | ZONE | EQUIPMENT}
     * @param exportFullPath  True to have the full path exported; false for a name only export
     * @param bModePDMSRF  True to have a *PDMS-RF export; false for a more friendly and complete *PDMS-SF export
     * @return The collection of lines describing the current item
     */
    public List<String> getDescriptionExportPDMS(RvDEElement rootNode, Matrices.Mat4d mtxDelta, String levelType, boolean exportFullPath, boolean bModePDMSRF) {
        return stringForExportPDMS_Specific(mtxDelta, bModePDMSRF, levelType, getPathPDMS(rootNode, exportFullPath));
    }
    /**
     * Returns the PDMS-like path (ie names from root to the current item)
     * @param rootNode  The root node (if needed)
     * @param exportFullPath  True to have the full path; false for the name only
     * @return The path
     */
    public String getPathPDMS(RvDEElement rootNode, boolean exportFullPath) {
        return RvUtilFormat.getPathPDMS(getName(), classId(), rootNode, exportFullPath);
    }
    /**
     * Generate the lines of text for a PDMS export of this item using its <b>specific fields</b>
     * @param matrixToApply  Matrix you want to apply
     * @param bModePDMSRF  True to have a *PDMS-RF export; false for a more friendly and complete *PDMS-SF export
     * @param levelType  {SITE | ZONE | EQUIPMENT}
     * @param path  The PDMS-like path (may be null)
     * @return The lines of text or null (null by default)
     */
    @Nullable
    public List<String> stringForExportPDMS_Specific(Matrices.Mat4d matrixToApply, boolean bModePDMSRF, String levelType, String path) {
        return null;
    }
    //////////////////////////////////////////////////////////
    // RVM Export
    //////////////////////////////////////////////////////////
    /**
     * Primitive type in RVM. With the default primitive type (-1) nothing will be written for this item.
     * @return The primitive type in RVM
     */
    public int getPrimitiveTypeRVM() {return -1;}
    /**
     * Lines describing the item for an RVM export
     * @return The lines describing the item for an RVM export or null (the simplest way the return null is to not overload this method)
     */
    @Nullable
    public List<String> stringForExportRVM_Specific() {
        return null;
    }
    /**
     * Returns the collection of lines describing the item for an RVM export
     * @return The collection of lines describing the current item
     */
    public List<String> getDescriptionExportRVM(Matrices.Mat4d mtxDelta) {
        // Returns an empty list, after logging, when the item has no primitive type, an invalid
        // box or no specific lines. Otherwise returns a CNTB..CNTE block holding the name, the
        // center in millimeters, the primitive type, the 3x4 matrix, the inner box in millimeters
        // and the subclass lines.
        List<String> lines = new ArrayList<>();
        
        if (getPrimitiveTypeRVM() == -1) {
            Rvlog.logger.error(MessageFormat.format("RVM export : skiping item {0} ({1}) : no primitive defined", name(), id()));
            return lines;
        }
        if (!RvBoundingBox.isValid(m_innerBB)) {
            // Return empty
            Rvlog.logger.error(MessageFormat.format("RVM export : skiping item {0} ({1}) : has an invalid inner bounding box", name(), id()));
            return lines;
        }
        RvBoundingBox bb = getBoundingBox();
        if (!RvBoundingBox.isValid(bb)) {
            // Return empty
            Rvlog.logger.error(MessageFormat.format("RVM export : skiping item {0} ({1}) : has an invalid bounding box", name(), id()));
            return lines;
        }
        List<String> linesSpecific = stringForExportRVM_Specific();  // ...can return NULL ...
        if (RvUtil.isNullOrEmpty(linesSpecific)) {
            // nothing specific to write, so skip this item
            Rvlog.logger.error(MessageFormat.format("RVM export : skiping item {0} ({1}) : wasn't able to get specific export data", name(), id()));
            return lines;
        }
        lines.add("CNTB");
        lines.add("\t 1 \t 2");
        
        if (getName().equals("")) {
            // unnamed item: use the translated type name instead
            lines.add(RvUtil.withoutAccent(getTranslatedName()));
        } else {
            lines.add(RvUtil.withoutAccent(getName()));
        }
        
        // Inner lengths are converted to millimeters as inner × scale ÷ 0.001; with scale 1 an
        // inner extent of 0.25 gives 250.
        float scaleInnerToData = getTransformationScale();
        float unitExport = 0.001f;  // exporting in MM
        float scaleInnerToExport = scaleInnerToData/unitExport;
        
        // The export matrix is mtxDelta times the edition frame, with its scale then set to 0.001.
        Matrices.Mat4d cartesianForExport = new Matrices.Mat4d(getCartesianForExportRVM());
        Matrices.Mat4d mtxAfter = RvMatrixTransformation.prod(new Matrices.Mat4d[]{mtxDelta, cartesianForExport});
        // scale
        mtxAfter.setScale(unitExport);

        Points.Point3d center = bb.center();
        // convert from motor to real coordinates
        center = RvTransformations.motorToReal(center);
        
        // The center, already converted to real coordinates, is printed in millimeters with two
        // decimals in US format.
        lines.add("\t "+String.format(Locale.US,"%.2f",center.x*1E3)+"    "+String.format(Locale.US,"%.2f",center.y*1E3)+"    "+String.format(Locale.US,"%.2f",center.z*1E3));
        lines.add("\t 1");
        lines.add("PRIM");
        lines.add("\t 1\t 1");
        lines.add("\t "+getPrimitiveTypeRVM());
        
        // Only the top three rows are written, with seven decimals each.
        lines.add("\t "+String.format(Locale.US,"%.7f",mtxAfter.m00)+"    "+String.format(Locale.US,"%.7f",mtxAfter.m01)+"    "+String.format(Locale.US,"%.7f",mtxAfter.m02)+"    "+String.format(Locale.US,"%.7f",mtxAfter.m03));
        lines.add("\t "+String.format(Locale.US,"%.7f",mtxAfter.m10)+"    "+String.format(Locale.US,"%.7f",mtxAfter.m11)+"    "+String.format(Locale.US,"%.7f",mtxAfter.m12)+"    "+String.format(Locale.US,"%.7f",mtxAfter.m13));
        lines.add("\t "+String.format(Locale.US,"%.7f",mtxAfter.m20)+"    "+String.format(Locale.US,"%.7f",mtxAfter.m21)+"    "+String.format(Locale.US,"%.7f",mtxAfter.m22)+"    "+String.format(Locale.US,"%.7f",mtxAfter.m23));
        
        RvBoundingBox BBinnerInCart = getInnerBoundingBoxForExportRVM();
        Points.Point3d bbminInCart = BBinnerInCart.min();
        Points.Point3d bbmaxInCart = BBinnerInCart.max();
        float x1 = (float) (bbminInCart.x * scaleInnerToExport);
        float y1 = (float) (bbminInCart.y * scaleInnerToExport);
        float z1 = (float) (bbminInCart.z * scaleInnerToExport);
        float x2 = (float) (bbmaxInCart.x * scaleInnerToExport);
        float y2 = (float) (bbmaxInCart.y * scaleInnerToExport);
        float z2 = (float) (bbmaxInCart.z * scaleInnerToExport);

        // Min and max are recomputed per axis, so a negative scale still gives ordered corners.
        lines.add("\t "+String.format(Locale.US,"%.7f",Math.min(x1, x2))+"    "+String.format(Locale.US,"%.7f",Math.min(y1, y2))+"    "+String.format(Locale.US,"%.7f",Math.min(z1, z2)));
        lines.add("\t "+String.format(Locale.US,"%.7f",Math.max(x1, x2))+"    "+String.format(Locale.US,"%.7f",Math.max(y1, y2))+"    "+String.format(Locale.US,"%.7f",Math.max(z1, z2)));
        
        lines.addAll(linesSpecific);
        lines.add("CNTE");
        lines.add("\t 1\t 2");
        
        return lines;
    }
    /////////////////////////
    // main description (inner specifics + display overloadings)
    /////////////////////////
    public final String getMyDescription() {
        // Inner description lines then display lines, joined by newlines; an empty string when
        // both are absent.
        List<String> lines = getMyDescriptionAsList();
        return (lines != null) ? String.join("\n", lines) : "";
    }
    private final List<String> getMyDescriptionAsList() {
        List<String> lines = getMyInnerDescription();
        // add display information overridden here
        List<String> displayInfo = getMyDisplayDescription();
        if (!RvUtil.isNullOrEmpty(displayInfo)) {
            if (lines == null) lines = new ArrayList<String>();
            lines.addAll(displayInfo);
        }
        return lines;
    }
    /**
     * Returns the info related to display, if relevant (like colors, transparency...)
     * @return The list of string tokens
     */
    public List<String> getMyDisplayDescription() {
        
        List<String> lines = new ArrayList<>();

        // Color override
        if (m_overrideColor != null) {
            // The color is written as R G B; transparency is added only when not opaque.
            lines.add("COLOR:: "+m_overrideColor.getRed()+" "+m_overrideColor.getGreen()+" "+m_overrideColor.getBlue());
            float overridenTransparency = overridenTransparency();
            if (!RvColorHelper.isOpaqueConsistency(overridenTransparency)) {
                lines.add("TRANSPARENCY:: "+overridenTransparency);
            }
        }
        
        // Comment overlay overload
        RvOverlayCommentHandler handler = overlayCommentHandler();
        if (handler != null) {
            handler.appendMyDescription(lines);
        }
        
        // Overlay display flags
        lines.add("DISPLAY_OVERLAY_NAME:: "+(isNameOverlayShown() ? "1" : "0"));
        lines.add("DISPLAY_OVERLAY_COMMENTS:: "+(isCommentOverlayShown() ? "1" : "0"));

        return lines;
    }
    /**
     * Returns the item information as a list of string <b>tokens</b>
     * @return The list of lines
     */
    public abstract List<String>getMyInnerDescription();

    public final void instantiateSpecificFieldsWithThisDescription(String description, RvSiteStructure siteStructure) {
        
        // Splits a description into display and inner lines, hands the inner lines to the subclass
        // first and then applies the display settings.
        List<String> displayInfo = new ArrayList<>(), innerFields = new ArrayList<>();
        dispatchInfo(description, displayInfo, innerFields);
        
        // add info not related with display
        instantiateInnerFieldsWithThisDescription(innerFields, siteStructure);
        // add info related with display
        instantiateDisplayInfoWithThisDescription(displayInfo);
    }
  
  /**
   * Splits the description lines into display info and specific fields info.
   * 
   * @param description
   * @param displayInfo
   * @param specificFieldsInfo
   */
  protected final void dispatchInfo(String description,
                                    List<String> displayInfo,
                                    List<String> specificFieldsInfo)
  {
    displayInfo.clear();
    specificFieldsInfo.clear();
    String[] lines = description.split("\n");
    
    // Lines inside a GEOMDESCRIPTION block always go to the specific fields, even display tags.
    // Lines inside an overlay comment handler block go to display info. Any other line goes to the
    // specific fields.
    boolean bInsideOverlayCommentHandlerDescription = false;
    boolean bInsideGeomDescription = false;
    for (String line : lines)
    {
      // The tag is trimmed here, so ' COLOR:: 255 0 0' still goes to display info.
      String[] tmpSplit = line.split("::");
      String tag = tmpSplit[0].trim();
      switch (tag)
      {
      case "OVERLAY_COMMENT_HANDLER":
        if (!bInsideGeomDescription)
        {
          displayInfo.add(line);
          bInsideOverlayCommentHandlerDescription = true;
        }
        break;
        
      case "OVERLAY_COMMENT_HANDLER_END":
        if (!bInsideGeomDescription)
        {
          displayInfo.add(line);
          bInsideOverlayCommentHandlerDescription = false;
        }
        break;
        
      case "COLOR":
      case "TRANSPARENCY":
      case "DISPLAY_OVERLAY_NAME":
      case "DISPLAY_OVERLAY_COMMENTS":
        if (!bInsideGeomDescription)
          displayInfo.add(line);
        break;
        
      case "GEOMDESCRIPTION":
        specificFieldsInfo.add(line);
        bInsideGeomDescription = true;
        break;
        
      case "GEOMDESCRIPTION_END":
        specificFieldsInfo.add(line);
        bInsideGeomDescription = false;
        break;
        
      default:
        if (bInsideOverlayCommentHandlerDescription)
          displayInfo.add(line);
        else
          specificFieldsInfo.add(line);
      }  
    }
  }
  
  /**
   * Applies the display fields found in the given description lines.
   * 
   * @param lines
   */
  private final void instantiateDisplayInfoWithThisDescription(List<String> lines)
  {
    // Collects the overlay handler block and applies color, transparency and overlay flags as it
    // reads them.
    String overlayCommentHandlerDescription = "";
    List<String> geomDescription = new ArrayList<String>();
    boolean bInsideOverlayCommentHandlerDescription = false;
    boolean bInsideGeomDescription = false;
    
    for (String line : lines)
    {
      String[] tmpSplit = line.split("::");
      // Unlike dispatchInfo, the tag is not trimmed here, so only lines that start exactly with
      // the tag match.
      String tag = tmpSplit[0];
      String dataStr = "";
      if(tmpSplit.length==2)
        dataStr = tmpSplit[1];
      switch (tag)
      {
      case "OVERLAY_COMMENT_HANDLER": 
        if (!bInsideGeomDescription)
          bInsideOverlayCommentHandlerDescription = true;
        break;
        
      case "OVERLAY_COMMENT_HANDLER_END":
        if (!bInsideGeomDescription)
          bInsideOverlayCommentHandlerDescription = false;
        break;
        
      case "COLOR":
        // The COLOR value is 'R G B' separated by single spaces. ' 255 128 0' gives an opaque
        // override, and a following TRANSPARENCY line then sets its alpha.
        String[] strSplit = dataStr.trim().split(" ");
        int r = Integer.parseInt(strSplit[0].trim());
        int g = Integer.parseInt(strSplit[1].trim());
        int b = Integer.parseInt(strSplit[2].trim());
        
        m_overrideColor = new Color(r, g, b);
        break;
        
      case "TRANSPARENCY":
        // setTransparency also bumps the shape version; no event is fired.
        setTransparency(Float.parseFloat(dataStr.trim()), false);
        break;
        
      case "DISPLAY_OVERLAY_NAME":
        if ( Integer.parseInt( dataStr.trim() ) == 1 )
          setDisplayOverlayName(true,false, false);
        else
          setDisplayOverlayName(false,false, false);
        break;
       
      case "DISPLAY_OVERLAY_COMMENTS":
        if ( Integer.parseInt( dataStr.trim() ) == 1 )
          setDisplayOverlayComments(true,false, false);
        else
          setDisplayOverlayComments(false,false, false);
        break;

      case "GEOMDESCRIPTION":
        bInsideGeomDescription = true;
        break;
        
      case "GEOMDESCRIPTION_END":
        bInsideGeomDescription = false;
        break;
        
      default:
        // Each line of the overlay block is appended with a leading newline.
        if (bInsideOverlayCommentHandlerDescription)
          overlayCommentHandlerDescription += "\n" + line;
        else if(bInsideGeomDescription)
          geomDescription.add(line);
      }
      
    }
    
    // The handler is rebuilt from the collected block; with no block the item ends up with no
    // handler.
    instantiateOverlayCommentHandlerWithThisDescription(
      overlayCommentHandlerDescription
    );
  }
  
  
  /**
   * Provides specific instantiation.
   * 
   * @param geomDescription
   * @param csProjet
   */
  public abstract void instantiateInnerFieldsWithThisDescription(
    List<String> geomDescription,
    RvSiteStructure csProjet
  );

  /* ***********************************************************************************************
   ********************* *
   * EXPORT CSV (exportAsCSV, getHeaderCSV) * *
   *********************************************************************************************** */


  /**
   * Writes the CSV row of this item, unless the header is empty.
   */
  public void exportAsCSV(
    BufferedWriter writerCSV,
    Map<IProperty,String> vHeader
  )
    throws IOException
  {
    // The header map is only checked for emptiness; exportToLineCSV builds the row on its own.
    if (RvUtil.isNullOrEmpty(vHeader))
      return;
    // The row text is written as returned, so any line ending comes from exportToLineCSV.
    String sRow = exportToLineCSV();
    writerCSV.write(sRow);
  }

  public boolean canExportAsTXT()
  {
    return false;
  }

  /**
   * Export face in TXT format. Default method provided.
   * 
   * @param writerTXT
   * @throws IOException
   */
  public void exportItemTXT(BufferedWriter writerTXT)
    throws IOException
  {
    // TXT record: a '#' path line, a NOTES line when comments exist, then the custom properties.
    exportHeaderTXT(writerTXT);
    exportBodyTXT(writerTXT);
    exportFooterTXT(writerTXT);
  }

  public void exportHeaderTXT(BufferedWriter writerTXT)
    throws IOException
  {
    writerTXT.write(
      "#" + getPath(true) + "\n"
    );
  }

  public void exportBodyTXT(BufferedWriter writerTXT)
    throws IOException
  {
    // Newlines in comments become spaces so the notes stay on one line.
    String sNotes = comments().replace("\n", " ");
    if (!sNotes.isEmpty())
      writerTXT.write("$NOTES=" + sNotes + "\n");
  }

  public void exportFooterTXT(BufferedWriter writerTXT)
    throws IOException
  {
    // Each custom property is written as '$', its key, the key separator and its value (NULL when
    // missing); an extra delimiter closes the item.
    List<RvCustomProperty> vPropsCustom = RvCustomProperty.getList();
    for (RvCustomProperty prop : vPropsCustom)
    {
      String sKey = prop.getKey();
      Object value = prop.getValue(this);
      // Affiche NULL si la valeur de la propriété est nulle
      String sValue = (value == null) ? "NULL" : value.toString();
      writerTXT.write(
        "$"  +  sKey
        + RvConfiguration.KEY_EQUALS
        + sValue
        + RvConfiguration.DELIM_LINE
      );
    }
    writerTXT.write(RvConfiguration.DELIM_LINE);
  }

  public boolean canExportAsCirce()
  {
    return false;
  }

  /**
   * Export face in CIRCE format. Default method provided.
   * 
   * @param writerCirce
   * @throws IOException
   */
  public void exportItemCirce(BufferedWriter writerCirce)
    throws IOException
  {
    exportHeaderTXT(writerCirce);
    exportBodyCirce(writerCirce);
    exportFooterTXT(writerCirce);
  }

  protected void exportBodyCirce(BufferedWriter writerCirce)
    throws IOException
  {
    // Nothing to do here
  }

  /* ************************************************************************************** */
  /* ***************************** getHeadersCSV/FIELD_NAMES ******************************* */
  /* ************************************************************************************** */

  /**
   * Implémente la méthode de IRvFilterable : FIELD_NAMES suivis des propriétés personnalisées.
   */
  @Override
  public Map<IProperty,String> getHeadersCSV()
  {
    // Copies the static names so that appending custom properties leaves FIELD_NAMES unchanged.
    Map<IProperty,String> vValues = new LinkedHashMap<>(RvDEItem.FIELD_NAMES);
    return getCustomHeadersCSV(vValues);
  }

  /**
   * Ajoute les headers des propriétés personnalisées
   * 
   * @param vValues
   * @return
   */
  protected Map<IProperty,String> getCustomHeadersCSV(Map<IProperty,String> vValues)
  {
    List<RvCustomProperty> vPropsCustom = RvCustomProperty.getList();
    for (RvCustomProperty prop : vPropsCustom)
      vValues.put(prop, prop.getNameScriptable());
    return vValues;
  }
  
  /**
   * Adds all attributes to the map string
   * 
   * @param mValues
   */
  private void addAttributesToMapString(Map<IProperty,String> mValues)
  {
    // Custom property values as text, with NULL for missing values.
    List<RvCustomProperty> vPropsCustom = RvCustomProperty.getList();
    for (RvCustomProperty prop : vPropsCustom)
    {
      Object value = prop.getValue(this);
      mValues.put(prop, (value == null) ? "NULL" : value.toString());
    }
  }
  
  /**
   * Uses getCenter() method. Si le calcul du center est impossible, rien n'est ajouté.
   * 
   * @param vValues
   */
  protected void addCenterToLineCSV(Map<IProperty,String> vValues)
  {
    // Nothing is added without a center; otherwise the point is converted from data to native
    // coordinates.
    Points.Point3f pMotor = getCenter();
    if (pMotor == null)
      return;

    // Conversion données -> natif
    Points.Point3d pt = getRelatedProject().getCopyDataToNatif(pMotor, true);
    
    RvUtilFormat.addStringMapExport(ItemProperty.CENTER_X, pt.xd(), vValues);
    RvUtilFormat.addStringMapExport(ItemProperty.CENTER_Y, pt.yd(), vValues);
    RvUtilFormat.addStringMapExport(ItemProperty.CENTER_Z, pt.zd(), vValues);
  }

  /**
   * Ajoute la valeur de la propriété à la ligne CSV.
   * 
   * @param prop
   * @param vValues
   */
  protected void addPropertyToLineCSV(
    IProperty prop,
    Map<IProperty,String> vValues
  )
  {
    RvUtilFormat.addStringMapExport(prop, getValue(prop), vValues);
  }

  /* ************************************************************************************** */
  /* ****************************** getValuesAsMapStrings ******************************** */
  /* ************************************************************************************** */

  /**
   * Values of the item as strings: name, station, group path, transformation matrix, comment, hyperlink, color
   * and custom properties.
   */
  @Override
  public Map<IProperty,String> getValuesAsMapStrings()
  {
    // Values in header order: name, station, group path, origin and axes, rotation, then comment,
    // hyperlink, color and custom properties.
    Map<IProperty,String> mFields = 
    getValuesAsMapStrings(
      RvDEBase.BaseProperty.NAME,
      ItemProperty.NAME_STATION, ItemProperty.GROUP_PATH
    );
    getMapStringMatrix( this, mFields );
    insertValuesAsMapStrings(
      mFields, 
      RvDEBase.BaseProperty.COMMENT, RvDEElement.ElementProperty.HYPERLINK, RvDEElement.ElementProperty.COLOR
    );
    addAttributesToMapString( mFields );
    return mFields;
  }
  
  private static void getMapStringMatrix( RvDEItem item, Map<IProperty,String> mFields )
  {
    // Expresses the item matrix in the currently selected coordinate system: common-to-active ×
    // data-to-common × item matrix, converted to real units, or identity when the conversion
    // returns null.
    IRvCoordinateSystem csDest = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();

    RvProject projItem = item.getRelatedProject();

    Matrices.Mat4d matDataToCommon = (projItem != null) ? projItem.getMatDataToCommon(false) : null;

    Matrices.Mat4d mtxCommonToInnerCS = (csDest != null) ? csDest.getCommonToInner() : null;

    Matrices.Mat4d mtxInnerToActiveCS =
      RvMatrixTransformation.prod(
        mtxCommonToInnerCS,
        matDataToCommon,
        item.getTransformationMatrix()
      );

    // Conversion de la matrice moteur en matrice réelle
    Matrices.Mat4d mtx = RvTransformations.motorInOutToRealInOut(mtxInnerToActiveCS);
    if ( mtx == null )
      mtx = RvMatrixTransformation.getIdentity4d();

    // The translation column is the origin (the CENTER_X/Y/Z columns of the headers), then the
    // three rotation columns.
    RvUtilFormat.addStringMapExport(ItemProperty.CENTER_X, mtx.m03, mFields);
    RvUtilFormat.addStringMapExport(ItemProperty.CENTER_Y, mtx.m13, mFields);
    RvUtilFormat.addStringMapExport(ItemProperty.CENTER_Z, mtx.m23, mFields);
    RvUtilFormat.addStringMapExport(ItemProperty.MATRIX00, mtx.m00, mFields);
    RvUtilFormat.addStringMapExport(ItemProperty.MATRIX10, mtx.m10, mFields);
    RvUtilFormat.addStringMapExport(ItemProperty.MATRIX20, mtx.m20, mFields);
    RvUtilFormat.addStringMapExport(ItemProperty.MATRIX01, mtx.m01, mFields);
    RvUtilFormat.addStringMapExport(ItemProperty.MATRIX11, mtx.m11, mFields);
    RvUtilFormat.addStringMapExport(ItemProperty.MATRIX21, mtx.m21, mFields);
    RvUtilFormat.addStringMapExport(ItemProperty.MATRIX02, mtx.m02, mFields);
    RvUtilFormat.addStringMapExport(ItemProperty.MATRIX12, mtx.m12, mFields);
    RvUtilFormat.addStringMapExport(ItemProperty.MATRIX22, mtx.m22, mFields);
    RvUtilFormat.addStringMapExport(
      ItemProperty.ROTATION,
      RvTransformations.getRotationAsString(
        new Matrices.Mat4f(mtx), false
      ),
      mFields
    );

  }
  
  public RvTranslation[] getExportFileHeaderTXT()
  {
    return new RvTranslation[] {};
  }

  /* **********************************************************************************************
   ************************* *
   * OVERLAYS * *
   ********************************************************************************************* */

  public void drawOverlay( RvCanvas3D canvas, Graphics2D draw )
  {
    // Pivots are drawn first when the global switch is on, then the comments.
    if ( RvDEItem.displayPivots )
      drawPivotsOverlay( canvas, draw );
    drawBaseOverlay( canvas, draw );
  }
  
  /**
   * Draws the pivots of the item when it is selected and valid.
   * 
   * @param canvas
   * @param draw
   */
  public void drawPivotsOverlay( RvCanvas3D canvas, Graphics2D draw )
  {
    // Nothing is drawn when the item has no pivots.
    if ( !hasPivots() || nbPivots() == 0 )
      return;
    
    Color colUserDefined = Color.DARK_GRAY;
    Color colLocked = Color.YELLOW;
    
    RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
    
    Points.Point3d Pcommun = null;
    Points.Point3f PinDataSys = null;
    
    IRvProject myProject = getRelatedProject();

    // Pivots are drawn only for a selected, valid item and not while the mouse is dragged. Each
    // pivot is taken from inner to data to common coordinates and drawn as a circle, 12 pixels
    // when selected and 6 otherwise, filled dark gray for user-defined pivots and yellow for the
    // others.
    if ( isSelected() && isValid() )
    {
      Color poigneeFillColor = colLocked;
      Color poigneeContourColor = Color.WHITE;
      
      // no pivot drawing while the mouse is dragged
      if( !editContextManager.mouseIsDragged  )
      {
        Matrices.Mat4f matInnerToData = getTransformationMatrixByRef();
        PinDataSys = new Points.Point3f();
        for (int pivotInd = 0; pivotInd < nbPivots(); pivotInd++)
        {
          RvPivot pivot = getPivot(pivotInd);
          PinDataSys.set(pivot.getPosition());
          if ( matInnerToData != null )
            matInnerToData.transform(PinDataSys);

          Pcommun = IRvProject.data2Common(PinDataSys, myProject);
          boolean bIsSelected = selectedPivotIndex() == pivotInd;
            poigneeFillColor = ( pivot.getType() == RvPivot.TypePivot.USER_DEFINED ) 
            ? colUserDefined : colLocked;
          Composite fillComposite
            = bIsSelected ? RvDisplay3DManager.fillCompositeSelected : RvDisplay3DManager.fillComposite;
          int size = bIsSelected ? 12 : 6;
          RvUtilJava2D.drawCircleVertex( 
            Pcommun, 
            size, 
            canvas, 
            draw,
            poigneeContourColor, poigneeFillColor, true, true, fillComposite
          );
        }
      }
    }
  }
  
  /**
   * Draws the overlay comments of the item.
   * 
   * @param canvas
   * @param draw
   */
  public void drawBaseOverlay( RvCanvas3D canvas, Graphics2D draw )
  {
    if ( overlayCommentHandler() != null )
      overlayCommentHandler().drawOverlay( canvas, draw );
  }
  
  @Override
  public boolean selectOverlay( int pixelPosX, int pixelPosY, RvCanvas3D canvas )
  {
    // Overlay selection and vertex queries go to the comment handler; without one nothing is
    // selected, there are no overlay vertices and the selected index is -1.
    return ( overlayCommentHandler() != null ) 
      ? overlayCommentHandler().selectOverlay( pixelPosX, pixelPosY, canvas ) : false;
  }
  
  @Override
  public int nbVerticesOverlay()
  {
    return (overlayCommentHandler() != null) ? overlayCommentHandler().nbVerticesOverlay() : 0;
  }
  
  @Override
  public Points.Point2i vertexOverlay( int i, RvCanvas3D canvas )
  {
    return (overlayCommentHandler() != null) ? overlayCommentHandler().vertexOverlay( i, canvas ) : null;
  }

  @Override
  public void setSelectedVertexOverlayIndex_DUM(int i, Canvas3D canvas )
  {
    // Indices from 1000 up are pivots (index minus 1000), lower ones belong to the comment
    // handler; 1002 selects pivot 2.
    if ( i >= PIVOT_START_INDEX )
    {
      setSelectedPivotIndex( i - PIVOT_START_INDEX, true );
    }
    else if (overlayCommentHandler() != null)
    {
      overlayCommentHandler().setSelectedVertexOverlayIndex_DUM(i, canvas);
    }
  }
  
  @Override
  public int selectedVertexOverlayIndex( Canvas3D canvas )
  {
    return ( overlayCommentHandler() != null ) 
      ? overlayCommentHandler().selectedVertexOverlayIndex( canvas ) : -1;
  }
  
  /**
   * Nb points 3D exportable et utilisé pour l'étagère. Contrairement à nbPointsHR, les points
   * renvoyés ici doivent être exportable.
   * 
   * @return
   */
  public abstract int nbPoints3DHR();

  /**
   * Nb points 3D exportable et utilisé pour l'étagère. Contrairement à nbTrianglesHR, les triangles
   * renvoyés ici doivent être exportable.
   * 
   * @return
   */
  public abstract int nbTriangles3DHR();

  /**
   * Nb points 3D réellement utiilisés dans la shape
   * 
   * @return
   */
  public abstract int nbPoints3DInShape();

  /**
   * Nb triangles 3D réellement utilisés dans la shape
   * 
   * @return
   */
  public abstract int nbTriangles3DInShape();
  
  /**
   * Synchronizes the parameters with the application state; does nothing by default.
   */
  public void synchronizeParametersWithAppState( boolean bUpdateAppearance )
  {
    
  }
  
  // -----------------------------------------------------------------------------------------------------
  // ** Picking methods **
  // -----------------------------------------------------------------------------------------------------

  /**
   * Returns the closest segment index of one of its vertices (curves & polylines).
   * 
   * @param mouseX
   * @param mouseY
   * @param localRefToVW
   * @param canvas 
   * @return
   */
  protected int getClosestSegmentIndexOnScreen(
    int mouseX,
    int mouseY,
    Transform3D localRefToVW,
    RvCanvas3D canvas
  )
  {
    // Projects each pair of consecutive vertices to the screen and returns the index of the first
    // vertex of the segment nearest the mouse; -1 with fewer than two vertices.
    double distMin = Double.POSITIVE_INFINITY, dist;
    int indMin = -1;
    Points.Point3f P1, P2;
    Points.Point3d P1_VW, P2_VW;
    Points.Point2d P1ProjImagePlate, P2ProjImagePlate;
    
    for (int i = 0; i < nbVertices() - 1; i++)
    {
      P1 = getCopyVertex(i, false);
      P1_VW = new Points.Point3d(P1.x, P1.y, P1.z);

      localRefToVW.transform(P1_VW);

      P1ProjImagePlate = canvas.get3DTo2DPoint(P1_VW);

      P2 = getCopyVertex(i + 1, false);
      P2_VW = new Points.Point3d(P2.x, P2.y, P2.z);

      localRefToVW.transform(P2_VW);

      P2ProjImagePlate = canvas.get3DTo2DPoint(P2_VW);
      
      dist =
        RvAlgoSegment.distanceAuSegment(
          mouseX,
          mouseY,
          P1ProjImagePlate,
          P2ProjImagePlate
        );
      if (dist < distMin)
      {
        distMin = dist;
        indMin = i;
      }
    }
    return indMin;
  }
  
  /**
   * Returns the projected position index of an added point in the current evaluation.
   * 
   * @param pointCoordsVW
   * @param localRefToVW
   * @param canvas
   * @return
   */
  public int getClosestNextPointIndexOnScreen(
    Points.Point3d pointCoordsVW,
    Transform3D localRefToVW,
    RvCanvas3D canvas
  )
  {
    // Insertion index for a new point. No segment gives nbVertices()-1. For the last segment, the
    // point's side of it chooses between nbVertices() and nbVertices()-1. Otherwise the point goes
    // right after the nearest segment's first vertex, so with 5 vertices and nearest segment 1 it
    // goes at index 2.
    Points.Point2d pointProjImagePlate = canvas.get3DTo2DPoint(pointCoordsVW);
    
    int closestSegmentInd
    = getClosestSegmentIndexOnScreen(
      (int) pointProjImagePlate.x,
      (int) pointProjImagePlate.y,
      localRefToVW,
      canvas
    );
    
    int index = -1;
    
    if (closestSegmentInd == -1) // evaluation ouverte
    {
      index = nbVertices() - 1;
    }
    else if (closestSegmentInd == nbVertices() - 2) // tracé de la dernière arête
                                                   // d'une surface d'évaluation ouverte / dernière
                                                   // arête d'une courbe d'évaluation fermée
    {
      Points.Point3f P1 = getCopyVertex(closestSegmentInd, false);
      Points.Point3f P2 = getCopyVertex(closestSegmentInd + 1, false);

      int posInfo = RvAlgoSegment.positionParRapportAuSegment(pointCoordsVW, P1, P2);
      if (posInfo == 1)
        index = nbVertices();
      else
        index = nbVertices() - 1;
    }
    else // dernière arête d'une surface d'évaluation
        // fermée
    {
      index = closestSegmentInd + 1;
    }
    
    return index;
  }

  
  // -----------------------------------------------------------------------------------------------------
  // ** Selection methods **
  // -----------------------------------------------------------------------------------------------------

  
  /**
   * Method for Surface Item picking
   */
  @Override
  public int getHoveredFaceIndex(
    int mouseX,
    int mouseY,
    RvCanvas3D canvas,
    Points.Point3d eye,
    double distanceThresholdPix
  )
  {
    // Items have no hoverable faces, edges or vertices by default; subclasses override these three
    // methods.
    return -1;
  }
  
  /**
   * Method for Curve/Polyline Item picking
   */
  @Override
  public int getHoveredEdgeIndex(
    int mouseX,
    int mouseY,
    RvCanvas3D canvas,
    Points.Point3d eye,
    double distanceThresholdPix
  )
  {
    return -1;
  }
  
  /**
   * Point Item picking
   * 
   * @return
   */
  @Override
  public int getHoveredVertexIndex(
    int mouseX,
    int mouseY,
    RvCanvas3D canvas,
    Points.Point3d eye,
    double distanceThresholdPix
  )
  {
    return -1;
  }
  
  @Override
  public int getHoveredOverlayVertexIndex(
    int mouseX,
    int mouseY,
    RvPov pov,
    RvCanvas3D canvas,
    Points.Point3d eye,
    Vectors.Vector3d direction,
    double distanceThresholdPix
  )
  {
    // Comment-handler overlay vertices are tested first; pivots are tested only if none is hovered
    // and are returned offset by 1000.
    int hoveredInd = -1;
    if (m_commentHandler != null)
    {
      hoveredInd = m_commentHandler.getHoveredOverlayVertexIndex(
        mouseX,
        mouseY,
        pov,
        canvas,
        eye,
        direction,
        distanceThresholdPix
      );
    }
    if (hoveredInd != -1)
      return hoveredInd;

    hoveredInd = getHoveredOverlayPivotIndex(
      mouseX,
      mouseY,
      canvas,
      distanceThresholdPix
    );
    if (hoveredInd != -1) // we add 1000 to differentiate indices of handler and pivots
      return PIVOT_START_INDEX + hoveredInd;

    return -1;
  }

    /**
     * Returns the pivot nearest the mouse on screen, or -1. Each pivot goes from inner to data to
     * common coordinates before the hover test.
     */
    private int getHoveredOverlayPivotIndex(int mouse_x, int mouse_y, RvCanvas3D canvas, double pickingThresholdPix) {

        if (!hasPivots())
            return -1;

        Points.Point2i Ppix = new Points.Point2i(mouse_x, mouse_y);

        double dmin2pix = Double.POSITIVE_INFINITY;
        int imin = -1;

        // will be identity if no transform matrix
        final Matrices.Mat4f matInnerToData = getTransformationMatrixByRef();
        Points.Point3f PinDataSys = new Points.Point3f();
        Points.Point3d PinCommonSys = new Points.Point3d();

        for (int i = 0; i < nbPivots(); i++) {
            final RvPivot pivot = getPivot(i);
            PinDataSys.set(pivot.getPosition());
            if (matInnerToData != null) {
                matInnerToData.transform(PinDataSys);
            }
            PinCommonSys = IRvProject.data2Common(PinDataSys, getRelatedProject());
            double d2pix = RvCanvas3DHelper.pointIsHovered(Ppix.x, Ppix.y, PinCommonSys, canvas, pickingThresholdPix);
            if (d2pix < dmin2pix) {
                dmin2pix = d2pix;
                imin = i;
            }
        }

        // The helper's result is compared with the squared threshold, so it is a squared pixel
        // distance; a threshold of 5 accepts values below 25.
        if (((imin == -1) || (dmin2pix >= pickingThresholdPix * pickingThresholdPix))) {
            return -1;
        }

        return imin;
    }

    // get the index of the vertex of the item, closest to the mouse cursor on the screen
    // if multiple vertices are on the line of sight, an arbitrary one is returned (not always the frontest one)
    public int getClosestVertexIndexOnScreen(int mouseX, int mouseY, RvCanvas3D canvas) {

        // An exception on one vertex is logged and that vertex skipped; ties keep the first index
        // found.
        double distMin = Double.POSITIVE_INFINITY;
        int indMin = -1;
        for (int i = 0; i < nbVertices(); i++) {
            try {
                Points.Point3f vertex = getCopyVertex(i, false);
                if (vertex != null) {
                    double dist = getPixelDistance(vertex.x, vertex.y, vertex.z, mouseX, mouseY, canvas);
                    if (dist < distMin) {
                        distMin = dist;
                        indMin = i;
                    }
                }
            } catch (Exception ex) {
                Rvlog.logger.error(ex.getMessage());
            }
        }
        return indMin;
    }

    /**
     * Euclidean pixel distance; a projection at (103,104) and the mouse at (100,100) give 5.
     */
    public double getPixelDistance(double xInDataSyst, double yInDataSyst, double zInDataSyst, int mouseX, int mouseY, RvCanvas3D canvas) {
        Points.Point2d vertexProjImagePlate = canvas.getImagePlateCoordinates(xInDataSyst, yInDataSyst, zInDataSyst, getRelatedProject());
        return Math.sqrt((vertexProjImagePlate.x - mouseX) * (vertexProjImagePlate.x - mouseX) + (vertexProjImagePlate.y - mouseY) * (vertexProjImagePlate.y - mouseY));
    }

    /**
     * Status from metadata and the stored locators: FAILED gives ASSIGNED_UNKNOWN and CUSTOM gives
     * ASSIGNED_CUSTOM (both ignoring case); no stored locators gives ASSIGNED_NONE; both entries
     * missing gives ASSIGNED_UNKNOWN; otherwise ASSIGNED_AUTO.
     */
    public String getBestVisibleLocatorStatus() {

        String calculationStatus = this.getStringMetadata("BEST VISIBLE LOCATOR STATUS");

        // Test 1. if last algo failed, return ASSIGNED_UNKNOWN
        if ("FAILED".toLowerCase().equalsIgnoreCase(calculationStatus)) {
            return "ASSIGNED_UNKNOWN";
        }

        // Test 2. if custom assignation, return custom 
        if ("CUSTOM".toLowerCase().equalsIgnoreCase(calculationStatus)) {
            return "ASSIGNED_CUSTOM";
        }

        // Test 3. if no stored bvl, return ASSIGNED_NONE
        RvLocator[] locators = getStoredBestVisibleLocators();
        if (locators == null) {
            return "ASSIGNED_NONE";
        }

        // Test 4. if missing bvl, return ASSIGNED_UNKNOWN
        if (locators[0] == null && locators[1] == null) {
            return "ASSIGNED_UNKNOWN";
        }

        // else
        return "ASSIGNED_AUTO";
    }

    /**
     * In LOCAL and LOCAL_AND_3D modes the best locator is the source locator, looked up by name;
     * other modes use the parent's computation.
     */
    @Override
    public RvLocator getBestVisibleLocator(boolean bCalculateIfMissing, boolean bCalculateLegacy, boolean bFireEvent) {
        if ((showMode() == RvAppState.ItemShowMode.LOCAL) || (showMode() == RvAppState.ItemShowMode.LOCAL_AND_3D)) {
            RvSiteStructure siteStructure = (getRelatedProject() != null) ? getRelatedProject().getSiteStructure() : null;
            if (siteStructure == null) {
                return null;
            } else {
                return siteStructure.getLocator(m_srcLocatorName);
            }
        } else {
            return super.getBestVisibleLocator(bCalculateIfMissing, bCalculateLegacy, bFireEvent);
        }
    }

    @Override
    public void locateOnKeyPlan() {
        // in local mode the source locator is kept
        if (showMode() == RvAppState.ItemShowMode.LOCAL) {
            return;
        }
        // otherwise calculate best locator on plan
        super.locateOnKeyPlan();
    }

    public boolean magnetizePickedPoint(RvPickingManager pickedPointMgr) {
        // default is no magnetization
        return false;
    }

    /**
     * Final creation step: the shape is marked obsolete, the inner fields are computed and the
     * creation flag is set.
     */
    public void doneCreating_DUM() {
        makeShapeObsolete();
        calculateInnerFields();
        setFullyCreated(true);
    }

    /**
     * Links the item to the model octree nodes covering it, unless it has no project, is marked
     * unreferenced, has group id 0 or there is no group structure.
     */
    public void updateModelOctreeLink() {
        final IRvProject relatedProject = getRelatedProject();
        if (relatedProject == null) {
            return;
        }
        if (isUnreferencedInModelOctree()) {
            return;
        }
        if (m_itemGroupId == 0) {
            return;
        }
        final RvGroupStructure relatedGroupStructure = relatedProject.getGroupStructure();
        if (relatedGroupStructure == null) {
            return;
        }
        updateModelOctreeLink(relatedGroupStructure.getModel3DOctree());
    }

    /**
     * Removes the item from the nodes it no longer falls in, stores the new set and adds itself to
     * every node in it, including nodes kept from before. Nothing changes when the octree is null
     * or the influence box is invalid.
     */
    public void updateModelOctreeLink(RvModel3DOctree modelOctree) {
        if (modelOctree == null) {
            return;
        }
        if (!RvBoundingBox.isValid(getBoundingInfluence())) {
            return;
        }
        Set<RvOctreeNode> octreeNodes = modelOctree.getNodes(this, true, true);
        if (!RvUtil.isNullOrEmpty(m_octreeNodes)) {
            for (RvOctreeNode node : m_octreeNodes) {
                boolean bOldNodeHasJustChanged = (octreeNodes == null || !octreeNodes.contains(node));
                if (bOldNodeHasJustChanged) {
                    node.removeModel(this);
                }
            }
        }

        // Replaced even by a null or empty result, in which case the item is linked to no node.
        m_octreeNodes = octreeNodes;

        if (!RvUtil.isNullOrEmpty(m_octreeNodes)) {
            for (RvOctreeNode node : m_octreeNodes) {
                node.addModel(this);
            }
        }
    }

    public boolean deportDescriptionInAttachedFile() {
        return deportDescriptionInAttachedFile;
    }

    public void setDeportDescriptionInAttachedFile_DUM(boolean val) {
        deportDescriptionInAttachedFile = val;
    }

    public void setTransientBufferStartIndex(long ind) {
        m_transiantBufferStartIndex = ind;
    }

    public long getTransientBufferStartIndex() {
        return m_transiantBufferStartIndex;
    }

    public void setTransientBufferSpecificStartIndex(long ind) {
        m_transiantBufferSpecificStartIndex = ind;
    }

    public long getTransientBufferSpecificStartIndex() {
        return m_transiantBufferSpecificStartIndex;
    }

    public void setTransientBufferEndIndex(long ind) {
        m_transiantBufferEndIndex = ind;
    }

    public long getTransientBufferEndIndex() {
        return m_transiantBufferEndIndex;
    }

    /**
     * Transient data belongs to the cached group, so this is null while the group has not been
     * resolved.
     */
    public RvTransientData getRelatedTransientData() {
        return (m_itemGroup == null) ? null : m_itemGroup.relatedTransientData();
    }

    public byte[] getTransiantBuffer() {
        if (m_itemGroup == null) {
            return null;
        }
        if (m_itemGroup.relatedTransientData() == null) {
            return null;
        }
        return m_itemGroup.relatedTransientData().buffer;
    }

    private Path getTransiantPath() {
        if (m_itemGroup == null) {
            return null;
        }
        if (m_itemGroup.relatedTransientData() == null) {
            return null;
        }
        return m_itemGroup.relatedTransientData().getPathFull();
    }

    /**
     * Texture root: the transient data folder for transient items, the item's id folder when the
     * description is stored apart, otherwise none.
     */
    private Path getTextureRootPath() {
        if (RvDE.isTransient(this)) {
            return getTransiantPath();
        }
        if (getRelatedProject() == null) {
            Rvlog.logger.debug("Item " + getName() + " is attached to no project (not allowed)");
            return null;
        }

        if (deportDescriptionInAttachedFile) {
            return Paths.get(getRelatedProject().getDEDirectory(), String.valueOf(id()));
        }
        return null;
    }

    // By default center is built as the translation part of the transformation matrix
    @Override
    @NotNull
    public Points.Point3f getCenter() {
        return new Points.Point3f(m_transformationMatrix.m03, m_transformationMatrix.m13, m_transformationMatrix.m23);
    }

    // return real coordinates (site dependent)
    public Tuple3 getCenterRealActive() {
        final Tuple3 center = this.getCenter();
        final Tuple3 realCenter = this.getCoordinateReal(center, true);
        return realCenter.toPoint3d();
    }

    // convert a point with Data coordinates into real coordinates
    // special case of transformed DE objects
    @Nullable
    protected Tuple3 getCoordinateReal(@NotNull Tuple3 ptDataMotor, boolean bActiveOut) {

        // The active mode converts through the current selection coordinate system; otherwise it
        // is a plain motor-to-real conversion.
        if (bActiveOut) {
            IRvCoordinateSystem csActive = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();
            return getRelatedProject().getDataToDestReal(ptDataMotor.xd(), ptDataMotor.yd(), ptDataMotor.zd(), csActive);
        } else {
            return RvTransformations.motorToReal(ptDataMotor.toPoint3d());
        }
    }

    public Vectors.Vector3d getEulerAngles() {
        return RvMatrixTransformation.getRollPitchYaw(m_transformationMatrix);
    }

    // compute coordinates in inner local coordinates
    public void fromDataToInner(Points.Point3f result) {
        if (m_calculatedTransformationMatrixInverse == null) {
            return;
        }
        m_calculatedTransformationMatrixInverse.transform(result);
    }

    public void fromInnerToData(Points.Point3f result) {
        if (getTransformationMatrixByRef() == null) {
            return;
        }
        getTransformationMatrixByRef().transform(result);
    }

    // Data (local) to World transform
    @Override
    public Matrices.Mat4f getTransformationMatrixByRef() {
        return m_transformationMatrix;
    }

    // World to Data (local) transform
    @Override
    public Matrices.Mat4f getTransformationMatrixInverseByRef() {
        return m_calculatedTransformationMatrixInverse;
    }

    // set translation component in Data (local) coordinates
    @Override
    public boolean setCenter_raw(float x, float y, float z, boolean bInformWorld) {
        // Only the translation changes and the inverse is recomputed; scale and bounding boxes are
        // left as they were.
        RvMatrixTransformation.setTranslation(m_transformationMatrix, x, y, z);
        calcInverse();
        return true;
    }

    // Calculate the inverse matrix of the Data (local) to World transform
    private void calcInverse() {
        // Copies the matrix and inverts the copy in place.
        m_calculatedTransformationMatrixInverse.set(m_transformationMatrix);
        try {
            m_calculatedTransformationMatrixInverse.invert();
        } catch (SingularMatrixException ex) {
            // When inversion fails, restoreRotation is applied to the item's own matrix and the
            // inverse is computed again, so a failed inversion changes the item's transform.
            Rvlog.logger.error("Singular matrix inversion! Resetting to identity rotation.");
            RvMatrixTransformation.restoreRotation(m_transformationMatrix);
            m_calculatedTransformationMatrixInverse.set(m_transformationMatrix);
            m_calculatedTransformationMatrixInverse.invert();
        }
    }

    // set the transformation matrix / use copy by default
    // send a null object to reset to identity
    @Override
    public void setTransformationMatrix_DUM(Matrices.Mat4f mtx) {

        // Null installs a new identity instance; otherwise the values are copied into the existing
        // matrix, so the caller keeps ownership of its own object.
        if (mtx == null) {
            m_transformationMatrix = RvMatrixTransformation.createIdentityMatrix_4f();
        } else {
            getTransformationMatrixByRef().set(mtx);
        }

        // The scale is read back from the matrix each time; a uniform scale of 2 gives 2.
        m_transformationScale = getTransformationMatrixByRef().getScale();

        // calculate inverse in both normal and scaled case
        calcInverse();
    }

    /**
     * Applies mtx on the left (new = mtx × current), so it acts in the data system after the
     * item's own transform, then recomputes the inner fields.
     */
    public void addTransform_DUM(Matrices.Mat4d mtx) {
        if (mtx == null) {
            return;
        }

        Matrices.Mat4d matrixToApply = new Matrices.Mat4d(mtx);
        matrixToApply.mul(getTransformMatrix_4d());
        setTransformationMatrix_DUM(matrixToApply);

        // update inner data after the transform
        calculateInnerFields();
    }

    // for pivot manipulation
    @Override
    public Matrices.Mat4f getDefaultPivot(Points.Point3d relativePivot) {
        // A pivot frame at the bounding box center plus the offset, without rotation; null without
        // a valid box.
        Matrices.Mat4f pivot = RvMatrixTransformation.getIdentity4f();
        RvBoundingBox bb = getBoundingBox();
        if (bb == null || !bb.isValid()) {
            return null;
        }
        Points.Point3d center = bb.center();
        pivot.m03 = (float) (center.x + relativePivot.x);
        pivot.m13 = (float) (center.y + relativePivot.y);
        pivot.m23 = (float) (center.z + relativePivot.z);
        return pivot;
    }

    /**
     * The matrix change itself is done by applyTransformForAnimation_DUM; this method adds the
     * shape version bump and, when asked, the event. Heavy operations also clear pending structure
     * modifications and manipulators and update the date without an event.
     */
    @Override
    public Matrices.Mat4f applyTransform(Matrices.Mat4d mtx, Object referenceProperties, boolean isRelativeTransform, boolean isInnerSystem, boolean bFireEvent, boolean bLightOperation) {

        RvConfigurationManager myReference = (RvConfigurationManager) referenceProperties;

        Matrices.Mat4f newLocalToWorldMtx = applyTransformForAnimation_DUM(mtx, myReference, isRelativeTransform, isInnerSystem);

        makeShapeObsolete();

        if (!bFireEvent) {
            return newLocalToWorldMtx;
        }

        fireEvent(RvDEItemEvent.Type.MATRIX_MODIFIED, bLightOperation);
        // state modifications are skipped for light operations
        if (!bLightOperation) {
            // Reached only with events on and a heavy operation.
            RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
            RvConfigurationManager structureModificationManager = (editContextManager != null) ? editContextManager.getStructureModificationManager() : null;
            if (structureModificationManager != null) {
                structureModificationManager.removeAllConfigurationItems();
            }
            RvManipulatorManager.getInstance().clear();
            setDateModified(new Date(), false);
        }

        return newLocalToWorldMtx;
    }

    /**
     * Default mesh request, with every option off.
     */
    public RvPrimIndexedMesh getMesh() {
        return getMesh(false, false, 0, 0, 0, false, false);
    }

    public abstract RvPrimIndexedMesh getMesh(boolean bCalculate, boolean bLight, double chordError, int tesselationlevel,
            double scale, boolean bResultInOuterSystem, boolean bForceRealCoord);

    public abstract boolean canProvideMesh();

    public double overridePickingOffsetThreshold(double defaultVal) {
        return defaultVal;
    }

    public boolean allowCommentHandlerTargetModify() {
        return m_statusFlag.allowCommentHandlerTargetModify();
    }

    // To be overriden
    public boolean alwaysOverlayDrawComments() {
        return m_statusFlag.alwaysOverlayDrawComments();
    }

    public boolean alwaysOverlayDrawName() {
        return m_statusFlag.alwaysOverlayDrawName();
    }

    @Override
    public boolean setCommentOverlayShown(boolean bShow, boolean bInformWorld) {
        return setDisplayOverlayComments(bShow, bInformWorld, bInformWorld);
    }

    @Override
    public boolean isCommentOverlayShown() {
        return m_statusFlag.isCommentOverlayShown();
    }

    @Override
    public void setNameOverlayShown(boolean bShow, boolean bInformWorld) {
        setDisplayOverlayName(bShow, bInformWorld, bInformWorld);
    }

    @Override
    public boolean isNameOverlayShown() {
        return m_statusFlag.isNameOverlayShown();
    }

    public boolean allowsEditingInTopView() {
        return m_statusFlag.allowsEditingInTopView();
    }

    public boolean allowsEditingInPovView() {
        return m_statusFlag.allowsEditingInPovView();
    }

    public boolean allowsEditingIn3DView() {
        return m_statusFlag.allowsEditingIn3DView();
    }

    /**
     * Requires modify permission. In LOCAL modes the locator must be the source locator.
     * Unconstrained geometry is then always editable; constrained geometry needs an app state and
     * is editable in the 3D reference (no locator), with a calibrated locator, or at the source
     * locator.
     */
    @Override
    public boolean itemCanBeEdited(RvLocator locator) {

        // 2 is the modification operation
        if (!allowsOperation((byte) 2)) {
            return false;
        }
        

        // take the editable and hovered locator into account
        switch (showMode()) {
            case LOCAL:
                if (locator == null) {
                    return false;
                }
                if (m_srcLocatorName == null || !m_srcLocatorName.equals(locator.name())) {
                    return false;
                }
                break;
            case LOCAL_AND_3D:
                if (locator == null) {
                    return false;
                }
                if (m_srcLocatorName == null || !m_srcLocatorName.equals(locator.name())) {
                    return false;
                }
                break;
        }
        
        if (!isGeometryConstrained()) {
            return true;
        }

        if (appState() == null) {
            return false;
        }
        if (locator == null) { // reference3D view is always the reference
            return true;
        }

        // only objects attached to a calibrated locator can be edited in plan view
        if (locator.isCalibrated()) {
            return true;
        }

        // objects attached to their source locator can also be edited in plan view
        if (locator.name().equals(m_srcLocatorName)) {
            return true;
        }
        return false;

    }

    /**
     * Items in an assembly are editable only when the assembly is their own group, holding just
     * this one item and no child groups.
     */
    @Override
    public boolean itemCanBeEdited() {

        // 2 is the modification operation
        if (!allowsOperation((byte) 2)) {
            return false;
        }
        if (isOrBelongsToAssembly()) {
            // m_itemGroup is read directly, so this case depends on the group having been cached.
            if (m_itemGroup != null && getAssemblyRoot() == m_itemGroup && !m_itemGroup.hasChildren() && m_itemGroup.nbRelatedItems() == 1) {
                // 1 single object, asembly is its identification group
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }

    }
    

    /**
     * Also requires the edit right for the given view type; a null view type adds no check.
     */
    @Override
    public boolean allowsEditingInFrameType(RvAppState.FrameType frameType) {

        if (!itemCanBeEdited()) {
            return false;
        }

        if (frameType == null) {
            return true;
        }

        switch (frameType) {
            case TOP_VIEW:
                return this.allowsEditingInTopView();
            case POV:
                return this.allowsEditingInPovView();
            case VIEW3D:
                return this.allowsEditingIn3DView();
            default:
                return false;
        }
    }

    public boolean isGeometryConstrained() {
        return m_statusFlag.isGeometryConstrained();
    }

    @Override
    public boolean isPointLike() {
        return m_statusFlag.isPointLike();
    }

    public boolean isHovered() {
        return RvSelectionManager.isElementHovered(this);
    }

    // test if an element belongs to an assembly which is hovered
    public boolean isHoveredOrBelongsToHoveredAssembly() {
        // Hovered directly, or through its assembly root being the hovered assembly.
        if (isHovered()) {
            return true;
        }

        RvSelectionManager selectionManager = RvSelectionManager.getCurrent();
        if (selectionManager == null) {
            return false;
        }
        RvDEItemGroup hoveredAssembly = selectionManager.getMyHoveredAssembly();

        if (hoveredAssembly == null) {
            return false;
        }

        if (getAssemblyRoot() == hoveredAssembly) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isSelected() {
        return RvSelectionManager.isElementSelected(this);
    }

    // test if an element belongs to an assembly which is selected
    public boolean isSelectedOrBelongsToSelectedAssembly() {
        // Selected directly, or through its assembly root being among the selected assemblies.
        if (isSelected()) {
            return true;
        }

        RvSelectionManager selectionManager = RvSelectionManager.getCurrent();
        if (selectionManager == null) {
            return false;
        }
        Set<RvDEItemGroup> selectedAssemblies = selectionManager.getMySelectedAssemblies();

        if (RvUtil.isNullOrEmpty(selectedAssemblies)) {
            return false;
        }

        return selectedAssemblies.contains(getAssemblyRoot());
    }

    public boolean allowsCommentsEditing() {
        return m_statusFlag.allowsCommentsEditing();
    }

    public boolean isDrawnByDefault() {
        return m_statusFlag.isDrawnByDefault();
    }

    @Override
    public boolean isDrawnOnTopView() {
        return m_statusFlag.isDrawnOnTopView();
    }

    @Override
    public boolean isDrawnOnPovView() {
        return m_statusFlag.isDrawnOnPovView();
    }

    @Override
    public boolean isDrawnOn3DView() {
        return m_statusFlag.isDrawnOn3DView();
    }

    /**
     * Shown when the view's flag is on, or while the item is still being created.
     */
    public boolean isShown(RvPanel panel) {
        if (isInnerFieldSetAsDrawnInPanel(panel))
        {
            return true;
        }

        if (!isFullyCreated()) {
            return true; // rubber mode
        }

        return false;
    }

    public boolean isInnerFieldSetAsDrawnInPanel(RvPanel panel) {
        if (panel == null) {
            return false;
        }

        switch (panel.frameType()) {
            case TOP_VIEW:
                return this.isDrawnOnTopView();
            case POV:
                return this.isDrawnOnPovView();
            case VIEW3D:
                return this.isDrawnOn3DView();
        }
        return false;
    }

    @Override
    public void setDrawnAll(boolean val, boolean bFireEvent) {
        setDrawnOnPovView(val, bFireEvent);
        setDrawnOn3DView(val, bFireEvent);
        setDrawnOnTopView(val, bFireEvent);
    }

    public boolean isPickingContributor() {
        return m_statusFlag.isPickingContributor();
    }

    public boolean isUnreferencedInModelOctree() {
        boolean bRes = false;
        try {
            bRes = m_statusFlag.isUnreferencedInModelOctree();
        } catch (Exception ex) {
            Rvlog.logger.error("error in isUnreferencedInModelOctree");
            Rvlog.logger.error(Rvlog.toString(ex));
        }
        return m_statusFlag.isUnreferencedInModelOctree();
    }

	/**
	 * Turning the comments on creates a handler if needed; turning them off keeps the handler.
	 * Always returns true.
	 */
	public boolean setDisplayOverlayComments(boolean val, boolean bRecalculateShape, boolean bFireEvent) {
		m_statusFlag.setDisplayOverlayComments(val);
		if (isCommentOverlayShown() && m_commentHandler == null) {
			m_commentHandler = new RvOverlayCommentHandler(this);
		}
		if (bRecalculateShape)
			fireEvent(Type.RECALCULATE_OVERLAY_SHAPE, false);
		if (bFireEvent)
			fireEvent(Type.DISPLAY_OVERLAY_COMMENTS_MODIFIED, false);
		return true;
	}

	/**
	 * Turning the name overlay on creates a handler if needed.
	 */
	public void setDisplayOverlayName(boolean val, boolean bRecalculateShape, boolean bFireEvent) {
		m_statusFlag.setDisplayOverlayName(val);

		if (isNameOverlayShown() && m_commentHandler == null) {
			m_commentHandler = new RvOverlayCommentHandler(this);
		}

		if (bRecalculateShape)
			fireEvent(Type.RECALCULATE_OVERLAY_SHAPE, false);
		if (bFireEvent)
			fireEvent(Type.DISPLAY_OVERLAY_NAME_MODIFIED, false);
	}

	public void setGeometryConstrained(boolean val) {
		m_statusFlag.setGeometryConstrained(val);
	}

	protected void setPointLike(boolean val) {
		m_statusFlag.setPointLike(val);
	}

	public void setAllowsCommentsEditing(boolean val) {
		m_statusFlag.setAllowsCommentsEditing(val);
	}

	public void setAllowsCommentHandlerTargetModify(boolean val) {
		m_statusFlag.setAllowsCommentHandlerTargetModify(val);
	}

	public void setAlwaysOverlayDrawComments(boolean val) {
		m_statusFlag.setAlwaysOverlayDrawComments(val);
	}

	public void setAlwaysOverlayDrawName(boolean val) {
		m_statusFlag.setAlwaysOverlayDrawName(val);
	}

	public void setAllowsEditingInTopView(boolean val) {
		m_statusFlag.setAllowsEditingInTopView(val);
	}

	public void setAllowsEditingInPovView(boolean val) {
		m_statusFlag.setAllowsEditingInPovView(val);
	}

	public void setAllowsEditingIn3DView(boolean val) {
		m_statusFlag.setAllowsEditingIn3DView(val);
	}

	public void setDrawnByDefault_DUM(boolean val) {
		m_statusFlag.setDrawnByDefault(val);
	}

	/**
	 * These _DUM setters change the flag without events and return false when nothing changed,
	 * which lets the public setters skip their events.
	 */
	public boolean setDrawnOnPovView_DUM(boolean val) {
		if (isDrawnOnPovView() == val) {
			return false;
		}
		m_statusFlag.setDrawnOnPovView(val);

		return true;
	}

	@Override
	public void setDrawnOnPovView(boolean val, boolean bFireEvent) {
		if (setDrawnOnPovView_DUM(val) == false)
			return;

		if (bFireEvent)
			fireEvent(Type.DRAWN_ON_POV_MODIFIED, false);
	}

	/**
	 * Variants taking a configuration manager read the booleans VALUE and FIRE EVENT.
	 */
	public void setDrawnOnPOV(RvConfigurationManager mgr) {
		boolean val = (Boolean)mgr.getConfigurationItem("VALUE");
		boolean bFireEvent = (Boolean)mgr.getConfigurationItem("FIRE EVENT");
		setDrawnOnPovView(val, bFireEvent);
	}

	public void setUnreferencedInModelOctree_DUM() {
		m_statusFlag.setUnreferencedInModelOctree(true);
	}

	public void setReferencedInModelOctree_DUM() {
		m_statusFlag.setUnreferencedInModelOctree(false);
	}

	public void setPickable_DUM(boolean val) {
		m_statusFlag.setPickable(val);
	}

	@Override
	public void setDrawnOnTopView(boolean val, boolean bFireEvent) {
		if (setDrawnOnTopView_DUM(val) == false)
			return;

		if (bFireEvent)
			fireEvent(Type.DRAWN_ON_TOP_VIEW_MODIFIED, false);
	}

	public boolean setDrawnOnTopView_DUM(boolean val) {
		if (isDrawnOnTopView() == val) {
			return false;
		}
		m_statusFlag.setDrawnOnTopView(val);
		return true;
	}

	public void setDrawnOnTopView(RvConfigurationManager mgr) {
		boolean val = (Boolean)mgr.getConfigurationItem("VALUE");
		boolean bFireEvent = (Boolean)mgr.getConfigurationItem("FIRE EVENT");
		setDrawnOnTopView(val, bFireEvent);
	}

	public boolean setDrawnOn3DView_DUM(boolean val) {
		if (isDrawnOn3DView() == val) {
			return false;
		}
		m_statusFlag.setDrawnOn3DView(val);
		return true;
	}

	public boolean setMouseReact_DUM(boolean val) {
        if (isMouseReact() == val) {
            return false;
        }
        
        m_statusFlag.setMouseReact(val);
        return true;
    }

	public boolean isMouseReact() {
        return m_statusFlag.isMouseReact();
    }
	
	public boolean setDisplayTransp_DUM(boolean val) {
        if (isDisplayTransp() == val) {
            return false;
        }
        
        m_statusFlag.setDisplayTransp(val);
        return true;
	}
	
	public boolean isDisplayTransp() {
        return m_statusFlag.isDisplayTransp();
    }

	/**
	 * Showing or hiding in 3D also asks the app state for a 3D view update, but only when events
	 * are fired.
	 */
	@Override
	public void setDrawnOn3DView(boolean val, boolean bFireEvent) {
		if (setDrawnOn3DView_DUM(val) == false)
			return;
		if (!bFireEvent) {
			return;
		}

		fireEvent(Type.DRAWN_ON_3D_MODIFIED, false);
		
		RvAppState appState = appState();
		if (appState != null) {
			appState.performAfterAction(OperationType.UPDATE_3DVIEW, null);
		}
	}

	public void setDrawnOn3DView(RvConfigurationManager mgr) {
		boolean val = (Boolean)mgr.getConfigurationItem("VALUE");
		boolean bFireEvent = (Boolean)mgr.getConfigurationItem("FIRE EVENT");
		setDrawnOn3DView(val, bFireEvent);
	}

	/**
	 * Unlike the view setters, this fires its event even when the value does not change.
	 */
	public void setPickingContributor(boolean val, boolean bFireEvent) {
		m_statusFlag.setPickingContributor(val);

		if (bFireEvent)
			fireEvent(Type.PICKING_CONTRIBUTOR_MODIFIED, false);
	}

	/**
	 * Items marked with group id -1 ignore selection callbacks.
	 */
	public void onSelected() {
		if (m_itemGroupId == -1L) {
			return;
		}

		resumeGhostMode();
	}

	/**
	 * Unselecting clears the selected vertex, without an event, and the selected elements.
	 */
	public void onUnselected() {
		if (m_itemGroupId == -1L) {
			return;
		}
		setSelectedVertexIndex(-1, false);
		m_selectedElements.reset();

		resumeGhostMode();
	}

	/**
	 * Moves the item to another group: removes it from the previous group, adds it to the new one,
	 * marks the shape obsolete and recalculates the DE fields. With events on, both groups are
	 * marked for share update and ITEM_GROUP_MODIFIED carries the previous id. Setting the same id
	 * does nothing.
	 */
	public void setItemGroupId_insideCurrentProject(long id, boolean bFireEvent) {
		long previousItemGroupId = m_itemGroupId;
		if (id == previousItemGroupId)
			return;

		m_itemGroupId = id;
		m_isDirty_itemGroup = true;

		RvDE thisDE = m_project != null ? m_project.getDE() : null;
		RvGroupStructure groupStructure = (m_project != null) ? (m_project.getGroupStructure()) : (null);
		RvDEItemGroup previousAttachmentGroup = (groupStructure != null) ? (groupStructure
				.getItemGroupById(previousItemGroupId)) : (null);
		if (previousAttachmentGroup != null) {

			// The old group's date changes only if the item was actually in it.
			if (previousAttachmentGroup.removeItem_DUM(this)) {
				previousAttachmentGroup.setDateModified(new Date(), bFireEvent);
			}
		}

		RvDEItemGroup newAttachmentGroup = (groupStructure != null) ? (groupStructure
				.getItemGroupById(m_itemGroupId)) : (null);
		m_itemGroup = newAttachmentGroup;
		m_isDirty_itemGroup = false;

		if (newAttachmentGroup != null) {
			newAttachmentGroup.addItem_DUM(this);
			makeShapeObsolete();
		}

		// DE-wide fields are recalculated whether or not either group was found.
		if (thisDE != null) {
			thisDE.recalculateInnerFields();
		}

		if (bFireEvent) {
			RvAppState appState = appState();
			if (appState != null) {
				if (previousAttachmentGroup != null) {
					appState.setShareStatus(previousAttachmentGroup, "NEEDUPDATE");
				}
				if (newAttachmentGroup != null) {
					appState.setShareStatus(newAttachmentGroup, "NEEDUPDATE");
				}
			}

			fireEvent(Type.ITEM_GROUP_MODIFIED, false, previousItemGroupId);
		}
	}




	/**
	 * A structure change marks the cached group's bounding box and share state dirty before the
	 * parent handles it.
	 */
	@Override
    public void acknowledgeStructureModificationDone() {
        if (m_itemGroup != null) {
            m_itemGroup.setDirtyBoundingBox(true, false);
            m_itemGroup.setDirtyShare();
        }
        
        super.acknowledgeStructureModificationDone();
    }
	
	

	/**
	 * Writes the class id, a flag (2 if constructible, otherwise 1) and the inner length in 32-bit
	 * words, then the inner data. A mismatch between the promised and the written byte count is
	 * only logged; a length of 10 should produce 40 bytes.
	 */
	public int serializeToOCL(ByteBuffer buff) {
		int lenInner32 = getSizeInnerOCL();

		int iFlag = canConstruct() ? 2 : 1;
		
		buff.putInt(classId()).putInt(iFlag).putInt(lenInner32);
		int posStart = buff.position();

		serializeInnerOCL(buff);

		if (buff.position() - posStart != lenInner32 * Float.BYTES) {
			Rvlog.logger.error("serializeToOCL inner byte length mismatch " + (buff.position() - posStart) + ", "
					+ (lenInner32 * Float.BYTES));
		}

		return lenInner32;
	}

	/**
	 * Builds three matrices for an inner system centered on the box center: the shift to that
	 * center, the item matrix with the shift undone (local to world), and its inverse. A box
	 * center of (1,2,3) gives a shift of (-1,-2,-3).
	 */
	protected static Mat4f[] calculateItemInnerSystemToWorldMatrices(Mat4f standardTransformationMatrix,
			RvBoundingBox innerBB) {
		if (RvBoundingBox.isValid(innerBB) == false)
			return null;
	
		Point3d objectLocalCenter = innerBB.center();
	
		Mat4f centricAdaptor = new Mat4f();
			centricAdaptor.setIdentity();
			centricAdaptor.m03 = -(float)objectLocalCenter.x;
			centricAdaptor.m13 = -(float)objectLocalCenter.y;
			centricAdaptor.m23 = -(float)objectLocalCenter.z;
	
		Mat4f centricAdaptorInvert = new Mat4f(centricAdaptor);
			centricAdaptorInvert.invert();
	
		Mat4f localToWorldTransformationMatrix = new Mat4f(standardTransformationMatrix);
			localToWorldTransformationMatrix.mul(centricAdaptorInvert);
	
		Mat4f calculatedLocalToWorldTransformationMatrixInverse = new Mat4f(localToWorldTransformationMatrix);
			calculatedLocalToWorldTransformationMatrixInverse.invert();
	
		Mat4f[] resultMatrices = {centricAdaptor,localToWorldTransformationMatrix, calculatedLocalToWorldTransformationMatrixInverse};
	
		return resultMatrices;
	}

	@Override
	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure(boolean bCalculateSize) {
		RvTreeTableUserObjectStructure subTree = new RvTreeTableUserObjectStructure();
		RvTreeTableUserObject obj = new RvTreeTableUserObject(this);
		subTree.setMe(obj);
		if (bCalculateSize)
			subTree.calculateSize();
		return subTree;
	}

	/**
	 * Moving needs the move permission and no assembly.
	 */
	@Override
	public boolean allowsMove() {
		if (allowsOperation((byte) 1) == false)
			return false;
		boolean belongsToAnAssembly = (getAssemblyRoot() != null);
		if (belongsToAnAssembly)
			return false;
		return true;
	}


	/**
	 * Identity is the intrinsic instance id together with the same project; the persistent m_id
	 * plays no part.
	 */
	@Override
	public boolean equals(Object other) {
		if (other instanceof RvDEItem == false)
			return false;
		RvDEItem otherItem = (RvDEItem)other;

		if (otherItem.m_intrinsicId != m_intrinsicId
				|| Objects.equals(otherItem.getRelatedProject(), getRelatedProject()) == false) {
			return false;
		}

		return true;
	}

	@Override
	public final int hashCode() {
		return Objects.hash(super.hashCode(), m_intrinsicId, getRelatedProject());
	}

	/**
	 * Writes the translation directly without recomputing the inverse, unlike setCenter_raw.
	 */
	protected void setTranslation_DUM(double x, double y, double z) {
		m_transformationMatrix.m03 = (float)x;
		m_transformationMatrix.m13 = (float)y;
		m_transformationMatrix.m23 = (float)z;
	}

	protected void setRotation_DUM(Matd rot) {
		m_transformationMatrix.setRotation(rot);
		calcInverse();
	}

	/**
	 * Keeps only the 3x3 rotation-scale part of the 4x4 matrix.
	 */
	protected void setRotation_DUM(Mat4d rot) {
		Matd rot3 = new Matd();
		rot.getRotationScale(rot3);
		setRotation_DUM(rot3);
	}

	public boolean introduceToDE(RvDEItemGroup grpDest, String siteStructureNodePath) {
		return introduceToDE(grpDest, siteStructureNodePath, true, true, true, true);
	}

	/**
	 * Finishes creation, stamps the creation and modification dates and the creator, sets the view
	 * flags without events, hands the item to the DE under the group's node and, if asked, fires
	 * ITEM_ADDED and reports CREATE_ITEM to the app state. False only for a null group.
	 */
	public boolean introduceToDE(@NotNull RvDEItemGroup grpDest, String siteStructureNodePath, boolean bDraw3D,
			boolean bDrawPOV, boolean bDrawMap, boolean bInformWorld) {
		if (grpDest == null) {
			Rvlog.logger.error("Cannot add " + this + " item to " + grpDest + " group!");
			return false;
		}

		doneCreating_DUM();

		RvAppState appState = RvAppState.getCurrent();

		setDateCreation(new Date());
		setDateLastModified_DUM(dateCreation());

		if (appState != null) {
			setCreatorName(appState.userName());
		}

		if (siteStructureNodePath != null) {
			setSiteStructureNodePath(siteStructureNodePath, true, false);
		}

		setDrawnOn3DView_DUM(bDraw3D);
		setDrawnOnPovView_DUM(bDrawPOV);
		setDrawnOnTopView_DUM(bDrawMap);

		// The DE registers the item under the destination group's node before any event is sent.
		grpDest.getRelatedDE().processAddItem(this, grpDest.getGroupStructureNode());

		if (bInformWorld) {
			grpDest.getGroupStructureNode().structure()
					.fireEvent(Type.ITEM_ADDED, grpDest.getGroupStructureNode(), false, this);

			if (appState != null) {
				appState.processChangeInApplication(OperationType.CREATE_ITEM, this);
			}
		}

		return true;
	}

	/**
	 * A new point item at this item's center, named with ' Center' appended.
	 */
	public static RvPointItem createPointFromItem(RvDEItem item) {
		RvPointItem itemPoint = new RvPointItem(RvAppState.getCurrent(), item.getRelatedProject());
		itemPoint.name(item.getName() + " Center", false);
		itemPoint.setValue(ItemProperty.CENTER, item.getValue(ItemProperty.CENTER), true);
		return itemPoint;
	}
	
	public RvTranslation getSpecificDeleteMessage(){
		return null;
	}
	

	/**
	 * Quick rejects before ray marching: invalid item, invalid box, a box entirely beyond the
	 * distance limit (center distance minus radius) or a ray that misses the box.
	 */
	@Override
	public IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(Point3d eye, Vector3d dir,
			double distanceMaxThreshold) {
		if (isValid() == false)
			return null;

		RvBoundingBox itemBB = getBoundingBox();
		if (RvBoundingBox.isValid(itemBB) == false)
			return null;

		if (distanceMaxThreshold != Double.POSITIVE_INFINITY
				&& RvUtilGeom.distance(eye, itemBB.center()) - itemBB.getBoundingRadius() > distanceMaxThreshold) {
			return null;
		}

		IRvMutableSpatialIndexingRecord bbRayCastedElem = itemBB.getRayCastedSurfaceElement_raw(eye, dir);
		if (bbRayCastedElem == null) {
			return null;
		}

		return getRayCastedSurfaceElement_raw(eye, dir);
	}

	public IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(Point3d eye, Vector3d dir) {
		return getRayCastedSurfaceElement_raw(this, eye, dir);
	}

	/**
	 * Marches from the eye along dir by the absolute signed distance at each step. It stops on a
	 * hit closer than 0.01, after at most 21 evaluations, or beyond 1000, and returns the hit with
	 * the item color. Distances 2, 0.5 and 0.005 reach the surface on the third step.
	 */
	public static IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(RvDEItem item, Point3d eye,
			Vector3d dir) {
		if (item == null || item.isValid() == false) {
			return null;
		}

		final double minDistanceTolerance = 1e-2;
		final double DIST_MAX = 1e3;
		final int MAX_STEPS = 20;

		Point3d P0 = new Point3d(eye);
		Vector3d u = dir;

		boolean bDone = false;
		double distToOrigin = 0.0, d;
		double closestDistanceReached = Double.POSITIVE_INFINITY;

		Point3d C = P0;
		IRvMutableSpatialIndexingRecord hitPoint = null;
		// Sphere tracing: advance along the ray by the item's unsigned distance until close enough to the surface
		for (int iter = 0; bDone == false; ++iter) {
			d = Math.abs(item.distanceToSigned_raw(C.x, C.y, C.z));
			if (d < closestDistanceReached) {
				closestDistanceReached = d;
			}
			distToOrigin += d;
			// The candidate point moves before the tolerance test, so a hit is reported at the
			// position after the last step.
			C = RvUtilGeom.additionne(P0, u, distToOrigin);

			if (d < minDistanceTolerance) {
				bDone = true;
				IRvMutableSpatialIndexingRecord rec = new IRvMutableSpatialIndexingRecord.Default();
				rec.set((float)C.x, (float)C.y, (float)C.z,
						item.getBasisColor() != null ? item.getBasisColor().getRGB() : 0);

				hitPoint = rec;
			}

			if (iter >= MAX_STEPS) {
				break;
			}

			if (distToOrigin > DIST_MAX) {
				break;
			}
		}

		return hitPoint;
	}

	public Vector3f getMainAxis(boolean bCommon) {
		return null;
	}
	
	/**
	 * Fit results are parsed from a metadata description on each call; null when none is stored.
	 */
	public RvMeanSquareFitParameters getMeanSquareFitParameters() {
		String description = (String)getMetadata("meanSquareFitParameters");
		if (description == null)
			return null;
		return RvAlgoSettings.createMeanSquareFitParameters(description);
	}

	public RvMeanSquareFitParameters computeFitResults(List<RvSpatialIndexingHelper> spatialIndexingHelpers,
			List<RegionContainer> outsideTheseVolumes, boolean bFilteredWithMask, int mask,
			Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes,
			int searchPointsNbAncestorsFromLeaf) {
		return null;
	}

	/**
	 * A mesh copy as a new mesh item, not added to any group; null when the item has no mesh.
	 */
	public RvMeshItem createMeshVersion() {
		RvPrimIndexedMesh mesh = getMesh();
		if (mesh == null)
			return null;
		RvMeshItem meshItem = new RvMeshItem(appState(), getRelatedProject());
		meshItem.compileWithThisPrimitive(mesh, true);
		return meshItem;
	}

	/**
	 * Mouse ray in the item's inner system: the eye is transformed as a point (w = 1) and the
	 * direction as a vector (w = 0) by the inverse matrix.
	 */
	public Pair<Point3d, Vector3d> getEyeDirInInnerSystem(int mouseX, int mouseY, RvCanvas3D canvas ) {
		if (canvas == null) {
			return null;
		}
		Point2d mousePositionPivot = null;
		Point2d mousePosition = new Point2d(mouseX, mouseY);

		RvPickRayParam pickRayParamInDataSys = new RvPickRayParam(canvas, mousePositionPivot, mousePosition,
				getRelatedProject());

		Point3d eyeInDataSystem = pickRayParamInDataSys.eye;
		Vector3d dirInDataSystem = pickRayParamInDataSys.clickedDirection;

		double ex, ey, ez, dx, dy, dz;
		ex = eyeInDataSystem.x;
		ey = eyeInDataSystem.y;
		ez = eyeInDataSystem.z;
		dx = dirInDataSystem.x;
		dy = dirInDataSystem.y;
		dz = dirInDataSystem.z;

		// Uses the cached inverse, which calcInverse keeps in step with the matrix.
		Mat4f mtxInv = getTransformationMatrixInverseByRef();
		double x0 = RvMatrixTransformation.getTransformedX(ex, ey, ez, 1., mtxInv);
		double y0 = RvMatrixTransformation.getTransformedY(ex, ey, ez, 1., mtxInv);
		double z0 = RvMatrixTransformation.getTransformedZ(ex, ey, ez, 1., mtxInv);
		double ux = RvMatrixTransformation.getTransformedX(dx, dy, dz, 0., mtxInv);
		double uy = RvMatrixTransformation.getTransformedY(dx, dy, dz, 0., mtxInv);
		double uz = RvMatrixTransformation.getTransformedZ(dx, dy, dz, 0., mtxInv);

		return new Pair<>(new Point3d(x0, y0, z0), new Vector3d(ux, uy, uz));
	}

	public RvDEItem getInflatedVolume(double inflate) {
		return null;
	}

	public RvDEItem getDeflatedVolume(double deflate) {
		return null;
	}

	/**
	 * Collects campaign points inside and around the item within fThreshold (mode 2), capped at
	 * 10,000,000. Returns null without a main campaign or without an octree-based index.
	 */
	public List<IRvSpatialIndexingRecord> getNeighborsAndContainedPoints(double fThreshold) {
		List<IRvSpatialIndexingRecord> points = new ArrayList<>();
		RvProject project = getRelatedProject();
		RvAcquisitionCampaign mainCampaign = project.getMainAcquisitionCampaign();
		if (mainCampaign == null)
			return null;
		RvSpatialIndexingHelper helper = mainCampaign.spatialIndexingHelper();
		if (!(helper instanceof RvOctreeSpatialIndexingHelper))
			return null;
		RvOctreeSpatialIndexingHelper octreeSpatialIndex = (RvOctreeSpatialIndexingHelper) helper;
		// les points dans le volume et autour (Mode 2)
		octreeSpatialIndex.getSpatialIndexingRecordsWithinDistance(this, fThreshold, points, 2, 10000000, false, 0, null, 0, IRvSpatialIndexingRecord.Coord3D::new, null);
		return points;
	}

	public List<IRvSpatialIndexingRecord> simulateToPointCloud(double voxelSize, double coordPrecision, Random randGen) {
		return null;
	}

	/** Pivot lors des déplacements etc **/
	public enum PivotType {
		CENTER, // Centre de gravité
		BOTTOM, // Bas du discout (pour les VDR)
		TOP, // Haut du discout (pour les VDR)
		HEAD, // Head du segment uq
		QUEUE // Queue du segment uq
	}

	/**
	 * Each property carries its field type, returned by getTypeField.
	 */
	public enum ItemProperty implements IProperty {

		EXPORT(TypeField.BUTTON),
		PIVOTS_DRAWN(TypeField.BOOLEAN),
		ANIMATED(TypeField.BOOLEAN),
		GROUP(TypeField.ENUMERATION),
		CENTER(TypeField.POSITION3),
		CENTER_X(TypeField.LENGTH),
		CENTER_Y(TypeField.LENGTH),
		CENTER_Z(TypeField.LENGTH),
		EULER_ANGLES(TypeField.ANGLE3),
		AXISX(TypeField.DIRECTION3),	
		AXISY(TypeField.DIRECTION3),	
		AXISZ(TypeField.DIRECTION3),
		AXISX_PRECEDENCE(TypeField.ENUMERATION),
		AXISY_PRECEDENCE(TypeField.ENUMERATION),
		AXISZ_PRECEDENCE(TypeField.ENUMERATION),
		QUATERNION(TypeField.QUATERNION),
		ROTATION(TypeField.MATRIX3),
		MATRIX(TypeField.MATRIX4),
		MATRIX00(TypeField.SCALE),	
		MATRIX01(TypeField.SCALE),	
		MATRIX02(TypeField.SCALE),	
		MATRIX03(TypeField.SCALE),
		MATRIX10(TypeField.SCALE),	
		MATRIX11(TypeField.SCALE),	
		MATRIX12(TypeField.SCALE),	
		MATRIX13(TypeField.SCALE),
		MATRIX20(TypeField.SCALE),	
		MATRIX21(TypeField.SCALE),	
		MATRIX22(TypeField.SCALE),	
		MATRIX23(TypeField.SCALE),
		MATRIX30(TypeField.SCALE),	
		MATRIX31(TypeField.SCALE),	
		MATRIX32(TypeField.SCALE),	
		MATRIX33(TypeField.SCALE),
		DEVIATION_UNDER_TOLERANCE(TypeField.PERCENTAGE),
		DEVIATION_DEVIANTS(TypeField.PERCENTAGE),
		DEVIATION_OUTER_LIMIT(TypeField.PERCENTAGE),
		AUTOFIT_RMS(TypeField.LENGTH_SMALL), // dernier autofit
		AUTOFIT_RATIO(TypeField.PERCENTAGE), // dernier autofit
		FIT_NUM_PTS(TypeField.INTEGER), // dernier autofit
		FIT_NUM_PTS_OUT(TypeField.INTEGER), // dernier autofit
		NAME_STATION(TypeField.STRING), 
		GROUP_PATH(TypeField.STRING);
		
		private TypeField m_typeField;

		private ItemProperty(TypeField typeField) {
			m_typeField = typeField;
		}

		@Override
		public TypeField getTypeField() {
			return m_typeField;
		}
	}
	
	// Opérations géométriques (influencées par la transformation)
	public float getInSystem(float fInner, boolean bInLocalSystem) {
		// Lengths scale by the matrix scale outside the local system; 2 with scale 1.5 gives 3.
		return (bInLocalSystem ? fInner : fInner * getTransformationScale());
	}

	public double getInSystem(double dInner, boolean bInLocalSystem) {
		return (bInLocalSystem ? dInner : dInner * getTransformationScale());
	}

	/**
	 * Points are transformed by the full matrix into a new object; the local case returns the
	 * argument itself.
	 */
	public Points.Point3f getInSystem(Points.Point3f pInner, boolean bInLocalSystem) {
		if (bInLocalSystem)
			return pInner;
		else {
			Points.Point3f pOuter = new Points.Point3f(pInner);
			Matrices.Mat4f m = getTransformationMatrixByRef();
			m.transform(pOuter);
			return pOuter;
		}
	}

	/**
	 * Vectors are transformed by the same matrix into a new object; the local case returns the
	 * argument itself.
	 */
	public Vectors.Vector3f getInSystem(Vectors.Vector3f vInner, boolean bInLocalSystem) {
		if (bInLocalSystem)
			return vInner;
		else {
			Vectors.Vector3f vOuter = new Vectors.Vector3f(vInner);
			Matrices.Mat4f m = getTransformationMatrixByRef();
			m.transform(vOuter);
			return vOuter;
		}
	}
	
	// *********************************************
	// Sorties utilisateur
	// *********************************************

	/**
	 * en mode réel (unité du projet)
	 */
	public String printTupleReal(IProperty prop, String sDelim, boolean bShowUnits) {	
		// Converts the property's tuple to real GUI coordinates and prints it with length units.
		Tuple3 pReal = RvTransformations.providerToGUI(prop, (Tuple3) getValue(prop), getRelatedProject(), null);
		return RvUtilFrom.toStringTupleUnits(pReal, Measurable.LENGTH_GENERIC, sDelim, bShowUnits);
	}

	/**
	 * en mode réel (unité du projet)
	 */
	public String printTupleReal(IProperty prop) {
		return printTupleReal(prop, "\t", false);
	}
	
	// *********************************************************
	// Nettoyage complexe 
	// *********************************************************
	
	/**
	 * Libération de la géométrie inutile
	 */
	public void freeUnecessaryGeometry() {
	}

	/**
	 * Libération de champs 
	 */
	public void clearSupportFields() {
	}	
	
	/**
	 * Items are leaves, so adding or removing a child always fails.
	 */
	@Override
	protected boolean addChild(RvDENode rvDENode) {
		// Item n'a pas d'enfants!
		return false;
	}

	@Override
	protected boolean removeChild(RvDENode nodeChild) {
		// Item n'a pas d'enfants!
		return false;
	}

	// *********************************************************
	// Export
	// *********************************************************

	/**
	 * Export des items d'équipement en format pdms
	 * 
	 * @param lines
	 *            ajoute ses lignes à ce conteneur
	 * @param profondeur
	 * @param relativeGp
	 *            élément de base pour export (null: l'item lui-même)
	 * @param mtxDelta
	 *            matrice de recalage
	 * @param levelType
	 * @param exportFullPath
	 * @param bModePDMSRF
	 */
	@Override
	public void exportPDMS(List<String> lines, int profondeur, RvDEElement relativeGp, Matrices.Mat4d mtxDelta, String levelType, boolean exportFullPath, boolean bModePDMSRF) {
		// Lines come from the subclass with a path relative to the given root, the item itself by
		// default.
		if (relativeGp == null) {
			relativeGp = this;
		}
		List<String> linesThisItem = getDescriptionExportPDMS(relativeGp, mtxDelta, levelType, exportFullPath, bModePDMSRF);
		if (!RvUtil.isNullOrEmpty(linesThisItem)) {
			lines.addAll(linesThisItem);
		}
	}

	/**
	 * Export des items d'équipement en format rvm
	 * 
	 * @param lines
	 *            ajoute ses lignes à ce conteneur
	 * @param profondeur
	 * @param relativeGp
	 *            élément de base pour export (null: l'item lui-même)
	 * @param allColors
	 *            couleurs utilisées
	 * @param mtxDelta
	 *            matrice de recalage
	 */
	@Override
	public void exportRVM(List<String> lines, int profondeur, RvDEElement relativeGp, ArrayList<Color> allColors, Matrices.Mat4d mtxDelta) {
		// Wraps the item block in its own CNTB..CNTE with a path relative to the group root, or
		// just the name, and a color index into allColors.
		if (relativeGp == null) {
			relativeGp = this;
		}
		lines.add("CNTB");
		lines.add("\t 1 \t 2");
		RvDEItemGroup group = getGroup();
		Color myColor = getBasisColor();
		RvGroupStructureNode gsnode = (group != null ? group.getGroupStructureNode() : null);
		String rootPath = "";
		if ((relativeGp instanceof RvDEItemGroup) && (gsnode != null)) {
			rootPath = gsnode.pathRelativeTo(((RvDEItemGroup) relativeGp).getGroupStructureNode());
		} else {
			rootPath = name();
		}
		lines.add(RvUtil.withoutAccent("/" + rootPath));
		lines.add("\t 0\t 0\t 0");

		// A color not yet listed is appended and gets the next index; with 3 colors known, a new
		// one gets index 3.
		int colorIndex = allColors.indexOf(myColor);
		if (colorIndex == -1) {
			colorIndex = allColors.size();
			allColors.add(myColor);
		}
		lines.add("\t " + colorIndex);

		List<String> linesThisItem = getDescriptionExportRVM(mtxDelta);
		if (!RvUtil.isNullOrEmpty(linesThisItem)) {
			lines.addAll(linesThisItem);
		}

		lines.add("CNTE");
		lines.add("\t 1\t 2");
	}

	// *******************************************
	// Extrusion depuis nuage de points
	// *******************************************

	/** The action types the manipulators offer for this item in the canvas: those it allows there. */
	public RvEditMode.ActionType[] getAvailableActionTypes(RvCanvas3D canvas) {
		// Keeps, in order, the possible action types that allowsActionType accepts for this
		// canvas.
		return java.util.Arrays.stream(getPossibleActionTypes()).filter(t -> allowsActionType(t, canvas)).toArray(RvEditMode.ActionType[]::new);
	}

	public boolean canBeExtruded() {
		return false;
	}

	public RvDEItem extrude(Object parentComponent) {
		return null;
	}

	/**
	 * méthode à appeler à la fin du setMatrix
	 */
	@Override
	public void finishMatrixModified() {
		// changement de matrice => date de dernière modification
		setDateLastModified_DUM(new Date());
	};

	public void copyTexturesInLocalFolder(Map<Path, Path> pathIndirectionMap, File zipFile, Path exportTmpFolder, Path textureSubFolder) {
	};

	// *************************************************************
	// Paramétrage du picking point / cast ray
	// *************************************************************

	@Override
	public RvPickPointInfo.UserDataType getUserDataType() {
		return RvPickPointInfo.UserDataType.ITEM;
	}

}
