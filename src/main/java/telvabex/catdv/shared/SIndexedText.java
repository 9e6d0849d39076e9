package telvabex.catdv.shared;

import telvabex.common.data.annotations.DbColumn;
import telvabex.common.data.annotations.DbTable;

/**
 * A word of the text index and its two metaphone codes.
 */
@DbTable(name = "indexedText", hasSeqNo = false)
public class SIndexedText extends ServerObject {

	private static final long serialVersionUID = 1L;

	@DbColumn
	public String text;
	@DbColumn
	public String phonetic1;
	@DbColumn
	public String phonetic2;

	public SIndexedText() {
		super(-1);
	}

	public SIndexedText(int id, String text) {
		super(id);
		this.text = text;
	}
}
