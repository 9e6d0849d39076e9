/*
 * Serves REST requests on field definitions. GET looks at the first path selector and either lists
 * fields, returns one field by numeric ID or by attribute or query-column name, lists field types
 * or object classes, or returns a field's picklist or distinct values. POST creates a field. PUT
 * edits a field or its picklist, merges or de-merges fields, or renumbers user fields. DELETE
 * removes a field. Reads and writes go through FieldManager and FieldData. Each successful write
 * except user-field renumbering then calls SettingsData.touchFieldSetSettings.
 */
package telvabex.catdv.server.restapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import telvabex.catdv.server.data.FieldData;
import telvabex.catdv.server.data.ObjectClassData;
import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.server.data.SettingsData;
import telvabex.catdv.server.model.Attribute;
import telvabex.catdv.server.model.StandardAttributes;
import telvabex.catdv.server.restapi.dto.metadata.FieldDefinition;
import telvabex.catdv.server.restapi.dto.metadata.Picklist;
import telvabex.catdv.server.restapi.logic.AttributeFieldMap;
import telvabex.catdv.server.restapi.logic.FieldManager;
import telvabex.catdv.server.restapi.logic.FieldTypes;
import telvabex.catdv.server.restapi.logic.QueryColumn;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.catdv.shared.SPicklist;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.PartialResultSet;
import telvabex.common.rest.PostData;
import telvabex.common.rest.ResultCache;
import telvabex.common.rest.ResultSorter;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.ServiceException;
import telvabex.common.rest.StdQueryParams;
import telvabex.common.rest.serialization.JSONArray;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.util.StringUtils;

/**
 * Each override gets the request context and returns the response object. Failures are signalled
 * by throwing NotFoundException, IllegalArgumentException, UnsupportedOperationException or
 * ServiceException rather than by return codes.
 */
public class FieldHandler extends SerializedRequestHandler<CatDVRestRequestContext> {

	/**
	 * Static, so cached field lists are shared by all requests handled by any instance; only the
	 * listing branch of processGet reads or fills it.
	 */
	private static ResultCache<FieldDefinition> resultCache = new ResultCache<FieldDefinition>();

	@Override
	protected Object processGet(CatDVRestRequestContext context) throws Exception {

		// Parsed here for the listing branch; the helper methods below build their own copy from
		// the same context.
		StdQueryParams params = new StdQueryParams(context);
		// In the PUT checks pathElements[1] holds the selector, and pathElements[2] onward are
		// sub-resources such as usage, picklist, list or values.
		String[] pathElements = context.getPathElements();
		String firstSelector = context.getFirstSelector();

		//----------------------------------------------------------------------------
		if (firstSelector == null) {

			//-------------------------------------------
			// Get all Fields

			Integer fieldGroupID = context.getIntegerParameter("fieldGroupID");

			// Calculate flags from include parameters
			int includeFlags = 0;
			
			// Each include keyword ORs one bit into the mask, so several can be combined;
			// 'userfields' is an alias for 'clip'.
			if (params.includes("builtin"))
				includeFlags |= FieldManager.Include_BuiltInFields;

			if (params.includes("catalog"))
				includeFlags |= FieldManager.Include_CatalogFields;
			
			if (params.includes("catalog.builtin"))
				includeFlags |= FieldManager.Include_BuiltInCatalogFields;

			if (params.includes("clip") || params.includes("userfields"))
				includeFlags |= FieldManager.Include_ClipFields;
			
			// 'metadata' sets both the media bit here and the source bit below.
			if (params.includes("media") || params.includes("metadata"))
				includeFlags |= FieldManager.Include_MediaMetadata;

			if (params.includes("source") || params.includes("metadata"))
				includeFlags |= FieldManager.Include_SourceMetadata;

			if (params.includes("marker"))
				includeFlags |= FieldManager.Include_MarkerFields;

			if (params.includes("user"))
				includeFlags |= FieldManager.Include_UserFields;

			// The default: clip user fields
			if (includeFlags == 0 && fieldGroupID == null && !params.noDefaultIncludes)
				includeFlags = FieldManager.Include_ClipFields;
			
			// The default check above runs before the picklists, values, fieldGroup and only* bits
			// are added, so those never count as a selection. For example, include=picklists alone
			// leaves the mask at 0 at the check, so it becomes Include_ClipFields and then gains
			// Include_Picklists.
			if (params.includes("picklists"))
				includeFlags |= FieldManager.Include_Picklists;
			
			if (params.includes("values"))
				includeFlags |= FieldManager.Include_PicklistValues;
			
			if (params.includes("fieldGroup"))
				includeFlags |= FieldManager.Include_FieldGroup;

			if (params.includes("onlySimpleSearchable"))
				includeFlags |= FieldManager.Include_Only_SimpleSearchableFields;

			if (params.includes("onlyQueryable"))
				includeFlags |= FieldManager.Include_Only_QueryableFields;

			if (params.includes("onlyEditable"))
				includeFlags |= FieldManager.Include_Only_EditableFields;
			
			if (params.includes("onlyFilterable"))
				includeFlags |= FieldManager.Include_Only_FilterableFields;

			if (params.includes("onlyVisible"))
				includeFlags |= FieldManager.Include_Only_VisibleFields;
			
			// Try to get cached result
			String cacheKey = ResultCache.createKey(params, new Object[] { fieldGroupID }) + ":" + context.getCurrentUserID();
			// The key combines the standard query parameters, the field group ID and the current
			// user ID, so the same query by two users keeps two separate entries.
			List<FieldDefinition> fieldDefinitions = resultCache.fetch(cacheKey);
			// A miss or a forced refresh rebuilds the list, and the sorted list is stored so later
			// hits skip both the lookup and the sort.
			if (fieldDefinitions == null || params.forceRefesh()) {
				
				// Get the field definitions
				fieldDefinitions = FieldManager.getFieldDefinitions(context, fieldGroupID, params.filter, includeFlags);

				// Sort result
				ResultSorter.sort(context, fieldDefinitions);
				
				// Cache the result
				resultCache.store(cacheKey, fieldDefinitions);
			}
			// The full sorted list is held in the cache and wrapped with the query parameters for
			// the response.
			return new PartialResultSet<FieldDefinition>(params, fieldDefinitions);
		}

		//----------------------------------------------------------------------------
		else if (StringUtils.isNumber(firstSelector)) {

			//-------------------------------------------
			// Check for calls to 'usage' report

			if (pathElements.length == 3 && pathElements[2].equals("usage"))
				return FieldManager.usageReport(context, context.getFirstSelectorAsInteger());
			
			//-------------------------------------------
			// Process request for single field by ID
			
			int fieldDefinitionID = context.getFirstSelectorAsInteger();
			// Only a three-segment path ending in 'usage' goes to the usage report. Any other
			// numeric selector, including one followed by picklist or values segments, comes here
			// and those segments are read by the ID handler.
			return processFieldDefinitionIdRequest(context, fieldDefinitionID);

		}

		//----------------------------------------------------------------------------
		else if (firstSelector.equals("types")) {

			//-------------------------------------------
			// Get all field types

			return FieldTypes.getFieldTypes();

		}

		//----------------------------------------------------------------------------
		else if (firstSelector.equalsIgnoreCase("objectclasses")) {

			//-------------------------------------------
			// Get all object classes from the database

			return ObjectClassData.getObjectClassList(context, true);

		}
		
		//----------------------------------------------------------------------------
		// if something else - field ID in the form of usual field name, deal with that first....
		
		String attributeID = firstSelector;
		// A plain name with neither '.' nor '[' is looked up directly as a standard attribute; a
		// null lookup is turned into NotFound inside processAttributeRequest.
		if (!attributeID.contains(".") && !attributeID.contains("[")) {
			Attribute attribute = StandardAttributes.getAttribute(attributeID);
			return processAttributeRequest(context, attributeID, attribute);
		}
		else {
	
			//-------------------------------------------
			// unresolved path selector - might be field
			
			QueryColumn queryColumn = QueryColumn.get(context, attributeID);
			// Dotted or bracketed selectors are resolved to a query column, which maps either to a
			// field definition (ID not -1) or to a standard attribute.
			if (queryColumn == null)
				throw new NotFoundException(context);

			// Process as field
			if (queryColumn.fieldDefinitionID != -1)
				return processFieldDefinitionIdRequest(context, queryColumn.fieldDefinitionID);

			// Process as attribute
			Attribute attribute = StandardAttributes.getAttribute(queryColumn.attributeID);
			// The original selector string, not queryColumn.attributeID, is passed on, so picklist
			// lookups in processAttributeRequest use the selector as the client wrote it.
			return processAttributeRequest(context, attributeID, attribute);
		}
	}
	
	/**
	 * Answers requests for one field definition by ID. With only the selector it returns the
	 * definition. With 'picklist' or 'list' it returns the picklist, or just its values array when
	 * a further 'values' segment follows. With 'values' it returns distinct stored values. Any
	 * other segment is rejected as an illegal argument.
	 */
	private Object processFieldDefinitionIdRequest(CatDVRestRequestContext context, int fieldDefinitionID) throws Exception {
		
		StdQueryParams params = new StdQueryParams(context);
		String[] pathElements = context.getPathElements();

		//-------------------------------------------
		// Get the field definition

		FieldDefinition fieldDefinition = FieldManager.getFieldDefinition(context, fieldDefinitionID);
		// Checked before the path segments, so an unknown ID gives NotFound even when a
		// sub-resource was requested.
		if (fieldDefinition == null) 
			throw new NotFoundException(context);

		//-------------------------------------------
		// Process path selectors

		if (pathElements.length >= 3) {
			// 'picklist' and 'list' are synonyms here, whereas processAttributeRequest accepts
			// only 'list'.
			if (pathElements[2].equals("picklist") || pathElements[2].equals("list")) {

				//-------------------------------------------
				// Return picklist

				if (!fieldDefinition.isList)
					throw new IllegalArgumentException("Field '" + fieldDefinition.identifier + "' is not a list");

				// Exactly four segments ending in 'values' return the bare array; any other fourth
				// segment falls through and returns the picklist object.
				if (pathElements.length == 4 && pathElements[3].equals("values")) {
					
					// Request for values? return only the values
					Picklist picklist = FieldManager.getPicklist(context, fieldDefinitionID, true);
					// A field flagged as a list may have no stored picklist; that case yields an
					// empty array rather than null.
					return (picklist != null) ? picklist.values : new String[0];
				}
				
				// Normal request for entire picklist object
				return FieldManager.getPicklist(context, fieldDefinitionID, params.includes("values"));
			}

			else if (pathElements[2].equals("values")) {

				//-------------------------------------------
				// Return distinct values for the field

				return FieldManager.getDistinctValues(context, fieldDefinition.getMemberOfAttributeID(), fieldDefinitionID);
			}

			else
				throw new IllegalArgumentException();
		}

		//-------------------------------------------
		// Return field definition
		
		return fieldDefinition;
	}
	
	/**
	 * Handles sub-resources like processFieldDefinitionIdRequest, but for a standard attribute.
	 * Picklists are keyed by the attributeID string, the list check uses isGrouping, and distinct
	 * values are fetched by the attribute's remote ID with -1 as the field ID. Without a
	 * sub-resource it builds a FieldDefinition from the attribute and its AttributeFieldMap entry.
	 */
	private Object processAttributeRequest(CatDVRestRequestContext context, String attributeID, Attribute attribute) throws Exception {
		
		StdQueryParams params = new StdQueryParams(context);
		String[] pathElements = context.getPathElements();

		//-------------------------------------------

		if (attribute == null) 
			throw new NotFoundException(context);

		//-------------------------------------------
		// Process path selectors

		if (pathElements.length >= 3) {
			// Only 'list' is accepted here, not 'picklist'.
			if (pathElements[2].equals("list")) {

				//-------------------------------------------
				// Return picklist

				if (!attribute.isGrouping())
					throw new IllegalArgumentException("Field " + attribute.getName() + " is not a list");

				if (pathElements.length == 4 && pathElements[3].equals("values")) {
					
					// Request for values? return only the values
					Picklist picklist = FieldManager.getPicklist(context, attributeID, true);
					// As for fields, a missing picklist gives an empty array.
					return (picklist != null) ? picklist.values : new String[0];
				}
				else {
					// Normal request for entire picklist object
					return FieldManager.getPicklist(context, attributeID, params.includes("values"));
				}
			}

			else if (pathElements[2].equals("values")) {

				//-------------------------------------------
				// Return distinct values for the field

				return FieldManager.getDistinctValues(context, attribute.getRemoteID(), -1);
			}

			else
				throw new IllegalArgumentException();
		}

		//-------------------------------------------
		// Return field definition

		AttributeFieldMap.AttributeInfo attributeInfo = AttributeFieldMap.getAttributeInfo(attribute.getAttributeID());
		// Attributes with no AttributeFieldMap entry can't be described as a field, so they are
		// reported as unsupported rather than not found.
		if (attributeInfo != null) {
			return new FieldDefinition(attribute, attributeInfo);
		}
		
		throw new UnsupportedOperationException("Attribute not supported '" + attribute.getAttributeID() + "'");
	}


	/**
	 * Creates a new field from a JSON body and returns the ID that saveFieldDefinition assigns.
	 */
	@Override
	protected Object processPost(CatDVRestRequestContext context, PostData postData) throws Exception {

		JSONObject jsonFieldDefinition = postData.getJSONObject();

		//-------------------------------------------
		// Create field definition with ID -1

		SFieldDefinition sFieldDefinition = new SFieldDefinition(-1);
		
		//-------------------------------------------
		// Set property values from JSON
		
		sFieldDefinition.fieldType = FieldTypes.getFieldTypeFromJson(jsonFieldDefinition.getString("fieldType"));

		// Without a fieldGroupID the field goes into the group returned by
		// getMiscUserFieldGroupID. Either way the group must exist before the rest of the JSON is
		// applied.
		Integer fieldGroupID = jsonFieldDefinition.getInteger("fieldGroupID");
		sFieldDefinition.fieldGroupID = (fieldGroupID != null) 
				? fieldGroupID 
				: FieldData.getMiscUserFieldGroupID(context);

		// Validate Field Group
		if (FieldData.getFieldGroup(context, sFieldDefinition.fieldGroupID) == null) {
			throw new IllegalArgumentException("Invalid Field Group ID");
		}

		// Default member-of class
		sFieldDefinition.memberOfClassID = 2;
		// An absent memberOf keeps the default class ID; a present one is resolved from its class
		// identifier.
		if (jsonFieldDefinition.containsKey("memberOf"))
			sFieldDefinition.memberOfClassID = ObjectClassData.getClassIDFromClassIdentifier(context, jsonFieldDefinition.getString("memberOf"));

		// valueClassID stays null unless the JSON names a value class.
		sFieldDefinition.valueClassID = null;
		if (jsonFieldDefinition.containsKey("valueClass")) 
			sFieldDefinition.valueClassID = ObjectClassData.getClassIDFromClassIdentifier(context, jsonFieldDefinition.getString("valueClass"));

		//-------------------------------------------
		
		sFieldDefinition.identifier  = jsonFieldDefinition.getString("identifier");
		sFieldDefinition.name  		 = jsonFieldDefinition.getString("name");
		
		// identifier and name are the only required strings; if either is null or empty the
		// request is rejected before anything is saved.
		if (StringUtils.isNullOrEmpty(sFieldDefinition.identifier) || StringUtils.isNullOrEmpty(sFieldDefinition.name))
			throw new IllegalArgumentException("Missing name/identifier");
		
		sFieldDefinition.description = jsonFieldDefinition.getString("description");
		// Flags missing from the JSON default to false.
		sFieldDefinition.isEditable  = jsonFieldDefinition.getBoolean("isEditable", false);
		sFieldDefinition.isMandatory = jsonFieldDefinition.getBoolean("isMandatory", false);

		// origin
		sFieldDefinition.origin  	= jsonFieldDefinition.getString("origin", "Created by '" + context.getCurrentUserName() + "'");
		
		// data
		sFieldDefinition.data = jsonFieldDefinition.getString("data");
		
		// --
		
		FieldTypes.FieldType fieldType = FieldTypes.getFieldTypeByID(sFieldDefinition.fieldType);
		// isMultivalue and isList are derived from the field type, so this method never reads them
		// from the JSON.
		sFieldDefinition.isMultivalue = fieldType.isMultiValue;
		sFieldDefinition.isList = fieldType.isList;
		
		//-------------------------------------------
		// Save field definition
		
		int fieldDefinitionID = FieldData.saveFieldDefinition(context, sFieldDefinition);
		
		//-------------------------------------------

		SettingsData.touchFieldSetSettings(context);
		
		// Returns the ID from saveFieldDefinition rather than the definition itself.
		return fieldDefinitionID;
	}
	
	/**
	 * Dispatches on the selector. A numeric ID edits that field or its picklist,
	 * 'userFieldIndexes' renumbers user fields, and any other selector followed by 'list' edits a
	 * standard attribute's picklist.
	 */
	@Override
	protected Object processPut(CatDVRestRequestContext context, PostData postData) throws Exception {

		String[] pathElements = context.getPathElements();
		String firstSelector = context.getFirstSelector();

		// Unlike GET, a PUT on the bare collection has no meaning and is rejected.
		if (firstSelector == null)
			throw new IllegalArgumentException("Missing field selector");

		if (StringUtils.isNumber(firstSelector)) {
			
			int fieldDefinitionId = Integer.parseInt(firstSelector);

			// Set by whichever numeric branch runs and returned after the settings touch; merge
			// and de-merge first turn a negative value into an INUSE error.
			int result;

			//-------------------------------------------
			// Get the field definition

			SFieldDefinition sFieldDefinition = FieldData.getFieldDefinition(context, fieldDefinitionId);
			// The definition is loaded up front, so every numeric branch, including picklist
			// updates, needs an existing field.
			if (sFieldDefinition == null) 
				throw new NotFoundException(context);

			// Paths of other than two segments go to the sub-resource check, where only
			// '{id}/list' is accepted and anything else is NotFound.
			if (pathElements.length != 2 || pathElements[1].equals("userFieldIndexes")) {
			
				if (pathElements.length == 3 && pathElements[2].equals("list")) {

					//-------------------------------------------
					// PUT {fieldDefinitionId}/list
					
					// Field type 9 also carries a picklist
					if (!sFieldDefinition.isList && sFieldDefinition.fieldType != 9)
						throw new IllegalArgumentException("Field '" + sFieldDefinition.identifier + "' is not a list");

					JSONObject jsonPicklist = postData.getJSONObject();

					// An existing picklist is updated in place; otherwise a new one is bound to
					// this field's ID.
					SPicklist picklist = FieldData.getPicklist(context, sFieldDefinition.ID);
					if (picklist == null) {
						picklist = new SPicklist();
						picklist.fieldDefID = sFieldDefinition.ID;
					}

					// Each property falls back to its current value when absent from the JSON, so
					// a partial body changes only what it names.
					picklist.isExtensible = jsonPicklist.getBoolean("isExtensible", picklist.isExtensible);
					picklist.isKeptSorted = jsonPicklist.getBoolean("isKeptSorted", picklist.isKeptSorted);
					picklist.isLocked     = jsonPicklist.getBoolean("isLocked", picklist.isLocked);
					picklist.savesValues  = jsonPicklist.getBoolean("savesValues", picklist.savesValues);
					picklist.linkedField  = jsonPicklist.getString("linkedField", picklist.linkedField);

					// Values are replaced as a whole when given and left alone when the key is
					// missing; single values can't be added or removed.
					String[] picklistValues = jsonPicklist.getStringArray("values");
					if (picklistValues != null)
						picklist.values = picklistValues;

					result = FieldData.savePicklist(context, picklist);
	
				}
				else {
					throw new NotFoundException(context);
				}
			}
			else {

				//-------------------------------------------
				// PUT {fieldDefinitionId}
					
				// Special JSON types to handle a merge with another field

				JSONObject jsonPostObject = postData.getJSONObject();
				// mergeWith takes precedence over demergeTo; a body with neither is treated as a
				// plain property update.
				int[] mergeWithFieldIDs = jsonPostObject.getIntArray("mergeWith");
				Integer demergeToFieldID = jsonPostObject.getInteger("demergeTo");

				if (mergeWithFieldIDs != null) {
								
					// Merge two user-defined fields.....
					List<SFieldDefinition> mergeWithFieldDefinitions = new ArrayList<SFieldDefinition>();
					// All merge targets are loaded before merging, so one unknown ID fails the
					// request with nothing merged.
					for (int mergeWithFieldID : mergeWithFieldIDs) {

						// Next field definition
						SFieldDefinition sMergeFieldDefinition = FieldData.getFieldDefinition(context, mergeWithFieldID);
						if (sMergeFieldDefinition == null) 
							throw new NotFoundException(context);

						mergeWithFieldDefinitions.add(sMergeFieldDefinition);
					}

					// Do merge
					result = FieldManager.mergeFields(context, sFieldDefinition, mergeWithFieldDefinitions);
					
					// A negative result means the merge was refused, and it is raised as an INUSE
					// service error instead of being returned.
					if (result < 0) {
						throw new ServiceException("INUSE", "Cannot merge field definitions some clips have values on more than one field.", null);
					}
				}
				else if (demergeToFieldID != null) {
					
					// De-merge into another field definition
					SFieldDefinition sDeMergeFieldDefinition = FieldData.getFieldDefinition(context, demergeToFieldID);
					if (sDeMergeFieldDefinition == null) 
						throw new NotFoundException(context);

					int[] forGroupIDs;
					{
						// Permisions validation...
						JSONArray jsonGroupIDs = jsonPostObject.getJSONArray("forGroupIDs");
						// De-merging requires an explicit forGroupIDs array, and every ID must
						// name an existing group before demergeFields is called.
						if (jsonGroupIDs == null)
							throw new IllegalArgumentException("Missing Group IDs");
						
						forGroupIDs = jsonGroupIDs.toIntArray();

						for (int groupID : forGroupIDs) {
							if (PermissionsData.getGroup(context, groupID) == null)
								throw new IllegalArgumentException("Invalid Group ID '" + groupID + "'");
						}
					}
								
					// Do de-merge
					result = FieldData.demergeFields(context, sFieldDefinition, sDeMergeFieldDefinition, forGroupIDs);

					if (result < 0) {
						throw new ServiceException("INUSE", "Cannot merge field definitions as both are in use on some clips.", null);
					}
				}
				else {

					//-------------------------------------------
					// Modify field definition

					JSONObject jsonFieldDefinition = postData.getJSONObject();

					//-------------------------------------------

					// Validate Field Group
					sFieldDefinition.fieldGroupID = jsonFieldDefinition.getInt("fieldGroupID", sFieldDefinition.fieldGroupID);
					// fieldGroupID keeps its current value when absent, but is validated either
					// way.
					if (FieldData.getFieldGroup(context, sFieldDefinition.fieldGroupID) == null) {
						throw new IllegalArgumentException("Invalid Field Group ID '" + sFieldDefinition.fieldGroupID + "'");
					}

					// fieldType, memberOf and valueClass change only when their keys are present.
					// Unlike POST, an absent valueClass leaves the stored one in place rather than
					// clearing it.
					if (jsonFieldDefinition.containsKey("fieldType"))
						sFieldDefinition.fieldType = FieldTypes.getFieldTypeFromJson(jsonFieldDefinition.getString("fieldType"));

					if (jsonFieldDefinition.containsKey("memberOf"))
						sFieldDefinition.memberOfClassID = ObjectClassData.getClassIDFromClassIdentifier(context, jsonFieldDefinition.getString("memberOf"));
					
					if (jsonFieldDefinition.containsKey("valueClass"))
						sFieldDefinition.valueClassID = ObjectClassData.getClassIDFromClassIdentifier(context, jsonFieldDefinition.getString("valueClass"));
					
					// The remaining properties fall back to their stored values, so the body may
					// carry only the changes.
					sFieldDefinition.identifier  = jsonFieldDefinition.getString("identifier", sFieldDefinition.identifier);
					sFieldDefinition.name  		 = jsonFieldDefinition.getString("name", sFieldDefinition.name);
					
					sFieldDefinition.description = jsonFieldDefinition.getString("description", sFieldDefinition.description);
					sFieldDefinition.isEditable  = jsonFieldDefinition.getBoolean("isEditable", sFieldDefinition.isEditable);
					sFieldDefinition.isMandatory = jsonFieldDefinition.getBoolean("isMandatory", sFieldDefinition.isMandatory);

					// --
					
					sFieldDefinition.data  = jsonFieldDefinition.getString("data", sFieldDefinition.data);
					
					// --
					
					FieldTypes.FieldType fieldType = FieldTypes.getFieldTypeByID(sFieldDefinition.fieldType);
					// Derived again after a possible fieldType change, so isMultivalue and isList
					// match the type being saved.
					sFieldDefinition.isMultivalue = fieldType.isMultiValue;
					sFieldDefinition.isList = fieldType.isList;
					
					//-------------------------------------------
					// Save field definition
					
					result = FieldData.saveFieldDefinition(context, sFieldDefinition);
				}
			}
			
			//-------------------------------------------

			SettingsData.touchFieldSetSettings(context);
			
			return result;
		}

		//-------------------------------------------
		// PUT userFieldIndexes
		
		else if (pathElements.length == 2 && firstSelector.equalsIgnoreCase("userFieldIndexes")) {

			// The body is an array of objects, each with mandatory ID and userFieldIndex keys.
			JSONArray jsonChangeSet = postData.getJSONArray();

			Map<Integer, Integer> userFieldIndexChanges = new HashMap<Integer, Integer>();
			for (int i = 0; i < jsonChangeSet.size(); i++) {
				JSONObject jsonChange = jsonChangeSet.getJsonObject(i);
				int fieldDefID = jsonChange.getMandatoryInteger("ID");
				int userFieldIndex = jsonChange.getMandatoryInteger("userFieldIndex");
				// Keyed by field ID, so if one ID appears twice the later index wins.
				userFieldIndexChanges.put(fieldDefID, userFieldIndex);
			}
			
			// Returns the renumbering result directly and, unlike the other writes, does not call
			// touchFieldSetSettings.
			return FieldData.renumberUserFields(context, userFieldIndexChanges);
		}

		//-------------------------------------------
		// PUT {attributeID}/list
		
		else if (pathElements.length == 3 && pathElements[2].equals("list")) {

			String attributeID = firstSelector;
			JSONObject jsonPicklist = postData.getJSONObject();

			// Picklists for standard attributes are looked up by the selector string rather than
			// by a field ID.
			SPicklist picklist = FieldData.getPicklist(context, attributeID);
			if (picklist == null) {
				picklist = new SPicklist();
				picklist.attributeID = attributeID;
			}

			// Unlike the field-definition picklist branch, absent flags here become false rather
			// than keeping their stored values. values is always set to what the body carries
			// under that key.
			picklist.isExtensible = jsonPicklist.getBoolean("isExtensible", false);
			picklist.isKeptSorted = jsonPicklist.getBoolean("isKeptSorted", false);
			picklist.isLocked     = jsonPicklist.getBoolean("isLocked", false);
			picklist.savesValues  = jsonPicklist.getBoolean("savesValues", false);
			picklist.values = jsonPicklist.getStringArray("values");

			FieldData.savePicklist(context, picklist);
			
			SettingsData.touchFieldSetSettings(context);
			// Returns 1 on this path; the result of savePicklist is not passed back.
			return 1;
		}
		else {
			// A non-numeric selector without a 'list' segment, or userFieldIndexes with extra
			// segments, matches nothing.
			throw new NotFoundException(context);
		}
	}

	/**
	 * Deletes one field by numeric ID. The optional force parameter, false if absent, is passed to
	 * deleteFieldDefinition, and a negative result becomes an INUSE error.
	 */
	@Override
	protected Object processDelete(CatDVRestRequestContext context) throws Exception {
		
		Integer fieldDefinitionId = context.getFirstSelectorAsInteger();
		// Without a selector there is no target, so the call is rejected before any lookup.
		if (fieldDefinitionId == null)
			throw new IllegalArgumentException("Missing 'fieldDefinitionId' selector");

		//-------------------------------------------
		// Get the field definition

		SFieldDefinition sFieldDefinition = FieldData.getFieldDefinition(context, fieldDefinitionId);
		if (sFieldDefinition == null) 
			throw new NotFoundException(context);

		//-------------------------------------------
		// Delete field definition

		int result = FieldData.deleteFieldDefinition(context, sFieldDefinition, context.getBooleanParameter("force", false));
		if (result < 0)
			throw new ServiceException("INUSE", "Can't delete field '" + sFieldDefinition.identifier + "' - in use", null);
		
		//-------------------------------------------

		SettingsData.touchFieldSetSettings(context);
		return result;
	}
}
