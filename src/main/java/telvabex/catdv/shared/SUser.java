package telvabex.catdv.shared;

public class SUser extends ServerObject {

	private static final long serialVersionUID = 1L;

	/** The built-in user (row 0), who has no access restrictions. */
	public static final SUser SYSTEM_USER = new SUser(0, "System");

	public String name;
	public String notes;
	/** Hash of the password. */
	public int password;
	public int roleID;

	public String roleName;
	public SField[] fields;

	public SUser(int id) {
		super(id);
	}

	private SUser(int id, String name) {
		super(id);
		this.name = name;
		this.roleID = -1;
	}

	@Override
	void appendParams(StringBuffer buff) {
		buff.append(",name=").append(name);
		buff.append(",roleID=").append(roleID);
	}
}
