/*
 * A permission bitmap granted to one user within one group.
 */
package telvabex.catdv.shared;

import java.io.Serializable;

public class SPermission implements Serializable {

	private static final long serialVersionUID = 1L;

	public int userID;
	public int groupID;
	public int permissions;
}
