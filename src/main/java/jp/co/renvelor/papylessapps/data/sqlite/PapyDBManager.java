/*
 * Turns database cursors into app data objects and passes bookshelf edits on to the database
 * adapter. Book rows are converted by PapyDataManager after a null check. The login row is read
 * column by column through PapyDBAdapter's column indices and handed to PapyLoginSettingManager.
 * The shelf methods only forward their arguments to an adapter the caller has already opened, and
 * return its success flag.
 */
package jp.co.renvelor.papylessapps.data.sqlite;

import android.content.Context;
import android.database.Cursor;

import jp.co.renvelor.papylessapps.data.PapyDataManager;
import jp.co.renvelor.papylessapps.data.bookdata.BookData;
import jp.co.renvelor.papylessapps.setting.LoginSetting;
import jp.co.renvelor.papylessapps.setting.PapyLoginSettingManager;

/**
 * DBのCursorからデータクラスへの変換と、書棚の更新を行うクラス
 */
public class PapyDBManager {

	/**
	 * Cursorを1行進めて本の情報に変換する（t_bookの列順）
	 * @param c Cursor
	 * @return 本の情報（行が無い場合はnull）
	 */
	public static BookData convertCursorToBookData(Cursor c){
		// A null cursor returns null at once instead of being passed to PapyDataManager.
		return (c == null) ? null : PapyDataManager.convertCursorToBookData(c);
	}

	/**
	 * t_userのCursorからログイン情報を作る（行が無い場合は空の設定）
	 * @param context
	 * @param c getUserData()のCursor
	 * @return ログイン情報
	 */
	public static LoginSetting convertCursorToLoginSetting(Context context, Cursor c){
		String mail = "", pass = "", key = "";
		boolean mail_save = false, pass_save = false;

		// Only the first row is read. With no cursor or no row, the empty strings and false flags
		// above still yield a login setting.
		if(c != null && c.moveToNext()){
			mail = nvl(c.getString(PapyDBAdapter.USER_NO_MAIL));
			pass = nvl(c.getString(PapyDBAdapter.USER_NO_PASS));
			key = nvl(c.getString(PapyDBAdapter.USER_NO_KEY));
			// Only a stored 1 counts as saved, so 0 or any other value reads as false.
			mail_save = c.getInt(PapyDBAdapter.USER_NO_MAIL_SAVE) == 1;
			pass_save = c.getInt(PapyDBAdapter.USER_NO_PASS_SAVE) == 1;
		}
		return PapyLoginSettingManager.makeLoginSetting(context, mail, pass, key, mail_save, pass_save);
	}

	/**
	 * Maps null column values to empty strings, so makeLoginSetting always receives non-null text.
	 */
	private static String nvl(String s){
		return (s == null) ? "" : s;
	}

	// 書棚の順序を一つ上げる（DBはopen済み）
	public boolean upShelfOrder(PapyDBAdapter db_adapter, int shelf_id){
		return db_adapter.upShelfOrder(shelf_id);
	}

	// 書棚の順序を一つ下げる（DBはopen済み）
	public boolean downShelfOrder(PapyDBAdapter db_adapter, int shelf_id){
		return db_adapter.downShelfOrder(shelf_id);
	}

	// 書棚名を変更する（DBはopen済み）
	public boolean updateShelfName(PapyDBAdapter db_adapter, int shelf_id, String shelf_name){
		return db_adapter.updateShelfName(shelf_id, shelf_name);
	}
}
