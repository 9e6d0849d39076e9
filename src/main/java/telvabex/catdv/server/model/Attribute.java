package telvabex.catdv.server.model;

/**
 * A built-in clip attribute (see StandardAttributes): its string id, display name and how it is
 * shown and edited. remoteID is the numeric attribute ID used by queries (-1 when there is none,
 * -2 when the value only exists in the client).
 */
public class Attribute
{
	public static final int DISPLAY_GROUPING = 8;

	public final String id;
	public final String name;
	public final int category;
	public final boolean editable;
	public final boolean optional;
	public final int displayType;
	public final String description;
	public final Class<?> valueClass;
	public final int remoteID;

	public Attribute(String id, String name, int category, boolean editable, boolean optional, int displayType, String description)
	{
		this(id, name, category, editable, optional, displayType, description, null, -1);
	}

	public Attribute(String id, String name, int category, boolean editable, boolean optional, int displayType, String description, Class<?> valueClass)
	{
		this(id, name, category, editable, optional, displayType, description, valueClass, -1);
	}

	public Attribute(String id, String name, int category, boolean editable, boolean optional, int displayType, String description, Class<?> valueClass, int remoteID)
	{
		this.id = id;
		this.name = name;
		this.category = category;
		this.editable = editable;
		this.optional = optional;
		this.displayType = displayType;
		this.description = description;
		this.valueClass = valueClass;
		this.remoteID = remoteID;
	}

	/**
	 * True for the ids of user fields, "U" followed by the one-based field number ("U3").
	 */
	public static boolean isUserField(String attributeID)
	{
		if (attributeID == null || attributeID.length() < 2 || attributeID.charAt(0) != 'U')
			return false;
		for (int i = 1; i < attributeID.length(); i++)
		{
			if (!Character.isDigit(attributeID.charAt(i)))
				return false;
		}
		return true;
	}

	public String getAttributeID()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public int getRemoteID()
	{
		return remoteID;
	}

	public boolean isEditable()
	{
		return editable;
	}

	/**
	 * Grouping attributes hold one of a list of values (a picklist), such as Bin or Tape.
	 */
	public boolean isGrouping()
	{
		return displayType == DISPLAY_GROUPING;
	}

	public boolean isFilterable()
	{
		for (Attribute attribute : StandardAttributes.filterableAttributes)
		{
			if (attribute == this)
				return true;
		}
		return false;
	}
}
