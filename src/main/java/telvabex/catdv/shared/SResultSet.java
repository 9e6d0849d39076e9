package telvabex.catdv.shared;

import java.io.Serializable;

/**
 * The clips a query found and the objects they refer to.
 */
public class SResultSet implements Serializable {

	private static final long serialVersionUID = 1L;

	public SClip[] clips;
	public SCatalog[] catalogs;
	public SSourceMedia[] sourceMedias;
	public SThumbnail[] thumbnails;
	public SMetaclipMember[] metaclipMembers;
	public SImportSource[] importSources;
	public SClipUsage[] clipUsages;
	public SEvent[] events;
	public STapeInfo[] tapeInfos;
}
