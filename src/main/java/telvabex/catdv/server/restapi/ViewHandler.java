/*
 * Serves REST requests for view, panel and form definitions, and picks the kind from the first
 * path element. GET either lists definitions, optionally narrowed by catalog group and widened by
 * include flags, or returns one definition or its fields by ID. A GET whose selector is a
 * shared-link UID can run without an identity and takes its group from the linked clip's catalog.
 * POST and PUT build or update an SViewDefinition from JSON and then write its field list through
 * saveFields. POST, PUT and a successful DELETE finish by touching preference settings.
 */
package telvabex.catdv.server.restapi;

import java.util.List;

import telvabex.catdv.server.data.CatalogData;
import telvabex.catdv.server.data.ClipData;
import telvabex.catdv.server.data.SettingsData;
import telvabex.catdv.server.data.SharedLinkData;
import telvabex.catdv.server.data.ViewData;
import telvabex.catdv.server.restapi.dto.metadata.BaseViewDefinition;
import telvabex.catdv.server.restapi.dto.metadata.PanelDefinition;
import telvabex.catdv.server.restapi.dto.metadata.ViewDefinition;
import telvabex.catdv.server.restapi.dto.metadata.VisibilityRules;
import telvabex.catdv.server.restapi.logic.ViewManager;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SSharedLink;
import telvabex.catdv.shared.SViewDefinition;
import telvabex.catdv.shared.SViewField;
import telvabex.catdv.shared.SViewSet;
import telvabex.catdv.shared.SVisibilityRules;
import telvabex.common.rest.LinkExpiredException;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.PostData;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.ServiceException;
import telvabex.common.rest.StdQueryParams;
import telvabex.common.rest.serialization.JSONArray;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.common.rest.serialization.JSONSerializer;
import telvabex.util.ByRef;
import telvabex.util.StringUtils;

/**
 * Rest API provider for views
 */
public class ViewHandler extends SerializedRequestHandler<CatDVRestRequestContext> {
    /**
     * Marker that getRequestViewDefType returns for forms paths. It is never stored: the form code
     * replaces it with the type from the formType parameter on GET, or from the parent form set on
     * POST.
     */
    private static final int FORM_DEF = -1;

    @Override
    public boolean requiresIdentity(CatDVRestRequestContext context) {
        // An identity is waived only for a GET whose first selector is a shared-link UID. Any
        // other method, and a GET with no selector or an ordinary selector, requires one. For
        // example, GET views/{uid} gives false.
        return (!"GET".equals(context.getRequest().getMethod()) || context.getFirstSelector() == null
                || !SharedLinkData.isSharedLinkUID(context.getFirstSelector()));
    }

    @Override
    protected Object processGet(CatDVRestRequestContext context) throws Exception {
        String first = context.getFirstSelector();
        String[] elements = context.getPathElements();

        // Resolved before any branching, so an unknown first path element fails with not-found.
        int viewDefType = getRequestViewDefType(context);

        // The selectors "current" and a shared-link UID both take the list branch rather than an
        // ID lookup.
        if (first == null || first.equals("current") || SharedLinkData.isSharedLinkUID(first)) {
            // Get views/groups/sets
            StdQueryParams params = new StdQueryParams(context);

            ViewData.ViewIncludeParams includeParams = new ViewData.ViewIncludeParams();
            includeParams.includeBuiltinViews = params.includes("builtin");
            includeParams.includeVisibility = params.includes("visibility");
            includeParams.includeFields = params.includes("fields");
            includeParams.includeFieldDefs = params.includes("fieldDefs");
            includeParams.includePicklists = params.includes("picklists");
            includeParams.includePicklistValues = params.includes("values");

            // The single "invisible" include sets all four widening flags together, so the listing
            // ignores client, group, role and display restrictions.
            boolean ignoreVisibilityRules = params.includes("invisible");
            includeParams.includeAllClients = ignoreVisibilityRules;
            includeParams.includeAllGroups = ignoreVisibilityRules;
            includeParams.includeAllRoles = ignoreVisibilityRules;
            includeParams.includeNotDisplayed = ignoreVisibilityRules;

            // Can be null when the parameter is absent. A shared link overwrites it below.
            Integer catalogGroupID = context.getIntegerParameter("groupID");
            boolean getCurrentForm = (first != null && first.equals("current"));
            if (first != null && SharedLinkData.isSharedLinkUID(first)) {
                // The checks run in order: the link must exist, must not have expired, and must
                // point at an existing clip. The identity is switched only after all three checks
                // pass.
                SSharedLink sharedLink = SharedLinkData.getSharedLink(context, first);
                if (sharedLink == null)
                    throw new NotFoundException(context);
                if (SharedLinkData.hasExpired(sharedLink))
                    throw new LinkExpiredException("Shared link has expired");

                SClip sharedClip = ClipData.getClip(context, sharedLink.clipID, false);
                if (sharedClip == null)
                    throw new NotFoundException(context);

                // Continue the request under the shared link identity
                SharedLinkData.setSharedLinkRequestIdentity(context);

                // Get catalog specified by clip
                SCatalog catalog = CatalogData.getCatalog(context, sharedClip.catalogID, false);
                // The group of the shared clip's catalog replaces any groupID given in the
                // request.
                catalogGroupID = catalog.groupID;
            }

            switch (viewDefType) {
                case SViewDefinition.PANEL_DEF:
                case SViewDefinition.VIEW_DEF:
                    return ViewManager.getViewDefinitions(context, viewDefType, catalogGroupID, includeParams);
                default:
                    // Form definitions are loaded for all groups
                    String formTypeStr = context.getMandatoryParameter("formType");
                    // The form type named in the request supplies the actual viewDefType for the
                    // lookup, in place of FORM_DEF.
                    int formType = ViewManager.getFormType(formTypeStr).viewDefType;
                    viewDefType = formType;

                    // Set after the invisible flag was applied, so form listings always span all
                    // groups.
                    includeParams.includeAllGroups = true;
                    List<BaseViewDefinition> formDefs = ViewManager.getViewDefinitions(context, viewDefType, catalogGroupID,
                            includeParams);

                    // For "current", only the first form definition is returned, or null when
                    // there is none. Otherwise the whole list is returned.
                    return getCurrentForm ? (formDefs.size() > 0 ? formDefs.get(0) : null) : formDefs;
            }
        } else {
            // Get single view definition/set by ID
            if (elements.length >= 2) {
                int viewDefID = context.getFirstSelectorAsInteger();
                BaseViewDefinition viewDef = ViewManager.getViewDefinition(context, viewDefID);
                if (viewDef == null)
                    throw new NotFoundException(context);

                // Exactly three elements ending in "fields" returns the field list, using the type
                // stored on the definition rather than the one from the path.
                if (elements.length == 3 && elements[2].equals("fields")) {
                    // .../views/{id}/fields request
                    return ViewManager.getViewFields(context, viewDefID, viewDef.viewDefType);
                } else {
                    // .../views/{id} request
                    return viewDef;
                }
            } else {
                throw new NotFoundException(context);
            }
        }
    }

    @Override
    protected Object processPost(CatDVRestRequestContext context, PostData postData) throws Exception {
        // Here the path type decides which JSON key names the parent set and how "type" is parsed.
        int viewDefType = getRequestViewDefType(context);

        // Adds a new view/panel
        JSONObject json = postData.getJSONObject();
        String typeStr = json.getString("type");

        SViewSet viewSet = null;
        // The type parsers use this holder to report whether the named type is predefined. It
        // starts false, so a new form definition is never predefined.
        ByRef<Boolean> isPredefinedByRef = new ByRef<Boolean>(false);
        int viewType = -1;

        switch (viewDefType) {
            case SViewDefinition.PANEL_DEF:
                // Each kind reads its parent set from its own key: panelSetID, viewSetID or
                // formSetID.
                viewSet = ViewData.getViewSet(context, json.getMandatoryInteger("panelSetID"));
                viewType = PanelDefinition.getPanelType(typeStr, isPredefinedByRef);
                break;
            case SViewDefinition.VIEW_DEF:
                viewSet = ViewData.getViewSet(context, json.getMandatoryInteger("viewSetID"));
                JSONObject options = json.getJSONObject("options");
                viewType = ViewDefinition.getViewType(typeStr, options, isPredefinedByRef);
                break;
            default:
                viewSet = ViewData.getViewSet(context, json.getMandatoryInteger("formSetID"));
                viewType = SViewDefinition.FORMTYPE_NORMAL;
                // For forms, the stored type is the parent form set's type. It is -1 only when the
                // set is missing, and that case is rejected just below.
                viewDefType = viewSet != null ? viewSet.viewDefType : -1;
                break;
        }
        if (viewSet == null)
            throw new IllegalArgumentException("Parent viewSet missing/invalid");

        // ID -1 marks a new record. saveViewDefinition returns the assigned ID, which must be
        // known before the fields can be saved.
        SViewDefinition viewDef = new SViewDefinition(-1);
        viewDef.viewSetID = viewSet.ID;
        viewDef.viewDefType = viewDefType;
        viewDef.viewType = viewType;
        viewDef.name = json.getString("name");
        viewDef.description = json.getString("description");
        // Order defaults to 0 when absent.
        viewDef.viewDefOrder = json.getInteger("order", 0);
        viewDef.isPredefined = isPredefinedByRef.value;
        // A null previous value means the definition has no visibility rules when the key is
        // omitted.
        viewDef.visibilityRules = convertJsonVisibility(json.getJSONObject("visibility"), null);

        viewDef.ID = ViewData.saveViewDefinition(context, viewDef);

        // Save fields
        int fieldDefType = viewDefType;
        JSONArray json_fields = json.getJSONArray("fields");
        if (json_fields != null)
            saveFields(context, viewDef.ID, json_fields, fieldDefType, false);

        SettingsData.touchPreferenceSettings(context);
        return viewDef.ID;
    }

    @Override
    protected Object processPut(CatDVRestRequestContext context, PostData postData) throws Exception {
        String[] elements = context.getPathElements();

        int viewDefType;
        // The path type is used only to choose the type parser. Fields are saved with the type
        // stored on the definition.
        viewDefType = getRequestViewDefType(context);

        // Updates a view/panel
        Integer viewDefID = context.getFirstSelectorAsInteger();
        if (viewDefID == null)
            throw new IllegalArgumentException("Missing selector");

        SViewDefinition viewDef = ViewData.getViewDefinition(context, viewDefID);
        if (viewDef == null)
            throw new NotFoundException(context);

        // A PUT to {id}/fields takes a JSON array as the body and changes only the fields, leaving
        // the definition's own properties alone.
        if (elements.length == 3 && elements[2].equals("fields")) {
            // Save a new set of view/panel fields
            JSONArray json_fields = postData.getJSONArray();
            saveFields(context, viewDefID, json_fields, viewDef.viewDefType, true);
        } else {
            JSONObject json = postData.getJSONObject();
            // Seeded with the stored flag, so it changes only when a new type is parsed.
            ByRef<Boolean> isPredefinedByRef = new ByRef<Boolean>(viewDef.isPredefined);
            viewDef.ID = viewDefID;

            // Note: viewset ID is not editable here

            if (json.containsKey("type")) {
                String typeStr = json.getString("type");
                // There is no form case, so a "type" key sent for a form is ignored.
                switch (viewDefType) {
                    case SViewDefinition.PANEL_DEF:
                        viewDef.viewType = PanelDefinition.getPanelType(typeStr, isPredefinedByRef);
                        break;
                    case SViewDefinition.VIEW_DEF:
                        JSONObject options = json.getJSONObject("options");
                        viewDef.viewType = ViewDefinition.getViewType(typeStr, options, isPredefinedByRef);
                        break;
                }
            }

            // Keys that are absent keep their stored values, which lets a PUT send a partial
            // update.
            viewDef.name = json.getString("name", viewDef.name);
            viewDef.description = json.getString("description", viewDef.description);
            viewDef.viewDefOrder = json.getInteger("order", viewDef.viewDefOrder);
            viewDef.visibilityRules = convertJsonVisibility(json.getJSONObject("visibility"), viewDef.visibilityRules);
            viewDef.isPredefined = isPredefinedByRef.value;

            ViewData.saveViewDefinition(context, viewDef);

            // Save fields
            JSONArray json_fields = json.getJSONArray("fields");
            if (json_fields != null)
                saveFields(context, viewDefID, json_fields, viewDef.viewDefType, true);
        }
        SettingsData.touchPreferenceSettings(context);

        // The response is the constant 1 whichever branch was taken.
        return 1;
    }

    @Override
    protected Object processDelete(CatDVRestRequestContext context) throws Exception {
        Integer viewDefID = context.getFirstSelectorAsInteger();
        if (viewDefID == null)
            throw new IllegalArgumentException("Missing selector");

        SViewDefinition viewDef = ViewData.getViewDefinition(context, viewDefID);
        if (viewDef == null)
            throw new NotFoundException(context);

        // A return of -1 means the definition still has fields. It is rejected with INUSE, and
        // settings are not touched.
        int retICode = ViewData.deleteViewDefinition(context, viewDefID);
        if (retICode == -1)
            throw new ServiceException("INUSE", "View '" + viewDef.name + "' contains fields and cannot be deleted");
        SettingsData.touchPreferenceSettings(context);
        return retICode;
    }

    /**
     * Maps views, panels or forms from the first path element to a definition type. Any other
     * value throws not-found.
     */
    private int getRequestViewDefType(CatDVRestRequestContext context) throws Exception {
        String[] pathElements = context.getPathElements();
        String requestType = pathElements[0];

        if (requestType.equals("views"))
            return SViewDefinition.VIEW_DEF;
        else if (requestType.equals("panels"))
            return SViewDefinition.PANEL_DEF;
        else if (requestType.equals("forms"))
            return FORM_DEF;
        else
            throw new NotFoundException(context);
    }

    /**
     * A null JSON object returns the previous value unchanged. POST passes null, so it gets no
     * rules, and PUT passes the stored rules, so they are kept.
     */
    private SVisibilityRules convertJsonVisibility(JSONObject jsonObject, SVisibilityRules oldValue) {
        if (jsonObject == null)
            return oldValue;
        return new VisibilityRules(jsonObject).toSVisibilityRules();
    }

    /**
     * Builds one SViewField per array entry and then saves them all in a single call, with update
     * passed through. The entries must be JSON objects.
     */
    private void saveFields(CatDVRestRequestContext context, int viewDefID, JSONArray json_fields, int fieldDefType, boolean update) {
        SViewField[] fields = new SViewField[json_fields.size()];

        // Create an array of SViewFields (ready to save all together)
        for (int i = 0; i < json_fields.size(); i++) {
            JSONObject json_field = (JSONObject) json_fields.get(i);
            SViewField field = new SViewField(-1);
            field.viewDefID = viewDefID;
            // Order comes from array position, so the third entry gets order 2 whatever the client
            // sent.
            field.fieldOrder = i;

            String field_str = json_field.getString("fieldDefID");
            // A numeric string such as "42" sets fieldDefID to 42. Any other string is kept as
            // attributeID. Exactly one of the two is non-null.
            if (StringUtils.isNumber(field_str)) {
                field.fieldDefID = Integer.parseInt(field_str);
                field.attributeID = null;
            } else {
                field.attributeID = field_str;
                field.fieldDefID = null;
            }

            JSONObject json_options = json_field.getJSONObject("options");
            if (json_options != null) {
                try {
                    // Panels and upload forms both store spanTwoColumns and multiline. Panels also
                    // store readOnly and hideIfBlank, and upload forms also store mandatory. Each
                    // flag defaults to false.
                    if (fieldDefType == SViewDefinition.PANEL_DEF || fieldDefType == SViewDefinition.UPLOAD_FORM_DEF) {
                        // Store the 'spanTwoColumns' and 'multiline' options as field properties
                        field.setSpanTwoColumns(json_options.getBoolean("spanTwoColumns", false));
                        field.setMultiline(json_options.getBoolean("multiline", false));

                        if (fieldDefType == SViewDefinition.PANEL_DEF) {
                            // Store additional panel options in the 'readOnly' and 'hideIfBlank' fields
                            field.setReadOnly(json_options.getBoolean("readOnly", false));
                            field.setHideIfBlank(json_options.getBoolean("hideIfBlank", false));
                        }

                        if (fieldDefType == SViewDefinition.UPLOAD_FORM_DEF) {
                            field.setMandatory(json_options.getBoolean("mandatory", false));
                        }
                    }

                    // Remove the options that are stored as field properties
                    json_options.remove("spanTwoColumns");
                    json_options.remove("multiline");
                    json_options.remove("readOnly");
                    json_options.remove("hideIfBlank");
                    json_options.remove("mandatory");

                    // Store any remaining options as JSON string
                    field.options = JSONSerializer.serialise(json_options);
                } catch (Exception ex) {
                    // A failure rejects the request, so no field is saved with partial options.
                    throw new IllegalArgumentException("Invalid field options", ex);
                }
            }
            // A field whose entry has no options object is saved with options left unset.
            fields[i] = field;
        }

        // Save all fields together
        ViewData.saveViewFields(context, viewDefID, fields, update);
    }
}
