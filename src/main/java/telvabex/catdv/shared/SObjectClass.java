/*
 * A class of object kept in the objectClass table, with an identifier, a display name and a
 * built-in flag.
 */
package telvabex.catdv.shared;

import telvabex.common.data.annotations.DbColumn;
import telvabex.common.data.annotations.DbTable;

@DbTable(name = "objectClass", hasSeqNo = false)
public class SObjectClass extends ServerObject {

	private static final long serialVersionUID = 1L;

	@DbColumn
	public String identifier;
	@DbColumn
	public String name;
	@DbColumn
	public boolean isBuiltIn;

	public SObjectClass() {
		super(-1);
	}
}
