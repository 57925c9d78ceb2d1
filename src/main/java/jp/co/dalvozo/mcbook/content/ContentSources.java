/*
 * Picks and prepares the content source for a path, and resolves relative paths within a source.
 * createSource treats an "http" URI as remote and any other parseable path as a local zip file. A
 * null or unparseable path gets the app's assets. For the first two kinds it probes for marker
 * files with readAll before returning.
 */
package jp.co.dalvozo.mcbook.content;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.List;

public final class ContentSources {

	/**
	 * Joins the paths and collapses "." and ".." segments after turning backslashes into slashes.
	 * E.g. base "OEBPS/text" and relative "../img/a.png" give the segments OEBPS, text, .., img,
	 * a.png and yield "OEBPS/img/a.png". A ".." with nothing left to pop is dropped.
	 */
	public static String resolveRelativePath(String basePath, String relativePath) {
		if (basePath.indexOf('\\') >= 0) {
			basePath = basePath.replaceAll("\\\\", "/");
		}
		if (relativePath.indexOf('\\') >= 0) {
			relativePath = relativePath.replaceAll("\\\\", "/");
		}

		List<String> buf = new LinkedList<String>();
		List<String> paths = new LinkedList<String>();

		if (!basePath.isEmpty()) {
			// Limit 0 drops trailing empty strings, so a base ending in "/" adds no empty segment;
			// the relative part uses -1, so "dir/" keeps an empty last segment and the result ends
			// in "/".
			String[] split = basePath.split("/", 0);
			for (String s: split) {
				buf.add(s);
			}
		}

		if (!relativePath.isEmpty()) {
			String[] split = relativePath.split("/", -1);
			for (String s: split) {
				buf.add(s);
			}
		}

		for (String s: buf) {
			if (s.equals(".")) {
				// NOP
			} else if (s.equals("..")) {
				if (paths.size() > 0) {
					paths.remove(paths.size()-1);
				}
			} else {
				paths.add(s);
			}
		}

		StringBuilder sb = new StringBuilder();
		int c = 0;
		for (String p: paths) {
			if (c > 0) {
				sb.append("/");
			}
			sb.append(p);
			c++;
		}

		return sb.toString();
	}

	public static ContentSource createSource(final Object appContext, final String path, final ContentSource.SourceOwner owner) {
		URI uri = null;
		if (path != null) {
			try {
				uri = new URI(path);
			} catch (URISyntaxException e) {
			}
		}
		if (uri != null) {
			String scheme = uri.getScheme();
			ContentSource srcObj = null;
			// Only the lowercase scheme "http" selects HttpSource; "https", "file" or no scheme
			// fall through to ZipSource, which opens uri.getPath() as a local file.
			if (scheme != null && scheme.equals("http")) {
		    	try {
		    		srcObj = new HttpSource(owner, uri);
		    	} catch (Exception e) {
		    		return null;
		    	}
			} else {
				srcObj = new ZipSource(owner, uri);
			}

		    // mimetype / epubCompatibility.tbl の有無をチェック.
			if (srcObj.readAll("mimetype") != null) {
				srcObj.mimetypeFound = true;
			}
			if (!srcObj.mimetypeFound && srcObj.readAll("epubCompatibility.tbl") != null) {
				srcObj.epubCompatibility = true;
			}

		    return srcObj;
		} else {
			// Reached both for a null path and for one that failed to parse as a URI.
			try {
				return new AssetSource(owner, appContext);
			} catch (Exception e) {
				return null;
			}
		}
	}
}
