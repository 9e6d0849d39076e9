/*
 * Ties a role and a group to a permissions int; it is plain Serializable, not a ServerObject, so
 * it has no ID.
 */
package telvabex.catdv.shared;

import java.io.Serializable;

public class SRolePermission implements Serializable {

	private static final long serialVersionUID = 1L;

	public int roleID;
	public int groupID;
	public int permissions;
}
