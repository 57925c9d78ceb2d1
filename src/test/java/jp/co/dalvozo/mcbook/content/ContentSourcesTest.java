/*
 * Builds small zip files in a JUnit temporary folder and feeds them to ContentSources, ZipSource
 * and UnzipTask. zip writes an archive from name and text pairs; unzip runs an UnzipTask to its
 * result code. The tests check which kind of source a path gives and which flags its entries set,
 * how relative paths resolve, and that extraction writes only inside the destination.
 */
package jp.co.dalvozo.mcbook.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Book archives: ContentSources/ZipSource reading entries, UnzipTask extracting them. */
@RunWith(RobolectricTestRunner.class)
public class ContentSourcesTest {

	/**
	 * TemporaryFolder gives each test a fresh folder and deletes it afterwards, so files never
	 * carry over between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** names and texts alternate. */
	private File zip(String name, String... entries) throws IOException {
		File file = new File(folder.getRoot(), name);
		// Closing the stream through try-with-resources writes the zip's central directory,
		// without which the file could not be read back.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			// Arguments are read two at a time; an odd count would fail on entries[i + 1].
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		return file;
	}

	@Test
	public void zipSourceReadsEntriesAndSeesAnEpub() throws IOException {
		File epub = zip("book.epub", "mimetype", "application/epub+zip", "OEBPS/text/ch1.xhtml", "<p>one</p>");
		// A plain file path gives a ZipSource, and its mimetype entry sets mimetypeFound.
		ContentSource source = ContentSources.createSource(null, epub.getPath(), null);
		assertTrue(source instanceof ZipSource);
		assertTrue(source.mimetypeFound);
		assertTrue(source.exists("OEBPS/text/ch1.xhtml"));
		assertEquals("<p>one</p>", new String(source.readAll("OEBPS/text/ch1.xhtml"), StandardCharsets.UTF_8));
		// An entry that is not in the archive reads as null instead of throwing.
		assertNull(source.readAll("OEBPS/none.xhtml"));
		source.closeResource();

		File mcc = zip("book.mcc", "epubCompatibility.tbl", "1");
		// A file URI string is accepted too; an epubCompatibility.tbl entry sets epubCompatibility
		// even with no mimetype entry.
		ContentSource converted = ContentSources.createSource(null, mcc.toURI().toString(), null);
		assertFalse(converted.mimetypeFound);
		assertTrue(converted.epubCompatibility);
		converted.closeResource();
	}

	@Test
	public void relativePathsResolveAgainstTheirBase() {
		assertEquals("OEBPS/img/a.png", ContentSources.resolveRelativePath("OEBPS/text", "../img/a.png"));
		// Backslashes in the base count as separators, and ./ adds nothing to the path.
		assertEquals("OEBPS/text/b.xhtml", ContentSources.resolveRelativePath("OEBPS\\text", "./b.xhtml"));
		// Parent steps past an empty base are dropped, leaving only the name.
		assertEquals("a.png", ContentSources.resolveRelativePath("", "../../a.png"));
	}

	private int unzip(File zip, File dest) throws Exception {
		// A one-slot array lets the anonymous listener store the code; it stays -1 if onResult
		// never runs.
		final int[] result = { -1 };
		UnzipTask task = new UnzipTask(zip.getPath(), dest.getPath());
		task.listener = new UnzipTask.UnzipListener() {
			public void onEntryCount(int count) {}
			public void onProgress(int count) {}
			public void onResult(int code) {
				result[0] = code;
			}
		};
		task.execute();
		// get() waits for the background work; the main looper is then idled so a result posted to
		// it reaches the listener before result[0] is read.
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
		return result[0];
	}

	@Test
	public void unzipTaskExtractsAndRefusesEntriesOutsideItsFolder() throws Exception {
		File dest = new File(folder.getRoot(), "out");
		// Code 0 is success, and the nested mor_001 folder is created during extraction.
		assertEquals(0, unzip(zip("fonts.zip", "mor_001/a.dat", "font", "b.txt", "bee"), dest));
		assertEquals("font", new String(Files.readAllBytes(new File(dest, "mor_001/a.dat").toPath()), StandardCharsets.UTF_8));

		// Code 1 is the refusal, and nothing is written outside dest.
		assertEquals(1, unzip(zip("up.zip", "../escaped.txt", "x"), dest));
		assertFalse(new File(folder.getRoot(), "escaped.txt").exists());
		// out2 begins with the same text as out, so a plain string prefix check would let this
		// path through; it must still be refused.
		assertEquals(1, unzip(zip("sibling.zip", "../out2/escaped.txt", "x"), dest));
		assertFalse(new File(folder.getRoot(), "out2").exists());
	}
}
