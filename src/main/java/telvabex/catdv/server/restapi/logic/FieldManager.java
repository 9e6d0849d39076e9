/*
 * Builds REST field descriptions and converts field values between server SField arrays and JSON.
 * getFieldDefinitions merges two sources picked by a bit mask: built-in attributes from
 * StandardAttributes, each paired with its AttributeFieldMap entry, and stored field definitions
 * fetched from FieldData for the chosen member classes or field group. FieldTypes turns numeric
 * type codes into JSON type names along the way. The conversion methods work in both directions,
 * and applyUpdatesToFields chains them: existing fields become a JSON object, updates overwrite
 * its members, and the result is turned back into SField entries. All methods are static and keep
 * no state between calls.
 */
package telvabex.catdv.server.restapi.logic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.FieldData;
import telvabex.catdv.server.data.ObjectClassData;
import telvabex.catdv.server.data.ViewData;
import telvabex.catdv.server.model.Attribute;
import telvabex.catdv.server.model.StandardAttributes;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.server.restapi.dto.metadata.FieldDefinition;
import telvabex.catdv.server.restapi.dto.metadata.MetadataFields;
import telvabex.catdv.server.restapi.dto.metadata.Picklist;
import telvabex.catdv.server.restapi.dto.metadata.ViewField;
import telvabex.catdv.shared.SField;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.catdv.shared.SPicklist;
import telvabex.catdv.shared.SViewField;
import telvabex.common.data.DataSet;
import telvabex.common.rest.serialization.JSONArray;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.util.ArrayUtils;
import telvabex.util.StringUtils;

public class FieldManager
{
	/**
	 * Bit flags combined with | into one includeFlags mask and tested one at a time by
	 * includeFlagsContain, so any combination is accepted, e.g. Include_ClipFields |
	 * Include_Picklists gives 0x0408.
	 */
	public final static int Include_BuiltInFields			= 0x0001;
	public final static int Include_CatalogFields			= 0x0002;
	public final static int Include_BuiltInCatalogFields	= 0x0004;
	public final static int Include_ClipFields				= 0x0008;
	public final static int Include_MarkerFields			= 0x0010;
	public final static int Include_MediaMetadata			= 0x0020;
	public final static int Include_SourceMetadata			= 0x0080;
	public final static int Include_UserFields				= 0x0100;
	public final static int Include_CustomObjectFields		= 0x0200;
	public final static int Include_Picklists				= 0x0400;
	public final static int Include_PicklistValues			= 0x0800;
	public final static int Include_FieldGroup				= 0x1000;
	/**
	 * The Include_Only flags never add fields; they only drop entries that the other flags
	 * selected.
	 */
	public final static int Include_Only_QueryableFields	= 0x2000;
	public final static int Include_Only_SimpleSearchableFields	= 0x4000;
	public final static int Include_Only_EditableFields		= 0x8000;
	public final static int Include_Only_FilterableFields	= 0x10000;
	public final static int Include_Only_VisibleFields		= 0x20000;
	
	/**
	 * Returns built-in fields first, then stored definitions, in one list. For built-ins, filter
	 * is a case-insensitive substring match on the attribute name; for stored fields it is passed
	 * down to the query. With no built-in flag, no class flag and a null fieldGroupID, the list
	 * comes back empty.
	 */
	public static List<FieldDefinition> getFieldDefinitions(CatDVRestRequestContext context, Integer fieldGroupID, String filter, int includeFlags)
	{
		// Start by getting all possible built-in fields
		List<FieldDefinition> fieldDefinitions = new ArrayList<>();
		if (includeFlagsContain(Include_BuiltInFields,includeFlags) || includeFlagsContain(Include_BuiltInCatalogFields,includeFlags)) {
			StringBuffer notSupported = new StringBuffer();
			// When Include_BuiltInCatalogFields is set, only catalog attributes are listed, even
			// if Include_BuiltInFields is set as well.
			boolean catalogBuiltins = includeFlagsContain(Include_BuiltInCatalogFields,includeFlags);
			Attribute builtInFieldAttributes[] = catalogBuiltins ? StandardAttributes.catalogAttributes : StandardAttributes.allAttributes;
			for (Attribute attribute : builtInFieldAttributes) {
				if ((StringUtils.isNullOrEmpty(filter) || (attribute.getName() != null && attribute.getName().toLowerCase().contains(filter.toLowerCase())))) {
					AttributeFieldMap.AttributeInfo attributeInfo = AttributeFieldMap.getAttributeInfo(attribute.getAttributeID());
					// An attribute with no AttributeFieldMap entry cannot be described, so its ID
					// goes into notSupported and no definition is built for it.
					if (attributeInfo != null) {
						// Queryable and simple-search checks read the map entry, while editable
						// and filterable checks read the attribute itself.
						if (includeFlagsContain(FieldManager.Include_Only_QueryableFields,includeFlags) && !attributeInfo.canQuery) continue;
						if (includeFlagsContain(FieldManager.Include_Only_SimpleSearchableFields,includeFlags) && !attributeInfo.canSimpleSearch) continue;
						if (includeFlagsContain(FieldManager.Include_Only_EditableFields,includeFlags) && !attribute.isEditable()) continue;
						if (includeFlagsContain(FieldManager.Include_Only_FilterableFields,includeFlags) && !attribute.isFilterable()) continue;
						
						FieldDefinition fieldDefinition = new FieldDefinition(attribute, attributeInfo);
						
						// for queryable user and group fields, use the ID identifier instead of the Name one
						if (FieldManager.includeFlagsContain(FieldManager.Include_Only_QueryableFields, includeFlags) && (fieldDefinition.fieldType.equals("user") || fieldDefinition.fieldType.equals("group"))) {
							// String.replace swaps every occurrence of "Name" for "ID", so the
							// query targets the ID value rather than the display name.
							fieldDefinition.identifier = fieldDefinition.identifier.replace("Name", "ID");
						}


						if (includeFlagsContain(Include_Picklists,includeFlags) || includeFlagsContain(Include_PicklistValues,includeFlags)) {
							SPicklist sPicklist = FieldData.getPicklist(context, attributeInfo.attributeID);
							if (sPicklist != null) {
								// Include_Picklists attaches a Picklist object, which carries
								// values only if Include_PicklistValues is also set; with
								// Include_PicklistValues alone, the raw values go straight onto
								// the definition.
								if (includeFlagsContain(Include_Picklists,includeFlags)) {
									fieldDefinition.picklist = new Picklist(sPicklist, includeFlagsContain(Include_PicklistValues,includeFlags));
								}
								else{
									fieldDefinition.values = sPicklist.values;
								}
							}
						}
						fieldDefinitions.add(fieldDefinition);
					}
					else {
						// The separator goes only between entries, giving e.g. "A, B".
						if (notSupported.length() > 0) {
							notSupported.append(", ");
						}
						notSupported.append(attribute.getAttributeID());
					}
				}
			}
			// Printed once per call, even when the list is empty.
			System.out.println("Unsupported Attributes:"+notSupported);
		}
		
		// Get regular field definitions for the requested member classes
		// or for the supplied field group
		List<Integer> memberOfFilter = new ArrayList<>();
		// Each class flag adds a fixed member class ID to the filter, e.g. Include_CatalogFields |
		// Include_MarkerFields yields [1, 3].
		if (includeFlagsContain(Include_CatalogFields,includeFlags)) {
			 memberOfFilter.add(1);
		}
		if (includeFlagsContain(Include_ClipFields,includeFlags)){
			memberOfFilter.add(2);
		}
		if (includeFlagsContain(Include_MarkerFields,includeFlags)){
			memberOfFilter.add(3);
		}
		if (includeFlagsContain(Include_MediaMetadata,includeFlags)){
			memberOfFilter.add(4);
		}
		if (includeFlagsContain(Include_SourceMetadata,includeFlags)){
			memberOfFilter.add(5);
		}
		if (includeFlagsContain(Include_UserFields,includeFlags)){
			memberOfFilter.add(6);
		}
		// A field group alone, with an empty class list, still triggers the query.
		if (memberOfFilter.size() > 0 || fieldGroupID != null) {
			// determine whether to include all visible fields
			boolean includeAllVisibleFields = (includeFlagsContain(Include_FieldGroup,includeFlags) || includeFlagsContain(Include_Only_VisibleFields,includeFlags));

			// Either Include_FieldGroup or Include_Only_VisibleFields sets
			// includeAllVisibleFields. The picklist flags go both to the query and to each
			// FieldDefinition constructor below.
			List<SFieldDefinition> sFieldDefinitions = FieldData.queryFieldDefinitions(context, fieldGroupID, filter, ArrayUtils.toIntArray(memberOfFilter), includeAllVisibleFields, includeFlagsContain(Include_Picklists,includeFlags), includeFlagsContain(Include_PicklistValues,includeFlags));

			for (SFieldDefinition sFieldDefinition : sFieldDefinitions) {
				// && binds tighter than ||, so each line pairs a flag with a failed check, and any
				// matching pair skips the definition. Only the simple-search, editable and visible
				// restrictions apply to stored definitions.
				if (includeFlagsContain(FieldManager.Include_Only_SimpleSearchableFields,includeFlags) && !FieldTypes.isSimpleSearchField(sFieldDefinition.fieldType) ||
						includeFlagsContain(FieldManager.Include_Only_EditableFields,includeFlags) && !sFieldDefinition.isEditable ||
						includeFlagsContain(FieldManager.Include_Only_VisibleFields,includeFlags) && !FieldData.isFieldVisible(context, sFieldDefinition)) continue;
				
				// Class IDs for the owning class and the value class become class identifiers. The
				// numeric type becomes its JSON name, and an unknown code falls back to "text".
				String memberOf = ObjectClassData.getClassIdentifierFromClassID(context, sFieldDefinition.memberOfClassID);
				String fieldType = FieldTypes.getJsonFieldType(sFieldDefinition.fieldType);
				String valueClass = ObjectClassData.getClassIdentifierFromClassID(context, sFieldDefinition.valueClassID);
				// Unlike getFieldDefinition and getViewFields, this path passes the picklist flags
				// and the request's API version to the constructor.
				fieldDefinitions.add(new FieldDefinition(sFieldDefinition,memberOf,fieldType,valueClass, includeFlagsContain(Include_Picklists,includeFlags), includeFlagsContain(Include_PicklistValues,includeFlags), context.getApiVersion()));
			}
		}
		return fieldDefinitions;
	}
	
	/**
	 * Converts one stored definition the same way getFieldDefinitions does, but without picklist
	 * data; returns null when FieldData finds none.
	 */
	public static FieldDefinition getFieldDefinition(DataContext context, int fieldDefinitionID)
	{
		SFieldDefinition sFieldDefinition = FieldData.getFieldDefinition(context, fieldDefinitionID);
		if (sFieldDefinition != null) {
			String memberOf = ObjectClassData.getClassIdentifierFromClassID(context, sFieldDefinition.memberOfClassID);
			String fieldType = FieldTypes.getJsonFieldType(sFieldDefinition.fieldType);
			String valueClass = ObjectClassData.getClassIdentifierFromClassID(context, sFieldDefinition.valueClassID);
			return new FieldDefinition(sFieldDefinition,memberOf,fieldType,valueClass);
		}
		return null;
	}
	
	public static String[] getDistinctValues(CatDVRestRequestContext context, int attrID, int fieldDefinitionID)
	{
		return FieldData.getDistinctValues(context, attrID, fieldDefinitionID);
	}
	
	public static DataSet usageReport(DataContext context, int fieldDefinitionID)
	{
		return FieldData.usageReport(context, fieldDefinitionID);
	}
	
	/**
	 * Builds one ViewField per stored view field, in the order ViewData returns them. A field
	 * backed by a stored definition is converted like getFieldDefinition; one backed by a built-in
	 * attribute is rebuilt from StandardAttributes and AttributeFieldMap. In any other case,
	 * including an unknown attribute, the ViewField gets a null definition.
	 */
	public static List<ViewField> getViewFields(CatDVRestRequestContext context, int viewDefType, int viewDefinitionID) throws Exception
	{
		List<SViewField> sViewFields = ViewData.getFields(context, viewDefinitionID);
		List<ViewField> viewFields = new ArrayList<>();
		for (SViewField sViewField : sViewFields) {
			FieldDefinition fieldDefinition = null;
			if (sViewField.fieldDefinition != null) {
				String memberOf = ObjectClassData.getClassIdentifierFromClassID(context, sViewField.fieldDefinition.memberOfClassID);
				String fieldType = FieldTypes.getJsonFieldType(sViewField.fieldDefinition.fieldType);
				String valueClass = ObjectClassData.getClassIdentifierFromClassID(context, sViewField.fieldDefinition.valueClassID);
				fieldDefinition = new FieldDefinition(sViewField.fieldDefinition,memberOf,fieldType,valueClass);
			}
			else if (sViewField.attributeID != null) {
				// The view field refers to a built-in field, so build the
				// equivalent field definition from its attribute
				
				Attribute attribute = StandardAttributes.getAttribute(sViewField.attributeID);
				if (attribute != null)  {
					AttributeFieldMap.AttributeInfo attributeInfo = AttributeFieldMap.getAttributeInfo(attribute.getAttributeID());
					if (attributeInfo != null) {
						fieldDefinition = new FieldDefinition(attribute,attributeInfo);
					}
				}
			}
			viewFields.add(new ViewField(viewDefType, sViewField, fieldDefinition));
		}
		return viewFields;
	}

	/**
	 * Keys each field by its definition identifier and skips fields whose value is null; a null
	 * array gives an empty result. With expandMultiValueFields, a multi-value field's
	 * newline-separated text becomes an array, e.g. "a\nb" becomes ["a","b"], and a blank
	 * multi-value field is dropped entirely.
	 */
	public static MetadataFields convertFieldsToMetadataFields(SField fields[], boolean expandMultiValueFields)
	{
		MetadataFields metadataFields = new MetadataFields();
		if (fields != null) {
			for (SField field : fields) {
				if (field.value != null) {
					if (field.fieldDefinition.isMultivalue && expandMultiValueFields) {
						if (field.value.trim().length() > 0) {
							metadataFields.put(field.fieldDefinition.identifier, field.value.split("\n"));
						}
					}
					else {
						metadataFields.put(field.fieldDefinition.identifier, field.value);
					}
				}
			}
		}
		return metadataFields;
	}

	public static JSONObject convertFieldsToJSONObject(SField fields[], boolean expandMultiValueFields)
	{
		// Works because MetadataFields is usable as a JSONObject, which this return statement
		// requires.
		return convertFieldsToMetadataFields(fields, expandMultiValueFields);
	}

	/**
	 * Unlike convertFieldsToMetadataFields, a null array gives null rather than an empty result,
	 * and multi-value text stays one newline-separated string. With duplicate identifiers, the
	 * HashMap keeps the last value.
	 */
	public static Map<String,String> convertMetadataFieldsToMap(SField fields[])
	{
		if (fields == null) return null;
		Map<String,String> metadata = new HashMap<>();
		for (SField field : fields) {
			if (field.value != null) {
				metadata.put(field.fieldDefinition.identifier, field.value);
			}
		}
		return metadata;
	}
	
	/**
	 * Reverse of convertFieldsToMetadataFields: each JSON member becomes an SField of
	 * objectClassID. An identifier with no definition gets one from createUnknownField. This
	 * lookup runs before the value is checked, so a member with a null value still reaches
	 * createUnknownField.
	 */
	public static SField[] convertJsonObjectToFields(DataContext context, JSONObject jsonUserFields, int objectClassID)
	{
		List<SField> fields = new ArrayList<SField>();
		if (jsonUserFields != null) {
			for (String fieldIdentifier : jsonUserFields.keySet()) {
				SFieldDefinition fieldDef = FieldData.getFieldDefinition(context, objectClassID, fieldIdentifier);
				if (fieldDef == null) {
					fieldDef = FieldData.createUnknownField(context, objectClassID, fieldIdentifier);
				}
				
				Object fieldValue = jsonUserFields.get(fieldIdentifier);
				if (fieldValue != null) {
					SField field = new SField();
					field.fieldDefID = fieldDef.ID;
					field.fieldDefinition = fieldDef;
					// Arrays are joined with newlines, the form that the expand option splits, so
					// ["a","b"] becomes "a\nb"; any other value uses toString.
					if (fieldValue instanceof JSONArray) {
						field.value = StringUtils.join(jsonUserFields.getStringArray(fieldIdentifier),"\n");
					}
					else if (fieldValue instanceof String[]) {
						field.value = StringUtils.join((String[])fieldValue,"\n");
					}
					else {
						field.value = fieldValue.toString();
					}
					fields.add(field);
				}
			}
		}
		return fields.toArray(new SField[fields.size()]);
	}

	/**
	 * Merges through JSON. Existing values are expanded, so multi-value fields have the same array
	 * form that updates use. Each updated member replaces the existing one, and the merged object
	 * is converted back. Fields not named in the update keep their values. With null updates, the
	 * input array is returned as it is.
	 */
	public static SField[] applyUpdatesToFields(DataContext context, SField[] existingFields, JSONObject jsonUpdatedFields, int objectClassID)
	{
		if (jsonUpdatedFields != null) {
			JSONObject jsonFields = convertFieldsToJSONObject(existingFields, true);
			String updatedFields[] = jsonUpdatedFields.getMemberNames();
			for (String fieldName : updatedFields) {
				jsonFields.put(fieldName, jsonUpdatedFields.get(fieldName));
			}
			return convertJsonObjectToFields(context, jsonFields, objectClassID);
		}
		return existingFields;
	}
	
	/**
	 * Never returns null: a field with no picklist yields an empty Picklist.
	 */
	public static Picklist getPicklist(CatDVRestRequestContext context, int fieldDefinitionID, boolean includeValues)
	{
		SPicklist sPicklist = FieldData.getPicklist(context, fieldDefinitionID);
		return sPicklist != null ? new Picklist(sPicklist, includeValues) : new Picklist();
	}

	/**
	 * Same as above, but keyed by a built-in attribute ID.
	 */
	public static Picklist getPicklist(CatDVRestRequestContext context, String attributeID, boolean includeValues)
	{
		SPicklist sPicklist = FieldData.getPicklist(context, attributeID);
		return sPicklist != null ? new Picklist(sPicklist, includeValues) : new Picklist();
	}
	
	/**
	 * Merges the field with each listed definition in turn. The first negative FieldData result
	 * stops the loop and is returned, and merges already done are left in place. Otherwise it
	 * returns the list size, e.g. 3 for three definitions, or 0 for an empty list.
	 */
	public static int mergeFields(CatDVRestRequestContext context, SFieldDefinition sFieldDefinition, List<SFieldDefinition> mergeWithFieldDefinitions)
	{
		int result;
		for (SFieldDefinition mergeWithFieldDefinition : mergeWithFieldDefinitions) {
			result = FieldData.mergeFields(context, sFieldDefinition, mergeWithFieldDefinition);
			if (result < 0) {
				return result;
			}
		}
		return mergeWithFieldDefinitions.size();
	}
	
	/**
	 * True when the two masks share any bit; & is symmetric, so argument order does not matter,
	 * e.g. 0x0408 & 0x0400 is 0x0400, which is non-zero.
	 */
	private static boolean includeFlagsContain(int value, int bitMask)
	{
		return (value & bitMask) != 0;
	}
}
