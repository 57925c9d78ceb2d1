/*
 * Handles a book download link opened into the app. onResume reads the launch URI, pulls the host,
 * path, query and a product id from it, and asks the user to confirm, first asking about
 * overwriting when that id's idx resource already exists. On confirmation, getDLUrl stops if the
 * first book in the in-progress list has not finished; otherwise it shows a progress dialog and
 * loads the rebuilt https URL in a WebView created in code. When a loaded page's URL contains
 * view_pack, startAsyncDL starts DLContentsIntentService, whose GET_ACTION broadcasts move the
 * dialog through the biblio, page_index and cover stages, after which the user is sent to the
 * splash screen or the bookshelf. The fields dl_flg, flg_cancel and flg_finish_dl are shared by
 * these callbacks so the URL is parsed once and the final hand-off runs at most once.
 */
package jp.co.renvelor.papylessapps.data.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import app.game.rentaapps.R;

import java.io.File;
import java.util.ArrayList;

import jp.co.renvelor.papylessapps.MainSplashActivity;
import jp.co.renvelor.papylessapps.bookshelf.BookshelfActivity;
import jp.co.renvelor.papylessapps.common.PapyContentsResManager;
import jp.co.renvelor.papylessapps.common.PapylessCommClass;
import jp.co.renvelor.papylessapps.data.PapyDataManager;
import jp.co.renvelor.papylessapps.data.sqlite.PapyDBAdapter;

public class DLStartActivity extends Activity {


	private static final String 	TAG = DLStartActivity.class.getSimpleName();

	/**
	 * Action put into the extras handed to the download service and also used as the filter for
	 * its replies; the receiver treats a broadcast with any other action as a download error.
	 */
	private static final String GET_ACTION="co.renvelor.papylessapps.GET";
	/**
	 * Intent extra naming the caller; only the value "top" sets flg_from_browser, which makes the
	 * splash screen, not the bookshelf, the destination after preparation.
	 */
	public static final String KEY_FROM = "from";

	// ダウンロードエラータイプ
	private final int DL_ERR_SIZE = 1;
	/**
	 * Error codes as read from the service's err_type extra: 1 selects the storage-space message,
	 * and any other value falls back to the general message.
	 */
	private final int DL_ERR_OTHER = 2;

	AlertDialog alertDlg = null;



	/**
	 * Once true, later onResume calls skip URL parsing, so coming back from a dialog or another
	 * screen does not restart the flow.
	 */
	private boolean dl_flg = false; // 準備で終了しなかった場合に true とする。
	/**
	 * Set by cancelDownload and by error handling; finishPreDownload checks it so that a
	 * completion reply processed afterwards does not open another screen.
	 */
	private boolean flg_cancel = false;
	/**
	 * Guards finishPreDownload so the completion toast and the screen change run only once, even
	 * if several cover replies arrive.
	 */
	private boolean flg_finish_dl = false;
	/**
	 * Product id taken from the launch URL, made of dash-separated parts; it stays empty when none
	 * could be extracted and is used to look up an existing idx resource.
	 */
	private String now_dl_prd_id="";
	private boolean flg_from_browser = false;

	private AlertDialog dl_alertDialog;

	/**
	 * Created in getDLUrl for each confirmed download, and destroyed there when replaced or in
	 * onDestroy.
	 */
	private WebView webViewPapy = null;


	/**
	 * Receives the service's progress replies and the DownloadManager broadcasts registered in
	 * onResume; it is registered without a handler, so it runs on the main thread and can update
	 * dialogs directly.
	 */
	private BroadcastReceiver receiver=new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();              //  メッセージの受け取り。アクションを取得
			String response_result = "";
			String response_prd_id = "";
			String response_type = "";
			int response_err_type = DL_ERR_OTHER;

			Log.d(TAG, "action=" + action );

			if (action.equals(GET_ACTION)) {
				// Web書籍情報取得の場合の処理
				response_result = intent.getStringExtra("result"); // 結果 OK or ERROR などの値
				// A GET_ACTION broadcast without a result extra is only logged, and the flow waits
				// for further replies.
				if (response_result==null) {
					Log.d(TAG, "intent is null");

				} else if (response_result.equals("OK")) {
					response_type = intent.getStringExtra("res_type"); // 取得したデータの種類
					// Each reply type moves the progress dialog to the message for the next stage:
					// biblio leads to the page message, page_index leads to the image message, and
					// cover ends preparation.
					if(response_type.equals("biblio") || response_type.equals("cover") || response_type.equals("page_index") ) {
						response_prd_id = intent.getStringExtra("prd_id");
						response_result = intent.getStringExtra("result");

						Log.d(TAG , "response_type=" + response_type + "response_prd_id=" + response_prd_id + "response_result=" + response_result);

						if (response_type.equals("biblio")) {
							// biblio の場合
							changeDLDialogMessage(getString(R.string.pg_dlstart_dl_pre_getpage));
						} else if (response_type.equals("page_index")) {
							// page_index の場合
							changeDLDialogMessage(getString(R.string.pg_dlstart_dl_pre_getimg));
						} else if (response_type.equals("cover")) {
							// cover 取得の場合は処理終了
							finishPreDownload();
						}
					} else {
						// A reply with result OK and res_type error carries the reason in
						// err_type, and a missing err_type counts as the general error; other
						// res_type values are ignored.
						if (response_type.equals("error") ) {
							// ダウンロードエラー
							Log.e(TAG, " DL Error Received. ");
							response_err_type = intent.getIntExtra("err_type", DL_ERR_OTHER);
							if (response_err_type == DL_ERR_SIZE) {
								finishPreDownloadAtError(DL_ERR_SIZE);
							} else {
								finishPreDownloadAtError(DL_ERR_OTHER);
							}
						}
					}
				}
			} else {
				// ダウンロードエラー => エラーダイアログを表示する。
				Log.e(TAG, " DL Error Received. ");
				// Any broadcast whose action is not GET_ACTION, meaning one of the DownloadManager
				// actions also registered in onResume, ends preparation with the general error
				// dialog.
				finishPreDownloadAtError(DL_ERR_OTHER);
			}

		}
	};



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");

		flg_finish_dl = false;

		Intent i = new Intent();
		i.putExtra("123", "123");
		// The result is set to OK at once, so a caller using startActivityForResult sees RESULT_OK
		// however this screen ends.
		setResult( RESULT_OK , i);

		// This must come before setContentView, because window features cannot be requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_start_download);

	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");


		String qry=null;
		String path=null;
		String host=null;
		Uri uri = null;
		String[] tmp_str_arr;
		boolean ret = false;
		// ダウンロードのブロードキャストを受け取る
		registerReceiver(receiver, new IntentFilter(GET_ACTION));
		// The same receiver is registered under several filters; the single unregisterReceiver
		// call in onPause removes all of them.
		registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_VIEW_DOWNLOADS));
		// ダウンロード一覧を選択した場合のintent
		registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
		registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

		Log.d(TAG, "onResume:registerReceiver");

		if(dl_flg == false) {
			Log.d(TAG, "onResume:no download");
			// コール元がブラウザからか、書店からか取得
			String call_from = getIntent().getStringExtra(KEY_FROM);
			if(call_from !=null) {
				if(call_from.equals("top")){
					flg_from_browser = true;
				}
			}
			// 起動時のURLを取得
			uri = getIntent().getData();
			// Without a data URI there is nothing to download, so the activity shows a toast and
			// finishes through cancelDownload.
			if(uri !=null) {
				Log.d(TAG, "onResume:uri=" + uri.toString());
				qry = uri.getQuery();
				path = uri.getPath();
				host = uri.getHost();
				flg_cancel = false;
				Log.d(TAG, "Download:qry=" + qry + "path=" + path);
				now_dl_prd_id = "";

				// android.cgi 経由の場合は、go= 以降のURLから host, path, クエリを取り出す
				if ( path.indexOf("/sc/android.cgi") != -1 && qry != null ) {
					if (qry.indexOf("go=") != -1) {
						String[] str_arr0 = qry.substring(3).split("\\?");
						String new_qry = "";
						String[] str_arr2;

						if(str_arr0.length >= 2) {
							new_qry = str_arr0[1];
							Log.d(TAG, "new_qry=" + new_qry);

							tmp_str_arr = str_arr0[0].split("/sc/view_pack");
							Log.d(TAG, "tmp_str_arr1_0=" + tmp_str_arr[0]);

							if(tmp_str_arr.length >= 2) {
								Log.d(TAG, "tmp_str_arr1_1=" + tmp_str_arr[1]);
								str_arr2 = tmp_str_arr[0].split("/");
								if(str_arr2.length >= 3) {
									// host を取得
									host = str_arr2[2];
									Log.d(TAG, "new_host=" + host);

									// path を取得('/sc/...../???')
									path = "/sc/view_pack" + tmp_str_arr[1];
									Log.d(TAG, "new_path=" + path);

									// 以下クエリの情報は一緒
									qry = new_qry;
								}
							}
						}
					}
				}
				// ストアのホストのURLのみ読み込む
				if ( path.indexOf("/sc/dc/csrv.cgi") != -1 && qry != null && PapylessCommClass.isStoreHost(host) ) {
					ret = true;
					path = host+path;
					Log.d(TAG, "get contents");

					// 商品番号(prd_id)を取得する
					String[] tmp_str = qry.split("&");
					Log.d(TAG, "qry=" + qry);
					// Scans the &-separated pairs for the first pid key. A value such as a-123-456
					// becomes 9-123-456, while a pid without exactly three dash parts leaves the
					// id empty; the scan stops at the first pid either way.
					for (int i=0; i<tmp_str.length; i++) {
						String[] tmp_str_pid = tmp_str[i].split("=");
						if (tmp_str_pid.length >= 2) {
							if (tmp_str_pid[0].equals("pid")) {
								String tmp_pid[] = tmp_str_pid[1].split("-");
								if (tmp_pid.length == 3) {
									now_dl_prd_id = "9-" +tmp_pid[1] + "-" + tmp_pid[2];
								}
								break;
							}
						}
					}
					Log.d(TAG, "prd_id=" + now_dl_prd_id);
				} else if ( path.indexOf("/sc/view_pack/") != -1 && PapylessCommClass.isStoreHost(host) ) {
					ret = true;
					Log.d(TAG, "host=" + host);

					path = host+path;
					Log.d(TAG, "path2=" + path);

					// 商品番号(prd_id)を取得する
					tmp_str_arr = path.split("/");
					// Example: h.example/sc/view_pack/x/9-1-2 splits into h.example, sc,
					// view_pack, x and 9-1-2, so index 4 is the id; fewer than five pieces gives
					// an empty id.
					now_dl_prd_id = (tmp_str_arr.length > 4) ? tmp_str_arr[4] : "";
					Log.d(TAG, "prd_id=" + now_dl_prd_id);
					// An id without a dash is rejected, and the link then counts as a wrong URL.
					if(now_dl_prd_id.indexOf("-") == -1) {
						ret = false;
						now_dl_prd_id = "";
					}
				}
				if(ret == true) {

					// 既に同じ「prd_id」が取得されていないかをチェックする。
					PapyContentsResManager contentsResMgr = new PapyContentsResManager();
					// When the idx resource for this id already exists, the user must approve
					// overwriting before the normal download confirmation appears.
					if(contentsResMgr.papyResIsExists(this,"idx",now_dl_prd_id)==true){
						// 既にデータが存在する際は、上書きするか確認ダイアログを表示する。
						dl_flg = true;
						getIntent().setData(null);
						showOverrideDialog(path, qry);
					} else {
						PapyDBAdapter dbAdapater = new PapyDBAdapter(this);
						dbAdapater.open();
						int max_book_num = dbAdapater.getBookCount();
						dbAdapater.close();
						Log.d(TAG, "max_book_num:" + max_book_num);

						dl_flg = true;
						getIntent().setData(null);
						// ダウンロードしてよいか聞くダイアログを表示する。キャンセルなら終了とする。
						showDownloadDialog(path,qry);
					}

				} else {

					// Reached for an unsupported path, a non-store host, or a view_pack link
					// without a valid id.
					Toast.makeText(this, getString(R.string.pg_dlstart_wrong_url), Toast.LENGTH_LONG).show();
					cancelDownload();
				}
			} else {
				Toast.makeText(this, getString(R.string.pg_dlstart_none_url), Toast.LENGTH_LONG).show();
				cancelDownload();
			}
		}




	}


	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		// Pairs with the registrations in onResume; while the activity is paused, replies from the
		// download service are not delivered here.
		unregisterReceiver(receiver);
		Log.d(TAG, "unregisterReceiver");

		System.gc();
	}

	@Override
	protected void onDestroy() {
		// Releases the WebView made in getDLUrl, if a download was confirmed.
		if (webViewPapy != null) {
			webViewPapy.destroy();
			webViewPapy = null;
		}
		super.onDestroy();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// 戻るキーが押下された場合
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Back is consumed and always goes through cancelDownload, even while preparation is
			// running; other keys are reported as unhandled.
			Log.d(TAG, "onKeyDown:KEYCODE_BACK");
			cancelDownload();
			return(true);
		} else {
			return (false);
		}
	}

	/*-----------------------------------------------------------
	ダウンロードキャンセル処理
	------------------------------------------------------------*/
	private void cancelDownload() {
		// Called by the back key, a missing or rejected URL, the Cancel buttons of the download
		// and progress dialogs, and the error dialog's OK. Setting flg_cancel keeps
		// finishPreDownload from opening another screen if a completion reply is processed
		// afterwards.
		Log.d(TAG, "cancelDownload");

		disposeDLDialog();
		flg_cancel = true;
		/*ダウンロードキャンセルになる場合、「準備中」で「やめる」を選択した場合と同じ処理を行う*/
		Toast.makeText(this, getString(R.string.pg_dlstart_dl_canceled), Toast.LENGTH_LONG).show();
		finish();
	}


	/*----------------------
		書籍準備完了処理
	-----------------------*/
	private void finishPreDownload() {
		Log.d(TAG, "finishPreDownload");

		// The toast and the dialog dismissal run whenever preparation first completes; only the
		// screen change is skipped when the user had canceled.
		if(flg_finish_dl == false) {
			Log.d(TAG, "finishPreDownload:flg_finish_dl");
			flg_finish_dl = true;
			Toast.makeText(this, getString(R.string.pg_dlstart_dl_pre_end), Toast.LENGTH_LONG).show();
			disposeDLDialog();
			if(flg_cancel == false) {
				Intent intent = null;
				Log.d(TAG, "finishPreDownload:not cancel");
				// A start with caller "top" returns to the splash screen with CLEAR_TOP and
				// from=dl_start; any other start opens a new bookshelf with sort_no 0.
				if(flg_from_browser==true) {
					// 本棚起動以外時の処理
					intent = new Intent(getApplicationContext(), MainSplashActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("from", "dl_start");
					startActivity(intent);
					finish();
				} else {
					// 本棚起動時の処理
					intent = new Intent(getBaseContext(), BookshelfActivity.class);
					intent.putExtra("sort_no", 0);
					startActivity(intent);
					finish();
				}
			}
		}
	}

	/*-----------------------------------------------------------
	エラーダイアログ表示処理
	------------------------------------------------------------*/
	private void finishPreDownloadAtError(int err_type) {
		Log.d(TAG, "finishPreDownloadAtError");
		// Both flags are set first so a cover reply arriving after the error cannot navigate away;
		// the activity closes only when the user presses OK on the error dialog.
		flg_finish_dl = true;
		flg_cancel = true; // ダウンロード準備もキャンセルし、このActivityも閉じるため。
		disposeDLDialog();
		// ダウンロードエラーのダイアログを表示する。
		startErrorDialog(err_type);
	}

	/*-----------------------------------------------------------
	エラーダイアログ表示処理
	------------------------------------------------------------*/
	private void startErrorDialog(int err_type) {
		Log.d(TAG, "setDLDialog");
		// No second dialog is built while dl_alertDialog is still on screen;
		// finishPreDownloadAtError dismisses the progress dialog first so the error dialog can
		// replace it.
		boolean flg_make_dialog = true;

		if(dl_alertDialog != null ) {
			Log.d(TAG, "dl_alertDialog is not null");
			if(dl_alertDialog.isShowing() == true) {
				Log.d(TAG, "dl_alertDialog is showing");
				flg_make_dialog = false;
			}
		}

		if(flg_make_dialog == true) {
			Log.d(TAG, "flg_make_dialog = true");
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle(getString(R.string.pg_dlstart_dl_pre_err));
			// ダウンロード時タイプによってエラーメッセージを変える。
			String err_msg = "";
			// Type 1 (DL_ERR_SIZE) builds the two-part storage message, and every other value
			// builds the four-part general message.
			if (err_type == DL_ERR_SIZE) {
				err_msg = err_msg+getString(R.string.pg_dlstart_dl_pre_err_devmemory1);
				err_msg = err_msg+getString(R.string.pg_dlstart_dl_pre_err_devmemory2);
			} else {
				err_msg = err_msg+getString(R.string.pg_dlstart_dl_pre_err_msg1);
				err_msg = err_msg+getString(R.string.pg_dlstart_dl_pre_err_msg2);
				err_msg = err_msg+getString(R.string.pg_dlstart_dl_pre_err_msg3);
				err_msg = err_msg+getString(R.string.pg_dlstart_dl_pre_err_msg4);
			}
			alertDialog.setMessage(err_msg);
			// The dialog is not cancelable, so the only exit is OK, which goes through
			// cancelDownload.
			alertDialog.setCancelable(false);
			// ボタンの表示
			alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					cancelDownload();

				}
			});
			// ダイアログ表示
			dl_alertDialog = alertDialog.create();
			dl_alertDialog.show();
		}

	}


	/*-----------------------------------------------------------
	ダウンロードダイアログ表示処理
	------------------------------------------------------------*/
	private void setDLDialog() {
		Log.d(TAG, "setDLDialog");
		// Uses dl_alertDialog, the same field the error dialog uses, so changeDLDialogMessage and
		// disposeDLDialog act on whichever of the two was created last.
		boolean flg_make_dialog = true;

		if(dl_alertDialog != null ) {
			Log.d(TAG, "dl_alertDialog is not null");
			if(dl_alertDialog.isShowing() == true) {
				Log.d(TAG, "dl_alertDialog is showing");
				flg_make_dialog = false;
			}
		}

		if(flg_make_dialog == true) {
			Log.d(TAG, "flg_make_dialog = true");
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle(getString(R.string.pg_dlstart_dl_pre));
			alertDialog.setMessage(getString(R.string.pg_dlstart_dl_pre_url));
			// Cancel is the only exit; it sets flg_cancel, so a later completion skips the screen
			// change.
			alertDialog.setCancelable(false);
			// ボタンの表示
			alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					cancelDownload();

				}
			});
			// ダイアログ表示
			dl_alertDialog = alertDialog.create();
			dl_alertDialog.show();
		}
	}

	/*---------------------------------------
	ダウンロードダイアログのテキスト変更処理
	----------------------------------------*/
	private void changeDLDialogMessage(String message) {
		Log.d(TAG, "changeDLDialogMessage");
		// Message changes are dropped when no dialog is showing, for example after cancel or
		// dismissal, so late replies have no visible effect.
		boolean flg_change_message = false;

		if(dl_alertDialog != null ) {
			Log.d(TAG, "dl_alertDialog is not null");
			if(dl_alertDialog.isShowing() == true) {
				Log.d(TAG, "dl_alertDialog is showing");
				flg_change_message = true;
			}
		}

		if(flg_change_message == true) {
			dl_alertDialog.setMessage(message);
		}
	}

	/*-----------------------------------------
	ダウンロードダイアログ終了処理
	------------------------------------------*/
	private void disposeDLDialog() {
		Log.d(TAG, "disposeDLDialog");
		// Only a showing dialog is dismissed, and the reference is kept, so later calls find
		// isShowing false and do nothing.
		boolean flg_dispose_dialog = false;

		if(dl_alertDialog != null ) {
			Log.d(TAG, "disposeDLDialog is null");
			if(dl_alertDialog.isShowing() == true) {
				Log.d(TAG, "disposeDLDialog is showing");
				flg_dispose_dialog = true;
			}
		}

		if(flg_dispose_dialog == true) {
			dl_alertDialog.dismiss();
		}

	}


	/*----------------------------------------
	 上書きするか聞くダイアログ表示処理
	*----------------------------------------*/
	private void  showOverrideDialog(final String path, final String qry) {
		// Shown before the download confirmation when the book is already present: OK moves on to
		// showDownloadDialog, and Cancel finishes without the cancel toast.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(getString(R.string.pg_dialog_confirm));
		alertDialog.setMessage(getString(R.string.pg_dlstart_dl_pre_overwrite_msg));
		// ボタンの表示
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dl_flg = true;
				showDownloadDialog(path, qry);
			}
		});
		alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// ダウンロードキャンセルの場合の処理
				finish();
			}
		});
		alertDialog.setCancelable(false);
		// ダイアログ表示
		AlertDialog dialog = alertDialog.create();
		dialog.show();
	}

	/*----------------------------------------
	 既にダウンロード中なのでダウンロードできない旨を知らせるダイアログ表示処理
	*----------------------------------------*/
	private void  showNowDownloadingDialog() {
		// Shown by getDLUrl when the first in-progress book has not finished; OK simply finishes
		// the activity.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(getString(R.string.pg_dialog_confirm));
		alertDialog.setMessage(getString(R.string.pg_dlstart_dl_pre_err_nowdl));
		// ボタンの表示
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}

		});

		alertDialog.setCancelable(false);
		// ダイアログ表示
		AlertDialog dialog = alertDialog.create();
		dialog.show();
	}

	/*-----------------------------------------------------------------------------------------
	 ダウンロード可能冊数を超えた場合に、本を消すか聞くダイアログ表示処理
	------------------------------------------------------------------------------------------*/
	private void showBookNumOverDialog(final Uri uri) {
		// ダウンロード可能冊数を超えた旨を表示するダイアログ(次へ行くか、キャンセルかを選ぶ)
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(getString(R.string.pg_dialog_confirm));
		int max_book_num = 0;
		alertDialog.setMessage(
				getString(R.string.pg_dialog_dl_limit_over, max_book_num)+
				getString(R.string.pg_dialog_dl_limit_over_del_msg));
		// ボタンの表示
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// OK opens the bookshelf in its delete mode with the download URI attached, and
				// Cancel only finishes.
				Intent intent = new Intent(getApplicationContext(), BookshelfActivity.class);
				intent.setData (uri);
				intent.putExtra("shelf_mode", BookshelfActivity.REQUEST_CODE_SHELF_MODE_DEL);
				startActivity (intent);
				finish();
			}
		});
		alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// ダウンロードキャンセルの場合の処理
				finish();
			}
		});
		alertDialog.setCancelable(false);
		// ダイアログ表示
		AlertDialog dialog = alertDialog.create();
		dialog.show();
	}

	/*-----------------------------------------------------------------------------------------
	ダウンロードするか聞くダイアログ表示処理
	------------------------------------------------------------------------------------------*/
	private void showDownloadDialog(final String path, final String qry) {
		Log.d(TAG, "showDownloadDialog");
		boolean flg_show_dialog = true;
		// Uses its own alertDlg field, separate from dl_alertDialog, and does nothing while that
		// dialog is showing, so repeated calls cannot stack two confirmations.
		if( alertDlg == null ){
			Log.d(TAG, "alertDlg is null");
		} else {
			Log.d(TAG, "alertDlg is not null");
			if( alertDlg.isShowing() == false ) {
				Log.d(TAG, "alertDlg is not show");
			} else {
				flg_show_dialog = false;
			}
		}
		if( flg_show_dialog == true ) {
			Log.d(TAG, "flg_show_dialog is true");
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle(getString(R.string.pg_dialog_confirm));
			alertDialog.setMessage(getString(R.string.pg_dlstart_chk_dl_start));
			// ボタンの表示
			alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// OK starts download preparation with the path and query parsed in onResume.
					getDLUrl(path, qry);
				}
			});
			alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// ダウンロードキャンセルの場合の処理
					cancelDownload();
				}
			});
			// ダイアログ表示
			alertDlg = alertDialog.create();
			alertDlg.show();
		}
	}


	/*-----------------------------------------------------------
	 ダウンロードURLを読み込み、ダウンロード準備を開始する処理
	------------------------------------------------------------*/
	private void getDLUrl(String path, String qry) {
		Log.d(TAG, "getDLUrl");
		boolean ret = true;
		String tmp_path = "";
		String download_url = "";
		String now_dl_book_id = "";
		ArrayList<String> dlBookIds;
		PapyDataManager papyDataManager = new PapyDataManager();
		// 現在ダウンロード中の書籍リストを取得
		dlBookIds = papyDataManager.getNowDLBookArray(this);
		// A missing list is treated as empty, so the busy check below is skipped.
		if(dlBookIds == null) {
			Log.d(TAG, "NowDL Book List is null");
			dlBookIds = new ArrayList<String>( 20 );
		}
		Log.d(TAG, ":NowDL Book List num=" + dlBookIds.size());
		// ダウンロードが終了しているかのチェック()
		if(dlBookIds.size() > 0) {
			Log.d(TAG, "NowDL Book is exists.");
			now_dl_book_id = dlBookIds.get(0);
			if (papyDataManager.checkDLEnd(this, now_dl_book_id) == false) {
				Log.d(TAG, "Now DL:" + now_dl_book_id);
				showNowDownloadingDialog();
				ret = false;
			} else {
				Log.d(TAG, "DL END:" + now_dl_book_id);
			}
		}

		if(ret == true) {
			// The progress dialog comes up before the page load so that onPageFinished and the
			// service replies have a dialog to update.
			setDLDialog();

			// A WebView left from an earlier confirmation is destroyed before a new one takes its
			// place.
			if (webViewPapy != null) {
				webViewPapy.destroy();
			}
			webViewPapy = new WebView(getApplicationContext());
			// タッチが有効にするおまじない
			webViewPapy.requestFocus();

			// WebViewにおいてJavaScriptを使えるようにする処理
			WebSettings settings = webViewPapy.getSettings();
			settings.setJavaScriptEnabled(true);
			// ズームボタンは非表示
			settings.setBuiltInZoomControls(false);
			// WebChromeClientを設定
			webViewPapy.setWebChromeClient(new WebChromeClient() {
			});


			// The new user agent is the default string, a space, and then the client name, version
			// name and HTTP client name joined with no separators.
			String sTmpUser = settings.getUserAgentString();
			sTmpUser = sTmpUser + " " + PapylessCommClass.APP_CLIENT_NAME + PapylessCommClass.getAppVersionName(this) + PapylessCommClass.APP_HTTP_CLIENT_NAME;
			settings.setUserAgentString(sTmpUser);

			// WebViewの表示
			webViewPapy.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Log.d(TAG , "shouldOverrideUrlLoading：" + url);
					// Returning false lets the WebView follow links and redirects itself, so each
					// loaded page reaches onPageFinished.
					return false;
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {

					url.indexOf("csrv");
					Log.d(TAG, "PageStart::url=" + url);

				}

				@Override
				public void onPageFinished(WebView view, String url) {
					Log.d(TAG, "PageFinish::url=" + url);

					// 「view_pack」が含まれているURLへのアクセス時、ダイアログを表示し、非同期のダウンロードを実行する。
					if(url.indexOf("view_pack") != -1 ) {
						changeDLDialogMessage(getString(R.string.pg_dlstart_dl_pre_getbiblio));
						startAsyncDL(url);
					}

				}

			});
			tmp_path = path.replaceFirst("books-old.example", "books-main.example");
			tmp_path = "//" + tmp_path;
			download_url = "https:" + tmp_path + "?" + qry;
			Log.d(TAG, "download_url=" + download_url);
			// 起動時のURLを使用（uri）
			webViewPapy.loadUrl(download_url);

		}
	}


	/*-----------------------------------------------------------
	非同期ダウンロード処理
	------------------------------------------------------------*/
	private void startAsyncDL(String url) {
		Intent intent = null;
		Log.d(TAG, "startAsyncDL:" + url);


		// 空き領域取得
		File internal = new File(getFilesDir().getAbsoluteFile().toString());
		// The free bytes on the filesystem holding the app's files directory are sent along with
		// the URL; when a reply comes back with err_type 1, the receiver shows the storage
		// message.
		long free_size = internal.getFreeSpace();

		intent = new Intent(getBaseContext(),DLContentsIntentService.class);
		intent.putExtra("dl_url", url);
		intent.putExtra("free_size", free_size);
		// The action extra carries GET_ACTION, the action this activity's receiver listens for on
		// replies.
		intent.putExtra("action",GET_ACTION);
		// サービス開始
		startService(intent);
	}


}
