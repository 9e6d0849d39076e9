/*
 * Turns stored view sets, view definitions and their fields into REST objects. getViewDefinitions
 * and getViewFields both walk each stored field and attach a FieldDefinition, built either from a
 * user field definition or from a standard attribute. The factory then wraps the fields in a
 * panel, view or form definition chosen by numeric type. Form sets are tied to the fixed
 * FORM_TYPES table, which also maps between form type names and numeric types. Renamed built-in
 * field names come from a shared static cache that getViewDefinitions fills when it first finds a
 * primary legacy field set.
 */
package telvabex.catdv.server.restapi.logic;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import telvabex.catdv.server.data.ObjectClassData;
import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.server.data.ViewData;
import telvabex.catdv.server.logic.CacheManager;
import telvabex.catdv.server.logic.LegacyFieldSetManager;
import telvabex.catdv.server.model.Attribute;
import telvabex.catdv.server.model.LegacyFieldSet;
import telvabex.catdv.server.model.StandardAttributes;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.server.restapi.dto.metadata.BaseViewDefinition;
import telvabex.catdv.server.restapi.dto.metadata.FieldDefinition;
import telvabex.catdv.server.restapi.dto.metadata.FormDefinition;
import telvabex.catdv.server.restapi.dto.metadata.PanelDefinition;
import telvabex.catdv.server.restapi.dto.metadata.Picklist;
import telvabex.catdv.server.restapi.dto.metadata.ViewDefinition;
import telvabex.catdv.server.restapi.dto.metadata.ViewField;
import telvabex.catdv.server.restapi.dto.metadata.ViewSet;
import telvabex.catdv.shared.SGroup;
import telvabex.catdv.shared.SViewDefinition;
import telvabex.catdv.shared.SViewField;
import telvabex.catdv.shared.SViewSet;
import telvabex.common.rest.NotFoundException;
import telvabex.util.caching.CachedValue;

public class ViewManager
{
    /**
     * Links a numeric view definition type with its form type name in requests and with the name
     * of the view set that holds forms of that type.
     */
    public static class FormTypeInfo
    {
        public int viewDefType;
        public String formType;
        public String viewSetName;

        public FormTypeInfo(int viewDefType, String formType, String viewSetName)
        {
            this.viewDefType = viewDefType;
            this.formType = formType;
            this.viewSetName = viewSetName;
        }
    }

    /**
     * Order here fixes the order of the sets returned by getFormSets. Types 1 and 2 have no entry,
     * so getFormType rejects them.
     */
    public static final FormTypeInfo[] FORM_TYPES = new FormTypeInfo[] {
        new FormTypeInfo(3, "search", "Search Forms"),
        new FormTypeInfo(4, "upload", "Upload Forms"),
        new FormTypeInfo(6, "filter", "Filter Panels")
    };

    /**
     * Static map from attribute ID to replacement display name, shared by all requests and filled
     * lazily in getViewDefinitions.
     */
    private static CachedValue<Map<String, String>> builtInFieldNamesCache = new CachedValue<Map<String,String>>(CacheManager.CACHE_SET_LEGACY_FIELDSETS);


    /**
     * Exact, case-sensitive match; an unknown name, including null, throws
     * IllegalArgumentException.
     */
    public static FormTypeInfo getFormType(String formType)
    {
        for (FormTypeInfo formTypeInfo : FORM_TYPES)
        {
            if (formTypeInfo.formType.equals(formType)) return formTypeInfo;
        }

        throw new IllegalArgumentException("Unknown form type '" + formType + "'");
    }

    public static FormTypeInfo getFormType(int viewDefType)
    {
        for (FormTypeInfo formTypeInfo : FORM_TYPES)
        {
            if (formTypeInfo.viewDefType == viewDefType) return formTypeInfo;
        }

        throw new IllegalArgumentException("Unknown view definition type '" + viewDefType + "'");
    }

    public static class ViewDefinitionFactory
    {
        /**
         * Type 1 gives a panel, 2 a view, and every other type, such as the form types 3, 4 and 6,
         * a form. fields may be null and is passed through as it is.
         */
        public static BaseViewDefinition createViewDefinition(SViewDefinition sViewDefinition,
                ViewField[] fields,
                boolean includeVisibility)
        {
            switch (sViewDefinition.viewDefType)
            {
                case 1:
                    return new PanelDefinition(sViewDefinition, fields, includeVisibility);
                case 2:
                    return new ViewDefinition(sViewDefinition, fields, includeVisibility);
                default:
                    return new FormDefinition(sViewDefinition, fields, includeVisibility);
            }
        }
    }

    public static List<ViewSet> getViewSets(CatDVRestRequestContext context, int viewDefType, boolean includeViews)
    {
        List<SViewSet> sViewSets = ViewData.getViewSets(context, viewDefType, includeViews);
        List<ViewSet> viewSets = new ArrayList<ViewSet>();

        for (SViewSet sViewSet : sViewSets)
        {
            viewSets.add(new ViewSet(sViewSet));
        }

        return viewSets;
    }

    public static List<ViewSet> getFormSets(CatDVRestRequestContext context, boolean includeForms)
    {
        List<ViewSet> formSets = new ArrayList<ViewSet>();

        for (FormTypeInfo formInfo : FORM_TYPES)
        {
            // One set per form type is fetched by name and type. Its definitions are loaded only
            // on request, using default include parameters.
            SViewSet sFormSet = ViewData.getOrCreateFormsViewSet(context, formInfo.viewSetName, formInfo.viewDefType);

            if (includeForms)
            {
                sFormSet.viewDefinitions = ViewData.getViewSetViewDefinitions(context, sFormSet.ID, new ViewData.ViewIncludeParams());
            }

            formSets.add(new ViewSet(sFormSet));
        }

        return formSets;
    }

    /**
     * groupID selects the stored definitions only for panels. Other types are drawn from every
     * group the current user belongs to, and for them groupID only decides canEditLockedFields.
     */
    public static List<BaseViewDefinition> getViewDefinitions(CatDVRestRequestContext context, int viewDefType, Integer groupID, ViewData.ViewIncludeParams includeParams)
    {
        List<SViewDefinition> sViewDefinitions;

        if (viewDefType != SViewDefinition.PANEL_DEF)
        {
            SGroup[] groups = PermissionsData.getGroupsForUser(context, context.getCurrentUserID());
            Set<Integer> groupIDs = new HashSet<Integer>();

            for (SGroup group : groups)
            {
                groupIDs.add(group.ID);
            }

            sViewDefinitions = ViewData.getViewDefinitions(context, viewDefType, groupIDs, includeParams);
        }
        else
        {
            sViewDefinitions = ViewData.getViewDefinitions(context, viewDefType, groupID, includeParams);
        }

        List<BaseViewDefinition> viewDefinitions = new ArrayList<BaseViewDefinition>();
        // The cache stays empty when there is no primary legacy field set, so the lookup is
        // repeated on each call and no names are overridden.
        Map<String, String> builtInFieldOverrides = builtInFieldNamesCache.getValue();
        if (builtInFieldOverrides == null)
        {
            LegacyFieldSet legacyFieldSet = LegacyFieldSetManager.getPrimaryFieldSet(context);
            if (legacyFieldSet != null)
            {
                builtInFieldOverrides = legacyFieldSet.builtInFieldOverrides;
                builtInFieldNamesCache.setValue(builtInFieldOverrides);
            }
        }
        // A null groupID means locked fields are never made editable.
        boolean canEditLockedFields = groupID != null && PermissionsData.hasPermission(context, 1024, groupID.intValue());

        for (SViewDefinition sViewDefinition : sViewDefinitions)
        {
            ViewField[] fields = null;

            // Definitions stored without a field list keep fields null rather than an empty array.
            if (sViewDefinition.fields != null)
            {
                fields = new ViewField[sViewDefinition.fields.size()];

                for (int i = 0; i < fields.length; i++)
                {
                    SViewField sViewField = sViewDefinition.fields.get(i);
                    FieldDefinition fieldDefinition = null;

                    // Without includeFieldDefs every ViewField gets a null definition.
                    if (includeParams.includeFieldDefs)
                    {
                        if (sViewField.fieldDefinition != null)
                        {
                            // User field
                            String memberOf = ObjectClassData.getClassIdentifierFromClassID(context, sViewField.fieldDefinition.memberOfClassID);
                            String fieldType = FieldTypes.getJsonFieldType(sViewField.fieldDefinition.fieldType);
                            String valueClass = ObjectClassData.getClassIdentifierFromClassID(context, sViewField.fieldDefinition.valueClassID);

                            fieldDefinition = new FieldDefinition(
                                    sViewField.fieldDefinition,
                                    memberOf,
                                    fieldType,
                                    valueClass,
                                    includeParams.includePicklists,
                                    includeParams.includePicklistValues,
                                    context.getApiVersion());
                            // A field is editable if it already was or if the user may edit locked
                            // fields, but a read-only view field never is. For example, not
                            // editable, permission granted and not read-only gives true.
                            fieldDefinition.isEditable = (fieldDefinition.isEditable || canEditLockedFields) && !sViewField.isReadOnly();
                        }
                        else if (sViewField.attributeID != null)
                        {
                            // Builtin field
                            Attribute attribute = StandardAttributes.getAttribute(sViewField.attributeID);
                            // Unknown attributes, or attributes with no field mapping, leave the
                            // definition null instead of failing.
                            if (attribute != null)
                            {
                                AttributeFieldMap.AttributeInfo attributeInfo = AttributeFieldMap.getAttributeInfo(attribute.getAttributeID());
                                if (attributeInfo != null)
                                {
                                    fieldDefinition = new FieldDefinition(attribute, attributeInfo);
                                    
                                    // Renames the built-in field when the primary field set lists
                                    // a name for its attribute ID.
                                    if (builtInFieldOverrides != null)
                                    {
                                        String overriddenName = builtInFieldOverrides.get(attribute.getAttributeID());                                            
                                        if (overriddenName != null)
                                            fieldDefinition.name = overriddenName;
                                    }

                                    // Include built in picklist
                                    if (sViewField.builtinFieldPicklist != null &&
                                            (includeParams.includePicklists || includeParams.includePicklistValues))
                                    {
                                        // With includePicklists a Picklist object is sent,
                                        // carrying values only if includePicklistValues is also
                                        // set. With values alone, the bare value list goes into
                                        // values.
                                        if (includeParams.includePicklists)
                                        {
                                            fieldDefinition.picklist = new Picklist(
                                                    sViewField.builtinFieldPicklist,
                                                    includeParams.includePicklistValues);
                                        }
                                        else
                                        {
                                            fieldDefinition.values = sViewField.builtinFieldPicklist.values;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    fields[i] = new ViewField(viewDefType, sViewField, fieldDefinition);
                }
            }

            viewDefinitions.add(ViewDefinitionFactory.createViewDefinition(sViewDefinition, fields, includeParams.includeVisibility));
        }

        return viewDefinitions;
    }

    /**
     * Unlike getViewDefinitions, loads the fields through a separate query and always includes
     * visibility. A missing ID throws NotFoundException.
     */
    public static BaseViewDefinition getViewDefinition(CatDVRestRequestContext context, int viewDefinitionID)
            throws Exception
    {
        SViewDefinition sViewDefinition = ViewData.getViewDefinition(context, viewDefinitionID);

        if (sViewDefinition == null) throw new NotFoundException(context);

        ViewField[] fields = getViewFields(context, viewDefinitionID, sViewDefinition.viewDefType);

        return ViewDefinitionFactory.createViewDefinition(sViewDefinition, fields, true);
    }

    /**
     * Always builds field definitions, using the shorter constructor: no picklists, no name
     * overrides and no editability adjustment, unlike getViewDefinitions.
     */
    public static ViewField[] getViewFields(CatDVRestRequestContext context,
            int viewDefinitionID, int viewDefType)
    {
        List<SViewField> sViewFields = ViewData.getFields(context, viewDefinitionID);
        ViewField[] fields = new ViewField[sViewFields.size()];

        for (int i = 0; i < fields.length; i++)
        {
            SViewField sViewField = sViewFields.get(i);
            FieldDefinition fieldDefinition = null;

            if (sViewField.fieldDefinition != null)
            {
                // User field
                String memberOf = ObjectClassData.getClassIdentifierFromClassID(context, sViewField.fieldDefinition.memberOfClassID);
                String fieldType = FieldTypes.getJsonFieldType(sViewField.fieldDefinition.fieldType);
                String valueClass = ObjectClassData.getClassIdentifierFromClassID(context, sViewField.fieldDefinition.valueClassID);

                fieldDefinition = new FieldDefinition(
                        sViewField.fieldDefinition,
                        memberOf,
                        fieldType,
                        valueClass);
            }
            else if (sViewField.attributeID != null)
            {
                // Builtin field
                Attribute attribute = StandardAttributes.getAttribute(sViewField.attributeID);
                if (attribute != null)
                {
                    AttributeFieldMap.AttributeInfo attributeInfo = AttributeFieldMap.getAttributeInfo(attribute.getAttributeID());
                    if (attributeInfo != null)
                    {
                        fieldDefinition = new FieldDefinition(attribute, attributeInfo);
                    }
                }
            }

            fields[i] = new ViewField(viewDefType, sViewFields.get(i), fieldDefinition);
        }

        return fields;
    }
}
