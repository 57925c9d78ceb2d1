/*
 * Maps per-content display settings held in a DisplaySettings to and from the content_settings
 * table, keyed by _content_id. Table's save and load call toContentValues and fromCursor; this
 * class supplies only the table name, the column mapping and the migration list. The four columns
 * in COLUMNS are the ones a table from an older schema may lack. ensureColumns adds them when
 * Database opens, and addMissingColumns adds them again when Table asks, after an update throws or
 * before a load.
 */
package jp.co.dalvozo.mcbook.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import jp.co.dalvozo.mcbook.preferences.DisplaySettings;
import jp.co.dalvozo.mcbook.provider.Database.ColumnSpec;

public final class ContentSettingsTable extends Table<DisplaySettings> {
	public static final Uri CONTENT_URI = CursorHelper.buildUri("content_settings");
	private static ContentSettingsTable INSTANCE = null;
	@Override
	protected String getTableName() {
		return "content_settings";
	}
	
	/**
	 * Created on the first call and shared afterwards; instances carry no fields.
	 */
	public static ContentSettingsTable getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new ContentSettingsTable();
		}
		
		return INSTANCE;
	}
	
	/**
	 * Defaults apply only to a table that gains a column through ALTER TABLE. For example, an
	 * older table gets _audiobook_speaker = -1 on every existing row, while getCreateTableSql
	 * declares these columns with no default.
	 */
	private static final ColumnSpec[] COLUMNS = new ColumnSpec[] {
		new ColumnSpec("_roman_font", "INTEGER", "0"),
		new ColumnSpec("_disable_mihiraki", "INTEGER", "0"),
		new ColumnSpec("_audiobook_speaker", "INTEGER", "-1"),
		new ColumnSpec("_audiobook_speed", "INTEGER", "0"),
	};
	
	public static void ensureColumns(Context context) {
		Database.getInstance(context).ensureColumns("content_settings", COLUMNS);
	}
	
	/**
	 * Column names must agree with COLUMNS and with the keys in fromCursor and toContentValues. A
	 * key with no matching column makes the update in Table.save throw, which sends it down the
	 * migration path.
	 */
	public static String getCreateTableSql() {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE IF NOT EXISTS content_settings (")
			.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,")
			.append("_content_id TEXT,")
			.append("_font_size INTEGER,")
			.append("_line_feed INTEGER,")
			.append("_char_feed INTEGER,")
			.append("_kanji_font INTEGER,")
			.append("_kana_font INTEGER,")
			.append("_roman_font INTEGER,")
			.append("_text_color INTEGER,")
			.append("_direction INTEGER,")
			.append("_ruby INTEGER,")
			.append("_column INTEGER,")
			.append("_disable_mihiraki INTEGER,")
			.append("_background INTEGER,")
			.append("_negative_color INTEGER,")
			.append("_page_effect INTEGER,")
			.append("_search_engine INTEGER,")
			.append("_audiobook_speaker INTEGER,")
			.append("_audiobook_speed INTEGER")
			.append(");");
		return sb.toString();
	}
	
	/**
	 * Every field is overwritten from the row with no guard for missing values, unlike the flags
	 * in CommonSettingsTable. The cursor must already sit on a row, which Table.load ensures with
	 * moveToFirst.
	 */
	@Override
	protected void fromCursor(Cursor cursor, DisplaySettings settings) {
		settings.fontSize = CursorHelper.getIntColumn(cursor, "_font_size");
		settings.lineFeed = CursorHelper.getIntColumn(cursor, "_line_feed");
		settings.charFeed = CursorHelper.getIntColumn(cursor, "_char_feed");
		settings.kanjiFont = CursorHelper.getIntColumn(cursor, "_kanji_font");
		settings.kanaFont = CursorHelper.getIntColumn(cursor, "_kana_font");
		settings.romanFont = CursorHelper.getIntColumn(cursor, "_roman_font");
		settings.textColor = CursorHelper.getIntColumn(cursor, "_text_color");
		settings.direction = CursorHelper.getIntColumn(cursor, "_direction");
		settings.ruby = CursorHelper.getIntColumn(cursor, "_ruby");
		settings.autoColumn = CursorHelper.getIntColumn(cursor, "_column");
		settings.disableMihiraki = CursorHelper.getIntColumn(cursor, "_disable_mihiraki");
		settings.background = CursorHelper.getIntColumn(cursor, "_background");
		// _negative_color is the only boolean here; it reads as true only for a stored 1, matching
		// the Boolean written in toContentValues.
		settings.nega = CursorHelper.getIntColumn(cursor, "_negative_color") == 1;
		settings.pageEffect = CursorHelper.getIntColumn(cursor, "_page_effect");
		settings.webSearch = CursorHelper.getIntColumn(cursor, "_search_engine");
		settings.audioBookSpeaker = CursorHelper.getIntColumn(cursor, "_audiobook_speaker");
		settings.audioBookSpeed = CursorHelper.getIntColumn(cursor, "_audiobook_speed");
	}
	
	@Override
	protected boolean addMissingColumns(Context context, Cursor cursor) {
		Database db = Database.getInstance(context);
		boolean columnAdded = false;
		for (int i = 0; i < COLUMNS.length; i++) {
			// A negative index means the column name is absent. This holds even for an empty
			// cursor, since only its column list is read.
			if (cursor.getColumnIndex(COLUMNS[i].name) < 0) {
				db.addColumn("content_settings",
						COLUMNS[i].name,
						COLUMNS[i].type,
						COLUMNS[i].defaultValue);
				columnAdded = true;
			}
		}
		// true tells Table.save that retrying the failed update may now succeed.
		return columnAdded;
	}
	
	@Override
	public ContentValues toContentValues(String contentId, DisplaySettings settings) {
		// Every column except _id is written, so an update replaces all stored settings for the
		// content id rather than merging with them.
		ContentValues values = new ContentValues();
		values.put("_content_id", contentId);
		values.put("_font_size", Integer.valueOf(settings.fontSize));
		values.put("_line_feed", Integer.valueOf(settings.lineFeed));
		values.put("_char_feed", Integer.valueOf(settings.charFeed));
		values.put("_kanji_font", Integer.valueOf(settings.kanjiFont));
		values.put("_kana_font", Integer.valueOf(settings.kanaFont));
		values.put("_roman_font", Integer.valueOf(settings.romanFont));
		values.put("_text_color", Integer.valueOf(settings.textColor));
		values.put("_direction", Integer.valueOf(settings.direction));
		values.put("_ruby", Integer.valueOf(settings.ruby));
		values.put("_column", Integer.valueOf(settings.autoColumn));
		values.put("_disable_mihiraki", Integer.valueOf(settings.disableMihiraki));
		values.put("_background", Integer.valueOf(settings.background));
		values.put("_negative_color", Boolean.valueOf(settings.nega));
		values.put("_page_effect", Integer.valueOf(settings.pageEffect));
		values.put("_search_engine", Integer.valueOf(settings.webSearch));
		values.put("_audiobook_speaker", Integer.valueOf(settings.audioBookSpeaker));
		values.put("_audiobook_speed", Integer.valueOf(settings.audioBookSpeed));
		return values;
	}
}
