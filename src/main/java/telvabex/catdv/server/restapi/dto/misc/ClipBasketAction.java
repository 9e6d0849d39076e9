package telvabex.catdv.server.restapi.dto.misc;

import telvabex.catdv.server.restapi.dto.plugins.ServerCommand;

/**
 * A server command offered on the basket's clips; it runs through /commands/{commandID}.
 */
public class ClipBasketAction
{
	public int								commandID;
	public String							name;

	public ClipBasketAction(ServerCommand command)
	{
		this.commandID = command.id;
		this.name = command.name;
	}
}
