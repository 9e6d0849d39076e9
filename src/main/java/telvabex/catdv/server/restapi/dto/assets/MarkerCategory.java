package telvabex.catdv.server.restapi.dto.assets;

/**
 * A marker category of a group's field set.
 */
public class MarkerCategory
{
	public String							name;
	public int								type;

	public MarkerCategory(telvabex.catdv.server.model.MarkerCategory category)
	{
		this.name = category.name;
		this.type = category.type;
	}
}
