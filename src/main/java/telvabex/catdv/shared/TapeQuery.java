package telvabex.catdv.shared;

import java.io.Serializable;

/**
 * Defines query parameters (or a filter) used when retrieving tapes. Null strings and zero dates
 * leave a term out.
 */
public class TapeQuery implements Serializable {

	static final long serialVersionUID = 0;

	public String tapeName;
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
	public String clipName;
	public String clipNotes;
	public String anyText;
	public String excludeText;
	public int groupID;
	public boolean hasClips;
	public long createdMin;
	public long createdMax;
	public long loggedMin;
	public long loggedMax;
	public long modifiedMin;
	public long modifiedMax;
}
