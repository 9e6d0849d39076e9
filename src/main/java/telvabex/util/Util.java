package telvabex.util;

import java.awt.Component;
import java.awt.Dialog;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParserFactory;

public class Util
{
	public static boolean equals(Object o1, Object o2)
	{
		return Objects.equals(o1, o2);
	}

	/**
	 * Natural order of SmartComparator, case sensitive: nulls first, numbers in text by value.
	 */
	public static int compare(Object o1, Object o2)
	{
		return SmartComparator.compare(o1, o2, false, false);
	}

	/**
	 * Splits comma-separated values.
	 */
	public static String[] split(String text)
	{
		return split(text, ',');
	}

	/**
	 * Every part is kept, empty ones included, so "a,,b," gives "a", "", "b", "". Null or empty
	 * text gives no parts.
	 */
	public static String[] split(String text, char separator)
	{
		if (text == null || text.length() == 0) {
			return new String[0];
		}
		return text.split(Pattern.quote(String.valueOf(separator)), -1);
	}

	/**
	 * The words of the text, split at white space.
	 */
	public static String[] splitWords(String text)
	{
		String trimmed = (text == null ? "" : text.trim());
		return trimmed.length() == 0 ? new String[0] : trimmed.split("\\s+");
	}

	public static String[] splitLines(String text)
	{
		return text.split("\r\n|\r|\n");
	}

	public static String join(List<String> values, String separator)
	{
		return String.join(separator, values);
	}

	public static String join(int[] values, String separator)
	{
		StringBuilder buff = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				buff.append(separator);
			}
			buff.append(values[i]);
		}
		return buff.toString();
	}

	public static String truncate(String text, int maxLength)
	{
		return (text == null || text.length() <= maxLength) ? text : text.substring(0, maxLength);
	}

	public static String replace(String text, String target, String replacement)
	{
		return text.replace(target, replacement);
	}

	/**
	 * Percent-encodes UTF-8 text for a URL path or parameter; '/' is kept and a space becomes %20.
	 */
	public static String urlEncode(String text)
	{
		try {
			return URLEncoder.encode(text, "UTF-8").replace("+", "%20").replace("%2F", "/");
		}
		catch (UnsupportedEncodingException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Escapes &amp;, &lt; and &gt;; with quotes set, also quotes and line breaks, as an attribute
	 * value needs.
	 */
	public static String xmlEncode(String text, boolean quotes)
	{
		StringBuilder buff = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': buff.append("&amp;"); break;
				case '<': buff.append("&lt;"); break;
				case '>': buff.append("&gt;"); break;
				case '"': buff.append(quotes ? "&quot;" : "\""); break;
				case '\'': buff.append(quotes ? "&apos;" : "'"); break;
				case '\n': buff.append(quotes ? "&#10;" : "\n"); break;
				case '\r': buff.append(quotes ? "&#13;" : "\r"); break;
				case '\t': buff.append(quotes ? "&#9;" : "\t"); break;
				default: buff.append(c);
			}
		}
		return buff.toString();
	}

	/**
	 * Reads the stream to its end without closing it.
	 */
	public static byte[] readFully(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buff = new byte[16384];
		for (int len; (len = in.read(buff)) >= 0; ) {
			out.write(buff, 0, len);
		}
		return out.toByteArray();
	}

	/**
	 * Copies a file over any existing target. Returns false if the copy failed.
	 */
	public static boolean copyFile(File from, File to)
	{
		try {
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		}
		catch (IOException ex) {
			ex.printStackTrace();
			return false;
		}
	}

	public static SAXParserFactory getSaxParserFactory()
	{
		return SAXParserFactory.newInstance();
	}

	/**
	 * Shows the dialog modally, centred on the parent, and returns once it is closed. A dialog
	 * not yet sized is packed first.
	 */
	public static void showDialog(Component parent, Dialog dialog)
	{
		if (dialog.getWidth() == 0) {
			dialog.pack();
		}
		dialog.setLocationRelativeTo(parent);
		dialog.setModal(true);
		dialog.setVisible(true);
	}

	/**
	 * Prints the system properties, sorted by name.
	 */
	public static void dumpProperties(PrintStream out)
	{
		for (String name : new TreeSet<String>(System.getProperties().stringPropertyNames())) {
			out.println(name + " = " + System.getProperty(name));
		}
	}
}
