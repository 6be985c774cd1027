package app.deitem;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import app.de.RvDENode;
import app.group.RvGroupStructureNode;
import app.site.RvSiteStructure;

import decision.IRvFilterable;

import java.awt.Color;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import object.obj3d.volumes.RvGenericBoxItem;

import octree.IRvOctreeComponent;

import pov.RvLocator;
import pov.RvPov;

import rv3D.NotNull;
import rv3D.Nullable;
import rv3D.Reflect;
import settings.RvColorSettings;

import tuples.Matrices;
import tuples.Points;

import util.HyperPath;
import util.components.IRvPopupProvider;
import util.components.RvPopupContent;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.graphics.RvOverlayCommentHandler;
import util.graphics.RvParamDraw2D;
import util.orga.RvMetadataSet;
import util.orga.RvMethodHandler;
import util.picking.RvPickingItemElements;
import view.gen.RvPanel;
import view.pov.IRvMenuProvider;

public abstract class RvDEItem extends RvDEElement implements IRvFilterable, IRvTableDisplayable, IRvMenuProvider, IRvTreeTableComponent, IRvPopupProvider, IRvOctreeComponent {

    //Must be modified every time the design of an item is modified (changing the points of a polyline by example, or its radius...)
    protected long shapeVersionId = 0;
    protected long overlayShapeVersionId = 0;
    private boolean m_isDirty_itemGroup = false;

    private boolean m_bIsFullyCreated = false;
    protected boolean m_bInsertVertexModeIsOn = false;

    //SPECIFIC DATAS
    protected boolean isGeometryDirty = false;
    protected RvBoundingBox m_innerBB = null;
    @Nullable
    protected Color m_overrideColor = null;

    //Bit flags of the item's own capabilities (1, 2 and 4 all enabled by default)
    private byte capabilityManager = 7;

    // <editor-fold defaultstate="collapsed" desc="*** SHAPE VERSION ***">
    @Deprecated
    public long getShapeVersionId() {
        // This returns the last value set by makeShapeObsolete, or 0 if it was never called.
        return shapeVersionId;
    }

    @Override
    public void makeShapeObsolete() {
        // The version is the wall-clock time in milliseconds, so it differs from earlier versions
        // set in a previous millisecond. The dirty flag is raised together with it.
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
        if (val) {
            // OR sets and AND-NOT clears every bit in type at once. The cast keeps the result in a
            // byte. Starting at 7 means 1, 2 and 4 are all granted.
            capabilityManager = (byte) (capabilityManager | type);
        } else {
            capabilityManager = (byte) (capabilityManager & ~type);
        }
    }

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
        // All bits of type must be set, so a combined mask like 3 passes only when both bits are
        // on (for example, 5 & 3 = 1 fails), and type 0 always passes.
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
        // Own bits decide alone when there is no app state or no group. A denial by the item
        // itself always wins. Only an item-level grant is handed to the group.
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
        // Locked means operation 2 is not allowed, with the group taken into account.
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
        // Null is returned when no data system exists or the box in it is invalid.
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
        // Heavy preparation runs before the event is dispatched, so listeners receive it after the
        // item's buffers have been prepared.
        if (!bLightOperation) {
            prepareHeavySpecificDataModifiedEvent();
        }
        fireEvent(RvDEItemEvent.Type.SPECIFIC_DATA_MODIFIED, bLightOperation);
    }

    //Do nothing by default, it may be defined for specific items, to update buffers...
    public void prepareHeavySpecificDataModifiedEvent() {
    }

    @Override
    public void fireEvent(RvDEItemEvent.Type typeEvent, boolean bLightOperation, Object userData) {
        RvDEItemEvent event = new RvDEItemEvent(this, typeEvent, bLightOperation);
        // User data is attached only when non-null, so the event's own default is kept otherwise.
        if (userData != null) {
            event.setUserData(userData);
        }
        fireEvent(event);
    }

    private void fireEvent(RvDEItemEvent event) {
        RvAppState appState = appState();
        // Listeners come from the current app state. With no app state or no listeners, the event
        // is dropped silently.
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

    public String getBehaviorType(RvPanel panel) {
        RvPov pov = (panel != null && panel.canvas() != null) ? panel.canvas().getPointOfView() : null;
        RvLocator locator = (panel != null && panel.canvas() != null) ? (pov != null ? pov.usedLocator() : null) : null;
        // A UHD locator forces hovered-only whatever the item's own settings are. A missing panel,
        // canvas, point of view or locator falls back to the item's behaviour.
        if (locator != null && locator.isUHD()) {
            return "BEHAVIOR_HOVERED_ONLY";
        } else {
            return getGlobalBehaviorType();
        }
    }

    public String getGlobalBehaviorType() {
        // Transparent and reactive gives hovered-only. Non-reactive gives not-hoverable regardless
        // of transparency. Reactive and opaque gives an empty string.
        if (isDisplayTransp() && isMouseReact()) {
            return "BEHAVIOR_HOVERED_ONLY";
        } else if (!isMouseReact()) {
            return "BEHAVIOR_NOT_HOVERABLE";
        }
        return "";
    }

    // <editor-fold defaultstate="collapsed" desc="*** FILTERABLE ***">
    public void setGlobalBehaviorType_DUM(String behaviorType) {
        // Switching on a String throws NullPointerException for null. The force-display cases
        // leave mouse reaction untouched. Unknown values reset to reactive and opaque.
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
            // "HOVERED_ONLY" is accepted as an alias of "BEHAVIOR_HOVERED_ONLY".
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
        RvCartesianSystem cartesian = getCartesianSystemForEdition();
        // Without an edition system the identity matrix is exported.
        return cartesian != null ? cartesian.getTransformationMatrix() : RvMatrixTransformation.getIdentity4f();
    }

    public RvBoundingBox getInnerBoundingBoxForExportRVM() {
        // The stored box is returned directly, and may be null.
        return m_innerBB;
    }

    // <editor-fold defaultstate="collapsed" desc="*** METADATA ***">
    public Object getAttribute(String methodNameWithPossibleStringArgument) {
        // The string names a method looked up on this item by reflection, optionally with a string
        // argument.
        return RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, this);
    }

    @Reflect
    public String getAttributeString(String methodNameWithPossibleStringArgument) {
        Object attrib = getAttribute(methodNameWithPossibleStringArgument);
        // A null result is shown as an empty string rather than "null".
        if (attrib == null) {
            return "";
        }
        return attrib.toString();
    }

    @Override
    public Object getMetadata(String key) {
        return m_metadataSet.getMetadata(key);
    }

    @Override
    public void addMetadata(String key, Object val, boolean bFireEvent) {
        m_metadataSet.addMetadata(key, val);
        if (bFireEvent) {
            fireEvent(RvDEItemEvent.Type.METADATA_SET_MODIFIED, false);
        }
    }

    public void addMetadata(@Nullable RvMetadataSet metadataSet, boolean bFireEvent) {
        if (metadataSet == null) {
            return;
        }

        // The other set is merged by serializing it and parsing the text back in. An empty
        // serialization adds nothing and fires no event.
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
    // </editor-fold>

    @NotNull
    private RvMetadataSet m_metadataSet = new RvMetadataSet();

    //The distance above which the object becomes invisible
    protected float m_displayDistanceThreshold = Float.MAX_VALUE;

    // <editor-fold defaultstate="collapsed" desc="*** OVERLAY COMMENTS ***">
    public void setDisplayDistanceThreshold(float val, boolean bFireEvent) {
        m_displayDistanceThreshold = val;
        if (bFireEvent) {
            fireEvent(RvDEItemEvent.Type.DISPLAY_DISTANCE_THRESHOLD_MODIFIED, false);
        }
    }

    //The comments managed as overlay comments
    protected RvOverlayCommentHandler m_commentHandler = null;

    public RvOverlayCommentHandler overlayCommentHandler() {
        return m_commentHandler;
    }

    public void instantiateOverlayCommentHandlerWithThisDescription(String overlayCommentHandlerDescription) {
        // Clearing first means a null or empty description leaves the item with no handler.
        // Otherwise a fresh handler is built on every call.
        m_commentHandler = null;
        if (overlayCommentHandlerDescription == null || overlayCommentHandlerDescription.equals("")) {
            return;
        }
        if (m_commentHandler == null) {
            m_commentHandler = new RvOverlayCommentHandler(this);
        }
        m_commentHandler.instantiateSpecificFieldsWithThisDescription(overlayCommentHandlerDescription);
    }

    public void instantiateOverlayCommentHandlerWithThisDescription_singleLine(String overlayCommentHandlerDescription) {
        // This behaves the same as the multi-line variant, but uses the single-line parser.
        m_commentHandler = null;
        if (overlayCommentHandlerDescription == null || overlayCommentHandlerDescription.equals("")) {
            return;
        }
        if (m_commentHandler == null) {
            m_commentHandler = new RvOverlayCommentHandler(this);
        }
        m_commentHandler.instantiateSpecificFieldsWithThisDescription_singleLine(overlayCommentHandlerDescription);
    }
    // </editor-fold>

    @Deprecated
    protected String m_siteStructureNodePath = "";

    @Deprecated
    public void setSiteStructureNodePath(String path, boolean bFireEventSiteStructureModified, boolean bFireEventSiteNodePathModified) {
        m_siteStructureNodePath = path;

        //EVENT
        if (bFireEventSiteStructureModified && bFireEventSiteNodePathModified) {
            fireEvent(RvDEItemEvent.Type.SITE_STRUCTURE_NODE_PATH_MODIFIED, false);
        }
    }

    public String getPath(boolean bNameToo) {
        RvDEItemGroup group = getGroup();
        RvGroupStructureNode node = group != null ? group.getGroupStructureNode() : null;
        // With no group or group node the path reads "NULL". For a node path "a/b" and name "x",
        // bNameToo gives "a/b/x".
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

    // <editor-fold defaultstate="collapsed" desc="*** FILE MANAGEMENT ***">
    //The file attached to the object
    //May be null
    private String m_attachedFileName;

    public String attachedFileName() {
        return m_attachedFileName;
    }

    public Path attachedFilePath() {
        // Null or empty file names give no path. Otherwise the name is resolved against the
        // related project's DE directory.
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

    public Path defaultAttachedFilePath() {
        // The default file is named after the item id, for example id 42 gives <DE directory>/42.
        return Paths.get(getRelatedProject().getDEDirectory(), String.valueOf(id()));
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="*** ID ***">
    public void setIdForced_DUM(long val) {
        // The id is overwritten with no event and no check for duplicates.
        m_id = val;
    }

    @Override
    public long id() {
        return m_id;
    }
    // </editor-fold>

    private RvPopupContent m_popupContentOverride = null;

    public RvPopupContent popupContent() {
        // An override, once set, always wins. Otherwise new popup content is created on each call.
        if (m_popupContentOverride != null) {
            return m_popupContentOverride;
        } else {
            return createPopupContent(this);
        }
    }

    public void setPopupContent(RvPopupContent content) {
        m_popupContentOverride = content;
    }

    // <editor-fold defaultstate="collapsed" desc="*** SESSION PART ***">
    //Informations about the creator
    private int m_creatorId = 0;
    private String m_creatorName = "";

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
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="*** GROUP ***">
    protected String m_name = "";

    private long m_itemGroupId = 0;
    private RvDEItemGroup m_itemGroup = null;

    public void setItemGroupId_DUM(long id) {
        m_itemGroupId = id;
        // The group is resolved lazily on the next getGroup call, not here.
        m_isDirty_itemGroup = true;
    }

    public RvDEItemGroup getGroup() {
        // The cached group is reused unless an id change marked it dirty. A null cache also forces
        // a new lookup by m_itemGroupId.
        if (!m_isDirty_itemGroup && m_itemGroup != null) {
            return m_itemGroup;
        }

        // Without a project or group structure this returns null and leaves the dirty flag set, so
        // the lookup is retried on the next call.
        if (m_project == null || m_project.getGroupStructure() == null) {
            return null;
        }

        m_itemGroup = m_project.getGroupStructure().getItemGroupById(m_itemGroupId);
        m_isDirty_itemGroup = false;
        return m_itemGroup;
    }

    @Override
    public boolean setParent(RvDENode node) {
        if (node instanceof RvDEItemGroup) {
            return setGroup_DUM((RvDEItemGroup) node);
        } else {
            return false;
        }
    }

    public boolean setGroup_DUM(RvDEItemGroup group) {
        m_itemGroup = group;
        // A null group stores id -1. The cache is marked clean, so getGroup returns null from this
        // state without a lookup.
        m_itemGroupId = (m_itemGroup != null ? m_itemGroup.id() : -1);
        m_isDirty_itemGroup = false;
        updateModelOctreeLink();
        return true;
    }

    public String getGroupName() {
        RvDEItemGroup g = getGroup();
        return g != null ? g.name() : "";
    }

    public long getItemGroupId() {
        RvDEItemGroup g = getGroup();
        // The resolved group's id is preferred. The stored id, possibly -1 or unresolved, is only
        // a fallback.
        return g != null ? g.id() : m_itemGroupId;
    }

    public long getItemGroupId_DUM() {
        return m_itemGroupId;
    }
    // </editor-fold>

    @Override
    public boolean setDateModified(Date aDate, boolean bFireEvent) {
        // The group date and the event depend on this date being accepted first.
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
        // This returns false when there is no group, even though the item date was set and the
        // event was fired.
        return bResult;
    }

    @Override
    public boolean insertVertexMode() {
        return m_bInsertVertexModeIsOn;
    }

    //Locator used to create the object
    protected String m_srcLocatorName;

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
        m_name = s;

        if (bFireEvent) {
            // A name change fires the name event first, then asks for the overlay shape to be
            // recalculated.
            fireEvent(RvDEItemEvent.Type.NAME_MODIFIED, false);
            fireEvent(RvDEItemEvent.Type.RECALCULATE_OVERLAY_SHAPE, false);
        }
        return true;
    }

    @Override
    public boolean setName(String newValue, boolean bInformWorld) {
        return name(newValue, bInformWorld);
    }
// </editor-fold>
// </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="*** SPECIFIC DATA ***">
    //Index of the selected vertex
    //Invalid by default
    private int m_selectedVertexIndex = -1;
    private int m_selectedPivotIndex = -1;
    private RvAppState.ItemShowMode m_showMode = RvAppState.ItemShowMode.GLOBAL;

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
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="*** COMMENTS ***">
    protected String m_comments = "";

    @Override
    public String getComments() {
        return m_comments;
    }

    @Reflect
    public String comments() {
        return getComments();
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="*** HYPERLINK ***">
    @NotNull
    private HyperPath m_hyperPath = new HyperPath();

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

    public boolean abortFullCreation() {
        RvAppState appState = appState();
        // Without an app state nothing is deleted, yet true is still returned.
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

    private long m_id;

    public RvAppState appState() {
        return RvAppState.getCurrent();
    }

    public void setTransparency(float val, boolean bFireEvent) {
        // An exact float match returns early, so neither the shape version nor the event changes.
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

    @Override
    public Color getBasisColor() {
        RvDEItemGroup group = getGroup();
        // Priority order is the item's override colour, then the group colour, then the default
        // colour.
        if (m_overrideColor != null) {
            return m_overrideColor;          //surcharger par la couleur de l'objet
        } else if (group != null && group.color() != null) {
            return group.color();//couleur personnalisée du dossier
        } else {
            return RvColorSettings.DEFAULTCOLOR;
        }
    }

    public RvParamDraw2D paramDraw2D(RvAppState.ElementStatus status) {
        RvAppState appState = appState();
        // No app state means no drawing parameters.
        if (appState == null) {
            return null;
        }
        // Any status other than the three listed uses the unselected style. A null status throws
        // NullPointerException in the switch.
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
        // One flag drives both the overlay recalculation and the comments event.
        return setComments(str, bFireEvent, bFireEvent);
    }

    public boolean setComments(String str, boolean bRecalculateShape, boolean bFireEvent) {
        m_comments = str;
        // The overlay recalculation event is fired before the comments event.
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

    public void setSelectedElements(RvPickingItemElements pickElem, boolean bFireEvent) {
        setSelectedElements(pickElem);
        if (bFireEvent) {
            fireEvent(RvDEItemEvent.Type.APPEARANCE_MODIFIED, false);
        }
    }

    public void setSelectedVertexIndex(int s, boolean bFireEvent) {
        // No event is fired when the index did not change.
        if (!setSelectedVertexIndex(s)) {
            return;
        }

        if (bFireEvent) {
            fireEvent(RvDEItemEvent.Type.SELECTED_VERTEX_INDEX_MODIFIED, false);
        }
    }

    @Override
    public boolean setSelectedVertexIndex(int s) {
        // Setting the same index reports no change, so the caller fires no event.
        if (m_selectedVertexIndex == s) {
            return false;
        }

        m_selectedVertexIndex = s;
        return true;
    }

    // </editor-fold>

}
