/*
 * Serves the catalogs endpoint. GET without a selector lists catalogs, sorted and converted to
 * either full or basic DTOs; GET with a numeric selector returns one catalog. POST creates a
 * catalog, PUT updates one and DELETE removes one. Every path converts between SCatalog records
 * and JSON and leaves storage to CatalogData.
 */
package telvabex.catdv.server.restapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import telvabex.catdv.server.data.CatalogData;
import telvabex.catdv.server.restapi.dto.assets.Catalog;
import telvabex.catdv.server.restapi.dto.assets.CatalogInfo;
import telvabex.catdv.shared.SCatalog;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.PostData;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.StdQueryParams;
import telvabex.common.rest.serialization.JSONObject;

public class CatalogHandler extends SerializedRequestHandler<CatDVRestRequestContext> {

	protected Object processGet(CatDVRestRequestContext context) throws Exception {
		final StdQueryParams params = new StdQueryParams(context);
		
		if (context.getFirstSelector() == null) {
			boolean includeFields = params.includes("fields");
			List<SCatalog> sCatalogs = CatalogData.getCatalogs(context, true, false, includeFields);
			
			// sort catalogs into groups
			Collections.sort(sCatalogs, new Comparator<SCatalog>() {
		    	// Each catalog is compared as "group/name/", with a trailing slash so "A/B/" is
		    	// not treated as a prefix of "A/Bx/". A path that extends another sorts first:
		    	// group "A/B", name "C" gives "A/B/C/", which precedes "A/B/". Unrelated paths
		    	// compare case-insensitively.
		    	public int compare(SCatalog o1, SCatalog o2) {
		    		String path1 = o1.groupName + "/" + o1.name + "/";
		    		String path2 = o2.groupName + "/" + o2.name + "/";
		    		if (path1.equals(path2)) {
		    			return 0;
		    		} else if (path1.startsWith(path2)) { 
		    			return -1;
		    		} else if(path2.startsWith(path1)) {
		    			return 1;
		    		} else {
		    			return path1.compareToIgnoreCase(path2);
		    		}
		    	}});
			
			// onlyBasicInfo returns the smaller CatalogInfo form of the same sorted list.
			if (params.includes("onlyBasicInfo")) {
				List<CatalogInfo> catalogs = new ArrayList<CatalogInfo>();
				for (SCatalog sCatalog : sCatalogs) {
					catalogs.add(new CatalogInfo(sCatalog));
				}
				return catalogs;
			} else {
				List<Catalog> catalogs = new ArrayList<Catalog>();
				for (SCatalog sCatalog : sCatalogs) {
					catalogs.add(new Catalog(sCatalog));
				}
				return catalogs;
			}
		} else
		{
			Integer catalogId = context.getFirstSelectorAsInteger();			
			SCatalog sCatalog = CatalogData.getCatalog(context, catalogId, false);
			if (sCatalog == null)
				throw new NotFoundException(context);
			else
				return new Catalog(sCatalog);
		}			
	}
	
	protected Object processPost(CatDVRestRequestContext context, PostData postData) throws Exception {
		JSONObject jsonCatalog = postData.getJSONObject();
			
		SCatalog sCatalog = Catalog.toSCatalog(context, jsonCatalog);
		// A new catalog gets identical creation and save timestamps.
		sCatalog.whenCreated = sCatalog.whenSaved = System.currentTimeMillis();
		return CatalogData.saveCatalog(context, sCatalog);
	}
	
	protected Object processPut(CatDVRestRequestContext context, PostData postData) throws Exception {
		Integer catalogId = context.getFirstSelectorAsInteger();
		if (catalogId == null)
			throw new IllegalArgumentException("Missing 'catalogId' selector");
		
		// The existing record is loaded first, so an unknown id gives not-found, and the JSON
		// changes are applied onto that loaded record.
		SCatalog sCatalog = CatalogData.getCatalog(context, catalogId, false);
		if (sCatalog == null)
			throw new NotFoundException(context);
		
		JSONObject jsonCatalog = postData.getJSONObject();	
		Catalog.applyUpdate(context, jsonCatalog, sCatalog);
		return CatalogData.saveCatalog(context, sCatalog);
	}
	
	protected Object processDelete(CatDVRestRequestContext context) throws Exception {
		Integer catalogId = context.getFirstSelectorAsInteger();
		if (catalogId == null)
			throw new IllegalArgumentException("Missing 'catalogId' selector");
		
		// The lookup only confirms the catalog exists so a missing id gives not-found; deletion
		// itself goes by id.
		SCatalog sCatalog = CatalogData.getCatalog(context, catalogId, false);
		if (sCatalog == null)
			throw new NotFoundException(context);
		
		return CatalogData.deleteCatalog(context, catalogId);
	}

}
