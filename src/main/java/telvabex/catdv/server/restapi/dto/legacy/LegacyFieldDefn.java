package telvabex.catdv.server.restapi.dto.legacy;

import telvabex.catdv.server.model.UserFieldDefinition;

/**
 * A user field of a group's legacy field set, named U1, U2... as in legacy clips.
 */
public class LegacyFieldDefn
{
	public String							ID;
	public String							name;
	public int								type;
	public boolean							isGrouping;
	public boolean							isMultivalue;
	public boolean							isEditable;
	public boolean							isMandatory;
	public String[]							values;

	public LegacyFieldDefn(UserFieldDefinition userField)
	{
		this.ID = "U" + (userField.index + 1);
		this.name = userField.name;
		this.type = userField.type;
		this.isGrouping = userField.isGrouping;
		this.isMultivalue = userField.isMultivalue;
		this.isEditable = userField.isEditable;
		this.isMandatory = userField.isMandatory;
		this.values = userField.values;
	}
}
