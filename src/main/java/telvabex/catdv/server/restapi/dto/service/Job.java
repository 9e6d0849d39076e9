package telvabex.catdv.server.restapi.dto.service;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.restapi.dto.BaseDTO;
import telvabex.catdv.shared.SJob;
import telvabex.catdv.shared.SJobResult;
import telvabex.common.rest.serialization.DoNotSerializeIfNull;
import telvabex.common.rest.serialization.JSONLiteral;
import telvabex.common.rest.serialization.JSONObject;

/**
 * A job for an external service. Its data is JSON of the service's own shape, sent as it is
 * stored. The handler fills in userName and formattedData.
 */
public class Job extends BaseDTO
{
	public String							jobType;
	public String							serviceType;
	public Integer							parentJobID;
	public String							status;
	public int								userID;
	public String							userName;
	public long								createdDate;
	public long								lastModifiedDate;
	public JSONLiteral						data;
	@DoNotSerializeIfNull
	public String							formattedData;
	@DoNotSerializeIfNull
	public List<JobResult>					results;

	public Job(SJob job)
	{
		super(job);
		this.jobType = job.jobType;
		this.serviceType = job.serviceType;
		this.parentJobID = job.parentJobID;
		this.status = job.status;
		this.userID = job.userID;
		this.createdDate = job.createdDate;
		this.lastModifiedDate = job.lastModifiedDate;
		this.data = job.data != null ? new JSONLiteral(job.data) : null;
		if (job.results != null)
		{
			this.results = new ArrayList<JobResult>();
			for (SJobResult result : job.results)
				this.results.add(new JobResult(result));
		}
	}

	/**
	 * The handler sets the owner and dates of the new job.
	 */
	public static SJob toSJob(DataContext context, JSONObject json)
	{
		SJob job = new SJob();
		applyUpdate(context, json, job);
		return job;
	}

	/**
	 * Members missing from the JSON keep their current values.
	 */
	public static void applyUpdate(DataContext context, JSONObject json, SJob job)
	{
		job.jobType = json.getString("jobType", job.jobType);
		job.serviceType = json.getString("serviceType", job.serviceType);
		job.parentJobID = json.getInteger("parentJobID", job.parentJobID);
		job.status = json.getString("status", job.status);
		job.data = json.getJSONLiteral("data", job.data);
	}
}
