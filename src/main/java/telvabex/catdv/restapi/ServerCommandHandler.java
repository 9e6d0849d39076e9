package telvabex.catdv.restapi;

import telvabex.catdv.restapi.dto.CommandParams;
import telvabex.catdv.restapi.logic.CatDVRequestContext;
import telvabex.catdv.restapi.logic.GlobalContext;
import telvabex.catdv.server.plugin.PluginFramework;
import telvabex.catdv.server.sql.SQLRepository;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.serialization.JSONArray;
import telvabex.common.rest.serialization.JSONObject;

/**
 * REST handler for the "serverCommands" service. This handler processes GET and POST requests for Web Server commands. A GET request
 * without a selector lists the available commands. Otherwise the selector is a command id or "chained", and with a GET request the
 * query string parameters "name", "clipID", "args" and "arg0", "arg1" etc. supply the command parameters. With a POST request the
 * posted JSON object supplies the command name, clip ids and arguments.
 */
public class ServerCommandHandler extends SerializedRequestHandler<CatDVRequestContext> {

	/**
	 * Process HTTP GET requests. Lists the Web Server commands or runs the command specified by the request path and query parameters.
	 * @param context CatDVRequestContext
	 * @return object to be returned as JSON
	 * @throws Exception on error
	 */
	protected Object processGet(CatDVRequestContext context) throws Exception {
		SQLRepository rep = context.getRepository();
		rep.unlock();
		try {
			PluginFramework frame = GlobalContext.getPluginFramework();
			String hostAddress = context.getRequest().getRemoteAddr();
			Object userContext = context.getRequest().getSession();

			String idOrName = context.getFirstSelector();
			if (idOrName == null) { // return all commands
				return frame.getWebCommands(userContext, rep, hostAddress);
			}
			CommandParams commandParams = new CommandParams();
			commandParams.commandName = context.getParameter("name");
			if (context.getParameter("clipID") != null && context.getIntegerParameter("clipID") != -1)
				commandParams.clipIDs = new int[] { context.getIntegerParameter("clipID") };
			int args = context.getIntegerParameter("args", 0); // optional argument "args" indicates number of arguments to follow (e.g. arg0, arg1, ...)
			commandParams.arguments = new String[args];
			for (int i=0; i<args; i++) {
				commandParams.arguments[i] = context.getParameter("arg"+i);
			}
			
			int commandId = idOrName.equalsIgnoreCase("chained") ? -1 : Integer.parseInt(idOrName);
			return frame.performWeb(rep, userContext, hostAddress, commandId, commandParams);
		} finally {
			rep.lock();
		}
	}

	/**
	 * Process HTTP POST request. The command is selected by the request path (a command id or "chained") and the posted JSON object
	 * supplies the fields "commandName", "clipIDs" and "arguments".
	 * @param context CatDVRequestContext
	 * @param postData object deserialized from POST data
	 * @return object to be returned as JSON
	 * @throws Exception in case of errors
	 */
	protected Object processPost(CatDVRequestContext context, Object postData) throws Exception {
		
		if(!(postData instanceof JSONObject))
			throw new Exception("Missing 'commandParams' data");
		
		SQLRepository rep = context.getRepository();
		rep.unlock();
		try {
			PluginFramework frame = GlobalContext.getPluginFramework();
			String hostAddress = context.getRequest().getRemoteAddr();
			Object userContext = context.getRequest().getSession();
			
			String idOrName = context.getFirstSelector();
			if (idOrName == null)
				throw new IllegalArgumentException("Missing command id");		

			int commandId = idOrName.equalsIgnoreCase("chained") ? -1 : Integer.parseInt(idOrName);
			
			JSONObject jsonCommandParams = (JSONObject)postData;
			CommandParams commandParams = new CommandParams();
			commandParams.commandName = jsonCommandParams.getString("commandName");
			JSONArray jsonClipIDs = jsonCommandParams.getJSONArray("clipIDs");
			if (jsonClipIDs != null) {
				commandParams.clipIDs = new int[jsonClipIDs.size()];
				for (int i=0; i<jsonClipIDs.size(); i++) {
					commandParams.clipIDs[i] = (int)((Long)jsonClipIDs.get(i)).longValue();
				}
			}
			JSONArray jsonArguments = jsonCommandParams.getJSONArray("arguments");
			if (jsonArguments != null) {
				int size = jsonArguments.size();
				commandParams.arguments = new String[size];
				for (int i=0; i<size; i++) {
					Object arg = jsonArguments.get(i);
					commandParams.arguments[i] = arg != null ? arg.toString() : null;
				}
			}
			
			return frame.performWeb(rep, userContext, hostAddress, commandId, commandParams);
		} finally {
			rep.lock();
		}
	}

}
