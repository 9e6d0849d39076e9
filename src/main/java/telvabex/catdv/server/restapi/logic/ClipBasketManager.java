/*
 * Keeps a per-session basket of clip items in the session state and mirrors it to a cookie of
 * comma-separated clip IDs, so an empty session basket is refilled from the cookie on the next
 * read. Each public read or change goes through getBasketItems first to do that refill, then works
 * on the list from the session state, then rewrites the cookie. Clip IDs from the cookie or from
 * callers pass through validateClipIds, which drops IDs that ClipData.getClip returns null for and
 * picks a poster thumbnail where none is set.
 */
package telvabex.catdv.server.restapi.logic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.http.Cookie;

import telvabex.catdv.server.data.ClipData;
import telvabex.catdv.server.data.MediaData;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.server.restapi.dto.misc.ClipBasketAction;
import telvabex.catdv.server.restapi.dto.misc.ClipBasketItem;
import telvabex.catdv.server.restapi.dto.misc.ClipBasketOperationResult;
import telvabex.catdv.server.restapi.dto.plugins.ServerCommand;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.SThumbnail;

public class ClipBasketManager
{
	private static final String BASKET_COOKIE = "clip-basket";
	
	public static ClipBasketItem[] getBasketItems(CatDVRestRequestContext context) throws Exception
	{
		return getBasketItems(context,false);
	}
	
	/**
	 * Adds to and optionally sorts the list taken from the session state, then writes the cookie
	 * back even on a plain read so it matches that list.
	 */
	private static ClipBasketItem[] getBasketItems(CatDVRestRequestContext context,boolean sortItems) throws Exception
	{
		List<ClipBasketItem> basketItems = context.getSessionState().getClipBasket();
		context.getCookie(BASKET_COOKIE);
		// The cookie is only consulted when the session list is empty, so a populated session list
		// always wins over the cookie.
		if(basketItems.size()==0)
		{
			Cookie basketCookie = context.getCookie(BASKET_COOKIE);
			if(basketCookie!=null)
			{
				// A cookie entry that is not a plain integer makes Integer.parseInt throw
				// NumberFormatException, which propagates to the caller.
				int[] clipIds = parseCookieValue(basketCookie);
				basketItems.addAll(validateClipIds(context,clipIds));
			}
		}
		if(sortItems) {
		Collections.sort(basketItems,new Comparator<ClipBasketItem>() {
			@Override
			public int compare(ClipBasketItem item1,ClipBasketItem item2) {
				return Integer.compare(item1.pos,item2.pos);
			}
		});
		}
		context.setCookie(BASKET_COOKIE,getCookieValue(basketItems));
		return basketItems.toArray(new ClipBasketItem[basketItems.size()]);
	}
	
	public static ClipBasketItem getBasketItem(CatDVRestRequestContext context,Integer clipId) throws Exception
	{
		// Linear scan over the current basket; returns null when the clip is not in it.
		ClipBasketItem basketItems[] = ClipBasketManager.getBasketItems(context);
		for(ClipBasketItem basketItem : basketItems)
			if(basketItem.clipID == clipId)
				return basketItem;
		
		return null;
	}
	
	public static int getNumItems(CatDVRestRequestContext context) throws Exception
	{
		ClipBasketItem[] basketItems = ClipBasketManager.getBasketItems(context);
		return basketItems.length;
	}
	
	public static ClipBasketOperationResult addClips(CatDVRestRequestContext context,int clipsIds[]) throws Exception
	{
		getBasketItems(context);
		SessionState sessionState = context.getSessionState();
		List<ClipBasketItem> basketItems = sessionState.getClipBasket();
		int added=0, alreadyPresent=0;
		// New items are numbered after the highest existing pos, starting from -1 so an empty
		// basket gives 0; for example existing pos 0, 1 and 4 give new items 5, 6 and so on.
		int pos = -1;
		for(ClipBasketItem basketItem:basketItems)
			pos = Math.max(pos,basketItem.pos);
		List<ClipBasketItem> newBasketItems = validateClipIds(context,clipsIds);
		// An ID repeated in clipsIds is added once and its later copies count as alreadyPresent,
		// because the first copy is already in basketItems by then; IDs that fail validation count
		// as neither.
		for(ClipBasketItem newBasketItem : newBasketItems)
		{
			int itemIndex = indexOfBasketItem(basketItems,newBasketItem.clipID);
			if(itemIndex==-1)
			{
				basketItems.add(newBasketItem);
				// Overrides the input-array index that validateClipIds stored in pos.
				newBasketItem.pos = ++pos;
				added++;
			}
			else
				alreadyPresent++;
		}
		context.setCookie(BASKET_COOKIE,getCookieValue(basketItems));
		return ClipBasketOperationResult.createAddResult(added,alreadyPresent,basketItems.toArray(new ClipBasketItem[basketItems.size()]));
	}
	
	public static ClipBasketOperationResult updateBasketItems(CatDVRestRequestContext context,List<ClipBasketItem> updatedBasketItems, int notFound) throws Exception
	{
		for(ClipBasketItem updatedBasketItem:updatedBasketItems)
		{
			ClipBasketItem basketItem = ClipBasketManager.getBasketItem(context,updatedBasketItem.clipID);
			basketItem.pos=updatedBasketItem.pos;
		}
		// The returned items are sorted by pos; notFound is passed through from the caller
		// unchanged.
		return ClipBasketOperationResult.createUpdateResult(updatedBasketItems.size(),notFound,getBasketItems(context,true));
	}
	
	public static ClipBasketOperationResult removeClips(CatDVRestRequestContext context,int clipIds[]) throws Exception
	{
		getBasketItems(context);
		SessionState sessionState = context.getSessionState();
		List<ClipBasketItem> clipBasket = sessionState.getClipBasket();
		int removed=0,notFound=0;
		// Only the first match is removed, so a repeated ID in clipIds counts once as removed and
		// then as notFound.
		for(int i=0;i<clipIds.length;i++)
		{
			int itemIndex = indexOfBasketItem(clipBasket,clipIds[i]);
			if(itemIndex!=-1)
			{
				clipBasket.remove(itemIndex);
				removed++;
			}
			else
				notFound++;
		}
		context.setCookie(BASKET_COOKIE,getCookieValue(clipBasket));
		return ClipBasketOperationResult.createRemoveResult(removed,notFound,clipBasket.toArray(new ClipBasketItem[clipBasket.size()]));
	}

	public static ClipBasketAction[] getBasketActions(CatDVRestRequestContext context)
	{
		// Wraps each returned server command in a ClipBasketAction, keeping the command order.
		ServerCommand[] commands = ServerCommandManager.getCommands(context,1024);
		List<ClipBasketAction> basketActions = new ArrayList<>();
		for(ServerCommand command : commands)
			basketActions.add(new ClipBasketAction(command));
		return basketActions.toArray(new ClipBasketAction[basketActions.size()]);
	}
	
	/**
	 * Each kept item's pos is its index in clipIds, including skipped IDs, so positions can have
	 * gaps: IDs 7, 99, 8 with 99 unknown give pos 0 and 2.
	 */
	private static List<ClipBasketItem> validateClipIds(CatDVRestRequestContext context,int clipIds[]) throws Exception
	{
		List<ClipBasketItem> verifiedBasketEntries = new ArrayList<ClipBasketItem>();
		for(int i=0;i<clipIds.length;i++)
		{
			int clipId = clipIds[i];
			SClip sClip = ClipData.getClip(context,clipId,false);
			if(sClip!=null)
			{
				if(sClip.posterID==-1 && sClip.sourceMediaID!=-1) // no poster assigned yet, generate one based on media file
				{
					SSourceMedia sSourceMedia = MediaData.getSourceMedia(context,sClip.sourceMediaID,true);
					if(sSourceMedia!=null)
					{
						List <SThumbnail> thumbnails = MediaData.getClipThumbnails(context,sClip,sSourceMedia);
						if(thumbnails!=null && thumbnails.size() > 0)
						{
							// Picks the middle thumbnail: 5 thumbnails give index 2, 4 thumbnails
							// also give index 2.
							sClip.posterID = thumbnails.get(thumbnails.size() / 2).ID; // default thumb
						}						
					}
				}
				verifiedBasketEntries.add(new ClipBasketItem(sClip.ID,sClip.name,sClip.posterID,i));
			}
		}
		return verifiedBasketEntries;
	}
	
	private static int indexOfBasketItem(List<ClipBasketItem> basketItems,int clipID)
	{
		for(int i=0;i<basketItems.size();i++)
		{
			ClipBasketItem basketItem=basketItems.get(i);
			if(basketItem.clipID==clipID)
				return i;
		}
		return -1;
	}
	
	/**
	 * Joins clip IDs in list order, for example 12 and 40 become "12,40".
	 */
	private static String getCookieValue(List<ClipBasketItem> basketItems)
	{
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<basketItems.size();i++)
		{
			if(i>0)
				sb.append(',');
			sb.append(basketItems.get(i).clipID);
		}
		// An empty basket is written as two spaces; parseCookieValue trims that to nothing and
		// reads it as an empty basket.
		return sb.length()>0 ? sb.toString() : "  ";
	}
	
	private static int[] parseCookieValue(Cookie basketCookie)
	{
		int clipsIds[];
		String cookieValue = basketCookie.getValue();
		if(cookieValue!=null && cookieValue.trim().length() > 0)
		{
			// Entries are not trimmed, so a value such as "12, 40" fails to parse on " 40".
			String csvs[] = cookieValue.split(",");
			clipsIds = new int[csvs.length];
			for(int i=0;i<csvs.length;i++)
				clipsIds[i] = Integer.parseInt(csvs[i]);
		}
		else
			clipsIds = new int[0];
		return clipsIds;
	}
}
