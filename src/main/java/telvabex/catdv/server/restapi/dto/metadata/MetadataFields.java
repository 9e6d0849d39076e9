package telvabex.catdv.server.restapi.dto.metadata;

import telvabex.common.rest.serialization.JSONObject;

/**
 * Field values by field identifier. A multi-value field holds a String[].
 */
public class MetadataFields extends JSONObject
{
}
