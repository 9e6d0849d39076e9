/*
 * Static helpers that read and write media stores and their paths through the context's SQL
 * repository. Every insert, update and delete, for stores and paths alike, invalidates the
 * CACHE_SET_MAPPINGS cache set after the repository call, so cached mappings are reloaded on next
 * use, while plain reads leave the cache alone. saveMediaStore picks insert or update from the
 * sign of the store's ID.
 */
package telvabex.catdv.server.data;

import java.util.List;

import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.logic.CacheManager;
import telvabex.catdv.shared.SMediaStore;
import telvabex.catdv.shared.SMediaStorePath;

public class MediaStoreData {

	public static List<SMediaStore> getMediaStores(DataContext context) {
		SQLRepository repo = context.getRepository();
		return repo.getMediaStores();
	}

	public static SMediaStore getMediaStore(DataContext context, Integer mediaStoreID) {
		SQLRepository repo = context.getRepository();
		return repo.getMediaStore(mediaStoreID);
	}

	public static int saveMediaStore(DataContext context, SMediaStore mediaStore) {
		// A negative ID marks a store not yet saved, so ID -1 goes to insert while 0 or above
		// updates the existing row.
		if (mediaStore.ID < 0) {
			insertMediaStore(context, mediaStore);
		} else {
			updateMediaStore(context, mediaStore);
		}
		// Returns the ID field of the passed object, not anything from the repository's returned
		// store, so a new ID shows here only if insertMediaStore writes it back into mediaStore.
		return mediaStore.ID;
	}

	public static SMediaStore insertMediaStore(DataContext context, SMediaStore mediaStore) {
		SQLRepository repo = context.getRepository();
		SMediaStore result = repo.insertMediaStore(mediaStore);
		// Invalidation follows the write; if the repository call throws, the cache is left
		// untouched.
		CacheManager.invalidate(context, CacheManager.CACHE_SET_MAPPINGS);
		return result;
	}

	public static SMediaStore updateMediaStore(DataContext context, SMediaStore mediaStore) {
		SQLRepository repo = context.getRepository();
		SMediaStore result = repo.updateMediaStore(mediaStore);
		CacheManager.invalidate(context, CacheManager.CACHE_SET_MAPPINGS);
		return result;
	}

	public static int deleteMediaStore(DataContext context, Integer mediaStoreID) {
		SQLRepository repo = context.getRepository();
		int result = repo.deleteMediaStore(mediaStoreID);
		CacheManager.invalidate(context, CacheManager.CACHE_SET_MAPPINGS);
		return result;
	}

	public static SMediaStorePath getMediaStorePath(DataContext context, int mediaPathID) {
		SQLRepository repo = context.getRepository();
		return repo.getMediaPath(mediaPathID);
	}

	public static SMediaStorePath insertMediaStorePath(DataContext context, SMediaStorePath mediaPath) {
		// Try insert in the database.
		SQLRepository repo = context.getRepository();
		SMediaStorePath result = repo.insertMediaPath(mediaPath);
		CacheManager.invalidate(context, CacheManager.CACHE_SET_MAPPINGS);

		// Return the created path.
		return result;
	}

	public static SMediaStorePath updateMediaStorePath(DataContext context, SMediaStorePath mediaPath) {
		// Try update the database.
		SQLRepository repo = context.getRepository();
		SMediaStorePath result = repo.updateMediaPath(mediaPath);
		CacheManager.invalidate(context, CacheManager.CACHE_SET_MAPPINGS);

		// Return the updated path.
		return result;
	}

	public static int deleteMediaStorePath(DataContext context, int mediaPathID) {
		// Try delete from the database.
		SQLRepository repo = context.getRepository();
		int result = repo.deleteMediaPath(mediaPathID);
		// The count from the repository is returned as is, after the cache has been invalidated.
		CacheManager.invalidate(context, CacheManager.CACHE_SET_MAPPINGS);
		return result;
	}
}
