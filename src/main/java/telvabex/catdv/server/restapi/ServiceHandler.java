/*
 * Serves REST requests for services, converting between the stored SService and the Service DTO
 * through ServiceData. Listing can be narrowed by the serviceType and serviceUID parameters, and a
 * numeric selector fetches one service. Create and update both stamp timestamps, save, and return
 * a Service built from the saved object. Update and delete look the service up first, so an
 * unknown ID yields NotFoundException.
 */
package telvabex.catdv.server.restapi;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.server.data.ServiceData;
import telvabex.catdv.server.restapi.dto.service.Service;
import telvabex.catdv.shared.SService;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.PostData;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.serialization.JSONObject;

public class ServiceHandler extends SerializedRequestHandler<CatDVRestRequestContext>{
	
	@Override
	protected Object processGet(CatDVRestRequestContext context) throws Exception {
		String firstSelector = context.getFirstSelector();
		
		if (firstSelector==null){
			String serviceType = context.getParameter("serviceType");
			String serviceUID = context.getParameter("serviceUID");
			
			// Both filters come straight from the query and are null when absent.
			List<SService> sServices = ServiceData.getServices(context, serviceType, serviceUID);
			List<Service> services = new ArrayList<Service>();
			for(SService sService:sServices) services.add(new Service(sService));
			return services;
		} else {
			int serviceID = context.getFirstSelectorAsInteger();
			SService sService = ServiceData.getService(context, serviceID);
			if (sService==null) throw new NotFoundException(context);
			return new Service(sService);
		}
	}

	@Override
	protected Object processPost(CatDVRestRequestContext context, PostData postData) throws Exception {
		JSONObject jsonService = postData.getJSONObject();
		SService sService = Service.toSService(context, jsonService);		
		// Created and last-modified take the same instant, so a new service starts with them
		// equal.
		sService.createdDate = System.currentTimeMillis();
		sService.lastModifiedDate = sService.createdDate;
		ServiceData.saveService(context, sService);		
		// Returns a DTO of the object just saved rather than the save call's result.
		return new Service(sService);
	}
		
	@Override
	protected Object processPut(CatDVRestRequestContext context, PostData postData) throws Exception {
		
		Integer serviceId = context.getFirstSelectorAsInteger(); 
		if (serviceId == null) throw new IllegalArgumentException("Missing 'serviceId' selector");
		
		SService sService = ServiceData.getService(context, serviceId);
		if (sService==null) throw new NotFoundException(context);

		JSONObject jsonService = postData.getJSONObject();
		// Body changes are applied onto the loaded service before it is saved with a fresh
		// last-modified time.
		Service.applyUpdate(context, jsonService, sService);

		sService.lastModifiedDate = System.currentTimeMillis();
		ServiceData.saveService(context, sService);
		return new Service(sService);
	}

	
	@Override
	protected Object processDelete(CatDVRestRequestContext context) throws Exception {
		
		Integer serviceId = context.getFirstSelectorAsInteger(); 
		if (serviceId == null) throw new IllegalArgumentException("Missing 'serviceId' selector");
		
		SService sService = ServiceData.getService(context, serviceId);
		if (sService==null) throw new NotFoundException(context);
		
		return ServiceData.deleteService(context, serviceId);
	}

}
