package telvabex.catdv.server.restapi.dto;

import telvabex.catdv.shared.ServerObject;

/**
 * Base of the REST objects that stand for a stored server object: they carry its ID.
 */
public class BaseDTO
{
	public int								ID;

	public BaseDTO(ServerObject serverObject)
	{
		this.ID = serverObject.ID;
	}
}
