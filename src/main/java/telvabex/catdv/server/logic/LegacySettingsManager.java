/*
 * Translates stored settings between the server's structured data and the XML blobs that older
 * clients read and write. On read, getSettings passes each record through processSettings, which
 * rewrites settings.value in place for clients lacking feature 3 (type 0 records) or feature 2
 * (type 2 records). It fills in a field set reference and replaces the DETAILDEFS, VIEWS,
 * USERCOLUMNS and PICKLISTS elements with XML built from the current panel, view, field and
 * picklist data. On save, saveSettings stores the blob first and then parses it back into panels,
 * views, field definitions and picklists. Both directions use the same attribute ID scheme ("U"
 * plus a one-based user field index, "@" plus an identifier, or a plain attribute ID), so a round
 * trip maps each field back to the same definition.
 */
package telvabex.catdv.server.logic;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.FieldData;
import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.server.data.SettingsData;
import telvabex.catdv.server.data.ViewData;
import telvabex.catdv.server.model.Attribute;
import telvabex.catdv.server.model.LegacyFieldSet;
import telvabex.catdv.server.model.LegacyPanelDefinition;
import telvabex.catdv.server.model.LegacyPanelDefinitionSet;
import telvabex.catdv.server.model.LegacyPicklist;
import telvabex.catdv.server.model.LegacyViewDefinition;
import telvabex.catdv.server.model.LegacyViewDefinitionSet;
import telvabex.catdv.server.model.StandardAttributes;
import telvabex.catdv.server.model.UserFieldDefinition;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.catdv.shared.SFieldGroup;
import telvabex.catdv.shared.SGroup;
import telvabex.catdv.shared.SPicklist;
import telvabex.catdv.shared.SSettings;
import telvabex.catdv.shared.SViewDefinition;
import telvabex.catdv.shared.SViewField;
import telvabex.catdv.shared.SViewSet;
import telvabex.catdv.shared.SVisibilityRules;
import telvabex.common.rest.serialization.JSONDeserializer;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.common.rest.serialization.JSONSerializer;
import telvabex.common.rest.serialization.XMLWriter;
import telvabex.util.Log;
import telvabex.util.StringUtils;

/**
 * Every public entry point is static synchronized, so reads, saves and deletes are serialised on
 * the class lock, and the in-place rewrites of settings.value cannot interleave.
 */
public class LegacySettingsManager {

	/**
	 * Fetches matching settings and rewrites each kept record's value for the calling client
	 * before returning it. Records whose value is null are dropped only when supressEmptySettings
	 * is true; with false, every record is processed and returned.
	 */
	public static synchronized List<SSettings> getSettings(DataContext dc, short type, String key, int groupID, boolean supressEmptySettings){

		List<SSettings> settingsList = SettingsData.findSettings(dc, type, key, groupID);
		List<SSettings> processedSettingsList = new ArrayList<SSettings>();
		for(SSettings settings : settingsList){

			//Do not include empty settings in the list
			if(settings.value != null || !supressEmptySettings){
				// Runs before the add, so the list holds already-rewritten records;
				// processSettings skips null values itself, so unsuppressed empty records pass
				// through unchanged.
				processSettings(dc, settings);
				processedSettingsList.add(settings);
			}
		}

		return processedSettingsList;
	}

	public static synchronized SSettings getSettings(DataContext dc, int id){

		// settings may be null when no record has this id; processSettings tolerates null and the
		// null is returned as is.
		SSettings settings = SettingsData.getSettings(dc, id);
		processSettings(dc, settings);
		return settings;
	}

	/**
	 * Mutates settings.value rather than returning a copy, so callers see the rewritten XML on the
	 * same object. Setting the system property catdv.legacyinjection to "false" turns all
	 * rewriting off.
	 */
	private static void processSettings(DataContext dc, SSettings settings){

		// The default "true" means injection is on unless the property is explicitly set to
		// exactly "false".
		if(System.getProperty("catdv.legacyinjection", "true").equals("false")){
			return;
		}

		try{

			if(settings != null && settings.value != null){

				// Type 0 records get three passes in a fixed order. The field set reference is
				// patched first, and then DETAILDEFS and VIEWS are replaced, each pass reading the
				// value the previous one wrote.
				if(settings.type == 0 && !dc.clientSupportsFeature(3)){
					//Inject field set reference
					injectFieldSetReference(dc, settings);					

					//Inject panel definitions
					injectPanelDefinitions(dc, settings);
					
					//Inject view definitions
					injectViewDefinitions(dc, settings);

					// The size logged is the byte length after all injections.
					System.out.println("Synthesising Preferences XML [ID: " + settings.ID + ", name: '" + settings.name + "', size: " + settings.value.length + "]");

					// Boolean.getBoolean reads the system property catdv.legacydebug and is true
					// only when it is set to "true", so the full XML is dumped only on request.
					if(Boolean.getBoolean("catdv.legacydebug")){
						System.out.println(new String(settings.value, "UTF-8"));
					}

				}else
					if(settings.type == 2 && !dc.clientSupportsFeature(2)){

						//Construct old legacy FieldSet
						injectFieldSet(dc, settings);

						System.out.println("Synthesising FieldSet XML [ID: " + settings.ID + ", name: '" + settings.name + "', size: " + settings.value.length + "]");

						if(Boolean.getBoolean("catdv.legacydebug")){
							System.out.println(new String(settings.value, "UTF-8"));
						}

					}
			}
		}
		catch(UnsupportedEncodingException e){
			// An encoding failure is printed and otherwise swallowed, leaving whatever value the
			// injections had written up to that point.
			e.printStackTrace();
		}
	}

	/**
	 * Stores the record and returns its ID. For type 0 and type 2 it then pulls structured data
	 * back out of the XML blob when the client lacks features 3 and 2 respectively; any other type
	 * is saved without further work.
	 */
	public static synchronized int saveSettings(DataContext dc, SSettings settings) {

		SSettings old = null;

		if(settings.type == 0){
			System.out.println("Saving Group Settings");

			// The blob is saved before extraction, so a failure while extracting panels or views
			// still leaves the raw preferences stored.
			SettingsData.savePreferenceSettings(dc, settings);
			if(!dc.clientSupportsFeature(3)){
				extractPanelDefinitions(dc, settings);
				extractViewDefinitions(dc, settings);
			}

		}else
			if(settings.type == 2){
				System.out.println("Saving FieldSet");				

				// Record 0 is the primary field set; old is null only when none exists yet, and
				// this lookup must run before the save below creates it.
				old = SettingsData.getSettings(dc, 0);

				//If no name is supplied it is assumed this will be 'the default' for ALL groups
				boolean isDefaultGroupFieldSet = StringUtils.isNullOrEmpty(settings.name) || settings.name.equals("*");

				// A field set explicitly named "All Fields" is saved as the primary field set
				// instead of as an ordinary one.
				if(!StringUtils.isNullOrEmpty(settings.name) && settings.name.equals("All Fields")){
					SettingsData.saveAsPrimaryFieldSetSettings(dc, settings);
				}else{
					if(settings.ID == 0){ //If primary field set and name is supplied
						settings.name = "All Fields";
					}

					SettingsData.saveFieldSetSettings(dc, settings);

					// When no primary field set exists yet, a default (unnamed or "*") field set
					// for a non-zero group is also stored as the primary one, so the first such
					// save creates record 0.
					if(old == null && isDefaultGroupFieldSet && settings.groupID != 0){
						SettingsData.saveAsPrimaryFieldSetSettings(dc, settings);
					}
				}

				// Only the primary field set (ID 0) is parsed back into field definitions and
				// picklists, and only for clients that lack feature 2.
				if(!dc.clientSupportsFeature(2) && settings.ID == 0){
					extractFieldSet(dc, settings);
				}

			}else{
				SettingsData.saveSettings(dc, settings);
			}

		return settings.ID;
	}

	public static synchronized void deleteSettings(DataContext dc, int id){

		// ID 0 is the primary field set; refusing it here stops the shared field definitions'
		// source from being deleted.
		if(id == 0){
			throw new RuntimeException("Can't delete the primary field set ('All Fields')");
		}

		SettingsData.deleteSettings(dc, id);
	}

	//---------------------------------------------------------------------
	// Inject Settings XML...
	//---------------------------------------------------------------------

	private static void injectFieldSetReference(DataContext dc, SSettings settings){

		try{
			// Names of the field sets that exist, used to check whether the blob points at one of
			// them.
			Set<String> namedFieldSets = FieldData.getNamedFieldSets(dc);

			String settingsValue = new String(settings.value, "UTF-8");

			// The match is taken as the start of the FIELDSET attribute; the first occurrence
			// anywhere in the XML is used.
			int fieldSetStartIndex = settingsValue.indexOf("FIELDSET=");

			if(fieldSetStartIndex == -1){
				// With no FIELDSET attribute, one is added right after the 9-character "<GENERAL "
				// prefix. For example, `<GENERAL A="1">` becomes `<GENERAL  FIELDSET="All Fields"
				// A="1">`. If there is no GENERAL element either, the value is left unchanged.
				fieldSetStartIndex = settingsValue.indexOf("<GENERAL ");

				if(fieldSetStartIndex != -1){
					String updatedSettings = settingsValue.substring(0, fieldSetStartIndex + 9) + " FIELDSET=\"" + "All Fields" + "\" " + settingsValue.substring(fieldSetStartIndex + 9);
					settings.value = updatedSettings.getBytes("UTF-8");
				}
			}else{
				// Skips the 9 characters of FIELDSET= plus the opening quote, so the index points
				// at the first character of the name.
				fieldSetStartIndex += 10;
				int fieldSetEndIndex = settingsValue.indexOf("\"", fieldSetStartIndex);

				if(fieldSetEndIndex != -1){
					String referencedFieldSet = settingsValue.substring(fieldSetStartIndex, fieldSetEndIndex);

					// A reference to a field set that no longer exists is redirected to "All
					// Fields"; known names are kept. For example, FIELDSET="Old" becomes
					// FIELDSET="All Fields" when "Old" is not among the named sets.
					if(!namedFieldSets.contains(referencedFieldSet)){
						String updatedSettings = settingsValue.substring(0, fieldSetStartIndex) + "All Fields" + settingsValue.substring(fieldSetEndIndex);
						settings.value = updatedSettings.getBytes("UTF-8");
					}
				}
			}
		}
		catch(UnsupportedEncodingException e){
			// Required by API - never raised for UTF-8
		}
	}

	/**
	 * Builds the attribute-per-field USERCOLUMNS element and the PICKLISTS element from the
	 * current field data, then swaps both into the blob. Each user field's position u in the
	 * returned array becomes its legacy number u+1, which is the same number the panel and view
	 * XML use in "U" IDs.
	 */
	private static void injectFieldSet(DataContext dc, SSettings settings) {

		try{

			//-------------------------------------------------------------------------------
			// Construct USERCOLUMNS and PICKLISTS XML elements...

			XMLWriter userFieldsXml = new XMLWriter();
			// All user field properties become numbered attributes on this one start tag (NAME1,
			// TYPE1, NAME2, ...), not child elements.
			userFieldsXml.writeStartTag("USERCOLUMNS");
			XMLWriter picklistsXml = new XMLWriter();
			picklistsXml.writeStartTag("PICKLISTS");

			// The flag is true for every field set other than the primary one; null array entries
			// are then handled below.
			SFieldDefinition[] userFieldDefinitions = FieldData.getUserFieldDefinitions(dc, settings.ID != 0);
			for(int u = 0; u < userFieldDefinitions.length; ++u){
				SFieldDefinition userFieldDefinition = userFieldDefinitions[u];

				if(userFieldDefinition != null){
					String fieldName = userFieldDefinition.name;

					SPicklist picklist = FieldData.getPicklist(dc, userFieldDefinition.ID);
					// A picklist with no values is treated as absent, so the field falls through
					// to the branches that use its own data string.
					if(picklist != null && picklist.values != null && picklist.values.length > 0){

						// Write out picklist...
						picklistsXml.writeStartTag("PICKLIST");
						// User field picklists are keyed "U" plus the one-based index, matching
						// the ATTR IDs used in panel and view XML.
						picklistsXml.writeAttribute("ID", "U" + (u + 1));
						picklistsXml.writeAttribute("NAME", userFieldDefinition.name);
						picklistsXml.writeAttribute("LOCKED", picklist.isLocked ? "true" : "false");
						// FIXED is the inverse of isExtensible; extractFieldSet reads it back into
						// isExtensible.
						picklistsXml.writeAttribute("FIXED", picklist.isExtensible ? "false" : "true");
						picklistsXml.writeAttribute("AUTO", picklist.savesValues ? "true" : "false");
						picklistsXml.writeAttribute("SORT", picklist.isKeptSorted ? "true" : "false");
						for(String picklistValue : picklist.values){
							picklistsXml.writeStartTag("ITEM");
							picklistsXml.writeAttribute("VALUE", picklistValue);
							picklistsXml.writeEndTag();
						}
						picklistsXml.writeEndTag();

						// For fields of type 12 or 15 the linked field name is appended, e.g.
						// "Client" with linked field "Agency" becomes "Client:Agency". For types
						// 10 and 11 the picklist values are appended, e.g. "Rating" with values A
						// and B becomes "Rating:A:B".
						if((userFieldDefinition.fieldType == 12 || userFieldDefinition.fieldType == 15) && !StringUtils.isNullOrEmpty(picklist.linkedField)){
							fieldName += (":" + picklist.linkedField);

						}else
							if(userFieldDefinition.fieldType == 10 || userFieldDefinition.fieldType == 11){
								fieldName += (":" + StringUtils.join(picklist.values, ":"));
							}
					}

					else if(userFieldDefinition.fieldType == 10 || userFieldDefinition.fieldType == 11){
							// Without a picklist, types 10 and 11 take their values from the
							// definition's newline-separated data, the form extractFieldSet
							// writes. Null data yields the single empty value, so "Rating" becomes
							// "Rating:".
							String[] values = (userFieldDefinition.data != null) ? userFieldDefinition.data.split("\n") : (new String[]{""});
							fieldName += (":" + StringUtils.join(values, ":"));

						}else
							if(userFieldDefinition.fieldType == 9){
								fieldName += (userFieldDefinition.data != null) ? (":" + userFieldDefinition.data) : "";
							}

					//Write out XML
					userFieldsXml.writeAttribute("NAME" + (u + 1), fieldName);
					userFieldsXml.writeAttribute("TYPE" + (u + 1), Integer.toString(userFieldDefinition.fieldType));
					// LOCKED is the inverse of isEditable.
					userFieldsXml.writeAttribute("LOCKED" + (u + 1), userFieldDefinition.isEditable ? "false" : "true");
					userFieldsXml.writeAttribute("MANDATORY" + (u + 1), userFieldDefinition.isMandatory ? "true" : "false");
					userFieldsXml.writeAttribute("GROUP" + (u + 1), userFieldDefinition.isList ? "true" : "false");
					userFieldsXml.writeAttribute("MULTI" + (u + 1), userFieldDefinition.isMultivalue ? "true" : "false");

				}else
					if(settings.ID != 0){
						//Write out deleted user field (not if primary field set!)
						userFieldsXml.writeAttribute("NAME" + (u + 1), "-");
						userFieldsXml.writeAttribute("TYPE" + (u + 1), "13");
						userFieldsXml.writeAttribute("LOCKED" + (u + 1), "false");
						userFieldsXml.writeAttribute("MANDATORY" + (u + 1), "false");
						userFieldsXml.writeAttribute("GROUP" + (u + 1), "false");
						userFieldsXml.writeAttribute("MULTI" + (u + 1), "false");
					}
			}

			//Built-in Field Picklists
			List<SPicklist> builtinFieldPicklists = FieldData.getBuiltInPicklists(dc);
			for(SPicklist builtinFieldPicklist : builtinFieldPicklists){ //For each picklist
				Attribute attribute = StandardAttributes.getAttribute(builtinFieldPicklist.attributeID);
				// Picklists whose attribute ID is not a known standard attribute are left out,
				// because the NAME attribute needs the attribute's name.
				if(attribute != null){
					// Write out picklist...
					picklistsXml.writeStartTag("PICKLIST");
					picklistsXml.writeAttribute("ID", builtinFieldPicklist.attributeID);
					picklistsXml.writeAttribute("NAME", attribute.getName());
					picklistsXml.writeAttribute("LOCKED", builtinFieldPicklist.isLocked ? "true" : "false");
					picklistsXml.writeAttribute("FIXED", builtinFieldPicklist.isExtensible ? "false" : "true");
					picklistsXml.writeAttribute("AUTO", builtinFieldPicklist.savesValues ? "true" : "false");
					picklistsXml.writeAttribute("SORT", builtinFieldPicklist.isKeptSorted ? "true" : "false");
					if(builtinFieldPicklist.values != null){
						for(String picklistValue : builtinFieldPicklist.values){ //For each picklist value
							picklistsXml.writeStartTag("ITEM");
							picklistsXml.writeAttribute("VALUE", picklistValue);
							picklistsXml.writeEndTag();
						}
					}
					picklistsXml.writeEndTag();
				}
			}

			// replaceElement throws when the blob lacks either element; that exception is rethrown
			// as a RuntimeException by the catch below.
			injectSettingsElement(settings, "USERCOLUMNS", userFieldsXml.getXMLString());
			injectSettingsElement(settings, "PICKLISTS", picklistsXml.getXMLString());
		}
		catch(Exception ex){
			ex.printStackTrace();
			throw new RuntimeException("injectUserFields failed: " + ex.toString());
		}
	}

	/**
	 * Replaces the DETAILDEFS element with one PANELDEFN per panel definition of type 1 for the
	 * record's group. Each panel holds one ATTR per field, in the order the view data returns
	 * them.
	 */
	private static void injectPanelDefinitions(DataContext dc, SSettings settings) {

		try{

			//-------------------------------------------------------------------------------
			// Construct DETAILDEFS XML element...

			XMLWriter xml = new XMLWriter();
			xml.writeStartTag("DETAILDEFS");

			ViewData.ViewIncludeParams includeParams = new ViewData.ViewIncludeParams();
			includeParams.includeBuiltinViews = true;
			includeParams.includeVisibility = true;
			// includeNotDisplayed is set so hidden panels still appear, carrying VISIBLE="false",
			// rather than being dropped from the XML.
			includeParams.includeAllRoles = false;
			includeParams.includeNotDisplayed = true;
			includeParams.includeFields = true;
			includeParams.includeFieldDefs = true;
			includeParams.includePicklistValues = false;

			List<SViewDefinition> groupPanelDefinitions = ViewData.getViewDefinitions(dc, 1, Integer.valueOf(settings.groupID), includeParams);
			for(SViewDefinition panelDefinition : groupPanelDefinitions){

				xml.writeStartTag("PANELDEFN");
				xml.writeAttribute("NAME", panelDefinition.name);
				// VISIBLE is the negation of notDisplayed; when rules or the flag are missing the
				// panel is written as visible.
				if(panelDefinition.visibilityRules != null && panelDefinition.visibilityRules.notDisplayed != null){
					xml.writeAttribute("VISIBLE", Boolean.toString(!panelDefinition.visibilityRules.notDisplayed));
				}else{
					xml.writeAttribute("VISIBLE", "true");
				}

				xml.writeAttribute("HTML", panelDefinition.viewType == SViewDefinition.PANELTYPE_HTML ? "true" : "false");
				// CUSTOMISED is the inverse of isPredefined, and extractPanelDefinitions inverts
				// it back.
				xml.writeAttribute("CUSTOMISED", panelDefinition.isPredefined ? "false" : "true");

				if(panelDefinition.fields != null){
					for(SViewField panelField : panelDefinition.fields){

						xml.writeStartTag("ATTR");

						if(panelField.attributeID != null){
							xml.writeAttribute("ID", panelField.attributeID);

						}else{
							// Fields of class 2 are written as "U" plus the one-based legacy
							// index, looked up again by fieldDefID. For example, userFieldIndex 4
							// gives "U5". Every other definition is written as "@" plus its
							// identifier.
							if(panelField.fieldDefinition.memberOfClassID == 2){
								SFieldDefinition fieldDef = FieldData.getFieldDefinition(dc, panelField.fieldDefID.intValue());
								xml.writeAttribute("ID", "U" + (fieldDef.userFieldIndex + 1));
							}else{
								xml.writeAttribute("ID", "@" + panelField.fieldDefinition.identifier);
							}
						}

						xml.writeAttribute("RDONLY", panelField.isReadOnly() ? "true" : "false");
						xml.writeAttribute("SUPPBLK", panelField.isHideIfBlank() ? "true" : "false");
						xml.writeAttribute("TWOCOL", panelField.isSpanTwoColumns() ? "true" : "false");
						xml.writeAttribute("WRAP", panelField.isMultiline() ? "true" : "false");

						xml.writeEndTag();
					}
				}

				xml.writeEndTag();
			}

			// Flushed before the string is read so every open tag is written out.
			xml.flush();

			injectSettingsElement(settings, "DETAILDEFS", xml.getXMLString());
		}
		catch(Exception ex){
			ex.printStackTrace();
			throw new RuntimeException("injectPanelDefinitions failed: " + ex.toString());
		}
	}

	/**
	 * Replaces the VIEWS element with one VIEW per view definition of type 2 for the record's
	 * group, using the same ID scheme as the panel XML.
	 */
	private static void injectViewDefinitions(DataContext dc, SSettings settings){
		
		try{

			//-------------------------------------------------------------------------------
			// Construct <VIEWS> XML element ...
		
			XMLWriter xml = new XMLWriter();
			xml.writeStartTag("VIEWS");
			
			ViewData.ViewIncludeParams includeParams = new ViewData.ViewIncludeParams();
			includeParams.includeBuiltinViews = true;
			includeParams.includeVisibility = true;
			includeParams.includeAllRoles = false;
			includeParams.includeNotDisplayed = true;
			includeParams.includeFields = true;
			includeParams.includeFieldDefs = true;
			includeParams.includePicklistValues = false;
				
			List<SViewDefinition> groupViewDefinitions = ViewData.getViewDefinitions(dc, 2, Integer.valueOf(settings.groupID), includeParams);
			for(SViewDefinition viewDefinition : groupViewDefinitions){

				xml.writeStartTag("VIEW");
				xml.writeAttribute("VIEWNAME", viewDefinition.name);
				
				// Predefined views carry only their name and the PREDEFINED flag; only the other
				// views get TYPE and ATTR children.
				if(viewDefinition.isPredefined){
					xml.writeAttribute("PREDEFINED", "true");
					
				}else{

					xml.writeAttribute("TYPE", Integer.toString(viewDefinition.viewType));					
										
					if(!viewDefinition.isPredefined && viewDefinition.fields != null){
						for(SViewField viewField : viewDefinition.fields){
							
							xml.writeStartTag("ATTR");
							
							if(viewField.attributeID != null){
								xml.writeAttribute("ID", viewField.attributeID);
								
							}else{
								if(viewField.fieldDefinition.memberOfClassID == 2){
									SFieldDefinition fieldDef = FieldData.getFieldDefinition(dc, viewField.fieldDefID.intValue());
									xml.writeAttribute("ID", "U" + (fieldDef.userFieldIndex + 1));
								}else{
									xml.writeAttribute("ID", "@" + viewField.fieldDefinition.identifier);
								}
							}
										
							// The field options are JSON; only a "width" key is carried into the
							// XML, and any other keys are ignored.
							if(viewField.options != null){
								
								JSONObject jsonOtherOptions = (JSONObject)new JSONDeserializer(viewField.options).deserialise();
							
								if(jsonOtherOptions.containsKey("width")){
									xml.writeAttribute("WIDTH", jsonOtherOptions.getString("width"));
								}								
							}
							
							xml.writeEndTag();
						}				
					}						
				}
				
				xml.writeEndTag();
			}
			
			xml.flush();		
	
			injectSettingsElement(settings, "VIEWS", xml.getXMLString());
			
		}
		catch(Exception ex){
			ex.printStackTrace();
			throw new RuntimeException("injectViewDefinitions failed: " + ex.toString());
		}
	}
	
	//---------------------------------------------------------------------
	// Extract Settings XML...
	//---------------------------------------------------------------------

	private static void extractPanelDefinitions(DataContext dc, SSettings settings) {
	
		// Reads the DETAILDEFS panels from a saved blob and merges them into the group's type 1
		// view set, creating the set if it is missing. Existing panels are matched by name,
		// unmatched incoming panels are added, and leftover existing panels are deleted.
		Log.debug("extractPanelDefinitions()");
	
		LegacyPanelDefinitionSet panelDefSet = LegacyPanelDefManager.parsePanelDefinitionXML(settings);
	
		if(panelDefSet.panelDefinitions != null){
	
			Log.debug("FieldSet: '" + panelDefSet.fieldSetName + "'");
	
			// Load the desired group
			SGroup sGroup = PermissionsData.getGroup(dc, panelDefSet.groupId);
			ViewData.ViewIncludeParams includeParams = new ViewData.ViewIncludeParams();
			includeParams.includeAllRoles = true;
			includeParams.includeNotDisplayed = true;
			SViewSet sPanelSet = ViewData.getViewSetForGroup(dc, 1, panelDefSet.groupId, "CDV", includeParams);
			
			if(sPanelSet == null){
				SVisibilityRules visibilityRules = new SVisibilityRules();
				// A newly created panel set is visible only to the parsed group and is saved at
				// once, so it has a set ID for the new panel definitions below.
				visibilityRules.addVisibleToGroup(sGroup.ID);
	
				sPanelSet = new SViewSet(SViewDefinition.PANEL_DEF, panelDefSet.name, visibilityRules, -1);
				sPanelSet.viewDefinitions = new ArrayList<SViewDefinition>();
				ViewData.saveViewSet(dc, sPanelSet);
			}
	
			// Perform a partial merge of view definitions: We'll update existing
			// ones and add new ones where we have to...
	
			// Map existing definitions by name
			Map<String, List<SViewDefinition>> groupPanels = new HashMap<String, List<SViewDefinition>>();
	
			// Names may repeat, so each name maps to a list, kept in the order the set returns its
			// definitions.
			for(SViewDefinition existingPanel : sPanelSet.viewDefinitions){
				List<SViewDefinition> panelsWithThisName = groupPanels.get(existingPanel.name);
				if(panelsWithThisName == null){
					panelsWithThisName = new ArrayList<SViewDefinition>();
					groupPanels.put(existingPanel.name, panelsWithThisName);
				}
				panelsWithThisName.add(existingPanel);
			}
	
			// Pre-incremented below, so panels are numbered from 1 in the order they appear in the
			// XML.
			int panelOrder = 0;
			
			// Store the panel definitions
			for(LegacyPanelDefinition panelDef : panelDefSet.panelDefinitions){
	
				if(panelDef != null){
	
					Log.debug("LegacyPanelDefinition - name: " + panelDef.name);
				
					boolean newPanel = false;
					
					SViewDefinition sPanelViewDefinition;
					List<SViewDefinition> panelsWithThisName = groupPanels.get(panelDef.name);
					if(panelsWithThisName == null){
						sPanelViewDefinition = new SViewDefinition(-1);
						sPanelViewDefinition.viewSetID = sPanelSet.ID;
						sPanelViewDefinition.visibilityRules = new SVisibilityRules();
						newPanel = true;
					}else{
						// Each incoming panel consumes the first remaining existing panel of the
						// same name. For example, with two existing "Main" panels and one incoming
						// "Main", the first is updated and the second stays in the map and is
						// deleted at the end.
						sPanelViewDefinition = panelsWithThisName.get(0);
						panelsWithThisName.remove(0);
						// Emptied names are removed so a later incoming panel with the same name
						// is created as new.
						if(panelsWithThisName.size() == 0){
							groupPanels.remove(panelDef.name);
						}
					}
	
					sPanelViewDefinition.name = panelDef.name;
	
					sPanelViewDefinition.viewDefType = SViewDefinition.PANEL_DEF;
					sPanelViewDefinition.viewType = panelDef.isHTML ? SViewDefinition.PANELTYPE_HTML : SViewDefinition.PANELTYPE_NORMAL;
					sPanelViewDefinition.isPredefined = !panelDef.isCustomised;
					
					sPanelViewDefinition.viewDefOrder = ++panelOrder;
					
					// For a reused panel this overwrites notDisplayed on its existing rules before
					// they are resolved against the set's rules.
					sPanelViewDefinition.visibilityRules.notDisplayed = !panelDef.isVisible;
	
					sPanelViewDefinition.visibilityRules = SVisibilityRules.resolve(sPanelViewDefinition.visibilityRules, sPanelSet.visibilityRules);
	
					// The definition is saved before its fields are built, and the fields read its
					// ID only after this save.
					ViewData.saveViewDefinition(dc, sPanelViewDefinition);

					// Save the fields associated with the view definition
					List<SViewField> panelViewFields = new ArrayList<SViewField>();
					if(panelDef.fields != null){
						int seq = 0;
						for(LegacyPanelDefinition.Field panelField : panelDef.fields){
	
							SViewField sPanelViewField = new SViewField(-1);
							
							Log.debug("LegacyPanelDefinition.Field - ID: " + panelField.attributeID);
							
							sPanelViewField.viewDefID = sPanelViewDefinition.ID;
							sPanelViewField.setReadOnly(panelField.readOnly);
							sPanelViewField.setHideIfBlank(panelField.hideIfBlank);
							sPanelViewField.setSpanTwoColumns(panelField.twoCols);
							sPanelViewField.setMultiline(panelField.wrap);
	
							// "U" IDs are turned back into a zero-based index, e.g. "U5" gives 4,
							// and mapped to that index's field definition. "@" IDs are looked up
							// by identifier in class 4 and created when unknown. Any other ID is
							// kept as a plain attribute.
							if(Attribute.isUserField(panelField.attributeID)){
								int u = Integer.parseInt(panelField.attributeID.substring(1)) - 1;
								SFieldDefinition fieldDefinition = FieldData.getOrCreateFieldDefinitionForUserFieldIndex(dc, u, false);
								sPanelViewField.fieldDefID = fieldDefinition.ID;
								sPanelViewField.attributeID = null;
							}else if (panelField.attributeID.startsWith("@")){
								String identifier = panelField.attributeID.substring(1);
								SFieldDefinition panelFieldDefinition = FieldData.getFieldDefinition(dc, 4, identifier);
								if(panelFieldDefinition == null){
									panelFieldDefinition = FieldData.createUnknownField(dc, 4, identifier);
								}
								sPanelViewField.fieldDefID = panelFieldDefinition.ID;
								sPanelViewField.attributeID = null;
							}else{
								sPanelViewField.attributeID = panelField.attributeID;
								sPanelViewField.fieldDefID = null;
							}
							
							// Field order starts at 0, unlike panel order, which starts at 1.
							sPanelViewField.fieldOrder = seq++;
	
							panelViewFields.add(sPanelViewField);
						}
					}
					// The last argument is true only when an existing panel was reused, and false
					// for a newly created one.
					ViewData.saveViewFields(dc, sPanelViewDefinition.ID, panelViewFields.toArray(new SViewField[panelViewFields.size()]), !newPanel);
				}
			}
	
			// Whatever is left in the map had no counterpart in the incoming XML, so it is
			// deleted.
			for (List<SViewDefinition> panelsWithSameName: groupPanels.values() ) {
				for (SViewDefinition panel: panelsWithSameName) {
					ViewData.deleteViewDefinition(dc, panel.ID);
				}	
			}
	
		}
	
	}

	/**
	 * Does for the VIEWS element what extractPanelDefinitions does for panels, against the group's
	 * type 2 set. It follows the same name matching, 1-based definition order, 0-based field order
	 * and deletion of unmatched views.
	 */
	private static void extractViewDefinitions(DataContext dc, SSettings settings) {
	
		LegacyViewDefinitionSet viewDefSet = LegacyViewDefManager.parseViewDefinitionXML(settings);
	
		if(viewDefSet.viewDefinitions != null){
			// Load the desired group
			SGroup sGroup = PermissionsData.getGroup(dc, viewDefSet.groupId);
			ViewData.ViewIncludeParams includeParams = new ViewData.ViewIncludeParams();
			includeParams.includeAllRoles = true;
			includeParams.includeNotDisplayed = true;
			SViewSet sViewSet = ViewData.getViewSetForGroup(dc, 2, viewDefSet.groupId, "CDV", includeParams);
			if(sViewSet == null){
				SVisibilityRules visibilityRules = new SVisibilityRules();
				// Unlike the panel set, a new view set is also limited to the "CDV" client and
				// takes its name from the settings record.
				visibilityRules.addVisibleToClient("CDV");
				visibilityRules.addVisibleToGroup(sGroup.ID);
	
				sViewSet = new SViewSet(SViewDefinition.VIEW_DEF, settings.name, visibilityRules, -1);
				sViewSet.viewDefinitions = new ArrayList<SViewDefinition>();
				ViewData.saveViewSet(dc, sViewSet);
			}
			// Perform a partial merge of view definitions: We'll update existing ones and add new ones where we have to...
			// Map existing definitions by name
			Map<String, List<SViewDefinition>> groupViews = new HashMap<String, List<SViewDefinition>>();
			
			for(SViewDefinition existingView : sViewSet.viewDefinitions){
				List<SViewDefinition> viewsWithThisName = groupViews.get(existingView.name);
				if(viewsWithThisName == null){
					viewsWithThisName = new ArrayList<SViewDefinition>();
					groupViews.put(existingView.name, viewsWithThisName);
				}
				viewsWithThisName.add(existingView);
			}
			
			int viewOrder = 0;
			
			// Store the view definitions
			for(LegacyViewDefinition viewDef : viewDefSet.viewDefinitions){
				if(viewDef != null){
					boolean newView = false;
					SViewDefinition sViewDefinition;
					List<SViewDefinition> viewsWithThisName = groupViews.get(viewDef.name);
					if(viewsWithThisName == null){
						sViewDefinition = new SViewDefinition(-1);
						sViewDefinition.viewSetID = sViewSet.ID;
						sViewDefinition.visibilityRules = new SVisibilityRules();
						newView = true;
					}else{
						// Duplicate names are consumed first-come, so the nth incoming view with a
						// name reuses the nth existing one.
						sViewDefinition = viewsWithThisName.get(0); // Use the first one on the group
						viewsWithThisName.remove(0);
						if(viewsWithThisName.size() == 0){
							groupViews.remove(viewDef.name);
						}
					}	
					
					sViewDefinition.name = viewDef.name;
					sViewDefinition.viewDefType = SViewDefinition.VIEW_DEF;
					sViewDefinition.viewType = viewDef.type;
					// isPredefined is copied straight from the XML here, while panels invert their
					// CUSTOMISED flag.
					sViewDefinition.isPredefined = viewDef.isPredefined;
					
					sViewDefinition.viewDefOrder = ++viewOrder;
					
					sViewDefinition.visibilityRules = SVisibilityRules.resolve(sViewDefinition.visibilityRules, sViewSet.visibilityRules);
	
					// Save the view definition
					ViewData.saveViewDefinition(dc, sViewDefinition);
	
					// Save the fields associated with the view definition
					List<SViewField> viewViewFields = new ArrayList<SViewField>();
					if(viewDef.fields != null){
						int seq = 0;
						for(LegacyViewDefinition.Field viewField : viewDef.fields){
							String viewFieldAttrID = viewField.attributeID;
							SViewField sViewField = new SViewField(-1);
							sViewField.viewDefID = sViewDefinition.ID;
	
							if(Attribute.isUserField(viewFieldAttrID)){
								int u = Integer.parseInt(viewFieldAttrID.substring(1)) - 1;
								SFieldDefinition fieldDefinition = FieldData.getOrCreateFieldDefinitionForUserFieldIndex(dc, u, false);
								sViewField.fieldDefID = fieldDefinition.ID;
								sViewField.attributeID = null;
							}else if (viewFieldAttrID.startsWith("@")){
								String identifier = viewFieldAttrID.substring(1);
								SFieldDefinition viewFieldDefinition = FieldData.getFieldDefinition(dc, 4, identifier);
								if(viewFieldDefinition == null){
									viewFieldDefinition = FieldData.createUnknownField(dc, 4, identifier);
								}
								sViewField.fieldDefID = viewFieldDefinition.ID;
								sViewField.attributeID = null;
								
							}else{
								sViewField.attributeID = viewFieldAttrID;
								sViewField.fieldDefID = null;
							}
								
							sViewField.fieldOrder = seq++;
							
							// Only a width is stored, wrapped as a one-key JSON object, which is
							// the form injectViewDefinitions reads back.
							if(viewField.width != null){								
								Map<String, Object> fieldOptions = new HashMap<String, Object>();
								fieldOptions.put("width", viewField.width);
								sViewField.options = JSONSerializer.serialise(fieldOptions);
							}
							
							viewViewFields.add(sViewField);
						}
					}
					
					ViewData.saveViewFields(dc, sViewDefinition.ID, viewViewFields.toArray(new SViewField[viewViewFields.size()]), !newView);
				}
			}
	
			for(List<SViewDefinition> viewsWithSameName : groupViews.values()){
				for(SViewDefinition view : viewsWithSameName){
					ViewData.deleteViewDefinition(dc, view.ID);
				}
			}
	
		}
	}

	/**
	 * Parses a field set blob back into user field definitions and picklists. Only the primary
	 * field set (settingsId 0) changes anything; any other set is parsed and ignored.
	 */
	private static void extractFieldSet(DataContext dc, SSettings settings) {
	
		try{
	
			LegacyFieldSet fieldSet = LegacyFieldSetManager.parseFieldDefinitionXML(settings);
	
			// Save the picklists
			Map<String, LegacyPicklist> pickLists = fieldSet.pickLists;
			if(fieldSet.settingsId == 0){
				// It's the main field set
				
				if(fieldSet.userFields != null){					
					//Existing User Field Definitions using user field index...
					Map<Integer, SFieldDefinition> fieldDefsByUserFieldIndex = FieldData.getFieldDefsByUserFieldIndex(dc);
					for(UserFieldDefinition userFieldDef : fieldSet.userFields){
						// Entries named "----" are skipped, leaving the definition at that index
						// untouched.
						if(userFieldDef != null && !"----".equals(userFieldDef.name)){
							
							//Get or create field definition
							int u = userFieldDef.index;
							SFieldDefinition fieldDefinition = fieldDefsByUserFieldIndex.get(u);														
							// A missing legacy name falls back to "User " plus the one-based
							// index, e.g. index 2 gives "User 3".
							String fieldName = (userFieldDef.name != null) ? userFieldDef.name : "User " + (u+1);
							// A new definition goes in the misc user field group. Its identifier
							// is the group prefix, when there is one, then a dot and the name; its
							// origin is the name plus ".U" and the one-based index.
							if(fieldDefinition == null){
								fieldDefinition = new SFieldDefinition(-1);
								fieldDefinition.memberOfClassID = 2;
								fieldDefinition.fieldGroupID = FieldData.getMiscUserFieldGroupID(dc);
								SFieldGroup sFieldGroup = FieldData.getFieldGroup(dc, fieldDefinition.fieldGroupID);
								fieldDefinition.identifier = ((!StringUtils.isNullOrEmpty(sFieldGroup.identifierPrefix)) ? FieldData.toIdentifier(sFieldGroup.identifierPrefix) + "." : "") + FieldData.toIdentifier(fieldName);								
								fieldDefinition.origin = FieldData.toIdentifier(fieldName) + ".U" + (u+1);
							}							
							// An existing name is kept when the legacy entry has none; a supplied
							// name always replaces it.
							if(fieldDefinition.name == null || userFieldDef.name != null){
								fieldDefinition.name = fieldName;
							}
							fieldDefinition.fieldType = userFieldDef.type;
							
							fieldDefinition.valueClassID = null;
							
							fieldDefinition.isMultivalue = userFieldDef.isMultivalue;
							fieldDefinition.isEditable = userFieldDef.isEditable;
							fieldDefinition.isMandatory = userFieldDef.isMandatory;
							fieldDefinition.isList = userFieldDef.isGrouping;
							fieldDefinition.userFieldIndex = u; //Associate Field Definition with Legacy Client User Field Index
							// Values are joined with newlines, the form injectFieldSet splits
							// again when a field has no picklist.
							fieldDefinition.data = (userFieldDef.values != null) ? StringUtils.join(userFieldDef.values, "\n") : null;
							
							FieldData.saveFieldDefinition(dc, fieldDefinition);							
						}
					}					
				}
	
				// Create field definitions and pick lists based on primary field set
				for(String attributeID : pickLists.keySet()){
					LegacyPicklist picklist = pickLists.get(attributeID);
					
					System.out.println("picklistField: " + attributeID);
					
					// If user field get corresponding field definition
					Integer fieldDefID = null;										
					if(Attribute.isUserField(attributeID)){
						int u = Integer.parseInt(attributeID.substring(1)) - 1;
						SFieldDefinition fieldDef = FieldData.getOrCreateFieldDefinitionForUserFieldIndex(dc, u, true);
						fieldDefID = fieldDef.ID;
					}
					
					SPicklist sPicklist = new SPicklist();
					
					if(fieldDefID != null){
						sPicklist.fieldDefID = fieldDefID;
					}else{
						sPicklist.attributeID = attributeID;
					}
					
					// A key with no picklist object gets every flag false, no values and no linked
					// field.
					sPicklist.isExtensible = picklist != null ? picklist.isExtensible : false;
					sPicklist.isKeptSorted = picklist != null ? picklist.isKeptSorted : false;
					sPicklist.isLocked = picklist != null ? picklist.isLocked : false;
					sPicklist.savesValues = picklist != null ? picklist.savesValues : false;
					// An empty value list is stored as null rather than an empty array.
					sPicklist.values = (picklist != null && picklist.values != null && picklist.values.size() > 0) ? picklist.values.toArray(new String[picklist.values.size()]) : null;
					sPicklist.linkedField = picklist != null ? picklist.linkedField : null;
					
					FieldData.savePicklist(dc, sPicklist);														
				}
	
	
			}
	
		}
		catch(Exception ex){
			ex.printStackTrace();
			throw new RuntimeException("saveSettings failed: " + ex.toString());
		}
	}

	/**
	 * Decodes the blob as UTF-8, swaps one element and re-encodes it, so each call replaces
	 * settings.value with a new byte array.
	 */
	private static void injectSettingsElement(SSettings settings, String tagName, String newElement) throws Exception{

		String settingsXML = new String(settings.value, "UTF-8");

		settingsXML = replaceElement(settingsXML, tagName, newElement);

		settings.value = settingsXML.getBytes("UTF-8");
	}

	/**
	 * Replaces the first element whose start tag begins with "<" + tagName, spanning up to its
	 * matching close tag or its self-closing "/>". Throws if the start tag or its end cannot be
	 * found.
	 */
	private static String replaceElement(String xml, String tagName, String newElement) {

		int startElement = xml.indexOf("<" + tagName);
		if(startElement == -1){
			throw new RuntimeException("Can't find element '" + tagName + "'");
		}

		int endElement = xml.indexOf("</" + tagName + ">", startElement);
		if(endElement == -1){
			int endOfTag = xml.indexOf(">", startElement);
			int selfClose = xml.indexOf("/>", startElement);
			// Without a close tag, the element counts as self-closing only when the first ">" is
			// the one ending the first "/>". For example, `<VIEWS/>` passes, while `<VIEWS>` with
			// no close tag has no "/>" and throws.
			if(endOfTag != selfClose + 1){
				throw new RuntimeException("Can't find end of element '" + tagName + "'");
			}

			endElement = selfClose + ("/>" + "").length();
		}else{
			// Moves past the whole close tag. For PICKLISTS that is 2 + 9 + 1 = 12 characters of
			// "</PICKLISTS>", so the replacement spans the full element.
			endElement = endElement + ("</" + "").length() + tagName.length() + (">" + "").length();
		}

		return xml.substring(0, startElement) + newElement + xml.substring(endElement);
	}

}
