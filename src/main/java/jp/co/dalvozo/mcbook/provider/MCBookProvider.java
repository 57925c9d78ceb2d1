/*
 * Exposes five app database tables through a ContentProvider, mapping each URI to a table by a
 * numeric match code. Odd codes address a whole table; the even code after each addresses one row
 * by the numeric id at the end of the path. For even codes, delete, update and query add an _id
 * condition. All work goes through the Database instance obtained in onCreate.
 */
package jp.co.dalvozo.mcbook.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class MCBookProvider extends ContentProvider {

    private static final UriMatcher uriMatcher;
    private Database dbHelper;

    /**
     * Codes share a table in pairs: 7 (bookmarks) and 8 (bookmarks/#) both give bookmarks, and any
     * other code gives null.
     */
    private static String tableName(int urimatch) {
        switch (urimatch) {
        case 1:
        case 2:
            return "contents";
        case 3:
        case 4:
            return "common_settings";
        case 5:
        case 6:
            return "content_settings";
        case 7:
        case 8:
            return "bookmarks";
        case 9:
        case 10:
            return "markers";
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int urimatch = uriMatcher.match(uri);
        if (urimatch == UriMatcher.NO_MATCH) {
            return 0;
        }
        // For bookmarks/42 this adds _id = ? to the caller's where and appends 42 after the
        // caller's own arguments.
        if (urimatch % 2 == 0) {
            where = DatabaseUtils.concatenateWhere(where, "_id = ?");
            whereArgs = DatabaseUtils.appendSelectionArgs(whereArgs, new String[] { uri.getLastPathSegment() });
        }
        return dbHelper.delete(tableName(urimatch), where, whereArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int urimatch = uriMatcher.match(uri);
        if (urimatch == UriMatcher.NO_MATCH) {
            return null;
        }
        long new_id = dbHelper.insert(tableName(urimatch), values);
        // Only a positive id counts as success; 0 or a negative result gives null instead of a row
        // URI.
        if (new_id > 0) {
            uri = ContentUris.withAppendedId(uri, new_id);
            return uri;
        } else {
            return null;
        }
    }

    @Override
    public boolean onCreate() {
        // Fails only when no Database instance comes back; the same instance serves every later
        // call.
        dbHelper = Database.getInstance(getContext());
        if (dbHelper == null) {
            return false;
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int urimatch = uriMatcher.match(uri);
        if (urimatch == UriMatcher.NO_MATCH) {
            return null;
        }
        SQLiteDatabase db = dbHelper.readableDatabase;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (urimatch) {
        case 1:
        case 3:
        case 5:
        case 7:
        case 9:
            qb.setTables(tableName(urimatch));
            // Any value of distinct, even an empty one, turns on SELECT DISTINCT, because only its
            // presence is checked.
            if (uri.getQueryParameter("distinct") != null)
                qb.setDistinct(true);
            break;
        case 2:
        case 4:
        case 6:
        case 8:
        case 10:
            qb.setTables(tableName(urimatch));
            if (uri.getQueryParameter("distinct") != null)
                qb.setDistinct(true);
            // Segment 1 is the id after the table name, which the # pattern allows only as digits,
            // so contents/7 limits the query to _id = 7.
            qb.appendWhere((new StringBuilder("_id = ")).append(uri.getPathSegments().get(1)).toString());
            break;
        }
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        int urimatch = uriMatcher.match(uri);
        if (urimatch == UriMatcher.NO_MATCH) {
            return 0;
        }
        // Same id handling as delete: the row id is bound as an extra argument after the caller's
        // own.
        if (urimatch % 2 == 0) {
            where = DatabaseUtils.concatenateWhere(where, "_id = ?");
            whereArgs = DatabaseUtils.appendSelectionArgs(whereArgs, new String[] { uri.getLastPathSegment() });
        }
        return dbHelper.update(tableName(urimatch), values, where, whereArgs);
    }

    static {
        // Codes come in table/row pairs in the order contents, common_settings, content_settings,
        // bookmarks, markers; tableName and the odd/even tests depend on this numbering.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("jp.co.dalvozo.mcbook.provider", "contents", 1);
        uriMatcher.addURI("jp.co.dalvozo.mcbook.provider", "contents/#", 2);
        uriMatcher.addURI("jp.co.dalvozo.mcbook.provider", "common_settings", 3);
        uriMatcher.addURI("jp.co.dalvozo.mcbook.provider", "common_settings/#", 4);
        uriMatcher.addURI("jp.co.dalvozo.mcbook.provider", "content_settings", 5);
        uriMatcher.addURI("jp.co.dalvozo.mcbook.provider", "content_settings/#", 6);
        uriMatcher.addURI("jp.co.dalvozo.mcbook.provider", "bookmarks", 7);
        uriMatcher.addURI("jp.co.dalvozo.mcbook.provider", "bookmarks/#", 8);
        uriMatcher.addURI("jp.co.dalvozo.mcbook.provider", "markers", 9);
        uriMatcher.addURI("jp.co.dalvozo.mcbook.provider", "markers/#", 10);
    }
}
