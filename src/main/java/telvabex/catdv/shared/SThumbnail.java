/*
 * One thumbnail's JPEG bytes with its media, frame and timecode details; toString shows only ID
 * and seq.
 */
package telvabex.catdv.shared;

public class SThumbnail extends ServerObject {

	private static final long serialVersionUID = 1L;

	public int mediaID;
	public int mediaFrame;
	public short orientation;
	public byte[] jpegData;
	public long recDate;
	public int tcFrame;
	public short tcFmt;
	public String dvInfo;

	public SThumbnail(int id) {
		super(id);
	}
}
