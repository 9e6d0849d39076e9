package telvabex.util;

import java.time.DateTimeException;
import java.time.ZoneOffset;
import java.util.TimeZone;

/**
 * The time zone a clip was recorded in (its TIMEZONE value): an offset such as "+01:00",
 * "GMT-5" or "UTC+0530", or a zone name such as "Europe/London".
 */
public class ClockAdjustment
{
	private final long gmtAdjust;

	public ClockAdjustment(String clockAdjust)
	{
		String s = clockAdjust.trim();
		if (s.startsWith("GMT") || s.startsWith("UTC")) {
			s = s.substring(3);
		}
		long offset = 0;
		if (s.startsWith("+") || s.startsWith("-")) {
			try {
				offset = ZoneOffset.of(s).getTotalSeconds() * 1000L;
			}
			catch (DateTimeException ex) {
				System.out.println("Bad clock adjustment '" + clockAdjust + "'");
			}
		}
		else if (s.length() > 0) {
			offset = TimeZone.getTimeZone(s).getRawOffset();
		}
		gmtAdjust = -offset;
	}

	/**
	 * Milliseconds to add to a local recording time to get GMT.
	 */
	public long getGMTAdjust()
	{
		return gmtAdjust;
	}
}
