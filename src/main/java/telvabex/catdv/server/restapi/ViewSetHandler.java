/*
 * Serves REST requests for view, panel and form sets, and picks the kind from the first path
 * element. GET lists sets through ViewManager, optionally including their definitions, or returns
 * one set by ID. POST creates a set from JSON, PUT updates an existing one, and DELETE removes one
 * after checking that it exists, with storage going through ViewData. Panel sets use viewDefType 1
 * and view sets use viewDefType 2, both in the listing and on creation.
 */
package telvabex.catdv.server.restapi;

import telvabex.catdv.server.data.ViewData;
import telvabex.catdv.server.restapi.dto.metadata.ViewSet;
import telvabex.catdv.server.restapi.dto.metadata.VisibilityRules;
import telvabex.catdv.server.restapi.logic.ViewManager;
import telvabex.catdv.shared.SViewSet;
import telvabex.catdv.shared.SVisibilityRules;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.PostData;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.StdQueryParams;
import telvabex.common.rest.serialization.JSONObject;

/**
 * Rest API provider for view, panel and form sets
 */
public class ViewSetHandler extends SerializedRequestHandler<CatDVRestRequestContext> {
    /**
     * Request kinds returned by getRequestType. Any path other than panelsets or formsets counts
     * as a view-set request.
     */
    private static final int VIEWSET_REQUEST = 1;
    private static final int PANELSET_REQUEST = 2;
    private static final int FORMSET_REQUEST = 3;

    @Override
    protected Object processGet(CatDVRestRequestContext context) throws Exception {
        StdQueryParams params = new StdQueryParams(context);
        String first = context.getFirstSelector();
        String[] elements = context.getPathElements();

        int requestType = getRequestType(elements[0]);

        if (first == null) {
            // Get view/panel/form sets

            boolean bViewDefs = (params.includes("views") || params.includes("panels") || params.includes("forms"));
            // Including any one of "views", "panels" or "forms" adds definitions to every listing,
            // whichever kind of set is requested.
            switch (requestType) {
                case PANELSET_REQUEST:
                    // The literal 1 selects panel sets, matching the viewDefType that POST stores
                    // for panelsets.
                    return ViewManager.getViewSets(context, 1, bViewDefs);
                case FORMSET_REQUEST:
                    // Form sets are listed by a separate method, which takes no type argument.
                    return ViewManager.getFormSets(context, bViewDefs);
                case VIEWSET_REQUEST:
                default:
                    // The literal 2 selects view sets and also covers the fallback case.
                    return ViewManager.getViewSets(context, 2, bViewDefs);
            }
        } else {
            // Get viewset/panelset by ID
            int viewSetID = context.getFirstSelectorAsInteger();
            SViewSet viewSet = ViewData.getViewSet(context, viewSetID);
            if (viewSet == null)
                throw new NotFoundException(context);
            // The lookup by ID is the same for every kind of set. The result is wrapped in the
            // ViewSet DTO.
            return new ViewSet(viewSet);
        }
    }

    @Override
    protected Object processPost(CatDVRestRequestContext context, PostData postData) throws Exception {
        String[] elements = context.getPathElements();
        // Only panelsets is distinguished here. Every other path is stored with viewDefType 2.
        boolean bPanels = elements[0].equals("panelsets");

        // Add a viewset/panelset
        JSONObject json = postData.getJSONObject();

        SViewSet viewSet = new SViewSet();
        viewSet.viewDefType = (bPanels ? 1 : 2);
        viewSet.name = json.getString("name");
        viewSet.description = json.getString("description");
        // Order defaults to 0 when absent.
        viewSet.viewSetOrder = json.getInteger("order", 0);
        viewSet.visibilityRules = convertJsonVisibility(json.getJSONObject("visibility"), null);

        // The new ID returned by saveViewSet becomes the response.
        viewSet.ID = ViewData.saveViewSet(context, viewSet);
        return viewSet.ID;
    }

    @Override
    protected Object processPut(CatDVRestRequestContext context, PostData postData) throws Exception {
        // Update a viewset/panelset
        Integer viewSetID = context.getFirstSelectorAsInteger();
        if (viewSetID == null)
            throw new IllegalArgumentException("Missing selector");

        SViewSet viewSet = ViewData.getViewSet(context, viewSetID);
        if (viewSet == null)
            throw new NotFoundException(context);
        JSONObject json = postData.getJSONObject();

        // Absent keys keep their stored values. viewDefType is never changed by an update.
        viewSet.ID = viewSetID;
        viewSet.name = json.getString("name", viewSet.name);
        viewSet.description = json.getString("description", viewSet.description);
        viewSet.viewSetOrder = json.getInt("order", viewSet.viewSetOrder);
        // Visibility rules are replaced only when a visibility object is sent.
        viewSet.visibilityRules = convertJsonVisibility(json.getJSONObject("visibility"), viewSet.visibilityRules);

        // The response is whatever saveViewSet returns for the updated set.
        return ViewData.saveViewSet(context, viewSet);
    }

    @Override
    protected Object processDelete(CatDVRestRequestContext context) throws Exception {
        Integer viewSetID = context.getFirstSelectorAsInteger();
        if (viewSetID == null)
            throw new IllegalArgumentException("Missing selector");

        SViewSet viewSet = ViewData.getViewSet(context, viewSetID);
        if (viewSet == null)
            throw new NotFoundException(context);

        // The response is whatever deleteViewSet returns.
        return ViewData.deleteViewSet(context, viewSetID);
    }

    /**
     * A null JSON object returns the previous value, so POST gets no rules and PUT keeps the
     * stored ones.
     */
    private SVisibilityRules convertJsonVisibility(JSONObject jsonObject, SVisibilityRules oldValue) {
        if (jsonObject == null)
            return oldValue;
        return new VisibilityRules(jsonObject).toSVisibilityRules();
    }

    /**
     * Unknown path values, including viewsets, fall back to VIEWSET_REQUEST rather than raising an
     * error.
     */
    private int getRequestType(String path) {

        if (path.equals("panelsets"))
            return PANELSET_REQUEST;
        else if (path.equals("formsets"))
            return FORMSET_REQUEST;
        else
            return VIEWSET_REQUEST;
    }
}
