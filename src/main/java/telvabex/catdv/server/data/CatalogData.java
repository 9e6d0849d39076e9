/*
 * Reads and writes catalogs on the server. Read methods wrap repository queries, prepare
 * permission filtering and fill in user and group names. Write methods stamp save and creation
 * times, check permissions and then hand off to the SQL repository. publishChanges applies a
 * client change set in a fixed order: source media, events, thumbnails, import sources, clips, the
 * catalog record, clip usages, metaclip members, clip order, then deletions. That order lets
 * temporary negative IDs be swapped for newly allocated ones before dependent records refer to
 * them. loadParseOutput stores everything a CatalogParser produced as a new catalog, replaces
 * matching remote catalogs, and deletes the new catalog again if any later step throws.
 */
package telvabex.catdv.server.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.logic.CatalogParser;
import telvabex.catdv.server.logic.PermissionManager;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SChangeSet;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SClipUsage;
import telvabex.catdv.shared.SEvent;
import telvabex.catdv.shared.SFailedChanges;
import telvabex.catdv.shared.SField;
import telvabex.catdv.shared.SImportSource;
import telvabex.catdv.shared.SMetaclipMember;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.STapeInfo;
import telvabex.catdv.shared.SThumbnail;
import telvabex.catdv.shared.SUser;
import telvabex.catdv.shared.ServerObject;
import telvabex.util.Util;

/**
 * Methods to add or modify catalog and tape information.
 */
public class CatalogData {

	/**
	 * Executes a specific catalog query.
	 */
	public static List<SCatalog> findCatalogs(DataContext context, QueryDefinition queryDefinition) {
		SQLRepository repository = context.getRepository();
		// A null query falls back to listing every catalog the user may see, with access control
		// and extra details on but without field definitions.
		if (queryDefinition.isNull()) {
			return getCatalogs(context, true, true, false);
		}
		// is this a query to find catalogs, or will the user be working at clip level?
		if (queryDefinition.isCatalogQuery()) {
			return getCatalogs(context, queryDefinition);
		} else {
			// Clip-level queries run the search first and then ask the repository to summarise
			// that search per catalog, so prepareSearch must come before getQuerySummary.
			ClipData.prepareSearch(context, queryDefinition);
			List<SCatalog> catalogs = repository.getQuerySummary();
			setCatalogUserAndGroupNames(context, catalogs);
			return catalogs;
		}
	}

	/**
	 * Gets a list of all catalogs.
	 */
	public static List<SCatalog> getCatalogs(DataContext context, boolean useAccessControl, boolean extraDetails, boolean includeFields) {

		SQLRepository repository = context.getRepository();
		// The permission query is prepared only when access-control lists are enabled and the
		// caller isn't the system user, so the system user never gets this preparation step.
		if (ServerSettings.useAccessControlLists() && context.getCurrentUserID() != SUser.SYSTEM_USER.ID) {
			repository.preparePermissions(PermissionManager.getPermissionQuery(context));
		}
		// Field definitions are fetched only when includeFields is true; otherwise null is passed
		// and the repository gets no definitions to attach.
		List<SCatalog> catalogs = repository.getCatalogs(useAccessControl, extraDetails, includeFields, includeFields ? FieldData.getFieldDefinitionsByID(context) : null);
		setCatalogUserAndGroupNames(context, catalogs);
		return catalogs;
	}

	/**
	 * Gets a list of catalogs found by the given query definition.
	 */
	public static List<SCatalog> getCatalogs(DataContext context, QueryDefinition queryDefinition) {

		SQLRepository repository = context.getRepository();
		// Same permission preparation as the other getCatalogs overload, applied before the query
		// definition is run.
		if (ServerSettings.useAccessControlLists() && context.getCurrentUserID() != SUser.SYSTEM_USER.ID) {
			repository.preparePermissions(PermissionManager.getPermissionQuery(context));
		}
		List<SCatalog> catalogs = repository.getCatalogs(queryDefinition);
		setCatalogUserAndGroupNames(context, catalogs);
		return catalogs;
	}

	/**
	 * Looks for existing catalogs matching the given catalog or ID.
	 */
	private static List<SCatalog> findExistingCatalogs(DataContext context, SCatalog catalog, int oldID) {

		SQLRepository repository = context.getRepository();
		// oldID is the catalog ID parsed from a remote catalog's info text by loadParseOutput, or
		// -1 when there was none.
		List<SCatalog> catalogs = repository.findExistingCatalogs(catalog, oldID);
		setCatalogUserAndGroupNames(context, catalogs);
		return catalogs;
	}

	/**
	 * Gets a summary of the current query.
	 */
	public static List<SCatalog> getQuerySummary(DataContext context) {

		SQLRepository repository = context.getRepository();
		// Summarises whatever query was last prepared on this repository, so the result depends on
		// which search ran before this call.
		List<SCatalog> catalogs = repository.getQuerySummary();
		setCatalogUserAndGroupNames(context, catalogs);
		return catalogs;
	}

	/**
	 * Gets one catalog and its properties.
	 */
	public static SCatalog getCatalog(DataContext context, int catalogID, boolean extraDetails) {

		SQLRepository repository = context.getRepository();
		SCatalog catalog = repository.getCatalog(catalogID, extraDetails);
		// Fields are attached only for clients that support the newer metadata model; a catalog
		// that isn't found comes back as null with no field lookup.
		if (catalog != null && context.clientSupportsNewMetadataModel()) {
			catalog.fields = repository.getCatalogFields(catalog.ID);
		}
		setCatalogUserAndGroupNames(context, catalog);
		return catalog;
	}

	// load user and group names into catalogs so they're available in the client

	protected static void setCatalogUserAndGroupNames(DataContext context, List<SCatalog> catalogs) {
		// Names are filled only on enterprise servers; elsewhere the catalogs keep whatever
		// userName and groupName they already had. A null list is ignored.
		if (catalogs != null && ServerSettings.isEnterpriseServer()) {
			for (Iterator<SCatalog> iter = catalogs.iterator(); iter.hasNext();) setCatalogUserAndGroupNames(context, (SCatalog) iter.next());
		}
	}

	/**
	 * Looks up names for positive IDs only; an ID of zero or below sets the name to null, so a
	 * catalog with groupID 0 shows no group name.
	 */
	private static void setCatalogUserAndGroupNames(DataContext context, SCatalog catalog) {
		if (catalog != null && ServerSettings.isEnterpriseServer()) {
			catalog.userName = (catalog.userID > 0 ? PermissionsData.getUserName(context, catalog.userID) : null);
			catalog.groupName = (catalog.groupID > 0 ? PermissionsData.getGroupName(context, catalog.groupID) : null);
		}
	}

	/**
	 * Inserts a new catalog or updates an existing one.
	 */
	public static int saveCatalog(DataContext context, SCatalog catalog) {

		SQLRepository repository = context.getRepository();
		// One timestamp is shared, so a new catalog's whenSaved and whenCreated are identical.
		long timeNow = System.currentTimeMillis();
		catalog.whenSaved = timeNow;
		catalog.whoSaved = context.getCurrentUserName();
		// A negative ID marks an unsaved catalog: it gets a fresh ID from the repository and
		// creation stamps before the insert. Existing catalogs are updated with their own groupID
		// as the current group; that group matters only if the catalog is not found in the
		// database.
		if (catalog.ID < 0) {
			catalog.ID = repository.getNextID();
			catalog.whenCreated = timeNow;
			catalog.whoCreated = context.getCurrentUserName();
			insertCatalog(context, catalog);
		} else
			updateCatalog(context, catalog, catalog.groupID);
		return catalog.ID;
	}

	/**
	 * Inserts a new catalog.
	 */
	public static void insertCatalog(DataContext context, SCatalog catalog) {

		SQLRepository repository = context.getRepository();
		// No permission check happens here. The catalog must already carry its ID, because the
		// fields are stored under catalog.ID. The last argument is false for a new record, while
		// updateCatalog passes true.
		repository.insertCatalog(catalog);
		repository.replaceCatalogFields(catalog.ID, catalog.fields, false);
	}

	/**
	 * Updates an existing catalog.
	 */
	public static void updateCatalog(DataContext context, SCatalog catalog, int currentGroupID) {

		SQLRepository repository = context.getRepository();
		// check permissions
		checkCanModify(context, catalog, currentGroupID);
		// whenSaved is stamped again after the permission check, replacing the value saveCatalog
		// set a moment earlier.
		catalog.whenSaved = System.currentTimeMillis();
		// A non-null result means the write did not apply. Any such result throws here, before the
		// fields are replaced or the audit entry is written.
		SCatalog failedCatalog = repository.replaceCatalog(catalog);
		if (failedCatalog != null)
			throw new RuntimeException("Failed to update catalog '" + catalog.name + "' due to a save conflict");

		repository.replaceCatalogFields(catalog.ID, catalog.fields, true);
		// The audit entry is written only after both the catalog record and its fields were
		// replaced.
		AuditLog.log(context, 3, "Update catalog", catalog.name, 5, catalog.ID);
	}

	// deletes a catalog and logs the deleted clips
	public static String deleteCatalog(DataContext context, int catalogID) {

		SQLRepository repository = context.getRepository();
		// invalidate any running queries for the user
		repository.setLastQuery(null);
		// make sure the catalog exists
		SCatalog sCatalog = getCatalog(context, catalogID, false);
		if (sCatalog == null)
			throw new RuntimeException("Failed to delete catalog (ID:" + catalogID + ") - not found!");
		// The repository fills this map during the delete, and it is then passed to ClipData so
		// each removed clip can be logged.
		Map<Integer, String[]> deletedClipInfo = new HashMap<>();
		String msg = repository.deleteCatalog(catalogID, deletedClipInfo);
		ClipData.logClipDelete(context, catalogID, deletedClipInfo);
		
		return msg;
	}

	// executes a collection of updates to the catalog
	public static SFailedChanges publishChanges(DataContext context, SChangeSet changeSet, int currentGroupID) {

		// Unpacks every part of the change set. Any of these arrays may be null, and each loop
		// below treats null as empty.
		SCatalog catalog = changeSet.catalog;
		SClip[] changedClips = changeSet.changedClips;
		int[] deletedClips = changeSet.deletedClips;
		SSourceMedia[] changedMedias = changeSet.changedMedias;
		SThumbnail[] newThumbnails = changeSet.newThumbnails;
		SClipUsage[] clipUsages = changeSet.clipUsages;
		SMetaclipMember[] metaclipMembers = changeSet.metaclipMembers;
		SImportSource[] newImportSources = changeSet.newImportSources;
		SEvent[] changedEvents = changeSet.events;
		int[] deletedEvents = changeSet.deletedEvents;
		int[] clipIDs = changeSet.clipIDs;
		boolean canDeleteFromTrash = changeSet.canDeleteFromTrash;

		// Builds a one-line summary of the change set for the server log; a null array shows as
		// "no" rather than 0.
		StringBuffer msg = new StringBuffer();
		msg.append( catalog==null ? "no catalog" : "catalogId " + catalog.ID     ).append(", ");
		msg.append( changedClips==null ? "no" : Integer.toString(changedClips.length)   ).append(" changedClips, ");
		msg.append( deletedClips==null ? "no" : Integer.toString(deletedClips.length)   ).append(" deletedClips, ");
		msg.append( changedMedias==null ? "no" : Integer.toString(changedMedias.length)   ).append(" changedMedias, ");
		msg.append( newThumbnails==null ? "no" : Integer.toString(newThumbnails.length)   ).append(" newThumbnails, ");
		msg.append( clipUsages==null ? "no" : Integer.toString(clipUsages.length)   ).append(" clipUsages, ");
		msg.append( metaclipMembers==null ? "no" : Integer.toString(metaclipMembers.length)   ).append(" metaclipMembers, ");
		msg.append( newImportSources==null ? "no" : Integer.toString(newImportSources.length)   ).append(" newImportSources, ");
		msg.append( changedEvents==null ? "no" : Integer.toString(changedEvents.length)    ).append(" changedEvents");

		System.out.println(msg);
		if (catalog != null)
			System.out.println("Catalog " + catalog.ID + " '" + catalog.name + "', user=" + catalog.userID + " group=" + catalog.groupID + ", current user=" + context.getCurrentUserID() + " group=" + currentGroupID);
		else
			System.out.println("Catalog null, current user id=" + context.getCurrentUserID() + " group=" + currentGroupID);

		long currentTime = System.currentTimeMillis();
		SQLRepository repository = context.getRepository();
		// invalidate any running queries for the user
		repository.setLastQuery(null);

		// The result carries only failed records, a message and the old-to-new ID pairs; successes
		// are only counted.
		SFailedChanges result = new SFailedChanges();

		// Rejects a change set with nothing to do. Import sources, clip usages, metaclip members
		// and clip order are not tested, so a set holding only those returns here with this
		// message.
		if (catalog == null && (changedClips == null || changedClips.length == 0) && (deletedClips == null || deletedClips.length == 0) && (changedMedias == null || changedMedias.length == 0) && (newThumbnails == null || newThumbnails.length == 0)
				&& (changedEvents == null || changedEvents.length == 0) && (deletedEvents == null || deletedEvents.length == 0)) {
			result.message = "No valid changes specified.\n";
			return result;
		}
		// With a catalog, permissions are checked once at catalog level and cover every clip.
		// Without one, each clip is checked against its own catalog and ownership.
		if (catalog != null) {
			// check permission to modify catalog details and add/update all clips
			checkCanModify(context, catalog, currentGroupID);
			// check permission to delete clips
			if (deletedClips != null && deletedClips.length > 0) {
				checkCanDeleteClips(context, catalog, currentGroupID);
			}
		} else {
			// check permission to edit/delete all of the clips directly
			if (changedClips != null && changedClips.length > 0) {
				// Group 0 permission bits are ORed into each catalog's bits, so a right granted
				// there applies to every catalog. Example: group 0 gives 4 and the catalog gives
				// 0. A new clip counts as own and passes, but an existing clip owned by someone
				// else fails because bit 8 is absent.
				int group0Perm = repository.getGroupPermission(0);
				for (int i = 0; i < changedClips.length; i++) {
					int perm = group0Perm | repository.getCatalogPermission(changedClips[i].catalogID);

					// new clips are owned by the current user; existing clips are looked up
					boolean isOwn;
					if (changedClips[i].ID < 0) {
						isOwn = true;
					} else {
						// getClipPermission reports ownership through this one-element array; its
						// returned bits are not used here, because the catalog-level bits decide.
						boolean[] isOwnClip = { false };
						repository.getClipPermission(changedClips[i].ID, isOwnClip);
						isOwn = isOwnClip[0];
					}

					// 8: edit others' clips, 4: edit own clips
					boolean okay = (perm & 8) == 8;
					if (isOwn)
						okay = okay || (perm & 4) == 4;
					// Any refusal throws and aborts the whole change set; every permission check
					// runs before the first write below.
					if (!okay)
						throw new RuntimeException("You don't have permission to edit clip id " + changedClips[i].ID);
				}
			}
			if (deletedClips != null && deletedClips.length > 0) {
				// skip the per-clip checks if the user can delete all clips
				int group0Perm = repository.getGroupPermission(0);
				// Otherwise each clip's own bits decide. Example: perm 0x20 on a clip the user
				// owns passes, while the same perm on someone else's clip throws.
				if ((group0Perm & 0x800) != 0x800)
					for (int i = 0; i < deletedClips.length; i++) {
						// get permissions for this clip only
						boolean[] isOwnClip = { false };
						int perm = repository.getClipPermission(deletedClips[i], isOwnClip);

						// 0x800: delete any clip, 0x20: delete own clips
						boolean okay = (perm & 0x800) == 0x800;
						if (isOwnClip[0]) okay = okay || (perm & 0x20) == 0x20;
						if (!okay)
							throw new RuntimeException("You don't have permission to delete clip id " + deletedClips[i]);
					}
			}
		}
		// Any negative clip ID means at least one new clip. The add-clips check then runs once:
		// against the stored catalog if one was given, or against the current group otherwise.
		boolean newClips = false;
		for (int i = 0; changedClips != null && i < changedClips.length; i++)
			if (changedClips[i].ID < 0)
				newClips = true;
		if (newClips)
			checkCanAddClips(context, catalog, currentGroupID);

		// Failure collectors that become the result arrays: ucf holds clips that hit a conflicting
		// edit, ucd clips not found, umf media that failed to update and uef events that failed to
		// update.
		Vector<SClip> ucf = new Vector<SClip>();
		Vector<SClip> ucd = new Vector<SClip>();
		Vector<SSourceMedia> umf = new Vector<SSourceMedia>();
		Vector<SEvent> uef = new Vector<SEvent>();
		SCatalog failedCatalog = null;
		// These counters only feed the summary message at the end; each one counts one kind of
		// record and outcome.
		int umOK = 0, ucOK = 0, dcOK = 0, imOK = 0, icOK = 0, itOK = 0, dtOK = 0, utOK = 0, isOK = 0, mcOK = 0;
		int itFailed = 0, usgOK = 0, usgFailed = 0, dcFailed = 0, icFailed = 0, deFailed = 0, cpOK = 0, ueOK = 0, ieOK = 0, deOK = 0;
		// Each map goes from the client's temporary negative ID to the object that now holds its
		// real ID. The maps are used to rewrite references and to build the result's oldIDs and
		// newIDs.
		Map<Integer, SSourceMedia> insertedMedia = new HashMap<Integer, SSourceMedia>();
		Map<Integer, SThumbnail> insertedThumbnails = new HashMap<Integer, SThumbnail>();
		Map<Integer, SEvent> insertedEvents = new HashMap<Integer, SEvent>();
		Map<Integer, SClip> insertedClips = new HashMap<Integer, SClip>();
		Map<Integer, SImportSource> insertedImportSources = new HashMap<Integer, SImportSource>();
		// Caches each clip catalog's groupID, so getCatalog runs once per catalog rather than once
		// per clip.
		Map<Integer, Integer> catalogIDToGroupIDMap = new HashMap<Integer, Integer>();

		// Media are handled first so that thumbnails, clips and usages processed later can find
		// the new media IDs.
		for (int i = 0; changedMedias != null && i < changedMedias.length; i++) {
			SField[] sourceMediaFields;
			// Clients with feature 1 send fields directly. For older clients the userData is
			// converted through FieldData with the argument 4; import sources below use 5.
			if (context.clientSupportsFeature(1)) {
				sourceMediaFields = changedMedias[i].fields;
			} else {
				sourceMediaFields = FieldData.convertFromLegacyUserData(context, changedMedias[i].userData, 4);
			}
			if (changedMedias[i].ID < 0) {
				// The temporary ID is saved before it is overwritten so the map can translate it
				// later.
				Integer oldKey = new Integer(changedMedias[i].ID);
				changedMedias[i].ID = repository.getNextID();

				repository.insertSourceMedia(changedMedias[i]);
				repository.replaceSourceMediaFields(changedMedias[i].ID, sourceMediaFields, false);

				insertedMedia.put(oldKey, changedMedias[i]);
				imOK++;
			} else {
				SSourceMedia sourceMedia = changedMedias[i];

				// Fields are replaced only when the record itself was replaced. A failed replace
				// returns the record that blocked it, which is collected for the client.
				SSourceMedia failedSrc = repository.replaceSourceMedia(sourceMedia);
				if (failedSrc == null) repository.replaceSourceMediaFields(sourceMedia.ID, sourceMediaFields, true);
				
				if (failedSrc == null)
					umOK++;
				else
					umf.addElement(failedSrc);
			}
		}
		if (changedMedias != null)
			System.out.println("Update media " + imOK + " inserted, " + umOK + " updated, " + umf.size() + " failed");
		// Events are processed next so clips can point at newly inserted events; a negative ID
		// inserts, and any other ID replaces.
		for (int i = 0; changedEvents != null && i < changedEvents.length; i++)
			if (changedEvents[i].ID < 0) {
				Integer oldKey = new Integer(changedEvents[i].ID);
				changedEvents[i].ID = repository.getNextID();
				repository.insertEvent(changedEvents[i]);
				insertedEvents.put(oldKey, changedEvents[i]);

				ieOK++;
			} else {
				SEvent failedEvt = repository.replaceEvent(changedEvents[i]);
				if (failedEvt == null)
					ueOK++;
				else
					uef.addElement(failedEvt);
			}
		List<SThumbnail> thumbnailsToDelete = new ArrayList<SThumbnail>();
		for (int i = 0; newThumbnails != null && i < newThumbnails.length; i++) {
			// Only IDs of -100 or below are treated as references to new objects. Example: mediaID
			// -105 that matches inserted media becomes that media's new ID, while -5 or an
			// unmatched -105 stays negative and the thumbnail is counted as failed below.
			if (newThumbnails[i].mediaID <= -100) {
				SSourceMedia newMedia = insertedMedia.get(new Integer(newThumbnails[i].mediaID));
				if (newMedia != null) newThumbnails[i].mediaID = newMedia.ID;
			}
			// The checks run in this order: unresolved media fails, a negative thumbnail ID
			// inserts, a stored thumbnail with no JPEG data is queued for deletion, and anything
			// else is replaced, counted only when replaceThumbnail returns true.
			if (newThumbnails[i].mediaID < 0) {
				itFailed++;
			} else if (newThumbnails[i].ID < 0) {
				Integer oldKey = new Integer(newThumbnails[i].ID);
				newThumbnails[i].ID = repository.getNextID();
				repository.insertThumbnail(newThumbnails[i]);
				insertedThumbnails.put(oldKey, newThumbnails[i]);
				itOK++;
			} else if (newThumbnails[i].jpegData == null) {
				thumbnailsToDelete.add(newThumbnails[i]);
			} else if (repository.replaceThumbnail(newThumbnails[i])) {
				utOK++;
			}
		}
		// Deletions are batched into one call, and dtOK takes the count the repository returns.
		if (thumbnailsToDelete.size() > 0) {
			int[] thumbnailIDs = new int[thumbnailsToDelete.size()];
			for (int i = 0; i < thumbnailIDs.length; i++) thumbnailIDs[i] = thumbnailsToDelete.get(i).ID;
			dtOK = repository.deleteThumbnails(thumbnailIDs);
		}

		// Every import source is inserted as new, whatever its ID, and its original ID is still
		// recorded so clips can be remapped.
		for (int i = 0; newImportSources != null && i < newImportSources.length; i++) {
			Integer oldKey = new Integer(newImportSources[i].ID);
			newImportSources[i].ID = repository.getNextID();
			repository.insertImportSource(newImportSources[i]);
			SField[] importSourceFields;
			if (context.clientSupportsFeature(1)) {
				importSourceFields = newImportSources[i].fields;
			} else {
				importSourceFields = FieldData.convertFromLegacyUserData(context, newImportSources[i].userData, 5);
			}
			repository.replaceImportSourceFields(newImportSources[i].ID, importSourceFields, false);
			insertedImportSources.put(oldKey, newImportSources[i]);
			isOK++;
		}

		System.out.println("Update events " + ieOK + "+" + ueOK + ", thumbnails " + itOK + "+" + utOK + "+" + dtOK + "+" + itFailed + ", import source " + isOK);

		Vector<Integer> catalogIDs = new Vector<Integer>();
		for (int i = 0; changedClips != null && i < changedClips.length; i++) {
			// map newly added media, thumbnails, import sources and events:
			Integer oldKey = new Integer(changedClips[i].ID);
			// References are rewritten before the clip is saved, using the same -100 threshold as
			// the thumbnails.
			if (changedClips[i].sourceMediaID <= -100) {
				SSourceMedia newMedia = insertedMedia.get(new Integer(changedClips[i].sourceMediaID));
				if (newMedia != null) changedClips[i].sourceMediaID = newMedia.ID;
			}
			if (changedClips[i].posterID <= -100) {
				SThumbnail newThumbnail = insertedThumbnails.get(new Integer(changedClips[i].posterID));
				if (newThumbnail != null) changedClips[i].posterID = newThumbnail.ID;
			}
			if (changedClips[i].importSourceID <= -100) {
				SImportSource newImportSource = insertedImportSources.get(new Integer(changedClips[i].importSourceID));
				if (newImportSource != null) changedClips[i].importSourceID = newImportSource.ID;
			}
			if (changedClips[i].eventID <= -100) {
				SEvent newEvent = insertedEvents.get(new Integer(changedClips[i].eventID));
				if (newEvent != null) changedClips[i].eventID = newEvent.ID;
			}
			boolean addCatalog = false;
			// Every changed clip gets the same modification time, taken once at the start of
			// publishing.
			changedClips[i].modifyDate = currentTime;

			// Looks up the catalog only the first time its ID appears in this change set.
			Integer catalogGroupID = catalogIDToGroupIDMap.get(changedClips[i].catalogID);
			if (catalogGroupID == null) {
				SCatalog clipCatalog = getCatalog(context, changedClips[i].catalogID, false);
				catalogGroupID = clipCatalog.groupID;
				catalogIDToGroupIDMap.put(changedClips[i].catalogID, catalogGroupID);
			}

			if (changedClips[i].ID < 0) {
				changedClips[i].ID = repository.getNextID();
				try {
					changedClips[i].userID = context.getCurrentUserID();
					// Position 0 is passed only when both a catalog and a clip order are supplied,
					// otherwise -1; the final order is written later by setClipPositions.
					int pos = (clipIDs == null || catalog == null ? -1 : 0);
					ClipData.insertClip(context, changedClips[i], pos);
					icOK++;
					addCatalog = true;
				} catch (NoSuchElementException ex) {
					icFailed++;
				}
			} else {
				SClip changedClip = changedClips[i];
				// replaceClip's result is read three ways: the same clip object means not found,
				// another non-null clip means a conflicting edit, and null means success.
				SClip failedClip = ClipData.replaceClip(context, changedClip);
				// Existing usages of a sequence are cleared so the usages sent in clipUsages
				// replace them. This runs whether or not the replace succeeded.
				if (Util.equals(changedClips[i].type, "Sequence")) repository.deleteClipUsages(changedClips[i].ID);
				if (failedClip == changedClips[i])
					ucd.addElement(failedClip);
				else if (failedClip != null)
					ucf.addElement(failedClip);
				else {
					ucOK++;
					addCatalog = true;
				}
			}
			// Keyed by the ID the clip arrived with, so for existing clips the key equals the ID
			// and the pair appears unchanged in oldIDs and newIDs.
			insertedClips.put(oldKey, changedClips[i]);

			// catalogIDs gathers each distinct catalog that got at least one successful insert or
			// update; a linear scan keeps it free of duplicates.
			for (int j = 0; addCatalog && j < catalogIDs.size(); j++)
				if (catalogIDs.elementAt(j).intValue() == changedClips[i].catalogID) addCatalog = false;
			if (addCatalog) catalogIDs.addElement(new Integer(changedClips[i].catalogID));
		}

		if (catalog != null) {
			// numClips is set to the length of the change set's clip array, or 0 when it is null.
			catalog.numClips = (changedClips == null ? 0 : changedClips.length);
			if (icOK > 0) catalog.whenExtended = currentTime;
			catalog.whenSaved = currentTime;
			// The catalog record is written after the clips. If the write fails, the returned
			// catalog gets names filled in so the client can show who holds the stored version.
			failedCatalog = repository.replaceCatalog(catalog);
			if (failedCatalog != null) {
				failedCatalog.userName = PermissionsData.getUserName(context, failedCatalog.userID);
				failedCatalog.groupName = PermissionsData.getGroupName(context, failedCatalog.groupID);
			}
		}

		for (int i = 0; clipUsages != null && i < clipUsages.length; i++) {
			// A usage is stored only when its sequence is among this change set's clips and has
			// type Sequence; otherwise it is counted as failed.
			SClip sequence = insertedClips.get(new Integer(clipUsages[i].seqID));
			if (sequence != null && Util.equals(sequence.type, "Sequence")) {
				// map sequence and clip IDs:
				clipUsages[i].catalogID = sequence.catalogID;
				clipUsages[i].seqID = sequence.ID;
				// Source clip and media IDs use the same -100 threshold; unmatched values are
				// stored unchanged.
				if (clipUsages[i].srcClipID <= -100) {
					SClip newClip = insertedClips.get(new Integer(clipUsages[i].srcClipID));
					if (newClip != null) clipUsages[i].srcClipID = newClip.ID;
				}
				if (clipUsages[i].srcMediaID <= -100) {
					SSourceMedia newMedia = insertedMedia.get(new Integer(clipUsages[i].srcMediaID));
					if (newMedia != null) clipUsages[i].srcMediaID = newMedia.ID;
				}

				repository.insertClipUsage(clipUsages[i]);
				usgOK++;
			} else
				usgFailed++;
		}

		// Members must arrive grouped by metaclip: each time the metaclip ID changes, existing
		// members are deleted and mcOK counts one metaclip. Example: IDs 7, 7, 9 clear 7 and 9
		// once each, giving mcOK 2. If 7 reappeared after 9, the member already inserted for 7
		// would be cleared again.
		int lastMetaclipID = -1;
		for (int i = 0; metaclipMembers != null && i < metaclipMembers.length; i++) {
			// map metaclip and subclip IDs:
			if (metaclipMembers[i].metaclipID <= -100) {
				SClip newClip = insertedClips.get(new Integer(metaclipMembers[i].metaclipID));
				if (newClip != null) metaclipMembers[i].metaclipID = newClip.ID;
			}
			if (metaclipMembers[i].subclipID <= -100) {
				SClip newClip = insertedClips.get(new Integer(metaclipMembers[i].subclipID));
				if (newClip != null) metaclipMembers[i].subclipID = newClip.ID;
			}

			// if this is the first metaclip member for this metaclip, delete any existing members:
			if (metaclipMembers[i].metaclipID != lastMetaclipID) {
				repository.deleteMetaclipMembers(metaclipMembers[i].metaclipID);
				lastMetaclipID = metaclipMembers[i].metaclipID;
				mcOK++;
			}

			// A member with a negative subclip ID still triggers the delete above but is not
			// inserted, so a single such member empties the metaclip.
			if (metaclipMembers[i].subclipID >= 0) repository.insertMetaclipMember(metaclipMembers[i]);
		}

		// Clip order needs both a catalog and clipIDs. Temporary IDs are swapped for the new ones
		// before the positions are written.
		if (catalog != null && clipIDs != null) {
			for (int i = 0; i < clipIDs.length; i++) {
				// Here any negative ID is looked up, not only -100 and below.
				SClip newClip = (clipIDs[i] < 0 ? insertedClips.get(new Integer(clipIDs[i])) : null);
				if (newClip != null) clipIDs[i] = newClip.ID;
			}
			cpOK = repository.setClipPositions(catalog.ID, clipIDs);
		}

		// The ID used for logging and deletion is the single affected catalog when exactly one was
		// touched, else the given catalog, else -1. Example: clips saved into catalogs 12 and 15
		// with no catalog given results in -1.
		int catalogID = (catalogIDs.size() == 1 ? catalogIDs.elementAt(0).intValue() : (catalog != null ? catalog.ID : -1));
		String details = (catalog == null ? catalogIDs.size() + " catalogs" : catalog.name);
		AuditLog.log(context, 3, "Publish changes", details, ucOK, 5, catalogID);

		if (deletedClips != null) {
			// deleteClips returns how many failed, and the rest count as deleted. Deletes run only
			// after all the inserts and updates above.
			dcFailed = ClipData.deleteClips(context, catalogID, deletedClips, canDeleteFromTrash);
			dcOK = deletedClips.length - dcFailed;
		}

		// Recycle-bin cleanup is attempted only when at least one clip was deleted.
		if (dcOK > 0)
			repository.maybeCleanRecycleBin();

		if (icOK > 0) AuditLog.log(context, 3, "Insert clips", details, icOK, 5, catalogID);
		if (dcOK > 0) AuditLog.log(context, 3, "Delete clips", details, dcOK, 5, catalogID);

		// Events are deleted last, after the clips, and each deletion is counted as done or not
		// found.
		for (int i = 0; deletedEvents != null && i < deletedEvents.length; i++) {
			System.out.println("Delete event " + deletedEvents[i]);
			if (repository.deleteEvent(deletedEvents[i]))
				deOK++;
			else
				deFailed++;
		}

		// Result arrays stay null when nothing failed; the message below tests them for null.
		if (ucf.size() > 0) {
			result.updatedClips = new SClip[ucf.size()];
			ucf.copyInto(result.updatedClips);
		}
		if (ucd.size() > 0) {
			result.deletedClips = new int[ucd.size()];
			// Only the IDs of clips not found are returned, not the clip objects.
			for (int i = 0; i < result.deletedClips.length; i++)
				result.deletedClips[i] = ((SClip) ucd.elementAt(i)).ID;
		}
		if (umf.size() > 0) {
			result.updatedMedias = new SSourceMedia[umf.size()];
			umf.copyInto(result.updatedMedias);
		}
		if (uef.size() > 0) {
			result.failedEvents = new SEvent[uef.size()];
			uef.copyInto(result.failedEvents);
		}
		// The message lists successes first and then failures, one line each; an empty buffer
		// becomes "No changes".
		StringBuffer buff = new StringBuffer();
		if (catalog != null && failedCatalog == null) buff.append("Successfully updated catalog details.\n");
		if (ucOK > 0 || icOK > 0) {
			buff.append("Successfully ");
			if (ucOK > 0) buff.append("updated ").append(ucOK);
			if (ucOK > 0 && icOK > 0) buff.append(", ");
			if (icOK > 0) buff.append("inserted ").append(icOK);
			buff.append(" clip records.\n");
		}
		if (umOK > 0 || imOK > 0) {
			buff.append("Successfully ");
			if (umOK > 0) buff.append("updated ").append(umOK);
			if (umOK > 0 && imOK > 0) buff.append(", ");
			if (imOK > 0) buff.append("inserted ").append(imOK);
			buff.append(" source media records.\n");
		}
		if (ueOK > 0 || ieOK > 0) {
			buff.append("Successfully ");
			if (ueOK > 0) buff.append("updated ").append(ueOK);
			if (ueOK > 0 && ieOK > 0) buff.append(", ");
			if (ieOK > 0) buff.append("inserted ").append(ieOK);
			buff.append(" event records.\n");
		}
		if (itOK > 0) buff.append("Successfully inserted " + itOK + " thumbnails.\n");
		if (utOK > 0) buff.append("Successfully updated " + utOK + " thumbnails.\n");
		if (dtOK > 0) buff.append("Successfully deleted " + dtOK + " thumbnails.\n");
		if (isOK > 0) buff.append("Successfully inserted " + isOK + " import sources.\n");
		if (dcOK > 0) buff.append("Successfully deleted " + dcOK + " clip records.\n");
		if (deOK > 0) buff.append("Successfully deleted " + deOK + " event records.\n");
		if (usgOK > 0) buff.append("Successfully updated " + usgOK + " clip usages.\n");
		if (mcOK > 0) buff.append("Successfully updated " + mcOK + " metaclips.\n");
		if (cpOK > 0) buff.append("Successfully updated order of " + cpOK + " clips in the catalog.\n");
		if (icFailed > 0) buff.append("Failed to insert " + icFailed + " unknown types of clip.\n");
		if (itFailed > 0) buff.append("Failed to insert " + itFailed + " incomplete thumbnails.\n");
		if (dcFailed > 0) buff.append("Failed to delete " + dcFailed + " clip records (not found).\n");
		if (deFailed > 0) buff.append("Failed to delete " + deFailed + " event records (not found).\n");
		if (usgFailed > 0) buff.append("Failed to insert " + usgFailed + " clip usages (sequence not found).\n");
		// A failedCatalog that is the submitted object means not found, while a different object
		// means a conflicting edit.
		if (failedCatalog != null && failedCatalog != catalog) buff.append("Failed to update catalog details (conflicting edit).\n");
		if (failedCatalog != null && failedCatalog == catalog) buff.append("Failed to update catalog details (not found).\n");
		if (result.deletedClips != null) buff.append("Failed to update " + result.deletedClips.length + " clip records (not found).\n");
		if (result.updatedClips != null) buff.append("Failed to update " + result.updatedClips.length + " clip records (conflicting edit).\n");
		if (result.updatedMedias != null) buff.append("Failed to update " + result.updatedMedias.length + " source media records (conflicting edit).\n");
		if (result.failedEvents != null) buff.append("Failed to update " + result.failedEvents.length + " event records (conflicting edit).\n");
		if (buff.length() == 0) buff.append("No changes\n");
		System.out.println(buff.toString());
		result.message = buff.toString();

		// oldIDs and newIDs are parallel arrays sized to hold every map. They are filled with
		// clips, media, thumbnails, import sources and events in that order, and within each kind
		// in HashMap order. Example: clip -101 saved as 5002 gives oldIDs[k] = -101 and newIDs[k]
		// = 5002 at the same k.
		result.oldIDs = new int[insertedMedia.size() + insertedThumbnails.size() + insertedClips.size() + insertedImportSources.size() + insertedEvents.size()];
		result.newIDs = new int[result.oldIDs.length];
		int pos = 0;
		Iterator<Map.Entry<Integer, SClip>> insertedClipsIter = insertedClips.entrySet().iterator();
		while (insertedClipsIter.hasNext()) {
			Map.Entry<Integer, SClip> entry = (Map.Entry<Integer, SClip>) insertedClipsIter.next();
			result.oldIDs[pos] = entry.getKey().intValue();
			result.newIDs[pos] = ((ServerObject) entry.getValue()).ID;
			pos++;
		}
		Iterator<Map.Entry<Integer, SSourceMedia>> insertedMediaIter = insertedMedia.entrySet().iterator();
		while (insertedMediaIter.hasNext()) {
			Map.Entry<Integer, SSourceMedia> entry = (Map.Entry<Integer, SSourceMedia>) insertedMediaIter.next();
			result.oldIDs[pos] = entry.getKey().intValue();
			result.newIDs[pos] = ((ServerObject) entry.getValue()).ID;
			pos++;
		}
		Iterator<Map.Entry<Integer, SThumbnail>> insertedThumbnailsIter = insertedThumbnails.entrySet().iterator();
		while (insertedThumbnailsIter.hasNext()) {
			Map.Entry<Integer, SThumbnail> entry = (Map.Entry<Integer, SThumbnail>) insertedThumbnailsIter.next();
			result.oldIDs[pos] = entry.getKey().intValue();
			result.newIDs[pos] = ((ServerObject) entry.getValue()).ID;
			pos++;
		}
		Iterator<Map.Entry<Integer, SImportSource>> insertedImportSourcesIter = insertedImportSources.entrySet().iterator();
		while (insertedImportSourcesIter.hasNext()) {
			Map.Entry<Integer, SImportSource> entry = (Map.Entry<Integer, SImportSource>) insertedImportSourcesIter.next();
			result.oldIDs[pos] = entry.getKey().intValue();
			result.newIDs[pos] = ((ServerObject) entry.getValue()).ID;
			pos++;
		}
		Iterator<Map.Entry<Integer, SEvent>> insertedEventsIter = insertedEvents.entrySet().iterator();
		while (insertedEventsIter.hasNext()) {
			Map.Entry<Integer, SEvent> entry = (Map.Entry<Integer, SEvent>) insertedEventsIter.next();
			result.oldIDs[pos] = entry.getKey().intValue();
			result.newIDs[pos] = ((ServerObject) entry.getValue()).ID;
			pos++;
		}
		return result;
	}

	/**
	 * Loads the parse output from the given parser into the database.
	 */
	public static SCatalog loadParseOutput(DataContext context, CatalogParser parser, int groupID, boolean ignoreDuplicateTapes) throws Exception {

		// catalogID stays -1 until the catalog row exists; the catch block uses it to decide
		// whether to delete the new catalog again.
		int catalogID = -1;
		long currentTime = System.currentTimeMillis();
		try {
			SQLRepository repository = context.getRepository();
			// invalidate any running queries for the user
			repository.setLastQuery(null);

			// Permission 2 on the target group is checked before anything is parsed.
			if (!PermissionsData.hasPermission(context, 2, groupID)) throw new RuntimeException("You don't have permission to publish catalogs");

			// parse must run before any getter on the parser is used.
			parser.parse(context);
			SCatalog catalog = parser.getCatalog();
			// The catalog is assigned to the target group and the current user, whatever the
			// parsed data said.
			catalog.groupID = groupID;
			catalog.userID = context.getCurrentUserID();

			List<SCatalog> deleteCatalogs = new ArrayList<SCatalog>();
			int oldID = -1;
			long oldDate = -1;
			// Info of the form "Remote <id> <savedTime>" names the catalog this upload replaces
			// and the save time it was based on. Example: "Remote 42 1700" gives oldID 42 and
			// oldDate 1700. A parse error keeps whatever was already read.
			if (catalog.info != null) {
				try {
					StringTokenizer st = new StringTokenizer(catalog.info);
					if (st.nextToken().equals("Remote")) {
						oldID = Integer.parseInt(st.nextToken());
						oldDate = Long.parseLong(st.nextToken());
					}
				} catch (Exception ex) {}
			}
			List<SCatalog> catalogs = findExistingCatalogs(context, catalog, oldID);
			for (int i = 0; i < catalogs.size(); i++) {
				SCatalog sc = catalogs.get(i);
				sc.userName = PermissionsData.getUserName(context, catalog.userID);
				sc.groupName = PermissionsData.getGroupName(context, catalog.groupID);
				// Each existing match is handled by these rules. An identical positive whenSaved
				// means it is already uploaded, so null is returned and nothing is stored. The
				// named remote catalog is replaced only if its whenSaved still equals oldDate. Any
				// other match is replaced unless it has whenCreated <= 0, or whenSaved >=
				// whenPublished with a non-zero seqNo, in which case an exception is thrown.
				if (sc.whenSaved == catalog.whenSaved && catalog.whenSaved > 0) {
					System.out.println("Same as catalog id " + sc.ID);
					return null;
				} else if (sc.ID == oldID) {
					if (sc.whenSaved != oldDate)
						throw new RuntimeException("Remote '" + sc.name + "' has been modified");
					deleteCatalogs.add(sc);
				} else if (sc.whenCreated <= 0 || (sc.whenSaved >= sc.whenPublished && sc.seqNo != 0))
					throw new RuntimeException("Remote catalog exists and has been modified");
				else
					deleteCatalogs.add(sc);
			}

			Vector<STapeInfo> tapeInfos = parser.getTapeInfos();
			Vector<STapeInfo> updateTapeInfos = new Vector<STapeInfo>();
			Vector<String> failedTapes = new Vector<String>();
			// Without permission 128, the tape infos are dropped and only logged, so the load
			// still goes ahead.
			if (tapeInfos.size() > 0 && !PermissionsData.hasPermission(context, 128, groupID)) {
				System.out.println("No permission to save tape infos");
				tapeInfos.clear();
			}
			// Each tape is matched by name. Handled entries are removed with i-- so the next
			// element isn't skipped. Afterwards tapeInfos holds only tapes new to the server, and
			// updateTapeInfos holds those whose ID and seqNo match the stored tape.
			for (int i = 0; i < tapeInfos.size(); i++) {
				STapeInfo tapeInfo = (STapeInfo) tapeInfos.get(i);
				// A negative group ID is stored as 0 on tapes.
				tapeInfo.groupID = (groupID < 0 ? 0 : groupID);
				STapeInfo existingInfo = TapeData.getTapeInfo(context, -1, tapeInfo.tapeName);
				if (existingInfo != null) {
					// Matching creation and modification times mean the tape is unchanged, so it
					// is skipped.
					if (existingInfo.whenModified == tapeInfo.whenModified && existingInfo.whenCreated == tapeInfo.whenCreated) {
						tapeInfos.removeElementAt(i--);
					} else if (existingInfo.ID == tapeInfo.ID && existingInfo.seqNo == tapeInfo.seqNo) {
						tapeInfos.removeElementAt(i--);
						updateTapeInfos.add(tapeInfo);
					} else if (tapeInfo.isBlank() || ignoreDuplicateTapes) {
						tapeInfos.removeElementAt(i--);
					} else {
						// The prefix only labels the log line. An underscore marks a seqNo
						// comparison for matching IDs, no underscore marks a modification-time
						// comparison for matching creation times, and it stays empty otherwise.
						String cmp = "";
						if (existingInfo.ID == tapeInfo.ID)
							cmp = (existingInfo.seqNo > tapeInfo.seqNo ? "Newer_ " : "Older_ ");
						else if (existingInfo.whenCreated == tapeInfo.whenCreated) cmp = (existingInfo.whenModified > tapeInfo.whenModified ? "Newer " : "Older ");
						System.out.println(cmp + "Tape '" + tapeInfo.tapeName + "' already exists!");
						failedTapes.add(tapeInfo.tapeName);
						tapeInfos.removeElementAt(i--);
					}
				}
			}

			// The catalog is inserted only after every check that can reject the upload, so those
			// early failures leave no catalog behind.
			insertCatalog(context, catalog);

			// remembered so the catalog can be deleted again if a later step fails
			catalogID = catalog.ID;

			// From here on, any exception deletes the new catalog in the catch block.
			for (int i = 0; i < updateTapeInfos.size(); i++)
				TapeData.replaceTapeInfo(context,  (STapeInfo) updateTapeInfos.get(i));
			for (int i = 0; i < tapeInfos.size(); i++)
				TapeData.insertTapeInfo(context,  (STapeInfo) tapeInfos.get(i));

			// The count covers both inserted and replaced tapes.
			int tapeCount = tapeInfos.size() + updateTapeInfos.size();
			Vector<SImportSource> importSources = parser.getImportSources();
			int importSourceCount = importSources.size();
			for (int i = 0; i < importSourceCount; i++) {
				SImportSource importSource = importSources.elementAt(i);
				SourceData.insertImportSource(context, importSource);
				SField[] importSourceFields;
				if (context.clientSupportsFeature(1)) {
					importSourceFields = importSource.fields;
				} else {
					importSourceFields = FieldData.convertFromLegacyUserData(context, importSource.userData, 5);
				}
				SourceData.replaceImportSourceFields(context, importSource.ID, importSourceFields, false);
			}

			Vector<SSourceMedia> sourceMedias = parser.getSourceMedias();
			// Maps each media ID to its file so each clip can be inserted together with its media
			// file.
			Map<Integer, String> medias = new HashMap<Integer, String>();
			int mediaCount = sourceMedias.size();
			for (int i = 0; i < mediaCount; i++) {
				SSourceMedia sourceMedia = sourceMedias.elementAt(i);
				MediaData.insertSourceMedia(context, sourceMedia);
				SField[] sourceMediaFields;
				if (context.clientSupportsFeature(1)) {
					sourceMediaFields = sourceMedia.fields;
				} else {
					sourceMediaFields = FieldData.convertFromLegacyUserData(context, sourceMedia.userData, 4);
				}
				MediaData.replaceSourceMediaFields(context, sourceMedia.ID, sourceMediaFields, false);

				medias.put(sourceMedia.ID, sourceMedia.file);
			}

			Vector<SEvent> events = parser.getEvents();
			int eventCount = events.size();
			for (int i = 0; i < eventCount; i++) {
				SEvent event = events.elementAt(i);
				// Events are tied to the new catalog, the target group and the current user.
				event.catalogID = catalogID;
				event.groupID = groupID;
				event.userID = context.getCurrentUserID();
				EventData.insertEvent(context, event);
			}

			Vector<SThumbnail> thumbnails = parser.getThumbnails();
			int thumbnailCount = thumbnails.size();

			for (int i = 0; i < thumbnailCount; i++)
				MediaData.insertThumbnail(context, thumbnails.elementAt(i));

			Vector<SClip> clips = parser.getClips();
			int clipCount = clips.size();
			// Clips are inserted in parser order, and the index i is passed as the position.
			for (int i = 0; i < clipCount; i++) {
				SClip clip = clips.elementAt(i);
				clip.userID = context.getCurrentUserID();
				clip.modifyDate = currentTime;
				// A clip whose media isn't in this upload gets null as the file.
				ClipData.insertClip(context, clip, i, (String) medias.get(Integer.valueOf(clip.sourceMediaID)));
			}
			Vector<SClipUsage> clipUsages = parser.getClipUsages();
			int usageCount = clipUsages.size();
			for (int i = 0; i < usageCount; i++) {
				ClipData.insertClipUsage(context, clipUsages.elementAt(i));
			}
			Vector<SMetaclipMember> metaclipMembers = parser.getMetaclipMembers();
			int memberCount = metaclipMembers.size();
			for (int i = 0; i < memberCount; i++) {
				ClipData.insertMetaclipMember(context, metaclipMembers.elementAt(i));
			}

			// info is overwritten with a summary of what was stored, replacing the "Remote" text
			// parsed above.
			catalog.info = "Stored " + clipCount + " clips, " + importSourceCount + " import sources, " + mediaCount + " source medias, " + thumbnailCount + " thumbnails,\n" + usageCount + " clip usages, " + memberCount + " metaclip members, " + eventCount + " events, and " + tapeCount + " tapes in '" + catalog.name + "'.";
			// Old catalogs are deleted only after the new one is fully stored; if a deletion
			// throws, the catch block deletes the new catalog.
			if (deleteCatalogs.size() > 0) {
				for (int i = 0; i < deleteCatalogs.size(); i++)
					deleteCatalog(context, ((SCatalog) deleteCatalogs.get(i)).ID);
				catalog.info += "\nExisting remote catalog was replaced.";
			}
			if (parser.getInvalidClips() > 0) catalog.info += "\n" + parser.getInvalidClips() + " invalid clip(s) weren't saved.";
			// Up to three tape names are quoted, then ", etc." for more. Example: five failed
			// tapes A to E give "5 existing tape(s) weren't updated ('A', 'B', 'C', etc.)."
			if (failedTapes.size() > 0) {
				catalog.info += "\n" + failedTapes.size() + " existing tape(s) weren't updated (";
				catalog.info += "'" + ((String) failedTapes.get(0)) + "'";
				if (failedTapes.size() > 1) catalog.info += ", '" + ((String) failedTapes.get(1)) + "'";
				if (failedTapes.size() > 2) catalog.info += ", '" + ((String) failedTapes.get(2)) + "'";
				if (failedTapes.size() > 3) catalog.info += ", etc.";
				catalog.info += ").";
			}

			return catalog;
		} catch (Exception ex) {
			System.out.println("create catalog failed: " + ex);
			// Rollback runs only once the catalog row exists. A failing delete is printed, and the
			// original exception is rethrown either way.
			if (catalogID > 0) {
				try {
					System.out.println("deleting catalog id " + catalogID);
					String msg = deleteCatalog(context, catalogID);
					System.out.println(msg);
				} catch (Exception ex2) {
					ex2.printStackTrace();
				}
			}
			throw ex;
		}
	}

	// check user has permission to edit the catalog
	private static void checkCanModify(DataContext context, SCatalog catalog, int currentGroupID) {
		boolean noaccess;
		// Checks use the stored copy, so owner and group come from the database rather than from
		// the client's version.
		catalog = storedCatalog(context, catalog);
		if (catalog == null) {
			// A catalog that isn't stored yet needs permission 8 in the current group.
			noaccess = !PermissionsData.hasPermission(context, 8, currentGroupID);
		} else {
			// 4: edit own catalog, 8: edit any catalog
			if (catalog.userID == context.getCurrentUserID())
				noaccess = !PermissionsData.hasPermission(context, 4, catalog.groupID, catalog.ID);
			else
				noaccess = !PermissionsData.hasPermission(context, 8, catalog.groupID, catalog.ID);
		}
		if (noaccess)
			throw new RuntimeException("You don't have permission to edit that catalog");
	}

	// check user has permission to delete clips
	private static void checkCanDeleteClips(DataContext context, SCatalog catalog, int currentGroupID) {
		// Permission 32 is checked on the stored catalog's group and ID, or on the current group
		// with catalog -1 when no catalog is stored.
		catalog = storedCatalog(context, catalog);
		int groupID = (catalog == null ? currentGroupID : catalog.groupID);
		int catalogID = (catalog == null ? -1 : catalog.ID);
		if (!PermissionsData.hasPermission(context, 32, groupID, catalogID))
			throw new RuntimeException("You don't have permission to delete clips");
	}

	// check user has permission to create clips under the catalog
	private static void checkCanAddClips(DataContext context, SCatalog catalog, int currentGroupID) {
		// Permission 64 is checked the same way: on the stored catalog's group and ID, or on the
		// current group with catalog -1.
		catalog = storedCatalog(context, catalog);
		int groupID = (catalog == null ? currentGroupID : catalog.groupID);
		int catalogID = (catalog == null ? -1 : catalog.ID);
		if (!PermissionsData.hasPermission(context, 64, groupID, catalogID))
			throw new RuntimeException("You don't have permission to create new clips (group " + groupID + ")");
	}

	// returns the catalog as stored in the database, or the given catalog if it isn't stored yet
	private static SCatalog storedCatalog(DataContext context, SCatalog catalog) {
		// Null or unsaved catalogs are returned as passed. A stored ID with no matching row also
		// falls back to the given catalog, so its client-supplied owner and group are used.
		if (catalog == null || catalog.ID < 0) return catalog;
		SCatalog stored = context.getRepository().getCatalog(catalog.ID, false);
		return (stored != null ? stored : catalog);
	}

}
