/*
 * Reads a zipped catalog export and turns it into server objects, each given a fresh ID from the
 * repository's ID generator. parse walks the zip entries, sends "database.xml" through a SAX
 * handler that hands each element to a process method, and attaches the bytes of ".jpg" entries to
 * thumbnails registered earlier. Cross-references use the XML's own string id attributes, looked
 * up in maps, so a referenced element must be parsed before any element that points to it. The
 * fields sequenceID, currentTrack, currentMetaclip and memberSequence carry context from one
 * element to the next. Results are read through the getters after parse returns.
 */
package telvabex.catdv.server.logic;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.IDGenerator;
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
import telvabex.util.ClockAdjustment;
import telvabex.util.Timecode;
import telvabex.util.Timestamp;
import telvabex.util.Util;

public class CatalogParser {
	/**
	 * Maps the XML tape id to the tape name; media and clips keep the name, not an ID.
	 */
	private Map<String, String> tapesByID = new HashMap<String, String>();
	private Map<String, SThumbnail> thumbnailsByID = new HashMap<String, SThumbnail>();
	/**
	 * Keyed by the SRC attribute, which is the zip entry name of the JPEG; several thumbnails may
	 * share one image, so the array grows by one for each.
	 */
	private Map<String, SThumbnail[]> thumbnailsByName = new HashMap<String, SThumbnail[]>();
	private Map<String, SImportSource> importSourcesByID = new HashMap<String, SImportSource>();
	private Map<String, SSourceMedia> sourceMediasByID = new HashMap<String, SSourceMedia>();
	/**
	 * Tape name to its TAPEINFO text, used by patchClips to fill in clips that have none of their
	 * own.
	 */
	private Map<String, String> tapeInfosByTape = new HashMap<String, String>();
	private Map<String, SEvent> eventsByID = new HashMap<String, SEvent>();
	private Map<String, SClip> clipsByID = new HashMap<String, SClip>();
	
	private IDGenerator idGenerator;
	/**
	 * No endElement handler resets sequenceID and currentTrack, so a CLIPUSAGE gets the values
	 * from the latest SEQUENCE and TRACK seen.
	 */
	private int sequenceID; // used for parsing
	private int currentTrack; // used for parsing
	private SClip currentMetaclip; // used for parsing
	private int memberSequence; // used for parsing
	private SCatalog catalog;
	
	private Vector<SClip> clips = new Vector<SClip>();
	private Vector<SThumbnail> thumbnails = new Vector<SThumbnail>();
	private Vector<SImportSource> importSources = new Vector<SImportSource>();
	private Vector<SSourceMedia> sourceMedias = new Vector<SSourceMedia>();
	private Vector<STapeInfo> tapeInfos = new Vector<STapeInfo>();
	private Vector<SEvent> events = new Vector<SEvent>();
	/**
	 * Counts clips that had no id attribute; such clips are still kept in clips.
	 */
	private int invalidClips = 0;
	private Vector<SClipUsage> clipUsages = new Vector<SClipUsage>();
	private Vector<SMetaclipMember> metaclipMembers = new Vector<SMetaclipMember>();
	private String name, user;
	private InputStream inputStream;
	
	/*------------------------------------------------------------------------------------------------------------ CONSTRUCTOR */
	
	public CatalogParser(String name, String user, InputStream inputStream) {
		this.name = name;
		this.user = user;
		this.inputStream = inputStream;
	}
	
	/*------------------------------------------------------------------------------------------------------------ PUBLIC */
	
	public void parse(DataContext context) throws Exception {
		idGenerator = context.getRepository();
		
		catalog = new SCatalog(idGenerator.getNextID());
		catalog.name = name;
		catalog.whenPublished = Timestamp.now().getTime();
		catalog.owner = user;
		ZipInputStream zipStream = new ZipInputStream(inputStream);
		// The zip stream now owns the input and closes it in the finally block.
		inputStream = null;
		try {
			while (true) {
				ZipEntry entry = zipStream.getNextEntry();
				if (entry == null) {
					break;
				}
				// Entries are matched by exact name; entries that are neither the database nor a
				// JPEG are skipped.
				if (entry.getName().equals("database.xml")) {
					processDatabase(entry, zipStream);
				} else if (entry.getName().endsWith(".jpg")) {
					// Looks up thumbnails by entry name, so database.xml must come before the
					// JPEGs in the zip, or processThumbnailData throws.
					processThumbnailData(entry, zipStream);
				}
				// Skips any unread bytes of the entry before moving to the next one.
				zipStream.closeEntry();
			}
		} finally {
			zipStream.close();
		}
		
		System.out.println("Parsed " + clips.size() + " clips, " + thumbnails.size() + " thumbnails, " + importSources.size() + " import sources, " + sourceMedias.size() + " source medias.");
		// Counts every SClip, including sequences and metaclips, because processClip adds those to
		// clips as well.
		catalog.numClips = clips.size();
		zipStream.close();
		// The id maps are only needed while elements are resolved, so they are released here.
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
	
	public Vector<SClip> getClips() {
		return clips;
	}
	
	public int getInvalidClips() {
		return invalidClips;
	}
	
	public Vector<SThumbnail> getThumbnails() {
		return thumbnails;
	}
	
	public Vector<SImportSource> getImportSources() {
		return importSources;
	}
	
	public Vector<SSourceMedia> getSourceMedias() {
		return sourceMedias;
	}
	
	public Vector<STapeInfo> getTapeInfos() {
		return tapeInfos;
	}
	
	public Vector<SClipUsage> getClipUsages() {
		return clipUsages;
	}
	
	public Vector<SMetaclipMember> getMetaclipMembers() {
		return metaclipMembers;
	}
	
	public Vector<SEvent> getEvents() {

		return events;
	}
	
	/*------------------------------------------------------------------------------------------------------------ PRIVATE */
	
	private void processDatabase(ZipEntry entry, InputStream dbStream) throws Exception {
		SAXParserFactory parserFactory = Util.getSaxParserFactory();
		SAXParser parser = parserFactory.newSAXParser();
		// The SAX parser may close its input at the end of the document; the no-op close keeps the
		// ZipInputStream usable for later entries.
		BufferedInputStream buffStream = new BufferedInputStream(dbStream) { public void close() {} }; // don't close the zip stream
		InputSource source = new InputSource(buffStream);
		parser.parse(source, new MyHandler());
		// Runs after the whole document is read, so tape info and clip positions are complete
		// whatever order the elements came in.
		patchClips();
	}

	/**
	 * A missing attribute leaves a null string or, for dates, -1.
	 */
	private void processDBInfo(AttributeList attributes) {
		catalog.whoCreated = attributes.getValue("CREATEDBY");
		catalog.whoSaved = attributes.getValue("SAVEDBY");
		catalog.whenCreated = parseDate(attributes.getValue("CREATED"));
		catalog.whenExtended = parseDate(attributes.getValue("EXTENDED"));
		catalog.whenSaved = parseDate(attributes.getValue("SAVED"));
		catalog.comment = attributes.getValue("COMMENT");
		catalog.info = attributes.getValue("SOURCE");
		catalog.version = attributes.getValue("CATDV");
		// A version starting with a digit, such as "9.1", becomes "CatDV 9.1"; any other value is
		// left as is.
		if ( catalog.version!=null && catalog.version.length()>0 && Character.isDigit(catalog.version.charAt(0)) ) {
			catalog.version = "CatDV " + catalog.version;
		}
		// owner comes from the constructor's user; when that was null, whoever saved the catalog
		// is used.
		if ( catalog.owner==null ) {
			catalog.owner = catalog.whoSaved;
		}
	}
	
	/*------------------------------------------------------------------------------------------------------------ */
	
	private void processTape(AttributeList attributes) {
		// A repeated id overwrites the earlier tape name.
		String id = attributes.getValue("id");
		String name = attributes.getValue("NAME");
		String tapeInfo = attributes.getValue("TAPEINFO");
		if ( tapeInfo!=null ) {
			tapeInfosByTape.put(name, tapeInfo);
		}
		tapesByID.put(id, name);
	}
	
	/*------------------------------------------------------------------------------------------------------------ */
	
	private void processEvent(AttributeList attributes) {
		// Registered by XML id so that a clip's EVENT attribute can resolve to this event's ID.
		SEvent event = new SEvent(idGenerator.getNextID());
		event.name = attributes.getValue("NAME");
		event.notes = attributes.getValue("NOTES");
		event.history = attributes.getValue("HISTORY");
		event.metadata = attributes.getValue("METADATA");
		event.startTime = parseDate(attributes.getValue("STARTTIME"));
		event.endTime = parseDate(attributes.getValue("ENDTIME"));
		String id = attributes.getValue("id");
		eventsByID.put(id, event);
		events.addElement(event);
	}
	
	private void processMedia(AttributeList attributes) {
		SSourceMedia media = new SSourceMedia(idGenerator.getNextID());
		media.file = attributes.getValue("FILE");
		media.mtime = parseDate(attributes.getValue("MTIME"));
		media.size = parseLong(attributes.getValue("SIZE"));
		// Resolves through tapesByID, so the TAPE element must come first; an unknown or missing
		// id leaves tape null.
		media.tape = lookup(tapesByID, attributes.getValue("TAPE"));
		
		// Read before START and END because timecode parsing depends on the format; -1 when
		// absent.
		media.tcFmt = parseShort(attributes.getValue("TCFMT"), (short)-1);
		media.start = parseTimecode(attributes.getValue("START"), media.tcFmt);
		media.end = parseTimecode(attributes.getValue("END"), media.tcFmt);
		media.video = attributes.getValue("VIDEO");
		media.audio = attributes.getValue("AUDIO");
		media.tracks = attributes.getValue("TRACKS");
		media.importer = attributes.getValue("IMPORTER");
		media.still = parseBoolean(attributes.getValue("STILL"));
		media.dataRate = parseInt(attributes.getValue("DATARATE"));
		media.userData = attributes.getValue("USERDATA");
		media.omfRef = attributes.getValue("OMFREF");
		media.movieStart = parseInt(attributes.getValue("MSTART"));
		media.movieDuration = parseInt(attributes.getValue("MLENGTH"));
		media.movieFrames = parseInt(attributes.getValue("MFRAMES"));
		media.startFrame = parseInt(attributes.getValue("STARTFRAME"));
		// Unlike START and END, whose parse errors abort the whole import, a bad QTTC is only
		// logged and stored as -1.
		try {
			media.qttc = parseTimecode(attributes.getValue("QTTC"), media.tcFmt);
		} catch (Exception ex) {
			System.out.println("Problem parsing QTTC for " + media.file + ": " + ex); // not fatal
			media.qttc = -1;
		}
		media.aspectRatio = parseFloat(attributes.getValue("ASPECT"),0);
		media.archiveStatus = attributes.getValue("ARCHIVESTATUS");

		String id = attributes.getValue("id");
		sourceMediasByID.put(id, media);
		sourceMedias.addElement(media);
	}

	/**
	 * Sorts clips by pos, the numeric XML id, so getClips returns them in id order rather than
	 * document order, then copies tape info onto clips.
	 */
	private void patchClips() {
		HashMap<Integer, SSourceMedia> mediasByRemoteID = new HashMap<Integer, SSourceMedia>(sourceMedias.size());
		for (int i=0; i<sourceMedias.size(); i++) {
			SSourceMedia media = sourceMedias.elementAt(i);
			mediasByRemoteID.put(new Integer(media.ID), media);
		}
		Collections.sort(clips, new Comparator<SClip>() {
				public int compare(SClip c1, SClip c2) { return c1.pos - c2.pos; }
			});
		for (int i=0; i<clips.size(); i++) {
			SClip clip = clips.elementAt(i);
			// A clip's own TAPEINFO wins; the tape's value only fills a gap.
			if ( clip.tapeInfo==null && clip.tape!=null ) {
				clip.tapeInfo = tapeInfosByTape.get(clip.tape);
			}
		}
	}
	/*------------------------------------------------------------------------------------------------------------ */
	
	private void processThumbnail(AttributeList attributes) {
		// A thumbnail must name a known MEDIA; otherwise the RuntimeException is rethrown by the
		// handler and stops the parse.
		SThumbnail thumbnail = new SThumbnail(idGenerator.getNextID());
		thumbnail.mediaFrame = parseInt(attributes.getValue("FRAME"));
		thumbnail.orientation = parseShort(attributes.getValue("ORIENTATION"), (short)0);
		thumbnail.dvInfo = attributes.getValue("DVINFO");
		thumbnail.recDate = parseDate(attributes.getValue("RECDATE"));
		String mediaID = attributes.getValue("MEDIA");
		SSourceMedia media = lookup(sourceMediasByID, mediaID);
		if (media == null) {
			throw new RuntimeException("No media " + mediaID);
		}
		thumbnail.mediaID = media.ID;
		// Timecode format comes from the media, not the thumbnail element; DVTC is preferred over
		// TC.
		thumbnail.tcFmt = media.tcFmt;
		String tc = attributes.getValue("DVTC");
		if ( tc==null ) {
			tc = attributes.getValue("TC");
		}
		thumbnail.tcFrame = parseTimecode(tc, thumbnail.tcFmt);
		String src = attributes.getValue("SRC");
		// Example: two THUMBNAIL elements with SRC "a.jpg" leave an array of length 2 here, and
		// both later receive the same bytes.
		SThumbnail[] thumbs = thumbnailsByName.get(src);
		if ( thumbs!=null ) {
			SThumbnail[] tmp = thumbs;
			thumbs = new SThumbnail[tmp.length + 1];
			System.arraycopy(tmp, 0, thumbs, 0, tmp.length);
			thumbs[tmp.length] = thumbnail;
		} else
			thumbs = new SThumbnail[]{ thumbnail };
		
		thumbnailsByName.put(src, thumbs);

		String id = attributes.getValue("id");
		thumbnailsByID.put(id, thumbnail);
		thumbnails.addElement(thumbnail);
	}
	
	private void processThumbnailData(ZipEntry entry, InputStream dbStream) throws IOException {
		// Every thumbnail sharing this entry name gets the same byte array object.
		SThumbnail[] thumbnails = thumbnailsByName.get(entry.getName());
		if ( thumbnails==null ) {
			throw new NullPointerException("Missing thumbnail '"+entry.getName()+"'");
		}
		byte[] data = Util.readFully(dbStream);
		for (int i=0; i<thumbnails.length; i++) {
			thumbnails[i].jpegData = data;
		}
	}
	
	/*------------------------------------------------------------------------------------------------------------ */
	
	private void processTapeInfo(AttributeList attributes) {
		// A positive REMOTEID is reused as the object ID; absent, zero or negative gets a fresh
		// ID. A non-numeric value throws NumberFormatException.
		String tmp = attributes.getValue("REMOTEID");
		
		int id = tmp==null?-1:Integer.parseInt(tmp);
		
		if(id<=0){
			id = idGenerator.getNextID();
		}
		
		STapeInfo info = new STapeInfo(id);
		
		tmp = attributes.getValue("SEQNO");
		info.seqNo = tmp==null?0:Integer.parseInt(tmp);
		info.tapeName = attributes.getValue("NAME");
		info.description = attributes.getValue("DESCRIPTION");
		info.notes = attributes.getValue("NOTES");
		info.location = attributes.getValue("LOCATION");
		info.format = attributes.getValue("FORMAT");
		info.history = attributes.getValue("HISTORY");
		info.reelNumber = attributes.getValue("REEL");
		info.videographer = attributes.getValue("VIDEOGRAPHER");
		info.project = attributes.getValue("PROJECT");
		info.status = attributes.getValue("STATUS");
		info.subject = attributes.getValue("SUBJECT");
		info.media = attributes.getValue("MEDIA");
		info.whenCreated = parseDate(attributes.getValue("WHENCREATED"));
		info.whenLogged = parseDate(attributes.getValue("WHENLOGGED"));
		info.whenModified = parseDate(attributes.getValue("WHENMODIFIED"));
		
		// Tape infos are not indexed by id; clips link to them only through the TAPEINFO text.
		tapeInfos.add(info);
	}
	
	/*------------------------------------------------------------------------------------------------------------ */
	
	private void processSource(AttributeList attributes) {
		SImportSource source = new SImportSource(idGenerator.getNextID());
		source.file = attributes.getValue("FILE");
		source.mtime = parseDate(attributes.getValue("MTIME"));
		source.size = parseLong(attributes.getValue("SIZE"));
		source.imported = parseDate(attributes.getValue("IMPORTED"));
		source.userData = attributes.getValue("USERDATA");
		String id = attributes.getValue("id");
		importSourcesByID.put(id, source);
		importSources.addElement(source);
	}

	/*------------------------------------------------------------------------------------------------------------ */
	
	private void processClipUsage(AttributeList attributes) {
		// Ties the usage to the sequence and track from the most recent SEQUENCE and TRACK
		// elements.
		SClipUsage usage = new SClipUsage();
		usage.catalogID = catalog.ID;
		usage.seqID = sequenceID;
		usage.track = currentTrack;
		short destTcFmt = parseShort(attributes.getValue("TCFMT"), (short)-1);
		// The source format falls back to the destination format when SRCFMT is absent.
		usage.srcTcFmt = parseShort(attributes.getValue("SRCFMT"), destTcFmt);
		usage.destInFrame = parseTimecode(attributes.getValue("IN"), destTcFmt);
		usage.destOutFrame = parseTimecode(attributes.getValue("OUT"), destTcFmt);
		usage.srcInFrame = parseTimecode(attributes.getValue("SRCIN"), usage.srcTcFmt);
		usage.srcOutFrame = parseTimecode(attributes.getValue("SRCOUT"), usage.srcTcFmt);
		usage.name = attributes.getValue("NAME");
		usage.srcTape = attributes.getValue("SRCTAPE");
		String srcId = attributes.getValue("SRCCLIP");
		// Only clips parsed before this element resolve; a later or unknown SRCCLIP gives -1.
		SClip srcClip = srcId!=null ? clipsByID.get(srcId) : null;
		usage.srcClipID = srcClip!=null ? srcClip.ID : -1;
		SSourceMedia sourceMedia = lookup(sourceMediasByID, attributes.getValue("MEDIA"));
		usage.srcMediaID = sourceMedia==null ? -1 : sourceMedia.ID;
		clipUsages.add(usage);
	}
	
	/*------------------------------------------------------------------------------------------------------------ */

	private SClip processClip(AttributeList attributes) {
		// Shared by CLIP, SEQUENCE, METACLIP and IMAGESEQUENCE elements, so all of them become
		// clips.
		SClip clip = new SClip(idGenerator.getNextID());
		clip.catalogID = catalog.ID;
		clip.name = attributes.getValue("NAME");
		clip.tape = lookup(tapesByID, attributes.getValue("TAPE"));
		clip.tapeInfo = attributes.getValue("TAPEINFO");
		clip.bin = attributes.getValue("BIN");
		clip.tcFmt = parseShort(attributes.getValue("TCFMT"), (short)-1);
		clip.inFrame = parseTimecode(attributes.getValue("IN"), clip.tcFmt);
		clip.outFrame = parseTimecode(attributes.getValue("OUT"), clip.tcFmt);
		clip.in2Frame = parseTimecode(attributes.getValue("IN2"), clip.tcFmt);
		clip.out2Frame = parseTimecode(attributes.getValue("OUT2"), clip.tcFmt);
		clip.recDate = parseDate(attributes.getValue("RECDATE"));
		clip.error = attributes.getValue("ERROR");
		clip.dvInfo = attributes.getValue("DVINFO");
		clip.dvRecdate = parseDate(attributes.getValue("DVRECDATE"));
		clip.dvtc = parseTimecode(attributes.getValue("DVTC"), clip.tcFmt);
		clip.clockAdjust = attributes.getValue("TIMEZONE");
		clip.format = attributes.getValue("FORMAT");
		
		SImportSource importSource = lookup(importSourcesByID, attributes.getValue("IMPORTSOURCE"));
		clip.importSourceID = importSource==null ? -1 : importSource.ID;
		SSourceMedia sourceMedia = lookup(sourceMediasByID, attributes.getValue("MEDIA"));
		clip.sourceMediaID = sourceMedia==null ? -1 : sourceMedia.ID;
		SThumbnail poster = lookup(thumbnailsByID, attributes.getValue("POSTER"));
		clip.posterID = poster==null ? -1 : poster.ID;

		// Fallback for the recording date: DVRECDATE, then the poster's recDate, then media mtime,
		// then import source mtime if earlier or none yet. Example: media mtime 5000 and import
		// mtime 3000 give 3000.
		if ( clip.dvRecdate<0 && poster!=null ) {
			clip.dvRecdate = poster.recDate;
		}
		if ( clip.dvRecdate<0 ) {
			if ( sourceMedia!=null && sourceMedia.mtime>0 ) {
				clip.dvRecdate = sourceMedia.mtime;
			}
			if ( importSource!=null && importSource.mtime>0 && (importSource.mtime<clip.dvRecdate||clip.dvRecdate<0) ) {
				clip.dvRecdate = importSource.mtime;
			}
		}
		// gmtDate takes RECDATE when present, else dvRecdate, and is shifted by the TIMEZONE
		// offset only when positive, so -1 stays -1.
		long gmtOffset = clip.clockAdjust==null ? 0 : new ClockAdjustment(clip.clockAdjust).getGMTAdjust();
		clip.gmtDate = clip.recDate<0 ? clip.dvRecdate : clip.recDate;
		if ( clip.gmtDate>0 )
			clip.gmtDate += gmtOffset;

		clip.type = attributes.getValue("TYPE");
		clip.typeID = parseShort(attributes.getValue("TYPEID"), (short)0);
		clip.clipref = attributes.getValue("CLIPREF");
		clip.seqNum = attributes.getValue("SEQ");
		clip.transition = attributes.getValue("TRANSITION");
		clip.modifyDate = parseDate(attributes.getValue("MODIFIED"));
		clip.notes = attributes.getValue("NOTES");
		clip.mark = parseBoolean(attributes.getValue("MARKED"));
		clip.hidden = parseBoolean(attributes.getValue("HIDDEN"));
		clip.orientation = parseShort(attributes.getValue("ROTATE"), (short)0);
		clip.status = attributes.getValue("STATUS");
		clip.history = attributes.getValue("HISTORY");
		clip.events = attributes.getValue("EVENTS");
		clip.bigNotes = attributes.getValue("BIGNOTES");
		// Missing or empty gives 0, a value ending in "?" gives '?', anything else its first
		// character, so "Y" gives 'Y'.
		String good = attributes.getValue("GOOD");
		clip.good = good==null || good.length()==0  ? 0 :
			good.endsWith("?") ? '?' : good.charAt(0);
		clip.rating = parseShort(attributes.getValue("RATING"), (short)0);
		SEvent event = lookup(eventsByID, attributes.getValue("EVENT"));
		clip.eventID = event==null ? -1 : event.ID;
		for (int i=attributes.getLength()-1; i>=0; i--) {
			String tag = attributes.getName(i);
			// Example: "USER3" gives index 3, stored at userFields[2] after capacity for 3 is
			// ensured. A name like "USER3X" throws NumberFormatException.
			if ( tag.startsWith("USER") && tag.length()>4 && Character.isDigit(tag.charAt(4)) ) {
				int index = Integer.parseInt(tag.substring(4));
				clip.ensureUserCapacity(index);
				clip.userFields[index-1] = attributes.getValue(i);
			}
		}
		
		String id = attributes.getValue("id");
		clips.addElement(clip);
		// Clips inside a METACLIP or IMAGESEQUENCE become its members, numbered 0, 1, 2 in
		// document order.
		if ( currentMetaclip!=null ) {
			SMetaclipMember member = new SMetaclipMember();
			member.metaclipID = currentMetaclip.ID;
			member.subclipID = clip.ID;
			member.sequence = (short)memberSequence++;
			member.catalogID = catalog.ID;
			metaclipMembers.add(member);
		}
		// A clip without an id is kept but cannot be referenced by SRCCLIP, and is counted as
		// invalid.
		if ( id!=null )
			clipsByID.put(id, clip);
		else
			invalidClips++;
		if ( id!=null ) {
			try {
				// pos drives the sort in patchClips; a non-numeric id is logged and pos keeps its
				// constructed value.
				clip.pos = Integer.parseInt(id);
			} catch (Exception ex) {
				System.out.println("Ignoring id " + id + " for " + clip.name);
			}
		}
		return clip;
	}
	
	/*------------------------------------------------------------------------------------------------------------ */

	private void processMetaClip(AttributeList attributes) {
		// Set after processClip returns, so the metaclip is not recorded as its own member; the
		// member count restarts for each metaclip.
		currentMetaclip = processClip(attributes);
		memberSequence = 0;
	}
	
	/*------------------------------------------------------------------------------------------------------------ INNER CLASS: HANDLER */
	
	// Each tag is sent here as it is parsed
	private class MyHandler extends HandlerBase {
		/**
		 * Unknown tags are ignored. A RuntimeException is logged and rethrown, which ends the SAX
		 * parse and parse itself.
		 */
		public void startElement(String tag, AttributeList attributes) {
			try {
				if ( tag.equals("DBINFO") ) {
					processDBInfo(attributes);
				} else if ( tag.equals("TAPE") ) {
					processTape(attributes);
				} else if ( tag.equals("TAPEINFO") ) {
					processTapeInfo(attributes);
				} else if ( tag.equals("MEDIA") ) {
					processMedia(attributes);
				} else if ( tag.equals("IMPORTSOURCE") ) {
					processSource(attributes);
				} else if ( tag.equals("THUMBNAIL") ) {
					processThumbnail(attributes);
				} else if ( tag.equals("EVENT") ) {
					processEvent(attributes);
				} else if ( tag.equals("CLIP") ) {
					processClip(attributes);
				} else if ( tag.equals("PROGCLIP") ) {
					// PROGCLIP elements are ignored
				} else if ( tag.equals("SEQUENCE") ) {
					// A SEQUENCE is stored as a clip too; the track stays -1 until a TRACK element
					// sets it.
					SClip sequence = processClip(attributes);
					sequenceID = sequence.ID;
					currentTrack = -1;
				} else if ( tag.equals("TRACK") ) {
					String tmp = attributes.getValue("ID");
					// This element's attribute is "ID" in upper case, unlike the "id" read
					// elsewhere.
					currentTrack = tmp==null ? -1 : Integer.parseInt(tmp);
				} else if ( tag.equals("CLIPUSAGE") ) {
					processClipUsage(attributes);
				} else if ( tag.equals("METACLIP") || tag.equals("IMAGESEQUENCE") ) {
					processMetaClip(attributes);
				}
			} catch (RuntimeException e) {
				System.out.println("Error processing " + tag);
				e.printStackTrace();
				throw e;
			}
		}
		
		public void endElement(String tag) {
			// Only the end of a metaclip matters; clips after it are no longer members.
			if ( tag.equals("METACLIP") || tag.equals("IMAGESEQUENCE") ) {
				currentMetaclip = null;
			}
		}
	}
	
	/*------------------------------------------------------------------------------------------------------------ STATIC UTIL */
	
	private static int parseTimecode(String s, short tcFmt) {
		// null gives -1. stringToFrames is tried first; if that throws IllegalArgumentException,
		// the message is printed and a Timecode object is tried. If both fail, an
		// IllegalArgumentException naming the value and format is thrown.
		if (s == null) {
			return -1;
		} else {
			try {
				return Timecode.stringToFrames(s, tcFmt);
			} catch (IllegalArgumentException ex) {
				System.out.println(ex);
				try {
					Timecode tc = Timecode.newTimecode(s, tcFmt);
					return tc.getFrames(tcFmt);
				} catch (Exception ex2) {
					throw new IllegalArgumentException("Failed to parse " + s + " with tcFmt " + tcFmt);
				}
			}
		}
	}
	
	/**
	 * Dates are stored as plain long numbers, with no date format parsing.
	 */
	private static long parseDate(String s) { return parseLong(s); }
	
	/**
	 * null gives the -1 sentinel; malformed text throws NumberFormatException.
	 */
	private static long parseLong(String s) { return s==null ? -1 : Long.parseLong(s); }
	
	private static short parseShort(String s, short defaultValue) { return s==null ? defaultValue : Short.parseShort(s); }
	
	private static float parseFloat(String s, float defaultValue) { return s==null ? defaultValue : Float.parseFloat(s); }
	
	private static int parseInt(String s) { return s==null ? -1 : Integer.parseInt(s); }
	
	/**
	 * Only "true" in any letter case is true; values such as "yes" or "1" give false.
	 */
	private static boolean parseBoolean(String s) { return s==null ? false : s.equalsIgnoreCase("true"); }
	
	private static int getID(Hashtable<String, ?> table, String key) {
		// Casts the found value to ServerObject and returns its ID, or -1 when there is no entry.
		ServerObject obj = (ServerObject)lookup(table, key);
		return obj == null ? -1 : obj.ID;
	}
	
	private static <T> T lookup(Map<String, T> table, String key) {
		// A null key returns null without touching the map.
		return key != null ? table.get(key) : null;
	}
}
