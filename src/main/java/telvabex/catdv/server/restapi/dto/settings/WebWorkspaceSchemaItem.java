package telvabex.catdv.server.restapi.dto.settings;

import telvabex.catdv.server.data.WebWorkspaceData;
import telvabex.catdv.server.logic.ServerSettings;

/**
 * One setting a theme or web workspace may hold, with the default for this server's edition.
 */
public class WebWorkspaceSchemaItem
{
	public String							section;
	public String							name;
	public String							description;
	public String							inputType;
	public Object							values;
	public Object							defaultValue;

	public WebWorkspaceSchemaItem(WebWorkspaceData.SWebWorkspaceSchemaItem item)
	{
		this.section = item.section;
		this.name = item.name;
		this.description = item.description;
		this.inputType = item.inputType;
		this.values = item.values;
		this.defaultValue = ServerSettings.isEnterpriseServer() ? item.defaultValue : item.defaultWorkgroupValue;
	}
}
