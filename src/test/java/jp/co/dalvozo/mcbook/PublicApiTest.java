/*
 * Calls the viewer library's public entry points (MCBookViewer's static calls, MCBookCacheManager,
 * MCBookFontManager and DownloadTask) against a book imported fresh before each test. importBook
 * resets the static database handle and makes AsyncTasks run inline on submit. It then writes a
 * right-to-left lanterns.epub into the cache dir and imports it as id book, version 1, so every
 * test starts with a cache and a content record. Error codes are checked both as return values and
 * through MCBookViewer.getLastError, read right after the call that set it. ShopServer is started
 * once for the class, before any test, for the font download tests.
 */
package jp.co.dalvozo.mcbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import jp.co.dalvozo.mcbook.content.DownloadTask;
import jp.co.dalvozo.mcbook.preferences.Bookmark;
import jp.co.dalvozo.mcbook.preferences.DisplaySettings;
import jp.co.dalvozo.mcbook.preferences.ViewSettings;
import jp.co.dalvozo.mcbook.provider.BookmarkStore;
import jp.co.dalvozo.mcbook.provider.CommonSettingsTable;
import jp.co.dalvozo.mcbook.provider.ContentSettingsTable;
import shopserver.ShopServer;

/** The viewer library's public calls, as a caller makes them, on a book made by the import job. */
@RunWith(RobolectricTestRunner.class)
public class PublicApiTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by importBook for each test; uri points at the same file.
	 */
	private File epub;
	private Uri uri;

	@BeforeClass
	public static void server() {
		ShopServer.start();
	}

	@Before
	public void importBook() throws Exception {
		// The viewer's database handle is static: each test's app folder needs its own.
		jp.co.dalvozo.mcbook.provider.Database.reset();
		// With Runnable::run every AsyncTask executes on submit, so imports and downloads finish
		// inside the calling method. Tests that must hold a task swap in a list's add instead.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The extra spine attribute makes the book right to left, which the settings test reads
		// back as default composition direction 1.
		epub = EpubBookTest.epub(app.getCacheDir(), "lanterns.epub", true, "<spine page-progression-direction=\"rtl\">");
		uri = Uri.fromFile(epub);
		assertEquals(0, createCache(new MCBookCacheManager(app), "book", "1"));
	}

	/**
	 * Always imports lanterns.epub from the cache dir, whatever the id. The call's own return must
	 * be 0, meaning the job was accepted. What comes back is the listener's code: 0 for a new
	 * import, 1 when the cache is kept, or MIN_VALUE if the listener never ran.
	 */
	private static int createCache(MCBookCacheManager manager, String id, String signature) {
		int[] result = {Integer.MIN_VALUE};
		assertEquals(0, manager.createCache(null, Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "lanterns.epub")),
				id, signature, 0, code -> result[0] = code));
		// The listener's code is delivered through the main looper, so it is only there after
		// idling.
		shadowOf(Looper.getMainLooper()).idle();
		return result[0];
	}

	@Test
	public void viewerSettingsComeFromTheBooksTablesAndTheSavedSettings() {
		MCBookViewerSetting fresh = new MCBookViewerSetting();
		assertEquals(0, MCBookViewer.getViewerSettingInContent(app, null, uri, "book", "1", fresh));
		// With nothing saved, each current value equals the book's default.
		assertNotNull(fresh.defaultCharacterSize);
		assertEquals(fresh.defaultCharacterSize, fresh.characterSize);
		assertEquals(fresh.defaultCompositionDirection, fresh.compositionDirection);
		// The book's pages go right to left: it is written vertically.
		assertEquals(Integer.valueOf(1), fresh.defaultCompositionDirection);

		// Saved values come back converted: fontSize 140 as character size 14 and lineFeed 20 as
		// 2.0 (each divided by ten), nega true as background image 4, and brightness 64 as 0.7.
		DisplaySettings display = new DisplaySettings();
		display.fontSize = 140;
		display.lineFeed = 20;
		display.nega = true;
		ContentSettingsTable.getInstance().save(app, "book", display);
		ViewSettings view = new ViewSettings();
		view.brightness = 64;
		// Common settings saved under the empty id apply to this book too.
		CommonSettingsTable.getInstance().save(app, "", view);
		MCBookViewerSetting saved = new MCBookViewerSetting();
		assertEquals(0, MCBookViewer.getViewerSettingInContent(app, null, uri, "book", "1", saved));
		assertEquals(Integer.valueOf(14), saved.characterSize);
		assertEquals(2.0f, saved.lineFeed, 0.001f);
		assertEquals(Integer.valueOf(4), saved.backgroundImageNumber);
		assertEquals(0.7f, saved.brightness, 0.001f);
		assertEquals(0, MCBookViewer.getLastError());

		// An EPUB takes no keyphrase; a missing file and a missing id are told apart.
		assertEquals(-2, MCBookViewer.getViewerSettingInContent(app, "key", uri, "book", "1", new MCBookViewerSetting()));
		assertEquals(-2, MCBookViewer.getLastError());
		// A file that does not exist gives -3 even though the id is valid; an empty id with a
		// valid file gives -1.
		assertEquals(-3, MCBookViewer.getViewerSettingInContent(app, null, Uri.fromFile(new File(app.getCacheDir(), "none.epub")), "book", "1", new MCBookViewerSetting()));
		assertEquals(-1, MCBookViewer.getViewerSettingInContent(app, null, uri, "", "1", new MCBookViewerSetting()));
		assertEquals(-1, MCBookViewer.getLastError());
	}

	@Test
	public void settingsOfAnotherVersionWithNothingSavedAreMissing() {
		// Version 2 does not match the imported 1, and with no settings saved there is nothing to
		// return: -4.
		assertEquals(-4, MCBookViewer.getViewerSettingInContent(app, null, uri, "book", "2", new MCBookViewerSetting()));
		assertEquals(-4, MCBookViewer.getLastError());
	}

	@Test
	public void indexListsTheChapters() {
		MCBookIndexData[] index = MCBookViewer.getIndex(app, uri, "book", "1", null);
		assertEquals(2, index.length);
		assertEquals("Dusk", index[0].title);
		assertEquals("Morning", index[1].title);
		// Chapters come back in text order, each with its start position.
		assertTrue(index[1].textPosition > index[0].textPosition);
		assertEquals(0, MCBookViewer.getLastError());
		// A keyphrase on an EPUB gives null and -2, the same rule as for settings.
		assertNull(MCBookViewer.getIndex(app, uri, "book", "1", "key"));
		assertEquals(-2, MCBookViewer.getLastError());
	}

	@Test
	public void userdataSetIsReadBackWithItsText() {
		MCBookUserdataContainer set = new MCBookUserdataContainer();
		// Each item gets a fresh UUID from the helper; positions and tails are text offsets.
		set.currentPosition = userdata(MCBookUserdata.USERDATA_TYPE_CURRENT_POSITION, 0, null);
		set.bookmarks = new MCBookUserdata[] { userdata(MCBookUserdata.USERDATA_TYPE_BOOKMARKS, 4, "mark") };
		MCBookUserdata marker = userdata(MCBookUserdata.USERDATA_TYPE_MARKERS, 8, "lantern");
		marker.textPositionTail = 22;
		marker.colorRed = 255;
		marker.colorGreen = 0;
		marker.colorBlue = 0;
		MCBookUserdata memo = userdata(MCBookUserdata.USERDATA_TYPE_MEMOS, 2, "memo");
		memo.textPositionTail = 10;
		memo.comment = "a note";
		set.markers = new MCBookUserdata[] { marker };
		set.memos = new MCBookUserdata[] { memo };
		// A successful write broadcasts USERDATA_CHANGED_TO_VIEWER. Its type extra ORs only
		// bookmarks, markers and memos, even though the current position was written too.
		assertEquals(0, MCBookViewer.setUserdata(app, uri, "book", null, set, false, false));
		Intent told = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("jp.co.dalvozo.mcbook.intent.action.USERDATA_CHANGED_TO_VIEWER", told.getAction());
		assertEquals(MCBookUserdata.USERDATA_TYPE_BOOKMARKS | MCBookUserdata.USERDATA_TYPE_MARKERS | MCBookUserdata.USERDATA_TYPE_MEMOS, told.getIntExtra("jp.co.dalvozo.mcbook.intent.extra.USERDATA_TYPE", -1));

		// The mask asks for all four types. The current position returns with its text, markers
		// keep their color and tail, and memos keep the caller's UUID and gain a viewer version.
		MCBookUserdataContainer got = MCBookViewer.getUserdata(app, uri, "book", "1", null, MCBookUserdata.USERDATA_TYPE_CURRENT_POSITION
				| MCBookUserdata.USERDATA_TYPE_BOOKMARKS | MCBookUserdata.USERDATA_TYPE_MARKERS | MCBookUserdata.USERDATA_TYPE_MEMOS, 20);
		assertEquals(0, MCBookViewer.getLastError());
		assertEquals(Integer.valueOf(0), got.currentPosition.textPosition);
		assertTrue(got.currentPosition.honbunString, got.currentPosition.honbunString.startsWith("The lantern"));
		assertEquals(1, got.bookmarks.length);
		assertEquals("mark", got.bookmarks[0].title);
		assertEquals(1, got.markers.length);
		assertEquals(Integer.valueOf(255), got.markers[0].colorRed);
		assertEquals(Integer.valueOf(22), got.markers[0].textPositionTail);
		assertEquals(1, got.memos.length);
		assertEquals("a note", got.memos[0].comment);
		assertEquals(set.memos[0].UUID, got.memos[0].UUID);
		assertNotNull(got.memos[0].viewerVersion);
	}

	/**
	 * A random UUID gives each item its own identity, so the read-back can be matched to what was
	 * written.
	 */
	private static MCBookUserdata userdata(int type, int position, String title) {
		MCBookUserdata data = new MCBookUserdata(type);
		data.UUID = java.util.UUID.randomUUID().toString();
		data.timeStamp = new Date();
		data.textPosition = position;
		data.title = title;
		return data;
	}

	@Test
	public void searchFindsTheWordWithItsText() {
		MCBookSearchResult[] found = MCBookViewer.searchInContent(app, uri, "book", "1", null, "lantern", 30);
		assertEquals(0, MCBookViewer.getLastError());
		// At least two hits, in text order, each with surrounding text that contains the word.
		assertTrue(found.length >= 2);
		assertTrue(found[0].resultString, found[0].resultString.contains("lantern"));
		assertTrue(found[1].textPosition > found[0].textPosition);
		// A word absent from the book gives an empty array, not null.
		assertEquals(0, MCBookViewer.searchInContent(app, uri, "book", "1", null, "absent", 30).length);
	}

	@Test
	public void clearCacheDropsTheCacheAndOnlyOnRequestTheReadersData() {
		// A reading position of 40 is saved so the test can tell whether clearCache keeps the
		// reader's data.
		BookmarkStore.save(app, "book", "0001", new Bookmark(40, null));
		File cache = CacheFiles.getCacheDirFor(app, "book");
		// false removes only the cache folder; the reading position survives.
		assertEquals(0, MCBookViewer.clearCache(app, "book", false));
		assertFalse(cache.exists());
		assertEquals(40, BookmarkStore.findEarliest(app, "book", "0001").position);
		// Without its cache the book has no entry to read.
		assertNull(MCBookViewer.getIndex(app, uri, "book", "1", null));
		assertEquals(-4, MCBookViewer.getLastError());
		// true also removes the reader's data, so the bookmark is gone.
		assertEquals(0, MCBookViewer.clearCache(app, "book", true));
		assertNull(BookmarkStore.findEarliest(app, "book", "0001"));
		// An empty id is refused with -1 before anything is touched.
		assertEquals(-1, MCBookViewer.clearCache(app, "", true));
	}

	@Test
	public void closeViewerEndsTheOpenViewer() throws Exception {
		MainActivity viewer = ViewerBook.open("closed");
		assertFalse(viewer.isFinishing());
		// closeViewer reaches the running activity through the main looper, so the idle must run
		// before finishing is checked.
		MCBookViewer.closeViewer(app);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void cacheManagerRefusesASecondJobAndCanBeCancelled() {
		List<Runnable> held = new ArrayList<>();
		// Tasks are queued without running, so the first job is still pending when the second call
		// is made.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		MCBookCacheManager manager = new MCBookCacheManager(app);
		int[] result = {Integer.MIN_VALUE};
		assertEquals(0, manager.createCache(null, uri, "other", "1", 0, code -> result[0] = code));
		// A second call while the first job is pending returns 1 and starts nothing.
		assertEquals(1, manager.createCache(null, uri, "other", "1", 0, code -> result[0] = code));
		// Cancelling before the queued task runs makes the job end with -1 once it does run.
		manager.cancel();
		held.get(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(-1, result[0]);
		// A missing source file is refused at once by the call itself with -3, before any task is
		// queued.
		assertEquals(-3, manager.createCache(null, Uri.fromFile(new File(app.getCacheDir(), "none.epub")), "x", "1", 0, code -> { }));

		// The same book again: the cache is kept, so its version is unchanged.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		assertEquals(1, createCache(new MCBookCacheManager(app), "book", "1"));
	}

	@Test
	public void fontsAreListedDownloadedFromTheServerAndCancelled() {
		List<String> events = new ArrayList<>();
		MCBookFontManager fonts = new MCBookFontManager(app, new MCBookFontManager.MCBookFontDownloadListener() {
			@Override
			public void onFinish(MCBookFontManager.MCBookFontInfo info, int err) {
				events.add(info.getDisplayName() + " " + err);
			}

			@Override
			public void onProgressUpdate(MCBookFontManager.MCBookFontInfo info, int percent) {
				events.add("progress");
			}
		});
		MCBookFontManager.MCBookFontInfo[] list = fonts.getFontInfos();
		// Three fonts are listed, none installed; the first reports a size of 8000000.
		assertEquals(3, list.length);
		assertEquals("中ゴシック BBB", list[0].getDisplayName());
		assertEquals(8000000, list[0].getSize());
		assertFalse(list[0].isDownloaded());

		// The server's archive is not the maker's: it arrives, and its checksum refuses it.
		assertEquals(0, fonts.startDownload(list[0]));
		shadowOf(Looper.getMainLooper()).idle();
		// The finish event carries -5 for the refused checksum, and progress events come before
		// it.
		assertEquals("中ゴシック BBB -5", events.get(events.size() - 1));
		assertTrue(events.contains("progress"));
		assertFalse(list[0].isDownloaded());
		// A refused archive leaves no folder for font 6.
		assertFalse(new File(new FontManager(app, null).fontDir(6)).exists());
		// An archive the server does not have.
		assertEquals(0, fonts.startDownload(list[2]));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(list[2].getDisplayName() + " -2", events.get(events.size() - 1));

		List<Runnable> held = new ArrayList<>();
		// Holding the task lets cancel land before any download starts; the finish then reports
		// -1.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		assertEquals(0, fonts.startDownload(list[1]));
		fonts.cancel(list[1]);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(list[1].getDisplayName() + " -1", events.get(events.size() - 1));
	}

	@Test
	public void anInstalledFontIsNotDownloadedAgain() throws Exception {
		// An empty mor_007 file in font 7's folder is enough for that font, third in the list, to
		// count as downloaded. startDownload then returns -1 without starting anything.
		File dir = new File(new FontManager(app, null).fontDir(7));
		assertTrue(dir.mkdirs());
		assertTrue(new File(dir, "mor_007").createNewFile());
		MCBookFontManager.MCBookFontInfo font = new MCBookFontManager(app, null).getFontInfos()[2];
		assertTrue(font.isDownloaded());
		assertEquals(-1, new MCBookFontManager(app, null).startDownload(font));
	}

	/**
	 * Collects only result codes; progress is ignored.
	 */
	private static DownloadTask.DownloadListener results(List<Integer> results) {
		return new DownloadTask.DownloadListener() {
			@Override
			public void onProgress(int downloaded) {
			}

			@Override
			public void onResult(int result) {
				results.add(result);
			}
		};
	}

	@Test
	public void aDownloadGoesToTheUrlsPortAndPathAndInflatesADeflateBody() throws Exception {
		List<String> paths = new ArrayList<>();
		// Port 0 lets the system pick a free port; the URL below is built from the port actually
		// bound.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// The raw path is recorded so the test sees whether the encoded space arrives as %20.
			paths.add(ex.getRequestURI().getRawPath());
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// The body is deflate-compressed and labelled with Content-Encoding deflate, so the
			// file only reads "font data" if the task inflates it.
			try (DeflaterOutputStream out = new DeflaterOutputStream(body)) {
				out.write("font data".getBytes(StandardCharsets.UTF_8));
			}
			ex.getResponseHeaders().set("Content-Encoding", "deflate");
			ex.sendResponseHeaders(200, body.size());
			ex.getResponseBody().write(body.toByteArray());
			ex.close();
		});
		server.start();
		try {
			File dest = new File(app.getCacheDir(), "fonts/mor 006.zip");
			List<Integer> results = new ArrayList<>();
			DownloadTask task = new DownloadTask("http://127.0.0.1:" + server.getAddress().getPort() + "/Fonts/mor%20006.zip", null, null, dest.getPath());
			task.listener = results(results);
			task.execute();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(Arrays.asList(0), results);
			// The request used the URL's own port and path, with its escape kept.
			assertEquals(Arrays.asList("/Fonts/mor%20006.zip"), paths);
			assertEquals("font data", new String(Files.readAllBytes(dest.toPath()), StandardCharsets.UTF_8));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aDownloadNotDoneInTenMinutesIsToldTimedOutAndWritesNothing() {
		List<Runnable> held = new ArrayList<>();
		// The task is held, so the example host is never contacted before the timeout is reached.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		File dest = new File(app.getCacheDir(), "fonts/mor_006.zip");
		List<Integer> results = new ArrayList<>();
		DownloadTask task = new DownloadTask("https://fonts.example/Fonts/mor_006.zip", null, null, dest.getPath());
		task.listener = results(results);
		task.execute();
		// Ten simulated minutes pass between execute and the task's run. When it runs it reports 6
		// and writes no file.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		held.get(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(6), results);
		assertFalse(dest.exists());
	}
}
