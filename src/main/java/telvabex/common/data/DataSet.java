package telvabex.common.data;

import java.util.ArrayList;

import telvabex.common.rest.serialization.JSONObject;

/**
 * A list of JSON objects.
 */
public class DataSet extends ArrayList<JSONObject> {

	private static final long serialVersionUID = 1L;

	/**
	 * Create an empty dataset
	 */
	DataSet() {}

	/**
	 * Create a dataset with items.
	 */
	DataSet(JSONObject[] items) {
		// Items are added in array order, nulls included.
		for (JSONObject item : items) add(item);
	}
}
