/*
 * Converts a legacy database to the newer schema in one pass. The steps are: clear the target
 * tables, parse the legacy field set and group settings XML, write field groups, field definitions
 * and picklists, then merge and write panel and view layouts, then copy clip, source media and
 * import source values and clip markers, rewrite smart folder queries, prune field set settings
 * and record schema version 3.90. preprocessSettings fills fieldSetsByID, groupFieldSetLookup and
 * the two definition-set lists. migrateUserFieldDefinitions fills fieldDefinitionLookup and
 * fieldGroupIDLookup, and every later step reads or extends those maps, so the call order in run
 * must hold. checkServer7Readiness is a separate static pre-check that picks the primary field set
 * before a task is built.
 */
package telvabex.catdv.controlpanel.logic;

import java.awt.Frame;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import telvabex.catdv.controlpanel.PrimaryFieldSetDialog;
import telvabex.catdv.controlpanel.data.DAL;
import telvabex.catdv.controlpanel.data.DAO;
import telvabex.catdv.controlpanel.data.DAO.ClipInfo;
import telvabex.catdv.controlpanel.data.DAO.GroupSettings;
import telvabex.catdv.controlpanel.data.DAO.LField;
import telvabex.catdv.controlpanel.data.DAO.LFieldDefinition;
import telvabex.catdv.controlpanel.data.DAO.LFieldGroup;
import telvabex.catdv.controlpanel.data.DAO.LGroup;
import telvabex.catdv.controlpanel.data.DAO.LMarker;
import telvabex.catdv.controlpanel.data.DAO.LPicklist;
import telvabex.catdv.controlpanel.data.DAO.LSettings;
import telvabex.catdv.controlpanel.data.DAO.LSmartFolder;
import telvabex.catdv.controlpanel.data.DAO.LViewDefinition;
import telvabex.catdv.controlpanel.data.DAO.LViewField;
import telvabex.catdv.controlpanel.data.DAO.LViewSet;
import telvabex.catdv.controlpanel.data.DbConnectionInfo;
import telvabex.catdv.server.data.MarkerData;
import telvabex.catdv.server.logic.LegacyFieldSetManager;
import telvabex.catdv.server.logic.LegacyPanelDefManager;
import telvabex.catdv.server.logic.LegacyViewDefManager;
import telvabex.catdv.server.logic.QueryManager;
import telvabex.catdv.server.model.Attribute;
import telvabex.catdv.server.model.LegacyFieldSet;
import telvabex.catdv.server.model.LegacyPanelDefinition;
import telvabex.catdv.server.model.LegacyPanelDefinitionSet;
import telvabex.catdv.server.model.LegacyPicklist;
import telvabex.catdv.server.model.LegacyViewDefinition;
import telvabex.catdv.server.model.LegacyViewDefinitionSet;
import telvabex.catdv.server.model.UserFieldDefinition;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.QueryTerm;
import telvabex.catdv.shared.SMarker;
import telvabex.catdv.shared.SVisibilityRules;
import telvabex.common.rest.serialization.JSONSerializer;
import telvabex.util.ArrayUtils;
import telvabex.util.ByRef;
import telvabex.util.MessageBox;
import telvabex.util.StringUtils;
import telvabex.util.Timecode;
import telvabex.util.Util;

/**
 * A subclass supplies onProgressUpdate. run closes the DAL in its finally block, so an instance is
 * good for one run only.
 */
public abstract class Schema7MigrationTask implements Runnable{
	private String databaseUrl;
	private DAL dal;
	
	/**
	 * Settings ID of the field set whose attribute picklists are kept and which cleanupFieldSets
	 * turns into the ID 0 "All Fields" entry. It may be null, and then picklists from every field
	 * set are used.
	 */
	private Integer primaryFieldSetID;
	/**
	 * Names of field sets used by groups. cleanupFieldSets keeps these and deletes other
	 * non-primary field sets.
	 */
	private Set<String> activeFieldSets;
	
	/**
	 * Together with allocatedUserFieldIndexes this gives each new definition a distinct
	 * userFieldIndex. An index already taken is replaced by nextUserFieldIndex, which always stays
	 * above every index handed out so far.
	 */
	private int nextUserFieldIndex = 0;
	
	private HashSet<Integer> allocatedUserFieldIndexes;
	
	/**
	 * One entry per distinct field set settings ID that some group resolves to; the first parsed
	 * instance is kept.
	 */
	private Map<Integer, LegacyFieldSet> fieldSetsByID = new HashMap<Integer, LegacyFieldSet>();
	/**
	 * Group ID to the field set that group resolves to. Panels, views and clips use it to find
	 * which field set's user field definitions apply.
	 */
	private Map<Integer, LegacyFieldSet> groupFieldSetLookup = new HashMap<Integer,LegacyFieldSet>();
	
	
	/**
	 * Filled in step with viewDefinitionSets, one entry for each group whose field set was found.
	 */
	private List<LegacyPanelDefinitionSet> panelDefinitionSets = new ArrayList<LegacyPanelDefinitionSet>();
	private List<LegacyViewDefinitionSet> viewDefinitionSets = new ArrayList<LegacyViewDefinitionSet>();
	
	/**
	 * Keys are userFieldKey values for user fields and "@" plus the class ID, a dot and the name
	 * for metadata fields.
	 */
	private Map<String,LFieldDefinition> fieldDefinitionLookup = new HashMap<String,LFieldDefinition>();
	
	/**
	 * Shared by buildUserFieldIdentifier and buildFieldDefinitionOrigin, so identifiers and origin
	 * strings share one namespace and a repeat of either gets a numeric suffix.
	 */
	private Set<String> uniqueUserFieldIdentifiers = new HashSet<>();
	/**
	 * Built lazily by getGroupName on first use.
	 */
	private Map<Integer,String> groupNameLookup = null;
	
	
	/**
	 * Field set name to the field group ID created for it. It is null until
	 * migrateUserFieldDefinitions runs, and getOrCreateUserFieldDefinition reads it, so that step
	 * must come first.
	 */
	private Map<String,Integer> fieldGroupIDLookup = null;
	
	/**
	 * Percentages are computed by callers as position * 100 / total, so they run from 0 up to just
	 * under 100.
	 */
	protected abstract void onProgressUpdate(int progressPercentage, String statusText);
	
	public Schema7MigrationTask(DbConnectionInfo dbInfo, Integer primaryFieldSetID, Set<String> activeFieldSets) {
		this.primaryFieldSetID = primaryFieldSetID;
		this.activeFieldSets = activeFieldSets;
		
		databaseUrl = dbInfo.getUrl();
		// The DAL is opened here and closed only at the end of run.
		dal = new DAL(databaseUrl);
	}

	/**
	 * Returns true when there are no groups, when exactly one new field set name is found, or when
	 * the user picks one in the dialog. Errors, an exception or a dialog closed with no choice
	 * return false. The caller's activeFieldSets gains every named field set found, and
	 * byRefPrimaryFieldSetID is set only in the single-name and dialog cases.
	 */
	public static boolean checkServer7Readiness(Frame parent, String databaseURL, ByRef<Integer> byRefPrimaryFieldSetID,  Set<String> activeFieldSets) {
		System.out.println("checkServer7Readiness()");
		DAL dal = null;
		
		try {
			dal = new DAL(databaseURL);
		
			GroupSettings[] groupSettings = dal.getGroupSettings();
			// No group settings rows means there is nothing to migrate, so the upgrade may go
			// ahead.
			if (groupSettings.length == 0) {
				return true; // fresh server install 
			}
			
			StringBuilder errorReport = new StringBuilder();
			List<String> fieldSets = new ArrayList<String>();
			for (int i = 0; i < groupSettings.length; i++) { // ensure each group has a field set
				GroupSettings fieldSetUsage = groupSettings[i];
				String fieldSetName = null;
				String settingsText = fieldSetUsage.getSettingsText();
				if (settingsText != null) {
					// The name is read from after the 9-character FIELDSET= plus one more
					// character up to the next double quote; FIELDSET="News" yields News.
					int fieldSetIndex = settingsText.indexOf("FIELDSET=");
					if (fieldSetIndex != -1) {
						fieldSetName = settingsText.substring(fieldSetIndex + 10, settingsText.indexOf("\"", fieldSetIndex + 10));
					}
				}

				System.out.println(fieldSetUsage.toString() + ",fieldSetName:'" + fieldSetName + "'");

				// The checks run in order. A group with no settings row is reported before its
				// text is considered, and text with no FIELDSET entry is reported next.
				if (fieldSetUsage.settingsID == null) {
					errorReport.append("Group '" + fieldSetUsage.groupName + "' has no settings\n");

				} else if (fieldSetName == null) {
					errorReport.append("Group '" + fieldSetUsage.groupName + "' does not use a named field set\n");

				} else if (!activeFieldSets.contains(fieldSetName)) {
					fieldSets.add(fieldSetName);
					activeFieldSets.add(fieldSetName);
				}
			}

			// Any single reported group blocks the whole upgrade.
			if (errorReport.length() > 0) {
				MessageBox.showError(parent, "Schema Cannot be Upgraded", "This database cannot currently be upgraded because:\n\n" + errorReport + "\n\nYou must reinstall CatDV Server 6 and ensure all your groups have a valid, named field set before upgrading.");
				return false;
				
			} else if (fieldSets.size() == 1) { // only one field set - go with that. 
				byRefPrimaryFieldSetID.value = dal.getFieldSetID(fieldSets.get(0));
				return true;
				
			} else { // multiple unused field sets exist - prompt which is primary
				PrimaryFieldSetDialog getPrimaryFieldSetDialog = new PrimaryFieldSetDialog(parent, fieldSets.toArray(new String[fieldSets.size()]));
				Util.showDialog(parent, getPrimaryFieldSetDialog);

				String primaryFieldSet = getPrimaryFieldSetDialog.getPrimaryFieldSet();
				// A null choice means the dialog was dismissed, and the method falls through to
				// return false.
				if (primaryFieldSet != null) {
					byRefPrimaryFieldSetID.value = dal.getFieldSetID(primaryFieldSet);
					return true;
				}
			}
		
		} catch(Exception ex) {
			ex.printStackTrace();
			MessageBox.reportError(parent, "Unexpected Error", ex);

		} finally {
			if (dal != null) {
				dal.close();
			}
		}

		return false;
	}

	/**
	 * The order matters. Definitions must exist before panels, views and clips refer to them, and
	 * smart folders read every definition back from the database. The schema version is written
	 * only after all steps succeed, and any failure is rethrown as a RuntimeException after the
	 * stack trace prints.
	 */
	@Override
	public void run() {
		try {
			onProgressUpdate(0, "Analysing Database..");
			System.out.println("Starting data migration...");
			initialise();
			
			onProgressUpdate(0, "Analysing Settings..");
			preprocessSettings();
			
			migrateUserFieldDefinitions();
			migratePanelDefinitions();
			migrateViewDefinitions();
			migrateClips();
			migrateSourceMediaMetadata();
			migrateImportSourcesMetadata();
			migrateSmartFolders();
			cleanup();
			System.out.println("Data migration complete");
			dal.updateSchema("3.90");
				
		} catch(Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
			
		} finally {
			dal.close();
		}
	}

	/**
	 * Empties the target tables first so that the inserts below start from an empty state.
	 */
	private void initialise() throws SQLException {
		dal.clearPicklists();
		dal.clearClipFields();
		dal.clearSourceMediaFields();
		dal.clearImportSourceFields();
		dal.clearViewDefinitions();
		dal.clearFieldDefinitions();
		dal.clearFieldGroups();
		
		dal.cleanDatabase();
	}

	/**
	 * Settings type 2 rows are parsed as field sets and type 0 rows as groups, whose text gives
	 * both panel and view definitions. A group whose field set can't be resolved is dropped here,
	 * so none of its panels or views are migrated.
	 */
	private void preprocessSettings() throws Exception {
		List<LegacyFieldSet> fieldSets = new ArrayList<LegacyFieldSet>();
		List<LSettings> fieldSetSettingsList = dal.findSettings((short) 2); // field set settings
		for (LSettings settings : fieldSetSettingsList) { // preprocess all field sets
			System.out.println("Load FieldSet: '" + settings.name + "' (" + settings.ID + " );");
			// A field set row with a null value is skipped and so can't be matched to any group.
			if (settings.value != null) {
				LegacyFieldSet fieldSet = LegacyFieldSetManager.parseFieldDefinitionXML(settings.toSSettings());
				fieldSets.add(fieldSet);
			}
			
			System.out.println("totalMemory: " + Runtime.getRuntime().totalMemory());
			System.out.println("freeMemory: " + Runtime.getRuntime().freeMemory());
			System.out.println("maxMemory: " + Runtime.getRuntime().maxMemory());
		}

		// pre-process each panel definition group
		List<LSettings> groupSettingsList = dal.findSettings((short) 0); // group settings
		for (LSettings settings : groupSettingsList) { // preprocess each group
			if (settings.value != null) {
				LegacyPanelDefinitionSet panelDefinitionSet = LegacyPanelDefManager.parsePanelDefinitionXML(settings.toSSettings());
				
				LegacyFieldSet fieldSet = findFieldSetForGroup(fieldSets, panelDefinitionSet.groupId, panelDefinitionSet.fieldSetName);
				if (fieldSet != null){ // if not a null FieldSet
					panelDefinitionSets.add(panelDefinitionSet);

					// Parsed from the same group settings, so panelDefinitionSets and
					// viewDefinitionSets stay index-aligned per group.
					viewDefinitionSets.add(LegacyViewDefManager.parseViewDefinitionXML(settings.toSSettings()));
					
					if (!fieldSetsByID.containsKey(fieldSet.settingsId)) {
						fieldSetsByID.put(fieldSet.settingsId, fieldSet);	
					}
					
					groupFieldSetLookup.put(panelDefinitionSet.groupId, fieldSet);
				}
			}
		}
	}
	
	/**
	 * Creates one field group per field set, with the primary field set first, then one definition
	 * per distinct user field index and name across all field sets. For example, U3 "Reporter" in
	 * two field sets gives one definition, owned by the first field set's group. Picklists are
	 * then written, attached either to a definition or to a built-in attribute ID.
	 */
	private void migrateUserFieldDefinitions() throws Exception{
		Map<String,LFieldDefinition> crossGroupFieldLookup = new HashMap<String,LFieldDefinition>();
		fieldGroupIDLookup = new HashMap<String,Integer>();

		List<Integer> prioritisedFieldSetIDs = new ArrayList<Integer>();
		if (primaryFieldSetID != null) {
			prioritisedFieldSetIDs.add(primaryFieldSetID);
		}
		// The remaining field sets follow in HashMap key order, so their order among themselves is
		// not fixed.
		for (int fieldSetID : fieldSetsByID.keySet()) { // all other field sets
			if (primaryFieldSetID == null || fieldSetID != primaryFieldSetID) {
				prioritisedFieldSetIDs.add(fieldSetID);
			}
		}
		
		allocatedUserFieldIndexes = new HashSet<Integer>();
		nextUserFieldIndex = 0;

		for (int fieldSetID : prioritisedFieldSetIDs) {
			LegacyFieldSet fieldSet = fieldSetsByID.get(fieldSetID);
			String fieldSetName = getFieldSetName(fieldSet);
			System.out.println("Migrating FieldSet: '" + fieldSetName + "'");

			LFieldGroup fieldGroup = new LFieldGroup();
			fieldGroup.ID = dal.getNextID();
			fieldGroup.name = fieldSetName;
			fieldGroup.description = "Migrated Field Set '" + fieldSetName + "'";
			fieldGroup.objectClassID = 2; // clip
			fieldGroup.originType = 4; // field group derivation
			fieldGroup.originInfo = fieldSetName;
			fieldGroup.identifierPrefix = toIdentifier(fieldSetName);
			
			dal.insertFieldGroup(fieldGroup);
			
			fieldGroupIDLookup.put(fieldSetName, fieldGroup.ID);
			
			// When the field set has its own map, the embedded value lists below are written into
			// that same map.
			Map<String, LegacyPicklist> pickLists = fieldSet.pickLists != null ? fieldSet.pickLists : new HashMap<String, LegacyPicklist>();
			if (fieldSet.userFields != null) { // For each user field...
				for (UserFieldDefinition userFieldDef : fieldSet.userFields) {
					if (userFieldDef != null) {
						final int u = userFieldDef.index;
						String origin = buildFieldDefinitionOrigin(fieldSetName,u,userFieldDef.name);
						// A nameless field gets a 1-based default, so index 0 becomes "User 1".
						String userFieldName = (userFieldDef.name != null) ? (userFieldDef.name) : ("User " + (u + 1));
						// Both strings are built before the lookup, so each reserves its text in
						// uniqueUserFieldIdentifiers even when an existing definition is reused
						// below.
						String userFieldIdentifier = buildUserFieldIdentifier(fieldSetName, userFieldName);
						
						String userFieldIndexPlusName = Integer.toString(u) + "_" + userFieldName;
						
						LFieldDefinition fieldDefinition = crossGroupFieldLookup.get(userFieldIndexPlusName);
						
						if (fieldDefinition == null) {
							fieldDefinition = new LFieldDefinition();
							fieldDefinition.ID = dal.getNextID();
							fieldDefinition.fieldType = userFieldDef.type;
							fieldDefinition.fieldGroupID = fieldGroup.ID;
							fieldDefinition.valueClassID = null;
							fieldDefinition.memberOfClassID = 2; // clip
							fieldDefinition.identifier = userFieldIdentifier;
							fieldDefinition.name = userFieldName;
							fieldDefinition.isMultivalue = userFieldDef.isMultivalue;
							fieldDefinition.isEditable = userFieldDef.isEditable;
							fieldDefinition.isMandatory = userFieldDef.isMandatory;
							fieldDefinition.isList = userFieldDef.isGrouping;
							fieldDefinition.origin = origin;
							
							// If the primary set took indexes 0 and 1, then nextUserFieldIndex is
							// 2. A later set's new U1 (index 0) is then moved to 2, and
							// nextUserFieldIndex becomes 3.
							if (allocatedUserFieldIndexes.contains(u)) {
								fieldDefinition.userFieldIndex = nextUserFieldIndex++;
							} else {
								fieldDefinition.userFieldIndex = u;
								nextUserFieldIndex = Math.max(nextUserFieldIndex, u+1);
							}
							allocatedUserFieldIndexes.add(fieldDefinition.userFieldIndex);
							
							dal.insertFieldDefinition(fieldDefinition);
							
							crossGroupFieldLookup.put(userFieldIndexPlusName,fieldDefinition);
						}
						
						// The list is stored as a locked picklist under ID "U" plus the 1-based
						// index. It replaces any picklist already in the map with that ID.
						if (userFieldDef.values != null && userFieldDef.values.length > 0) { // if user field has value set, store this using attribute id syntax UX where X is 1 based index
							LegacyPicklist embeddedPicklist = new LegacyPicklist();
							embeddedPicklist.ID = "U" + (u + 1);
							embeddedPicklist.isExtensible = false;
							embeddedPicklist.isKeptSorted = false;
							embeddedPicklist.isLocked = true;
							embeddedPicklist.savesValues = false;
							embeddedPicklist.values = new ArrayList<String>(Arrays.asList(userFieldDef.values));
							pickLists.put(embeddedPicklist.ID, embeddedPicklist);
						}

						// Recorded under this field set's key even for a shared definition, so
						// lookups by field set name find it.
						fieldDefinitionLookup.put(userFieldKey(fieldSetName,u), fieldDefinition);
					}
				}
			}

			for (String attributeID : pickLists.keySet()) {
				LegacyPicklist picklist = pickLists.get(attributeID);
				if (picklist != null && picklist.values != null && picklist.values.size() > 0) {
					System.out.println("picklistField: " + attributeID);
					LFieldDefinition fieldDefinition = null;

					// "U3" gives u = 2. A user field picklist with no matching definition in this
					// field set is skipped.
					if (Attribute.isUserField(attributeID)) {
						int u = Integer.parseInt(attributeID.substring(1)) - 1;
						fieldDefinition = fieldDefinitionLookup.get(userFieldKey(fieldSetName,u));
						
						if (fieldDefinition == null) {
							continue;
						}
					}

					LPicklist sPicklist = new LPicklist();

					if (fieldDefinition != null) {
						sPicklist.fieldDefID = fieldDefinition.ID;
						
					} else {
						sPicklist.attributeID = attributeID;
						
						// Picklists for built-in attributes come only from the primary field set,
						// or from all field sets when there is no primary.
						if (primaryFieldSetID != null && fieldSetID != primaryFieldSetID) {
							continue; // only use picklists from primary field set
						}
					}

					sPicklist.isExtensible = picklist.isExtensible;
					sPicklist.isKeptSorted = picklist.isKeptSorted;
					sPicklist.isLocked = picklist.isLocked;
					sPicklist.savesValues = picklist.savesValues;
					sPicklist.linkedField = picklist.linkedField;
					sPicklist.values = (picklist.values != null && picklist.values.size() > 0) ? picklist.values.toArray(new String[picklist.values.size()]) : null;

					dal.insertOrUpdatePicklist(sPicklist);
				}
			}
		} // fieldSet
	}

	/**
	 * Merges identical panel layouts across groups. Each group's panel set is compared with the
	 * unique sets found so far. If more than half of its panels match by signature in order, it is
	 * merged into that set. Otherwise it becomes a new unique set. Each unique set is then written
	 * as a view set of type 1, with panels and fields, and group visibility is recorded on both
	 * levels.
	 */
	private void migratePanelDefinitions() throws Exception {
		
		int numPanels = 0;
		List<LegacyPanelDefinitionSet> uniquePanelsSets = new ArrayList<LegacyPanelDefinitionSet>();
		
		for (LegacyPanelDefinitionSet panelDefSet : panelDefinitionSets) { // For each panel set definition
			System.out.println(panelDefSet.toString());
			LegacyPanelDefinitionSet matchingPanelSet = null;
			
			for (LegacyPanelDefinitionSet uniquePanelSet : uniquePanelsSets) { // now check for matching panel definitions
				int numMatches = 0;
				int currentMatchIndex = 0;
				
				for (LegacyPanelDefinition panelDef : panelDefSet.panelDefinitions) { // count panels that match the unique panel set
					String sig1 = panelDef.buildSignature();
					// Matching scans only forward from the last match, so panels must appear in
					// the same relative order to count.
					for (int p = currentMatchIndex; p < uniquePanelSet.panelDefinitions.size(); p++) {
						LegacyPanelDefinition otherPanelDef = uniquePanelSet.panelDefinitions.get(p);
						if (sig1.equals(otherPanelDef.buildSignature())) {
							numMatches++;
							currentMatchIndex = p + 1;
							break;
						}
					}
				}
				
				// Integer division makes the threshold strict. A 5-panel set needs 3 matches, a
				// 1-panel set needs 1, and an empty set never matches, so it becomes its own
				// unique set.
				if (numMatches > panelDefSet.panelDefinitions.size() / 2) { // if more than half match
					matchingPanelSet = uniquePanelSet;
					break;
				}
			}

			if (matchingPanelSet != null) { // merge this panel set into the matching unique panel set
				// This set was given groupVisibility when it became unique, so it is non-null
				// here.
				matchingPanelSet.groupVisibility.add(panelDefSet.groupId);
				int currentMatchIndex = 0;
				
				for (LegacyPanelDefinition panelDef : panelDefSet.panelDefinitions) {
					String sig1 = panelDef.buildSignature();

					boolean foundMatch = false;
					
					for (int p = currentMatchIndex; p < matchingPanelSet.panelDefinitions.size(); p++) {
						LegacyPanelDefinition matchingPanelDef = matchingPanelSet.panelDefinitions.get(p);
						if (sig1.equals(matchingPanelDef.buildSignature())) {
							foundMatch = true;
							currentMatchIndex = p + 1;
							matchingPanelDef.groupVisibility.add(panelDefSet.groupId);
							break; 
						}
					}

					if (!foundMatch) {
						// An unmatched panel is inserted at the position after the last match and
						// counted toward numPanels for progress.
						matchingPanelSet.panelDefinitions.add(currentMatchIndex, panelDef); // adds a new panel in the unique panel set
						numPanels++;
						
						panelDef.groupVisibility = new HashSet<Integer>();
						panelDef.groupVisibility.add(panelDefSet.groupId);
						// Each panel remembers its source group's field set, which later resolves
						// its U fields by field set name.
						panelDef.fieldSet = groupFieldSetLookup.get(panelDefSet.groupId);
						if (panelDef.fieldSet == null) {
							throw new Exception("Failed to look up field set id " + panelDefSet.groupId);
						}
					}
				}

			} else { // include this panel set in uniquePanelsSets
				uniquePanelsSets.add(panelDefSet);
				numPanels += panelDefSet.panelDefinitions.size();
				panelDefSet.groupVisibility = new HashSet<Integer>();
				panelDefSet.groupVisibility.add(panelDefSet.groupId);
				
				for (LegacyPanelDefinition panelDef : panelDefSet.panelDefinitions) {
					panelDef.groupVisibility = new HashSet<Integer>();
					panelDef.groupVisibility.add(panelDefSet.groupId);
					panelDef.fieldSet = groupFieldSetLookup.get(panelDefSet.groupId);
					if (panelDef.fieldSet == null) {
						throw new Exception("Failed to look up field set id " + panelDefSet.groupId);
					}
				}
			}
		} // match panelDefn with unique pairs

		// look up all groups
		Set<Integer> allGroups = new HashSet<Integer>();
		List<LGroup> allGroupList = dal.getGroups();
		for (LGroup group : allGroupList) {
			// Group ID 0 is excluded, so "all groups" means every other group.
			if (group.ID != 0) { // not server ID
				allGroups.add(group.ID);
			}
		}
		
		int viewSetOrder = 0;
		int viewDefOrder = 0;
		for (LegacyPanelDefinitionSet panelDefSet : uniquePanelsSets) {
			if (panelDefSet.panelDefinitions != null) {
				// build panel set visibility rules
				SVisibilityRules sPanelSetVisibilityRules = new SVisibilityRules();
				for (Integer groupId : panelDefSet.groupVisibility) {
					sPanelSetVisibilityRules.addVisibleToGroup(groupId);
				}
				
				LViewSet sPanelSet = new LViewSet();
				sPanelSet.viewDefType = 1; // panel
				sPanelSet.name = panelDefSet.name;
				sPanelSet.visibilityRules = sPanelSetVisibilityRules;
				sPanelSet.viewSetOrder = viewSetOrder++;
				
				dal.insertOrUpdateViewSet(sPanelSet);
				
				for (LegacyPanelDefinition panelDef : panelDefSet.panelDefinitions) { // For each panel definition
					// viewDefOrder is incremented before it is stored, so panel order numbers
					// start at 1 and run across all panel sets.
					onProgressUpdate((viewDefOrder  * 100) / numPanels, "Migrating panels " + (viewDefOrder + 1) + " of " + numPanels);
					viewDefOrder++;
					
					if (panelDef != null) {
						LViewDefinition sPanelViewDefinition = new LViewDefinition();
						sPanelViewDefinition.viewSetID = sPanelSet.ID;
						sPanelViewDefinition.name = panelDef.name;
						sPanelViewDefinition.viewDefType = 1; // panel
						// Chooses view type 101 for HTML panels and 100 otherwise.
						sPanelViewDefinition.viewType = panelDef.isHTML ? 101 : 100; // HTML panel : fields panel
						sPanelViewDefinition.isPredefined = !panelDef.isCustomised;
						sPanelViewDefinition.viewDefOrder = viewDefOrder;
						
						sPanelViewDefinition.visibilityRules = new SVisibilityRules();
						for (Integer groupId : panelDef.groupVisibility) {
							sPanelViewDefinition.visibilityRules.addVisibleToGroup(groupId);
						}
						sPanelViewDefinition.visibilityRules.notDisplayed = !panelDef.isVisible;
						// The panel's own rules are resolved against the set's rules before the
						// set's group list may be cleared below.
						sPanelViewDefinition.visibilityRules = SVisibilityRules.resolve(sPanelViewDefinition.visibilityRules, sPanelSet.visibilityRules); // remove redundant entries
						
						dal.insertOrUpdateViewDefinition(sPanelViewDefinition);
						
						if (panelDef.fields != null) { // For each field in the panel definition.
							int seq = 0;
							for (LegacyPanelDefinition.Field panelField : panelDef.fields) {
								LViewField sPanelViewField = new LViewField();
								sPanelViewField.ID = dal.getNextID();
								sPanelViewField.viewDefID = sPanelViewDefinition.ID;
								// Flags are bit values that add up; a read-only, wrapped field
								// gets 16 | 128 = 144.
								sPanelViewField.flags |= panelField.readOnly ? 16 : 0;
								sPanelViewField.flags |= panelField.hideIfBlank ? 32 : 0;
								sPanelViewField.flags |= panelField.twoCols ? 64 : 0;
								sPanelViewField.flags |= panelField.wrap ? 128 : 0;
								
								// "U5" maps to the definition for index 4 in this panel's field
								// set, "@Codec" maps to a source media (class 4) definition named
								// Codec, and any other ID is kept as a plain attribute.
								if (Attribute.isUserField(panelField.attributeID)) {
									int u = Integer.parseInt(panelField.attributeID.substring(1)) - 1;
									LFieldDefinition panelFieldDefinition = getOrCreateUserFieldDefinition(getFieldSetName(panelDef.fieldSet), u);
									sPanelViewField.fieldDefID = panelFieldDefinition.ID;
									sPanelViewField.attributeID = null;

								} else if (panelField.attributeID.startsWith("@")) {
									String fieldName = panelField.attributeID.substring(1);
									LFieldDefinition panelFieldDefinition = getOrCreateMetadataFieldDefinition(4, fieldName); // source media
									sPanelViewField.fieldDefID = panelFieldDefinition.ID;
									sPanelViewField.attributeID = null;

								} else {
									sPanelViewField.attributeID = panelField.attributeID;
									sPanelViewField.fieldDefID = null;
								}
								
								sPanelViewField.fieldOrder = seq++;
								
								dal.insertViewField(sPanelViewField);
							}
						}
					}
				}
				
				// Runs after all panels are written. When the set is visible to exactly all
				// groups, the explicit list is dropped and the set is saved again.
				if (SVisibilityRules.visibilitySetsAreEqual(panelDefSet.groupVisibility, allGroups)) {
					sPanelSet.visibilityRules.visibleToGroups = null; // all groups for this panel set, clear explicit visibility rule
					dal.insertOrUpdateViewSet(sPanelSet);
				}
			}
		} // uniquePanelsSets
		
	}

	/**
	 * Uses the same merge-by-signature rule as migratePanelDefinitions, then writes view sets of
	 * type 2. These differ in four ways: set rules also name the client "CDV", a missing field set
	 * is tolerated, IDs are allocated here, and column widths go into the field options.
	 */
	private void migrateViewDefinitions() throws Exception {
		Map<String,Integer> predefinedViews = new HashMap<String, Integer>();
		List<LegacyViewDefinitionSet> uniqueViewSets = new ArrayList<LegacyViewDefinitionSet>();
		
		int numViews = 0;
		
		for (LegacyViewDefinitionSet viewDefSet : viewDefinitionSets) { // For each view definition set
			System.out.println(viewDefSet.toString());
			LegacyViewDefinitionSet matchingViewSet = null;
			
			for (LegacyViewDefinitionSet uniqueViewSet : uniqueViewSets) { 
				// now check for matching view definitions
				int numMatches = 0;
				int currentMatchIndex = 0;
				
				for (LegacyViewDefinition viewDef : viewDefSet.viewDefinitions) { // count views that match the unique view set
					String sig1 = viewDef.buildSignature();
					for (int p = currentMatchIndex; p < uniqueViewSet.viewDefinitions.size(); p++) {
						LegacyViewDefinition otherViewDef = uniqueViewSet.viewDefinitions.get(p);
						if (sig1.equals(otherViewDef.buildSignature())) {
							numMatches++;
							currentMatchIndex = p + 1;
							break;
						}
					}
				}
				
				if (numMatches > viewDefSet.viewDefinitions.size() / 2) { // if more than half match
					matchingViewSet = uniqueViewSet;
					break;
				}
			}

			if (matchingViewSet != null) { // merge this view set into the matching unique view set
				matchingViewSet.groupVisibility.add(viewDefSet.groupId);
				
				int currentMatchIndex = 0;
				
				for (LegacyViewDefinition viewDef : viewDefSet.viewDefinitions) { 
					String sig1 = viewDef.buildSignature();

					boolean foundMatch = false;
					
					for (int p = currentMatchIndex; p < matchingViewSet.viewDefinitions.size(); p++) {
						LegacyViewDefinition matchingViewDef = matchingViewSet.viewDefinitions.get(p);
						if (sig1.equals(matchingViewDef.buildSignature())) {
							foundMatch = true;
							currentMatchIndex = p + 1;
							matchingViewDef.groupVisibility.add(viewDefSet.groupId);
							break; 
						}
					}

					if (!foundMatch) {
						matchingViewSet.viewDefinitions.add(currentMatchIndex, viewDef); // adds a new view in the unique view set
						numViews++;
						
						viewDef.groupVisibility = new HashSet<Integer>();
						viewDef.groupVisibility.add(viewDefSet.groupId);
						// A group's field set may be null here. getFieldSetName then gives
						// "Migrated", and U fields resolve under that name.
						viewDef.fieldSet = groupFieldSetLookup.get(viewDefSet.groupId);
					}
				}

			} else { // include this view set in uniqueViewSets
				uniqueViewSets.add(viewDefSet);
				numViews += viewDefSet.viewDefinitions.size();
				viewDefSet.groupVisibility = new HashSet<Integer>();
				viewDefSet.groupVisibility.add(viewDefSet.groupId);
				
				for (LegacyViewDefinition viewDef : viewDefSet.viewDefinitions) {
					viewDef.groupVisibility = new HashSet<Integer>();
					viewDef.groupVisibility.add(viewDefSet.groupId);
					viewDef.fieldSet = groupFieldSetLookup.get(viewDefSet.groupId);
				}
			}
		} // match ViewDefn with unique pairs

		// look up all groups
		Set<Integer> allGroups = new HashSet<Integer>();
		List<LGroup> allGroupList = dal.getGroups();
		for (LGroup group : allGroupList) {
			if (group.ID != 0) { // not server ID
				allGroups.add(group.ID);
			}
		}
		
		int viewSetOrder = 0;
		for (LegacyViewDefinitionSet viewDefSet : uniqueViewSets) {
			if(viewDefSet.viewDefinitions != null) {
				// The percentage divides the view set position by the total view count, not the
				// view set count.
				onProgressUpdate((viewSetOrder  * 100) / numViews, "Migrating viewset " + (viewSetOrder + 1) + " of " + numViews);
				viewSetOrder++;
				
				// build view set visibility rules
				SVisibilityRules sViewSetVisibilityRules = new SVisibilityRules();
				sViewSetVisibilityRules.addVisibleToClient("CDV");
				for (Integer groupId : viewDefSet.groupVisibility) {
					sViewSetVisibilityRules.addVisibleToGroup(groupId);
				}
				LViewSet sViewSet = new LViewSet();
				sViewSet.viewDefType = 2; // view
				sViewSet.name = viewDefSet.name;
				sViewSet.visibilityRules = sViewSetVisibilityRules;
				// viewSetOrder was already incremented for progress, so subtracting one makes view
				// set order start at 0.
				sViewSet.viewSetOrder = viewSetOrder - 1;
				
				dal.insertOrUpdateViewSet(sViewSet);
				
				int viewDefOrder = 0;
				for (LegacyViewDefinition viewDef : viewDefSet.viewDefinitions) { // For each VD in the set
					if (viewDef != null) {
						LViewDefinition sViewDefinition = new LViewDefinition();
						sViewDefinition.ID = dal.getNextID();
						sViewDefinition.viewSetID = sViewSet.ID;
						sViewDefinition.name = viewDef.name;
						sViewDefinition.viewDefType = 2; // view
						sViewDefinition.viewType = viewDef.type;
						sViewDefinition.isPredefined = viewDef.isPredefined;
						// Pre-increment makes view order within each set start at 1.
						sViewDefinition.viewDefOrder = ++viewDefOrder;
						
						sViewDefinition.visibilityRules = new SVisibilityRules();
						for (Integer groupId : viewDef.groupVisibility) {
							sViewDefinition.visibilityRules.addVisibleToGroup(groupId);
						}
						sViewDefinition.visibilityRules = SVisibilityRules.resolve(sViewDefinition.visibilityRules, sViewSet.visibilityRules); // remove redundant entries

						dal.insertViewDefinition(sViewDefinition);

						if (viewDef.isPredefined) {
							predefinedViews.put(sViewDefinition.name, sViewDefinition.ID);
						}
						
						if (viewDef.fields != null) { // For each field in the view definition.
							int seq = 0;
							for (LegacyViewDefinition.Field viewField : viewDef.fields) {
								String viewFieldAttrID = viewField.attributeID;
								LViewField sViewField = new LViewField();
								sViewField.ID = dal.getNextID();
								sViewField.viewDefID = sViewDefinition.ID;
								
								if (Attribute.isUserField(viewFieldAttrID)) { // lookup attribute id to field definition
									int u = Integer.parseInt(viewFieldAttrID.substring(1)) - 1;
									LFieldDefinition viewFieldDefinition = getOrCreateUserFieldDefinition(getFieldSetName(viewDef.fieldSet), u);
									sViewField.fieldDefID = viewFieldDefinition.ID;
									sViewField.attributeID = null;

								} else if (viewFieldAttrID.startsWith("@")) {
									String fieldName = viewFieldAttrID.substring(1);
									LFieldDefinition viewFieldDefinition = getOrCreateMetadataFieldDefinition(4, fieldName); // source media
									sViewField.fieldDefID = viewFieldDefinition.ID;
									sViewField.attributeID = null;

								} else {
									sViewField.attributeID = viewFieldAttrID;
									sViewField.fieldDefID = null;
								}
								
								sViewField.fieldOrder = seq++;
								
								// Only a non-null width is stored, as a serialised map with a
								// single width key.
								if (viewField.width != null) {
									Map<String, Object> fieldOptions = new HashMap<>();
									fieldOptions.put("width", viewField.width);
									sViewField.options = JSONSerializer.serialise(fieldOptions);
								}
								
								dal.insertViewField(sViewField);
							}
						}
					}
				}
				
				// look up all groups and set view set visibility
				if (SVisibilityRules.visibilitySetsAreEqual(viewDefSet.groupVisibility, allGroups)) {
					sViewSet.visibilityRules.visibleToGroups = null; // all groups for this view set, clear explicit visibility rule
					dal.insertOrUpdateViewSet(sViewSet);
				}
			}
		} // uniqueViewSets
	}

	/**
	 * Copies each clip's non-null user field values into clipField rows, using the field set of
	 * the clip's catalog group. Its event text becomes markers, with timecodes based on the clip's
	 * frame rate.
	 */
	private void migrateClips() throws Exception {
		Map<Integer,Integer> catalogGroupMap = dal.getCatalogGroupMap();
		int[] clipIds = dal.getAllClipIDs();
		int numClips = clipIds.length;
		System.out.println("Migrating " + numClips + " clips...");
		
		PreparedStatement insertClipFieldStmt = dal.prepareInsertFieldStatement("clipField", "clipID");
		
		for (int clipIndex = 0; clipIndex < numClips; clipIndex++) {
			// Progress is reported every 20 clips.
			if (clipIndex % 20 == 0){
				onProgressUpdate((clipIndex * 100) / numClips, "Migrating clip " + clipIndex + " of " + numClips);
			}
			
			ClipInfo clipInfo = dal.getClip(clipIds[clipIndex]);
			
			if (clipInfo.userFields != null) {
				Integer groupID = catalogGroupMap.get(clipInfo.catalogID);
				// A catalog with no group mapping gives "Unknown (Group)".
				String fieldSetName = getFieldSetNameForGroup(groupID);
				
				for (int u = 0; u < clipInfo.userFields.length; u++) {
					String userFieldValue = clipInfo.userFields[u];
					if (userFieldValue != null) {
						// The array position u is the 0-based legacy index. A value with no
						// definition in its field set gets a new "User n" definition.
						LFieldDefinition fieldDefinition = getOrCreateUserFieldDefinition(fieldSetName, u);
						LField clipField = new LField();
						clipField.fieldDefID = fieldDefinition.ID;
						clipField.value = userFieldValue;
						dal.insertField(insertClipFieldStmt, clipInfo.id,clipField);
					}
				}
			}
			
			if (clipInfo.events != null && clipInfo.events.length() > 0) {
				// Rounding goes through an int cast, which truncates toward zero. For example,
				// 29.97 gives 2997 and 23.976 gives 2398, but -29.97 gives -2996, which is why
				// both -2996 and -2997 are listed.
				int fps = (int) (clipInfo.fps * 100 + 0.5);
				
				short tcFmt;
				switch (fps) {
				case 2997:
				case 2398:
				case 5994:
					tcFmt = (short) fps;
					break;
				case -5993:
				case -5994:
					tcFmt = (short) 6000;
					break;
				case -2996:
				case -2997:
					tcFmt = (short) 3000;
					break;
				default:
					// Other rates keep whole frames per second, so 2500 gives 25.
					tcFmt = (short) (fps / 100);
					break;
				}
				
				Timecode in = Timecode.newTimecode(clipInfo.inFrame, tcFmt);
				Timecode out = Timecode.newTimecode(clipInfo.outFrame, tcFmt);
				
				SMarker[] markers = MarkerData.parseEvents(clipInfo.id, clipInfo.events, in, out, null);
				for (int i = 0; i < markers.length; i++) {
					LMarker marker = new LMarker(markers[i]);
					// Each parsed marker gets a fresh ID before it is inserted.
					marker.ID = dal.getNextID();
					dal.insertMarker(marker);
				}
			}
		}
		
		insertClipFieldStmt.close();
	}
	
	// used for caching uniquely allocated UserFieldDefinitions created during migration
	private String userFieldKey(String fieldSetName, int userFieldIndex) {
		// "News Desk" with index 2 gives "FS.news.desk.U.3", and a null name gives "U.3".
		if (fieldSetName != null) {
			return "FS." + toIdentifier(fieldSetName) + ".U." + (userFieldIndex + 1); // use 1 based index for compatibility with attributes
		}
		return "U." + (userFieldIndex + 1); // use 1 based index for compatibility with attributes
	}
	
	/**
	 * Parses each source media's user data as lines of the form "name = value" and stores each as
	 * a field of a class 4 definition, creating the definition on first use.
	 */
	private void migrateSourceMediaMetadata() throws Exception {
		long start = new Date().getTime();
		int[] sourceMediaIDs = dal.getSourceMediaIDs();
		System.out.println("Migrating " + sourceMediaIDs.length + " sourceMedias...");
		
		PreparedStatement insertStmt = dal.prepareInsertFieldStatement("sourceMediaField", "sourceMediaID");
		
		// Progress is reported every 10 items.
		for (int sm = 0; sm < sourceMediaIDs.length; sm++) {
			if (sm % 10 == 0)
			{
				onProgressUpdate((sm * 100) / sourceMediaIDs.length, "Migrating sourceMedia " + sm + " of " + sourceMediaIDs.length);
			}

			int srcMediaID = sourceMediaIDs[sm];
			String userData = dal.getSourceMediaUserdata(srcMediaID);
			if (userData != null) {
				String[] userDataItems = userData.split("\n");
				Set<String> userDataNames = new HashSet<String>();
				for (String userDataItem : userDataItems) {
					// Only lines that split into exactly two parts are kept. "Codec = H.264" is
					// kept, "a = b = c" gives three parts, and "Note = " gives one part because
					// split drops trailing empty strings.
					String[] nameValue = userDataItem.split(" = ");
					if (nameValue.length == 2) {
						String name = nameValue[0];
						String value = nameValue[1];
						
						// When a name repeats within one item, the first value is kept and later
						// ones are only logged.
						if (!userDataNames.contains(name)) {
							userDataNames.add(name);
							
							LFieldDefinition fieldDefinition = getOrCreateMetadataFieldDefinition(4,name); // source media
							LField srcMediaField = new LField();
							srcMediaField.fieldDefID = fieldDefinition.ID;
							srcMediaField.value = value;
							dal.insertField(insertStmt,srcMediaID, srcMediaField);
							
						} else {
							System.out.println("DUPLICATE sourceMedia metadata field '" + name + "'!");
						}
					}
				}
			}
		}
		
		insertStmt.close();
		System.out.println("Time: " + (new Date().getTime() - start) / 1000 + "s");
	}
	
	/**
	 * Does the same as the source media step but uses class 5 definitions and the
	 * importSourceField table, and reports progress every 50 items.
	 */
	private void migrateImportSourcesMetadata() throws Exception {
		int[] importSourceIDs = dal.getImportSourceIDs();
		System.out.println("Migrating " + importSourceIDs.length + " importSources...");
		PreparedStatement insertStmt = dal.prepareInsertFieldStatement("importSourceField", "importSourceID");
		
		for (int i = 0; i < importSourceIDs.length; i++) {
			if (i % 50 == 0){
				onProgressUpdate((i * 100) / importSourceIDs.length, "Migrating importSource " + i + " of " + importSourceIDs.length);
			}
				
			int importSrcID = importSourceIDs[i];
			String userData = dal.getImportSourceUserData(importSrcID);
			
			if (userData != null) {
				String[] userDataItems = userData.split("\n");
				Set<String> userDataNames = new HashSet<String>();
				
				for (String userDataItem : userDataItems) {
					String[] nameValue = userDataItem.split(" = ");
					if (nameValue.length == 2) {
						String name = nameValue[0];
						String value = nameValue[1];
						
						if (!userDataNames.contains(name)) {
							userDataNames.add(name);
							
							LFieldDefinition fieldDefinition = getOrCreateMetadataFieldDefinition(5, name); // import source
							LField importSrcField = new LField();
							importSrcField.fieldDefID = fieldDefinition.ID;
							importSrcField.value = value;
							
							dal.insertField(insertStmt,importSrcID, importSrcField);

						} else {
							System.out.println("DUPLICATE importSource[" + importSrcID + "] metadata field '" + name + "'!");
						}
					}
				}
			}
		}
		
		insertStmt.close();
	}
	
	/**
	 * Rewrites each stored smart folder query to refer to the new field definitions. Definitions
	 * are read back from the database, so everything created earlier in the run is included.
	 */
	private void migrateSmartFolders() throws Exception {
		LSmartFolder[] smartFolders = dal.getSmartFolders(false, -1, null);
		System.out.println("Migrating " + smartFolders.length + " smart folders...");
		
		Map<Integer, LFieldDefinition> fieldLookupByUserFieldIndex = new HashMap<Integer, DAO.LFieldDefinition>();
		Map<Integer,Map<String,LFieldDefinition>> fieldDefLookupByClassID = new HashMap<Integer,Map<String,LFieldDefinition>>();
		
		LFieldDefinition[] fieldDefs = dal.getAllFieldDefinitions();
		for (LFieldDefinition fieldDef : fieldDefs) {
			// Definitions with a null userFieldIndex stay out of the index lookup but still go
			// into the per-class identifier lookup.
			if (fieldDef.userFieldIndex != null) {
				fieldLookupByUserFieldIndex.put(fieldDef.userFieldIndex, fieldDef);
			}
			
			Map<String,LFieldDefinition> classFields = fieldDefLookupByClassID.get(fieldDef.memberOfClassID);
			if (classFields == null) {
				classFields = new HashMap<String,LFieldDefinition>();
				fieldDefLookupByClassID.put(fieldDef.memberOfClassID, classFields);
			}
			
			classFields.put(fieldDef.identifier, fieldDef);
		}

		for (int i = 0; i < smartFolders.length; i++) {
			onProgressUpdate((i * 100) / smartFolders.length, "Migrating smartFolder " + (i + 1) + " of " + smartFolders.length);
			
			LSmartFolder smartFolder = smartFolders[i];
			// Folders with a null query are left untouched.
			if (smartFolder.query != null) {
				QueryDefinition queryDefinition = QueryManager.parse(smartFolder.query);
				
				convertLegacyQuery(queryDefinition, fieldDefLookupByClassID, fieldLookupByUserFieldIndex);
				
				smartFolder.query = QueryManager.toXML(queryDefinition);
				dal.updateSmartFolder(smartFolder);
			}
		}
	}
	
	/**
	 * Converts the terms and sameAttributes of the query in place and returns the same object. An
	 * attribute ID of 1000 or more stands for 0-based user field index ID - 1000, so 1002 refers
	 * to the U3 definition.
	 */
	public QueryDefinition convertLegacyQuery(QueryDefinition query, Map<Integer,Map<String,LFieldDefinition>> fieldDefLookupByClassID, Map<Integer,LFieldDefinition> fieldLookupByUserFieldIndex) throws Exception {
		List<QueryTerm> updatedTerms = new ArrayList<QueryTerm>();
		
		for (int i = 0; i < query.terms.length; i++) {
			QueryTerm term = query.terms[i];
			
			if (term.attributeID >= 1000) {
				int userFieldIndex = term.attributeID - 1000;
				LFieldDefinition userFieldDef = fieldLookupByUserFieldIndex.get(userFieldIndex);
				
				// A defined user field becomes attribute 501 plus its definition ID.
				if (userFieldDef != null) {
					term.attributeID = 501;
					term.fieldDefinitionID = userFieldDef.ID;
					updatedTerms.add(term);
					
				} else {
					System.out.println("UserField U" + (userFieldIndex + 1) + " not defined");
					
					// An undefined user field becomes attribute -1 with op 154 and empty params.
					// Ops 4, 21, 36 and 66 leave logicalNOT as it was, and any other op flips it,
					// so op 2 with NOT false ends with NOT true.
					term.attributeID = -1;
					
					boolean isBlank = term.op == 4 || term.op == 21 || term.op == 36 || term.op == 66;
					term.logicalNOT ^= !isBlank;
					
					term.op = 154;
					term.params = "";
					
					updatedTerms.add(term);
				}
				
			} else if ((term.attributeID == 100 || term.attributeID == 300) && term.op == 0 && term.params.contains("=")) {
				int equalsIndex = term.params.indexOf('=');
				String fieldIdentifier = term.params.substring(0,equalsIndex).trim(); 
				String value = term.params.substring(equalsIndex + 1).trim();
				
				int memberOfClassID = (term.attributeID == 100) ? 4 : 5; // source media : import source
				Map<String,LFieldDefinition> classFields = fieldDefLookupByClassID.get(memberOfClassID);
				LFieldDefinition fieldDefinition = classFields != null ? classFields.get(fieldIdentifier) : null;
				
				if (fieldDefinition != null) {
					term.attributeID = (term.attributeID == 100) ? 502 : 503;
					term.fieldDefinitionID = fieldDefinition.ID;
					term.op = 2;
					term.params = value;
				}
				
				updatedTerms.add(term);
				
			} else {
				updatedTerms.add(term);
			}
		}
		
		query.terms = updatedTerms.toArray(new QueryTerm[updatedTerms.size()]);
		
		// sameAttributes is a flat int list in which IDs from 500 to 550 are followed by a
		// definition ID. User index entries become such pairs, and undefined ones are dropped.
		// With U3 mapped to definition 880, [1002, 7] becomes [501, 880, 7].
		if (query.sameAttributes != null) {
			List<Integer> attributeList = new ArrayList<Integer>();
			
			for (int i = 0; i < query.sameAttributes.length; i++) {
				if (query.sameAttributes[i] >= 1000) {
					int userFieldIndex = query.sameAttributes[i] - 1000;
					LFieldDefinition userFieldDef = fieldLookupByUserFieldIndex.get(userFieldIndex);
					
					if (userFieldDef != null) {
						attributeList.add(501);
						attributeList.add(userFieldDef.ID);
					}
										
				} else if (query.sameAttributes[i] >= 500 && query.sameAttributes[i] <= 550) {
					attributeList.add(query.sameAttributes[i]);
					// Advancing i copies the paired definition ID so that it is not read as an
					// attribute.
					attributeList.add(query.sameAttributes[++i]); // field def id
					
				} else {
					attributeList.add(query.sameAttributes[i]);
				}
			}
		
			query.sameAttributes = ArrayUtils.toIntArray(attributeList);
		}
		
		return query;
	}
	
	/**
	 * Empty field groups are removed before the field set settings are pruned.
	 */
	private void cleanup() throws Exception {
		dal.removeEmptyFieldGroups();
		cleanupFieldSets(dal,primaryFieldSetID, activeFieldSets);
	}
	
	/**
	 * Walks every named field set. "*" entries are skipped unless they are the primary.
	 * Non-primary field sets missing from activeFieldSets are deleted. The primary is written
	 * again as ID 0, "All Fields", before its old row is removed. Any other "All Fields" is
	 * renamed "Old All Fields", leaving that name to the ID 0 entry.
	 */
	public static void cleanupFieldSets(DAL dal, Integer primaryFieldSetID, Set<String> activeFieldSets) throws Exception {
		dal.cleanupFieldSets();
		List<LSettings> fieldSets = dal.getFieldSets();

		for (LSettings fieldSet : fieldSets) {
			if (fieldSet.name != null) {
				if (!fieldSet.name.equals("*") || fieldSet.ID == primaryFieldSetID) { // skip remaining MASTER group settings
					if (fieldSet.ID != primaryFieldSetID && !activeFieldSets.contains(fieldSet.name)) { // delete unused field sets
						dal.deleteSettings(fieldSet.ID);
						
					} else {
						if (fieldSet.ID == primaryFieldSetID) { // make the primary field set the "All Fields" one
							fieldSet.ID = 0;
							fieldSet.name = "All Fields";
							dal.insertSettings(fieldSet);
							dal.deleteSettings(primaryFieldSetID);
							
						} else if (fieldSet.name != null && fieldSet.name.equals("All Fields") && fieldSet.ID != 0) {
							fieldSet.name = "Old All Fields";
							dal.updateSettings(fieldSet);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Must produce the same names that getFieldSetName used when building fieldGroupIDLookup and
	 * the userFieldKey entries. A missing or "*" field set falls back to the group name plus "
	 * (Group)", and getGroupName throws for a group ID it doesn't know.
	 */
	private String getFieldSetNameForGroup (Integer groupID) throws Exception {
		LegacyFieldSet fieldSet = groupFieldSetLookup.get(groupID);
		
		 if (fieldSet != null && fieldSet.name != null && !fieldSet.name.equals("*")) {
			return fieldSet.name;
		}
		
		return (groupID != null ? getGroupName(groupID) : "Unknown") + " (Group)";
	}
	
	/**
	 * A non-empty name match wins. Otherwise the "*" field set owned by this group is used, which
	 * is why getFieldSetName can name it after fieldSet.groupID. null means the group is left out
	 * of migration.
	 */
	private LegacyFieldSet findFieldSetForGroup(List<LegacyFieldSet> fieldSets, int groupID, String fieldSetName) throws Exception {
		if (!StringUtils.isNullOrEmpty(fieldSetName)) { // either from group ID or field set name attr
			for (LegacyFieldSet fieldSet : fieldSets) {
				if (fieldSet.name.equals(fieldSetName)) {
					return fieldSet;
				}
			}
		
			System.out.println("Warning: group id:" + groupID + " refers to missing field set '" + fieldSetName + "'");
		}
		
		for (LegacyFieldSet fieldSet : fieldSets) {
			if (fieldSet.name.equals("*") && fieldSet.groupID == groupID) {
				return fieldSet;
			}
		}

		System.out.println("Can't find a FieldSet for groupID:" + groupID);
		
		return null;
	}

	/**
	 * Returns the cached definition for this field set and index. If there is none, it creates and
	 * stores a "User n" definition for user fields that panels, views or clip data refer to but
	 * the field set did not define, using the same index allocation rule as
	 * migrateUserFieldDefinitions.
	 */
	private LFieldDefinition getOrCreateUserFieldDefinition(String fieldSetName, int userFieldIndex) throws Exception{
		LFieldDefinition userFieldDefinition = fieldDefinitionLookup.get(userFieldKey(fieldSetName, userFieldIndex));
		
		if (userFieldDefinition == null) {
			userFieldDefinition = new LFieldDefinition();
			userFieldDefinition.ID = dal.getNextID();
			String userFieldName = "User " + (userFieldIndex + 1);
			userFieldDefinition.fieldType = 0;
			
			Integer fieldGroupID = fieldSetName != null  ? fieldGroupIDLookup.get(fieldSetName) : null;
			// A field set name with no field group of its own goes to the misc user field group.
			userFieldDefinition.fieldGroupID = (fieldGroupID != null) ? fieldGroupID :  dal.getMiscUserFieldGroupID();
			
			userFieldDefinition.valueClassID = null;
			userFieldDefinition.memberOfClassID = 2; // clip
			userFieldDefinition.identifier = toIdentifier(buildUserFieldIdentifier(fieldSetName, userFieldName));
			userFieldDefinition.name = userFieldName;
			userFieldDefinition.isMultivalue = false;
			userFieldDefinition.isEditable = true;
			userFieldDefinition.isMandatory = false;
			userFieldDefinition.isList = false;
			userFieldDefinition.origin = buildFieldDefinitionOrigin(fieldSetName,userFieldIndex, null);

			if (allocatedUserFieldIndexes.contains(userFieldIndex)) {
				userFieldDefinition.userFieldIndex = nextUserFieldIndex++;
				allocatedUserFieldIndexes.add(userFieldDefinition.userFieldIndex);
				
			} else {
				userFieldDefinition.userFieldIndex = userFieldIndex;
				allocatedUserFieldIndexes.add(userFieldIndex);
				nextUserFieldIndex = Math.max(nextUserFieldIndex, userFieldIndex+1);
			}
			
			dal.insertFieldDefinition(userFieldDefinition);
			
			fieldDefinitionLookup.put(userFieldKey(fieldSetName,userFieldIndex),userFieldDefinition);
		}
		
		return userFieldDefinition;
	}
	
	/**
	 * The cache key is "@" plus memberOfClassID, a dot and the name, so source media (4) and
	 * import source (5) fields with the same name get separate definitions.
	 */
	private LFieldDefinition getOrCreateMetadataFieldDefinition(int memberOfClassID, String name) throws Exception {
		String lookupKey = "@" + memberOfClassID + "." + name;
		LFieldDefinition fieldDefinition = fieldDefinitionLookup.get(lookupKey);

		if (fieldDefinition == null) {
			fieldDefinition = new LFieldDefinition();
			fieldDefinition.ID = dal.getNextID();
			fieldDefinition.fieldType = 0;
			
			// Any class other than 4 goes to the misc import source group.
			fieldDefinition.fieldGroupID = (memberOfClassID == 4) ? dal.getMiscSourceMediaFieldGroupID() : dal.getMiscImportSourceFieldGroupID();
			
			fieldDefinition.valueClassID = null;
			fieldDefinition.memberOfClassID = memberOfClassID;
			// The identifier is the raw name, which convertLegacyQuery relies on when it matches
			// "name=value" terms.
			fieldDefinition.identifier = name;
			fieldDefinition.name = fieldDefinition.identifier;
			fieldDefinition.isMultivalue = false;
			fieldDefinition.isEditable = false;
			fieldDefinition.isMandatory = false;
			fieldDefinition.isList = false;
			
			dal.insertFieldDefinition(fieldDefinition);
			
			fieldDefinitionLookup.put(lookupKey,fieldDefinition);
		}
		
		return fieldDefinition;
	}

	/**
	 * A null field set gives "Migrated". A null or "*" name gives the owning group's name plus "
	 * (Group)", such as "Sports (Group)".
	 */
	private String getFieldSetName(LegacyFieldSet fieldSet) throws Exception{
		String fieldsetName = (fieldSet != null) ? fieldSet.name : "Migrated";
		
		if (fieldsetName == null || fieldsetName.equals("*")) { // Master * is not valid name				
			fieldsetName = getGroupName(fieldSet.groupID) + " (Group)";
		}

		return fieldsetName;
	}
	
	/**
	 * "Sports (Group)" with "Match Score" gives "sports.match.score", and a second identical
	 * request gives "sports.match.score.1".
	 */
	private String buildUserFieldIdentifier(String fieldSetName, String userFieldName){
		String fieldName = toIdentifier(fieldSetName.replace(" (Group)", "")) + (userFieldName != null ? ("." + toIdentifier(userFieldName)) : "");

		return getUniqueIdentifier(fieldName,uniqueUserFieldIdentifiers);
	}
	
	/**
	 * "Sports", index 2 and "Match Score" give "sports.U3.match.score", while a name starting with
	 * "User " is left out, giving "sports.U3".
	 */
	private String buildFieldDefinitionOrigin(String fieldSetName, int userFieldIndex,String userFieldName){
		String fieldName = toIdentifier(fieldSetName.replace(" (Group)", "")) + ".U" + (userFieldIndex + 1) + ((userFieldName != null && !userFieldName.startsWith("User ")) ? ("." + toIdentifier(userFieldName)) : "");

		return getUniqueIdentifier(fieldName, uniqueUserFieldIdentifiers);
	}

	/**
	 * Tries the bare name first and then the suffixes ".1", ".2" and so on. The chosen name is
	 * added to the set so it is never returned twice.
	 */
	private String getUniqueIdentifier(String name, Set<String> names){
		int suffix = 0;

		String uniqueName;

		do {
			uniqueName = (name + (suffix > 0 ? "."+Integer.toString(suffix) : ""));
			suffix++;
			
		} while (names.contains(uniqueName));
		
		names.add(uniqueName);
		
		return uniqueName;
	}

	/**
	 * The cache is filled from every group on the first call. An unknown ID throws instead of
	 * returning null.
	 */
	private String getGroupName (int groupID) throws Exception{
		if (groupNameLookup == null) {
			groupNameLookup = new HashMap<Integer,String>();
			
			List<LGroup> groups = dal.getGroups();
			for (LGroup group : groups) {
				groupNameLookup.put(group.ID, group.name);
			}
		}
		
		String groupName = groupNameLookup.get(groupID);
		if (groupName == null) {
			throw new RuntimeException("Can't find name of group id: " + groupID);
		}
		
		return groupName;
	}
	
	/**
	 * Lowercases and turns each space into a dot, so "Field Set A" becomes "field.set.a"; other
	 * whitespace is kept.
	 */
	private String toIdentifier(String name){
		return name.toLowerCase().replace(" ", ".");
	}
}
