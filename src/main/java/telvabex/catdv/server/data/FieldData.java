/*
 * Serves field groups, field definitions and picklists to the server's data layer, reading and
 * writing through the context's SQLRepository. It keeps static lookups of definitions by ID, by
 * object class and identifier, and by user field index, plus picklists and a merged list of
 * picklist values. Each lookup is built on first request and registered under CacheManager's
 * CACHE_SET_FIELD_DEFS set. The definition save and delete, renumber and picklist save paths
 * invalidate that set after writing, so the next read rebuilds from the repository. Saving a
 * definition picks or checks its field group, makes its identifier unique within its object class
 * by appending numeric suffixes, and assigns user field indexes. The legacy conversions map
 * between clip user-field arrays or "key = value" text and SField arrays, creating definitions on
 * demand for unknown keys or indexes.
 */
package telvabex.catdv.server.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.logic.CacheManager;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SField;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.catdv.shared.SFieldGroup;
import telvabex.catdv.shared.SGroup;
import telvabex.catdv.shared.SPicklist;
import telvabex.catdv.shared.SSettings;
import telvabex.catdv.shared.SUser;
import telvabex.common.data.DataSet;
import telvabex.util.Log;
import telvabex.util.SparseArray;
import telvabex.util.caching.CachedMap;
import telvabex.util.caching.CachedValue;

public class FieldData {

	/**
	 * Two-level lookup from object class ID to a map of identifier to definition, filled by
	 * getFieldDefinition(context, objectClassID, identifier).
	 */
	private static CachedValue<Map<Integer, Map<String, SFieldDefinition>>> fieldDefsByClass = new CachedValue<Map<Integer, Map<String, SFieldDefinition>>>(
			CacheManager.CACHE_SET_FIELD_DEFS);
	/**
	 * Definition ID to definition, built by getFieldDefinitionsByID from every definition in the
	 * repository.
	 */
	private static CachedValue<Map<Integer, SFieldDefinition>> fieldDefsByID = new CachedValue<Map<Integer, SFieldDefinition>>(
			CacheManager.CACHE_SET_FIELD_DEFS);
	/**
	 * User field index to definition, built only from the repository's user field definitions; if
	 * two share an index, the one listed later wins.
	 */
	private static CachedValue<Map<Integer, SFieldDefinition>> fieldDefsByUserFieldIndex = new CachedValue<Map<Integer, SFieldDefinition>>(
			CacheManager.CACHE_SET_FIELD_DEFS);

	/**
	 * Values of the picklists returned by getPicklists(false, true), de-duplicated ignoring case
	 * in first-seen order; see getAllPicklistValues.
	 */
	private static CachedValue<List<String>> allPicklistValues = new CachedValue<List<String>>(CacheManager.CACHE_SET_FIELD_DEFS);

	/**
	 * Per-key picklist caches filled by the two getPicklist overloads; each miss queries the
	 * repository and puts whatever it returns.
	 */
	private static CachedMap<Integer, SPicklist> picklistByID = new CachedMap<Integer, SPicklist>(CacheManager.CACHE_SET_FIELD_DEFS);
	private static CachedMap<String, SPicklist> picklistByAttr = new CachedMap<String, SPicklist>(CacheManager.CACHE_SET_FIELD_DEFS);

	/**
	 * IDs of the automatically created field groups, looked up or created on first use; once set,
	 * nothing in this class resets them.
	 */
	private static Integer miscUserFieldGroupID = null;
	private static Integer miscSourceMediaFieldGroupID = null;
	private static Integer miscImportSourceFieldGroupID = null;

	// ------------------------------------------------------------------------
	// FIELD GROUPS

	/** Get all the field groups */
	public static List<SFieldGroup> getFieldGroups(DataContext context) {
		SQLRepository repository = context.getRepository();
		return repository.getFieldGroups();
	}

	/** Get the specified field group */
	public static SFieldGroup getFieldGroup(DataContext context, int fieldGroupID) {
		SQLRepository repository = context.getRepository();
		return repository.getFieldGroup(fieldGroupID);
	}

	/**
	 * Finds the field group for object class 2 with origin type 1 and origin info "Misc", creating
	 * it if absent, and remembers its ID so later calls skip the repository.
	 */
	public static int getMiscUserFieldGroupID(DataContext context) {
		if (miscUserFieldGroupID == null) {
			miscUserFieldGroupID = getOrCreateFieldGroup(context, "Misc User Fields", "Automatically created user fields",
					2, 1, "Misc").ID;
		}
		return miscUserFieldGroupID;
	}

	/**
	 * Same as getMiscUserFieldGroupID but for object class 4 with origin type 2; used for class 4
	 * definitions saved without a group.
	 */
	public static int getMiscSourceMediaFieldGroupID(DataContext context) {
		if (miscSourceMediaFieldGroupID == null) {
			miscSourceMediaFieldGroupID = getOrCreateFieldGroup(context, "Media File Metadata", "Media file metadata",
					4, 2, "Misc").ID;
		}
		return miscSourceMediaFieldGroupID;
	}

	/**
	 * Same again for object class 5 with origin type 2; used for class 5 definitions saved without
	 * a group.
	 */
	public static int getMiscImportSourceFieldGroupID(DataContext context) {
		if (miscImportSourceFieldGroupID == null) {
			miscImportSourceFieldGroupID = getOrCreateFieldGroup(context, "Source File Metadata", "Source file metadata",
					5, 2, "Misc").ID;
		}
		return miscImportSourceFieldGroupID;
	}

	/**
	 * An existing group matches only on object class, origin type and origin info, so a found
	 * group keeps its stored name and description. The name and description apply only when a new
	 * group is inserted, which gets an ID from repository.getNextID() and an empty identifier
	 * prefix.
	 */
	public static SFieldGroup getOrCreateFieldGroup(DataContext context, String name, String description, int objectClassID, int originType,
			String originInfo) {
		SQLRepository repository = context.getRepository();
		SFieldGroup fieldGroup = repository.findFieldGroup(objectClassID, originType, originInfo);
		if (fieldGroup == null) {
			fieldGroup = new SFieldGroup(repository.getNextID());
			fieldGroup.name = name;
			fieldGroup.description = description;
			fieldGroup.objectClassID = objectClassID;
			fieldGroup.identifierPrefix = "";
			fieldGroup.originType = originType;
			fieldGroup.originInfo = originInfo;
			repository.insertFieldGroup(fieldGroup);
		}
		return fieldGroup;
	}

	/**
	 * An ID of -1 marks a new group: it gets a fresh ID, is inserted, and the ID is written back
	 * into the passed object. Any other ID updates the row in place. No field definition cache is
	 * invalidated here.
	 */
	public static int saveFieldGroup(DataContext context, SFieldGroup fieldGroup) {
		SQLRepository repository = context.getRepository();

		if (fieldGroup.ID == -1) {
			fieldGroup.ID = repository.getNextID();
			repository.insertFieldGroup(fieldGroup);
		} else {
			repository.updateFieldGroup(fieldGroup);
		}

		return fieldGroup.ID;
	}

	/**
	 * Delegates directly to the repository and returns its result unchanged; no cache invalidation
	 * happens here.
	 */
	public static int deleteFieldGroup(DataContext context, Integer fieldGroupId) {
		SQLRepository repository = context.getRepository();
		return repository.deleteFieldGroup(fieldGroupId);
	}
	
	// ------------------------------------------------------------------------
	// FIELD DEFINITIONS

	public static List<SFieldDefinition> getFieldDefinitions(DataContext context) {
		SQLRepository repository = context.getRepository();
		return repository.getAllFieldDefinitions();
	}

	/**
	 * Passes every filter and include flag straight to the repository; nothing here is cached.
	 */
	public static List<SFieldDefinition> queryFieldDefinitions(DataContext context, Integer fieldGroupID, String filter, int[] memberOfClassIDs,
			boolean includeFieldGroup, boolean includePicklists, boolean includePicklistValues) {
		SQLRepository repository = context.getRepository();
		return repository.queryFieldDefinitions(fieldGroupID, filter, memberOfClassIDs, includeFieldGroup, includePicklists, includePicklistValues);
	}

	/**
	 * Synchronized so two threads don't both build the map. On a miss it loads all definitions and
	 * indexes them by ID, and the same map object is returned until CACHE_SET_FIELD_DEFS is
	 * invalidated. Callers share that map and must not modify it.
	 */
	public synchronized static Map<Integer, SFieldDefinition> getFieldDefinitionsByID(DataContext context) {
		Map<Integer, SFieldDefinition> fieldDefLookup = fieldDefsByID.getValue();
		if (fieldDefLookup == null) {
			SQLRepository repository = context.getRepository();
			List<SFieldDefinition> sFieldDefs = repository.getAllFieldDefinitions();
			fieldDefLookup = new HashMap<Integer, SFieldDefinition>();
			for (SFieldDefinition sFieldDef : sFieldDefs) {
				fieldDefLookup.put(sFieldDef.ID, sFieldDef);
			}
			fieldDefsByID.setValue(fieldDefLookup);
		}
		return fieldDefLookup;
	}

	/**
	 * Returns null for an unknown ID; after the first call it reads only the cached by-ID map.
	 */
	public static SFieldDefinition getFieldDefinition(DataContext context, int fieldDefinitionID) {
		Map<Integer, SFieldDefinition> fieldDefLookup = getFieldDefinitionsByID(context);
		return fieldDefLookup.get(fieldDefinitionID);
	}

	/**
	 * On a miss this builds the class-then-identifier lookup from all definitions, and a later
	 * definition with the same class and identifier replaces an earlier one. Returns null when the
	 * class has no definitions or the identifier is absent. Matching is exact and case-sensitive
	 * because the identifiers are HashMap keys.
	 */
	public synchronized static SFieldDefinition getFieldDefinition(DataContext context, int objectClassID, String identifier) {
		Map<Integer, Map<String, SFieldDefinition>> fieldDefLookup = fieldDefsByClass.getValue();
		if (fieldDefLookup == null) {
			fieldDefLookup = new HashMap<Integer, Map<String, SFieldDefinition>>();
			SQLRepository repository = context.getRepository();
			List<SFieldDefinition> fieldDefs = repository.getAllFieldDefinitions();
			for (SFieldDefinition fieldDef : fieldDefs) {
				Map<String, SFieldDefinition> classFields = fieldDefLookup.get(fieldDef.memberOfClassID);
				if (classFields == null) {
					classFields = new HashMap<String, SFieldDefinition>();
					fieldDefLookup.put(fieldDef.memberOfClassID, classFields);
				}
				classFields.put(fieldDef.identifier, fieldDef);
			}
			fieldDefsByClass.setValue(fieldDefLookup);
		}

		Map<String, SFieldDefinition> classFields = fieldDefLookup.get(objectClassID);
		return classFields != null ? classFields.get(identifier) : null;
	}

	/**
	 * Synchronized so the suffix search and insert for one identifier cannot interleave with
	 * another save through this class.
	 */
	public synchronized static int saveFieldDefinition(DataContext context, SFieldDefinition sFieldDefinition) {
		SQLRepository repository = context.getRepository();

		// Ensure unique identifier
		String identifier = sFieldDefinition.identifier;
		// Reads the repository rather than the cached lookup, so a definition inserted by an
		// earlier save is seen even before the caches rebuild.
		SFieldDefinition existingFieldDef = repository.getFieldDefinition(sFieldDefinition.memberOfClassID, sFieldDefinition.identifier);

		// Special case for sourceMediaField and importSourceField: if a definition with the
		// same identifier already exists for the same object class, just return the ID
		// of the existing field definition.
		if ((sFieldDefinition.memberOfClassID == 4 || sFieldDefinition.memberOfClassID == 5)//
				&& existingFieldDef != null && existingFieldDef.ID != sFieldDefinition.ID) {
			// For classes 4 and 5 a clash with another definition is not an error: the caller's
			// object adopts the existing ID, nothing is written and no cache is invalidated. For
			// example, saving a new class 5 definition "a.b" when definition 700 already has that
			// identifier returns 700.
			sFieldDefinition.ID = existingFieldDef.ID;
			return sFieldDefinition.ID;
		}

		// Auto fieldGroupID
		if (sFieldDefinition.fieldGroupID == 0) {
			// A fieldGroupID of 0 asks for automatic choice: classes 2, 4 and 5 get their misc
			// group, created if needed, and any other class is rejected before anything is
			// written.
			switch (sFieldDefinition.memberOfClassID) {
			case 2:
				sFieldDefinition.fieldGroupID = getMiscUserFieldGroupID(context);
				break;
			case 4:
				sFieldDefinition.fieldGroupID = getMiscSourceMediaFieldGroupID(context);
				break;
			case 5:
				sFieldDefinition.fieldGroupID = getMiscImportSourceFieldGroupID(context);
				break;
			default:
				throw new RuntimeException("Field Group ID not set");
			}
		} else {
			// A non-zero group ID must name an existing group, otherwise the save fails before any
			// write.
			if (getFieldGroup(context, sFieldDefinition.fieldGroupID) == null) {
				throw new RuntimeException("Invalid fieldGroupID (" + sFieldDefinition.fieldGroupID + ")");
			}
		}

		// Suffix counter for identifier clashes: if "title" is taken, "title.1" is tried, then
		// "title.2", and so on, each built from the original identifier rather than the last
		// attempt.
		int suffix = 1;
		if (sFieldDefinition.ID < 0) {
			// A negative ID marks a new definition, which gets a fresh ID before the clash search
			// and insert.
			sFieldDefinition.ID = repository.getNextID();

			// Any existing definition with this identifier counts as a clash, since a new
			// definition cannot be that definition itself.
			while (existingFieldDef != null) {
				sFieldDefinition.identifier = identifier + "." + (suffix++);
				existingFieldDef = repository.getFieldDefinition(sFieldDefinition.memberOfClassID, sFieldDefinition.identifier);
			}

			// New user field definitions always get a user field index
			if (sFieldDefinition.memberOfClassID == 2 && sFieldDefinition.userFieldIndex == null) {
				// Only a missing index is filled from the repository's next free one; a
				// caller-supplied index is kept as is.
				sFieldDefinition.userFieldIndex = repository.getNextUserFieldIndex();
			}

			repository.insertFieldDefinition(sFieldDefinition);
		} else {
			// For an update, finding this same definition under the identifier ends the search, so
			// resaving a definition keeps its identifier.
			while (existingFieldDef != null && existingFieldDef.ID != sFieldDefinition.ID) {
				sFieldDefinition.identifier = identifier + "." + (suffix++);
				existingFieldDef = repository.getFieldDefinition(sFieldDefinition.memberOfClassID, sFieldDefinition.identifier);
			}

			// Existing user field definitions missing their user field index re-use the stored index, if set.
			if (sFieldDefinition.memberOfClassID == 2 && sFieldDefinition.userFieldIndex == null) {
				// For an update without an index, the stored row's index is reused. If neither has
				// one the save throws, after the identifier search but before any write.
				Log.debug("WARNING! - field definition'" + sFieldDefinition.identifier + "' - missing user field index!");
				existingFieldDef = repository.getFieldDefinition(sFieldDefinition.ID);
				if (existingFieldDef == null || existingFieldDef.userFieldIndex == null) {
					throw new RuntimeException("Failed to save field definition '" + sFieldDefinition.identifier + "' - missing user field index");
				}
				sFieldDefinition.userFieldIndex = existingFieldDef.userFieldIndex;
			}

			repository.updateFieldDefinition(sFieldDefinition);
			// When the updated definition has field type 10 or 11, the picklist keyed by this
			// definition's ID is deleted.
			if (sFieldDefinition.fieldType == 10 || sFieldDefinition.fieldType == 11) {
				repository.deletePicklist(sFieldDefinition.ID);
			}
		}

		// Invalidating the set makes every lookup registered under CACHE_SET_FIELD_DEFS rebuild
		// from the repository on its next read.
		CacheManager.invalidate(context, CacheManager.CACHE_SET_FIELD_DEFS);

		return sFieldDefinition.ID;
	}

	/**
	 * Both definitions must belong to the same object class. The value table and parent column
	 * come from the kept definition's class, and a negative repository result is treated as a
	 * failed merge.
	 */
	public static int mergeFields(DataContext context, SFieldDefinition sKeepFieldDefinition, SFieldDefinition sMergeFieldDefinition) {
		SQLRepository repository = context.getRepository();

		if (sKeepFieldDefinition.memberOfClassID != sMergeFieldDefinition.memberOfClassID) {
			throw new RuntimeException("Can't merge fields defined on different object classes");
		}
		String fieldTable = getFieldTable(sKeepFieldDefinition.memberOfClassID);
		String parentIDColumn = getFieldTableParentIDColumn(sKeepFieldDefinition.memberOfClassID);
		int result = repository.mergeFieldDefinitions(fieldTable, parentIDColumn, sKeepFieldDefinition.ID, sMergeFieldDefinition.ID);

		// If the clip field merge fails because of conflicts, clear merged values that
		// are identical (ignoring case) to the kept value and re-run the merge.
		if (result < 0 && fieldTable.equals("clipField")) {

			// Only clip field merges get a retry. For each conflicting clip ID, the kept and
			// merged fields are found among the clip's fields; if their values are equal ignoring
			// case, the merged value is cleared and the clip's fields are rewritten, and then the
			// merge runs once more.
			int[] mergeConflicts = repository.getMergeConflicts(fieldTable, parentIDColumn, sKeepFieldDefinition.ID, sMergeFieldDefinition.ID);
			Log.trace("Found " + mergeConflicts.length + " merge conflicts.");

			for (int clipID : mergeConflicts) {
				SField[] clipFields = repository.getClipFields(clipID);
				SField keepField = null;
				SField mergeField = null;
				for (SField field : clipFields) {
					if (field.fieldDefID == sKeepFieldDefinition.ID) {
						keepField = field;
					}
					if (field.fieldDefID == sMergeFieldDefinition.ID) {
						mergeField = field;
					}
				}
				if (keepField != null && mergeField != null) {
					Log.trace("clip:" + clipID + ",keep:'" + keepField.value + "',merge:'" + mergeField.value + "'");
					// Case is ignored, so "News" and "news" count as identical: the merged copy is
					// dropped and the kept field's spelling stays. Differing values are left in
					// place, so the second merge can still fail.
					if (keepField.value.equalsIgnoreCase(mergeField.value)) {
						Log.trace("Merged identical values");
						mergeField.value = null;
						// The clip's whole field array is written back, with only the merged
						// field's value changed.
						repository.replaceClipFields(clipID, clipFields, true);
					}
				}
			}

			result = repository.mergeFieldDefinitions(fieldTable, parentIDColumn, sKeepFieldDefinition.ID, sMergeFieldDefinition.ID);
		}

		return result;
	}

	public static int demergeFields(CatDVRestRequestContext context, SFieldDefinition sFieldDefinition, SFieldDefinition sDeMergeFieldDefinition,
			int[] groupIDs) {
		SQLRepository repository = context.getRepository();

		// Only class 2 is accepted on both sides; the group IDs go to the repository unchanged.
		if (sFieldDefinition.memberOfClassID != 2 || sDeMergeFieldDefinition.memberOfClassID != 2) {
			throw new RuntimeException("De-merging is only currently supported for Clip fields");
		}

		return repository.demergeFieldDefinitions(sFieldDefinition.ID, sDeMergeFieldDefinition.ID, groupIDs);
	}

	/**
	 * An unknown ID returns 0 without touching the repository or the caches.
	 */
	public static int deleteFieldDefinition(DataContext context, int fieldDefinitionID, boolean forceDeleteIfInUse) {
		SFieldDefinition sFieldDefinition = getFieldDefinition(context, fieldDefinitionID);
		return sFieldDefinition != null ? deleteFieldDefinition(context, sFieldDefinition, forceDeleteIfInUse) : 0;
	}
	
	public static int deleteFieldDefinition(DataContext context, SFieldDefinition sFieldDefinition, boolean forceDeleteIfInUse) {
		SQLRepository repository = context.getRepository();
		
		// The definition's class picks the value table; whether in-use values block the delete is
		// left to the repository through forceDeleteIfInUse.
		String fieldTable = getFieldTable(sFieldDefinition.memberOfClassID);
		
		int result = repository.deleteFieldDefinition(fieldTable, sFieldDefinition.ID, forceDeleteIfInUse);

		// Invalidated whatever the repository result, even if nothing was deleted.
		CacheManager.invalidate(context, CacheManager.CACHE_SET_FIELD_DEFS);

		return result;
	}

	/**
	 * Returns the definition mapped to the index or creates one with identifier "unknown.u" and
	 * name "User " followed by the one-based index, so index 0 becomes "unknown.u1" and "User 1".
	 * The picklist flag selects field type 1 instead of 0.
	 */
	public static SFieldDefinition getOrCreateFieldDefinitionForUserFieldIndex(DataContext context, int userFieldIndex, boolean picklist) {
		SFieldDefinition fieldDefinition = getFieldDefinitionForUserFieldIndex(context, userFieldIndex);
		if (fieldDefinition == null) {
			fieldDefinition = new SFieldDefinition(-1);

			fieldDefinition.fieldType = picklist ? 1 : 0;
			fieldDefinition.fieldGroupID = FieldData.getMiscUserFieldGroupID(context);
			fieldDefinition.valueClassID = null;

			fieldDefinition.memberOfClassID = 2;
			fieldDefinition.identifier = "unknown.u" + (userFieldIndex + 1);
			fieldDefinition.name = "User " + (userFieldIndex + 1);
			fieldDefinition.isList = false;
			fieldDefinition.isMultivalue = false;
			fieldDefinition.isEditable = true;
			fieldDefinition.isMandatory = false;
			fieldDefinition.origin = "On Demand";
			fieldDefinition.userFieldIndex = userFieldIndex;

			// The save may add a suffix if the identifier is taken and fills in the new ID, and
			// the returned object reflects both. Because userFieldIndex is already set, the save
			// keeps this index.
			FieldData.saveFieldDefinition(context, fieldDefinition);
		}
		return fieldDefinition;
	}

	public static SFieldDefinition getFieldDefinitionForUserFieldIndex(DataContext context, int userFieldIndex) {
		return getFieldDefsByUserFieldIndex(context).get(userFieldIndex);
	}

	/**
	 * Synchronized builder for the index-to-definition lookup shared by
	 * getFieldDefinitionForUserFieldIndex and renumberUserFields.
	 */
	public synchronized static Map<Integer, SFieldDefinition> getFieldDefsByUserFieldIndex(DataContext context) {
		Map<Integer, SFieldDefinition> fieldDefLookup = fieldDefsByUserFieldIndex.getValue();
		if (fieldDefLookup == null) {
			SQLRepository repository = context.getRepository();
			fieldDefLookup = new HashMap<Integer, SFieldDefinition>();
			List<SFieldDefinition> userFieldDefinitions = repository.getAllUserFieldDefinitions();
			for (SFieldDefinition userFieldDefinition : userFieldDefinitions) {
				fieldDefLookup.put(userFieldDefinition.userFieldIndex, userFieldDefinition);
			}
			fieldDefsByUserFieldIndex.setValue(fieldDefLookup);
		}
		return fieldDefLookup;
	}

	/**
	 * Reads the repository on every call rather than the cache. Each kept definition is set at its
	 * own user field index, so a later definition with the same index replaces an earlier one.
	 * Hidden fields are skipped only when onlyIncludeVisible is true.
	 */
	public static SFieldDefinition[] getUserFieldDefinitions(DataContext context, boolean onlyIncludeVisible) {
		SQLRepository repository = context.getRepository();
		List<SFieldDefinition> userFieldDefinitions = repository.getAllUserFieldDefinitions();
		SparseArray<SFieldDefinition> visibleFieldDefinitions = new SparseArray<SFieldDefinition>();
		for (SFieldDefinition userFieldDefinition : userFieldDefinitions) {
			if (!onlyIncludeVisible || isFieldVisible(context, userFieldDefinition)) {
				visibleFieldDefinitions.set(userFieldDefinition.userFieldIndex, userFieldDefinition);
			}
		}
		return visibleFieldDefinitions.toArray(new SFieldDefinition[visibleFieldDefinitions.size()]);
	}

	public static DataSet usageReport(DataContext context, int fieldDefinitionID) {
		SQLRepository repository = context.getRepository();
		DataSet usageReport = repository.fieldUsageReport(fieldDefinitionID);

		for (Map<String, Object> reportItem : usageReport) {
			// Each row's groupID is read through toString and parsed, so every row must carry one.
			int groupID = Integer.parseInt(reportItem.get("groupID").toString());

			// Only the first 10 entries are examined and nulls among them are skipped, so a null
			// in those entries leaves fewer than 10 sample values.
			List<String> allValues = repository.getDistinctValues(501, fieldDefinitionID, -1, groupID);
			List<String> top10Values = new ArrayList<String>();
			for (int i = 0; i < allValues.size() && i < 10; i++) {
				String value = allValues.get(i);
				if (value != null) {
					top10Values.add(value);
				}
			}
			reportItem.put("values", top10Values.toArray(new String[top10Values.size()]));
		}

		return usageReport;
	}

	/**
	 * A field is visible when it has no field group, its group has no visibility rules, or the
	 * rules match. The matched groups are the context's current group when it is not -1, otherwise
	 * every group of the current user, or none for the system user; the role always comes from the
	 * context.
	 */
	public static boolean isFieldVisible(DataContext context, SFieldDefinition sFieldDefinition) {
		// By default user fields can be seen by everyone
		if (sFieldDefinition.fieldGroup != null && sFieldDefinition.fieldGroup.getVisibilityRules() != null) {
			Set<Integer> matchGroupIDs = new HashSet<Integer>();
			// Filter by the current group, if set
			if (context.getCurrentGroupID() != -1) {
				matchGroupIDs.add(context.getCurrentGroupID());
			}
			// Otherwise filter by the user's groups
			else if (context.getCurrentUserID() != SUser.SYSTEM_USER.ID) {
				for (SGroup group : PermissionsData.getGroupsForUser(context, context.getCurrentUserID())) {
					matchGroupIDs.add(group.ID);
				}
			}
			Integer matchRoleID = context.getCurrentUsersRoleID();
			return sFieldDefinition.fieldGroup.getVisibilityRules().matches(matchGroupIDs, null, matchRoleID, true);
		}
		return true;
	}

	// **************************************************************************************************************************************************************************
	// * Renumber user fields
	// **************************************************************************************************************************************************************************

	/**
	 * Renumber user fields
	 * 
	 * @param userFieldIndexChanges
	 *            - maps field definition ids to new indexes
	 * @return the number of user field indexes assigned
	 */
	public static int renumberUserFields(CatDVRestRequestContext context, Map<Integer, Integer> userFieldIndexChanges) {
		SQLRepository repository = context.getRepository();

		// First pass rejects a request that assigns one index twice, for example {10→3, 11→3}.
		Set<Integer> usedIndexes = new HashSet<Integer>();
		for (int userFieldIndex : userFieldIndexChanges.values()) {
			if (usedIndexes.contains(userFieldIndex)) {
				throw new RuntimeException("User Field indexes are not unique");
			} else {
				usedIndexes.add(userFieldIndex);
			}
		}

		// Second pass rejects a target index held by a definition that is not itself listed, so
		// indexes move only among the listed definitions. A swap such as {10→4, 11→3}, where 10
		// had 3 and 11 had 4, passes.
		Map<Integer, SFieldDefinition> userFieldLookup = getFieldDefsByUserFieldIndex(context);
		for (Map.Entry<Integer, SFieldDefinition> entry : userFieldLookup.entrySet()) {
			int userFieldIndex = entry.getKey();
			SFieldDefinition fieldDef = entry.getValue();
			if (usedIndexes.contains(userFieldIndex) && !userFieldIndexChanges.containsKey(fieldDef.ID)) {
				throw new RuntimeException("User Field Indexes are in use");
			}
		}

		for (Map.Entry<Integer, Integer> entry : userFieldIndexChanges.entrySet()) {
			int fieldDefID = entry.getKey();
			int userFieldIndex = entry.getValue();

			// Each listed definition's new index is written directly to the repository.
			repository.updateUserFieldIndex(fieldDefID, userFieldIndex);
		}

		// The caches are dropped and the field-set settings touched only after all updates are
		// written.
		CacheManager.invalidate(context, CacheManager.CACHE_SET_FIELD_DEFS);
		SettingsData.touchFieldSetSettings(context);

		// Equals the number of map entries, since duplicate indexes were rejected above.
		return usedIndexes.size();
	}

	// ------------------------------------------------------------------------
	// Picklists
	//

	public synchronized static SPicklist getPicklist(DataContext context, int fieldDefinitionID) {
		// On a miss for this definition ID the repository is queried and the result is stored
		// under that ID.
		SPicklist picklist = picklistByID.get(fieldDefinitionID);
		if (picklist == null) {
			SQLRepository repository = context.getRepository();
			picklist = repository.getPickList(fieldDefinitionID);
			picklistByID.put(fieldDefinitionID, picklist);
		}
		return picklist;
	}

	public synchronized static SPicklist getPicklist(DataContext context, String attributeID) {
		// Same pattern as the ID overload, but cached separately and keyed by attribute ID string.
		SPicklist picklist = picklistByAttr.get(attributeID);
		if (picklist == null) {
			SQLRepository repository = context.getRepository();
			picklist = repository.getPickList(attributeID);
			picklistByAttr.put(attributeID, picklist);
		}
		return picklist;
	}

	public static List<SPicklist> getPicklists(DataContext context, boolean includeValues) {
		SQLRepository repository = context.getRepository();
		// Passes false as the first flag, where getBuiltInPicklists passes true; includeValues is
		// forwarded as the second flag.
		return repository.getPicklists(false, includeValues);
	}

	public static List<SPicklist> getBuiltInPicklists(DataContext context) {
		SQLRepository repository = context.getRepository();
		return repository.getPicklists(true, true);
	}

	// Cached list of all picklist values, unique ignoring case
	public static List<String> getAllPicklistValues(DataContext context) {
		// Keeps the first spelling seen for each value ignoring case: picklists ["Red","blue"] and
		// ["red","Green"] give ["Red","blue","Green"]. Picklists with null values contribute
		// nothing.
		if (allPicklistValues.getValue() == null) {
			SQLRepository repository = context.getRepository();
			List<SPicklist> picklists = repository.getPicklists(false, true);

			Set<String> uniquePicklistValues = new HashSet<String>();
			List<String> picklistValues = new ArrayList<String>();
			for (SPicklist picklist : picklists) {
				if (picklist.values != null) {
					for (String value : picklist.values) {
						String lowerCaseValue = value.toLowerCase();
						if (!uniquePicklistValues.contains(lowerCaseValue)) {
							picklistValues.add(value);
							uniquePicklistValues.add(lowerCaseValue);
						}
					}
				}
			}

			allPicklistValues.setValue(picklistValues);
		}

		return allPicklistValues.getValue();
	}

	public static String[] getDistinctValues(DataContext context, int attrID, int fieldDefinitionID) {
		SQLRepository repository = context.getRepository();
		// Passes -1 for both trailing arguments, where usageReport passes a group ID in the last
		// one.
		List<String> values = repository.getDistinctValues(attrID, fieldDefinitionID, -1, -1);
		return values.toArray(new String[values.size()]);
	}

	public static int savePicklist(DataContext context, SPicklist picklist) {
		SQLRepository repository = context.getRepository();
		// Invalidated after the write so getPicklist and getAllPicklistValues reload the saved
		// picklist.
		int picklistID = repository.savePicklist(picklist);
		CacheManager.invalidate(context, CacheManager.CACHE_SET_FIELD_DEFS);
		return picklistID;
	}

	// ------------------------------------------------------------------------
	// UTILITIES

	public static SField[] getUserFields(DataContext context, int userID) {
		SQLRepository repository = context.getRepository();
		List<SField> userFields = repository.getUserFields(userID);
		return userFields.toArray(new SField[userFields.size()]);
	}

	public static String[] convertToLegacyUserFields(DataContext context, SField[] clipFields) {
		// Each clip field is set at its definition's user field index, giving the positional
		// legacy array. Every field must resolve to a definition that has a user field index.
		SparseArray<String> userFields = new SparseArray<String>();
		for (SField clipField : clipFields) {
			SFieldDefinition fieldDef = getFieldDefinition(context, clipField.fieldDefID);
			userFields.set(fieldDef.userFieldIndex, clipField.value);
		}
		return userFields.toArray(new String[userFields.size()]);
	}

	public static SField[] convertFromLegacyUserFields(DataContext context, SClip clip) {
		// Each non-null slot u becomes an SField for the definition at index u, created on demand
		// as a non-picklist field, so slot 2 maps to "unknown.u3" if no definition has index 2.
		// Null slots and a null array yield no fields.
		List<SField> clipFields = new ArrayList<SField>();
		if (clip.userFields != null) {
			for (int u = 0; u < clip.userFields.length; u++) {
				if (clip.userFields[u] != null) {
					SFieldDefinition fieldDefinition = getOrCreateFieldDefinitionForUserFieldIndex(context, u, false);

					SField clipField = new SField();
					clipField.fieldDefID = fieldDefinition.ID;
					clipField.fieldDefinition = fieldDefinition;
					clipField.value = clip.userFields[u];
					clipFields.add(clipField);
				}
			}
		}

		return clipFields.toArray(new SField[clipFields.size()]);
	}

	// User Field Sets
	public static Set<String> getNamedFieldSets(DataContext context) {
		Set<String> namedFieldSets = new HashSet<String>();
		// Names "*" and null are left out because getFieldSetName treats them as the unnamed
		// default.
		List<SSettings> fieldSetSettings = SettingsData.findSettings(context, (short) 2, null, -1);
		for (SSettings fieldSetSetting : fieldSetSettings) {
			if (fieldSetSetting.name != null && !fieldSetSetting.name.equals("*")) {
				namedFieldSets.add(fieldSetSetting.name);
			}
		}
		return namedFieldSets;
	}

	public static String getFieldSetName(DataContext context, String fieldSetSettingsName, int groupID) {
		// A null or "*" name becomes the group's name on enterprise servers and "Workgroup"
		// otherwise; any other name is returned unchanged.
		if (fieldSetSettingsName == null || fieldSetSettingsName.equals("*")) {
			if (ServerSettings.isEnterpriseServer()) {
				// Resolve group name by ID
				return PermissionsData.getGroupName(context, groupID);
			} else {
				return "Workgroup";
			}
		} else {
			return fieldSetSettingsName;
		}
	}

	// Legacy metadata
	public static String convertToLegacyUserData(List<? extends SField> metadataFields) {
		// Writes one "identifier = value" line per field, separated by \n. Newlines inside values
		// become \r so each field stays on one line, and a null value gives an empty right side.
		// Each field must carry its fieldDefinition.
		StringBuilder sb = new StringBuilder();
		for (SField field : metadataFields) {
			if (sb.length() > 0) {
				sb.append('\n');
			}
			sb.append(field.fieldDefinition.identifier);
			sb.append(" = ");
			sb.append(field.value != null ? field.value.replace('\n', '\r') : "");
		}
		return sb.toString();
	}

	public static SField[] convertFromLegacyUserData(DataContext context, String userData, int objectClassID) {
		List<SField> fields = new ArrayList<SField>();

		if (userData != null) {
			// Reverses convertToLegacyUserData. Splitting on the first " = " lets values contain "
			// = ", and \r turns back into \n. Empty values are dropped, so a field written with a
			// null or empty value does not round-trip.
			String[] metadataFields = userData.split("\n");
			for (int i = 0; i < metadataFields.length; i++) {
				String[] keyValue = metadataFields[i].split(" = ", 2);
				// Lines without " = " are skipped. So is "k = " with an empty value.
				if (keyValue.length > 1 && !keyValue[1].isEmpty()) {
					String key = keyValue[0];
					String value = keyValue[1];

					// A key unknown for the class gets a new definition through
					// createUnknownField, which saves it and invalidates the caches.
					SFieldDefinition fieldDef = getFieldDefinition(context, objectClassID, key);
					if (fieldDef == null) {
						fieldDef = createUnknownField(context, objectClassID, key);
					}

					// Only fieldDefID and value are assigned here; unlike
					// convertFromLegacyUserFields, fieldDefinition is not set.
					SField importSourceField = new SField();
					importSourceField.fieldDefID = fieldDef.ID;
					importSourceField.value = value.replace('\r', '\n');

					fields.add(importSourceField);
				}
			}
		}

		return fields.toArray(new SField[fields.size()]);
	}

	/**
	 * Classes 4 and 5 get their own misc group and read-only fields, and any other class goes into
	 * the class 2 misc group as editable. The identifier doubles as name and origin. If a class 4
	 * or 5 definition with that identifier exists, the save gives this object the existing ID
	 * instead of inserting.
	 */
	public static SFieldDefinition createUnknownField(DataContext context, int memberOfClassID, String identifier) {
		int fieldGroupID;
		boolean isEditable;
		switch (memberOfClassID) {
		case 4:
			fieldGroupID = FieldData.getMiscSourceMediaFieldGroupID(context);
			isEditable = false;
			break;
		case 5:
			fieldGroupID = FieldData.getMiscImportSourceFieldGroupID(context);
			isEditable = false;
			break;
		default:
			fieldGroupID = FieldData.getMiscUserFieldGroupID(context);
			isEditable = true;
		}

		SFieldDefinition fieldDef = new SFieldDefinition(-1);

		fieldDef.fieldType = 0;
		fieldDef.fieldGroupID = fieldGroupID;
		fieldDef.valueClassID = null;

		fieldDef.memberOfClassID = memberOfClassID;
		fieldDef.identifier = identifier;
		fieldDef.name = identifier;
		fieldDef.isList = false;
		fieldDef.isMultivalue = false;
		fieldDef.isEditable = isEditable;
		fieldDef.isMandatory = false;
		fieldDef.origin = identifier;

		FieldData.saveFieldDefinition(context, fieldDef);

		return fieldDef;
	}

	/**
	 * Maps object class to its value table, and any class outside 1 to 5 falls back to
	 * customObjectField. It must stay in step with getFieldTableParentIDColumn, since mergeFields
	 * passes both together.
	 */
	private static String getFieldTable(int objectClassID) {
		switch (objectClassID) {
		case 1:
			return "catalogField";
		case 2:
			return "clipField";
		case 3:
			return "markerField";
		case 4:
			return "sourceMediaField";
		case 5:
			return "importSourceField";
		}
		return "customObjectField";
	}

	/**
	 * Parent ID column for each table chosen by getFieldTable, keyed by the same class numbers.
	 */
	private static String getFieldTableParentIDColumn(int objectClassID) {
		switch (objectClassID) {
		case 1:
			return "catalogID";
		case 2:
			return "clipID";
		case 3:
			return "markerID";
		case 4:
			return "sourceMediID";
		case 5:
			return "importSourceID";
		}
		return "customObjectID";
	}

	/**
	 * Lower-cases the name and replaces each space with a dot, so "Shot Type" becomes "shot.type".
	 * Other characters are kept, and a null name throws.
	 */
	public static String toIdentifier(String name) {
		return name.toLowerCase().replace(" ", ".");
	}

}
