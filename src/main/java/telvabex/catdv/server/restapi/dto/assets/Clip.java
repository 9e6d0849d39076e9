package telvabex.catdv.restapi.logic;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.restapi.dto.ClipType;
import telvabex.catdv.restapi.dto.EventMarker;
import telvabex.catdv.restapi.dto.SequenceItem;
import telvabex.catdv.restapi.dto.Timecode;
import telvabex.catdv.shared.SClip;
import telvabex.common.rest.serialization.JSONArray;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.common.rest.serialization.JSONObjectDeserializer;

public class JsonClipConverter
{

    public static SClip convertJsonClip(int clipId, JSONObject jsonClip) throws Exception
    {
        SClip clip = new SClip(clipId);

        clip.catalogID = jsonClip.getMandatoryInteger("catalogID");
        clip.name = jsonClip.getString("name");
        clip.typeID = ClipType.getTypeId(jsonClip.getString("type"));

        clip.tape = jsonClip.getString("tape");
        clip.bin = jsonClip.getString("bin");
        clip.notes = jsonClip.getString("notes");

        clip.mark = jsonClip.getBoolean("marked", false).booleanValue();
        clip.rating = (short)jsonClip.getInt("rating", 0);
        clip.status = jsonClip.getString("status");
        clip.clipref = jsonClip.getString("clipref", "TODO");

        clip.modifyDate = jsonClip.getLong("modifiedDate", System.currentTimeMillis());
        clip.sourceMediaID = jsonClip.getInt("sourceMediaID", -1);
        clip.importSourceID = jsonClip.getInt("importSourceID", -1);
        clip.posterID = jsonClip.getInt("posterID", -1);

        clip.eventID = -1;

        convertJsonInOut(clip, jsonClip, true);

        convertJsonEventMarkers(clip, jsonClip);

        convertJsonUserFields(clip, jsonClip);

        return clip;
    }

    /**
     * For clip updates, we apply the values from the JSON object to the existing
     * SClip, but only for those JSON fields that are present.
     */
    public static SClip applyJsonUpdatesToSClip(SClip clip, JSONObject jsonUpdatedClip) throws Exception
    {
        clip.name = jsonUpdatedClip.getString("name", clip.name);
        clip.tape = jsonUpdatedClip.getString("tape", clip.tape);
        clip.bin = jsonUpdatedClip.getString("bin", clip.bin);
        clip.notes = jsonUpdatedClip.getString("notes", clip.notes);

        clip.mark = jsonUpdatedClip.getBoolean("marked", clip.mark).booleanValue();
        clip.rating = (short)jsonUpdatedClip.getInt("rating", clip.rating);
        clip.status = jsonUpdatedClip.getString("status", clip.status);
        clip.clipref = jsonUpdatedClip.getString("clipref", clip.clipref);

        clip.modifyDate = System.currentTimeMillis();

        convertJsonInOut(clip, jsonUpdatedClip, false);

        convertJsonEventMarkers(clip, jsonUpdatedClip);

        convertJsonUserFields(clip, jsonUpdatedClip);

        return clip;
    }


    public static SequenceItem[] convertJsonSequenceItems(JSONObject jsonClip) throws Exception
    {
        JSONArray jsonSequenceItems = (JSONArray) jsonClip.get("seqItems");
        if (jsonSequenceItems != null)
        {
            List<SequenceItem> sequenceItems = new ArrayList<SequenceItem>();
            for (int i = 0; i < jsonSequenceItems.size(); i++)
            {
                JSONObject jsonSequenceItem = (JSONObject) jsonSequenceItems.get(i);
                SequenceItem sequenceItem = (jsonSequenceItem != null ? JSONObjectDeserializer.deserialize(jsonSequenceItem, new SequenceItem()) : null);
                if (sequenceItem != null)
                    sequenceItems.add(sequenceItem);
            }

            return (SequenceItem[])sequenceItems.toArray(new SequenceItem[sequenceItems.size()]);
        }

        return null;
    }

    private static void convertJsonInOut(SClip clip, JSONObject jsonClip, boolean isNewClip) throws Exception
    {
        Timecode inTC = jsonClip.getTimecode("in");
        if (inTC != null)
        {
            clip.tcFmt = inTC.fmt;
            clip.inFrame = inTC.frm;
        }
        else if (isNewClip)
        {
            throw new Exception("Missing 'in' timecode");
        }

        Timecode outTC = jsonClip.getTimecode("out");
        if (outTC != null)
        {
            clip.outFrame = outTC.frm;
        }
        else if (isNewClip)
        {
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

    private static void convertJsonEventMarkers(SClip clip, JSONObject jsonClip) throws Exception
    {
        JSONArray eventMarkerArray = (JSONArray) jsonClip.get("markers");
        if (eventMarkerArray != null)
        {
            List<EventMarker> eventMarkers = new ArrayList<EventMarker>();
            for (int i = 0; i < eventMarkerArray.size(); i++)
            {
                JSONObject jsonEventMarker = (JSONObject) eventMarkerArray.get(i);
                eventMarkers.add(JSONObjectDeserializer.deserialize(jsonEventMarker, new EventMarker()));
            }

            clip.events = EventMarker.packEvents(eventMarkers);
        }

    }

    private static void convertJsonUserFields(SClip clip, JSONObject jsonClip)
    {
        JSONObject jsonUpdatedUserFields = (JSONObject) jsonClip.get("userFields");
        if (jsonUpdatedUserFields != null)
        {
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
            int userFieldIndex = Integer.parseInt(key.substring(1)) - 1;
            while (userFieldIndex >= userFields.size())
            {
                userFields.add(null);
            }

            userFields.set(userFieldIndex, clipUserFields.getString(key, null));
        }

        return (String[])userFields.toArray(new String[userFields.size()]);
    }
}
