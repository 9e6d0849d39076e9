package telvabex.catdv.shared;

import java.io.Serializable;

/**
 * The value of one field of a clip, source media, catalog, marker, user or custom object.
 */
public class SField implements Serializable {

	private static final long serialVersionUID = 1L;

	public int fieldDefID;
	public String value;

	public SFieldDefinition fieldDefinition;

	@Override
	public String toString() {
		return "SField[fieldDefID=" + fieldDefID + ",value=" + value + "]";
	}
}
