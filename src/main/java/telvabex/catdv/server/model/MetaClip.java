/*
 * Keeps a clip's member clips in a list that starts empty, is filled by addAllMembers and is
 * returned as is by getMembers, so callers' changes show here.
 */
package telvabex.catdv.server.model;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;

/**
 * A clip that groups other clips (its members).
 */
public class MetaClip extends Clip {

	protected final List<Clip> members = new ArrayList<Clip>();

	public MetaClip(SClip clip, SCatalog catalog, SourceMedia sourceMedia, ImportSource importSource, Tape tape) {
		super(clip, catalog, sourceMedia, importSource, tape);
	}

	public List<Clip> getMembers() {
		return members;
	}

	/**
	 * Appends the clips in their given order and does not check for duplicates.
	 */
	public void addAllMembers(List<Clip> clips) {
		members.addAll(clips);
	}
}
