/*
 * Provides static clip operations on top of the context's SQLRepository: loading, inserting,
 * replacing and deleting clips, running searches, and writing audit entries for each change. Reads
 * and writes convert fields and markers between the newer and legacy models, depending on what the
 * client supports. Searches run in two phases. prepareSearch or prepareSearchById first leaves a
 * search prepared inside the repository, and buildResults, getQueryClipIDs or getQueryColumn then
 * read from it. The repository's last query and last query time are shared state: a prepared
 * search can be reused if the same query comes back within 10 seconds.
 */
package telvabex.catdv.server.data;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.logic.PermissionManager;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SClipUsage;
import telvabex.catdv.shared.SEvent;
import telvabex.catdv.shared.SField;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.catdv.shared.SImportSource;
import telvabex.catdv.shared.SMarker;
import telvabex.catdv.shared.SMetaclipMember;
import telvabex.catdv.shared.SResultSet;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.STapeInfo;
import telvabex.catdv.shared.SThumbnail;
import telvabex.catdv.shared.SUser;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.common.rest.serialization.JSONSerializer;
import telvabex.util.ByRef;
import telvabex.util.StringUtils;
import telvabex.util.Timecode;
import telvabex.util.Util;

//-----------------------------------------------------------------------------

public class ClipData
{
	/**
	 * Bit flags for buildResults, each a distinct power of two so that they can be OR-ed together
	 * and tested with a mask.
	 */
	public static final int FETCH_CATALOGS					= 1;
	public static final int FETCH_USERFIELDS				= 2;
	public static final int FETCH_MARKERS					= 4;
	public static final int FETCH_THUMBNAILS				= 8;

	/**
	 * Requests image bytes as well as thumbnail records; buildResults also fetches thumbnails when
	 * only this bit is set.
	 */
	public static final int FETCH_THUMBNAIL_DATA			= 16;
	public static final int FETCH_SOURCEMEDIA				= 32;

	public static final int FETCH_IMPORTSOURCES				= 64;
	public static final int FETCH_METADATA					= 128;
	public static final int FETCH_METACLIP_MEMEBERS			= 256;
	public static final int FETCH_TAPEINFO					= 512;
	public static final int FETCH_EVENTS					= 1024;
	public static final int FETCH_CLIP_USAGES				= 2048;

	/**
	 * Passed to the repository's source media query so that media reached indirectly are included
	 * alongside those the clips reference directly.
	 */
	public static final int FETCH_INDIRECT_SOURCEMEDIA		= 4096;


	/**
	 * Combines every flag except FETCH_THUMBNAIL_DATA and FETCH_METADATA, giving 8047. The
	 * performQuery overloads add those two on request, and with both added the value is 8191,
	 * every one of the 13 bits.
	 */
	public static final int FETCH_DEFAULTS			= 		FETCH_CATALOGS |
															FETCH_USERFIELDS |
															FETCH_MARKERS |
															FETCH_THUMBNAILS |
															FETCH_SOURCEMEDIA |
															FETCH_IMPORTSOURCES |
															FETCH_METACLIP_MEMEBERS |
															FETCH_TAPEINFO |
															FETCH_EVENTS |
															FETCH_CLIP_USAGES |
															FETCH_INDIRECT_SOURCEMEDIA;


	/**
	 * SimpleDateFormat keeps mutable state and is not thread-safe, so this shared instance is used
	 * only inside formatDate's synchronized block.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * Formats epoch milliseconds in the server's default time zone for audit details, serialising
	 * concurrent callers on DATE_FORMAT.
	 */
	private static String formatDate(long time)
	{
		synchronized (DATE_FORMAT)
		{
			return DATE_FORMAT.format(new Date(time));
		}
	}

	//-----------------------------------------------------------------------------

	public static SClip getClipNoMetadata(DataContext context,int clipID)
	{
		SQLRepository database = context.getRepository();

		return database.getClipNoMetadata(clipID);
	}

	//-----------------------------------------------------------------------------
	
	public static SClip getClip(DataContext context,int clipID,boolean includeFieldsAndMarker)
	{
		SQLRepository database = context.getRepository();

		SClip clip =  database.getClipNoMetadata(clipID);

		if (clip != null && includeFieldsAndMarker)
		{
			loadFieldsAndMarkers(context,clip);
		}

		return clip;
	}

	//-----------------------------------------------------------------------------

	public static SClip getClip(DataContext context,String clipref)
	{
		SQLRepository database = context.getRepository();

		SClip clip =  database.getClipNoMetadata(clipref);

		if (clip != null)
		{
			loadFieldsAndMarkers(context,clip);
		}

		return clip;
	}

	//-----------------------------------------------------------------------------

	public static int[] getAllClipIDs(ServerDataContext context)
	{
		SQLRepository database = context.getRepository();

		return database.getAllClipIDs();
	}

	//-----------------------------------------------------------------------------

	private static SClip loadFieldsAndMarkers(DataContext context,SClip clip)
	{
		SQLRepository database = context.getRepository();

		if (context.clientSupportsNewMetadataModel())
		{
			clip.fields = database.getClipFields(clip.ID);
		}
		else
		{
			clip.userFields = FieldData.convertToLegacyUserFields(context,database.getClipFields(clip.ID));
		}

		if (context.clientSupportsNewMarkerModel())
		{
			clip.markers = MarkerData.getClipMarkers(context,clip.ID);
		}
		else
		{
			clip.events = MarkerData.packEvents(Arrays.asList(MarkerData.getClipMarkers(context,clip.ID)),clip.tcFmt);
		}

		return clip;
	}

	//-----------------------------------------------------------------------------

	public static void insertClip(DataContext context,SClip clip,int pos)
	{
		// Resolves the media path from the clip's source media so that the audit entry can record
		// it.
		insertClip(context,clip,pos,MediaData.getMediaPath(context,clip.sourceMediaID,false));
	}

	//-----------------------------------------------------------------------------
	
	public static void insertClip(DataContext context,SClip clip,int pos,String mediaPath)
	{
		// The clip row is inserted first, and the fields and markers keyed by clip.ID are written
		// after it. The text index and the audit log run last so that they see the stored clip.
		SQLRepository database = context.getRepository();

		database.insertClip(clip,pos);

		saveFieldsAndMarkers(context,clip,false);

		if (ServerSettings.useFullTextIndexing())
		{
			TextIndexData.indexClip(context,clip,false);
		}

		logClipInsert(context,clip,mediaPath);
	}

	//-----------------------------------------------------------------------------

	public static SClip replaceClip(DataContext context,SClip clip)
	{
		// A null return means success. Any other value is what the repository handed back on
		// failure, and in that case no fields, markers, audit entry or index update are written.
		SQLRepository database = context.getRepository();

		ByRef<SClip> refOldClip = new ByRef<SClip>();

		SClip failed = database.replaceClip(clip,refOldClip);

		if (failed == null)
		{
			SClip oldClip = refOldClip.value;

			// The old field values must be read before saveFieldsAndMarkers overwrites them, or
			// the audit diff would compare the new fields with themselves.
			oldClip.fields = database.getClipFields(clip.ID);

			saveFieldsAndMarkers(context,clip,true);

			logClipUpdate(context,oldClip,clip);

			if (ServerSettings.useFullTextIndexing())
			{
				TextIndexData.indexClip(context,clip,true);
			}
		}

		return failed;
	}

	//-----------------------------------------------------------------------------

	public static int deleteClips(DataContext context,int catalogID,int[] clipIDs,boolean canDeleteFromTrash)
	{
		// The repository fills deletedClipInfo with one entry per clip it removed, holding the
		// name, the catalog name and the media path, and logClipDelete writes one audit entry per
		// entry. The return value comes straight from the repository.
		SQLRepository database = context.getRepository();

		Map<Integer,String[]> deletedClipInfo = new HashMap<Integer,String[]>();

		int failed = database.deleteClips(clipIDs,canDeleteFromTrash,deletedClipInfo);

		logClipDelete(context,catalogID,deletedClipInfo);

		return failed;
	}

	//-----------------------------------------------------------------------------

	private static void replaceClipFields(DataContext context,int clipID,SField[] fields,boolean update)
	{
		SQLRepository database = context.getRepository();

		database.replaceClipFields(clipID,fields,update);
	}

	//-----------------------------------------------------------------------------
	
	public static void insertClipUsage(DataContext context,SClipUsage clipUsage)
	{
		SQLRepository database = context.getRepository();

		database.insertClipUsage(clipUsage);
	}

	//-----------------------------------------------------------------------------

	public static void insertMetaclipMember(DataContext context,SMetaclipMember metaclipMember)
	{
		SQLRepository database = context.getRepository();

		database.insertMetaclipMember(metaclipMember);
	}

	//-----------------------------------------------------------------------------

	private static void saveFieldsAndMarkers(DataContext context,SClip clip,boolean update)
	{
		if (!context.clientSupportsNewMetadataModel())
		{
			clip.fields = FieldData.convertFromLegacyUserFields(context,clip);
		}

		replaceClipFields(context,clip.ID,clip.fields,update);

		if (!context.clientSupportsNewMarkerModel())
		{
			clip.markers = MarkerData.convertFromLegacyEvents(context,clip);
		}

		MarkerData.replaceMarkers(context,clip.ID,clip.markers,update);
	}

	//-----------------------------------------------------------------------------

	public static int getQueryCount(DataContext context,QueryDefinition query)
	{
		// Runs the search and leaves it prepared and recorded as the last query. A performQuery
		// with an equal query within 10 seconds can therefore build results without searching
		// again.
		return prepareSearch(context,query);
	}

	//-----------------------------------------------------------------------------

	public static SResultSet performQuery(DataContext context,QueryDefinition query,boolean fetchThumbnailData,boolean fetchMetadata,long cutoff)
	{
		// Starts from FETCH_DEFAULTS and adds the two optional flags. For example,
		// fetchThumbnailData alone gives 8047 | 16 = 8063.
		int fetchFlags = ClipData.FETCH_DEFAULTS;

		if (fetchThumbnailData)
		{
			fetchFlags |= ClipData.FETCH_THUMBNAIL_DATA;
		}

		if (fetchMetadata)
		{
			fetchFlags |= ClipData.FETCH_METADATA;
		}

		return performQuery(context,query,fetchFlags,cutoff);
	}

	//-----------------------------------------------------------------------------

	public static SResultSet performQuery(DataContext context,QueryDefinition query,int fetchFlags,long cutoff)
	{
		SQLRepository database = context.getRepository();

		QueryDefinition lastQuery = database.getLastQuery();
		long lastQueryTime = database.getLastQueryTime();

		// Reuse happens only if the recorded query is non-null, equals this one, and was prepared
		// at most 10000 ms ago. For example, getQueryCount at time t followed by performQuery at
		// t+4s skips the search.
		if (lastQuery != null && System.currentTimeMillis() - lastQueryTime <= 10000 && lastQuery.equals(query))
		{
			System.out.println("Not re-performing query");
		}
		else
		{
			prepareSearch(context,query);
		}

		// Clearing the recorded query means that a second performQuery with the same query always
		// searches again; only a preceding prepare-only call is reused.
		database.setLastQuery(null);

		return buildResults(context,fetchFlags,cutoff,query);
	}

	//-----------------------------------------------------------------------------

	public static SResultSet performQueryByClipID(DataContext context,int[] clipIDs,boolean fetchThumbnailData,boolean fetchMetadata)
	{
		int fetchFlags = ClipData.FETCH_DEFAULTS;

		if (fetchThumbnailData)
		{
			fetchFlags |= ClipData.FETCH_THUMBNAIL_DATA;
		}

		if (fetchMetadata)
		{
			fetchFlags |= ClipData.FETCH_METADATA;
		}

		return performQueryByClipID(context,clipIDs,fetchFlags);
	}

	//-----------------------------------------------------------------------------

	public static SResultSet performQueryByClipID(DataContext context,int[] clipIDs,int fetchFlags)
	{
		// Clears the recorded query so that a later equal query is not matched against this
		// ID-based search. Passing -1 as the cutoff and a null query to buildResults means there
		// is no cutoff, all thumbnails are fetched, and there is no catalog fallback.
		SQLRepository database = context.getRepository();

		database.setLastQuery(null);

		database.prepareSearchById(clipIDs);

		return buildResults(context,fetchFlags,-1,null);
	}

	//-----------------------------------------------------------------------------

	public static int[] performClipIDQuery(DataContext context,QueryDefinition query)
	{
		// After this call the search stays prepared and recorded by prepareSearch, and the clip
		// IDs are read from it.
		SQLRepository database = context.getRepository();

		database.setLastQuery(null);

		prepareSearch(context,query);

		return database.getQueryClipIDs();
	}

	//-----------------------------------------------------------------------------

	public static int doClipCountQuery(CatDVRestRequestContext context,QueryDefinition query)
	{
		// Runs the search without checking for a recent equal query and returns its count.
		SQLRepository database = context.getRepository();

		database.setLastQuery(null);

		return prepareSearch(context,query);
	}

	//-----------------------------------------------------------------------------

	public static Object[] getColumnValues(DataContext context,QueryDefinition query,int attrID)
	{
		// Unlike performQuery, this never clears the recorded query, so repeated column requests
		// for the same query within 10 seconds share one prepared search.
		SQLRepository database = context.getRepository();

		QueryDefinition lastQuery = database.getLastQuery();
		long lastQueryTime = database.getLastQueryTime();

		if (lastQuery == null || System.currentTimeMillis() - lastQueryTime > 10000 || !lastQuery.equals(query))
		{
			prepareSearch(context,query);
		}

		int fieldDefinitionID = -1;

		//attribute IDs from 1000 up refer to user fields by index
		if (attrID >= 1000)
		{
			SFieldDefinition fieldDefinition = FieldData.getFieldDefinitionForUserFieldIndex(context,attrID - 1000);

			fieldDefinitionID = fieldDefinition != null ? fieldDefinition.ID : -1;

			attrID = 501;
		}

		return database.getQueryColumn(attrID,fieldDefinitionID);
	}

	//-----------------------------------------------------------------------------

	public static String[] getDistinctValues(DataContext context,int attrID,int catalogID,int groupID)
	{
		// Works directly on the repository with catalog and group scoping, and neither reads nor
		// changes the prepared search state.
		SQLRepository database = context.getRepository();

		int fieldDefinitionID = -1;

		//attribute IDs from 1000 up refer to user fields by index
		if (attrID >= 1000)
		{
			SFieldDefinition fieldDefinition = FieldData.getFieldDefinitionForUserFieldIndex(context,attrID - 1000);

			fieldDefinitionID = fieldDefinition != null ? fieldDefinition.ID : -1;

			attrID = 501;
		}

		List<String> values = database.getDistinctValues(attrID,fieldDefinitionID,catalogID,groupID);

		// Copies the repository list into an array of exactly its size; an empty list gives an
		// empty array.
		String[] res = new String[values.size()];

		values.toArray(res);

		return res;
	}

	//-----------------------------------------------------------------------------

	public static int prepareSearch(DataContext context,QueryDefinition query)
	{
		// The query is recorded before the search runs, and the time is recorded after it, so the
		// 10 second reuse window starts once the search completes.
		SQLRepository database = context.getRepository();

		database.setLastQuery(query);

		if (!context.clientSupportsNewMetadataModel())
		{
			QueryData.convertLegacyQuery(context,query,true);
		}

		// Permission filtering is prepared only when access control lists are enabled and the
		// caller is not the system user; the system user's searches are not filtered.
		if (ServerSettings.useAccessControlLists() && context.getCurrentUserID() != SUser.SYSTEM_USER.ID)
		{
			database.preparePermissions(PermissionManager.getPermissionQuery(context));
		}

		int count = database.prepareSearch(query);

		database.setLastQueryTime(System.currentTimeMillis());

		String searchTerm = query.getSearchTerm();

		// A search is audited only when it has a search term and extended logging is on. The entry
		// includes the client name and the number of matches.
		if (searchTerm != null)
		{
			if (ServerSettings.useExtendedLogging())
			{
				AuditLog.log(context,11,"Search (" + context.getCurrentClient() + ")",searchTerm,count);
			}
		}
		
		return count;
	}

	//-----------------------------------------------------------------------------

	private static SResultSet buildResults(DataContext context,int fetchFlags,long cutoff,QueryDefinition query)
	{
		boolean fetchCatalogs			= (fetchFlags & FETCH_CATALOGS) != 0;
		boolean fetchUserFields			= (fetchFlags & FETCH_USERFIELDS) != 0;
		boolean fetchMarkers			= (fetchFlags & FETCH_MARKERS) != 0;
		// Asking for thumbnail data implies fetching thumbnail records too, even if
		// FETCH_THUMBNAILS is clear.
		boolean fetchThumbnails			= (fetchFlags & FETCH_THUMBNAILS) != 0 || (fetchFlags & FETCH_THUMBNAIL_DATA) != 0;
		boolean fetchThumbnailData		= (fetchFlags & FETCH_THUMBNAIL_DATA) != 0;
		boolean fetchSourceMedia		= (fetchFlags & FETCH_SOURCEMEDIA) != 0;
		boolean fetchImportSources		= (fetchFlags & FETCH_IMPORTSOURCES) != 0;
		boolean fetchMetadata			= (fetchFlags & FETCH_METADATA) != 0;
		boolean fetchMetaclipMembers	= (fetchFlags & FETCH_METACLIP_MEMEBERS) != 0;
		boolean fetchTapeInfo			= (fetchFlags & FETCH_TAPEINFO) != 0;
		boolean fetchEvents				= (fetchFlags & FETCH_EVENTS) != 0;
		boolean fetchClipUsages			= (fetchFlags & FETCH_CLIP_USAGES) != 0;
		boolean fetchIndirectlyReferencedSourceMedia = (fetchFlags & FETCH_INDIRECT_SOURCEMEDIA) != 0;

		SResultSet results = new SResultSet();

		long t0 = System.currentTimeMillis();

		SQLRepository database = context.getRepository();

		// Any cutoff of zero or less disables cutoff handling; performQueryByClipID passes -1.
		boolean applyCutOff = (cutoff > 0);

		if (applyCutOff)
		{
			database.applyQueryCutOff(cutoff);
		}

		List<SClip> clips = database.getQueryClipsNoMetadata(applyCutOff);

		int num = clips.size();

		String msg = num + " clips";

		// For example, with 40 clips inside the cutoff and 60 omitted, clips ends with 100 entries
		// and the log reads "-> 40+60 clips". The omitted clips are appended after the others.
		if (cutoff > 0)
		{
			//clips beyond the cutoff are still included in the results
			List<SClip> other = database.getQueryOmittedClips(cutoff);

			clips.addAll(other);

			msg = num + "+" + other.size() + " clips";

			num = clips.size();
		}

		results.clips = clips.toArray(new SClip[num]);

		System.out.println("-> " + msg + " [" + (System.currentTimeMillis() - t0) / 1000.0 + "s]");

		// Field definitions keyed by ID are loaded once and shared by the clip, source media and
		// import source field lookups below.
		Map<Integer,SFieldDefinition> fieldDefLookup = FieldData.getFieldDefinitionsByID(context);

		t0 = System.currentTimeMillis();

		Map<Integer, List<SField>> clipFieldLookup = null;

		if (fetchUserFields)
		{
			clipFieldLookup = database.getQueryClipFields(fieldDefLookup,applyCutOff);

			System.out.println("-> " + clipFieldLookup.size() + " clipFields [" + (System.currentTimeMillis() - t0) / 1000.0 + "s]");
		}

		Map<Integer, List<SMarker>> markerLookup = null;

		if (fetchMarkers)
		{
			t0 = System.currentTimeMillis();

			markerLookup = database.getQueryMarkers(fieldDefLookup,applyCutOff);

			System.out.println("-> " + markerLookup.size() + " markers [" + (System.currentTimeMillis() - t0) / 1000.0 + "s]");
		}

		int catalogID = -1;

		// Catalogs are also fetched for legacy clients even when FETCH_CATALOGS is clear, because
		// the legacy user field branch below iterates results.catalogs.
		if (fetchCatalogs || !context.clientSupportsNewMetadataModel())
		{
			t0 = System.currentTimeMillis();

			List<SCatalog> catalogs = database.getQueryCatalogs(cutoff);

			num = catalogs.size();

			// A catalog query that matched no clips still returns its catalogs by asking
			// CatalogData directly, so an empty catalog can still be shown.
			if (num == 0 && query != null && query.isCatalogQuery())
			{
				catalogs = CatalogData.getCatalogs(context,query);

				num = catalogs.size();
			}

			CatalogData.setCatalogUserAndGroupNames(context,catalogs);

			results.catalogs = catalogs.toArray(new SCatalog[num]);

			System.out.println("-> " + num + " catalogs [" + (System.currentTimeMillis() - t0) / 1000.0 + "s]");

			// Only catalog queries set catalogID, and it is the first catalog returned. Other
			// queries keep -1, which is passed to the event query.
			if (query != null && query.isCatalogQuery() && num > 0)
			{
				catalogID = results.catalogs[0].ID;
			}
		}

		if (fetchUserFields)
		{
			if (context.clientSupportsNewMetadataModel())
			{
				for (SClip clip : clips)
				{
					List<SField> clipFields = clipFieldLookup.get(clip.ID);

					// A clip with no stored fields gets null rather than an empty array.
					clip.fields = clipFields != null ? clipFields.toArray(new SField[clipFields.size()]) : null;
				}
			}
			else
			{
				// Maps each catalog ID to its group ID. This needs results.catalogs to be set,
				// which the catalog block above ensures for legacy clients.
				Map<Integer,Integer> groupIDLookupByCatalogID = new HashMap<Integer,Integer>();

				for (SCatalog catalog : results.catalogs)
				{
					groupIDLookupByCatalogID.put(catalog.ID,catalog.groupID);
				}

				for (SClip clip : clips)
				{
					// Clips with catalogID 0 keep whatever userFields they already have.
					if (clip.catalogID == 0) continue;		//skip clips without a catalog

					List<SField> clipFieldList = clipFieldLookup.get(clip.ID);

					if (clipFieldList != null)
					{
						clip.userFields = FieldData.convertToLegacyUserFields(context,clipFieldList.toArray(new SField[clipFieldList.size()]));
					}
				}
			}
		}

		if (fetchMarkers)
		{
			boolean useNewMarkerModel = context.clientSupportsNewMarkerModel();

			for (SClip clip : clips)
			{
				List<SMarker> markerList = markerLookup.get(clip.ID);

				if (markerList != null)
				{
					if (useNewMarkerModel)
					{
						clip.markers = markerList.toArray(new SMarker[markerList.size()]);
					}
					else
					{
						// Legacy clients receive markers packed into events using each clip's own
						// timecode format. Clips without markers are left unchanged in either
						// model.
						clip.events = MarkerData.packEvents(markerList,clip.tcFmt);
					}	
				}
			}
		}

		if (fetchSourceMedia)
		{
			t0 = System.currentTimeMillis();

			List<SSourceMedia> medias = database.getQuerySourceMedias(fetchIndirectlyReferencedSourceMedia,applyCutOff);

			results.sourceMedias = medias.toArray(new SSourceMedia[medias.size()]);

			System.out.println("-> " + medias.size() + " source medias [" + (System.currentTimeMillis() - t0) / 1000.0 + "s]");

			if (fetchMetadata)
			{
				t0 = System.currentTimeMillis();

				Map<Integer,List<SField>> mediaFieldLookup = database.getQuerySourceMediaFields(fieldDefLookup);

				System.out.println("-> " + mediaFieldLookup.size() + " source media fields [" + (System.currentTimeMillis() - t0) / 1000.0 + "s]");

				for (SSourceMedia media : medias)
				{
					List<SField> mediaFields = mediaFieldLookup.get(media.ID);

					if (mediaFields != null)
					{
						// New-model clients, or clients reporting clientSupportsFeature(1),
						// receive field arrays. All others get the fields converted to a single
						// legacy userData value.
						if (context.clientSupportsNewMetadataModel() || context.clientSupportsFeature(1))
						{
							media.fields = mediaFields.toArray(new SField[mediaFields.size()]);
						}
						else
						{
							media.userData = FieldData.convertToLegacyUserData(mediaFields);
						}
					}
					else
					{
						// For legacy clients, media without any fields get an empty userData
						// string rather than being left unset.
						if (!context.clientSupportsNewMetadataModel())
						{
							media.userData = "";
						}
					}
				}
			}
		}

		if (fetchThumbnails)
		{
			t0 = System.currentTimeMillis();

			// A null query (an ID search) or a query with fetchAllThumbnails asks for every
			// thumbnail instead of a reduced set.
			List<SThumbnail> thumbnails = database.getQueryThumbnails(query == null || query.fetchAllThumbnails,fetchThumbnailData,applyCutOff);

			num = thumbnails.size();

			results.thumbnails = new SThumbnail[num];

			for (int i = 0; i < num; i++)
			{
				results.thumbnails[i] = thumbnails.get(i);

				// When only thumbnail records were requested, jpegData is nulled on each one, so
				// no image bytes are returned whatever the repository loaded.
				if (!fetchThumbnailData)
				{
					results.thumbnails[i].jpegData = null;
				}
			}

			System.out.println("-> " + num + " thumbnails [" + (System.currentTimeMillis() - t0) / 1000.0 + "s]");
		}

		if (fetchImportSources)
		{
			t0 = System.currentTimeMillis();

			List<SImportSource> sources = database.getQueryImportSources(applyCutOff);

			results.importSources = sources.toArray(new SImportSource[sources.size()]);

			System.out.println("-> " + sources.size() + " import sources [" + (System.currentTimeMillis() - t0) / 1000.0 + "s]");

			if (fetchMetadata)
			{
				t0 = System.currentTimeMillis();

				Map<Integer,List<SField>> importSourceFieldLookup = database.getQueryImportSourceFields(fieldDefLookup);

				System.out.println("-> " + importSourceFieldLookup.size() + " import source fields [" + (System.currentTimeMillis() - t0) / 1000.0 + "s]");

				for (SImportSource importSource : sources)
				{
					List<SField> importSourceFields = importSourceFieldLookup.get(importSource.ID);

					if (importSourceFields != null)
					{
						// Same model choice as for source media, except that legacy import sources
						// without fields are left without userData.
						if (context.clientSupportsNewMetadataModel() || context.clientSupportsFeature(1))
						{
							importSource.fields = importSourceFields.toArray(new SField[importSourceFields.size()]);
						}
						else
						{
							importSource.userData = FieldData.convertToLegacyUserData(importSourceFields);
						}
					}
				}
			}
		}

		if (fetchTapeInfo)
		{
			t0 = System.currentTimeMillis();

			List<STapeInfo> tapeInfos = database.getQueryTapeInfos(applyCutOff);

			results.tapeInfos = tapeInfos.toArray(new STapeInfo[tapeInfos.size()]);

			System.out.println("-> " + tapeInfos.size() + " tapeInfos [" + (System.currentTimeMillis() - t0) / 1000.0 + "s]");
		}

		if (fetchEvents)
		{
			t0 = System.currentTimeMillis();

			// Events are scoped by the catalogID chosen above, which is -1 unless this is a
			// catalog query with at least one catalog.
			List<SEvent> events = database.getQueryEvents(catalogID,applyCutOff);

			results.events = events.toArray(new SEvent[events.size()]);

			System.out.println("-> " + events.size() + " events [" + (System.currentTimeMillis() - t0) / 1000.0 + "s]");
		}

		if (fetchClipUsages)
		{
			t0 = System.currentTimeMillis();

			List<SClipUsage> usages = database.getQueryClipUsages(applyCutOff);

			results.clipUsages = usages.toArray(new SClipUsage[usages.size()]);

			System.out.println("-> " + usages.size() + " clip usages [" + (System.currentTimeMillis() - t0) / 1000.0 + "s]");
		}

		if (fetchMetaclipMembers)
		{
			t0 = System.currentTimeMillis();

			List<SMetaclipMember> members = database.getQueryMetaclipMembers(applyCutOff);

			results.metaclipMembers = members.toArray(new SMetaclipMember[members.size()]);

			System.out.println("-> " + members.size() + " metaclip members [" + (System.currentTimeMillis() - t0) / 1000.0 + "s]");
		}

		return results;
	}

	//-----------------------------------------------------------------------------

	public static SThumbnail[] getThumbnails(DataContext context,int[] thumbnailIDs)
	{
		SQLRepository database = context.getRepository();

		// An empty ID array returns an empty result without touching the repository; a null array
		// throws NullPointerException on its length.
		if (thumbnailIDs.length == 0) return new SThumbnail[0];

		return database.getThumbnails(thumbnailIDs);
	}
	
	//-----------------------------------------------------------------------------
	
	public static void logClipView(DataContext context,int clipID,String clipName,String clipPath)
	{
		// Views are audited only with extended logging, and the name and media path go into the
		// entry as JSON.
		if (ServerSettings.useExtendedLogging())
		{
			HashMap<String,String> clipData = new HashMap<String,String>();

			clipData.put("Name",clipName);
			clipData.put("Media Path",clipPath);

			AuditLog.log(context,9,"Clip Viewed",clipName,1,6,clipID,JSONSerializer.serialise(clipData,true));
		}
	}

	/**
	 * Fetches the clip without fields or markers only to get its name. Nothing is logged if the
	 * clip no longer exists or extended logging is off.
	 */
	public static void logClipPlay(DataContext context,int clipID,String mediaPath)
	{
		if (ServerSettings.useExtendedLogging())
		{
			SClip clip = ClipData.getClip(context,clipID,false);

			if (clip != null)
			{
				HashMap<String,String> clipData = new HashMap<String,String>();
				
				clipData.put("Name",clip.name);
				clipData.put("Media Path",mediaPath);
		
				AuditLog.log(context,10,"Clip Played",clip.name,1,6,clip.ID,JSONSerializer.serialise(clipData,true));
			}
		}
	}

	/**
	 * Every insert is audited. Field-level details are computed only with extended logging, and
	 * otherwise the details are null.
	 */
	private static void logClipInsert(DataContext context,SClip clip,String mediaPath)
	{
		String details = null;

		if (ServerSettings.useExtendedLogging())
		{
			//an empty clip so all values are marked as changed
			SClip emptyClip = new SClip(0);

			// Frames start at -1, so a new clip whose frame is 0 still shows up as changed.
			emptyClip.inFrame = -1;emptyClip.outFrame = -1;
			emptyClip.in2Frame = -1;emptyClip.out2Frame = -1;

			details = getUpdateDetails(context,emptyClip,null,clip,mediaPath);
		}

		AuditLog.log(context,8,"Clip Added",clip.name,1,6,clip.ID,details);
	}

	private static void logClipUpdate(DataContext context,SClip origClip,SClip updatedClip)
	{
		String details = null;

		if (ServerSettings.useExtendedLogging())
		{
			// Both media paths are resolved only when extended logging will use them.
			String originalMediaPath = MediaData.getMediaPath(context,origClip.sourceMediaID,false);
			String updatedMediaPath = MediaData.getMediaPath(context,updatedClip.sourceMediaID,false);

			details = getUpdateDetails(context,origClip,originalMediaPath,updatedClip,updatedMediaPath);
		}

		AuditLog.log(context,8,"Clip Updated",updatedClip.name,1,6,updatedClip.ID,details);
	}


	/**
	 * Writes one audit entry per deleted clip, using the name, catalog name and media path at
	 * indexes 0, 1 and 2 of each array, and includes details only with extended logging.
	 */
	public static void logClipDelete(DataContext context,int catalogID,Map<Integer,String[]> deletedClipInfo)
	{
		for (Map.Entry<Integer,String[]> clipInfo : deletedClipInfo.entrySet())
		{
			int clipID = clipInfo.getKey();
			String clipName = clipInfo.getValue()[0];
			String catalogName = clipInfo.getValue()[1];
			String mediaPath = clipInfo.getValue()[2];

			String details = null;

			if (ServerSettings.useExtendedLogging())
			{
				HashMap<String,String> clipDetails = new HashMap<String,String>();
				
				clipDetails.put("Name",clipName);
				clipDetails.put("Catalog",catalogName);
				clipDetails.put("Media Path",mediaPath);
				
				details = JSONSerializer.serialise(clipDetails,true);
			}

			AuditLog.log(context,8,"Clip Deleted",clipName,1,6,clipID,details);
		}
	}

	//-----------------------------------------------------------------------------

	public static String getUpdateSummary(SClip origClip,SClip updatedClip)
	{
		if (!Util.equals(origClip.status,updatedClip.status)) return "Changed status to '" + updatedClip.status + "'";

		if (origClip.tcFmt != updatedClip.tcFmt
			|| origClip.inFrame != updatedClip.inFrame
			|| origClip.outFrame != updatedClip.outFrame
		) return "Changed duration or timecode";

		if (!Util.equals(origClip.events,updatedClip.events)) return "Changed event markers";

		if (!Util.equals(origClip.name,updatedClip.name)) return "Changed clip name";
		if (!Util.equals(origClip.userFields,updatedClip.userFields)) return "Changed user fields";
		if (!Util.equals(origClip.bin,updatedClip.bin)) return "Changed bin";
		if (!Util.equals(origClip.tape,updatedClip.tape)) return "Changed tape name";

		if (origClip.in2Frame != updatedClip.in2Frame
			|| origClip.out2Frame != updatedClip.out2Frame
		) return "Changed in and out points";

		if (origClip.rating != updatedClip.rating) return "Changed rating";

		return "Made changes to clip";
	}

	//-----------------------------------------------------------------------------

	private static String getUpdateDetails(DataContext context,SClip origClip,String mediaPath,SClip updatedClip,String updatedMediaPath)
	{
		JSONObject updates = new JSONObject();

		if (!Util.equals(origClip.catalogID,updatedClip.catalogID))
		{
			SCatalog catalog = CatalogData.getCatalog(context,updatedClip.catalogID,false);

			// A catalog ID that no longer resolves is recorded as "UNKNOWN!" rather than failing
			// the audit.
			updates.put("Catalog",catalog != null ? catalog.name : "UNKNOWN!");
		}

		if (!Util.equals(origClip.userID,updatedClip.userID))
		{
			updates.put("Owner",PermissionsData.getUserName(context,updatedClip.userID));
		}

		if (!Util.equals(origClip.name,updatedClip.name)) updates.put("Name",updatedClip.name);
		if (!Util.equals(origClip.tape,updatedClip.tape)) updates.put("Tape",updatedClip.tape);
		if (!Util.equals(origClip.tapeInfo,updatedClip.tapeInfo)) updates.put("Tape Info",updatedClip.tapeInfo);
		if (!Util.equals(origClip.bin,updatedClip.bin)) updates.put("Bin",updatedClip.bin);
		if (!Util.equals(origClip.clipref,updatedClip.clipref)) updates.put("Clip Ref.",updatedClip.clipref);
		if (!Util.equals(origClip.status,updatedClip.status)) updates.put("status",updatedClip.status);
		// Both notes values are truncated to 100 characters with "..." so that long text does not
		// bloat the audit entry.
		if (!Util.equals(origClip.notes,updatedClip.notes)) updates.put("Notes",StringUtils.truncate(updatedClip.notes,100,"..."));
		if (!Util.equals(origClip.bigNotes,updatedClip.bigNotes)) updates.put("Detailed Notes",StringUtils.truncate(updatedClip.bigNotes,100,"..."));
		if (!Util.equals(origClip.inFrame,updatedClip.inFrame)) updates.put("In",Timecode.remoteTimecodeToString(updatedClip.inFrame,updatedClip.tcFmt));
		if (!Util.equals(origClip.outFrame,updatedClip.outFrame)) updates.put("Out",Timecode.remoteTimecodeToString(updatedClip.outFrame,updatedClip.tcFmt));
		if (!Util.equals(origClip.in2Frame,updatedClip.in2Frame)) updates.put("In 2",Timecode.remoteTimecodeToString(updatedClip.in2Frame,updatedClip.tcFmt));
		if (!Util.equals(origClip.out2Frame,updatedClip.out2Frame)) updates.put("Out 2",Timecode.remoteTimecodeToString(updatedClip.out2Frame,updatedClip.tcFmt));
		if (!Util.equals(origClip.tcFmt,updatedClip.tcFmt)) updates.put("Timecode",Integer.toString(updatedClip.tcFmt));
		if (!Util.equals(origClip.type,updatedClip.type)) updates.put("Type",updatedClip.type);
		if (!Util.equals(origClip.typeID,updatedClip.typeID)) updates.put("Type Code",Integer.toString(updatedClip.typeID));
		if (!Util.equals(origClip.seqNum,updatedClip.seqNum)) updates.put("Seq Num",updatedClip.seqNum);
		if (!Util.equals(origClip.transition,updatedClip.transition)) updates.put("Transition",updatedClip.transition);
		if (!Util.equals(origClip.recDate,updatedClip.recDate)) updates.put("Record Date",formatDate(updatedClip.recDate));
		if (!Util.equals(origClip.gmtDate,updatedClip.gmtDate)) updates.put("GMT Date",formatDate(updatedClip.gmtDate));
		if (!Util.equals(origClip.clockAdjust,updatedClip.clockAdjust)) updates.put("Clock Adjust",updatedClip.clockAdjust);
		if (!Util.equals(origClip.error,updatedClip.error)) updates.put("Import Notes",updatedClip.error);
		if (!Util.equals(origClip.dvInfo,updatedClip.dvInfo)) updates.put("DV Info",updatedClip.dvInfo);
		if (!Util.equals(origClip.dvRecdate,updatedClip.dvRecdate)) updates.put("DV Record Date",formatDate(updatedClip.dvRecdate));
		if (!Util.equals(origClip.dvtc,updatedClip.dvtc)) updates.put("DV Timecode",Integer.toString(updatedClip.dvtc));
		if (!Util.equals(origClip.mark,updatedClip.mark)) updates.put("Marked",Boolean.toString(updatedClip.mark));
		if (!Util.equals(origClip.hidden,updatedClip.hidden)) updates.put("Hidden",Boolean.toString(updatedClip.hidden));
		if (!Util.equals(origClip.orientation,updatedClip.orientation)) updates.put("Orientation",Short.toString(updatedClip.orientation));
		// A space in the updated good value is treated as '\0' for the comparison. For example, an
		// original of '\0' and an updated value of ' ' count as unchanged, while 'Y' compared with
		// '\0' records "Good".
		if (origClip.good != (updatedClip.good != ' ' ? updatedClip.good : '\0')) updates.put("Good",Character.toString(updatedClip.good));
		if (!Util.equals(origClip.format,updatedClip.format)) updates.put("Format",updatedClip.format);
		if (!Util.equals(origClip.rating,updatedClip.rating)) updates.put("Rating",Short.toString(updatedClip.rating));
		if (!Util.equals(origClip.protection,updatedClip.protection)) updates.put("Protection",Integer.toString(updatedClip.protection));

		if (!Util.equals(mediaPath,updatedMediaPath)) updates.put("Media Path",updatedMediaPath);

		// Added, changed and removed user fields are only included when at least one exists, which
		// keeps the key out of the JSON when nothing changed.
		JSONObject userFieldUpdates = getFieldUpdates(origClip.fields,updatedClip.fields);

		if (userFieldUpdates.size() > 0)
		{
			updates.put("User Fields",userFieldUpdates);
		}

		return JSONSerializer.serialise(updates,true);
	}

	//-----------------------------------------------------------------------------

	private static JSONObject getFieldUpdates(SField[] origFields,SField[] updatedFields)
	{
		JSONObject fieldUpdates = new JSONObject();

		Map<Integer,String> oldUserFieldValues = new HashMap<Integer,String>();

		if (origFields !=null)
		{
			for (SField field : origFields)
			{
				// If the original holds the same definition ID twice, the later value wins in this
				// map.
				oldUserFieldValues.put(field.fieldDefID,field.value);
			}
		}

		Set<Integer> updatedFieldDefIDs = new HashSet<Integer>();

		if (updatedFields != null)
		{
			for (SField field : updatedFields)
			{
				// A field is reported with its new value when its definition is new or its value
				// differs, and every definition seen is remembered so that removals can be found.
				if (!oldUserFieldValues.containsKey(field.fieldDefID)
					|| !Util.equals(oldUserFieldValues.get(field.fieldDefID),field.value)
				) fieldUpdates.put(field.fieldDefinition.name,field.value);

				updatedFieldDefIDs.add(field.fieldDefID);
			}
		}

		if (origFields != null)
		{
			for (SField field : origFields)
			{
				if (!updatedFieldDefIDs.contains(field.fieldDefID))
				{
					// Original fields whose definition is absent from the update are reported as
					// removed, using an empty string.
					fieldUpdates.put(field.fieldDefinition.name,"");
				}
			}
		}

		return fieldUpdates;
	}
}

//-----------------------------------------------------------------------------
