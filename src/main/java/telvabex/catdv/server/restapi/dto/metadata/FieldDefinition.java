package telvabex.catdv.server.restapi.dto.metadata;

import telvabex.catdv.server.model.Attribute;
import telvabex.catdv.server.restapi.logic.AttributeFieldMap;
import telvabex.catdv.server.restapi.logic.QueryColumn;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.common.rest.serialization.DoNotSerializeIfNull;

/**
 * REST form of a field: a stored field definition, whose ID is its number, or a built-in
 * attribute, whose ID is the attribute ID (for example "NM1"). So ID is a String.
 */
public class FieldDefinition
{
	public String							ID;
	public String							identifier;
	public String							name;
	public String							description;
	public String							fieldType;
	public boolean							isBuiltin;
	@DoNotSerializeIfNull
	public String							memberOf;
	@DoNotSerializeIfNull
	public String							valueClass;
	@DoNotSerializeIfNull
	public Integer							fieldGroupID;
	public boolean							isList;
	public boolean							isMultiValue;
	public boolean							isEditable;
	public boolean							isMandatory;
	@DoNotSerializeIfNull
	public String							data;
	@DoNotSerializeIfNull
	public String							origin;
	@DoNotSerializeIfNull
	public Picklist							picklist;
	@DoNotSerializeIfNull
	public String[]							values;

	private SFieldDefinition				sFieldDefinition;

	public FieldDefinition(Attribute attribute, AttributeFieldMap.AttributeInfo attributeInfo)
	{
		this.ID = attribute.getAttributeID();
		this.identifier = attributeInfo.identifier;
		this.name = attribute.getName();
		this.description = attribute.description;
		this.fieldType = attributeInfo.fieldType;
		this.isBuiltin = true;
		this.isList = attribute.isGrouping();
		this.isEditable = attribute.isEditable();
	}

	public FieldDefinition(SFieldDefinition sFieldDefinition, String memberOf, String fieldType, String valueClass)
	{
		this.sFieldDefinition = sFieldDefinition;
		this.ID = Integer.toString(sFieldDefinition.ID);
		this.identifier = sFieldDefinition.identifier;
		this.name = sFieldDefinition.name;
		this.description = sFieldDefinition.description;
		this.fieldType = fieldType;
		this.memberOf = memberOf;
		this.valueClass = valueClass;
		this.fieldGroupID = sFieldDefinition.fieldGroupID;
		this.isList = sFieldDefinition.isList;
		this.isMultiValue = sFieldDefinition.isMultivalue;
		this.isEditable = sFieldDefinition.isEditable;
		this.isMandatory = sFieldDefinition.isMandatory;
		this.data = sFieldDefinition.data;
		this.origin = sFieldDefinition.origin;
	}

	/**
	 * Clients before API version 5 name user fields U1, U2... (as their clips' userFields do), so
	 * they get that name as the identifier. With includePicklist the picklist is attached, with its
	 * values if includeValues; with includeValues alone only the values are.
	 */
	public FieldDefinition(SFieldDefinition sFieldDefinition, String memberOf, String fieldType, String valueClass, boolean includePicklist, boolean includeValues, int apiVersion)
	{
		this(sFieldDefinition, memberOf, fieldType, valueClass);
		if (apiVersion <= 4 && sFieldDefinition.userFieldIndex != null)
		{
			this.identifier = "U" + (sFieldDefinition.userFieldIndex.intValue() + 1);
		}
		if (sFieldDefinition.picklist != null)
		{
			if (includePicklist)
				this.picklist = new Picklist(sFieldDefinition.picklist, includeValues);
			else if (includeValues)
				this.values = sFieldDefinition.picklist.values;
		}
	}

	/**
	 * The query attribute that holds this field's values (for example 501 for clip fields).
	 */
	public int getMemberOfAttributeID()
	{
		return QueryColumn.get(sFieldDefinition).attributeID;
	}
}
