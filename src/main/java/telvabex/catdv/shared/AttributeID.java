/*
 * Integer codes that name the attributes used in sort orders, columns and query terms, grouped in
 * numeric bands: clip attributes from 1 to 36, media attributes in 100 to 199, catalog attributes
 * from 200, tape attributes from 250, import source from 300, events from 350, generic object
 * attributes from 400, field attributes between 500 and 550, "any field" codes in the 990s and
 * USERBASE at 1000. The value -1 (NONE) matches the attributeID that QueryTerm gives to boolean
 * nodes and empty terms, and QueryTerm.isNull treats any term with that ID as null.
 */
package telvabex.catdv.shared;

/**
 *
 * Defines the attribute IDs for use in sort orders, columns and query terms.
 *
 */
public interface AttributeID {
	
	public static final int NONE = -1;
	/**
	 * Negative like NONE, so it falls outside every positive band below.
	 */
	public static final int CLIENTONLY = -2;
	public static final int NAME = 1;
	public static final int TAPE = 2;
	public static final int NOTES = 3;
	public static final int IN = 4;
	public static final int OUT = 5;
	public static final int DURATION = 6;
	public static final int IN2 = 7;
	public static final int OUT2 = 8;
	public static final int DURATION2 = 9;
	public static final int BIN = 10;
	public static final int GOOD = 11;
	public static final int RECDATE = 12;
	public static final int IMPORTNOTES = 13;
	public static final int CLIPTYPE = 14;
	public static final int SEQNUM = 15;
	public static final int TRANSITION = 16;
	public static final int MODDATE = 17;
	public static final int GMTDATE = 18;
	public static final int MARKED = 19;
	public static final int HIDDEN = 20;
	public static final int FORMAT = 21;
	public static final int TCFMT = 22;
	/**
	 * QueryTerm.getDefault uses this attribute for the empty term that a QueryDefinition built
	 * with the boolean constructor starts with.
	 */
	public static final int NAMEORNOTES = 23;
	public static final int CLOCKADJUST = 24;
	/**
	 * Both tape constructors of QueryDefinition match this attribute with OP_TEXT_EQUALS against
	 * each tape name.
	 */
	public static final int TAPEINFO = 25;
	/**
	 * A query whose only term uses this attribute with OP_INT_MATCHES makes
	 * QueryDefinition.isClipQuery return true.
	 */
	public static final int CLIPID = 26;
	public static final int CLIPREF = 27;
	public static final int SIGNATURE = 28;
	public static final int STATUS = 29;
	public static final int HISTORY = 30;
	public static final int FOLDERID = 31;
	public static final int TCEVENTS = 32;
	public static final int BIGNOTES = 33;
	public static final int CLIPUSER = 34;
	public static final int RATING = 35;
	public static final int LABEL = 36;

	/**
	 * MEDIA_MIN has the same value as METADATA, so the first media attribute is the lower bound
	 * itself; codes 100 to 112 are taken, which leaves the rest of the band up to MEDIA_MAX free.
	 */
	public static final int MEDIA_MIN = 100;

	public static final int METADATA = 100;
	public static final int MEDIADATE = 101;
	public static final int AUDIOFMT = 102;
	public static final int VIDEOFMT = 103;
	public static final int IMPORTER = 104;
	public static final int QTTRACKS = 105;
	public static final int MEDIANAME = 106;
	public static final int MEDIAPATH = 107;
	public static final int MEDIADIR = 108;
	public static final int MEDIAID = 109;
	public static final int ARCHIVESTATUS = 110;
	public static final int ASPECTRATIO = 111;
	public static final int FILESIZE = 112;

	public static final int MEDIA_MAX	= 199;
	
	public static final int CATALOGNAME = 200;
	public static final int CATALOGNOTES = 201;
	public static final int CATALOGUSER = 202;
	public static final int CATALOGGROUP = 203;
	public static final int CATALOGCREATED = 204;
	public static final int CATALOGEXTENDED = 205;
	public static final int CATALOGSAVED = 206;
	public static final int CATALOGPUBLISHED = 207;
	/**
	 * A single term with this attribute makes QueryDefinition.isExtendedCatalogQuery true, and
	 * when its op is OP_INT_MATCHES, getCatalogID parses the term's params as the catalog number.
	 */
	public static final int CATALOGID = 208;
	
	public static final int TAPEDESCRIPTION	= 250;
	public static final int TAPENOTES		= 251;
	public static final int TAPELOCATION	= 252;
	public static final int TAPEFORMAT		= 253;
	public static final int TAPEHISTORY		= 254;
	public static final int TAPEREEL		= 255;
	public static final int TAPEVIDEOGRAPHER = 256;
	public static final int TAPEPROJECT	= 257;
	public static final int TAPESTATUS	= 258;
	public static final int TAPESUBJECT	= 259;
	public static final int TAPEMEDIA	= 260;
	public static final int TAPECREATED = 261;
	public static final int TAPELOGGED = 262;
	public static final int TAPEMODIFIED = 263;
	
	public static final int SOURCEMETADATA = 300;
	public static final int SOURCEFILE = 301;
	public static final int IMPORTDATE = 302;
	public static final int IMPORTID = 303;
	
	public static final int EVENTNAME = 350;
	public static final int EVENTDESCRIPTION = 351;
	public static final int EVENTMETADATA = 352;
	public static final int EVENTHISTORY = 353;
	public static final int EVENTSTART = 354;
	public static final int EVENTEND = 355;
	
	public static final int OBJECT_ID = 400;
	public static final int OBJECT_CLASS_ID = 401;
	public static final int OBJECT_NAME = 402;
	public static final int OBJECT_MODIFIED = 403;
	public static final int OBJECT_CREATED = 404;
	public static final int OBJECT_END = 405;
	
	/**
	 * START and END bracket the field codes 501 to 510 and are not field codes themselves.
	 */
	public static final int FIELD_ATTRIBUTES_START	= 500;
	public static final int CLIP_FIELD				= 501;
	public static final int MEDIA_FIELD				= 502;
	public static final int IMPORTSOURCE_FIELD		= 503;
	public static final int CATALOG_FIELD			= 504;
	public static final int MARKER_FIELD			= 505;
	public static final int CUSTOMOBJECT_FIELD		= 510;
	public static final int FIELD_ATTRIBUTES_END	= 550;

	/**
	 * These four codes sit just below USERBASE and above every other band.
	 */
	public static final int ANYSIMPLEFIELD = 996;
	public static final int ANYUSERFIELD = 997;
	public static final int ANYLOGFIELD = 998;
	public static final int ANYLOGMEDIAFIELD = 999;
	
	/**
	 * USERBASE is the highest constant here, so every other named code is below it.
	 */
	public static final int USERBASE = 1000;

}
