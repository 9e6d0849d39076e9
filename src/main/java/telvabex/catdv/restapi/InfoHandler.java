/*
 * Handles GET requests for server information, choosing by the first path selector between general
 * server info, database info, session info and named property values.
 */
package telvabex.catdv.restapi;

import telvabex.catdv.restapi.logic.CatDVRequestContext;
import telvabex.catdv.restapi.logic.ServerInfoManager;
import telvabex.catdv.restapi.logic.SessionManager;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.SerializedRequestHandler;

public class InfoHandler extends SerializedRequestHandler<CatDVRequestContext> {
	
	@Override
    public boolean requiresIdentity(CatDVRequestContext context) {
		// Only the sessions selector requires an identity; every other selector returns false
		// here.
		return "sessions".equals(context.getFirstSelector());	
	}

	@Override
	protected Object processGet(CatDVRequestContext context) throws Exception 
	{
		if (context.getFirstSelector() == null) {
			// The optional "details" parameter, false by default, controls how much server info is
			// returned.
			return ServerInfoManager.getServerInfo(context, context.getBooleanParameter("details", false));
		}
		else if (context.getFirstSelector().equals("database")) {
			return ServerInfoManager.getDatabaseInfo(context);
		}
		else if (context.getFirstSelector().equals("sessions")) {
			return SessionManager.getSessionInfo();
		}
		else if (context.getFirstSelector().equals("properties") && context.getPathElements().length > 2) {
		
			String propertySelector = context.getPathElements()[2];
			
			// A bracketed selector is a list: the first and last characters are dropped and the
			// rest is split on commas, so "[a,b]" asks for properties a and b.
			if (propertySelector.startsWith("[")) {
				String[] propertyNames = propertySelector.substring(1, propertySelector.length() - 1).split(",");
				return ServerInfoManager.getPropertyValues(context, propertyNames);				
			} else {
				return ServerInfoManager.getPropertyValue(context, propertySelector);
			}
		}
		
		throw new NotFoundException(context);
			
	}
	
}
