/*
 * An event tied to a group, user and catalog, with a start and end time and text. copy returns a
 * shallow clone.
 */
package telvabex.catdv.shared;

public class SEvent extends ServerObject implements Cloneable {

	private static final long serialVersionUID = 1L;

	public int groupID;
	public int userID;
	public int catalogID;
	public long startTime;
	public long endTime;
	public String name;
	public String notes;
	public String metadata;
	public String history;

	public SEvent(int id) {
		super(id);
	}

	public SEvent copy() {
		try {
			return (SEvent) clone();
		} catch (CloneNotSupportedException ex) { throw new Error(); }
	}
}
