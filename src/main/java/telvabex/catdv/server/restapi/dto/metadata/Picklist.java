package telvabex.catdv.server.restapi.dto.metadata;

import telvabex.catdv.shared.SPicklist;
import telvabex.common.rest.serialization.DoNotSerializeIfNull;

/**
 * The list of values offered for a field, and how it may change. An empty Picklist stands for a
 * field without one.
 */
public class Picklist
{
	public boolean							isExtensible;
	public boolean							isKeptSorted;
	public boolean							isLocked;
	public boolean							savesValues;
	@DoNotSerializeIfNull
	public String							linkedField;
	@DoNotSerializeIfNull
	public String[]							values;

	public Picklist()
	{
	}

	public Picklist(SPicklist picklist, boolean includeValues)
	{
		this.isExtensible = picklist.isExtensible;
		this.isKeptSorted = picklist.isKeptSorted;
		this.isLocked = picklist.isLocked;
		this.savesValues = picklist.savesValues;
		this.linkedField = picklist.linkedField;
		if (includeValues)
		{
			this.values = picklist.values;
		}
	}
}
