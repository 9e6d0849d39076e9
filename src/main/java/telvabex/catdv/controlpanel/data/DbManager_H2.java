/*
 * Provides the H2-specific side of database management: backup and restore of the embedded
 * database, plus the SQL fragments the inherited schema-scripting code asks for, such as column
 * clauses, renames, quoting and table-type keywords. Backup and restore each gather a file from a
 * dialog on the calling thread, then do the database work inside a Task run by performInThread,
 * connecting through the JDBC URL held by serverConfig. Restore checks that the application server
 * reports an error status before it touches the data. The constructor advertises backup/restore
 * but not start/stop, and both start/stop methods throw.
 */
package telvabex.catdv.controlpanel.data;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.h2.tools.RunScript;

import telvabex.catdv.controlpanel.ProcessUtils;
import telvabex.catdv.controlpanel.ProgressListener;
import telvabex.catdv.controlpanel.logic.Status;
import telvabex.catdv.controlpanel.logic.StatusMonitor;
import telvabex.util.MessageBox;
import telvabex.util.Platform;
import telvabex.util.Task;
import telvabex.util.Util;

/**
 * Database management class - implements database backup and restore for H2 database driver.
 */
public class DbManager_H2 extends DbManager
{
	protected DbManager_H2(Frame parent, DbConnectionInfo dbConnInfo)
	{
		super(parent, dbConnInfo);
		supportsBackupRestore = true;
		supportsStartStop = false;
	}

	public static void loadDriver()
	{
		// Loading the class registers the H2 driver with DriverManager; a failure is only printed,
		// so a missing driver shows up later as a getConnection error.
		try { Class.forName("org.h2.Driver"); }
		catch(Exception ex) { System.out.println(ex); }
	}

    /**
     * Only writes DDL text to the script stream, creating a one-column table seeded with a single
     * row of value 1; nothing is executed here.
     */
    protected void createMaxIdSequence(PrintStream out)
    {
        // create table maxId
        out.println("CREATE TABLE maxId ( maxId INT NOT NULL );");

        out.println("INSERT INTO maxId VALUES ( 1 );");
    }

    /**
     * Rewrites MySQL-style default expressions for H2: "USER()" must match exactly, while any
     * value that begins with UNIX_TIMESTAMP is replaced whole by the seconds between 1970-01-01
     * and CURRENT_TIMESTAMP; every other value is returned unchanged.
     */
    protected String convertColumnValue(String columnValue)
    {
        if (columnValue.equals("USER()")) return "(SELECT CURRENT_USER())";
        if (columnValue.startsWith("UNIX_TIMESTAMP")) return "TIMESTAMPDIFF('SECOND', PARSEDATETIME('1970-01-01','yyyy-MM-dd'), CURRENT_TIMESTAMP())";
        return columnValue;
    }

    /**
     * alteration must be non-null, with an empty string meaning a plain CREATE TABLE clause. For
     * example, "CHANGE ..." with nullable false gives "ALTER COLUMN name type NOT NULL", "ADD"
     * gives "ADD COLUMN name type", and "" gives "name type".
     */
    protected String getColumnDefinition(String tableName, String columnName, String columnType, boolean nullable, String alteration)
    {
        String columnDef = "";
        if (alteration.startsWith("CHANGE")) {
            columnDef = "ALTER COLUMN ";
        } else if (alteration.length() > 0) {
            columnDef = alteration+" COLUMN ";
        }
        columnDef += quote(columnName) + " " + mapColumnType(tableName, columnName, columnType);
        if (!nullable) columnDef += " NOT NULL";
        return columnDef;
    }

    protected String getRenameTable(String oldName, String newName)
    {
        // Table names are inserted unquoted, unlike the column names in getRenameColumn.
        return "ALTER TABLE "+oldName+" RENAME TO "+newName+";";
    }

    protected String getRenameColumn(String oldName, String newName)
    {
        // Returns only the ALTER COLUMN clause, with no ALTER TABLE prefix and no trailing
        // semicolon, unlike getRenameTable.
        return "ALTER COLUMN "+quote(oldName)+" RENAME TO "+quote(newName);
    }

    protected String getTableOptions(String tableEngine)
    {
        // Matches "memory" case-insensitively, so "MEMORY" or "Memory" give NOT PERSISTENT; a null
        // engine gives an empty string. getTableType uses the same test.
        return (tableEngine != null && tableEngine.toLowerCase().contains("memory")) ? " NOT PERSISTENT " : "";
    }

    protected String getTableType(String tableEngine)
    {
        return (tableEngine != null && tableEngine.toLowerCase().contains("memory")) ? " MEMORY " : "";
    }

    protected String getConstraintOptions()
    {
        return "";
    }

    private String mapColumnType(String tableName, String columnName, String columnType)
    {
        return columnType;
    }

    protected String quote(String columnName)
    {
        // isReserved returns false for every name, so column names currently pass through
        // unquoted.
        return isReserved(columnName) ? "\"" + columnName + "\"" : columnName;
    }

    private boolean isReserved(String columnName)
    {
        return false;
    }

    /**
     * Makes sure the parent directory of the database file exists before any script runs. It tries
     * mkdirs without extra rights first. On macOS it then retries through authExec, and adds group
     * write only if the privileged mkdir reports success. dbConnInfo is returned unchanged even if
     * the directory is still missing.
     */
    protected DbConnectionInfo getConnectionInfoForScripts()
    {
		// check database dir
		File dbDir = new File(dbConnInfo.Database).getParentFile();
		if (!dbDir.isDirectory()) {										// check if the folder already exits
			System.out.println(dbDir+" doesn't exist, trying to create");
			dbDir.mkdirs();												// create the directory intially without admin rights
			if (!dbDir.isDirectory()) {
				if (Platform.isMacOS()) {
					if (ProcessUtils.authExec(new String[]{"/bin/mkdir", "-p", dbDir.getPath()}, parent)) {
						ProcessUtils.authExec(new String[]{"/bin/chmod", "g+w", dbDir.getPath() }, parent);		// give group write rights
					}
				}
			}
		}
    	return dbConnInfo;
    }

    public void backupDatabase()
    {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String defaultName = "backup-"+sdf.format(new Date())+".sql";
        FileDialog dlg = new FileDialog(parent, "Choose location for backup file", FileDialog.SAVE);
		dlg.setFile(defaultName);
		Util.showDialog(parent, dlg);
		String path = dlg.getDirectory();
		String file = dlg.getFile();
		// A cancelled dialog yields a null file name, which ends the backup without starting a
		// task.
		if (file == null) return;
        final File backupFile = new File(path, file);

    	Task task = new Task("Export Database", "Saving to "+backupFile+"...")
    	{
    		public String perform() throws Exception
    		{
    			Connection conn = null;
    			try
    			{
    		        conn = DriverManager.getConnection(serverConfig.getDatabaseURL());

			        // SCRIPT writes the whole database as SQL into the chosen file in UTF-8, the
			        // charset restore reads it back with. SIMPLE keeps plain INSERT statements,
			        // and DROP puts a DROP before each CREATE so that replaying the script
			        // replaces existing tables.
			        PreparedStatement stmt = conn.prepareStatement("SCRIPT SIMPLE DROP TO ? CHARSET 'UTF-8'");
			        stmt.setString(1, backupFile.getAbsolutePath());
			        stmt.execute();
			        stmt.close();

			        // The audit row is inserted after the dump is written, so the backup it
			        // records is not included in that backup.
			        stmt = conn.prepareStatement("INSERT INTO auditLog (time,logUser,action,details,type) VALUES (?,?,?,?,?)");
			        stmt.setLong(1, System.currentTimeMillis());
			        stmt.setString(2, System.getProperty("user.name"));
			        stmt.setString(3, "Backup performed");
			        stmt.setString(4, backupFile.getAbsolutePath());
			        stmt.setShort(5, (short)1);
			        stmt.execute();
			        stmt.close();

			        // Size in KB truncated to one decimal: 51300 bytes gives 513000/1024 = 500 in
			        // integer arithmetic, which becomes 50.0 KB and triggers the under-500 KB
			        // warning.
			        float size = backupFile.length() * 10L / 1024L / 10.0f;
		    		String msg = "Backup completed (file size = " + size + " KB)";
		    		if (size < 500) msg += "\n(The file seems quite small - please check that it contains all your data!)";
		    		return msg;
		    	}
    			finally {
    				if (conn != null) conn.close();
    			}
    		}
    	};
    	task.performInThread(parent);
    }

    public void restoreDatabase()
    {
    	if (!MessageBox.askOKCancel(parent, "Import Database", "WARNING: This command will overwrite your existing 'catdv' database!\n"+
    		"Only use this command to discard your current database and\n" +
    		"revert to a backup!  Are you SURE you want to continue?")) return;

    	// Restore continues only when the status check returns STATUS_ERROR, which is taken to
    	// mean the server is not running.
    	if (StatusMonitor.getInstance().getServerStatus(false, false).status != Status.STATUS_ERROR) {
    		MessageBox.showError(parent, "CatDV Server Running", "You must stop CatDV Server before restoring the built-in database");
    		return;
    	}

    	FileDialog dlg = new FileDialog(parent, "Choose backup file to restore", FileDialog.LOAD);
		Util.showDialog(parent, dlg);
		String path = dlg.getDirectory();
		String file = dlg.getFile();
		if (file == null) return;
        final File backupFile = new File(path, file);

    	Task task = new Task("Restore Database", "Restoring from "+backupFile+"...")
    	{
    		public String perform() throws Exception
    		{
				DbConnectionInfo dbConnInfo = new DbConnectionInfo(serverConfig.getDatabaseURL());
		        // Runs the script with null user and password, and with continueOnError false, so
		        // the first failing statement throws out of perform.
		        RunScript.execute(dbConnInfo.getUrl(), null, null, backupFile.getAbsolutePath(), Charset.forName("UTF-8"), false);
    			return "Database restored";
    		}
    	};
    	task.performInThread(parent);
    }

	public void startDatabaseServer(ProgressListener statusListener)
	{
		throw new RuntimeException("Not Implemented");
	}

	public void stopDatabaseServer(ProgressListener statusListener)
	{
		throw new RuntimeException("Not Implemented");
	}

}
