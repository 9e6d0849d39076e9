package telvabex.catdv.server.restapi.dto.misc;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.restapi.dto.BaseDTO;
import telvabex.catdv.shared.SSharedLink;
import telvabex.common.rest.serialization.JSONObject;

/**
 * A link that lets anyone view or download one clip's media until it expires. The handler fills
 * in the URLs.
 */
public class SharedLink extends BaseDTO
{
	public String							uid;
	public Integer							clipID;
	public String							mediaType;
	public String							createdBy;
	public long								createdDate;
	public long								expiryDate;
	public String							downloadUrl;
	public String							viewUrl;

	public SharedLink(SSharedLink link)
	{
		super(link);
		this.uid = link.uid;
		this.clipID = link.clipID;
		this.mediaType = link.mediaType;
		this.createdBy = link.createdBy;
		this.createdDate = link.createdDate;
		this.expiryDate = link.expiryDate;
	}

	/**
	 * The handler sets the uid, creator and creation date of the new link.
	 */
	public static SSharedLink toSSharedLink(DataContext context, JSONObject json) throws Exception
	{
		SSharedLink link = new SSharedLink();
		link.clipID = json.getMandatoryInteger("clipID");
		applyUpdate(context, json, link);
		return link;
	}

	/**
	 * A mediaType of "orig" shares the original media, "proxy" or none the proxy.
	 */
	public static void applyUpdate(DataContext context, JSONObject json, SSharedLink link)
	{
		link.mediaType = json.getString("mediaType", link.mediaType);
		link.expiryDate = json.getLong("expiryDate", link.expiryDate);
	}
}
