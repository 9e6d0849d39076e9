package telvabex.util;

/**
 * Builds one XML element: addValue adds attributes, startTags ends the start tag so that addTag
 * can nest child elements, and toString closes the element.
 */
public class XMLString
{
	private final String tag;
	private final StringBuilder buff = new StringBuilder();
	private boolean tagsStarted;

	public XMLString(String tag)
	{
		this.tag = tag;
		buff.append('<').append(tag);
	}

	/**
	 * A null value adds no attribute.
	 */
	public void addValue(String name, String value)
	{
		if (value != null) {
			buff.append(' ').append(name).append("=\"").append(Util.xmlEncode(value, true)).append('"');
		}
	}

	public void addValue(String name, int value)
	{
		addValue(name, Integer.toString(value));
	}

	public void addValue(String name, boolean value)
	{
		addValue(name, Boolean.toString(value));
	}

	public void startTags()
	{
		buff.append(">\n");
		tagsStarted = true;
	}

	public void addTag(XMLString child)
	{
		buff.append(child).append('\n');
	}

	@Override
	public String toString()
	{
		return tagsStarted ? buff + "</" + tag + ">" : buff + "/>";
	}

	/**
	 * The numbers separated by commas, or null for no array.
	 */
	public static String encode(int[] values)
	{
		return (values == null ? null : Util.join(values, ","));
	}
}
