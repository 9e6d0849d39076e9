package telvabex.catdv.server.restapi.dto.metadata;

import telvabex.catdv.shared.SViewDefinition;
import telvabex.util.ByRef;

/**
 * REST form of a panel: type "builtin" for a predefined panel, else "normal" or "html".
 */
public class PanelDefinition extends BaseViewDefinition
{
	public int								panelSetID;

	public PanelDefinition(SViewDefinition sViewDef, ViewField[] viewFields, boolean returnVisibilityRules)
	{
		super(sViewDef, viewFields, returnVisibilityRules);
		this.panelSetID = sViewDef.viewSetID;
		this.type = sViewDef.isPredefined ? "builtin" : sViewDef.viewType == SViewDefinition.PANELTYPE_HTML ? "html" : "normal";
	}

	/**
	 * The stored view type for a type string, the inverse of the constructor. The predefined flag
	 * is returned through the ByRef.
	 */
	public static int getPanelType(String type, ByRef<Boolean> predefined)
	{
		predefined.value = type.equals("builtin");
		if (predefined.value || type.equals("normal"))
		{
			return SViewDefinition.PANELTYPE_NORMAL;
		}
		if (type.equals("html"))
		{
			return SViewDefinition.PANELTYPE_HTML;
		}
		throw new IllegalArgumentException("Unrecognised panel type '" + type + "'");
	}
}
