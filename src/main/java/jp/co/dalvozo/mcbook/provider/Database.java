/*
 * Holds the single process-wide pair of SQLite handles for the mor_mcbook database, plus the thin
 * wrappers every table class uses for update, insert, delete and query. getInstance opens the
 * database through OpenHelper, which creates or upgrades the tables, and then has each table class
 * add columns missing from older schemas. Writes go through the writable handle and reads through
 * the readable one. ColumnSpec describes one column to be added by ALTER TABLE.
 */
package jp.co.dalvozo.mcbook.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

public final class Database {
	private static Database instance;
	private SQLiteDatabase writableDatabase = null;
	SQLiteDatabase readableDatabase = null;
	/**
	 * instance is assigned before the table ensureColumns calls run. Those calls call getInstance
	 * themselves, find the field already set and get this same object back; the synchronized lock
	 * is reentrant, so there is no recursion or deadlock. Both handles must be open before those
	 * calls, because ensureColumns reads through readableDatabase.
	 */
	static synchronized Database getInstance(Context context) {
		if (instance == null) {
			instance = new Database();
			OpenHelper oh = new OpenHelper(context, "mor_mcbook");
			if (instance.writableDatabase == null) {
				instance.writableDatabase = oh.getWritableDatabase();
			}
			if (instance.readableDatabase == null) {
				instance.readableDatabase = oh.getReadableDatabase();
			}
			ContentSettingsTable.ensureColumns(context);
			CommonSettingsTable.ensureColumns(context);
			BookmarkStore.ensureColumns(context);
			MarkersTable.ensureColumns(context);
			MemoTable.addColumns(context);
		}
		
		return instance;
	}
	
	/**
	 * Only drops the reference. The next getInstance opens fresh handles and reruns the column
	 * checks, while the old handles close when finalize runs on the dropped object.
	 */
	public static synchronized void reset() {
		instance = null;
	}
	
	final int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return writableDatabase.update(table, values, whereClause, whereArgs);
	}
	
	final int delete(String table, String whereClause, String[] whereArgs) {
		return writableDatabase.delete(table, whereClause, whereArgs);
	}
	
	final long insert(String table, ContentValues values) {
		return writableDatabase.insert(table, null, values);
	}
	
	final Cursor query(String table, String selection, String orderBy) {
		return readableDatabase.query(table, null, selection, null, null, null, orderBy);
	}
	
	final Cursor query(String table, String selection, String[] selectionArgs, String orderBy) {
		return readableDatabase.query(table, null, selection, selectionArgs, null, null, orderBy);
	}
	
	/**
	 * For example, ('markers', '_version', 'INTEGER', '0') gives ALTER TABLE markers ADD COLUMN
	 * _version INTEGER DEFAULT "0", and a null default leaves the DEFAULT clause off. Any failure,
	 * such as the column already existing, is swallowed, so callers can add columns without
	 * checking first.
	 */
	final void addColumn(String table, String name, String type, String defaultValue) {
		String sql = "ALTER TABLE " + table + " ADD COLUMN " + name + " " + type;
		if (defaultValue != null) {
			sql += " DEFAULT \"" + defaultValue + "\"";
		}
		try {
			writableDatabase.execSQL(sql);
		} catch (Exception e) {}
	}
	
	final void ensureColumns(String table, ColumnSpec[] columns) {
		Cursor cursor = readableDatabase.rawQuery("PRAGMA table_info(" + table + ")", null);
		try {
			int columnNameIndex = cursor.getColumnIndexOrThrow("name");
			boolean[] appeared = new boolean[columns.length];
			while (cursor.moveToNext()) {
				String name = cursor.getString(columnNameIndex);
				for (int i = 0; i < columns.length; i++) {
					if (TextUtils.equals(name, columns[i].name)) {
						appeared[i] = true;
					}
				}
			}
			for (int i = 0; i < appeared.length; i++) {
				if (!appeared[i]) {
					addColumn(table, columns[i].name, columns[i].type, columns[i].defaultValue);
				}
			}
		} catch (Exception e) {
		} finally {
			cursor.close();
		}
	}
	
	@Override
	protected final void finalize() {
		if (writableDatabase != null && writableDatabase.isOpen()) {
			writableDatabase.close();
		}
		if (readableDatabase != null && readableDatabase.isOpen()) {
			readableDatabase.close();
		}
	}
	
	static final class OpenHelper extends SQLiteOpenHelper {
		public OpenHelper(Context context, String name) {
			// Schema version 3. SQLiteOpenHelper calls onCreate for a new file and onUpgrade when
			// the stored version is lower.
			super(context, name, null, 3);
		}
		
		private static void createAllTables(SQLiteDatabase db) {
			db.execSQL(ContentsTable.getCreateTableSql());
			db.execSQL(CommonSettingsTable.getCreateTableSql());
			db.execSQL(ContentSettingsTable.getCreateTableSql());
			db.execSQL(BookmarkStore.getCreateTableSql());
			db.execSQL(MarkersTable.getCreateTableSql());
			db.execSQL(MemoTable.getCreateSql());
		}
		
		@Override
		public final void onCreate(SQLiteDatabase db) {
			createAllTables(db);
		}

		@Override
		public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Each CREATE statement uses IF NOT EXISTS, so this only adds tables an older database
			// lacks. Columns missing from existing tables are added later by the ensureColumns
			// calls in getInstance.
			if (oldVersion < 3) {
				createAllTables(db);
			}
		}
	}
	
	static final class ColumnSpec {
		public final String name;
		public final String type;
		public final String defaultValue;
		
		public ColumnSpec(String name, String type, String defaultValue) {
			this.name = name;
			this.type = type;
			this.defaultValue = defaultValue;
		}
	}
}
