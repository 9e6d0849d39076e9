/*
 * Holds process-wide configuration for the web application and hands out one database repository
 * per thread. initialise merges servlet init parameters and a properties file into the JVM system
 * properties, then reads settings, registration data and licence limits from them into static
 * fields. Those fields back the simple getters and are passed to SessionManager. getRepository and
 * getPluginFramework build repositories from the stored database URL and enterprise flag, so
 * initialise must have run before either is called.
 */
package telvabex.catdv.restapi.logic;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletContext;

import telvabex.catdv.server.RegistrationSupport;
import telvabex.catdv.server.logic.MediaLocator;
import telvabex.catdv.server.plugin.PluginFramework;
import telvabex.catdv.server.sql.SQLDelegate;
import telvabex.catdv.server.sql.SQLRepository;
import telvabex.util.SortedEnumeration;
import telvabex.util.Timestamp;
import telvabex.util.Util;

public class GlobalContext
{
	/**
	 * Returned by getExpiry when no registration code is set, so in that case the expiry is null.
	 */
	public static final Timestamp EXPIRY = null;

////////////////////////////////////////////////////////////////////////////////
//
// Repository
//
////////////////////////////////////////////////////////////////////////////////

	// One repository per thread
	private static ThreadLocal<SQLRepository> activeRepository =
		new ThreadLocal<SQLRepository>();

	/**
	 * Repositories are cached per thread, so each thread builds its own on first use. Every call,
	 * first or later, locks the returned repository before handing it back.
	 */
	public static synchronized SQLRepository getRepository()
	{
		SQLRepository repository = activeRepository.get();
		// A new repository is stored in the thread-local only after the schema check and clip type
		// load succeed; if the check throws, nothing is cached and the next call on that thread
		// tries again.
		if (repository == null)
		{
			System.out.println("makeRepository from "+Thread.currentThread());
			repository = makeRepository();
			repository.lock();
			String actualVersion = repository.getSchemaVersion();
			// Only the exact schema string "3.26" is accepted; any other value, including null,
			// throws.
			if (!"3.26".equals(actualVersion))
			{
				throw new RuntimeException("Incorrect database schema, expected 3.26, got "+actualVersion);
			}
			repository.loadClipTypes();
			activeRepository.set(repository);
		}
		else
		{
			repository.lock();
		}
		return repository;
	}

	private static SQLRepository makeRepository()
	{
		return SQLRepository.newInstance(contextDbUrl, 
			"WebClient", "localhost", false, contextIsEnterprise);
	}

////////////////////////////////////////////////////////////////////////////////
//
// Static Context
//
////////////////////////////////////////////////////////////////////////////////

	private static boolean contextIsInited;
    private static String contextDbUrl;
    private static String contextRegUser;
    private static String contextRegCode;
    private static boolean contextIsEnterprise;
	private static String contextPropertyFile;
	private static MediaLocator mediaLocator;
	private static int webClientLicenses;
	private static int serverLicenses;
	private static boolean allowAnonymous;
	private static boolean debugMediaRequests;
	private static boolean debugSessions;

	public static String getDatabaseUrl()			{ return contextDbUrl; }

	public static boolean isEnterprise()			{ return contextIsEnterprise; }
	public static boolean isMediaRequestDebugging()	{ return debugMediaRequests; }
	public static boolean isSessionDebugging()		{ return debugSessions; }
	public static String getPropertyFilePath() 		{ return contextPropertyFile; }

	public static String getRegisteredUser() 		{ return contextRegUser; }
	public static int getWebClientLicenses() 		{ return webClientLicenses; }
	public static int getCatDVServerLicenses() {return serverLicenses;}
	/**
	 * Falls back to EXPIRY when no registration code was read during initialise.
	 */
	public static Timestamp getExpiry() 			{ return contextRegCode != null ? RegistrationSupport.getExpiry(contextRegCode) : EXPIRY; }
    public static boolean allowUICustomisaztion()   { return contextRegCode != null && contextRegUser != null ?
                                                                    RegistrationSupport.checkCustomisableWebClient(contextRegUser, contextRegCode) :
                                                                    false; }

	public static MediaLocator getMediaLocator()
	{
		if (mediaLocator == null)
			throw new NullPointerException("Media locator not defined");
		return mediaLocator;
	}

	/**
	 * Anonymous access is always allowed outside enterprise mode; in enterprise mode it needs the
	 * catdv.allowAnonymous property to be true.
	 */
	public static boolean isAnonymousAllowed()		{ return allowAnonymous || !contextIsEnterprise; }

	/**
	 * Reuses the shared framework if one exists; otherwise creates one over a freshly made
	 * repository that is not the thread-local one and is not locked here.
	 */
	public static PluginFramework getPluginFramework()
	{
		PluginFramework framework = PluginFramework.getSharedInstance();
		if (framework == null)
			framework = PluginFramework.createInstance(new SQLDelegate(makeRepository()));
		return framework;
	}

	public static synchronized void initialise(ServletContext context)
	{
		// contextIsInited is set only on the last line, so if an earlier step throws (such as a
		// missing licence file), a later call runs the whole initialisation again.
		if (contextIsInited)
			return;

		System.out.println("CatDV Web Client 6.10.2 GlobalContext");

		/*** INITIALISE VMPARAMETERS ***/
		Enumeration<String> initParameterNames = context.getInitParameterNames();
		while (initParameterNames.hasMoreElements()) 
		{
			String key = initParameterNames.nextElement();
			String value = context.getInitParameter(key);
			// Existing system properties win, so an init parameter only fills in keys the JVM was
			// not started with.
			if (System.getProperty(key) != null)
			{
				System.out.println("Ignoring init parameter " + key);
			}
			else
			{
				System.out.println("Set " + key +" = " + value);
				System.setProperty(key, value);
			}
		}
		/*** INITIALISE VMPARAMETERS - END ***/

		// Load catdv.properties file. Config properties are loaded
		// in the following order of precedence:
		// 1. values from VM system properties
		// 2. values from context init parameters
		// 3. catdv.properties
		String[] defaultPath = new String[]{
			context.getRealPath("/")+"WEB-INF/catdv.properties",
			"/usr/local/catdvServer/catdv.properties",
			"C:\\Program Files\\Square Box\\CatDV Server\\catdv.properties",
			"C:\\Program Files (x86)\\Square Box\\CatDV Server\\catdv.properties",
			"/Library/CatDVServer/catdv.properties",
		};
		// An explicit path is used only if that file exists; otherwise the default locations are
		// tried in order and the first existing one is taken.
		String path = System.getProperty("catdv.properties");
		File propertyFile = path == null ? null : new File(path);
		propertyFile = propertyFile != null && propertyFile.exists() ? propertyFile : null;
		for (int i=0; propertyFile == null && i<defaultPath.length; i++)
		{
			propertyFile = new File(defaultPath[i]);
			propertyFile = propertyFile.exists() ? propertyFile : null;
		}

		if (path == null)
			path = "using default path";
		// Startup stops only when there is neither a registration code property nor a properties
		// file; with a code but no file, opening the null file fails below and is just logged.
		if (System.getProperty("reg.webcode") == null && propertyFile == null)
		{
			throw new RuntimeException("License file not found (" + path + ")");
		}

		try
		{
			Properties newProps = new Properties();
			System.out.println("Loading catdv.properties file : " + propertyFile);

			FileInputStream is = null;
			try
			{
				is = new FileInputStream(propertyFile);
				newProps.load(is);
			} 
			finally
			{
				if (is != null)
					is.close();
			}
			// Keys are walked in sorted order so the logged listing is stable; a file value is
			// applied only when no system property of that name exists.
			Enumeration<?> propertyNames = new SortedEnumeration(newProps.propertyNames());
			while (propertyNames.hasMoreElements())
			{
				String key = (String) propertyNames.nextElement();
				String value = newProps.getProperty(key);

				System.out.println(key + " = " + value);
				String oldValue = System.getProperty(key);
				if (oldValue == null)
				{
					System.setProperty(key, value);
				}
				else if (!oldValue.equals(value))
				{
					System.out.println("Ignoring value of " + key +
						" in catdv.properties (already set to "+oldValue+")");
				}
			}
			contextPropertyFile = Util.toString(propertyFile);
		} catch (Exception ex)
		{
			System.out.println("Failed to load properties file: " + ex);
			ex.printStackTrace();
		}

		contextDbUrl = System.getProperty("catdv.database");
		contextRegUser = System.getProperty("reg.webuser");
		// The web-specific user name takes priority, with reg.user as the fallback.
		if (contextRegUser == null)
			contextRegUser = System.getProperty("reg.user");
		contextRegCode = System.getProperty("reg.webcode");
		allowAnonymous = Boolean.getBoolean("catdv.allowAnonymous");
		debugMediaRequests = Boolean.getBoolean("catdv.mediaDebug");
		debugSessions = Boolean.getBoolean("catdv.sessionDebug");

        int tsFormat = 0;
        try {
			// A missing property makes parseInt fail as well, so both absent and malformed values
			// fall back to format 18.
			tsFormat = Integer.parseInt(System.getProperty("timestamp.format"));
		} catch (Exception e) {
		    e.printStackTrace();
		    tsFormat = 18;
		}

		System.out.println("Setting Timestamp format to " + tsFormat);
		Timestamp.setFormat(tsFormat);

		mediaLocator = new MediaLocator(System.getProperties());

		String webClientError = null;
		try
		{
			webClientLicenses = RegistrationSupport.checkWebClient(contextRegUser, contextRegCode);
		} catch (Exception ex)
		{
			System.out.println(ex);
			webClientLicenses = -1;
			webClientError = ex.getMessage();
			if (webClientError == null || webClientError.trim().length() == 0)
				webClientError = "Web client not licensed";
		}

		serverLicenses = -1;
		// Reset before the attempt so that, if the database or registration lookup throws, the
		// context is treated as non-enterprise with a server licence count of -1.
		contextIsEnterprise = false;	// beware, we can throw
		try
		{
			// Determine server licence limits from the database type
			SQLDelegate staticServer = new SQLDelegate(contextDbUrl,
				System.getProperty("user.name")+"@console","localhost",true);
			RegistrationSupport registrationSupport = new RegistrationSupport(null, staticServer.getType());
			serverLicenses = registrationSupport.getMaxServerConnections();
			contextIsEnterprise = registrationSupport.isEnterprise();
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}

		// A web licence count of -1 here means the check failed, and webClientError then carries a
		// non-empty reason.
		SessionManager.setSessionLimits(webClientLicenses, webClientError, serverLicenses);

		contextIsInited = true;
	}
}
