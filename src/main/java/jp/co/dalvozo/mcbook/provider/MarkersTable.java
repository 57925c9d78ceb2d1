/*
 * Stores highlight markers in the markers table, each tied to a content item, one of its
 * sub-content parts and a _uuid. Saves, updates and deletes match on content id, sub content id
 * and uuid through buildWhere and buildWhereArgs, whose placeholder order must stay in step.
 * Writes go through updateWithRepair, which adds the columns in COLUMNS and retries once if an
 * update throws. getMarkers also repairs rows stored before _uuid existed by giving each a random
 * UUID and writing it back.
 */
package jp.co.dalvozo.mcbook.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import jp.co.dalvozo.mcbook.AppConstants;
import jp.co.dalvozo.mcbook.preferences.Highlight;
import jp.co.dalvozo.mcbook.provider.Database.ColumnSpec;

public final class MarkersTable {
	public static final Uri CONTENT_URI = CursorHelper.buildUri("markers");
	
	/**
	 * Returns the number of rows removed, across every sub content of the id.
	 */
	public static int deleteByContentId(Context context, String contentId) {
		String where = String.format(AppConstants.LOCALE, "%s = ?", "_content_id");
		String[] whereArgs = new String[] { String.valueOf(contentId) };
		Database db = Database.getInstance(context);
		return db.delete("markers", where, whereArgs);
	}
	
	/**
	 * Columns that markers tables from older schemas may lack. _uuid has no default, so existing
	 * rows get NULL there, which getMarkers later replaces with a generated UUID.
	 */
	private static final ColumnSpec[] COLUMNS = new ColumnSpec[] {
		new ColumnSpec("_uuid", "TEXT", null),
		new ColumnSpec("_version", "INTEGER", "0"),
	};

	private static int updateWithRepair(Context context,  String table,  ContentValues values,  String where) {
		return updateWithRepair(context, table, values, where, null);
	}

	/**
	 * A failed first update is treated as a missing column. Both COLUMNS entries are added to
	 * markers whatever table was passed, with addColumn ignoring those already present. A second
	 * failure yields 0, the same as no matching row, so saveMarker then attempts an insert.
	 */
	private static int updateWithRepair(Context context,  String table,  ContentValues values,  String where,  String[] whereArgs) {
		Database db = Database.getInstance(context);
		try {
			return db.update(table, values, where, whereArgs);
		} catch (Exception e) {
			for (int i = 0; i < COLUMNS.length; i++) {
				db.addColumn("markers", COLUMNS[i].name, COLUMNS[i].type, COLUMNS[i].defaultValue);
			}
			try {
				return db.update(table, values, where, whereArgs);
			} catch (Exception e2) {
				return 0;
			}
		}
	}
	
	/**
	 * Builds the row image written by both update and insert. _id is left out so that an insert
	 * gets a new key. _uuid comes from the highlight and is also the value buildWhereArgs matches
	 * on.
	 */
	private static ContentValues toValues(String contentId, String subContentId, Highlight highlight) {
		ContentValues values = new ContentValues();
		values.put("_version", highlight.version);
		values.put("_content_id", contentId);
		values.put("_sub_content_id", subContentId);
		values.put("_start_position", Integer.valueOf(highlight.startPosition));
		values.put("_end_position", Integer.valueOf(highlight.endPosition));
		values.put("_color", Integer.valueOf(highlight.color));
		values.put("_text", highlight.text);
		values.put("_update_date", Long.valueOf(highlight.updateDate));
		values.put("_registration_date", Long.valueOf(highlight.registrationDate));
		values.put("_uuid", highlight.uuid);
		return values;
	}
	
	public static String getCreateTableSql() {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE IF NOT EXISTS markers (")
			.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,")
			.append("_version INTEGER,")
			.append("_content_id TEXT,")
			.append("_sub_content_id TEXT,")
			.append("_start_position INTEGER,")
			.append("_end_position INTEGER,")
			.append("_color INTEGER,")
			.append("_text TEXT,")
			.append("_update_date INTEGER,")
			.append("_registration_date INTEGER,")
			.append("_uuid TEXT")
			.append(");");
		return sb.toString();
	}
	
	public static ArrayList<Highlight> getMarkers(Context context, String contentId, String subContentId) {
		String where = String.format(AppConstants.LOCALE, "%s = ? AND %s = ?", "_content_id", "_sub_content_id");
		String[] whereArgs = new String[] { String.valueOf(contentId), String.valueOf(subContentId) };
		Database db = Database.getInstance(context);
		// Rows come back with the oldest registration first. When nothing matches, null is
		// returned rather than an empty list.
		Cursor cursor = db.query("markers", where, whereArgs, "_registration_date");
		if (cursor == null) {
			return null;
		}
		if (cursor.getCount() == 0) {
			cursor.close();
			return null;
		}
		cursor.moveToFirst();
		ArrayList<Highlight> array = new ArrayList<Highlight>();
		// Only the marker's own fields are copied into the Highlight; _content_id and
		// _sub_content_id are not read back.
		while (!cursor.isAfterLast()) {
			Highlight marker = new Highlight();
			marker.version = CursorHelper.getIntColumn(cursor, "_version");
			marker.startPosition = CursorHelper.getIntColumn(cursor, "_start_position");
			marker.endPosition = CursorHelper.getIntColumn(cursor, "_end_position");
			marker.color = CursorHelper.getIntColumn(cursor, "_color");
			marker.text = CursorHelper.getStringColumn(cursor, "_text");
			marker.updateDate = CursorHelper.getLongColumn(cursor, "_update_date");
			marker.registrationDate = CursorHelper.getLongColumn(cursor, "_registration_date");
			marker.uuid = CursorHelper.getStringColumn(cursor, "_uuid");
			array.add(marker);
			cursor.moveToNext();
		}
		cursor.close();
		
		int nullUuidCount = array.size();
		// Rows saved before _uuid existed read back with a null uuid. Each one gets a fresh random
		// UUID and the current time as its update date. It is written back by matching content id,
		// sub content id and its registration date, inlined as a number such as _registration_date
		// = 1234, because it has no uuid to match on. whereArgs from the query still supplies the
		// first two placeholders.
		for (int i = 0; i < nullUuidCount; i++) {
			if (array.get(i).uuid == null) {
				Highlight marker = array.get(i);
				marker.updateDate = new Date().getTime();
				marker.uuid = UUID.randomUUID().toString();
				ContentValues values = toValues(contentId, subContentId, marker);
				where = String.format(AppConstants.LOCALE, "%s = ? AND %s = ? AND %s = %d",
						"_content_id",
						"_sub_content_id",
						"_registration_date", marker.registrationDate);
				updateWithRepair(context, "markers", values, where, whereArgs);
			}
		}
		
		return array;
	}

	public static void ensureColumns(Context context) {
		Database.getInstance(context).ensureColumns("markers", COLUMNS);
	}
	
	/**
	 * Only updates, never inserts. Returns false when no row has this content id, sub content id
	 * and uuid, or when the repaired retry also fails.
	 */
	public static boolean updateMarker(Context context, String contentId, String subContentId, Highlight highlight) {
		highlight.updateDate = new Date().getTime();
		ContentValues values = toValues(contentId, subContentId, highlight);
		String where = buildWhere(contentId, subContentId, highlight);
		String[] whereArgs = buildWhereArgs(contentId, subContentId, highlight);
		return updateWithRepair(context, "markers", values, where, whereArgs) != 0;
	}
	
	/**
	 * Update-or-insert keyed on the uuid. When updateTimestamp is false, the highlight's own
	 * updateDate is kept. The registration date is never set here; it is written as the highlight
	 * holds it.
	 */
	public static boolean saveMarker(Context context, String contentId, String subContentId, Highlight highlight, boolean updateTimestamp) {
		long now = new Date().getTime();
		if (updateTimestamp) {
			highlight.updateDate = now;
		}
		ContentValues values = toValues(contentId, subContentId, highlight);
		String where = buildWhere(contentId, subContentId, highlight);
		String[] whereArgs = buildWhereArgs(contentId, subContentId, highlight);
		// Zero rows means no marker with this uuid exists yet, so a new row is inserted with the
		// same values. A -1 from insert is the only failure reported.
		if (updateWithRepair(context, "markers", values, where, whereArgs) == 0) {
			Database db = Database.getInstance(context);
			if (db.insert("markers", values) == -1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The placeholder order (content id, sub content id, uuid) must match buildWhereArgs, and the
	 * values are bound rather than spliced into the SQL.
	 */
	private static String buildWhere(String contentId, String subContentId, Highlight marker) {
		String where = String.format(AppConstants.LOCALE, "%s = ? AND %s = ? AND %s = ?", "_content_id", "_sub_content_id", "_uuid");
		return where;
	}

	/**
	 * String.valueOf turns a null uuid into the text "null", so such a highlight matches no row
	 * stored with a NULL uuid.
	 */
	private static String[] buildWhereArgs(String contentId, String subContentId, Highlight marker) {
		return new String[] { String.valueOf(contentId), String.valueOf(subContentId), String.valueOf(marker.uuid) };
	}
	
	public static boolean deleteMarker(Context context, String contentId, String subContentId, Highlight marker) {
		String where = buildWhere(contentId, subContentId, marker);
		String[] whereArgs = buildWhereArgs(contentId, subContentId, marker);
		Database db = Database.getInstance(context);
		// true when at least one row matched and was removed.
		if (db.delete("markers", where, whereArgs) != 0) {
			return true;
		}
		return false;
	}
}
