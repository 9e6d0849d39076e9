/*
 * Serves the REST resource for object classes. GET lists them all or returns one by integer
 * selector, POST builds a new one from the JSON body, PUT applies a JSON update to a stored one,
 * and DELETE removes one. Records move between ObjectClassData and ObjectClass transfer objects,
 * and both POST and PUT end in saveObjectClass.
 */
package telvabex.catdv.server.restapi;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.server.data.ObjectClassData;
import telvabex.catdv.server.restapi.dto.metadata.ObjectClass;
import telvabex.catdv.shared.SObjectClass;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.PostData;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.serialization.JSONObject;

public class ObjectClassHandler extends SerializedRequestHandler<CatDVRestRequestContext>
{
	@Override
	protected Object processGet(CatDVRestRequestContext context) throws Exception
	{
		String selector = context.getFirstSelector();

		if (selector == null)
		{
			// get all object classes
			List<SObjectClass> sObjectClasses = ObjectClassData.getAllObjectClasses(context);

			List<ObjectClass> objectClasses = new ArrayList<ObjectClass>();
			for (SObjectClass sObjectClass : sObjectClasses)
			{
				objectClasses.add(new ObjectClass(sObjectClass));
			}

			return objectClasses;
		}
		else
		{
			// The selector is read as an integer id, and an id with no record gives 404.
			int objectClassID = context.getFirstSelectorAsInteger();
			SObjectClass sObjectClass = ObjectClassData.getObjectClass(context, objectClassID);
			if (sObjectClass == null)
				throw new NotFoundException(context);
			return new ObjectClass(sObjectClass);
		}
	}

	@Override
	protected Object processPost(CatDVRestRequestContext context, PostData postData) throws Exception
	{
		// POST looks at no selector; the whole object class comes from the body before it is
		// saved.
		JSONObject jsonObjectClass = postData.getJSONObject();
		SObjectClass sObjectClass = ObjectClass.toSObjectClass(context, jsonObjectClass);
		return ObjectClassData.saveObjectClass(context, sObjectClass);
	}

	@Override
	protected Object processPut(CatDVRestRequestContext context, PostData postData) throws Exception
	{
		Integer objectClassId = context.getFirstSelectorAsInteger();
		if (objectClassId == null)
			throw new IllegalArgumentException("Missing 'objectClassId' selector");

		// Get the actual object class so we can update it
		SObjectClass sObjectClass = ObjectClassData.getObjectClass(context, objectClassId);
		if (sObjectClass == null)
			throw new NotFoundException(context);

		JSONObject jsonObjectClass = postData.getJSONObject();
		// The loaded record is changed in place by applyUpdate, then saved through the same
		// saveObjectClass call that POST uses.
		ObjectClass.applyUpdate(context, jsonObjectClass, sObjectClass);
		return ObjectClassData.saveObjectClass(context, sObjectClass);
	}

	@Override
	protected Object processDelete(CatDVRestRequestContext context) throws Exception
	{
		Integer objectClassId = context.getFirstSelectorAsInteger();
		if (objectClassId == null)
			throw new IllegalArgumentException("Missing 'objectClassId' selector");

		// Check the object class exists before deleting it
		SObjectClass sObjectClass = ObjectClassData.getObjectClass(context, objectClassId);
		// Checking first makes an unknown id give 404 rather than reaching deleteObjectClass.
		if (sObjectClass == null)
			throw new NotFoundException(context);

		return ObjectClassData.deleteObjectClass(context, objectClassId);
	}
}
