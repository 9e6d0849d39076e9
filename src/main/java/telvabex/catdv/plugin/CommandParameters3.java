package telvabex.catdv.plugin;

import java.util.Map;

/**
 * Adds the triggering event and its parameters. AbstractCommand3.execute casts its parameters to
 * this type.
 */
public class CommandParameters3 extends CommandParameters {
	/**
	 * The event that triggered the command.
	 */
	public String event;
	/**
	 * Event parameters.
	 */
	public Map<String,String> parameters; 

}
