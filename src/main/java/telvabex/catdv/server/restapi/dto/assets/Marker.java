/*
 * Carries clip markers both ways. The constructor turns a stored marker's frame numbers into REST
 * timecodes in the clip's timecode format. toSMarker builds a stored marker for a given clip from
 * client JSON and keeps only the frame counts of the timecodes.
 */
package telvabex.catdv.server.restapi.dto.assets;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.restapi.dto.BaseDTO;
import telvabex.catdv.server.restapi.dto.metadata.MetadataFields;
import telvabex.catdv.server.restapi.logic.FieldManager;
import telvabex.catdv.shared.SMarker;
import telvabex.common.rest.serialization.DoNotSerializeIfNull;
import telvabex.common.rest.serialization.JSONObject;

/**
 * A marker on a clip. Its fields belong to object class 3 (marker).
 */
public class Marker extends BaseDTO
{
	public String							name;
	public String							category;
	public String							description;
	public Timecode							in;
	@DoNotSerializeIfNull
	public Timecode							out;
	@DoNotSerializeIfNull
	public MetadataFields					fields;

	public Marker(SMarker marker, short tcFmt)
	{
		super(marker);
		this.name = marker.name;
		this.category = marker.category;
		this.description = marker.description;
		this.in = Timecode.fromRemote(marker.inFrame, tcFmt);
		// A null outFrame leaves out null, and DoNotSerializeIfNull then drops it from the JSON.
		this.out = marker.outFrame != null ? Timecode.fromRemote(marker.outFrame.intValue(), tcFmt) : null;
		this.fields = marker.fields != null ? FieldManager.convertFieldsToMetadataFields(marker.fields, true) : null;
	}

	/**
	 * A marker as a client sends it within a clip. "in" is required.
	 */
	static SMarker toSMarker(DataContext context, int clipID, JSONObject json) throws Exception
	{
		Timecode in = json.getTimecode("in");
		if (in == null)
			throw new Exception("Missing marker 'in' timecode");
		Timecode out = json.getTimecode("out");
		// Only frm is stored from each timecode, so the fmt the client sent is not kept. Out is
		// boxed so that a missing "out" stays null in the stored marker.
		SMarker marker = new SMarker(clipID, json.getString("name"), json.getString("category"), in.frm, out != null ? Integer.valueOf(out.frm) : null, json.getString("description"));
		// Field values are resolved against object class 3, the marker class.
		marker.fields = FieldManager.convertJsonObjectToFields(context, json.getJSONObject("fields"), 3);
		return marker;
	}
}
