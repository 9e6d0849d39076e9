package telvabex.catdv.server.restapi.dto.plugins;

/**
 * A form a command shows to collect its arguments, or to report an error in them.
 */
public class ArgumentForm
{
	public String													title;
	public String													flags;
	public telvabex.catdv.shared.ServerCommand.Argument[]			items;
	public String													errorMessage;

	public ArgumentForm(telvabex.catdv.shared.ServerCommand.ArgumentForm form)
	{
		this.title = form.title;
		this.flags = form.flags;
		this.items = form.items;
		this.errorMessage = form.errorMessage;
	}
}
