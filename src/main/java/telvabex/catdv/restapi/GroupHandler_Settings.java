/*
 * Serves a group's settings sub-resources, chosen by the fourth path element: field definitions,
 * field value lists, panel definitions and marker categories. Each branch loads the group's
 * FieldSet or panel set through the server managers and converts it to REST DTOs. loadUIFromGroup
 * decides whether group-level UI customisation is applied. An unknown sub-resource or path shape
 * raises NotFoundException.
 */
package telvabex.catdv.restapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import telvabex.catdv.restapi.dto.FieldDefinition;
import telvabex.catdv.restapi.dto.FieldDefinitionSet;
import telvabex.catdv.restapi.dto.MarkerCategory;
import telvabex.catdv.restapi.logic.CatDVRequestContext;
import telvabex.catdv.restapi.logic.GlobalContext;
import telvabex.catdv.server.logic.FieldSetManager;
import telvabex.catdv.server.logic.PanelDefinitionManager;
import telvabex.catdv.server.model.Attribute;
import telvabex.catdv.server.model.FieldSet;
import telvabex.catdv.server.model.PanelDefinitionSet;
import telvabex.catdv.server.model.StandardAttributes;
import telvabex.catdv.server.model.UserFieldDefinition;
import telvabex.catdv.server.sql.SQLRepository;
import telvabex.catdv.shared.SGroup;
import telvabex.common.rest.NotFoundException;

public class GroupHandler_Settings {

	
	public Object processSettingsRequest(CatDVRequestContext context)
			throws Exception {
		
		String[] pathElements = context.getPathElements();
		
		Integer groupID = context.getFirstSelectorAsInteger(); 
		// Reading element 3 needs at least four path elements, which GroupHandler checks before
		// delegating here.
		String selector = pathElements[3];
		
		if (selector.equalsIgnoreCase("fields")) {
			
			// Four elements return the field definitions. Six elements ending in "values" return
			// the value list for the attribute named by the fifth element.
			if (pathElements.length == 4) {
				return getFieldDefinitions(context, groupID);
			} else if (pathElements.length == 6 && pathElements[5].equalsIgnoreCase("values")) {
				
				String attributeID = pathElements[4];
				
				// For group id -1, the attribute must be a standard attribute, and its values are
				// the repository's distinct values for its remote ID. Otherwise the values come
				// from the group's field set, with an empty array when the attribute has none.
				if (groupID == -1) {					
					Attribute attr = StandardAttributes.getAttribute(attributeID);
					if (attr == null) 
						throw new NotFoundException(context);
															
					SQLRepository repository = context.getRepository();
					return repository.getDistinctValues(attr.getRemoteID(), -1 , -1);
					
				} else {
				
					Map<String, String[]> fieldValuesLookup = getFieldValues(context, groupID);
					String[] fieldValues = fieldValuesLookup.get(attributeID);
					return fieldValues != null ? fieldValues : new String[0];
					
				}
				
			} else {
				throw new NotFoundException(context.getRequest());
			}
			
		} 
		
		else if (selector.equalsIgnoreCase("panels")) {
			
			// When customisation is not allowed, the reply is null and no panel definitions are
			// loaded.
			if (loadUIFromGroup(context)) { // check if we are allowed to customise the UI
				
				boolean includeHidden = context.getBooleanParameter("includeHidden", false);

				PanelDefinitionSet mPanelDefSet = PanelDefinitionManager.getPanelDefinitions(context, groupID, includeHidden); 
				return mPanelDefSet != null ? new telvabex.catdv.restapi.dto.PanelDefinitionSet(mPanelDefSet) : null;
				
			} else {
				return null;
			}
			
		}
		
		else if (selector.equalsIgnoreCase("markercategories")) {
			return getMarkerCategories(context, groupID);
		}
		
		throw new NotFoundException(context);
		
	}
	
	
	/**
	 * Builds a lookup from field key to allowed values. User fields are keyed "U" plus their
	 * one-based position, so index 0 becomes "U1". Pick lists are added afterwards, only under
	 * keys not yet present, so a user field's values win over a pick list with the same key.
	 */
	private Map<String, String[]> getFieldValues(CatDVRequestContext context, int groupID) throws Exception {
		
		Map<String, String[]> valueMap = new HashMap<String, String[]>();
			
		FieldSet fieldSet = FieldSetManager.getFieldSet(context, loadUIFromGroup(context), groupID);
		UserFieldDefinition[] userFieldDefs = FieldSetManager.extractUserFieldDefinitions(fieldSet);
		
		if (userFieldDefs != null) {
			for (int i = 0; i < userFieldDefs.length; i++) {
				if (userFieldDefs[i] != null && userFieldDefs[i].values != null) {
					valueMap.put("U"+(userFieldDefs[i].index+1), userFieldDefs[i].values);
				}
			}
		}
			
		if (fieldSet != null && fieldSet.pickLists != null) {
			for (String fieldName : fieldSet.pickLists.keySet()) {
				if (!valueMap.containsKey(fieldName)) {
					List<String> values = fieldSet.pickLists.get(fieldName);
					valueMap.put(fieldName, values.toArray(new String[values.size()]));
				}
			}
		}
		
		return valueMap;
		
	}
	
	
	/**
	 * If there is no field set, a missing group raises NotFoundException unless the id is -1. An
	 * existing group then gets an empty set whose settings id and sequence number are both 0.
	 */
	private FieldDefinitionSet getFieldDefinitions(CatDVRequestContext context, int groupID) throws Exception {
		
		FieldSet fieldSet = FieldSetManager.getFieldSet(context, loadUIFromGroup(context), groupID);
		
		if (fieldSet == null) {
			
			// check that group exists.
			SQLRepository repository = context.getRepository();
			SGroup group = repository.getGroup(groupID);
			if (group == null && groupID != -1) 
				throw new NotFoundException(context);
			return new FieldDefinitionSet(0, 0, new ArrayList<FieldDefinition>());
		}
			
		List<FieldDefinition> fields = new ArrayList<FieldDefinition>();
		
		UserFieldDefinition[] userFieldDefs = FieldSetManager.extractUserFieldDefinitions(fieldSet);

		if (userFieldDefs != null) {
			for (int i = 0; i < userFieldDefs.length; i++) {
				if (userFieldDefs[i] != null) {
					fields.add(new FieldDefinition(userFieldDefs[i]));
				}
			}
		}
		
		return new FieldDefinitionSet(fieldSet.settingsId, fieldSet.settingsSeqNum, fields);
			
	}
	
	public MarkerCategory[] getMarkerCategories(CatDVRequestContext context, int groupID) throws Exception {
		
		// The load flag is fixed at true here, so marker categories skip the client and system
		// property checks in loadUIFromGroup.
		FieldSet fieldSet = FieldSetManager.getFieldSet(context, true, groupID);
		
		List<MarkerCategory> markerCategories = new ArrayList<MarkerCategory>();
		
		if (fieldSet != null && fieldSet.markerCategories != null) {
			for (int i = 0; i < fieldSet.markerCategories.size(); i++) {
				markerCategories.add(new MarkerCategory(fieldSet.markerCategories.get(i)));
			}
		}
		
		return markerCategories.toArray(new MarkerCategory[markerCategories.size()]);
	}
	
	/**
	 * Returns true only if global UI customisation is allowed and also either the client parameter
	 * is absent or not "WC1", or the JVM system property webclient.loadUIFromGroup is "true". For
	 * example, client=WC1 with the property unset gives false.
	 */
	private boolean loadUIFromGroup(CatDVRequestContext context) {
		String clientID = context.getParameter("client");
		return  GlobalContext.allowUICustomisaztion() 
				&& (clientID == null || !clientID.equals("WC1") 
				|| Boolean.getBoolean("webclient.loadUIFromGroup"));
	}

}
