/*
 * Manages a product database's schema and maintenance across four SQL server types. The static
 * factory picks a server-specific subclass from the URL's server type, while the base class holds
 * shared maintenance queries, audit logging and the schema install/upgrade flow.
 * installOrUpdateSchema picks entries from the ascending schemaUpdates table by string comparison
 * with the current version. It runs readiness checks that fill primaryFieldSetID and
 * activeFieldSets for the later migration tasks, then runs the steps in a background Task. Each
 * script is rewritten for the target server by convertScript, which reads it through ScriptReader
 * and hands statements to abstract per-server hooks, then executeScript runs it statement by
 * statement.
 */
package telvabex.catdv.controlpanel.data;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import telvabex.catdv.controlpanel.ProcessUtils;
import telvabex.catdv.controlpanel.ProgressListener;
import telvabex.catdv.controlpanel.ServerConfiguration;
import telvabex.catdv.controlpanel.logic.DataMigrationDialog;
import telvabex.catdv.controlpanel.logic.DataMigrationTask;
import telvabex.catdv.controlpanel.logic.Schema71MigrationTask;
import telvabex.catdv.controlpanel.logic.Schema7MigrationTask;
import telvabex.catdv.controlpanel.logic.StatusMonitor;
import telvabex.util.ByRef;
import telvabex.util.Log;
import telvabex.util.MessageBox;
import telvabex.util.Task;
import telvabex.util.Util;

public abstract class DbManager
{
	/**
	 * Callback through which executeScript reports progress; UpgradeTask implements it and
	 * forwards to its own Task progress.
	 */
	interface IProgressListener
	{
		/**
		 * message may be null, as executeScript always passes null.
		 */
		void updateProgress(int percent, String message);
	}

	/**
	 * One step of the upgrade table: the version it brings the schema to, plus either a SQL script
	 * file name or a built-in task ID; each constructor sets only one of script and task.
	 */
	protected class SchemaUpdate
	{
		/**
		 * Values for supports: installOrUpdateSchema refuses to cross a SUPPORT_MYSQL_ONLY step
		 * unless the connection's ServerType equals 2.
		 */
		public static final int SUPPORT_MYSQL_ONLY = 0;
		public static final int SUPPORTS_ALL = 1;

		/* executable built-in updates */
		public static final int TASK_UPDATE_TO_395 = 1;
		/**
		 * Built-in task IDs stored in task and dispatched by the switch in UpgradeTask.perform,
		 * which throws for an ID with no case. They share numeric values with the supports
		 * constants but live in a different field.
		 */
		public static final int TASK_UPDATE_TO_418 = 2;

		/**
		 * Compared lexicographically with the stored schema version, so it must keep the same
		 * "d.dd" shape; for example "3.90" sorts before "4.00". It is null only for the
		 * fresh-install create script.
		 */
		public String version;
		/**
		 * File name resolved by findScriptFile; null for task entries.
		 */
		public String script;
		/**
		 * An Integer so that null marks script entries; the perform loop tests script first, then
		 * task.
		 */
		public Integer task;
		public int supports;

		/**
		 * Script step with its server support level.
		 */
		public SchemaUpdate(String version, String script, int supports)
		{
			this.version = version;
			this.script = script;
			this.supports = supports;
		}

		/**
		 * Task step; these are always treated as supported on every server type.
		 */
		public SchemaUpdate(String version, int task)
		{
			this.version = version;
			this.task = task;
			this.supports = SUPPORTS_ALL;
		}
	}

	/**
	 * Must stay sorted by ascending version, because installOrUpdateSchema appends every entry
	 * whose version is greater than the current one, in array order, and runs them in that order.
	 * For example, a database at "4.18" gets 4.19, 4.20, 4.21, 4.22 and 4.23, which is five steps.
	 */
	protected SchemaUpdate[] schemaUpdates =
	{
			new SchemaUpdate("2.01", "update_catdv201.sql", SchemaUpdate.SUPPORT_MYSQL_ONLY),
			new SchemaUpdate("2.02", "update_catdv202.sql", SchemaUpdate.SUPPORT_MYSQL_ONLY),
			new SchemaUpdate("3.01", "update_catdv301.sql", SchemaUpdate.SUPPORT_MYSQL_ONLY),
			new SchemaUpdate("3.02", "update_catdv302.sql", SchemaUpdate.SUPPORT_MYSQL_ONLY),
			new SchemaUpdate("3.03", "update_catdv303.sql", SchemaUpdate.SUPPORT_MYSQL_ONLY),
			new SchemaUpdate("3.04", "update_catdv304.sql", SchemaUpdate.SUPPORT_MYSQL_ONLY),
			new SchemaUpdate("3.05", "update_catdv305.sql", SchemaUpdate.SUPPORT_MYSQL_ONLY),
			new SchemaUpdate("3.06", "update_catdv306.sql", SchemaUpdate.SUPPORT_MYSQL_ONLY),
			new SchemaUpdate("3.07", "update_catdv307.sql", SchemaUpdate.SUPPORT_MYSQL_ONLY),
			new SchemaUpdate("3.08", "update_catdv308.sql", SchemaUpdate.SUPPORT_MYSQL_ONLY),
			new SchemaUpdate("3.09", "update_catdv309.sql", SchemaUpdate.SUPPORT_MYSQL_ONLY),
			new SchemaUpdate("3.10", "update_catdv310.sql", SchemaUpdate.SUPPORT_MYSQL_ONLY),
			new SchemaUpdate("3.11", "update_catdv311.sql", SchemaUpdate.SUPPORT_MYSQL_ONLY),
			new SchemaUpdate("3.12", "update_catdv312.sql", SchemaUpdate.SUPPORT_MYSQL_ONLY),
			new SchemaUpdate("3.13", "update_catdv313.sql", SchemaUpdate.SUPPORT_MYSQL_ONLY),
			new SchemaUpdate("3.20", "update_catdv320.sql", SchemaUpdate.SUPPORT_MYSQL_ONLY),
			new SchemaUpdate("3.21", "update_catdv321.sql", SchemaUpdate.SUPPORT_MYSQL_ONLY),
			new SchemaUpdate("3.22", "update_catdv322.sql", SchemaUpdate.SUPPORT_MYSQL_ONLY),
			new SchemaUpdate("3.23", "update_catdv323.sql", SchemaUpdate.SUPPORTS_ALL),
			new SchemaUpdate("3.24", "update_catdv324.sql", SchemaUpdate.SUPPORTS_ALL),
			new SchemaUpdate("3.25", "update_catdv325.sql", SchemaUpdate.SUPPORTS_ALL),
			new SchemaUpdate("3.26", "update_catdv326.sql", SchemaUpdate.SUPPORTS_ALL),
			new SchemaUpdate("3.90", "update_catdv390.sql", SchemaUpdate.SUPPORTS_ALL),
			new SchemaUpdate("3.95", SchemaUpdate.TASK_UPDATE_TO_395),
			new SchemaUpdate("4.00", "update_catdv400.sql", SchemaUpdate.SUPPORTS_ALL),
			new SchemaUpdate("4.01", "update_catdv401.sql", SchemaUpdate.SUPPORTS_ALL),
			new SchemaUpdate("4.02", "update_catdv402.sql", SchemaUpdate.SUPPORTS_ALL),
			new SchemaUpdate("4.03", "update_catdv403.sql", SchemaUpdate.SUPPORTS_ALL),
			new SchemaUpdate("4.04", "update_catdv404.sql", SchemaUpdate.SUPPORTS_ALL),
			new SchemaUpdate("4.05", "update_catdv405.sql", SchemaUpdate.SUPPORTS_ALL),
			new SchemaUpdate("4.06", "update_catdv406.sql", SchemaUpdate.SUPPORTS_ALL),
			new SchemaUpdate("4.07", "update_catdv407.sql", SchemaUpdate.SUPPORTS_ALL),
			new SchemaUpdate("4.08", "update_catdv408.sql", SchemaUpdate.SUPPORTS_ALL),
			new SchemaUpdate("4.09", "update_catdv409.sql", SchemaUpdate.SUPPORTS_ALL),
			new SchemaUpdate("4.10", "update_catdv410.sql", SchemaUpdate.SUPPORTS_ALL),
			new SchemaUpdate("4.11", "update_catdv411.sql", SchemaUpdate.SUPPORTS_ALL),
			new SchemaUpdate("4.12", "update_catdv412.sql", SchemaUpdate.SUPPORTS_ALL),
			new SchemaUpdate("4.17", "update_catdv417.sql", SchemaUpdate.SUPPORTS_ALL),
			new SchemaUpdate("4.18", SchemaUpdate.TASK_UPDATE_TO_418),
			new SchemaUpdate("4.19", "update_catdv419.sql", SchemaUpdate.SUPPORTS_ALL),
			new SchemaUpdate("4.20", "update_catdv420.sql", SchemaUpdate.SUPPORTS_ALL),
			new SchemaUpdate("4.21", "update_catdv421.sql", SchemaUpdate.SUPPORTS_ALL),
			new SchemaUpdate("4.22", "update_catdv422.sql", SchemaUpdate.SUPPORTS_ALL),
			new SchemaUpdate("4.23", "update_catdv423.sql", SchemaUpdate.SUPPORTS_ALL),
	};

	/**
	 * Owner window for dialogs and background tasks.
	 */
	protected Frame parent;
	/**
	 * Parsed from the URL given to create; its Database is the configured database name that
	 * script connections are redirected to.
	 */
	protected DbConnectionInfo dbConnInfo;
	protected ServerConfiguration serverConfig;
	/**
	 * Filled by the readiness checks in installOrUpdateSchema for schemas below 4.20 and passed to
	 * the migration tasks; it stays null on a fresh install.
	 */
	private Integer primaryFieldSetID;
	/**
	 * Created anew on each upgrade call and filled by the readiness check; only the 3.95 and 4.18
	 * tasks receive it.
	 */
	private Set<String> activeFieldSets;

	/**
	 * installOrUpdateSchema offers a backup only when supportsBackupRestore is true.
	 */
	public boolean supportsBackupRestore = false;
	public boolean supportsStartStop = false;

	/**
	 * Asks each of the four server-specific subclasses to load its driver; every connection in
	 * this class is opened through DriverManager.
	 */
	static public void initialise()
	{
		DbManager_MySQL.loadDriver();
		DbManager_H2.loadDriver();
		DbManager_SqlServer.loadDriver();
		DbManager_Oracle.loadDriver();
	}

	public static DbManager create(Frame parent, String dbUrl)
	{
		// The URL is parsed once and the subclass is chosen by ServerType; any other type falls
		// out of the switch into IllegalArgumentException.
		DbConnectionInfo dbConnInfo = new DbConnectionInfo(dbUrl);
		switch (dbConnInfo.ServerType)
		{
			case DbConnectionInfo.SERVERTYPE_EMBEDDED: return new DbManager_H2(parent, dbConnInfo);
			case DbConnectionInfo.SERVERTYPE_MYSQL: return new DbManager_MySQL(parent, dbConnInfo);
			case DbConnectionInfo.SERVERTYPE_ORACLE: return new DbManager_Oracle(parent, dbConnInfo);
			case DbConnectionInfo.SERVERTYPE_SQLSERVER: return new DbManager_SqlServer(parent, dbConnInfo);
		}
		throw new IllegalArgumentException("Database server type not supported");
	}

	/*==========================================================================
	 * CONSTRUCTOR
	 *==========================================================================*/

	protected DbManager(Frame parent, DbConnectionInfo dbConnInfo)
	{
		this.parent = parent;
		this.dbConnInfo = dbConnInfo;
		// Settings come from the shared ServerConfiguration singleton; the maintenance methods
		// connect with its database URL, not with dbConnInfo.
		this.serverConfig = ServerConfiguration.getInstance();
	}

	/**
	 * Returns the scripting connection info, pointed at the configured database
	 */
	public DbConnectionInfo getAdminConnectionInfo()
	{
		// The subclass result is modified in place: its Database is replaced by the configured
		// name so that scripts run against the configured database.
		DbConnectionInfo adminConnection = getConnectionInfoForScripts();
		adminConnection.Database = dbConnInfo.Database;

		return adminConnection;
	}

	/**
	 * Instance hook for maintenance connections; performSchemaChecks, executeScript and
	 * getCurrentSchemaVersion are static and call DriverManager directly instead.
	 */
	protected Connection getConnection(String dbUrl) throws SQLException
	{
		return DriverManager.getConnection(dbUrl);
	}

	// abstract methods, supported by subclasses where relevant

	public abstract void startDatabaseServer(ProgressListener monitor);

	public abstract void stopDatabaseServer(ProgressListener monitor);

	/**
	 * installOrUpdateSchema calls this synchronously after the user agrees, before any script
	 * runs.
	 */
	public abstract void backupDatabase();

	public abstract void restoreDatabase();

	/**
	 * Connection details used for scripts and migration; both callers treat null as a cancel and
	 * return without changing anything.
	 */
	abstract protected DbConnectionInfo getConnectionInfoForScripts();

	/*==========================================================================
	 * IMPLEMENTATION
	 *==========================================================================*/

	public String copyArchiveStatus() throws Exception
	{
		Connection conn = null;
		try
		{
			// Copies an archive status onto sourceMedia rows that share a file directory and name
			// with a row that already has one. The update only touches rows whose status is still
			// null, so when two source rows share a path with different statuses, the one read
			// first wins.
			conn = getConnection(serverConfig.getDatabaseURL());
			Statement sql = conn.createStatement();

			List<String> fileDirs = new ArrayList<String>();
			List<String> fileNames = new ArrayList<String>();
			List<String> archiveStatuses = new ArrayList<String>();

			// All source rows are read into lists, and the query statement closed, before any
			// update runs.
			ResultSet rset = sql.executeQuery("SELECT fileDir,fileName,archiveStatus FROM sourceMedia WHERE archiveStatus IS NOT NULL");
			while (rset.next())
			{
				fileDirs.add(rset.getString(1));
				fileNames.add(rset.getString(2));
				archiveStatuses.add(rset.getString(3));
			}
			sql.close();

			int originalCount = fileDirs.size();
			int updateCount = 0;

			PreparedStatement stmt = conn.prepareStatement("UPDATE sourceMedia SET archiveStatus=? WHERE fileDir=? AND fileName=? AND archiveStatus IS NULL");
			for (int i = 0; i < originalCount; i++)
			{
				stmt.setString(1, archiveStatuses.get(i));
				stmt.setString(2, fileDirs.get(i));
				stmt.setString(3, fileNames.get(i));
				// Sums the rows changed. For example, 2 source rows matching 3 rows without a
				// status give "from 2 clips to 3 others".
				updateCount += stmt.executeUpdate();
			}

			sql.close();

			// With no source rows, the method returns this notice without writing an audit entry.
			if (0 == originalCount)
			{
				return "There are no clips with an archive status set";
			}

			String msg = "Propagated archive status from " + originalCount + " clips to " + updateCount + " others with the same file path";
			logAction(3, "Copy archive status", msg, updateCount);
			return msg;
		}
		finally
		{
			if (conn != null) conn.close();
		}
	}

	public String emptyRecycleBin() throws Exception
	{
		Connection conn = null;
		try
		{
			conn = getConnection(serverConfig.getDatabaseURL());
			Statement sql = conn.createStatement();
			// Removes recycle-bin clips, meaning those with catalogID 0. Rows in clipUsage,
			// metaclip and clipField that point at them from either side of each link go first,
			// then the clips themselves, so no dependent row is left referring to a deleted clip.
			sql.executeUpdate("DELETE FROM clipUsage WHERE seqId IN (SELECT id FROM clip WHERE catalogID=0)");
			sql.executeUpdate("DELETE FROM clipUsage WHERE srcClipId IN (SELECT id FROM clip WHERE catalogID=0)");
			sql.executeUpdate("DELETE FROM metaclip WHERE metaClipID IN (SELECT id FROM clip WHERE catalogID=0)");
			sql.executeUpdate("DELETE FROM metaclip WHERE subClipId IN (SELECT id FROM clip WHERE catalogID=0)");
			sql.executeUpdate("DELETE FROM clipField WHERE clipID IN (SELECT id FROM clip WHERE catalogID=0)");
			int trashClips = sql.executeUpdate("DELETE FROM clip WHERE catalogID=0");
			sql.close();

			// Only the clip count is reported and logged, with audit type 1.
			logAction(1, "Recycle bin", "Cleaned " + trashClips + " clips", trashClips);
			return "Delete " + trashClips + " clips from the recycle bin";
		}
		finally
		{
			// Close errors are printed, not thrown, so they cannot hide an exception from the try
			// block.
			try { if (conn != null) conn.close(); } catch (Exception e) { e.printStackTrace(); }
		}
	}

	public void invalidateSettingsCache() throws Exception
	{
		Connection conn = null;
		try
		{
			conn = getConnection(serverConfig.getDatabaseURL());
			Statement stmt = conn.createStatement();
			// Bumps the counter in row 1 of cacheSet. When no row was updated, the row is created
			// with version 1, so the first call on an empty table leaves 1 and later calls give 2,
			// 3 and so on.
			int rows = stmt.executeUpdate("UPDATE cacheSet SET version = version + 1 WHERE id = 1");
			if (0 == rows)
			{
				stmt.executeUpdate("INSERT INTO cacheSet (id, version) VALUES (1,1)");
			}
			stmt.close();
		}
		finally
		{
			try { if (conn != null) conn.close(); } catch (Exception e) { e.printStackTrace(); }
		}
	}

	public void logAction(int type, String action, String details, int numClips)
	{
		try
		{
			// Writes one auditLog row on its own connection. Every failure, including a failed
			// connection, is printed and swallowed, so callers never see it.
			String logHost = null;

			// If the local host name cannot be resolved, host is stored as null and logging
			// continues.
			try { logHost = InetAddress.getLocalHost().getHostName(); } catch (Exception e) { e.printStackTrace(); }

			Connection conn = getConnection(serverConfig.getDatabaseURL());
			PreparedStatement logStmt = conn.prepareStatement("INSERT INTO auditLog (time,userID,logUser,host,action,details,type,numClips) VALUES(?,?,?,?,?,?,?,?)");
			// Time is stored as epoch milliseconds, userID is always SQL NULL and logUser is the
			// local OS account name.
			logStmt.setLong(1, System.currentTimeMillis());
			logStmt.setNull(2, java.sql.Types.INTEGER);
			logStmt.setString(3, System.getProperty("user.name"));
			logStmt.setString(4, logHost);
			logStmt.setString(5, action);
			logStmt.setString(6, details);
			// type is narrowed to short; the callers shown pass 1 and 3.
			logStmt.setShort(7, (short) type);
			logStmt.setInt(8, numClips);
			logStmt.executeUpdate();
			logStmt.close();
			conn.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Builds the list of steps, asks the user to stop the server and optionally back up, then runs
	 * the steps in a background UpgradeTask. A failed readiness check or a cancel at any prompt
	 * returns with nothing applied. It throws IllegalArgumentException before the server is
	 * stopped when a needed step is MySQL-only on another server type, or when no step is newer
	 * than currentSchema.
	 */
	public void installOrUpdateSchema(final String currentSchema)
	{
		// determine which scripts need to be executed to bring DB up to date
		// note: setting this.primaryFieldSetID
		ArrayList<SchemaUpdate> requiredUpdates = new ArrayList<SchemaUpdate>();
		boolean installNewDatabase = (null == currentSchema);

		if (installNewDatabase)
		{
			requiredUpdates.add(new SchemaUpdate(null, "create_catdv.sql", SchemaUpdate.SUPPORTS_ALL));
		}
		else
		{
			// upgrade schema to latest version
			ByRef<Integer> byRefPrimaryFieldSetID = new ByRef<Integer>();

			activeFieldSets = new HashSet<String>();

			// Uses string comparison: below "4.00" (for example "3.26") runs the
			// Schema7MigrationTask check, and from "4.00" up to below "4.20" (for example "4.18")
			// runs the Schema71MigrationTask check. From "4.20" on, neither runs and
			// primaryFieldSetID keeps any earlier value.
			if (0 > currentSchema.compareTo("4.00"))
			{
				if (!Schema7MigrationTask.checkServer7Readiness(parent, serverConfig.getDatabaseURL(), byRefPrimaryFieldSetID, activeFieldSets)) return;
				this.primaryFieldSetID = byRefPrimaryFieldSetID.value;
			}
			else if (0 > currentSchema.compareTo("4.20"))
			{
				if (!Schema71MigrationTask.checkServer71Readiness(parent, serverConfig.getDatabaseURL(), byRefPrimaryFieldSetID, activeFieldSets)) return;
				this.primaryFieldSetID = byRefPrimaryFieldSetID.value;
			}

			// add newer schema updates to list of scripts to run
			for (int i = 0; i < schemaUpdates.length; i++)
			{
				SchemaUpdate schemaUpdate = schemaUpdates[i];

				// The MySQL-only test throws on the first unsupported newer step, so the task is
				// never started with a partial list.
				if (0 > currentSchema.compareTo(schemaUpdate.version))
				{
					if ((SchemaUpdate.SUPPORT_MYSQL_ONLY == schemaUpdate.supports) && (2 != this.dbConnInfo.ServerType))
					{
						throw new IllegalArgumentException("Upgrading from schema version" + currentSchema + " not supported on this database server");
					}
					requiredUpdates.add(schemaUpdate);
				}
			}
		}

		// Reached, for example, when currentSchema is "4.23" or later, since no entry compares
		// greater.
		if (0 == requiredUpdates.size())
		{
			throw new IllegalArgumentException("No available script to update from " + currentSchema + " found");
		}

		// unless already stopped, shut down server
		if (3 != StatusMonitor.getInstance().getServerStatus(false, false).status)
		{
			if (!MessageBox.askOKCancel(parent, "Update Schema", "CatDV Server needs to be stopped to update the schema"))
			{
				return;
			}
			ProcessUtils.stopCatDVServer(parent, null);
			MessageBox.showMessage(parent, "Update Schema", "Please wait for CatDV Server to stop before updating the database schema.");
		}

		// offer to back up database

		if (supportsBackupRestore && (currentSchema != null) && MessageBox.askYesNo(parent, "Update Schema", "It is recommended that you back up the catdv database BEFORE\nupdating the schema. Perform a backup now?"))
		{
			backupDatabase();
		}

		DbConnectionInfo scriptingConnInfo = getConnectionInfoForScripts();
		// A null result from the subclass is a cancel. For upgrades the connection is then pointed
		// at the configured database; a fresh install keeps the subclass's database until the
		// create script has run.
		if (scriptingConnInfo == null) return;

		if (!installNewDatabase)
		{
			scriptingConnInfo.Database = dbConnInfo.Database;
		}

		// execute scripts in background thread

		class UpgradeTask extends Task implements IProgressListener
		{
			UpgradeTask()
			{
				super("Install/Update Schema", "Applying database schema. This may take a while to complete.", true);
			}

			/**
			 * Exposes Task's progress method as IProgressListener, so executeScript and the
			 * migration tasks can report through it.
			 */
			@Override
			public void updateProgress(int percent, String message)
			{
				super.updateProgress(percent, message);
			}

			@Override
			public String perform() throws Exception
			{
				// Runs the steps in order on the background thread and re-reads the stored version
				// after each. A step is skipped when the stored version already reaches its
				// target, for example when an earlier script moved it further. Only the first
				// script warning is kept and appended to the success message. Any failure is
				// rethrown naming the step version, which prints as "null" for the fresh-install
				// script.
				SchemaUpdate schemaUpdate = null;
				String warning = null;
				String currentSchemaVersion = currentSchema;

				try
				{
					for (int i = 0; i < requiredUpdates.size(); i++)
					{
						schemaUpdate = requiredUpdates.get(i);
						// The overall percent is the step index share, so five steps report 0, 20,
						// 40, 60 and 80.
						updateProgress(i * 100 / requiredUpdates.size(), schemaUpdate.version == null ? "Installing latest schema" : "Applying " + schemaUpdate.version + " update");
						if ((currentSchemaVersion == null) || (0 > currentSchemaVersion.compareTo(schemaUpdate.version)))
						{
							// run all updates appropriate for this database server

							if (schemaUpdate.script != null)
							{
								// locate script file and apply to database

								File scriptfile = findScriptFile(schemaUpdate.script);

								// The converted copy goes to a temp file named after the script.
								// It is deleted in finally once read, so only the in-memory text
								// reaches executeScript.
								File convertedScriptFile = File.createTempFile(scriptfile.getName().replace(".sql", ""), ".sql");

								String script;
								try
								{
									// Converted for the scripting connection's server type, while
									// database-name rewrites use dbConnInfo.
									convertScript(scriptfile, convertedScriptFile, scriptingConnInfo.ServerType);

									script = loadFile(convertedScriptFile);
								}
								finally
								{
									convertedScriptFile.delete();
								}
								Log.out("Executing SQL script '" + scriptfile.getName() + "'");
								String scriptWarning = executeScript(scriptingConnInfo.getUrl(), script, this);
								if (warning == null) warning = scriptWarning;
							}
							else if (schemaUpdate.task != null)
							{
								/* run Java task */
								Runnable updateTask = null;
								switch (schemaUpdate.task.intValue())
								{
									case SchemaUpdate.TASK_UPDATE_TO_395:
										Log.out("Executing built-in task 'Update to 3.95'");
										// The anonymous subclass routes the migration task's
										// progress into this task's progress.
										updateTask = new Schema7MigrationTask(scriptingConnInfo, primaryFieldSetID, activeFieldSets)
										{
											@Override
											protected void onProgressUpdate(int percentage, String message)
											{
												UpgradeTask.this.updateProgress(percentage, message);
											}
										};
										break;
									case SchemaUpdate.TASK_UPDATE_TO_418:
										Log.out("Executing built-in task 'Update to 4.18'");
										updateTask = new Schema71MigrationTask(scriptingConnInfo, primaryFieldSetID, activeFieldSets)
										{
											@Override
											protected void onProgressUpdate(int percentage, String message)
											{
												UpgradeTask.this.updateProgress(percentage, message);
											}
										};
										break;
									default:
										throw new Exception("Unknown task type in schema update table");
								}
								// Runs synchronously on this background thread, so the next step
								// starts only after it returns.
								updateTask.run();
							}
						}

						// After the fresh-install script, this and all later connections in the
						// loop, including the version read below, use the configured database
						// name.
						if (currentSchema == null)
						{
							// after installing a new database, switch to the configured database
							scriptingConnInfo.Database = dbConnInfo.Database;
						}

						// Read from the database after every step rather than taken from the
						// table, so the success message reports what was actually stored.
						currentSchemaVersion = getCurrentSchemaVersion(scriptingConnInfo.getUrl());
					}

					String msg = "Successfully updated database schema to version " + currentSchemaVersion + ".";
					if (warning != null) msg = msg + "\n" + warning;

					return msg;
				}
				catch (Exception ex)
				{
					throw new Exception(ex.toString() + " while processing update " + schemaUpdate.version, ex);
				}
			}
		}

		Task task = new UpgradeTask();
		task.performInThread(parent);
	}

	public void migrateSQLData()
	{
		// Asks for a source database and refuses it when it matches the target by server type,
		// host and database name. A cancelled dialog or a null scripting connection returns
		// without doing anything.
		DataMigrationDialog connectionDialog = new DataMigrationDialog();
		if (connectionDialog.showDialog())
		{
			DbConnectionInfo srcConnectionInfo = connectionDialog.getConnectionInfo();
			DbConnectionInfo targetConnectionInfo = getConnectionInfoForScripts();
			if (targetConnectionInfo == null) return;

			// The target is the scripting connection pointed at the configured database, the same
			// way as for upgrades.
			targetConnectionInfo.Database = dbConnInfo.Database;

			if (srcConnectionInfo.ServerType == targetConnectionInfo.ServerType
					&& srcConnectionInfo.Host.equals(targetConnectionInfo.Host)
					&& srcConnectionInfo.Database.equals(targetConnectionInfo.Database))
			{
				MessageBox.showError(parent, "Invalid Migration Source", "You have selected the currently active database as the source of migration data.\n" +
						"You need to select the database you want to migrate data from.");
				return;
			}

			// if running, shut down server
			if (1 == StatusMonitor.getInstance().getServerStatus(false, false).status)
			{
				if (!MessageBox.askOKCancel(parent, "Shutdown CatDV Server?", "CatDV Server must be shut down before performing the migration. Shut down now?"))
				{
					return;
				}
				ProcessUtils.stopCatDVServer(parent, null);
			}

			// start task
			DataMigrationTask migrateTask = new DataMigrationTask(parent, srcConnectionInfo, targetConnectionInfo);
			migrateTask.performInThread(parent);
		}
	}

	public static String performSchemaChecks(boolean detailed) throws Exception
	{
		// Static report on a fresh DriverManager connection. The short form returns only the first
		// version row as "first column: second column"; the detailed form adds product and driver
		// versions and catalog and clip counts.
		Connection conn = null;
		StringBuffer buff = new StringBuffer();

		try
		{
			conn = DriverManager.getConnection(ServerConfiguration.getInstance().getDatabaseURL());

			if (detailed)
			{
				DatabaseMetaData dbInfo = conn.getMetaData();
				buff.append("Database: ").append(dbInfo.getDatabaseProductName()).append(" ").append(dbInfo.getDatabaseProductVersion()).append("\n");
				String ver = dbInfo.getDriverVersion();
				// Keeps the driver version only up to " (", so "A (B)" becomes "A"; a version
				// without that text is kept whole.
				if (ver.indexOf(" (") > 0) ver = ver.substring(0, ver.indexOf(" ("));
				buff.append("Driver: ").append(ver).append("\n");

				Statement sql = conn.createStatement();
				ResultSet rset = sql.executeQuery("SELECT * FROM version");
				if (rset.next()) buff.append(rset.getString(1)).append(": ").append(rset.getString(2)).append("\n");

				rset = sql.executeQuery("SELECT COUNT(*) FROM catalog");
				rset.next();
				int catalogCount = rset.getInt(1);

				rset = sql.executeQuery("SELECT COUNT(*) FROM clip");
				rset.next();
				int clipCount = rset.getInt(1);

				buff.append("Content summary: ").append(catalogCount).append(" catalog(s), ").append(clipCount).append(" clip(s)\n");

				sql.close();
				conn.close();
			}
			else
			{
				Statement sql = conn.createStatement();
				ResultSet rset = sql.executeQuery("SELECT * FROM version");
				if (rset.next()) buff.append(rset.getString(1)).append(": ").append(rset.getString(2)).append("\n");
				sql.close();
				conn.close();
			}

			return buff.toString();
		}
		finally
		{
			if (conn != null) conn.close();
		}
	}

	protected static String executeScript(String url, String text, IProgressListener progressListener) throws SQLException
	{
		// Splits the text into lines, skips blank and "--" lines, joins the rest with single
		// spaces, and executes a statement each time a line ends with ";", with that semicolon
		// removed. So "UPDATE t" followed by "SET a=1;" runs as "UPDATE t SET a=1". A semicolon in
		// the middle of a line does not end a statement. Leftover text with no final ";" raises
		// IllegalArgumentException after the earlier statements have already run.
		Connection conn = null;
		Statement stmt = null;

		try
		{
			conn = DriverManager.getConnection(url);
			stmt = conn.createStatement();

			StringBuffer buffer = new StringBuffer();

			String[] lines = Util.splitLines(text);
			for (int i = 0; i < lines.length; i++)
			{
				String line = lines[i].trim();

				if (!(line.startsWith("--") || line.length() == 0))
				{
					if (buffer.length() > 0) buffer.append(" ");
					buffer.append(line);

					if (line.endsWith(";"))
					{
						String sql = buffer.substring(0, buffer.length() - 1); // strip final ';'
						System.out.println(sql);
						stmt.execute(sql);

						buffer.setLength(0);
						if (progressListener != null) progressListener.updateProgress(i * 100 / lines.length, null);
					}
				}
			}

			if (buffer.length() > 0)
			{
				throw new IllegalArgumentException("Final statement isn't terminated with a semicolon");
			}

			// JDBC clears a Statement's warnings each time it executes, so this sees only warnings
			// from the last statement; it returns them as text, or null when there are none.
			SQLWarning warning = stmt.getWarnings();
			if (warning != null)
			{
				warning.printStackTrace();
				return warning.toString();
			}

			return null;
		}
		finally
		{
			if (stmt != null) stmt.close();
			if (conn != null) conn.close();
		}
	}

	protected static String getCurrentSchemaVersion(String url) throws SQLException
	{
		Connection conn = null;
		Statement stmt = null;

		try
		{
			// Reads the version of the 'DB Schema' row on a new connection to url. Precondition:
			// the row must exist, because next() is not checked.
			conn = DriverManager.getConnection(url);
			stmt = conn.createStatement();

			ResultSet rset;
			Statement sql = conn.createStatement();
			rset = sql.executeQuery("SELECT version FROM version WHERE type='DB Schema'");
			rset.next();
			String installedSchema = rset.getString(1);
			rset.close();

			return installedSchema;
		}
		finally
		{
			if (stmt != null) stmt.close();
			if (conn != null) conn.close();
		}
	}

	private File findScriptFile(String script)
	{
		// Searches in this order: the directory from the catdv.sqlscripts system property, or the
		// install path when that is unset; then the default install path; then install/mysql under
		// the first directory. The first existing file wins, and the error names only the first
		// directory.
		String dir = System.getProperty("catdv.sqlscripts");
		if (dir == null) dir = serverConfig.getInstallPath();

		File file = new File(dir, script);
		if (!file.exists()) file = new File(ServerConfiguration.getDefaultInstallPath(), script);
		if (!file.exists()) file = new File(dir + File.separator + "install" + File.separator + "mysql", script);

		if (file.exists()) return file;

		throw new RuntimeException("Failed to locate " + script + " in " + dir);
	}

	protected String loadFile(File file) throws IOException
	{
		// Reads line by line and rejoins with "\n", so every line ending becomes "\n" and
		// non-empty text always ends with one; FileReader uses the platform default charset.
		BufferedReader reader = new BufferedReader(new FileReader(file));
		StringBuffer builder = new StringBuffer();

		String line;
		try
		{
			while ((line = reader.readLine()) != null)
			{
				builder.append(line).append("\n");
			}
		}
		finally
		{
			reader.close();
		}
		return builder.toString();
	}

	/**
	 * One foreign key found by createOrAlterTable: the column in the referring table and the
	 * referenced table. outputReferences turns these into constraints at the end of the converted
	 * script.
	 */
	protected class TableReference
	{
		public String foreignKeyColumn;
		public String targetTable;
	}

	// ScriptReader reads a generic SQL script, skipping comments and honouring #if/#else/#end server type directives
	class ScriptReader
	{
		private BufferedReader reader;
		private int targetServerType;
		/**
		 * currentScriptTarget is the server type of an open "#if X" block, or 0 when none is open;
		 * excludeServerType is the type excluded by "#if !X" or by the "#else" of "#if X", or 0.
		 */
		private int currentScriptTarget = 0;
		private int excludeServerType = 0;
		/**
		 * Counts every physical line read, including directives and skipped lines.
		 */
		private int lineNumber = 0;

		/**
		 * close() closes the wrapped reader.
		 */
		public ScriptReader(BufferedReader reader, int targetServerType)
		{
			this.reader = reader;
			this.targetServerType = targetServerType;
		}

		/**
		 * Returns the next line applicable to the target server type, or null at end of file.
		 * Directive lines are consumed; passthrough is set when the line is to be copied unchanged.
		 */
		public String readLine(ByRef<Boolean> passthrough) throws IOException
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				lineNumber++;
				String trimmedLine = line.trim();

				// Reset for each line, so the flag never carries over from the previously returned
				// line.
				passthrough.value = false;

				if (trimmedLine.length() == 0 || trimmedLine.startsWith("--")
						|| trimmedLine.equals("/***") || trimmedLine.equals("***/")) continue;

				if (trimmedLine.startsWith("#if"))
				{
					// Directives do not nest: a new "#if" overwrites the open state, and "#end"
					// clears both. Names are mapped by DbConnectionInfo.lookupServerType.
					String serverTypeName = trimmedLine.substring(3).trim();
					if (serverTypeName.startsWith("!"))
					{
						excludeServerType = DbConnectionInfo.lookupServerType(serverTypeName.substring(1));
					}
					else
					{
						currentScriptTarget = DbConnectionInfo.lookupServerType(serverTypeName);
					}
					continue;
				}

				if (trimmedLine.startsWith("#else"))
				{
					// "#else" turns "#if X" into "every type except X".
					excludeServerType = currentScriptTarget;
					currentScriptTarget = 0;
					continue;
				}

				if (trimmedLine.startsWith("#end"))
				{
					currentScriptTarget = 0;
					excludeServerType = 0;
					continue;
				}

				// skip lines that are excluded for current database server type

				if (0 != currentScriptTarget && currentScriptTarget != targetServerType) continue;

				// Lines in a block for another server were skipped just above; here, lines in a
				// block that excludes the target are skipped. Passthrough marks lines inside a
				// block for the target itself, every line when the target is MySQL, and lines in a
				// block that excludes MySQL. For example, with an H2 target on "#if X ... #else
				// ... #end" where X maps to MySQL, the first block is skipped and the else lines
				// return with passthrough true.
				if (excludeServerType == targetServerType) continue;
				if (currentScriptTarget == targetServerType) passthrough.value = true;

				if (targetServerType == DbConnectionInfo.SERVERTYPE_MYSQL) passthrough.value = true;
				if (excludeServerType == DbConnectionInfo.SERVERTYPE_MYSQL) passthrough.value = true;

				return line;
			}

			return null;
		}

		/**
		 * Number of physical lines consumed so far.
		 */
		public int getLineNumber()
		{
			return lineNumber;
		}

		// delegates to BufferedReader
		public void close() throws IOException
		{
			reader.close();
		}
	}

	public void convertScript(File inFile, File outFile, int serverType) throws IOException
	{
		// Rewrites a generic script into outFile for serverType. Passthrough lines are copied
		// trimmed. Other lines are routed by leading keyword to the table, insert and update
		// converters; DROP and DELETE lines are copied, and any other non-passthrough line is
		// dropped. For non-MySQL servers, the foreign keys found in table definitions are written
		// at the end, after every table statement.
		ScriptReader in = new ScriptReader(new BufferedReader(new FileReader(inFile)), serverType);
		PrintStream out = new PrintStream(outFile);
		Map<String, List<TableReference>> references = new Hashtable<String, List<TableReference>>();
		ByRef<Boolean> passthrough = new ByRef<Boolean>(false);

		String rawLine;
		while ((rawLine = in.readLine(passthrough)) != null)
		{
			String line = rawLine.trim();
			if (passthrough.value)
			{
				if (serverType == DbConnectionInfo.SERVERTYPE_MYSQL)
				{
					// For MySQL, the hard-coded catdv name in USE, CREATE DATABASE and GRANT lines
					// is replaced with the configured database name.
					if (line.startsWith("USE catdv"))
					{
						line = "USE " + dbConnInfo.Database + ";";
					}
					else if (line.startsWith("CREATE DATABASE"))
					{
						// replace swaps every "catdv" in the line, not only the database name.
						line = line.replace("catdv", dbConnInfo.Database);
					}
					else if (line.startsWith("GRANT"))
					{
						line = line.replace("ON catdv", "ON " + dbConnInfo.Database);
					}
				}

				out.println(line);
			}
			else if (line.startsWith("CREATE TABLE") || line.startsWith("ALTER TABLE"))
			{
				createOrAlterTable(line, references, in, out);
			}
			else if (line.startsWith("INSERT"))
			{
				insertRow(line, out);
			}
			else if (line.startsWith("UPDATE"))
			{
				updateRow(line, in, out);
			}
			else if (line.startsWith("DROP"))
			{
				out.println(line);
			}
			else if (line.startsWith("DELETE"))
			{
				out.println(line);
			}
		}

		if (serverType != DbConnectionInfo.SERVERTYPE_MYSQL) outputReferences(references, in, out);

		out.println();
		in.close();
		out.close();
	}

	protected void createOrAlterTable(String createOrUpdateStmtLine, Map<String, List<TableReference>> references, ScriptReader in, PrintStream out) throws IOException
	{
		// Consumes the rest of a multi-line CREATE TABLE or ALTER TABLE from in and writes the
		// server form. The header is split on spaces, tabs and ";", so "CREATE TABLE clip (" gives
		// the table name "clip" at index 2.
		boolean isAlterTable = createOrUpdateStmtLine.startsWith("ALTER");
		String[] fields = createOrUpdateStmtLine.split("[ \t;]");

		String tableName = fields[2];

		// A CREATE of maxId is replaced by the subclass's sequence. Its body lines are not read
		// here, so they are left to convertScript's loop.
		if (!isAlterTable && tableName.equals("maxId"))
		{
			createMaxIdSequence(out);
			return;
		}

		// Special case for renaming a table
		if (isAlterTable && fields.length >= 6 && fields[3].startsWith("RENAME"))
		{
			// "ALTER TABLE a RENAME TO b;" splits into six fields, with the new name at index 5.
			out.println(getRenameTable(tableName, fields[5]));
			return;
		}

		List<String> columns = new ArrayList<String>();
		List<String> indexes = new ArrayList<String>();
		ByRef<Boolean> passthrough = new ByRef<Boolean>(false);
		boolean endOfStatement = false;
		String tableEngine = null;
		Map<String, Integer> columnIndex = new HashMap<String, Integer>();

		String rawLine;
		// Reads body lines until one starts with ")" and ends with ";", or any line ends with ";".
		while (!endOfStatement && (rawLine = in.readLine(passthrough)) != null)
		{
			String line = rawLine.trim();

			if (line.startsWith(")") && line.endsWith(";"))
			{
				// Text between ")" and ";" is kept as tableEngine, so ") ENGINE=X;" gives "
				// ENGINE=X" with its leading space, and a bare ");" leaves it null.
				if (line.length() > 2) tableEngine = line.substring(1, line.length() - 1);
				endOfStatement = true;
				continue;
			}

			// A trailing "," or ";" is removed; a ";" ends the statement after this line.
			if (line.endsWith(",") || line.endsWith(";"))
			{
				endOfStatement = line.endsWith(";");
				line = line.substring(0, line.length() - 1);
			}

			if (passthrough.value)
			{
				// Passthrough lines inside a table body are kept verbatim as entries.
				columns.add(line);
				continue;
			}

			fields = line.split("[ \t]");
			int field = 0;

			String alteration = "";
			String oldName = null;

			if (isAlterTable)
			{
				// ALTER body lines start with an action word, kept with a trailing space as a
				// prefix such as "ADD ". For CHANGE, the optional COLUMN is skipped and the old
				// name is taken, so "CHANGE COLUMN a b INT" gives oldName "a" and column "b".
				alteration = fields[field++] + " ";

				if (alteration.startsWith("CHANGE"))
				{
					if (fields[field].startsWith("COLUMN")) field++;
					oldName = fields[field++];
				}
				else if (alteration.startsWith("ADD"))
				{
					// we allow the optional COLUMN keyword
					if (fields[field].startsWith("COLUMN")) field++;
				}
			}

			String columnOrCommand = fields[field++];

			// PRIMARY and CONSTRAINT lines are kept as written; KEY becomes a separate CREATE
			// INDEX, and UNIQUE becomes a named constraint.
			if (columnOrCommand.startsWith("PRIMARY") || columnOrCommand.startsWith("CONSTRAINT") || columnOrCommand.startsWith("KEY") || columnOrCommand.startsWith("UNIQUE"))
			{
				if (columnOrCommand.startsWith("PRIMARY") || columnOrCommand.startsWith("CONSTRAINT"))
				{
					columns.add(line);
				}
				else if (columnOrCommand.startsWith("KEY"))
				{
					String indexColumnSpec = line.substring(line.indexOf('(') + 1, line.lastIndexOf(')'));
					String[] indexColumns = indexColumnSpec.split(",");
					String convertedIndexColumns = "";

					for (int i = 0; i < indexColumns.length; i++)
					{
						// Plain columns are kept. A prefix-length column is replaced only when its
						// name is exactly "value": an added "valueIdx" VARCHAR(12) column is
						// placed right after "value" using columnIndex, so "value" must be defined
						// earlier in the same statement. Any other prefixed column is left out of
						// the index.
						if (!indexColumns[i].contains("("))
						{
							if (convertedIndexColumns.length() > 0) convertedIndexColumns += ",";
							convertedIndexColumns += indexColumns[i];
						}
						else
						{
							String indexedColumn = indexColumns[i].substring(0, indexColumns[i].indexOf("("));
							if (indexedColumn.equals("value"))
							{
								String indexColumnName = indexedColumn + "Idx";
								if (convertedIndexColumns.length() > 0) convertedIndexColumns += ",";
								convertedIndexColumns += indexColumnName;

								int indexedColumnIndex = columnIndex.get(indexedColumn).intValue();

								columns.add(indexedColumnIndex + 1, getColumnDefinition(tableName, indexColumnName, "VARCHAR(12)", true, ""));
							}
						}
					}

					if (convertedIndexColumns.length() > 0)
					{
						// Indexes are numbered per statement, so the first becomes tableName_idx1.
						indexes.add("CREATE INDEX " + tableName + "_idx" + (indexes.size() + 1) + " ON " + tableName + "(" + convertedIndexColumns + ")");
					}
				}
				else if (columnOrCommand.startsWith("UNIQUE"))
				{
					String indexColumns = line.substring(line.indexOf('(') + 1, line.lastIndexOf(')'));
					// The number is the entry's position, so the name depends on how many entries
					// come before it.
					columns.add(alteration + "CONSTRAINT " + tableName + "_uniq" + (columns.size() + 1) + " UNIQUE (" + indexColumns + ")");
				}
				continue;
			}

			if (alteration.startsWith("DROP") && columnOrCommand.startsWith("COLUMN"))
			{
				// "DROP COLUMN x" gives the column name at index 2.
				columns.add("DROP COLUMN " + fields[2]);
				continue;
			}

			// assume it's a field now

			String columnType = fields[field++];
			// Attributes are recognised only in this order: type, UNSIGNED after INT, NOT NULL,
			// AFTER column, REFERENCES table; anything else is ignored. For example, "clipID INT
			// NOT NULL REFERENCES clip" gives type INT, not nullable, and a reference to clip.
			if (columnType.equals("INT") && (fields.length > field) && fields[field].equals("UNSIGNED"))
			{
				columnType = "INT UNSIGNED";
				field++;
			}

			Boolean nullable = true;
			if (fields.length > field + 1 && fields[field].equals("NOT") && fields[field + 1].equals("NULL"))
			{
				nullable = false;
				field += 2;
			}

			String afterColumn = null;
			if (fields.length > field + 1 && fields[field].equals("AFTER"))
			{
				afterColumn = fields[field + 1];
				field += 2;
			}

			if (fields.length > field + 1 && fields[field].equals("REFERENCES"))
			{
				String referencesTable = fields[field + 1];

				List<TableReference> tableReferences = references.get(tableName);
				if (tableReferences == null)
				{
					tableReferences = new ArrayList<TableReference>();
					references.put(tableName, tableReferences);
				}
				TableReference reference = new TableReference();
				reference.targetTable = referencesTable;
				reference.foreignKeyColumn = columnOrCommand;
				tableReferences.add(reference);
				field += 2;
			}

			// Records the entry's position before adding it, for a later KEY on value.
			columnIndex.put(columnOrCommand, columns.size());

			// AFTER is appended as written, whatever the target server.
			columns.add(getColumnDefinition(tableName, columnOrCommand, columnType, nullable, alteration) + (afterColumn != null ? " AFTER " + afterColumn : ""));

			// A CHANGE that gives a new name also adds the subclass's rename entry after the
			// definition.
			if (alteration.startsWith("CHANGE") && (oldName != null) && !oldName.equals(columnOrCommand))
			{
				// CHANGE COLUMN oldName columnOrCommand etc
				columns.add(getRenameColumn(oldName, columnOrCommand));
			}
		}

		out.println();

		if (!isAlterTable)
		{
			// CREATE output joins entries with commas, with none after the last.
			out.println("CREATE " + getTableType(tableEngine) + " TABLE " + tableName + " (");
			for (int i = 0; i < columns.size(); i++)
			{
				out.println("    " + columns.get(i) + (i < columns.size() - 1 ? "," : ""));
			}

			out.println(")" + getTableOptions(tableEngine) + ";");
		}
		else
		{
			// ALTER output repeats the original header line before each entry, so each change
			// becomes its own statement.
			for (int i = 0; i < columns.size(); i++)
			{
				out.println(createOrUpdateStmtLine);
				out.println("    " + columns.get(i) + ";");
			}
		}

		// Indexes are written after the table statements, so their columns already exist.
		for (int i = 0; i < indexes.size(); i++)
		{
			out.println(indexes.get(i) + ";");
		}
	}

	protected void insertRow(String insertStmtLine, PrintStream out)
	{
		// Converts a single-line INSERT, taking the table name at index 2; maxId rows are dropped
		// and INSERT ... SELECT is copied unchanged.
		String[] fields = insertStmtLine.split("[ \t]");
		String tableName = fields[2];

		if (tableName.equals("maxId")) return;

		// copy insert statements that load data from a select as-is

		if (insertStmtLine.contains("SELECT"))
		{
			out.println(insertStmtLine);
		}
		else
		{
			int valuesIndex = insertStmtLine.indexOf("VALUES");
			// Takes the text from the first "(" after VALUES to the last ")", splits it on commas
			// and converts each trimmed value. So "INSERT INTO t (a,b) VALUES (1,'x');" keeps its
			// text before VALUES, then writes " VALUES (" followed by convertColumnValue("1"), a
			// comma, convertColumnValue("'x'") and ");".
			String columnSpecs = insertStmtLine.substring(insertStmtLine.indexOf('(', valuesIndex) + 1, insertStmtLine.lastIndexOf(')'));

			String[] values = columnSpecs.split(",");
			String insertStmt = insertStmtLine.substring(0, valuesIndex) + " VALUES (";
			for (int i = 0; i < values.length; i++)
			{
				insertStmt += (i > 0 ? "," : "");
				insertStmt += convertColumnValue(values[i].trim());
			}

			insertStmt += ");";

			out.println("");
			out.println(insertStmt);
		}
	}

	/**
	 * Copies the UPDATE line unchanged after a blank line; in is not read here.
	 */
	protected void updateRow(String updateStmtLine, ScriptReader in, PrintStream out)
	{
		out.println("");
		out.println(updateStmtLine);
	}

	/**
	 * For each referring table, writes one ADD CONSTRAINT per foreign key, numbered from 1 within
	 * that table (for example clip_ref1). Hashtable key order is unspecified, so tables may come
	 * out in any order.
	 */
	private void outputReferences(Map<String, List<TableReference>> references, ScriptReader in, PrintStream out)
	{
		for (String tableName : references.keySet())
		{
			List<TableReference> tableReferences = references.get(tableName);
			out.println("");

			for (int i = 0; i < tableReferences.size(); i++)
			{
				TableReference ref = tableReferences.get(i);

				String options = getConstraintOptions();

				out.println("ALTER TABLE " + tableName);
				out.println("    ADD CONSTRAINT " + tableName + "_ref" + (i + 1) + " FOREIGN KEY(" + ref.foreignKeyColumn + ") REFERENCES " + ref.targetTable + options + ";");
			}
		}
	}

	/* Database specific methods implemented in subclasses where necessary */

	protected abstract String getConstraintOptions();

	/**
	 * Written in place of the maxId table's CREATE; INSERTs into maxId are dropped.
	 */
	protected abstract void createMaxIdSequence(PrintStream out);

	/**
	 * The returned statement is printed as the whole output for an ALTER TABLE RENAME.
	 */
	protected abstract String getRenameTable(String tableName, String newTableName);

	/**
	 * Entry added after the changed column's definition when a CHANGE gives a new name.
	 */
	protected abstract String getRenameColumn(String oldColumnName, String newColumnName);

	/**
	 * alteration is "" for CREATE TABLE and for the generated valueIdx column, or the action word
	 * with a trailing space, such as "ADD ", for ALTER TABLE.
	 */
	protected abstract String getColumnDefinition(String tableName, String columnName, String columnType, boolean nullable, String alteration);

	/**
	 * Receives each trimmed INSERT value, quotes included.
	 */
	protected abstract String convertColumnValue(String value);

	/**
	 * tableEngine is the text between ")" and ";" closing a CREATE, or null.
	 */
	protected abstract String getTableType(String tableEngine);

	/**
	 * Appended between ")" and ";" of the generated CREATE statement.
	 */
	protected abstract String getTableOptions(String tableEngine);

	protected abstract String quote(String value);
}
