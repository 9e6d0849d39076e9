/*
 * One entry of the audit log as a serializable record: who acted and from which host, what action
 * was taken, and on which object.
 */
package telvabex.catdv.shared;

import java.io.Serializable;

public class SAuditLog implements Serializable {

	private static final long serialVersionUID = 1L;

	public long timestamp;
	public int userID;
	public String logUser;
	public String logHost;
	public String action;
	public String details;
	public short type;
	public int numClips;
	public int objectType;
	public int objectID;
	public String data;
}
