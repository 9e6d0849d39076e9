/*
 * One result of a job, kept in the jobResult table. jobID links it to its SJob, and the row holds
 * JSON data and a creation time.
 */
package telvabex.catdv.shared;

import telvabex.common.data.annotations.DbColumn;
import telvabex.common.data.annotations.DbTable;

@DbTable(name = "jobResult", hasSeqNo = false)
public class SJobResult extends ServerObject {

	private static final long serialVersionUID = 1L;

	@DbColumn
	public int jobID;
	/** The result's data, as JSON. */
	@DbColumn
	public String data;
	@DbColumn
	public long createdDate;

	public SJobResult() {
		super(-1);
	}
}
