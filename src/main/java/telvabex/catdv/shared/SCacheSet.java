package telvabex.catdv.shared;

import telvabex.common.data.annotations.DbColumn;
import telvabex.common.data.annotations.DbTable;

/**
 * The version of one set of cached data, raised whenever the data changes.
 */
@DbTable(name = "cacheSet", hasSeqNo = false)
public class SCacheSet extends ServerObject {

	private static final long serialVersionUID = 1L;

	@DbColumn
	public Integer version;

	public SCacheSet() {
		super(-1);
	}
}
