/*
 * Shows a help menu screen without a title bar and sends each tapped entry to its destination. Two
 * entries open bundled HTML pages in an in-app dialog, four start the web viewer activity with a
 * URL code extra, one opens the cache-clearing screen, and the back button closes the activity.
 * onCreate must set the content view before setListener runs, because the listener setup finds its
 * views in that layout. Each view gets its own HelpClickListener, which picks the action by the
 * tapped view's id.
 */
package jp.co.renvelor.papylessapps.help;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import app.game.rentaapps.R;

import jp.co.renvelor.papylessapps.common.PapylessCommClass;
import jp.co.renvelor.papylessapps.setting.ClearCacheActivity;
import jp.co.renvelor.papylessapps.webviewer.WebViewerPapyless;

public class HelpActivity extends Activity {

	private static final String TAG = HelpActivity.class.getSimpleName();
	private String versionName = "ver:";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // requestWindowFeature has to run before setContentView, otherwise Android throws an
	    // AndroidRuntimeException once content has been added.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		// バージョン名取得
		this.versionName = PapylessCommClass.getAppVersionName(HelpActivity.this);
		// ヘルプ表示
		setContentView(R.layout.activity_help_html);
		//リスナー設定
		setListener();

	}

	private void setListener(){
		((Button) HelpActivity.this.findViewById(R.id.HelpHtml_Button_back)).setOnClickListener(new HelpClickListener());
		((TextView) HelpActivity.this.findViewById(R.id.HelpHTML_TextView_local_help)).setOnClickListener(new HelpClickListener());
		((TextView) HelpActivity.this.findViewById(R.id.HelpHTML_TextView_web_help)).setOnClickListener(new HelpClickListener());
		((TextView) HelpActivity.this.findViewById(R.id.HelpHTML_TextView_web_qanda)).setOnClickListener(new HelpClickListener());
		((TextView) HelpActivity.this.findViewById(R.id.HelpHTML_TextView_clear_dl_cash)).setOnClickListener(new HelpClickListener());
		((TextView) HelpActivity.this.findViewById(R.id.HelpHTML_TextView_not_add_point)).setOnClickListener(new HelpClickListener());
		((TextView) HelpActivity.this.findViewById(R.id.HelpHTML_TextView_model_change)).setOnClickListener(new HelpClickListener());
		((TextView) HelpActivity.this.findViewById(R.id.HelpHTML_TextView_toiawase)).setOnClickListener(new HelpClickListener());
	}

	/**
	 * Inflates the dialog layout and hands it to a new LocalHtmlDialog, which sets up the WebView
	 * inside it, loads start_url and shows it in an AlertDialog; an empty anchor means no jump
	 * after loading.
	 */
	private void startLocalHtmlDialog(String start_url,String anchor){
		LayoutInflater factory = LayoutInflater.from(HelpActivity.this);
		final View layout = factory.inflate(R.layout.dialog_help_html,
											(ViewGroup)findViewById(R.id.HelpDialog_LinearLayout_main));
		WebView web = (WebView) layout.findViewById(R.id.HelpDialog_webview_main);
		LocalHtmlDialog webd = new LocalHtmlDialog();
		webd.startLocalHtmlDialog(HelpActivity.this,layout,start_url,anchor);
		
	}
	
	
	/**
	 * One switch on the view id serves every help entry; an id not listed falls to default and
	 * does nothing.
	 */
	private class HelpClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.HelpHTML_TextView_local_help:
				// The asset path is longer than 10 characters, so LocalHtmlDialog loads it instead
				// of its default help URL.
				startLocalHtmlDialog("file:///android_asset/help/localHTML.html",
										"");
			    break;
			case R.id.HelpHTML_TextView_web_help:
				// WebViewerPapyless picks the page to open from the URL_CODE extra, so the help, Q
				// and A, point and inquiry entries differ only in the code they pass.
				Intent websiteIntent = new Intent(getApplicationContext(), WebViewerPapyless.class);
				websiteIntent.putExtra("URL_CODE", WebViewerPapyless.WEB_VIEW_URL_CODE_HELP);
				HelpActivity.this.startActivity(websiteIntent);
			    break;
			case R.id.HelpHTML_TextView_web_qanda:
				Intent webqIntent = new Intent(getApplicationContext(), WebViewerPapyless.class);
				webqIntent.putExtra("URL_CODE", WebViewerPapyless.WEB_VIEW_URL_CODE_Q_AND_A);
				HelpActivity.this.startActivity(webqIntent);
				break;
			case R.id.HelpHTML_TextView_clear_dl_cash:
				Intent clearIntent = new Intent(getApplicationContext(), ClearCacheActivity.class);
				HelpActivity.this.startActivity(clearIntent);
				break;
			case R.id.HelpHTML_TextView_not_add_point:
				Intent no_pointIntent = new Intent(getApplicationContext(), WebViewerPapyless.class);
				no_pointIntent.putExtra("URL_CODE", WebViewerPapyless.WEB_VIEW_URL_CODE_HELP_POINT);
				HelpActivity.this.startActivity(no_pointIntent);
				break;
			case R.id.HelpHTML_TextView_model_change:
				startLocalHtmlDialog("file:///android_asset/help/localHTML_model_change.html",
						"");
				break;
			case R.id.HelpHTML_TextView_toiawase:
				Intent toiawaseintent = new Intent(getApplicationContext(), WebViewerPapyless.class);
				toiawaseintent.putExtra("URL_CODE", WebViewerPapyless.WEB_VIEW_URL_CODE_MAIL);
				HelpActivity.this.startActivity(toiawaseintent);
				break;
			case R.id.HelpHtml_Button_back:
				// finish closes the help screen and returns to the previous activity.
				HelpActivity.this.finish();
			    break;

			default:
				break;
			}
		}
	}

}
