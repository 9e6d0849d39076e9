package telvabex.common.rest;

/**
 * A failure that reaches the client as a reply with its own status (for example INUSE or
 * MODIFIED), message and optional data.
 */
public class ServiceException extends Exception
{
	private static final long serialVersionUID = 1L;

	private String status;
	private Object data;

	public ServiceException(String status, String message)
	{
		this(status, message, null);
	}

	public ServiceException(String status, String message, Object data)
	{
		super(message);
		this.status = status;
		this.data = data;
	}

	public String getStatus()
	{
		return status;
	}

	public Object getData()
	{
		return data;
	}
}
