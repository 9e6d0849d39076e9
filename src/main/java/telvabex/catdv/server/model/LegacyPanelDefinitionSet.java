package telvabex.catdv.server.model;

import java.util.List;
import java.util.Set;

/**
 * Ties a list of panel definitions to a field set name and to the settings ID, sequence number,
 * name and group.
 */
public class LegacyPanelDefinitionSet {
	
	public int settingsId;
	public int settingsSeqNum;
	public String name;
	public int groupId;
	/** IDs of the groups that share this panel set. */
	public Set<Integer> groupVisibility;
	
	public String fieldSetName;
	public List<LegacyPanelDefinition> panelDefinitions;
	
	public LegacyPanelDefinitionSet(int settingsId, int settingsSeqNum, String name, int groupId, String fieldSetName, List<LegacyPanelDefinition> panelDefinitions) {
		this.settingsId = settingsId;
		this.settingsSeqNum = settingsSeqNum;
		this.name = name;
		this.groupId = groupId;
		this.fieldSetName = fieldSetName;
		this.panelDefinitions = panelDefinitions;
	}
}
