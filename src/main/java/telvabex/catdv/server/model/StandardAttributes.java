/*
 * Defines a fixed registry of clip, media, catalog and tape metadata attributes as shared static
 * Attribute constants. Each constant is built from a short string id, a display name, several
 * numeric and boolean settings, a description and, in most cases, a value class and a trailing
 * integer. The constants are gathered into allAttributes, with two smaller arrays for
 * catalog-level fields and for fields offered for filtering. Two synchronized lookups find an
 * attribute by its string id or by its integer remoteID. Each lookup builds its HashMap from
 * allAttributes on its first call and reuses it afterwards, so only attributes listed in
 * allAttributes can be found.
 */
package telvabex.catdv.server.model;

import java.util.HashMap;
import java.util.Map;

import telvabex.util.Timecode;

/**
 * Holds no instance state; every member is static, so callers use the constants and lookups
 * directly and the two lazily built maps are shared by all callers of this class.
 */
public class StandardAttributes
{
	/**
	 * MARK and HIDDEN are the only entries passing Boolean.class as the value class, which matches
	 * their yes/no descriptions. They use the nine-argument constructor; later entries use shorter
	 * overloads that leave out the value class, the trailing integer, or both.
	 */
	public static final Attribute MARK = new Attribute("MK", "Marked", 3, true, true, 11, "Is the clip marked?", Boolean.class, 19);
	public static final Attribute HIDDEN = new Attribute("HID", "Hidden", 3, true, true, 11, "Is the clip normally hidden from view?", Boolean.class, 20);

	/**
	 * The first three entries here use the seven-argument constructor with no value class or
	 * trailing integer, so those settings come from whatever the shorter Attribute constructor
	 * sets.
	 */
	public static final Attribute POSTER = new Attribute("P1", "Poster", 9, false, true, 5, "Default thumbnail for clip");
	public static final Attribute THUMBNAILSIZE = new Attribute("TSZ", "Thumbnail Size", 4, false, true, 1, "Size of poster thumbnail");
	public static final Attribute PREVIEWICON = new Attribute("P4", "Online", 4, false, true, 7, "Icon indicating media is online");
	public static final Attribute PREVIEW_TEXT = new Attribute("P5", "Online", 7, false, true, 4, "Is the media (or a proxy) for the clip available online?", String.class);
	
	/**
	 * EVENTNAME, EVENTTIME and EVENTMETADATA pass null as the value class explicitly, which lets
	 * them still supply a trailing integer through the nine-argument constructor.
	 */
	public static final Attribute BIN = new Attribute("BN", "Bin", 11, true, true, 8, "Bin or folder name", String.class, 10);
	public static final Attribute EVENTNAME = new Attribute("EVN", "Event Name", 11, false, true, 4, "Event name", null, 350);
	public static final Attribute EVENTTIME = new Attribute("EVT", "Event Time", 0, false, true, 3, "Start time of event", null, 354);
	public static final Attribute EVENTNOTES = new Attribute("EVD", "Event Notes", 11, false, true, 1, "Event description", String.class, 351);
	public static final Attribute EVENTHISTORY = new Attribute("EVH", "Event History", 11, false, true, 1, "Event modification history", String.class, 353);
	public static final Attribute EVENTMETADATA = new Attribute("EVM", "Metadata (Event)", 15, false, true, 1, "Concatenated list of event metadata fields", null, 352);
	/**
	 * TAPE passes Tape.class as its value class; PHYSICALTAPE further down passes the same class
	 * and the same trailing integer 2.
	 */
	public static final Attribute TAPE = new Attribute("TP", "Tape", 8, true, false, 8, "Tape or reel name", Tape.class, 2);
	
	/**
	 * Clip name and the basic In, Out and Duration timecodes. IN2, OUT2 and DURATION2 describe a
	 * selection inside the clip, and INOUT and INOUT2 present each pair as one combined field.
	 */
	public static final Attribute NAME = new Attribute("NM1", "Name", 20, true, false, 1, "Clip name", null, 1);
	public static final Attribute LONGNAME = new Attribute("NM2", "Name (Long)", 1, false, false, 1, "Long clip name, including tape or bin prefix");
	/**
	 * IN, OUT and DURATION share the same numeric settings and pass null as value class with
	 * trailing integers 4, 5 and 6.
	 */
	public static final Attribute IN = new Attribute("I1", "In", 10, false, false, 2, "Timecode value at start of clip", null, 4);
	public static final Attribute OUT = new Attribute("O1", "Out", 10, false, false, 2, "Timecode value at end of clip", null, 5);
	public static final Attribute DURATION = new Attribute("D1", "Duration", 10, false, false, 2, "Length of clip", null, 6);
	public static final Attribute INOUT = new Attribute("IO", "In & Out", 19, false, true, 6, "Clip In & Out points");
	public static final Attribute IN2 = new Attribute("I2", "In 2", 10, false, true, 2, "Start of selection within clip", null, 7);
	public static final Attribute OUT2 = new Attribute("O2", "Out 2", 10, false, true, 2, "End of selection within clip", null, 8);
	public static final Attribute INOUT2 = new Attribute("IO2", "Selection", 19, false, true, 6, "Clip selection (In2 & Out2)");
	public static final Attribute DURATION2 = new Attribute("D2", "Duration 2", 10, false, true, 2, "Duration of selection within clip", null, 9);
	/**
	 * START, END and LENGTH pass Timecode.class, the only use of the imported Timecode type in
	 * this class, and have no trailing integer; ENDMINUS1 instead passes null with -1.
	 */
	public static final Attribute START = new Attribute("SS", "Clip Start", 10, false, false, 6, "Start of clip or selection, depending on export preference", Timecode.class);
	public static final Attribute END = new Attribute("EE", "Clip End", 10, false, false, 6, "End of clip or selection, depending on export preference", Timecode.class);
	public static final Attribute ENDMINUS1 = new Attribute("EM1", "Out (incl)", 10, false, false, 6, "End of clip or selection using inclusive timecode numbering, ie. minus one frame", null, -1);
	public static final Attribute LENGTH = new Attribute("LL", "Clip Length", 10, false, false, 6, "Length of clip or selection, depending on export preference", Timecode.class);
	/**
	 * MEDIASTART, MEDIADURATION and MEDIAEND use the eight-argument form with a null value class
	 * and no trailing integer.
	 */
	public static final Attribute MEDIASTART = new Attribute("MTI", "Media Start", 15, false, true, 2, "Start timecode of the source media file", null);
	public static final Attribute MEDIADURATION = new Attribute("MTD", "Media Duration", 15, false, true, 2, "Duration of the source media file", null);
	public static final Attribute MEDIAEND = new Attribute("MTO", "Media Duration", 15, false, true, 2, "Duration of the source media file", null);
	
	/**
	 * GOOD, RATING and STATUS hold review state as String values; RATING's description sets its
	 * range from 1 (no good) to 5 (excellent).
	 */
	public static final Attribute GOOD = new Attribute("GD", "Good", 7, true, true, 4, "Status (good/no good/maybe)", String.class, 11);
	public static final Attribute RATING = new Attribute("RTG", "Rating", 7, true, true, 4, "Star rating (1=no good, 5=excellent)", String.class, 35);
	/**
	 * The three combined entries pass 0 for the first numeric setting and use the short
	 * constructor, each merging several other attributes into one display column.
	 */
	public static final Attribute RATING_TYPE_GPS = new Attribute("RTGTYP", "Rating/Type/GPS", 0, true, false, 27, "Combined rating, type icon & geotag information");
	public static final Attribute TYPE_GPS = new Attribute("TYPGPS", "Type/GPS", 0, false, false, 27, "Combined clip type icon & geotag information");
	public static final Attribute MARK_HIDDEN = new Attribute("MKHID", "Marked/Hidden", 0, true, false, 27, "Combined marked & hidden checkboxes");
	public static final Attribute STATUS = new Attribute("STS", "Status", 7, true, true, 4, "Clip status", String.class, 29);
	/**
	 * STATUSCODE's description lists its single-letter codes, where a blank value means the clip
	 * has not been reviewed.
	 */
	public static final Attribute STATUSCODE = new Attribute("ST", "Status Code", 1, false, true, 4, "S: selection made, G:good, ?: maybe, N: no good, blank: not reviewed", String.class, -1);
	
	/**
	 * NOTES and BIGNOTES are both free text with null value class; BIGNOTES is described as not
	 * bound by the 64K server limit.
	 */
	public static final Attribute NOTES = new Attribute("NT", "Notes", 20, true, true, 1, "Description or comments on the clip", null, 3);
	public static final Attribute BIGNOTES = new Attribute("BIG", "Big Notes", 20, true, true, 1, "Additional comments (not limited to 64K on server)", null, 33);

	
	/**
	 * Import source and date variants. SRCDATE, DATEONLY and MONTH give date-only or
	 * month-and-year granularity as String values, while SRCDATE_LONG and FIRSTDATE cover date and
	 * time.
	 */
	public static final Attribute IMPORTSOURCE = new Attribute("IS1", "Import Source", 15, false, false, 4, "Input source file the clip came from", ImportSource.class, -2);
	public static final Attribute IMPORTSOURCE_FILE = new Attribute("IS2", "Import Source Path", 0, false, false, 1, "Input source file (complete path)", null, 301);
	public static final Attribute SRCDATE = new Attribute("SD1", "Source Date", 11, false, true, 6, "Modification date of input source file (date only)", String.class);
	public static final Attribute SRCDATE_LONG = new Attribute("SD2", "Source Date", 0, false, true, 3, "Modification date & time of input source file");
	public static final Attribute DATEONLY = new Attribute("DT0", "Date", 0, false, true, 4, "Source date (record date or timestamp of source file) - date only", String.class);
	public static final Attribute FIRSTDATE = new Attribute("DT1", "Date", 0, false, true, 3, "Source date (record date or timestamp of source file) - date & time", null, -2);
	public static final Attribute MONTH = new Attribute("DT2", "Month", 0, false, true, 4, "Source date (record date or timestamp of source file) - month & year only", String.class, -2);
	/**
	 * TY1 and TY4 are String values, while TY2, TY3 and TY5 are icon forms that share the display
	 * name "Type" and use the seven-argument constructor.
	 */
	public static final Attribute CLIPTYPE = new Attribute("TY1", "Underlying Type", 8, false, false, 4, "Old clip type (including DV start/end of scene indication)", String.class, 14);
	public static final Attribute CLIPTYPEICON = new Attribute("TY2", "Type", 5, false, false, 7, "New clip type icon (including master/subclip & offline indication)");
	public static final Attribute DERIVEDTYPEICON = new Attribute("TY5", "Type", 5, false, false, 7, "Old clip type icon (including master/subclip & offline indication)");
	public static final Attribute CLIPTYPEICON2 = new Attribute("TY3", "Type", 5, false, false, 7, "Old clip type icon (including DV start/end of scene indication)");
	public static final Attribute CLIPTYPE2 = new Attribute("TY4", "Type", 8, false, false, 4, "New clip type (including master/subclip & offline indication)",  String.class, -2);
	public static final Attribute POSTERFRAME = new Attribute("P2", "Poster Frame",  10, false, true, 2, "Timecode value of poster frame");
	public static final Attribute MICROTHUMBNAIL = new Attribute("P3", "Poster (Small)", 4, false, true, 5, "Tiny version of poster icon");
	public static final Attribute IMPORTDATE = new Attribute("ID1", "Import Date", 11, false, false, 4, "Date clip was imported into catalog", String.class);
	/**
	 * IMPORTDATE is the String, date-only form; IMPORTDATE_LONG carries date and time with a null
	 * value class.
	 */
	public static final Attribute IMPORTDATE_LONG = new Attribute("ID2", "Import Date", 0, false, false, 3, "Date & time clip was imported into catalog", null, 302);
	public static final Attribute EXPOSURE = new Attribute("XP", "Exposure", 20, false, true, 1, "DV or Exif camera exposure details", null, -2);
	public static final Attribute RECDATE = new Attribute("RD1", "Record Date", 17, true, true, 3, "Date & time of creation or shooting (eg. from DV or Exif data)", null, 12);
	public static final Attribute DVINFODEBUG = new Attribute("DBG", "DV Debug", 16, false, true, 1, "Debug only");
	public static final Attribute IMPORTTIME = new Attribute("TTI", "Time To Import", 16, false, true, 6, "Time taken to analyse file");
	public static final Attribute DVTC2 = new Attribute("DT", "DV T/C", 10, false, true, 2, "DV timecode value", null, -1);
	public static final Attribute MODDATE = new Attribute("MD1", "Modified", 11, false, true, 3, "Date clip created or last modified by user", null, 17);

	/**
	 * Media format details; most pass String.class, and AUDIORATE, AUDIOCHANS, AUDIOBITS and
	 * QTDEBUG all use -1 as the trailing integer.
	 */
	public static final Attribute VIDEO = new Attribute("VF", "Video", 15, false, true, 4, "Video format", String.class, 103);	
	public static final Attribute AUDIO = new Attribute("AF", "Audio", 15, false, true, 4, "Audio format", String.class, 102);	
	public static final Attribute IMPORTER = new Attribute("MI", "Importer", 8, false, true, 4, "Movie importer", String.class, 104);	
	public static final Attribute AUDIORATE = new Attribute("AR", "Audio Rate", 6, false, true, 4, "Audio sample rate", String.class, -1);
	public static final Attribute AUDIOCHANS = new Attribute("ACHN", "Audio Channels", 6, false, true, 4, "Number of audio tracks or channels", String.class, -1);
	public static final Attribute AUDIOBITS = new Attribute("ABIT", "Audio Bits", 6, false, true, 4, "Audio bit depth", String.class, -1);
	public static final Attribute QTTRACKS = new Attribute("QT", "QT Tracks", 15, false, true, 1, "Identifier code, frame size, sample count, and duration for each movie track", String.class, 105);	
	public static final Attribute DATARATE = new Attribute("DR", "Data Rate", 8, false, true, 6, "Average movie data rate (kbyte/sec)", String.class);	
	public static final Attribute DEBUG = new Attribute("DBG1", "Debug", 8, false, true, 6, "Repaint count", String.class);
	public static final Attribute QTDEBUG = new Attribute("QTD", "QT Debug", 15, false, true, 4, "Low level QuickTime information (duration,timescale,framecount)", String.class, -1);

	/**
	 * MEDIAFORMAT is the general format summary, FF2 covers frame size and rate for grouping, and
	 * FF3 falls back to audio rate when there is no video.
	 */
	public static final Attribute MEDIAFORMAT = new Attribute("FF", "Format", 15, false, true, 4, "Summary of media format", String.class, 21);
	public static final Attribute MEDIAFORMAT2 = new Attribute("FF2", "Format", 15, false, true, 4, "Video frame size and rate (for grouping)", String.class, -2);
	public static final Attribute MEDIAFORMAT3 = new Attribute("FF3", "Format", 15, false, true, 4, "Video frame size and rate, or audio rate", String.class, -2);
	public static final Attribute FRAMERATE = new Attribute("FR", "Frame Rate", 6, false, true, 4, "Video frame rate", String.class);	
	public static final Attribute FRAMESIZE = new Attribute("FS", "Frame Size", 6, false, true, 4, "Video frame size", String.class);
	public static final Attribute ASPECTRATIO = new Attribute("ASP", "Aspect Ratio", 6, true, true, 8, "Video playback aspect ratio", String.class, 111);
	public static final Attribute MEGAPIXELS = new Attribute("MPX", "Megapixels", 6, false, true, 4, "Video frame size in megapixels", String.class);
	public static final Attribute ERRORS = new Attribute("NT2", "Import Notes", 15, false, true, 1, "Notes or warnings from importing the clip", String.class, 13);
	/**
	 * ERRORS and HISTORY are free text String values with trailing integers 13 and 30.
	 */
	public static final Attribute HISTORY = new Attribute("HIS", "Status History", 15, false, true, 1, "Clip status history", String.class, 30);

	
	/**
	 * Source media file location fields; MEDIAPATH and MEDIAFOLDER both pass 108 as the trailing
	 * integer.
	 */
	public static final Attribute MEDIAPATH = new Attribute("FLD", "Media Folder", 25, true, true, 8, "Source media file location (full path of parent folder)", String.class, 108);
	public static final Attribute SOURCEMEDIA = new Attribute("SM", "Source Media", 15, false, true, 4, "Source media file name", SourceMedia.class, 106);
	public static final Attribute MEDIAEXT = new Attribute("EXT", "File Extension", 5, false, true, 4, "Source media file name extension", String.class, -2);
	public static final Attribute EXTYPE = new Attribute("EXTYP", "File Extension / Type", 5, false, true, 4, "File name extension, or complex type for metaclips", String.class, -2);
	public static final Attribute MEDIADATE = new Attribute("MD2", "Media Date", 11, false, true, 3, "Source media file modification date", null, 101);
	public static final Attribute MEDIASIZE = new Attribute("MS", "Media Size", 11, false, true, 6, "Source media file size", String.class, 112);
	public static final Attribute MEDIAFILENAME = new Attribute("MF", "Media Path", 30, false, true, 1, "Source media file, as a complete path", null, 107);
	public static final Attribute MEDIAFOLDER = new Attribute("MF2", "Folder name", 15, false, true, 4, "Media file parent folder, as a short name", String.class, 108);

	/**
	 * USAGES counts how many sequences contain a source clip, held as a String value; TCTYPE names
	 * the timecode format the same way.
	 */
	public static final Attribute USAGES = new Attribute("US", "Used", 4, false, false, 4, "How many sequences a source clip occurs in", String.class);
	public static final Attribute TCTYPE = new Attribute("TF", "Time Base", 8, false, false, 4, "Timecode format", String.class);
	
	/**
	 * ORIENTATION is the only entry using Short.class as its value class.
	 */
	public static final Attribute ORIENTATION = new Attribute("OR", "Orientation", 2, true, true, 4, "Image rotation", Short.class, -2);
	
	/**
	 * Concatenated views over media annotations, all user-defined fields and file metadata; each
	 * passes null as the value class.
	 */
	public static final Attribute USERDATA = new Attribute("UD", "Metadata (Media)", 15, false, true, 1, "Concatenated list of QuickTime annotations and other media metadata fields", null, 100);	
	public static final Attribute ALLUSERFIELDS = new Attribute("UD2", "Metadata (User)", 15, false, true, 1, "Concatenated list of all user-defined fields", null, 998);
	public static final Attribute IMPORTSOURCEMETADATA = new Attribute("ISD", "Metadata (File)", 15, false, true, 1, "Concatenated list of file metadata fields", null, 300);

	/**
	 * SEQNUM and TRANSITION relate to clips imported from an EDL or project; RANDOM is described
	 * only as a shuffle key for random ordering.
	 */
	public static final Attribute SEQNUM = new Attribute("SQ", "Seq. Number", 8, false, false, 1, "Sequence number of clip within EDL or project it was imported from", null, 15);
	public static final Attribute TRANSITION = new Attribute("TX", "Transition", 10, true, false, 1, "Details of transition for clips imported from an EDL", null, 16);
	public static final Attribute RANDOM = new Attribute("RZ", "Randomizer", 1, false, false, 6, "Used when shuffling clips in random order");

	/**
	 * Display fields that pick a still-image form or a movie form of the value; TAPEORMEDIA is
	 * also described as the key for thumbnail and proxy lookups.
	 */
	public static final Attribute SIZEORLENGTH = new Attribute("SL", "Size or Length", 1, false, false, 6, "Image size (for stills) or length (for movies)");
	public static final Attribute NAMEORTAPE = new Attribute("NQT", "Name or Tape", 1, false, false, 1, "Name (for stills) or tape & timecode (for movies)");
	public static final Attribute NAMEORLENGTH = new Attribute("NL", "Name or Length", 1, false, false, 1, "Name (for stills) or length (for movies)");
	public static final Attribute TAPEORMEDIA = new Attribute("TM", "Tape or Media", 1, false, false, 1, "Tape or media file name (used as key to look up thumbnails and proxies)");

	public static final Attribute PREVIEWFILE = new Attribute("PF", "Proxy File", 1, false, false, 1, "Name of proxy movie file, if any", null, -2);
	public static final Attribute TOTALCHARS = new Attribute("TCH", "Total Characters", 1, false, false, 6, "Total length of comment text, user fields and metadata", null, -2);
	public static final Attribute SIGNATURE = new Attribute("SIG", "Media Signature", 25, false, false, 1, "Unique signature of the clip's media, based on tape, timecode, and/or file name", null, 28);
	/**
	 * CLIPREF is a user-defined id passed as a String; SIGNATURE is described as computed from
	 * tape, timecode and file name.
	 */
	public static final Attribute CLIPREF = new Attribute("CREF", "Clip ID", 9, true, true, 1, "Optional, user-defined clip id or reference (eg. FCP uuid)", String.class, 27);
	
	/**
	 * From here to the end of the list the fields are not final. allAttributes and the lookup maps
	 * hold the objects these fields referenced when the class initialized, so assigning a new
	 * Attribute to one of them later changes neither the arrays nor the maps.
	 */
	public static Attribute LABEL = new Attribute("LBL", "Label", 10, false, true, 4, "Smart label calculated for this clip", String.class, 36);	
	public static Attribute CATALOG = new Attribute("CAT", "Catalog", 12, false, false, 4, "Name of catalog containing clip", String.class, 200);
	public static Attribute CATALOGNOTES = new Attribute("CNT", "Catalog Notes", 18, true, false, 1, "Catalog comments", String.class, 201);
	public static Attribute CATALOGUSER = new Attribute("CUSR", "Catalog Owner", 10, false, false, 4, "Which user owns the catalog", String.class, 202);
	public static Attribute CATALOGGROUP = new Attribute("CGRP", "Catalog Group", 10, false, false, 4, "Which group owns the catalog", String.class, 203);
	public static Attribute CLIPUSER = new Attribute("OWNER", "Clip Owner", 10, false, false, 4, "Which user created the clip", String.class, 34);
	
	/**
	 * Date entries that adjust the record date for GMT or for the shot location, followed by the
	 * camera clock and location timezone settings.
	 */
	public static Attribute RECDATEGMT = new Attribute("RD2", "GMT Date", 17, false, true, 3, "Source date/original record date (corrected for GMT)", null, 18);
	public static Attribute RECDATESHOT = new Attribute("RD3", "Location Date", 17, false, true, 3, "Source date/record date (corrected for shot location)", null, -1);
	public static Attribute CLOCKADJUST = new Attribute("TZC", "Clock Adjustment", 8, false, false, 4, "Timezone that the camera clock was set to", String.class, 24);
	public static Attribute LOCATIONTIMEZONE = new Attribute("TZL", "Location Timezone", 8, false, false, 4, "Timezone of the shot location", String.class);

	/**
	 * AUXTC is built without a value class; TIMECODEMARKERS stores its list of markers as a
	 * String.
	 */
	public static Attribute AUXTC = new Attribute("AX", "Aux T/C", 10, false, true, 6, "User-settable time of day timecode (DV only)");
	public static Attribute TIMECODEMARKERS = new Attribute("TCEVT", "Event Markers",  15, true, false, 6, "List of timecode markers within the clip", String.class, 32);
	
	/**
	 * REMOTEID holds the server database id of a clip as a String value; the archive entries after
	 * it describe tape archiving.
	 */
	public static Attribute REMOTEID = new Attribute("RID", "Remote ID", 5, false, false, 6, "Unique database id of this clip on the server", String.class, 26);
	public static Attribute ARCHIVESTATUS = new Attribute("ARCHV", "Archive Details", 10, false, false, 1, "Has the media been archived to tape?", null, 110);
	public static Attribute ARCHIVETAPE = new Attribute("ARCHS", "Archive Summary", 6, false, false, 4, "Has the media been archived to tape?");
	public static Attribute ARCHIVESUMMARY = new Attribute("ARCHT", "Archive Tape", 6, false, false, 4, "Which tape has the media been archived to");
	
	/**
	 * Tape record fields. PHYSICALTAPE shares Tape.class and trailing integer 2 with TAPE, and the
	 * rest describe the physical tape as a record with its own history and timestamps.
	 */
	public static Attribute PHYSICALTAPE = new Attribute("TPP", "Physical Tape", 8, true, false, 8, "Same as Tape field unless tape has timecode breaks, in which case latter defines separate 'virtual' tapes", Tape.class, 2);
	public static Attribute TAPEDESCRIPTION = new Attribute("TPD", "Tape Description", 16, false, false, 1, "Description of the whole tape's contents", null, 250);
	public static Attribute TAPENOTES = new Attribute("TPN", "Tape Notes", 16, false, false, 1, "Notes about the physical tape", null, 251);
	public static Attribute TAPEFORMAT  = new Attribute("TPFMT", "Tape Format", 16, false, false, 8, "Format of the physical tape", null, 253);
	public static Attribute TAPELOCATION = new Attribute("TPLOC", "Tape Location", 16, false, false, 8, "Shelf location of the physical tape", null, 252);
	public static Attribute TAPEREEL = new Attribute("REEL", "Barcode", 16, false, false, 1, "Reel number or barcode number of the physical tape", null, 255);
	public static Attribute TAPEPROJECT = new Attribute("TPROJ", "Tape Project", 16, false, false, 8, "Project or department the physical tape relates to", null, 257);
	public static Attribute TAPESUBJECT = new Attribute("TPSUBJ", "Tape Subject", 16, false, false, 8, "Tape subject", null, 259);
	public static Attribute TAPESTATUS = new Attribute("TPSTAT", "Tape Status", 8, false, false, 8, "Tape status (eg. master or not)", null, 258);
	public static Attribute TAPEHISTORY = new Attribute("TPHIST", "Tape History", 8, false, false, 1, "Who edited the tape record", null, 254);
	public static Attribute TAPECREATED = new Attribute("TPCREAT", "Tape Created", 8, false, false, 3, "When the tape record was created", null, 261);
	public static Attribute TAPEMODIFIED = new Attribute("TPMODF", "Tape Modified", 8, false, false, 3, "When the tape record was last modified", null, 263);
	public static Attribute TAPEVIDEOGRAPHER  = new Attribute("TPVIDG", "Tape Videographer", 8, false, false, 1, "Videographer or shooter who originally recorded the tape", null, 256);
	
	/**
	 * Master list that both lookup maps are built from; an attribute missing here cannot be found
	 * by getAttribute. The array must follow the field declarations, because a static initializer
	 * may not refer by simple name to a static field declared after it. Order also matters for the
	 * maps: when two entries share a key, the later one replaces the earlier.
	 */
	public static final Attribute[] allAttributes = { MARK, HIDDEN, 
	                                                  POSTER, THUMBNAILSIZE,  
			PREVIEWICON, PREVIEW_TEXT, BIN, EVENTNAME, EVENTTIME, EVENTNOTES, EVENTHISTORY, 
			EVENTMETADATA, TAPE, NAME, LONGNAME, IN, OUT, DURATION, INOUT, IN2, OUT2, INOUT2, 
			DURATION2, START, END, ENDMINUS1, LENGTH,  MEDIASTART, MEDIAEND, MEDIADURATION, GOOD, 
			RATING, RATING_TYPE_GPS, TYPE_GPS, MARK_HIDDEN, STATUS, STATUSCODE, NOTES, BIGNOTES, IMPORTSOURCE, IMPORTSOURCE_FILE, 
			SRCDATE, SRCDATE_LONG, DATEONLY, FIRSTDATE, MONTH, CLIPTYPE, 
			CLIPTYPEICON, DERIVEDTYPEICON, CLIPTYPEICON2, CLIPTYPE2, POSTERFRAME, MICROTHUMBNAIL, IMPORTDATE, IMPORTDATE_LONG, 
			EXPOSURE, RECDATE, DVINFODEBUG, IMPORTTIME, DVTC2, MODDATE, 	
			VIDEO, AUDIO, IMPORTER, AUDIORATE, AUDIOCHANS, AUDIOBITS, QTTRACKS, DATARATE, DEBUG, QTDEBUG, 
			MEDIAFORMAT, MEDIAFORMAT2, MEDIAFORMAT3, FRAMERATE, FRAMESIZE, ASPECTRATIO, MEGAPIXELS, 
			ERRORS, HISTORY, MEDIAPATH, SOURCEMEDIA, MEDIAEXT, EXTYPE, MEDIADATE, MEDIASIZE, MEDIAFILENAME, MEDIAFOLDER, 
			USAGES, TCTYPE, ORIENTATION, USERDATA, ALLUSERFIELDS, IMPORTSOURCEMETADATA, SEQNUM, TRANSITION, 
			RANDOM, SIZEORLENGTH, NAMEORTAPE, NAMEORLENGTH, TAPEORMEDIA, PREVIEWFILE, TOTALCHARS, SIGNATURE, CLIPREF, 
			LABEL, CATALOG, CATALOGNOTES, CATALOGUSER, CATALOGGROUP, CLIPUSER, RECDATEGMT, RECDATESHOT, CLOCKADJUST, LOCATIONTIMEZONE, 
			AUXTC, TIMECODEMARKERS, REMOTEID, ARCHIVESTATUS, ARCHIVETAPE, ARCHIVESUMMARY,
			PHYSICALTAPE, TAPEDESCRIPTION, TAPENOTES, TAPEFORMAT, TAPELOCATION, TAPEREEL, TAPEPROJECT, TAPESUBJECT,
			TAPESTATUS, TAPEHISTORY, TAPECREATED, TAPEMODIFIED, TAPEVIDEOGRAPHER
			};

	/**
	 * The four catalog-level attributes, each also present in allAttributes.
	 */
	public static final Attribute[] catalogAttributes = { CATALOG, CATALOGNOTES, CATALOGUSER, CATALOGGROUP };
	
	/**
	 * Eighteen attributes offered for filtering, each also present in allAttributes, so both
	 * lookups can resolve them.
	 */
	public static final Attribute[] filterableAttributes = {
			ASPECTRATIO, AUDIO, BIN, CATALOG, CATALOGGROUP, CLIPUSER, RECDATE, 
			MEDIAFORMAT, HIDDEN, IMPORTDATE, IMPORTSOURCE_FILE, MARK, ORIENTATION, 
			RATING, STATUS, TAPE, CLIPTYPE2, VIDEO
	};

	
	/**
	 * Index from Attribute.id to attribute; null until the first string lookup, and only read or
	 * written inside the synchronized getAttribute(String).
	 */
	private static Map<String, Attribute> attributeLookupByStringID = null;

	/**
	 * Returns the attribute whose id equals attributeID, or null when none matches. Being static
	 * synchronized, it locks the class object, so concurrent first calls cannot build the map
	 * twice or read it half filled.
	 */
	public static synchronized Attribute getAttribute(String attributeID)
	{
		// Check-then-build is atomic only because the whole method holds the lock; without it two
		// threads could each create and fill a map.
		if (attributeLookupByStringID == null)
		{
			// Filled once from allAttributes: getAttribute("NM1") then returns NAME, while
			// getAttribute("nm1") returns null because keys match by exact String equality.
			attributeLookupByStringID = new HashMap<String, Attribute>();
			for (Attribute attribute : allAttributes)
				attributeLookupByStringID.put(attribute.id, attribute);
		}
		// HashMap.get yields null for an unknown id and, unless some attribute has a null id, also
		// for a null argument, rather than throwing.
		return attributeLookupByStringID.get(attributeID);
	}
	/**
	 * Index keyed by each attribute's remoteID boxed to Integer, built separately from the string
	 * index and at a different time.
	 */
	private static Map<Integer, Attribute> attributeLookupByIntID = null;

	/**
	 * Returns the attribute with the given remoteID, or null if none. It shares the class-object
	 * lock with the string overload, so the two lazy initializations never run at the same time.
	 */
	public static synchronized Attribute getAttribute(int attributeID)
	{
		if (attributeLookupByIntID == null)
		{
			
			// Entries whose remoteID repeats collapse to one key: if two attributes in
			// allAttributes both had remoteID 5, put would keep the one listed later, and
			// getAttribute(5) would return only that one.
			attributeLookupByIntID = new HashMap<Integer, Attribute>();
			for (Attribute attribute : allAttributes)
				attributeLookupByIntID.put(attribute.remoteID, attribute);
		}
		// The int argument is autoboxed to Integer for the lookup, so it matches keys by numeric
		// value and never by object identity.
		return attributeLookupByIntID.get(attributeID);
	}

}
