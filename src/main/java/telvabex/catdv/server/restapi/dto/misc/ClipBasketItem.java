package telvabex.catdv.server.restapi.dto.misc;

/**
 * A clip in the session's basket, at position pos.
 */
public class ClipBasketItem
{
	public int								clipID;
	public String							name;
	public int								posterID;
	public int								pos;

	public ClipBasketItem(int clipID, String name, int posterID, int pos)
	{
		this.clipID = clipID;
		this.name = name;
		this.posterID = posterID;
		this.pos = pos;
	}
}
