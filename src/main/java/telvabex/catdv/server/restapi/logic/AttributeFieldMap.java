package telvabex.catdv.server.restapi.logic;

import java.util.HashMap;
import java.util.Map;

import telvabex.catdv.server.model.Attribute;
import telvabex.catdv.server.model.StandardAttributes;

/**
 * Describes the built-in attributes (StandardAttributes) that the REST API offers as fields: those
 * whose values the server holds, i.e. that have a numeric attribute ID. Attributes that exist only
 * in the desktop client have no entry.
 */
public class AttributeFieldMap
{
	public static class AttributeInfo
	{
		/** The attribute's string ID, e.g. "NM1" */
		public String attributeID;
		/** The field name queries use, e.g. "clip.name", or the attribute ID if it cannot be queried */
		public String identifier;
		/** The JSON field type, see FieldTypes */
		public String fieldType;
		public boolean canQuery;
		public boolean canSimpleSearch;
	}

	/** The attributes that a simple search looks in (see the "any simple field" query) */
	private static final int[] simpleSearchAttributeIDs = { 1, 2, 3, 10, 16, 27, 29, 102, 103, 106, 108, 110 };

	private static Map<String, AttributeInfo> attributeInfos = null;

	public static synchronized AttributeInfo getAttributeInfo(String attributeID)
	{
		if (attributeInfos == null)
		{
			attributeInfos = new HashMap<String, AttributeInfo>();
			for (Attribute attribute : StandardAttributes.allAttributes)
			{
				if (attribute.getRemoteID() >= 0)
					attributeInfos.put(attribute.getAttributeID(), createAttributeInfo(attribute));
			}
		}
		return attributeInfos.get(attributeID);
	}

	private static AttributeInfo createAttributeInfo(Attribute attribute)
	{
		int remoteID = attribute.getRemoteID();
		AttributeInfo info = new AttributeInfo();
		info.attributeID = attribute.getAttributeID();
		info.fieldType = getFieldType(attribute);

		QueryColumn column = QueryColumn.get(remoteID);
		info.canQuery = column != null;
		info.identifier = column != null ? column.getFullyQualifiedName() : attribute.getAttributeID();
		// user and group fields show names but are queried by ID ("catalog.userName" / "catalog.userID")
		if (info.fieldType.equals("user") || info.fieldType.equals("group"))
			info.identifier = info.identifier.replace("ID", "Name");

		for (int simpleSearchAttributeID : simpleSearchAttributeIDs)
		{
			if (simpleSearchAttributeID == remoteID)
				info.canSimpleSearch = true;
		}
		return info;
	}

	private static String getFieldType(Attribute attribute)
	{
		switch (attribute.getRemoteID())
		{
			case 34: case 202:
				return "user";
			case 203:
				return "group";
			case 30: case 254: case 353:
				return "history";
			case 32:
				return "markers";
			case 112:
				return "bytes";
		}
		switch (attribute.displayType)
		{
			case 2:
				return "timecode";
			case 3:
				return "datetime";
			case 5:
				return "thumbnail";
			case 7:
				return "typeicon";
			case Attribute.DISPLAY_GROUPING:
				return "picklist";
			case 11:
				return "checkbox";
			case 27:
				return "compound";
			default:
				return "text";
		}
	}
}
