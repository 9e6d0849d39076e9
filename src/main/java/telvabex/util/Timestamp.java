package telvabex.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A point in time (epoch milliseconds) shown in the format set for the whole program by
 * setFormat. A format code holds the date style in its low three bits (0 day/month/year, 1
 * month/day/year, 2 year/month/day, 3 "Jan 5, 2024", 4 2024-01-05) and adds 16 for a 24-hour
 * clock, so 19 is "Jan 5, 2024 13:05:00" and 2 is "2024/01/05 1:05:00 PM".
 */
public class Timestamp implements Comparable<Timestamp>
{
	private static final String[] DATE_PATTERNS = { "dd/MM/yyyy", "MM/dd/yyyy", "yyyy/MM/dd", "MMM d, yyyy", "yyyy-MM-dd" };
	private static final String[] MONTH_PATTERNS = { "MM/yyyy", "MM/yyyy", "yyyy/MM", "MMM yyyy", "yyyy-MM" };

	private static int format = 18;

	private long time;

	public Timestamp(long time)
	{
		this.time = time;
	}

	/**
	 * Local time; month runs from 1. Values past their range roll over, so hour 24 is the next
	 * midnight.
	 */
	public Timestamp(int year, int month, int day, int hour, int minute, int second)
	{
		this(new GregorianCalendar(year, month - 1, day, hour, minute, second).getTimeInMillis());
	}

	/**
	 * A date packed into 15 bits as licence codes carry it: day in bits 0-4, month in bits 5-8 and
	 * years since 1980 above. (Callers treat values below 32, which have no month, as no date.)
	 */
	public Timestamp(short packedDate)
	{
		this(1980 + (packedDate >> 9), (packedDate >> 5) & 15, packedDate & 31, 0, 0, 0);
	}

	public static Timestamp now()
	{
		return new Timestamp(System.currentTimeMillis());
	}

	public static void setFormat(int fmt)
	{
		format = fmt;
	}

	private static String getDatePattern()
	{
		int style = format & 7;
		return DATE_PATTERNS[style < DATE_PATTERNS.length ? style : 2];
	}

	/**
	 * The SimpleDateFormat pattern of the current format.
	 */
	public static String getJavaFormatString()
	{
		return getDatePattern() + ((format & 16) != 0 ? " HH:mm:ss" : " h:mm:ss a");
	}

	/**
	 * The same pattern in the notation of JavaScript date libraries (moment.js): year, day and
	 * am/pm in upper case.
	 */
	public static String getJavaScriptFormatString()
	{
		return getJavaFormatString().replace('y', 'Y').replace('d', 'D').replace('a', 'A');
	}

	/**
	 * Reads a date and time, or a date alone, in the current format. Blank text gives null.
	 */
	public static Timestamp parse(String text)
	{
		if (text == null || text.trim().length() == 0) {
			return null;
		}
		for (String pattern : new String[] { getJavaFormatString(), getDatePattern() }) {
			try {
				return new Timestamp(new SimpleDateFormat(pattern).parse(text.trim()).getTime());
			}
			catch (ParseException ex) {
				// try the next pattern
			}
		}
		throw new IllegalArgumentException("Invalid date '" + text + "', expected " + getJavaFormatString());
	}

	public long getTime()
	{
		return time;
	}

	private String format(String pattern)
	{
		return new SimpleDateFormat(pattern).format(new Date(time));
	}

	@Override
	public String toString()
	{
		return format(getJavaFormatString());
	}

	/**
	 * The date alone.
	 */
	public String toShortString()
	{
		return format(getDatePattern());
	}

	/**
	 * Month and year in the order of the current date style.
	 */
	public String toFormattedYMString()
	{
		int style = format & 7;
		return format(MONTH_PATTERNS[style < MONTH_PATTERNS.length ? style : 2]);
	}

	/**
	 * "yyyyMMdd-HHmmss", which sorts in time order.
	 */
	public String toYMDHMSString()
	{
		return format("yyyyMMdd-HHmmss");
	}

	/**
	 * Year, month (from 1), day, hour, minute and second in local time.
	 */
	public int[] getComponents()
	{
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(time);
		return new int[] { cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
			cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND) };
	}

	public int compareTo(Timestamp other)
	{
		return Long.compare(time, other.time);
	}
}
