/*
 * Serves shared-link records over REST. GET lists links or fetches one, POST creates one, PUT
 * updates one and DELETE removes one, and each method stores and loads through SharedLinkData. For
 * lists, SSharedLink records are converted to SharedLink DTOs, sorted, kept in a static per-user
 * cache and then paged through PartialResultSet. Single-link responses from GET, POST and PUT get
 * download and view URLs after conversion. A validityPeriod in a POST or PUT body is turned into
 * an absolute expiry time before saving.
 */
package telvabex.catdv.server.restapi;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.server.data.SharedLinkData;
import telvabex.catdv.server.restapi.dto.misc.SharedLink;
import telvabex.catdv.shared.SSharedLink;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.PartialResultSet;
import telvabex.common.rest.PostData;
import telvabex.common.rest.ResultCache;
import telvabex.common.rest.ResultSorter;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.StdQueryParams;
import telvabex.common.rest.serialization.JSONObject;

public class SharedLinkHandler extends SerializedRequestHandler<CatDVRestRequestContext> {

	/**
	 * Static, so one cache serves every handler instance and every request; each entry holds the
	 * list already converted and sorted.
	 */
	private static ResultCache<SharedLink> resultCache = new ResultCache<SharedLink>();

	@Override
	protected Object processGet(CatDVRestRequestContext context) throws Exception {
		String firstSelector = context.getFirstSelector();
		if (firstSelector == null) {
			//no selector specified, return all shared links
			StdQueryParams params = new StdQueryParams(context);
			
			// Appending the current user ID keeps each user's cached list apart, since the same
			// query parameters from two users then give two different keys ending ":7" and ":12".
			String cacheKey = ResultCache.createKey(params, null) + ":" + context.getCurrentUserID();
			
			List<SharedLink> sharedLinks = resultCache.fetch(cacheKey);
			// The stored list is reused unless it is absent or the client asks for a refresh, so
			// paging through later slices reads the same sorted list.
			if (sharedLinks == null || params.forceRefesh()) {
				List<SSharedLink> sSharedLinks = SharedLinkData.getSharedLinks(context);
				
				sharedLinks = new ArrayList<SharedLink>();
				for (SSharedLink sSharedLink : sSharedLinks) {
					sharedLinks.add(new SharedLink(sSharedLink));
				}
				
				//sort
				ResultSorter.sort(context, sharedLinks);
				
				//cache result set
				resultCache.store(cacheKey, sharedLinks);
			}
			
			// The full list is wrapped, and the query parameters decide which slice of it is
			// returned.
			return new PartialResultSet<SharedLink>(params, sharedLinks);
			
		} else {
			//single shared link specified, return details of that shared link
			int sharedLinkID = context.getFirstSelectorAsInteger();
			
			SSharedLink sSharedLink = SharedLinkData.getSharedLink(context, sharedLinkID);
			
			if (sSharedLink == null) {
				// An unknown ID becomes a not-found error rather than an empty response body.
				throw new NotFoundException(context);
			}
			
			// The download and view URLs are derived from the stored record and are filled only
			// for single-link responses, never for list entries.
			SharedLink sharedLink = new SharedLink(sSharedLink);
			
			//do 'expanded' options here
			sharedLink.downloadUrl = SharedLinkData.getDownloadAssetUrl(context, sSharedLink);
			sharedLink.viewUrl = SharedLinkData.getViewAssetUrl(context, sSharedLink);
			
			return sharedLink;
		}
	}
	
	@Override
	protected Object processPut(CatDVRestRequestContext context, PostData postData) throws Exception {
		Integer sharedLinkId = context.getFirstSelectorAsInteger();
		if (sharedLinkId == null) {
			throw new IllegalArgumentException("Missing 'sharedLinkId' selector");
		}
		
		SSharedLink sSharedLink = SharedLinkData.getSharedLink(context, sharedLinkId);
		
		if (sSharedLink == null) {
			throw new NotFoundException(context);
		}
		else {
			JSONObject jsonSharedLink = postData.getJSONObject();
			// JSON fields are copied onto the loaded record first, and a supplied validityPeriod
			// is applied afterwards, so the expiry it yields is what gets saved.
			SharedLink.applyUpdate(context, jsonSharedLink, sSharedLink);
			
			String validityPeriod = jsonSharedLink.getString("validityPeriod");
			if(validityPeriod != null){
				// The period is converted to a date and stored as epoch milliseconds; without a
				// validityPeriod the existing expiry is left unchanged.
				sSharedLink.expiryDate = SharedLinkData.convertPeriodToDate(validityPeriod).getTime();
			}
			
			SharedLinkData.saveSharedLink(context, sSharedLink);			
			
			// The response is built from the same object that was just saved, so it shows the
			// values written.
			SharedLink sharedLink = new SharedLink(sSharedLink);
			
			//do 'expanded' options here
			sharedLink.downloadUrl = SharedLinkData.getDownloadAssetUrl(context, sSharedLink);
			sharedLink.viewUrl = SharedLinkData.getViewAssetUrl(context, sSharedLink);
			
			return sharedLink;
		}
	}
	
	@Override
	protected Object processPost(CatDVRestRequestContext context, PostData postData) throws Exception {
		JSONObject jsonSharedLink = postData.getJSONObject();
		
		SSharedLink sSharedLink = SharedLink.toSSharedLink(context, jsonSharedLink);
		
		// The server sets the uid, the creation time in epoch milliseconds and the creator,
		// overwriting anything toSSharedLink derived from the body.
		sSharedLink.uid = SharedLinkData.createSharedListUID(context);
		sSharedLink.createdDate = System.currentTimeMillis();
		sSharedLink.createdBy = context.getCurrentUserName();
		
		String validityPeriod = jsonSharedLink.getString("validityPeriod");		
		if(validityPeriod != null){
			sSharedLink.expiryDate = SharedLinkData.convertPeriodToDate(validityPeriod).getTime();
		}
		
		SharedLinkData.saveSharedLink(context, sSharedLink);
		
		SharedLink sharedLink = new SharedLink(sSharedLink);
		
		//do 'expanded' options here
		sharedLink.downloadUrl = SharedLinkData.getDownloadAssetUrl(context, sSharedLink);
		sharedLink.viewUrl = SharedLinkData.getViewAssetUrl(context, sSharedLink);
		
		return sharedLink;
	}

	@Override
	protected Object processDelete(CatDVRestRequestContext context) throws Exception {		
		Integer sharedLinkId = context.getFirstSelectorAsInteger();
		if (sharedLinkId == null) {
			throw new IllegalArgumentException("Missing 'sharedLinkId' selector");
		}
		
		//load sharedLink to check it exists
		SSharedLink sSharedLink = SharedLinkData.getSharedLink(context, sharedLinkId);
		
		if (sSharedLink != null) {
			// The record is loaded first so that a missing ID gives not-found; deleteSharedLink's
			// result becomes the response body.
			return SharedLinkData.deleteSharedLink(context, sharedLinkId);
		}
		else {
			throw new NotFoundException(context);
		}
	}

}
