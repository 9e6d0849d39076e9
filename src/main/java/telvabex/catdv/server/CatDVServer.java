/*
 * Runs the server process from start to stop. run loads the settings into static fields, opens a
 * database context and runs the start-up checks. It then creates an RMI registry on catdv.rmiport,
 * binds the service there and, if enabled, starts the web server; only after that does checkStatus
 * stop reporting Starting. The main thread then polls until the terminate file appears or a
 * client's shutdown call sets stopRequested, and tears down the services in turn. A failed
 * start-up check does not stop the process: the server still binds and reports the error through
 * checkStatus and getStartupError.
 */
package telvabex.catdv.server;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import telvabex.catdv.server.data.ServerDataContext;
import telvabex.catdv.server.data.SystemData;
import telvabex.catdv.server.logic.RegistrationSupport;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.server.plugin.PluginFramework;
import telvabex.catdv.server.rmiapi.RmiService;
import telvabex.catdv.shared.ClientID;
import telvabex.util.Timestamp;

/**
 * The server process: loads the settings, checks the database, binds the RMI service as "CatDVServer",
 * starts the embedded web server and runs until a "terminate_catdv" file appears in the working directory.
 * Progress is written to "status.txt" there, which the control panel reads.
 */
public class CatDVServer extends RmiService {

	private static final long serialVersionUID = 1L;

	public static final String RMI_NAME = "CatDVServer";

	private static final File STATUS_FILE = new File("status.txt");
	private static final File TERMINATE_FILE = new File("terminate_catdv");

	public static long lastUpdateTime = System.currentTimeMillis();
	public static boolean useRoles;
	public static Timestamp expires;
	public static String databaseURL;

	private final Timestamp startedTime = Timestamp.now();
	private final ServerDataContext serverContext;
	private final PluginFramework pluginFramework;
	private final String startupError;
	private final String warningMessage;
	/**
	 * volatile because these flags cross threads: the main thread sets startingUp and
	 * shutdownPending while RMI calls read them, and an RMI call sets stopRequested, which the
	 * main loop reads.
	 */
	private volatile boolean startingUp = true;
	private volatile boolean shutdownPending;
	private volatile boolean stopRequested;

	public CatDVServer(int port, ServerDataContext serverContext, PluginFramework pluginFramework, String startupError) throws Exception {
		super(port);
		this.serverContext = serverContext;
		this.pluginFramework = pluginFramework;
		this.startupError = startupError;
		// Computed once, so a later change in registration does not alter the warning for this
		// instance.
		this.warningMessage = RegistrationSupport.hasValidRegistration() ? null : RegistrationSupport.getLicenseDescription(false);
	}

	public static void main(String[] args) {
		try {
			run();
			// Exits with 0 after a normal return; any Throwable leaves "Failed: ..." in the status
			// file and exits with 1.
			System.exit(0);
		} catch (Throwable ex) {
			ex.printStackTrace();
			writeStatus("Failed: " + ex);
			System.exit(1);
		}
	}

	/**
	 * Starts the server and returns once it has stopped.
	 */
	public static void run() throws Exception {
		// Deleted first, so a terminate file left over from a previous stop does not end this run
		// at the first poll.
		TERMINATE_FILE.delete();
		writeStatus("Starting");

		ServerSettings.load();
		databaseURL = ServerSettings.getDatabaseUrl();
		useRoles = Boolean.getBoolean("catdv.useRoles");
		expires = ServerSettings.EXPIRY;
		lastUpdateTime = System.currentTimeMillis();

		ServerDataContext context = new ServerDataContext(databaseURL, System.getProperty("user.name") + "@console", ServerSettings.getLocalHostName(), true, ServerSettings.getServerEdition());
		String startupError = null;
		try {
			SystemData.startupChecks(context);
		} catch (Exception ex) {
			ex.printStackTrace();
			// Falls back to toString for exceptions without a message, so startupError is non-null
			// whenever the checks threw.
			startupError = ex.getMessage() != null ? ex.getMessage() : ex.toString();
		}
		PluginFramework plugins = PluginFramework.getSharedInstance();

		// Defaults to 1099 and trims spaces; a non-numeric value throws NumberFormatException,
		// which main reports as Failed.
		int port = Integer.parseInt(System.getProperty("catdv.rmiport", "1099").trim());
		CatDVServer server = new CatDVServer(port, context, plugins, startupError);
		// Creates the registry inside this JVM; rebind replaces any existing binding of the name.
		Registry registry = LocateRegistry.createRegistry(port);
		registry.rebind(RMI_NAME, server);
		System.out.println("CatDV Server " + BuildVersion.getVersion() + " bound as " + RMI_NAME + " on port " + port);

		EmbeddedWebServer webServer = null;
		if (Boolean.getBoolean("web.enabled")) {
			webServer = new EmbeddedWebServer();
			webServer.start();
		}

		// Cleared only after binding and any web server start, so clients and the status file see
		// Starting until the service is fully up.
		server.startingUp = false;
		writeStatus(server.checkStatus());

		// Housekeeping runs only after a clean start-up and when catdv.housekeeping is true, with
		// a null client ID.
		if (startupError == null && Boolean.getBoolean("catdv.housekeeping")) {
			System.out.println(server.performHousekeeping(null));
		}
		// Polls every 2 seconds, so a stop request takes up to that long to be noticed.
		while (!TERMINATE_FILE.exists() && !server.stopRequested) {
			Thread.sleep(2000);
		}

		writeStatus("Shutting down...");
		// Set first, so clients asking during teardown get "Shutting down...".
		server.shutdownPending = true;
		server.shutdown();
		plugins.shutdown();
		if (webServer != null) {
			webServer.stop();
		}
		// Shutdown checks run only if the start-up checks succeeded.
		if (startupError == null) {
			SystemData.shutdownChecks(context);
		}
		context.dispose();
		registry.unbind(RMI_NAME);
		// Passing true unexports even while calls are still in progress.
		UnicastRemoteObject.unexportObject(server, true);
		UnicastRemoteObject.unexportObject(registry, true);
		writeStatus("Stopped at " + Timestamp.now());
	}

	private static void writeStatus(String status) {
		try {
			// FileWriter without append overwrites the file, so it holds only the latest line; an
			// IOException is printed and does not stop the server.
			FileWriter writer = new FileWriter(STATUS_FILE);
			writer.write(status + "\n");
			writer.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public String checkStatus() {
		// The order of checks matters: a start-up error is reported even after startingUp is
		// cleared, ahead of every other state.
		if (startupError != null) return "Startup error: " + startupError;
		if (startingUp) return "Starting";
		if (shutdownPending) return "Shutting down...";
		return "Running (" + BuildVersion.getVersion() + ", up since " + startedTime + ")";
	}

	public static String getMemoryStats() {
		Runtime runtime = Runtime.getRuntime();
		// Integer division by 1024: for example, 5,000,000 bytes in use shows as 4882K.
		return "Memory: " + (updateMemoryStats() / 1024) + "K in use, " + (runtime.totalMemory() / 1024) + "K allocated, " + (runtime.maxMemory() / 1024) + "K max";
	}

	/**
	 * Returns the bytes in use now.
	 */
	public static long updateMemoryStats() {
		Runtime runtime = Runtime.getRuntime();
		return runtime.totalMemory() - runtime.freeMemory();
	}

	@Override
	protected boolean isStartingUp() {
		return startingUp;
	}

	@Override
	protected boolean isShutdownPending() {
		return shutdownPending;
	}

	@Override
	protected void shutdown(ClientID clientID) {
		// A remote shutdown only sets the flag; the main loop notices it at its next poll and does
		// the teardown, and clientID is not used.
		stopRequested = true;
	}

	@Override
	protected Timestamp getServerStartedTime() {
		return startedTime;
	}

	@Override
	protected String getWarningMessage() {
		return warningMessage;
	}

	@Override
	protected String getStartupError() {
		return startupError;
	}

	@Override
	protected String getDatabaseURL() {
		return databaseURL;
	}

	@Override
	protected ServerDataContext getServerContext() {
		return serverContext;
	}

	@Override
	protected PluginFramework getPluginFramework() {
		return pluginFramework;
	}
}
