package telvabex.catdv.shared;

public class SClip extends ServerObject implements Cloneable {

	private static final long serialVersionUID = 1L;

	public int catalogID;
	public int userID;
	public int pos;
	public String clipref;
	public String name;
	public String tape;
	public String tapeInfo;
	public String bin;
	public int inFrame;
	public int outFrame;
	public int in2Frame;
	public int out2Frame;
	public short tcFmt;
	public int importSourceID;
	public short typeID;
	public String type;
	public String seqNum;
	public String transition;
	public long modifyDate;
	public String notes;
	public long recDate;
	public String error;
	public String dvInfo;
	public long dvRecdate;
	public int dvtc;
	public int sourceMediaID;
	public int posterID;
	public boolean mark;
	public boolean hidden;
	public short orientation;
	public char good;
	public String clockAdjust;
	public long gmtDate;
	public String format;
	public String status;
	public String history;
	public String bigNotes;
	public int eventID;
	public short rating;
	public int protection;

	// Kept in other tables
	public String events;
	public String[] userFields;
	public SField[] fields;
	public SMarker[] markers;

	public SClip() {
		super(-1);
	}

	public SClip(int id) {
		super(id);
	}

	/**
	 * Grows userFields so that it holds at least n entries (user field n is userFields[n-1]).
	 */
	public void ensureUserCapacity(int n) {
		if (userFields == null) {
			userFields = new String[n];
		} else if (userFields.length < n) {
			String[] newFields = new String[n];
			System.arraycopy(userFields, 0, newFields, 0, userFields.length);
			userFields = newFields;
		}
	}

	/**
	 * The copy has its own userFields, fields and markers arrays, so that changes to them leave
	 * this clip as it was; the elements themselves are shared.
	 */
	public SClip copy() {
		try {
			SClip c = (SClip) clone();
			if (userFields != null) c.userFields = userFields.clone();
			if (fields != null) c.fields = fields.clone();
			if (markers != null) c.markers = markers.clone();
			return c;
		} catch (CloneNotSupportedException ex) { throw new Error(); }
	}

	@Override
	void appendParams(StringBuffer buff) {
		buff.append(",name=").append(name);
		buff.append(",catalogID=").append(catalogID);
		buff.append(",sourceMediaID=").append(sourceMediaID);
	}
}
