package telvabex.catdv.server.restapi.dto.security;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.restapi.dto.BaseDTO;
import telvabex.catdv.server.restapi.dto.metadata.MetadataFields;
import telvabex.catdv.server.restapi.logic.FieldManager;
import telvabex.catdv.shared.SRole;
import telvabex.catdv.shared.SUser;
import telvabex.common.rest.serialization.DoNotSerializeIfNull;
import telvabex.common.rest.serialization.JSONObject;

/**
 * A user with the name of its role. Its fields belong to object class 6 (user). The password
 * hash is never sent.
 */
public class User extends BaseDTO
{
	public String							name;
	public String							notes;
	public int								roleID;
	@DoNotSerializeIfNull
	public String							roleName;
	@DoNotSerializeIfNull
	public MetadataFields					fields;

	/**
	 * role may be null when the user's role no longer exists.
	 */
	public User(SUser user, SRole role)
	{
		super(user);
		this.name = user.name;
		this.notes = user.notes;
		this.roleID = user.roleID;
		this.roleName = role != null ? role.name : null;
		this.fields = user.fields != null ? FieldManager.convertFieldsToMetadataFields(user.fields, true) : null;
	}

	public static SUser toSUser(DataContext context, JSONObject json) throws Exception
	{
		SUser user = new SUser(-1);
		user.name = json.getMandatoryString("name");
		applyUpdate(context, json, user);
		return user;
	}

	/**
	 * Members missing from the JSON keep their current values.
	 */
	public static void applyUpdate(DataContext context, JSONObject json, SUser user)
	{
		user.name = json.getString("name", user.name);
		user.notes = json.getString("notes", user.notes);
		user.roleID = json.getInt("roleID", user.roleID);
		user.fields = FieldManager.applyUpdatesToFields(context, user.fields, json.getJSONObject("fields"), 6);
	}
}
