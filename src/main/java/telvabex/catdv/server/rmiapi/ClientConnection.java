/*
 * Holds the state of one connected client: its connection details, licence code, request context,
 * worker flags and per-session properties. The helpers derive idle time, a display hostname and
 * feature support from the shared details object.
 */
package telvabex.catdv.server.rmiapi;

import java.util.HashMap;
import java.util.Map;

import telvabex.catdv.shared.SConnection;

public class ClientConnection
{
	public int connectionID;
	public SConnection details;
	public String regCode;
	public RmiRequestContext context;
	public boolean isWorker;
	public boolean ignoreClient; // worker connections that don't count against the client licence
	public String clientVersion; // application version reported by the client
	
	public Map<String,String> sessionProperties = new HashMap<String, String>();
	
	/**
	 * Whole seconds since the last ping, with the fraction dropped; for example 125,900 ms since
	 * lastPinged gives 125.
	 */
	public int getIdleTime() {
     	return (int)((System.currentTimeMillis() - details.lastPinged) / 1000);
	}
	
	public String getHostname() {
		return details.actualHost.equals(details.claimedHost) ? details.actualHost : details.claimedHost + " (" + details.actualHost + ")";
	}
	
	@Override
	public String toString() {
		return (isWorker ? "Worker " : "User ") + details.user + ", connected from " + details.claimedHost +
			" (" + details.actualHost + "), idle for " + getIdleTime() + "s";
	}

    /**
     * clientFeatures is a bit mask, so a feature is supported when any bit of featureCode is set
     * in it; with no details it is never supported.
     */
    public boolean supportsFeature(int featureCode) {
        return details != null && (details.clientFeatures & featureCode) != 0;
    }
}
