/*
 * Shows the downloaded books as swipeable shelves, one ViewPager page per shelf, with an edit mode
 * for deleting or moving books, a left drawer menu, a download progress bar and rating prompts.
 * Each onResume rebuilds book_data_manager from the database, then builds the drawer rows and the
 * pager. Each onPause writes the current shelf and every shelf's book order back. While resumed,
 * broadcast receiver drives the progress bar, and a handler callback fires 30 seconds after the
 * last progress update to ask about a stalled download. The static flg_paging, set through
 * setPagingFlag, decides whether BookshelfViewPager reacts to swipes.
 */
package jp.co.renvelor.papylessapps.bookshelf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.game.rentaapps.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import jp.co.renvelor.papylessapps.MainSplashActivity;
import jp.co.renvelor.papylessapps.common.PapyAppLogManager;
import jp.co.renvelor.papylessapps.common.PapyViewerManager;
import jp.co.renvelor.papylessapps.common.PapylessCommClass;
import jp.co.renvelor.papylessapps.data.PapyDataManager;
import jp.co.renvelor.papylessapps.data.bookdata.BookData;
import jp.co.renvelor.papylessapps.data.bookdata.BookDataManager;
import jp.co.renvelor.papylessapps.data.bookdata.ShelfData;
import jp.co.renvelor.papylessapps.data.download.DLStartActivity;
import jp.co.renvelor.papylessapps.data.sqlite.PapyDBAdapter;
import jp.co.renvelor.papylessapps.data.sqlite.PapyDBManager;
import jp.co.renvelor.papylessapps.data.track.TrackLogManager;
import jp.co.renvelor.papylessapps.help.HelpActivity;
import jp.co.renvelor.papylessapps.help.LocalHtmlDialog;
import jp.co.renvelor.papylessapps.rating.AppRatingFeedbackDialogActivity;
import jp.co.renvelor.papylessapps.rating.AppRatingGooglePlayDialogActivity;
import jp.co.renvelor.papylessapps.rating.PapyAppRatingSetting;
import jp.co.renvelor.papylessapps.rating.PapyAppRatingSettingManager;
import jp.co.renvelor.papylessapps.rating.RatingDialog;
import jp.co.renvelor.papylessapps.setting.SettingActivity;
import jp.co.renvelor.papylessapps.setting.SettingLoginActivity;
import jp.co.renvelor.papylessapps.webviewer.WebViewerPapyless;

/**
 * 本棚Activity.
 */
public class BookshelfActivity extends FragmentActivity {

	private static final String TAG = BookshelfActivity.class.getSimpleName();

	/**
	 * When the viewer is started with this request code, its return lands in onActivityResult,
	 * which may show the rating dialog. startViewer uses it only when
	 * isShowRatingDialogAtBookshelf holds.
	 */
	public static final int REQUEST_CODE_APPVEIWER = 30001;
	/**
	 * The result of the shelf list carries a sort_no. It is stored in first_shelf_sort_no and
	 * applied by setViewPager on the next onResume.
	 */
	private static final int REQUEST_CODE_SHELF_LIST = 10001;
	/**
	 * An OK result from the move screen reloads all shelves and reopens edit mode, so the moved
	 * books disappear from the current list.
	 */
	private static final int REQUEST_CODE_SHELF_LIST_MOVE = 10002;
	public static final int REQUEST_CODE_MOVE = 1;

	//ダウンロード開始画面から変更したときが戻るときに使う
	public static final int REQUEST_CODE_SHELF_MODE_DEL = 20001;

	//Intent 名管理
	private static final String GET_ACTION = "co.renvelor.papylessapps.GET";

	//Intentのキー値
	public static final String INTENT_KEY_SORT_NO = "sort_no";
	/**
	 * If the value under this key equals REQUEST_CODE_SHELF_MODE_DEL and the intent has a data
	 * Uri, the screen opens in edit mode and returns to DLStartActivity after a delete.
	 */
	public static final String INTENT_KEY_MODE = "shelf_mode";
	public static final String INTENT_KEY_REQUEST_CODE = "r_code";

	//ViewPagerを呼び出し可能にするか
	private static boolean flg_paging = true;

	//ダウンロードチェック用
	Handler dl_handler = new Handler();
	/**
	 * Although it extends TimerTask, it is only posted as a Runnable to dl_handler. That handler
	 * was created with the activity on the main thread, so run() executes there and may touch
	 * views and show dialogs.
	 */
	DLcheckTimeTask dlCheckTimeTask = new DLcheckTimeTask();

	/**
	 * -1 means "no requested page". setViewPager consumes a valid value once and then resets it to
	 * -1.
	 */
	private int first_shelf_sort_no = -1; //shelfのsort_noがIntentで渡された場合、代入

	//本のデータ
	private BookDataManager book_data_manager;

	//個別のショップボタン
	private ImageButton button_bottom_shop;
	private ImageButton button_bottom_cloud;
	private ImageButton button_bottom_tatecomi;
	private ImageButton button_bottom_free;


	/**
	 * True while the sortable edit list replaces the pager. Drawer taps are ignored, and download
	 * progress does not unhide the bar.
	 */
	private boolean flg_edit_mode = false;
	/**
	 * Set only between onResume and onPause. DLcheckTimeTask shows its dialog only when this is
	 * true.
	 */
	private boolean flg_can_show_dialog = false;

	/**
	 * View references below are looked up once in getViews. They are assumed present in
	 * activity_bookshelf, since no null check follows.
	 */
	private LinearLayout linear_layout_top;
	private LinearLayout linear_layout_edit_top;
	private LinearLayout linear_layout_progress;
	private ProgressBar download_progress;
	private TextView download_text;
	private LinearLayout linear_layout_bottom;
	private LinearLayout linear_layout_bottom_edit;
	private Button button_shelf_title;
	private Button button_shelf_dl_cancel;
	private ImageButton button_shelf_help;
	private Button button_shelf_book_list;
	private Button button_shelf_edit_mode;
	private Button button_shelf_lmenue;
	private Button button_shelf_edit_back;
	private Button button_shelf_edit_move;
	private Button button_shelf_edit_delete;
	private TextView text_shelf_title;

	//Viewpager
	private BookshelfViewPager mViewPager;
	/**
	 * Replaced with a new adapter on every onResume and every setViewPager call. Its count and
	 * pages are always read live from book_data_manager.
	 */
	private PagerAdapter mPagerAdapter;

	//本データ編集View
	private SortableListViewLayout edit_layout;

	//新刊・進行中IDリスト
	private ArrayList<String> newBookArr = new ArrayList<String>(20);
	/**
	 * Only element 0 is ever tracked as the running download (dl_prd_id), even if the list holds
	 * more.
	 */
	private ArrayList<String> nowDLBookArr = new ArrayList<String>(20);

	/**
	 * Either 0 or REQUEST_CODE_SHELF_MODE_DEL. deleteItems resets it to 0 once the delete flow has
	 * been handed back.
	 */
	private int mode = 0; //本棚モード

	//Open Intentの場合、Uri格納
	private Uri intent_uri = null;

	//現在の本棚ID
	private int now_shelf_id = 1;

	//本棚をタップした時に代入する
	private int last_sort_no = 0;

	//ダウンロード中か
	private boolean flg_now_download = false;
	//ダウンロード中の本ID
	String dl_prd_id = "";


	//左メニューリスト
	private DrawerLayout mDrawer;
	private ListView mDrawerList;
	private LeftMenueAdaptor left_adaptor;
	/**
	 * The drawer click handler indexes this list by row position. setLeftMenue therefore replaces
	 * both this list and the adapter built from it, keeping the two in step.
	 */
	private ArrayList<LeftMenueData> left_menue_items = new ArrayList<LeftMenueData>();
	//レイティングダイアログ表示用のpreference
	private PapyAppRatingSetting rating_setting = null;
	/**
	 * Reset only in onCreate, so showRatingDialog shows at most one dialog per activity instance.
	 */
	private boolean showed_rating_dialog = false;

	/**
	 * The row type decides what a tap does. BOOK opens the viewer, INTENT starts another activity,
	 * and FUNC runs an action on this screen. BAR rows are always built with can_touch false.
	 */
	private static final int LMENUE_BAR1 = 0; //バー表示
	private static final int LMENUE_INTENT = 1; //Intent
	private static final int LMENUE_FUNC = 2; //発行処理
	private static final int LMENUE_BOOK = 3; //本データ

	/**
	 * Menu ids choose the branch inside the drawer click handler. An id only matters if
	 * setLeftMenue adds a row carrying it. Values need only be distinct, which is why 20 to 22 sit
	 * out of sequence.
	 */
	private static final int LMENUE_ID_BAR = 0;
	private static final int LMENUE_ID_BOOKLIST = 1;
	private static final int LMENUE_ID_SHELFLIST = 2;
	private static final int LMENUE_ID_SHOWHELP = 3;
	private static final int LMENUE_ID_SHOP = 4;
	private static final int LMENUE_ID_RENT = 5;
	private static final int LMENUE_ID_FREE = 6;
	private static final int LMENUE_ID_SHELF = 7;
	private static final int LMENUE_ID_SETTINGS = 8;
	private static final int LMENUE_ID_SHOWHELP_MCHANGE = 21; //機種変更手順
	private static final int LMENUE_ID_SHOWHELP_POINT = 22; //ポイントヘルプ
	private static final int LMENUE_ID_END = 9;
	private static final int LMENUE_ID_BOOK = 10;
	private static final int LMENUE_ID_BOOKNONE = 11;
	private static final int LMENUE_ID_READ_CLEAR = 12;
	private static final int LMENUE_ID_LOGIN = 13;
	private static final int LMENUE_ID_JOIN = 14; //新規会員登録
	private static final int LMENUE_ID_WEBHELP = 15; //ヘルプ
	private static final int LMENUE_ID_SUPPORT = 16; //お問い合わせ
	private static final int LMENUE_ID_INTHELP = 20; //ヘルプ画面
	private static final int LMENUE_ID_SHELF_EDIT = 18; //本棚編集

	/**
	 * ViewPagerを一時的に有効無効にする.
	 * @param b
	 */
	public static void setPagingFlag(boolean b){
		// The flag is static so that the static nested BookshelfViewPager can read it without an
		// activity reference. It is shared by every instance of this screen.
		flg_paging = b;
	}

	public static boolean getPagingFlag(){
		return flg_paging;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		showed_rating_dialog = false;
		//タイトルバー非表示
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//本一覧→本棚にもどる場合、sort_noが設定されている可能性がある
		Intent intent = getIntent();
		// Default -1 means no page was requested. The extra is removed afterwards so later reads
		// of getIntent() do not apply the same jump again.
		first_shelf_sort_no = intent.getIntExtra(INTENT_KEY_SORT_NO, -1);
		intent.removeExtra(INTENT_KEY_SORT_NO);

		mode = intent.getIntExtra(INTENT_KEY_MODE, 0);
		intent.removeExtra(INTENT_KEY_MODE);

		// The delete mode needs the Uri that DLStartActivity will get back. Without a Uri, the
		// mode falls back to normal, 0.
		if(mode == REQUEST_CODE_SHELF_MODE_DEL){
			//Open Intentの場合
			intent_uri = intent.getData();
			if(intent_uri == null){
				mode = 0;
			}
		}

		// The result is set to RESULT_OK right away. A caller that started this screen for a
		// result therefore gets OK however it is left.
		Intent back_intent = new Intent();
		back_intent.putExtra("123","123");
		setResult(RESULT_OK, back_intent);

		//コンテントView
		setContentView(R.layout.activity_bookshelf);

		// getViews must run first, because setListeners attaches to the fields it fills.
		getViews();
		setListeners();

		//左メニュー
		mDrawer = (DrawerLayout)findViewById(R.id.drawer_layout);
		mDrawerList = (ListView)findViewById(R.id.BookShelf_left_menu_list);

		// The adapter starts over the still-empty list. Real rows are added by setLeftMenue in
		// onResume, because they need book_data_manager.
		left_adaptor = new LeftMenueAdaptor(this, R.layout.activity_bookshelf, left_menue_items);
		mDrawerList.setAdapter(left_adaptor);
		setListViwListner();

		// No download is assumed until onResume or a progress broadcast says otherwise.
		flg_now_download = false;

		//アクセス用スレッド作成
		TrackLogManager.startAsyncTrack(getApplicationContext());

		//起動回数カウント
		PapyAppLogManager.addCountPapyLog(getApplicationContext(), "launch_count_bookshelf");

		//レイティングダイアログ表示有無確認
		rating_setting = PapyAppRatingSettingManager.getRatingSetting(this.getApplicationContext());
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult:" + requestCode  +"," + resultCode );
		switch(requestCode){
			case REQUEST_CODE_SHELF_LIST:
				if (resultCode == RESULT_OK) {
					// If the list screen sent no sort_no, the value becomes -1, and setViewPager
					// then falls back to the saved shelf id.
					first_shelf_sort_no = data.getIntExtra(INTENT_KEY_SORT_NO, -1);
				}
				break;
			case REQUEST_CODE_SHELF_LIST_MOVE:
				if (resultCode == RESULT_OK) {
					// Reload first so book_data_manager no longer holds the moved books.
					// changeEditMode(true) then saves and rebuilds the edit list for now_shelf_id.
					reloadShelfData();
					changeEditMode(true);
				}
				break;
			case REQUEST_CODE_APPVEIWER:
				//ビューアからの戻り
				rating_setting = PapyAppRatingSettingManager.getRatingSetting(this.getApplicationContext());

				// The setting is re-read just above, so this check sees what is stored now rather
				// than the copy loaded before the viewer opened.
				if(isShowRatingDialogAtBookshelf()){
					// The drawer is closed first so the rating dialog is not left behind an open
					// menu.
					if(mDrawer != null){
						if(mDrawer.isDrawerOpen(Gravity.LEFT)){
							mDrawer.closeDrawers();
						}
					}

					showRatingDialog(rating_setting);
				}
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		//reload setting
		if(rating_setting == null){
			// onCreate normally loads the setting; this reload covers it being cleared to null
			// since then.
			rating_setting = PapyAppRatingSettingManager.getRatingSetting(this.getApplicationContext());
		}


		// When writeDailyPing reports true, the upload thread started in onCreate is started
		// again.
		if(TrackLogManager.writeDailyPing(getApplicationContext())){
			TrackLogManager.startAsyncTrack(getApplicationContext());
		}

		PapyAppLogManager.chkTodayAppUse(this.getApplicationContext());

		//現在画面の保存
		PapyDataManager.saveLastTabID(getApplicationContext(), PapylessCommClass.TAB_ID_SHELF);

		// From here until onPause, DLcheckTimeTask may show its dialog.
		flg_can_show_dialog = true;

		// The same receiver is registered twice, once per action. The single unregisterReceiver in
		// onPause removes both filters.
		registerReceiver(receiver, new IntentFilter(GET_ACTION));
		registerReceiver(receiver, new IntentFilter("co.renvelor.papylessapps.rating"));

		//新規ダウンロードが数件ないかチェック
		PapyDataManager papy_data_manager = new PapyDataManager();
		newBookArr = papy_data_manager.getNewBookArray(this);
		// A null list from PapyDataManager is replaced by an empty one, so the contains() and
		// size() calls later always have a list.
		if(newBookArr == null){
			Log.d(TAG, "New Book List is null");
			newBookArr = new ArrayList<String>(20);
		}
		nowDLBookArr = papy_data_manager.getNowDLBookArray(this);
		if(nowDLBookArr == null){
			Log.d(TAG, "NowDL Book List is null");
			nowDLBookArr = new ArrayList<String>(20);
		}

		// The bar is hidden first. It becomes visible again below only when an unfinished download
		// is found.
		linear_layout_progress.setVisibility(View.GONE);
		if(nowDLBookArr.size() > 0){
			Log.d(TAG, "NowDL Book is exists.");
			dl_prd_id = nowDLBookArr.get(0);
			//DL完了・エラーチェック
			boolean flg_end_dl = papy_data_manager.checkDLEnd(this, dl_prd_id);
			if(flg_end_dl == true){
				Log.d(TAG, "DL END:" + dl_prd_id);
				linear_layout_progress.setVisibility(View.GONE);
				download_progress.setProgress(0);
				download_text.setText(getString(R.string.pg_bookshelf_end_download));
				Toast toast = Toast.makeText(this.getApplicationContext(), getString(R.string.pg_bookshelf_end_download_msg), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER,0,0);
				toast.show();
				flg_now_download = false;
			}else{
				//ダウンロードチェック
				Log.d(TAG, "Now DL:" + dl_prd_id);
				flg_now_download = true;
				linear_layout_progress.setVisibility(View.VISIBLE);
				setDLCheck(dl_prd_id);
			}
		}

		// This must come after newBookArr is loaded, because setBookDataManager marks each book
		// new by testing membership in that list.
		setBookDataManager();
		//左メニュー
		setLeftMenue();

		//タイトル
		ShelfData shelf_data = book_data_manager.getShelfDataBySortNo(0);
		// The title starts from the shelf at sort_no 0. When setViewPager then moves to another
		// page, its onPageSelected rewrites the title.
		String shelf_name = shelf_data.getShelfName();
		button_shelf_title.setText(shelf_name);
		text_shelf_title.setText(shelf_name);

		//本棚をViewPagerにセット
		mViewPager = (BookshelfViewPager)findViewById(R.id.BookShelf_ViewPager_main);
		mPagerAdapter = new MyPagerAdapter();
		mViewPager.setAdapter(mPagerAdapter);
		setViewPager();
		// Swiping is enabled each time the screen resumes.
		setPagingFlag(true);

		//OpenIntent認可の場合
		if(mode == REQUEST_CODE_SHELF_MODE_DEL){
			// In delete mode, every resume reopens edit mode until deleteItems resets mode to 0.
			changeEditMode(true);
		}
	}

	/**
		左側メニュー作成.
	 */
	private void setLeftMenue(){

		// A fresh list is built on every call, so repeated calls never duplicate rows.
		left_menue_items = new ArrayList<LeftMenueData>();
		left_menue_items.add(new LeftMenueData(LMENUE_BAR1, LMENUE_ID_BAR,"",getString(R.string.sidem_latest_hist),"",0 ,false));

		//左メニュー作成:読了
		String[] today_read_book_ids = PapyDataManager.getBookHistory(getApplicationContext(), "read");
		int size = today_read_book_ids.length;
		// At most 5 history entries are shown. For example, with 8 read ids, only the first 5 in
		// the returned order get rows.
		int count = 5;
		if(size > 0){
			int i=0;
			for(String prd_id:today_read_book_ids){
				// Each history id is assumed to still have BookData here, since its title is read
				// without a null check.
				BookData bookData = book_data_manager.getBookData(prd_id);
				LeftMenueData leftMenueData = new LeftMenueData(LMENUE_BOOK,LMENUE_ID_BOOK, prd_id, bookData.getTitle() ,"",1, true);
				left_menue_items.add(leftMenueData);
				i+=1;
				if(i >= count){
					break;
				}
			}
			//履歴クリア
			left_menue_items.add(new LeftMenueData(LMENUE_FUNC,LMENUE_ID_READ_CLEAR, "", getString(R.string.sidem_delete_hist) ,"",1, true));
		}else{
			//履歴無し
			left_menue_items.add(new LeftMenueData(LMENUE_BOOK,LMENUE_ID_BOOKNONE,"",getString(R.string.sidem_desc_hist),"icon_papy",1, false));
		}

		left_menue_items.add(new LeftMenueData(LMENUE_BAR1, LMENUE_ID_BAR,"","メニュー","",0 ,false));

		//左メニュー作成:項目
		left_menue_items.add(new LeftMenueData(LMENUE_INTENT,LMENUE_ID_SETTINGS, "", getString(R.string.sidem_m_settings) ,"bar_icon_setting",1, true));

		left_menue_items.add(new LeftMenueData(LMENUE_INTENT,LMENUE_ID_LOGIN, "", "ログイン/新規登録" ,"bar_icon_login",1, true));

		left_menue_items.add(new LeftMenueData(LMENUE_INTENT,LMENUE_ID_INTHELP, "", getString(R.string.sidem_help) ,"bar_icon_help",1, true));
		left_menue_items.add(new LeftMenueData(LMENUE_FUNC,LMENUE_ID_SHOWHELP_MCHANGE, "", getString(R.string.sidem_help_mchange) ,"bar_icon_devchng",1, true));
		left_menue_items.add(new LeftMenueData(LMENUE_FUNC,LMENUE_ID_SHOWHELP_POINT, "", getString(R.string.sidem_help_point_help) ,"bar_icon_devchng",1, true));
		left_menue_items.add(new LeftMenueData(LMENUE_INTENT,LMENUE_ID_SUPPORT, "", getString(R.string.sidem_support) ,"bar_icon_mail",1, true));
		left_menue_items.add(new LeftMenueData(LMENUE_FUNC,LMENUE_ID_END, "", getString(R.string.sidem_finish) ,"bar_icon_fin",1, true));


		// A new adapter makes the ListView show the new list. Because left_menue_items now points
		// to that same list, clicks resolve against the rows being shown.
		left_adaptor = new LeftMenueAdaptor(this, R.layout.activity_bookshelf, left_menue_items);
		mDrawerList.setAdapter(left_adaptor);
	}

	@Override
	protected void onPause() {
		super.onPause();

		Log.d(TAG, "onPause");
		// This matches the registration in onResume. Any progress broadcast arriving while paused
		// is not received.
		unregisterReceiver(receiver);
		flg_can_show_dialog = false;
		// The pending stall check is cancelled so it cannot fire while paused. onResume re-arms it
		// if a download is still running.
		dl_handler.removeCallbacks(dlCheckTimeTask);

		//本棚情報のセーブ
		saveData();
		Log.d(TAG, "data saved");
	}

	//左メニューのクリック処理
	private boolean setListViwListner(){

		// Returns false only when the drawer list was not found. In that case no click handling is
		// installed.
		if(mDrawerList == null){
			return false;
		}

		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				//選択したリストのアクション処理
				if(!flg_edit_mode){
					LeftMenueViewholder viewHolder = (LeftMenueViewholder) view.getTag();
					LeftMenueData data = left_menue_items.get(position);
					String menue_name = data.menue_name;
					// A book row goes through the rental-expiry check before the viewer starts. A
					// row with an empty id, the placeholder, does nothing.
					if(data.type == LMENUE_BOOK){
						if(data.id.length() > 0){
							BookData bookData = book_data_manager.getBookData(data.id);
							if(bookData != null){
								viewerStartCheckDialog(bookData);
							}
						}
					}else if(data.type == LMENUE_INTENT){
						//Intent
						//メニューを閉じる.

						mDrawer.closeDrawer(Gravity.LEFT);
						Intent intent = null;
						int menue_id = data.menue_id;
						switch(menue_id){
							case LMENUE_ID_BOOKLIST:
								intent = new Intent(getApplicationContext(), BookListActivity.class);
								startActivity(intent);
								break;
							case LMENUE_ID_SHELFLIST:
								// The shelf is chosen by the pager's current page, which equals
								// its sort_no.
								ShelfData shelf_data = book_data_manager.getShelfDataBySortNo(mViewPager.getCurrentItem());
								intent = new Intent(getApplicationContext(), BookshelfListActivity.class);
								intent.putExtra("shelf_id", shelf_data.getShelfNo());
								startActivityForResult(intent, REQUEST_CODE_SHELF_LIST);
								break;
							case LMENUE_ID_SHOP:
								intent = new Intent(getApplicationContext(), WebViewerPapyless.class);
								intent.putExtra("URL_CODE", WebViewerPapyless.WEB_VIEW_URL_CODE_TOP);
								startActivity(intent);
								break;
							case LMENUE_ID_RENT:
								intent = new Intent(getApplicationContext(), WebViewerPapyless.class);
								intent.putExtra("URL_CODE", WebViewerPapyless.WEB_VIEW_URL_CODE_LIBRARY);
								startActivity(intent);
								break;
							case LMENUE_ID_FREE:
								intent = new Intent(getApplicationContext(), WebViewerPapyless.class);
								intent.putExtra("URL_CODE", WebViewerPapyless.WEB_VIEW_URL_CODE_FREE);
								startActivity(intent);
								break;
							case LMENUE_ID_JOIN:
								intent = new Intent(getApplicationContext(), WebViewerPapyless.class);
								intent.putExtra("URL_CODE", WebViewerPapyless.WEB_VIEW_URL_CODE_SET);
								intent.putExtra("SET_URL","https://billing.example/sc/ssl/join_ent.cgi");
								startActivity(intent);
								break;
							case LMENUE_ID_SETTINGS:
								intent = new Intent(getApplicationContext(), SettingActivity.class);
								startActivity(intent);
								break;
							case LMENUE_ID_WEBHELP:
								intent = new Intent(getApplicationContext(), WebViewerPapyless.class);
								intent.putExtra("URL_CODE", WebViewerPapyless.WEB_VIEW_URL_CODE_HELP_TOP);
								startActivity(intent);
								break;
							case LMENUE_ID_SUPPORT:
								intent = new Intent(getApplicationContext(), WebViewerPapyless.class);
								intent.putExtra("URL_CODE", WebViewerPapyless.WEB_VIEW_URL_CODE_MAIL);
								startActivity(intent);
								break;
							case LMENUE_ID_INTHELP:
								intent = new Intent(getApplicationContext(), HelpActivity.class);
								startActivity(intent);
								break;
							case LMENUE_ID_LOGIN:
								intent = new Intent(getApplicationContext(), SettingLoginActivity.class);
								startActivity(intent);
								break;

						}
					}else if(data.type == LMENUE_FUNC){
						// Each function row closes the drawer before running, so any dialog it
						// opens is not covered by the menu.
						mDrawer.closeDrawer(Gravity.LEFT);
						int menue_id = data.menue_id;
						switch (menue_id) {
							case LMENUE_ID_SHOWHELP:
								startLocalHtmlDialog("file:///android_asset/help/localHTML.html", "");
								break;
							case LMENUE_ID_SHOWHELP_MCHANGE:
								startLocalHtmlDialog("file:///android_asset/help/localHTML_model_change.html", "");
								break;
							case LMENUE_ID_END:
								show_end_check_dialog();
								break;
							case LMENUE_ID_READ_CLEAR:
								show_clear_read_check_dialog();
								break;
							case LMENUE_ID_SHELF_EDIT:
								changeEditMode(true);
								break;
							case LMENUE_ID_SHOWHELP_POINT:
								Intent intent = new Intent(getApplicationContext(), WebViewerPapyless.class);
								intent.putExtra("URL_CODE", WebViewerPapyless.WEB_VIEW_URL_CODE_HELP_POINT);
								startActivity(intent);
								break;
						}
					}
				}
			}
		});
		return true;
	}

	/**
	 * 本棚情報の保存.
	 */
	private void saveData(){

		Log.d(TAG, "saveData()");
		// The shelf remembered as "last" is the one at last_sort_no, which is updated when a swipe
		// settles. It is not necessarily now_shelf_id.
		ShelfData shelf_data = book_data_manager.getShelfDataBySortNo(this.last_sort_no);
		PapyDataManager.saveLastShelfID(mViewPager.getContext(), shelf_data.getShelfNo());

		ArrayList<ShelfData> shelf_data_arr = book_data_manager.getShelfArray();
		int shelf_size = shelf_data_arr.size();
		// With no shelves, nothing is written and the database is never opened.
		if(shelf_size > 0){
			int shelf_i=0;
			Log.d(TAG, "saveData is exists");
			PapyDBAdapter db_adapter = new PapyDBAdapter(this);
			db_adapter.open();
			for(shelf_i = 0; shelf_i< shelf_size; shelf_i ++){
				ShelfData s_data = shelf_data_arr.get(shelf_i);
				int shelf_no = s_data.getShelfNo();
				// Each shelf's map of prd_id to position is inverted into position to prd_id for
				// updateBookRelation. For example, {"A"=2, "B"=1} becomes {1="B", 2="A"}. If two
				// books share a position, the one iterated later overwrites the other.
				HashMap<Integer,String> book_arr = new HashMap<Integer,String>();
				HashMap<String, Integer> hash = s_data.getBookDataHash();
				Iterator<String> ite = hash.keySet().iterator();
				while(ite.hasNext()) {
					String key = ite.next();
					int value = hash.get(key);
					book_arr.put(value,key);
				}
				db_adapter.updateBookRelation(shelf_no, book_arr);
			}
			// One adapter is opened for all shelves and closed once after the last update.
			db_adapter.close();
		}

	}

	/**
	 * View取得.
	 */
	private void getViews(){
		linear_layout_top = (LinearLayout)findViewById(R.id.BookShelf_LinearLayout_top);
		linear_layout_edit_top = (LinearLayout)findViewById(R.id.BookShelf_LinearLayout_edit_top);
		// The edit header, progress bar, edit bottom bar and edit list all start hidden.
		// changeEditMode and onResume decide later what to show.
		linear_layout_edit_top.setVisibility(View.GONE);

		linear_layout_progress = (LinearLayout)findViewById(R.id.BookShelf_LinearLayout_progress_bar);
		linear_layout_progress.setVisibility(View.GONE);

		download_progress = (ProgressBar)findViewById(R.id.BookShelf_ProgressBar_download);
		// A maximum of 100 matches the percentage that the receiver passes to setProgress.
		download_progress.setMax(100);

		download_text = (TextView)findViewById(R.id.BookShelf_TextView_download);


		button_shelf_title = (Button) findViewById(R.id.ShelfButton_title);
		button_shelf_help = (ImageButton) findViewById(R.id.ShelfButton_help);
		button_shelf_book_list = (Button) findViewById(R.id.ShelfButton_booklist);

		button_shelf_edit_mode = (Button) findViewById(R.id.ShelfButton_edit);
		button_shelf_lmenue = (Button) findViewById(R.id.ShelfButton_lmenue);
		button_shelf_dl_cancel = (Button) findViewById(R.id.ShelfButton_dlcancel);
		button_bottom_shop = (ImageButton) findViewById(R.id.menue_shop_button);
		button_bottom_cloud = (ImageButton) findViewById(R.id.menue_cloud_button);

		text_shelf_title = (TextView) findViewById(R.id.BookShelf_Text_edit_title);

		button_shelf_edit_back = (Button) findViewById(R.id.BookShelf_Button_edit_back);
		button_shelf_edit_move = (Button) findViewById(R.id.BookShelf_Button_edit_move);
		button_shelf_edit_delete = (Button) findViewById(R.id.BookShelf_Button_edit_delete);

		linear_layout_bottom = (LinearLayout)findViewById(R.id.menue_bottom_linearLayout);
		linear_layout_bottom_edit = (LinearLayout)findViewById(R.id.BookShelf_Layout_bottom_edit);
		linear_layout_bottom_edit.setVisibility(View.GONE);

		ImageButton button_bottom_library = (ImageButton) findViewById(R.id.menue_library_button);
		button_bottom_library.setEnabled(false);
		button_bottom_free = (ImageButton)findViewById(R.id.menue_free_button);
		button_bottom_tatecomi = (ImageButton)findViewById(R.id.menue_tatecomi_button);
		edit_layout = (SortableListViewLayout) findViewById(R.id.BookShelf_SortableListView_edit);
		edit_layout.setVisibility(View.GONE);
	}

	/**
	 * リスナーの定義.
	 */
	private void setListeners(){
		//タイトルタップ
		button_shelf_title.setOnClickListener(new ShelfButtonClickListener());
		// Each button gets its own listener instance, but all share one class that switches on the
		// clicked view's id.
		button_shelf_help.setOnClickListener(new ShelfButtonClickListener());
		button_shelf_book_list.setOnClickListener(new ShelfButtonClickListener());
		button_shelf_edit_mode.setOnClickListener(new ShelfButtonClickListener());
		button_shelf_lmenue.setOnClickListener(new ShelfButtonClickListener());

		button_shelf_dl_cancel.setOnClickListener(new ShelfButtonClickListener());

		button_shelf_edit_back.setOnClickListener(new ShelfButtonClickListener());
		button_shelf_edit_move.setOnClickListener(new ShelfButtonClickListener());
		button_shelf_edit_delete.setOnClickListener(new ShelfButtonClickListener());

		button_bottom_shop.setOnClickListener(new ShelfButtonClickListener());
		button_bottom_cloud.setOnClickListener(new ShelfButtonClickListener());
		button_bottom_free.setOnClickListener(new ShelfButtonClickListener());
		button_bottom_tatecomi.setOnClickListener(new ShelfButtonClickListener());

		//編集終了
		Button button_edit_end = (Button)findViewById(R.id.BookShelf_Button_bottom_finish_edit);
		button_edit_end.setOnClickListener(new ShelfButtonClickListener());
	}

	//Backキーの時の動作
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back first closes an open drawer, then leaves edit mode, and only then finishes. It
		// returns true in all three cases. Any other key returns false without calling super.
		if(keyCode == KeyEvent.KEYCODE_BACK){

			boolean open_left_menue = mDrawer.isDrawerOpen(Gravity.LEFT);
			if(open_left_menue){
				//左メニューが開いていたら閉じる.
				mDrawer.closeDrawers();
			}else{
				if(flg_edit_mode){
					//編集終了
					changeEditMode(false);
				}else{
					finish();
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * ViewPagerのセット.
	 */
	private void setViewPager(){
		// A fresh adapter makes the pager drop its old pages and build new ones from the current
		// book_data_manager.
		mViewPager = (BookshelfViewPager)findViewById(R.id.BookShelf_ViewPager_main);
		mPagerAdapter = new MyPagerAdapter();
		mViewPager.setAdapter(mPagerAdapter);

		// OnPageChangeListenerでタイトル文字列を設定
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {

				// A position beyond the shelf count falls back to the shelf at sort_no 0 instead
				// of failing the lookup.
				int shelf_cnt = book_data_manager.getShelfNum();
				ShelfData shelf_data = null;
				if(position < shelf_cnt){
					shelf_data = book_data_manager.getShelfDataBySortNo(position);
				}else{
					shelf_data = book_data_manager.getShelfDataBySortNo(0);
				}
				String shelf_name = shelf_data.getShelfName();
				button_shelf_title.setText(shelf_name);
				text_shelf_title.setText(shelf_name);
				// An empty shelf name is replaced in both title views by the default name string.
				if(shelf_name.length() < 1){
					//エラー対策
					button_shelf_title.setText(getString(R.string.pg_bookshelf_def_shelf_name));
					text_shelf_title.setText(getString(R.string.pg_bookshelf_def_shelf_name));
				}

				//現在の本棚IDセット
				now_shelf_id = shelf_data.getShelfNo();
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// last_sort_no is updated when a swipe begins settling on its target page.
				// saveData later stores the shelf at that index as the last one.
				if(state == ViewPager.SCROLL_STATE_SETTLING){
					last_sort_no = mViewPager.getCurrentItem();
					ShelfData shelf_data = book_data_manager.getShelfDataBySortNo(last_sort_no);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				//none
			}
		});

		//一覧から移動してきた場合
		if(first_shelf_sort_no >= 0 && first_shelf_sort_no < mPagerAdapter.getCount()){
			mViewPager.setCurrentItem(first_shelf_sort_no);
			ShelfData shelf_data = book_data_manager.getShelfDataBySortNo(first_shelf_sort_no);
			PapyDataManager.saveLastShelfID(this.getApplicationContext(), shelf_data.getShelfNo());
			last_sort_no = first_shelf_sort_no;
			now_shelf_id = shelf_data.getShelfNo();
			first_shelf_sort_no = -1;

		}else{
			//共通設定から取得
			int last_shelf_id = PapyDataManager.getLastShelfID(this.getApplicationContext());
			// Without a requested page, the saved last shelf id is mapped back to its sort_no. A
			// missing id or an out-of-range result selects page 0.
			int check_sort_no = book_data_manager.getSortNoByShelfID(last_shelf_id);
			if(check_sort_no < 0 || check_sort_no >= mPagerAdapter.getCount()){
				check_sort_no = 0;
			}
			last_sort_no = check_sort_no;
			mViewPager.setCurrentItem(check_sort_no);
		}
	}

	/**
	 * 編集画面セット.
	 */
	private void setEditView(int shelf_id){
		Log.d(TAG, "Edit Mode:shelf_id=" + shelf_id);
		edit_layout = null;
		// The view is looked up again, so the same layout instance that getViews hid is filled
		// here.
		edit_layout = (SortableListViewLayout)findViewById(R.id.BookShelf_SortableListView_edit);
		edit_layout.setEditMode(true);

		//編集用データ
		int count = 0;
		List<Map<String, ShelfBookData>> data = new ArrayList<Map<String, ShelfBookData>>();
		ShelfData s_data = book_data_manager.getShelfData(shelf_id);
		int book_num = s_data.getBookNum();

		for(count = 0; count < book_num; count ++){
			//data作成
			Map<String, ShelfBookData> book_map = new HashMap<String, ShelfBookData>();
			// Shelf positions are 1-based while display numbers are 0-based. Count 0 reads sort_no
			// 1 with disp no 0. A book with no BookData is skipped, but its disp no is not reused.
			// For example, if the second of three is missing, the rows get disp nos 0 and 2.
			int sort_no = count +1;
			String prd_id = s_data.getBookPrdID(sort_no);
			BookData bd = book_data_manager.getBookData(prd_id);
			if(bd != null) {
				ShelfBookData sbd = new ShelfBookData(bd);
				sbd.setDispNo(count);
				book_map.put("book_data", sbd);
				data.add(book_map);
			}
		}

		// The edit list receives the shelf number, the manager and the rating setting along with
		// the rows.
		edit_layout.setData(data, s_data.getShelfNo(), book_data_manager, rating_setting);
		edit_layout.invalidate();
	}

	/**
	 * View更新.
	 */
	private void reloadShelfData(){

		book_data_manager = new BookDataManager();
		// The manager is rebuilt from the database. setBookDataManager creates its own
		// BookDataManager, so the new instance made just above is replaced.
		setBookDataManager();

		//共通設定から取得
		int last_shelf_id = PapyDataManager.getLastShelfID(this.getApplicationContext());
		int check_sort_no = book_data_manager.getSortNoByShelfID(last_shelf_id);
		// getCount reads the new book_data_manager, because the adapter asks the manager live.
		if(check_sort_no < 0 || check_sort_no >= mPagerAdapter.getCount()){
			check_sort_no = 0;
		}
		last_sort_no = check_sort_no;
		mViewPager.setCurrentItem(check_sort_no);
		ShelfData shelf_data = book_data_manager.getShelfDataBySortNo(check_sort_no);
		now_shelf_id = shelf_data.getShelfNo();
		String shelf_name = shelf_data.getShelfName();
		button_shelf_title.setText(shelf_name);
		text_shelf_title.setText(shelf_name);

		// setViewPager installs a new adapter and selects the page again, from first_shelf_sort_no
		// or the saved shelf id.
		setViewPager();
		setPagingFlag(true);

		setLeftMenue();
	}

	/**
	 * 編集モード画面.
	 */
	private void changeEditMode(boolean edit_mode){
		flg_edit_mode = edit_mode;
		setPagingFlag(flg_edit_mode);
		if(flg_edit_mode){
			// The current order is saved before the edit list is built from now_shelf_id.
			saveData();
			setEditView(now_shelf_id);
			linear_layout_top.setVisibility(View.GONE);
			linear_layout_progress.setVisibility(View.GONE);
			mViewPager.setVisibility(View.GONE);
			edit_layout.setVisibility(View.VISIBLE);
			linear_layout_edit_top.setVisibility(View.VISIBLE);
			linear_layout_bottom.setVisibility(View.GONE);
			linear_layout_bottom_edit.setVisibility(View.VISIBLE);
			button_shelf_edit_delete.setClickable(true);
			button_shelf_edit_delete.setFocusable(true);
			// The drawer is locked closed so it cannot be opened while editing. Leaving edit mode
			// unlocks it.
			mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		}else{
			// On leaving edit mode, everything is reloaded so the shelf pages show any deletes or
			// moves made while editing.
			reloadShelfData();
			linear_layout_top.setVisibility(View.VISIBLE);
			// The progress bar comes back only if a download is still marked as running.
			if(flg_now_download == false){
				linear_layout_progress.setVisibility(View.GONE);
			}else{
				linear_layout_progress.setVisibility(View.VISIBLE);
			}
			mViewPager.setVisibility(View.VISIBLE);
			edit_layout.setVisibility(View.GONE);
			linear_layout_edit_top.setVisibility(View.GONE);
			linear_layout_bottom.setVisibility(View.VISIBLE);
			linear_layout_bottom_edit.setVisibility(View.GONE);
			mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

		}
	}

	/**
	 * BookDataManagerデータセット.
	 *
	 * DBから取得し、データマネージャにデータを追加する
	 */
	private void setBookDataManager(){
		PapyDBAdapter db_adapter = new PapyDBAdapter(this);
		db_adapter.open();

		//棚追加
		book_data_manager = new BookDataManager();
		// Shelf columns are read by position: 0 id, 1 name, 2 registration date, 3 sort_no.
		Cursor cursor = db_adapter.getAllShelfs();

		int count_shelf = 0;
		while(cursor.moveToNext()) {
			count_shelf +=1;
			int shelf_id = cursor.getInt(0);
			String shelf_name = cursor.getString(1);
			String regist_date = cursor.getString(2);
			int sort_no = cursor.getInt(3);
			book_data_manager.addBookShelf(shelf_id, shelf_name, regist_date, sort_no);
			Log.d(TAG, "add_shelf=" + shelf_id + "," + shelf_name + "," + regist_date + "," + sort_no);
		}
		cursor.close();
		// Shelves are sorted once all are added. Lookups by sort_no, such as getShelfDataBySortNo,
		// rely on this.
		book_data_manager.sortBookShelf();

		//本一覧
		BookData bookData;
		int count_book = 0;
		Cursor books = db_adapter.getAllBooks();
		// convertCursorToBookData is called until it returns null, which ends the loop.
		while((bookData = PapyDBManager.convertCursorToBookData(books)) != null) {
			count_book +=1;


			//新刊かどうかチェック
			if(newBookArr.contains(bookData.getPrdID())){
				bookData.setFlgNew(true);
			}else{
				bookData.setFlgNew(false);
			}

			//ShelfDataに追加
			book_data_manager.addBook(bookData.getPrdID(), bookData.getTitle(), bookData.getExt(), bookData.getOpenlr(),
					bookData.getPageMax(), bookData.getdescription(), bookData.getRegistDate(), bookData.getUpdateDate(), bookData.getFlgNew(), bookData.getUserID(), bookData.getRentalEndJST(),bookData.getView_type());
		}
		books.close();

		//データ関連取得
		PapyDataManager papy_data_manager = new PapyDataManager();
		// The result maps each shelf id to an array of prd_ids. The array order becomes the book
		// order on that shelf.
		HashMap<Integer, String[]> relation = papy_data_manager.getAllRelationData(db_adapter);

		Iterator<Integer> ite = relation.keySet().iterator();
		while(ite.hasNext()) {
			int shelf_id_key = ite.next();
			String[] set_arr = relation.get(shelf_id_key);
			int book_i = 0;
			int book_sort_no = 0;

			for(book_i=0; book_i< set_arr.length; book_i ++){
				String prd_id = set_arr[book_i];
				// Empty ids are skipped without using a position. For example, ["A", "", "B"] sets
				// A to 1 and B to 2.
				if(prd_id.length() >= 1){
					book_sort_no += 1;
					book_data_manager.setBookSort(shelf_id_key, prd_id, book_sort_no);
				}
			}
		}
		// The adapter stays open until the relation data, which reads through it, has been
		// fetched.
		db_adapter.close();

		//ログデータに本数とシェルフ数を保存
		PapyAppLogManager.setCountPapyLog(this, "count_bookshelf", count_shelf);
		PapyAppLogManager.setCountPapyLog(this, "count_download_item", count_book);
	}

	/**
	 * ローカルヘルプ(html)ダイアログ.
	 * @param url
	 * @param anchor
	 */
	private void startLocalHtmlDialog(String url, String anchor) {
		LayoutInflater factory = LayoutInflater.from(this);
		// Passing a root makes inflate attach the help layout to that view when it exists in this
		// activity's layout. If findViewById returns null, the layout is only inflated.
		final View myView = factory.inflate(R.layout.dialog_help_html,(ViewGroup)findViewById(R.id.HelpDialog_LinearLayout_main) );

		WebView webview = (WebView) myView.findViewById(R.id.HelpDialog_webview_main);

		//ダイアログ起動処理
		LocalHtmlDialog dialog = new LocalHtmlDialog();
		// LocalHtmlDialog loads the given asset url with its anchor into the inflated view.
		dialog.startLocalHtmlDialog(this, myView, url, anchor);
	}

	//レイティングダイアログ表示
	private void showRatingDialog(final PapyAppRatingSetting rating_setting){

		Log.d(TAG, "showRatingDialog()");

		// After one dialog, later calls return here until the activity is recreated.
		if(showed_rating_dialog){
			return;
		}

		showed_rating_dialog = true;
		RatingDialog rateDlg = RatingDialog.newInstance();
		rateDlg.setRatingSetting(rating_setting);
		// The dialog is shown as a fragment through the support FragmentManager, under the tag
		// "test".
		rateDlg.show(getSupportFragmentManager(), "test");

	}

	private void showGooglaPlayDialog(){

		Log.d(TAG, "showGooglaPlayDialog()");

		Intent intent = new Intent(getApplicationContext(), AppRatingGooglePlayDialogActivity.class);
		// The activity is started by sending a PendingIntent built on the application context. A
		// CanceledException is only printed.
		PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
		try {
			pi.send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}

	private void showFeedbackDialog(){

		Log.d(TAG, "showFeedbackDialog()");

		Intent intent = new Intent(getApplicationContext(), AppRatingFeedbackDialogActivity.class);
		PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
		try {
			pi.send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}

	//トーストの表示
	private void showToast(String message){
		Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
		toast.setGravity(8,0,0);
		toast.show();
	}


	/**
	 * ダウンロードでエラーがないかチェック.
	 */
	class DLcheckTimeTask extends TimerTask {
		@Override
		public void run() {
			// The task does nothing unless a download is still marked running and the screen is
			// resumed.
			if(flg_now_download){
				if(flg_can_show_dialog == true){
					Log.d(TAG, "dl error check" + dl_prd_id);
					if(flg_can_show_dialog == true){
						// Passing true means OK in the dialog deletes the stalled entry from the
						// database.
						startDLErrorCheckDialog(dl_prd_id, true);
					}
				}
			}
		}
	}

	private void setDLCheck(String prd_id){

		dl_prd_id = prd_id;
		// Any pending check is removed before posting, so each call moves the deadline back to 30
		// seconds from now. Progress broadcasts arriving every few seconds therefore keep the
		// dialog from ever appearing.
		dl_handler.removeCallbacks(dlCheckTimeTask);
		dl_handler.postDelayed(dlCheckTimeTask, 1000 * 30);
	}


	/**
	 * ダウンロードエラー確認アラートダイアログ.
	 */
	private void startDLErrorCheckDialog(final String file_name, final boolean flg_delete_data){

		//既に終了しているかどうか
		final PapyDBAdapter db_adapter = new PapyDBAdapter(this);
		db_adapter.open();
		final PapyDataManager papy_data_manager = new PapyDataManager();
		// Completion is checked for the field dl_prd_id, not for the file_name argument. If that
		// download has already ended, no dialog is shown.
		boolean flg_end_dl = papy_data_manager.checkDLEnd(getApplicationContext(), dl_prd_id);
		db_adapter.close();

		if(flg_end_dl == false){
			//ダイアログ
			AlertDialog.Builder alert_check = new AlertDialog.Builder(BookshelfActivity.this);
			alert_check.setTitle(getString(R.string.pg_bookshelf_download_err_msg));
			alert_check.setMessage(getString(R.string.pg_bookshelf_download_err_msg2));
			alert_check.setPositiveButton("OK",
					new DialogInterface.OnClickListener(){
						@Override
						public void onClick(
								DialogInterface dialog, int which) {
							//エントリーをDBから削除
							if(flg_delete_data){
								db_adapter.open();
								papy_data_manager.deleteBook(getApplicationContext(), db_adapter, dl_prd_id);
								db_adapter.close();
							}

							flg_now_download = false;
							linear_layout_progress.setVisibility(View.GONE);
							download_progress.setProgress(0);
							reloadShelfData();
						}
					});
			// With deletion, a Cancel button leaves everything as it was. Without deletion, the
			// dialog cannot be dismissed except through OK.
			if(flg_delete_data){
				alert_check.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
			}else{
				alert_check.setCancelable(false);
			}
			AlertDialog alert_dialog = alert_check.create();
			alert_dialog.show();
		}
	}

	/**
	 * ダウンロードキャンセルアラートダイアログ.
	 */
	private void startDLCancelCheckDialog(final String file_name){

		//既に終了しているかどうか
		final PapyDBAdapter db_adapter = new PapyDBAdapter(this);
		db_adapter.open();
		final PapyDataManager papy_data_manager = new PapyDataManager();
		// The dialog appears only while the download in dl_prd_id is still unfinished. A download
		// that has already completed cannot be cancelled from here.
		boolean flg_end_dl = papy_data_manager.checkDLEnd(getApplicationContext(), dl_prd_id);
		db_adapter.close();

		if(flg_end_dl == false){
			//ダイアログ
			AlertDialog.Builder alert_check = new AlertDialog.Builder(BookshelfActivity.this);
			alert_check.setTitle(getString(R.string.pg_bookshelf_download_cancel_chk));
			alert_check.setMessage(getString(R.string.pg_bookshelf_download_cancel_chk_msg));
			alert_check.setPositiveButton("OK",
					new DialogInterface.OnClickListener(){
						@Override
						public void onClick(
								DialogInterface dialog, int which) {
							//エントリーをDBから削除
							db_adapter.open();
							// Cancelling deletes the book entry for dl_prd_id and then resets the
							// bar and shelves, as the error dialog does.
							papy_data_manager.deleteBook(getApplicationContext(), db_adapter, dl_prd_id);
							db_adapter.close();

							flg_now_download = false;
							linear_layout_progress.setVisibility(View.GONE);
							download_progress.setProgress(0);
							reloadShelfData();
						}
					});
			alert_check.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alert_check.setCancelable(true);
			AlertDialog alert_dialog = alert_check.create();
			alert_dialog.show();
		}
	}

	/**
	 * 削除アラートダイアログ.
	 */
	private void startDeleteCheckDialog(){

		//ダイアログ
		AlertDialog.Builder alert_check = new AlertDialog.Builder(BookshelfActivity.this);
		alert_check.setTitle(getString(R.string.pg_dialog_confirm));
		alert_check.setMessage(getString(R.string.pg_bookshelf_chk_delete_msg));
		alert_check.setPositiveButton("OK",
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(
							DialogInterface dialog, int which) {
						// Deletion runs only after OK. Cancel closes the dialog with no change.
						deleteItems();
					}
				});
		alert_check.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog alert_dialog = alert_check.create();
		alert_dialog.show();
	}

	/**
	 * アイテム削除.
	 */
	private void deleteItems(){

		// The ids come from the rows checked in the edit list. With none checked, nothing happens.
		ArrayList<String> check_item_arr = edit_layout.getCheckedItemList();
		int check_size = check_item_arr.size();

		if(check_size > 0){
			PapyDBAdapter db_adapter = new PapyDBAdapter(this);
			db_adapter.open();
			PapyDataManager papy_data_manager = new PapyDataManager();

			int check_i= 0;
			for(check_i = 0; check_i < check_size; check_i ++){
				String del_key = check_item_arr.get(check_i);
				// Empty keys are skipped rather than passed to deleteBook.
				if(del_key.length() >=1 ){
					papy_data_manager.deleteBook(this,db_adapter, del_key);
				}
			}
			db_adapter.close();

			//更新
			reloadShelfData();
			changeEditMode(true);

			//削除モードの場合、ダウンロード開始画面へ戻る.
			if(mode == REQUEST_CODE_SHELF_MODE_DEL){
				Log.d(TAG, "del_mode");
				mode = 0;
				Intent intent = null;
				intent = new Intent(getApplicationContext(), DLStartActivity.class);
				intent.setData(intent_uri);
				startActivity(intent);
				finish();
			}
		}
	}

	/**
	 * アイテム移動.
	 */
	private void moveItems(){
		ArrayList<String> check_item_arr = edit_layout.getCheckedItemList();
		int check_size = check_item_arr.size();
		if(check_size > 0){
			int check_i= 0;
			String checked_item = "";

			// The checked ids are joined in reverse order, each followed by a comma. For example,
			// [A, B, C] becomes "C,B,A,".
			for(check_i = check_size -1; check_i >= 0; check_i --){
				String del_key = check_item_arr.get(check_i);
				checked_item += del_key + ",";
			}
			Intent intent = null;
			intent = new Intent(getApplicationContext(), BookshelfListActivity.class);
			intent.putExtra("shelf_id", now_shelf_id);
			intent.putExtra("checked_item", checked_item);
			// An OK result is handled by onActivityResult, which reloads the shelves and reopens
			// edit mode.
			startActivityForResult(intent, REQUEST_CODE_SHELF_LIST_MOVE);
		}
	}

	/**
	 * アプリ終了確認アラートダイアログ.
	 */
	private void show_end_check_dialog(){

		//ダイアログ
		AlertDialog.Builder alert_check = new AlertDialog.Builder(BookshelfActivity.this);
		alert_check.setTitle(getString(R.string.pg_dialog_confirm));
		alert_check.setMessage(getString(R.string.pg_dialog_finish_app));
		alert_check.setPositiveButton("OK",
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(
							DialogInterface dialog, int which) {
						//set finish flg
						Intent intent = new Intent(getApplicationContext(), MainSplashActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("flg_end", 1);
						startActivity(intent);
					}
				});
		alert_check.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alert_check.setCancelable(true);
		AlertDialog alert_dialog = alert_check.create();
		alert_dialog.show();
	}

	/**
	 * 履歴削除アラートダイアログ.
	 */
	private void show_clear_read_check_dialog(){

		//ダイアログ
		AlertDialog.Builder alert_check = new AlertDialog.Builder(BookshelfActivity.this);
		alert_check.setTitle(getString(R.string.pg_dialog_confirm));
		alert_check.setMessage(getString(R.string.pg_dialog_delete_hist));
		alert_check.setPositiveButton(getString(R.string.pg_dialog_yes),
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(
							DialogInterface dialog, int which) {

						// Clears the "read" history and then rebuilds the drawer, so the history
						// rows are replaced by the placeholder.
						PapyDataManager.clearBookHistory(getApplicationContext(), "read");

						//更新
						setLeftMenue();
					}
				});
		alert_check.setNegativeButton(getString(R.string.pg_dialog_no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alert_check.setCancelable(true);
		AlertDialog alert_dialog = alert_check.create();
		alert_dialog.show();
	}

	/**
	 * レンタル期限を確認してビューアを起動する.
	 * @param b_data
	 */
	private void viewerStartCheckDialog(final BookData b_data){

		AlertDialog.Builder alert_check = new AlertDialog.Builder(BookshelfActivity.this);

		boolean flg_limit_ok = false;
		// Both values are in seconds, because the current time in milliseconds is divided by 1000.
		final long last_time = b_data.getRentalEndTime2();
		final long now_time = System.currentTimeMillis() / 1000;
		// A rental end value of exactly 9999 skips the time comparison and always allows reading.
		if(last_time != 9999){
			// The book expires only when now is strictly later. For example, an end of 1000 with
			// now at 1001 is expired, while now at exactly 1000 still opens.
			if(now_time > last_time){
				//期限切れ
				flg_limit_ok = false;
				Log.d(TAG, "limit over:"+now_time+">"+last_time);
			} else {
				flg_limit_ok = true;
			}
		} else {
			flg_limit_ok = true;
		}

		if(flg_limit_ok == true){
			startViewer(b_data);
		} else {
			// An expired book does not open. The dialog shows its title and rental end, with only
			// an OK button.
			alert_check.setTitle("確認");
			String show_text = getString(R.string.pg_dialog_limit_over, b_data.getTitle(), b_data.getRentalEndDev());
			alert_check.setMessage(show_text);
			alert_check.setPositiveButton("OK",
					new DialogInterface.OnClickListener(){
						@Override
						public void onClick(
								DialogInterface dialog, int which) {
						}
					});
			AlertDialog alert_dialog = alert_check.create();
			alert_dialog.show();
		}
	}

	private void startViewer(BookData b_data){
		Log.d(TAG, "startViewer:id=" + b_data.getPrdID());
		//ビューア呼び出し
		PapyViewerManager papy_viewer_manager = new PapyViewerManager();
		// The viewer is started with a request code only when the rating check runs at read end.
		// Only then does onActivityResult get REQUEST_CODE_APPVEIWER back.
		if(isShowRatingDialogAtBookshelf()){
			papy_viewer_manager.startViewer(BookshelfActivity.this, b_data, REQUEST_CODE_APPVEIWER);
		}else{
			papy_viewer_manager.startViewer(BookshelfActivity.this, b_data);
		}
	}

	//レイティングダイアログを表示する画面か否かの判定(本棚画面)
	private boolean isShowRatingDialogAtBookshelf(){
		// True only when a setting is loaded, says to show the dialog, and has the timing
		// "app_read_end".
		return (rating_setting != null &&
				rating_setting.isShowRatingDialog() &&
				rating_setting.getRatingTiming().equals("app_read_end"));
	}

	/**
	 * 本棚画面のボタンクリックリスナー.
	 */
	private class ShelfButtonClickListener implements View.OnClickListener{
		@Override
		public void onClick(View pageView) {
			Intent intent = null;
			switch(pageView.getId()) {
				// Tapping the title opens the shelf list for the current page. Its result is the
				// sort_no handled in onActivityResult.
				case R.id.ShelfButton_title:
					ShelfData shelf_data = book_data_manager.getShelfDataBySortNo(mViewPager.getCurrentItem());
					intent = new Intent(getApplicationContext(), BookshelfListActivity.class);
					intent.putExtra("shelf_id", shelf_data.getShelfNo());
					startActivityForResult(intent, REQUEST_CODE_SHELF_LIST);
					break;
				case R.id.ShelfButton_help:
					//ヘルプ画面に行く
					startLocalHtmlDialog("file:///android_asset/help/localHTML.html", "#shelf");
					break;
				case R.id.ShelfButton_booklist:
					intent = new Intent(getApplicationContext(), BookListActivity.class);
					startActivity(intent);
					break;
				case R.id.ShelfButton_edit:
					changeEditMode(true);
					break;
				// Both the edit back button and the bottom finish button leave edit mode the same
				// way.
				case R.id.BookShelf_Button_edit_back:
					changeEditMode(false);
					break;
				case R.id.BookShelf_Button_edit_move:
					moveItems();
					break;
				case R.id.BookShelf_Button_edit_delete:
					startDeleteCheckDialog();
					break;
				case R.id.ShelfButton_lmenue:
					mDrawer.openDrawer(Gravity.LEFT);
					break;
				case R.id.BookShelf_Button_bottom_finish_edit:
					changeEditMode(false);
					break;
				// Cancel always targets the tracked download, dl_prd_id.
				case R.id.ShelfButton_dlcancel:
					startDLCancelCheckDialog(dl_prd_id);
					break;
				case R.id.menue_shop_button:
					intent = new Intent(getApplicationContext(), WebViewerPapyless.class);
					intent.putExtra("URL_CODE", WebViewerPapyless.WEB_VIEW_URL_CODE_TOP);
					startActivity(intent);
					break;
				case R.id.menue_cloud_button:
					intent = new Intent(getApplicationContext(), WebViewerPapyless.class);
					intent.putExtra("URL_CODE", WebViewerPapyless.WEB_VIEW_URL_CODE_LIBRARY);
					startActivity(intent);
					break;
				case R.id.menue_free_button:
					intent = new Intent(getApplicationContext(), WebViewerPapyless.class);
					intent.putExtra("URL_CODE", WebViewerPapyless.WEB_VIEW_URL_CODE_FREE);
					startActivity(intent);
					break;
				case R.id.menue_tatecomi_button:
					intent = new Intent(getApplicationContext(), WebViewerPapyless.class);
					intent.putExtra("URL_CODE", WebViewerPapyless.WEB_VIEW_URL_CODE_TATECOMI);
					startActivity(intent);
					break;
			}
		}
	}

	/**
	 * BroadcastReceiver.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			//ダウンロード
			if(action != null && action.equals(GET_ACTION)) {
				String result = intent.getStringExtra("result");
				if(result == null) {
					Log.e(TAG,"intent result is null");
				} else if(result.equals("OK") == true){
					String resType = intent.getStringExtra("res_type");
					if ("contents".equals(resType)) {
						String prd_id = intent.getStringExtra("prd_id");

						// Default values of 1 for the total and 0 for received give 0 percent when
						// the sender omits the sizes.
						long contents_size = intent.getLongExtra("contents_size", 1);
						long recv_size = intent.getLongExtra("saved_size", 0);

						// The percentage is received divided by one hundredth of the total. For
						// example, a total of 250000 with 125000 received gives a unit of 2500 and
						// 50. A total under 100 uses received*100/total, so 20 of 40 gives 50. A
						// total of 0 or less gives 0.
						long size_unit = contents_size / 100;
						int parcent;
						if(size_unit > 0){
							parcent = (int)(recv_size / size_unit);
						}else if(contents_size > 0){
							parcent = (int)(recv_size * 100 / contents_size);
						}else{
							parcent = 0;
						}

						PapyDataManager papy_data_manager = new PapyDataManager();

						//処理続行可能か
						boolean flg_dl_continue = papy_data_manager.checkDLContinue(getApplicationContext(), prd_id);
						if(flg_dl_continue == true){
							dl_prd_id = prd_id;
							//バーをセット
							if(flg_edit_mode == false){
								linear_layout_progress.setVisibility(View.VISIBLE);
							}
							download_progress.setProgress(parcent);
							download_text.setText(getString(R.string.pg_bookshelf_now_download) + parcent + "%");

							// The first progress update of a download reloads the shelves so the
							// new book appears on them.
							if(flg_now_download == false){
								reloadShelfData();
							}
							flg_now_download = true;
							//ダウンロードチェッカー
							setDLCheck(prd_id);

							// At 100 percent or more, the download counts as done. checkDLEnd then
							// decides between the completion toast and the error dialog, which
							// deletes the entry on OK.
							if(parcent >= 100){
								flg_now_download = false;
								boolean flg_end_dl_2 = papy_data_manager.checkDLEnd(getApplicationContext(), prd_id);
								if(flg_end_dl_2 == true){
									linear_layout_progress.setVisibility(View.GONE);
									download_progress.setProgress(0);
									download_text.setText(getString(R.string.pg_bookshelf_end_download));
									Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.pg_bookshelf_end_download_msg), Toast.LENGTH_LONG);
									toast.setGravity(Gravity.CENTER,0,0);
									toast.show();
								}else{
									download_progress.setProgress(0);
									download_text.setText(getString(R.string.pg_bookshelf_download_err));
									flg_now_download = false;
									startDLErrorCheckDialog(prd_id, true);
								}
							}
						}else{
							Log.e(TAG,"DLError Received(1).");
							download_progress.setProgress(0);
							download_text.setText(getString(R.string.pg_bookshelf_download_err));
							flg_now_download = false;
						}
					}else if ("error".equals(resType)) {
						//エラーが発生した場合.
						Log.e(TAG,"DLErrorReceived");
						String prd_id = intent.getStringExtra("prd_id");
						startDLErrorCheckDialog(prd_id, false);
					}
				}else{
					//エラーが発生した場合.
					Log.e(TAG,"DLError Received(2).");
					// Any result other than "OK" also opens the dialog. The dialog checks
					// dl_prd_id, not the empty name passed here.
					startDLErrorCheckDialog("", false);
				}

			}else if(action != null && action.equals("co.renvelor.papylessapps.rating")){

				// dialog_type selects which follow-up to show. The settings update key is checked
				// separately below, so one broadcast can do both.
				String str_dialog_type = intent.getStringExtra("dialog_type");
				if(str_dialog_type == null){
					Log.e(TAG, "intent result is null");
				}else if(str_dialog_type.equals("dialog_google")){
					Log.d(TAG, "dialog google play");
					showGooglaPlayDialog();
				}else if(str_dialog_type.equals("dialog_feedback")){
					Log.d(TAG, "dialog feedback");
					showFeedbackDialog();
				}else if(str_dialog_type.equals("dialog_thnk")){
					Log.d(TAG, "dialog thnk");
					showToast("ありがとうございました");
				}

				String str_update_setting = intent.getStringExtra("key_rating_setting_update");
				Log.d(TAG, "str_update_setting=" + str_update_setting);
				// Only the exact value "rating_setting_update" reloads the stored rating setting.
				if(str_update_setting != null && str_update_setting.equals("rating_setting_update")){
					getRatingSetting();
				}
			}
		}
	};

	/**
	 * レイティング設定更新.
	 */
	private void getRatingSetting(){
		Log.d(TAG, "getRatingSetting");
		rating_setting = PapyAppRatingSettingManager.getRatingSetting(getApplicationContext());
	}

	/**
	 * 本棚ViewPager用Adapter.
	 */
	private class MyPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			// The count comes live from the current manager, so replacing book_data_manager
			// changes the page count seen by new adapters.
			return book_data_manager.getShelfNum();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			//本棚ごとにセットする情報をここでセット
			//後はSortableListViewLayoutにお任せ
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The page is inflated without a parent and added to the container by hand before
			// being returned.
			SortableListViewLayout layout = (SortableListViewLayout) inflater.inflate(R.layout.main, null);
			List<Map<String, ShelfBookData>> data = new ArrayList<Map<String, ShelfBookData>>();
			int shelf_cnt = book_data_manager.getShelfNum();
			ShelfData shelf_data = null;
			// As in onPageSelected, a position past the shelf count shows the shelf at sort_no 0.
			if(position < shelf_cnt){
				shelf_data = book_data_manager.getShelfDataBySortNo(position);
			}else{
				shelf_data = book_data_manager.getShelfDataBySortNo(0);
			}

			//表示用データ
			int count = 0;
			int book_num = shelf_data.getBookNum();
			for(count = 0; count < book_num; count ++){
				//フラグ作成.
				ShelfBookData sbd = null;
				boolean flg_add = true;

				//data作成
				Map<String, ShelfBookData> book_map = new HashMap<String, ShelfBookData>();

				// Positions are 1-based when read from the shelf and 0-based for display. A null
				// id or missing BookData drops that book from the page, leaving a gap in display
				// numbers.
				int sort_no = count +1;
				String prd_id = shelf_data.getBookPrdID(sort_no);
				if(prd_id == null){
					flg_add = false;
					Log.e(TAG, "prd_id is null");
				}else{
					BookData bd = book_data_manager.getBookData(prd_id);
					if(bd != null) {
						sbd = new ShelfBookData(bd);
						sbd.setDispNo(count);
					}else{
						flg_add = false;
						Log.d(TAG, "book data is null:" + prd_id);
					}
				}

				if(flg_add == true) {
					book_map.put("book_data", sbd);
					data.add(book_map);
				}
			}

			layout.setData(data, shelf_data.getShelfNo(), book_data_manager, rating_setting);

			((ViewPager)container).addView(layout);
			return layout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((SortableListViewLayout) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key object, so a match means the
			// two are the same view.
			return view.equals(object);
		}
	}

	/**
	 * 左のオプションメニュー Adaptor.
	 *
	 */
	public class LeftMenueAdaptor extends ArrayAdapter<LeftMenueData> {

		private LayoutInflater inflater;
		ArrayList<LeftMenueData> items;

		public LeftMenueAdaptor(Context context, int textViewResourceId, ArrayList<LeftMenueData> objects) {
			// getView inflates its own row layout, so the resource id passed to super is 0.
			super(context, 0, objects);
			items = objects;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public boolean isEnabled(int position) {
			LeftMenueData data = getItem(position);
			// Rows built with can_touch false, such as bars and the no-history placeholder, are
			// disabled and do not receive clicks.
			return data.can_touch;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			LeftMenueViewholder holder;
			LeftMenueData data = null;

			if(items != null && items.size() >= position){
				data = items.get(position);
			}

			String img_name = "";
			int button_type = 0;
			int menue_id = 0;
			String prd_id = "";
			// A recycled row is reused only if it carries a holder tag. Otherwise a new row is
			// inflated and its child views are cached in a holder.
			if (convertView == null || convertView.getTag() == null) {
				holder = new LeftMenueViewholder();
				view = inflater.inflate(R.layout.listview_col_leftmenue, null);
				holder.menue_text_layout =  (LinearLayout) view.findViewById(R.id.ListViewColLeftmenue_LinearLayout_menue_name);
				holder.menue_bar = (TextView) view.findViewById(R.id.istViewColLeftmenue_TextView_menu_bar);
				holder.menue_text = (TextView) view.findViewById(R.id.istViewColLeftmenue_TextView_menu_text);
				holder.menue_text_name = (TextView) view.findViewById(R.id.ListViewColLeftmenue_TextView_menue_name);
				holder.menue_img = (ImageView) view.findViewById(R.id.ListViewColLeftmenue_ImageView_menue_img);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (LeftMenueViewholder) view.getTag();
			}

			if (items != null && items.size() >= position) {
				//メニュー名セット.
				holder.menue_text_name.setText(data.menue_name);
				holder.menue_text.setText(data.menue_name);
				holder.menue_bar.setText(data.menue_name);

				if(data.img_name.length() > 0){
					img_name = data.img_name;
				}

				button_type = data.type;
				prd_id = data.id;
				menue_id = data.menue_id;
			}
			//画像セット
			if(img_name.length() < 1){
				//カバー画像を取得
				if(button_type == LMENUE_BOOK && menue_id != LMENUE_ID_BOOKNONE){
					holder.menue_img.setVisibility(View.VISIBLE);
					//表紙画像読み込み.
					boolean flg_image_exists = false;
					String cover_name = prd_id + ".jpg";
					if(getContext().getFileStreamPath(cover_name).exists()) {
						flg_image_exists = true;
						try {
							FileInputStream in = getContext().openFileInput(cover_name);
							Bitmap bmp = BitmapFactory.decodeStream(in);
							in.close();
							holder.menue_img.setImageBitmap(bmp);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}else{
						Log.d(TAG, "cover=" + cover_name + "is not exists");
					}
					if(flg_image_exists != true){
						holder.menue_img.setImageDrawable(view.getContext().getResources().getDrawable(R.drawable.papy_image_noimage));
					}
				}else{
					holder.menue_img.setVisibility(View.GONE);
				}

			}else{
				holder.menue_img.setVisibility(View.VISIBLE);
				// The icon name is resolved to a drawable id at run time. getIdentifier returns 0
				// for an unknown name, and the image is then left as it was.
				int resource_id  = getResources().getIdentifier(img_name, "drawable", getPackageName());
				if (resource_id != 0) {
					holder.menue_img.setImageResource(resource_id);
				}
			}

			//表示タイプ(バー、項目、テキスト)
			if(data != null){
				// show_type 0 shows only the bar text, 1 shows the name layout with its image, and
				// any other value shows the plain text view.
				if (data.show_type == 0) {
					holder.menue_bar.setVisibility(View.VISIBLE);
					holder.menue_text_layout.setVisibility(View.GONE);
					holder.menue_text.setVisibility(View.GONE);
				}else if (data.show_type == 1) {
					holder.menue_bar.setVisibility(View.GONE);
					holder.menue_text_layout.setVisibility(View.VISIBLE);
					holder.menue_text.setVisibility(View.GONE);
				}else {
					holder.menue_bar.setVisibility(View.GONE);
					holder.menue_text_layout.setVisibility(View.GONE);
					holder.menue_text.setVisibility(View.VISIBLE);
				}
			}

			return view;
		}
	}
	/**
	 * Caches a row's child views so that recycled rows skip findViewById.
	 */
	private static class LeftMenueViewholder {
		ImageView menue_img; //画像
		TextView menue_text; //テキスト名
		TextView menue_text_name; //メニュー名
		TextView menue_bar; //区切りバー
		LinearLayout menue_text_layout; //テキスト名
	}
	/**
	 * One drawer row. type selects the click branch, menue_id the action within that branch, and
	 * id holds a book's prd_id for book rows.
	 */
	private static class LeftMenueData {
		//区分(バー、本、機能)
		//本ID
		//表示名
		//画像名
		//メニューID
		//ボタンの有効・無効

		private int type = 0;
		public String id = "";
		String menue_name = "";
		String img_name = "";
		private int menue_id = 0;
		private int show_type = 0; //0=bar,1=item 区分け線タイプ
		/**
		 * Read by LeftMenueAdaptor.isEnabled to enable or disable the row.
		 */
		public boolean can_touch = true; //ボタンがタッチできるか

		private LeftMenueData(int type, int menue_id, String id, String menue_name, String img_name, int show_type, boolean can_touch){
			this.type = type;
			this.id = id;
			this.menue_name = menue_name;
			this.img_name = img_name;
			this.menue_id = menue_id;
			this.show_type = show_type;
			this.can_touch = can_touch;
		}
	}


	/**
	 * ページングを切り替え可能なViewpager.
	 */
	public static class BookshelfViewPager extends ViewPager {


		public BookshelfViewPager(Context context) {
			super(context);
		}

		public BookshelfViewPager(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		/**
		 * While paging is off, the pager never intercepts, so touches reach the child views.
		 */
		@Override
		public boolean onInterceptTouchEvent(MotionEvent event) {
			if(flg_paging == true) {
				return super.onInterceptTouchEvent(event);
			}else{
				return false;
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// エッジのtapを無効にする.
			event.setEdgeFlags(0);
			if(flg_paging == true) {
				return super.onTouchEvent(event);
			}else{
				//ページめくり無反応
				return false;
			}
		}
	}
}
