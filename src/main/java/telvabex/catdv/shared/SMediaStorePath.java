/*
 * One path of a media store, kept in the mediaStorePath table. mediaStoreID links it to its
 * SMediaStore, pathOrder places it among that store's paths, and the row also holds a media type,
 * extensions and a target.
 */
package telvabex.catdv.shared;

import telvabex.common.data.annotations.DbColumn;
import telvabex.common.data.annotations.DbTable;

@DbTable(name = "mediaStorePath", hasSeqNo = false)
public class SMediaStorePath extends ServerObject {

	private static final long serialVersionUID = 1L;

	@DbColumn
	public Integer mediaStoreID;
	@DbColumn
	public String mediaType;
	@DbColumn
	public String path;
	@DbColumn
	public String extensions;
	@DbColumn
	public String target;
	@DbColumn
	public int pathOrder;

	public SMediaStorePath() {
		super(-1);
	}

	@Override
	void appendParams(StringBuffer buff) {
		// Appends the media type and path only.
		buff.append(",mediaType=").append(mediaType);
		buff.append(",path=").append(path);
	}
}
