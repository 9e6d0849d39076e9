package telvabex.catdv.shared;

import java.io.Serializable;

/**
 * One use of a source clip in a sequence.
 */
public class SClipUsage implements Serializable {

	private static final long serialVersionUID = 1L;

	public int seqID;
	public int catalogID;
	public String name;
	public String srcTape;
	public int destInFrame;
	public int destOutFrame;
	public int srcClipID;
	public int srcInFrame;
	public int srcOutFrame;
	public short srcTcFmt;
	public int srcMediaID;
	public int track;
}
