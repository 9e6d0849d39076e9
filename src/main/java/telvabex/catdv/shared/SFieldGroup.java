/*
 * A named group of field definitions for one object class, kept in the fieldGroup table, with
 * details of where it came from and a packed visibility string.
 */
package telvabex.catdv.shared;

import telvabex.common.data.annotations.DbColumn;
import telvabex.common.data.annotations.DbTable;

@DbTable(name = "fieldGroup", hasSeqNo = false)
public class SFieldGroup extends ServerObject {

	private static final long serialVersionUID = 1L;

	@DbColumn
	public String name;
	@DbColumn
	public String description;
	@DbColumn
	public int objectClassID;
	@DbColumn
	public String identifierPrefix;
	@DbColumn
	public Integer originType;
	@DbColumn
	public String originInfo;
	@DbColumn
	public String visibility;

	public SFieldGroup() {
		super(-1);
	}

	public SFieldGroup(int id) {
		super(id);
	}

	/**
	 * The rules packed in visibility, or null when it is not set.
	 */
	public SVisibilityRules getVisibilityRules() {
		// A new SVisibilityRules is built on every call, so callers never share one instance.
		return visibility != null ? new SVisibilityRules(visibility) : null;
	}

	/**
	 * Appends the name and the object class ID, each after a comma.
	 */
	@Override
	void appendParams(StringBuffer buff) {
		buff.append(",name=").append(name);
		buff.append(",objectClassID=").append(objectClassID);
	}
}
