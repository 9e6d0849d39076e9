/*
 * Per-request DataContext for the JSP tags. It loads server settings when constructed, opens an
 * SQLRepository only when first asked for it, and closes it in dispose. Callers create one, use
 * getRepository, and call dispose in a finally block; a getRepository after dispose opens a new
 * connection. The other DataContext answers are mostly fixed values describing a JSP client.
 */
package telvabex.catdv.servlet;

import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.logic.ServerSettings;

public class ServletRequestContext implements DataContext {

	private ServletContext servletContext;
	private HttpServletRequest request;
	private HttpServletResponse response;
	
	private SQLRepository repository;

	private int currentUserId = -1;
	private String currentUserName = null;
	private Integer currentUsersRoleID = null;


	public ServletRequestContext(ServletContext servletContext, HttpServletRequest request, HttpServletResponse response) throws Exception {
		ServerSettings.load(servletContext);
	    this.servletContext = servletContext;
		this.request = request;
		this.response = response;
		repository = null;
    }

	public ServletRequestContext(PageContext pageContext) {
		ServerSettings.load(pageContext.getServletContext());

		servletContext = pageContext.getServletContext();
		request = (HttpServletRequest) pageContext.getRequest();
		response = (HttpServletResponse) pageContext.getResponse();
		repository = null;
    }


	@Override
	public SQLRepository getRepository() throws RuntimeException {
		// The first call opens the repository and makes the user named by the web.user system
		// property current. Later calls reuse the same repository until dispose.
		if ( repository == null ) {
			repository = SQLRepository.newInstance(ServerSettings.getDatabaseUrl(), "LiveHTML", "localhost", true, ServerSettings.getServerEdition());
			repository.setCurrentUser(repository.getUser(System.getProperty("web.user")), false);
		}
		return repository;
	}

	@Override
	public void dispose() {
		if ( repository != null ) {
			try {
				repository.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			// The field is cleared even when close fails, so the next getRepository opens a fresh
			// repository.
			repository = null;
		}
	}


	//
	// DataContext implementation
	//

	@Override
	public int getCurrentUserID() {
		return currentUserId;
	}


	@Override
	public String getCurrentUserName() {
		// Returns an empty string until setCurrentUser supplies a name.
		return currentUserName != null ? currentUserName : "";
	}


	public void setCurrentUser(int userID, String userName) {
		this.currentUserId = userID;
		this.currentUserName = userName;
		// Also makes the user current in the repository, opening it first if needed.
		getRepository().setCurrentUser(userID, true);
	}

	@Override
	public Integer getCurrentUsersRoleID() {
		// Nothing in this class assigns this field, so it stays null here.
		return currentUsersRoleID;
	}


	@Override
	public int getCurrentGroupID() {
		return -1;
	}


	@Override
	public boolean clientSupportsNewMetadataModel() {
		return false;
	}


	@Override
	public boolean clientSupportsNewMarkerModel() {
		return false;
	}


	@Override
	public boolean clientSupportsFeature(int featureCode) {
		return false;
	}


	@Override
	public String getCurrentClient() {
		return "JSP";
	}


	@Override
	public String getSessionProperty(String name) {
		 return null;
	}


	@Override
	public void setSessionProperty(String name, String value) {
	}

}
