/*
 * Holds process-wide server configuration in static fields, filled from Java system properties.
 * One of the load methods runs first: it gathers settings from servlet init parameters and/or a
 * properties file into system properties, then configureServer reads them into the fields,
 * initialises registration and sessions, and sets isInited so later load calls return at once.
 * reload rereads the last attempted file and reconfigures without that guard. The edition and
 * customisation queries ask RegistrationSupport for the current valid licence on each call rather
 * than caching it.
 */
package telvabex.catdv.server.logic;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletContext;

import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.restapi.logic.SessionManager;
import telvabex.util.SortedEnumeration;
import telvabex.util.Timestamp;

public class ServerSettings {
	
	public static final Timestamp EXPIRY = null;
	
	/**
	 * Public, and reassigned by configureServer each time it runs, so it reflects catdv.debug as
	 * of the latest load or reload.
	 */
	public static boolean DEBUG = false;
	
	public static final int SERVER_EDITION_WORKGROUP = 1;
	public static final int SERVER_EDITION_ENTERPRISE = 2;
	public static final int SERVER_EDITION_PEGASUS = 3;
	
	/**
	 * Path last attempted by load, which reload reuses even if that attempt failed;
	 * propertiesFilePath, by contrast, changes only after a file has been read without error.
	 */
	private static String propertyFilePath;
	
	private static boolean isInited;
	
	private static String databaseUrl;

	private static boolean fullTextIndexing;
	private static boolean accessControlLists;
	private static boolean extendedLogging;
	private static String propertiesFilePath;
	
	private static boolean allowAnonymous;
	private static boolean webDownloadOriginals; 
	private static boolean webDownloadProxies; 
	private static boolean webUploads;
	private static boolean debugMediaRequests;
	private static boolean debugSessions;
	private static String previewDir;
	private static String previewUrl;
	private static String mediaDir;
	private static String mediaUrl;
	private static String mediaEquiv;
	private static boolean mediaIsFlat;
	private static boolean ignoreTape;
	private static int maxThumbnails;
	
	public static String getDatabaseUrl() {
		return databaseUrl;
	}
	
	public static boolean useFullTextIndexing() {
		return fullTextIndexing;
	}
	
	public static boolean useAccessControlLists() {
		return accessControlLists;
	}
	
	public static boolean useExtendedLogging() {
		return extendedLogging;
	}
	
	/**
	 * Yields -1 when there is no valid server licence, a value that matches none of the
	 * SERVER_EDITION constants.
	 */
	public static int getServerEdition() {
		RegistrationSupport.ServerLicence serverLicense = RegistrationSupport.getValidServerLicence();
		return serverLicense != null ? serverLicense.edition : -1;
	}
	
	public static String getServerEditionName() {
		RegistrationSupport.ServerLicence serverLicense = RegistrationSupport.getValidServerLicence();
		return serverLicense != null ? serverLicense.getEditionName() : "Unregistered";
	}
	
	public static boolean isWorkgroupServer() {
		RegistrationSupport.ServerLicence serverLicense = RegistrationSupport.getValidServerLicence();
		return serverLicense != null && serverLicense.edition == SERVER_EDITION_WORKGROUP;
	}
	
	/**
	 * Pegasus licences count as enterprise too, so edition 3 returns true here as well as from
	 * isPegasusServer.
	 */
	public static boolean isEnterpriseServer() {
		RegistrationSupport.ServerLicence serverLicense = RegistrationSupport.getValidServerLicence();
		return serverLicense != null && (serverLicense.edition == SERVER_EDITION_ENTERPRISE || serverLicense.edition == SERVER_EDITION_PEGASUS);
	}
	
	public static boolean isPegasusServer() {
		RegistrationSupport.ServerLicence serverLicense = RegistrationSupport.getValidServerLicence();
		return serverLicense != null && serverLicense.edition == SERVER_EDITION_PEGASUS;
	}
	
	/**
	 * An unset catdv.useRecycleBin yields the caller's default; once it is set, only a
	 * case-insensitive "true" gives true, so a value such as "yes" turns the bin off.
	 */
	public static boolean useRecyleBin(boolean defaultValue) {
		return System.getProperty("catdv.useRecycleBin") == null ? defaultValue : Boolean.getBoolean("catdv.useRecycleBin"); 
	}
	
	/**
	 * True if either originals or proxies may be downloaded.
	 */
	public static boolean allowWebDownloads() {
		return webDownloadOriginals || webDownloadProxies;
	}
	
	public static boolean allowWebProxyDownloads() {
		return webDownloadProxies;
	}
	
	public static boolean allowWebOriginalsDownloads() {
		return webDownloadOriginals;
	}
	
	public static boolean allowWebUploads() {
		return webUploads;
	}
	
	public static boolean isMediaRequestDebugging() {
		return debugMediaRequests;
	}
	
	public static boolean isSessionDebugging() {
		return debugSessions;
	}
	
	/**
	 * Returns the path of the last file that loaded without error, or null if none has.
	 */
	public static String getPropertyFilePath() {
		return propertiesFilePath;
	}
	
	public static String getRegisteredUser() {
		return RegistrationSupport.getRegisteredUser();
	}
	
	/**
	 * A Pegasus server licence grants customisation outright; otherwise the answer depends on a
	 * valid web licence carrying the customisation option, and with neither licence it is false.
	 */
	public static boolean allowUICustomisation() {
		RegistrationSupport.ServerLicence serverLicense = RegistrationSupport.getValidServerLicence();
		if (serverLicense != null && serverLicense.isPegasus()) {
			return true;
		}
		RegistrationSupport.WebLicence webLicense = RegistrationSupport.getValidWebLicence();
		return webLicense != null ? webLicense.hasWebCustomisationOption() : false;
	}
	
	public static boolean isAnonymousAllowed() {
		// A workgroup licence allows anonymous access even when catdv.allowAnonymous is false.
		return allowAnonymous || isWorkgroupServer();
	}
	
	public static boolean ignoreTape() {
		return ignoreTape;
	}
	
	public static String getPreviewDir() {
		return previewDir;
	}
	
	public static String getPreviewUrl() {
		return previewUrl;
	}
	
	public static String getMediaEquiv() {
		return mediaEquiv;
	}

	public static String getMediaDir() {
		return mediaDir;
	}
	
	public static String getMediaUrl() {
		return mediaUrl;
	}
	
	public static boolean getMediaIsFlat() {
		return mediaIsFlat;
	}
	
	public static String getLiveHtmlUserName() {
		return System.getProperty("web.user");
	}
	
	public static String getWebPlayer() {
		return System.getProperty("web.player");
	}
	
	public static int getMaxThumbnails() {
		return maxThumbnails;
	}
	
	/**
	 * Any failure to resolve the local host, such as an UnknownHostException, falls back to
	 * "localhost" instead of throwing.
	 */
	public static String getLocalHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception ex) {
			return "localhost";
		}
	}
	
	public static synchronized void load() {
		if (isInited) {
			return;
		}
		// Without a catdv.properties system property, the file is looked for as catdv.properties
		// relative to the working directory.
		propertyFilePath = System.getProperty("catdv.properties", "catdv.properties");				
		loadPropertyFile(propertyFilePath);
		configureServer();
	}
	
	public static synchronized void load(ServletContext context) {
		if (isInited) {
			return;
		}
		
		System.out.println("CatDV Web Client 7.1.3 GlobalContext");
		// Init parameters are copied into system properties first, so a reg.webcode or
		// catdv.properties given this way takes part in the checks below; a system property that
		// is already set wins over the parameter.
		Enumeration<String> initParameterNames = context.getInitParameterNames();
		while (initParameterNames.hasMoreElements()) {
			String key = initParameterNames.nextElement();
			String value = context.getInitParameter(key);
			if (System.getProperty(key) != null) {
				System.out.println("Ignoring init parameter " + key);
			} else {
				System.out.println("Set " + key + " = " + value);
				System.setProperty(key, value);
			}
		}
		// Fallback locations, tried in this order only when catdv.properties is unset or names a
		// file that does not exist; the first file that exists is used.
		String[] defaultPath = {
			context.getRealPath("/") + "WEB-INF/catdv.properties",
			"/usr/local/catdvServer/catdv.properties",
			"C:\\Program Files\\Square Box\\CatDV Server\\catdv.properties",
			"C:\\Program Files (x86)\\Square Box\\CatDV Server\\catdv.properties",
			"/Library/CatDVServer/catdv.properties"
		};
		String path = System.getProperty("catdv.properties");
		File propertyFile = path == null ? null : new File(path);
		if (propertyFile == null || !propertyFile.exists()) {
			propertyFile = null;
			for (int i = 0; i < defaultPath.length; i++) {
				File file = new File(defaultPath[i]);
				if (file.exists()) {
					propertyFile = file;
					break;
				}
			}
		}
		// Startup fails only when there is neither a web licence code nor any properties file.
		if (System.getProperty("reg.webcode") == null && propertyFile == null) {
			throw new RuntimeException("License file not found (" + propertyFile + ")");
		}
		// with a web licence code set, the server can be configured without a properties file
		if (propertyFile != null) {
			propertyFilePath = propertyFile.getAbsolutePath();
			loadPropertyFile(propertyFilePath);
		}
		configureServer();
	}
	
	public static void reload() {
		loadPropertyFile(propertyFilePath);
		configureServer();
	}
	
	/**
	 * Copies every key in the file into system properties, so file values override earlier ones,
	 * including command-line values; a key whose existing value is identical is only reported.
	 * Keys are printed in sorted order. Any failure, such as a missing file, is printed and
	 * swallowed, which leaves earlier system properties in place and propertiesFilePath unchanged,
	 * and callers go on to configureServer regardless.
	 */
	private static synchronized void loadPropertyFile(String propertyFilePath) {
		try {
			Properties newProps = new Properties();
			System.out.println("Loading catdv.properties file : " + propertyFilePath); //$NON-NLS-1$
			FileInputStream is = null;
			try { 
				is = new FileInputStream(propertyFilePath);
				newProps.load(is);
			} finally {
				if (is != null) {
					is.close();
				}
			}
			Enumeration<?> propertyNames = new SortedEnumeration(newProps.propertyNames());
			while (propertyNames.hasMoreElements()) {
				String key = (String) propertyNames.nextElement();
				String value = newProps.getProperty(key);
				System.out.println(key + " = " + value);
				String oldValue = System.getProperty(key);
				if (oldValue != null && oldValue.equals(value)) {
					System.out.println("Ignoring value of " + key + " in catdv.properties (already set to " + oldValue + ")");
					continue;
				}
				System.setProperty(key, value);
			}
			propertiesFilePath = propertyFilePath;
		} catch (Exception ex) {
			System.out.println("Failed to load properties file: " + ex);
			ex.printStackTrace();
		}
	}
	
	/**
	 * Reads every setting from system properties, so loadPropertyFile or the copied init
	 * parameters must have filled them beforehand.
	 */
	private static void configureServer() {
		
		// Boolean.getBoolean accepts "true" in any case, while the flags parsed with equals below
		// need exactly lower-case "true"; for example, "TRUE" enables catdv.debug but not
		// catdv.webUploads.
		DEBUG = Boolean.getBoolean("catdv.debug");
		databaseUrl = System.getProperty("catdv.database");
		allowAnonymous = Boolean.getBoolean("catdv.allowAnonymous");
		debugMediaRequests = Boolean.getBoolean("catdv.mediaDebug");
		debugSessions = Boolean.getBoolean("catdv.sessionDebug");
		
		// A missing or non-integer timestamp.format makes parseInt throw, and the format then
		// falls back to 18 after the stack trace is printed.
		int tsFormat = 0;
		try {
			tsFormat = Integer.parseInt(System.getProperty("timestamp.format"));
		} catch (Exception e) {
			e.printStackTrace();
			tsFormat = 18;
		}
		System.out.println("Setting Timestamp format to " + tsFormat);
		Timestamp.setFormat(tsFormat);
		
		String regUser = System.getProperty("reg.user");
		String regCode = System.getProperty("reg.code");
		String regWebUser = System.getProperty("reg.webuser");
		String regWebCode = System.getProperty("reg.webcode");
		
		// Licensing is initialised before the Pegasus checks below, because they query
		// RegistrationSupport for the valid licence; the database type passed in is derived from
		// the catdv.database URL.
		RegistrationSupport.initialise(regUser, regCode, SQLRepository.getShortType(databaseUrl), regWebUser, regWebCode);
		
		SessionManager.initialise();
		
		// These three features need both their property set to "true" and a Pegasus licence; the
		// property alone leaves them off.
		fullTextIndexing = System.getProperty("catdv.fullTextIndexing", "false").equals("true") && ServerSettings.isPegasusServer();
		accessControlLists = System.getProperty("catdv.accessControlLists", "false").equals("true") && ServerSettings.isPegasusServer();
		extendedLogging = System.getProperty("catdv.extendedLogging", "false").equals("true") && ServerSettings.isPegasusServer();
				
		webDownloadOriginals = System.getProperty("catdv.webDownloadOriginals", "false").equals("true"); // allowWebDownloads
		webDownloadProxies = System.getProperty("catdv.webDownloadProxies", "false").equals("true"); // allowWebDownloads
		webUploads = System.getProperty("catdv.webUploads", "false").equals("true"); // allowWebUploads

		// URLs and the preview dir get forward slashes and a trailing slash, so "C:\previews"
		// becomes "C:/previews/". mediaDir and mediaEquiv keep their separators and only gain
		// File.separator at the end.
		// A default URL is supplied only when a directory is configured and no URL is given.
		previewDir = normalisePath(System.getProperty("preview.dir"), true);
		String newPreviewUrl = normalisePath(System.getProperty("preview.url"), true);
		// Example: preview.dir "D:\prev" with no preview.url gives previewUrl "/preview/"; with
		// neither set, both stay null.
		previewUrl = newPreviewUrl == null && previewDir != null ? "/preview/" : newPreviewUrl;
		String newMediaDir = System.getProperty("media.dir");
		// Example where the separator is "/": "/srv/media" becomes "/srv/media/", while
		// "/srv/media/" is kept as it is.
		if (newMediaDir != null && !newMediaDir.endsWith(File.separator))
			newMediaDir += File.separator;
		mediaDir = newMediaDir;
		String newMediaUrl = normalisePath(System.getProperty("media.url"), true); 
		mediaUrl = newMediaUrl == null && newMediaDir != null ? "/media/" : newMediaUrl;
		String newMediaEquiv = System.getProperty("media.equiv");
		if (newMediaEquiv != null && !newMediaEquiv.endsWith(File.separator))
			newMediaEquiv += File.separator;
		mediaEquiv = newMediaEquiv;
		
		mediaIsFlat = System.getProperty("media.flat", "false").equalsIgnoreCase("true");
		ignoreTape = System.getProperty("ignore.tape", "false").equalsIgnoreCase("true");

		// Defaults to 3 thumbnails when thumbnail.limit is unset.
		maxThumbnails = System.getProperty("thumbnail.limit") != null ? Integer.parseInt(System.getProperty("thumbnail.limit")) : 3; 
		
		// Set last, so a configuration that throws before this point leaves load free to try
		// again.
		isInited = true;
	}

	/**
	 * Returns null for null input; terminate controls only the trailing slash, while backslashes
	 * are always turned into forward slashes.
	 */
	private static String normalisePath(String orig, boolean terminate) {
		if (orig == null) {
			return null;
		}
		String path = orig.replace('\\', '/');
		if (terminate && !path.endsWith("/")) {
			path = path + "/";
		}
		return path;
	}
}
