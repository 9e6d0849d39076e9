/*
 * A user-defined object in the customObject table, with its class, name and creation and
 * modification times. Its field values are not a column.
 */
package telvabex.catdv.shared;

import telvabex.common.data.annotations.DbColumn;
import telvabex.common.data.annotations.DbTable;

@DbTable(name = "customObject", hasSeqNo = false)
public class SCustomObject extends ServerObject {

	private static final long serialVersionUID = 1L;

	@DbColumn
	public Integer objectClassID;
	@DbColumn
	public String name;
	@DbColumn
	public long createdDate;
	@DbColumn
	public long lastModifiedDate;

	public SField[] fields;

	public SCustomObject() {
		super(-1);
	}
}
