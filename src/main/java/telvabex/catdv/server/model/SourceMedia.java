package telvabex.catdv.server.model;

import telvabex.catdv.shared.SSourceMedia;

/**
 * The media file of a clip. The wrapped record may be null when the clip has no media.
 */
public class SourceMedia {

	protected final SSourceMedia sourceMedia;

	public SourceMedia(SSourceMedia sourceMedia) {
		this.sourceMedia = sourceMedia;
	}

	public SSourceMedia getSourceMedia() {
		return sourceMedia;
	}

	public String getMediaPath() {
		return sourceMedia != null ? sourceMedia.file : null;
	}
}
