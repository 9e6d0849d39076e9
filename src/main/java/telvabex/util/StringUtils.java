package telvabex.util;

import java.util.List;

public class StringUtils
{
	public static boolean isNullOrEmpty(String text)
	{
		return text == null || text.length() == 0;
	}

	public static String join(List<String> values, String separator)
	{
		return String.join(separator, values);
	}

	public static String join(String[] values, String separator)
	{
		return String.join(separator, values);
	}

	/**
	 * True for a whole number: digits with an optional leading minus sign.
	 */
	public static boolean isNumber(String text)
	{
		return text != null && text.matches("-?\\d+");
	}

	/**
	 * Text longer than maxLength is cut to maxLength characters and given the suffix.
	 */
	public static String truncate(String text, int maxLength, String suffix)
	{
		return (text == null || text.length() <= maxLength) ? text : text.substring(0, maxLength) + suffix;
	}
}
