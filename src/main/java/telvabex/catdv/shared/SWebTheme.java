/*
 * Pairs a theme's name with its settings map. The two-argument constructor takes the ID, seqNo and
 * name from an SSettings record and stores the given map reference. BUILTIN_THEMES lists three
 * built-in theme names.
 */
package telvabex.catdv.shared;

import java.util.Map;

public class SWebTheme extends ServerObject {

	private static final long serialVersionUID = 1L;

	public final static String DEFAULT_THEME = "default";
	public final static String[] BUILTIN_THEMES = { DEFAULT_THEME, "dark", "common" };
	
	public String name;
	public Map<String, Object> settings;


	public SWebTheme() {
		super(-1);
	}
	
	public SWebTheme(SSettings themeSettings, Map<String, Object> settings) {
		super(themeSettings.ID);
		this.seqNo = themeSettings.seqNo;
		name = themeSettings.name;
		this.settings = settings;
		
	}

	@Override
	void appendParams(StringBuffer buff) {
		buff.append(",name=").append(name);
		buff.append(",settings=").append(settings);
	}

}
