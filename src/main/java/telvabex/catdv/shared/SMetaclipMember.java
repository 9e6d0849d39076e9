/*
 * Links a subclip to a metaclip within one catalog, with its position given by sequence.
 */
package telvabex.catdv.shared;

import java.io.Serializable;

public class SMetaclipMember implements Serializable {

	private static final long serialVersionUID = 1L;

	public int metaclipID;
	public int subclipID;
	public short sequence;
	public int catalogID;
}
