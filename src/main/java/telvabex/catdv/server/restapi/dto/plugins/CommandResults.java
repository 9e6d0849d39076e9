package telvabex.catdv.server.restapi.dto.plugins;

import telvabex.common.rest.serialization.DoNotSerializeIfNull;

/**
 * What a command returned: a result mode (shared.CommandResults.RESULT_*), a message, the IDs of
 * the clips it found or changed, and a command to run next.
 */
public class CommandResults
{
	public int								resultMode;
	public String							message;
	@DoNotSerializeIfNull
	public int[]							clipIDs;
	@DoNotSerializeIfNull
	public ServerCommand					chainedCommand;

	public CommandResults(telvabex.catdv.shared.CommandResults results)
	{
		this.resultMode = results.resultMode;
		this.message = results.message;
		if (results.clips != null)
		{
			this.clipIDs = new int[results.clips.length];
			for (int i = 0; i < results.clips.length; i++)
			{
				this.clipIDs[i] = results.clips[i].ID;
			}
		}
		if (results.chainedCommand != null)
		{
			this.chainedCommand = new ServerCommand(results.chainedCommand);
		}
	}
}
