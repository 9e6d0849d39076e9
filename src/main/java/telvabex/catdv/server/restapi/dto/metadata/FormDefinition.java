package telvabex.catdv.server.restapi.dto.metadata;

import telvabex.catdv.shared.SViewDefinition;

/**
 * REST form of a search, upload or filter form. Forms have a single type.
 */
public class FormDefinition extends BaseViewDefinition
{
	public int								formSetID;

	public FormDefinition(SViewDefinition sViewDef, ViewField[] viewFields, boolean returnVisibilityRules)
	{
		super(sViewDef, viewFields, returnVisibilityRules);
		this.formSetID = sViewDef.viewSetID;
		this.type = "normal";
	}
}
