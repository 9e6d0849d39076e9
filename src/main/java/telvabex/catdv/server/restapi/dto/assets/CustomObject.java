/*
 * Converts between stored custom objects and their REST form. The constructor copies a stored
 * object out and converts its fields to metadata fields. toSCustomObject builds a new stored
 * object from client JSON: it first resolves the "objectClass" identifier to a class ID, then runs
 * applyUpdate. applyUpdate depends on objectClassID already being set, because FieldManager
 * resolves the field updates against that class.
 */
package telvabex.catdv.server.restapi.dto.assets;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.ObjectClassData;
import telvabex.catdv.server.restapi.dto.BaseDTO;
import telvabex.catdv.server.restapi.dto.metadata.MetadataFields;
import telvabex.catdv.server.restapi.logic.FieldManager;
import telvabex.catdv.shared.SCustomObject;
import telvabex.common.rest.serialization.JSONObject;

/**
 * An object of a user-defined object class. Its fields belong to that class.
 */
public class CustomObject extends BaseDTO
{
	public String							objectClass;
	public String							name;
	public long								createdDate;
	public long								lastModifiedDate;
	public MetadataFields					fields;

	public CustomObject(SCustomObject customObject, String objectClass)
	{
		super(customObject);
		this.objectClass = objectClass;
		this.name = customObject.name;
		this.createdDate = customObject.createdDate;
		this.lastModifiedDate = customObject.lastModifiedDate;
		this.fields = FieldManager.convertFieldsToMetadataFields(customObject.fields, true);
	}

	/**
	 * The JSON must name its objectClass.
	 */
	public static SCustomObject toSCustomObject(DataContext context, JSONObject json) throws Exception
	{
		SCustomObject customObject = new SCustomObject();
		// The class ID has to be set before applyUpdate runs, since applyUpdate unboxes
		// objectClassID and would throw NullPointerException on null.
		customObject.objectClassID = ObjectClassData.getClassIDFromClassIdentifier(context, json.getMandatoryString("objectClass"));
		applyUpdate(context, json, customObject);
		return customObject;
	}

	/**
	 * The object class stays as it is; named fields replace their values.
	 */
	public static void applyUpdate(DataContext context, JSONObject json, SCustomObject customObject)
	{
		// A missing "name" key keeps the current name.
		customObject.name = json.getString("name", customObject.name);
		customObject.fields = FieldManager.applyUpdatesToFields(context, customObject.fields, json.getJSONObject("fields"), customObject.objectClassID.intValue());
	}
}
