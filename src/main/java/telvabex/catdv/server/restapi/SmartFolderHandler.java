/*
 * Exposes smart folders, each holding a query and a group ID, through REST, and delegates storage
 * and permission checks to QueryData and PermissionsData. Incoming JSON query definitions are
 * parsed into QueryDefinition and stored as XML through SmartFolder.toXML. Outgoing folders are
 * converted with SmartFolder.toSmartFolder. List and create responses carry a canEdit flag, and
 * updates and deletes are refused unless canEditSmartFolder allows them.
 */
package telvabex.catdv.server.restapi;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.server.data.QueryData;
import telvabex.catdv.server.restapi.dto.query.QueryDefinition;
import telvabex.catdv.server.restapi.dto.query.SmartFolder;
import telvabex.catdv.shared.SSmartFolder;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.PostData;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.serialization.JSONObject;

public class SmartFolderHandler extends SerializedRequestHandler<CatDVRestRequestContext> {
	
	@Override
	protected Object processGet(CatDVRestRequestContext context) throws Exception {
		String firstSelector = context.getFirstSelector();
		if(firstSelector == null) {
			SSmartFolder[] sSmartFolders = QueryData.getSmartFolders(context, true);
			
			List<SmartFolder> smartFolders = new ArrayList<>();
			if (sSmartFolders != null) {
				for (SSmartFolder sSmartFolder: sSmartFolders) {
					// A folder whose conversion or edit check throws is left out of the list, so
					// one bad folder does not fail the whole request.
					try {
						SmartFolder smartFolder = SmartFolder.toSmartFolder(context, sSmartFolder);
						smartFolder.canEdit = QueryData.canEditSmartFolder(context, sSmartFolder);
						smartFolders.add(smartFolder);
					}
					catch (Exception e) {
					}
				}
			}
			
			return smartFolders;			
		}
		else {
			int smartFolderId = context.getFirstSelectorAsInteger();
			SSmartFolder sSmartFolder= QueryData.getSmartFolder(context, smartFolderId, true);
			if (sSmartFolder != null) {				
				// A single fetch is returned without canEdit being set.
				return SmartFolder.toSmartFolder(context, sSmartFolder);
			}
			else {
				throw new NotFoundException(context);
			}
		}
	}
	
	@Override
	protected Object processPost(CatDVRestRequestContext context, PostData postData) throws Exception {
		JSONObject jsonSmartFolder = postData.getJSONObject();

		// A query is required on create and is checked before anything is built.
		if (jsonSmartFolder.get("query") == null) {
			throw new IllegalArgumentException("Missing SmartFolder.query");
		}
		
		// -1 is a placeholder ID until saveSmartFolder returns the assigned one.
		SSmartFolder sSmartFolder = new SSmartFolder(-1);
		// These default notes survive only when the body has no notes, because the next notes
		// assignment falls back to them.
		sSmartFolder.notes = "Created by " + context.getCurrentUserName() + " using web interface";
		sSmartFolder.name = jsonSmartFolder.getString("name");
		sSmartFolder.notes = jsonSmartFolder.getString("notes", sSmartFolder.notes);
		sSmartFolder.groupID = jsonSmartFolder.getMandatoryInteger("groupID");
		// A user with sysadmin permission for the group stores the folder with userID -1; anyone
		// else becomes its owner, so a non-admin user 42 gets userID 42.
		sSmartFolder.userID = PermissionsData.hasSysAdminPermission(context, sSmartFolder.groupID) ? -1 : context.getCurrentUserID();
		sSmartFolder.modified = System.currentTimeMillis();
		
		JSONObject jsonQueryDefinition = (JSONObject) jsonSmartFolder.get("query");
		QueryDefinition queryDefinition = new QueryDefinition(jsonQueryDefinition);
		sSmartFolder.query = SmartFolder.toXML(context, queryDefinition);

		// The returned ID is written back so that the response and the canEdit check below see the
		// saved folder.
		sSmartFolder.ID = QueryData.saveSmartFolder(context, sSmartFolder);

		SmartFolder smartFolder = SmartFolder.toSmartFolder(context, sSmartFolder);
		smartFolder.canEdit = QueryData.canEditSmartFolder(context, sSmartFolder);
		return smartFolder;
	}
	
	@Override
	protected Object processPut(CatDVRestRequestContext context, PostData postData) throws Exception {
		Integer smartFolderId = context.getFirstSelectorAsInteger();
		if (smartFolderId == null) {
			throw new IllegalArgumentException("Missing 'smartFolderId' selector");
		}
				
		SSmartFolder sSmartFolder = QueryData.getSmartFolder(context, smartFolderId, true);
		
		if (sSmartFolder == null) {
			throw new NotFoundException(context);
		}
		else {
			// Permission is checked before the body is read, so nothing is changed when the check
			// fails.
			if (!QueryData.canEditSmartFolder(context, sSmartFolder)) {
				throw new SecurityException("Permission denied: Delete Smart Folder");
			}

			JSONObject jsonSmartFolder = postData.getJSONObject();
			// Each field keeps its stored value when absent from the body, which allows partial
			// updates.
			sSmartFolder.seqNo = jsonSmartFolder.getInt("seqNo", sSmartFolder.seqNo);
			sSmartFolder.name = jsonSmartFolder.getString("name", sSmartFolder.name);
			sSmartFolder.notes = jsonSmartFolder.getString("notes", sSmartFolder.notes);
			sSmartFolder.groupID = jsonSmartFolder.getInt("groupID", sSmartFolder.groupID);
			sSmartFolder.modified = System.currentTimeMillis();
			
			JSONObject jsonQueryDefinition = (JSONObject) jsonSmartFolder.get("query");
			// The query is replaced only when the body supplies one.
			if (jsonQueryDefinition != null) {
				QueryDefinition queryDefinition = new QueryDefinition(jsonQueryDefinition);
				sSmartFolder.query = SmartFolder.toXML(context, queryDefinition);
			}
			
			QueryData.saveSmartFolder(context, sSmartFolder);
			
			// The folder is reloaded after saving so the response shows the stored state; canEdit
			// is not set here.
			return SmartFolder.toSmartFolder(context, QueryData.getSmartFolder(context, smartFolderId, true));
		}
	}
	
	@Override
	protected Object processDelete(CatDVRestRequestContext context) throws Exception {		
		Integer smartFolderId = context.getFirstSelectorAsInteger();
		if (smartFolderId == null) {
			throw new IllegalArgumentException("Missing 'smartFolderId' selector");
		}
		
		//load smartFolder to check permission
		SSmartFolder sSmartFolder = QueryData.getSmartFolder(context, smartFolderId, false);
		
		if (sSmartFolder != null) {
			if (!QueryData.canEditSmartFolder(context, sSmartFolder)) {
				throw new IllegalArgumentException("Permission denied: Delete Smart Folder");
			}
			QueryData.deleteSmartFolder(context, smartFolderId);
			// The response is true once the delete call returns.
			return true;
		}
		else {
			throw new NotFoundException(context);
		}
	}

}
