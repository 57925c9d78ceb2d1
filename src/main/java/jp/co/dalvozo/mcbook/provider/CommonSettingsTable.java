/*
 * Maps the app-wide reading settings held in a ViewSettings to and from the common_settings table,
 * one row per content id. Table's save and load drive the work: load calls fromCursor on the first
 * matching row, and save writes toContentValues by updating first and inserting only if no row
 * matched. Columns added after the first schema are listed in DEFAULT_COLUMNS. ensureColumns adds
 * any of them the table lacks when Database opens, and addMissingColumns does the same when Table
 * asks, before a load or after an update throws.
 */
package jp.co.dalvozo.mcbook.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import jp.co.dalvozo.mcbook.preferences.ViewSettings;
import jp.co.dalvozo.mcbook.provider.Database.ColumnSpec;

public final class CommonSettingsTable extends Table<ViewSettings> {
	public static final Uri CONTENT_URI = CursorHelper.buildUri("common_settings");
	private static CommonSettingsTable INSTANCE = null;
	@Override
	protected String getTableName() {
		return "common_settings";
	}
	
	/**
	 * Created on the first call and the same object returned afterwards; instances hold no fields
	 * of their own.
	 */
	public static CommonSettingsTable getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new CommonSettingsTable();
		}
		return INSTANCE;
	}
	
	/**
	 * Each default goes only into the ALTER TABLE statement, so it applies to a table that gained
	 * the column by migration. A table built by getCreateTableSql takes the defaults written there
	 * instead: _tap_area_ratio gets 30 on a migrated table but no default on a fresh one.
	 */
	private static final ColumnSpec[] DEFAULT_COLUMNS = new ColumnSpec[] {
		new ColumnSpec("_show_statusbar", "INTEGER", "0"),
		new ColumnSpec("_show_gesture_guide", "INTEGER", "1"),
		new ColumnSpec("_show_memo_icon", "INTEGER", "1"),
		new ColumnSpec("_tap_area_ratio", "INTEGER", Integer.toString(30)),
		new ColumnSpec("_marker_color", "INTEGER", Integer.toString(ViewSettings.defaultMarkerColor)),
		new ColumnSpec("_download_font_message", "INTEGER", "1"),
	};
	
	public static void ensureColumns(Context context) {
		Database.getInstance(context).ensureColumns("common_settings", DEFAULT_COLUMNS);
	}
	
	/**
	 * Full current schema for a new database. CREATE TABLE IF NOT EXISTS leaves an existing table
	 * untouched, which is why older tables need the column list above.
	 */
	public static String getCreateTableSql() {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE IF NOT EXISTS common_settings (")
			.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,")
			.append("_content_id TEXT,")
			.append("_show_statusbar INTEGER,")
			.append("_show_gesture_guide INTEGER DEFAULT 1,")
			.append("_show_memo_icon INTEGER DEFAULT 1,")
			.append("_sensor INTEGER,")
			.append("_brightness INTEGER,")
			.append("_orientation INTEGER,")
			.append("_instruction INTEGER,")
			.append("_vertical_tap_area BLOB,")
			.append("_horizontal_tap_area BLOB,")
			.append("_tap_area_ratio INTEGER,")
			.append("_marker_color INTEGER,")
			.append("_download_font_message INTEGER DEFAULT 1")
			.append(");");
		return sb.toString();
	}

	@Override
	protected boolean addMissingColumns(Context context, Cursor cursor) {
		Database db = Database.getInstance(context);
		boolean columnAdded = false;
		for (int i = 0; i < DEFAULT_COLUMNS.length; i++) {
			// getColumnIndex looks only at the cursor's column names, so the check holds even when
			// the cursor has no rows.
			if (cursor.getColumnIndex(DEFAULT_COLUMNS[i].name) < 0) {
				db.addColumn("common_settings",
						DEFAULT_COLUMNS[i].name,
						DEFAULT_COLUMNS[i].type,
						DEFAULT_COLUMNS[i].defaultValue);
				columnAdded = true;
			}
		}
		return columnAdded;
	}
	
	@Override
	protected void fromCursor(Cursor cursor, ViewSettings settings) {
		// -1 is treated as no stored value, so these three flags keep whatever the caller already
		// put in settings. Any other value counts as true only when it equals 1, so 0 or 2 give
		// false.
		int value = CursorHelper.getIntColumn(cursor, "_show_statusbar");
		if (value != -1) {
			settings.showStatusbar = (value == 1);
		}
		value = CursorHelper.getIntColumn(cursor, "_show_gesture_guide");
		if (value != -1) {
			settings.showGestureGuide = (value == 1);
		}
		value = CursorHelper.getIntColumn(cursor, "_show_memo_icon");
		if (value != -1) {
			settings.showMemoIcon = (value == 1);
		}
		// From here every field is overwritten with whatever getIntColumn returns, -1 included.
		settings.brightness = CursorHelper.getIntColumn(cursor, "_brightness");
		settings.sensorEnabled = CursorHelper.getIntColumn(cursor, "_sensor") == 1;
		settings.orientation = CursorHelper.getIntColumn(cursor, "_orientation");
		settings.instructionEnabled = CursorHelper.getIntColumn(cursor, "_instruction") == 1;
		
		// The tap areas are stored as byte blobs and turned back into int arrays by CursorHelper,
		// the reverse of toByteArray in toContentValues.
		byte[] blob = CursorHelper.getBlobColumn(cursor, "_vertical_tap_area");
		int[] area = CursorHelper.toIntArray(blob);
		settings.setVerticalTapArea(area);
		
		blob = CursorHelper.getBlobColumn(cursor, "_horizontal_tap_area");
		area = CursorHelper.toIntArray(blob);
		settings.setHorizontalTapArea(area);
		
		settings.setTapAreaRatio(CursorHelper.getIntColumn(cursor, "_tap_area_ratio"));
		settings.markerColor = CursorHelper.getIntColumn(cursor, "_marker_color");
		settings.showDownloadFontMessage = CursorHelper.getIntColumn(cursor, "_download_font_message") == 1;
	}
	
	@Override
	public ContentValues toContentValues(String contentId, ViewSettings settings) {
		ContentValues values = new ContentValues();
		// _content_id is written so that an inserted row can be found again by the _content_id = ?
		// lookups in Table.
		values.put("_content_id", contentId);
		// Booleans are stored by SQLite as 1 or 0, which matches the == 1 tests in fromCursor.
		// _sensor and _download_font_message are written as an explicit 1 or 0 to the same effect.
		values.put("_show_statusbar", Boolean.valueOf(settings.showStatusbar));
		values.put("_show_gesture_guide", Boolean.valueOf(settings.showGestureGuide));
		values.put("_show_memo_icon", Boolean.valueOf(settings.showMemoIcon));
		values.put("_brightness", Integer.valueOf(settings.brightness));
		values.put("_sensor", Integer.valueOf(settings.sensorEnabled ? 1 : 0));
		values.put("_orientation", Integer.valueOf(settings.orientation));
		values.put("_instruction", Boolean.valueOf(settings.instructionEnabled));
		values.put("_vertical_tap_area", CursorHelper.toByteArray(settings.verticalTapArea));
		values.put("_horizontal_tap_area", CursorHelper.toByteArray(settings.horizontalTapArea));
		values.put("_tap_area_ratio", Integer.valueOf(settings.tapAreaRatio));
		values.put("_marker_color", Integer.valueOf(settings.markerColor));
		values.put("_download_font_message", Integer.valueOf(settings.showDownloadFontMessage ? 1 : 0));
		return values;
	}
}
