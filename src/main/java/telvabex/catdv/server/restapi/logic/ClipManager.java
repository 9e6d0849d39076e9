package telvabex.catdv.server.restapi.logic;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import telvabex.catdv.server.data.AuditLog;
import telvabex.catdv.server.data.CatalogData;
import telvabex.catdv.server.data.ClipData;
import telvabex.catdv.server.data.FieldData;
import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.logic.MediaLocator;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.server.restapi.dto.assets.Clip;
import telvabex.catdv.server.restapi.dto.assets.ClipCatalog;
import telvabex.catdv.server.restapi.dto.assets.ImportSource;
import telvabex.catdv.server.restapi.dto.assets.Marker;
import telvabex.catdv.server.restapi.dto.assets.SequenceItem;
import telvabex.catdv.server.restapi.dto.assets.SourceMedia;
import telvabex.catdv.server.restapi.dto.assets.TapeInfo;
import telvabex.catdv.server.restapi.dto.assets.Timecode;
import telvabex.catdv.server.restapi.dto.metadata.MetadataFields;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SClipUsage;
import telvabex.catdv.shared.SField;
import telvabex.catdv.shared.SImportSource;
import telvabex.catdv.shared.SMarker;
import telvabex.catdv.shared.SMetaclipMember;
import telvabex.catdv.shared.SResultSet;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.STapeInfo;
import telvabex.catdv.shared.SThumbnail;
import telvabex.common.data.PermissionException;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.ServiceException;
import telvabex.util.ArrayUtils;
import telvabex.util.Util;

/**
 * Logic for managing clips.
 */
public class ClipManager
{
    //
    // Bit mask flags used in include parameters in REST services to specify optional content to be returned
    //

    /** Include catalog basic catalog details. */
    public static final int Include_Catalog = 1;

    /** Include history field. */
    public static final int Include_History = 2;

    /** Include markers. */
    public static final int Include_Markers = 4;

    /** Include user-defined fields. */
    public static final int Include_UserFields = 8;

    /** Include source media references. */
    public static final int Include_SourceMedia = 16;

    /** Include import source references. */
    public static final int Include_ImportSource = 32;

    /** Include metadata fields. */
    public static final int Include_Metadata = 64;
    
    /** Include events. */
    public static final int Include_Events = 128;

    /** Include tape information. */
    public static final int Include_TapeInfo = 256;

    /** Include alternative paths to media. */
    public static final int Include_AltMediaPaths = 512;

    /** Include proxy file path. */
    public static final int Include_ProxyPath = 1024;

    /** Include thumbnails. */
    public static final int Include_Thumbnails = 2048;

    /** Include metaclip members. */
    public static final int Include_MetaclipMembers = 4096;

    /** Include sequence items. */
    public static final int Include_SequenceItems = 8192;


    /**
     * Get a clip as a Clip object, logging the view for web and Premiere Pro clients.
     * @param clipID The ID of the clip to be returned.
     * @param includeFlags Mask of flags indicating additional clip content to be included.
     * @param checkAccess Passed on when fetching the clip's source media.
     * @return A Clip object.
     */
    public static Clip getClipForViewing(CatDVRestRequestContext context, int clipID, int includeFlags, boolean checkAccess) throws Exception
    {
        // The clip is fetched first, so a missing clip throws before any view is logged.
        Clip clip = getClip(context, clipID, includeFlags, checkAccess);

        String client = context.getCurrentClient();
        // A null client, or any other prefix, is not logged.
        if (client != null && (client.startsWith("WEB") || client.startsWith("PPRO")))
        {
            // Log the view event (only for clients starting with WEB or PPRO)
            ClipData.logClipView(context, clipID, clip.name, (clip.media != null) ? clip.media.filePath : null);
        }
        
        return clip;
    }

    private static Clip getClip(CatDVRestRequestContext context, int clipID, int includeFlags, boolean checkAccess) throws Exception
    {
    	// Of the include flags, only Include_AltMediaPaths and Include_ProxyPath change the result
    	// here. Markers, thumbnails, import source, sequence items and metaclip members are always
    	// filled in, and user fields whenever there is a catalog.
    	SQLRepository repository = context.getRepository();

        // Fetch clip
        SClip clip = ClipData.getClip(context, clipID, true);
        if (clip == null)
            throw new NotFoundException(context);

        // Get user name
        String userName = (clip.userID != -1) ? PermissionsData.getUserName(context, clip.userID) : "Public";

        // Get catalog
        SCatalog catalog = null;
        // A catalogID of zero or less means no catalog. That leaves user fields out and makes
        // isEditable false.
        if (clip.catalogID > 0)
        {
            catalog = CatalogData.getCatalog(context, clip.catalogID, false);
        }
        
        // If source media ID is specified then fetch any associated metadata fields
        SourceMedia media = null;
        if (clip.sourceMediaID > 0)
        {
            // checkAccess applies only to this source media fetch.
            SSourceMedia sMedia = repository.getSourceMedia(clip.sourceMediaID, checkAccess);

            if (sMedia != null)
            {
                // Fetch any metadata fields associated with this source media
                List<SField> fields = repository.getSourceMediaFields(clip.sourceMediaID); 
                
                // Clients using the new model get the field list. Older clients get the same
                // fields converted to the legacy user data form.
                if (context.clientSupportsNewMetadataModel())
                    sMedia.fields = fields.toArray(new SField[fields.size()]);
                else                
                    sMedia.userData = FieldData.convertToLegacyUserData(fields);

                // Convert to DTO
                media = new SourceMedia(sMedia, true);
                
                // Check availability of source media, and any alternative media paths
                if (media.filePath != null)
                {
                	System.out.println("check isMediaAvailablefor  [orig:" + media.filePath + "]");
                    // Availability is judged from this server process's own file system.
                    media.isMediaAvailable = new File(media.filePath).exists();
                    System.out.println("isMediaAvailable: " + media.isMediaAvailable);

                    // Alternative paths are enumerated only if the main file is missing or they
                    // were requested. They are returned only when requested.
                    if (!media.isMediaAvailable || includeFlagsContain(includeFlags, ClipManager.Include_AltMediaPaths))
                    {
                        // Enumerate alternative paths that we would look for our source media on
                        String[] altPaths = MediaLocator.getCandidatePaths(context, media.filePath, null, null, null);

                        if (includeFlagsContain(includeFlags, ClipManager.Include_AltMediaPaths))
                            media.altPaths = altPaths;                        
                        
                        // Do we need to check the alternative paths too?
                        if (!media.isMediaAvailable)
                        {
                            for (String altPath : altPaths)
                            {
                                // The first existing alternative path is enough, and later paths
                                // are not checked.
                                if (new File(altPath).exists())
                                {
                                    // We found it!
                                    media.isMediaAvailable = true;
                                    System.out.println("isMediaAvailable[alt:" + altPath + "] - true");
                                    break;
                                }
                                
                                System.out.println("isMediaAvailable[alt:" + altPath + "] - false");
                            }
                        }
                    }

                    if (includeFlagsContain(includeFlags, ClipManager.Include_ProxyPath))
                    {
                        // Look for proxy file
                        File proxyFile = MediaLocator.locateProxyMedia(context, media.filePath);
                        media.proxyPath = (proxyFile != null) ? proxyFile.getAbsolutePath() : null;
                    }
                }
                else
                {
                    // Media without a file path is always reported unavailable.
                    media.isMediaAvailable = false;
                }
            }
        }

        // Convert to DTO
        ClipCatalog clipCatalog = (catalog != null) ? new ClipCatalog(catalog, true) : null;
        Clip result = new Clip(clip, clipCatalog, media, userName, true, true, context.getApiVersion());
      
        // Is clip editable?
        result.isEditable = ClipManager.isEditable(context, catalog);

        // Convert user fields if any
        if (catalog != null)
        {
            convertUserFields(context, result, clip, null);
        }

        // Convert markers if any
        convertMarkers(context, result, clip);
        
        // If media is specified fetch any thumbnails associated with the clip
        if (media != null)
        {
            // Clip frames are turned into media-relative frames for the lookup. With media start
            // 1000, in 1100 and out 1250, the range becomes 100 to 250.
            List<SThumbnail> allThumbs = repository.getAllThumbnails(null, clip.sourceMediaID, clip.inFrame - media.start.frm, clip.outFrame- media.start.frm, clip.posterID);
            if (allThumbs != null)
            {
                result.thumbnailIDs = new int[allThumbs.size()];
                
                for (int i = 0; i < allThumbs.size(); i++)
                {
                    SThumbnail thumbnail = allThumbs.get(i);
                    result.thumbnailIDs[i] = thumbnail.ID;
                }
            }
        }

        // Fetch the related import source, if specified
        if (clip.importSourceID > 0)
        {
            SImportSource importSource = repository.getImportSource(clip.importSourceID);

            if (importSource != null)
            {
                // Fetch metadata fields associated with this import source
                List<SField> fields = repository.getImportSourceFields(clip.importSourceID);

                if (context.clientSupportsNewMetadataModel())
                    importSource.fields = fields.toArray(new SField[fields.size()]);
                else                
                    importSource.userData = FieldData.convertToLegacyUserData(fields);

                // Convert to DTO
                result.importSource = new ImportSource(importSource);
            }
        }

        if (result.type.equals("seq"))
        {
        	// A usage whose source media is not returned gets a null media in its SequenceItem.
        	List<SSourceMedia> seqSMedias = repository.getSourceMediaForSequence(result.ID);
        	Map<Integer, SSourceMedia> sMediaMap = new HashMap<Integer, SSourceMedia>();
        	for (SSourceMedia sMedia2 : seqSMedias)
        		sMediaMap.put(sMedia2.ID, sMedia2);
        	
        	List<SClipUsage> usages = repository.getClipUsagesForSequence(result.ID);
            SequenceItem[] seqItems = new SequenceItem[usages.size()];

            for (int i = 0; i < usages.size(); i++)
            {
                SClipUsage usage = usages.get(i);
                SequenceItem seqItem = new SequenceItem(clip, usage, sMediaMap.get(usage.srcMediaID));
                seqItems[i] = seqItem;
            }
            
            result.seqItems = seqItems;
        }
        
        if (result.type.equals("metaclip"))
        {
	        // Find any member clips
	        List<SMetaclipMember> metaclipMembers = repository.getMetaclipMembers(result.ID);
	
	        // Get members
	        int size = metaclipMembers.size();
	        result.members = new Clip[size];
	        for (int i=0; i<size; i++)
	        {
	            SMetaclipMember metaclipMember = metaclipMembers.get(i);
	
	            // Get member
	            int subclipID = metaclipMember.subclipID;
	            // Members are fetched recursively with no include flags, so they lack proxy and
	            // alternative paths. Each one still resolves its own poster.
	            result.members[i] = ClipManager.getClip(context, subclipID, 0, checkAccess);
	        }
        }
        
        // Poster priority: the stored poster, then the first thumbnail in range, then the first
        // sequence item with thumbnails, then the first member with a poster.
        if (result.posterID != null)
        {
        	// Poster already set - nothing to do
        }
        else if (result.thumbnailIDs != null && result.thumbnailIDs.length > 0)
        {
        	result.posterID = result.thumbnailIDs[0];
        }
        else if (result.seqItems != null && result.seqItems.length > 0)
        {
        	for (SequenceItem seqItem : result.seqItems)
        	{
        		if (seqItem.mediaStart != null && seqItem.mediaEnd != null)
        		{
		        	List<SThumbnail> thumbs = repository.getAllThumbnails(null, seqItem.clipMediaID, seqItem.mediaStart.frm, seqItem.mediaEnd.frm, -1);
		        	// findThumbnailId falls back to the first thumbnail of the media, so the first
		        	// item whose media has any thumbnails decides.
		        	result.posterID = findThumbnailId(seqItem.mediaStart, seqItem.mediaEnd, thumbs);
		        	if (result.posterID != null)
		        		break;
        		}
	        }       	        	
        }
        else if (result.members != null)
        {
        	for (Clip membClip : result.members)
        	{
        		if (membClip.posterID != null)
        		{
        			result.posterID = membClip.posterID;
        			break;
        		}
        	}
        }
        
        return result;
    }

    /**
     * Execute specified query and return a list of Clip objects.
     * @param query A clip query.
     * @param sortFieldName The field to sort results by.
     * @param sortOrder The sort direction.
     * @param includeFlags Mask of flags indicating additional clip content to be included.
     * @param masterClipsOnly If set to true, only clips of type "clip" or "still" will be returned from the query.
     * @return A list of Clip objects.
     */
    public synchronized static List<Clip> doClipQuery(CatDVRestRequestContext context, QueryDefinition query, String sortFieldName, String sortOrder, int includeFlags, boolean masterClipsOnly) throws Exception
    {
        // Build the repository join flags from the shared Include_ values
        int repositoryJoinFlags = ClipData.FETCH_SOURCEMEDIA;        // Always get source media
        // Only these includes become repository join flags. History, source media, proxy path and
        // alternative paths are handled after the query. Source media (0x0020) is always joined
        // because thumbnail ranges need the media start and sequence items take the clip's source
        // media. The method is synchronized on the class, so concurrent queries run one after
        // another.
        if (includeFlagsContain(includeFlags, Include_Catalog))
            repositoryJoinFlags |= ClipData.FETCH_CATALOGS;
        if (includeFlagsContain(includeFlags, Include_UserFields))
            repositoryJoinFlags |= ClipData.FETCH_USERFIELDS;
        if (includeFlagsContain(includeFlags, Include_Markers))
            repositoryJoinFlags |= ClipData.FETCH_MARKERS;
        if (includeFlagsContain(includeFlags, Include_Thumbnails))
            repositoryJoinFlags |= ClipData.FETCH_THUMBNAILS;
        if (includeFlagsContain(includeFlags, Include_ImportSource))
            repositoryJoinFlags |= ClipData.FETCH_IMPORTSOURCES;
        if (includeFlagsContain(includeFlags, Include_Metadata))
            repositoryJoinFlags |= ClipData.FETCH_METADATA;
        if (includeFlagsContain(includeFlags, Include_MetaclipMembers))
            repositoryJoinFlags |= ClipData.FETCH_METACLIP_MEMEBERS;
        if (includeFlagsContain(includeFlags, Include_TapeInfo))
            repositoryJoinFlags |= ClipData.FETCH_TAPEINFO;
        if (includeFlagsContain(includeFlags, Include_Events))
            repositoryJoinFlags |= ClipData.FETCH_EVENTS;
        if (includeFlagsContain(includeFlags, Include_SequenceItems))
            repositoryJoinFlags |= ClipData.FETCH_CLIP_USAGES;

        // Do query
        SResultSet resultSet = ClipData.performQuery(context, query, repositoryJoinFlags, 0L);

        // Convert source media to lookup map
        Map<Integer, SSourceMedia> sMediaMap = null;
        if ((repositoryJoinFlags & ClipData.FETCH_SOURCEMEDIA) != 0)
        {
        	sMediaMap = new Hashtable<Integer, SSourceMedia>();
	        for (SSourceMedia sourceMedia1 : resultSet.sourceMedias)
	            sMediaMap.put(sourceMedia1.ID, sourceMedia1);
        }
        
        // Convert import sources to lookup map
        Map<Integer, SImportSource> iSourceMap = null;
        if (includeFlagsContain(includeFlags, Include_ImportSource))
        {
        	iSourceMap = new Hashtable<Integer, SImportSource>();
	        for (SImportSource importSource : resultSet.importSources)
	            iSourceMap.put(importSource.ID, importSource);
        }
        
        // Convert catalogs to lookup map
        Map<Integer, SCatalog> catalogMap = null;
        if (includeFlagsContain(includeFlags, Include_Catalog))
        {
        	catalogMap = new Hashtable<Integer, SCatalog>();
	        for (SCatalog catalog : resultSet.catalogs)
	            catalogMap.put(catalog.ID, catalog);
        }
        
        // Build thumbnail map if required
        Map<Integer, List<SThumbnail>> thumbMap = null;
        if (includeFlagsContain(includeFlags, Include_Thumbnails))
        {
            thumbMap = buildThumbnailMap(resultSet.thumbnails);
        }
        
        // Convert metaclip members to lookup map
        Map<Integer, Integer> metaclipMap = null;
        if (includeFlagsContain(includeFlags, Include_MetaclipMembers))
        {
            metaclipMap = new Hashtable<Integer, Integer>();
            // Keyed by member ID. If a clip belongs to several metaclips, only the last pair in
            // the result set is kept, so it is attached to one parent only.
            for (SMetaclipMember member : resultSet.metaclipMembers)
                metaclipMap.put(member.subclipID, member.metaclipID);
        }
        
        Map<Integer, List<SClipUsage>> sClipUsageMap = null;
        if (includeFlagsContain(includeFlags, Include_SequenceItems))
        {
        	sClipUsageMap = new Hashtable<Integer, List<SClipUsage>>();
        	for (SClipUsage clipUsage : resultSet.clipUsages)
        	{
                // Groups usages by sequence ID and keeps result-set order within each sequence.
                List<SClipUsage> sClipUsages = sClipUsageMap.get(clipUsage.seqID);
                if (sClipUsages == null)
                {
                	sClipUsages = new ArrayList<SClipUsage>();
                	sClipUsageMap.put(clipUsage.seqID, sClipUsages);
                }
                sClipUsages.add(clipUsage);
        	}
        }

        // Cache for user field names
        Map<Integer, String[]> userFieldCache = new HashMap<Integer, String[]>();

        // Build a lookup map of clips from the raw results
        Map<Integer, Clip> clipLookup = new HashMap<Integer, Clip>();
        Map<Integer, List<Clip>> metaclipMembersMap = new HashMap<Integer, List<Clip>>();

        // Convert result set to list of Clips
        List<Clip> clips = new ArrayList<Clip>();
        Map<Integer, String> userNameCache = new HashMap<Integer, String>();
        int metaclipMemberCount = 0;
        
        for (SClip sClip : resultSet.clips)
        {
            SCatalog catalog = null;
            if (sClip.catalogID > 0 && includeFlagsContain(includeFlags, Include_Catalog))
            {
            	catalog = catalogMap.get(sClip.catalogID);
            }
            
            ClipCatalog clipCatalog = (catalog != null) ? new ClipCatalog(catalog, false) : null;

            // Find user name for clip
            String userName = userNameCache.get(sClip.userID);
            if (userName == null)
            {
            	// A userID of -1 marks a public clip. The catalog-owner fallback is applied after
            	// caching, so a null name is cached as null and looked up again for the next clip.
            	userName = (sClip.userID != -1) ? PermissionsData.getUserName(context, sClip.userID) : "Public";
                userNameCache.put(sClip.userID, userName);
                
                if (userName == null && catalog != null)
                	userName = catalog.userName;
            }

            SSourceMedia sMedia = null;
            SourceMedia media = null;
            // Source media is looked up even without Include_SourceMedia, because it is passed to
            // the Clip constructor and to sequence items.
            if (sClip.sourceMediaID > 0 && (repositoryJoinFlags & ClipData.FETCH_SOURCEMEDIA) != 0)
            {
            	sMedia = sMediaMap.get(sClip.sourceMediaID);
                if (sMedia != null)
                {
                    media = new SourceMedia(sMedia, includeFlagsContain(includeFlags, Include_Metadata));
                }
            }
            
            // Create the basic DTO
            Clip clip = new Clip(sClip, clipCatalog, media, userName, includeFlagsContain(includeFlags, Include_History), includeFlagsContain(includeFlags, Include_Markers), context.getApiVersion());

            // If source media isn't included then don't return media object
            if (!includeFlagsContain(includeFlags, Include_SourceMedia))
            {
                // Since media is cleared here, the thumbnail, proxy path and alternative path
                // steps below run only when Include_SourceMedia is also set. sMedia is kept for
                // sequence items.
                media = null;
                clip.media = null;
            }
            
            // Skip anything other than clips and stills if only master clips are wanted
            if (masterClipsOnly)
            {
            	// Filtered clips are also left out of clipLookup, so they can never become parents
            	// of metaclip members.
            	if (!clip.type.equals("clip") && !clip.type.equals("still"))
            		continue;
            }

            // Find any user-defined fields if required
            if (includeFlagsContain(includeFlags, Include_UserFields))
            {
                convertUserFields(context, clip, sClip, userFieldCache);
            }

            // Find any markers if required
            if (includeFlagsContain(includeFlags, Include_Markers))
            {
                convertMarkers(context, clip, sClip);
            }

            // Add thumbnail IDs if required
            if (includeFlagsContain(includeFlags, Include_Thumbnails) && clip.sourceMediaID != null && clip.in != null && clip.out != null)
            {
                if (media != null && media.start != null)
                {
                    List<SThumbnail> allThumbs = thumbMap.get(clip.sourceMediaID);

                    List<Integer> thumbIDs = new ArrayList<Integer>();
                    if (allThumbs != null)
                    {
                        // List here is already sorted by mediaFrame
                        for (SThumbnail thumbnail : allThumbs)
                        {
                            // Thumbnail frames are relative to the media start, while clip in/out
                            // are absolute. With media start 1000, in 1100 and out 1250,
                            // thumbnails at media frames 100 to 249 are kept.
                            if (thumbnail.mediaFrame >= clip.in.frm - media.start.frm && thumbnail.mediaFrame < clip.out.frm - media.start.frm)
                                thumbIDs.add(thumbnail.ID);
                        }
                        
                        // A clip whose media has no thumbnails at all keeps thumbnailIDs null
                        // rather than an empty array.
                        clip.thumbnailIDs = ArrayUtils.toIntArray(thumbIDs);
                    }
                }
            }

            // Find paths related to the physical media file
            if (media != null && media.filePath != null)
            {
                // Find path to proxy file if required
                if (includeFlagsContain(includeFlags, Include_ProxyPath))
                {
                    File proxyFile = MediaLocator.locateProxyMedia(context, media.filePath);
                    media.proxyPath = (proxyFile != null) ? proxyFile.getAbsolutePath() : null;
                }

                // Find candidate paths to media
                if (includeFlagsContain(includeFlags, Include_AltMediaPaths))
                {
                    String[] altPaths = MediaLocator.getCandidatePaths(context, media.filePath, null, null, null);
                    media.altPaths = altPaths;
                }
            }

            // Find the import source if required
            if (includeFlagsContain(includeFlags, Include_ImportSource) && sClip.importSourceID > 0)
            {
            	SImportSource importSource = iSourceMap.get(sClip.importSourceID);
                if (importSource != null)
                {
                    // Convert to DTO
                    clip.importSource = new ImportSource(importSource);
                }
            }
        
            // Fetch sequence items (if clip is a sequence)
            if (includeFlagsContain(includeFlags, Include_SequenceItems))
            {
                List<SClipUsage> clipUsageList = sClipUsageMap.get(clip.ID);
                
            	if (clipUsageList != null)
            	{
		        	List<SequenceItem> seqItemList = new ArrayList<SequenceItem>();
		        	
		            for (SClipUsage clipUsage : clipUsageList)
		            {
		                // Every item gets the sequence clip's own source media. getClip, by
		                // contrast, looks up each usage's own source media.
		                SequenceItem seqItem = new SequenceItem(sClip, clipUsage, sMedia);
		                seqItemList.add(seqItem);
		            }
		        	
		        	clip.seqItems = seqItemList.toArray(new SequenceItem[seqItemList.size()]);
            	}
            }

            // If required, put metaclip members to one side so we can link them together later
            if (includeFlagsContain(includeFlags, Include_MetaclipMembers) && metaclipMap.containsKey(clip.ID))
            {
                Integer sMetaclipID = metaclipMap.get(clip.ID);
                List<Clip> memberList = metaclipMembersMap.get(sMetaclipID);
                
                if (memberList == null)
                {
                	memberList = new ArrayList<Clip>();
                	metaclipMembersMap.put(sMetaclipID, memberList);
                }
                
                memberList.add(clip);
                ++metaclipMemberCount;
            }
            else
            {
                // Regular clip - just add to results
                clips.add(clip);
            }

            // Build a lookup map for later processing (used to link metaclip members to their parents)
            clipLookup.put(clip.ID, clip);
        }

        System.out.println("Constructed " + clips.size() + " clips and " + metaclipMemberCount + " metaclip members from " + resultSet.clips.length + " raw clips");

        // Always set posterID, if possible...
        if (includeFlagsContain(includeFlags, Include_Thumbnails))
        {
        	// 1. If clip is a metaclip and its first member has a posterID then use that
        	// 2. Otherwise, if clip has a source media then look for thumbnails within the clip in/out
        	// 3. If not found in 2. and clip is a metaclip then look for a thumbnail in any of its members
        	// 4. If not found in 2. or 3. and clip is a sequence then look for a thumbnail for the first seq. item
        	
            for (Clip clip : clips)
            {
            	// Posters are resolved only for top-level clips. Member clips keep whatever poster
            	// the query returned.
            	if (clip.posterID == null)
            	{
	                List<Clip> memberList = (metaclipMembersMap != null) ? metaclipMembersMap.get(clip.ID) : null;
	                // A list in metaclipMembersMap always holds at least one clip, because lists
	                // are created only when a member is added.
	                if (memberList != null && memberList.get(0).posterID != null)
	                {
	                	clip.posterID = memberList.get(0).posterID;
	                }
	                else
	                {
	                    if (thumbMap == null)
	                        thumbMap = buildThumbnailMap(resultSet.thumbnails);
	
	                    // Thumbnail is missing? First check thumbnails within the in/out points
	                    clip.posterID = findThumbnailId(clip.sourceMediaID, clip.in, clip.out, thumbMap);
	                    
	                    // If not found within in/out points then check thumbnails for metaclip members
	                    if (clip.posterID == null && memberList != null)
	                    {
	                        for (Clip membClip : memberList)
	                        {
	                            clip.posterID = findThumbnailId(membClip.sourceMediaID, membClip.in, membClip.out, thumbMap);
	                            if (clip.posterID != null)
	                                break;
	                        }
	                    }
	                    
	                    // If still not found (e.g. a sequence) then use a thumbnail from the first segment
	                    if (clip.posterID == null && clip.seqItems != null && clip.seqItems.length > 0)
	                    {
	                    	SequenceItem firstSeqItem = clip.seqItems[0];
	                    	clip.posterID = findThumbnailId(firstSeqItem.clipMediaID, firstSeqItem.clipIn, firstSeqItem.clipOut, thumbMap);
	                    }
	                }
            	}

                // Ensure master clip has a corresponding thumbnailID in the thumbnailIDs
                if ((clip.thumbnailIDs == null || clip.thumbnailIDs.length == 0) && clip.posterID != null)
                {
                    // Guarantees the poster also appears in thumbnailIDs when no thumbnails were
                    // found in range.
                    clip.thumbnailIDs = new int[1];
                    clip.thumbnailIDs[0] = clip.posterID;
                }
            }
        }

        // Gather metaclip members into a flat array within the parent metaclip
        if (includeFlagsContain(includeFlags, Include_MetaclipMembers) && metaclipMembersMap.size() > 0)
        {
            for (Integer metaclipID : metaclipMembersMap.keySet())
            {
                // clipLookup also holds member clips, so a metaclip that is itself a member still
                // receives its own members.
                Clip parent = clipLookup.get(metaclipID);
                if (parent != null)
                {
                    List<Clip> memberList = metaclipMembersMap.get(metaclipID);
                    parent.members = memberList.toArray(new Clip[memberList.size()]);
                }
            }
        }
        
        if (includeFlagsContain(includeFlags, Include_TapeInfo))
        {
            // Attach tape info to each clip
            STapeInfo[] tapeInfoList = resultSet.tapeInfos;
            Hashtable<String, STapeInfo> tapeInfoTable = new Hashtable<String, STapeInfo>();
            // Keyed by tape name, so with duplicate names the last entry wins. Only top-level
            // clips get tape info.
            for (STapeInfo tapeInfo : tapeInfoList)
                tapeInfoTable.put(tapeInfo.tapeName, tapeInfo);

            for (Clip clip : clips)
            {
                if (clip.tapeInfoRef != null && clip.tapeInfoRef.length() > 0)
                {
                    STapeInfo sTapeInfo = tapeInfoTable.get(clip.tapeInfoRef);
                    if (sTapeInfo != null)
                        clip.tapeInfo = new TapeInfo(sTapeInfo);
                }
            }

        }
        
        // Sort clips if sort field specified
        if (sortFieldName != null)
            ClipSorter.sortClips(clips, sortFieldName, sortOrder);
            
        // Sorting happens last and touches only the top-level list. Member arrays keep query
        // order.
        return clips;
    }

    /**
     * Execute specified query and return a list of Clip IDs.
     * @param query A clip query.
     * @return A list of clip IDs.
     */
    public static int[] doClipIDQuery(CatDVRestRequestContext context, QueryDefinition query)
    {
        // No additional information: just return clip IDs
        return ClipData.performClipIDQuery(context, query);
    }


    /**
     * Execute specified query and return the number of results.
     * @param query A clip query.
     */
    public static int doClipCountQuery(CatDVRestRequestContext context, QueryDefinition query)
    {
        // No additional information: just return the count
        return ClipData.doClipCountQuery(context, query);
    }
    
    private static Map<Integer, List<SThumbnail>> buildThumbnailMap(SThumbnail[] thumbnails)
    {
        HashMap<Integer, List<SThumbnail>> thumbMap = new HashMap<Integer, List<SThumbnail>>();
        
        // Build map of thumbnails by mediaID, sorted by mediaFrame
        List<SThumbnail> sortedThumbs = Arrays.asList(thumbnails);
        Collections.sort(sortedThumbs, new Comparator<SThumbnail>() {
            public int compare(SThumbnail o1, SThumbnail o2)
            {
                return o1.mediaFrame - o2.mediaFrame;
            }});
        
        // Iterating in sorted order keeps each per-media list in ascending mediaFrame. Both the
        // in/out filter in doClipQuery and the first-match search in findThumbnailId rely on this.
        for (SThumbnail thumbnail : sortedThumbs)
        {
            List<SThumbnail> thumbnailIDList = thumbMap.get(thumbnail.mediaID);
            if (thumbnailIDList == null)
            {
                thumbnailIDList = new ArrayList<SThumbnail>();
                thumbMap.put(thumbnail.mediaID, thumbnailIDList);
            }
            thumbnailIDList.add(thumbnail);
        }        
        
        return thumbMap;
    }

    /**
     * History is appended to sClip before the insert so it is stored with the new clip. Source
     * media is checked here without access checks, unlike updateClip.
     */
    public static Clip insertClip(CatDVRestRequestContext context, SClip sClip, SequenceItem[] seqItems, boolean returnNewClip) throws Exception
    {
        SQLRepository repository = context.getRepository();

        // Ensure user has permission to add clips to the specified catalog
        checkCanAddClips(context, sClip.catalogID);

        // Make sure sourceMediaID is valid
        if (sClip.sourceMediaID != -1)
        {
            // -1 means no source media, and any other ID must exist.
            SSourceMedia sourceMedia = repository.getSourceMedia(sClip.sourceMediaID, false);
            if (sourceMedia == null)
                throw new IllegalArgumentException("Invalid sourceMediaID");
        }

        // Make sure importSourceID is valid
        if (sClip.importSourceID != -1)
        {
            SImportSource importSource = repository.getImportSource(sClip.importSourceID);
            if (importSource == null)
                throw new IllegalArgumentException("Invalid importSourceID");
        }

        // Insert history item
        appendHistoryItem(context, sClip, seqItems != null ? "Created sequence" : "Created clip");

        // Log auditing event
        AuditLog.log(context, 8, seqItems != null ? "Insert Sequence" : "Insert Clip", sClip.name, 6, sClip.ID);

        // Insert the clip
        ClipData.insertClip(context, sClip, -1);
        
        // Update sequence items for seq clips
        if (seqItems != null)
        {
            // Usages need the new clip's ID, so they are written after the insert.
            insertOrUpdateSequenceItems(context, sClip, seqItems);
        }

        // Return new Clip object with the full set of fields
        return (returnNewClip) ? getClip(context, sClip.ID, ClipManager.Include_ProxyPath, true) : null;
    }

    public static Clip updateClip(CatDVRestRequestContext context, SClip sClip, SequenceItem[] seqItems, String updateDetails, boolean returnUpdatedClip) throws Exception
    {
        SQLRepository repository = context.getRepository();

        // Ensure user has permission to modify the specified catalog
        checkCanModifyCatalog(context, sClip.catalogID);

        // Make sure sourceMediaID is valid
        if (sClip.sourceMediaID != -1)
        {
            // Unlike insertClip, this lookup applies access checks.
            SSourceMedia sourceMedia = repository.getSourceMedia(sClip.sourceMediaID, true);
            if (sourceMedia == null)
                throw new IllegalArgumentException("Invalid sourceMediaID");
        }
        
        // Make sure importSourceID is valid 
        if (sClip.importSourceID != -1)
        {
            SImportSource importSource = repository.getImportSource(sClip.importSourceID);
            if (importSource == null)
                throw new IllegalArgumentException("Invalid importSourceID");
        }
        
        // Insert history item
        appendHistoryItem(context, sClip, updateDetails);

        // Update clip
        SClip modifiedClip = ClipData.replaceClip(context, sClip);

        // If a clip was returned then the clip has been modified since it was loaded - report the conflict
        if (modifiedClip != null)
            throw new ServiceException("MODIFIED", "Changes cannot be saved. Clip has been modified by another user since it was loaded.", modifiedClip.seqNo);

        // Update sequence items for seq clips
        if (seqItems != null)
        {
            // Usages are written only after the clip update succeeded. A conflict throws first and
            // leaves usages untouched.
            insertOrUpdateSequenceItems(context, sClip, seqItems);
        }
        
        // Return updated version of Clip (if requested)
        return (returnUpdatedClip) ? getClip(context, sClip.ID, ClipManager.Include_ProxyPath, true) : null;
    }
    
    public static void deleteClip(CatDVRestRequestContext context, SClip clip) throws Exception
    {
        // Ensure permission for delete
        checkCanDeleteClips(context, clip.catalogID);
        
        // Delete the clip
        ClipData.deleteClips(context, clip.catalogID, new int[]{ clip.ID }, true);
    }
    
    /**
     * Checks if the specified user has WRITE permission for the specified catalog. If not, an exception is thrown.
     */
    public static void checkCanModifyCatalog(CatDVRestRequestContext context, int catalogID) throws Exception
    {
        // Verify that user has write permission for catalog
        SCatalog catalog = CatalogData.getCatalog(context, catalogID, false);
        if (catalog == null)
            throw new IllegalArgumentException("Invalid catalogID:" + catalogID);

        // The catalog's owner and other users are checked against different permissions
        boolean hasPermission = false;

        // Owners and other users are checked against different permission codes. isEditable uses
        // the same pair, so both must change together.
        if (catalog.userID == context.getCurrentUserID())
        {
            hasPermission = PermissionsData.hasPermission(context, 4, catalog.groupID, catalogID);
        }
        else
        {
            hasPermission = PermissionsData.hasPermission(context, 8, catalog.groupID, catalogID);
        }
        
        if (!hasPermission)
            throw new PermissionException("You don't have permission to edit catalog '" + catalog.name + "'");
    }

    /**
     * Checks if the specified user has CREATECLIPS permission for the specified catalog. If not, an exception is thrown.
     */
    public static void checkCanAddClips(CatDVRestRequestContext context, int catalogID) throws Exception
    {
        // Ensure user has permission to add clips to catalog
        SCatalog catalog = CatalogData.getCatalog(context, catalogID, false);
        if (catalog == null)
            throw new IllegalArgumentException("Invalid catalogID:" + catalogID);

        // Creating clips uses a single permission code for owners and others alike.
        if (!PermissionsData.hasPermission(context, 64, catalog.groupID, catalogID))
            throw new PermissionException("You don't have permission to create new clips in catalog '" + catalog.name + "'");
    }

    /**
     * Checks if the specified user has DELETE permission for the specified catalog. If not, an exception is thrown.
     */
    public static void checkCanDeleteClips(CatDVRestRequestContext context, int catalogID) throws Exception
    {
        // Verify that user has delete permission for catalog
        SCatalog catalog = CatalogData.getCatalog(context, catalogID, false);
        if (catalog == null)
            throw new IllegalArgumentException("Invalid catalogID:" + catalogID);

        boolean hasPermission = false;
        // Owners and other users are checked against different permission codes for deletion.
        if (catalog.userID == context.getCurrentUserID())
        {
            hasPermission = PermissionsData.hasPermission(context, 32, catalog.groupID, catalogID);
        }
        else
        {
            hasPermission = PermissionsData.hasPermission(context, 2048, catalog.groupID, catalogID);
        }
        
        if (!hasPermission)
            throw new PermissionException("You don't have permission to delete clips in catalog '" + catalog.name + "'");
    }

    /**
     * Replaces the whole usage list, since every existing usage is deleted first, so an empty
     * array clears the sequence. Null entries are skipped.
     */
    private static void insertOrUpdateSequenceItems(CatDVRestRequestContext context, SClip newClip, SequenceItem[] seqItemList) throws Exception
    {
    	SQLRepository repository = context.getRepository();
        
        // Remove all usages for the sequence
        repository.deleteClipUsages(newClip.ID);

        // Add usages
        for (int i=0; i<seqItemList.length; i++)
        {
            SequenceItem seqItem = seqItemList[i];
            if (seqItem == null)
                continue;
            
            // catalogID and seqID are always taken from the clip, whatever the item carried.
            seqItem.catalogID = newClip.catalogID;
            seqItem.seqID = newClip.ID;
            repository.insertClipUsage(seqItem.convertToClipUsage());
        }

    }
    
    private static Integer findThumbnailId(Integer thumbMediaID, Timecode in, Timecode out, Map<Integer, List<SThumbnail>> thumbMap)
    {
        // A clip with no source media ID never gets a thumbnail from this lookup.
        if (thumbMediaID != null)
        {
            // Look for a thumbnail within the clip's in/out points 
            List<SThumbnail> thumbList = thumbMap.get(thumbMediaID);
            return findThumbnailId(in,  out,  thumbList);
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Callers must pass non-null in and out whenever the list has entries.
     */
    private static Integer findThumbnailId(Timecode in, Timecode out, List<SThumbnail> thumbList)
    {
        Integer thumbID = null;

        if (thumbList != null && thumbList.size() > 0)
        {
            // Look for a thumbnail within the range
            for (SThumbnail thumbnail : thumbList)
            {
                // The range is half-open, so a thumbnail exactly at the out frame is excluded.
                // With in 100 and out 250, frames 100 to 249 match. The test uses tcFrame, not
                // mediaFrame.
                if (thumbnail.tcFrame >= in.frm && thumbnail.tcFrame < out.frm)
                {
                    thumbID = thumbnail.ID;
                    break;
                }
            }

            // If not found select first in list
            if (thumbID == null)
                thumbID = thumbList.get(0).ID;
        }

        return thumbID;
    }

    /**
     * Copies the list of user fields from the raw user fields contained in the given CatDV clip to the DTO.
     */
    private static void convertUserFields(CatDVRestRequestContext context, Clip clip, SClip sClip, Map<Integer, String[]> userFieldCache) throws Exception
    {
        if (sClip.userFields != null && sClip.userFields.length > 0)
        {
            MetadataFields metadata = new MetadataFields();
            // Index i of the legacy array becomes key U(i+1). Null entries are skipped without
            // renumbering, so a value at index 2 is always U3.
            for (int i = 0; i < sClip.userFields.length; i++)
            {
                if (sClip.userFields[i] != null)
                    metadata.put("U" + (i + 1), sClip.userFields[i]);
            }
            clip.userFields = metadata;
        }
        else if (sClip.fields != null && sClip.fields.length > 0)
        {
            // Used only when there is no legacy array, which takes precedence.
            clip.userFields = (sClip.fields != null) ? FieldManager.convertFieldsToMetadataFields(sClip.fields, true) : null;
        }

    }

    /**
     * Copies the markers contained in the given CatDV clip to the DTO.
     */
    private static void convertMarkers(CatDVRestRequestContext context, Clip clip, SClip sClip)
    {
        // Find any markers
        if (sClip.markers != null)
        {
            List<Marker> markers = new ArrayList<Marker>();
            for (SMarker sMarker : sClip.markers)
            {
                Marker marker = new Marker(sMarker, sClip.tcFmt);
                markers.add(marker);
            }
            clip.markers = markers.toArray(new Marker[markers.size()]);
        }
        else
        {
            // Null markers give null, while an empty marker array gives an empty array.
            clip.markers = null;
        }
    }
    
    private static boolean isEditable(CatDVRestRequestContext context, SCatalog catalog) throws Exception
    {
    	// Mirrors checkCanModifyCatalog but returns false instead of throwing. A clip with no
    	// catalog is never editable.
    	if (catalog == null)
    		return false;
    	
        if (catalog.userID == context.getCurrentUserID())
        {
            return PermissionsData.hasPermission(context, 4, catalog.groupID, catalog.ID);
        }
        else
        {
            return PermissionsData.hasPermission(context, 8, catalog.groupID, catalog.ID);
        }
    }

    private static boolean includeFlagsContain(int includeFlags, int flag)
    {
        // True if any bit of flag is set, so a combined mask matches when any one of its flags is
        // requested.
        return (includeFlags & flag) != 0;
    }

    private static void appendHistoryItem(CatDVRestRequestContext context, SClip sClip, String message)
    {
        String prevHistory = sClip.history;

        // Create a new history entry
        if (prevHistory == null || prevHistory.length() == 0)
            prevHistory = "";
        else
        {
            // Makes sure the new entry starts on its own line.
            if (!prevHistory.endsWith("\n"))
                prevHistory += "\n";
        }

        // Long messages keep 90 characters plus "...", so a 120-character message becomes 93
        // characters.
        if (message.length() > 96)
            message = message.substring(0, 90) + "...";

        final char NL = '\n', TAB = '\t';

        // Tabs separate the fields of an entry and newlines separate entries, so both are
        // flattened to spaces in the message and the user label.
        message = message.replace(TAB, ' ').replace(NL, ' ');
        String user = context.getCurrentUserName();
        user = (user == null) ? "Web Interface" : "Web Interface [" + user + "]";
        user = user.replace(TAB, ' ').replace(NL, ' ');

        // Entry layout: seconds since the epoch, tab, user label, tab, message, newline.
        prevHistory += (System.currentTimeMillis() / 1000) + "\t" + user + "\t" + message + "\n";

        // Collapse repeated entries and truncate if the history is too long
        sClip.history = condenseHistory(context, prevHistory);
    }

    private static String condenseHistory(CatDVRestRequestContext context, String history)
    {
        if (history == null) return null;
        
        String[] lines = Util.split(history, '\n');
        StringBuilder buff = new StringBuilder();
                
        String prev = "";
        int same = 0;
        boolean anyChange = false;
        
        // Find repeating blocks and shrink them
        for (int i=0; i<=lines.length; i++)
        {
            String line = null; 
            if (i < lines.length && lines[i].length() > 0)
                line = lines[i].substring(lines[i].indexOf('\t') + 1);
            
            if (prev.equals(line))
            {
                // Repeated line - skip it
                ++same;
            }
            else
            {
                // A run is summarised with the time and user of its last repeat. For example, take
                // three entries with the same user and message, all before the last ten lines. The
                // first is written as is, and the other two become one "(Message repeated 2
                // times)" line.
                if (same > 1)
                {
                    // Output count of skipped lines
                    String timeAndUser = lines[i - 1].substring(0, lines[i - 1].lastIndexOf('\t') + 1);
                    buff.append(timeAndUser + "(Message repeated " + same + " times)\n");

                    anyChange = true;
                }
                else if (same == 1)
                {
                    // A single repeat - output the line as it was
                    buff.append(lines[i - 1]).append("\n");
                }

                // Setting prev to the empty string means no line among the last ten can start a
                // run, so recent repeats are always written out in full.
                prev = (i >= lines.length - 10) ? "" : line; // Don't collapse repeats within the last 10 lines
                same = 0;
                
                if (line != null)
                {
                    // Output new line
                    buff.append(lines[i]).append("\n");
                }
            }
        }
        
        // The condensed text replaces the input only if a run was summarised and the result is
        // shorter, or if it must be truncated. Otherwise the original string is returned
        // unchanged. (&& binds tighter than ||.)
        if (anyChange && buff.length() < history.length() || buff.length() > 64000)
        {
            if (buff.length() > 64000)
            {
                // Output is >64000 characters so we have to truncate, keeping the first quarter and the last half
                int startEnd = buff.indexOf("\n", 64000/4) + 1;
                int lastStartPos = buff.indexOf("\n", buff.length() - 64000/2) + 1;

                // Output one line indicating that the history has been truncated
                String user = context.getCurrentUserName();
                if (user == null)
                    user = "Web Interface";
                user = user.replace('\t', ' ').replace('\n', ' ');
                // The marker uses the same seconds, tab, user, tab layout as other entries, so it
                // splits into fields like them.
                String timeAndUser = (System.currentTimeMillis() / 1000) + "\t" + user + "\t";
                String middleLine = timeAndUser + "--- Truncated history ---\n";
                buff.replace(startEnd, lastStartPos, middleLine);
            }

            System.out.println("*** Condensed history from " + history.length() + " to " + buff.length() + " chars ***");
            
            history = buff.toString();
        }
        
        return history;
    }
}
