package telvabex.catdv.servlet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletContext;

import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.SThumbnail;
import telvabex.util.SmartComparator;
import telvabex.util.Timecode;
import telvabex.util.Timestamp;

/**
 * A catalog or clip as the Live HTML Publisher pages show it: a map from field names to display
 * text, so that a page writes ${clip.Name} or &lt;%= clip.get("Name") %&gt;. Fields without a value
 * are left out. The field names are those of the search form (DoQueryTag): Name, Notes, Tape,
 * Bin, Format, ImportNotes, SourceMedia, User1..., RecDate, MediaDate, ModifiedDate, GMTDate, and
 * for catalogs Created, Extended, Saved, Published; plus ID, Type ("catalog" or "clip") and the
 * links and URLs a page needs (ClipLink, DetailsLink, CatalogLink, MediaURL, PreviewURL,
 * Thumbnail, Thumbnails).
 */
public class WebObject extends HashMap<String, String>
{
	private static final long serialVersionUID = 1L;

	/** Values that sort otherwise than their text (dates). */
	private final Map<String, Object> sortKeys = new HashMap<String, Object>();

	public WebObject(String type, int id)
	{
		put("Type", type);
		put("ID", Integer.toString(id));
	}

	public WebObject(SCatalog catalog)
	{
		this("catalog", catalog.ID);
		set("Name", catalog.name);
		set("Comment", catalog.comment);
		set("Info", catalog.info);
		set("Owner", catalog.owner);
		set("Group", catalog.groupName);
		set("User", catalog.userName);
		set("WhoCreated", catalog.whoCreated);
		set("WhoSaved", catalog.whoSaved);
		set("NumClips", catalog.numClips);
		set("Tapes", catalog.tapes);
		set("ClipTypes", catalog.clipTypes);
		setDate("Created", catalog.whenCreated);
		setDate("Extended", catalog.whenExtended);
		setDate("Saved", catalog.whenSaved);
		setDate("Published", catalog.whenPublished);
		set("CatalogLink", "listClips?catalog=" + catalog.ID);
	}

	/**
	 * Any argument but the clip may be null. Media and preview URLs are looked up only with a
	 * servlet context.
	 */
	public WebObject(ServletContext context, SClip clip, SSourceMedia media, SCatalog catalog, List<SThumbnail> thumbnails)
	{
		this("clip", clip.ID);
		set("Name", clip.name);
		set("ClipType", clip.type);
		set("Tape", clip.tape);
		if (clip.inFrame != -1)
		{
			set("In", Timecode.newTimecode(clip.inFrame, clip.tcFmt));
			set("Out", clip.outFrame == -1 ? null : Timecode.newTimecode(clip.outFrame, clip.tcFmt));
			set("Duration", clip.outFrame == -1 ? null : Timecode.newTimecode(clip.outFrame - clip.inFrame, clip.tcFmt));
		}
		set("Bin", clip.bin);
		set("Notes", clip.notes);
		set("BigNotes", clip.bigNotes);
		set("Format", clip.format);
		set("Status", clip.status);
		set("Rating", clip.rating > 0 ? Short.valueOf(clip.rating) : null);
		set("ImportNotes", clip.error);
		set("DVInfo", clip.dvInfo);
		set("ClockAdjust", clip.clockAdjust);
		setDate("RecDate", clip.dvRecdate);
		setDate("GMTDate", clip.gmtDate);
		setDate("ModifiedDate", clip.modifyDate);
		if (clip.userFields != null)
		{
			for (int i = 0; i < clip.userFields.length; i++)
				set("User" + (i + 1), clip.userFields[i]);
		}
		set("CatalogID", clip.catalogID);
		set("ClipLink", getClipLink());
		set("DetailsLink", "clipDetails?id=" + clip.ID);

		if (media != null)
		{
			set("SourceMedia", media.file);
			set("Audio", media.audio);
			set("Video", media.video);
			set("Importer", media.importer);
			set("Tracks", media.tracks);
			setDate("MediaDate", media.mtime);
		}
		if (catalog != null)
		{
			set("Catalog", catalog.name);
			set("CatalogLink", "listClips?catalog=" + catalog.ID);
		}
		if (context != null)
		{
			set("MediaURL", ServletUtils.getMediaURL(context, media != null ? media.file : null));
			set("PreviewURL", ServletUtils.getPreviewURL(context, ServletUtils.getTapeOrMedia(clip.tape, media), clip.inFrame, clip.outFrame, clip.tcFmt));
		}

		// The poster frame first, then every thumbnail, as "id,id,..."
		StringBuilder ids = new StringBuilder();
		if (thumbnails != null)
		{
			for (SThumbnail thumbnail : thumbnails)
				ids.append(ids.length() > 0 ? "," : "").append(thumbnail.ID);
		}
		set("Thumbnails", ids.length() > 0 ? ids : null);
		set("Thumbnail", clip.posterID > 0 ? Integer.toString(clip.posterID) : (ids.length() > 0 ? ids.toString().split(",")[0] : null));
	}

	private void set(String field, Object value)
	{
		if (value != null && value.toString().length() > 0)
			put(field, value.toString());
	}

	private void setDate(String field, long time)
	{
		if (time > 0)
		{
			put(field, new Timestamp(time).toString());
			sortKeys.put(field, Long.valueOf(time));
		}
	}

	/**
	 * The query string that clip.jsp takes to show this clip.
	 */
	public String getClipLink()
	{
		return "id=" + get("ID");
	}

	/**
	 * The field's text cut to max characters (ending "..." when cut), or dflt when it has none.
	 */
	public String get_limit(String field, String dflt, int max)
	{
		String value = get(field);
		if (value == null)
			return dflt;
		return value.length() <= max ? value : value.substring(0, Math.max(0, max - 3)) + "...";
	}

	/**
	 * A copy of the WebObjects sorted by the named field, ignoring case; numbers in the text
	 * compare by value, dates by time, and objects without the field come first.
	 */
	public static Vector sort(Vector objects, String field)
	{
		List<WebObject> list = new ArrayList<WebObject>(objects);
		Collections.sort(list, new Comparator<WebObject>()
		{
			public int compare(WebObject o1, WebObject o2)
			{
				return SmartComparator.compare(o1.sortKey(field), o2.sortKey(field), true, false);
			}
		});
		return new Vector(list);
	}

	private Object sortKey(String field)
	{
		Object key = sortKeys.get(field);
		return key != null ? key : get(field);
	}
}
