/*
 * Represents one point of view in the site-structure tree: it wraps a locator (RvLocator) and the
 * drawable RvPovItem for it, and sits under an RvSiteStructureNode parent. A publication status is
 * derived from where the locator's root folder sits on disk. Status changes and re-parenting can
 * copy or move that folder to the path built by generatePathLocatorRoot from the project, the
 * parent's path and the locator's relative sub-directory. Metadata, properties, comments,
 * hyperlinks and geometry queries are mostly forwarded to the locator, while most mutators log an
 * error or throw. appendXML writes the locator, and optionally its high-resolution version, into a
 * site-structure document.
 */
package app.site;

import algo.IRvTransformable;

import app.appstate.RvAppState;
import app.de.RvDENode;
import app.deitem.RvDEItem;
import app.group.RvGroupStructure;
import app.project.RvProject;
import app.project.RvProjectManager;

import converter.pano.PanoConverter;

import decision.IRvFilterable;

import io.LocSourceType;
import io.project.IRvProject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import javax.swing.JOptionPane;

import notifications.IRvNotifProgress;
import notifications.IRvNotification;

import object.misc.RvPovItem;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import pov.RvLocator;
import pov.RvLocatorHelper;
import pov.RvPov;

import properties.IProperty;
import properties.IRvPropertyProvider;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;

import tasks.RvTask;

import tuples.Matrices;
import tuples.Points;

import util.HyperPath;
import util.RvMetadataDefinitions;
import util.RvUtilFile;
import util.components.RvPopupContent;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.gen.RvUtil;
import util.gen.RvUtilExceptions;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;
import util.orga.RvMethodHandler;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.pov.IRvMenuProvider;

public class RvSiteStructurePov extends RvDENode implements IEditableSiteNode, IRvFilterable, IRvTableDisplayable,
		IRvMenuProvider, IRvPropertyProvider, IRvTreeTableComponent, IRvTransformable {
	
	/**
	 * Null after clear() and on nodes built with the no-argument constructor until overwriteFrom
	 * runs; the constructor taking a locator rejects null.
	 */
	@Nullable
	protected RvLocator m_locator =null;
	/**
	 * Created in the protected constructor, replaced by the structure's own item in the Path
	 * constructor, and shared with the source object by overwriteFrom.
	 */
	protected RvPovItem m_povItem = null;
	protected RvSiteStructureNode m_parent=null;
	private boolean m_writeUHD = true; //flag to tell saver to write UHD coordinates to Site Structure file
	/**
	 * In appendXML this gates the standard locator entry and is passed to appendXMLUHD;
	 * setCenterItem also passes it to RvPovItem.setCenter_raw.
	 */
	private boolean m_bWriteToXML=true;
	

	/**
	 * Kept non-null by the private setter, which goes through Objects.requireNonNull.
	 */
	@NotNull
	private PublicationStatus m_eStatus = PublicationStatus.UNKNOWN;

	public RvSiteStructurePov(){
		m_eStatus = PublicationStatus.UNKNOWN;
	}

	/**
	 * The locator is looked up by file path in the parent's structure; if none is found, the
	 * delegated constructor throws IllegalArgumentException. The item that constructor builds is
	 * then replaced by the structure's own item for the same file.
	 */
	public RvSiteStructurePov(RvSiteStructureNode parent, Path locFile){
		this(parent,parent.structure().getLocatorByPath(locFile));
		
		m_povItem = parent.structure().pointOfViewItem(locFile);

	}
	
	/**
	 * Same result as copyFrom: an empty node that is then filled by overwriteFrom.
	 */
	public RvSiteStructurePov(RvSiteStructurePov source) {
		this();
		overwriteFrom(source);
	}

	public static RvSiteStructurePov copyFrom(RvSiteStructurePov source)
	{
		final RvSiteStructurePov dest = new RvSiteStructurePov();
		dest.overwriteFrom(source);
		return dest;
	}

	/**
	 * Parent, item, flags and status are taken from the source as they are, but the locator is a
	 * new RvLocator built from the source's and linked back to this node. For
	 * RvEditableSiteStructurePov instances, the shared item is first pointed at the new locator.
	 * Because the item object is shared, this also changes what the source's item refers to.
	 */
	public void overwriteFrom(RvSiteStructurePov source) {
		super.overwriteFrom(source);
		m_parent = source.m_parent;
		m_locator = new RvLocator(source.m_locator);
		
		if (this instanceof RvEditableSiteStructurePov) {
			source.m_povItem.setLocator(m_locator);
		}
		m_povItem = source.m_povItem;
		m_locator.setSiteStructurePov(this);
		m_writeUHD = source.m_writeUHD;
		m_bWriteToXML = source.m_bWriteToXML;
		m_eStatus = source.m_eStatus;
	}

	/**
	 * The parent and locator must be assigned before checkStatus, because testStatus reads the
	 * locator's root path and builds candidate paths from the parent and the related project.
	 */
	protected RvSiteStructurePov(@NotNull RvSiteStructureNode parent, RvLocator loc){
		super(parent.getRelatedProject());
		m_parent = parent;
		if (loc==null)
			throw new IllegalArgumentException("POV node requires locator");
		m_locator = loc;
		m_locator.setSiteStructurePov(this);
		m_eStatus = checkStatus();
		
		final RvProject relatedProject =  RvProjectManager.getRelatedProject(parent, RvProject.class);
  	    // The item is built against the project found from the parent, not from this node.
  	    m_povItem = new RvPovItem(RvAppState.getCurrent(),relatedProject,loc);
  	    m_povItem.setDrawnAll(true,false);
  	    
 	}

	/**
	 * Once this runs, locator() and getParent() return null, so the null-guarded getters fall back
	 * to their empty results.
	 */
	protected void clear(){
		if (getPovItem() != null)
			getPovItem().clear(false);
		m_parent = null;
		m_locator = null;
	}

	public PublicationStatus getStatus() {
		return m_eStatus;
	}

	private void setStatus(@NotNull PublicationStatus eStatus) {
		m_eStatus = Objects.requireNonNull(eStatus);
	}

	/**
	 * Changes the publication status. With bHeavyOp the locator folder is copied or moved
	 * to the location matching the new status.
	 * 
	 * @param eStatusDest
	 * @param bHeavyOp
	 * @param bCopy
	 * @param notif
	 * @return Success
	 */
	public boolean setStatus(@NotNull PublicationStatus eStatusDest, boolean bHeavyOp, boolean bCopy, @Nullable IRvNotification notif) {
		if (eStatusDest == null) {
			return false;
		}
		final RvLocator loc = locator();
		if (loc == null) {
			return false;
		}
		if (!bHeavyOp) {
			setStatus(eStatusDest);
			return true;
		} else {
			Path pathLocRootDest = generatePathLocatorParent(eStatusDest);
			final Path pathLocRootSrc = loc.getPathRootDir();

				if (RvUtil.isNullOrEmpty(pathLocRootSrc)) {
					return false;
				}
				if (RvUtil.isNullOrEmpty(pathLocRootDest)) {
					pathLocRootDest = getRelatedProject().getProjectDataDir(false);
				}

			Rvlog.logger.info("Migrating raw locator from:\n[RAW]" + pathLocRootSrc + "\n[PUBLISHED]" + pathLocRootDest);
			final Path pathLocOld = loc.getPathRootDir();

			if (!loc.setPathLocRoot(pathLocRootDest)) {
				return false;
			}

			boolean bSuccess = false;
			if (bCopy) {
				if (RvUtilFile.copyFolder(pathLocRootSrc.toFile(), pathLocRootDest.toFile(), true)) {
					bSuccess = true;
				}
			} else if (RvUtilFile.moveFolder(pathLocRootSrc.toFile(), pathLocRootDest.toFile(), true)) {
				bSuccess = true;
			}

			if (!bSuccess) {
				loc.setPathLocRoot(pathLocOld);
			} else {
				loc.load(null, getRelatedProject(), null);
				setStatus(eStatusDest);
			}
			return bSuccess;
		}
	}


	/**
	 * Statuses are tried in enum declaration order and the first match wins: INCOMPLETE, EXTERNAL,
	 * RAW, DE, PATCH, PUBLISHED. Because INCOMPLETE also matches a locator with no usable root
	 * path, such a locator always resolves to INCOMPLETE.
	 */
	protected final PublicationStatus checkStatus() {
		for (PublicationStatus eStatus : PublicationStatus.values()) {
			if (eStatus == PublicationStatus.UNKNOWN) {
				continue;
			}
			if (testStatus(eStatus)) {
				setStatus(eStatus);
				return m_eStatus;
			}
		}
		Rvlog.logger.error("Could NOT determine the status of locator: " + locator());
		setStatus(PublicationStatus.UNKNOWN);
		return m_eStatus;
	}

	/**
	 * For RAW, DE, PATCH and PUBLISHED the test passes when the locator root lies under the path
	 * generated for that status. Path.startsWith compares whole name elements: a/b/c starts with
	 * a/b, but a/bc does not.
	 */
	public boolean testStatus(PublicationStatus eStatus) {
		if (eStatus == PublicationStatus.UNKNOWN) {
			return false;
		}
		else if (eStatus == PublicationStatus.INCOMPLETE) {
			// INCOMPLETE fails only when the locator has a valid root outside
			// RvLocator.ROOT_INCOMPLETE; a missing locator or an empty root falls through to true.
			if (hasValidLoc() && !locator().getPathRootDir().startsWith(RvLocator.ROOT_INCOMPLETE)) {
				return false;
			}
		}
		else if (eStatus == PublicationStatus.EXTERNAL) {
			return locator().isExternal();
		}
		else {
			final Path pathPublished = generatePathLocatorParent(eStatus);

			if (pathPublished == null || ! locator().getPathRootDir().startsWith(pathPublished)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		return String.format("POV of %s", locator());
	}

	/**
	 * False when there is no locator or its root path is null or empty.
	 */
	public boolean hasValidLoc() {
		final RvLocator loc = locator();
		if (loc == null) {
			return false;
		}
		final Path pathLoc = loc.getPathRootDir();
		return !RvUtil.isNullOrEmpty(pathLoc);
	}
	public boolean isIncomplete() {
		if (m_eStatus == PublicationStatus.INCOMPLETE) {
			return true;
		}
		return false;
	}
	public boolean isExternal() {
		if (m_eStatus == PublicationStatus.EXTERNAL) {
			return true;
		}
		return false;
	}
	/**
	 * Reads the cached status, not the locator, so the result is only as current as the last
	 * setStatus or checkStatus.
	 */
	public boolean isConvertable() {
		if (!(isIncomplete() || isExternal())
				) {
			return false;
		}
		return true;
	}

	public boolean isRaw() {
		if (m_eStatus == PublicationStatus.RAW) {
			return true;
		}
		return false;
	}

	public boolean isDE() {
		if (m_eStatus == PublicationStatus.DE) {
			return true;
		}
		return false;
	}

	/**
	 * True for the RAW and DE statuses.
	 */
	public boolean isUserDefined() {
		if (!(isDE() || isRaw())) {
			return false;
		}
		return true;
	}

	public boolean isPublished() {
		if (m_eStatus == PublicationStatus.PUBLISHED) {
			return true;
		}
		return false;
	}

	/**
	 * The node is re-parented first. INCOMPLETE, EXTERNAL, RAW and DE nodes keep their folder
	 * where it is. Otherwise the destination directory is prepared and the folder is moved into
	 * it. If preparing or moving fails, the node is re-parented back to nodeOld.
	 */
	@Override
	public boolean moveToParent(RvDENode nodeParent) {
		final RvLocator loc = locator();
		if (loc == null) {
			return false;
		}

		final Path pathOld = loc.getPathRootDir();

		final RvSiteStructureNode nodeOld = getParent();
		if (!super.moveToParent(nodeParent)) {
			return false;
		}

		if (isConvertable() || isUserDefined()) {
			return true;//Keep 
		}

		final Path pathNew = generatePathLocatorParent(getStatus());
		if (!pathNew.isAbsolute()) {
			JOptionPane.showMessageDialog(null, "There is a problem with the destination path of this locator:\n" + pathNew , "Cannot move folder", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		Rvlog.logger.info("Moving locator:\nFrom: " + pathOld + "\n  To: " + pathNew);

		boolean bSuccess = RvUtilFile.ensureEmptyDirectory(pathNew, true);
		if (bSuccess) {
			bSuccess = RvUtilFile.moveFolder(pathOld.toFile(), pathNew.toFile(), true);
		}

		if (bSuccess) {
			loc.setPathLocRoot(pathNew);
		} else {
			//undo
			super.moveToParent(nodeOld);
		}

		return bSuccess;
	}

	/**
	 * Compares the locator, parent, item and both write flags; the publication status is not part
	 * of the comparison.
	 */
	public boolean equivalentTo(RvSiteStructurePov other)
	{
		if(other == null)
			return false;
		if(other == this)
			return true;
		if(	m_locator.equivalentTo(other.m_locator) 
			&& 
				RvUtil.equalityCheck(m_parent, other.m_parent)
			&&
				RvUtil.equalityCheck(getPovItem(),other.getPovItem())		
			&&
				RvUtil.equalityCheck(m_writeUHD, other.m_writeUHD)		
			&&
				RvUtil.equalityCheck(m_bWriteToXML, other.m_bWriteToXML)		
			)
			return true;
		else
			return false;
	}

	
	@Nullable
	public RvLocator locator() {
		return m_locator;
	}
	
	public RvPovItem pointOfViewItem() {
		return getPovItem();
	}

	@Override
	public RvSiteStructureNode getParent() {
		return m_parent;
	}

	@Override
	public boolean setParent(RvDENode node) {
		// Null is accepted and clears the parent; any other node type is refused.
		if (node != null && !(node instanceof RvSiteStructureNode)) {
			return false;
		}
		return setParent((RvSiteStructureNode) node);
	}

	public boolean setParent(RvSiteStructureNode node) {
		m_parent = node;
		return true;
	}


	//////////////ISCRIPTABLE////////////////////
	@Override
	public String type() {
		return "Site POV";
	}

	@Override
	public String contextDependentType() {
		return type();
	}

	@Nullable
	public RvSiteStructure structure() 
	{
		return m_parent == null ? null : m_parent.structure();
	}

	@Override
	public RvGroupStructure getRelatedGroupStructure() {
		final IRvProject relatedProject = RvProjectManager.getRelatedProject(this);
		return relatedProject != null ? relatedProject.getGroupStructure() : null;
	}

	
	/**
	 * The name is first invoked reflectively on this node. A null result, either from a missing
	 * method or a method that returned null, is retried on the locator.
	 */
	public Object getAttribute(String methodNameWithPossibleStringArgument) {
		Object res = RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, this);
		if (res == null) { //forward the locator
			if (m_locator == null) {
				return null;
			}
		
		res = RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, m_locator);
		}
		return res;
	}


	@Override
	public Object invoke(String name, String... params) {
		final String key = name;
		switch (key) {
		// Expects at least one parameter, the metadata key.
		case "getStringMetadata":
			return getStringMetadata(params[0]);
		case "getAttribute":
		case "getAttributeString":
			if (params.length > 0) {
				return invoke(params);
			}
			break;
		case "name":
			return getName();
		case "userName":
			return userName();
		case "type":
			// "type" asks without context, so USERDATA locators report VPOV or POV instead of
			// "USER DATA".
			return contextDependentType(false);
		case "contextDependentType":
			return contextDependentType(true);
		case "dateCreationString":
			// Falls back to the pattern "YYYY/MM/DD" when the script gives no format.
			return dateCreationString(params.length > 0 ? params[0] : "YYYY/MM/DD");
		case "dateLastModifiedString":
			return dateLastModifiedString(params.length > 0 ? params[0] : "YYYY/MM/DD");
		case "getTranslatedName":
			return ""; //XXX nothing to translate
		case "getGroupName":
			return ""; //XXX nothing to group
			default:
				return null;
		}
		return null;
	}
	
	/**
	 * Marks unsaved nodes, e.g. "L12" becomes "L12*" while isDirty() is true.
	 */
	public String userName() {
		String sStar = "";
		if (isDirty()) {
			sStar = "*";
		}

		return getName() + sStar;
	}

	@Override
	public String name() {
		return m_locator != null ? m_locator.name() : "";
	}
	
	@Override
	public boolean setName(String sName, boolean bInformWorld) {
		throw new UnsupportedOperationException("Read-only node cannot be renamed!");
	}



	/**
	 * The open POV panels are checked before the locator itself. The first panel whose locator is
	 * a POI returns "POI", even if that is a different locator. A panel whose locator has the
	 * identical preferred standard version (compared with ==) returns that panel's customKey,
	 * prefixed "VIRTUAL_" for virtual locators. Only then do the locator's own POI flag, USERDATA
	 * (with useContext) and VIRTUAL source type decide; anything else is POV.
	 */
	public String contextDependentType(boolean useContext) {

		if(m_locator == null) {
			return RvSiteStructureNode.TypeNodeSS.POV.name();
		}
		final RvAppState appState = RvAppState.getCurrent();
		
		// Check in panels
		if (appState.panels() != null) {
			for (RvPanel panel : appState.panels()) {
				if (panel.frameType() == RvAppState.FrameType.POV) {
					final RvCanvas3D canvas = panel.canvas();
					if (canvas == null) {
						continue;
					}
					final RvPov pov = canvas.getPointOfView();
					if (pov == null) {
						continue;
					}
					final RvLocator loc = pov.usedLocator();
					if (loc != null && loc.isPOI()) {
						return "POI";
					}
					if (loc != null && loc.getPreferStandardVersion() == m_locator.getPreferStandardVersion()) { //exact same version
						return (m_locator.isVirtual() ? "VIRTUAL_" : "") + panel.customKey();
					}
				}
			}
		}

		// Check locator
		if (m_locator.isPOI()) {
			return "POI";
		}
		
		final String locType = m_locator.getSourceTypeString();
		if ( useContext && locType != null && locType.equalsIgnoreCase("USERDATA")) {
			return "USER DATA";
		}
		
		if (locType != null && m_locator.getSourceType() == LocSourceType.VIRTUAL) {
			return RvSiteStructureNode.TypeNodeSS.VPOV.name();
		}
		
		return RvSiteStructureNode.TypeNodeSS.POV.name();
	}


    @Override
	public Object getMetadata(String key) {
		if (m_locator == null) {
			return null;
		}
		return m_locator.getMetadata(key);
	}

    @Override
	public String getStringMetadata(String key) {
		if (m_locator == null) {
			return "";
		}
		return m_locator.getStringMetadata(key);
	}
    
    @Override
	@Nullable
	protected RvMetadataSet getMetadataSet() {
		return m_locator == null ? null : m_locator.getMetadata();
	}
    
    /**
     * Empty string when there is no locator.
     */
    @Override
    public String getDateCreatedAsString(String format) {
    	if (m_locator == null) {
			return "";
		}
    	return m_locator.dateCreationString(format);
    }
    
	public String dateLastModifiedString(String format) {
		return ""; //TODO
	}


	/**
	 * Looks up a handler named getContextualMenuItems_RvSiteStructurePov on the app's contextual
	 * menu manager. The handler receives this node as ITEM and the calling component as COMPONENT.
	 * The result is null when there is no manager or no such method.
	 */
	@Override
	public ArrayList<IRvMenuItem> getContextualMenuItems(Object fromThisComponent) 
	{
		final RvAppState appState = RvAppState.getCurrent();
		final RvContextualMenuManager contextualMenuManager = appState.contextualMenuManager();
		if (contextualMenuManager != null)
		{
		RvMethodHandler mh = new RvMethodHandler("getContextualMenuItems_RvSiteStructurePov", contextualMenuManager);
		
	    RvConfigurationManager mgr = new RvConfigurationManager();
	    mgr.setConfigurationItem("ITEM", this);
	    mgr.setConfigurationItem("COMPONENT", fromThisComponent);
		
	    if(mh.getMethod(contextualMenuManager, mgr) != null)
	    {
	    	return (ArrayList<IRvMenuItem>)mh.invokeMethodWithParameter(mgr);
	    }
	    return null;
		}
	    else
			return null;
	}

	/**
	 * A UHD locator writes only its UHD element. Otherwise the standard entry is written unless
	 * writing to XML is off or the status is DE, and the high-resolution version is appended when
	 * m_writeUHD is set and that version exists.
	 */
	public void appendXML(Document doc, Element xmlParent) {
		if(m_locator.isUHD()) { //Do not write other locVersions
			xmlParent.appendChild(locator().appendXMLUHD(doc, false,this));
		}
		else {
			
			if(m_bWriteToXML && !isDE()) {
				locator().appendXML(doc,xmlParent, this );
			}
			
			if (m_writeUHD && (locator().getHighResoVersion() != null)) {
				xmlParent.appendChild(locator().getHighResoVersion()
						.appendXMLUHD(doc, m_bWriteToXML, this));
			}
		}
	}

	public void setWriteUHD(boolean takeUHD) {
		m_writeUHD = takeUHD;
	}

	public void setWriteToXML(boolean b) {
		m_bWriteToXML = b;
	}

	/**
	 * Concatenates the base node properties, LEVEL, and the locator's properties when a locator is
	 * present.
	 */
	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		return Stream.concat(
				Stream.concat(super.getAllPropertiesStream(), Stream.of(PovProperty.values())), 
				locator() == null ? Stream.empty() : locator().getAllPropertiesStream());
	}

	/**
	 * Locator properties go to the locator, and LEVEL is shown as the parent's toString(); any
	 * other PovProperty logs an error and yields null.
	 */
	@Override
	public String getValueAsString(IProperty prop) {
		final RvLocator.LocatorProperty propLoc = prop.as(RvLocator.LocatorProperty.class);
		if (propLoc != null) {
			return locator().getValueAsString(propLoc);
		}
		final PovProperty propPov = prop.as(PovProperty.class);
		if (propPov == null) {
			return super.getValueAsString(prop);
		}
		
		switch(propPov) {
		case LEVEL:
			return getParent().toString();
		default:
			break;
		}
		Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValueAsString(" + prop + ")");
		return null;
	}


	/**
	 * A missing locator or item yields Boolean false rather than null. LEVEL returns the parent
	 * node itself.
	 */
	@Override
	public Object getValue(@NotNull IProperty prop) {
		final RvLocator.LocatorProperty propLoc = prop.as(RvLocator.LocatorProperty.class);
		final RvDEItem.ItemProperty propItem = prop.as(RvDEItem.ItemProperty.class);
		final PovProperty propPov = prop.as(PovProperty.class);
		if (propLoc != null) {
			return m_locator == null ? false : m_locator.getValue(prop);
		}
		else if (propItem != null) {
			return getPovItem() == null ? false : getPovItem().getValue(prop);
		}
		else if (propPov == null) {
			return super.getValue(prop);
		}
		
		
		switch(propPov) {
		case LEVEL:
			return getParent();
		default:
			break;
		}
		Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValue(" + prop + ")");
		return null;
	}

	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bInformWorld) {
		return super.setValueDirect(prop, newValue, bInformWorld);
	}


	/**
	 * LEVEL is editable exactly when the node is not locked; other properties defer to the
	 * locator, or are read-only without one.
	 */
	@Override
	public IProperty.EditableState isPropertyEditable(IProperty prop, Object context) {
		final PovProperty propPov = prop.as(PovProperty.class);
		if (propPov == null) {
			if (m_locator != null) {
				return m_locator.isPropertyEditable(prop, context);
			}
			return IProperty.EditableState.READ_ONLY;
		}
		
		
		switch(propPov) {
		case LEVEL:
			return getEditable();
		default:
			break;
		}
		return IProperty.EditableState.READ_ONLY;
	}
	

	/**
	 * A String is resolved as a level name in the related site structure. Any other type leaves
	 * the parent null, and that null is passed on to moveToParent.
	 */
	public boolean moveToLevel(Object identifier) {
		
		RvSiteStructureNode nodeParent = null;
		if (identifier instanceof String) {
			nodeParent = getRelatedSiteStructure().getNodeByName((String) identifier);
		} else if (identifier instanceof RvSiteStructureNode) {
			nodeParent = (RvSiteStructureNode) identifier;
		}
		return moveToParent(nodeParent);
	}

	
	public String printLocType() {
		return m_locator == null ? "" : m_locator.printLocType();
	}
	
	public void localize() {
		RvAppState.getCurrent().locatePovOnKeyPlan(this, true, true);
	}

	/**
	 * Outside editor mode, or when there is no current app state (default true), every node is
	 * locked. In editor mode a node is unlocked only when it is not RAW or DE.
	 */
	@Override
	public boolean isLocked() {
		boolean bRes = RvAppState.ifCurrent(appState -> {
			if (!appState.getEditorMode())
			{
				return true;
			}
			return false;
		}, true);

		if (!bRes
				&& !(isUserDefined()))
		{
			return false;
		}
		return true;
	}
	
	
	/**
	 * Move, delete and LEVEL editing all follow isLocked.
	 */
	@Override
	public IProperty.EditableState getEditable() {
		return allowsMove() ? IProperty.EditableState.ENABLED : IProperty.EditableState.READ_ONLY;
	}

	@Override
	public boolean allowsMove() {
		return !isLocked();
	}
	
	@Override
	public boolean allowsDelete() {
		return allowsMove();
	}

	@Override
	public void addMetadata(String key, Object val, boolean bFireEvent) {
		Rvlog.logger.error("Can't add metadata of a READ-ONLY POV node.");		
	}

	@Override
	public void removeMetadata(String key, boolean bFireEvent) {
		Rvlog.logger.error("Can't remove metadata of a READ-ONLY POV node.");			
	}

	@Override
	public void setDrawnAll(boolean val, boolean bFireEvent) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setTransformationMatrix_DUM(Matrices.Mat4f mtxInnerToProject) {
		Rvlog.logger.error("Can't set matrix of a READ-ONLY POV node.");			
	}

	/**
	 * Built from the locator's depth-to-data matrix.
	 */
	@Override
	public Matrices.Mat4f getTransformationMatrix() {
		return new Matrices.Mat4f(locator().matDepthToData());
	}

	@Override
	public boolean setCenter_raw(float x, float y, float z, boolean bInformWorld) {
		Rvlog.logger.error("Can't set center of a READ-ONLY POV node.");			
		return false;	
	}

	@Override
	public Points.Point3f getCenter() {
		return new Points.Point3f(locator().getCenter()); 		
	}

	
	@Override
	public Matrices.Mat4f applyTransform(Matrices.Mat4d mtx, Object referenceProperty, boolean isRelativeTransform,
            boolean isInnerSystem, boolean bFireEvent, boolean bLightOperation) {
		Rvlog.logger.error("Can't apply transform of a READ-ONLY POV node.");
		return null;
	}

	@Override
	public HyperPath getHyperlink() {
		return m_locator.getHyperPath();
	}

	@Override
	public void setHyperlink(HyperPath lnk, boolean bInformWorld) {
		m_locator.setHyperlink(lnk);
	}
	
	public Path getSourceUHD() {
		return m_locator.getSourceUHD();
	}
	
	public boolean setSourceUHD(Path sourceUHD) {
		return m_locator.setSourceUHD(sourceUHD);
	}
	
	@Override
	public String getComments() {
		return m_locator.comments();
	}
	@Override
	public boolean setComments(String sComments, boolean bInformWorld) {
		return m_locator.setCommentsFromDisplay(sComments);
	}

	@Override
	public boolean isCommentShown() {
		return false;
	}

	@Override
	public boolean setShowComment(boolean bShow, boolean bInformWorld) {
		return false;
	}

	@Override
	public boolean removeFromDE() {
		Rvlog.logger.error("Can't remove from DE a READ-ONLY POV node.");  
		return false;
		
	}

	@Override
	public String printType() {
		return m_locator.printType();
	}

	@Override
	public String getCreatorName() {
		return m_locator.getProducerName();
	}

	@Override
	public String getDateModifiedAsString() {
		return m_locator == null ? "" : m_locator.getDateModifiedAsString();
	}
	@Override
	public RvPopupContent createPopupContent(IRvPropertyProvider prov) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setCreatorId(int id) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setUserName(String name, boolean bFireEvent) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void removeChildren_DUM() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Every node of this class reports id 0.
	 */
	@Override
	public long id() {
		return 0;
	}

	@Override
	protected boolean addChild(RvDENode rvDENode) {
		return false;
	}


	@Override
	protected boolean removeChild(RvDENode rvDENode) {
		return false;
	}

	/**
	 * On this class save() always throws, so convertPOV gets past its save step only where save is
	 * overridden.
	 */
	public boolean save() {
		throw new UnsupportedOperationException();
	}



	/**
	 * Declaration order matters: checkStatus tests statuses in this order.
	 */
	public static enum PublicationStatus {
		UNKNOWN,
		INCOMPLETE,
		EXTERNAL,
		RAW,
		DE,
		PATCH,
		PUBLISHED,
	}



	/**
	 * @return Parent path, or null if there is no related project
	 */
	@Nullable
	public Path generatePathLocatorParent() {
		final RvProject project = getRelatedProject();
		if (project == null) {
			return null;
		}
		final RvLocator loc = locator();
		return generatePathLocatorRoot(project, m_eStatus, getParent().path(false), loc.generatePathRelative(m_eStatus));
	}

	@Nullable
	public Path generatePathLocatorParent(PublicationStatus eStatus) {
		final Path pathSubDir = locator().generatePathRelative(eStatus);
		return generatePathLocatorRoot(getRelatedProject(), eStatus, getParent().path(false), pathSubDir);
	}

	/**
	 * The parent folder for the status, with the locator's file name appended; null when no parent
	 * folder can be generated.
	 */
	@Nullable
	public Path generatePathLocatorFile(PublicationStatus eStatus) {
		final Path pathSubDir = locator().generatePathRelative(eStatus);
		final Path pathParent = generatePathLocatorRoot(getRelatedProject(), eStatus, getParent().path(false), pathSubDir);
		return pathParent == null ? null : pathParent.resolve(m_locator.getFileName());
	}

	/**
	 * Starts from the project directory for the status and returns it unchanged if that is empty.
	 * DE skips the site-structure path. Example: project dir P, pathSS Site/F1 and sub-dir L7 give
	 * P/Site/F1/L7 for RAW, but P/L7 for DE.
	 */
	@Nullable
	public static Path generatePathLocatorRoot(RvProject project, PublicationStatus eStatus, @Nullable Path pathSS, @Nullable Path pathSubDir) {
		Path pathProj = project.generateProjectDirForLoc(eStatus);
		if (RvUtil.isNullOrEmpty(pathProj)) {
			return pathProj;
		}
		if (eStatus != PublicationStatus.DE && !RvUtil.isNullOrEmpty(pathSS)) {
			pathProj = pathProj.resolve(pathSS);
		}
		if (!RvUtil.isNullOrEmpty(pathSubDir)) {
			pathProj = pathProj.resolve(pathSubDir);
		}
		return pathProj;
	}

	public RvPovItem getPovItem() {
		return m_povItem;
	}

	/**
	 * RAW, DE and PUBLISHED nodes count as already converted. Otherwise the locator must report
	 * itself convertable: an incomplete one goes through the panorama converter, and an external
	 * one is copied to its RAW location. The node is then saved, followed by the project's
	 * site-structure file.
	 */
	public boolean convertPOV(@NotNull RvTask task) {
		final RvLocator loc = locator();
		boolean bReady = true;
		if (loc == null) {
			bReady = false;
		}
		else {
			if(isUserDefined() || isPublished())
			{
				return true;
			}
			else if (!loc.isConvertable())
				bReady = false;
		}
		if (!bReady) {
			task.getNotif().fail("Locator " + loc + " must be incomplete/external to convert to raw.");
			return false;
		}

		if (loc.isIncomplete()) {
			if(!PanoConverter.convertPANORAMICImage( this ,task)) {
				return false;
			}
		} else if (loc.isExternal()){
			if (!setStatus(PublicationStatus.RAW, true, true, task.getNotif())) {
				task.getNotif().fail("External locator import failed.");
				return false;
			}
		}
		else {
			task.getNotif().fail("Locator is not incomplete nor external?");
			return false;
		}
		
		if(!save()) {
			return false;
		}

		return RvProjectManager.getCurrent().saveSiteStructureFile(getRelatedProject(), true, task.getNotif());
	}

	/**
	 * Removes this station through its project.
	 * 
	 * @return success
	 */
	public boolean deleteStation() {
		final RvSiteStructureNode nodeSS = getParent();
		if (nodeSS == null) {
			return false;
		}
		final RvProject relatedProject = nodeSS.structure().getProject();
		return relatedProject.deleteStation(this,true);
	}

	/**
	 * False when there is no current app state.
	 */
	public boolean isGeneratorMode(){
		return RvAppState.ifCurrent((appState) -> appState.getEditorMode(), false);
	}
	
	/**
	 * RAW, DE or INCOMPLETE nodes can be deleted, and in editor mode any node can.
	 */
	public boolean isDeletable() {
		if (!(isUserDefined() || isIncomplete() || isGeneratorMode() )) { 
		return false;
		}		
		return true;
	}
	
	@Override
	public boolean isNameOverlayShown() {
		return false; // No overlay for Site Structure station
	}

	@Override
	public void setNameOverlayShown(boolean bShow, boolean bInformWorld) {
		// Nothing to do - Site Structure station has no name overlay.
	}

	@Override
	public boolean setDateModified(Date aDate, boolean bInformWorld) {
		// The modification date is stored as the locator's creation date.
		return locator() == null ? false : locator().setDateCreation(aDate);
	}
	
	public boolean setNameDirect(String sNameNew, boolean bInformWorld) {
		throw new RvUtilExceptions.NotImplementedException();
	}

	/**
	 * The locator is updated first, then the item; each step is skipped when its object is
	 * missing.
	 */
	public void setCenter(Points.Point3d ptInDataSys) {
		setCenterLoc(ptInDataSys);

		setCenterItem(ptInDataSys);
	}

	protected void setCenterLoc(Points.Point3d ptInDataSys) {
		final RvLocator loc = locator();
		if (loc != null) {
			loc.setCenter(ptInDataSys);
		}
	}

	protected void setCenterItem(Points.Point3d ptInDataSys) {
		final RvPovItem itemPOV = getPovItem();
		if (itemPOV != null) {
			itemPOV.setCenter_raw(ptInDataSys, m_bWriteToXML);
		}
	}
	
	/**
	 * Copies the locator's current center into the item so the drawn position follows coordinate
	 * changes.
	 */
	public void refreshItem()
	{
		final RvLocator loc = locator();
		//refresh DE item (e.g. coordinate change)
		if (loc != null)
		{
			setCenterItem(loc.getCenter()); 
		}
	}

	/**
	 * LEVEL is the only member. It is typed as an enumeration and exposed to scripts under the
	 * alias "LEVEL".
	 */
	public static enum PovProperty implements IProperty {
		@Scriptable(providerClass=RvSiteStructurePov.class, aliases= {"LEVEL"})
		LEVEL(TypeField.ENUMERATION),
		;

		private TypeField m_typeField;

		PovProperty(TypeField typeField) {
			m_typeField = typeField;
		}

		@Override
		public TypeField getTypeField() {
			return m_typeField;
		}
	}

	/**
	 * A null destination from needsToMoveTo is an error, and an empty one means nothing to move.
	 * Otherwise the locator file is renamed into the destination's parent folder under its current
	 * name.
	 */
	public boolean moveLocator(@NotNull IRvNotifProgress notif) {
		Path pathLocDest = locator().needsToMoveTo();
		if (pathLocDest == null) {
			notif.addError("Failed to move: "  + locator());
			return false;
		}
		else if (RvUtil.isNullOrEmpty(pathLocDest)) {
			return false; //nothing to do
		}
		
		final Path pathLocSrc = locator().getPathLocFile();
		return RvLocatorHelper.renameLocatorSimple(locator(), pathLocSrc, pathLocDest.getParent(), locator().getName(), false);
	}

	/**
	 * Walks up from the parent, prepending names, and stops before an ancestor named "[ROOT]"; the
	 * direct parent is always included. Example: L3 under Floor1 under Building under [ROOT] gives
	 * "Building > Floor1 > L3", followed by the survey date in parentheses when that metadata is
	 * set.
	 */
	public String getSimplePath() {
		RvSiteStructureNode nodeLvl = getParent();
		List<String> vPath = new ArrayList<>();
		vPath.add(locator().name());
		while (nodeLvl != null) {
			vPath.add(0, nodeLvl.name());
			nodeLvl = RvUtil.safeCastOrNull(nodeLvl.getParent(), RvSiteStructureNode.class);
			if (nodeLvl != null && "[ROOT]".equals(nodeLvl.name())) {
				break;
			}
		}
		Object surveyDate = locator().getMetadata(RvMetadataDefinitions.locator_SurveyDate);
		
		String title = String.join(" > ", vPath);
		if (surveyDate != null) {
			title += " ("+surveyDate+")";
		}
		return title;
	}


}
