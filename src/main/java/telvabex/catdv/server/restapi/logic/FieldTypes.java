/*
 * Maps numeric field type codes to display names and to the type strings used in JSON, and back
 * again. A fixed table is indexed into two maps when the class loads. Numeric lookups fall back to
 * plain text, while an unknown JSON string throws IllegalArgumentException. Rows coded -1 describe
 * built-in fields only: they can be found by JSON string but not by number, and getFieldTypes
 * leaves them out.
 */
package telvabex.catdv.server.restapi.logic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import telvabex.common.rest.serialization.JSONObject;
import telvabex.util.Log;

public class FieldTypes
{
	/**
	 * One table row; isMultiValue is true only for codes 2, 4, 10, 15, 17 and 21.
	 */
	public static class FieldType {
		public int fieldType;
		public String name;
		public boolean isList;
		public boolean isMultiValue;
		public String jsonFieldType;
		public FieldType(int fieldType, String name, boolean isList, boolean isMultiValue, String jsonFieldType) {
			this.fieldType = fieldType;
			this.name = name;
			this.isList = isList;
			this.isMultiValue = isMultiValue;
			this.jsonFieldType = jsonFieldType;
		}
	}

	/**
	 * Row order matters only to getFieldTypes, which lists entries in this order. Each
	 * jsonFieldType is distinct, while -1 is shared by every built-in row.
	 */
	private static FieldType fieldTypes[] = {
		new FieldType(13,"Don't Show",false,false,"hidden"),
		new FieldType(0,"Plain Text",false,false,"text"),
		new FieldType(14,"Multiline Text",false,false,"multiline"),
		new FieldType(1,"Picklist",true,false,"picklist"),
		new FieldType(2,"Multi-select Picklist",true,true,"multi-picklist"),
		new FieldType(16,"Auto-suggest",true,false,"auto-suggest"),
		new FieldType(17,"Multi-value Auto-suggest",true,true,"multi-auto-suggest"),
		new FieldType(3,"Hierarchical List",true,false,"hierarchy"),
		new FieldType(4,"Multi-select Hierarchical List",true,true,"multi-hierarchy"),
		new FieldType(12,"Linked Hierarchical List",true,false,"linked-hierarchy"),
		new FieldType(15,"Linked Mutli-select Hierarchical List",true,true,"linked-multi-hierarchy"),
		new FieldType(9,"Checkbox",false,false,"checkbox"),
		new FieldType(10,"Multiple Checkboxes",false,true,"multi-checkbox"),
		new FieldType(11,"Radio Buttons",false,false,"radio"),
		new FieldType(5,"Date",false,false,"date"),
		new FieldType(6,"Time",false,false,"time"),
		new FieldType(7,"Number",false,false,"number"),
		new FieldType(8,"Identifier",false,false,"identifier"),		
		new FieldType(22,"No Punctuation",false,false,"no-punctuation"),
		new FieldType(23,"Regex Validated",false,false,"regex-validated"),
		new FieldType(18,"HTML",false,false,"html"),
		new FieldType(19,"Calculated",false,false,"calculated"),
		new FieldType(20,"Object Link",false,false,"object-link"),
		new FieldType(21,"Multi-object Links",false,true,"multi-object-link"),
		// Used by built-in fields only
		new FieldType(-1,"Timecode",false,false,"timecode"),
		new FieldType(-1,"Datetime",false,false,"datetime"),
		new FieldType(-1,"Thumbnail",false,false,"thumbnail"),
		new FieldType(-1,"Type Icon",false,false,"typeicon"),
		new FieldType(-1,"Compound",false,false,"compound"),
		new FieldType(-1,"User",false,false,"user"),
		new FieldType(-1,"Group",false,false,"group"),
		new FieldType(-1,"Other",false,false,"other"),
		new FieldType(-1,"History",false,false,"history"),
		new FieldType(-1,"Markers",false,false,"markers"),
		new FieldType(-1,"Bytes",false,false,"bytes"),
		new FieldType(-1,"Bytes Per Second",false,false,"bps")
		};
	/**
	 * Filled by the static block below and only read by the methods here.
	 */
	private static Map<Integer,FieldType> lookupByFieldType = new HashMap<>();
	private static Map<String,FieldType> lookupByJsonFieldType = new HashMap<>();

	static {
		for (FieldType fieldType : fieldTypes) {
			// built-in only types have no numeric ID to look up
			if (fieldType.fieldType != -1) {
				lookupByFieldType.put(fieldType.fieldType, fieldType);
			}
			lookupByJsonFieldType.put(fieldType.jsonFieldType, fieldType);
		}
	}

	/**
	 * An unknown code, e.g. 99, logs a debug warning and returns the Plain Text row for code 0.
	 */
	public static FieldType getFieldTypeByID(int fieldType)
	{
		FieldType fieldTypeInfo = lookupByFieldType.get(fieldType);
		if (fieldTypeInfo == null) {
			Log.debug("Warning: unknown field type: "+fieldType);
			// fall back to plain text
			fieldTypeInfo = lookupByFieldType.get(0);
		}
		return fieldTypeInfo;
	}
	/**
	 * Unlike the numeric lookup, an unknown or null JSON type is rejected with
	 * IllegalArgumentException.
	 */
	public static FieldType getFieldTypeByJsonType(String jsonFieldType)
	{
		FieldType fieldTypeInfo = lookupByJsonFieldType.get(jsonFieldType);
		if (fieldTypeInfo == null) {
			throw new IllegalArgumentException("Unknown field type '"+jsonFieldType+"'");
		}
		return fieldTypeInfo;
	}
	

	
	/**
	 * Same fallback as getFieldTypeByID but returns only the JSON name, so 99 gives "text".
	 */
	public static String getJsonFieldType(int fieldType)
	{
		FieldType fieldTypeInfo = lookupByFieldType.get(fieldType);
		if (fieldTypeInfo == null) {
			Log.debug("Warning: unknown field type: "+fieldType);
			// fall back to plain text
			fieldTypeInfo = lookupByFieldType.get(0);
		}
		return fieldTypeInfo.jsonFieldType; 
	}
	
	/**
	 * A built-in-only type such as "timecode" returns -1 rather than throwing.
	 */
	public static int getFieldTypeFromJson(String jsonFieldType)
	{
		FieldType fieldTypeInfo = lookupByJsonFieldType.get(jsonFieldType);
		if (fieldTypeInfo == null) {
			throw new IllegalArgumentException("Unknown field type '"+jsonFieldType+"'");
		}
		return fieldTypeInfo.fieldType;
	}

	/**
	 * Lists the types a stored field can have as ID/name pairs, where ID is the JSON string, e.g.
	 * {"ID":"picklist","name":"Picklist"}. Built-in-only rows are skipped.
	 */
	public static List<JSONObject> getFieldTypes()
	{
		List<JSONObject> jsonFieldTypes = new ArrayList<>();
		for (FieldType fieldType : fieldTypes) {
			if (fieldType.fieldType != -1) {
				JSONObject jsonFieldType = new JSONObject();
				jsonFieldType.put("ID", fieldType.jsonFieldType);
				jsonFieldType.put("name", fieldType.name);
				jsonFieldTypes.add(jsonFieldType);
			}
		}
		return jsonFieldTypes;
	}
	
	/**
	 * Codes 0 to 4, 9 to 12 and 14 to 17 count. Codes 5 to 8, 13 and 18 to 23 do not, and neither
	 * does any code outside the table.
	 */
	public static boolean isSimpleSearchField(int fieldType)
	{
		// text, picklist, hierarchy, checkbox, radio and auto-suggest types
		switch (fieldType) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 9:
		case 10:
		case 11:
		case 12:
		case 14:
		case 15:
		case 16:
		case 17:
			return true;
		}
		return false;
	}
}
