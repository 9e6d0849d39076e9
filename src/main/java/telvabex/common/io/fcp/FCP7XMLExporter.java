package telvabex.common.io.fcp;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import telvabex.catdv.server.model.Clip;
import telvabex.catdv.server.model.ClipUsage;
import telvabex.catdv.server.model.MetaClip;
import telvabex.catdv.server.model.Sequence;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SClipUsage;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.util.Timecode;
import telvabex.util.Util;

/**
 * Writes clips and sequences as Final Cut Pro 7 XML (xmeml version 4 or 5). Each clip becomes a
 * master clip whose clip items point at its media file; each sequence gets one video track (and,
 * where its media has audio, one audio track) for every track number its clip usages use. A file
 * is written in full the first time and referred to by its id afterwards. Frame numbers are
 * counted from the start of the media file, whose start timecode goes in the file's timecode.
 */
public class FCP7XMLExporter
{
	public static class ExportOptions
	{
		public boolean useVersion5;
		public boolean sendToPremiere;
		public boolean sendToAAF;
		public boolean useBinHierarchy;
		public boolean replaceClips;
		public boolean linkToPreview;
		public boolean allowPreview;
		public boolean alwaysMapPaths;
		public boolean clipInfo;
		public boolean sequenceInfo;
		/** Length of a still image in seconds. */
		public int stillDuration = 5;
		public int systemIdHash;
		public String createdBy;
	}

	/**
	 * Finds the file to link to instead of a clip's original media (a proxy, or the path the
	 * media has on the client), or returns null to keep the original.
	 */
	public interface ProxyLocator
	{
		ProxyFile getProxyFile(Clip clip);
	}

	public static class ProxyFile
	{
		private final String path;

		public ProxyFile(File file)
		{
			this.path = file.getAbsolutePath();
		}

		public ProxyFile(String path)
		{
			this.path = path;
		}

		public String getPath()
		{
			return path;
		}
	}

	/** A bin of the bin hierarchy, with its sub-bins by name and its clips. */
	private static class Bin
	{
		final Map<String, Bin> bins = new TreeMap<String, Bin>(String.CASE_INSENSITIVE_ORDER);
		final List<Clip> clips = new ArrayList<Clip>();
	}

	private final ExportOptions options;
	private final ProxyLocator proxyLocator;
	private StringBuilder xml;
	private int depth;
	private int nextItemID;
	private final Set<Integer> filesWritten = new HashSet<Integer>();

	public FCP7XMLExporter(ExportOptions options, ProxyLocator proxyLocator)
	{
		this.options = options;
		this.proxyLocator = proxyLocator;
	}

	/**
	 * The XML document for the clips, under a project named after the first clip's catalog, or
	 * projectName when that is given.
	 */
	public synchronized String createFCPXML(List<Clip> clips, String projectName)
	{
		xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE xmeml>\n");
		if (options.createdBy != null)
			xml.append("<!-- Created by ").append(options.createdBy.replace("--", "- -")).append(" -->\n");
		depth = 0;
		nextItemID = 1;
		filesWritten.clear();
		if (projectName == null)
			projectName = (!clips.isEmpty() && clips.get(0).getCatalog() != null) ? clips.get(0).getCatalog().name : "Export";

		open("xmeml version=\"" + (options.useVersion5 ? 5 : 4) + "\"");
		open("project");
		value("name", projectName);
		open("children");
		if (options.useBinHierarchy)
		{
			Bin root = new Bin();
			for (Clip clip : clips)
			{
				Bin bin = root;
				String path = clip.getClip().bin;
				if (path != null)
				{
					for (String name : path.split("[/\\\\]"))
					{
						if (name.trim().length() == 0)
							continue;
						Bin sub = bin.bins.get(name.trim());
						if (sub == null)
							bin.bins.put(name.trim(), sub = new Bin());
						bin = sub;
					}
				}
				bin.clips.add(clip);
			}
			writeBinContents(root);
		}
		else
		{
			for (Clip clip : clips)
				writeClip(clip);
		}
		close("children");
		close("project");
		close("xmeml");
		return xml.toString();
	}

	private void writeBinContents(Bin bin)
	{
		for (Map.Entry<String, Bin> entry : bin.bins.entrySet())
		{
			open("bin");
			value("name", entry.getKey());
			open("children");
			writeBinContents(entry.getValue());
			close("children");
			close("bin");
		}
		for (Clip clip : bin.clips)
			writeClip(clip);
	}

	private void writeClip(Clip clip)
	{
		SClip sclip = clip.getClip();
		if (clip instanceof Sequence)
		{
			writeSequence((Sequence) clip);
			return;
		}
		if (clip instanceof MetaClip)
		{
			// A metaclip becomes a bin of its members
			open("bin");
			value("name", sclip.name);
			open("children");
			for (Clip member : ((MetaClip) clip).getMembers())
				writeClip(member);
			close("children");
			close("bin");
			return;
		}

		SSourceMedia media = clip.getSourceMedia() != null ? clip.getSourceMedia().getSourceMedia() : null;
		short fmt = sclip.tcFmt > 0 ? sclip.tcFmt : (media != null ? media.tcFmt : 0);
		int start = mediaStart(media, fmt, sclip.inFrame);
		int duration = mediaDuration(media, fmt, sclip.inFrame, sclip.outFrame);
		boolean still = media != null && media.still;
		int in = (sclip.inFrame >= 0 && !still) ? sclip.inFrame - start : 0;
		int out = (sclip.outFrame >= 0 && !still) ? sclip.outFrame - start : duration;

		open("clip id=\"clip-" + sclip.ID + "\"");
		value("name", sclip.name);
		value("duration", duration);
		rate(fmt);
		value("in", in);
		value("out", out);
		value("ismasterclip", "TRUE");
		if (options.clipInfo)
			loggingInfo(sclip);
		open("media");
		open("video");
		open("track");
		clipItem(sclip.name, clip, media, fmt, duration, 0, out - in, in, out, sclip.tape);
		close("track");
		close("video");
		if (hasAudio(media))
		{
			open("audio");
			open("track");
			clipItem(sclip.name, clip, media, fmt, duration, 0, out - in, in, out, sclip.tape);
			close("track");
			close("audio");
		}
		close("media");
		close("clip");
	}

	private void writeSequence(Sequence sequence)
	{
		SClip sclip = sequence.getClip();
		short fmt = sequence.getTcFormat();
		List<ClipUsage> usages = sequence.getClipUsages();

		// Timeline positions are counted from the sequence's own start timecode where the usages
		// lie after it, else from zero
		int minDest = Integer.MAX_VALUE;
		int maxDest = 0;
		Map<Integer, List<ClipUsage>> tracks = new TreeMap<Integer, List<ClipUsage>>();
		for (ClipUsage usage : usages)
		{
			SClipUsage u = usage.getClipUsage();
			minDest = Math.min(minDest, u.destInFrame);
			maxDest = Math.max(maxDest, u.destOutFrame);
			List<ClipUsage> track = tracks.get(u.track);
			if (track == null)
				tracks.put(u.track, track = new ArrayList<ClipUsage>());
			track.add(usage);
		}
		int seqStart = (sclip.inFrame >= 0 && sclip.inFrame <= minDest) ? sclip.inFrame : 0;

		open("sequence id=\"sequence-" + sclip.ID + "\"");
		value("name", sclip.name);
		value("duration", Math.max(0, maxDest - seqStart));
		rate(fmt);
		timecode(fmt, seqStart, null);
		if (options.sequenceInfo)
			loggingInfo(sclip);
		open("media");
		for (int pass = 0; pass < 2; pass++)
		{
			boolean audio = (pass == 1);
			open(audio ? "audio" : "video");
			for (List<ClipUsage> track : tracks.values())
			{
				int mark = xml.length();
				boolean any = false;
				open("track");
				for (ClipUsage usage : track)
				{
					SClipUsage u = usage.getClipUsage();
					SSourceMedia media = usage.getSourceMedia() != null ? usage.getSourceMedia().getSourceMedia() : null;
					if (audio && !hasAudio(media))
						continue;
					any = true;
					int start = mediaStart(media, fmt, frames(u.srcInFrame, u.srcTcFmt, fmt));
					int in = frames(u.srcInFrame, u.srcTcFmt, fmt) - start;
					int out = frames(u.srcOutFrame, u.srcTcFmt, fmt) - start;
					String name = u.name != null ? u.name : usage.getSourceClip().getClip().name;
					clipItem(name, usage.getSourceClip(), media, fmt, mediaDuration(media, fmt, in + start, out + start),
						u.destInFrame - seqStart, u.destOutFrame - seqStart, in, out, u.srcTape);
				}
				close("track");
				if (!any)
					xml.setLength(mark);
			}
			close(audio ? "audio" : "video");
		}
		close("media");
		close("sequence");
	}

	private void clipItem(String name, Clip clip, SSourceMedia media, short fmt, int duration, int start, int end, int in, int out, String tape)
	{
		open("clipitem id=\"clipitem-" + (nextItemID++) + "\"");
		value("name", name);
		value("duration", duration);
		rate(fmt);
		value("start", start);
		value("end", end);
		value("in", in);
		value("out", out);
		if (media != null)
			file(clip, media, fmt, duration, tape);
		close("clipitem");
	}

	private void file(Clip clip, SSourceMedia media, short fmt, int duration, String tape)
	{
		if (!filesWritten.add(media.ID))
		{
			line("<file id=\"file-" + media.ID + "\"/>");
			return;
		}
		String path = mediaPath(clip, media);
		open("file id=\"file-" + media.ID + "\"");
		value("name", path != null ? new File(path).getName() : null);
		if (path != null)
			value("pathurl", pathURL(path));
		rate(fmt);
		value("duration", duration);
		timecode(fmt, mediaStart(media, fmt, 0), tape != null ? tape : media.tape);
		open("media");
		if (media.video != null || !hasAudio(media))
			line("<video/>");
		if (hasAudio(media))
			line("<audio/>");
		close("media");
		close("file");
	}

	/**
	 * The original path, or the located one where the options ask for mapped or preview paths.
	 * allowPreview alone takes the located file only when the original is not found.
	 */
	private String mediaPath(Clip clip, SSourceMedia media)
	{
		String path = media.file;
		if (proxyLocator != null && (options.linkToPreview || options.alwaysMapPaths || (options.allowPreview && (path == null || !new File(path).exists()))))
		{
			ProxyFile proxy = proxyLocator.getProxyFile(clip);
			if (proxy != null && proxy.getPath() != null)
				path = proxy.getPath();
		}
		return path;
	}

	private static String pathURL(String path)
	{
		String p = path.replace('\\', '/');
		return "file://localhost" + (p.startsWith("/") ? "" : "/") + Util.urlEncode(p);
	}

	private void loggingInfo(SClip sclip)
	{
		open("logginginfo");
		value("description", sclip.notes);
		close("logginginfo");
	}

	private void rate(short fmt)
	{
		open("rate");
		value("timebase", timebase(fmt));
		value("ntsc", fmt == 2398 || fmt == 2997 || fmt == 3000 || fmt == 5994 || fmt == 6000 ? "TRUE" : "FALSE");
		close("rate");
	}

	private void timecode(short fmt, int frames, String reel)
	{
		open("timecode");
		rate(fmt);
		value("string", Timecode.newTimecode(frames, fmt).getText());
		value("frame", frames);
		value("displayformat", fmt == 3000 || fmt == 6000 ? "DF" : "NDF");
		if (reel != null)
		{
			open("reel");
			value("name", reel);
			close("reel");
		}
		close("timecode");
	}

	/** Whole frames per second that xmeml's timebase counts (30 for 29.97). */
	private static int timebase(short fmt)
	{
		return fmt == 3000 ? 30 : fmt == 6000 ? 60 : fmt > 100 ? Math.round(fmt / 100f) : fmt > 0 ? fmt : 25;
	}

	private static int frames(int frames, short fromFmt, short toFmt)
	{
		return fromFmt > 0 ? Timecode.newTimecode(frames, fromFmt).getFrames(toFmt) : frames;
	}

	/** The timecode of the media's first frame in fmt, or fallback when the media has none. */
	private static int mediaStart(SSourceMedia media, short fmt, int fallback)
	{
		if (media == null || media.end <= media.start || media.start < 0)
			return Math.max(fallback, 0);
		return frames(media.start, media.tcFmt, fmt);
	}

	/** The media's length in fmt frames; stills last stillDuration, else the in-out length. */
	private int mediaDuration(SSourceMedia media, short fmt, int inFrame, int outFrame)
	{
		if (media != null && media.still)
			return options.stillDuration * timebase(fmt);
		if (media != null && media.end > media.start && media.start >= 0)
			return frames(media.end, media.tcFmt, fmt) - frames(media.start, media.tcFmt, fmt);
		return (inFrame >= 0 && outFrame > inFrame) ? outFrame - inFrame : 0;
	}

	private static boolean hasAudio(SSourceMedia media)
	{
		return media != null && media.audio != null && media.audio.trim().length() > 0;
	}

	private void open(String tag)
	{
		line("<" + tag + ">");
		depth++;
	}

	private void close(String tag)
	{
		depth--;
		line("</" + tag + ">");
	}

	private void value(String tag, Object value)
	{
		if (value != null)
			line("<" + tag + ">" + Util.xmlEncode(value.toString(), false) + "</" + tag + ">");
	}

	private void line(String text)
	{
		for (int i = 0; i < depth; i++)
			xml.append('\t');
		xml.append(text).append('\n');
	}
}
