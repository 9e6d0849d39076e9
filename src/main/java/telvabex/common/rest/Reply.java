package telvabex.common.rest;

import telvabex.common.rest.serialization.DoNotSerializeIfNull;

/**
 * The envelope of every serialized reply: {status, errorMessage, data}. Status is "OK" on
 * success, else an error code such as AUTH, ERROR, NOTFOUND, INUSE, MODIFIED or BUSY.
 */
public class Reply
{
	public String status;
	@DoNotSerializeIfNull
	public String errorMessage;
	public Object data;

	public Reply(Object data)
	{
		this.status = "OK";
		this.data = data;
	}

	public Reply(String status, String errorMessage, Object data)
	{
		this.status = status;
		this.errorMessage = errorMessage;
		this.data = data;
	}
}
