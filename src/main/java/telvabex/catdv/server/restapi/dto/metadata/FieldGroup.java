/*
 * Converts field groups between the server's SFieldGroup and the shape REST clients see. The
 * constructor copies a stored group out, and takes the class identifier from the caller rather
 * than from the group. toSFieldGroup reads JSON into a fresh group by running the same applyUpdate
 * used for edits, so creating and updating share one set of parsing rules.
 */
package telvabex.catdv.server.restapi.dto.metadata;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.ObjectClassData;
import telvabex.catdv.server.restapi.dto.BaseDTO;
import telvabex.catdv.shared.SFieldGroup;
import telvabex.common.rest.serialization.JSONObject;

/**
 * A group of field definitions of one object class, with its identifier prefix and visibility.
 */
public class FieldGroup extends BaseDTO
{
	public String							name;
	public String							description;
	public String							objectClass;
	public String							identifierPrefix;
	public VisibilityRules					visibility;

	public FieldGroup(SFieldGroup fieldGroup, String objectClass)
	{
		super(fieldGroup);
		this.name = fieldGroup.name;
		this.description = fieldGroup.description;
		this.objectClass = objectClass;
		this.identifierPrefix = fieldGroup.identifierPrefix;
		// The stored visibility rules are wrapped in the REST VisibilityRules form instead of
		// being sent raw.
		this.visibility = new VisibilityRules(fieldGroup.getVisibilityRules());
	}

	/**
	 * A new group; without an objectClass it holds clip fields (class 2).
	 */
	public static SFieldGroup toSFieldGroup(DataContext context, JSONObject json)
	{
		SFieldGroup fieldGroup = new SFieldGroup();
		fieldGroup.objectClassID = 2;
		// A JSON objectClass, when given, replaces the default class set just above.
		applyUpdate(context, json, fieldGroup);
		return fieldGroup;
	}

	/**
	 * Members missing from the JSON keep their current values.
	 */
	public static void applyUpdate(DataContext context, JSONObject json, SFieldGroup fieldGroup)
	{
		fieldGroup.name = json.getString("name", fieldGroup.name);
		fieldGroup.description = json.getString("description", fieldGroup.description);
		// The class identifier string is resolved to a numeric class ID. This is done only when
		// the key is present, so an update without it keeps the group's class.
		if (json.containsKey("objectClass"))
			fieldGroup.objectClassID = ObjectClassData.getClassIDFromClassIdentifier(context, json.getString("objectClass"));
		fieldGroup.identifierPrefix = json.getString("identifierPrefix", fieldGroup.identifierPrefix);
		JSONObject visibility = json.getJSONObject("visibility");
		// The JSON visibility replaces the stored rules outright, without merging, and is stored
		// packed into a string.
		if (visibility != null)
			fieldGroup.visibility = new VisibilityRules(visibility).toSVisibilityRules().toPackedString();
	}
}
