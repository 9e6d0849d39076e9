/*
 * Answers GET requests by passing the required prefix parameter to SuggestionManager.suggest and
 * returning its suggestions as the response.
 */
package telvabex.catdv.server.restapi;

import telvabex.catdv.server.restapi.logic.SuggestionManager;
import telvabex.common.rest.SerializedRequestHandler;

public class SuggestionHandler extends SerializedRequestHandler<CatDVRestRequestContext> {

    @Override
    protected Object processGet(CatDVRestRequestContext context) throws Exception {
        String prefix = context.getMandatoryParameter("prefix");

        return SuggestionManager.suggest(context, prefix);
    }

}
