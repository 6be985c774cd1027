package app.deitem;
import algo.segmentation.RvVoxelGrid;

import app.appstate.RvAppState;
import app.de.RvDEBase;
import app.de.RvDEElement;

import decision.IRvFilterable;

import java.awt.Color;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import octree.IRvOctreeComponent;
import octree.RvOctreeNode;
import org.jogamp.java3d.Transform3D;

import properties.IProperty;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;

import util.HyperPath;
import util.RvTranslation;
import util.components.IRvPopupProvider;
import util.components.RvPopupContent;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.gen.RvBoundingBox;
import util.geom.RvMatrixTransformation;
import util.graphics.RvOverlayCommentHandler;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.RvMetadataSet;
import view.pov.IRvMenuProvider;

public abstract class RvDEItem extends RvDEElement implements IRvFilterable, IRvTableDisplayable, IRvMenuProvider, IRvTreeTableComponent, IRvPopupProvider, IRvOctreeComponent {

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

	private static final String additionalInfoSeparator = "__AdditionalInfos__"; //$NON-NLS-1$

	/** 
	 * The following flags indicate which part of the geometry of an item is dirty
	 * and must be recreated.
	 */

	public static boolean displayPivots = true;
	public static final int PIVOT_START_INDEX = 1000;

	/**
	 * The values below are single bits and can be OR-ed together. For example, UPDATE_TRANSFORM |
	 * UPDATE_GEOMETRY is 6, and adding UPDATE_APPEARANCE gives 14.
	 */
	public static final int DO_NOTHING = 0;			// = 000 (default behavior, do not use)
	// --- flags that can be combined via logical operators ---		
	public static final int CREATE_GEOMETRY = 1; 	// = 001
	public static final int UPDATE_TRANSFORM = 2; 	// = 010
	public static final int UPDATE_GEOMETRY = 4; 	// = 100
	public static final int UPDATE_APPEARANCE = 8; 	// = 1000

	/**
	 * This uses its own bit (16), so it combines with the geometry flags without overlapping them.
	 */
	public static final int UPDATE_IN_DATABASE = 16; 	// = 10000

	@NotNull
	private RvElementStatusFlag m_statusFlag = new RvElementStatusFlag();

	/**
	 * This returns the item's own flag object, not a copy, so changes made through it apply to
	 * this item.
	 */
	public RvElementStatusFlag getStatusFlag() {
		return m_statusFlag;
	}

	/**
	 * Don't Use It.
	 * @param statusFlag the new status flag, or null for a fresh default one
	 */
	public void setStatusFlag_DUM(@Nullable RvElementStatusFlag statusFlag) {
		// Null is replaced by a new default flag so that the @NotNull field is never left null.
		if(statusFlag == null){
			m_statusFlag = new RvElementStatusFlag();
		} else { 
			m_statusFlag = statusFlag;
		}
	}

	/**
	 * If an item should not be displayed in 3D when it is too small, set this
	 * variable to 'true'. Otherwise, leave it set to 'false'.
	 */
	public static boolean DEBUG_IGNORE_IN_3D_IF_TOO_SMALL = false;
	public static float DEBUG_IGNORE_IN_3D_IF_TOO_SMALL_SIZE_THRESHOLD = 0.5f; // in meters


	public static float POINT_LIKE_DISTANCE_THRESHOLD = 0.1f; // If item is smaller than this, it is considered point-like
	public static final String behavior_notHoverable = "BEHAVIOR_NOT_HOVERABLE";
	public static final String behavior_HoveredOnly =  "BEHAVIOR_HOVERED_ONLY";
	public static final String behavior_HoveredOnly_config =  "HOVERED_ONLY";
	public static final String behavior_forcedisplay =  "BEHAVIOR_FORCE_DISPLAY_ALL";
	public static final String behavior_forcedisplayPOV =  "BEHAVIOR_FORCE_DISPLAY_POV";
	public static final String behavior_forcedisplayPOV3D =  "BEHAVIOR_FORCE_DISPLAY_POV_3D";
	public static final String behavior_default = "";

	protected long shapeVersionId = 0;
	protected long overlayShapeVersionId = 0;

	/** Use this member to test if the current Java3D geometry instances need to be created or not. */
	protected WeakReference<Object> currentValidGeomInstance = null;
	
	
	/**
	 * For example, an item whose bounding box is 2 m wide gets a manipulator drawn around a 2.2 m
	 * box.
	 */
	public static final float manipulatorSizeRatio = 1.1f; // increases the item's bounding box by 10% to display the rotation manipulator around the item
	public static final double epsilonSizeMeter = 1e-4;

	/**
	 * This is one shared, mutable instance for all items. Changing it in place would change it for
	 * every user of IDENTITY.
	 */
	public static final Transform3D IDENTITY = new Transform3D();
	static {
		IDENTITY.setIdentity();
	}

	/**
	 * These are distinct bits, and the capability byte starts as their OR, 0b111 = 7, so a new
	 * item allows moving, modifying and deleting. Clearing a bit removes one operation only.
	 */
	public static final byte OPERATION_MOVE_ME   = 0b001;
	public static final byte OPERATION_MODIFY_ME = 0b010;
	public static final byte OPERATION_DELETE_ME = 0b100;

	public static final int OBJECT_TYPE_DEFAULT = 0;
	public static final int OBJECT_TYPE_HIDDEN_WHEN_NOT_SELECTED = 1;

	protected boolean m_bIsPickableByJava = false;

	protected RvVoxelGrid m_voxelGrid;
	public static final String defaultAppSurfaceKey = "SURFACE_CULL_BACK";

	protected static float lineRadiusFor3DExport = 0.01f;
	protected static float lineOffsetFor3DExport = 0.0f;
	protected static float pointRadiusFor3DExport = 0.02f;

	private boolean m_bDistanceAutoCheck = false; // If distance computation needs to be updated every frame;

	private boolean m_isDirty_itemGroup		= false;
	private boolean m_bIsFullyCreated		= false; // Whether the item has been fully created
	protected boolean m_bInsertVertexModeIsOn = false;

	protected boolean isGeometryDirty = false; // needed for editing pivots and vertices

	/**
	 * Whether the pivots can be edited is decided per item by isPivotEditable.
	 */
	public static final IProperty.GenericList PIVOTS = new IProperty.GenericList(TypeField.PIVOT, "PIVOTS", RvDEItem::isPivotEditable);

	protected RvBoundingBox m_innerBB = null; // Used for octree

	protected RvBoundingBox m_BB = null; // Used for octree
	@Nullable
	protected Color m_overrideColor = null;
	/* Octree */
	protected Set<RvOctreeNode> m_octreeNodes = null;

	@NotNull
	private RvMetadataSet m_metadataSet = new RvMetadataSet();

	/**
	 * The handler used to display item comments in 3D view.
	 */
	protected RvOverlayCommentHandler m_commentHandler = null;

	/**
	 * The counter starts at -2 and every instance takes incrementAndGet, so the first item created
	 * in this JVM gets -1, the next 0, then 1, and so on. The value is unique per instance for the
	 * process and is separate from the persisted m_id.
	 */
	private static AtomicLong allCreated = new AtomicLong(-2L);
	/**
	 * This is assigned at field initialisation, so every constructor gets it before any
	 * constructor body runs, and it can never be reassigned.
	 */
	private final long m_intrinsicId = allCreated.incrementAndGet();

	private long m_id;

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

	private String m_attachedFileName;
	protected String m_comments = ""; 
	@NotNull
	private HyperPath m_hyperPath = new HyperPath(); 

	private RvAppState.ItemShowMode m_showMode = RvAppState.ItemShowMode.GLOBAL;

	private int m_selectedVertexIndex = -1;
	private int m_selectedPivotIndex = -1;

	/**
	 * The identification number of the 'Item Group' (if any) this item is attached to. Otherwise,
	 * 0 is used instead.
	 */
	private long  m_itemGroupId = 0L; 
	/**
	 * This caches the group identified by m_itemGroupId, where an id of 0 means the item is in no
	 * group.
	 */
	private RvDEItemGroup m_itemGroup = null; // cache reference to itemGroup  

	private RvPopupContent m_popupContentOverride = null; // optional text displayed on popup instead of the default name/status display of the item


	@Deprecated
	protected String m_siteStructureNodePath = ""; 

	// permanent data
	@NotNull
	private Matrices.Mat4f m_transformationMatrix = RvMatrixTransformation.createIdentityMatrix_4f();
	private float m_transformationScale = 1.0f;

	/**
	 * This starts as identity to match the identity transformation matrix and unit scale above, so
	 * a new item's inverse is consistent with its transform.
	 */
	private Matrices.Mat4f m_calculatedTransformationMatrixInverse = RvMatrixTransformation.createIdentityMatrix_4f();

	/**
	 *  the properties/capabilities of the {@link RvDEItem}. Via this capability manager we can (de) activate property of an item.
	 *  For example we can activate/deactivate moving, modifying or deleting the item
	 */
	private byte capabilityManager = OPERATION_DELETE_ME | OPERATION_MOVE_ME | OPERATION_MODIFY_ME;

	public static final String LEADING = "$"; //$NON-NLS-1$

	protected static final Map<IProperty, String> FIELD_NAMES;
	static {
		// A LinkedHashMap keeps insertion order, so the field names come out in the order they are
		// put below.
		FIELD_NAMES = new LinkedHashMap<>();
		// The labels are translated once, when the class is initialised, and stay fixed after
		// that.
		FIELD_NAMES.put(RvDEBase.BaseProperty.NAME, RvTranslation.getString("Items.ttc.Nom")); //$NON-NLS-1$
		FIELD_NAMES.put(ItemProperty.NAME_STATION, RvTranslation.getString("Items.ttc.Station")); //$NON-NLS-1$
		FIELD_NAMES.put(ItemProperty.GROUP_PATH, RvTranslation.getString("Items.ttc.Groupe")); //$NON-NLS-1$
		FIELD_NAMES.put(ItemProperty.CENTER_X, RvTranslation.getString("Items.ttc.OrigineX")); //$NON-NLS-1$
		FIELD_NAMES.put(ItemProperty.CENTER_Y, RvTranslation.getString("Items.ttc.OrigineY")); //$NON-NLS-1$
		FIELD_NAMES.put(ItemProperty.CENTER_Z, RvTranslation.getString("Items.ttc.OrigineZ")); //$NON-NLS-1$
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

	protected boolean deportDescriptionInAttachedFile = false;

	private long m_transiantBufferStartIndex = -1;
	private long m_transiantBufferSpecificStartIndex = -1;
	private long m_transiantBufferEndIndex = -1;

	/**
	 * Returns the voxel grid of this item's mesh for the given voxel size, reusing
	 * the cached grid when its voxel size matches. Returns null if the item has no mesh.
	 */
	public RvVoxelGrid getVoxelGrid(double voxelSize) {
		// The cached grid is reused only when its voxel size is within 1e-06 of the requested one.
		// For example, 0.05 and 0.0500001 share a grid, while 0.05 and 0.051 rebuild it.
		if (m_voxelGrid != null && Math.abs(m_voxelGrid.getVoxelSize() - voxelSize) < 1e-06) {
			return m_voxelGrid;
		}
		// The field is overwritten before the mesh is checked, so any previously cached grid is
		// dropped even when the rebuild ends with no mesh.
		m_voxelGrid = new RvVoxelGrid(120, voxelSize, getRelatedProject());
		RvPrimIndexedMesh meshVersion = getMesh();
		if (meshVersion == null) {
			// This clears the new, empty grid so that a later call with the same size rebuilds
			// instead of returning a grid that holds no mesh.
			m_voxelGrid = null;
			return null;
		}
		m_voxelGrid.addMesh(meshVersion, 0);
		// The mesh has to be added before compile; the grid is cached and returned only after
		// compiling.
		m_voxelGrid.compile();
		return m_voxelGrid;
	}

}
