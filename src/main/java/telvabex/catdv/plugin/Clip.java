package telvabex.catdv.plugin;

import java.io.File;
import java.util.Date;

/**
 * User fields are indexed from 0 while their names count from 1, so getUser(0) reads user1. In,
 * out and duration are read-only, as are type, IDs, rating, catalog and group details. Setters
 * exist for name, status, notes, archive status, media path, file, user fields and metadata.
 * getFile/setFile and getMediaPath/setMediaPath are separate pairs, and getMediaFile returns a
 * local File. Metaclip members come back as Clip objects themselves.
 */
public interface Clip {
	/**
	 * Get clip name
	 */
	public String getName();
	/**
	 * Set clip name
	 */
	public void setName(String name);
	/**
	 * Get clip status
	 */
	public String getStatus();
	/**
	 * Set clip status
	 */
	public void setStatus(String status);
	/**
	 * Get notes
	 */
	public String getNotes();
	/**
	 * Set notes
	 */
	public void setNotes(String notes);
	/**
	 * Get clip type
	 */
	public String getType();
	/**
	 * Get mark in
	 */
	public Timecode getIn();
	/**
	 * Get mark out
	 */
	public Timecode getOut();
	/**
	 * Get duration
	 */
	public Timecode getDuration();
	/**
	 * Gets the archive status.
	 */
	public String getArchiveStatus();
	/**
	 * Sets the archive status.
	 */
	public void setArchiveStatus(String archiveStatus);
	/**
	 * Gets the media path.
	 */
	public String getMediaPath();
	/**
	 * Change media path.
	 * @param path
	 */
	public void setMediaPath(String path);
	/**
	 * Gets the local media file.
	 */
	public File getMediaFile();
	/**
	 * Gets a user-readable description of the video track(s).
	 */
	public String getVideo();
	/**
	 * Gets a user-readable description of the audio track(s).
	 */
	public String getAudio();
	/**
	 * Gets a user-readable description of the file or media format.
	 */
	public String getFormatSummary();
	/**
	 * Gets a user-readable description of the importer (module that created the catalog entry).
	 */
	public String getImporter();
	/**
	 * Gets a user-readable description of the tracks.
	 */
	public String getQTTracks();
	/**
	 * Gets the clip ID
	 */
	public int getClipID();
	/**
	 * Gets the media ID of the original media linked to the clip.
	 */
	public int getSourceMediaID();
	/**
	 * Gets the contents of the userN field, where n is idx+1
	 * @param idx 0-based index of the field, e.g. pass 0 for "user1"
	 */
	public String getUser(int idx);
	/**
	 * Sets the contents of the userN field, where n is idx+1
	 * @param idx 0-based index of the field, e.g. pass 0 for "user1"
	 */
	public void setUser(int idx, String value);
	/**
	 * Gets whether a clip is marked
	 */
	public boolean isMarked();
	/**
	 * Returns whether a clip is marked hidden
	 */
	public boolean isHidden();
	/**
	 * Gets the clip rating.
	 */
	public short getRating();
	/**
	 * Gets the rec date of the clip
	 */
	public Date getRecDate();
	/**
	 * Gets the ID of the catalog that the clip is in
	 */
	public int getCatalogID();
	/**
	 * Gets the name of the catalog that the clip is in
	 */
	public String getCatalogName();
	/**
	 * Gets the notes of the catalog
	 */
	public String getCatalogNotes();
	/**
	 * Gets the ID of the group that owns the clip
	 */
	public int getGroupID();
	/**
	 * Gets the name of the group that owns the clip
	 */
	public String getGroupName();
	/**
	 * Gets the members of a linked clip (metaclip).
	 */
	public Clip[] getMetaclipMembers();
	/**
	 * Get the media file designated by the clip.
	 */
	public String getFile();
	/**
	 * Set the media file designated by the clip.
	 * @param value
	 */
	public void setFile(String value);
	/**
	 * Gets the value for a media metadata field
	 * @param name name of the metadata field, e.g. "vidfmt"
	 * @return field value
	 */
	public String getMetaData(String name);
	/**
	 * Sets the value for a media metadata field
	 * @param name name of the metadata field, e.g. "vidfmt"
	 * @param value metadata field value
	 */
	public void setMetaData(String name, String value);
}
