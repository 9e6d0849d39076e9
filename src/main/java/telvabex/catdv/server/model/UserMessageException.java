package telvabex.catdv.server.model;

/**
 * An error whose message is meant for the user as it stands.
 */
public class UserMessageException extends Exception {

	private static final long serialVersionUID = 1L;

	public UserMessageException(String message) {
		super(message);
	}
}
