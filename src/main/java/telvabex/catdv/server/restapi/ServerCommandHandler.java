/*
 * Exposes server commands over REST: listing them, fetching one by UID or its argument form, and
 * running a command or delivering an event to it. A numeric selector or the word 'chained'
 * (treated as ID -1) means execution, while any other selector is looked up as a command UID. GET
 * runs commands from query parameters and POST from a JSON body, and both hand a CommandParams to
 * ServerCommandManager.
 */
package telvabex.catdv.server.restapi;

import telvabex.catdv.server.restapi.dto.plugins.CommandParams;
import telvabex.catdv.server.restapi.dto.plugins.ServerCommand;
import telvabex.catdv.server.restapi.logic.ServerCommandManager;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.PostData;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.serialization.JSONObject;

public class ServerCommandHandler extends SerializedRequestHandler<CatDVRestRequestContext> {

	@Override
	protected Object processGet(CatDVRestRequestContext context) throws Exception {
		
		
		String commandSelector = context.getFirstSelector();
		String[] pathElements = context.getPathElements();
		if (commandSelector==null) {
			return ServerCommandManager.getCommands(context,2560);
		}
		if (pathElements.length==3 && pathElements[2].equalsIgnoreCase("argumentForm")) {
			int commandID = context.getFirstSelectorAsInteger();
			return ServerCommandManager.getArgumentForm(context, commandID);
		}
		// The pattern accepts digits with any number of leading minus signs, so negative IDs route
		// here as well.
		if (commandSelector.matches("-*[0-9]+") || commandSelector.equalsIgnoreCase("chained")) { 
			
			CommandParams params = new CommandParams();
			params.commandName = context.getParameter("name");
			// A clipID of -1 is treated like no clip, which leaves clipIDs unset.
			if (context.getParameter("clipID")!=null && context.getIntegerParameter("clipID")!=-1){
				params.clipIDs = new int[] { context.getIntegerParameter("clipID") };
			}
			
			// args gives the count of positional arguments, read as arg0 to argN-1; for example,
			// args=2 reads arg0 and arg1, and a missing args yields an empty array.
			int numArguments = context.getIntegerParameter("args", 0);
			params.arguments = new String[numArguments];
			for(int i=0;i<numArguments;i++) {
				params.arguments[i] = context.getParameter("arg"+i);
			}
			int commandID = commandSelector.equalsIgnoreCase("chained")?-1:Integer.parseInt(commandSelector);
			return ServerCommandManager.executeCommand(context,commandID,params);
		} 
		else {
			return ServerCommandManager.getCommandByUID(context, commandSelector);
		}
	}
	
	
	@Override
	protected Object processPost(CatDVRestRequestContext context, PostData postData) throws Exception {
		
		String commandSelector = context.getFirstSelector();
		String[] pathElements = context.getPathElements();
		if (commandSelector==null)  throw new IllegalArgumentException("Missing command id");
		
		JSONObject jsonCommandParams = postData.getJSONObject(); 
		if (pathElements.length>=2) {
			
			final int commandID;
			final String commandName;
			// For numeric and chained selectors the command name comes from the body; a UID
			// selector takes both ID and name from the stored command, and an unknown UID gives
			// NotFoundException.
			if (commandSelector.matches("-*[0-9]+")) { 
				commandID = Integer.parseInt(commandSelector);
				commandName = jsonCommandParams.getString("commandName");
			} else if (commandSelector.equalsIgnoreCase("chained")) {
				commandID = -1;
				commandName = jsonCommandParams.getString("commandName");
			} else {
				ServerCommand sCommand = ServerCommandManager.getCommandByUID(context, commandSelector);
				if (sCommand==null) throw new NotFoundException(context);
				commandID = sCommand.id;
				commandName = sCommand.name;
			}
			
			CommandParams params = new CommandParams();			
			params.commandName = commandName;
			// A missing event becomes an empty string rather than null.
			params.event = jsonCommandParams.getString("event","");
			params.clipIDs = jsonCommandParams.getIntArray("clipIDs");
			params.arguments = jsonCommandParams.getStringArray("arguments");
			
			if (context.getBooleanParameter("supressLicenceWarning", false)) {
				ServerCommandManager.supressLicenceWarning(context);
			}			
			// A trailing 'events' element routes the same parameters to event processing instead
			// of execution.
			if (pathElements.length==3 && pathElements[2].equalsIgnoreCase("events")) {
				return ServerCommandManager.processEvent(context,commandID, params.commandName, params);
			}
			return ServerCommandManager.executeCommand(context,commandID,params);
		}
		else {
			throw new NotFoundException(context);
		}
	}
}
