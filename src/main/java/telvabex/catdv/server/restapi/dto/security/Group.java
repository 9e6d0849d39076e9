package telvabex.catdv.server.restapi.dto.security;

import java.util.Set;

import telvabex.catdv.server.model.AccessControlList;
import telvabex.catdv.server.restapi.dto.BaseDTO;
import telvabex.catdv.server.restapi.logic.PermissionManager;
import telvabex.catdv.shared.SGroup;
import telvabex.common.rest.serialization.DoNotSerializeIfNull;

/**
 * A group, with the permissions its members get by default. The handlers fill in a role's
 * permissions in the group where they ask for them.
 */
public class Group extends BaseDTO
{
	public String							name;
	public String							notes;
	public String[]							defaultPermissions;
	@DoNotSerializeIfNull
	public AccessControlList				acl;
	@DoNotSerializeIfNull
	public String[]							permissions;

	public Group(SGroup group)
	{
		super(group);
		this.name = group.name;
		this.notes = group.notes;
		Set<String> defaults = PermissionManager.convertBitmapToPermissionSet(group.defaultPerms);
		this.defaultPermissions = defaults.toArray(new String[defaults.size()]);
		this.acl = group.acl != null ? new AccessControlList(group.acl) : null;
	}
}
