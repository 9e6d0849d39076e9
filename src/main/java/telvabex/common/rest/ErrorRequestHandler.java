package telvabex.common.rest;

/**
 * Answers every call with the same error status and message, for example AUTH when a login is
 * needed.
 */
public class ErrorRequestHandler<C extends RestRequestContext> extends SerializedRequestHandler<C>
{
	private String status;
	private String errorMessage;

	public ErrorRequestHandler(String status, String errorMessage)
	{
		this.status = status;
		this.errorMessage = errorMessage;
	}

	@Override
	public boolean requiresIdentity(C context)
	{
		return false;
	}

	@Override
	public Reply getReply(C context, Object postData)
	{
		return new Reply(status, errorMessage, null);
	}
}
