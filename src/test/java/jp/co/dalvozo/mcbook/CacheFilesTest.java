/*
 * Robolectric tests for the CacheFiles helpers, covering the version marker of a book cache folder
 * and the pruning of data files. The version test shows that a marker is tied to the book text
 * present when it was written, and that the legacy marker reads back as 1. The pruning test builds
 * a small folder tree and checks which files survive.
 */
package jp.co.dalvozo.mcbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Book cache folders and the marker files telling which cache version built them. */
@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Creates any missing parent folders and fills the file with size zero bytes, replacing
	 * earlier content; it returns the file so tests can rewrite it later.
	 */
	private static File write(File file, int size) throws IOException {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[size]);
		}
		return file;
	}

	@Test
	public void cacheVersionMarkerHoldsForItsOwnBookText() throws IOException {
		File dir = CacheFiles.getCacheDirFor(app, "book");
		File text = write(new File(dir, "0001/Text/aText.dat"), 300);
		// With no marker written yet, the version reads as -1.
		assertEquals(-1, CacheFiles.readCacheVersion(app, dir));

		// Writing returns 0, and the marker then reads back as version 2.
		assertEquals(0, CacheFiles.writeCacheVersion(app, dir, 2));
		assertEquals(2, CacheFiles.readCacheVersion(app, dir));
		// Rewriting the text with one more byte (300 to 301) is enough to make the marker read -1
		// again.
		write(text, 301);
		assertEquals(-1, CacheFiles.readCacheVersion(app, dir));

		// The legacy marker takes no version argument and always reads back as 1 here.
		assertEquals(0, CacheFiles.writeLegacyCacheVersion(dir));
		assertEquals(1, CacheFiles.readLegacyCacheVersion(dir));
	}

	@Test
	public void pruningDropsOnlyDataFilesUnderFontsAndImage() throws IOException {
		File dir = CacheFiles.getCacheDirFor(app, "old");
		File text = write(new File(dir, "0001/Text/aText.dat"), 1);
		File image = write(new File(dir, "0001/Image/sub/i0001.dat"), 1);
		File image2 = write(new File(dir, "0001/Image/i0002.da2__"), 1);
		File table = write(new File(dir, "0001/Image/image.tbl"), 1);
		File font = write(new File(dir, "Fonts/f.dat"), 1);

		// Called with false, this removes the .dat and .da2__ files under Image, including
		// subfolders, and under Fonts, while the Text data and the image.tbl table remain.
		CacheFiles.deleteCacheFiles(dir, false);
		assertTrue(text.exists());
		assertTrue(table.exists());
		assertFalse(image.exists());
		assertFalse(image2.exists());
		assertFalse(font.exists());
	}
}
