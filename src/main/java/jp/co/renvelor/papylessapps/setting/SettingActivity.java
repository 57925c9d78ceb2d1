/*
 * Shows the settings menu and sends each tapped entry to another screen or dialog. setListener
 * gives the back button and nine text entries a SettingButtonClickListener, which switches on the
 * view id. Depending on the id, it finishes, starts another activity, shows a bundled HTML page,
 * or opens the start-tab or exit dialog. The start-tab dialog saves each radio choice through
 * PapyDataManager as soon as it is tapped, and puts the earlier value back on Cancel.
 */
package jp.co.renvelor.papylessapps.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import app.game.rentaapps.R;

import jp.co.renvelor.papylessapps.MainSplashActivity;
import jp.co.renvelor.papylessapps.data.PapyDataManager;
import jp.co.renvelor.papylessapps.help.HelpActivity;
import jp.co.renvelor.papylessapps.help.LocalHtmlDialog;
import jp.co.renvelor.papylessapps.viewer.image.ViewerImageSettings;
import jp.co.renvelor.papylessapps.webviewer.WebViewerPapyless;

/**"設定"画面Activity
 * 
 *
 */
public class SettingActivity extends Activity {

	@Override
	/**コンポーネントを初期化する
	 * 
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//タイトルバー非表示
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The layout must be set before setListener runs, because findViewById searches this
		// content view.
		setContentView(R.layout.activity_setting);

		setViews();
		setListener();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**画面ボタンのリスナを登録する
	 * 
	 */
	private void setListener(){

		// Each view gets its own listener instance. The instances are stateless and all dispatch
		// through the same switch on the view id.
		Button backButton = (Button)findViewById(R.id.setting_back_button);
		backButton.setOnClickListener(new SettingButtonClickListener());
		TextView tx_main_settings = (TextView)findViewById(R.id.SettingTextView_main_settings);
		tx_main_settings.setOnClickListener(new SettingButtonClickListener());
		TextView tx_login_join = (TextView)findViewById(R.id.SettingTextView_login_join);
		tx_login_join.setOnClickListener(new SettingButtonClickListener());
		TextView tx_help = (TextView)findViewById(R.id.SettingTextVew_help);
		tx_help.setOnClickListener(new SettingButtonClickListener());
		TextView tx_viewer = (TextView)findViewById(R.id.SettingTextView_viewer);
		tx_viewer.setOnClickListener(new SettingButtonClickListener());
		TextView tx_about_app = (TextView)findViewById(R.id.SettingTextView_about_app);
		tx_about_app.setOnClickListener(new SettingButtonClickListener());
		TextView tx_about_model_change = (TextView)findViewById(R.id.SettingTextView_about_model_change);
		tx_about_model_change.setOnClickListener(new SettingButtonClickListener());
		TextView tx_about_point_help = (TextView)findViewById(R.id.SettingTextView_about_point_help);
		tx_about_point_help.setOnClickListener(new SettingButtonClickListener());
		TextView tx_about_clear_cache = (TextView)findViewById(R.id.SettingTextView_about_clear_cache);
		tx_about_clear_cache.setOnClickListener(new SettingButtonClickListener());
		TextView tx_end_app = (TextView)findViewById(R.id.SettingTextView_end_app);
		tx_end_app.setOnClickListener(new SettingButtonClickListener());

	}


	/**アプリ終了確認ダイアログを表示する
	 * 
	 */
	private void show_end_check_dialog(){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		//アラートダイアログのタイトルを設定します
		alertDialog.setTitle(getString(R.string.pg_dialog_confirm));
		//アラートダイアログのメッセージを設定します
		alertDialog.setMessage(getString(R.string.pg_dialog_finish_app));
		//アラートダイアログのYESボタンが押されたときに呼び出される処理を登録します
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				//SplashActivityを表示する
				final Intent intent = new Intent(getApplicationContext(), MainSplashActivity.class);
				// With FLAG_ACTIVITY_CLEAR_TOP, if MainSplashActivity is already in the task, the
				// activities above it, including this one, are closed and it receives the intent.
				// The extra "flg_end" set to 1 is what marks this launch as the exit request.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				//終了時は終了フラグを立てて送る
				intent.putExtra("flg_end", 1);
				//遷移先実行
				startActivity(intent);
			}
		});

		// Cancel only closes the dialog. Because the dialog is cancelable, the back key dismisses
		// it the same way.
		alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		//ダイアログをキャンセル可能にする
		alertDialog.setCancelable(true);

		//アラートダイアログを表示します
		alertDialog.create().show();
	}//show_end_check_dialog

	//画面初期設定
	private void setViews(){
	}

	//リスナクラス ボタン押下
	private class SettingButtonClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			int id = v.getId();
			// An id that matches no case does nothing.
			switch (id){

			case R.id.setting_back_button:
				//戻る
				finish();
				break;
			case R.id.SettingTextView_main_settings:
				//メイン画面設定
				showSetTopPageDialog();
				break;
			case R.id.SettingTextView_login_join:
				//ログイン登録
				startActivity(new Intent(getApplicationContext(), SettingLoginActivity.class));
				break;
			case R.id.SettingTextVew_help:
				//ヘルプ
                startActivity(new Intent(getApplicationContext(), HelpActivity.class));
				break;
			case R.id.SettingTextView_viewer:
				//ビューア設定
			{
				// The braced blocks let each case declare its own local intent variable without
				// name clashes.
				Intent intent = new Intent(getApplicationContext(), ViewerImageSettings.class);
				startActivity(intent);
			}
			break;
			case R.id.SettingTextView_about_app:
				//アプリについて
			{
				Intent intent = new Intent(getApplicationContext(), AboutAppActivity.class);
				startActivity(intent);
			}
			break;
			case R.id.SettingTextView_about_model_change:
				//機種変更について
				startLocalHtmlDialog("file:///android_asset/help/localHTML_model_change.html", "");
				break;
			case R.id.SettingTextView_about_point_help:
				//ポイントヘルプ
			{
				Intent intent = new Intent(getApplicationContext(), WebViewerPapyless.class);
				// The page is chosen by the "URL_CODE" extra, which holds a WebViewerPapyless
				// constant rather than a literal address.
				intent.putExtra("URL_CODE", WebViewerPapyless.WEB_VIEW_URL_CODE_HELP_POINT);
				startActivity(intent);
			}
			break;
			case R.id.SettingTextView_about_clear_cache:
				//キャッシュクリア
			{
				Intent intent = new Intent(getApplicationContext(), ClearCacheActivity.class);
				startActivity(intent);
			}
			break;
			case R.id.SettingTextView_end_app:
				//アプリ終了
				show_end_check_dialog();
				break;
			}
		}
	}

	/**指定のURLのヘルプページを呼び出す
	 * @param url：ファイルまたはURL
	 */
	private void startLocalHtmlDialog(String url, String title){

        // The inflated help layout, together with the URL and an empty title, is handed to
        // LocalHtmlDialog, which shows it.
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_help_html, (ViewGroup)findViewById(R.id.HelpDialog_LinearLayout_main));
        WebView mWebView = (WebView) layout.findViewById(R.id.HelpDialog_webview_main);

        LocalHtmlDialog localHtmlDialog = new LocalHtmlDialog();
        localHtmlDialog.startLocalHtmlDialog(this, layout, url, "");
	}


	/**"メイン画面"メニュー選択時のダイアログ表示
	 * 
	 */
	private void showSetTopPageDialog(){

		// The saved start tab is an index into save_item_list, so it must be between 0 and 4 or
		// the lookup below throws. The dialog lists the same items in a different order, so the
		// index is translated by matching their strings.
		final	int now_st_tab_id = PapyDataManager.getStartTabSetting(getApplicationContext());

		final String save_item_list[] = {getString(R.string.setting_stpage_auto),getString(R.string.setting_stpage_free), getString(R.string.setting_stpage_shelf),getString(R.string.setting_stpage_shop),getString(R.string.setting_stpage_tatecomi)};
		final String show_item_list[] = {getString(R.string.setting_stpage_tatecomi),getString(R.string.setting_stpage_free), getString(R.string.setting_stpage_shop),getString(R.string.setting_stpage_shelf),getString(R.string.setting_stpage_auto)};

		int select_tab_id_for_show = 0;

		// Example: saved index 2 is setting_stpage_shelf, which sits at position 3 in
		// show_item_list, so the fourth row is pre-selected. If no string matches, row 0 stays
		// selected.
		for(int index=0; index < save_item_list.length; index++){

			if(show_item_list[index].equals(save_item_list[now_st_tab_id])){
				select_tab_id_for_show = index;
				break;
			}

		}

		AlertDialog.Builder alert = new AlertDialog.Builder(this); 
		alert.setIcon(android.R.drawable.ic_dialog_info);
		alert.setTitle(getString(R.string.setting_stpage_title));
		// Each radio tap is saved at once, not when OK is pressed. For example, tapping row 2
		// (setting_stpage_shop) finds that item at index 3 of save_item_list and saves 3.
		alert.setSingleChoiceItems(show_item_list, select_tab_id_for_show, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) { 
				final String selected = show_item_list[whichButton];
				Log.e("PapySettingActivity","whichButton="+whichButton+selected);
				// ラジオボタンが選択された時に呼び出される
				int save_id = 0;
				for(int i = 0; i < save_item_list.length; i++){
					String sav = save_item_list[i];
					if (sav.equals(selected)) {
						save_id = i;
						break;
					}//if
				}//for
				Log.e("PapySettingActivity","save_id="+save_id);
				PapyDataManager.saveStartTabSetting(getApplicationContext(), save_id);
			} 
		});
		// OK only closes the dialog, because the last choice tapped has already been saved.
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		alert.setNegativeButton(getString(R.string.pg_dialog_cancel),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				//キャンセル時は始めに保持したidで上書き
				PapyDataManager.saveStartTabSetting(getApplicationContext(), now_st_tab_id);
			}
		});
		// Because the dialog is not cancelable, it can only end through OK or Cancel, so every
		// close either keeps the tapped choice or restores the earlier one.
		alert.setCancelable(false);
		alert.show();
	}//showSetTopPageDialog

}
