/*
 * Maps REST calls on the clip basket to ClipBasketManager. GET lists items, counts them or lists
 * basket actions; POST adds clips; PUT sets new positions on items already in the basket; DELETE
 * removes one or more clips.
 */
package telvabex.catdv.server.restapi;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.server.restapi.dto.misc.ClipBasketItem;
import telvabex.catdv.server.restapi.logic.ClipBasketManager;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.PostData;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.serialization.JSONArray;
import telvabex.common.rest.serialization.JSONObject;

public class BasketHandler extends SerializedRequestHandler<CatDVRestRequestContext> {
	
	@Override
	protected Object processGet(CatDVRestRequestContext context) throws Exception {
		String selector = context.getFirstSelector();
		
		if (selector == null) {
			// With count=true and a clipId, the answer is 1 if that clip is in the basket and 0 if
			// not; with count=true and no clipId it is the item count; otherwise it is the full
			// item list.
			if (context.getBooleanParameter("count", false) == true) {
				Integer clipID = context.getIntegerParameter("clipId");
				if (clipID != null) {
					ClipBasketItem item = ClipBasketManager.getBasketItem(context, clipID);
					return (item != null) ? 1 : 0;
				} else {
					return ClipBasketManager.getNumItems(context);
				}
			} else {
				return ClipBasketManager.getBasketItems(context);
			}
		} else if (selector.equals("actions")) {
			return ClipBasketManager.getBasketActions(context);
		}
		
		throw new NotFoundException(context);
	}
	
	@Override
	protected Object processPost(CatDVRestRequestContext context, PostData postData) throws Exception {
		String selector = context.getFirstSelector();
		
		if (selector == null) {
			JSONObject json = postData.getJSONObject();
			// The body must be a JSON object whose clipIds array lists the clips to add.
			int clipIDs[] = json.getIntArray("clipIds");
			return ClipBasketManager.addClips(context, clipIDs);
		}
		
		throw new NotFoundException(context);
	}
	
	@Override
	protected Object processPut(CatDVRestRequestContext context, PostData postData) throws Exception {
		if (!postData.isJSONArray()) {
			throw new IllegalArgumentException("POST /basket expects an array of ClipBasketItems");
		}
		
		// Each array element must carry clipID and pos; clips not in the basket are skipped and
		// counted, and that count goes to updateBasketItems along with the items that were found.
		int numberNotFound = 0;
		List<ClipBasketItem> updatedItems = new ArrayList<ClipBasketItem>();
		JSONArray json = postData.getJSONArray();

		for (int i = 0; i < json.size(); i++) {
			JSONObject ji = json.getJsonObject(i);
			
			int clipID = ji.getMandatoryInteger("clipID");
			int pos = ji.getMandatoryInteger("pos");
			
			ClipBasketItem basketItem = ClipBasketManager.getBasketItem(context, clipID);
			if (basketItem != null) {
				// Only pos is changed on the fetched item before it joins the update list.
				basketItem.pos = pos;
				updatedItems.add(basketItem);
			} else {
				numberNotFound++;
			}
		}
		
		return ClipBasketManager.updateBasketItems(context, updatedItems, numberNotFound);
	}
	
	@Override
	protected Object processDelete(CatDVRestRequestContext context) throws Exception {
		
		String clipsSelector = context.getFirstSelector();
		if (clipsSelector == null) {
			throw new IllegalArgumentException("DELETE /basket expects a clip id or a list of clip ids");
		}
		
		// A bracketed selector is a list: "[4,7]" has its first and last characters cut to "4,7",
		// then splits into ids 4 and 7. Ids must have no spaces, since Integer.parseInt(" 7")
		// throws; "[]" yields one empty string, which also throws NumberFormatException.
		if (clipsSelector.startsWith("[")) {
			String[] strIDs = clipsSelector.substring(1, clipsSelector.length()-1).split(",");
			
			int[] clipIDs = new int[strIDs.length];
			for (int i = 0; i < clipIDs.length; i++) {
				clipIDs[i] = Integer.parseInt(strIDs[i].toString());
			}
			
			return ClipBasketManager.removeClips(context, clipIDs);
		} else {
			// Otherwise the selector is a single id, e.g. "12" removes clip 12; a non-numeric
			// selector throws NumberFormatException.
			return ClipBasketManager.removeClips(context, new int[] { Integer.parseInt(clipsSelector) });
		}
	}
	
}
