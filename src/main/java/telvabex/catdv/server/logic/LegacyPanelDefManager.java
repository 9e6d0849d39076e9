/*
 * Loads a group's panel definitions from stored XML settings of kind 0 and caches them per group,
 * role and visibility option. getPanelDefinitions fetches the first matching settings and parses
 * them through PanelDefinitionSAXHandler. On an enterprise server it then overrides panel
 * visibility from the logged-in user's role settings and, unless asked to keep them, drops panels
 * that are not visible. LegacyFieldSetManager.getFieldSet reads the field set name from the
 * result.
 */
package telvabex.catdv.server.logic;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.server.model.LegacyPanelDefinition;
import telvabex.catdv.server.model.LegacyPanelDefinitionSet;
import telvabex.catdv.server.model.RoleSettings;
import telvabex.catdv.shared.SRole;
import telvabex.catdv.shared.SSettings;
import telvabex.catdv.shared.SUser;
import telvabex.util.StringUtils;
import telvabex.util.Util;
import telvabex.util.XMLUtils;
import telvabex.util.caching.CachedMap;

public class LegacyPanelDefManager {
	/**
	 * Shared per-key cache of processed panel sets, registered with both the field-definition and
	 * view-definition cache sets.
	 */
	private static CachedMap<String, LegacyPanelDefinitionSet> panelDefinitionCache = new CachedMap<>(new int[] { CacheManager.CACHE_SET_FIELD_DEFS, CacheManager.CACHE_SET_VIEW_DEFS });

	public static synchronized LegacyPanelDefinitionSet getPanelDefinitions(DataContext context, int groupID, boolean includeInvisiblePanels) {
		// Negative group IDs return null without touching settings or the cache.
		if (groupID < 0) {
			System.out.println("*** Not getting panel definitions for groupID -1");
			return null;
		}
		SUser loggedInUser = PermissionsData.getUser(context, context.getCurrentUserID());

		// The role and visibility option are part of the key because both change the result. Group
		// 5, role 2 and false give "G5R2Ifalse"; with no user, "G5Ifalse".
		String cacheKey = "G" + groupID + ((loggedInUser != null) ? ("R" + loggedInUser.roleID) : "") + "I" + includeInvisiblePanels;
		LegacyPanelDefinitionSet panelDefinitionSet = panelDefinitionCache.get(cacheKey);

		if (panelDefinitionSet == null) {
			final List<SSettings> settingsList = LegacySettingsManager.getSettings(context, (short) 0, null, groupID, false);

			// Nothing is cached on a miss, so the settings are queried again on the next call.
			if (settingsList.size() == 0) {
				System.out.println("*** Panel definitions for groupId " + groupID + " NOT FOUND");
				return null;
			} else {
				final SSettings settings = settingsList.get(0);
				panelDefinitionSet = parsePanelDefinitionXML(settings);
				System.out.println("Loaded panel definitions: name=" + settings.name + ", groupId=" + groupID + ", panels=" + panelDefinitionSet.panelDefinitions.size());

				if (ServerSettings.isEnterpriseServer() && loggedInUser != null) {
					SRole role = PermissionsData.getRole(context, loggedInUser.roleID);
					if (role != null && !StringUtils.isNullOrEmpty(role.settings)) {
						RoleSettings roleSettings = new RoleSettings(role.settings);

						String[] alwaysShow = roleSettings.enabledTabs;
						String[] neverShow = roleSettings.disabledTabs;

						List<LegacyPanelDefinition> panelDefns = panelDefinitionSet.panelDefinitions;
						for (int i = 0; i < panelDefns.size(); i++) {
							LegacyPanelDefinition panelDef = panelDefns.get(i);

							// Enabled tabs are applied before disabled tabs, so a panel named in
							// both lists ends up hidden. Names must match exactly.
							for (int j = 0; alwaysShow != null && j < alwaysShow.length; j++) {
								if (alwaysShow[j].equals(panelDef.name)) {
									panelDef.isVisible = true;
								}
							}
							for (int j = 0; neverShow != null && j < neverShow.length; j++) {
								if (neverShow[j].equals(panelDef.name)) {
									panelDef.isVisible = false;
								}
							}
						}
					}
				}

				// The filtered list replaces the set's list, so the cached copy for this key holds
				// only visible panels.
				if (panelDefinitionSet != null && !includeInvisiblePanels) {
					final List<LegacyPanelDefinition> visiblePanels = new ArrayList<>();
					for (LegacyPanelDefinition panelDefinition : panelDefinitionSet.panelDefinitions) {
						if (panelDefinition.isVisible) {
							visiblePanels.add(panelDefinition);
						}
					}
					panelDefinitionSet.panelDefinitions = visiblePanels;
				}
				panelDefinitionCache.put(cacheKey, panelDefinitionSet);
			}
		}
		return panelDefinitionSet;
	}

	public static LegacyPanelDefinitionSet parsePanelDefinitionXML(SSettings settings) {
		try {
			byte[] settingsXML = settings.value;
			final SAXParserFactory parserFactory = Util.getSaxParserFactory();
			final SAXParser parser = parserFactory.newSAXParser();

			// As with field sets, the XML goes through XMLUtils.xmlLint unless the parser is
			// Crimson.
			if (!parser.getClass().getName().startsWith("org.apache.crimson")) {
				settingsXML = XMLUtils.xmlLint(new String(settingsXML, "UTF-8")).getBytes("UTF-8");
			}

			final InputStream prefStream = new ByteArrayInputStream(settingsXML);

			final PanelDefinitionSAXHandler handler = new PanelDefinitionSAXHandler();

			InputSource source = new InputSource(prefStream);
			source.setEncoding("UTF-8");
			try {
				parser.parse(source, handler);
			} catch (SAXParseException pe) {
				System.out.println("publicID=" + pe.getPublicId() + " line=" + pe.getLineNumber() + " col=" + pe.getColumnNumber());
				throw pe;
			}
			// The result takes its identity from the settings record, plus the FIELDSET name and
			// panels in document order.
			return new LegacyPanelDefinitionSet(settings.ID, settings.seqNo, settings.name, settings.groupID, handler.fieldSet, handler.panels);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex.getMessage());
		}
	}

	/**
	 * Collects panels between PANELDEFN start and end. ATTR children accumulate in currentFields,
	 * and a panel joins the list only when its element closes.
	 */
	private static class PanelDefinitionSAXHandler extends DefaultHandler {
		List<LegacyPanelDefinition> panels = new ArrayList<>();
		String fieldSet = null;
		private LegacyPanelDefinition currentPanelDefinition = null;
		private List<LegacyPanelDefinition.Field> currentFields = null;

		PanelDefinitionSAXHandler() {}

		@Override
		public void startElement(String uri, String localName, String tag, Attributes attributes) throws SAXException {
			if (tag.equals("DETAILDEFS")) {
				// A new DETAILDEFS block discards panels collected earlier.
				panels.clear();
			} else if (tag.equals("PANELDEFN")) {
				final String name = attributes.getValue("NAME");
				currentPanelDefinition = new LegacyPanelDefinition();
				currentPanelDefinition.name = name;
				// The VISIBLE, HTML and CUSTOMISED flags are false when the attribute is absent.
				currentPanelDefinition.isVisible = getBoolValue(attributes, "VISIBLE");
				currentPanelDefinition.isHTML = getBoolValue(attributes, "HTML");
				currentPanelDefinition.isCustomised = getBoolValue(attributes, "CUSTOMISED");
				currentFields = new ArrayList<>();
			} else if (tag.equals("ATTR")) {
				// ATTR elements outside a PANELDEFN are ignored.
				if (currentPanelDefinition != null) {
					final String id = attributes.getValue("ID");
					final boolean readOnly = getBoolValue(attributes, "RDONLY");
					final boolean suppressIfBlank = getBoolValue(attributes, "SUPPBLK");
					final boolean twoCols = getBoolValue(attributes, "TWOCOL");
					final boolean wrap = getBoolValue(attributes, "WRAP");

					// The constructor takes twoCols and wrap before suppressIfBlank, which is not
					// the order they are read in.
					currentFields.add(new LegacyPanelDefinition.Field(id, readOnly, twoCols, wrap, suppressIfBlank));
				}
			} else if (tag.equals("GENERAL")) {
				// When several GENERAL elements appear, the last FIELDSET wins; it stays null if
				// none appears.
				fieldSet = attributes.getValue("FIELDSET");
			}
		}

		private boolean getBoolValue(Attributes attributes, String name) {
			String value = attributes.getValue(name);
			// Boolean.parseBoolean accepts "true" in any case, and any other value gives false.
			return (value != null) ? Boolean.parseBoolean(value) : false;
		}

		@Override
		public void endElement(String uri, String localName, String tag) throws SAXParseException {
			if (tag.equals("PANELDEFN")) {
				if (currentPanelDefinition != null) {
					// Fields are frozen into an array in document order, and the state is reset so
					// the next panel starts empty.
					currentPanelDefinition.fields = currentFields.toArray(new LegacyPanelDefinition.Field[currentFields.size()]);
					panels.add(currentPanelDefinition);
					currentPanelDefinition = null;
					currentFields = null;
				}
			}
		}
	}
}
