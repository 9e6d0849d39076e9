package telvabex.catdv.server.model;

import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;

/**
 * A clip read from the server, joined with its catalog, source media, import source and tape.
 * Sequences and metaclips are subclasses.
 */
public class Clip {

	/**
	 * The kind of clip that a clip type ID (the clipTypes table) stands for.
	 */
	public static class Type {
		public final short id;
		public final String name;
		private final boolean metaclip;

		Type(int id, String name, boolean metaclip) {
			this.id = (short) id;
			this.name = name;
			this.metaclip = metaclip;
		}

		public boolean isMetaclip() {
			return metaclip;
		}
	}

	/** The type IDs that need handling of their own, with their names in the clipTypes table. */
	public static final Type SEQUENCE = new Type(4, "Sequence", false);
	public static final Type METACLIP = new Type(5, "Metaclip", true);

	private static final Type[] types = { SEQUENCE, METACLIP };

	/**
	 * Any ID other than those above is a plain clip type.
	 */
	public static Type typeForID(short typeID) {
		for (Type type : types) {
			if (type.id == typeID) {
				return type;
			}
		}
		return new Type(typeID, null, false);
	}

	protected final SClip clip;
	protected final SCatalog catalog;
	protected final SourceMedia sourceMedia;
	protected final ImportSource importSource;
	protected final Tape tape;

	public Clip(SClip clip, SCatalog catalog, SourceMedia sourceMedia, ImportSource importSource, Tape tape) {
		this.clip = clip;
		this.catalog = catalog;
		this.sourceMedia = sourceMedia;
		this.importSource = importSource;
		this.tape = tape;
	}

	public int getId() {
		return clip.ID;
	}

	public SClip getClip() {
		return clip;
	}

	public SCatalog getCatalog() {
		return catalog;
	}

	public SourceMedia getSourceMedia() {
		return sourceMedia;
	}

	/**
	 * The path of the clip's media file, or null when it has none.
	 */
	public String getMediaPath() {
		return sourceMedia != null ? sourceMedia.getMediaPath() : null;
	}
}
