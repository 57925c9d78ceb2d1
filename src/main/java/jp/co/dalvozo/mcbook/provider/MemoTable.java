/*
 * Stores notes in the memos table, keyed by content id, sub-content id and a per-note uuid. Reads
 * turn each row into a Note and give a uuid to any row that lacks one. Saves and deletes find rows
 * by that uuid. Every update goes through updateWithRepair, which adds the COLUMNS columns to
 * memos and retries once if the first update throws. Values are put into the SQL text through
 * quote rather than bound as arguments.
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
import jp.co.dalvozo.mcbook.preferences.Note;

public final class MemoTable
{
	public static final Uri CONTENT_URI = CursorHelper.buildUri("memos");
	
	/**
	 * These are the columns that addColumns and the repair path add when the table lacks them;
	 * _version defaults to 0 and _uuid has no default.
	 */
	private static final Database.ColumnSpec[] COLUMNS = {
			new Database.ColumnSpec("_uuid", "TEXT", null),
			new Database.ColumnSpec("_version", "INTEGER", "0")
	};
	
	public static int deleteByContentId(Context context, String contentId) {
		// Removes every memo of one content id, across all its sub-content ids.
		String selection = String.format(AppConstants.LOCALE, "%s = %s", "_content_id", quote(contentId));
		return Database.getInstance(context).delete("memos", selection, null);
	}
	private static String quote(String value) {
		// String.valueOf turns a null into the text "null", which is then quoted like any other
		// value; sqlEscapeString wraps the value in single quotes and doubles any quote inside it.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	/**
	 * Any exception from the first update starts the repair, and the columns always go to memos,
	 * whatever table is passed.
	 */
	private static int updateWithRepair(Context context, String table, ContentValues values, String whereClause) {
		Database database = Database.getInstance(context);
		try {
			return database.update(table, values, whereClause, null);
		} catch(Exception e) {
			// add missing columns, then retry once
			for(int i = 0; i < COLUMNS.length; ++i)
				database.addColumn("memos", COLUMNS[i].name, COLUMNS[i].type, COLUMNS[i].defaultValue);
			// If the retry also throws, 0 is returned, which callers read as "no row updated".
			try {
				return database.update(table, values, whereClause, null);
			} catch(Exception ex) {
				return 0;
			}
		}
	}
	/**
	 * Builds a full row from the Note, so every column is rewritten on save; update and insert
	 * both use the same values.
	 */
	private static ContentValues toContentValues(String inContentId, String inSubContentId, Note inNote)
	{
		ContentValues values = new ContentValues();
		values.put("_version", inNote.version);
		values.put("_content_id", inContentId);
		values.put("_sub_content_id", inSubContentId);
		values.put("_start_position", inNote.startPosition);
		values.put("_end_position", inNote.endPosition);
		values.put("_text", inNote.text);
		values.put("_label", inNote.label);
		values.put("_comment", inNote.comment);
		values.put("_update_date", inNote.updateDate);
		values.put("_registration_date", inNote.registrationDate);
		values.put("_uuid", inNote.uuid);
		return values;
	}

	public static String getCreateSql() {
		return "CREATE TABLE IF NOT EXISTS memos (_id INTEGER PRIMARY KEY AUTOINCREMENT,_version INTEGER,_content_id TEXT,_sub_content_id TEXT,_start_position INTEGER,_end_position INTEGER,_text TEXT,_label TEXT,_comment TEXT,_update_date INTEGER,_registration_date INTEGER,_uuid TEXT);";
	}

	/**
	 * Returns null, not an empty list, when the query fails or finds no rows, so callers must
	 * check for null.
	 */
	public static ArrayList<Note> queryMemos(Context context, String inContentId, String inSubContentId)
	{
		String selection = String.format(AppConstants.LOCALE,
				"%s = %s AND %s = %s",
				"_content_id", quote(inContentId),
				"_sub_content_id", quote(inSubContentId));
		Cursor cursor = Database.getInstance(context).query(
				"memos",
				selection,
				"_registration_date");
		if( cursor == null ) {
			return null;
		}

		if(cursor.getCount() == 0) {
			cursor.close();
			return null;
		}
		cursor.moveToFirst();
		
		ArrayList<Note> notes = new ArrayList<Note>();
		// Each read falls back to -1 or null when a column is absent, so a table still without
		// _uuid yields notes with a null uuid, which the loop below fills.
		while(!cursor.isAfterLast()) {
			Note note = new Note();
			note.version = CursorHelper.getIntColumn(cursor, "_version");
			note.startPosition = CursorHelper.getIntColumn(cursor, "_start_position");
			note.endPosition = CursorHelper.getIntColumn(cursor, "_end_position");
			note.text = CursorHelper.getStringColumn(cursor, "_text");
			note.label = CursorHelper.getStringColumn(cursor, "_label");
			note.comment = CursorHelper.getStringColumn(cursor, "_comment");
			note.updateDate = CursorHelper.getLongColumn(cursor, "_update_date");
			note.registrationDate = CursorHelper.getLongColumn(cursor, "_registration_date");
			note.uuid = CursorHelper.getStringColumn(cursor, "_uuid");
			notes.add(note);
			cursor.moveToNext();
		}
		cursor.close();
		
		// give older memos without a uuid one and store it
		int count = notes.size();
		// A row without a uuid cannot be found by uuid, so it is matched by content id,
		// sub-content id and registration date instead. The returned note keeps its new uuid and
		// update date even if storing them fails.
		for(int i = 0; i < count; ++i) {
			if(notes.get(i).uuid == null) {
				Note note = notes.get(i);
				Date now = new Date();
				note.updateDate = now.getTime();
				note.uuid = UUID.randomUUID().toString();
				ContentValues values = toContentValues(inContentId, inSubContentId, note);
				String whereClause = String.format(AppConstants.LOCALE,
						"%s = %s AND %s = %s AND %s = %d",
						"_content_id", quote(inContentId),
						"_sub_content_id", quote(inSubContentId),
						"_registration_date", note.registrationDate);
				MemoTable.updateWithRepair(context, "memos", values, whereClause);
			}
		}

		return notes;
	}
	
	public static void addColumns(Context context) {
		Database.getInstance(context).ensureColumns("memos", COLUMNS);
	}

	/**
	 * This only updates: a note with no matching uuid row is not inserted, and the method returns
	 * false. The update date is stamped before the write.
	 */
	public static boolean save(Context context, String inContentId, String inSubContentId, Note inNote)
	{
		inNote.updateDate = new Date().getTime();
		return (updateWithRepair(context,
				"memos",
				toContentValues(inContentId, inSubContentId, inNote),
				uuidWhereClause(inContentId, inSubContentId, inNote)) != 0);
	}
	
	/**
	 * Unlike save, this inserts when the update changed no rows; with withUpdateDate false, the
	 * note's existing update date is written unchanged.
	 */
	public static boolean saveWithDate(Context context, String inContentId, String inSubContentId, Note inNote, boolean withUpdateDate)
	{
		Date now = new Date();
		if(withUpdateDate)
			inNote.updateDate = now.getTime();
		ContentValues values = toContentValues(inContentId, inSubContentId, inNote);
		String whereClause = uuidWhereClause(inContentId, inSubContentId, inNote);
		Database db = Database.getInstance(context);
		// The || short-circuits, so the insert runs only when the update matched nothing; an
		// insert result of -1 counts as failure.
		return (MemoTable.updateWithRepair(context, "memos", values, whereClause) != 0 || db.insert("memos", values) != -1);
	}
	
	/**
	 * A null uuid is matched as the text "null", through quote.
	 */
	private static String uuidWhereClause(String inContentId, String inSubContentId, Note inNote) {
		return String.format(AppConstants.LOCALE,
				"%s = %s AND %s = %s AND %s = %s",
				"_content_id", quote(inContentId),
				"_sub_content_id", quote(inSubContentId),
				"_uuid", quote(inNote.uuid));
	}

	/**
	 * True when at least one row matched content id, sub-content id and uuid.
	 */
	public static boolean delete(Context context, String inContentId, String inSubContentId, Note inNote) {
		String whereClause = uuidWhereClause(inContentId, inSubContentId, inNote);
		return Database.getInstance(context).delete("memos", whereClause, null) != 0;
	}
}
