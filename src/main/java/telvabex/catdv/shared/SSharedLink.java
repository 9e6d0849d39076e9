/*
 * Maps one row of the sharedLink table. Because clipID is an Integer, a NULL column reads back as
 * null and a null is written as an INTEGER NULL, while the primitive long dates read NULL as 0.
 */
package telvabex.catdv.shared;

import telvabex.common.data.annotations.DbColumn;
import telvabex.common.data.annotations.DbTable;

@DbTable(name = "sharedLink", hasSeqNo = false)
public class SSharedLink extends ServerObject {

	private static final long serialVersionUID = 1L;

	/** The unguessable key in the link's URL. */
	@DbColumn
	public String uid;
	@DbColumn
	public Integer clipID;
	/** "orig" or "proxy". */
	@DbColumn
	public String mediaType;
	@DbColumn
	public String createdBy;
	@DbColumn
	public long createdDate;
	@DbColumn
	public long expiryDate;

	public SSharedLink() {
		super(-1);
	}
}
