package database;

import app.de.RvDE;
import app.de.RvDEEvent;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemLegacyManager;
import app.group.RvGroupStructureEvent;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import pov.RvLocator;

import tasks.RvTask;

import util.RvTranslation;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * A single MAXID row with ID 0 hands out new ids for DEs, groups, items and users. Writes stay
 * pending until commitTransaction, so every public writer commits its own changes.
 */
public class RvDatabaseManager extends RvDatabaseHelper implements IRvDatabaseManager {


	
	public  static final int maxAllowedDescriptionField  = 32672;
	
	//used when setting SETTING_SAVE_IN_DATABASE is set to false
	//we use local variables instead of database fields
	/** maximum used ID for DEs */
	private int m_maxIdDE = 2;
	/** maximum used ID for DE items */
	private int m_maxIdDEItem = 1001;
	/** maximum used ID for DE item groups */
	private int m_maxIdDEGroup = 3;
	/** number of items per class */
	private final Map<Integer, Integer> m_nbItemsPerClass = new HashMap<>();
	
	
	

	public RvDatabaseManager(RvProject project, String DBName, String DBDirectory) {
		super(project, DBName, DBDirectory);
	}
	
	/**
	 * The key is acquisitionKey, then "#", then dbName. For example, "K" and "D" give "K#D", while
	 * a null or empty acquisitionKey gives "#D".
	 */
	public static String getSpatialIndexDBKey(String acquisitionKey, String dbName) {
		String dbKey = "";
		if(null != acquisitionKey && !acquisitionKey.equals("")) {
			//A correct name could be "TERVKNCNUS#DATABASES\MSDB"
			dbKey = acquisitionKey;
		}
		dbKey += "#" + dbName;
		return dbKey;
	}
	
    
    /**
     * Checks whether there is a connection to a DB.
     *
     * @return      true is a connection exists, false otherwise
     */
	public boolean isDBConnectionAlive(String dbKey) {
		// This only tests that a connection object is cached under dbKey; nothing is sent to the
		// database.
		Connection conn = (Connection)m_connectionManager.getConfigurationItem(dbKey);
		if(null != conn) {
			//@TODO check if connection is still alive?
			return true;
		}
		return false;
	}
	
	/**
	 * Establishes new connection with database
	 * 
	 * @return returns connection instance if established. Return null otherwise
	 */
	@Override
	public Connection establishDBConnection() {
		//first remove old connections and old properties
		m_dbNameManager.removeAllConfigurationItems();
		String dbKey = DBName();
		// The file path is built with the system's separator, for example directory "D" and name
		// "N" give "D/N" here.
		String dbName = DBDirectory() + File.separator + dbKey;
		m_dbNameManager.setConfigurationItem(dbKey, dbName);
		//assign connection properties (no password, no log)
		m_connectionPropertyManager.removeAllConfigurationItems();
		Properties props = new Properties();
		props.put("user", "");
		props.put("password", "");
		m_connectionPropertyManager.setConfigurationItem(dbKey, props);
		//connection
		m_connectionManager.removeAllConfigurationItems();
		Connection conn = null;
		try {
			conn = openConnection(dbKey, false);
		} catch (Exception e) {
			Rvlog.logger.error(e.getMessage());
			// The name, property and connection caches were already cleared above, so after a
			// failure no connection is cached under dbKey.
			return null;
		}		
		m_connectionManager.setConfigurationItem(dbKey, conn);
		//create statements shared by all writing methods
		m_statementManager.removeAllConfigurationItems();
		boolean result = createSimpleStatement(dbKey, "SIMPLE");		
		//create tables if they do not exist
		result = createSchemasIfNotExist();
		if(result) {
			result = commitTransaction((Connection)m_connectionManager.getConfigurationItem(dbKey));
		}
		// Schema creation comes first because every table lives in the EXPLOITATION schema. Each
		// commit depends only on the success of the step just before it.
		result = createTablesIfNotExist();
		if(result) {
			result = commitTransaction((Connection)m_connectionManager.getConfigurationItem(dbKey));
		}
		// Statements are prepared only after the tables are created, since preparing them needs
		// the tables to exist.
		RvDatabaseDE.createPreparedStatements(this, dbKey);
		RvDatabaseDEGroup.createPreparedStatements(this, dbKey);
		RvDatabaseDEItem.createPreparedStatements(this, dbKey);
		RvDatabaseLocator.createPreparedStatements(this, dbKey);
		//prepared statements		
		//--------insert user
		result = createPreparedStatement(dbKey, "INSERT USER",
				"INSERT INTO EXPLOITATION.DEUSER VALUES (?, ?, ?, ?)");
		//--------for MAXID table
		result = createPreparedStatement(dbKey, "CREATE MAXID ROW",
				"INSERT INTO EXPLOITATION.MAXID VALUES (?, ?, ?, ?, ?, ?)");
		// The MAXID statements must be prepared before createMaxIdRowIfTableIsEmpty and setMaxId
		// run, because both look them up by these names.
		result = createPreparedStatement(dbKey, "UPDATE MAXID DE",
				"UPDATE EXPLOITATION.MAXID SET IDDE=? WHERE ID=?");
		result = createPreparedStatement(dbKey, "UPDATE MAXID DECONSTITUANT",
				"UPDATE EXPLOITATION.MAXID SET IDCONSTITUANT=? WHERE ID=?");
		result = createPreparedStatement(dbKey, "UPDATE MAXID DEGROUP",
				"UPDATE EXPLOITATION.MAXID SET IDGROUP=? WHERE ID=?");
		result = createPreparedStatement(dbKey, "UPDATE MAXID DEITEM",
				"UPDATE EXPLOITATION.MAXID SET IDDEITEM=? WHERE ID=?");
		result = createPreparedStatement(dbKey, "UPDATE MAXID USER",
				"UPDATE EXPLOITATION.MAXID SET IDUSER=? WHERE ID=?");
		//--------create row in MAXID table if it is empty
		result = createMaxIdRowIfTableIsEmpty(dbKey);
		// createMaxIdRowIfTableIsEmpty returns false both when the row already exists and when the
		// insert fails. In either case this commit is skipped.
		if(result) {
			result = commitTransaction((Connection)m_connectionManager.getConfigurationItem(dbKey));
		}
		//table integrity check
		RvDatabaseDEItem.checkTableIntegrity(this, dbKey);
		//adjust max ids if needed
		adjustItemMaxIdsIfNeeded(dbKey);
		// The counters must exist before the empty DE and the first user are created below. Those
		// steps read and UPDATE the MAXID row with ID 0, and an UPDATE with no matching row
		// changes nothing.
		adjustGroupMaxIdsIfNeeded(dbKey);
		//test if an empty DE ID=1 exists
		ResultSet rs = null;
		Statement statement = getStatement(DBName(), "SIMPLE");
		// Only the DE with ID 1 is checked. On a fresh database IDDE starts at 0, so createEmptyDE
		// hands out 1 and later starts find it.
		int emptyDEId = 1;
		String strquery = "SELECT NAME FROM EXPLOITATION.DE WHERE ID=" + emptyDEId;
		try {
			rs = statement.executeQuery(strquery);
		} catch (Exception e) {
			Rvlog.logger.fatal("Exception (establishDBConnection) : " + e.getMessage());
			Rvlog.logger.fatal("SQL query : " + strquery);
		}
		boolean bMustCreateEmptyDE = false;
		if(null == rs) {
			bMustCreateEmptyDE = true;
		} else {
			try {
				if(!rs.next()) {
					bMustCreateEmptyDE = true;
				}
			} catch (Exception e) {
				Rvlog.logger.debug(Rvlog.toString(e));
			}
		}
		if(bMustCreateEmptyDE) {
			String DEName = "Dossier d'exploitation";
			createEmptyDE(dbKey, DEName);
		}
		//table DEUSER : test if first user exists
		rs = null;
		statement = getStatement(DBName(), "SIMPLE");
		strquery = "SELECT NAME FROM EXPLOITATION.DEUSER WHERE ID=1";
		try {
			rs = statement.executeQuery(strquery);
		} catch (Exception e) {
			Rvlog.logger.fatal("Exception (establishDBConnection) : " + e.getMessage());
			Rvlog.logger.fatal("SQL query : " + strquery);
		}
		boolean bMustCreateFirstUser = false;
		if(null == rs) {
			bMustCreateFirstUser = true;
		} else {
			try {
				if(!rs.next()) {
					bMustCreateFirstUser = true;
				}
			} catch (Exception e) {
				Rvlog.logger.debug(Rvlog.toString(e));
			}
		}
		if(bMustCreateFirstUser) {
			// On a fresh database IDUSER is 0, so the first user gets id 1, which is the id the
			// query above looks for. Name, login and password are the same string.
			int currMaxId_user = getMaxId(dbKey, "IDUSER", 0);
			currMaxId_user++;
			result = setMaxId(dbKey, "IDUSER", 0, currMaxId_user);
			int idUser = currMaxId_user;
			String userName = "SUPER USER";
			String userLogin = userName;
			String userPassword = userName;
			result = insertUser(dbKey, idUser, userName, userLogin, userPassword);
			result = commitTransaction((Connection)m_connectionManager.getConfigurationItem(dbKey));
		}
		return conn;
	}
	
	public void adjustItemMaxIdsIfNeeded(String dbKey) {
		Statement statement = getStatement(dbKey, "SIMPLE");
		String strquery = "select MAX(ID) from EXPLOITATION.DEITEM";
		ResultSet rs = null;
		try {
			rs = statement.executeQuery(strquery);
		} catch (Exception ex) {
			Rvlog.logger.fatal("Exception (checkTableIntegrity) : " + ex.getMessage());
			Rvlog.logger.fatal("SQL query : " + strquery);
		}
		if(null != rs) {
			//get result
			int itemMaxId=-1;
			try {
				try {
					if(rs.next()) {
						itemMaxId = rs.getInt(1);
					}
				} catch (Exception e) {
					Rvlog.logger.fatal("Exception (getNbItemsOfType) : " + e.getMessage());
				}
				//close result set
				try {
					if(null != rs) {
						rs.close();
						rs = null;
					}
				} catch (Exception e) {
					Rvlog.logger.fatal("Exception (getNbItemsOfType2) : " + e.getMessage());
				}
			} catch (Exception e) {
				Rvlog.logger.fatal("Exception (checkTableIntegrity) : " + e.getMessage());
			}
			//close result set
			try {
				if(null != rs) {
					rs.close();
					rs = null;
				}
			} catch (Exception e) {
				Rvlog.logger.fatal("Exception (checkTableIntegrity) : " + e.getMessage());
			}
			//compare current max Id and max Id used in table and correct max Id if needed
			if(itemMaxId != -1) {
				//compare current max Id and max Id used in DB table and correct max Id if needed
				int currMaxId_deitem = getMaxId(dbKey, "IDDEITEM", 0);
				// The counter is only ever raised, never lowered. For example, a counter of 10000
				// with a table maximum of 10250 becomes 10250. MAX(ID) on an empty table gives SQL
				// NULL, which getInt reads as 0, so nothing changes.
				if(currMaxId_deitem < itemMaxId) {
					// setMaxIdDEItem works on the DBName() connection and commits at once,
					// independently of dbKey.
					setMaxIdDEItem(itemMaxId);
				}
			}
		}
	}
	

	
	public void adjustGroupMaxIdsIfNeeded(String dbKey) {
		Statement statement = getStatement(dbKey, "SIMPLE");
		String strquery = "select MAX(ID) from EXPLOITATION.DEGROUP";
		ResultSet rs = null;
		try {
			rs = statement.executeQuery(strquery);
		} catch (Exception ex) {
			Rvlog.logger.fatal("Exception (checkTableIntegrity) : " + ex.getMessage());
			Rvlog.logger.fatal("SQL query : " + strquery);
		}
		if(null != rs) {
			//get result
			int groupMaxId=-1;
			try {
				try {
					if(rs.next()) {
						groupMaxId = rs.getInt(1);
					}
				} catch (Exception e) {
					Rvlog.logger.fatal("Exception (getNbItemsOfType) : " + e.getMessage());
				}
				//close result set
				try {
					if(null != rs) {
						rs.close();
						rs = null;
					}
				} catch (Exception e) {
					Rvlog.logger.fatal("Exception (getNbItemsOfType2) : " + e.getMessage());
				}
			} catch (Exception e) {
				Rvlog.logger.fatal("Exception (checkTableIntegrity) : " + e.getMessage());
			}
			//close result set
			try {
				if(null != rs) {
					rs.close();
					rs = null;
				}
			} catch (Exception e) {
				Rvlog.logger.fatal("Exception (checkTableIntegrity) : " + e.getMessage());
			}
			//compare current max Id and max Id used in table and correct max Id if needed
			if(groupMaxId != -1) {
				//compare current max Id and max Id used in DB table and correct max Id if needed
				int currMaxId_degroup = getMaxId(dbKey, "IDGROUP", 0);
				// Same rule as for items: the IDGROUP counter is only raised up to the highest id
				// found in DEGROUP, and the change is committed at once.
				if(currMaxId_degroup < groupMaxId) {
					setMaxIdDEItemGroup(groupMaxId);
				}
			}
		}
	}
	
	@Override	
	public void createUserIfNeeded(String dbKey, String userName) {
		//test if user already exists
		String query = "SELECT ID FROM EXPLOITATION.DEUSER WHERE NAME=?";
		ResultSet rs = null;
		try {
			// The lookup uses the DBName() connection while the counter and insert use dbKey, so
			// both must refer to the same database.
			PreparedStatement statement = ((Connection)m_connectionManager.getConfigurationItem(DBName()))
					.prepareStatement(query);
			statement.setString(1, userName);
			rs = statement.executeQuery();
		} catch (Exception e) {
			Rvlog.logger.fatal("Exception (createTablesIfNotExist) : " + e.getMessage());
			Rvlog.logger.fatal("SQL query : " + query);
		}
		boolean bMustCreateUser = false;
		if(null == rs) {
			bMustCreateUser = true;
		} else {
			try {
				if(!rs.next()) {
					bMustCreateUser = true;
				}
			} catch (Exception e) {
				Rvlog.logger.debug(Rvlog.toString(e));
			}
		}
		if(bMustCreateUser) {
			//compute new user Id
			int currMaxId_user = getMaxId(dbKey, "IDUSER", 0);
			currMaxId_user++;
			// The new user and the counter change are committed together after the insert below.
			setMaxId(dbKey, "IDUSER", 0, currMaxId_user);
			//insert user in DEUSER table
			int idUser = currMaxId_user;
			String userLogin = userName;
			String userPassword = userName;
			insertUser(dbKey, idUser, userName, userLogin, userPassword);
			commitTransaction((Connection)m_connectionManager.getConfigurationItem(dbKey));
		}
	}
	
	/**
	 * Creates a dossier d'exploitation
	 * 
	 * @param   dbKey       alphanumeric key of database
	 * @param   DEName      name of created DE
	 * @return  integer     id of the created DE
	 */
	@Override	
	public int createEmptyDE(String dbKey, String DEName) {
		//compute new DE id
		int currMaxId_de = getMaxId(dbKey, "IDDE", 0);
		currMaxId_de++;
		setMaxId(dbKey, "IDDE", 0, currMaxId_de);
		int idde = currMaxId_de;
		
		
		
		RvConfigurationManager recordDE = new RvConfigurationManager();
		recordDE.setConfigurationItem("ID", idde);
		recordDE.setConfigurationItem("NAME", DEName);
		recordDE.setConfigurationItem("ACTIVEGROUPID", 0);
		
		RvDatabaseDE.insertDE(this, dbKey, recordDE);
		
		//create default group
		createDefaultGroup(dbKey, idde, false);
		commitTransaction((Connection)m_connectionManager.getConfigurationItem(dbKey));
		return currMaxId_de;
	}
	
	public RvConfigurationManager createDefaultGroup(String dbKey, int idde, boolean bCommit) {
		//compute new group id
		int currMaxId_grp = getMaxId(dbKey, "IDGROUP", 0);

		
		// The record is built from the counter before it is advanced, and the counter is raised
		// after the insert. Here MAXID.IDGROUP ends one above the value passed in.
		RvConfigurationManager record = RvDE.createDefaultGroupRecord(idde, currMaxId_grp);
		RvDatabaseDEGroup.insertGroup(this, dbKey, record);
		
		//update max ID
		currMaxId_grp++;
		setMaxId(dbKey, "IDGROUP", 0, currMaxId_grp);
		if(bCommit) {
			//transaction
			commitTransaction((Connection)m_connectionManager.getConfigurationItem(dbKey));
		}
		return record;
	}
	
	/**
	 * Get user name given user id.
	 * 
	 * @param   dbKey       alphanumeric key of database
	 * @param   userId      user id
	 * @return  string      user name if found, "" otherwise
	 */
	@Override	
	public String getUserName(String dbKey, int userId) {
		// An empty string means no user has this id or the query failed.
		String userName = "";
		ResultSet rs = null;
		Statement statement = getStatement(dbKey, "SIMPLE");
		String strquery = "SELECT NAME FROM EXPLOITATION.DEUSER WHERE ID=" + userId;
		try {
			rs = statement.executeQuery(strquery);
		} catch (Exception e) {
			Rvlog.logger.fatal("Exception (getUserName) : " + e.getMessage());
			Rvlog.logger.fatal("SQL query : " + strquery);
		}		
		try {
			if(null != rs) {
				if(rs.next()) {
					userName = rs.getString(1);
				}
			}
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		return userName;
	}
	
	/**
	 * Get user id given user name.
	 * 
	 * @param   dbKey       alphanumeric key of database
	 * @param   userName    user name
	 * @return  int         user id if found, -1 otherwise
	 */
	@Override	
	public int getUserId(String dbKey, String userName) {
		// -1 means no user has this name or the query failed.
		int userId = -1;
		ResultSet rs = null;
		String strquery = "SELECT ID FROM EXPLOITATION.DEUSER WHERE NAME=?";
		try {
			PreparedStatement statement = ((Connection)m_connectionManager.getConfigurationItem(dbKey))
					.prepareStatement(strquery);
			statement.setString(1, userName);
			rs = statement.executeQuery();
		} catch (Exception e) {
			Rvlog.logger.fatal("Exception (getUserName) : " + e.getMessage());
			Rvlog.logger.fatal("SQL query : " + strquery);
		}		
		try {
			if(null != rs) {
				if(rs.next()) {
					userId = rs.getInt(1);
				}
			}
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		return userId;
	}
	
	/**
	 * Create a copy of a DE
	 * 
	 * @param   dbKey        alphanumeric key of database
	 * @param   iddeSrc      id of source DE
	 * @param   DEName       name of destination DE
	 * @param   DEDirectory  directory of destination DE (where attached files will be copied)
	 * @return  int          -1 on failure, destination DE id on success
	 */
	@Override	
	public int createCopyDE(String dbKey, int iddeSrc, String DEName, String DEDirectory) {
		//check source DE existence
		ResultSet rs = null;
		Statement statement = getStatement(dbKey, "SIMPLE");
		String strquery = "SELECT NAME FROM EXPLOITATION.DE WHERE ID=" + iddeSrc;
		try {
			rs = statement.executeQuery(strquery);
		} catch (Exception e) {
			Rvlog.logger.fatal("Exception (createCopyDE) : " + e.getMessage());
			Rvlog.logger.fatal("SQL query : " + strquery);
		}		
		if(null == rs) {
			return -1;
		} else {
			try {
				if(rs.next()) {
					// This only proves the source row exists; the name is not used. A failed query
					// or a missing row returns -1 before any id is taken.
					rs.getString(1);
				} else {
					return -1;
				}
			} catch (Exception e) {
				Rvlog.logger.debug(Rvlog.toString(e));
			}
		}
		//create destination empty DE
		//compute new DE id
		int currMaxId_de = getMaxId(dbKey, "IDDE", 0);
		currMaxId_de++;
		setMaxId(dbKey, "IDDE", 0, currMaxId_de);
		int iddeCopy = currMaxId_de;
		int activeGroupId = 0;
		RvConfigurationManager recordDE = new RvConfigurationManager();
		recordDE.setConfigurationItem("ID", iddeCopy);
		recordDE.setConfigurationItem("NAME", DEName);
		recordDE.setConfigurationItem("ACTIVEGROUPID", activeGroupId);
		RvDatabaseDE.insertDE(this, dbKey, recordDE);
		//add groups
		RvConfigurationManager groupIdMgr = new RvConfigurationManager();
		RvConfigurationManager constituantIdMgr = new RvConfigurationManager();
		int currMaxId_degroup = getMaxId(dbKey, "IDGROUP", 0);
		int newMaxId_degroup = currMaxId_degroup;
		ResultSet rsGroup = RvDatabaseDEGroup.getContentDEGroupTable(this, dbKey, iddeSrc, false);
		if(null != rsGroup) {
			//create new records and copy group content progressively for fatherhood retrieval
			try {
				// Groups are processed in two passes. The first pass gives every source group its
				// new id and records the source-to-new mapping in groupIdMgr. The second pass can
				// then remap IDFATHER whatever the row order. For example, with IDGROUP at 7 and
				// three source groups, the new ids are 8, 9 and 10, and the counter is later set
				// to 10.
				ArrayList<RvConfigurationManager> groupInfoMgrLst = new ArrayList<>();
				while(rsGroup.next()) {
					newMaxId_degroup++;
					RvConfigurationManager groupInfoMgr = RvDatabaseDEGroup.getCurrentRecord(rsGroup);
					groupIdMgr.setConfigurationItem(groupInfoMgr.getConfigurationItem(
							"ID"), newMaxId_degroup);
					groupInfoMgr.setConfigurationItem("SRC ID",
							groupInfoMgr.getConfigurationItem("ID"));
					groupInfoMgr.setConfigurationItem("ID", newMaxId_degroup);
					groupInfoMgrLst.add(groupInfoMgr);
				}
				//create in progressively groups in destination
				for(RvConfigurationManager mgr: groupInfoMgrLst) {
					int srcIdFather = (Integer)mgr.getConfigurationItem("IDFATHER");
					//----
					int newIdFather = 0;
					// A father id of 0 marks the root and is copied unchanged. Any other father
					// must be among the copied groups, or the unboxing of the missing mapping
					// throws and stops the group loop.
					if(srcIdFather != 0) {//0 is the root node
						newIdFather = (Integer)groupIdMgr.getConfigurationItem(srcIdFather);
					}
					RvConfigurationManager record = new RvConfigurationManager();
					for(int i=0; i<mgr.nbConfigurationItems(); i++) {
						String key = (String)mgr.configurationItemKey(i);
						record.setConfigurationItem(key, mgr.getConfigurationItem(key));
					}
					record.setConfigurationItem("IDDE", iddeCopy);
					record.setConfigurationItem("IDFATHER", newIdFather);
					RvDatabaseDEGroup.insertGroup(this, dbKey, record);
				}
			} catch (Exception e) {
				Rvlog.logger.fatal("Exception (createCopyDE) : " + e.getMessage());
			}
			//close result set
			try {
				if(null != rsGroup) {
					rsGroup.close();
					rsGroup = null;
				}
			} catch (Exception e) {
				Rvlog.logger.fatal("Exception (createCopyDE) : " + e.getMessage());
			}
		}
		//add items
		int currMaxId_deitem = getMaxId(dbKey, "IDDEITEM", 0);
		int newMaxId_deitem = currMaxId_deitem;
		ResultSet rsItem = RvDatabaseDEItem.getContentDEItemTable(this, dbKey, 
				"IDDE", iddeSrc, FieldType.INT, false);
		if(null != rsItem) {
			try {
				while(rsItem.next()) {
					newMaxId_deitem++;
					// Items reuse groupIdMgr, so copied items point at the copied groups. Item ids
					// continue from the IDDEITEM counter, one per source row.
					RvDatabaseDEItem.copyDEItem(this, dbKey, rsItem,
							newMaxId_deitem, iddeCopy, groupIdMgr, constituantIdMgr, DEDirectory);					
				}
			} catch (Exception e) {
				Rvlog.logger.fatal("Exception (createCopyDE) : " + e.getMessage());
			}
			//close result set
			try {
				if(null != rsItem) {
					rsItem.close();
					rsItem = null;
				}
			} catch (Exception e) {
				Rvlog.logger.fatal("Exception (createCopyDE) : " + e.getMessage());
			}
		}		
		//close result set
		try {
			if(null != rsItem) {
				rsItem.close();
				rsItem = null;
			}
		} catch (Exception e) {
			Rvlog.logger.fatal("Exception (createCopyDE) : " + e.getMessage());
		}		
		//update max IDs
		setMaxId(dbKey, "IDDE", 0, iddeCopy);
		// The counters are written only after everything is copied, so they cover every id handed
		// out above. All of it becomes visible with this single commit.
		setMaxId(dbKey, "IDGROUP", 0, newMaxId_degroup);
		setMaxId(dbKey, "IDDEITEM", 0, newMaxId_deitem);
		commitTransaction((Connection)m_connectionManager.getConfigurationItem(dbKey));
		return iddeCopy;
	}
	
	/**
	 * Obtain the current max used id in one of dbFieldNames columns of table MAXID (for the specified DE)
	 * 
	 * @param   dbKey          alphanumeric key of database  
	 * @param   dbFieldName    a value among {IDDE, IDCONSTITUANT, IDGROUP, IDDEITEM, IDUSER}
	 * @param   dbID           table identifier for the specified DE
	 * @return  int            max used id if found, -1 otherwise
	 */
	@Override	
	public int getMaxId(String dbKey, String dbFieldName, int dbID) {
		int id = -1;
		// With database saving off, only IDDE, IDDEITEM and IDGROUP have in-memory counters.
		// IDUSER and IDCONSTITUANT give -1.
		if(!SETTING_SAVE_IN_DATABASE) {
			switch (dbFieldName) {
			case "IDDE": id = m_maxIdDE; break;
			case "IDDEITEM": id = m_maxIdDEItem; break;
			case "IDGROUP": id = m_maxIdDEGroup; break;
			}
			return id;
		}
		ResultSet rs = null;
		Statement statement = getStatement(dbKey, "SIMPLE");
		// A failed query or a missing row leaves -1. Callers that increment the result would then
		// use 0.
		String strquery = "SELECT " + dbFieldName + " FROM EXPLOITATION.MAXID WHERE ID=" + dbID;
		try {
			rs = statement.executeQuery(strquery);
		} catch (Exception e) {
			Rvlog.logger.fatal("Exception (getMaxId) : " + e.getMessage());
			Rvlog.logger.fatal("SQL query : " + strquery);
		}
		if(null != rs) {
			//get result
			try {
				if(rs.next()) {
					id = rs.getInt(1);
				}
			} catch (Exception e) {
				Rvlog.logger.fatal("Exception (getMaxId) : " + e.getMessage());
			}
			//close result set
			try {
				if(null != rs) {
					rs.close();
					rs = null;
				}
			} catch (Exception e) {
				Rvlog.logger.fatal("Exception (getMaxId) : " + e.getMessage());
			}
		}
		return id;
	}
	
	/**
	 * Obtain the current number of items of specified type
	 * 
	 * @param   dbKey       alphanumeric key of database  
	 * @param   classId     the item class id
	 * @param   idde        linked DE id
	 * @return  int         the current number of items of specified type is any, 0 otherwise
	 */
	@Override	
	public int getNbItemsOfType(String dbKey, int classId, int idde) {
		if(SETTING_SAVE_IN_DATABASE) {
			return RvDatabaseDEItem.getNbItemsOfType(this, dbKey, classId, idde);
		} else {
			// Counts exist only for classes already added by addDEItemInDataBase, so an unseen
			// class reports 0.
			if(m_nbItemsPerClass.containsKey(classId)) {
				return m_nbItemsPerClass.get(classId);				
			}
			return 0;				
		}
	}
	
	/**
	 * Set the current maxId for DEItem in table
	 * Note we do not add the corresponding item in DB
	 * @param   val       current value to be set
	 */
	@Override	
	public void setMaxIdDEItem(int val) {
		boolean result = setMaxId(DBName(), "IDDEITEM", 0, val);
		result = commitTransaction((Connection)m_connectionManager.getConfigurationItem(DBName()));
	}
	
	/**
	 * Set the current maxId for DE item groups in table
	 * Note we do not add the corresponding group in DB
	 * @param   val       current value to be set
	 */
	@Override	
	public void setMaxIdDEItemGroup(int val) {
		boolean result = setMaxId(DBName(), "IDGROUP", 0, val);
		result = commitTransaction((Connection)m_connectionManager.getConfigurationItem(DBName()));
	}

	/**
	 * Set the current max used id in one of dbFieldNames columns of table MAXID (for the specified DE)
	 * @param   dbKey          alphanumeric key of database  
	 * @param   dbFieldName    a value among {IDDE, IDCONSTITUANT, IDGROUP, IDDEITEM, IDUSER}
	 * @param   dbID           database identifier for the specified DE
	 * @param   newId          id value to be set
	 * @return  true if max id has been successfully set
	 * 
	 * @warning transaction is not commited (for allowing batches)
	 */
	private boolean setMaxId(String dbKey, String dbFieldName, int dbID, int newId) {
		PreparedStatement ps = null;
		switch(dbFieldName) {
			case "IDDE": ps = (PreparedStatement)getStatement(dbKey, "UPDATE MAXID DE"); break;
			case "IDCONSTITUANT": ps = (PreparedStatement)getStatement(dbKey, "UPDATE MAXID DECONSTITUANT"); break;
			case "IDGROUP": ps = (PreparedStatement)getStatement(dbKey, "UPDATE MAXID DEGROUP"); break;
			case "IDDEITEM": ps = (PreparedStatement)getStatement(dbKey, "UPDATE MAXID DEITEM"); break;
			case "IDUSER": ps = (PreparedStatement)getStatement(dbKey, "UPDATE MAXID USER"); break;
			// An unknown column name writes nothing. The update stays uncommitted until the caller
			// commits, which lets several counter changes share one transaction.
			default: return false;
		}
		boolean success = true;
		try {
			ps.setInt(1, newId);
			ps.setInt(2, dbID);

		    ps.executeUpdate();
		} catch (Exception e) {
			Rvlog.logger.fatal("Exception (setMaxId dbFieldName=" + dbFieldName + ")"
				+ " : " + Rvlog.toString(e));
			success =  false;
		}
		return success;
	}

	/**
	 * If table MAXID is empty put one row in it
	 * 
	 * @param   dbKey    alphanumeric key of database  
	 * @return  true if the row has been put
	 */
	private boolean createMaxIdRowIfTableIsEmpty(String dbKey) {
		// Runs only on an empty table, so the counters of an existing database are never reset.
		if(!tableIsEmpty(dbKey, "EXPLOITATION.MAXID")) {
			return false;
		}
		boolean success = true;
		PreparedStatement psInsert = (PreparedStatement)getStatement(dbKey, "CREATE MAXID ROW");
		try {
			// Column order follows the MAXID table: ID, IDDE, IDCONSTITUANT, IDGROUP, IDDEITEM,
			// IDUSER. The single row has ID 0, which every getMaxId and setMaxId call uses.
			// IDDEITEM starts at 10000, so the first item id taken from the counter is above
			// 10000.
			psInsert.setInt(1,0);
			psInsert.setInt(2,0);
			psInsert.setInt(3,0);
			psInsert.setInt(4,0);
			psInsert.setInt(5,10000);
		    psInsert.setInt(6,0);
		    psInsert.executeUpdate();
		} catch (Exception e) {
			Rvlog.logger.fatal("Exception (createMaxIdRowIfTableIsEmpty) : " + e.getMessage()); 
			success =  false;
		}
		return success;
	}
	
	/**
	 * Add a user in database
	 * 
	 * @param   dbKey          alphanumeric key of database 
	 * @param   iduser         the user id in database to be used 
	 * @param   userName       the user name
	 * @param   userLogin      the user login
	 * @param   userPassword   the user password  
	 * @return  true if the user has been added
	 */
	private boolean insertUser(String dbKey, int iduser, String userName, String userLogin, String userPassword) {
		// Not committed here; the caller commits.
		boolean success = true;
		PreparedStatement psInsert = (PreparedStatement)getStatement(dbKey, "INSERT USER");
		try {
			psInsert.setInt(1,iduser);
			psInsert.setString(2,userName);
			psInsert.setString(3,userLogin);
			psInsert.setString(4,userPassword);
		    psInsert.executeUpdate();
		} catch (Exception e) {
			Rvlog.logger.fatal("Exception (insertUser) : " + e.getMessage()); 
			success =  false;
		}
		return success;
	}

	/**
	 * Adds a group in the database.
	 * 
	 * @param   group     the new group
	 * @param   bAutosetId unused
	 */
	@Override
	public void addGroupInDataBase(RvDEItemGroup group, boolean bAutosetId) {
		// follow up of data base updating
		if(null == group) {
			return;
		}
		if(RvDE.isTransient(group)) {
			return;
		}
		if(!RvProjectManager.belongToTheSameProject(group, this)) {
			return;
		}
		
		if(!SETTING_SAVE_IN_DATABASE) {
			// The in-memory counter follows the highest group id seen, for example an id of 5 with
			// a counter of 3 sets it to 5.
			if(group.id() >= m_maxIdDEGroup) {
				m_maxIdDEGroup = (int)group.id();
			}
			return;
		}
		
        RvDatabaseDEGroup.insertGroup(this, DBName(), group);
        commitTransaction((Connection)m_connectionManager.getConfigurationItem(DBName()));
	}

	/**
	 * Call this method to add a DE item in data base.
	 * All fields of the item are saved
	 * 
	 * @param   item      the item to be added
	 * @param   bAutosetId unused
	 */
	@Override
	public void addDEItemInDataBase(RvDEItem item, boolean bAutosetId) throws Exception {
		// follow up of data base updating
		if(null == item) {
			return;
		}
		// An id of 0 means the item is not meant to be stored.
		if(item.id() == 0) {
			return;
		}
		if(RvDE.isTransient(item)) {
			return;
		}
		if(!RvProjectManager.belongToTheSameProject(item, this)) {
			return;
		}
		if(!SETTING_SAVE_IN_DATABASE) {
			//update max ID
			if(item.id() >= m_maxIdDEItem) {
				m_maxIdDEItem = (int)item.id();
			}
			//update nb of items per class
			if(m_nbItemsPerClass.containsKey(item.classId())) {
				int val = m_nbItemsPerClass.get(item.classId());
				m_nbItemsPerClass.put(item.classId(), val+1);				
			} else {
				m_nbItemsPerClass.put(item.classId(), 1);
			}
			return;
		}
		//add the item
		boolean bOk = RvDatabaseDEItem.insertDEItem(this, DBName(), item);
		if(!bOk) {
			throw new Exception("Unable to add in database item " + item.getName());
		}
		commitTransaction((Connection)m_connectionManager.getConfigurationItem(DBName()));
	}
	
	/**
	 * Call this method to save a DE item in data base.
	 * All fields of the item are saved
	 * 
	 * @param   item            the item to be added
	 * @param   assignThisId    the item id in the copy DE. Be careful to use max id in destination DE.
	 * @param   DEDirectory     copy DE directory
	 * @warning the item must not be connected to DB 
	 */
	public void copyDEItemInDataBase(RvDEItem item, int assignThisId, String DEDirectory) throws Exception {
		// Unlike addDEItemInDataBase, transient items are not filtered here; assignThisId is used
		// as given.
		if(null == item) {
			return;
		}
		if(!RvProjectManager.belongToTheSameProject(item, this)) {
			return;
		}
		boolean bOk = RvDatabaseDEItem.copyDEItem(this, DBName(), item, assignThisId, DEDirectory);
		if(!bOk) {
			throw new Exception("Unable to copy in database item " + item.getName());
		}
		commitTransaction((Connection)m_connectionManager.getConfigurationItem(DBName()));
	}
	
	/**
	 * Add a virtual locator to the database.
	 * 
	 * @param locator the virtual locator to be added
	 */
	@Override	
	public boolean addVirtualLocatorToDB(RvLocator locator) {
		if(!RvProjectManager.belongToTheSameProject(locator, this)) {
			return false;
		}
		RvDatabaseLocator.insertVirtualLocator(this, DBName(), locator);
		return commitTransaction((Connection)m_connectionManager.getConfigurationItem(DBName()));			
	}
	
	/**
	 * Remove a virtual locator from the database.
	 * 
	 * @param locator the virtual locator to be removed
	 * @param locatorProject the project for ensuring locator membership to project and database
	 */
	@Override	
	public boolean removeVirtualLocatorFromDB(RvLocator locator, RvProject locatorProject) {
		if(!RvProjectManager.belongToTheSameProject(locatorProject, this)) {
			return false;
		}
		RvDatabaseLocator.deleteVirtualLocator(this, DBName(), locator);
		return commitTransaction((Connection)m_connectionManager.getConfigurationItem(DBName()));
	}
	

	/**
	 * Create DB schemas if they do not exist.
	 * 
	 * @return  boolean            true on success, false otherwise
	 */
	//@warning transaction is not commited (for allowing batches)
	private boolean createSchemasIfNotExist() {
		boolean success = true;
		//create schema for EXPLOITATION
		try {
			Statement statement = getStatement(DBName(), "SIMPLE");
			statement.execute("create schema EXPLOITATION");
		} catch (SQLException e) {
			// The "schema already exists" state is treated as success, so this is safe to run on
			// every start.
			if(!e.getSQLState().equals("X0Y68")) {
				//exception different of "schema already exists" has occurred
				Rvlog.logger.fatal("SQLException (createSchemasIfNotExist) : " + e.getMessage());	
				success = false;
			}
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
			success = false;
		}
		return success;
	}
	
	/**
	 * Create DB tables if they do not exist.
	 * 
	 * @return  boolean            true on success, false otherwise
	 */
	//@warning transaction is not commited (for allowing batches)
	private boolean createTablesIfNotExist() {
		// The result reflects only the DEUSER and MAXID tables. The other tables are created by
		// their own helpers, and their outcome is not checked here.
		boolean success = true;
		Statement statement = getStatement(DBName(), "SIMPLE");
		//TABLE DEUSER creation
		String query = "CREATE TABLE EXPLOITATION.DEUSER(ID INT NOT NULL, NAME VARCHAR(100), LOGIN VARCHAR(50), PASSWORD VARCHAR(50), PRIMARY KEY (ID) )";
		try {
			statement.execute(query);
		} catch (SQLException e) {
			if(!e.getSQLState().equals("X0Y32")) {//X0Y32 = table already exists
				Rvlog.logger.fatal("SQLException (createTablesIfNotExist) : " + e.getMessage());	
				success = false;
			}
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
			success = false;
		}
		//TABLE DE creation
		RvDatabaseDE.createTable(this, DBName());
		//TABLE DEGROUP creation
		RvDatabaseDEGroup.createTable(this, DBName());
		//TABLE DEITEM creation
		RvDatabaseDEItem.createTable(this, DBName());
		//TABLE LOCATORS creation
		RvDatabaseLocator.createTable(this, DBName());
		//TABLE MAXID creation
		query = "CREATE TABLE EXPLOITATION.MAXID(ID INT NOT NULL, IDDE INT NOT NULL, IDCONSTITUANT INT NOT NULL, IDGROUP INT NOT NULL, IDDEITEM INT NOT NULL, IDUSER INT NOT NULL, PRIMARY KEY (ID) )";
		try {
			statement.execute(query);
		} catch (SQLException e) {
			if(!e.getSQLState().equals("X0Y32")) {//X0Y32 = table already exists
				Rvlog.logger.fatal("SQLException (createTablesIfNotExist) : " + e.getMessage());	
				success = false;
			}
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
			success = false;
		}
		return success;
	}
	
	@Override
	public Object getItem(int id) {
		// Gives null when no row has this id and on any read or close error.
		RvDEItem newItem = null;
		
		
		ResultSet rs = RvDatabaseDEItem.getContentDEItemTable(this, DBName(), "ID", 
				id, FieldType.INT, false);
		if(null == rs) {
			return null;
		}
		try {
			if(rs.next()) {
				RvConfigurationManager currentRecord = RvDatabaseDEItem.getCurrentRecord(rs);
				newItem = RvDEItemLegacyManager.createSingleItemInstanceFromRecord(currentRecord, m_project);
			}
		} catch (Exception e) {
			Rvlog.logger.fatal("Exception (assignDEtoApplicationState) : " + e.getMessage());
			return null;
		}
		//close result set
		try {
			if(null != rs) {
				rs.close();
				rs = null;
			}
		} catch (Exception e) {
			Rvlog.logger.fatal("Exception (assignDEtoApplicationState) : " + e.getMessage());
			return null;
		}
		return newItem;
	}
	
	@Override
	public String getItemSpecificData(int id) {		
		ResultSet rs = RvDatabaseTableHelper.getContentTable(this, DBName(), "EXPLOITATION", "DEITEM",
				"SPECIFICDATA", "ID", Integer.valueOf(id), RvDatabaseHelper.FieldType.INT, false,
				"ID");
		if(null == rs) {
			return null;
		}
		String data = null;
		try {
			if(!rs.isClosed()) {
				if(rs.next()) {
					// Only the first row's SPECIFICDATA is returned. No row or any error gives
					// null.
					data = rs.getString(1);
				}
			}
		} catch (SQLNonTransientConnectionException e) {
			Rvlog.logger.fatal("Exception (getContentDEItemSpecificData)"
					+ " for item of id " + id +  " : " + e.getMessage());
			Rvlog.logger.fatal(Rvlog.toString(e));
			return null;
		} catch (Exception e) {
			Rvlog.logger.fatal("Exception (getContentDEItemSpecificData)"
					+ " for item of id " + id +  " : " + e.getMessage());
			Rvlog.logger.fatal(Rvlog.toString(e));
			return null;
		}
		//close result set
		try {
			if(null != rs) {
				rs.close();
				rs = null;
			}
		} catch (Exception e) {
			Rvlog.logger.fatal("Exception (getContentDEItemSpecificData)"
					+ " for item of id " + id +  " : " + e.getMessage());
			return null;
		}
		return data;
	}
	
	/**
	 * Get all items in the database
	 * 
	 * @param   idde   linked DE id
	 * @param   task     task if we want to monitor progression during DB uploading
	 * @param   dedicatedTaskProgression a progression dedicated to this method
	 * @return  list of items, or null if there is no item or the items could not be read
	 */
	public List<RvDEItem> getAllItems(int idde, RvTask task, int dedicatedTaskProgression) {
		List<RvDEItem> itemLst = new ArrayList<>();
		int nbItems =  RvDatabaseDEItem.getNbItems(this, DBName(), idde);
		// No items gives null rather than an empty list. A failed query also gives null.
		if(0 == nbItems) {
			return null;
		}
		String msg = RvTranslation.getString("RvDatabaseManager.nbItemsInDB") + ": " + nbItems;
		Rvlog.logger.info(msg);
		if(null != task) {
			task.setLabelText(msg);
		}
		ResultSet rs = RvDatabaseDEItem.getContentDEItemTable(this, DBName(), "IDDE", 
				idde, FieldType.INT, false);
		if(null == rs) {
			return null;
		}
		int ctr=0;
		int nbItemsOK = 0;
		try {
			while(rs.next()) {
				RvConfigurationManager currentRecord = RvDatabaseDEItem.getCurrentRecord(rs);
				RvDEItem newItem = null;
				// A record that cannot be turned into an item is logged and skipped, so one bad
				// row does not stop loading. Throwable is caught to cover errors as well as
				// exceptions.
				try {
					newItem = RvDEItemLegacyManager.createSingleItemInstanceFromRecord(currentRecord, m_project);
				} catch (Throwable e) {
					Rvlog.logger.error("error in getAllItems trying to read item n° " + (ctr+1));
					Rvlog.logger.error(Rvlog.toString(e));
				}
				if(newItem != null) {
					itemLst.add(newItem);
					nbItemsOK++;					
				}
				ctr++;
			}
		} catch (Exception e) {
			Rvlog.logger.fatal("Exception (assignDEtoApplicationState) : " + e.getMessage());
			Rvlog.logger.error(Rvlog.toString(e));
		}
		//close result set
		try {
			if(null != rs) {
				rs.close();
				rs = null;
			}
		} catch (Exception e) {
			Rvlog.logger.fatal("Exception (assignDEtoApplicationState) : " + e.getMessage());
		}
		msg = RvTranslation.getString("RvDatabaseManager.nbItemsRead") + ": " + nbItemsOK;
		Rvlog.logger.info("[LOAD PROJECT DB] " + msg);
		if(null != task) {
			task.setLabelText(msg);
		}
		// The difference between rows counted and items built is only logged. The partial list is
		// still returned.
		if(nbItemsOK != nbItems) {
			Rvlog.logger.error("A problem occurred while reading from DB : " + (nbItems - nbItemsOK)
					            + " items couldn't be correctly processed");
		}
		return itemLst;
	}

	
	public ResultSet getDBLocatorSet() {
		return RvDatabaseLocator.getContentLocatorTable(this, DBName(), null, null, 
				FieldType.STRING, false);
	}
	
	@Override
	public List<RvLocator> getAllUserDefinedLocators(RvSiteStructure siteStructure) {
		ArrayList<RvLocator> listLocs = new ArrayList<>();
		ResultSet rs = getDBLocatorSet();
		if(null == rs) {
			return listLocs;
		}
		try {
			while(rs.next()) {
				RvConfigurationManager currentRecord = RvDatabaseLocator.getCurrentRecord(rs);
				String locname = (String)currentRecord.getConfigurationItem("NAME"); 
				RvLocator loc = siteStructure.getLocator(locname);
				// Locators stored in the database but missing from the site structure are logged
				// and left out.
				if(null == loc) {
					Rvlog.logger.error("getAllVirtualLocators " + locname + " not found!");
					continue;
				}
				listLocs.add(loc);
			}
		} catch (Exception ex) {
			Rvlog.logger.fatal("getAllVirtualLocators " + ex.getMessage());
		}
		try {
			rs.close();
		} catch (Exception ex) {
			Rvlog.logger.fatal("getAllVirtualLocators " + ex.getMessage());
		}
		return listLocs;
	}
	
	/**
	 * @return the user defined locator records
	 */
	public List<RvConfigurationManager> getUserDefinedLocatorRecords() {
		// Unlike getAllUserDefinedLocators, a failed query gives null here rather than an empty
		// list.
		List<RvConfigurationManager> records;
		ResultSet rs = getDBLocatorSet();
		if(null == rs) {
			return null;
		}
		records = new ArrayList<>();
		try {
			while(rs.next()) {
				RvConfigurationManager currentRecord = RvDatabaseLocator.getCurrentRecord(rs);
				if(null != currentRecord) {
					records.add(currentRecord);
				}				
			}
		} catch (Exception e) {
			Rvlog.logger.fatal("Exception (assignDEtoApplicationState) : " + e.getMessage());
		}
		//close result set
		try {
			if(null != rs) {
				rs.close();
				rs = null;
			}
		} catch (Exception e) {
			Rvlog.logger.fatal("Exception (assignDEtoApplicationState) : " + e.getMessage());
		}
		return records;
	}
	
    /**
	 * Delete groups from database.
     * 
     * @param   groups   groups to be deleted
     */
	@Override
    public void deleteGroups_DUM(List<RvDEItemGroup> groups) {
		if(RvUtil.isNullOrEmpty(groups)) {
            return;
        }
		Rvlog.logger.debug(groups.size() + " groups candidates for deletion");
		List<Integer> ids = new ArrayList<>();
        for(RvDEItemGroup grp : groups) {
            if(RvDE.isTransient(grp)) continue;
            if(!RvProjectManager.belongToTheSameProject(grp, this)) continue;
            ids.add((int)grp.id());
        }
        Rvlog.logger.debug(ids.size() + " groups are non transiant => should be deleted");
        //delete groups from DEGROUP    	
        if(ids == null || ids.size() == 0) {
        	return;
        }
        // The DE of the first group is passed for every id, so the list is expected to hold groups
        // of a single DE.
        RvDatabaseDEGroup.deleteGroups(this, DBName(), ids, groups.get(0).getDE());
        commitTransaction((Connection)m_connectionManager.getConfigurationItem(DBName()));
    }

	@Override
    public void deleteDEItems_DUM(List<RvDEItem> items, String DEDirectory) {
		if(RvUtil.isNullOrEmpty(items)) {
            return;
        }
		List<Integer> ids = new ArrayList<>();        
		for(RvDEItem item : items) {
            if(RvDE.isTransient(item)) continue;
            if(item.id() == 0) continue;
            if(!RvProjectManager.belongToTheSameProject(item, this)) continue;
            ids.add((int)item.id());
        }
        //delete items from DEITEM        
        RvDatabaseDEItem.deleteDEItems(this, DBName(), ids);
        // The database rows are committed before any file is touched. A failure while deleting
        // files is only logged.
        commitTransaction((Connection)m_connectionManager.getConfigurationItem(DBName()));
        //remove attached file if present
        if(null == DEDirectory) {
        	return;
        }
        File dir = new File(DEDirectory);
        if(!dir.exists() || !dir.isDirectory()) {
			return;
		}
        for(RvDEItem item : items) {
            // Items that are transient or have id 0 were not deleted from the database, so their
            // files are kept as well.
            if(RvDE.isTransient(item) || item.id() == 0) continue;
            List<Integer> filesAndDirectoriesToDelete = new ArrayList<>();
            List<File> files = new ArrayList<>();
            int ctr=0;
            for(File fileEntry : dir.listFiles()) {
            	String fn = fileEntry.getName();
            	// An entry named exactly as the item id is removed, whether it is a file or a
            	// directory. For example, item 42 matches "42". Other plain files are removed when
            	// their name starts with the item's attached file name. For example, "plan.pdf"
            	// matches both "plan.pdf" and "plan.pdf.bak".
            	if(fn.equalsIgnoreCase(String.valueOf(item.id()))) {
            		//directory we remove it
            		filesAndDirectoriesToDelete.add(ctr);
            	}
            	else if(!fileEntry.isDirectory()) {//other wise we compare the start of string
					// Items without an attached file name only lose the entry named after their
					// id.
					String attachedFn = item.attachedFileName();
					if((null != attachedFn) && !attachedFn.equals("") && fn.startsWith(attachedFn)) {
						filesAndDirectoriesToDelete.add(ctr);//we remove it
					}
        	   }
            	files.add(fileEntry);
            	ctr++;
            }
            // Indices are collected during the listing and the deletions run afterwards, so the
            // directory is not changed while it is being listed.
            for(int ind : filesAndDirectoriesToDelete) {            	
            	File f = files.get(ind);
            	if(f.exists()) {
                	if(f.isDirectory()) {//it's a directory
                		try {
							FileUtils.deleteDirectory(f);
						} catch (Exception e) {
							Rvlog.logger.error("deleteDEItems_DUM : unable to delete directory " + 
									f.getAbsolutePath());
						}
                	} else {//it's a file
                		try {
							f.delete();
						} catch (Exception e) {
							Rvlog.logger.error("deleteDEItems_DUM : unable to delete file " + 
									f.getAbsolutePath());
						}
                	}            		
            	}
            }
        }
	}
	
	@Override
	public boolean locatorExists(RvLocator locator) {
		if(!RvProjectManager.belongToTheSameProject(locator, this)) {
			return false;
		}
		return RvDatabaseLocator.locatorExists(this, DBName(), locator);
	}
	
	@Override	
	public void updatePartialLocator(RvLocator locator, String fieldToUpdate) {
		if(null == locator) {
			return;
		}
		if(!RvProjectManager.belongToTheSameProject(locator, this)) {
			return;
		}
		List<String> fieldsToUpdate = new ArrayList<>();
		fieldsToUpdate.add(fieldToUpdate);
		updatePartialLocator(locator, fieldsToUpdate);
	}
	
	/**
	 * Update partially a DB locator given a list of fields.
	 * 
	 * @param locator the locator to be updated (by convention a hotlinked one and belonging
	 *                to the database i.e. with non transient implementation)
	 * @param fieldsToUpdate list of field named to be updated with values from locator
	 */
	@Override	
	public void updatePartialLocator(RvLocator locator, List<String> fieldsToUpdate) {
		if(locator == null) {
			return;
		}
		if(fieldsToUpdate == null) {
			return;
		}
		if(!RvProjectManager.belongToTheSameProject(locator, this)) {
			return;
		}
		RvConfigurationManager mgr = new RvConfigurationManager();
		for(String dbFieldName : fieldsToUpdate) {
			mgr.setConfigurationItem(dbFieldName,
						RvDatabaseLocator.toString(locator, dbFieldName));
		}
		RvDatabaseLocator.updatePartialLocator(this, DBName(), locator, mgr);
		commitTransaction((Connection)m_connectionManager.getConfigurationItem(DBName()));
	}
	
	/**
	 * A missing connection makes commit throw, which is caught, so the method returns false.
	 */
	public boolean commitTransaction() {
		Connection conn = (Connection)m_connectionManager.getConfigurationItem(DBName());
		try {
			conn.commit();
		} catch (Exception e) {
			Rvlog.logger.fatal("Exception (commitTransaction) : " + e.getMessage());
			return false;
		}
		return true;
	}
	
	@Override
	public void updatePartialGroup(RvDEItemGroup g, String fieldToUpdate,
			                       boolean bCommit) {
		if(null == g) {
			return;
		}
		if(RvDE.isTransient(g)) {
			return;
		}
		if(!RvProjectManager.belongToTheSameProject(g, this)) {
			return;
		}
		List<String> fieldsToUpdate = new ArrayList<>();
		fieldsToUpdate.add(fieldToUpdate);
		updatePartialGroup(g, fieldsToUpdate, bCommit);
	}
	
	@Override
	public void updatePartialGroup(RvDEItemGroup g, List<String> fieldsToUpdate,
			                       boolean bCommit) {
		if((null == g) || (null == fieldsToUpdate)) {
			return;
		}
		if(RvDE.isTransient(g)) {
			return;
		}
		if(!RvProjectManager.belongToTheSameProject(g, this)) {
			return;
		}
		RvConfigurationManager mgr = new RvConfigurationManager();
		for(String dbFieldName : fieldsToUpdate) {
			mgr.setConfigurationItem(dbFieldName,
					RvDatabaseDEGroup.toString(g, dbFieldName));
		}
		RvDatabaseDEGroup.updatePartialDEGroup(this, DBName(), g, mgr);
		// With bCommit false the update stays pending until the caller commits.
		if(bCommit) {
			commitTransaction((Connection)m_connectionManager.getConfigurationItem(DBName()));
		}
	}
	
	public void updatePartialDEItem(RvDEItemEvent e, String fieldToUpdate) {
		if(null == e) {
			return;
		}
		// Light operations do not change stored data and are skipped.
		if(e.isLightOperation()) {
			return;
		}
		if(null == e.item()) {
			return;
		}
		if(e.item().id() == 0) {
			return;
		}
		if(RvDE.isTransient(e.item())) {
			return;
		}
		if(!RvProjectManager.belongToTheSameProject(e.item(), this)) {
			return;
		}
		updatePartialDEItem(e.item(), fieldToUpdate);
	}
	
	private void updatePartialDEItem(RvDEItem item, String fieldToUpdate) {
		if(null == item) {
			return;
		}
		if(RvDE.isTransient(item)) {
			return;
		}
		if(item.id() == 0) {
			return;
		}
		if(!RvProjectManager.belongToTheSameProject(item, this)) {
			return;
		}
		List<String> fieldsToUpdate = new ArrayList<>();
		fieldsToUpdate.add(fieldToUpdate);
		updatePartialDEItem(item, fieldsToUpdate);
	}
	
	@Override
	public void updatePartialDEItem(RvDEItem item, List<String> fieldsToUpdate) {
		if((null == item) || (null == fieldsToUpdate)) {
			return;
		}
		if(RvDE.isTransient(item)) {
			return;
		}
		if(item.id() == 0) {
			return;
		}
		if(!RvProjectManager.belongToTheSameProject(item, this)) {
			return;
		}
		RvConfigurationManager mgr = new RvConfigurationManager();
		for(String dbFieldName : fieldsToUpdate) {
			mgr.setConfigurationItem(dbFieldName,
					RvDatabaseDEItem.toString(item, dbFieldName));
		}
		RvDatabaseDEItem.updatePartialDEItem(this, DBName(), item, mgr);	
		commitTransaction((Connection)m_connectionManager.getConfigurationItem(DBName()));
	}
	
	@Override
	public void updatePartialDEItems(List<RvDEItem> items, RvConfigurationManager mgr) {
		if(null == items) {
			return;
		}
		//validate items and building a list with database items
		List<RvDEItem> itemsInDB = new ArrayList<>();
		for(RvDEItem item : items) {
			if(RvDE.isTransient(item)) {
				continue;
			}
			if(item.id() == 0) {
				continue;//not in database
			}
			// One item from another project ends the whole method, so none of the items are
			// updated or committed.
			if(!RvProjectManager.belongToTheSameProject(item, this)) {
				return;
			}
			itemsInDB.add(item);
		}
		RvDatabaseDEItem.updatePartialDEItems(this, DBName(), itemsInDB, mgr);	
		commitTransaction((Connection)m_connectionManager.getConfigurationItem(DBName()));
	}
	
	/**
	 * Simple dump of database content to Excel file.
	 * 
	 * @param filename full path to export filename
	 */
	public void dump(String filename) {
		// Each array holds name and type pairs matching the CREATE TABLE statements in
		// createTablesIfNotExist.
		String [] dbFieldNamesDEUSER  = new String[] {
				"ID", "INT NOT NULL",
				"NAME", "VARCHAR(100)",
				"LOGIN", "VARCHAR(50)",
				"PASSWORD", "VARCHAR(50)",
		};
		
		String [] dbFieldNamesMAXID  = new String[] {
				"ID", "INT NOT NULL",
				"IDDE", "INT NOT NULL",
				"IDCONSTITUANT", "INT NOT NULL",
				"IDGROUP", "INT NOT NULL",
				"IDDEITEM", "INT NOT NULL",
				"IDUSER", "INT NOT NULL",
		};
		
		// The output file is created before any table is read, so a failed dump can leave an empty
		// or partial file.
		try(XSSFWorkbook wb = new XSSFWorkbook()) {
			try(FileOutputStream os = new FileOutputStream(new File(filename))) {
				RvDatabaseTableHelper.dumTable(this, DBName(), "EXPLOITATION", "DEUSER", dbFieldNamesDEUSER, wb);
				RvDatabaseTableHelper.dumTable(this, DBName(), "EXPLOITATION", "MAXID", dbFieldNamesMAXID, wb);
				RvDatabaseDE.dumTable(this, DBName(), wb);
				RvDatabaseDEGroup.dumTable(this, DBName(), wb);
				RvDatabaseDEItem.dumTable(this, DBName(), wb);
				RvDatabaseLocator.dumTable(this, DBName(), wb);
				
				// The workbook is written only after every table has been dumped. Any failure is
				// logged and never thrown to the caller.
				wb.write(os);
			}
		} catch (Throwable e) {
			Rvlog.logger.error("error in dump");
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}
	
	/**
	 * Dump a user database to Excel file.
	 * 
	 * @param DBDir database root directory (parent of EXPLOITATION sub directory) in appdata folder
	 * @param DBName database name without extension, for example "MSDB" 
	 * @param exportDir directory where exported database will be saved. Directory will be created if needed.
	 * @param exportFilename filename of export file without extension
	 * @return true if exportation step was correctly done (not guaranteing that data have been exported), false otherwise
	 */
	public static boolean dumpDatabase(Path DBDir, String DBName, Path exportDir, String exportFilename) {
		// No project is attached, since the manager is used only to open and dump the database.
		RvDatabaseManager databaseManager = new RvDatabaseManager(null, DBName, DBDir.toString());
		if(!databaseManager.isDBConnectionAlive(DBName)) {
			databaseManager.establishDBConnection();
		}
		File f = exportDir.toFile();
		if(!f.exists()) {
			if (!f.mkdirs()) {//create parent and children dirs
				String errorMessage = "Can't create export folder: " + f.getAbsolutePath();
				Rvlog.logger.error(errorMessage);
				return false;
			}
		}
		// The ".xlsx" extension is always appended to exportFilename.
		Path exportPath = Paths.get(exportDir.toString(), exportFilename + ".xlsx");
		Rvlog.logger.debug("DUMPING USER DB CONTENT TO " + exportPath.toFile().getAbsolutePath());
		databaseManager.dump(exportPath.toFile().getAbsolutePath());
		Rvlog.logger.debug("DUMPING DONE");
		// true is returned even if the dump itself failed, because dump only logs its errors.
		return true;
	}
	/**
	 * Standalone entry that exports one database to a fixed folder.
	 */
	public static void main(String[] args) {
		String DBDirStr = "C:\\Users\\jdoe\\AppData\\Local\\MYSURVEY_DATA\\Ferraillage2\\JDOE\\DATABASES";
		String DBName = "MSDB";
		String exportDirStr = "C:\\Users\\jdoe\\AppData\\Local\\MYSURVEY_DATA\\Ferraillage2\\JDOE\\EXPORTS";
		String exportFilename = "exportDB";
		dumpDatabase(new File(DBDirStr).toPath(),  DBName, new File(exportDirStr).toPath(), exportFilename);
		Rvlog.logger.debug("DONE");
	}
	
	/**
	 * Item change method. We update changed information in data base.
	 */
	@Override
	public void onEventItem(RvDEItemEvent e) {
		if(null == e.item()) {
			return;
		}
		if(RvDE.isTransient(e.item())) {
			return;
		}
		if(!RvProjectManager.belongToTheSameProject(e.item(), this)) {
			return;
		}
		// Light operations are filtered out before the switch, so no case below sees one.
		if(e.isLightOperation()) {
			return;//these  operations don't impact database
		}
		//update table DEITEM
		switch (e.type()) {
		//---------------
		case DRAWN_ON_TOP_VIEW_MODIFIED: updatePartialDEItem(e,
				"DISPLAYEDINTOPVIEW"); break;
		case DRAWN_ON_POV_MODIFIED: updatePartialDEItem(e,
				"DISPLAYEDINPOVVIEW"); break;
		case IS_PICKING_CONTRIBUTOR_MODIFIED: updatePartialDEItem(e, 
				"PICKINGCONTRIBUTOR"); break;
		case SRC_LOCATOR_NAME_MODIFIED: updatePartialDEItem(e, 
				"SRCLOCATORNAME"); break;
		case SITE_STRUCTURE_NODE_PATH_MODIFIED: updatePartialDEItem(e, 
				"SITENODEPATH"); break;
		case CREATOR_ID_MODIFIED: updatePartialDEItem(e, 
				"CREATORID"); break;
		case DATE_LAST_MODIFIED: 
			RvDatabaseDEItem.updateDEItem(this, DBName(), e.item());
	        commitTransaction((Connection)m_connectionManager.getConfigurationItem(DBName()));
				break;
		case NAME_MODIFIED: updatePartialDEItem(e, "NAME"); break;
		case ITEM_GROUP_MODIFIED: updatePartialDEItem(e, "GROUPID"); break;
		case COMMENTS_MODIFIED: updatePartialDEItem(e, "COMMENTS"); break;
		case HYPERLINK_MODIFIED: updatePartialDEItem(e, "HYPERLINK"); break;
		case CONSTITUANT_MODIFIED: updatePartialDEItem(e, "CONSTITUANTID"); break;
		case MATRIX_MODIFIED:
		case STRUCTURE_MODIFIED:
	        RvDatabaseDEItem.updateDEItem(this, DBName(), e.item());
	        commitTransaction((Connection)m_connectionManager.getConfigurationItem(DBName()));
			break;
		case PICKING_CONTRIBUTOR_MODIFIED: updatePartialDEItem(e, "PICKINGCONTRIBUTOR"); break;
		// These cases fall through to SPECIFIC_DATA_MODIFIED, so their changes are persisted by
		// rewriting the SPECIFICDATA column.
		case TRANSPARENCY_MODIFIED:
		case DISPLAY_OVERLAY_NAME_MODIFIED:
		case DISPLAY_OVERLAY_COMMENTS_MODIFIED:		
		case SPECIFIC_DATA_MODIFIED: updatePartialDEItem(e, "SPECIFICDATA"); break;
		//---------------
		case ITEM_DELETED:
			//get corresponding DE
			RvGroupStructureNode gsNode = (e.item().getGroup() != null ? e.item().getGroup().getGroupStructureNode(): null);
			// The DE directory is reached through the group structure node. Without a node the
			// method returns and nothing is deleted.
			if(gsNode == null) {
				return;
			}
			RvDE concernedDE = (gsNode != null ? gsNode.relatedDE(): null);
			String DEDirectory = (concernedDE != null ? concernedDE.DEDirectory(): null);
			ArrayList<RvDEItem> items = new ArrayList<>();
	        items.add(e.item());
	        deleteDEItems_DUM(items, DEDirectory);
	        items.clear();
	        items = null;
			break;
		case VERTEX_INSERTED:
			RvDatabaseDEItem.updateDEItem(this, DBName(), e.item());
	        commitTransaction((Connection)m_connectionManager.getConfigurationItem(DBName()));
			break;
		case VERTEX_REMOVED:
	        RvDatabaseDEItem.updateDEItem(this, DBName(), e.item());
	        commitTransaction((Connection)m_connectionManager.getConfigurationItem(DBName()));
			break;
			case CREATE_MODE_TERMINATED:
				// A true value in userData means creation was aborted and nothing is written. The
				// Boolean is unboxed, so userData must be set on every CREATE_MODE_TERMINATED
				// event.
				Boolean bAbortCreation = (Boolean)e.userData();
				if(!bAbortCreation) {
					//check whether item is already present in database
					ResultSet rs = null;
					Statement statement = getStatement(DBName(), "SIMPLE");
					String query = "SELECT ID FROM EXPLOITATION.DEITEM WHERE ID=" + e.item().id();
					try {
						rs = statement.executeQuery(query);
					} catch (Exception ex) {
						Rvlog.logger.fatal("Exception (createModeTerminated) : " + ex.getMessage());
					}
					// If the existence query fails, rs stays null and the item counts as absent,
					// so an insert is tried anyway. The check keeps an item that was already saved
					// from being inserted a second time.
					boolean bItemAlreadyExists = true;
					if(null == rs) {
						bItemAlreadyExists = false;
					} else {
						try {
							if(!rs.next()) {
								bItemAlreadyExists = false;
							}
						} catch (Exception ex) {
							Rvlog.logger.debug(Rvlog.toString(ex));
						}
					}
					if(bItemAlreadyExists) {
						return;
					}
					Rvlog.logger.debug("createModeTerminated : inserting item with id = "
							              + e.item().id());
					RvDatabaseDEItem.insertDEItem(this, DBName(), e.item());
					// The IDDEITEM counter goes up by one from its stored value, not to the item's
					// id. For example, a counter of 10000 becomes 10001, whatever id the item
					// carries.
					int currMaxId_deitem = getMaxId(DBName(), "IDDEITEM", 0);
					int newMaxId_deitem = currMaxId_deitem + 1;
					setMaxId(DBName(), "IDDEITEM", 0, newMaxId_deitem);
					commitTransaction((Connection)m_connectionManager.getConfigurationItem(DBName()));
				}
				break;
		//---------------
		case ATTACHED_FILE_MODIFIED:
			updatePartialDEItem(e, "ATTACHEDFILE"); break;
		//---------------
		case DRAWN_ON_3D_MODIFIED:
			updatePartialDEItem(e, "DISPLAYEDIN3D");
			break;
		//---------------
		case METADATA_SET_MODIFIED:
			updatePartialDEItem(e, "METADATA"); break;
		//---------------
		default:
			break;
		}
	}
	
	/**
	 * Called when active group is modified.
	 */
	@Override
	public void activeGroupModified(RvDEEvent e) {
		//update table DE
		if(null == e.de()) {
			return;
		}
		if(!RvProjectManager.belongToTheSameProject(e.de(), this)) {
			return;
		}
		// The whole DE row is rewritten, including ACTIVEGROUPID.
		RvDatabaseDE.updateDE(this, DBName(), e.de());
		commitTransaction((Connection)m_connectionManager.getConfigurationItem(DBName()));
	}
	
	@Override
	public void onEventGroup(RvGroupStructureEvent e) {
		try {			
			switch (e.type()) {
				case MATRIX_MODIFIED:
					if(!e.isLightOperation()) {
						RvGroupStructureNode gsnode = e.getGroupStructureNode();
						if(gsnode == null) {
							return;
						}
						// we update in DB all items of the group, recursively
						boolean r = gsnode.getItemGroup().itemStreamRecursive()
							.map(item -> {
								// Every DEITEM column is rewritten for each item in the group and
								// its subgroups, keyed on the ID field.
								Map<RvDatabaseDEItem.DEItemFields, Object> fieldsMap
								= RvDatabaseDEItem.getFieldsFromItem(item,
										EnumSet.allOf(RvDatabaseDEItem.DEItemFields.class));
								return RvDatabaseTableHelper.updateRecordItem(
										this, DBName(), "DEITEM", RvDatabaseDEItem.DEItemFields.ID, fieldsMap);
							})
							.reduce(false, (a, b) -> a || b);
						// The stream maps every item before it reduces, and each boolean is
						// already computed when the OR runs. So the short-circuit never skips an
						// update. The commit happens only if at least one item reported a change.
						if(r) {
							commitTransaction((Connection)m_connectionManager.getConfigurationItem(DBName()));
						}
					}
					break;
				case GROUP_REMOVED:
					RvGroupStructureNode gsnode = e.getGroupStructureNode();
					RvDEItemGroup group = (null != gsnode? gsnode.getItemGroup() : null);
					if(null == gsnode || null == group) {
						return;
					}
					if(RvDE.isTransient(group)) {
						return;
					}
					if(!RvProjectManager.belongToTheSameProject(group, this)) {
						return;
					}
					// The group row is deleted and committed at once. Transient groups and groups
					// of another project are ignored.
					RvDatabaseDEGroup.deleteGroup(this, DBName(), (int)group.id(), group.getDE());
					commitTransaction((Connection)m_connectionManager.getConfigurationItem(DBName()));
					break;
				case GROUP_COLOR_MODIFIED:
					List<RvDEItemGroup> concernedGroups = e.getConcernedGroups();
					if(RvUtil.isNullOrEmpty(concernedGroups)) {
						break;
					}
					boolean bSomethingWasDone = false;
					for(RvDEItemGroup g : concernedGroups) {
						if(RvDE.isTransient(g)) {
							continue;
						}
						if(!RvProjectManager.belongToTheSameProject(g, this)) {
							continue;
						}
						RvDatabaseDEGroup.updateDEItemGroup(this, DBName(), g);
						bSomethingWasDone = true;
					}
					if(bSomethingWasDone) {
						commitTransaction((Connection)m_connectionManager.getConfigurationItem(DBName()));
					}
					break;
				// updateGroup accepts null, so a missing node or group is ignored.
				case GROUP_MODIFIED_LIGHT:
					RvGroupStructureNode gsnode2 = e.getGroupStructureNode();
					RvDEItemGroup group2 = (null != gsnode2? gsnode2.getItemGroup() : null);
					updateGroup(group2);
					break;
				default:
					break;
			}
		} catch (Exception ex) {
			Rvlog.logger.error("error in onEventGroup");
			Rvlog.logger.error(Rvlog.toString(ex));
		}
	}
	
	public void updateGroup(RvDEItemGroup group) {
		if(group == null) {
			return;
		}
		if(RvDE.isTransient(group)) {
			return;
		}
		if(!RvProjectManager.belongToTheSameProject(group, this)) {
			return;
		}
		RvDatabaseDEGroup.updateDEItemGroup(this, DBName(), group);
		commitTransaction((Connection)m_connectionManager.getConfigurationItem(DBName()));
	}
}
