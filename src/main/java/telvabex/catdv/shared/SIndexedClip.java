package telvabex.catdv.shared;

import java.io.Serializable;

/**
 * Records that a word of the text index occurs in an attribute of a clip.
 */
public class SIndexedClip implements Serializable {

	private static final long serialVersionUID = 1L;

	public int indexedTextID;
	public int indexedAttribute;
	public int clipID;

	public SIndexedClip(int indexedTextID, short indexedAttribute, int clipID) {
		this.indexedTextID = indexedTextID;
		this.indexedAttribute = indexedAttribute;
		this.clipID = clipID;
	}
}
