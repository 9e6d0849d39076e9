package telvabex.catdv.server.restapi;

import telvabex.catdv.server.logic.AnywhereManager;
import telvabex.common.rest.PostData;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.serialization.JSONObject;

/**
 * Small class to implement a few Adobe Anywhere methods.
 * 
 * POST importjobs
 * 
 * A JSON object is posted with the productionID and sessionID properties.
 * The clip list is specified as an array of clip IDs in the clipIDs property.
 * The login-token request parameter is mandatory.
 */
public class AdobeAnywhereHandler extends SerializedRequestHandler<CatDVRestRequestContext> {
	
	@Override
	protected Object processGet(CatDVRestRequestContext context) throws Exception {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Only POST importjobs is served here. Every other method, selector, or a body that is not a
	 * JSON object throws UnsupportedOperationException.
	 */
	@Override
	protected Object processPost(CatDVRestRequestContext context, PostData postData) throws Exception {
		if (context.getFirstSelector() != null && postData.isJSONObject()) {
			if (context.getFirstSelector().equals("importjobs")) {

				// The token is read before the body fields, so a request without it is rejected
				// before the JSON is examined.
				final String login_token = context.getMandatoryParameter("login-token");

				JSONObject json = postData.getJSONObject();
				String productionID = json.getMandatoryString("productionID");
				String sessionID = json.getMandatoryString("sessionID");
				// Unlike productionID and sessionID, clipIDs is not read as mandatory.
				int[] clipIDs = json.getIntArray("clipIDs");
				return AnywhereManager.createImportJob(context, login_token, productionID, sessionID, clipIDs);
			}
		}
		throw new UnsupportedOperationException();
	}
	
	@Override
	protected Object processPut(CatDVRestRequestContext context, PostData postData) throws Exception {
		throw new UnsupportedOperationException();
	}
	
	@Override
	protected Object processDelete(CatDVRestRequestContext context) throws Exception {
		throw new UnsupportedOperationException();
	}
	
	
}
