/*
 * Fills the members shared by view, panel and form definitions from a stored definition. Callers
 * pass in the view fields they have already built. Visibility rules are converted only when asked
 * for; otherwise they stay null and DoNotSerializeIfNull leaves them out of the JSON.
 */
package telvabex.catdv.server.restapi.dto.metadata;

import telvabex.catdv.server.restapi.dto.BaseDTO;
import telvabex.catdv.shared.SViewDefinition;
import telvabex.common.rest.serialization.DoNotSerializeIfNull;

/**
 * What views, panels and forms have in common. Subclasses set type from the stored view type.
 */
public class BaseViewDefinition extends BaseDTO
{
	public int								viewDefType;
	public String							name;
	public String							description;
	public String							type;
	public int								order;
	@DoNotSerializeIfNull
	public VisibilityRules					visibility;
	@DoNotSerializeIfNull
	public ViewField[]						fields;

	public BaseViewDefinition(SViewDefinition sViewDef, ViewField[] viewFields, boolean returnVisibilityRules)
	{
		super(sViewDef);
		this.viewDefType = sViewDef.viewDefType;
		this.name = sViewDef.name;
		this.description = sViewDef.description;
		this.order = sViewDef.viewDefOrder;
		this.fields = viewFields;
		if (returnVisibilityRules)
		{
			this.visibility = new VisibilityRules(sViewDef.visibilityRules);
		}
	}
}
