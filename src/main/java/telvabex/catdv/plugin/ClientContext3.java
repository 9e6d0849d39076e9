/*
 * Adds the client's role and a call into the REST API.
 */
package telvabex.catdv.plugin;

public interface ClientContext3 extends ClientContext2 {
	int getRoleID();
	String getRoleName();
	String callRESTAPI(String method, String url, String input) throws Exception;
}
