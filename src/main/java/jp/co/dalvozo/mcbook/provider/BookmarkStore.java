/*
 * Stores rows in the bookmarks table through Database in two kinds: type 0, one reading position
 * per content and sub-content pair, and type 1, any number of annotations keyed by UUID. Saves try
 * an update first and insert only when no row changed. The update helper adds a missing _uuid or
 * _version column once and retries. Every where clause is built from values passed through quote.
 * Queries close their cursors before returning.
 */
package jp.co.dalvozo.mcbook.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import jp.co.dalvozo.mcbook.AppConstants;
import jp.co.dalvozo.mcbook.preferences.Bookmark;

public final class BookmarkStore {

	public static final Uri contentUri = CursorHelper.buildUri("bookmarks");

	/**
	 * Columns an older table may lack, each with name, SQL type and default value; both schema
	 * repair paths use this list.
	 */
	private static final Database.ColumnSpec[] columns = {
			new Database.ColumnSpec("_uuid", "TEXT", null),
			new Database.ColumnSpec("_version", "INTEGER", "0")
	};

	/**
	 * On any exception the columns listed above are added and the update is tried once more. A
	 * second failure returns 0, which callers take as a signal to insert instead.
	 */
	private static int updateWithSchemaRepair(Context context, String table, ContentValues values, String whereClause) {
		int rows = 0;
		Database provider = Database.getInstance(context);
		try {
			rows = provider.update(table, values, whereClause, null);
		} catch (Exception ex) {
			// older tables may lack columns; add them and retry once
			for (int i = 0; i < columns.length; i++) {
				provider.addColumn("bookmarks", columns[i].name, columns[i].type, columns[i].defaultValue);
			}
			try {
				rows = provider.update(table, values, whereClause, null);
			} catch (Exception ex2) {
				rows = 0;
			}
		}
		return rows;
	}

	/**
	 * With allTypes false, only type 1 rows for the content are removed; with true, every row for
	 * the content goes, reading positions included, across all sub-content ids.
	 */
	public static int deleteByContentId(Context context, String contentId, boolean allTypes) {
		String where;
		if (allTypes == false) {
			where = String.format(AppConstants.LOCALE, "%s = %s AND %s = %d",
					"_content_id",
					quote(contentId),
					"type",
					1);
		} else {
			where = String.format(AppConstants.LOCALE, "%s = %s",
					"_content_id", quote(contentId));
		}
		Database provider = Database.getInstance(context);
		int rows = provider.delete("bookmarks", where, null);
		return rows;
	}

	/**
	 * Maps every column except _id, which the table assigns; update and insert use the same
	 * values, so an update also rewrites ids, type and registration date.
	 */
	private static ContentValues toContentValues(String contentId, String subContentId, int bookmarkType, Bookmark bookmark) {
		ContentValues values = new ContentValues();
		values.put("_version", bookmark.version);
		values.put("_content_id", contentId);
		values.put("_sub_content_id", subContentId);
		values.put("type", bookmarkType);
		values.put("_position", bookmark.position);
		values.put("_label", bookmark.label);
		values.put("_update_date", bookmark.updateDate);
		values.put("_registration_date", bookmark.registrationDate);
		values.put("_uuid", bookmark.uuid);
		return values;
	}

	/**
	 * No column is unique, so one type 0 row per content and sub-content pair holds only because
	 * save updates before it inserts.
	 */
	public static String getCreateTableSql() {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE IF NOT EXISTS ");
		sb.append("bookmarks");
		sb.append(" (");
		sb.append("_id");
		sb.append(" INTEGER PRIMARY KEY AUTOINCREMENT,");

		sb.append("_version");
		sb.append(" INTEGER,");

		sb.append("_content_id");
		sb.append(" TEXT,");

		sb.append("_sub_content_id");
		sb.append(" TEXT,");

		sb.append("type");
		sb.append(" INTEGER,");

		sb.append("_position");
		sb.append(" INTEGER,");

		sb.append("_label");
		sb.append(" TEXT,");

		sb.append("_update_date");
		sb.append(" INTEGER,");

		sb.append("_registration_date");
		sb.append(" INTEGER,");

		sb.append("_uuid");
		sb.append(" TEXT");

		sb.append(");");
		return sb.toString();
	}

	private static String quote(String value) {
		// String.valueOf turns a null into the text null, which is then quoted like any other
		// string; sqlEscapeString doubles any single quote inside.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Matches one annotation: content, sub-content, type 1 and the bookmark's uuid must all be
	 * equal.
	 */
	private static String uuidWhereClause(String contentId, String subContentId, Bookmark bookmark) {
		String uuid = bookmark.uuid;
		String where = String.format(AppConstants.LOCALE, "%s = %s AND %s = %s AND %s = %d AND %s = %s",
				"_content_id",
				quote(contentId),
				"_sub_content_id",
				quote(subContentId),
				"type",
				1,
				"_uuid",
				quote(uuid));
		return where;
	}

	/**
	 * Reads the first type 0 row from a query sorted on _registration_date; returns null when the
	 * cursor is null or has no rows.
	 */
	public static Bookmark findEarliest(Context context, String contentId, String subContentId) {
		String where = String.format(AppConstants.LOCALE, "%s = %s AND %s = %s AND %s = %d",
				"_content_id",
				quote(contentId),
				"_sub_content_id",
				quote(subContentId),
				"type",
				0);
		Cursor c = Database.getInstance(context).query("bookmarks", where, "_registration_date");
		if (c == null) {
			return null;
		} else if (c.getCount() == 0) {
			c.close();
			return null;
		}
		c.moveToFirst();
		Bookmark bookmark = readBookmark(c);
		c.close();
		return bookmark;
	}

	/**
	 * The cursor must sit on a row; the constructor's generated uuid and dates are replaced by the
	 * stored values.
	 */
	private static Bookmark readBookmark(Cursor c) {
		Bookmark bookmark = new Bookmark();
		bookmark.version = CursorHelper.getIntColumn(c, "_version");
		bookmark.position = CursorHelper.getIntColumn(c, "_position");
		bookmark.label = CursorHelper.getStringColumn(c, "_label");
		bookmark.updateDate = CursorHelper.getLongColumn(c, "_update_date");
		bookmark.registrationDate = CursorHelper.getLongColumn(c, "_registration_date");
		bookmark.uuid = CursorHelper.getStringColumn(c, "_uuid");
		return bookmark;
	}

	public static void ensureColumns(Context context) {
		Database.getInstance(context).ensureColumns("bookmarks", columns);
	}

	/**
	 * Removes type 0 rows for the content across all sub-content ids; true if at least one row was
	 * deleted.
	 */
	public static boolean deleteBookmark(Context context, String contentId) {
		String where = String.format(AppConstants.LOCALE, "%s = %s AND %s = %d",
				"_content_id",
				quote(contentId),
				"type",
				0);
		int rows = Database.getInstance(context).delete("bookmarks", where, null);
		return rows != 0;
	}

	public static boolean save(Context context, String contentId, String subContentId, Bookmark bookmark) {
		long now = new Date().getTime();
		// The caller's object gets the new updateDate even if the write later fails.
		bookmark.updateDate = now;

		final int bookmarkType = 0;
		ContentValues values = toContentValues(contentId, subContentId, bookmarkType, bookmark);
		String where = String.format(AppConstants.LOCALE, "%s = %s AND %s = %s AND %s = %d",
				"_content_id",
				quote(contentId),
				"_sub_content_id",
				quote(subContentId),
				"type",
				bookmarkType);

		final Database provider = Database.getInstance(context);
		// Type 0 rows match on content and sub-content only, so the first save inserts and later
		// saves overwrite that row.
		int rows = updateWithSchemaRepair(context, "bookmarks", values, where);
		if (rows == 0) {
			long insertedId = provider.insert("bookmarks", values);
			return insertedId != -1;
		}
		return true;
	}

	public static boolean saveAnnotation(Context context, String contentId, String subContentId, Bookmark bookmark, boolean refreshUpdateDate) {
		long now = new Date().getTime();
		// With refreshUpdateDate false, the bookmark's current updateDate is stored unchanged.
		if (refreshUpdateDate) {
			bookmark.updateDate = now;
		}

		final int annotationType = 1;
		ContentValues values = toContentValues(contentId, subContentId, annotationType, bookmark);
		String uuidWhereClause = uuidWhereClause(contentId, subContentId, bookmark);

		final Database provider = Database.getInstance(context);
		int rows = updateWithSchemaRepair(context, "bookmarks", values, uuidWhereClause);
		// No row with this uuid yet, or both update attempts failed, so a new row is inserted; the
		// code treats -1 from insert as failure.
		if (rows == 0) {
			long insertedId = provider.insert("bookmarks", values);
			return insertedId != -1;
		}
		return true;
	}

	/**
	 * Returns null instead of an empty list when the query fails or finds nothing, so callers must
	 * check for null.
	 */
	public static ArrayList<Bookmark> listAnnotations(Context context, String contentId, String subContentId) {
		String where = String.format(AppConstants.LOCALE, "%s = %s AND %s = %s AND %s = %d",
				"_content_id",
				quote(contentId),
				"_sub_content_id",
				quote(subContentId),
				"type",
				1);
		Cursor c = Database.getInstance(context).query("bookmarks", where, "_registration_date");
		if (c == null) {
			return null;
		} else if (c.getCount() == 0) {
			c.close();
			return null;
		}
		c.moveToFirst();
		ArrayList<Bookmark> annotations = new ArrayList<Bookmark>();
		while (c.isAfterLast() == false) {
			Bookmark bookmark = readBookmark(c);
			annotations.add(bookmark);
			c.moveToNext();
		}
		c.close();

		// rows stored without a uuid get one assigned and written back
		int annotationsSize = annotations.size();
		for (int i = 0; i < annotationsSize; i++) {
			Bookmark bookmark = annotations.get(i);
			if (bookmark.uuid == null) {
				long now = new Date().getTime();
				bookmark.updateDate = now;
				bookmark.uuid = UUID.randomUUID().toString();
				ContentValues values = toContentValues(contentId, subContentId, 1, bookmark);
				// With no uuid to match, the row is found by its registration date; two
				// annotations stored in the same millisecond would both get this new uuid.
				String whereClause = String.format(AppConstants.LOCALE,
						"%s = %s AND %s = %s AND %s = %d AND %s = %d",
						"_content_id",
						quote(contentId),
						"_sub_content_id",
						quote(subContentId),
						"type",
						1,
						"_registration_date",
						bookmark.registrationDate);
				updateWithSchemaRepair(context, "bookmarks", values, whereClause);
			}
		}
		return annotations;
	}

	/**
	 * True if any row matched the annotation's uuid, content, sub-content and type 1.
	 */
	public static boolean deleteAnnotation(Context context, String contentId, String subContentId, Bookmark bookmark) {
		String uuidWhereClause = uuidWhereClause(contentId, subContentId, bookmark);
		int rows = Database.getInstance(context).delete("bookmarks", uuidWhereClause, null);
		return rows != 0;
	}
}
