package telvabex.catdv.server.model;

/**
 * A marker category from a legacy field set.
 */
public class MarkerCategory {

	public String name;
	public int type;
}
