/*
 * Supplies the SQL repository and the logged-in user's ID.
 */
package telvabex.catdv.server;

import telvabex.catdv.server.sql.SQLRepository;

public interface DataContext {

	SQLRepository getRepository() throws Exception;
	
	int getLoggedInUserId();
}
