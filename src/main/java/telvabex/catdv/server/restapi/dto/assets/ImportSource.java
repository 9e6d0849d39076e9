/*
 * Copies a stored import source into its REST form. Two members are renamed on the way: imported
 * becomes importedDate and mtime becomes modifiedDate. The class only builds the outgoing form.
 */
package telvabex.catdv.server.restapi.dto.assets;

import telvabex.catdv.server.restapi.dto.BaseDTO;
import telvabex.catdv.server.restapi.dto.metadata.MetadataFields;
import telvabex.catdv.server.restapi.logic.FieldManager;
import telvabex.catdv.shared.SImportSource;
import telvabex.common.rest.serialization.DoNotSerializeIfNull;

/**
 * The file a clip was imported from. FilterManager and ClipSorter read importedDate and file by
 * name.
 */
public class ImportSource extends BaseDTO
{
	public String							file;
	public long								importedDate;
	public long								modifiedDate;
	public long								size;
	@DoNotSerializeIfNull
	public MetadataFields					metadata;
	@DoNotSerializeIfNull
	public String							userData;

	public ImportSource(SImportSource importSource)
	{
		super(importSource);
		this.file = importSource.file;
		this.importedDate = importSource.imported;
		this.modifiedDate = importSource.mtime;
		this.size = importSource.size;
		// Null stored fields leave metadata null, so DoNotSerializeIfNull drops it from the JSON
		// instead of sending an empty object.
		this.metadata = importSource.fields != null ? FieldManager.convertFieldsToMetadataFields(importSource.fields, true) : null;
		this.userData = importSource.userData;
	}
}
