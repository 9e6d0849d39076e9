package telvabex.catdv.server.data.sql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import telvabex.catdv.server.data.IDGenerator;
import telvabex.catdv.shared.SAuditLog;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SClipUsage;
import telvabex.catdv.shared.SEvent;
import telvabex.catdv.shared.SGroup;
import telvabex.catdv.shared.SImportSource;
import telvabex.catdv.shared.SMetaclipMember;
import telvabex.catdv.shared.SPermission;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.STapeInfo;
import telvabex.catdv.shared.SThumbnail;
import telvabex.catdv.shared.SUser;
import telvabex.common.data.DbConnection;
import telvabex.util.ByRef;

public abstract class SQLRepository extends DbConnection implements IDGenerator
{
	/**
	 * Binds parameters starting at i and returns the next free index, so several writers can fill
	 * one statement in sequence. ID is not bound here, but readCatalog expects it in the first
	 * column. Column order in any SQL using this must match that offset.
	 */
	private int writeCatalog(PreparedStatement s, SCatalog cat, int i) throws SQLException
	{
		s.setInt(i++, cat.seqNo);
		writeInt(s, i++, cat.userID);
		writeInt(s, i++, cat.groupID);
		writeString(s, i++, cat.name);
		writeString(s, i++, cat.whoCreated);
		writeString(s, i++, cat.whoSaved);
		writeString(s, i++, cat.owner);
		writeString(s, i++, cat.comment);
		s.setLong(i++, cat.whenCreated);
		s.setLong(i++, cat.whenExtended);
		s.setLong(i++, cat.whenSaved);
		s.setLong(i++, cat.whenPublished);
		s.setBoolean(i++, cat.readOnly);
		s.setBoolean(i++, cat.readProtected);
		s.setInt(i++, cat.password);
		writeString(s, i++, cat.version);
		return i;
	}
	
	protected SCatalog readCatalog(ResultSet rs) throws SQLException
	{
		return readCatalog(rs, new ByRef<Integer>(0));
	}

	/**
	 * col holds the last column index used. It is pre-incremented, so a fresh ByRef of 0 starts at
	 * column 1. On return it points at the catalog's last column, so a caller reading a joined row
	 * can continue at ++col.value.
	 */
	protected SCatalog readCatalog(ResultSet rs, ByRef<Integer> col) throws SQLException
	{
		SCatalog cat = new SCatalog(0);
		cat.ID = rs.getInt(++col.value);
		cat.seqNo = rs.getInt(++col.value);
		cat.userID = readInt(rs, ++col.value);
		cat.groupID = readInt(rs, ++col.value);
		cat.name = readString(rs, ++col.value);
		cat.whoCreated = readString(rs, ++col.value);
		cat.whoSaved = readString(rs, ++col.value);
		cat.owner = readString(rs, ++col.value);
		cat.comment = readString(rs, ++col.value);
		cat.whenCreated = rs.getLong(++col.value);
		cat.whenExtended = rs.getLong(++col.value);
		cat.whenSaved = rs.getLong(++col.value);
		cat.whenPublished = rs.getLong(++col.value);
		cat.readOnly = rs.getBoolean(++col.value);
		cat.readProtected = rs.getBoolean(++col.value);
		cat.password = rs.getInt(++col.value);
		cat.version = readString(rs, ++col.value);
		return cat;
	}
	
	/**
	 * Columns are read by position: ID first, then the same order writeClip binds. Adding or
	 * reordering a field means changing both methods and the SQL together.
	 */
	protected SClip readClip(ResultSet rs) throws SQLException
	{
		SClip clip = new SClip(0);
		int col = 1;
		
		clip.ID = rs.getInt(col++);
		clip.seqNo = rs.getInt(col++);
		clip.catalogID = rs.getInt(col++);
		clip.userID = readInt(rs, col++);
		clip.pos = rs.getInt(col++);
		clip.clipref = readString(rs, col++);
		clip.name = readString(rs, col++);
		clip.tape = readString(rs, col++);
		clip.tapeInfo = readString(rs, col++);
		clip.bin = readString(rs, col++);
		clip.inFrame = rs.getInt(col++);
		clip.outFrame = rs.getInt(col++);
		clip.in2Frame = rs.getInt(col++);
		clip.out2Frame = rs.getInt(col++);
		
		// The stored rate is a float and is scaled by 100 into an integer code. Because of the
		// +0.5 and the cast, which truncates toward zero, a negative rate rounds up: -29.97 gives
		// -2997.0 + 0.5 = -2996.5, which becomes -2996. That is why each negative case lists two
		// neighbouring values.
		int tcFmtFPS = (int)((rs.getFloat(col++) * 100.0f) + 0.5f);
		switch (tcFmtFPS)
		{
			// A negative stored rate is the only way to get the codes 6000 and 3000. A plain 30.0
			// reads as 3000 but falls to the default branch and becomes 30.
			case -5993: case -5994:
				clip.tcFmt = (short)6000;
				break;
			case -2996: case -2997:
				clip.tcFmt = (short)3000;
				break;
			// These rates keep their hundredths in the code: 29.97 becomes 2997 and stays 2997.
			// Every other rate is cut to whole frames: 25.0 gives 2500, which becomes 25.
			case 2997: case 2398: case 5994:
				clip.tcFmt = (short)tcFmtFPS;
				break;
			default:
				clip.tcFmt = (short)(tcFmtFPS / 100);
				break;
		}

		clip.importSourceID = readInt(rs, col++);
		clip.typeID = rs.getShort(col++);
		clip.type = getTypeName(clip.typeID);
		clip.seqNum = readString(rs, col++);
		clip.transition = readString(rs, col++);
		clip.modifyDate = rs.getLong(col++);
		clip.notes = readString(rs, col++);
		clip.recDate = rs.getLong(col++);
		clip.error = readString(rs, col++);
		clip.dvInfo = readString(rs, col++);
		clip.dvRecdate = rs.getLong(col++);
		clip.dvtc = rs.getInt(col++);
		clip.sourceMediaID = readInt(rs, col++);
		clip.posterID = readInt(rs, col++);
		clip.mark = rs.getBoolean(col++);
		clip.hidden = rs.getBoolean(col++);
		clip.orientation = rs.getShort(col++);

		String spacescore = readString(rs, col++);
		// A null or empty column becomes '\0'. Only the first character of a longer value is kept.
		clip.good = (spacescore == null || spacescore.length() == 0) ? '\0' : spacescore.charAt(0);
		clip.clockAdjust = readString(rs, col++);
		clip.gmtDate = rs.getLong(col++);
		clip.format = readString(rs, col++);
		clip.status = readString(rs, col++);
		clip.history = readString(rs, col++);
		clip.bigNotes = readString(rs, col++);
		clip.eventID = readInt(rs, col++);
		clip.rating = rs.getShort(col++);
		clip.protection = rs.getInt(col++);
		
		return clip;
	}
	
	/**
	 * Only four fixed columns are read, in the order metaclip, subclip, sequence, catalog.
	 */
	public SMetaclipMember readMetaclipMember(ResultSet rs) throws SQLException
	{
		SMetaclipMember m = new SMetaclipMember();
		m.metaclipID = rs.getInt(1);
		m.subclipID = rs.getInt(2);
		m.sequence = rs.getShort(3);
		m.catalogID = rs.getInt(4);
		return m;
	}
	
	private void writeImportSource(PreparedStatement s, SImportSource imp, int i) throws SQLException
	{
		writeString(s, i++, imp.file);
		s.setLong(i++, imp.mtime);
		s.setLong(i++, imp.size);
		s.setLong(i++, imp.imported);
	}
	
	protected SImportSource readImportSource(ResultSet rs) throws SQLException
	{
		SImportSource imp = new SImportSource(0);
		int col = 1;
		
		imp.ID = rs.getInt(col++);
		imp.file = readString(rs, col++);
		imp.mtime = rs.getLong(col++);
		imp.size = rs.getLong(col++);
		imp.imported = rs.getLong(col++);
		
		return imp;
	}
	
	private int writeEvent(PreparedStatement s, SEvent ev, int i) throws SQLException
	{
		s.setInt(i++, ev.seqNo);
		writeInt(s, i++, ev.groupID);
		writeInt(s, i++, ev.userID);
		writeInt(s, i++, ev.catalogID);
		s.setLong(i++, ev.startTime);
		s.setLong(i++, ev.endTime);
		writeString(s, i++, ev.name);
		writeString(s, i++, ev.notes);
		writeString(s, i++, ev.metadata);
		writeString(s, i++, ev.history);
		
		return i;
	}
	
	protected SEvent readEvent(ResultSet rs) throws SQLException
	{
		SEvent ev = new SEvent(0);
		int col = 1;
		
		ev.ID = rs.getInt(col++);
		ev.seqNo = rs.getInt(col++);
		ev.groupID = readInt(rs, col++);
		ev.userID = readInt(rs, col++);
		ev.catalogID = readInt(rs, col++);
		ev.startTime = rs.getLong(col++);
		ev.endTime = rs.getLong(col++);
		ev.name = readString(rs, col++);
		ev.notes = readString(rs, col++);
		ev.metadata = readString(rs, col++);
		ev.history = readString(rs, col++);
		
		return ev;
	}
	
	private int writeTapeInfo(PreparedStatement s, STapeInfo tape, int i) throws SQLException
	{
		s.setInt(i++, tape.seqNo);
		writeString(s, i++, tape.tapeName);
		s.setInt(i++, tape.groupID);
		writeString(s, i++, tape.description);
		writeString(s, i++, tape.notes);
		writeString(s, i++, tape.location);
		writeString(s, i++, tape.format);
		writeString(s, i++, tape.history);
		writeString(s, i++, tape.reelNumber);
		writeString(s, i++, tape.videographer);
		writeString(s, i++, tape.project);
		writeString(s, i++, tape.status);
		writeString(s, i++, tape.subject);
		writeString(s, i++, tape.media);
		s.setLong(i++, tape.whenCreated);
		s.setLong(i++, tape.whenLogged);
		s.setLong(i++, tape.whenModified);
		return i;
	}
	
	protected STapeInfo readTapeInfo(ResultSet rs) throws SQLException
	{
		STapeInfo tape = new STapeInfo(-1);
		int col = 1;
			
		tape.ID = rs.getInt(col++);
		tape.seqNo = rs.getInt(col++);
		tape.tapeName = readString(rs, col++);
		tape.groupID = rs.getInt(col++);
		tape.description = readString(rs, col++);
		tape.notes = readString(rs, col++);
		tape.location = readString(rs, col++);
		tape.format = readString(rs, col++);
		tape.history = readString(rs, col++);
		tape.reelNumber = readString(rs, col++);
		tape.videographer = readString(rs, col++);
		tape.project = readString(rs, col++);
		tape.status = readString(rs, col++);
		tape.subject = readString(rs, col++);
		tape.media = readString(rs, col++);
		tape.whenCreated = rs.getLong(col++);
		tape.whenLogged = rs.getLong(col++);
		tape.whenModified = rs.getLong(col++);
		return tape;
	}
	
	private int writeSourceMedia(PreparedStatement s, SSourceMedia sm, int i) throws SQLException
	{
		s.setInt(i++, sm.seqNo);
		// The path is stored as two columns, index 0 then index 1. readSourceMedia rejoins them,
		// so both sides must keep this order.
		String[] filepath = splitPath(sm.file);
		writeString(s, i++, filepath[0]);
		writeString(s, i++, filepath[1]);
		s.setLong(i++, sm.mtime);
		s.setLong(i++, sm.size);
		writeString(s, i++, sm.tape);
		s.setShort(i++, sm.tcFmt);
		s.setInt(i++, sm.start);
		s.setInt(i++, sm.end);
		writeString(s, i++, sm.video);
		writeString(s, i++, sm.audio);
		// Only the written value passes through trunc255. The read side returns the column as
		// stored.
		writeString(s, i++, trunc255(sm.tracks));
		writeString(s, i++, sm.importer);
		s.setBoolean(i++, sm.still);
		s.setInt(i++, sm.dataRate);
		writeString(s, i++, sm.omfRef);
		s.setInt(i++, sm.movieStart);
		s.setInt(i++, sm.movieDuration);
		s.setInt(i++, sm.movieFrames);
		s.setInt(i++, sm.startFrame);
		s.setInt(i++, sm.qttc);
		writeFloat(s, i++, sm.aspectRatio);
		writeString(s, i++, sm.archiveStatus);

		return i;
	}
	
	protected SSourceMedia readSourceMedia(ResultSet rs) throws SQLException
	{
		SSourceMedia sm = new SSourceMedia(0);
		int col = 1;

		sm.ID = rs.getInt(col++);
		sm.seqNo = rs.getInt(col++);
		
		String dirPart = readString(rs, col++);
		String filePart = readString(rs, col++);
		sm.file = joinPath(dirPart, filePart);
		
		sm.mtime = rs.getLong(col++);
		sm.size = rs.getLong(col++);
		sm.tape = readString(rs, col++);
		sm.tcFmt = rs.getShort(col++);
		sm.start = rs.getInt(col++);
		sm.end = rs.getInt(col++);
		sm.video = readString(rs, col++);
		sm.audio = readString(rs, col++);
		sm.tracks = readString(rs, col++);
		sm.importer = readString(rs, col++);
		sm.still = rs.getBoolean(col++);
		sm.dataRate = rs.getInt(col++);
		sm.omfRef = readString(rs, col++);
		sm.movieStart = rs.getInt(col++);
		sm.movieDuration = rs.getInt(col++);
		sm.movieFrames = rs.getInt(col++);
		sm.startFrame = rs.getInt(col++);
		sm.qttc = rs.getInt(col++);
		sm.aspectRatio = readFloat(rs, col++);
		sm.archiveStatus = readString(rs, col++);
		
		return sm;
	}
	
	/**
	 * Binds the thumbnail fields starting at col and returns the next free index. ID is not bound
	 * here, while readThumbnail expects it in the first column.
	 */
	protected int writeThumbnail(PreparedStatement stmt, SThumbnail tn, int col) throws SQLException
	{
		stmt.setInt(col++, tn.mediaID);
		stmt.setInt(col++, tn.mediaFrame);
		stmt.setShort(col++, tn.orientation);
		stmt.setBytes(col++, tn.jpegData);
		stmt.setLong(col++, tn.recDate);
		stmt.setInt(col++, tn.tcFrame);
		stmt.setShort(col++, tn.tcFmt);
		writeString(stmt, col++, trunc255(tn.dvInfo));
		return col;
	}
	
	protected SThumbnail readThumbnail(ResultSet rs) throws SQLException
	{
		SThumbnail tn = new SThumbnail(0);
		int col = 1;
		
		tn.ID = rs.getInt(col++);
		tn.mediaID = rs.getInt(col++);
		tn.mediaFrame = rs.getInt(col++);
		tn.orientation = rs.getShort(col++);
		tn.jpegData = rs.getBytes(col++);
		tn.recDate = rs.getLong(col++);
		tn.tcFrame = rs.getInt(col++);
		tn.tcFmt = rs.getShort(col++);
		tn.dvInfo = readString(rs, col++);
		return tn;
	}
	
	/**
	 * pos is written from the argument, not from c.pos. The clip's own position is ignored on
	 * write.
	 */
	private int writeClip(PreparedStatement s, SClip c, int col, int pos) throws SQLException
	{
		s.setInt(col++, c.seqNo);
		s.setInt(col++, c.catalogID);
		writeInt(s, col++, c.userID);
		writeInt(s, col++, pos);
		writeString(s, col++, c.clipref);
		writeString(s, col++, c.name);
		writeString(s, col++, c.tape);
		writeString(s, col++, c.tapeInfo);
		writeString(s, col++, c.bin);
		s.setInt(col++, c.inFrame);
		s.setInt(col++, c.outFrame);
		s.setInt(col++, c.in2Frame);
		s.setInt(col++, c.out2Frame);
		// This is the inverse of the mapping in readClip. 3000 and 6000 are written as negative
		// rates, codes above 100 are divided by 100 (2997 becomes 29.97), and small codes are
		// written unchanged (25 becomes 25.0). A new code must be added on both sides or it will
		// not survive a save and reload.
		s.setFloat(col++, c.tcFmt == 3000 ? -29.97f : c.tcFmt == 6000 ? -59.94f : 
			 (c.tcFmt > 100 ? c.tcFmt / 100.0f : c.tcFmt));
		writeInt(s, col++, c.importSourceID);
		// A positive typeID takes precedence. Otherwise the id is looked up from the type name. On
		// read, the name is always rebuilt from the id.
		s.setShort(col++, (c.typeID > 0 ? c.typeID : getTypeID(c.type)));
		writeString(s, col++, c.seqNum);
		writeString(s, col++, c.transition);
		s.setLong(col++, c.modifyDate);
		writeString(s, col++, c.notes);
		s.setLong(col++, c.recDate);
		writeString(s, col++, c.error);
		writeString(s, col++, trunc255(c.dvInfo));
		s.setLong(col++, c.dvRecdate);
		s.setInt(col++, c.dvtc);
		writeInt(s, col++, c.sourceMediaID);
		// Any poster id below -1 is replaced by -1 before it is bound. The clip object itself is
		// changed too, not just the stored value.
		if (c.posterID < -1)
		{
			System.out.println("** Discarding bad poster id " + c.posterID + " for clip " + c.ID);
			c.posterID = -1;
		}
		writeInt(s, col++, c.posterID);
		s.setBoolean(col++, c.mark);
		s.setBoolean(col++, c.hidden);
		s.setShort(col++, c.orientation);

		// Both '\0' and a space are written as NULL, so a space reads back as '\0'.
		String strGood = ((c.good == '\0' || c.good == ' ') ? null : new String(new char[] { c.good }));
		writeString(s, col++, strGood);
		writeString(s, col++, c.clockAdjust);
		s.setLong(col++, c.gmtDate);
		writeString(s, col++, c.format);
		writeString(s, col++, c.status);
		writeString(s, col++, c.history);
		writeString(s, col++, c.bigNotes);
		writeInt(s, col++, c.eventID);
		s.setShort(col++, c.rating);
		s.setInt(col++, c.protection);
		return col;
	}
	
	private int writeUser(PreparedStatement stmt, SUser user, int col) throws SQLException
	{
		writeString(stmt, col++, user.name);
		writeString(stmt, col++, user.notes);
		writeInt(stmt, col++, user.password);
		writeInt(stmt, col++, user.roleID);
		return col;
	}
	
	/**
	 * col starts at 0 for the same reason as in readCatalog. The role name is expected as the
	 * sixth column, after the user fields.
	 */
	private SUser readUserAndRoleName(ResultSet rs) throws SQLException
	{
		return readUserAndRoleName(rs, new ByRef<Integer>(0));
	}

	/**
	 * The password is read with rs.getInt, while roleID goes through readInt. This matches
	 * writeUser, which uses writeInt for both.
	 */
	private SUser readUserAndRoleName(ResultSet rs, ByRef<Integer> col) throws SQLException
	{
		SUser user = new SUser(0);
		user.ID = rs.getInt(++col.value);
		user.name = readString(rs, ++col.value);
		user.notes = readString(rs, ++col.value);
		user.password = rs.getInt(++col.value);
		user.roleID = readInt(rs, ++col.value);
		user.roleName = readString(rs, ++col.value);
		return user;
	}
	
	private int writeGroup(PreparedStatement stmt, SGroup group, int col) throws SQLException
	{
		writeString(stmt, col++, group.name);
		writeString(stmt, col++, group.notes);
		writeInt(stmt, col++, group.defaultPerms);
		writeString(stmt, col++, group.acl);
		return col;
	}
	
	private SGroup readGroup(ResultSet rs) throws SQLException
	{
		SGroup group = new SGroup(0);
		int col = 1;
		group.ID = rs.getInt(col++);
		group.name = readString(rs, col++);
		group.notes = readString(rs, col++);
		group.defaultPerms = rs.getInt(col++);
		group.acl = readString(rs, col++);
		return group;
	}
	
	private SPermission readPermission(ResultSet rs) throws SQLException
	{
		SPermission perm = new SPermission();
		int col = 1;
		perm.userID = rs.getInt(col++);
		perm.groupID = rs.getInt(col++);
		perm.permissions = rs.getInt(col++);
		return perm;
	}
	
	private SAuditLog readAuditLog(ResultSet rs) throws SQLException
	{
		SAuditLog log = new SAuditLog();
		int col = 1;
		log.timestamp = rs.getLong(col++);
		log.userID  = readInt(rs, col++);
		log.logUser = readString(rs, col++);
		log.logHost = readString(rs, col++);
		log.action = readString(rs, col++);
		log.details = readString(rs, col++);
		log.type = rs.getShort(col++);
		log.numClips = readInt(rs, col++);
		log.objectType = readInt(rs, col++);
		log.objectID = readInt(rs, col++);
		log.data = readString(rs, col++);
		return log;
	}
	
	protected SClipUsage readClipUsage(ResultSet rs) throws SQLException
	{
		SClipUsage cu = new SClipUsage();
		int col = 1;
		cu.seqID = rs.getInt(col++);
		cu.catalogID = rs.getInt(col++);
		cu.name = readString(rs, col++);
		cu.srcTape = readString(rs, col++);
		cu.destInFrame = rs.getInt(col++);
		cu.destOutFrame = rs.getInt(col++);
		cu.srcClipID = readInt(rs, col++);
		cu.srcInFrame = rs.getInt(col++);
		cu.srcOutFrame = rs.getInt(col++);
		cu.srcTcFmt = rs.getShort(col++);
		cu.srcMediaID = readInt(rs, col++);
		cu.track = readInt(rs, col++);
		return cu;
	}
}
