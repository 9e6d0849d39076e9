/*
 * Handles web workspace REST requests by converting between SWebWorkspace and JSON through
 * WebWorkspaceData. Every request that takes an ID goes through getWorkspace: a missing ID raises
 * IllegalArgumentException and an unknown one raises NotFoundException. POST and PUT both use
 * applyUpdate for the partial update and then save with saveWebWorkspace. POST starts from a fresh
 * object, while PUT starts from the stored one.
 */
package telvabex.catdv.server.restapi;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.server.data.WebWorkspaceData;
import telvabex.catdv.server.restapi.dto.metadata.VisibilityRules;
import telvabex.catdv.server.restapi.dto.settings.WebWorkspaceSchemaItem;
import telvabex.catdv.shared.SWebWorkspace;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.PostData;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.serialization.JSONObject;

/**
 * Web client workspaces: GET lists them, GET /schema describes their settings, GET /{id} returns
 * one; POST creates one and PUT /{id} updates it, both returning its ID; DELETE /{id} removes it.
 * A workspace is sent as {ID, name, pos, visibility, settings}.
 */
public class WebWorkspaceHandler extends SerializedRequestHandler<CatDVRestRequestContext>
{
	@Override
	protected Object processGet(CatDVRestRequestContext context) throws Exception
	{
		// The first selector picks the response: none lists all workspaces, "schema" returns the
		// schema, and anything else is read as a workspace ID.
		String firstSelector = context.getFirstSelector();

		if (firstSelector == null)
		{
			List<JSONObject> workspaces = new ArrayList<JSONObject>();
			for (SWebWorkspace sWebWorkspace : WebWorkspaceData.getWebWorkspaces(context))
			{
				workspaces.add(toJSON(sWebWorkspace));
			}
			return workspaces;
		}
		else if (firstSelector.equals("schema"))
		{
			WebWorkspaceData.SWebWorkspaceSchemaItem[] sSchemaItems = WebWorkspaceData.getWebWorkspaceSchema(context);
			WebWorkspaceSchemaItem[] schemaItems = new WebWorkspaceSchemaItem[sSchemaItems.length];
			for (int i = 0; i < sSchemaItems.length; i++)
			{
				schemaItems[i] = new WebWorkspaceSchemaItem(sSchemaItems[i]);
			}
			return schemaItems;
		}

		// getWorkspace parses this selector as the workspace ID.
		return toJSON(getWorkspace(context));
	}

	@Override
	protected Object processPost(CatDVRestRequestContext context, PostData postData) throws Exception
	{
		SWebWorkspace sWebWorkspace = new SWebWorkspace();
		// This default survives only when the JSON has no name, because applyUpdate keeps the
		// current value for missing members.
		sWebWorkspace.name = "untitled";
		applyUpdate(postData.getJSONObject(), sWebWorkspace);
		return WebWorkspaceData.saveWebWorkspace(context, sWebWorkspace);
	}

	@Override
	protected Object processPut(CatDVRestRequestContext context, PostData postData) throws Exception
	{
		// PUT loads the stored workspace first, so members the client leaves out keep their saved
		// values.
		SWebWorkspace sWebWorkspace = getWorkspace(context);
		applyUpdate(postData.getJSONObject(), sWebWorkspace);
		return WebWorkspaceData.saveWebWorkspace(context, sWebWorkspace);
	}

	@Override
	protected Object processDelete(CatDVRestRequestContext context) throws Exception
	{
		// Loading first means an unknown ID fails with NotFoundException before anything is
		// deleted.
		return WebWorkspaceData.deleteWebWorkspace(context, getWorkspace(context).ID);
	}

	private SWebWorkspace getWorkspace(CatDVRestRequestContext context) throws Exception
	{
		Integer webWorkspaceID = context.getFirstSelectorAsInteger();
		if (webWorkspaceID == null)
			throw new IllegalArgumentException("Missing 'webWorkspaceID' selector");

		SWebWorkspace sWebWorkspace = WebWorkspaceData.getWebWorkspace(context, webWorkspaceID);
		if (sWebWorkspace == null)
			throw new NotFoundException(context);
		return sWebWorkspace;
	}

	private static JSONObject toJSON(SWebWorkspace sWebWorkspace)
	{
		JSONObject json = new JSONObject();
		json.put("ID", sWebWorkspace.ID);
		json.put("name", sWebWorkspace.name);
		json.put("pos", sWebWorkspace.pos);
		// Visibility rules are wrapped in their REST form. Settings go out as the stored JSON
		// object.
		json.put("visibility", new VisibilityRules(sWebWorkspace.visibilityRules));
		json.put("settings", sWebWorkspace.settings);
		return json;
	}

	/**
	 * Members missing from the JSON keep their current values.
	 */
	private static void applyUpdate(JSONObject json, SWebWorkspace sWebWorkspace)
	{
		// For example, {"pos":3} changes only pos and leaves the name as it was.
		sWebWorkspace.name = json.getString("name", sWebWorkspace.name);
		sWebWorkspace.pos = json.getInt("pos", sWebWorkspace.pos);
		if (json.containsKey("visibility"))
			sWebWorkspace.visibilityRules = new VisibilityRules(json.getJSONObject("visibility")).toSVisibilityRules();
		if (json.containsKey("settings"))
			sWebWorkspace.settings = json.getJSONObject("settings");
	}
}
