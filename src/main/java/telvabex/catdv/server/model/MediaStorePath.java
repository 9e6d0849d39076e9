package telvabex.catdv.server.model;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.shared.SMediaStorePath;

/**
 * One location of a media store: a folder (or URL) that holds the store's original ("hires") or
 * proxy media, optionally only for one target application.
 */
public class MediaStorePath {

	public static final String[] MediaTypes = { "hires", "proxy" };
	public static final String[] Targets = { "fcp", "premiere", "anywhere" };

	protected final SMediaStorePath mediaStorePath;

	public MediaStorePath(SMediaStorePath mediaStorePath) {
		this.mediaStorePath = mediaStorePath;
	}

	/**
	 * "url" is an http(s) URL, "file" a local path, "file.win" a Windows path (drive letter or
	 * \\server), "file.mac" a path starting with "/". Any other type names a URL scheme.
	 */
	public boolean matchesPathType(String pathType) {
		String path = mediaStorePath.path;
		if (path == null) {
			return false;
		}
		int p = path.indexOf("://");
		String scheme = p > 0 ? path.substring(0, p) : null;
		if (pathType.equals("url")) {
			return scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
		} else if (pathType.equals("file")) {
			return scheme == null;
		} else if (pathType.equals("file.win")) {
			return scheme == null && (path.startsWith("\\\\") || (path.length() >= 2 && path.charAt(1) == ':'));
		} else if (pathType.equals("file.mac")) {
			return scheme == null && path.startsWith("/");
		}
		return scheme != null && scheme.equalsIgnoreCase(pathType);
	}

	boolean matchesMediaType(String mediaType) {
		return mediaType.equalsIgnoreCase(mediaStorePath.mediaType);
	}

	/**
	 * A path without a target serves every target.
	 */
	boolean matchesTarget(String target) {
		String pathTarget = mediaStorePath.target;
		return pathTarget == null || pathTarget.length() == 0 || pathTarget.equalsIgnoreCase(target);
	}

	/**
	 * The part of mediaPath below this path, with "/" separators, or null when mediaPath does not
	 * lie below it. Separators and letter case are not told apart.
	 */
	String getRelativePath(String mediaPath) {
		String base = trimSeparator(mediaStorePath.path);
		if (mediaPath == null || base == null) {
			return null;
		}
		String media = mediaPath.replace('\\', '/');
		base = base.replace('\\', '/');
		if (media.length() <= base.length() + 1 || media.charAt(base.length()) != '/' || !media.regionMatches(true, 0, base, 0, base.length())) {
			return null;
		}
		return media.substring(base.length() + 1);
	}

	/**
	 * Adds where a file at relativePath below the matched path would be below this path: once
	 * for each of this path's extensions (which replace the file's own), or once as it stands when
	 * the path has none.
	 */
	void addCandidates(String relativePath, List<String> candidates) {
		List<String> names = new ArrayList<String>();
		String extensions = mediaStorePath.extensions;
		if (extensions == null || extensions.trim().length() == 0) {
			names.add(relativePath);
		} else {
			int dot = relativePath.lastIndexOf('.');
			String stem = dot > relativePath.lastIndexOf('/') ? relativePath.substring(0, dot) : relativePath;
			for (String ext : extensions.split(",")) {
				ext = ext.trim();
				if (ext.startsWith(".")) {
					ext = ext.substring(1);
				}
				if (ext.length() > 0) {
					names.add(stem + "." + ext);
				}
			}
		}
		String base = trimSeparator(mediaStorePath.path);
		boolean windows = matchesPathType("file.win");
		for (String name : names) {
			if (matchesPathType("file")) {
				candidates.add(windows ? base + "\\" + name.replace('/', '\\') : base + "/" + name);
			} else {
				try {
					candidates.add(base + new URI(null, null, "/" + name, null).toASCIIString());
				} catch (URISyntaxException ex) {
					// a name that cannot be put in a URL has no candidate here
				}
			}
		}
	}

	private static String trimSeparator(String path) {
		if (path != null && (path.endsWith("/") || path.endsWith("\\"))) {
			return path.substring(0, path.length() - 1);
		}
		return path;
	}

	/**
	 * Describes the path and whether it can be reached from this machine.
	 */
	public String probe() {
		String status;
		if (matchesPathType("file")) {
			status = new File(mediaStorePath.path).isDirectory() ? "online" : "not found";
		} else {
			status = "not checked";
		}
		String target = mediaStorePath.target;
		return mediaStorePath.mediaType + ": " + mediaStorePath.path + (target != null && target.length() > 0 ? " (" + target + ")" : "") + " - " + status;
	}
}
