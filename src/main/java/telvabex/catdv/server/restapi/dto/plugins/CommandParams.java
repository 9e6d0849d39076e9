package telvabex.catdv.server.restapi.dto.plugins;

import telvabex.catdv.shared.SClip;

/**
 * What a client passes to a command. Clips go by ID: the REST API offers only commands that
 * reload their clips from the database.
 */
public class CommandParams
{
	public String							commandName;
	public String							event;
	public int[]							clipIDs;
	public String[]							arguments;

	public telvabex.catdv.shared.CommandParams toSCommandParams()
	{
		telvabex.catdv.shared.CommandParams params = new telvabex.catdv.shared.CommandParams();
		params.event = event;
		params.arguments = arguments;
		params.clips = new SClip[clipIDs != null ? clipIDs.length : 0];
		for (int i = 0; i < params.clips.length; i++)
		{
			params.clips[i] = new SClip(clipIDs[i]);
		}
		return params;
	}
}
