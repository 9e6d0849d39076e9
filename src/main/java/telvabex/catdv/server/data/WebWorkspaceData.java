/*
 * Loads, saves and caches web workspace settings and named web themes, turning stored JSON into
 * maps keyed by the names in two fixed schemas. Workspaces come from the SQL repository and themes
 * from settings records of type 10. Both pass through unpackSettings, which fills every schema key
 * with the saved value or a default chosen by server kind. getWebSettingsForSession and
 * getWebTheme keep their results in two caches registered under one cache set, and every save or
 * delete invalidates that set so later reads rebuild from storage. getWebWorkspaceSchema rewrites
 * the theme choices in the workspace schema before each use.
 */
package telvabex.catdv.server.data;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.logic.CacheManager;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.shared.SSettings;
import telvabex.catdv.shared.SVisibilityRules;
import telvabex.catdv.shared.SWebTheme;
import telvabex.catdv.shared.SWebWorkspace;
import telvabex.common.rest.serialization.JSONDeserializer;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.common.rest.serialization.JSONSerializer;
import telvabex.util.caching.CachedMap;

public class WebWorkspaceData {
	/**
	 * Default for the initialMessage entry; both server kinds get it because the six-argument
	 * constructor copies it into defaultWorkgroupValue.
	 */
	private static final String DEFAULT_INITIAL_MESSAGE = "Select a catalog or perform a search to start";
	
	/**
	 * One configurable setting. section groups entries, and name is the key used both in stored
	 * JSON and in the unpacked maps. inputType is one of the strings the schemas use, such as
	 * "select", "checkbox", "text", "textarea", "color" or "path". For "select" entries, values
	 * holds {value, label} pairs; other entries leave it null.
	 */
	public static class SWebWorkspaceSchemaItem {
		public String section;
		public String name;
		public String description;
		public String inputType;
		/**
		 * Null except for select entries; for the first workspace entry it is replaced on every
		 * getWebWorkspaceSchema call.
		 */
		public Object values;
		public Object defaultValue;
		/**
		 * Used instead of defaultValue when the server is not an enterprise server; see
		 * getDefaultSettings and unpackSettings.
		 */
		public Object defaultWorkgroupValue;
		
		/**
		 * Gives the same default on both server kinds.
		 */
		public SWebWorkspaceSchemaItem(String section, String name, String description, String inputType, Object values, Object defaultValue) {
			this(section, name, description, inputType, values, defaultValue, defaultValue);
		}
		
		public SWebWorkspaceSchemaItem(String section, String name, String description, String inputType, Object values, Object defaultValue, Object defaultWorkgroupValue) {
			this.section = section;
			this.name = name;
			this.description = description;
			this.inputType = inputType;
			this.values = values;
			this.defaultValue = defaultValue;
			this.defaultWorkgroupValue = defaultWorkgroupValue;
		}
	}

	/**
	 * Workspace settings schema; getWebWorkspaceSchema treats the first entry as the theme
	 * selector and fills in its null values. Seven-argument entries differ by server kind:
	 * canBrowseSmartFolders defaults to true on enterprise servers and false otherwise, and the
	 * smart folder, basket and clip list aliases fall back to an empty string on non-enterprise
	 * servers.
	 */
	private static final SWebWorkspaceSchemaItem[] WEB_WORKSPACE_SCHEMA = {
		new SWebWorkspaceSchemaItem("UI Theme",			"uiTheme", 					"CSS Theme to use", "select", null, "default", "default"),
		new SWebWorkspaceSchemaItem("Simple Search Field",		"simpleSearchField", 	"Which field should the simple search facility search.", "select", new String[][]{ new String[]{"text", "Name/Notes"},new String[]{"anyfield", "Any Built-in Field"},new String[]{"logtext", "Any Logging Field"},new String[]{"anytext", "Any Logging or Media Field"} }, "logtext", "logtext"),
		new SWebWorkspaceSchemaItem("Search/Browse",	"canSearch", 				"Enable simple textual searches", "checkbox", null, true),
		new SWebWorkspaceSchemaItem("Search/Browse",	"canSearchAdvanced", 		"Enable complex searches", "checkbox", null, true),
		new SWebWorkspaceSchemaItem("Search/Browse",	"canBrowseByCatalog", 		"Enable browsing by catalog", "checkbox", null, true),
		new SWebWorkspaceSchemaItem("Search/Browse",	"canBrowseByMediaPath", 	"Enable browsing by media path", "checkbox", null, true),
		new SWebWorkspaceSchemaItem("Search/Browse",	"canBrowseSmartFolders", 	"Enable browsing using Smart Folders", "checkbox", null, true, false),
		new SWebWorkspaceSchemaItem("Search/Browse",	"canBrowseClipLists", 		"Enable browsing by clip list", "checkbox", null, true, false),
		new SWebWorkspaceSchemaItem("Search/Browse",	"canFilterResults", 		"Enable browsing using Filters", "checkbox", null, true),
		new SWebWorkspaceSchemaItem("Clip Operations",	"canDeleteClips",			"User can delete clips (pending permissions)", "checkbox", null, true),
		new SWebWorkspaceSchemaItem("Clip Operations",	"canEditSequences",			"User can create/edit sequences", "checkbox", null, true),
		new SWebWorkspaceSchemaItem("Clip Operations",	"canEditMultipleClips",		"User can edit multiple clips", "checkbox", null, true),
		new SWebWorkspaceSchemaItem("Clip Operations",	"canShareClips", 			"User can share links to clips", "checkbox", null, true, false),
		new SWebWorkspaceSchemaItem("Smart Folders",	"canEditSmartFolders", 		"Enable editing Smart Folders", "checkbox", null, true, false),
		new SWebWorkspaceSchemaItem("Import/Export",	"canUploadMedia", 			"Allow user to upload assets to the server", "checkbox", null, true),
		new SWebWorkspaceSchemaItem("Import/Export",	"canDownloadOriginals", 	"Enable downloading of orignal media", "checkbox", null, true),
		new SWebWorkspaceSchemaItem("Import/Export",	"canDownloadProxies", 		"Enable downloading of proxy media", "checkbox", null, true),
		new SWebWorkspaceSchemaItem("Import/Export",	"canExportAsXML", 			"Enable exporting assets as XML", "checkbox", null, true),
		new SWebWorkspaceSchemaItem("Clip Lists",		"canEditClipLists", 		"User can edit clip lists", "checkbox", null, true, false),
		new SWebWorkspaceSchemaItem("Clip Basket",		"canAddToClipBasket", 		"Enable clip basket", "checkbox", null, true, false),
		new SWebWorkspaceSchemaItem("Clip Basket",		"canSaveClipBasket", 		"User can save basket as clip list", "checkbox", null, true, false),
		new SWebWorkspaceSchemaItem("Clip Basket",		"canPlayClipBasket", 		"User can play all clips in basket end to end", "checkbox", null, true, false),
		new SWebWorkspaceSchemaItem("Clip Basket",		"canReorderClipBasket", 	"User can reorder clips in basket (mainly useful for playback)", "checkbox", null, true, false),
		new SWebWorkspaceSchemaItem("Clip Basket",		"canDownloadClipBasket", 	"User can download all clips in basket as a ZIP file", "checkbox", null, true, false),
		new SWebWorkspaceSchemaItem("Default View Type",	"defaultClipViewType", 	"Type of clip view", "select", new String[][]{ new String[]{"list", "List View"}, new String[]{"grid", "Grid View"}, new String[]{"filmstrip", "Filmstrip View"} }, "grid" ),
		new SWebWorkspaceSchemaItem("Clips Page Size",	"clipsPageSize", 			"Number of clips on each page of results", "text", null, "100"),
		new SWebWorkspaceSchemaItem("Default View Name","defaultClipView", 			"Default view name", "text", null, "Normal"),
		new SWebWorkspaceSchemaItem("Hide Login",		"hideLoginMenu", 			"Hide the login menu", "checkbox", null, false, true),
		new SWebWorkspaceSchemaItem("Server Commands",	"canRunServerCommands",		"User can access server commands if installed", "checkbox", null, true, false),
		new SWebWorkspaceSchemaItem("Search Alias",	  "searchAlias",				"Alternative label for search", "text", null, "Search"),
		new SWebWorkspaceSchemaItem("Catalog Alias (singular)",		"catalogAlias",			"Alternative label for catalogs (singular)", "text", null, "Catalog"),
		new SWebWorkspaceSchemaItem("Catalog Alias (plural)", 		"catalogsAlias",			"Alternative label for catalogs (plural)", "text", null, "Catalogs"),
		new SWebWorkspaceSchemaItem("SmartFolder Alias (singular)", "smartFolderAlias",		"Alternative label for smart folders (singular)", "text", null, "Smart Folder", ""),
		new SWebWorkspaceSchemaItem("SmartFolder Alias (plural)", 	"smartFoldersAlias",	"Alternative label for smart folders (plural)", "text", null, "Smart Folders", ""),
		new SWebWorkspaceSchemaItem("Clip Basket Alias (long)",		"clipBasketLongAlias",	"Alternative label for clip basket (long form)", "text", null, "Clip Basket", ""),
		new SWebWorkspaceSchemaItem("Clip Basket Alias (short)",	"clipBasketShortAlias",	"Alternative label for clip basket (short form)", "text", null, "Basket", ""),
		new SWebWorkspaceSchemaItem("Clip List Alias (singular",	"clipListAlias",			"Alternative label for clip lists (singular)", "text", null, "Clip List", ""),
		new SWebWorkspaceSchemaItem("Clip List Alias (plural)",	"clipListsAlias",		"Alternative label for clip lists (plural)", "text", null, "Clip Lists", ""),
		
		new SWebWorkspaceSchemaItem("Parent Site URL",	"parentSiteUrl",				"Optional URL for main logo", "text", null, "#"),
		new SWebWorkspaceSchemaItem("Info Message (HTML)",	"infoMessage",			"Optional HTML for main logo", "textarea", null, ""),
		new SWebWorkspaceSchemaItem("Extra Toolbar Actions (HTML)",	"topNavLinks",		"Optional HTML for additional menu items", "textarea", null, ""),
		new SWebWorkspaceSchemaItem("On first visit",	"showRecentClips",				"Show recent clips", "checkbox", null, false),
		new SWebWorkspaceSchemaItem("Initial Message (HTML)",	"initialMessage",		"Initial message to display on front page", "textarea", null, DEFAULT_INITIAL_MESSAGE),
		new SWebWorkspaceSchemaItem("No Results Message",	"noResultsMessage",			"Message to display when no clips are found", "text", null, "No Clips Found")
	};
	
	/**
	 * Theme schema; entries with a null default resolve to null unless the stored theme supplies a
	 * non-blank value.
	 */
	private static final SWebWorkspaceSchemaItem[] WEB_THEME_SCHEMA = {
		new SWebWorkspaceSchemaItem("Images",	"image-dir",				"Path to images folder", "path", null, "" ),
		new SWebWorkspaceSchemaItem("Branding",	"brand-primary",			"Brand Color", "color", null, "#3698CF" ),
		new SWebWorkspaceSchemaItem("Branding",	"override-brand-danger",	"Alert Color", "color", null, null ),
		new SWebWorkspaceSchemaItem("Branding",	"override-btn-primary-color",	"Button Text", "color", null, null ), 
		new SWebWorkspaceSchemaItem("Content",	"content-bg",				"Content Background", "color", null, "#FFFFFF" ),
		new SWebWorkspaceSchemaItem("Content",	"override-content-color",			"Content Foreground", "color", null, null ),
		new SWebWorkspaceSchemaItem("Content",	"grid-cell-bg",				"Grid Cell Background", "color", null, "#FFFFFF" ),
		new SWebWorkspaceSchemaItem("Content",	"override-grid-cell-shadow",	"Grid shadow", "color", null, null ),
		new SWebWorkspaceSchemaItem("Navigation",	"nav-header-bg",			"Header/Footer Background", "color", null, "#E5E5E5" ),
		new SWebWorkspaceSchemaItem("Navigation",	"override-nav-header-color",	"Header/Footer Foreground", "color", null, null ),
		new SWebWorkspaceSchemaItem("Navigation",	"override-nav-header-selected",	"Header/Footer Selected", "color", null, null ),
		new SWebWorkspaceSchemaItem("Navigation",	"override-nav-header-heading",	"Header/Footer Heading", "color", null, null ),
		new SWebWorkspaceSchemaItem("Navigation",	"nav-sidebar-bg",			"Sidebar Background", "color", null, "#F4F4F4" ),
		new SWebWorkspaceSchemaItem("Navigation",	"override-nav-sidebar-color",	"Sidebar Foreground", "color", null, null ),
		new SWebWorkspaceSchemaItem("Navigation",	"nav-panel-bg-color",	"Pop-out Panel Background", "color", null, "#7AC0E8" ),
		new SWebWorkspaceSchemaItem("Navigation",	"override-nav-panel-color",	"Pop-out Panel Foreground", "color", null, null ),
		new SWebWorkspaceSchemaItem("Navigation",	"override-nav-panel-heading",	"Pop-out Panel Headings", "color", null, null ),
		new SWebWorkspaceSchemaItem("Navigation",	"override-nav-panel-link-color",	"Pop-out Panel Links", "color", null, null )
	};
	
	/**
	 * Keyed by "r" plus the role ID; holds either the unpacked workspace settings or the schema
	 * defaults.
	 */
	private static CachedMap<String, Map<String, Object>> webWorkspaceCache = new CachedMap<String, Map<String, Object>>(CacheManager.CACHE_SET_WEB_WORKSPACES);
	/**
	 * Keyed by theme name; only themes that were found are stored, so an unknown name is looked up
	 * in storage each time.
	 */
	private static CachedMap<String, SWebTheme> webThemeCache = new CachedMap<String, SWebTheme>(CacheManager.CACHE_SET_WEB_WORKSPACES);
	
	/**
	 * Returns every stored workspace with its visibility rules parsed and its settings unpacked;
	 * settings is null for a workspace whose stored JSON cannot be parsed.
	 */
	public static List<SWebWorkspace> getWebWorkspaces( DataContext context ) {
		SQLRepository repository = context.getRepository();

		List<SWebWorkspace> workspacesList = repository.getWebWorkspaces();
		for (SWebWorkspace sWebWorkspace : workspacesList) {
			sWebWorkspace.visibilityRules = new SVisibilityRules(sWebWorkspace.visibility);
			// The schema is fetched once per workspace, so each pass rereads the theme names when
			// customisation is allowed.
			sWebWorkspace.settings = unpackSettings(sWebWorkspace.packedSettings, getWebWorkspaceSchema(context));
		}
		
		return workspacesList;
	}
	
	/**
	 * Same unpacking as getWebWorkspaces for one ID; returns null when the repository finds no
	 * row.
	 */
	public static SWebWorkspace getWebWorkspace( DataContext context, int webWorkspaceID ) {
		SQLRepository repository = context.getRepository();

		SWebWorkspace sWebWorkspace = repository.getWebWorkspace(webWorkspaceID);
		if (sWebWorkspace != null) {
			sWebWorkspace.visibilityRules = new SVisibilityRules(sWebWorkspace.visibility);
			sWebWorkspace.settings = unpackSettings(sWebWorkspace.packedSettings, getWebWorkspaceSchema(context));
		}
		
		return sWebWorkspace;
	}

	/**
	 * Resolves the workspace settings for the current user's role. The first workspace, in
	 * repository order, whose visibility rules match the role and whose settings unpack wins. With
	 * no match the schema defaults are used, and either result is cached until the web workspace
	 * cache set is invalidated.
	 */
	public static Map<String, Object> getWebSettingsForSession(DataContext context) throws Exception {
		Integer roleID = context.getCurrentUsersRoleID();
		// A null role ID yields the key "rnull", so all users without a role share one entry; role
		// 5 gives "r5".
		String cacheKey = "r" + roleID;
		
		Map<String, Object> webWorkspaceSettings = webWorkspaceCache.get(cacheKey);
		if (webWorkspaceSettings == null) {
			SQLRepository repository = context.getRepository();

			List<SWebWorkspace> webWorkspaceList = repository.getWebWorkspaces();
			for (SWebWorkspace sWebWorkspace : webWorkspaceList) {
				sWebWorkspace.visibilityRules = new SVisibilityRules(sWebWorkspace.visibility);
				// Only the role is passed to the rule check; the other two criteria are given as
				// null.
				if (sWebWorkspace.visibilityRules.matches(null, null, roleID, true)) {
					webWorkspaceSettings = unpackSettings(sWebWorkspace.packedSettings, getWebWorkspaceSchema(context));
					// A matching workspace whose JSON cannot be parsed is skipped, and the loop
					// tries the next one.
					if (webWorkspaceSettings != null) {
						webWorkspaceCache.put(cacheKey, webWorkspaceSettings);
						return webWorkspaceSettings;
					}
				}
			}

			// no settings found, just return defaults instead:
			webWorkspaceSettings = getDefaultSettings(getWebWorkspaceSchema(context));
			// Defaults are cached too, so a workspace that matches later only takes effect after a
			// save or delete invalidates the cache.
			webWorkspaceCache.put(cacheKey, webWorkspaceSettings);
		}

		return webWorkspaceSettings;
	}
	
	/**
	 * Inserts when ID is negative and updates otherwise, returning the ID either way.
	 */
	public static int saveWebWorkspace( DataContext context, SWebWorkspace sWebWorkspace ) throws Exception {
		SQLRepository repository = context.getRepository();
		
		// Rules and settings are packed only when present; when either is null, the packed form
		// already on the object is written unchanged.
		if (sWebWorkspace.visibilityRules != null) {
			sWebWorkspace.visibility = sWebWorkspace.visibilityRules.toPackedString();
		}
		
		if (sWebWorkspace.settings != null) {
			sWebWorkspace.packedSettings = JSONSerializer.serialise(sWebWorkspace.settings);
		}
		
		if (sWebWorkspace.ID < 0) {
			// The ID is assigned before the insert so the caller gets the new row's ID back.
			sWebWorkspace.ID = repository.getNextID();
			sWebWorkspace.pos = sWebWorkspace.ID;

			repository.insertWebWorkspace(sWebWorkspace);
		} else {
			repository.updateWebWorkspace(sWebWorkspace);
		}
		
		// Clears cached per-role settings so the next session lookup reads the changed rows.
		CacheManager.invalidate(context, CacheManager.CACHE_SET_WEB_WORKSPACES);
		
		return sWebWorkspace.ID;
	}
	
	/**
	 * Returns the repository's delete result and invalidates the cached settings whether or not a
	 * row was removed.
	 */
	public static int deleteWebWorkspace( DataContext context, int webWorkspaceID ) {
		SQLRepository repository = context.getRepository();

		int result = repository.deleteWebWorkspace(webWorkspaceID);
		
		CacheManager.invalidate(context, CacheManager.CACHE_SET_WEB_WORKSPACES);
		
		return result;
	}

	/**
	 * Returns the shared static schema array itself, not a copy. Each call overwrites the first
	 * entry's select values, so every holder of the array sees the latest theme list.
	 */
	public static SWebWorkspaceSchemaItem[] getWebWorkspaceSchema(DataContext context) {
		SWebWorkspaceSchemaItem[] webWorkspaceSchema = WEB_WORKSPACE_SCHEMA;
		
		SWebWorkspaceSchemaItem themeSchemaItem = webWorkspaceSchema[0];
		List<String[]> themeNames = new ArrayList<String[]>();
		themeNames.add(new String[]{"default", "Default"});
		themeNames.add(new String[]{"dark", "Dark"});
		
		// Custom themes are listed only when UI customisation is allowed; each theme name serves
		// as both option value and label.
		if (ServerSettings.allowUICustomisation()) {
			List<SWebTheme> themes = getWebThemes(context);
			for (SWebTheme theme : themes) {
				themeNames.add(new String[]{theme.name, theme.name});
			}
		}

		// Yields an array of {value, label} pairs; for example, the two built-ins plus themes
		// named "Blue" and "Red" give four pairs.
		themeSchemaItem.values = themeNames.toArray(new String[themeNames.size()][]);
			
		return webWorkspaceSchema;
	}

	/**
	 * Loads every type 10 settings record with no name filter and unpacks each against the theme
	 * schema; the results are not cached.
	 */
	public static List<SWebTheme> getWebThemes( DataContext context ) {
		List<SWebTheme> webThemes = new ArrayList<SWebTheme>();

		List<SSettings> sSettingsList = SettingsData.findSettings( context, (short) 10, null, -1);
		for (SSettings sSettings : sSettingsList) {
			webThemes.add(new SWebTheme(sSettings, unpackSettings(sSettings.value, WEB_THEME_SCHEMA)));
		}

		return webThemes;
	}

	/**
	 * Returns the cached theme for a name, or else loads the first type 10 settings record with
	 * that name; returns null when none exists.
	 */
	public static SWebTheme getWebTheme(DataContext context, String themeName) {
		SWebTheme webTheme = webThemeCache.get(themeName);
		if (webTheme == null) {
			List<SSettings> sSettingsList = SettingsData.findSettings( context, (short) 10, themeName, -1);
			if ( !sSettingsList.isEmpty() ) {
				// When several records share a name, only the first one returned is used and
				// cached.
				webTheme = new SWebTheme(sSettingsList.get(0), unpackSettings(sSettingsList.get(0).value, WEB_THEME_SCHEMA));
				webThemeCache.put(themeName, webTheme);
			}
		}

		return webTheme;
	}

	/**
	 * Stores the theme as a type 10 settings record so that getWebThemes and getWebTheme find it;
	 * returns the result of SettingsData.saveSettings.
	 */
	public static int saveWebTheme(DataContext context, SWebTheme sWebTheme) throws Exception {
		SSettings sThemeSettings = new SSettings(sWebTheme.ID);
		sThemeSettings.seqNo = sWebTheme.seqNo;
		sThemeSettings.type = 10;
		sThemeSettings.name = sWebTheme.name;
		// Stored as UTF-8 JSON bytes, matching the byte-array unpacking path used when themes are
		// read back.
		sThemeSettings.value = JSONSerializer.serialise(sWebTheme.settings).getBytes("UTF-8");
		sThemeSettings.modified = System.currentTimeMillis();

		int result = SettingsData.saveSettings(context, sThemeSettings);
		
		// Invalidating the shared cache set drops cached themes as well as cached workspace
		// settings, so an edited theme is reloaded on the next lookup.
		CacheManager.invalidate(context, CacheManager.CACHE_SET_WEB_WORKSPACES);
		
		return result;
	}
	
	/**
	 * Deletes the settings record by ID, then drops cached themes and workspace settings.
	 */
	public static void deleteWebTheme(DataContext context, int webThemeID) {
		SettingsData.deleteSettings(context, webThemeID);
		
		CacheManager.invalidate(context, CacheManager.CACHE_SET_WEB_WORKSPACES);
	}

	public static SWebWorkspaceSchemaItem[] getWebThemeSchema() {
		return WEB_THEME_SCHEMA;
	}
	
	/**
	 * Builds a map holding every schema key with its default: defaultWorkgroupValue on
	 * non-enterprise servers, defaultValue otherwise. For example, canShareClips maps to false on
	 * a non-enterprise server and to true on an enterprise one.
	 */
	private static Map<String, Object> getDefaultSettings(SWebWorkspaceSchemaItem[] settingsSchema) {
		boolean workgroupServer = !ServerSettings.isEnterpriseServer();
		Map<String, Object> defaultSettings = new HashMap<String,Object>();
		for(SWebWorkspaceSchemaItem schemaItem : settingsSchema) {
			Object defaultValue = workgroupServer ? schemaItem.defaultWorkgroupValue : schemaItem.defaultValue;
			defaultSettings.put(schemaItem.name, defaultValue);
		}
		return defaultSettings;
	}
	
	/**
	 * Decodes the stored bytes as UTF-8 and delegates to the String form; the default-settings
	 * fallback covers only the checked encoding exception, which Java's required UTF-8 support
	 * means is not thrown.
	 */
	private static Map<String, Object> unpackSettings(byte[] packedSettings, SWebWorkspaceSchemaItem[] settingsSchema) {
		try {
			return unpackSettings(new String(packedSettings, "UTF-8"), settingsSchema);
		} catch ( UnsupportedEncodingException e ) {
			return getDefaultSettings(settingsSchema);
		}
	}
	
	/**
	 * Returns null for a null string or on any parse error, including JSON whose top level is not
	 * an object; callers treat null as no usable settings.
	 */
	private static Map<String, Object> unpackSettings(String packedSettings, SWebWorkspaceSchemaItem[] settingsSchema) {
		 if ( packedSettings != null ) {
			JSONDeserializer jsonDeserializer = new JSONDeserializer(packedSettings);
			try {
				// The server kind is read once per unpack and decides which default column fills
				// keys that lack a usable saved value.
				boolean workgroupServer = !ServerSettings.isEnterpriseServer();
				
				JSONObject savedSettings = (JSONObject)jsonDeserializer.deserialise();
				Map<String, Object> webSettings = new HashMap<String, Object>();
				// The output follows the schema, so saved keys that are absent from the schema are
				// dropped, and every schema key is present.
				for (SWebWorkspaceSchemaItem schemaItem : settingsSchema) {
					Object savedValue = savedSettings.get(schemaItem.name);
					Object defaultValue = workgroupServer ? schemaItem.defaultWorkgroupValue : schemaItem.defaultValue;
					// A saved value counts only if its text is non-blank. A saved clipsPageSize of
					// "  " becomes "100", while a saved false checkbox is kept because "false" is
					// not blank.
					webSettings.put(schemaItem.name, (savedValue != null && savedValue.toString().trim().length() != 0) ? savedValue : defaultValue);
				}
				return webSettings;
			} catch ( Exception e ) {
				// The error is only printed; the caller sees null.
				e.printStackTrace();
			}
		 }
		return null;
	}
}
