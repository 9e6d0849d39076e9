/*
 * Resolves and parses the field definitions (user fields, picklists, built-in field renames and
 * marker categories) stored as XML settings, and caches the result. getFieldSet chooses a field
 * set name, either from the group's panel definitions or from the catdv.fields system property,
 * and fetches the matching settings of kind 2. It then runs parseFieldDefinitionXML, which feeds
 * the settings bytes through FieldDefinitionSAXHandler. Finally it copies picklist values into
 * user fields that have none. extractUserFieldDefinitions turns the parsed list into an array
 * indexed by user field index.
 */
package telvabex.catdv.server.logic;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.model.LegacyFieldSet;
import telvabex.catdv.server.model.LegacyPanelDefinitionSet;
import telvabex.catdv.server.model.LegacyPicklist;
import telvabex.catdv.server.model.MarkerCategory;
import telvabex.catdv.server.model.UserFieldDefinition;
import telvabex.catdv.shared.SSettings;
import telvabex.util.Util;
import telvabex.util.XMLUtils;
import telvabex.util.caching.CachedMap;

public class LegacyFieldSetManager {
	/**
	 * Holds one parsed field set per cache key, shared by all callers and registered with both the
	 * field-definition and view-definition cache sets.
	 */
	private static CachedMap<String, LegacyFieldSet> fieldSetCache = new CachedMap<>(new int[] { CacheManager.CACHE_SET_FIELD_DEFS, CacheManager.CACHE_SET_VIEW_DEFS });

	/**
	 * Synchronized so that the check-then-load sequence against the shared cache runs for one
	 * caller at a time. When no settings are found, fieldSet stays null, and null is both cached
	 * and returned.
	 */
	public static synchronized LegacyFieldSet getFieldSet(DataContext context, boolean loadUIFromGroup, int groupID) {
		// Group lookups are keyed per group, so groupID 7 gives "G7", and every other call shares
		// "catdv.fields". A call with loadUIFromGroup true but a negative groupID still gets a "G"
		// key, such as "G-1", while taking the system-property branch below.
		String cacheKey = loadUIFromGroup ? "G" + groupID : "catdv.fields";
		LegacyFieldSet fieldSet = fieldSetCache.get(cacheKey);

		if (fieldSet == null) {
			String fieldSetName;

			if (loadUIFromGroup && groupID >= 0) {
				final LegacyPanelDefinitionSet panelDefSet = LegacyPanelDefManager.getPanelDefinitions(context, groupID, true);
				// The field set name comes from the group's panel definitions; "*" is passed as
				// the name when the group has none.
				fieldSetName = (panelDefSet != null) ? panelDefSet.fieldSetName : "*";
			} else {
				fieldSetName = System.getProperty("catdv.fields");

				if (fieldSetName == null)
					fieldSetName = "*";

				// Non-group lookups always query settings at group -1.
				groupID = -1;
			}

			System.out.println("getFieldSet " + fieldSetName + " " + groupID);
			List<SSettings> settingsList = LegacySettingsManager.getSettings(context, (short) 2, fieldSetName, groupID, false);

			// Falls back to the group -1 settings when the group has no field set of this name.
			if (settingsList.size() == 0 && groupID >= 0) {
				settingsList = LegacySettingsManager.getSettings(context, (short) 2, fieldSetName, -1, false);
			}
			if (settingsList.size() > 0) {
				final SSettings settings = settingsList.get(0);
				// Takes the name actually stored in the settings record, which may differ from
				// "*", so the log line shows the real set.
				fieldSetName = settings.name;

				try {
					fieldSet = parseFieldDefinitionXML(settings);

					// copy picklist values from the field set into user fields that have none
					final List<UserFieldDefinition> userFields = fieldSet.userFields;
					final Map<String, LegacyPicklist> pickLists = fieldSet.pickLists;
					for (int i = 0; i < userFields.size(); i++) {
						final UserFieldDefinition uf = userFields.get(i);
						// User field indexes are zero-based while picklist IDs are one-based, so
						// index 0 matches picklist "U1".
						final String id = "U" + (uf.index + 1);
						final LegacyPicklist picklist = pickLists.get(id);

						if (picklist != null && picklist.values != null && uf.values == null) {
							uf.values = picklist.values.toArray(new String[picklist.values.size()]);
						}
					}
				} catch (Exception ex) {
					// cache an empty field set so the parse isn't retried, then rethrow
					fieldSet = new LegacyFieldSet(settings, null, null, null, null);
					fieldSetCache.put(cacheKey, fieldSet);
					throw new RuntimeException(ex);
				}

				System.out.println("*** Load fieldset: name=" + fieldSetName + ", groupdID=" + groupID + ", userfields=" + fieldSet.userFields.size() + ", picklists=" + fieldSet.pickLists.size());
			}
			fieldSetCache.put(cacheKey, fieldSet);
		}
		return fieldSet;
	}

	/**
	 * Loads the "All Fields" settings at group -1 without using or filling the cache, so each call
	 * parses again. Returns null when no such settings exist; parse failures surface as
	 * RuntimeException.
	 */
	public static LegacyFieldSet getPrimaryFieldSet(DataContext context) {
		final List<SSettings> settingsList = LegacySettingsManager.getSettings(context, (short) 2, "All Fields", -1, true);

		if (settingsList.size() > 0) {
			final SSettings settings = settingsList.get(0);
			final LegacyFieldSet fieldSet = parseFieldDefinitionXML(settings);

			// copy picklist values from the field set into user fields that have none
			final List<UserFieldDefinition> userFields = fieldSet.userFields;
			final Map<String, LegacyPicklist> pickLists = fieldSet.pickLists;
			for (int i = 0; i < userFields.size(); i++) {
				final UserFieldDefinition uf = userFields.get(i);
				final String id = "U" + (uf.index + 1);
				final LegacyPicklist picklist = pickLists.get(id);

				if (picklist != null && picklist.values != null && uf.values == null) {
					uf.values = picklist.values.toArray(new String[picklist.values.size()]);
				}
			}

			return fieldSet;
		}
		return null;
	}

	/**
	 * Builds an array where slot n holds the field whose index is n, sized by the largest index.
	 * For example, indexes 0 and 4 give length 5 with slots 1 to 3 null. An empty list gives a
	 * one-element array holding null, and when two fields share an index the later one wins.
	 */
	public static UserFieldDefinition[] extractUserFieldDefinitions(LegacyFieldSet fieldSet) {
		if (fieldSet == null || fieldSet.userFields == null)
			return null;

		final int numFieldDefs = fieldSet.userFields.size();
		int maxUserFieldIndex = 0;
		for (int f = 0; f < numFieldDefs; f++) {
			final UserFieldDefinition userField = fieldSet.userFields.get(f);
			if (userField != null) {
				maxUserFieldIndex = Math.max(maxUserFieldIndex, userField.index);
			}
		}
		final UserFieldDefinition[] userFieldDefs = new UserFieldDefinition[maxUserFieldIndex + 1];
		for (int f = 0; f < numFieldDefs; f++) {
			final UserFieldDefinition userField = fieldSet.userFields.get(f);
			if (userField != null) {
				userFieldDefs[userField.index] = userField;
			}
		}
		return userFieldDefs;
	}

	/**
	 * Every failure, including parse errors, is rethrown as a RuntimeException carrying only the
	 * original message.
	 */
	public static LegacyFieldSet parseFieldDefinitionXML(SSettings settings) {

		try {
			byte[] settingsXML = settings.value;
			final SAXParserFactory parserFactory = Util.getSaxParserFactory();
			final SAXParser parser = parserFactory.newSAXParser();

			// Unless the parser is Crimson, the bytes are decoded as UTF-8, run through
			// XMLUtils.xmlLint and re-encoded before parsing.
			if (!parser.getClass().getName().startsWith("org.apache.crimson")) {
				settingsXML = XMLUtils.xmlLint(new String(settingsXML, "UTF-8")).getBytes("UTF-8");
			}

			final InputStream prefStream = new ByteArrayInputStream(settingsXML);
			System.out.println(parserFactory.getClass());
			System.out.println(parser.getClass());

			final FieldDefinitionSAXHandler handler = new FieldDefinitionSAXHandler();

			InputSource source = new InputSource(prefStream);
			source.setEncoding("UTF-8");
			try {
				// Parse errors are logged with their line and column, then rethrown into the outer
				// catch.
				parser.parse(source, handler);
			} catch (SAXParseException pe) {
				System.out.println("publicID=" + pe.getPublicId() + " line=" + pe.getLineNumber() + " col=" + pe.getColumnNumber());
				throw pe;
			}
			// The handler's collections become the field set's user fields, picklists, overrides
			// and categories.
			return new LegacyFieldSet(settings, handler.uf, handler.picklistsByAttr, handler.builtInFieldOverrides, handler.markerCategories);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex.getMessage());
		}
	}

	/**
	 * SAX callbacks collect state across elements in document order. A relational field records
	 * its linked field in linkedFieldMap, which is read only when a PICKLIST with the same ID
	 * opens. So the link is set only if the user column definition comes before that picklist.
	 * Tags are matched on the qualified name, case-sensitively.
	 */
	static class FieldDefinitionSAXHandler extends DefaultHandler {
		private List<UserFieldDefinition> uf = new ArrayList<UserFieldDefinition>();
		private List<MarkerCategory> markerCategories = new ArrayList<MarkerCategory>();
		private HashMap<String, LegacyPicklist> picklistsByAttr = new HashMap<String, LegacyPicklist>();
		private Map<String, String> linkedFieldMap = new HashMap<String, String>();
		private Map<String, String> builtInFieldOverrides = new HashMap<String, String>();
		private int userFieldCount = 0;
		private LegacyPicklist currentPicklist;

		public FieldDefinitionSAXHandler() {}

		@Override
		public void startElement(String uri, String localName, String tag, Attributes attributes) throws SAXException {
			// The older form puts every user field on one element as numbered attributes (NAME3,
			// TYPE3, LOCKED3 and so on). Each NAME attribute produces one field, so earlier fields
			// are cleared first.
			if (tag.equals("USERCOLUMNS")) {
				uf.clear();
				int maxUserFieldNumber = 0;
				for (int i = 0; i < attributes.getLength(); i++) {
					String n = attributes.getLocalName(i);
					if (n.startsWith("NAME")) {
						// The suffix after "NAME" is the one-based field number; for "NAME3" that
						// is 3. A non-numeric suffix throws NumberFormatException and aborts the
						// parse.
						final int userFieldNumber = Integer.parseInt(n.substring("NAME".length()));
						if (userFieldNumber > maxUserFieldNumber) {
							maxUserFieldNumber = userFieldNumber;
						}
						final String fullname = attributes.getValue(i);
						// The display name is the text before the first colon, so
						// "Genre:Drama:Comedy" gives "Genre".
						final String name = (fullname == null || fullname.indexOf(':') < 0) ? fullname : fullname.substring(0, fullname.indexOf(':'));

						final String userTypeStr = attributes.getValue("TYPE" + userFieldNumber);
						final String locked = attributes.getValue("LOCKED" + userFieldNumber);
						final String mandatory = attributes.getValue("MANDATORY" + userFieldNumber);
						final String grouping = attributes.getValue("GROUP" + userFieldNumber);
						final String multi = attributes.getValue("MULTI" + userFieldNumber);

						String[] values = null;

						boolean isEditable = (locked == null || !locked.equalsIgnoreCase("true"));
						boolean isMandatory = (mandatory != null && mandatory.equalsIgnoreCase("true"));
						boolean isMultivalue = (multi != null && multi.equalsIgnoreCase("true"));
						// A multi-value field always counts as grouping.
						boolean isGrouping = (grouping != null && grouping.equalsIgnoreCase("true")) || isMultivalue;

						int userType;

						if (userTypeStr != null) {
							userType = Integer.parseInt(userTypeStr);
						} else {
							// Without an explicit TYPE, grouping fields get type 1 and all others
							// type 0.
							userType = (isGrouping) ? 1 : 0;
						}

						// Parts after the first colon are trimmed; they carry lookup values or a
						// linked field ID, depending on the type.
						final String[] nameFields = Util.split(fullname, ':');
						for (int f = 1; f < nameFields.length; f++) {
							nameFields[f] = nameFields[f].trim();
						}

						switch (userType) {
						case 9: // lookuplist
						case 10: // lookuplist
						case 11: // lookuplist
							// Lookup-list types take every part after the name as values, so
							// "Genre:Drama: Comedy" gives ["Drama", "Comedy"]. When only the name
							// is present, values is an empty array rather than null.
							values = new String[nameFields.length - 1];
							if (nameFields.length > 1) {
								System.arraycopy(nameFields, 1, values, 0, values.length);
							}
							break;
						case 12: // Relational
						case 15: // Relational
							if (nameFields.length > 1) {
								final String linkedFieldID = nameFields[1];
								// Relational types store the second part as the linked field ID
								// under "U" plus the field number, for example "U3". PICKLIST
								// later uses it.
								linkedFieldMap.put("U" + userFieldNumber, linkedFieldID);
							}
							break;
						}

						System.out.println("U" + userFieldNumber + " '" + name + "' " + userType);
						// The stored index is zero-based, one less than the attribute's field
						// number.
						uf.add(new UserFieldDefinition(userFieldNumber - 1, name.trim(), userType, isGrouping, isMultivalue, isEditable, isMandatory, values));
					} else if (n.equalsIgnoreCase("count")) {
						userFieldCount = Integer.parseInt(attributes.getValue(i));
					}
				}
			} else if (tag.equals("userColumn")) {
				// The newer form uses one lowercase-attribute element per field, so fields add up
				// here without clearing the list. Elements without an index are skipped.
				final String indexStr = attributes.getValue("index");
				final String fullname = attributes.getValue("name");
				final String userTypeStr = attributes.getValue("type");
				final String locked = attributes.getValue("locked");
				final String mandatory = attributes.getValue("mandatory");

				if (indexStr != null) {
					final int userFieldNumber = Integer.parseInt(indexStr);
					final String name = (fullname == null || fullname.indexOf(':') < 0) ? fullname : fullname.substring(0, fullname.indexOf(':'));

					final String[] nameFields = Util.split(fullname, ':');
					for (int f = 1; f < nameFields.length; f++) {
						nameFields[f] = nameFields[f].trim();
					}

					// A missing type defaults to 0, which is neither grouping nor multi-value.
					int userType = (userTypeStr != null) ? Integer.parseInt(userTypeStr) : 0;

					boolean isEditable = (locked == null || !locked.equalsIgnoreCase("true"));
					boolean isMandatory = (mandatory != null && mandatory.equalsIgnoreCase("true"));
					boolean isMultivalue = false;
					boolean isGrouping = false;

					String[] values = null;

					switch (userType) {
					case 9: // lookuplist
					case 10: // lookuplist
					case 11: // lookuplist
						values = new String[nameFields.length - 1];
						if (nameFields.length > 1) {
							System.arraycopy(nameFields, 1, values, 0, values.length);
						}
						break;
					case 12: // Relational
					case 15: // Relational
						if (nameFields.length > 1) {
							final String linkedFieldID = nameFields[1];
							linkedFieldMap.put("U" + userFieldNumber, linkedFieldID);
						}
						break;
					}

					// derive grouping and multi-value flags from the field type
					switch (userType) {
					case 1:
					case 3:
					case 11:
					case 12:
					case 16:
						isGrouping = true;
						break;

					case 2:
					case 4:
					case 10:
					case 13:
					case 15:
					case 17:
						isGrouping = true;
						isMultivalue = true;
						break;
					}

					System.out.println("U" + userFieldNumber + " '" + name + "' " + userType);
					uf.add(new UserFieldDefinition(userFieldNumber - 1, name.trim(), userType, isGrouping, isMultivalue, isEditable, isMandatory, values));
				}
			} else if (tag.equals("PICKLISTS")) {
				// A new PICKLISTS block discards any picklists collected earlier.
				picklistsByAttr.clear();
			} else if (tag.equals("PICKLIST")) {
				final String id = attributes.getValue("ID");
				final String fixed = attributes.getValue("FIXED");
				final String locked = attributes.getValue("LOCKED");
				final String keepSorted = attributes.getValue("SORT");
				final String saveValues = attributes.getValue("AUTO");

				// A repeated ID reuses the first picklist, so its ITEMs are appended there and the
				// flags from the first occurrence are kept.
				currentPicklist = picklistsByAttr.get(id);
				if (currentPicklist == null) {
					currentPicklist = new LegacyPicklist();
					// Picklists are extensible unless FIXED is "true"; the other flags are set
					// only when their attribute is "true", ignoring case.
					currentPicklist.isExtensible = (fixed == null || !fixed.equalsIgnoreCase("true"));
					currentPicklist.isLocked = (locked != null && locked.equalsIgnoreCase("true"));
					currentPicklist.isKeptSorted = (keepSorted != null && keepSorted.equalsIgnoreCase("true"));
					currentPicklist.savesValues = (saveValues != null && saveValues.equalsIgnoreCase("true"));
					// This is null unless a relational user field with this ID was parsed earlier
					// in the document.
					currentPicklist.linkedField = linkedFieldMap.get(id);
					picklistsByAttr.put(id, currentPicklist);
				}
			} else if (tag.equals("ITEM")) {
				// ITEM elements outside an open PICKLIST are ignored; a missing VALUE adds null.
				if (currentPicklist != null) {
					final String value = attributes.getValue("VALUE");
					currentPicklist.values.add(value);
				}
			} else if (tag.equals("ATTRIBUTES")) {
				// A new ATTRIBUTES block discards overrides collected earlier.
				builtInFieldOverrides.clear();
			} else if (tag.equals("OVERRIDE")) {
				final String attributeID = attributes.getValue("id");
				final String newName = attributes.getValue("NAME");

				// Maps a built-in attribute id to its replacement name; a repeated id keeps the
				// last NAME.
				builtInFieldOverrides.put(attributeID, newName);
			} else if (tag.equals("CATEGORY")) {
				final String name = attributes.getValue("NAME");
				attributes.getValue("COLOR");
				final String type = attributes.getValue("TYPE");

				final MarkerCategory category = new MarkerCategory();
				category.name = name;
				if (type != null) {
					// Without a TYPE attribute, the category keeps whatever type MarkerCategory
					// starts with.
					category.type = Integer.parseInt(type);
				}
				markerCategories.add(category);
			}
		}

		@Override
		public void endElement(String uri, String localName, String tag) throws SAXParseException {
			// Closing the picklist detaches ITEM handling, so later ITEMs are not added to it.
			if (tag.equals("PICKLIST")) {
				currentPicklist = null;
			}
		}
	}
}
