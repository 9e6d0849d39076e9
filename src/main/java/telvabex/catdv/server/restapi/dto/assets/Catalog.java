/*
 * Converts catalogs between the server's SCatalog and REST JSON. The constructor copies the
 * SCatalog members under REST names: comment becomes notes, and the who and when members become
 * createdBy, createdDate, modifiedBy and modifiedDate. toSCatalog builds a new catalog and
 * applyUpdate changes an existing one; both leave members missing from the JSON as they were.
 * Fields pass through FieldManager in both directions.
 */
package telvabex.catdv.server.restapi.dto.assets;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.restapi.dto.BaseDTO;
import telvabex.catdv.server.restapi.dto.metadata.MetadataFields;
import telvabex.catdv.server.restapi.logic.FieldManager;
import telvabex.catdv.shared.SCatalog;
import telvabex.common.rest.serialization.DoNotSerializeIfNull;
import telvabex.common.rest.serialization.JSONObject;

/**
 * REST form of a catalog. Its fields belong to object class 1 (catalog).
 */
public class Catalog extends BaseDTO
{
	public int								seqNo;
	public String							name;
	public int								groupID;
	public String							groupName;
	public int								userID;
	public String							userName;
	public String							owner;
	public String							notes;
	public String							createdBy;
	public long								createdDate;
	public String							modifiedBy;
	public long								modifiedDate;
	public int								numClips;
	public boolean							readOnly;
	/**
	 * A catalog without fields leaves this null, and the member is then omitted from the JSON.
	 */
	@DoNotSerializeIfNull
	public MetadataFields					fields;

	public Catalog(SCatalog catalog)
	{
		super(catalog);
		this.seqNo = catalog.seqNo;
		this.name = catalog.name;
		this.groupID = catalog.groupID;
		this.groupName = catalog.groupName;
		this.userID = catalog.userID;
		this.userName = catalog.userName;
		this.owner = catalog.owner;
		this.notes = catalog.comment;
		this.createdBy = catalog.whoCreated;
		this.createdDate = catalog.whenCreated;
		this.modifiedBy = catalog.whoSaved;
		this.modifiedDate = catalog.whenSaved;
		this.numClips = catalog.numClips;
		this.readOnly = catalog.readOnly;
		this.fields = catalog.fields != null ? FieldManager.convertFieldsToMetadataFields(catalog.fields, true) : null;
	}

	/**
	 * A new catalog: its ID is -1 until it is saved. Without a userID it is public (-1).
	 */
	public static SCatalog toSCatalog(DataContext context, JSONObject json)
	{
		SCatalog catalog = new SCatalog(-1);
		// userID is read only when a catalog is created. applyUpdate never changes userID,
		// groupName, numClips or the created and modified data.
		catalog.userID = json.getInt("userID", -1);
		applyUpdate(context, json, catalog);
		return catalog;
	}

	/**
	 * Members missing from the JSON keep their current values.
	 */
	public static void applyUpdate(DataContext context, JSONObject json, SCatalog catalog)
	{
		catalog.seqNo = json.getInt("seqNo", catalog.seqNo);
		catalog.name = json.getString("name", catalog.name);
		catalog.groupID = json.getInt("groupID", catalog.groupID);
		catalog.owner = json.getString("owner", catalog.owner);
		catalog.comment = json.getString("notes", catalog.comment);
		catalog.readOnly = json.getBoolean("readOnly", catalog.readOnly);
		// Unlike the other members, fields go through FieldManager on every update, with the
		// "fields" JSON object as it comes from getJSONObject.
		catalog.fields = FieldManager.applyUpdatesToFields(context, catalog.fields, json.getJSONObject("fields"), 1);
	}
}
