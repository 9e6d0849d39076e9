/*
 * Moves external service records between the stored SService and the REST shape. The constructor
 * copies a stored service out. toSService builds an empty SService and fills it through
 * applyUpdate, the same method used for edits.
 */
package telvabex.catdv.server.restapi.dto.service;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.restapi.dto.BaseDTO;
import telvabex.catdv.shared.SService;
import telvabex.common.rest.serialization.JSONObject;

/**
 * An external service that takes jobs. jobDataDesc is the HTML template that formats its jobs'
 * data.
 */
public class Service extends BaseDTO
{
	public String							serviceType;
	public String							serviceUID;
	public String							jobDataDesc;
	public long								createdDate;
	public long								lastModifiedDate;

	public Service(SService service)
	{
		super(service);
		this.serviceType = service.serviceType;
		this.serviceUID = service.serviceUID;
		this.jobDataDesc = service.jobDataDesc;
		this.createdDate = service.createdDate;
		this.lastModifiedDate = service.lastModifiedDate;
	}

	/**
	 * The handler sets the dates of the new service.
	 */
	public static SService toSService(DataContext context, JSONObject json)
	{
		SService service = new SService();
		// The new service holds only what the JSON gives; its ID and dates are not set here.
		applyUpdate(context, json, service);
		return service;
	}

	/**
	 * Keys missing from the JSON keep their current values. Only the three string members are ever
	 * read, so dates and ID cannot be changed through JSON.
	 */
	public static void applyUpdate(DataContext context, JSONObject json, SService service)
	{
		service.serviceType = json.getString("serviceType", service.serviceType);
		service.serviceUID = json.getString("serviceUID", service.serviceUID);
		// The template string is stored as given, without any check of its HTML.
		service.jobDataDesc = json.getString("jobDataDesc", service.jobDataDesc);
	}
}
