package telvabex.catdv.server.restapi.dto.assets;

import telvabex.catdv.server.restapi.dto.BaseDTO;
import telvabex.catdv.shared.SThumbnail;

/**
 * A thumbnail of a media file, without its image data (which /thumbnail serves).
 */
public class Thumbnail extends BaseDTO
{
	public int								mediaID;
	public int								mediaFrame;
	public Timecode							timecode;

	public Thumbnail(SThumbnail thumbnail)
	{
		super(thumbnail);
		this.mediaID = thumbnail.mediaID;
		this.mediaFrame = thumbnail.mediaFrame;
		this.timecode = Timecode.fromRemote(thumbnail.tcFrame, thumbnail.tcFmt);
	}
}
