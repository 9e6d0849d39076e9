package telvabex.catdv.server.restapi.dto.assets;

import telvabex.catdv.server.restapi.dto.BaseDTO;
import telvabex.catdv.shared.SCatalog;

/**
 * The short form of a catalog, for catalog lists.
 */
public class CatalogInfo extends BaseDTO
{
	public String							name;
	public int								groupID;
	public String							groupName;

	public CatalogInfo(SCatalog catalog)
	{
		super(catalog);
		this.name = catalog.name;
		this.groupID = catalog.groupID;
		this.groupName = catalog.groupName;
	}
}
