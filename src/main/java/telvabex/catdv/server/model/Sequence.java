package telvabex.catdv.server.model;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;

/**
 * A sequence clip: an edit made of clip usages, each placing part of a source clip on a track.
 */
public class Sequence extends Clip {

	protected final List<ClipUsage> clipUsages = new ArrayList<ClipUsage>();

	public Sequence(SClip clip, SCatalog catalog) {
		super(clip, catalog, null, null, null);
	}

	public List<ClipUsage> getClipUsages() {
		return clipUsages;
	}

	public void add(ClipUsage clipUsage) {
		clipUsages.add(clipUsage);
	}

	/**
	 * The timecode format of the sequence's own timeline.
	 */
	public short getTcFormat() {
		return clip.tcFmt;
	}
}
