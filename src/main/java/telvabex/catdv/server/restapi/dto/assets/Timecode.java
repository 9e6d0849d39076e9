package telvabex.catdv.server.restapi.dto.assets;

/**
 * A timecode as the REST API exchanges it with remote clients: seconds, frame count, format code
 * and display text.
 */
public class Timecode {
	public double secs;
	public int frm;
	public short fmt;
	public String txt;

	public Timecode(telvabex.util.Timecode timecode) {
		this.secs = timecode.getSecondsF();
		this.frm = timecode.getFrames();
		this.fmt = timecode.getFormat();
		this.txt = timecode.getText();
	}

	public static Timecode fromRemote(double secs, short fmt) {
		return new Timecode(telvabex.util.Timecode.newTimecode(secs, fmt));
	}

	public static Timecode fromRemote(int frm, short fmt) {
		return new Timecode(telvabex.util.Timecode.newTimecode(frm, fmt));
	}

	public static Timecode fromRemote(String txt, short fmt) {
		return new Timecode(telvabex.util.Timecode.newTimecode(txt, fmt));
	}
}
