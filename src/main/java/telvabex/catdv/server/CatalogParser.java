/*
 * Reads a zipped catalog export into server objects. The "database.xml" entry is SAX-parsed into a
 * catalog, clips, media, thumbnails, tapes, events, import sources and clip usages, and ".jpg"
 * entries then supply image bytes to thumbnails already registered by name. The element handlers
 * share lookup tables keyed by each element's "id" attribute, so a reference resolves only to an
 * element that appeared earlier in the XML. Sequence, track and metaclip state is carried from
 * start tags to the elements nested after them. Call parse once with an ID generator, then read
 * the results through the getters.
 */
package telvabex.catdv.server;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;

import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SClipUsage;
import telvabex.catdv.shared.SEvent;
import telvabex.catdv.shared.SImportSource;
import telvabex.catdv.shared.SMetaclipMember;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.STapeInfo;
import telvabex.catdv.shared.SThumbnail;
import telvabex.catdv.shared.ServerObject;
import telvabex.util.Timestamp;

/**
 * Parses a CatDV catalog into its component elements.
 */
public class CatalogParser {
	private IDGenerator idGenerator;
	/**
	 * Set by the most recent SEQUENCE and TRACK elements and copied onto each following CLIPUSAGE;
	 * a new SEQUENCE resets the track to -1 until a TRACK appears.
	 */
	private int sequenceID, currentTrack;
	/**
	 * Non-null between the start and end of a METACLIP or IMAGESEQUENCE element; every clip parsed
	 * in that span is recorded as a member of it.
	 */
	private SClip currentMetaclip;
	private SCatalog catalog;
	private Vector<SClip> clips = new Vector<SClip>();
	private Vector thumbnails = new Vector();
	private Vector importSources = new Vector();
	private Vector sourceMedias = new Vector();
	private Vector tapeInfos = new Vector();
	private Vector events = new Vector();
	private Vector clipUsages = new Vector();
	private Vector metaclipMembers = new Vector();
	/**
	 * Maps a TAPE element's id to its name, so media and clips store the tape name rather than the
	 * XML id.
	 */
	private Hashtable tapesByID = new Hashtable();
	private Hashtable thumbnailsByID = new Hashtable();
	/**
	 * Maps a thumbnail's SRC value, which must equal a zip entry name, to every thumbnail sharing
	 * that image.
	 */
	private Hashtable thumbnailsByName = new Hashtable();
	private Hashtable importSourcesByID = new Hashtable();
	private Hashtable sourceMediasByID = new Hashtable();
	/**
	 * Maps a tape name to its TAPEINFO string; patchClips uses it to fill in clips that carry none
	 * of their own.
	 */
	private Hashtable tapeInfosByTape = new Hashtable();
	private Hashtable eventsByID = new Hashtable();
	/**
	 * Maps a clip's XML id to the clip so a later CLIPUSAGE can resolve its SRCCLIP.
	 */
	private Hashtable clipsByID = new Hashtable();
	/**
	 * Counts clips whose element has no id; such clips are still returned but cannot be
	 * referenced.
	 */
	private int invalidClips = 0;
	private String name, user;
	/**
	 * Consumed by the first call to parse, which clears this field.
	 */
	private InputStream inputStream;

	public CatalogParser(String name, String user, InputStream is) {
		this.name = name;
		this.user = user;
		this.inputStream = is;
	}

	/**
	 * The database.xml entry must come before the .jpg entries, because image bytes are matched
	 * against thumbnail names that the XML registers. Any other entry is skipped.
	 */
	public void parse(IDGenerator idGenerator) throws Exception {
		this.idGenerator = idGenerator;
		catalog = new SCatalog(idGenerator.getNextID());
		catalog.name = name;
		catalog.whenPublished = Timestamp.now().getTime();
		catalog.owner = user;
		ZipInputStream inputStream = new ZipInputStream(this.inputStream);
		this.inputStream = null;
		while(true) {
			ZipEntry entry = inputStream.getNextEntry();
			if(entry==null) {
				break;
			}
			if(entry.getName().equals("database.xml")) {
				processDatabase(entry, inputStream);
			}
			else if(entry.getName().endsWith(".jpg")) {
				processThumbnailData(entry, inputStream);
			}
			// Skips whatever remains of the current entry so that getNextEntry starts at the
			// following one.
			inputStream.closeEntry();
		}
		System.out.println("Parsed "+clips.size()+" clips, "+thumbnails.size()+" thumbnails, "+importSources.size()+" import sources, "+sourceMedias.size()+" source medias.");
		catalog.numClips = clips.size();
		inputStream.close();
		// nullify to help GC...
		tapesByID = null;
		thumbnailsByID = null;
		thumbnailsByName = null;
		importSourcesByID = null;
		sourceMediasByID = null;
		clipsByID = null;
	}

	public SCatalog getCatalog() {
		return catalog;
	}

	public Vector getClips() {
		return clips;
	}

	public int getInvalidClips() {
		return invalidClips;
	}

	public Vector getThumbnails() {
		return thumbnails;
	}

	public Vector getImportSources() {
		return importSources;
	}

	public Vector getSourceMedias() {
		return sourceMedias;
	}

	public Vector getTapeInfos() {
		return tapeInfos;
	}

	public Vector getClipUsages() {
		return clipUsages;
	}

	public Vector getMetaclipMembers() {
		return metaclipMembers;
	}

	public Vector getEvents() {
		return events;
	}

	/**
	 * Runs the SAX pass over the XML, then sorts and patches the clips once all elements are
	 * known.
	 */
	private void processDatabase(ZipEntry entry, InputStream inputStream) throws Exception {
		SAXParserFactory factory = telvabex.util.Util.getSaxParserFactory();
		SAXParser p = factory.newSAXParser();
		// The SAX parser may close its input when the document ends; that would close the zip
		// stream and stop the loop over the remaining image entries, so close is overridden to do
		// nothing.
		BufferedInputStream bis = new BufferedInputStream(inputStream) {
			/**
			 * Don't let the parser close the underlying input stream.
			 */
			public void close() {
			}
		};
		InputSource is = new InputSource(bis);
		p.parse(is, new MyHandler());
		patchClips();
	}

	private void processDBInfo(AttributeList atts) {
		catalog.whoCreated = atts.getValue("CREATEDBY");
		catalog.whoSaved = atts.getValue("SAVEDBY");
		catalog.whenCreated = parseDate(atts.getValue("CREATED"));
		catalog.whenExtended = parseDate(atts.getValue("EXTENDED"));
		catalog.whenSaved = parseDate(atts.getValue("SAVED"));
		catalog.comment = atts.getValue("COMMENT");
		catalog.info = atts.getValue("SOURCE");
		catalog.version = atts.getValue("CATDV");
		// A version that starts with a digit gets a product prefix, e.g. "5.1" becomes "CatDV
		// 5.1"; any other version is stored as given.
		if(catalog.version!=null && catalog.version.length()>0 && Character.isDigit(catalog.version.charAt(0))) {
			catalog.version = "CatDV "+catalog.version;
		}
		// The saver becomes the owner only when the constructor was given no user.
		if(catalog.owner==null) {
			catalog.owner = catalog.whoSaved;
		}
	}

	private void processTape(AttributeList atts) {
		String id = atts.getValue("id");
		String name = atts.getValue("NAME");
		String tapeInfo = atts.getValue("TAPEINFO");
		if(tapeInfo!=null) {
			tapeInfosByTape.put(name, tapeInfo);
		}
		tapesByID.put(id, name);
	}

	private void processEvent(AttributeList atts) {
		SEvent event = new SEvent(idGenerator.getNextID());
		event.name = atts.getValue("NAME");
		event.notes = atts.getValue("NOTES");
		event.history = atts.getValue("HISTORY");
		event.metadata = atts.getValue("METADATA");
		event.startTime = parseDate(atts.getValue("STARTTIME"));
		event.endTime = parseDate(atts.getValue("ENDTIME"));
		String id = atts.getValue("id");
		eventsByID.put(id, event);
		events.addElement(event);
	}

	/**
	 * The tape is resolved through an earlier TAPE element. All timecodes use this media's own
	 * TCFMT, which is -1 when absent. Missing numbers become -1 (aspect ratio 0), while malformed
	 * numbers throw and abort the parse.
	 */
	private void processMedia(AttributeList atts) {
		SSourceMedia media = new SSourceMedia(idGenerator.getNextID());
		media.file = atts.getValue("FILE");
		media.mtime = parseDate(atts.getValue("MTIME"));
		media.size = parseLong(atts.getValue("SIZE"));
		media.tape = (String)lookup(tapesByID, atts.getValue("TAPE"));
		media.tcFmt = parseShort(atts.getValue("TCFMT"), (short)-1);
		media.start = parseTimecode(atts.getValue("START"), media.tcFmt);
		media.end = parseTimecode(atts.getValue("END"), media.tcFmt);
		media.video = atts.getValue("VIDEO");
		media.audio = atts.getValue("AUDIO");
		media.tracks = atts.getValue("TRACKS");
		media.importer = atts.getValue("IMPORTER");
		media.still = parseBoolean(atts.getValue("STILL"));
		media.dataRate = parseInt(atts.getValue("DATARATE"));
		media.userData = atts.getValue("USERDATA");
		media.omfRef = atts.getValue("OMFREF");
		media.movieStart = parseInt(atts.getValue("MSTART"));
		media.movieDuration = parseInt(atts.getValue("MLENGTH"));
		media.movieFrames = parseInt(atts.getValue("MFRAMES"));
		media.startFrame = parseInt(atts.getValue("STARTFRAME"));
		// A bad QTTC alone is logged and stored as -1 instead of stopping the parse.
		try {
			media.qttc = parseTimecode(atts.getValue("QTTC"), media.tcFmt);
		}
		catch(Exception ex) {
			System.out.println("Problem parsing QTTC for "+media.file+": "+ex);
			media.qttc = -1;
		}
		media.aspectRatio = parseFloat(atts.getValue("ASPECT"), 0);
		media.archiveStatus = atts.getValue("ARCHIVESTATUS");
		String id = atts.getValue("id");
		sourceMediasByID.put(id, media);
		sourceMedias.addElement(media);
	}

	/**
	 * Orders the clips and fills in missing tape info from tape names.
	 */
	private void patchClips() {
		HashMap mediasByRemoteID = new HashMap(sourceMedias.size());
		for(int i = 0; i < sourceMedias.size(); i++) {
			SSourceMedia media = (SSourceMedia)sourceMedias.elementAt(i);
			mediasByRemoteID.put(new Integer(media.ID), media);
		}
		// Sorts clips by pos, which processClip takes from a numeric XML id, so the result follows
		// id order rather than element order.
		Collections.sort(clips, new Comparator<SClip>() {
			public int compare(SClip c1, SClip c2) {
				return (int)(c1.pos-c2.pos);
			}
		});
		for(int i = 0; i < clips.size(); i++) {
			SClip clip = (SClip)clips.elementAt(i);
			if(clip.tapeInfo==null && clip.tape!=null) {
				clip.tapeInfo = (String)tapeInfosByTape.get(clip.tape);
			}
		}
	}

	/**
	 * MEDIA must name an earlier MEDIA element, otherwise a RuntimeException ends the whole parse.
	 * The timecode uses that media's format and prefers DVTC over TC.
	 */
	private void processThumbnail(AttributeList atts) {
		SThumbnail thumbnail = new SThumbnail(idGenerator.getNextID());
		thumbnail.mediaFrame = parseInt(atts.getValue("FRAME"));
		thumbnail.orientation = parseShort(atts.getValue("ORIENTATION"), (short)0);
		thumbnail.dvInfo = atts.getValue("DVINFO");
		thumbnail.recDate = parseDate(atts.getValue("RECDATE"));
		String mediaID = atts.getValue("MEDIA");
		SSourceMedia media = (SSourceMedia)lookup(sourceMediasByID, mediaID);
		if(media==null) {
			throw new RuntimeException("No media "+mediaID);
		}
		thumbnail.mediaID = media.ID;
		// get timecode...
		thumbnail.tcFmt = media.tcFmt;
		String tc = atts.getValue("DVTC");
		if(tc==null) {
			tc = atts.getValue("TC");
		}
		thumbnail.tcFrame = parseTimecode(tc, thumbnail.tcFmt);
		String src = atts.getValue("SRC");
		// Several thumbnails can share one SRC image, so each is appended to a new, longer array.
		// For example, a second thumbnail with the same SRC gives an array of length 2, and both
		// later receive the same bytes.
		SThumbnail[] thumbs = (SThumbnail[])thumbnailsByName.get(src);
		if(thumbs!=null) {
			SThumbnail[] tmp = thumbs; // copy on write...
			thumbs = new SThumbnail[tmp.length+1];
			System.arraycopy(tmp, 0, thumbs, 0, tmp.length);
			thumbs[tmp.length] = thumbnail;
		}
		else {
			thumbs = new SThumbnail[] { thumbnail };
		}
		thumbnailsByName.put(src, thumbs);
		String id = atts.getValue("id");
		thumbnailsByID.put(id, thumbnail);
		thumbnails.addElement(thumbnail);
	}

	/**
	 * Every .jpg entry must have been named by a THUMBNAIL SRC; otherwise the exception ends the
	 * parse. All thumbnails sharing the name get the same byte array.
	 */
	private void processThumbnailData(ZipEntry entry, InputStream inputStream) throws IOException {
		SThumbnail[] thumbnails = (SThumbnail[])thumbnailsByName.get(entry.getName());
		if(thumbnails==null) {
			throw new NullPointerException("Missing thumbnail '"+entry.getName()+"'");
		}
		byte[] data = telvabex.util.Util.readFully(inputStream);
		for(int i = 0; i < thumbnails.length; i++) {
			thumbnails[i].jpegData = data;
		}
	}

	/**
	 * A positive REMOTEID is kept as the object's ID; a missing, zero or negative one (e.g. "0")
	 * gets a fresh ID from the generator. Tape infos are not indexed here; clips link to them by
	 * their TAPEINFO string.
	 */
	private void processTapeInfo(AttributeList atts) {
		String tmp = atts.getValue("REMOTEID");
		int id = tmp==null ? -1 : Integer.parseInt(tmp);
		// no usable remote id, so allocate a new one
		if(id<=0) {
			id = idGenerator.getNextID();
		}
		STapeInfo info = new STapeInfo(id);
		tmp = atts.getValue("SEQNO");
		info.seqNo = tmp==null ? 0 : Integer.parseInt(tmp);
		info.tapeName = atts.getValue("NAME");
		info.description = atts.getValue("DESCRIPTION");
		info.notes = atts.getValue("NOTES");
		info.location = atts.getValue("LOCATION");
		info.format = atts.getValue("FORMAT");
		info.history = atts.getValue("HISTORY");
		info.reelNumber = atts.getValue("REEL");
		info.videographer = atts.getValue("VIDEOGRAPHER");
		info.project = atts.getValue("PROJECT");
		info.status = atts.getValue("STATUS");
		info.subject = atts.getValue("SUBJECT");
		info.media = atts.getValue("MEDIA");
		info.whenCreated = parseDate(atts.getValue("WHENCREATED"));
		info.whenLogged = parseDate(atts.getValue("WHENLOGGED"));
		info.whenModified = parseDate(atts.getValue("WHENMODIFIED"));
		tapeInfos.add(info);
	}

	private void processSource(AttributeList atts) {
		SImportSource source = new SImportSource(idGenerator.getNextID());
		source.file = atts.getValue("FILE");
		source.mtime = parseDate(atts.getValue("MTIME"));
		source.size = parseLong(atts.getValue("SIZE"));
		source.imported = parseDate(atts.getValue("IMPORTED"));
		source.userData = atts.getValue("USERDATA");
		String id = atts.getValue("id");
		importSourcesByID.put(id, source);
		importSources.addElement(source);
	}

	/**
	 * Sequence and track come from the latest SEQUENCE and TRACK elements. The source format
	 * defaults to the destination format, which itself defaults to -1. A SRCCLIP or MEDIA that
	 * does not resolve to an earlier element gives -1.
	 */
	private void processClipUsage(AttributeList atts) {
		SClipUsage usage = new SClipUsage();
		usage.catalogID = catalog.ID;
		usage.seqID = sequenceID;
		usage.track = currentTrack;
		// fill in other fields...
		short destTcFmt = parseShort(atts.getValue("TCFMT"), (short)-1);
		usage.srcTcFmt = parseShort(atts.getValue("SRCFMT"), destTcFmt);
		usage.destInFrame = parseTimecode(atts.getValue("IN"), destTcFmt);
		usage.destOutFrame = parseTimecode(atts.getValue("OUT"), destTcFmt);
		usage.srcInFrame = parseTimecode(atts.getValue("SRCIN"), usage.srcTcFmt);
		usage.srcOutFrame = parseTimecode(atts.getValue("SRCOUT"), usage.srcTcFmt);
		usage.name = atts.getValue("NAME");
		usage.srcTape = atts.getValue("SRCTAPE");
		String srcId = atts.getValue("SRCCLIP");
		SClip srcClip = srcId!=null ? (SClip)clipsByID.get(srcId) : null;
		usage.srcClipID = srcClip!=null ? srcClip.ID : -1;
		SSourceMedia sourceMedia = (SSourceMedia)lookup(sourceMediasByID, atts.getValue("MEDIA"));
		usage.srcMediaID = sourceMedia==null ? -1 : sourceMedia.ID;
		clipUsages.add(usage);
	}

	/**
	 * Builds a clip from its attributes, links it to earlier media, import source, poster
	 * thumbnail and event, and registers it under its XML id. It is used for CLIP, SEQUENCE,
	 * METACLIP and IMAGESEQUENCE elements.
	 */
	private SClip processClip(AttributeList atts) {
		SClip clip = new SClip(idGenerator.getNextID());
		clip.catalogID = catalog.ID;
		clip.name = atts.getValue("NAME");
		clip.tape = (String)lookup(tapesByID, atts.getValue("TAPE"));
		clip.tapeInfo = atts.getValue("TAPEINFO");
		clip.bin = atts.getValue("BIN");
		clip.tcFmt = parseShort(atts.getValue("TCFMT"), (short)-1);
		clip.inFrame = parseTimecode(atts.getValue("IN"), clip.tcFmt);
		clip.outFrame = parseTimecode(atts.getValue("OUT"), clip.tcFmt);
		clip.in2Frame = parseTimecode(atts.getValue("IN2"), clip.tcFmt);
		clip.out2Frame = parseTimecode(atts.getValue("OUT2"), clip.tcFmt);
		clip.recDate = parseDate(atts.getValue("RECDATE"));
		clip.error = atts.getValue("ERROR");
		clip.dvInfo = atts.getValue("DVINFO");
		clip.dvRecdate = parseDate(atts.getValue("DVRECDATE"));
		clip.dvtc = parseTimecode(atts.getValue("DVTC"), clip.tcFmt);
		clip.clockAdjust = atts.getValue("TIMEZONE");
		clip.format = atts.getValue("FORMAT");
		SImportSource importSource = (SImportSource)lookup(importSourcesByID, atts.getValue("IMPORTSOURCE"));
		clip.importSourceID = (importSource==null ? -1 : importSource.ID);
		SSourceMedia sourceMedia = (SSourceMedia)lookup(sourceMediasByID, atts.getValue("MEDIA"));
		clip.sourceMediaID = sourceMedia==null ? -1 : sourceMedia.ID;
		SThumbnail poster = (SThumbnail)lookup(thumbnailsByID, atts.getValue("POSTER"));
		clip.posterID = poster==null ? -1 : poster.ID;
		// Only if DVRECDATE is absent, the date falls back to the poster's recording date, then to
		// the source media mtime. A positive import source mtime replaces it when earlier or when
		// nothing was found; e.g. media 2000 and import 1500 give 1500.
		if(clip.dvRecdate<0 && poster!=null) {
			clip.dvRecdate = poster.recDate;
		}
		if(clip.dvRecdate<0) {
			if(sourceMedia!=null && sourceMedia.mtime>0) {
				clip.dvRecdate = sourceMedia.mtime;
			}
			if(importSource!=null && importSource.mtime>0) {
				if(importSource.mtime<clip.dvRecdate || clip.dvRecdate<0) {
					clip.dvRecdate = importSource.mtime;
				}
			}
		}
		// The GMT date is recDate when set, otherwise dvRecdate, and the TIMEZONE adjustment is
		// added only when that date is positive, so -1 stays -1.
		long gmtOffset = clip.clockAdjust==null ? 0 : new telvabex.util.ClockAdjustment(clip.clockAdjust).getGMTAdjust();
		clip.gmtDate = clip.recDate<0 ? clip.dvRecdate : clip.recDate;
		if(clip.gmtDate>0) {
			clip.gmtDate += gmtOffset;
		}
		clip.type = atts.getValue("TYPE");
		clip.typeID = parseShort(atts.getValue("TYPEID"), (short)0);
		clip.clipref = atts.getValue("CLIPREF");
		clip.seqNum = atts.getValue("SEQ");
		clip.transition = atts.getValue("TRANSITION");
		clip.modifyDate = parseDate(atts.getValue("MODIFIED"));
		clip.notes = atts.getValue("NOTES");
		clip.mark = parseBoolean(atts.getValue("MARKED"));
		clip.hidden = parseBoolean(atts.getValue("HIDDEN"));
		clip.orientation = parseShort(atts.getValue("ROTATE"), (short)0);
		clip.status = atts.getValue("STATUS");
		clip.history = atts.getValue("HISTORY");
		clip.events = atts.getValue("EVENTS");
		clip.bigNotes = atts.getValue("BIGNOTES");
		String good = atts.getValue("GOOD");
		// A missing or empty GOOD gives char 0, a value ending in "?" gives '?', and anything else
		// gives its first character; e.g. "Y?" gives '?' and "Yes" gives 'Y'.
		clip.good = good==null || good.length()==0 ? (char)0 : (good.endsWith("?") ? '?' : good.charAt(0));
		clip.rating = parseShort(atts.getValue("RATING"), (short)0);
		SEvent event = (SEvent)lookup(eventsByID, atts.getValue("EVENT"));
		clip.eventID = event==null ? -1 : event.ID;
		// Any attribute named USER followed by a digit sets a one-based user field, e.g. USER3
		// fills userFields[2] after capacity for 3 is ensured. A name like "USER3x" throws
		// NumberFormatException.
		for(int i = atts.getLength()-1; i>=0; i--) {
			String tag = atts.getName(i);
			if(tag.startsWith("USER") && tag.length()>4 && Character.isDigit(tag.charAt(4))) {
				int index = Integer.parseInt(tag.substring(4));
				clip.ensureUserCapacity(index);
				clip.userFields[index-1] = atts.getValue(i);
			}
		}
		String id = atts.getValue("id");
		clips.addElement(clip);
		if(currentMetaclip!=null) {
			// add as metaclip member...
			SMetaclipMember member = new SMetaclipMember();
			member.metaclipID = currentMetaclip.ID;
			member.subclipID = clip.ID;
			// The sequence is the count of members across all metaclips so far, not the position
			// within this metaclip; e.g. after a first metaclip with three members, the next one's
			// first member gets 3.
			member.sequence = (short)metaclipMembers.size(); // cheaper...
			member.catalogID = catalog.ID;
			metaclipMembers.add(member);
		}
		if(id!=null) {
			clipsByID.put(id, clip);
		}
		else {
			invalidClips++;
		}
		// A non-numeric id still registers the clip for lookups but leaves pos unchanged for
		// sorting.
		if(id!=null) {
			try {
				clip.pos = Integer.parseInt(id);
			}
			catch(Exception ex) {
				System.out.println("Ignoring id "+id+" for "+clip.name);
			}
		}
		return clip;
	}

	/**
	 * The metaclip is itself a clip; if one is nested inside another, it first becomes a member of
	 * the outer one and then replaces it as the current metaclip.
	 */
	private void processMetaClip(AttributeList atts) {
		currentMetaclip = processClip(atts);
	}

	/**
	 * Dispatches each start tag to its handler; tags not listed, and PROGCLIP, are ignored.
	 */
	private class MyHandler extends HandlerBase {
		public void startElement(String tag, AttributeList atts) {
			try {
				if(tag.equals("DBINFO")) {
					processDBInfo(atts);
				}
				else if(tag.equals("TAPE")) {
					processTape(atts);
				}
				else if(tag.equals("TAPEINFO")) {
					processTapeInfo(atts);
				}
				else if(tag.equals("MEDIA")) {
					processMedia(atts);
				}
				else if(tag.equals("IMPORTSOURCE")) {
					processSource(atts);
				}
				else if(tag.equals("THUMBNAIL")) {
					processThumbnail(atts);
				}
				else if(tag.equals("EVENT")) {
					processEvent(atts);
				}
				else if(tag.equals("CLIP")) {
					processClip(atts);
				}
				else if(tag.equals("PROGCLIP")) {
					// ignore
				}
				else if(tag.equals("SEQUENCE")) {
					SClip sequence = processClip(atts);
					sequenceID = sequence.ID;
					currentTrack = -1;
				}
				else if(tag.equals("TRACK")) {
					// TRACK reads an upper-case "ID" attribute, unlike the lower-case "id" used by
					// the other elements.
					String tmp = atts.getValue("ID");
					currentTrack = tmp==null ? -1 : Integer.parseInt(tmp);
				}
				else if(tag.equals("CLIPUSAGE")) {
					processClipUsage(atts);
				}
				else if(tag.equals("METACLIP") || tag.equals("IMAGESEQUENCE")) {
					processMetaClip(atts);
				}
			}
			catch(RuntimeException ex) {
				System.out.println("Error processing "+tag);
				ex.printStackTrace();
				throw ex;
			}
		}

		public void endElement(String tag) {
			// Ending either tag clears the current metaclip to null rather than restoring an
			// enclosing one.
			if(tag.equals("METACLIP") || tag.equals("IMAGESEQUENCE")) {
				currentMetaclip = null;
			}
		}
	}

	/**
	 * A null string gives -1. Otherwise the direct frame conversion is tried first, and on
	 * IllegalArgumentException a Timecode object is built instead. If that also fails, an
	 * IllegalArgumentException naming the string and format is thrown.
	 */
	private static int parseTimecode(String s, short tcFmt) {
		if(s==null) {
			return -1;
		}
		try {
			return telvabex.util.Timecode.stringToFrames(s, tcFmt);
		}
		catch(IllegalArgumentException ex) {
			System.out.println(ex);
			try {
				telvabex.util.Timecode tc = telvabex.util.Timecode.newTimecode(s, tcFmt);
				return tc.getFrames(tcFmt);
			}
			catch(Exception ex2) {
				throw new IllegalArgumentException("Failed to parse "+s+" with tcFmt "+tcFmt);
			}
		}
	}

	/**
	 * Dates are stored in the XML as plain long numbers; a missing date gives -1.
	 */
	private static long parseDate(String s) {
		return parseLong(s);
	}

	private static long parseLong(String s) {
		if(s==null) {
			return -1;
		}
		return Long.parseLong(s);
	}

	private static short parseShort(String s, short defaultValue) {
		if(s==null) {
			return defaultValue;
		}
		return Short.parseShort(s);
	}

	private static float parseFloat(String s, float defaultValue) {
		if(s==null) {
			return defaultValue;
		}
		return Float.parseFloat(s);
	}

	private static int parseInt(String s) {
		if(s==null) {
			return -1;
		}
		return Integer.parseInt(s);
	}

	/**
	 * Only "true", in any case, gives true; values such as "1" or "yes" give false.
	 */
	private static boolean parseBoolean(String s) {
		if(s==null) {
			return false;
		}
		return s.equalsIgnoreCase("true");
	}

	/**
	 * Gives -1 when the key is null or not present in the table.
	 */
	private static int getID(Hashtable table, String key) {
		ServerObject obj = (ServerObject)lookup(table, key);
		return obj==null ? -1 : obj.ID;
	}

	/**
	 * Hashtable rejects null keys, so a missing attribute returns null here instead of reaching
	 * get.
	 */
	private static Object lookup(Hashtable table, String key) {
		if(key==null) {
			return null;
		}
		return table.get(key);
	}
}
