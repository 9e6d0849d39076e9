package telvabex.util;

/**
 * A frame position in one of the timecode formats (tcFmt) used across the program: a whole frame
 * rate (24, 25, 30, 50, 60 ...), a rate times 100 for the fractional rates counted without drop
 * frames (2398, 2997, 5994), and 3000 and 6000 for 29.97 and 59.94 drop-frame. The text is
 * "HH:MM:SS:FF", with ';' before the frames for drop-frame. A format of 0 or less (unknown) is
 * taken as 25.
 */
public class Timecode
{
	private final int frames;
	private final short fmt;

	private Timecode(int frames, short fmt)
	{
		this.frames = frames;
		this.fmt = fmt;
	}

	public static Timecode newTimecode(int frames, short fmt)
	{
		return new Timecode(frames, fmt);
	}

	public static Timecode newTimecode(double seconds, short fmt)
	{
		return new Timecode((int) Math.round(seconds * getFrameRate(fmt)), fmt);
	}

	/**
	 * Reads timecode text in the given format, or "frames/format" (the form the plugin API's
	 * Timecode prints), which carries its own format.
	 */
	public static Timecode newTimecode(String text, short fmt)
	{
		int p = text.indexOf('/');
		if (p > 0) {
			return new Timecode(Integer.parseInt(text.substring(0, p).trim()), Short.parseShort(text.substring(p + 1).trim()));
		}
		return new Timecode(stringToFrames(text, fmt), fmt);
	}

	public static Timecode newTimecode(short fmt, String text)
	{
		return newTimecode(text, fmt);
	}

	/**
	 * Text that names no format is read as 25 fps, or as 29.97 drop-frame when it has a ';'.
	 */
	public static Timecode newTimecode(String text)
	{
		return newTimecode(text, (short) (text.indexOf(';') >= 0 ? 3000 : 25));
	}

	public static String remoteTimecodeToString(int frames, short fmt)
	{
		return new Timecode(frames, fmt).getText();
	}

	/**
	 * Reads "HH:MM:SS:FF" (';' or '.' may stand before the frames); leading fields may be left
	 * out, so "10:05" is 10 seconds and 5 frames and "250" is 250 frames. Throws
	 * IllegalArgumentException for anything else.
	 */
	public static int stringToFrames(String text, short fmt)
	{
		String s = text.trim();
		boolean negative = s.startsWith("-");
		String[] parts = (negative ? s.substring(1) : s).split("[:;.]", -1);
		if (parts.length > 4) {
			throw new IllegalArgumentException("Bad timecode '" + text + "'");
		}
		int[] hmsf = new int[4];
		for (int i = 0; i < parts.length; i++) {
			hmsf[4 - parts.length + i] = Integer.parseInt(parts[i].trim());
		}
		int base = getFrameBase(fmt);
		int drop = getDropFrames(fmt);
		int minutes = hmsf[0] * 60 + hmsf[1];
		int result = (minutes * 60 + hmsf[2]) * base + hmsf[3] - drop * (minutes - minutes / 10);
		return negative ? -result : result;
	}

	/**
	 * Frames per second: 29.97 for 2997 and 3000, 59.94 for 5994 and 6000, otherwise the code
	 * divided by 100 above 100 and the code itself below.
	 */
	private static double getFrameRate(short fmt)
	{
		return fmt == 3000 ? 29.97 : fmt == 6000 ? 59.94 : fmt > 100 ? fmt / 100.0 : fmt > 0 ? fmt : 25;
	}

	/**
	 * The whole number of frames that one second of timecode text counts (30 for 29.97).
	 */
	private static int getFrameBase(short fmt)
	{
		return (int) Math.round(getFrameRate(fmt));
	}

	/**
	 * Frame numbers skipped at the start of each minute but every tenth, in drop-frame formats.
	 */
	private static int getDropFrames(short fmt)
	{
		return fmt == 3000 ? 2 : fmt == 6000 ? 4 : 0;
	}

	public String getText()
	{
		int base = getFrameBase(fmt);
		int drop = getDropFrames(fmt);
		long n = Math.abs((long) frames);
		if (drop > 0) {
			long per10Minutes = base * 600 - drop * 9;
			long perMinute = base * 60 - drop;
			long rest = n % per10Minutes;
			n += drop * 9 * (n / per10Minutes) + (rest > drop ? drop * ((rest - drop) / perMinute) : 0);
		}
		String text = String.format("%02d:%02d:%02d%c%02d", n / base / 3600, n / base / 60 % 60, n / base % 60, (drop > 0 ? ';' : ':'), n % base);
		return (frames < 0 ? "-" + text : text);
	}

	@Override
	public String toString()
	{
		return getText();
	}

	public int getFrames()
	{
		return frames;
	}

	/**
	 * The same point in time counted in frames of another format.
	 */
	public int getFrames(short otherFmt)
	{
		return (otherFmt == fmt) ? frames : (int) Math.round(getSecondsF() * getFrameRate(otherFmt));
	}

	public short getFormat()
	{
		return fmt;
	}

	public double getSecondsF()
	{
		return frames / getFrameRate(fmt);
	}

	/**
	 * True if this lies from in to out, both included.
	 */
	public boolean within(Timecode in, Timecode out)
	{
		return getFrames(in.fmt) >= in.frames && getFrames(out.fmt) <= out.frames;
	}
}
