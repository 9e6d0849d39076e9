package telvabex.catdv.shared;

import java.io.Serializable;

/**
 * What publishing a change set did: the IDs given to new objects (oldIDs[i] became newIDs[i]) and
 * the changes that could not be applied.
 */
public class SFailedChanges implements Serializable {

	private static final long serialVersionUID = 1L;

	public int[] oldIDs;
	public int[] newIDs;
	public int[] deletedClips;
	public SClip[] updatedClips;
	public SSourceMedia[] updatedMedias;
	public SEvent[] failedEvents;
	public String message;
}
