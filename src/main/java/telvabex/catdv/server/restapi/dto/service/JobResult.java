package telvabex.catdv.server.restapi.dto.service;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.restapi.dto.BaseDTO;
import telvabex.catdv.shared.SJobResult;
import telvabex.common.rest.serialization.JSONLiteral;
import telvabex.common.rest.serialization.JSONObject;

/**
 * One result a service reported for a job; its data is JSON of the service's own shape.
 */
public class JobResult extends BaseDTO
{
	public int								jobID;
	public long								createdDate;
	public JSONLiteral						data;

	public JobResult(SJobResult result)
	{
		super(result);
		this.jobID = result.jobID;
		this.createdDate = result.createdDate;
		this.data = result.data != null ? new JSONLiteral(result.data) : null;
	}

	/**
	 * The handler sets the job and date of the new result.
	 */
	public static SJobResult toSJobResult(DataContext context, JSONObject json)
	{
		SJobResult result = new SJobResult();
		applyUpdate(context, json, result);
		return result;
	}

	public static void applyUpdate(DataContext context, JSONObject json, SJobResult result)
	{
		result.data = json.getJSONLiteral("data", result.data);
	}
}
