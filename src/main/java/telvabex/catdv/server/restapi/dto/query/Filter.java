package telvabex.catdv.server.restapi.dto.query;

/**
 * A way to narrow a clip query result: the field to test, the operation, and the values to offer.
 */
public class Filter
{
	public String							name;
	public String							field;
	public String							op;
	public FilterValue[]					values;

	public Filter(String name, String field, String op, FilterValue[] values)
	{
		this.name = name;
		this.field = field;
		this.op = op;
		this.values = values;
	}
}
