/*
 * Serves REST requests for custom objects, mapping each HTTP verb to a CustomObjectData call and
 * converting between the stored SCustomObject form and the CustomObject DTO. Reads either list
 * objects, optionally narrowed to one object class and a parsed query, or fetch one object by the
 * numeric selector. Writes turn request JSON into an SCustomObject and stamp its timestamps before
 * saving. Update and delete both load the object first, so an unknown ID yields NotFoundException
 * before anything is changed.
 */
package telvabex.catdv.server.restapi;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.server.data.CustomObjectData;
import telvabex.catdv.server.data.ObjectClassData;
import telvabex.catdv.server.restapi.dto.assets.CustomObject;
import telvabex.catdv.server.restapi.logic.QueryParser;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.SCustomObject;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.PostData;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.StdQueryParams;
import telvabex.common.rest.serialization.JSONObject;

public class ObjectHandler extends SerializedRequestHandler<CatDVRestRequestContext>{
	
	@Override
	protected Object processGet(CatDVRestRequestContext context) throws Exception {
		
		StdQueryParams params = new StdQueryParams(context);
		String firstSelector = context.getFirstSelector();
		
		if (firstSelector==null){
			String objectClass = context.getParameter("objectClass");
			// The request names the class by its identifier, but the filter uses the numeric ID;
			// with no objectClass parameter the ID stays null and is passed on as null.
			Integer objectClassID = objectClass!=null?ObjectClassData.getClassIDFromClassIdentifier(context, objectClass):null;
			List<SCustomObject> sCustomList;
			if (params.query!=null) {
				// The query text is parsed together with the fetchRelated parameter into a
				// QueryDefinition before searching.
				QueryDefinition query = QueryParser.parse(context,params.query,context.getParameter("fetchRelated")); 
				sCustomList = CustomObjectData.queryCustomObjects(context, objectClassID, query);
			} else {
				sCustomList = CustomObjectData.getCustomObjects(context, objectClassID);
			}
			
			List<CustomObject> customList = new ArrayList<CustomObject>();
			// Each result is wrapped with its class identifier, looked up from its class ID, which
			// reverses the lookup done for the filter.
			for(SCustomObject sCustom:sCustomList) customList.add(
				new CustomObject(sCustom, ObjectClassData.getClassIdentifierFromClassID(context, sCustom.objectClassID))
			);
			return customList;
		} else {
			int customObjectID = context.getFirstSelectorAsInteger();
			SCustomObject sCustom = CustomObjectData.getCustomObject(context, customObjectID);
			if (sCustom==null) throw new NotFoundException(context);
			return new CustomObject(sCustom, ObjectClassData.getClassIdentifierFromClassID(context, sCustom.objectClassID));
		}
	}

	@Override
	protected Object processPost(CatDVRestRequestContext context, PostData postData) throws Exception {

		JSONObject jsonCustom = postData.getJSONObject();
		SCustomObject sCustom = CustomObject.toSCustomObject(context, jsonCustom);
		
		// Created and last-modified share one timestamp, so a new object starts with both equal.
		sCustom.createdDate = System.currentTimeMillis();
		sCustom.lastModifiedDate = sCustom.createdDate;
				
		return CustomObjectData.saveCustomObject(context, sCustom);
	}
		
	@Override
	protected Object processPut(CatDVRestRequestContext context, PostData postData) throws Exception {
		
		Integer customObjectId = context.getFirstSelectorAsInteger(); 
		if (customObjectId == null) throw new IllegalArgumentException("Missing 'customObjectId' selector");
		
		SCustomObject sCustom = CustomObjectData.getCustomObject(context, customObjectId);
		if (sCustom==null) throw new NotFoundException(context);

		JSONObject jsonCustom = postData.getJSONObject();
		// Body changes are applied onto the loaded object rather than a fresh one, and that object
		// is then saved with a new last-modified time.
		CustomObject.applyUpdate(context, jsonCustom, sCustom);

		sCustom.lastModifiedDate = System.currentTimeMillis();
		return CustomObjectData.saveCustomObject(context, sCustom);
	}

	
	@Override
	protected Object processDelete(CatDVRestRequestContext context) throws Exception {
		
		Integer customObjectId = context.getFirstSelectorAsInteger(); 
		if (customObjectId == null) throw new IllegalArgumentException("Missing 'customObjectId' selector");
		
		SCustomObject sCustom = CustomObjectData.getCustomObject(context, customObjectId);
		if (sCustom==null) throw new NotFoundException(context);
		
		return CustomObjectData.deleteCustomObject(context, customObjectId);
	}

}
