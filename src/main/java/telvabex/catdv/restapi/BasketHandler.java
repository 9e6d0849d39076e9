/*
 * Maps basket REST requests onto ClipBasketManager. The first path selector chooses between the
 * basket itself (no selector) and its 'actions' sub-resource; any other selector gives a not-found
 * error. GET returns the items, or a count when count=true. POST either adds the clips listed in a
 * clipIds JSON array or runs the action whose id matches the second selector. DELETE removes one
 * clip, or a bracketed comma-separated list of clip ids, taken from the path.
 */
package telvabex.catdv.restapi;

import telvabex.catdv.restapi.dto.ClipBasketAction;
import telvabex.catdv.restapi.logic.CatDVRequestContext;
import telvabex.catdv.restapi.logic.ClipBasketManager;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.serialization.JSONArray;
import telvabex.common.rest.serialization.JSONObject;

/**
 * Handler for REST GET, POST and DELETE requests to the 'basket' endpoint.
 */
public class BasketHandler extends SerializedRequestHandler<CatDVRequestContext>
{

	/* (non-Javadoc)
	 * @see telvabex.common.rest.SerializedRequestHandler#processGet(telvabex.common.rest.RequestContext)
	 */
	@Override
	protected Object processGet(CatDVRequestContext context) throws Exception
	{
		String firstSelector = context.getFirstSelector();
		if (firstSelector == null)
		{
			// count defaults to false, so a plain GET with no selector returns the item list
			// rather than a count.
			if (context.getBooleanParameter("count", false))
			{
				/* Get total number of items in the basket */
				return ClipBasketManager.getNumItems(context, context.getIntegerParameter("clipId"));
			}

			/* Get items in the basket */
			return ClipBasketManager.getItems(context);
		}

		else if (firstSelector.equals("actions"))
		{
			/* Get available actions */
			return ClipBasketManager.getBasketActions();
		}

		else throw new NotFoundException(context);
	}		

	/* (non-Javadoc)
	 * @see telvabex.common.rest.SerializedRequestHandler#processPost(telvabex.common.rest.RequestContext, java.lang.Object)
	 */
	@Override
	protected Object processPost(CatDVRequestContext context, Object postObject) throws Exception
	{
		String firstSelector = context.getFirstSelector();
		if (firstSelector == null)
		{
			if (postObject == null || !(postObject instanceof JSONObject))
				throw new Exception("Missing 'basket' items");

			Object clipsValue = ((JSONObject)postObject).get("clipIds");
			if (clipsValue == null || !(clipsValue instanceof JSONArray))
				throw new Exception("Missing items");

			JSONArray jsonClips = (JSONArray)clipsValue;
			int[] clips = new int[jsonClips.size()];
			for (int i = 0; i < clips.length; i++)
			{
				// Each element is turned into text and then parsed, so both numbers and numeric
				// strings are accepted. A non-numeric element throws NumberFormatException before
				// addClips runs, so none of the clips are added.
				clips[i] = Integer.parseInt(jsonClips.get(i).toString());
			}

			/* Add clip(s) to the basket */
			return ClipBasketManager.addClips(context, clips);
		}
		
		else if (firstSelector.equals("actions"))
		{
			// The action id is the second path segment, as in basket/actions/X. If that segment is
			// absent or matches no action id, the loop falls through to the not-found error.
			String actionId = context.getSelector(1);
			
			ClipBasketAction[] actions = ClipBasketManager.getBasketActions();
			for (ClipBasketAction action : actions)
			{
				if (action.id.equals(actionId))
				{
					/* Execute basket action */
					String message = ClipBasketManager.executeAction(context, action);
					JSONObject result = new JSONObject();
					result.put("message", message);
					return result;
				}
			}
	
			throw new NotFoundException(context);
		}
		
		else throw new NotFoundException(context);
	}

	/* (non-Javadoc)
	 * @see telvabex.common.rest.SerializedRequestHandler#processDelete(telvabex.common.rest.RequestContext)
	 */
	@Override
	protected Object processDelete(CatDVRequestContext context) throws Exception
	{
		String clipsSelector = context.getFirstSelector();
		if (clipsSelector == null)
			throw new NotFoundException(context);

		// Example: the selector "[3,7]" loses its first and last characters to become "3,7", is
		// split into "3" and "7", and is parsed to {3, 7}. A space after a comma would make
		// parseInt throw.
		if (clipsSelector.startsWith("["))
		{
			String[] strClipIds = clipsSelector.substring(1, clipsSelector.length() - 1).split(",");
			int[] clipIds = new int[strClipIds.length];
			for (int i = 0; i < clipIds.length; i++)
			{
				clipIds[i] = Integer.parseInt(strClipIds[i].toString());
			}

			/* Remove clip(s) from the basket */
			return ClipBasketManager.removeClips(context, clipIds);
		}
		else
		{
			/* Remove clip from the basket */
			return ClipBasketManager.removeClips(context, new int[] { Integer.parseInt(clipsSelector) });
		}

	}

}
