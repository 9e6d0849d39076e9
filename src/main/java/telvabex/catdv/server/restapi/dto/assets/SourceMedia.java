/*
 * Converts a media file record both ways. The constructor turns stored frames into timecodes in
 * the media's format and renames members: file becomes filePath, mtime becomes modifiedDate, and
 * video and audio become videoFormat and audioFormat. toSourceMedia and
 * applyJsonUpdatesToSourceMedia read client JSON back; each member keeps its current value when
 * its key is absent. formatAspectRatio renders a numeric ratio as display text.
 */
package telvabex.catdv.server.restapi.dto.assets;

import java.util.Locale;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.restapi.dto.BaseDTO;
import telvabex.catdv.server.restapi.dto.metadata.MetadataFields;
import telvabex.catdv.server.restapi.logic.FieldManager;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.common.rest.serialization.DoNotSerializeIfNull;
import telvabex.common.rest.serialization.JSONObject;

/**
 * REST form of a clip's media file. Its metadata fields belong to object class 4 (media).
 */
public class SourceMedia extends BaseDTO
{
	public String							filePath;
	public String							tape;
	public Timecode							start;
	public Timecode							end;
	public long								size;
	public long								modifiedDate;
	public Float							aspectRatio;
	public String							videoFormat;
	public String							audioFormat;
	public String							archiveStatus;
	public boolean							isMediaAvailable;
	@DoNotSerializeIfNull
	public String[]							altPaths;
	@DoNotSerializeIfNull
	public String							proxyPath;
	@DoNotSerializeIfNull
	public MetadataFields					metadata;
	@DoNotSerializeIfNull
	public String							userData;

	/**
	 * includeMetadata adds the media's fields, or the legacy user data for older clients.
	 */
	public SourceMedia(SSourceMedia media, boolean includeMetadata)
	{
		super(media);
		this.filePath = media.file;
		this.tape = media.tape;
		this.start = Timecode.fromRemote(media.start, media.tcFmt);
		this.end = Timecode.fromRemote(media.end, media.tcFmt);
		this.size = media.size;
		this.modifiedDate = media.mtime;
		// 0 means the aspect ratio is not known.
		this.aspectRatio = media.aspectRatio != 0 ? Float.valueOf(media.aspectRatio) : null;
		this.videoFormat = media.video;
		this.audioFormat = media.audio;
		this.archiveStatus = media.archiveStatus;
		if (includeMetadata)
		{
			this.metadata = media.fields != null ? FieldManager.convertFieldsToMetadataFields(media.fields, true) : null;
			this.userData = media.userData;
		}
	}

	/**
	 * An ID missing from the JSON gives -1, which marks new media.
	 */
	public static SSourceMedia toSourceMedia(DataContext context, JSONObject json) throws Exception
	{
		SSourceMedia media = new SSourceMedia(json.getInt("ID", -1));
		applyJsonUpdatesToSourceMedia(context, media, json);
		return media;
	}

	public static void applyJsonUpdatesToSourceMedia(DataContext context, SSourceMedia media, JSONObject json) throws Exception
	{
		media.file = json.getString("filePath", media.file);
		media.tape = json.getString("tape", media.tape);
		// The start timecode also sets the media's timecode format, so start and end are stored as
		// frames of that format. An "end" sent without "start" keeps the current format.
		Timecode start = json.getTimecode("start");
		if (start != null)
		{
			media.start = start.frm;
			media.tcFmt = start.fmt;
		}
		Timecode end = json.getTimecode("end");
		if (end != null)
			media.end = end.frm;
		media.size = json.getLong("size", media.size);
		media.mtime = json.getLong("modifiedDate", media.mtime);
		// The stored ratio is the fallback, so a missing key keeps it. The JSON value is read as a
		// double and narrowed to float.
		media.aspectRatio = (float)json.getDouble("aspectRatio", media.aspectRatio);
		media.video = json.getString("videoFormat", media.video);
		media.audio = json.getString("audioFormat", media.audio);
		media.archiveStatus = json.getString("archiveStatus", media.archiveStatus);
		// Metadata updates are resolved against object class 4, the media class.
		media.fields = FieldManager.applyUpdatesToFields(context, media.fields, json.getJSONObject("metadata"), 4);
	}

	/**
	 * For example 1.7777778 gives "16:9" and 1.85 gives "1.85:1".
	 */
	public static String formatAspectRatio(float aspectRatio)
	{
		// Known ratios are tried in this order, and the first one within 0.001 wins. For example,
		// 4/3 is about 1.33333, and |1.334 - 1.33333| is about 0.00067, so 1.334 gives "4:3".
		int[][] ratios = { { 4, 3 }, { 16, 9 }, { 1, 1 }, { 3, 2 }, { 21, 9 } };
		for (int[] ratio : ratios)
		{
			if (Math.abs(aspectRatio - (float)ratio[0] / ratio[1]) < 0.001f)
				return ratio[0] + ":" + ratio[1];
		}
		// Locale.ROOT keeps the decimal separator a dot whatever the server's default locale is.
		// For example, 2.39 gives "2.39:1", and the value is rounded to two places.
		return String.format(Locale.ROOT, "%.2f:1", aspectRatio);
	}
}
