/*
 * Wraps a shared SViewField for JSON output, with viewDefType deciding which parent ID key and
 * which built-in flags are written. serializeToJSON writes the ID and field ID, then the
 * type-specific entries, then merges options parsed from the field's stored options string over
 * the flags, so a stored key replaces a flag of the same name.
 */
package telvabex.catdv.server.restapi.dto.metadata;

import telvabex.catdv.server.restapi.dto.BaseDTO;
import telvabex.catdv.shared.SViewField;
import telvabex.common.rest.serialization.JSONDeserializer;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.common.rest.serialization.JSONSerializable;

public class ViewField extends BaseDTO implements JSONSerializable
{
	public int								viewDefType;
	public SViewField						viewField;
	public FieldDefinition					fieldDefinition		= null;

	public ViewField(int viewDefType, SViewField field, FieldDefinition fieldDefinition)
	{
		super(field);
		this.viewDefType = viewDefType; 
		viewField = field;
		this.fieldDefinition = fieldDefinition;
	}
	
	/**
	 * Returns the numeric fieldDefID as text when it is set (42 gives "42"), otherwise the
	 * attributeID.
	 */
	public String getFieldDefID()
	{
		return viewField.fieldDefID!=null ? Integer.toString(viewField.fieldDefID) : viewField.attributeID;
	}

	@Override
	public JSONObject serializeToJSON()
	{
		JSONObject json = new JSONObject();
		json.put("ID", ID);
		json.put("fieldDefID", getFieldDefID());
		JSONObject options = new JSONObject();
		// Type 1 writes panelDefID, 2 viewDefID, 3 and 4 formDefID; any other value writes no
		// parent ID and no flags.
		switch(viewDefType)
		{
		case 1:
			json.put("panelDefID", viewField.viewDefID);
			options.put("spanTwoColumns", viewField.isSpanTwoColumns());
			options.put("multiline", viewField.isMultiline());
			options.put("readOnly", viewField.isReadOnly());
			options.put("hideIfBlank", viewField.isHideIfBlank());
			break;

		case 2:
			json.put("viewDefID", viewField.viewDefID);
			break;

		case 3:
			json.put("formDefID", viewField.viewDefID);
			break;

		case 4:
			json.put("formDefID", viewField.viewDefID);
			options.put("spanTwoColumns", viewField.isSpanTwoColumns());
			options.put("multiline", viewField.isMultiline());
			options.put("mandatory", viewField.isMandatory());
			break;

		}

		// The stored string is parsed and cast to a JSON object; if parsing or the cast fails, the
		// trace is printed and the flags already set are kept.
		if (viewField.options != null)
		{
			try
			{
			JSONObject oldOptions = (JSONObject)new JSONDeserializer(viewField.options).deserialise();
			for(String name : oldOptions.keySet())
			{
				options.put(name, oldOptions.get(name));
			}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		// An empty options object is written as null rather than {}.
		json.put("options", options.size() > 0 ? options : null);
		
		if (fieldDefinition != null)
		{
			json.put("fieldDefinition", fieldDefinition);
		}
		
		return json;
	}

}
