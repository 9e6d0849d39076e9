package telvabex.catdv.shared;

import java.io.Serializable;

/**
 * A value offered in a choice list and the name shown for it. The ID is an Integer or a String.
 */
public class IDNamePair implements Serializable {

	private static final long serialVersionUID = 1L;

	public Object ID;
	public String name;

	public IDNamePair(int id, String name) {
		this.ID = Integer.valueOf(id);
		this.name = name;
	}

	public IDNamePair(String id, String name) {
		this.ID = id;
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
