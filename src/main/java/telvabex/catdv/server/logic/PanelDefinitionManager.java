/*
 * Loads a group's panel layout from type-0 XML settings and adjusts which panels are visible.
 * Visibility is decided in three layers. The parser applies each panel's VISIBLE attribute, then
 * the webclient.alwaysShowTabs and webclient.alwaysHideTabs system properties. getPanelDefinitions
 * then applies the logged-in user's role settings and can drop invisible panels. The handler also
 * records the GENERAL FIELDSET name that FieldSetManager uses to pick a field set, and it adds one
 * event-markers panel when any field has the ID TCEVT.
 */
package telvabex.catdv.server.logic;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import telvabex.catdv.server.DataContext;
import telvabex.catdv.server.model.PanelDefinition;
import telvabex.catdv.server.model.PanelDefinitionSet;
import telvabex.catdv.server.model.RoleSettings;
import telvabex.catdv.server.sql.SQLRepository;
import telvabex.catdv.shared.SRole;
import telvabex.catdv.shared.SSettings;
import telvabex.catdv.shared.SUser;
import telvabex.util.StringUtils;
import telvabex.util.Util;

public class PanelDefinitionManager
{
	/**
	 * The result is reparsed from the repository on every call, without caching. A negative group,
	 * or a group with no type-0 settings, gives null before any role handling runs.
	 */
	public static synchronized PanelDefinitionSet getPanelDefinitions(DataContext context, int groupId, boolean includeInvisiblePanels) throws Exception
	{
		SQLRepository repository = context.getRepository();

		PanelDefinitionSet panelDefinitionSet;

		if (groupId < 0)
		{
				System.out.println("*** Not getting panel definitions for groupID -1");
				return(null);
		}
		else
		{
			List<SSettings> panelDefs = repository.getSettings((short)0, null, groupId);
			if (panelDefs.size() == 0)
			{
				System.out.println("*** Panel definitions for groupId " + groupId + " NOT FOUND");
				return(null);
			}
			else
			{
				// Only the first matching settings record is used.
				SSettings panelDefSettings = panelDefs.get(0);
				panelDefinitionSet = parsePanelDefinitionXML(panelDefSettings);
				System.out.println("Loaded panel definitions: name=" + panelDefSettings.name + ", groupId=" + groupId
						+ ", panels=" + panelDefinitionSet.panelDefinitions.size());
			}
		}

		// Modify panel visibility according to role settings
		
		SUser loggedInUser = repository.getUser(context.getLoggedInUserId());
		// Role overrides run after parsing, so they win over the system-property tab lists. Within
		// the role, a name listed in both arrays ends up hidden.
		if (loggedInUser != null)
		{
			SRole role = repository.getRole(loggedInUser.roleID);
			if (role != null && !StringUtils.isNullOrEmpty(role.settings))
			{
				RoleSettings roleSettings = new RoleSettings(role.settings);
				String[] alwaysShow = roleSettings.enabledTabs;
				String[] neverShow = roleSettings.disabledTabs;

				List<PanelDefinition> panelDefns = panelDefinitionSet.panelDefinitions;
				for (int i = 0; i < panelDefns.size(); i++)
				{
					PanelDefinition panelDef = panelDefns.get(i);
					
					for (int j = 0;  alwaysShow != null && j < alwaysShow.length; j++)
						if (alwaysShow[j].equals(panelDef.name))
							panelDef.isVisible = true;

					// Override always show with never show
					for (int j = 0;  neverShow != null && j < neverShow.length; j++)
						if (neverShow[j].equals(panelDef.name))
							panelDef.isVisible = false;
				}
			}
		}

		// Filtering builds a new set with the same IDs and field-set name but only visible panels.
		// The PanelDefinition objects themselves are shared, not copied.
		if(panelDefinitionSet != null && !includeInvisiblePanels)
		{
			List<PanelDefinition> visiblePanels = new ArrayList<PanelDefinition>();
			for (PanelDefinition panelDefinition : panelDefinitionSet.panelDefinitions)
			{
				if(panelDefinition.isVisible)
					visiblePanels.add(panelDefinition);
			}
			return new PanelDefinitionSet(panelDefinitionSet.settingsId, panelDefinitionSet.settingsSeqNum, panelDefinitionSet.fieldSetName, visiblePanels);
		}

		return panelDefinitionSet;
	}

	private static PanelDefinitionSet parsePanelDefinitionXML(SSettings settings) throws Exception
	{
		InputStream prefStream = new ByteArrayInputStream(settings.value);

		SAXParserFactory parserFactory = Util.getSaxParserFactory();
		System.out.println(parserFactory.getClass().getCanonicalName());

		Set<String> showTabs = getTabLookup("webclient.alwaysShowTabs");
		Set<String> hideTabs = getTabLookup("webclient.alwaysHideTabs");
		
		SAXParser parser = parserFactory.newSAXParser();
		System.out.println(parserFactory.getClass());
		System.out.println(parser.getClass());

		PanelDefinitionSAXHandler handler = new PanelDefinitionSAXHandler(showTabs, hideTabs);
		InputSource source = new InputSource(prefStream);
		try
		{
			parser.parse(source, handler);
		}
		catch (SAXParseException pe)
		{
			System.out.println("publicID=" + pe.getPublicId()+" line="+pe.getLineNumber()+ " col=" + pe.getColumnNumber());
			throw pe;
		}

		return new PanelDefinitionSet(settings.ID, settings.seqNo, handler.fieldSet, handler.panels);
	}

	/**
	 * Splits a comma-separated property and trims each piece, so " Notes, Log " gives {"Notes",
	 * "Log"}. An unset property gives an empty set.
	 */
	private static Set<String> getTabLookup(String property)
	{
		Set<String> tabLookup = new HashSet<String>();
		String csv = System.getProperty(property);
		String[] tabs = csv != null ? csv.split(",") : new String[0];
		for(String tab : tabs)
			tabLookup.add(tab.trim());
		return tabLookup;

	}

	/**
	 * Keeps parse state across callbacks; gotEventMarkersPanel ensures the event-markers panel is
	 * added once per parse.
	 */
	private static class PanelDefinitionSAXHandler extends DefaultHandler
	{
		List<PanelDefinition> panels = new ArrayList<PanelDefinition>();

		String fieldSet = null;

		private PanelDefinition currentPanelDefinition = null;
		private List<PanelDefinition.Field> currentFields = null;

		private boolean needEventMarkersPanel = false;
		private boolean gotEventMarkersPanel = false;
		
		private Set<String> showTabs;
		private Set<String> hideTabs;

		PanelDefinitionSAXHandler(Set<String> showTabs, Set<String> hideTabs)
		{
			this.showTabs = showTabs;
			this.hideTabs = hideTabs;
		}
		
		public void startElement(String uri, String localName, String tag, Attributes attributes) throws SAXException
		{
			if (tag.equals("DETAILDEFS"))
			{
				// A DETAILDEFS start discards any panels gathered earlier in the same parse.
				panels.clear();
			}
			else if (tag.equals("PANELDEFN"))
			{
				String tmp 					= attributes.getValue("VISIBLE");
				boolean isVisible			= (tmp == null || tmp.equals("true"));
				String name 				= attributes.getValue("NAME");

				currentPanelDefinition = new PanelDefinition();
				currentPanelDefinition.type = 0;
				// A missing VISIBLE attribute means visible. A panel with VISIBLE="false" that is
				// listed in alwaysShowTabs becomes visible, and alwaysHideTabs overrides both.
				currentPanelDefinition.isVisible = (isVisible || showTabs.contains(name)) && !hideTabs.contains(name);
				currentPanelDefinition.name = name;
				currentFields = new ArrayList<PanelDefinition.Field>();
			}
			else if (tag.equals("ATTR") && currentPanelDefinition != null)
			{
				String id = attributes.getValue("ID");
				boolean readOnly = this.getBoolValue(attributes, "RDONLY");
				boolean suppressIfBlank = this.getBoolValue(attributes, "SUPPBLK");
				boolean twoCols = this.getBoolValue(attributes, "TWOCOL");
				boolean wrap	= this.getBoolValue(attributes, "WRAP");
				
				// TCEVT is not added as an ordinary field; it only requests the separate
				// event-markers panel added when the panel closes.
				if (id.equals("TCEVT"))
				{
					needEventMarkersPanel = true;
				}
				else
				{
					currentFields.add(new PanelDefinition.Field(id, readOnly, twoCols, wrap, suppressIfBlank));
				}
			}
			else if (tag.equals("GENERAL"))
			{
				// The FIELDSET value is passed on as the set's fieldSetName.
				fieldSet = attributes.getValue("FIELDSET");
			}
		}

		private boolean getBoolValue(Attributes attributes, String name)
		{
			String value = attributes.getValue(name);
			// Only a case-insensitive "true" gives true; a missing or any other value gives false.
			return value != null ? Boolean.parseBoolean(value) : false;
		}

		public void endElement(String uri, String localName, String tag) throws SAXParseException
		{
			if (tag.equals("PANELDEFN") && currentPanelDefinition != null)
			{
				// Panels with no ordinary fields are not kept.
				if (currentFields.size() > 0)
				{
					currentPanelDefinition.fields = currentFields.toArray(new PanelDefinition.Field[currentFields.size()]);
					panels.add(currentPanelDefinition);
				}
				
				if (needEventMarkersPanel && !gotEventMarkersPanel)
				{
					// If the panel held only TCEVT, the events panel takes that panel's name and
					// stands in for it. Otherwise it is named "Event Markers" and placed right
					// after the panel.
					String name = currentFields.size() == 0 ? currentPanelDefinition.name : "Event Markers";
					// Type 1 is the event markers panel
					PanelDefinition eventsPanel = new PanelDefinition(name, 1);
					panels.add(eventsPanel);
					gotEventMarkersPanel = true;
				}

				// Clearing both fields makes ATTR elements outside a PANELDEFN ignored.
				currentPanelDefinition = null;
				currentFields = null;
			}
		}
	}
}
