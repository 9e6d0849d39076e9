/*
 * Describes one media file: its path, mtime, size and tape, start and end values with their tcFmt,
 * format details, user data and an SField array. toString prints only file after ID and seq. Two
 * instances with the same ID are equal even when their files differ.
 */
package telvabex.catdv.shared;

public class SSourceMedia extends ServerObject {

	private static final long serialVersionUID = 1L;

	public String file;
	public long mtime;
	public long size;
	public String tape;
	public short tcFmt;
	public int start;
	public int end;
	public String video;
	public String audio;
	public String tracks;
	public String importer;
	public boolean still;
	public int dataRate;
	public String omfRef;
	public int movieStart;
	public int movieDuration;
	public int movieFrames;
	public int startFrame;
	public int qttc;
	public float aspectRatio;
	public String archiveStatus;

	public String userData;
	public SField[] fields;

	public SSourceMedia(int id) {
		super(id);
	}

	@Override
	void appendParams(StringBuffer buff) {
		buff.append(",file=").append(file);
	}
}
