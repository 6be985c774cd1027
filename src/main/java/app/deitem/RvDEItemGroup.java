/*
 * Models one node of the DE's group tree: a group owns a list of items and a list of child groups,
 * points to its parent, and mirrors a group-structure node through which every change event is
 * fired. Most queries walk the tree recursively (counts, bounding box, display flags, item
 * streams), while two results are cached per group: the bounding box, where null means dirty and
 * invalidation climbs the ancestor chain, and, for assemblies only, a flat item list that
 * hierarchy changes reset to null. Permissions are operation-to-boolean capabilities mirrored into
 * the CAPABILITIES metadata and resolved against ancestors, which also defines the locked state.
 * Sharing status, assembly flags and remarkable lists live in the metadata set. The group can be
 * written to and read from an ASCII tag layout, a binary stream framed by begin/end tags, and
 * database records.
 */
package app.deitem;

import algo.IRvElement4D;

import app.ITreeNode;
import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.de.RvDEElement;
import app.de.RvDENode;
import app.de.RvTransientData;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureEvent;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;

import io.CountingDataInputStream;
import io.RvLoader;
import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;
import io.rv3d.RvLoaderBinaryRV3D;
import io.util.RvUtilFormat;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import object.misc.RvSnapshotItem;
import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvMeshItem;
import object.obj3d.volumes.RvSphereItem;

import org.jogamp.java3d.Canvas3D;

import pov.RvLocator;
import pov.RvPov;

import properties.IProperty;
import properties.IRvPropertyProvider;
import properties.PM_Helper;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;
import rv3D.Reflect;

import settings.RvColorSettings;

import tasks.RvTask;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import ui.edition.RvManipulatorManager;

import util.HyperPath;
import util.RvMetadataDefinitions;
import util.RvMutable;
import util.RvSystemDef;
import util.RvTranslation;
import util.RvUtilFile;
import util.components.RvPopupContent;
import util.components.RvProgressBar;
import util.components.parsing.RuleAction;
import util.components.parsing.RvRuleManager;
import util.components.popup.IRvMenuItem;
import util.config.RvConfiguration;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.gen.RvUtilParsing;
import util.gen.StreamUtil;
import util.gen.VersionNumber;
import util.geom.RvMatrixTransformation;
import util.graphics.RvColorHelper;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.Feature;
import util.orga.RvBaseOBS;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;
import util.orga.RvMetadataSet;
import util.orga.RvMethodHandler;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;

/**
 * A group of items and child groups of the DE.
 */
public class RvDEItemGroup extends RvDEElement implements IRvElement
{
	//------------------------------------------------------------------------------------
	// CONSTANTS
	//------------------------------------------------------------------------------------

	// Publication (sharing) statuses
	public static final String NONE = "";
	/**
	 * setSharedStatus treats this value and NONE as a request to unshare. FILEOK and OK are both
	 * stored as OK, NEEDUPDATE is stored as is, and ERROR or CANCELED are never written to the
	 * metadata. isShared counts only FILEOK, NEEDUPDATE and OK as shared.
	 */
	public static final String REMOVED = "REMOVED";
	public static final String NEEDUPDATE = "NEEDUPDATE";
	public static final String FILEOK = "FILEOK";
	public static final String OK = "OK";
	public static final String OUTPENDING = "OUTPENDING";
	public static final String CANCELED = "CANCELED";
	public static final String ERROR = "ERROR";

	// Strings tags used in the writeASCII method
	public static final String ASCII_TAG_GROUP_BEGIN = "GROUP";
	public static final String ASCII_TAG_GROUP_ID = "ID";
	public static final String ASCII_TAG_GROUP_NAME = "NAME";
	public static final String ASCII_TAG_GROUP_COLOR = "COLOR";
	public static final String ASCII_TAG_GROUP_FATHER_ID = "FATHER ID";
	public static final String ASCII_TAG_GROUP_COMMENTS_BEGIN = "COMMENTS";
	public static final String ASCII_TAG_GROUP_COMMENTS_END = "END COMMENTS";
	public static final String ASCII_TAG_GROUP_HYPERLINK = "HYPERLINK";
	public static final String ASCII_TAG_GROUP_CREATORID = "CREATORID";
	public static final String ASCII_TAG_GROUP_DATE_CREATION = "DATECREATIONTS";
	public static final String ASCII_TAG_GROUP_DATE_LAST_MODIFIED = "DATELASTMODIFIEDTS";
	public static final String ASCII_TAG_GROUP_METADATA_BEGIN = "METADATA";
	public static final String ASCII_TAG_GROUP_METADATA_END = "END METADATA";
	/**
	 * Key of the "items :: n" count line written by writeASCII. readASCII stores the parsed item
	 * descriptions under this same key when it meets BEGIN ITEMS. Because that block follows the
	 * count line, the count string is replaced by the list in the resulting data manager.
	 */
	public static final String ASCII_TAG_GROUP_NB_ITEMS = "items";
	public static final String ASCII_TAG_GROUP_ITEMS_BEGIN = "BEGIN ITEMS";
	public static final String ASCII_TAG_ITEM_BEGIN = "ITEM";
	public static final String ASCII_TAG_ITEM_END = "ITEM END";
	public static final String ASCII_TAG_GROUP_ITEMS_END = "END ITEMS";
	public static final String ASCII_TAG_GROUP_NB_CHILDREN = "children";
	public static final String ASCII_TAG_GROUP_CHILDREN_BEGIN = "BEGIN CHILDREN";
	public static final String ASCII_TAG_GROUP_CHILDREN_END = "END CHILDREN";
	public static final String ASCII_TAG_GROUP_END = "GROUP END";
	/**
	 * writeASCII writes this with its trailing space, but readASCII splits on the trimmed "::".
	 * Spaces around the separator are therefore optional when reading, and getKeyVal trims both
	 * sides.
	 */
	public static final String ASCII_SEPARATOR = ":: ";

	/**
	 * Metadata key for a boolean that indicates whether the group
	 * is considered as an assembly
	 */
	@Deprecated
	private static final String IS_ASSEMBLY = "IS_ASSEMBLY";

	/**
	 * Metadata key for a list (string separated list) that indicates
	 * which assembly's groups will be remarkable
	 * IMPORTANT TODO : We might need to make a diff between what is 
	 * defined during assmbly ("HOW and which it SHOULD BE")
	 * and what it really "IS" after explosion
	 */
	private static final String ASSEMBLY_REMARKABLE_GROUPS = "ASSEMBLY_REMARKABLE_CHILDREN";

	/**
	 * Metadata key for a list (string separated list) that indicates
	 * which assembly's items will be remarkable
	 * IMPORTANT TODO : We might need to make a diff between what is 
	 * defined during assmbly ("HOW and which it SHOULD BE")
	 * and what it really "IS" after explosion
	 */
	private static final String ASSEMBLY_REMARKABLE_ITEMS = "ASSEMBLY_REMARKABLE_ITEMS";

	// Operations used with the capabilities mechanism:
	public final static int OPERATION_MOVE_ME = 1; // where "me" means "this specific group"
	/**
	 * These numbers are the keys of capabilityManager and the numbers inside the CAPABILITIES
	 * metadata string. For example, "2=0" forbids OPERATION_MODIFY_ME. Renumbering them changes
	 * the meaning of capability strings that are already stored.
	 */
	public final static int OPERATION_MODIFY_ME = 2;
	public final static int OPERATION_DELETE_ME = 3;
	public final static int OPERATION_INSERT_CHILD = 4;
	public final static int OPERATION_MODIFY_CHILD = 5;
	public final static int OPERATION_MOVE_CHILD = 6;
	public final static int OPERATION_DELETE_CHILD = 7;
	public final static int OPERATION_INSERT_ITEM = 8;
	public final static int OPERATION_MODIFY_ITEM = 9;
	public final static int OPERATION_MOVE_ITEM = 10;
	public final static int OPERATION_DELETE_ITEM = 11;
	public final static int OPERATION_SHARE_ME = 12;
	public final static int OPERATION_SHARE_CHILD = 13;
	public final static int OPERATION_APPROPRIATE_ME = 14;

	/**
	 * Experimental:
	 *  whether all groups imported from text files should be considered remarkable.
	 */
	public final static boolean ASSUME_ALL_GROUPS_REMARKABLE = false;

	/**
	 * Shared sentinel group built with the no-argument constructor, so it has no app state and
	 * setDirtyShare does nothing on it. It only overrides name() so that it reports "NULL".
	 */
	public final static RvDEItemGroup NULL_GROUP = new RvDEItemGroup()
	{
		@Override public @Reflect String name()
		{
			return "NULL";
		}
	};

	//------------------------------------------------------------------------------------
	// ATTRIBUTES
	//------------------------------------------------------------------------------------

	private Color m_color = RvColorSettings.DEFAULTCOLOR;

	/**
	 * Written by setIdForced_DUM, either from a record or from forceGroupIds_NoEventFired.
	 * writeBinary and toRecord narrow it to int.
	 */
	private long m_id; // unique group identifier
	
	/**
	 * When true, getMyCapability hard-codes false for the move, modify, delete, share and
	 * appropriate operations on this group. isLocked also always reports false for such a group.
	 */
	private boolean m_isDefaultGroup = false;
	
	/**
	 * 0 is not a system group and >0 represents a system group
	 * TODO: make an enum out of it.
	 * */
	private int m_systemGroupId = 0;
	
	/**
	 * Starts as "DEFAULT" in the constructor. setName returns false without firing an event when
	 * the new name equals this one.
	 */
	private String m_name;

	/**
	 * List of child DEItems
	 * */
	@NotNull private final List<RvDEItem> m_items = new CopyOnWriteArrayList<>();

	/**
	 * Cached union of the item and child bounding boxes. Null means dirty: getBoundingBox rebuilds
	 * it lazily, and isDirty and isBoundingBoxDirty both test for null.
	 */
	private RvBoundingBox m_boundingBox;
	
	/**
	 * Flat list of every item in this subtree, built and cached only for assemblies by
	 * addAssemblyToFlatList. addChild, removeChild, setParent_DUM, assemble, disassemble and
	 * removeAllChildren reset it to null so that it is rebuilt on the next traversal.
	 */
	private List<RvDEItem> m_itemsFlatList;

	// Loading
	private RvLoader m_loadProcess = null;
	/**
	 * Last reported load fraction, from 0 to 1. It is written by the loader's progress watcher and
	 * read as a percentage by loadProgress.
	 */
	private float m_loadProgress = 0.0F;

	// 3D High-def
	private int m_itemsNbPoints3DHR = 0;
	/**
	 * Kept in step with m_itemsNbPoints3DHR: addItem_DUM adds and removeItem_DUM subtracts the
	 * item's own count, and removeAllChildren resets both counters when it clears the items. Only
	 * this group's direct items are counted, and descendants are summed on demand by
	 * nbTriangles3DHR.
	 */
	private int m_itemsNbTriangles3DHR = 0;

	/**
	 * List of child groups
	 * */
	@NotNull private final List<RvDEItemGroup> m_children = new ArrayList<>();
	
	/**
	 * Reference on the parent
	 * */
	private RvDEItemGroup m_parent = null;
	
	/**
	 * May be null (the no-argument constructor passes null). In that case setDirtyShare cannot
	 * update the share status and the SHARE property value is null.
	 */
	private final RvAppState m_appState;

	/**
	 * Set through setDateCreation, which is inherited. writeBinary writes 0 when it is null, and
	 * toRecord substitutes the current time.
	 */
	private Date m_dateCreation;
	
	/**
	 * Global capability manager indicating allowed operations for this group
	 * TODO: create a capability manager class?
	 * */
	private RvConfigurationManager capabilityManager = new RvConfigurationManager();

	/**
	 * Only set on the group that owns the transient data. relatedTransientData returns it for this
	 * group and for every descendant whose own field is null.
	 */
	private RvTransientData m_relatedTransiantData = null;

	/**
	 * list of metadata for the group. Used for instance for the "CAPABILITIES" metadata
	 * describing which operations are allowed for this group.
	 * */
	@NotNull private RvMetadataSet m_metadataSet = new RvMetadataSet();
	/**
	 * Written as a plain number by writeASCII, writeBinary and toRecord. getCreatorName returns it
	 * as a string.
	 */
	private int m_creatorId = 0;

	@NotNull private HyperPath m_hyperPath = new HyperPath();

	private String m_comment = "";

	/**
	 * Related node of the group structure
	 */
	private RvGroupStructureNode m_gsNode = null;

	/**
	 * Read through the PROPAGATE property by setColor and setTransparency. It decides whether
	 * those changes fire events and whether they reach the child groups.
	 */
	private boolean m_bPropagate = true;
	
	/**
	 * Set by calculateInnerFields from whether any item in the subtree has an opaque transparency,
	 * and by the TRANPARENCY property.
	 */
	private boolean m_bOpaque = true;

	// Tags of the binary format
	public static final String tagBeginStructure = "BEGIN_STRUCTURE";
	/**
	 * Tags written with writeUTF around each group and item in the binary stream.
	 * readBinaryRecursive treats the structure tags, like any unknown tag, as the end of the
	 * current group.
	 */
	public static final String tagEndStructure = "END_STRUCTURE";
	public static final String tagBeginGroup = "BEGIN_GROUP";
	public static final String tagEndGroup = "END_GROUP";
	public static final String tagBeginItem = "BEGIN_ITEM";
	public static final String tagEndItem = "END_ITEM";

	// ------------------------------------------------------------------------------------
	// LOADING OPERATIONS
	// ------------------------------------------------------------------------------------
	
	@Override
	public boolean isDirty()
	{
		// A group counts as dirty exactly when its bounding box has been invalidated and not yet
		// recomputed.
		return m_boundingBox == null;
	}
	
	public boolean isLoaded()
	{
		// A loader is attached by startLoading and removed by doneLoading, so a non-null loader
		// means loading is still in progress. getBoundingBox relies on this to avoid caching a box
		// built from partial data.
		return m_loadProcess == null;
	}
	
	public void startLoading(RvLoader loader)
	{
		// The watcher lambda forwards every progress report to progress(), which updates the
		// fraction and fires a light GROUP_MODIFIED event so that views can redraw the progress.
		m_loadProcess = loader;
		m_loadProcess.setProgressWatcher((current, total) -> progress(current, total));
	}
	
	private void progress(Long current, Long total)
	{
		// Example: current 30 and total 120 give 0.25, which loadProgress reports as 25.
		m_loadProgress = (float) current / (float) total;

		fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, true);
	}
	
	public void doneLoading()
	{
		// Only this group's loader has its watcher detached. Descendant groups just drop their
		// loader reference, which marks the whole subtree as loaded for isLoaded and
		// getBoundingBox.
		if(m_loadProcess != null)
		{
			m_loadProcess.setProgressWatcher(null);
		}

		m_loadProcess = null;

		forAllChildrenRecursive(group -> group.m_loadProcess = null);
	}
	
	public int loadProgress()
	{
		// The fraction is truncated, not rounded: a fraction of 0.999 gives 99.
		return (int)(m_loadProgress * 100);
	}
	
	public int itemsNbPoints3DHR() { return m_itemsNbPoints3DHR; }
	
	public int itemsNbTriangles3DHR() { return m_itemsNbTriangles3DHR; }
	
	public int nbPoints3DHR()
	{
		// Recursive sum over the subtree. For example, 1000 own points plus two children holding
		// 200 and 300 gives 1500. Each child adds its own descendants in the same way.
		int nbPts = m_itemsNbPoints3DHR;
		
		for(RvDEItemGroup child : m_children)
		{
			nbPts += child.nbPoints3DHR();
		}	
		
		return nbPts;
	}
	
	public int nbTriangles3DHR()
	{
		int nbTri = m_itemsNbTriangles3DHR;
		
		for(RvDEItemGroup child : m_children)
		{
			nbTri += child.nbTriangles3DHR();
		}	
		
		return nbTri;
	}
	
	// ------------------------------------------------------------------------------------
	// GENERAL METHODS
	// ------------------------------------------------------------------------------------

	public synchronized boolean hasChildren() { return !m_children.isEmpty(); }
	
	public synchronized int nbChildren() { return m_children.size(); }
	
	/**
	 * Counts every descendant group, not only direct children, and excludes this group. For a
	 * group with two children, one of which has three children, the result is 5.
	 */
	public synchronized int nbChildrenRecursive()
	{
		RvMutable.Int nbChildrenRecursive = new RvMutable.Int(0);

		forAllChildrenRecursive(group -> nbChildrenRecursive.increment());

		return nbChildrenRecursive.get();
	}

	/**
	 * Goes through forAllItemsRecursive, so for an assembly this also builds the cached flat list
	 * as a side effect.
	 */
	public int nbItemsRecursive()
	{
		RvMutable.Int nbItems = new RvMutable.Int(0);

		forAllItemsRecursive(item -> nbItems.increment());

		return nbItems.get();
	}

	public synchronized RvDEItemGroup getChild(int i)
	{
		// Any index outside 0..size-1, or an empty child list, yields null instead of an
		// exception.
		if(!RvUtil.isNullOrEmpty(m_children) && i >= 0 && i < m_children.size())
		{
			return m_children.get(i);
		}

		return null;
	}
	
	public synchronized boolean hasRelatedItems() { return !m_items.isEmpty(); }
	
	public synchronized int nbRelatedItems() { return m_items.size(); }
	
	/**
	 * Depth-first search that stops at the first group holding at least one item. Groups that only
	 * contain empty sub-groups return false.
	 */
	public synchronized boolean hasItemsRecursive()
	{
		if(!m_items.isEmpty())
		{
			return true;
		}

		for(RvDEItemGroup child : m_children)
		{
			if(child.hasItemsRecursive())
			{
				return true;
			}
		}
	
		return false;
	}
	
	public synchronized RvDEItem getFirstFoundRelatedItem()
	{
		if(!hasRelatedItems())
		{
			return null;
		}
	
		return m_items.get(0);
	}
	
	/**
	 * Pre-order search: this group's first item wins, then each child subtree is searched in child
	 * order. The result is null only when the whole subtree has no item.
	 */
	public synchronized RvDEItem getFirstFoundItemRecursive()
	{
		RvDEItem firstFoundRelatedItem = getFirstFoundRelatedItem();
	
		if(firstFoundRelatedItem != null)
		{
			return firstFoundRelatedItem;
		}
	
		for(RvDEItemGroup child : m_children)
		{
			firstFoundRelatedItem = child.getFirstFoundItemRecursive();
	
			if(firstFoundRelatedItem != null)
			{
				return firstFoundRelatedItem;
			}
		}
	
		return null;
	}
	
	@Override
	public @Reflect String type()
	{
		// The presence of the KEY_ANIMATED_OBJECT metadata is enough, whatever its value. Any
		// other group reports an empty type.
		if(getMetadata("KEY_ANIMATED_OBJECT") != null)
		{
			return "ANIMATED OBJECT";
		}
		
		return "";
	}

	@Override
	public String contextDependentType()
	{
		return "Item Group";
	}
	
	// ------------------------------------------------------------------------------------
	// GROUP COLOR
	// ------------------------------------------------------------------------------------
	
	/**
	 * If this group has the default color, adopts the color shared by all its
	 * child groups and items (if any), and adds this group to changedGroups.
	 */
	public void compileColor( @NotNull List<RvDEItemGroup> changedGroups)
	{
		// Children are compiled first (post-order), so a parent sees colors its children have just
		// adopted. A whole branch of default-colored groups can thus take its items' common color
		// from the bottom up.
		forAllChildren(g -> g.compileColor(changedGroups));

		if(!RvColorSettings.isDefaultColor(m_color))
		{
			return;
		}
		// there is no color,
		// check if there is a common color for all children
		Color[] theColor = new Color[1];
		
		// Colors come from the direct children and from the items' override colors, with nulls
		// dropped. A child or item without a color does not break agreement.
		Stream<Color> colorsOfChildren = m_children.stream ().map (RvDEItemGroup::color).filter(Objects::nonNull);
		Stream<Color> colorsOfItems = m_items.stream().map ((RvDEItem item) ->  item.getOverrideColor()).filter(Objects::nonNull);
		Stream<Color> colorsOfChildrenAndItems = Stream.concat(colorsOfChildren,  colorsOfItems);

		RvMutable.Boolean bSameColor = new RvMutable.Boolean(true);

		// Records the first color and clears bSameColor as soon as a different one appears; later
		// colors are then ignored. Example: red, red, blue ends with bSameColor false, while red,
		// red keeps red.
		colorsOfChildrenAndItems.forEach( (c) -> {
			if( bSameColor.get() == false) return;
			if ( theColor[0] == null  )
				theColor[0]  = c;
			else
			if (!(theColor[0] .equals( c) ))
				bSameColor.set(false);
		});
			
		// The common color is adopted only if it is not itself the default color, so a group whose
		// children are all default-colored stays default and is not reported as changed.
		if (  bSameColor.get() && !RvColorSettings.isDefaultColor(theColor[0]))
		{
			m_color = theColor[0];
			changedGroups.add(this);
		}
	}

	// ------------------------------------------------------------------------------------
	// TIME / DATE METHODS
	// ------------------------------------------------------------------------------------
	
	public boolean hasChangedSince(Date refDate)
	{
		// Strictly after: a last-modified date equal to refDate counts as unchanged.
		Date dateLastModified = dateLastModified();
		
		return dateLastModified.after(refDate);
	}
	
	// ------------------------------------------------------------------------------------
	// CAPABILITY (aka "what is and what is not allowed...") METHODS
	// ------------------------------------------------------------------------------------
	
	public void setCapabilityReadOnly(boolean bFireEvent)
	{
		// Each call passes false so that the metadata is rewritten without firing events, and at
		// most one event is fired at the end. The twelve operations listed here leave
		// OPERATION_SHARE_ME and OPERATION_SHARE_CHILD as they were, which is allowed when they
		// are absent.
		setMyCapability(OPERATION_MOVE_ME, false, false);
		setMyCapability(OPERATION_MODIFY_ME, false, false);
		setMyCapability(OPERATION_DELETE_ME, false, false);
		setMyCapability(OPERATION_INSERT_CHILD, false, false);
		setMyCapability(OPERATION_MODIFY_CHILD, false, false);
		setMyCapability(OPERATION_MOVE_CHILD, false, false);
		setMyCapability(OPERATION_DELETE_CHILD, false, false);
		setMyCapability(OPERATION_INSERT_ITEM, false, false);
		setMyCapability(OPERATION_MODIFY_ITEM, false, false);
		setMyCapability(OPERATION_MOVE_ITEM, false, false);
		setMyCapability(OPERATION_DELETE_ITEM, false, false);
		setMyCapability(OPERATION_APPROPRIATE_ME, false, false);
		
		// GroupModificationDetail.capabilities tells listeners that only the permissions changed.
		if(bFireEvent)
		{
			fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false, GroupModificationDetail.capabilities);
		}
	}

	public void setCapabilityReadOnlyDeletable(boolean bFireEvent)
	{
		// Starts from the full read-only set without firing, then re-enables a single operation,
		// so one event at most is fired for the combined change.
		setCapabilityReadOnly(false);
		setMyCapability(OPERATION_DELETE_ME, true, false);
		
		if(bFireEvent)
		{
			fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false, GroupModificationDetail.capabilities);
		}
	}
	
	public void setCapabilityReadOnlyMovable(boolean bFireEvent)
	{
		// setLocked uses this variant for locking, so a locked group can still be moved but not
		// modified, deleted or filled.
		setCapabilityReadOnly(false);
		setMyCapability(OPERATION_MOVE_ME, true, false);
		
		if(bFireEvent)
		{
			fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false, GroupModificationDetail.capabilities);
		}
	}
	
	/**
	 * Returns the RvConfigurationManager holding the group's capabilities
	 */
	public RvConfigurationManager getMyCapabilities()
	{
		return capabilityManager;
	}
	
	/**
	 * Sets whether the given operation is allowed, and stores the capabilities
	 * in the "CAPABILITIES" metadata.
	 * */
	public void setMyCapability(int type, boolean val, boolean bFireEvent)
	{
		// The whole manager is re-serialized into the CAPABILITIES metadata on every call. This
		// keeps the metadata, and therefore every save path that writes metadata, in step with
		// capabilityManager.
		capabilityManager.setConfigurationItem(type, val);
		m_metadataSet.addMetadata("CAPABILITIES", capabilitiesToString(capabilityManager));

		if(bFireEvent)
		{
			fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false, GroupModificationDetail.capabilities);
		}
	}

	public boolean canBeSetAsActiveGroup()
	{
		// A group that may become the insertion target must be editable and not an assembly, and
		// must accept both new items and new child groups. Both checks go through allowsOperation,
		// so ancestors can veto them.
		boolean bCanBeActiveGroup = !isLocked() && !isAssembly() && allowsOperation(RvDEItemGroup.OPERATION_INSERT_ITEM) && allowsOperation(RvDEItemGroup.OPERATION_INSERT_CHILD);

		return bCanBeActiveGroup;
	}

	/**
	 * (Remember a context is usually given by a widget like a group node in a JTree)
	 */
	@Override
	public List<IRvMenuItem> getContextualMenuItems(Object fromThisComponent)
	{
		// Groups without a structure node offer no menu entries rather than failing.
		if(getGroupStructureNode() != null)
		{
			return getGroupStructureNode().getContextualMenuItems(fromThisComponent);
		}
		else
		{
			return new ArrayList<>(0);
		}
	}

	/**
	 * if capabilities is 'null', all operations are set to true
	 * */
	public void setMyCapability( RvConfigurationManager capabilities, boolean bFireEvent)
	{
		// TODO: create a better class than the manager for the capability (keeping the 'true/false' values..)
		capabilityManager = new RvConfigurationManager();
	
		// Entries are copied one by one into the fresh manager created above, so a null argument
		// leaves it empty. getMyCapability then treats every operation as allowed, and the stored
		// CAPABILITIES string becomes empty.
		if(capabilities != null)
		{
			for(int i = 0 ; i < capabilities.nbConfigurationItems() ; i++)
			{
				int key = (Integer)(capabilities.configurationItemKey(i));
				capabilityManager.setConfigurationItem(key, (Boolean) capabilities.getConfigurationItem(key));
			}
		}
	
		// Keeps the metadata identical to the newly built manager, as the single-operation setter
		// does.
		m_metadataSet.addMetadata("CAPABILITIES", capabilitiesToString(capabilityManager));
		
		if(bFireEvent)
		{
			fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false, RvDEItemGroup.GroupModificationDetail.capabilities);
		}
	}
	
	/**
	 * Default values for capabilities are defined here 
	 * */
	public boolean getMyCapability(int type)
	{
		// Default groups cannot be moved, modified, deleted, shared or appropriated, whatever
		// their stored capabilities say. Other operations fall through to the stored values.
		if(isDefaultGroup())
		{
			switch(type)
			{
				case OPERATION_MOVE_ME:			return false;
				case OPERATION_MODIFY_ME:		return false;
				case OPERATION_DELETE_ME:		return false;
				case OPERATION_SHARE_ME:		return false;
				case OPERATION_APPROPRIATE_ME:	return false;
			}
		}
	
		// Operations that were never set are allowed. An empty manager therefore means "everything
		// allowed".
		if(!capabilityManager.containsConfigurationItem(type))
		{
			return true;
		}
	
		return (Boolean) capabilityManager.getConfigurationItem(type);
	}
	
	/**
	 * Capabilities are saved as a string like '1=0;3=1' where each entry is
	 *   an operation type (see the "OPERATION_..." values) and 1 (allowed) or 0 (not allowed)
	 * */
	public static RvConfigurationManager capabilitiesFromString(String str)
	{
		// Null or empty input returns null, which setMyCapability(manager, ...) turns into "all
		// operations allowed".
		if(str == null || str.equals(""))
		{
			return null;
		}
	
		RvConfigurationManager capabilities = new RvConfigurationManager();
	
	
		String[] strTmp = str.split(";");
	
		int optype;
		boolean val;
		for (int i = 0; i < strTmp.length; i++)
		{
			// Each entry must look like key=value with an integer key. Example: "1=0; 3=1" gives
			// operation 1 forbidden and operation 3 allowed, because both parts are trimmed.
			String[] strTmp2 = strTmp[i].trim().split("=");
			optype = Integer.parseInt(strTmp2[0].trim());
			
			// Only "1" means allowed; "0", "true" or any other text is stored as false.
			val = strTmp2[1].trim().equals("1");
			
			capabilities.setConfigurationItem(optype, val);
		}
	
		return capabilities;
	}
	
	/**
	 * Capabilities are saved as a string like '1=0;3=1' where each entry is
	 *   an operation type (see the "OPERATION_..." values) and 1 (allowed) or 0 (not allowed)
	 * */
	public static String capabilitiesToString(RvConfigurationManager capabilities)
	{
		if (capabilities == null)
		{
			return "";
		}
	
		// Entries are joined with ";" in the iteration order of the manager's set. For example,
		// operation 1 forbidden and operation 3 allowed serialize to "1=0;3=1" or "3=1;1=0".
		// capabilitiesFromString accepts either order.
		String str = "";
		
		Set<Map.Entry<Object, Object>> set = capabilities.getiterableSet();
		int optype;
		boolean val;
		
		for(Map.Entry<Object, Object> entry : set)
		{
			optype = (int) entry.getKey();
			val = (boolean) entry.getValue();
			// The separator is added only before the second and later entries, so there is no
			// leading ";".
			str += (str.equals("") ? "" : ";") + String.valueOf(optype) + "=" + (val ? "1" : "0");
		}
	
		return str;
	}

	public boolean canLock()
	{
		// System groups, the selection manager's default group and transient groups can never be
		// locked. isPropertyEditable uses this to make the LOCK property read-only for them.
		if (isSystemGroup() || this == RvSelectionManager.getDefaultGroup() || RvDE.isTransient(this))
		{
			return false;
		}
		
		return true;
	}
	
	public void setLocked(boolean val, boolean bUpdateInDB)
	{

		// Nothing happens if the state is unchanged or the group is not attached to a DE through
		// its structure node.
		if(isLocked() != val && getDE() != null)
		{
			
			// ------------------------------------------------------------------------------------
			// A/ UPDATE LOCKED STATE IN DATA MODEL
			// ------------------------------------------------------------------------------------
		
			Date now = new Date();
			
			java.sql.Date sqlDate = new java.sql.Date(now.getTime());
			
			Timestamp timeStamp = new Timestamp(now.getTime());

			// Locking maps to read-only-but-movable capabilities, and unlocking clears all
			// restrictions. No event is fired here; callers fire their own.
			if (val)
			{
				setCapabilityReadOnlyMovable(false);
			}
			else
			{
				allowsAllOperations(false);
			}
		
			// ------------------------------------------------------------------------------------
			// B/ UPDATE LOCKED PROPERTY IN DATABASE
			// ------------------------------------------------------------------------------------

			if(bUpdateInDB && getDE().databaseManager() != null)
			{
				// Only the METADATA column is written, because the lock state lives entirely in
				// the CAPABILITIES metadata set just above.
				getDE().databaseManager().updatePartialGroup(this, "METADATA", true);
			}
		}
		
	}

	public void assemble(boolean bFireEvent)
	{
		// Calling this on an existing assembly is a no-op, so the recursive pass in the private
		// assemble can visit an already assembled sub-group without redoing it.
		if(isAssembly())
		{
			return;
		}
	
		// defining what items are remarkable in the group:
		List<RvDENode> vRemarkableItems = new ArrayList<>();
		if(m_items != null)
		{
			for(RvDENode item : m_items)
			{
				if(isRemarkable(item))
				{
					vRemarkableItems.add(item);
				}
			}
		}
	
		// No remarkable groups are computed here. addMetaListOfIDs then just removes the group
		// list key.
		List<RvDENode> vRemarkableGroups = null;

		assemble(vRemarkableItems, vRemarkableGroups, bFireEvent);
	}

	public static boolean isRemarkable(RvDENode item)
	{
		// The flag is set if any rule action reached while walking the current rule tree for this
		// node is of type REMARKABLE. With no matching rule, the node is not remarkable.
		AtomicBoolean bRemarkable = new AtomicBoolean(false);

		Consumer<ITreeNode<IRvPropertyProvider>> whatToApply = nodeRuleAction ->
		{
			RuleAction a = (RuleAction) nodeRuleAction;
			switch(a.getType())
			{
			case REMARKABLE:
				bRemarkable.set(true);
				Rvlog.logger.debug("Action: Set remarkable " + item.name());
				break;

			}
		};

		
		RvRuleManager man = RvRuleManager.getCurrent();
		// The per-node debug trace is only logged at rule-manager verbosity above 2, to keep
		// normal logs short.
		if(man.verbosity() > 2) Rvlog.logger.debug("Applying custom remarkable rules for " + item.name());
		man.walkNodes(whatToApply, item);

		return bRemarkable.get();
	}

	public boolean containsRemarkableNode()
	{
		final boolean[] res = new boolean[1];
		res[0] = false;
		// Checks this group, every descendant group and each of their direct items against the
		// rules. The one-element array lets the lambda stop early once a remarkable node is found.
		this.forAllGroupsRecursiveIncludingMe(group -> {
			if (res[0] == true) return;

			if(isRemarkable(group) == true )
			{
				res[0] = true; 
				return;
			}
			
			// running it to items
			if(group.m_items != null)
			{
				for(RvDENode item : group.m_items)
				{
					if (isRemarkable(item))
					{
						res[0] = true; 
						return;
					}
				}
			}
		});
		return res[0];
	}

	/**
	 * Flags this group and its sub-groups as assemblies and stores
	 * the remarkable items and groups in the metadata.
	 */
	private void assemble(List<RvDENode> vRemarkableItems, List<RvDENode> vRemarkableGroups, boolean bFireEvent)
	{
		// The flat list is reset so that forAllItemsRecursive rebuilds it for the new assembly.
		m_itemsFlatList = null;

		// Sub-groups that were already assemblies are noted before the recursive pass, because
		// afterwards every descendant is one. Only these noted groups receive extra events below,
		// while newly assembled children fire their own events inside the public assemble.
		List<RvDEItemGroup> assemblyChildren = new ArrayList<>();
		forAllChildrenRecursive(group -> {
			if(group.isAssembly())
			{
				assemblyChildren.add(group);
			}
		});
		
		// Each descendant runs the public assemble, which computes its own remarkable items and
		// returns early if it is already an assembly. Later visits to deeper groups therefore find
		// them already flagged.
		forAllChildrenRecursive(group -> group.assemble(bFireEvent));

		// The flag is stored as the string "1", which isAssembly compares against.
		addMetadata(IS_ASSEMBLY, "1", false);
		
		addMetaListOfIDs(vRemarkableItems, ASSEMBLY_REMARKABLE_ITEMS);

		addMetaListOfIDs(vRemarkableGroups,ASSEMBLY_REMARKABLE_GROUPS);
	
		// Marking the box dirty up the ancestors and marking the shared root as NEEDUPDATE make
		// the metadata change visible to size queries and to publication.
		setDirtyBoundingBox(true, false);
		
		setDirtyShare();

		if(bFireEvent)
		{
			fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false, RvDEItemGroup.GroupModificationDetail.metadataset);
			fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED, false);

			// GROUP_MODIFIED_LIGHT with metadataset detail comes first, then a full
			// GROUP_MODIFIED, for this group and for each previously noted assembly child.
			for(RvDEItemGroup child : assemblyChildren)
			{
				child.fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false, RvDEItemGroup.GroupModificationDetail.metadataset);
				child.fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED, false);
			}
		}
	}

	
	private
	void	addMetaListOfIDs( List<RvDENode> vRemarkableNodes, String sKey)
	{
		// The old value is removed first, so an empty or null list leaves no stale IDs behind.
		removeMetadata(sKey, false);

		if (RvUtil.isNullOrEmpty(vRemarkableNodes))
		{
			return;
		}

		// saving as a string 
		List<String> vRemarkableIDs = new ArrayList<String>();
		for(RvDENode item : vRemarkableNodes)
		{
			vRemarkableIDs.add(String.valueOf(item.id()));
		}

		// IDs are space-separated. Items 12 and 40 give "12 40", which getAssemblyRemarkableItems
		// splits back on " ".
		addMetadata(sKey, String.join(" ", vRemarkableIDs), false);

	}
	

	/**
	 * Removes the assembly flag and the remarkable lists from this group
	 * (and from its sub-groups if bRecursive).
	 */
	public boolean disassemble(boolean bFireEvent, boolean bRecursive)
	{
		// Returns false without changing anything when an ancestor is an assembly and the
		// configuration does not allow unpacking sub-assemblies.
		boolean bAllowUnpackSubassemblies = RvConfiguration.getcurrent().get_ALLOW_UNPACK_SUBASSEMBLY();
		if(hasAncestorAssembly() && !bAllowUnpackSubassemblies)
		{
			return false;
		}
		
		m_itemsFlatList = null;

		// The assembly flag and both remarkable lists are removed before recursing. When each
		// descendant then runs its own hasAncestorAssembly check, its ancestors are no longer
		// assemblies and the check passes.
		removeMetadata(IS_ASSEMBLY, false);
		removeMetadata(ASSEMBLY_REMARKABLE_ITEMS, false);
		removeMetadata(ASSEMBLY_REMARKABLE_GROUPS, false);

		if(bFireEvent)
		{
			fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false, GroupModificationDetail.metadataset);

			this.fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED, false);
		}
		
		if(bRecursive)
		{
			// The pre-order traversal reaches a child before its descendants. Each descendant also
			// recurses itself, so deeper groups may be processed more than once, which only
			// repeats the removals.
			forAllChildrenRecursive(group -> group.disassemble(bFireEvent, true) );
		}

		return true;
	}

	@Override
	public boolean isAssembly()
	{
		// Only the exact string "1" counts; a missing or empty value, or any other text, means not
		// an assembly.
		String sval = getStringMetadata(IS_ASSEMBLY);
		if(RvUtil.isNullOrEmpty(sval)) return false;
		return "1".equals(sval);
	}

	public boolean hasAncestorAssembly()
	{
		// Checks every ancestor up to the root, not just the direct parent.
		RvDEItemGroup parent = getParent();
		if(parent == null) return false;
		return parent.isAssembly() || parent.hasAncestorAssembly();
	}

	// ------------------------------------------------------------------------------------
	// GETTERS / SETTERS
	// ------------------------------------------------------------------------------------

	/**
	 * Returns true if the group is displayed in the given view
	 */
	@Override
	public boolean checkIfShouldBeDisplayed(RvPanel panel)
	{
		// Each frame type maps to the matching "all items drawn" check. A null panel or any other
		// frame type means not displayed.
		if(panel == null)
		{
			return false;
		}

		switch(panel.frameType())
		{
		case POV:
		{
			return isDrawnOnPovView();
		}

		case TOP_VIEW:
		{
			return isDrawnOnTopView();
		}

		case VIEW3D:
		{
			return isDrawnOn3DView();
		}

		default:
			break;
		}

		return false;
	}

	@Override
	public RvDEItemGroup getParent()
	{
		return m_parent;
	}

	@Override
	public RvDEItemGroup getAssemblyRoot()
	{
		// Returns the nearest assembly among this group and its ancestors, or null when there is
		// none.
		if(isAssembly())
		{
			return this;
		}

		RvDEItemGroup parent = m_parent;
		if(parent == null)
		{
			return null;
		}

		while (parent != null)
		{
			if(parent.isAssembly())
			{
				return parent;
			}

			parent = parent.getParent();
		}

		return null;

	}

	/**
	 * Return the remarkable item for an assembly
	 * @return null if it is not an assembly or if it is an assembly with no
	 * remarkable item
	 */
	public List<RvDEItem> getAssemblyRemarkableItems()
	{
		if(!isAssembly())
		{
			return null;
		}

		String sval = getStringMetadata(ASSEMBLY_REMARKABLE_ITEMS);
		if(RvUtil.isNullOrEmpty(sval))
		{
			return null;
		}

		// The stored list comes from addMetaListOfIDs, so the IDs are separated by single spaces.
		String[] tmpSplit = sval.split(" ");
		if(tmpSplit == null || tmpSplit.length == 0)
		{
			return null;
		}

		RvDE myDE = getRelatedDE();
		if(myDE == null)
		{
			return null;
		}

		List<RvDEItem> remarkableItems = new ArrayList<RvDEItem>();
		for(int i = 0; i < tmpSplit.length; i++)
		{
			long id = Long.parseLong(tmpSplit[i].trim());
			// IDs are parsed as long but narrowed to int for the DE lookup. Items no longer found
			// in the DE are silently skipped, so the list may be shorter than the metadata
			// suggests.
			RvDEItem item = myDE.getItem((int)id);
			if(item == null)
			{
				continue;
			}

			remarkableItems.add(item);
		}

		return remarkableItems;
	}

	/**
	 * Return the remarkable children for an assembly
	 * @return an empty list if it is not an assembly,
	 * null if it is an assembly with no remarkable child.
	 */
	public List<RvDEItemGroup> getAssemblyRemarkableChildren()
	{
		if(!isAssembly())
		{
			return new ArrayList<>();
		}

		// Unlike the item variant, this returns an empty list, not null, for a group that is not
		// an assembly.
		String sval = getStringMetadata(ASSEMBLY_REMARKABLE_GROUPS);
		if(RvUtil.isNullOrEmpty(sval))
		{
			return null;
		}

		String[] tmpSplit = sval.split(" ");
		if(tmpSplit == null || tmpSplit.length == 0)
		{
			return null;
		}

		RvDE myDE = getRelatedDE();
		if(myDE == null)
		{
			return null;
		}

		List<RvDEItemGroup> remarkableGroups = new ArrayList<RvDEItemGroup>();
		if(m_children != null)
		{
			for(int i = 0; i < tmpSplit.length; i++)
			{
				long id = Long.parseLong(tmpSplit[i].trim());

				// Only direct children are matched against the stored IDs. IDs of deeper groups,
				// or of groups that have been removed, produce no entry.
				for(RvDEItemGroup child : m_children)
				{
					if(child.id() == id)
					{
						remarkableGroups.add(child);
						break;
					}
				}
			}
		}

		return remarkableGroups;
	}

	public RvTransientData relatedTransientData()
	{
		// Inherited lookup: the nearest ancestor that owns transient data supplies it, and a root
		// without any yields null.
		if (m_relatedTransiantData != null)
		{
			return m_relatedTransiantData;
		}
		else if (m_parent == null)
		{
			return null;
		}
		else
		{
			return m_parent.relatedTransientData();
		}
	}

	public void setRelatedTransiantData(RvTransientData data)
	{
		m_relatedTransiantData = data;
	}
	
	/**
	 * 
	 * Returns the hierarchic path for this group, using the "/" separator.
	 * Note that the path is relative to the top of the tree structure
	 */
	public String path()
	{
		// Recursive, so the root's name comes first. Example: root "Site", child "Pipes",
		// grandchild "A" give "Site/Pipes/A". Names containing "/" make the path ambiguous.
		String relativePath = name();
		
		// recursive implementation
		if(m_parent == null)
		{
			return relativePath;
		}
		else
		{
			return m_parent.path() + "/" + relativePath;
		}
	}
	
	@Override
	public RvProject getRelatedProject()
	{
		// Resolution goes through the project manager. getRelatedDE follows that project to its
		// DE, while getDE goes through the group-structure node instead.
		return RvProjectManager.getRelatedProject(this, RvProject.class);
	}

	@Override
	public RvSiteStructure getRelatedSiteStructure()
	{
		RvProject relatedProject = getRelatedProject();

		return relatedProject != null ? relatedProject.getSiteStructure() : null;
	}

	@Override
	public RvGroupStructure getRelatedGroupStructure()
	{
		RvDE relatedDE = getDE();

		return relatedDE != null ? relatedDE.getGroupStructure() : null;
	}

	@Override
	public RvDE getRelatedDE()
	{
		RvProject relatedProject = getRelatedProject();

		return relatedProject != null ? relatedProject.getDE() : null;
	}
	
	@Override
	public @NotNull RvMetadataSet getMetadataSet()
	{
		return m_metadataSet;
	}

	@Override
	public Object getMetadata(String key)
	{
		return m_metadataSet.getMetadata(key);
	}

	public Object getAttribute(String methodNameWithPossibleStringArgument)
	{
		// The method name is resolved by reflection on this group through RvMethodHandler, so the
		// string must match a method the handler can find.
		return RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, this);
	}

	@Override
	public void addMetadata(String key, Object val, boolean bFireEvent)
	{
		// The metadata set is updated before the event, so listeners see the new value. Pass false
		// to batch several changes and fire once at the end.
		m_metadataSet.addMetadata(key, val);

		if(bFireEvent)
		{
			fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false, GroupModificationDetail.metadataset);
		}
	}

	@Override
	public void removeMetadata(String key, boolean bFireEvent)
	{
		m_metadataSet.removeMetadata(key);

		if(bFireEvent)
		{
			fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false, GroupModificationDetail.metadataset);
		}
	}

	public List<RvDEItemGroup> setDateLastModified_DUM(Date aDate, List<RvDEItemGroup> groupsWhoseDateWasModified)
	{
		// Sets the date on this group and on every ancestor, appending each to the same list. For
		// a grandchild the list ends as [grandchild, child, root]. A null argument starts a new
		// list.
		List<RvDEItemGroup> groupsWhoseDateWasModifiedUpdated = groupsWhoseDateWasModified;
		
		if(groupsWhoseDateWasModifiedUpdated == null)
		{
			groupsWhoseDateWasModifiedUpdated = new ArrayList<>();
		}
		
		m_dateLastModified = aDate;
		
		groupsWhoseDateWasModifiedUpdated.add(this);
				
		if (m_parent != null)
		{
			// WARNING: the field which will be filled is the list 'groupsWhoseDateWasModified' that is modifiable...
			//     not the variable itself, of course!...
			groupsWhoseDateWasModifiedUpdated = m_parent.setDateLastModified_DUM(aDate, groupsWhoseDateWasModifiedUpdated);
		}
		
		return groupsWhoseDateWasModifiedUpdated;
	}
	
	public void fireEvent(@NotNull RvGroupStructureEvent e)
	{
		// Groups not attached to a structure node, or whose node has no structure, silently drop
		// events.
		if (m_gsNode==null) return;
		RvGroupStructure structure = m_gsNode.structure();
		if (structure==null) return;

		// The event is bound to this group's node before dispatch, so callers can build it without
		// knowing the node.
		e.setNode(m_gsNode);
		structure.fireEvent(e);
	}
	
	@Override
	public void fireEvent(@NotNull RvDEItemEvent.Type typeEvent, boolean bLightOperation, Object userData)
	{
		if (m_gsNode==null) return;
		RvGroupStructure structure = m_gsNode.structure();
		if (structure==null) return;
		
		structure.fireEvent(typeEvent, m_gsNode, bLightOperation, userData);
	}

	@Override
	public boolean setDateModified(Date aDate, boolean bFireEvent)
	{
		
		// If the date could not be set here, ancestors are not touched and false is returned.
		if(!setDateLastModified_DUM(aDate))
		{
			return false;
		}
		
		if(bFireEvent)
		{
			setDirtyShare();
			
			fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false, RvDEItemGroup.GroupModificationDetail.datelastmodified);
		}
		
		// if an object is modified, then its parent is been modified also
		// so the parent modification date must be updated
		if (m_parent != null)
		{
			// Each ancestor runs the same method, so each one marks the shared root dirty and
			// fires its own event when bFireEvent is true.
			m_parent.setDateModified(aDate, bFireEvent);
		}
		
		return true;
	}
	
	
	public int creatorId() { return m_creatorId; }
	public void setCreatorId(int id) { m_creatorId = id; }
	
	@Deprecated 
	public @Reflect String hyperlink() { return m_hyperPath.toString(); }
	@Override
	public HyperPath getHyperlink() { return m_hyperPath; }

	/**
	 * Opens the hyperlink of the group
	 */
	public void openlink()
	{
		HyperPath.open(m_hyperPath.getURI());
	}

	@Override
	public void setHyperlink(HyperPath lnk, boolean bFireEvent)
	{
		m_hyperPath = lnk;
		
		if(bFireEvent)
		{
			fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false, RvDEItemGroup.GroupModificationDetail.hyperlink);
		}
	}
	
	/**
	 * Formats the creation date into a string
	 */
	@Override
	public String getDateModifiedAsString()
	{
		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yy  HH:mm:ss");
		return dateCreation() == null ? "" : df.format(dateCreation());
	}
	
	/**
	 * TODO: at the moment, returns the creator ID...
	 * 	Try to retrieve the creator NAME, by looking at a connected user list (a HashMap?)
	 * */
	@Override
	public String getCreatorName()
	{
		// Returns the numeric creator ID as text, since this class has no mapping from ID to name.
		return Integer.toString(m_creatorId);
	}
	
	/**
	 * Returns a string indicating the type of the element
	 * */
	@Override
	public String printType()
	{
		return RvTranslation.getString("PM_RvDEItem.ttc.LabelGroup");
	}
	
	@Override
	public String getComments() { return m_comment; }
	
	@Override
	public boolean setComments(String comment, boolean bFireEvent)
	{
		m_comment = comment;

		if(bFireEvent)
		{
			fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false, RvDEItemGroup.GroupModificationDetail.comment);
		}

		return true;
	}

	public RvDEItemGroup getRootAncestor(boolean bIncludingMe)
	{
		// The recursion always passes true, so bIncludingMe only matters when this group is itself
		// the root.
		if (m_parent == null)
		{
			return bIncludingMe ? this : null;
		}
		
		return m_parent.getRootAncestor(true);		
	}
	
	@Override
	public boolean setParent(RvDENode node)
	{
		if (node instanceof RvDEItemGroup)
		{
			return setParent_DUM((RvDEItemGroup) node);
		}
		
		return false;	
	}
	
	// the parent of this group has changed...
	public boolean setParent_DUM(RvDEItemGroup parent)
	{
		// Only the new parent's bounding box is invalidated, and that climbs to the root. The old
		// parent is not updated here; removeChild takes care of it.
		m_itemsFlatList = null;		// change in hierarchy => we might have to rebuild the flat list...
		m_parent = parent;
		if (m_parent != null)
			m_parent.setDirtyBoundingBox(true, false);

		return true;
	}
	
	public void forAllGroupsRecursiveIncludingMe(Consumer<RvDEItemGroup> whatToDo)
	{
		if(whatToDo == null)
		{
			return;
		}
		
		// Pre-order: the consumer sees this group before any descendant.
		whatToDo.accept(this);
		
		forAllChildrenRecursive(whatToDo);
	}
	
	public void forAllChildrenRecursive(Consumer<RvDEItemGroup> whatToDo)
	{
		if(whatToDo == null)
		{
			return;
		}
		
		// Each child is visited together with all of its descendants, depth first and in child
		// order. This group itself is not visited.
		for(RvDEItemGroup group : m_children)
		{
			group.forAllGroupsRecursiveIncludingMe(whatToDo);
		}
	}
	
	public void forAllChildren(Consumer<RvDEItemGroup> whatToDo)
	{
		if(whatToDo == null)
		{
			return;
		}
		
		m_children.forEach(whatToDo);
	}
	
	public void forAllItems(Consumer<RvDEItem> whatToDo)
	{
		if(whatToDo == null)
		{
			return;
		}
		
		m_items.forEach(whatToDo);
	}
	
	public void forAllItemsRecursive(Consumer<RvDEItem> whatToDo)
	{
		// Assemblies cache a flat item list on first use and replay it afterwards. Other groups
		// stream their items live on every call.
		addAssemblyToFlatList();
		
		forEachItemInFlatList(whatToDo);
	}
	
	private void addAssemblyToFlatList()
	{
		// Rebuilds only when the cache is null or empty. An assembly with no items anywhere
		// therefore rebuilds an empty list on every call.
		if(isAssembly() && RvUtil.isNullOrEmpty(m_itemsFlatList))
		{
			synchronized(this) // Supposed to remedy the apparition of ConcurrentModificationexception when itemsFlatList is controlled this way whereas sometimes it does exist and sometimes it does not exist
			{
				m_itemsFlatList = new ArrayList<>();
		
				m_itemsFlatList.addAll(m_items);
		
				for (RvDEItemGroup child : m_children)
				{
					if(child == null)
					{
						continue;
					}
					// Own items come first, then each child's items in child order, collected
					// through the child's own recursive traversal.
					child.forAllItemsRecursive(item -> m_itemsFlatList.add(item));
				}		
			}

		}
	}
	
	private void forEachItemInFlatList(Consumer<RvDEItem> whatToDo)
	{
		// A cached list is replayed directly. Otherwise the lazy recursive stream is used, which
		// reflects the tree as it is now.
		if(m_itemsFlatList != null)
		{
			if(whatToDo != null)
			{
				m_itemsFlatList.forEach(whatToDo);
			}
		}
		else
		{
			itemStreamRecursive().forEach(whatToDo);
		}
	}

	/**
	 * Returns all items from group and subgroups in a  Stream
	 */
	public Stream<RvDEItem> itemStreamRecursive()
	{
		// Lazy concatenation: own items, then each child's recursive stream in order. Nothing is
		// read from the child lists until a terminal operation runs.
		Stream<RvDEItem> myItems = itemStreamLocal();

		if(RvUtil.isNullOrEmpty(m_children))
		{
			return myItems;
		}

		
		return Stream.concat( myItems,
		  m_children.stream().flatMap(RvDEItemGroup::  itemStreamRecursive ));
	}

	/**
	 * Returns the items of this group only in a Stream
	 */
	private Stream<RvDEItem> itemStreamLocal()
	{
		Stream<RvDEItem> myItems;
		// Returns an empty stream instead of streaming an empty list. The result is the same
		// either way.
		if(m_items.isEmpty())
		{
			myItems = Stream.empty();
		}
		else
		{
			myItems = m_items.stream();
		}
		return myItems;
	}

	public static List<RvDEItem> getItemsFlatList(RvDEElement elem)
	{
		if(elem == null)
		{
			return null;
		}

		List<RvDEItem> vItemsFlat = new ArrayList<>();
		// An item yields a one-element list, a group yields all items of its subtree, and any
		// other element type yields an empty list. Only null input returns null.
		if(elem instanceof RvDEItem)
		{
			vItemsFlat.add((RvDEItem)elem);
		}
		else if(elem instanceof RvDEItemGroup)
		{
			RvDEItemGroup group = (RvDEItemGroup)elem;
			group.forAllItemsRecursive(item -> vItemsFlat.add(item));
		}

		return vItemsFlat;
	}
	
	/**
	 * Used to get a group for the path used for subscription.
	 * @param startingHere can be null. In this case, null is returned.
	 */
	public static RvDEItemGroup getFirstDescendingSubscriptionRootGroup(RvDEItemGroup startingHere, String comparePath)
	{
		if(startingHere == null)
		{
			return null;
		}
		
		return startingHere.getFirstDescendingSubscriptionRootGroup(comparePath);
	}
	
	private synchronized RvDEItemGroup getFirstDescendingSubscriptionRootGroup(String comparePath)
	{
		// trying to get the path
		String path = null;
		// The metadata value may be stored as a non-String object, so it is converted with
		// toString before comparison.
		Object metadata = getMetadata("SUBSCRIPTIONPATH");
		if(metadata != null)
		{
			if(metadata instanceof String)
			{
				path = (String)metadata;
			}
			else
			{
				path = metadata.toString();
			}
		}
		
		// evaluating
		if(path != null)
		{
			// The first group in pre-order that carries a subscription path decides for its whole
			// subtree. It is returned if the path equals comparePath; otherwise null is returned
			// and its children are never searched.
			return comparePath.equals(path) ? this : null;
		}
			
		// standard evaluation
		for(RvDEItemGroup child : m_children)
		{
			if(child == null)
			{
				continue;
			}

			RvDEItemGroup group = child.getFirstDescendingSubscriptionRootGroup(comparePath);
			if(group != null)
			{
				return group;
			}
		}
		
		return null;
	}
	
	public boolean addChild(RvDEItemGroup child)
	{
		return addChild(child, true);
	}

	
	/**
	 * Clones this group into parentGroup, moved according to the given pivot and target position.
	 * Works in world coordinates (data motor coordinates).
	 */
	public RvDEItemGroup cloneAndTranslateAtPosition(boolean bInvertYZ, double scaleToMeters, long idPivot, Points.Point3d targetInCommon, @NotNull RvDEItemGroup parentGroup, boolean bAllowTexture, boolean bAssemble)
	{
		if(targetInCommon == null)
		{
			return null;
		}
		
		// The matrix maps data coordinates so that the pivot item lands on targetInCommon in the
		// parent's project. Its inverse is computed up front so that the same items can be put
		// back afterwards.
		Matrices.Mat4d matDataToPivot = getMatDataToUser(idPivot, targetInCommon, parentGroup.getRelatedProject(), bInvertYZ, scaleToMeters);
		Matrices.Mat4d matPivotToData = RvMatrixTransformation.invert(matDataToPivot);

		// temporarily apply the transform to the items in situ
		forAllItemsRecursive(item ->
		{
			// Every item is pre-multiplied in place without events. The binary copy made below
			// therefore captures the moved positions.
			Matrices.Mat4d mtx = RvMatrixTransformation.prod(matDataToPivot, item.getTransformationMatrixByRef());
			item.setValueDirect(RvDEItem.ItemProperty.MATRIX, mtx, false);
		});
		
		RvDEItemGroup grpCpy = null;

		// The copy is made visible in the POV and top views, and in 3D only when the main 3D panel
		// is currently shown. It is built recursively, with objects and without events.
		RvIoBinaryRV3D.DrawParams drawParams = new RvIoBinaryRV3D.DrawParams();
		drawParams.inPOV = true;
		drawParams.inTOP = true;
		drawParams.in3D = RvAppState.ifCurrent(as-> as.getMainPanel3D().isShown(), false);
		
		drawParams.recursive = true;
		drawParams.objects = true;
		drawParams.fireEvents = false;		

		try
		{
			// The group is serialized to a byte buffer and re-read under parentGroup, keeping this
			// group's color and name. The copy therefore gets new identities rather than sharing
			// items with the source.
			byte bytes[] = RvIoBinaryRV3D.getBufferBinaryRV3D(this, true, true, true);
			grpCpy = RvIoBinaryRV3D.addToDEBufferBinaryRV3D(bytes, parentGroup, color(), bAllowTexture, false /* for VR*/, null , name());

			if (bAssemble)
			{
				grpCpy.assemble(true);
			}
		}
		catch (Exception e1)
		{
			Rvlog.logger.error("error in processDropInternal");
			Rvlog.logger.error(Rvlog.toString(e1));
		}

		// restore the original item transforms
		forAllItemsRecursive(item ->
		{
			// This runs even if the copy failed, because the exception above is caught. The source
			// items always get their original matrices back.
			Matrices.Mat4d mtx = RvMatrixTransformation.prod(matPivotToData, item.getTransformationMatrixByRef());
			item.setValueDirect(RvDEItem.ItemProperty.MATRIX, mtx, false);
		});

		// The drawing flags are applied after the source items are restored, and a single
		// GROUP_MODIFIED event then announces the finished copy.
		drawParams.apply(grpCpy);
		if(grpCpy != null)
		{
			grpCpy.fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED, false);
		}
			
			return grpCpy;
	}
	
	/**
	 * @param child
	 * @param bInformWorld
	 * @return false if child is null or already a child of this group
	 */
	public boolean addChild(RvDEItemGroup child, boolean bInformWorld)
	{
		if(child == null)
		{
			return false;
		}
		
		// The flat-list cache is reset before the duplicate check, so even a rejected duplicate
		// forces a rebuild.
		m_itemsFlatList = null;		// change in hierarchy => we might have to rebuild the flat list...
		
		if(m_children.contains(child))
		{
			return false;
		}
		
		// The child's back-pointer is set here, but it is not removed from a previous parent's
		// list. Callers moving a group must call removeChild on the old parent.
		m_children.add(child);
		child.setParent_DUM(this);

		setDirtyBoundingBox(true, false);
		
		if (bInformWorld)
		{
			setDirtyShare();
		}

		return true;
	}
	
	
	/** 
	 * Adds the node as a child if it is a group
	 */
	@Override
	protected boolean addChild(RvDENode rvDENode)
	{
		if( rvDENode instanceof RvDEItemGroup)
			return addChild ((RvDEItemGroup)rvDENode);
		else
			return false;
		
		
	}
	
	public boolean removeChild(RvDEItemGroup child)
	{
		if(child == null) return false;
		// Returns true even when the group was not a child. The bounding box is still invalidated
		// up the ancestor chain and the shared root marked dirty.
		m_itemsFlatList = null;		// change in hierarchy => we might have to rebuild the flat list...
		
		if(m_children.contains(child))
		{
			m_children.remove(child);
		}
		setDirtyBoundingBox(true, false);

		setDirtyShare();
		
		return true;
	}
	
	@Override
	protected boolean removeChild(RvDENode nodeChild)
	{
		if ( nodeChild instanceof RvDEItemGroup)
			return removeChild  ((RvDEItemGroup)nodeChild);
		else 
			return false;
			
	}

	// PUBLICATION METHODS / SHARING
	
	/**
	 * Sets the share status to 'NEEDUPDATE' on the shared group that contains me,
	 * if I belong to a shared group
	 */
	public void setDirtyShare()
	{
		// The share status lives on the topmost shared ancestor. It is only set to NEEDUPDATE when
		// it is not already that value, so repeated edits do not re-trigger an update.
		RvDEItemGroup sharedGroup = getSharedGroupRoot();

		if(m_appState != null && sharedGroup != null && !NEEDUPDATE.equals(sharedGroup.getSharedStatus()))
		{
			m_appState.setShareStatus(sharedGroup, RvDEItemGroup.NEEDUPDATE);
		}
	}
	
	public boolean isDirtySharedGroupRoot()
	{
		RvDEItemGroup sharedGroup = getSharedGroupRoot();

		// True only when this group is itself the topmost shared ancestor and that ancestor's
		// status is NEEDUPDATE.
		if(sharedGroup != null && sharedGroup == this)
		{
			String sharedStatus = sharedGroup.getSharedStatus();
			
			return NEEDUPDATE.equals(sharedStatus);
		}
		
		return false;
	}
	
	/**
	 * Removes the items and sub-groups that may be deleted (or all of them if bForceDeletion)
	 */
	public void removeAllChildren(boolean bForceDeletion, boolean bAlsoForceSystemGroupDeletion)
	{
		// The public entry always compiles: after the content removal it propagates the dirty box
		// to ancestors and marks the shared root.
		removeAllChildren(bForceDeletion, bAlsoForceSystemGroupDeletion, true);
	}

	/**
	 * set the bounding box to dirty
	 * @param bPropragateToAncestors propagate the dirty bit to ancestors
	 *     => this should be equivalent to calling setDirtyBoundingBox on all ancestors
	 *        of this group (their bounding box will most probably have to be updated)
	 * @param bPropagateToChildren : => obsolete children BB
	 */
	void setDirtyBoundingBox(boolean bPropragateToAncestors, boolean bPropagateToChildren) 
	{
		// Setting null is the whole invalidation. The next getBoundingBox call recomputes this
		// box, and with it any child box that was dirtied too.
		m_boundingBox = null;
		
		if (bPropragateToAncestors && m_parent != null)
		{
			m_parent.setDirtyBoundingBox(bPropragateToAncestors, false );
		}
		if (bPropagateToChildren)
		{
			// Each descendant is cleared without further propagation, since the traversal already
			// visits every one of them.
			forAllChildrenRecursive( 
					(grp)-> {
						grp.setDirtyBoundingBox(false,false); });
		}
	}

	
	private void removeAllChildren(boolean bForceDeletion, boolean bAlsoForceSystemGroupDeletion, boolean bCompile)
	{
		m_itemsFlatList = null;		// change in hierarchy => we might have to rebuild the flat list...
		// Items are cleared only when forced or when DELETE_ITEM is allowed, checked against
		// ancestors too. Clearing resets the high-def counters, because no item is left to
		// subtract.
		if(!m_items.isEmpty())
		{
			if(bForceDeletion || allowsOperation(RvDEItemGroup.OPERATION_DELETE_ITEM))
			{
				m_items.clear();
				
				// NB: we are sure all items have been removed
				m_itemsNbPoints3DHR = 0;
				m_itemsNbTriangles3DHR = 0;							
			}
		}
		
		List<RvDEItemGroup> vToRemove = new ArrayList<RvDEItemGroup>();
		
		for(RvDEItemGroup child : m_children)
		{
			boolean bRemoveChildContent = false;
			
			// In forced mode, default and system children are kept unless
			// bAlsoForceSystemGroupDeletion is set, but their content is still emptied. In normal
			// mode only children allowing DELETE_ME are removed and emptied.
			if(bForceDeletion)
			{
				if(bAlsoForceSystemGroupDeletion)
				{
					vToRemove.add(child);
				}
				else if(!child.isDefaultGroup() && !child.isSystemGroup())
				{
					vToRemove.add(child);
				}
				bRemoveChildContent = true;
			}
			else if(child.allowsOperation(RvDEItemGroup.OPERATION_DELETE_ME))
			{			
				vToRemove.add(child);
				bRemoveChildContent = true;
			}
			
			// The recursive call passes bCompile false, so only the outermost call propagates the
			// dirty box to ancestors and marks the shared root.
			if(bRemoveChildContent)
			{
				child.removeAllChildren(bForceDeletion, bAlsoForceSystemGroupDeletion, false);
			}
		}

		// Removal happens after the loop, because removing from the ArrayList while iterating over
		// it would throw ConcurrentModificationException.
		for(RvDEItemGroup grpToRemove : vToRemove)
		{
			m_children.remove(grpToRemove);
		}

		// In recursive calls the box is still reset for this group, but not pushed to ancestors.
		setDirtyBoundingBox(bCompile, false );

		if (bCompile)
		{
			this.setDirtyShare();
		}
		return;
	}
	
	/**
	 * requires the BB to be dirty at first...
	 */
	public void addToBoundingBox(RvBoundingBox bb)
	{
		// Invalid boxes are ignored. A null box is first replaced by an empty one, so the first
		// valid box added becomes the whole extent.
		if(!RvBoundingBox.isValid(bb)) return;
	
		if (m_boundingBox == null)
			m_boundingBox = new RvBoundingBox();
		
		m_boundingBox.add(bb);
	}
	
	public boolean isBoundingBoxDirty()
	{
		if(m_boundingBox == null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public boolean isDefaultGroup()
	{
		return m_isDefaultGroup;
	}
	
	public void setDefaultGroup_DUM(boolean val)
	{
		m_isDefaultGroup = val;
	}
	
	public boolean isSystemGroup()
	{
		// Any non-zero system group ID marks a system group. Zero means an ordinary group.
		if (m_systemGroupId == 0)
			return false;
		
		return true;
	}
	
	public void setSystemGroupId_DUM(int val)
	{
		m_systemGroupId = val;
	}
	
	public int getSystemGroupId()
	{
		return m_systemGroupId;
	}
	
	
	@Override
	public @Reflect String name() { return m_name; }
	
	@Override
	public boolean isSelected()
	{
		return RvSelectionManager.isElementSelected(this);
	}
			
	public Color color() { return m_color; }

	/**
	 * Controls the PROPAGATION property
	 * True for 'propagate' and False for 'no propagate'.
	 */
	public boolean getPropagation()
	{
		return m_bPropagate;
	}
	
	public void setPropagation(boolean bPropagate)
	{
		m_bPropagate = bPropagate;
	}
	
	public boolean isOpaque()
	{
		return m_bOpaque;
	}
	
	public void setOpaque(boolean bOpaque)
	{
		m_bOpaque = bOpaque;
	}

	public boolean isAnyRelatedItemOpaque()
	{
		return itemStreamRecursive().anyMatch( item -> RvColorHelper.isOpaqueConsistency( item.overridenTransparency()));
	}

	
	public void setColor(Color color)
	{
		// The PROPAGATE property drives both whether the change fires events and whether shapes
		// are redrawn.
		boolean b = (boolean) getValue(GroupProperty.PROPAGATE);
		
		setColor(color, b, b);
	}
	
	@Override
	public void setColor(Color color, boolean bFireEvent, boolean bFireEventRedrawShapeInPanels)
	{
		// Only bFireEvent is passed on. RvGroupStructure applies the color to this group.
		RvGroupStructure.setGroupColor(this, color, bFireEvent);
	}	
	
	public void setTransparency(boolean value)
	{
		// The PROPAGATE property decides whether the opacity change also reaches the child groups.
		boolean bPropagateToChildren = (boolean) getValue(GroupProperty.PROPAGATE);
		
		RvGroupStructure.setGroupTransparency(this, value, bPropagateToChildren);
	}

	/**
	 * simple access to the appState: no event throwing there
	 */
	public RvAppState appState()
	{
		return m_appState;
	}
	
	/**
	 * Modify the display settings of a group of items
	 */
	public void setDisplaySettings(Boolean drawnin360, Boolean drawn2D, Boolean drawn3D, Boolean displayname,
			Boolean displaycomment, boolean bFireGroupDrawnModifiedEvent)
	{
		// A null argument leaves that setting untouched. The wait cursor is set first, and the
		// yield gives the UI thread a chance to show it before the item loop runs.
		if (appState() != null) appState().setApplicationWaitCursor(null);
		Thread.yield(); // to try and let the wait cursor be set to the correct state...
		
		// Items are updated in memory right away. Only the view flags are collected for a batched
		// database write.
		List<RvDEItem> realItemsToUpdateLaterInDB = updateItemsNowOrLater( drawnin360, drawn2D, drawn3D, displayname, displaycomment);
		
		updateItemsInDatabaseNow(drawnin360, drawn2D, drawn3D, realItemsToUpdateLaterInDB);
		
		if (bFireGroupDrawnModifiedEvent)
		{
			fireEvent(RvDEItemEvent.Type.GROUP_DRAWN_MODIFIED, false, null);
		}
		
		RvAppState appState = appState();
		if (appState != null)
		{
			// Turning 3D display on forces the 3D view to appear. Any explicit 3D value, true or
			// false, also schedules a 3D view update.
			if(Boolean.TRUE.equals(drawn3D))
			{
				appState.performAfterAction(RvAppState.OperationType.FORCE_SHOW_3DVIEW, null);
			}
		
			if(drawn3D!=null)
				appState.performAfterAction(RvAppState.OperationType.UPDATE_3DVIEW, null);
			
			appState().setApplicationDefaultCursor(null);
		}
	}	
	
	private void updateItemsInDatabaseNow(Boolean drawnin360, Boolean drawn2D, Boolean drawn3D,
			List<RvDEItem> vItemsToUpdate)
	{
		// Nothing is written for transient groups or when the DE has no database manager.
		// Otherwise the write runs in a background task.
		if (getDE() != null && getDE().databaseManager() != null && !RvDE.isTransient(this))
		{
			final RvTask task = new RvTask( null)
			{
				@Override 
				public Integer doInBackground()
				{
					super.doInBackground();
	
					// Only the flags that were given are sent, stored as 1 or 0. For example,
					// drawn2D false alone sends DISPLAYEDINTOPVIEW=0 and leaves the other columns
					// alone.
					RvConfigurationManager mgr = new RvConfigurationManager();
					if(drawnin360 != null)
					{
						mgr.setConfigurationItem("DISPLAYEDINPOVVIEW", Boolean.TRUE.equals(drawnin360)?1:0);
					}
	
					if(drawn2D != null)
					{
						mgr.setConfigurationItem("DISPLAYEDINTOPVIEW", Boolean.TRUE.equals(drawn2D)?1:0);
					}
	
					if (drawn3D != null)
					{
						mgr.setConfigurationItem("DISPLAYEDIN3D", Boolean.TRUE.equals(drawn3D)?1:0);
					}
					
					// A single partial update covers every collected item, in place of one write
					// per item.
					RvDEItemGroup.this.getDE().databaseManager().updatePartialDEItems(vItemsToUpdate, mgr);
					Rvlog.logger.debug("setDisplaySettings : done updating in DB => nb items updated = " + vItemsToUpdate.size() + "");
					
					return null;
				}
			};
	
			task.execute();
		}
	}
	
	private List<RvDEItem> updateItemsNowOrLater(Boolean drawnin360, Boolean drawn2D, Boolean drawn3D,
			Boolean displayname, Boolean displaycomment)
	{
		// Events are off for the per-item setters, so a group change does not produce one event
		// per item.
		List<RvDEItem> realItemsToUpdateLaterInDB = new ArrayList<>();
		
		boolean bFireEvent = false;
	
		forAllItemsRecursive(item ->
		{
			// An item whose name or comment overlay changed fires its specific-data event at once
			// and is not added to the deferred list, even if its view flags changed too.
			boolean bMustUpdateInDBRightNow = false;
			boolean bMustUpdateInDBLater = false;
	
			if(drawnin360 != null && item.isDrawnOnPovView() != drawnin360)
			{
				bMustUpdateInDBLater = true;
				
				item.setDrawnOnPovView(drawnin360, bFireEvent);
			}
	
			if(drawn2D != null && item.isDrawnOnTopView() != drawn2D)
			{
				bMustUpdateInDBLater = true;
				
				item.setDrawnOnTopView(drawn2D, bFireEvent);
			}
	
			if(drawn3D != null && item.isDrawnOn3DView() != drawn3D)
			{
				bMustUpdateInDBLater = true;

				// The 3D flag is set through the raw setter, without events, unlike the POV and
				// top flags.
				item.setDrawnOn3DView_DUM(drawn3D);
			}
			
			if(displayname != null && item.isNameOverlayShown() != displayname)
			{
				bMustUpdateInDBRightNow = true;
				item.setDisplayOverlayName(displayname, true, bFireEvent);
			}
			
			if(displaycomment != null && item.isCommentOverlayShown() != displaycomment)
			{
				bMustUpdateInDBRightNow = true;
	
				item.setDisplayOverlayComments(displaycomment, true, bFireEvent);
			}
	
			// Items with no actual change go to neither path.
			if(bMustUpdateInDBRightNow)
			{
				item.fireEventSpecificDataModified(false);
			}
			else if(bMustUpdateInDBLater)
			{
				realItemsToUpdateLaterInDB.add(item);
			}
		});
		return realItemsToUpdateLaterInDB;
	}
	
	/**
	 * the BB is DIFFERENT FROM the bounding volume,
	 *   it is just the surrounding BOX that includes the group items and sub-groups
	 */
	@Override
	public synchronized RvBoundingBox getBoundingBox() 
	{
		// While loading, an empty box is returned without caching it, so the real box is computed
		// once loading is done and not frozen from partial data.
		if(m_boundingBox == null)
		{
			if (!isLoaded())
			{
				return new RvBoundingBox();
			}

			computeBoundingBox();
		}
		
		return m_boundingBox;
	}
	
	private void computeBoundingBox()
	{
		// The box is a union of valid item boxes and child boxes. Invalid or empty parts are
		// skipped, so a group without geometry keeps an empty box.
		m_boundingBox = new RvBoundingBox();
		
		// compute bounding box of group items ... recursively
		
		for(RvDEItem item : m_items)
		{
			RvBoundingBox itemBB = item.getBoundingBox();
			if(RvBoundingBox.isValid(itemBB))
			{
				m_boundingBox.add(itemBB);
			}
		}
		
		for(RvDEItemGroup child : m_children)
		{
			// Each child returns its cached box or computes it first, so the recursion only
			// reaches dirty branches.
			RvBoundingBox childBB = child.getBoundingBox();
			if(RvBoundingBox.isValid(childBB))
			{
				m_boundingBox.add(childBB);
			}
		}
	}
	
	
	public Object invoke(String name)
	{
		// String-keyed lookup used through the varargs overload. Both date keys and any unknown
		// name return null.
		switch(name)
		{
		case "userName": return name();
		case "name": return name();
		case "comments": return getComments();
		case "dateCreationString": return null;
		case "dateLastModifiedString": return null;
		}
		return null;
	}
	
	@Override
	public boolean setCommentOverlayShown(boolean bShowComments, boolean bFireGroupDrawnModifiedEvent)
	{
		// Each overlay and view setter passes only its own setting and null for the rest, so the
		// other display states are left alone.
		setDisplaySettings(null, null, null, null, bShowComments, bFireGroupDrawnModifiedEvent);
		
		return true;
	}
	
	@Override
	public void setNameOverlayShown(boolean bShowNames, boolean bFireGroupDrawnModifiedEvent)
	{
		setDisplaySettings(null, null, null, bShowNames, null, bFireGroupDrawnModifiedEvent);
	}
	
	@Override
	public void setDrawnOnPovView(boolean drawnin360, boolean bFireGroupDrawnModifiedEvent)
	{
		setDisplaySettings(drawnin360, null, null, null, null, bFireGroupDrawnModifiedEvent);		
	}
	
	public void setDrawnOnPovView(RvConfigurationManager mgr)
	{
		// The manager must hold Boolean entries "VALUE" and "FIRE EVENT". A missing entry fails
		// when it is unboxed.
		boolean val = (boolean) mgr.getConfigurationItem("VALUE");
		boolean bFireEvent = (boolean) mgr.getConfigurationItem("FIRE EVENT");

		setDrawnOnPovView(val, bFireEvent );
		
	}	
	
	@Override
	public void setDrawnOnTopView(boolean drawnin2D, boolean bFireGroupDrawnModifiedEvent)
	{
		setDisplaySettings(null, drawnin2D, null, null, null, bFireGroupDrawnModifiedEvent);
	}
	
	public void setDrawnOnTopView(RvConfigurationManager mgr)
	{
		boolean val = (boolean) mgr.getConfigurationItem("VALUE");
		boolean bFireEvent = (boolean) mgr.getConfigurationItem("FIRE EVENT");

		setDrawnOnTopView(val, bFireEvent );
	}
	
	@Override
	public void setDrawnOn3DView(boolean drawnin3D, boolean bFireGroupDrawnModifiedEvent)
	{
		setDisplaySettings(null, null, drawnin3D, null, null, bFireGroupDrawnModifiedEvent);		
	}
	
	public void setDrawnOn3DView(RvConfigurationManager mgr)
	{
		boolean val = (boolean) mgr.getConfigurationItem("VALUE");
		boolean bFireEvent = (boolean) mgr.getConfigurationItem("FIRE EVENT");

		setDrawnOn3DView(val, bFireEvent );
	}
	
	@Override
	public boolean isDrawnOnTopView()
	{
		// True only if every direct item and every descendant group is drawn. An empty group or an
		// empty branch counts as drawn.
		for(RvDEItem item : m_items)
		{
			if(!item.isDrawnOnTopView())
			{
				return false;
			}
		}
		
		if(m_children != null)
		{
			for(RvDEItemGroup grp : m_children)
			{
				if(!grp.isDrawnOnTopView())
				{
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * true if ALL items are on the 3D view
	 */
	@Override
	public boolean isDrawnOn3DView()
	{
		// Same rule as the top view. A single hidden item anywhere in the subtree makes the whole
		// group report false.
		for(RvDEItem item : m_items)
		{
			if(!item.isDrawnOn3DView())
			{
				return false;
			}
		}
		
		for(RvDEItemGroup grp : m_children)
		{
			if(!grp.isDrawnOn3DView())
			{
				return false;
			}
		}
		
		return true;
	}
	
	@Override
	public boolean isDrawnOnPovView()
	{
		for(RvDEItem item : m_items)
		{
			if(!item.isDrawnOnPovView())
			{
				return false;
			}
		}
		
		if(m_children != null)
		{
			for(RvDEItemGroup grp : m_children)
			{
				if(grp == null || !grp.isDrawnOnPovView())
				{
					return false;
				}
			}
		}
		
		return true;
	}

	/**
	 * Allow to know if a group is displayed in a panel
	 */
	public boolean isDrawnInPanel(RvPanel panel)
	{
		// Same mapping as checkIfShouldBeDisplayed, but without its null check, so panel must not
		// be null.
		switch(panel.frameType())
		{
		case POV: 
			return isDrawnOnPovView();
		case TOP_VIEW:
			return isDrawnOnTopView();
		case VIEW3D:
			return isDrawnOn3DView();
			
		default: return false;
		}
	}
	
	/**
	 * This returns true only if the comments of all items and sub-groups are shown
	 */
	@Override
	public boolean isCommentOverlayShown()
	{
		for(RvDEItem item : m_items)
		{
			if(!item.isCommentOverlayShown())
			{
				return false;
			}
		}
		
		for(RvDEItemGroup grp : m_children)
		{
			if(!grp.isCommentOverlayShown())
			{
				return false;
			}
		}
		
		return true;
	}
	
	@Override
	public boolean isNameOverlayShown()
	{
		for(RvDEItem item : m_items)
		{
			if(!item.isNameOverlayShown())
			{
				return false;
			}
		}
		
		for(RvDEItemGroup grp : m_children)
		{
			if(!grp.isNameOverlayShown())
			{
				return false;
			}
		}
		
		return true;
	}
	
	public void setColor_DUM(Color col)
	{
		// Assigns the color without any event or propagation. col must not be null.
		if (col.equals(m_color))
		{
			return;
		}

		m_color = col;
	}
	
	@Override
	public boolean setName(String s, boolean bFireEvent)
	{
		// Renaming to the same name returns false and fires nothing, so callers can use the result
		// to know whether a rename happened.
		if (m_name.equals(s)) return false;

		m_name = s;
		
		if(bFireEvent)
		{
			fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false, RvDEItemGroup.GroupModificationDetail.name);
		}

		return true;
	}
		
	@Override
	public long id() { return m_id; }
	
	public void setIdForced_DUM(long val)
	{
		m_id = val;
	}
	
	public void setGroupStructureNode(RvGroupStructureNode gsNode)
	{
		m_gsNode = gsNode;
	}
	
	public RvGroupStructureNode getGroupStructureNode()
	{
		return m_gsNode;
	}
	
	public RvDE getDE()
	{
		// Resolves the DE through the group-structure node. A group outside any structure has no
		// DE, which makes setLocked and the database paths skip their work.
		return m_gsNode == null || m_gsNode.structure() == null ? null : m_gsNode.structure().getDE();
	}
	
	/**
	 * Direct access to the items of the Group.
	 * @deprecated Please use safeItemList()
	 * */
	@Deprecated
	public List<RvDEItem> items()
	{
		// Returns the live list, and its changes bypass the point counters and the bounding-box
		// invalidation.
		return m_items;
	}

	/**
	 * @return The items of the Group as a New ArrayList.
	 */
	public List<RvDEItem> safeItemList()
	{
		// A snapshot: later changes to the group do not affect it, and changes to it do not affect
		// the group.
		return new ArrayList<>(m_items);
	}
	
	/**
	 * Force group ids to be incremented according to what has already been created in the hosting project
	 * Note that we assume a unique ID accross the whole DE, aka for all groups
	 * @param lastGroupId id of the last group already created
	 * @param incr the increment added to lastGroupId for each new id
	 */
	public void forceGroupIds_NoEventFired(AtomicLong lastGroupId, int incr)
	{
		// IDs are left untouched once the group belongs to a project with a DE.
		if (getRelatedProject() != null && getRelatedProject().getDE()!=null)
		{
			// if project already set, we do not want to change any id...  
			return;
		}

		RvGroupStructureNode gsnode = getGroupStructureNode();

		// Each new ID is the counter plus incr. For example, a counter at 100 with incr 1 gives
		// this group 101 and leaves the counter at 101 for the next group.
		setIdForced_DUM(lastGroupId.addAndGet(incr));
		
		if(gsnode != null)
		{
			// The structure node and every direct item are re-pointed to this group, so they
			// follow the new ID.
			gsnode.setGroup(this);
		}

		// Only direct items are re-linked here. Child groups re-link their own items in the
		// recursive calls.
		forAllItems( (item) -> {
			// update item group reference
			item.setGroup_DUM(this)  ;
		});
		forAllChildrenRecursive( (child) -> 
		{
			child.forceGroupIds_NoEventFired(lastGroupId, incr);
		} );

	}

	/**
	 * @return a copy of the items of this group whose class id is in itemsOfTheseTypes
	 *   (all items if itemsOfTheseTypes is null), or null if the group has no item
	 */
	public List<RvDEItem> getItemsCopyList(List<Integer> itemsOfTheseTypes)
	{
	
		// Returns null for a group without items, but an empty list when items exist and none
		// matches the given class IDs.
		if( m_items.isEmpty() )
			return null;

		List<RvDEItem> filteredItems = new ArrayList<RvDEItem>();
		if (itemsOfTheseTypes == null)
		{
			filteredItems.addAll(m_items);
		}
		else
		{
			for(RvDEItem item : m_items)
			{
				if (itemsOfTheseTypes.contains(item.classId()))
					filteredItems.add(item);
			}
		}	
		
		return filteredItems;
	}
	
	public RvDEItemGroup()
	{
		// The no-argument form leaves the app state null. Such groups never update a share status
		// through setDirtyShare.
		this(null);
	}
	
	public RvDEItemGroup(RvAppState appState)
	{
		super();
		
		// Every new group starts named "DEFAULT" until setName or a reader assigns its real name.
		m_name = "DEFAULT";
		m_appState = appState;
	}

	public void addItem_DUM(RvDEItem item)
	{
		if(item == null)
		{
			return;
		}
		
		// Duplicates are ignored, so an item's high-def counts are added only once. The box is
		// invalidated up to the root.
		if(!m_items.contains(item))
		{
			m_items.add(item);
			m_itemsNbPoints3DHR += item.nbPoints3DHR();
			m_itemsNbTriangles3DHR += item.nbTriangles3DHR();

			// => also bounding box changed, since we probably increased the size in one direction
			setDirtyBoundingBox(true, false);
		}
	}
	
	public void linkItemToGroup_DUM(RvDEItem item)
	{
		// Links both directions: the group lists the item and the item points back to this group.
		addItem_DUM(item);
		item.setGroup_DUM(this);		
	}
	
	public boolean removeItem_DUM(RvDEItem item)
	{
		// Returns false and changes nothing when the item is not here. Otherwise it subtracts
		// exactly what addItem_DUM added.
		if(!m_items.contains(item))
		{
			return false;
		}
	
		m_items.remove(item);
		m_itemsNbPoints3DHR -= item.nbPoints3DHR();
		m_itemsNbTriangles3DHR -= item.nbTriangles3DHR();
	
		// => also bounding box changed, since we probably changed the size in one direction
		setDirtyBoundingBox(true, false);
	
		return true;
	}

	/**
	 * Use this function to verify if an item is contained.
	 */
	public boolean containsItem(RvDEItem item)
	{
		return m_items.contains(item) ;

	}
	
	/**
	 * Create groups and items for a VR project by cloning all existing items (as boxes, cylinders,
	 * spheres or meshes) and put them all in a new group structure.
	 * @param appstate
	 */
	public void preparationVRRecursive(RvAppState appstate, RvDEItemGroup parentGroup)
	{
		// Without a project DE nothing is created and an error is logged.
		RvProject project = getRelatedProject();
		RvDE de = project != null ? project.getDE() : null;
		if(de == null)
		{
			Rvlog.logger.error(" group has no related project! failed to export for VR ");
			return;
		}

		RvDEItemGroup activeGroup = de.getActiveGroup(true);
		
		RvDEItemGroup cloneGroup = new RvDEItemGroup( appstate );
		// The "_VR" suffix is added only when the target parent is the active group, which is the
		// case for the top-level call from preparationVR. Clones of sub-groups keep their names.
		String name = parentGroup != activeGroup ? name() : name()+"_VR" ;
		cloneGroup.setName(name, false);
		cloneGroup.setColor_DUM(color());

		Date thisGroupDateCreation = new Date();
		cloneGroup.setDateCreation(thisGroupDateCreation);
		cloneGroup.setDateModified(thisGroupDateCreation, false);

		// The clone group is registered in the DE under the parent's structure node before any
		// item is added to it.
		RvGroupStructureNode cloneGroupGsNode = de.processAddGroup( cloneGroup, parentGroup.getGroupStructureNode(), true);
		
		// for each item: get its description, generate an object from it
		for(RvDEItem item : m_items)
		{
			RvDEItem newItem = null;
			// Boxes, cylinders and spheres are rebuilt from their textual description. Every other
			// item type is rebuilt as a mesh item from its geometry and matrix.
			if (item instanceof RvGenericBoxItem)
			{
				// get the description
				RvGenericBoxItem rvGenericBoxItem = (RvGenericBoxItem) item;
				String myDescription = rvGenericBoxItem.getMyDescription();

				// make the object
				RvGenericBoxItem cloneItem = new RvGenericBoxItem();
				cloneItem.instantiateSpecificFieldsWithThisDescription(myDescription, project.getSiteStructure());
				cloneItem.setFullyCreated(true);
				cloneItem.doneCreating_DUM();
				newItem = cloneItem;
			}
			else if (item instanceof RvGenericCylinderItem)
			{
				// get the description
				RvGenericCylinderItem rvGenericCylinderItem = (RvGenericCylinderItem) item;
				String myDescription = rvGenericCylinderItem.getMyDescription();
				
				// make the object
				RvGenericCylinderItem cloneItem = new RvGenericCylinderItem();
				cloneItem.instantiateSpecificFieldsWithThisDescription(myDescription, project.getSiteStructure());
				cloneItem.setFullyCreated(true);
				cloneItem.doneCreating_DUM();
				newItem = cloneItem;
			}
			else if (item instanceof RvSphereItem)
			{
				// get the description
				RvSphereItem rvSphereItem = (RvSphereItem) item;
				String myDescription = rvSphereItem.getMyDescription();
				
				// make the object
				RvSphereItem cloneItem = new RvSphereItem();
				cloneItem.instantiateSpecificFieldsWithThisDescription(myDescription, project.getSiteStructure());
				cloneItem.setFullyCreated(true);
				cloneItem.doneCreating_DUM();
				newItem = cloneItem;
			}
			else 
			{
				// The mesh keeps its own transform, copied onto the new mesh item before
				// compiling.
				RvPrimIndexedMesh theFusion = item.getMesh();	
				RvMeshItem theFusionItem =new RvMeshItem(appstate, project);
				theFusionItem.setTransformationMatrix_DUM( theFusion.getTransformMatrix());
				theFusionItem.compileWithThisPrimitive( theFusion, true);
				newItem = theFusionItem;
				
			}
			newItem.name(item.getName(),false);
			newItem.setDateCreation(new Date());
			
			newItem.setDateModified(newItem.dateCreation(), false);
			newItem.setCreatorName(appstate.userName());
			
			// Each clone is added to the new group's structure node, then its geometry not needed
			// after insertion is freed.
			de.processAddItem( newItem, cloneGroupGsNode, new RvElementStatusFlag( false,  false, false), true, -1, null);
			
			newItem.freeUnecessaryGeometry();
			
		}
		
		// Child groups are cloned under the clone group, so the copied tree has the same shape as
		// the source.
		for(RvDEItemGroup child : m_children)
		{
			child.preparationVRRecursive( appstate,  cloneGroup);
		}
	}

	/**
	 * Create groups and items for a VR project under the active group
	 * @param appstate
	 */
	public void preparationVR(RvAppState appstate)
	{
		// The whole copy lands under the DE's active group, and one STRUCTURE_MODIFIED event is
		// fired for it at the end.
		IRvProject project = RvProjectManager.getRelatedProject(this);
		RvDE de = project.getDE();
		RvGroupStructure groupStructure = project.getGroupStructure();

		RvDEItemGroup activeGroup = de.getActiveGroup(true);
		
		preparationVRRecursive(appstate, activeGroup);

		groupStructure.fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, activeGroup.getGroupStructureNode(), false, null);
	}



	/**
	 * Adds a primitive item for each mesh item of the group (recursively)
	 * for which a primitive can be created.
	 */
	public void convertToPrimitivesWhenPossible()
	{
		IRvProject project = RvProjectManager.getRelatedProject(this);
		
		// Only items whose class ID is in this one-entry list are converted. The cast to
		// RvMeshItem below relies on that filter.
		List<Integer> itemsOfTheseTypes = new ArrayList<Integer>();
		itemsOfTheseTypes.add(3416);
		
		
		this.forAllItemsRecursive((item) -> {
			if (itemsOfTheseTypes != null)
			{
				if (!itemsOfTheseTypes.contains(item.classId()))
				{
					return;
				}
			}			
			
			RvMeshItem theItem = (RvMeshItem) item;
			
			RvDEItem primItem = theItem.tryCreatePrimitiveItem();
			if (primItem == null) return;

			// Each primitive created is introduced into this group, whichever sub-group holds its
			// source, and keeps the source's view flags.
			primItem.introduceToDE(
						this ,null, 
						primItem.isDrawnOn3DView(), primItem.isDrawnOnPovView() , primItem.isDrawnOnTopView()
						,true);

		} );
		
		RvGroupStructure groupStructure = project.getGroupStructure();
		groupStructure.fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, getGroupStructureNode(), false, null);
	}
	

	public static List<String> 	getLinesASCII (BufferedReader bufferedReader)
	{

		// Reads until end of stream. On an IOException the lines read so far are returned and the
		// error is only logged at debug level.
		List<String> lines = new ArrayList<>();
		
		String line = null;
		boolean bDone = false;
		try
		{
			while(!bDone)
			{
				line = bufferedReader.readLine();
				if(line == null)
				{
					bDone = true;
				}
				else
				{
					lines.add( line);
				}
			}
		}
		catch(IOException e)
		{
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		
		return lines;
		
	}
	
	/**
	 * This reader uses a buffered list and delegates to the line by line content
	 * analyser...
	 */
	public static RvBaseOBS readASCII(BufferedReader bufferedReader)
	{
		
		// A null reader returns null. Otherwise the whole input is buffered and parsed from index
		// 0.
		if( bufferedReader == null ) return null;
		
		List<String> lines = getLinesASCII(bufferedReader);
	
		if( lines == null ) return null;
		
		RvMutable.Int iLine = new RvMutable.Int(0);

		// The line index is shared by reference with the recursive parser, which advances it as it
		// consumes lines.
		return readASCII(lines, iLine);
		
	}
	
	public static  String readStringFieldASCII (List<String> lines, RvMutable.Int iLine, String tagEnd)
	{

		// Lines are gathered until tagEnd and joined with "\n". For example, "a", "b", "END
		// COMMENTS" gives "a\nb" and leaves the index after the end tag.
		String str = "";
		String line;
		
		boolean bDone = false;
		while(!bDone)
		{
		
		
			if(iLine.get() >= lines.size())
			{
				bDone = true;
				break;
			}
		
		
		
			line = lines.get(iLine.get()); iLine.increment();
			
			
			// The end tag must match the whole line exactly. Running out of lines ends the field
			// with what was gathered.
			if(line.equals(tagEnd))
			{
				bDone = true;
				break;
			}	
		
			if(str.equals(""))
			{
				str = line;
			}
			else
			{
				str += "\n" + line;
			}
		}
		
		return str;
	}
	
	public static String[] getKeyVal(String line, String separator) 
	{
		// extracting key / info from the line
		String[] tmpSplit = line.split(separator);

		// The separator is a regular expression for split. "NAME :: Pump A" split on "::" gives
		// key "NAME" and value "Pump A". A line without the separator gives its whole trimmed text
		// as key and an empty value.
		String tag = tmpSplit[0].trim();

		String dataStr = "";
		if(tmpSplit.length >= 2)
		{
			dataStr = tmpSplit[1].trim();
			if(tmpSplit.length > 2)
			{
				// Extra separators inside the value are replaced by single spaces. "A::B::C" gives
				// key "A" and value "B C".
				for(int i = 2 ; i < tmpSplit.length ; i++)
				{
					dataStr += " " + tmpSplit[i].trim();
				}
			}
		}
		
		String keyVal[] = new String[2];
		
		keyVal[0] = tag;
		keyVal[1] = dataStr;
		return keyVal;
	}


	/**
	 * This reader should read things on a list of strings and go further in the list.
	 * => IMPORTANT, the index of the string is passed thru a mutable integer
	 * @param lines the lines of the text file
	 * @param iLine index of the current line, advanced while reading
	 */
	public static RvBaseOBS readASCII(List<String> lines, RvMutable.Int iLine)
	{
		// Parses one group block into an RvBaseOBS, storing plain key-value lines in its data
		// manager, until GROUP END or the end of the lines. The opening "GROUP" line, when
		// present, becomes a key with an empty value.
		RvBaseOBS currOBS = new RvBaseOBS();
		RvConfigurationManager mgr = currOBS.dataManager();

		
		boolean bDoneGroupDesc = false;
		while(!bDoneGroupDesc)
		{
		
		
			if(iLine.get() >= lines.size())
			{
				bDoneGroupDesc = true;
				break;
			}
		
		
		
			String line = lines.get(iLine.get()); iLine.increment();
			
			if(line == null)
			{
				continue;
			}
			
			// The split uses the trimmed separator, so "ID :: 5" and "ID::5" both give key "ID".
			String keyVal[] = getKeyVal(line, ASCII_SEPARATOR.trim());
			String tag = keyVal[0];
			String dataStr = keyVal[1];
			
			// using a switch / case to read all the fields
			switch(tag)
			{
			case ASCII_TAG_GROUP_COMMENTS_BEGIN:
			case ASCII_TAG_GROUP_METADATA_BEGIN:
			{
				String tagEnd = "";
				if(tag.equals(ASCII_TAG_GROUP_COMMENTS_BEGIN))
				{
					tagEnd = ASCII_TAG_GROUP_COMMENTS_END;
				}
				else if(tag.equals(ASCII_TAG_GROUP_METADATA_BEGIN))
				{
					tagEnd = ASCII_TAG_GROUP_METADATA_END;	
					
				}
				// Comments and metadata span several lines and are stored as one string under
				// their begin tag.
				mgr.setConfigurationItem(tag, readStringFieldASCII( lines, iLine,tagEnd) );
				break;
			}
				
			case ASCII_TAG_GROUP_ITEMS_BEGIN:
			{

				List<RvConfigurationManager> attachedItemsDesc = new ArrayList<>();
				// The list is stored before it is filled, under the same key as the count line, so
				// the count string is replaced.
				mgr.setConfigurationItem(ASCII_TAG_GROUP_NB_ITEMS, attachedItemsDesc);
				
				boolean bDoneItems = false;
				while(!bDoneItems)
				{
					if(iLine.get() >= lines.size())
					{
						bDoneItems = true;
						break;
					}
					line = lines.get(iLine.get()); iLine.increment();
					
					// Within the items block only ITEM lines start an item and END ITEMS closes
					// it. Other lines are skipped.
					if(line.equals(ASCII_TAG_ITEM_BEGIN))
					{
						RvConfigurationManager mgrItem = RvDEItem.readASCII(lines, iLine);
						if (mgrItem != null)
							attachedItemsDesc.add(mgrItem);
					}
					else if(line.equals(ASCII_TAG_GROUP_ITEMS_END))
					{
						bDoneItems = true;
					}
					
				}			
			} break;
			case ASCII_TAG_GROUP_CHILDREN_BEGIN:
			{
				// here we loop on the subgroups, using a recursive call
				boolean bDoneChildren = false;
				while(!bDoneChildren)
				{
					if(iLine.get() >= lines.size())
					{
						bDoneChildren = true;
						break;
					}
					line = lines.get(iLine.get()); iLine.increment();
					
					if(line.equals(ASCII_TAG_GROUP_BEGIN))
					{
						// Each nested GROUP line starts a recursive read that consumes lines up to
						// its own GROUP END, then the loop resumes at the next line.
						RvBaseOBS childOBS = readASCII(lines, iLine);
						currOBS. addChild(childOBS);
					}
					else if(line.equals(ASCII_TAG_GROUP_CHILDREN_END))
					{
						bDoneChildren = true;
					}
					
				}
			} break;
			case ASCII_TAG_GROUP_END:
			{
				// GROUP END ends this group's block and hands control back to the caller's
				// children loop.
				bDoneGroupDesc = true;
			} break;
			
			default:
				// Any other line, including "ID", "NAME" and the "children :: n" count, is kept as
				// a string value under its key.
				mgr.setConfigurationItem(tag, dataStr);
				break;
			
			}
			
		}
		return currOBS;
	}

	
	
	
	public void writeASCII(PrintWriter out)
	{
		// This layout is what readASCII expects: one "key :: value" line per field, multi-line
		// blocks between begin and end tags, then item and child sections.
		out.println(ASCII_TAG_GROUP_BEGIN);
		out.println(ASCII_TAG_GROUP_ID + ASCII_SEPARATOR + m_id);
		out.println(ASCII_TAG_GROUP_NAME + ASCII_SEPARATOR + m_name);
		out.println(ASCII_TAG_GROUP_COLOR + ASCII_SEPARATOR + m_color.getRed() + " " + m_color.getGreen() + " " + m_color.getBlue());
		// A root group writes 0 as its father ID.
		int fatherId = 0;
		if (m_parent != null)
		{
			fatherId = (int)m_parent.id();
		}
		out.println(ASCII_TAG_GROUP_FATHER_ID + ASCII_SEPARATOR + fatherId);
		
		// Comments, hyperlink and metadata blocks are written only when present. readASCII then
		// simply finds no entry for them.
		if(m_comment != null && !m_comment.equals(""))
		{
			out.println(ASCII_TAG_GROUP_COMMENTS_BEGIN);
			out.println(m_comment);
			out.println(ASCII_TAG_GROUP_COMMENTS_END);
		}

		if(!RvUtil.isNullOrEmpty(m_hyperPath))
		{
			out.println(ASCII_TAG_GROUP_HYPERLINK + ASCII_SEPARATOR + m_hyperPath.toString());
		}

		out.println(ASCII_TAG_GROUP_CREATORID + ASCII_SEPARATOR + m_creatorId);

		if(!m_metadataSet.isEmpty())
		{
			out.println( ASCII_TAG_GROUP_METADATA_BEGIN );
			String str = m_metadataSet.serialize();
			out.println(str);
			out.println( ASCII_TAG_GROUP_METADATA_END );
		}
		
		// A snapshot is written, so the count line and the items written always agree even if the
		// group changes during the write.
		List<RvDEItem> items = safeItemList();
		out.println(ASCII_TAG_GROUP_NB_ITEMS + ASCII_SEPARATOR + items.size());
		out.println(ASCII_TAG_GROUP_ITEMS_BEGIN);
		
		items.forEach((i)-> i.writeASCII(out));

		out.println(ASCII_TAG_GROUP_ITEMS_END);

		// write sub groups now:
		out.println(ASCII_TAG_GROUP_NB_CHILDREN + ASCII_SEPARATOR  + m_children.size());
		out.println(ASCII_TAG_GROUP_CHILDREN_BEGIN);

		// Children are written recursively between BEGIN CHILDREN and END CHILDREN, each framed by
		// its own GROUP and GROUP END lines.
		m_children.forEach((group) -> group.writeASCII(out));

		out.println(ASCII_TAG_GROUP_CHILDREN_END);
		
		
		out.println(ASCII_TAG_GROUP_END);
	}
	
	/**
	 * writes the basic information for the given group
	 * Does not write whether the group is a default group...
	 * @param params
	 */
	public void writeBinary(@NotNull WriteBinaryParameters params)
	{
		// When an ID map is supplied, its entry replaces the group's own ID. Without a map, or
		// without an entry, the own ID is written, narrowed to int.
		Long groupIdInMap = params.getMapGroupIds() != null ? params.getMapGroupIds().get(this) : null;
		int groupId = groupIdInMap != null ? (int)groupIdInMap.longValue() : (int)m_id;

		int parentGroupId = 0;
		// The parent ID is written only through the map. Without a map, or when the parent has no
		// entry, 0 is written as for a root.
		if(m_parent != null && params.getMapGroupIds() != null)
		{
			Long parentGroupIdInMap = params.getMapGroupIds().get(m_parent);
			parentGroupId = parentGroupIdInMap != null ? (int)parentGroupIdInMap.longValue() : 0;
		}

		try
		{
			DataOutputStream dataOut = params.getDataOut();

			// Field order must match readBinaryDum. The "light" format writes ID, name, color,
			// parent and creation time; the full format adds comment, hyperlink, creator,
			// last-modified time and metadata.
			if(params.getFormat().equals("light"))
			{
				dataOut.writeInt(groupId);
				dataOut.writeUTF(m_name);
				dataOut.writeInt(m_color.getRGB());
				dataOut.writeInt(parentGroupId);
				dataOut.writeLong(m_dateCreation != null ? m_dateCreation.getTime() : 0L);
			}
			else
			{
				dataOut.writeInt(groupId);
				dataOut.writeUTF(m_name);
				dataOut.writeInt(m_color.getRGB());
				dataOut.writeInt(parentGroupId);
				dataOut.writeUTF(m_comment != null ? m_comment : "");
				dataOut.writeUTF(m_hyperPath.toString());
				dataOut.writeInt(m_creatorId);
				dataOut.writeLong(m_dateCreation != null ? m_dateCreation.getTime() : 0L);

				// Missing dates are written as 0 rather than skipped, so the reader always finds a
				// long at this position.
				Date dateModified = dateLastModified();
				dataOut.writeLong(dateModified != null ? dateModified.getTime() : 0L);

				// The parameters are given this group as provider before the metadata is
				// serialized with them.
				params.setProvider(this);
				dataOut.writeUTF(m_metadataSet.serialize(params));
			}
		}
		catch(Exception e)
		{
			// Write errors are logged, not thrown, so a stream can be left with a partly written
			// header.
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}
	
	/**
	 * Writes this group together with all of associated items and children/sub-groups
	 * @param data_out
	 */
	public void writeBinaryRecursive(DataOutputStream data_out, String versionId, String format, boolean exportAttachedFiles, Path attachedFilesDirectory, boolean bWithItems, boolean bForVR, @NotNull List<Class<? extends RvDEItem>> acceptedClassesForVR)
	{
		// A missing version defaults to "V1.0". The value is trimmed and lower-cased before being
		// turned into a version number.
		String formatVersion = versionId != null ? versionId : "V1.0"; 
		formatVersion = formatVersion.trim().toLowerCase();
		

		// The version number decides, through RvDEItemLegacyManager, which items are written.
		// Unsupported items are skipped entirely, with no tags.
		VersionNumber versionNumber = RvSystemDef.getVersionNumber(formatVersion);
		RvAppState appState = RvAppState.getCurrent();

		try
		{
			// Stream layout: BEGIN_GROUP, the group header, then BEGIN_ITEM, item data and
			// END_ITEM for each item, then each child group nested the same way, then END_GROUP.
			data_out.writeUTF(tagBeginGroup);	
			writeBinary(new WriteBinaryParameters().setDataOut(data_out).setVersionId(versionId).setFormat(format));
			
			if (bWithItems)
			{
				this.forAllItems( (item) -> {
	
					if(RvDEItemLegacyManager.isItemSupported(item, versionNumber))
					{
						RvDEItem itemToWrite = item;
						if ( bForVR == true)  
						{
							// The exact class is compared, so subclasses of accepted classes are
							// converted too. A converted item is written as a mesh that keeps the
							// original's name and group, with fresh dates.
							if (acceptedClassesForVR.contains(item.getClass()) == false)
							{
								// items of classes not accepted for VR are written as meshes
								RvPrimIndexedMesh theMeshVersion = item.getMesh();	
								RvMeshItem theMeshItem = new RvMeshItem(appState, getRelatedProject());
								theMeshItem.setTransformationMatrix_DUM(theMeshVersion.getTransformMatrix());
								theMeshItem.compileWithThisPrimitive( theMeshVersion, true);
								theMeshItem.setGroup_DUM( item.getGroup());

								theMeshItem.name(item.name(), false);
								theMeshItem.setDateCreation(new Date());
								theMeshItem.setDateModified(theMeshItem.dateCreation(), false);
								if (appState != null)
									theMeshItem. setCreatorName(appState.userName());
																
								itemToWrite = theMeshItem;
							}
						}
						try
						{
							data_out.writeUTF(tagBeginItem);	
							// Each item gets its own parameters, which carry the attached-file
							// export settings.
							WriteBinaryParameters params = new WriteBinaryParameters().setDataOut(data_out).setVersionId(versionId).setFormat(format).setCopyAttachedData(exportAttachedFiles).setOutputDirectory(attachedFilesDirectory).setMapGroupIds(null);
							
							itemToWrite.writeBinary( params);	
							
							data_out.writeUTF(tagEndItem);
						}
						catch(IOException e1)
						{
							Rvlog.logger.error("error in ");
							Rvlog.logger.error(Rvlog.toString(e1));
						}
					}
				});
			}
			
			// Children are written inside this group's tags, so the reader can rebuild the
			// nesting.
			this.forAllChildren( (grp) -> grp.writeBinaryRecursive(data_out, versionId, format, exportAttachedFiles, attachedFilesDirectory,bWithItems, bForVR, acceptedClassesForVR));	
			
			data_out.writeUTF(tagEndGroup);
		}
		catch(IOException e)
		{
			Rvlog.logger.error("error in writeBinaryRecursive");
			Rvlog.logger.error(Rvlog.toString(e));
		}

	}	
	
	/**
	 * Read itself and all sub-groups/items
	 * @param dis
	 * @return
	 */
	public static RvDEItemGroup readBinaryRecursive( CountingDataInputStream dis, String versionId, String format, RvDEItemGroup existingGroup, String imposedName,
			RvMetadataSet dataSet, Color col, @NotNull RvGroupStructureNode nodeStructParent,
			boolean bAddToDE, boolean bStoreInDB, boolean bIgnoreLevel, boolean bAllowTexture, Matrices.Mat4d matrixFromSrcToProjectDataMotor,
			RvElementStatusFlag statusFlag, File srcAttachedFilesDirectory, RvMessageManager messMgr, 
			long[] sections, RvConfigurationManager newItemsMgr, @NotNull AtomicInteger nbPrim, @NotNull AtomicInteger nbPrimNoInstance)
	{

		// Same version normalization as the writer, so both sides resolve the same version number.
		String formatVersion = versionId != null ? versionId : "V1.0"; 
		formatVersion = formatVersion.trim().toLowerCase();

		VersionNumber versionNumber = RvSystemDef.getVersionNumber(formatVersion);
		RvAppState appState = RvAppState.getCurrent();
		
		RvGroupStructureNode gsNode = null;
		RvDEItemGroup thisGroup = null;
		
		try
		{
			// A missing or unreadable header stops here and returns null before any group is
			// created.
			RvConfigurationManager groupInfo = RvDEItemGroup.readBinaryDum(dis, versionId, format);
			if ( groupInfo == null)
			{
				// not enough data to read next object for sure
				return null;
			}
			
			{		
				// The existing group, imposed name and metadata set apply only to this top-level
				// group. Nested groups are read with nulls for them.
				gsNode = RvGroupStructureNode.createOrUpdateGroup(existingGroup, groupInfo, appState, imposedName, dataSet, col, nodeStructParent
						, bAddToDE, bStoreInDB, messMgr);
				thisGroup = gsNode.getItemGroup();
			}
			
			boolean bDoneCurrentGroup = false;

			while(!bDoneCurrentGroup)
			{
				// Tags drive the loop: items go into this group's node, nested groups recurse with
				// this node as parent, and any ending or unknown tag closes the group.
				String tag = RvIoBinaryRV3D.readUTF(dis, "tag");

				switch(tag)
				{			
				case tagBeginItem :
					// Item data is read straight into this group's structure node.
					RvLoaderBinaryRV3D.readItemBinary(dis,versionId, format, bAllowTexture, matrixFromSrcToProjectDataMotor, statusFlag, srcAttachedFilesDirectory,
									bAddToDE, bStoreInDB, gsNode, nodeStructParent.getRelatedProject(), null, null, null, messMgr, sections, newItemsMgr, nbPrim, nbPrimNoInstance);
					break;

				case tagEndItem :
					break;
				
				case tagBeginGroup :
					// The nested call consumes its own END_GROUP. This loop then continues with
					// this group's next tag.
					readBinaryRecursive(dis,versionId, format, null, null,null
							, col,  gsNode, bAddToDE, bStoreInDB,false, bAllowTexture, matrixFromSrcToProjectDataMotor,
							statusFlag  , srcAttachedFilesDirectory , messMgr, sections,  newItemsMgr, nbPrim, nbPrimNoInstance);
					break;
					
				case tagEndGroup:
					bDoneCurrentGroup = true;
					break;
					
				// A structure tag also ends the current group. It is consumed here and not passed
				// back to the caller.
				case tagBeginStructure:
					bDoneCurrentGroup = true;
					break;
					
				case tagEndStructure:
					bDoneCurrentGroup = true;
					break;
				default:
					bDoneCurrentGroup = true;
					break;
				}
			}
		}
		catch(Exception e)
		{
			// Errors are logged and the group built so far is returned, which may be null if the
			// header failed.
			Rvlog.logger.error("error in readBinaryRecursive");
			Rvlog.logger.error(Rvlog.toString(e));
		}
		
		return thisGroup;

	}

	/**
	 * This reads the information for the given group, but not the sub-groups nor items...
	 * @param dis
	 * @param versionId
	 * @param format
	 * @return null if the data could not be read
	 */
	public static RvConfigurationManager readBinaryDum(DataInputStream dis, String versionId, String format)
	{
		if(dis == null)
		{
			return null;
		}

		RvConfigurationManager mgr = new RvConfigurationManager();

		try
		{
			// Reads exactly what writeBinary wrote for the same format. A format mismatch misreads
			// every field after the first difference.
			if(format != null && format.equals("light"))
			{
				mgr.setConfigurationItem("ID",  RvIoBinaryRV3D.readInt(dis, "ID"));
				mgr.setConfigurationItem("NAME", RvIoBinaryRV3D.readUTF(dis, "NAME"));

				// The stored int is split into RGBA components and rebuilt as a Color with alpha.
				int[] rgba = RvColorHelper.intToRGBA(RvIoBinaryRV3D.readInt(dis, "COLOR"));	// color
				mgr.setConfigurationItem("COLOR", new Color(rgba[0], rgba[1], rgba[2], rgba[3]));

				mgr.setConfigurationItem("FATHER ID", RvIoBinaryRV3D.readInt(dis, "FATHER ID"));

				Date aDate = new Date(RvIoBinaryRV3D.readLong(dis, "DATECREATION"));
				mgr.setConfigurationItem("DATECREATIONTS", new Timestamp(aDate.getTime()));

				// NB: the date last modified is NOT part of the light version...
				mgr.setConfigurationItem("DATELASTMODIFIEDTS", new Timestamp(aDate.getTime()));
			}
			else
			{
				// The full format also carries comments, hyperlink, creator, a separate
				// last-modified time and serialized metadata. In the light format the
				// last-modified time is copied from the creation time.
				mgr.setConfigurationItem("ID",  RvIoBinaryRV3D.readInt(dis, "ID"));
				mgr.setConfigurationItem("NAME", RvIoBinaryRV3D.readUTF(dis, "NAME"));

				int[] rgba = RvColorHelper.intToRGBA(RvIoBinaryRV3D.readInt(dis, "COLOR"));	// color
				mgr.setConfigurationItem("COLOR", new Color(rgba[0], rgba[1], rgba[2], rgba[3]));

				mgr.setConfigurationItem("FATHER ID", RvIoBinaryRV3D.readInt(dis, "FATHER ID"));

				mgr.setConfigurationItem("COMMENTS", RvIoBinaryRV3D.readUTF(dis, "COMMENTS"));

				mgr.setConfigurationItem("HYPERLINK", RvIoBinaryRV3D.readUTF(dis, "HYPERLINK"));

				mgr.setConfigurationItem("CREATORID", RvIoBinaryRV3D.readInt(dis, "CREATORID"));

				Date aDate = new Date(RvIoBinaryRV3D.readLong(dis, "DATECREATION"));
				mgr.setConfigurationItem("DATECREATIONTS", new Timestamp(aDate.getTime()));

				aDate = new Date(RvIoBinaryRV3D.readLong(dis, "DATELASTMODIFIED"));
				mgr.setConfigurationItem("DATELASTMODIFIEDTS", new Timestamp(aDate.getTime()));

				mgr.setConfigurationItem("METADATA", RvIoBinaryRV3D.readUTF(dis, "METADATA"));
			}

		}
		catch(Exception e)
		{
			// Any read failure discards the partly filled manager and returns null, which
			// readBinaryRecursive treats as "no group".
			Rvlog.logger.error("Unable to properly read group data");
			return null;
		}

		return mgr;
	}


	public boolean isExportable()
	{
		// Default groups are never exportable, even when the export feature is available.
		if(Feature.Export.isAvailable() && !isDefaultGroup())
		{
			return true;
		}
		
		return false;
	}
	
	public boolean isShareable()
	{
		// A group is shareable only if sharing is available, SHARE_ME is allowed and no other
		// ancestor is already the shared root. Being the shared root itself is allowed.
		RvDEItemGroup sharedGroupRoot = getSharedGroupRoot();
		if(Feature.Sharing.isAvailable() && allowsOperation(OPERATION_SHARE_ME)
			&&  (sharedGroupRoot == null ||  sharedGroupRoot == this))
		{
			return true;
		}
		
		return false;
	}

	/**
	 * Whether this group may be deleted, considering only itself, its items and its sub-groups
	 */
	public boolean allowsDeleteMeAsNoParent()
	{
		// Ignores the parent: this checks only this group's own DELETE_ME and the deletability of
		// all its content.
		if(!getMyCapability(RvDEItemGroup.OPERATION_DELETE_ME))
		{
			return false;
		}
		
		// An empty group needs no content check and is deletable if its own capability allows it.
		if(RvUtil.isNullOrEmpty(m_children) && m_items.isEmpty())
		{
			return true;
		}

		for(RvDEItem item : m_items)
		{
			// Every direct item must allow its own capability 4, and every child must pass this
			// same check recursively.
			if(!item.getMyCapability((byte) 4))
			{
				return false;
			}
		}

		for(RvDEItemGroup child : m_children)
		{
			if(child == null || !child.allowsDeleteMeAsNoParent())
			{
				return false;
			}
		}

		return true;
	}

	/**
     * Same as getEmbeddedCapability, except that the content of the group is not inspected
     * for the delete operation
     * @param type
     * @return
     */
	public boolean getEmbeddedCapabilityAsNoChildren(int type)
	{
		// Same resolution as getEmbeddedCapability, except that deleting this group does not
		// require its content to be deletable.
		if(m_parent == null)
		{
			return getMyCapability(type);
		}
	
		boolean bEnabledByMyself = getMyCapability(type);
		
		if(!bEnabledByMyself)
		{
			return false;
		}
	
		switch(type)
		{
			case RvDEItemGroup.OPERATION_MOVE_ME:			{
				if(isDefaultGroup()) {
					return false;
				}
				return m_parent.getEmbeddedCapability(RvDEItemGroup.OPERATION_MOVE_CHILD);
			}
	
			case RvDEItemGroup.OPERATION_MODIFY_ME:			{
				if (isDefaultGroup())
				{
					return false;
				}
				return m_parent.getEmbeddedCapability(RvDEItemGroup.OPERATION_MODIFY_CHILD);
			}
			// DELETE_ME here defers to the parent's full DELETE_CHILD check, with no look at this
			// group's content.
			case RvDEItemGroup.OPERATION_DELETE_ME:			{
				if (isDefaultGroup())
				{
					return false; // Default groups cannot be deleted. We must not inspect children.
				}
				return  m_parent.getEmbeddedCapability(RvDEItemGroup.OPERATION_DELETE_CHILD);
			}
	
			case RvDEItemGroup.OPERATION_INSERT_CHILD:		return m_parent.getEmbeddedCapability(RvDEItemGroup.OPERATION_INSERT_CHILD);
			case RvDEItemGroup.OPERATION_MODIFY_CHILD:		return m_parent.getEmbeddedCapability(RvDEItemGroup.OPERATION_MODIFY_CHILD);
	
			case RvDEItemGroup.OPERATION_MOVE_CHILD:		return m_parent.getEmbeddedCapability(RvDEItemGroup.OPERATION_MOVE_CHILD);
			case RvDEItemGroup.OPERATION_DELETE_CHILD:		return m_parent.getEmbeddedCapability(RvDEItemGroup.OPERATION_DELETE_CHILD);
			// Item operations on this group depend on the parent allowing MODIFY_CHILD, not on any
			// item-specific capability of the parent.
			case RvDEItemGroup.OPERATION_INSERT_ITEM:		return m_parent.getEmbeddedCapability(RvDEItemGroup.OPERATION_MODIFY_CHILD);
			case RvDEItemGroup.OPERATION_MODIFY_ITEM:		return m_parent.getEmbeddedCapability(RvDEItemGroup.OPERATION_MODIFY_CHILD);
			
			case RvDEItemGroup.OPERATION_MOVE_ITEM:			return m_parent.getEmbeddedCapability(RvDEItemGroup.OPERATION_MODIFY_CHILD);
			case RvDEItemGroup.OPERATION_DELETE_ITEM:		return m_parent.getEmbeddedCapability(RvDEItemGroup.OPERATION_MODIFY_CHILD);
			
			case RvDEItemGroup.OPERATION_SHARE_CHILD:		return m_parent.getEmbeddedCapability(RvDEItemGroup.OPERATION_SHARE_CHILD);
			case RvDEItemGroup.OPERATION_SHARE_ME:			if (isDefaultGroup()) return false; else return m_parent.getEmbeddedCapability(RvDEItemGroup.OPERATION_SHARE_CHILD);
		}
	
		// Operations outside the switch, such as OPERATION_APPROPRIATE_ME, depend only on this
		// group's own capability.
		return true;
	}

	/**
	 * An operation is allowed if this group allows it and its parent allows the related operation
	 * on its children (for deletion, the content of the group must also be deletable).
	 * {@link #setMyCapability(int, boolean, boolean)}.
	 * @param type
	 * @return
	 */
	public boolean getEmbeddedCapability(int type)
	{
		// A root resolves only against itself, except that DELETE_ME also requires its whole
		// content to be deletable.
		if(m_parent == null)
		{
			if(type == RvDEItemGroup.OPERATION_DELETE_ME)
			{
				return allowsDeleteMeAsNoParent();
			}
			return getMyCapability(type);
		}

		// Every operation first needs this group's own capability. Ancestors can only narrow it
		// further.
		boolean bEnabledByMyself = getMyCapability(type);
		
		if(!bEnabledByMyself)
		{
			return false;
		}
	
		switch(type)
		{
			case RvDEItemGroup.OPERATION_MOVE_ME:			{
				if(isDefaultGroup()) {
					return false;
				}
				return m_parent.getEmbeddedCapability(RvDEItemGroup.OPERATION_MOVE_CHILD);
			}
	
			case RvDEItemGroup.OPERATION_MODIFY_ME:			{
				if (isDefaultGroup())
				{
					return false;
				}
				return m_parent.getEmbeddedCapability(RvDEItemGroup.OPERATION_MODIFY_CHILD);
			}
			// Deleting a non-root group needs a deletable content, then the parent's DELETE_CHILD
			// resolved without re-inspecting the parent's own content.
			case RvDEItemGroup.OPERATION_DELETE_ME:		
			{	
					boolean bAllowed = false;
					
					if (isDefaultGroup())
					{
						bAllowed = false;
					}
					else if (!allowsDeleteMeAsNoParent())
					{
						bAllowed = false;
					}
					else 
					{
						// Example: for G under P under root R, this asks P for DELETE_CHILD, and P
						// in turn asks R.getEmbeddedCapability(DELETE_CHILD). A false anywhere in
						// the chain forbids deletion.
						bAllowed = m_parent.getEmbeddedCapabilityAsNoChildren(RvDEItemGroup.OPERATION_DELETE_CHILD);
					}

					return  bAllowed;
			}
			case RvDEItemGroup.OPERATION_INSERT_CHILD:		return m_parent.getEmbeddedCapability(RvDEItemGroup.OPERATION_INSERT_CHILD);
			case RvDEItemGroup.OPERATION_MODIFY_CHILD:		return m_parent.getEmbeddedCapability(RvDEItemGroup.OPERATION_MODIFY_CHILD);
	
			case RvDEItemGroup.OPERATION_MOVE_CHILD:		return m_parent.getEmbeddedCapability(RvDEItemGroup.OPERATION_MOVE_CHILD);
			case RvDEItemGroup.OPERATION_DELETE_CHILD:		return m_parent.getEmbeddedCapability(RvDEItemGroup.OPERATION_DELETE_CHILD);
			// The four item operations all map to the parent's MODIFY_CHILD. A parent that forbids
			// modifying children therefore blocks adding, editing, moving or deleting items in
			// this group.
			case RvDEItemGroup.OPERATION_INSERT_ITEM:		return m_parent.getEmbeddedCapability(RvDEItemGroup.OPERATION_MODIFY_CHILD);
			case RvDEItemGroup.OPERATION_MODIFY_ITEM:		return m_parent.getEmbeddedCapability(RvDEItemGroup.OPERATION_MODIFY_CHILD);
			
			case RvDEItemGroup.OPERATION_MOVE_ITEM:			return m_parent.getEmbeddedCapability(RvDEItemGroup.OPERATION_MODIFY_CHILD);
			case RvDEItemGroup.OPERATION_DELETE_ITEM:		return m_parent.getEmbeddedCapability(RvDEItemGroup.OPERATION_MODIFY_CHILD);
			
			case RvDEItemGroup.OPERATION_SHARE_CHILD:		return m_parent.getEmbeddedCapability(RvDEItemGroup.OPERATION_SHARE_CHILD);
			case RvDEItemGroup.OPERATION_SHARE_ME:			if (isDefaultGroup()) return false; else return m_parent.getEmbeddedCapability(RvDEItemGroup.OPERATION_SHARE_CHILD);
		}
	
		// As in the variant above, unlisted operations depend only on this group's own capability.
		return true;
	}
	
	public void allowsAllOperations(boolean bFirevent)
	{
		// Passing null gives an empty capability manager, which getMyCapability reads as every
		// operation allowed.
		setMyCapability(null, bFirevent);
	}
	
	public boolean allowsOperations(List<Integer> operationTypes)
	{
		// A null or empty list allows everything. Otherwise the first forbidden operation stops
		// the check.
		if(operationTypes == null)
		{
			return true;
		}
	
		for(Integer operationType : operationTypes)
		{
			if(!allowsOperation(operationType))
			{
				return false;
			}
		}
	
		return true;
	}
	
	public boolean allowsOperations(int[] operationTypes)
	{
		if(operationTypes == null)
		{
			return true;
		}
	
		for(int operationType : operationTypes)
		{
			if(!allowsOperation(operationType))
			{
				return false;
			}
		}
	
		return true;
	}
	
	@Override
	public boolean isLocked()
	{
		// special case of the default group
		if(isDefaultGroup()) { return false; }
		
		// Resolved through the ancestor chain. Example: G's MODIFY_ME needs its parent P's
		// MODIFY_CHILD, and P's needs the root's MODIFY_CHILD, so locking any ancestor locks G
		// too.
		return !allowsOperation(RvDEItemGroup.OPERATION_MODIFY_ME);		
	}
		
	public @Reflect String getSharedStatus()
	{
		return getStringMetadata(RvMetadataDefinitions.group_Metadata_PUBLICATIONSTATUS);
	}

	/**
	 * Returns the topmost group (this one or an ancestor) that has a publication status
	 */
	public RvDEItemGroup getSharedGroupRoot()
	{
		// Walks from this group to the root and keeps the last group seen with a non-empty status,
		// so the topmost shared group wins. Example: root "OK", child "NEEDUPDATE", this unshared
		// gives the root.
		RvDEItemGroup g = this;
		
		boolean bDone = false;
		
		RvDEItemGroup sharedRoot = null;
		
		while(!bDone)
		{
			boolean bIsShared = !RvUtil.isNullOrEmpty(g.getStringMetadata(RvMetadataDefinitions.group_Metadata_PUBLICATIONSTATUS));
			
			if(bIsShared)
			{
				sharedRoot = g;
			}
			
			// The walk also stops at an ancestor without a metadata set.
			g = g.getParent();
			
			if(g == null || g.getMetadataSet() == null)
			{
				bDone = true;
			}
		}
		
		return sharedRoot;
	}
	
	/**
	 * Sets the publication status on this group and propagates it to the
	 * first subscription root group found under the given system group
	 * @param publicationStatus
	 * @param sysGroup
	 * @param syncDateModified
	 */
	public void updateGroupPublicationMetadata( String publicationStatus, RvSystemDef.SystemGroup sysGroup, Date syncDateModified)
	{
		// setting myself:
		setSharedStatus(publicationStatus, syncDateModified, true);
		
		// After setting this group's own status, the matching subscription root is looked up in
		// the given system group by comparing SUBSCRIPTIONPATH values, and it receives the same
		// status and date.
		String comparePath = getStringMetadata("SUBSCRIPTIONPATH");
		RvDEItemGroup rootGroup = getDE().getSystemGroup_createIfNeeded(sysGroup) ;
		
		RvDEItemGroup father = 
				RvDEItemGroup.getFirstDescendingSubscriptionRootGroup(rootGroup, comparePath);
		
		if(father != null)
		{
			father.setSharedStatus(publicationStatus, syncDateModified, true);
		}
		
	}

	/**
	 * To be invoked when sharedGroupZip file has been removed. Other metadata related 
	 * to sharing is also removed.
	 * 
	 */
	public void removeGroupPublicationMetadata()
	{
			// Passing "" goes through the unshare branch of setSharedStatus without events.
			setSharedStatus("", null, false);  
			
			
			removeMetadata(RvMetadataDefinitions.group_Metadata_SHAREDBY, false);
			removeMetadata(RvMetadataDefinitions.group_Metadata_SHAREDDATE, false);
			
			removeMetadata(RvMetadataDefinitions.group_Metadata_SHAREDFILE, false);
			removeMetadata(RvMetadataDefinitions.group_Metadata_SHAREDCOMMENT, false);
			// Only this last removal fires a metadata event, and a global modification event
			// follows, so listeners refresh once.
			removeMetadata(RvMetadataDefinitions.group_Metadata_SHAREDAPPROPRIATE, true);
			
			fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false, GroupModificationDetail.globally);
			
	}
	
	public void setGroupPublicationMetadata( @Nullable String publicationStatus , String savedFileString , String shareasUser, String sharedComments, String appropriationList, long currDatetimeStamp)
	{
		if(publicationStatus != null)
		{
			setSharedStatus(publicationStatus, new Date(currDatetimeStamp), false);
		}
		// The status is set only when given. The five sharing fields are then stored, with an
		// event fired only for the last one, the date stored as a long.
		addMetadata(RvMetadataDefinitions.group_Metadata_SHAREDFILE, savedFileString, false);
		addMetadata(RvMetadataDefinitions.group_Metadata_SHAREDBY, shareasUser, false);
		addMetadata(RvMetadataDefinitions.group_Metadata_SHAREDCOMMENT, sharedComments, false);
		addMetadata(RvMetadataDefinitions.group_Metadata_SHAREDAPPROPRIATE, appropriationList, false);
		// the event is fired only once, with the last metadata
		addMetadata(RvMetadataDefinitions.group_Metadata_SHAREDDATE, currDatetimeStamp, true);

		
	}
	
	public void unshareMe(boolean bFireEvent)
	{
		// Listeners of the SHARE property are notified even when bFireEvent is false.
		removeMetadata(RvMetadataDefinitions.group_Metadata_PUBLICATIONSTATUS, bFireEvent);
		
		dispatchPropertyChange(GroupProperty.SHARE,  null);
	}
	
	public boolean isShared()
	{
		
		// FILEOK, NEEDUPDATE and OK mean shared. A missing status or any other value, such as
		// ERROR, means not shared.
		String status = (String)getMetadata(RvMetadataDefinitions.group_Metadata_PUBLICATIONSTATUS);
		
		if(status == null) return false;
			
		switch (status) {

		case RvDEItemGroup.FILEOK:	// a zip file has been saved locally
		case RvDEItemGroup.NEEDUPDATE:
		case RvDEItemGroup.OK:
			return true;
		
		}
		
		return false;		
	}
	
	/**
	 * Sets the publication status of the group.
	 * "" and REMOVED unshare the group, FILEOK is stored as OK,
	 * other statuses (ERROR, CANCELED...) are not stored.
	 * @return the stored status, "" if unshared, or null if nothing was stored
	 */
	public String setSharedStatus(String sStatus, Date syncDateModified,boolean bFireEvent)
	{
		// Returns early when nothing changes: both empty, or the same non-empty status.
		String currStatus = getSharedStatus();

		if (RvUtil.isNullOrEmpty(sStatus))
		{
			if (RvUtil.isNullOrEmpty(currStatus))
			{
				return sStatus;
			}
		} else 
		{
			if(sStatus.equals(currStatus))
			{	// no change in the status, so we are done...
			 return sStatus;
			}
		}

		String normalizedStatus = null;

		// "" and REMOVED unshare the group and return "". No date is set for them.
		switch(sStatus)
		{
		case NONE:
		case REMOVED:
			{
				unshareMe(bFireEvent);

				return "";
			}

		case NEEDUPDATE:
			normalizedStatus = NEEDUPDATE;
			break;

		// FILEOK is stored as OK, so a later FILEOK request on an OK group writes OK again.
		case FILEOK:
		case OK:
			normalizedStatus = OK;
			break;
			
		case ERROR:
		case CANCELED:
		default:
			break;
		}
		
		// Only normalized statuses touch the date and metadata. ERROR, CANCELED or unknown values
		// leave both alone but still notify SHARE listeners and return null.
		if(!RvUtil.isNullOrEmpty(normalizedStatus))
		{
			setDateModified(syncDateModified, bFireEvent);
			
			addMetadata(RvMetadataDefinitions.group_Metadata_PUBLICATIONSTATUS, normalizedStatus, bFireEvent);
		}

		// Dispatched in every non-unsharing path, so the share button state is refreshed even when
		// nothing was stored.
		dispatchPropertyChange(GroupProperty.SHARE,  null);

		return normalizedStatus;
	}
	
	@Nullable 
	public Boolean unshare()
	{
		// The sharing metadata is cleared only when the delete succeeded, so a failed delete keeps
		// the record of the shared file.
		Boolean success = deleteSharedFile();
		if (success)
		{
			removeGroupPublicationMetadata();
		}
		return success;
	}
	
	/**
	 * Deletes the shared file referenced in the metadata
	 */
	private boolean deleteSharedFile()
	{
		boolean success = true;
		
		// A missing metadata entry, or a file that no longer exists, still counts as success and
		// is only logged. Only a failed or throwing delete returns false.
		String sFileShared = getStringMetadata(RvMetadataDefinitions.group_Metadata_SHAREDFILE);
		
		if (RvUtil.isNullOrEmpty(sFileShared))
		{
			Rvlog.logger.error(name() + " has no shared file! Skipping delete...");
		} else 
		{
			File fileShared = new File(sFileShared);
			
			if (fileShared.exists())
			{
				try {
					success = RvUtilFile.deleteFile(fileShared);
				}
				catch (Exception e)
				{
					Rvlog.logger.error("Error while deleting the shared file: " + sFileShared);
					Rvlog.logger.error(e.getMessage());
					return false;
				}
			} else
			{
				Rvlog.logger.warn("Warning: the shared file can't be deleted because it does not exist: " + sFileShared);
			}
		}
		
		return success;
	}
	
	/**
	 * Same as allowsOperation, as a string
	 */
	public String allowsOperationStr(int operationType)
	{
		return (allowsOperation(operationType) ? "true" : "false");
	}
	
	public boolean allowsOperation(int operationType)
	{
		return getEmbeddedCapability(operationType);
	}
	
	public void allowsAllOperationsForAllChildrenAndContent(boolean bFireEvent)
	{
		// Clears restrictions on direct items and on every descendant group and its items, but not
		// on this group's own capabilities.
		for(RvDEItem item : m_items)
		{
			item.allowsAllOperations();
		}
		
		for(RvDEItemGroup child : m_children)
		{
			child.allowsAllOperations(bFireEvent);
			child.allowsAllOperationsForAllChildrenAndContent(bFireEvent);
		}
	}
	
	public String parseStructure(String str, int depth)
	{
		// The header is added only on the first call, when str is null. Recursive calls append
		// each child line to the same accumulated string.
		String resultStr = (str == null ? "\n-------------------------------------------------------------------------------\n" + "START OF parseStructure\n" : str);

		resultStr += "\n" + getMyDescriptionInShort(depth);

		for(RvDEItemGroup child : m_children)
		{
			resultStr = child.parseStructure(resultStr, depth + 1);
		}

		return resultStr;
	}

	public String getMyDescriptionInShort(int depth)
	{
		String indentStr = "";
		// One space of indentation per depth level.
		for(int i = 0; i < depth; i++)
		{
			indentStr += " ";
		}

		String resultStr = indentStr + name() + (RvDE.isTransient(this) ? " (transiant)" : "");

		if(isLocked())
		{
			resultStr += " (locked)";
		}

		// Capabilities are shown only when some are stored, in the same "op=0/1" form as the
		// metadata.
		if(capabilityManager != null && capabilityManager.nbConfigurationItems() > 0)
		{
			resultStr += " capabilities=" + capabilitiesToString(capabilityManager);
		}
		if(m_metadataSet != null)
		{
			resultStr += " META=" + m_metadataSet.toStringSingleLine();
		}

		return resultStr;
	}
	
	// ------------------------------------------------------------------------------------
	// TRANSFORM METHODS IMPLEMENTATION...
	// ------------------------------------------------------------------------------------

	@Override
	public Matrices.Mat4f getTransformationMatrix()
	{
		// translation to the center of the bounding box
		Matrices.Mat4f currentMtx = RvMatrixTransformation.createIdentityMatrix_4f();
		currentMtx.setIdentity();
		
		// A group has no matrix of its own. It reports identity with a translation to its
		// bounding-box center, which forces the box to be computed.
		RvBoundingBox bb = getBoundingBox();
		
		RvMatrixTransformation.setTranslation(currentMtx, bb.center());
		Points.Point3d center = bb.center();
		currentMtx.m03 = (float) center.x;
		currentMtx.m13 = (float) center.y;
		currentMtx.m23 = (float) center.z;
	
		return currentMtx;
	}

	@Override
	public Matrices.Mat4f getDefaultPivot(Points.Point3d relativePivot)
	{
		RvBoundingBox bb = this.getBoundingBox();
		// No pivot is returned for an invalid or missing box. Otherwise the pivot is the center
		// offset by relativePivot.
		if(bb == null || !bb.isValid()) return null;
		Matrices.Mat4f pivot = new Matrices.Mat4f();
		pivot.setIdentity();
		Points.Point3d center = bb.center();
		pivot.m03 = (float) (center.x + relativePivot.x);
		pivot.m13 = (float) (center.y + relativePivot.y);
		pivot.m23 = (float) (center.z + relativePivot.z);
		return pivot;
	}

	/**
	 * Sets whether the group is drawn in the POV, 3D and top views.
	 */
	@Override
	public void setDrawnAll(boolean val, boolean bFireEvent)
	{
		// Three separate calls, each running setDisplaySettings on its own, so each may fire its
		// own event and start its own database task.
		setDrawnOnPovView(val, bFireEvent);
		setDrawnOn3DView(val, bFireEvent);
		setDrawnOnTopView(val, bFireEvent);
	}

	/**
	 * Apply transform to the items of the structure
	 */
	@Override
	@Deprecated
	public Matrices.Mat4f applyTransform(Matrices.Mat4d mtx, Object referencePropertie,
			boolean isRelativeTransform, boolean isInnerSystem, boolean bFireEvent, boolean bLightOperation)
	{
		// The reference must be a configuration manager carrying the per-element reference
		// properties. Otherwise nothing is applied and null is returned.
		if( referencePropertie == null || mtx==null)
			return null;
		if( !(referencePropertie instanceof RvConfigurationManager) )
			return null;

		// Non-light transforms first clear the pending structure modifications and the manipulator
		// state.
		if(!bLightOperation)
		{
			RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
			RvConfigurationManager structureModificationManager = editContextManager != null ? editContextManager.getStructureModificationManager() : null;
			if( structureModificationManager != null)
				structureModificationManager.removeAllConfigurationItems();

			RvManipulatorManager.getInstance().clear();
		}

		return  applyTransformToStructure(mtx,
				(RvManipulatorManager.RvManipulatorParams )referencePropertie, isRelativeTransform, isInnerSystem,bFireEvent, bLightOperation);
	}

	/**
	 * @param mtx
	 * @param params
	 * @param isRelativeTransform
	 * @return if the transformation applies to a single item, the new local to world matrix of that item, otherwise null
	 */
	public Matrices.Mat4f applyTransformToStructure(@NotNull Matrices.Mat4d mtx, @NotNull RvManipulatorManager.RvManipulatorParams params, boolean isRelativeTransform, boolean isInnerSystem, boolean bFireEvent, boolean bLightOperation)
	{
		// Each entry maps an element to its reference properties. Keys that are not 4D elements
		// are logged and skipped.
		Set<Map.Entry<Object, Object>> set = params.getProps().getiterableSet();
		
		Matrices.Mat4f newLocalToWorldMtx_caseSingleItem = null;
		
		Date date = new Date();
		
		for (Map.Entry<Object, Object> entry : set)
		{
			Object referenceProperties = null;
			IRvElement4D item = null;
			Object key = entry.getKey();
			if (key instanceof IRvElement4D)
			{
				item = (IRvElement4D) key;
				item = (IRvElement4D) entry.getKey();
				referenceProperties = entry.getValue();
			}	
			else
			{
				Rvlog.logger.error("Cannot cast!");
			}
			
			if (item==null || referenceProperties==null) continue;
	
			// Each element is transformed as a light operation without events. The group fires one
			// event for the whole set below.
			Matrices.Mat4f newLocalToWorldMtx = item.applyTransform(mtx, referenceProperties , isRelativeTransform, isInnerSystem  , false , true );
			newLocalToWorldMtx_caseSingleItem = newLocalToWorldMtx;
			
			if(!bLightOperation && item instanceof RvDEItem)
			{
				((RvDEItem) item).setDateModified(date , false);
			}
		}
			
		// Both ancestors and descendants get a dirty box, since moved items can change every level
		// above and below this group.
		setDirtyBoundingBox(true, true);

		if(!bLightOperation)
		{
			// Change to the sharing status of the current group:
			setDirtyShare();
		}
		
		if(bFireEvent)
		{
			RvGroupStructureEvent e =  
					new RvGroupStructureEvent(RvDEItemEvent.Type.MATRIX_MODIFIED, bLightOperation)
					.setMatrix(mtx)
					.setRelative( isRelativeTransform )
					.setInnerSystem(isInnerSystem);
			fireEvent( e);
		}
		
		// A matrix is returned only when exactly one entry was processed. The variable then holds
		// that single element's new matrix.
		return set.size()==1 ? newLocalToWorldMtx_caseSingleItem : null;
	}

	
	@Override
	public void acknowledgeStructureModificationDone()
	{
		// clear the structure modifications kept in the manager
		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		// Clears the edit context and manipulator, then finishes like a normal matrix change.
		RvConfigurationManager structureModificationManager = editContextManager != null ? editContextManager.getStructureModificationManager(): null;
		if( structureModificationManager != null)
		{
			structureModificationManager.removeAllConfigurationItems();
		}

		RvManipulatorManager.getInstance().clear();

		finishMatrixModified();
	}
	
	@Override
	public void finishMatrixModified()
	{
		// Final step of a matrix edit: dirty box up the chain, shared root marked, date set, then
		// an END-stage event after the MIDDLE-stage events from multiplyMatrix.
		setDirtyBoundingBox(true, false);

		// Change to the sharing status of the current group:
		setDirtyShare();
		
		setDateLastModified_DUM(new Date());

		RvGroupStructureEvent e =  
				new RvGroupStructureEvent(RvDEItemEvent.Type.MATRIX_MODIFIED, false)
				.setStage(RvGroupStructureEvent.EventStage.END);
		fireEvent( e);
	}

	@Override
	public float getManipulatorSize()
	{
		// half of the default manipulator size
		return super.getManipulatorSize() / 2;
	}

	@Override
	public RvConfigurationManager getCurrentProperties()
	{
		// Keys are the items themselves, collected from the whole subtree, with each item's
		// current properties as values.
		RvConfigurationManager mgr = new RvConfigurationManager();
		
		forAllItemsRecursive( (item) -> {
			 RvConfigurationManager propItem = item.getCurrentProperties();
			 mgr.setConfigurationItem( item, propItem );
		});
		
		return mgr;
	}
	
	public Map<IRvElement4D, RvConfigurationManager> getItemListProperties()
	{
		// Same content as getCurrentProperties, but as a HashMap keyed by element.
		Map<IRvElement4D, RvConfigurationManager> map = new HashMap<> ();
		
		forAllItemsRecursive( (item) -> map.put( item, item.getCurrentProperties()) );
		
		return map;
	}
	
	// -- UNIMPLEMENTED METHODS FORM RvElement4D -------------------------------
	@Override
	public void setTransformationMatrix_DUM(Matrices.Mat4f currentMtx)
	{
		// A group has no single matrix, center or vertex to set. These 4D operations are not
		// supported and always throw.
		throw new UnsupportedOperationException();
	}
	
	@Override
	public boolean setCenter_raw(float x, float y, float z, boolean bInformWorld)
	{
			throw new UnsupportedOperationException();
	}

	@Override
	public Points.Point3f getCenter()
	{
		throw new UnsupportedOperationException();
	}

	// --------------------------------------------------------------
	
	/**
	 * Group properties gather a few properties exclusively used by PM,
	 * + all properties of the parent class
	 */
	@Override
	public Stream<IProperty> getAllPropertiesStream()
	{
		// The parent's properties come first, then every GroupProperty value, so the property
		// panel lists the group-only entries last.
		return Stream.concat(
				super.getAllPropertiesStream(),
				Stream.of(GroupProperty.values()) );
	}

	@Override
	public IProperty.EditableState isColorEditable()
	{
		return IProperty.EditableState.ENABLED;
	}

	@Override
	public IProperty.EditableState isPropertyEditable(IProperty prop, Object context)
	{
		GroupProperty propGroup = prop.as(GroupProperty.class);

		// Locked groups make the remaining group properties read-only. PROPAGATE, TRANPARENCY,
		// EXPORT and LOCK follow their own rules below.
		IProperty.EditableState editable = isLocked() 
				? IProperty.EditableState.READ_ONLY 
				: IProperty.EditableState.ENABLED;

		if(propGroup == null)
		{
			return super.isPropertyEditable(prop, context);
		}

		// PROPAGATE and TRANPARENCY stay editable even when the group is locked.
		switch (propGroup)
		{
			case PROPAGATE: 	return IProperty.EditableState.ENABLED;
			case TRANPARENCY: 	return IProperty.EditableState.ENABLED;
			case EXPORT: 		return isExportable() ? IProperty.EditableState.ENABLED : IProperty.EditableState.DISABLED;
			case LOCK: 			return canLock() ? IProperty.EditableState.ENABLED : IProperty.EditableState.READ_ONLY;

			default: break;
		}


		return editable;
	}

	@Override
	public Color getBasisColor()
	{
		return color();
	}

	@Override
	public Object getValue(IProperty prop)
	{
		// Group properties are served here. Item properties return null, and everything else goes
		// to the parent class.
		GroupProperty propGroup = prop.as(GroupProperty.class);

		if(propGroup == null)
		{
			RvDEItem.ItemProperty propItem = prop.as(RvDEItem.ItemProperty.class);

			if(propItem == null)
			{
				return super.getValue(prop);
			}
			else
			{
				switch(propItem)
				{
					case CENTER: 		return null;
					default: 			return null;
				}
			}
		}
		else
		{
			switch(propGroup)
			{
				case PROPAGATE: return getPropagation();
				case TRANPARENCY: return isOpaque();
				case EXPORT: return null;
				// The share button state needs the app state, so groups without one show no
				// button.
				case SHARE: return m_appState!=null? m_appState.getSharedButtonFeatures(this,getSharedStatus()) : null;
				case LOCK: return isLocked();
				case LIST_ASSEMBLY:
					RvSelectionManager selectionManager = RvSelectionManager.getCurrent();
					RvDEItem selectedItem = selectionManager.getSelectedItem();
					// The index points into this group's direct items only. A selected item
					// outside them gives -1.
					int index = this.items().indexOf(selectedItem);
					return new PM_Helper.ListAction(PM_Helper.ListAction.TYPE.FULL_LIST,	this.safeItemList(), index);
			}
		}

		Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValue(" + prop + ")");

		return null;
	}

	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bInformWorld)
	{
		GroupProperty propGroup = prop.as(GroupProperty.class);

		if(propGroup == null)
		{
			RvDEItem.ItemProperty propItem = prop.as(RvDEItem.ItemProperty.class);

			if(propItem == null)
			{
				return super.setValueDirect(prop, newValue, bInformWorld);
			}
			else
			{
				switch(propItem)
				{
					case CENTER: 		return false;
					default: break;
				}
			}
			Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValue(" + prop + ")");
			return false;
		}
		else
		{
			// The old value is read before the change, so the property-change event carries the
			// before and after values.
			Object oldValue = getValue(prop);

			switch(propGroup)
			{
				case PROPAGATE: 	setPropagation((Boolean)newValue); 		break;
				// Opacity is both stored and applied to the structure, with propagation controlled
				// by PROPAGATE.
				case TRANPARENCY: 	setOpaque((Boolean)newValue); setTransparency((Boolean)newValue); 			break;
				case EXPORT: 		return false;
				case SHARE: 		return false;
				// The new value is ignored: LOCK always flips the current state.
				case LOCK: 			toggleLock(); 	break;
				case LIST_ASSEMBLY:
					if (newValue instanceof PM_Helper.ListAction && bInformWorld) {
						PM_Helper.ListAction action = (PM_Helper.ListAction) newValue;
						int index = action.getIndex();
						// The action's index selects one of this group's direct items, in the same
						// order getValue used to build the list.
						RvDEItem item = m_items.get(index);
						RvSelectionManager.getCurrent().selectElement(item);
					}
					break;
				default:
					Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValue(" + prop + ")");

					return false;
			}
			// Every handled property ends here, so callers get one change notification per
			// successful set.
			dispatchPropertyChange(prop, oldValue);
			return true;
		}
	}

	@Override
	public boolean removeFromDE()
	{
		// Deletion is delegated to the current app state and always reports true. A current app
		// state must exist.
		RvAppState.getCurrent().callItemGroupDeletion(this);
		
		return true;
	}

	public void toggleLock()
	{
		// Locking goes through the structure node, which must exist, and the property panel is
		// refreshed afterwards to show the new state.
		RvGroupStructureNode gs = getGroupStructureNode();

		if(isLocked())
		{
			gs.unlock();
		}
		else
		{
			gs.lock();
		}

		RvSelectionManager selectionManager = RvSelectionManager.getCurrent();
		selectionManager.refreshPM();
	}

	/**
	 * enable or disable the delete button according to the user rights
	 *
	 * @return true if the group delete button could be enabled
	 */
	public boolean enableDelete()
	{
		boolean bEnableDelete = false;

		// A default group can never be deleted itself. Its delete button is enabled when any
		// delete operation is allowed and every direct child allows DELETE_ME, so emptying it
		// stays possible.
		if(isDefaultGroup())
		{
			if(allowsOperation(RvDEItemGroup.OPERATION_DELETE_ME) 
			|| allowsOperation(RvDEItemGroup.OPERATION_DELETE_CHILD) 
			|| allowsOperation(RvDEItemGroup.OPERATION_DELETE_ITEM))
			{
				bEnableDelete = true;
	
				for(RvDEItemGroup child : m_children)
				{
					if(!child.allowsOperation(RvDEItemGroup.OPERATION_DELETE_ME))
					{
						bEnableDelete = false;
						break;
					}
				}
			}
		}
		else
		{
			// Ordinary groups simply follow the resolved DELETE_ME, including the content and
			// ancestor checks.
			bEnableDelete = allowsOperation(RvDEItemGroup.OPERATION_DELETE_ME);
		}

		return bEnableDelete;
	}

	
	@Override
	public RvPopupContent createPopupContent(IRvPropertyProvider prov)
	{
		throw new UnsupportedOperationException();
	}
	
	@Override
	public RvBoundingBox getLocalBoundingBox()
	{
		// Groups have no local frame, so the local box is the same as the world box.
		return getBoundingBox();
	}

	@Override
	public List<Points.Point3d> getUtilSurface(Points.Point3d eye)
	{
		return null;
	}
	
	@Override
	public double distanceToSigned_raw(double x, double y, double z)
	{
		// A group has no surface of its own, so its signed distance is always positive infinity.
		return Double.POSITIVE_INFINITY;
	}

	@Override
	public void calculateInnerFields()
	{
		// calculate that group's bound-box
		getBoundingBox();
		
		// getBoundingBox is called first for its caching effect. The opacity flag is then derived
		// from the items in the subtree.
		setOpaque(isAnyRelatedItemOpaque());
	}

	/**
	 * To be called once the whole geometry of the related elements has been read.
	 * CPU intensive, so should be called post import
	 */
	public void postImportFinalize()
	{
		// Post-order finalization: items, then child groups, then this group's box is reset and
		// recomputed so it includes the children's finalized boxes.
		forAllItems( RvDEElement::	calculateInnerFields);

		forAllChildren( RvDEItemGroup:: postImportFinalize);

		m_boundingBox = null;
		calculateInnerFields();
	}
		
	@Override
	public void resumeGhostMode()
	{
	}
	
	@Override
	public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas)
	{
		return false;
	}
	
	@Override
	public void setFullyCreated(boolean val)
	{

	}

	@Override
	public boolean isFullyCreated()
	{
		return true;
	}

	@Override
	public Points.Point3f getCopyVertex(int i, boolean bInLocalSystem)
	{
		return null;
	}

	@Override
	public int selectedVertexIndex()
	{
		return 0;
	}

	@Override
	public int selectedPivotIndex()
	{
		return 0;
	}

	public void setSelectedVertexIndex(int s, boolean bFireEvent)
	{

	}

	@Override
	public boolean setSelectedVertexIndex(int s)
	{
		return false;
	}

	@Override
	public boolean setSelectedPivotIndex(int s)
	{
		return false;
	}

	@Override
	public RvPivot getDefaultPivot()
	{
		// The default pivot sits at the bounding-box center. No pivot is returned when the box is
		// invalid.
		RvBoundingBox bb = getBoundingBox();
		if(!RvBoundingBox.isValid(bb))
		{
			return null;
		}

		RvPivot centricPivot = new RvPivot();

		centricPivot.setEnabled(true);
		
		centricPivot.setName(RvPivot.PIVOT_NAME_ORIGIN
				.toString());
		centricPivot.setType(RvPivot.TypePivot.DEFAULT);

		centricPivot.setPosition(bb.getCenter());
		centricPivot.setId(2);

		return centricPivot;
	}
	
	@Override
	public Matrices.Mat4f getTransformationMatrixByRef()
	{
		// Both matrices are identity, since positions are held by the items and not by the group.
		return RvMatrixTransformation.getIdentity4f();
	}

	@Override
	public Matrices.Mat4f getTransformationMatrixInverseByRef()
	{
		return RvMatrixTransformation.getIdentity4f();
	}

	@Override
	public boolean allowsEditingInFrameType(RvAppState.FrameType frameType)
	{
		// Editing is allowed in every frame type as long as the group is not locked.
		return !isLocked();
	}

	@Override
	public boolean itemCanBeEdited()
	{
		if(isLocked()) { return false; }

		if(isAssembly() && getAssemblyRoot() != this)
		{
			return false;
		}

		return true;
	}

	@Override
	public boolean itemCanBeEdited(RvLocator locator)
	{
		if(isLocked())
		{
			return false;
		}
		
		return true;
	}

	@Override
	public int getHoveredFaceIndex(int mouseX, int mouseY, RvCanvas3D canvas, Points.Point3d eye, double distanceThresholdPix)
	{
		return -1;
	}

	@Override
	public int getHoveredEdgeIndex(int mouseX, int mouseY, RvCanvas3D canvas, Points.Point3d eye, double distanceThresholdPix)
	{
		return -1;
	}

	@Override
	public int getHoveredVertexIndex(int mouseX, int mouseY, RvCanvas3D canvas, Points.Point3d eye, double distanceThresholdPix)
	{
		return -1;
	}

	@Override
	public int getHoveredOverlayVertexIndex(int mouseX,
			int mouseY,
			RvPov pov,
			RvCanvas3D canvas,
			Points.Point3d canvasEye,
			Vectors.Vector3d imageDirection,
			double distanceThresholdPix)
	{
		return -1;
	}

	@Override
	public void setSelectedVertexOverlayIndex_DUM(int i, Canvas3D canvas){}



	@Override
	public int nbVerticesOverlay()
	{
		return 0;
	}

	@Override
	public Points.Point2i vertexOverlay(int i, RvCanvas3D canvas)
	{
		return null;
	}

	@Override
	public int selectedVertexOverlayIndex(Canvas3D canvas)
	{
		return -1;
	}

	@Override
	public int nbVertices()
	{
		return 0;
	}

	@Override
	public boolean insertVertexMode()
	{
		return false;
	}

	@Override
	public void setInsertVertexMode(boolean val){}

	@Override
	public boolean isPointLike()
	{
		return false;
	}

	@Override
	public void makeShapeObsolete(){}

	@Override
	public boolean selectOverlay(int pixelPosX, int pixelPosY, RvCanvas3D canvas)
	{
		return false;
	}

	public String inspect()
	{
		// Debug dump: the parent line first, when there is one, then this group's subtree with one
		// line per group and per item.
		StringBuilder s = new StringBuilder(200);
		if (m_parent != null)
			s.append("Parent: " + m_parent.name() + " id: " + m_parent.id() + "\n");
		inspect(s);
		return s.toString();
	}

	public void inspect(StringBuilder s )
	{
		s.append("Group: " + name() + " id: " + id() +  "\n");
		for (RvDEItem item:items())
		{
			s.append("  Item: " + item.name() + " GroupID: " + item.getItemGroupId() + "\n");
		}
		
		for (RvDEItemGroup g :  this.m_children)
		{
			g.inspect(s);
		}
	}


	// ------------------------------------------------------------------------------------
	// PDMS EXPORT
	// ------------------------------------------------------------------------------------

	/**
	 * Adds the description of the group, in PDMS format, to lines
	 * @param relativeGp null if the export should be done relatively to this group,
	 *        non null if the export should be done relatively to hierarchy, ie starting with relativeGp.
	 * @param levelType the level in the PDMS tree
	 */
	@Override
	public void exportPDMS(List<String> lines, int profondeur, RvDEElement relativeGp, Matrices.Mat4d mtxDelta, String levelType, boolean exportFullPath, boolean bModePDMSRF)
	{
		// With no relative group given, paths are relative to this group.
		if (relativeGp == null) relativeGp = this; ;

		String path = getPathPDMS(relativeGp, exportFullPath);
		if (!bModePDMSRF)
		{
			// The NEW line is skipped in bModePDMSRF mode, where only the item lines are emitted.
			lines.add("NEW " + levelType + " " + (path != null ? " " + path : ""));
		}
		
		// Items and child groups use the next PDMS level type, one level below this group's.
		String levelTypeChildren = RvUtilFormat.getSubLevelTypePDMS(levelType);
		
		//print my items
		if (RvUtil.isNullOrEmpty(m_items )==false)
		{
			for(RvDEItem item : m_items)
			{
				 List<String> linesThisItem = item.getDescriptionExportPDMS( relativeGp, mtxDelta, levelTypeChildren, exportFullPath, bModePDMSRF);
				 if (RvUtil.isNullOrEmpty(linesThisItem) == false)
					 lines.addAll(linesThisItem);
			}
		}
		if (RvUtil.isNullOrEmpty( m_children) == false)
		{
			for (int j = 0; j < m_children.size(); j++)
			{
				 // Children keep the same relative group, so their full paths start from the same
				 // root.
				 m_children.get(j).exportPDMS(lines, profondeur + 1 , relativeGp, mtxDelta, levelTypeChildren, exportFullPath, bModePDMSRF);
			}
		}
	}


	/**
	 * Returns the PDMS path of the group. 
	 * @param exportFullpath if the path of the parent relative to rootNode is included
	 * @return
	 */
	public String getPathPDMS(RvDEElement rootNode, boolean exportFullpath)
	{
		// retrieving this group name
		// A name read from a PDMS or RVM file already starts with its "/".
		String name = getName() != null ? getName() : "";
		// Example: "Pump A" becomes "/PumpA", with accents removed and spaces stripped below. A
		// name already starting with "/" gets no second slash.
		String path = (name.startsWith("/") ? "" : "/") + RvUtil.withoutAccent(name);

		// With a full path requested and a parent other than the root, the parent's structure path
		// relative to the root is prefixed. Example: parent "Unit1" under root gives
		// "/Unit1/PumpA".
		if(exportFullpath && rootNode instanceof RvDEItemGroup)
		{
			RvDEItemGroup rootGroup = (RvDEItemGroup) rootNode;
			if(m_parent != null && m_parent != rootGroup)
			{
				RvGroupStructureNode rootGsNode = rootGroup.getGroupStructureNode();
				path = RvUtil.withoutAccent("/" + m_parent.getGroupStructureNode().pathRelativeTo(rootGsNode))
						+ path;
			}
		}

		// remove all spaces (PDMS constraint)
		path = path.replaceAll(" ", "");
		
		return path;
	}
	
	// ------------------------------------------------------------------------------------
	// RVM EXPORT
	// ------------------------------------------------------------------------------------

	/**
	 * Exports the group, its items and sub-groups in RVM format.
	 */
	@Override
	public void exportRVM(List<String> lines, int profondeur, RvDEElement relativeGp, ArrayList<Color> allColors, Matrices.Mat4d mtxDelta)
	{
		if (relativeGp == null) relativeGp = this; ;
		
		// Each group is a CNTB...CNTE block holding its name, a zero offset line, a color index,
		// its items' lines and its nested child blocks.
		lines.add("CNTB");
		lines.add("\t 1 \t 2");
		
		RvGroupStructureNode gsnode = getGroupStructureNode();
		String rootPath = "";
		// A group nested under another relative group is named by its structure path relative to
		// it. Otherwise its own name is used.
		if( relativeGp instanceof  RvDEItemGroup && gsnode != null  && relativeGp != this)
		{
			rootPath = gsnode.pathRelativeTo( ((RvDEItemGroup)relativeGp).getGroupStructureNode ());
		}
		else 
		{
			rootPath = this.name();
		}
		lines.add( RvUtil.withoutAccent(rootPath ));
		
		lines.add("\t 0\t 0\t 0");
		
		// Colors are indexed in a palette shared across the export. Example: palette [red] with a
		// blue group appends blue and writes index 1, while a later blue group reuses 1.
		Color myColor = color();
		//set the color used
		int colorIndex = allColors.indexOf(myColor); 
		if (colorIndex == -1)
		{
			colorIndex = allColors.size();
			allColors.add(myColor); 
		}
		lines.add("\t " + colorIndex);

		//print my items
		if (m_items != null)
		{
			for(RvDEItem item : m_items)
			{
				List<String> linesThisItem =item.getDescriptionExportRVM( mtxDelta) ;
				if (RvUtil.isNullOrEmpty(linesThisItem) == false)
					lines.addAll(linesThisItem);
			}
		}

		if (RvUtil.isNullOrEmpty( m_children) == false)
		{
			for (int j = 0; j < m_children.size(); j++)
			{
				// Children are exported with no relative group, so each is named by its own name.
				m_children.get(j).exportRVM(lines, profondeur + 1, null, allColors, mtxDelta);  // sub-groups are exported relatively to themselves
			}
		}

		lines.add("CNTE");
		lines.add("\t 1\t 2");

	}


	public boolean batchConvertPOI()
	{
		// The header count is the number of all direct items, not only the snapshot items that are
		// actually converted.
		int size = m_items.size();
		String result = StreamUtil.filterConvert
				( itemStreamLocal(), RvSnapshotItem.class  ).
				map ( RvSnapshotItem::convertToPOI).
				collect(Collectors.joining(RvUtilParsing.SYSTEM_LINE_SEPARATOR));

		// The joined conversion results are shown only when a current app state exists. The method
		// still returns true.
		RvAppState.ifCurrent(as -> {
			RvTranslation title = new RvTranslation("RvDEItemGroup.poiConversionResultTitle");
			RvTranslation header = new RvTranslation("RvDEItemGroup.poiConversionResultHeader", size);
			as.showProcessResult(title, header, result);
		});

		return true;

	}

	
	public static RvDEItemGroup fromRecord(RvConfigurationManager record)
	{	
		// Reverses toRecord: ID, default flag, name, "r g b" color, comments, hyperlink, creator,
		// dates, metadata and system ID.
		RvAppState appState = RvAppState.getCurrent();
		RvDEItemGroup group = new RvDEItemGroup(appState);
		
		group.setIdForced_DUM(((Integer)record.getConfigurationItem("ID")).intValue()); 
		group.setDefaultGroup_DUM(((Integer)record.getConfigurationItem("ISDEFAULT")).intValue() != 0);
		group.setName((String)record.getConfigurationItem("NAME"), false);
		
		// The color text is three space-separated integers. "255 0 0" gives red; an empty or
		// missing value keeps the default color.
		String colorstr = (String)record.getConfigurationItem("COLOR");
		if (colorstr != null && colorstr.equals("") == false)
		{
			String[] strSplit = colorstr.trim().split(" ");
			int r = Integer.parseInt(strSplit[0].trim());
			int g = Integer.parseInt(strSplit[1].trim());
			int b = Integer.parseInt(strSplit[2].trim());
			group.setColor_DUM(new Color(r, g, b));
		}
		
		group.setComments((String)record.getConfigurationItem("COMMENTS"), false);
		group.setHyperlink(new HyperPath((String)record.getConfigurationItem("HYPERLINK") , URI.class), false);
		group.setCreatorId( (Integer)record.getConfigurationItem("CREATORID"));
		
		//date creation
		try
		{
			// Each date is optional. A missing or badly typed value is logged at debug level and
			// the date is left unset.
			Timestamp timestamp =(Timestamp)record.getConfigurationItem("DATECREATIONTS");
			if (timestamp != null)
			{
				long milliseconds = timestamp.getTime();
				group.setDateCreation( new Date(milliseconds) );
			}
		}
		catch(Exception e)
		{
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		
		//date modified
		try
		{
			Timestamp timestamp =(Timestamp)record.getConfigurationItem("DATELASTMODIFIEDTS");
			if (timestamp != null)
			{
				long milliseconds = timestamp.getTime();
				group.setDateLastModified_DUM( new Date(milliseconds) );
			}
		}
		catch(Exception e)
		{
			Rvlog.logger.debug(Rvlog.toString(e));
		}
				
		
		// metadatas
		try
		{
			// Metadata must be parsed before the capabilities are rebuilt below, because they are
			// read back from its CAPABILITIES entry.
			String str = (String)record.getConfigurationItem("METADATA");
			group.getMetadataSet().fromString(str);
		}	
		catch(Exception e)
		{
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		
		// we get whether this is a system group:
		int systemGroupId = (int) record.getConfigurationItem("ISSYSTEM");
		group.setSystemGroupId_DUM(systemGroupId);
		// Empty or missing capabilities give null here, which means every operation is allowed.
		group.setMyCapability(RvDEItemGroup.capabilitiesFromString(group.getStringMetadata("CAPABILITIES")),false);
		
		return group;
	}
	
	public RvConfigurationManager toRecord()
	{
		RvConfigurationManager record = new RvConfigurationManager();
		
		// The counterpart of fromRecord. ID, father ID and the DE ID are stored as ints.
		record.setConfigurationItem("ID", (int)id());
		
		IRvProject project = getRelatedProject();
		// Without a project there is no DE ID to store, so no record is produced at all.
		if(project == null)
		{
			Rvlog.logger.error("Group " + name() + ": Project is null and should not be! (aborted)");
			return null;
		}
		
		int dataEngineId = project.getDE().id();
		
		record.setConfigurationItem("IDDE", dataEngineId);
		  
		int isdefault = 0;
		if (isDefaultGroup())
			isdefault = 1;
		record.setConfigurationItem("ISDEFAULT", isdefault);
		
		int idFather = 0;
		if (getParent() != null)
			idFather = (int) getParent().id();
		record.setConfigurationItem("IDFATHER", idFather);
		
		record.setConfigurationItem("NAME", name());
		
		// Same "r g b" text that fromRecord parses.
		String str = color().getRed() + " " + color().getGreen() + " " + color().getBlue();
		record.setConfigurationItem("COLOR", str);
		
		record.setConfigurationItem("COMMENTS", getComments());
		
		record.setConfigurationItem("HYPERLINK", hyperlink());
		
		record.setConfigurationItem("CREATORID", creatorId());
		
		// Missing dates are stored as the current time, so the record always has both timestamps.
		Date creationDate = dateCreation();
		if (creationDate == null)
			creationDate = new Date();
		record.setConfigurationItem("DATECREATIONTS", new Timestamp(creationDate.getTime()));
		
		Date dateLastModified = dateLastModified();
		if (dateLastModified == null)
			dateLastModified = new Date();
		record.setConfigurationItem("DATELASTMODIFIEDTS", new Timestamp( dateLastModified.getTime()));
		
		str = getMetadataSet().serialize();
		if (str == null)
			str = "";
		record.setConfigurationItem("METADATA", str);
		
		record.setConfigurationItem("ISSYSTEM", getSystemGroupId());
		
		return record;
	}

	@Override
	public void calculateBestVisibleLocators(boolean bForceCalculation, boolean bCalculateLegacy,
	                                         RvProgressBar progressBar)
	{
		// Nothing is computed without a site structure that has a root.
		RvProject project = getRelatedProject();
		RvSiteStructure siteStructure = project != null ? project.getSiteStructure() : null;
		if(siteStructure == null || siteStructure.getRoot() == null) { return; }

		// point-like items and other items are processed separately
		List<RvDEElement> pointLikeItems = new ArrayList<>();
		List<RvDEElement> otherItems = new ArrayList<>();

		// Items whose largest bounding-box side is under this threshold are treated as point-like.
		// For example, a box of 0.3 goes to the point-like list and one of 2.0 to the others.
		double sizeThreshold = 0.5;

		// Without forcing, only items lacking locator information are recomputed. Items with an
		// invalid box are skipped.
		forAllItemsRecursive((item) -> {
			if(bForceCalculation || !item.hasBestVisibleLocatorInfo())
			{
				RvBoundingBox bb = item.getBoundingBox();

				if(RvBoundingBox.isValid(bb))
				{
					if(bb.lengthMax() < sizeThreshold)
					{
						pointLikeItems.add(item);	
					}
					else
					{
						otherItems.add(item);
					}
				}
			}
		});

		// One light modification event for the group follows the recomputation, when a group
		// structure is available.
		recalculateBestVisibleLocators(siteStructure, pointLikeItems, otherItems, bCalculateLegacy, progressBar);

		if (getRelatedProject()!=null && getRelatedProject().getGroupStructure() != null)
		{
			getRelatedProject().getGroupStructure().fireEvent( RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, getGroupStructureNode(), false); 
		}
	}

	@Override
	public void clearBestVisibleLocators(boolean bFireEvent,
	        RvProgressBar progressBar, double dedicatedProgressRange)
	{
		// The dedicated progress range is split evenly over all items. For example, 50 over 200
		// items gives 0.25 per item; with no items or no bar the share stays 0.
		double itemProgressRange = 0;
		if (progressBar != null)
		{
			int nbItems = nbItemsRecursive();
			if (nbItems != 0)
				itemProgressRange = dedicatedProgressRange / nbItems;
		}
		double progRange = itemProgressRange;

		// The per-item share is copied into an effectively final local, so the lambda can use it.
		forAllItemsRecursive((item) -> item.clearBestVisibleLocators(bFireEvent, progressBar, progRange));

		RvProgressBar.undisplay(progressBar);

		if (bFireEvent && 
			getRelatedProject()!=null && getRelatedProject().getGroupStructure() != null)
		{
			getRelatedProject().getGroupStructure().fireEvent( RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, getGroupStructureNode(), false); 
		}
	}

	@Override
	public void assignBestVisibleLocators(RvLocator[] locators, boolean bFireEvent)
	{
		// Every item in the subtree receives the same locator array.
		forAllItemsRecursive((item) -> item.assignBestVisibleLocators(locators, bFireEvent));

		if (bFireEvent && 
			getRelatedProject()!=null && getRelatedProject().getGroupStructure() != null)
		{
			getRelatedProject().getGroupStructure().fireEvent( RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, getGroupStructureNode(), false); 
		}
	}

	@Override
	public boolean isDisplayableInUHD()
	{
		// True only if every item in the subtree is displayable in UHD. The flag short-circuits
		// after the first failure, and an empty group yields true.
		RvMutable.Boolean bOk = new RvMutable.Boolean(true);

		forAllItemsRecursive((item) -> {
				if (bOk.get() == false) return;
				
				if (item.isDisplayableInUHD() == false)
				{
					bOk.set(false);
				}});

		return bOk.get();
	}

	@Override
	public boolean hasBestVisibleLocatorInfo()
	{
		// Same all-items rule for locator information. An empty group therefore reports that it
		// has the information.
		RvMutable.Boolean bOk = new RvMutable.Boolean(true);

		forAllItemsRecursive((item) -> {
				if (bOk.get() == false) return;
				
				if (item.hasBestVisibleLocatorInfo() == false)
				{
					bOk.set(false);
				}});

		return bOk.get();
	}

	@Override
	public String toString()
	{
		return name();
	}

	/**
	 * Returns the system group of the given type if it is the direct parent of this group
	 * @param type
	 * @return null otherwise
	 */
	@Nullable
	public RvDEItemGroup getParentSystemGroup(@NotNull RvSystemDef.SystemGroup type)
	{
		// Only the direct parent is compared with the DE's existing system group of that type.
		// Deeper system ancestors do not count.
		RvDE concernedDE = getDE();
		if(concernedDE == null)
		{
			return null;
		}

		RvDEItemGroup grpParent = getParent();
		if(grpParent == null) 
		{
			return null;
		}

		RvDEItemGroup grpSystem = concernedDE.getExistingItemGroup(type);

		// NOTE: only the direct parent is checked
		return grpParent == grpSystem ? grpSystem : null;
	}
	
	public void stripUncopyables()
	{
		// Only the publication metadata is treated as non-copyable.
		removeGroupPublicationMetadata();
	}

	@Override
	public IProperty.EditableState getEditable()
	{
		// Root groups and default groups are read-only in the editor. Every other group is
		// editable.
		return !isDefaultGroup() && m_parent!=null ? IProperty.EditableState.ENABLED : IProperty.EditableState.READ_ONLY;
	}

	@Override
	public Object invoke(String name, String... params)
	{
		// The extra parameters are ignored, and dispatch uses only the name.
		return invoke(name);
	}
	
	@Override
	public void multiplyMatrix(RvManipulatorManager.RvManipulatorParams params, Matrices.Mat4d mtxDelta)
	{
		// Each call applies one relative delta as a light operation without events, then fires a
		// MIDDLE-stage event. finishMatrixModified later closes the edit with an END stage.
		boolean isRelative = true;
		boolean isInnerSystem = false;
		boolean isLight = true;

		applyTransformToStructure(mtxDelta, params, isRelative, isInnerSystem, false, isLight);
		RvGroupStructureEvent e =
				new RvGroupStructureEvent(RvDEItemEvent.Type.MATRIX_MODIFIED, isLight)
						.setMatrix(mtxDelta)
						.setRelative( isRelative )
						.setInnerSystem(isInnerSystem)
						.setStage(RvGroupStructureEvent.EventStage.MIDDLE);
		fireEvent( e);
	}

	/*
	 * This enumeration associates each possible property with the dedicated display in PM
	 */
	public enum GroupProperty implements IProperty
	{
		/**
		 * Each constant carries the field type the property panel uses to display it: a checkbox,
		 * a button or a list.
		 */
		PROPAGATE(TypeField.BOOLEAN),
		TRANPARENCY(TypeField.BOOLEAN),
		EXPORT(TypeField.BUTTON),
		SHARE(TypeField.BUTTON),
		LOCK(TypeField.BOOLEAN),
		LIST_ASSEMBLY(TypeField.PROVIDER_LIST)
		;

		private TypeField m_typeField;

		GroupProperty(TypeField typeField)
		{
			m_typeField = typeField;
		}

		@Override public TypeField getTypeField()
		{
			return m_typeField;
		}

	}

	public enum GroupModificationDetail
	{
		/**
		 * Passed as userData with GROUP_MODIFIED_LIGHT events, so listeners know which part of the
		 * group changed.
		 */
		name,
		comment,
		hyperlink,
		datelastmodified, 
		metadataset, globally, capabilities
	
	}

}
