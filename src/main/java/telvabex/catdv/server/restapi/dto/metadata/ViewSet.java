/*
 * Builds the REST form of a view set from SViewSet, copying its name, description and order and
 * wrapping its visibility rules. Each view definition goes through the ViewManager factory with no
 * fields and with visibility rules on. serializeToJSON names the view list after viewDefType.
 */
package telvabex.catdv.server.restapi.dto.metadata;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.server.restapi.dto.BaseDTO;
import telvabex.catdv.server.restapi.logic.ViewManager;
import telvabex.catdv.shared.SViewDefinition;
import telvabex.catdv.shared.SViewSet;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.common.rest.serialization.JSONSerializable;

public class ViewSet extends BaseDTO implements JSONSerializable
{
	public int								viewDefType;
	public String							name;
	public String							description;
	public VisibilityRules					visibility;
	public int								order;
	public List<BaseViewDefinition>			views;

	public ViewSet(SViewSet sViewSet)
	{
		super(sViewSet);
		this.viewDefType = sViewSet.viewDefType;
		this.name = sViewSet.name;
		this.description = sViewSet.description;
		this.visibility = new VisibilityRules(sViewSet.visibilityRules);
		this.order = sViewSet.viewSetOrder;
		this.views = new ArrayList<BaseViewDefinition>();
		// A null definition list leaves views empty, so the output carries an empty list, not a
		// missing one.
		if (sViewSet.viewDefinitions != null)
		{
			for (SViewDefinition view : sViewSet.viewDefinitions)
			{
				views.add(ViewManager.ViewDefinitionFactory.createViewDefinition(view, null, true));
			}
		}
	}

	@Override
	public JSONObject serializeToJSON()
	{
		JSONObject json = new JSONObject();
		json.put("ID", ID);
		json.put("name", name);
		json.put("description", description);
		json.put("visibility", visibility);
		json.put("order", order);
		// 1 writes "panels" and 2 writes "views"; any other value writes "forms" plus a formType
		// looked up from ViewManager.
		switch(viewDefType)
		{
		case 1:
			json.put("panels", views);
			break;
			
		case 2:
			json.put("views", views);
			break;
			
		default:
			json.put("formType", ViewManager.getFormType(viewDefType).formType);
			json.put("forms", views);
			break;
		}
		return json;
	}
}
