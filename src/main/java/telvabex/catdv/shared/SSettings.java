/*
 * A settings record whose value is raw bytes, tied to a user and a group. toString adds type,
 * name, userID and groupID after ID and seq, but leaves out the value bytes and modified.
 */
package telvabex.catdv.shared;

public class SSettings extends ServerObject {

	private static final long serialVersionUID = 1L;

	public short type;
	public String name;
	public byte[] value;
	public int userID;
	public int groupID;
	public long modified;

	public SSettings(int id) {
		super(id);
	}

	@Override
	void appendParams(StringBuffer buff) {
		buff.append(",type=").append(type);
		buff.append(",name=").append(name);
		buff.append(",userID=").append(userID);
		buff.append(",groupID=").append(groupID);
	}
}
