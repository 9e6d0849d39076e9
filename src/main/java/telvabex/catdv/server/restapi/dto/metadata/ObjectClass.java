package telvabex.catdv.server.restapi.dto.metadata;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.restapi.dto.BaseDTO;
import telvabex.catdv.shared.SObjectClass;
import telvabex.common.rest.serialization.JSONObject;

/**
 * A built-in or user-defined class of objects that fields can belong to.
 */
public class ObjectClass extends BaseDTO
{
	public String							identifier;
	public String							name;
	public boolean							isBuiltIn;

	public ObjectClass(SObjectClass objectClass)
	{
		super(objectClass);
		this.identifier = objectClass.identifier;
		this.name = objectClass.name;
		this.isBuiltIn = objectClass.isBuiltIn;
	}

	/**
	 * Classes made through the API are never built in.
	 */
	public static SObjectClass toSObjectClass(DataContext context, JSONObject json) throws Exception
	{
		SObjectClass objectClass = new SObjectClass();
		objectClass.identifier = json.getMandatoryString("identifier");
		objectClass.name = json.getString("name");
		return objectClass;
	}

	/**
	 * The identifier of a built-in class stays as it is, since the server refers to it.
	 */
	public static void applyUpdate(DataContext context, JSONObject json, SObjectClass objectClass)
	{
		if (!objectClass.isBuiltIn)
			objectClass.identifier = json.getString("identifier", objectClass.identifier);
		objectClass.name = json.getString("name", objectClass.name);
	}
}
