package telvabex.catdv.server.model;

import java.util.List;
import java.util.Set;

/**
 * Ties a list of view definitions to the settings ID, sequence number, name and group they were
 * read from.
 */
public class LegacyViewDefinitionSet {

	public int settingsId;
	public int settingsSeqNum;
	public String name;
	public int groupId;
	/** IDs of the groups that share this view set. */
	public Set<Integer> groupVisibility;

	public List<LegacyViewDefinition> viewDefinitions;

	public LegacyViewDefinitionSet(int settingsId, int settingsSeqNum, String name, int groupId, List<LegacyViewDefinition> viewDefinitions) {
		this.settingsId = settingsId;
		this.settingsSeqNum = settingsSeqNum;
		this.name = name;
		this.groupId = groupId;
		this.viewDefinitions = viewDefinitions;
	}
}
