/*
 * Serves REST requests on groups. GET lists the groups visible to the current user, fetches one
 * group, or lists roles with the permissions each holds in a group, and it passes settings paths
 * to GroupHandler_Settings. POST creates a group, PUT updates either a group's details or its
 * per-role permissions, and DELETE removes a group. Permission names arriving as JSON are packed
 * into an int bitmap through PermissionManager, and bitmaps are turned back into name sets on the
 * way out. PUT and DELETE load the group before writing, so an unknown ID raises NotFoundException
 * and nothing is changed.
 */
package telvabex.catdv.server.restapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.server.model.AccessControlList;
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

public class GroupHandler extends SerializedRequestHandler<CatDVRestRequestContext>
{
	@Override
	protected Object processGet(CatDVRestRequestContext context) throws Exception
	{
		String[] pathElements = context.getPathElements();

		// #/groups - get all groups
		if (pathElements.length <= 1)
		{
			Integer userId = context.getCurrentUserID();
			// With no current user, -1 is passed as the user ID.
			SGroup[] sGroups = PermissionsData.getGroupsForUser(context, (userId!=null ? userId.intValue() : -1));
			
			List<Group> groups = new ArrayList<Group>();
			for (SGroup sGroup : sGroups)
			{
				groups.add(new Group(sGroup));
			}
			// Sorting runs on the Group DTOs after conversion, using whatever sort parameters the
			// request context carries.
			ResultSorter.sort(context, groups);
			return groups;
		}

		// #/groups/:groupId - get a group by ID
		else if (pathElements.length == 2)
		{
			Integer groupID = context.getFirstSelectorAsInteger();
			if (pathElements.length==2)
			{
				SGroup sGroup = PermissionsData.getGroup(context, groupID);
				if (sGroup==null) throw new NotFoundException(context);
				return new Group(sGroup);
			}
			throw new NotFoundException(context);
		}
		
		// #/groups/:groupId/roles - get roles for a group
		else if (pathElements.length==3 && pathElements[2].equalsIgnoreCase("roles"))
		{

			// allRoles defaults to true, so by default every role is listed; roles with no entry
			// for this group then come back with null permissions.
			boolean allRoles = context.getBooleanParameter("allRoles", true);

			Integer groupID = context.getFirstSelectorAsInteger();

			// load the role permissions
			List<SRolePermission> sRolePermissions = PermissionsData.getRolePermissions(context, -1, groupID);
			// Maps role ID to that role's permission bitmap in this group; if a role ID appears
			// twice in the list, the later bitmap wins.
			Map<Integer,Integer> permissionLookup = new HashMap<Integer,Integer>();
			for (SRolePermission sRolePermission : sRolePermissions)
			{
				permissionLookup.put(sRolePermission.roleID, sRolePermission.permissions);
			}

			// get the roles, restricted to the group if the all roles parameter is not set
			List<SRole> sRoles = PermissionsData.getRoles(context,(allRoles ? -1 : groupID.intValue()));
			List<Role> roles = new ArrayList<Role>();
			for (SRole sRole : sRoles)
			{
				Role role = new Role(sRole);
				// A role missing from permissionLookup passes null here, and the next line turns a
				// null set into null permissions rather than an empty array.
				Set<String> permissionSet = PermissionManager.convertBitmapToPermissionSet(permissionLookup.get(role.ID));
				role.permissions = (permissionSet!=null ? permissionSet.toArray(new String[permissionSet.size()]) : null);
				roles.add(role);
			}

			return roles;
		}
		
		// #/groups/:groupId/settings - get settings for a group
		else if (pathElements.length>3 && pathElements[2].equalsIgnoreCase("settings"))
		{
			// Only paths with more than three elements reach this branch, so a bare
			// /groups/:groupId/settings falls through to NotFoundException.
			GroupHandler_Settings settingshandler = new GroupHandler_Settings();
			return settingshandler.processSettingsRequest(context);
		}

		throw new NotFoundException(context);
	}
	
	@Override
	protected Object processPost(CatDVRestRequestContext context, PostData postData)
			throws Exception
	{
		JSONObject jsonGroup = postData.getJSONObject();
		String name = jsonGroup.getString("name");
		String notes = jsonGroup.getString("notes");
		// A new group gets 0 as its default permissions when "defaultPermissions" is absent from
		// the body.
		int defaultPerms = getDefaultPermissions(jsonGroup, 0);		
		return PermissionManager.createGroup(context, name, notes, defaultPerms);
	}
	
	@Override
	protected Object processPut(CatDVRestRequestContext context, PostData postData) throws Exception
	{
		String[] pathElements = context.getPathElements();

		Integer groupID = context.getFirstSelectorAsInteger();
		// Both PUT forms below need the group ID, and the group must exist before either one
		// writes.
		if (groupID==null) throw new IllegalArgumentException("Missing 'groupId' selector");

		SGroup sGroup = PermissionsData.getGroup(context, groupID);
		if (sGroup==null) throw new NotFoundException(context);

		// update permissions on each supplied role
		if (pathElements.length==3 && pathElements[2].equalsIgnoreCase("roles"))
		{
			JSONArray jsonRoles = postData.getJSONArray();
			for(int i=0; i<jsonRoles.size(); i++)
			{
				JSONObject jsonRole = (JSONObject)jsonRoles.get(i);
				int roleID = jsonRole.getMandatoryInteger("ID");

				JSONArray jsonPermissions = jsonRole.getJSONArray("permissions");
				// A present array replaces the role's bitmap for this group, and an empty array
				// stores the bitmap of an empty set. An absent array deletes the role's entry for
				// the group instead.
				if (jsonPermissions!=null)
				{
					PermissionsData.setRolePermission(context, roleID, groupID, convertJsonPermissionsToToBitmap(jsonPermissions));
				}
				else
				{
					PermissionsData.deleteRolePermission(context, roleID, groupID);
				}
			}
			// The reply is the number of role entries in the request body, not a count of rows
			// changed.
			return jsonRoles.size();
		}

		// update group details
		else
		{
			JSONObject jsonGroup = postData.getJSONObject();
			// Each field falls back to its current value, so PUT works as a partial update; the
			// ACL is replaced only when "acl" is present.
			sGroup.name = jsonGroup.getString("name", sGroup.name);
			sGroup.notes = jsonGroup.getString("notes", sGroup.notes);
			sGroup.defaultPerms = getDefaultPermissions(jsonGroup, sGroup.defaultPerms);
			JSONArray jsonAcl = jsonGroup.getJSONArray("acl");
			if (jsonAcl!=null) sGroup.acl = AccessControlList.toACL(jsonAcl);

			return PermissionsData.saveGroup(context, sGroup);
		}
	}

	/**
	 * Example: an omitted "defaultPermissions" keeps existingPermissions, while [] yields the
	 * bitmap of an empty set, so the two cases differ.
	 */
	private int getDefaultPermissions(JSONObject jsonGroup, int existingPermissions)
	{
		JSONArray jsonPermissions = jsonGroup.getJSONArray("defaultPermissions");
		if (jsonPermissions!=null)
		{
			return convertJsonPermissionsToToBitmap(jsonPermissions);
		}
		else
		{
			return existingPermissions;
		}
	}

	/**
	 * Each element is cast to String, so a non-string element throws ClassCastException. Duplicate
	 * names collapse in the set.
	 */
	private int convertJsonPermissionsToToBitmap(JSONArray jsonPermissions)
	{
		Set<String> permissionSet = new HashSet<String>();
		for (Object permission : jsonPermissions)
		{
			permissionSet.add((String)permission);
		}
		return PermissionManager.convertPermissionSetToBitmap(permissionSet);
	}

	@Override
	protected Object processDelete(CatDVRestRequestContext context) throws Exception
	{
		Integer groupId = context.getFirstSelectorAsInteger();
		if (groupId == null) throw new IllegalArgumentException("Missing 'groupId' selector");
	
		// Looking the group up first turns an unknown ID into NotFoundException instead of a
		// silent delete.
		SGroup sGroup = PermissionsData.getGroup(context, groupId);
		if (sGroup==null) throw new NotFoundException(context);
		
		PermissionsData.deleteGroup(context, groupId);
		// Always returns 1 as the count of deleted groups once deleteGroup returns.
		return 1;
	}
	

}
