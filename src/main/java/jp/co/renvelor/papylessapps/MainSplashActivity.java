/*
 * Splash screen that shows a bitmap, does app-wide setup in onCreate, and on each resume sends the
 * user to the next screen after a short delay. onResume takes the launching intent's data URI,
 * replaced by the url extra when the title, body and url extras are all present. It then either
 * shows a version-up dialog whose OK button continues, or continues at once. go_app picks a
 * destination from the URI, the from extra and the start-tab setting, and launches most
 * destinations with REQ_START_EPUB; onActivityResult finishes the splash only on RESULT_OK.
 */
package jp.co.renvelor.papylessapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import app.game.rentaapps.R;

import jp.co.renvelor.papylessapps.bookshelf.BookshelfActivity;
import jp.co.renvelor.papylessapps.common.PapyAppDataManager;
import jp.co.renvelor.papylessapps.common.PapyAppLogManager;
import jp.co.renvelor.papylessapps.common.PapyDebugClass;
import jp.co.renvelor.papylessapps.common.PapyStartProcess;
import jp.co.renvelor.papylessapps.common.PapylessCommClass;
import jp.co.renvelor.papylessapps.data.PapyDataManager;
import jp.co.renvelor.papylessapps.data.download.DLStartActivity;
import jp.co.renvelor.papylessapps.notify.PapyNotifyManager;
import jp.co.renvelor.papylessapps.rating.PapyAppRatingSettingManager;
import jp.co.renvelor.papylessapps.webviewer.WebViewerPapyless;

/**
 * メインスプラッシュ
 */
public class MainSplashActivity extends Activity {

	// 終了フラグ intent要素名
	public static final String END_FLAG_KEY = "flg_end";

	// タグ
	private static final String TAG = MainSplashActivity.class.getSimpleName();

	// intentキー
	public static final String KEY_FROM = "from";

	// View関連
	private ImageView image_splash;

	// チュートリアル
	private boolean flg_tuto_st = false;

	/**
	 * Request code shared by every screen this splash opens for a result; onActivityResult
	 * finishes the splash when any of them returns RESULT_OK.
	 */
	private static final int REQ_START_EPUB = 123;    // 起動するActivityのrequestCode

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// タイトル非表示
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// レイアウト指定
		setContentView(R.layout.activity_splash);

		Log.d(TAG, "splash create");

		// 画面部品取得
		getViews();

		// スプラッシュ画像セット
		@SuppressWarnings("deprecation") Bitmap bgbmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.papy_splash);

		image_splash.setImageBitmap(bgbmp);

		Intent intent = getIntent();
		// The value 1 under END_FLAG_KEY asks the splash to close; -1 is the default when the
		// extra is absent.
		Log.e(TAG, "intent_flg_end=" + intent.getIntExtra(END_FLAG_KEY, -1));
		// 終了フラグが付いていたら終了
		if (intent.getIntExtra(END_FLAG_KEY, -1) == 1) {
			finish();
		}

		// デバッグフラグが1つでもtrueなら警告
		if (!PapyDebugClass.all_flg_is_false()) {
			Toast.makeText(this, "デバッグモードが有効になっています", Toast.LENGTH_LONG).show();
		}

		// アプリログ初期化
		PapyAppLogManager.chkInitPapyLog(getApplicationContext());

		// UA設定
		String ua = PapyAppDataManager.getUA(getApplicationContext());
		// A user agent is filled in only when none is stored: the WebView string is used, the
		// http.agent system property replaces it when it is under 5 chars, and the result is saved
		// only when it is longer than 5 chars.
		if (ua == null || ua.length() < 1) {
			WebView wv = new WebView(getApplicationContext());
			WebSettings ws = wv.getSettings();
			String wv_ua = ws.getUserAgentString();
			if (wv_ua.length() < 5) {
				wv_ua = System.getProperty("http.agent");
			}
			if (wv_ua.length() > 5) {
				PapyAppDataManager.setUA(getApplicationContext(), wv_ua);
			}
		}

		// Notification チャネルの初期化
		PapyNotifyManager.setNotificationChannel(getApplicationContext());

		// アプリ内利用ログ送信のチェック
		PapyAppLogManager.chkTodayAppUse(getApplicationContext());

	    // アプリ評価設定情報取得
	    PapyAppRatingSettingManager.getRatingSetting(getApplicationContext());

	}

	@Override
	protected void onResume() {
		// Runs on every resume, including a return from a launched screen with a result other than
		// OK, so routing is scheduled again then.
		super.onResume();

		Uri uri = null;

		// Push Notificationからの場合の処理
		Intent tmp_intent = getIntent();
		uri = tmp_intent.getData();
		String stltle = tmp_intent.getStringExtra("title");
		String sbody = tmp_intent.getStringExtra("body");
		String surl = tmp_intent.getStringExtra("url");
		// A push payload is recognised only when all three extras are non-null; its url then
		// replaces the intent data.
		if ((stltle != null) && (sbody != null) && (surl != null)) {
			uri = Uri.parse(surl); // uriを付け替え
		}

		// ダウンロード開始からの場合は　BookshelfActivityに切替
		Intent intent = getIntent();
		String from = intent.getStringExtra(KEY_FROM);
		if (from == null) from = "";

		// 初回インストール後の起動
		if (PapyStartProcess.is_first_install(getApplicationContext())) {
			// チュートリアル表示
			flg_tuto_st = true;
		}


		// バージョンアップダイアログ表示
		String versionup_msg = PapyStartProcess.get_versionup_msg(getApplicationContext());
		// A non-empty message holds routing until the dialog's OK; otherwise routing starts after
		// 250 ms.
		if (versionup_msg.length() > 0) {
			showVersionUp(uri, versionup_msg, from);
		} else {
			go_app(uri, 250, from);
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	// メインへ進む
	private void go_app(final Uri inputuri, int msec, final String from) {

		int last_tab = PapyDataManager.getLastTabID(getApplicationContext());
		Log.d(TAG, "last_tab=" + last_tab);

		// 起動時開く画面の設定があれば
		int st_tab = PapyDataManager.getStartTabSetting(getApplicationContext());
		// An explicit start-tab setting overrides the last opened tab; AUTO and unknown values
		// keep the last tab.
		switch (st_tab) {
			case PapylessCommClass.ST_TAB_ID_AUTO: // 基本何もしない
				break;
			case PapylessCommClass.ST_TAB_ID_FREE:
				last_tab = PapylessCommClass.TAB_ID_FREE;
				break;
			case PapylessCommClass.ST_TAB_ID_SHELF: // 書棚
				last_tab = PapylessCommClass.TAB_ID_SHELF;
				break;
			case PapylessCommClass.ST_TAB_ID_SHOP:
				last_tab = PapylessCommClass.TAB_ID_SHOP;
				break;
			case PapylessCommClass.ST_TAB_ID_TATECOMI:
				last_tab = PapylessCommClass.TAB_ID_TATECOMI;
				break;
			default: // 基本何もしない
				break;
		}

		final int last_tabdef = last_tab;

		// ハンドラ
		Handler hdl_splash = new Handler();

		// Routing runs after msec in this order of priority: store content download, web page on
		// the store domain, arrival from dl_start, bookshelf tab, then the web viewer for other
		// tabs.
		hdl_splash.postDelayed(new Runnable() {
			public void run() {

				// --------------------------------------------------------------------------
				// 表示させるActivity
				Intent next_intent = null;
				boolean goto_download_start = false;
				boolean goto_open_web = false;
				String goto_open_url = "";

				// まずURIがあるか？
				if (inputuri != null) {

					String data_uri = inputuri.toString();
					String data_query = inputuri.getQuery();
					String uri_path = inputuri.getPath() != null ? inputuri.getPath() : "";
					String uri_host = inputuri.getHost() != null ? inputuri.getHost() : "";
					// The download checks below are substring matches through indexOf on host and
					// path, plus isStoreHost on the host.
					Log.d(TAG, "host=" + uri_host + ",qry=" + data_query + ",path=" + uri_path);

					// コンテンツ取得のURIならダウンロード処理へ（ストアのホストのみ）
					if (uri_host.indexOf("dcs") != -1 && uri_path.indexOf("/sc/dc/csrv.cgi") != -1 && PapylessCommClass.isStoreHost(uri_host)) {
						Log.d(TAG, "get contents");
						goto_download_start = true;

					} else if (uri_host.indexOf("dre") != -1 && uri_path.indexOf("/sc/android.cgi") != -1 && PapylessCommClass.isStoreHost(uri_host)) {
						Log.d(TAG, "get contents");
						goto_download_start = true;

						// ストアのドメインの処理
					} else if (uri_host.endsWith(".bookstore.example")) {

						String chk_path = uri_path;

						// Allows one leading path segment before the checked prefix: e.g.
						// /ja/renta/sc/top splits with limit 3 into "", "ja", "renta/sc/top" and
						// is checked as /renta/sc/top.
						if (!uri_path.startsWith("/renta")) {
							String[] path_array;

							path_array = uri_path.split("/", 3);
							if (path_array.length > 2 && path_array[2].startsWith("renta")) {
								chk_path = "/" + path_array[2];
							}
						}

						// /renta/scか/cntのみ処理
						if (chk_path.startsWith("/renta/sc") || chk_path.startsWith("/cnt")) {
							goto_open_web = true;
							goto_open_url = data_uri;
						}
					}
				}

				// With neither flag set (no URI, or a URI that matched nothing) routing falls
				// through to the from extra and the tab.
				if (goto_download_start) {
					Intent intent2 = new Intent(MainSplashActivity.this, DLStartActivity.class);
					intent2.setData(inputuri);
					intent2.putExtra("from", "top"); // fromトップから来た場合
					startActivity(intent2);
					// Download uses startActivity without a result, so the splash closes itself
					// here.
					finish(); // 終了

					// Web遷移
				} else if (goto_open_web) {
					Intent intentWeb = new Intent(getApplicationContext(), WebViewerPapyless.class);
					intentWeb.putExtra("URL_CODE", WebViewerPapyless.WEB_VIEW_URL_CODE_SET);
					intentWeb.putExtra("SET_URL", goto_open_url);
					// 起動
					startActivityForResult(intentWeb, REQ_START_EPUB);
					return;

					// ダウンロード開始から来た場合
				} else if (from.equals("dl_start")) {
					Intent intentBsA = new Intent(getBaseContext(), BookshelfActivity.class);
					intentBsA.putExtra("sort_no", 0);
					// 起動
					startActivityForResult(intentBsA, REQ_START_EPUB);
					return;

					// 書棚タブの場合
				} else if (last_tabdef == PapylessCommClass.TAB_ID_SHELF) {
					next_intent = new Intent(MainSplashActivity.this, BookshelfActivity.class);

					// WebView
				} else {
					next_intent = new Intent(getApplicationContext(), WebViewerPapyless.class);

					// SHOP and RENT open the top page, FREE the free page, and any other tab value
					// the TATECOMI page.
					switch (last_tabdef) {
						case PapylessCommClass.TAB_ID_SHOP:
						case PapylessCommClass.TAB_ID_RENT:
							next_intent.putExtra("URL_CODE", WebViewerPapyless.WEB_VIEW_URL_CODE_TOP);
							break;
						case PapylessCommClass.TAB_ID_FREE:
							next_intent.putExtra("URL_CODE", WebViewerPapyless.WEB_VIEW_URL_CODE_FREE);
							break;
						default:
							next_intent.putExtra("URL_CODE", WebViewerPapyless.WEB_VIEW_URL_CODE_TATECOMI);
							break;
					} // switch

					// チュートリアル表示
					if (flg_tuto_st) {
						// The tutorial flag, set in onResume after a first install, is sent only
						// on this web-viewer branch.
						next_intent.putExtra("FLG_TUTO", "TUTO_ST");
					}

					startActivityForResult(next_intent, REQ_START_EPUB);
					return;
				}

				// Only the bookshelf-tab branch reaches here with next_intent set; the download
				// branch leaves it null.
				if (next_intent != null) {
					startActivityForResult(next_intent, REQ_START_EPUB);
				}

				// --------------------------------------------------------------------------


			}
		}, msec);

	}

	/**
	 * 画面部品取得
	 */
	private void getViews() {
		Log.d(TAG, "getViews");
		image_splash = ImageView.class.cast(findViewById(R.id.Splash_Image_main));
	}


	// Version Up
	private void showVersionUp(final Uri uri, String versionup_msg, final String from) {

		Log.d(TAG, "showVersionUp");

		// Repeats the caller's check, so an empty message shows no dialog and routing does not
		// start.
		boolean has_msg = versionup_msg.length() > 0;
		if (has_msg) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.versionup_title));
			builder.setMessage(versionup_msg);
			// The dialog cannot be cancelled, so OK is the only way on; it routes after 10 ms.
			builder.setCancelable(false);

			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					go_app(uri, 10, from);
				}
			});

			Dialog dialog = builder.create();
			dialog.show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.d(TAG, "onActivityResult:" + requestCode);

		if (requestCode == REQ_START_EPUB) {
			// On RESULT_CANCELED the splash stays open and only logs, and onResume then schedules
			// routing again.
			if (resultCode == RESULT_OK) {
				finish();
			} else if (resultCode == RESULT_CANCELED) {
				Log.e(TAG, "NG");
			}
		}

	}

}
