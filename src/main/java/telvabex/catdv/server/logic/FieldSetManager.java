/*
 * Loads user-field definitions, pick lists and marker categories for a group from stored XML
 * settings, and caches the parsed FieldSet per group ID. getFieldSet first finds the field set's
 * name, either from the group's panel definitions through PanelDefinitionManager or from the
 * catdv.fields system property. It then fetches the type-2 settings by that name and parses them
 * with FieldDefinitionSAXHandler. Both the cache and the name reported by getSummary are static,
 * shared by every caller, and guarded only by the synchronized getFieldSet.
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

import telvabex.catdv.server.DataContext;
import telvabex.catdv.server.model.FieldSet;
import telvabex.catdv.server.model.MarkerCategory;
import telvabex.catdv.server.model.PanelDefinitionSet;
import telvabex.catdv.server.model.UserFieldDefinition;
import telvabex.catdv.server.sql.SQLRepository;
import telvabex.catdv.shared.SSettings;
import telvabex.util.Util;

public class FieldSetManager
{
	/**
	 * Keyed by group ID, with -1 for sets loaded from the system property. An entry stays valid
	 * only while the stored settings keep the same seqNo.
	 */
	private static Map<Integer, FieldSet> fieldsetCache = new HashMap<Integer, FieldSet>();
	
	/**
	 * Written by each successful getFieldSet and read by getSummary, so the summary reflects
	 * whichever group was loaded last.
	 */
	private static String currentFieldSetName;

	/**
	 * Returns null when no group applies and catdv.fields is unset. Returns an empty FieldSet with
	 * ID -1 when no settings match; that placeholder is never cached, so the lookup is repeated on
	 * every call.
	 */
	public static synchronized FieldSet getFieldSet(DataContext context, boolean loadUIFromGroup, int groupId) throws Exception
	{
		SQLRepository repository = context.getRepository();

		FieldSet fieldSet;
		
		if (fieldsetCache.containsKey(groupId))
		{
			fieldSet = fieldsetCache.get(groupId);

			System.out.println("Cached field set, id " + fieldSet.settingsId + " seq " + fieldSet.settingsSeqNum);

			// Compares only the brief record's seqNo against the cached one. If the settings row
			// is gone (null) or its seqNo has changed, the entry is dropped and the set is
			// reparsed.
			SSettings fieldSetParam = repository.getSettingsBrief(fieldSet.settingsId);
			if(fieldSetParam != null && fieldSetParam.seqNo == fieldSet.settingsSeqNum)
			{
				currentFieldSetName = fieldSetParam.name;
				return fieldSet;
			}

			// Database has been changed
			fieldsetCache.remove(groupId);
		}

		String fieldSetName;
		if (loadUIFromGroup && groupId >= 0)
		{
			PanelDefinitionSet panelDefSet	= PanelDefinitionManager.getPanelDefinitions(context, groupId, true);
			// With no panel definitions for the group, the name "*" is passed to the settings
			// lookup.
			fieldSetName = panelDefSet != null ? panelDefSet.fieldSetName : "*";
		}
		else
		{
			fieldSetName = System.getProperty("catdv.fields");
			if (fieldSetName == null)
				return null;
			// The property-based set is stored under key -1, not under the groupId the caller
			// passed.
			groupId = -1;
		}
		System.out.println("getFieldSet " + fieldSetName + " " + groupId);

		List<SSettings> fieldParams = repository.getSettings((short)2, fieldSetName,groupId);
		// Group-specific settings take priority, and the -1 scope is tried only when the group has
		// none. Only the first match is used.
		if (fieldParams.size() == 0 && groupId >= 0)
		{
			fieldParams = repository.getSettings((short)2, fieldSetName,-1);
		}

		if (fieldParams.size() == 0)
		{
			// The suffix reaches getSummary, so a missing set shows up as, for example, "User
			// Fields: Std [NOT FOUND]".
			fieldSetName = fieldSetName + " [NOT FOUND]";
			fieldSet = new FieldSet(-1, -1, null, null, null);
			System.out.println("*** Load fieldset: name=" + fieldSetName + ", groupdID=" + groupId + " NOT FOUND ***");
		}
		else
		{
			SSettings fieldDefSettings = fieldParams.get(0);
			fieldSetName = fieldDefSettings.name;
			try
			{
				fieldSet = parseFieldDefinitionXML(fieldDefSettings);
			}
			catch (Exception e)
			{
				// On a parse failure an empty FieldSet with the real settings ID and seqNo is
				// cached before the exception is rethrown. Later calls then return that empty set
				// without reparsing until the stored seqNo changes.
				fieldSet = new FieldSet(fieldDefSettings.ID, fieldDefSettings.seqNo, null, null, null);
				fieldsetCache.put(groupId, fieldSet);
				throw e;
			}
			fieldsetCache.put(groupId, fieldSet);
			System.out.println("*** Load fieldset: name=" + fieldSetName + ", groupdID=" + groupId + ", userfields=" + fieldSet.userFields.size() + ", picklists=" + fieldSet.pickLists.size());
		}

		currentFieldSetName = fieldSetName;
		return fieldSet;
	}

	/**
	 * Builds an array indexed by each field's zero-based index, sized from the highest index. For
	 * indexes 0 and 4 the result has length 5, with slots 1 to 3 left null. An empty list gives a
	 * one-slot array holding null. A null set or null field list returns null.
	 */
	public static UserFieldDefinition[] extractUserFieldDefinitions(FieldSet fieldSet)
	{
		if ((fieldSet != null) && (fieldSet.userFields != null) )
		{
			int  numFieldDefs = fieldSet.userFields.size();
			UserFieldDefinition userField;

			int	maxUserFieldIndex = 0;
			for (int  f = 0; f < numFieldDefs; f++)
			{
				userField = fieldSet.userFields.get(f);
				if (userField != null)
				{
					maxUserFieldIndex = Math.max(maxUserFieldIndex, userField.index);
				}
			}
			UserFieldDefinition[] userFieldDefs = new UserFieldDefinition[maxUserFieldIndex + 1];

			for (int  f = 0; f < numFieldDefs; f++)
			{
				userField = fieldSet.userFields.get(f);
				if (userField != null)
				{
					userFieldDefs[userField.index] = userField;
				}
			}
			return userFieldDefs;
		}
		else
		{
			return (null);
		}
	}

	/**
	 * Returns an empty string before any field set has loaded.
	 */
	public static String getSummary()
	{
		return currentFieldSetName == null ? "" : "User Fields: " + currentFieldSetName + "\n";
	}
	
	/**
	 * Parses settings.value as XML. It then copies pick list "U<n>" into the user field at index
	 * n-1 when that field has no values from its type. For example, pick list "U3" fills the field
	 * at index 2.
	 */
	public static FieldSet parseFieldDefinitionXML(SSettings settings) throws Exception
	{
		InputStream prefStream = new ByteArrayInputStream(settings.value);

		SAXParserFactory parserFactory = Util.getSaxParserFactory();

		SAXParser parser = parserFactory.newSAXParser();
		System.out.println(parserFactory.getClass());
		System.out.println(parser.getClass());

		FieldDefinitionSAXHandler handler = new FieldDefinitionSAXHandler();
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
		List<UserFieldDefinition> userFields = handler.uf;

		HashMap<String, List<String>> pickLists = handler.listsByAttr;

		// Fill in user field values from the matching pick list where they are not already set
		for (int i = 0; i < userFields.size(); i++)
		{
			UserFieldDefinition uf = userFields.get(i);
			String id = "U" + (uf.index+1);
			List<String> values = pickLists.get(id);
			if (values != null && uf.values == null)
			{
				uf.values = new String[values.size()];
				values.toArray(uf.values);
			}
		}

		// The FieldSet takes the handler's own lists, so the pick-list values filled in above are
		// part of it.
		return new FieldSet(settings.ID, settings.seqNo, handler.uf, handler.listsByAttr, handler.markerCategories);
	}

	/**
	 * Accumulates state across SAX callbacks, so one instance must be used for one parse only.
	 */
	static class FieldDefinitionSAXHandler extends DefaultHandler
	{
		private List<UserFieldDefinition> uf = new ArrayList<UserFieldDefinition>();

		private HashMap<String, List<String>> listsByAttr = new HashMap<String, List<String>>();

		private List<String> currentPicklist;
		private List<MarkerCategory> markerCategories = new ArrayList<MarkerCategory>();

		public FieldDefinitionSAXHandler()
		{

		}

		public void startElement(String uri, String localName, String tag, Attributes attributes) throws SAXException
		{
			if (tag.equals("USERCOLUMNS"))
			{
				// A later USERCOLUMNS element discards fields gathered from an earlier one.
				uf.clear();
				int maxIndex = 0;
				for (int i = 0; i < attributes.getLength(); i++)
				{
					String n = attributes.getLocalName(i);
					if (n.startsWith("NAME"))
					{
						// The number after "NAME" selects the matching TYPE and LOCKED attributes
						// and becomes a zero-based index. A suffix that is not numeric throws
						// NumberFormatException and aborts the parse.
						int index = Integer.parseInt(n.substring(4));
						if (index > maxIndex)
							maxIndex = index;
						String fullname = attributes.getValue(i);
						// The display name is the text before the first colon:
						// "Status:Open:Closed" gives "Status".
						String name = (fullname != null && fullname.indexOf(':') >= 0) ? fullname.substring(0, fullname.indexOf(':'))
								: fullname;
						String userTypeStr = attributes.getValue("TYPE" + index);
						String locked = attributes.getValue("LOCKED" + index);

						String[] values = null;
						int userType = userTypeStr != null ? Integer.parseInt(userTypeStr) : -1;
						// A field is editable unless LOCKED<n> equals "true" in any case. With no
						// TYPE<n> attribute the type is -1 and no values are set.
						boolean isEditable = (locked == null || !locked.equalsIgnoreCase("true"));
						if(userType != -1)
						{
							String[] fields = Util.split(fullname, ':');

							switch(userType)
							{
							// For type 9, "Flag:Yes" gives the single value "true=Yes", and "Flag"
							// alone gives "true=". Types 10 and 11 keep the pieces after the name,
							// so "Status:Open:Closed" gives ["Open", "Closed"].
							case 9:
								values = new String[1];
								values[0] = (fields.length > 1) ? "true=" + fields[1] : "true=";
								break;
							case 10:
								values = new String[fields.length - 1];
								System.arraycopy(fields, 1, values, 0, values.length);
								break;
							case 11:
								values = new String[fields.length - 1];
								System.arraycopy(fields, 1, values, 0, values.length);
								break;
							}
						}
						System.out.println("U" + index + " '" + name + "' " + userType);
						uf.add(new UserFieldDefinition(index - 1, name, userType, isEditable, values));
					}
				}
			}
			else if (tag.equals("PICKLISTS"))
			{
				listsByAttr.clear();
			}
			else if (tag.equals("PICKLIST"))
			{
				// A repeated pick list ID reuses the existing list, so its ITEMs are appended to
				// the earlier ones.
				String id = attributes.getValue("ID");
				currentPicklist = listsByAttr.get(id);
				if (currentPicklist == null)
				{
					currentPicklist = new ArrayList<String>();
					listsByAttr.put(id, currentPicklist);
				}
			}
			else if (tag.equals("ITEM") && currentPicklist != null)
			{
				String value = attributes.getValue("VALUE");
				currentPicklist.add(value);
			}
			else if (tag.equals("CATEGORY"))
			{
				String name = attributes.getValue("NAME");
				String color = attributes.getValue("COLOR");
				String type = attributes.getValue("TYPE");
				
				MarkerCategory category = new MarkerCategory();
				category.name = name;
				// A CATEGORY with no TYPE keeps MarkerCategory's default type.
				if (type != null)
					category.type = Integer.parseInt(type);
				markerCategories.add(category);
			}
		}

		public void endElement(String uri, String localName, String tag) throws SAXParseException
		{
			if (tag.equals("PICKLIST"))
				currentPicklist = null;
		}
	}
}
