/*
 * Serves GET on the catalogs endpoint. With no selector it lists the named catalogs sorted by
 * group, then folder, then name. With an id selector it returns the first catalog an id query
 * finds, or not-found if there is none.
 */
package telvabex.catdv.restapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import telvabex.catdv.restapi.dto.Catalog;
import telvabex.catdv.restapi.logic.CatDVRequestContext;
import telvabex.catdv.server.sql.SQLRepository;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.SCatalog;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.StdQueryParams;
import telvabex.util.Util;

public class CatalogHandler extends SerializedRequestHandler<CatDVRequestContext>
{

	@Override
	protected Object processGet(CatDVRequestContext context) throws Exception
	{
		SQLRepository repository = context.getRepository();
		StdQueryParams params = new StdQueryParams(context);
		
		/* List all catalogs, or return a single catalog by id */
		if (context.getFirstSelector() == null)
		{
			List<SCatalog> sCatalogs = repository.getCatalogs(true, false);

			Collections.sort(sCatalogs, new Comparator<SCatalog>()
			{
				public int compare(SCatalog a, SCatalog b)
				{
					int cmp;
					cmp = Util.compare(a.groupName, b.groupName);
					if (cmp != 0) return cmp;
					
					// The folder is the name up to and including its last '/', or empty when there
					// is no slash; for example "News/Daily/Mon" gives "News/Daily/".
					String folder1 = a.name == null ? "" : a.name.substring(0, a.name.lastIndexOf('/') + 1);
					String folder2 = b.name == null ? "" : b.name.substring(0, b.name.lastIndexOf('/') + 1);

					// When one folder is a prefix of the other, the longer (deeper) path sorts
					// first, so catalogs in subfolders come before catalogs in their parent
					// folder. Unrelated folders compare as plain strings.
					if (folder1.equals(folder2))
					{
						cmp = 0;
					}
					else if (folder1.startsWith(folder2))
					{
						cmp = -1;
					}
					else if (folder2.startsWith(folder1))
					{
						cmp = 1;
					}
					else
					{
						cmp = Util.compare(folder1, folder2);
					}
					if (cmp != 0) return cmp;
					
					return Util.compare(a.name, b.name);
				}
			});
			
			List<Catalog> catalogs = new ArrayList<Catalog>();
			for (SCatalog sCatalog : sCatalogs)
			{
				// Unnamed catalogs are always dropped. The catalog with ID 0 is listed only when
				// the include parameter contains 'trash'.
				if (sCatalog.name != null && (sCatalog.ID != 0 || params.includes("trash")))
				{
					catalogs.add(new Catalog(sCatalog));
				}
			}

			return catalogs;
		}
		else
		{
			Integer catalogId = context.getFirstSelectorAsInteger();
			
			List<SCatalog> sCatalogs = repository.getCatalogs(new QueryDefinition(catalogId, null, -1));

			if (sCatalogs.size() == 0) throw new NotFoundException(context);
			return new Catalog(sCatalogs.get(0));
		}
	}	

}
