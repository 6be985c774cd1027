/*
 * Keeps the settings for one block of DE groups loaded from a file on disk, rebuilds that block
 * through an import, and restores per-group and per-item display settings onto it. The settings
 * are the path, format, father group id, matrix and flags, plus a store of group records keyed by
 * local transient index. load() passes these fields to an RvImportOperation and then walks the
 * loaded tree, applying the stored records recursively. compile() rebuilds that store from the
 * live group tree, and write() serialises DATA, GROUP and ITEM lines. The static
 * addGroupRecord/addItemRecord parse those lines back into the matching entry of a list, by file
 * index. Records must be in the store before load() or applyTransiantGroupSettings() runs, and
 * write() and compile() do nothing until a root group with a structure node is set.
 */
package app.de;

import app.RvPayload;
import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvElementStatusFlag;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.project.RvProject;

import io.files.RvImportOperation;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.JOptionPane;

import notifications.IRvNotifProgress;

import org.apache.commons.io.FilenameUtils;

import properties.IProperty;
import properties.IRvPropertyProvider;
import properties.TypeField;

import rv3D.NotNull;

import settings.RvColorSettings;

import tuples.Matrices;

import util.RvMutable;
import util.RvTranslation;
import util.components.popup.ContextualMenuHelper;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvPopupMenu;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;
import util.orga.RvMetadataSet;

/**
 * Transient port of the RvDEItemGroups related to a transient file, or part of a transient file.
 * Here are stored all the informations about a range of the DE linked to a file on disk.
 */
public class RvTransientData extends RvPayload
{
	/**
	 * Editable boolean properties that mirror the root group's 3D, POV and top-view visibility.
	 * Reads and writes go through the root group, and the observers added in setRootGroup
	 * re-dispatch group-side changes through these same property objects.
	 */
	public final IProperty draw3DProperty = IRvPropertyProvider.createSimpleReadWrite(TypeField.BOOLEAN, "drawIn3DView", RvTransientData::isShownIn3D, RvTransientData::setShownIn3D, c -> IProperty.EditableState.ENABLED );
	public final IProperty drawPovProperty = IRvPropertyProvider.createSimpleReadWrite(TypeField.BOOLEAN, "drawInPovView", RvTransientData::isShownInPov, RvTransientData::setShownInPov, c -> IProperty.EditableState.ENABLED );
	public final IProperty drawTopPropery = IRvPropertyProvider.createSimpleReadWrite(TypeField.BOOLEAN, "drawInTopView", RvTransientData::isShownInTop, RvTransientData::setShownInTop, c -> IProperty.EditableState.ENABLED );
	
	/**
	 * Read-only properties served by getAllPropertiesStream. Each one reads its value through a
	 * method reference, so the name, directory and triangle count are worked out again on every
	 * read.
	 */
	private IProperty[] m_properties = new IProperty[]
    {
    	IRvPropertyProvider.createSimpleReadOnly(TypeField.STRING, "NAME", RvTransientData::getName),
    	IRvPropertyProvider.createSimpleReadOnly(TypeField.STRING, "PATH_STRING", RvTransientData::getPathAsString),
    	IRvPropertyProvider.createSimpleReadOnly(TypeField.INTEGER, "NB_TRIANGLES", RvTransientData::getNbTriangles),
    };
	
	/**
	 * Returns the parent directory of the file, not the full path, or "" when no path is set.
	 */
	@NotNull
	public String getPathAsString()
	{
		return getPathFull() != null ? getPathFull().getParent().toString() : "";
	}
	
	/**
	 * Counts triangles through the root group, so the count is 0 until setRootGroup has been given
	 * a group.
	 */
	public long getNbTriangles()	{ return getRootGroup() != null ? getRootGroup().nbTriangles3DHR() : 0; }

	//----- Path, format, group data
	protected Path m_pathFull=null;
	public Path getPathFull() { return m_pathFull; }
	public void setPathFull(Path pathFull) { m_pathFull = pathFull; }
	
	/**
	 * Holds values such as those returned by getFormatFromFilename. load() checks only for
	 * "multiitem obj", which adds an extra import parameter.
	 */
	public String format = null;
	/**
	 * Id of the group-structure node that load() attaches the imported groups under. If no node
	 * has this id, load() returns false.
	 */
	public int fatherGroupId;
	/**
	 * Base id for local transient indices in apply, compile and write. Each local index is the
	 * group's transient index minus the transient index of this id.
	 */
	public int rootGroupId;
	/**
	 * Only setRootGroup assigns this field, so the view-property observers are attached whenever a
	 * group is stored.
	 */
	private RvDEItemGroup m_groupRoot = null;	// set only through setRootGroup(.)
	/**
	 * Stores the group and subscribes to its three drawn-state properties. Passing null only
	 * clears the reference and adds no observers.
	 */
	public void setRootGroup(RvDEItemGroup g)
	{
		m_groupRoot = g;
		
		if (m_groupRoot == null)
			return;
		
		// DRAWN_IN_3D feeds the 3D property. Each notification re-reads the current value, so
		// listeners get the group's state and not the value carried by the event.
		m_groupRoot.observeProperty( RvDEElement.ElementProperty.DRAWN_IN_3D, ( o, arg ) -> dispatchPropertyChange(draw3DProperty, getValue(draw3DProperty)));
		
		// The plain DRAWN group property is the one tied to the POV-view property.
		m_groupRoot.observeProperty( RvDEElement.ElementProperty.DRAWN, ( o, arg ) -> dispatchPropertyChange(drawPovProperty, getValue(drawPovProperty)));
		
		// DRAWN_IN_MAP is tied to the top-view property.
		m_groupRoot.observeProperty( RvDEElement.ElementProperty.DRAWN_IN_MAP, ( o, arg ) -> dispatchPropertyChange(drawTopPropery, getValue(drawTopPropery)));
		
	}
	public RvDEItemGroup getRootGroup() { return m_groupRoot; }
	/**
	 * Passed to the importer and written as 1 or 0 in the DATA line. set() copies it.
	 */
	public boolean bOneSingleGroup = false;
	/**
	 * Reaches the project through the root group, so it returns null before a root group is set.
	 * The delete-autoload menu entry captures this value when the menu is built.
	 */
	public RvProject getProject() { return getRootGroup() != null ? getRootGroup().getRelatedProject() : null; }
	
	//----- Custom Metadata
	public RvMetadataSet metadataSet = new RvMetadataSet();
	
	//----- Geo configuration data
	private Matrices.Mat4d m_mtxUserToProjMotor = null;
	/**
	 * The matrix is handed to the importer on load and written as a flag plus its string form in
	 * the DATA line. Either may be null.
	 */
	public Matrices.Mat4d getMatUserToProj() { return m_mtxUserToProjMotor; }
	public void setMatUserToProjMotor(Matrices.Mat4d mtx) { m_mtxUserToProjMotor = mtx; }
	
	//----- Read-only configuration data
	public boolean bReadOnly = false;

	//----- AutoLoad
	private boolean m_bAutoload = false;
	public boolean isAutoload() { return m_bAutoload; }
	public void setAutoload(boolean bAutoload) { m_bAutoload = bAutoload; }
	
	//----- Buffered data
	public byte[] buffer = null;
	
	//----- pointers
	public String versionId;
	/**
	 * versionId and internalFormat are only read through invoke() and copied in set().
	 */
	public String internalFormat;
	public boolean isTreeStructure;
	
	//----- custom settings (settings applied after load, each time the record is loaded)
	@NotNull
	public RvElementStatusFlag  m_statusFlag;
	/**
	 * see {@link RvElementStatusFlag}.
	 * @param description
	 */
	public void setStatusFlag(String description)
	{
		// The flag object is created on first use and then cleared, so each call starts from an
		// empty flag set. A null or empty description leaves every flag cleared.
		if(m_statusFlag == null)
			m_statusFlag = new RvElementStatusFlag();
		
		m_statusFlag.clear();
		
		if(RvUtil.isNullOrEmpty(description))
			return;
		
		// Legacy whole-string values are matched on the trimmed, upper-cased description before
		// splitting. For example, " hovered_only " becomes "DISPLAY_TRANSP & MOUSEHOVER" and is
		// then parsed as two tokens.
		String descriptionRetained = description;
		
		// convert old parameter format (deprecated)
		switch(description.trim().toUpperCase())
		{
		case "BEHAVIOR_NOT_HOVERABLE":
			descriptionRetained = "NOMOUSEHOVER";
			break;
		case "BEHAVIOR_HOVERED_ONLY":
		case "HOVERED_ONLY":
			descriptionRetained = "DISPLAY_TRANSP & MOUSEHOVER";
			break;
		case "BEHAVIOR_FORCE_DISPLAY_POV":
			descriptionRetained = "DISPLAY360";
			break;
		case "BEHAVIOR_FORCE_DISPLAY_POV_3D":
			descriptionRetained = "DISPLAY360 & DISPLAY3D";
			break;
		case "BEHAVIOR_FORCE_DISPLAY_ALL":
			descriptionRetained = "DISPLAYALL";
			break;
		}
		
		String[] tmpSplit = descriptionRetained.split("&");
		if(tmpSplit == null || tmpSplit.length == 0)
			return;
		
		// Each '&' token is trimmed and upper-cased, and a leading "NO" turns it into a false
		// value. For example, "DISPLAY3D & NODISPLAY2D" sets 3D to true and top view to false.
		// Tokens that match no case are ignored.
		String negationPrefix = "NO";
		for(String str : tmpSplit)
		{
			String sFlag = str.trim().toUpperCase();
			boolean bVal = true;
			
			// The prefix is stripped before matching, so "NOMOUSEHOVER" reaches the MOUSEHOVER
			// case with bVal false.
			if(sFlag.startsWith(negationPrefix)) {
				sFlag= sFlag.substring(negationPrefix.length());
				bVal = false;
			}
			
			// Apply the current flag to m_statusFlag, if the flag gets a correct value
			switch(sFlag)
			{
			case "DISPLAY_TRANSP":
				m_statusFlag.setDisplayTransp(bVal);
				break;
			case "DISPLAY2D":
				m_statusFlag.setDrawnOnTopView(bVal);
				break;
			case "DISPLAY3D":
				m_statusFlag.setDrawnOn3DView(bVal);
				break;
			case "DISPLAY360":
				m_statusFlag.setDrawnOnPovView(bVal);
				break;
			// DISPLAYALL sets the three view flags together but does not touch transparency or
			// mouse reaction.
			case "DISPLAYALL":
				m_statusFlag.setDrawnOn3DView(bVal);
				m_statusFlag.setDrawnOnTopView(bVal);
				m_statusFlag.setDrawnOnPovView(bVal);
				break;
			case "MOUSEHOVER":
				m_statusFlag.setMouseReact(bVal);
				break;
				
			default:
			}
		}
	}

	//----- Compiled transiant group collection
	private boolean m_compiled = false;
	/**
	 * Holds RvTransiantGroupRecord entries keyed by local transient index. compile,
	 * addGroupRecord, addItemRecord and setCustomSettings fill it, and
	 * applyAndPropagateTransiantGroupSettings reads it.
	 */
	private RvConfigurationManager m_customSettingsManager = new RvConfigurationManager();
	public RvConfigurationManager getCustomSettings() { return m_customSettingsManager; }
	/**
	 * Merges the given manager into the existing one through add(), rather than swapping the
	 * instance.
	 */
	public void setCustomSettings(RvConfigurationManager mgr)
	{
		m_customSettingsManager.add(mgr);
	}
	/**
	 * When bApplyImmediate is true, the merged records are pushed onto the current root group tree
	 * straight away. Without a root group that step does nothing.
	 */
	public void setCustomSettings(RvConfigurationManager mgr, boolean bApplyImmediate)
	{
		setCustomSettings(mgr);
		if(bApplyImmediate)
			applyTransiantGroupSettings();
	}
	
	// ----- Api : Load / save / apply transient group settings

	public boolean load(RvProject project, RvDEItemGroup rootGroup, boolean bFireGroupModifiedEvent, boolean bWriteTransiantData)
	{
		//----- Pre-checks
		if(getPathFull() == null || project == null) return false;
		
		// Each pre-check returns false before any import object is built: no path, no project, no
		// DE, no group structure, a missing file, or (further down) a missing father node.
		RvDE de = project.getDE();
		if(de == null) return false;
		
		RvGroupStructure groupStructure = project.getGroupStructure();
		if(groupStructure == null) return false;
		
		File file = getPathFull().toFile();
		if(!file.exists()) return false;
		
		//----- Create RvImportOperation
		Matrices.Mat4d mtxUserToProj = getMatUserToProj();
		// The app state is passed to the importer, and on failure it is checked before the error
		// dialog uses its frame.
		RvAppState appState = RvAppState.getCurrent();
		
		RvImportOperation importer = new RvImportOperation(
				appState,
				file);

		//----- Define relations
		RvGroupStructureNode fatherGroupNode = groupStructure.getGroupNodeById(fatherGroupId);
		// The imported groups are attached under the node found by fatherGroupId. If that id is
		// not in the structure, the load stops here.
		if(fatherGroupNode == null) return false;
		importer.setFatherGroupNode(fatherGroupNode);
		
		// The event will be fired later
		importer.setFireEventGroupAdded(false);
		
		//----- Make other config for import
		importer.setAddToDE(true);
		// The importer refers back to this instance but does not register it with the project
		// again, and it does not store anything in the DB.
		importer.setAddTransientDataToProject(false);
		importer.setRelatedTransientData(this);
		importer.setWriteTransientData(bWriteTransiantData);
		importer.setStoreInDB(false);
		// All three views are turned off at import. Visibility then comes from the status flag and
		// from the records applied after the load.
		importer.setShowInViews(false, false, false);
		importer.setEmbedInFilenamedGroup(false);
		// Read-only mode, single-group mode, the status flag and the caller's highest-level group
		// are all forwarded unchanged.
		importer.setReadOnly(bReadOnly);
		importer.setOneSingleGroup(bOneSingleGroup);
		importer.setElementStatusFlag(m_statusFlag);
		importer.setHighestLevelGroup(rootGroup);
		
		importer.setMatUserToProjMotor(mtxUserToProj);
		
		// Only the "multiitem obj" format, which getFormatFromFilename returns for ".obj", passes
		// the extra Boolean.TRUE parameter.
		if("multiitem obj".equals(format))
			importer.setAdditionnalParams(Boolean.TRUE);
		
		//----- Apply
		RvDEItemGroup highestLevelGroup = null;
		try {
			// A LoadException is logged and leaves highestLevelGroup null. That sends control to
			// the error-dialog branch, and the method returns false.
			highestLevelGroup = importer.load();
		} catch (RvImportOperation.LoadException e) {
			Rvlog.logger.error("error loading file "+file);
		}
		
		boolean bSomethingWasDone = false;
		if(highestLevelGroup != null)
		{
			bSomethingWasDone = true;
			
			//----- Apply the custom settings to the loaded groups
			int rootTransiantIndex = RvDE.getGroupTransiantIndex((int)highestLevelGroup.id());
			
			// The base index is taken from the group that was just loaded, so the record stored
			// under local index 0 targets that group itself.
			applyAndPropagateTransiantGroupSettings(highestLevelGroup, rootTransiantIndex);
		}
		else
		{
			// On failure, the importer's collected error messages are shown in a dialog. Nothing
			// is shown when there is no message manager, no app state, or the error text is empty.
			if(importer.getMessageMgr() != null && appState != null)
			{
				String errorLogsStr = importer.getMessageMgr().getMessagesAsString(RvMessageManager.KEY_ERROR);
				if(errorLogsStr != null && !errorLogsStr.equals(""))
					JOptionPane.showMessageDialog(appState.getApplicationFrame(), errorLogsStr);
			}
		}
		
		// Fire notification : rootGroup has been added
		// Note that with ideal design, we would have fired an event for each group inside the operation
		if(bSomethingWasDone && bFireGroupModifiedEvent)
		{
			// A single STRUCTURE_MODIFIED event covers the whole load. It is fired only when
			// groups were loaded and the caller asked for it.
			groupStructure.fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, null, false, null);
		}
				
		return bSomethingWasDone;
		
	}
	
	/**
	 * Re-applies the stored records to the current root group tree, using rootGroupId as the base
	 * index. It does nothing without a root group.
	 */
	public void applyTransiantGroupSettings()
	{
		if(getRootGroup() == null)
			return;
		applyAndPropagateTransiantGroupSettings(getRootGroup(), RvDE.getGroupTransiantIndex(rootGroupId));
	}
	
	/**
	 * Apply the settings retrieved in addGroupRecord(RvTransiantGroupRecord) to the current transiantGroup.
	 * The method is then applied recursively to the transiantGroup's children.
	 * @param transiantGroup
	 * @param rootTransiantIndex
	 */
	private void applyAndPropagateTransiantGroupSettings(RvDEItemGroup transiantGroup, int rootTransiantIndex)
	{
		// Recursion stops at the first non-transient group, and that group's children are not
		// visited either.
		if(!RvDE.isTransient(transiantGroup))
			return;
		
		// Compute local transiant index and identify RvTransiantRecord related to transiantGroup
		int localTransiantIndex = RvDE.getGroupTransiantIndex((int)transiantGroup.id()) - rootTransiantIndex;
		RvTransiantGroupRecord rec = (RvTransiantGroupRecord)m_customSettingsManager.getConfigurationItem(localTransiantIndex);

		// A group with no record gets no changes of its own, but its children are still visited by
		// the recursion at the end.
		if(rec != null)
		{
			// Apply all the items children settings
			if(transiantGroup.items() != null)
			{
				// Apply group-related transiant settings to the children items
				if(rec.isDrawnOnPovView || rec.isDrawnOnTopView || rec.isDrawnOn3DView)
				{
					// Group-level flags can only switch items on in a view. A false flag in the
					// record leaves the items' current state as it is.
					for(RvDEItem item : transiantGroup.items())
					{
						if(rec.isDrawnOnPovView)
							item.setDrawnOnPovView(true, false);
						
						if(rec.isDrawnOnTopView)
							item.setDrawnOnTopView(true, false);
						
						if(rec.isDrawnOn3DView)
							item.setDrawnOn3DView(true, false);
					}
				}
				
				// Apply item-related special transient settings
				if(rec.itemRecords != null && transiantGroup.items() != null)
				{
					// Each item record is matched against the group's items in list order. The
					// matched item then takes every value in the record, including false flags.
					for(RvTransiantItemRecord itemRec : rec.itemRecords)
					{
						// !!IMPORTANT: a name comparison is quite dangerous because there can be duplicates so is it better to use an itemIndex comparison
						//  -> However, if the user adds/remove an item from the group, the name can be corresponding but it's the wrong item !!
						int nbItems = transiantGroup.items().size();
						// With duplicate names and no stored position, the first item in list
						// order matches and the break stops the scan. The positions written by
						// compile and write count every item, whether written or not, so they line
						// up with this list index.
						for(int itemIndex = 0; itemIndex < nbItems; itemIndex++)
						{
							RvDEItem item = transiantGroup.items().get(itemIndex);
							
							try
							{
								// An object is identified with the itemIndex or the name
								//   -> If an object itemRec was saved before with the version 1.0 : the itemIndex is set to -1 and we read the name
								//   -> For the version 1.1 : the itemIndex is read and used for identification
								boolean bYouTalkingToMe = false;
								
								// An itemIndex of -1 means the record carries no position, as with
								// a 1.0 line or a 1.1 line without the last field, so only the
								// name can match. When a position is set, only that position
								// matches.
								if(itemRec.itemIndex != -1 && itemRec.itemIndex == itemIndex) {
									bYouTalkingToMe = true;
								}
								else if(itemRec.itemIndex == -1 && item.getName() != null && itemRec.name != null)
									if(item.getName().equals(itemRec.name))
										bYouTalkingToMe = true;
								
								if(bYouTalkingToMe)
								{
									item.setDrawnOnPovView(itemRec.isDrawnOnPovView, false);
									item.setDrawnOn3DView(itemRec.isDrawnOn3DView, false);
									item.setDrawnOnTopView(itemRec.isDrawnOnTopView, false);
									
									item.setDisplayOverlayComments(itemRec.displayOverlayComments, false, false);
									item.setDisplayOverlayName(itemRec.displayOverlayName, false, false);
									// The handler string is the trimmed ninth field when the
									// record was read from a line, or the handler's own
									// description when compile() built it.
									item.instantiateOverlayCommentHandlerWithThisDescription_singleLine(itemRec.overlayCommentHandlerStr);
									
									// The break leaves only the item scan, and the next item
									// record is then processed.
									break; //break because only one item can be identified
								}
							}
							catch(Exception e)
							{
								// An exception from any item setter is logged, and the scan moves
								// on to the next item.
								Rvlog.logger.error("Error while retrieving color for transiant group: "+Rvlog.toString(e));
								}
						}
					}
				}
			}
			
			// Apply group color settings
			if(rec.color != null)
			{
				// A non-default record color is pushed to this group and all its descendants.
				// Placeholder records made by addItemRecord have a null color and skip this step.
				if(!RvColorSettings.isDefaultColor(rec.color))
				   transiantGroup.forAllGroupsRecursiveIncludingMe(group -> group.setColor_DUM(rec.color) );
			}
			
		}
		
		
		// Children are processed after their parent's color has been pushed down, so a child's own
		// record color overrides the inherited one.
		transiantGroup.forAllChildren(child -> applyAndPropagateTransiantGroupSettings(child, rootTransiantIndex) );
	}
	
	/**
	 * Files.isSameFile returns true for equal paths without touching the disk, and otherwise asks
	 * the file system. An IOException, such as for a missing file, is logged and gives false.
	 */
	public boolean isSameSourceFile(RvTransientData anotherTransiantData)
	{
		Path path1 = anotherTransiantData.getPathFull();
		Path path2 = m_pathFull;
		boolean bSameFile = false;
		try {
			bSameFile = Files.isSameFile(path1,path2);
		} catch (IOException e) {
			Rvlog.logger.error("error in isSameSourceFile");
			Rvlog.logger.error(Rvlog.toString(e));
		}

		return bSameFile;
	}
	
	/**
	 * Matching is on the lower-cased extension, so "Plant.OBJ" gives "multiitem obj". Any
	 * extension not listed gives null.
	 */
	public static String getFormatFromFilename(String path)
	{
		String extension = FilenameUtils.getExtension(path).toLowerCase();
		switch(extension)
		{
		case "rvm" : return "rvm";
		case "obj" : return "multiitem obj";
		case "msb" : return "msb";
		case "msz" : return "msz";
		case "step" : return "step";
		}
		return null;
	}
		
	// ----- Api : set/write
	
	public void set(RvTransientData data)
	{
		// Copies the file and load settings. The metadata, status flag, custom-settings store and
		// compiled flag are left as they were.
		m_pathFull = data.getPathFull();
		format = data.format;
		fatherGroupId = data.fatherGroupId;
		rootGroupId = data.rootGroupId;
		// Goes through setRootGroup so that the view-property observers are attached to the copied
		// group.
		setRootGroup(data.getRootGroup());
		bOneSingleGroup = data.bOneSingleGroup;
		bReadOnly = data.bReadOnly;
		m_bAutoload = data.m_bAutoload;
		versionId = data.versionId;
		internalFormat = data.internalFormat;
		// The matrix is copied into a new Mat4d only when the source has one. Otherwise this
		// instance keeps its previous matrix.
		if(data.getMatUserToProj() != null)
		m_mtxUserToProjMotor = new Matrices.Mat4d(data.getMatUserToProj());
		
		// The array reference is shared, not copied, so both instances see the same bytes.
		buffer = data.buffer;
	}
	
	public void write(PrintWriter out, String transiantVersionId, boolean bFileInfo, boolean bCustomSettings, int dataIndex)
	{
		// Nothing is written unless the root group has a structure node. Version "1.0" selects the
		// old layout, and "1.1" or any other id selects the current one.
		RvGroupStructureNode rootNode = getRootGroup() != null ? getRootGroup().getGroupStructureNode() : null;
		if(rootNode == null)
			return;
		
		switch(transiantVersionId)
		{
			case "1.0" : writeVersion1_0(out, bFileInfo, bCustomSettings, dataIndex); break;
			case "1.1" :
			default: writeVersion1_1(out, bFileInfo, bCustomSettings, dataIndex); break;
		}
	}
	
	/**
	 * The 1.0 layout includes the root's transient index in the DATA line and writes GROUP lines
	 * only, with no ITEM lines.
	 */
	private void writeVersion1_0(PrintWriter out, boolean bFileInfo, boolean bCustomSettings, int dataIndex) {
		RvGroupStructureNode rootNode = getRootGroup() != null ? getRootGroup().getGroupStructureNode() : null;
		
		if(bFileInfo)
		{ 
			StringBuilder info = new StringBuilder();
			// DATA fields are separated by " # ": path, format, father id, root transient index,
			// single-group 1/0, a fixed 0, matrix 1/0, and then the matrix string when a matrix
			// exists.
			info.append("DATA:: "+getPathFull()+" # "+format+" # "+fatherGroupId+" # "+RvDE.getGroupTransiantIndex((int)getRootGroup().id())+
					" # "+(bOneSingleGroup ? 1 : 0)+
					" # "+(0)+
					" # "+(getMatUserToProj() != null ? 1 : 0));
			if(getMatUserToProj() != null)
				{
				String str = RvMatrixTransformation.getStringMatrix(getMatUserToProj());
				info.append(" # "+(str != null ? str : ""));
				}
			out.println(info);
		}
		
		if(bCustomSettings)
		{
			// One GROUP line is written per group in the subtree, but only if it is shown in some
			// view or its color differs from its parent's. The root has no parent, so color alone
			// never causes a line for it.
			rootNode.forAllGroupsRecursiveIncludingMe(g -> 
			{
				int isDrawnOnPovView = g.isDrawnOnPovView() ? 1 : 0;
				int isDrawnOn3DView = g.isDrawnOn3DView() ? 1 : 0;
				int isDrawnOnTopView = g.isDrawnOnTopView() ? 1 : 0;
				
				// Local indices use rootGroupId as their base, the same base that
				// applyTransiantGroupSettings uses when reading them back.
				int rootTransiantIndex = RvDE.getGroupTransiantIndex(this.rootGroupId);
				int localTransiantIndex = (RvDE.getGroupTransiantIndex((int)g.id()) - rootTransiantIndex);
				
				Color col = g.color();
				boolean bColorIsDifferent = false;
				if(g.getParent() != null)
				{
					// Colors are compared as packed RGB ints, so a difference in alpha also counts
					// as a different color.
					if(!(g.getParent().color().getRGB() == col.getRGB()))
					   bColorIsDifferent = true;
				}
				
				if(isDrawnOnPovView != 0 || isDrawnOn3DView != 0 || isDrawnOnTopView != 0 || bColorIsDifferent)
					out.println(
						 "GROUP::"
						+dataIndex
						+" "+localTransiantIndex
						+" "+isDrawnOnPovView
						+" "+isDrawnOn3DView
						+" "+isDrawnOnTopView
						+" "+g.color().getRed()
						+" "+g.color().getGreen()
						+" "+g.color().getBlue()
					  );
			});
		}
	}

	/**
	 * The 1.1 DATA line drops the root transient index. Group and item records are written only
	 * when dataIndex is not -1.
	 */
	private void writeVersion1_1(PrintWriter out, boolean bFileInfo, boolean bCustomSettings, int dataIndex)
	{
		RvGroupStructureNode rootNode = getRootGroup() != null ? getRootGroup().getGroupStructureNode() : null;
		
		if(bFileInfo)
		{
			Rvlog.logger.info("Writing transiant data : "+getPathFull());
			StringBuilder info = new StringBuilder();
			info.append("DATA:: "+getPathFull()+" # "+format+" # "+fatherGroupId+" # "+(bOneSingleGroup ? 1 : 0)+
					" # "+(0)+
					" # "+(getMatUserToProj() != null ? 1 : 0));
			if(getMatUserToProj() != null)
				{
				String str = RvMatrixTransformation.getStringMatrix(getMatUserToProj());
				info.append(" # "+(str != null ? str : ""));
				}
			out.println(info);
		}
		
		if(bCustomSettings)
		{
			if(dataIndex != -1)
			{
				rootNode.forAllGroupsRecursiveIncludingMe(g -> 
				{
					// Write group record
					
					int isDrawnOnPovView = g.isDrawnOnPovView() ? 1 : 0;
					int isDrawnOn3DView = g.isDrawnOn3DView() ? 1 : 0;
					int isDrawnOnTopView = g.isDrawnOnTopView() ? 1 : 0;
					
					// For example, if the root's transient index is 10 and g's is 12, the line
					// carries local index 2, and readGroupRecord stores it under key 2.
					int rootTransiantIndex = RvDE.getGroupTransiantIndex(this.rootGroupId);
					int localTransiantIndex = (RvDE.getGroupTransiantIndex((int)g.id()) - rootTransiantIndex);
					
					Color col = g.color();
					boolean bColorIsDifferent = false;
					if(g.getParent() != null)
					{
						if(!(g.getParent().color().getRGB() == col.getRGB()))
						bColorIsDifferent = true;
					}
				
					// The fields are: data index, local index, POV, 3D and top flags as 1/0, then
					// red, green and blue 0–255. They are separated by single spaces because
					// readGroupRecord splits on one space.
					if(isDrawnOnPovView != 0 || isDrawnOn3DView != 0 || isDrawnOnTopView != 0 || bColorIsDifferent)
						out.println(
							 "GROUP::"
							+dataIndex
							+" "+localTransiantIndex
							+" "+isDrawnOnPovView
							+" "+isDrawnOn3DView
							+" "+isDrawnOnTopView
							+" "+col.getRed()
							+" "+col.getGreen()
							+" "+col.getBlue()
						  );
					
					// Write representative item record for each item with custom settings
					RvMutable.Int itemIndex = new RvMutable.Int(0);
					
					// itemIndex goes up for every item, whether or not its line is written, so the
					// stored position equals the item's index in the group's list.
					g.forAllItems(item -> {
							
						// Write the item in the saving file ONLY IF:
						//  - its drawnOnPovView is different from the parent group
						//  - its drawnOn3DView is different from the parent group
						//  - its drawnOnTopView is different from the parent group
						//  - or has overlayComments
						//  - or has overlayName
						
						int itemIsDranwOnPovView = item.isDrawnOnPovView() ? 1 : 0;
						int itemIsDranwOn3DView = item.isDrawnOn3DView() ? 1 : 0;
						int itemIsDranwOnTopView = item.isDrawnOnTopView() ? 1 : 0;
						int itemDisplayOverlayComments = item.isCommentOverlayShown() ? 1 : 0;
						int itemDisplayOverlayName = item.isNameOverlayShown() ? 1 : 0;
								
						// An item is written when any view flag differs from its group's flag or
						// when either overlay is shown. Items that simply follow their group
						// produce no line.
						if(itemIsDranwOnPovView != isDrawnOnPovView || itemIsDranwOn3DView != isDrawnOn3DView || itemIsDranwOnTopView != isDrawnOnTopView || itemDisplayOverlayComments == 1 || itemDisplayOverlayName == 1)
						{
							// ITEM fields are separated by "/#/": data index, group local index,
							// name, three view flags, comment overlay, name overlay, handler
							// description and item position. That is ten fields, matching the
							// indices read by readItemRecord.
							String itemInfoStr = "ITEM::";
							itemInfoStr += dataIndex;
							itemInfoStr += "/#/" + localTransiantIndex;
							itemInfoStr += "/#/" + item.getName();
							itemInfoStr += "/#/" + itemIsDranwOnPovView;
							itemInfoStr += "/#/" + itemIsDranwOn3DView;
							itemInfoStr += "/#/" + itemIsDranwOnTopView;

							itemInfoStr += "/#/" + itemDisplayOverlayComments;
							itemInfoStr += "/#/" + itemDisplayOverlayName;
								
							// Write overlayCommentHandler corresponding to item (or a null description if there is not comment overlay displayed for the item)
							boolean bDisplayOverlay = item.isCommentOverlayShown() || item.isNameOverlayShown();
							// The handler description is written only while an overlay is shown.
							// Otherwise the field is empty and reads back as "".
							if(bDisplayOverlay && item.overlayCommentHandler() != null)
								itemInfoStr += "/#/" + item.overlayCommentHandler().getMyDescription_singleLine();
							else
								itemInfoStr += "/#/";
								
							itemInfoStr += "/#/" + itemIndex.get();
								
							out.println(itemInfoStr);
								
						}
						itemIndex.increment();
						
					});
					
				});
			}
		}
	}
	
	/**
	 * Rebuilds the record store from the live group tree, using the same selection rules as the
	 * 1.1 writer. m_compiled stays false if there is no root structure node.
	 */
	public void compile()
	{
		m_compiled = false;
			
		// The store is emptied first, so records for groups that no longer qualify do not survive.
		removeAllCustomSettings();
		
		RvGroupStructureNode rootNode = getRootGroup() != null ? getRootGroup().getGroupStructureNode() : null;
		if(rootNode == null)
			return;
		
		rootNode.forAllGroupsRecursiveIncludingMe(g -> 
		{
			int rootTransiantIndex = RvDE.getGroupTransiantIndex(this.rootGroupId);
			int localTransiantIndex = (RvDE.getGroupTransiantIndex((int)g.id()) - rootTransiantIndex);
			
			Color col = g.color();
			boolean bColorIsDifferent = false;
			if(g.getParent() != null)
			{
				if(!(g.getParent().color().getRGB() == col.getRGB()))
					bColorIsDifferent = true;
			}
			
			// Add the group record
			RvTransiantGroupRecord[] groupRecPtr = new RvTransiantGroupRecord[] { null };
			if(g.isDrawnOnPovView() || g.isDrawnOn3DView() || g.isDrawnOnTopView() || bColorIsDifferent)
			{
				RvTransiantGroupRecord groupRec = new RvTransiantGroupRecord();
				groupRec.localTransiantIndex = localTransiantIndex;
				groupRec.isDrawnOnPovView = g.isDrawnOnPovView();
				groupRec.isDrawnOn3DView = g.isDrawnOn3DView();
				groupRec.isDrawnOnTopView = g.isDrawnOnTopView();
				// A new Color is built from the RGB int, so the record keeps the color as it was
				// at compile time.
				groupRec.color = new Color(col.getRGB());
				m_customSettingsManager.setConfigurationItem(groupRec.localTransiantIndex, groupRec);
				groupRecPtr[0] = groupRec;
			}
			
			RvMutable.Int itemIndex = new RvMutable.Int(0);
			
			g.forAllItems(item -> {
				
				//Save the item if its drawnOnPovView is different from the parent group, its drawnOn3DView or drawnOnTopView, or if it has overlayComments, or overlayName.
				if( (   item.isDrawnOnPovView() != g.isDrawnOnPovView() 
					 || item.isDrawnOn3DView() != g.isDrawnOn3DView() 
					 || item.isDrawnOnTopView() != g.isDrawnOnTopView() )
					|| item.isCommentOverlayShown()
					|| item.isNameOverlayShown() )
				{
					
					RvTransiantGroupRecord groupRec = groupRecPtr[0];
					// A group with no changes of its own but with a changed item gets its record
					// here. Its flags and color copy the group's current state.
					if(groupRec == null)
					{
						groupRec = new RvTransiantGroupRecord();
						groupRec.localTransiantIndex = localTransiantIndex;
						groupRec.isDrawnOnPovView = g.isDrawnOnPovView();
						groupRec.isDrawnOn3DView = g.isDrawnOn3DView();
						groupRec.isDrawnOnTopView = g.isDrawnOnTopView();
						groupRec.color = new Color(col.getRGB());
						m_customSettingsManager.setConfigurationItem(groupRec.localTransiantIndex, groupRec);
						groupRecPtr[0] = groupRec;
					}
					
					// Add the item record
					
					RvTransiantItemRecord itemRec = new RvTransiantItemRecord();
					
					itemRec.groupLocalTransiantIndex = localTransiantIndex;
					// The item position is stored so that apply matches by position rather than by
					// a name that might be duplicated.
					itemRec.itemIndex = itemIndex.get();
					itemRec.name = item.name();
					itemRec.isDrawnOnPovView = item.isDrawnOnPovView();
					itemRec.isDrawnOn3DView = item.isDrawnOn3DView();
					itemRec.isDrawnOnTopView = item.isDrawnOnTopView();
					itemRec.displayOverlayComments = item.isCommentOverlayShown();
					itemRec.displayOverlayName = item.isNameOverlayShown();
					itemRec.overlayCommentsStr = item.comments();
					itemRec.overlayNameStr = item.name();
					itemRec.overlayCommentHandlerStr = item.overlayCommentHandler() != null ? item.overlayCommentHandler().getMyDescription_singleLine() : null;
					
					if(groupRec.itemRecords == null)
						groupRec.itemRecords = new ArrayList<>();
					groupRec.itemRecords.add(itemRec);
					
				}
				itemIndex.increment();
			});	
		});
		
		// Set only after the whole tree has been walked.
		m_compiled = true;
	}
	
	/**
	 * Drops the root group reference, the buffer and all records. The path, format, ids and flags
	 * stay, so load() can be called again.
	 */
	public void clear() {
		setRootGroup(null);
		buffer = null;
		if(m_customSettingsManager != null) m_customSettingsManager.removeAllConfigurationItems();
	}
	
	public void removeAllCustomSettings() {
		m_customSettingsManager.removeAllConfigurationItems();
	}
	
	/**
	 * Splits on "::" and then on single spaces. Field 0 (the file index) is skipped here and
	 * fields 1 to 7 are read. For example, "GROUP::2 3 1 0 0 255 0 0" gives local index 3, POV on,
	 * 3D and top off, and red. Only the value 1 sets a flag.
	 */
	private static RvTransiantGroupRecord readGroupRecord(String line) {
		
		String[] tmpSplit = line.split("::");
		
		String tag  = tmpSplit[0].trim();
		if(!"GROUP".equals(tag))
			return null;
		
		String dataStr = tmpSplit[1].trim();
		
		String[] tmpSplit2 = dataStr.split(" ");
		
		// Parse errors and missing fields are not caught here, so they reach the caller as
		// exceptions.
		int localTransiantIndex = Integer.parseInt(tmpSplit2[1].trim());
		int isDrawnOnPovView = Integer.parseInt(tmpSplit2[2].trim());
		int isDrawnOn3DView = Integer.parseInt(tmpSplit2[3].trim());
		int isDrawnOnTopView = Integer.parseInt(tmpSplit2[4].trim());
		
		int r = Integer.parseInt(tmpSplit2[5].trim());
		int g = Integer.parseInt(tmpSplit2[6].trim());
		int b = Integer.parseInt(tmpSplit2[7].trim());
		
		RvTransiantGroupRecord rec = new RvTransiantGroupRecord();
		rec.localTransiantIndex = localTransiantIndex;
		rec.isDrawnOnPovView = (isDrawnOnPovView == 1);
		rec.isDrawnOn3DView = (isDrawnOn3DView == 1);
		rec.isDrawnOnTopView = (isDrawnOnTopView == 1);
		rec.color = new Color(r,g,b);
		
		return rec;
	}
		
	/**
	 * Stores the record under its own local transient index, the same key that the apply step
	 * looks up.
	 */
	public void addGroupRecord(RvTransiantGroupRecord rec)
	{
		m_customSettingsManager.setConfigurationItem(rec.localTransiantIndex, rec);
	}
	
	/**
	 * Returns null for empty lines, lines without "::", non-GROUP tags, or a first field outside
	 * the list's bounds. The first field is the position in transiantDataList, matching the
	 * dataIndex written by write().
	 */
	public static RvTransiantGroupRecord addGroupRecord(String line, String versionTag, List<RvTransientData> transiantDataList)
	{
		if(RvUtil.isNullOrEmpty(line))
			return null;
		
		if(!line.contains("::")) // no "::" separator, don't read the line
			return null; 
		
		String[] tmpSplit = line.split("::");
		
		String tag  = tmpSplit[0].trim();
		if(!"GROUP".equals(tag))
			return null;
		
		String dataStr = tmpSplit[1].trim();
		
		String[] tmpSplit2 = dataStr.split(" ");
		int fileIndex = Integer.parseInt(tmpSplit2[0].trim());
		
		// Get the corresponding concernedData
		RvTransientData concernedData = fileIndex >= 0 && fileIndex < transiantDataList.size() ? transiantDataList.get(fileIndex) : null;
		if(concernedData == null)
			return null;
		
		// Read the group record
		RvTransiantGroupRecord rec = readGroupRecord(line);
		if(rec == null)
			return null;
		
		concernedData.addGroupRecord(rec);
		
		return rec;
	}
		
	/**
	 * A "1.0" tag returns null, so ITEM lines are ignored for that version. Any other tag is read
	 * with the 1.1 layout.
	 */
	private static RvTransiantItemRecord readItemRecord(String line, String versionTag)
	{
		if(RvUtil.isNullOrEmpty(line))
			return null;
		
		if(!line.contains("::")) // no "::" separator, don't read the line
			return null; 
		
		String[] tmpSplit = line.split("::");
		
		String tag  = tmpSplit[0].trim();
		if(!"ITEM".equals(tag))
			return null;
		
		String dataStr = tmpSplit[1].trim();
		
		RvTransiantItemRecord itemRec = null;
		
		switch(versionTag.trim().toLowerCase())
		{
		case "1.0": return itemRec;
		default:
		case "1.1": break;
		}
		
		try
		{
			String[] tmpSplit2 = dataStr.split("/#/");
		
			itemRec = new RvTransiantItemRecord();
			
			// Field 0, the file index, has already been used by the caller, so reading starts at
			// field 1.
			itemRec.groupLocalTransiantIndex = Integer.parseInt(tmpSplit2[1].trim());
			itemRec.name = tmpSplit2[2].trim();
			itemRec.isDrawnOnPovView = (Integer.parseInt(tmpSplit2[3].trim()) == 1);
			itemRec.isDrawnOn3DView = (Integer.parseInt(tmpSplit2[4].trim()) == 1);
			itemRec.isDrawnOnTopView = (Integer.parseInt(tmpSplit2[5].trim()) == 1);
			
			// A line with only the six leading fields sets just the name and view flags. The
			// overlay fields and item position keep the record's defaults.
			if(tmpSplit2.length > 6)
			{
				itemRec.displayOverlayComments = (Integer.parseInt(tmpSplit2[6].trim()) == 1);
				itemRec.displayOverlayName = (Integer.parseInt(tmpSplit2[7].trim()) == 1);
				itemRec.overlayCommentHandlerStr = tmpSplit2[8].trim();

				// The position field is optional, so lines without it fall back to matching by
				// name during apply.
				if(tmpSplit2.length > 9)
					itemRec.itemIndex = Integer.parseInt(tmpSplit2[9].trim());
			}
		}
		catch (NumberFormatException e) {
			Rvlog.logger.error("error in readItemRecord");
			Rvlog.logger.error(Rvlog.toString(e));
			return null;
		}
		
		return itemRec;
	}
	
	/**
	 * Appends the item record to the group record under its group index. Item records for the same
	 * group collect in the order they are added.
	 */
	public void addItemRecord(RvTransiantItemRecord itemRec)
	{
		// Create the groupRec if it doesn't exist yet
		RvTransiantGroupRecord groupRec = (RvTransiantGroupRecord)m_customSettingsManager.getConfigurationItem(itemRec.groupLocalTransiantIndex);
		// When no group record exists yet, a placeholder is made with all flags false and a null
		// color. Apply then changes nothing at group level and uses only the item settings.
		if(groupRec == null)
		{
			groupRec = new RvTransiantGroupRecord();
			groupRec.localTransiantIndex = itemRec.groupLocalTransiantIndex;
			groupRec.isDrawnOnPovView = false;
			groupRec.isDrawnOn3DView = false;
			groupRec.isDrawnOnTopView = false;
			groupRec.color = null;
			
			m_customSettingsManager.setConfigurationItem(groupRec.localTransiantIndex, groupRec);
		}
		
		// Add the itemRec
		if(groupRec.itemRecords == null)
			groupRec.itemRecords = new ArrayList<>();
		groupRec.itemRecords.add(itemRec);
	}
	
	/**
	 * The file index is read here to pick the target entry, and then the whole line is parsed
	 * again by readItemRecord.
	 */
	public static RvTransiantItemRecord addItemRecord(String line, String versionTag, List<RvTransientData> transiantDataList)
	{		
		// check the tag
		String[] tmpSplit = line.split("::");
		String tag  = tmpSplit[0].trim();
		if(!"ITEM".equals(tag))
			return null;
		
		String dataStr = tmpSplit[1].trim();
		
		// Get the corresponding concernedData
		RvTransiantItemRecord itemRec = null;
		String[] tmpSplit2 = dataStr.split("/#/");
		{
			int fileIndex = Integer.parseInt(tmpSplit2[0].trim());

			// An index outside the list gives null, and no record is created.
			RvTransientData concernedData = fileIndex >= 0 && fileIndex < transiantDataList.size() ? transiantDataList.get(fileIndex) : null;
			if(concernedData == null)
				return null;
			
			itemRec = readItemRecord(line, versionTag);
			if(itemRec == null)
				return null;
						
			concernedData.addItemRecord(itemRec);
		}
		
		return itemRec;
	}
	
    // ----- Internal resources
		
	// IPropertyProvider's Methods
	@Override
	public Stream<IProperty> getAllPropertiesStream()
	{
		// Streams the fixed read-only property array. The three editable view properties are not
		// part of it.
		return Stream.of(m_properties);
	}
	// Contextual Menu
	@Override
	public String contextDependentType()
	{
		// Uses the same "TransientData" string as type().
		return type();
	}	
	public String type() { return "TransientData"; }
	
	// name is used by the properties
	public String getName()
	{
		// Prefers the root group's name and falls back to the file name. It returns null when
		// neither a group nor a path is set.
		if(getRootGroup() != null)
			return getRootGroup().name();
		return getPathFull() != null ? getPathFull().getFileName().toString() : null;
	}
	
	@Override
	public Object invoke(String name, String... params)
	{
		// Maps script-style attribute names to values. Any name not listed returns "".
		switch(name)
		{
			case "getAttributeString":
			case "getAttribute": {
				if(params.length > 0)
					return this.invoke(params);
				else
					return ""; }
			case "getTranslatedName":
			case "getName":
			case "userName":
			case "name": return getName();
			case "type": return type();
			case "contextDependentType": return contextDependentType();
			case "versionId": return versionId;
			case "internalFormat": return internalFormat;
			case "format": return format;
			case "readOnly": return bReadOnly;
			case "autoload": return m_bAutoload;
			case "filename":
			{
				// Returns the absolute path of the file, or "" when no path is set.
				if(this.getPathFull() == null)
					return "";
				else
					return this.getPathFull().toFile().getAbsolutePath();
			}
			case "getStringMetadata":
			{
				// Without a key, this returns the type string rather than a metadata value.
				if(params.length > 0)
					return this.getStringMetadata(params[0]);
				else 
					return this.type();
			}
			// The date and comment strings are read from fixed metadata keys, so they are "" when
			// those keys are missing.
			case "dateCreationString": return this.getStringMetadata("dateCreation");
			case "dateLastModifiedString": return this.getStringMetadata("dateLastModified");
			case "comments": return this.getStringMetadata("comments");
			case "isDisplayedIn3DViewStr": return this.isDisplayedIn3DViewStr();
			case "isDisplayedInPovViewStr": return this.isDisplayedInPovViewStr();
			case "isDisplayedInTopViewStr": return this.isDisplayedInTopViewStr();
        }
		return "";
	}
	
	/**
     * Méthode permettant de manipuler des métadonnées.
     * @param key clé de la métadonnée.
     * @return la métadonnée ou "" si elle n'a pas été trouvée, le metadataSet ou la map sont vides ou si sa valeur est null.
     */
    public String getStringMetadata( String key )
    {
        // A null metadataSet gives "". Otherwise the lookup is left to the set.
        return metadataSet == null ? "" : metadataSet.getStringMetadata(key);
    }
   
    /**
     * Methode permettant d'obtenir une métadonnée stockée par clé dans le metadata.
     * @param key le nom du paramètre métadonnée.
     * @return la valeur du paramètre métadonnée ou "" s'il n'a pas été trouvé ou s'il n'y a pas de metadataSet ou que l'attribut ne s'y trouve pas.
     */
    public Object getMetadata( String key )
    {
        // A null metadataSet gives "" here as well, even though the return type is Object.
        return metadataSet == null ? "" : metadataSet.getMetadata(key);
    }
    
	// ----- Specific to transiantData
	public String isDisplayedIn3DViewStr()
	{
		// Gives the text "true" or "false" for use in attributes, and "false" when there is no
		// root group.
		return (getRootGroup() != null && getRootGroup().isDrawnOn3DView()) ? "true" : "false";
	}
	public String isDisplayedInTopViewStr()
	{
		return (getRootGroup() != null && getRootGroup().isDrawnOnTopView()) ? "true" : "false";
	}
	
	public String isDisplayedInPovViewStr()
	{
		return (getRootGroup() != null && getRootGroup().isDrawnOnPovView()) ? "true" : "false";
	}
	
	@Override
	public Collection<IRvMenuItem> getContextualMenuItems( Object fromThisComponent )
	{
		// Menu entries are added only when a root group exists. Otherwise an empty list is
		// returned.
		List<IRvMenuItem> contextualMenuItems = new ArrayList<>( );

		if ( m_groupRoot != null )
		{
			ContextualMenuHelper.addEntriesGroupView360( contextualMenuItems, m_groupRoot );
			ContextualMenuHelper.addEntriesGroupView2D( contextualMenuItems, m_groupRoot );
			ContextualMenuHelper.addEntriesGroupView3D( contextualMenuItems, m_groupRoot );
			ContextualMenuHelper.addEntriesGroupChangeBehaviorType( contextualMenuItems , m_groupRoot);
			addEntryDelAutoLoad( contextualMenuItems, getProject() );
		}
		// result
		return contextualMenuItems;
	}
	private void addEntryDelAutoLoad( List<IRvMenuItem> contextualMenuItems,RvProject proj )
	{
		// The delete-autoload entry is offered only in editor mode.
		if(!RvAppState.getCurrent().getEditorMode() )
			return ;
		final RvTranslation itemText = new RvTranslation( "ContextualMenuManager.ttc.deleteAutoload" );
		// Runs on click: it asks for confirmation, and after OK it opens a progress notification,
		// passes the deletion to the project's transient data manager and then finishes the
		// notification. The project used is the one captured when the menu was built.
		Runnable r = () -> {
			int result =JOptionPane.showConfirmDialog(RvAppState.getCurrent().getApplicationFrame(), RvTranslation.getString("RvAppState.ttc.deleteAutoload") , "Delete AutoLoad?", JOptionPane.OK_CANCEL_OPTION);
			// Only delete when the user confirmed (not on cancel or closed dialog)
			if(result != JOptionPane.OK_OPTION)
				return;
			IRvNotifProgress notif = (IRvNotifProgress)RvAppState.getCurrent( ).getNotificationManager( ).createAndAddNotification( RvTranslation.getString( "RvAppState.ttc.inProgress" ), 0 );
			notif.setTitle( itemText.toString() );
			RvTransiantDataManager man = proj.getTransiantDataManager();
			man.delete(this,notif);
			notif.finish();
		};
		RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem( itemText, false, "icons/contextmenu/pouby.png", r );
		contextualMenuItems.add( menuItem );
	}

	/**
	 * Returns true even when there is no root group and nothing changed. When the group does
	 * change, the observers from setRootGroup dispatch the property update.
	 */
	private boolean setShownIn3D(Boolean b)
	{
		if(getRootGroup() != null)
			getRootGroup().setDrawnOn3DView(b, true);
		return true;
	}
	/**
	 * Gives false when there is no root group, so the property reads as off before loading.
	 */
	private Boolean isShownIn3D()
	{
		if(getRootGroup() != null && getRootGroup().isDrawnOn3DView())
			return true;
		else
			return false;
	}
	
	/**
	 * Reads the POV state from the root group, and false when there is none.
	 */
	private Boolean isShownInPov()
	{
		if(getRootGroup() != null && getRootGroup().isDrawnOnPovView())
			return true;
		else
			return false;
	}
	
	/**
	 * Writes through the root group, and the DRAWN observer then re-dispatches the POV property.
	 */
	private boolean setShownInPov(Boolean b)
	{
		if(getRootGroup() != null)
			getRootGroup().setDrawnOnPovView(b, true);
		return true;
	}
	
	private Boolean isShownInTop()
	{
		if(getRootGroup() != null && getRootGroup().isDrawnOnTopView())
			return true;
		else
			return false;
	}
	
	/**
	 * Writes through the root group, and the DRAWN_IN_MAP observer then re-dispatches the top-view
	 * property.
	 */
	private boolean setShownInTop(Boolean b)
	{
		if(getRootGroup() != null)
			getRootGroup().setDrawnOnTopView(b, true);
		return true;
	}
}
