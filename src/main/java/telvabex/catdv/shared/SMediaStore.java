/*
 * A named media store in the mediaStore table. Its paths are held in an ArrayList that is not a
 * column.
 */
package telvabex.catdv.shared;

import java.util.ArrayList;

import telvabex.common.data.annotations.DbColumn;
import telvabex.common.data.annotations.DbTable;

@DbTable(name = "mediaStore", hasSeqNo = false)
public class SMediaStore extends ServerObject {

	private static final long serialVersionUID = 1L;

	@DbColumn
	public String name;

	public ArrayList<SMediaStorePath> paths;

	public SMediaStore() {
		super(-1);
	}

	public SMediaStore(int id) {
		super(id);
	}

	@Override
	void appendParams(StringBuffer buff) {
		buff.append(",name=").append(name);
		// The paths are appended through the list's toString, which writes each SMediaStorePath in
		// turn.
		buff.append(",paths=").append(paths);
	}
}
