/*
 * Stores and retrieves per-book and app state for a book reader: it tracks new books and
 * in-progress downloads as line lists in app-private files, and keeps history lists, tab and shelf
 * choices and last pages in shared preferences. The list methods all read through readBookList,
 * then either append a missing code or rewrite the whole file without it, so a code added through
 * these methods appears at most once. deleteBook ties the stores together: it clears both lists,
 * reads the book row to learn its extension, deletes the row, the read-history entry and the
 * files, then clears either the saved page or the viewer cache. checkDLEnd compares the size
 * recorded in the index data with the current resource size and drops the book from the download
 * list once the download is complete.
 */
package jp.co.renvelor.papylessapps.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.dalvozo.mcbook.MCBookViewer;
import jp.co.renvelor.papylessapps.common.PapyContentsResManager;
import jp.co.renvelor.papylessapps.common.PapylessCommClass;
import jp.co.renvelor.papylessapps.data.bookdata.BookData;
import jp.co.renvelor.papylessapps.data.sqlite.PapyDBAdapter;

/**
 * Keeps per-book state in three places: two plain-text list files in app-private storage (one book
 * code per line, UTF-8), the "co_renvelor_app_data" preferences, and the database reached through
 * PapyDBAdapter. Keys written here must match the keys read here, so rename them in pairs.
 */
public class PapyDataManager {
	private static final String TAG = PapyDataManager.class.getSimpleName();
	/**
	 * Both list files sit in the app's private files directory and are opened by bare name through
	 * openFileInput and openFileOutput, so these names must not contain path separators.
	 */
	private static final String FILE_NAME_NEW_BOOK_LIST = "papy_new_books";
	private static final String FILE_NAME_DL_BOOK_LIST = "papy_dl_books";

	/**
	 * Returns false when the book has no database row, but by then both list entries are already
	 * gone, so callers can't use false to mean nothing changed.
	 */
	public boolean deleteBook(Context context, PapyDBAdapter dbAdapter, String bookCode){
		
		Log.d( TAG, "deleteBook:" + bookCode );
		
		removeNowDLBookData(context, bookCode);
		
		removeNewBookData(context, bookCode);
		
		// The row is read before deletion because its extension decides which resource file and
		// which view state to clear below.
		Cursor cursor = dbAdapter.getBookData(bookCode);
		
		if( cursor == null ) return false;
		if( cursor.getCount()<1 ){
			cursor.close();
			return false;
		}
		
		// The row must be converted before the cursor is closed; convertCursorToBookData moves the
		// cursor itself.
		BookData data = convertCursorToBookData(cursor);
		
		cursor.close();
		dbAdapter.deleteBookData(bookCode, true);
		
		// 最近使った本を無効にする
		PapyDataManager.removeReadHistory(context, "read", bookCode);
		
		// 表紙ファイルを削除
		String fileName = bookCode + ".jpg";
		if( context.getFileStreamPath(fileName).exists() ){
			context.deleteFile( fileName );
			Log.d( TAG, "cover file delete:");
		}
		
		// 目次ファイルを削除
		fileName = bookCode + ".idx";
		if( context.getFileStreamPath(fileName).exists() ){
			context.deleteFile( fileName );
			Log.d( TAG, "index file delete:");
		}
		else {
			Log.d( TAG, "index file is nothing:" + fileName);
		}
		
		// リソースファイルを削除
		fileName = bookCode + "." + (data.getExt().equals("jpg") ? "res" : "epubx");
		if( context.getFileStreamPath(fileName).exists() ){
			context.deleteFile( fileName );
			Log.d( TAG, "res file delete:");
		}
		else {
			Log.d( TAG, "res file is nothing:" + fileName);
			// 想定した拡張子で見つからない場合は候補をすべて削除
			fileName = bookCode + ".res";
			if( context.getFileStreamPath(fileName).exists() ){
				context.deleteFile( fileName );
			}
			fileName = bookCode + ".epub";
			if( context.getFileStreamPath(fileName).exists() ){
				context.deleteFile( fileName );
			}
			fileName = bookCode + ".epubx";
			if( context.getFileStreamPath(fileName).exists() ){
				context.deleteFile( fileName );
			}
		}
		
		// 拡張でreadingデータを削除
		if( data.getExt().equals("jpg")){
			// 最後に見ていたページの記録を削除
			SharedPreferences sp = context.getSharedPreferences("co_renvelor_app_data", Context.MODE_PRIVATE);
			
			String prefName = "img_view_" + bookCode + "_last_page";
			if( sp.contains(prefName) ){
				Log.d( TAG, "last page delete res");
				SharedPreferences.Editor editor = sp.edit();
				editor.remove(prefName);
				editor.commit();
			}
		}
		else{
			// MCBVキャッシュを削除
			Log.d( TAG, "cache clear");
			int status = (int) MCBookViewer.clearCache(context, bookCode, true);
			// A cache-clear failure is only logged; the method still returns true because the row
			// and files are already gone.
			if( status == -1 ){
				Log.e( TAG, "cache clear error.status = " + status + ".");
			}
		}
		
		return true;
	}
	
	/**
	 * Reads only the first row and returns null when the cursor has no further row; column order 0
	 * to 11 must match the query that produced the cursor.
	 */
	public static BookData convertCursorToBookData(Cursor c){

		String bookCode = "",
				title = "",
				ext = "",
				description = "",
				regist_date = "",
				update_date = "",
				user_id = "",
				author_kana = "",
				view_type = "";
		int openlr = 0,
				page_max = 0,
				flg_new = 0;
		
		BookData data = null;
		
		while (c.moveToNext()) {
			bookCode = c.getString(0);
			title = c.getString(1);
			ext = c.getString(2);
			openlr = c.getInt(3);
			page_max = c.getInt(4);
			description = c.getString(5);
			regist_date = c.getString(6);
			update_date = c.getString(7);
			flg_new = c.getInt(8);
			user_id = c.getString(9);
			author_kana = c.getString(10);
			view_type = c.getString(11);
			// The new flag is stored as an int, and only the value 1 counts as new; any other
			// value, including 2, becomes false.
			data = new BookData(bookCode, title, ext, openlr, page_max, description, regist_date, update_date, flg_new == 1, user_id, author_kana, view_type);
			break;
		}
		
		return data;
	}
	
	/**
	 * 新着本管理ファイル(text)からbookコードの配列を取得する
	 * @param context
	 * @return bookコードの配列
	 */
	public ArrayList<String> getNewBookArray(Context context){
		return readBookList(context, FILE_NAME_NEW_BOOK_LIST);
	}

	/**
	 * bookコード管理ファイル(text)からbookコードの配列を取得する
	 * @param context
	 * @param fileName 管理ファイル名
	 * @return bookコードの配列
	 */
	private ArrayList<String> readBookList(Context context, String fileName){

		ArrayList<String> books = new ArrayList<String>(10);
		
		try{

			if( context.getFileStreamPath(fileName).exists() ){
				InputStream inputStream = context.openFileInput( fileName );
				try{
					BufferedReader reader = new BufferedReader( new InputStreamReader( inputStream, "UTF-8" ) );
					String line;
					while( (line = reader.readLine()) != null){
						// Blank lines are dropped, so a trailing newline or an emptied file yields
						// no empty codes.
						if( line.length() < 1 ){
							continue;
						}
						books.add(line);
					}
				}finally{
					// Closing the underlying stream is enough here; the reader wraps it and holds
					// nothing that needs flushing.
					inputStream.close();
				}
			}
		}catch( FileNotFoundException e ){
			e.printStackTrace();
			return null;
		}catch( UnsupportedEncodingException e ){
			e.printStackTrace();
			return null;
		}catch( IOException e ){
			e.printStackTrace();
			return null;
		}

		return books;
	}

	/**
	 * 新着文書を新着本管理ファイルに登録する
	 * @param context
	 * @param bookCode
	 * @return true:成功、false:失敗
	 */
	public boolean saveNewBookData(Context context, String bookCode){
		Log.d( TAG, "saveNewBookData:" + bookCode);
		ArrayList<String> newBooks = getNewBookArray(context);
		
		String newBook;
		
		if( newBooks == null ) return false;
		
		// The contains check keeps the append-only file free of duplicates when a code is
		// registered twice.
		if( newBooks.contains(bookCode) ){
			return true;
		}
		
		try{
			// MODE_APPEND adds the line after the existing content; MODE_PRIVATE here would wipe
			// every other entry.
			FileOutputStream outputStream = context.openFileOutput( FILE_NAME_NEW_BOOK_LIST, Context.MODE_APPEND );
			PrintWriter writer = new PrintWriter( new OutputStreamWriter( outputStream, "UTF-8" ) );
			newBook = bookCode + "\n";
			writer.append(newBook);
			// Closing the writer flushes the buffered line; without it the append could be lost.
			writer.close();
			outputStream.close();
		}catch( FileNotFoundException e ){
			Log.e( TAG, "saveNewBookData:FileOutputStream error");
			e.printStackTrace();
		}catch( UnsupportedEncodingException e ){
			Log.e( TAG, "saveNewBookData:OutputStreamWriter error");
			e.printStackTrace();
		}catch( IOException e ){
			Log.e( TAG, "saveNewBookData:FileOutputStream close error");
			e.printStackTrace();
		}
		
		return true;
	}

	/**
	 * 新着文書を新着本管理ファイルから削除する
	 * @param context
	 * @param bookCode
	 * @return true:成功、false:失敗
	 */
	public boolean removeNewBookData(Context context, String bookCode){
		Log.d( TAG, "removeNewBookData:" + bookCode);
		ArrayList<String> newBooks = getNewBookArray(context);
		
		if( newBooks == null ) return false;
		// A code not present returns true without rewriting, so repeated removals cost only a
		// read.
		if( !newBooks.contains(bookCode) ){
			// 削除済
			return true;
		}
		
		String writeData = "";
		String thisBook = "";
		// Every line equal to the code is skipped, so duplicates written by other means are
		// removed too; for example, list "A,B,A" with code "A" leaves just "B".
		for( int i=0; i<newBooks.size(); i++ ){
			thisBook = newBooks.get(i);
			if( thisBook.equals(bookCode) ){
				// 削除
				Log.e( TAG, "exception:" + bookCode);
			}
			else{
				// 残す
				writeData += thisBook + "\n";
			}
		}
		
		try{
			// MODE_PRIVATE truncates the file, so the whole remaining list is rewritten in one go.
			FileOutputStream outputStream = context.openFileOutput( FILE_NAME_NEW_BOOK_LIST, Context.MODE_PRIVATE );
			PrintWriter writer = new PrintWriter( new OutputStreamWriter( outputStream, "UTF-8" ) );
			writer.write( writeData );
			writer.close();
			outputStream.close();
		}catch( FileNotFoundException e ){
			Log.e( TAG, "removeNewBookData:FileOutputStream error");
			e.printStackTrace();
		}catch( UnsupportedEncodingException e ){
			Log.e( TAG, "removeNewBookData:OutputStreamWriter error");
			e.printStackTrace();
		}catch( IOException e ){
			Log.e( TAG, "removeNewBookData:FileOutputStream close error");
			e.printStackTrace();
		}
		
		return true;
	}
	
	/**
	 * アプリ設定値：表示しているタブIDを保存
	 * @param tabId
	 */
	public static void saveLastTabID(Context context, int tabId){
		SharedPreferences sp = context.getSharedPreferences("co_renvelor_app_data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		
		editor = sp.edit();
		
		Log.d( TAG, "save_last_tab=" + tabId );
		editor.putInt("tab_data_last_page", tabId);
		
		editor.commit();
	}
	
	/**
	 * アプリ設定値：表示していたタブIDを取得
	 * @return tabId
	 */
	public static int getLastTabID(Context context){
		Log.d( TAG, "getLastTabID:" );
		SharedPreferences sp = context.getSharedPreferences("co_renvelor_app_data", Context.MODE_PRIVATE);
		// Defaults to the free tab when nothing has been saved.
		int last_page = sp.getInt("tab_data_last_page", PapylessCommClass.TAB_ID_FREE);
		Log.d( TAG, "last_tab=" + last_page );
		return last_page;
	}
	
	
	/**
	 * アプリ設定値：起動画面に設定しているタブIDを保存
	 * @param tabId
	 */
	public static void saveStartTabSetting(Context context, int tabId){
		SharedPreferences sp = context.getSharedPreferences("co_renvelor_app_data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		
		editor = sp.edit();
		
		Log.d( TAG, "top_setting=" + tabId );
		editor.putInt("tab_data_start_page_setting", tabId);
		
		editor.commit();
	}
	
	/**
	 * アプリ設定値：起動時に表示するように設定しているタブIDを取得
	 * @return tabId
	 */
	public static int getStartTabSetting(Context context){
		Log.d( TAG, "getStartTabSetting:" );
		SharedPreferences sp = context.getSharedPreferences("co_renvelor_app_data", Context.MODE_PRIVATE);
		// Defaults to the tatecomi tab when nothing has been saved.
		int top_setting = sp.getInt("tab_data_start_page_setting", PapylessCommClass.ST_TAB_ID_TATECOMI);
		Log.d( TAG, "top_setting=" + top_setting );
		return top_setting;
	}
	
	/**
	 * アプリ設定値：本棚画面：表示しているシェルフIDを保存
	 * @param shelfId
	 */
	public static void saveLastShelfID(Context context, int shelfId){
		SharedPreferences sp = context.getSharedPreferences("co_renvelor_app_data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		
		editor = sp.edit();
		
		Log.d( TAG, "save_last_page=" + shelfId );
		editor.putInt("bookshelf_data__last_page", shelfId);
		
		editor.commit();
	}
	
	/**
	 * アプリ設定値：本棚画面：表示していたシェルフIDを取得
	 * @return shelfId
	 */
	public static int getLastShelfID(Context context){
		Log.d( TAG, "getLastShelfPage:" );
		SharedPreferences sp = context.getSharedPreferences("co_renvelor_app_data", Context.MODE_PRIVATE);
		// With nothing saved the first shelf ID, 0, is returned.
		int last_page = sp.getInt("bookshelf_data__last_page", 0);
		Log.d( TAG, "last_page=" + last_page );
		return last_page;
	}

	/**
	 * アプリ設定値：ダウンロードした本の情報を最近してしたリストに追加する
	 * @param bookCode
	 * @return true:成功、false:失敗
	 */
	public static boolean addReadHistory(Context context, String uniqueCode, String bookCode){
		return writeBookHistory(context, uniqueCode, bookCode, 1);
	}
	
	/**
	 * アプリ設定値：ダウンロードした本の情報を最近してしたリストから削除する
	 * @param bookCode
	 * @return true:成功、false:失敗
	 */
	public static boolean removeReadHistory(Context context, String uniqueCode, String bookCode){
		return writeBookHistory(context, uniqueCode, bookCode, -1);
	}
	
	/**
	 * Rebuilds a comma-separated list: on add, the given code goes first and older codes follow;
	 * on remove, the code is just left out. Only "download" and "read" are accepted; any other
	 * value returns false without writing.
	 */
	private static boolean writeBookHistory(Context context, String uniqueCode, String bookCode, int division){
		
		if( !uniqueCode.equals("download") && !uniqueCode.equals("read") ) {
			return false;
		}
		
		SharedPreferences sp = context.getSharedPreferences("co_renvelor_app_data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		
		editor = sp.edit();
		
		// The list is read before editing so the new value replaces, rather than merges with, the
		// stored string.
		String[] books = getBookHistory(context, uniqueCode);
		
		String prefArray = bookCode + ",";
		
		// A division of -1 means remove, so the list starts empty instead of with the given code.
		if( division == -1  ) {
			prefArray = "";
		}
		
		if( books.length >= 1 ){
			for( int i=0; i<books.length; i++ ){
				String oldBookCode = books[i];
				if( oldBookCode.length() < 1 ) continue;
				// Dropping the old copy of the code keeps it from appearing twice; for example,
				// adding "b" to "a,b,c," stores "b,a,c," and removing "b" stores "a,c,".
				if( oldBookCode.equals( bookCode ) ) continue;
				
				// Only old entries at indices 0 to 20 are considered, so an add stores at most 22
				// codes and a remove at most 21.
				if( i > 20 ) break;
				// Each code is followed by a comma, including the last, which getBookHistory
				// relies on.
				prefArray += oldBookCode + ",";
			}
		}
		
		Log.d( TAG, "save_history=" + uniqueCode + "," + bookCode );
		
		String key = 
			uniqueCode.equals("download") ? 
				"bookhistory_data__download" :
				"bookhistory_data__read";

		editor.putString(key, prefArray);
		editor.commit();
		
		return true;
	}
	
	/**
	 * アプリ設定値：保持しているリストを消す
	 * @param context
	 * @return
	 */
	public static boolean clearBookHistory(Context context, String uniqueCode){
		if( !uniqueCode.equals("download") && !uniqueCode.equals("read") ) {
			return false;
		}
		
		SharedPreferences sp = context.getSharedPreferences("co_renvelor_app_data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		
		editor = sp.edit();
		
		String key = 
				uniqueCode.equals("download") ? 
					"bookhistory_data__download" :
					"bookhistory_data__read";

		// An empty string rather than removing the key; getBookHistory treats both the same and
		// returns an empty array.
		editor.putString(key, "");
		editor.commit();
		
		return true;
	}
	
	/**
	 * アプリ設定値：保存されているリストを取得する
	 * @return bookコードの配列
	 */
	public static String[] getBookHistory(Context context, String uniqueCode){
		
		if( !uniqueCode.equals("download") && !uniqueCode.equals("read") ) {
			return new String[0];
		}
		
		SharedPreferences sp = context.getSharedPreferences("co_renvelor_app_data", Context.MODE_PRIVATE);
		String key = 
				uniqueCode.equals("download") ? 
					"bookhistory_data__download" :
					"bookhistory_data__read";
		
		String seve_data = sp.getString(key, "");
		
		// A stored value without a comma returns an empty array; values written by
		// writeBookHistory always end in a comma.
		if( seve_data.length() < 1 ) return new String[0];
		
		if( seve_data.indexOf(",") == -1 ) return new String[0];
		
		// split drops trailing empty strings, so "a,b," yields two codes, not three.
		return seve_data.split(",");
	}
	
	/**
	 * アプリ設定値：最後に見ていたページを保存
	 * @param last_page
	 */
	public static void saveLastPage(Context context, String bookCode, int last_page){
		SharedPreferences sp = context.getSharedPreferences("co_renvelor_app_data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		
		editor = sp.edit();
		
		Log.d( TAG, "save_last_page=" + last_page );
		// The key embeds the book code, so each book has its own entry; deleteBook builds the same
		// key to remove it.
		editor.putInt("img_view_" + bookCode + "_last_page", last_page);
		
		editor.commit();
	}
	
	/**
	 * アプリ設定値：最後に見ていたページを取得
	 * @return last_page
	 */
	public static int getLastPage(Context context, String bookCode, int maxPage, int openStyle){
		Log.d( TAG, "getLastPage:" + bookCode + "," + maxPage + "," + openStyle );
		SharedPreferences sp = context.getSharedPreferences("co_renvelor_app_data", Context.MODE_PRIVATE);
		// -1 is the "nothing saved" marker, so a page saved as -1 is treated as unsaved.
		int last_page = sp.getInt("img_view_" + bookCode + "_last_page", -1);
		
		if(last_page == -1){
			// With no saved page, an openStyle of 1 starts at page 0. Any other value starts at
			// maxPage.
			last_page = (openStyle == 1) ? 0 : maxPage;
		}
		Log.d( TAG, "last_page=" + last_page );
		return last_page;
	}

	/**
	 * アプリ設定値：ビューワの読み方向
	 * @param direction 
	 */
	public static void saveReadDirection(Context context, String direction){
		SharedPreferences sp = context.getSharedPreferences("co_renvelor_app_data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		
		editor = sp.edit();
		
		editor.putString("read_direction", direction);
		
		editor.commit();
	}
	
	/**
	 * アプリ設定値：ビューワの読み方向
	 * @return direction
	 */
	public static String getReadDirection(Context context){
		SharedPreferences sp = context.getSharedPreferences("co_renvelor_app_data", Context.MODE_PRIVATE);
		// With nothing saved, "lateral" is returned.
		return sp.getString("read_direction", "lateral");
	}

	/**
	 * 一時的なユーザーコードの保存
	 * @param usc1
	 */
	public static void saveTmpUSC(Context context, String usc1){
		// This value lives in a separate preferences file from the rest of the app settings, so
		// clearing one file leaves the other intact.
		SharedPreferences sp = context.getSharedPreferences("co_renvelor_usc_data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		
		editor = sp.edit();
		
		editor.putString("tmp_usc1", usc1);
		
		editor.commit();
	}
	
	/**
	 * 一時的なユーザーコードの取得
	 * @return String usc1
	 */
	public static String getTmpUSC(Context context){
		SharedPreferences sp = context.getSharedPreferences("co_renvelor_usc_data", Context.MODE_PRIVATE);
		return sp.getString("tmp_usc1", "lateral");
	}
	/**
	 * 現在ダウンロード中のbookコードの配列を取得する
	 * @param context
	 * @return bookコードの配列
	 */
	public ArrayList<String> getNowDLBookArray(Context context){
		// Same null-versus-empty contract as getNewBookArray, read from the download list file.
		return readBookList(context, FILE_NAME_DL_BOOK_LIST);
	}

	/**
	 * ダウンロード中の文書をDL中管理ファイルに登録する
	 * @param context
	 * @param bookCode
	 * @return true:成功、false:失敗
	 */
	public boolean saveNowDLBookData(Context context, String bookCode){
		Log.d( TAG, "dlNewBookData:" + bookCode);
		ArrayList<String> nowBooks = getNowDLBookArray(context);
		
		String nowBook;
		
		if( nowBooks == null ) return false;
		
		if( nowBooks.contains(bookCode) ){
			return true;
		}
		
		try{
			FileOutputStream outputStream = context.openFileOutput( FILE_NAME_DL_BOOK_LIST, Context.MODE_APPEND );
			PrintWriter writer = new PrintWriter( new OutputStreamWriter( outputStream, "UTF-8" ) );
			nowBook = bookCode + "\n";
			writer.append(nowBook);
			writer.close();
			outputStream.close();
		}catch( FileNotFoundException e ){
			Log.e( TAG, "saveNowDLBookData:FileOutputStream error");
			e.printStackTrace();
		}catch( UnsupportedEncodingException e ){
			Log.e( TAG, "saveNowDLBookData:OutputStreamWriter error");
			e.printStackTrace();
		}catch( IOException e ){
			Log.e( TAG, "saveNowDLBookData:FileOutputStream close error");
			e.printStackTrace();
		}
		
		return true;
	}

	/**
	 * DLを終えた文書をDL中管理ファイルから削除する
	 * @param context
	 * @param bookCode
	 * @return true:成功、false:失敗
	 */
	public boolean removeNowDLBookData(Context context, String bookCode){
		Log.d( TAG, "removeNowDLBookData:" + bookCode);
		ArrayList<String> nowBooks = getNowDLBookArray(context);
		
		if( nowBooks == null ) return false;
		if( !nowBooks.contains(bookCode) ){
			// 削除済
			return true;
		}
		
		String writeData = "";
		String thisBook = "";
		for( int i=0; i<nowBooks.size(); i++ ){
			thisBook = nowBooks.get(i);
			if( thisBook.equals(bookCode) ){
				// 削除
				Log.d( TAG, "exception:" + bookCode);
			}
			else{
				// 残す
				writeData += thisBook + "\n";
			}
		}
		
		try{
			FileOutputStream outputStream = context.openFileOutput( FILE_NAME_DL_BOOK_LIST, Context.MODE_PRIVATE );
			PrintWriter writer = new PrintWriter( new OutputStreamWriter( outputStream, "UTF-8" ) );
			writer.write( writeData );
			writer.close();
			outputStream.close();
		}catch( FileNotFoundException e ){
			Log.e( TAG, "removeNowDLBookData:FileOutputStream error");
			e.printStackTrace();
		}catch( UnsupportedEncodingException e ){
			Log.e( TAG, "removeNowDLBookData:OutputStreamWriter error");
			e.printStackTrace();
		}catch( IOException e ){
			Log.e( TAG, "removeNowDLBookData:FileOutputStream close error");
			e.printStackTrace();
		}
		
		return true;
	}


	/**
	 * 指定の文書がダウンロード中かどうかを返す
	 * @param context
	 * @return true:ダウンロード中
	 */
	public boolean checkDLContinue(Context context, String bookCode){
		ArrayList<String> list = getNowDLBookArray(context);
		// An unreadable list counts as not downloading.
		if( list != null && list.contains( bookCode ) ){
			return true;
		}
		return false;
	}

	/**
	 * DL中管理ファイルを空にする
	 * @param context
	 * @return
	 */
	public boolean forceDLEnd( Context context ){
		Log.d( TAG, "forceDLEnd.");
		ArrayList<String> nowBooks = getNowDLBookArray(context);

		if( nowBooks == null ) return true;
		if( nowBooks.isEmpty() ) return true;

		try{
			FileOutputStream outputStream = context.openFileOutput( FILE_NAME_DL_BOOK_LIST, Context.MODE_PRIVATE );
			PrintWriter writer = new PrintWriter( new OutputStreamWriter( outputStream, "UTF-8" ) );
			writer.write( "" );
			writer.close();
			outputStream.close();
		}catch( FileNotFoundException e ){
			Log.e( TAG, "removeNowDLBookData:FileOutputStream error");
			e.printStackTrace();
		}catch( UnsupportedEncodingException e ){
			Log.e( TAG, "removeNowDLBookData:OutputStreamWriter error");
			e.printStackTrace();
		}catch( IOException e ){
			Log.e( TAG, "removeNowDLBookData:FileOutputStream close error");
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * DLが終了してるかチェックする
	 * @param context
	 * @return
	 */
	public boolean checkDLEnd( Context context, String bookCode ){
		Log.d( TAG, "checkDLEnd.");
		PapyContentsResManager pcrManager = new PapyContentsResManager();

		int totalIdxSize = pcrManager.getResFileSizeFromIdxdata( context, bookCode );
		// An index size of 0 or less means the expected size is unknown, so the download can't be
		// judged complete.
		if( totalIdxSize < 1){
			Log.d( TAG, "checkDLEnd:total idx size is 0.");
			return false;
		}
		
		int currentSize = pcrManager.getResFileSize( context, bookCode );

		// Equal or larger current sizes count as finished, so a file that grew past the recorded
		// size also ends the download.
		if( totalIdxSize > currentSize ){

			Log.d( TAG, "checkDLEnd:." + currentSize + "<" + totalIdxSize );
		}
		else {

			Log.d( TAG, "checkDLEnd:DL finished." );
			removeNowDLBookData(context, bookCode);
			return true;
		}

		return false;
	}

	/**
	 * IdxファイルにResデータのサイズが記録されているかチェックする
	 * @param context
	 * @return
	 */
	public boolean existsContentsIdxFile( Context context, String bookCode ){
		Log.d( TAG, "existsContentsIdxFile.");
		PapyContentsResManager pcrManager = new PapyContentsResManager();
		int totalIdxSize = pcrManager.getResFileSizeFromIdxdata( context, bookCode );
		Log.d( TAG, "existsContentsIdxFile:size=" + totalIdxSize );
		if( totalIdxSize < 1){
			return false;
		}
		return true;
	}


	/**
	 * DBからリレーションデータを取得する
	 * @param dbAdapter
	 * @return
	 */
	public HashMap<Integer, String[]> getAllRelationData( PapyDBAdapter dbAdapter ){
		Log.d( TAG, "getAllRelationData");
		return dbAdapter.getAllRelationData();
	}
	
}
