/*
 * The choice list of a field, kept in the picklist table and linked by fieldDefID or attributeID.
 * It has flags for extending, sorting, locking and saving values.
 */
package telvabex.catdv.shared;

import telvabex.common.data.annotations.DbColumn;
import telvabex.common.data.annotations.DbTable;

@DbTable(name = "picklist", hasSeqNo = false)
public class SPicklist extends ServerObject {

	private static final long serialVersionUID = 1L;

	@DbColumn
	public Integer fieldDefID;
	@DbColumn
	public String attributeID;
	@DbColumn
	public boolean isExtensible;
	@DbColumn
	public boolean isKeptSorted;
	@DbColumn
	public boolean isLocked;
	@DbColumn
	public boolean savesValues;
	@DbColumn
	public String linkedField;
	/** The values, one a line. */
	@DbColumn
	public String packedValues;

	/**
	 * Has no DbColumn annotation, unlike packedValues.
	 */
	public String[] values;

	public SPicklist() {
		super(-1);
	}
}
