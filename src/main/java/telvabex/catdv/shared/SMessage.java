package telvabex.catdv.shared;

import java.io.Serializable;

/**
 * A message broadcast to connected clients; toUserID and toGroupID are -1 when it goes to all.
 */
public class SMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	public String message;
	public long timestamp;
	public String fromUser;
	public String fromHost;
	public int toUserID;
	public int toGroupID;
	public int flags;
}
