package telvabex.catdv.server.model;

/**
 * A tape (reel) that clips were logged from, known by its name.
 */
public class Tape {

	protected final String name;

	public Tape(String name) {
		this.name = name;
	}
}
