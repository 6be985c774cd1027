/*
 * Wraps JDBC access to one table whose layout is a flat array of name/type pairs, such as
 * {"ID","INT","NAME","VARCHAR(50)"}, where entry 2i is a column name and entry 2i+1 is its SQL
 * type. createPreparedStatements registers named insert, full-row update and per-field update
 * statements on the RvDatabaseHelper. insertRecord, updateRecord(s), updateFieldRecord and
 * updateRecordItem later fetch those shared statements by name and lock on them while binding and
 * executing, so the statements must be created first. The getContentTable variants build SELECT
 * queries in the same column order, and getCurrentRecord reads a row back by position into an
 * RvConfigurationManager. updateRecordPartial splits long ID lists into blocks and prepares a
 * fresh statement for each block, and dumTable copies a whole table into a spreadsheet sheet.
 */
package database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import database.RvDatabaseDEItem.DEItemFields;
import database.RvDatabaseHelper.FieldType;
import util.gen.RvUtilParsing;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

public class RvDatabaseTableHelper
{
	/**
	 * Largest number of IDs that updateRecordPartial puts in one UPDATE ... IN (...) query; longer
	 * lists are split into blocks of this size.
	 */
	private static final int singleQueryMaxSizeAllowed = 10000;
	private static final boolean bUpdateRecordsPerBlock = true;
	
	public static void createPreparedStatements(
			RvDatabaseHelper databaseHelper,
			String dbKey,
			String schemaName,
			String tableName,
			String[] dbFieldNames,
			String primaryKey)
	{
		// #Create a prepared statements since we are going to execute it several times
		
		// ##Create the insert prepared statement
		String sql = new StringBuilder("INSERT INTO "+schemaName+"."+tableName+" VALUES(").toString();
		// Adds one placeholder per name/type pair and closes with ')' after the last one; for 2
		// pairs this gives 'INSERT INTO s.t VALUES(?, ?)'. Values therefore bind by column
		// position, so dbFieldNames must follow the table's column order.
		for(int i=0;i<dbFieldNames.length/2;i++)
		{
			sql = new StringBuilder(sql+"?").toString();
			if(i!=dbFieldNames.length/2-1)
				sql = new StringBuilder(sql+", ").toString();
			else
				sql = new StringBuilder(sql+")").toString();
		}
		boolean result = databaseHelper.createPreparedStatement(dbKey, new StringBuilder("INSERT "+tableName).toString(), sql);
		
		// ##Create the update prepared statement
		sql = new StringBuilder("UPDATE "+schemaName+"."+tableName+" SET ").toString();
		// Builds the full-row update, in which every field is assigned, e.g. 'UPDATE s.t SET ID=?,
		// NAME=? WHERE ID=?'. Fields take parameters 1..n and the key takes n+1, which is the
		// index the update methods bind the ID to.
		for(int i=0;i<dbFieldNames.length/2;i++)
		{
			sql = new StringBuilder(sql+dbFieldNames[2*i]+"=?").toString();
			if(i!=dbFieldNames.length/2-1)
				sql = new StringBuilder(sql+", ").toString();
			else
				sql = new StringBuilder(sql+" ").toString();
		}
		sql = new StringBuilder(sql+"WHERE "+primaryKey+"=?").toString();
		result = databaseHelper.createPreparedStatement(dbKey, new StringBuilder("UPDATE "+tableName).toString(), sql);
		
		// ##Create the update prepared statement for each field
		for(int i=0;i<dbFieldNames.length/2;i++)
		{
			// Builds a per-field update with the value at parameter 1 and the key at parameter 2,
			// named 'UPDATE t FIELD f'; updateFieldRecord fetches it by that exact name.
			sql = new StringBuilder(
					"UPDATE "+schemaName+"."+tableName+
					" SET "+dbFieldNames[2*i]+"=? WHERE "+primaryKey+"=?").toString();
			String statementName = new StringBuilder("UPDATE "+tableName+" FIELD "+dbFieldNames[2*i]).toString();
			result = databaseHelper.createPreparedStatement(dbKey, statementName, sql);
		}
	}
	
	
	// #Construct a create table request and perform it
	public static boolean createTable(
			RvDatabaseHelper databaseHelper,
			String dbKey,
			String schemaName,
			String tableName,
			String[] dbFieldNames,
			String[] primaryKeys)
	{
		boolean success = true;
		Statement stmt = databaseHelper.getStatement(dbKey, "SIMPLE");
		
		String sql = new StringBuilder("CREATE TABLE "+schemaName+"."+tableName+"(").toString();
		// Each pair becomes 'name type, ', e.g. 'ID INT, NAME VARCHAR(50), '. The trailing
		// separator is kept when a PRIMARY KEY clause follows and is trimmed otherwise.
		for(int i=0;i<dbFieldNames.length/2;i++)
			sql = new StringBuilder(sql+dbFieldNames[2*i]+" "+dbFieldNames[2*i+1]+", ").toString();
				
		// Create the primary key field if required
		if(primaryKeys!=null)
		{
			sql = new StringBuilder(sql+"PRIMARY KEY (").toString();
			// Keys are joined with ', ', so {"ID"} gives 'PRIMARY KEY (ID)', and the statement
			// ends '...PRIMARY KEY (ID))' once the closing parenthesis below is added.
			for(int i=0;i<primaryKeys.length;i++)
			{
				sql = new StringBuilder(sql+primaryKeys[i]).toString();
				if(i<primaryKeys.length-1) sql = new StringBuilder(sql+", ").toString();
			}
			sql = new StringBuilder(sql+")").toString();
		}
		else if(sql.endsWith(", "))
			sql = sql.substring(0, sql.length()-2);
		
		sql = new StringBuilder(sql+")").toString();

		//==================> EXECUTE "create table SQL statement" <==================
		try { stmt.execute(sql); }
		catch (SQLException e)
		{
			// An error with SQL state X0Y32 leaves success true, so calling createTable again for
			// an existing table counts as success. Any other SQLException is logged together with
			// the query and makes the method return false.
			if(e.getSQLState().equals("X0Y32")==true)
			{
				// Object already exists, nothing to do
			}
			else
			{
				Rvlog.logger.fatal("SQLException (createTable) : "+e.getMessage());
				Rvlog.logger.fatal("SQL query : "+sql);
				success = false;
			}
		}
		catch (Exception e)
		{
			Rvlog.logger.error(Rvlog.toString(e));
			success = false;
		}
		
		return success;
	}
	
	
	// #Create a column given its name if it doesn't exist
	public static boolean createColumnIfNotExists(
			RvDatabaseHelper databaseHelper,
			String dbKey,
			String schemaName,
			String tableName,
			String[] dbFieldNames,
			String columnName)
	{
		boolean success = true;
		Statement stmt = databaseHelper.getStatement(dbKey, "SIMPLE");
		
		// Compares the names returned by getColumnNames with columnName using exact string
		// equality.
		ArrayList<String> columns = databaseHelper.getColumnNames(schemaName+"."+tableName);
		boolean bFoundCol=false;
		for(String colName : columns)
		{
			if(colName.equals(columnName))
			{
				bFoundCol=true;
				break;
			}
		}
		if(bFoundCol==false) // We have to create the column
		{
			String columnType=null;
			columnType = getFieldType(dbFieldNames, columnName);
			
			// A column not described in dbFieldNames has no type, so nothing is altered and the
			// method still returns true.
			if(columnType!=null)
			{
				// Create the alter table sql request
				String sql = new StringBuilder(
						"ALTER TABLE "+schemaName+"."+tableName+
						" ADD "+columnName+" "+columnType).toString();
				
				//==================> EXECUTE "alter table SQL statement" <==================
				try { stmt.execute(sql); }
				catch (SQLException e)
				{
					if(e.getSQLState().equals("X0Y32")==true)
					{
						// Object already exists, nothing to do
					}
					else
					{
						Rvlog.logger.fatal("SQLException (createColumnIfNotExists) : "+e.getMessage());
						Rvlog.logger.fatal("SQL query : "+sql);
						success = false;
					}
				}
				catch (Exception e)
				{
					Rvlog.logger.error(Rvlog.toString(e));
					success = false;
				}
			}
		}
		
		return success;
	}
	
	
	// #Get the content of the table and filter values if specified
	public static ResultSet getContentTable(
			RvDatabaseHelper databaseHelper,
			String dbKey,
			String schemaName,
			String tableName,
			String[] dbFieldNames,
			String filterFieldName,
			Object filterValue,
			FieldType filterFieldType,
			boolean bOrderBy,
			String orderFieldName)
	{
		// Stays null when building or running the query fails, so callers must check the result
		// before reading.
		ResultSet rs = null;
		
		String sql = "SELECT ";
		int ctr = 0;
		// Selects only the names (the even entries), in dbFieldNames order, so getCurrentRecord
		// can read column j+1 as field j.
		for(int i=0;i<dbFieldNames.length/2;i++)
		{
			if(i==0) sql = new StringBuilder(sql+dbFieldNames[2*i]).toString();
			else sql = new StringBuilder(sql+", "+dbFieldNames[2*i]).toString();
		}
		
		sql = new StringBuilder(sql+" FROM "+schemaName+"."+tableName).toString();
		// The filter value is never spliced into the SQL text; filterPlaceholder supplies a '?'
		// that bindFilterValue fills as parameter 1.
		if(filterFieldName!=null)
			sql = new StringBuilder(sql+" WHERE "+filterFieldName+"="+filterPlaceholder(filterFieldType)).toString();
		if(bOrderBy)
			sql = new StringBuilder(sql+" ORDER BY "+orderFieldName).toString();

		//==================> EXECUTE "select SQL statement" <==================
		try
		{
			PreparedStatement ps = databaseHelper.getConnection(dbKey).prepareStatement(sql);
			// With closeOnCompletion, the statement closes once the returned ResultSet is closed,
			// so the caller owns the result set and must close it to release the statement.
			ps.closeOnCompletion();
			if(filterFieldName!=null)
				bindFilterValue(ps, 1, filterValue, filterFieldType);
			rs = ps.executeQuery();
		}
		catch (Exception e)
		{
			Rvlog.logger.fatal("Exception (getContentTable) : "+e.getMessage());
			Rvlog.logger.fatal("SQL query : "+sql);
		}
		
		return rs;
	}
	
	// #Get the content of the table only for the given field and filter values if specified
	public static ResultSet getContentTable(
			RvDatabaseHelper databaseHelper,
			String dbKey,
			String schemaName,
			String tableName,
			String dbFieldName,
			String filterFieldName,
			Object filterValue,
			FieldType filterFieldType,
			boolean bOrderBy,
			String orderFieldName)
	{
		ResultSet rs = null;
		// Returns null without querying when there is no connection for dbKey or that connection
		// is closed.
		Connection conn = databaseHelper.getConnection(dbKey);
		if(conn==null) return null;
		
		String sql = "SELECT ";
		try
		{
			if(conn.isClosed()==true)
			{
				Rvlog.logger.error("getContentTable : connection is closed and should not be!!!");
				return null;
			}
			
			// Only one column is selected, so the ResultSet has a single column at index 1.
			sql = new StringBuilder(sql+dbFieldName).toString();
			
			sql = new StringBuilder(sql+" FROM "+schemaName+"."+tableName).toString();
			if(filterFieldName!=null)
				sql = new StringBuilder(sql+" WHERE "+filterFieldName+"="+filterPlaceholder(filterFieldType)).toString();
			if(bOrderBy)
				sql = new StringBuilder(sql+" ORDER BY "+orderFieldName).toString();

			PreparedStatement ps = conn.prepareStatement(sql);
			ps.closeOnCompletion();
			if(filterFieldName!=null)
				bindFilterValue(ps, 1, filterValue, filterFieldType);

			//==================> EXECUTE "select SQL statement" <==================
			rs = ps.executeQuery();
		}
		catch (Exception e)
		{
			Rvlog.logger.fatal("Exception (getContentTable) : "+e.getMessage());
			Rvlog.logger.fatal("SQL query : "+sql);
		}
		
		return rs;
	}
	
	
	/**
	 * Wraps the placeholder so the bound timestamp is compared in the column's type. For DATE the
	 * timestamp is cut to its date, for TIMESTAMP it is cast, and other types compare with a plain
	 * '?'.
	 */
	private static String filterPlaceholder(FieldType filterFieldType)
	{
		if(filterFieldType==FieldType.DATE) return "DATE(CAST(? AS TIMESTAMP))";
		if(filterFieldType==FieldType.TIMESTAMP) return "CAST(? AS TIMESTAMP)";
		return "?";
	}
	
	/**
	 * Binds in step with filterPlaceholder. A DATE filter must be a java.sql.Date and is sent as a
	 * Timestamp with the same milliseconds, which the SQL then reduces with DATE(...). A value of
	 * the wrong class throws ClassCastException, which the calling getContentTable catches and
	 * logs.
	 */
	private static void bindFilterValue(PreparedStatement ps, int index, Object filterValue, FieldType filterFieldType) throws SQLException
	{
		if(filterFieldType==FieldType.STRING)
			ps.setString(index, (String)filterValue);
		else if(filterFieldType==FieldType.DATE)
			ps.setTimestamp(index, new java.sql.Timestamp(((java.sql.Date)filterValue).getTime()));
		else if(filterFieldType==FieldType.TIMESTAMP)
			ps.setTimestamp(index, (java.sql.Timestamp)filterValue);
		else
			ps.setObject(index, filterValue);
	}
	
	
	// #Get the content of the table for all the given fields
	public static ResultSet getContentTable(
			RvDatabaseHelper databaseHelper,
			String dbKey,
			String schemaName,
			String tableName,
			String[] dbFieldNames,
			boolean bOrderBy,
			String orderFieldName)
	{
		ResultSet rs = null;
		// Runs on the shared statement named SIMPLE. Under JDBC, executing another query on that
		// Statement closes any ResultSet it returned earlier, so results from this variant must be
		// read before the statement is reused.
		Statement stmt = databaseHelper.getStatement(dbKey, "SIMPLE");
		
		String sql = "SELECT ";
		for(int i=0;i<dbFieldNames.length/2;i++)
		{
			if(i==0) sql = new StringBuilder(sql+dbFieldNames[2*i]).toString();
			else sql = new StringBuilder(sql+", "+dbFieldNames[2*i]).toString();
		}
		
		sql = new StringBuilder(sql+" FROM "+schemaName+"."+tableName).toString();
		if(bOrderBy)
			sql = new StringBuilder(sql+" ORDER BY "+orderFieldName).toString();

		//==================> EXECUTE "select SQL statement" <==================
		try { rs = stmt.executeQuery(sql); }
		catch (Exception e)
		{
			Rvlog.logger.fatal("Exception (getContentTable) : "+e.getMessage());
			Rvlog.logger.fatal("SQL query : "+sql);
		}
		
		return rs;
	}
	
	
	// #Insert a new record
	public static boolean insertRecord(
			RvDatabaseHelper databaseHelper,
			String dbKey,
			String tableName,
			String[] dbFieldNames,
			RvConfigurationManager record)
    {
		boolean success = true;
		// Fetches the statement that createPreparedStatements registered as 'INSERT t'. Every
		// parameter is bound below before executing, because a shared PreparedStatement keeps the
		// values from its previous use.
		PreparedStatement psInsert = (PreparedStatement)databaseHelper.getStatement(dbKey, new StringBuilder("INSERT "+tableName).toString());
        synchronized(psInsert) // The prepared statement is shared, serialize its use
        {
        	try
			{
        		// Initialize all entries as not being processed
        		boolean[] fieldsProcessed = new boolean[dbFieldNames.length/2];
        		for(int i=0;i<fieldsProcessed.length;i++)
        			fieldsProcessed[i]=false;
        		
        		// Matches record items to fields by name; index j+1 is the field's position in
        		// dbFieldNames, which is also the position of its '?' in VALUES(...). Items with
        		// no matching field are ignored.
        		for(int i=0;i<record.nbConfigurationItems();i++)
				{
					String fldName = record.configurationItemKey(i).toString();
					int fldIndex=-1;
					String fldType=null;
					
					for(int j=0;j<dbFieldNames.length/2;j++)
					{
						if(dbFieldNames[2*j].equals(fldName)==true)
						{
							fldIndex=j+1;
							fldType=dbFieldNames[2*j+1].trim();
							fieldsProcessed[j] = true;
							break;
						}
					}
					if(fldIndex!=-1)
					{
						// Matches types by prefix on the trimmed type, so 'VARCHAR(50)' takes the
						// VARCHAR branch and 'INTEGER' the INT branch; only these five prefixes
						// are bound. An INT or SMALLINT item that is null or not an Integer
						// throws, which is caught below and makes the insert return false.
						if(fldType.startsWith("INT")==true)
						{
							int valInt = (Integer)record.getConfigurationItem(fldName);
							psInsert.setInt(fldIndex, valInt);
						}
						else if(fldType.startsWith("VARCHAR")==true)
						{
							// Stores a null string item as an empty string rather than SQL NULL.
							if(record.getConfigurationItem(fldName)!=null)
								psInsert.setString(fldIndex, record.getConfigurationItem(fldName).toString());
							else
								psInsert.setString(fldIndex, "");
						}
						else if(fldType.startsWith("DATE")==true)
						{
							psInsert.setDate(fldIndex, (java.sql.Date)record.getConfigurationItem(fldName));
						}
						else if(fldType.startsWith("SMALLINT")==true)
						{
							psInsert.setInt(fldIndex, (Integer)record.getConfigurationItem(fldName));
						}
						else if(fldType.startsWith("TIMESTAMP")==true)
						{
							psInsert.setTimestamp(fldIndex, (java.sql.Timestamp)record.getConfigurationItem(fldName));
						}
					}
					
				}
        		
        		// Use a by default value 
        		for(int i=0;i<fieldsProcessed.length;i++)
        		{
        			// Fields the record did not supply get 0 for integer types, an empty string
        			// for VARCHAR, and NULL for DATE and TIMESTAMP, so no parameter keeps a value
        			// bound by an earlier insert.
        			if(fieldsProcessed[i]==false) // Wasn't processed, we have to set a default value
        			{
        				// Initialize the field index and type
        				int fldIndex=i+1;
						String fldType=dbFieldNames[2*i+1].trim();
						if(fldType.startsWith("INT")==true)
							psInsert.setInt(fldIndex, 0);
						else if(fldType.startsWith("VARCHAR")==true)
							psInsert.setString(fldIndex, "");
						else if(fldType.startsWith("DATE")==true)
							psInsert.setDate(fldIndex, null);
						else if(fldType.startsWith("SMALLINT")==true)
							psInsert.setInt(fldIndex, 0);
						else if(fldType.startsWith("TIMESTAMP")==true)
							psInsert.setTimestamp(fldIndex, null);
        			}
        		}
				
				// Execute insertion
				psInsert.executeUpdate();
			}
        	catch (Exception e)
			{
				// Any failure while binding, including a failed cast, or while executing is logged
				// and reported as false.
				Rvlog.logger.fatal("Exception (insertRecord) : "+e.getMessage());
				success = false;
			}
        }
        return success;
    }
	
	
	// #Get currently selected record
	public static RvConfigurationManager getCurrentRecord(ResultSet rs, String[] dbFieldNames)
    {
		// Reads the row under the cursor without advancing it, so the caller must call rs.next()
		// first. A null ResultSet, such as one from a failed getContentTable, gives null.
		if(rs==null) return null;
        RvConfigurationManager infoMgr = null;
        try
        {
            infoMgr = new RvConfigurationManager();
            // Reads column j+1 as field j, so the ResultSet must list its columns in dbFieldNames
            // order, as the multi-field getContentTable variants produce. Under JDBC, getInt
            // returns 0 for SQL NULL, and SMALLINT values are stored as int as well.
            for (int j=0;j<dbFieldNames.length/2;j++)
            {
            	String fldName = dbFieldNames[2*j];
            	String fldType = dbFieldNames[2*j+1].trim();
            	
            	// ## Handle integer types
            	if(fldType.startsWith("INT")==true)
					infoMgr.setConfigurationItem(fldName, rs.getInt(j+1));
            	
            	// ## Handle String types [of all sizes]
            	else if(fldType.startsWith("VARCHAR")==true)
            		infoMgr.setConfigurationItem(fldName, rs.getString(j+1));
            	
            	// ## Handle java.sql.Date types
            	else if(fldType.startsWith("DATE")==true)
            		infoMgr.setConfigurationItem(fldName, rs.getDate(j+1));
            	
            	// ## Handle Short types [reduced integers]
            	else if(fldType.startsWith("SMALLINT")==true)
					infoMgr.setConfigurationItem(fldName, rs.getInt(j+1));
            	
            	// ## Handle java.sql.Timestamp types
            	else if(fldType.startsWith("TIMESTAMP")==true)
					infoMgr.setConfigurationItem(fldName, rs.getTimestamp(j+1));
            	
            }
            
            return infoMgr;
        }
        catch(Exception e){Rvlog.logger.debug(Rvlog.toString(e));}
        // If reading a column fails, the error is logged at debug level and the manager is
        // returned holding only the fields read before the failure.
        return infoMgr;
    }
	
	
	// #Update several records in one batch
	public static boolean updateRecords(
			RvDatabaseHelper databaseHelper,
			String dbKey,
			String tableName,
			String[] dbFieldNames,
			String fieldNameID,
			List<RvConfigurationManager> records)
	{
		boolean success = true;
		// Like insertRecord, this locks the shared statement.
		PreparedStatement ps = (PreparedStatement)databaseHelper.getStatement(dbKey, new StringBuilder("UPDATE "+tableName).toString());
    	try
		{
    		synchronized(ps) // The prepared statement is shared, serialize its use
    		{
    		for(RvConfigurationManager record : records)
    		{
    			// Binds each record item to the parameter at its field's position (j+1) in the
    			// full-row UPDATE. Items whose name matches no field are logged and skipped.
    			for(int i=0;i<record.nbConfigurationItems();i++)
    			{
    				String fldName = record.configurationItemKey(i).toString();
    				int fldIndex=-1;
    				String fldType=null;
    				for(int j=0;j<dbFieldNames.length/2;j++)
    				{
    					if(dbFieldNames[2*j].equals(fldName)==true)
    					{
    						fldIndex=j+1;
    						fldType=dbFieldNames[2*j+1].trim();
    						if(fldType.startsWith("INT")==true)
    						{
    							int valint = (Integer)record.getConfigurationItem(fldName);
    							ps.setInt(fldIndex, valint);
    						}
    						else if(fldType.startsWith("VARCHAR")==true)
    						{
    							if(record.getConfigurationItem(fldName)!=null)
    								ps.setString(fldIndex, (String)record.getConfigurationItem(fldName));
    							else
    								ps.setString(fldIndex, "");
    						}
    						else if(fldType.startsWith("DATE")==true)
    						{
    							ps.setDate(fldIndex, (java.sql.Date)record.getConfigurationItem(fldName));
    						}
    						else if(fldType.startsWith("SMALLINT")==true)
    						{
    							ps.setInt(fldIndex, (Integer)record.getConfigurationItem(fldName));
    						}
    						else if(fldType.startsWith("TIMESTAMP")==true)
    						{
    							ps.setTimestamp(fldIndex, (java.sql.Timestamp)record.getConfigurationItem(fldName));
    						}
    						break;
    					}
    				}
    				if(fldIndex==-1)
    					Rvlog.logger.error("RvDatabaseTableHelper::updateRecord => fieldname '"+fldName+"' couldn't be processed");
    			}
    			// Binds the record's key item, which must be an Integer, to parameter n+1, the
    			// WHERE placeholder, where n is the number of fields; with 3 fields the ID goes to
    			// parameter 4.
    			ps.setInt(1+dbFieldNames.length/2, (Integer)record.getConfigurationItem(fieldNameID));
    			// addBatch snapshots the current parameters, so the next record's bindings do not
    			// change this one; executeBatch then sends all records together.
    			ps.addBatch();
    		}
    		ps.executeBatch();
    		}
    	}
    	catch (Exception e)
		{
			// A failure on any record, while binding or executing, makes the whole call return
			// false.
			Rvlog.logger.fatal("Exception (updateRecord) : "+e.getMessage());
			success = false;
		}
		
		return success;
	}
	
	
	// #Update a record
	public static boolean updateRecord(
			RvDatabaseHelper databaseHelper,
			String dbKey,
			String tableName,
			String[] dbFieldNames,
			String fieldNameID,
			RvConfigurationManager record)
	{
		boolean success = true;
		PreparedStatement ps = (PreparedStatement)databaseHelper.getStatement(dbKey, new StringBuilder("UPDATE "+tableName).toString());
    	try
		{
    		synchronized(ps) // The prepared statement is shared, serialize its use
    		{
    		for(int i=0;i<record.nbConfigurationItems();i++)
    		{
    			// Casts item keys to String here; a key of another class throws ClassCastException
    			// and the call returns false.
    			String fldName = (String)record.configurationItemKey(i);
    			int fldIndex=-1;
    			String fldType=null;
    			for(int j=0;j<dbFieldNames.length/2;j++)
    			{
    				if(dbFieldNames[2*j].equals(fldName)==true)
    				{
    					fldIndex=j+1;
    					fldType=dbFieldNames[2*j+1].trim();
    					
    					if(fldType.startsWith("INT")==true)
    					{
    						int valint = (Integer)record.getConfigurationItem(fldName);
    						ps.setInt(fldIndex, valint);
    					}
    					else if(fldType.startsWith("VARCHAR")==true)
    					{
    						if(record.getConfigurationItem(fldName)!=null)
    							ps.setString(fldIndex, (String)record.getConfigurationItem(fldName));
    						else
    							ps.setString(fldIndex, "");
    					}
    					else if(fldType.startsWith("DATE")==true)
    					{
    						ps.setDate(fldIndex, (java.sql.Date)record.getConfigurationItem(fldName));
    					}
    					else if(fldType.startsWith("SMALLINT")==true)
    					{
    						ps.setInt(fldIndex, (Integer)record.getConfigurationItem(fldName));
    					}
    					else if(fldType.startsWith("TIMESTAMP")==true)
    					{
    						ps.setTimestamp(fldIndex, (java.sql.Timestamp)record.getConfigurationItem(fldName));
    					}
    					break;
    				}
    			}
    			if(fldIndex==-1)
    				Rvlog.logger.error("RvDatabaseTableHelper::updateRecord => fieldname '"+fldName+"' couldn't be processed");
    		}
    		int id = (Integer)record.getConfigurationItem(fieldNameID);
    		ps.setInt(1+dbFieldNames.length/2, id);
    		// Times only the executeUpdate call; a run longer than one second is logged at error
    		// level together with the record's ID.
    		long nowMilli = System.currentTimeMillis();
    		ps.executeUpdate();
    		long durationMilli = System.currentTimeMillis()-nowMilli;
    		if(durationMilli>1000L)
    			Rvlog.logger.error("RvDatabaseTableHelper::updateRecord => took '"+durationMilli+"' ms to update item of id "+id);
    		}
    	}
    	catch (Exception e)
		{
			Rvlog.logger.fatal("Exception (updateRecord) : "+e.getMessage());
			success = false;
		}
		
		return success;
	}
	
	// #Update given fields of several records, in blocks of limited size
	public static boolean updateRecordPartial(
			RvDatabaseHelper databaseHelper,
			String dbKey,
			String schemaName,
			String tableName,
			String[] dbFieldNames,
			String[] dbFieldNamesToUpdate,
			String[] dbFieldValues,
			String fieldNameID,
			String[] concernedIds)
	{
		// Returns false for a null or empty ID list without touching the database.
		if(concernedIds==null || concernedIds.length==0) return false;
		
		// Joins the field names, e.g. 'A, B', for use in log messages only.
		String fields="";
		for(String fld : dbFieldNamesToUpdate)
		{
			if(fields=="") fields=fld;
			else fields += ", "+fld;
		}

		long startTimeMilli = System.currentTimeMillis();
		
		String[] concernedIdsMaxCapacity = null;
		
		boolean bDone=false;
		int remainingToProcess=concernedIds.length;
		int startInd=0;
		// Walks the IDs in consecutive blocks; 25000 IDs give blocks of 10000, 10000 and 5000,
		// starting at indexes 0, 10000 and 20000.
		while(!bDone)
		{
			if(remainingToProcess==0)
			{
				bDone=true;
				break;
			}
			
			int processedThisStep=0;
			String[] concernedIdsPart=null; // Will contain a maximum of singleQueryMaxSizeAllowed values or the remaining of items to consider
			if(remainingToProcess>=singleQueryMaxSizeAllowed)
			{
				processedThisStep=singleQueryMaxSizeAllowed;
				// Full-size blocks reuse one array. This works because updateRecordPartialSafe
				// binds every ID before it returns and keeps no reference to the array.
				if(concernedIdsMaxCapacity==null) concernedIdsMaxCapacity = new String[singleQueryMaxSizeAllowed];
				concernedIdsPart=concernedIdsMaxCapacity;
			}
			else
			{
				processedThisStep=remainingToProcess;
				concernedIdsPart=new String[remainingToProcess];
			}
			
			if(processedThisStep==0 || concernedIdsPart==null)
			{
				bDone=true;
				break;
			}
			
			for(int i=0;i<processedThisStep;i++)
			{
				concernedIdsPart[i]=concernedIds[startInd+i];
			}
			
			
			// Stops at the first failing block and returns false; blocks already sent are not
			// undone here.
			if(updateRecordPartialSafe(databaseHelper, dbKey, schemaName, tableName, dbFieldNames, dbFieldNamesToUpdate, dbFieldValues, fieldNameID, concernedIdsPart)==false)
			{
				Rvlog.logger.error("updateRecordPartial : failed updating items field(s) " + fields + " in DB (" + concernedIds.length + " concerned items)");
				return false;
			}
			
			startInd += processedThisStep;
			remainingToProcess -= processedThisStep;
			if(remainingToProcess<0) remainingToProcess=0;
		}
		
		long totalTimeSpentMilli = System.currentTimeMillis()-startTimeMilli;
		// Logs the total time at debug level when it exceeds one second.
		if(totalTimeSpentMilli>1000L)
			Rvlog.logger.debug("updateRecordPartial : took " + totalTimeSpentMilli + " ms to process for " + concernedIds.length + " items");
		
		return true;
	}
	
	
	/**
	 * Builds and runs one UPDATE for a block. For fields {A,B} and IDs {7,9} it builds 'UPDATE s.t
	 * SET A=?, B=? WHERE ID IN (?, ?)', and a single ID uses '= ?' instead. Field values are bound
	 * first, in order, followed by the IDs, each bound as a String.
	 */
	private static boolean updateRecordPartialSafe(
			RvDatabaseHelper databaseHelper,
			String dbKey,
			String schemaName,
			String tableName,
			String[] dbFieldNames,
			String[] dbFieldNamesToUpdate,
			String[] dbFieldValues,
			String fieldNameID,
			String[] concernedIds)
	{
		if(concernedIds==null || concernedIds.length==0) return false;
		
		StringBuilder queryAsList = new StringBuilder(100);
		queryAsList.append("UPDATE " + schemaName + "." + tableName + " SET ");
		// Looks up each type once and reuses it when binding, so a field unknown to dbFieldNames
		// is left out of both the SET list and the parameter numbering, keeping the two aligned.
		String[] vTypes = new String[dbFieldNamesToUpdate.length];
		List<String> vAssignments = new ArrayList<String>(dbFieldNamesToUpdate.length);
		for(int i=0; i<dbFieldNamesToUpdate.length; ++i)
		{
			vTypes[i] = getFieldType(dbFieldNames, dbFieldNamesToUpdate[i]);
			if(vTypes[i] != null)
			{
				vAssignments.add(new StringBuilder(dbFieldNamesToUpdate[i]).append("=?").toString());
			}
		}		
		queryAsList.append(String.join(", ", vAssignments));
		
    	if (concernedIds.length == 1)
    	{
    		queryAsList.append(" WHERE " + fieldNameID + " = ?");
    	}
    	else
    	{
			queryAsList.append(" WHERE " + fieldNameID + " IN (" + String.join(", ", Collections.nCopies(concernedIds.length, "?")) + ")");
    	}
    	String sqlQuery = queryAsList.toString();
    	// ============< PREPARE QUERY >============
    	Connection conn = databaseHelper.m_connectionManager.get(dbKey, Connection.class);
    	boolean bFailed = false;
    	// Prepares a fresh statement on each call and closes it with try-with-resources, so no
    	// lock is needed here, unlike the shared named statements.
    	try(PreparedStatement ps = conn.prepareStatement(sqlQuery);)
    	{
    		// ============< ATTRIBUTE VALUES >============
    		int index = 1;
    		for(int i=0; i<dbFieldNamesToUpdate.length ; ++i)
    		{
    			String fldType = vTypes[i];
    			if(fldType == null)
    			{
    				Rvlog.logger.error("Fieldname '" + dbFieldNamesToUpdate[i] + "' doesn't exist in DB.");
    				continue;
    			}
    			// index advances only for fields that are bound, so the first ID takes the slot
    			// right after the last known field. dbFieldValues[i] must line up with
    			// dbFieldNamesToUpdate[i].
    			if(setValueParam(dbFieldNamesToUpdate[i], index, dbFieldValues[i], ps, fldType) == false)
    				bFailed = true;
    			index++;
    		}
    		for(String concernedId : concernedIds)
    		{
    			ps.setString(index, concernedId);
    			index++;
    		}
    		// If any value failed to convert, nothing is executed for this block; setValueParam
    		// has already logged each failure.
    		if(bFailed)
        	{
        		Rvlog.logger.warn("Table: "+tableName+" was not updated because of previous errors.");
        	}
    		else
    		{
    			int nbRecordsUpdated = ps.executeUpdate();
        		// Updating fewer rows than there are IDs, e.g. because of duplicate IDs or IDs
        		// with no row, only produces a warning.
        		if(nbRecordsUpdated < concernedIds.length)
        		{
        			Rvlog.logger.warn("Not all records were updated.");
        		}
    		}
    	}
    	catch (SQLException e)
		{
			// An SQL error while preparing, binding or executing makes this block fail, which
			// stops updateRecordPartial.
			Rvlog.logger.fatal("Exception (updateRecordPartial table: "+tableName+" ) : "+e.getMessage());
			Rvlog.logger.fatal("SQL query : "+sqlQuery);
			return false;
		}
    	return true;
	}
	
	/**
	 * Return the type of the given field, or null if the field doesn't exist
	 */
	protected static String getFieldType(
			String[] dbFieldNames,
			String fldName)
	{
		// The first pair whose name equals fldName wins. The type is trimmed, so ' INT ' gives
		// 'INT', which the startsWith checks elsewhere rely on.
		String fldType=null;
		for(int j=0;j<dbFieldNames.length/2;j++)
		{
			if(dbFieldNames[2*j].equals(fldName)==true)
			{
				fldType=dbFieldNames[2*j+1].trim();
				break;
			}
		}
		return fldType;
	}
	
	/**
	 * Updates one field of one record through the statement registered as 'UPDATE t FIELD f',
	 * binding the value to parameter 1 and recordId to parameter 2. The value goes through
	 * setValueParam, so integer fields also accept Strings and other Numbers. Returns false when
	 * the field is unknown, the conversion fails, or the update throws.
	 */
	public static boolean updateFieldRecord(
            RvDatabaseHelper databaseHelper,
			String dbKey,
			String tableName,
			String[] dbFieldNames,
			String concernedFldName,
			Object concernedFldValue,
			int recordId)
	{
		boolean success = true;
		PreparedStatement ps = (PreparedStatement)databaseHelper.getStatement(dbKey, "UPDATE "+tableName+" FIELD "+concernedFldName);
    	try
		{
    		synchronized(ps) // The prepared statement is shared, serialize its use
    		{
    		// We need to retrieve the field type to update of the fieldName given
            String fldType = getFieldType(dbFieldNames,concernedFldName);
            // A failed conversion is logged by setValueParam, and the update is then not executed.
            if(setValueParam(concernedFldName, 1, concernedFldValue, ps, fldType)==false)
                return false;
            ps.setInt(2, recordId);
    		ps.executeUpdate();
    		}
    	}
    	catch (Exception e)
		{
			Rvlog.logger.fatal("Exception (table: "+tableName+", field: "+concernedFldName+" ) : "+e.getMessage());
			success = false;
		}
		
		return success;
	}


	/**
	 * Binds value at index according to the field's type prefix and reports success. INT and
	 * SMALLINT go through getAsInt, VARCHAR needs a String and stores null as an empty string, and
	 * DATE and TIMESTAMP need the matching java.sql class. A null type or a ClassCastException is
	 * logged and gives false, an SQLException propagates to the caller, and a type outside these
	 * prefixes binds nothing and gives true.
	 */
	private static boolean setValueParam(String sFieldName, int index, Object value, PreparedStatement ps, String fldType) throws SQLException 
	{
		try {
			if(fldType==null)
			{
				Rvlog.logger.error("RvDatabaseTableHelper::updateFieldRecord => fieldname '" + sFieldName + "' couldn't be processed");
				return false;
			}
			// ## Handle integer types
			if(fldType.startsWith("INT")==true || fldType.startsWith("SMALLINT")==true)
			{
				value = getAsInt(value);
				ps.setInt(index, (Integer)value);
			}
			// ## Handle String types [of all sizes]
			else if(fldType.startsWith("VARCHAR")==true)
			{
				if(value!=null)
					ps.setString(index, (String)value);
				else
					ps.setString(index, "");

			}
			// ## Handle java.sql.Date types
			else if(fldType.startsWith("DATE")==true)
				ps.setDate(index, (java.sql.Date)value);
			else if(fldType.startsWith("TIMESTAMP")==true)
			{
				ps.setTimestamp(index, (java.sql.Timestamp)value);
			}
		} catch(ClassCastException e) {
			Rvlog.logger.error("Field: " + sFieldName + " of type " + fldType + " can't be set value: " + value);
			Rvlog.logger.error(e.getMessage());
			return false;
		}
		return true;
	}


	/**
	 * Converts a value to int. A String is parsed with RvUtilParsing.string2Number using NaN as
	 * the fallback, and a NaN Double is rejected with ClassCastException so that setValueParam
	 * reports it. Any Number is truncated by intValue, so 3.9 gives 3, and anything else is cast
	 * to Integer directly.
	 */
	private static int getAsInt(Object value)
	{
		if(value instanceof String) value = RvUtilParsing.string2Number((String) value, Double.NaN);
		if(value instanceof Double)
		{
			if(Double.isNaN((Double)value)) throw new ClassCastException("Cannot cast NaN to integer.");
		}
		if(value instanceof Number) value = ((Number)value).intValue();
		return (Integer)value;
	}
	
	
	// #Update a digital exhibit item
	public static boolean updateRecordItem(
			RvDatabaseHelper databaseHelper,
			String dbKey,
			String tableName,
			DEItemFields fieldID,
			Map<DEItemFields, Object> fieldsMap)
	{
		boolean success = true;
		// Uses the full-row 'UPDATE t' statement, but takes positions from the enum: each entry is
		// bound at its DEItemFields ordinal, and the ID at fieldsMap.size()+1. That index is the
		// WHERE placeholder only when the map holds one entry per table field.
		PreparedStatement ps = (PreparedStatement)databaseHelper.getStatement(dbKey, new StringBuilder("UPDATE "+tableName).toString());
    	
		try
		{
    		synchronized(ps) // The prepared statement is shared, serialize its use
    		{
			// Reads the ID from the map before binding, so a map without fieldID throws here and
			// the call returns false.
			int idValue = ((Number)fieldsMap.get(fieldID)).intValue();
			
    		for(Entry<DEItemFields, Object> entryFieldMap : fieldsMap.entrySet())
    		{
				DEItemFields key = entryFieldMap.getKey();
				Object objectValue = entryFieldMap.getValue();
				FieldType type = key.type();
				switch (type)
				{
					case STRING:
						ps.setString(key.ordinal(), (String)objectValue);
						break;
					case INT:
						// Stores Booleans as 1 or 0. Any other non-numeric value is logged, and
						// this call leaves its parameter unbound.
						if(objectValue instanceof Boolean bool)
							ps.setInt(key.ordinal(), Boolean.TRUE.equals(bool)? 1:0);
						else if(objectValue instanceof Number num)
							ps.setInt(key.ordinal(), num.intValue());
						else Rvlog.logger.error("updateRecordItem : can't manage this entry " + objectValue.toString() + " is not Boolean or Number");
						break;
					case DATE:
						ps.setDate(key.ordinal(), (java.sql.Date)objectValue);
						break;
					case TIMESTAMP:
						ps.setTimestamp(key.ordinal(), (java.sql.Timestamp)objectValue);
						break;
					default:
						Rvlog.logger.error("updateRecordItem : we don't manage this type of data " + type.toString());
						break;
				}				
    		}
    		ps.setInt(1+fieldsMap.size(), idValue);
    		ps.executeUpdate();
    		}
    	}
    	catch (Exception e)
		{
			Rvlog.logger.fatal("Exception (updateRecordItem) : "+e.getMessage());
			success = false;
		}
    	return success;
	}
	
	
	/**
	 * Copies the whole table into the sheet named tableName, creating that sheet if needed. Row 0
	 * holds the field names, followed by one row per record with each value written as text in its
	 * field's column. Read errors are logged and the rows written so far are kept; the method
	 * returns false only when no sheet could be obtained.
	 */
	public static boolean dumTable(
			RvDatabaseHelper databaseHelper,
			String dbKey,
			String schemaName,
			String tableName,
			String[] dbFieldNames,
			XSSFWorkbook workbook)
	{
		try
		{
			XSSFSheet srcDataSheet = null;
			for(int i=0;i<workbook.getNumberOfSheets();i++)
			{
				// Trims sheet names before comparing, so a sheet named ' items ' matches tableName
				// 'items'.
				if(tableName.equals(workbook.getSheetName(i).trim()))
				{
					srcDataSheet=workbook.getSheetAt(i);
					break;
				}
			}
			
            if(srcDataSheet==null) srcDataSheet = workbook.createSheet(tableName);
			
			if(srcDataSheet==null) return false;
			
			// Removes existing rows from the last index down to 0, so the sheet holds only this
			// dump.
			if(srcDataSheet.getLastRowNum()>0)
			{
				for (int i=srcDataSheet.getLastRowNum();i>=0;i--)
					if(srcDataSheet.getRow(i)!=null) srcDataSheet.removeRow(srcDataSheet.getRow(i));
			}
			
			Map<String,Integer> mapFieldColIndex = new HashMap<String,Integer>();
			int rowId = 0;
			XSSFRow row = srcDataSheet.createRow(rowId);rowId++;
			for(int j=0;j<dbFieldNames.length/2;j++)
			{
				String fldname = dbFieldNames[2*j];
				Cell cell = row.createCell(j);
				cell.setCellValue(fldname);
				mapFieldColIndex.put(fldname, j);	
			}
			// Reads through the multi-field getContentTable. A null result set makes rs.next()
			// throw, which the catch below logs, leaving only the header row.
			try (ResultSet rs = getContentTable(databaseHelper,dbKey,schemaName,tableName,dbFieldNames,false,null))
			{
				while(rs.next())
				{
		    		row = srcDataSheet.createRow(rowId);rowId++;
		    		RvConfigurationManager mgr = getCurrentRecord(rs, dbFieldNames);
		    		
		    		Set<Entry<Object,Object>> set = mgr.getiterableSet();
		            for(Entry<Object,Object> entry : set)
		            {
		                String fldname=(String)(entry.getKey());
		                Object val=entry.getValue();
		                // SQL NULL values, which are read back as null for VARCHAR, DATE and
		                // TIMESTAMP, leave their cell empty.
		                if(val==null) continue;
		                if(mapFieldColIndex.containsKey(fldname)==true)
		                {
		                	int colId = mapFieldColIndex.get(fldname);
		                	Cell cell = row.createCell(colId);
		                	cell.setCellValue(val.toString());
		                }
		            }
		    	}
			}
			catch(Exception e)
			{
				Rvlog.logger.error("error trying to get content out of table "+tableName);
				Rvlog.logger.error(Rvlog.toString(e));
			}
			
			return true;
		}
		finally
		{}
	}
}
