/*
 * Serves the clips endpoint. GET lists clips by query, filter, smart folder, catalog or clip list,
 * or returns facet filters, ID lists, counts, a single clip, or a clip reached through a
 * shared-link UID. List results go through a static ResultCache keyed by the request parameters.
 * getQueryDefinition builds the query shared by the list, ids and count paths. POST, PUT and
 * DELETE create, update and remove clips, optionally creating or updating the linked source-media
 * record in the same call.
 */
package telvabex.catdv.server.restapi;

import java.util.List;

import telvabex.catdv.server.data.CatalogData;
import telvabex.catdv.server.data.ClipData;
import telvabex.catdv.server.data.MediaData;
import telvabex.catdv.server.data.QueryData;
import telvabex.catdv.server.data.SharedLinkData;
import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.logic.QueryManager;
import telvabex.catdv.server.restapi.dto.assets.Clip;
import telvabex.catdv.server.restapi.dto.assets.SequenceItem;
import telvabex.catdv.server.restapi.dto.assets.SourceMedia;
import telvabex.catdv.server.restapi.logic.ClipManager;
import telvabex.catdv.server.restapi.logic.FilterManager;
import telvabex.catdv.server.restapi.logic.FilterParser;
import telvabex.catdv.server.restapi.logic.QueryParser;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.QueryTerm;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SSharedLink;
import telvabex.catdv.shared.SSmartFolder;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.common.rest.LinkExpiredException;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.PartialResultSet;
import telvabex.common.rest.PostData;
import telvabex.common.rest.ResultCache;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.StdQueryParams;
import telvabex.common.rest.serialization.JSONArray;
import telvabex.common.rest.serialization.JSONObject;

public class ClipHandler extends SerializedRequestHandler<CatDVRestRequestContext> {
	/**
	 * Static, so cached clip lists outlive a request and are shared by every ClipHandler instance;
	 * an entry is only replaced on a miss or a forced refresh.
	 */
	private static ResultCache<Clip> resultCache = new ResultCache<Clip>();
	
	@Override
	public boolean requiresIdentity(CatDVRestRequestContext context) {
		// Identity is waived only for a GET whose first selector is a shared-link UID. For
		// example, an anonymous GET /clips/<uid> proceeds, while a PUT to the same path, or GET
		// /clips with no selector, needs identity.
		return !"GET".equals(context.getRequest().getMethod()) ||
				context.getFirstSelector() == null ||
				!SharedLinkData.isSharedLinkUID(context.getFirstSelector());
	}

	
	@Override
	protected Object processGet(CatDVRestRequestContext context) throws Exception {
		StdQueryParams params = new StdQueryParams(context);
		String firstSelector = context.getFirstSelector(); 
		
		// get list of clips matching query/filters
		if (firstSelector == null || firstSelector.equalsIgnoreCase("filters")) {
			boolean masterClipsOnly = context.getBooleanParameter("mastersOnly", false);
			
			// special parameters for internal clip list queries
			Integer smartFolderID = context.getIntegerParameter("smartfolderID");
			Integer catalogID = context.getIntegerParameter("catalogID");
			Integer clipListID = context.getIntegerParameter("clipListID");
			Integer maxResults = context.getIntegerParameter("limit");
			
			
			// fetch the infomation requested for clips
			int include = 0;
			// Unless default includes are switched off, catalog and source media are always
			// fetched. Callers below API version 6 also get events, metaclip members and sequence
			// items by default. Explicit include names below only add bits and never remove them.
			if (!params.noDefaultIncludes) {
				include = ClipManager.Include_Catalog | ClipManager.Include_SourceMedia;
				if (context.getApiVersion() < 6)
					include |= ClipManager.Include_Events | ClipManager.Include_MetaclipMembers | ClipManager.Include_SequenceItems;
			}
			
			if (params.includes("catalog")) include |= ClipManager.Include_Catalog;
			if (params.includes("userFields")) include |= ClipManager.Include_UserFields;
			if (params.includes("history")) include |= ClipManager.Include_History;
			if (params.includes("thumbnails")) include |= ClipManager.Include_Thumbnails;
			if (params.includes("markers")) include |= ClipManager.Include_Markers;
			if (params.includes("media") || params.includes("sourceMedia")) include |= ClipManager.Include_SourceMedia;
			if (params.includes("importSource")) include |= ClipManager.Include_ImportSource;
			if (params.includes("metadata")) include |= ClipManager.Include_Metadata;
			if (params.includes("tapeinfo")) include |= ClipManager.Include_TapeInfo;
			if (params.includes("events")) include |= ClipManager.Include_Events;
			if (params.includes("members") || params.includes("metaclipMembers")) include |= ClipManager.Include_MetaclipMembers;   
			if (params.includes("seqitems")) include |= ClipManager.Include_SequenceItems;
			if (params.includes("proxyPath")) include |= ClipManager.Include_ProxyPath;
			if (params.includes("altPaths")) include |= ClipManager.Include_AltMediaPaths;
			
			// The key combines the standard parameters with mastersOnly and the four internal ids,
			// so for example a different limit or catalogID is cached separately.
			String cacheKey = ResultCache.createKey(params, new Object[] { masterClipsOnly, smartFolderID, catalogID, clipListID, maxResults });
			List<Clip> clips = resultCache.fetch(cacheKey);
			// On a miss or a forced refresh the query is run and stored; the filters request reads
			// from the same cached list as the plain listing.
			if (clips == null || params.forceRefesh()) {
				QueryDefinition query = getQueryDefinition(context, params, smartFolderID, catalogID, clipListID, maxResults);
			
				// run the query!
				clips = ClipManager.doClipQuery(context, query, 
						params.sortBy, params.sortDir, 
						include, masterClipsOnly);
				
				// save to cache
				resultCache.store(cacheKey, clips);
			}
			
			// The filters selector returns filters computed from the whole matched list, while the
			// plain listing is paged through PartialResultSet.
			if (firstSelector != null && firstSelector.equalsIgnoreCase("filters")) {
				return FilterManager.getFilters(context, clips);
			} else {
				return new PartialResultSet<Clip>(params, clips);
			}			
		}
		
		if (SharedLinkData.isSharedLinkUID(firstSelector)) {
			// get shared clip details via shared link UID
			SSharedLink sharedLink = SharedLinkData.getSharedLink(context, firstSelector);
			// The link must exist and be unexpired before the request identity is set from it.
			// Only the proxy and alternate-path includes are honoured here.
			if (sharedLink == null)
				throw new NotFoundException(context);
			
			if (SharedLinkData.hasExpired(sharedLink))
				throw new LinkExpiredException("Shared link has expired");
			
			SharedLinkData.setSharedLinkRequestIdentity(context);
			int include = 0;
			if (params.includes("proxyPath")) include |= ClipManager.Include_ProxyPath;
			if (params.includes("altPaths")) include |= ClipManager.Include_AltMediaPaths;
			return ClipManager.getClipForViewing(context, sharedLink.clipID, include, false);
		
		} else if (firstSelector.equalsIgnoreCase("ids")) {
			// special case, run a query and just return list of IDREFs
			QueryDefinition query = getQueryDefinition(context, params, null, null, null, 0);
			return ClipManager.doClipIDQuery(context, query);
	
		} else if (firstSelector.equalsIgnoreCase("count")) {
			// special case, run a query and just return number of matching clips
			QueryDefinition query = getQueryDefinition(context, params, null, null, null, 0);
			return ClipManager.doClipCountQuery(context, query);
			
		} else
		{
			// get a single clip by ID
			Integer clipId = Integer.parseInt(firstSelector);
			
			// fetch the infomation requested for clips
			int include = 0;
			if (params.includes("proxyPath")) include |= ClipManager.Include_ProxyPath;
			if (params.includes("altPaths")) include |= ClipManager.Include_AltMediaPaths;
			
			return ClipManager.getClipForViewing(context, clipId, include, true);
		}			
	}
	
	private QueryDefinition getQueryDefinition(CatDVRestRequestContext context, StdQueryParams params, 
				Integer smartFolderID, Integer catalogID, Integer clipListID, Integer maxResults) throws Exception {
		
		QueryDefinition query = null;
		// A catalogID takes precedence: query and filter parameters are then ignored. Otherwise a
		// smart folder or clip list supplies a base query, and a query or filter parameter is
		// parsed on top of it as the base.
		if (catalogID != null) {
			// handle special case of listing all clips in a catalog
			query = new QueryDefinition(catalogID, null, -1);
			
		} else
		{
			if (smartFolderID != null) {
				// get smart folder and its query
				SSmartFolder smartFolder = QueryData.getSmartFolder(context, smartFolderID, false);
				query = QueryManager.parse(smartFolder.query);
			
			} else if (clipListID != null) {
				// get clip list query
				query = FilterParser.parse(context, "and((cliplist.id)eq(" + clipListID + "))",
						context.getParameter("fetchRelated"));
			}
			
			if (params.query != null) {
				// apply query
				if (context.getApiVersion() < 5)
					throw new Exception("Requested API version does not support 'query' parameter. Use older 'filter' parameter and syntax instead.");
				// The newer query syntax is refused for API versions below 5, and the older filter
				// parameter is only consulted when no query parameter is given.
				query = QueryParser.parse(context, params.query, context.getParameter("fetchRelated"), query);
			
			} else if (params.filter != null) {
				// apply filters
				query = FilterParser.parse(context, params.filter, context.getParameter("fetchRelated"), query);
			
			} else if (query == null) {
				// use empty query
				query = new QueryDefinition(true);
				// The empty query is used only when no base query, query or filter was supplied.
				query.terms = new QueryTerm[0];
				query.fetchRelated = false;
			}
		}
		
		query.fetchAllThumbnails = params.includes("thumbnails");
		// Requesting metaclip members or sequence items forces related rows to be fetched,
		// overriding any fetchRelated value set by parsing.
		if (params.includes("metaclipMembers") || params.includes("seqitems"))
			query.fetchRelated = true;
		
		// set maximum query size
		if (maxResults != null) {
			// use specific limit
			query.maxRowsToFetch = maxResults;
			
		} else if (query.terms != null && query.terms.length > 0 || query.rootTerm != null) {
			// if query has filters, set limit to 11000
			query.maxRowsToFetch = 11000;
			
		} else {
			// if query has no filters, set limit to 500
			query.maxRowsToFetch = 500;
		}
		
		return query;
	}


	@Override
	protected Object processPost(CatDVRestRequestContext context, PostData postData) throws Exception {
		SQLRepository repository = context.getRepository();
		
		JSONObject jsonClip = postData.getJSONObject();
		// The new clip's ID is taken from the repository before the JSON is converted.
		SClip sClip = Clip.toSClip(context, repository.getNextID(), jsonClip);
		
		sClip.modifyDate = System.currentTimeMillis();
		sClip.userID = context.getCurrentUserID();
		
		// decode any sequence items
		final SequenceItem[] sequenceItems = SequenceItem.convertJsonSequenceItems(jsonClip);
		
		// if media is included in clip POST then store it as a new media record or update the existing one
		JSONObject jsonSourceMedia = jsonClip.getJSONObject("media");
		if (jsonSourceMedia != null) {
			SSourceMedia sSourceMedia = SourceMedia.toSourceMedia(context, jsonSourceMedia);
			// A media ID of -1 means a new record: it is inserted first and its resulting ID is
			// linked to the clip. Any other ID must name an existing record, which is reloaded,
			// updated from the JSON, replaced and then linked.
			if (sSourceMedia.ID == -1) {
				// generate an ID for the source media
				MediaData.insertSourceMedia(context, sSourceMedia);
				sClip.sourceMediaID = sSourceMedia.ID;
			} else {
				// apply updates to existing media record
				sSourceMedia = MediaData.getSourceMediaWithMetadata(context, sSourceMedia.ID, true);
				if (sSourceMedia == null)
					throw new IllegalArgumentException("Missing or invalid source media reference");
				
				SourceMedia.applyJsonUpdatesToSourceMedia(context, sSourceMedia, jsonSourceMedia);
				MediaData.replaceSourceMedia(context, sSourceMedia);
				sClip.sourceMediaID = sSourceMedia.ID;
			}
		}
		
		return ClipManager.insertClip(context, sClip, sequenceItems, true);
	}

	
	@Override
	protected Object processPut(CatDVRestRequestContext context, PostData postData) throws Exception {
		// PUT accepts three shapes. The first is an array of clip objects, each with a mandatory
		// ID. The second is one object whose ID is an array, with the same update applied to each
		// listed clip. The third is one object, with the clip id taken from the selector. The bulk
		// shapes return the count of updates rather than clip data.
		if (postData.isJSONArray()) {
			// multiple clips in one operation
			JSONArray clipUpdates = postData.getJSONArray();
			for (int i = 0; i < clipUpdates.size(); i++) {
				JSONObject jsonUpdatedClip = (JSONObject) clipUpdates.get(i);
				int clipId = jsonUpdatedClip.getMandatoryInteger("ID");
				
				 updateClip(context, clipId, jsonUpdatedClip, false);
			}
			return clipUpdates.size();
			
		} else {			
			JSONObject jsonUpdatedClip = postData.getJSONObject();
			
			if (jsonUpdatedClip.get("ID") instanceof JSONArray) {
				// multiple clips in one operation, same update applied to each listed ID
				JSONArray jsonClipIDs = (JSONArray) jsonUpdatedClip.get("ID");
				for (int i = 0; i < jsonClipIDs.size(); i++) {
					Long jsonClipID = (Long) jsonClipIDs.get(i);				
					// Each listed ID is read as Long and narrowed to int.
					updateClip(context, (int) jsonClipID.longValue(), jsonUpdatedClip, false);
				}
				return jsonClipIDs.size(); 
				
			} else {
				// normal update of single clip
				Integer clipId = context.getFirstSelectorAsInteger();
				if (clipId == null)
					throw new Exception("Missing 'clipId' selector");
				
				return updateClip(context, clipId, jsonUpdatedClip, true);
			}
		}
	}
	
	
	private Object updateClip(CatDVRestRequestContext context, int clipId, JSONObject jsonUpdatedClip, boolean returnUpdatedClip) throws Exception {
		SClip sClip = ClipData.getClip(context, clipId, true);
		if (sClip == null)
			throw new NotFoundException("Clip id=" + clipId);
		
		// The copy is taken before the JSON is applied, so the update summary reflects only this
		// request's changes.
		SClip orig = sClip.copy();
		
		Clip.applyJsonUpdatesToSClip(context, sClip, jsonUpdatedClip);
		String updates = ClipData.getUpdateSummary(orig, sClip);	
		
		JSONObject jsonSourceMedia = jsonUpdatedClip.getJSONObject("media");
		if (jsonSourceMedia != null) {
			// The media record is looked up from the clip's sourceMediaID after the clip's JSON
			// updates are applied.
			SSourceMedia sSourceMedia = MediaData.getSourceMediaWithMetadata(context, sClip.sourceMediaID, true);
			if (sSourceMedia == null)
				throw new IllegalArgumentException("Missing or invalid source media reference");
			
			SourceMedia.applyJsonUpdatesToSourceMedia(context, sSourceMedia, jsonSourceMedia);
			MediaData.replaceSourceMedia(context, sSourceMedia);
		}
		
		final SequenceItem[] sequenceItems = SequenceItem.convertJsonSequenceItems(jsonUpdatedClip);
		
		return ClipManager.updateClip(context, sClip, sequenceItems, updates, returnUpdatedClip);
	}
	
	
	@Override
	protected Object processDelete(CatDVRestRequestContext context) throws Exception {
		Integer clipId = context.getFirstSelectorAsInteger();
		if (clipId == null)
			throw new IllegalArgumentException("Missing 'clipId' selector");
		
		SClip sClip = ClipData.getClip(context, clipId, false);
		if (sClip == null)
			throw new NotFoundException(context);
		
		// The clip's catalog must still exist; a missing catalog aborts with
		// IllegalArgumentException before anything is deleted.
		SCatalog sCatalog = CatalogData.getCatalog(context, sClip.catalogID, false);
		if (sCatalog == null)
			throw new IllegalArgumentException("Can't find catalog for clip");
		
		ClipManager.deleteClip(context, sClip);
			
		return true;
	}
}
