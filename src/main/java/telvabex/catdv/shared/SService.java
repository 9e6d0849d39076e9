/*
 * Maps one row of the service table through its DbColumn fields, with ID and seq inherited from
 * ServerObject. The no-argument constructor leaves ID at -1, so it must be set before
 * insertObject, which writes every mapped column.
 */
package telvabex.catdv.shared;

import telvabex.common.data.annotations.DbColumn;
import telvabex.common.data.annotations.DbTable;

@DbTable(name = "service", hasSeqNo = false)
public class SService extends ServerObject {

	private static final long serialVersionUID = 1L;

	@DbColumn
	public String serviceType;
	@DbColumn
	public String serviceUID;
	/** HTML template that shows the data of this service's jobs. */
	@DbColumn
	public String jobDataDesc;
	@DbColumn
	public long createdDate;
	@DbColumn
	public long lastModifiedDate;

	public SService() {
		super(-1);
	}
}
