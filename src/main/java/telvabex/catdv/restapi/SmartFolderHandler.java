package telvabex.catdv.restapi;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.restapi.dto.QueryDefinition;
import telvabex.catdv.restapi.dto.SmartFolder;
import telvabex.catdv.restapi.logic.CatDVRequestContext;
import telvabex.catdv.server.sql.SQLRepository;
import telvabex.catdv.shared.SSmartFolder;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.ServiceException;
import telvabex.common.rest.serialization.JSONObject;

/**
 * REST handler for the "smartFolders" service. This handler processes GET, PUT, POST and DELETE requests.
 * <p>
 * GET, PUT and POST return either an array of Smart Folder objects or a Smart Folder object.
 */
public class SmartFolderHandler extends SerializedRequestHandler<CatDVRequestContext> {

	/**
	 * Process HTTP GET request.
	 * @param context CatDVRequestContext
	 * @return object to be returned as JSON
	 * @throws Exception in case of errors
	 */
	protected Object processGet(CatDVRequestContext context) throws Exception {
		SQLRepository rep = context.getRepository();
		String selector = context.getFirstSelector(); // can specify smart folder as smartFolders/:id
		if (selector == null) {
			SSmartFolder[] folders = rep.getSmartFolders(true);
			List<SmartFolder> result = new ArrayList<SmartFolder>();
			if (folders != null) {
				for (SSmartFolder f : folders) {
					try {
						SmartFolder dto = new SmartFolder(f);
						dto.canEdit = canEditFolder(context, f);
						result.add(dto);
					} catch (Exception ex) {
						// folders that fail to convert are left out of the list
					}
				}
			}
			return result;
		}

		int smartFolderID = context.getFirstSelectorAsInteger();
		SSmartFolder f = rep.getSmartFolder(smartFolderID);
		if (f != null)
			return new SmartFolder(f);
		
		throw new NotFoundException(context);
	}
	
	/**
	 * Process HTTP POST request.
	 * @param context CatDVRequestContext
	 * @param postObject object deserialized from POST data
	 * @return object to be returned as JSON
	 * @throws Exception in case of errors
	 */
	protected Object processPost(CatDVRequestContext context, Object postObject) throws Exception {
		SQLRepository rep = context.getRepository();
		if(!(postObject instanceof JSONObject))
			throw new Exception("Missing 'smartFolder' data");
		if (((JSONObject)postObject).get("query") == null)
			throw new Exception("Missing SmartFolder.query");
		int id = rep.getNextID();
		SSmartFolder f = new SSmartFolder(id);
		f.notes = "Created by "+context.getLoggedInUserName()+" using web interface";
		JSONObject jsonData = (JSONObject)postObject;
		f.name = jsonData.getString("name", f.name);
		f.notes = jsonData.getString("notes", f.notes);
		f.groupID = jsonData.getInt("groupID", f.groupID);
		f.userID = rep.hasPermission(256, f.groupID) ? -1 : context.getLoggedInUserId();
		f.modified = System.currentTimeMillis();
		
		JSONObject jsonQueryDef = (JSONObject)jsonData.get("query");
		QueryDefinition queryDef = new QueryDefinition(jsonQueryDef);
		f.query = queryDef.toXML();
		
		rep.insertSmartFolder(f);
		SmartFolder dto = new SmartFolder(f);
		dto.canEdit = canEditFolder(context, f);
		return dto;
	}

	/**
	 * Process HTTP PUT request.
	 * @param context CatDVRequestContext
	 * @param postObject object deserialized from POST data
	 * @return object to be returned as JSON
	 * @throws Exception in case of errors
	 */
	protected Object processPut(CatDVRequestContext context, Object postObject) throws Exception {
		SQLRepository rep = context.getRepository();
		Integer smartFolderID = context.getFirstSelectorAsInteger();
		if (smartFolderID == null)
			throw new Exception("Missing 'smartFolderId' selector");
		SSmartFolder f = rep.getSmartFolder(smartFolderID);
		if (f == null)
			throw new NotFoundException(context);
		if (!canEditFolder(context, f))
			throw new Exception("Permission denied: Delete Smart Folder");
		if(!(postObject instanceof JSONObject))
			throw new Exception("Missing 'smartFolder' data");
		JSONObject jsonData = (JSONObject)postObject;
		SSmartFolder u = f;
		u.ID = smartFolderID;
			u.seqNo = jsonData.getInt("seqNo", u.seqNo);
			u.name = jsonData.getString("name", u.name);
			u.notes = jsonData.getString("notes", u.notes);
			u.groupID = jsonData.getInt("groupID", u.groupID);
			u.modified = System.currentTimeMillis();
			JSONObject jsonQueryDef = (JSONObject)jsonData.get("query");
			if (jsonQueryDef != null) {
				QueryDefinition queryDef = new QueryDefinition(jsonQueryDef);
				u.query = queryDef.toXML();
			}
			f = rep.replaceSmartFolder(u);
		if (f != null)
			throw new ServiceException("MODIFIED", "Smart Folder has been modified since data was loaded", f.seqNo);
		return new SmartFolder(rep.getSmartFolder(smartFolderID));
	}

	/**
	 * Process HTTP DELETE request.
	 * @param context CatDVRequestContext
	 * @return object to be returned as JSON
	 * @throws Exception in case of errors
	 */
	protected Object processDelete(CatDVRequestContext context) throws Exception {
		SQLRepository rep = context.getRepository();
		Integer smartFolderID = context.getFirstSelectorAsInteger();
		if (smartFolderID == null)
			throw new Exception("Missing 'smartFolderId' selector");
		SSmartFolder f = rep.getSmartFolder(smartFolderID);
		if (f == null)
			throw new NotFoundException(context);
		if (!canEditFolder(context, f))
			throw new Exception("Permission denied: Delete Smart Folder");
		rep.deleteSmartFolder(smartFolderID);
		return true;
	}
	
	private boolean canEditFolder(CatDVRequestContext context, SSmartFolder f) throws Exception {
		SQLRepository rep = context.getRepository();
		boolean canEdit = true;
		if (f.groupID >= 0 && !rep.hasPermission(256, f.groupID))
			if (f.userID != context.getLoggedInUserId())
				canEdit = false;
		return canEdit;
	}

}
