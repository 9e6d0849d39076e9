/*
 * Tracks the health of a server installation by polling six status records (installation, licence,
 * database, server, web configuration and web server) on a background thread and notifying
 * observers when any record changes. Each public get...Status method can recompute its record
 * through a private refresh method and compare it with the stored one using equals. Only on a
 * difference does it store the new record and fire a change notification. Licence checks use
 * registration values cached from the properties file by the installation check. The database and
 * web checks read the stored installation and server records, so the polling order lets later
 * checks use earlier results. A start-up flag and start time shorten the polling interval and
 * decide when a silent server counts as failed.
 */
package telvabex.catdv.controlpanel.logic;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.rmi.Naming;
import java.rmi.ServerException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Observable;
import java.util.Properties;

import telvabex.catdv.controlpanel.ServerConfiguration;
import telvabex.catdv.controlpanel.ServerPreferences;
import telvabex.catdv.controlpanel.data.DbConnectionInfo;
import telvabex.catdv.controlpanel.data.DbManager;
import telvabex.catdv.controlpanel.data.DbManager_MySQL;
import telvabex.catdv.server.logic.RegistrationSupport;
import telvabex.catdv.shared.ServerAPI;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.util.Platform;
import telvabex.util.Timestamp;

/**
The StatusMonitor class records the state of the installation, licence, database, CatDV Server
and web server. Each status consists of a status code, a message and a details text field.

Clients can access the StatusMonitor in two ways, 
 - 1. get status values immediately by calling one of the get...Status methods 
 - 2. register as an Observer to be notified whenever one of the statuses changes.

A background thread polls the statuses periodically.

**/
public class StatusMonitor extends Observable {
	  
	/**
	 * Path of the macOS launch daemon definition; when it is missing, the installation status
	 * drops only to a warning, and only on macOS.
	 */
	public static final String LAUNCHITEM = "/Library/LaunchDaemons/com.telvabex.catdv.server.plist";
	
	/**
	 * Database status carrying the schema version read from the version table, plus flags that
	 * tell the UI whether install or update actions apply; both stay false unless a failure or
	 * old-schema branch sets them.
	 */
	public static class DbServerStatus extends Status {
		public String installedSchema;
		public boolean requiresInstall;
		public boolean requiresUpdate;
		public DbServerStatus() {}
		public DbServerStatus(int aStatus,String aMessage) {
			super(aStatus,aMessage);
		}
	}
	
	/**
	 * Web status whose webAppStatus holds one of the three REQUIRES_ constants, or zero when no
	 * web application action is indicated.
	 */
	public static class WebServerStatus extends Status {
		public static final int REQUIRES_INSTALL = 1;
		public static final int REQUIRES_UPDATE = 2;
		public static final int REQUIRES_RESTART = 3;
		public int webAppStatus;
		public WebServerStatus() {}
		public WebServerStatus(int aStatus,String aMessage,String aDetails) {
			super(aStatus,aMessage,aDetails);
		}
		public WebServerStatus(int aStatus,String aMessage,String aDetails,int aWebAppStatus) {
			super(aStatus,aMessage,aDetails);
			webAppStatus = aWebAppStatus;
		}
	}
	
	/**
	 * Each record starts as a 'Waiting...' placeholder until the first poll replaces it; equals
	 * comparisons against these stored records decide whether observers are notified.
	 */
	private Status installStatus = new Status(Status.STATUS_UNKNOWN,"Waiting...");
	private Status licenceStatus = new Status(0,"Waiting...");
	private Status serverStatus = new Status(Status.STATUS_UNKNOWN,"Waiting...");
	private DbServerStatus databaseStatus = new DbServerStatus(Status.STATUS_UNKNOWN,"Waiting...");
	private WebServerStatus webServerConfigStatus = new WebServerStatus(Status.STATUS_UNKNOWN,"Waiting...","");
	private WebServerStatus webServerStatus = new WebServerStatus(Status.STATUS_UNKNOWN,"Waiting...","");
	
	/**
	 * Modification time of the last parsed properties file; the four registration fields below are
	 * reloaded only when it changes, so they persist between polls.
	 */
	private long lastConfigTime;
	private String configUser, configCode, webUser, webCode;
	/**
	 * The last database exception text and last server response are remembered so that identical
	 * repeats are not logged on every poll.
	 */
	private String lastDbException;
	/**
	 * Cleared after the first server connection failure is traced, so later failures are not
	 * printed.
	 */
	private boolean printServerStackTrace = true;
	private String lastServerResponse;
	/**
	 * Set once the MySQL temp-table check passes, so the check is repeated only when extended
	 * details are requested or the previous check failed.
	 */
	private boolean tempTablesCheckedOK = false;
	
	/**
	 * Clip count above which the embedded database gets a size warning instead of an OK status.
	 */
	private static final int MAX_H2_CLIPS = 10000;
	  
	/**
	 * Written by callers and by the polling thread, which also reads it to choose its sleep, hence
	 * volatile.
	 */
	private volatile boolean serverIsStarting = false;
	private long timeServerStarted = 0L;
	/**
	 * Window in milliseconds after setServerIsStarting(true) during which RMI server errors show
	 * as 'Starting...'; it is also the 100% mark of getServerStartupProgress.
	 */
	private static final int MAX_SERVER_START_TIME = 70000; // 70 sec timeout
	
	/**
	 * Refreshes each status in turn with 250 ms gaps, then waits 4000 ms, or 250 ms while the
	 * server is starting, so a cycle takes about 4.75 s normally and 1 s during start-up. The loop
	 * continues while the pollingThread field still references this thread. Any exception is
	 * printed and followed by a 5 s pause before the next cycle.
	 */
	private volatile Thread pollingThread = new Thread("StatusPolling") {
		public void run() {
			while( (pollingThread == this) ) {
				try {
					getInstallationAndLicenceStatus(true);
					sleep(250);
					getDbServerStatus(true,false);
					sleep(250);
					getServerStatus(true,false);
					sleep(250);
					getWebServerStatus(true);
					sleep(serverIsStarting ? 250 : 4000);
				} catch(Exception ex) {
					ex.printStackTrace();
					try { sleep(5000); } catch(InterruptedException ix) {}
				}
			}
		}
	};
	
	private static StatusMonitor theStatusMonitor = null;
	
	/**
	 * Creates the monitor on the first call, which also starts polling; later calls return the
	 * same instance.
	 */
	public static StatusMonitor getInstance() {
		if (theStatusMonitor == null){
			theStatusMonitor = new StatusMonitor();
		}
		return theStatusMonitor;
	}
			
	/**
	 * Starting the thread in the constructor means polling begins as soon as the singleton exists.
	 */
	private StatusMonitor() {
		pollingThread.start();
		Timestamp.setFormat(19);
	}
	
	/**
	 * Observable only calls its observers after setChanged, so both steps are needed for a
	 * notification.
	 */
	private void fireStatusChanged(){
		setChanged();
		notifyObservers();
	}
	
	/**
	 * The start time is recorded before the flag is raised, so it is already in place when the
	 * polling thread sees the flag; passing false leaves the time unchanged.
	 */
	public void setServerIsStarting(boolean aServerIsStarting) {
		if (aServerIsStarting) {
			timeServerStarted = System.currentTimeMillis();
		}
		serverIsStarting = aServerIsStarting;
	}
	
	public boolean getServerIsStarting() {
		return serverIsStarting;
	}
	
	/**
	 * Percent of MAX_SERVER_START_TIME elapsed since the recorded start: after 35000 ms this gives
	 * 100*35000/70000 = 50. The value is not capped, so it passes 100 after 70 s.
	 */
	public int getServerStartupProgress() {
		return (int) (100L*(System.currentTimeMillis() - timeServerStarted)/MAX_SERVER_START_TIME);
	}
	
	/**
	 * Synchronized so that polling and UI callers do not interleave updates to installStatus.
	 */
	public synchronized Status getInstallationStatus(boolean refresh) {
		if (refresh) {
			Status newInstallStatus = refreshInstallStatus();
			if (!newInstallStatus.equals(installStatus)) {
				installStatus = newInstallStatus;
				fireStatusChanged();
			}
		}
		return installStatus;		
	}
	
	/**
	 * The licence is computed only when the installation check gave status 1; otherwise the
	 * installation record itself becomes the licence status. The installation refresh also reloads
	 * the registration fields that the licence check reads. A licence change triggers a
	 * re-evaluation of the web configuration, since that check depends on the web licence.
	 */
	public synchronized Status getInstallationAndLicenceStatus(boolean refresh) {
		if (refresh) {
			Status installStatus = getInstallationStatus(true);
			Status newLicenceStatus = (installStatus.status == 1) ? refreshLicenceStatus() : installStatus;
			if (!newLicenceStatus.equals(licenceStatus)) {
				licenceStatus = newLicenceStatus; 
				fireStatusChanged();
				getWebServerConfigStatus(true);
			}	
		}
		return licenceStatus;
	}
	
	/**
	 * Checks, in order, the install directory, a platform-specific launcher, lib/server.jar and a
	 * properties file, and returns an error at the first missing item. It then reloads the
	 * registration values if the file changed and adds the version to the details.
	 */
	private Status refreshInstallStatus(){
		
		Status installStatus = new Status(Status.STATUS_OK,"Installation OK");
		
		File f;
		
		ServerConfiguration serverConfig = ServerConfiguration.getInstance();
	  String installPath = serverConfig.getInstallPath();
		
		f = new File(installPath);
		if (!f.exists()){
			installStatus.status = Status.STATUS_ERROR;
			installStatus.message = "Not installed";
			return installStatus;
		}
		
		// Non-Windows installs need the launchServer script, and Windows installs need
		// JavaHelper.exe.
		if(!Platform.isWindows()){
			f = new File(installPath,"launchServer");
			if (!f.exists()){
				installStatus.message = "Can't find launchServer";
				installStatus.status = Status.STATUS_ERROR;
				return installStatus;
			}
		} else {
			f = new File(installPath,"JavaHelper.exe");
			if (!f.exists()){
				installStatus.message = "Can't find JavaHelper.exe";
				installStatus.status = Status.STATUS_ERROR;
				return installStatus;
			}
		}
		
		f = new File(installPath,"lib/server.jar");
		if (!f.exists()){
			installStatus.message = "Can't find server.jar";
			installStatus.status = Status.STATUS_ERROR;
			return installStatus;
		}
	
		// When the configured properties file is absent, sample.properties is used instead, and
		// the registration values then come from it.
		f = serverConfig.getPropertiesFile();
		if (!f.isFile()){
			f = new File(installPath,"sample.properties");
			if (!f.exists()){
				installStatus.message = "Can't find catdv.properties or sample.properties";
				installStatus.status = Status.STATUS_ERROR;
				return installStatus;
			}
		}
		
		// The file is parsed only when its modification time differs from the last parsed one. On
		// a read failure lastConfigTime is not updated, so the next poll retries.
		if (f.lastModified() != lastConfigTime){
			try {
				Properties tmp = new Properties();
				FileInputStream is = new FileInputStream(f);
				try {
					tmp.load(is);
				} finally {
					is.close();
				}
				lastConfigTime = f.lastModified();
				configUser = tmp.getProperty("reg.user");
				configCode = tmp.getProperty("reg.code");
				webUser = tmp.getProperty("reg.webuser");
				webCode = tmp.getProperty("reg.webcode");
			} catch(Exception ex){
				installStatus.message = "Can't read catdv.properties";
				installStatus.status = 3;
				return installStatus;
			}
		}
		
		// A missing launch daemon is only a warning, and execution continues so that the details
		// still receive the version.
		if (Platform.isMacOS() && !(new File(LAUNCHITEM)).exists()){
			installStatus.message = "Can't find LaunchDaemon";
			installStatus.status = Status.STATUS_WARNING;
		}
		
		installStatus.details = "Version: " + serverConfig.getVersion();
		
		return installStatus;
		
	}
	
		/**
		 * Validates the server registration first; a null code, or one starting with the XXXX-XXXX
		 * placeholder, asks for a code to be entered. A web code, if present, is checked against
		 * the web user, or against the server user when the web user is blank. An invalid web code
		 * sets status 2 but still fills in the description.
		 */
		private Status refreshLicenceStatus(){
			
			Status installStatus = new Status(1,"Installation OK");
			
			if (configCode == null || configCode.startsWith("XXXX-XXXX")){
				installStatus.status = 3;
				installStatus.message = "Please Enter a valid registration code";
				return installStatus;
			} else {
				RegistrationSupport.ServerLicence serverLicence = new RegistrationSupport.ServerLicence(configCode,configUser);
				if(!serverLicence.isValid()){
					installStatus.status = 3;
					installStatus.message = serverLicence.getErrorMessage();
					return installStatus;
				}
				if (webCode != null && webCode.length() > 0) {
					String webUser2 = webUser;
					if (webUser2 == null || webUser2.length() == 0) {
						webUser2 = configUser;
					}	 
					RegistrationSupport.WebLicence webLicence = new RegistrationSupport.WebLicence(webCode,webUser2);
					if(!webLicence.isValid()){
						installStatus.status = 2;
					}
				}
				
				// The first line of the licence description becomes the message: for the text
				// 'A\nB' the message is 'A' and the details keep both lines.
				installStatus.details = LicenceManager.getLicenseDescription(true, configUser, configCode, webUser, webCode);
				int eol = installStatus.details.indexOf("\n");
				installStatus.message = (eol != -1) ? installStatus.details.substring(0,eol) : installStatus.details;
				return installStatus;
			}
		
	}
	
	/**
	 * Reads the registration fields cached by the last installation check, so the result reflects
	 * the properties file only as of the last poll that parsed it.
	 */
	public synchronized boolean hasWebLicense() {
		return LicenceManager.hasAnyWebAccess(configUser,configCode,webUser,webCode);
	}
	
	/**
	 * Uses the same cached server user and code as hasWebLicense.
	 */
	public synchronized int getServerEdition() {
		return LicenceManager.getServerEdition(configUser, configCode);
	}
	
	/**
	 * Replaces and announces databaseStatus only when the fresh result differs by equals; asking
	 * for extended details adds schema check output to an OK result.
	 */
	public DbServerStatus getDbServerStatus(boolean refresh,boolean getExtendedDetails) {
		if (refresh) {
			DbServerStatus newDbServerStatus = refreshDbServerStatus(getExtendedDetails);
			if (!newDbServerStatus.equals(databaseStatus)) {
				databaseStatus = newDbServerStatus;
				fireStatusChanged();
			}	
		}
		return databaseStatus;
	}
	
	/**
	 * Connects with the configured JDBC URL, reads the schema version and, for the embedded
	 * database, also counts clips. Failures are classified by exception text into install, logon,
	 * missing-driver or connection cases. A successful read is then compared against the expected
	 * schema version 4.23.
	 */
	private DbServerStatus refreshDbServerStatus(boolean getExtendedDetails) {
	  
		DbServerStatus dbServerStatus = new DbServerStatus();
		String installedSchema = null;
		int numH2Clips = 0;
		
	  ServerConfiguration serverConfig = ServerConfiguration.getInstance();
	  String dbUrl = serverConfig.getDatabaseURL();
	  // An empty or null URL returns a warning before any connection is attempted.
	  if (dbUrl == null || dbUrl.length() == 0){
	  	dbServerStatus.status = Status.STATUS_WARNING;
	  	dbServerStatus.message = "Not configured";
	  	dbServerStatus.details = "Database connection information is not set";
	  	return dbServerStatus;
	  }
	  DbConnectionInfo dbConnectionInfo = new DbConnectionInfo(dbUrl);
	  
	  try {
	  	
	  	Connection conn = DriverManager.getConnection(dbUrl);
	  	try {
	  	Statement sql = conn.createStatement();
			ResultSet rs;
			
			rs = sql.executeQuery("SELECT version FROM version WHERE type='DB Schema'");
			rs.next();
			installedSchema = rs.getString(1);
			dbServerStatus.installedSchema = installedSchema;
			rs.close();
			if (dbConnectionInfo.ServerType == DbConnectionInfo.SERVERTYPE_EMBEDDED) {
				rs = sql.executeQuery("SELECT COUNT(*) FROM clip");
				rs.next();
				numH2Clips = rs.getInt(1);
				rs.close();
			}
			sql.close();
			conn.close();
	  	} finally {
	  		// This close runs on both the success and failure paths; any error from it is ignored.
	  		try { conn.close(); } catch (Exception closeEx) {}
	  	}
			// Clearing the remembered exception lets the next failure be logged in full again.
			lastDbException = null;
			
		} catch (Exception ex){
			String msg = ex.toString();
			// The URL and stack trace are printed only when the exception text differs from the
			// previous failure, so an ongoing outage logs once.
			if (lastDbException == null || !lastDbException.equals(msg)){
				System.out.println("dbUrl = " + dbUrl);
				ex.printStackTrace();
				lastDbException = msg;
			}
			// The branches below match against this lowercased message and are tried in order, so
			// the first matching branch decides the status.
			msg = ex.getMessage().toLowerCase();
			dbServerStatus.status = Status.STATUS_ERROR;
			dbServerStatus.installedSchema = null;
			
			if (dbConnectionInfo.ServerType == DbConnectionInfo.SERVERTYPE_EMBEDDED && msg.startsWith("error while creating file")){
				dbServerStatus.requiresInstall = true;
				dbServerStatus.message = "Database not installed";
				if(Platform.isMacOS()) {
					dbServerStatus.details = "Please press 'Install Database' and authenticate to create the database directory";
				}
				else {
					dbServerStatus.details = ex.getMessage();
				}
			} else if (dbConnectionInfo.ServerType == DbConnectionInfo.SERVERTYPE_EMBEDDED && msg.indexOf("could not save properties") >= 0){
				dbServerStatus.message = "CatDV Server needs to be (re)started";
				dbServerStatus.details = ex.getMessage() + "\n\nUnable to connect to the database, either directly (lock file is owned by root," +
						" as that's what the server runs under) or\nvia the CatDV Server (maybe its IP address changed?)." +
						" Please restart the main CatDV Server process to resolve this!";
			} else if (msg.contains("ora-12505") || msg.contains("cannot open database")){
				dbServerStatus.message = "CatDV database not found";
				dbServerStatus.details = "You must manually create a CatDV database before you can continue.";
			} else if (ex.getClass().getName().equals("com.mysql.jdbc.CommunicationsException")
					|| (ex.getCause() != null && ex.getCause().getClass().getName().equals("oracle.net.ns.NetException"))){
				// Matching by class name needs no compile-time reference to the MySQL or Oracle
				// driver classes.
				dbServerStatus.message = "Connection failed";
				dbServerStatus.details = "Failed to connect to database server";
			} else if (ex instanceof ClassNotFoundException){
				dbServerStatus.message = "JDBC driver not found";
				dbServerStatus.details = ex.getMessage();
			} else if (msg.startsWith("ora-01017") || msg.contains("access denied") || msg.startsWith("login failed")){
				// logon failed!
				if (dbConnectionInfo.ServerType == DbConnectionInfo.SERVERTYPE_MYSQL){
					// For MySQL a logon failure is taken as a missing database and offers
					// installation; other server types report bad credentials.
					dbServerStatus.message = "Failed to connect to 'catdv' database";
					dbServerStatus.details = "CatDV database may not be installed.";
					dbServerStatus.requiresInstall = true;
				} else {
					dbServerStatus.message = "Logon Failed";
					dbServerStatus.details = "Invalid username or password";
				}
			} else if (msg.startsWith("ora-00942") || msg.contains("invalid object name") || (
					(msg.contains("table") || msg.contains("view") || msg.contains("relation")) && msg.contains("version") && (
					msg.contains("not exist") || msg.contains("doesn't exist") || msg.contains("not found"))
					 ) || dbConnectionInfo.ServerType == DbConnectionInfo.SERVERTYPE_MYSQL && msg.contains("unknown database")){
				// A missing version table or object, or an unknown MySQL database, is taken to
				// mean the schema is absent, so installation is offered.
				dbServerStatus.requiresInstall = true;
				dbServerStatus.message = "Database not installed";
				dbServerStatus.details = "Server running but database is not installed";
			} else {
				// Any unrecognised failure also offers installation, and the raw exception message
				// becomes the details.
				dbServerStatus.requiresInstall = true;
				dbServerStatus.message = "Connection Failed";
				dbServerStatus.details = ex.getMessage();
			}
			return dbServerStatus;
			
		}
	  
	  // installedSchema is null here only when the version column held a null value, and that case
	  // is reported as a corrupt database.
	  if (installedSchema != null){
	  	// Versions are compared as strings against 4.23: a greater one is rejected, an equal one
	  	// goes on to configuration checks, and lower ones fall through to the update handling
	  	// below.
	  	if (installedSchema.compareTo("4.23")>0){
	  		dbServerStatus.status = Status.STATUS_ERROR;
	  		dbServerStatus.message = "Invalid schema version!";
	  		dbServerStatus.details = "CatDV Database version " + installedSchema + " is higher than expected " + "4.23";
	    } else if(installedSchema.equals("4.23")){
	    	if (dbConnectionInfo.ServerType == DbConnectionInfo.SERVERTYPE_MYSQL){
	    		// The MySQL temp-table check runs on the first matching poll and again whenever
	    		// extended details are requested or the last check failed.
	    		if (getExtendedDetails || !tempTablesCheckedOK){
	    			if (!DbManager_MySQL.checkMySQLTempTables(dbConnectionInfo.getUrl())){
	    				String tmpDir = ServerConfiguration.getInstance().getMySQLVariable("tmpdir");
	    				dbServerStatus.message = "MySQL Configuration Error";
	    				dbServerStatus.details = "Unable to create temp table: MySQL may not be not configured properly!\n" + 
	    				"One possibility is that tmpdir isn't writable. If necessary, please create\nan /etc/my.cnf config file and set tmpdir there. \nCurrently tmpdir = " + tmpDir;
	    				dbServerStatus.status = Status.STATUS_ERROR;
	    				tempTablesCheckedOK = false;
	    				return dbServerStatus;
	    			}
	    			tempTablesCheckedOK = true;
	    		}
	    	} else if (dbConnectionInfo.ServerType == DbConnectionInfo.SERVERTYPE_EMBEDDED && numH2Clips > MAX_H2_CLIPS){
	    		dbServerStatus.status = Status.STATUS_WARNING;
	    		dbServerStatus.message = "Recommended Database Size Exceeded";
	    		dbServerStatus.details = "The built-in database should only be used for small databases.\nContact support for help with migrating to another database.";
	    		return dbServerStatus;
	    	}
	    	// schema is OK, check for invalid schema objects
	    	try {
	    		/** TODO check that all expected columns are present, etc **/
	    		dbServerStatus.status = Status.STATUS_OK;
	    		dbServerStatus.message = "Database OK";
	    		dbServerStatus.details = "Installed schema version " + installedSchema;
	    		// Schema checks run only on request; routine polls store an empty extendedDetails
	    		// string.
	    		dbServerStatus.extendedDetails = getExtendedDetails ? DbManager.performSchemaChecks(true) : "";
	    	} catch (Exception ex){
	    		dbServerStatus.status = Status.STATUS_WARNING;
	    		dbServerStatus.message = "Unable to check status of 'catdv' database";
	  		  dbServerStatus.details = ex.toString();
	    	}
	    	return dbServerStatus;
	    }
	  	
	  	// Lower schema versions are always errors; only the last branch sets requiresUpdate to
	  	// enable automatic update.
	  	dbServerStatus.status = Status.STATUS_ERROR;
	  	// Versions below 2.01 other than 1.04, and any version starting with 3.00, need a manual
	  	// update: 1.50 matches, but 1.04 and 2.10 do not.
	  	if (installedSchema.compareTo("2.01") < 0 && !installedSchema.equals("1.04") || installedSchema.startsWith("3.00")){
	  		dbServerStatus.message = "Database requires update. Manual update required.";
	  		dbServerStatus.details = "Database version: " + installedSchema + ", expected:" + "4.23" + 
	  				". Installed database version is not supported for automatic update.";
	    } else if (installStatus.status == Status.STATUS_ERROR){
	    	dbServerStatus.message = "Database requires update. Manual update required.";
	  		dbServerStatus.details = "Database needs updating (from " + installedSchema + " to " + "4.23" + 
	  				"). Can't update as installation directory is not set properly.";
	  	} else {
	  		dbServerStatus.message = "Database requires update";
	  		dbServerStatus.details = "Database needs updating (from " + installedSchema + " to " + "4.23" + 
				  "). Click 'Update Database' to update.";
	  		dbServerStatus.requiresUpdate = true;
	  	}
	  	
	  } else {
	  	dbServerStatus.status = Status.STATUS_ERROR;
	  	dbServerStatus.message = "Corrupt Database";
	  	dbServerStatus.details = "Can't read schema information. Manual configuration required.";
	  }
	  
	  return dbServerStatus;
	  
	}
	
	/**
	 * Checks the web configuration first. When it is OK and either the server is not in error or
	 * the type is WEB_TOMCAT, the result of a live web server probe replaces it. For the built-in
	 * type, a failed probe is downgraded to a warning. The licence refresh and getWebServerStatus
	 * both call this method.
	 */
	public synchronized WebServerStatus getWebServerConfigStatus(boolean refresh) {
		if (refresh){
			WebServerStatus newWebServerConfigStatus = refreshWebServerConfigStatus();
			if (newWebServerConfigStatus.status == Status.STATUS_OK && (serverStatus.status != Status.STATUS_ERROR
					|| ServerConfiguration.getInstance().getWebServerType() == ServerConfiguration.WEB_TOMCAT)) {
				// web config is OK... check web server status
				newWebServerConfigStatus = refreshWebServerStatus();
				if (newWebServerConfigStatus.status == Status.STATUS_ERROR 
						&& ServerConfiguration.getInstance().getWebServerType() == ServerConfiguration.WEB_BUILT_IN) {
					// not a serious problem -- just restart the integrated server
					newWebServerConfigStatus.status = Status.STATUS_WARNING;
				}
			}
			if (!newWebServerConfigStatus.equals(webServerConfigStatus)){
				webServerConfigStatus = newWebServerConfigStatus;
				fireStatusChanged();
			}
		}
		return webServerConfigStatus;
	}

	/**
	 * Starts from a refreshed configuration record, so each call also updates
	 * webServerConfigStatus. When that record is OK and a web server type is set, the live probe
	 * result replaces it.
	 */
	public synchronized WebServerStatus getWebServerStatus(boolean refresh) {
		if (refresh){
			WebServerStatus newWebServerStatus = getWebServerConfigStatus(true);
			if (newWebServerStatus.status == Status.STATUS_OK && ServerConfiguration.getInstance().getWebServerType() != ServerConfiguration.WEB_NONE) {
				// web config is OK... check web server status
				newWebServerStatus = refreshWebServerStatus();	
			}
			if (!newWebServerStatus.equals(webServerStatus)){
				webServerStatus = newWebServerStatus;
				fireStatusChanged();
			}
		}
		return webServerStatus;
	}
	
	/**
	 * Returns at the first problem found: no web licence, then the paths and archives required by
	 * the chosen web server type. For WEB_TOMCAT both .war files in webapps must match those in
	 * the install directory by modification time and length; otherwise REQUIRES_INSTALL or
	 * REQUIRES_UPDATE is attached.
	 */
	private WebServerStatus refreshWebServerConfigStatus() {
		
	  ServerConfiguration serverConfig = ServerConfiguration.getInstance();
	  ServerPreferences prefs = ServerPreferences.getInstance();
	  
	  if(!hasWebLicense()){
	  	String details = null;
	  	// The web licence is validated again here only to choose the explanation text.
	  	RegistrationSupport.WebLicence webLicence = new RegistrationSupport.WebLicence(webCode, webUser);
	  	if(!webLicence.isValid()){
	  		details = webLicence.getErrorMessage();
		  }
	  	else{
	  		details = "You are not licensed to use the Web Client";
	  	}
	  	return new WebServerStatus(2,"No Web Client License",details); 
	   }
	  
	  if (serverConfig.getWebServerType() == ServerConfiguration.WEB_TOMCAT) {
	  	
	  	String tomcatPath = serverConfig.getTomcatInstallPath();
	  	if (tomcatPath == null) {
	  		return new WebServerStatus(Status.STATUS_ERROR,"Not Configured","Tomcat install path not set");
	  	}
			
	  	File tomcatDir = new File(tomcatPath);
	  	File webapps = new File(tomcatDir,"webapps");
	  	if (!webapps.isDirectory()) {
	  		return new WebServerStatus(Status.STATUS_ERROR,"Configutation Problem","Can't find '" + webapps + "'");
	  	}
	  	
	  	File webClientSrc = new File(serverConfig.getInstallPath(),"catdv2.war");
	  	if (!webClientSrc.exists()) {
	  		return new WebServerStatus(Status.STATUS_ERROR,"Configutation Problem","Can't find '" + webClientSrc + "'");
	  	}
	  	File web2Src = new File(serverConfig.getInstallPath(),"catdv.war");
	  	if (!web2Src.exists()) {
	  		return new WebServerStatus(Status.STATUS_ERROR,"Configutation Problem","Can't find '" + web2Src + "'");
	  	}
			
	  	File webClientDest = new File(webapps,"catdv2.war");
	  	File web2Dest = new File(webapps,"catdv.war");
	  	if (!webClientDest.exists() || !web2Dest.exists()) {
	  		return new WebServerStatus(Status.STATUS_ERROR,"Not Installed",
	  				"CatDV web applications are not installed in Tomcat webapps", WebServerStatus.REQUIRES_INSTALL);
	  	}
	  	if (webClientDest.lastModified() != webClientSrc.lastModified() || webClientDest.length() != webClientSrc.length() 
	  			|| web2Dest.lastModified() != web2Src.lastModified() || web2Dest.length() != web2Src.length()) {
	  		return new WebServerStatus(Status.STATUS_ERROR,"Out of date","Installed web applications are not up to date", WebServerStatus.REQUIRES_UPDATE);
	  	}
			
	  } else if(serverConfig.getWebServerType() == ServerConfiguration.WEB_BUILT_IN){
	  	// The built-in server accepts as its document root either a directory or a file with the
	  	// same path plus '.war'.
	  	String wwwroot = prefs.webDocumentRoot;
			if (wwwroot == null) {
				return new WebServerStatus(Status.STATUS_ERROR,"Not Configured","Tomcat install path not set");
			}
			File webRoot = new File(wwwroot);
			File webRootWar = new File(wwwroot + ".war");
			if (!webRoot.isDirectory() && !webRootWar.exists()) {
				return new WebServerStatus(Status.STATUS_ERROR,"Configuration Problem","Can't find document root: '" + webRoot + "'");
			}
			// Runs only while the web server is enabled, the server is in error and it is not
			// starting. If connecting to the local port succeeds, another process is already
			// listening there.
			if (prefs.webServerEnabled && serverStatus.status == Status.STATUS_ERROR && !serverIsStarting) {
				try {
					Socket testSocket = new Socket(InetAddress.getLocalHost(),prefs.webServerPort);
					testSocket.close();
					return new WebServerStatus(Status.STATUS_WARNING,"Port " + prefs.webServerPort + " in use",
					"If you used Tomcat with a previous version of CatDV Server you will need to stop or uninstall it.");
				} catch(Exception ex) {}
			}
	  } else if (serverConfig.getWebServerType() != ServerConfiguration.WEB_BUILT_IN) {
	  	// Reached for any web server type other than WEB_TOMCAT and WEB_BUILT_IN.
	  	return new WebServerStatus(hasWebLicense() ? 2 : 1,"No Web Server Configured","");
	  }
	  
		// Configuration passed; callers replace this record with a live probe when their
		// conditions allow, so the 'not running' text shows only when no probe ran.
		return new WebServerStatus(Status.STATUS_OK,"Configured but not running","");
	}
	
	/**
	 * Static and cleared after the first failure, so only the first web probe stack trace in the
	 * process is printed.
	 */
	private static boolean webErrorFirstTime = true;
	
	/**
	 * Asks the web server for its info and uses the 'status' field as the message, giving a
	 * warning when that field is missing. A FileNotFoundException reports the service as absent.
	 * Other failures are errors, and for WEB_TOMCAT they also mark REQUIRES_RESTART.
	 */
	private WebServerStatus refreshWebServerStatus() {
	
	  ServerConfiguration serverConfig = ServerConfiguration.getInstance();
	  WebServerStatus status = new WebServerStatus();
	  
	  try {
			
	  	JSONObject bag = serverConfig.getWebServerInfo(false);
			status.status = Status.STATUS_OK;
			status.message = bag.getString("status",null);
			if (status.message == null) {
				status.status = Status.STATUS_WARNING;
				status.message = "Unexpected response";
			}
			
		} catch(FileNotFoundException ex) {
			status.status = Status.STATUS_ERROR;
			status.message = "Service not found: " + ex.getMessage();
		} catch(Exception ex) {
			status.status = Status.STATUS_ERROR;
			status.message = ex.getMessage();
			if (serverConfig.getWebServerType() == ServerConfiguration.WEB_TOMCAT) {
				status.webAppStatus = WebServerStatus.REQUIRES_RESTART;
			}
			if (webErrorFirstTime) 
				ex.printStackTrace();
			webErrorFirstTime = false;
		}
		return status;
	}
	
	/**
	 * Refreshes serverStatus in the same way as the other getters; the web checks read this
	 * record, which is why polling refreshes it before the web status.
	 */
	public Status getServerStatus(boolean refresh,boolean getExtendedDetails) {	
		if (refresh){
			Status newServerStatus = refreshServerStatus(getExtendedDetails);
			if (!newServerStatus.equals(serverStatus)){
				serverStatus = newServerStatus;
				fireStatusChanged();
			}
		}
		return serverStatus;
	}

	
	/**
	 * Looks up the server over RMI and calls checkStatus. A response starting with 'Running (' is
	 * OK and any other response is a warning; both clear the starting flag. A ServerException
	 * counts as still starting within the start window and as an error otherwise. Any other
	 * failure, including the lookup, reports that the connection failed and appends the last saved
	 * status message.
	 */
	private Status refreshServerStatus(boolean getExtendedDetails)  {
		
		ServerConfiguration serverConfig = ServerConfiguration.getInstance();
		
		String serverUrl = serverConfig.getServerURL();
		Status serverStatus = new Status();
		
		try {
			if (serverUrl.indexOf('/')<0){
				serverUrl = "rmi://" + serverUrl + "/CatDVServer";
			}
			ServerAPI server = (ServerAPI) Naming.lookup(serverUrl);
			try {
				String serverResponse = server.checkStatus();
				// The response is printed only when it differs from the previous one.
				if (lastServerResponse == null || !lastServerResponse.equals(serverResponse)){
					System.out.println("Server response: " + serverResponse);
					lastServerResponse = serverResponse;
				}
				if(serverResponse.startsWith("Running (")){
					serverStatus.status = Status.STATUS_OK;
					serverStatus.message = "CatDV Server OK";
					serverStatus.details = "Successfully connected to CatDV Server";
					serverStatus.extendedDetails = getExtendedDetails ? server.getStatus(null) : "";
					serverIsStarting = false;
				} else {
					serverStatus.status = Status.STATUS_WARNING;
					serverStatus.message = "Server Warning";
					serverStatus.details = serverResponse;
					serverStatus.extendedDetails = getExtendedDetails ? server.getStatus(null) : "";
					serverIsStarting = false;
				}
			} catch(ServerException ex) {
				if (serverIsStarting) {
					long now = System.currentTimeMillis();
					// For example, a ServerException 30000 ms after the start shows 'Starting...',
					// while one at 71000 ms reports a timeout and clears the flag.
					if (now - timeServerStarted < MAX_SERVER_START_TIME) {
						serverStatus.status = Status.STATUS_WARNING;
						serverStatus.message = "Starting...";
						serverStatus.details = "Waiting for CatDV Server to start";
					} else {
						serverStatus.status = Status.STATUS_ERROR;
						serverStatus.message = "Failed to Start";
						serverStatus.details = "Timed out waiting for CatDV Server to start";
						serverIsStarting = false;
					}
				} else {
					serverStatus.status = Status.STATUS_ERROR;
					serverStatus.message = "Communications Error";
					serverStatus.details = ex.getMessage();
				}
			}
			
		} catch(Throwable ex){
			// Throwable is caught so that lookup and linkage errors also become a status rather
			// than ending the poll; only the first trace is printed.
			if (printServerStackTrace){
				ex.printStackTrace();
				printServerStackTrace = false;
			}
			serverStatus.status = Status.STATUS_ERROR;
			serverStatus.message = "Server Connection Failed";
			serverStatus.details = "Cannot connect to server";
			String msg = serverConfig.readStatusMessage();
			if (msg != null && msg.length() > 0){
				// The age shown for the message is the modification time of status.txt in the
				// install directory.
				File f = new File(serverConfig.getInstallPath(),"status.txt");
				serverStatus.details += "\n\nLast status message as of " + new Timestamp(f.lastModified()) + " says:\n" + msg;
				// When the cause is a refused connection, the last status message replaces the
				// generic headline.
				if (ex.getCause() instanceof ConnectException){
					serverStatus.message = msg;
				}
			}
			
		}
		
		return serverStatus;
		
	}


}
