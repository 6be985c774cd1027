/*
 * Declares the operations on the project database: users, DEs and their copies, id counters,
 * groups, items and user-defined stations, with whole and partial updates. By extending the DE,
 * group-structure and item listener interfaces, any implementation both stores that data and is
 * told when it changes.
 */
package database;

import app.de.RvDEListener;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemListener;
import app.group.RvGroupStructureListener;
import app.project.RvProject;
import app.site.RvSiteStructure;

import java.sql.Connection;
import java.util.List;

import pov.RvLocator;

import util.orga.RvConfigurationManager;

/**
 * The project database: users, DEs, groups, items and user-made stations. It follows the changes
 * of the DE, of the group structure and of the items as their listener.
 */
public interface IRvDatabaseManager extends RvDEListener, RvGroupStructureListener, RvDEItemListener {

	Connection establishDBConnection();

	/**
	 * Most operations take dbKey first, and that key selects the database they act on.
	 */
	void createUserIfNeeded(String dbKey, String userName);

	int createEmptyDE(String dbKey, String DEName);

	String getUserName(String dbKey, int userId);

	int getUserId(String dbKey, String userName);

	/**
	 * A copy takes the source DE by iddeSrc plus the name and directory of the new DE.
	 */
	int createCopyDE(String dbKey, int iddeSrc, String DEName, String DEDirectory);

	int getMaxId(String dbKey, String dbFieldName, int dbID);

	void setMaxIdDEItem(int val);

	void setMaxIdDEItemGroup(int val);

	int getNbItemsOfType(String dbKey, int classId, int idde);

	void addGroupInDataBase(RvDEItemGroup group, boolean bAutosetId);

	void addDEItemInDataBase(RvDEItem item, boolean bAutosetId) throws Exception;

	/**
	 * User-defined stations are added, removed, checked and partially updated through the locator
	 * itself; removal also needs the locator's project.
	 */
	boolean addVirtualLocatorToDB(RvLocator locator);

	boolean removeVirtualLocatorFromDB(RvLocator locator, RvProject locatorProject);

	Object getItem(int id);

	String getItemSpecificData(int id);

	List<RvLocator> getAllUserDefinedLocators(RvSiteStructure siteStructure);

	/**
	 * The _DUM deletes take whole groups or items, and item deletion also takes the DE directory.
	 */
	void deleteGroups_DUM(List<RvDEItemGroup> groups);

	void deleteDEItems_DUM(List<RvDEItem> items, String DEDirectory);

	boolean locatorExists(RvLocator locator);

	/**
	 * The partial-update overloads take either one column name or a list of names, and only those
	 * fields are written.
	 */
	void updatePartialLocator(RvLocator locator, String fieldToUpdate);

	void updatePartialLocator(RvLocator locator, List<String> fieldsToUpdate);

	/**
	 * For groups, bCommit is passed on to the implementation alongside the fields.
	 */
	void updatePartialGroup(RvDEItemGroup g, String fieldToUpdate, boolean bCommit);

	void updatePartialGroup(RvDEItemGroup g, List<String> fieldsToUpdate, boolean bCommit);

	void updatePartialDEItem(RvDEItem item, List<String> fieldsToUpdate);

	/**
	 * The batch form gives mgr, which holds the values to write, instead of field names.
	 */
	void updatePartialDEItems(List<RvDEItem> items, RvConfigurationManager mgr);
}
