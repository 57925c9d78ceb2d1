/*
 * Builds file paths under a conversion root directory and reads PNG files from them into memory.
 */
package jp.co.dalvozo.epub;

import java.io.FileInputStream;
import java.io.IOException;

public final class ImageLoader
{
	private static boolean initialized = false;
	
	/**
	 * Appends "epub/" to contentInfo.convRootDir with one separator, e.g. "/data/book" gives
	 * "/data/book/epub/".
	 */
	public static String getEpubDir(final EpubContext context)
	{
		final String rootDir = context.contentInfo.convRootDir;
		// ePub実体のルートディレクトリ名
		final String epubRootName = "epub";

		
		String epubRootDir;
		if (!rootDir.endsWith("/")) {
			epubRootDir = rootDir + "/" + epubRootName + "/";
		} else {
			epubRootDir = rootDir + epubRootName + "/";
		}

		return epubRootDir;
	}
	
	/**
	 * Joins path and name with one '/' and adds ".png", so "/a" and "b" read "/a/b.png"; it
	 * returns null if opening or reading throws IOException, and closes the stream once it was
	 * opened.
	 */
	public static byte[] readPngBytes(final String path, String name)
	{
		byte[] bytes = null;
		
		// ePub実体のパスの末尾に "/" を補う
		if (!path.endsWith("/")) {
			name = path + "/" + name;
		} else {
			name = path + name;
		}
		// 拡張子 ".png" を補う
		name = name + ".png";
		
		FileInputStream fileInput = null;
		try {
			fileInput = new FileInputStream(name);
			bytes = FileUtils.readAllBytes(fileInput);
		} catch (IOException e) {
		} finally {
			if (fileInput != null) {
				try {
					fileInput.close();
				} catch (IOException e) {
				}
			}
		}
		
		return bytes;
	}
}
