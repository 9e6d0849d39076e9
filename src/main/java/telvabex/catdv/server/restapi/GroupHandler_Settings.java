/*
 * Answers GET requests under /groups/:groupId/settings for field definitions, per-field value
 * lists, panel and view definitions, and marker categories. Field, value and marker data all come
 * from a LegacyFieldSet fetched through LegacyFieldSetManager. loadUIFromGroup decides, per
 * request, whether group UI customisation is passed to that fetch and whether panels and views are
 * returned at all. Group ID -1 gets special handling: value lists come from distinct clip values
 * of a standard attribute, and field definitions fall back to an empty set without
 * NotFoundException.
 */
package telvabex.catdv.server.restapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import telvabex.catdv.server.data.ClipData;
import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.server.logic.LegacyFieldSetManager;
import telvabex.catdv.server.logic.LegacyPanelDefManager;
import telvabex.catdv.server.logic.LegacyViewDefManager;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.server.model.Attribute;
import telvabex.catdv.server.model.LegacyFieldSet;
import telvabex.catdv.server.model.LegacyPanelDefinitionSet;
import telvabex.catdv.server.model.LegacyPicklist;
import telvabex.catdv.server.model.StandardAttributes;
import telvabex.catdv.server.model.UserFieldDefinition;
import telvabex.catdv.server.restapi.dto.assets.MarkerCategory;
import telvabex.catdv.server.restapi.dto.legacy.LegacyFieldDefn;
import telvabex.catdv.server.restapi.dto.legacy.LegacyFieldDefnSet;
import telvabex.catdv.server.restapi.dto.legacy.LegacyPanelDefnSet;
import telvabex.catdv.shared.SGroup;
import telvabex.common.rest.NotFoundException;

public class GroupHandler_Settings
{
	public Object processSettingsRequest(CatDVRestRequestContext context) throws Exception
	{
		String[] pathElements = context.getPathElements();

		// groupID is unboxed where it is compared with -1 or passed as an int, so a null selector
		// fails with NullPointerException rather than NotFoundException.
		Integer groupID = context.getFirstSelectorAsInteger();

		// GroupHandler calls this method only when there are more than three path elements, so
		// index 3 always exists.
		String selector = pathElements[3];

		// #/groups/:groupId/settings/fields - get field settings
		if (selector.equalsIgnoreCase("fields"))
		{
			// #/groups/:groupId/settings/fields - get field definitions
			if (pathElements.length==4)
			{
				return getFieldDefinitions(context, groupID);
			}

			// #/groups/:groupId/settings/fields/:attributeID/values - get a valuelist for a given field ID
			else if (pathElements.length==6 && pathElements[5].equalsIgnoreCase("values"))
			{
				String attributeID = pathElements[4];

				// #/groups/-1/settings/fields/:attributeID/values - get list of values for SAttribute
				if (groupID==-1)
				{
					// For group -1, attributeID is looked up among the standard attributes, and an
					// unknown ID gives NotFoundException.
					Attribute attr = StandardAttributes.getAttribute(attributeID);
					if (attr==null) throw new NotFoundException(context);
					return ClipData.getDistinctValues(context, attr.getRemoteID(), -1, -1); // no filter
				}

				// #/groups/:groupId/settings/fields/:attributeID/values - get list of values for SAttribute in group
				else {
					// For a real group, an attribute with no value list yields an empty array
					// rather than NotFoundException. User fields are keyed as "U" plus a one-based
					// number; see getFieldValues.
					Map<String,String[]> fieldValuesLookup = getFieldValues(context, groupID);
					String[] fieldValues = fieldValuesLookup.get(attributeID);
					return (fieldValues!=null ? fieldValues : new String[0]);
				}

			}

			else throw new NotFoundException(context.getRequest());
		}

		// #/groups/:groupId/settings/panels - get all panel definitions for a group
		else if (selector.equalsIgnoreCase("panels"))
		{
			// When customisation is not allowed for this request, panels and views return null
			// rather than a default set or NotFoundException.
			if (loadUIFromGroup(context))
			{
				boolean includeHiddenPanels = context.getBooleanParameter("includeHidden", false);
				LegacyPanelDefinitionSet panelDefSet = LegacyPanelDefManager.getPanelDefinitions(context, groupID, includeHiddenPanels);
				return (panelDefSet!=null ? new LegacyPanelDefnSet(panelDefSet, context.getApiVersion()) : null);
			}
			else return null;
		}

		// #/groups/:groupId/settings/views - get all view definitions for a group
		else if (selector.equalsIgnoreCase("views"))
		{
			if (loadUIFromGroup(context))
			{
				boolean includeHiddenViews = context.getBooleanParameter("includeHidden", false);
				return LegacyViewDefManager.getViewDefinitions(context, groupID, includeHiddenViews);
			}
			else return null;
		}

		// #/groups/:groupId/settings/markercategories - get marker categories for a group
		else if (selector.equalsIgnoreCase("markercategories"))
		{
			return getMarkerCategories(context, groupID);
		}

		throw new NotFoundException(context);
	}

	private Map<String,String[]> getFieldValues(CatDVRestRequestContext context, int groupID) throws Exception
	{
		Map<String,String[]> valueMap = new HashMap<String,String[]>();

		// extract user picklists
		LegacyFieldSet fieldSet = LegacyFieldSetManager.getFieldSet(context, loadUIFromGroup(context), groupID);
		UserFieldDefinition[] userFieldDefs = LegacyFieldSetManager.extractUserFieldDefinitions(fieldSet);
		if (userFieldDefs!=null) for(int i=0; i<userFieldDefs.length; i++)
		{
			if (userFieldDefs[i]==null) continue;
			if (userFieldDefs[i].values!=null)
			{
				// Key example: a user field with index 0 is stored under "U1". User-field values
				// take precedence, because system picklists are added below only for keys not
				// already present.
				valueMap.put("U"+(userFieldDefs[i].index+1), userFieldDefs[i].values);
			}
		}

		// add system picklists for fields not already covered
		if (fieldSet!=null && fieldSet.pickLists!=null)
		{
			for (String fieldName : fieldSet.pickLists.keySet())
			{
				if(!valueMap.containsKey(fieldName))
				{
					LegacyPicklist picklist = fieldSet.pickLists.get(fieldName);
					valueMap.put(fieldName, picklist.values.toArray(new String[picklist.values.size()]));
				}
			}
		}

		return valueMap;
	}

	private LegacyFieldDefnSet getFieldDefinitions(CatDVRestRequestContext context, int groupID) throws Exception
	{
		context.getRepository();
						
		LegacyFieldSet fieldSet = LegacyFieldSetManager.getFieldSet(context, loadUIFromGroup(context), groupID);
		if (fieldSet==null)
		{
			// if group not found, throw exception; otherwise assume default settings
			SGroup group = context.getRepository().getGroup(groupID);
			// Without a field set, group -1 and any existing group get an empty definition set
			// with settingsId 0 and sequence number 0, while an unknown group ID gives
			// NotFoundException.
			if (group==null && groupID!=-1) throw new NotFoundException(context);
			return new LegacyFieldDefnSet(0, 0, new ArrayList<LegacyFieldDefn>());
		}

		// If currently logged on user has permission to edit locked fields, mark as editable
		boolean canEditLockedFields = PermissionsData.hasPermission(context, 1024, groupID);

		List<LegacyFieldDefn> fields = new ArrayList<LegacyFieldDefn>();
		UserFieldDefinition[] userFieldDefs = LegacyFieldSetManager.extractUserFieldDefinitions(fieldSet);
		if (userFieldDefs!=null)
		{
			for(int i=0; i<userFieldDefs.length; i++)
			{
				if (userFieldDefs[i]==null) continue;

				LegacyFieldDefn field = new LegacyFieldDefn(userFieldDefs[i]);
				field.isEditable = (field.isEditable || canEditLockedFields);
				fields.add(field);
			}
		}

		// settingsId and settingsSeqNum are copied from the field set so the client can identify
		// which stored settings it received.
		return new LegacyFieldDefnSet(fieldSet.settingsId, fieldSet.settingsSeqNum, fields);
	}
	
	public MarkerCategory[] getMarkerCategories(CatDVRestRequestContext context, int groupID) throws Exception
	{
		LegacyFieldSet fieldSet = LegacyFieldSetManager.getFieldSet(context, loadUIFromGroup(context), groupID);

		List<MarkerCategory> markerCategories = new ArrayList<MarkerCategory>();
		if (fieldSet!=null && fieldSet.markerCategories!=null) {
			for (int i=0; i<fieldSet.markerCategories.size(); i++) {
				markerCategories.add(new MarkerCategory(fieldSet.markerCategories.get(i)));
			}
		}
		// Returns an empty array, never null, when there is no field set or no marker categories.
		return markerCategories.toArray(new MarkerCategory[markerCategories.size()]);
	}

	/**
	 * Example: client=WC1 with webclient.loadUIFromGroup unset gives false, even when the server
	 * allows customisation. A missing or different client ID depends only on ServerSettings.
	 * Boolean.getBoolean is true only when that JVM system property equals "true", ignoring case.
	 */
	private boolean loadUIFromGroup(CatDVRestRequestContext context)
	{
		String clientID = context.getParameter("client");

		// must be enabled on the server
		return	ServerSettings.allowUICustomisation()
				&&
				// and must not be the web client, unless explicitly requested
				(clientID==null || !clientID.equals("WC1") || Boolean.getBoolean("webclient.loadUIFromGroup"));
	}

}
