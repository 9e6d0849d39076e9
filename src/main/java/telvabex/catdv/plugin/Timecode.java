/*
 * Holds a frame count with a format code, plus a display string and a seconds value that the
 * caller supplies or that default.
 */
package telvabex.catdv.plugin;

public class Timecode
{
	private int frames;
	private short tcFmt;
	private String asText;
	private double asSeconds;
	
	/*
	 * Constructor with known seconds value.
	 */
	public Timecode(int frames, short tcFmt, String asText, double asSeconds)
	{
		this.frames = frames;
		this.tcFmt = tcFmt;
		this.asText = asText;
		this.asSeconds = asSeconds;
	}
	
	/*
	 * Constructor without a seconds value.
	 */
	public Timecode(int frames, short tcFmt)
	{
		this.frames = frames;
		this.tcFmt = tcFmt;
		// No seconds value is given, so getSeconds returns 0.0, and the text is built from the raw
		// numbers: for example, frames 250 with format 25 gives "250/25".
		this.asText = frames + "/" + tcFmt;
	}
	
	public String toString()
	{
		return asText;
	}
	
	public int getFrames()
	{
		return frames;
	}
	
	public short getFormat()
	{
		return tcFmt;
	}
	
	public double getSeconds()
	{
		return asSeconds;
	}
}
