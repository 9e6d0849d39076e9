/*
 * Moves sequence track entries between stored usage records and JSON. The three-argument
 * constructor builds the outgoing form. It converts sequence-side frames with the sequence's
 * timecode format and clip-side frames with the usage's source format. convertJsonSequenceItems
 * reads a clip's "seqItems" array back into instances, using the no-argument constructor and
 * deserialisation by field name. convertToClipUsage then turns each instance into a stored usage.
 */
package telvabex.catdv.server.restapi.dto.assets;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SClipUsage;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.common.rest.serialization.JSONArray;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.common.rest.serialization.JSONObjectDeserializer;

/**
 * One use of a source clip on a sequence's track. Clients send the same fields back, which are
 * read into a new instance by field name.
 */
public class SequenceItem
{
	public int								catalogID;
	public int								seqID;
	public String							name;
	public int								track;
	public Timecode							seqIn;
	public Timecode							seqOut;
	public int								clipID;
	public int								clipMediaID;
	public String							clipTape;
	public Timecode							clipIn;
	public Timecode							clipOut;
	public Timecode							mediaStart;
	public Timecode							mediaEnd;

	/**
	 * Needed by convertJsonSequenceItems, which fills a blank instance by field name.
	 */
	public SequenceItem()
	{
	}

	/**
	 * media is the usage's source media, or null, which leaves mediaStart and mediaEnd null.
	 */
	public SequenceItem(SClip sequence, SClipUsage usage, SSourceMedia media)
	{
		this.catalogID = usage.catalogID;
		this.seqID = usage.seqID;
		this.name = usage.name;
		this.track = usage.track;
		// Sequence in and out points use the sequence's timecode format, while clip in and out
		// points use srcTcFmt.
		this.seqIn = Timecode.fromRemote(usage.destInFrame, sequence.tcFmt);
		this.seqOut = Timecode.fromRemote(usage.destOutFrame, sequence.tcFmt);
		this.clipID = usage.srcClipID;
		this.clipMediaID = usage.srcMediaID;
		this.clipTape = usage.srcTape;
		this.clipIn = Timecode.fromRemote(usage.srcInFrame, usage.srcTcFmt);
		this.clipOut = Timecode.fromRemote(usage.srcOutFrame, usage.srcTcFmt);
		if (media != null)
		{
			this.mediaStart = Timecode.fromRemote(media.start, media.tcFmt);
			this.mediaEnd = Timecode.fromRemote(media.end, media.tcFmt);
		}
	}

	/**
	 * Keeps only frame counts, so seqIn, seqOut, clipIn and clipOut must all be non-null or this
	 * throws NullPointerException. srcTcFmt is taken from clipIn alone. mediaStart and mediaEnd
	 * are not carried into the usage.
	 */
	public SClipUsage convertToClipUsage()
	{
		SClipUsage usage = new SClipUsage();
		usage.catalogID = catalogID;
		usage.seqID = seqID;
		usage.name = name;
		usage.track = track;
		usage.destInFrame = seqIn.frm;
		usage.destOutFrame = seqOut.frm;
		usage.srcClipID = clipID;
		usage.srcMediaID = clipMediaID;
		usage.srcTape = clipTape;
		usage.srcInFrame = clipIn.frm;
		usage.srcOutFrame = clipOut.frm;
		usage.srcTcFmt = clipIn.fmt;
		return usage;
	}

    public static SequenceItem[] convertJsonSequenceItems(JSONObject jsonClip) throws Exception
    {
        // A clip without "seqItems" gives null, which differs from the empty array that an empty
        // "seqItems" list gives.
        JSONArray jsonSequenceItems = (JSONArray) jsonClip.get("seqItems");
        if (jsonSequenceItems != null)
        {
            List<SequenceItem> sequenceItems = new ArrayList<SequenceItem>();
            for (int i = 0; i < jsonSequenceItems.size(); i++)
            {
                JSONObject jsonSequenceItem = (JSONObject) jsonSequenceItems.get(i);
                // Null entries are skipped, so the result can be shorter than the JSON array. For
                // example, [item, null, item] gives two items.
                SequenceItem sequenceItem = (jsonSequenceItem != null ? JSONObjectDeserializer.deserialize(jsonSequenceItem, new SequenceItem()) : null);
                if (sequenceItem != null)
                    sequenceItems.add(sequenceItem);
            }

            return (SequenceItem[])sequenceItems.toArray(new SequenceItem[sequenceItems.size()]);
        }

        return null;
    }
}
