package telvabex.catdv.server.model;

import java.util.List;
import java.util.Map;

import telvabex.catdv.shared.SSettings;

/**
 * Bundles user field definitions, pick lists keyed by attribute ID, built-in field name overrides
 * and marker categories with the settings ID, sequence number, name and group they belong to.
 */
public class LegacyFieldSet {
	
	public int settingsId;
	public int settingsSeqNum;
	public String name;
	public int groupID;
	
	public List<UserFieldDefinition> userFields;
	public Map<String, LegacyPicklist> pickLists;
	public Map<String, String> builtInFieldOverrides;
	public List<MarkerCategory> markerCategories;
	
	public LegacyFieldSet(SSettings settings, List<UserFieldDefinition> userFields, Map<String, LegacyPicklist> pickLists, Map<String, String> builtInFieldOverrides, List<MarkerCategory> markerCategories) {
		this.settingsId = settings.ID;
		this.settingsSeqNum = settings.seqNo;
		this.name = settings.name;
		this.groupID = settings.groupID;
		this.userFields = userFields;
		this.pickLists = pickLists;
		this.builtInFieldOverrides = builtInFieldOverrides;
		this.markerCategories = markerCategories;
	}
	
}
