package telvabex.catdv.server.restapi.dto.settings;

import java.util.Map;

import telvabex.catdv.server.restapi.dto.BaseDTO;
import telvabex.catdv.shared.SWebTheme;

/**
 * A web client theme: its name and its settings by schema item name.
 */
public class WebTheme extends BaseDTO
{
	public String							name;
	public Map<String, Object>				settings;

	public WebTheme(SWebTheme theme)
	{
		super(theme);
		this.name = theme.name;
		this.settings = theme.settings;
	}
}
