/*
 * Stores descriptive metadata for each content item, such as title, authors with their readings
 * and publisher, in the contents table, one row per _content_id. Unlike the settings tables it has
 * no Table subclass and no migration list; the static methods build their own queries through
 * Database. saveContent updates an existing row and inserts one only if nothing matched. The
 * registration time set on that first insert is kept, while the update time is refreshed on every
 * save.
 */
package jp.co.dalvozo.mcbook.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Date;

import jp.co.dalvozo.mcbook.AppConstants;
import jp.co.dalvozo.mcbook.preferences.Content;

public final class ContentsTable {
	public static final Uri CONTENT_URI = CursorHelper.buildUri("contents");
	
	public static String getCreateTableSql() {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE IF NOT EXISTS contents (")
			.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,")
			.append("_content_id TEXT,")
			.append("_revision TEXT,")
			.append("_title TEXT,")
			.append("_title_ruby TEXT,")
			.append("_author1 TEXT,")
			.append("_author1_ruby TEXT,")
			.append("_author2 TEXT,")
			.append("_author2_ruby TEXT,")
			.append("_publisher TEXT,")
			.append("_publisher_ruby TEXT,")
			.append("_keyword TEXT,")
			.append("_target TEXT,")
			.append("_genre TEXT,")
			.append("_cover INTEGER,")
			.append("_thumbnail INTEGER,")
			.append("_update_date INTEGER,")
			.append("_registration_date INTEGER")
			.append(");");
		return sb.toString();
	}

	/**
	 * Returns null both when the query gives no cursor and when no row has this id. If several
	 * rows share the id, only the first is read.
	 */
	public static Content getContent(Context context, String contentId) {
		String where = String.format(AppConstants.LOCALE, "%s = ?", "_content_id");
		String[] whereArgs = new String[] { String.valueOf(contentId) };
		Database db = Database.getInstance(context);
		Cursor cursor = db.query("contents", where, whereArgs, null);
		if (cursor == null) {
			return null;
		}
		if (cursor.getCount() == 0) {
			cursor.close();
			return null;
		}
		cursor.moveToFirst();
		Content content = new Content();
		content.revision = CursorHelper.getStringColumn(cursor, "_revision");
		content.title = CursorHelper.getStringColumn(cursor, "_title");
		content.titleRuby = CursorHelper.getStringColumn(cursor, "_title_ruby");
		content.author1 = CursorHelper.getStringColumn(cursor, "_author1");
		content.author1Ruby = CursorHelper.getStringColumn(cursor, "_author1_ruby");
		content.author2 = CursorHelper.getStringColumn(cursor, "_author2");
		content.author2Ruby = CursorHelper.getStringColumn(cursor, "_author2_ruby");
		content.publisher = CursorHelper.getStringColumn(cursor, "_publisher");
		content.publisherRuby = CursorHelper.getStringColumn(cursor, "_publisher_ruby");
		content.keyword = CursorHelper.getStringColumn(cursor, "_keyword");
		content.target = CursorHelper.getStringColumn(cursor, "_target");
		content.genre = CursorHelper.getStringColumn(cursor, "_genre");
		// cover and thumbnail are saved as Booleans and read back as true only when the stored
		// value is 1.
		content.cover = CursorHelper.getIntColumn(cursor, "_cover") == 1;
		content.thumbnail = CursorHelper.getIntColumn(cursor, "_thumbnail") == 1;
		content.updateDate = CursorHelper.getLongColumn(cursor, "_update_date");
		content.registrationDate = CursorHelper.getLongColumn(cursor, "_registration_date");
		cursor.close();
		return content;
	}
	
	public static boolean saveContent(Context context, String contentId, Content content) {
		// One timestamp in milliseconds serves for _update_date and, on insert, for
		// _registration_date, so a new row gets equal values in both.
		long now = new Date().getTime();
		ContentValues values = new ContentValues();
		values.put("_content_id", contentId);
		values.put("_revision", content.revision);
		values.put("_title", content.title);
		values.put("_title_ruby", content.titleRuby);
		values.put("_author1", content.author1);
		values.put("_author1_ruby", content.author1Ruby);
		values.put("_author2", content.author2);
		values.put("_author2_ruby", content.author2Ruby);
		values.put("_publisher", content.publisher);
		values.put("_publisher_ruby", content.publisherRuby);
		values.put("_keyword", content.keyword);
		values.put("_target", content.target);
		values.put("_genre", content.genre);
		values.put("_cover", Boolean.valueOf(content.cover));
		values.put("_thumbnail", Boolean.valueOf(content.thumbnail));
		values.put("_update_date", Long.valueOf(now));
		String where = String.format(AppConstants.LOCALE, "%s = ?", "_content_id");
		String[] whereArgs = new String[] { String.valueOf(contentId) };
		Database db = Database.getInstance(context);
		// update returns the number of rows changed, and 0 means no row exists for this id yet.
		// _registration_date is added only on this path, so later saves keep the first
		// registration time.
		if (db.update("contents", values, where, whereArgs) == 0) {
			values.put("_registration_date", Long.valueOf(now));
			// insert returns -1 on failure. That is the only case reporting false, so an update
			// that changes any number of rows returns true.
			if (db.insert("contents", values) == -1) {
				return false;
			}
		}
		return true;
	}
	
	public static boolean deleteContent(Context context, String contentId) {
		String where = String.format(AppConstants.LOCALE, "%s = ?", "_content_id");
		String[] whereArgs = new String[] { String.valueOf(contentId) };
		Database db = Database.getInstance(context);
		// true when at least one row was removed; false for an id with no row.
		if (db.delete("contents", where, whereArgs) != 0) {
			return true;
		}
		return false;
	}
}
