package telvabex.catdv.server.model;

import telvabex.catdv.shared.SImportSource;

/**
 * The file that a clip was imported from. The wrapped record may be null.
 */
public class ImportSource {

	protected final SImportSource importSource;

	public ImportSource(SImportSource importSource) {
		this.importSource = importSource;
	}
}
