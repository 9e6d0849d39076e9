package telvabex.util;

public class XMLUtils
{
	/**
	 * Cleans up XML written for older, more lenient parsers so that a strict one accepts it once
	 * the caller has re-encoded it as UTF-8: the declared encoding becomes UTF-8, characters XML
	 * 1.0 forbids are dropped, and an '&' that starts no entity or character reference is escaped.
	 */
	public static String xmlLint(String xml)
	{
		return xml.replaceFirst("^(\\s*<\\?xml[^>]*encoding=[\"'])[^\"']*", "$1UTF-8")
			.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\uFFFE\\uFFFF]", "")
			.replaceAll("&(?!#\\d+;|#x[0-9a-fA-F]+;|[A-Za-z_][\\w.-]*;)", "&amp;");
	}
}
