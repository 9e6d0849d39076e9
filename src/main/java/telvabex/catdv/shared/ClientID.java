/*
 * Serializable identity of a connected client: user, host and connection number, plus a connection
 * time and a public key that the three-argument constructor sets to -1 and null. toString shows
 * only user@host, so two connections of one user from one host print alike.
 */
package telvabex.catdv.shared;

import java.io.Serializable;

/**
 * Identifies a connected client by user, host and connection.
 */
public class ClientID implements Serializable
{
	static final long serialVersionUID = -7375073189698834494L;

	public String user;
	public String host;
	public int connectionID;
	
	public long connectionTime;
	public String publicKey;
	
	public ClientID(String user, String host, int connectionID, long connectionTime, String publicKey) {
	    this.user = user;
	    this.host = host;
	    this.connectionID = connectionID;
	    this.connectionTime = connectionTime;
	    this.publicKey = publicKey;
	}
	
	public ClientID(String user, String host, int connectionID) {
	    this(user, host, connectionID, -1, null);
	}
	
	public String toString() {
		return user + "@" + host;
	}
}
