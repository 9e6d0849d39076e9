/*
 * Provides the MySQL side of database management from the control panel. It starts and stops the
 * server (a Windows service via net, or macOS startup scripts run with elevated rights), backs up
 * with the external mysqldump tool and restores with the mysql command-line client. Tool paths
 * come from ServerConfiguration, and the mysql client path is derived from the stored mysqldump
 * path. Dialogs for paths, files and passwords run on the calling thread, and the long process
 * work runs inside a Task. Of the schema-scripting hooks, getConnectionInfoForScripts,
 * getTableType and getTableOptions return values here, and the rest throw.
 */
package telvabex.catdv.controlpanel.data;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.DataInputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import telvabex.catdv.controlpanel.ProcessUtils;
import telvabex.catdv.controlpanel.ProgressListener;
import telvabex.catdv.controlpanel.ServerConfiguration;
import telvabex.catdv.controlpanel.logic.Status;
import telvabex.catdv.controlpanel.logic.StatusMonitor;
import telvabex.util.GridBagHelper;
import telvabex.util.MessageBox;
import telvabex.util.Platform;
import telvabex.util.Task;
import telvabex.util.Util;

/**
 * Database management class - implements database backup and restore for MySQL database driver.
 */
public class DbManager_MySQL extends DbManager
{
    // paths to MySQL server
    public static final String MYSQL_OSX_STANDARD = "/usr/local/mysql/support-files/mysql.server";
    /**
     * Start and stop try this script first, then MYSQL_OSX_STANDARD, and tell the user to use
     * Server Admin when neither file exists.
     */
    public static final String MYSQL_OSX_SERVER = "/System/Library/StartupItems/MySQL/MySQL";

	protected DbManager_MySQL(Frame parent, DbConnectionInfo dbConnInfo)
	{
		super(parent, dbConnInfo);
		supportsBackupRestore = true;
		// Start/stop is advertised only on macOS, although both methods also carry a Windows
		// branch.
		supportsStartStop = Platform.isMacOS();
	}

	public static void loadDriver()
	{
		try { Class.forName("org.mariadb.jdbc.Driver"); }
		catch(Exception ex) { System.out.println(ex); }
	}

	public void startDatabaseServer(ProgressListener statusListener)
	{
        // On macOS this may offer to install /etc/my.cnf before starting; on other platforms it
        // returns at once.
        checkMySQLConfigFile(parent);
		if (Platform.isWindows()) {
			statusListener.updateProgress("Starting...");
			ProcessUtils.exec(new String[] { "net", "start", "MySQL" }, false, parent);
		}
		else if (Platform.isMacOS()) {
		    // On macOS the progress message is posted only after the privileged script call
		    // returns, whereas on Windows it is posted before the service command.
		    if (new File(MYSQL_OSX_SERVER).exists()) {
                ProcessUtils.authExec(new String[] { MYSQL_OSX_SERVER, "start" }, parent);
                statusListener.updateProgress("Starting...");
		    }
            else if (new File(MYSQL_OSX_STANDARD).exists()) {
                ProcessUtils.authExec(new String[] { MYSQL_OSX_STANDARD, "start" }, parent);
                statusListener.updateProgress("Starting...");
            }
            else {
                MessageBox.showMessage(parent, "Error", "Use Server Admin panel to start/stop MySQL");
            }
		}
		else {
			MessageBox.showMessage(parent, "Error", "Function not available");
		}
	}

	public void stopDatabaseServer(ProgressListener statusListener)
	{
		if (Platform.isWindows()) {
			statusListener.updateProgress("Stopping...");
			ProcessUtils.exec(new String[] { "net", "stop", "MySQL" }, false, parent);
		}
		else if (Platform.isMacOS()) {
            if (new File(MYSQL_OSX_SERVER).exists()) {
    			ProcessUtils.authExec(new String[] { MYSQL_OSX_SERVER, "stop" }, parent);
    			statusListener.updateProgress("Stopping...");
            }
            else if (new File(MYSQL_OSX_STANDARD).exists()) {
                ProcessUtils.authExec(new String[] { MYSQL_OSX_STANDARD, "stop" }, parent);
                statusListener.updateProgress("Stopping...");
            }
            else {
                MessageBox.showMessage(parent, "Error", "Use Server Admin panel to start/stop MySQL");
            }
		}
		else {
			MessageBox.showMessage(parent, "Error", "Function not available");
		}
	}

    public void backupDatabase()
	{
		ServerConfiguration serverConfig = ServerConfiguration.getInstance();
		try {
			// get the mysqldump path
			String mysqldump = serverConfig.getMySQLDump();
			// Asks for mysqldump when the stored path is unset or missing, and saves the choice so
			// later backups, and restore's derived mysql path, reuse it.
			if (mysqldump == null || mysqldump.length() == 0 || !new File(mysqldump).exists())
			{
				FileDialog dlg = new FileDialog(parent, "Please locate the MYSQLDUMP program", FileDialog.LOAD);
				dlg.show();
				String path = dlg.getDirectory();
				String file = dlg.getFile();
				if (file == null) return;
				mysqldump = path+File.separator+file;
				serverConfig.setMySQLDump(mysqldump);
			}

			// Only checks that the path contains "mysqldump" in any case; the exception is caught
			// below and shown in a message box.
			if (mysqldump.toLowerCase().indexOf("mysqldump") < 0) throw new RuntimeException("mysqldump path appears to be invalid");

			// get the connection details
			String dburl = serverConfig.getDatabaseURL();
			DbConnectionInfo dbConnectInfo = (dburl != null ? new DbConnectionInfo(dburl) : null);
			// The dump always runs as catdvadmin, using the password parsed from the database URL.
			// With no URL it falls back to "catdv" as the password, "localhost" as host and
			// "catdv" as database; an empty host or database name also falls back.
			String user = "catdvadmin";
			String password = (dbConnectInfo != null ? dbConnectInfo.Password : "catdv");
			String host = (dbConnectInfo != null && dbConnectInfo.Host != null && dbConnectInfo.Host.length() > 0) ? dbConnectInfo.Host : "localhost";
			String dbName = (dbConnectInfo != null && dbConnectInfo.Database != null && dbConnectInfo.Database.length() > 0) ? dbConnectInfo.Database : "catdv";

			// get the destination file path
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String defaultName = "backup-"+sdf.format(new Date())+".sql";
			FileDialog dlg = new FileDialog(parent, "Choose backup file", FileDialog.SAVE);
			dlg.setFile(defaultName);
			Util.showDialog(parent, dlg);
			String path = dlg.getDirectory();
			String file = dlg.getFile();
			if (file == null) return;
			final File destfile = new File(path, file);

			// start the backup operation in a background thread
			final String[] cmd = (password == null || password.length() == 0)
					? new String[] { mysqldump, "-u", user, "-h", host, "-r", destfile.getPath(), dbName }
					: new String[] { mysqldump, "-u", user, "-h", host, "-p" + password, "-r", destfile.getPath(), dbName };
			// In the command built above, -p is glued to the password as the client requires, and
			// it is omitted when the password is empty; -r writes the dump to the chosen file.
			Task task = new Task("Export Database", "Saving to "+destfile+"...")
			{
				public String perform() throws Exception
				{
			        // When the dump process reports failure, the audit insert and FLUSH LOGS are
			        // skipped and only "Backup failed" is returned.
			        if (!ProcessUtils.exec(cmd, true, parent)) return "Backup failed";

			        // The audit SQL is built as literal text, so the user name, host address and
			        // file path each go through sqlEscape first. The statement is then run over
			        // dburl, which is the same connection the dump used.
			        String script = "INSERT INTO " + dbName + ".auditLog (time,logUser,host,action,details,type) VALUES("+
			                System.currentTimeMillis() + ",'" +
			                sqlEscape(System.getProperty("user.name"), false) + "','" +
			                sqlEscape(InetAddress.getLocalHost().getHostAddress(), false) + "'," +
			                "'Backup performed','"+sqlEscape(destfile.getPath(), false)+"',1);\n" +
							"FLUSH LOGS;\n";
			        executeScript(dburl, script, null);

					// MB truncated to one decimal: 15,000,000 bytes gives 150,000,000/1024/1024 =
					// 143 in integer arithmetic, shown as 14.3 MB; anything under 10 MB adds the
					// warning.
					float size = (destfile.length() * 10L / 1024L / 1024L) / 10.0f;
					String msg = "Backup completed (file size = " + size + " MB)";
					if (size < 10) msg += "\n(The file seems quite small - please check that it contains all your data!)";
					return msg;
				}
			};
			task.performInThread(parent);
	    }
		catch(Exception ex) {
			ex.printStackTrace();
			MessageBox.showMessage(parent, "Error", "Failed to start backup job:\n"+ex);
		}
	}

	public void restoreDatabase()
	{
		ServerConfiguration serverConfig = ServerConfiguration.getInstance();

		String dbURL = serverConfig.getDatabaseURL();
		DbConnectionInfo dbInfo = (dbURL != null ? new DbConnectionInfo(dbURL) : null);
		String hostname = (dbInfo != null && dbInfo.Host != null && dbInfo.Host.length() > 0) ? dbInfo.Host : "localhost";
		final String catalogName = (dbInfo != null && dbInfo.Database != null && dbInfo.Database.length() > 0) ? dbInfo.Database : "catdv";
		// For example, a catalog "catdv" is kept aside as "catdvOld", and that name is dropped and
		// recreated during the import.
		final String oldCatalogName = catalogName + "Old";

		if (!MessageBox.askOKCancel(parent, "Import Database", "WARNING: This command will rename your existing CatDV database to '"+oldCatalogName+"'\n"+
				"and import a sql dump file into a new '"+catalogName+"' database.\n"+
				"Any existing '"+oldCatalogName+"' database will be deleted.\n\n" +
				"Only use this command to discard your current database and revert to a backup!\n" +
				"Are you SURE you want to continue?")) return;

		// Continues only when the status check reports STATUS_ERROR.
		if (StatusMonitor.getInstance().getServerStatus(false, false).status != Status.STATUS_ERROR) {
			MessageBox.showMessage(parent, "Import Database", "You must stop the CatDV Server before proceeding!");
			return;
		}

		FileDialog dlg = new FileDialog(parent, "Choose backup file", FileDialog.LOAD);
		Util.showDialog(parent, dlg);
		String path = dlg.getDirectory();
		String file = dlg.getFile();
		if (file == null) return;
		final File sqlfile = new File(path, file);

		// must have the MySQL root user password
		String password = getMySQLPassword("Import Database");
		if (password == null) return;

		// locate the mysql.exe command and build the command line arguments
		String mysqlexe = serverConfig.getMySQLDump();
		if (mysqlexe != null) {
			// Removes the last "DUMP" found case-insensitively, so ".../mysqldump" becomes
			// ".../mysql" and "mysqldump.exe" becomes "mysql.exe". A path without DUMP becomes
			// null and leads to the file prompt below; the derived path is never saved.
			int p = mysqlexe.toUpperCase().lastIndexOf("DUMP");
			mysqlexe = p < 0 ? null : mysqlexe.substring(0, p) + mysqlexe.substring(p+4);		// replace "mysqldump" with "mysql"
		}
		if (mysqlexe == null || mysqlexe.length() == 0 || !new File(mysqlexe).exists())
		{
			dlg = new FileDialog(parent, "Please locate the MYSQL program", FileDialog.LOAD);
			dlg.show();
			path = dlg.getDirectory();
			file = dlg.getFile();
			if (file == null) return;
			mysqlexe = path+File.separator+file;
		}
		// This RuntimeException is thrown outside any catch in this method, so it reaches the
		// caller.
		if (mysqlexe.toLowerCase().indexOf("mysql") < 0) throw new RuntimeException("mysql command line path ("+mysqlexe+") appears to be invalid");
		final String[] cmd;
		if (password == null || password.length() == 0) {
			// --skip-column-names and -n (unbuffered) make the SELECT output nothing but the
			// generated statement lines, which the second run feeds back as SQL.
			cmd = new String[] { mysqlexe, "--skip-column-names", "-n", "-h", hostname, "-u", "root" };
		}
		else {
			cmd = new String[] { mysqlexe, "--skip-column-names", "-n", "-h", hostname, "-u", "root", "-p" + password };
		}
        Task task = new Task("Import Database", "Loading from "+sqlfile+"...")
        {
            public String perform() throws Exception
            {
				// Logs each argument, with the password argument masked.
				for (int i = 0; i < cmd.length; i++) System.out.println("exec"+i+": "+(cmd[i].startsWith("-p") ? "-p****" : cmd[i]));

				Process proc = Runtime.getRuntime().exec(cmd);
				PrintStream os = new PrintStream(proc.getOutputStream());

				// load the dump into a temporary database and generate statements to move the tables
            	os.println("DROP DATABASE IF EXISTS catdvTemp ;");
            	os.println("CREATE DATABASE catdvTemp ;");
            	os.println("USE catdvTemp");
            	os.println("SOURCE " + sqlfile);
            	os.println("DROP DATABASE IF EXISTS " + oldCatalogName + " ;");
            	os.println("CREATE DATABASE " + oldCatalogName + " ;");
            	os.println("SELECT CONCAT('RENAME TABLE ', table_schema,'.',table_name, ' TO ','"+oldCatalogName+".',table_name,';') as stmt FROM information_schema.TABLES WHERE table_schema LIKE '"+catalogName+"';");
            	os.println("SELECT CONCAT('RENAME TABLE ', table_schema,'.',table_name, ' TO ','"+catalogName+".',table_name,';') as stmt FROM information_schema.TABLES WHERE table_schema LIKE 'catdvTemp';");
            	os.println("QUIT");
        		// Closing stdin lets the client finish once it has read QUIT.
        		os.close();

        		// stdout is read to the end before stderr. Lines containing "[Warning]" are logged
        		// but not counted as errors.
        		StringBuffer stdout = new StringBuffer();
        		StringBuffer stderr = new StringBuffer();
        		String resp;
        		DataInputStream is = new DataInputStream(proc.getInputStream());
        		while ((resp = is.readLine()) != null) stdout.append(resp).append("\n");
        		is = new DataInputStream(proc.getErrorStream());
        		while ((resp = is.readLine()) != null) {
        			System.out.println("STDERR: "+resp);
        			if (!resp.contains("[Warning]")) stderr.append(resp).append("\n");
        		}
				int status = proc.waitFor();
				System.out.println("STATUS "+status);
        		// Any non-warning stderr output or a nonzero exit aborts here, before any RENAME
        		// runs, so the live database is only touched once the import into catdvTemp has
        		// succeeded.
        		if (stderr.length() > 0) throw new Exception(stderr.toString());
				if (status != 0) throw new Exception("Status "+status);

				System.out.println(stdout);

				for (int i = 0; i < cmd.length; i++) System.out.println("exec"+i+": "+(cmd[i].startsWith("-p") ? "-p****" : cmd[i]));

				// run the generated RENAME TABLE statements
				proc = Runtime.getRuntime().exec(cmd);
				os = new PrintStream(proc.getOutputStream());
				os.println(stdout);
        		// clean up
        		os.println("DROP SCHEMA catdvTemp;");
        		os.println("QUIT");
        		os.close();
        		is = new DataInputStream(proc.getErrorStream());
        		while ((resp = is.readLine()) != null) {
        			System.out.println("STDERR2: "+resp);
        			if (!resp.contains("[Warning]")) stderr.append(resp).append("\n");
        		}
				status = proc.waitFor();

				System.out.println("STATUS2 "+status);
        		// stderr was empty after the first check, so anything in it now came from the
        		// second run.
        		if (stderr.length() > 0) throw new Exception(stderr.toString());
				if (status != 0) throw new Exception("Status2 "+status);

				return "Database restored";
            }
        };
        task.performInThread(parent);
    }

    /**
     * Schema scripts run as root with no database selected, since the script creates it. A
     * cancelled password dialog returns null.
     */
    protected DbConnectionInfo getConnectionInfoForScripts()
    {
   		String password = getMySQLPassword("Update Schema");
   		if (password == null) return null;
    	DbConnectionInfo dbConnInfo = new DbConnectionInfo(serverConfig.getDatabaseURL());
    	dbConnInfo.Database = null;					// no database, as we will CREATE it
    	dbConnInfo.Username = "root";
    	dbConnInfo.Password = password;				// password for root user (MySQL only)
    	return dbConnInfo;
    }

	private String getMySQLPassword(String title)
	{
		JPasswordField passwordField = new JPasswordField(15);

		JPanel panel = new JPanel();
		GridBagHelper gbh = new GridBagHelper(panel);
		gbh.add("Please enter MySQL 'root' password (if any):");
		gbh.nextRow();
		gbh.add(passwordField);

		int res = JOptionPane.showConfirmDialog(parent, panel, title, JOptionPane.OK_CANCEL_OPTION);
		// Returns null when the dialog is cancelled or closed, and possibly an empty string when
		// the user presses OK without typing.
		return (res != JOptionPane.OK_OPTION ? null : new String(passwordField.getPassword()));
	}

	/**
	 * Checks whether the account behind dbUrl can create and drop a temporary table. Any exception
	 * is printed and reported as false.
	 */
	public static boolean checkMySQLTempTables(String dbUrl)
	{
		try {
		    String script = "CREATE TEMPORARY TABLE ping (x INT);\n" +
		    		"DROP TEMPORARY TABLE ping;\n";
		    executeScript(dbUrl, script, null);
			return true;
		}
		catch(Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * macOS only. It does nothing if /etc/my.cnf already exists or the user declines. Otherwise it
	 * copies my-sample.cnf from the install path with privileged cp, and judges success only by
	 * whether the file exists afterwards.
	 */
	public static void checkMySQLConfigFile(Frame parent)
	{
	    if (!Platform.isMacOS()) return;
	    File f = new File("/etc/my.cnf");
	    if (f.exists()) return;

	    if (!MessageBox.askYesNo(parent, "MySQL Configuration", "It's a good idea to create a MySQL configuration file.\nDo you want to create a default "+f+" file now?")) return;

	    File src = new File(ServerConfiguration.getInstance().getInstallPath(), "my-sample.cnf");
	    if (!src.exists()) {
	        MessageBox.showMessage(parent, "MySQL Configuration", "Error: unable to locate "+src);
	        return;
	    }

	    ProcessUtils.authExec(new String[] { "/bin/cp", src.getPath(), f.getPath() }, parent);
	    if (f.exists()) {
	        MessageBox.showMessage(parent, "MySQL Configuration", f+" was successfully installed.\nPlease stop and restart MySQL to use the new config file.");
	    }
	}

    // returns string with special characters escaped for MySQL SQL
    private static String sqlEscape(String s, boolean match)
    {
        if (s == null) return null;
        StringBuffer buff = new StringBuffer();
        for(int i=0; i<s.length(); i++) {
            char c = s.charAt(i);
            // Prefixes a backslash to \, ' and ". When match is true it also escapes % and _ for
            // LIKE patterns; for example, it's becomes it\'s.
            if (c == '\\' || c == '\'' || c == '"' || (match && (c == '%' || c == '_'))) buff.append('\\');
            buff.append(c);
        }
        return buff.toString();
    }

    protected String getConstraintOptions() {
        throw new RuntimeException("Not Implemented");
    }

    protected void createMaxIdSequence(PrintStream out) {
        throw new RuntimeException("Not Implemented");
    }

    protected String getColumnDefinition(String tableName, String columnName, String columnType, boolean nullable, String alteration) {
        throw new RuntimeException("Not Implemented");
    }

    protected String getRenameTable(String oldName, String newName) {
        throw new RuntimeException("Not Implemented");
    }

    protected String getRenameColumn(String oldName, String newName) {
        throw new RuntimeException("Not Implemented");
    }

    protected String convertColumnValue(String columnValue) {
        throw new RuntimeException("Not Implemented");
    }

    protected String quote(String columnName) {
        throw new RuntimeException("Not Implemented");
    }

    protected String getTableType(String tableEngine) {
        return "";
    }

    protected String getTableOptions(String tableEngine)
    {
        // The engine string passes through unchanged, including null.
        return tableEngine;
    }
}
