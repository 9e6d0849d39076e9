/*
 * A user group with notes, a default permission bitmap and an access list. Only SYSTEM_GROUP uses
 * the private named constructor.
 */
package telvabex.catdv.shared;

public class SGroup extends ServerObject {

	private static final long serialVersionUID = 1L;

	/** The only group of a workgroup server (row 0). */
	public static final SGroup SYSTEM_GROUP = new SGroup(0, "System");

	public String name;
	public String notes;
	public int defaultPerms;
	public String acl;

	public SGroup(int id) {
		super(id);
	}

	private SGroup(int id, String name) {
		super(id);
		this.name = name;
	}

	@Override
	void appendParams(StringBuffer buff) {
		buff.append(",name=").append(name);
	}
}
