package telvabex.catdv.server.restapi.dto.misc;

/**
 * The outcome of a basket change: how many clips it applied to, how many it skipped (already
 * present, or not found), and the basket's items afterwards.
 */
public class ClipBasketOperationResult
{
	public String							operation;
	public int								numChanged;
	public int								numSkipped;
	public ClipBasketItem[]					items;

	private ClipBasketOperationResult(String operation, int numChanged, int numSkipped, ClipBasketItem[] items)
	{
		this.operation = operation;
		this.numChanged = numChanged;
		this.numSkipped = numSkipped;
		this.items = items;
	}

	public static ClipBasketOperationResult createAddResult(int added, int alreadyPresent, ClipBasketItem[] items)
	{
		return new ClipBasketOperationResult("add", added, alreadyPresent, items);
	}

	public static ClipBasketOperationResult createUpdateResult(int updated, int notFound, ClipBasketItem[] items)
	{
		return new ClipBasketOperationResult("update", updated, notFound, items);
	}

	public static ClipBasketOperationResult createRemoveResult(int removed, int notFound, ClipBasketItem[] items)
	{
		return new ClipBasketOperationResult("remove", removed, notFound, items);
	}
}
