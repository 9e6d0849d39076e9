package telvabex.catdv.server.restapi.dto.security;

import telvabex.catdv.server.model.RoleSettings;
import telvabex.catdv.server.restapi.dto.BaseDTO;
import telvabex.catdv.shared.SRole;
import telvabex.common.rest.serialization.DoNotSerializeIfNull;

/**
 * A role. The handlers fill in its permissions in a group where they ask for them.
 */
public class Role extends BaseDTO
{
	public String							name;
	public String							notes;
	public boolean							advancedUI;
	@DoNotSerializeIfNull
	public String[]							permissions;

	public Role(SRole role)
	{
		super(role);
		this.name = role.name;
		this.notes = role.notes;
		this.advancedUI = role.settings != null && new RoleSettings(role.settings).advancedUI;
	}
}
