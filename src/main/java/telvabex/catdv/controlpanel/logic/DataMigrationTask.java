/*
 * Copies every table in a fixed list from a source database to an empty or emptied target with the
 * same schema version, running as a task that reports progress. perform first compares schema
 * versions and, if the target's clip table has rows, asks before overwriting and may offer a
 * backup. It then deletes target tables in reverse list order, deletes orphaned rows from the
 * source itself, counts rows for progress, and copies tables in list order with positional
 * prepared inserts. For Oracle targets the maxId table is skipped and its value is applied to a
 * sequence at the end.
 */
package telvabex.catdv.controlpanel.logic;

import java.awt.Frame;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import telvabex.catdv.controlpanel.data.DbConnectionInfo;
import telvabex.catdv.controlpanel.data.DbManager;
import telvabex.util.MessageBox;
import telvabex.util.Task;
import telvabex.util.Util;

public class DataMigrationTask extends Task
{
	/**
	 * The order sets both passes: copying walks this list forwards, and clearing walks it
	 * backwards, so tables listed later are emptied before those listed earlier; maxId is skipped
	 * in both passes when the target is Oracle.
	 */
	private final static String[] tables = new String[] {
		"c_user",
		"c_group",
		"c_role",
		"c_permission",
		"c_roleperm",
		"objectClass", 
		"fieldGroup", 
		"fieldDefinition", 
		"clipTypes", 
		"fieldType", 
		"c_userField", 
		"catalog", 
		"catalogField", 
		"customObject", 
		"customObjectField", 
    "importSource",
    "importSourceField",
		"sourceMedia", 
		"sourceMediaField", 
		"thumbnail", 
		"clip", 
		"clipUsage", 
		"metaclip", 
		"clipField", 
		"event", 
		"marker", 
		"markerField", 
		"indexedClip", 
		"indexedText", 
		"clipList", 
		"clipListMember", 
		"smartFolder", 
		"tapeInfo", 
		"viewSet", 
		"viewDefinition", 
		"viewField", 
		"sharedLink", 
		"mediaStore", 
		"mediaStorePath", 
		"webWorkspace", 
		"service", 
		"job", 
		"jobResult", 
		"picklist", 
		"settings",
		"auditLog",
		"maxId"
	};
	
	/**
	 * Tables whose 'value' column has an extra index column on every server type except MySQL (see
	 * usesIndexColumns); for these, inserts may gain or lose one column.
	 */
	private final static String[] partialIndexTableList = new String[]{
			"catalogField", "customObjectField", "clipField", "importSourceField", "sourceMediaField", "markerField", "c_userField" 
	};
	
	private Frame parent;
	private DbConnectionInfo sourceDatabase;
	private DbConnectionInfo targetDatabase;
	/**
	 * Maps "groupId-name" to the next suffix for a duplicate catalog, e.g. the first "7-News"
	 * stores 1 and keeps its name, the second becomes "News (1)" and stores 2; the map lives as
	 * long as this task object.
	 */
	private Map<String,Integer> catalogNameCount = new HashMap<String,Integer>();
	
	public DataMigrationTask(
		Frame parent, 
		DbConnectionInfo sourceDatabase, 
		DbConnectionInfo targetDatabase)
	{
		super("Migrating Data", "Migrating data", true, true);
		this.parent = parent;
		this.sourceDatabase = sourceDatabase;
		this.targetDatabase = targetDatabase;
	}
	
	@Override
	public String perform() throws Exception
	{
		// Both start null so the finally block closes only the connections that were actually
		// opened.
		Connection srcConnection = null;
		Connection destConnection = null;
		try
		{
			String srcUrl = sourceDatabase.getUrl();
			srcConnection = DriverManager.getConnection(srcUrl);
			// This one forward-only statement serves the schema query, every SELECT * and the
			// final maxId read.
			Statement srcStmt = srcConnection.createStatement(
				ResultSet.TYPE_FORWARD_ONLY, 
				ResultSet.CONCUR_READ_ONLY);
			if (this.sourceDatabase.ServerType == DbConnectionInfo.SERVERTYPE_MYSQL)
			{
				// MySQL Connector/J streams rows one at a time with this fetch size instead of
				// loading whole tables into memory; a streamed result set has to be read or closed
				// before the connection runs another statement.
				srcStmt.setFetchSize(Integer.MIN_VALUE);
			}
			
			String targetUrl = targetDatabase.getUrl();
			destConnection = DriverManager.getConnection(targetUrl);
			// With autocommit off, deletes and inserts are committed explicitly: per table when
			// clearing, and every 1000 rows plus once per table when copying.
			destConnection.setAutoCommit(false);
			
			// ---- Check schema versions match
			
			String sourceSchema = "";
			String targetSchema = "";
			
			ResultSet rs = srcStmt.executeQuery("SELECT version FROM version WHERE type = 'DB Schema'");
			if (rs.next()) sourceSchema = rs.getString(1);
			rs.close();
			
			Statement targetStmt = destConnection.createStatement();
			rs = targetStmt.executeQuery("SELECT version FROM version WHERE type = 'DB Schema'");
			if (rs.next()) targetSchema = rs.getString(1);
			targetStmt.close();
			
			// A mismatch throws before anything is changed; the outer catch turns it into the
			// returned failure message.
			if (!sourceSchema.equals(targetSchema))
			{
				throw new Exception("Source and destination schemas do not match. " +
					"(src " + sourceSchema + ", dest " + targetSchema + ")");
			}
			
			// ---- Check for data in target database
			
			// If there is data in the target database, ask before erasing it
			
			Statement checkDataStmt = destConnection.createStatement();
			// Only the clip table's row count decides whether the target counts as non-empty, so
			// rows in other tables alone bring no prompt.
			rs = checkDataStmt.executeQuery("SELECT COUNT(*) FROM clip");
			if (rs.next())
			{
				int numClips = rs.getInt(1);
				if (numClips > 0)
				{
					boolean confirmOverwrite = MessageBox.askOKCancel(parent,
						"Database Not Empty",
						"The target database '" + targetDatabase.toFriendlyString() + "' is not empty!\n" +
						"Are you absolutely sure you want to overwrite the data in this datebase with the data from '" + sourceDatabase.toFriendlyString() + "'?\n" +
						"This will DELETE ALL THE DATA in '" + targetDatabase.toFriendlyString() + "' permanently. It cannot be undone\n" +
						"Are you sure you want to continue?");

					if (!confirmOverwrite)
					{
						checkDataStmt.close();
						// Returns before any delete, leaving the target untouched; the finally
						// block still closes both connections.
						return "Aborted";
					}
					
					// A backup is offered only for MySQL and embedded targets; other server types
					// go straight to clearing.
					if  (targetDatabase.ServerType == DbConnectionInfo.SERVERTYPE_MYSQL || 
						targetDatabase.ServerType == DbConnectionInfo.SERVERTYPE_EMBEDDED)
					{
						boolean promptBackup = MessageBox.askYesNo(parent, "Backup Now", 
							"Would you at least like to back up the data in the " +
							"target database that is going to be irrevocably erased?");
						if (promptBackup)
						{
							DbManager dbMgr = DbManager.create(parent, targetDatabase.getUrl());
							dbMgr.backupDatabase();
						}
					}
				}
			}
			checkDataStmt.close();
			
			// Delete anything in the tables that is going to be imported
			// Do this in reverse order of the table list
			
			Statement deleteStmt = destConnection.createStatement();
			
			for (int i = tables.length - 1; i >= 0; i--) 
			{
				String table = tables[i];
				
				// The maxId table is not copied to Oracle; its value is applied to the sequence instead
				if (targetDatabase.ServerType == DbConnectionInfo.SERVERTYPE_ORACLE && table.equalsIgnoreCase("maxId"))
					continue;
				
				// The table percentage falls as i counts down, e.g. with 47 tables and i = 46 it
				// shows 46 * 100 / 47 = 97.
				updateProgress(0, "Clearing target database", i * 100 /	tables.length, 
					"Clearing table " + table);
				
				System.out.println("DELETE FROM " + table);
				deleteStmt.execute("DELETE FROM " + table);
				
				// Committing after each table keeps every DELETE in its own transaction.
				destConnection.commit();
			}
			deleteStmt.close();
			
			// Do some house keeping
			
			srcConnection.setAutoCommit(false);
			Statement housekeepingStmt = srcConnection.createStatement();
			
			updateProgress(0, "Checking source database", 0, 
				"Cleaning table 'clipField'");	
			// Removes clipField rows with a null value, a missing clip, or a missing field
			// definition, so copied rows refer only to rows that are copied too.
			housekeepingStmt.executeUpdate("DELETE FROM clipField WHERE " +
				"value IS NULL OR " +
				"clipID NOT IN (SELECT id FROM clip)");
			housekeepingStmt.executeUpdate("DELETE FROM clipField WHERE " +
				"fieldDefID NOT IN (SELECT id FROM fieldDefinition)");
			srcConnection.commit();
			
			updateProgress(0, "Checking source database", 10, 
				"Cleaning table 'sourceMediaField'");
			housekeepingStmt.executeUpdate("DELETE FROM sourceMediaField WHERE " +
				"value IS NULL OR " +
				"sourceMediaID NOT IN (SELECT id FROM sourceMedia)");
			housekeepingStmt.executeUpdate("DELETE FROM sourceMediaField WHERE " +
				"fieldDefID NOT IN (SELECT id FROM fieldDefinition)");
			srcConnection.commit();

      updateProgress(0, "Checking source database", 15, 
        "Cleaning table 'importSourceField'");
      housekeepingStmt.executeUpdate("DELETE FROM importSourceField WHERE " +
        "value IS NULL OR " +
        "importSourceID NOT IN (SELECT id FROM importSource)");
      housekeepingStmt.executeUpdate("DELETE FROM importSourceField WHERE " +
        "fieldDefID NOT IN (SELECT id FROM fieldDefinition)");
      srcConnection.commit();
      
			updateProgress(0, "Checking source database", 20, 
				"Cleaning table 'marker'");
			housekeepingStmt.executeUpdate("DELETE FROM marker WHERE " +
				"clipID NOT IN (SELECT id FROM clip)");
			srcConnection.commit();
			
			updateProgress(0, "Checking source database", 25, 
				"Cleaning table 'markerField'");
			housekeepingStmt.executeUpdate("DELETE FROM markerField WHERE " +
				"markerID NOT IN (SELECT id FROM marker)");
			housekeepingStmt.executeUpdate("DELETE FROM markerField WHERE " +
				"fieldDefID NOT IN (SELECT id FROM fieldDefinition)");			
			srcConnection.commit();

			updateProgress(0, "Checking source database", 30, 
				"Cleaning table 'catalogField'");
			housekeepingStmt.executeUpdate("DELETE FROM catalogField WHERE " +
				"catalogID NOT IN (SELECT id FROM catalog)");
			housekeepingStmt.executeUpdate("DELETE FROM catalogField WHERE " +
				"fieldDefID NOT IN (SELECT id FROM fieldDefinition)");
			srcConnection.commit();
      
			updateProgress(0, "Checking source database", 35, 
				"Cleaning table 'viewField'");
			// The viewField and picklist deletes have no commit of their own; they are committed
			// together with the clipUsage changes below.
			housekeepingStmt.executeUpdate("DELETE FROM viewField WHERE " +
				"viewDefID NOT IN (SELECT id FROM viewDefinition)");
			housekeepingStmt.executeUpdate("DELETE FROM viewField WHERE " +
				"fieldDefID NOT IN (SELECT id FROM fieldDefinition)");			
			
			updateProgress(0, "Checking source database", 45, 
				"Cleaning table 'picklist'");
			housekeepingStmt.executeUpdate("DELETE FROM picklist WHERE " +
				"fieldDefID NOT IN (SELECT id FROM fieldDefinition)");
			
			updateProgress(0, "Checking source database", 50, 
				"Cleaning table 'clipUsage'");
			// clipUsage rows are deleted only when seqID is dangling; dangling srcClipID and
			// srcMediaID are set to NULL instead, keeping the row.
			housekeepingStmt.executeUpdate("DELETE FROM clipUsage WHERE seqID not in (select id from clip)");
			housekeepingStmt.executeUpdate("UPDATE clipUsage SET srcClipID = NULL WHERE srcClipID not in (select id from clip)");
			housekeepingStmt.executeUpdate("UPDATE clipUsage SET srcMediaID = NULL WHERE srcMediaID not in (select id from sourceMedia)");
			srcConnection.commit();
			
			updateProgress(0, "Checking source database", 75, 
				"Cleaning table 'thumbnail'");
			housekeepingStmt.executeUpdate("DELETE FROM thumbnail WHERE sourceMediaID not in (select id from sourceMedia)");			
			srcConnection.commit();

      // Autocommit is back on before the copy, so the SELECTs on the source run outside a
      // transaction.
      srcConnection.setAutoCommit(true);
      housekeepingStmt.close();
			
			
			// Copy the data over
			
			int errorCount = 0;
			
			// Per-table counts drive the row and time estimates; the Oracle maxId entry stays 0
			// because it is skipped.
			int totalRows = 0;
			int[] tableRows = new int[tables.length];
			Statement countStmt = srcConnection.createStatement();
			for (int i = 0; i < tables.length; i++)
			{
				String table = tables[i];
				if (targetDatabase.ServerType == DbConnectionInfo.SERVERTYPE_ORACLE && table.equalsIgnoreCase("maxId"))
					continue;
				rs = countStmt.executeQuery("SELECT COUNT(*) FROM " + table);
				if (rs.next())
				{
					tableRows[i] = rs.getInt(1);
					totalRows += tableRows[i];
				}
			}
			countStmt.close();

			Set<String> partialIndexTables = new HashSet<String>();
			for (int i = 0; i < partialIndexTableList.length; i++)
				partialIndexTables.add( partialIndexTableList[i] );
			
			int currentRow = 0;
			long startTime = System.currentTimeMillis();
			
			for (int i = 0; i < tables.length; i++)
			{
				String table = tables[i];
				
				if (targetDatabase.ServerType == DbConnectionInfo.SERVERTYPE_ORACLE && table.equalsIgnoreCase("maxId"))
					continue;
					
				// Guards against an all-empty source, where dividing by totalRows would fail.
				updateProgress(totalRows == 0 ? 0 : currentRow * 100 / totalRows, "Migrating data");
				
				System.out.println("SELECT * FROM " + table);
				rs = srcStmt.executeQuery("SELECT * FROM " + table);
				ResultSetMetaData metadata = rs.getMetaData();
				int cols = metadata.getColumnCount();
					
				boolean ignoreErrors = false;
				
				System.out.println("Table:" + table);
				for (int c = 1; c <= cols; c++)
					System.out.println("Col[" + c + "] - type: " + metadata.getColumnTypeName(c));

					// indexCols is -1 when the source has the index column and the target does
					// not, +1 in the reverse case, else 0; e.g. 5 source columns copied from MySQL
					// to another server give 6 placeholders.
					int indexCols = 0;
					if ( partialIndexTables.contains(table) )
					{
						if ( usesIndexColumns( sourceDatabase.ServerType ) && ! usesIndexColumns( targetDatabase.ServerType ) )
							indexCols = -1;
						else if ( ! usesIndexColumns( sourceDatabase.ServerType ) && usesIndexColumns( targetDatabase.ServerType ) )
							indexCols = 1;
					}
					
					// Values are bound by position, so source and target tables must list their
					// columns in the same order.
					String insertSql = "INSERT INTO " + table + " VALUES(";
					for (int c = 1; c <= cols + indexCols; c++)
					{
						if (c > 1) insertSql += ",";
						insertSql += "?";
					}
					insertSql += ")";
					System.out.println(insertSql);
					PreparedStatement destStmt = destConnection.prepareStatement(insertSql);
					
					int row = 0;
					while (rs.next())
					{
						// id keeps the first Integer or Long value in the row, used only in error
						// output and the error dialog.
						Integer id = null;
						try
						{
							// Catalogs are unique by name + owner
							// So if we get duplicates, we rename them on import
							
							String catalogName = null;
							// Columns 4 and 5 are read as group id and name; a repeated pair gets
							// a numbered name through catalogNameCount.
							if (table.equals("catalog"))
							{
								String groupId = rs.getString(4);
								String name = rs.getString(5);
								String key = (groupId != null ? groupId : "null") + 
									"-" + name;
								
								if (catalogNameCount.containsKey(key))
								{
									int count = catalogNameCount.get(key);
									catalogName = name + " (" + count + ")";
									catalogNameCount.put(key, count + 1);
								}
								else
								{
									catalogNameCount.put(key, 1);
								}
							}
							
							// indexColumnOffset shifts later target positions: it drops by one
							// after a skipped valueIdx column and becomes 1 once an index column
							// has been added after 'value'.
							int indexColumnOffset = 0;
							for (int c = 1; c <= cols; c++)
							{
								Object val = rs.getObject(c);
								if (id == null && val instanceof Integer) 
									id = (Integer)val;
                if (id == null && val instanceof Long) 
                  id = ((Long)val).intValue();
                
								int colType = metadata.getColumnType(c);
								
								// Snapshot taken before this column's own adjustments, so the
								// current column is placed using only shifts caused by earlier
								// columns.
								int columnOffset = indexColumnOffset;
								
								// A source valueIdx column is not bound at all when the target
								// lacks index columns, and every later column moves one place
								// left.
								if ( metadata.getColumnName(c).equalsIgnoreCase("valueIdx") && ! usesIndexColumns( targetDatabase.ServerType ) )
								{
									if ( metadata.getColumnName(c).equalsIgnoreCase("valueIdx") )
										indexColumnOffset--;
								}
								else if (catalogName != null && c == 5)
								{
									destStmt.setObject(c + columnOffset, catalogName);
								}
								else if ((colType == Types.LONGVARBINARY || colType == Types.BLOB) && !(val instanceof byte[]))
								{
									destStmt.setBlob(
										c + columnOffset, 
										rs.wasNull() ? null : (Blob)val);
								}
								else if (colType == Types.CLOB)
								{
									destStmt.setClob(
										c + columnOffset, 
										rs.wasNull() ? null : (Clob)val);
								}
								else
								{
									destStmt.setObject(c + columnOffset, val);
								}
								
				        // Once the 'value' column is bound, its index column goes at the next
				        // position, filled with Util.truncate(value, 12), and later columns shift
				        // right by one.
				        if ( partialIndexTables.contains(table) && metadata.getColumnName(c).equalsIgnoreCase("value") )
				        {
									if ( ! usesIndexColumns( sourceDatabase.ServerType ) && 
										usesIndexColumns( targetDatabase.ServerType ) )
									{
									  // If we are copying values from a database that doesn't have index columns to one that does, we need to populate them!
						    	  
										String value = rs.getString(c);
				        	  	destStmt.setString(c + 1, Util.truncate(value, 12));
				        	  
										indexColumnOffset = 1;  // adding an extra column
									}
				        }
							}
							
							// Rows are inserted one statement at a time rather than in JDBC
							// batches.
							destStmt.execute();
							
							row++;
							
							// Progress refreshes on the first row, then every 100 rows for tables
							// over 1000 rows, otherwise every 10.
							if (row % (tableRows[i] > 1000 ? 100 : 10) == 0 || row == 1)
							{
								// The +1 ms keeps the divisor above zero; e.g. 5000 rows after
								// 9999 ms gives 5000000 / 10000 = 500 rows/s, and 45000 rows left
								// give 90 s, shown as "1m 30s".
								int rowsPerSecond = (int)(currentRow * 1000L / (System.currentTimeMillis() + 1 - startTime));
								int estTimeSecs = rowsPerSecond == 0 ? 0 : (totalRows - currentRow) / rowsPerSecond;
								
								updateProgress(
									currentRow * 100 / totalRows, 
									"Migrating data - estimated time remaining " + 
										formatTime(estTimeSecs),
									row * 100 / tableRows[i], 
									"Table '" + table + "' row " + row + 
										" of " + tableRows[i]);
							}
							
							// Intermediate commits bound transaction size; the remainder of each
							// table is committed after its loop.
							if (row % 1000 == 0)
							{
								destConnection.commit();
							}
							// Only successful rows advance currentRow, so failed rows never count
							// towards progress or speed.
							currentRow++;
						}
						catch (Exception ex)
						{
							errorCount++;
							System.out.println("table=" + table + " id=" + id + " row=" + row );
							if (ignoreErrors)
							{
								System.out.println(ex);
							}
							else
							{
								ex.printStackTrace();
								
								String[] opts = new String[] { "Abort", "Ignore", "Ignore All" };
								int res = MessageBox.showOptionDialog(
									parent, 
									"Database Migration",
									"An error occurred in the " + table + " table " +
										"(id " + id + "). " +
										"(Have you tried running housekeeping on the old database?)\n" +
										ex.getMessage(),
									opts,
									0);
								
								if (res == 2)
								{
									// ignoreErrors is declared inside the table loop, so "Ignore
									// All" lasts only until the current table finishes.
									ignoreErrors = true;
								}
								else if (res != 1)
								{
									throw ex;
								}
							}
						}
					}
					
					rs.close();
					
					destStmt.close();
					
					destConnection.commit();
			}
			
			// The Oracle sequence is advanced by temporarily setting its increment to maxId,
			// drawing one value, then restoring an increment of 1.
			if (targetDatabase.ServerType == DbConnectionInfo.SERVERTYPE_ORACLE)
			{
				// We need to get the maxId value out of the table and set it on the sequence in Oracle
				rs = srcStmt.executeQuery("SELECT maxid FROM maxId");
				// A missing maxId row yields 1, which, like any value of 1 or less, skips the
				// sequence change.
				int maxId = rs.next() ? rs.getInt(1) : 1;
				
				if (maxId > 1)
				{
					Statement stmt = destConnection.createStatement();
					
					// Alter the sequence (assumed to be called 'maxid'), to increment by maxId value
					stmt.execute("alter sequence maxid increment by " + maxId + " nocache");
					// Get the next value in the sequence (no one else is using it yet)
					stmt.executeQuery("select maxid.nextval from dual");
					// Bring the increment back to 1
					stmt.execute("alter sequence maxid increment by 1 nocache");
					
					stmt.close();
				}
				rs.close();
			}
		 
			srcStmt.close();
			
			if (errorCount > 0)
			{
				return "Migration completed with " + errorCount + 
					" errors (some data may be missing)";
			}
			else
			{
				return "Migration completed";
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			String err = e.getMessage(); 
			if (err == null || err.length() == 0) err = e.toString();
			return "Data Migration Failed: " + err;
		}
		finally
		{
			if (srcConnection != null) srcConnection.close();
			if (destConnection != null) destConnection.close();
		}
	}
	
	/**
	 * Picks the two largest units, e.g. 3725 s gives 62 minutes and 1 hour, so "1h 2m"; 90 s gives
	 * "1m 30s"; 45 s gives "45s".
	 */
	private String formatTime(int estTimeSecs)
	{
		int estTimeMins = estTimeSecs / 60;
		int estTimeHours = estTimeMins / 60;
		
		if (estTimeHours > 0)
			return Integer.toString(estTimeHours) + "h " + 
				Integer.toString(estTimeMins % 60) + "m";
		else if (estTimeMins > 0)
			return Integer.toString(estTimeMins) + "m " + 
				Integer.toString(estTimeSecs % 60) + "s";
		else
			return Integer.toString(estTimeSecs) + "s";
	}

	/**
	 * True for every server type except MySQL, i.e. whether the partial-index tables carry the
	 * extra index column.
	 */
	private boolean usesIndexColumns( int serverType )
	{
		return serverType != DbConnectionInfo.SERVERTYPE_MYSQL;
	}
}
