/*
 * A saved query, held as XML text, with its owner IDs. toString leaves groupName out and adds only
 * name and groupID, e.g. SSmartFolder[ID=4,seq=1,name=Recent,groupID=2].
 */
package telvabex.catdv.shared;

public class SSmartFolder extends ServerObject {

	private static final long serialVersionUID = 1L;

	public String name;
	public String notes;
	public int userID;
	public int groupID;
	public long modified;
	/** The query, as XML. */
	public String query;

	public String groupName;

	public SSmartFolder(int id) {
		super(id);
	}

	@Override
	void appendParams(StringBuffer buff) {
		buff.append(",name=").append(name);
		buff.append(",groupID=").append(groupID);
	}
}
