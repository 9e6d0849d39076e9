package telvabex.catdv.server.restapi.dto.plugins;

/**
 * A plugin command the client may run, with the arguments it asks for.
 */
public class ServerCommand
{
	public int														id;
	public String													uid;
	public String													name;
	public telvabex.catdv.shared.ServerCommand.Argument[]			arguments;

	public ServerCommand(telvabex.catdv.shared.ServerCommand command)
	{
		this.id = command.id;
		this.uid = command.uid;
		this.name = command.name;
		this.arguments = command.arguments;
	}
}
