/*
 * Static helpers for the JSP tags, built on ServerSettings. They produce status text, map a media
 * file path to a URL under the media URL setting, pick the closest preview file for a tape or
 * media name, and escape HTML. getTapeOrMedia produces the directory name that getPreviewURL looks
 * up. getPreviewURL keeps each directory's file list in a shared synchronized map, so each folder
 * is listed only once.
 */
package telvabex.catdv.servlet;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;

import telvabex.catdv.server.BuildVersion;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.util.Util;

class ServletUtils {

    public static String getDebugDesc() {
        return "ServletUtils[database=" + ServerSettings.getDatabaseUrl() + ",mediadir=" + ServerSettings.getMediaDir() + "]";
    }

    public static String getVersion() {
	    return BuildVersion.getVersion();
	}
    
	public static String getSecInfo() {
		if ( !ServerSettings.isEnterpriseServer() )
			return "No access control";
		String webUser = ServerSettings.getLiveHtmlUserName();
		if ( webUser == null || webUser.length() == 0 )
		    return "web.user not specified";
		return "Connect as '" + webUser + "'";
	}

	/**
	 * Each directory setting is followed by its file count, or by "(not found)" when File.list
	 * returns null because the path is missing or is not a directory.
	 */
	public static void appendStats(StringBuffer buff) {
		buff.append("Licensed To: ").append(ServerSettings.getRegisteredUser()).append("\n");

		buff.append("preview.dir: ").append(ServerSettings.getPreviewDir());
		if ( ServerSettings.getPreviewDir() != null ) {
			String[] files = new File(ServerSettings.getPreviewDir()).list();
			if ( files == null )
				buff.append(" (not found)");
			else
				buff.append(" (contains " + files.length + " files)");
		}
		buff.append("\npreview.url: ").append(ServerSettings.getPreviewUrl());

		buff.append("\nmedia.dir: ").append(ServerSettings.getMediaDir());
		if ( ServerSettings.getMediaDir() != null ) {
			File f = new File(ServerSettings.getMediaDir());
			String[] files = f.list();
			if ( files == null )
				buff.append(" (not found)");
			else
				buff.append(" (contains " + files.length + " files)");
		}


		buff.append("\nmedia.equiv: ").append(ServerSettings.getMediaEquiv());
		if ( ServerSettings.getMediaEquiv() != null ) {
			File f = new File(ServerSettings.getMediaEquiv());
			String[] files = f.list();
			if ( files == null )
				buff.append(" (not found)");
			else
				buff.append(" (contains " + files.length + " files)");
		}
		buff.append("\nmedia.url: ").append(ServerSettings.getMediaUrl());


		buff.append("\nSecurity: ").append(ServletUtils.getSecInfo());

		buff.append("\nConfig: ").append(ServerSettings.getPropertyFilePath()).append("\n");
	}

	/**
	 * Returns null unless the media URL is set and the file exists. A path outside the media dir
	 * is refused, or, when media is flat, reduced to its file name under the media dir. If
	 * media.equiv is set, it then replaces the media dir prefix.
	 */
	public static String getMediaURL(ServletContext context, String path) {
		if ( path == null || ServerSettings.getMediaUrl() == null )
			return null;

		System.out.println("getMediaURL " + path);

		if ( ServerSettings.getMediaDir() != null && !path.startsWith(ServerSettings.getMediaDir()) ) {
			if ( !ServerSettings.getMediaIsFlat() ) {
				System.out.println("...not within media dir");
				return null;
			}

			// else we're flat, take the filename and add to the current dir
			path = normalisePath(path, false);
			int p = path.lastIndexOf('/');
			// The file name is joined straight onto the media dir, so any separator must come from
			// the setting. For example, "D:\in\clip.mov" with media dir "/media/" becomes
			// "/media/clip.mov".
			path = ServerSettings.getMediaDir() + path.substring(p + 1);

			System.out.println("...flatten to " + path);
		}

		if ( ServerSettings.getMediaEquiv() != null ) {
			if ( ServerSettings.getMediaDir() != null )
				path = path.substring(ServerSettings.getMediaDir().length());
			path = ServerSettings.getMediaEquiv() + path;

			System.out.println("...mapped to " + path);
		}

		File f = new File(path);

		// in case it differs by extension
        int p = path.lastIndexOf('.');
        // When the file is missing, the same stem is tried with .mov and then .mp4; for example
        // "clip.avi" becomes "clip.mov" and then "clip.mp4". p stays valid because each new name
        // keeps the original stem.
        if ( p > 0 && !f.exists() ) {
            // try .mov, then .mp4
            path = path.substring(0, p);
			path = path + ".mov";
            f = new File(path);
			if ( !f.exists() ) {
			    path = path.substring(0, p);
				path = path + ".mp4";
			    f = new File(path);
			}
		}

        if ( !f.exists() ) {
			System.out.println("...file not found");
			return null;
		}

		// Separators become '/' before the root prefix is removed. The remainder is URL-encoded
		// after the media URL.
		path = path.replace(File.separatorChar, '/');
		if ( ServerSettings.getMediaEquiv() != null )
			path = path.substring(ServerSettings.getMediaEquiv().length());
		else if ( ServerSettings.getMediaDir() != null )
			path = path.substring(ServerSettings.getMediaDir().length());

		path = ServerSettings.getMediaUrl() + Util.urlEncode(path);
		System.out.println("...url " + path);
		return path;
	}

	// this cache avoids calling File.list() for every clip, which is slow
	private static Map<String, String[]> cacheByTape = Collections.synchronizedMap(new HashMap<String, String[]>());

	/**
	 * A tape name takes precedence over the media file. Its slashes become underscores so it forms
	 * one directory name, e.g. "A/B" gives "A_B". Otherwise the last part of the media file's path
	 * is used, split on '/' or, if there is none, on '\'.
	 */
	public static String getTapeOrMedia(String tape, SSourceMedia media) {
	    if ( tape != null )
	        return tape.replace('/', '_');
	    else if ( media != null && media.file != null ) {
	            
	        String f = media.file;
			int p = f.lastIndexOf('/');
			if ( p < 0 )
				p = f.lastIndexOf('\\');
			return f.substring(p + 1);
		} else
			return null;
	}


	/**
	 * Preview file names are read as dot- or comma-separated numbers: timecode format, start
	 * frame, end frame. An exact in/out match is taken at once. Otherwise the covering preview
	 * with the smallest total overhang wins, and an overhang above 60 gives null. For example,
	 * format 3 with in 120 and out 200 against "3.100,250.mov" gives 20+50=70, so null.
	 */
	public static String getPreviewURL(ServletContext context, String tapeOrMedia, int inFrame, int outFrame, short tcFmt) {
		if ( tapeOrMedia == null || inFrame == -1
				|| ServerSettings.getPreviewDir() == null || ServerSettings.getPreviewUrl() == null )
			return null;

		String[] files = cacheByTape.get(tapeOrMedia);
		if ( files == null ) {
			// The tape or media name is appended straight to the preview dir. A missing directory
			// is cached as an empty list.
			File dir = new File(ServerSettings.getPreviewDir() + tapeOrMedia);
			files = dir.list();
			if ( files == null )
				files = new String[0];
			cacheByTape.put(tapeOrMedia, files);
		}

        String bestmatch = null;
        int bestSurplus = Integer.MAX_VALUE;
		for ( int i = 0 ; i < files.length ; i++ ) {
		    // Names that do not parse as numbers, or have too few parts, are skipped.
		    try {
				StringTokenizer st = new StringTokenizer(files[i], ".,");
				short t = (short) Integer.parseInt(st.nextToken());
				if ( t != tcFmt )
					continue;
				int s = Integer.parseInt(st.nextToken());
				int e = Integer.parseInt(st.nextToken());
				if ( s == inFrame && e == outFrame ) {
				    bestmatch = files[i];
				    bestSurplus = 0;
				    break;
				}
				// how far this preview extends beyond the requested in-out range
				int surplus = (inFrame - s) + (e - outFrame);
				if ( s <= inFrame && e >= outFrame && surplus < bestSurplus ) {
				    bestmatch = files[i];
				    bestSurplus = surplus;
				}
		    }
		    catch ( Exception ex ) {
		        // ignore
		    }
		}

		return (bestSurplus > 60 ? null : bestmatch == null ? null :
		    		ServerSettings.getPreviewUrl() + Util.urlEncode(tapeOrMedia) + "/"
		    		+ Util.urlEncode(bestmatch));
	}


	/**
	 * Convert backslashes to forward slashes, optionally making sure the path ends with a slash.
	 */
	private static String normalisePath(String orig, boolean terminate) {
		if ( orig == null )
			return null;

		String p = orig.replace('\\', '/');

		if ( terminate && !p.endsWith("/") )
			p += "/";

		return p;
	}

	/**
	 * Replaces the five HTML special characters, e.g. "<a & b>" becomes "&lt;a &amp; b&gt;". Null
	 * input returns null.
	 */
	static String escapeHtml(String s)
	{
		if (s == null) return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
