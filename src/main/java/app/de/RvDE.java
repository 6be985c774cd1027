package app.de;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemLegacyManager;
import app.deitem.RvElementStatusFlag;
import app.deitem.WriteBinaryParameters;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureEvent;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;

import database.RvDatabaseHelper;
import database.RvDatabaseManager;

import demolition.RvClippingManager;

import io.rv3d.RvIoBinaryRV3D;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;

import octree.RvOctreeContext;

import rv3D.NotNull;
import rv3D.Nullable;

import tag.view.RvRFStructure;

import tasks.RvTask;

import util.RvSystemDef;
import util.RvUtilFile;
import util.gen.RvUtil;
import util.gen.RvUtilFrom;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;

import view.gen.RvPhotoPanel;

import lorranix.RegionContainer;

/**
 *
 * RvDE : Redevance essentiel, contient les groupes, et les blocs du DE, ainsi que leur organisation
 *
 */
public class RvDE
{
	/**
	 * Above this count, deletion rebuilds the octree once instead of updating it per item.
	 */
	private static final int nbMaxItemsAllowedForChirurgicalUpdate = 100;

	public static final String KEY_DE = "DE";

	public static final String DE_DIRECTORY_DEFAULT = "DE";
	
	////////////////////
	// DEItems Info
	//
	private RvMetadataSet m_metadataSet = new RvMetadataSet();

	public static final int templateIDDE = 1;
	private int m_id	= 0;
	
	////////////////////
	// Name
	//
	private String m_filename		= "";
	private String m_name			= "";
	
	private RvDEItemGroup m_itemGroupDefault = null;
	private RvDEItemGroup m_itemGroupActive = null;
	
	// group structure :
	protected RvGroupStructure m_groupStructure = null;
	public RvGroupStructure getGroupStructure() {return m_groupStructure;}
	
	protected RvRFStructure m_RFStructure = null;
	public RvRFStructure getRFStructure(){return m_RFStructure;}
	
	protected RvProject m_relatedProject = null;

	private String m_DBName;
	private String m_DBDirectory;
	private String m_DEDirectory;
	
	public RvProject getRelatedProject(){return m_relatedProject;}

	private RvDatabaseManager m_DBManager = null;
	
	
	// ids
	public static final int transiantItemIdStart = -10;
	/**
	 * Transient ids run downward from here and database ids run upward from DBItemIdStart and
	 * DBGroupIdStart, so the sign of an id tells the two apart.
	 */
	public static final int transiantGroupIdStart = -10;

	public static final int transiantItemIdIncrement = -1;
	public static final int transiantGroupIdIncrement = -1;

	public static final int DBItemIdStart = 10001;
	public static final int DBGroupIdStart = 1;

	public static final int DBItemIdIncrement = 1;
	public static final int DBGroupIdIncrement = 1;

	protected final AtomicInteger m_transiantItemLastId = new AtomicInteger(transiantItemIdStart);
	protected final AtomicInteger m_transiantGroupLastId = new AtomicInteger(transiantGroupIdStart);
	

	protected final AtomicInteger m_DBItemLastId = new AtomicInteger(DBItemIdStart);
	protected final AtomicInteger m_DBGroupLastId = new AtomicInteger(DBGroupIdStart);

	public RvDatabaseManager databaseManager(){return m_DBManager;}

	public String DBName() {return m_DBName;}

	public String DBDirectory() {return m_DBDirectory;}

	public String DEDirectory() {return m_DEDirectory;}

	public void setMaxIdDEItem(int val) 
	{
		if (m_DBManager == null)
			return;
		else
			m_DBManager.setMaxIdDEItem(val);
	}

	public void setMaxIdDEItemGroup(int val) 
	{
		if (m_DBManager == null)
			return;
		else
			m_DBManager.setMaxIdDEItemGroup(val);
	}

	public boolean establishDBConnection() 
	{		
		// Creates the manager from the stored name and directory when none exists yet.
		if (m_DBManager == null)
			this.setDatabaseManager(m_DBName, m_DBDirectory);
		
		if (m_DBManager.isDBConnectionAlive(m_DBName))
			// already here
			return true;
		
		if (m_DBManager.establishDBConnection() != null)
			return true;

		return false;
	}

	public RvSiteStructure getRelatedSiteStructure() 
	{
		return m_relatedProject != null ? m_relatedProject.getSiteStructure() : null;
	}


	/**
	 * Registers the group and RF structures with the project manager singleton and, when given,
	 * with appState. Nothing is registered for the database manager here; setDatabaseManager does
	 * that.
	 */
	public RvDE(RvAppState appState, RvProject project) 
	{
		m_relatedProject = project;
		
		m_groupStructure = new RvGroupStructure(true, this);
		m_RFStructure = new RvRFStructure(appState, this);

		// add listeners
		RvProjectManager.getCurrent().addGroupStructureListener(m_RFStructure);
		
		RvProjectManager projectManager = RvProjectManager.getCurrent();
		projectManager.addDEListener(m_groupStructure);
		projectManager.addDEListener(m_RFStructure);

		if (appState != null)
		{
			appState.addDEItemListener(m_groupStructure);
			appState.addDEItemListener(m_RFStructure);
		}
	}

	/**
	 * The database manager is added as a listener only when database saving is enabled and a
	 * manager exists.
	 */
	public void connectToCurrentAppState() 
	{
		RvAppState appState = RvAppState.getCurrent();
		
		if (appState == null)
			return;
		//
		////////////////
		// Add listeners:
		appState.addDEItemListener(m_groupStructure);
		appState.addDEItemListener(m_RFStructure);

		RvDatabaseManager dbManager = databaseManager();
		
		if (RvDatabaseHelper.SETTING_SAVE_IN_DATABASE && dbManager != null)
			appState.addDEItemListener(dbManager);
	}

	public boolean setDEDirectory(Path dirDE) 
	{
		// A null or empty path returns false and keeps the previous directory.
		if (RvUtil.isNullOrEmpty(dirDE))
			return false;
		
		m_DEDirectory = dirDE.toString();
		
		return true;
	}
	
	public int getUserId(String userName) 
	{
		// Without a manager, this returns -1; getUserName returns null.
		return m_DBManager != null ? m_DBManager.getUserId(m_DBName, userName) : -1;
	}

	public String getUserName(int userId) 
	{
		return m_DBManager != null ? m_DBManager.getUserName(m_DBName, userId) : null;
	}

	public void createUserIfNeeded(String userName) 
	{
		if (m_DBManager == null)
			return;

		m_DBManager.createUserIfNeeded(m_DBName, userName);
	}

	public void setDatabaseManager(String DBName, String DBDirectory) 
	{
		m_DBName = DBName;
		m_DBDirectory = DBDirectory;
		
		RvProjectManager projectManager = RvProjectManager.getCurrent();
		RvAppState appState = RvAppState.getCurrent();
		
		// Listeners of an existing manager are removed before being added again below, so the
		// manager is not registered twice.
		if (RvDatabaseHelper.SETTING_SAVE_IN_DATABASE && m_DBManager != null)
		{
			if (appState != null)
				appState.removeDEItemListener(m_DBManager);
			projectManager.removeGroupStructureListener(m_DBManager);
			projectManager.removeDEListener(m_DBManager);
		}
			
		// An existing manager is reused; only the stored name and directory change.
		if (m_DBManager == null)
			m_DBManager = new RvDatabaseManager(m_relatedProject, m_DBName, m_DBDirectory);

		
		if (RvDatabaseHelper.SETTING_SAVE_IN_DATABASE)
		{
			if (appState != null)
				appState.addDEItemListener(m_DBManager);
			projectManager.addGroupStructureListener(m_DBManager);
			projectManager.addDEListener(m_DBManager);	
		}
						
	}

	public void shutdownDataBase(String dbKey) 
	{
		if (m_DBManager != null)
		{
			// Pending transactions are committed before the database is shut down.
			m_DBManager.commitAllTransactions();
			m_DBManager.shutdownDatabase(dbKey);
		}
	}


	/**
	 * Retrieve an item from an alread stored clone in related database
	 * @param alreadyExistingItemId
	 * @return
	 */
	public RvDEItem getCloneItem(int alreadyExistingItemId) 
	{
		if (m_DBManager == null)
			return null;

		RvDEItem itemResult = (RvDEItem) m_DBManager.getItem(alreadyExistingItemId);
		
		return itemResult;
	}

	/**
	 * Retrieve the specificData (infos used by an item beyond common info generated automtically, wme coord gps et aauth infos) 
	 * @param alreadyExistingItemId
	 * @return
	 */
	public String getItemSpecificData(int alreadyExistingItemId) 
	{
		if (m_DBManager == null)
			return null;

		String result = m_DBManager.getItemSpecificData(alreadyExistingItemId);
		
		return result;
	}

	public void clear_DUM()
	{
		// DEContents
		m_groupStructure.emptyMe();
		
		// DEItems Info
		m_metadataSet = new RvMetadataSet();

		m_itemGroupDefault = null;
		m_itemGroupActive = null;
	}
	
	public void set_itemGroupDefault(RvDEItemGroup itemGroupDefault)
	{
		m_itemGroupDefault = itemGroupDefault;
	}
	
	public static RvConfigurationManager createDefaultGroupRecord(int idde, int currMaxId_grp) 
	{
		//nom du groupe par defaut
		String grpName = "[D\ufffdfaut]";
		int isdefault = 1;
		Color col = Color.ORANGE;
		// Stored as space-separated RGB; Color.ORANGE gives "255 200 0".
		String colorStr = col.getRed() + " "+ col.getGreen() + " " + col.getBlue(); 
		
		RvConfigurationManager record = new RvConfigurationManager();
		
		// The id is used exactly as given; the caller supplies the next free group id.
		record.setConfigurationItem("ID", Integer.valueOf(currMaxId_grp));
		record.setConfigurationItem("IDDE", Integer.valueOf(idde));
		record.setConfigurationItem("ISDEFAULT", Integer.valueOf(isdefault));
		record.setConfigurationItem("IDFATHER", Integer.valueOf(0));
		record.setConfigurationItem("NAME", grpName);
		record.setConfigurationItem("COLOR", colorStr);
		record.setConfigurationItem("COMMENTS", "");
		record.setConfigurationItem("HYPERLINK", "");
		record.setConfigurationItem("CREATORID", Integer.valueOf(0));
		record.setConfigurationItem("METADATA", "");
		//
		// NOTA : on laisse la date dateDeleted vide
		//
		Date today = new Date();
		record.setConfigurationItem("DATECREATIONTS", new Timestamp(today.getTime()));

		return record;
	}
	
	public RvDEItemGroup getActiveGroup(boolean bReturnDefaultGroupIfNothingActive) 
	{
		// With nothing active, the fallback is the default group, which may itself still be null
		// before load.
		if (m_itemGroupActive != null)
			return m_itemGroupActive;

		if (bReturnDefaultGroupIfNothingActive)
			return m_itemGroupDefault;
		else
			return null;
	}
	
	public RvDEItemGroup getDefaultGroup() {return m_itemGroupDefault;}
	
	public RvMetadataSet getMetadataSet() {return m_metadataSet;};

	public void fireEventActiveGroupModified() 
	{
		List<RvDEListener> listeners = RvProjectManager.getCurrent().getDEListeners();
		if (RvUtil.isNullOrEmpty(listeners))
			return;

		RvDEEvent event = new RvDEEvent(this);
		
		for (RvDEListener listener : listeners)
		{
			listener.activeGroupModified(event);
		}
		
	}

	public void setItemGroupActive(RvDEItemGroup grp, boolean bFireEvent)
	{
		m_itemGroupActive = grp;
		if (bFireEvent)
			fireEventActiveGroupModified();
	}
		
	public String filename() {return m_filename;}
	public void setFilename(String fn) {m_filename = fn;}

	public void setId(int val) {m_id = val;}
	public int id() {return m_id;}
	
	public int nbGroups() 
	{
		return m_groupStructure.nbGroups();
	}

	public int nbItems() 
	{
		return m_groupStructure.nbItems();
	}
	
	public String name() {return m_name;}

	public void name(String s) {m_name = s;}

	/**
	 * Returns the stored counter minus one. For example, after initializeDBMaxIds(…, 5) this
	 * returns 4.
	 */
	public int getDBGroupLastId_forUserPurpose() 
	{
		// la derniere valeur utilisee est toujours retournee incrementee de 1 par m_lastId.get()
		return m_DBGroupLastId.get() - 1;
	}

    public static int getItemTransiantIndex(int id)
    {
		// Maps a transient id to its position in the transient sequence: index = (id + 10) / -1.
		// Examples: -11 gives 1, -12 gives 2, -10 gives 0. A database id such as 10002 gives
		// -10012.
		return (id - transiantItemIdStart) / transiantItemIdIncrement;
	}

    public static int getGroupTransiantIndex(int id)
    {
		return (id - transiantGroupIdStart) / transiantGroupIdIncrement;
	}

	public static int itemTransiantIndexToId(int index)
	{		
		return transiantItemIdStart + index * transiantItemIdIncrement;
	}

	public static int groupTransiantIndexToId(int index)
	{		
		return transiantGroupIdStart + index * transiantGroupIdIncrement;
	}

    public static boolean isTransient(RvDEItem item)
    {
    	if (!RvDE.isItemTransiantIndex(item.id()))
    		return false;
    	else
    		return true;
    }

	public static boolean isTransient(RvDEItemGroup grp) 
	{
    	if (!RvDE.isGroupTransiantIndex(grp.id()))
    		return false;
    	else
    		return true;
	}

    public static boolean isItemTransiantIndex(long id)
    {
    	// Only ids strictly below transiantItemIdStart count as transient. The start value -10
    	// itself gives index 0 and is never issued, because setIdToItem uses addAndGet, so the
    	// first transient id is -11. Database ids are positive, so the two ranges never overlap.
    	// The long is cast to int before the test.
    	if (getItemTransiantIndex((int)id) > 0)
    		return true;
    	else
    		return false;
	}

    public static boolean isGroupTransiantIndex(long id)
    {
    	if (getGroupTransiantIndex((int)id) > 0)
    		return true;
    	else
    		return false;
	}

    public void initializeDBMaxIds(int currMaxId_deitem, int currMaxId_degroup)
    {
        // Clamps the values reported by the loader so database ids never fall below their start
        // values. Because ids are handed out with addAndGet, the first new id is one above the
        // stored value. With an empty database, item 0 is clamped to 10001, so the next item gets
        // 10002. Group 0 is clamped to 1, so the next group gets 2.
        if (currMaxId_deitem < DBItemIdStart)
                currMaxId_deitem = DBItemIdStart;

        if (currMaxId_degroup < DBGroupIdStart)
                currMaxId_degroup = DBGroupIdStart;

        m_DBItemLastId.set(currMaxId_deitem);
        m_DBGroupLastId.set(currMaxId_degroup);
    }

	
	/**
	 * The counters are atomic, so concurrent callers never receive the same id. The old id is
	 * captured before it is overwritten, because onIdChanged needs it to re-key the item in the
	 * group structure. With bStoreInDB the id comes from the positive database sequence; otherwise
	 * it comes from the negative transient sequence.
	 */
	public void setIdToItem(@Nullable RvDEItem item, boolean bStoreInDB) 
	{
		if (item == null)
			return;
		
		int previousId = (int)item.id();

		if (bStoreInDB)
			// store in actual database
			item.setIdForced_DUM(m_DBItemLastId.addAndGet(DBItemIdIncrement));
		else
			// store in transiant memory
			item.setIdForced_DUM(m_transiantItemLastId.addAndGet(transiantItemIdIncrement));

		// modify id in data set from the group structure. 
		m_groupStructure.onIdChanged(item, previousId);
	}

	/**
	 * Same scheme as setIdToItem, applied to the separate group counters.
	 */
	private void setIdToGroup(RvDEItemGroup group, boolean bStoreInDB) 
	{
		if (group == null)
			return;

		int previousId = (int)group.id();
		
		if (bStoreInDB)
			// store in actual database
			group.setIdForced_DUM(m_DBGroupLastId.addAndGet(DBGroupIdIncrement));
		else
			// store in transiant memory
			group.setIdForced_DUM(m_transiantGroupLastId.addAndGet(transiantGroupIdIncrement));
		
		// modify id in data set from the group structure
		m_groupStructure.onIdChanged(group, previousId);

	}
	
	/**
	 * @param groupNodes 
	 * @param itemLst
	 * @param groupRootName 
	 * @param systemGroups 
	 * @param activeGroupId 
	 */
	public void load(List<RvConfigurationManager> groupNodes, List<RvDEItem> itemLst, String groupRootName,
			RvSystemDef.SystemGroup[] systemGroups, int activeGroupId) 
	{
		Rvlog.logger.info("[LOAD DE] Start DE load");

		int defaultGroupId = -1;

		// fabrication du default group:
		RvDEItemGroup root_group_MY_OBJECTS = null;

		if (groupNodes != null)
		{
			for (RvConfigurationManager grpinfo : groupNodes) 
			{
				// a row read from the database gets its group here (the group structure reads it too)
				if (grpinfo != null && grpinfo.getConfigurationItem("GROUP") == null && grpinfo.getConfigurationItem("ID") != null)
					grpinfo.setConfigurationItem("GROUP", RvDEItemGroup.fromRecord(grpinfo));
				RvDEItemGroup group = (RvDEItemGroup) grpinfo.getConfigurationItem("GROUP");
				if (group == null)
				{
					Rvlog.logger.fatal("null group while looping through groupnodes !");
					continue;
				}

				if (!group.isDefaultGroup())
					continue;

				Rvlog.logger.info("[LOAD DE] found default group " + group.name());
				defaultGroupId = (int) group.id();

				// rename root group:
				group.setName(groupRootName, false);

				root_group_MY_OBJECTS = group;
				break;
			}
			Rvlog.logger.info("[LOAD DE] looped on {} groupNodes in search of default group", groupNodes.size());
		}

		// integrity checks:
		if (root_group_MY_OBJECTS == null && databaseManager() != null)
		{
			// The database record is created even in file-less mode, so the group structure always
			// gets a root when a manager exists. Without a manager and without a default group
			// among groupNodes, the default group stays null.
			Rvlog.logger.info("[LOAD DE] no default group found, creating one..");

			// try to create a default group from the database current content:
			// NOTA : we need to force creation, really, even if we are in mode NO_FILE...
			RvConfigurationManager record = databaseManager().createDefaultGroup(DBName(), m_id, true);
			RvDEItemGroup group = RvDEItemGroup.fromRecord(record);
			defaultGroupId = (int) group.id();

			// rename root group:
			group.setName(groupRootName, false);

			root_group_MY_OBJECTS = group;
			RvConfigurationManager mgr = new RvConfigurationManager();
			mgr.setConfigurationItem("GROUP", root_group_MY_OBJECTS);
			mgr.setConfigurationItem("FATHERID", Integer.valueOf(((Integer)record.getConfigurationItem("IDFATHER")).intValue()));
			if (groupNodes == null)
				groupNodes = new ArrayList<RvConfigurationManager>();
			groupNodes.add(mgr);
		}

		// Must be set before m_groupStructure.load, which receives the same root group.
		set_itemGroupDefault(root_group_MY_OBJECTS);

		// Load various group structure informations:
		RvConfigurationManager resultMgr = m_groupStructure.load(groupNodes, itemLst, root_group_MY_OBJECTS, systemGroups, activeGroupId);

		// load must return both maxima and "allTheGsNodes" in resultMgr. The casts fail on a
		// missing max.
		int currMaxId_deitem = ((Integer) resultMgr.getConfigurationItem("currMaxId_deitem")).intValue();
		int currMaxId_degroup = ((Integer) resultMgr.getConfigurationItem("currMaxId_degroup")).intValue();

		final List<RvGroupStructureNode> allTheGsNodes = (ArrayList<RvGroupStructureNode>) resultMgr.getConfigurationItem("allTheGsNodes");

		// set the next available ids:
		initializeDBMaxIds(currMaxId_deitem, currMaxId_degroup);

		Rvlog.logger.info("[LOAD DE] set max item id to at {} and max group id at {} ", currMaxId_deitem, currMaxId_degroup);

		// store rootNode_OBJECT:
		RvGroupStructureNode rootNode_OBJECTS = null;

		// calculate group structure information on groups:
		if (allTheGsNodes != null)
		{
			for (final RvGroupStructureNode groupNode : allTheGsNodes) 
			{
				final RvDEItemGroup group = groupNode.getItemGroup();
				if (group != null)
				{
					group.calculateInnerFields();

					if (group != null)
					{
						if (group.isDefaultGroup())
							rootNode_OBJECTS = groupNode;
					}
				}
				else
					Rvlog.logger.error("null group while looping through group nodes !");
			}
			Rvlog.logger.info("[LOAD DE] looped on all {} GSNodes ", allTheGsNodes.size());
		}

		if (rootNode_OBJECTS == null)
		{
			Rvlog.logger.error("Project " + (m_relatedProject.getName() != null ? m_relatedProject.getName() : "") + ": Can't retrieve the rootNode_OBJECTS for the groupStructure while loading current 'DE' !");
		}
		else
		{
			// An activeGroupId of 0 selects the root "my objects" group. Any other id is looked up
			// and may resolve to null.
			RvDEItemGroup activeGroup = activeGroupId == 0 ? rootNode_OBJECTS.getItemGroup() : m_groupStructure.getItemGroupById(activeGroupId);

			setItemGroupActive(activeGroup, false);
		}
		Rvlog.logger.info("[LOAD DE] load DE done.");
	}

	public void processAddItem(RvDEItem item, RvGroupStructureNode gsNode) 
	{
		processAddItem(item, gsNode, item.getStatusFlag(), true, -1, null);
	}


	public void processAddItem(RvDEItem item, RvGroupStructureNode gsNode, boolean bStoreInDB, int idAsSpecifiedInFile, File srcAttachedFilesDirectory) 
	{
		processAddItem(item, gsNode, item.getStatusFlag(), bStoreInDB, idAsSpecifiedInFile, srcAttachedFilesDirectory);
	}
		
	/**
	 * @param item
	 * @param gsNode
	 * @param statusFlag
	 * @param bStoreInDB 
	 * @param idAsSpecifiedInFile 
	 * @param srcAttachedFilesDirectory 
	 */
	public void processAddItem(RvDEItem item, RvGroupStructureNode gsNode, @Nullable RvElementStatusFlag statusFlag, boolean bStoreInDB, int idAsSpecifiedInFile, File srcAttachedFilesDirectory) 
	{
		// A null item, node or node group returns without assigning an id or touching the
		// database.
		if (item == null || gsNode == null)
			return; // rien !?

		RvDEItemGroup group = gsNode.getItemGroup();
		if (group == null)
			return; // rien !?

		//////////////////////
		// ajout de l'element
		{
			RvAppState appState = RvAppState.getCurrent();
			
			// set up the basic info:
			item.setProject(appState, getRelatedProject());

			
			if (item.dateCreation() == null)
				item.setDateCreation(new Date());

			if (appState != null && RvUtil.isNullOrEmpty(item.userName()))
				item.setCreatorName(appState.userName());			

			// give an id to the element (database or transient)
			this.setIdToItem(item, bStoreInDB);
			// A null statusFlag is accepted here as it is. The two shorter overloads pass the
			// item's own current flag.
			item.setStatusFlag_DUM(statusFlag);

			// ajout de l'element dans le DE
			m_groupStructure.processAddItemAsIs_inDEItemGroup_DUM(item, group);
						
			// At this point the item already has its final id. The renamed attached files and the
			// database row below both use it, so this block must stay after setIdToItem. A failure
			// of either database call is only logged. The item stays in the in-memory structure
			// either way.
			if (bStoreInDB)
			{
				////////////////////////////////////////////////
				// Handle attached files
				copyToDE(srcAttachedFilesDirectory, idAsSpecifiedInFile, item, bStoreInDB);
				
				item.prepareHeavySpecificDataModifiedEvent();

				// ajout dans la database directement si bStoreInDB
				if (databaseManager() != null)
				{
					try 
					{
						databaseManager().addDEItemInDataBase(item, false);
					}
					catch (Exception e) 
					{
						Rvlog.logger.error(String.format("[DE] Error while adding item \"%s\" to DE.", item.getName()));
						Rvlog.logger.error(Rvlog.toString(e));
					}
					
					try 
					{
						databaseManager().setMaxIdDEItem((int)item.id());
					}
					catch (Exception e) 
					{
						Rvlog.logger.error(String.format("[DE] Error while adding item (setMaxID) \"%s\" to DE.", item.getName()));
						Rvlog.logger.error(Rvlog.toString(e));
					}
				}
			}
		}
	}

	/**
	 * @param srcAttachedFilesDirectory
	 * @param idAsSpecifiedInFile 
	 * @param item
	 * @param bStoreInDB 
	 */
	public void copyToDE(File srcAttachedFilesDirectory, int idAsSpecifiedInFile, RvDEItem item, boolean bStoreInDB) 
	{
		// A null source directory, or one that cannot be listed, copies nothing and sets no
		// hyperlink.
		String prefix = String.valueOf(idAsSpecifiedInFile);
		if (srcAttachedFilesDirectory != null)
		{
			File[] matches = srcAttachedFilesDirectory.listFiles();
			if (matches != null)
			{    
				for (File file : matches)
				{
					String newshortname = file.getName();
					// String.replaceFirst substitutes the first occurrence of the id the file used
					// with the item's new id. For example, with prefix "12"
					// and new id 10005, "12_scan.jpg" becomes "10005_scan.jpg". The result is
					// placed directly under DEDirectory().
					newshortname = newshortname.replaceFirst(Pattern.quote(prefix), String.valueOf((int)item.id()));
					String destDirectory = DEDirectory() + File.separator + newshortname;
					
					if (file.isDirectory())
					{
						managedDirectory(file, destDirectory);
					}
					else
					{
						managedFile(item, bStoreInDB, file, destDirectory);
					}  
				}
			}
		}
	}

	private void managedFile(RvDEItem item, boolean bStoreInDB, File file, String destDirectory) 
	{
		Path from = Paths.get(file.getAbsolutePath());
		Path to = Paths.get(destDirectory);

		//////////////////////////////////
		// Copy from source to destination
		if (RvUtilFile.copyFile(to, from))
			item.setHyperlink(RvUtilFrom.toHyperPath(to), bStoreInDB);
		else
			Rvlog.logger.error("Unable to copy file {} to {}", from, to);
	}

	private void managedDirectory(File file, String destDirectory) 
	{
		File destDir = new File(destDirectory);

		//////////////////////////////////
		// Copy from source to destination
		if (!RvUtilFile.copyFolder(file, destDir))
			Rvlog.logger.error("Unable to copy directory {} to {}", file, destDir);	
	}

	/**
	 * "a/b/c" walks or creates three levels below rootNode and returns the deepest node.
	 * String.split drops trailing empty parts, but a leading or doubled "/" yields an empty name
	 * that is looked up or created as a group. Missing levels are always created and stored in the
	 * database.
	 */
	public RvGroupStructureNode ensurePathExists(RvGroupStructureNode rootNode, String path) 
	{
		// an empty path is the root node itself (an item of the default group mirrored under a results root)
		if (RvUtil.isNullOrEmpty(path))
			return rootNode;

		String pathSeparator = "/";
		String[] pathLevels = null;
		
		if (!path.contains(pathSeparator))
		{
			// only one level:
			pathLevels = new String[1];
			pathLevels[0] = path;
		}
		else
			// decompose in levels:
			pathLevels = path.split(pathSeparator);

		RvGroupStructureNode currNode = rootNode;
		
		for (int i = 0; i < pathLevels.length; i++) 
		{
			String childName = pathLevels[i];
			
			RvGroupStructureNode child = currNode.getFirstChildByName(childName, null);
			
			if (child == null)
			{
				// create this group
				child=  createGroup(childName, currNode);
			}
			
			currNode = child;
		}
		
		return currNode;
	}


	public RvGroupStructureNode processAddGroup(RvDEItemGroup thisGroup, RvGroupStructureNode fatherGroupNode, boolean bStoreInDB) 
	{
		if (thisGroup == null)
			return null;
		
		// give a Id to the group:
		this.setIdToGroup(thisGroup, bStoreInDB);

		if (thisGroup.isDefaultGroup())
			set_itemGroupDefault(thisGroup);

		RvGroupStructureNode gsNode = m_groupStructure.processAddGroup(thisGroup, fatherGroupNode);		

		if (bStoreInDB && databaseManager() != null)
		{		
			// ajout dans la database directement:
			try 
			{
				databaseManager().addGroupInDataBase(thisGroup, false);
			}
			catch (Exception e) 
			{
				Rvlog.logger.error(String.format("[DE] Error while adding group \"%s\" to DE.", thisGroup.name()));
				Rvlog.logger.error(Rvlog.toString(e));
			}

			// Update the maxId in database:
			try 
			{
				databaseManager().setMaxIdDEItemGroup((int)thisGroup.id());
			}
			catch (Exception e) 
			{
				Rvlog.logger.error(String.format("[DE] Error while adding group (setMaxID) \"%s\" to DE.", thisGroup.name()));
				Rvlog.logger.error(Rvlog.toString(e));
			}
		}
		
		return gsNode;
	}

	public void updateGroupInDatabase(RvDEItemGroup thisGroup) 
	{
		if (thisGroup == null)
			return;
	
		try 
    	{
    		databaseManager().updateGroup(thisGroup);
    	}
    	catch (Exception e) 
    	{
    		Rvlog.logger.error(String.format("[DE] Error while updating group \"%s\".", thisGroup.name()));
    		Rvlog.logger.error(Rvlog.toString(e));
		}
	}

	/**
	 * @param systemGroup
	 * @return the existing group, or null
	 */
    public RvDEItemGroup getExistingItemGroup(@NotNull RvSystemDef.SystemGroup systemGroup) 
    {
    	RvGroupStructureNode gsnode = getGroupStructure(systemGroup.groupName(), systemGroup.id());

    	if (gsnode != null)
    		return gsnode.getItemGroup();
    	else
    		return null;
	}
    
    public RvDEItemGroup getSystemGroup_createIfNeeded(@NotNull RvSystemDef.SystemGroup systemGroup) 
    {
    	return getGroup_createIfNeeded(systemGroup.groupName(), systemGroup.id(), 0, systemGroup.capabilities());
	}
	
	/**
	 * @param groupName
	 * @param systemGroupId
	 * @param fatherId
	 * @param capabilities 
	 * @return
	 */
	public RvDEItemGroup getGroup_createIfNeeded(String groupName, int systemGroupId, long fatherId, RvConfigurationManager capabilities) 
	{
		RvGroupStructureNode gsnode = getGroupStructure(groupName, systemGroupId);
		
		if (gsnode == null)
		{
			gsnode = m_groupStructure.createGroupStructureNode(groupName, systemGroupId, fatherId, null);

			if (gsnode == null || gsnode.getItemGroup() == null)
			{
				Rvlog.logger.error("createAndAdjustGroupIfNeeded : failed creating group");
				return null;
			}
		}

		// add all allowed capabilities:
		RvDEItemGroup group = gsnode.getItemGroup();
		// The capabilities are applied to an existing group as well as to a newly created one.
		group.setMyCapability(capabilities, true);

		return group;
	}

	/**
	 * A systemGroupId of 0 means lookup by name. Any other value means lookup by system id, and
	 * the name is then ignored.
	 */
	private RvGroupStructureNode getGroupStructure(String groupName, int systemGroupId) 
	{
		if (systemGroupId == 0)
			// search by name:
			return m_groupStructure.getFirstGroupNodeByName(groupName, false);
		else
			// search by systemGroupId
			return m_groupStructure.getFirstGroupNodeBySystemId(systemGroupId);
	}

	/**
	 * @param item
	 * @param bForceDeletion
	 * @return La liste des items effectivement supprimes
	 */
	public List<RvDEItem> deleteItem(RvDEItem item, boolean bForceDeletion) 
	{
		List<RvDEItem> list = new ArrayList<RvDEItem>(1);
		list.add(item);
		
		return deleteItems(list, bForceDeletion);
	}
	
	
	/**
	 * @param allItems
	 * @param bForceDeletion
	 * @return la liste des items effectivement supprimes
	 */
	public List<RvDEItem> deleteItems(List<RvDEItem> allItems, boolean bForceDeletion) 
	{
		// Returns null for a null or empty list, not an empty list.
		if (RvUtil.isNullOrEmpty(allItems))
			return null;

		final RvGroupStructure concernedGroupStructure = getGroupStructure();
		final List<RvDEItem> itemsToDelete = new ArrayList<RvDEItem>();
		final List<RvGroupStructureNode> relatedGroupNodes = new ArrayList<RvGroupStructureNode>();
		
		// preparation de la liste d'objet a supprimer
		if (allItems != null)
		{				
			for (RvDEItem item : allItems) 
			{
				// Items refused by allowsOperation(4) are skipped unless deletion is forced. The
				// skipped items are not in the returned list and their groups are not marked
				// modified.
				if (!bForceDeletion && !item.allowsOperation((byte) 4))
					continue;

				itemsToDelete.add(item);
				
				RvGroupStructureNode gsnode = concernedGroupStructure.getGroupNodeById(item.getItemGroupId());
				if (gsnode != null && !relatedGroupNodes.contains(gsnode))
					// groupes impactes par la suppression
					relatedGroupNodes.add(gsnode);
			}
		}
				
		// Update various informations concerning parents of the items that are about to be deleted
		// note : il faut cet update "a l'avance", car items et groupes sont en general 
		// supprimes de l'arbre des l'instant de l'enclenchement de la suppression et avant vidage des
		// donnees de l'item .. et donc avant update des parents.
		for (RvGroupStructureNode gsnode : relatedGroupNodes) 
		{
			// Only the groups of items accepted for deletion are marked modified.
			RvDEItemGroup g = gsnode.getItemGroup();
			if (g != null)
				g.setDateModified(new Date(), true);
		}

		// cleaning up :
		for (RvDEItem item : itemsToDelete) 
		{
			RvDEItemGroup grp = item.getGroup();
			if (grp != null)
			{
				long grpId = item.getItemGroupId();
					
				grp.removeItem_DUM(item);
				grp.setDateModified(new Date(), true);
			}
		}
		// recalculer les bbox. La suppression d'un item ne recalcule pas les bboxes des groupes automatiquement jusqu'à la racine
		recalculateInnerFields();
		
		// Above 100 deleted items, the model octree is rebuilt once after the loop. At or below
		// that count, each item.clear(true) updates the octree item by item.
		boolean bResetHardModelOctree = (itemsToDelete.size() > nbMaxItemsAllowedForChirurgicalUpdate);

		// destruction des elements de la liste a la polonaise ! :)
		for (RvDEItem item : itemsToDelete) 
		{
			// An exception thrown by a listener is logged, so the clear and the clipping cleanup
			// below still run for this item and for the rest.
			try 
			{
				// firing the event "item deleted" ahead of time
				item.fireEvent(RvDEItemEvent.Type.ITEM_DELETED, false); // after clear(), all listeners are gone, hence the preliminary firing of ITEM_DELETED.
			}
			catch (Exception e) 
			{
				Rvlog.logger.error("error in deleteItems");
				Rvlog.logger.error(Rvlog.toString(e));
			} // protection !
			
			// datas du DE
			item.clear(!bResetHardModelOctree);

			// datas dans le notePanel
			RvPhotoPanel photoPanel = RvAppState.getCurrent().getPhotoPanel();
			if (photoPanel != null)
				photoPanel.itemDeleted_PORKASS(item);
									
			// Clipping regions using this item:
			RvClippingManager manClippingDefault = RvOctreeContext.getDefaultClippingMan();
			if (manClippingDefault != null)
			{
				List<RegionContainer> contList = manClippingDefault.getContList();
				if (contList != null)
				{
					RegionContainer contToRemove = null;
					for (RegionContainer cont : contList) 
					{
						if (cont.getItem() == item)
						{
							contToRemove = cont;
							break;
						}
					}
					if (contToRemove != null)
						manClippingDefault.remove(contToRemove);
				}
			}
		}
		
		// unique recalcul des octrees
		if (bResetHardModelOctree)
			concernedGroupStructure.resetHardModelOctree();
		
		if (!RvUtil.isNullOrEmpty(relatedGroupNodes))
		{
			// mise a jour des parents restants
			RvGroupStructureNode commonAncestor = concernedGroupStructure.getCommonAncestor(relatedGroupNodes);
			m_groupStructure.fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED, commonAncestor, false);
		}

		return itemsToDelete;
	}

	/**
	 * Synchronized on this DE, so concurrent recalculations of the group structure do not
	 * interleave.
	 */
	public synchronized void recalculateInnerFields() 
	{
		m_groupStructure.recalculateInnerFields();
	}

	public List<RvDEItem> getItemsOfType(int classId) 
	{
		return m_groupStructure.getItemsOfType(classId);
	}

	public RvDEItem getItem(int id)
	{
		return m_groupStructure.getItem(id);
	}
	
	public String parseStructure()
	{
		if (getDefaultGroup() == null)
			return null;
		
		String str = "STRUCTURE DU DE : \n";
		str += getDefaultGroup().parseStructure(null,0);
	
		return str;
	}

	/**
	 * Supprime le groupe indique dans le mgr
	 * 
	 * @param mgr
	 * @param progressHandler
	 */
	public void deleteGroup(RvConfigurationManager mgr, BiConsumer<Integer, Integer> progressHandler) 
	{
		// Progress is reported through progressHandler, which must not be null. The removed groups
		// are written back into mgr under "GROUPS_DELETED".
		long timeStamp = System.currentTimeMillis();
		
		// suppression du group actuelle
		RvGroupStructureNode groupNode = (RvGroupStructureNode) mgr.getConfigurationItem("GROUP NODE");
		if (groupNode == null)
		{
			return;
		}

		final RvDEItemGroup thisGroup = groupNode.getItemGroup();
		if (thisGroup == null)
		{
			return;
		}
		
		boolean bForceDeletion = mgr.getBoolean("FORCE DELETION", false);
		boolean bDeleteMeIfPossible = mgr.getBoolean("DELETE ME IF POSSIBLE", true);
		// System groups are force-removed exactly when deletion is forced.
		boolean bAlsoForceSystemGroupDeletion = bForceDeletion;

		// RAZ default capabilities for the groups:
		thisGroup.allowsAllOperationsForAllChildrenAndContent(false);
		
		// activate deletion for this "branch":
		if (bForceDeletion)
			// allows every operations:
			thisGroup.setMyCapability(7, true, false);

		
		// determination si ce groupe et ses enfants doivent etre detruits :
		boolean bDeleteMe = false;

		if (bDeleteMeIfPossible)
		{
			if (bForceDeletion)
				bDeleteMe = true;
			else
				bDeleteMe = thisGroup.allowsOperation(3);
		}

		Integer totalActionsTodo = Integer.valueOf(0);
		Integer totalActionsDone = Integer.valueOf(0);

		// recuperation de informations utiles : 
		// 1) information sur les "fathers":
		RvDEItemGroup fatherGrp = thisGroup.getParent();

		// 2) information sur les "active groups"   
		RvDEItemGroup activeGroup = getActiveGroup(false);   

		// 3) information sur les "default groups" 
		RvDEItemGroup defaultGroup_grp = getDefaultGroup();
		RvGroupStructureNode defaultGroupNode = defaultGroup_grp.getGroupStructureNode();

		boolean bMustChangeActiveGroup = false;

		// The active group is moved to the default group before anything is removed, so it never
		// points at a removed group. No event is fired for this move; the GROUPS_REMOVED event at
		// the end reports the change.
		if (thisGroup == activeGroup && bDeleteMe)
		{
			// si le groupe actif va disparaitre, nous resitionnons le groupe par defaut comme groupe actif
			bMustChangeActiveGroup = true;
		}
		else
		{
			// A vu d'oeil, nous regardons si un groupe enfant est actif : si un enfant est actif,
			// il a fatalement le meme DELETE_ME (car les parents proposes au dialogue reprennent les enfants)
			// il faudra donc positionner un autre groupe par defaut
			RvGroupStructureNode activeGrpNodeChild = groupNode.getActiveGroupChildNode();
			if (activeGrpNodeChild != null)
				bMustChangeActiveGroup = true;			
		}
		
		if (bMustChangeActiveGroup)
			// positioning of the active groups after selection of a father
			// NOTA : second param EXCEPTIONALLY false: we don't want any *event* here
			setItemGroupActive(defaultGroupNode.getItemGroup(), false);
		

		// collecting the items for a group to update the octrees after deletion:
		final List<RvDEItem> itemsToDelete = new ArrayList<RvDEItem>();

		// Items are collected before the structure is emptied. The octree update and the database
		// deletion both need them.
		thisGroup.forAllItemsRecursive(item -> 
		{
			if (bForceDeletion || item.allowsOperation((byte) 4))
				itemsToDelete.add(item);
		});

		// récupération de la liste des groupes à aller supprimer:
		final List<RvDEItemGroup> groupsToDelete = new ArrayList<RvDEItemGroup>();
		
		thisGroup.forAllChildrenRecursive(grp ->
		{
			if (bForceDeletion || grp.allowsOperation(3))
				groupsToDelete.add(grp);									
		});
		
		// welcome to the most accurate progress bar of history ! :)
		
		totalActionsTodo = Integer.valueOf(itemsToDelete.size() * 2 + groupsToDelete.size() + 100);
		// Progress total is items × 2 + groups + 100, and the count starts at 50. For example, 10
		// items and 3 groups give a total of 123. The item loop advances the count to 60, then the
		// final step jumps it to 123.
		totalActionsDone = 50;	
		progressHandler.accept(totalActionsDone, totalActionsTodo);


		Rvlog.logger.debug("preparation: "+ (System.currentTimeMillis()-timeStamp) + " ms");
		timeStamp = System.currentTimeMillis();
						
		// Update the way a Father see the updated status of his childs
		if (fatherGrp != null)
		{
			fatherGrp.setDateModified(new Date(), true);
		}
		else
		{
			thisGroup.setDateModified(new Date(), true);
		}

		Rvlog.logger.debug("setDateLastModified: "+ (System.currentTimeMillis()-timeStamp) + " ms");
		timeStamp = System.currentTimeMillis();

		
		// Suppression dans la structure des groupes
		thisGroup.removeAllChildren(bForceDeletion, bAlsoForceSystemGroupDeletion);
		// Both the group tree and its node tree are emptied. The flags decide whether protected
		// and system groups go too.
		groupNode.removeAll(bForceDeletion, bAlsoForceSystemGroupDeletion);

		// Supression du groupe en cours
		boolean bRemoveThisGroup = false;
		// With forced deletion the default group is never removed itself, only its contents.
		if (bDeleteMeIfPossible)
		{
			if (bForceDeletion)
			{
				// Ne supprimer que les groupes qui ne sont pas par defaut !
				if (!thisGroup.isDefaultGroup())
					bRemoveThisGroup = true;
			}
			else
			{
				if (thisGroup.allowsOperation(3) 
				&& thisGroup.hasChildren() 
				&& fatherGrp != null)
				{
					// suppression de "moi" uniquement si je le peux et que j'ai des "fils" ... 
					// sinon rien n'aurait ete supprime
					bRemoveThisGroup = true;
				}
			}
		}
		if (bRemoveThisGroup)
		{
			// Guards against listing the group twice if the recursive walk already collected it.
			if (!groupsToDelete.contains(thisGroup))
			{
				if (fatherGrp != null)				
					fatherGrp.removeChild(thisGroup);				
				RvGroupStructureNode parent = groupNode.parent();
				parent.removeChild(groupNode);
				
				groupsToDelete.add(thisGroup);
			}
		}
		
		// calcul des champs des items du DE courant
		recalculateInnerFields();

		Rvlog.logger.debug("suppression des items dans le DE: "+ (System.currentTimeMillis()-timeStamp) + " ms");
		timeStamp = System.currentTimeMillis();
						
		// suppression des groupes en base
		if (databaseManager() != null)
		{
			// The task runs on this thread before the items are cleared below, so the rows and files
			// are gone when the removal is announced.
			RvTask t = new RvTask()
			{
				@Override
				public Integer doInBackground() 
				{
					// delete the groups and let the database manager release the items:
					databaseManager().deleteGroups_DUM(groupsToDelete);
					
					// handle deletion of items in database and files :
					databaseManager().deleteDEItems_DUM(itemsToDelete, DEDirectory());
					
					return super.doInBackground();
				}
			};

			t.run();
		}
		
		Rvlog.logger.debug("Suppression en base: "+ (System.currentTimeMillis()-timeStamp) + " ms");
		timeStamp = System.currentTimeMillis();


		// vidage propre des items :
		boolean bResetModelOctree = (itemsToDelete.size() > nbMaxItemsAllowedForChirurgicalUpdate);

		for (RvDEItem item : itemsToDelete) 
		{
			// datas du DE
			item.clear(!bResetModelOctree);

			// datas dans le notePanel
			RvPhotoPanel photoPanel = RvAppState.getCurrent().getPhotoPanel();
			if (photoPanel != null)
				photoPanel.itemDeleted_PORKASS(item);
			
			totalActionsDone++;
			progressHandler.accept(totalActionsDone, totalActionsTodo);
		}

		
		// unique recalcul des octrees 		
		if (bResetModelOctree)
			// complete reset octree, with the new model !				
			m_groupStructure.resetHardModelOctree();

		Rvlog.logger.debug("Vidage des items et update du modelOctree: "+ (System.currentTimeMillis()-timeStamp) + " ms");
		timeStamp = System.currentTimeMillis();

		mgr.setConfigurationItem("GROUPS_DELETED", groupsToDelete);
		
		// Selections, favorites and similar transient data referring to the removed groups are
		// dropped from the project.
		if (groupsToDelete != null)
		{				
			// removal of transiant stuff (selection, favorites, ...)
			m_relatedProject.removeAllTransiantData(groupsToDelete);
		}
		
		// Firing some events. This is just mandatory.
		boolean bHasGroups = !RvUtil.isNullOrEmpty(groupsToDelete);
		boolean bHasItems = !RvUtil.isNullOrEmpty(itemsToDelete);

		if (bHasGroups || bHasItems)
		{
			// updateDB is false because the database deletion is already carried by the task
			// above.
			RvGroupStructureEvent e = 
					new RvGroupStructureEvent(RvDEItemEvent.Type.GROUPS_REMOVED, false)
						.setConcernedGroups(groupsToDelete)
						.setConcernedItems(itemsToDelete)
						.setUpdateDB(false);

			m_groupStructure.fireEvent(e);
		}

		// The progress count is forced to the total, whatever the counted steps reached.
		totalActionsDone = totalActionsTodo;
		progressHandler.accept(totalActionsDone, totalActionsTodo);
	}
		
		
	/**
	 * Cette fonction recoit un groupItemPrincipal et le copie pour l'inserer au dessus de destNode
	 *
	 * @param srcNode
	 * @param dest
	 * @param bWithItems
	 * @param copyGroupName
	 * @param bReadOnly 
	 * @return
	 */
	public static RvDEItemGroup copyGroup(@Nullable final RvGroupStructureNode srcNode, @Nullable final RvGroupStructureNode dest, final boolean bWithItems, String copyGroupName, boolean bReadOnly) 
	{
		if (srcNode == null || dest == null)
			return null;
		
		return copyGroup(srcNode.getItemGroup(), dest.getItemGroup(), bWithItems, copyGroupName, bReadOnly);
	}

	/**
	 * Cette fonction recoit un groupItemPrincipal et le copie pour l'inserer au dessus de destNode
	 *
	 * @param srcGroup
	 * @param destGroup
	 * @param bWithItems
	 * @param copyGroupName
	 * @param bReadOnly 
	 * @return
	 */
	public static RvDEItemGroup copyGroup(@Nullable final RvDEItemGroup srcGroup, @Nullable final RvDEItemGroup destGroup, final boolean bWithItems, String copyGroupName, boolean bReadOnly) 
	{
		if (srcGroup == null || destGroup == null)
			return null;

		// The copy is a binary round trip: the source group is serialized and re-read under
		// destGroup. The result is a new instance, not a shared one.
		byte bArray[] = RvIoBinaryRV3D.getBufferBinaryRV3D(srcGroup, bWithItems, true, true);

		boolean bAllowTexture = false;
		RvIoBinaryRV3D.DrawParams drawParams = new RvIoBinaryRV3D.DrawParams();
		
		drawParams.inPOV = srcGroup.isDrawnOnPovView();
		drawParams.inTOP = srcGroup.isDrawnOnTopView();
		drawParams.in3D = srcGroup.isDrawnOn3DView();
		// Draw flags are taken from the source group but not applied recursively or to objects. No
		// events are fired during insertion.
		drawParams.recursive = false;
		drawParams.objects = false;
		drawParams.fireEvents = false;
		
		return RvIoBinaryRV3D.addToDEBufferBinaryRV3D(bArray, destGroup, srcGroup.color(), bAllowTexture, bReadOnly, drawParams, copyGroupName);		
	}
	

	/**
	 * Cette fonction recoit un item principal et la copie ( Les fichiers ne sont pas copies )
	 *
	 * @param itemToCopy 
	 * @param name 
	 * @return
	 */
	public static RvDEItem copyItem(RvDEItem itemToCopy, String name) 
	{
		if (itemToCopy == null)
			return null;

		// ECRITURE
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		DataOutputStream dos = new DataOutputStream(baos);
		String versionId = RvSystemDef.get_Version_File_MSB();
		String format = "complete";
		// Attached files are not written out, so the copy has no files of its own.
		boolean exportAttachedFiles = false;
		Path attachedFilesDirectory = null;
		RvSiteStructure siteStructure = itemToCopy.getRelatedSiteStructure();
		WriteBinaryParameters params = new WriteBinaryParameters()
				.setDataOut(dos)
				.setVersionId(versionId)
				.setFormat(format)
				.setCopyAttachedData(exportAttachedFiles)
				.setOutputDirectory(attachedFilesDirectory)
				.setMapGroupIds(null);    

		// The copy keeps the source status flag and is marked fully created. It has no id and no
		// group until it is added through processAddItem. Any read error is logged and yields
		// null.
		itemToCopy.writeBinary(params);

		// LECTURE
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(baos.toByteArray()));
		
		try
		{
			RvProject project = RvProjectManager.getRelatedProject(siteStructure, RvProject.class);
			RvDEItem item = RvDEItemLegacyManager.createItemInstanceBinary_rv3d(dis, project, versionId, format, true);
			
			if (name != null)
				item.name(name, false);
			
			item.setStatusFlag_DUM(itemToCopy.getStatusFlag());
			item.setFullyCreated(true);

			return item;
		}
		catch (Exception e)
		{
			Rvlog.logger.error("Error thrown during Copy Group : " + itemToCopy.getName());
			Rvlog.logger.error(Rvlog.toString(e));
		}
		
		return null;		
	}
	
	/**
	 * Cette fonction recoit un item principal, la copie et l'ajoute dans destGsNode ( Les fichiers ne sont pas copies )
	 *
	 * @param itemToCopy 
	 * @param destGsNode 
	 * @param name 
	 * @return
	 */
	public static RvDEItem copyItem(RvDEItem itemToCopy, RvGroupStructureNode destGsNode, String name) 
	{
		if (itemToCopy == null)
			return null;

		RvDEItem item = copyItem(itemToCopy, name);
		
		try
		{
			// processAddItem gives the copy a database id, with no source directory and id -1, so
			// no files are copied. ITEM_ADDED is then fired on the destination structure.
			RvProject project = itemToCopy.getRelatedProject();
			RvDE de = project.getDE();
			
			// pas la possibilite de spécifier les fichiers
			de.processAddItem(item, destGsNode);

			// 2) ajout dans les widgets et vues

			// dire que le groupe a change pour afficher l'animation de mise a jour
			RvGroupStructure struct = destGsNode.structure();
			struct.fireEvent(RvDEItemEvent.Type.ITEM_ADDED, destGsNode, false, item);
			
			return item;
		}
		catch (Exception e)
		{
			Rvlog.logger.error("Error thrown during Copy Group : " + itemToCopy.getName());
			Rvlog.logger.error(Rvlog.toString(e));
		}
		
		return null;		
	}

	/**
	 * The new group is attached directly under the structure root, not under the active group.
	 */
	public RvGroupStructureNode addNewTopGroup(String name, boolean bStoreInDB) 
	{
		// recuperation du root node du GS:
		RvGroupStructureNode root = getGroupStructure().root();

		RvDEItemGroup groupDemo = createGroup(name);

		return processAddGroup(groupDemo, root, bStoreInDB);
	}


	public RvGroupStructureNode createGroup(String name, RvGroupStructureNode fatherGroupNode) 
	{
		// With a null father, the group goes under the active group, or the default group when
		// none is active. It is always stored in the database.
		RvDEItemGroup group = createGroup(name);
		
		// if a null fatherGroup is specified, then create the group under the active group
		RvGroupStructureNode parentNode = fatherGroupNode != null ? fatherGroupNode : getActiveGroup(true).getGroupStructureNode();
		
		return processAddGroup(group, parentNode, true);
	}

	/**
	 * The group has no id and no parent until processAddGroup is called. Its creation and
	 * modification dates are identical.
	 */
	public static RvDEItemGroup createGroup(String name)
	{
		Date dateCreation = new Date();

		RvDEItemGroup group = new RvDEItemGroup(RvAppState.getCurrent());
		group.setName(name, false);
		group.setDateCreation(dateCreation);
		group.setDateModified(dateCreation, false);
		
		return group;
	}

}
