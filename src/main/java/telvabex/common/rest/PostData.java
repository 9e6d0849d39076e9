package telvabex.common.rest;

import telvabex.common.rest.serialization.JSONArray;
import telvabex.common.rest.serialization.JSONObject;

/**
 * The decoded request body: a JSONObject, a JSONArray, another JSON value, or null when there is
 * no body.
 */
public class PostData
{
	private Object data;

	public PostData(Object data)
	{
		this.data = data;
	}

	public boolean isJSONObject()
	{
		return data instanceof JSONObject;
	}

	public boolean isJSONArray()
	{
		return data instanceof JSONArray;
	}

	/**
	 * Null unless the body is a JSON object.
	 */
	public JSONObject getJSONObject()
	{
		return isJSONObject() ? (JSONObject) data : null;
	}

	/**
	 * Null unless the body is a JSON array.
	 */
	public JSONArray getJSONArray()
	{
		return isJSONArray() ? (JSONArray) data : null;
	}
}
