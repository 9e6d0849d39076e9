package telvabex.catdv.plugin;

/**
 * A context that offers REST API access
 */
public interface ServerContext3 extends ServerContext2 {
	/**
	 * Call the REST API as the current user
	 * @param method "GET", "POST" etc
	 * @param url Relative URL e.g. "/api/current-user"
	 * @param data request body
	 * @return JSON
	 */
	String callRESTAPI(String method, String url, String data) throws Exception;	
}
