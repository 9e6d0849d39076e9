package telvabex.catdv.server.restapi;

import telvabex.catdv.server.data.AuditLog;
import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.server.data.SharedLinkData;
import telvabex.catdv.server.model.MediaStorePath;
import telvabex.catdv.server.plugin.PluginFramework;
import telvabex.catdv.server.restapi.logic.ServerInfoManager;
import telvabex.catdv.server.restapi.logic.SessionManager;
import telvabex.catdv.shared.SVisibilityRules;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.PostData;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.ServiceException;
import telvabex.common.rest.serialization.JSONObject;

public class InfoHandler extends SerializedRequestHandler<CatDVRestRequestContext>
{
/*	#/info - get general server info
	#/info/database - get database info
	#/info/properties/:propertyName - get server property
	#/info/properties/[propName1,propName2,propName3] - get multiple server properties
	#/info/sessions - get current sessions
	#/info/clientTypes - get client types
	#/info/sharedlinkPeriods - get the built-in durations and their textual equivalents for shared links
	#/info/logCategories - get audit log category descriptions
	#/info/plugins - get plugin configurations */

	@Override
	public boolean requiresIdentity(CatDVRestRequestContext context)
	{
		return context.getRequestMethod() != 1;
	}

	@Override
	protected Object processGet(CatDVRestRequestContext context) throws Exception
	{
		String firstSelector = context.getFirstSelector();
		String[] pathElements = context.getPathElements();
		return processInfoRequest(context, firstSelector, pathElements);
	}
	
	public Object processInfoRequest(CatDVRestRequestContext context, String firstSelector, String[] pathElements) throws Exception
	{
		if (firstSelector==null)
		{
			return ServerInfoManager.getServerInfo(context, context.getBooleanParameter("details", false));
		}

		// #/info/database - get database info
		else if (firstSelector.equals("database"))
		{
			return ServerInfoManager.getDatabaseInfo(context);
		}
	
		// #/info/sessions - get current sessions
		else if (firstSelector.equals("sessions"))
		{
			if (!context.hasValidIdentity()) throw new ServiceException("AUTH","Authentication Required",null);
			return SessionManager.getSessionInfo();
		}

		// #/info/properties/propName - get server property
		// #/info/properties/[propName1,propName2,propName3] - get multiple server properties
		else if (firstSelector.equals("properties") && pathElements.length > 2)
		{
			String propertySelector = pathElements[2];
			
			// #/info/properties/[propName1,propName2,propName3] - get multiple properties
			if (propertySelector.startsWith("["))
			{
				String[] propertyNames = propertySelector.substring(1,propertySelector.length()-1).split(",");
				return ServerInfoManager.getPropertyValues(context, propertyNames);
			}

			// #/info/properties/propName - get individual property
			else
			{
				return ServerInfoManager.getPropertyValue(context, propertySelector);
			}
		}

		// #/info/clientTypes - get client types
		else if (firstSelector.equalsIgnoreCase("clientTypes"))
		{
			return SVisibilityRules.Clients;
		}

		// #/info/sharedlinkPeriods - get the built-in durations and their textual equivalents for shared links
		else if (firstSelector.equalsIgnoreCase("sharedlinkPeriods"))
		{
			return SharedLinkData.getSharedLinkPeriods();
		}

		else if (firstSelector.equalsIgnoreCase("logCategories"))
		{
			return AuditLog.getCategories();
		}

		else if (firstSelector.equalsIgnoreCase("mediaStore") && pathElements.length == 3)
		{
			String nextSelector = pathElements[2];
			if (nextSelector.equalsIgnoreCase("mediaTypes"))
			{
				return MediaStorePath.MediaTypes;
			}
			else if (nextSelector.equalsIgnoreCase("targets"))
			{
				return MediaStorePath.Targets;
			}
		}
		else if (firstSelector.equalsIgnoreCase("plugins"))
		{
			return PluginFramework.getSharedInstance().getPluginSummary();
		}

		throw new NotFoundException(context);
	}

	@Override
	protected Object processPut(CatDVRestRequestContext context, PostData postObject)
			throws Exception
	{
		// #/info/properties/:propertyName - update server properties
		if ("properties".equals(context.getFirstSelector()))
		{
			PermissionsData.checkIsSysAdmin(context, -1, "change server properties");
			JSONObject jsonProperties = postObject.getJSONObject();
			for (String memberName : jsonProperties.getMemberNames())
			{
				ServerInfoManager.setPropertyValue(memberName, jsonProperties.getString(memberName));
			}
			
			return true;
		}
		
		throw new NotFoundException(context);
	}
}
