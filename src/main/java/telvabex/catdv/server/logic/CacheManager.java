package telvabex.catdv.server.logic;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.SystemData;
import telvabex.catdv.shared.SCacheSet;
import telvabex.util.Log;
import telvabex.util.caching.CacheRegister;

//=======================================================================================================================================
// Keep track of caches across the cluster by maintaining a "version" in the database that can be checked and incremented. 
//=======================================================================================================================================

public class CacheManager 
{
	// IDs for known caches. Add values here as caches are added
	public static final int CACHE_SET_SETTINGS 				= 1;
	/**
	 * These IDs must match the cache set IDs stored in the database and the IDs registered with
	 * CacheRegister.
	 */
	public static final int CACHE_SET_LEGACY_FIELDSETS 		= 2;
    public static final int CACHE_SET_FIELD_DEFS   			= 3;
    public static final int CACHE_SET_VIEW_DEFS    			= 4;
    public static final int CACHE_SET_CLASS_DEFS   			= 5;
    public static final int CACHE_SET_SECURITY   			= 6;
    public static final int CACHE_SET_MAPPINGS   			= 7;
    public static final int CACHE_SET_WEB_WORKSPACES   		= 8;

    // Don't check caches more often than this
	private static final long MIN_CACHE_CHECK_INTERVAL = 1000;

	// Map of cacheID to version number read in from the database
    private static Map<Integer, Integer> cacheVersions = null;	
    
	// Time of last checkCaches()
	private static long lastCacheCheck = 0;

	//=======================================================================================================================================
	// Initialise by loading caches
	//=======================================================================================================================================
	
	private static void initialise(DataContext context)
	{
		Log.debug("CacheManager.initialise()");

		// Load all caches
		cacheVersions = new HashMap<Integer, Integer>();
		List<SCacheSet> sCacheSets = SystemData.getCacheSets(context);
		for (SCacheSet sCacheSet: sCacheSets) {
			cacheVersions.put(sCacheSet.ID, sCacheSet.version);
			Log.debug("Cache[" + sCacheSet.ID + "] - " + sCacheSet.version);
		}
	}

	//=======================================================================================================================================
	// Increment a cache verison in the database, which will invalidate caches for all other users. 
	// Invalidate the calling user's cache immediately. 
	//=======================================================================================================================================

	public static synchronized void invalidate(DataContext context, int cacheSetId)
	{			
    	Log.debug("CacheManager.invalidate(" + cacheSetId + ")");
		
		// Loaded lazily. Only synchronized methods call initialise, so the static map is never
		// built twice concurrently.
		if (cacheVersions == null)
			initialise(context);
		
		// Invalidate caches and update version
		SystemData.incrementCacheSetVersion(context, cacheSetId);
        // The local version map is not updated here. The next checkCaches on this server sees the
        // incremented version and invalidates this set once more.
        CacheRegister.invalidateCaches(cacheSetId);
	}

	//=======================================================================================================================================
	// Check cache versions to see if new caches have been invalidated by another user (and prepare to re-load next time a field def is required)
	//=======================================================================================================================================

	public static synchronized void checkCaches(DataContext context)
	{	
		// Don't check too often
		long now = System.currentTimeMillis();
		// Calls within MIN_CACHE_CHECK_INTERVAL (1000 ms) of the last check return without reading
		// the database. This means a change made elsewhere can go unseen for up to a second.
		if (now - lastCacheCheck < MIN_CACHE_CHECK_INTERVAL)
			return;
		// Recorded before the database read, so a failed read still holds off the next check for
		// the full interval.
		lastCacheCheck = now;

		Log.debug("CacheManager.checkCaches()");

		if (cacheVersions == null)
			initialise(context);
		
        // Scan set of caches looking for changes
		List<SCacheSet> sCacheSets = SystemData.getCacheSets(context);
		for (SCacheSet sCacheSet: sCacheSets) {

			// Check if cache has been updated by another user
			Integer currentVersion = cacheVersions.get(sCacheSet.ID);
			// A null entry means a cache set that appeared in the database after initialise. It is
			// treated as changed.
			if (currentVersion == null || currentVersion.intValue() != sCacheSet.version.intValue()) {
				
				// Invalidate cache locally and update cache version
		    	Log.debug("invalidateCaches(" + sCacheSet.ID + ")");
		        CacheRegister.invalidateCaches(sCacheSet.ID);
		        
		        // The settings set also reloads ServerSettings, in addition to clearing the
		        // registered caches.
		        if (sCacheSet.ID == CACHE_SET_SETTINGS) {
		        	Log.debug("Reload server settings");
		        	ServerSettings.reload();
		        }

		        // Storing the new version means each change is acted on only once per server.
		        cacheVersions.put(sCacheSet.ID, sCacheSet.version);
			}			
		}
	}
}
