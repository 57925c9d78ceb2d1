/*
 * Keeps the app's local SQLite store of bookshelves, books, per-shelf book order lists and a
 * single login-user row, and exposes the Cursor and update calls the rest of the app uses on it.
 * An instance must be opened with open() before any query, because every method works on the db
 * field that open() fills. Shelves carry a sort number that the move, add and delete paths keep
 * renumbered as 0..n-1. Book placement is stored as one comma-terminated id string per shelf, such
 * as "b,a,", which the relation methods parse and rebuild instead of using one row per book.
 * Deleting a book or shelf walks these strings to keep every book on some shelf.
 */
package jp.co.renvelor.papylessapps.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.game.rentaapps.R;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import jp.co.renvelor.papylessapps.setting.LoginSetting;
import jp.co.renvelor.papylessapps.setting.PapyLoginSettingManager;

public class PapyDBAdapter{
	private static final String TAG = PapyDBAdapter.class.getSimpleName();
	/**
	 * Set only by open() and released through close(); each query and update method needs it to be
	 * non-null.
	 */
	protected SQLiteDatabase db;
	private PapyDBHelper dbHelper;
	/**
	 * Shared "yyyy-MM-dd HH:mm:ss" formatter for registration dates; onUpgrade also reads it,
	 * which works because the constructor sets it before open() can trigger an upgrade.
	 */
	private SimpleDateFormat dateFormat;

	// *******************************
	// Shelf Table Info
	// *******************************
	private static final String SHELF_TABLE_NAME = "t_shelf";
	protected static final String SHELF_COL_ID = "_id";// book shelf id 
	protected static final String SHELF_COL_NAME = "s_name";// book shelf name text
	protected static final String SHELF_COL_REGIST_DATE = "s_regist_date";
	/**
	 * Display order of shelves; resortBookshelfOrder keeps it contiguous from 0 for the shelf
	 * shown first.
	 */
	protected static final String SHELF_COL_SORT_NO = "s_sort_no";// sort no : 0 ==> top
	
	/**
	 * Column positions for full-table shelf queries, matching the column order of the CREATE TABLE
	 * below and the explicit list in getShelfData.
	 */
	private static final int SHELF_NO_ID = 0;
	private static final int SHELF_NO_NAME = 1;
	private static final int SHELF_NO_REGIST_DATE = 2;
	private static final int SHELF_NO_SORTNO = 3;
	
	// *******************************
	// Book Table Info
	// *******************************
	private static final String BOOK_TABLE_NAME = "t_book";

	protected static final String BOOK_COL_ID = "_id";// prd_id
	protected static final String BOOK_COL_TITLE = "b_title";// book title
	protected static final String BOOK_COL_EXT = "b_ext";// file extend
	protected static final String BOOK_COL_OPENLR = "b_openlr";// open key
	protected static final String BOOK_COL_MAXPAGE = "b_max_page";// max page
	protected static final String BOOK_COL_DESCRIPTION = "b_description";// descrirption
																			// book
	protected static final String BOOK_COL_REGIST_DATE = "b_regist_date";// resigt date
	protected static final String BOOK_COL_UPDATE_DATE = "b_update_date";// update date
	protected static final String BOOK_COL_NEW = "b_new";// new book is 1
	protected static final String BOOK_COL_UID = "b_user_id";// user id
	protected static final String BOOK_COL_RENTAL_END = "b_rental_end";// rental period
	protected static final String BOOK_COL_VIEW_TYPE = "b_view_type";// view type

	//for cursor index
	public static final int BOOK_NO_ID = 0;
	/**
	 * Positions match both the column list built in getBookData and the table's declared column
	 * order, so they serve getAllBooks cursors too.
	 */
	public static final int BOOK_NO_TITLE = 1;
	public static final int BOOK_NO_EXT = 2;
	public static final int BOOK_NO_OPENLR = 3;
	public static final int BOOK_NO_MAX_PAGE = 4;
	public static final int BOOK_NO_DESCRIPTION = 5;
	public static final int BOOK_NO_REGIST_DATE = 6;
	public static final int BOOK_NO_UPDATE_DATE = 7;
	public static final int BOOK_NO_NEW = 8;
	public static final int BOOK_NO_UID = 9;
	public static final int BOOK_NO_RENTAL_END = 10;
	public static final int BOOK_VIEW_TYPE = 11;
	// *******************************
	// Book Relation Info
	// *******************************
	private static final String RELATION_TABLE_NAME = "t_book_relation";
	/**
	 * The relation key is the shelf id, so a shelf has at most one relation row holding all its
	 * books.
	 */
	private static final String RELATION_COL_SHELFNO = "_id";// shelf id
	/**
	 * Comma-separated product ids, each followed by a comma, e.g. "b,a,"; the first entry is the
	 * one shown first.
	 */
	private static final String RELATION_COL_ORDER_LIST = "r_order_list";// book order list

	/**
	 * Positions match the relation table's two declared columns.
	 */
	public static final int RELATION_NO_SHELFNO = 0;
	public static final int RELATION_NO_ORDER_LIST = 1;

	// *******************************
	// User Info
	// *******************************
	private static final String USER_TABLE_NAME = "t_user";
	protected static final String USER_COL_ID = "_id";
	protected static final String USER_COL_MAIL = "mail";
	protected static final String USER_COL_PASS = "pass";
	protected static final String USER_COL_KEY = "key";
	protected static final String USER_COL_MAIL_SAVE = "mail_save";
	protected static final String USER_COL_PASS_SAVE = "pass_save";
	
	/**
	 * Positions match the column list built in getUserData.
	 */
	public static final int USER_NO_ID = 0;
	public static final int USER_NO_MAIL = 1;
	public static final int USER_NO_PASS = 2;
	public static final int USER_NO_KEY = 3;
	public static final int USER_NO_MAIL_SAVE = 4;
	public static final int USER_NO_PASS_SAVE = 5;

	private static final String DB_NAME = "papyappdb";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as oldVersion.
	 */
	private static final int DB_VERSION = 3;

	/**
	 * Creates the schema on first open and migrates older schemas; it needs the Context for string
	 * resources, the private files directory and SharedPreferences.
	 */
	private class PapyDBHelper extends SQLiteOpenHelper{

		private Context mContext;
		public PapyDBHelper(Context context){
			super(context, DB_NAME, null, DB_VERSION);
			mContext = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db){

			// *******************************
			// Create Shelf Table
			// *******************************
			String sql = "CREATE TABLE " + SHELF_TABLE_NAME + " ("
					+ SHELF_COL_ID + " INTEGER PRIMARY KEY  AUTOINCREMENT not null, "
					+ SHELF_COL_NAME + " TEXT not null, "
					+ SHELF_COL_REGIST_DATE + " DATE, "
					+ SHELF_COL_SORT_NO + " INTEGER"
					+ ");";
			db.execSQL(sql);

			// *******************************
			// Create Book Table
			// *******************************
			sql = "CREATE TABLE " + BOOK_TABLE_NAME + " (" + BOOK_COL_ID
					+ " TEXT PRIMARY KEY not null, " + BOOK_COL_TITLE
					+ " String not null, " + BOOK_COL_EXT + " String, "
					+ BOOK_COL_OPENLR + " INTEGER, " + BOOK_COL_MAXPAGE
					+ " INTEGER, " + BOOK_COL_DESCRIPTION + " String, "
					+ BOOK_COL_REGIST_DATE + " DATE, " + BOOK_COL_UPDATE_DATE
					+ " DATE, " + BOOK_COL_NEW + " INTEGER, " + BOOK_COL_UID
					+ " String, " + BOOK_COL_RENTAL_END + " DATE, "
					+ BOOK_COL_VIEW_TYPE + " TEXT"
					+ ");";
			db.execSQL(sql);

			// *******************************
			// Create Relation Table
			// *******************************
			sql = "CREATE TABLE " + RELATION_TABLE_NAME + " ( "
					+ RELATION_COL_SHELFNO + " INTEGER not null, "
					+ RELATION_COL_ORDER_LIST + " String not null, "
					+ "PRIMARY KEY (" + RELATION_COL_SHELFNO + ")" + ");";

			db.execSQL(sql);

			// *******************************
			// create default shelf
			// *******************************
			ContentValues values = new ContentValues(2);
			// A fresh install starts with two shelves at sort numbers 0 and 1; with AUTOINCREMENT
			// on an empty table they receive ids 1 and 2, and deleteShelfData refuses ids up to 1.
			values.put(SHELF_COL_NAME, mContext.getString(R.string.com_main_shelfname));
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			values.put(SHELF_COL_REGIST_DATE, sdf.format(new Date()));
			values.put(SHELF_COL_SORT_NO, 0);
			
			db.insert(SHELF_TABLE_NAME, null, values);

			
			// *******************************
			// create default shelf2
			// *******************************
			values = new ContentValues(2);
			values.put(SHELF_COL_NAME, mContext.getString(R.string.com_new_shelf));
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			values.put(SHELF_COL_REGIST_DATE, sdf.format(new Date()));
			values.put(SHELF_COL_SORT_NO, 1);
			
			db.insert(SHELF_TABLE_NAME, null, values);

			
			// *******************************
			// Create User Table
			// *******************************
			sql = "CREATE TABLE " + USER_TABLE_NAME + " ("
					+ USER_COL_ID + " INTEGER PRIMARY KEY  AUTOINCREMENT not null, "
					+ USER_COL_MAIL + " TEXT, "
					+ USER_COL_PASS + " TEXT, "
					+ "'"+USER_COL_KEY+"' TEXT, "
					+ USER_COL_MAIL_SAVE + " INTERGER, "
					+ USER_COL_PASS_SAVE + " INTERGER"
					+ ");";
			db.execSQL(sql);
			

			// *******************************
			// create default user data
			// *******************************
			values = new ContentValues(6);
			// The user table holds exactly one row with id 1; updateUserData and getUserData
			// address only that id.
			values.put(USER_COL_ID, 1);
			values.put(USER_COL_MAIL, "");
			values.put(USER_COL_PASS, "");
			values.put(USER_COL_KEY, "");
			values.put(USER_COL_MAIL_SAVE, 0);
			values.put(USER_COL_PASS_SAVE, 0);
			
			db.insert(USER_TABLE_NAME, null, values);
			


		}

		/**
		 * The steps are cumulative: a version 1 database runs the first block and then the view
		 * type step.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
			// Only a version 1 database lacks the second default shelf and the user table, so
			// those are added here before the shared version-below-3 step.
			if(oldVersion == 1){
				Log.d(TAG,"DB version up 1");
				
				// 2.1.0へのappのversion up file出力
				try{
					// Writes the text "2.1.0" into a private app file; write failures are only
					// printed so the migration still continues.
					FileOutputStream txtStream = mContext.openFileOutput("papy_app_ver_up", Context.MODE_PRIVATE);
					
					PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(txtStream,"UTF-8"));
					printWriter.print("2.1.0");
		            printWriter.close();
		            txtStream.close();
		        } catch(FileNotFoundException e){
		            e.printStackTrace();
		        } catch(UnsupportedEncodingException e){
		            e.printStackTrace();
		        } catch(IOException e){
		            e.printStackTrace();
		        }
				
				
				ContentValues values;
				
				// *******************************
				// create default shelf2
				// *******************************
				values = new ContentValues(2);
				values.put(SHELF_COL_NAME, mContext.getString(R.string.com_new_shelf));
				// Uses the adapter's formatter rather than a local one; see the note on the
				// dateFormat field.
				values.put(SHELF_COL_REGIST_DATE, dateFormat.format(new Date()));
				values.put(SHELF_COL_SORT_NO, 1);
				
				db.insert(SHELF_TABLE_NAME, null, values);

				
				// *******************************
				// Create User Table
				// *******************************
				String sql = "CREATE TABLE " + USER_TABLE_NAME + " ("
						+ USER_COL_ID + " INTEGER PRIMARY KEY  AUTOINCREMENT not null, "
						+ USER_COL_MAIL + " TEXT, "
						+ USER_COL_PASS + " TEXT, "
						+ "'"+USER_COL_KEY+"' TEXT, "
						+ USER_COL_MAIL_SAVE + " INTERGER, "
						+ USER_COL_PASS_SAVE + " INTERGER"
						+ ");";
				db.execSQL(sql);
				
				
				
				// *******************************
				// get from old setting file.
				// *******************************
				LoginSetting setData = PapyLoginSettingManager.getSettingData(mContext);
				
				// The saved settings are cleared only after getSettingData has copied them into
				// setData, so the values below still come from the old store.
				SharedPreferences pref = mContext.getSharedPreferences("papyLoginSetting", Context.MODE_PRIVATE);
				pref.edit().clear().commit();
				
				String userKey = setData.getKeyStr();
		    	// Booleans become 0/1 for the INTEGER-like save columns.
		    	int mailSave = (setData.getSaveId() == true?1:0); // 0:not save, 1:save
		    	int passSave = (setData.getSavePass() == true?1:0); // 0:not save, 1:save
		    	
		    	String userMail = "";
		    	// Mail and password are carried over only when their save flag was set; otherwise
		    	// the row keeps empty strings, matching a fresh install.
		    	if(mailSave == 1){
		    		userMail = setData.getIdEnc();
		    	}
		    	String userPass = "";
		    	if(passSave == 1){
		    		userPass = setData.getPassEnc();
		    	}
			
				// *******************************
				// create default user data
				// *******************************
				values = new ContentValues(6);
				values.put(USER_COL_ID, 1);
				values.put(USER_COL_MAIL, userMail);
				values.put(USER_COL_PASS, userPass);
				values.put(USER_COL_KEY, userKey);
				values.put(USER_COL_MAIL_SAVE, mailSave);
				values.put(USER_COL_PASS_SAVE, passSave);
				
				db.insert(USER_TABLE_NAME, null, values);
				
			}
			
			
			// Runs for both version 1 and version 2, so every upgraded database gains the view
			// type column that onCreate already includes.
			if(oldVersion < 3){
				// add book view type column.
				String sql = "alter table " + BOOK_TABLE_NAME + " add column " 
						+ BOOK_COL_VIEW_TYPE + " TEXT";
				db.execSQL(sql);
			}
		}

	}

	/**
	 * Opening is deferred; no database work happens until open() is called.
	 */
	public PapyDBAdapter(Context context){
		dbHelper = new PapyDBHelper(context);
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	}

	/**
	 * Returns this so construction and opening can be chained; the first call may run onCreate or
	 * onUpgrade.
	 */
	public PapyDBAdapter open(){
		db = dbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Closing the helper closes the database it handed out, so open() must be called again before
	 * further use.
	 */
	public void close(){
		dbHelper.close();
	}

	
	// *******************************
	// select user info
	// *******************************

	public boolean updateUserData(String userMail, String userPass, String userKey, int mailSave, int passSave){
		
		ContentValues values = new ContentValues(5);
		values.put(USER_COL_MAIL, userMail);
		values.put(USER_COL_PASS, userPass);
		values.put(USER_COL_KEY, userKey);
		values.put(USER_COL_MAIL_SAVE, mailSave);
		values.put(USER_COL_PASS_SAVE, passSave);
		
		// Always writes the single user row with id 1; the return value is true whatever the
		// update affected.
		String whereStr = USER_COL_ID + " = ?";
		String[] paramStr = new String[1];
		paramStr[0] = "1";
		
		db.update(USER_TABLE_NAME, values, whereStr, paramStr);
		return true;
		
	}
	

	/**
	 * Returns a cursor over the one user row, positioned before it; the caller must move it and
	 * close it.
	 */
	public Cursor getUserData(){

		String[] columns = { USER_COL_ID, USER_COL_MAIL, USER_COL_PASS, USER_COL_KEY,
							 USER_COL_MAIL_SAVE, USER_COL_PASS_SAVE
							};

		String selection = USER_COL_ID + " = ?";
		String[] selectionArgs = new String[1];
		selectionArgs[0] = "1";

		Cursor mCursor = db.query(USER_TABLE_NAME, columns, selection, selectionArgs, null, null, null, null);

		return mCursor;
	}
	
	
	// =========================================
	// 
	// select Book self info
	// 
	// =========================================

	public Cursor getAllShelfs(){
		Log.d(TAG, "getAllShelfs");
		// No ORDER BY, so rows come back in storage order; getShelfNum uses this only for
		// counting.
		Cursor mCursor = db.query(SHELF_TABLE_NAME, null, null, null, null, null, null);
		return mCursor;
	}

	/**
	 * The returned cursor's column positions follow the table definition, so SHELF_NO_* indices
	 * apply.
	 */
	public Cursor getAllShelfsSortOrder(boolean isUp){
		Log.d(TAG, "getAllShelfsSortOrder");
		
		if(isUp){
			// up order ==> 0 --> end
			return db.query(SHELF_TABLE_NAME, null, null, null, null, null, SHELF_COL_SORT_NO+" asc");
		}else{
			// down order ==> end --> 0
			return db.query(SHELF_TABLE_NAME, null, null, null, null, null, SHELF_COL_SORT_NO+" desc");
		}

	}

	/**
	 * Counts shelves by opening and closing a full cursor; returns 0 when the query gives no
	 * cursor.
	 */
	public int getShelfNum(){
		Cursor cursor = getAllShelfs();
		if(cursor != null){
			int shelfNum = cursor.getCount();
			Log.d(TAG,"shelf num = "+ shelfNum);
			cursor.close();
			return shelfNum;
		}else{
			Log.e(TAG,"shelf count is null");
			return 0;
		}
		
	}
	/**
	 * Renumbers sort numbers to 0..n-1 in current ascending order, writing only rows whose number
	 * differs; e.g. sort numbers 0, 2, 5 become 0, 1, 2, and two shelves tied at 1 become
	 * consecutive numbers in query order.
	 */
	private boolean resortBookshelfOrder(){
		
		Cursor shelfCur = getAllShelfsSortOrder(true); // must sort order. 0 or 1 ...
		if(shelfCur == null){
			// no shelf data
			return false;
		}
		
		int nowOrderNo = 0;
		int oldOrderNo = 0;
		int nowShelfID = 0;
		
		while(shelfCur.moveToNext()){
			// 
			// *******************************
			// check order is same.
			// *******************************
			nowShelfID = shelfCur.getInt(SHELF_NO_ID);
			oldOrderNo = shelfCur.getInt(SHELF_NO_SORTNO);
			// nowOrderNo is the position the shelf should hold; a mismatch with its stored number
			// triggers a single-row update.
			if(nowShelfID != 0 && nowOrderNo != oldOrderNo){
				Log.w(TAG,"resortBookshelfOrder"+nowShelfID+"order is different:"+nowOrderNo+"!="+oldOrderNo);
				updateShelfOrder(nowShelfID, nowOrderNo);
			}

			nowOrderNo++;
		}
		
		shelfCur.close();
		return true;
	}
	
	/**
	 * 対象のshelfの表示順を一つとなりと入れ替える。
	 * 2page目なら、1page目と入れ替えるといった具合
	 * @param shlfId
	 * @return
	 */
	public boolean upShelfOrder(int shlfId){
		// get shelf data
		Cursor sCursor = getShelfData(shlfId);
		// A shelf id with no row still yields a non-null cursor, so the moveToNext below is what
		// actually needs a row to exist.
		if(sCursor == null){
			// no data
			return false;
		}
		sCursor.moveToNext();
		
		int oldOrderNo = sCursor.getInt(SHELF_NO_SORTNO);
		
		sCursor.close();
		
		// Sort number 0 is already first, so there is nothing above to swap with.
		if(oldOrderNo <= 0){
			// no change
			return false;
		}
		
		// Walks every shelf and swaps only the two at oldOrderNo and oldOrderNo-1; e.g. moving the
		// shelf at 2 sets it to 1 and the shelf at 1 to 2.
		Cursor shelfCur = getAllShelfsSortOrder(true); // must sort order. 0 or 1 ...
		if(shelfCur == null){
			// no shelf data
			return false;
		}
		
		int nowOrderNo = 0;
		int nowShelfID = 0;
		
		while(shelfCur.moveToNext()){
			nowShelfID = shelfCur.getInt(SHELF_NO_ID);
			nowOrderNo = shelfCur.getInt(SHELF_NO_SORTNO);

			// Matching is by the stored sort number, so every shelf sharing that number is moved,
			// not just the one requested.
			if(nowOrderNo == oldOrderNo){
				// set now -1
				Log.d(TAG,"nowshelf-1:"+nowShelfID);
				updateShelfOrder(nowShelfID, nowOrderNo-1);
			}else if(nowOrderNo == oldOrderNo -1){
				// set old +1
				Log.d(TAG,"shelf + 1:"+nowShelfID);
				updateShelfOrder(nowShelfID, nowOrderNo+1);
			}

		}
		
		shelfCur.close();
		// Renumbering afterwards repairs gaps or ties the swap may leave.
		resortBookshelfOrder(); // 0～MAXまでの順番にすべて変更
		
		return true;
	}
	
	/**
	 * 対象のshelfの、表示順を一つとなりと入れ替える。
	 * 2page目なら、3page目と入れ替えるといった具合
	 * @param shlfId
	 * @return
	 */
	public boolean downShelfOrder(int shlfId){
		// get shelf data
		Cursor sCursor = getShelfData(shlfId);
		
		// As in upShelfOrder, a missing shelf shows up as an empty cursor rather than null.
		if(sCursor == null){
			// no data
			return false;
		}
		
		sCursor.moveToNext();
		
		int oldOrderNo = sCursor.getInt(SHELF_NO_SORTNO);
		
		sCursor.close();
		
		
		if(oldOrderNo <= 0){
			// no change
			return false;
		}
		
		// Swaps the shelf at oldOrderNo with the one at oldOrderNo+1; with no shelf at
		// oldOrderNo+1 the target simply moves past the end and the renumbering below pulls it
		// back.
		Cursor shelfCur = getAllShelfsSortOrder(true); // must sort order. 0 or 1 ...
		if(shelfCur == null){
			// no shelf data
			return false;
		}
		
		int nowOrderNo = 0;
		int nowShelfID = 0;
		
		while(shelfCur.moveToNext()){
			nowShelfID = shelfCur.getInt(SHELF_NO_ID);
			nowOrderNo = shelfCur.getInt(SHELF_NO_SORTNO);

			// e.g. moving the shelf at 1 sets it to 2 and the shelf previously at 2 to 1.
			if(nowOrderNo == oldOrderNo){
				// set now +1
				Log.d(TAG,"nowshelf+1:"+nowShelfID);
				updateShelfOrder(nowShelfID, nowOrderNo+1);
			}else if(nowOrderNo == oldOrderNo+1){
				// set old -1
				Log.d(TAG,"shelf-11:"+nowShelfID);
				updateShelfOrder(nowShelfID, nowOrderNo-1);
			}

		}
		
		shelfCur.close();
		// Restores contiguous 0..n-1 numbering after the swap.
		resortBookshelfOrder(); // 0～MAXまでの順番にすべて変更
		
		return true;
	}
	
	
	/**
	 * Cursor over at most one row, since the id is the primary key; the caller moves and closes
	 * it.
	 */
	public Cursor getShelfData(int shelfId){
		
		String[] columns = { SHELF_COL_ID, 
							 SHELF_COL_NAME,
							 SHELF_COL_REGIST_DATE,
							 SHELF_COL_SORT_NO
				             };

		String selection = SHELF_COL_ID + " = ?";
		String[] selectionArgs = new String[1];
		selectionArgs[0] = Integer.toString(shelfId);

		Cursor mCursor = db.query(SHELF_TABLE_NAME, columns, selection, selectionArgs, null, null, null, null);
		
		return mCursor;
	}


	/**
	 * update shelf data
	 * 
	 * @param shelfId
	 * @param shelfName
	 */

	public boolean updateShelfName(int shelfId, String shelfName){
		
		ContentValues values = new ContentValues(1);
		values.put(SHELF_COL_NAME, shelfName);
		
		String whereStr = SHELF_COL_ID + " = ?";
		String[] paramStr = new String[1];
		paramStr[0] = Integer.toString(shelfId);
		
		// Only the name column changes; the result is true whether or not a row matched.
		db.update(SHELF_TABLE_NAME, values, whereStr, paramStr);
		
		
		return true;
	}
	
	/**
	 * update shelf data
	 * 
	 * @param shelfId
	 * @param orderNo
	 */

	public boolean updateShelfOrder(int shelfId, int orderNo){
		
		ContentValues values = new ContentValues(1);
		values.put(SHELF_COL_SORT_NO, orderNo);
		
		String whereStr = SHELF_COL_ID + " = ?";
		String[] paramStr = new String[1];
		paramStr[0] = Integer.toString(shelfId);
		
		
		// Called from the reorder loops one row at a time; it does not keep sort numbers unique
		// itself.
		db.update(SHELF_TABLE_NAME, values, whereStr, paramStr);
		
		
		return true;
	}
	
	
	/**
	 * create new shelf data
	 * @param shelfName
	 */
	public boolean setNewShelfData(String shelfName){
		
		// An empty name is refused before any database change.
		if(shelfName.length() < 1){
			return false;
		}
		
		
		// Renumbering first makes the shelf count equal the next free sort number.
		resortBookshelfOrder(); // shelf maxを０～減らす。
		
		ContentValues values = new ContentValues(2);
		values.put(SHELF_COL_NAME, shelfName);
		values.put(SHELF_COL_REGIST_DATE, dateFormat.format(new Date()));
		
		// e.g. with shelves at 0, 1 and 2 the count is 3, so the new shelf is placed last at 3.
		int shelfNum = getShelfNum();
		values.put(SHELF_COL_SORT_NO, shelfNum); // 一番後ろに登録する。
		
		db.insert(SHELF_TABLE_NAME, null, values);

		return true;
	}

	/**
	 * delete shelf data
	 * 
	 * if book remain in delete shelf, move the other shelf.
	 * books found in no other shelf move to shelf 1
	 * 
	 */
	public boolean deleteShelfData(int shelfId){

		Log.d(TAG,"deleteShelfData:"+shelfId);

		// Shelf id 1 is the fallback home for orphaned books, so it and lower ids are never
		// removed.
		if(shelfId <=1){
			// shelf id 1 or less can not delete
			Log.w(TAG,"shlf_id 1 can not delete.");
			return false;
		}

		// 削除対象のshelfIDにに含まれる本のリレーションを取得
		Cursor relationCur = getRelationsByShelfID(shelfId);
		
		// A shelf with a relation row has books to place elsewhere before the shelf row is
		// deleted.
		if(relationCur != null && relationCur.getCount() > 0){
			relationCur.close();
			// target shelf has book data ==> batch delete;
			
			HashMap<Integer,String> relationHash = getAllRelationString();
			ArrayList<String> deleteList = new ArrayList<String>(50);
			
			// target shelfに含まれた本を取得する。
			if(!relationHash.containsKey(shelfId)){
				return false;
			}
			
			// Order lists end with a comma, and split drops the trailing empty entry, so "a,b,"
			// yields two ids.
			String[] prdIDArray = relationHash.get(shelfId).split(",");
			for(int i=0; i<prdIDArray.length;i++){
				deleteList.add(prdIDArray[i]);
			}
			
			
			// target shelf以外に含まれているかチェック。
			// target shelf以外にない場合は、すべてお部屋1番に戻す。どこにもないので。
			String remainPrdStr = "";
			Set<Integer> shelfIdSet = relationHash.keySet();
			for (Integer key : shelfIdSet) {
				if(key == shelfId){
					continue;
				}
				// Because each list ends with a comma, concatenating them keeps ids separated,
				// e.g. "c," + "a,b," becomes "c,a,b,".
				remainPrdStr = relationHash.get(key)+remainPrdStr;
			}
			
			for(int i=0; i<deleteList.size(); i++){
				String prd_id = deleteList.get(i);
				// The leading comma lets the first id match too; a book found on no other shelf is
				// added to shelf 1 before its entry here is removed, so it is never left without a
				// shelf.
				if(("," + remainPrdStr).indexOf("," + prd_id + ",") == -1){
					// other shelf is empty ==> move to shelf 1
					
					Log.d(TAG,"back to shelf 0:prd_id="+prd_id);
					setBookRelation(prd_id, 1);
				}
				// delete relation
				Log.d(TAG,"shelf delete:prd_id="+prd_id+"shelf_id="+ shelfId);
				// Removing the last id drops the whole relation row through
				// dellBookRelationByShelfId.
				dellBookRelation(prd_id, shelfId);
				
			}
			
			
		}else{
			// target shelf is empty ==> delete
			Log.d(TAG,"deleteShelfData:no book data.");
			relationCur.close();
		}

		// Renumbering runs only when a shelf row was actually removed.
		int status = db.delete(SHELF_TABLE_NAME, "_id = " + shelfId, null);
		if(status > 0){
			resortBookshelfOrder(); // shelf maxを０～減らす。
			return true;
		}else{
			return false;
		}
		
	}

	// =========================================
	// 
	// select Book info
	// 
	// =========================================

	/**
	 * insert or update book data
	 * @param prd_id
	 * @param bookTitle
	 * @param bookExt
	 * @param bookOpenLR
	 * @param bookMaxPage
	 * @param bookDescription
	 * @param userId
	 * @param shelfId
	 */
	public boolean setNewBookData(String prd_id, String bookTitle, String bookExt, int bookOpenLR, int bookMaxPage,
			String bookDescription, String userId, int shelfId, String rentEnd, String viewType){

		// update or new insert
		Log.d(TAG,"setNewBookData");
		
		// Looks up the book first to choose between insert and update.
		Cursor bCur = getBookData(prd_id);
		
		// An empty cursor means the book is new; moveToFirst fails on zero rows.
		if(bCur == null || !bCur.moveToFirst() || bCur.getColumnCount() < 1){

			// new book ==> insert
			Log.d(TAG,"setNewBookData:newData");
			ContentValues bookValues = new ContentValues(6);

			bookValues.put(BOOK_COL_ID, prd_id);
			bookValues.put(BOOK_COL_TITLE, bookTitle);
			bookValues.put(BOOK_COL_EXT, bookExt);
			bookValues.put(BOOK_COL_OPENLR, bookOpenLR);
			bookValues.put(BOOK_COL_MAXPAGE, bookMaxPage);
			bookValues.put(BOOK_COL_DESCRIPTION, bookDescription);
			bookValues.put(BOOK_COL_REGIST_DATE, dateFormat.format(new Date()));
			bookValues.put(BOOK_COL_UPDATE_DATE, dateFormat.format(new Date()));
			// The later put of 1 into the same column replaces this value, so new books are stored
			// with 1.
			bookValues.put(BOOK_COL_NEW, true);
			bookValues.put(BOOK_COL_UID, userId);// user id
			bookValues.put(BOOK_COL_RENTAL_END, rentEnd);
			bookValues.put(BOOK_COL_NEW, 1);// new book
			bookValues.put(BOOK_COL_VIEW_TYPE, viewType);

			// Only a newly inserted book is placed on a shelf, at the front of that shelf's order
			// list; an existing book keeps its placement.
			db.insert(BOOK_TABLE_NAME, null, bookValues);
			
			// relation
			setBookRelation(prd_id, shelfId, true);

		}else{
			Log.d(TAG,"setNewBookData:update");
			// Existing books keep their registration date and new flag; only catalogue fields are
			// rewritten.
			updateBookData(prd_id, bookTitle, bookExt, bookOpenLR, bookMaxPage,
					bookDescription, userId, rentEnd, viewType);
		
		}
		bCur.close();
		return true;
	}

	/**
	 * Rewrites title, extension, open direction, page count, description, user, rental end and
	 * view type for the matching id; registration and update dates and the new flag are left as
	 * stored.
	 */
	public boolean updateBookData(String prd_id, String bookTitle, String bookExt, int bookOpenLR, int bookMaxPage,
			String bookDescription, String userId, String rentEnd, String viewType){
		
		ContentValues values = new ContentValues(1);

		values.put(BOOK_COL_ID, prd_id);
		values.put(BOOK_COL_TITLE, bookTitle);
		values.put(BOOK_COL_EXT, bookExt);
		values.put(BOOK_COL_OPENLR, bookOpenLR);
		values.put(BOOK_COL_MAXPAGE, bookMaxPage);
		values.put(BOOK_COL_DESCRIPTION, bookDescription);
		values.put(BOOK_COL_UID, userId);// user id
		values.put(BOOK_COL_RENTAL_END, rentEnd);
		values.put(BOOK_COL_VIEW_TYPE, viewType);

		String whereStr = BOOK_COL_ID + " = ?";
		String[] paramStr = new String[1];
		paramStr[0] = prd_id;
		
		db.update(BOOK_TABLE_NAME, values, whereStr, paramStr);



		return true;
		
	}
	
	
	public boolean deleteBookData(String prd_id, boolean isAllDelete){

		if(prd_id.length() < 0){
			return false;
		}

		//書籍の基本情報の削除
		int status = db.delete(BOOK_TABLE_NAME, BOOK_COL_ID + " = ?", new String[]{ prd_id });
		Log.d(TAG,"deleteBookData::prd_id="+prd_id +"status="+status);
		boolean retStatus = false;
		// Shelf placements are cleaned up only after the book row itself was deleted.
		if(status > 0){
			//配置情報の削除
			retStatus = dellBookRelationByPrdId(prd_id);
		}else{
			Log.e(TAG,"deleteBookData:delete book data error prd_id="+prd_id);
		}

		// dellBookRelationByPrdId always returns true, so the result reflects whether the book row
		// existed.
		if(retStatus){
			return true;
		}else{
			Log.e(TAG,"deleteBookData:dellBookRelation error prd_id="+prd_id);
			return false;
		}

	}

	/**
	 * Full-table cursor; BOOK_NO_* positions apply because the column order matches the table
	 * definition.
	 */
	public Cursor getAllBooks(){
		Cursor mCursor = db.query(BOOK_TABLE_NAME, null, null, null, null, null, null);
		return mCursor;
	}

	/**
	 * get book number of regist data.
	 * @return
	 */
	public int getBookCount(){
		Cursor bookCursor = getAllBooks();
		// The column count is checked rather than the row count; an empty table falls through to
		// getCount and yields 0 either way.
		if(bookCursor.getColumnCount() < 1){
			Log.w(TAG,"getBookCount:No Book Data...");
			bookCursor.close();
			return 0;
		}

		int bookCount = bookCursor.getCount();
		bookCursor.close();
		return bookCount;
	}
	
	/**
	 * find single book data by prd_id
	 * @param prd_id
	 * @return
	 */
	public Cursor getBookData(String prd_id){

		// The explicit list fixes the positions used with the BOOK_NO_* constants regardless of
		// table layout.
		String[] columns = { BOOK_COL_ID, 
							 BOOK_COL_TITLE,
							 BOOK_COL_EXT, 
							 BOOK_COL_OPENLR,
							 BOOK_COL_MAXPAGE,
							 BOOK_COL_DESCRIPTION,
							 BOOK_COL_REGIST_DATE,
							 BOOK_COL_UPDATE_DATE,
							 BOOK_COL_NEW,
							 BOOK_COL_UID,
							 BOOK_COL_RENTAL_END,
							 BOOK_COL_VIEW_TYPE};

		String selection = BOOK_COL_ID + " = ?";
		String[] selectionArgs = new String[1];

		selectionArgs[0] = prd_id;

		Cursor mCursor = db.query(BOOK_TABLE_NAME, columns, selection, selectionArgs, null, null, null, null);

		return mCursor;
	}


	/**
	 * One row per shelf that holds at least one book.
	 */
	public Cursor getAllRelations(){
		Cursor mCursor = db.query(RELATION_TABLE_NAME, null, null, null, null, null, null);
		return mCursor;
	}

	/**
	 * Because the shelf id is the key, the cursor has zero or one row.
	 */
	private Cursor getRelationsByShelfID(int shelfId){
		String whereStr = RELATION_COL_SHELFNO+ " = ?";
		String[] whereStrAry = {
				Integer.toString(shelfId)
		};
		Cursor mCursor = db.query(RELATION_TABLE_NAME, null, whereStr, whereStrAry, null, null, null, null);
		return mCursor;
	}
	
	/*****************************
	 * 本の配置を設定する。<br>
	 * 同じ書籍があるかどうか、確認を行う<br>
	 * @param prd_id
	 * @param shelfNo
	 * @return
	 */
	public boolean setBookRelation(String prd_id, int shelfNo){
		
		// Plain placement with no pre-delete; the flag is passed as false.
		return setBookRelation(prd_id, shelfNo,false);
		
	}

	/**
	 * Either prepends prd_id to the shelf's existing order list or creates the list "prd_id,"; the
	 * isPreDelete argument is not read.
	 */
	public boolean setBookRelation(String prd_id, int shelfNo, boolean isPreDelete){

		Log.d(TAG,"setRelation:prd_id="+prd_id+"shelf_no="+shelfNo);
		Cursor bookRelaiotnCursor = getRelationsByShelfID(shelfNo);
		// Rows exist here only for shelves that already have books; an empty shelf takes the
		// insert branch below.
		if(bookRelaiotnCursor != null && bookRelaiotnCursor.getCount() > 0){
			// relation data is already exists
			bookRelaiotnCursor.moveToFirst();

			int res_shelfNo = bookRelaiotnCursor.getInt(RELATION_NO_SHELFNO);
			String res_order_list = bookRelaiotnCursor.getString(RELATION_NO_ORDER_LIST);
			if(res_shelfNo != shelfNo){
				Log.e(TAG,"dsetBookRelation:err shelf id is not match.");
				return false;
			}
		
			// Next, a duplicate test on ",list" for ",prd_id," leaves the list untouched if the
			// book is already there, else the new id is prepended so it appears first, e.g. "x,"
			// becomes "a,x,".
			bookRelaiotnCursor.close();
			
			// 重複のチェック
			if(("," + res_order_list).indexOf("," + prd_id + ",") != -1){
				Log.w(TAG,"setBookRelation:contents is already exists.:"+prd_id);
				return true;
			}

			// order sequence ==> ex) abcd,123,456,
			res_order_list = prd_id +","+ res_order_list;

			ContentValues values = new ContentValues(1);

			values.put(RELATION_COL_ORDER_LIST, res_order_list);

			String whereStr = RELATION_COL_SHELFNO + " = ?";
			String[] paramStr = new String[1];
			paramStr[0] = Integer.toString(shelfNo);

			db.update(RELATION_TABLE_NAME, values, whereStr, paramStr);

			Log.d(TAG,"updateBookRelation:update order.:"+shelfNo);

		}else{
			if(bookRelaiotnCursor != null) bookRelaiotnCursor.close();
			// no book relation data ==> new insert
			Log.d(TAG,"setBookRelation:err no shelf data.");
			// Trailing comma keeps the format that other list parsers expect.
			String res_order_list = prd_id +","; // first prd_id
			ContentValues values = new ContentValues(2);
			values.put(RELATION_COL_SHELFNO, shelfNo);
			values.put(RELATION_COL_ORDER_LIST, res_order_list);
			Log.d(TAG,"setBookRelation:set Book relation:"+shelfNo+"::"+res_order_list);
			db.insert(RELATION_TABLE_NAME, null, values);
			Log.d(TAG,"setBookRelation:set Book relation");

		}

		return true;
	
		
	}

	/**
	 * get all the shelf Book data.
	 * @return
	 */
	private HashMap<Integer, String> getAllRelationString(){
	    // Builds shelf id to raw order string for every relation row; shelves with no books have
	    // no entry.
	    Log.d(TAG,"getAllRelationString");
		int _id;
		String order_string;
		Cursor bookRelaiotnCursor;
		HashMap<Integer, String> orderList = new HashMap<Integer, String>();
		bookRelaiotnCursor = getAllRelations();

		if(bookRelaiotnCursor.getColumnCount() < 1){
			Log.w(TAG,"getAllRelationString:No Relation Data...");
		}

		// The cursor is drained fully and closed, so callers get a detached map that later updates
		// do not change.
		while(bookRelaiotnCursor.moveToNext()){
			_id = bookRelaiotnCursor.getInt(RELATION_NO_SHELFNO);
			order_string = bookRelaiotnCursor.getString(RELATION_NO_ORDER_LIST);
			Log.d(TAG,"relation="+_id+","+order_string);
			orderList.put(_id, order_string);
		}
		bookRelaiotnCursor.close();
		bookRelaiotnCursor = null;
		return orderList;
	}
	/**
	 * get all the shelf Book data.
	 * @return
	 */
	public HashMap<Integer, String[]> getAllRelationData(){
		// Same map as getAllRelationString but split into id arrays; shelves whose string is null
		// or empty are left out.
		Log.d(TAG,"getAllRelationData");
		int _id;

		String order_string;
		HashMap<Integer, String[]> orderArray = new HashMap<Integer, String[]>();
		HashMap<Integer, String> orderList = getAllRelationString();


		Set<Integer> ids = orderList.keySet();
		for (Integer integer : ids) {
		    _id = integer;
		    order_string = orderList.get(_id);
		    if(order_string == null || order_string.length()<=0){
		    	continue;
		    	
		    }
		    
		    ArrayList<String> sList = new ArrayList<String>(50);

			// The trailing comma produces no empty last element, since split drops trailing empty
			// strings.
			String[] orderStrArry = order_string.split(",");
			if(orderStrArry == null){
				continue;
			}
			orderArray.put(_id, orderStrArry);
			

		}
		return orderArray;
	}

	/**
	 * Rebuilds a shelf's order list from position keys to ids: keys are sorted ascending, blank
	 * ids are dropped, and the rest are joined with trailing commas; e.g. {2:"a", 1:"b", 3:""}
	 * becomes "b,a,".
	 */
	public boolean updateBookRelation(int shelfNo, HashMap<Integer, String> sortList){

		Log.d(TAG,"updateBookRelation: shelf_no="+shelfNo);

		Object[] sortKeyArry = sortList.keySet().toArray();
		// Keys are Integers, so this sorts them numerically into display order.
		Arrays.sort(sortKeyArry);
		String orderStr = "";
		String prd_id = "";
		for(int i=0;i<sortKeyArry.length;i++){
			prd_id = sortList.get(sortKeyArry[i]);
			if(prd_id.length() < 1){
				// delete
				continue;
			}
			orderStr += prd_id + ",";
		}

		// With at least one id the string has two or more characters, so this catches the case
		// where every entry was blank; the stored list is then left unchanged and false is
		// returned.
		if(orderStr.length()<=1){
			return false;
		}

		ContentValues values = new ContentValues(1);

		values.put(RELATION_COL_ORDER_LIST, orderStr);

		String whereStr = RELATION_COL_SHELFNO + " = ?";
		String[] paramStr = new String[1];
		paramStr[0] = Integer.toString(shelfNo);

		db.update(RELATION_TABLE_NAME, values, whereStr, paramStr);

		Log.d(TAG,"updateBookRelation:update order.:"+shelfNo);


		return true;
	}
	
	/**
	 * delete book relation
	 * @param prd_id
	 * @param shelf_id
	 * @return
	 */
	private boolean dellBookRelation(String prd_id, int shelf_id){
		// Removes one id from a shelf's order list; when it was the only id the relation row is
		// deleted and true is returned, and when other ids remain the list is rewritten and false
		// is returned.
		Log.d(TAG,"dellBookRelation: shelf_id="+shelf_id+"prd_id="+prd_id);
		Cursor bookRelaiotnCursor = getRelationsByShelfID(shelf_id);

		if(bookRelaiotnCursor != null && bookRelaiotnCursor.getCount() > 0){
			// relation data is already exists
			bookRelaiotnCursor.moveToFirst();
			int res_shelfNo = bookRelaiotnCursor.getInt(RELATION_NO_SHELFNO);
			String res_order_list = bookRelaiotnCursor.getString(RELATION_NO_ORDER_LIST);
			if(res_shelfNo != shelf_id){
				Log.e(TAG,"dsetBookRelation:err shelf id is not match.");
				return false;
			}
			
			// *******************************
			// parse relation data
			// *******************************
			bookRelaiotnCursor.close();

			// A plain substring test for a fast exit; the split loop below still removes only
			// exact matches.
			if(res_order_list.indexOf(prd_id) == -1){
				Log.e(TAG,"dellBookRelation:err no book relation.");
				// no relation delete so return ture.
				return true;
			}
			
			// Rebuilding from the split parts removes every exact copy of prd_id while keeping the
			// others' order and trailing commas.
			String[] relationAry = res_order_list.split(",");
			res_order_list = ""; // init
			for(int i=0;i<relationAry.length;i++){
				if(relationAry[i].equals(prd_id)){
					// delete target
					Log.d(TAG,"dellBookRelation:delete book data.");
					continue;
				}
				
				res_order_list += relationAry[i] + ",";


			}
			
			// An empty rebuilt list means the shelf has no books left, so its relation row is
			// removed rather than stored empty.
			if(res_order_list.length() < 1){
				// all delete
				 dellBookRelationByShelfId(shelf_id);
				 return true;
			}else{
				// update relation data

				ContentValues values = new ContentValues(1);

				values.put(RELATION_COL_ORDER_LIST, res_order_list);

				String whereStr = RELATION_COL_SHELFNO + " = ?";
				String[] paramStr = new String[1];
				paramStr[0] = Integer.toString(shelf_id);
				Log.d(TAG,"updateBookRelation:update order.:"+shelf_id+"list="+res_order_list);
				db.update(RELATION_TABLE_NAME, values, whereStr, paramStr);

				Log.d(TAG,"updateBookRelation:update order.:"+shelf_id);

			}

			return false;

		}else if(bookRelaiotnCursor != null){
			bookRelaiotnCursor.close();
			// no book data 
			Log.e(TAG,"dellBookRelation:err no shelf data.");
			return false;

		}else{
			//error
			Log.e(TAG,"dellBookRelation:err no shelf data.");
			return false;
		}
		
	}
	
	/**
	 * Deletes the single relation row of a shelf; true only when a row was removed.
	 */
	private boolean dellBookRelationByShelfId(int shelf_id){
		Log.d(TAG,"dellBookRelationByShelfId shelf_id:"+shelf_id);
		// The id is compared as a quoted literal; SQLite's type affinity on the INTEGER key column
		// lets it match the numeric id.
		int status = db.delete(PapyDBAdapter.RELATION_TABLE_NAME, "_id = '" + shelf_id + "'", null);
		if(status > 0){
			return true;
		}else{
			return false;
		}

	}

	private boolean dellBookRelationByPrdId(String prd_id){
		Log.d(TAG,"dellBookRelationByPrdId prd_id:"+prd_id);

		// 配置情報の削除
		HashMap<Integer,String[]> relalist = getAllRelationData();
		String prd_id_temp;
		String[] prdIdAry;

		// Every shelf containing the id has it removed, so a book placed on several shelves leaves
		// all of them.
		Set<Integer> keys = relalist.keySet();
		for (Integer key : keys) {
			prdIdAry = relalist.get(key);
			for(int i=0; i<prdIdAry.length;i++){
				prd_id_temp = prdIdAry[i];
				if(prd_id_temp.equals(prd_id)){
					// delte
					Log.d(TAG,"delete relation data");
					dellBookRelation(prd_id_temp, key);
				}

			}
		}
		return true;
	}
	
	/**
	 * Same move without pre-delete.
	 */
	public boolean changeMultiBookRelation(
			ArrayList<String> deleteList,
			int nowShelfId, 
			int targetShelfId){
		
		return changeMultiBookRelation(deleteList, nowShelfId, targetShelfId,false);
		
	}
	
	/**
	 * 選択された本を指定のshelfに移動する。
	 * 
	 * TODO:シェルフからの削除も回数が多いため単品のSQLで良いか検討。
	 * 
	 * @param deleteList
	 */
	public boolean changeMultiBookRelation(
			ArrayList<String> deleteList,
			int nowShelfId, 
			int targetShelfId,
			boolean isPreDelete){
		
		String prd_id;
		int len = deleteList.size();
		// Each id is removed from the current shelf, then prepended to the target, so moving [a,
		// b] onto "x," yields "b,a,x,"; the isPreDelete argument is not read.
		for(int i=0;i< len;i++){
			prd_id = deleteList.get(i);
			// delete shelf relation
			dellBookRelation(prd_id, nowShelfId);
			// set new shelf relation
			setBookRelation(prd_id, targetShelfId,false);
		}
		
		return true;
	}

	
	
}
