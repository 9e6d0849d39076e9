/*
 * Holds the control panel's server settings (database URL, install path, public RMI URL, mysqldump
 * path and web server choice) in one shared instance that createInstance builds and getInstance
 * returns. The constructor loads values from Java Preferences, reading whichever of the user or
 * system node has the later timestamp. Each setter that changes a value writes all fields back to
 * both nodes. Other methods derive file paths from the install directory, query the database over
 * JDBC, fetch status JSON from the local web server over HTTP, and ask the running server over RMI
 * to perform housekeeping. getInstance returns null until createInstance has run.
 */
package telvabex.catdv.controlpanel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.rmi.Naming;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.prefs.Preferences;

import telvabex.catdv.controlpanel.data.DbConnectionInfo;
import telvabex.catdv.controlpanel.logic.StatusMonitor;
import telvabex.catdv.server.BuildVersion;
import telvabex.catdv.shared.ServerAPI;
import telvabex.common.rest.serialization.JSONDeserializer;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.util.MessageBox;
import telvabex.util.Platform;
import telvabex.util.SortedEnumeration;
import telvabex.util.Util;

public class ServerConfiguration {

    /**
     * One node path shared by the user and system roots; loading and saving both use it.
     */
    private static final String PREFSNODE = "telvabex.catdv.server.controller";

	/**
	 * Values kept in webServerType and stored under the webServerType key; WEB_TOMCAT also changes
	 * the URL path used by getWebServerInfo.
	 */
	public static final int WEB_NONE = 0;
	public static final int WEB_BUILT_IN = 1;
	public static final int WEB_TOMCAT = 2;
	
	private String dbUrl;
	private String mysqldumpPath;

	private String installPath;
	private String serverUrl;
	private String propertiesFilePath;

	private int webServerType;
	private int webServerPort;
	private String tomcatInstallPath;
	private String tomcatServiceName;
	
	/**
	 * Set only by createInstance, so a second call replaces the earlier instance.
	 */
	private static ServerConfiguration theInstance = null;

	/**
	 * Preferences load first so that non-null arguments override stored values. propertiesFilePath
	 * is never written to preferences and comes only from the argument. The save runs only when
	 * dir or url was given, so a start with both null leaves stored preferences untouched.
	 */
	private ServerConfiguration(String dir, String propertiesFilePath, String url) {

		loadFromPrefs();
		
		this.propertiesFilePath = propertiesFilePath;
		
		if (dir != null)
			installPath = dir;

		if (url != null)
			dbUrl = url;

		if (dir != null || url != null)
			saveToPrefs();
	}
	
	public static ServerConfiguration createInstance(String dir, String propertiesFilePath, String url) {
		theInstance = new ServerConfiguration(dir, propertiesFilePath, url);
		return theInstance;
	}
	
	public static ServerConfiguration getInstance() {
		return theInstance;
	}
	
	public String getDefaultDbUrl() {
		return "jdbc:mysql://localhost/catdv?user=catdv&password=catdv";
	}

	/**
	 * The working directory wins only when it contains lib/server.jar. Otherwise a fixed
	 * per-platform path is returned without checking that it exists.
	 */
	public static String getDefaultInstallPath() {
		// Check for the current working directory
		String dir = System.getProperty("user.dir");
		if (dir != null) {
			File f = new File(dir);
			if (f.isDirectory()) {
				if (new File(f, "lib/server.jar").exists()) {
					return dir;
				}
			}
		}

		if (Platform.isWindows()) {
			return "C:\\Program Files\\Square Box\\CatDV Server";
		}
		else {
			return "/usr/local/catdvServer";
		}
	}
	
    /**
     * On Windows the path depends on ALLUSERSPROFILE; if that variable is unset, the File parent
     * is null and the result resolves against the working directory.
     */
    public static String getDefaultDataDirectory() {
        if (Platform.isWindows()) {
            return new File(System.getenv("ALLUSERSPROFILE"), "Square Box").getAbsolutePath();
        } else if (Platform.isMacOS()) {
            return "/Library/Application Support/CatDV Server/";
        }
        return "/var/catdv/";
    }

    /**
     * Uses RMI port 1099 and the binding name CatDVServer, with the host "Unknown" when
     * getLocalHostAddress gives null, for example when the host resolves to loopback.
     */
    public String getDefaultPublicServerUrl() {
    	String hostAddress = getLocalHostAddress();
    	return (hostAddress != null) ? "rmi://" + hostAddress + ":1099/CatDVServer" : "rmi://Unknown:1099/CatDVServer";
    }
    
    /**
     * The service name comes from the folder suffix: a path ending "Tomcat 7.0" gives "Tomcat7",
     * "Tomcat 6.0" gives "Tomcat6", any other path gives the fixed fallback name, and a null path
     * gives null.
     */
    private String getDefaultTomcatServiceName(String tomcatPath) {
        String tomcatService = null;
        if (tomcatPath != null) {
            if (tomcatPath.endsWith("Tomcat 7.0"))
                tomcatService = "Tomcat7";
            else if (tomcatPath.endsWith("Tomcat 6.0"))
                tomcatService = "Tomcat6";
            else
                tomcatService = "Apache Tomat";
        }
        return tomcatService;
    }

    /**
     * Probes fixed folders in order (newest version first on Windows) and returns the first that
     * exists; returns null on other platforms or when none is found.
     */
    private String getDefaultTomcatInstallPath() {
        String tomcatPath = null;
        if (Platform.isMacOS()) {
            File f = new File("/Library/Tomcat");
            if (!f.exists())
                f = new File("/usr/local/tomcat");
            if (f.exists())
                tomcatPath = f.getPath();
        } else if (Platform.isWindows()) {
            File f = new File("C:\\Program Files\\Apache Software Foundation\\Tomcat 7.0");
            if (!f.exists())
                f = new File("C:\\Program Files\\Apache Software Foundation\\Tomcat 6.0");
            if (!f.exists())
                f = new File("C:\\Program Files\\Apache Software Foundation\\Tomcat 5.5");
            if (!f.exists())
                f = new File("C:\\Program Files\\Apache Software Foundation\\Tomcat 5.0");
            if (f.exists())
                tomcatPath = f.getPath();
        }
        return tomcatPath;
    }

    /**
     * Returns null for the loopback address or when the local host name can't be resolved, so
     * callers can substitute a placeholder.
     */
    public String getLocalHostAddress() {
    	String hostAddress = null;
		try {
			InetAddress addr = InetAddress.getLocalHost();
			hostAddress = addr.getHostAddress();
			if (hostAddress.equals("127.0.0.1") || hostAddress.equals("localhost"))
				hostAddress = null;
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return hostAddress;
    }


    
	
    /**
     * Tries LOCALAPPDATA, then APPDATA, then user.home, appends a subfolder with a Windows
     * separator and creates it. If the folder still isn't a directory, plain user.home is returned
     * without the subfolder.
     */
    public static String getWindowsAppDir() {
    	String appDir = null;
    	try {
    		// Try for the Vista LOCALAPPDATA directory
    		appDir = System.getenv("LOCALAPPDATA");
    		if (appDir == null) {
    			// Try for the pre-Vista APPDATA directory
    			appDir = System.getenv("APPDATA");
    		}
		} catch (Throwable ex) {
			System.out.println(ex);
		}
		// Finally fall back to the user home directory if the environment variables don't exist
		if (appDir == null)
    		appDir = System.getProperty("user.home");
		// Sub directory for us
		appDir += "\\Square Box";
		// Create it if necesary
		File dir = new File(appDir);
		dir.mkdirs();
		if (!dir.isDirectory())
			// Fall back to the home directory if the can't be created
			appDir = System.getProperty("user.home");
		return appDir;
	}
    
    public String getVersion() {
    	return BuildVersion.getVersion();
    }
    

    private synchronized void loadFromPrefs() {
    	Preferences userPrefs = Preferences.userRoot().node(PREFSNODE);
    	Preferences systemPrefs = Preferences.systemRoot().node(PREFSNODE);
    	
    	// Read from whichever of the user and system prefs was written last
    	long userTime = userPrefs.getLong("timestamp", -1);
    	long systemTime = systemPrefs.getLong("timestamp", -1);
    	// Both timestamps default to -1, so when neither node has been written, or their times
    	// tie, the system node is used.
    	Preferences prefs = (userTime > systemTime) ? userPrefs : systemPrefs;

    	// The fallback is the field's current value, which is still null during construction;
    	// getDefaultDbUrl is not applied here.
    	dbUrl = prefs.get("dbUrl", dbUrl);
    	installPath = prefs.get("installPath", getDefaultInstallPath());
    	serverUrl = prefs.get("serverUrl", getDefaultPublicServerUrl());

    	webServerPort = prefs.getInt("webServerPort", 8080);
        
    	int tomcatPort = prefs.getInt("tomcatPort", -1);
    	
    	// With no stored webServerType, the presence of any tomcatPort key selects WEB_TOMCAT;
    	// otherwise WEB_BUILT_IN is chosen.
    	webServerType = prefs.getInt("webServerType", tomcatPort != -1 ? WEB_TOMCAT : WEB_BUILT_IN);
    	
    	tomcatInstallPath = prefs.get("tomcatPath", getDefaultTomcatInstallPath());
    	// The default service name is derived from the install path read on the line above, so
    	// these two reads must stay in this order.
    	tomcatServiceName = prefs.get("tomcatService", getDefaultTomcatServiceName(tomcatInstallPath));
    		
    	mysqldumpPath = prefs.get("mysqldumpPath", mysqldumpPath);
    	// A missing or blank path calls locateMySQLDump, which relies on dbUrl already being set
    	// above and may open a database connection during construction.
    	if (mysqldumpPath == null || mysqldumpPath.trim().length() == 0)
    		mysqldumpPath = locateMySQLDump();
    	
    }
    
    /**
     * The system node is written first and a failure there is only logged; a failure on the user
     * node is reported to the user in a message box.
     */
    private synchronized void saveToPrefs() {
    	try {
    		saveToPrefs(true);
    	} catch (Exception ex) {
    		System.out.println("systemRoot: " + ex);
    	}
    	try {
    		saveToPrefs(false);
    	} catch (Exception ex) {
    		MessageBox.reportError(null, "Failed to save preferences", ex);
    	}
    }
    
    private void saveToPrefs(boolean systemRoot) throws Exception {
    	Preferences prefs = systemRoot ? Preferences.systemRoot().node(PREFSNODE) : Preferences.userRoot().node(PREFSNODE);
    	
    	// loadFromPrefs compares these timestamps to choose a node. The user node is written
    	// second, so it normally ends up with the later time.
    	prefs.put("timestamp", Long.toString(System.currentTimeMillis()));

    	// Null fields are skipped, which leaves any earlier stored value in place rather than
    	// removing it.
    	if (dbUrl != null) { 
    		prefs.put("dbUrl", dbUrl);
    	}

    	if (installPath != null) { 
    		prefs.put("installPath", installPath);
    	}

    	if (serverUrl != null) { 
    		prefs.put("serverUrl", serverUrl);
    	}
    	
    	if (mysqldumpPath != null) {
    		prefs.put("mysqldumpPath", mysqldumpPath);
    	}
    	
    	prefs.put("webServerType", Integer.toString(webServerType));
    	prefs.put("webServerPort", Integer.toString(webServerPort));
    	
    	if (tomcatInstallPath != null) {
    		prefs.put("tomcatPath", tomcatInstallPath);
    	}
    	
    	if (tomcatServiceName != null) {
    		prefs.put("tomcatService", tomcatServiceName);
    	}

    	// flush pushes the changes to the backing store; any exception propagates to the wrapper,
    	// which logs or reports it.
    	prefs.flush();
    }
    
    /**
     * For MySQL databases attempts to locate the server's copy. Doesn't attempt
     * to verify that the path exists in case it can only be accessed from the server.
     * Returns null if there is no database URL or the database isn't MySQL.
     */
    public String locateMySQLDump() {
    	
        // Asks the server for basedir and appends bin plus mysqldump, adding .exe on Windows. For
        // example, basedir "/usr/local/mysql" gives "/usr/local/mysql/bin/mysqldump". A missing
        // driver, refused connection or empty result all land in the catch.
        try {
        	
    		if (this.dbUrl == null)
    			return null;
    		DbConnectionInfo connInfo = new DbConnectionInfo(this.dbUrl);
    		if (connInfo.ServerType != DbConnectionInfo.SERVERTYPE_MYSQL)
    			return null;
    		Connection conn = DriverManager.getConnection(this.dbUrl);
    		Statement sql = conn.createStatement();
    		ResultSet rset = sql.executeQuery("SHOW VARIABLES LIKE 'basedir'");
    		rset.next();
    		String basedir = rset.getString(2);
    		if (!basedir.endsWith(File.separator))
    			basedir = basedir + File.separator;
    		String file = basedir + "bin" + File.separator + "mysqldump";
    		if (Platform.isWindows())
    			file += ".exe";
    		sql.close();
    		conn.close();
    		return file;
    		
		} catch (Throwable ex) {
			// Off Windows, the two common install paths are tried in order. If neither exists, or
			// on Windows, the current field value is returned, and that is null during
			// construction.
			System.out.println("locate mysqldump: " + ex);

	        // Try some default locations if not on windows
	    	if (!Platform.isWindows()) {
				File f = new File("/usr/local/mysql/bin/mysqldump");
				if (!f.exists()) {
					f = new File("/usr/bin/mysqldump");
				}
				if (f.exists()) {
					return f.getPath();
				}
			}
	    	
	    	// Keep the existing value
	    	return this.mysqldumpPath;
		}
    	
    }
    
    /**
     * This is a string for display to the user only, do not save this to the 
     * database as it could be different. 
     */
    public String getDisplayDatabaseURL() {
    	// An embedded database is shown as a fixed label instead of its JDBC URL; any other URL,
    	// or null, is returned as is.
    	if (dbUrl != null && new DbConnectionInfo(dbUrl).ServerType == DbConnectionInfo.SERVERTYPE_EMBEDDED)
    		return "CatDV Server built-in database";
    	else
    		return dbUrl;
    }
    
    public String getDatabaseURL () {
    	return dbUrl;
    }

    public void setDatabaseURL(String url) {
    	// Util.equals lets a null url be compared; preferences are saved only when the value
    	// actually changes.
    	if (!Util.equals(url, dbUrl)) {
    		dbUrl = url;
    		saveToPrefs();
    	}
    }
    
    public String getMySQLDump() {
   		return mysqldumpPath;
    }
    
    public void setMySQLDump(String path) {
    	// A null path is ignored, so this setter cannot clear the stored path.
    	if (path != null && !path.equals(mysqldumpPath)) {
    		mysqldumpPath = path;
    		saveToPrefs();
    	}
    }
    
    public boolean showTomcatPanel() {
    	// True for both the built-in and Tomcat types, so the license check only matters for other
    	// types such as WEB_NONE.
    	return webServerType == WEB_TOMCAT || webServerType == WEB_BUILT_IN || hasWebLicense();
    }

    public int getWebServerType() {
    	return webServerType;
    }
    
    public void setWebServerType(int newWebServerSelection) {
    	if (newWebServerSelection != webServerType) {
    		webServerType = newWebServerSelection;
    		saveToPrefs();
    	}
    }

    public int getWebServerPort() {
    	return webServerPort;
    }
    
    public void setWebServerPort(int newPort) {
    	if (newPort != webServerPort) {
    		webServerPort = newPort;
    		saveToPrefs();
    	}
    }

    public String getTomcatServiceName() {
    	return tomcatServiceName;
    }
    
    public void setTomcatServiceName(String newTomcatServiceName) {
    	if (newTomcatServiceName != tomcatServiceName) {
    		tomcatServiceName = newTomcatServiceName;
    		saveToPrefs();
    	}
    }

    
    public String getTomcatInstallPath() {
    	return tomcatInstallPath;
    }
    
    public void setTomcatInstallPath(String newTomcatInstallPath) {
    	if (newTomcatInstallPath != tomcatInstallPath) {
    		tomcatInstallPath = newTomcatInstallPath;
    		saveToPrefs();
    	}
    }
    
    public JSONObject getWebServerInfo(boolean detailed) throws Exception {
    	
		// The built-in web server serves the info at the root context; an external Tomcat serves it from the catdv2 web app.
		URL url = new URL("http://localhost:" + webServerPort + (webServerType == WEB_TOMCAT ? "/catdv2" : "") + "/api/info" + (detailed ? "?details=true" : ""));
    	HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("GET");
		connection.setDoOutput(true);
		// A read timeout of 2.5 seconds is set; no connect timeout is set.
		connection.setReadTimeout(2500);
		connection.connect();
	
		InputStream is = connection.getInputStream();
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder buffer = new StringBuilder();
		String line;
		// Lines are joined without separators, which keeps the JSON intact but drops any line
		// breaks.
		while ((line = reader.readLine()) != null) {
			buffer.append(line);
		}
    
		JSONDeserializer decoder = new JSONDeserializer(buffer.toString());
		JSONObject bag = (JSONObject) decoder.deserialise();
	    String status = bag.getString("status", null);
	    // Only status "OK" returns the nested data object; any other or missing status throws,
	    // which skips closing the reader and disconnecting.
	    if (status != null && status.equals("OK")) {
	    	bag = (JSONObject) bag.get("data");
		}
	    else {    	
	    	throw new Exception("Bad status " + status); 
	    }
	    
	    reader.close();
	    connection.disconnect();

	    return bag;
    }

    /**
     * The variable name is bound as a LIKE pattern, so % wildcards match several names, and only
     * the value column of the first row is returned. Returns null when no row matches or on any
     * error.
     */
    public String getMySQLVariable(String var) {
    	try {
			Connection conn = DriverManager.getConnection(dbUrl);
			PreparedStatement stmt = conn.prepareStatement("SHOW VARIABLES LIKE ?");
			stmt.setString(1, var);
			ResultSet rset = stmt.executeQuery();
			String value = null;
			if (rset.next()) {
				value = rset.getString(2);
			}
			stmt.close();
			conn.close();
			return value;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
    }
 
    public String getInstallPath() {
    	return installPath;
    }
    
    public void setInstallPath(String path) {
    	// path must be non-null; saves only when it differs from the stored value.
    	if (!path.equals(this.installPath)) { 
    		this.installPath = path;
    		saveToPrefs();
    	}
    }
    
    /**
     * These helpers build paths under installPath without checking that the files exist.
     */
    public String getLaunchServer() {
    	return new File(installPath, "launchServer").toString();
    }

    public File getTerminationFile() {
    	return new File(installPath, "terminate_catdv" );
    }
    
    public String getLaunchCtl() {
    	return new File(installPath, "catdv_launchctl").toString();
    }

    public boolean hasWebLicense () {
    	return StatusMonitor.getInstance().hasWebLicense();
    }
    
    public File getLogDir() {
    	// Logs live under the default data directory, not under installPath.
    	String dataDirectory = getDefaultDataDirectory();
    	return new File(dataDirectory, "logs");
    }
    
    /**
     * Returns catalina.out first, then non-empty readable files modified within the last 30
     * minutes, and adds the newest older file when at most one was collected. For example,
     * catalina.out plus three logs each hours old gives catalina.out and the newest of the three.
     * The result is an empty array when the path is null or the folder can't be listed.
     */
    public File[] getTomcatLogFiles() {
    	
    	String path = getTomcatInstallPath();
    	File logdir = (path == null) ? null : new File(path, "logs");  
    	File[] logDirFiles = (logdir == null) ? null : logdir.listFiles();
    	long latestTime = -1;
    	File latestFile = null;
    	ArrayList<File> logFiles = new ArrayList<File>();
    	
    	// Catalina.out always goes at the top
    	for (int i = 0; logDirFiles != null && i < logDirFiles.length; i++) {
			File logFile = logDirFiles[i];
			String name = logFile.getName();
			long mt = logFile.lastModified(); 
			if (name.equals("catalina.out")) {
				// catalina.out skips the size and readability checks, and inserting at index 0
				// keeps it first whatever the listing order.
				logFiles.add(0, logFile);
			}
			else 
			if (logFile.isFile() && logFile.length() > 0 && logFile.canRead()) {
				// Include each log less than 30 minutes old
				if (mt > System.currentTimeMillis() - (1000 * 60 * 30)) {
					logFiles.add(logFile);
				}
				else {
					// Remember the most recent of the older logs
					if (mt > latestTime) {
						latestFile = logFile;
						latestTime = logFile.lastModified();
					}
				}
			}
		}
    	
    	// Make sure at least two log files are included
    	if (latestFile != null && logFiles.size() <= 1) {
    		logFiles.add(latestFile);
    	}
    	
    	return logFiles.toArray(new File[logFiles.size()]);
    }

    public File getPropertiesFile () {
    	// An explicit properties path from the constructor takes precedence over catdv.properties
    	// in the install directory.
    	if (propertiesFilePath == null) {
			return new File(installPath, "catdv.properties");
    	}
    	else {
    		return new File(propertiesFilePath);
    	}
    }
   
    public String getServerURL() {
    	return serverUrl;
    }
    
    public void setServerURL(String url) {
    	// url must be non-null; preferences are saved only on change.
    	if (!url.equals(serverUrl)) { 
	    	serverUrl = url;
    		saveToPrefs();
    	} 
    }
    
    public String performHousekeeping() throws Exception {
    	// The RMI lookup runs on every call against the stored serverUrl; lookup and remote errors
    	// propagate to the caller.
    	ServerAPI server = (telvabex.catdv.shared.ServerAPI) Naming.lookup(serverUrl);
    	return server.performHousekeeping(null);
    }
    
    /**
     * Returns the first line of status.txt in the install directory, or null when the file is
     * missing, unreadable or empty.
     */
    public String readStatusMessage() {
    	try {
    		File f = new File(installPath, "status.txt");
			BufferedReader reader = new BufferedReader(new FileReader(f));
			String msg = reader.readLine();
			reader.close();
			return msg;
		} catch (Exception e) {
		}
    	return null;
    }
    
    /**
     * Returns a flat array in which even positions hold keys and the following odd positions their
     * values, in the order SortedEnumeration gives; keys starting with awt.font. are left out.
     */
    public String[] getSystemProperties() {
    	ArrayList tmp = new ArrayList();
    	Enumeration iter = new SortedEnumeration(System.getProperties().propertyNames());
    	while (iter.hasMoreElements()) {
			String key = (String) iter.nextElement();
			String value = System.getProperty(key);
			if (!key.startsWith("awt.font.")) {
		    	tmp.add(key);
		    	tmp.add(value);
			}
		}
    	String[] result = new String[tmp.size()];
    	tmp.toArray(result);
    	return result;
    }

}
