package telvabex.util;

import org.apache.commons.codec.language.DoubleMetaphone;

public class Metaphone
{
	private static final DoubleMetaphone encoder = new DoubleMetaphone();

	/**
	 * The primary and alternate Double Metaphone codes of a word, or null when it has none.
	 */
	public static String[] calculateDoubleMetaphone(String word)
	{
		String primary = encoder.doubleMetaphone(word);
		if (primary == null || primary.length() == 0) {
			return null;
		}
		return new String[] { primary, encoder.doubleMetaphone(word, true) };
	}
}
