/*
 * A clip list kept in the clipList table, which converts to and from the SFolder form that desktop
 * clients use. SFolder writes a missing catalog as -1; this class writes it as null.
 */
package telvabex.catdv.shared;

import telvabex.common.data.annotations.DbColumn;
import telvabex.common.data.annotations.DbTable;

@DbTable(name = "clipList", hasSeqNo = true)
public class SClipList extends ServerObject {

	private static final long serialVersionUID = 1L;

	@DbColumn
	public String name;
	/** Null when the list belongs to no catalog. */
	@DbColumn
	public Integer catalogID;
	@DbColumn
	public int groupID;
	@DbColumn
	public int userID;

	public String groupName;
	public int[] clipIDs;

	public SClipList() {
		super(-1);
	}

	public SClipList(SFolder folder) {
		super(folder.ID);
		seqNo = folder.seqNo;
		name = folder.name;
		// Any catalog ID of zero or below becomes null. For example, a folder with catalogID 0
		// comes back from toSFolder as -1.
		catalogID = folder.catalogID > 0 ? Integer.valueOf(folder.catalogID) : null;
		groupID = folder.groupID;
		userID = folder.userID;
		// The clip ID array is shared between the two objects, not copied.
		clipIDs = folder.clipIDs;
	}

	public SFolder toSFolder() {
		SFolder folder = new SFolder(ID);
		folder.seqNo = seqNo;
		folder.name = name;
		folder.catalogID = catalogID != null ? catalogID.intValue() : -1;
		folder.groupID = groupID;
		folder.userID = userID;
		folder.groupName = groupName;
		folder.clipIDs = clipIDs;
		return folder;
	}

	@Override
	void appendParams(StringBuffer buff) {
		buff.append(",name=").append(name);
		buff.append(",catalogID=").append(catalogID);
	}
}
