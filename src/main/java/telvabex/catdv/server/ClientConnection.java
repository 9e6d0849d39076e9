/*
 * Holds one client's session: its connection details, the SQL delegate that serves its requests,
 * and worker or ignored flags. Idle time and the description are derived from details.lastPinged.
 */
package telvabex.catdv.server;

import telvabex.catdv.server.sql.SQLDelegate;
import telvabex.catdv.shared.SConnection;

/**
 * Models connection between a client and a server. 
 */
public class ClientConnection {
    int connectionID;
    public SConnection details;
    String regCode;
    public SQLDelegate server;
    boolean isWorker, ignoreClient;

    /**
     * Whole seconds since the last ping, truncated; e.g. 2500 ms gives 2.
     */
    public int getIdleTime() {
        return (int)((System.currentTimeMillis()-details.lastPinged)/1000);
    }

    public String toString() {
        return (isWorker ? "Worker " : "User ")+details.user+", connected from "+details.claimedHost+" ("+details.actualHost+"), idle for "+getIdleTime()+"s";
    }
}
