package telvabex.catdv.server.restapi.dto.assets;

import telvabex.catdv.server.model.Clip;
import telvabex.catdv.shared.SClip;
import telvabex.util.Timecode;

/**
 * Maps the numeric clip type IDs (rows of the clipTypes table) to the type strings of the REST
 * API: "clip", "subclip", "still", "seq" and "metaclip". An ID missing from the table counts as a
 * clip.
 */
public class ClipType
{
	// The clipTypes rows (create_catdv.sql): 1 Movie, 3 Audio Only, 6 Source Clip, 7 DV Clip, 8 Source (EditDV),
	// 9 Source (OMF), 10 ASF Movie, 12 MXF Clip, 2 Still, 11 RAW Image, 4 Sequence, 5 Metaclip. The first ID of
	// each type string is the one new clips get.
	private static final short[]	TYPE_IDS	= { 1, 3, 6, 7, 8, 9, 10, 12, 2, 11, Clip.SEQUENCE.id, Clip.METACLIP.id };
	private static final String[]	TYPE_NAMES	= { "clip", "clip", "clip", "clip", "clip", "clip", "clip", "clip", "still", "still", "seq", "metaclip" };

	/**
	 * "subclip" is not a stored type: it is a clip whose in and out points lie inside its media.
	 */
	public static String getType(SClip clip, Timecode in, Timecode out, Timecode mediaStart, Timecode mediaEnd)
	{
		return getType(clip.typeID, in.getFrames() > mediaStart.getFrames() || out.getFrames() < mediaEnd.getFrames());
	}

	static String getType(short typeID, boolean withinMedia)
	{
		String type = "clip";
		for (int i = 0; i < TYPE_IDS.length; i++)
		{
			if (TYPE_IDS[i] == typeID)
			{
				type = TYPE_NAMES[i];
			}
		}
		return (type.equals("clip") && withinMedia) ? "subclip" : type;
	}

	/**
	 * All IDs stored for a type string. "subclip" has none of its own.
	 */
	public static short[] getTypeIds(String type)
	{
		int n = 0;
		short[] ids = new short[TYPE_IDS.length];
		for (int i = 0; i < TYPE_IDS.length; i++)
		{
			if (TYPE_NAMES[i].equals(type))
			{
				ids[n++] = TYPE_IDS[i];
			}
		}
		short[] result = new short[n];
		System.arraycopy(ids, 0, result, 0, n);
		return result;
	}

	/**
	 * The ID a new clip of this type is stored with. A missing type or "subclip" gives a plain
	 * clip.
	 */
	public static short getTypeId(String type)
	{
		short[] ids = getTypeIds(type != null ? type : "clip");
		return ids.length > 0 ? ids[0] : TYPE_IDS[0];
	}

	public static String getDisplayName(String type)
	{
		if (type.equals("seq"))
			return "Sequence";
		if (type.equals("metaclip"))
			return "Metaclip";
		if (type.equals("still"))
			return "Still";
		if (type.equals("subclip"))
			return "Subclip";
		return "Clip";
	}
}
