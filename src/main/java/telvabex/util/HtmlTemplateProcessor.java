package telvabex.util;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills an HTML template from named values (a JSONObject): "${name}" or "$name" is replaced by
 * that value, and "${a.b}" looks into nested objects. Values are HTML-escaped unless rawValues is
 * set. Names without a value become empty text unless keepUnknown is set, which leaves them as
 * written.
 */
public class HtmlTemplateProcessor
{
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([\\w.]+)\\}|\\$([A-Za-z_]\\w*)");

	private final String template;
	private final boolean keepUnknown;
	private final boolean rawValues;

	public HtmlTemplateProcessor(String template, boolean keepUnknown, boolean rawValues)
	{
		this.template = template;
		this.keepUnknown = keepUnknown;
		this.rawValues = rawValues;
	}

	public String apply(Map<String, ?> values)
	{
		if (template == null) {
			return null;
		}
		Matcher m = VARIABLE.matcher(template);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			String name = (m.group(1) != null ? m.group(1) : m.group(2));
			Object value = values;
			for (String part : name.split("\\.")) {
				value = (value instanceof Map ? ((Map<?, ?>) value).get(part) : null);
			}
			String text = (value == null) ? (keepUnknown ? m.group() : "") : rawValues ? value.toString() : Util.xmlEncode(value.toString(), true);
			m.appendReplacement(out, Matcher.quoteReplacement(text));
		}
		m.appendTail(out);
		return out.toString();
	}
}
