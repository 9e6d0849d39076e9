package telvabex.catdv.server.data;

import java.util.List;

import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.SCustomObject;

public class CustomObjectData
{
	/*
	 * Get a list of custom objects registered with the server,
	 * restricted by object class.
	 */
	public static List<SCustomObject> getCustomObjects(CatDVRestRequestContext context, Integer objectClassID)
	{
		SQLRepository repository = context.getRepository();
		// Field definitions are fetched again on every call.
		return repository.getCustomObjects(objectClassID, FieldData.getFieldDefinitionsByID(context));
	}
	
	/*
	 * Get the specified custom object.
	 */
	public static SCustomObject getCustomObject(CatDVRestRequestContext context, int customObjectID)
	{
		SQLRepository repository = context.getRepository();
		return repository.getCustomObject(customObjectID, FieldData.getFieldDefinitionsByID(context));
	}
	
	/*
	 * Query a list of custom objects registered with the server.
	 * <p>
	 * Restrict by object class ID and a query.
	 */
	public static List<SCustomObject> queryCustomObjects(CatDVRestRequestContext context, Integer objectClassID, QueryDefinition query)
	{
		SQLRepository repository = context.getRepository();
		return repository.queryCustomObjects(objectClassID, query, FieldData.getFieldDefinitionsByID(context));
	}
	
	public static int saveCustomObject(CatDVRestRequestContext context, SCustomObject customObject)
	{
		SQLRepository repository = context.getRepository();
		
		// A negative ID marks a new object. The allocated ID is written into the caller's object
		// before insert and is returned.
		if (customObject.ID < 0)
		{
			customObject.ID = repository.getNextID();
			repository.insertCustomObject(customObject);
		}
		else
			repository.updateCustomObject(customObject);
		
		return customObject.ID;
	}
	
	public static int deleteCustomObject(CatDVRestRequestContext context, Integer customObjectId)
	{
		SQLRepository repository = context.getRepository();
		// Returns the repository's result unchanged.
		return repository.deleteCustomObject(customObjectId);
	}
}
