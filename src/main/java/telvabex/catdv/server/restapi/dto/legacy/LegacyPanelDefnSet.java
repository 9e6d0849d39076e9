/*
 * Builds the REST form of a group's legacy panel definitions from the stored set. It copies the
 * settings record's ID and sequence number, then turns each stored panel into a Panel in the same
 * order.
 */
package telvabex.catdv.server.restapi.dto.legacy;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.server.model.LegacyPanelDefinition;
import telvabex.catdv.server.model.LegacyPanelDefinitionSet;

/**
 * A group's legacy panel definitions, as stored in one settings record.
 */
public class LegacyPanelDefnSet
{
	public static class Panel
	{
		public String							name;
		public boolean							isVisible;
		public boolean							isHTML;
		public LegacyPanelDefinition.Field[]	fields;
	}

	public int								ID;
	public int								seqNo;
	public String							name;
	public String							fieldSetName;
	public List<Panel>						panels;

	public LegacyPanelDefnSet(LegacyPanelDefinitionSet panelDefinitionSet, int apiVersion)
	{
		this.ID = panelDefinitionSet.settingsId;
		this.seqNo = panelDefinitionSet.settingsSeqNum;
		this.name = panelDefinitionSet.name;
		this.fieldSetName = panelDefinitionSet.fieldSetName;
		this.panels = new ArrayList<Panel>();
		for (LegacyPanelDefinition panelDefinition : panelDefinitionSet.panelDefinitions)
		{
			Panel panel = new Panel();
			panel.name = panelDefinition.name;
			panel.isVisible = panelDefinition.isVisible;
			panel.isHTML = panelDefinition.isHTML;
			// The array reference is assigned, not copied, so this Panel and the stored definition
			// share the same field array.
			panel.fields = panelDefinition.fields;
			panels.add(panel);
		}
	}
}
