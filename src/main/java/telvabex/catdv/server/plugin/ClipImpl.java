/*
 * Wraps server clip records so plugins can read and change them. makeClips builds the wrappers
 * from parallel arrays: it attaches each clip's source media and catalog by ID and hangs metaclip
 * members under their metaclip. Getters read straight from the shared SClip, SSourceMedia and
 * SCatalog objects. Setters write into those objects and set clipModified or mediaModified, which
 * the package reads back through isClipModified and isMediaModified. Every media change goes
 * through mediaChanged, which rebuilds the legacy userData text from the fields. After a save, the
 * second constructor rewraps the returned clip and carries over the old wrapper's media, catalog,
 * file and members.
 */
package telvabex.catdv.server.plugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.Timecode;
import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.FieldData;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SField;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.catdv.shared.SMetaclipMember;
import telvabex.catdv.shared.SSourceMedia;

/**
 * The plugin API's view of a clip: an SClip with its source media, catalog and metaclip members.
 * Setters change the shared objects in place and mark the clip or its media as modified, so that
 * the framework sends back or saves only what a plugin changed. User fields and media metadata
 * are kept in the form the data context loads and saves them in (fields in the new metadata
 * model, userFields and userData text in the legacy one).
 */
class ClipImpl implements Clip {

	/**
	 * Decides which metadata model getUser and setUser use, and resolves field definitions for
	 * user fields and media metadata.
	 */
	private DataContext context;
	private SClip clip;
	private SSourceMedia media;
	private SCatalog catalog;
	/**
	 * The transfer file handed in by makeClips. It is null when the files array is null or shorter
	 * than the clips array.
	 */
	private String file;
	/**
	 * Stays null unless makeClips found member links for this clip. The second constructor shares
	 * the same array, and the same member wrappers, with the replacement wrapper.
	 */
	private Clip[] members;
	/**
	 * Set by every clip setter and by setUser and setFile. Nothing in this class clears it.
	 */
	private boolean clipModified;
	private boolean mediaModified;

	private ClipImpl(DataContext context, SClip clip, SSourceMedia media, SCatalog catalog, String file) {
		this.context = context;
		this.clip = clip;
		this.media = media;
		this.catalog = catalog;
		this.file = file;
	}

	/**
	 * Wraps a clip that came back from saving, taking media, catalog, file and members from the
	 * clip it replaces (if any).
	 */
	ClipImpl(DataContext context, SClip clip, ClipImpl old) {
		this(context, clip, null, null, null);
		if (old != null) {
			// The old media is kept only if the saved clip still points at the same media ID. If
			// sourceMediaID changed, say from 12 to 15, media becomes null and every media getter
			// returns null rather than the old media's values.
			this.media = (old.media != null && old.media.ID == clip.sourceMediaID) ? old.media : null;
			this.catalog = old.catalog;
			this.file = old.file;
			this.members = old.members;
		}
	}

	/**
	 * files[i] is the transfer file of clips[i]. Clips that are members of a metaclip in the list
	 * are reached through that metaclip's getMetaclipMembers() (in sequence order) rather than
	 * returned at the top level.
	 */
	static Clip[] makeClips(DataContext context, SClip[] clips, String[] files, SSourceMedia[] medias, SCatalog[] catalogs, SMetaclipMember[] metaclipMembers) {
		// Only a null clips array gives null. Each of the other arrays may be null and is then
		// treated as empty.
		if (clips == null) {
			return null;
		}
		// If two entries share an ID, the later one replaces the earlier one in the map.
		Map<Integer, SSourceMedia> mediaByID = new HashMap<Integer, SSourceMedia>();
		for (int i = 0; medias != null && i < medias.length; i++) {
			mediaByID.put(medias[i].ID, medias[i]);
		}
		Map<Integer, SCatalog> catalogByID = new HashMap<Integer, SCatalog>();
		for (int i = 0; catalogs != null && i < catalogs.length; i++) {
			catalogByID.put(catalogs[i].ID, catalogs[i]);
		}
		Map<Integer, ClipImpl> clipByID = new HashMap<Integer, ClipImpl>();
		ClipImpl[] all = new ClipImpl[clips.length];
		for (int i = 0; i < clips.length; i++) {
			String f = (files != null && i < files.length) ? files[i] : null;
			all[i] = new ClipImpl(context, clips[i], mediaByID.get(clips[i].sourceMediaID), catalogByID.get(clips[i].catalogID), f);
			// With duplicate clip IDs, the last wrapper wins here, so member links resolve to it.
			// The earlier wrappers are still returned.
			clipByID.put(clips[i].ID, all[i]);
		}
		Map<ClipImpl, List<Clip>> membersOf = new HashMap<ClipImpl, List<Clip>>();
		Set<ClipImpl> nested = new HashSet<ClipImpl>();
		for (int i = 0; metaclipMembers != null && i < metaclipMembers.length; i++) {
			ClipImpl metaclip = clipByID.get(metaclipMembers[i].metaclipID);
			ClipImpl member = clipByID.get(metaclipMembers[i].subclipID);
			// Skips links whose metaclip or subclip is not in this list. It also skips self-links,
			// which would otherwise hide the clip from the top level.
			if (metaclip != null && member != null && metaclip != member) {
				if (!membersOf.containsKey(metaclip)) {
					membersOf.put(metaclip, new ArrayList<Clip>());
				}
				// Members are added in the order of the metaclipMembers array. A subclip linked
				// twice appears twice.
				membersOf.get(metaclip).add(member);
				nested.add(member);
			}
		}
		List<Clip> result = new ArrayList<Clip>();
		// Walks the clips in input order, so the top-level result keeps that order. For example,
		// with clips A, B, C and B a member of A, the result is [A, C] and A's members are [B].
		for (ClipImpl c : all) {
			List<Clip> m = membersOf.get(c);
			if (m != null) {
				c.members = m.toArray(new Clip[m.size()]);
			}
			// A clip that is itself a metaclip but also a member is reachable only through its
			// parent.
			if (!nested.contains(c)) {
				result.add(c);
			}
		}
		return result.toArray(new Clip[result.size()]);
	}

	SClip getClip() {
		return clip;
	}

	SSourceMedia getSourceMedia() {
		return media;
	}

	boolean isClipModified() {
		return clipModified;
	}

	boolean isMediaModified() {
		return mediaModified;
	}

	/**
	 * Marks the media changed. Saving reads media metadata from the userData text unless the
	 * client sends fields, so that text is brought up to date from the fields here.
	 */
	private void mediaChanged() {
		// Only the new model keeps media.fields. In the legacy model setMetaData has already
		// edited userData directly.
		if (media.fields != null) {
			List<SField> fields = new ArrayList<SField>();
			for (SField field : media.fields) {
				// Fills in missing definitions. A field whose definition still cannot be found is
				// left out of the userData text but stays in media.fields.
				if (field.fieldDefinition == null) {
					field.fieldDefinition = FieldData.getFieldDefinition(context, field.fieldDefID);
				}
				if (field.fieldDefinition != null) {
					fields.add(field);
				}
			}
			media.userData = FieldData.convertToLegacyUserData(fields);
		}
		// Set even when media.fields is null, which is the legacy path taken by setMetaData.
		mediaModified = true;
	}

	/**
	 * Builds the plugin Timecode in the clip's own timecode format, using the text and seconds
	 * computed for that frame count.
	 */
	private Timecode timecode(int frames) {
		telvabex.util.Timecode tc = telvabex.util.Timecode.newTimecode(frames, clip.tcFmt);
		return new Timecode(frames, clip.tcFmt, tc.getText(), tc.getSecondsF());
	}

	@Override
	public String getName() {
		return clip.name;
	}

	@Override
	public void setName(String name) {
		clip.name = name;
		clipModified = true;
	}

	@Override
	public String getStatus() {
		return clip.status;
	}

	@Override
	public void setStatus(String status) {
		clip.status = status;
		clipModified = true;
	}

	@Override
	public String getNotes() {
		return clip.notes;
	}

	@Override
	public void setNotes(String notes) {
		clip.notes = notes;
		clipModified = true;
	}

	@Override
	public String getType() {
		return clip.type;
	}

	@Override
	public Timecode getIn() {
		return timecode(clip.inFrame);
	}

	@Override
	public Timecode getOut() {
		return timecode(clip.outFrame);
	}

	@Override
	public Timecode getDuration() {
		// For example, in 100 and out 350 give a duration of 250 frames in the same format.
		return timecode(clip.outFrame - clip.inFrame);
	}

	@Override
	public String getArchiveStatus() {
		return media != null ? media.archiveStatus : null;
	}

	@Override
	public void setArchiveStatus(String archiveStatus) {
		// A clip without media ignores the change and is not marked modified.
		if (media != null) {
			media.archiveStatus = archiveStatus;
			mediaChanged();
		}
	}

	@Override
	public String getMediaPath() {
		return media != null ? media.file : null;
	}

	@Override
	public void setMediaPath(String path) {
		if (media != null) {
			media.file = path;
			mediaChanged();
		}
	}

	@Override
	public File getMediaFile() {
		// Builds the File from the path only; nothing checks that the file exists.
		return (media != null && media.file != null) ? new File(media.file) : null;
	}

	@Override
	public String getVideo() {
		return media != null ? media.video : null;
	}

	@Override
	public String getAudio() {
		return media != null ? media.audio : null;
	}

	@Override
	public String getFormatSummary() {
		return clip.format;
	}

	@Override
	public String getImporter() {
		return media != null ? media.importer : null;
	}

	@Override
	public String getQTTracks() {
		return media != null ? media.tracks : null;
	}

	@Override
	public int getClipID() {
		return clip.ID;
	}

	@Override
	public int getSourceMediaID() {
		return clip.sourceMediaID;
	}

	/**
	 * Returns the first field with that definition ID, or null when the array is null or has no
	 * match.
	 */
	private SField findField(SField[] fields, int fieldDefID) {
		for (int i = 0; fields != null && i < fields.length; i++) {
			if (fields[i].fieldDefID == fieldDefID) {
				return fields[i];
			}
		}
		return null;
	}

	/**
	 * Returns a new array one element longer and leaves the old array unchanged, so the caller
	 * must store the result.
	 */
	private static SField[] append(SField[] fields, SFieldDefinition def, String value) {
		SField field = new SField();
		field.fieldDefID = def.ID;
		field.fieldDefinition = def;
		field.value = value;
		SField[] result = fields == null ? new SField[1] : Arrays.copyOf(fields, fields.length + 1);
		result[result.length - 1] = field;
		return result;
	}

	@Override
	public String getUser(int idx) {
		// The model is chosen on every call from the client the context describes.
		if (context.clientSupportsNewMetadataModel()) {
			// When no definition exists for this index, the value is null.
			SFieldDefinition def = FieldData.getFieldDefinitionForUserFieldIndex(context, idx);
			SField field = def != null ? findField(clip.fields, def.ID) : null;
			return field != null ? field.value : null;
		}
		// An index beyond the legacy array returns null.
		return (clip.userFields != null && idx < clip.userFields.length) ? clip.userFields[idx] : null;
	}

	@Override
	public void setUser(int idx, String value) {
		if (context.clientSupportsNewMetadataModel()) {
			// Looks up the definition for this index, or creates one, before the value is written.
			SFieldDefinition def = FieldData.getOrCreateFieldDefinitionForUserFieldIndex(context, idx, false);
			SField field = findField(clip.fields, def.ID);
			if (field != null) {
				field.value = value;
			} else {
				// Runs the first time this field is set on the clip.
				clip.fields = append(clip.fields, def, value);
			}
		} else {
			// Grows userFields so the index fits: idx 4 needs length 5.
			clip.ensureUserCapacity(idx + 1);
			clip.userFields[idx] = value;
		}
		clipModified = true;
	}

	@Override
	public boolean isMarked() {
		return clip.mark;
	}

	@Override
	public boolean isHidden() {
		return clip.hidden;
	}

	@Override
	public short getRating() {
		return clip.rating;
	}

	@Override
	public Date getRecDate() {
		// A recDate of zero or less counts as no date.
		return clip.recDate > 0 ? new Date(clip.recDate) : null;
	}

	@Override
	public int getCatalogID() {
		return clip.catalogID;
	}

	@Override
	public String getCatalogName() {
		return catalog != null ? catalog.name : null;
	}

	@Override
	public String getCatalogNotes() {
		return catalog != null ? catalog.comment : null;
	}

	@Override
	public int getGroupID() {
		// Gives -1 when the catalog was not supplied to makeClips.
		return catalog != null ? catalog.groupID : -1;
	}

	@Override
	public String getGroupName() {
		return catalog != null ? catalog.groupName : null;
	}

	@Override
	public Clip[] getMetaclipMembers() {
		return members;
	}

	@Override
	public String getFile() {
		return file;
	}

	/**
	 * Counts as a change to the clip, so that a clip given a file to download is among those the
	 * framework returns.
	 */
	@Override
	public void setFile(String value) {
		file = value;
		clipModified = true;
	}

	/**
	 * Legacy userData holds one "identifier = value" line per field, with '\r' for newlines in
	 * values.
	 */
	@Override
	public String getMetaData(String name) {
		if (media == null) {
			return null;
		}
		// The presence of media.fields chooses the model here, not the context flag that getUser
		// uses.
		if (media.fields != null) {
			SFieldDefinition def = FieldData.getFieldDefinition(context, 4, name);
			SField field = def != null ? findField(media.fields, def.ID) : null;
			return field != null ? field.value : null;
		}
		String[] lines = media.userData != null ? media.userData.split("\n") : new String[0];
		for (String line : lines) {
			if (line.startsWith(name + " = ")) {
				// For example, name "Codec" and the line "Codec = H.264" give a substring from 5 +
				// 3 = 8, which is "H.264". If several lines match, the first one wins.
				return line.substring(name.length() + 3).replace('\r', '\n');
			}
		}
		return null;
	}

	@Override
	public void setMetaData(String name, String value) {
		if (media == null) {
			return;
		}
		if (media.fields != null) {
			SFieldDefinition def = FieldData.getFieldDefinition(context, 4, name);
			if (def == null) {
				// A name with no definition gets a new one so the value can still be stored.
				def = FieldData.createUnknownField(context, 4, name);
			}
			SField field = findField(media.fields, def.ID);
			if (field != null) {
				field.value = value;
				// Storing the definition on the field saves mediaChanged a lookup.
				field.fieldDefinition = def;
			} else {
				media.fields = append(media.fields, def, value);
			}
		} else {
			StringBuilder sb = new StringBuilder();
			// Empty userData is treated as no lines, because splitting "" would give one empty
			// line that would be copied back as a blank line.
			String[] lines = media.userData != null && media.userData.length() > 0 ? media.userData.split("\n") : new String[0];
			for (String line : lines) {
				// Drops every existing line for this name and appends the new one at the end. For
				// example, "A = 1\nB = 2" with A set to 3 becomes "B = 2\nA = 3". A null value is
				// stored as an empty string, so getMetaData then returns "" rather than null.
				if (!line.startsWith(name + " = ")) {
					sb.append(line).append('\n');
				}
			}
			sb.append(name).append(" = ").append(value != null ? value.replace('\n', '\r') : "");
			media.userData = sb.toString();
		}
		mediaChanged();
	}
}
