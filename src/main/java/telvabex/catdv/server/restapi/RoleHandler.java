/*
 * Serves REST requests for roles and their per-group permissions. GET returns the role list, one
 * role, the groups with this role's permissions attached, or the permissions for one group. PUT
 * either edits a role's fields or sets group permissions in bulk, depending on a trailing 'groups'
 * path element. Permissions are stored as an integer bitmap and exchanged as arrays of permission
 * names, with PermissionManager converting in both directions, while role settings are kept as XML
 * through RoleSettings.
 */
package telvabex.catdv.server.restapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.model.RoleSettings;
import telvabex.catdv.server.restapi.dto.security.Group;
import telvabex.catdv.server.restapi.dto.security.Role;
import telvabex.catdv.server.restapi.logic.PermissionManager;
import telvabex.catdv.shared.SGroup;
import telvabex.catdv.shared.SRole;
import telvabex.catdv.shared.SRolePermission;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.PostData;
import telvabex.common.rest.ResultSorter;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.serialization.JSONArray;
import telvabex.common.rest.serialization.JSONObject;

public class RoleHandler extends SerializedRequestHandler<CatDVRestRequestContext>{
		
	@Override
	protected Object processGet(CatDVRestRequestContext context) throws Exception {
		
		SQLRepository repository = context.getRepository();
		
		String[] pathElements = context.getPathElements();
		String firstSelector = context.getFirstSelector();
		if (firstSelector==null) {
			List<SRole> sRoles = repository.getRoles(-1);
			List<Role> roles =  new ArrayList<Role>();
			for(SRole sRole:sRoles)
				roles.add(new Role(sRole));

			ResultSorter.sort(context,roles);
			return roles;
			
		}
		if (pathElements.length==2) {
			Integer roleID = context.getFirstSelectorAsInteger();
			if (pathElements.length==2) {
				SRole sRole = repository.getRole(roleID);
				if (sRole==null) throw new NotFoundException(context);
				return new Role(sRole);				
			}			
			throw new NotFoundException(context);
		}
		else if (pathElements.length==3 && pathElements[2].equalsIgnoreCase("groups") ) {
			boolean allGroups = context.getBooleanParameter("allGroups", true);
			Integer roleID = context.getFirstSelectorAsInteger();
			
			List<SRolePermission> sPermissions = PermissionsData.getRolePermissions(context, roleID,-1);
			// Maps group ID to this role's permission bitmap so each listed group can pick up its
			// own entry; a group with no entry gets null from the lookup.
			Map<Integer,Integer> permissionLookup = new HashMap<Integer,Integer>();
			for(SRolePermission sPermission:sPermissions) permissionLookup.put(sPermission.groupID, sPermission.permissions);
			
			// With allGroups (default true) the lookup is given -1; when it is false, it is given
			// the current user's ID instead.
			SGroup[] sGroups = PermissionsData.getGroupsForUser(context, allGroups?-1:context.getCurrentUserID());
			List<Group> groups =  new ArrayList<Group>();
			for(SGroup sGroup:sGroups) {
				Group group = new Group(sGroup);
				Set<String> permissionSet = PermissionManager.convertBitmapToPermissionSet(permissionLookup.get(group.ID));
				// A null permission set leaves the group's permissions null rather than an empty
				// array.
				group.permissions = permissionSet!=null?permissionSet.toArray(new String[permissionSet.size()]):null;
				groups.add(group);
			}
			return groups;
		} 
		else if (pathElements.length==3 && pathElements[2].equalsIgnoreCase("permissions") ) {
			
			Integer groupID = context.getIntegerParameter("groupID");
			if (groupID==null) throw new Exception("Missing required parameter 'groupID'");
			int roleID = context.getFirstSelectorAsInteger();
			
			List<SRolePermission> sRolePermission = repository.getRolePermissions(roleID, groupID);
			// Only the first matching row is used; no row, or a bitmap that converts to null,
			// gives an empty array rather than null.
			if (sRolePermission.size()>0) {
				Set<String> permissionSet = PermissionManager.convertBitmapToPermissionSet(sRolePermission.get(0).permissions);
				if (permissionSet!=null) return permissionSet.toArray(new String[permissionSet.size()]);
			}
			return new String[] {};
		} else {
			// Any other path shape under a role is rejected.
			throw new UnsupportedOperationException();
		}
	}
	
	
	@Override
	protected Object processPost(CatDVRestRequestContext context, PostData postData) throws Exception {

		JSONObject jsonRole = postData.getJSONObject();		
		SRole sRole = new SRole(-1);
		sRole.name = jsonRole.getString("name");
		sRole.notes = jsonRole.getString("notes");
		
		//-- create settings
		sRole.settings = null;
		// Settings start from a fresh RoleSettings, so only advancedUI is taken from the body
		// (default false) and everything else keeps RoleSettings' defaults before being serialized
		// to XML.
		RoleSettings roleSettings = new RoleSettings();
		roleSettings.advancedUI = jsonRole.getBoolean("advancedUI",false);
		sRole.settings = roleSettings.toXML();
				
		return PermissionsData.saveRole(context, sRole);
	}
		
	@Override
	protected Object processPut(CatDVRestRequestContext context, PostData postData) throws Exception {

		String[] pathElements = context.getPathElements();
		
		Integer roleID = context.getFirstSelectorAsInteger(); 
		if (roleID == null) throw new IllegalArgumentException("Missing 'roleId' selector");
		
		SRole sRole = PermissionsData.getRole(context, roleID);
		if (sRole==null) throw new NotFoundException(context);
		
		// A third path element 'groups' switches PUT to bulk permission editing; the role must
		// still exist, which is checked above.
		if (pathElements.length==3 && pathElements[2].equalsIgnoreCase("groups") ) {
			JSONArray jsonRoles = postData.getJSONArray();
			// Each element names a group by ID; a permissions array sets that group's bitmap,
			// while an absent one deletes the role's entry for the group. For example,
			// [{ID:3,permissions:[...]},{ID:5}] sets group 3, deletes group 5 and returns 2.
			for(int i=0;i<jsonRoles.size();i++) {
				
				JSONObject jsonRole = (JSONObject)jsonRoles.get(i);
				Integer groupID = jsonRole.getMandatoryInteger("ID");
				JSONArray jsonPermissions = jsonRole.getJSONArray("permissions");
				if (jsonPermissions!=null ) PermissionsData.setRolePermission(context, roleID,groupID, convertJsonPermissionsToToBitmap(jsonPermissions) );
				else PermissionsData.deleteRolePermission(context, roleID, groupID);
			}
			
			return jsonRoles.size();
		}	
		else {
			JSONObject jsonRole = postData.getJSONObject();		
			// Each field falls back to its current value, so a body that omits name, notes or
			// advancedUI leaves them unchanged; settings are parsed from the stored XML so other
			// settings survive the rewrite.
			sRole.name = jsonRole.getString("name",sRole.name);
			sRole.notes = jsonRole.getString("notes",sRole.notes);
			
			//-- update settings
			RoleSettings roleSettings = new RoleSettings(sRole.settings);
			roleSettings.advancedUI = jsonRole.getBoolean("advancedUI", roleSettings.advancedUI);
			sRole.settings = roleSettings.toXML();
			
			return PermissionsData.saveRole(context, sRole);
		}
	}
	
	@Override
	protected Object processDelete(CatDVRestRequestContext context) throws Exception {
		
		Integer roleId = context.getFirstSelectorAsInteger(); 
		if (roleId == null) throw new IllegalArgumentException("Missing 'roleId' selector");
		
		SRole sRole = PermissionsData.getRole(context, roleId);
		if (sRole==null) throw new NotFoundException(context);
		
		PermissionsData.deleteRole(context, roleId);
		// Reports one deleted role; a missing role has already thrown NotFoundException.
		return 1;
	}	

	
	private int convertJsonPermissionsToToBitmap(JSONArray jsonPermissions) {
		// Collecting into a set drops duplicate names before the bitmap is built; each element is
		// cast to String, so a non-string entry throws ClassCastException.
		Set<String> permissionSet = new HashSet<String>();
		for(Object permission:jsonPermissions) permissionSet.add((String)permission);
		return PermissionManager.convertPermissionSetToBitmap(permissionSet);
	}
		
}
