/*
 * Reaches the app's content provider only through a ContentResolver and content URIs under the
 * provider's authority. A database reset runs before and after each test so rows never pass
 * between tests. One test takes each of the five tables through insert, query, update and delete;
 * the other checks that a row's id URI acts on that row alone and that a distinct query folds
 * duplicate values.
 */
package jp.co.dalvozo.mcbook.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The provider declared in the manifest: insert, query, update and delete on each of its tables. */
@RunWith(RobolectricTestRunner.class)
public class MCBookProviderTest {

	private static final String[] TABLES = { "contents", "common_settings", "content_settings", "bookmarks", "markers" };

	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * The same method is listed under both annotations, so every test starts and ends with an
	 * empty database.
	 */
	@Before
	@After
	public void freshDatabase() {
		Database.reset();
	}

	private static Uri uri(String table) {
		return Uri.parse("content://jp.co.dalvozo.mcbook.provider/" + table);
	}

	/**
	 * Only _content_id is set; insert returns the new row's URI with its id appended, which later
	 * code reads back with parseId.
	 */
	private Uri insert(String table, String contentId) {
		ContentValues values = new ContentValues();
		values.put("_content_id", contentId);
		return resolver.insert(uri(table), values);
	}

	private int count(Uri uri, String selection, String... args) {
		// With no arguments, null is passed instead of an empty array, and the cursor is closed
		// once it has been counted.
		Cursor c = resolver.query(uri, null, selection, args.length == 0 ? null : args, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void everyTableTakesInsertQueryUpdateDelete() {
		for (String table : TABLES) {
			// Each assert carries the table name as its message, so a failure names the table.
			Uri row = insert(table, "book1");
			assertNotNull(table, row);
			Cursor c = resolver.query(row, new String[] { "_content_id" }, null, null, null);
			c.moveToFirst();
			assertEquals(table, "book1", c.getString(0));
			c.close();

			ContentValues values = new ContentValues();
			values.put("_content_id", "book2");
			// An update by selection must change exactly the one row.
			assertEquals(table, 1, resolver.update(uri(table), values, "_content_id = ?", new String[] { "book1" }));
			assertEquals(table, 1, count(uri(table), "_content_id = ?", "book2"));

			assertEquals(table, 1, resolver.delete(uri(table), "_content_id = ?", new String[] { "book2" }));
			assertEquals(table, 0, count(uri(table), null));
		}
	}

	@Test
	public void anIdUriReachesOnlyItsOwnRow() {
		Uri first = insert("markers", "book1");
		insert("markers", "book1");
		insert("markers", "book1");
		assertEquals(3, count(uri("markers"), null));
		// distinct=1 given as a query parameter folds the three equal _content_id values into one
		// row.
		Cursor distinct = resolver.query(Uri.parse(uri("markers") + "?distinct=1"), new String[] { "_content_id" }, null, null, null);
		assertEquals(1, distinct.getCount());
		distinct.close();

		ContentValues values = new ContentValues();
		values.put("_text", "changed");
		// Updating through the id URI with no selection changes only that row, though all three
		// rows share a content id.
		assertEquals(1, resolver.update(first, values, null, null));
		assertEquals(1, count(uri("markers"), "_text = ?", "changed"));

		assertEquals(1, resolver.delete(first, null, null));
		assertEquals(2, count(uri("markers"), null));
		// Querying the deleted row's id URI again finds nothing.
		assertEquals(0, count(ContentUris.withAppendedId(uri("markers"), ContentUris.parseId(first)), null));
	}
}
