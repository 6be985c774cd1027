package app.deitem;
import app.de.RvDEElement;
import app.site.RvSiteStructure;

import decision.IRvFilterable;
import java.awt.Point;
import java.net.URI;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import octree.IRvOctreeComponent;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;

import rv3D.NotNull;

import tuples.Matrices;

import util.HyperPath;
import util.components.IRvPopupProvider;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.geom.RvMatrixTransformation;
import util.graphics.RvGeometryManager;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;
import util.orga.RvMethodHandler;

import view.gen.RvCanvas3D;
import view.gen.RvDEItemShapeManager;
import view.pov.IRvMenuProvider;

public abstract class RvDEItem extends RvDEElement
	implements IRvFilterable, IRvTableDisplayable, IRvMenuProvider, IRvTreeTableComponent, IRvPopupProvider, IRvOctreeComponent {

    /**
     * Branch group that keeps the owning item's id, fixed at construction, plus one free data
     * slot.
     */
    public static class RvDEItemBranchGroup extends BranchGroup {
	private final long m_itemId;
	public long getItemId() {
	    return m_itemId;
	}
	private Object m_additionalData;
	public void setAdditionalData(Object data) {
	    m_additionalData = data;
	}
	public Object getAdditionalData() {
	    return m_additionalData;
	}
	public RvDEItemBranchGroup(long itemId) {
	    m_itemId = itemId;
	}
    }
    
    @NotNull private RvElementStatusFlag m_statusFlag = new RvElementStatusFlag();
	
    protected long shapeVersionId = 0;
    protected long overlayShapeVersionId = 0;
    protected boolean m_bIsPickableByJava = false;
    @NotNull private RvMetadataSet m_metadataSet = new RvMetadataSet();
    protected String m_srcLocatorName;
    private String m_attachedFileName;
    protected String m_comments = "";
    @NotNull private HyperPath m_hyperPath = new HyperPath();
    @Deprecated protected String m_siteStructureNodePath = "";

    public boolean instantiateFromDBRecord(RvConfigurationManager mgr, RvSiteStructure siteStructure) {
	try {
	    // The cast unboxes an Integer. A null, or a value of any other boxed type, throws, and the
	    // exception is caught, so the field keeps its previous value.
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
	    // Read after DATECREATION, so a non-null timestamp overrides the plain date.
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
	    // Read after DATELASTMODIFIED, so a non-null timestamp overrides the plain date.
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
	    int val = (int) mgr.getConfigurationItem("DISPLAYEDINTOPVIEW");
	    boolean bVal = false;
	    // Only the value 1 means true. 0, 2 or -1 all give false.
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
	    String str = (String) mgr.getConfigurationItem("METADATA");
	    m_metadataSet.fromString(str);
	} catch(Exception e) {
	    Rvlog.logger.debug(Rvlog.toString(e));
	}
	try {
	    String str = (String) mgr.getConfigurationItem("SPECIFICDATA");
	    if (str != null) {
		instantiateSpecificFieldsWithThisDescription(str, siteStructure);
	    }
	    // Only the SPECIFICDATA step decides the result. Earlier fields that are missing or of the
	    // wrong type are skipped with a debug log, and a null SPECIFICDATA still returns true.
	    return true; 
	} catch(Exception e) { 
	    Rvlog.logger.error(toString() + Rvlog.toString(e));
	    return false;
	}
    }

    @Override
    public List<IRvMenuItem> getContextualMenuItems(Object fromThisComponent) {
	RvConfigurationManager mgr = new RvConfigurationManager();
	mgr.setConfigurationItem("ITEM", this);
	mgr.setConfigurationItem("COMPONENT", fromThisComponent);
	if (fromThisComponent instanceof RvCanvas3D canvas) {
	    Point currentMousePosition = canvas.panel().getMousePosition();
	    // The mouse position is copied so the stored point keeps the position at the time of the
	    // click.
	    Point mousePositionOnClick = new Point(currentMousePosition);
	    mgr.setConfigurationItem("MOUSE_POSITION", mousePositionOnClick);
	}
	RvContextualMenuManager contextualMenuManager = 
		(appState() != null) ? appState().contextualMenuManager() : null;

	if (contextualMenuManager != null) {
	    RvMethodHandler mh = new RvMethodHandler("getContextualMenuItems_RvDEItem", contextualMenuManager);
	    // Returns null when there is no app state, no menu manager, or no matching method.
	    if (mh.getMethod(contextualMenuManager, mgr) != null) {
		@SuppressWarnings("unchecked")
		List<IRvMenuItem> res = (ArrayList<IRvMenuItem>) mh.invokeMethodWithParameter(mgr);
		return res;
	    }
	}

	return null;
    }

    public void addContextualMenuItems(ArrayList<RvConfigurationManager> contextualMenuItems) {
	RvConfigurationManager mgr = new RvConfigurationManager();
	mgr.setConfigurationItem("ITEM", this);
	// The component is taken from the first existing entry, or null when the list is empty.
	mgr.setConfigurationItem("COMPONENT", contextualMenuItems.size() > 0 ? contextualMenuItems.get(0).getConfigurationItem("COMPONENT") : null);
	if (appState() != null) {
	    RvContextualMenuManager contextualMenuManager = appState().contextualMenuManager();

	    if (contextualMenuManager != null) {
		mgr.setConfigurationItem("CONTEXTUAL MENU ITEMS", contextualMenuItems);
		// The handler name follows the runtime subclass. A subclass named Foo calls
		// addContextualMenuItems_Foo, so renaming a subclass changes which handler runs.
		String methodName = "addContextualMenuItems_" + getClass().getSimpleName();
		RvMethodHandler mh = new RvMethodHandler(methodName, contextualMenuManager);
		if (mh.getMethod(contextualMenuManager, mgr) != null) {
		    mh.invokeMethodWithParameter(mgr);
		}
	    }
	}
    }

    protected RvDEItemShapeManager newShapeManager(RvCanvas3D canvas, long shapeVersionId, long overlayShapeVersionId, Object referenceElement) {
	// The branch group carries the item id and the reference element as user data. The
	// capabilities let it be detached and its children replaced or extended after creation.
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

    public RvDEItemShapeManager createAndFillShapeManager(RvCanvas3D canvas, Object referenceElement) {
	RvDEItemShapeManager mgrShapeBG = newShapeManager(canvas, shapeVersionId, overlayShapeVersionId, referenceElement);
	addGeometryToShapeManager(mgrShapeBG);
	return mgrShapeBG;
    }

    public void addGeometryToShapeManager(RvDEItemShapeManager mgrShapeBG) {
	// Parameters are synchronized first so the created geometry uses current app-state values.
	synchronizeParametersWithAppState(false);
	RvDEItemBranchGroup bg = mgrShapeBG.itemBranchGroup;
	// mask 1: creation
	TransformGroup tg = doActionOnGeometryTransformGroup(mgrShapeBG, 1); 
	bg.addChild(tg);
    }

    public BranchGroup getLocalGeometrySatelliteBranchGroup(RvCanvas3D canvas) {
	return null;
    }

    /**
     * Returns false, doing nothing, when the manager, the item matrix or the canvas is missing.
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
     * Returns true even when nothing was updated because the manager or canvas is missing.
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
     * Currently this only removes every secondary branch group.
     */
    protected void synchronizeSecondaryBranchGroups(RvDEItemShapeManager mgrShapeBG) {
	if (mgrShapeBG == null) return;
	RvCanvas3D canvas = mgrShapeBG.canvas;
	if (canvas == null) return;
	removeAllSecondaryBranchGroups(mgrShapeBG);
    }

    private TransformGroup getGeometryTransformGroup(RvDEItemShapeManager mgrShapeBG) {
	if (mgrShapeBG == null) return null;
	RvDEItemBranchGroup bg = mgrShapeBG.itemBranchGroup;
	// Returns the first child transform group whose String user data contains "geometry", ignoring
	// case, or null.
	if (bg.numChildren() == 0) return null;
	for (int i = 0; i < bg.numChildren(); i++) { 
	    Node node = bg.getChild(i);
	    if (node instanceof TransformGroup && node.getUserData() instanceof String && ((String) node.getUserData()).toLowerCase().contains("geometry")) {
		return (TransformGroup) node;
	    }
	}
	return null;
    }

    public float getShapeScaleAdaptor() {
	return 1.0f;
    }
    
    public Matrices.Mat4f getCopyMatrixFromShapeToData() {
	Matrices.Mat4f myGeomMtx = getTransformationMatrixByRef();
	Matrices.Mat4f scaleMtx = null;
	float scaleAdaptor = getShapeScaleAdaptor();
	// A scale matrix is built only when the adaptor differs from 1. For 2.0, a uniform scale of 2
	// is passed as the second operand of the product.
	if (scaleAdaptor != 1f) {
	    scaleMtx = RvMatrixTransformation.getIdentity4f();
	    scaleMtx.setScale(scaleAdaptor);
	}
	return RvMatrixTransformation.prod(myGeomMtx, scaleMtx);
    }
    
    // actionMask bits: 1 creation, 2 transform, 4 geometry, 8 appearance
    private TransformGroup doActionOnGeometryTransformGroup(RvDEItemShapeManager mgrShapeBG, int actionMask) {
	if (mgrShapeBG == null || mgrShapeBG.itemBranchGroup == null)	return null;

	// When the creation bit is set, the update bits are ignored. A mask of 1|8 only creates.
	boolean bCreate = (actionMask & 1) != 0;

	TransformGroup tg		= null;
	Matrices.Mat4f myGeomMtx	= getCopyMatrixFromShapeToData();
	RvCanvas3D canvas	= mgrShapeBG.canvas;
	boolean bIsSelected	= isSelectedOrBelongsToSelectedAssembly();
	boolean bIsHovered	= isHoveredOrBelongsToHoveredAssembly();

	Appearance appearance = RvCanvas3D.getAppearanceInstance(getMyAppearanceKey(), 
		bIsSelected, bIsHovered, overridenTransparency(), getBehaviorType(canvas != null ? canvas.panel() : null), null, getBasisColor(), canvas, true);

	if (bCreate) {
	    tg = RvMatrixTransformation.createInstanceFullMatrixTransformGroup(myGeomMtx);
	    tg.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
	    tg.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
	    tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
	    tg.setCapability(6);
	    // This tag is matched later, without regard to case, in two places.
	    // getGeometryTransformGroup looks for "geometry" and the update path looks for "WITHOUT
	    // APPEARANCES". Changing the text stops updates from finding or treating this group.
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
	    // Nothing is updated when the creation step never added a tagged transform group.
	    if (tg == null) return null;
	    if (bUpdateTransform) {
		Transform3D transform = new Transform3D();
		transform.set(myGeomMtx);
		tg.setTransform(transform);
	    }
	    // With no children, only the transform is updated, and no satellite is attached.
	    if (tg.numChildren() == 0) return tg;

	    Shape3D mainShape = null;
	    int satelliteIndex = -1;
	    BranchGroup satelliteBG = null;
	    Node node = tg.getChild(0);
	    if (node instanceof Shape3D) mainShape = (Shape3D) node;
	    // With a lone Shape3D child there is no satellite to look for. Otherwise the last child is
	    // checked, so [Shape3D, BranchGroup "SATELLITE"] gives satelliteIndex 1, and with no
	    // Shape3D a single child can itself be the satellite.
	    node = (mainShape != null && tg.numChildren() <= 1) ? null : tg.getChild(tg.numChildren() - 1);
	    if (node instanceof BranchGroup && "SATELLITE".equals(node.getUserData())) {
		satelliteBG = (BranchGroup) node;
		satelliteIndex = tg.numChildren() - 1;
	    }
	    String geomInfoType = (String) tg.getUserData();
	    // A null tag stops the update after the transform.
	    if (geomInfoType == null) return tg;

	    // Only groups tagged "WITHOUT APPEARANCES" take new geometry and appearance directly on
	    // the first child Shape3D. Other groups only react to the geometry bit, through
	    // doActionOnEmbeddedGeometries with mask 4, and ignore the appearance bit.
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

	    // The satellite is requested again on every update, so an item can add or replace it
	    // later.
	    BranchGroup satelliteBGCurrent = getLocalGeometrySatelliteBranchGroup(mgrShapeBG.canvas);
	    if (satelliteBGCurrent != null) {
		satelliteBGCurrent.setUserData("SATELLITE");
		satelliteBGCurrent.setCapability(BranchGroup.ALLOW_DETACH);
		try {
		    if (satelliteIndex != -1) {
			// Replacing at the same index keeps the satellite as the last child, which the lookup
			// above relies on next time. A failure here is logged at debug level, and the
			// transform group is still returned.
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

    public boolean isPickable() {
	// Both the status flag and the Java flag must allow picking, and deviation analysis results
	// are never pickable.
	if (m_statusFlag.isPickable() && m_bIsPickableByJava) {
	    return !isDeviationAnalysisResult();
	} else {
	    return false;
	}
    }
}
