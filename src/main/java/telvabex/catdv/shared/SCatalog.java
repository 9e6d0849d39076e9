/*
 * A catalog as a serializable server object. Its own settings, times and flags come first,
 * followed by summary values the server fills in, such as clip counts, tapes and date ranges.
 */
package telvabex.catdv.shared;

public class SCatalog extends ServerObject implements Cloneable {

	private static final long serialVersionUID = 1L;

	public int userID;
	public int groupID;
	public String name;
	public String whoCreated;
	public String whoSaved;
	public String owner;
	public String comment;
	public long whenCreated;
	public long whenExtended;
	public long whenSaved;
	public long whenPublished;
	public boolean readOnly;
	public boolean readProtected;
	public int password;
	public String version;

	// Not stored in the catalog row
	public String info;
	public String groupName;
	public String userName;
	public int numClips;
	public String clipTypes;
	public String tapes;
	public long minGMTDate;
	public long maxGMTDate;
	public long minFileDate;
	public long maxFileDate;
	public SField[] fields;

	public SCatalog(int id) {
		super(id);
	}

	/**
	 * Clone cannot fail because the class is Cloneable, so the catch only turns the checked
	 * exception into an Error. The copy is shallow, so the fields array stays shared.
	 */
	public SCatalog copy() {
		try {
			return (SCatalog) clone();
		} catch (CloneNotSupportedException ex) { throw new Error(); }
	}

	/**
	 * Appends the name and group ID, each after a comma.
	 */
	@Override
	void appendParams(StringBuffer buff) {
		buff.append(",name=").append(name);
		buff.append(",groupID=").append(groupID);
	}
}
