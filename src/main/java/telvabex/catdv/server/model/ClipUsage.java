package telvabex.catdv.server.model;

import telvabex.catdv.shared.SClipUsage;

/**
 * One use of a source clip in a sequence, with the sequence's timecode format.
 */
public class ClipUsage {

	protected final SClipUsage clipUsage;
	protected final Clip sourceClip;
	protected final SourceMedia sourceMedia;
	protected final short tcFormat;

	public ClipUsage(SClipUsage clipUsage, Clip sourceClip, SourceMedia sourceMedia, short tcFormat) {
		this.clipUsage = clipUsage;
		this.sourceClip = sourceClip;
		this.sourceMedia = sourceMedia;
		this.tcFormat = tcFormat;
	}

	public SClipUsage getClipUsage() {
		return clipUsage;
	}

	public Clip getSourceClip() {
		return sourceClip;
	}

	public SourceMedia getSourceMedia() {
		return sourceMedia;
	}
}
