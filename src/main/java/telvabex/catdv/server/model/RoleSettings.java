package telvabex.catdv.server.model;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import telvabex.util.XMLString;

/**
 * The settings of a role, kept as XML in the role's settings column: whether its users get the
 * advanced user interface, and the names of the tabs (panels) always shown or never shown to them.
 */
public class RoleSettings {

	public boolean advancedUI;
	public String[] enabledTabs;
	public String[] disabledTabs;

	public RoleSettings() {
	}

	/**
	 * Reads settings written by toXML. Null or empty XML gives the defaults.
	 */
	public RoleSettings(String xml) {
		if (xml == null || xml.trim().length() == 0) {
			return;
		}
		final List<String> enabled = new ArrayList<String>();
		final List<String> disabled = new ArrayList<String>();
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), new DefaultHandler() {
				@Override
				public void startElement(String uri, String localName, String tag, Attributes attributes) {
					if (tag.equals("ROLESETTINGS")) {
						advancedUI = Boolean.parseBoolean(attributes.getValue("ADVANCEDUI"));
					} else if (tag.equals("ENABLEDTAB")) {
						enabled.add(attributes.getValue("NAME"));
					} else if (tag.equals("DISABLEDTAB")) {
						disabled.add(attributes.getValue("NAME"));
					}
				}
			});
		} catch (Exception ex) {
			throw new IllegalArgumentException("Invalid role settings: " + ex.getMessage());
		}
		enabledTabs = enabled.toArray(new String[enabled.size()]);
		disabledTabs = disabled.toArray(new String[disabled.size()]);
	}

	public String toXML() {
		XMLString xml = new XMLString("ROLESETTINGS");
		xml.addValue("ADVANCEDUI", advancedUI);
		xml.startTags();
		addTabs(xml, "ENABLEDTAB", enabledTabs);
		addTabs(xml, "DISABLEDTAB", disabledTabs);
		return xml.toString();
	}

	private static void addTabs(XMLString xml, String tag, String[] tabs) {
		if (tabs != null) {
			for (String tab : tabs) {
				XMLString tabXml = new XMLString(tag);
				tabXml.addValue("NAME", tab);
				xml.addTag(tabXml);
			}
		}
	}
}
