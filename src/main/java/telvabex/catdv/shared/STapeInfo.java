/*
 * Holds one tape's logged details plus counts derived from its clips. isBlank tells whether
 * anything beyond the name was logged, copy gives a field-by-field duplicate, and toString shows
 * only the tape name.
 */
package telvabex.catdv.shared;

public class STapeInfo extends ServerObject implements Cloneable {

	private static final long serialVersionUID = 1L;

	public String tapeName;
	public int groupID;
	public String description;
	public String notes;
	public String location;
	public String format;
	public String history;
	public String reelNumber;
	public String videographer;
	public String project;
	public String status;
	public String subject;
	public String media;
	public long whenCreated;
	public long whenLogged;
	public long whenModified;

	// Worked out from the clips on the tape
	public int numClips;
	public long minGMTDate;
	public long maxGMTDate;

	public STapeInfo(int id) {
		super(id);
	}

	/**
	 * True when nothing has been logged about the tape beyond its name.
	 */
	public boolean isBlank() {
		// tapeName and history are not in this list, so a tape that has only history text still
		// counts as blank. A whitespace-only value such as "  " trims to length 0 and counts as
		// empty.
		String[] values = { description, notes, location, format, reelNumber, videographer, project, status, subject, media };
		for (String value : values) {
			if (value != null && value.trim().length() > 0) return false;
		}
		return true;
	}

	public STapeInfo copy() {
		try {
			// A shallow clone is enough, because every field here and in ServerObject is a String
			// or a primitive. Since the class implements Cloneable, the catch is not expected to
			// run.
			return (STapeInfo) clone();
		} catch (CloneNotSupportedException ex) { throw new Error(); }
	}

	@Override
	void appendParams(StringBuffer buff) {
		buff.append(",tapeName=").append(tapeName);
	}
}
