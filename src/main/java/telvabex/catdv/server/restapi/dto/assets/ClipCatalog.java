package telvabex.catdv.server.restapi.dto.assets;

import telvabex.catdv.server.restapi.dto.BaseDTO;
import telvabex.catdv.server.restapi.dto.metadata.MetadataFields;
import telvabex.catdv.server.restapi.logic.FieldManager;
import telvabex.catdv.shared.SCatalog;
import telvabex.common.rest.serialization.DoNotSerializeIfNull;

/**
 * The catalog a clip belongs to. FilterManager reads ID, name and groupID by name.
 */
public class ClipCatalog extends BaseDTO
{
	public String							name;
	public int								groupID;
	@DoNotSerializeIfNull
	public String							groupName;
	@DoNotSerializeIfNull
	public MetadataFields					fields;

	/**
	 * Details add the group name and the catalog's fields, as a single clip shows them.
	 */
	public ClipCatalog(SCatalog catalog, boolean includeDetails)
	{
		super(catalog);
		this.name = catalog.name;
		this.groupID = catalog.groupID;
		if (includeDetails)
		{
			this.groupName = catalog.groupName;
			this.fields = catalog.fields != null ? FieldManager.convertFieldsToMetadataFields(catalog.fields, true) : null;
		}
	}
}
