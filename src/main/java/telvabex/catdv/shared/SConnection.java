package telvabex.catdv.shared;

import java.io.Serializable;

/**
 * Details of a client connection: what the client says about itself and what the server records.
 */
public class SConnection implements Serializable {

	private static final long serialVersionUID = 1L;

	public String user;
	/** The host name the client gives. */
	public String claimedHost;
	/** The host the connection really comes from. */
	public String actualHost;
	public String appVer;
	/** Bit mask of the features the client supports. */
	public long clientFeatures;
	public String catdvUser;
	public long created;
	public long lastPinged;
	public long lastUsed;

	public SConnection(String user, String claimedHost, String appVer, long clientFeatures) {
		this.user = user;
		this.claimedHost = claimedHost;
		this.appVer = appVer;
		this.clientFeatures = clientFeatures;
	}

	public boolean sameHost(SConnection other) {
		return equal(actualHost, other.actualHost) && equal(claimedHost, other.claimedHost);
	}

	public boolean sameHostAndUser(SConnection other) {
		return sameHost(other) && equal(user, other.user);
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
