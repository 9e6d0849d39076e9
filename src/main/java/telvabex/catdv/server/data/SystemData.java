/*
 * Server-wide operations delegated to the context's repository. They cover startup and shutdown
 * checks, the status snapshot clients poll, housekeeping, statistics and cache-set versioning.
 * startupChecks and shutdownChecks each log an audit entry, change the repository's running flag
 * and print statistics to standard output, in a fixed order.
 */
package telvabex.catdv.server.data;

import java.util.List;

import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.shared.SCacheSet;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClipList;
import telvabex.catdv.shared.SFolder;
import telvabex.catdv.shared.SPollResults;
import telvabex.catdv.shared.SSettings;
import telvabex.catdv.shared.SSmartFolder;

public class SystemData
{
	public static String getSchemaVersion(DataContext context)
	{
		SQLRepository repository = context.getRepository();
		return repository.getSchemaVersion();
	}

	/**
	 * Gathers catalogs, brief settings, folders and smart folders into one result. Catalogs are
	 * copied before they are returned. Folders and smart folders are filled only on an enterprise
	 * server; otherwise they are empty arrays rather than null, so callers can always iterate
	 * them.
	 */
	public static SPollResults getPollResults(DataContext context)
	{
		SQLRepository repository = context.getRepository();
		SPollResults results = new SPollResults();

		List<SCatalog> catalogList;
		catalogList = CatalogData.getCatalogs(context, false, false, false);
		results.catalogs = new SCatalog[catalogList.size()];
		for (int i = 0; i < results.catalogs.length; i++) {
			results.catalogs[i] = catalogList.get(i).copy();
		}

		List<SSettings> settingsList = repository.getSettingsBrief();
		results.settings = settingsList.toArray(new SSettings[settingsList.size()]);

		if (ServerSettings.isEnterpriseServer()) {
			SClipList[] clipLists = repository.getClipLists(-1, null, -1, false);
			results.folders = new SFolder[clipLists.length];
			for (int i =0; i < clipLists.length; i++) {
				// Each clip list is converted to a folder; the arguments -1, null, -1 and false
				// are passed to the repository as they stand.
				results.folders[i] = clipLists[i].toSFolder();
			}

			results.smartFolders = QueryData.getSmartFolders(context, false);
		}
		else {
			results.folders = new SFolder[0];
			results.smartFolders = new SSmartFolder[0];
		}

		return results;
	}
	
	public static void startupChecks(DataContext context) throws Exception
	{
		SQLRepository repository = context.getRepository();
		// The audit entry and the running flag are set before the schema check, so the repository
		// is already marked running if the version check below throws.
		AuditLog.log(context, 1, "Starting server", repository.getShortStats());
		repository.setRunning(true);
		
		StringBuffer buff = new StringBuffer();
		repository.appendStats(buff);
		System.out.println(buff.toString().trim());

		String actualVersion = repository.getSchemaVersion();
		// Startup fails with a RuntimeException unless the stored schema version string equals
		// "4.23" exactly, and a null version also fails.
		if (!"4.23".equals(actualVersion)) {
			throw new RuntimeException("Incorrect database schema, expected 4.23, got " + actualVersion);				
		}

		repository.validateFieldSetSettings();

		// Boolean.getBoolean is true only when the system property "catdv.useRoles" equals "true",
		// ignoring case.
		if (Boolean.getBoolean("catdv.useRoles")) {
			repository.validateRoles();
		}
	}

	public static void shutdownChecks(DataContext context)
	{
		SQLRepository repository = context.getRepository();
		AuditLog.log(context, 1, "Stopping server", repository.getShortStats());
		// The recycle bin is emptied while the repository is still marked running. Tables are
		// flushed after the flag is cleared, and statistics are gathered last so they reflect the
		// flush.
		repository.cleanRecycleBin();
		
		StringBuffer buff = new StringBuffer();
		repository.setRunning(false);
		repository.flushTables();
		repository.appendStats(buff);
		System.out.print(buff);
	}

	public static String performHousekeeping(DataContext context)
	{
		SQLRepository repository = context.getRepository();
		return repository.performHousekeeping();
	}

	public static StringBuffer appendStats(DataContext context, StringBuffer buffer)
	{
		SQLRepository repository = context.getRepository();
		return repository.appendStats(buffer);
	}

	public static List<SCacheSet> getCacheSets(DataContext context)
	{
		SQLRepository repository = context.getRepository();
		return repository.getCacheSets();
	}

	public static void incrementCacheSetVersion(DataContext context, int cacheSetId)
	{
		SQLRepository repository = context.getRepository();
		repository.incrementCacheSetVersion(cacheSetId);
	}

	public static char getShortDatabaseType(String databaseUrl)
	{
		return SQLRepository.getShortType(databaseUrl);
	}
}
