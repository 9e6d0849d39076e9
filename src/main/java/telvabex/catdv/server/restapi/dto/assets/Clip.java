/*
 * Converts clips between the server's SClip and REST JSON. The constructor copies an SClip into
 * this form: optional IDs and dates become null when unset, and every timecode uses the clip's own
 * format. toSClip builds a new SClip and requires catalogID and an in timecode, while
 * applyJsonUpdatesToSClip changes only the members the JSON contains. Both run the same helpers
 * for in and out points, markers and user fields. The isNewClip flag and the two metadata models
 * decide the defaults.
 */
package telvabex.catdv.server.restapi.dto.assets;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.restapi.dto.BaseDTO;
import telvabex.catdv.server.restapi.dto.metadata.MetadataFields;
import telvabex.catdv.server.restapi.logic.FieldManager;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SMarker;
import telvabex.common.rest.serialization.DoNotSerializeIfNull;
import telvabex.common.rest.serialization.JSONArray;
import telvabex.common.rest.serialization.JSONObject;

/**
 * REST form of a clip. FilterManager and ClipSorter read these fields by name, so they must keep
 * their names and types. The static methods turn the JSON a client sends into an SClip.
 */
public class Clip extends BaseDTO
{
	public String							name;
	public String							type;
	public int								catalogID;
	public ClipCatalog						catalog;
	public int								userID;
	public String							userName;
	/**
	 * An Integer rather than an int, so a clip without media shows null here.
	 */
	public Integer							sourceMediaID;
	public SourceMedia						media;
	public Integer							importSourceID;
	public ImportSource						importSource;
	public Integer							posterID;
	public int[]							thumbnailIDs;
	public boolean							isEditable;

	public String							tape;
	public String							tapeInfoRef;
	public TapeInfo							tapeInfo;
	public String							bin;
	public String							notes;
	public String							status;
	public String							format;
	public String							clipref;
	public short							rating;
	public short							orientation;
	public boolean							marked;
	public boolean							hidden;
	public Long								recordedDate;
	public Long								modifiedDate;

	public Timecode							in;
	public Timecode							out;
	public Timecode							duration;
	public Timecode							in2;
	public Timecode							out2;
	public Timecode							duration2;

	@DoNotSerializeIfNull
	public String							history;
	@DoNotSerializeIfNull
	public Marker[]							markers;
	@DoNotSerializeIfNull
	public MetadataFields					userFields;
	@DoNotSerializeIfNull
	public SequenceItem[]					seqItems;
	@DoNotSerializeIfNull
	public Clip[]							members;

	/**
	 * The caller fills in isEditable, user fields, thumbnails, import source, tape info, sequence
	 * items and members.
	 */
	public Clip(SClip clip, ClipCatalog catalog, SourceMedia media, String userName, boolean includeHistory, boolean includeMarkers, int apiVersion)
	{
		super(clip);
		this.name = clip.name;
		// A clip is a subclip when its in and out points lie inside its media.
		this.type = ClipType.getType(clip.typeID, media != null && (clip.inFrame > media.start.frm || clip.outFrame < media.end.frm));
		this.catalogID = clip.catalogID;
		this.catalog = catalog;
		this.userID = clip.userID;
		this.userName = userName;
		// Media and import source IDs of zero or less become null. For posterID only -1 becomes
		// null, so 0 is kept.
		this.sourceMediaID = clip.sourceMediaID > 0 ? Integer.valueOf(clip.sourceMediaID) : null;
		this.media = media;
		this.importSourceID = clip.importSourceID > 0 ? Integer.valueOf(clip.importSourceID) : null;
		this.posterID = clip.posterID != -1 ? Integer.valueOf(clip.posterID) : null;

		this.tape = clip.tape;
		this.tapeInfoRef = clip.tapeInfo;
		this.bin = clip.bin;
		this.notes = clip.notes;
		this.status = clip.status;
		this.format = clip.format;
		this.clipref = clip.clipref;
		this.rating = clip.rating;
		this.orientation = clip.orientation;
		this.marked = clip.mark;
		this.hidden = clip.hidden;
		// Uses the later of the two dates. For example, recDate 0 and a positive dvRecdate give
		// dvRecdate.
		long recorded = Math.max(clip.recDate, clip.dvRecdate);
		this.recordedDate = recorded > 0 ? Long.valueOf(recorded) : null;
		this.modifiedDate = clip.modifyDate > 0 ? Long.valueOf(clip.modifyDate) : null;

		this.in = Timecode.fromRemote(clip.inFrame, clip.tcFmt);
		this.out = Timecode.fromRemote(clip.outFrame, clip.tcFmt);
		this.duration = Timecode.fromRemote(clip.outFrame - clip.inFrame, clip.tcFmt);
		// -1 marks a clip without secondary in and out points.
		if (clip.in2Frame != -1 && clip.out2Frame != -1)
		{
			// The in2, out2 and duration2 members stay null unless both secondary points are set.
			this.in2 = Timecode.fromRemote(clip.in2Frame, clip.tcFmt);
			this.out2 = Timecode.fromRemote(clip.out2Frame, clip.tcFmt);
			this.duration2 = Timecode.fromRemote(clip.out2Frame - clip.in2Frame, clip.tcFmt);
		}

		if (includeHistory)
			this.history = clip.history;
		// markers stays null, and is omitted from the JSON, when markers were not asked for or the
		// clip has none.
		if (includeMarkers && clip.markers != null)
		{
			this.markers = new Marker[clip.markers.length];
			for (int i = 0; i < clip.markers.length; i++)
				this.markers[i] = new Marker(clip.markers[i], clip.tcFmt);
		}
	}

    public static SClip toSClip(DataContext context, int clipId, JSONObject jsonClip) throws Exception
    {
        SClip clip = new SClip(clipId);

        // catalogID must be present; the other members have defaults.
        clip.catalogID = jsonClip.getMandatoryInteger("catalogID");
        clip.name = jsonClip.getString("name");
        // The client sends the type by name, and it is mapped back to a type ID.
        clip.typeID = ClipType.getTypeId(jsonClip.getString("type"));

        clip.tape = jsonClip.getString("tape");
        clip.bin = jsonClip.getString("bin");
        clip.notes = jsonClip.getString("notes");

        clip.mark = jsonClip.getBoolean("marked", false);
        clip.rating = (short)jsonClip.getInt("rating", 0);
        clip.status = jsonClip.getString("status");
        clip.clipref = jsonClip.getString("clipref", "TODO");

        // Uses the client's modifiedDate when one is sent, otherwise the current time.
        clip.modifyDate = jsonClip.getLong("modifiedDate", System.currentTimeMillis());
        clip.sourceMediaID = jsonClip.getInt("sourceMediaID", -1);
        clip.importSourceID = jsonClip.getInt("importSourceID", -1);
        clip.posterID = jsonClip.getInt("posterID", -1);

        clip.eventID = -1;

        convertJsonInOut(clip, jsonClip, true);

        convertJsonEventMarkers(context, clip, jsonClip);

        convertJsonUserFields(context, clip, jsonClip);

        return clip;
    }

    /**
     * For clip updates, we apply the values from the JSON object to the existing
     * SClip, but only for those JSON fields that are present.
     */
    public static SClip applyJsonUpdatesToSClip(DataContext context, SClip clip, JSONObject jsonUpdatedClip) throws Exception
    {
        // Each member falls back to the clip's current value. catalogID, type and the media,
        // import source and poster IDs cannot be changed here.
        clip.name = jsonUpdatedClip.getString("name", clip.name);
        clip.tape = jsonUpdatedClip.getString("tape", clip.tape);
        clip.bin = jsonUpdatedClip.getString("bin", clip.bin);
        clip.notes = jsonUpdatedClip.getString("notes", clip.notes);

        clip.mark = jsonUpdatedClip.getBoolean("marked", clip.mark);
        clip.rating = (short)jsonUpdatedClip.getInt("rating", clip.rating);
        clip.status = jsonUpdatedClip.getString("status", clip.status);
        clip.clipref = jsonUpdatedClip.getString("clipref", clip.clipref);

        // Always the current time; a client modifiedDate is ignored on update.
        clip.modifyDate = System.currentTimeMillis();

        convertJsonInOut(clip, jsonUpdatedClip, false);

        convertJsonEventMarkers(context, clip, jsonUpdatedClip);

        convertJsonUserFields(context, clip, jsonUpdatedClip);

        return clip;
    }

    private static void convertJsonInOut(SClip clip, JSONObject jsonClip, boolean isNewClip) throws Exception
    {
        Timecode inTC = jsonClip.getTimecode("in");
        if (inTC != null)
        {
            // The in timecode alone sets tcFmt. The out and secondary timecodes contribute only
            // their frame counts.
            clip.tcFmt = inTC.fmt;
            clip.inFrame = inTC.frm;
        }
        else if (isNewClip)
        {
            // A new clip must have an in point. On an update a missing in leaves both tcFmt and
            // inFrame unchanged.
            throw new Exception("Missing 'in' timecode");
        }

        Timecode outTC = jsonClip.getTimecode("out");
        if (outTC != null)
        {
            clip.outFrame = outTC.frm;
        }
        else if (isNewClip)
        {
            // A new clip with no out gets frame 0. Missing secondary points get -1, which the
            // constructor reads as no secondary points.
            clip.outFrame = 0;
        }

        Timecode in2TC = jsonClip.getTimecode("in2");
        if (in2TC != null)
        {
            clip.in2Frame = in2TC.frm;
        }
        else if (isNewClip)
        {
            clip.in2Frame = -1;
        }

        Timecode out2TC = jsonClip.getTimecode("out2");
        if (out2TC != null)
        {
            clip.out2Frame = out2TC.frm;
        }
        else if (isNewClip)
        {
            clip.out2Frame = -1;
        }
    }

    /**
     * Markers sent with the clip replace all of its markers.
     */
    private static void convertJsonEventMarkers(DataContext context, SClip clip, JSONObject jsonClip) throws Exception
    {
        // With no "markers" member the existing markers stay. An empty array clears them all.
        JSONArray eventMarkerArray = (JSONArray) jsonClip.get("markers");
        if (eventMarkerArray != null)
        {
            List<SMarker> eventMarkers = new ArrayList<SMarker>();
            for (int i = 0; i < eventMarkerArray.size(); i++)
            {
                JSONObject jsonEventMarker = (JSONObject) eventMarkerArray.get(i);
                // Each marker is tied to clip.ID, which for a new clip is the clipId passed to
                // toSClip.
                eventMarkers.add(Marker.toSMarker(context, clip.ID, jsonEventMarker));
            }

            clip.markers = eventMarkers.toArray(new SMarker[eventMarkers.size()]);
        }

    }

    /**
     * Clients of the new metadata model name user fields by identifier, older ones as U1, U2...
     */
    private static void convertJsonUserFields(DataContext context, SClip clip, JSONObject jsonClip)
    {
        JSONObject jsonUpdatedUserFields = (JSONObject) jsonClip.get("userFields");
        if (jsonUpdatedUserFields != null)
        {
            if (context.clientSupportsNewMetadataModel())
            {
                // In the new model FieldManager merges the sent fields into clip.fields.
                clip.fields = FieldManager.applyUpdatesToFields(context, clip.fields, jsonUpdatedUserFields, 2);
                return;
            }

            // In the legacy model the sent values are merged into a U-keyed object, so fields the
            // client does not send keep their values. For example, ["a", null, "c"] becomes {U1:a,
            // U3:c}; sending {U2:"b"} then gives ["a", "b", "c"].
            JSONObject clipUserFields = convertUserFieldArrayJsonObject(clip.userFields);

            String[] updatedFields = jsonUpdatedUserFields.getMemberNames();
            for(String fieldName : updatedFields)
            {
                clipUserFields.put(fieldName, jsonUpdatedUserFields.get(fieldName));
            }

            clip.userFields = convertJsonObjectToUserFieldArray(clipUserFields);
        }
    }

    private static JSONObject convertUserFieldArrayJsonObject(String[] userFieldValues)
    {
        // The userFields array strings are indexed from 0 upwards.
        // Here, we create a JSON object where the keys are the user
        // field names (U1, U2, etc), indexed from 1.
        JSONObject userFields = new JSONObject();
        if (userFieldValues != null)
        {
            for (int i = 0; i < userFieldValues.length; i++)
            {
                if (userFieldValues[i] != null)
                {
                    userFields.put("U"+(i+1), userFieldValues[i]);
                }
            }
        }

        return userFields;
    }

    private static String[] convertJsonObjectToUserFieldArray(JSONObject clipUserFields)
    {
        ArrayList<String> userFields = new ArrayList<String>();

        String[] keys = clipUserFields.getMemberNames();
        for(String key : keys)
        {
            // "U3" gives index 2. The list is padded with nulls so keys can arrive in any order: a
            // lone U3 gives [null, null, value].
            int userFieldIndex = Integer.parseInt(key.substring(1)) - 1;
            while (userFieldIndex >= userFields.size())
            {
                userFields.add(null);
            }

            userFields.set(userFieldIndex, clipUserFields.getString(key, null));
        }

        // The array is as long as the highest U number, with nulls for the numbers that are
        // missing.
        return (String[])userFields.toArray(new String[userFields.size()]);
    }
}
