package telvabex.catdv.server.restapi.dto.settings;

import java.util.Map;

import telvabex.common.rest.serialization.DoNotSerializeIfNull;

/**
 * What /info tells about the server. ServerInfoManager fills it in.
 */
public class Info
{
	public String							version;
	public int								apiVersion;
	public int								minAPIVersion;
	public String							time;
	public String							edition;
	public String							status;
	@DoNotSerializeIfNull
	public String							details;
	public Map<String, Boolean>				features;
}
