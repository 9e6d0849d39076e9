package telvabex.catdv.server.model;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.shared.SMediaStore;
import telvabex.catdv.shared.SMediaStorePath;
import telvabex.util.ByRef;

/**
 * A media store: the places where the same media can be found, for example the original media
 * as a Mac and as a Windows path, and its proxies on a server or behind a URL. A file under one of
 * the store's original ("hires") paths is looked for at the same place under its other paths.
 */
public class MediaStore {

	protected final SMediaStore mediaStore;
	protected final List<MediaStorePath> paths = new ArrayList<MediaStorePath>();

	public MediaStore(SMediaStore mediaStore) {
		this.mediaStore = mediaStore;
		if (mediaStore.paths != null) {
			for (SMediaStorePath path : mediaStore.paths) {
				paths.add(new MediaStorePath(path));
			}
		}
	}

	public String getName() {
		return mediaStore.name;
	}

	public List<MediaStorePath> getPaths() {
		return paths;
	}

	/**
	 * True when the media file lies under one of the store's original ("hires") file paths. That
	 * path is handed back in matchedPath.
	 */
	public boolean contains(String mediaPath, ByRef<MediaStorePath> matchedPath) {
		for (MediaStorePath path : paths) {
			if (path.matchesMediaType("hires") && path.matchesPathType("file") && path.getRelativePath(mediaPath) != null) {
				matchedPath.value = path;
				return true;
			}
		}
		return false;
	}

	/**
	 * The media file's place under each of the store's other paths of the given media type
	 * ("hires" when null), target and path type (any when null), in path order.
	 */
	public String[] getCandiatePaths(String mediaPath, String mediaType, String target, String pathType, MediaStorePath matchedPath) {
		String relativePath = matchedPath.getRelativePath(mediaPath);
		List<String> candidates = new ArrayList<String>();
		for (MediaStorePath path : paths) {
			if (path != matchedPath && path.matchesMediaType(mediaType != null ? mediaType : "hires") && (target == null || path.matchesTarget(target))
					&& (pathType == null || path.matchesPathType(pathType))) {
				path.addCandidates(relativePath, candidates);
			}
		}
		return candidates.toArray(new String[candidates.size()]);
	}
}
