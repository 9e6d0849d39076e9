/*
 * A marker on a clip, kept in the marker table, with a name, category, in frame, an out frame that
 * may be absent, and a description. Extra field values are held outside the table.
 */
package telvabex.catdv.shared;

import telvabex.common.data.annotations.DbColumn;
import telvabex.common.data.annotations.DbTable;

@DbTable(name = "marker", hasSeqNo = false)
public class SMarker extends ServerObject {

	private static final long serialVersionUID = 1L;

	@DbColumn
	public int clipID;
	@DbColumn
	public String name;
	@DbColumn
	public String category;
	@DbColumn
	public int inFrame;
	/** Null for a marker at a single point. */
	@DbColumn
	public Integer outFrame;
	@DbColumn
	public String description;

	public SField[] fields;

	public SMarker() {
		super(-1);
	}

	public SMarker(int clipID, String name, String category, int inFrame, Integer outFrame, String description) {
		// Starts with ID -1, as createGroup does with SGroup(-1) before saving.
		super(-1);
		this.clipID = clipID;
		this.name = name;
		this.category = category;
		this.inFrame = inFrame;
		this.outFrame = outFrame;
		this.description = description;
	}

	@Override
	void appendParams(StringBuffer buff) {
		// Appends the clip ID, name and in frame, each after a comma.
		buff.append(",clipID=").append(clipID);
		buff.append(",name=").append(name);
		buff.append(",inFrame=").append(inFrame);
	}
}
