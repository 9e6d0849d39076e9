/*
 * Loads plugin classes from jar files when the framework is created, wraps each one with its
 * licence state, and exposes their commands to client sessions as ServerCommand objects.
 * getCommands builds and caches a per-session command list, and each command's position in that
 * list becomes its id. getArgumentForm, processEvent, perform and getServerCommand resolve a
 * command through lookupCommand, either by that id plus its name or by id -1 for the chained
 * command stored after a response. perform converts client parameters and clips into plugin types,
 * executes the command and hands the response to processResponse, which publishes changes,
 * converts clips back and records chained commands and upload directories. Per-session state is
 * kept in four collections keyed by the session object, and closeSession clears them.
 */
package telvabex.catdv.server.plugin;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import telvabex.catdv.plugin.ArgumentFormItem;
import telvabex.catdv.plugin.ArgumentFormItemUpdate;
import telvabex.catdv.plugin.ClientContext3;
import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.Command3;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters3;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.catdv.plugin.Plugin;
import telvabex.catdv.plugin.Plugin2;
import telvabex.catdv.plugin.ServerContext3;
import telvabex.catdv.server.data.CatalogData;
import telvabex.catdv.server.data.ClipData;
import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.ServerDataContext;
import telvabex.catdv.server.logic.QueryManager;
import telvabex.catdv.server.logic.RegistrationSupport;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.server.restapi.logic.FilterParser;
import telvabex.catdv.server.restapi.logic.QueryParser;
import telvabex.catdv.shared.CommandParams;
import telvabex.catdv.shared.CommandResults;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.QueryTerm;
import telvabex.catdv.shared.SChangeSet;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SFailedChanges;
import telvabex.catdv.shared.SResultSet;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.ServerCommand;
import telvabex.catdv.shared.ServerCommand.Argument;
import telvabex.catdv.shared.ServerCommand.ArgumentForm;
import telvabex.util.Log;
import telvabex.util.StringUtils;

/**
 * Only one instance is used, obtained through getSharedInstance, because the constructor is
 * private and scans the plugin directory.
 */
public class PluginFramework {

	public static final int API_VERSION = 3;
	
	/**
	 * Created lazily by getSharedInstance; the static closeSession reads it and does nothing while
	 * it is still null.
	 */
	private static PluginFramework sharedInstance;
	
	/**
	 * Holds every plugin passed to loadPlugin in load order, including those whose init failed and
	 * were marked isDisabled, so shutdown reaches them all.
	 */
	private List<RegisteredPlugin> installedPlugins;
	/**
	 * The list for a session is built on the first getCommands call and reused until closeSession,
	 * so the commandType filter from that first call decides the list. A command's index in the
	 * list is the id sent to the client.
	 */
	private Map<Object, List<RegisteredCommand>> registeredCommands;
	/**
	 * At most one command per session, stored by processResponse and looked up with id -1. It is
	 * removed when perform looks up a command and when the session closes.
	 */
	private Map<Object, RegisteredCommand> chainedCommands;
	/**
	 * Upload directory created by createTransferDirectory for a session. perform removes it from
	 * the map and deletes it after the command runs or is cancelled.
	 */
	private Map<Object, File> transferDirs;
	/**
	 * Sessions that have already been shown the uncertified-plugin warning. supressLicenceWarning
	 * also adds to it.
	 */
	private Set<Object> displayedWarning;

	/**
	 * Per-plugin state filled in by loadPlugin. isDisabled is also set later by getCommands if the
	 * plugin throws while listing its commands.
	 */
	private static class RegisteredPlugin {
		Plugin plugin;
		Plugin2 plugin2; // null if API v1
		/**
		 * True only when an activation code produced a valid licence; otherwise each session sees
		 * the uncertified warning once.
		 */
		boolean isValid;
		boolean isDisabled;
		boolean requiresPegasus;
		boolean requiresEnterprise;
		String pluginDescription;
		RegisteredPlugin(Plugin plugin) {
			this.plugin = plugin;
			if (plugin instanceof Plugin2) {
				plugin2 = (Plugin2)plugin;
			}
		}
	}
	
	/**
	 * Name, type and options of one form item. An array of these, in flattened form order, maps
	 * positional argument strings to named parameters.
	 */
	private static class ParamInfo {
		public String name;
		public String paramType;
		public String[] options;
		public ParamInfo(ArgumentFormItem argumentFormItem) {
			this.name = argumentFormItem.name;
			this.paramType = argumentFormItem.type;
			this.options = argumentFormItem.options;
		}
	}
	
	/**
	 * Equality and hash use only uid, so two registrations of the same command class and name are
	 * equal even for different plugin objects.
	 */
	private static class RegisteredCommand {
		
		public RegisteredPlugin plugin;
		public Command command;
		public String uid;
		
		/**
		 * Stays null until getArgumentForm receives a Command3 form with items. After that it
		 * keeps the layout of the most recent form, which processEvent and perform rely on.
		 */
		public ParamInfo parameters[];
		
		RegisteredCommand(RegisteredPlugin plugin, Command command) {
			this.plugin = plugin;
			this.command = command;
			this.uid = getCommandUID(command);
			this.parameters = null;
		}
		
		@Override
		public int hashCode() {
			return uid.hashCode();
		}
		
		@Override
		public boolean equals(Object obj) {
			return (obj instanceof RegisteredCommand) && ((RegisteredCommand)obj).uid.equals(uid);
		}
	}
	
	public static PluginFramework getSharedInstance() {
		if (sharedInstance == null) {
			System.out.println("Create plugin framework");
			ServerDataContext context = new ServerDataContext(ServerSettings.getDatabaseUrl(), System.getProperty("user.name") + "@console", ServerSettings.getLocalHostName(), false, ServerSettings.getServerEdition());
			sharedInstance = new PluginFramework(context);
		}
		return sharedInstance;
	}
	
	/**
	 * Builds a stable identifier from the command's class name and its sanitised name. Example:
	 * class a.b.Tools with name "Send to FTP" gives "a.b.Tools.SendtoFTP", and class a.b.Export
	 * with name "Export!" gives "a.b.Export".
	 */
	public static String getCommandUID(Command c) {
		
		String className = c.getClass().getName();
		
		// Keep only ASCII letters, digits, '_' and '-' from the command name
		String commandName = "." + c.getName().replaceAll("[^a-zA-Z0-9_\\-]", "");

		// The name suffix is dropped when the class name already ends with it, which avoids
		// doubling it as in "a.b.Export.Export".
		return className + (className.endsWith(commandName) ? "" : commandName); 
	}
	
	private ServerDataContext serverDataContext;
	/**
	 * Passed to every plugin's init and wrapped by each ClientContextImpl created per request.
	 */
	private ServerContext3 serverContext;
	private String pluginSummary;
	
	/**
	 * Read once at construction, so a change to the server edition needs a new instance to take
	 * effect.
	 */
	private boolean isEnterprise;
	
	/**
	 * loadPlugins runs before the session maps are created. That order only works because loading
	 * touches nothing but installedPlugins and pluginSummary.
	 */
	private PluginFramework(ServerDataContext serverDataContext) {
		this.serverDataContext = serverDataContext;
		serverContext = new ServerContextImpl(serverDataContext);
		isEnterprise = ServerSettings.isEnterpriseServer();
		loadPlugins();
		registeredCommands = new HashMap<Object, List<RegisteredCommand>>();
		chainedCommands = new HashMap<Object, RegisteredCommand>();
		displayedWarning = new HashSet<Object>();
		transferDirs = new ConcurrentHashMap<Object, File>();
	}
	
	/**
	 * Text assembled by loadPlugins: the scanned directory followed by one block per plugin, or
	 * per failure.
	 */
	public String getPluginSummary() {
		return pluginSummary;
	}
	
	/**
	 * A marked session skips the uncertified warning until the set is next reset at five sessions.
	 */
	public void supressLicenceWarning(Object session) {
		displayedWarning.add(session);
	}

	/**
	 * Each plugin's shutdown runs in its own try, so a plugin that throws does not stop the rest.
	 * The data context is then disposed once and nulled, so a second call does not dispose it
	 * again.
	 */
	public void shutdown() {
		for (RegisteredPlugin reg : installedPlugins) {
			try {
				System.out.println("shutdown " + reg.plugin.getClass());
				reg.plugin.shutdown();
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
		if (serverDataContext != null) {
			serverDataContext.dispose();
			serverDataContext = null;
		}
	}
	
	/**
	 * The plugin directory comes from the catdv.plugins system property, or "plugins" under the
	 * working directory. A jar is a plugin when its manifest main attributes name a plugin class;
	 * other jars are support jars.
	 */
	private void loadPlugins() {
		installedPlugins = new ArrayList<RegisteredPlugin>();
		String d = System.getProperty("catdv.plugins");
		File pluginDir = d == null ? new File(System.getProperty("user.dir"), "plugins") : new File(d);
		System.out.println("Scanning " + pluginDir);
		StringBuffer buff = new StringBuffer();
		buff.append(pluginDir);
		File[] jars = pluginDir.listFiles();
		// listFiles returns null when the directory is missing or unreadable. The summary records
		// this, and the loop guard below then skips scanning.
		if (jars == null) {
			buff.append(": not found");
		}
		buff.append("\n");

		// Two passes needed to guarantee jars are loaded in order MainClass, SupportClass1, SupportClass2 etc
		List<URL> pluginJars = new ArrayList<URL>();
		// Parallel to pluginJars: entry i is the class to load from jar i.
		List<String> pluginClasses = new ArrayList<String>();
		List<URL> otherJars = new ArrayList<URL>();
		for (int i = 0; jars != null && i < jars.length; i++) {
			try {
				if (!jars[i].getName().endsWith(".jar")) {
					System.out.println("ignoring " + jars[i].getName());
				}
				else {
					System.out.println("Checking " + jars[i]);
					String className;
					// Only the manifest is read, and the jar is closed in finally before any class
					// loader opens it.
					JarFile jar = new JarFile(jars[i]);
					try {
						Manifest manifest = jar.getManifest();
						Attributes attributes = manifest == null ? null : manifest.getMainAttributes();
						className = attributes == null ? null : (String)attributes.getValue("CatDV-Plugin"); 
					}
					finally {
						jar.close();
					}
					URL fileURL = jars[i].toURI().toURL();
					// A jar: URL ending in "!/" makes URLClassLoader treat the jar as a root.
					URL jarURL = new URL("jar:" + fileURL + "!/");
					if (className != null) {
						pluginJars.add(jarURL);
						pluginClasses.add(className);
					}
					else {
						otherJars.add(jarURL);
					}
				}
			}
			catch (Exception ex) {
				// A bad file is recorded in the summary and scanning continues with the next file.
				ex.printStackTrace();
				buff.append("\nFailed to load " + jars[i].getName() + ": " + ex + "\n");
			}
		}
		
		for (int i = 0; i < pluginJars.size(); i++) {
			try {
				// Class path is the plugin jar first, followed by all the support jars
				URL[] urls = new URL[otherJars.size() + 1];
				otherJars.toArray(urls);
				// toArray fills slots 0..n-1 and arraycopy shifts them up one to free slot 0.
				// Example: support jars [a,b] give [a,b,null], then [a,a,b], then [p,a,b] once the
				// plugin jar p is placed first.
				System.arraycopy(urls, 0, urls, 1, otherJars.size());
				urls[0] = pluginJars.get(i);
				URLClassLoader ucl = new URLClassLoader(urls);
				String className = pluginClasses.get(i);
				// Initialising the class runs its static initialisers; newInstance then needs a
				// public no-argument constructor.
				Class<?> cls = Class.forName(className, true, ucl);
				Plugin plugin = (Plugin)cls.newInstance();
				loadPlugin(plugin, buff);
			}
			catch (Exception ex) {
				ex.printStackTrace();
				buff.append("\nFailed to load " + pluginJars.get(i) + ": " + ex + "\n");
			}
		}
		
		// One extra plugin class can be named with the catdv.pluginclass property. It is loaded
		// through the server's own class path, not from a jar in the plugin directory.
		String c = System.getProperty("catdv.pluginclass");
		if (c != null) {
			try {
				Class<?> cls = Class.forName(c);
				Plugin plugin = (Plugin)cls.newInstance();
				loadPlugin(plugin, buff);
			}
			catch (Exception ex) {
				ex.printStackTrace();
				buff.append("\nFailed to load " + c + ": " + ex + "\n");
			}
		}
		pluginSummary = buff.toString();
		System.out.println(pluginSummary);
	}

	private static final String NOT_CERTIFIED_WARNING = "CAUTION: This plugin has not been certified as being safe to use\n" +
				"with CatDV and should only be used for development testing.\n" +
				"Please contact your vendor for an updated version.\n";

	private static final String ENTERPRISE_ONLY_ERROR = "This plugin requires CatDV Enterprise Server.\n";
	private static final String PEGASUS_ONLY_ERROR = "This plugin requires CatDV Pegasus clients.\n";
	
	private void loadPlugin(Plugin plugin, StringBuffer buff) {
		System.out.println("install " + plugin.getClass());
		boolean printedHeader = false;
		// The plugin is registered before init, so a plugin that fails still appears in
		// installedPlugins and still receives shutdown.
		RegisteredPlugin regPlugin = new RegisteredPlugin(plugin);
		installedPlugins.add(regPlugin);
		try {
			plugin.init(serverContext);
			String pluginName = plugin.getPluginName();
			// A null name is thrown into the catch below, which disables the plugin.
			if (pluginName == null) {
				throw new NullPointerException("name is null");
			}
			String pluginVersion = plugin.getPluginVersion();
			String vendorName = plugin.getVendorName();
			String vendorDetails = plugin.getVendorDetails();
			String activationCode = plugin.getActivationCode();
			// Used to identify the plugin in the warning and requirement messages returned to
			// clients.
			regPlugin.pluginDescription = "\"" + pluginName + " " + pluginVersion + "\" by \"" + vendorName + "\"";
			regPlugin.isValid = false;
			regPlugin.requiresPegasus = false;
			regPlugin.requiresEnterprise = false;
			boolean isAPIv2 = (plugin instanceof Plugin2);
			buff.append("\nName: ").append(pluginName)
				.append("\nVersion: ").append(pluginVersion)
				.append("\nVendor: ").append(vendorName)
				.append("\n");
			// Plugin2 reports its own API version; any other Plugin counts as version 1.
			buff.append("API Version: ").append(isAPIv2 ? ((Plugin2)plugin).getAPIVersion() : 1).append("\n");
			if (vendorDetails != null) {
				buff.append("Details: ").append(vendorDetails).append("\n");
			}
			// From here on the summary already identifies the plugin, so the catch does not add
			// the "Failed to initialise" line.
			printedHeader = true;
			// Licence key is vendor/name for Plugin2 plugins, but version-1 plugins also include
			// their command count. Example: vendor V, name P and three commands give "V/P/3".
			if (activationCode != null) {
				String key;
				if (isAPIv2) {
					key = vendorName + "/" + pluginName;
				} else {
					Command[] c = plugin.getCommands();
					key = vendorName + "/" + pluginName + "/" + c.length;
				}
				// Any licence failure, including an invalid code, is reported in the summary but
				// leaves the plugin enabled, with isValid still false.
				try {
					RegistrationSupport.PluginLicense license = new RegistrationSupport.PluginLicense(key, activationCode);
					if (!license.isValid()) {
						throw new Exception(license.getErrorMessage());
					}
					if (license.requiresEnterpriseServer) {
						buff.append(ENTERPRISE_ONLY_ERROR);
					}
					if (license.requiresPegasusClient) {
						buff.append(PEGASUS_ONLY_ERROR);
					}
					if (license.getExpiryDate() != null) {
						buff.append("Plugin registration expires " + license.getExpiryDate() + "\n");
					}
					regPlugin.requiresEnterprise = license.requiresEnterpriseServer;
					regPlugin.requiresPegasus = license.requiresPegasusClient;
					regPlugin.isValid = true;
				}
				catch (Exception ex) {
					buff.append("** " + ex.getMessage() + " **\n");
				}
			}
			if (!regPlugin.isValid) {
				buff.append(NOT_CERTIFIED_WARNING);
			}
		}
		catch (Throwable ex) {
			ex.printStackTrace();
			regPlugin.isDisabled = true;
			if (!printedHeader) {
				buff.append("\nFailed to initialise " + plugin.getClass().getName());
			}
			buff.append(ex);
		}
	}
	
	/**
	 * Rejects a null command, a null name or a clip mode outside 0..6, then checks each argument's
	 * type and the position of "submit".
	 */
	private static void validate(Command c) {
		if (c == null || c.getName() == null || c.getClipMode() < 0 || c.getClipMode() > 6) {
			throw new RuntimeException("bad command");
		}
		CommandArgument[] args = c.getArguments();
		for (int i = 0; args != null && i < args.length; i++) {
			if (args[i] == null || args[i].type == null) {
				throw new NullPointerException("bad command argument");
			}
			// Wrapping the type in pipes prevents partial matches. Example: "list" becomes
			// "|list|" and is found, while "lis" becomes "|lis|" and is not.
			if ("|radio|list|combo|text|label|password|checkbox|submit|multiline|multilist|multiselect|autolist|html|".indexOf("|" + args[i].type + "|") < 0) {
				throw new RuntimeException("bad argument type '" + args[i].type + "'");
			}
			if (args[i].type.equals("submit") && i != args.length - 1) {
				throw new RuntimeException("'submit' argument must be last");
			}
		}
	}
	
	/**
	 * Synchronized with lookupCommand so a session's list is built once before commands are
	 * resolved. Workgroup servers offer no plugin commands.
	 */
	public synchronized ServerCommand[] getCommands(DataContext context, Object session, int commandType) {
		if (ServerSettings.isWorkgroupServer()) {
			return new ServerCommand[0];
		}
		ClientContextImpl clientContext = new ClientContextImpl(context, serverContext, session);
		List<RegisteredCommand> newCommands = registeredCommands.get(session);
		if (newCommands == null) {
			newCommands = new ArrayList<RegisteredCommand>();
			for (RegisteredPlugin plugin : installedPlugins) {
				try {
					if (plugin.isDisabled) {
						continue;
					}
					Command[] commands;
					int pluginApiVersion;
					if (plugin.plugin2 != null) {
						commands = plugin.plugin2.getCommands(clientContext);
						pluginApiVersion = plugin.plugin2.getAPIVersion();
					} else {
						commands = plugin.plugin.getCommands();
						pluginApiVersion = 1;
					}
					// Plugins written for a newer API than the client supports are left out for
					// this session.
					if (pluginApiVersion > clientContext.getAPIVersion()) {
						continue;
					}
					for (int i = 0; i < commands.length; i++) {
						Command c = commands[i];
						// menu is a bit mask. Example: menu 5 (binary 101) matches commandType 4
						// (binary 100) but not 2.
						if ((c.getMenu() & commandType) != 0) {
							validate(c);
							newCommands.add(new RegisteredCommand(plugin, c));
						}
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
					plugin.isDisabled = true;
					continue;
				}
			}
			registeredCommands.put(session, newCommands);
		}
		// Ids are list positions, so the client must send the same index back together with the
		// command name.
		ServerCommand[] commands = new ServerCommand[newCommands.size()];
		for (int i = 0; i < commands.length; i++) {
			RegisteredCommand rc = newCommands.get(i);
			commands[i] = convertCommandToDTO(i, rc.plugin, rc.command);
		}
		return commands;
	}
	
	public ArgumentForm getArgumentForm(DataContext context, Object session, int commandID, String commandName) {
		ClientContext3 clientContext = new ClientContextImpl(context, serverContext, session);
		// Throws if the session has no list, the id is out of range or the name differs.
		RegisteredCommand command = lookupCommand(commandID, commandName, session, true, false);
		
		// add returns true only when the session was not yet in the set, so each session gets the
		// warning once. The warning replaces the form for that call.
		if (!command.plugin.isValid && displayedWarning.add(session)) {
			ArgumentForm errorForm = new ArgumentForm();
			errorForm.errorMessage = NOT_CERTIFIED_WARNING + command.plugin.pluginDescription;
			// Once five sessions are recorded, the set is reset to the current session, so every
			// other session sees the warning again on its next use.
			if (displayedWarning.size() == 5) {
				displayedWarning.clear();
				displayedWarning.add(session); // other sessions get the warning again
			}
			return errorForm;
		}
		// Checked after the licence warning: the client software description must contain the
		// required client marker.
		if (command.plugin.requiresPegasus && !clientContext.getClientSoftware().contains("Pegasus")) {
			ArgumentForm errorForm = new ArgumentForm();
			errorForm.errorMessage = PEGASUS_ONLY_ERROR + command.plugin.pluginDescription;
			return errorForm;
		}
		if (command.plugin.requiresEnterprise && !isEnterprise) {
			ArgumentForm errorForm = new ArgumentForm();
			errorForm.errorMessage = ENTERPRISE_ONLY_ERROR + command.plugin.pluginDescription;
			return errorForm;
		}

		ArgumentForm argumentForm = null;
		
		// Command3 commands build their form on request. Items are converted recursively, and the
		// flattened order is recorded so later positional values map to names.
		if (command.command instanceof Command3) {
			try {
				telvabex.catdv.plugin.ArgumentForm pluginArgumentForm = ((Command3)command.command).getArgumentForm(clientContext);
				if (pluginArgumentForm != null) {
					argumentForm = new ArgumentForm();
					argumentForm.title = pluginArgumentForm.title;
					argumentForm.flags = pluginArgumentForm.flags;
					
					if (pluginArgumentForm.items != null) {
						argumentForm.items = new Argument[pluginArgumentForm.items.length];
						for (int i = 0; i < pluginArgumentForm.items.length; i++) {
							argumentForm.items[i] = convertCommandArgumentToDTO(pluginArgumentForm.items[i]);
						}
						
						// Depth-first flattening: items [A with children B and C, D] give A, B, C,
						// D, which is the index order used for incoming arguments.
						List<ArgumentFormItem> formItems = flatten(pluginArgumentForm.items, new ArrayList<ArgumentFormItem>());
						command.parameters = new ParamInfo[formItems.size()];
						for (int i = 0; i < formItems.size(); i++) {
							command.parameters[i] = new ParamInfo(formItems.get(i));
						}
					}
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
				argumentForm = new ArgumentForm();
				argumentForm.errorMessage = ex.getMessage();
			}
		}
		else {
			// Plain commands get a form titled with the command name; with no arguments the method
			// returns null.
			CommandArgument[] arguments = command.command.getArguments();
			
			if (arguments != null) {
				argumentForm = new ArgumentForm();
				argumentForm.title = command.command.getName();
				argumentForm.items = new Argument[arguments.length];
				for (int i = 0; i < arguments.length; i++) {
					argumentForm.items[i] = convertCommandArgumentToDTO(arguments[i]);
				}
			}
		}
		
		return argumentForm;
	}

	/**
	 * Only Command3 commands handle events; other commands return null. Values are mapped to names
	 * using the parameters recorded by the last getArgumentForm call, and extra trailing values
	 * are ignored.
	 */
	public ArgumentForm processEvent(DataContext context, Object session, int commandID, String commandName, CommandParams commandParams) {
		RegisteredCommand regCmd = lookupCommand(commandID, commandName, session, true, false);
		
		ClientContext3 clientContext = new ClientContextImpl(context, serverContext, session);
		
		ArgumentForm formUpdatesDto = null;
		
		try {
			if (regCmd.command instanceof Command3) {
				Map<String, String> params = new HashMap<String, String>();
				if (regCmd.parameters != null) {
					// Having fewer values than recorded parameters raises an exception, which the
					// catch below turns into an error form.
					if (commandParams.arguments == null || commandParams.arguments.length < regCmd.parameters.length) {
						throw new IllegalArgumentException("Incorrect number of params (expected: " + regCmd.parameters.length + " got " + (commandParams.arguments == null ? 0 : commandParams.arguments.length) + ")");
					}
					for (int i = 0; i < regCmd.parameters.length; i++) {
						params.put(regCmd.parameters[i].name, getParamValue(regCmd.parameters[i], commandParams.arguments[i]));
					}
				}
				
				ArgumentFormItemUpdate[] formUpdates = ((Command3)regCmd.command).processEvent(clientContext, commandParams.event, params);
				if (formUpdates != null) {
					formUpdatesDto = new ArgumentForm();
					formUpdatesDto.items = new Argument[formUpdates.length];
					for (int i = 0; i < formUpdates.length; i++) {
						formUpdatesDto.items[i] = convertArgumentUpdateToDTO(formUpdates[i]);
					}
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			formUpdatesDto = new ArgumentForm();
			formUpdatesDto.errorMessage = ex.getMessage();
		}
		
		return formUpdatesDto;
	}

	/**
	 * Example: options [a,b,c] and value "101" give "a\nc". Characters beyond the number of
	 * options are ignored, and non-checkbox values pass through unchanged.
	 */
	private String getParamValue(ParamInfo paramInfo, String value) {
		/*
		 * Checkbox values arrive as a string with '1' for each checked option.
		 * Convert this into the checked option strings, separated by "\n".
		 */
		if (paramInfo.paramType.equals("checkbox") && value != null && paramInfo.options != null) {

			List<String> values = new ArrayList<>();
			for (int i = 0; i < value.length() && i < paramInfo.options.length; i++) {
				if (value.charAt(i) == '1') {
					values.add(paramInfo.options[i]);
				}
			}
			return StringUtils.join(values, "\n");
		}
		
		return value;
	}

	/**
	 * Takes the class lock and then the instance lock, matching the synchronized instance methods
	 * that read the same maps.
	 */
	public static synchronized void closeSession(Object session) {
		if (sharedInstance != null) {
			synchronized (sharedInstance) {
				sharedInstance.registeredCommands.remove(session);
				sharedInstance.chainedCommands.remove(session);
				sharedInstance.transferDirs.remove(session);
				sharedInstance.displayedWarning.remove(session);
			}
		}
	}

	/**
	 * A null argument list becomes an empty array, so the client always receives an array.
	 */
	private static ServerCommand convertCommandToDTO(int id, RegisteredPlugin plugin, Command c) {
		ServerCommand cmd = new ServerCommand();
		cmd.id = id;
		cmd.uid = getCommandUID(c);
		cmd.name = c.getName();
		cmd.menu = c.getMenu();
		cmd.shortcut = c.getShortcut();
		cmd.clipmode = c.getClipMode();
		CommandArgument[] args = c.getArguments();
		cmd.arguments = new Argument[args == null ? 0 : args.length];
		for (int i = 0; i < cmd.arguments.length; i++) {
			cmd.arguments[i] = convertCommandArgumentToDTO(args[i]);
		}
		return cmd;
	}
	
	/**
	 * ArgumentFormItem adds a name, flags, data and nested children, which are converted
	 * recursively. Null child entries stay null in place.
	 */
	private static Argument convertCommandArgumentToDTO(CommandArgument arg) {
		Argument dto = new Argument();
		dto.label = arg.label;
		dto.options = arg.options;
		dto.type = arg.type;
		dto.initialValue = arg.initialValue;
		if (arg instanceof ArgumentFormItem) {
			ArgumentFormItem formItem = (ArgumentFormItem)arg;
			dto.name = formItem.name;
			dto.flags = formItem.flags;
			dto.data = formItem.data;
			if (formItem.children != null) {
				dto.children = new Argument[formItem.children.length];
				for (int i = 0; i < formItem.children.length; i++) {
					dto.children[i] = formItem.children[i] != null ? convertCommandArgumentToDTO(formItem.children[i]) : null; 
				}
			}
		}
		return dto;
	}

	/**
	 * An update carries only name, value, options and data; label and type are left unset on the
	 * DTO.
	 */
	private static Argument convertArgumentUpdateToDTO(ArgumentFormItemUpdate argumentFormItemUpdate) {
		Argument dto = new Argument();
		dto.name = argumentFormItemUpdate.name;
		dto.initialValue = argumentFormItemUpdate.value;
		dto.options = argumentFormItemUpdate.options;
		dto.data = argumentFormItemUpdate.data;
		return dto;
	}

	/**
	 * A null params value means the client cancelled. Only in that case may serverCommand be null,
	 * and the session's pending upload directory is then deleted.
	 */
	public CommandResults perform(DataContext requestContext, Object session, ServerCommand serverCommand, CommandParams params) throws Exception {
		if (session == null || (serverCommand == null && params != null)) {
			throw new NullPointerException("null args");
		}
		ClientContextImpl clientContext = new ClientContextImpl(requestContext, serverContext, session);
		
		if (params == null) {
			System.out.println("Cancelled command " + serverCommand);
			File transferDir = transferDirs.remove(session);
			if (transferDir != null) {
				recursiveDelete(transferDir.getCanonicalFile());
			}
			return null;
		}
		// Looking up a command also purges the session's chained command, so a chained command can
		// be run only once through id -1.
		RegisteredCommand regCmd = lookupCommand(serverCommand.id, serverCommand.name, session, true, true);
		
		// Only display the licence warning message if it hasn't already been shown to this session.
		if (!regCmd.plugin.isValid && displayedWarning.add(session)) {
			CommandResults res = new CommandResults();
			res.resultMode = 1;
			res.message = NOT_CERTIFIED_WARNING;
			res.message += regCmd.plugin.pluginDescription;
			if (displayedWarning.size() == 5) {
				displayedWarning.clear();
				displayedWarning.add(session); // other sessions get the warning again
			}
			return res;
		}

		// Requirement failures use resultMode 2, whereas the licence warning above uses 1.
		if (regCmd.plugin.requiresPegasus && !clientContext.getClientSoftware().contains("Pegasus")) {
			CommandResults res = new CommandResults();
			res.resultMode = 2;
			res.message = PEGASUS_ONLY_ERROR;
			res.message += regCmd.plugin.pluginDescription;
			return res;
		}
		if (regCmd.plugin.requiresEnterprise && !isEnterprise) {
			CommandResults res = new CommandResults();
			res.resultMode = 2;
			res.message = ENTERPRISE_ONLY_ERROR;
			res.message += regCmd.plugin.pluginDescription;
			return res;
		}

		Command command = regCmd.command;
		
		// Plain commands take an arguments array; Command3 commands with form
		// parameters get them as a map instead.
		CommandArgument[] args = command.getArguments();

		// When the command declares plain arguments, the client must send exactly that many
		// values.
		if (args != null && (params.arguments == null || params.arguments.length != args.length)) {
			throw new IllegalArgumentException("Incorrect number of arguments (expected: " + args.length + " got " + (params.arguments == null ? 0 : params.arguments.length) + ")");
		}
		CommandParameters3 p = new CommandParameters3();
		p.arguments = params.arguments;
		p.fcp7xml = params.xml;
		p.event = params.event;
		// A Command3 with no plain arguments but with a recorded form gets its values as a
		// name-to-value map built with getParamValue.
		if (command instanceof Command3 && args == null && regCmd.parameters != null) {
			if (params.arguments == null || params.arguments.length < regCmd.parameters.length) {
				throw new IllegalArgumentException("Incorrect number of params (expected: " + regCmd.parameters.length + " got " + (params.arguments == null ? 0 : params.arguments.length) + ")");
			}
			p.parameters = new HashMap<String, String>();
			for (int i = 0; i < regCmd.parameters.length; i++) {
				p.parameters.put(regCmd.parameters[i].name, getParamValue(regCmd.parameters[i], params.arguments[i])); 
			}
		}
		p.uploadDir = transferDirs.get(session);
		// In clip modes 4, 5 and 6, clips are reloaded from the database by ID rather than built
		// from the data the client sent. The IDs are joined into one term, for example "12,15,20".
		boolean passByRef = (serverCommand.clipmode == 4) || (serverCommand.clipmode == 5) || (serverCommand.clipmode == 6);
		if (passByRef) {
			StringBuffer tmp = new StringBuffer();
			for (int i = 0; i < params.clips.length; i++) {
				if (i > 0) {
					tmp.append(",");
				}
				tmp.append(params.clips[i].ID);
			}
			QueryDefinition query = new QueryDefinition(true);
			query.terms = new QueryTerm[] { new QueryTerm(26, 65, tmp.toString(), false, false, false) };
			p.clips = performQuery(requestContext, query);
			// Files are matched by position to params.clips, then to the reloaded clip with the
			// same ID, searching top-level clips first and then their metaclip members.
			if (params.files != null) {
				for (int i = 0; i < params.files.length; i++) {
					if (params.files[i] != null) {
						Clip clip = null;
						int id = params.clips[i].ID;
						for (int j = 0; j < p.clips.length; j++) {
							if (p.clips[j].getClipID() == id) {
								clip = p.clips[j];
								break;
							}
							else if (p.clips[j].getMetaclipMembers() != null) {
								for (int k = 0; k < p.clips[j].getMetaclipMembers().length; k++) {
									if (p.clips[j].getMetaclipMembers()[k].getClipID() == id) {
										clip = p.clips[j].getMetaclipMembers()[k];
										break;
									}
								}
								if (clip != null) {
									break;
								}
							}
						}
						if (clip != null) {
							clip.setFile(params.files[i]);
						}
						else {
							System.out.println("Couldn't find clip id " + id + " for " + params.files[i]);
						}
					}
				}
			}
		}
		else {
			// Otherwise clips are built from the client-supplied clip, file, media, catalog and
			// member data.
			p.clips = ClipImpl.makeClips(requestContext, params.clips, params.files, params.medias, params.catalogs, params.metaclipMembers);
		}
		// The upload directory is taken out of the map before execution, and finally deletes it
		// even if the command throws.
		File uploadDir = transferDirs.remove(session);
		try {
			// dumpParameters masks password values before the parameters are logged.
			Log.debug("Exec [" + PluginFramework.getCommandUID(command) + "] - " + dumpParameters(p, args, regCmd.parameters));
			CommandResponse r = command.execute(clientContext, p);
			// A save response without clips saves the clips the command was given.
			if (r.clips == null && r.resultMode == CommandResponse.RESULT_SAVE_CHANGES) {
				r.clips = p.clips;
			}
			return processResponse(requestContext, clientContext, r, regCmd.plugin);
		}
		finally {
			if (uploadDir != null) {
				recursiveDelete(uploadDir.getCanonicalFile());
			}
		}
	}
	
	/**
	 * Pre-order depth-first walk that appends into the list passed in and returns that same list.
	 */
	private List<ArgumentFormItem> flatten(ArgumentFormItem[] items, ArrayList<ArgumentFormItem> flattenedList) {
		for (ArgumentFormItem item : items) {
			flattenedList.add(item);
			if (item.children != null) {
				flatten(item.children, flattenedList);
			}
		}
		return flattenedList;
	}
	
	private static void recursiveDelete(File dir) {
		try {
			File[] contents = dir.listFiles();
			for (int i = 0; contents != null && i < contents.length; i++) {
				File file = contents[i];
				// An entry whose path differs from its canonical path, or that lies outside dir,
				// is deleted as a file rather than descended into, so a symbolic link is removed
				// without following it.
				boolean maybeSymbolicLink = !file.getPath().equals(file.getCanonicalPath()) || !file.getPath().startsWith(dir.getPath());
				if (file.isDirectory() && ! maybeSymbolicLink) {
					recursiveDelete(file);
				}
				else {
					boolean f = file.delete();
					System.out.println("Delete " + file + " " + f);
				}
			}
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
		boolean f = dir.delete();
		System.out.println("Delete " + dir + " " + f);
	}
	
	/**
	 * Resolves the command without checking its name; an unknown session or id throws inside
	 * lookupCommand.
	 */
	public ServerCommand getServerCommand(int id, Object session) {
		RegisteredCommand registeredCommand = lookupCommand(id, null, session, false, false);
		return registeredCommand != null ? convertCommandToDTO(id, registeredCommand.plugin, registeredCommand.command) : null;
	}

	public ServerCommand getServerCommand(int id, String name, Object session) {
		RegisteredCommand registeredCommand = lookupCommand(id, name, session, true, false);
		return registeredCommand != null ? convertCommandToDTO(id, registeredCommand.plugin, registeredCommand.command) : null;
	}
	
	/**
	 * Builds the session's command list if needed. The returned command's id is its position in
	 * that list.
	 */
	public ServerCommand getServerCommand(DataContext context, String uid, int commandType, Object session) {
		ServerCommand[] commands = getCommands(context, session, commandType);
		for (int i = 0; i < commands.length; i++) {
			if (commands[i].uid.equals(uid)) {
				return commands[i];
			}
		}
		return null;
	}
	
	/**
	 * Synchronized because it reads maps that getCommands, processResponse and closeSession
	 * modify. The chained command is purged before the name check, so a mismatched name still
	 * removes it.
	 */
	private synchronized RegisteredCommand lookupCommand(int cmdId, String cmdName, Object session, boolean checkName, boolean purgeChainedCommand) {
		RegisteredCommand c;
		if (cmdId == -1) {
			c = chainedCommands.get(session);
			if (c == null) {
				throw new RuntimeException("command not found");
			}
		}
		else {
			List<RegisteredCommand> commands = registeredCommands.get(session);
			if (commands == null) {
				throw new RuntimeException("session not valid");
			}
			if (cmdId < 0 || cmdId >= commands.size()) {
				throw new RuntimeException("bad command selector");
			}
			c = commands.get(cmdId);
		}
		if (purgeChainedCommand) {
			chainedCommands.remove(session);
		}
		if (checkName && ! c.command.getName().equals(cmdName)) {
			throw new RuntimeException("bad command name ('" + c.command.getName() + "' != '" + cmdName + "')");
		}
		return c;
	}
	
	/**
	 * More than one block below can apply to a single response; in particular the chained-command
	 * block runs whenever chainedAction is set, whatever the result mode.
	 */
	private CommandResults processResponse(DataContext dataContext, ClientContextImpl context, CommandResponse r, RegisteredPlugin plugin) throws Exception {
		CommandResults results = new CommandResults();
		results.message = r.message;
		results.resultMode = r.resultMode;
		
		if (r.resultMode == CommandResponse.RESULT_SAVE_CHANGES) {
			// Changes are published under the group ID from the client context.
			SFailedChanges failedChanges = publishChanges(dataContext, r.clips, context.getGroupID());
			if (results.message == null) {
				// If the plugin returned no message, use the one from publishing the changes instead.
				results.message = failedChanges.message;
			}
		}
		
		// Every returned clip must be a ClipImpl. Media are collected without duplicates by
		// equality.
		if ((r.resultMode == CommandResponse.RESULT_ADD_CLIPS) || (r.resultMode == CommandResponse.RESULT_REPLACE_CLIPS)) {
			List<SSourceMedia> medias = new ArrayList<SSourceMedia>();
			results.clips = new SClip[r.clips.length];
			for (int i = 0; i < r.clips.length; i++) {
				results.clips[i] = ((ClipImpl)r.clips[i]).getClip();
				SSourceMedia media = ((ClipImpl)r.clips[i]).getSourceMedia();
				if (media != null && ! medias.contains(media)) {
					medias.add(media);
				}
			}
			results.medias = medias.toArray(new SSourceMedia[medias.size()]);
		}
		
		// Metaclip members are appended to the work list, so members are visited after the
		// top-level clips. Only modified clips and their media are sent back.
		if ((r.resultMode == CommandResponse.RESULT_UPDATE_CLIPS) || (r.resultMode == CommandResponse.RESULT_DOWNLOAD_FILES) || ((r.resultMode == CommandResponse.RESULT_DELETE_UPLOADED) && (r.clips != null))) {
			List<SClip> clips = new ArrayList<SClip>();
			List<SSourceMedia> medias = new ArrayList<SSourceMedia>();
			List<Clip> toDo = new ArrayList<Clip>(Arrays.asList(r.clips));
			List<String> downloadFiles = (r.resultMode == CommandResponse.RESULT_DOWNLOAD_FILES) ? new ArrayList<String>(r.clips.length) : null;
			while (! toDo.isEmpty()) {
				ClipImpl clip = (ClipImpl)toDo.remove(0);
				if (clip.getMetaclipMembers() != null) {
					toDo.addAll(Arrays.asList(clip.getMetaclipMembers()));
				}
				if (clip.isClipModified() || clip.isMediaModified()) {
					SClip sclip = clip.getClip();
					clips.add(sclip);
					SSourceMedia smedia = clip.getSourceMedia();
					if (smedia != null && ! medias.contains(smedia)) {
						medias.add(smedia);
					}
					if (r.resultMode == CommandResponse.RESULT_DOWNLOAD_FILES) {
						// downloadFiles stays parallel to the clips list, because both grow only
						// for modified clips.
						downloadFiles.add(clip.getFile());
					}
				}
			}
			results.clips = clips.toArray(new SClip[clips.size()]);
			results.medias = medias.toArray(new SSourceMedia[medias.size()]);
			if (r.resultMode == CommandResponse.RESULT_DOWNLOAD_FILES) {
				if (r.downloadDir == null) {
					throw new NullPointerException("Need to set downloadDir");
				}
				results.files = downloadFiles.toArray(new String[downloadFiles.size()]);
				// Only the directory's name is sent to the client, not its full path.
				results.fileRoot = r.downloadDir.getName();
			}
		}

		if ((r.resultMode == CommandResponse.RESULT_QUERY_RESULTS)) {
			results.clips = new SClip[r.clips.length];
			for (int i = 0; i < r.clips.length; i++) {
				// Only clip IDs are copied, into bare SClip objects.
				int id = r.clips[i].getClipID();
				results.clips[i] = new SClip(id); // not ClipImpl(id)!
			}
		}
		
		if ((r.resultMode == CommandResponse.RESULT_CHAIN_ACTION) || (r.resultMode == CommandResponse.RESULT_UPLOAD_FILES) || (r.resultMode == CommandResponse.RESULT_POLL_PROGRESS) || (r.chainedAction != null)) {
			// validate throws on a null command, so chain, upload and poll responses must supply
			// chainedAction.
			validate(r.chainedAction);
			RegisteredCommand cr = new RegisteredCommand(plugin, r.chainedAction);
			synchronized(this) {
				chainedCommands.put(context.getSession(), cr);
			}
			// Id -1 tells the client to send -1 back, which lookupCommand resolves through
			// chainedCommands.
			results.chainedCommand = convertCommandToDTO(-1, plugin, r.chainedAction);
			if (r.resultMode == CommandResponse.RESULT_UPLOAD_FILES) {
				// The directory is registered for the session, so the next perform passes it to
				// the chained command as uploadDir.
				File uploadDir = createTransferDirectory("Upload-", context.getSession());
				results.fileRoot = uploadDir.getName();
			}
		}
		
		return results;
	}
	
	/**
	 * Requires catdv.share to name an existing directory. The new directory replaces any earlier
	 * one recorded for the session.
	 */
	File createTransferDirectory(String prefix, Object session) throws Exception {
		String share = System.getProperty("catdv.share");
		if (share == null || share.length() == 0) {
			throw new Exception("catdv.share not defined");
		}
		File root = new File(share);
		if (! root.isDirectory()) {
			throw new Exception("catdv.share " + share + " not found");
		}
		// Example: low 32 bits of the time 0x1000 plus a session hash of 0x20 give "Upload-1020".
		// mkdir fails if that name already exists, which raises an exception.
		String tmp = prefix + Integer.toHexString((int)System.currentTimeMillis() + session.hashCode());
		File tmpDir = new File(root, tmp);
		if (! tmpDir.mkdir()) {
			throw new Exception("failed to create " + tmpDir);
		}
		System.out.println("Create " + tmpDir + " for " + session);
		transferDirs.put(session, tmpDir);
		return tmpDir;
	}

	static Clip[] performQuery(DataContext dataContext, String filter) throws Exception {
		QueryDefinition query;
		// The first character selects the parser: "<" goes to QueryManager and "(" goes to
		// QueryParser.
		if (filter.startsWith("<")) {
			query = QueryManager.parse(filter);
		}
		else if (filter.startsWith("(")) {
			query = QueryParser.parse(dataContext, filter, null);
		}
		else {
			// Anything else is parsed as a filter expression
			query = FilterParser.parse(dataContext, filter, null);
		}
		return performQuery(dataContext, query);
	}

	static Clip[] performQuery(DataContext dataContext, QueryDefinition query) throws Exception {
		System.out.println("PluginFramework performQuery userId=" + dataContext.getCurrentUserID());
		// Results, including their media, catalogs and metaclip members, are wrapped as ClipImpl
		// objects.
		SResultSet results = ClipData.performQuery(dataContext, query, false, true, 0L);
		return ClipImpl.makeClips(dataContext, results.clips, null, results.sourceMedias, results.catalogs, results.metaclipMembers);
	}
	
	static SFailedChanges publishChanges(DataContext dataContext, Clip[] clips, int groupID) throws Exception {
		System.out.println("PluginFramework saveChanges userId=" + dataContext.getCurrentUserID());
		if (clips == null) {
			throw new NullPointerException("clips is null");
		}
		SChangeSet changeSet = new SChangeSet();
		List<SClip> changedClips = new ArrayList<SClip>();
		List<SSourceMedia> changedMedias = new ArrayList<SSourceMedia>();
		// A clip can contribute both its clip record and its media; unmodified clips contribute
		// nothing.
		for (int i = 0; i < clips.length; i++) {
			ClipImpl clip = (ClipImpl)clips[i];
			if (clip.isClipModified()) {
				changedClips.add(clip.getClip());
			}
			if (clip.isMediaModified()) {
				changedMedias.add(clip.getSourceMedia());
			}
		}
		changeSet.changedClips = changedClips.toArray(new SClip[changedClips.size()]);
		changeSet.changedMedias = changedMedias.toArray(new SSourceMedia[changedMedias.size()]);
		return CatalogData.publishChanges(dataContext, changeSet, groupID);
	}

	/**
	 * Publishes with group ID -1. It returns null when nothing comes back in updatedClips;
	 * otherwise each reported clip is wrapped together with the original clip that has the same
	 * ID, or with null if none matches.
	 */
	static Clip[] saveChanges(DataContext dataContext, Clip[] clips) throws Exception {
		int groupID = -1;
		SFailedChanges failedChanges = publishChanges(dataContext, clips, groupID);
		if (failedChanges.updatedClips == null || failedChanges.updatedClips.length == 0) {
			return null;
		}
		Clip[] failed = new Clip[failedChanges.updatedClips.length];
		for (int i = 0; i < failed.length; i++) {
			SClip sclip = failedChanges.updatedClips[i];
			ClipImpl old = null;
			for (int j = 0; j < clips.length; j++) {
				if (clips[j].getClipID() == sclip.ID) {
					old = (ClipImpl)clips[j];
					break;
				}
			}
			failed[i] = new ClipImpl(dataContext, sclip, old);
		}
		return failed;
	}
	
	// Password values are masked when parameters are logged
	private static boolean isPassword(int index, CommandArgument[] args, ParamInfo[] paramInfos) {
		// When plain arguments exist they decide the result alone and paramInfos is ignored;
		// otherwise the form parameter at the same index decides.
		if (args != null) {
			return index < args.length && args[index] != null && "password".equals(args[index].type);
		}
		return paramInfos != null && index < paramInfos.length && "password".equals(paramInfos[index].paramType);
	}
	
	/**
	 * Matches by parameter name, for the map built from form parameters.
	 */
	private static boolean isPassword(String name, ParamInfo[] paramInfos) {
		for (int i = 0; paramInfos != null && i < paramInfos.length; i++) {
			if ("password".equals(paramInfos[i].paramType) && name != null && name.equals(paramInfos[i].name)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Sections are joined by commas. Example: "event:'go',arguments:{[0]:'a',[1]:'***'}". Clips
	 * are listed by name only.
	 */
	private String dumpParameters(CommandParameters3 p, CommandArgument[] args, ParamInfo[] paramInfos) {
		StringBuilder sb = new StringBuilder();
		if (p.event != null && p.event.trim().length() > 0) {
			sb.append("event:'" + p.event + "'");
		}
		if (p.uploadDir != null) {
			if (sb.length() > 0) sb.append(",");
			sb.append("uploadDir:'" + p.uploadDir + "'");
		}
		if (p.arguments != null) {
			if (sb.length() > 0) sb.append(",");
			sb.append("arguments:{");
			for (int i=0; i<p.arguments.length; i++) {
				if (i > 0) sb.append(",");
				sb.append("[" + i + "]:'" + (isPassword(i, args, paramInfos) ? "***" : p.arguments[i]) + "'");
			}
			sb.append("}");
		}
		if (p.parameters != null) {
			if (sb.length() > 0) sb.append(",");
			sb.append("parameters:{");
			boolean first = true;
			for (Entry<String,String> v : p.parameters.entrySet()) {
				if (!first) sb.append(",");
				first = false;
				sb.append("" + v.getKey() + ":'" + (isPassword(v.getKey(), paramInfos) ? "***" : v.getValue()) + "'");
			}
			sb.append("}");
		}
		if (p.clips != null) {
			if (sb.length() > 0) sb.append(",");
			sb.append("clips:{");
			for (int i=0; i<p.clips.length; i++) {
				if (i > 0) sb.append(",");
				sb.append("[" + i + "]:'" + p.clips[i].getName() + "'");
			}
			sb.append("}");
		}
		return sb.toString();
	}
}
