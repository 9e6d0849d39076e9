/*
 * Adapts the plugin framework's server commands for the REST API. Every method takes the shared
 * PluginFramework instance and uses the HTTP session ID as the session key. Most also wrap the
 * request context in a PluginRestRequestContext. Shared command, form and result objects are
 * converted to or from the REST DTO classes. The usual order is to list commands, optionally fetch
 * and update an argument form through processEvent, then execute.
 */
package telvabex.catdv.server.restapi.logic;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.server.plugin.PluginFramework;
import telvabex.catdv.server.plugin.PluginRestRequestContext;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.server.restapi.dto.plugins.ArgumentForm;
import telvabex.catdv.server.restapi.dto.plugins.CommandParams;
import telvabex.catdv.server.restapi.dto.plugins.CommandResults;
import telvabex.catdv.server.restapi.dto.plugins.ServerCommand;

public class ServerCommandManager {

	/**
	 * Keeps only commands whose menu bits overlap commandTypeMask and whose clipmode is not 1, 2
	 * or 3. Everything else the framework returns is dropped before conversion.
	 */
	public static ServerCommand[] getCommands(CatDVRestRequestContext context, int commandTypeMask) {

		PluginFramework pluginFramework = PluginFramework.getSharedInstance();
		Object session = context.getRequest().getSession().getId();
		PluginRestRequestContext pluginContext = new PluginRestRequestContext(
				context);
		telvabex.catdv.shared.ServerCommand[] sServerCommands = pluginFramework
				.getCommands(pluginContext, session, 0xE06);

		List<ServerCommand> serverCommands = new ArrayList<ServerCommand>();
		for (int i = 0; i < sServerCommands.length; i++) {
			if ((sServerCommands[i].menu & commandTypeMask) != 0
					&& sServerCommands[i].clipmode != 1
					&& sServerCommands[i].clipmode != 2
					&& sServerCommands[i].clipmode != 3) {

				serverCommands.add(new ServerCommand(sServerCommands[i]));
			}
		}

		return serverCommands.toArray(new ServerCommand[serverCommands.size()]);
	}

	/**
	 * Returns null rather than throwing when the framework knows no command with that UID.
	 */
	public static ServerCommand getCommandByUID(CatDVRestRequestContext context, String commandUID) {

		PluginFramework pluginFramework = PluginFramework.getSharedInstance();
		Object session = context.getRequest().getSession().getId();
		PluginRestRequestContext pluginContext = new PluginRestRequestContext(
				context);
		telvabex.catdv.shared.ServerCommand sServerCommand = pluginFramework
				.getServerCommand(pluginContext, commandUID, 0xE06, session);
		return sServerCommand != null ? new ServerCommand(sServerCommand) : null;
	}

	public static ArgumentForm getArgumentForm(CatDVRestRequestContext context,
			int commandID) {

		PluginFramework pluginFramework = PluginFramework.getSharedInstance();
		Object session = context.getRequest().getSession().getId();
		PluginRestRequestContext pluginContext = new PluginRestRequestContext(
				context);
		// The command is looked up by numeric ID first, because getArgumentForm needs both its id
		// and its name.
		telvabex.catdv.shared.ServerCommand sServerCommand = pluginFramework
				.getServerCommand(commandID, session);
		telvabex.catdv.shared.ServerCommand.ArgumentForm sArgumentForm = pluginFramework
				.getArgumentForm(pluginContext, session, sServerCommand.id,
						sServerCommand.name);
		return sArgumentForm != null ? new ArgumentForm(sArgumentForm) : null;
	}

	/**
	 * Forwards a form event to the plugin and returns the form it sends back, if any. Null params
	 * are passed through as null command parameters.
	 */
	public static ArgumentForm processEvent(CatDVRestRequestContext context,
			int commandID, String commandName, CommandParams params) {

		PluginFramework pluginFramework = PluginFramework.getSharedInstance();
		Object session = context.getRequest().getSession().getId();
		PluginRestRequestContext pluginContext = new PluginRestRequestContext(
				context);
		telvabex.catdv.shared.CommandParams sCommandParams = params != null ? params.toSCommandParams()
				: null;
		telvabex.catdv.shared.ServerCommand.ArgumentForm sArgumentForm = pluginFramework
				.processEvent(pluginContext, session, commandID, commandName,
						sCommandParams);
		return sArgumentForm != null ? new ArgumentForm(sArgumentForm) : null;
	}

	public static CommandResults executeCommand(
			CatDVRestRequestContext context, int commandID,
			CommandParams params) throws Exception {

		PluginFramework pluginFramework = PluginFramework.getSharedInstance();
		Object session = context.getRequest().getSession().getId();
		PluginRestRequestContext pluginContext = new PluginRestRequestContext(
				context);
		// When params are supplied, the command is resolved by both ID and params.commandName;
		// otherwise it is resolved by ID alone.
		telvabex.catdv.shared.ServerCommand sServerCommand = params != null ? pluginFramework
				.getServerCommand(commandID, params.commandName, session)
				: pluginFramework.getServerCommand(commandID, session);

		telvabex.catdv.shared.CommandParams sCommandParams = params != null ? params.toSCommandParams()
				: null;
		telvabex.catdv.shared.CommandResults sResponse = pluginFramework
				.perform(pluginContext, session, sServerCommand,
						sCommandParams);

		// Results that carry clips to update, add or replace are rejected with an exception
		// instead of being converted.
		if (sResponse.resultMode == telvabex.catdv.shared.CommandResults.RESULT_UPDATE_CLIPS || sResponse.resultMode == telvabex.catdv.shared.CommandResults.RESULT_ADD_CLIPS
				|| sResponse.resultMode == telvabex.catdv.shared.CommandResults.RESULT_REPLACE_CLIPS) {

			throw new Exception(
					"Passing clips by value not supported in REST API");
		}

		return new CommandResults(sResponse);
	}

	/**
	 * Only the session ID is needed here, so no plugin request context is built.
	 */
	public static void supressLicenceWarning(CatDVRestRequestContext context) {

		PluginFramework pluginFramework = PluginFramework.getSharedInstance();
		Object session = context.getRequest().getSession().getId();
		pluginFramework.supressLicenceWarning(session);
	}
}
