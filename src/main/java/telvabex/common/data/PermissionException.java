package telvabex.common.data;

/**
 * The current user lacks a permission the operation needs.
 */
public class PermissionException extends SecurityException {
	private static final long serialVersionUID = 1L;

	public PermissionException(String message) {
		super(message);
	}
}
