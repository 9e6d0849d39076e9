package telvabex.catdv.shared;

/**
 * A clip list as desktop clients see it (see SClipList).
 */
public class SFolder extends ServerObject {

	private static final long serialVersionUID = 1L;

	public String name;
	/** -1 when the folder belongs to no catalog. */
	public int catalogID = -1;
	public int groupID;
	public int userID;
	public String groupName;
	public int[] clipIDs;

	public SFolder(int id) {
		super(id);
	}

	@Override
	void appendParams(StringBuffer buff) {
		buff.append(",name=").append(name);
	}
}
