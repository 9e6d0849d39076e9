/*
 * A job in the job table with its type, service, status, owner, JSON data and times. parentJobID
 * links jobs into a tree, and the results list is not a column.
 */
package telvabex.catdv.shared;

import java.util.List;

import telvabex.common.data.annotations.DbColumn;
import telvabex.common.data.annotations.DbTable;

@DbTable(name = "job", hasSeqNo = false)
public class SJob extends ServerObject {

	private static final long serialVersionUID = 1L;

	@DbColumn
	public String jobType;
	@DbColumn
	public String serviceType;
	/** Null for a top-level job. */
	@DbColumn
	public Integer parentJobID;
	@DbColumn
	public String status;
	@DbColumn
	public int userID;
	/** The job's data, as JSON. */
	@DbColumn
	public String data;
	@DbColumn
	public long createdDate;
	@DbColumn
	public long lastModifiedDate;

	public List<SJobResult> results;

	public SJob() {
		super(-1);
	}
}
