package telvabex.catdv.server.restapi.dto.query;

import java.util.ArrayList;
import java.util.List;

import telvabex.common.rest.serialization.DoNotSerializeIfNull;

/**
 * One choice of a filter: a label and the value to test for, or a from/to range for "between".
 * Choices may hold finer ones (a year holds months).
 */
public class FilterValue
{
	public String							name;
	@DoNotSerializeIfNull
	public String							value;
	@DoNotSerializeIfNull
	public String							from;
	@DoNotSerializeIfNull
	public String							to;
	@DoNotSerializeIfNull
	public List<FilterValue>				children;

	public FilterValue(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public FilterValue(String name, String from, String to)
	{
		this.name = name;
		this.from = from;
		this.to = to;
	}

	public void addChild(FilterValue child)
	{
		if (children == null)
			children = new ArrayList<FilterValue>();
		children.add(child);
	}
}
