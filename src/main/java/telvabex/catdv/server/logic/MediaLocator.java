package telvabex.catdv.server.logic;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.MediaStoreData;
import telvabex.catdv.server.model.MediaStore;
import telvabex.catdv.server.model.MediaStorePath;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.shared.SMediaStore;
import telvabex.util.ByRef;
import telvabex.util.Log;
import telvabex.util.Platform;
import telvabex.util.caching.CachedValue;

/**
 * Provides access to local media files.
 */
public class MediaLocator {

	private static CachedValue<List<MediaStore>> mediaStoreCache = new CachedValue<List<MediaStore>>(CacheManager.CACHE_SET_MAPPINGS);

	/**
	 * If the full master media file exists locally, return it.
	 *
	 * @param context     Data context
	 * @param originalMedia The raw media file reference from the database.
	 * @return File object if the media exists within local filesystem, otherwise null.
	 */
	public static File locateOriginalMedia(DataContext context, String originalMedia) {
		// The stored path is tried directly first, and media stores are searched only when no file
		// exists there.
		File originalMediaFile = new File(originalMedia);
		if (!originalMediaFile.exists()) {
			originalMediaFile = locateMedia(context, originalMedia, "hires", null, "file");
		}
		return originalMediaFile;
	}

	/**
	 * If the proxy media file exists locally, return it.
	 *
	 * @param context     Data context
	 * @param originalMedia The raw media file reference from the database.
	 * @return File object if the media exists within local filesystem, otherwise null.
	 */
	public static File locateProxyMedia(DataContext context, String originalMedia) {
		return locateMedia(context, originalMedia, "proxy", null, "file");
	}

	/**
	 * Returns a redirect URL to the proxy media file.
	 *
	 * @param context     Data context
	 * @param originalMedia The raw media file reference from the database.
	 * @return The redirect URL, or null if none could be found.
	 */
	public static String getRedirectURL(CatDVRestRequestContext context, String originalMedia) {
		String[] candidatePaths = getCandidatePaths(context, originalMedia,
				"proxy", null, "url");
		// Takes the first URL candidate without checking it. Returns null when there are no
		// candidates.
		return (candidatePaths != null && candidatePaths.length > 0) ? candidatePaths[0] : null;
	}

	/**
	 * Locate the first existing local file among the candidate paths for the media.
	 *
	 * @param context     Data context
	 * @param originalMedia The raw media file reference from the database.
	 * @param mediaType   "proxy" or "hires"
	 * @param target      Optional target to refine the media search (may be null)
	 * @param pathType    "url" or "file"
	 * @return The first candidate file that exists, or null.
	 */
	public static File locateMedia(DataContext context, String originalMedia, String mediaType, String target, String pathType) {
		Log.debug("locateMedia('" + originalMedia + "',mediaType:" + mediaType + ", target:" + target + ", pathType:" + pathType + ")");

		String[] candidatePaths = getCandidatePaths(context, originalMedia, mediaType, target, pathType);
		if (candidatePaths != null) {
			// Candidates are tried in order, and the first one that exists on disk wins.
			for (String candidatePath : candidatePaths) {
				File file = new File(candidatePath);
				if (file.exists()) {
					Log.debug("Check candidate '" + candidatePath + "' - file found - done!");
					return file;
				}
				Log.debug("Check candidate '" + candidatePath + "' - file not found.");
			}
		}
		else {
			Log.debug("locateMedia() - No candidatePaths found");
		}
		return null;
	}

	/**
	 * Get the candidate media file paths from the first media store that contains the media.
	 *
	 * @param context          Data context
	 * @param originalMedia      The raw media file reference from the database.
	 * @param mediaType        "proxy" or "hires"
	 * @param target           Optional target to refine the media search (may be null)
	 * @param pathType         "url" or "file"
	 * @return An array of possible candidate paths (empty if no media store contains the media)
	 */
	public static String[] getCandidatePaths(DataContext context, String originalMedia, String mediaType, String target, String pathType) {
		// See if there's a media store that contains the file
		Log.debug("MediaLocator.getCandidatePaths('" + originalMedia + "',mediaType:" + mediaType + ", target:" + target + ", pathType:" + pathType);

		List<MediaStore> mediaStores = getMediaStores(context);
		// Only the first store that contains the media is used. Later stores are not consulted,
		// even if none of that store's candidates exist.
		for (MediaStore mediaStore : mediaStores) {
			Log.debug("Checking MediaStore: '" + mediaStore.getName() + "'");

			// Receives the store path that matched, so candidates are built relative to it.
			ByRef<MediaStorePath> matchedOriginalPath = new ByRef<MediaStorePath>();
			if (mediaStore.contains(originalMedia, matchedOriginalPath)) {

				// we (might) have located a match!
				return mediaStore.getCandiatePaths(originalMedia, mediaType, target, pathType, matchedOriginalPath.value);
			}
			else {
				Log.debug("MediaStore: '" + mediaStore.getName() + "' does not contain '" + originalMedia + "'");
			}
		}
		// Returns an empty array, not null, when no store contains the media.
		return new String[0];
	}

	public static String getSummary(DataContext context) {
		List<MediaStore> mediaStores = getMediaStores(context);
		if (mediaStores.size() == 0) {
			return "No MediaStores configured";
		}
		StringBuilder sb = new StringBuilder();
		for (MediaStore mediaStore : mediaStores) {
			sb.append("  Store: '").append(mediaStore.getName()).append("':\n");
			List<MediaStorePath> paths = mediaStore.getPaths();
			if (paths != null) {
				for (MediaStorePath path : paths) {
					// Lists only file paths meant for the current operating system, together with
					// their probe results.
					if (path.matchesPathType("file") &&
						((Platform.isWindows() && path.matchesPathType("file.win")) ||
						(!Platform.isWindows() && path.matchesPathType("file.mac"))))
					{
						sb.append("    ").append(path.probe()).append("\n");
					}
				}
			}
			else {
				sb.append("    No paths configured\n");
			}
		}
		return sb.length() > 0 ? "\n" + sb.toString() : "No local paths configured";
	}

	/**
	 * Synchronized so that concurrent callers build the list only once per cache period. The
	 * returned list is shared, so callers must not modify it.
	 */
	private synchronized static List<MediaStore> getMediaStores(DataContext context) {
		List<MediaStore> mediaStores = mediaStoreCache.getValue();
		if (mediaStores == null) {
			mediaStores = new ArrayList<MediaStore>();
			List<SMediaStore> sMediaStores = MediaStoreData.getMediaStores(context);
			for (SMediaStore sMediaStore : sMediaStores) {
				mediaStores.add(new MediaStore(sMediaStore));
			}
			mediaStoreCache.setValue(mediaStores);
		}
		return mediaStores;
	}
}
