/*
 * Loads the legacy view definitions stored in a group's settings XML and caches the parsed result.
 * getViewDefinitions builds a cache key from the group, the current user's role and the
 * hidden-view flag. On a miss it fetches the group's settings, takes the first entry and hands it
 * to parseViewDefinitionXML. That method runs a SAX parse with the nested handler, which turns
 * each VIEW element and its ATTR children into a LegacyViewDefinition. The static cache is shared
 * by all callers and is built with the field-definition and view-definition cache-set constants.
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

import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.server.model.LegacyViewDefinition;
import telvabex.catdv.server.model.LegacyViewDefinitionSet;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.shared.SSettings;
import telvabex.catdv.shared.SUser;
import telvabex.util.Util;
import telvabex.util.XMLUtils;
import telvabex.util.caching.CachedMap;

/**
 * Support for loading the legacy view definitions from the group settings.
 */
public class LegacyViewDefManager {
	/**
	 * One parsed set is stored per key, and every request in the process shares it.
	 */
	private static CachedMap<String, LegacyViewDefinitionSet> viewDefinitionCache = new CachedMap<String, LegacyViewDefinitionSet>(new int[] { CacheManager.CACHE_SET_FIELD_DEFS, CacheManager.CACHE_SET_VIEW_DEFS });

	public static LegacyViewDefinitionSet getViewDefinitions(CatDVRestRequestContext context, Integer groupId, boolean includeHiddenViews) {
		// A negative group id returns null before any user or settings lookup is made.
		if (groupId < 0) {
			System.out.println("*** Not getting view definitions for groupID -1");
			return null;
		}
		SUser loggedInUser = PermissionsData.getUser(context, context.getCurrentUserID());
		// For example, group 5 with a user whose roleID is 2 and includeHiddenViews true gives
		// "G5R2Itrue". With no user found it gives "G5Itrue".
		String cacheKey = "G" + groupId + (loggedInUser != null ? "R" + loggedInUser.roleID : "") + "I" + includeHiddenViews;

		// NOTE: views are not filtered by the current user's role here
		LegacyViewDefinitionSet viewDefinitionSet = viewDefinitionCache.get(cacheKey);
		if (viewDefinitionSet == null) {
			List<SSettings> settingsList = LegacySettingsManager.getSettings(context,
					(short) 0, null, groupId, false);
			// Nothing is cached on this path, so a group without settings is looked up again on
			// every call.
			if (settingsList.size() == 0) {
				System.out.println("*** View definitions for groupId " + groupId + " NOT FOUND");
				return null;
			}
			// Only the first settings entry is parsed; any further entries are ignored.
			SSettings settings = settingsList.get(0);
			// A parse failure throws out of here as a RuntimeException, so a broken document is
			// never cached.
			viewDefinitionSet = parseViewDefinitionXML(settings);
			System.out.println("Loaded view definitions: name=" + settings.name + ", groupId=" + groupId + ", views=" + viewDefinitionSet.viewDefinitions.size());
			viewDefinitionCache.put(cacheKey, viewDefinitionSet);
		}
		return viewDefinitionSet;
	}

	/**
	 * Parses the raw bytes of settings.value and copies the settings' ID, seqNo, name and groupID
	 * into the result next to the handler's views. Any exception is printed and rethrown as a
	 * RuntimeException carrying only the original message.
	 */
	public static LegacyViewDefinitionSet parseViewDefinitionXML(SSettings settings) {
		try {
			byte[] settingsXML = settings.value;
			SAXParserFactory parserFactory = Util.getSaxParserFactory();
			SAXParser parser = parserFactory.newSAXParser();
			// The choice depends on the class name of the parser that Util's factory returns. A
			// Crimson parser gets the bytes unchanged.
			if (!parser.getClass().getName().startsWith("org.apache.crimson")) {
				// clean up the XML before handing it to a non-crimson parser
				settingsXML = XMLUtils.xmlLint(new String(settingsXML, "UTF-8")).getBytes("UTF-8");
			}
			InputStream prefStream = new ByteArrayInputStream(settingsXML);
			ViewDefinitionSAXHandler handler = new ViewDefinitionSAXHandler();
			InputSource source = new InputSource(prefStream);
			try {
				parser.parse(source, handler);
			}
			catch (SAXParseException pe) {
				// The position is logged before rethrowing, so the outer catch still wraps the
				// error.
				System.out.println("publicID=" + pe.getPublicId() + " line=" + pe.getLineNumber() + " col=" + pe.getColumnNumber());
				throw pe;
			}
			return new LegacyViewDefinitionSet(settings.ID,
					settings.seqNo, settings.name, settings.groupID, handler.views);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex.getMessage());
		}
	}

	/**
	 * The handler keeps the finished views in a list. Between a VIEW start and its end, it holds
	 * the view being built and its fields.
	 */
	private static class ViewDefinitionSAXHandler extends DefaultHandler {
		List<LegacyViewDefinition> views = new ArrayList<LegacyViewDefinition>();
		private LegacyViewDefinition currentViewDefinition = null;
		private List<LegacyViewDefinition.Field> currentFields = null;

		ViewDefinitionSAXHandler() {
		}

		@Override
		public void startElement(String uri, String localName, String tag, Attributes attributes) throws SAXException {
			// A VIEWS start empties the list, so only the views after the last VIEWS start
			// survive.
			if (tag.equals("VIEWS")) {
				views.clear();
			}
			else if (tag.equals("VIEW")) {
				// VIEWNAME may be null. TYPE defaults to 0 and PREDEFINED to false when absent.
				currentViewDefinition = new LegacyViewDefinition();
				currentViewDefinition.name = attributes.getValue("VIEWNAME");
				currentViewDefinition.type = getIntegerValue(attributes, "TYPE");
				currentViewDefinition.isPredefined = getBoolValue(attributes, "PREDEFINED");
				currentFields = new ArrayList<LegacyViewDefinition.Field>();
			}
			else if (tag.equals("ATTR") && currentViewDefinition != null) {
				// The guard drops any ATTR outside a VIEW. ID and WIDTH are kept as raw strings
				// and may be null.
				String fieldAttributeID = attributes.getValue("ID");
				String fieldWidth = attributes.getValue("WIDTH");
				currentFields.add(new LegacyViewDefinition.Field(fieldAttributeID, fieldWidth));
			}

		}

		private int getIntegerValue(Attributes attributes, String name) {
			String value = attributes.getValue(name);
			// A non-numeric TYPE throws NumberFormatException. That aborts the parse and surfaces
			// as a RuntimeException from parseViewDefinitionXML.
			return value != null ? Integer.parseInt(value) : 0;
		}

		private boolean getBoolValue(Attributes attributes, String name) {
			String value = attributes.getValue(name);
			// parseBoolean ignores case, so "TRUE" gives true while "yes" or "1" gives false.
			return value != null ? Boolean.parseBoolean(value) : false;
		}

		@Override
		public void endElement(String uri, String localName, String tag) throws SAXParseException {
			if (tag.equals("VIEW") && currentViewDefinition != null) {
				// The fields are frozen into an array in document order. The state is then reset
				// so that stray ATTR elements after the view are ignored.
				currentViewDefinition.fields = currentFields.toArray(new LegacyViewDefinition.Field[currentFields.size()]);
				views.add(currentViewDefinition);
				currentViewDefinition = null;
				currentFields = null;
			}
		}
	}
}
