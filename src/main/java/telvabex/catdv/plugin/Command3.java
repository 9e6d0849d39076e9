package telvabex.catdv.plugin;

import java.util.Map;

/**
 * AbstractCommand3 returns null from processEvent unless overridden.
 */
public interface Command3 extends Command {
	/**
	 * Returns the detail form arguments for this command. Return null for no parameters.
	 * @param clientContext
	 */
	public ArgumentForm getArgumentForm(ClientContext3 clientContext) throws Exception;
	/**
	 * Handle client event, and return item updates to send back to the client.
	 * @param clientContext
	 * @param event
	 * @param eventData
	 */
	public ArgumentFormItemUpdate[] processEvent(ClientContext3 clientContext, String event, Map<String,String> eventData) throws Exception;
}
