/*
 * Base for settings tables keyed by _content_id, turning one row into an object of type T and
 * back. Subclasses supply the table name, the column mapping and a way to add columns an older
 * schema lacks. save, load and deleteRow build the _content_id = ? queries and call those hooks,
 * and migrateRow links them by handing a query's cursor to addMissingColumns.
 */
package jp.co.dalvozo.mcbook.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import jp.co.dalvozo.mcbook.AppConstants;

public abstract class Table<T> {
	protected abstract String getTableName();
	protected abstract boolean addMissingColumns(Context context, Cursor cursor);
	protected abstract ContentValues toContentValues(String contentId, T target);
	protected abstract void fromCursor(Cursor cursor, T target);
	
	/**
	 * Only the cursor's column names matter, so an id with no row still works. The result tells
	 * save whether a retry is worthwhile, and a null cursor counts as nothing added.
	 */
	private boolean migrateRow(Context context, String contentId) {
		Database db = Database.getInstance(context);
		String where = String.format(AppConstants.LOCALE, "%s = ?", "_content_id");
		String[] whereArgs = new String[] { String.valueOf(contentId) };
		Cursor cursor = db.query(getTableName(), where, whereArgs, null);
		if (cursor == null) {
			return false;
		}
		cursor.moveToFirst();
		boolean columnAdded = addMissingColumns(context, cursor);
		cursor.close();
		return columnAdded;
	}
	
	public final void save(Context context, String contentId, T target) {
		Database db = Database.getInstance(context);
		ContentValues values = toContentValues(contentId, target);
		String where = String.format(AppConstants.LOCALE, "%s = ?", "_content_id");
		String[] whereArgs = new String[] { String.valueOf(contentId) };
		int rows = 0;
		try {
			// An update naming a column the table lacks throws. The columns are then added and the
			// update retried once. If it still fails, nothing is written.
			rows = db.update(getTableName(), values, where, whereArgs);
		} catch (Exception e) {
			// false means no column was added, so the failure has some other cause and the write
			// is abandoned.
			if (migrateRow(context, contentId)) {
				try {
					rows = db.update(getTableName(), values, where, whereArgs);
				} catch (Exception e2) {
					return;
				}
			} else {
				return;
			}
		}
		// No row exists yet for this id, so the same values, _content_id included, are inserted.
		if (rows == 0) {
			db.insert(getTableName(), values);
		}
	}
	
	public final boolean load(Context context, String contentId, T target) {
		Database db = Database.getInstance(context);
		// 不足している列を追加
		migrateRow(context, contentId);
		String where = String.format(AppConstants.LOCALE, "%s = ?", "_content_id");
		String[] whereArgs = new String[] { String.valueOf(contentId) };
		Cursor cursor = null;
		try {
			cursor = db.query(getTableName(), where, whereArgs, null);
			if (cursor == null) {
				return false;
			}
			// With no row, the target is left untouched and false is returned, and the finally
			// block still closes the cursor. If the id repeats, only the first row is read.
			if (cursor.getCount() == 0) {
				return false;
			}
			cursor.moveToFirst();
			fromCursor(cursor, target);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return true;
	}
	
	public final boolean deleteRow(Context context, String contentId) {
		Database db = Database.getInstance(context);
		String where = String.format(AppConstants.LOCALE, "%s = ?", "_content_id");
		String[] whereArgs = new String[] { String.valueOf(contentId) };
		// true when one or more rows were deleted.
		return db.delete(getTableName(), where, whereArgs) > 0;
	}
}
