/*
 * Serves the clips endpoint by turning request parameters and JSON bodies into repository queries
 * and ClipManager calls. GET lists clips through a shared result cache keyed on the query, returns
 * one clip by integer id, or decrypts a long lower-case link token to return a clip without login
 * until the link expires. POST builds a new clip from JSON with a fresh repository id. PUT applies
 * JSON field updates and records a description of the change. DELETE removes one clip by id.
 */
package telvabex.catdv.restapi;

import java.util.Date;
import java.util.List;

import telvabex.catdv.restapi.dto.Clip;
import telvabex.catdv.restapi.dto.SequenceItem;
import telvabex.catdv.restapi.logic.CatDVRequestContext;
import telvabex.catdv.restapi.logic.ClipManager;
import telvabex.catdv.restapi.logic.FilterParser;
import telvabex.catdv.restapi.logic.JsonClipConverter;
import telvabex.catdv.server.logic.QueryManager;
import telvabex.catdv.server.sql.SQLRepository;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SSmartFolder;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.common.rest.LinkExpiredException;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.PartialResultSet;
import telvabex.common.rest.ResultCache;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.StdQueryParams;
import telvabex.common.rest.serialization.JSONArray;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.util.Encryption;
import telvabex.util.Util;

/**
 * Handler for REST GET, POST, PUT and DELETE requests to the 'clips' endpoint.
 */
public class ClipHandler extends SerializedRequestHandler<CatDVRequestContext>
{

	/**
	 * Static, so cached lists are shared across all requests. A stored list can be returned for a
	 * later request that builds the same key, unless a refresh is forced.
	 */
	private static ResultCache<Clip> resultCache = new ResultCache<Clip>();

	/**
	 * Identity is waived only for a GET whose first selector is at least 96 lower-case letters and
	 * digits, the same pattern processGet uses to recognise an encrypted link. Every other method
	 * and selector needs identity.
	 */
	@Override
	public boolean requiresIdentity(CatDVRequestContext context)
	{
		/* Allow anonymous access for encrypted clip links */
		return !"GET".equals(context.getRequest().getMethod()) || context.getFirstSelector() == null || !context.getFirstSelector().matches("[0-9a-z]{96}[0-9a-z]*");
	}

	/** GET with no other path component returns a list of clips.
	 * GET with an integer clip ID returns a specific clip.
	 * GET with an encrypted link string of at least 96 characters returns a clip.
	 */
	@Override
	protected Object processGet(CatDVRequestContext context) throws Exception
	{
		StdQueryParams params = new StdQueryParams(context);
		SQLRepository repository = context.getRepository();
		
		/* Check for clip list, encrypted link or single clip request */
		String firstSelector = context.getFirstSelector();
		if (firstSelector == null)
		{
			/* Get list of clips based on given parameters */
			boolean masterClipsOnly = context.getBooleanParameter("mastersOnly", false);
			Integer smartFolderID = context.getIntegerParameter("smartfolderID");
			Integer catalogID = context.getIntegerParameter("catalogID");
			
			// Each included section sets its own bit in the mask passed to doClipQuery; for
			// example include=metadata,markers gives 0x10 | 0x04 = 0x14.
			int include = 0;
			if (params.includes("userFields")) include = include | 0x08;
			if (params.includes("metadata")) include = include | 0x10;
			if (params.includes("history")) include = include | 0x02;
			if (params.includes("thumbnails")) include = include | 0x100;
			if (params.includes("markers")) include = include | 0x04;
			if (params.includes("importSource")) include = include | 0x01;
			if (params.includes("tapeinfo")) include = include | 0x20;
			if (params.includes("proxyPath")) include = include | 0x80;
			if (params.includes("altPaths")) include = include | 0x40;
	
			// The key joins the standard params with the mastersOnly, smart folder and catalog
			// values, so requests that differ only in those values get separate cache entries.
			String cacheKey = ResultCache.createKey(params, new Object[] { masterClipsOnly, smartFolderID, catalogID });
	
			List<Clip> clips = resultCache.fetch(cacheKey);
			if (clips == null || params.forceRefesh())
			{
				QueryDefinition query;
				// A smart folder id takes precedence over a catalog id, which takes precedence
				// over the filter. fetchRelated is used only in the filter case.
				if (smartFolderID != null)
				{
					/* Smart folder query */
					SSmartFolder smartFolder = repository.getSmartFolder(smartFolderID);
					query = QueryManager.parse(smartFolder.query);
				}
				else if (catalogID != null)		
				{
					/* Catalog query */
					query = new QueryDefinition(catalogID, null, -1);
				}
				else
				{
					/* Regular dynamic query */
					query = FilterParser.parse(params.filter, context.getParameter("fetchRelated"));
				}
		
				/* Process the clip query */
				clips = ClipManager.doClipQuery(context, query, params.sortBy, params.sortAscending, include, masterClipsOnly);
				resultCache.store(cacheKey, clips);
			}
	
			return new PartialResultSet<Clip>(params, clips);
		}
		else if (firstSelector.matches("[0-9a-z]{96}[0-9a-z]*"))
		{
			// The key pair is read from the server.keypair system property. Without it, every link
			// request fails before any decryption.
			String packedKeyPair = System.getProperty("server.keypair");
			if (packedKeyPair == null) throw new Exception("server.keypair entry not configured");
			Encryption.RSAKeyPair serverKeypair = new Encryption.RSAKeyPair(packedKeyPair);
			
			/* Decrypt the link into colon-separated parts: clip id first, expiry time third */
			String[] linkInfo = Encryption.decrypt(firstSelector, serverKeypair.publicKey).split(":");
			
			/* Check whether expired */
			int clipID = Integer.parseInt(linkInfo[0]);
			// Field 1 of the decrypted text is not used. The expiry is in epoch milliseconds, like
			// Date.getTime, and a link still works at exactly its expiry instant. Text with fewer
			// than three fields throws ArrayIndexOutOfBoundsException. Link access always includes
			// the proxy path (0x80).
			long expiryDate = Long.parseLong(linkInfo[2]);
			if (new Date().getTime() > expiryDate)
				throw new LinkExpiredException("Link has expired");
			
			/* Return clip data */
			return ClipManager.getClip(context, clipID, 0x80, false);
		}
		else
		{
			/* Get single 'full clip' representation */
			int clipId = Integer.parseInt(firstSelector);
			
			// A single clip honours only the proxyPath and altPaths includes. A selector that is
			// neither a link nor a number makes parseInt throw.
			int include = 0;
			if (params.includes("proxyPath")) include = include | 0x80;
			if (params.includes("altPaths")) include = include | 0x40;
			
			return ClipManager.getClip(context, clipId, include);
		}
	}		

	@Override
	protected Object processPost(CatDVRequestContext context, Object postObject) throws Exception
	{
		SQLRepository repository = context.getRepository();

		// instanceof is false for null, so an empty body is rejected with the same message.
		if (!(postObject instanceof JSONObject))
			throw new Exception("Missing 'clip' data");

		JSONObject jsonClip = (JSONObject)postObject;

		/* Create an SClip object from the JSON clip */
		SClip sClip = JsonClipConverter.convertJsonClip(repository.getNextID(), jsonClip);

		/* Set modification date */
		sClip.modifyDate = System.currentTimeMillis();

		/* Get sequence items from the JSON clip */
		SequenceItem[] sequenceItems = JsonClipConverter.convertJsonSequenceItems(jsonClip);

		/* Insert into database */
		return ClipManager.insertClip(context, sClip, sequenceItems, true);
	}

	@Override
	protected Object processPut(CatDVRequestContext context, Object postObject) throws Exception
	{
		// Accepts three body shapes: an array of clip objects, each with its own mandatory ID; an
		// object whose ID is an array, so the same fields are applied to every listed clip; or an
		// object applied to the id in the path. Only the path form returns the updated clip; the
		// bulk forms return the number of updates.
		if (postObject instanceof JSONArray)
		{
			JSONArray clipUpdates = (JSONArray)postObject;
			for (int i = 0; i < clipUpdates.size(); i++)
			{
				JSONObject jsonUpdatedClip = (JSONObject)clipUpdates.get(i);
				int clipId = jsonUpdatedClip.getMandatoryInteger("ID");
				updateClip(context, clipId, jsonUpdatedClip, false);
			}
			return clipUpdates.size();
		}
		else if (postObject instanceof JSONObject)
		{
			JSONObject jsonUpdatedClip = (JSONObject)postObject;
			
			if (jsonUpdatedClip.get("ID") instanceof JSONArray)
			{
				JSONArray jsonClipIDs = (JSONArray)jsonUpdatedClip.get("ID");
				for (int i = 0; i < jsonClipIDs.size(); i++)
				{
					// IDs are cast to Long, so they must be JSON integers; a string id throws
					// ClassCastException.
					Long jsonClipID = (Long)jsonClipIDs.get(i);
					updateClip(context, (int)jsonClipID.longValue(), jsonUpdatedClip, false);
				}
				return jsonClipIDs.size();
			}
			else
			{
				Integer clipId = context.getFirstSelectorAsInteger();
				if (clipId == null) throw new Exception("Missing 'clipId' selector");
				return updateClip(context, clipId, jsonUpdatedClip, true);
			}
		}
		else throw new Exception("Missing 'clip' data");
	}
	
	private Object updateClip(CatDVRequestContext context, int clipId, JSONObject jsonUpdatedClip, boolean returnUpdatedClip) throws Exception
	{
		SQLRepository repository = context.getRepository();

		SClip sClip = repository.getClip(clipId);
		if (sClip == null) throw new NotFoundException("Clip id=" + clipId);

		// The description logic compares against this copy, taken before the updates are applied;
		// without it no field would ever appear changed.
		SClip orig = sClip.copy();

		/* Update specified clip fields */
		JsonClipConverter.applyJsonUpdatesToSClip(sClip, jsonUpdatedClip);

		/* Generate appropriate edit description */
		String description;
		// Only the first changed field in this fixed order is described; for example, a change to
		// both name and rating is recorded as 'Changed clip name'.
		if (!Util.equals(orig.status, sClip.status)) description = "Changed status to '" + sClip.status + "'";
		else if (orig.tcFmt != sClip.tcFmt || orig.inFrame != sClip.inFrame || orig.outFrame != sClip.outFrame) description = "Changed duration or timecode";
		else if (!Util.equals(orig.events, sClip.events)) description = "Changed event markers";
		else if (!Util.equals(orig.name, sClip.name)) description = "Changed clip name";
		else if (!Util.equals(orig.userFields, sClip.userFields)) description = "Changed user fields";
		else if (!Util.equals(orig.bin, sClip.bin)) description = "Changed bin";
		else if (!Util.equals(orig.tape, sClip.tape)) description = "Changed tape name";
		else if (orig.in2Frame != sClip.in2Frame || orig.out2Frame != sClip.out2Frame) description = "Changed in and out points";
		else if (orig.rating != sClip.rating) description = "Changed rating";
		else description = "Made changes to clip";
		
		/* Check if file path is included */
		JSONObject jsonSourceMedia = jsonUpdatedClip.getJSONObject("media");
		if (jsonSourceMedia != null)
		{
			String filePath = jsonSourceMedia.getString("filePath");
			// The media file path is written only for clips that already have source media
			// (sourceMediaID > 0). It is saved through replaceSourceMedia before the clip update
			// itself.
			if (filePath != null && sClip.sourceMediaID > 0)
			{
				SSourceMedia sSourceMedia = repository.getSourceMedia(sClip.sourceMediaID, true);
				sSourceMedia.file = filePath;
				repository.replaceSourceMedia(sSourceMedia);
			}
		}
		
		/* Get sequence items from the JSON clip */
		SequenceItem[] sequenceItems = JsonClipConverter.convertJsonSequenceItems(jsonUpdatedClip);

		/* Apply updates to database */
		return ClipManager.updateClip(context, sClip, sequenceItems, description, returnUpdatedClip);
	}

	@Override
	protected Object processDelete(CatDVRequestContext context) throws Exception
	{
		SQLRepository repository = context.getRepository();

		// A missing selector gives the generic exception; an unknown clip id gives not-found.
		Integer clipId = context.getFirstSelectorAsInteger();
		if (clipId == null) throw new Exception("Missing 'clipId' selector");

		SClip sClip = repository.getClip(clipId);
		if (sClip == null) throw new NotFoundException(context);

		ClipManager.deleteClip(context, sClip);

		return true;
	}

}
