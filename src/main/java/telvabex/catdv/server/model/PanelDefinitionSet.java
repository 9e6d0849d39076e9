package telvabex.catdv.server.model;

import java.util.List;

/**
 * Ties a list of panel definitions to a field set name and to the settings ID and sequence number.
 */
public class PanelDefinitionSet {
	
	public int settingsId;
	public int settingsSeqNum;
	
	public String fieldSetName;
	public List<PanelDefinition> panelDefinitions;
	
	public PanelDefinitionSet(int settingsId, int settingsSeqNum, String fieldSetName, List<PanelDefinition> panelDefinitions) {
		this.settingsId = settingsId;
		this.settingsSeqNum = settingsSeqNum;
		this.fieldSetName = fieldSetName;
		this.panelDefinitions = panelDefinitions;
	}
}
