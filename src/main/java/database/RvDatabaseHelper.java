package database;

import app.appstate.RvAppState;
import app.project.RvProject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Properties;

import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * Classe d'aide à la connexion et à la manipulation d'une BD DB
 */
public class RvDatabaseHelper
{

  /******************************************************************************************************
   **** CLASS ENUM
   *****************************************************************************************************/

  public enum FieldType {STRING, INT, DATE, TIMESTAMP};


  
  /******************************************************************************************************
   **** CLASS CONSTANTS
   *****************************************************************************************************/

  
  public static boolean SETTING_SAVE_IN_DATABASE = true;


  /** si false, les commits sont différés jusqu'à la sauvegarde */
  public static boolean SETTING_AUTOSAVE = true;
  protected String m_DBName;
  protected String m_DBDirectory;


  /**
   * le nom complet de la BD
   * 
   * @return
   */
  public String DBName()
  {
    return m_DBName;
  }


  /**
   * le nom du dossier de la BD
   * 
   * @return
   */
  public String DBDirectory()
  {
    return m_DBDirectory;
  }

  /******************************************************************************************************
   * Constants *****************************************************************************************************
   */


  /** protocol (derby) */
  public static final String framework = "embedded";
  public static final String protocol = "jdbc:derby:";


  
  
  /******************************************************************************************************
   **** MEMBERS
   *****************************************************************************************************/


  protected RvConfigurationManager m_dbNameManager = new RvConfigurationManager();
  /**
   * Two levels: dbKey maps to a nested RvConfigurationManager, which maps statementKey to its
   * Statement or PreparedStatement.
   */
  protected RvConfigurationManager m_statementManager = new RvConfigurationManager();
  /**
   * Maps dbKey to its open Connection. m_dbNameManager and m_connectionPropertyManager give the
   * Derby name and Properties for the same dbKey.
   */
  protected RvConfigurationManager m_connectionManager = new RvConfigurationManager();
  protected RvConfigurationManager m_connectionPropertyManager = new RvConfigurationManager();

  protected RvProject m_project;
  
  /**
   * return the project which is related to this Databasehelper
   * 
   * @return
   */
  public RvProject getRelatedProject()
  {
    return m_project;
  }

  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  /******************************************************************************************************
   **** IMPLEMENTATION
   *****************************************************************************************************/

  /**
   * constructor
   * 
   * @param DBName
   *          : the name of the DB (NE PAS y inclure le chemin)
   */
  public RvDatabaseHelper(RvProject project, String DBName, String DBDirectory)
  {
    super();
    
    m_DBName = DBName;
    m_DBDirectory = DBDirectory;
    m_project = project;
  }

  /**
   * return true si la table est vide ou si la requête ne renvoie aucune ligne. Si exception renvoie false !
   * 
   * @param dbKey
   * @param tableName
   * @return
   */
  public boolean tableIsEmpty(String dbKey, String tableName)
  {
    // Stays false if an exception is thrown, so false does not prove the table has rows.
    boolean isEmpty = false;
    try
    {
      Statement s = this.getStatement(dbKey, "SIMPLE");
      // tableName is concatenated into the SQL text, so it must be a plain table name.
      s.execute("SELECT COUNT(*) FROM " + tableName);

      ResultSet rs = s.getResultSet();
      if (rs.next())
      {
        int count = rs.getInt(1);
        if (count == 0)
        {
          isEmpty = true;
        }
        else
        {
          isEmpty = false;
        }
      }
      else
      {
        // aucune ligne renvoyée : considérée comme vide
        isEmpty = true;
      }
    }
    catch (Exception e)
    {
      Rvlog.logger.fatal("Exception (tableIsEmpty) : " + e.getMessage());
    }

    return isEmpty;
  }

  /**
   * return column names of the specified table. empty list if prob 
   * 
   * @param tableName
   * @return
   */
  public ArrayList<String> getColumnNames(String tableName)
  {
    Connection conn = (Connection) m_connectionManager.getConfigurationItem(DBName());
    ArrayList<String> vNames = new ArrayList<String>();
    
    this.getStatement(this.DBName(), "SIMPLE");
    String query = "SELECT * FROM " + tableName;
    try
    {
      PreparedStatement pstmt = conn.prepareStatement(query);
      // Metadata is read from the prepared query without executing it, so no rows are fetched.
      ResultSetMetaData rsmd = pstmt.getMetaData();

      int numColumns = rsmd.getColumnCount();
      for (int i=1; i<=numColumns; i++)
      {
          String str = rsmd.getColumnName(i);
          vNames.add(str);
        }
      pstmt.close();
            
    }
    catch (Exception e)
    {
      Rvlog.logger.fatal("Exception (getColumnNames) : " + e.getMessage());
      Rvlog.logger.fatal("the query was : "+query);
    }

    // An empty list is returned both on failure and for a table with no columns.
    return vNames;    
  }

  
  /**
   * create a 'simple statement' Statement in the dbName DB
   * 
   * @param dbKey
   * @return false in case of error else true
   */
  public boolean createSimpleStatement(String dbKey, String statementKey)
  {
    // connexion DB
    Connection conn = this.getConnection(dbKey);
    if (conn == null)
    {
      return false;
    }

    // création Statement
    try
    {
      Statement s = conn.createStatement();

      RvConfigurationManager mgr = (RvConfigurationManager) m_statementManager.getConfigurationItem(dbKey);
      // The nested manager for a dbKey is created lazily on its first statement.
      if (mgr == null)
      {
        mgr = new RvConfigurationManager();
        m_statementManager.setConfigurationItem(dbKey, mgr);
      }

      // A second call with the same statementKey replaces the Statement stored under it.
      Statement previous = (Statement) mgr.getConfigurationItem(statementKey);
      mgr.setConfigurationItem(statementKey, s);
      if (previous != null && previous != s)
      {
        previous.close();
      }
    }
    catch (Exception e)
    {
      Rvlog.logger.fatal("Exception (createSimpleStatement) : " + e.getMessage());
      return false;
    }

    return true;
  }

  /**
   * return the opened connection to dbkey
   * 
   * @param dbKey
   * @return the opened connection or null in case of "error"
   */
  public Connection getConnection(String dbKey)
  {
    return (Connection) m_connectionManager.getConfigurationItem(dbKey);
  }

  /**
   * return the pre-opened Statement or null in case of "error"
   * 
   * @param dbKey
   * @param statementKey
   * @return
   */
  public Statement getStatement(String dbKey, String statementKey)
  {
    // Null when no statement was ever created for dbKey, or when statementKey is unknown.
    RvConfigurationManager mgr = (RvConfigurationManager) m_statementManager.getConfigurationItem(dbKey);
    if (mgr == null)
    {
      return null;
    }

    return (Statement) mgr.getConfigurationItem(statementKey);
  }

  /**
   * create a 'PreparedStatement' in the dbName DB
   * 
   * @param dbKey
   * @return false in case of error else true :
   */
  public boolean createPreparedStatement(String dbKey, String statementKey, String genericStatement)
  {
    // connexion DB
    Connection conn = this.getConnection(dbKey);
    if (conn == null)
    {
      return false;
    }

    // création Statement
    PreparedStatement ps = null;
    try
    {
      ps = conn.prepareStatement(genericStatement);

      RvConfigurationManager mgr = (RvConfigurationManager) m_statementManager.getConfigurationItem(dbKey);
      if (mgr == null)
      {
        mgr = new RvConfigurationManager();
        m_statementManager.setConfigurationItem(dbKey, mgr);
      }

      // Same rule as for simple statements: an existing entry under statementKey is replaced.
      Statement previous = (Statement) mgr.getConfigurationItem(statementKey);
      mgr.setConfigurationItem(statementKey, ps);
      if (previous != null && previous != ps)
      {
        previous.close();
      }
    }
    catch (Exception e)
    {
      Rvlog.logger.fatal("Exception (createPreparedStatement) : " + e.getMessage());
      return false;
    }

    return true;
  }



  /**
   * commit toutes les transactions en cours
   * 
   */
  public void commitAllTransactions()
  {
    for (int i = 0; i < m_connectionManager.nbConfigurationItems(); i++)
    {
      Connection conn = (Connection) m_connectionManager.getConfigurationItem(m_connectionManager.configurationItemKey(i));
      if (conn != null)
      {
        // Not forced, so when SETTING_AUTOSAVE is false this only marks each connection as needing
        // a save.
        RvDatabaseHelper.commitTransaction(conn);
      }
    }

    return;
  }
  
  public static boolean commitTransaction(Connection conn)
  {
    return commitTransaction(conn, false);
  }
  
  /**
   * commit de la transaction si la connexion est ouverte
   * 
   * @param conn
   */
  public static boolean commitTransaction(Connection conn, boolean force)
  {
    // test connexion null
    if (conn == null)
    {
      return false;
    }

    // test connexion ouverte
    boolean bConnectionIsClosed = false;
    try
    {
      bConnectionIsClosed = conn.isClosed();
    }
    catch (Exception e)
    {
      Rvlog.logger.error("Exception (commitTransaction) : " + Rvlog.toString(e));
      return false;
    }
    if (bConnectionIsClosed == true)
    {
      Rvlog.logger.error("Exception (commitTransaction) : connection is closed !");
      return false;
    }

    // With SETTING_AUTOSAVE false and no force, nothing is committed here. The connection is
    // handed to RvAppState to be committed at save time, and true is still returned.
    if(!force && SETTING_AUTOSAVE == false)
    {
      // commit différé : la connexion est marquée comme à sauvegarder
      RvAppState.pushNeedSave(conn);
      
      return true;
    }
    
    try
    {
      conn.commit();
    }
    catch (Exception e)
    {
      Rvlog.logger.error("Exception (commitTransaction) : " + Rvlog.toString(e));
      return false;
    }

    return true;
  }





  /**
   * shutdown DB : ferme tous les Statements et toutes les connexions de la DB de clé dbKey. Si
   * dbKey est null : ferme tout de toutes les DBs.
   * 
   * @param dbKey
   * @return
   */
  public boolean shutdownDatabase(String dbKey)
  {
    boolean bShutdownOk = true;
    // framework is the constant "embedded", so this branch always runs.
    if (framework.equals("embedded"))
    {
      try
      {
        boolean bAllDBsAreConcerned = true;

        int test = 0;
        String concernedDbName = "";
        String protocolAndDB = RvDatabaseHelper.protocol;
        // A null dbKey, a key with no registered name, or a key mapped to an empty name all keep
        // bAllDBsAreConcerned true. In each case every statement and connection of this helper is
        // closed.
        if (dbKey != null)
        {
          String dbName = (String) this.m_dbNameManager.getConfigurationItem(dbKey);
          if (dbName != null && dbName.equals("") == false)
          {
            protocolAndDB += dbName;
            bAllDBsAreConcerned = false;
            concernedDbName = dbName;
          }
        }


        if (bAllDBsAreConcerned)
        {

          for (int i = 0; i < m_statementManager.nbConfigurationItems(); i++)
          {
            RvConfigurationManager mgr = (RvConfigurationManager) m_statementManager.getConfigurationItem(m_statementManager.configurationItemKey(i));
            for (int j = 0; j < mgr.nbConfigurationItems(); j++)
            {
              Statement s = (Statement) mgr.getConfigurationItem(mgr.configurationItemKey(j));
              if (s != null)
              {
                s.close();
              }
            }
          }

          for (int i = 0; i < m_connectionManager.nbConfigurationItems(); i++)
          {
            Connection conn = (Connection) m_connectionManager.getConfigurationItem(m_connectionManager.configurationItemKey(i));
            if (conn != null)
            {
              closeConnection(conn);
            }
          }

          // All connections were closed above, so the whole map is emptied. In the single-DB
          // branch only the entry for dbKey is removed.
          m_connectionManager.removeAllConfigurationItems();

        }
        else
        {

          RvConfigurationManager mgr = (RvConfigurationManager) m_statementManager.getConfigurationItem(dbKey);
          if (mgr != null)
          {
            for (int j = 0; j < mgr.nbConfigurationItems(); j++)
            {
              Statement s = (Statement) mgr.getConfigurationItem(mgr.configurationItemKey(j));
              if (s != null)
              {
                s.close();
              }
            }
          }

          Connection conn = getConnection(dbKey);
          if (conn != null)
          {
            closeConnection(conn);
            m_connectionManager.removeConfigurationItem(dbKey);
          }
        }

      }
      catch (SQLException se)
      {
        String str = m_DBDirectory != null ? m_DBDirectory : "";
        str += "->";
        str += m_DBName != null ? m_DBName : "";

        // Derby reports a successful shutdown by throwing an SQLException with SQLState XJ015 and
        // error code 50000, so that case is logged at debug and leaves bShutdownOk true. Any other
        // SQLException sets it to false.
        if (se.getErrorCode() == 50000 && "XJ015".equals(se.getSQLState()))
        {
          // we got the expected exception
          Rvlog.logger.debug("DATABASE : " + str);
          Rvlog.logger.debug("Derby shut down normally");
        }
        else
        {
          Rvlog.logger.fatal("DATABASE : " + str);
          Rvlog.logger.fatal("SQLException (shutdownDatabase) : " + Rvlog.toString(se));

          bShutdownOk = false;
        }
      }
      catch (Exception e)
      {
        Rvlog.logger.error(Rvlog.toString(e));
      }
    }

    return bShutdownOk;
  }
  
  

  /**
   * close the connection con and return true if OK else false
   * 
   * @param con
   */
  public static boolean closeConnection(Connection con)
  {

    boolean bSuccess = false;
    try
    {
      con.close();
    }
    catch (Exception e)
    {
      Rvlog.logger.fatal("Exception (closeConnection) : " + e.getMessage());
    }

    try
    {
      // Success is judged by isClosed() and not by whether close() threw. A null con makes both
      // calls throw; each is caught, and false is returned.
      if (con.isClosed())
      {
        bSuccess = true;
      }
    }
    catch (Exception e)
    {
      Rvlog.logger.debug(Rvlog.toString(e));
    }

    return bSuccess;
  }

  /**
   * open a new connection for this Helper
   * @param dbKey
   * @param bAutoCommit just use it for write open !
   * @return
   */
  public Connection openConnection(String dbKey, boolean bAutoCommit)
  {
    String dbName = (String) m_dbNameManager.getConfigurationItem(dbKey);
    Properties props = (Properties) m_connectionPropertyManager.getConfigurationItem(dbKey);

    // props may be null when no Properties were registered for dbKey.
    return RvDatabaseHelper.openConnection(RvDatabaseHelper.protocol, dbName, props, bAutoCommit);
  }
  
  
  /**
   * 
   * @param protocol
   * @param dbName
   * @param props
   * @param bAutoCommit just use it for write open !
   * @return the connection or null if KO
   */
  public static Connection openConnection(String protocol, String dbName, Properties props, boolean bAutoCommit)
  {
    // Existence is checked first so that ";create=true" is appended only for a missing database.
    // For example "jdbc:derby:" + "mydb" becomes "jdbc:derby:mydb;create=true".
    boolean bExists = databaseExists(protocol, dbName, props);
    String connexionStr = protocol + dbName;
    if (!bExists)
    {
      connexionStr += ";create=true";

    }


    Connection conn = null;
    try
    {
      conn = getConnection(connexionStr, props);
      // With bAutoCommit false, changes stay pending until commitTransaction or
      // commitAllTransactions runs on this connection.
      conn.setAutoCommit(bAutoCommit);
    }
    catch (SQLException e)
    {
      for (SQLException e1 = e; e1 != null; e1 = e1.getNextException())
      {
        Rvlog.logger.fatal("SQLException (openConnection) : " + e1.getMessage());
      }
      
      // Logs the same exception chain again, this time with SQLState and error code.
      printSQLException_OLD(e);
      // conn is null here when DriverManager refused the connection. Callers must test for null.
      return conn;
    }
    catch (Exception e)
    {
      Rvlog.logger.error(Rvlog.toString(e));
    }

    return conn;
  }

  private static Connection getConnection(String connexionStr, Properties props) throws SQLException
  {
    return DriverManager.getConnection(connexionStr, props);
  }

  private static boolean databaseExists(String protocol, String dbName, Properties props)
  {
    boolean bExists = true;

    Connection conn = null;

    try
    {
      // on essaie d'ouvrir une connexion sans création (';ifexists=true').
      // Si la connexion est refusée (exception), la base n'existe pas.
      String dbUrl = protocol + dbName + ";ifexists=true";
      // This connection is opened without ";create=true". Any exception, not only a missing
      // database, is counted as "does not exist", and openConnection then asks for creation.
      conn = RvDatabaseHelper.getConnection(dbUrl, props);
    }
    catch (Exception e)
    {
      bExists = false;
    }

    // fermeture de la connexion

    try
    {
      if (conn != null)
      {
        conn.close();
        conn = null;
      }
    }
    catch (Exception sqle)
    {
      Rvlog.logger.fatal("Exception (databaseExists) : " + sqle.getMessage());
    }

    return (bExists);
  }

  /**
   * print SQL exception
   * 
   * @param e
   */
  public static void printSQLException_OLD(SQLException e)
  {
    // Walks the chain through getNextException() until it reaches null.
    while (e != null)
    {
      Rvlog.logger.error("\n----- SQLException -----");
      Rvlog.logger.error("  SQL State:  " + e.getSQLState());
      Rvlog.logger.error("  Error Code: " + e.getErrorCode());
      Rvlog.logger.error("  Message:    " + e.getMessage());
      e = e.getNextException();
    }
  }



}
