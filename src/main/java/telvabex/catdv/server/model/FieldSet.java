package telvabex.catdv.server.model;

import java.util.List;
import java.util.Map;

/**
 * Bundles user field definitions, pick lists keyed by string and marker categories with the
 * settings ID and sequence number they belong to.
 */
public class FieldSet {
	
	public int settingsId;
	public int settingsSeqNum;
	
	public List<UserFieldDefinition> userFields;
	public Map<String, List<String>> pickLists;
	public List<MarkerCategory> markerCategories;
	
	public FieldSet(int settingsId, int settingsSeqNum, List<UserFieldDefinition> userFields, Map<String, List<String>> pickLists, List<MarkerCategory> markerCategories) {
		this.settingsId = settingsId;
		this.settingsSeqNum = settingsSeqNum;
		this.userFields = userFields;
		this.pickLists = pickLists;
		this.markerCategories = markerCategories;
	}
	
}
