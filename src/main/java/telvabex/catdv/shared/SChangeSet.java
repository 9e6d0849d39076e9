/*
 * One catalog publish sent by a client: the catalog, changed clips, media, thumbnails, usages and
 * events, and the IDs of deleted clips and events, all held as public arrays.
 */
package telvabex.catdv.shared;

import java.io.Serializable;

/**
 * The changes a client publishes to a catalog.
 */
public class SChangeSet implements Serializable {

	private static final long serialVersionUID = 1L;

	public SCatalog catalog;
	public SClip[] changedClips;
	public int[] deletedClips;
	public SSourceMedia[] changedMedias;
	public SThumbnail[] newThumbnails;
	public SClipUsage[] clipUsages;
	public SMetaclipMember[] metaclipMembers;
	public SImportSource[] newImportSources;
	public SEvent[] events;
	public int[] deletedEvents;
	public int[] clipIDs;
	public boolean canDeleteFromTrash;
}
