/*
 * Checks the provider tables directly and through BookUtils' loaders, against a database that is
 * reset before and after every test so no rows carry over. Each test writes through a table's save
 * calls, reads back with BookUtils.loadLinks, loadMarkers or loadNotes or a table's load, and then
 * deletes. Two tests cover wider rules. clearCache with true removes every row for one content id,
 * and its cache folder, while other ids keep theirs. A version-2 database built by hand with older
 * table layouts is upgraded on first use, and its existing rows get UUIDs that stay fixed across
 * reads.
 */
package jp.co.dalvozo.mcbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.dalvozo.mcbook.preferences.Bookmark;
import jp.co.dalvozo.mcbook.preferences.DisplaySettings;
import jp.co.dalvozo.mcbook.preferences.Highlight;
import jp.co.dalvozo.mcbook.preferences.Note;
import jp.co.dalvozo.mcbook.preferences.ViewSettings;
import jp.co.dalvozo.mcbook.provider.BookmarkStore;
import jp.co.dalvozo.mcbook.provider.CommonSettingsTable;
import jp.co.dalvozo.mcbook.provider.ContentSettingsTable;
import jp.co.dalvozo.mcbook.provider.ContentsTable;
import jp.co.dalvozo.mcbook.provider.Database;
import jp.co.dalvozo.mcbook.provider.MarkersTable;
import jp.co.dalvozo.mcbook.provider.MemoTable;

/** The viewer's settings and user-data tables, driven the way the viewer and BookUtils call them. */
@RunWith(RobolectricTestRunner.class)
public class UserDataTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Running the reset both before and after keeps the static database handle from pointing at
	 * another test's file.
	 */
	@Before
	@After
	public void freshDatabase() {
		Database.reset();
	}

	@Test
	public void readingPositionAndBookmarks() {
		BookmarkStore.save(app, "book", "0001", new Bookmark(100, null));
		// Two plain saves for the same content and sub id keep one position: the later 250
		// replaces 100 and is what findEarliest returns.
		BookmarkStore.save(app, "book", "0001", new Bookmark(250, null));
		assertEquals(250, BookmarkStore.findEarliest(app, "book", "0001").position);

		Bookmark first = new Bookmark(10, "first");
		first.registrationDate = 1000L;
		Bookmark second = new Bookmark(20, "second");
		second.registrationDate = 2000L;
		BookmarkStore.saveAnnotation(app, "book", "0001", second, true);
		// Annotations are listed by registration date, not save order: first (1000) comes before
		// second (2000) though it was saved after it.
		BookmarkStore.saveAnnotation(app, "book", "0001", first, true);
		first.label = "renamed";
		// Saving first again with a new label updates its row rather than adding one, so the list
		// stays at two.
		BookmarkStore.saveAnnotation(app, "book", "0001", first, true);
		ArrayList<Bookmark> list = BookUtils.loadLinks(app, "book", "0001");
		assertEquals(2, list.size());
		assertEquals("renamed", list.get(0).label);
		assertEquals("second", list.get(1).label);

		assertTrue(BookmarkStore.deleteAnnotation(app, "book", "0001", first));
		assertEquals(1, BookUtils.loadLinks(app, "book", "0001").size());
		// deleteBookmark removes the reading position for the whole content, but the remaining
		// annotation is still listed.
		assertTrue(BookmarkStore.deleteBookmark(app, "book"));
		assertNull(BookmarkStore.findEarliest(app, "book", "0001"));
		assertEquals(1, BookUtils.loadLinks(app, "book", "0001").size());
	}

	@Test
	public void markers() {
		Highlight marker = new Highlight(10, 40, Highlight.markerColors[1], "text");
		assertTrue(MarkersTable.saveMarker(app, "book", "0001", marker, true));
		marker.color = Highlight.markerColors[2];
		// After the update, one row remains with the new color, the original end of 40 and the
		// same uuid.
		assertTrue(MarkersTable.updateMarker(app, "book", "0001", marker));

		ArrayList<Highlight> markers = BookUtils.loadMarkers(app, "book", "0001");
		assertEquals(1, markers.size());
		assertEquals(Highlight.markerColors[2], markers.get(0).color);
		assertEquals(40, markers.get(0).endPosition);
		assertEquals(marker.uuid, markers.get(0).uuid);

		assertTrue(MarkersTable.deleteMarker(app, "book", "0001", marker));
		assertTrue(BookUtils.loadMarkers(app, "book", "0001").isEmpty());
	}

	@Test
	public void memos() {
		Note memo = new Note(5, 9, "body", "label", "comment");
		// save alone fails for a memo never stored; saveWithDate creates the row, after which save
		// updates it.
		assertFalse(MemoTable.save(app, "book", "0001", memo));
		assertTrue(MemoTable.saveWithDate(app, "book", "0001", memo, true));
		memo.comment = "edited";
		assertTrue(MemoTable.save(app, "book", "0001", memo));

		ArrayList<Note> memos = BookUtils.loadNotes(app, "book", "0001");
		assertEquals(1, memos.size());
		assertEquals("edited", memos.get(0).comment);
		// Editing the comment leaves the label as first saved.
		assertEquals("label", memos.get(0).label);

		assertTrue(MemoTable.delete(app, "book", "0001", memo));
		assertTrue(BookUtils.loadNotes(app, "book", "0001").isEmpty());
	}

	@Test
	public void settingsTablesKeepOneRowPerContent() {
		ViewSettings view = new ViewSettings();
		view.showStatusbar = true;
		view.showMemoIcon = false;
		view.brightness = 77;
		view.verticalTapArea[0] = 2;
		view.tapAreaRatio = 25;
		// Saving defaults and then view under the same empty id leaves one row, which reads back
		// with the second save's values, the tap area array included.
		CommonSettingsTable.getInstance().save(app, "", new ViewSettings());
		CommonSettingsTable.getInstance().save(app, "", view);
		ViewSettings read = new ViewSettings();
		assertTrue(CommonSettingsTable.getInstance().load(app, "", read));
		assertTrue(read.showStatusbar);
		assertFalse(read.showMemoIcon);
		assertEquals(77, read.brightness);
		assertEquals(25, read.tapAreaRatio);
		assertArrayEquals(view.verticalTapArea, read.verticalTapArea);

		DisplaySettings display = new DisplaySettings();
		display.fontSize = 140;
		display.nega = true;
		display.direction = 0;
		ContentSettingsTable.getInstance().save(app, "book", display);
		DisplaySettings back = new DisplaySettings();
		assertTrue(ContentSettingsTable.getInstance().load(app, "book", back));
		assertEquals(140, back.fontSize);
		assertTrue(back.nega);
		assertEquals(0, back.direction);
		// A content id with nothing saved loads false.
		assertFalse(ContentSettingsTable.getInstance().load(app, "other", new DisplaySettings()));
	}

	@Test
	public void contentRecordMatchesItsVersionAndGoesWithAllData() throws IOException {
		BookUtils.saveContent(app, null, "book", "v1");
		assertTrue(BookUtils.isContentMatch(app, "book", "v1"));
		assertFalse(BookUtils.isContentMatch(app, "book", "v2"));
		// Saving v2 over v1 replaces the recorded version, so only v2 matches.
		BookUtils.saveContent(app, null, "book", "v2");
		assertTrue(BookUtils.isContentMatch(app, "book", "v2"));

		CommonSettingsTable.getInstance().save(app, "book", new ViewSettings());
		ContentSettingsTable.getInstance().save(app, "book", new DisplaySettings());
		BookmarkStore.save(app, "book", "0001", new Bookmark(1, null));
		BookmarkStore.saveAnnotation(app, "book", "0001", new Bookmark(2, "b"), true);
		MarkersTable.saveMarker(app, "book", "0001", new Highlight(1, 2, 0, "m"), true);
		MemoTable.saveWithDate(app, "book", "0001", new Note(1, 2, "t", "l", "c"), true);
		// A memo under another id, to show clearing one content leaves other content alone.
		MemoTable.saveWithDate(app, "kept", "0001", new Note(1, 2, "t", "l", "c"), true);

		File cache = CacheFiles.getCacheDirFor(app, "book");
		// A cache folder with content inside is created so clearCache has something to delete.
		assertTrue(new File(cache, "0001/Text").mkdirs());
		assertEquals(0, MCBookViewer.clearCache(app, "book", true));
		assertFalse(cache.exists());
		assertNull(ContentsTable.getContent(app, "book"));
		assertFalse(CommonSettingsTable.getInstance().load(app, "book", new ViewSettings()));
		assertFalse(ContentSettingsTable.getInstance().load(app, "book", new DisplaySettings()));
		assertNull(BookmarkStore.findEarliest(app, "book", "0001"));
		assertTrue(BookUtils.loadLinks(app, "book", "0001").isEmpty());
		assertTrue(BookUtils.loadMarkers(app, "book", "0001").isEmpty());
		assertTrue(BookUtils.loadNotes(app, "book", "0001").isEmpty());
		assertEquals(1, BookUtils.loadNotes(app, "kept", "0001").size());
	}

	@Test
	public void anOlderDatabaseGetsItsColumnsAndItsRowsGetUuids() {
		// mor_mcbook is opened directly to build a version-2 file before the viewer's Database
		// opens it.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("mor_mcbook"), null);
		old.execSQL("CREATE TABLE markers (_id INTEGER PRIMARY KEY AUTOINCREMENT,_content_id TEXT,_sub_content_id TEXT,"
				+ "_start_position INTEGER,_end_position INTEGER,_color INTEGER,_text TEXT,_update_date INTEGER,_registration_date INTEGER)");
		old.execSQL("CREATE TABLE memos (_id INTEGER PRIMARY KEY AUTOINCREMENT,_content_id TEXT,_sub_content_id TEXT,"
				+ "_start_position INTEGER,_end_position INTEGER,_text TEXT,_label TEXT,_comment TEXT,_update_date INTEGER,_registration_date INTEGER)");
		old.execSQL("CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT,_content_id TEXT,_sub_content_id TEXT,"
				+ "type INTEGER,_position INTEGER,_label TEXT,_update_date INTEGER,_registration_date INTEGER)");
		old.execSQL("INSERT INTO markers (_content_id,_sub_content_id,_start_position,_end_position,_registration_date) VALUES ('book','0001',3,8,5)");
		old.execSQL("INSERT INTO memos (_content_id,_sub_content_id,_comment,_registration_date) VALUES ('book','0001','old',5)");
		old.execSQL("INSERT INTO bookmarks (_content_id,_sub_content_id,type,_position,_registration_date) VALUES ('book','0001',1,42,5)");
		old.setVersion(2);
		old.close();

		// The first load upgrades the file; the marker gets a uuid and version 0. The same uuid on
		// the next load shows it was stored, not made for each read.
		Highlight marker = BookUtils.loadMarkers(app, "book", "0001").get(0);
		assertNotNull(marker.uuid);
		assertEquals(0, marker.version);
		assertEquals(marker.uuid, BookUtils.loadMarkers(app, "book", "0001").get(0).uuid);
		assertTrue(MarkersTable.deleteMarker(app, "book", "0001", marker));

		Note memo = BookUtils.loadNotes(app, "book", "0001").get(0);
		assertEquals(memo.uuid, BookUtils.loadNotes(app, "book", "0001").get(0).uuid);
		memo.comment = "new";
		// The upgraded memo row can be updated by its uuid.
		assertTrue(MemoTable.save(app, "book", "0001", memo));

		// The old bookmarks row with position 42 is listed by loadLinks and can be deleted.
		Bookmark bookmark = BookUtils.loadLinks(app, "book", "0001").get(0);
		assertEquals(42, bookmark.position);
		assertTrue(BookmarkStore.deleteAnnotation(app, "book", "0001", bookmark));

		// The upgraded file has no common settings row, so load is false until the first save adds
		// one.
		assertFalse(CommonSettingsTable.getInstance().load(app, "", new ViewSettings()));
		CommonSettingsTable.getInstance().save(app, "", new ViewSettings());
		assertTrue(CommonSettingsTable.getInstance().load(app, "", new ViewSettings()));
	}
}
